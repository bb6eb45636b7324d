package com.briroria.quicker.cache.base;

/**
 * 缓存门户
 *
 * <p>尽量使用枚举区分不同业务或同一业务不同处理时间点
 */
public interface ICachePortal {
}

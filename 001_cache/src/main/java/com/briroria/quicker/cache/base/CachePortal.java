package com.briroria.quicker.cache.base;

/**
 * 缓存入口
 */
public enum CachePortal implements ICachePortal {
    /**
     * 默认
     */
    Default("Default", "默认"),
    /**
     * 认证
     */
    Auth("Auth", "认证");

    /**
     * 名称
     */
    private String name;
    /**
     * 备忘
     */
    private String memo;

    /**
     * 构造
     *
     * @param name 名称
     * @param memo 备忘
     */
    CachePortal(String name, String memo) {
        // Keys are built from the constant name, not these fields, so renaming a constant orphans
        // stored entries.
        this.name = name;
        this.memo = memo;
    }
}

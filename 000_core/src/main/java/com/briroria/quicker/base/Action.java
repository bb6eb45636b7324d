package com.briroria.quicker.base;

/**
 * 两参数处理
 *
 * @param <A> 第一参数类型
 * @param <B> 第二参数类型
 */
@FunctionalInterface
public interface Action<A, B> {

    /**
     * 执行处理
     *
     * @param a 第一参数
     * @param b 第二参数
     */
    void invoke(A a, B b);
}

package com.briroria.quicker.base;

/**
 * 元素比较器
 *
 * @param <T> 元素类型
 */
@FunctionalInterface
public interface Comparer<T> {

    /**
     * 比较两个元素是否视为同一元素
     *
     * @param a 元素A
     * @param b 元素B
     * @return 是否匹配
     */
    boolean compare(T a, T b);
}

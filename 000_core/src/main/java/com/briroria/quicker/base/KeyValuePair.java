package com.briroria.quicker.base;

import java.util.List;
import java.util.Objects;

/**
 * 键值对
 *
 * @param <K> 键类型
 * @param <V> 值类型
 */
public class KeyValuePair<K, V> {
    /** 键 */
    private K key;
    /** 值 */
    private V value;

    /**
     * 构造(反序列化用)
     */
    public KeyValuePair() {
    }

    /**
     * 构造
     *
     * @param key   键
     * @param value 值
     */
    public KeyValuePair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }

    /**
     * 取得列表中第一个键相同的值
     *
     * @param pairs 键值对列表
     * @param key   键
     * @return 值, 列表为空或未找到时为NULL
     */
    public static String findValue(List<KeyValuePair<String, String>> pairs, String key) {
        if (pairs == null) {
            return null;
        }
        return pairs.stream()
                .filter(pair -> pair != null && Objects.equals(pair.getKey(), key))
                .map(KeyValuePair::getValue)
                .findFirst()
                .orElse(null);
    }
}

package com.briroria.quicker.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 字符串辅助工具类
 */
public class StringUtils {

    /**
     * 是否为NULL或空串
     *
     * @param value 字符串
     * @return 为NULL或空串时为true
     */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * 是否非NULL且非空串
     *
     * @param value 字符串
     * @return 非NULL且非空串时为true
     */
    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * 是否非NULL且去除首尾空白后非空
     *
     * @param value 字符串
     * @return 有非空白内容时为true
     */
    public static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * 是否与任一候选值相等(忽略大小写, NULL只与NULL相等)
     *
     * @param value      字符串
     * @param candidates 候选值
     * @return 与任一候选值相等时为true, 候选值为NULL时为false
     */
    public static boolean equalsIgnoreCase(String value, String... candidates) {
        return candidates != null && equalsIgnoreCase(value, Arrays.asList(candidates));
    }

    /**
     * 是否与任一候选值相等(忽略大小写, NULL只与NULL相等)
     *
     * @param value      字符串
     * @param candidates 候选值集合
     * @return 与任一候选值相等时为true, 集合为NULL时为false
     */
    public static boolean equalsIgnoreCase(String value, Collection<String> candidates) {
        return candidates != null && candidates.stream()
                .anyMatch(candidate -> value == null ? candidate == null : value.equalsIgnoreCase(candidate));
    }

    /**
     * 取得最后一个分隔符之后的部分, 无分隔符时为原值
     *
     * @param value     字符串
     * @param separator 分隔符
     * @return 最后一个分隔符之后的部分, 字符串或分隔符为空时为原值
     */
    public static String getLastPart(String value, String separator) {
        if (isEmpty(value) || isEmpty(separator)) {
            return value;
        }
        int index = value.lastIndexOf(separator);
        return index < 0 ? value : value.substring(index + separator.length());
    }

    /**
     * 两个字符串是否不相等(区分大小写, NULL与NULL相等)
     *
     * @param a 字符串
     * @param b 比较的字符串
     * @return 不相等时为true
     */
    public static boolean neq(String a, String b) {
        return !Objects.equals(a, b);
    }

    /**
     * 非空时处理, 空值原样返回
     *
     * @param value     字符串
     * @param processor 处理函数
     * @return 处理结果, 为NULL或空串时为原值
     */
    public static String process(String value, Function<String, String> processor) {
        return isEmpty(value) ? value : processor.apply(value);
    }

    /**
     * 转换为整数, 无法转换时为0
     *
     * @param value 字符串(去除首尾空白后转换)
     * @return 整数, 为空或无法转换时为0
     */
    public static int toInt(String value) {
        try {
            return isEmpty(value) ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 转换为大写
     *
     * @param value 字符串
     * @return 大写字符串, 为NULL时为NULL
     */
    public static String toUpper(String value) {
        return value == null ? null : value.toUpperCase();
    }

    /**
     * 以分隔符连接(NULL列表为空串)
     *
     * @param values    字符串列表
     * @param separator 分隔符
     * @return 连接结果, 列表为NULL时为空串
     */
    public static String concat(List<String> values, String separator) {
        return values == null ? "" : values.stream().collect(Collectors.joining(separator));
    }

    /**
     * 无连字符的UUID
     *
     * @return 32位UUID字符串
     */
    public static String uuId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 值为空时取备选值
     *
     * @param value    值
     * @param fallback 备选值
     * @return 值为NULL或空串时为备选值, 否则为原值
     */
    public static String value(String value, String fallback) {
        return isEmpty(value) ? fallback : value;
    }
}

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

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * 是否与任一候选值相等(忽略大小写, NULL只与NULL相等)
     */
    public static boolean equalsIgnoreCase(String value, String... candidates) {
        return candidates != null && equalsIgnoreCase(value, Arrays.asList(candidates));
    }

    /**
     * 是否与任一候选值相等(忽略大小写, NULL只与NULL相等)
     */
    public static boolean equalsIgnoreCase(String value, Collection<String> candidates) {
        return candidates != null && candidates.stream()
                .anyMatch(candidate -> value == null ? candidate == null : value.equalsIgnoreCase(candidate));
    }

    /**
     * 取得最后一个分隔符之后的部分, 无分隔符时为原值
     */
    public static String getLastPart(String value, String separator) {
        if (isEmpty(value) || isEmpty(separator)) {
            return value;
        }
        int index = value.lastIndexOf(separator);
        return index < 0 ? value : value.substring(index + separator.length());
    }

    public static boolean neq(String a, String b) {
        return !Objects.equals(a, b);
    }

    /**
     * 非空时处理, 空值原样返回
     */
    public static String process(String value, Function<String, String> processor) {
        return isEmpty(value) ? value : processor.apply(value);
    }

    /**
     * 转换为整数, 无法转换时为0
     */
    public static int toInt(String value) {
        try {
            return isEmpty(value) ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String toUpper(String value) {
        return value == null ? null : value.toUpperCase();
    }

    /**
     * 以分隔符连接(NULL列表为空串)
     */
    public static String concat(List<String> values, String separator) {
        return values == null ? "" : values.stream().collect(Collectors.joining(separator));
    }

    /**
     * 无连字符的UUID
     */
    public static String uuId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 值为空时取备选值
     */
    public static String value(String value, String fallback) {
        return isEmpty(value) ? fallback : value;
    }
}

package com.briroria.quicker.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * 集合辅助工具类
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    /**
     * 集合是否为空或元素全为NULL
     */
    public static <T> boolean isAllNull(Collection<T> collection) {
        return collection == null || collection.stream().allMatch(Objects::isNull);
    }

    /**
     * 列表末尾追加元素(为NULL时不追加), 返回新列表
     */
    public static <T> List<T> concat(List<T> list, T item) {
        List<T> result = list == null ? new ArrayList<>() : new ArrayList<>(list);
        if (item != null) {
            result.add(item);
        }
        return result;
    }

    /**
     * 连接多个列表(忽略NULL列表), 返回新列表
     */
    public static <T> List<T> connect(List<List<T>> lists) {
        List<T> result = new ArrayList<>();
        if (lists != null) {
            lists.stream().filter(Objects::nonNull).forEach(result::addAll);
        }
        return result;
    }

    public static <T> List<T> connect(List<? extends T> first, List<? extends T> second) {
        List<T> result = new ArrayList<>();
        if (first != null) {
            result.addAll(first);
        }
        if (second != null) {
            result.addAll(second);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> connect(List<?> first, List<?> second, List<?> third) {
        return connect((List<List<T>>) (List<?>) Arrays.asList(first, second, third));
    }
}

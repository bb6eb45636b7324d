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

    /**
     * 集合是否为NULL或无元素
     *
     * @param collection 集合
     * @return 为NULL或无元素时为true
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * 数组是否为NULL或长度为0
     *
     * @param array 数组
     * @return 为NULL或长度为0时为true
     */
    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    /**
     * 集合是否非NULL且有元素
     *
     * @param collection 集合
     * @return 非NULL且有元素时为true
     */
    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    /**
     * 集合是否为空或元素全为NULL
     *
     * @param collection 集合
     * @return 为NULL、无元素或元素全为NULL时为true
     */
    public static <T> boolean isAllNull(Collection<T> collection) {
        return collection == null || collection.stream().allMatch(Objects::isNull);
    }

    /**
     * 列表末尾追加元素(为NULL时不追加), 返回新列表
     *
     * @param list 列表, 为NULL时视为空列表, 不被修改
     * @param item 追加的元素
     * @return 新列表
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
     *
     * @param lists 待连接的列表
     * @return 新列表, lists为NULL时为空列表
     */
    public static <T> List<T> connect(List<List<T>> lists) {
        List<T> result = new ArrayList<>();
        if (lists != null) {
            lists.stream().filter(Objects::nonNull).forEach(result::addAll);
        }
        return result;
    }

    /**
     * 连接两个列表(忽略NULL列表), 返回新列表
     *
     * @param first  第一个列表
     * @param second 第二个列表
     * @return 新列表
     */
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

    /**
     * 连接三个列表(忽略NULL列表, 不检查元素类型), 返回新列表
     *
     * @param first  第一个列表
     * @param second 第二个列表
     * @param third  第三个列表
     * @return 新列表
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> connect(List<?> first, List<?> second, List<?> third) {
        return connect((List<List<T>>) (List<?>) Arrays.asList(first, second, third));
    }
}

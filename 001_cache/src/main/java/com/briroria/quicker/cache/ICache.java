package com.briroria.quicker.cache;

import com.briroria.quicker.base.Comparer;
import com.briroria.quicker.cache.base.ICachePortal;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

/**
 * 对象缓存
 *
 * <p>
 * 尽量使用对象类型定义缓存键，避免键冲突
 */
public interface ICache<TValue> {
    /**
     * 根据键取得缓存对象
     *
     * <p>若缓存过期，则返回空
     *
     * @param valueType 值类型
     * @param key 缓存键
     * @return 缓存对象
     */
    Optional<TValue> get(@NotNull Class<TValue> valueType, @NotEmpty String key);

    /**
     * 根据键取得缓存对象
     *
     * <p>若缓存过期，则返回空
     *
     * @param portal 缓存入口
     * @param valueType 值类型
     * @param key 缓存键
     * @return 缓存对象
     */
    Optional<TValue> get(ICachePortal portal, @NotNull Class<TValue> valueType, @NotEmpty String key);

    /**
     * 设置缓存
     *
     * @param key 缓存键
     * @param value 缓存对象
     */
    void set(@NotEmpty String key, @NotNull TValue value);

    /**
     * 设置缓存
     *
     * @param key 缓存键
     * @param value 缓存对象
     * @param expire 过期时间
     */
    void set(@NotEmpty String key, @NotNull TValue value, Date expire);

    /**
     * 设置缓存
     *
     * @param portal 缓存入口
     * @param key 缓存键
     * @param value 缓存对象
     * @param expire 过期时间
     */
    void set(ICachePortal portal, @NotEmpty String key, @NotNull TValue value, Date expire);

    /**
     * 取得旧缓存对象并设置新缓存对象
     *
     * @param key 缓存键
     * @param value 新缓存对象
     * @return 旧缓存对象
     */
    Optional<TValue> getAndSet(@NotEmpty String key, @NotNull TValue value);

    /**
     * 取得旧缓存对象并设置新缓存对象
     *
     * @param key 缓存键
     * @param value 新缓存对象
     * @param expire 过期时间
     * @return 旧缓存对象
     */
    Optional<TValue> getAndSet(@NotEmpty String key, @NotNull TValue value, Date expire);

    /**
     * 取得旧缓存对象并设置新缓存对象
     *
     * @param portal 缓存入口
     * @param key 缓存键
     * @param value 新缓存对象
     * @param expire 过期时间
     * @return 旧缓存对象
     */
    Optional<TValue> getAndSet(ICachePortal portal, @NotEmpty String key, @NotNull TValue value, Date expire);

    /**
     * 删除缓存
     *
     * @param valueType 值类型
     * @param key 缓存键
     * @return 删除成功=true, 删除失败=false
     */
    boolean remove(@NotNull Class<TValue> valueType, @NotEmpty String key);

    /**
     * 删除缓存
     *
     * @param portal 缓存入口
     * @param valueType 值类型
     * @param key 缓存键
     * @return 删除成功=true, 删除失败=false
     */
    boolean remove(ICachePortal portal, @NotNull Class<TValue> valueType, @NotEmpty String key);

    /**
     * 取得缓存列表
     *
     * <p>列表可理解为数组
     *
     * @param valueType 值类型
     * @return 列表缓存对象
     */
    List<TValue> getList(@NotNull Class<TValue> valueType);

    /**
     * 取得缓存列表
     *
     * <p>列表可理解为数组
     *
     * @param portal 缓存入口
     * @param valueType 值类型
     * @return 列表缓存对象
     */
    List<TValue> getList(ICachePortal portal, @NotNull Class<TValue> valueType);

    /**
     * 根据匹配条件取得列表元素
     *
     * @param valueType 值类型
     * @param filter 过滤器
     * @return 列表元素
     */
    Optional<TValue> getListItem(@NotNull Class<TValue> valueType, @NotNull Function<TValue, Boolean> filter);

    /**
     * 根据匹配条件取得列表元素
     *
     * @param portal 缓存入口
     * @param valueType 值类型
     * @param filter 过滤器
     * @return 列表元素
     */
    Optional<TValue> getListItem(ICachePortal portal, @NotNull Class<TValue> valueType, @NotNull Function<TValue, Boolean> filter);

    /**
     * 根据匹配条件取得列表元素
     *
     * @param valueType 值类型
     * @param filter 过滤器
     * @return 列表元素
     */
    List<TValue> getListItems(@NotNull Class<TValue> valueType, @NotNull Function<TValue, Boolean> filter);

    /**
     * 根据匹配条件取得列表元素
     *
     * @param portal 缓存入口
     * @param valueType 值类型
     * @param filter 过滤器
     * @return 列表元素
     */
    List<TValue> getListItems(ICachePortal portal, @NotNull Class<TValue> valueType, @NotNull Function<TValue, Boolean> filter);

    /**
     * 将元素添加到列表最后(元素位置不会改变),若存在通过比较器判断为同一元素则覆盖
     *
     * <p>列表可理解为数组
     *
     * <p>保持数组中各元素位置不会改变
     *
     * <p>结束后不会改变缓存过期时间
     *
     * @param comparer 元素比较器
     * @param value 列表元素
     */
    void append(@NotNull Comparer<TValue> comparer, @NotNull TValue value);

    /**
     * 将元素添加到列表最后(元素位置不会改变),若存在通过比较器判断为同一元素则覆盖
     *
     * <p>列表可理解为数组
     *
     * <p>保持数组中各元素位置不会改变
     *
     * @param comparer 元素比较器
     * @param value 列表元素
     * @param expire 过期时间，若过期时间为NULL则不改变缓存过期时间
     */
    void append(@NotNull Comparer<TValue> comparer, @NotNull TValue value, Date expire);

    /**
     * 将元素添加到列表最后(元素位置不会改变),若存在通过比较器判断为同一元素则覆盖
     *
     * <p>列表可理解为数组
     *
     * <p>保持数组中各元素位置不会改变
     *
     * <p>结束后不会改变缓存过期时间
     *
     * @param portal 缓存入口
     * @param comparer 元素比较器
     * @param value 列表元素
     */
    void append(ICachePortal portal, @NotNull Comparer<TValue> comparer, @NotNull TValue value);

    /**
     * 将元素添加到列表最后(元素位置不会改变),若存在通过比较器判断为同一元素则覆盖
     *
     * <p>列表可理解为数组
     *
     * <p>保持数组中各元素位置不会改变
     *
     * @param portal 缓存入口
     * @param comparer 元素比较器
     * @param value 列表元素
     * @param expire 过期时间，若过期时间为NULL则不改变缓存过期时间
     */
    void append(ICachePortal portal, @NotNull Comparer<TValue> comparer, @NotNull TValue value, Date expire);

    /**
     * 将元素添加到列表最后(元素位置不会改变),若存在通过比较器判断为同一元素则覆盖
     *
     * <p>列表可理解为数组
     *
     * <p>保持数组中各元素位置不会改变
     *
     * @param comparer 元素比较器
     * @param values 列表元素
     */
    void append(@NotNull Comparer<TValue> comparer, @NotEmpty TValue... values);

    /**
     * 将元素添加到列表最后(元素位置不会改变),若存在通过比较器判断为同一元素则覆盖
     *
     * <p>列表可理解为数组
     *
     * <p>保持数组中各元素位置不会改变
     *
     * @param portal 缓存入口
     * @param comparer 元素比较器
     * @param values 列表元素
     */
    void append(ICachePortal portal, @NotNull Comparer<TValue> comparer, @NotEmpty TValue... values);

    /**
     * 将元素添加到列表最后(元素位置不会改变),若存在通过比较器判断为同一元素则覆盖
     *
     * <p>列表可理解为数组
     *
     * <p>保持数组中各元素位置不会改变
     *
     * @param portal 缓存入口
     * @param comparer 元素比较器
     * @param values 列表元素
     */
    void append(ICachePortal portal, @NotNull Comparer<TValue> comparer, @NotEmpty Collection<TValue> values);

    /**
     * 将元素添加到列表最后(元素位置不会改变),若存在通过比较器判断为同一元素则覆盖
     *
     * <p>列表可理解为数组
     *
     * <p>保持数组中各元素位置不会改变
     *
     * <p>结束后不会改变缓存过期时间
     *
     * @param comparer 元素比较器
     * @param values 列表元素
     */
    void append(@NotNull Comparer<TValue> comparer, @NotEmpty Collection<TValue> values);

    /**
     * 将元素添加到列表最后(元素位置不会改变),若存在通过比较器判断为同一元素则覆盖
     *
     * <p>列表可理解为数组
     *
     * <p>保持数组中各元素位置不会改变
     *
     * @param portal 缓存入口
     * @param comparer 元素比较器
     * @param values 列表元素
     * @param expire 过期时间，若过期时间为NULL则不改变缓存过期时间
     */
    void append(ICachePortal portal, @NotNull Comparer<TValue> comparer, @NotEmpty Collection<TValue> values, Date expire);

    /**
     * 从列表中删除所有匹配的元素
     *
     * @param valueType 值类型
     * @param filter 过滤器
     */
    void removeItems(@NotNull Class<TValue> valueType, @NotNull Function<TValue, Boolean> filter);

    /**
     * 从列表中删除所有匹配的元素
     *
     * @param portal 缓存入口
     * @param valueType 值类型
     * @param filter 过滤器
     */
    void removeItems(ICachePortal portal, @NotNull Class<TValue> valueType, @NotNull Function<TValue, Boolean> filter);
}

package com.briroria.quicker.cache.provider;

import com.briroria.quicker.base.Comparer;
import com.briroria.quicker.cache.ICache;
import com.briroria.quicker.cache.base.CachePortal;
import com.briroria.quicker.cache.base.ICachePortal;
import com.briroria.quicker.utils.CollectionUtils;
import com.briroria.quicker.utils.EntryUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Redis缓存
 */
@Component("RedisCache")
public class RedisCache<TValue> implements ICache<TValue> {
    /**
     * 日志
     */
    private static final Logger logger = LoggerFactory.getLogger(RedisCache.class);
    /**
     * 缓存键根据对象类型格式化器
     */
    private static final String FORMATTER_KEY_TYPE = "#%s#%s#";
    /**
     * 缓存键根据对象信息格式化器
     */
    private static final String FORMATTER_KEY_ENTRY = "#%s#%s#%s#";
    /**
     * 覆盖列表元素脚本: 以ARGV[2]覆盖列表中当前第一个与ARGV[1]相同的元素, 该元素已不存在时添加到列表最后
     */
    private static final RedisScript<Long> SCRIPT_REPLACE_ITEM = new DefaultRedisScript<>(
            "for i, v in ipairs(redis.call('LRANGE', KEYS[1], 0, -1)) do "
                    + "if v == ARGV[1] then redis.call('LSET', KEYS[1], i - 1, ARGV[2]) return 1 end end "
                    + "redis.call('RPUSH', KEYS[1], ARGV[2]) return 0", Long.class);
    /**
     * Redis模板
     */
    private final RedisTemplate<String, TValue> template;

    /**
     * 构造
     *
     * @param template 模板
     */
    @Autowired
    public RedisCache(RedisTemplate<String, TValue> template) {
        this.template = template;
    }

    /**
     * 根据键取得缓存对象
     * <p>
     * <p>若缓存过期，则返回空
     *
     * @param valueType 值类型
     * @param key       缓存键
     * @return 缓存对象
     */
    @Override
    public Optional<TValue> get(@NotNull Class<TValue> valueType, @NotEmpty String key) {
        return this.get(CachePortal.Default, valueType, key);
    }

    /**
     * 根据键取得缓存对象
     * <p>
     * <p>若缓存过期，则返回空
     *
     * @param portal    缓存入口
     * @param valueType 值类型
     * @param key       缓存键
     * @return 缓存对象
     */
    @Override
    public Optional<TValue> get(ICachePortal portal, @NotNull Class<TValue> valueType, @NotEmpty String key) {
        // A null portal is allowed, because wrapKey substitutes Default.
        Assert.notNull(valueType, "缓存对象类型不能为NULL");
        Assert.hasText(key, "Key不能为空");
        // The key holds the class passed here, but set keys by the value's runtime class, so a
        // subclass instance stored with set is only found with that subclass.
        final String wrapKey = wrapKey(portal, valueType.getName(), key);
        TValue value = null;
        try {
            final ValueOperations<String, TValue> ops = this.template.opsForValue();
            value = ops.get(wrapKey);
        } catch (Exception ex) {
            // Read failures are logged and returned as empty, so empty means missing, expired or
            // unreadable.
            logger.error("取得缓存对象异常, key;{}", wrapKey, ex);
        }
        if (value != null) {
            return Optional.of(value);
        }
        return Optional.empty();
    }

    /**
     * 设置缓存
     *
     * @param key   缓存键
     * @param value 缓存对象
     */
    @Override
    public void set(@NotEmpty String key, @NotNull TValue value) {
        this.set(CachePortal.Default, key, value, null);
    }

    /**
     * 设置缓存
     *
     * @param key    缓存键
     * @param value  缓存对象
     * @param expire 过期时间
     */
    @Override
    public void set(@NotEmpty String key, @NotNull TValue value, Date expire) {
        this.set(CachePortal.Default, key, value, expire);
    }

    /**
     * 设置缓存
     *
     * @param portal 缓存入口
     * @param key    缓存键
     * @param value  缓存对象
     * @param expire 过期时间
     */
    @Override
    public void set(ICachePortal portal, @NotEmpty String key, @NotNull TValue value, Date expire) {
        Assert.hasText(key, "Key不能为空");
        Assert.notNull(value, "值不能为NULL");
        if (portal == null) {
            portal = CachePortal.Default;
        }
        // The value's runtime class becomes part of the key, so get and remove must pass that same
        // class.
        final String wrapKey = wrapKey(portal, value.getClass().getName(), key);
        final ValueOperations<String, TValue> ops = this.template.opsForValue();
        try {
            // A plain SET clears any earlier expiry, so calling without expire leaves the key with
            // no TTL.
            ops.set(wrapKey, value);
        } catch (Exception ex) {
            logger.error("设置缓存对象异常, key:{}, value:{}", wrapKey, EntryUtils.getEntryInfo(value), ex);
        }
        // Expiry is a second command outside the try, so its failure reaches the caller, and the
        // key briefly exists without a TTL.
        if (expire != null) {
            this.template.expireAt(wrapKey, expire);
        }
    }

    /**
     * 取得旧缓存对象并设置新缓存对象
     *
     * @param key   缓存键
     * @param value 新缓存对象
     * @return 旧缓存对象
     */
    @Override
    public Optional<TValue> getAndSet(@NotEmpty String key, @NotNull TValue value) {
        return this.getAndSet(CachePortal.Default, key, value, null);
    }

    /**
     * 取得旧缓存对象并设置新缓存对象
     *
     * @param key    缓存键
     * @param value  新缓存对象
     * @param expire 过期时间
     * @return 旧缓存对象
     */
    @Override
    public Optional<TValue> getAndSet(@NotEmpty String key, @NotNull TValue value, Date expire) {
        return this.getAndSet(CachePortal.Default, key, value, expire);
    }

    /**
     * 取得旧缓存对象并设置新缓存对象
     *
     * @param portal 缓存入口
     * @param key    缓存键
     * @param value  新缓存对象
     * @param expire 过期时间
     * @return 旧缓存对象
     */
    @Override
    public Optional<TValue> getAndSet(ICachePortal portal, @NotEmpty String key, @NotNull TValue value, Date expire) {
        Assert.hasText(key, "Key不能为空");
        Assert.notNull(value, "值不能为NULL");
        if (portal == null) {
            portal = CachePortal.Default;
        }
        final String wrapKey = wrapKey(portal, value.getClass().getName(), key);
        final ValueOperations<String, TValue> ops = this.template.opsForValue();
        TValue curValue = null;
        try {
            // GETSET returns null when the key was absent, and like SET it drops any earlier
            // expiry.
            curValue = ops.getAndSet(wrapKey, value);
        } catch (Exception ex) {
            logger.error("取得缓存对象并设置新值异常, key:{}, value:{}", wrapKey, EntryUtils.getEntryInfo(value), ex);
        }
        if (expire != null) {
            this.template.expireAt(wrapKey, expire);
        }
        // Empty means there was no previous value or the call failed.
        if (curValue == null) return Optional.empty();
        return Optional.of(curValue);
    }

    /**
     * 删除缓存
     *
     * @param valueType 值类型
     * @param key       缓存键
     * @return 删除成功=true, 删除失败=false
     */
    @Override
    public boolean remove(@NotNull Class<TValue> valueType, @NotEmpty String key) {
        return this.remove(CachePortal.Default, valueType, key);
    }

    /**
     * 删除缓存
     *
     * @param portal    缓存入口
     * @param valueType 值类型
     * @param key       缓存键
     * @return 删除成功=true, 删除失败=false
     */
    @Override
    public boolean remove(ICachePortal portal, @NotNull Class<TValue> valueType, @NotEmpty String key) {
        Assert.notNull(valueType, "缓存类型不能为NULL");
        Assert.hasText(key, "Key不能为空");
        if (portal == null) {
            portal = CachePortal.Default;
        }
        final String wrapKey = wrapKey(portal, valueType.getName(), key);
        try {
            // delete may return null, and TRUE.equals turns that, an absent key and any error into
            // false.
            return Boolean.TRUE.equals(this.template.delete(wrapKey));
        } catch (Exception ex) {
            logger.warn("删除缓存对象异常, key:{}", wrapKey, ex);
        }
        return false;
    }

    /**
     * 取得缓存列表
     * <p>
     * <p>列表可理解为数组
     *
     * @param valueType 值类型
     * @return 列表缓存对象
     */
    @Override
    public List<TValue> getList(Class<TValue> valueType) {
        return this.getList(CachePortal.Default, valueType);
    }

    /**
     * 取得缓存列表
     * <p>
     * <p>列表可理解为数组
     *
     * @param portal    缓存入口
     * @param valueType 值类型
     * @return 列表缓存对象
     */
    @Override
    public List<TValue> getList(ICachePortal portal, @NotNull Class<TValue> valueType) {
        Assert.notNull(valueType, "缓存类型不能为NULL");
        if (portal == null) {
            portal = CachePortal.Default;
        }
        // A null key selects the list format, so lists live at '#portal#type#', apart from keyed
        // values.
        final String wrapKey = wrapKey(portal, valueType.getName(), null);
        final ListOperations<String, TValue> ops = this.template.opsForList();
        Long count;
        try {
            // A missing key has size 0, and that case and any Redis failure both give an empty
            // list.
            if ((count = ops.size(wrapKey)) != null && 0 < count) {
                // The end index of LRANGE is inclusive and clamped, so 0..count returns the whole
                // list: size 3 gives range 0..3, three items.
                return ops.range(wrapKey, 0, count);
            }
        } catch (Exception ex) {
            logger.error("取得缓存对象列表异常, key:{}", wrapKey, ex);
        }
        return Collections.emptyList();
    }

    /**
     * 根据匹配条件取得列表元素
     *
     * @param valueType 值类型
     * @param filter    过滤器
     * @return 列表元素
     */
    @Override
    public Optional<TValue> getListItem(@NotNull Class<TValue> valueType, @NotNull Function<TValue, Boolean> filter) {
        return this.getListItem(CachePortal.Default, valueType, filter);
    }

    /**
     * 根据匹配条件取得列表元素
     *
     * @param portal    缓存入口
     * @param valueType 值类型
     * @param filter    过滤器
     * @return 列表元素
     */
    @Override
    public Optional<TValue> getListItem(ICachePortal portal, @NotNull Class<TValue> valueType, @NotNull Function<TValue, Boolean> filter) {
        // All matches are fetched and the first in list order is kept, so the filter runs on every
        // element.
        return this.getListItems(portal, valueType, filter).stream().findFirst();
    }

    /**
     * 根据匹配条件取得列表元素
     *
     * @param valueType 值类型
     * @param filter    过滤器
     * @return 列表元素
     */
    @Override
    public List<TValue> getListItems(@NotNull Class<TValue> valueType, @NotNull Function<TValue, Boolean> filter) {
        return this.getListItems(CachePortal.Default, valueType, filter);
    }

    /**
     * 根据匹配条件取得列表元素
     *
     * @param portal    缓存入口
     * @param valueType 值类型
     * @param filter    过滤器
     * @return 列表元素
     */
    @Override
    public List<TValue> getListItems(ICachePortal portal, @NotNull Class<TValue> valueType, @NotNull Function<TValue, Boolean> filter) {
        Assert.notNull(valueType, "缓存类型不能为NULL");
        Assert.notNull(filter, "过滤器不能为NULL");
        if (portal == null) {
            portal = CachePortal.Default;
        }
        final String wrapKey = wrapKey(portal, valueType.getName(), null);
        final ListOperations<String, TValue> ops = this.template.opsForList();
        Long count;
        List<TValue> items;
        try {
            if ((count = ops.size(wrapKey)) != null && 0 < count &&
                    CollectionUtils.isNotEmpty(items = ops.range(wrapKey, 0, count))) {
                // Filtering happens in memory on the full list. A filter that returns null throws
                // on unboxing, and the catch turns that into an empty result.
                return items.stream().filter(filter::apply).collect(Collectors.toList());
            }
        } catch (Exception ex) {
            logger.error("取得缓存对象元素列表异常, key:{}", wrapKey, ex);
        }
        return Collections.emptyList();
    }

    /**
     * 将元素添加到列表最后(元素位置不会改变),若存在通过比较器判断为同一元素则覆盖
     * <p>
     * <p>列表可理解为数组
     * <p>
     * <p>保持数组中各元素位置不会改变
     * <p>
     * <p>结束后不会改变缓存过期时间
     *
     * @param comparer 元素比较器
     * @param value    列表元素
     */
    @Override
    public void append(@NotNull Comparer<TValue> comparer, TValue value) {
        // A null element is ignored rather than rejected.
        if (value == null) return;
        this.append(CachePortal.Default, comparer, Collections.singleton(value), null);
    }

    /**
     * 将元素添加到列表最后(元素位置不会改变),若存在通过比较器判断为同一元素则覆盖
     * <p>
     * <p>列表可理解为数组
     * <p>
     * <p>保持数组中各元素位置不会改变
     *
     * @param comparer 元素比较器
     * @param value    列表元素
     * @param expire   过期时间，若过期时间为NULL则不改变缓存过期时间
     */
    @Override
    public void append(@NotNull Comparer<TValue> comparer, TValue value, Date expire) {
        if (value == null) return;
        this.append(CachePortal.Default, comparer, Collections.singleton(value), expire);
    }

    /**
     * 将元素添加到列表最后(元素位置不会改变),若存在通过比较器判断为同一元素则覆盖
     * <p>
     * <p>列表可理解为数组
     * <p>
     * <p>保持数组中各元素位置不会改变
     * <p>
     * <p>结束后不会改变缓存过期时间
     *
     * @param portal   缓存入口
     * @param comparer 元素比较器
     * @param value    列表元素
     */
    @Override
    public void append(ICachePortal portal, @NotNull Comparer<TValue> comparer, TValue value) {
        if (value == null) return;
        this.append(portal, comparer, Collections.singleton(value), null);
    }

    /**
     * 将元素添加到列表最后(元素位置不会改变),若存在通过比较器判断为同一元素则覆盖
     * <p>
     * <p>列表可理解为数组
     * <p>
     * <p>保持数组中各元素位置不会改变
     *
     * @param portal   缓存入口
     * @param comparer 元素比较器
     * @param value    列表元素
     * @param expire   过期时间，若过期时间为NULL则不改变缓存过期时间
     */
    @Override
    public void append(ICachePortal portal, @NotNull Comparer<TValue> comparer, TValue value, Date expire) {
        if (value == null) return;
        this.append(portal, comparer, Collections.singleton(value), expire);
    }

    /**
     * 将元素添加到列表最后(元素位置不会改变),若存在通过比较器判断为同一元素则覆盖
     * <p>
     * <p>列表可理解为数组
     * <p>
     * <p>保持数组中各元素位置不会改变
     * <p>
     * <p>结束后不会改变缓存过期时间
     *
     * @param comparer 元素比较器
     * @param values   列表元素
     */
    @Override
    @SafeVarargs
    public final void append(@NotNull Comparer<TValue> comparer, TValue... values) {
        // Null or empty varargs do nothing. Null elements inside the array are passed on as they
        // are.
        if (values == null || values.length == 0) return;
        this.append(CachePortal.Default, comparer, Arrays.asList(values), null);
    }

    /**
     * 将元素添加到列表最后(元素位置不会改变),若存在通过比较器判断为同一元素则覆盖
     * <p>
     * <p>列表可理解为数组
     * <p>
     * <p>保持数组中各元素位置不会改变
     * <p>
     * <p>结束后不会改变缓存过期时间
     *
     * @param portal   缓存入口
     * @param comparer 元素比较器
     * @param values   列表元素
     */
    @Override
    @SafeVarargs
    public final void append(ICachePortal portal, @NotNull Comparer<TValue> comparer, TValue... values) {
        if (values == null || values.length == 0) return;
        this.append(portal, comparer, Arrays.asList(values), null);
    }

    /**
     * 将元素添加到列表最后(元素位置不会改变),若存在通过比较器判断为同一元素则覆盖
     * <p>
     * <p>列表可理解为数组
     * <p>
     * <p>保持数组中各元素位置不会改变
     * <p>
     * <p>结束后不会改变缓存过期时间
     *
     * @param portal   缓存入口
     * @param comparer 元素比较器
     * @param values   列表元素
     */
    @Override
    public void append(ICachePortal portal, @NotNull Comparer<TValue> comparer, Collection<TValue> values) {
        if (CollectionUtils.isEmpty(values)) {
            return;
        }
        this.append(portal, comparer, values, null);
    }

    /**
     * 将元素添加到列表最后(元素位置不会改变),若存在通过比较器判断为同一元素则覆盖
     * <p>
     * <p>列表可理解为数组
     * <p>
     * <p>保持数组中各元素位置不会改变
     * <p>
     * <p>结束后不会改变缓存过期时间
     *
     * @param comparer 元素比较器
     * @param values   列表元素
     */
    @Override
    public void append(@NotNull Comparer<TValue> comparer, Collection<TValue> values) {
        this.append(CachePortal.Default, comparer, values, null);
    }

    /**
     * 将元素添加到列表最后(元素位置不会改变),若存在通过比较器判断为同一元素则覆盖
     * <p>
     * <p>列表可理解为数组
     * <p>
     * <p>保持数组中各元素位置不会改变
     *
     * @param portal   缓存入口
     * @param comparer 元素比较器
     * @param values   列表元素
     * @param expire   过期时间，若过期时间为NULL则不改变缓存过期时间
     */
    @Override
    public void append(ICachePortal portal, @NotNull Comparer<TValue> comparer, Collection<TValue> values, Date expire) {
        Assert.notNull(comparer, "元素比较处理不能为NULL");
        // The key below is taken from the first non-null element, which this check has to
        // guarantee.
        if (CollectionUtils.isAllNull(values)) return;
        if (portal == null) {
            portal = CachePortal.Default;
        }
        // 以第一个非NULL元素的类型作为缓存键
        final String wrapKey = wrapKey(portal, values.stream().filter(Objects::nonNull).findFirst().get().getClass().getName(), null);
        final ListOperations<String, TValue> ops = this.template.opsForList();
        Long count;
        try {
            // For a missing or empty list, values are pushed as given, with no comparison and no
            // null filtering, so duplicates within one call are all kept.
            if ((count = ops.size(wrapKey)) == null || 0 == count) {
                ops.rightPushAll(wrapKey, values);
                if (expire != null) {
                    this.template.expireAt(wrapKey, expire);
                }
                return;
            }
            // The list is read once and later steps match against this snapshot. Two equal values
            // in one call therefore both get appended.
            final List<TValue> currentValues = ops.range(wrapKey, 0, count);
            values.stream().filter(Objects::nonNull).forEach(value -> {
                final Optional<TValue> optional = currentValues.stream().filter(current -> {
                    try {
                        // A comparer that throws counts as no match, so the value is appended.
                        return comparer.compare(current, value);
                    } catch (Exception ignore) {
                    }
                    return false;
                }).findFirst();
                if (!optional.isPresent()) {
                    ops.rightPush(wrapKey, value);
                } else {
                    // The script finds the match where it stands now, even if another writer has
                    // moved it, and overwrites it in place with LSET, which keeps every position.
                    // If another writer has removed it, the value is appended instead.
                    this.template.execute(SCRIPT_REPLACE_ITEM, Collections.singletonList(wrapKey), optional.get(), value);
                }
            });
            // With no expire the existing TTL stays, since RPUSH and LSET leave it unchanged.
            if (expire != null) {
                this.template.expireAt(wrapKey, expire);
            }
        } catch (Exception ex) {
            // Errors are only logged, and elements already pushed or set before the failure stay
            // written.
            logger.error("附加缓存对象列表异常, key:{}, values:{}", wrapKey, EntryUtils.getEntryInfo(values), ex);
        }
    }

    /**
     * 从列表中删除所有匹配的元素
     *
     * @param valueType 值类型
     * @param filter    过滤器
     */
    @Override
    public void removeItems(@NotNull Class<TValue> valueType, @NotNull Function<TValue, Boolean> filter) {
        this.removeItems(CachePortal.Default, valueType, filter);
    }

    /**
     * 从列表中删除所有匹配的元素
     *
     * @param portal    缓存入口
     * @param valueType 值类型
     * @param filter    过滤器
     */
    @Override
    public void removeItems(ICachePortal portal, @NotNull Class<TValue> valueType, @NotNull Function<TValue, Boolean> filter) {
        Assert.notNull(valueType, "缓存类型不能为NULL");
        Assert.notNull(filter, "过滤器不能为NULL");
        if (portal == null) {
            portal = CachePortal.Default;
        }
        final String wrapKey = wrapKey(portal, valueType.getName(), null);
        final ListOperations<String, TValue> ops = this.template.opsForList();
        Long count;
        try {
            // A missing or empty list is a no-op.
            if ((count = ops.size(wrapKey)) == null || 0 == count) return;
            final List<TValue> items = ops.range(wrapKey, 0, count);
            if (!CollectionUtils.isEmpty(items)) {
                // LREM with count 1 removes the first element from the head whose serialized form
                // equals the item. Each matching snapshot item removes one occurrence, so matching
                // duplicates are all removed.
                items.stream().filter(filter::apply).forEach(item -> ops.remove(wrapKey, 1, item));
            }
        } catch (Exception ex) {
            logger.error("删除缓存对象列表元素异常, key:{}", wrapKey, ex);
        }
    }

    /**
     * 格式化缓存键
     *
     * @param portal    缓存入口
     * @param valueType 值类型
     * @param key       缓存键
     * @return 格式化后的缓存键
     */
    private String wrapKey(ICachePortal portal, String valueType, String key) {
        // An empty or null key gives the list form. For example, portal Default, type com.a.User
        // and key 42 become '#Default#com.a.User#42#', and with no key the result is
        // '#Default#com.a.User#'.
        if (StringUtils.isEmpty(key)) {
            // The portal is formatted through toString, which for the CachePortal enum is the
            // constant name.
            return String.format(FORMATTER_KEY_TYPE, portal == null ? CachePortal.Default : portal, valueType);
        }
        return String.format(FORMATTER_KEY_ENTRY, portal == null ? CachePortal.Default : portal, valueType, key);
    }
}

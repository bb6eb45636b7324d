package com.briroria.quicker.domain;

import com.briroria.quicker.utils.EntryUtils;

import java.util.List;
import java.util.function.Consumer;

import org.slf4j.LoggerFactory;

/**
 * 基础数据对象
 */
public class BaseEntry {

    /**
     * 映射为指定类型的新对象(同名字段复制)
     *
     * @param type 目标类型, 须有无参构造
     * @param <T>  目标类型
     * @return 新对象, 无法创建时为NULL
     */
    public <T> T mapping(Class<T> type) {
        return mapping(type, null, true, null, null);
    }

    /**
     * 映射为指定类型的新对象(同名字段复制)
     *
     * @param type        目标类型, 须有无参构造
     * @param setter      复制后的设置处理, 可为NULL
     * @param ignoreEmpty 是否忽略值为NULL的字段
     * @param includes    仅复制的字段列表, 为空时不限
     * @param excludes    不复制的字段列表
     * @param <T>         目标类型
     * @return 新对象, 无法创建时为NULL
     */
    public <T> T mapping(Class<T> type, Consumer<T> setter, boolean ignoreEmpty, List<String> includes, List<String> excludes) {
        final T target;
        try {
            target = type.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            LoggerFactory.getLogger(BaseEntry.class).error("映射对象创建失败, type:{}", type, e);
            return null;
        }
        EntryUtils.clone(this, target, setter, ignoreEmpty, includes, excludes, 0, false);
        return target;
    }
}

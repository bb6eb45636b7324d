/*
 * Generic request body that adds a data model, a page number and size, and a key-value pair of
 * field names to the conditions it inherits. Every field is only stored and read back.
 */
package com.briroria.quicker.domain.web;

import com.briroria.quicker.base.KeyValuePair;

/**
 * 请求模型
 *
 * @param <T> 数据模型类型
 */
public class ReqModel<T> extends BaseReqModel {
    /** 数据模型(add, edit) */
    private T model;
    /** 页码(从1起) */
    private int page;
    /** 分页条数 */
    private int size;
    /** 键值字段名(selectlist) */
    private KeyValuePair<String, String> keyValuePair;

    public T getModel() {
        return model;
    }

    public void setModel(T model) {
        this.model = model;
    }

    /**
     * No range check is made here; an unset page or size keeps the int default 0.
     */
    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public KeyValuePair<String, String> getKeyValuePair() {
        return keyValuePair;
    }

    public void setKeyValuePair(KeyValuePair<String, String> keyValuePair) {
        this.keyValuePair = keyValuePair;
    }
}

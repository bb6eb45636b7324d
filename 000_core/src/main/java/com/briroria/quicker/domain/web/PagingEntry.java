/*
 * Page of query results with its position and totals: the current page number, the page size, the
 * total item count, the total page count and the items of this page. The values are only stored,
 * and nothing here derives pageCount from itemCount and size. For example, 23 items at size 10
 * would need pageCount set to 3 by whoever builds the object.
 */
package com.briroria.quicker.domain.web;

import java.util.Collections;
import java.util.List;

/**
 * 分页数据
 *
 * @param <T> 数据类型
 */
public class PagingEntry<T> {
    /** 当前页码(从1起) */
    private int page;
    /** 分页条数 */
    private int size;
    /** 记录总数 */
    private long itemCount;
    /** 总页数 */
    private long pageCount;
    /** 当前页数据 */
    private List<T> data = Collections.emptyList();

    /**
     * 空分页
     */
    public PagingEntry() {
    }

    /**
     * Stores the values as given; a null data list replaces the empty-list default, so getData can
     * then return null.
     */
    public PagingEntry(int page, int size, long itemCount, long pageCount, List<T> data) {
        this.page = page;
        this.size = size;
        this.itemCount = itemCount;
        this.pageCount = pageCount;
        this.data = data;
    }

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

    public long getItemCount() {
        return itemCount;
    }

    public void setItemCount(long itemCount) {
        this.itemCount = itemCount;
    }

    public long getPageCount() {
        return pageCount;
    }

    public void setPageCount(long pageCount) {
        this.pageCount = pageCount;
    }

    public List<T> getData() {
        return data;
    }

    /**
     * As with the constructor, passing null drops the empty-list default.
     */
    public void setData(List<T> data) {
        this.data = data;
    }
}

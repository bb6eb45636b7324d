package com.briroria.quicker.data;

/**
 * 排序字段信息
 */
public class OrderByInfo {
    /** 字段名 */
    private final String fieldName;
    /** 排序顺位 */
    private final int order;
    /** 是否增序 */
    private final boolean isAsc;

    /**
     * 构造
     *
     * @param fieldName 字段名
     * @param order     排序顺位
     * @param isAsc     是否增序
     */
    public OrderByInfo(String fieldName, int order, boolean isAsc) {
        this.fieldName = fieldName;
        this.order = order;
        this.isAsc = isAsc;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getOrder() {
        return order;
    }

    public boolean isAsc() {
        return isAsc;
    }
}

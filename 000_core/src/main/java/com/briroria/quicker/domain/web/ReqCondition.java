/*
 * One request query condition: type holds the field name with its marker, and value holds the
 * condition value, both as plain strings.
 */
package com.briroria.quicker.domain.web;

/**
 * 请求查询条件, 条件语法见 QueryUtils
 */
public class ReqCondition {
    /** 条件类型(字段名及标记) */
    private String type;
    /** 条件值 */
    private String value;

    /**
     * Leaves both fields null until the setters fill them.
     */
    public ReqCondition() {
    }

    public ReqCondition(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

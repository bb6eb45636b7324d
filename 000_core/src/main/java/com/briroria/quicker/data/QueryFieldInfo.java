package com.briroria.quicker.data;

/**
 * 查询字段信息
 */
public class QueryFieldInfo {
    /** 结果类型 */
    private final Class<?> type;
    /** 实体字段名 */
    private final String field;
    /** 结果别名 */
    private final String alias;

    /**
     * 构造
     *
     * @param type  结果类型
     * @param field 实体字段名
     * @param alias 结果别名
     */
    public QueryFieldInfo(Class<?> type, String field, String alias) {
        this.type = type;
        this.field = field;
        this.alias = alias;
    }

    public Class<?> getType() {
        return type;
    }

    public String getField() {
        return field;
    }

    public String getAlias() {
        return alias;
    }
}

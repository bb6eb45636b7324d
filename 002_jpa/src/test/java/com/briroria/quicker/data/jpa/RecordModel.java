/*
 * Query model whose @QueryField fields pick id, name and amount from the entity; title receives
 * name, and sum results and paging mappings fill the same fields.
 */
package com.briroria.quicker.data.jpa;

import com.briroria.quicker.data.annotation.QueryField;
import com.briroria.quicker.domain.BaseModel;

/**
 * 测试查询对象: @QueryField字段(getEntry*), 汇总结果(sum)及分页模型(PagingUtils)
 */
public class RecordModel extends BaseModel {
    @QueryField(type = String.class, field = "id")
    String id;
    @QueryField(type = String.class, field = "name")
    String title;
    @QueryField(type = Long.class, field = "amount")
    Long amount;

    public RecordModel() {
    }

    public RecordModel(String id, String title, Long amount) {
        this.id = id;
        this.title = title;
        this.amount = amount;
    }
}

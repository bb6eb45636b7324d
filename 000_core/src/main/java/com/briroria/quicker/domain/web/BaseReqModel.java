/*
 * Carries a request's list of query conditions; ReqModel extends it with model, paging and
 * key-value fields.
 */
package com.briroria.quicker.domain.web;

import java.util.List;

/**
 * 请求条件模型(非泛型, 原始类型的ReqModel也能取得类型完整的条件列表)
 */
public class BaseReqModel {
    /** 查询条件 */
    private List<ReqCondition> conditions;

    public List<ReqCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<ReqCondition> conditions) {
        this.conditions = conditions;
    }
}

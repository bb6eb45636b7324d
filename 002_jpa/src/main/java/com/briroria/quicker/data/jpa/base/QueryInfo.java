package com.briroria.quicker.data.jpa.base;

import com.briroria.quicker.data.QueryFieldInfo;

import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;

/**
 * 查询条件对象信息类
 * <p>
 *
 */
public class QueryInfo<TEntity> {
    /**
     * Holder passed to QueryUtils.prepareQuery. Root, criteriaBuilder and queryFields are inputs;
     * selections, where and orders are the results filled in. Lists are stored and returned as
     * given, not copied.
     */
    private Root<TEntity> root;
    private CriteriaBuilder criteriaBuilder;
    private List<QueryFieldInfo> queryFields;
    private List<Selection<?>> selections;
    private Predicate where;
    private List<Order> orders;

    /**
     * Leaves every field null.
     */
    public QueryInfo() {
    }

    /**
     * Sets the inputs only; selections, where and orders stay null until filled.
     */
    public QueryInfo(Root<TEntity> root, CriteriaBuilder criteriaBuilder, List<QueryFieldInfo> queryFields) {
        this.root = root;
        this.criteriaBuilder = criteriaBuilder;
        this.queryFields = queryFields;
    }

    /**
     * Getter - root
     *
     * @return root
     */
    public Root<TEntity> getRoot() {
        return root;
    }

    /**
     * Setter - root
     *
     * @param root root
     */
    public void setRoot(Root<TEntity> root) {
        this.root = root;
    }

    /**
     * Getter - criteriaBuilder
     *
     * @return criteriaBuilder
     */
    public CriteriaBuilder getCriteriaBuilder() {
        return criteriaBuilder;
    }

    /**
     * Setter - criteriaBuilder
     *
     * @param criteriaBuilder criteriaBuilder
     */
    public void setCriteriaBuilder(CriteriaBuilder criteriaBuilder) {
        this.criteriaBuilder = criteriaBuilder;
    }

    /**
     * Getter - selections
     *
     * @return selections
     */
    public List<Selection<?>> getSelections() {
        return selections;
    }

    /**
     * 以查询字段与条件表达式构造
     *
     * @param selections selections
     * @param where      where
     */
    public QueryInfo(List<Selection<?>> selections, Predicate where) {
        // For a ready-made selection and where clause; root, criteriaBuilder, queryFields and
        // orders stay null.
        this.selections = selections;
        this.where = where;
    }

    /**
     * Getter - queryFields
     *
     * @return queryFields
     */
    public List<QueryFieldInfo> getQueryFields() {
        return queryFields;
    }

    /**
     * Setter - queryFields
     *
     * @param queryFields queryFields
     */
    public void setQueryFields(List<QueryFieldInfo> queryFields) {
        this.queryFields = queryFields;
    }

    /**
     * Setter - selections
     *
     * @param selections selections
     */
    public void setSelections(List<Selection<?>> selections) {
        this.selections = selections;
    }

    /**
     * Getter - where
     *
     * @return where
     */
    public Predicate getWhere() {
        return where;
    }

    /**
     * Setter - where
     *
     * @param where where
     */
    public void setWhere(Predicate where) {
        this.where = where;
    }

    /**
     * Getter - orders
     *
     * @return orders
     */
    public List<Order> getOrders() {
        return orders;
    }

    /**
     * Setter - orders
     *
     * @param orders orders
     */
    public void setOrders(List<Order> orders) {
        this.orders = orders;
    }
}

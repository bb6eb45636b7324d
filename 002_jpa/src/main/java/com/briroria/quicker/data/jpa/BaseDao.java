/*
 * Gives every repository built on it condition-driven reads that project query results into
 * lightweight entry types, alongside the standard JPA operations inherited from
 * SimpleJpaRepository. Each read runs through prepareTypedQuery, which turns the entry type's
 * QueryField-annotated fields and the request conditions into a Criteria query via
 * QueryUtils.prepareQuery. getEntry, getEntryList and getEntryPaging then only differ in how they
 * bound the rows they fetch. sum builds its own SUM projection and filters it through wrapQuery
 * before mapping the single result row to the requested model type.
 */
package com.briroria.quicker.data.jpa;

import com.briroria.quicker.data.QueryFieldInfo;
import com.briroria.quicker.data.annotation.QueryField;
import com.briroria.quicker.data.jpa.base.QueryInfo;
import com.briroria.quicker.data.jpa.utils.PagingUtils;
import com.briroria.quicker.data.jpa.utils.QueryUtils;
import com.briroria.quicker.domain.BaseEntry;
import com.briroria.quicker.domain.web.PagingEntry;
import com.briroria.quicker.domain.web.ReqCondition;
import com.briroria.quicker.utils.CollectionUtils;
import com.briroria.quicker.utils.EntryUtils;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;

import org.springframework.data.jpa.repository.support.SimpleJpaRepository;

/**
 * 基础数据访问对象类
 * <p>
 *
 * @param <TEntity> 实体类的具体类型
 */
public class BaseDao<TEntity extends BaseEntity> extends SimpleJpaRepository<TEntity, String>
        implements IDao<TEntity> {
    /**
     * Kept alongside the superclass state so that the Criteria queries built here target the same
     * entity type and persistence context as the inherited CRUD methods.
     */
    protected final Class<TEntity> entityType;
    protected final EntityManager entityManager;

    /**
     * Creates a new {@link SimpleJpaRepository} to manage objects of the given entity type
     *
     * @param entityType    - 实体类的具体类型
     * @param entityManager - the {@link EntityManager} to be used.
     */
    public BaseDao(Class<TEntity> entityType, EntityManager entityManager) {
        super(entityType, entityManager);
        this.entityType = entityType;
        this.entityManager = entityManager;
    }

    /*
     * (non-Javadoc)
     * @see com.briroria.quicker.data.jpa.IDao#getEntityType()
     */
    @Override
    public Class<TEntity> getEntityType() {
        return this.entityType;
    }

    /*
     * (non-Javadoc)
     * @see com.briroria.quicker.data.jpa.IDao#getEntry(java.lang.Class, java.util.List)
     */
    @Override
    public <TEntry extends BaseEntry> Optional<TEntry> getEntry(Class<TEntry> entryType, List<ReqCondition> reqConditions) {
        // Limits the prepared query to its first row, so with several matches an arbitrary one is
        // returned rather than an error; the supplier supplies the empty Optional as fallback.
        return EntryUtils.valueOf(
                this.prepareTypedQuery(entryType, reqConditions),
                query -> query.setFirstResult(0).setMaxResults(1).getResultList().stream().findAny(),
                Optional::empty);
    }

    /*
     * (non-Javadoc)
     * @see com.briroria.quicker.data.jpa.IDao#getEntryList(java.lang.Class, java.util.List, int)
     */
    @Override
    public <TEntry extends BaseEntry> List<TEntry> getEntryList(Class<TEntry> entryType, List<ReqCondition> reqConditions, int size) {
        // Caps the row count at 1000, so a request for 5000 fetches 1000, while 50 stays 50;
        // values at or below the cap pass through unchanged.
        final AtomicInteger sizeRef = new AtomicInteger(1000 < size ? 1000 : size);
        return EntryUtils.valueOf(this.prepareTypedQuery(entryType, reqConditions),
                query -> query.setFirstResult(0).setMaxResults(sizeRef.get()).getResultList());
    }

    /*
     * (non-Javadoc)
     * @see com.briroria.quicker.data.jpa.IDao#getEntryPaging(java.lang.Class, java.util.List, int, int)
     */
    @Override
    public <TEntry extends BaseEntry> PagingEntry<TEntry> getEntryPaging(Class<TEntry> entryType, List<ReqCondition> reqConditions, int page, int size) {
        long count;
        // A zero count returns an empty page without building or running the data query; otherwise
        // the count lets PagingUtils.getPaging derive the page total, e.g. 45 rows at size 20 give
        // 3 pages.
        if ((count = this.count(this.entityType, reqConditions)) == 0) {
            return new PagingEntry<>();
        }
        return PagingUtils.getPaging(this.prepareTypedQuery(entryType, reqConditions), page, size, count);
    }

    /*
     * (non-Javadoc)
     * @see com.briroria.quicker.data.jpa.IDao#sum(java.lang.Class, java.util.List)
     */
    @Override
    public <TModel extends BaseEntry> TModel sum(Class<TModel> modelType, List<ReqCondition> reqConditions) {
        return this.sum(modelType, reqConditions, null);
    }

    /*
     * (non-Javadoc)
     * @see com.briroria.quicker.data.jpa.IDao#sum(java.lang.Class, java.util.List, java.util.List)
     */
    @Override
    public <TModel extends BaseEntry> TModel sum(Class<TModel> modelType, List<ReqCondition> reqConditions, List<QueryFieldInfo> sumQueries) {
        final CriteriaBuilder builder = this.entityManager.getCriteriaBuilder();
        final CriteriaQuery<TEntity> query = builder.createQuery(this.entityType);
        final Root<TEntity> root = query.from(this.entityType);

        // 获取汇总查询字段
        final List<QueryFieldInfo> conditionSumQueries = QueryUtils.getSumQueries(this.entityType, reqConditions);
        // Joins the sum fields implied by the conditions with the caller's extra ones; the
        // single-argument overload passes null here.
        final List<QueryFieldInfo> queryFields = CollectionUtils.connect(conditionSumQueries, sumQueries);

        // 设置SELECT字段
        final List<Selection<?>> selections = queryFields.stream()
                .map(info -> builder.sum(root.get(info.getField())).as(info.getType()).alias(info.getAlias()))
                .collect(Collectors.toList());
        // With no sum fields there is nothing to select, so null is returned before any query
        // reaches the database.
        if (CollectionUtils.isEmpty(selections)) {
            return null;
        }
        query.multiselect(selections);

        // 设置where 条件表达式
        this.wrapQuery(this.entityType, reqConditions, root, query, builder);

        // 获取执行结果
        final TEntity entity = this.entityManager.createQuery(query).getSingleResult();
        // The aggregate row comes back as an entity whose aliased sum columns are copied onto a
        // new modelType instance through mapping.
        return entity != null ? entity.mapping(modelType) : null;
    }

    private <TEntry> TypedQuery<TEntry> prepareTypedQuery(Class<TEntry> entryType, List<ReqCondition> reqConditions) {
        CriteriaBuilder criteriaBuilder = this.entityManager.getCriteriaBuilder();
        CriteriaQuery<TEntry> criteriaQuery = criteriaBuilder.createQuery(entryType);
        Root<TEntity> root = criteriaQuery.from(this.entityType);
        List<Field> fields = EntryUtils.getCachedTypeFields(entryType);
        // Only fields carrying QueryField take part; each becomes a QueryFieldInfo of the
        // annotation's type and field plus the Java field name, and unannotated fields map to null
        // and are filtered out.
        List<QueryFieldInfo> queryFields = fields.stream()
                .map(field -> EntryUtils.annotation(QueryField.class, field, queryField -> new QueryFieldInfo(queryField.type(), queryField.field(), field.getName()), () -> null))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        QueryInfo<TEntity> queryInfo;
        // prepareQuery fills the selections, where predicate and orders of this QueryInfo, which
        // the following lines read back.
        QueryUtils.prepareQuery(this.entityType, reqConditions, (queryInfo = new QueryInfo<>(root, criteriaBuilder, queryFields)));
        // Without selections or a where predicate no query is created and null is returned; every
        // caller passes this result straight into EntryUtils.valueOf.
        if (CollectionUtils.isEmpty(queryInfo.getSelections())
                || queryInfo.getWhere() == null) {
            return null;
        }

        criteriaQuery.multiselect(queryInfo.getSelections());
        criteriaQuery.where(queryInfo.getWhere());

        List<Order> orders;
        // Ordering is applied only when prepareQuery produced at least one Order, leaving
        // unordered queries untouched.
        if (CollectionUtils.isNotEmpty((orders = queryInfo.getOrders()))) {
            criteriaQuery.orderBy(orders);
        }

        return this.entityManager.createQuery(criteriaQuery);
    }
}

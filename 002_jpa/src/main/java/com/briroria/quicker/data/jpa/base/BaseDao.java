/*
 * Generic JPA repository that turns request conditions into Criteria API queries over one entity
 * type. prepareTypedQuery builds a projection query whose selected columns come from the result
 * type's QueryField-annotated fields, with QueryUtils supplying the selections, where clause and
 * ordering. getEntry, getEntryList and getEntryPaging run that query with different row limits.
 * sum separately builds SUM selections and maps the single aggregated row into a model type.
 */
package com.briroria.quicker.data.jpa.base;

import com.briroria.quicker.data.QueryFieldInfo;
import com.briroria.quicker.data.annotation.QueryField;
import com.briroria.quicker.data.jpa.utils.PagingUtils;
import com.briroria.quicker.data.jpa.utils.QueryUtils;
import com.briroria.quicker.domain.BaseEntry;
import com.briroria.quicker.domain.web.PagingEntry;
import com.briroria.quicker.domain.web.ReqCondition;
import com.briroria.quicker.utils.CollectionUtils;
import com.briroria.quicker.utils.EntryUtils;

import java.lang.reflect.Field;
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
 * Base Data Access Object(数据库操作对象)
 *
 * @param <TEntity> the type of entities（实体数据对象类型）
 */
public class BaseDao<TEntity extends BaseEntity> extends SimpleJpaRepository<TEntity, String> implements IDao<TEntity> {

    /**
     * Kept alongside the superclass copy so query-building code can name the root entity and
     * obtain a CriteriaBuilder.
     */
    protected final Class<TEntity> entityType;
    protected final EntityManager entityManager;

    /**
     * Constructor
     *
     * @param entityType    the type of the entities（实体数据对象类型）
     * @param entityManager the entity manager(实体数据对象管理对象）
     */
    public BaseDao(Class<TEntity> entityType, EntityManager entityManager) {
        super(entityType, entityManager);
        this.entityType = entityType;
        this.entityManager = entityManager;
    }

    @Override
    public Class<TEntity> getEntityType() {
        return this.entityType;
    }

    @Override
    public <TEntry extends BaseEntry> Optional<TEntry> getEntry(Class<TEntry> entryType, List<ReqCondition> conditions) {
        // Reads at most one row; Optional::empty is passed to EntryUtils.valueOf as the fallback
        // alongside the possibly null prepared query.
        return (Optional<TEntry>) EntryUtils.valueOf(prepareTypedQuery(entryType, conditions), q ->
                q.setFirstResult(0).setMaxResults(1).getResultList().stream().findAny(), Optional::empty);
    }

    @Override
    public <TEntry extends BaseEntry> List<TEntry> getEntryList(Class<TEntry> entryType, List<ReqCondition> conditions, int size) {
        // Caps the requested size at 1000, so 5000 becomes 1000 while 20 stays 20; zero or
        // negative sizes pass through unchanged.
        AtomicInteger sizeRef = new AtomicInteger(1000 < size ? 1000 : size);
        return (List<TEntry>) EntryUtils.valueOf(prepareTypedQuery(entryType, conditions), q ->
            q.setFirstResult(0).setMaxResults(sizeRef.get()).getResultList());
    }

    @Override
    public <TEntry extends BaseEntry> PagingEntry<TEntry> getEntryPaging(Class<TEntry> entryType, List<ReqCondition> conditions, int page, int size) {
        long count;
        // The count runs first, so when nothing matches an empty page is returned and the select
        // query is never built.
        if ((count = this.count(entityType, conditions)) == 0) {
            return new PagingEntry<>();
        }
        TypedQuery<TEntry> query = prepareTypedQuery(entryType, conditions);
        return PagingUtils.getPaging(query, page, size, count);
    }

    @Override
    public <TModel extends BaseEntry> TModel sum(Class<TModel> modelType, List<ReqCondition> conditions) {
        return sum(modelType, conditions, null);
    }

    @Override
    public <TModel extends BaseEntry> TModel sum(Class<TModel> modelType, List<ReqCondition> conditions, List<QueryFieldInfo> sumQueries) {
        CriteriaBuilder builder = entityManager.getCriteriaBuilder();
        CriteriaQuery<TEntity> query = builder.createQuery(entityType);
        Root<TEntity> root = query.from(entityType);

        // Sum columns implied by the request conditions are combined with the caller's extra ones,
        // which the two-argument overload passes as null.
        List<QueryFieldInfo> conditionSumQueries = QueryUtils.getSumQueries(entityType, conditions);
        // Each field info becomes SUM(field), cast to its declared type and aliased so the row can
        // be mapped by name.
        List<Selection<?>> selections = CollectionUtils.connect(conditionSumQueries, sumQueries).stream().map(a ->
                builder.sum(root.get(a.getField())).as(a.getType()).alias(a.getAlias())).collect(Collectors.toList());
        // With no sum columns there is nothing to aggregate, so null is returned before any query
        // runs.
        if (CollectionUtils.isEmpty(selections)) {
            return null;
        }
        query.multiselect(selections);
        wrapQuery(entityType, conditions, root, query, builder);
        // An aggregate without grouping yields exactly one row, which is then mapped into the
        // requested model type.
        TEntity entity = entityManager.createQuery(query).getSingleResult();
        return entity != null ? entity.mapping(modelType) : null;
    }

    /**
     * Prepare query of type: TypedQuery<TEntry> (for auto query)
     *
     * @param entryType  the type of object result to return
     * @param conditions the query conditions of Request(请求的查询条件列表）
     * @return the prepared query
     */
    private <TEntry> TypedQuery<TEntry> prepareTypedQuery(Class<TEntry> entryType, List<ReqCondition> conditions) {
        CriteriaBuilder criteriaBuilder = entityManager.getCriteriaBuilder();
        CriteriaQuery<TEntry> query = criteriaBuilder.createQuery(entryType);
        Root<TEntity> root = query.from(entityType);

        // Only fields carrying QueryField become query columns; the annotation's type and field
        // are paired with the Java field name, and unannotated fields map to null and are filtered
        // out.
        List<Field> fields = EntryUtils.getCachedTypeFields(entryType);
        List<QueryFieldInfo> queryFields = fields.stream().map(a ->
                (QueryFieldInfo) EntryUtils.annotation(QueryField.class, a, i -> new QueryFieldInfo(i.type(), i.field(), a.getName()), () -> null))
                .filter(Objects::nonNull).collect(Collectors.toList());

        QueryInfo<TEntity> queryInfo = new QueryInfo<>(root, criteriaBuilder, queryFields);
        QueryUtils.prepareQuery(entityType, conditions, queryInfo);
        // A query lacking either selections or a where clause is not built; callers receive null
        // instead of a TypedQuery.
        if (CollectionUtils.isEmpty(queryInfo.getSelections()) || queryInfo.getWhere() == null) {
            return null;
        }
        query.multiselect(queryInfo.getSelections());
        query.where((Expression<Boolean>) queryInfo.getWhere());
        List<Order> orders;
        // orderBy is applied only when QueryUtils produced orderings, leaving the database's
        // default order otherwise.
        if (CollectionUtils.isNotEmpty(orders = queryInfo.getOrders())) {
            query.orderBy(orders);
        }
        return entityManager.createQuery(query);
    }

}

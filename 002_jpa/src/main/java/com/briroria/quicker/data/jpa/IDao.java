package com.briroria.quicker.data.jpa;

import com.briroria.quicker.data.QueryFieldInfo;
import com.briroria.quicker.data.jpa.utils.QueryUtils;
import com.briroria.quicker.domain.BaseEntry;
import com.briroria.quicker.domain.security.UserInfo;
import com.briroria.quicker.domain.web.PagingEntry;
import com.briroria.quicker.domain.web.ReqCondition;
import com.briroria.quicker.utils.CollectionUtils;
import com.briroria.quicker.utils.StringUtils;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * 数据访问对象接口, 实现为BaseDao(经BaseDaoFactoryBean创建)
 * <p>
 * 查询条件(ReqCondition)的语法见 {@link QueryUtils}.
 *
 * @param <TEntity> 实体类的具体类型
 */
@NoRepositoryBean
public interface IDao<TEntity extends BaseEntity> extends JpaRepository<TEntity, String>, JpaSpecificationExecutor<TEntity> {

    /**
     * 实体类型
     *
     * @return 实体类型
     */
    Class<TEntity> getEntityType();

    /**
     * 按条件取得首条查询对象(字段带@QueryField)
     *
     * @param entryType  查询对象类型
     * @param conditions 查询条件列表
     * @return 查询对象
     */
    <TEntry extends BaseEntry> Optional<TEntry> getEntry(Class<TEntry> entryType, List<ReqCondition> conditions);

    /**
     * 按条件取得查询对象列表(字段带@QueryField)
     *
     * @param entryType  查询对象类型
     * @param conditions 查询条件列表
     * @param size       最多条数(上限1000)
     * @return 查询对象列表
     */
    <TEntry extends BaseEntry> List<TEntry> getEntryList(Class<TEntry> entryType, List<ReqCondition> conditions, int size);

    /**
     * 按条件取得查询对象分页(字段带@QueryField)
     *
     * @param entryType  查询对象类型
     * @param conditions 查询条件列表
     * @param page       页码, 从1起
     * @param size       分页条数
     * @return 分页数据
     */
    <TEntry extends BaseEntry> PagingEntry<TEntry> getEntryPaging(Class<TEntry> entryType, List<ReqCondition> conditions, int page, int size);

    /**
     * 按条件汇总(汇总字段由条件中的sum标记给出)
     *
     * @param modelType  结果类型
     * @param conditions 查询条件列表
     * @return 汇总结果, 无汇总字段时为NULL
     */
    <TModel extends BaseEntry> TModel sum(Class<TModel> modelType, List<ReqCondition> conditions);

    /**
     * 按条件汇总
     *
     * @param modelType  结果类型
     * @param conditions 查询条件列表
     * @param sumQueries 另加的汇总字段
     * @return 汇总结果, 无汇总字段时为NULL
     */
    <TModel extends BaseEntry> TModel sum(Class<TModel> modelType, List<ReqCondition> conditions, List<QueryFieldInfo> sumQueries);

    /**
     * 按条件计数
     *
     * @param entityType 实体类型
     * @param conditions 查询条件列表, 无过滤条件时计全部
     * @return 记录数
     */
    default long count(Class<TEntity> entityType, List<ReqCondition> conditions) {
        return this.count(QueryUtils.getSpecification(entityType, conditions));
    }

    /**
     * 以条件设置查询的where条件(无过滤条件时不设置)
     *
     * @return 查询
     */
    default CriteriaQuery<TEntity> wrapQuery(Class<TEntity> entityType, List<ReqCondition> conditions,
                                             Root<TEntity> root, CriteriaQuery<TEntity> query, CriteriaBuilder builder) {
        final Predicate predicate = QueryUtils.getPredicate(entityType, conditions, root, builder, true);
        return predicate == null ? query : query.where(predicate);
    }

    /**
     * 按条件的查询规格
     *
     * @param entityType 实体类型
     * @param conditions 查询条件列表
     * @param isAnd      true: 各条件以AND连接, false: 以OR连接
     * @param session    会话信息(权限条件已由服务层并入conditions, 此处不使用)
     * @return 查询规格
     */
    default Specification<TEntity> getSpecification(Class<TEntity> entityType, List<ReqCondition> conditions,
                                                    boolean isAnd, Optional<UserInfo> session) {
        return (root, query, builder) -> QueryUtils.getPredicate(entityType, conditions, root, builder, isAnd);
    }

    /**
     * 按主键取得实体
     *
     * @param id 主键值
     * @return 实体, 主键为空时为空
     */
    default Optional<TEntity> getEntity(String id) {
        return StringUtils.isEmpty(id) ? Optional.empty() : this.findById(id);
    }

    /**
     * 按条件取得首条实体(按QueryUtils.getSort排序, 默认降序)
     *
     * @param conditions 查询条件列表
     * @return 实体
     */
    default Optional<TEntity> getEntity(List<ReqCondition> conditions) {
        final Class<TEntity> entityType = this.getEntityType();
        return this.findAll(QueryUtils.getSpecification(entityType, conditions),
                PageRequest.of(0, 1, QueryUtils.getSort(entityType, conditions, false))).get().findFirst();
    }

    /**
     * 按条件取得实体列表(按QueryUtils.getSort排序, 默认降序)
     *
     * @param entityType 实体类型
     * @param conditions 查询条件列表
     * @return 实体列表
     */
    default List<TEntity> getEntityList(Class<TEntity> entityType, List<ReqCondition> conditions) {
        return this.findAll(QueryUtils.getSpecification(entityType, conditions),
                QueryUtils.getSort(entityType, conditions, false));
    }

    /**
     * 按规格取得首条实体并映射
     *
     * @param specification 查询规格
     * @param mapper        映射
     * @return 映射结果
     */
    default <R> Optional<R> get(Specification<TEntity> specification, Function<TEntity, R> mapper) {
        return this.findAll(specification, PageRequest.of(0, 1)).get().findFirst().map(mapper);
    }

    /**
     * 按条件取得首条实体并映射
     *
     * @param conditions 查询条件列表
     * @param mapper     映射
     * @return 映射结果
     */
    default <R> Optional<R> get(List<ReqCondition> conditions, Function<TEntity, R> mapper) {
        return this.getEntity(conditions).map(mapper);
    }

    /**
     * 按主键取得实体并映射
     *
     * @param id     主键值
     * @param mapper 映射
     * @return 映射结果, 无实体时为NULL
     */
    default <R> R get(String id, Function<TEntity, R> mapper) {
        return this.getEntity(id).map(mapper).orElse(null);
    }

    /**
     * 按条件取得实体列表并映射
     *
     * @param entityType 实体类型
     * @param conditions 查询条件列表
     * @param mapper     映射
     * @return 映射结果列表
     */
    default <R> List<R> getList(Class<TEntity> entityType, List<ReqCondition> conditions, Function<TEntity, R> mapper) {
        return this.getEntityList(entityType, conditions).stream().map(mapper).collect(Collectors.toList());
    }

    /**
     * 按条件删除; 条件不产生任何过滤时不删除
     *
     * @param entityType 实体类型
     * @param conditions 查询条件列表
     * @return 是否删除了记录
     */
    default boolean remove(Class<TEntity> entityType, List<ReqCondition> conditions) {
        final List<TEntity> entities = this.findAll((root, query, builder) -> Optional
                .ofNullable(QueryUtils.getPredicate(entityType, conditions, root, builder, true))
                .orElseGet(builder::disjunction));
        if (CollectionUtils.isEmpty(entities)) {
            return false;
        }
        this.deleteAll(entities);
        return true;
    }

    /**
     * 按主键值列表删除(空值忽略)
     *
     * @param ids 主键值列表
     * @return 是否删除了记录
     */
    default boolean remove(List<String> ids) {
        return CollectionUtils.isNotEmpty(ids) && this.remove(this.getEntityType(),
                ids.stream().map(QueryUtils::getIdInCondition).collect(Collectors.toList()));
    }
}

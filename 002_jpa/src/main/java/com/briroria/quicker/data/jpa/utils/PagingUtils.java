package com.briroria.quicker.data.jpa.utils;

import com.briroria.quicker.data.jpa.BaseEntity;
import com.briroria.quicker.data.jpa.IDao;
import com.briroria.quicker.domain.BaseEntry;
import com.briroria.quicker.domain.BaseModel;
import com.briroria.quicker.domain.security.UserInfo;
import com.briroria.quicker.domain.web.PagingEntry;
import com.briroria.quicker.domain.web.ReqCondition;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.persistence.TypedQuery;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.JpaRepository;

/**
 * 分页辅助工具类
 * <p>
 *
 */
public class PagingUtils {

    /**
     * 查找分页数据
     * <b>注意：</b>page传入值从1为起点
     *
     * @param dao       数据访问对象，只限定继承于JpaRepository的仓储类
     * @param mapper    分页数据映射
     * @param page      当前页码
     * @param size      分页条数
     * @param <TEntity> 具体应用实体类型
     * @param <TModel>  数据模型
     * @return 分页数据模型
     */
    public static <TEntity extends BaseEntity, TModel extends BaseModel> PagingEntry<TModel> getPaging(JpaRepository<TEntity, String> dao, Function<TEntity, TModel> mapper, int page, int size) {
        // No entity type is given for sorting, and the order is descending.
        return getPaging(dao, mapper, page, size, null, false);
    }

    /**
     * 查找分页数据
     * <b>注意：</b>page传入值从1为起点
     *
     * @param dao        数据访问对象，只限定继承于JpaRepository的仓储类
     * @param mapper     分页数据映射
     * @param page       当前页码
     * @param size       分页条数
     * @param entityType 实体类型
     * @param isAsc      是否增序, true 增序, false降序
     * @param <TEntity>  具体应用实体类型
     * @param <TModel>   数据模型
     * @return 分页数据模型
     */
    public static <TEntity extends BaseEntity, TModel extends BaseModel> PagingEntry<TModel> getPaging(JpaRepository<TEntity, String> dao, Function<TEntity, TModel> mapper, int page, int size, Class<TEntity> entityType, boolean isAsc) {
        // Without a repository or mapper an empty page is returned and no query runs.
        if (dao == null || mapper == null) {
            return new PagingEntry<>();
        }

        // The 1-based page becomes 0-based: page 3 becomes 2, and 1 or anything below maps to 0.
        if (--page < 1) {
            page = 0;
        }
        // Size is kept within 1..1000, with anything below 1 meaning 20: size 0 gives 20 and 5000
        // gives 1000.
        if (size < 1) {
            size = 20;
        } else if (1000 < size) {
            size = 1000;
        }

        Pageable pageRequest = PageRequest.of(page, size, QueryUtils.getSort(entityType, null, isAsc));
        Page<TModel> pageInfo = dao.findAll(pageRequest)
                .map(mapper);
        List<TModel> models = pageInfo.getContent();

        // page + 1 makes the returned page number 1-based again, so a requested page of 0 or less
        // comes back as 1.
        return new PagingEntry<>(page + 1, size, pageInfo.getTotalElements(), pageInfo.getTotalPages(), models);
    }

    /**
     * 查找分页数据
     * <b>注意：</b>page传入值从1为起点
     *
     * @param dao        数据访问对象，只限定继承于JpaRepository的仓储类
     * @param mapper     分页数据映射
     * @param entityType 实体类型
     * @param conditions 查询条件
     * @param page       当前页码
     * @param size       分页条数
     * @param isAsc      是否增序, true 增序, false降序
     * @param <TEntity>  具体应用实体类型
     * @param <TModel>   数据模型
     * @return 分页数据模型
     */
    public static <TEntity extends BaseEntity, TModel extends BaseModel> PagingEntry<TModel> getPaging(IDao<TEntity> dao, Function<TEntity, TModel> mapper, Class<TEntity> entityType, List<ReqCondition> conditions, int page, int size, boolean isAsc) {
        return getPaging(dao, mapper, entityType, conditions, Optional.empty(), page, size, isAsc);
    }

    /**
     * 查找分页数据
     * <b>注意：</b>page传入值从1为起点
     *
     * @param dao        数据访问对象，只限定继承于JpaRepository的仓储类
     * @param mapper     分页数据映射
     * @param entityType 实体类型
     * @param conditions 查询条件
     * @param session    会话信息对象
     * @param page       当前页码
     * @param size       分页条数
     * @param isAsc      是否增序, true 增序, false降序
     * @param <TEntity>  具体应用实体类型
     * @param <TModel>   数据模型
     * @return 分页数据模型
     */
    public static <TEntity extends BaseEntity, TModel extends BaseModel> PagingEntry<TModel> getPaging(IDao<TEntity> dao, Function<TEntity, TModel> mapper, Class<TEntity> entityType, List<ReqCondition> conditions, Optional<UserInfo> session, int page, int size, boolean isAsc) {
        if (dao == null || mapper == null || entityType == null) {
            return new PagingEntry<>();
        }

        // Same 1-based to 0-based step and size limits as above.
        if (--page < 0) {
            page = 0;
        }
        if (size < 1) {
            size = 20;
        } else if (1000 < size) {
            size = 1000;
        }

        // The conditions and session both shape the where clause, and the conditions are also
        // passed on to build the sort.
        final Specification<TEntity> specification = dao.getSpecification(entityType, conditions, true, session);
        final Pageable pageRequest = PageRequest.of(page, size, QueryUtils.getSort(entityType, conditions, isAsc));
        final Page<TModel> pageInfo = dao.findAll(specification, pageRequest).map(mapper);

        return new PagingEntry<>(page + 1, size, pageInfo.getTotalElements(), pageInfo.getTotalPages(), pageInfo.getContent());
    }

    /**
     * 查找分页数据
     * <b>注意：</b>page传入值从1为起点
     *
     * @param dao       数据访问对象，只限定继承于JpaRepository的仓储类
     * @param mapper    分页数据映射
     * @param page      当前页码
     * @param size      分页条数
     * @param specification   By-Example对象，用以构造sql 条件
     * @param <TEntity> 具体应用实体类型
     * @param <TModel>  数据模型
     * @return 分页数据模型
     */
    public static <TEntity extends BaseEntity, TModel extends BaseModel> PagingEntry<TModel> getPaging(IDao<TEntity> dao, Function<TEntity, TModel> mapper, Class<TEntity> entityType, Specification<TEntity> specification, int page, int size, boolean isAsc) {

        if (dao == null || mapper == null || entityType == null || specification == null) {
            return new PagingEntry<>();
        }

        // The page is made 0-based as above, and a size below 1 becomes 20.
        if (--page < 0) {
            page = 0;
        }
        if (size < 1) {
            size = 20;
        }

        Pageable pageRequest = PageRequest.of(page, size, QueryUtils.getSort(entityType, null, isAsc));
        Page<TModel> pageInfo = dao.findAll(specification, pageRequest)
                .map(mapper);
        return new PagingEntry<>(page + 1, size, pageInfo.getTotalElements(), pageInfo.getTotalPages(), pageInfo.getContent());
    }

    /**
     * 查找分页数据
     * <b>注意：</b>page传入值从1为起点
     *
     * @param query     查询对象
     * @param page      当前页码
     * @param size      分页条数
     * @param itemCount 当前记录总数
     * @param <TEntry>  查询对象类型
     * @return 分页对象模型
     */
    public static <TEntry extends BaseEntry> PagingEntry<TEntry> getPaging(TypedQuery<TEntry> query, int page, int size, long itemCount) {
        // Zero items returns an empty page without running the query.
        if (query == null || itemCount == 0) {
            return new PagingEntry<>();
        }

        if (--page < 0) {
            page = 0;
        }
        if (size < 1) {
            size = 20;
        } else if (1000 < size) {
            size = 1000;
        }
        // The page count rounds up: 45 items at size 20 give 3 pages, and 40 give 2.
        long pageCount = (itemCount % size == 0) ? (itemCount / size) : (itemCount / size + 1);
        // Rows are read from offset page * size, so page 3 at size 20 starts at row 40.
        List<TEntry> pagingData = query.setFirstResult(page * size).setMaxResults(size).getResultList();

        return new PagingEntry<>(page + 1, size, itemCount, pageCount, pagingData);
    }

}

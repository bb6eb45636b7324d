/*
 * Reflection helpers for mapped entities, which read the JPA Id field and OrderBy annotations and
 * write the audit fields by their fixed property names. The primary-key helpers share
 * getPrimaryKeyFields, which looks at the entity class and then, only if needed, at its direct
 * superclass. The audit setters write through EntryUtils.setEntryField using the FIELD_ constants,
 * and they skip the write when the entity or value is missing. The condition builders produce
 * ReqCondition lists keyed by "id" or "in_id" for use as DAO query conditions.
 */
package com.briroria.quicker.data.jpa.utils;

import com.briroria.quicker.data.OrderByInfo;
import com.briroria.quicker.data.annotation.OrderBy;
import com.briroria.quicker.data.jpa.BaseEntity;
import com.briroria.quicker.domain.BaseEntry;
import com.briroria.quicker.domain.web.ReqCondition;
import com.briroria.quicker.utils.CollectionUtils;
import com.briroria.quicker.utils.EntryUtils;
import com.briroria.quicker.utils.StringUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Id;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 映射实体类型辅助工具类
 * <p>
 *
 */
public class EntityUtils {
    private static final Logger logger = LoggerFactory.getLogger(EntityUtils.class);

    /** 主键字段名 */
    public static final String DEFAULT_PRIMARY_KEY = "id";
    /** 记录创建人 */
    public static final String FIELD_CREATE_BY = "createBy";
    /** 记录最后修改人 */
    public static final String FIELD_UPDATE_BY = "updateBy";
    /** 记录创建名称 */
    public static final String FIELD_CREATE_NAME = "createName";
    /** 记录修改名称 */
    public static final String FIELD_UPDATE_NAME = "updateName";
    /** 记录创建时间 */
    public static final String FIELD_CREATE_TIME = "createTime";
    /** 记录最后修改时间 */
    public static final String FIELD_UPDATE_TIME = "updateTime";
    /** 记录是否已删除 */
    public static final String FIELD_DELETE_STATUS = "deleteStatus";

    /**
     * 获取指定映射实体类型的主键字段
     *
     * @param entityType 应用实体类型
     * @return 主键字段名
     */
    public static <TEntity extends BaseEntity> String getPrimaryKeyName(Class<TEntity> entityType) {
        // A null type or a type with no Id field both yield null.
        if (entityType != null) {
            Optional<Field> optionalFieldPrimaryKey = EntityUtils.getPrimaryKeyFields(entityType).stream()
                    .findFirst();
            if (optionalFieldPrimaryKey.isPresent()) {
                return optionalFieldPrimaryKey.get().getName();
            }
        }

        return null;
    }

    /**
     * 获取指定映射实体类型的主键字段
     *
     * @param entityType 应用实体类型
     * @return 主键字段
     */
    public static <TEntity extends BaseEntity> List<Field> getPrimaryKeyFields(Class<TEntity> entityType) {
        // Only fields declared directly on the class are checked, so inherited Id fields are not
        // seen here.
        List<Field> pkFields = Arrays.stream(entityType.getDeclaredFields())
                .filter(field -> field.isAnnotationPresent(Id.class))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(pkFields)) {
            // The fallback climbs exactly one level: an Id field two superclasses up is not found,
            // and the result is then an empty list.
            pkFields = Arrays.stream(entityType.getSuperclass().getDeclaredFields())
                    .filter(field -> field.isAnnotationPresent(Id.class))
                    .collect(Collectors.toList());
        }

        return pkFields;
    }

    /**
     * 获取指定映射实体类型的主键字段与实体名称组装的名称
     *
     * @param entityType 应用实体类型
     * @return 主键字段名
     */
    public static <TEntity extends BaseEntity> String getEntityNameWithPrimaryKeyName(Class<TEntity> entityType) {
        final String primaryKeyName = EntityUtils.getPrimaryKeyName(entityType);
        // The key name is appended directly to the part of the class name that
        // StringUtils.getLastPart returns for the "." separator, with no separator between them;
        // with no key name the result is null.
        return StringUtils.isEmpty(primaryKeyName) ?
                null : String.format("%s%s", StringUtils.getLastPart(entityType.getName(), "."), primaryKeyName);
    }

    /**
     * 获取指定映射实体类型的主键值
     *
     * @param entityType 应用实体类型
     * @param model      查询对象
     * @return 主键值
     */
    public static <TEntity extends BaseEntity, TModel extends BaseEntry> String getPrimaryKeyValue(Class<TEntity> entityType, TModel model) {
        // Both arguments are mandatory and a null throws NullPointerException, unlike the
        // null-tolerant helpers around it.
        Objects.requireNonNull(entityType);
        Objects.requireNonNull(model);

        final List<Field> entityPkFields;
        if (!CollectionUtils.isEmpty(entityPkFields = EntityUtils.getPrimaryKeyFields(entityType))) {
            // The key is located on the entity type but read from the model by field name, so the
            // model only needs a field with the same name as the entity's first Id field.
            return EntryUtils.getFieldValue(model, entityPkFields.get(0).getName());
        }

        return null;
    }

    /**
     * 记录创建人
     *
     * @param entity    实体对象
     * @param createBy  记录创建人
     * @param <TEntity> 具体应用实体类型
     */
    public static <TEntity extends BaseEntity> void setCreateBy(TEntity entity, String createBy) {
        // An empty creator is ignored rather than written, so an existing value is never
        // overwritten with an empty string.
        if (entity == null || StringUtils.isEmpty(createBy)) {
            return;
        }
        EntryUtils.setEntryField(entity, FIELD_CREATE_BY, createBy);
    }

    /**
     * 设置记录创建名称
     *
     * @param entity    实体对象
     * @param createName  记录创建名称
     * @param <TEntity> 具体应用实体类型
     */
    public static <TEntity extends BaseEntity> void setCreateName(TEntity entity, String createName) {
        if (entity == null || StringUtils.isEmpty(createName)) {
            return;
        }
        EntryUtils.setEntryField(entity, FIELD_CREATE_NAME, createName);
    }

    /**
     * 记录最后修改人
     *
     * @param entity    实体对象
     * @param updateBy  记录创建的最后修改人
     * @param <TEntity> 具体应用实体类型
     */
    public static <TEntity extends BaseEntity> void setUpdateBy(TEntity entity, String updateBy) {
        // Like setCreateBy, this skips both a null entity and an empty value, so an earlier
        // modifier stays in place.
        if (entity == null || StringUtils.isEmpty(updateBy)) {
            return;
        }
        EntryUtils.setEntryField(entity, FIELD_UPDATE_BY, updateBy);
    }

    /**
     * 设置记录修改名称
     *
     * @param entity    实体对象
     * @param updateName  记录修改名称
     * @param <TEntity> 具体应用实体类型
     */
    public static <TEntity extends BaseEntity> void setUpdateName(TEntity entity, String updateName) {
        if (entity == null || StringUtils.isEmpty(updateName)) {
            return;
        }
        EntryUtils.setEntryField(entity, FIELD_UPDATE_NAME, updateName);
    }

    /**
     * 记录创建时间
     *
     * @param entity     实体对象
     * @param createTime 记录创建时间
     * @param <TEntity>  具体应用实体类型
     */
    public static <TEntity extends BaseEntity> void setCreateTime(TEntity entity, Date createTime) {
        // A null time is skipped, keeping any time already set on the entity.
        if (entity == null || createTime == null) {
            return;
        }
        EntryUtils.setEntryField(entity, FIELD_CREATE_TIME, createTime);
    }

    /**
     * 记录最后修改时间
     *
     * @param entity     实体对象
     * @param updateTime 记录最后修改时间
     * @param <TEntity>  具体应用实体类型
     */
    public static <TEntity extends BaseEntity> void setUpdateTime(TEntity entity, Date updateTime) {
        if (entity == null || updateTime == null) {
            return;
        }
        EntryUtils.setEntryField(entity, FIELD_UPDATE_TIME, updateTime);
    }

    /**
     * 记录是否已删除
     *
     * @param entity       实体对象
     * @param deleteStatus 记录是否已删除
     * @param <TEntity>    具体应用实体类型
     */
    public static <TEntity extends BaseEntity> void setDeleteStatus(TEntity entity, boolean deleteStatus) {
        // The flag is a primitive boolean, so only the entity needs a null check and false is
        // written as readily as true.
        if (entity == null) {
            return;
        }
        EntryUtils.setEntryField(entity, FIELD_DELETE_STATUS, deleteStatus);
    }

    /**
     * 获取默认的排序字段
     *
     * @param type      查询对象类型
     * @param <TEntry>  共用查询对象类型
     */
    public static <TEntry extends BaseEntry> String getDefaultOrderFieldName(Class<TEntry> type) {
        if (type == null) {
            return null;
        }

        // Superclass fields come first, and the match ignores case, so a field declared as
        // "CreateTime" is found and returned with its declared spelling; with no match the result
        // is null.
        return Stream.concat(
                Arrays.stream(type.getSuperclass().getDeclaredFields()),
                Arrays.stream(type.getDeclaredFields()))
                .filter(field -> StringUtils.equalsIgnoreCase(field.getName(), FIELD_CREATE_TIME))
                .findFirst()
                .map(Field::getName)
                .orElse(null);
    }

    /**
     * 获取排序字段信息
     *
     * @param type     查询对象类型
     * @param <TEntity>  共用查询对象类型
     */
    public static <TEntity extends BaseEntity> List<OrderByInfo> getOrderByInfos(Class<TEntity> type) {
        if (type == null) {
            return Collections.emptyList();
        }

        // Fields without OrderBy leave null behind, which the nonNull filter drops; the
        // superclass's sort fields come first in the list, then the type's own, each in
        // declaration order.
        return Stream.concat(
                Arrays.stream(type.getSuperclass().getDeclaredFields()),
                Arrays.stream(type.getDeclaredFields()))
                .map(field -> EntryUtils.valueOf(
                        field.getAnnotation(OrderBy.class),
                        orderBy -> new OrderByInfo(field.getName(), orderBy.order(), orderBy.isAsc())))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * 获取指定对象id条件
     * <p>
     *
     * @param id 对象id
     */
    public static List<ReqCondition> getIdConditions(String id) {
        // The key is always "id", whatever the entity's Id field is named, and the id value is not
        // checked for emptiness.
        return Collections.singletonList(new ReqCondition("id", id));
    }

    /**
     * 获取指定对象主键值范围条件
     * <p>
     *
     * @param ids 对象主键值范围查询条件
     */
    public static List<ReqCondition> getInPKConditions(List<String> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }

        // Each non-empty id becomes its own "in_id" condition, so ["a", "", "b"] gives two
        // conditions and an all-empty list gives none.
        return ids.stream()
                .map(value -> StringUtils.isEmpty(value) ? null : new ReqCondition("in_id", value))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * 获取指定对象主键条件
     * <p>
     *
     * @param id 对象主键id
     */
    public static ReqCondition getPKCondition(String id) {
        // An empty id yields null rather than a condition, so callers must check before adding it
        // to a list.
        return StringUtils.isEmpty(id) ? null : new ReqCondition("id", id);
    }

}

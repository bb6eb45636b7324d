/*
 * Translates ReqCondition lists into JPA criteria pieces. getAvailableConditions first drops blank
 * conditions; getPredicate then turns field conditions into equality and IN predicates, converting
 * each string value to the field's Java type through toValue and toDate. getOrderInfos chooses the
 * sort fields, which getSort wraps as a Spring Sort and prepareQuery turns into criteria orders
 * alongside the selections and the where clause. Marker conditions (sum, asc, desc) never filter;
 * sum markers are read only by getSumQueries.
 */
package com.briroria.quicker.data.jpa.utils;

import com.briroria.quicker.data.OrderByInfo;
import com.briroria.quicker.data.QueryFieldInfo;
import com.briroria.quicker.data.jpa.BaseEntity;
import com.briroria.quicker.data.jpa.base.QueryInfo;
import com.briroria.quicker.domain.BaseEntry;
import com.briroria.quicker.domain.web.ReqCondition;
import com.briroria.quicker.utils.EntryUtils;
import com.briroria.quicker.utils.StringUtils;

import java.lang.reflect.Field;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.util.ClassUtils;
import org.springframework.util.NumberUtils;

/**
 * 查询条件(ReqCondition)转换为JPA查询的辅助工具类
 * <p>
 * 条件语法, 每个条件为 type + value(字符串):
 * <ul>
 * <li>{@code 字段名}: 等于, 如 ("deleteStatus", "false") 即 deleteStatus = false.</li>
 * <li>{@code in_字段名}: 同一字段的全部in_条件合为一个IN列表, 如 ("in_id","a"), ("in_id","b") 即 id IN ('a','b').</li>
 * <li>{@code sum}: 值为字段名, 汇总该字段(getSumQueries, 即IDao.sum), 不作过滤.</li>
 * <li>{@code asc} / {@code desc}: 值为字段名, 按该字段增序/降序, 按条件先后排列, 不作过滤.</li>
 * </ul>
 * 过滤条件之间以AND连接(IDao.getSpecification可选OR).
 * 值按实体字段的Java类型转换: String, 数值(含基本类型), Boolean(仅true/false), Date(毫秒数、
 * yyyy-MM-dd HH:mm:ss或yyyy-MM-dd), 枚举(常量名). 无法转换时抛出IllegalArgumentException.
 * type或value为空(NULL或"")的条件忽略; 实体没有的字段名抛出IllegalArgumentException.
 * 全部条件都不产生过滤时, 查询不加where条件; 此时IDao.remove不删除(返回false), BaseDao的getEntry*不执行查询.
 * <p>
 * 排序: 有asc/desc条件时按条件; 否则按实体@OrderBy字段(按order()顺位, 各自isAsc()); 否则按实体的
 * createTime字段(方向由isAsc参数给出); 否则不排序.
 */
public class QueryUtils {
    /** IN列表条件前缀 */
    public static final String IN_PREFIX = "in_";
    /** 汇总字段标记 */
    public static final String SUM = "sum";
    /** 增序字段标记 */
    public static final String ASC = "asc";
    /** 降序字段标记 */
    public static final String DESC = "desc";
    /** 日期值格式 */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    /**
     * 按条件的查询规格(各过滤条件以AND连接)
     *
     * @param type       实体类型
     * @param conditions 查询条件列表
     * @return 查询规格
     */
    public static <T extends BaseEntry> Specification<T> getSpecification(Class<T> type, List<ReqCondition> conditions) {
        // The predicate is built each time the specification runs, so the conditions list is read
        // at query time; a null result makes Spring Data apply no where clause.
        return (root, query, builder) -> getPredicate(type, conditions, root, builder, true);
    }

    /**
     * 按条件的过滤表达式
     *
     * @param type       实体类型
     * @param conditions 查询条件列表
     * @param root       查询根
     * @param builder    查询构造
     * @param isAnd      true: 以AND连接, false: 以OR连接
     * @return 过滤表达式, 无过滤条件时为NULL
     */
    public static <T extends BaseEntry> Predicate getPredicate(Class<T> type, List<ReqCondition> conditions,
                                                               Root<?> root, CriteriaBuilder builder, boolean isAnd) {
        // Equality predicates are added in condition order; all IN predicates are appended after
        // the loop, so they always follow the equality predicates.
        final List<Predicate> predicates = new ArrayList<>();
        // 字段名 -> IN列表的路径及值, 保持条件先后
        final Map<String, Path<Object>> inPaths = new LinkedHashMap<>();
        // Both maps use the same field-name keys, so each field's path is resolved once however
        // many in_ conditions name it.
        final Map<String, List<Object>> inValues = new LinkedHashMap<>();
        for (ReqCondition condition : getAvailableConditions(conditions)) {
            final String conditionType = condition.getType();
            // Because these types are markers, a field literally named sum, asc or desc can never
            // be filtered by equality.
            if (SUM.equals(conditionType) || ASC.equals(conditionType) || DESC.equals(conditionType)) {
                continue;
            }
            // The prefix check is case-sensitive: "IN_id" is treated as an equality condition on a
            // field named "IN_id".
            if (conditionType.startsWith(IN_PREFIX)) {
                final String fieldName = conditionType.substring(IN_PREFIX.length());
                // Each value is converted with the field's Java type, so for "in_count" with
                // values "1" and "2" on an int field the list becomes [1, 2] as Integers.
                final Path<Object> path = inPaths.computeIfAbsent(fieldName, root::get);
                inValues.computeIfAbsent(fieldName, key -> new ArrayList<>())
                        .add(toValue(path.getJavaType(), condition.getValue()));
            } else {
                final Path<Object> path = root.get(conditionType);
                predicates.add(builder.equal(path, toValue(path.getJavaType(), condition.getValue())));
            }
        }
        // LinkedHashMap iteration puts the IN predicates in the order each field first appeared.
        inPaths.forEach((fieldName, path) -> predicates.add(path.in(inValues.get(fieldName))));

        // Returning null instead of an empty conjunction lets callers tell "no filter" apart:
        // IDao.wrapQuery then leaves the query unchanged and IDao.remove substitutes a
        // disjunction, so nothing is deleted.
        if (predicates.isEmpty()) {
            return null;
        }
        final Predicate[] array = predicates.toArray(new Predicate[0]);
        return isAnd ? builder.and(array) : builder.or(array);
    }

    /**
     * 填充查询信息的查询字段(queryFields)、where条件及排序(规则同getSort, 按createTime排序时为降序)
     *
     * @param type       实体类型
     * @param conditions 查询条件列表
     * @param queryInfo  查询信息, 须有root、criteriaBuilder及queryFields
     */
    public static <T extends BaseEntry> void prepareQuery(Class<T> type, List<ReqCondition> conditions, QueryInfo<T> queryInfo) {
        final Root<T> root = queryInfo.getRoot();
        final CriteriaBuilder builder = queryInfo.getCriteriaBuilder();
        // Each selection reads the field, casts it with as() to the requested type and aliases it,
        // so queryFields must name real entity fields.
        queryInfo.setSelections(queryInfo.getQueryFields().stream()
                .map(info -> root.get(info.getField()).as(info.getType()).alias(info.getAlias()))
                .collect(Collectors.toList()));
        // The where value may be null when no condition filters.
        queryInfo.setWhere(getPredicate(type, conditions, root, builder, true));
        // Passing false means the createTime fallback sorts newest first.
        queryInfo.setOrders(getOrderInfos(type, conditions, false).stream()
                .map(info -> info.isAsc()
                        ? builder.asc(root.get(info.getFieldName()))
                        : builder.desc(root.get(info.getFieldName())))
                .collect(Collectors.toList()));
    }

    /**
     * 排序(规则见类说明)
     *
     * @param type       实体类型, 可为NULL
     * @param conditions 查询条件列表, 可为NULL
     * @param isAsc      按createTime排序时是否增序
     * @return 排序
     */
    public static <T extends BaseEntry> Sort getSort(Class<T> type, List<ReqCondition> conditions, boolean isAsc) {
        final List<OrderByInfo> infos = getOrderInfos(type, conditions, isAsc);
        // Orders keep their list order; for example (desc, createTime) then (asc, name) gives
        // createTime DESC, name ASC, and an empty list gives Sort.unsorted().
        return infos.isEmpty() ? Sort.unsorted() : Sort.by(infos.stream()
                .map(info -> new Sort.Order(info.isAsc() ? Sort.Direction.ASC : Sort.Direction.DESC, info.getFieldName()))
                .collect(Collectors.toList()));
    }

    /**
     * 条件中的汇总字段(sum标记), 结果类型为实体字段类型, 别名为字段名
     *
     * @param type       实体类型
     * @param conditions 查询条件列表
     * @return 汇总字段列表
     */
    public static <T extends BaseEntry> List<QueryFieldInfo> getSumQueries(Class<T> type, List<ReqCondition> conditions) {
        return getAvailableConditions(conditions).stream()
                .filter(condition -> SUM.equals(condition.getType()))
                .map(condition -> {
                    // The field is found by exact name among the type's cached fields; an unknown
                    // name fails the whole call.
                    final Field field = EntryUtils.getCachedTypeFields(type).stream()
                            .filter(item -> item.getName().equals(condition.getValue()))
                            .findFirst()
                            .orElseThrow(() -> new IllegalArgumentException(
                                    String.format("汇总字段不存在, type:%s, field:%s", type.getName(), condition.getValue())));
                    // The primitive type is boxed and the field name serves as both field and
                    // alias, so an int field amount becomes Integer, amount, amount.
                    return new QueryFieldInfo(ClassUtils.resolvePrimitiveIfNecessary(field.getType()), field.getName(), field.getName());
                })
                .collect(Collectors.toList());
    }

    /**
     * 主键值IN列表条件(主键字段名为id)
     *
     * @param id 主键值
     * @return 条件
     */
    public static ReqCondition getIdInCondition(String id) {
        // Using the IN prefix lets several ids collapse into one IN predicate in getPredicate,
        // which is how IDao.remove(ids) deletes them in one query.
        return new ReqCondition(IN_PREFIX + EntityUtils.DEFAULT_PRIMARY_KEY, id);
    }

    /**
     * type及value均不为空的条件
     */
    private static List<ReqCondition> getAvailableConditions(List<ReqCondition> conditions) {
        // A null list gives an empty result; null conditions and empty type or value are dropped,
        // but a value of only spaces passes and reaches toValue.
        return conditions == null ? Collections.emptyList() : conditions.stream()
                .filter(condition -> condition != null
                        && StringUtils.isNotEmpty(condition.getType())
                        && StringUtils.isNotEmpty(condition.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * 排序字段: asc/desc条件, 否则@OrderBy字段, 否则createTime字段
     */
    @SuppressWarnings("unchecked")
    private static List<OrderByInfo> getOrderInfos(Class<?> type, List<ReqCondition> conditions, boolean isAsc) {
        // Explicit asc/desc conditions all get order 0 and keep their condition order; when any
        // exist, the entity's defaults are ignored entirely.
        final List<OrderByInfo> infos = getAvailableConditions(conditions).stream()
                .filter(condition -> ASC.equals(condition.getType()) || DESC.equals(condition.getType()))
                .map(condition -> new OrderByInfo(condition.getValue(), 0, ASC.equals(condition.getType())))
                .collect(Collectors.toList());
        if (!infos.isEmpty()) {
            return infos;
        }
        // Annotated fields are sorted by their declared order, and the stable sort keeps
        // declaration order among equal values.
        final List<OrderByInfo> orderByInfos = EntityUtils.getOrderByInfos((Class<BaseEntity>) type).stream()
                .sorted(Comparator.comparingInt(OrderByInfo::getOrder))
                .collect(Collectors.toList());
        if (!orderByInfos.isEmpty()) {
            return orderByInfos;
        }
        // Wrapping a possibly null field name in a stream turns "no createTime field" into an
        // empty list, which getSort maps to unsorted.
        return Stream.of(EntityUtils.getDefaultOrderFieldName((Class<BaseEntry>) type))
                .filter(Objects::nonNull)
                .map(fieldName -> new OrderByInfo(fieldName, 0, isAsc))
                .collect(Collectors.toList());
    }

    /**
     * 字符串值转换为字段类型的值
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object toValue(Class<?> javaType, String value) {
        // Boxing primitives first lets int and Integer fields, and likewise boolean and Boolean,
        // share one branch.
        final Class<?> type = ClassUtils.resolvePrimitiveIfNecessary(javaType);
        if (String.class.equals(type)) {
            return value;
        }
        if (Boolean.class.equals(type)) {
            // Only "true" or "false" in any case is accepted; "1" or "yes" throws instead of
            // quietly becoming false.
            if (StringUtils.equalsIgnoreCase(value, "true", "false")) {
                return Boolean.valueOf(value);
            }
            throw new IllegalArgumentException(String.format("条件值不是Boolean, value:%s", value));
        }
        if (Number.class.isAssignableFrom(type)) {
            // Spring's parser also accepts hex forms such as "0x1F" for integer types; bad or
            // overflowing input throws NumberFormatException, which is an
            // IllegalArgumentException.
            return NumberUtils.parseNumber(value.trim(), (Class<Number>) type);
        }
        if (Date.class.equals(type)) {
            return toDate(value.trim());
        }
        if (type.isEnum()) {
            // Matching is by exact constant name after trimming; an unknown name throws
            // IllegalArgumentException.
            return Enum.valueOf((Class<Enum>) type, value.trim());
        }
        // Any other type, such as a java.time field, ends here.
        throw new IllegalArgumentException(String.format("不支持的条件值类型, type:%s", type.getName()));
    }

    private static Date toDate(String value) {
        // An all-digit value is read as milliseconds since the epoch. A value of only spaces trims
        // to empty, allMatch is true on an empty stream, and parseLong then throws
        // NumberFormatException.
        if (value.chars().allMatch(Character::isDigit)) {
            return new Date(Long.parseLong(value));
        }
        for (String pattern : DATE_PATTERNS) {
            // A new formatter is made on each attempt because SimpleDateFormat keeps mutable
            // state; non-lenient parsing rejects out-of-range parts such as month 13, and the
            // default time zone applies.
            final SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            final ParsePosition position = new ParsePosition(0);
            final Date date = format.parse(value, position);
            // The index check rejects trailing text: a yyyy-MM-dd HH:mm value fails the first
            // pattern, and the second stops at index 10 of 16, so the value is rejected.
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        throw new IllegalArgumentException(String.format("条件值不是日期, value:%s", value));
    }
}

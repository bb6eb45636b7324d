/*
 * Reflection and JSON helpers for plain data objects. getCachedTypeFields builds and caches each
 * class's instance fields, and the copy in clone, the lookups in getFieldValue and setEntryField,
 * and the rule checks in validateJSR303 all go through that cache. JSON uses two libraries:
 * fastjson for getEntryInfo, and a Jackson ObjectMapper that ignores unknown properties for parse
 * and toString. Reflection and JSON failures are mostly logged and turned into null or a skipped
 * field rather than thrown.
 */
package com.briroria.quicker.utils;

import com.alibaba.fastjson.JSON;
import com.briroria.quicker.base.KeyValuePair;
import com.briroria.quicker.base.Validation;
import com.briroria.quicker.domain.BaseEntry;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ClassUtils;

/**
 * 数据对象辅助工具类
 */
public class EntryUtils {
    private static final Logger logger = LoggerFactory.getLogger(EntryUtils.class);
    /** JSON转换 */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /** 类型字段缓存 */
    private static final Map<Class<?>, List<Field>> TYPE_FIELDS = new ConcurrentHashMap<>();
    /** JSR303校验器 */
    private static Validator validator;

    /**
     * 对象信息(fastjson), 用于日志及请求内容
     *
     * @param entry 对象
     * @return JSON, 无法序列化时为toString
     */
    public static String getEntryInfo(Object entry) {
        try {
            // fastjson, not the Jackson MAPPER, produces this text, so it can differ from
            // toString(Object); any exception falls back to String.valueOf(entry).
            return JSON.toJSONString(entry);
        } catch (Exception e) {
            return String.valueOf(entry);
        }
    }

    /**
     * 对象为NULL时为NULL, 否则为映射结果
     *
     * @param value  对象
     * @param mapper 映射函数
     * @return 映射结果, 对象为NULL时为NULL
     */
    public static <T, R> R valueOf(T value, Function<T, R> mapper) {
        // The mapper runs only for a non-null value, and its own result may still be null.
        return value == null ? null : mapper.apply(value);
    }

    /**
     * 对象或映射结果为NULL时为默认值, 否则为映射结果
     *
     * @param value           对象
     * @param mapper          映射函数
     * @param defaultSupplier 默认值提供函数
     * @return 映射结果或默认值
     */
    public static <T, R> R valueOf(T value, Function<T, R> mapper, Supplier<R> defaultSupplier) {
        R result = valueOf(value, mapper);
        // The default is also used when the mapper returns null, and defaultSupplier runs only
        // then. Example: valueOf(null, String::length, () -> 0) gives 0.
        return result != null ? result : defaultSupplier.get();
    }

    /**
     * 类型(含父类)的全部实例字段, 父类字段在前, 已设置为可访问
     *
     * @param type 类型
     * @return 字段列表
     */
    public static List<Field> getCachedTypeFields(Class<?> type) {
        // computeIfAbsent on the concurrent map builds each class's list once, and later calls
        // return the cached list.
        return TYPE_FIELDS.computeIfAbsent(type, key -> {
            LinkedList<Field> fields = new LinkedList<>();
            // Walks from the class up to, but not including, Object; static and synthetic fields
            // are dropped at each level.
            for (Class<?> current = key; current != null && current != Object.class; current = current.getSuperclass()) {
                List<Field> declared = Arrays.stream(current.getDeclaredFields())
                        .filter(field -> !Modifier.isStatic(field.getModifiers()) && !field.isSynthetic())
                        .collect(Collectors.toList());
                declared.forEach(field -> field.setAccessible(true));
                // Inserting each level at index 0 puts superclass fields first: for B extends A,
                // A's fields come before B's. A name declared in both classes appears twice.
                fields.addAll(0, declared);
            }
            // Wrapped as unmodifiable because every caller shares the same cached list.
            return Collections.unmodifiableList(new ArrayList<>(fields));
        });
    }

    /**
     * 取得注解并映射, 无注解时为默认值
     *
     * @param annotationType  注解类型
     * @param element         被注解元素
     * @param mapper          注解映射函数
     * @param defaultSupplier 默认值提供函数
     * @return 映射结果, 无注解时为默认值
     */
    public static <A extends Annotation, R> R annotation(Class<A> annotationType, AnnotatedElement element,
                                                         Function<A, R> mapper, Supplier<R> defaultSupplier) {
        A annotation = element.getAnnotation(annotationType);
        // The supplier runs only when the element lacks the annotation; the mapper's result is
        // returned as is, null included.
        return annotation != null ? mapper.apply(annotation) : defaultSupplier.get();
    }

    /**
     * 有注解时处理
     *
     * @param annotationType 注解类型
     * @param element        被注解元素
     * @param consumer       注解处理函数
     */
    public static <A extends Annotation> void annotation(Class<A> annotationType, AnnotatedElement element, Consumer<A> consumer) {
        A annotation = element.getAnnotation(annotationType);
        if (annotation != null) {
            consumer.accept(annotation);
        }
    }

    /**
     * 同名字段复制: 目标字段类型可接受源值时复制
     *
     * @param source      源对象
     * @param target      目标对象
     * @param setter      复制后的设置处理, 可为NULL
     * @param ignoreEmpty 是否忽略值为NULL的字段
     * @param includes    仅复制的字段列表, 为空时不限
     * @param excludes    不复制的字段列表
     * @param depth       当前嵌套层级(调用时为0)
     * @param deep        是否深复制: 是则BaseEntry字段值复制为新对象, 否则复制引用
     * @return 目标对象
     */
    public static <S, T> T clone(S source, T target, Consumer<T> setter, boolean ignoreEmpty,
                                 List<String> includes, List<String> excludes, int depth, boolean deep) {
        // Nothing is copied when either side is null; the target is returned as given, possibly
        // null, and setter is not called.
        if (source == null || target == null) {
            return target;
        }
        // Source fields are keyed by name, and when a name repeats in the hierarchy the merge
        // keeps the later entry, which is the subclass field given the superclass-first order.
        Map<String, Field> sourceFields = getCachedTypeFields(source.getClass()).stream()
                .collect(Collectors.toMap(Field::getName, field -> field, (a, b) -> b));
        for (Field field : getCachedTypeFields(target.getClass())) {
            Field sourceField = sourceFields.get(field.getName());
            // A target field is skipped when the source has no field of that name, when it is
            // final, when a non-empty includes lacks its name, or when excludes has it. Example:
            // includes [name] with excludes [name] copies nothing.
            if (sourceField == null || Modifier.isFinal(field.getModifiers())
                    || (CollectionUtils.isNotEmpty(includes) && !includes.contains(field.getName()))
                    || (excludes != null && excludes.contains(field.getName()))) {
                continue;
            }
            try {
                Object value = sourceField.get(source);
                // A null is never written into a primitive field, and with ignoreEmpty every null
                // is skipped, so the target keeps its current value.
                if (value == null && (ignoreEmpty || field.getType().isPrimitive())) {
                    continue;
                }
                // Deep copy recurses only into BaseEntry values, and only while depth is below
                // MAX_CLONE_DEPTH; past that, the reference is copied. The nested object is built
                // from the target field's declared type through its no-argument constructor.
                // includes, excludes and setter are not passed down.
                if (deep && value instanceof BaseEntry && depth < MAX_CLONE_DEPTH) {
                    value = clone(value, field.getType().getDeclaredConstructor().newInstance(), null,
                            ignoreEmpty, null, null, depth + 1, true);
                }
                // A value the field type cannot hold, such as a String for an Integer field, is
                // left out without a log; a boxed value for the matching primitive is accepted.
                if (value == null || ClassUtils.isAssignableValue(field.getType(), value)) {
                    field.set(target, value);
                }
            } catch (Exception e) {
                // A failing field is logged and skipped, and the remaining fields are still
                // copied.
                logger.warn("字段复制失败, field:{}", field.getName(), e);
            }
        }
        if (setter != null) {
            // The setter runs after every field is copied, so it can override copied values.
            setter.accept(target);
        }
        return target;
    }

    /** 深复制的最大嵌套层级 */
    private static final int MAX_CLONE_DEPTH = 8;

    /**
     * 字段值的字符串形式
     *
     * @param entry     对象
     * @param fieldName 字段名
     * @return 无此字段或值为NULL时为NULL
     */
    public static String getFieldValue(Object entry, String fieldName) {
        Field field = findField(entry, fieldName);
        try {
            // The value becomes text through String.valueOf, so 12 gives "12" and other objects
            // use their toString; a null value stays null.
            return field == null ? null : valueOf(field.get(entry), String::valueOf);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    /**
     * 设置字段值, 无此字段或类型不符时不处理
     *
     * @param entry     对象
     * @param fieldName 字段名
     * @param value     字段值
     */
    public static void setEntryField(Object entry, String fieldName, Object value) {
        Field field = findField(entry, fieldName);
        // A null value is accepted only for non-primitive field types, so setting null into an int
        // field is refused and only logged at debug level.
        if (field == null || !ClassUtils.isAssignableValue(field.getType(), value)) {
            logger.debug("未设置字段, type:{}, field:{}", valueOf(entry, Object::getClass), fieldName);
            return;
        }
        try {
            field.set(entry, value);
        } catch (IllegalAccessException e) {
            logger.warn("设置字段失败, field:{}", fieldName, e);
        }
    }

    private static Field findField(Object entry, String fieldName) {
        if (entry == null || StringUtils.isEmpty(fieldName)) {
            return null;
        }
        // Takes the first match in superclass-first order, so when a class and its superclass
        // declare the same name, the superclass field is used.
        return getCachedTypeFields(entry.getClass()).stream()
                .filter(field -> field.getName().equals(fieldName))
                .findFirst()
                .orElse(null);
    }

    /**
     * 校验对象: JSR303约束, 及@Validation(require为必须, regex为有值时须匹配的格式)
     *
     * @param entry 对象
     * @return 错误(字段, 消息)列表, 通过时为空列表
     */
    public static List<KeyValuePair<String, String>> validateJSR303(Object entry) {
        List<KeyValuePair<String, String>> errors = new ArrayList<>();
        if (entry == null) {
            return errors;
        }
        // The javax.validation default validator is built on the first call and kept in the static
        // field for later calls.
        if (validator == null) {
            validator = javax.validation.Validation.buildDefaultValidatorFactory().getValidator();
        }
        // Each constraint violation becomes a (property path, message) pair and is listed before
        // the @Validation errors.
        validator.validate(entry).forEach(violation ->
                errors.add(new KeyValuePair<>(violation.getPropertyPath().toString(), violation.getMessage())));
        for (Field field : getCachedTypeFields(entry.getClass())) {
            Validation validation = field.getAnnotation(Validation.class);
            if (validation == null) {
                continue;
            }
            // Values are checked as text from getFieldValue, so the regex also applies to
            // String.valueOf of numbers and other objects.
            String value = getFieldValue(entry, field.getName());
            // A null value is an error only when require is true; otherwise the field passes and
            // the regex is not tried.
            if (value == null) {
                if (validation.require()) {
                    errors.add(new KeyValuePair<>(field.getName(), "不能为空"));
                }
            } else if (!value.matches(validation.regex())) {
                errors.add(new KeyValuePair<>(field.getName(), "格式不正确"));
            }
        }
        return errors;
    }

    /**
     * 解析JSON
     *
     * @param type 类型
     * @param json JSON字符串
     * @return 对象, 内容为空或无法解析时为NULL
     */
    public static <T> T parse(Class<T> type, String json) {
        // A null type or empty JSON returns null without calling Jackson; unknown JSON properties
        // are ignored by the mapper configuration.
        if (type == null || StringUtils.isEmpty(json)) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (Exception e) {
            // On failure the full JSON text is written to the warn log.
            logger.warn("JSON解析失败, type:{}, json:{}", type.getName(), json, e);
            return null;
        }
    }

    /**
     * 解析JSON(泛型)
     *
     * @param typeReference 泛型类型引用
     * @param json          JSON字符串
     * @return 对象, 内容为空或无法解析时为NULL
     */
    public static <T> T parse(TypeReference<T> typeReference, String json) {
        if (typeReference == null || StringUtils.isEmpty(json)) {
            return null;
        }
        try {
            return MAPPER.readValue(json, typeReference);
        } catch (Exception e) {
            logger.warn("JSON解析失败, type:{}, json:{}", typeReference.getType(), json, e);
            return null;
        }
    }

    /**
     * 解析JSON为Optional
     *
     * @param type 类型
     * @param json JSON字符串
     * @return 对象的Optional, 内容为空或无法解析时为空Optional
     */
    public static <T> Optional<T> parseOptional(Class<T> type, String json) {
        // Empty input and unparsable input both give Optional.empty, so callers cannot tell them
        // apart.
        return Optional.ofNullable(parse(type, json));
    }

    /**
     * 解析JSON(泛型)为Optional
     *
     * @param typeReference 泛型类型引用
     * @param json          JSON字符串
     * @return 对象的Optional, 内容为空或无法解析时为空Optional
     */
    public static <T> Optional<T> parseOptional(TypeReference<T> typeReference, String json) {
        return Optional.ofNullable(parse(typeReference, json));
    }

    /**
     * 转换为JSON
     *
     * @param entry 对象
     * @return JSON, 对象为NULL或无法转换时为NULL
     */
    public static String toString(Object entry) {
        if (entry == null) {
            return null;
        }
        try {
            // Unlike getEntryInfo, this uses the Jackson mapper and returns null on failure
            // instead of falling back to toString.
            return MAPPER.writeValueAsString(entry);
        } catch (Exception e) {
            logger.warn("JSON转换失败, type:{}", entry.getClass().getName(), e);
            return null;
        }
    }
}

package com.briroria.quicker.data.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 查询对象字段: 取实体字段field()的值, 作为type()类型的结果
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface QueryField {
    /** 结果类型 */
    Class<?> type();

    /** 实体字段名 */
    String field();
}

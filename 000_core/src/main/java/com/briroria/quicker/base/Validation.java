package com.briroria.quicker.base;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段校验规则, 由EntryUtils.validateJSR303读取
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Validation {
    /** 字段值须匹配的正则表达式(字段有值时校验) */
    String regex();

    /** 是否必须 */
    boolean require() default true;
}

package com.briroria.quicker.data.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 实体默认排序字段
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface OrderBy {
    /** 排序顺位, 小者优先 */
    int order() default 0;

    /** 是否增序 */
    boolean isAsc() default true;
}

/*
 * Container annotation holding several AccessRecord entries on a type or method, kept at runtime
 * so they can be read by reflection.
 */
package com.briroria.quicker.web.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 访问记录多注解
 */
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AccessRecords {
    AccessRecord[] value() default {};
}

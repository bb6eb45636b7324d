package com.briroria.quicker.web.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 访问记录: 声明在控制器类上时以route()匹配路由, 声明在路由方法上时对该方法生效
 */
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface AccessRecord {
    /** 路由 */
    String route() default "";

    /** 访问类型 */
    String type() default "";

    /** 访问名称(为空时取value) */
    String name() default "";

    /** 访问名称 */
    String value() default "";
}

package com.briroria.quicker.base.web;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 控制器自定义路由方法, value()或route()与请求路由匹配(忽略大小写)
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ControllerAction {
    /** 路由 */
    String value() default "";

    /** 路由(别名) */
    String route() default "";
}

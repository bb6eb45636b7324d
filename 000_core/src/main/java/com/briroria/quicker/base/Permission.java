package com.briroria.quicker.base;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 访问权限声明
 * <p>
 * 声明在控制器类上时以route()匹配路由; 声明在路由方法上时对该方法生效
 */
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Permission {
    /** 路由 */
    String route() default "";

    /** 是否禁止访问 */
    boolean isDenied() default false;

    /** 是否仅限内部服务访问 */
    boolean isInternal() default false;

    /** 是否公开访问(无需会话及权限) */
    boolean isPublic() default false;

    /** 公开访问的路由列表 */
    String[] publics() default {};

    /** 允许访问的用户组类型 */
    String[] groupTypes() default {};

    /** 允许访问的角色类型 */
    String[] roleTypes() default {};

    /** 允许访问的角色 */
    String[] roles() default {};

    /** 需要的操作(菜单)权限 */
    String[] actions() default {};
}

/*
 * Decides whether a request may reach a controller method. It collects @Permission declarations
 * from the controller class, keeping only those whose route matches the method's route, and from
 * the method itself, then applies the checks in a fixed order: denied, internal-only, public or
 * internal access, session, group and role, action permissions, business permission. The first
 * check that fails reports its status through statusSetter and returns false. getActionRoute
 * supplies the route used for matching, and declared merges single annotations with repeated ones.
 */
package com.briroria.quicker.security.utils;

import com.briroria.quicker.base.Permission;
import com.briroria.quicker.base.Permissions;
import com.briroria.quicker.base.web.ControllerAction;
import com.briroria.quicker.base.web.RestResultStatus;
import com.briroria.quicker.data.jpa.service.IPermissionService;
import com.briroria.quicker.domain.security.UserInfo;
import com.briroria.quicker.utils.CollectionUtils;
import com.briroria.quicker.utils.EntryUtils;
import com.briroria.quicker.utils.StringUtils;
import com.briroria.quicker.web.BaseController;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 权限校验工具类(拦截器用), 规则与BaseController的路由校验一致:
 * 禁止访问 → NotAcceptable; 仅限内部访问而非内部请求 → NoAuth; 非公开且非内部请求时,
 * 无会话 → NoAuth, 用户组/角色类型/角色不符、操作权限或业务权限未通过 → NoPermission
 */
public class PermissionUtils {
    private static final Logger logger = LoggerFactory.getLogger(PermissionUtils.class);

    /**
     * 校验控制器方法的访问权限
     * <p>
     * 控制器类上的@Permission以路由(getActionRoute, 无时为"")匹配, 方法上的@Permission直接生效;
     * 均未声明时不校验. BaseController自身的路由处理方法由BaseController按请求路由校验, 此处不校验
     *
     * @param session           会话
     * @param controllerType    控制器类型
     * @param method            控制器方法
     * @param isInternalAccess  是否内部服务访问
     * @param permissionService 权限服务, 可为NULL
     * @param statusSetter      未通过时的结果状态
     * @return 是否通过
     */
    public static boolean checkPermission(Optional<UserInfo> session, Class<?> controllerType, Method method,
                                          boolean isInternalAccess, IPermissionService permissionService,
                                          Consumer<RestResultStatus> statusSetter) {
        if (method.getDeclaringClass() == BaseController.class) {
            return true;
        }
        // declared reads both a lone @Permission and the @Permissions container, so either form is
        // found.
        final List<Permission> typePermissions = declared(controllerType);
        final List<Permission> methodPermissions = declared(method);
        if (typePermissions.isEmpty() && methodPermissions.isEmpty()) {
            return true;
        }
        // A class-level declaration joins only when its route() equals this route, ignoring case;
        // for a method without a @ControllerAction route, only declarations whose route() is empty
        // take part.
        final String route = getActionRoute(method).orElse("");
        // 控制器类上路由匹配的声明与方法上的全部声明
        final List<Permission> permissions = CollectionUtils.connect(typePermissions.stream()
                .filter(p -> StringUtils.equalsIgnoreCase(route, p.route()))
                .collect(Collectors.toList()), methodPermissions);

        // Denial is checked before everything else, so it wins even for internal callers and
        // public declarations.
        if (permissions.stream().anyMatch(Permission::isDenied)) {
            statusSetter.accept(RestResultStatus.NotAcceptable);
            return false;
        }
        // Checked before the public step, so a declaration that is both internal and public still
        // turns away external callers.
        if (permissions.stream().anyMatch(Permission::isInternal) && !isInternalAccess) {
            statusSetter.accept(RestResultStatus.NoAuth);
            return false;
        }
        // publics is read from every class-level declaration, not only the ones matched by route,
        // and is compared exactly, with case; the route match above ignores case. For example,
        // BookController lists "get", so a method with route "get" passes here.
        if (isInternalAccess || permissions.stream().anyMatch(Permission::isPublic)
                || typePermissions.stream().anyMatch(p -> Arrays.asList(p.publics()).contains(route))) {
            return true;
        }

        if (!session.isPresent()) {
            statusSetter.accept(RestResultStatus.NoAuth);
            return false;
        }
        // The role check runs only when some declaration names group types, role types or roles;
        // otherwise any session passes this step.
        if (permissions.stream().anyMatch(p -> p.groupTypes().length > 0 || p.roleTypes().length > 0 || p.roles().length > 0)
                && !UserInfo.checkPermission(session, permissions)) {
            statusSetter.accept(RestResultStatus.NoPermission);
            return false;
        }
        final List<String> actions = permissions.stream()
                .flatMap(p -> Arrays.stream(p.actions()))
                .collect(Collectors.toList());
        // Actions from all matched declarations are checked together. When actions are present and
        // permissionService is null, the request is refused rather than let through.
        if (CollectionUtils.isNotEmpty(actions)
                && !(permissionService != null && permissionService.isActionPermissionAccess(actions, session))) {
            statusSetter.accept(RestResultStatus.NoPermission);
            return false;
        }
        // Runs for every request that reaches this point whenever a service is given, even when no
        // actions were declared.
        if (permissionService != null && !isBusinessPermissionAccess(permissionService, session)) {
            statusSetter.accept(RestResultStatus.NoPermission);
            return false;
        }
        return true;
    }

    /**
     * 取得控制器方法的路由(@ControllerAction的value或route)
     *
     * @param method 控制器方法
     * @return 路由
     */
    public static Optional<String> getActionRoute(Method method) {
        // An empty route becomes Optional.empty, which checkPermission turns into "".
        return EntryUtils.annotation(ControllerAction.class, method,
                ca -> Optional.of(StringUtils.value(ca.value(), ca.route())).filter(StringUtils::isNotEmpty),
                Optional::empty);
    }

    /**
     * Any exception from the service is logged and counted as a refusal, so a failing check denies
     * access.
     */
    private static boolean isBusinessPermissionAccess(IPermissionService permissionService, Optional<UserInfo> session) {
        try {
            return permissionService.isBusinessPermissionAccess(session);
        } catch (Exception e) {
            logger.error("business permission check exception", e);
            return false;
        }
    }

    private static List<Permission> declared(AnnotatedElement element) {
        return CollectionUtils.connect(
                EntryUtils.annotation(Permission.class, element, Collections::singletonList, Collections::<Permission>emptyList),
                EntryUtils.annotation(Permissions.class, element, ps -> Arrays.asList(ps.value()), Collections::<Permission>emptyList));
    }
}

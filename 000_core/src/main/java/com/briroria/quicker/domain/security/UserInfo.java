/*
 * Holds the session user's ID, name and lists of group types, role types and roles, and decides
 * whether that user satisfies a list of Permission declarations. checkPermission grants access
 * when any one declaration shares at least one group type, role type or role with the user. The
 * three type parameters are not used by any field shown here.
 */
package com.briroria.quicker.domain.security;

import com.briroria.quicker.base.Permission;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * 会话用户信息
 *
 * @param <TUser>  用户扩展信息类型(供应用的子类使用)
 * @param <TGroup> 用户组信息类型(供应用的子类使用)
 * @param <TRole>  角色信息类型(供应用的子类使用)
 */
public class UserInfo<TUser, TGroup, TRole> {
    /** 用户ID */
    private String id;
    /** 用户名称 */
    private String name;
    /** 用户组类型列表 */
    private List<String> groupTypes;
    /** 角色类型列表 */
    private List<String> roleTypes;
    /** 角色列表 */
    private List<String> roles;

    /**
     * 会话用户是否满足任一权限声明的用户组类型、角色类型或角色
     *
     * @param session     会话
     * @param permissions 权限声明列表
     * @return 是否满足
     */
    public static boolean checkPermission(Optional<UserInfo> session, List<Permission> permissions) {
        // A null or empty session, or a null permission list, always gives false.
        if (session == null || !session.isPresent() || permissions == null) {
            return false;
        }
        final UserInfo user = session.get();
        // Example: a user with roleTypes [admin] and a declaration with roleTypes {admin, ops}
        // passes on the second test, whatever the group types are. A declaration whose three
        // arrays are all empty never matches, so an empty permissions list also returns false.
        return permissions.stream().anyMatch(p -> matches(user.groupTypes, p.groupTypes())
                || matches(user.roleTypes, p.roleTypes())
                || matches(user.roles, p.roles()));
    }

    /**
     * A null owned list matches nothing, and an empty required array gives false because anyMatch
     * over no elements is false.
     */
    private static boolean matches(Collection<String> owned, String[] required) {
        return owned != null && Arrays.stream(required).anyMatch(owned::contains);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<String> getGroupTypes() {
        return groupTypes;
    }

    public void setGroupTypes(List<String> groupTypes) {
        this.groupTypes = groupTypes;
    }

    public List<String> getRoleTypes() {
        return roleTypes;
    }

    public void setRoleTypes(List<String> roleTypes) {
        this.roleTypes = roleTypes;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }
}

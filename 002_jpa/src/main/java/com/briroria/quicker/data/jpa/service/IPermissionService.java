package com.briroria.quicker.data.jpa.service;

import com.briroria.quicker.cache.provider.RedisCache;
import com.briroria.quicker.data.jpa.BaseEntity;
import com.briroria.quicker.domain.security.UserInfo;
import com.briroria.quicker.domain.web.ReqCondition;

import java.util.List;
import java.util.Optional;

/**
 * 权限相关服务接口
 */
public interface IPermissionService {

    /**
     * 获取权限相关查询条件
     *
     * @param entityType    实体数据对象类型
     * @param conditions    查询条件列表
     * @param userRef       用户信息引用
     * @return 权限相关查询条件列表
     */
    List<ReqCondition> getPermissionCondition(Class<?> entityType, List<ReqCondition> conditions, Optional<UserInfo> userRef);

    /**
     * 获取权限相关查询条件
     *
     * @param entityType    实体数据对象类型
     * @param conditions    查询条件列表
     * @param user          用户信息
     * @return 权限相关查询条件列表
     */
    List<ReqCondition> getPermissionCondition(Class<?> entityType, List<ReqCondition> conditions, UserInfo user);

    /**
     * 客户端菜单访问权限校验
     * @param actions   菜单权限列表
     * @param userRef   用户信息
     * @return 是否校验通过
     */
    default boolean isActionPermissionAccess(List<String> actions, Optional<UserInfo> userRef) {
        // By default every action list is denied. An implementation has to override this to grant
        // menu access.
        getUserCache();
        return false;
    }


    /**
     * 客户端业务权限校验
     */
    default boolean isBusinessPermissionAccess(Optional<UserInfo> userOptional) {
        // By default every caller passes, whether or not a user is present.
        return true;
    }

    /**
     * 设置实体信息字段相关信息
     *
     * @param entity    实体数据对象内容
     * @param userRef   用户信息引用
     */
    <TEntity extends BaseEntity> void setPermissionField(TEntity entity, Optional<UserInfo> userRef);

    /**
     * 获取系统授权的用户缓存
     * @return 系统授权的用户缓存
     */
    RedisCache<UserInfo> getUserCache();
}

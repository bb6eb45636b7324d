/*
 * Adds no query conditions and sets no permission fields. It gives the framework, as its user
 * cache, the same RedisCache that holds auth sessions.
 */
package com.briroria.quicker.example;

import com.briroria.quicker.cache.provider.RedisCache;
import com.briroria.quicker.data.jpa.BaseEntity;
import com.briroria.quicker.data.jpa.service.IPermissionService;
import com.briroria.quicker.domain.security.UserInfo;
import com.briroria.quicker.domain.web.ReqCondition;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * 权限服务: 无附加查询条件与权限字段, 用户缓存即认证缓存
 */
@Service
public class ExamplePermissionService implements IPermissionService {

    private final RedisCache<UserInfo> userCache;

    public ExamplePermissionService(RedisCache<UserInfo> userCache) {
        this.userCache = userCache;
    }

    @Override
    public List<ReqCondition> getPermissionCondition(Class<?> entityType, List<ReqCondition> conditions, Optional<UserInfo> userRef) {
        // No extra condition, so every user sees each row that the request's own conditions match.
        return Collections.emptyList();
    }

    @Override
    public List<ReqCondition> getPermissionCondition(Class<?> entityType, List<ReqCondition> conditions, UserInfo user) {
        return Collections.emptyList();
    }

    @Override
    public <TEntity extends BaseEntity> void setPermissionField(TEntity entity, Optional<UserInfo> userRef) {
    }

    @Override
    public RedisCache<UserInfo> getUserCache() {
        // The same cache that ExampleAuthHandler reads and ExampleApplication fills, so a cached
        // session is also the user seen here.
        return userCache;
    }
}

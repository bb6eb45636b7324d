/*
 * Finds the session for a request by removing an optional Bearer prefix from the Authorization
 * value and looking the rest up in the Redis auth cache filled at startup. The key for
 * service-to-service calls comes from server.secret.key.
 */
package com.briroria.quicker.example;

import com.briroria.quicker.cache.base.CachePortal;
import com.briroria.quicker.cache.provider.RedisCache;
import com.briroria.quicker.domain.security.UserInfo;
import com.briroria.quicker.security.handler.IAuthHandler;
import com.briroria.quicker.utils.StringUtils;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 认证: Authorization请求头("Bearer 令牌"或令牌)在认证缓存中对应的用户
 */
@Component
public class ExampleAuthHandler implements IAuthHandler {

    private static final String BEARER = "Bearer ";

    private final RedisCache<UserInfo> userCache;

    @Value("${server.secret.key:}")
    private String serviceSecretKey;

    public ExampleAuthHandler(RedisCache<UserInfo> userCache) {
        this.userCache = userCache;
    }

    @Override
    public boolean isValidateByAuthHeader() {
        return true;
    }

    @Override
    public Optional<UserInfo> validateToken(String authorization) {
        // The prefix check is case-sensitive and includes the space: "Bearer abc" gives abc, while
        // "bearer abc" is looked up whole, and a bare "Bearer " leaves an empty token and no
        // session.
        String token = authorization.startsWith(BEARER) ? authorization.substring(BEARER.length()) : authorization;
        return StringUtils.isEmpty(token) ? Optional.empty() : userCache.get(CachePortal.Auth, UserInfo.class, token);
    }

    @Override
    public Optional<UserInfo> validateToken(String method, String uri, String authorization, String body) {
        // Ignores method, uri and body, so the session depends on the header alone.
        return validateToken(authorization);
    }

    @Override
    public String getServiceSecretKey() {
        return serviceSecretKey;
    }
}

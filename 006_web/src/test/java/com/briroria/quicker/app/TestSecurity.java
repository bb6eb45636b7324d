/*
 * Supplies the test application's authentication, permission checks and access recording from
 * fixed data. TOKENS maps an Authorization value straight to a user. PermissionService decides
 * from that user's roles and from the static business flag. AccessRecordService appends the
 * arguments of each save call to the static records list. Tests flip business and read records
 * directly, so both are shared by every test and are reset by the tests themselves.
 */
package com.briroria.quicker.app;

import com.briroria.quicker.cache.provider.RedisCache;
import com.briroria.quicker.data.jpa.BaseEntity;
import com.briroria.quicker.data.jpa.service.IPermissionService;
import com.briroria.quicker.domain.security.UserInfo;
import com.briroria.quicker.domain.web.ReqCondition;
import com.briroria.quicker.domain.web.RestResult;
import com.briroria.quicker.security.handler.IAuthHandler;
import com.briroria.quicker.service.IAccessRecordService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The test application's own auth handler, permission service and access record service. State is static, because
 * BaseController keeps the permission service in a static field across test contexts.
 */
public class TestSecurity {
    /** Whether business permission is granted. */
    public static volatile boolean business = true;
    /** Saved access records, each the ten arguments of save. */
    public static final List<Object[]> records = new CopyOnWriteArrayList<>();

    /**
     * Builds a user with a fixed id, name and roles; the roles also serve as the action list that
     * isActionPermissionAccess checks.
     */
    static UserInfo user(String id, String name, String... roles) {
        UserInfo user = new UserInfo();
        user.setId(id);
        user.setName(name);
        user.setRoles(Arrays.asList(roles));
        return user;
    }

    /** Tokens: "user" (role reader), "admin" (roles admin and the action list). */
    static final Map<String, UserInfo> TOKENS = Map.of(
            "user", user("u1", "User One", "reader"),
            "admin", user("a1", "Admin", "admin", "list"));

    @Component
    public static class AuthHandler implements IAuthHandler {
        @Value("${server.secret.key:}")
        private String secretKey;

        @Override
        public boolean isValidateByAuthHeader() {
            return true;
        }

        @Override
        public Optional<UserInfo> validateToken(String authorization) {
            // A value that is not a TOKENS key, e.g. "forged", gives an empty Optional and so
            // NoAuth.
            return Optional.ofNullable(TOKENS.get(authorization));
        }

        @Override
        public Optional<UserInfo> validateToken(String method, String uri, String authorization, String body) {
            // Ignores method, uri and body, so the session depends on the header alone.
            return validateToken(authorization);
        }

        @Override
        public String getServiceSecretKey() {
            return secretKey;
        }
    }

    @Component
    public static class PermissionService implements IPermissionService {
        /** User u1 sees only what it created. */
        @Override
        public List<ReqCondition> getPermissionCondition(Class<?> entityType, List<ReqCondition> conditions, Optional<UserInfo> userRef) {
            // Only u1 gets an extra createBy = u1 condition, which limits its queries to rows it
            // created; any other user, or no user, gets no extra condition.
            return userRef.filter(user -> "u1".equals(user.getId()))
                    .map(user -> Collections.singletonList(new ReqCondition("createBy", user.getId())))
                    .orElse(Collections.emptyList());
        }

        @Override
        public List<ReqCondition> getPermissionCondition(Class<?> entityType, List<ReqCondition> conditions, UserInfo user) {
            return Collections.emptyList();
        }

        /** An action is granted when the user holds a role of the same name. */
        @Override
        public boolean isActionPermissionAccess(List<String> actions, Optional<UserInfo> userRef) {
            // containsAll requires every requested action to be one of the user's roles, e.g.
            // listing asks for list, which admin holds and user (reader) does not; an empty action
            // list passes for any present user.
            return userRef.isPresent() && userRef.get().getRoles().containsAll(actions);
        }

        @Override
        public boolean isBusinessPermissionAccess(Optional<UserInfo> userOptional) {
            // Ignores the user, so this one flag switches business access for every request.
            return business;
        }

        @Override
        public <TEntity extends BaseEntity> void setPermissionField(TEntity entity, Optional<UserInfo> userRef) {
        }

        @Override
        public RedisCache<UserInfo> getUserCache() {
            return null;
        }
    }

    @Component
    public static class AccessRecordService implements IAccessRecordService {
        @Override
        public void save(String accessType, String accessName, String method, String agent, String ip, String uri,
                         String requestBody, String responseBody, RestResult responseData, UserInfo userInfo) {
            // The array keeps the parameter order, from accessType at index 0 to userInfo at index
            // 9, and tests read it by these indexes.
            records.add(new Object[] { accessType, accessName, method, agent, ip, uri, requestBody, responseBody, responseData, userInfo });
        }
    }
}

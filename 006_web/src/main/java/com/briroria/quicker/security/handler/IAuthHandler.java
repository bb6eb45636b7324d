package com.briroria.quicker.security.handler;

import com.briroria.quicker.domain.security.UserInfo;

import java.util.Optional;

/**
 * 认证处理(由应用实现并注册为Bean)
 */
public interface IAuthHandler {

    /**
     * 是否只以Authorization请求头认证
     *
     * @return true: validateToken(authorization); false: validateToken(method, uri, authorization, body)
     */
    boolean isValidateByAuthHeader();

    /**
     * 以Authorization请求头认证
     *
     * @param authorization Authorization请求头
     * @return 会话用户
     */
    Optional<UserInfo> validateToken(String authorization);

    /**
     * 以请求信息认证
     *
     * @param method        请求方法
     * @param uri           请求URI
     * @param authorization Authorization请求头
     * @param body          请求内容
     * @return 会话用户
     */
    Optional<UserInfo> validateToken(String method, String uri, String authorization, String body);

    /**
     * 服务间访问密钥(解密x-forwarded-service请求头)
     *
     * @return 密钥, 为空时不接受服务间访问
     */
    String getServiceSecretKey();
}

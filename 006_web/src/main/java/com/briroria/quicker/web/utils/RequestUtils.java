/*
 * Reads common details from an HttpServletRequest: user agent, client IP, the raw body, and
 * whether the call came from an app or an internal service. Internal access depends on a service
 * secret key from IAuthHandler. The x-forwarded-service header must decrypt with that key to a
 * non-empty string.
 */
package com.briroria.quicker.web.utils;

import com.briroria.quicker.security.handler.IAuthHandler;
import com.briroria.quicker.utils.EncryptUtils;
import com.briroria.quicker.utils.StreamUtils;
import com.briroria.quicker.utils.StringUtils;

import java.io.IOException;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Http Request Utils
 *
 */
public class RequestUtils {

    private static final Logger logger = LoggerFactory.getLogger(StreamUtils.class);

    /**
     * 获取User-Agent
     *
     * @param request HttpServletRequest
     * @return User-Agent
     */
    public static String getUserAgent(@NotNull HttpServletRequest request) {
        // Returns null when the header is absent, as getHeader does.
        return request.getHeader("User-Agent");
    }

    /**
     * 获取请求客户端IP
     *
     * @param request HttpServletRequest
     * @return ip
     */
    public static String getIP(@NotNull HttpServletRequest request) {
        return getIP(request, null);
    }

    /**
     * 获取请求客户端IP
     *
     * @param request HttpServletRequest
     * @param headerKey ip Header Key
     * @return ip
     */
    public static String getIP(@NotNull HttpServletRequest request, String headerKey) {
        // x-real-ip is the default header. When it gives no value, StringUtils.value falls back to
        // the socket's remote address.
        if (StringUtils.isEmpty(headerKey)) {
            headerKey = "x-real-ip";
        }
        return StringUtils.value(request.getHeader(headerKey), request.getRemoteAddr());
    }

    /**
     * 获取请求的Body内容
     *
     * @param request {@link HttpServletRequest}
     * @return requestBody
     */
    public static String getRequestBody(@NotNull HttpServletRequest request) {
        // Reading drains the request input stream and try-with-resources closes it. On IOException
        // the URI is logged and null is returned.
        try (ServletInputStream inputStream = request.getInputStream()) {
            return StreamUtils.readString(inputStream);
        } catch (IOException e) {
            logger.error("get request body with exception, url:{}", request.getRequestURI(), e);
            return null;
        }
    }

    /**
     * 检测当前访问是否为App访问
     *
     * @param request {@link HttpServletRequest}
     * @return boolean
     */
    public static boolean isAppAccess(@NotNull HttpServletRequest request) {
        // Both headers must be present and non-empty; either alone does not count as app access.
        return StringUtils.isNotEmpty(request.getHeader("Client-Type"))
                && StringUtils.isNotEmpty(request.getHeader("Client-Model"));
    }

    /**
     * 检测当前访问是否为内部接口访问
     *
     * @param request {@link HttpServletRequest}
     * @param authHandler {@link IAuthHandler}
     * @return boolean
     */
    public static boolean isInternalAccess(@NotNull HttpServletRequest request, IAuthHandler authHandler) {
        String serviceSecretKey;
        // Without a handler or a configured key, no request can be internal.
        if (authHandler == null || StringUtils.isEmpty(serviceSecretKey = authHandler.getServiceSecretKey())) {
            return false;
        }
        // Any header value that aesDecode turns into non-empty text passes. The decrypted text is
        // not compared with anything.
        String encryptedService = request.getHeader("x-forwarded-service");
        return StringUtils.isNotEmpty(encryptedService)
                && StringUtils.isNotEmpty(EncryptUtils.aesDecode(serviceSecretKey, encryptedService));
    }

}

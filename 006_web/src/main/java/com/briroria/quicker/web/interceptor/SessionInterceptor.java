/*
 * Runs around each MVC request: before the handler it tags the logging context with a request
 * token, turns an Authorization header into the current session and checks permissions for
 * controller methods; after the handler it saves an access record when one is declared; at the end
 * it clears the logging context and session. A denied request is answered directly with a JSON
 * status and never reaches the controller.
 */
package com.briroria.quicker.web.interceptor;

import com.briroria.quicker.base.web.RestResultStatus;
import com.briroria.quicker.data.jpa.service.IPermissionService;
import com.briroria.quicker.security.handler.IAuthHandler;
import com.briroria.quicker.security.utils.PermissionUtils;
import com.briroria.quicker.service.IAccessRecordService;
import com.briroria.quicker.service.SessionHandler;
import com.briroria.quicker.service.SpringContext;
import com.briroria.quicker.utils.StringUtils;
import com.briroria.quicker.web.utils.AccessRecordUtils;
import com.briroria.quicker.web.utils.RequestUtils;
import com.briroria.quicker.web.utils.ResponseUtils;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.lang.Nullable;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * 会话拦截器
 */
public class SessionInterceptor implements HandlerInterceptor {

    private static final Logger logger = LoggerFactory
            .getLogger(SessionInterceptor.class);

    /**
     * Fetched from SpringContext when the interceptor is constructed, since it is made with new
     * rather than injected; authHandler and accessRecordService are checked for null before use.
     */
    private final IAuthHandler authHandler =
            SpringContext.getBean(IAuthHandler.class);
    private final IPermissionService permissionService =
            SpringContext.getBean(IPermissionService.class);
    private final IAccessRecordService accessRecordService =
            SpringContext.getBean(IAccessRecordService.class);

    @Override
    public boolean preHandle(final HttpServletRequest request,
                             final HttpServletResponse response,
                             final Object handler) {
        logger.debug("preHandle()");

        // The token from x-forwarded-token, or a fresh one from StringUtils.uuId() when absent,
        // goes into the MDC under TOKEN so the request's log lines can be tied together.
        String requestToken = request.getHeader("x-forwarded-token");
        if (StringUtils.isEmpty(requestToken)) {
            requestToken = StringUtils.uuId();
        }

        MDC.put("TOKEN", requestToken);

        // 解析授权
        String authContent;
        // A session is set only when an auth handler exists and the header is non-empty; otherwise
        // nothing is set here.
        if (authHandler != null &&
                StringUtils.isNotEmpty(authContent = request.getHeader("Authorization"))) {
            if (authHandler.isValidateByAuthHeader()) {
                SessionHandler.setSession(authHandler.validateToken(authContent));
            } else {
                // This mode validates against method, URI and body; reading the body here relies
                // on the buffering filter so the controller can still read it later.
                SessionHandler.setSession(
                        authHandler.validateToken(request.getMethod(),
                                request.getRequestURI(), authContent,
                                RequestUtils.getRequestBody(request)));
            }
        }

        if (handler instanceof HandlerMethod) {
            // 检查权限
            final Class<?> controllerType = ((HandlerMethod) handler).getBeanType();
            final Method controllerMethod = ((HandlerMethod) handler).getMethod();

            // Holds the status PermissionUtils hands to its callback, because a lambda can only
            // set a value through an effectively final holder.
            final AtomicReference<RestResultStatus> reference = new AtomicReference<>();
            if (!PermissionUtils.checkPermission(SessionHandler.getSession(),
                    controllerType, controllerMethod,
                    RequestUtils.isInternalAccess(request, authHandler),
                    permissionService, reference::set)) {
                // Spring skips afterCompletion when preHandle returns false, so the logging
                // context and session are cleared here instead.
                clear();
                ResponseUtils.setResponseJsonResult(response, reference.get());
                return false;
            }
        }

        return true;
    }

    @Override
    public void postHandle(final HttpServletRequest request,
                           final HttpServletResponse response,
                           final Object handler,
                           @Nullable final ModelAndView modelAndView) throws Exception {
        logger.debug("postHandle()");

        // postHandle runs only when the handler returned without throwing, so failed calls get no
        // access record; the buffering response wrapper is what makes the written response
        // readable here.
        if (accessRecordService != null && handler instanceof HandlerMethod) {
            final HandlerMethod handlerMethod = (HandlerMethod) handler;
            AccessRecordUtils.getAccessRecord(handlerMethod.getBeanType(),
                    handlerMethod.getMethod())
                    .ifPresent(accessRecord ->
                            AccessRecordUtils.saveAccessRecord(accessRecordService,
                                    accessRecord, request, response,
                                    SessionHandler.getSession().orElse(null)));
        }
    }

    @Override
    public void afterCompletion(final HttpServletRequest request,
                                final HttpServletResponse response,
                                final Object handler,
                                final Exception ex) {
        logger.debug("afterCompletion()");
        // Runs even when the handler threw, so this request's token and session don't carry over
        // to later requests.
        clear();
    }

    private void clear() {
        MDC.clear();
        SessionHandler.clear();
    }

}

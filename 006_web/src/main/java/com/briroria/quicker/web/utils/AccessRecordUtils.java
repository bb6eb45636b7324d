/*
 * Finds the AccessRecord annotation that applies to a controller action and saves an access record
 * for a request. Lookup checks the handler method's own annotation first. Failing that, it takes
 * the method's action route and matches it against route() on the AccessRecord and AccessRecords
 * annotations of a BaseController subclass. Saving collects request and response text on the
 * calling thread and builds a RestResult from either the returned object or the parsed response
 * body. It then hands the service call to AsyncService so the caller does not wait for
 * persistence.
 */
package com.briroria.quicker.web.utils;

import com.briroria.quicker.domain.security.UserInfo;
import com.briroria.quicker.domain.web.RestResult;
import com.briroria.quicker.security.utils.PermissionUtils;
import com.briroria.quicker.service.IAccessRecordService;
import com.briroria.quicker.task.AsyncService;
import com.briroria.quicker.utils.CollectionUtils;
import com.briroria.quicker.utils.EntryUtils;
import com.briroria.quicker.utils.StringUtils;
import com.briroria.quicker.web.BaseController;
import com.briroria.quicker.web.annotations.AccessRecord;
import com.briroria.quicker.web.annotations.AccessRecords;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.constraints.NotNull;

/**
 * AccessRecord Utils
 *
 */
public class AccessRecordUtils {

    /**
     * 获取 AccessRecord(通过接口路由)
     *
     * @param controllerType controller type
     * @param route action route
     * @return Optional<AccessRecord>
     */
    public static Optional<AccessRecord> getAccessRecord(@NotNull Class<?> controllerType, String route) {
        // Only BaseController subclasses with a non-empty route are searched; anything else
        // returns empty before annotations are read. The single AccessRecord and every entry in
        // the AccessRecords container are pooled. The first record whose route() equals the given
        // route is picked, and findAny promises no particular one when several share a route.
        if (!BaseController.class.isAssignableFrom(controllerType) || StringUtils.isEmpty(route)) {
            return Optional.empty();
        }
        // get controller access record
        AccessRecord controllerRecord = EntryUtils.annotation(AccessRecord.class, controllerType, annotation -> annotation, () -> null);
        // get controller custom access records
        List<AccessRecord> controllerRecords = EntryUtils.annotation(AccessRecords.class, controllerType,
                annotation -> CollectionUtils.connect(Stream.of(annotation.value())
                        .map(item -> Arrays.asList(item)).collect(Collectors.toList())),
                Collections::emptyList);
        // get matched route access record
        return CollectionUtils.concat(controllerRecords, controllerRecord).stream()
                .filter(accessRecord -> route.equals(accessRecord.route()))
                .findAny();
    }

    /**
     * 获取 AccessRecord
     *
     * @param method {@link Method}
     * @return Optional<AccessRecord>
     */
    public static Optional<AccessRecord> getAccessRecord(@NotNull Method method) {
        // EntryUtils.annotation is given Optional::of for a found annotation and Optional::empty
        // as the fallback.
        return EntryUtils.annotation(AccessRecord.class, method, Optional::of, Optional::empty);
    }

    /**
     * 获取 AccessRecord(通过注解or接口路由)
     *
     * @param controllerType controller type
     * @param method {@link Method}
     * @return Optional<AccessRecord>
     */
    public static Optional<AccessRecord> getAccessRecord(@NotNull Class<?> controllerType, @NotNull Method method) {
        Optional<AccessRecord> result;
        // A method-level annotation wins, so the class-level route lookup runs only when the
        // method carries none.
        if ((result = getAccessRecord(method)).isPresent()) {
            return result;
        }
        Optional<String> route;
        // Short-circuit order matters: getActionRoute is called only for BaseController types, and
        // the route lookup only when a route was found.
        if (BaseController.class.isAssignableFrom(controllerType)
                && (route = PermissionUtils.getActionRoute(method)).isPresent()
                && (result = getAccessRecord(controllerType, route.get())).isPresent()) {
            return result;
        }
        // Empty when neither the method annotation nor any class-level record for the action route
        // applies.
        return Optional.empty();
    }

    /**
     * 保存访问记录
     *
     * @param accessRecordService {@link IAccessRecordService}
     * @param accessRecord {@link AccessRecord}
     * @param request {@link HttpServletRequest}
     * @param result result
     * @param userInfo {@link UserInfo}
     */
    public static void saveAccessRecord(@NotNull IAccessRecordService accessRecordService,
                                        @NotNull AccessRecord accessRecord, @NotNull HttpServletRequest request,
                                        Object result, UserInfo userInfo) {
        // Every request field is read here, before the asynchronous save, so the queued task holds
        // only strings and objects and no reference to the request.
        String method = request.getMethod();
        String agent = RequestUtils.getUserAgent(request);
        String uri = request.getRequestURI();
        String ip = RequestUtils.getIP(request);
        String requestBody = RequestUtils.getRequestBody(request);
        String responseBody = EntryUtils.toString(result);
        // Only a RestResult is forwarded as is; any other result leaves it null, so the core
        // overload parses responseBody instead.
        RestResult restResult = result instanceof RestResult ? (RestResult) result : null;
        saveAccessRecord(accessRecordService, accessRecord, method, agent, uri, ip, requestBody, responseBody, restResult, userInfo);
    }

    /**
     * 保存访问记录
     *
     * @param accessRecordService {@link IAccessRecordService}
     * @param accessRecord {@link AccessRecord}
     * @param request {@link HttpServletRequest}
     * @param response {@link HttpServletResponse}
     * @param userInfo {@link UserInfo}
     */
    public static void saveAccessRecord(@NotNull IAccessRecordService accessRecordService,
                                        @NotNull AccessRecord accessRecord, @NotNull HttpServletRequest request,
                                        @NotNull HttpServletResponse response, UserInfo userInfo) {
        String method = request.getMethod();
        String agent = RequestUtils.getUserAgent(request);
        String uri = request.getRequestURI();
        String ip = RequestUtils.getIP(request);
        String requestBody = RequestUtils.getRequestBody(request);
        // The body is only available when the response uses BufferedServletOutputStream; otherwise
        // it is null and the parsed RestResult depends on EntryUtils.parse handling null.
        String responseBody = ResponseUtils.getResponseBody(response);
        saveAccessRecord(accessRecordService, accessRecord, method, agent, uri, ip, requestBody, responseBody, null, userInfo);
    }

    /**
     * 保存访问记录
     *
     * @param accessRecordService {@link IAccessRecordService}
     * @param accessRecord {@link AccessRecord}
     * @param method method
     * @param agent agent
     * @param uri uri
     * @param ip ip
     * @param requestBody requestBody
     * @param responseBody responseBody
     * @param restResult {@link RestResult}
     * @param userInfo {@link UserInfo}
     */
    public static void saveAccessRecord(@NotNull IAccessRecordService accessRecordService,
                                        @NotNull AccessRecord accessRecord, String method,
                                        String agent, String uri, String ip,
                                        String requestBody, String responseBody,
                                        RestResult restResult, UserInfo userInfo) {
        String accessType = accessRecord.type();
        // StringUtils.value chooses between name() and value() to produce the display name.
        String accessName = StringUtils.value(accessRecord.name(), accessRecord.value());
        // An already-typed RestResult is preferred, which avoids re-parsing JSON that was produced
        // from that same object.
        RestResult responseData = restResult != null ? restResult : EntryUtils.parse(RestResult.class, responseBody);
        final String name = "save access record";
        // The message is built eagerly and includes the full response body, so large responses
        // make large log labels.
        final String message = String.format("accessType:%s, accessName:%s, agent:%s, uri:%s, ip:%s, responseBody:%s",
                accessType, accessName, agent, uri, ip, responseBody);
        // The save runs through AsyncService.exec under the given name and message, so persistence
        // failures do not reach the caller of this method.
        AsyncService.exec(() -> accessRecordService.save(accessType, accessName, method, agent, ip, uri,
                requestBody, responseBody, responseData, userInfo), name, message);
    }

}

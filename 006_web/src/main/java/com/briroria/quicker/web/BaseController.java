/*
 * Provides a generic REST controller that subclasses bind to an entity, model, view model and
 * service through their type arguments. genericAction first runs the access gates: denied routes,
 * then internal-only routes, then session, role, action and business permission checks unless the
 * route is public or the call is internal. It then dispatches either to a subclass method
 * annotated with ControllerAction whose name matches the route or to a built-in CRUD branch that
 * delegates to the service. deleteAction runs the same gates under the route name remove. The gate
 * helpers all read Permission and Permissions annotations from the class and from matching action
 * methods, and genericAction's dispatch results pass through saveAccessRecordAndReturn so an
 * access record can be stored.
 */
package com.briroria.quicker.web;

import com.fasterxml.jackson.core.type.TypeReference;
import com.briroria.quicker.base.KeyValuePair;
import com.briroria.quicker.base.Permission;
import com.briroria.quicker.base.Permissions;
import com.briroria.quicker.base.ValidateResult;
import com.briroria.quicker.base.web.ControllerAction;
import com.briroria.quicker.base.web.RestResultStatus;
import com.briroria.quicker.data.jpa.BaseEntity;
import com.briroria.quicker.data.jpa.utils.EntityUtils;
import com.briroria.quicker.domain.BaseEntry;
import com.briroria.quicker.domain.BaseModel;
import com.briroria.quicker.domain.security.UserInfo;
import com.briroria.quicker.domain.web.ReqCondition;
import com.briroria.quicker.domain.web.ReqModel;
import com.briroria.quicker.domain.web.RestResult;
import com.briroria.quicker.message.CmMessages;
import com.briroria.quicker.data.jpa.service.IPermissionService;
import com.briroria.quicker.security.handler.IAuthHandler;
import com.briroria.quicker.service.IAccessRecordService;
import com.briroria.quicker.service.IService;
import com.briroria.quicker.service.SessionHandler;
import com.briroria.quicker.service.SpringContext;
import com.briroria.quicker.service.permission.IBusinessPermissionService;
import com.briroria.quicker.utils.CollectionUtils;
import com.briroria.quicker.utils.EntryUtils;
import com.briroria.quicker.utils.StringUtils;
import com.briroria.quicker.web.annotations.AccessRecord;
import com.briroria.quicker.web.utils.AccessRecordUtils;
import com.briroria.quicker.web.utils.RequestUtils;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import lombok.val;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/** 基础控制器
 *
 * @param <TEntity>
 *         需要操作的实体类型
 * @param <TModel>
 *         实体对应的数据模型类型
 * @param <TViewModel>
 *         视图模型, 使用视图模型可以很容易的指定输出属性
 * @param <TService>
 *         对应实体的服务类型
 *
 */
@SuppressWarnings({"rawtypes", "unchecked", "unused"})
public class BaseController<TEntity extends BaseEntity,
        TModel extends BaseModel,
        TViewModel extends BaseModel,
        TService extends IService> {
    // Type arguments of the direct generic superclass. initGenericTypes fills this lazily, and the
    // entity, model and view model getters read it. It stays null when that superclass is not
    // parameterized.
    private Type[] genericTypes;

    /** 泛型参数个数 */
    private static final int GENERIC_PARAM_COUNT = 4;

    /** 泛型参数: 实体类顺位 */
    private static final int GENERIC_PARAM_INDEX_ENTITY = 0;
    /** 泛型参数: 模型类顺位 */
    private static final int GENERIC_PARAM_INDEX_MODEL = 1;
    /** 泛型参数: 视图模型类顺位 */
    private static final int GENERIC_PARAM_INDEX_VIEWMODEL = 2;

    /** 日志对象 */
    protected Logger logger;
    // Looked up from the Spring context at construction and passed to
    // RequestUtils.isInternalAccess. That call decides whether a request counts as internal, which
    // both satisfies internal-only routes and skips permission checks.
    private final IAuthHandler authHandler = SpringContext.getBean(IAuthHandler.class);
    // Static, so it is fetched once when the class is initialised and shared by all subclasses.
    // isPermissionActions denies when it is null, while isBusinessPermissionAccess allows.
    protected static IPermissionService permissionService = SpringContext.getBean(IPermissionService.class);
    // Used only by saveAccessRecordAndReturn; when it is null no access records are written, but
    // results are still returned.
    private final IAccessRecordService accessRecordService = SpringContext.getBean(IAccessRecordService.class);
    protected static IBusinessPermissionService businessPermissionService = SpringContext.getBean(IBusinessPermissionService.class);

    /** HTTP请求 */
    @Autowired
    protected HttpServletRequest request;
    /** 对应的服务 */
    @Autowired
    protected TService service;

    /** 指定是否抛出自定义路由处理中的未知异常 */
    @Value("${server.throw-unknown-exception:true}")
    protected boolean isThrowUnknownException;

    @Value("${server.servicePortal:None}")
    protected String portal;

    // The current user's session from SessionHandler. An empty Optional is what isAuthAccess
    // treats as unauthenticated, and the same value is passed to the permission checks and the
    // access record.
    public Optional<UserInfo> getSession() {
        return SessionHandler.getSession();
    }

    // The logger is named after the runtime subclass rather than BaseController, so log lines
    // identify the concrete controller.
    public BaseController() {
        this.logger = LoggerFactory.getLogger(this.getClass());
    }

    /** 泛型方法, 通过路由请求指定方法
     *
     * @param route
     *         路由
     * @param reqObject
     *         请求的JSON数据对象
     * @return 返回结果;
     */
    @SuppressWarnings("rawtypes")
    @RequestMapping("/{route}")
    public Object genericAction(@PathVariable String route, @RequestBody Object reqObject) throws Exception {
        // Denied routes are rejected before anything else, including internal callers, and they
        // answer NotAcceptable rather than a permission status.
        if (isAccessDenied(route)) {
            return new RestResult(RestResultStatus.NotAcceptable);
        }

        // Computed once and reused. It enforces internal-only routes, and when true it turns off
        // every later permission check, which also sets the isNeedPermissionCheck flag handed to
        // the service to false.
        val isInternalAccess = RequestUtils.isInternalAccess(request, authHandler);
        if (isNeedCheckInternalAccess(route) && !isInternalAccess) {
            return new RestResult(RestResultStatus.NoAuth);
        }

        // The four checks run in order: session present, group/role/role-type rules, configured
        // actions, then business permission. The first failure decides the status, which is NoAuth
        // only for a missing session and NoPermission otherwise.
        val isNeedPermissionCheck = isNeedCheckPermission(route, isInternalAccess);
        if (isNeedPermissionCheck) {
            // 验证权限
            if (!isAuthAccess()) {
                return new RestResult(RestResultStatus.NoAuth);
            }
            if (!isPermissionAccess(route)) {
                return new RestResult(RestResultStatus.NoPermission);
            }
            if (!isPermissionActions(route)) {
                return new RestResult(RestResultStatus.NoPermission);
            }

            if (!isBusinessPermissionAccess()) {
                return new RestResult(RestResultStatus.NoPermission);
            }
        }

        val type = this.getClass();
        // An empty route is treated as "index" when looking for a custom action; the built-in
        // switch below still switches on the raw route.
        val routeName = StringUtils.isEmpty(route) ? "index" : route;

        // 执行自定义路由操作
        val isHandleAction = new AtomicBoolean();
        // Lambda captures need effectively final locals, so the handler result, the exception and
        // the access record are carried out of the ifPresent callback through these holders.
        val resultReference = new AtomicReference<>();
        val exceptionReference = new AtomicReference<Exception>();
        val accessRecordReference = new AtomicReference<>(Optional.<AccessRecord>empty());
        // Only the first public method, declared or inherited via getMethods, whose
        // ControllerAction value or route matches case-insensitively is used. The JDK does not
        // define the order of getMethods, so which of two methods matching the same route runs is
        // not fixed.
        Arrays.stream(type.getMethods()).filter(a -> null != a.getDeclaredAnnotation(ControllerAction.class)
                && StringUtils.equalsIgnoreCase(routeName,
                a.getDeclaredAnnotation(ControllerAction.class).value(),
                a.getDeclaredAnnotation(ControllerAction.class).route())).findFirst().ifPresent(method -> {
            // Marks the route as handled, so the built-in CRUD switch is skipped even when the
            // handler throws or returns null.
            isHandleAction.set(true);

            // 路由处理操作可以设置 `@AccessRecord` 来记录操作日志
            EntryUtils.annotation(AccessRecord.class, method, record -> accessRecordReference.set(Optional.of(record)));

            // Stays null when the method declares more than one parameter, so such a route answers
            // with a null result after the error is logged.
            Object reVal = null;
            val genericParams = method.getGenericParameterTypes();
            try {
                // Handlers take zero or one parameter; a single parameter receives the whole
                // request body, re-serialized to text and parsed into the parameter's declared
                // type.
                switch (genericParams.length) {
                    case 0:
                        // 无参数
                        reVal = method.invoke(this);
                        break;
                    case 1:
                        // 单一参数
                        Type paramType;
                        Object invokeParamInstance;
                        // A parameterized type such as List<Foo> cannot be expressed as a Class,
                        // so it is wrapped in ParametricTypeReference to keep its type arguments
                        // during parsing; a plain class is parsed directly.
                        if ((paramType = genericParams[0]) instanceof ParameterizedType) {
                            // 泛型参数
                            invokeParamInstance = EntryUtils.parse(new ParametricTypeReference(paramType), EntryUtils.toString(reqObject));
                        } else {
                            // 其它参数
                            invokeParamInstance = EntryUtils.parse((Class) paramType, EntryUtils.toString(reqObject));
                        }
                        reVal = method.invoke(this, invokeParamInstance);
                        break;
                    default:
                        // 不支持多个参数的路由方法
                        logger.error("自定义路由处理异常; 路由方法参数个数不能大于1");
                        break;
                }
                resultReference.set(reVal);
            } catch (Exception e) {
                // Method.invoke wraps exceptions thrown by the handler in
                // InvocationTargetException, so that wrapper is what gets logged and stored, not
                // the handler's own exception.
                logger.error("自定义路由处理异常; Controller:{}, Method:{}, Param:{}", type.getName(), method.getName(),
                        EntryUtils.toString(reqObject), e);
                exceptionReference.set(e);
            }
        });
        if (isHandleAction.get()) {
            val unknownException = exceptionReference.get();
            // With server.throw-unknown-exception at its default of true, the stored exception is
            // rethrown to the caller and no access record is saved. When the setting is false, the
            // request answers with a null result and the record is still saved.
            if (isThrowUnknownException && null != unknownException) {
                // 抛出未知异常
                throw unknownException;
            }
            return saveAccessRecordAndReturn(accessRecordReference.get(), resultReference.get());
        }

        // 路由对应的 Request Model
        val reqModel = EntryUtils.parse(ReqModel.class, EntryUtils.toString(reqObject));
        // Built-in routes match case-insensitively, so "Paging" and "paging" reach the same
        // branch. reqModel was parsed from the same body beforehand even for add and edit, which
        // read the body's "model" entry instead.
        switch (route.toLowerCase()) {
            case "add": {
                // For built-in routes the access record is looked up by route name on the
                // controller class, not taken from a method annotation.
                val accessRecord = AccessRecordUtils.getAccessRecord(type, "add");
                // The body must be a JSON object, which Jackson maps to a LinkedHashMap. Only its
                // "model" entry is re-serialized and parsed into the TModel class resolved from
                // the type arguments.
                val model = EntryUtils.parse(this.getModelType(),
                        EntryUtils.toString(((LinkedHashMap) reqObject).get("model")));

                ValidateResult validateResult = null;
                // validate("add") runs only for a parsed model. When parsing yields null,
                // validateResult stays null and the ParamError response carries whatever valueOf
                // returns for that null.
                if (model != null && (validateResult = model.validate("add")).isValidated()) {
                    // The service receives the permission flag so it can apply its own checks; an
                    // empty Optional is reported as Failed with the add-failed message.
                    val entity = service.addAndGet(model, isNeedPermissionCheck);
                    if (entity.isPresent()) {
                        return saveAccessRecordAndReturn(accessRecord, new RestResult(RestResultStatus.Success.getValue(),
                                CmMessages.instance.getAddSuccess(), entity.get()));
                    } else {
                        return saveAccessRecordAndReturn(accessRecord,
                                new RestResult(RestResultStatus.Failed.getValue(), CmMessages.instance.getAddFailed()));
                    }
                } else {
                    return saveAccessRecordAndReturn(accessRecord, new RestResult(RestResultStatus.ParamError,
                            EntryUtils.valueOf(validateResult, ValidateResult::getMessages)));
                }
            }

            case "edit": {
                val accessRecord = AccessRecordUtils.getAccessRecord(type, "edit");
                // Same body shape as add, but validation runs with the "edit" scenario name so
                // models can apply different rules.
                val model = EntryUtils.parse(this.getModelType(),
                        EntryUtils.toString(((LinkedHashMap) reqObject).get("model")));

                ValidateResult validateResult = null;
                if (model != null && (validateResult = model.validate("edit")).isValidated()) {
                    // Edit returns no data, only a status and the matching edit message chosen
                    // from the boolean service result.
                    val status = service.edit(model, isNeedPermissionCheck) ? RestResultStatus.Success : RestResultStatus.Failed;
                    return saveAccessRecordAndReturn(accessRecord, new RestResult(status.getValue(), status == RestResultStatus.Success
                            ? CmMessages.instance.getEditSuccess()
                            : CmMessages.instance.getEditFailed()));
                } else {
                    return saveAccessRecordAndReturn(accessRecord,
                            new RestResult(RestResultStatus.ParamError, EntryUtils.valueOf(validateResult, ValidateResult::getMessages)));
                }
            }

            case "active": {
                val accessRecord = AccessRecordUtils.getAccessRecord(type, "active");
                if (reqModel != null) {
                    // Ids are the values of conditions whose type names an entity key field. An
                    // empty id list, like a missing request model, falls through to ParamError.
                    val ids = this.getEntryIds(reqModel.getConditions());
                    if (CollectionUtils.isNotEmpty(ids)) {
                        val status = service.active(ids, isNeedPermissionCheck) ? RestResultStatus.Success : RestResultStatus.Failed;
                        return saveAccessRecordAndReturn(accessRecord, new RestResult(status.getValue(), status == RestResultStatus.Success
                                ? CmMessages.instance.getActiveSuccess()
                                : CmMessages.instance.getActiveFailed()));
                    }
                }
                return saveAccessRecordAndReturn(accessRecord, new RestResult(RestResultStatus.ParamError));
            }

            case "disable": {
                val accessRecord = AccessRecordUtils.getAccessRecord(type, "disable");
                if (reqModel != null) {
                    // Same id extraction as active, followed by service.disable and its own
                    // messages.
                    val ids = this.getEntryIds(reqModel.getConditions());
                    if (CollectionUtils.isNotEmpty(ids)) {
                        val status = service.disable(ids, isNeedPermissionCheck) ? RestResultStatus.Success : RestResultStatus.Failed;
                        return saveAccessRecordAndReturn(accessRecord, new RestResult(status.getValue(), status == RestResultStatus.Success
                                ? CmMessages.instance.getDisableSuccess()
                                : CmMessages.instance.getDisableFailed()));
                    }
                }
                return saveAccessRecordAndReturn(accessRecord, new RestResult(RestResultStatus.ParamError));
            }

            case "delete": {
                val accessRecord = AccessRecordUtils.getAccessRecord(type, "delete");
                if (reqModel != null) {
                    val ids = this.getEntryIds(reqModel.getConditions());
                    if (CollectionUtils.isNotEmpty(ids)) {
                        // 所有记录均存在时才执行删除
                        List<KeyValuePair<String, Boolean>> existCheckResult = service.exists(ids);
                        if (existCheckResult.stream().allMatch(KeyValuePair::getValue)) {
                            val status = service.delete(ids, isNeedPermissionCheck) ? RestResultStatus.Success : RestResultStatus.Failed;
                            return saveAccessRecordAndReturn(accessRecord, new RestResult(status, status == RestResultStatus.Success
                                    ? CmMessages.instance.getDeleteSuccess()
                                    : CmMessages.instance.getDeleteFailed()));
                        }
                    }
                }
                return saveAccessRecordAndReturn(accessRecord, new RestResult(RestResultStatus.ParamError));
            }

            case "get": {
                val accessRecord = AccessRecordUtils.getAccessRecord(type, "get");
                if (reqModel != null) {
                    val ids = this.getEntryIds(reqModel.getConditions());
                    if (CollectionUtils.isNotEmpty(ids)) {
                        // GET BY ID
                        val model = service.get(ids.get(0), isNeedPermissionCheck);
                        // The response message comes from the status itself rather than from
                        // CmMessages.
                        RestResultStatus status = model.isPresent() ? RestResultStatus.Success : RestResultStatus.NoData;
                        return saveAccessRecordAndReturn(accessRecord,
                                new RestResult(status.getValue(), status.getMessage(), model.orElse(null)));
                    }

                    // Reached only when no key condition is present; arbitrary conditions then
                    // select a single model.
                    val conditions = reqModel.getConditions();
                    if (CollectionUtils.isNotEmpty(conditions)) {
                        // GET BY CONDITIONS
                        val model = service.get(conditions, isNeedPermissionCheck);
                        RestResultStatus status = model.isPresent() ? RestResultStatus.Success : RestResultStatus.NoData;
                        return saveAccessRecordAndReturn(accessRecord,
                                new RestResult(status.getValue(), status.getMessage(), model.orElse(null)));
                    }
                }
                return saveAccessRecordAndReturn(accessRecord, new RestResult(RestResultStatus.ParamError));
            }

            case "any": {
                val accessRecord = AccessRecordUtils.getAccessRecord(type, "any");
                if (reqModel != null) {
                    val conditions = reqModel.getConditions();
                    if (CollectionUtils.isNotEmpty(conditions)) {
                        // EXIST BY CONDITIONS
                        boolean exist = service.exist(conditions);
                        return saveAccessRecordAndReturn(accessRecord,
                                new RestResult(RestResultStatus.Success.getValue(), RestResultStatus.Success.getMessage(), exist));
                    }
                }
                return saveAccessRecordAndReturn(accessRecord, new RestResult(RestResultStatus.ParamError));
            }

            case "listing": {
                val accessRecord = AccessRecordUtils.getAccessRecord(type, "listing");
                if (reqModel != null) {
                    // Get List
                    val list = service.getList(this.wrapAvailableConditions(reqModel), isNeedPermissionCheck);
                    // A null or empty list reports NoData, and the list is still attached.
                    RestResultStatus status = CollectionUtils.isEmpty(list) ? RestResultStatus.NoData : RestResultStatus.Success;
                    return saveAccessRecordAndReturn(accessRecord, new RestResult(status.getValue(), status.getMessage(), list));
                }
                return saveAccessRecordAndReturn(accessRecord, new RestResult(RestResultStatus.ParamError));
            }

            case "selectlist": {
                val accessRecord = AccessRecordUtils.getAccessRecord(type, "selectlist");
                KeyValuePair<String, String> pair;
                // Key and value are field names on the entity, and both must be non-empty. For
                // example, key "id" and value "name" turn each entity into a pair of its id and
                // name values.
                if (reqModel != null && (pair = reqModel.getKeyValuePair()) != null
                        && StringUtils.isNotEmpty(pair.getKey())
                        && StringUtils.isNotEmpty(pair.getValue())) {
                    // Entities rather than models are loaded because the pair fields are read
                    // reflectively by name.
                    val entities = service.getEntities(this.wrapAvailableConditions(reqModel), isNeedPermissionCheck);
                    val list = entities.stream().map(entity -> new KeyValuePair<>(
                            EntryUtils.getFieldValue(entity, pair.getKey()),
                            EntryUtils.getFieldValue(entity, pair.getValue())))
                            .collect(Collectors.toList());
                    // Unlike listing, an empty result here still reports Success.
                    return saveAccessRecordAndReturn(accessRecord, new RestResult(RestResultStatus.Success.getValue(), list));
                }
                return saveAccessRecordAndReturn(accessRecord, new RestResult(RestResultStatus.ParamError));
            }

            case "paging": {
                val accessRecord = AccessRecordUtils.getAccessRecord(type, "paging");
                if (reqModel != null) {
                    // 查询分页数据
                    val pageData = service.paging(wrapAvailableConditions(reqModel),
                            reqModel.getPage(), reqModel.getSize(), isNeedPermissionCheck);
                    // A null page or a page with an item count of zero both give NoData.
                    RestResultStatus status = pageData == null || pageData.getItemCount() == 0
                            ? RestResultStatus.NoData : RestResultStatus.Success;
                    return saveAccessRecordAndReturn(accessRecord, new RestResult(status, pageData));
                }
                return saveAccessRecordAndReturn(accessRecord, new RestResult(RestResultStatus.ParamError));
            }

            case "sum": {
                val accessRecord = AccessRecordUtils.getAccessRecord(type, "sum");
                if (reqModel != null) {
                    val conditions = reqModel.getConditions();
                    if (CollectionUtils.isNotEmpty(conditions)) {
                        // GET BY CONDITIONS
                        val model = service.sum(conditions, isNeedPermissionCheck);
                        // Only conditions are accepted here, never key ids; an empty Optional from
                        // service.sum gives NoData.
                        return saveAccessRecordAndReturn(accessRecord, new RestResult(model.isPresent()
                                ? RestResultStatus.Success : RestResultStatus.NoData, model.orElse(null)));
                    }
                }
                return saveAccessRecordAndReturn(accessRecord, new RestResult(RestResultStatus.ParamError));
            }

            default: {
                // Unknown routes answer NotFound, and no access record is saved.
                return saveAccessRecordAndReturn(Optional.empty(), new RestResult(RestResultStatus.NotFound));
            }
        }
    }

    // Handles HTTP DELETE on the base path or on the base path plus an id. Every annotation lookup
    // uses the fixed route name "remove", so Permission entries for this endpoint must use that
    // route.
    @DeleteMapping({ "", "{id}" })
    public RestResult<Object> deleteAction(@PathVariable(required = false) String id, @RequestBody ReqModel<TModel> reqModel) {
        // Unlike genericAction, every gate failure here answers NoAuth, including a denied route
        // and failed role, action or business checks.
        if (this.isAccessDenied("remove")) {
            return new RestResult(RestResultStatus.NoAuth.getValue(), RestResultStatus.NoAuth.getMessage());
        }

        val isInternalAccess = RequestUtils.isInternalAccess(request, authHandler);
        if (this.isNeedCheckInternalAccess("remove") && !isInternalAccess) {
            return new RestResult(RestResultStatus.NoAuth.getValue(), RestResultStatus.NoAuth.getMessage());
        }

        boolean isNeedPermissionCheck = this.isNeedCheckPermission("remove", isInternalAccess);
        if (isNeedPermissionCheck) {
            // 验证权限
            if (!isAuthAccess()) {
                return new RestResult(RestResultStatus.NoAuth);
            }
            if (!isPermissionAccess("remove")) {
                return new RestResult(RestResultStatus.NoAuth);
            }
            if (!isPermissionActions("remove")) {
                return new RestResult(RestResultStatus.NoAuth);
            }

            if (!isBusinessPermissionAccess()) {
                return new RestResult(RestResultStatus.NoAuth);
            }
        }

        RestResultStatus status;
        // A path id takes precedence over body conditions, and if both are absent the result is
        // ParamError. This path calls service.remove without the permission flag, skips the
        // existence check and writes no access record.
        if (!StringUtils.isEmpty(id)) {
            status = service.remove(id) ? RestResultStatus.Success : RestResultStatus.Failed;
            return new RestResult(status.getValue(), status.getMessage());
        }

        List<ReqCondition> conditions;
        if (reqModel != null && !CollectionUtils.isEmpty(conditions = reqModel.getConditions())) {
            status = service.remove(conditions) ? RestResultStatus.Success : RestResultStatus.Failed;
            return new RestResult(status.getValue(), status.getMessage());
        }

        return new RestResult(RestResultStatus.ParamError.getValue(), RestResultStatus.ParamError.getMessage());
    }

    // Resolution runs lazily and repeats until it yields a non-empty result. It inspects only the
    // direct superclass of the runtime class, so a controller extending another BaseController
    // subclass sees that class's type arguments, or none when it is not parameterized.
    private void initGenericTypes() {
        if (genericTypes == null || genericTypes.length == 0) {
            val type = this.getClass().getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                genericTypes = ((ParameterizedType) type).getActualTypeArguments();
            }
        }
    }

    // Returns null unless exactly four type arguments were found; getEntryIds then falls back to
    // the key name "id".
    private Class<TEntity> getEntityType() {
        this.initGenericTypes();
        if (genericTypes != null && genericTypes.length == GENERIC_PARAM_COUNT) {
            return (Class<TEntity>) genericTypes[GENERIC_PARAM_INDEX_ENTITY];
        }
        return null;
    }

    // Supplies the target type for parsing add and edit bodies.
    private Class<TModel> getModelType() {
        this.initGenericTypes();
        if (genericTypes != null && genericTypes.length == GENERIC_PARAM_COUNT) {
            return (Class<TModel>) genericTypes[GENERIC_PARAM_INDEX_MODEL];
        }
        return null;
    }

    private Class<TViewModel> getViewModelType() {
        this.initGenericTypes();
        if (genericTypes != null && genericTypes.length == GENERIC_PARAM_COUNT) {
            return (Class<TViewModel>) genericTypes[GENERIC_PARAM_INDEX_VIEWMODEL];
        }
        return null;
    }

    // A route is denied if any of three sources marks it. These are a class-level Permission whose
    // route matches, a matching entry in a class-level Permissions, or any Permission on a method
    // whose ControllerAction matches the route. Method annotations count regardless of their own
    // route attribute, because the method match already ties them to the route.
    private boolean isAccessDenied(final String route) {
        val type = this.getClass();
        return EntryUtils.annotation(Permission.class, type, p -> StringUtils.equalsIgnoreCase(route, p.route())
                && p.isDenied(), () -> false)
                || EntryUtils.annotation(Permissions.class, type, ps -> Stream.of(ps.value())
                .anyMatch(p -> StringUtils.equalsIgnoreCase(route, p.route()) && p.isDenied()), () -> false)
                || Arrays.stream(type.getMethods()).filter(a -> EntryUtils.annotation(ControllerAction.class, a,
                ca -> StringUtils.equalsIgnoreCase(route, ca.value(), ca.route()), () -> false))
                .anyMatch(a -> EntryUtils.annotation(Permission.class, a, Permission::isDenied, () -> false)
                        || EntryUtils.annotation(Permissions.class, a, ps -> Stream.of(ps.value())
                        .anyMatch(Permission::isDenied), () -> false));
    }

    // Uses the same three sources as isAccessDenied but tests isInternal; a true result means only
    // internal requests may use the route.
    private boolean isNeedCheckInternalAccess(final String route) {
        val type = this.getClass();
        return EntryUtils.annotation(Permission.class, type, p -> StringUtils.equalsIgnoreCase(route, p.route())
                && p.isInternal(), () -> false)
                || EntryUtils.annotation(Permissions.class, type, ps -> Stream.of(ps.value())
                .anyMatch(p -> StringUtils.equalsIgnoreCase(route, p.route()) && p.isInternal()), () -> false)
                || Arrays.stream(type.getMethods()).filter(a -> EntryUtils.annotation(ControllerAction.class, a,
                ca -> StringUtils.equalsIgnoreCase(route, ca.value(), ca.route()), () -> false))
                .anyMatch(a -> EntryUtils.annotation(Permission.class, a, Permission::isInternal, () -> false)
                        || EntryUtils.annotation(Permissions.class, a, ps -> Stream.of(ps.value())
                        .anyMatch(Permission::isInternal), () -> false));
    }

    // Uses the same sources but tests isPublic, and at class level a route listed in an
    // annotation's publics array also counts. By operator precedence that publics test applies
    // even when the annotation's own route differs, so Permission(route "x", publics {"listing"})
    // makes listing public. The publics match is exact and case-sensitive, unlike the route
    // comparisons.
    private boolean isPublicAccessPermission(final String route) {
        val type = this.getClass();
        return EntryUtils.annotation(Permission.class, type, p -> StringUtils.equalsIgnoreCase(route, p.route())
                && p.isPublic() || Arrays.asList(p.publics()).contains(route), () -> false)
                || EntryUtils.annotation(Permissions.class, type, ps -> Stream.of(ps.value())
                .anyMatch(p -> StringUtils.equalsIgnoreCase(route, p.route()) && p.isPublic()
                        || Arrays.asList(p.publics()).contains(route)), () -> false)
                || Arrays.stream(type.getMethods()).filter(a -> EntryUtils.annotation(ControllerAction.class, a,
                ca -> StringUtils.equalsIgnoreCase(route, ca.value(), ca.route()), () -> false))
                .anyMatch(a -> EntryUtils.annotation(Permission.class, a, Permission::isPublic, () -> false)
                        || EntryUtils.annotation(Permissions.class, a, ps -> Stream.of(ps.value())
                        .anyMatch(Permission::isPublic), () -> false));
    }

    /** 获取指示是否需要权限验证的值
     *
     * @return 指示是否需要权限验证的值
     */
    private boolean isNeedCheckPermission(final String route, final boolean isInternalAccess) {
        // Internal requests skip all permission checks; for other requests only public routes skip
        // them.
        if (isInternalAccess) {
            return false;
        }

        return !this.isPublicAccessPermission(route);
    }

    // Allows access when no permission service is available, but denies after logging when the
    // check throws.
    protected boolean isBusinessPermissionAccess() {
        // 业务权限验证
        if (permissionService != null) {
            try {
                return permissionService.isBusinessPermissionAccess(getSession());
            } catch (Exception e) {
                logger.error("business permission check exception", e);
                return false;
            }
        }

        return true;
    }

    protected boolean isPermissionAccess(final String route) {
        val groupTypes = this.getGroupTypes(route);
        val roleTypes = this.getRoleTypes(route);
        val roles = this.getRoles(route);

        // Session-based matching runs only when the route has at least one group type, role type
        // or role configured. With none configured the route passes here, and session presence is
        // checked separately by isAuthAccess.
        if (CollectionUtils.isNotEmpty(groupTypes) || CollectionUtils.isNotEmpty(roleTypes) || CollectionUtils.isNotEmpty(roles)) {

            // The full Permission annotations collected for the route are handed to
            // UserInfo.checkPermission together with the session.
            if (UserInfo.checkPermission(this.getSession(), getPermissions(route))) {
                return true;
            }
            return false;
        }

        return true;
    }

    // Collects Permission annotations from three places and joins them with
    // CollectionUtils.connect in this order. They are the class-level one when its route matches,
    // entries of the class-level Permissions filtered by route, and every Permission on matching
    // action methods.
    private List<Permission> getPermissions(final String route) {
        // 请求控制器对应的权限配置
        val type = this.getClass();
        val typeDeclare = EntryUtils.annotation(Permission.class, type, p -> StringUtils.equalsIgnoreCase(route, p.route())
                ? Collections.singletonList(p) : Collections.<Permission>emptyList(), Collections::emptyList);
        val typesDeclare = EntryUtils.annotation(Permissions.class, type, ps -> CollectionUtils.connect(Stream.of(ps.value())
                .filter(p -> StringUtils.equalsIgnoreCase(route, p.route())).map(Collections::singletonList)
                .collect(Collectors.toList())), Collections::emptyList);

        // 请求控制器方法对应的权限配置
        val methodDeclare = CollectionUtils.connect(Arrays.stream(type.getMethods()).filter(a -> EntryUtils.annotation(ControllerAction.class, a,
                ca -> StringUtils.equalsIgnoreCase(route, ca.value(), ca.route()), () -> false))
                .map(a -> {
                    val p = EntryUtils.annotation(Permission.class, a, Collections::singletonList, Collections::<Permission>emptyList);
                    val ps = EntryUtils.annotation(Permissions.class, a, ps2 -> CollectionUtils.connect(Stream.of(ps2.value())
                            .map(Collections::singletonList).collect(Collectors.toList())), Collections::emptyList);
                    return CollectionUtils.connect(p, ps);
                })
                .collect(Collectors.toList()));

        return CollectionUtils.connect(typeDeclare, typesDeclare, methodDeclare);
    }

    // Same collection pattern as getPermissions, flattening each annotation's groupTypes into one
    // list; isPermissionAccess only tests whether it is empty.
    private List<String> getGroupTypes(final String route) {
        // 请求控制器对应的用户组配置
        val type = this.getClass();
        val typeDeclare = EntryUtils.annotation(Permission.class, type, p -> StringUtils.equalsIgnoreCase(route, p.route())
                ? Arrays.asList(p.groupTypes()) : Collections.<String>emptyList(), Collections::emptyList);
        val typesDeclare = EntryUtils.annotation(Permissions.class, type, ps -> CollectionUtils.connect(Stream.of(ps.value())
                .filter(p -> StringUtils.equalsIgnoreCase(route, p.route())).map(p -> Arrays.asList(p.groupTypes()))
                .collect(Collectors.toList())), Collections::emptyList);

        // 请求控制器方法对应的用户组配置
        val methodDeclare = CollectionUtils.connect(Arrays.stream(type.getMethods()).filter(a -> EntryUtils.annotation(ControllerAction.class, a,
                ca -> StringUtils.equalsIgnoreCase(route, ca.value(), ca.route()), () -> false))
                .map(a -> {
                    val p = EntryUtils.<Permission, List<String>>annotation(Permission.class, a, p2 -> Arrays.asList(p2.groupTypes()), Collections::emptyList);
                    val ps = EntryUtils.<Permissions, List<String>>annotation(Permissions.class, a, ps2 -> CollectionUtils.connect(Stream.of(ps2.value())
                            .map(p2 -> Arrays.asList(p2.groupTypes())).collect(Collectors.toList())), Collections::emptyList);
                    return CollectionUtils.connect(p, ps);
                })
                .collect(Collectors.toList()));

        return CollectionUtils.connect(typeDeclare, typesDeclare, methodDeclare);
    }

    // Same collection pattern for roleTypes, used by isPermissionAccess only as an emptiness test.
    private List<String> getRoleTypes(final String route) {
        // 请求控制器对应的角色组配置
        val type = this.getClass();
        val typeDeclare = EntryUtils.annotation(Permission.class, type, p -> StringUtils.equalsIgnoreCase(route, p.route()) ? Arrays.asList(p.roleTypes()) : Collections.<String>emptyList(), Collections::emptyList);
        val typesDeclare = EntryUtils.annotation(Permissions.class, type, ps -> CollectionUtils.connect(Stream.of(ps.value())
                .filter(p -> StringUtils.equalsIgnoreCase(route, p.route())).map(p -> Arrays.asList(p.roleTypes()))
                .collect(Collectors.toList())), Collections::emptyList);

        // 请求控制器方法对应的角色组配置
        val methodDeclare = CollectionUtils.connect(Arrays.stream(type.getMethods()).filter(a -> EntryUtils.annotation(ControllerAction.class, a,
                ca -> StringUtils.equalsIgnoreCase(route, ca.value(), ca.route()), () -> false))
                .map(a -> {
                    val p = EntryUtils.<Permission, List<String>>annotation(Permission.class, a, p2 -> Arrays.asList(p2.roleTypes()), Collections::emptyList);
                    val ps = EntryUtils.<Permissions, List<String>>annotation(Permissions.class, a, ps2 -> CollectionUtils.connect(Stream.of(ps2.value())
                            .map(p2 -> Arrays.asList(p2.roleTypes())).collect(Collectors.toList())), Collections::emptyList);
                    return CollectionUtils.connect(p, ps);
                })
                .collect(Collectors.toList()));

        return CollectionUtils.connect(typeDeclare, typesDeclare, methodDeclare);
    }

    // Same collection pattern for roles, used by isPermissionAccess only as an emptiness test.
    private List<String> getRoles(final String route) {
        // 请求控制器对应的角色配置
        val type = this.getClass();
        val typeDeclare = EntryUtils.annotation(Permission.class, type, p -> StringUtils.equalsIgnoreCase(route, p.route()) ? Arrays.asList(p.roles()) : Collections.<String>emptyList(), Collections::emptyList);
        val typesDeclare = EntryUtils.annotation(Permissions.class, type, ps -> CollectionUtils.connect(Stream.of(ps.value())
                .filter(p -> StringUtils.equalsIgnoreCase(route, p.route())).map(p -> Arrays.asList(p.roles()))
                .collect(Collectors.toList())), Collections::emptyList);

        // 请求控制器方法对应的角色配置
        val methodDeclare = CollectionUtils.connect(Arrays.stream(type.getMethods()).filter(a -> EntryUtils.annotation(ControllerAction.class, a,
                ca -> StringUtils.equalsIgnoreCase(route, ca.value(), ca.route()), () -> false))
                .map(a -> {
                    val p = EntryUtils.<Permission, List<String>>annotation(Permission.class, a, p2 -> Arrays.asList(p2.roles()), Collections::emptyList);
                    val ps = EntryUtils.<Permissions, List<String>>annotation(Permissions.class, a, ps2 -> CollectionUtils.connect(Stream.of(ps2.value())
                            .map(p2 -> Arrays.asList(p2.roles())).collect(Collectors.toList())), Collections::emptyList);
                    return CollectionUtils.connect(p, ps);
                })
                .collect(Collectors.toList()));

        return CollectionUtils.connect(typeDeclare, typesDeclare, methodDeclare);
    }

    // When actions are configured, a missing permission service denies access; a route with no
    // actions passes this check.
    protected boolean isPermissionActions(final String route) {
        val actions = getActions(route);
        if (CollectionUtils.isNotEmpty(actions)) {
            // 必须指定操作
            return permissionService != null && permissionService.isActionPermissionAccess(actions, this.getSession());
        }

        return true;
    }

    // Gathers actions from the same three sources as getPermissions. It streams the Permissions
    // array with Arrays.stream where the other collectors use Stream.of, with the same effect.
    private List<String> getActions(final String route) {
        // 请求控制器对应的操作配置
        val type = this.getClass();
        val typeDeclare = EntryUtils.annotation(Permission.class, type, p -> StringUtils.equalsIgnoreCase(route, p.route()) ? Arrays.asList(p.actions()) : Collections.<String>emptyList(), Collections::emptyList);
        val typesDeclare = EntryUtils.annotation(Permissions.class, type, ps -> CollectionUtils.connect(Arrays.stream(ps.value())
                .filter(p -> StringUtils.equalsIgnoreCase(route, p.route())).map(p -> Arrays.asList(p.actions()))
                .collect(Collectors.toList())), Collections::emptyList);

        // 请求控制器方法对应的操作配置
        val methodDeclare = CollectionUtils.connect(Arrays.stream(type.getMethods()).filter(a -> EntryUtils.annotation(ControllerAction.class, a,
                ca -> StringUtils.equalsIgnoreCase(route, ca.value(), ca.route()), () -> false))
                .map(a -> {
                    val p = EntryUtils.<Permission, List<String>>annotation(Permission.class, a, p2 -> Arrays.asList(p2.actions()), Collections::emptyList);
                    val ps = EntryUtils.<Permissions, List<String>>annotation(Permissions.class, a, ps2 -> CollectionUtils.connect(Arrays.stream(ps2.value())
                            .map(p2 -> Arrays.asList(p2.actions())).collect(Collectors.toList())), Collections::emptyList);
                    return CollectionUtils.connect(p, ps);
                })
                .collect(Collectors.toList()));

        return CollectionUtils.connect(typeDeclare, typesDeclare, methodDeclare);
    }

    // Authenticated here means only that a session exists.
    protected boolean isAuthAccess() {
        return this.getSession().isPresent();
    }

    // Returns the values of conditions whose type names an entity primary key field, dropping
    // conditions with an empty type or value. For example, with a single key field "id",
    // conditions {type "ID", value "7"} and {type "name", value "x"} yield ["7"]. A null or empty
    // list gives an empty result.
    protected List<String> getEntryIds(List<ReqCondition> conditions) {
        if (!CollectionUtils.isEmpty(conditions)) {
            List<String> pks;
            val type = getEntityType();
            if (type == null) {
                pks = Collections.singletonList("id");
            } else {
                // Key names come from the entity's primary key fields; when the entity type cannot
                // be resolved the key is assumed to be named "id".
                pks = EntityUtils.getPrimaryKeyFields(type).stream()
                        .map(Field::getName).collect(Collectors.toList());
            }
            return conditions.stream()
                    .filter(a -> {
                        String conditionType;
                        return !StringUtils.isEmpty((conditionType = a.getType())) && !StringUtils.isEmpty(a.getValue())
                                && StringUtils.equalsIgnoreCase(conditionType, pks);
                    })
                    .map(ReqCondition::getValue)
                    .collect(Collectors.toList());
        }

        return Collections.emptyList();
    }

    // Adds a deleteStatus=false condition so listing, selectlist and paging exclude deleted rows.
    // For example, conditions [name=a] become [name=a, deleteStatus=false], and a request model
    // with an empty list yields only the deleteStatus condition.
    protected List<ReqCondition> wrapAvailableConditions(ReqModel<TModel> reqModel) {
        List<ReqCondition> conditions = null;
        List<ReqCondition> availableConditions = Collections.singletonList(new ReqCondition("deleteStatus", "false"));
        if (reqModel != null && CollectionUtils.isEmpty(conditions = reqModel.getConditions())) {
            return availableConditions;
        }

        return CollectionUtils.connect(conditions, availableConditions);
    }

    // Jackson's TypeReference normally reports the type argument captured from its subclass
    // declaration, which here is always BaseEntry. Overriding getType lets one class carry any
    // runtime Type, such as a handler's List<Foo> parameter.
    public static class ParametricTypeReference extends TypeReference<BaseEntry> {
        private final Type _type;

        public ParametricTypeReference(Type type) {
            this._type = type;
        }

        public Type getType() {
            return _type;
        }
    }

    // Saves a record only when both the access record service and an AccessRecord are present,
    // passing the request, the result about to be returned and the user or null. The result itself
    // is returned unchanged either way.
    private Object saveAccessRecordAndReturn(Optional<AccessRecord> accessRecord, Object result) {
        if (accessRecordService != null && accessRecord.isPresent()) {
            AccessRecordUtils.saveAccessRecord(accessRecordService, accessRecord.get(), request, result, getSession().orElse(null));
        }

        return result;
    }
}

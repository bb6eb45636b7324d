/*
 * Provides generic create, read, update, disable, remove, count, paging and sum operations over
 * one entity type through its DAO, with the entity, model and view-model classes read back by
 * reflection from the concrete subclass's type arguments. Writes map an incoming model or entry
 * onto an entity and stamp audit fields from the current session. When asked, they also stamp
 * permission fields, while reads merge permission conditions from IPermissionService into the
 * caller's conditions. Batch writes and removals go through doTransaction, which commits only on a
 * successful ProcessResult. Most methods log failures and answer false, empty or an empty list
 * rather than throwing. The protected REST helpers call other services through a shared load
 * balancer.
 */
package com.briroria.quicker.service;

import com.alibaba.fastjson.TypeReference;
import com.briroria.quicker.base.Action;
import com.briroria.quicker.base.KeyValuePair;
import com.briroria.quicker.base.ProcessResult;
import com.briroria.quicker.base.web.RestResultStatus;
import com.briroria.quicker.data.QueryFieldInfo;
import com.briroria.quicker.data.jpa.BaseEntity;
import com.briroria.quicker.data.jpa.IDao;
import com.briroria.quicker.data.jpa.service.IPermissionService;
import com.briroria.quicker.data.jpa.utils.EntityUtils;
import com.briroria.quicker.data.jpa.utils.PagingUtils;
import com.briroria.quicker.data.jpa.utils.QueryUtils;
import com.briroria.quicker.domain.BaseEntry;
import com.briroria.quicker.domain.BaseModel;
import com.briroria.quicker.domain.security.UserInfo;
import com.briroria.quicker.domain.web.PagingEntry;
import com.briroria.quicker.domain.web.ReqCondition;
import com.briroria.quicker.domain.web.RestResult;
import com.briroria.quicker.utils.CollectionUtils;
import com.briroria.quicker.utils.EncryptUtils;
import com.briroria.quicker.utils.EntryUtils;
import com.briroria.quicker.utils.StringUtils;
import lombok.val;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * 基础服务类
 */
public class BaseService<TEntity extends BaseEntity, TModel extends BaseModel, TViewModel extends BaseModel, TDao extends IDao<TEntity>> implements IService<TEntity, TModel, TViewModel, TDao> {

    /**
     * GENERIC_PARAM_COUNT must equal the number of type arguments found on the subclass's direct
     * superclass, or every type lookup throws. The three indexes pick the entity, model and
     * view-model arguments in declaration order. The DAO argument at index 3 is never read by
     * index.
     */
    private static final int GENERIC_PARAM_COUNT = 4;
    private static final int GENERIC_PARAM_INDEX_ENTITY = 0;
    private static final int GENERIC_PARAM_INDEX_MODEL = 1;
    private static final int GENERIC_PARAM_INDEX_VIEWMODEL = 2;

    /**
     * Created in the constructor from getClass(), so log lines carry the name of the concrete
     * subclass rather than BaseService.
     */
    protected final Logger logger;

    /**
     * Key used to AES-encode applicationName into the x-forwarded-service header of
     * service-to-service calls. Empty when the property is absent: there is no built-in key.
     */
    @Value("${server.secret.key:}")
    protected String secretKey;

    /**
     * Defaults to an empty string when the property is absent. This is the plain text that both
     * sendServiceRest overloads AES-encode into the x-forwarded-service header.
     */
    @Value("${spring.application.name:}")
    protected String applicationName;

    /**
     * Injected by the subclass's concrete DAO type and used by every method that takes no DAO
     * parameter. The deprecated overloads that take a DAO argument hide this field inside their
     * bodies.
     */
    @Autowired
    protected TDao dao;

    /**
     * Used only by doTransaction to begin, commit and roll back programmatic transactions.
     */
    @Autowired
    protected PlatformTransactionManager transactionManager;

    /**
     * Static, so one LoadBalancerClient is shared by all BaseService instances of every subclass.
     * getServiceUri fills it from the Spring context the first time a service URI is needed.
     */
    protected static LoadBalancerClient loadBalancer;

    /**
     * Looked up from the Spring context when the object is constructed rather than injected. Every
     * use below is guarded by a null check, so when this field is null all permission stamping and
     * permission conditions are skipped.
     */
    protected final IPermissionService permissionService = SpringContext.getBean(IPermissionService.class);

    /**
     * Client used by sendRest and both sendServiceRest overloads to post requests and decode
     * RestResult responses.
     */
    protected @Autowired
    IRestClient restClient;

    /**
     * Only the logger is set here. Spring fills the field-injected dao, transactionManager and
     * restClient after construction, so the constructor must not use them.
     */
    public BaseService() {
        this.logger = LoggerFactory.getLogger(getClass());
    }

    /**
     * Cache of the concrete subclass's type arguments, filled lazily by initGenericTypes on the
     * first type lookup and reused by every later lookup.
     */
    private Type[] genericTypes;

    /**
     * Each call asks SessionHandler again. The write methods call this more than once, once for
     * the audit user and once for permission fields, and each call sees whatever session is
     * current at that moment.
     */
    @Override
    public Optional<UserInfo> getSession() {
        return SessionHandler.getSession();
    }

    /**
     * The short add overloads all end in the six-argument add with ignoreEmpty true and
     * usePermission true unless passed. A missing setter, includes or excludes is passed down as
     * null.
     */
    @Override
    public boolean add(TModel model) {
        return add(model, null, true, null, null, true);
    }

    @Override
    public boolean add(TModel model, boolean usePermission) {
        return add(model, null, true, null, null, usePermission);
    }

    @Override
    public boolean add(TModel model, List<String> includes, List<String> excludes) {
        return add(model, null, true, includes, excludes, true);
    }

    @Override
    public boolean add(TModel model, Consumer<TEntity> setter) {
        return add(model, setter, true, null, null, true);
    }

    @Override
    public boolean add(@NotNull TModel model,
                       Consumer<TEntity> setter,
                       List<String> includes,
                       List<String> excludes) {
        return add(model, setter, true, includes, excludes, true);
    }

    @Override
    public boolean add(@NotNull TModel model,
                       Consumer<TEntity> setter,
                       boolean ignoreEmpty,
                       List<String> includes,
                       List<String> excludes,
                       boolean usePermission) {
        // Runs before the try, so a null model throws NullPointerException to the caller instead
        // of returning false.
        Objects.requireNonNull(model,"模型对象不能为NULL");
        logger.debug(String.format("添加处理, model:%s, ignoreEmpty:%s, includes:%s, excludes:%s, usePermission:%s",
                EntryUtils.getEntryInfo(model),
                ignoreEmpty,
                EntryUtils.getEntryInfo(includes),
                EntryUtils.getEntryInfo(excludes),
                usePermission));
        // Resolved outside the try: if the subclass's type arguments cannot be read,
        // IllegalArgumentException reaches the caller instead of a false result.
        val entityType = getEntityType();
        // Always holds id, createBy, createTime, updateBy and updateTime plus the caller's
        // excludes, so mapping never copies the key or these audit fields from the model.
        val allExcludes = getExcludeFieldNames(excludes);
        try {
            // Builds an entity of the resolved type from the model, passing along the setter,
            // ignoreEmpty and includes. A null result ends the add with false and nothing saved.
            TEntity entity = model.mapping(entityType, setter, ignoreEmpty, includes, allExcludes);
            if (entity == null) return false;
            // One Date is shared, so createTime and updateTime are equal on a new record.
            val now = new Date();
            EntityUtils.setCreateTime(entity, now);
            EntityUtils.setUpdateTime(entity, now);
            // Without a session the creator id and name keep whatever mapping left there, and no
            // error is raised.
            getSession().ifPresent(user -> {
                EntityUtils.setCreateBy(entity, user.getId());
                EntityUtils.setCreateName(entity, user.getName());
            });
            // The session is passed as an Optional, so the permission service also receives the
            // empty case and decides what to stamp.
            if (usePermission && permissionService != null) {
                permissionService.setPermissionField(entity, getSession());
            }
            // Success means only that save returned a non-null entity. A save that throws is
            // caught below and reported as false.
            return dao.save(entity) != null;
        } catch (Exception e) {
            logger.error("添加数据处理异常, entityType:{}, model:{}, includes:{}, excludes:{}",
                    entityType.getName(),
                    EntryUtils.getEntryInfo(model),
                    EntryUtils.getEntryInfo(includes),
                    EntryUtils.getEntryInfo(allExcludes),
                    e);
            return false;
        }
    }

    @Override
    public Optional<TViewModel> addAndGet(TModel model) {
        // The default getter maps the saved entity, now carrying its stored key and audit values,
        // to the view-model type resolved from the class's type arguments.
        return addAndGet(model, null, m -> m.mapping(getViewModelType()), true, null, null, true);
    }

    @Override
    public Optional<TViewModel> addAndGet(TModel model, boolean usePermission) {
        return addAndGet(model, null, m -> m.mapping(getViewModelType()), true, null, null, usePermission);
    }

    /**
     * Same steps as add, but the caller's getter turns the saved entity into the output. An
     * exception from the getter is caught like a save failure and gives an empty result.
     */
    @Override
    public <TIn extends BaseModel, TOut extends BaseModel> Optional<TOut> addAndGet(@NotNull TIn model,
                                                                                    Consumer<TEntity> setter,
                                                                                    Function<TEntity, TOut> getter,
                                                                                    boolean ignoreEmpty,
                                                                                    List<String> includes,
                                                                                    List<String> excludes,
                                                                                    boolean usePermission) {
        Objects.requireNonNull(model,"模型对象不能为NULL");
        // Unlike in add, a null getter is rejected up front, since this overload has no default
        // mapping to fall back on.
        Objects.requireNonNull(getter,"输出模型映射处理不能为NULL");
        logger.debug(String.format("添加并返回处理, model:%s, ignoreEmpty:%s, includes:%s, excludes:%s, usePermission:%s",
                EntryUtils.getEntryInfo(model),
                ignoreEmpty,
                EntryUtils.getEntryInfo(includes),
                EntryUtils.getEntryInfo(excludes),
                usePermission));
        val entityType = getEntityType();
        val allExcludes = getExcludeFieldNames(excludes);
        try {
            TEntity entity = model.mapping(entityType, setter, ignoreEmpty, includes, allExcludes);
            if (entity == null) return Optional.empty();
            val now = new Date();
            EntityUtils.setCreateTime(entity, now);
            EntityUtils.setUpdateTime(entity, now);
            getSession().ifPresent(user -> {
                EntityUtils.setCreateBy(entity, user.getId());
                EntityUtils.setCreateName(entity, user.getName());
            });
            if (usePermission && permissionService != null) {
                permissionService.setPermissionField(entity, getSession());
            }
            // A null from save skips the getter and falls through to the empty result after the
            // try.
            val entityAdded = dao.save(entity);
            if (entityAdded != null) {
                return Optional.of(getter.apply(entityAdded));
            }
        } catch (Exception e) {
            logger.error("添加并返回数据处理异常, entityType:{}, model:{}, includes:{}, excludes:{}",
                    entityType.getName(),
                    EntryUtils.getEntryInfo(model),
                    EntryUtils.getEntryInfo(includes),
                    EntryUtils.getEntryInfo(allExcludes),
                    e);
        }
        return Optional.empty();
    }

    /**
     * The deprecated add overloads take the entity class and DAO explicitly instead of the class's
     * own. Unless passed, they use ignoreEmpty true and usePermission true.
     */
    @Deprecated
    public <TEntity extends BaseEntity, TDao extends IDao<TEntity>, TModel extends BaseModel> boolean add(
            Class<TEntity> entityType,
            TDao dao,
            TModel model) {
        return add(entityType, dao, model, null, true, null, null, true);
    }

    @Deprecated
    public <TEntity extends BaseEntity, TDao extends IDao<TEntity>, TModel extends BaseModel> boolean add(
            Class<TEntity> entityType,
            TDao dao,
            TModel model,
            boolean ignoreEmpty,
            List<String> includes,
            List<String> excludes) {
        return add(entityType, dao, model, null, ignoreEmpty, includes, excludes, true);
    }

    @Deprecated
    public <TEntity extends BaseEntity, TDao extends IDao<TEntity>, TModel extends BaseModel> boolean add(
            Class<TEntity> entityType,
            TDao dao,
            TModel model,
            Consumer<TEntity> setter) {
        return add(entityType, dao, model, setter, true, null, null, true);
    }

    /**
     * Follows the instance add step for step, but with the passed class and DAO. It never calls
     * getEntityType, so it works even when the subclass's type arguments cannot be read.
     */
    @Deprecated
    public <TEntity extends BaseEntity, TDao extends IDao<TEntity>, TModel extends BaseModel> boolean add(
            Class<TEntity> entityType,
            TDao dao,
            TModel model,
            Consumer<TEntity> setter,
            boolean ignoreEmpty,
            List<String> includes,
            List<String> excludes,
            boolean usePermission) {
        // These three checks run outside the try, so a null class, DAO or model throws
        // NullPointerException rather than returning false.
        Objects.requireNonNull(entityType,"实体类型不能为NULL");
        Objects.requireNonNull(dao,"DAO对象不能为NULL");
        Objects.requireNonNull(model,"Model对象不能为NULL");
        val allExcludes = getExcludeFieldNames(excludes);
        try {
            TEntity entity = model.mapping(entityType, setter, ignoreEmpty, includes, allExcludes);
            if (entity == null) return false;
            val now = new Date();
            EntityUtils.setCreateTime(entity, now);
            EntityUtils.setUpdateTime(entity, now);
            getSession().ifPresent(user -> {
                EntityUtils.setCreateBy(entity, user.getId());
                EntityUtils.setCreateName(entity, user.getName());
            });
            if (usePermission && permissionService != null) {
                permissionService.setPermissionField(entity, getSession());
            }
            return dao.save(entity) != null;
        } catch (Exception e) {
            logger.error("添加数据处理异常, entityType:{}, model:{}",
                    entityType.getName(),
                    EntryUtils.getEntryInfo(model),
                    e);
            return false;
        }
    }

    /**
     * The model edit overloads fill in a null setter where none is given, a null done callback,
     * ignoreEmpty true, and usePermission true unless passed. All of them end in the
     * seven-argument edit below.
     */
    @Override
    public boolean edit(TModel model) {
        return edit(model, null, null, true, null, null, true);
    }

    @Override
    public boolean edit(TModel model, boolean usePermission) {
        return edit(model, null, null, true, null, null, usePermission);
    }

    @Override
    public boolean edit(TModel model, List<String> includes, List<String> excludes) {
        return edit(model, null, null, true, includes, excludes, true);
    }

    @Override
    public boolean edit(TModel model, Consumer<TEntity> setter) {
        return edit(model, setter, null, true, null, null, true);
    }

    @Override
    public boolean edit(TModel model, Consumer<TEntity> setter, List<String> includes, List<String> excludes) {
        return edit(model, setter, null, true, includes, excludes, true);
    }

    @Override
    public boolean edit(TModel model, Consumer<TEntity> setter, List<String> includes, List<String> excludes, boolean usePermission) {
        return edit(model, setter, null, true, includes, excludes, usePermission);
    }

    /**
     * The entry overloads use the same defaults as the model ones and end in the same
     * seven-argument edit. Any BaseEntry whose primary key can be read through the entity type is
     * accepted.
     */
    @Override
    public <TEntry extends BaseEntry> boolean edit(TEntry entry) {
        return edit(entry, null, null, true, null, null, true);
    }

    @Override
    public <TEntry extends BaseEntry> boolean edit(TEntry entry, boolean usePermission) {
        return edit(entry, null, null, true, null, null, usePermission);
    }

    @Override
    public <TEntry extends BaseEntry> boolean edit(TEntry entry, List<String> includes, List<String> excludes) {
        return edit(entry, null, null, true, includes, excludes, true);
    }

    @Override
    public <TEntry extends BaseEntry> boolean edit(TEntry entry, Consumer<TEntity> setter) {
        return edit(entry, setter, null, true, null, null, true);
    }

    @Override
    public <TEntry extends BaseEntry> boolean edit(TEntry entry, Consumer<TEntity> setter, List<String> includes, List<String> excludes) {
        return edit(entry, setter, null, true, includes, excludes, true);
    }

    @Override
    public <TEntry extends BaseEntry> boolean edit(TEntry entry, Consumer<TEntity> setter, List<String> includes, List<String> excludes, boolean usePermission) {
        return edit(entry, setter, null, true, includes, excludes, usePermission);
    }

    /**
     * 修改数据
     *
     * @param model         模型/入参实体
     * @param setter        公共属性设置虚拟函数
     * @param done          完成处理虚拟函数
     * @param ignoreEmpty   空对象忽略设置
     * @param includes      仅处理属性列表
     * @param excludes      除外处理属性列表
     * @param usePermission 使用权限控制
     * @return 修改结果
     */
    @Override
    public <TModel extends BaseEntry> boolean edit(@NotNull TModel model,
                                                   Consumer<TEntity> setter,
                                                   Consumer<TEntity> done,
                                                   boolean ignoreEmpty,
                                                   List<String> includes,
                                                   List<String> excludes,
                                                   boolean usePermission) {
        // Throws before the try, so a null model is never reported as a plain false.
        Objects.requireNonNull(model,"Model对象不能为NULL");
        logger.debug(String.format("修改数据, model:%s, ignoreEmpty:%s, includes:%s, excludes:%s, usePermission:%s",
                EntryUtils.getEntryInfo(model),
                ignoreEmpty,
                EntryUtils.getEntryInfo(includes),
                EntryUtils.getEntryInfo(excludes),
                usePermission));
        val entityType = getEntityType();
        // The key is read from the model through the entity type's primary key. An empty key
        // returns false before any query, so edit only changes existing records and never inserts.
        val id = EntityUtils.getPrimaryKeyValue(entityType, model);
        if (StringUtils.isEmpty(id)) {
            return false;
        }
        // Carries the saved entity out of the lambda. It stays null when no record matches, when
        // save returns null, or when anything in the try throws.
        val reference = new AtomicReference<TEntity>();
        try {
            Optional<TEntity> optionalTEntity;
            // With permission, the record is fetched by an id condition merged with permission
            // conditions, so a record outside the user's scope is not found and the edit returns
            // false. Without a session the merged list is just the id condition.
            if (usePermission && permissionService != null) {
                optionalTEntity = dao.getEntity(getConditionsWithPermission(entityType,
                        Collections.singletonList(new ReqCondition("id", id)),
                        usePermission));
            } else {
                optionalTEntity = dao.findById(id);
            }
            optionalTEntity.ifPresent(entity -> {
                // The five base fields are always excluded, so clone cannot copy the primary key
                // or the creation and update audit values from the model.
                val allExcludes = getExcludeFieldNames(excludes);
                EntryUtils.clone(model, entity, setter, ignoreEmpty, includes, allExcludes, 0, false);
                // Stamped after clone, so the new time and the session's id and name replace
                // anything the setter wrote to updateTime, updateBy and updateName.
                EntityUtils.setUpdateTime(entity, new Date());
                getSession().ifPresent(user -> {
                    EntityUtils.setUpdateBy(entity, user.getId());
                    EntityUtils.setUpdateName(entity, user.getName());
                });
                // Whatever save returns becomes the result. A null return makes edit report false
                // even though the record was found.
                reference.set(dao.save(entity));
            });
        } catch (Exception e) {
            logger.error("修改数据处理异常, entityType:{}, model:{}, usePermission:{}, includes:{}, excludes:{}",
                    entityType.getName(),
                    EntryUtils.getEntryInfo(model),
                    usePermission,
                    EntryUtils.getEntryInfo(includes),
                    EntryUtils.getEntryInfo(excludes),
                    e);
        }
        // done also runs when the edit failed, and then receives null. Its own exceptions are
        // logged and do not change the returned result.
        if (done != null) {
            try {
                done.accept(reference.get());
            } catch (Exception e) {
                logger.error("修改数据处理完成, 附加处理异常, entityType:{}, entity:{}",
                        entityType.getName(),
                        EntryUtils.getEntryInfo(reference.get()));
            }
        }
        // True exactly when a record was found, cloned and saved with a non-null return from save.
        return reference.get() != null;
    }

    /**
     * The setter passed down stamps the update time and writes the user's name into updateBy. The
     * target method then sets updateBy again from the session after cloning.
     */
    @Deprecated
    public <TEntity extends BaseEntity, TDao extends IDao<TEntity>, TModel extends BaseModel> boolean edit(
            @NotNull Class<TEntity> entityType,
            @NotNull TDao dao,
            TModel model) {
        return edit(entityType, dao, model, entity -> {
            EntityUtils.setUpdateTime(entity, new Date());
            getSession().ifPresent(user -> EntityUtils.setUpdateBy(entity, user.getName()));
        }, true, null, null);
    }

    /**
     * Same setter as the deprecated overload, but the caller chooses ignoreEmpty, includes and
     * excludes.
     */
    public <TEntity extends BaseEntity, TDao extends IDao<TEntity>, TModel extends BaseModel> boolean edit(
            @NotNull Class<TEntity> entityType,
            @NotNull TDao dao,
            TModel model,
            boolean ignoreEmpty,
            List<String> includes,
            List<String> excludes) {
        return edit(entityType, dao, model, entity -> {
            EntityUtils.setUpdateTime(entity, new Date());
            getSession().ifPresent(user -> EntityUtils.setUpdateBy(entity, user.getName()));
        }, ignoreEmpty, includes, excludes);
    }

    public <TEntity extends BaseEntity, TDao extends IDao<TEntity>, TModel extends BaseModel> boolean edit(
            @NotNull Class<TEntity> entityType,
            @NotNull TDao dao,
            TModel model,
            Consumer<TEntity> setter) {
        return edit(entityType, dao, model, setter, true, null, null);
    }

    /**
     * Loads the record by primary key only, with no permission conditions. Here updateTime changes
     * only if the setter sets it.
     */
    public <TEntity extends BaseEntity, TDao extends IDao<TEntity>, TModel extends BaseModel> boolean edit(
            @NotNull Class<TEntity> entityType,
            @NotNull TDao dao,
            TModel model,
            Consumer<TEntity> setter,
            boolean ignoreEmpty,
            List<String> includes,
            List<String> excludes) {
        Objects.requireNonNull(entityType, "实体类型不能为NULL");
        Objects.requireNonNull(dao, "DAO对象不能为NULL");
        Objects.requireNonNull(model, "Model对象不能为NULL");
        // An empty primary key returns false before the DAO is queried.
        val id = EntityUtils.getPrimaryKeyValue(entityType, model);
        if (StringUtils.isEmpty(id)) {
            return false;
        }
        // Starts false. It is set only after save is called, so a missing record or an exception
        // leaves the result false.
        val resultRef = new AtomicBoolean();
        val allExcludes = getExcludeFieldNames(excludes);
        try {
            dao.findById(id).ifPresent(entity -> {
                EntryUtils.clone(model, entity, setter, ignoreEmpty, includes, allExcludes, 0, false);
                // After clone, a present session sets updateBy to the user id and updateName to
                // the user name.
                getSession().ifPresent(user -> {
                    EntityUtils.setUpdateBy(entity, user.getId());
                    EntityUtils.setUpdateName(entity, user.getName());
                });
                dao.save(entity);
                // Set without looking at save's return value, so the result reports that a
                // matching record was found and save did not throw.
                resultRef.set(true);
            });
        } catch (Exception e) {
            logger.error("修改数据处理异常, entityType:{}, model:{}",
                    entityType.getName(),
                    EntryUtils.getEntryInfo(model),
                    e);
        }
        return resultRef.get();
    }

    /**
     * A null or empty varargs array returns false here, whereas the deprecated varargs overload
     * throws IllegalArgumentException for the same input.
     */
    @Override
    public boolean active(String... ids) {
        if (ids == null || ids.length == 0) {
            return false;
        }
        return active(Arrays.asList(ids), true);
    }

    @Override
    public boolean active(List<String> ids) {
        return active(ids, true);
    }

    /**
     * 批量启用数据
     *
     * @param ids 数据ID列表
     * @return boolean 执行结果
     */
    @Override
    public boolean active(List<String> ids, boolean usePermission) {
        // A null or empty list returns false without touching the DAO.
        if (CollectionUtils.isEmpty(ids)) {
            return false;
        }
        val entityType = getEntityType();
        try {
            // The ids become a primary-key IN condition merged with permission conditions, so ids
            // that do not exist or are outside the user's scope are left out. For ids a and b
            // where only a matches, one entity is re-enabled and the call returns true.
            List<TEntity> entities = dao.getEntityList(entityType,
                    getConditionsWithPermission(entityType,
                            EntityUtils.getInPKConditions(ids), usePermission));
            // Returns false when nothing matched, including when every id is filtered out by
            // permission conditions.
            if (CollectionUtils.isEmpty(entities)) {
                return false;
            }
            // One Date is shared, so every entity in the batch gets the same update time.
            val now = new Date();
            entities.forEach(entity -> {
                // Clearing the delete flag is what re-enables a record. disable and delete set the
                // same flag to true.
                EntityUtils.setDeleteStatus(entity, false);
                EntityUtils.setUpdateTime(entity, now);
                getSession().ifPresent(user -> {
                    EntityUtils.setUpdateBy(entity, user.getId());
                    EntityUtils.setUpdateName(entity, user.getName());
                });
            });
            AtomicBoolean ref = new AtomicBoolean();
            // saveAll runs inside doTransaction, and the batch commits only when saveAll returns a
            // non-empty list. If the supplier throws, doTransaction returns empty and ref stays
            // false.
            doTransaction(() -> new ProcessResult<>(CollectionUtils.isNotEmpty(dao.saveAll(entities)))).ifPresent(result -> ref.set(result.isSuccess()));
            return ref.get();
        } catch (Exception e) {
            logger.error("启用数据处理异常, entityType:{}, ids:{}, usePermission:{}",
                    entityType.getName(),
                    EntryUtils.getEntryInfo(ids),
                    usePermission,
                    e);
            return false;
        }
    }

    /**
     * Spring's Assert.notEmpty throws IllegalArgumentException for a null or empty array.
     * Permission is off by default in these deprecated overloads, unlike the instance ones.
     */
    @Override
    @Deprecated
    public <TEntity extends BaseEntity, TDao extends IDao<TEntity>> boolean active(
            @NotNull Class<TEntity> entityType,
            @NotNull TDao dao,
            @NotEmpty String... ids) {
        org.springframework.util.Assert.notEmpty(ids, "数据ID列表不能为空");
        return active(entityType, dao, Arrays.asList(ids), false);
    }

    @Override
    @Deprecated
    public <TEntity extends BaseEntity, TDao extends IDao<TEntity>> boolean active(
            @NotNull Class<TEntity> entityType,
            @NotNull TDao dao,
            @NotEmpty List<String> ids) {
        return active(entityType, dao, ids, false);
    }

    /**
     * Loads through getEntityListByIds, which drops empty ids and merges permission conditions
     * only when usePermission is set. The update loop and transaction handling match the instance
     * active.
     */
    @Override
    @Deprecated
    public <TEntity extends BaseEntity, TDao extends IDao<TEntity>> boolean active(
            @NotNull Class<TEntity> entityType,
            @NotNull TDao dao,
            @NotEmpty List<String> ids,
            boolean usePermission) {
        Objects.requireNonNull(entityType, "实体类型不能为NULL");
        Objects.requireNonNull(dao, "DAO对象不能为NULL");
        // Throws IllegalArgumentException for a null or empty list, unlike the instance overload,
        // which returns false.
        org.springframework.util.Assert.notEmpty(ids, "数据ID列表不能为空");
        List<TEntity> entities = getEntityListByIds(entityType, dao, ids, usePermission);
        if (CollectionUtils.isEmpty(entities)) {
            return false;
        }
        // One Date is shared across the whole batch, as in the instance active.
        val now = new Date();
        val ref = new AtomicBoolean();
        entities.forEach(entity -> {
            EntityUtils.setDeleteStatus(entity, false);
            EntityUtils.setUpdateTime(entity, now);
            getSession().ifPresent(user -> {
                EntityUtils.setUpdateBy(entity, user.getId());
                EntityUtils.setUpdateName(entity, user.getName());
            });
        });
        doTransaction(() -> new ProcessResult<>(CollectionUtils.isNotEmpty(dao.saveAll(entities)))).ifPresent(result -> ref.set(result.isSuccess()));
        return ref.get();
    }

    /**
     * Null or empty varargs return false. The list overloads below default usePermission to true.
     */
    @Override
    public boolean disable(@NotEmpty String... ids) {
        if (ids == null || ids.length == 0) {
            return false;
        }
        return disable(Arrays.asList(ids), true);
    }

    @Override
    public boolean disable(@NotEmpty List<String> ids) {
        return disable(ids, true);
    }

    /**
     * 批量禁用数据
     *
     * @param ids 数据ID列表
     * @return boolean 执行结果
     */
    @Override
    public boolean disable(@NotEmpty List<String> ids, boolean usePermission) {
        // A null or empty list returns false without querying.
        if (CollectionUtils.isEmpty(ids)) {
            return false;
        }
        val entityType = getEntityType();
        try {
            // Only records matching both the id IN condition and any permission conditions are
            // disabled. The rest of the given ids are ignored without error.
            List<TEntity> entities = dao.getEntityList(entityType, getConditionsWithPermission(entityType,
                    EntityUtils.getInPKConditions(ids), usePermission));
            if (CollectionUtils.isEmpty(entities)) {
                return false;
            }
            val now = new Date();
            entities.forEach(entity -> {
                // Setting the delete flag to true is the soft delete used by delete(). The record
                // is updated through saveAll, not removed.
                EntityUtils.setDeleteStatus(entity, true);
                EntityUtils.setUpdateTime(entity, now);
                getSession().ifPresent(user -> {
                    EntityUtils.setUpdateBy(entity, user.getId());
                    EntityUtils.setUpdateName(entity, user.getName());
                });
            });
            AtomicBoolean ref = new AtomicBoolean();
            // Commits only when saveAll returns a non-empty list. A thrown exception inside the
            // supplier leaves ref false.
            doTransaction(() -> new ProcessResult<>(CollectionUtils.isNotEmpty(dao.saveAll(entities)))).ifPresent(result -> ref.set(result.isSuccess()));
            return ref.get();
        } catch (Exception e) {
            logger.error("禁用数据处理异常, entityType:{}, ids:{}, usePermission:{}",
                    entityType.getName(),
                    EntryUtils.getEntryInfo(ids),
                    usePermission,
                    e);
            return false;
        }
    }

    @Override
    @Deprecated
    public <TEntity extends BaseEntity, TDao extends IDao<TEntity>> boolean disable(
            @NotNull Class<TEntity> entityType,
            @NotNull TDao dao,
            @NotEmpty String... ids) {
        // requireNonNull rejects a null array. An empty one reaches Assert.notEmpty in the target
        // overload and throws IllegalArgumentException there.
        Objects.requireNonNull(ids);
        return disable(entityType, dao, Arrays.asList(ids), false);
    }

    @Override
    @Deprecated
    public <TEntity extends BaseEntity, TDao extends IDao<TEntity>> boolean disable(
            @NotNull Class<TEntity> entityType,
            @NotNull TDao dao,
            @NotEmpty List<String> ids) {
        return disable(entityType, dao, ids, false);
    }

    @Override
    @Deprecated
    public <TEntity extends BaseEntity, TDao extends IDao<TEntity>> boolean disable(@NotNull Class<TEntity> entityType,
                                                                                    @NotNull TDao dao,
                                                                                    @NotEmpty List<String> ids,
                                                                                    boolean usePermission) {
        Objects.requireNonNull(entityType, "实体类型不能为NULL");
        Objects.requireNonNull(dao, "DAO对象不能为NULL");
        org.springframework.util.Assert.notEmpty(ids, "数据ID列表不能为空");
        // Permission conditions are merged only when usePermission is true, and the varargs and
        // short list overloads pass false.
        List<TEntity> entities = getEntityListByIds(entityType, dao, ids, usePermission);
        if (CollectionUtils.isEmpty(entities)) {
            return false;
        }
        val ref = new AtomicBoolean();
        entities.forEach(entity -> {
            EntityUtils.setDeleteStatus(entity, true);
            // Unlike the deprecated active, each entity gets its own new Date here, so update
            // times within one batch can differ slightly.
            EntityUtils.setUpdateTime(entity, new Date());
            getSession().ifPresent(user -> {
                EntityUtils.setUpdateBy(entity, user.getId());
                EntityUtils.setUpdateName(entity, user.getName());
            });
        });
        doTransaction(() -> new ProcessResult<>(CollectionUtils.isNotEmpty(dao.saveAll(entities)))).ifPresent(result -> ref.set(result.isSuccess()));
        return ref.get();
    }

    @Override
    public boolean delete(@NotEmpty String... ids) {
        if (ids == null || ids.length == 0) {
            return false;
        }
        return delete(Arrays.asList(ids), true);
    }

    @Override
    public boolean delete(@NotEmpty List<String> ids) {
        return delete(ids, true);
    }

    /**
     * Deletion is a soft delete: it sets the delete flag through disable and keeps the record.
     * remove goes through dao.remove instead.
     */
    @Override
    public boolean delete(@NotEmpty List<String> ids, boolean usePermission) {
        return disable(ids, usePermission);
    }

    /**
     * A single-id check built on exists. An empty id returns false without a query, and a lookup
     * failure also counts as not existing.
     */
    @Override
    public boolean exist(String id) {
        if (StringUtils.isEmpty(id)) {
            return false;
        }
        return exists(Collections.singletonList(id)).stream()
                .anyMatch(KeyValuePair::getValue);
    }

    @Override
    public List<KeyValuePair<String, Boolean>> exists(String... ids) {
        // Null or empty varargs give an empty list rather than a pair per id.
        if (ids == null || ids.length == 0) {
            return Collections.emptyList();
        }
        return exists(Arrays.asList(ids));
    }

    @Override
    public List<KeyValuePair<String, Boolean>> exists(List<String> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        // Empty ids are dropped, so the result can be shorter than the input: ["a", "", "b"]
        // yields two pairs, for a and b. Each id gets its own existsById call.
        return ids.stream()
                .filter(StringUtils::isNotEmpty)
                .map(id -> {
                    val kvp = new KeyValuePair<>(id, false);
                    try {
                        // A failing check is logged and leaves this id's value false without
                        // stopping the remaining ids.
                        kvp.setValue(dao.existsById(id));
                    } catch (Exception e) {
                        logger.error(String.format("exist check error, id:%s", id), e);
                    }
                    return kvp;
                }).collect(Collectors.toList());
    }

    /**
     * An empty condition list returns false instead of counting with no conditions. Otherwise it
     * counts with permission on.
     */
    @Override
    public boolean exist(List<ReqCondition> conditions) {
        if (CollectionUtils.isEmpty(conditions)) {
            return false;
        }
        return 0 < count(conditions, true);
    }

    @Override
    public long count(List<ReqCondition> conditions) {
        return count(conditions, true);
    }

    /**
     * There is no empty-list guard and no try. The conditions, merged with permission conditions,
     * go straight to dao.count, and an IllegalStateException from the merge or a DAO error reaches
     * the caller.
     */
    @Override
    public long count(List<ReqCondition> conditions, boolean usePermission) {
        val entityType = getEntityType();
        return dao.count(entityType,
                getConditionsWithPermission(entityType, conditions, usePermission));
    }

    /**
     * One empty id rejects the whole call. Each id becomes its own id condition from QueryUtils,
     * and the list is removed with permission on.
     */
    @Override
    public boolean remove(String... ids) {
        if (ids == null || ids.length == 0 || Arrays.stream(ids).anyMatch(StringUtils::isEmpty)) {
            return false;
        }
        return remove(Arrays.stream(ids)
                .map(QueryUtils::getIdInCondition)
                .collect(Collectors.toList()), true);
    }

    @Override
    public boolean remove(List<ReqCondition> conditions) {
        return remove(conditions, true);
    }

    /**
     * Removes through dao.remove inside a transaction, so its result decides commit or rollback.
     */
    @Override
    public boolean remove(List<ReqCondition> conditions, boolean usePermission) {
        if (CollectionUtils.isEmpty(conditions)) {
            return false;
        }
        val ref = new AtomicBoolean();
        val entityType = getEntityType();
        // Permission conditions are merged inside the supplier, so a failure there is caught by
        // doTransaction, rolled back and reported as false.
        doTransaction(() -> new ProcessResult<>(dao.remove(entityType,
                getConditionsWithPermission(entityType, conditions, usePermission))))
                .ifPresent(result -> ref.set(result.isSuccess()));
        return ref.get();
    }

    /**
     * Removes by the given ids directly with dao.remove and adds no permission conditions. One
     * empty id rejects the whole call.
     */
    @Override
    public boolean removeNoCheckPermission(String... ids) {
        if (ids == null || ids.length == 0 || Arrays.stream(ids).anyMatch(StringUtils::isEmpty)) {
            return false;
        }
        // orElse turns an empty transaction result, from a thrown exception, into false.
        return doTransaction(() -> new ProcessResult<>(dao.remove(Arrays.asList(ids)))).orElse(new ProcessResult<>(false)).isSuccess();
    }

    /**
     * Reads by id with no permission flag and no permission conditions. An empty id or a DAO
     * failure gives an empty Optional.
     */
    @Override
    public Optional<TEntity> getEntity(String id) {
        if (StringUtils.isNotEmpty(id)) {
            try {
                return dao.getEntity(id);
            } catch (Exception e) {
                logger.error("取得实体对象处理异常, id:{}", id, e);
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<TEntity> getEntity(List<ReqCondition> conditions) {
        return getEntity(conditions, true);
    }

    /**
     * Empty or null conditions give an empty result without querying. An IllegalStateException
     * from the permission merge is caught here too.
     */
    @Override
    public Optional<TEntity> getEntity(List<ReqCondition> conditions, boolean usePermission) {
        if (CollectionUtils.isNotEmpty(conditions)) {
            try {
                return dao.getEntity(getConditionsWithPermission(getEntityType(), conditions, usePermission));
            } catch (Exception e) {
                logger.error("取得实体对象处理异常, conditions:{}, usePermission:{}", conditions, usePermission, e);
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<TViewModel> get(String id) {
        return get(id, null, true);
    }

    @Override
    public Optional<TViewModel> get(String id, boolean usePermission) {
        return get(id, null, usePermission);
    }

    /**
     * A null mapper falls back to mapping the entity to the view-model type. An empty id returns
     * empty before any type lookup.
     */
    @Override
    public Optional<TViewModel> get(String id, Function<TEntity, TViewModel> mapper, boolean usePermission) {
        if (StringUtils.isEmpty(id)) {
            return Optional.empty();
        }
        val entityType = getEntityType();
        val viewModelType = getViewModelType();
        // Needed because the findById lambda cannot assign a local variable. The permission branch
        // returns dao.get's answer directly without it.
        AtomicReference<Optional<TViewModel>> ref = new AtomicReference<>(Optional.empty());
        try {
            // With permission, the lookup becomes a specification built from an id condition
            // merged with permission conditions, so an out-of-scope id yields empty.
            if (usePermission && permissionService != null) {
                return dao.get(QueryUtils.getSpecification(entityType,
                        getConditionsWithPermission(entityType, EntityUtils.getIdConditions(id), usePermission)),
                        mapper == null ? entity -> entity.mapping(viewModelType) : mapper);
            } else {
                dao.findById(id)
                        .ifPresent(entity ->
                                ref.set(Optional.of(mapper == null ? entity.mapping(viewModelType) : mapper.apply(entity))));
            }
        } catch (Exception e) {
            logger.error("取得数据处理异常, entityType:{}, viewModelType:{}, id:{}, usePermission:{}",
                    entityType.getName(),
                    viewModelType.getName(),
                    id,
                    usePermission,
                    e);
        }
        return ref.get();
    }

    /**
     * Spring's Assert throws IllegalArgumentException before the try for a null result type or an
     * id that is null, empty or only whitespace. A null mapper maps the entity straight to
     * resultType.
     */
    public <TResult extends BaseEntry> Optional<TResult> get(@NotNull Class<TResult> resultType,
                                                             @NotEmpty String id,
                                                             Function<TEntity, TResult> mapper,
                                                             boolean usePermission) {
        org.springframework.util.Assert.notNull(resultType, "未指定结果类型");
        org.springframework.util.Assert.hasText(id, "未指定主键值");
        val entityType = getEntityType();
        try {
            if (usePermission && permissionService != null) {
                return dao.get(QueryUtils.getSpecification(entityType,
                        getConditionsWithPermission(entityType, EntityUtils.getIdConditions(id), usePermission)),
                        mapper == null ? entity -> entity.mapping(resultType) : mapper);
            } else {
                // Without permission this is a plain primary-key lookup whose Optional is mapped
                // in place. An absent record stays empty.
                return dao.findById(id)
                        .map(entity -> mapper == null ? entity.mapping(resultType) : mapper.apply(entity));
            }
        } catch (Exception e) {
            logger.error("取得数据处理异常, entityType:{}, resultType:{}, id:{}, usePermission:{}",
                    entityType.getName(),
                    resultType.getName(),
                    id,
                    usePermission,
                    e);
        }
        return Optional.empty();
    }

    @Override
    public Optional<TViewModel> get(List<ReqCondition> conditions) {
        return get(conditions, null, true);
    }

    @Override
    public Optional<TViewModel> get(List<ReqCondition> conditions, boolean usePermission) {
        return get(conditions, null, usePermission);
    }

    @Override

    public Optional<TViewModel> get(List<ReqCondition> conditions, Function<TEntity, TViewModel> mapper) {
        return get(conditions, mapper, true);
    }

    /**
     * Empty or null conditions return empty. Otherwise the merged conditions are handed to dao.get
     * with the mapper or the default view-model mapping.
     */
    @Override
    public Optional<TViewModel> get(List<ReqCondition> conditions, Function<TEntity, TViewModel> mapper, boolean usePermission) {
        if (CollectionUtils.isEmpty(conditions)) {
            return Optional.empty();
        }
        val entityType = getEntityType();
        val viewModelType = getViewModelType();
        try {
            return dao.get(getConditionsWithPermission(entityType, conditions, usePermission),
                    mapper == null ? entity -> entity.mapping(viewModelType) : mapper);
        } catch (Exception e) {
            logger.error("取得数据处理异常, entityType:{}, viewModelType:{}, conditions:{}, usePermission:{}",
                    entityType.getName(),
                    viewModelType.getName(),
                    EntryUtils.getEntryInfo(conditions),
                    usePermission,
                    e);
        }
        return Optional.empty();
    }

    /**
     * Returns the view model itself, not an Optional, and null on any failure.
     */
    @Deprecated
    public <TEntity extends BaseEntity, TViewModel extends BaseModel, TDao extends IDao<TEntity>, TModel extends BaseModel> TViewModel get(
            @NotNull Class<TViewModel> viewModelType,
            @NotNull TDao dao,
            @NotNull String id) {
        return get(dao, id, entity -> entity.mapping(viewModelType));
    }

    /**
     * Uses the passed DAO, not the class's own, and adds no permission conditions.
     */
    @Deprecated
    public <TEntity extends BaseEntity, TViewModel extends BaseModel, TDao extends IDao<TEntity>, TModel extends BaseModel> TViewModel get(
            @NotNull TDao dao,
            @NotNull String id,
            @NotNull Function<TEntity, TViewModel> mapper) {
        try {
            return dao.get(id, entity -> mapper.apply(entity));
        } catch (Exception e) {
            logger.error(String.format("数据取得失败, id:%s", id), e);
            return null;
        }
    }

    @Override
    public List<TEntity> getEntities(List<ReqCondition> conditions) {
        return getEntities(conditions, true);
    }

    /**
     * Empty or null conditions return the shared empty list without querying. A failure logs and
     * returns the same empty list.
     */
    @Override
    public List<TEntity> getEntities(List<ReqCondition> conditions, boolean usePermission) {
        if (CollectionUtils.isNotEmpty(conditions)) {
            val entityType = getEntityType();
            try {
                return dao.getEntityList(entityType, getConditionsWithPermission(entityType, conditions, usePermission));
            } catch (Exception e) {
                logger.error("取得实体列表处理异常, entityType:{}, conditions:{}, usePermission:{}",
                        entityType.getName(),
                        EntryUtils.getEntryInfo(conditions),
                        usePermission,
                        e);
            }
        }
        return Collections.emptyList();
    }

    /**
     * This overload defaults usePermission to false, unlike get, count and getEntities, which
     * default to true.
     */
    @Override
    public List<TViewModel> getList(List<ReqCondition> conditions) {
        return getList(conditions, m -> m.mapping(getViewModelType()), false);
    }

    @Override
    public List<TViewModel> getList(List<ReqCondition> conditions, boolean usePermission) {
        return getList(conditions, m -> m.mapping(getViewModelType()), usePermission);
    }

    /**
     * Empty conditions or a null mapper return an empty list without a query.
     */
    @Override
    public <TResult extends BaseModel> List<TResult> getList(List<ReqCondition> conditions,
                                                             Function<TEntity, TResult> mapper,
                                                             boolean usePermission) {
        if (CollectionUtils.isNotEmpty(conditions) && (mapper != null)) {
            val entityType = getEntityType();
            try {
                return dao.getList(entityType, getConditionsWithPermission(entityType, conditions, usePermission), mapper);
            } catch (Exception e) {
                logger.error("取得数据列表处理异常, conditions:{}", EntryUtils.getEntryInfo(conditions), e);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Both short overloads map each entity to the given model type. The first defaults
     * usePermission to false.
     */
    @Override
    public <TEntity extends BaseEntity, TViewModel extends BaseModel, TDao extends IDao<TEntity>> List<TViewModel> getList(
            Class<TEntity> entityType, Class<TViewModel> modelType, TDao dao, List<ReqCondition> conditions) {
        return getList(entityType, dao, conditions, m -> m.mapping(modelType), false);
    }

    @Override
    public <TEntity extends BaseEntity, TViewModel extends BaseModel, TDao extends IDao<TEntity>> List<TViewModel> getList(
            Class<TEntity> entityType, Class<TViewModel> modelType, TDao dao, List<ReqCondition> conditions, boolean usePermission) {
        return getList(entityType, dao, conditions, m -> m.mapping(modelType), usePermission);
    }

    /**
     * There is no empty-condition guard, so the DAO is called even with null or empty conditions.
     * A failure returns a new ArrayList rather than the shared empty list.
     */
    @Override
    public <TEntity extends BaseEntity, TViewModel extends BaseModel, TDao extends IDao<TEntity>> List<TViewModel> getList(
            @NotNull Class<TEntity> entityType,
            @NotNull TDao dao,
            List<ReqCondition> conditions,
            Function<TEntity, TViewModel> mapper,
            boolean usePermission) {
        org.springframework.util.Assert.notNull(entityType, "未指定实体类型");
        org.springframework.util.Assert.notNull(dao, "未指定DAO");
        try {
            return dao.getList(entityType, getConditionsWithPermission(entityType, conditions, usePermission), mapper);
        } catch (Exception e) {
            logger.error("取得数据列表处理异常, conditions:{}", conditions, e);
        }
        return new ArrayList<>();
    }

    /**
     * Defaults usePermission to false and maps to the view-model type.
     */
    @Override
    public PagingEntry<TViewModel> paging(List<ReqCondition> conditions, int page, int size) {
        return paging(conditions, m -> m.mapping(getViewModelType()), page, size, false);
    }

    @Override
    public PagingEntry<TViewModel> paging(List<ReqCondition> conditions, int page, int size, boolean usePermission) {
        return paging(conditions, m -> m.mapping(getViewModelType()), page, size, usePermission);
    }

    @Override
    public PagingEntry<TViewModel> paging(List<ReqCondition> conditions, Function<TEntity, TViewModel> mapper, int page, int size, boolean usePermission) {
        // Both types are resolved before the permission step, so bad type arguments throw
        // IllegalArgumentException to the caller.
        val entityType = getEntityType();
        val viewModelType = getViewModelType();
        if (usePermission && permissionService != null) {
            try {
                // The permission conditions are joined with the caller's, as in
                // getConditionsWithPermission. No session is required to be present first.
                conditions = CollectionUtils.connect(conditions, permissionService.getPermissionCondition(entityType, conditions, getSession()));
            } catch (Exception e) {
                // A failed permission lookup returns an empty PagingEntry instead of running the
                // query without permission conditions.
                logger.error(String.format("分页查询条件取得失败, entity:%s, conditions:%s, session:%s",
                        EntryUtils.valueOf(entityType, Class::getName),
                        EntryUtils.getEntryInfo(conditions),
                        EntryUtils.getEntryInfo(getSession())), e);
                return new PagingEntry<>();
            }
        }
        // By this point conditions already include permission conditions when requested. A null
        // mapper falls back to the view-model mapping.
        return PagingUtils.getPaging(dao,
                mapper == null ? entity -> entity.mapping(viewModelType) : mapper,
                entityType,
                conditions,
                getSession(),
                page,
                size,
                false);
    }

    /**
     * Each entity is mapped to the view-model type first, then the entity and its model are handed
     * to setter so it can adjust the model before it is returned. No conditions or permission are
     * passed here.
     */
    @Override
    @Deprecated
    public PagingEntry<TViewModel> paging(int page, int size, Action<BaseEntity, TViewModel> setter) {
        return PagingUtils.getPaging(dao, entity -> {
            val model = entity.mapping(getViewModelType());
            setter.invoke(entity, model);
            return model;
        }, page, size);
    }

    /**
     * Both short overloads pass null sumQueries to the full sum.
     */
    @Override
    public Optional<TViewModel> sum(List<ReqCondition> conditions) {
        return sum(conditions, null, true);
    }

    @Override
    public Optional<TViewModel> sum(List<ReqCondition> conditions, boolean usePermission) {
        return sum(conditions, null, usePermission);
    }

    /**
     * dao.sum builds one view-model instance from the merged conditions and sumQueries. A null
     * model or any exception gives an empty result.
     */
    @Override
    public Optional<TViewModel> sum(List<ReqCondition> conditions, List<QueryFieldInfo> sumQueries, boolean usePermission) {
        val entityType = getEntityType();
        try {
            TViewModel model = dao.sum(getViewModelType(),
                    getConditionsWithPermission(entityType, conditions, usePermission),
                    sumQueries);
            if (model != null) {
                return Optional.of(model);
            }
        } catch (Exception e) {
            logger.error("SUM查询, 处理异常, entryType:{}, conditions:{}, usePermission:{}",
                    entityType.getName(),
                    EntryUtils.getEntryInfo(conditions),
                    usePermission, e);
        }
        return Optional.empty();
    }

    @Override
    public <TEntry extends BaseEntry> Optional<TEntry> getEntry(Class<TEntry> entryType, List<ReqCondition> conditions) {
        // Defaults usePermission to true.
        return getEntry(entryType, conditions, true);
    }

    @Override
    public <TEntry extends BaseEntry> Optional<TEntry> getEntry(@NotNull Class<TEntry> entryType,
                                                                List<ReqCondition> conditions,
                                                                boolean usePermission) {
        org.springframework.util.Assert.notNull(entryType, "未指定虚实体类型");
        val entityType = getEntityType();
        // Merged outside the try, so an IllegalStateException from the permission lookup reaches
        // the caller.
        val permissionConditions = getConditionsWithPermission(entityType, conditions, usePermission);
        // An empty or null merged list skips the query.
        if (CollectionUtils.isNotEmpty(permissionConditions)) {
            try {
                return dao.getEntry(entryType, permissionConditions);
            } catch (Exception e) {
                logger.error("取得虚实体处理异常, entryType:{}, conditions:{}, usePermission:{}",
                        entryType.getName(),
                        EntryUtils.getEntryInfo(conditions),
                        usePermission,
                        e);
            }
        }
        // Both an empty condition list and a caught query failure fall through to this warning and
        // the empty result.
        logger.warn("取得虚实体, 查询条件为空, entryType:{}, conditions:{}, usePermission:{}",
                entryType.getName(),
                EntryUtils.getEntryInfo(conditions),
                usePermission);
        return Optional.empty();
    }

    @Override
    public <TEntry extends BaseEntry> List<TEntry> getEntryList(@NotNull Class<TEntry> entryType,
                                                                List<ReqCondition> conditions) {
        // Passes size 1000 and turns permission on.
        return getEntryList(entryType, conditions, 1000, true);
    }

    @Override
    public <TEntry extends BaseEntry> List<TEntry> getEntryList(@NotNull Class<TEntry> entryType,
                                                                List<ReqCondition> conditions,
                                                                int size,
                                                                boolean usePermission) {
        org.springframework.util.Assert.notNull(entryType, "未指定虚实体类型");
        val entityType = getEntityType();
        // Merged outside the try, so a failure in the permission lookup propagates instead of
        // returning an empty list.
        val permissionConditions = getConditionsWithPermission(entityType, conditions, usePermission);
        if (CollectionUtils.isNotEmpty(permissionConditions)) {
            try {
                return dao.getEntryList(entryType, permissionConditions, size);
            } catch (Exception e) {
                logger.error("取得虚实体列表处理异常, entryType:{}, conditions:{}, size:{}, usePermission:{}",
                        entryType.getName(),
                        EntryUtils.getEntryInfo(conditions),
                        size,
                        usePermission,
                        e);
            }
        }
        logger.warn("取得虚实体, 查询条件为空, entryType:{}, conditions:{}, size:{}, usePermission:{}",
                entryType.getName(),
                EntryUtils.getEntryInfo(conditions),
                size,
                usePermission);
        return Collections.emptyList();
    }

    /**
     * Same pattern as getEntryList, but asks the DAO for one page. An empty merged list or a
     * failure returns an empty PagingEntry.
     */
    protected <TEntry extends BaseEntry> PagingEntry<TEntry> getEntryPaging(@NotNull Class<TEntry> entryType,
                                                                            List<ReqCondition> conditions,
                                                                            int page,
                                                                            int size,
                                                                            boolean usePermission) {
        org.springframework.util.Assert.notNull(entryType, "未指定虚实体类型");
        val entityType = getEntityType();
        val permissionConditions = getConditionsWithPermission(entityType, conditions, usePermission);
        if (CollectionUtils.isNotEmpty(permissionConditions)) {
            try {
                return dao.getEntryPaging(entryType, permissionConditions, page, size);
            } catch (Exception e) {
                logger.error("取得虚实体分页数据处理异常, entryType:{}, conditions:{}, page:{}, size:{}, usePermission:{}",
                        entryType.getName(),
                        EntryUtils.getEntryInfo(conditions),
                        page,
                        size,
                        usePermission,
                        e);
            }
        }
        logger.warn("取得虚实体分页数据查询条件为空, entryType:{}, conditions:{}, page:{}, size:{}, usePermission:{}",
                entryType.getName(),
                EntryUtils.getEntryInfo(conditions),
                page,
                size,
                usePermission);
        return new PagingEntry<>();
    }

    /**
     * Runs the supplier inside a transaction and decides commit or rollback from its
     * ProcessResult.
     */
    protected <T> Optional<ProcessResult<T>> doTransaction(Supplier<ProcessResult<T>> supplier) {
        // DefaultTransactionDefinition uses REQUIRED propagation, so inside an existing
        // transaction this joins it, and a rollback here marks the outer one rollback-only.
        TransactionStatus ts = transactionManager.getTransaction(new DefaultTransactionDefinition());
        if (supplier != null) {
            ProcessResult<T> result = null;
            try {
                // Exceptions from the supplier are logged and leave result null, which leads to
                // rollback.
                result = supplier.get();
            } catch (Exception e) {
                logger.error("事务处理异常", e);
            }
            // Commits only when there is a result and it reports success. A null result or a
            // failed one rolls back.
            if (result != null && result.isSuccess()) {
                logger.debug(String.format("事务处理提交, 处理结果:%s", EntryUtils.getEntryInfo(result)));
                transactionManager.commit(ts);
            } else {
                logger.debug(String.format("事务处理回滚, 处理结果:%s", EntryUtils.getEntryInfo(result)));
                transactionManager.rollback(ts);
            }
            // The caller gets the same result whether it was committed or rolled back. It is empty
            // only when the supplier threw or returned null.
            return Optional.ofNullable(result);
        }
        return Optional.empty();
    }

    /**
     * Posts to an explicit host rather than a service resolved through the load balancer. A null
     * or empty json becomes "{}".
     */
    protected <T> Optional<T> sendRest(String host, String url, String json, List<KeyValuePair<String, String>> headers, Supplier<TypeReference<RestResult<T>>> typeSupplier) {
        org.springframework.util.Assert.hasText(host, "请求主机不能为空");
        org.springframework.util.Assert.hasText(url, "请求路由不能为空");
        org.springframework.util.Assert.notNull(typeSupplier, "请求路由不能为空");
        if (StringUtils.isEmpty(json)) {
            json = "{}";
        }
        RestResult<T> result = restClient.post(host, url, json, headers, typeSupplier);
        // Returns the response data whatever the status, unlike sendServiceRest, which requires
        // Success. A null response gives empty.
        return (result != null) ? Optional.ofNullable(result.getData()) : Optional.empty();
    }

    /**
     * The entry object is posted as given, and the header carries this service's encoded name.
     */
    protected <TEntry, TResult> Optional<TResult> sendServiceRest(String service, String route, TEntry entry, Supplier<TypeReference<RestResult<TResult>>> typeSupplier) {
        org.springframework.util.Assert.hasText(service, "请求服务名不能为空");
        org.springframework.util.Assert.hasText(route, "请求路由不能为空");
        // Empty when no LoadBalancerClient or no instance of the service is available, so the
        // request is never sent.
        String uri = getServiceUri(service);
        if (StringUtils.isEmpty(uri)) {
            return Optional.empty();
        }
        // The header value is applicationName AES-encoded with secretKey through EncryptUtils.
        List<KeyValuePair<String, String>> headers = Collections.singletonList(new KeyValuePair<>("x-forwarded-service",
                EncryptUtils.aesEncode(applicationName, secretKey)));
        RestResult<TResult> result = restClient.post(uri, route, entry, headers, typeSupplier);
        // Data is returned only for a Success status; a Success without data gives an empty result.
        if (result != null && RestResultStatus.Success.equals(result.getStatus())) {
            return Optional.ofNullable(result.getData());
        }
        logger.error("服务间请求失败, res:{}", result);
        return Optional.empty();
    }

    /**
     * A null or empty json becomes "{}" before the service is resolved.
     */
    protected <T> Optional<T> sendServiceRest(String service, String route, String json, Supplier<TypeReference<RestResult<T>>> typeSupplier) {
        org.springframework.util.Assert.hasText(service, "请求服务名不能为空");
        org.springframework.util.Assert.hasText(route, "请求路由不能为空");
        if (StringUtils.isEmpty(json)) {
            json = "{}";
        }
        // A missing load balancer or service instance returns empty without posting.
        String uri = getServiceUri(service);
        if (StringUtils.isEmpty(uri)) {
            return Optional.empty();
        }
        List<KeyValuePair<String, String>> headers = Collections.singletonList(new KeyValuePair<>("x-forwarded-service",
                EncryptUtils.aesEncode(applicationName, secretKey)));
        RestResult<T> result = restClient.post(uri, route, json, headers, typeSupplier);
        if (result != null && RestResultStatus.Success.equals(result.getStatus())) {
            return Optional.ofNullable(result.getData());
        }
        // Logs the response through getEntryInfo, while the entry overload logs the raw result
        // object.
        logger.error("服务间请求失败, res:{}", EntryUtils.getEntryInfo(result));
        return Optional.empty();
    }

    /**
     * Returns the caller's conditions joined with permission conditions, or the caller's list
     * unchanged.
     */
    protected List<ReqCondition> getConditionsWithPermission(@NotNull Class<?> entityType,
                                                             List<ReqCondition> conditions,
                                                             boolean usePermission) {
        // Permission conditions are added only when usePermission is set and a permission service
        // exists.
        if (usePermission && (permissionService != null)) {
            // Without a session the caller's list is returned unchanged, as the same instance,
            // even with usePermission set.
            if (getSession().isPresent()) {
                try {
                    return CollectionUtils.connect(conditions,
                            permissionService.getPermissionCondition(entityType, conditions, getSession()));
                } catch (Exception e) {
                    logger.error("取得权限查询条件异常, entityType:{}, Condition:{}",
                            entityType.getName(),
                            EntryUtils.getEntryInfo(conditions),
                            e);
                    // Rethrown rather than falling back to the unmerged list, so no query runs
                    // without the conditions it asked for. Callers that wrap this in their own try
                    // turn it into an empty or false result.
                    throw new IllegalStateException("取得权限查询条件异常", e);
                }
            }
        }
        // May be null when the caller passed null and no permission conditions were joined.
        return conditions;
    }

    /**
     * Works like the explicit-type overload below, but with the class's own entity type and DAO.
     */
    private List<TEntity> getEntityListByIds(List<String> ids, boolean usePermission) {
        // Spring's Assert throws IllegalArgumentException for a null or empty list before any
        // filtering.
        org.springframework.util.Assert.notEmpty(ids, "主键值列表不能为空");
        val processIds = ids.stream()
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
        // A list made only of null or empty ids ends here with a warning and an empty result.
        if (CollectionUtils.isEmpty(processIds)) {
            logger.warn("主键取得实体列表数据, 主键列表为空");
            return Collections.emptyList();
        }
        // With permission, each id becomes its own id condition merged with permission conditions.
        // Without permission, findAllById is used.
        if (usePermission) {
            val entityType = getEntityType();
            val permissionConditions = getConditionsWithPermission(entityType,
                    processIds.stream()
                            .map(QueryUtils::getIdInCondition)
                            .collect(Collectors.toList()), usePermission);
            try {
                return dao.getEntityList(entityType, permissionConditions);
            } catch (Exception e) {
                logger.error("主键取得实体列表数据处理异常, ids:{}", EntryUtils.getEntryInfo(ids), e);
                return Collections.emptyList();
            }
        } else {
            try {
                return dao.findAllById(processIds);
            } catch (Exception e) {
                logger.error("主键取得实体列表数据处理异常, ids:{}", EntryUtils.getEntryInfo(ids), e);
                return Collections.emptyList();
            }
        }
    }

    /**
     * Loads entities for the given ids with the passed class and DAO. Empty ids are dropped first,
     * and DAO failures are logged and give an empty list.
     */
    private <TEntity extends BaseEntity, TDao extends IDao<TEntity>> List<TEntity> getEntityListByIds(@NotNull Class<TEntity> entityType,
                                                                                                      @NotNull TDao dao,
                                                                                                      @NotEmpty List<String> ids,
                                                                                                      boolean usePermission) {
        org.springframework.util.Assert.notNull(entityType, "未指定实体类型");
        org.springframework.util.Assert.notNull(entityType, "未指定DAO");
        org.springframework.util.Assert.notEmpty(ids, "主键值列表不能为空");
        val processIds = ids.stream()
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(processIds)) {
            logger.warn("主键取得实体列表数据, 主键列表为空");
            return Collections.emptyList();
        }
        // With permission, one id condition per id is merged with permission conditions and
        // queried through getEntityList. Otherwise findAllById loads the ids directly.
        if (usePermission) {
            val permissionConditions = getConditionsWithPermission(entityType,
                    processIds.stream()
                            .map(QueryUtils::getIdInCondition)
                            .collect(Collectors.toList()), usePermission);
            try {
                return dao.getEntityList(entityType, permissionConditions);
            } catch (Exception e) {
                logger.error("主键取得实体列表数据处理异常, ids:{}", EntryUtils.getEntryInfo(processIds), e);
                return Collections.emptyList();
            }
        } else {
            try {
                return dao.findAllById(processIds);
            } catch (Exception e) {
                logger.error("主键取得实体列表数据处理异常, ids:{}", EntryUtils.getEntryInfo(processIds), e);
                return Collections.emptyList();
            }
        }
    }

    /**
     * Always starts from id and the four audit fields and appends the caller's names without
     * duplicates, returning a new list on each call. For ["name", "id"] the result is id,
     * createBy, createTime, updateBy, updateTime, name.
     */
    private List<String> getExcludeFieldNames(List<String> excludes) {
        List<String> baseFields = new ArrayList<>(Arrays.asList("id", "createBy", "createTime", "updateBy", "updateTime"));
        if (CollectionUtils.isNotEmpty(excludes)) {
            excludes.forEach(field -> {
                // Skips names already present, so excluding a base field again does not duplicate
                // it.
                if (!baseFields.contains(field)) {
                    baseFields.add(field);
                }
            });
            baseFields.addAll(excludes.stream().filter(field -> {
                return (field != null) && !baseFields.contains(field);
            }).collect(Collectors.toList()));
        }
        return baseFields;
    }

    /**
     * Reads the type arguments from the runtime class's direct generic superclass.
     */
    private void initGenericTypes() {
        if (genericTypes == null || genericTypes.length == 0) {
            final Type type = this.getClass().getGenericSuperclass();
            // Only a parameterized superclass yields types. A subclass that extends BaseService
            // directly with four concrete classes gives exactly those four.
            if (type instanceof ParameterizedType) {
                this.genericTypes = ((ParameterizedType) type).getActualTypeArguments();
            }
        }
    }

    /**
     * Returns the first type argument as the entity class.
     */
    private Class<TEntity> getEntityType() {
        initGenericTypes();
        // Any count other than four skips the cast and throws.
        if (genericTypes.length == GENERIC_PARAM_COUNT) {
            try {
                // A type argument that is itself parameterized is not a Class, so the cast throws
                // ClassCastException. That exception is swallowed and IllegalArgumentException
                // follows.
                return (Class<TEntity>) genericTypes[GENERIC_PARAM_INDEX_ENTITY];
            } catch (final Exception ignore) {
            }
        }

        throw new IllegalArgumentException("Can't get Entity type");
    }

    /**
     * Returns the second type argument as the model class under the same four-argument rule.
     */
    private Class<TModel> getModelType() {
        initGenericTypes();
        if (genericTypes.length == GENERIC_PARAM_COUNT) {
            try {
                return (Class<TModel>) genericTypes[GENERIC_PARAM_INDEX_MODEL];
            } catch (final Exception ignore) {
            }
        }

        throw new IllegalArgumentException("Can't get Model type");
    }

    /**
     * Returns the third type argument as the view-model class under the same four-argument rule.
     * The default mappers in get, getList, paging and sum depend on it.
     */
    private Class<TViewModel> getViewModelType() {
        initGenericTypes();
        if (genericTypes.length == GENERIC_PARAM_COUNT) {
            try {
                return (Class<TViewModel>) genericTypes[GENERIC_PARAM_INDEX_VIEWMODEL];
            } catch (final Exception ignore) {
            }
        }

        throw new IllegalArgumentException("Can't get View Model type");
    }

    /**
     * Resolves a service name to the URI of one chosen instance, or null when that is impossible.
     */
    private String getServiceUri(String service) {
        if (loadBalancer == null) {
            // Stored in the static field, so the first successful lookup serves all instances.
            loadBalancer = SpringContext.getBean(LoadBalancerClient.class);
        }
        if (loadBalancer == null) {
            logger.error("未取得LoadBalancerClient实例, 请添加spring-cloud-starter-loadbalancer引用");
            return null;
        }
        // choose is called on every request, so consecutive calls to the same service may reach
        // different instances.
        ServiceInstance instance = loadBalancer.choose(service);
        if (instance == null) {
            logger.error("未取得服务实例, service:{}", service);
            return null;
        }
        logger.debug("服务实例信息:{}", EntryUtils.getEntryInfo(instance));
        // The instance URI as a string. The REST helpers pass it to restClient as the host, with
        // the route given separately.
        return instance.getUri().toString();
    }
}

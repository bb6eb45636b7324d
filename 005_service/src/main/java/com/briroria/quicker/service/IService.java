/*
 * Declares the generic create, read, update and query contract of a service over one entity type
 * TEntity, its input model TModel, its output view model TViewModel and its data access object
 * TDao. Write operations (add, edit, active, disable, delete, remove) return a boolean. Single
 * reads return Optional, while lists, counts, sums and pages are selected by lists of
 * ReqCondition. Most operations come as overload families whose longer forms add a checkPermission
 * flag, include and exclude field-name lists, an entity initializer or an entity-to-view
 * converter. Several overloads declare their own TEntity, TDao or TViewModel type parameters,
 * which shadow the interface's, so one service can work on another entity class through an
 * explicitly passed dao.
 */
package com.briroria.quicker.service;

import com.briroria.quicker.base.Action;
import com.briroria.quicker.base.KeyValuePair;
import com.briroria.quicker.data.QueryFieldInfo;
import com.briroria.quicker.data.jpa.BaseEntity;
import com.briroria.quicker.data.jpa.IDao;
import com.briroria.quicker.domain.BaseEntry;
import com.briroria.quicker.domain.BaseModel;
import com.briroria.quicker.domain.security.UserInfo;
import com.briroria.quicker.domain.web.PagingEntry;
import com.briroria.quicker.domain.web.ReqCondition;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.validation.constraints.NotNull;

/**
 * 服务接口
 */
public interface IService<TEntity extends BaseEntity,
        TModel extends BaseModel,
        TViewModel extends BaseModel,
        TDao extends IDao<TEntity>> {

    /**
     * Returning Optional of UserInfo lets callers handle the case with no user without relying on
     * null.
     */
    Optional<UserInfo> getSession();

    /**
     * The result is only a boolean, so a caller that needs the stored record must use addAndGet or
     * read it back.
     */
    boolean add(@NotNull TModel model);

    boolean add(@NotNull TModel model,
                boolean checkPermission);

    /**
     * includeFields and excludeFields are plain field-name lists; this signature defines no
     * precedence when a name appears in both.
     */
    boolean add(@NotNull TModel model,
                List<String> includeFields,
                List<String> excludeFields);

    /**
     * initializer is a Consumer of TEntity, so it gives the caller access to the entity itself
     * rather than to the model.
     */
    boolean add(@NotNull TModel model,
                Consumer<TEntity> initializer);

    boolean add(@NotNull TModel model,
                Consumer<TEntity> initializer,
                List<String> includeFields,
                List<String> excludeFields);

    /**
     * Fullest add form. checkParentActive appears only here, in the generic addAndGet and in the
     * seven-argument edit.
     */
    boolean add(@NotNull TModel model,
                Consumer<TEntity> initializer,
                boolean checkPermission,
                List<String> includeFields,
                List<String> excludeFields,
                boolean checkParentActive);

    /**
     * Unlike add, this returns an Optional of TViewModel instead of a boolean.
     */
    Optional<TViewModel> addAndGet(TModel model);

    /**
     * Same as the previous form but with the permission check chosen by the caller.
     */
    Optional<TViewModel> addAndGet(TModel model,
                                   boolean checkPermission);

    <TIn extends BaseModel,
            TOut extends BaseModel>
    Optional<TOut> addAndGet(TIn model,
                             Consumer<TEntity> initializer,
                             Function<TEntity, TOut> converter,
                             boolean checkPermission,
                             List<String> includeFields,
                             List<String> excludeFields,
                             boolean checkParentActive);

    /**
     * The edit overloads on TModel mirror those of add, and a second family takes any BaseEntry in
     * place of the service's TModel.
     */
    boolean edit(@NotNull TModel model);

    boolean edit(@NotNull TModel model,
                 boolean checkPermission);

    boolean edit(@NotNull TModel model,
                 List<String> includeFields,
                 List<String> excludeFields);

    boolean edit(@NotNull TModel model,
                 Consumer<TEntity> initializer);

    boolean edit(@NotNull TModel model,
                 Consumer<TEntity> initializer,
                 List<String> includeFields,
                 List<String> excludeFields);

    /**
     * checkPermission comes last here but before the field lists in the fullest add, so argument
     * order differs between the families.
     */
    boolean edit(@NotNull TModel model,
                 Consumer<TEntity> initializer,
                 List<String> includeFields,
                 List<String> excludeFields,
                 boolean checkPermission);

    <TEntry extends BaseEntry> boolean edit(TEntry entry);

    <TEntry extends BaseEntry> boolean edit(TEntry entry,
                                            boolean checkPermission);

    <TEntry extends BaseEntry> boolean edit(TEntry entry,
                                            List<String> includeFields,
                                            List<String> excludeFields);

    <TEntry extends BaseEntry> boolean edit(TEntry entry,
                                            Consumer<TEntity> initializer);

    <TEntry extends BaseEntry> boolean edit(TEntry entry,
                                            Consumer<TEntity> initializer,
                                            List<String> includeFields,
                                            List<String> excludeFields);

    <TEntry extends BaseEntry> boolean edit(TEntry entry,
                                            Consumer<TEntity> initializer,
                                            List<String> includeFields,
                                            List<String> excludeFields,
                                            boolean checkPermission);

    <TModel extends BaseEntry> boolean edit(@NotNull TModel model,
                                            Consumer<TEntity> initializer,
                                            Consumer<TEntity> updater,
                                            boolean checkPermission,
                                            List<String> includeFields,
                                            List<String> excludeFields,
                                            boolean checkParentActive);

    /**
     * Varargs ids; a call with no arguments passes an empty array.
     */
    boolean active(String... id);

    boolean active(List<String> ids);

    /**
     * The overloads that take a Class and a dao apply the same operation to another entity type.
     */
    boolean active(List<String> ids,
                   boolean checkPermission);

    <TEntity extends BaseEntity,
            TDao extends IDao<TEntity>>
    boolean active(Class<TEntity> entityClass, TDao dao, String... id);

    <TEntity extends BaseEntity,
            TDao extends IDao<TEntity>>
    boolean active(Class<TEntity> entityClass, TDao dao, List<String> ids);

    <TEntity extends BaseEntity,
            TDao extends IDao<TEntity>>
    boolean active(Class<TEntity> entityClass, TDao dao, List<String> ids, boolean checkPermission);

    /**
     * Mirrors the active family, with the same varargs, list and Class-plus-dao forms.
     */
    boolean disable(String... id);

    boolean disable(List<String> ids);

    boolean disable(List<String> ids,
                    boolean checkPermission);

    <TEntity extends BaseEntity,
            TDao extends IDao<TEntity>>
    boolean disable(Class<TEntity> entityClass, TDao dao, String... id);

    <TEntity extends BaseEntity,
            TDao extends IDao<TEntity>>
    boolean disable(Class<TEntity> entityClass, TDao dao, List<String> ids);

    <TEntity extends BaseEntity,
            TDao extends IDao<TEntity>>
    boolean disable(Class<TEntity> entityClass, TDao dao, List<String> ids, boolean checkPermission);

    /**
     * Returns one boolean for the whole batch, not one result per id.
     */
    boolean delete(String... id);

    boolean delete(List<String> ids);

    boolean delete(List<String> ids,
                   boolean checkPermission);

    /**
     * Two forms: one by a single id, one by a list of ReqCondition.
     */
    boolean exist(String id);

    boolean exist(List<ReqCondition> conditions);

    /**
     * Returns a list of String-to-Boolean pairs instead of one boolean, so each requested id can
     * get its own answer.
     */
    List<KeyValuePair<String, Boolean>> exists(String... ids);

    List<KeyValuePair<String, Boolean>> exists(List<String> ids);

    /**
     * Returns a long, so a count is not limited to int range.
     */
    long count(List<ReqCondition> conditions);

    long count(List<ReqCondition> conditions,
               boolean checkPermission);

    /**
     * remove accepts ids or conditions, while delete accepts only ids.
     */
    boolean remove(String... ids);

    boolean remove(List<ReqCondition> conditions);

    boolean remove(List<ReqCondition> conditions,
                   boolean checkPermission);

    /**
     * A separate method name is needed because a boolean parameter cannot follow a varargs
     * parameter, so remove(String...) cannot take a checkPermission flag.
     */
    boolean removeNoCheckPermission(String... ids);

    /**
     * Returns an Optional of TViewModel for a single id.
     */
    Optional<TViewModel> get(String id);

    Optional<TViewModel> get(String id,
                             boolean checkPermission);

    /**
     * converter is a Function from TEntity to TViewModel, so the caller decides how the found
     * entity becomes the returned view.
     */
    Optional<TViewModel> get(String id,
                             Function<TEntity, TViewModel> converter,
                             boolean checkPermission);

    /**
     * Condition-based lookups yield at most one Optional result even when the conditions would
     * match several rows.
     */
    Optional<TViewModel> get(List<ReqCondition> conditions);

    Optional<TViewModel> get(List<ReqCondition> conditions,
                             boolean checkPermission);

    Optional<TViewModel> get(List<ReqCondition> conditions,
                             Function<TEntity, TViewModel> converter);

    Optional<TViewModel> get(List<ReqCondition> conditions,
                             Function<TEntity, TViewModel> converter,
                             boolean checkPermission);

    /**
     * getEntity returns the raw TEntity rather than a view model.
     */
    Optional<TEntity> getEntity(String id);

    Optional<TEntity> getEntity(List<ReqCondition> conditions);

    Optional<TEntity> getEntity(List<ReqCondition> conditions,
                                boolean checkPermission);

    /**
     * Returns entities as a List rather than an Optional.
     */
    List<TEntity> getEntities(List<ReqCondition> conditions);

    List<TEntity> getEntities(List<ReqCondition> conditions,
                              boolean checkPermission);

    /**
     * getList returns view models, while getEntities returns raw entities.
     */
    List<TViewModel> getList(List<ReqCondition> conditions);

    List<TViewModel> getList(List<ReqCondition> conditions,
                             boolean checkPermission);

    <TViewModel extends BaseModel>
    List<TViewModel> getList(List<ReqCondition> conditions,
                             Function<TEntity, TViewModel> converter,
                             boolean checkPermission);

    <TEntity extends BaseEntity,
            TViewModel extends BaseModel,
            TDao extends IDao<TEntity>>
    List<TViewModel> getList(Class<TEntity> entityClass,
                             Class<TViewModel> viewModelClass,
                             TDao dao,
                             List<ReqCondition> conditions);

    <TEntity extends BaseEntity,
            TViewModel extends BaseModel,
            TDao extends IDao<TEntity>>
    List<TViewModel> getList(Class<TEntity> entityClass,
                             Class<TViewModel> viewModelClass,
                             TDao dao,
                             List<ReqCondition> conditions,
                             boolean checkProject);

    <TEntity extends BaseEntity,
            TViewModel extends BaseModel,
            TDao extends IDao<TEntity>>
    List<TViewModel> getList(Class<TEntity> entityClass,
                             TDao dao,
                             List<ReqCondition> conditions,
                             Function<TEntity, TViewModel> converter,
                             boolean checkProject);

    /**
     * page and size are plain ints; this signature fixes neither the starting page number nor any
     * bounds.
     */
    PagingEntry<TViewModel> paging(List<ReqCondition> conditions,
                                   int page, int size);

    PagingEntry<TViewModel> paging(List<ReqCondition> conditions,
                                   int page, int size,
                                   boolean checkPermission);

    /**
     * The converter comes before page and size here, and checkPermission comes last.
     */
    PagingEntry<TViewModel> paging(List<ReqCondition> conditions,
                                   Function<TEntity, TViewModel> converter,
                                   int page, int size,
                                   boolean checkPermission);

    /**
     * This form takes no conditions and converts through an Action over BaseEntity and TViewModel
     * rather than a Function.
     */
    PagingEntry<TViewModel> paging(int page, int size,
                                   Action<BaseEntity, TViewModel> converterAction);


    /**
     * sum returns a single Optional TViewModel rather than a number, so totals come back in
     * view-model fields.
     */
    Optional<TViewModel> sum(List<ReqCondition> conditions);

    Optional<TViewModel> sum(List<ReqCondition> conditions,
                             boolean checkPermission);

    /**
     * cols is a list of QueryFieldInfo that names the columns for this form.
     */
    Optional<TViewModel> sum(List<ReqCondition> conditions, List<QueryFieldInfo> cols,
                             boolean checkPermission);

    <TEntry extends BaseEntry>
    Optional<TEntry> getEntry(Class<TEntry> entryClass,
                              List<ReqCondition> conditions);

    <TEntry extends BaseEntry>
    Optional<TEntry> getEntry(@NotNull Class<TEntry> entryClass,
                              List<ReqCondition> conditions,
                              boolean checkPermission);

    <TEntry extends BaseEntry>
    List<TEntry> getEntryList(@NotNull Class<TEntry> entryClass,
                              List<ReqCondition> conditions);

    <TEntry extends BaseEntry>
    List<TEntry> getEntryList(@NotNull Class<TEntry> entryClass,
                              List<ReqCondition> conditions,
                              int maxRows,
                              boolean checkPermission);

}

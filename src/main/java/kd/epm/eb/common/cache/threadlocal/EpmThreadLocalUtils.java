/*
 * Keeps per-thread caches for budgeting lookups such as model and member permission scopes, member
 * ranges, rule data, cell styles, date formats and calculator instances. All state sits in one
 * ThreadLocal that maps a group name to an inner map, and the inner map goes from a composite
 * string key to the cached value; getDataMap creates each group on first use. Most getters join
 * their arguments with dots into a key and call computeIfAbsent, so the loader or supplier runs
 * only on the first miss in a thread and later calls get the same object back. A few methods store
 * or test marker entries that act as per-thread flags. Nothing expires, so entries stay until
 * remove() drops the whole map for the thread.
 */
package kd.epm.eb.common.cache.threadlocal;

import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DataSourceUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Workbook;
import org.jetbrains.annotations.NotNull;

public class EpmThreadLocalUtils {
    public static final Log log = LogFactory.getLog(EpmThreadLocalUtils.class);

    /**
     * The outer key is a group name and the inner key is the lookup key built from the arguments.
     * withInitial gives each thread its own empty HashMap, so threads never see each other's
     * entries and no locking is done.
     */
    private static final ThreadLocal<Map<String, Map<String, Object>>> COMM_LOCAL = ThreadLocal.withInitial(HashMap::new);

    /**
     * Each constant names one group in COMM_LOCAL, and most also prefix the keys stored inside
     * that group. The stored text can differ from the constant's name, as with EPM_PERM_DATA_KEY
     * and DIM_VER_CHECK. Only the text is used as the key, so two constants with the same text
     * would share one group.
     */
    private static final String LIMIT_MODEL_PERM_KEY = "LIMIT_MODEL_PERM_KEY";
    private static final String EFFECTIVE_MODEL_PERM_KEY = "EFFECTIVE_MODEL_PERM_KEY";
    private static final String EPM_SHREK_CHECK_ACCOUNT_KEY = "EPM_SHREK_CHECK_ACCOUNT_KEY";
    private static final String EPM_DECOMPOSE_ADJUST_DATA_KEY = "EPM_DECOMPOSE_ADJUST_DATA_KEY";
    private static final String EPM_PERM_DATA_KEY = "EPM_PERM_NUM_DATA_KEY";
    private static final String EPM_PERM_ID_DATA_KEY = "EPM_PERM_ID_DATA_KEY";
    private static final String EPM_PERM_CHECK_DATA_KEY = "EPM_PERM_CHECK_DATA_KEY";
    private static final String EPM_PERM_CHECK_DIM_DATA_KEY = "EPM_PERM_CHECK_DIM_DATA_KEY";
    private static final String DIM_VER_CHECK = "DIM_VER_NO_CHECK_KEY";
    private static final String MEM_PERM_NO_CHECK = "MEM_PERM_NO_CHECK_KEY";
    private static final String DIM_VIEW_MEM_RANGE = "DIM_VIEW_MEM_RANGE";
    private static final String DIM_VIEW_MEM_RANGE_ID = "DIM_VIEW_MEM_RANGE_ID";

    private static final String BUDGET_EXPORT_FLAG = "BUDGET_EXPORT_FLAG";

    private static final String CHECK_DATA_PARAM = "CHECK_DATA_PARAM";

    //预算编制-规则计算-关联规则
    private static final String DIM_REL_MEM_NUMBER = "DIM_REL_MEM_NUMBER";
    private static final String DIM_REL_POST_NODE = "DIM_REL_POST_NODE";
    private static final String DIM_REL_VALID = "DIM_REL_VALID";
    private static final String DIM_MEM_PROP_CACHE = "DIM_MEM_PROP_CACHE";
    //维度权限相关缓存
    private static final String DIM_MEM_PERM_CACHE = "DIM_MEM_PERM_CACHE";
    private static final String DIM_VIEW_PERM_CACHE = "DIM_VIEW_PERM_CACHE";
    private static final String CELL_STYLE_CACHE = "CELL_STYLE_CACHE";
    private static final String TEMPLATE_DYN_CACHE = "TEMPLATE_DYN_CACHE";
    //获取批量获取期间变量数据
    private static final String EBPERIODVARIABLE_LIST_CACHE = "EBPERIODVARIABLE_LIST_CACHE";

    //业务模型维度视图关联关系
    private static final String DIM_VIEW_MAP_CACHE = "DIM_VIEW_MAP_CACHE";
    //核算维度对应的业务模型
    private static final String BUS_MODEL_MAP_CACHE = "BUS_MODEL_MAP_CACHE";
    //预算余额计算使用
    private static final String RULE_LEFT_MEMBER_KEY_CACHE = "RULE_LEFT_MEMBER_KEY_CACHE";
    //预算余额计算使用
    private static final String DATE_FORMAT_CACHE = "DATE_FORMAT_CACHE";
    private static final String DATE_BUDGET_BALANCE_CALC = "DATE_BUDGET_BALANCE_CALC";

    /**
     * Protected, so subclasses reach the same per-thread map that the static methods here use.
     */
    protected static ThreadLocal<Map<String, Map<String, Object>>> getCommLocal() {
        return COMM_LOCAL;
    }

    /**
     * Never returns null: a missing group is created as an empty HashMap with capacity 16 and kept
     * for later calls on this thread.
     */
    private static Map<String, Object> getDataMap(String key) {
        return getCommLocal().get().computeIfAbsent(key, k -> new HashMap<>(16));
    }

    /**
     * A null application turns into the fixed segment nullApp, so calls without an application
     * still get their own stable key.
     */
    private static String getApplicationNum(ApplicationTypeEnum application) {
        return application != null ? application.getIndex() : "nullApp";
    }

    /**
     * Clears every group for this thread at once. The next access starts again from an empty map
     * through withInitial.
     */
    public static void remove() {
        getCommLocal().remove();
    }

    /**
     * @param application 应用
     * @param userId      用户ID
     * @return 授权的模型ID
     */
    public static Set<Long> getLimitedModelListByUser(ApplicationTypeEnum application, Long userId) {
        // IDUtils.isNull decides whether to fall back to the current user, so the key always
        // carries a concrete user id. For example, user 42 with no application gives the key
        // LIMIT_MODEL_PERM_KEY.nullApp.42.
        Map<String, Object> _dataMap = getDataMap(LIMIT_MODEL_PERM_KEY);
        Long _userId;
        if (IDUtils.isNull(userId)) {
            _userId = UserUtils.getUserId();
        } else {
            _userId = userId;
        }
        Set<Long> modelIds = new HashSet<>();
        String _localKey = LIMIT_MODEL_PERM_KEY + '.' + getApplicationNum(application) + '.' + _userId;
        // If the loader returns null, computeIfAbsent stores nothing, so the lookup runs again on
        // the next call and an empty set is returned this time.
        Object _result = _dataMap.computeIfAbsent(_localKey,
                f -> ModelServiceHelper.$getLimitedModelListByUser(application, _userId));
        if (_result instanceof Set) {
            //此处加了一层，防止杯缓存的数据被修改
            modelIds = new HashSet<>((Set<Long>) _result);
        }
        return modelIds;
    }

    /**
     * @param entity 实体ID
     * @param application 应用标识
     * @param userId 用户ID
     * @return 波及模型缓存
     */
    public static Set<Long> getEffectiveByPermModel(Long userId, String entity, ApplicationTypeEnum application) {
        Map<String, Object> _dataMap = getDataMap(EFFECTIVE_MODEL_PERM_KEY);
        //userId置空的话，使用当前用户查询
        Long _userId = userId != null ? userId : UserUtils.getUserId();

        Set<Long> modelIds = new HashSet<>();
        // The segments go in the order user, application, entity. For example, user 42, no
        // application and entity e give EFFECTIVE_MODEL_PERM_KEY.42.nullApp.e.
        String _localKey = EFFECTIVE_MODEL_PERM_KEY + '.' + _userId + '.'
                + getApplicationNum(application) + '.' + entity;
        Object _result = _dataMap.computeIfAbsent(_localKey,
                f -> FunPermissionHelper.$getEffectiveByPermModel(_userId, entity, application));
        if (_result instanceof Set) {
            //此处加了一层，防止杯缓存的数据被修改
            modelIds = new HashSet<>((Set<Long>) _result);
        }
        return modelIds;
    }

    /**
     * shrek 跨业务模型同步，科目对应使用
     * @param dataSourceId 同步引擎ID
     * @param accountId 科目ID
     * @return 科目是否属于该引擎的科目
     */
    public static boolean verifyAccountId(Long dataSourceId, String accountId) {
        Map<String, Object> _dataMap = getDataMap(EPM_SHREK_CHECK_ACCOUNT_KEY);
        // The default is true. When the loader yields null, which is not stored, or a value that
        // is not a Boolean, the account counts as belonging to the data source.
        boolean verify = true;
        String _localKey = EPM_SHREK_CHECK_ACCOUNT_KEY + '.' + dataSourceId + '.' + accountId;
        Object _result = _dataMap.computeIfAbsent(_localKey,
                f -> DataSourceUtils.$verifyAccountByPrivate(dataSourceId, accountId));
        if (_result instanceof Boolean) {
            verify = (Boolean) _result;
        }
        return verify;
    }

    /**
     * 查询分解调整数据
     * @param entity 操作的实体
     * @param field 选择的字段
     * @param filter 条件
     * @return 分解调整数据
     */
    public static DynamicObjectCollection getAdjustDys(String entity, String field, QFilter filter) {
        // filter must not be null, because its toString and toArray are both called. Two filters
        // with the same text share one entry.
        Map<String, Object> _dataMap = getDataMap(EPM_DECOMPOSE_ADJUST_DATA_KEY);
        DynamicObjectCollection result = new DynamicObjectCollection();
        // The key holds the entity, the fields and the filter text. The cached collection itself is
        // returned, so changes a caller makes show up in later calls on this thread.
        String _localKey = EPM_DECOMPOSE_ADJUST_DATA_KEY + '.' + entity + '.' + field + '.' + filter.toString();
        Object _result = _dataMap.computeIfAbsent(_localKey,
                f -> QueryServiceHelper.query(entity, field, filter.toArray()));
        // A cached value that is not a collection is ignored, and a new empty collection is
        // returned without being cached.
        if (_result instanceof DynamicObjectCollection) {
            result = (DynamicObjectCollection) _result;
        }
        return result;
    }

    /**
     * 获取维度成员权限缓存，结果只返回成员编码
     *
     * @param dimensionNumber 维度编码
     * @param modelId         模型ID
     * @param bizModelId      业务模型ID（参数可传空）
     * @param viewId          数据视图ID （参数可传空）
     * @param permTypeEnum    权限类型 （参数可传空）
     * @param needHasPerm     true-获取有权限的成员范围，false-获取无权限的成员范围
     */
    public static Set<String> getPermMembNumbers(String dimensionNumber, Long modelId, Long bizModelId,
                                                 Long viewId, DimMembPermType permTypeEnum, boolean needHasPerm) {
        //默认使用当前用户
        return getPermMembNumbers(UserUtils.getUserId(), dimensionNumber, modelId, bizModelId, viewId,
                permTypeEnum, needHasPerm);
    }

    /**
     * 获取维度成员权限缓存，结果只返回成员编码
     *
     * @param userId          权限用户
     * @param dimensionNumber 维度编码
     * @param modelId         模型ID
     * @param bizModelId      业务模型ID（参数可传空）
     * @param viewId          数据视图ID （参数可传空）
     * @param permTypeEnum    权限类型 （参数可传空）
     * @param needHasPerm     true-获取有权限的成员范围，false-获取无权限的成员范围
     */
    public static Set<String> getPermMembNumbers(Long userId, String dimensionNumber, Long modelId, Long bizModelId,
                                                 Long viewId, DimMembPermType permTypeEnum, boolean needHasPerm) {
        // Every argument goes into the key, including nulls, which print as null, and the
        // needHasPerm flag. So the scope with permission and the scope without it are cached
        // apart, e.g. EPM_PERM_NUM_DATA_KEY.42.D.1.null.null.null.true for user 42, dimension D
        // and model 1.
        Map<String, Object> _dataMap = getDataMap(EPM_PERM_DATA_KEY);
        Set<String> result = null;
        String _localKey = EPM_PERM_DATA_KEY + '.' + userId + '.'
                + dimensionNumber + '.' + modelId + '.' + bizModelId
                + '.' + viewId + '.' + permTypeEnum + '.' + needHasPerm;
        // The helper's set is wrapped unmodifiable, so callers cannot change the shared cached
        // copy. A null from the helper is not stored, so it is requested again on every call.
        Object _result = _dataMap.computeIfAbsent(_localKey, f -> {
            Set<String> _permData = DimMembPermHelper.getPermMembNumbers(userId, dimensionNumber,
                    modelId, bizModelId, viewId, permTypeEnum, needHasPerm);
            return _permData != null ? Collections.unmodifiableSet(_permData) : null;
        });
        // Callers must handle null, because result stays null unless a Set was cached.
        if (_result instanceof Set) {
            result = (Set<String>) _result;
        }
        return result;
    }

    /**
     * 获取维度成员权限缓存，结果只返回成员id
     *
     * @param dimensionNumber 维度编码
     * @param modelId         模型ID
     * @param bizModelId      业务模型ID（参数可传空）
     * @param viewId          数据视图ID （参数可传空）
     * @param permTypeEnum    权限类型 （参数可传空）
     * @param needHasPerm     true-获取有权限的成员范围，false-获取无权限的成员范围
     */
    public static Set<Long> getPermMembIds(String dimensionNumber, Long modelId, Long bizModelId,
                                           Long viewId, DimMembPermType permTypeEnum, boolean needHasPerm) {
        Map<String, Object> _dataMap = getDataMap(EPM_PERM_ID_DATA_KEY);
        Set<Long> result = null;
        // The current user is read on each call, so the same arguments under a different user on
        // this thread get a separate entry. The helper itself is called without a user id.
        String _localKey = EPM_PERM_ID_DATA_KEY + '.' + UserUtils.getUserId() + '.' + dimensionNumber + '.' + modelId + '.'
                + bizModelId + '.' + viewId + '.' + permTypeEnum + '.' + needHasPerm;
        Object _result = _dataMap.computeIfAbsent(_localKey, f -> {
            Set<Long> _permData = DimMembPermHelper.getPermMembIds(dimensionNumber, modelId,
                    bizModelId, viewId, permTypeEnum, needHasPerm);
            // Same rules as getPermMembNumbers, keyed by the current user.
            return _permData != null ? Collections.unmodifiableSet(_permData) : null;
        });
        // Returns null when the helper returned null.
        if (_result instanceof Set) {
            result = (Set<Long>) _result;
        }
        return result;
    }

    /**
     * 模型数据表.写权限
     *
     * @param modelId   模型ID
     * @param datasetId 数据集ID
     */
    public static DimMemberPermChecker getWritePermChecker(Long modelId, Long datasetId) {
        // A shortcut for write checks on a model dataset. A later getPermChecker call with the
        // same model, dataset, current user and WRITE returns this same checker instance.
        return getPermChecker(modelId, datasetId, null, DimMembPermType.WRITE);
    }

    /**
     * 业务模型数据表.读|写权限
     *
     * @param modelId      模型ID
     * @param datasetId    数据集ID
     * @param userId       用户ID
     * @param permType     权限类型
     * @return POJO成员权限校验器
     */
    public static DimMemberPermChecker getPermChecker(Long modelId, Long datasetId, Long userId, DimMembPermType permType) {
        // The cached checker instance itself is returned, so it is shared by every later call with
        // the same key on this thread. A null from the helper is not cached.
        Map<String, Object> _dataMap = getDataMap(EPM_PERM_CHECK_DATA_KEY);
        String _localKey = EPM_PERM_CHECK_DATA_KEY + "."
                + modelId + "." + datasetId + "." + (userId != null ? userId : UserUtils.getUserId()) + "." + permType;
        // A null userId is passed to the helper unchanged and keyed as the current user.
        return (DimMemberPermChecker) _dataMap.computeIfAbsent(_localKey,
                f -> DimMembPermHelper.getPermChecker(modelId, datasetId, userId, permType));
    }

    /**
     * 业务模型或编制模型.读|写权限
     *
     * @param modelId 模型ID
     * @param busModelId 业务模型ID
     * @param userId  用户ID
     * @param permType 权限类型
     * @return POJO成员权限校验器
     */
    public static DimMemberPermChecker getDimPermChecker(@NotNull Long modelId,
                                                         @NotNull Long busModelId,
                                                         @NotNull List<String> dimNums,
                                                         Long userId,
                                                         @NotNull DimMembPermType permType) {
        Map<String, Object> _dataMap = getDataMap(EPM_PERM_CHECK_DIM_DATA_KEY);
        Long _userId = userId != null ? userId : UserUtils.getUserId();
        // A null userId is keyed as the current user, the user the loader queries.
        // dimNums go into the key as JSON, so the same dimensions in another order, e.g. [A,B] and
        // [B,A], get separate checkers.
        String _localKey = EPM_PERM_CHECK_DIM_DATA_KEY + "."
                + modelId + "." + busModelId + "." + JSONUtils.toString(dimNums)
                + "." + _userId + "." + permType;
        // Unlike getPermChecker, this passes the resolved _userId to the helper, and busModelId
        // fills the key slot that holds the dataset id there.
        return (DimMemberPermChecker) _dataMap.computeIfAbsent(_localKey,
                f -> DimMembPermHelper.getPermChecker(modelId, busModelId, dimNums, _userId, permType));
    }

    /**
     * 设置不需要检查维度版本权限
     *
     * @param modelId 模型ID
     */
    public static void setDimNoCheckVersion(long modelId) {
        // The key is the group text with the model id appended and no separator, e.g. model 7
        // gives DIM_VER_NO_CHECK_KEY7. needDimCheckVersion tests only whether the key is present,
        // and never reads the noCheck value.
        String key = DIM_VER_CHECK + modelId;
        Map<String, Object> map = getDataMap(DIM_VER_CHECK);
        map.put(key, "noCheck");
    }

    /**
     * 设置需要检查维度版本权限
     *
     * @param modelId 模型ID
     */
    public static void setDimNeedCheckVersion(long modelId) {
        // Removing the marker restores the default of checking. Removing a key that is absent does
        // nothing.
        String key = DIM_VER_CHECK + modelId;
        Map<String, Object> map = getDataMap(DIM_VER_CHECK);
        if (map != null) {
            map.remove(key);
        }
    }

    /**
     * 是否需要检查版本权限
     *
     * @param modelId 模型ID
     * @return true-需要检查
     */
    public static boolean needDimCheckVersion(long modelId) {
        // The default is true. Checking is needed unless setDimNoCheckVersion ran for this model
        // on this thread after the last remove().
        String key = DIM_VER_CHECK + modelId;
        Map<String, Object> map = getDataMap(DIM_VER_CHECK);
        return map == null || !map.containsKey(key);
    }

    /**
     * 设置不需要维度成员权限校验
     */
    public static void setNoCheckMemPerm(long modelId) {
        // Uses the same keying as setDimNoCheckVersion, e.g. model 7 gives MEM_PERM_NO_CHECK_KEY7.
        // Within this class only remove() clears this marker.
        String key = MEM_PERM_NO_CHECK + modelId;
        Map<String, Object> map = getDataMap(MEM_PERM_NO_CHECK);
        map.put(key, "noCheck");
    }

    /**
     * 是否需要成员权限检查 true-不需要检查
     *
     * @param modelId 模型ID
     * @return true-不需要检查
     */
    public static boolean isNoCheckMemPerm(long modelId) {
        // The default is false, so checks run unless setNoCheckMemPerm marked this model on this
        // thread.
        String key = MEM_PERM_NO_CHECK + modelId;
        Map<String, Object> map = getDataMap(MEM_PERM_NO_CHECK);
        return map != null && map.containsKey(key);
    }

    /**
     * 根据维度，视图，成员，范围查询子集成员
     *
     * @param modelId   模型id
     * @param dimNumber 维度名
     * @param viewId    视图id
     * @param memNumber 成员number
     * @param range     范围
     * @return List<Member>
     */
    public static List<Member> getMemberRange(long modelId, String dimNumber, long viewId, String memNumber, int range) {
        // The list from the model cache is stored as it is and handed back uncopied, so every
        // caller with the same key shares it. range is passed straight through to getMember.
        Map<String, Object> _dataMap = getDataMap(DIM_VIEW_MEM_RANGE);
        String _localKey = DIM_VIEW_MEM_RANGE + "."
                + modelId + "." + dimNumber + "." + viewId + "." + memNumber + "." + range;
        return (List<Member>) _dataMap.computeIfAbsent(_localKey, f -> {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            return modelCache.getMember(dimNumber, viewId, memNumber, range);
        });
    }

    /**
     * 根据维度，视图，成员，范围查询子集成员ID
     */
    public static Set<Long> getMemberRangeIdSet(long modelId, String dimNumber, long viewId, String memNumber, int range) {
        // Uses its own group, apart from getMemberRange, so asking for both runs getMember twice
        // for the same arguments. Ids go into a set, so repeated members collapse into one id.
        Map<String, Object> _dataMap = getDataMap(DIM_VIEW_MEM_RANGE_ID);
        String _localKey = DIM_VIEW_MEM_RANGE_ID + "."
                + modelId + "." + dimNumber + "." + viewId + "." + memNumber + "." + range;
        return (Set<Long>) _dataMap.computeIfAbsent(_localKey, f -> {
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            return modelCache.getMember(dimNumber, viewId, memNumber, range)
                    .stream().map(Member::getId).collect(Collectors.toSet());
        });
    }

    /**
     * Marks this thread as running a budget export until remove(). The group text also serves as
     * the only key in the group.
     */
    public static void setBudgetExportFlag() {
        Map<String, Object> map = getDataMap(BUDGET_EXPORT_FLAG);
        map.put(BUDGET_EXPORT_FLAG, "export");
    }

    /**
     * True once setBudgetExportFlag has run on this thread.
     */
    public static boolean budgetExporgFlag() {
        Map<String, Object> map = getDataMap(BUDGET_EXPORT_FLAG);
        return map != null && map.containsKey(BUDGET_EXPORT_FLAG);
    }

    public static boolean needCheckDataPerm(String dimNum, Long modelId) {
        Map<String, Object> _dataMap = getDataMap(CHECK_DATA_PARAM);
        // The key depends only on the model, so the controlled dimension numbers are loaded once
        // per model and each dimNum is answered from that set. For example, if the controlled
        // dimensions are A and B, dimNum B gives true and C gives false. An empty list makes every
        // dimNum give false.
        String _localKey = CHECK_DATA_PARAM + "." + modelId + '.';
        Set<String> needCheckDimNums = (Set<String>) _dataMap.computeIfAbsent(_localKey, f -> {
            List<Dimension> permControlDim = DimMembPermUtil.getPermControlDim(modelId);
            return permControlDim.stream()
                    .map(Dimension::getNumber)
                    .collect(Collectors.toSet());
        });
        return needCheckDimNums.contains(dimNum);
    }


    public static Set<String> getRelationMemNum(long modelId, String dimNumber, Long currPeriodId, Map<String, String> preDimMap,
                                                Supplier<Set<String>> supplier) {
        Map<String, Object> _dataMap = getDataMap(DIM_REL_MEM_NUMBER);
        // Only the values of preDimMap go into the key, joined with dots in the map's iteration
        // order, and the map keys are ignored. For example, values P1 and A1 end the key with
        // .P1.A1.
        String preMemStr = preDimMap.values().stream().collect(Collectors.joining(String.valueOf('.')));
        String _localKey = DIM_REL_MEM_NUMBER + "."
                + modelId + "." + dimNumber + "." + currPeriodId + "." + preMemStr;
        // The supplier must not return null, because Collections.unmodifiableSet throws
        // NullPointerException on null. Each call wraps the same cached set in a new read-only
        // view.
        return Collections.unmodifiableSet((Set<String>) _dataMap.computeIfAbsent(_localKey, f -> supplier.get()));
    }

    public static <T> Set<T> getRelationPostNode(String dimNumber, String preNodeKey,
                                                 Supplier<Set<T>> supplier) {
        // The key is built only from dimNumber and preNodeKey, so any other inputs the supplier
        // uses must already be reflected in preNodeKey.
        Map<String, Object> _dataMap = getDataMap(DIM_REL_POST_NODE);
        String _localKey = DIM_REL_POST_NODE + "."
                + dimNumber + "." + preNodeKey;
        return Collections.unmodifiableSet((Set<T>) _dataMap.computeIfAbsent(_localKey, f -> supplier.get()));
    }

    public static boolean getRelationIsValid(String nodeKey,
                                             Supplier<Boolean> supplier) {
        Map<String, Object> _dataMap = getDataMap(DIM_REL_VALID);
        String _localKey = DIM_REL_VALID + "."
                + nodeKey;
        // A false result is cached just like true. A null from the supplier is not stored, and
        // unboxing it to boolean throws NullPointerException.
        return (boolean) _dataMap.computeIfAbsent(_localKey, f -> supplier.get());
    }

    public static <T> List<T> getDimMemPropCache(long modelId, String dimNumber, Supplier<List<T>> supplier) {
        Map<String, Object> _dataMap = getDataMap(DIM_MEM_PROP_CACHE);
        // A null dimNumber is keyed under the text null. The supplier must return a non-null list,
        // because unmodifiableList throws on null.
        String _localKey = DIM_MEM_PROP_CACHE + "."
                + modelId + "." + (dimNumber == null ? "null" : dimNumber);
        return Collections.unmodifiableList((List<T>) _dataMap.computeIfAbsent(_localKey, f -> supplier.get()));
    }

    public static DynamicObject getPermControlDim(Long modelId) {
        Map<String, Object> _dataMap = getDataMap(DIM_MEM_PERM_CACHE);
        String _localKey = DIM_MEM_PERM_CACHE + "." + modelId;
        // Loads the single eb_permcontroldim record for the model, with only the model and
        // permcontroldim fields, through the platform's cache. Keeping it per thread skips even
        // that lookup on repeat calls.
        return (DynamicObject) _dataMap.computeIfAbsent(_localKey, f -> {
            QFilter filter = new QFilter("model", "=", modelId);
            return BusinessDataServiceHelper.loadSingleFromCache("eb_permcontroldim", "model,permcontroldim", filter.toArray());
        });
    }

    public static Set<String> getViewControlDimensions(Long modelId) {
        Map<String, Object> _dataMap = getDataMap(DIM_VIEW_PERM_CACHE);
        String _localKey = DIM_VIEW_PERM_CACHE + "." + modelId;
        // The helper's set is cached and returned as it is, without a read-only wrapper, so
        // callers share and can change it.
        return (Set<String>) _dataMap.computeIfAbsent(_localKey, f -> DimMembPermHelper.getViewControlDimensions(modelId));
    }

    public static CellStyle getErrorStyle(@NotNull Workbook workbook) {
        Map<String, Object> _dataMap = getDataMap(CELL_STYLE_CACHE);
        // Styles belong to one workbook, so the key uses the workbook's identity hash instead of
        // equals. Repeated calls for the same workbook reuse one error style.
        String _localKey = CELL_STYLE_CACHE + "." + System.identityHashCode(workbook);
        return (CellStyle) _dataMap.computeIfAbsent(_localKey, f -> POIUtils.$getErrorStyle(workbook));
    }

    public static DynamicObject getTemplateDynamicCache(long templateId,
                                                        Supplier<DynamicObject> supplier) {
        Map<String, Object> _dataMap = getDataMap(TEMPLATE_DYN_CACHE);
        // The key ends with a dot, e.g. template 5 gives TEMPLATE_DYN_CACHE.5. The supplier runs
        // once per template per thread, and later calls ignore the supplier they pass.
        String _localKey = TEMPLATE_DYN_CACHE + "."
                + templateId + '.';
        return (DynamicObject) _dataMap.computeIfAbsent(_localKey, f -> supplier.get());
    }

    public static List<EbPeriodvariable> getEbPeriodvariableListCache(long modelIdLong,
                                                                      Supplier<List<EbPeriodvariable>> supplier) {
        Map<String, Object> _dataMap = getDataMap(EBPERIODVARIABLE_LIST_CACHE);
        // Keyed by model only, with a trailing dot. The cached list is returned uncopied.
        String _localKey = EBPERIODVARIABLE_LIST_CACHE + "."
                + modelIdLong + '.';
        return (List<EbPeriodvariable>) _dataMap.computeIfAbsent(_localKey, f -> supplier.get());
    }

    public static Map<Long, Map<String, Long>> getDimViewMapCache(long modelIdLong,
                                                                  Supplier<Map<Long, Map<String, Long>>> supplier) {
        Map<String, Object> _dataMap = getDataMap(DIM_VIEW_MAP_CACHE);
        // Keyed by model only. The first supplier's map is kept for the thread, and any supplier
        // passed later is ignored.
        String _localKey = DIM_VIEW_MAP_CACHE + "."
                + modelIdLong + '.';
        return (Map<Long, Map<String, Long>>) _dataMap.computeIfAbsent(_localKey, f -> supplier.get());
    }

    public static Map<Long, DynamicObject> getBusModelMapCache(long modelIdLong,
                                                               Supplier<Map<Long, DynamicObject>> supplier) {
        Map<String, Object> _dataMap = getDataMap(BUS_MODEL_MAP_CACHE);
        // Keyed by model only, like getDimViewMapCache, and the cached map is returned uncopied.
        String _localKey = BUS_MODEL_MAP_CACHE + "."
                + modelIdLong + '.';
        return (Map<Long, DynamicObject>) _dataMap.computeIfAbsent(_localKey, f -> supplier.get());
    }

    public static Map<Long, String> getRuleLeftMemberKeyCache(long modelIdLong) {
        Map<String, Object> _dataMap = getDataMap(RULE_LEFT_MEMBER_KEY_CACHE);
        String _localKey = RULE_LEFT_MEMBER_KEY_CACHE + "."
                + modelIdLong + '.';
        // Runs two queries. The first finds the ids of the model's rule sets with status 1. The
        // second reads the left-side rows (isleft true) of those rules and maps each rule id to
        // its memberkey.
        return (Map<Long, String>) _dataMap.computeIfAbsent(_localKey, f -> {
            DynamicObjectCollection ruleObjs = QueryServiceHelper.query("eb_bizruleset", "id",
                    new QFilter[]{new QFilter("model", "=", modelIdLong),
                            new QFilter("status", "=", "1")});
            Set<Long> ruleIds = ruleObjs.stream()
                    .map(o -> o.getLong("id")).collect(Collectors.toSet());
            // With no matching rules the second query is skipped, and the immutable empty map is
            // cached, so the lookup does not run again on this thread.
            if (ruleIds.isEmpty()) {
                return Collections.emptyMap();
            }
            DynamicObjectCollection accObjs = QueryServiceHelper.query("eb_bizrulesetacc", "ruleid,memberkey",
                    new QFilter[]{new QFilter("isleft", "=", true),
                            new QFilter("ruleid", "in", ruleIds)});
            Map<Long, String> result = new HashMap<>(accObjs.size());
            // If a rule has several left rows, put keeps the memberkey of the last row read.
            for (DynamicObject obj : accObjs) {
                result.put(obj.getLong("ruleid"), obj.getString("memberkey"));
            }
            return result;
        });
    }


    public static DateFormat getDateFormat(@NotNull String pattern) {
        Map<String, Object> _dataMap = getDataMap(DATE_FORMAT_CACHE);
        // Keyed by the raw pattern inside its own group. SimpleDateFormat keeps mutable state, and
        // one instance per thread keeps it from being shared across threads. Callers on the same
        // thread still share the instance.
        return (DateFormat) _dataMap.computeIfAbsent(pattern, f -> new SimpleDateFormat(pattern));
    }

    public static Object getBalanceCalcClass(@NotNull String clazzName) {
        Map<String, Object> _dataMap = getDataMap(DATE_BUDGET_BALANCE_CALC);
        // Creates an instance of the class with this simple name from kd.epm.eb.control.calc.impl
        // through its no-argument constructor, and caches it per thread. On a reflection failure
        // the error is logged and null returned. Because computeIfAbsent stores nothing for null,
        // the next call tries the load again and logs again.
        return _dataMap.computeIfAbsent(clazzName, f -> {
            Object _instance = null;
            try {
                Class<?> clazz = Class.forName("kd.epm.eb.control.calc.impl." + clazzName);
                _instance = clazz.getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchMethodException |
                     InvocationTargetException ex) {
                log.error("balanceCalcClass error:" + CommonServiceHelper.getStackTraceStr(ex));
            }
            return _instance;
        });
    }
}

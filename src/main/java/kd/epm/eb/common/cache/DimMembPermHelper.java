/*
 * Entry points for member permissions. They load permission rows for a user and its groups, parse
 * them into per-member callbacks, build permission checkers for a dataset or business model, and
 * list the members a user can or cannot access. Every method first obtains the model's cache from
 * ModelCacheContext, which builds it on first use. That cache is passed to the permission
 * utilities so dimensions, views and members all resolve from it. getViewControlDimensions instead
 * reads a single configuration row straight from the database.
 */
package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.impl.perm.PermCheckResult;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMembPermFilterReader;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 维度成员权限入口：读取并解析权限行、权限检查器、有权限的成员
 */
public class DimMembPermHelper {

    /**
     * 维度管理员不校验的维度：不能建视图的内置维度
     */
    public static final Collection<String> noCheckDimsOnManPerm = View.NoViewDimNums;

    /**
     * 解析权限行，每个有权限的成员组合回调一次
     *
     * @param refViewIds    维度限定的视图，为空时按业务模型取视图
     * @param userId        allPermRecord 为空时读取该用户（为空时当前用户）及其所在用户组的权限行
     * @param parseAllGroup 是否每个用户分别回调，否则合并后回调
     * @param refGroup      读取权限行时是否再带出用户组（见 MembPermRecordUtil）
     * @param allPermRecord 已读取的权限行：维度简码字符串 -> 用户 -> 权限行
     * @param filterMemberIds 只回调这些成员：维度 -> 视图 -> 成员
     */
    public static void readMemberPerm(Long modelId, Long bizModelId, Set<String> dimNums, Map<String, Set<Long>> refViewIds,
                                      Long userId, List<DimMembPermType> permTypes, boolean parseAllGroup, boolean refGroup,
                                      Map<String, Map<Long, List<RowRecord>>> allPermRecord,
                                      Map<String, Map<Long, Set<Long>>> filterMemberIds, Consumer<PermCheckResult> consumer) {
        // The cache serves both for loading rows and for mapping each short-number key back to
        // this model's dimensions.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Rows are loaded only when the caller passes none; only then do dimNums, userId and
        // refGroup matter. permTypes must then hold at least one entry, because its first
        // element's permission group selects which rows to read. When rows are supplied, those
        // three parameters are ignored.
        if (allPermRecord == null) {
            // A null id per IDUtils.isNull falls back to the current user, and the resulting list
            // also carries that user's group ids so group rows are read too.
            List<Long> refUserIds = UserUtils.getAllRefUserGroupIds(IDUtils.isNull(userId) ? UserUtils.getUserId() : userId);
            allPermRecord = MembPermRecordUtil.getUsersPermRowRecords(modelCacheHelper, bizModelId, new ArrayList<>(dimNums),
                    refUserIds, permTypes.get(0).getPermGroup(), refGroup, true, DimMembPermUtil.hasNotDataPermType(permTypes));
        }
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        for (Map.Entry<String, Map<Long, List<RowRecord>>> entry : allPermRecord.entrySet()) {
            // Each key is a string of dimension short numbers, and a key that maps to no dimension
            // of this model produces no callbacks.
            List<String> recordDimNums = DimMembPermUtil.getDimNumsByShortStr(entry.getKey(), modelCacheHelper);
            if (!recordDimNums.isEmpty()) {
                // Views per dimension come from refViewIds when given, otherwise from the business
                // model; parsing then calls the consumer once per permitted member combination,
                // limited by filterMemberIds when it is not null.
                DimMembPermUtil.parsePermRecord(entry.getKey(), entry.getValue(),
                        DimMembPermUtil.getDimViews(recordDimNums, refViewIds, modelCacheHelper, bizModelId),
                        memberPropCache, permTypes, parseAllGroup, filterMemberIds, consumer);
            }
        }
    }

    public static void readMemberPerm(Long modelId, Long bizModelId, Set<String> dimNums, Long userId,
                                      List<DimMembPermType> permTypes, boolean parseAllGroup, boolean refGroup,
                                      Map<String, Map<Long, List<RowRecord>>> allPermRecord, Consumer<PermCheckResult> consumer) {
        // Passes null refViewIds and filterMemberIds, so views come from the business model and
        // every permitted combination reaches the consumer.
        readMemberPerm(modelId, bizModelId, dimNums, null, userId, permTypes, parseAllGroup, refGroup, allPermRecord, null, consumer);
    }

    public static void readMemberPerm(Long modelId, Long bizModelId, Set<String> dimNums, Long userId,
                                      List<DimMembPermType> permTypes, Map<String, Map<Long, List<RowRecord>>> allPermRecord,
                                      Consumer<PermCheckResult> consumer) {
        // Passes parseAllGroup and refGroup as false, so owners' rows are merged before callbacks
        // and loading does not add groups through refGroup.
        readMemberPerm(modelId, bizModelId, dimNums, userId, permTypes, false, false, allPermRecord, consumer);
    }

    /**
     * 数据集上的权限检查器
     *
     * @param userId 为空时为当前用户
     */
    public static DimMemberPermChecker getPermChecker(Long modelId, Long datasetId, Long userId, DimMembPermType permType) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // The dataset fixes both the business model and the dimension list in the dataset's own
        // order. An unknown dataset gives a null business model and an empty list.
        return getPermChecker(modelId, modelCacheHelper.getBusModelByDataSet(datasetId),
                Arrays.asList(modelCacheHelper.getDimensionNums(datasetId)), userId, permType);
    }

    /**
     * 业务模型下一组维度的权限检查器
     *
     * @param userId 为空时为当前用户
     */
    public static DimMemberPermChecker getPermChecker(Long modelId, Long busModelId, List<String> dimNums, Long userId,
                                                      DimMembPermType permType) {
        // Each call builds and initialises a fresh checker with a single permission type; nothing
        // is cached between calls.
        DimMemberPermChecker checker = new DimMemberPermChecker();
        checker.init(ModelCacheContext.getOrCreate(modelId), busModelId, IDUtils.isNull(userId) ? UserUtils.getUserId() : userId,
                Collections.singletonList(permType), dimNums);
        return checker;
    }

    /**
     * 当前用户在数据集上的读权限检查器
     */
    public static DimMemberPermChecker getReadPermChecker(Long modelId, Long datasetId) {
        return getPermChecker(modelId, datasetId, null, DimMembPermType.READ);
    }

    /**
     * 当前用户有（或没有）权限的成员 id；needHasPerm 时 null 表示不受限
     *
     * @param viewId   视图，为空时取维度上的成员
     * @param permType 为空时为读权限
     */
    public static Set<Long> getPermMembIds(String dimNum, Long modelId, Long bizModelId, Long viewId,
                                           DimMembPermType permType, boolean needHasPerm) {
        // Always uses the current user, unlike getPermMembNumbers, which passes the caller's
        // userId to the reader unchanged.
        return readPermMembers(UserUtils.getUserId(), dimNum, modelId, bizModelId, viewId, permType, needHasPerm, Member::getId);
    }

    /**
     * 同 getPermMembIds，取成员编码
     */
    public static Set<String> getPermMembNumbers(Long userId, String dimNum, Long modelId, Long bizModelId, Long viewId,
                                                 DimMembPermType permType, boolean needHasPerm) {
        return readPermMembers(userId, dimNum, modelId, bizModelId, viewId, permType, needHasPerm, Member::getNumber);
    }

    private static <T> Set<T> readPermMembers(Long userId, String dimNum, Long modelId, Long bizModelId, Long viewId,
                                              DimMembPermType permType, boolean needHasPerm, Function<Member, T> mapper) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // The reader is bound to one dimension and view, then initialised with one permission
        // type, READ when none is given.
        DimMembPermFilterReader reader = new DimMembPermFilterReader(null, dimNum, viewId);
        reader.init(modelCacheHelper, bizModelId, userId,
                Collections.singletonList(permType == null ? DimMembPermType.READ : permType), Collections.singletonList(dimNum));
        Set<T> result = new HashSet<>(16);
        // With full permission on the dimension, callers asking for permitted members get null,
        // meaning unrestricted. Callers asking for denied members get an empty set, since nothing
        // is denied.
        if (reader.hasAllPerm()) {
            return needHasPerm ? null : result;
        }
        // Otherwise the permitted ids are compared against every member of the view, or of the
        // dimension's own tree when viewId is null or 0.
        Set<Long> permMembIds = reader.readPerm(null);
        for (Member member : modelCacheHelper.getMembers(viewId, dimNum)) {
            // Keeps members whose permission status equals needHasPerm. Example: for members A, B,
            // C with permitted ids {A}, true gives {A} and false gives {B, C}; the mapper then
            // turns each into an id or number, in no defined order.
            if (permMembIds.contains(member.getId()) == needHasPerm) {
                result.add(mapper.apply(member));
            }
        }
        return result;
    }

    /**
     * 按视图控制权限的维度（eb_permcontroldim.viewcontroldim，维度编码以 ! 分隔）
     */
    public static Set<String> getViewControlDimensions(Long modelId) {
        Set<String> dimNums = new HashSet<>(4);
        // Reads at most one configuration row for the model; no row or an empty field gives an
        // empty set.
        DynamicObject row = QueryServiceHelper.queryOne("eb_permcontroldim", "viewcontroldim",
                new QFilter("model", "=", modelId).toArray());
        if (row != null && StringUtils.isNotEmpty(row.getString("viewcontroldim"))) {
            // Splitting on ! can yield empty pieces: "!A!!B" becomes "", "A", "", "B". The empties
            // are dropped, giving {A, B}.
            for (String dimNum : row.getString("viewcontroldim").split("!")) {
                if (!dimNum.isEmpty()) {
                    dimNums.add(dimNum);
                }
            }
        }
        return dimNums;
    }
}

/*
 * Works out which dimension-member permission records apply to one user and a set of queried
 * dimensions, and holds them for later checks. init first decides whether the user skips checking
 * entirely (hasAllPerm). Otherwise it matches the queried dimensions against permission-controlled
 * dimension groups and single dimensions, loads the member trees, and loads permission rows either
 * directly or through DimMembPermCacheContext. Results are kept in singleDimMemberUPermInfo and
 * multiDimPermRowRecords, keyed by dimension number or group short-number string and then by user
 * id. Subclasses change loading through the protected hooks and canLoadFromCache, and toMemberItem
 * turns a caller's member group into items for checking; setMatchAllDim must be called before init
 * because matching reads it.
 */
package kd.epm.eb.common.permission.membPerm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.perm.DimMembPermCacheContext;
import kd.epm.eb.common.cache.impl.perm.MemberPermCacheItem;
import kd.epm.eb.common.cache.impl.perm.PermMemberItem;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.impl.perm.SinglePermInfo;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.MemberTree;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogSignHelper;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;

public class DimMemberPermHandler {
    protected static final Log log = LogFactory.getLog(DimMemberPermHandler.class);
    /**
     * 是否存在非数据权限
     */
    private boolean hasNotDataPermType;

    /**
     * 匹配到的维度组
     */
    private List<PermDimGroup> matchDimGroup;

    /**
     * 匹配到的单个维度
     */
    private Set<String> matchSingleDim;

    /**
     * 拟查维度下的权限条目集合，有序
     */
    private List<DimMembPermType> permTypes;

    /**
     * 维度 -> 用户 -> 按权限类型顺序的（视图 -> 权限信息）
     */
    private Map<String, Map<Long, List<Map<Long, SinglePermInfo>>>> singleDimMemberUPermInfo;

    /**
     * 用户实际对应的一组权限（角色->用户组(父用户组...)）
     */
    private List<Long> refUserIds;

    private IModelCacheHelper modelCacheHelper;
    private MemberPropCache memberPropCache;
    private Long bizModelId;
    private Long targetUserId;
    private List<String> dimensionNums;

    /**
     * Set only by the early return in init; when true, the model, user and record fields stay
     * unset.
     */
    private boolean hasAllPerm;
    /**
     * Dimension number to member tree; created lazily, replaced wholesale in init step 2 and
     * filled one dimension at a time by getOrLoadDimTree.
     */
    private Map<String, MemberTree> allDimTree;
    /**
     * 是否完全匹配维度组
     */
    private boolean matchAllDim;
    /**
     * Stays null until init reaches handleLogInfo, so it is null after the hasAllPerm early
     * return.
     */
    private Set<String> logSign;

    /**
     * Group short-number string to user id to that user's permission rows, in the order the loader
     * returned them.
     */
    private Map<String, Map<Long, List<RowRecord>>> multiDimPermRowRecords;

    public List<DimMembPermType> getPermTypes() {
        return permTypes;
    }

    public void setPermTypes(List<DimMembPermType> permTypes) {
        this.permTypes = permTypes;
    }

    public void setMultiDimPermRowRecords(Map<String, Map<Long, List<RowRecord>>> multiDimPermRowRecords) {
        this.multiDimPermRowRecords = multiDimPermRowRecords;
    }

    public boolean isHasNotDataPermType() {
        return hasNotDataPermType;
    }

    public void setHasNotDataPermType(boolean hasNotDataPermType) {
        this.hasNotDataPermType = hasNotDataPermType;
    }

    public Map<String, Map<Long, List<RowRecord>>> getMultiDimPermRowRecords() {
        return multiDimPermRowRecords;
    }

    /**
     * Lazily gives an empty list, so loaders get a non-null list when init had a null user id and
     * never fetched user groups.
     */
    public List<Long> getRefUserIds() {
        if (refUserIds == null) {
            refUserIds = new LinkedList<>();
        }
        return refUserIds;
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    public MemberPropCache getMemberPropCache() {
        return memberPropCache;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public Long getTargetUserId() {
        return targetUserId;
    }

    public List<String> getDimensionNums() {
        return dimensionNums;
    }

    public boolean hasAllPerm() {
        return hasAllPerm;
    }

    public Map<String, MemberTree> getAllDimTree() {
        if (allDimTree == null) {
            allDimTree = new HashMap<>(16);
        }

        return allDimTree;
    }

    /**
     * Loads a single dimension's tree on first request and keeps it; if the loader has no entry
     * for the dimension, computeIfAbsent stores nothing and returns null, so callers must handle
     * null and the load is tried again on the next call.
     */
    public MemberTree getOrLoadDimTree(String dimNum) {
        return getAllDimTree().computeIfAbsent(dimNum, key ->
                DimMembPermUtil.getDimViewMap(Collections.singletonList(dimNum), modelCacheHelper, bizModelId).get(key));
    }

    /**
     * permTypes must be non-empty, since the permission group is read from its first entry.
     */
    public void init(IModelCacheHelper modelCacheHelper, Long bizModelId, Long userId, List<DimMembPermType> permTypes, List<String> dimensionNums) {

        Long modelId = modelCacheHelper.getModelobj().getId();
        List<Dimension> permControlDim = DimMembPermUtil.getPermControlDim(modelId);
        // 0. 判断权限权限：用户是否包含所有维度的权限、或者所有数据权限
        PermGroupEnum permGroup = permTypes.get(0).getPermGroup();
        // For the DATA group the controlled set is the model's permission-controlled dimensions;
        // for other groups every queried dimension counts as controlled, so each is later matched
        // as a single dimension.
        Set<String> permCtrlDimNums = permGroup == PermGroupEnum.DATA ? permControlDim.stream().map(BaseCache::getNumber).collect(Collectors.toSet())
                : new HashSet<>(dimensionNums);
        // With an empty user id the bypass test and the user-group lookup are skipped, so
        // refUserIds stays null until getRefUserIds creates an empty list.
        if (IDUtils.isNotNull(userId)) {
            // Example: controlled {Entity, Account} and queried {Period} are disjoint, so a DATA
            // query needs no check. Returning here leaves every other field unset, so callers must
            // test hasAllPerm before using loaded data.
            if ((permGroup == PermGroupEnum.DATA && Collections.disjoint(permCtrlDimNums, dimensionNums)) ||
                    ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
                hasAllPerm = true;
                return;
            }
            // 获取用户关联的所有用户组
            refUserIds = UserUtils.getAllRefUserGroupIds(userId);
        }

        this.bizModelId = bizModelId;
        this.modelCacheHelper = modelCacheHelper;
        this.dimensionNums = dimensionNums;
        this.targetUserId = userId;
        this.permTypes = permTypes;

        hasNotDataPermType = false;
        this.memberPropCache = MemberPropCacheService.getOrCreate(modelId);

        // Any non-data permission type makes both loaders bypass the cache and read records
        // directly.
        hasNotDataPermType = DimMembPermUtil.hasNotDataPermType(permTypes);

        // 1. 匹配拟查维度可命中的维度组、负责单个维度权限
        initMatchDimInfo(permGroup, modelId, permCtrlDimNums);

        // 2. 加载所有维度树
        allDimTree = DimMembPermUtil.getDimViewMap(permCtrlDimNums, getModelCacheHelper(), getBizModelId());

        // 3. 查询所有权限记录
        initPermRecord(modelId);
        // Runs after loading so the permInfo log holds the loaded records.
        handleLogInfo();
    }

    /**
     * Writes JSON diagnostics only for the sign names configured for this group; with no signs it
     * just stores the empty set and returns.
     */
    private void handleLogInfo() {
        logSign = LogSignHelper.getLogSignByGropNum("DimMemberPermHandler");
        if (logSign.isEmpty()) {
            return;
        }

        if (logSign.contains("baseInfo")) {
            CommonServiceHelper.handleLog(log, "DimMemberPermHandler_baseInfo", SerializationUtils.toJsonString(getBaseInfoMap()));
        }

        if (logSign.contains("permInfo")) {
            Map<String, Object> permInfoMap = new HashMap<>(16);
            permInfoMap.put("singleDimMemberUPermInfo", singleDimMemberUPermInfo);
            permInfoMap.put("multiDimPermRowRecords", multiDimPermRowRecords);
            CommonServiceHelper.handleLog(log, "DimMemberPermHandler_permInfo", SerializationUtils.toJsonString(permInfoMap));
        }

        if (logSign.contains("matchInfo")) {
            Map<String, Object> matchInfo = new HashMap<>(16);
            matchInfo.put("singleD", matchSingleDim);
            matchInfo.put("groupD", matchDimGroup);
            CommonServiceHelper.handleLog(log, "DimMemberPermHandler_matchInfo", SerializationUtils.toJsonString(matchInfo));
        }
    }

    /**
     * Needs modelCacheHelper set, which init does before calling handleLogInfo.
     */
    protected Map<String, Object> getBaseInfoMap() {
        Map<String, Object> baseInfo = new HashMap<>(16);
        baseInfo.put("model", modelCacheHelper.getModelobj().getId());
        baseInfo.put("dimNums", dimensionNums);
        baseInfo.put("bizModel", bizModelId);
        baseInfo.put("permTypes", permTypes);
        baseInfo.put("refUser", refUserIds);
        baseInfo.put("targetUser", targetUserId);
        baseInfo.put("matchAllDim", matchAllDim);
        return baseInfo;
    }

    /**
     * For DATA queries a group matches on any overlap with the queried dimensions, or, with
     * matchAllDim, only when it equals them exactly. Single dimensions are the queried ones found
     * in the controlled set.
     */
    protected void initMatchDimInfo(PermGroupEnum permGroup, Long modelId, Set<String> permCtrlDimNums) {
        List<PermDimGroup> matchDimGroup = new LinkedList<>();
        Set<String> matchSingleDimNums = new HashSet<>(16);

        Set<String> toCheckDimNums = new HashSet<>(dimensionNums);
        if (permGroup == PermGroupEnum.DATA) {
            // 获取所有有效的权限维度组，和拟查维度有重合
            List<PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(modelId);
            for (PermDimGroup dimGroup : permControlDimGroup) {
                int matchDimCount = 0;
                for (BasedataPojo obj : dimGroup.getDimGroup()) {
                    if (toCheckDimNums.contains(obj.getNumber())) {
                        matchDimCount++;
                    }
                }
                // Example with queried {A, B}: group {A, B} gives count 2, equal to both sizes,
                // and matches; group {A, B, C} gives count 2 against size 3 and is skipped, though
                // without matchAllDim it would match.
                if (matchAllDim && matchDimCount == dimGroup.getDimGroup().size() && matchDimCount == toCheckDimNums.size()) {
                    matchDimGroup.add(dimGroup);
                } else if (!matchAllDim && matchDimCount > 0) {
                    matchDimGroup.add(dimGroup);
                }
            }
        }

        for (String dimNum : toCheckDimNums) {
            if (permCtrlDimNums.contains(dimNum)) {
                matchSingleDimNums.add(dimNum);
            }
        }

        // Fields are assigned only when non-empty, so an empty match leaves them as they were
        // (null on a fresh handler), and initPermRecord then loads nothing of that kind.
        if (matchSingleDimNums.size() > 0) {
            this.matchSingleDim = matchSingleDimNums;
        }

        if (matchDimGroup.size() > 0) {
            this.matchDimGroup = matchDimGroup;
        }
    }

    /**
     * Loads rows for each matched group and permission info for each matched single dimension,
     * dropping any whose loader returned null.
     */
    protected void initPermRecord(Long modelId) {
        Map<String, Map<Long, List<Map<Long, SinglePermInfo>>>> singleDimUPermInfo = new HashMap<>();
        Map<String, Map<Long, List<RowRecord>>> multiDimPermInfo = new HashMap<>();

        List<PermDimGroup> matchDimGroup = getMatchDimGroup();
        if (matchDimGroup != null) {
            for (PermDimGroup dimGroup : matchDimGroup) {
                List<String> dimGroupNums = dimGroup.getDimGroup().stream().map(BasedataPojo::getNumber).collect(Collectors.toList());
                Map<Long, List<RowRecord>> multiDimRecord = loadMultiDimRecord(dimGroup, modelId, dimGroupNums);
                if (multiDimRecord != null) {
                    // Group rows are keyed by the group's short-number string, which
                    // DimMembPermUtil.getDimNumsByShortStr turns back into dimension numbers.
                    multiDimPermInfo.put(dimGroup.getDimShortNumStr(), multiDimRecord);
                }
            }
        }

        Set<String> matchSingleDim = getMatchSingleDim();
        if (matchSingleDim != null) {
            for (String dimNum : matchSingleDim) {
                Map<Long, List<Map<Long, SinglePermInfo>>> permInfos = loadSingleDimRecord(modelId, dimNum);
                if (permInfos != null) {
                    singleDimUPermInfo.put(dimNum, permInfos);
                }
            }
        }

        // Both maps are always set, even when empty, replacing earlier values.
        setMultiDimPermRowRecords(multiDimPermInfo);
        setSingleDimMemberUPermInfo(singleDimUPermInfo);
    }

    /**
     * Returns user id to a list aligned with permTypes, each entry mapping view id to permission
     * info, or null when the cache holds nothing.
     */
    protected Map<Long, List<Map<Long, SinglePermInfo>>> loadSingleDimRecord(Long modelId, String dimNum) {
        if (this.hasNotDataPermType || !canLoadFromCache()) {
            Map<Long, List<Map<Long, SinglePermInfo>>> permInfos = new HashMap<>(1);
            List<Map<Long, SinglePermInfo>> permInfo = DimMembPermUtil.parseSingleDimPerm(modelId, this.getBizModelId(), dimNum, this.getRefUserIds(), this.getPermTypes());
            if (permInfo != null) {
                // Computed from all refUserIds but stored under the target user alone.
                permInfos.put(this.getTargetUserId(), permInfo);
            }
            return permInfos;
        } else {
            // 从缓存获取
            MemberPermCacheItem memberPermCacheItem = DimMembPermCacheContext.getOrCreateSingleDimPerm(modelId, getBizModelId(),
                    dimNum, getTargetUserId(), getRefUserIds(), false);
            if (!memberPermCacheItem.isEmpty() && memberPermCacheItem.getSingleDimPermInfos() != null) {
                Map<Long, List<Map<Long, SinglePermInfo>>> userPermInfo = new HashMap<>(1);
                // One map per permission type at the same index; types other than READ and WRITE
                // get an empty map so positions still line up, e.g. [READ, WRITE] puts read info
                // at 0 and write info at 1 for each cached view.
                List<Map<Long, SinglePermInfo>> permInfos = new ArrayList<>(permTypes.size());
                for (int i = 0; i < permTypes.size(); i++) {
                    DimMembPermType permType = permTypes.get(i);
                    Map<Long, SinglePermInfo> singlePermInfoMap = new HashMap<>(3);
                    permInfos.add(singlePermInfoMap);
                    for (Long viewId : memberPermCacheItem.getSingleDimPermInfos().keySet()) {
                        if (permType == DimMembPermType.READ) {
                            singlePermInfoMap.put(viewId, new SinglePermInfo(memberPermCacheItem.getSingleDimReadPermInfo(viewId)));
                        } else if (permType == DimMembPermType.WRITE) {
                            singlePermInfoMap.put(viewId, new SinglePermInfo(memberPermCacheItem.getSingleDimWritePermInfo(viewId)));
                        }
                    }
                }

                userPermInfo.put(this.getTargetUserId(), permInfos);
                return userPermInfo;
            }
            // initPermRecord then leaves this dimension out of singleDimMemberUPermInfo.
            return null;
        }
    }

    /**
     * Returns user id to permission rows for one dimension group, from the record utility directly
     * or from the cache.
     */
    protected Map<Long, List<RowRecord>> loadMultiDimRecord(PermDimGroup dimGroup, Long modelId, List<String> dimGroupNums) {
        Map<Long, List<RowRecord>> rowRecords;
        if (this.hasNotDataPermType || !canLoadFromCache()) {
            rowRecords = MembPermRecordUtil.getUserPermRowRecords(modelId, this.getBizModelId(), dimGroupNums,
                    this.getRefUserIds(), this.getPermGroup(), false,
                    true, this.isHasNotDataPermType());
        } else {
            // 从缓存加载
            Map<Long, MemberPermCacheItem> userPermInfos = DimMembPermCacheContext.batGetOrCreateMultiPerm(modelId, getBizModelId(),
                    dimGroupNums, getRefUserIds());

            // Cache items are keyed by user id; entries with no item or no multi-dimension info
            // are dropped.
            rowRecords = new HashMap<>(userPermInfos.size());
            for (Map.Entry<Long, MemberPermCacheItem> entry : userPermInfos.entrySet()) {
                if (entry.getValue() != null && entry.getValue().getMultiDimPermInfo() != null) {
                    rowRecords.put(entry.getKey(), entry.getValue().getMultiDimPermInfo());
                }
            }
        }
        return rowRecords;
    }

    /**
     * 将维度成员或属性值转为权限成员项，获取失败时返回null
     *
     * @param memberGroup -- 维度编码 -> 成员项（是否为维度成员、ID、编码、视图）
     */
    protected Map<String, PermMemberItem> toMemberItem(Map<String, MemberItem> memberGroup) {
        // A failure on any dimension aborts the whole conversion: the KDBizException thrown inside
        // forEach is caught below, logged, and null returned, so callers get every dimension or
        // nothing.
        Map<String, PermMemberItem> memberItemMap = new HashMap<>(memberGroup.size());
        try {
            memberGroup.forEach((dimNum, mItem) -> {
                if (mItem.isMember()) {
                    MemberTree memberTree = getOrLoadDimTree(dimNum);
                    if (memberTree == null) {
                        throw new KDBizException(ResManager.loadResFormat("获取维度失败：%1。", "DimMemberPermHandler_2", "epm-eb-common", dimNum));
                    }
                    Member member;
                    // numberFirst picks lookup by number, otherwise by id; an empty view id means
                    // lookup without a view.
                    if (mItem.isNumberFirst()) {
                        member = IDUtils.isEmptyLong(mItem.getViewId()) ? memberTree.getMember(mItem.getMemberNum()) :
                                memberTree.getMember(mItem.getMemberNum(), mItem.getViewId());
                    } else {
                        member = IDUtils.isEmptyLong(mItem.getViewId()) ? memberTree.getMember(mItem.getMemberId()) :
                                memberTree.getMember(mItem.getMemberId(), mItem.getViewId());
                    }

                    if (member == null) {
                        throw new KDBizException(ResManager.loadResFormat("获取维度成员失败：%1-%2。", "DimMemberPermHandler_1",
                                "epm-eb-common", dimNum, mItem.getMemberId()));
                    }
                    memberItemMap.put(dimNum, new PermMemberItem(true, member));
                } else {
                    // Non-member items treat memberId as the id of a property value of that
                    // dimension in memberPropCache.
                    CustomPropertyValue propertyValue = getMemberPropCache().getPropertyValue(dimNum, mItem.getMemberId());
                    if (propertyValue == null) {
                        throw new KDBizException(ResManager.loadResFormat("获取成员属性值失败：%1-%2。", "DimMemberPermHandler_3",
                                "epm-eb-common", dimNum, mItem.getMemberId()));
                    }
                    memberItemMap.put(dimNum, new PermMemberItem(false, propertyValue));
                }
            });
            return memberItemMap;
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return null;
    }

    public Map<String, Map<Long, List<Map<Long, SinglePermInfo>>>> getSingleDimMemberUPermInfo() {
        return singleDimMemberUPermInfo;
    }

    public void setSingleDimMemberUPermInfo(Map<String, Map<Long, List<Map<Long, SinglePermInfo>>>> singleDimMemberUPermInfo) {
        this.singleDimMemberUPermInfo = singleDimMemberUPermInfo;
    }

    /**
     * Throws if permTypes is null or empty, e.g. when init returned early or was never called.
     */
    public PermGroupEnum getPermGroup() {
        return getPermTypes().get(0).getPermGroup();
    }

    /**
     * Base default: use the cache unless a non-data permission type is present; subclasses
     * override it to force direct loading.
     */
    public boolean canLoadFromCache() {
        return true;
    }

    public boolean isMatchAllDim() {
        return matchAllDim;
    }

    /**
     * Must be called before init, which reads the flag while matching groups.
     */
    public void setMatchAllDim(boolean matchAllDim) {
        this.matchAllDim = matchAllDim;
    }

    public Set<String> getLogSign() {
        return logSign;
    }

    public List<PermDimGroup> getMatchDimGroup() {
        return matchDimGroup;
    }

    protected void setMatchDimGroup(List<PermDimGroup> matchDimGroup) {
        this.matchDimGroup = matchDimGroup;
    }

    public Set<String> getMatchSingleDim() {
        return matchSingleDim;
    }

    protected void setMatchSingleDim(Set<String> matchSingleDim) {
        this.matchSingleDim = matchSingleDim;
    }
}

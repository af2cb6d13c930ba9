/*
 * Carries the inputs and working state of one analysis query: model, dataset and scheme ids, row,
 * page and column dimension keys, column settings, paging position, permission data and result row
 * buffers. Several values are derived on first use and cached: the model cache helper and member
 * property cache from modelId, the dimension list from datasetId, and lookup maps over the column
 * keys and column settings. Setters that replace a source value clear the matching cache.
 * toMapValues turns a subset into strings, and the map constructor rebuilds from them; fields
 * outside that subset start again at their defaults.
 */
package kd.epm.eb.common.execanalyse;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.convert.Convert;

/**
 * 查询条件参数
 */
public class AnalyseQueryParameter {

    /**
     * 主模型id
     */
    private Long modelId;
    /**
     * 业务模型id
     */
    private Long bizModelId;
    /**
     * 数据集id
     */
    private Long datasetId;
    /**
     * 方案id
     */
    private Long schemeId;

    /**
     * 上下文过滤
     */
    private Map<String, List<String>> queryParam;

    /**
     * 待传入olap的上下文
     */
    private Map<String, List<String>> olapParam;

    /**
     * 模型缓存帮助
     */
    private IModelCacheHelper modelCacheHelper = null;

    /**
     * Loaded on first use by getMemberPropCache for the current modelId; no setter exists, so it
     * cannot be injected.
     */
    private MemberPropCache memberPropCache = null;

    /**
     * 查询参数-行维度
     * 行存在多种分类，因此采用list
     */
    private List<String> rowDimKeys;
    /**
     * 行维度控制表格维度 维度List
     */
    private List<String> rowDimControlKeys;

    /**
     * 查询参数-页维度
     */
    private List<String> pageDimKeys;
    /**
     * 查询参数-列维度
     */
    private String colDimKey;

    /**
     * 方案列集合
     */
    private Map<String, String> colKeys;

    /**
     * 分页标记,最后一条数据key
     */
    private String nextPageStartRow;

    /**
     * Cached split of nextPageStartRow on "!"; setNextPageStartRow clears it.
     */
    private String[] nextPageStartRowMembers;

    /**
     * 是否跳过 startKey 对应数据
     */
    private boolean skipStartRow = false;

    private Set<String> amountPeriods;

    private Map<String, String> maxMonthMap;

    /**
     * 维度成员
     */
    private final Map<String, String> dimMembers = new HashMap<>(16);

    /**
     * Travels through toMapValues as JSON and is read back as an AnalyseColTypeGroup.
     */
    private AnalyseColTypeGroup analyseColTypeGroup;
    /**
     * 最大查询条数
     */
    private int maxQueryData = 10000;

    /**
     * 维度缓存
     */
    private String[] dimensionList;

    private List<String> controlDimensions;

    /**
     * 方案列集合
     */
    private List<String> colKeyList;

    /**
     * 维度区段集合，需要进行多次查询
     */
    private List<SplitDimRange> splitDimRanges;

    /**
     * 平衡成员集合
     */
    private final List<Map<String, String>> balanceMemberList = new LinkedList<>();

    /**
     * 记录执行范围查询次数
     */
    private int curRangeCount = 0;
    /**
     * 范围查询记录条数
     */
    private int curQueryDataCount = -1;

    /**
     * Only the constructors set this; there is no setter.
     */
    private boolean showEmpty = false;

    /**
     * 页码签名
     */
    private boolean sign = false;

    /**
     * Starts at 1 and is not part of toMapValues, so a rebuilt instance is back on page 1.
     */
    private int pageIndex = 1;

    /**
     * 是否需要区段拆分，默认true
     */
    private boolean needSplit = true;

    /**
     * 引用列所使用的 期间集合
     */
    private List<String> refPeriods;

    /**
     * 引用列所使用的 期间集合
     */
    private Set<String> referAmountPeriods;

    /**
     * 引用列设置集合
     */
    private Set<SchemeColSetting> refColTypes;

    /**
     * 是否校验维度权限
     */
    private boolean checkDimPerm = true;

    /**
     * 已处理过的控制维度
     */
    private Set<String> hasCheckedPermDims;

    /**
     * 控制单元权限查询的 分组条件
     */
    private List<PermDimGroup> permDimGroups;

    /**
     * 无权限的数据列设置，按列成员分组
     */
    private Map<String, List<SchemeColSetting>> notHasPermColSettings;

    /**
     * 方案列所有设置项
     */
    private List<SchemeColSetting> colSettings;

    /**
     * 公式依赖数据集合
     */
    private Map<Long, List<Long>> formulaRelDataMap;
    /**
     * 方案数据项设置编码，对应显示类型
     */
    private Map<String, Integer> metricDisplay = new HashMap<>(16);
    /**
     * 调整审计追踪
     */
    private String adjustAuditTrail;
    /**
     * 调整后审计追踪
     */
    private String adjpstAuditTrail;

    /**
     * 结果集
     */
    private final List<Object[]> analyseData = new ArrayList<>(16);

    /**
     * Final and returned by reference, like analyseData, so callers fill it through the getter.
     */
    private final List<Object[]> tmpData = new ArrayList<>(16);

    /**
     * 维度对应有权限的成员ID集合
     */
    private final Map<String, Set<Long>> dimPermMap = new HashMap<>(16);

    private Set<String> exceptAccounts = new HashSet<>(16);

    /**
     * 应用id
     */
    private String appId;
    /**
     * 分析表单
     */
    private String formId;

    /**
     * Every other field keeps its default. schemeId stays null here, so setSchemeId must be called
     * before toMapValues, which calls schemeId.toString().
     */
    public AnalyseQueryParameter(Long modelId, Long datasetId, boolean showEmpty) {
        this.modelId = modelId;
        this.datasetId = datasetId;
        this.showEmpty = showEmpty;
    }

    /**
     * Delegates the ids and showEmpty to the three-argument constructor, then stores the given
     * collections as is.
     */
    public AnalyseQueryParameter(Long modelId, Long datasetId, Set<String> amountPeriods, Map<String, String> maxMonthMap, List<String> rowDimKeys, int pageIndex, boolean showEmpty) {
        this(modelId, datasetId, showEmpty);
        this.amountPeriods = amountPeriods;
        this.maxMonthMap = maxMonthMap;
        this.pageIndex = pageIndex;
        this.rowDimKeys = rowDimKeys;
    }

    /**
     * Reverses toMapValues and reads the same key names. Every JSON key and colSettings must be
     * present, or get(...).toString() throws. Fields not read here keep their defaults, e.g.
     * pageIndex 1.
     */
    public AnalyseQueryParameter(Map<String, Object> mapValues) {
        // The ids arrive as the strings written by toMapValues and are converted back to Long.
        this.modelId = ConvertUtils.toLong(mapValues.get("modelId"));
        this.datasetId = ConvertUtils.toLong(mapValues.get("datasetId"));
        this.schemeId = ConvertUtils.toLong(mapValues.get("schemeId"));
        // A missing needSplit reads as true and a missing showEmpty as false, which matches the
        // field defaults.
        this.needSplit = Convert.toBool(mapValues.get("needSplit"), true);
        this.showEmpty = Convert.toBool(mapValues.get("showEmpty"), false);

        // The targets are raw classes, so the element types are whatever the JSON parser produces
        // and are not checked against the declared generic types.
        this.amountPeriods = SerializationUtils.fromJsonString(mapValues.get("amountPeriods").toString(), HashSet.class);
        this.maxMonthMap = SerializationUtils.fromJsonString(mapValues.get("maxMonthMap").toString(), HashMap.class);
        this.queryParam = SerializationUtils.fromJsonString(mapValues.get("queryParam").toString(), HashMap.class);
        this.colKeys = SerializationUtils.fromJsonString(mapValues.get("colKeys").toString(), HashMap.class);
        this.colKeyList = SerializationUtils.fromJsonString(mapValues.get("colKeyList").toString(), ArrayList.class);
        this.rowDimKeys = SerializationUtils.fromJsonString(mapValues.get("rowDimKeys").toString(), ArrayList.class);
        this.pageDimKeys = SerializationUtils.fromJsonString(mapValues.get("pageDimKeys").toString(), ArrayList.class);
        this.analyseColTypeGroup = SerializationUtils.fromJsonString(mapValues.get("analyseColTypeGroup").toString(), AnalyseColTypeGroup.class);
        // Column settings travel as Base64 serialized objects, not JSON, and must be decoded the
        // same way serializeToBase64 encoded them.
        this.colSettings = SerializationUtils.deSerializeFromBase64(mapValues.get("colSettings").toString());
        // Cast directly, so an absent key gives null.
        this.appId = (String) mapValues.get("appId");
        this.formId = (String) mapValues.get("formId");
    }

    /**
     * Every value is a String or null. modelId, datasetId and schemeId must be non-null or
     * toString throws. bizModelId, paging state, permission data, the derived caches and the
     * result lists are not written.
     */
    public Map<String, Object> toMapValues() {
        Map<String, Object> mapValues = new HashMap<>(16);
        mapValues.put("modelId", this.modelId.toString());
        mapValues.put("datasetId", this.datasetId.toString());
        mapValues.put("amountPeriods", SerializationUtils.toJsonString(this.amountPeriods));
        mapValues.put("maxMonthMap", SerializationUtils.toJsonString(this.maxMonthMap));
        mapValues.put("queryParam", SerializationUtils.toJsonString(this.queryParam));
        mapValues.put("schemeId", this.schemeId.toString());
        mapValues.put("colKeys", SerializationUtils.toJsonString(this.colKeys));
        mapValues.put("colKeyList", SerializationUtils.toJsonString(this.colKeyList));
        // Booleans are written as "true" or "false" and read back with Convert.toBool.
        mapValues.put("needSplit", String.valueOf(this.needSplit));
        mapValues.put("showEmpty", String.valueOf(this.showEmpty));
        mapValues.put("rowDimKeys", SerializationUtils.toJsonString(this.rowDimKeys));
        mapValues.put("pageDimKeys", SerializationUtils.toJsonString(this.pageDimKeys));
        mapValues.put("analyseColTypeGroup", SerializationUtils.toJsonString(this.analyseColTypeGroup));
        mapValues.put("colSettings", SerializationUtils.serializeToBase64(this.colSettings));
        mapValues.put("appId", this.appId);
        mapValues.put("formId", this.formId);
        return mapValues;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Map<String, List<String>> getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(Map<String, List<String>> queryParam) {
        this.queryParam = queryParam;
    }

    /**
     * Looked up for the current modelId on first call and kept; a later setModelId does not
     * replace an already cached helper.
     */
    public IModelCacheHelper getModelCacheHelper() {
        if (modelCacheHelper == null) {
            modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        }
        return modelCacheHelper;
    }

    /**
     * Same lazy rule as getModelCacheHelper; the cache stays bound to the modelId present at the
     * first call.
     */
    public MemberPropCache getMemberPropCache() {
        if (memberPropCache == null) {
            memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
        }
        return memberPropCache;
    }

    /**
     * Lets a caller supply a helper so the lookup in getModelCacheHelper is skipped.
     */
    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }

    public List<String> getRowDimKeys() {
        return rowDimKeys;
    }

    public void setRowDimKeys(List<String> rowDimKeys) {
        this.rowDimKeys = rowDimKeys;
    }

    public List<String> getRowDimControlKeys() {
        return rowDimControlKeys;
    }

    public void setRowDimControlKeys(List<String> rowDimControlKeys) {
        this.rowDimControlKeys = rowDimControlKeys;
    }

    public List<String> getPageDimKeys() {
        return pageDimKeys;
    }

    public void setPageDimKeys(List<String> pageDimKeys) {
        this.pageDimKeys = pageDimKeys;
    }

    public String getColDimKey() {
        return colDimKey;
    }

    public void setColDimKey(String colDimKey) {
        this.colDimKey = colDimKey;
    }

    public Map<String, String> getColKeys() {
        return colKeys;
    }

    public void setColKeys(Map<String, String> colKeys) {
        this.colKeys = colKeys;
    }

    public String getNextPageStartRow() {
        return nextPageStartRow;
    }

    public void setNextPageStartRow(String nextPageStartRow) {
        this.nextPageStartRow = nextPageStartRow;
        // Clearing the split cache makes getNextPageStartRowMembers split the new value on its
        // next call.
        this.nextPageStartRowMembers = null;
    }

    public Set<String> getAmountPeriods() {
        return amountPeriods;
    }

    public void setAmountPeriods(Set<String> amountPeriods) {
        this.amountPeriods = amountPeriods;
    }

    public Map<String, String> getMaxMonthMap() {
        return maxMonthMap;
    }

    public void setMaxMonthMap(Map<String, String> maxMonthMap) {
        this.maxMonthMap = maxMonthMap;
    }

    public int getMaxQueryData() {
        return maxQueryData;
    }

    public void setMaxQueryData(int maxQueryData) {
        this.maxQueryData = maxQueryData;
    }

    /**
     * Final map returned by reference; callers add dimension members through it.
     */
    public Map<String, String> getDimMembers() {
        return dimMembers;
    }

    public AnalyseColTypeGroup getAnalyseColTypeGroup() {
        return analyseColTypeGroup;
    }

    public void setAnalyseColTypeGroup(AnalyseColTypeGroup analyseColTypeGroup) {
        this.analyseColTypeGroup = analyseColTypeGroup;
    }

    public String[] getDimensionList() {
        // Fetched once from the model cache for datasetId and kept; changing datasetId afterwards
        // does not refresh it unless setDimensionList is called.
        if (this.dimensionList == null) {
            this.dimensionList = this.getModelCacheHelper().getDimensionNums(this.datasetId);
        }
        return dimensionList;
    }

    public void setDimensionList(String[] dimensionList) {
        this.dimensionList = dimensionList;
    }

    public List<String> getControlDimensions() {
        return controlDimensions;
    }

    public void setControlDimensions(List<String> controlDimensions) {
        this.controlDimensions = controlDimensions;
    }

    public List<String> getColKeyList() {
        return colKeyList;
    }

    /**
     * Cache built from colKeyList by getColKeyMap.
     */
    private Map<String, Integer> colKeyMap = null;

    /**
     * A null list gives a fresh empty map that is not cached. The cache is rebuilt only when its
     * size differs from the list, e.g. after a fourth key is added to a three-key list. A
     * same-size change in content is not detected, which is why setColKeyList clears the cache.
     */
    public Map<String, Integer> getColKeyMap() {
        List<String> localColKeyList = getColKeyList();
        if (localColKeyList == null) {
            return Maps.newHashMap();
        }

        if (this.colKeyMap == null || this.colKeyMap.size() != localColKeyList.size()) {
            this.colKeyMap = CollectionUtils.asMap(localColKeyList);
        }

        return this.colKeyMap;
    }

    public void setColKeyList(List<String> colKeyList) {
        this.colKeyList = colKeyList;
        this.colKeyMap = null;
    }

    public List<SplitDimRange> getSplitDimRanges() {
        return splitDimRanges;
    }

    public void setSplitDimRanges(List<SplitDimRange> splitDimRanges) {
        this.splitDimRanges = splitDimRanges;
    }

    public int getCurRangeCount() {
        return curRangeCount;
    }

    public void setCurRangeCount(int curRangeCount) {
        this.curRangeCount = curRangeCount;
    }

    /**
     * Counts range queries; curRangeCount starts at 0.
     */
    public void increaseRangeCount() {
        this.curRangeCount++;
    }

    public int getCurQueryDataCount() {
        return curQueryDataCount;
    }

    /**
     * Starts at -1, which differs from any real count, including 0.
     */
    public void setCurQueryDataCount(int curQueryDataCount) {
        this.curQueryDataCount = curQueryDataCount;
    }

    public List<Map<String, String>> getBalanceMemberList() {
        return balanceMemberList;
    }

    /**
     * Appends to a LinkedList, so members keep the order in which they were added.
     */
    public void addBalanceMember(Map<String, String> balanceMember) {
        this.balanceMemberList.add(balanceMember);
    }

    public boolean isShowEmpty() {
        return showEmpty;
    }

    public boolean isSign() {
        return sign;
    }

    public void setSign(boolean sign) {
        this.sign = sign;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public boolean isNeedSplit() {
        return needSplit;
    }

    public void setNeedSplit(boolean needSplit) {
        this.needSplit = needSplit;
    }

    /**
     * Splits once and keeps the result. For example, "a!b!c" gives ["a","b","c"], and "a!b!" gives
     * ["a","b"] because trailing empty parts are dropped. setNextPageStartRow resets the cached
     * array. Returns null while no start row is set.
     */
    public String[] getNextPageStartRowMembers() {
        if (this.nextPageStartRowMembers == null && this.nextPageStartRow != null) {
            this.nextPageStartRowMembers = this.nextPageStartRow.split("!");
        }
        return nextPageStartRowMembers;
    }

    public boolean isSkipStartRow() {
        return skipStartRow;
    }

    public void setSkipStartRow(boolean skipStartRow) {
        this.skipStartRow = skipStartRow;
    }

    public List<String> getRefPeriods() {
        return refPeriods;
    }

    public void setRefPeriods(List<String> refPeriods) {
        this.refPeriods = refPeriods;
    }

    public Set<SchemeColSetting> getRefColTypes() {
        return refColTypes;
    }

    /**
     * The set is created on first add, so getRefColTypes returns null until then. Duplicates are
     * dropped according to SchemeColSetting's equals and hashCode.
     */
    public void addRefColTypes(SchemeColSetting refColType) {
        if (refColTypes == null) {
            refColTypes = new HashSet<>(16);
        }
        refColTypes.add(refColType);
    }

    public Set<String> getReferAmountPeriods() {
        return referAmountPeriods;
    }

    /**
     * Created on first add; getReferAmountPeriods returns null until a period is added, and
     * repeated periods are kept once.
     */
    public void addReferAmountPeriods(String referAmountPeriod) {
        if (referAmountPeriods == null) {
            referAmountPeriods = new HashSet<>(16);
        }
        referAmountPeriods.add(referAmountPeriod);
    }

    public boolean isCheckDimPerm() {
        return checkDimPerm;
    }

    public void setCheckDimPerm(boolean checkDimPerm) {
        this.checkDimPerm = checkDimPerm;
    }

    public Set<String> getHasCheckedPermDims() {
        return hasCheckedPermDims;
    }

    public void setHasCheckedPermDims(Set<String> hasCheckedPermDims) {
        this.hasCheckedPermDims = hasCheckedPermDims;
    }

    public List<PermDimGroup> getPermDimGroups() {
        return permDimGroups;
    }

    public void setPermDimGroups(List<PermDimGroup> permDimGroups) {
        this.permDimGroups = permDimGroups;
    }

    public Map<String, List<SchemeColSetting>> getNotHasPermColSettings() {
        return notHasPermColSettings;
    }

    /**
     * Groups settings by column member. Adding s1 and then s2 for "c1" gives {"c1": [s1, s2]}. The
     * map is null until the first call.
     */
    public void addNotHasPermColType(String colMember, SchemeColSetting notHasPermColSetting) {
        if (notHasPermColSettings == null) {
            notHasPermColSettings = new HashMap<>(16);
        }

        List<SchemeColSetting> colMemberSettings = notHasPermColSettings.computeIfAbsent(colMember, k -> new ArrayList<>(16));
        colMemberSettings.add(notHasPermColSetting);
    }

    public List<SchemeColSetting> getColSettings() {
        return colSettings;
    }

    /**
     * Cache keyed by setting number, built by getColSettingMap.
     */
    private Map<String, SchemeColSetting> colSettingMap = null;

    public Map<String, SchemeColSetting> getColSettingMap() {
        if (colSettingMap == null) {
            // colSettings must be set before this is called. When two settings share a number the
            // first one wins, e.g. [a1, b, a2] gives {a: a1, b: b}.
            this.colSettingMap = this.colSettings.stream().collect(Collectors.toMap(SchemeColSetting::getNumber, v -> v, (existing,replacement)->existing));
        }
        return colSettingMap;
    }

    public void setColSettings(List<SchemeColSetting> colSettings) {
        this.colSettings = colSettings;
        // Clears the map so the next getColSettingMap reflects the new list.
        this.colSettingMap = null;
    }

    public Map<Long, List<Long>> getFormulaRelDataMap() {
        return formulaRelDataMap;
    }

    public void setFormulaRelDataMap(Map<Long, List<Long>> formulaRelDataMap) {
        this.formulaRelDataMap = formulaRelDataMap;
    }

    public Map<String, Integer> getMetricDisplay() {
        return metricDisplay;
    }

    public void setMetricDisplay(Map<String, Integer> metricDisplay) {
        this.metricDisplay = metricDisplay;
    }

    public String getAdjustAuditTrail() {
        return adjustAuditTrail;
    }

    public void setAdjustAuditTrail(String adjustAuditTrail) {
        this.adjustAuditTrail = adjustAuditTrail;
    }

    public String getAdjpstAuditTrail() {
        return adjpstAuditTrail;
    }

    public void setAdjpstAuditTrail(String adjpstAuditTrail) {
        this.adjpstAuditTrail = adjpstAuditTrail;
    }

    public List<Object[]> getAnalyseData() {
        return analyseData;
    }

    public List<Object[]> getTmpData() {
        return tmpData;
    }

    public Map<String, Set<Long>> getDimPermMap() {
        return dimPermMap;
    }

    public void addDimPerms(String dimKey, Set<Long> hasPermMembers) {
        // Replaces any set already stored for the same dimension key instead of merging with it.
        this.dimPermMap.put(dimKey, hasPermMembers);
    }

    public Set<String> getExceptAccounts() {
        return exceptAccounts;
    }

    public void setExceptAccounts(Set<String> exceptAccounts) {
        this.exceptAccounts = exceptAccounts;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /**
     * 获取待传入olap上下文
     *
     * @return java.util.Map<java.lang.String, java.util.List<java.lang.String>>
     */
    public Map<String, List<String>> getOlapParam() {
        // Creates an empty map on first access so callers can put entries directly; after
        // setOlapParam(null), the next call creates a new one.
        if (this.olapParam == null) {
            this.olapParam = new HashMap<>(16);
        }
        return olapParam;
    }

    public void setOlapParam(Map<String, List<String>> olapParam) {
        this.olapParam = olapParam;
    }

    /**
     * Null means not yet computed. Assigning true or false directly skips the computation in
     * isCheckRowPerm.
     */
    public Boolean checkRowPerm = null;

    public boolean isCheckRowPerm() {
        if (this.checkRowPerm == null) {
            // pageDimKeys and rowDimKeys must both be non-null here. The result is computed once
            // and reused, so later changes to the dimension keys are not seen.
            Set<String> permControlDims = DimMembPermUtil.getPermControlDim(this.getModelId()).stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            Set<String> pageAndRowDims = new HashSet<>(this.getPageDimKeys());
            pageAndRowDims.addAll(this.getRowDimKeys());
            // True only when every permission-controlled dimension appears among the page or row
            // dimensions and none is in CANT_PERM_DIMS. With controlled {D1, D2}, pages {D1} and
            // rows {D2, D3}, the result is true. With no controlled dimensions it is also true.
            this.checkRowPerm = pageAndRowDims.containsAll(permControlDims) && !checkPermControlDimByCantDims(permControlDims);
        }
        return this.checkRowPerm;
    }

    /**
     * The system dimensions ChangeType, AuditTrail, DataType and Version; if any of them is
     * permission-controlled, isCheckRowPerm returns false.
     */
    private static final Set<String> CANT_PERM_DIMS = CollectionUtils.asSet(SysDimensionEnum.ChangeType.getNumber(), SysDimensionEnum.AuditTrail.getNumber(), SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.Version.getNumber());
    private boolean checkPermControlDimByCantDims(Set<String> permControlDims) {
        // Uses commons-collections4 containsAny, which is true when the two sets share at least
        // one element.
        return org.apache.commons.collections4.CollectionUtils.containsAny(CANT_PERM_DIMS, permControlDims);
    }

}

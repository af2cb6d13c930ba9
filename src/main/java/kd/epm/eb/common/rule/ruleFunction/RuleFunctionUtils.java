/*
 * Static helpers for rule functions. A rule function keeps its settings in a value map from
 * getAllVals, and that map may hold further serialized functions in slots that the childIsFun and
 * childIsFun2 keys unlock. Several helpers walk this nesting recursively. One collects the
 * children into a map keyed by function key, another gathers the children that have a given
 * function name, and a third resolves a dataset id by checking the function's own fields before it
 * descends into children. Other helpers build display text and member sets from MemberCondition
 * lists, choose dimension view ids, and drop change-type and audit-trail members that are excluded
 * from calculation, partly as set by the eb_global_param form. The rest read cube rows through
 * BgmdShrekDao and gzip or un-gzip stored function data.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.algo.olap.impl.MemberImpl;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.DimMemberPojo;
import kd.epm.eb.common.dao.formula.FormulaMemberPojo;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.FunctionItemEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.PeriodEnum;
import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BGCells;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * eb规则函数工具类
 **/
public class RuleFunctionUtils {

    public static final Log log = LogFactory.getLog(RuleFunctionUtils.class);

    /**
     * Builds the display text for a member range. Each non-removed condition becomes
     * name.rangeName, joined by commas, and removed conditions follow inside a Remove(...) group.
     * For example, kept A with range X and B with range Y plus removed C with range Z give
     * A.X,B.Y,Remove(C.Z). The range is parsed with Integer.parseInt, so a non-numeric range
     * throws NumberFormatException. KDBizException is thrown both for an empty list and when every
     * condition is marked removed.
     */
    public static String getFunctionShowString(List<MemberCondition> memberConditionList) {
        if (CollectionUtils.isEmpty(memberConditionList)) {
            throw new KDBizException(ResManager.loadKDString("非移除状态的维度成员不可为空。", "RuleFunctionEditPlugin_9", "epm-eb-formplugin"));
        }
        // Left holds conditions whose removeBoolean is not Boolean.TRUE, so null counts as kept.
        // Right holds the ones explicitly marked removed.
        Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair = LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList, item -> !Boolean.TRUE.equals(item.getRemoveBoolean()));
        List<MemberCondition> normalMemberConditionList = matchedAndNotMatchedListPair.getLeft();
        if (CollectionUtils.isEmpty(normalMemberConditionList)) {
            throw new KDBizException(ResManager.loadKDString("非移除状态的维度成员不可为空。", "RuleFunctionEditPlugin_9", "epm-eb-formplugin"));
        }
        String normalFunctionShowString = normalMemberConditionList.stream().map(item ->
                item.getName() + "." + RangeEnum.getRangeByVal(Integer.parseInt(item.getRange())).getName()
        ).collect(Collectors.joining(","));
        List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();
        if (CollectionUtils.isEmpty(removeMemberConditionList)) {
            return normalFunctionShowString;
        }
        // The joining prefix ",Remove(" supplies the comma that separates the removed group from
        // the kept names.
        return normalFunctionShowString + removeMemberConditionList.stream().map(item ->
                item.getName() + "." + RangeEnum.getRangeByVal(Integer.parseInt(item.getRange())).getName()
        ).collect(Collectors.joining(",", ",Remove(", ")"));
    }

    /**
     * Parses relationStr as a rule function and returns its dimension-list value. Empty input
     * yields an empty string, while a function without that key yields null.
     */
    public static String getRelationDimNumber(String relationStr) {
        String dimNumber = "";
        if (StringUtils.isEmpty(relationStr)) {
            return dimNumber;
        }
        RuleFunction childFun = RuleFunctionFactory.fromJsonString(relationStr);
        Map<String, Object> allValues = childFun.getAllVals();
        dimNumber = (String) allValues.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        return dimNumber;
    }

    /**
     * Recursively adds every nested child function to newFunctionMap under its function key, depth
     * first; the root itself is never added. Only the presence of the childIsFun and childIsFun2
     * keys is checked, not their values. A child whose key equals an earlier one replaces it.
     */
    public static void putInChildFun(Map<String, RuleFunction> newFunctionMap, RuleFunction ruleFunction) {
        Map<String, Object> allValues = ruleFunction.getAllVals();
        if (allValues.containsKey("childIsFun")) {
            putInChildFun(newFunctionMap, allValues, "dimmember");
            putInChildFun(newFunctionMap, allValues, "dimmemberrange");
            putInChildFun(newFunctionMap, allValues, FunctionItemEnum.RELATIONFUN.getKey());
            putInChildFun(newFunctionMap, allValues, FunctionItemEnum.STRINGFUN.getKey());
        }
        if (allValues.containsKey("childIsFun2")) {
            putInChildFun(newFunctionMap, allValues, FunctionItemEnum.DIMEMBER2.getKey());
            putInChildFun(newFunctionMap, allValues, FunctionItemEnum.STRINGFUN2.getKey());
        }
    }

    /**
     * Appends to ruleFunctions every nested child, at any depth, whose function name equals
     * functionName. The order is depth first, with a parent before its own descendants. The root
     * function itself is never tested, and functionName must not be null because equals is called
     * on it.
     */
    public static void getFunctionsByChildFun(List<RuleFunction> ruleFunctions, RuleFunction ruleFunction, String functionName) {
        Map<String, Object> allValues = ruleFunction.getAllVals();
        if (allValues.containsKey("childIsFun")) {
            getFunctionsByChildFun(ruleFunctions, functionName, allValues, "dimmember");
            getFunctionsByChildFun(ruleFunctions, functionName, allValues, "dimmemberrange");
            getFunctionsByChildFun(ruleFunctions, functionName, allValues, FunctionItemEnum.RELATIONFUN.getKey());
            getFunctionsByChildFun(ruleFunctions, functionName, allValues, FunctionItemEnum.STRINGFUN.getKey());
        }
        if (allValues.containsKey("childIsFun2")) {
            getFunctionsByChildFun(ruleFunctions, functionName, allValues, FunctionItemEnum.DIMEMBER2.getKey());
            getFunctionsByChildFun(ruleFunctions, functionName, allValues, FunctionItemEnum.STRINGFUN2.getKey());
        }
    }

    /**
     * Handles one slot of the parent. A non-empty value is parsed as a child function and matched
     * by name, and its own children are then searched whether or not it matched.
     */
    private static void getFunctionsByChildFun(List<RuleFunction> ruleFunctions, String functionName, Map<String, Object> allValues, String funcItemKey) {
        String funStr = (String) allValues.get(funcItemKey);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(funStr)) { //  父函数成员是函数==》取子函数
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            if (functionName.equals(childFun.getFunctionName())) {
                ruleFunctions.add(childFun);
            }
            getFunctionsByChildFun(ruleFunctions, childFun, functionName); //递归
        }
    }

    /**
     * Parses one slot's JSON, stores the child, and recurses into it; an empty slot ends that
     * branch.
     */
    private static void putInChildFun(Map<String, RuleFunction> newFunctionMap, Map<String, Object> allValues, String funcItemKey) {
        String funStr = (String) allValues.get(funcItemKey);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(funStr)) { //  父函数成员是函数==》取子函数
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            newFunctionMap.put(childFun.getFunctionKey(), childFun);
            putInChildFun(newFunctionMap, childFun); //递归
        }
    }

    /**
     * Removes, in place, the members excluded from calculation from leafMembers, but only when
     * dimNumber is the change-type or audit-trail system dimension. Other dimensions and an empty
     * set are left untouched.
     */
    public static void removeNotCalcMembers(String dimNumber, Set<String> leafMembers) {
        if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber) && CollectionUtils.isNotEmpty(leafMembers)) {
            Set<String> memberNumSet = getCtNotCalcMemSet();
            leafMembers.removeAll(memberNumSet);
        }
        if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber) && CollectionUtils.isNotEmpty(leafMembers)) {
            Set<String> memberNumSet = getAtNotCalcMemSet();
            leafMembers.removeAll(memberNumSet);
        }
    }

    /**
     * Map form of the same pruning. It edits the change-type and audit-trail entries of
     * ruleCalcScope in place, so callers see those sets shrink. A null or empty map is ignored.
     */
    public static void removeNotCalcMembers(Map<String, Set<String>> ruleCalcScope) {
        if (ruleCalcScope == null || ruleCalcScope.isEmpty()) {
            return;
        }
        Set<String> ctMemSet = ruleCalcScope.get(SysDimensionEnum.ChangeType.getNumber());
        if (CollectionUtils.isNotEmpty(ctMemSet)) {
            Set<String> memberNumSet = getCtNotCalcMemSet();
            ctMemSet.removeAll(memberNumSet);
        }
        Set<String> atMemSet = ruleCalcScope.get(SysDimensionEnum.AuditTrail.getNumber());
        if (CollectionUtils.isNotEmpty(atMemSet)) {
            Set<String> memberNumSet = getAtNotCalcMemSet();
            atMemSet.removeAll(memberNumSet);
        }
    }

    /**
     * Returns the change-type members excluded from calculation: Occupation and Execute while the
     * ruleexcludectrmember field of eb_global_param reads true, and an empty set otherwise. The
     * default supplier also gives true. If the lookup fails, the failure is logged, the initial
     * true is kept and the exclusion still applies. A new set is returned on each call, so callers
     * may modify it.
     */
    public static Set<String> getCtNotCalcMemSet() {
        Boolean excludeCtrMember = Boolean.TRUE;
        try {
            excludeCtrMember =
                    CommonUtils.getMetaDataFieldDefaultValue("eb_global_param",
                            "ruleexcludectrmember",
                            () -> Boolean.TRUE);
        } catch (Exception e) {
            log.warn(e);
        }
        if (excludeCtrMember) {
            return Sets.newHashSet("Occupation", "Execute");
        }
        return new HashSet<>(0);
    }

    /**
     * Returns the audit-trail members excluded from calculation. This is a fixed list that no
     * parameter changes, built as a fresh set on each call.
     */
    public static Set<String> getAtNotCalcMemSet() {
        return Sets.newHashSet("BudgetOccupation");
    }


    /**
     * 添加成员视图关系 完成成员编码找视图
     *
     * @param memberId
     * @param viewId
     * @param memberQuoteDao
     */
    public static void putMemberQuoteViewMap(Long memberId, Long viewId, MemberQuoteDao memberQuoteDao) {
        // Records memberId to viewId in the dao's member view map, so that a member can later be
        // traced to its view. Nothing is recorded when the dao is null or IDUtils.isEmptyLong
        // treats either id as empty. A repeated memberId overwrites the earlier view.
        if (memberQuoteDao == null || IDUtils.isEmptyLong(memberId) || IDUtils.isEmptyLong(viewId)) {
            return;
        }
        memberQuoteDao.getMemberViewMap().put(memberId, viewId);
    }


    /**
     * 根据ruleViewStr转换ViewIdMap
     *
     * @param modelCacheHelper
     * @param ruleViewStr
     * @param scopeHasViewDimSet 计算维度数组-有视图的
     * @param number
     * @return
     */
    public static Map<String, Long> getRuleViewMapByViewNumber(IModelCacheHelper modelCacheHelper, String ruleViewStr,
                                                               Set<String> scopeHasViewDimSet, String number, Set<String> hasViewDimSet) {
        // The rule's stored view JSON maps dimension numbers to view numbers and must cover every
        // dimension in scopeHasViewDimSet and hasViewDimSet. Otherwise the upgrade message naming
        // the rule number is thrown. Both sets are changed in place by removeAll, so after a
        // successful call they are empty.
        if (CollectionUtils.isNotEmpty(hasViewDimSet) && StringUtils.isEmpty(ruleViewStr)) {
            throw new KDBizException(ResManager.loadResFormat("规则%1的视图数据需要升级，请在规则列表升级旧规则。",
                    "RuleManageQueryOp_12", "epm-eb-formplugin", number));
        }
        Map<String, String> ruleView = JsonUtils.readValue(ruleViewStr, Map.class);
        // Whatever remains after removeAll is a calculation dimension with views that the rule's
        // stored views do not cover.
        scopeHasViewDimSet.removeAll(ruleView.keySet());
        if (CollectionUtils.isNotEmpty(scopeHasViewDimSet)) {
            throw new KDBizException(ResManager.loadResFormat("规则%1的视图数据需要升级，请在规则列表升级旧规则。",
                    "RuleManageQueryOp_12", "epm-eb-formplugin", number));
        }
        hasViewDimSet.removeAll(ruleView.keySet());
        if (CollectionUtils.isNotEmpty(hasViewDimSet)) {
            throw new KDBizException(ResManager.loadResFormat("规则%1的视图数据需要升级，请在规则列表升级旧规则。",
                    "RuleManageQueryOp_12", "epm-eb-formplugin", number));
        }
        // Each dimension's view list is scanned for the view whose number matches the stored one.
        // Null views are skipped, the first match wins, and a dimension with no matching view gets
        // no entry in the result.
        Map<String, Long> ruleViewIdMap = new HashMap<>(16);
        ruleView.forEach((dimNum, viewNum) -> {
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            List<Long> viewList = dimension.getViewList();
            for (Long viewId : viewList) {
                View view = dimension.getView(viewId);
                if (view == null) {
                    continue;
                }
                if (viewNum.equals(view.getNumber())) {
                    ruleViewIdMap.put(dimNum, view.getId());
                    break;
                }
            }
        });
        return ruleViewIdMap;
    }


    /**
     * Reads every cell of the dataset that passes the member filter, selecting all of the
     * dataset's dimensions, and wraps each row as a BGCell. Rows whose first column is null are
     * dropped. Try-with-resources closes the reader even when reading fails.
     */
    public static List<BGCell> queryList(IModelCacheHelper modelCache, Long datasetId, Map<String, Set<String>> dimMemberMap) {
        // The dimension order from the model cache sets the column order, both for the read and
        // for mapping each row into a BGCell.
        List<String> selectDims = Arrays.asList(modelCache.getDimensionNums(datasetId));
        List<BGCell> datas = Lists.newArrayListWithExpectedSize(1024);
        try (BgmdOlapReader reader = queryReader(modelCache, dimMemberMap, datasetId, selectDims)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                if (row[0] == null) {
                    continue;
                }
                datas.add(BGCells.of(row, selectDims));
            }
        }
        return datas;
    }


    /**
     * Builds the cube number as CUBE followed by the dataset number and the dataset id. The filter
     * keeps only entries for selected dimensions, so filters on dimensions the dataset lacks never
     * reach the read call. The caller must close the returned reader.
     */
    private static BgmdOlapReader queryReader(IModelCacheHelper modelCache, Map<String, Set<String>> dimMemberMap, Long datasetId, List<String> selectDims) {
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(datasetId);
        String cubeNumber = "CUBE" + dataSet.getNumber() + dataSet.getId();
        Map<String, Set<String>> newDimMemberMap = new HashMap<>(16);
        Set<String> selectDimSet = new HashSet<>(selectDims);
        dimMemberMap.forEach((dim, memSet) -> {
            if (selectDimSet.contains(dim)) {
                newDimMemberMap.put(dim, memSet);
            }
        });
        return BgmdShrekDao.getInstance().read(modelCache.getModelobj(), cubeNumber, newDimMemberMap, selectDims, new OlapReadOption());
    }

    /**
     * 获得左侧主维度父相对时，配置的+n年取值的年份成员编码集合
     *
     * @param allVals
     * @param memberNums
     * @return
     */
    public static Set<String> getYearValueBpNumberSet(IModelCacheHelper modelCache, Map<String, Object> allVals, Set<String> memberNums) {
        // Returns an empty set when no members are given or allVals lacks either the year-offset
        // or the specified-period entry.
        Set<String> bpSet = new HashSet<>(16);
        if (CollectionUtils.isEmpty(memberNums) || allVals == null
                || !allVals.containsKey(FunctionItemEnum.YEAROFFSET.getKey())
                || !allVals.containsKey(FunctionItemEnum.SPECIFIEDPERIOD.getKey())) {
            return bpSet;
        }
        // Each member is shifted within the budget-period dimension by the year offset at level 2,
        // and members with no such offset member are skipped. The offset string is parsed inside
        // the loop with Integer.parseInt, so a non-numeric offset throws.
        for (String memberNum : memberNums) {
            String yearOffset = (String) allVals.get(FunctionItemEnum.YEAROFFSET.getKey());
            Member memberOffset = modelCache.getMemberOffsetByLevel(SysDimensionEnum.BudgetPeriod.getNumber(), null, memberNum,
                    Integer.parseInt(yearOffset), 2);
            if (memberOffset == null) {
                continue;
            }
            bpSet.add(getYearValueBpNumber(allVals,memberOffset));
        }
        return bpSet;
    }

    /**
     * Builds the budget-period number for the chosen period. When the period is Y it is the offset
     * member's number alone; otherwise it is that number, a dot and the period key. For example,
     * member number N with period key K gives N.K.
     */
    public static String getYearValueBpNumber(Map<String, Object> allVals, Member memberOffset) {
        String specifiedPeriod = (String) allVals.get(FunctionItemEnum.SPECIFIEDPERIOD.getKey());
        PeriodEnum enumByKey = PeriodEnum.getEnumByKey(specifiedPeriod);
        String number = memberOffset.getNumber() + ".";
        if (enumByKey == PeriodEnum.Y) {
            number = memberOffset.getNumber();
        } else {
            number += enumByKey.getKey();
        }
        return number;
    }

    /**
     * bizRuleId 由外部填充即可
     *
     * @param functionMap
     * @param ruleFunction
     */
    public static void putInChildFun(Map<String, IRuleFunction> functionMap, IRuleFunction ruleFunction) {
        // Does the same recursive walk as the RuleFunction overload, but each child gets the
        // root's bizRuleId before it is stored, so every nested function carries the same id. The
        // root's bizRuleId is read once, here.
        Map<String, Object> allValues = ruleFunction.getAllVals();
        long bizRuleId = ruleFunction.getBizRuleId();
        if (allValues.containsKey("childIsFun")) {
            dealChildFun(functionMap, allValues, bizRuleId, "dimmember");
            dealChildFun(functionMap, allValues, bizRuleId, "dimmemberrange");
            dealChildFun(functionMap, allValues, bizRuleId, FunctionItemEnum.RELATIONFUN.getKey());
            dealChildFun(functionMap, allValues, bizRuleId, FunctionItemEnum.STRINGFUN.getKey());
        }
        if (allValues.containsKey("childIsFun2")) {
            dealChildFun(functionMap, allValues, bizRuleId, FunctionItemEnum.DIMEMBER2.getKey());
            dealChildFun(functionMap, allValues, bizRuleId, FunctionItemEnum.STRINGFUN2.getKey());
        }
    }

    /**
     * Parses one slot, stamps the inherited bizRuleId, and stores the child by function key,
     * replacing any earlier child with that key. It then recurses, so grandchildren inherit the
     * same id.
     */
    private static void dealChildFun(Map<String, IRuleFunction> functionMap, Map<String, Object> allValues, long bizRuleId,
                                     String funcItemKey) {
        String funStr = (String) allValues.get(funcItemKey);
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(funStr)) {
            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            childFun.setBizRuleId(bizRuleId);
            functionMap.put(childFun.getFunctionKey(), childFun);
            putInChildFun(functionMap, childFun);
        }
    }


    /**
     * Un-gzips the stored function data and parses it as a JSON map. The result is null for empty
     * input, and also when the decompressed object is not a String, a case logged with its class
     * name. Decompression failures propagate as KDBizException from getObject.
     */
    public static Map<String, Object> getAllVals(@NotNull String compressData) {
        Map<String, Object> allVals = null;
        String functionInfoStr = null;
        Object object = getObject(compressData);
        if (object instanceof String) {
            functionInfoStr = (String) object;
            allVals = SerializationUtils.fromJsonString(functionInfoStr, Map.class);
        } else if (object != null) {
            log.info("ruleFunction_compressData_object:" + object.getClass().getName());
        }
        return allVals;
    }

    /**
     * Decompresses with NewGzipUtils. An empty string gives null, and any failure is logged and
     * rethrown as KDBizException carrying the stack trace text.
     */
    public static Object getObject(@NotNull String compressData) {
        if (StringUtils.isEmpty(compressData)) {
            return null;
        }
        Object object = null;
        try {
            object = NewGzipUtils.unCompress(compressData);
        } catch (Exception ex) {
            log.error("ruleFunction-gzip-uncompress-error:", ex);
            throw new KDBizException(CommonServiceHelper.getStackTraceStr(ex));
        }
        return object;
    }

    /**
     * Gzip-compresses the function JSON for storage, the inverse of getObject and getAllVals. Null
     * input or a compression failure yields an empty string, and a failure is only logged, so
     * callers must not treat an empty result as valid data.
     */
    public static String getCompressFunctionInfoStr(String functionInfoStr){
        String _compressData = "";
        if (functionInfoStr != null) {
            try {
                _compressData = NewGzipUtils.compress(functionInfoStr);
            } catch (Exception ex) {
                log.error("ruleFunction-gzip-compress-error-v2:", ex);
            }
        }
        return _compressData;
    }

    /**
     * 函数 明确给了 视图
     * 或用外部默认视图
     */
    public static Long getDimensionViewId(Map<String, Object> allVals, String dimNumber, Map<String, Long> viewMap, String viewNumberKey, Long modelId, Long dimensionId) {
        // A view number stored in allVals under viewNumberKey takes priority and is resolved
        // through DimensionViewServiceHelper for the model and dimension. Without one, the outer
        // default from viewMap is used, or 0 when viewMap has no entry for the dimension. Null
        // allVals also falls back to viewMap.
        if (allVals == null) {
            return viewMap.getOrDefault(dimNumber, 0L);
        }
        String viewNumberStr = (String) allVals.get(viewNumberKey);
        Long viewId;
        if (StringUtils.isEmpty(viewNumberStr)) {
            viewId = viewMap.getOrDefault(dimNumber, 0L);
        } else {
            DimensionViewServiceHelper instance = DimensionViewServiceHelper.getInstance();
            viewId = instance.queryViewIdByViewNumber(modelId, dimensionId, viewNumberStr);
        }
        return viewId;
    }

    /**
     * Makes the same choice as the overload above, but maps an explicit view number through the
     * preloaded viewNumberMap instead of querying a service. The result is 0 when that map is null
     * or lacks the number.
     */
    public static Long getDimensionViewId(Map<String, Object> allVals, String dimNumber, Map<String, Long> viewMap, String viewNumberKey, Long modelId, Map<String, Long> viewNumberMap) {
        if (allVals == null) {
            return viewMap.getOrDefault(dimNumber, 0L);
        }
        String viewNumberStr = (String) allVals.get(viewNumberKey);
        Long viewId;
        if (StringUtils.isEmpty(viewNumberStr)) {
            viewId = viewMap.getOrDefault(dimNumber, 0L);
        } else {
            viewId = viewNumberMap == null ? Long.valueOf(0L) : viewNumberMap.getOrDefault(viewNumberStr, Long.valueOf(0L));
        }
        return viewId;
    }

    /**
     * Returns true when the member is one of its dimension's excluded members: an excluded
     * change-type member, which depends on the global parameter, or the excluded audit-trail
     * member. Any other dimension gives false.
     */
    public static boolean leftMainMemberIsNotCalc(String dimNumber, String memNumber) {
        boolean ctNotCalcMem = SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)
                && getCtNotCalcMemSet().contains(memNumber);
        boolean atNotCalcMem = SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)
                && getAtNotCalcMemSet().contains(memNumber);
        return ctNotCalcMem || atNotCalcMem;
    }

    /**
     * Finds the first child calc that evaluates to a member of the dimension named M whose
     * datatype property is the string 4. If the value is also a BigDecimal, it becomes a
     * yyyy-MM-dd string: longValue drops any fraction, and the number is read as epoch
     * milliseconds in the JVM default time zone. Otherwise the value is returned unchanged, and a
     * null calc or value gives null.
     */
    public static Object getDateMemberValueObject(Calc calc, Evaluator evaluator, Object evaluate) {
        if (calc != null && evaluate != null) {
            for (Calc childCalc : calc.getCalcs()) {
                Object evaluateMember = childCalc.evaluate(evaluator);
                if (evaluateMember instanceof MemberImpl) {
                    MemberImpl member = (MemberImpl) evaluateMember;
                    if (member.getProperty("datatype") != null && member.getProperty("datatype") instanceof String) {
                        String datatype = (String) member.getProperty("datatype");
                        if (member.getDimension().getName().equals("M") && datatype.equals("4") && evaluate instanceof BigDecimal) {
                            BigDecimal value = (BigDecimal) evaluate;
                            long timestamp = value.longValue();
                            // SimpleDateFormat is not thread-safe, so one instance shared across
                            // threads would need synchronization.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                            evaluate = sdf.format(new Date(timestamp));
                            return evaluate;
                        }

                    }
                }
            }
            return evaluate;
        }
        return null;
    }

    /**
     * 获得支持的度量数据类型集合（枚举类的索引值）
     *
     * @return
     */
    public static Set<String> getMetDataTypeEnumIndexStrSet() {
        // Returns the six supported metric data types as index strings, so they can be compared
        // with stored datatype values. Other MetricDataTypeEnum values are left out.
        return Stream.of(MetricDataTypeEnum.CURRENCY, MetricDataTypeEnum.NONMONETARY, MetricDataTypeEnum.RATE,
                MetricDataTypeEnum.TEXT, MetricDataTypeEnum.ENUM, MetricDataTypeEnum.DATE)
                .map(MetricDataTypeEnum::getIndex).collect(Collectors.toSet());
    }


    /**
     * Expands the function's member-range conditions into member numbers. The result is an empty
     * set when the function is null or holds no range value.
     */
    public static Set<String> getRangeMembers(IModelCacheHelper modelCache, Long viewId, String dimNumber, RuleFunction ruleFunction) {

        Set<String> rangeMembers = new HashSet<>(16);
        Dimension dimension = modelCache.getDimension(dimNumber);
        if (ruleFunction == null) return rangeMembers;
        String memberNumber = (String) ruleFunction.getValue(FunctionItemEnum.DIMEMBERRANGE.getKey());
        if (StringUtils.isEmpty(memberNumber)) {
            return rangeMembers;
        }
        // The range value is a Base64-serialized List<MemberCondition>. Each condition is expanded
        // by modelCache.getMember with its parsed range in the given view; the kept conditions are
        // unioned and the removed ones subtracted. For example, kept P expanding to {P, P1, P2}
        // with removed P2 leaves {P, P1}.
        List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(memberNumber);
        Set<String> numberSet = LambdaUtils.get(() -> {
            Pair<List<MemberCondition>, List<MemberCondition>> matchedAndNotMatchedListPair =
                    LambdaUtils.getMatchedAndNotMatchedListPair(memberConditionList,
                            item -> !Boolean.TRUE.equals(item.getRemoveBoolean()));
            List<MemberCondition> normalMemberConditionList = matchedAndNotMatchedListPair.getLeft();
            Set<String> normalMemberNumberStringSet = normalMemberConditionList.stream()
                    .map(item -> modelCache.getMember(dimNumber, viewId, item.getNumber(), Integer.parseInt(item.getRange())))
                    .map(item -> item.stream().map(BaseCache::getNumber).collect(Collectors.toSet()))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            List<MemberCondition> removeMemberConditionList = matchedAndNotMatchedListPair.getRight();
            if (CollectionUtils.isEmpty(removeMemberConditionList)) {
                return normalMemberNumberStringSet;
            }
            Set<String> removeMemberNumberStringSet = removeMemberConditionList.stream()
                    .map(item -> modelCache.getMember(dimNumber, viewId, item.getNumber(), Integer.parseInt(item.getRange())))
                    .map(item -> item.stream().map(BaseCache::getNumber).collect(Collectors.toSet()))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
            normalMemberNumberStringSet.removeAll(removeMemberNumberStringSet);
            return normalMemberNumberStringSet;
        });

        // For the budget period, numbers are kept only if they appear in the dimension's sorted
        // member list. Other dimensions are filtered through modelCache.getMembers for the view,
        // and no result leaves the set empty. Both branches finish with toSet, so neither result
        // keeps an order.
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
            List<Member> allMembers = modelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber()).getAllMemberSort();
            List<Member> filter = Lists.newLinkedList();
            for (Member member : allMembers) {
                if (numberSet.contains(member.getNumber())) {
                    filter.add(member);
                }
            }
            rangeMembers = filter.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
        } else {
            List<Member> members = modelCache.getMembers(dimension, viewId, numberSet);
            if (CollectionUtils.isNotEmpty(members)) {
                rangeMembers = members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            }
        }

        return rangeMembers;
    }


    /**
     * Removes the Prior tool, in place, unless the visibleprior global parameter is true.
     */
    public static void removePriorFunc2ToolEnum(List<ToolEnum> toolEnums) {
        if (CollectionUtils.isEmpty(toolEnums)) {
            return;
        }
        boolean visiblePrior = isVisiblePrior();

        if (!visiblePrior) {
            toolEnums.removeIf(e -> ToolEnum.Prior.getCode().equals(e.getCode()));
        }
    }

    /**
     * Applies the same Prior filtering to function enums, comparing them by name.
     */
    public static void removePriorFunc2RuleFunctionEnum(List<RuleFunctionEnum> functionEnumList) {
        if (CollectionUtils.isEmpty(functionEnumList)) {
            return;
        }
        boolean visiblePrior = isVisiblePrior();
        if (!visiblePrior) {
            functionEnumList.removeIf(e -> e.getName().equals(RuleFunctionEnum.Prior.getName()));
        }
    }

    /**
     * 是否可见prior ，默认不可见
     *
     * @return
     */
    private static boolean isVisiblePrior() {
        // Reads visibleprior from eb_global_param with a default of false. A read failure is
        // logged and leaves Prior hidden.
        boolean visiblePrior = false;
        try {
            visiblePrior =
                    CommonUtils.getMetaDataFieldDefaultValue("eb_global_param",
                            "visibleprior",
                            () -> false);

        } catch (Exception ex) {
            log.warn("visibleprior-error:", ex);
        }
        return visiblePrior;
    }

    /**
     * 传入的srcValue 按指定位数向远离零的方向进位
     *
     * @param srcValue
     * @param scale    小数位数 0,1,2,3.... ； 负数表示在整数位上进位（-1 为十位，-2 为百位）
     * @return
     */
    public static BigDecimal getRoundUPValue(BigDecimal srcValue, int scale) {
        // Rounds away from zero at the given position: shift the decimal point, round to an
        // integer with RoundingMode.UP, then shift back. For 12.341 at scale 2, 1234.1 becomes
        // 1235 and then 12.35, and -12.341 gives -12.35. For 1234 at scale -2, 12.34 becomes 13
        // and then 1300. Null gives null.
        if (srcValue == null) {
            return null;
        }
        BigDecimal shifted;
        if (scale == 0) {
            shifted = srcValue;
        } else if (scale > 0) {
            shifted = srcValue.movePointRight(scale);
        } else {
            shifted = srcValue.movePointLeft(-scale);
        }
        BigDecimal rounded = shifted.setScale(0, RoundingMode.UP);
        if (scale == 0) {
            return rounded;
        } else if (scale > 0) {
            return rounded.movePointLeft(scale);
        } else {
            return rounded.movePointRight(-scale);
        }
    }

    /**
     * Finds the dataset that a relation function points at. All datasets of the model are loaded
     * once here and passed down, so the recursive calls reuse them.
     */
    public static Long resolveDatasetIdFromRelationFunction(IModelCacheHelper modelCache, RuleFunction function) {
        // 一次性查询 datasets，递归时复用
        List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(modelCache.getModelobj().getId());
        return resolveDatasetIdFromRelationFunction(modelCache, function, datasets);
    }

    /**
     * Tries sources in a fixed order and returns the first hit: an explicit dataset number, then
     * the account in the dim group, then an account member from dimmember or the first range
     * condition, then dimmember2, and finally nested child functions. A null function or null
     * values give null, as does running out of sources. Parse failures in the range and child
     * steps are swallowed, so one bad slot does not stop the search.
     */
    public static Long resolveDatasetIdFromRelationFunction(IModelCacheHelper modelCache, RuleFunction function, List<Dataset> datasets) {
        if (function == null) {
            return null;
        }
        Map<String, Object> allVals = function.getAllVals();
        if (allVals == null) {
            return null;
        }

        // 1. 优先从 dataset 字段取数据集编码
        String datasetNumber = (String) allVals.get(FunctionItemEnum.DATASET.getKey());
        // The number is matched against the datasets loaded for the model. An unmatched number
        // falls through to the later steps instead of failing.
        if (StringUtils.isNotEmpty(datasetNumber) && datasets != null) {
            for (Dataset ds : datasets) {
                if (datasetNumber.equals(ds.getNumber())) {
                    return ds.getId();
                }
            }
        }

        // 2. 从 dimgroup 获取科目
        String dimGroupStr = (String) allVals.get(FunctionItemEnum.DIMGROUP.getKey());
        if (StringUtils.isNotEmpty(dimGroupStr)) {
            // The dim group JSON is read as a FormulaMemberPojo, and its account member is looked
            // up without a view. The member's dataset id is returned when that member is found.
            FormulaMemberPojo fmp = JsonUtils.readValue(dimGroupStr, FormulaMemberPojo.class);
            DimMemberPojo accountPojo = fmp.getRefDimMemberByDimNum(SysDimensionEnum.Account.getNumber());
            if (accountPojo != null) {
                Member mem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, accountPojo.getNumber());
                if (mem != null) {
                    return mem.getDatasetId();
                }
            }
        }

        // 3. 从 dimmember / dimmemberrange 获取科目（维度成员）
        String dimNumber = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST.getKey());
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            String dimMember = (String) allVals.get(FunctionItemEnum.DIMEMBER.getKey());
            if (StringUtils.isNotEmpty(dimMember)) {
                // Only the first comma-separated member number is used, and this lookup runs
                // whenever the slot is non-empty.
                Member mem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, dimMember.split(",")[0]);
                if (mem != null) {
                    return mem.getDatasetId();
                }
            }
            // 不含子函数时从成员范围取科目
            String childIsFun = (String) allVals.get("childIsFun");
            // Range conditions are decoded only when childIsFun is not the string true, because
            // otherwise the slot holds a child function, which the final step parses.
            if (!"true".equals(childIsFun)) {
                String dimMemberRange = (String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
                if (StringUtils.isNotEmpty(dimMemberRange)) {
                    try {
                        List<MemberCondition> memberConditionList = (List<MemberCondition>) SerializationUtils.deSerializeFromBase64(dimMemberRange);
                        if (CollectionUtils.isNotEmpty(memberConditionList)) {
                            // 取第一个成员编码，获取其科目/数据集
                            String memNumber = memberConditionList.get(0).getNumber();
                            if (StringUtils.isNotEmpty(memNumber)) {
                                Member mem = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, memNumber);
                                if (mem != null) {
                                    return mem.getDatasetId();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // 反序列化失败，跳过
                    }
                }
            }
        }

        // 3b. 从 dimmember2 获取科目维度
        String dimNumber2 = (String) allVals.get(FunctionItemEnum.DIMENSIONLIST2.getKey());
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber2)) {
            String childIsFun2 = (String) allVals.get("childIsFun2");
            // The same guard applies to the second slot: a plain member is looked up only when
            // childIsFun2 is not the string true.
            if (!"true".equals(childIsFun2)) {
                String dimMember2 = (String) allVals.get(FunctionItemEnum.DIMEMBER2.getKey());
                if (StringUtils.isNotEmpty(dimMember2)) {
                    Member mem2 = modelCache.getMember(SysDimensionEnum.Account.getNumber(), null, dimMember2.split(",")[0]);
                    if (mem2 != null) {
                        return mem2.getDatasetId();
                    }
                }
            }
            // 递归解析子函数
            if (allVals.containsKey("childIsFun2")) {
                String childFunStr2 = (String) allVals.get(FunctionItemEnum.DIMEMBER2.getKey());
                if (StringUtils.isNotEmpty(childFunStr2)) {
                    try {
                        RuleFunction childFun2 = RuleFunctionFactory.fromJsonString(childFunStr2);
                        Long childResult2 = resolveDatasetIdFromRelationFunction(modelCache, childFun2, datasets);
                        if (childResult2 != null) {
                            return childResult2;
                        }
                    } catch (Exception e) {
                        // 解析失败，跳过
                    }
                }
            }
        }

        // 4. dimmember/dimmemberrange/stringfun 含子函数时递归处理
        if (allVals.containsKey("childIsFun")) {
            String childFunStr = (String) allVals.get(FunctionItemEnum.DIMEMBER.getKey());
            if (StringUtils.isNotEmpty(childFunStr)) {
                try {
                    RuleFunction childFun = RuleFunctionFactory.fromJsonString(childFunStr);
                    Long childResult = resolveDatasetIdFromRelationFunction(modelCache, childFun, datasets);
                    if (childResult != null) return childResult;
                } catch (Exception e) {
                    // 解析失败，跳过
                }
            }
            String childFunStr2 = (String) allVals.get(FunctionItemEnum.DIMEMBERRANGE.getKey());
            if (StringUtils.isNotEmpty(childFunStr2)) {
                try {
                    RuleFunction childFun2 = RuleFunctionFactory.fromJsonString(childFunStr2);
                    Long childResult2 = resolveDatasetIdFromRelationFunction(modelCache, childFun2, datasets);
                    if (childResult2 != null) return childResult2;
                } catch (Exception e) {
                    // 解析失败，跳过
                }
            }
            String childFunStr3 = (String) allVals.get(FunctionItemEnum.STRINGFUN.getKey());
            if (StringUtils.isNotEmpty(childFunStr3)) {
                try {
                    RuleFunction childFun3 = RuleFunctionFactory.fromJsonString(childFunStr3);
                    Long childResult3 = resolveDatasetIdFromRelationFunction(modelCache, childFun3, datasets);
                    if (childResult3 != null) return childResult3;
                } catch (Exception e) {
                    // 解析失败，跳过
                }
            }
        }

        // Reached only when no source yielded a dataset id.
        return null;
    }
}

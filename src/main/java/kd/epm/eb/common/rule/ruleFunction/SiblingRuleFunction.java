/*
 * Resolves a rule function to the siblings of a member, where the member is either the literal
 * number stored in "dimmember" or the result of a nested function stored there as JSON. The
 * presence of the "childIsFun" key decides which form applies. genRefMember and analyzeRealMember
 * turn each starting member into its siblings within the function's view, and keep only siblings
 * that share the starting member's dataset when the dimension is the account dimension.
 * genNewFunParseStr writes the parse form, and genFunctionRefQuote records a quote for the literal
 * member or returns the nested function's quotes.
 */
package kd.epm.eb.common.rule.ruleFunction;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 同级
 */
public class SiblingRuleFunction extends RuleFunction {

    public SiblingRuleFunction(String functionName) {
        super(functionName);
    }

    public SiblingRuleFunction(String functionKey, String functionInfoStr, String functionName) {
        super(functionKey, functionInfoStr, functionName);
    }

    @Override
    public String genNewFunParseStr() {
        StringBuilder sb = new StringBuilder();
        sb.append('@');
        sb.append(functionName);
        sb.append('[').append(functionKey).append(']').append('(');
        // With functionName "F", key "k1", dimension "D1" and member "M1", the result is
        // "@F[k1](D1,`M1`)"; with a nested function, its own parse string takes the place of the
        // quoted member.
        dealSiblingVal(sb);
        sb.append(')');
        return sb.toString();
    }

    private void dealSiblingVal(StringBuilder sb) {
        Map<String, Object> allVals = getAllVals();
        String dimNumber = (String) allVals.get("dimensionlist");

        sb.append(dimNumber);
        sb.append(',');

        // Only the presence of the key is checked, not its value, so any value under "childIsFun"
        // makes "dimmember" be parsed as a function.
        if (allVals.containsKey("childIsFun")) {
            String funStr = (String) allVals.get("dimmember");

            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            sb.append(childFun.genNewFunParseStr());
        } else {
            String memberNumber = (String) allVals.get("dimmember");
            sb.append('`');
            sb.append(memberNumber);
            sb.append('`');
        }
    }

    @Override
    public FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache, Map<String, Long> viewMap, Map<Long, Map<String, Long>> dimViewMap) {
        Map<String, Object> allVals = getAllVals();

        String dimNumber = (String) allVals.get("dimensionlist");
        FunctionRefMember functionRefMember;
        if (allVals.containsKey("childIsFun")) {
            String funStr = (String) allVals.get("dimmember");

            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            // A reference built by the nested function keeps that function's dimension number,
            // because only the literal branch sets one here. Siblings are still looked up in this
            // function's "dimensionlist" dimension.
            functionRefMember = childFun.genRefMember(leftMemberScope, modelCache, viewMap, dimViewMap);
        } else {
            functionRefMember = new FunctionRefMember();
            functionRefMember.setDimNumber(dimNumber);
            String memberNumber = (String) allVals.get("dimmember");
            Set<String> members = new HashSet<>(16);
            members.add(memberNumber);
            functionRefMember.setMembers(members);
        }
        // A skipped reference is always marked as not looping, whatever the nested function set.
        if (functionRefMember.isSkip()) {
            functionRefMember.setLoop(false);
        }
        Set<String> childMembers = functionRefMember.getMembers();
        Set<String> members = Sets.newLinkedHashSet();
        Dimension dimension = modelCache.getDimension(dimNumber);
        // View numbers are keyed by dimension id, so the dimension must exist in the model cache
        // before the view can be resolved.
        Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
        Long viewId = getDimensionViewId(allVals, dimNumber, viewMap, "allvals_view_number", modelCache.getModelobj().getId(), viewNumberMap);
        for (String childMember : childMembers) {
            // Siblings of every starting member are merged into one insertion-ordered set, which
            // then replaces the starting members on the returned reference.
            Member member = modelCache.getMember(dimNumber, viewId, childMember);

            // Account siblings are kept only when they share the referenced member's dataset.
            // Siblings with no dataset are removed as well. A referenced account with no dataset
            // keeps all its siblings.
            List<Member> brother = modelCache.getBrother(viewId, member, false);
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)){
                Long datasetId = member.getDatasetId();
                brother.removeIf(e-> !IDUtils.isEmptyLong(datasetId) && !datasetId.equals(e.getDatasetId()));
            }
            Set<String> memNumbers = brother.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            members.addAll(memNumbers);
        }
        functionRefMember.setMembers(members);
        return functionRefMember;
    }

    @Override
    public Set<String> analyzeRealMember(AnalyzeRealMemContext analyzeRealMemContext) {
        Map<String, Set<String>> currMemberMap = analyzeRealMemContext.getCurrMemberMap();
        String dimNumber = analyzeRealMemContext.getDimNumber();
        // By default the starting members are the current scope's members of the context
        // dimension; a nested function replaces them with its own result.
        Set<String> memNumber = currMemberMap.get(dimNumber);
        Map<String, Object> allVals = getAllVals();
        if (allVals.containsKey("childIsFun")) {
            String funStr = (String) allVals.get("dimmember");

            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            memNumber = childFun.analyzeRealMember(analyzeRealMemContext);
        }

        IModelCacheHelper modelCache = analyzeRealMemContext.getModelCache();
        Map<String, Long> viewMap = analyzeRealMemContext.getViewMap();
        Map<String, Long> viewNumberMap = analyzeRealMemContext.getViewNumberMap();
        Set<String> members = Sets.newLinkedHashSet();
        // The dimension here comes from the context, not from "dimensionlist" as in genRefMember.
        Long viewId = getDimensionViewId(allVals, dimNumber, viewMap, "allvals_view_number", modelCache.getModelobj().getId(), viewNumberMap);
        for (String childMember : memNumber) {
            Member member = modelCache.getMember(dimNumber, viewId, childMember);
            List<Member> brother = modelCache.getBrother(viewId, member, false);
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)){
                Long datasetId = member.getDatasetId();
                brother.removeIf(e-> !IDUtils.isEmptyLong(datasetId) && !datasetId.equals(e.getDatasetId()));
            }
            Set<String> memNumbers = brother.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            members.addAll(memNumbers);
        }
        return members;
    }

    @Override
    public List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId, Map<Long, Map<String, Long>> dimViewMap) {
        Map<String, Object> allVals = getAllVals();
        // With a nested function, only the nested function's quotes are returned and none is added
        // for this function.
        if (allVals.containsKey("childIsFun")) {
            String funStr = (String) allVals.get("dimmember");

            RuleFunction childFun = RuleFunctionFactory.fromJsonString(funStr);
            return childFun.genFunctionRefQuote(modelId, bizctrlrangeidLong, ruleId, dimViewMap);
        }
        String dimNumber = (String) allVals.get("dimensionlist");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Dimension dimension = modelCache.getDimension(dimNumber);
        String memNumber = (String) allVals.get("dimmember");
        Map<String, Long> viewNumberMap = dimViewMap.get(dimension.getId());
        // An empty view map is passed, so the view comes only from the stored values and the
        // dimension's view-number map.
        Long viewId = getDimensionViewId(allVals, dimNumber, Collections.emptyMap(), "allvals_view_number", modelCache.getModelobj().getId(), viewNumberMap);
        Member member = dimension.getMember(viewId, memNumber);
        MemberQuoteDao memberQuoteDao = new MemberQuoteDao(modelId, bizctrlrangeidLong, dimension.getId(), member.getId(), MemberQuoteResourceEnum.BizRule, ruleId);
        // The view id is attached to the quote so that it records the member in the view used for
        // the lookup.
        RuleFunctionUtils.putMemberQuoteViewMap(member.getId(), viewId, memberQuoteDao);
        return Lists.newArrayList(memberQuoteDao);
    }
}

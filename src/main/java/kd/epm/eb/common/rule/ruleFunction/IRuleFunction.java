/*
 * Defines one rule function: its identity (key, name, owning business rule id, display string),
 * its parameters held either as a value map or as a compressed string, and the operations that
 * derive a parse string, the referenced members, the real members used at calculation time, an
 * entity row and member-quote records. Because it extends Serializable, every field of an
 * implementation must be serializable too.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

/**
 * 规则函数
 */
public interface IRuleFunction extends Serializable {

    String getFunctionKey();

    void setFunctionKey(String key);

    String getFunctionName();

    long getBizRuleId();

    void setBizRuleId(long bizRuleId);

    String getFunctionShowStr();

    void setFunctionShowStr(String showStr);

    /**
     * 函数参数的 JSON
     */
    String getFunctionInfoStr();

    /**
     * 函数的解析串，如 @Sibling[key](Account,`A1`)
     */
    String genNewFunParseStr();

    /**
     * 函数引用的维度及其成员
     */
    FunctionRefMember genRefMember(Map<String, Set<String>> leftMemberScope, IModelCacheHelper modelCache,
                                   Map<String, Long> viewMap, Map<Long, Map<String, Long>> dimViewMap);

    /**
     * 计算时函数实际取到的成员编码
     */
    Set<String> analyzeRealMember(AnalyzeRealMemContext analyzeRealMemContext);

    /**
     * 函数的 eb_rulefunctionsentity 行
     */
    DynamicObject toDynamicObj();

    /**
     * setAllVals replaces the whole parameter map, while setValue changes a single key. getValue
     * is generic, so the caller's target type decides the cast, and a wrong type fails with
     * ClassCastException where the result is assigned.
     */
    void setAllVals(Map<String, Object> allVals);

    <T> T getValue(String key);

    void setValue(String key, Object value);

    Map<String, Object> getAllVals();

    /**
     * 函数引用的成员（成员引用记录），没有时为 null
     */
    List<MemberQuoteDao> genFunctionRefQuote(Long modelId, Long bizctrlrangeidLong, Long ruleId, Map<Long, Map<String, Long>> dimViewMap);

    Long getDimensionViewId(Map<String, Object> allVals, String dimNumber, Map<String, Long> viewMap, String viewNumberKey,
                            Long modelId, Map<String, Long> viewNumberMap);

    /**
     * The compressed parameter string. RuleFunctionFactory builds it from functionInfoStr when the
     * JSON lacks one and copies it over when it swaps in a concrete class, so the parameters
     * travel between instances through this value.
     */
    String getCompFuncInfoStr();

    void setCompFuncInfoStr(String compFuncInfoStr);
}

/*
 * Immutable bundle passed while resolving a rule function's actual members: the model cache, the
 * current member numbers per dimension, the function's dimension and two view lookups. Every field
 * is final and stored without checks, so nulls are kept as given. The maps are held by reference,
 * so later changes by their creator show through the getters.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * 计算时解析函数实际成员的上下文：当前计算的成员组合、函数所在维度和视图
 */
public class AnalyzeRealMemContext {

    private final IModelCacheHelper modelCache;
    /**
     * 维度编码到当前成员编码
     */
    private final Map<String, Set<String>> currMemberMap;
    private final String dimNumber;
    /**
     * 维度编码到规则使用的视图 id
     */
    private final Map<String, Long> viewMap;
    /**
     * 视图编码到视图 id（函数所在维度）
     */
    private final Map<String, Long> viewNumberMap;

    public AnalyzeRealMemContext(IModelCacheHelper modelCache, Map<String, Set<String>> currMemberMap, String dimNumber,
                                 Map<String, Long> viewMap, Map<String, Long> viewNumberMap) {
        this.modelCache = modelCache;
        this.currMemberMap = currMemberMap;
        this.dimNumber = dimNumber;
        this.viewMap = viewMap;
        this.viewNumberMap = viewNumberMap;
    }

    public IModelCacheHelper getModelCache() {
        return modelCache;
    }

    public Map<String, Set<String>> getCurrMemberMap() {
        return currMemberMap;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public Map<String, Long> getViewNumberMap() {
        return viewNumberMap;
    }
}

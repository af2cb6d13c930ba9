/*
 * Loads a model's cube parameters from the BG100 parameter JSON into CubeParams, which then
 * answers whether a given level of a dimension is calculated dynamically and stored.
 */
package kd.epm.eb.common.shrek.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;

/**
 * 立方体参数
 */
public final class ShrekParamUtils {

    private ShrekParamUtils() {
    }

    /**
     * 体系的立方体参数（参数 BG100），未设置时没有动态计算并存储的层级
     */
    public static CubeParams getCubeParamsByCache(Long modelId) {
        // The expected shape is a dimension code mapped to an array of levels. For example,
        // {"Account":[2,3]} gives Account -> {2, 3}.
        JSONObject json = ParamQueryServiceHelper.getJSON(modelId, ParamEnum.BG100);
        // When the parameter is absent, the map stays empty and every check returns false.
        Map<String, Set<Integer>> levels = new HashMap<>(8);
        if (json != null) {
            for (String dimNumber : json.keySet()) {
                levels.put(dimNumber, new HashSet<>(json.getJSONArray(dimNumber).toJavaList(Integer.class)));
            }
        }
        return new CubeParams(levels);
    }

    public static class CubeParams {

        private final Map<String, Set<Integer>> dynamicStoreLevels;

        public CubeParams(Map<String, Set<Integer>> dynamicStoreLevels) {
            // The map is kept by reference, not copied.
            this.dynamicStoreLevels = dynamicStoreLevels;
        }

        /**
         * 该维度此层级的非明细成员是否动态计算并存储
         */
        public boolean checkMemHasDynamicStore(String dimNumber, int level) {
            // The lookup is case-sensitive on the dimension code, and unknown dimensions give an
            // empty set. With Account -> {2, 3}, ("Account", 3) is true and ("Account", 1) is
            // false.
            return dynamicStoreLevels.getOrDefault(dimNumber, Collections.emptySet()).contains(level);
        }
    }
}

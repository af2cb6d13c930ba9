/*
 * Reads per-model budget control parameters through ParamQueryServiceHelper, each picked by a
 * ParamEnum key. Most methods choose between two keys by formType: "1" takes the first key, and
 * any other value, null included, takes the second. The audit trail getters read a child id from a
 * parameter and turn it into a member number through the model's cache, falling back to a fixed
 * default. The adjustment-mapping methods parse the JSON parameter BG088, and isNewAdjustMapping
 * combines the two checks built on it. No state is held between calls.
 */
package kd.epm.eb.common.utils.controlParamsSetting;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 预算控制参数
 *
 */
public class ControlParamsSettingUtil {
    private ControlParamsSettingUtil() {
    }

    /**
     * formType 1 - 日常预算
     * formType 2 - 时间预算
     * 订单控制
     */
    public static boolean isOnOrder(Long modelId, String formType) {
        // Only the exact string "1" selects EB001, so null or any other text reads EB002.
        ParamEnum paramEnum = "1".equals(formType) ? ParamEnum.EB001 : ParamEnum.EB002;
        return ParamQueryServiceHelper.getBoolean(modelId, paramEnum);
    }


    /**
     * formType：1 - 日常预算，2 - 专项预算
     * isExpenseBudget ： true - 费用预算，false - 项目预算、收入预算
     * 调整单小额处理的调整方式
     */
    public static String getAuditTrail(Long modelId, String formType, boolean isExpenseBudget) {
        // Returned when the child parameter is empty or the id is not found as an AuditTrail
        // member in the model cache.
        String auditTrail = "EntityInput";
        ParamEnum paramEnum;
        if ("1".equals(formType)) {
            paramEnum = ParamEnum.BG001;
        } else {
            paramEnum = ParamEnum.BG004;
        }
        // Reads the "adjust_small" child value of the chosen parameter as a member id.
        Long auditId = ParamQueryServiceHelper.getChildLong(modelId, paramEnum, "adjust_small");
        if (IDUtils.isNotEmptyLong(auditId)) {
            Member member = ModelCacheContext.getOrCreate(modelId).getMember("AuditTrail", 0L, auditId);
            if (member != null) {
                auditTrail = member.getNumber();
            }
        }
        return auditTrail;
    }

    /**
     * formType：1 - 日常预算，2 - 专项预算
     * isExpenseBudget ： true - 费用预算，false - 项目预算、收入预算
     * 调整单显示用的审计线索
     */
    public static String getAuditTrailShow(Long modelId, String formType, boolean isExpenseBudget) {
        // Same lookup as getAuditTrail but on the "adjust_show" child, with "ATTotal" as the
        // fallback.
        String auditTrail = "ATTotal";
        ParamEnum paramEnum;
        if ("1".equals(formType)) {
            paramEnum = ParamEnum.BG001;
        } else {
            paramEnum = ParamEnum.BG004;
        }
        Long auditId = ParamQueryServiceHelper.getChildLong(modelId, paramEnum, "adjust_show");
        if (IDUtils.isNotEmptyLong(auditId)) {
            Member member = ModelCacheContext.getOrCreate(modelId).getMember("AuditTrail", 0L, auditId);
            if (member != null) {
                auditTrail = member.getNumber();
            }
        }
        return auditTrail;
    }

    public static boolean isOpenReduceBill(final Long modelId) {
        // 日常预算调整和再分配其中有一个参数开启了，就是开启了
        boolean reduceAdjust = ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BGC001);
        boolean reduceRedistribute = ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BGC002);
        return reduceAdjust || reduceRedistribute;
    }

    public static boolean isOpenReduceBill(final Long modelId, final String formType) {
        // Any formType other than "1", including null, reads BGC002.
        if ("1".equals(formType)) {
            // 日常预算
            return ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BGC001);
        } else {
            // 项目预算
            return ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BGC002);
        }
    }

    /**
     * 调整科目是否是映射时
     *
     * @param modelId
     * @param businessModel
     * @return
     */
    public static boolean isAdjustByMapping(Long modelId, Long businessModel) {
        // Returns false before any parameter query when either id is null.
        if (IDUtils.isNull(modelId) || IDUtils.isNull(businessModel)) {
            return false;
        }

        JSONObject json = ParamQueryServiceHelper.getJSON(modelId, ParamEnum.BG088);
        if (json == null) {
            return false;
        }

        // The "multibusinessmodel" entry holds business model ids joined by commas. Example:
        // "101,202" with businessModel 202 splits to [101, 202] and returns true. Entries that
        // isNotEmptyLong rejects are dropped.
        String legacyValue = json.getString("multibusinessmodel");
        if (StringUtils.isEmpty(legacyValue)) {
            return false;
        }

        List<Long> businessModelList = Arrays.stream(legacyValue.split(","))
                .map(k -> IDUtils.toLong(k))
                .filter(IDUtils::isNotEmptyLong)
                .collect(Collectors.toList());
        // List.contains uses Long.equals, so ids are compared by value, not by reference.
        return businessModelList.contains(businessModel);
    }


    public static List<String> getAdjustDimensions(Long modelId, Long businessModel) {
        if (IDUtils.isNull(modelId) || IDUtils.isNull(businessModel)) {
            return Collections.emptyList();
        }

        JSONObject json = ParamQueryServiceHelper.getJSON(modelId, ParamEnum.BG088);
        if (json == null) {
            return Collections.emptyList();
        }
        // "multidimension" maps a business model id, written as a string, to an array of dimension
        // numbers. Example: {"202":["A","B"]} gives ["A","B"] for businessModel 202.
        JSONObject models = json.getJSONObject("multidimension");

        // A missing object, or no entry for this id, yields an empty list rather than null.
        if (models == null || models.get(String.valueOf(businessModel)) == null) {
            return Collections.emptyList();
        }

        List<String> dimensions
                = models.getJSONArray(String.valueOf(businessModel)).toJavaList(String.class);
        return dimensions == null ? Collections.emptyList() : dimensions;
    }

    /**
     * 是否使用新调整科目参数
     *
     * @param modelId
     * @param businessModel
     * @return
     */
    public static boolean isNewAdjustMapping(Long modelId, Long businessModel) {
        // 启用精细化调整科目映射
        if (!isAdjustByMapping(modelId, businessModel)) {
            return false;
        }

        // 配置了至少1个调整科目维度
        List<String> controlDimensions = getAdjustDimensions(modelId, businessModel);
        // True only when the business model is listed under "multibusinessmodel" and also has at
        // least one dimension under "multidimension".
        return controlDimensions != null && !controlDimensions.isEmpty();
    }

    /**
     * Decides mapping for one dimension. With mapping off the answer is false. With mapping on but
     * no dimension list it applies to all dimensions, and with a list only to the dimensions named
     * in it. Example: list ["A"] gives true for "A" and false for "B".
     */
    public static boolean shouldApplyMapping(boolean isAdjustMapping, List<String> adjustDimensions, String dimensionNumber) {
        if (!isAdjustMapping) {
            return false;
        }
        if (adjustDimensions == null || adjustDimensions.isEmpty()) {
            return true;
        }
        return adjustDimensions.contains(dimensionNumber);
    }

    /**
     * 是否参与组织权限控制
     *
     * @param modelId
     */
    public static boolean isLockOrgUnit(Long modelId) {
        return ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BGC005);
    }

    /**
     * 预算管控占用余额
     *
     * @param modelId
     */
    public static boolean isBalanceCheckOccupation(Long modelId) {
        return ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BGC004);
    }

    /**
     * Each model's BGC003 value is parsed as an integer precision. A null value becomes -1, and
     * negative values are left out, so models without a precision have no key. A non-numeric value
     * makes Integer.parseInt throw, ending the whole call.
     */
    public static Map<Long, Integer> getBalanceCheckPrecisionByModelSet(Set<Long> modelIdSet) {
        Map<Long, Integer> modelPrecisionMap = new HashMap<>(16);
        for (Long modelId : modelIdSet) {
            String paramValue = ParamQueryServiceHelper.getString(modelId, ParamEnum.BGC003);
            int number = paramValue == null ? -1 : Integer.parseInt(paramValue);
            if (number >= 0) {
                modelPrecisionMap.put(modelId, number);
            }
        }
        return modelPrecisionMap;
    }

    /**
     * formType：1 - 日常预算，2 - 专项预算
     * isExpenseBudget ： true - 费用预算，false - 项目预算、收入预算
     * 预算发放是否显示预算余额
     */
    public static boolean isShowBudgetBalance(Long modelId, String formType, boolean isExpenseBudget) {
        ParamEnum paramEnum;
        // "1" reads BG002, and every other formType reads BG005.
        if ("1".equals(formType)) {
            paramEnum = ParamEnum.BG002;
        } else {
            paramEnum = ParamEnum.BG005;
        }
        return ParamQueryServiceHelper.getBoolean(modelId, paramEnum);
    }

    /**
     * formType：1 - 日常预算，2 - 专项预算
     * isExpenseBudget ： true - 费用预算，false - 项目预算、收入预算
     * 预算发放是否显示额度余额
     */
    public static boolean isShowLimitBalance(Long modelId, String formType, boolean isExpenseBudget) {
        ParamEnum paramEnum;
        // "1" reads BG060, and every other formType reads BG061.
        if ("1".equals(formType)) {
            paramEnum = ParamEnum.BG060;
        } else {
            paramEnum = ParamEnum.BG061;
        }
        return ParamQueryServiceHelper.getBoolean(modelId, paramEnum);
    }


    /**
     * formType：1 - 日常预算，2 - 专项预算
     * 远程调用-内部公司预算调整后，未发送的调整数据是否自动发起流程
     */
    public static boolean isAdjustInternalCompany(Long modelId, String formType) {
        return ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG090);
    }

    /**
     * 取消汇报，是否需要流程确认操作
     *
     * @param modelId 模型id
     * @return 是否需要流程确认操作
     */
    public static boolean getUnWeaveReportConfirm(Long modelId) {
        // A model id that isEmptyLong reports as empty returns false without a query.
        if (IDUtils.isEmptyLong(modelId)) return false;
        return ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG016);
    }


    /**
     * 是否禁止以父汇报编制
     *
     * @param modelId 模型id
     * @return 是否禁止以父汇报编制
     */
    public static boolean forbidCommitParent(Long modelId) {
        // A null model id returns false without querying the parameter.
        if (IDUtils.isNull(modelId)) {
            return false;
        }
        return ParamQueryServiceHelper.getBoolean(modelId, ParamEnum.BG055);
    }
}

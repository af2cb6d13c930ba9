/*
 * Reads model parameters from eb_modelparam and converts the text to the requested type. Every
 * typed getter goes through getString, so a missing row and a saved null both fall back to the
 * enum default.
 */
package kd.epm.eb.common.params;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 体系参数查询（eb_modelparam：体系、参数编码、参数值），未设置的参数取默认值
 */
public class ParamQueryServiceHelper {

    private static final String ENTITY = "eb_modelparam";

    /**
     * 参数值文本，未设置时为默认值
     */
    public static String getString(Long modelId, ParamEnum param) {
        // Matches on model and parameter number; queryOne yields a single row, so at most one
        // saved value is read per model and parameter.
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "value",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", param.getNumber())});
        String value = row == null ? null : row.getString("value");
        return value == null ? param.getDefaultValue() : value;
    }

    /**
     * "true" 或 "1" 为真
     */
    public static boolean getBoolean(Long modelId, ParamEnum param) {
        String value = getString(modelId, param);
        // Only "true" in any letter case, or exactly "1", counts: "TRUE" gives true, while "yes",
        // "0" or null give false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public static int getInt(Long modelId, ParamEnum param) {
        String value = getString(modelId, param);
        // Surrounding blanks are trimmed, so " 100000 " gives 100000; non-numeric text makes
        // parseInt throw NumberFormatException.
        return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    /**
     * 未设置时为 null
     */
    public static JSONObject getJSON(Long modelId, ParamEnum param) {
        String value = getString(modelId, param);
        return value == null || value.trim().isEmpty() ? null : JSON.parseObject(value);
    }

    /**
     * JSON 参数中的子项，取不到时为 null
     */
    public static Long getChildLong(Long modelId, ParamEnum param, String childKey) {
        JSONObject json = getJSON(modelId, param);
        // A parameter with a null default and no saved row, such as BG001, yields null here
        // without any parsing.
        return json == null ? null : json.getLong(childKey);
    }
}

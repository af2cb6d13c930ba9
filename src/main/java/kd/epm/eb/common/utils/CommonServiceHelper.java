/*
 * Helpers for common chores. They recognise the cube's missing-member error and name its dimension
 * through the model cache, render a stack trace, copy a DataSet into row maps, write a tagged log
 * line, and pick the application id a form belongs to. The methods are independent and share no
 * state.
 */
package kd.epm.eb.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * 公共服务方法
 */
public class CommonServiceHelper {

    /**
     * 多维库成员不存在的异常信息：Member "X" does not exist in dimension "D" of cube "C".
     */
    private static final Pattern MEMBER_NOT_EXIST = Pattern.compile("Member \"(.*?)\" does not exist in dimension \"(.*?)\"");

    /**
     * 多维库成员不存在时返回 [维度名称, 成员编码]（模型中无此维度时为维度编码），其他异常返回 null
     */
    public static Object[] getShrekException(Throwable e, Model model) {
        // A null throwable or null message is matched against empty text, which never matches, so
        // such input returns null. find() lets the pattern sit anywhere in the message.
        Matcher matcher = MEMBER_NOT_EXIST.matcher(e == null || e.getMessage() == null ? "" : e.getMessage());
        if (!matcher.find()) {
            return null;
        }
        String dimNumber = matcher.group(2);
        // Example: for Member "M1" does not exist in dimension "Entity", group 2 is Entity and is
        // looked up among the model's cached dimensions. With no model, or no matching dimension,
        // the raw code is kept.
        Dimension dimension = model == null ? null : ModelCacheContext.getOrCreate(model.getId()).getDimension(dimNumber);
        return new Object[]{dimension == null ? dimNumber : dimension.getName(), matcher.group(1)};
    }

    /**
     * 异常的完整堆栈文本
     */
    public static String getStackTraceStr(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * 数据集转为可修改的行集合，每行按查询字段名取值
     */
    public static Collection<Map<String, Object>> transDataSet(DataSet ds) {
        if (ds == null) {
            return null;
        }
        String[] fields = ds.getRowMeta().getFieldNames();
        Collection<Map<String, Object>> rows = new ArrayList<>(16);
        // Each row becomes its own LinkedHashMap keyed by the row meta's field names, so column
        // order is kept. A DataSet with no rows gives an empty list, while a null one gives null.
        for (Row row : ds) {
            Map<String, Object> data = new LinkedHashMap<>(fields.length * 2);
            for (String field : fields) {
                data.put(field, row.get(field));
            }
            rows.add(data);
        }
        return rows;
    }

    /**
     * 按标记输出一段日志
     */
    public static void handleLog(Log log, String sign, String content) {
        log.info(sign + ':' + content);
    }

    /**
     * 页面的业务应用：集成到 EB 的新 BGRP 页面按 BGRP 应用，其他页面按其所在应用
     */
    public static String getBizAppId4BGRP(IFormView view, Long modelId) {
        // Only this special case overrides the app id carried by the form's show parameter.
        if (NewEbAppUtil.isSpecialBGRPApp(view)) {
            return ApplicationTypeEnum.BGRP.getAppnum();
        }
        return view.getFormShowParameter().getAppId();
    }
}

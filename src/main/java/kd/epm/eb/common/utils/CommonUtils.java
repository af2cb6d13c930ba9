/*
 * Reads tuning values: the OR-filter switch from the limiting utilities, two integer system
 * parameters with fixed fallbacks, and per-form field defaults from classpath properties files.
 * Each form's properties are loaded once and kept in a static concurrent map shared by all
 * threads.
 */
package kd.epm.eb.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.epm.eb.common.utils.limiting.LimitingUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;

/**
 * 公共参数
 */
public class CommonUtils {

    private static final Map<String, Properties> FORM_FIELD_DEFAULTS = new ConcurrentHashMap<>(4);

    /**
     * 规则计算是否以 OR 条件传入浮动行成员（与查询共用 OR 条件开关）
     */
    public static boolean getOlapCalcOrFilter() {
        return LimitingUtils.isEnableOrFilter();
    }

    /**
     * 联查报表流程时希望找到的流程数，不足时才扩大到上级组织和偏移年度（系统参数 FIND_RPTPROCESS_NUM，缺省 10）
     */
    public static int getFindRptProcessNum() {
        return BgParamUtils.loadIntParam(BgParamUtils.EPM_PARAM_FIND_RPTPROCESS_NUM, 10);
    }

    /**
     * 联查报表流程时向前、向后偏移的年数（系统参数 DATA_TRACE_PERIOD_NUM，缺省 3）
     */
    public static int getDataTracePeriodNum() {
        return BgParamUtils.loadIntParam(BgParamUtils.DATA_TRACE_PERIOD_NUM, 3);
    }

    /**
     * 表单字段在元数据中配置的缺省值（随代码发布的 metadata/表单.properties），未配置时取 defaultValue；
     * 配置值按 defaultValue 的类型（Boolean、Integer、Long、String）转换
     */
    @SuppressWarnings("unchecked")
    public static <T> T getMetaDataFieldDefaultValue(String formId, String fieldKey, Supplier<T> defaultValue) {
        // The supplier is always called, even when a configured value exists, because the type of
        // its value decides the conversion.
        T defValue = defaultValue.get();
        // computeIfAbsent loads a form's file at most once, and a missing file is cached as empty
        // properties. An IOException is thrown and leaves nothing cached, so a later call retries.
        String value = FORM_FIELD_DEFAULTS.computeIfAbsent(formId, CommonUtils::loadFormFieldDefaults).getProperty(fieldKey);
        if (value == null) {
            return defValue;
        }
        value = value.trim();
        if (defValue instanceof Boolean) {
            // Any text other than true, ignoring case, becomes false. For Integer and Long,
            // non-numeric text throws NumberFormatException.
            return (T) Boolean.valueOf(value);
        } else if (defValue instanceof Integer) {
            return (T) Integer.valueOf(value);
        } else if (defValue instanceof Long) {
            return (T) Long.valueOf(value);
        }
        // A String default, or a null one, gets the trimmed text unchanged.
        return (T) value;
    }

    private static Properties loadFormFieldDefaults(String formId) {
        Properties defaults = new Properties();
        try (InputStream in = CommonUtils.class.getResourceAsStream("/metadata/" + formId + ".properties")) {
            if (in != null) {
                defaults.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return defaults;
    }
}

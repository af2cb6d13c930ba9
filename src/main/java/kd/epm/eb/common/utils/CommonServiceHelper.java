package kd.epm.eb.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;

/**
 * 公共服务方法
 */
public class CommonServiceHelper {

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
}

/*
 * Singleton front end that forwards budget metrics to BizMetricsServiceHelper, stamping each with
 * the current time. Both methods build the key "epm_" + appNumber + "_" + the type's code, turn a
 * null label into an empty map, and catch and log any exception from the helper so a failure there
 * is logged instead of thrown to the caller.
 */
package kd.epm.eb.common.metrics;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.metrics.BizMetricsServiceHelper;

public class EBMetricsService {

    private static final Log log = LogFactory.getLog(EBMetricsService.class);

    private static final String EB_METRICS_SERVICE = "EB_METRICS_SERVICE";

    private static final EBMetricsService INSTANCE = new EBMetricsService();

    private EBMetricsService() {
    }

    public static EBMetricsService getInstance() {
        return INSTANCE;
    }


    /**
     * Records one timed operation with its row count and cost; bizMetricsType is dereferenced
     * before the try, so it must not be null.
     */
    public void record(String appNumber, String formNumber, BizMetricsTypeEnum bizMetricsType, BizMetricsLabel label, long dataCount, long cost){
        String number = "epm_" + appNumber + "_" + bizMetricsType.getBizNumber();
        Map<String, String> labels;
        if (label == null){
            labels = Collections.emptyMap();
        } else {
            labels = label.toMap();
        }
        try {
            BizMetricsServiceHelper.record(appNumber, formNumber, number, new Date(), labels, dataCount, cost);
        }catch (Exception ex){
            log.error(EB_METRICS_SERVICE + "_record", ex);
        }
    }

    /**
     * 业务度量打点记录
     * @param appNumber 应用编码  【必填】 epm-eb
     * @param bizMetricsType  业务类型 【必填】
     * @param label - 业务度量标签 【可选】
     * @param value - 具体的数值度量值 【必填】
     */
    public void bizMetrics(String appNumber, BizMetricsTypeEnum bizMetricsType, BizMetricsLabel label, double value){
        String number = "epm_" + appNumber + "_" + bizMetricsType.getBizNumber();
        Map<String, String> labels;
        if (label == null){
            labels = Collections.emptyMap();
        } else {
            labels = label.toMap();
        }
        try {
            // Unlike record, sends a single numeric value with no app, form, count or cost.
            BizMetricsServiceHelper.metrics(number, new Date(), labels, value);
        }catch (Exception ex){
            log.error(EB_METRICS_SERVICE + "_bizMetrics", ex);
        }
    }
}

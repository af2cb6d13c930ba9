/*
 * Publishes OLAP data audit events by writing each one as a JSON document to the info log, either
 * on the calling thread or on the common thread pool.
 */
package kd.epm.eb.common.mq.publisher;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.elasticsearch.OlapDataBusinessEvent;
import kd.epm.eb.common.thread.EpmThreadPools;

/**
 * 审计事件发布：事件以 JSON 文档写入审计日志，同步或在公共线程池中异步
 */
public class AuditPublisher {

    private static final Log log = LogFactory.getLog(AuditPublisher.class);

    public static void publishMessage(OlapDataBusinessEvent event, boolean sync) {
        if (event == null) {
            return;
        }
        if (sync) {
            publish(event);
        } else {
            // The caller's RequestContext goes with the task. Serialization happens later on the
            // worker thread, so changes made to the event after this call may appear in the logged
            // document.
            EpmThreadPools.CommPools.execute(() -> publish(event), RequestContext.get());
        }
    }

    private static void publish(OlapDataBusinessEvent event) {
        log.info("olap-audit-doc: {}", JSON.toJSONString(event));
    }
}

/*
 * Serializable holder for the audit event type of one data save, fixed at construction so every
 * write made under this context reports the same event.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;

import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;

/**
 * 保存数据上下文：本次写入的业务事件（审计用）
 */
public class SaveDataContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final OlapDataAuditEventEnum eventEnum;

    public SaveDataContext(OlapDataAuditEventEnum eventEnum) {
        this.eventEnum = eventEnum;
    }

    public OlapDataAuditEventEnum getEventEnum() {
        return eventEnum;
    }
}

/*
 * Serializable bean describing one audited change to multidimensional data: the model id, the cube
 * number and the event type. All three start null and change only through the setters.
 */
package kd.epm.eb.common.elasticsearch;

import java.io.Serializable;

/**
 * 多维数据审计事件（审计文档）：模型、立方体与业务事件
 */
public class OlapDataBusinessEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;
    private String cubeNumber;
    /**
     * Which audit event occurred.
     */
    private OlapDataAuditEventEnum eventEnum;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getCubeNumber() {
        return cubeNumber;
    }

    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public OlapDataAuditEventEnum getEventEnum() {
        return eventEnum;
    }

    public void setEventEnum(OlapDataAuditEventEnum eventEnum) {
        this.eventEnum = eventEnum;
    }
}

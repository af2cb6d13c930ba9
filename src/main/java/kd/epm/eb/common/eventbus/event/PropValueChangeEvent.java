/*
 * Immutable event carrying the model id and dimension id whose member property values changed;
 * both are fixed in the constructor and either may be null.
 */
package kd.epm.eb.common.eventbus.event;

/**
 * 成员属性取值变更事件
 */
public class PropValueChangeEvent {
    private final Long modelId;

    private final Long dimensionId;

    public PropValueChangeEvent(Long modelId, Long dimensionId) {
        this.modelId = modelId;
        this.dimensionId = dimensionId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }
}

/*
 * Pairs a business model object, fixed at construction, with its start control version, which
 * stays null until setStartVersion is called.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务体系：体系对象及其启用的控制版本
 */
public class BizModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObject model;
    private DynamicObject startVersion;

    public BizModel(DynamicObject model) {
        this.model = model;
    }

    public DynamicObject getModel() {
        return model;
    }

    public DynamicObject getStartVersion() {
        return startVersion;
    }

    public void setStartVersion(DynamicObject startVersion) {
        this.startVersion = startVersion;
    }
}

/*
 * Serializable bean holding one dimension's member conditions in a version-copy scheme, read and
 * written only through getters and setters.
 */
package kd.epm.eb.common.versioncopy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.dao.formula.MemberCondition;

/**
 * 版本复制方案中一个维度的成员条件，以 JSON 列表存于方案的 dimmemberjson
 */
public class VersionCopyConditionDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The ids are boxed, so an unset dimension or view is null rather than 0.
     */
    private Long dimId;
    private Long viewId;
    private String dimNumber;
    /**
     * {@link CopyConditionTypeEnum#getCode()}
     */
    private String type;
    /**
     * 源和目标的成员是否不同
     */
    private boolean variation;
    /**
     * Starts as an empty list, so conditions can be added without a null check; setConditions
     * replaces the list, and null is accepted.
     */
    private List<MemberCondition> conditions = new ArrayList<>(16);

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isVariation() {
        return variation;
    }

    public void setVariation(boolean variation) {
        this.variation = variation;
    }

    public List<MemberCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<MemberCondition> conditions) {
        this.conditions = conditions;
    }
}

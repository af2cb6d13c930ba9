/*
 * Serializable carrier for one read-only setting on a template row or column. It names the
 * template and model by id, the part number, whether the setting is for a row, the row or column
 * number (seq) and the setting type. It also holds a map from key to lists of member conditions.
 */
package kd.epm.eb.common.template.pojo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.enums.template.MemberSettingTypeEnum;
import kd.epm.eb.common.f7.MemberCondition;

/**
 * 模板行/列 只读设置
 */
public class TemplateRowColReadOnlySettingPojo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long templateId;
    private Long modelId;
    private String partNumber;
    /**
     * A primitive, so it is false until setIsRow(true) is called.
     */
    private boolean isRow;
    /**
     * key: number left right;
     */
    private Map<String, List<MemberCondition>> readOnlyInfoMap;
    /**
     * 行列号
     */
    private int seq;
    /**
     * 设置类型
     */
    private MemberSettingTypeEnum settingType;

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getPartNumber() {
        return partNumber;
    }

    /**
     * The parameter name differs from the field, but the value goes straight into partNumber.
     */
    public void setPartNumber(String partitionNumber) {
        this.partNumber = partitionNumber;
    }

    public boolean isRow() {
        return isRow;
    }

    /**
     * The setter is named setIsRow while the getter is isRow().
     */
    public void setIsRow(boolean isRow) {
        this.isRow = isRow;
    }

    public Map<String, List<MemberCondition>> getReadOnlyInfoMap() {
        return readOnlyInfoMap;
    }

    public void setReadOnlyInfoMap(Map<String, List<MemberCondition>> readOnlyInfoMap) {
        this.readOnlyInfoMap = readOnlyInfoMap;
    }

    /**
     * seq is a primitive int and reads 0 until set.
     */
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public MemberSettingTypeEnum getSettingType() {
        return settingType;
    }

    public void setSettingType(MemberSettingTypeEnum settingType) {
        this.settingType = settingType;
    }

    @Override
    public String toString() {
        // Only templateId, modelId, partNumber, isRow and readOnlyInfoMap are printed; seq and
        // settingType do not appear in the text.
        return "TemplateRowColReadOnlySettingPojo{" + "templateId=" + templateId + ", modelId=" + modelId + ", partNumber='"
                   + partNumber + '\'' + ", isRow=" + isRow + ", readOnlyInfoMap=" + readOnlyInfoMap + '}';
    }
}

/*
 * Holds the inputs for a query against one model: a model ID, dimension-to-member selections in
 * single-member and member-set form, a leaf-only switch, a Ref-function flag and a data set ID.
 * Setters that return this can be chained.
 */
package kd.epm.eb.common.pojo;

import java.util.Map;
import java.util.Set;

/**
 * ClassName:OlapPojo
 */
public class OlapPojo {
    private Long modelIdLong;
    // 多个维度 对应一个成员编码
    // Map<dimensionNumber,memberNumber>
    private Map<String, String> dimensionAndMemberNumberMap;
    // 一个维度 对应 多个成员编码
    // Map<dimensionNumber,MemberNumber Set>
    private Map<String, Set<String>> dimensionAndMemberNumberSetMap;
    // 是否只查询最低级的 false默认查询含汇总的成员
    private Boolean leafMemberBoolean;
    // Ref函数标识
    private Boolean refFuncFlag;
    // 数据集ID
    private Long dataSetId;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    /**
     * Returns this, so configuration can be chained, e.g. new
     * OlapPojo().setModelIdLong(id).setLeafMemberBoolean(true).
     */
    public OlapPojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }

    public Map<String, String> getDimensionAndMemberNumberMap() {
        return dimensionAndMemberNumberMap;
    }

    public OlapPojo setDimensionAndMemberNumberMap(Map<String, String> dimensionAndMemberNumberMap) {
        this.dimensionAndMemberNumberMap = dimensionAndMemberNumberMap;
        return this;
    }

    public Map<String, Set<String>> getDimensionAndMemberNumberSetMap() {
        return dimensionAndMemberNumberSetMap;
    }

    public OlapPojo setDimensionAndMemberNumberSetMap(Map<String, Set<String>> dimensionAndMemberNumberSetMap) {
        this.dimensionAndMemberNumberSetMap = dimensionAndMemberNumberSetMap;
        return this;
    }

    /**
     * Returns a Boolean that stays null until set, so a caller that unboxes it directly gets a
     * NullPointerException.
     */
    public Boolean getLeafMemberBoolean() {
        return leafMemberBoolean;
    }

    public OlapPojo setLeafMemberBoolean(Boolean leafMemberBoolean) {
        this.leafMemberBoolean = leafMemberBoolean;
        return this;
    }

    public Boolean getRefFuncFlag() {
        return refFuncFlag;
    }

    /**
     * Returns void, unlike the setters above, so it cannot sit in the middle of a chain.
     */
    public void setRefFuncFlag(Boolean refFuncFlag) {
        this.refFuncFlag = refFuncFlag;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }
}

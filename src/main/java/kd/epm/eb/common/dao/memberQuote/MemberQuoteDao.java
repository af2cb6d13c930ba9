/*
 * Records one reference to a dimension member by a source. Model, control range, dimension,
 * member, source type and source id are all fixed at construction. The only mutable part is
 * memberViewMap, which callers fill through the live map the getter returns.
 */
package kd.epm.eb.common.dao.memberQuote;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

/**
 * 一条成员引用：某个来源（如业务规则）引用了某维度的成员
 */
public class MemberQuoteDao {

    private final Long modelId;
    private final Long bizCtrlRangeId;
    private final Long dimensionId;
    private final Long memberId;
    private final MemberQuoteResourceEnum resourceType;
    /**
     * Id of the referring object, read together with resourceType.
     */
    private final Long sourceId;
    /**
     * 成员 id 到取该成员的视图 id
     */
    private final Map<Long, Long> memberViewMap = new HashMap<>(4);

    public MemberQuoteDao(Long modelId, Long bizCtrlRangeId, Long dimensionId, Long memberId,
                          MemberQuoteResourceEnum resourceType, Long sourceId) {
        this.modelId = modelId;
        this.bizCtrlRangeId = bizCtrlRangeId;
        this.dimensionId = dimensionId;
        this.memberId = memberId;
        this.resourceType = resourceType;
        this.sourceId = sourceId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizCtrlRangeId() {
        return bizCtrlRangeId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public MemberQuoteResourceEnum getResourceType() {
        return resourceType;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public Map<Long, Long> getMemberViewMap() {
        return memberViewMap;
    }
}

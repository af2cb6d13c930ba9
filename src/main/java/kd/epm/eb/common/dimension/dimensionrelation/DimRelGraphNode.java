/*
 * Graph node identified by dimension number and member number. equals and hashCode use only those
 * two, so nodes with different period lists count as the same in sets and maps. Periods are
 * appended in call order and duplicates are kept.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 维度关系图的节点：一个维度的一个成员，带它出现过的期间范围。相等只看维度和成员
 */
public class DimRelGraphNode {

    private final String dimNum;
    private final String memNum;
    /**
     * Mutable, so it is left out of equality; this keeps a node's hash stable while periods are
     * added.
     */
    private List<Pair<Long, Long>> periodList;

    public DimRelGraphNode(String dimNum, String memNum) {
        this.dimNum = dimNum;
        this.memNum = memNum;
    }

    public String getDimNum() {
        return dimNum;
    }

    public String getMemNum() {
        return memNum;
    }

    /**
     * 起止期间 id，0 表示不限；没有加过期间时为 null
     */
    public List<Pair<Long, Long>> getPeriodList() {
        return periodList;
    }

    public void addPeriod(Long startPeriod, Long endPeriod) {
        if (periodList == null) {
            periodList = new ArrayList<>(4);
        }
        periodList.add(Pair.of(startPeriod, endPeriod));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DimRelGraphNode)) {
            return false;
        }
        DimRelGraphNode that = (DimRelGraphNode) o;
        return Objects.equals(dimNum, that.dimNum) && Objects.equals(memNum, that.memNum);
    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals; adding periodList here would change the hash of nodes
        // already in hash sets and break lookups of them.
        return Objects.hash(dimNum, memNum);
    }
}

/*
 * Holds, per dimension number, a set of preceding nodes; preNodes is null until set, and the
 * getter returns the stored map itself.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import java.util.Map;
import java.util.Set;

/**
 * 维度关系图的边：按维度编码记下与这条边同一条关系记录的前序节点
 */
public class DimRelGraphEdge {

    private Map<String, Set<DimRelGraphNode>> preNodes;

    public Map<String, Set<DimRelGraphNode>> getPreNodes() {
        return preNodes;
    }

    public void setPreNodes(Map<String, Set<DimRelGraphNode>> preNodes) {
        this.preNodes = preNodes;
    }
}

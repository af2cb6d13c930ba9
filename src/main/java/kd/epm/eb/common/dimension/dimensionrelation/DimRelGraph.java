/*
 * Holds one dimension relation as an undirected Guava value graph that is built in two phases:
 * edges are first added to the mutable graph, then build() freezes it into the immutable graph
 * that readers query. Lombok generates getters for every field and setters only for the annotated
 * ones, so the two graph fields can change only through the constructor and build().
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import com.google.common.graph.ImmutableValueGraph;
import com.google.common.graph.MutableValueGraph;
import com.google.common.graph.ValueGraphBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Getter
public class DimRelGraph {
    /** business id */
    @Setter
    private Long relateId;
    @Setter
    private Long version;
    /** enable */
    @Setter
    private Boolean enable;
    /** 依赖维度 */
    @Setter
    private Set<String> dimSet;

    @Setter
    private Map<String, List<Long>> dimViewMap;

    /** other relate dimensions's version */
    @Setter
    private Map<Long,Long> dimVerMap;
    /** dimnum-property-id:dimnum */
    @Setter
    private Map<Long,String> dimPropVerMap;
    /** Graph */
    private ImmutableValueGraph<DimRelGraphNode, DimRelGraphEdge> graph;

    private MutableValueGraph<DimRelGraphNode, DimRelGraphEdge> mutableGraph;

    /**
     * 是否已达到联动组上限
     */
    @Setter
    private boolean truncated = false;

    public DimRelGraph(long relateId) {
        this.relateId = relateId;
        this.dimSet = Collections.emptySet();
        this.dimViewMap = Collections.emptyMap();
        this.dimVerMap = Collections.emptyMap();
        this.dimPropVerMap = Collections.emptyMap();
        // The undirected builder makes an edge between two nodes the same edge whichever node is
        // named first.
        mutableGraph = ValueGraphBuilder.undirected().build();;
    }

    public void build() {
        // After build() getMutableGraph returns null, so every edge must be added before this
        // call, and getGraph stays null until it is made.
        graph = ImmutableValueGraph.copyOf(mutableGraph);
        this.mutableGraph = null;
    }


}

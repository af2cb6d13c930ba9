/*
 * Builds and queries linked-member graphs held by DimRelGraph. addNode2Graph fills the mutable
 * graph before DimRelGraph.build(), while getPostNode and isValidRel read the immutable graph
 * afterwards. getPostNode takes the successors of the given pre-order members, keeps only those
 * whose periods match and whose edges record the other pre-order members, then filters by read
 * permission when a business model id is positive. isValidRel repeats getPostNode over each prefix
 * of a member chain.
 */
package kd.epm.eb.common.dimension.dimensionrelation;

import com.google.common.collect.Sets;
import com.google.common.graph.ImmutableValueGraph;
import com.google.common.graph.MutableValueGraph;
import com.google.common.graph.ValueGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.threadlocal.EpmThreadLocalUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.lang3.tuple.Pair;

public class DimRelGraphHelper {
    public static final Log log = LogFactory.getLog(DimRelGraphHelper.class);

    /**
     * Merges into any edge already present between the two nodes: its preNodes map is reused and
     * extended, and the period is added to both node objects, so nodes shared by several edges
     * gather every period they are given.
     */
    public static void addNode2Graph(DimRelGraph dimRelGraph, DimRelGraphNode fromNode,
                                     DimRelGraphNode toNode, Long startPeriod, Long endPeriod,
                                     DimRelGraphNode... preOrderNodes) {
        MutableValueGraph<DimRelGraphNode, DimRelGraphEdge> graph = dimRelGraph.getMutableGraph();
        Optional<DimRelGraphEdge> optional = graph.edgeValue(fromNode, toNode);
        DimRelGraphEdge dimRelGraphEdge = optional.orElseGet(DimRelGraphEdge::new);
        Map<String, Set<DimRelGraphNode>> preNodes = dimRelGraphEdge.getPreNodes();
        if (preNodes == null) {
            preNodes = new HashMap<>(16);
            dimRelGraphEdge.setPreNodes(preNodes);
        }
        // add period
        if (startPeriod != null && endPeriod != null) {
            fromNode.addPeriod(startPeriod, endPeriod);
            toNode.addPeriod(startPeriod, endPeriod);
        }
        // Pre-order nodes are grouped by dimension number, and the set drops repeats, so adding
        // pre node C of dimension D twice still leaves {D=[C]}.
        for (DimRelGraphNode preOrderNode : preOrderNodes) {
            Set<DimRelGraphNode> set = preNodes.computeIfAbsent(preOrderNode.getDimNum(),
                    k -> new HashSet<>(16));
            set.add(preOrderNode);
        }
        // The graph adds either node if it is absent and stores the same edge object again.
        graph.putEdgeValue(fromNode,toNode,dimRelGraphEdge);
    }

    /** pre-order chain can be match
     */
    public static boolean isValidRel(IModelCacheHelper modelCache, long bizModelId, Long period, DimRelGraph dimRelGraph, DimRelGraphNode ...preOrderNodes) {
        if (preOrderNodes.length < 2) {
            return true;
        }
        List<DimRelGraphNode> preNodes = new ArrayList<>(preOrderNodes.length);
        for(int i = 0; i < preOrderNodes.length - 1; i++) {
            preNodes.add(preOrderNodes[i]);
            DimRelGraphNode postOrderNode = preOrderNodes[i + 1];
            // preNodes grows by one node on each pass, so the pre-node array holds
            // preOrderNodes[0..i].
            Set<DimRelGraphNode> postNode = getPostNode(modelCache, bizModelId, period, postOrderNode.getDimNum(), dimRelGraph, preNodes.toArray(new DimRelGraphNode[0]));
            if (! postNode.contains(postOrderNode)) {
                return false;
            }
        }
        return true;
    }

    /**
     * calc the post-order member
     *  */
    public static Set<DimRelGraphNode> getPostNode(IModelCacheHelper modelCache, long bizModelId,
                                                   Long period, final String dimNumber,
                                                   DimRelGraph dimRelGraph, DimRelGraphNode ...preOrderNodes) {
        // Joined with the dimension number by EpmThreadLocalUtils, the key covers the pre-node
        // member numbers, relate id, business model id and period. Pre members X and Y, relate 5,
        // model 7 and period 9 give "X!Y!5!7!9", and an empty period gives "X!Y!5!7!".
        String preNodeKey = "EMPTY_PRE";
        if (preOrderNodes != null && preOrderNodes.length > 0) {
            preNodeKey = Arrays.stream(preOrderNodes).map(DimRelGraphNode::getMemNum).collect(Collectors.joining(String.valueOf('!')));
        }
        preNodeKey = preNodeKey + String.valueOf('!') + dimRelGraph.getRelateId() + '!' + bizModelId + '!' + (IDUtils.isEmptyLong(period) ? "" : String.valueOf(period));

        // The supplier holds the actual computation and needs the built graph, since getGraph is
        // null before build().
        return EpmThreadLocalUtils.getRelationPostNode(dimNumber, preNodeKey, ()->{
            ImmutableValueGraph<DimRelGraphNode, DimRelGraphEdge> graph = dimRelGraph.getGraph();
            Set<DimRelGraphNode> candidates = new HashSet<>(16);
            Set<DimRelGraphNode> nodes;
            if (preOrderNodes == null || preOrderNodes.length == 0) {
                // Without pre nodes, every node of the target dimension is a candidate.
                candidates = graph.nodes().stream().filter(n->n.getDimNum().equals(dimNumber)).collect(Collectors.toSet());
            } else {

                // Pre nodes missing from the graph are skipped. Each remaining one narrows the
                // candidates to its successors in the target dimension, so successors {m1, m2} and
                // {m2, m3} give {m2}.
                for(DimRelGraphNode preOrderNode : preOrderNodes) {
                    if (!graph.nodes().contains(preOrderNode)){
                        continue;
                    }
                    Set<DimRelGraphNode> successors = graph.successors(preOrderNode);
                    Set<DimRelGraphNode> dimRelGraphNodes = successors.stream().filter(dimRelNode -> dimNumber.equals(dimRelNode.getDimNum())).collect(Collectors.toSet());
                    if (candidates.isEmpty()) {
                        candidates = dimRelGraphNodes;
                    } else {
                        candidates = Sets.intersection(candidates, dimRelGraphNodes);
                    }
                }
            }
            // Period and pre-order chain checks run before the permission filter.
            nodes = filterValidNode(modelCache,graph, candidates, period, preOrderNodes);

            // filter view perm
            if (bizModelId > 0L) {
                List<Long> viewIds = dimRelGraph.getDimViewMap().get(dimNumber);
                return filterPerm(modelCache,bizModelId,dimNumber,viewIds, nodes);
            }
            return nodes;
        });
    }

    private static Set<DimRelGraphNode> filterPerm(IModelCacheHelper modelCache, long bizModelId, String dimNumber, List<Long> viewIds, Set<DimRelGraphNode> postNodes) {
        if (postNodes.isEmpty() || bizModelId == 0L) {
            return postNodes;
        }
        Long modelId = modelCache.getModelobj().getId();
        // A per-model flag held by EpmThreadLocalUtils turns the permission check off.
        if(EpmThreadLocalUtils.isNoCheckMemPerm(modelId)){
            return postNodes;
        }
        Set<String> permMemberNumbers = new HashSet<>();

        // Readable members are pooled across all views of the dimension. Dimensions without views,
        // or listed in View.NoViewDimNums, use view 0. A null set means every member is readable,
        // so the nodes are returned unfiltered.
        if (CollectionUtils.isNotEmpty(viewIds) && !View.NoViewDimNums.contains(dimNumber)) {
            for (Long viewId : viewIds) {
                Set<String> permMembNumbers = EpmThreadLocalUtils.getPermMembNumbers(dimNumber, modelId, bizModelId, viewId, DimMembPermType.READ, true);
                if (permMembNumbers == null) {
                    return postNodes;
                }
                if(CollectionUtils.isNotEmpty(permMembNumbers)){
                    permMemberNumbers.addAll(permMembNumbers);
                }
            }
        } else {
            Set<String> permMembNumbers = EpmThreadLocalUtils.getPermMembNumbers(dimNumber,modelId,bizModelId,0L,DimMembPermType.READ,true);
            if (permMembNumbers == null) {
                return postNodes;
            }
            if(CollectionUtils.isNotEmpty(permMembNumbers)){
                permMemberNumbers.addAll(permMembNumbers);
            }
        }

        // With no readable member none is kept.
        return postNodes.stream().filter(node -> permMemberNumbers.contains(node.getMemNum())).collect(Collectors.toSet());
    }

    /**
     * Returns a new set holding the candidates that pass the period check and, when pre nodes are
     * given, isPreOrderChainValid.
     */
    private static Set<DimRelGraphNode> filterValidNode(IModelCacheHelper modelCache, ValueGraph<DimRelGraphNode, DimRelGraphEdge> graph, Set<DimRelGraphNode> postNodes, Long period, DimRelGraphNode ...preOrderNodes) {
        if (postNodes.isEmpty()) {
            return postNodes;
        }
        Set<DimRelGraphNode> resultNodes = new HashSet<>(postNodes.size());

        postNodes.forEach(postNode -> {
            // No period (null or 0) accepts every node. For a positive period a node needs at least
            // one period pair that covers it, so a node with no period list fails.
            boolean match = IDUtils.isEmptyLong(period);
            List<Pair<Long, Long>> periodList = postNode.getPeriodList();
            if (periodList != null && !match && period > 0L) {
                Pair<Long, Long> pair;
                for (Iterator<Pair<Long, Long>> iterator = periodList.iterator(); iterator.hasNext(); ) {
                    pair = iterator.next();
                    if (isValidPeriod(pair.getLeft(),pair.getRight(),modelCache,period)) {
                         match = true;
                         break;
                    }
                }
            }
            if (!match) {
                return;
            }
            if (preOrderNodes.length > 0) {
                match = isPreOrderChainValid(graph, postNode, preOrderNodes);
            }
            if (match) {
                resultNodes.add(postNode);
            }
        });
        return resultNodes;
    }

    /**
     * One pre node needs only a direct edge to postNode. With several, every pre node needs an
     * edge to postNode whose recorded preNodes list each other pre node under its dimension. For A
     * of D1 and B of D2, edge A–P must list B under D2 and edge B–P must list A under D1.
     */
    private static boolean isPreOrderChainValid(ValueGraph<DimRelGraphNode, DimRelGraphEdge> graph, DimRelGraphNode postNode, DimRelGraphNode[] preOrderNodes) {

        if (preOrderNodes.length <= 1) {
            return preOrderNodes.length == 1 ? graph.edgeValue(preOrderNodes[0], postNode).isPresent() : true;
        }
        for(int j = 0; j < preOrderNodes.length; j++) {
            DimRelGraphNode pj = preOrderNodes[j];
            Optional<DimRelGraphEdge> edgeOpt = graph.edgeValue(pj, postNode);
            if (!edgeOpt.isPresent()) {
                return false;
            }
            Map<String, Set<DimRelGraphNode>> edgePreNodes = edgeOpt.get().getPreNodes();
            if (edgePreNodes == null) {
                edgePreNodes = Collections.emptyMap();
            }
            for (int i = 0; i < preOrderNodes.length; i++) {
                if (i != j) {
                    DimRelGraphNode pi = preOrderNodes[i];
                    Set<DimRelGraphNode> dimSet = edgePreNodes.get(pi.getDimNum());
                    if (dimSet == null || !dimSet.contains(pi)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Period numbers are read as FY<year>.M<month>. A zero bound leaves that side open, from year
     * 0 month 1 to year 9999 month 12, and a period missing from the cache passes.
     */
    private static boolean isValidPeriod(long startPeriod, long endPeriod, IModelCacheHelper modelCache, Long periodId) {
        if (periodId == null || periodId == 0L) {
            return true;
        }
        if (startPeriod == 0L && endPeriod == 0L) {
            return true;
        }
        Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, periodId);
        if (member == null) {
            return true;
        }
        List<Member> members = new ArrayList<>(10);
        // A non-leaf period is checked through its detail children, and every visible child must
        // fall inside the range. For the range FY2023.M03 to FY2023.M12, a parent whose children
        // run M01 to M12 fails on M01.
        if (member.isLeaf()) {
            members.add(member);
        } else {
            members = modelCache.getDetailChildren(member);
        }
        boolean isValid = true;
        try {
            // Members whose numbers end in "._inv" or ".cosmic_invisible" are left out of the
            // check.
            List<Member> finalMembers = members.stream().filter(e -> !e.getNumber().endsWith("._inv")).filter(e->!e.getNumber().endsWith(".cosmic_invisible")).collect(Collectors.toList());
            int startYear = 0;
            int startMon = 1;
            int endYear = 9999;
            int endMon = 12;
            if (startPeriod != 0L) {
                Member startPeriodMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, startPeriod);
                String[] startPeriodMemberStr = startPeriodMember.getNumber().split("\\.");
                startYear = Integer.parseInt(startPeriodMemberStr[0].replace("FY", ""));
                startMon = Integer.parseInt(startPeriodMemberStr[1].replace("M", ""));
            }
            if (endPeriod != 0L) {
                Member endPeriodMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), 0L, endPeriod);
                String[] endPeriodMemberStr = endPeriodMember.getNumber().split("\\.");
                endYear = Integer.parseInt(endPeriodMemberStr[0].replace("FY", ""));
                endMon = Integer.parseInt(endPeriodMemberStr[1].replace("M", ""));
            }
            // One month outside the range sets the result to false, and later members cannot set
            // it back to true.
            for (Member periodMember : finalMembers) {
                String[] memberStr = periodMember.getNumber().split("\\.");
                int year = Integer.parseInt(memberStr[0].replace("FY", ""));
                int mon = Integer.parseInt(memberStr[1].replace("M", ""));

                if (year < startYear || year > endYear) {
                    isValid = false;
                } else {
                    if (year == startYear && mon < startMon) {
                        isValid = false;
                    } else if (year == endYear && mon > endMon) {
                        isValid = false;
                    }
                }
            }
        } catch (Exception e) {
            // On a parse or lookup error the result is the value isValid held when the error was
            // thrown, which is true if no member had failed yet.
            log.error(e.getMessage(),e);
        }
        return isValid;
    }


}

/*
 * Collects version-comparison leaf nodes and finds them by dimension members or by row ID. Each
 * range turns a member map into index keys. add stores one node in leafNodesBase and maps every
 * returned key to that node's position, so several keys can reach the same node. getData resolves
 * a member map through the first key only. The row-ID lookup in indexOf(Long) is built lazily from
 * leafNodesBase on its first use.
 */
package kd.epm.eb.common.versionconstrast;

import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.utils.IDUtils;

public class VersionConstrastRoot implements Serializable {
    private static final long serialVersionUID = 7162007622271568039L;

    private List<VersionConstrastRange> ranges = new ArrayList<>(2);

    public List<VersionConstrastRange> getRanges() {
        return ranges;
    }

    /**
     * 根据维度成员值，确定叶节点索引,可能存在1对多的情形
     * @param memberMap
     * @return
     */
    public List<VersionConstrastIndex> indexOf(Map<String, String> memberMap){
        // Gathers matches from every range, so one member map can yield keys from several ranges,
        // or an empty list when no range matches.
        List<VersionConstrastIndex> indexes = new ArrayList<>(1);
        for(VersionConstrastRange range : ranges){
            indexes.addAll(range.indexOf(memberMap));
        }
        return indexes;
    }

    /** Map<叶节点虚拟编码, leafNodesBase中的索引> */
    private Map<String, Integer> leafNodeIndexes = new HashMap<>(16);
    public Map<String, Integer> getLeafNodeIndexes(){
        return leafNodeIndexes;
    }

    private List<VersionConstrastNode> leafNodesBase = new ArrayList<>(16);
    /** 叶节点集合，顺序不一定和集团的项目的顺序一致 */
    private List<VersionConstrastNode> leafNodes = null;

    public List<VersionConstrastNode> getLeafNodes(){
        // The copy is taken on first access only, so nodes added after that call do not appear in
        // it, and reordering it leaves leafNodesBase and the positions in leafNodeIndexes
        // unchanged.
        if(leafNodes == null){
            leafNodes = new ArrayList<>(leafNodesBase);
        }
        return leafNodes;
    }

    @Deprecated
    public void setLeafNodes(List<VersionConstrastNode> leafNodes) {
        this.leafNodes = leafNodes;
    }

    /** 集团下的项目的顺序 */
    @Deprecated
    public List<VersionConstrastNode> getLeafNodesBase() {
        return leafNodesBase;
    }

    @Deprecated
    public void setLeafNodesBase(List<VersionConstrastNode> leafNodesBase) {
        this.leafNodesBase = leafNodesBase;
    }

    /**
     * leafNodesBase中的索引获得叶节点
     * @param index
     * @return
     */
    public VersionConstrastNode getNode(int index){
        // Negative or too-large positions return null rather than throwing.
        if(leafNodesBase.isEmpty()) {
            return null;
        }
        if(index < 0 || index >= leafNodesBase.size()){
            return null;
        }
        return leafNodesBase.get(index);
    }

    private Map<Long, Integer> rowIdIndexes = new HashMap<>(16);

    /**
     * 根据行ID定位记录
     * @param rowId
     * @return
     */
    public VersionConstrastNode indexOf(Long rowId){
        if(leafNodesBase.isEmpty()){
            return null;
        }
        // The map is filled only while it is empty, so nodes added after the first lookup are not
        // indexed. If no node passes the IDUtils.isNotNull check, the map is rebuilt on every
        // call. With duplicate IDs, the later position wins.
        if(rowIdIndexes.isEmpty()){
            for (int i = 0;i < leafNodesBase.size(); i++) {
                VersionConstrastNode node = leafNodesBase.get(i);
                if (IDUtils.isNotNull(node.getId())) {
                    rowIdIndexes.put(node.getId(), i);
                }
            }
        }
        Integer index = rowIdIndexes.get(rowId);
        if(index != null){
            return leafNodesBase.get(index);
        }
        return null;
    }

    public void add(Map<String, String> memberMap, VersionConstrastData data, List<Point> points, String rangeKey){
        List<VersionConstrastIndex> indexes = indexOf(memberMap);
        // Data whose members match no range is dropped without creating a node.
        if(null == indexes || indexes.isEmpty()) {
            return;
        }

        VersionConstrastNode node = new VersionConstrastNode();
        node.setRangeKey(rangeKey);
        node.setData(data);

        if(points != null){
            points.forEach(f -> node.addPoint(f));
        }
        leafNodesBase.add(node);
        for(VersionConstrastIndex index : indexes){
            // The new node sits at the last position, so with two nodes already stored, every key
            // of the third maps to 2. A key seen before is re-pointed to this newer node.
            leafNodeIndexes.put(index.getIndexKey(), leafNodesBase.size() - 1);
        }
    }

    public void calcDiffRate(){
        // The copy holds the same node objects as leafNodesBase, so the rates are computed on the
        // stored data as well.
        for(VersionConstrastNode node : getLeafNodes()){
            if(node.getData() != null){
                node.getData().calcRate();
            }
        }
    }

    public VersionConstrastData getData(Map<String, String> memberMap){
        List<VersionConstrastIndex> indexes = indexOf(memberMap);
        if(indexes.isEmpty()){
            return null;
        }
        // Only the first index key is consulted, and any other keys for the same member map are
        // ignored.
        Integer index = leafNodeIndexes.get(indexes.get(0).getIndexKey());
        if(index == null){
            return null;
        }
        VersionConstrastNode node = leafNodesBase.get(index);
        if(node != null && node.getData() != null){
            return node.getData();
        }
        return null;
    }
}

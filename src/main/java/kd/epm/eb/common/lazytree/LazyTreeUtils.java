/*
 * Static helpers that walk ITreeNode trees.
 */
package kd.epm.eb.common.lazytree;

import java.util.List;

/**
 * 懒加载树工具
 */
public class LazyTreeUtils {

    /**
     * 在以 rootNode 为根的树中按 id 找节点（含根），找不到时为 null
     */
    public static ITreeNode getChildNodeByNodeId(Long nodeId, ITreeNode rootNode) {
        if (rootNode == null || nodeId == null) {
            return null;
        }
        // Depth-first, preorder search: the root is checked before its children, and the first
        // match in child order wins, so with duplicate ids the one reached earliest is returned.
        // Recursion depth equals tree depth.
        if (nodeId.equals(rootNode.getId())) {
            return rootNode;
        }
        List<? extends ITreeNode> children = rootNode.getChildren();
        if (children != null) {
            for (ITreeNode child : children) {
                ITreeNode node = getChildNodeByNodeId(nodeId, child);
                if (node != null) {
                    return node;
                }
            }
        }
        return null;
    }
}

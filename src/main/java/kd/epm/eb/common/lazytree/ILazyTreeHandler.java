/*
 * Callback contract for a lazily loaded tree held in a form entry. The handler names the entry,
 * fills one row per node, decides which nodes match a search and supplies the root-to-node path
 * used to expand down to a node.
 */
package kd.epm.eb.common.lazytree;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 懒加载树：调用方插件按树节点向表单分录逐行填值，展开、搜索和定位时回调
 */
public interface ILazyTreeHandler {

    /**
     * 承载树的分录标识
     */
    String getEntryKey();

    /**
     * 把节点的值填入分录行
     */
    void doFillEntryRow(DynamicObject row, ITreeNode tree);

    /**
     * 搜索时节点是否与文本匹配
     */
    boolean match(ITreeNode treeNode, String text);

    /**
     * 从根到该节点的节点路径，用于展开到该节点
     */
    List<ITreeNode> findNodeCascadeSuper(Long currNodeId, ITreeNode rootNode);

    boolean isRootVisable();

    /**
     * 是否初始全部折叠
     */
    boolean collapseAll();
}

/*
 * Lets a tree control keep which nodes are open across requests by storing the set of open node
 * ids, serialized to Base64, in the page cache under OPEN_IDS. Implementers receive open and close
 * changes through changeFoldingStatus. changeFoldingStatusCache merges such changes into a set and
 * writes it back. synOpenIds later reads that set and marks the matching nodes under a parent as
 * opened.
 */
package kd.epm.eb.common.f7;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public interface IMyTreeViewListener {
    /**
     * 本地缓存打开节点集合的key
     */
    String OPEN_IDS = "openIds";
    /**
     * 改变孩子节点打开状态触发事件
     *
     * @param changeOpenIds  需要打开的孩子节点数据ids
     * @param changeCloseIds 需要关闭的孩子节点数据ids
     */
    void changeFoldingStatus(List<String> changeOpenIds, List<String> changeCloseIds);

    /**
     * 同步打开到的孩子节点
     *
     * @param pageCache       本地缓存
     * @param parentTreeNode  父节点
     */
    default void synOpenIds(IPageCache pageCache, TreeNode parentTreeNode) {
        // A missing or blank entry leaves the set null, so the method returns before touching the
        // tree.
        String openIdStringSetString = pageCache.get(OPEN_IDS);
        Set<String> openIdStringSet = null;
        if(StringUtils.isNotBlank(openIdStringSetString)){
            openIdStringSet = (Set<String>) SerializationUtils.deSerializeFromBase64(openIdStringSetString);
        }
        if (CollectionUtils.isEmpty(openIdStringSet)) {
            return;
        }

        // Ids with no matching node under the parent are skipped; nodes are only opened here,
        // never closed.
        for (String openIdString : openIdStringSet) {
            TreeNode treeNode = parentTreeNode.getTreeNode(openIdString);
            if (treeNode != null) {
                treeNode.setIsOpened(true);
            }
        }
    }

    /**
     * 更改缓存
     *
     * @param pageCache             本地缓存
     * @param changeOpenIdStringList 需要打开的孩子节点数据ids
     * @param changeCloseIdStringList 需要关闭的孩子节点数据ids
     * @param openIdStringSet         已打开节点数据ids
     */
    default void changeFoldingStatusCache(IPageCache pageCache, List<String> changeOpenIdStringList,
                                          List<String> changeCloseIdStringList, Set<String> openIdStringSet) {
        // The caller must pass a non-null mutable set, which is changed in place. Opens are
        // applied before closes, so an id in both lists ends up closed: open [a, b] with close [b]
        // leaves {a}.
        if (changeOpenIdStringList != null) {
            openIdStringSet.addAll(changeOpenIdStringList);
        }
        if (changeCloseIdStringList != null) {
            changeCloseIdStringList.forEach(openIdStringSet::remove);
        }
        // An empty set removes the key rather than storing an empty set, so the next synOpenIds
        // returns early.
        if (openIdStringSet.isEmpty()) {
            pageCache.remove(OPEN_IDS);
        } else {
            pageCache.put(OPEN_IDS, SerializationUtils.serializeToBase64(openIdStringSet));
        }
    }
}

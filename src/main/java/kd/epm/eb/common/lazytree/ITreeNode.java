/*
 * Minimal node contract, an id plus children, that the lazy tree utilities walk.
 */
package kd.epm.eb.common.lazytree;

import java.util.List;

/**
 * 懒加载树的节点
 */
public interface ITreeNode {

    Long getId();

    /**
     * 下级节点，没有时为 null 或空
     */
    List<? extends ITreeNode> getChildren();
}

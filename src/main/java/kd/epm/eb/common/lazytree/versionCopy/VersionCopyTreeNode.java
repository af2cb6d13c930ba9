/*
 * Tree node for the version copy execution tree. To the basic id, name and number it adds a parent
 * link, mutable children, the owning scheme and an optional execution record.
 */
package kd.epm.eb.common.lazytree.versionCopy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.lazytree.ITreeNode;
import kd.epm.eb.common.pojo.BasedataPojo;

/**
 * 版本复制执行树的节点：一个组织成员，带所属方案和生效的执行记录
 */
public class VersionCopyTreeNode extends BasedataPojo implements ITreeNode {

    private static final long serialVersionUID = 1L;

    /**
     * The parent is fixed at construction, so a tree is built top-down: create each node with its
     * parent, then attach its children later through setChildren.
     */
    private final VersionCopyTreeNode parent;
    private List<VersionCopyTreeNode> children;
    private final DynamicObject versionCopyScheme;
    private final DynamicObject record;

    public VersionCopyTreeNode(Long id, String name, String number, VersionCopyTreeNode parent,
                               List<VersionCopyTreeNode> children, DynamicObject versionCopyScheme, DynamicObject record) {
        super(id, name, number);
        this.parent = parent;
        this.children = children;
        this.versionCopyScheme = versionCopyScheme;
        this.record = record;
    }

    public VersionCopyTreeNode getParent() {
        return parent;
    }

    /**
     * The narrowed return type still satisfies ITreeNode, so LazyTreeUtils can walk these nodes;
     * nothing keeps this list in step with each child's parent link.
     */
    @Override
    public List<VersionCopyTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<VersionCopyTreeNode> children) {
        this.children = children;
    }

    public DynamicObject getVersionCopyScheme() {
        return versionCopyScheme;
    }

    /**
     * 执行记录，没有时为 null
     */
    public DynamicObject getRecord() {
        return record;
    }
}

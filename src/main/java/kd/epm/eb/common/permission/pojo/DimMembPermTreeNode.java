/*
 * Node of a mutable member tree, each node carrying a fixed number of permission byte slots sized
 * at construction. addChild and removeChild keep the parent links in step with the children lists.
 * iterate walks a subtree in preorder with an explicit stack, so deep trees do not recurse.
 * hasPerm reads only slot 0.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * 权限树节点：维度成员及其权限值（按槽位存放，槽位 0 为节点本身的权限）
 */
public class DimMembPermTreeNode {

    private final Long membId;
    private final String number;
    private final String name;
    /**
     * Length is permCount; getPerm or setPerm with an index outside 0..permCount-1 throws
     * ArrayIndexOutOfBoundsException, and with permCount 0 hasPerm throws too.
     */
    private final byte[] perms;
    private DimMembPermTreeNode parent;
    private final List<DimMembPermTreeNode> children = new ArrayList<>(4);

    public DimMembPermTreeNode(Long membId, String number, String name, int permCount) {
        this.membId = membId;
        this.number = number;
        this.name = name;
        this.perms = new byte[permCount];
    }

    public Long getMembId() {
        return membId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public DimMembPermTreeNode getParent() {
        return parent;
    }

    public List<DimMembPermTreeNode> getChildren() {
        return children;
    }

    /**
     * Returns the same list as getChildren.
     */
    public List<DimMembPermTreeNode> getChilds() {
        return children;
    }

    /**
     * Only sets the parent link and appends. A node moved from another parent should first be
     * removed there, or it stays in both lists.
     */
    public void addChild(DimMembPermTreeNode child) {
        child.parent = this;
        children.add(child);
    }

    public void removeChild(DimMembPermTreeNode child) {
        // The parent link is cleared only when the child was actually in the list.
        if (children.remove(child)) {
            child.parent = null;
        }
    }

    public byte getPerm(int index) {
        return perms[index];
    }

    public void setPerm(int index, byte permVal) {
        perms[index] = permVal;
    }

    public boolean hasPerm(DimMembPermType permType) {
        return permType.hasPerm(perms[0]);
    }

    /**
     * 先序遍历本节点及所有下级
     */
    public void iterate(int capacity, Consumer<DimMembPermTreeNode> consumer) {
        // capacity only sizes the deque at the start; it grows as needed.
        Deque<DimMembPermTreeNode> stack = new ArrayDeque<>(capacity);
        stack.push(this);
        while (!stack.isEmpty()) {
            DimMembPermTreeNode node = stack.pop();
            consumer.accept(node);
            // Children are pushed last to first so the first child pops first. For A with children
            // B and C, and B with child D, the visit order is A, B, D, C.
            for (int i = node.children.size() - 1; i >= 0; i--) {
                stack.push(node.children.get(i));
            }
        }
    }
}

/*
 * Tree node holding an id, number, share flag, detail map and signed permission numbers. Children
 * are attached with addChild into a list created on first use.
 */
package kd.epm.eb.common.tree.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 带数据权限的树节点：权限编号带符号，正数有权限，负数无权限
 */
public class DataPermTreeNode {

    private final Long id;
    private final String number;
    private final boolean shareNode;
    private final Map<String, Object> detailData;
    /**
     * Starts as an empty mutable list; setPermNums replaces the list object itself.
     */
    private List<Integer> permNums = new ArrayList<>(4);
    /**
     * Null until the first addChild.
     */
    private List<DataPermTreeNode> children;

    /**
     * @param detailData 节点明细数据，creator 为创建人 id
     */
    public DataPermTreeNode(Long id, String number, boolean shareNode, Map<String, Object> detailData) {
        this.id = id;
        this.number = number;
        this.shareNode = shareNode;
        this.detailData = detailData;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public boolean isShareNode() {
        return shareNode;
    }

    public Map<String, Object> getDetailData() {
        return detailData;
    }

    public List<Integer> getPermNums() {
        return permNums;
    }

    public void setPermNums(List<Integer> permNums) {
        this.permNums = permNums;
    }

    /**
     * 没有下级时为 null
     */
    public List<DataPermTreeNode> getChildren() {
        return children;
    }

    /**
     * Same children but never null: a leaf yields the immutable Collections.emptyList, which
     * callers can iterate but not modify.
     */
    public List<DataPermTreeNode> getChilds() {
        return children == null ? Collections.emptyList() : children;
    }

    /**
     * Creates the child list on first use, with capacity 4.
     */
    public void addChild(DataPermTreeNode child) {
        if (children == null) {
            children = new ArrayList<>(4);
        }
        children.add(child);
    }
}

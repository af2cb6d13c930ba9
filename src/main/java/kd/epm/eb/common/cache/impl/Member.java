/*
 * Holds one node of a member tree: its attributes, its parent and child links, and the level, long
 * number and leaf flag that the tree builder derives. The traversal methods walk the children
 * recursively in preorder, and iterateAll can stop early. Dimension and View each create their own
 * Member objects. The same id in a view is therefore a separate object, sharing only the copied
 * attributes and the sequence number.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * 维度成员（维度或视图成员树上的节点）
 */
public class Member extends BaseCache {

    private static final long serialVersionUID = 1L;

    private String showNumber;
    private String longNumber;
    private int level;
    /**
     * Defaults to top level (parent id 0), leaf and aggregating, until the loader or the tree
     * builder overrides them.
     */
    private Long parentId = 0L;
    private Member parent;
    private boolean leaf = true;
    private List<Member> children = new ArrayList<>(4);
    /**
     * Transient links back to the owning tree and dimension; a deserialized member has them null
     * until they are set again.
     */
    private transient AbstractTree viewOrDim;
    private transient Dimension dimension;
    private int globalSeq;
    private Long datasetId;
    private String aggType;
    private boolean agg = true;
    private String storageType;
    private String datatype;
    private int decimalnum;
    private String source;
    /**
     * Set only for view members, from the view row.
     */
    private Long refViewId;
    private boolean disable;

    public Member() {
    }

    public String getShowNumber() {
        return showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    /**
     * 上级编码以“!”连接到本成员的长编码
     */
    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    /**
     * 根成员为 1 级
     */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * 顶层成员为 0
     */
    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Member getParent() {
        return parent;
    }

    public void setParent(Member parent) {
        this.parent = parent;
    }

    /**
     * Null for top-level members, since their parent link is null.
     */
    public String getParentNumber() {
        return parent == null ? null : parent.getNumber();
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    /**
     * 下级成员列表本身，修改会作用到树上
     */
    public List<Member> getChildren() {
        return children;
    }

    /**
     * @param copy 为 true 时返回下级成员列表的副本
     */
    public List<Member> getChildren(boolean copy) {
        // With copy false, or with a null children list, the list itself is returned.
        return copy && children != null ? new ArrayList<>(children) : children;
    }

    public void setChildren(List<Member> children) {
        this.children = children;
    }

    /**
     * 全部下级成员（不含自己），先序
     */
    public List<Member> getAllMembers() {
        List<Member> result = new ArrayList<>(16);
        // The method reference passes each descendant straight into the result list, so the root
        // is not included.
        iterateNoRoot(result::add);
        return result;
    }

    /**
     * 自己及全部下级，先序
     */
    public void iterate(Consumer<Member> consumer) {
        consumer.accept(this);
        iterateNoRoot(consumer);
    }

    /**
     * 全部下级（不含自己），先序
     */
    public void iterateNoRoot(Consumer<Member> consumer) {
        // A null children list, which setChildren allows, is treated as no children.
        if (children != null) {
            for (Member child : children) {
                child.iterate(consumer);
            }
        }
    }

    /**
     * 自己及全部下级，先序；回调返回 false 时结束整个遍历
     *
     * @return 遍历是否走完
     */
    public boolean iterateAll(Predicate<Member> consumer) {
        // Example: A holds B then C, and the predicate returns false on B; A and B are visited, C
        // is skipped, and false is returned up every level.
        if (!consumer.test(this)) {
            return false;
        }
        if (children != null) {
            for (Member child : children) {
                if (!child.iterateAll(consumer)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 所属视图，不在视图中时为所属维度
     */
    public AbstractTree getViewOrDim() {
        return viewOrDim;
    }

    public void setViewOrDim(AbstractTree viewOrDim) {
        this.viewOrDim = viewOrDim;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    /**
     * 维度内按成员 id 分配的序号，同一成员在各视图中的副本相同
     */
    public int getGlobalSeq() {
        return globalSeq;
    }

    public void setGlobalSeq(int globalSeq) {
        this.globalSeq = globalSeq;
    }

    /**
     * 科目成员所属数据集
     */
    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    /**
     * 向上级汇总的运算符号
     */
    public String getAggType() {
        return aggType;
    }

    public void setAggType(String aggType) {
        this.aggType = aggType;
    }

    public boolean hasAgg() {
        return agg;
    }

    public void setAgg(boolean agg) {
        this.agg = agg;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public int getDecimalnum() {
        return decimalnum;
    }

    public void setDecimalnum(int decimalnum) {
        this.decimalnum = decimalnum;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Long getRefViewId() {
        return refViewId;
    }

    public void setRefViewId(Long refViewId) {
        this.refViewId = refViewId;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    @Override
    public String toString() {
        return getNumber();
    }
}

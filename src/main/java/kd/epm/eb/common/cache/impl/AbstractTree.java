/*
 * Builds a member tree once, on first lookup, from the preordered list a subclass loads. It then
 * answers lookups by id and by number, and returns the roots, a preorder listing and ancestor
 * chains. The tree lives in a volatile field and is created under the object's lock, so concurrent
 * first callers build it only once and later calls skip the lock. Building links each member to
 * its parent and puts members whose parent is not found at the top. It then derives level, long
 * number and leaf flag by walking down from each root.
 */
package kd.epm.eb.common.cache.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 成员树：维度自身的成员树或视图的成员树，成员在首次使用时加载
 */
public abstract class AbstractTree extends BaseCache {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a deserialized object starts without a tree and rebuilds it through
     * loadMembers on first use.
     */
    private transient volatile Tree tree;

    /**
     * 所属维度编码
     */
    public abstract String getDimNum();

    /**
     * 按先序排好的成员，上级 id 为 0 或找不到上级的成员挂在顶层
     */
    protected abstract List<Member> loadMembers();

    /**
     * Double-checked lazy init: the local copy saves a second volatile read on the fast path, and
     * the recheck inside the lock stops two threads that both saw null from loading twice.
     */
    private Tree tree() {
        Tree t = tree;
        if (t == null) {
            synchronized (this) {
                if (tree == null) {
                    tree = new Tree(loadMembers());
                }
                t = tree;
            }
        }
        return t;
    }

    public Member getMember(Long id) {
        return id == null ? null : tree().byId.get(id);
    }

    public Member getMember(String number) {
        return number == null ? null : tree().byNumber.get(number);
    }

    /**
     * 顶层成员
     */
    public List<Member> getRootMembers() {
        // Returns the tree's own list, not a copy.
        return tree().roots;
    }

    /**
     * 全部成员，先序
     */
    public List<Member> getAllMembers() {
        return new ArrayList<>(tree().sorted);
    }

    /**
     * 全部明细成员，先序
     */
    public List<Member> getLeafMembers() {
        List<Member> leaves = new ArrayList<>(16);
        for (Member member : getAllMembers()) {
            if (member.isLeaf()) {
                leaves.add(member);
            }
        }
        return leaves;
    }

    /**
     * 全部上级，由近及远
     */
    public List<Member> getParents(Long id) {
        List<Member> parents = new ArrayList<>(8);
        Member member = getMember(id);
        // Walks parent links upward, so a level 3 member yields its level 2 then its level 1
        // ancestor; an unknown or null id gives an empty list.
        for (Member p = member == null ? null : member.getParent(); p != null; p = p.getParent()) {
            parents.add(p);
        }
        return parents;
    }

    /**
     * 按成员的上级关系搭树，补齐级次、长编码和明细标识
     */
    private final class Tree {
        final Map<Long, Member> byId = new HashMap<>(64);
        final Map<String, Member> byNumber = new HashMap<>(64);
        final List<Member> roots = new ArrayList<>(4);
        final List<Member> sorted = new ArrayList<>(64);

        Tree(List<Member> members) {
            for (Member member : members) {
                member.setViewOrDim(AbstractTree.this);
                member.setChildren(new ArrayList<>(4));
                // putIfAbsent keeps the first member for a repeated id or number, so a later
                // duplicate still joins the tree but cannot be found by lookup.
                byId.putIfAbsent(member.getId(), member);
                byNumber.putIfAbsent(member.getNumber(), member);
            }
            // Parents are resolved only after every member is indexed, so a child listed before
            // its parent still finds it.
            for (Member member : members) {
                Member parent = byId.get(member.getParentId());
                member.setParent(parent);
                if (parent == null) {
                    // Resets the parent id of members whose parent is not found to 0, so
                    // getParentId agrees with their place at the top.
                    member.setParentId(0L);
                    roots.add(member);
                } else {
                    parent.getChildren().add(member);
                }
            }
            for (Member root : roots) {
                fill(root, null);
            }
        }

        private void fill(Member member, Member parent) {
            member.setLevel(parent == null ? 1 : parent.getLevel() + 1);
            // Example: root A with child B gives long numbers A and A!B and levels 1 and 2.
            member.setLongNumber(parent == null ? member.getNumber() : parent.getLongNumber() + "!" + member.getNumber());
            member.setLeaf(member.getChildren().isEmpty());
            // Adding before recursing into children is what makes sorted a preorder list.
            sorted.add(member);
            for (Member child : member.getChildren()) {
                fill(child, member);
            }
        }
    }
}

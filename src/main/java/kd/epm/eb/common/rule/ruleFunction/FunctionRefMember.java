/*
 * Holds the dimension and member codes that a rule function refers to, as a tree: each node can
 * link up to two nested FunctionRefMember nodes for sub-functions, so a consumer has to walk
 * otherFuncRefMem and otherFuncRefMem2 recursively to collect every reference. It is a plain
 * mutable bean with no required call order.
 */
package kd.epm.eb.common.rule.ruleFunction;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 规则函数引用的维度及其成员；子函数的引用挂在 otherFuncRefMem、otherFuncRefMem2 上
 */
public class FunctionRefMember {

    private String dimNumber;
    /**
     * Filled only through setMembers, so it is either null or an insertion-ordered LinkedHashSet
     * owned by this object.
     */
    private Set<String> members;
    /**
     * 引用维度的全部成员
     */
    private boolean allMember;
    /**
     * skip and loop default to false and are only stored and returned here; what they change is
     * decided by the callers that read them.
     */
    private boolean skip;
    private boolean loop;
    private FunctionRefMember otherFuncRefMem;
    private FunctionRefMember otherFuncRefMem2;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Set<String> getMembers() {
        return members;
    }

    /**
     * 保存一份自己的副本，之后对本引用成员的筛选不会改动传入的集合
     */
    public void setMembers(Set<String> members) {
        // A null argument stays null rather than becoming an empty set. getMembers returns this
        // internal set itself, so edits made through the getter do change this object.
        this.members = members == null ? null : new LinkedHashSet<>(members);
    }

    public boolean isAllMember() {
        return allMember;
    }

    public void setAllMember(boolean allMember) {
        this.allMember = allMember;
    }

    public boolean isSkip() {
        return skip;
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }

    public boolean isLoop() {
        return loop;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public FunctionRefMember getOtherFuncRefMem() {
        return otherFuncRefMem;
    }

    public void setOtherFuncRefMem(FunctionRefMember otherFuncRefMem) {
        this.otherFuncRefMem = otherFuncRefMem;
    }

    public FunctionRefMember getOtherFuncRefMem2() {
        return otherFuncRefMem2;
    }

    public void setOtherFuncRefMem2(FunctionRefMember otherFuncRefMem2) {
        this.otherFuncRefMem2 = otherFuncRefMem2;
    }
}

/*
 * Carries a single dimension number that a callback fills in; the no-argument constructor leaves
 * it null until setRemoveDim is called.
 */
package kd.epm.eb.common.cache.impl.perm;

/**
 * 权限回调的回写信息：要从后续组合中移除当前成员的维度
 */
public class PermCheckCallBackInfo {

    private String removeDim;

    public PermCheckCallBackInfo() {
    }

    public PermCheckCallBackInfo(String removeDim) {
        this.removeDim = removeDim;
    }

    public String getRemoveDim() {
        return removeDim;
    }

    public void setRemoveDim(String removeDim) {
        this.removeDim = removeDim;
    }
}

/*
 * Mutable flag holder, starting false, that lets a lambda record a result, since captured locals
 * must be effectively final.
 */
package kd.epm.eb.common.pojo;

/**
 * 可在 lambda 中标记的布尔值
 */
public class BooleanObj {

    private boolean marked;

    public void mark(boolean marked) {
        this.marked = marked;
    }

    public boolean marked() {
        return marked;
    }
}

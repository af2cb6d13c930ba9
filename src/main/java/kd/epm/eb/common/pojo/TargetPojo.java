/*
 * Pairs a matched object with its zero-based position; each setter returns this, so both can be
 * set in one chained expression. Both fields stay null until set, and the index is a boxed
 * Integer.
 */
package kd.epm.eb.common.pojo;

/**
 * 匹配的对象及其位置(基于0)
 */
public class TargetPojo<T> {

    private T target;
    private Integer indexInteger;

    public T getTarget() {
        return target;
    }

    public TargetPojo<T> setTarget(T target) {
        this.target = target;
        return this;
    }

    public Integer getIndexInteger() {
        return indexInteger;
    }

    public TargetPojo<T> setIndexInteger(Integer indexInteger) {
        this.indexInteger = indexInteger;
        return this;
    }
}

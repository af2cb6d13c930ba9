/*
 * Mutable int counter, zero unless given, that lambdas can change in place because captured locals
 * must stay effectively final.
 */
package kd.epm.eb.common.applybill;

/**
 * 可在 lambda 中修改的计数
 */
public class Count {

    private int count;

    public Count() {
    }

    public Count(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void addOne() {
        count++;
    }
}

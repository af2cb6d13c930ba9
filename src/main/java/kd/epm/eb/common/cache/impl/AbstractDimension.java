/*
 * Adds a short number to the lazily built member tree, and reports the dimension's own number as
 * its dimension number.
 */
package kd.epm.eb.common.cache.impl;

/**
 * 维度：自身的成员树，以及模型内唯一的简码
 */
public abstract class AbstractDimension extends AbstractTree {

    private static final long serialVersionUID = 1L;

    private String shortNumber;

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    @Override
    public String getDimNum() {
        return getNumber();
    }
}

/*
 * Links a view tree to its dimension and reports that dimension's number as the dimension number;
 * setDimension must be called before getDimNum, which dereferences the dimension.
 */
package kd.epm.eb.common.cache.impl;

/**
 * 视图：维度上的另一棵成员树，视图成员沿用基础成员的 id
 */
public abstract class AbstractView extends AbstractTree {

    private static final long serialVersionUID = 1L;

    private transient Dimension dimension;

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public String getDimNum() {
        return dimension.getNumber();
    }
}

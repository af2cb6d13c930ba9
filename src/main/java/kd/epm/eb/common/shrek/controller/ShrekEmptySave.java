/*
 * A writer that does nothing. It implements AutoCloseable so it can sit in try-with-resources the
 * same way a real writer would, and subclasses override only what they need.
 */
package kd.epm.eb.common.shrek.controller;

/**
 * 不写入任何数据的保存（无需写多维库时使用），写入实现覆盖这些方法
 */
public class ShrekEmptySave implements AutoCloseable {

    /**
     * @param metas 按数据集维度顺序的成员
     * @param value 值，为空则删除
     */
    public void add(String[] metas, Object value) {
    }

    /**
     * @param metaValue [值, 按数据集维度顺序的成员...]
     */
    public void addValues(Object[] metaValue) {
    }

    @Override
    public void close() {
    }
}

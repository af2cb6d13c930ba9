/*
 * Collects QFilter conditions for one query, skipping nulls, and hands them out as an array or a
 * list.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件构建器：各条件之间为“且”
 */
public class QFBuilder {

    private final List<QFilter> filters = new ArrayList<>(8);

    public QFBuilder() {
    }

    public QFBuilder(String property, String cp, Object value) {
        add(property, cp, value);
    }

    public static QFBuilder newQFilter() {
        return new QFBuilder();
    }

    public QFBuilder add(String property, String cp, Object value) {
        // Chaining works because every add returns this builder.
        return add(new QFilter(property, cp, value));
    }

    public QFBuilder add(QFilter filter) {
        if (filter != null) {
            filters.add(filter);
        }
        return this;
    }

    public QFBuilder add(List<QFilter> filterList) {
        if (filterList != null) {
            filterList.forEach(this::add);
        }
        return this;
    }

    public QFilter[] toArray() {
        return filters.toArray(new QFilter[0]);
    }

    public QFilter[] toArrays() {
        return toArray();
    }

    public List<QFilter> toList() {
        // Returns a copy, so changes to the list do not reach the builder; toArray likewise builds
        // a new array each time.
        return new ArrayList<>(filters);
    }
}

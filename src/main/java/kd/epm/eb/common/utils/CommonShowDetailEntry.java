/*
 * Serializable holder for a detail table: a list of columns, rows of values, and three sets of
 * column keys. The sets mark columns to hide, to leave out of messages, or to leave out when
 * empty. The getters hand out the live collections, so callers build the table by adding to them;
 * there are no setters.
 */
package kd.epm.eb.common.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 明细表格：列、行数据，以及隐藏、提示中不显示、为空时不显示的列
 */
public class CommonShowDetailEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The fields are final and created up front, so the getters never return null. Everything
     * stored, row values included, must itself be serializable for the object to serialize.
     */
    private final List<Column> columns = new ArrayList<>(10);
    private final List<Object[]> datas = new ArrayList<>(10);
    private final Set<String> hideColumnKey = new HashSet<>(4);
    private final Set<String> noShowMsgColumnKey = new HashSet<>(4);
    private final Set<String> nullNoShowMsgColumnKey = new HashSet<>(4);

    public List<Column> getColumns() {
        return columns;
    }

    public List<Object[]> getDatas() {
        return datas;
    }

    public Set<String> getHideColumnKey() {
        return hideColumnKey;
    }

    public Set<String> getNoShowMsgColumnKey() {
        return noShowMsgColumnKey;
    }

    public Set<String> getNullNoShowMsgColumnKey() {
        return nullNoShowMsgColumnKey;
    }

    /**
     * 表格列：标识和显示名
     */
    public static class Column implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String columnKey;
        private final String columnAlias;

        public Column(String columnKey, String columnAlias) {
            this.columnKey = columnKey;
            this.columnAlias = columnAlias;
        }

        public String getColumnKey() {
            return columnKey;
        }

        public String getColumnAlias() {
            return columnAlias;
        }
    }
}

// Stand-in internals: a data set held in memory, filled from a JDBC result.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;

public class ListDataSet implements DataSet {

    private final String[] names;
    private final List<Row> rows = new ArrayList<>();
    private int index;

    public ListDataSet(String[] names) {
        this.names = names;
    }

    public void addRow(Object[] values) {
        Map<String, Object> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 0; i < names.length; i++) {
            map.put(names[i], values[i]);
        }
        rows.add(new MapRow(map));
    }

    @Override
    public boolean hasNext() {
        return index < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(index++);
    }

    @Override
    public RowMeta getRowMeta() {
        return () -> names.clone();
    }

    @Override
    public void close() {
        index = rows.size();
    }

    private static final class MapRow implements Row {

        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(String name) {
            if (!values.containsKey(name)) {
                throw new IllegalArgumentException("no field " + name + " in row " + values.keySet());
            }
            return values.get(name);
        }

        @Override
        public String getString(String name) {
            Object v = get(name);
            return v == null ? null : String.valueOf(v);
        }

        @Override
        public Long getLong(String name) {
            Object v = get(name);
            if (v == null) {
                return null;
            }
            return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
        }

        @Override
        public Integer getInteger(String name) {
            Object v = get(name);
            if (v == null) {
                return null;
            }
            return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
        }

        @Override
        public Boolean getBoolean(String name) {
            Object v = get(name);
            if (v == null) {
                return null;
            }
            String s = v.toString().trim().toLowerCase(Locale.ROOT);
            return v instanceof Boolean ? (Boolean) v : ("1".equals(s) || "true".equals(s));
        }

        @Override
        public BigDecimal getBigDecimal(String name) {
            Object v = get(name);
            if (v == null) {
                return null;
            }
            return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
        }

        @Override
        public Date getDate(String name) {
            return (Date) get(name);
        }
    }
}

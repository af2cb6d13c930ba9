// Stand-in internals: the ORM over the embedded store (queries, loads, saves and deletes of entities).
package kd.bos.orm.impl;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.ListDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class OrmEngine {

    private OrmEngine() {
    }

    /** Flat rows: a selected reference gives its id; names are the selected text or its alias. */
    public static ListDataSet query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        Query q = new Query(EntityMeta.require(entity));
        List<String> names = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (String item : splitTopLevel(fields)) {
            String expr = item;
            String alias = null;
            String[] parts = item.split("(?i)\\s+as\\s+|\\s+");
            if (parts.length == 2) {
                expr = parts[0];
                alias = parts[1];
            }
            if ("*".equals(expr)) {
                columns.add("t0.fid");
                names.add("id");
                for (EntityMeta.Field f : q.root.fields.values()) {
                    columns.add("t0." + f.column);
                    names.add(f.name);
                }
                continue;
            }
            int paren = expr.indexOf('(');
            if (paren > 0) {
                String arg = expr.substring(paren + 1, expr.lastIndexOf(')')).trim();
                String sqlArg = "1".equals(arg) || "*".equals(arg) ? arg : q.column(arg).sql;
                columns.add(expr.substring(0, paren) + "(" + sqlArg + ")");
            } else {
                columns.add(q.column(expr).sql);
            }
            names.add(alias == null ? expr : alias);
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i));
        }
        List<Object> params = new ArrayList<>();
        String where = q.where(filters, params);
        String order = q.orderBy(orderBy);
        sql.append(" FROM ").append(q.root.table).append(" t0").append(q.joins).append(where).append(order);
        if (top > 0) {
            sql.append(" LIMIT ").append(top);
        }
        try (PreparedStatement ps = DB.prepare(sql.toString(), params.toArray()); ResultSet rs = ps.executeQuery()) {
            return DB.toDataSet(rs, names.toArray(new String[0]));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
    }

    public static DynamicObjectCollection toCollection(ListDataSet ds) {
        String[] names = ds.getRowMeta().getFieldNames();
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Row row : ds) {
            DynamicObject obj = new DynamicObject(null);
            for (String name : names) {
                obj.set(name, row.get(name));
            }
            result.add(obj);
        }
        return result;
    }

    /** The ids of the matching rows, in order, then each object loaded whole. */
    public static DynamicObject[] load(String entity, QFilter[] filters, String orderBy, int offset, int limit) {
        Query q = new Query(EntityMeta.require(entity));
        List<Object> params = new ArrayList<>();
        String where = q.where(filters, params);
        String order = q.orderBy(orderBy);
        StringBuilder sql = new StringBuilder("SELECT DISTINCT t0.fid");
        for (String orderColumn : q.orderColumns) {
            sql.append(", ").append(orderColumn);
        }
        sql.append(" FROM ").append(q.root.table).append(" t0").append(q.joins).append(where).append(order);
        if (limit > 0) {
            sql.append(" LIMIT ").append(limit).append(" OFFSET ").append(offset);
        }
        List<DynamicObject> result = new ArrayList<>();
        Set<Long> ids = new LinkedHashSet<>();
        try (PreparedStatement ps = DB.prepare(sql.toString(), params.toArray()); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
        for (Long id : ids) {
            result.add(loadById(entity, id));
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadById(String entity, Object id) {
        EntityMeta meta = EntityMeta.require(entity);
        List<DynamicObject> rows = loadRows(meta, "fid", toLong(id));
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static List<DynamicObject> loadRows(EntityMeta meta, String byColumn, Object key) {
        String order = meta.kind == EntityMeta.Kind.ENTRY && meta.field("seq") != null ? " ORDER BY fseq, fentryid"
                : " ORDER BY " + meta.keyColumn();
        String sql = "SELECT * FROM " + meta.table + " WHERE " + byColumn + " = ?" + order;
        List<DynamicObject> result = new ArrayList<>();
        try (PreparedStatement ps = DB.prepare(sql, new Object[]{key}); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                DynamicObjectType type = meta.kind == EntityMeta.Kind.MAIN ? new MainEntityType(meta.name, meta.name)
                        : new DynamicObjectType(meta.name);
                DynamicObject obj = new DynamicObject(type);
                obj.set("id", rs.getLong(meta.keyColumn()));
                for (EntityMeta.Field f : meta.fields.values()) {
                    obj.set(f.name, DB.fromJdbc(rs.getObject(f.column)));
                }
                result.add(obj);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
        for (DynamicObject obj : result) {
            for (EntityMeta child : meta.children.values()) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(child.key);
                rows.addAll(loadRows(child, "fid", obj.getPkValue()));
            }
        }
        return result;
    }

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            EntityMeta meta = EntityMeta.require(obj.getDataEntityType().getName());
            saveRow(meta, obj, null, 0);
        }
        return objects;
    }

    private static void saveRow(EntityMeta meta, DynamicObject obj, Object parentId, int seq) {
        long id = toLong(obj.getPkValue());
        boolean exists = false;
        if (id == 0L) {
            id = DB.genGlobalLongId();
            obj.set("id", id);
        } else if (meta.kind == EntityMeta.Kind.MAIN) {
            exists = count("SELECT COUNT(*) FROM " + meta.table + " WHERE fid = ?", id) > 0;
        }
        Map<String, Object> columns = new LinkedHashMap<>();
        for (EntityMeta.Field f : meta.fields.values()) {
            if (obj.holds(f.name)) {
                columns.put(f.column, toColumn(f, rawValue(obj, f)));
            } else if (obj.holds(f.name + "_id")) {
                columns.put(f.column, toColumn(f, obj.get(f.name + "_id")));
            } else if (!exists && f.refEntity != null) {
                columns.put(f.column, 0L);
            }
        }
        if (meta.kind == EntityMeta.Kind.ENTRY && meta.field("seq") != null && !obj.holds("seq")) {
            columns.put("fseq", seq);
        }
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>();
        if (exists) {
            if (!columns.isEmpty()) {
                sql.append("UPDATE ").append(meta.table).append(" SET ");
                for (Map.Entry<String, Object> c : columns.entrySet()) {
                    sql.append(params.isEmpty() ? "" : ", ").append(c.getKey()).append(" = ?");
                    params.add(c.getValue());
                }
                sql.append(" WHERE fid = ?");
                params.add(id);
                DB.update(null, sql.toString(), params.toArray());
            }
        } else {
            sql.append("INSERT INTO ").append(meta.table).append(" (").append(meta.keyColumn());
            params.add(id);
            if (parentId != null) {
                sql.append(", fid");
                params.add(parentId);
            }
            for (Map.Entry<String, Object> c : columns.entrySet()) {
                sql.append(", ").append(c.getKey());
                params.add(c.getValue());
            }
            sql.append(") VALUES (?");
            for (int i = 1; i < params.size(); i++) {
                sql.append(", ?");
            }
            DB.update(null, sql.append(')').toString(), params.toArray());
        }
        for (EntityMeta child : meta.children.values()) {
            if (obj.holds(child.key)) {
                deleteChildren(child, id);
                int rowSeq = 0;
                for (DynamicObject row : obj.getDynamicObjectCollection(child.key)) {
                    saveRow(child, row, id, ++rowSeq);
                }
            }
        }
    }

    public static int delete(String entity, QFilter[] filters) {
        EntityMeta meta = EntityMeta.require(entity);
        Query q = new Query(meta);
        List<Object> params = new ArrayList<>();
        String where = q.where(filters, params);
        List<Long> ids = new ArrayList<>();
        String sql = "SELECT DISTINCT t0.fid FROM " + meta.table + " t0" + q.joins + where;
        try (PreparedStatement ps = DB.prepare(sql, params.toArray()); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " SQL: " + sql, e);
        }
        for (Long id : ids) {
            for (EntityMeta child : meta.children.values()) {
                deleteChildren(child, id);
            }
            DB.update(null, "DELETE FROM " + meta.table + " WHERE fid = ?", new Object[]{id});
        }
        return ids.size();
    }

    private static void deleteChildren(EntityMeta child, long ownerId) {
        for (EntityMeta grandChild : child.children.values()) {
            DB.update(null, "DELETE FROM " + grandChild.table + " WHERE fid IN (SELECT " + child.keyColumn() + " FROM "
                    + child.table + " WHERE fid = ?)", new Object[]{ownerId});
        }
        DB.update(null, "DELETE FROM " + child.table + " WHERE fid = ?", new Object[]{ownerId});
    }

    private static int count(String sql, Object param) {
        try (PreparedStatement ps = DB.prepare(sql, new Object[]{param}); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A held reference is written as its id, without loading it. */
    private static Object rawValue(DynamicObject obj, EntityMeta.Field f) {
        return f.refEntity != null ? (Object) obj.getLong(f.name) : obj.get(f.name);
    }

    /** A value as the column stores it: ids for references (0 when empty), '1'/'0' for flags, text for localized names. */
    static Object toColumn(EntityMeta.Field f, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        if (f != null && f.refEntity != null && value == null) {
            return 0L;
        }
        if (f != null && f.isText() && value instanceof Number) {
            return value.toString();
        }
        return DB.toJdbc(value);
    }

    static long toLong(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id == null) {
            return 0L;
        }
        return id instanceof Number ? ((Number) id).longValue() : Long.parseLong(id.toString().trim());
    }

    /** Splits at commas outside parentheses and trims. */
    static List<String> splitTopLevel(String text) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ',';
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                String item = text.substring(start, i).trim();
                if (!item.isEmpty()) {
                    items.add(item);
                }
                start = i + 1;
            }
        }
        return items;
    }

    /** Resolves property paths of one root entity to columns, adding the joins they need. */
    static final class Query {
        final EntityMeta root;
        final StringBuilder joins = new StringBuilder();
        final List<String> orderColumns = new ArrayList<>();
        private final Map<String, String> aliases = new LinkedHashMap<>();

        Query(EntityMeta root) {
            this.root = root;
        }

        static final class Column {
            final String sql;
            final EntityMeta.Field field;

            Column(String sql, EntityMeta.Field field) {
                this.sql = sql;
                this.field = field;
            }
        }

        Column column(String path) {
            String[] segs = path.trim().toLowerCase(Locale.ROOT).split("\\.");
            EntityMeta cur = root;
            String alias = "t0";
            String prefix = "";
            for (int i = 0; i < segs.length; i++) {
                String seg = segs[i];
                boolean last = i == segs.length - 1;
                if (seg.equals("id") && last) {
                    return new Column(alias + "." + cur.keyColumn(), null);
                }
                EntityMeta.Field f = cur.field(seg);
                if (f == null && seg.endsWith("_id") && last) {
                    EntityMeta.Field ref = cur.field(seg.substring(0, seg.length() - 3));
                    if (ref != null && ref.refEntity != null) {
                        return new Column(alias + "." + ref.column, null);
                    }
                }
                if (f != null) {
                    if (last || (f.refEntity != null && i == segs.length - 2 && segs[i + 1].equals("id"))) {
                        return new Column(alias + "." + f.column, last ? f : null);
                    }
                    if (f.refEntity == null) {
                        break;
                    }
                    EntityMeta target = EntityMeta.require(f.refEntity);
                    alias = join(prefix + seg, target.table, "fid", alias + "." + f.column);
                    cur = target;
                } else if (cur.child(seg) != null) {
                    EntityMeta child = cur.child(seg);
                    String next = join(prefix + seg, child.table, "fid", alias + "." + cur.keyColumn());
                    if (last && child.kind == EntityMeta.Kind.MULBASEDATA) {
                        return new Column(next + ".fbasedataid", null);
                    }
                    alias = next;
                    cur = child;
                } else {
                    break;
                }
                prefix = prefix + seg + ".";
            }
            throw new IllegalArgumentException("unknown property " + path + " of " + root.name);
        }

        private String join(String key, String table, String column, String on) {
            String alias = aliases.get(key);
            if (alias == null) {
                alias = "j" + aliases.size();
                aliases.put(key, alias);
                joins.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(alias).append('.')
                        .append(column).append(" = ").append(on);
            }
            return alias;
        }

        String where(QFilter[] filters, List<Object> params) {
            StringBuilder sql = new StringBuilder();
            if (filters != null) {
                for (QFilter filter : filters) {
                    if (filter != null) {
                        sql.append(sql.length() == 0 ? " WHERE (" : " AND (").append(render(filter, params)).append(')');
                    }
                }
            }
            return sql.toString();
        }

        private String render(QFilter filter, List<Object> params) {
            String sql = leaf(filter, params);
            for (Object[] nest : filter.getNests()) {
                sql = "(" + sql + ") " + nest[0] + " (" + render((QFilter) nest[1], params) + ")";
            }
            return sql;
        }

        private String leaf(QFilter filter, List<Object> params) {
            Column c = column(filter.getProperty());
            String cp = filter.getCP();
            Object value = filter.getValue();
            switch (cp) {
                case "is null":
                    return c.sql + " IS NULL";
                case "is not null":
                    return c.sql + " IS NOT NULL";
                case "in":
                case "not in":
                    Collection<?> values = value instanceof Collection ? (Collection<?>) value
                            : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
                            : java.util.Collections.singletonList(value);
                    if (values.isEmpty()) {
                        return "in".equals(cp) ? "1 = 0" : "1 = 1";
                    }
                    StringBuilder in = new StringBuilder(c.sql).append("in".equals(cp) ? " IN (" : " NOT IN (");
                    int i = 0;
                    for (Object v : values) {
                        in.append(i++ == 0 ? "?" : ", ?");
                        params.add(toColumn(c.field, v));
                    }
                    return in.append(')').toString();
                case "like":
                case "not like":
                    params.add(String.valueOf(value).replace("\\", "\\\\").replace("_", "\\_"));
                    return c.sql + ("like".equals(cp) ? " LIKE ? ESCAPE '\\'" : " NOT LIKE ? ESCAPE '\\'");
                default:
                    if (value == null) {
                        return c.sql + ("!=".equals(cp) || "<>".equals(cp) ? " IS NOT NULL" : " IS NULL");
                    }
                    params.add(toColumn(c.field, value));
                    return c.sql + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
            }
        }

        String orderBy(String orderBy) {
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return "";
            }
            StringBuilder sql = new StringBuilder(" ORDER BY ");
            for (String item : splitTopLevel(orderBy)) {
                String[] parts = item.split("\\s+");
                String column = column(parts[0]).sql;
                orderColumns.add(column);
                sql.append(orderColumns.size() == 1 ? "" : ", ").append(column);
                if (parts.length > 1) {
                    sql.append(' ').append(parts[1]);
                }
            }
            return sql.toString();
        }
    }
}

// Stand-in internals: entity metadata read from the embedded store's schema (entity x is table t_x).
package kd.bos.orm.impl;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.db.DB;

/**
 * A main entity, an entry (table remark "entry:owner.key") or a multi-basedata field (table remark
 * "mulbasedata:owner.key"). Column fx is field x; a column fxid that is a foreign key is the reference x.
 */
public final class EntityMeta {

    public enum Kind { MAIN, ENTRY, MULBASEDATA }

    public static final class Field {
        public final String name;
        public final String column;
        public final String refEntity;
        public final int sqlType;

        Field(String name, String column, String refEntity, int sqlType) {
            this.name = name;
            this.column = column;
            this.refEntity = refEntity;
            this.sqlType = sqlType;
        }

        public boolean isText() {
            return sqlType == Types.CHAR || sqlType == Types.VARCHAR || sqlType == Types.CLOB || sqlType == Types.NVARCHAR;
        }
    }

    private static volatile Map<String, EntityMeta> registry;

    public final String name;
    public final String key;
    public final String table;
    public final Kind kind;
    public final Map<String, Field> fields = new LinkedHashMap<>();
    public final Map<String, EntityMeta> children = new LinkedHashMap<>();

    private EntityMeta(String name, String key, String table, Kind kind) {
        this.name = name;
        this.key = key;
        this.table = table;
        this.kind = kind;
    }

    /** The column that holds a row's own id. */
    public String keyColumn() {
        return kind == Kind.MAIN ? "fid" : kind == Kind.ENTRY ? "fentryid" : "fpkid";
    }

    public Field field(String fieldName) {
        return fieldName == null ? null : fields.get(fieldName.toLowerCase(Locale.ROOT));
    }

    public EntityMeta child(String childKey) {
        return childKey == null ? null : children.get(childKey.toLowerCase(Locale.ROOT));
    }

    /** The metadata of an entity, or null when the store has no table for it. */
    public static EntityMeta get(String entity) {
        return entity == null ? null : registry().get(entity.toLowerCase(Locale.ROOT));
    }

    public static EntityMeta require(String entity) {
        EntityMeta meta = get(entity);
        if (meta == null) {
            throw new IllegalArgumentException("unknown entity: " + entity);
        }
        return meta;
    }

    private static Map<String, EntityMeta> registry() {
        Map<String, EntityMeta> map = registry;
        if (map == null) {
            synchronized (EntityMeta.class) {
                if (registry == null) {
                    try (Connection conn = DB.newConnection()) {
                        registry = load(conn.getMetaData());
                    } catch (SQLException e) {
                        throw new IllegalStateException(e);
                    }
                }
                map = registry;
            }
        }
        return map;
    }

    private static Map<String, EntityMeta> load(DatabaseMetaData md) throws SQLException {
        Map<String, EntityMeta> byName = new HashMap<>();
        Map<String, String> owners = new LinkedHashMap<>();
        List<EntityMeta> all = new ArrayList<>();
        try (ResultSet rs = md.getTables(null, "PUBLIC", "%", new String[]{"TABLE", "BASE TABLE"})) {
            while (rs.next()) {
                String table = rs.getString("TABLE_NAME").toLowerCase(Locale.ROOT);
                String remarks = rs.getString("REMARKS");
                EntityMeta meta;
                if (remarks != null && (remarks.startsWith("entry:") || remarks.startsWith("mulbasedata:"))) {
                    boolean entry = remarks.startsWith("entry:");
                    String path = remarks.substring(remarks.indexOf(':') + 1).trim().toLowerCase(Locale.ROOT);
                    int dot = path.lastIndexOf('.');
                    meta = new EntityMeta(path, path.substring(dot + 1), table, entry ? Kind.ENTRY : Kind.MULBASEDATA);
                    owners.put(path, path.substring(0, dot));
                } else if (table.startsWith("t_")) {
                    meta = new EntityMeta(table.substring(2), table.substring(2), table, Kind.MAIN);
                } else {
                    continue;
                }
                byName.put(meta.name, meta);
                all.add(meta);
            }
        }
        for (EntityMeta meta : all) {
            Map<String, String> refs = new HashMap<>();
            try (ResultSet rs = md.getImportedKeys(null, "PUBLIC", meta.table.toUpperCase(Locale.ROOT))) {
                while (rs.next()) {
                    refs.put(rs.getString("FKCOLUMN_NAME").toLowerCase(Locale.ROOT), rs.getString("PKTABLE_NAME").toLowerCase(Locale.ROOT));
                }
            }
            try (ResultSet rs = md.getColumns(null, "PUBLIC", meta.table.toUpperCase(Locale.ROOT), "%")) {
                while (rs.next()) {
                    String column = rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT);
                    if (column.equals(meta.keyColumn()) || (meta.kind != Kind.MAIN && column.equals("fid"))) {
                        continue;
                    }
                    String refTable = refs.get(column);
                    String fieldName = column.startsWith("f") ? column.substring(1) : column;
                    if (meta.kind == Kind.MULBASEDATA && column.equals("fbasedataid")) {
                        fieldName = column;
                    } else if (refTable != null && fieldName.endsWith("id")) {
                        fieldName = fieldName.substring(0, fieldName.length() - 2);
                    }
                    String refEntity = refTable == null ? null : refTable.substring(2);
                    meta.fields.put(fieldName, new Field(fieldName, column, refEntity, rs.getInt("DATA_TYPE")));
                }
            }
        }
        for (Map.Entry<String, String> owner : owners.entrySet()) {
            EntityMeta parent = byName.get(owner.getValue());
            EntityMeta child = byName.get(owner.getKey());
            if (parent == null) {
                throw new IllegalStateException("no owner " + owner.getValue() + " for " + owner.getKey());
            }
            parent.children.put(child.key, child);
        }
        return byName;
    }
}

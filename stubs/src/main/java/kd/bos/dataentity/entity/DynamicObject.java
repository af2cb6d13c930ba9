// Stand-in for the platform's data object: properties by name (case ignored), references loaded on first use.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityMeta;
import kd.bos.orm.impl.OrmEngine;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** Whether this object holds a value for the property (loaded, queried or set). */
    public boolean holds(String name) {
        return values.containsKey(name);
    }

    public boolean containsProperty(String name) {
        EntityMeta meta = meta();
        if (meta == null) {
            return values.containsKey(name);
        }
        return "id".equalsIgnoreCase(name) || meta.field(name) != null || meta.child(name) != null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        EntityMeta meta = meta();
        if (values.containsKey(name)) {
            Object value = values.get(name);
            EntityMeta.Field field = meta == null ? null : meta.field(name);
            if (value != null && !(value instanceof DynamicObject) && field != null && field.refEntity != null) {
                DynamicObject ref = OrmEngine.loadById(field.refEntity, value);
                if (ref != null) {
                    values.put(name, ref);
                }
                return ref;
            }
            return value;
        }
        if (meta != null && meta.child(name) != null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(meta.child(name).name));
            values.put(name, rows);
            return rows;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object raw = values.get(head);
            if ("id".equalsIgnoreCase(rest) && raw != null && !(raw instanceof DynamicObject)) {
                return raw;
            }
            Object target = get(head);
            return target instanceof DynamicObject ? ((DynamicObject) target).get(rest) : null;
        }
        if (name.toLowerCase().endsWith("_id")) {
            Object target = values.get(name.substring(0, name.length() - 3));
            return target instanceof DynamicObject ? ((DynamicObject) target).getPkValue() : target;
        }
        // A name that is neither held nor a child, path or _id form gives null here. The
        // platform's DynamicObject throws for a property its type lacks.
        return null;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = rawOrGet(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString().trim());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : null;
    }

    /** A held reference id is read as it is, without loading the referenced object. */
    private Object rawOrGet(String name) {
        Object raw = values.get(name);
        return raw != null ? raw : get(name);
    }

    private EntityMeta meta() {
        return type == null ? null : type.getMeta();
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}

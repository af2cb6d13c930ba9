/*
 * Loads a model's property values, and the member numbers that take each value, on first access,
 * then answers lookups from memory. Every public method goes through data(), which builds the
 * whole Data snapshot once under double-checked locking. The volatile field lets other threads see
 * the finished snapshot without locking. Lookups that take a dimension first check that the
 * value's property belongs to that dimension, so a value id from another dimension yields null.
 * The shown code never reloads the snapshot.
 */
package kd.epm.eb.common.cache.propertycache.entity;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * 体系的成员属性：属性值（epm_propertyvalue）及取该值的成员（epm_memberpropvalue）
 */
public class MemberPropCache {

    private final Long modelId;
    /**
     * Null until the first lookup; it is assigned only inside data().
     */
    private volatile Data data;

    public MemberPropCache(Long modelId) {
        this.modelId = modelId;
    }

    /**
     * values and valueDims are keyed by property value id; refMembers maps a value id to member
     * numbers in query order.
     */
    private static final class Data {
        final Map<Long, CustomPropertyValue> values = new HashMap<>(16);
        final Map<Long, String> valueDims = new HashMap<>(16);
        final Map<Long, Set<String>> refMembers = new HashMap<>(16);
    }

    public CustomPropertyValue getPropertyValue(Long propValueId) {
        return data().values.get(propValueId);
    }

    /**
     * 属性值不属于该维度时为 null
     */
    public CustomPropertyValue getPropertyValue(String dimNumber, Long propValueId) {
        return dimNumber != null && dimNumber.equals(data().valueDims.get(propValueId)) ? getPropertyValue(propValueId) : null;
    }

    /**
     * 取该属性值的成员编码，没有时为 null
     */
    public Set<String> getRefMemberNums(String dimNumber, Long propValueId) {
        // Returns null both when the value is not in this dimension and when no member takes it.
        return getPropertyValue(dimNumber, propValueId) == null ? null : data().refMembers.get(propValueId);
    }

    /**
     * Linear scan over all values that returns on the first value whose own number and property
     * number both match. If that first match belongs to another dimension the result is null, even
     * if a later value would match.
     */
    public Set<String> getRefMembers(String dimNumber, String propNumber, String valueNumber) {
        for (CustomPropertyValue value : data().values.values()) {
            if (value.getNumber().equals(valueNumber) && value.getProp().getNumber().equals(propNumber)) {
                return getRefMemberNums(dimNumber, value.getId());
            }
        }
        return null;
    }

    /**
     * Reads the volatile field once into a local so the fast path costs one volatile read; the
     * second null check inside the lock stops two threads that both saw null from loading twice.
     */
    private Data data() {
        Data d = data;
        if (d == null) {
            synchronized (this) {
                if (data == null) {
                    data = load();
                }
                d = data;
            }
        }
        return d;
    }

    private Data load() {
        Data d = new Data();
        QFilter byModel = new QFilter("property.model", "=", modelId);
        // Each property value row builds its own CustomProperty, so values of the same property
        // hold separate property objects with equal content.
        for (DynamicObject row : QueryServiceHelper.query("epm_propertyvalue",
                "id, number, name, property.id, property.number, property.name, property.dimension.number", byModel.toArray())) {
            CustomProperty prop = new CustomProperty();
            prop.setId(row.getLong("property.id"));
            prop.setNumber(row.getString("property.number"));
            prop.setName(row.getString("property.name"));
            CustomPropertyValue value = new CustomPropertyValue();
            value.setId(row.getLong("id"));
            value.setNumber(row.getString("number"));
            value.setName(row.getString("name"));
            value.setProp(prop);
            d.values.put(value.getId(), value);
            d.valueDims.put(value.getId(), row.getString("property.dimension.number"));
        }
        // Groups member rows by property value id; the LinkedHashSet keeps first-seen order and
        // drops a member number repeated for the same value.
        for (DynamicObject row : QueryServiceHelper.query("epm_memberpropvalue", "propertyvalue, membernumber",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            d.refMembers.computeIfAbsent(row.getLong("propertyvalue"), k -> new LinkedHashSet<>(8)).add(row.getString("membernumber"));
        }
        return d;
    }
}

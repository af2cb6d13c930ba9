// Stand-in for the platform's entity type of a data object; knows the entity's fields through the store's schema.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.orm.impl.EntityMeta;

public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The schema behind this type, or null for a type the store does not hold. */
    public EntityMeta getMeta() {
        return EntityMeta.get(name);
    }
}

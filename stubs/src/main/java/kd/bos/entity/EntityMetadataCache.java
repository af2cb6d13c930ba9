// Stand-in for the platform's entity metadata cache: types of the embedded store's entities, null for others.
package kd.bos.entity;

import kd.bos.orm.impl.EntityMeta;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        EntityMeta meta = EntityMeta.get(entityName);
        return meta == null ? null : new MainEntityType(meta.name, meta.name);
    }
}

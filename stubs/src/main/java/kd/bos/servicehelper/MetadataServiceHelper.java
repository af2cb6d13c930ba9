// Stand-in for the platform's metadata service: entity types of the embedded store's entities.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.EntityMeta;

public final class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        EntityMeta meta = EntityMeta.require(entityName);
        return new MainEntityType(meta.name, meta.name);
    }
}

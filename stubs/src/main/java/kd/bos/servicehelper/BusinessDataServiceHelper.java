// Stand-in for the platform's business data service: whole objects (references and entries nested) from the embedded store.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.EntityMeta;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

/** The select list is not needed: objects are always loaded whole. The cache variants read the store. */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        EntityMeta.require(entityName);
        return new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return OrmEngine.load(entityName, filters, orderBy, 0, 0);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        return OrmEngine.load(entityName, filters, orderBy, pageIndex * pageSize, pageSize);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return OrmEngine.loadById(entityName, pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] objects = OrmEngine.load(entityName, filters, null, 0, 1);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingle(entityName, selectFields, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, selectFields, filters)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }
}

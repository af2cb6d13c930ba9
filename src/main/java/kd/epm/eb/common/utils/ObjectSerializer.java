/*
 * Rebuilds an eb_controlversion object from a flat map whose keys are dotted paths, walking or
 * creating a nested object for each segment.
 */
package kd.epm.eb.common.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 平铺的控制版本行（键如 "model.creator.id"）还原为 eb_controlversion 对象
 */
public class ObjectSerializer {

    private static final String ENTITY = "eb_controlversion";

    /**
     * 带“.”的键按路径放入下级对象，下级对象按需创建
     */
    public static DynamicObject decoded(Map<String, Object> row) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            // Example: "model.creator.id" walks model and creator, creating them if absent, and
            // sets id on creator. A key without a dot is set directly on the root.
            String[] path = entry.getKey().split("\\.");
            DynamicObject target = obj;
            for (int i = 0; i < path.length - 1; i++) {
                Object current = target.get(path[i]);
                // A non-object value already sitting at a path segment is replaced by a new child
                // named after that segment.
                DynamicObject child = current instanceof DynamicObject ? (DynamicObject) current : null;
                if (child == null) {
                    child = new DynamicObject(new DynamicObjectType(path[i]));
                    target.set(path[i], child);
                }
                target = child;
            }
            target.set(path[path.length - 1], entry.getValue());
        }
        return obj;
    }
}

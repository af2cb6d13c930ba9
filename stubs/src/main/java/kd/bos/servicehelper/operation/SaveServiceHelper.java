// Stand-in for the platform's save service: inserts or updates objects and replaces their held entries.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.impl.OrmEngine;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objects) {
        try (TXHandle tx = TX.required()) {
            try {
                return OrmEngine.save(objects);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    public static void update(DynamicObject object) {
        save(new DynamicObject[]{object});
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }
}

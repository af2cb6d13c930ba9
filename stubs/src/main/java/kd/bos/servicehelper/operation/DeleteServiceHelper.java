// Stand-in for the platform's delete service: deletes matching objects with their entries.
package kd.bos.servicehelper.operation;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        try (TXHandle tx = TX.required()) {
            try {
                return OrmEngine.delete(entityName, filters);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }
}

// Stand-in for the platform's ORM entry point, over the embedded store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.orm.impl.OrmEngine;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return OrmEngine.query(entityName, selectFields, filters, null, 0);
    }
}

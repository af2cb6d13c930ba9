// Stand-in for the platform's application metadata cache: apps registered in the platform table t_bos_app.
package kd.bos.entity;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;

public final class AppMetadataCache {

    private AppMetadataCache() {
    }

    /** The app whose id or number is given; null for an unknown one or an empty one. */
    public static AppInfo getAppInfo(String appId) {
        if (appId == null || appId.isEmpty()) {
            return null;
        }
        try (DataSet ds = DB.queryDataSet("app", null, "SELECT fid FROM t_bos_app WHERE fid = ? OR fnumber = ?",
                new Object[]{appId, appId})) {
            if (!ds.hasNext()) {
                return null;
            }
            Row row = ds.next();
            return new AppInfo(row.getString("fid"));
        }
    }
}

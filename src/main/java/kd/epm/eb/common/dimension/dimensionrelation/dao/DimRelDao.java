/*
 * Single shared instance, created lazily by the holder-class idiom, that writes to the epm
 * database.
 */
package kd.epm.eb.common.dimension.dimensionrelation.dao;

import kd.bos.db.DB;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.GlobalIdUtil;

/**
 * 维度关系数据访问层
 */
public class DimRelDao {

    private static class InnerClass {
        private static final DimRelDao instance = new DimRelDao();
    }

    public static DimRelDao getInstance() {
        return InnerClass.instance;
    }

    /**
     * 关系数据变化后更新关系的版本号
     */
    public void updateVersion(long modelId, long relationId) {
        // Writes a freshly generated global id as the new version; matching on both relation id
        // and model leaves rows of other models untouched.
        DB.update(BgBaseConstant.epm, "UPDATE t_epm_dimensionrelation SET fversion = ? WHERE fid = ? AND fmodelid = ?",
                new Object[]{GlobalIdUtil.genGlobalLongId(), relationId, modelId});
    }
}

/*
 * A mutable settings bundle passed to member maintenance calls: the default storage type for
 * parent members, an optional stats log that receives the text of metadata commands, and optional
 * cube parameters. Only the storage type is set by the constructor; stats and cubeParams stay null
 * until set, so readers must check them for null, as ShrekMemberServiceHelper does for stats.
 */
package kd.epm.eb.common.shrek.domain;

import kd.bos.olap.metadata.MemberStorageTypes;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;
import kd.epm.eb.common.utils.LogStats;

/**
 * 多维库成员维护配置
 */
public class ShrekConfig {

    /**
     * 有下级的成员默认的存储方式
     */
    private MemberStorageTypes defaultStorageType;

    /**
     * 记录执行的元数据命令，可为空
     */
    private LogStats stats;

    /**
     * 立方体参数（动态计算并存储的层级），可为空
     */
    private ShrekParamUtils.CubeParams cubeParams;

    public ShrekConfig(MemberStorageTypes defaultStorageType) {
        this.defaultStorageType = defaultStorageType;
    }

    public MemberStorageTypes getDefaultStorageType() {
        return defaultStorageType;
    }

    public void setDefaultStorageType(MemberStorageTypes defaultStorageType) {
        this.defaultStorageType = defaultStorageType;
    }

    public LogStats getStats() {
        return stats;
    }

    public void setStats(LogStats stats) {
        this.stats = stats;
    }

    public ShrekParamUtils.CubeParams getCubeParams() {
        return cubeParams;
    }

    public void setCubeParams(ShrekParamUtils.CubeParams cubeParams) {
        this.cubeParams = cubeParams;
    }
}

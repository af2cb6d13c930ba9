package kd.epm.eb.common.constant;

import kd.bos.db.DBRoute;

/**
 * 基础常量
 */
public class BgBaseConstant {

    /**
     * 预算数据库路由
     */
    public static final DBRoute epm = DBRoute.of("epm");
}

/*
 * Judges whether a set of dimension-member combinations is too large, and reads two tuning
 * parameters through BgParamUtils. isLimiting groups member numbers by dimension key and
 * multiplies the distinct counts per dimension.
 */
package kd.epm.eb.common.utils.limiting;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.utils.param.BgParamUtils;

public class LimitingUtils {


    /**
     * 判断分析维度组合数（各维度成员数的笛卡尔积）是否超过给定上限，
     * 对应分析维度。{部门：100，项目：1000，月份：12}就是一个分析维度组合
     */
    public static boolean isLimiting( Collection<Map<String, String>> members, int CartesianSize ) {
        if ( members == null || members.isEmpty() ) {
            return false;
        }
        // Duplicate member numbers under one key count once, because each key holds a set.
        Map<String, Set<String>> dimMembers = Maps.newLinkedHashMap();
        //1.收集维度成员
        for ( Map<String, String> _member : members ) {
            for ( Map.Entry<String, String> entry : _member.entrySet() ) {
                Set<String> memNumbers = dimMembers.computeIfAbsent( entry.getKey(), f -> Sets.newLinkedHashSet() );
                memNumbers.add(entry.getValue());
            }
        }
        //2.是否超过过载范围
        long size = 0;
        for ( Set<String> memNumber : dimMembers.values() ) {
            // For {department: 100, project: 1000, month: 12} distinct members the product is
            // 1,200,000; with a limit of 500000 the method returns true.
            if ( size != 0 ) {
                size *= memNumber.size();
            } else {
                size = memNumber.size();
            }
        }



        return size > CartesianSize;
    }


    /**
     * 获取平衡表校验过载临界点：默认50万
     */
    public static int getControlBalanceLimiting ( ) {
        // Reads the stored value, default 500000, and clamps it to the range 10000 to 2000000.
        return BgParamUtils.loadIntParam(BgParamUtils.EPM_PARAM_BALANCE_CHECK_MEMBER_MAXSIZE,500000,10000,2000000);
    }

    //是否启用查询优化
    public static boolean isEnableOrFilter( ){
        return BgParamUtils.loadBooleanParam(BgParamUtils.IS_ENABLE_ORFILTER,true);
    }

}

package kd.epm.eb.common.member.f7;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.entity.memberF7.RangeF7Param;

/**
 * 成员f7数据处理策略接口。
 */
public interface IMemberF7DataStrategy extends Serializable {

    /**
     * 加载全部维度及成员模型编码。
     */
    Map<String, List<Map<String, String>>> loadAllDimensions();

    /**
     * 构建f7parameter参数。
     *
     * @param memModel  成员模型
     * @param dimNumber 维度编码
     */
    MemberF7Parameter buildF7Parameter(String memModel, String dimNumber);

    /**
     * Returns null unless overridden, so callers must handle null from implementations that build
     * no range parameter.
     */
    default RangeF7Param buildRangeF7Param(String dimNumber, String areaType){
        return  null;
    }

    /**
     * 是否打开f7页面。
     *
     * @param dimNumber
     */
    boolean shouldShowF7(String dimNumber);

    /**
     * 处理成员f7返回的数据。
     *
     * @param memmodel          成员模型
     * @param selectedStorage   选中行对应的storagerange
     * @param dataType          成员f7返回数据类型
     * @param propId            维度属性id
     * @param rightRows         右侧成员f7选中的数据
     * @param range             区间定义类型
     */
    void handleReturnData(String memmodel, String selectedStorage, String dataType, Long propId, List<Map<String, String>> rightRows, String range);

    /**
     * 获取obj的返回值
     */
    Object getReturnValue();


    boolean needPartitionInit();


    String getOriginalModel();

}

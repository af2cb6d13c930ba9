/*
 * Tells whether a metric data type code is one of the three numeric kinds; a null or unknown code
 * gives false.
 */
package kd.epm.eb.common.utils;

import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

/**
 * 度量工具
 */
public class MetricUtils {

    /**
     * 金额、非金额、比例为数值型度量
     */
    public static boolean isNumeric(String dataType) {
        return MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType)
                || MetricDataTypeEnum.NONMONETARY.getIndex().equals(dataType)
                || MetricDataTypeEnum.RATE.getIndex().equals(dataType);
    }
}

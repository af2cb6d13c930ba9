/*
 * Maps each metric member data type to the string code stored on the member; getIndex gives that
 * code for writing or comparing.
 */
package kd.epm.eb.common.enums.dimensionEnums;

/**
 * 度量（Metric 成员）数据类型，index 为成员上保存的值
 */
public enum MetricDataTypeEnum {

    CURRENCY("1"), NONMONETARY("2"), RATE("3"), DATE("4"), TEXT("5"), ENUM("6");

    private final String index;

    MetricDataTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}

package kd.epm.eb.common.olapdao;

/*
    单元格值
 */
public interface ICellValue {

    /**
     * 设置值
     *
     */
    void setValue(Object value);


    /**
     * 获取值
     *
     * @return 值
     */
    Object getValue();
}

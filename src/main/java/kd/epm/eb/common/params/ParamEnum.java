/*
 * Lists model parameters, each stored under its constant name with a default string used when no
 * value is saved. Boolean switches default to "false", limits to numeric text, and JSON-valued
 * parameters to null. The query helper turns a null default into false, 0 or null.
 */
package kd.epm.eb.common.params;

/**
 * 体系参数：编码即常量名，未设置时取默认值
 */
public enum ParamEnum {

    /** 日常预算订单控制 */
    EB001("false"),
    /** 专项预算订单控制 */
    EB002("false"),
    /** 日常预算调整单审计线索（子项 adjust_small、adjust_show 为审计线索成员 id） */
    BG001(null),
    /** 日常预算发放显示预算余额 */
    BG002("false"),
    /** 专项预算调整单审计线索（同 BG001） */
    BG004(null),
    /** 专项预算发放显示预算余额 */
    BG005("false"),
    /** 取消汇报需要流程确认 */
    BG016("false"),
    /** 禁止以父汇报编制 */
    BG055("false"),
    /** 日常预算发放显示额度余额 */
    BG060("false"),
    /** 专项预算发放显示额度余额 */
    BG061("false"),
    /** 多维库去重查询的行数上限 */
    BG075("100000"),
    /** 多维库读取的行数上限（全局，体系 0） */
    BG078("1000000"),
    /** 精细化调整科目映射：{"multibusinessmodel":"id,id","multidimension":{"业务模型id":[维度]}} */
    BG088(null),
    /** 内部公司调整后自动发起流程 */
    BG090("false"),
    /** 按度量的精度保存数据 */
    BG094("false"),
    /** 立方体中动态计算并存储的非明细成员层级：{"维度编码":[层级]} */
    BG100(null),
    /** 日常预算调整冲减单据 */
    BGC001("false"),
    /** 项目预算再分配冲减单据 */
    BGC002("false"),
    /** 余额校验精度 */
    BGC003(null),
    /** 预算管控占用余额 */
    BGC004("false"),
    /** 参与组织权限控制 */
    BGC005("false");

    private final String defaultValue;

    ParamEnum(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * The stored key is name(), so renaming a constant changes which saved row is found.
     */
    public String getNumber() {
        return name();
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}

/*
 * Declares only a serialVersionUID; it has no fields.
 */
package kd.epm.eb.common.enums;

import java.io.Serializable;

/**
 * 规则左侧成员的实际数据类型，随显示规则（ReportShowBizRuleBo）一起序列化
 */
public class RealDataType implements Serializable {

    private static final long serialVersionUID = 1L;
}

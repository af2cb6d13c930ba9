/*
 * A Serializable member type with no state of its own. The fixed serialVersionUID pins its
 * serialized identity.
 */
package kd.epm.eb.common.rule.showbizrule;

import java.io.Serializable;

/**
 * 显示规则中的一个成员（被赋值的左侧成员或参与赋值的右侧成员），随 ReportShowBizRuleBo 一起序列化
 */
public class ReportShowBizRuleMemberBo implements Serializable {

    private static final long serialVersionUID = 1L;
}

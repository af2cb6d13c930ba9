package kd.epm.eb.common.f7;

/**
 * 成员条件（F7）：与 {@link kd.epm.eb.common.dao.formula.MemberCondition} 相同，仅名称不同
 */
public class MemberCondition extends kd.epm.eb.common.dao.formula.MemberCondition {
}

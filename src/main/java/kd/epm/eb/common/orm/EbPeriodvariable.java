package kd.epm.eb.common.orm;

/**
 * 期间变量（eb_periodvariable）
 */
public class EbPeriodvariable {
}

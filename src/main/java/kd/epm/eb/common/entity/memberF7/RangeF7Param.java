/*
 * Serializable parameter type with no fields of its own.
 */
package kd.epm.eb.common.entity.memberF7;

import java.io.Serializable;

/**
 * 成员 f7 的区间参数
 */
public class RangeF7Param implements Serializable {

    private static final long serialVersionUID = 1L;
}

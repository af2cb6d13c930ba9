/*
 * Serializable holder for one column setting of an execution analysis scheme, identified only by
 * its number, which stays null until set.
 */
package kd.epm.eb.common.execanalyse;

import java.io.Serializable;

/**
 * 执行分析方案的一个列设置项，按编码区分
 */
public class SchemeColSetting implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}

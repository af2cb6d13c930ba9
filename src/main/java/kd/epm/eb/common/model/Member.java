/*
 * Query-result member that carries id, name and number from BasedataPojo plus a long number, which
 * stays null until setLongNumber is called.
 */
package kd.epm.eb.common.model;

import kd.epm.eb.common.pojo.BasedataPojo;

/**
 * 成员（查询结果）：id、名称、编码、长编码
 */
public class Member extends BasedataPojo {

    private static final long serialVersionUID = 1L;

    private String longNumber;

    public Member(Long id, String name, String number) {
        super(id, name, number);
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }
}

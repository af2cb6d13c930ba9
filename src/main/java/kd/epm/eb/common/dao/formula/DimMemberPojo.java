/*
 * Plain bean pairing a dimension number with a member number; FormulaMemberPojo finds entries by
 * dimNumber.
 */
package kd.epm.eb.common.dao.formula;

/**
 * 公式引用的一个维度成员
 */
public class DimMemberPojo {

    private String dimNumber;
    private String number;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}

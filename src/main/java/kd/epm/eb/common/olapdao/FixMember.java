/*
 * Serializable pairing, fixed at construction, of a dimension number with the one member number
 * that every written row takes for that dimension.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;

/**
 * 固定维度成员：写入时该维度的每行都取此成员
 */
public class FixMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String dimNumber;
    private final String memberNumber;

    public FixMember(String dimNumber, String memberNumber) {
        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }
}

/*
 * Serializable copy of a cache Member's id, number, name and dimension number. There are no
 * setters, so fields are filled only by of or left null by the implicit constructor.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

import kd.epm.eb.common.cache.impl.Member;

/**
 * 报表流程的维度成员
 */
public class MemberPojo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimensionNumberString;
    private Long memberIdLong;
    private String memberNumberString;
    private String memberNameString;

    public static MemberPojo of(Member member) {
        MemberPojo pojo = new MemberPojo();
        pojo.memberIdLong = member.getId();
        pojo.memberNumberString = member.getNumber();
        pojo.memberNameString = member.getName();
        // The dimension number is null when the member has no dimension; a null member makes of
        // throw NullPointerException at the first getter.
        pojo.dimensionNumberString = member.getDimension() == null ? null : member.getDimension().getNumber();
        return pojo;
    }

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public Long getMemberIdLong() {
        return memberIdLong;
    }

    public String getMemberNumberString() {
        return memberNumberString;
    }

    public String getMemberNameString() {
        return memberNameString;
    }
}

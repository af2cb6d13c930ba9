/*
 * Wraps the shared code enum constant of the same meaning and delegates index and name to it.
 * Lookups by value go through the shared enum first and then find the constant here that wraps the
 * returned code.
 */
package kd.epm.eb.common.enums;

/**
 * 成员范围。编码和名称都取自 {@link kd.epm.eb.common.ebcommon.common.enums.RangeEnum}，两处共用一张编码表
 */
public enum RangeEnum {

    ONLY(kd.epm.eb.common.ebcommon.common.enums.RangeEnum.VALUE_10),
    DIRECTSUB_EXCLUDE(kd.epm.eb.common.ebcommon.common.enums.RangeEnum.VALUE_20),
    DIRECTSUB(kd.epm.eb.common.ebcommon.common.enums.RangeEnum.VALUE_30),
    ALL_EXCLUDE(kd.epm.eb.common.ebcommon.common.enums.RangeEnum.VALUE_40),
    ALL(kd.epm.eb.common.ebcommon.common.enums.RangeEnum.VALUE_50),
    PEERS_EXCLUDE(kd.epm.eb.common.ebcommon.common.enums.RangeEnum.VALUE_60),
    PEERS(kd.epm.eb.common.ebcommon.common.enums.RangeEnum.VALUE_70),
    ALL_DETAIL(kd.epm.eb.common.ebcommon.common.enums.RangeEnum.VALUE_90),
    ALL_NOTDETAIL(kd.epm.eb.common.ebcommon.common.enums.RangeEnum.VALUE_110),
    DIRECTSUB_DETAIL_EXCLUDE(kd.epm.eb.common.ebcommon.common.enums.RangeEnum.VALUE_120),
    DIRECTSUB_NODETAIL_EXCLUDE(kd.epm.eb.common.ebcommon.common.enums.RangeEnum.VALUE_130),
    DIRECTSUB_NODETAIL(kd.epm.eb.common.ebcommon.common.enums.RangeEnum.VALUE_140),
    ALL_DETAIL_INCLUDE(kd.epm.eb.common.ebcommon.common.enums.RangeEnum.VALUE_150),
    ALL_NOTDETAIL_INCLUDE(kd.epm.eb.common.ebcommon.common.enums.RangeEnum.VALUE_160);

    /**
     * Holds the shared code constant; getIndex and getName read from it, so values here cannot
     * drift from the shared table.
     */
    private final kd.epm.eb.common.ebcommon.common.enums.RangeEnum code;

    RangeEnum(kd.epm.eb.common.ebcommon.common.enums.RangeEnum code) {
        this.code = code;
    }

    public int getIndex() {
        return code.getValue();
    }

    public String getIndStr() {
        return String.valueOf(getIndex());
    }

    public String getName() {
        return code.getName();
    }

    /**
     * Trims before parsing, so " 50 " resolves the same as "50"; a non-numeric string throws
     * NumberFormatException and a null string throws NullPointerException.
     */
    public static RangeEnum getRangeByVal(String val) {
        return getRangeByVal(Integer.parseInt(val.trim()));
    }

    /**
     * 未定义的编码抛出异常
     */
    public static RangeEnum getRangeByVal(int val) {
        kd.epm.eb.common.ebcommon.common.enums.RangeEnum code = kd.epm.eb.common.ebcommon.common.enums.RangeEnum.getRangeByVal(val);
        // Compares by identity with the code the shared enum returned; if no constant here wraps
        // that code, null included, the loop falls through to the exception.
        for (RangeEnum r : values()) {
            if (r.code == code) {
                return r;
            }
        }
        throw new RuntimeException("RangeEnum error value:" + val);
    }
}

/*
 * Enumerates the member ranges a selection can cover, each a fixed int code from 10 to 160, with
 * no 80 or 100, paired with a localized label. getRangeByVal maps a code back to its constant and
 * rejects unknown values. getRangeByName maps a label back by comparing it with the text that
 * loadKDString returns.
 */
package kd.epm.eb.common.ebcommon.common.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum RangeEnum {

    VALUE_10(getVALUE_10(),10),
    VALUE_20(getVALUE_20(),20),
    VALUE_30(getVALUE_30(),30),
    VALUE_40(getVALUE_40(),40),
    VALUE_50(getVALUE_50(),50),
    VALUE_60(getVALUE_60(),60),
    VALUE_70(getVALUE_70(),70),
    VALUE_90(getVALUE_90(),90),
    VALUE_110(getVALUE_110(),110),
    VALUE_120(getVALUE_120(),120),
    VALUE_130(getVALUE_130(),130),
    VALUE_140(getVALUE_140(),140),
    VALUE_150(getVALUE_150(),150),
    VALUE_160(getVALUE_160(),160);

    /**
     * Holds the default text and resource key, and the label is resolved again on every getName
     * call rather than stored as a string.
     */
    private MultiLangEnumBridge name;
    private int value;

    RangeEnum(MultiLangEnumBridge name,int value){
        this.name=name;
        this.value = value;
    }
    public String getName(){
        return name.loadKDString();
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans every constant in declaration order. An unknown code such as 80 throws a
     * RuntimeException, whereas getRangeByName returns null when nothing matches.
     */
    public static RangeEnum getRangeByVal(int val){
        for (RangeEnum r : values()){
            if (r.getValue() == val){
                return r;
            }
        }
        throw new RuntimeException("RangeEnum error value:" + val);
    }

    /**
     * Each factory builds a bridge from the default text, a resource key and the epm-eb-common
     * project. The keys do not follow code order: code 30, for example, uses RangeEnum_11.
     */
    private static MultiLangEnumBridge getVALUE_10(){return  new MultiLangEnumBridge("仅自己","RangeEnum_0","epm-eb-common");}

    private static MultiLangEnumBridge getVALUE_20(){return  new MultiLangEnumBridge("直接下级_不含自己","RangeEnum_1","epm-eb-common");}

    private static MultiLangEnumBridge getVALUE_30(){return  new MultiLangEnumBridge("直接下级含自己","RangeEnum_11","epm-eb-common");}

    private static MultiLangEnumBridge getVALUE_40(){return  new MultiLangEnumBridge("所有下级不含自己","RangeEnum_12","epm-eb-common");}

    private static MultiLangEnumBridge getVALUE_50(){return  new MultiLangEnumBridge("所有下级含自己","RangeEnum_13","epm-eb-common");}

    private static MultiLangEnumBridge getVALUE_60(){return  new MultiLangEnumBridge("所有平级不含自己","RangeEnum_14","epm-eb-common");}

    private static MultiLangEnumBridge getVALUE_70(){return  new MultiLangEnumBridge("所有平级含自己","RangeEnum_15","epm-eb-common");}

    private static MultiLangEnumBridge getVALUE_90(){return  new MultiLangEnumBridge("所有下级_仅明细成员","RangeEnum_7","epm-eb-common");}

    private static MultiLangEnumBridge getVALUE_110(){return  new MultiLangEnumBridge("所有下级_仅非明细成员","RangeEnum_8","epm-eb-common");}

    private static MultiLangEnumBridge getVALUE_120(){return  new MultiLangEnumBridge("直接下级_仅明细成员","RangeEnum_16","epm-eb-common");}

    private static MultiLangEnumBridge getVALUE_130(){return  new MultiLangEnumBridge("直接下级_仅非明细成员","RangeEnum_17","epm-eb-common");}

    private static MultiLangEnumBridge getVALUE_140(){return  new MultiLangEnumBridge("直接下级_仅非明细成员含自己","RangeEnum_18","epm-eb-common");}

    private static MultiLangEnumBridge getVALUE_150(){return  new MultiLangEnumBridge("所有下级_仅明细成员含自己","RangeEnum_19","epm-eb-common");}

    private static MultiLangEnumBridge getVALUE_160(){return  new MultiLangEnumBridge("所有下级_仅非明细成员含自己","RangeEnum_20","epm-eb-common");}

    /**
     * Compares against the loaded label, so a name given in a language other than the one
     * loadKDString returns will not match. A null name, or a name with no match, returns null.
     */
    public static RangeEnum getRangeByName(String name) {
        for (RangeEnum r : values()){
            if(r.name.loadKDString().equals(name)){
                return r;
            }
        }
        return null;
    }
}

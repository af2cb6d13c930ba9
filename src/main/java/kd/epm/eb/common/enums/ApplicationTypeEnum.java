/*
 * Application types pairing an app code with an index text; indexes run from 1 to 6 in declaration
 * order, so EB is 1 and BGM is 6.
 */
package kd.epm.eb.common.enums;

/**
 * 应用类别：appnum 为应用编码，index 为体系的 reporttype
 */
public enum ApplicationTypeEnum {

    EB("eb", "1"), BGBD("bgbd", "2"), BGC("bgc", "3"), BGRP("bgrp", "4"), BG("bg", "5"), BGM("bgm", "6");

    private final String appnum;
    private final String index;

    ApplicationTypeEnum(String appnum, String index) {
        this.appnum = appnum;
        this.index = index;
    }

    public String getAppnum() {
        return appnum;
    }

    public String getIndex() {
        return index;
    }
}

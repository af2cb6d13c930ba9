/*
 * Storage modes with stored values "1" for STORAGE, "2" for DYNAMIC and "3" for DYNAMIC_STORAGE.
 */
package kd.epm.eb.common.enums;

/**
 * 成员存储方式，oIndex 为成员上保存的值
 */
public enum StorageTypeEnum {

    STORAGE("1"), DYNAMIC("2"), DYNAMIC_STORAGE("3");

    private final String oIndex;

    StorageTypeEnum(String oIndex) {
        this.oIndex = oIndex;
    }

    public String getOIndex() {
        return oIndex;
    }
}

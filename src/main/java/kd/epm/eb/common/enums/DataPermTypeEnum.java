/*
 * Permission types with positive numbers: READ is 1 and WRITE is 2.
 */
package kd.epm.eb.common.enums;

/**
 * 树节点的数据权限类型；权限编号为正表示有权限，为负表示无权限
 */
public enum DataPermTypeEnum {

    READ(1), WRITE(2);

    private final int permNum;

    DataPermTypeEnum(int permNum) {
        this.permNum = permNum;
    }

    public int getPermNum() {
        return permNum;
    }
}

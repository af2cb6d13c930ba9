/*
 * Names the two groups that permission types and stored rows are split into; its name() is the
 * permgroup filter value when rows are loaded.
 */
package kd.epm.eb.common.permission.enums;

/**
 * 成员权限分组：数据权限、管理权限
 */
public enum PermGroupEnum {
    DATA, MANAGER
}

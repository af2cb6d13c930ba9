/*
 * Mutable holder of write settings with no logic of its own; each field keeps its default until a
 * setter changes it.
 */
package kd.epm.eb.common.olapdao;

import kd.epm.eb.common.Pair;

public class OlapWriteOption {

    /**
     * 是否增量
     */
    private boolean isIncrement;

    public boolean isIncrement() {
        return isIncrement;
    }

    public void setIncrement(boolean increment) {
        isIncrement = increment;
    }

    /**
     * Defaults to true, so permission checking must be switched off explicitly.
     */
    private boolean validPerm = true;

    /**
     * 是否检查权限
     */
    public boolean isValidPerm() {
        return validPerm;
    }

    public void setValidPerm(boolean validPerm) {
        this.validPerm = validPerm;
    }

    /**
     * 是否忽略数据锁定
     */
    private boolean ignoreDataLock = false;

    public boolean isIgnoreDataLock() {
        return ignoreDataLock;
    }

    public void setIgnoreDataLock(boolean ignoreDataLock) {
        this.ignoreDataLock = ignoreDataLock;
    }

    /**
     * Defaults to true, while ignoreDataLock defaults to false.
     */
    private boolean dataLockThrowErr = true;
    public boolean isDataLockThrowErr() {
        return dataLockThrowErr;
    }

    public void setDataLockThrowErr(boolean dataLockThrowErr) {
        this.dataLockThrowErr = dataLockThrowErr;
    }

    /**
     * Null unless set; the pair holds a String key and an Object value.
     */
    private Pair<String,Object> fixMeasure;

    public Pair<String, Object> getFixMeasure() {
        return fixMeasure;
    }

    public void setFixMeasure(Pair<String, Object> fixMeasure) {
        this.fixMeasure = fixMeasure;
    }

    /**
     * These defaults match OlapExecuteOption: zero values are ignored and change data is not
     * returned.
     */
    private boolean ignoreZeroValue = true;

    public void setIgnoreZeroValue(boolean ignoreZeroValue) {
        this.ignoreZeroValue = ignoreZeroValue;
    }

    public boolean isIgnoreZeroValue() {
        return this.ignoreZeroValue;
    }

    private boolean returnChangeData = false;

    public boolean isReturnChangeData() {
        return returnChangeData;
    }

    public void setReturnChangeData(boolean returnChangeData) {
        this.returnChangeData = returnChangeData;
    }
}

/*
 * Holds one cell as parallel arrays of dimension numbers and member numbers, plus a current value
 * and an old value. The constructor rejects null or empty arrays and arrays of unequal length.
 * Identity depends only on the member numbers in order: equals, hashCode and getKey ignore the
 * dimension numbers and both values. getKey joins the members with '!' and caches the result;
 * hashCode caches the array hash. toBgCell turns the arrays into a map keyed by dimension number
 * and carries over both values.
 */
package kd.epm.eb.common.olapdao;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Map;

import kd.bos.exception.KDBizException;

/**
 * 做存储一些临时的变量BGCell到各个节点
 *
 */
public final class SimpleBgCell implements ICellValue,Serializable {
    private static final long serialVersionUID = 6586757983944242019L;
    /**
     * The constructor stores the arrays as passed, and hashCode caches a hash of memberNumber, so
     * the contents must not change after the cell is used as a hash key.
     */
    public final String[] dimNumber;
    public final String[] memberNumber;

    public String[] getDimNumber() {
        return dimNumber;
    }

    public String[] getMemberNumber() {
        return memberNumber;
    }

    private Object value;

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    private Object oldValue = null;

    public void setOldValue(final Object oldValue) {
        this.oldValue = oldValue;
    }

    public Object getOldValue() {
        return this.oldValue;
    }

    public SimpleBgCell(String[] dimNumber, String[] memberNumber, Object value) {
        if (dimNumber == null || dimNumber.length == 0) {
            throw new KDBizException("dimNumber is null.");
        }

        if (memberNumber == null || memberNumber.length == 0) {
            throw new KDBizException("memberNumber is null.");
        }

        if (dimNumber.length != memberNumber.length) {
            throw new KDBizException("dimNumber length not equals memberNumber length.");
        }

        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
        this.value = value;
    }

    public SimpleBgCell(String[] dimNumber, String[] memberNumber) {
        this(dimNumber, memberNumber, null);
    }

    /**
     * Held softly and not serialized, so it can be cleared under memory pressure and is null after
     * deserialization; getKey rebuilds the key in both cases.
     */
    private transient SoftReference<String> cellKey = null;

    private void setCellKey(String cellKey) {
        this.cellKey = new SoftReference<>(cellKey);
    }

    public String getKey() {
        String key = this.cellKey == null ? null : this.cellKey.get();
        if (key != null) {
            return key;
        }

        StringBuilder keyBuilder = new StringBuilder();

        // For example, members ["A","B"] build "A!B!", and the trailing separator is then removed
        // to give "A!B".
        for (String memNumber : getMemberNumber()) {
            keyBuilder.append(memNumber).append('!');
        }

        if (keyBuilder.length() > 0) {
            keyBuilder.deleteCharAt(keyBuilder.length() - 1);
        }

        key = keyBuilder.toString();

        setCellKey(key);

        return key;
    }

    public BGCell toBgCell(){
        // If a dimension number appears twice, the later index overwrites the earlier one in the
        // map.
        Map<String, String> memberMap = Maps.newHashMapWithExpectedSize(this.getDimNumber().length);
        for(int i=0; i<this.getDimNumber().length; i++){
            memberMap.put(this.getDimNumber()[i], this.getMemberNumber()[i]);
        }

        BGCell bgCell = new BGCell(memberMap, this.getValue());
        bgCell.setOldValue(this.getOldValue());
        return bgCell;
    }

    /**
     * Zero means not yet computed; if Arrays.hashCode really yields 0, it is recomputed on each
     * call with the same result, and threads that race here store the same value.
     */
    private volatile int hashcode = 0;

    @Override
    public int hashCode() {
        int hash = this.hashcode;
        if (hash == 0) {
            hash = Arrays.hashCode(getMemberNumber());
            this.hashcode = hash;
        }

        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof SimpleBgCell) {
            SimpleBgCell oth = (SimpleBgCell) obj;

            // Cells with equal member arrays are equal even if their dimension numbers or values
            // differ, which matches hashCode.
            return Arrays.equals(this.getMemberNumber(), oth.getMemberNumber());
        }

        return false;
    }

    @Override
    public String toString() {
        return "SimpleBgCell{" +
                Arrays.toString(this.getMemberNumber()) +
                ",value=" + this.getValue() +
                '}';
    }
}

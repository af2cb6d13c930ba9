/*
 * Carries a transaction id and a count of valid writes between the string form of a PropertyBag
 * and typed fields. loadTransaction parses a bag into the fields, and toPropertyBag writes them
 * back under the same keys, so a round trip keeps both values.
 */
package kd.epm.eb.common.shrek.controller;

import java.io.Serializable;

import kd.bos.olap.common.PropertyBag;

/**
 * 多维库事务信息：事务ID和有效写入的单元格数
 */
public class ShrekTransactionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TRANSACTION_ID = "transactionId";
    public static final String VALID_WRITE_COUNT = "validWriteCount";

    private long transactionId;
    private int validWriteCount;

    /**
     * 读入保存或计算返回的事务信息
     */
    public void loadTransaction(PropertyBag propertyBag) {
        // A null bag leaves the previous values in place, which for a new object means 0 and 0.
        if (propertyBag == null) {
            return;
        }
        // The values arrive as strings and are trimmed before parsing, so " 42 " is read as 42.
        // Non-numeric text throws NumberFormatException.
        transactionId = Long.parseLong(propertyBag.get(TRANSACTION_ID).trim());
        validWriteCount = Integer.parseInt(propertyBag.get(VALID_WRITE_COUNT).trim());
    }

    public long getTransactionId() {
        return transactionId;
    }

    public int getValidWriteCount() {
        return validWriteCount;
    }

    public PropertyBag toPropertyBag() {
        PropertyBag propertyBag = new PropertyBag();
        propertyBag.set(TRANSACTION_ID, String.valueOf(transactionId));
        propertyBag.set(VALID_WRITE_COUNT, String.valueOf(validWriteCount));
        return propertyBag;
    }
}

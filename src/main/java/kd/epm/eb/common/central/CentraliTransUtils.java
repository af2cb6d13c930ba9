/*
 * Copies one centralized-control record and its orgrange entry rows into a new ContralDao, field
 * by field, and returns null for a null record.
 */
package kd.epm.eb.common.central;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * eb_centralized_entity 记录转为 ContralDao，与 CentralizedMapper.saveContral 的字段对应
 */
public class CentraliTransUtils {

    public static ContralDao doj2dao(DynamicObject entity) {
        if (entity == null) {
            return null;
        }
        ContralDao dao = new ContralDao();
        dao.setId(entity.getLong("id"));
        dao.setCreater(entity.getLong("creater"));
        dao.setCreatedate(entity.getDate("createdate"));
        // The stored status field becomes the enable flag.
        dao.setEnable(entity.getBoolean("status"));
        dao.setNumber(entity.getString("number"));
        dao.setBussmodelId(entity.getLong("bussmodel"));
        dao.setDescription(entity.getString("description"));
        dao.setModelId(entity.getLong("model"));
        dao.setDimensionId(entity.getLong("dimension"));
        dao.setAccounts(entity.getString("account"));
        // Account display names come from the text0 field.
        dao.setAccountNames(entity.getString("text0"));
        // Cells are appended, in entry order, to the list the new dao already holds; the range
        // column feeds the display text and dimensionrange the stored range.
        for (DynamicObject row : entity.getDynamicObjectCollection("orgrange")) {
            ContralCellDao cell = new ContralCellDao();
            cell.setTargetEntity(row.getLong("entity"));
            cell.setDimensionrangeShow(row.getString("range"));
            cell.setDimensionrange(row.getString("dimensionrange"));
            cell.setRangenumbers(row.getString("rangenumbers"));
            cell.setEntityRange(row.getString("entityrange"));
            cell.setEntityRangeNumbers(row.getString("entityrangenumbers"));
            dao.getCells().add(cell);
        }
        dao.setModifier(entity.getLong("modifier"));
        dao.setModifydate(entity.getDate("modifydate"));
        return dao;
    }
}

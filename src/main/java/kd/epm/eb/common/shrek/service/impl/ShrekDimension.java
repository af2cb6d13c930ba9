/*
 * Tests whether a dimension is present by asking ShrekMetadata for its members with the root
 * included, so any returned name, even the root alone, counts as present.
 */
package kd.epm.eb.common.shrek.service.impl;

import kd.bos.olap.dataSources.OlapConnection;
import kd.epm.eb.common.shrek.service.ShrekServiceFactory;

/**
 * 立方体维度
 */
public class ShrekDimension {

    /**
     * 立方体中是否有该维度（维度有成员）
     */
    public boolean existDimension(OlapConnection conn, String cubeNumber, String dimNumber) {
        return !ShrekServiceFactory.SHREK_METADATA.getProperties(conn, cubeNumber, dimNumber, true).isEmpty();
    }
}

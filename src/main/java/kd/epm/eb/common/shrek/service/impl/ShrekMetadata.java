/*
 * Reads a dimension's member names from a cube by calling the server function getFactors with the
 * dimension as the path, then parsing the JSON array returned in the "result" property.
 */
package kd.epm.eb.common.shrek.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.olap.common.PropertyBag;
import kd.bos.olap.dataSources.FunctionCommandInfo;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;

/**
 * 立方体元数据
 */
public class ShrekMetadata {

    /**
     * 连接的立方体中该维度的成员编码（立方体保存的写法）；withRoot 为 false 时不含与维度同名的根成员
     */
    public Set<String> getProperties(OlapConnection conn, String cubeNumber, String dimNumber, boolean withRoot) {
        PropertyBag propertyBag = new PropertyBag();
        propertyBag.set("path", dimNumber);
        PropertyBag result = new OlapCommand(conn, new FunctionCommandInfo("getFactors", propertyBag)).executeFunction();
        // A null result, or a missing or blank result text, gives an empty set instead of an
        // error.
        String factors = result == null ? null : result.get("result");
        Set<String> members = new LinkedHashSet<>();
        if (factors != null && !factors.trim().isEmpty()) {
            JSONArray array = JSON.parseArray(factors);
            for (int i = 0; i < array.size(); i++) {
                // Only each element's "name" is kept. The LinkedHashSet keeps the server's order
                // and drops duplicate names.
                members.add(array.getJSONObject(i).getString("name"));
            }
        }
        if (!withRoot) {
            // Removal ignores case, so for dimension "Account" the entries "ACCOUNT" and "account"
            // are removed as well.
            members.removeIf(dimNumber::equalsIgnoreCase);
        }
        return members;
    }
}

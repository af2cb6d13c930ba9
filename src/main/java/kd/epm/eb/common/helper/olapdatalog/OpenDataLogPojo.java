/*
 * Input for OlapDataLogHelper.open: a model number, a dimension-number to member-number map and
 * optional start time text in yyyy-MM-dd HH:mm:ss. Setters return this so a request can be built
 * in one chained expression. Nothing is checked here; open rejects a null pojo, blank model number
 * or empty map.
 */
package kd.epm.eb.common.helper.olapdatalog;

import java.util.Map;

public class OpenDataLogPojo {
    private String modelNumberString;
    private Map<String, String> dimAndMemberMap;
    private String startTime;

    public String getModelNumberString() {
        return modelNumberString;
    }

    public OpenDataLogPojo setModelNumberString(String modelNumberString) {
        this.modelNumberString = modelNumberString;
        return this;
    }

    public Map<String, String> getDimAndMemberMap() {
        return dimAndMemberMap;
    }

    public OpenDataLogPojo setDimAndMemberMap(Map<String, String> dimAndMemberMap) {
        this.dimAndMemberMap = dimAndMemberMap;
        return this;
    }

    public String getStartTime() {
        return startTime;
    }

    public OpenDataLogPojo setStartTime(String startTime) {
        this.startTime = startTime;
        return this;
    }
}

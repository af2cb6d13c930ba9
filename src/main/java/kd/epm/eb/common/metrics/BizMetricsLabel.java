/*
 * Collects string labels for one business metric, which EBMetricsService hands to the metrics
 * helper through toMap. Labels are added fluently with put, or under the fixed keys tag1 and tag2.
 */
package kd.epm.eb.common.metrics;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BizMetricsLabel {

    private Map<String, String> tags;

    public BizMetricsLabel(){
        this.tags = new HashMap<>(8);
    }

    /**
     * Blank tags are skipped: ("", "x") stores only tag2=x.
     */
    public BizMetricsLabel(String tag1, String tag2) {
        this.tags = new HashMap<>(4);
        if (StringUtils.isNotBlank(tag1)){
            tags.put("tag1", tag1);
        }
        if (StringUtils.isNotBlank(tag2)){
            tags.put("tag2", tag2);
        }
    }

    /**
     * Returns this for chaining; a blank key or value leaves the map unchanged.
     */
    public BizMetricsLabel put(String key, String value){
        if (StringUtils.isBlank(key) || StringUtils.isBlank(value)){
            return this;
        }
        if (this.tags == null){
            this.tags = new HashMap<>(8);
        }
        this.tags.put(key, value);
        return this;
    }

    @Deprecated
    public String getTag1() {
        return tags != null ? tags.get("tag1") : null;
    }

    @Deprecated
    public String getTag2() {
        return tags != null ? tags.get("tag2") : null;
    }

    /**
     * Unlike put, no blank check applies here.
     */
    @Deprecated
    public void setTag1(String tag1) {
        if (tags != null){
            tags.put("tag1", tag1);
        }
    }

    @Deprecated
    public void setTag2(String tag2) {
        if (tags != null) {
            tags.put("tag2", tag2);
        }
    }

    /**
     * Returns the live map, so edits to the result change this label.
     */
    public Map<String, String> toMap(){
        return tags != null ? tags : Collections.emptyMap();
    }
}

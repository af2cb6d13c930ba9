/*
 * Carries the custom parameters applied one by one to a budget template page when it opens. The
 * setter stores the given map without copying and returns this for chaining.
 */
package kd.epm.eb.common.template.pojo;

import java.io.Serializable;
import java.util.Map;

/**
 * 打开预算模板的参数
 */
public class OpenTemplatePojo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 逐个设置为模板页面的自定义参数
     */
    private Map<String, String> customParamMap;

    public Map<String, String> getCustomParamMap() {
        return customParamMap;
    }

    public OpenTemplatePojo setCustomParamMap(Map<String, String> customParamMap) {
        this.customParamMap = customParamMap;
        return this;
    }
}

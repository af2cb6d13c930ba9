/*
 * Carries the preset column types chosen for an execution analysis. The list starts empty and
 * mutable, and the setter replaces it with whatever list is passed, null included.
 */
package kd.epm.eb.common.execanalyse;

import java.util.ArrayList;
import java.util.List;

/**
 * 执行分析方案选用的预置列类型（随查询参数以 JSON 传递）
 */
public class AnalyseColTypeGroup {

    private List<AnalysePreColType> preColTypes = new ArrayList<>(4);

    public List<AnalysePreColType> getPreColTypes() {
        return preColTypes;
    }

    public void setPreColTypes(List<AnalysePreColType> preColTypes) {
        this.preColTypes = preColTypes;
    }
}

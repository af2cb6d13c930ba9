/*
 * Serializable context that ties an analysis run to its sandbox, either through one sequence
 * number or through a map from dataset to sandbox name.
 */
package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 测算上下文：连接绑定到测算沙盘
 */
public class AnalysisContext implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 测算序号，未按数据集指定沙盘时由它得到沙盘名
     */
    private Long seq;

    /**
     * 数据集ID -> 沙盘名（多选报表目录时）
     */
    private Map<Long, String> analysisCubeMap = new LinkedHashMap<>();

    public AnalysisContext() {
    }

    public AnalysisContext(Long seq) {
        this.seq = seq;
    }

    public Long getSeq() {
        return seq;
    }

    public void setSeq(Long seq) {
        this.seq = seq;
    }

    public Map<Long, String> getAnalysisCubeMap() {
        return analysisCubeMap;
    }

    /**
     * The map starts as an empty, insertion-ordered LinkedHashMap; this setter replaces it as
     * given, so passing null leaves getAnalysisCubeMap returning null.
     */
    public void setAnalysisCubeMap(Map<Long, String> analysisCubeMap) {
        this.analysisCubeMap = analysisCubeMap;
    }
}

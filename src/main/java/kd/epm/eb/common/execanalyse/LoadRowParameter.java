/*
 * Carries the inputs for one row-loading pass: a data map of Object arrays keyed by string, a
 * member list, a dimension index and flags for clearing, expanding, same-dimension loading and
 * load-more. Defaults are dimIndex 0, clearAll true, the other flags false and expandKey null. The
 * flags are boxed Boolean, so setting one to null makes canClearAll throw on unboxing.
 */
package kd.epm.eb.common.execanalyse;

import java.util.List;
import java.util.Map;

public class LoadRowParameter {

    private Map<String, Object[]> analyseDataMap;

    private List<String> memberList;

    private int dimIndex = 0;

    private Boolean clearAll = true;

    private Boolean expand = false;

    private Boolean sameDim = false;
    //加载更多的数据
    private Boolean loadMore = false;
    //点击加载更多展开的父级
    private String expandKey;

    public LoadRowParameter() {
    }

    /**
     * Stores the map and list references as given without copying, so later changes by the caller
     * show through here; the flags keep their defaults.
     */
    public LoadRowParameter(Map<String, Object[]> analyseDataMap, List<String> memberList, int dimIndex) {
        this.analyseDataMap = analyseDataMap;
        this.memberList = memberList;
        this.dimIndex = dimIndex;
    }

    public Map<String, Object[]> getAnalyseDataMap() {
        return analyseDataMap;
    }

    public void setAnalyseDataMap(Map<String, Object[]> analyseDataMap) {
        this.analyseDataMap = analyseDataMap;
    }

    public List<String> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<String> memberList) {
        this.memberList = memberList;
    }

    public int getDimIndex() {
        return dimIndex;
    }

    public void setDimIndex(int dimIndex) {
        this.dimIndex = dimIndex;
    }

    /**
     * True only when clearAll is true and sameDim is false. For example, clearAll true with
     * sameDim true gives false, so loading within the same dimension never clears everything.
     */
    public Boolean canClearAll() {
        return clearAll && !sameDim;
    }

    public Boolean getClearAll() {
        return clearAll;
    }

    public void setClearAll(Boolean clearAll) {
        this.clearAll = clearAll;
    }

    public Boolean getExpand() {
        return expand;
    }

    public void setExpand(Boolean expand) {
        this.expand = expand;
    }

    public Boolean getSameDim() {
        return sameDim;
    }

    public void setSameDim(Boolean sameDim) {
        this.sameDim = sameDim;
    }

    public Boolean getLoadMore() {
        return loadMore;
    }

    public void setLoadMore(Boolean loadMore) {
        this.loadMore = loadMore;
    }

    public String getExpandKey() {
        return expandKey;
    }

    public void setExpandKey(String expandKey) {
        this.expandKey = expandKey;
    }
}

/*
 * Fixed pairing of a dimension number with one batch of its member numbers, used as one segment of
 * a split query; the member list reference is kept as passed.
 */
package kd.epm.eb.common.execanalyse;

import java.util.List;

/**
 * 分段查询的一段：某维度的一批成员
 */
public class SplitDimRange {

    private final String dimNumber;
    private final List<String> members;

    public SplitDimRange(String dimNumber, List<String> members) {
        this.dimNumber = dimNumber;
        this.members = members;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public List<String> getMembers() {
        return members;
    }
}

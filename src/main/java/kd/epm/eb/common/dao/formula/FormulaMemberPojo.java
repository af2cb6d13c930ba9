/*
 * Holds the dimension members a formula refers to, in list order; the list starts empty and the
 * setter can replace it.
 */
package kd.epm.eb.common.dao.formula;

import java.util.ArrayList;
import java.util.List;

/**
 * 公式引用的成员组合（按维度），由 JSON 读入
 */
public class FormulaMemberPojo {

    private List<DimMemberPojo> refDimMembers = new ArrayList<>(8);

    public List<DimMemberPojo> getRefDimMembers() {
        return refDimMembers;
    }

    public void setRefDimMembers(List<DimMemberPojo> refDimMembers) {
        this.refDimMembers = refDimMembers;
    }

    /**
     * 该维度引用的第一个成员，没有时为 null
     */
    public DimMemberPojo getRefDimMemberByDimNum(String dimNumber) {
        // Returns the first match in list order; dimNumber must not be null, while entries with a
        // null dimension are skipped.
        for (DimMemberPojo refDimMember : refDimMembers) {
            if (dimNumber.equals(refDimMember.getDimNumber())) {
                return refDimMember;
            }
        }
        return null;
    }
}

// Stand-in for the OLAP client's member metadata: storage type, aggregation shield rule and the children it aggregates.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

import kd.bos.olap.metadata.MemberStorageTypes;

public class MemberMetadataItem extends MetadataItem {

    MemberStorageTypes storageType;
    String aggShieldRule;
    List<String[]> factors;

    public MemberMetadataItem(String name) {
        super(name);
    }

    public void setStorageType(MemberStorageTypes storageType) {
        this.storageType = storageType;
    }

    /** "none": the member's cells are not aggregated along other dimensions; "all" (or unset): they are. */
    public void setMemberAggShieldRule(String aggShieldRule) {
        this.aggShieldRule = aggShieldRule;
    }

    /**
     * Adds a child this member aggregates, with its operator ("+", "-", "*", "/"; anything else
     * skips the child). An alter that carries factors replaces the member's factors.
     */
    public void addFactor(String child, String operator) {
        if (factors == null) {
            factors = new ArrayList<>();
        }
        factors.add(new String[] {child, operator});
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name);
        if (storageType != null) {
            sb.append(' ').append(storageType);
        }
        if (aggShieldRule != null) {
            sb.append(" SHIELD ").append(aggShieldRule);
        }
        if (factors != null) {
            sb.append(" =");
            for (String[] f : factors) {
                sb.append(' ').append(f[1]).append(f[0]);
            }
        }
        return sb.toString();
    }
}

// Stand-in for the sibling module's plain OLAP operation target: keeps its description.
package kd.epm.epbs.business.log.trace;

import kd.epm.epbs.business.log.IOlapOpTarget;

public class BaseOlapOpTarget implements IOlapOpTarget {

    private final String desc;

    public BaseOlapOpTarget(String desc) {
        this.desc = desc;
    }

    @Override
    public String getDesc() {
        return desc;
    }
}

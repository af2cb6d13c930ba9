// Stand-in for the sibling module's OLAP operation type interface.
package kd.epm.epbs.business.log;

public interface IOlapOpType {

    String getCode();

    String getDesc();

    int getGroup();
}

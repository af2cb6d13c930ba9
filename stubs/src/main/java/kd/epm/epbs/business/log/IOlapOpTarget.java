// Stand-in for the sibling module's OLAP operation target interface.
package kd.epm.epbs.business.log;

public interface IOlapOpTarget {

    String getDesc();
}

// Stand-in for the MDX engine's dimension: its name.
package kd.epm.eb.algo.olap;

public interface Dimension {

    String getName();
}

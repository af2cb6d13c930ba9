// Stand-in for the MDX engine's result cell (used as a type only).
package kd.epm.eb.algo.olap;

public interface Cell {
}

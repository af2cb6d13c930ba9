// Stand-in for the MDX engine's evaluator (used as a type only).
package kd.epm.eb.algo.olap.mdx;

public interface Evaluator {
}

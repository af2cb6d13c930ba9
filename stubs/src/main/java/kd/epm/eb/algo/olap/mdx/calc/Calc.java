// Stand-in for the MDX engine's compiled expression: its operands and its value under an evaluator.
package kd.epm.eb.algo.olap.mdx.calc;

import kd.epm.eb.algo.olap.mdx.Evaluator;

public interface Calc {

    Calc[] getCalcs();

    Object evaluate(Evaluator evaluator);
}

// Stand-in for the OLAP client's computing expression: the cell "Dim@Member" on the left is set to the expression.
package kd.bos.olap.dataSources;

public class FelLambdaExpressionItem {

    String expressLeft;
    String expression;

    public void setExpressLeft(String expressLeft) {
        this.expressLeft = expressLeft;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    @Override
    public String toString() {
        return expressLeft + " = " + expression;
    }
}

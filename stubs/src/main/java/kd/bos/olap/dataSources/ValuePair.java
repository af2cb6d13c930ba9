// Stand-in for the OLAP client's measure value pair (initial and current value); writers store the current one.
package kd.bos.olap.dataSources;

public class ValuePair {

    Object initValue;
    Object currentValue;

    public ValuePair(Object initValue, Object currentValue) {
        this.initValue = initValue;
        this.currentValue = currentValue;
    }

    public void setInitValue(Object initValue) {
        this.initValue = initValue;
    }

    public void setCurrentValue(Object currentValue) {
        this.currentValue = currentValue;
    }
}

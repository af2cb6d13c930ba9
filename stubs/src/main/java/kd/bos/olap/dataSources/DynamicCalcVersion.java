// Stand-in for the OLAP client's dynamic calculation versions (the stand-in computes one way).
package kd.bos.olap.dataSources;

public enum DynamicCalcVersion {
    V2
}

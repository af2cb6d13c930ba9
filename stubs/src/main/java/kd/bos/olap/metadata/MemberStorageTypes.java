// Stand-in for the OLAP client's member storage kinds: stored, computed from the children, or computed unless a value is stored.
package kd.bos.olap.metadata;

public enum MemberStorageTypes {
    Stored, DynamicCalc, DynamicCalcAndStored
}

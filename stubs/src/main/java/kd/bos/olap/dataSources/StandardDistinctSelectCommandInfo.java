// Stand-in for the OLAP client's distinct select that also counts computed (parent) cells; rows hold the members only.
package kd.bos.olap.dataSources;

public class StandardDistinctSelectCommandInfo extends SelectCommandInfo {

    public StandardDistinctSelectCommandInfo() {
    }
}

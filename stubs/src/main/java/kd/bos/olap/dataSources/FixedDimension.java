// Stand-in for the OLAP client's fixed dimension of a save: one member applied to every written row.
package kd.bos.olap.dataSources;

public class FixedDimension {

    final String dimension;
    final String member;

    public FixedDimension(String dimension, String member) {
        this.dimension = dimension;
        this.member = member;
    }

    @Override
    public String toString() {
        return dimension + "@" + member;
    }
}

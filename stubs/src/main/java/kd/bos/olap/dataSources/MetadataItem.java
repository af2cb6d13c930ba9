// Stand-in for the OLAP client's metadata item: a named object that a metadata command creates, alters or drops.
package kd.bos.olap.dataSources;

public abstract class MetadataItem {

    final String name;

    protected MetadataItem(String name) {
        this.name = name;
    }
}

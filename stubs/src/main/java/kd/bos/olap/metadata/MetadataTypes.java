// Stand-in for the OLAP client's metadata object kinds.
package kd.bos.olap.metadata;

public enum MetadataTypes {
    Member, Cube
}

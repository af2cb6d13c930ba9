// Stand-in for the OLAP client's reader metadata builder (members come back as strings).
package kd.bos.olap.metadata;

public final class StringMetadataBuilder {

    public static final StringMetadataBuilder INSTANCE = new StringMetadataBuilder();

    private StringMetadataBuilder() {
    }
}

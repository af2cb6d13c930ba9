// Stand-in for the platform's form data model: the field values of an open form.
package kd.bos.entity.datamodel;

public interface IDataModel {

    void setValue(String name, Object value);

    /** Sets the field on the given row of the entry that holds it. */
    void setValue(String name, Object value, int rowIndex);

    Object getValue(String name);
}

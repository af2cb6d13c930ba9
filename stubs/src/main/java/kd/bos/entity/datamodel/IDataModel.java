// Stand-in for the platform's data model of a form: the members the module calls.
package kd.bos.entity.datamodel;

public interface IDataModel {

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    Object getValue(String key);
}

// Stand-in for the platform's form data model: the form's fields on a data object of its entity, entry rows by index.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** A reference set by id comes back from getValue as the referenced object. */
public class DataModel implements IDataModel {

    private final DynamicObject data;
    private final List<DynamicObject> rows = new ArrayList<>();

    public DataModel(String entityName) {
        this.data = BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    @Override
    public void setValue(String name, Object value) {
        data.set(name, value);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        getEntryRow(rowIndex).set(name, value);
    }

    @Override
    public Object getValue(String name) {
        return data.get(name);
    }

    public DynamicObject getEntryRow(int rowIndex) {
        while (rows.size() <= rowIndex) {
            rows.add(new DynamicObject(new DynamicObjectType("entryentity")));
        }
        return rows.get(rowIndex);
    }
}

// Stand-in for the platform's form data model: keeps the values set, by field (and entry row).
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

public class FormDataModel implements IDataModel {

    private final Map<String, Object> values = new HashMap<>();

    @Override
    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        values.put(key + '#' + row, value);
    }

    @Override
    public Object getValue(String key) {
        return values.get(key);
    }
}

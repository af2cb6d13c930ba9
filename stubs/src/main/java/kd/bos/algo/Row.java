// Stand-in for the platform's data row: boxed getters, null for SQL NULL, names ignore case.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(String name);

    String getString(String name);

    Long getLong(String name);

    Integer getInteger(String name);

    Boolean getBoolean(String name);

    BigDecimal getBigDecimal(String name);

    Date getDate(String name);
}

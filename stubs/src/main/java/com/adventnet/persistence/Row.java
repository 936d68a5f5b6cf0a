// Stand-in for the host's persistence API: a row of one table, column to value.
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** The insert that takes the row names its table. */
    public Row(String tableName) {
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
    }

    public Map<String, Object> getValues() {
        return values;
    }
}

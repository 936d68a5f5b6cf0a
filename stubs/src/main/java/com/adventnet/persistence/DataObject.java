// Stand-in for the host's persistence API: the rows read from one table.
package com.adventnet.persistence;

import java.util.List;
import java.util.Map;

public class DataObject {

    private final String tableName;
    private final List<Map<String, Object>> rows;

    DataObject(String tableName, List<Map<String, Object>> rows) {
        this.tableName = tableName;
        this.rows = rows;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /** The column's value in the first row, or null when there is no row of that table. */
    public Object getFirstValue(String tableName, String columnName) {
        return rows.isEmpty() || !this.tableName.equalsIgnoreCase(tableName) ? null : rows.get(0).get(columnName);
    }
}

// Stand-in for the host's data-store API: one row of a query's result.
package com.zoho.mickey.ds;

import java.util.Map;

public class Record {

    private final Map<String, Object> values;

    Record(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String columnName) {
        Object value = values.get(columnName);
        return value == null ? null : value.toString();
    }
}

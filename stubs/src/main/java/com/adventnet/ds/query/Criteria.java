// Stand-in for the host's query API: a condition, kept as SQL with its values as parameters.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Criteria {

    private final String sql;
    private final List<Object> values = new ArrayList<>();

    /** comparator 0: equal, 1: not equal, 8: in (value an array); a null value means IS NULL or IS NOT NULL. */
    public Criteria(Column column, Object value, int comparator) {
        String name = column.getColumnName();
        if (comparator == 8) {
            values.addAll(Arrays.asList((Object[]) value));
            sql = name + " IN (" + String.join(", ", Collections.nCopies(values.size(), "?")) + ")"; //NO I18N
        } else if (comparator != 0 && comparator != 1) {
            throw new IllegalArgumentException("Unsupported comparator " + comparator); //NO I18N
        } else if (value == null) {
            sql = name + (comparator == 0 ? " IS NULL" : " IS NOT NULL"); //NO I18N
        } else {
            values.add(value);
            sql = name + (comparator == 0 ? " = ?" : " <> ?"); //NO I18N
        }
    }

    private Criteria(String sql, List<Object> values) {
        this.sql = sql;
        this.values.addAll(values);
    }

    public Criteria and(Criteria other) {
        Criteria joined = new Criteria("(" + sql + ") AND (" + other.sql + ")", values); //NO I18N
        joined.values.addAll(other.values);
        return joined;
    }

    public String getSQL() {
        return sql;
    }

    public List<Object> getValues() {
        return values;
    }
}

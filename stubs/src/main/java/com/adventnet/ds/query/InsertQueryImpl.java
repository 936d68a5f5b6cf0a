// Stand-in for the host's query API: an insert of rows into one table in a single statement; with
// ON_DUPLICATE_PK_UPDATE a row whose primary key exists updates that row instead (H2's MERGE).
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class InsertQueryImpl {

    public enum Condition {
        ON_DUPLICATE_PK_UPDATE
    }

    private final String tableName;
    private final List<Row> rows;
    private final Condition condition;

    public InsertQueryImpl(String tableName, int rowCount) {
        this(tableName, rowCount, null);
    }

    public InsertQueryImpl(String tableName, int rowCount, Condition condition) {
        this.tableName = tableName;
        this.rows = new ArrayList<>(rowCount);
        this.condition = condition;
    }

    public void addRow(Row row) {
        rows.add(row);
    }

    /** The columns are those of the first row. */
    public String getSQL() {
        List<String> columns = new ArrayList<>(rows.get(0).getValues().keySet());
        String values = "(" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")"; //NO I18N
        return (condition == null ? "INSERT" : "MERGE") + " INTO " + tableName + " (" + String.join(", ", columns) //NO I18N
                + ") VALUES " + String.join(", ", Collections.nCopies(rows.size(), values)); //NO I18N
    }

    public List<Object> getValues() {
        List<Object> values = new ArrayList<>();
        Set<String> columns = rows.get(0).getValues().keySet();
        for (Row row : rows) {
            for (String column : columns) {
                values.add(row.getValues().get(column));
            }
        }
        return values;
    }
}

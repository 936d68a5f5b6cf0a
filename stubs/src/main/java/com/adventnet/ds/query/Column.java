// Stand-in for the host's query API: a column of a table.
package com.adventnet.ds.query;

public class Column {

    private final String columnName;

    /** Queries here name one table each, so the column keeps only its own name. */
    public Column(String tableName, String columnName) {
        this.columnName = columnName;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    public String getColumnName() {
        return columnName;
    }
}

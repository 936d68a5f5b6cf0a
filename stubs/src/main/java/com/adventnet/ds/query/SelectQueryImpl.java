// Stand-in for the host's query API: a select on one table, of every column when none is added.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private final Table table;
    private final List<String> columns = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    @Override
    public void addSelectColumn(Column column) {
        columns.add(column.getColumnName());
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public String getSQL() {
        String sql = "SELECT " + (columns.isEmpty() ? "*" : String.join(", ", columns)) + " FROM " + table.getTableName(); //NO I18N
        return criteria == null ? sql : sql + " WHERE " + criteria.getSQL(); //NO I18N
    }

    @Override
    public List<Object> getValues() {
        return criteria == null ? Collections.emptyList() : criteria.getValues();
    }
}

// Stand-in for the host's query API: an update of one table, of every row when no criteria is set.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {

    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public String getSQL() {
        String sql = "UPDATE " + tableName + " SET " + String.join(" = ?, ", updateColumns.keySet()) + " = ?"; //NO I18N
        return criteria == null ? sql : sql + " WHERE " + criteria.getSQL(); //NO I18N
    }

    @Override
    public List<Object> getValues() {
        List<Object> values = new ArrayList<>(updateColumns.values());
        if (criteria != null) {
            values.addAll(criteria.getValues());
        }
        return values;
    }
}

// Stand-in for the host's query API: an update of one table.
package com.adventnet.ds.query;

import java.util.List;

public interface UpdateQuery {

    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);

    String getSQL();

    List<Object> getValues();
}

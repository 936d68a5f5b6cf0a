// Stand-in for the host's query API: a select on one table.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void addSelectColumn(Column column);

    /** Replaces any criteria set before. */
    void setCriteria(Criteria criteria);

    String getSQL();

    List<Object> getValues();
}

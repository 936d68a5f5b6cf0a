// Stand-in for the host's data-store API: runs a select through RelationalAPI's connection.
package com.zoho.mickey.ds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

public class Records {

    /** An SQL error comes out unchecked. */
    public static List<Record> query(SelectQuery selectQuery) {
        try {
            return RelationalAPI.getInstance().executeQuery(selectQuery.getSQL(), selectQuery.getValues()).stream()
                    .map(Record::new).collect(Collectors.toList());
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }
}

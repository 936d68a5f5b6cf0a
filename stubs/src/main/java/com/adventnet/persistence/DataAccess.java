// Stand-in for the host's persistence API: reads and writes through RelationalAPI's connection.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.SQLException;
import java.util.List;

public class DataAccess {

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
        selectQuery.setCriteria(criteria);
        try {
            return new DataObject(tableName, RelationalAPI.getInstance().executeQuery(selectQuery.getSQL(), selectQuery.getValues()));
        } catch (SQLException exception) {
            throw new DataAccessException(exception);
        }
    }

    public static void add(InsertQueryImpl insertQuery) throws DataAccessException {
        execute(insertQuery.getSQL(), insertQuery.getValues());
    }

    public static void update(UpdateQuery updateQuery) throws DataAccessException {
        execute(updateQuery.getSQL(), updateQuery.getValues());
    }

    private static void execute(String sql, List<Object> values) throws DataAccessException {
        try {
            RelationalAPI.getInstance().executeUpdate(sql, values);
        } catch (SQLException exception) {
            throw new DataAccessException(exception);
        }
    }
}

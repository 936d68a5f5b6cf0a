/*
 * Static helpers for the DR module. They build this node's DRConfig from SERVER_HOME/conf/ha.conf,
 * check whether an IP has a row in HADRNodeDetails or FOSNodeDetails, insert and look up
 * HADRNodeDetails rows, and keep a process-wide cache of NodeDetails keyed by IP. getNodeDetails
 * reads that cache first and falls back to DRController, so a node is served from memory only
 * after addNodeDetails has put it there. The cache is a ConcurrentHashMap, so threads can read and
 * write it without outside locking.
 */
package com.zoho.mickey.ha.dr;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;
import com.zoho.mickey.ha.dr.replication.DRReplication;

import java.io.IOException;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class DRUtil {

    /**
     * Lives for the whole process; the code here only puts or replaces entries and never removes
     * one.
     */
    private static final Map<String, NodeDetails> NODE_DETAILS = new ConcurrentHashMap<>();

    public static DRConfig getConfig() throws IOException {
        // A new DRConfig is read from disk on every call, so the next caller sees any edit to
        // ha.conf.
        return new DRConfig(Paths.get(AppResources.SERVER_HOME, "conf", "ha.conf").toFile()); //NO I18N
    }

    public static boolean isCurrentNodeConfiguredInDC(String ipaddr) throws DataAccessException {
        // The node counts as configured when DataAccess returns any HADRNodeDetails row matching
        // ipaddr on the IP column.
        return !DataAccess.get("HADRNodeDetails", new Criteria(new Column("HADRNodeDetails", "IP"), ipaddr, 0)).isEmpty(); //NO I18N
    }

    public static boolean isCurrentNodeConfiguredInFOS(String ipaddr) throws SQLException {
        // Plain SQL through RelationalAPI rather than DataAccess, with ipaddr bound as the only
        // parameter.
        return !RelationalAPI.getInstance().executeQuery("SELECT IP FROM FOSNodeDetails WHERE IP = ?", List.of(ipaddr)).isEmpty(); //NO I18N
    }

    /**
     * Adds the node's HADRNodeDetails row; its NODE_ID is generated.
     */
    public static void addDCNodeEntry(String ipaddr, boolean fosNode) throws DataAccessException {
        // The row count of 1 matches the single row added below; NODE_ID is not set here.
        InsertQueryImpl insertQuery = new InsertQueryImpl("HADRNodeDetails", 1); //NO I18N
        Row row = new Row("HADRNodeDetails"); //NO I18N
        row.set("IP", ipaddr); //NO I18N
        row.set("IS_FOS_NODE", fosNode); //NO I18N
        insertQuery.addRow(row);
        DataAccess.add(insertQuery);
    }

    /**
     * Returns -1 when the node has no HADRNodeDetails row.
     */
    public static int getNodeID(String ipaddr) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodeDetails")); //NO I18N
        selectQuery.addSelectColumn(new Column("HADRNodeDetails", "NODE_ID")); //NO I18N
        selectQuery.setCriteria(new Criteria(new Column("HADRNodeDetails", "IP"), ipaddr, 0)); //NO I18N
        // The stream is closed by try-with-resources. findFirst takes the first row the query
        // yields, so a stored NODE_ID of "7" gives 7, and no row gives -1.
        try (Stream<Record> recordStream = Records.query(selectQuery).stream()) {
            return recordStream.findFirst().map(record -> Integer.parseInt(record.getString("NODE_ID"))).orElse(-1); //NO I18N
        }
    }

    public static void addNodeDetails(String ipaddr, NodeDetails nodeDetails) {
        NODE_DETAILS.put(ipaddr, nodeDetails);
    }

    /**
     * A node missing from the cache is loaded from the database.
     */
    public static NodeDetails getNodeDetails(String ipaddr) {
        // A cache hit returns at once. On a miss, this method does not store what DRController
        // returns, so it keeps asking DRController until something calls addNodeDetails.
        NodeDetails nodeDetails = NODE_DETAILS.get(ipaddr);
        return nodeDetails != null ? nodeDetails : DRController.getNodeDetails(ipaddr);
    }

    /**
     * The installation directory is shared under its own folder's name.
     */
    public static String getShareName(String installationDir) {
        // "default" resolves to SERVER_HOME through getRemotePath, so with SERVER_HOME /opt/app
        // the result is "app", and "/srv/dr" gives "dr". A root path such as "/" has no file name,
        // and toString then throws NullPointerException.
        return Paths.get(DRReplication.getRemotePath(installationDir)).getFileName().toString();
    }
}

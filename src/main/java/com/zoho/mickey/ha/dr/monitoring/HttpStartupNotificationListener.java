/*
 * On a startup message, when http poll is enabled, records this node's HTTP port and protocol.
 * These come from the port.check and connect.protocol system properties and are stored as two
 * HADRNodeProperties rows. They are then stored in HttpHealthMonitor's static maps, so checks on
 * this address need no database lookup or initial wait.
 */
package com.zoho.mickey.ha.dr.monitoring;

import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.mfw.message.MessageListener;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.zoho.mickey.ha.dr.DRConfig;
import com.zoho.mickey.ha.dr.DRUtil;
import com.zoho.mickey.ha.dr.NodeAttributes;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * To receive startup event.
 */
public class HttpStartupNotificationListener implements MessageListener {

    private static final Logger LOGGER = Logger.getLogger(HttpStartupNotificationListener.class.getName());
    @Override
    public void onMessage(Object message) {
        LOGGER.log(Level.INFO, "Startup notification received. Updating Tomcat port and protocol in DB.");
        try {
            DRConfig config = DRUtil.getConfig();
            String ipaddr = config.getIpaddr();
            if ( ! config.isHttpPollEnabled() )
                return;
            int nodeID = DRUtil.getNodeID(ipaddr);
            String httpProtocol = System.getProperty("connect.protocol");
            String httpPort = System.getProperty("port.check");
            // Updates rows whose primary key already exists, so a restart overwrites the earlier
            // values instead of failing on duplicates.
            InsertQueryImpl insertQuery = new InsertQueryImpl("HADRNodeProperties", 2, InsertQueryImpl.Condition.ON_DUPLICATE_PK_UPDATE);
            Row portRow = new Row("HADRNodeProperties");
            portRow.set("NODE_ID", nodeID);
            portRow.set("KEY", NodeAttributes.HTTP_PORT.name());
            portRow.set("VALUE", httpPort);
            insertQuery.addRow(portRow);
            Row protocolRow = new Row("HADRNodeProperties");
            protocolRow.set("NODE_ID", nodeID);
            protocolRow.set("KEY", NodeAttributes.HTTP_PROTOCOL.name());
            protocolRow.set("VALUE", httpProtocol);
            insertQuery.addRow(protocolRow);
            DataAccess.add(insertQuery);
            // Reached only after the insert succeeds. Any exception in this block is logged below
            // and not passed to the caller, and the maps stay unchanged.
            HttpHealthMonitor.setHttpDetails(ipaddr, httpPort, httpProtocol);
        }
        catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception occurred while inserting http properties into DB.", exception);
        }
    }
}

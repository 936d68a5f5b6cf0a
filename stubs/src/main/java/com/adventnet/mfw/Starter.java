// Stand-in for the host server: does the host's part of one call into the module and prints what the
// module answers. Commands: fos IP [UNIQUE_ID] | startup | load | add IP INSTALL_DIR [USERNAME PASSWORD SHARE]
// | update IP KEY VALUE | get IP | health IP
package com.adventnet.mfw;

import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.zoho.mickey.ha.dr.DRController;
import com.zoho.mickey.ha.dr.DRException;
import com.zoho.mickey.ha.dr.DRUtil;
import com.zoho.mickey.ha.dr.NodeAttributes;
import com.zoho.mickey.ha.dr.NodeDetails;
import com.zoho.mickey.ha.dr.monitoring.HttpHealthMonitor;
import com.zoho.mickey.ha.dr.monitoring.HttpStartupNotificationListener;

public class Starter {

    public static void main(String[] args) throws Exception {
        try {
            switch (args[0]) {
                case "fos": // the failover module's part of the host
                    InsertQueryImpl insertQuery = new InsertQueryImpl("FOSNodeDetails", 1); //NO I18N
                    Row row = new Row("FOSNodeDetails"); //NO I18N
                    row.set("IP", args[1]); //NO I18N
                    row.set("UNIQUE_ID", args.length > 2 ? args[2] : null); //NO I18N
                    insertQuery.addRow(row);
                    DataAccess.add(insertQuery);
                    break;
                case "startup": // the server delivers this once it has started
                    new HttpStartupNotificationListener().onMessage("startup"); //NO I18N
                    break;
                case "load":
                    DRController.loadDCServerDetails();
                    break;
                case "add":
                    NodeDetails.Builder builder = NodeDetails.builder().installationDir(args[2]).useCredentials(args.length > 3);
                    if (args.length > 3) {
                        builder.username(args[3]).password(args[4].toCharArray()).shareName(args[5]);
                    }
                    DRController.addServerDetails(args[1], builder.build());
                    break;
                case "update":
                    DRController.updateNodeDetails(args[1], NodeAttributes.valueOf(args[2]), args[3]);
                    break;
                case "get":
                    NodeDetails nodeDetails = DRController.getNodeDetails(args[1]);
                    System.out.println("installationDir=" + nodeDetails.installationDir()); //NO I18N
                    System.out.println("useCredentials=" + nodeDetails.useCredentials()); //NO I18N
                    System.out.println("username=" + nodeDetails.username()); //NO I18N
                    System.out.println("shareName=" + nodeDetails.shareName()); //NO I18N
                    break;
                case "health":
                    HttpHealthMonitor monitor = new HttpHealthMonitor();
                    monitor.initialize(DRUtil.getConfig());
                    System.out.println(monitor.checkHealth(args[1]));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown command " + args[0]); //NO I18N
            }
        } catch (DRException exception) {
            System.err.println(exception.getErrorCode() + ": " + exception.getMessage());
            System.exit(1);
        }
    }
}

/*
 * Records disaster-recovery node details for the current server and its peer in the
 * HADRNodeProperties table, and mirrors them in the node cache held by DRUtil. loadDCServerDetails
 * finds the peer through FOSNodeDetails and pings it. It then pulls the peer's replication conf
 * into a temporary folder and builds NodeDetails for both nodes from that file and the local one.
 * It passes both to addServerDetails inside one new-transaction code block. addServerDetails makes
 * sure a DC node entry exists, checks credentials by mapping the share, inserts key/value rows and
 * then caches the result. updateNodeDetails and getNodeDetails change or reload rows and refresh
 * the same cache afterwards.
 */
package com.zoho.mickey.ha.dr;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.AppResources;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.api.CodeBlock;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;
import com.zoho.mickey.ha.dr.replication.DRReplication;
import com.zoho.toolkit.filesync.DefaultFileSynchronizer;
import com.zoho.toolkit.filesync.Result;
import com.zoho.toolkit.filesync.SyncAction;
import com.zoho.toolkit.filesync.configurations.FileSyncConfig;
import com.zoho.toolkit.filesync.configurations.SynchronizationBuilder;
import com.zoho.toolkit.filesync.internal.FileSynchronizer;
import com.zoho.toolkit.filesync.robocopy.RobocopyConfig;
import com.zoho.toolkit.filesync.robocopy.RobocopyLog;
import com.zoho.toolkit.filesync.robocopy.RobocopyUtility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;

/**
 * Stateless set of static helpers; all state lives in the database tables and the DRUtil cache.
 */
public class DRController {

    private static final Logger LOG = Logger.getLogger(DRController.class.getName());

    /**
     * Needs a peer row in FOSNodeDetails and a reachable peer. The file pulled from the peer
     * supplies the current node's details and the local replication properties supply the
     * partner's, so both nodes end up with rows.
     */
    public static void loadDCServerDetails() throws DRException {
        try {

            DRConfig drConfig =  DRUtil.getConfig();

            String ipaddr = drConfig.getIpaddr();

            // Node details are initialized before FOSNodeDetails is queried below.
            drConfig.initializeNodeDetails();
            // Looks up the node entries other than the current node (comparator 1 = not equal).
            DataObject dataObject = DataAccess.get("FOSNodeDetails", new Criteria(new Column("FOSNodeDetails", "IP"), ipaddr, 1));
            // An empty result means only the current node is registered, so there is no partner to
            // pull from.
            if(dataObject.isEmpty()){
                throw new DRException(DRErrorCode.PEER_SERVER_NOT_FOUND, "No other node is present in FOSNodeDetails table. Kindly enable HA or FOS for DC1 site before invoking this API.");
            }

            // If several other nodes exist, only the first returned IP is used as the partner.
            String partnerIP = (String) dataObject.getFirstValue("FOSNodeDetails", "IP");

            if(!ping(partnerIP)) {
                throw new DRException(DRErrorCode.FAILED_TO_PING_PEER_SERVER, "Failed to ping peer server. Kindly check if peer server is up.");
            }

            File haConf = drConfig.getConfFile();
            Properties haProps = FileUtils.readPropertyFile(haConf);

            // To read repl.conf file path from ha.conf
            File replConfFile;
            // Without a repl.conf entry the replication properties are read from ha.conf itself;
            // otherwise the entry is a path relative to SERVER_HOME.
            if (haProps.getProperty("repl.conf") == null) {
                replConfFile = haConf;
            } else {
                replConfFile = Paths.get(AppResources.SERVER_HOME, haProps.getProperty("repl.conf")).toFile();
            }

            Properties replProps = FileUtils.readPropertyFile(replConfFile);

            // File details
            Path ha_secondary_conf = Paths.get(AppResources.SERVER_HOME, "ha_secondary_conf", replConfFile.getName());

            // createDirectory makes only this one level, so SERVER_HOME must already exist.
            if(!Files.exists(ha_secondary_conf.getParent())){ //NO I18N
                Files.createDirectory(ha_secondary_conf.getParent());
            }

            String remoteInstallationDir = replProps.getProperty("repl.remoteinstallationDir", "default"); //NO I18N

            // Gives the conf file's path relative to the server home. For example, with home
            // /srv/app and conf /srv/app/conf/ha.conf this yields conf/ha.conf, and its parent
            // conf is appended to the peer's root on the next line.
            String remoteHAConf = Paths.get(AppResources.SERVER_HOME).toAbsolutePath().normalize().relativize(Paths.get(replConfFile.getAbsolutePath())).toString();

            String remotePath = Paths.get(DRReplication.getRemotePath(remoteInstallationDir), Paths.get(remoteHAConf).getParent().toString()).toString();

            // Connection settings for the pull come from the local replication properties,
            // addressed at the partner IP.
            FileSyncConfig fileSyncConfig = getFileSyncConfig(partnerIP, replProps);

            // Pulls only the conf file's name from the peer's matching folder into the local
            // temporary folder.
            SynchronizationBuilder synchronizationBuilder = SynchronizationBuilder.builder()
                    .fileSyncConfig(fileSyncConfig)
                    .sourcePath(remotePath) //NO I18N
                    .destinationPath(ha_secondary_conf.getParent().toAbsolutePath().normalize().toString())
                    .addFile(replConfFile.getName())
                    .syncAction(SyncAction.PULL)
                    .build();
            FileSynchronizer fileSynchronizer = new DefaultFileSynchronizer();
            Result result = fileSynchronizer.sync(synchronizationBuilder);
            // Any entry in the per-file result map is treated as a failed pull. The
            // RuntimeException is not one of the exceptions caught at the end of this method, so
            // it reaches the caller unwrapped.
            if(!result.getFileResultMap().isEmpty()){
                throw new RuntimeException("Exception occurred while pulling remote conf file."); //NO I18N
            }

            Properties secondaryProps = FileUtils.readPropertyFile(ha_secondary_conf.toFile());

            String secondaryPassword = secondaryProps.getProperty("repl.password"); //NO I18N
            // A missing repl.password becomes an empty char array rather than null, for both this
            // node and the partner below.
            NodeDetails currentServerNodeDetails = NodeDetails.builder()
                    .installationDir(secondaryProps.getProperty("repl.remoteinstallationDir", "Default")) //NO I18N
                    .useCredentials(Boolean.parseBoolean(secondaryProps.getProperty("repl.usecredentials", "false"))) //NO I18N
                    .username(secondaryProps.getProperty("repl.username")) //NO I18N
                    .password(secondaryPassword != null ? secondaryPassword.toCharArray() : "".toCharArray())
                    .shareName(secondaryProps.getProperty("repl.sharename")) //NO I18N
                    .build();

            String replPassword = replProps.getProperty("repl.password"); //NO I18N
            NodeDetails partnerServerNodeDetails = NodeDetails.builder()
                    .installationDir(replProps.getProperty("repl.remoteinstallationDir", "Default")) //NO I18N
                    .useCredentials(Boolean.parseBoolean(replProps.getProperty("repl.usecredentials", "false"))) //NO I18N
                    .username(replProps.getProperty("repl.username")) //NO I18N
                    .password(replPassword != null ? replPassword.toCharArray() : "".toCharArray())
                    .shareName(replProps.getProperty("repl.sharename")) //NO I18N
                    .build();

            // The temporary copy is removed before any database work. The folder is deleted
            // second, because Files.delete fails on a non-empty directory.
            Files.delete(ha_secondary_conf);
            Files.delete(ha_secondary_conf.getParent());

            try{
                // Both inserts run inside one code block opened with a new transaction. Any
                // exception from either call is reported as FAILED_TO_INSERT_DC_NODE_DETAILS.
                CodeBlock codeBlock = CodeBlock.newBlock().timeout(200).withNewTransaction();
                codeBlock.execute(() -> {
                    try {
                        addServerDetails(ipaddr, currentServerNodeDetails);
                        addServerDetails(partnerIP, partnerServerNodeDetails);
                    } catch (Throwable throwable) {
                        // addServerDetails throws the checked DRException, which the lambda cannot
                        // declare; it is rethrown unchanged.
                        throw sneakyThrow(throwable);
                    }
                });
            }catch (Exception exception){
                throw new DRException(DRErrorCode.FAILED_TO_INSERT_DC_NODE_DETAILS,"Exception occurred while inserting DC1 server's details in DB.", exception);
            }
        } catch (DataAccessException | IOException exception) {
            throw new DRException(DRErrorCode.MISCELLANEOUS_ERROR,"Exception occurred while inserting DC1 server's details in DB.", exception);
        }
    }

    public static void addServerDetails(@NonNull String ipaddr, @NonNull NodeDetails nodeDetails) throws DRException {

        try{

            // The new DC entry is flagged by whether the IP is already configured in FOS.
            if(!DRUtil.isCurrentNodeConfiguredInDC(ipaddr)) { // To add node entry if not present.
                if(DRUtil.isCurrentNodeConfiguredInFOS(ipaddr)){
                    DRUtil.addDCNodeEntry(ipaddr,true);
                }else {
                    DRUtil.addDCNodeEntry(ipaddr,false);
                }
            }

            // The node ID is read only after the entry above is guaranteed to exist.
            int nodeID = DRUtil.getNodeID(ipaddr);

            FileSyncConfig fileSyncConfig = DRReplication.getFileSyncConfig(ipaddr, nodeDetails);

            // The network drive is connected and then disconnected at once, only to prove the
            // credentials work. The original cause of a failure is not attached to the
            // DRException.
            if(nodeDetails.useCredentials()){
                try{
                    RobocopyUtility.connectToRemoteDrive(fileSyncConfig);
                    RobocopyUtility.disconnectFromNetworkDrive(fileSyncConfig);
                } catch (Exception exception){
                    throw new DRException(DRErrorCode.FAILED_TO_CONNECT_TO_SERVER,"Exception occurred while connecting to server :: ["+ipaddr+"]. Kindly check credentials.");
                }
            }

            // Five is the largest number of rows added: use-credentials, username, password, share
            // name and installation directory.
            InsertQueryImpl insertQuery = new InsertQueryImpl("HADRNodeProperties", 5); //NO I18N

            // The use-credentials row is always written, even when it is false, so readFromProps
            // can tell whether to look for credential keys.
            Row useCredentialsRow = new Row("HADRNodeProperties"); //NO I18N
            useCredentialsRow.set("NODE_ID", nodeID); //NO I18N
            useCredentialsRow.set("KEY", NodeAttributes.USE_CREDENTIALS.name());
            useCredentialsRow.set("VALUE", String.valueOf(nodeDetails.useCredentials())); //NO I18N
            insertQuery.addRow(useCredentialsRow);

            if(nodeDetails.useCredentials()) {

                Row usernameRow = new Row("HADRNodeProperties"); //NO I18N
                usernameRow.set("NODE_ID", nodeID); //NO I18N
                usernameRow.set("KEY", NodeAttributes.USERNAME.name());
                usernameRow.set("VALUE", nodeDetails.username()); //NO I18N
                insertQuery.addRow(usernameRow);

                Row passwordRow = new Row("HADRNodeProperties"); //NO I18N
                passwordRow.set("NODE_ID", nodeID); //NO I18N
                passwordRow.set("KEY", NodeAttributes.PASSWORD.name());
                // String.valueOf(char[]) builds a string from the array's characters, so the
                // stored value is the password text.
                passwordRow.set("VALUE", String.valueOf(nodeDetails.password())); //NO I18N
                insertQuery.addRow(passwordRow);

                Row shareNameRow = new Row("HADRNodeProperties"); //NO I18N
                shareNameRow.set("NODE_ID", nodeID); //NO I18N
                shareNameRow.set("KEY", NodeAttributes.SHARE_NAME.name());
                shareNameRow.set("VALUE", nodeDetails.shareName()); //NO I18N
                insertQuery.addRow(shareNameRow);
            }

            // Without an installation directory no row is written, and readFromProps then sets it
            // to null.
            if(nodeDetails.installationDir() != null ) {
                Row installationDirRow = new Row("HADRNodeProperties"); //NO I18N
                installationDirRow.set("NODE_ID", nodeID); //NO I18N
                installationDirRow.set("KEY", NodeAttributes.INSTALLATION_DIR.name());
                installationDirRow.set("VALUE", nodeDetails.installationDir()); //NO I18N
                insertQuery.addRow(installationDirRow);
            }
            // Insert failures get their own error code, distinct from the MISCELLANEOUS_ERROR used
            // for lookup and connection failures.
            try {
                DataAccess.add(insertQuery);
            } catch (Exception exception){
                throw new DRException(DRErrorCode.FAILED_TO_INSERT_NODE_DETAILS, "Exception occurred while trying to add node ["+ipaddr+"] properties to the table.", exception); //NO I18N

            }
            DRUtil.addNodeDetails(ipaddr,  nodeDetails);

        }catch(DataAccessException | IOException | SQLException exception){
            LOG.log(Level.SEVERE, "Exception occurred while trying to add node properties to the table."); //NO I18N
            throw new DRException(DRErrorCode.MISCELLANEOUS_ERROR,"Exception occurred while trying to add node ["+ipaddr+"] properties to the table.", exception); //NO I18N
        }
    }

    /**
     * Updates a single key's row, then rebuilds the cached NodeDetails with that one field
     * changed. Every failure, including a missing node or cache entry, is reported as
     * FAILED_TO_UPDATE_NODE_DETAILS.
     */
    public static  void updateNodeDetails(@NonNull String ipaddr, @NonNull NodeAttributes key, @NonNull String value) throws DRException {

        try{
            int nodeID = DRUtil.getNodeID(ipaddr);
            UpdateQuery updateQuery = new UpdateQueryImpl("HADRNodeProperties"); //NO I18N
            updateQuery.setUpdateColumn("VALUE", value);
            // Comparator 0 means equal; the row is matched on both node ID and key.
            updateQuery.setCriteria(new Criteria(new Column("HADRNodeProperties", "NODE_ID"), nodeID, 0)
                    .and(new Criteria(new Column("HADRNodeProperties", "KEY"), key.name(), 0))); //NO I18N
            // The database row is updated before the switch runs, so an unhandled key would still
            // change the table before the exception.
            DataAccess.update(updateQuery);

            // To update the cached node details too
            NodeDetails nodeDetails = DRUtil.getNodeDetails(ipaddr);
            NodeDetails.Builder nodeDetailsBuilder = nodeDetails.toBuilder();
            switch (key) {
                case USE_CREDENTIALS:
                    nodeDetailsBuilder.useCredentials(Boolean.parseBoolean(value));
                    break;
                case USERNAME:
                    nodeDetailsBuilder.username(value);
                    break;
                case PASSWORD:
                    nodeDetailsBuilder.password(value.toCharArray());
                    break;
                case SHARE_NAME:
                    nodeDetailsBuilder.shareName(value);
                    break;
                case INSTALLATION_DIR:
                    nodeDetailsBuilder.installationDir(value);
                    break;
                // Reached only if NodeAttributes gains a constant that this switch does not
                // handle.
                default:
                    throw new IllegalArgumentException("Invalid key for node properties.");
            }
            DRUtil.addNodeDetails(ipaddr, nodeDetailsBuilder.build());
        }catch(Exception exception){
            LOG.log(Level.SEVERE, "Exception occurred while trying to update node properties to the table."); //NO I18N
            throw new DRException(DRErrorCode.FAILED_TO_UPDATE_NODE_DETAILS,"Exception occurred while trying to update node ["+ipaddr+"] properties of key : ["+key+"]", exception); //NO I18N

        }
    }

    /**
     * Reads every key/value row of the node from the database and replaces the cached NodeDetails
     * with the result.
     */
    public static NodeDetails getNodeDetails(String ipaddr){
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodeProperties")); //NO I18N
        selectQuery.addSelectColumn(new Column("HADRNodeProperties", "KEY")); //NO I18N
        selectQuery.addSelectColumn(new Column("HADRNodeProperties", "VALUE")); //NO I18N
        selectQuery.setCriteria(new Criteria(new Column("HADRNodeProperties", "NODE_ID"), DRUtil.getNodeID(ipaddr), 0)); //NO I18N

        Map<String, String> props;
        try (Stream<Record> recordStream = Records.query(selectQuery).stream()) {
            // The merge function keeps the later value when a key appears twice. For example, two
            // USERNAME rows a then b give b.
            props = recordStream.collect(Collectors.toMap(k -> k.getString("KEY"), k -> k.getString("VALUE"), (k1, k2) -> k2, HashMap::new)); //NO I18N
        }
        NodeDetails nodeDetails = readFromProps(props);
        DRUtil.addNodeDetails(ipaddr, nodeDetails);
        return nodeDetails;
    }

    /**
     * Keys missing from the map read as null. A missing USE_CREDENTIALS parses as false, and in
     * that case username, password and share name are ignored even if present.
     */
    private static NodeDetails readFromProps(Map<String, String> props){
        NodeDetails.Builder nodeDetailsBuilder = NodeDetails.builder();
        boolean useCredentials = Boolean.parseBoolean(props.get(NodeAttributes.USE_CREDENTIALS.name()));
        nodeDetailsBuilder.useCredentials(useCredentials);
        if(useCredentials) {
            String password = props.get(NodeAttributes.PASSWORD.name());
            // A missing password leaves the builder's own default in place instead of setting
            // null.
            if(password != null){
                nodeDetailsBuilder.password(password.toCharArray());
            }

            nodeDetailsBuilder.username(props.get(NodeAttributes.USERNAME.name()));
            nodeDetailsBuilder.shareName(props.get(NodeAttributes.SHARE_NAME.name()));
        }

        nodeDetailsBuilder.installationDir(props.get(NodeAttributes.INSTALLATION_DIR.name()));

        return nodeDetailsBuilder.build();
    }

    /**
     * Builds the robocopy settings used to reach the given IP, from the repl.* properties.
     */
    private static FileSyncConfig getFileSyncConfig(String ipaddr, Properties replProps){

        boolean useCredentials = Boolean.valueOf(replProps.getProperty("repl.usecredentials", "false")); //NO I18N
        String sharename = replProps.getProperty("repl.sharename"); //NO I18N
        String username = replProps.getProperty("repl.username"); //NO I18N
        String password = replProps.getProperty("repl.password"); //NO I18N
        String remoteInstallationDir = replProps.getProperty("repl.remoteinstallationDir", "default"); //NO I18N

        FileSyncConfig.Builder builder = FileSyncConfig.builder().machineName(ipaddr);

        RobocopyConfig.Builder robocopyBuilder = RobocopyConfig.builder();

        robocopyBuilder.powershellScriptPath(String.valueOf(Paths.get(AppResources.SERVER_HOME, "bin"))); //NO I18N
        robocopyBuilder.requiresRobocopyLogging(RobocopyLog.BOTH);
        robocopyBuilder.useCredentials(useCredentials);
        // Defaults to 32 threads; a non-numeric value throws NumberFormatException.
        robocopyBuilder.multiThreadCount(Integer.parseInt(replProps.getProperty("repl.multithread.count", "32"))); //NO I18N

        if(useCredentials){
            // Credentials mode requires a password; the share name and username may still be null
            // here.
            if (password == null) {
                throw new IllegalStateException("Password is not specified when useCredentials is true."); //NO I18N
            }
            robocopyBuilder.shareName(sharename);
            robocopyBuilder.username(username);
            robocopyBuilder.password(password.toCharArray());
        }
        else{
            // Without a configured share name, it is derived from the remote installation directory.
            if(sharename == null){
                robocopyBuilder.shareName(DRUtil.getShareName(remoteInstallationDir));
            }else {
                robocopyBuilder.shareName(sharename);
            }
        }

        builder.config(robocopyBuilder.build());
        return builder.build();
    }

    /**
     * Sends one echo request with a 1000 ms wait, using Windows ping options. Any exit status
     * other than 0 counts as unreachable.
     */
    private static boolean ping(@NonNull String host) {

        final ProcessBuilder pb = new ProcessBuilder("ping", "-n", "1", "-w", "1000", host); //NO I18N
        int status = execute(pb);

        // if the status is 0 means ping was successful else failed.
        return status == 0;
    }

    /**
     * Runs the command from the server's bin directory and returns its exit value.
     */
    private static int execute(ProcessBuilder pb) {
        // The trailing separator does not change the directory File refers to.
        File file = new File(AppResources.SERVER_HOME+ File.separator+"bin"+ File.separator); //NO I18N
        pb.directory(file);
        Process p = null;
        try {
            p = pb.start();
            LOG.log(Level.FINER, "Command to be executed {0} ", pb.command()); //NO I18N

            // Reads the output of the subprocess before waiting for it.
            RelationalAPI.getInstance().getDBAdapter().getDBInitializer().dump(p);
            // waitFor runs only after the output has been consumed, so a full output pipe cannot
            // stall the child process.
            p.waitFor();
            return p.exitValue();
        }
        catch (Exception exp) {
            // Start, read and wait failures all become a RuntimeException, so ping throws rather
            // than returning false when the command cannot run.
            throw new RuntimeException("Error while executing the command [" +pb.command()+"]", exp);
        }
        finally {
            // The process is destroyed even after a normal exit; p stays null only if start itself
            // failed.
            if (p != null) {
                p.destroy();
            }
        }
    }

    // Rethrows a checked exception from inside a lambda without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // After erasure the cast is not checked at run time, so the original throwable propagates
        // with its real type.
        throw (T) thrown;
    }
}

package com.zoho.mickey.ha.dr.replication;

import com.adventnet.persistence.internal.AppResources;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ha.dr.DRUtil;
import com.zoho.mickey.ha.dr.NodeDetails;
import com.zoho.toolkit.filesync.configurations.FileSyncConfig;
import com.zoho.toolkit.filesync.robocopy.RobocopyConfig;
import com.zoho.toolkit.filesync.robocopy.RobocopyLog;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Properties;

public class DRReplication {

    /**
     * The partner's installation directory; "default", in any case, is the same directory as this
     * server's.
     */
    public static String getRemotePath(String installationDir) {
        return "default".equalsIgnoreCase(installationDir) ? AppResources.SERVER_HOME : installationDir; //NO I18N
    }

    /**
     * Builds the robocopy config that reaches ipaddr with that node's details. Without credentials,
     * a missing share name is derived from the node's installation directory.
     */
    public static FileSyncConfig getFileSyncConfig(String ipaddr, NodeDetails nodeDetails) throws IOException {
        // repl.* properties are in the file named by ha.conf's repl.conf, else in ha.conf itself.
        Properties haProps = DRUtil.getConfig().getProperties();
        String replConf = haProps.getProperty("repl.conf"); //NO I18N
        Properties replProps = replConf == null ? haProps : FileUtils.readPropertyFile(Paths.get(AppResources.SERVER_HOME, replConf).toFile());

        RobocopyConfig.Builder robocopyBuilder = RobocopyConfig.builder()
                .powershellScriptPath(String.valueOf(Paths.get(AppResources.SERVER_HOME, "bin"))) //NO I18N
                .requiresRobocopyLogging(RobocopyLog.BOTH)
                .useCredentials(nodeDetails.useCredentials())
                .multiThreadCount(Integer.parseInt(replProps.getProperty("repl.multithread.count", "32"))); //NO I18N
        if (nodeDetails.useCredentials()) {
            robocopyBuilder.shareName(nodeDetails.shareName()).username(nodeDetails.username()).password(nodeDetails.password());
        } else {
            robocopyBuilder.shareName(nodeDetails.shareName() != null ? nodeDetails.shareName() : DRUtil.getShareName(nodeDetails.installationDir()));
        }
        return FileSyncConfig.builder().machineName(ipaddr).config(robocopyBuilder.build()).build();
    }
}

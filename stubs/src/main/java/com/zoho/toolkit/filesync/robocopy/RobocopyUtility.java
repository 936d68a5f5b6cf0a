// Plain stand-in for signing in to the partner's network share: no share is mapped here, so it only
// refuses a sign-in that could not succeed and otherwise lets the caller go on.
package com.zoho.toolkit.filesync.robocopy;

import com.zoho.toolkit.filesync.configurations.FileSyncConfig;

import java.io.IOException;

public class RobocopyUtility {

    public static void connectToRemoteDrive(FileSyncConfig fileSyncConfig) throws IOException {
        RobocopyConfig config = fileSyncConfig.getConfig();
        if (config.getUsername() == null || config.getPassword() == null || config.getPassword().length == 0) {
            throw new IOException("Logon failure for \\\\" + fileSyncConfig.getMachineName() + "\\" + config.getShareName()); //NO I18N
        }
    }

    public static void disconnectFromNetworkDrive(FileSyncConfig fileSyncConfig) {
    }
}

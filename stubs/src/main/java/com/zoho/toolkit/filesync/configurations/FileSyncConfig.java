// Stand-in for the host's file-sync toolkit: the machine to sync with and how to reach it.
package com.zoho.toolkit.filesync.configurations;

import com.zoho.toolkit.filesync.robocopy.RobocopyConfig;
import lombok.Builder;
import lombok.Value;

@Value
@Builder(builderClassName = "Builder")
public class FileSyncConfig {
    String machineName;
    RobocopyConfig config;
}

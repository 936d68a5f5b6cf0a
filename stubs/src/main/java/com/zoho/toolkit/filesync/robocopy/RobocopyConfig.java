// Stand-in for the host's file-sync toolkit: the robocopy settings of a sync.
package com.zoho.toolkit.filesync.robocopy;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(builderClassName = "Builder")
public class RobocopyConfig {
    String powershellScriptPath;
    RobocopyLog requiresRobocopyLogging;
    boolean useCredentials;
    int multiThreadCount;
    String shareName;
    String username;
    char[] password;
}

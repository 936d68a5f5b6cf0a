package com.zoho.mickey.ha.dr;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * How a node is reached for replication: its installation directory and the share it is reached through.
 */
@Getter
@Accessors(fluent = true)
@Builder(toBuilder = true, builderClassName = "Builder")
public class NodeDetails {
    private final String installationDir;
    private final boolean useCredentials;
    private final String username;
    private final char[] password;
    private final String shareName;
}

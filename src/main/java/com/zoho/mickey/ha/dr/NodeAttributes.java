package com.zoho.mickey.ha.dr;

/**
 * The keys of a node's rows in HADRNodeProperties, stored by name().
 */
public enum NodeAttributes {
    USE_CREDENTIALS,
    USERNAME,
    PASSWORD,
    SHARE_NAME,
    INSTALLATION_DIR,
    HTTP_PORT,
    HTTP_PROTOCOL
}

// Stand-in for the host's file-sync toolkit: the direction of a sync.
package com.zoho.toolkit.filesync;

public enum SyncAction {
    PULL
}

// Stand-in for the host's file-sync toolkit: where robocopy logs.
package com.zoho.toolkit.filesync.robocopy;

public enum RobocopyLog {
    BOTH
}

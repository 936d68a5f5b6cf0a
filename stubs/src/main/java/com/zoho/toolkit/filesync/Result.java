// Stand-in for the host's file-sync toolkit: the outcome of a sync.
package com.zoho.toolkit.filesync;

import java.util.HashMap;
import java.util.Map;

public class Result {

    private final Map<String, String> fileResultMap = new HashMap<>();

    /** One entry for each file that failed: file name to reason. */
    public Map<String, String> getFileResultMap() {
        return fileResultMap;
    }
}

// Stand-in for the host's file-sync toolkit: what syncs files between two machines.
package com.zoho.toolkit.filesync.internal;

import com.zoho.toolkit.filesync.Result;
import com.zoho.toolkit.filesync.configurations.SynchronizationBuilder;

public interface FileSynchronizer {

    Result sync(SynchronizationBuilder synchronization);
}

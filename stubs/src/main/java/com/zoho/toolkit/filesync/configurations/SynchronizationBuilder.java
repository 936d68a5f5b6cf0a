// Stand-in for the host's file-sync toolkit: one sync of files between two folders.
package com.zoho.toolkit.filesync.configurations;

import com.zoho.toolkit.filesync.SyncAction;
import java.util.List;
import lombok.Builder;
import lombok.Singular;
import lombok.Value;

@Value
@Builder(builderClassName = "Builder")
public class SynchronizationBuilder {
    FileSyncConfig fileSyncConfig;
    String sourcePath;
    String destinationPath;
    @Singular("addFile")
    List<String> files;
    SyncAction syncAction;
}

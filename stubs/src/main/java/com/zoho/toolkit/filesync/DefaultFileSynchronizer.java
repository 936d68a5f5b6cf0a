// Stand-in for the host's file-sync toolkit, which copies through robocopy: the partner is reached on
// this machine, so the source path is read as a local path.
package com.zoho.toolkit.filesync;

import com.zoho.toolkit.filesync.configurations.SynchronizationBuilder;
import com.zoho.toolkit.filesync.internal.FileSynchronizer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class DefaultFileSynchronizer implements FileSynchronizer {

    /** PULL copies each file from the source path to the destination path, replacing an older copy. */
    @Override
    public Result sync(SynchronizationBuilder synchronization) {
        Result result = new Result();
        for (String file : synchronization.getFiles()) {
            try {
                Files.copy(Paths.get(synchronization.getSourcePath(), file), Paths.get(synchronization.getDestinationPath(), file), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException exception) {
                result.getFileResultMap().put(file, exception.toString());
            }
        }
        return result;
    }
}

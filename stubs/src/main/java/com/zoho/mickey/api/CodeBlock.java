// Stand-in for the host's transaction API: runs a block as one transaction on RelationalAPI's connection.
package com.zoho.mickey.api;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

public class CodeBlock {

    private int timeoutInSecs;

    public static CodeBlock newBlock() {
        return new CodeBlock();
    }

    public CodeBlock timeout(int timeoutInSecs) {
        this.timeoutInSecs = timeoutInSecs;
        return this;
    }

    /** The stand-in has one connection, so every block runs in a transaction of its own. */
    public CodeBlock withNewTransaction() {
        return this;
    }

    /** Commits when the block ends normally within the timeout; otherwise rolls back and rethrows. */
    public void execute(Runnable block) throws SQLException {
        Connection connection = RelationalAPI.getInstance().getConnection();
        connection.setAutoCommit(false);
        try {
            long start = System.nanoTime();
            block.run();
            if (System.nanoTime() - start > TimeUnit.SECONDS.toNanos(timeoutInSecs)) {
                throw new IllegalStateException("The transaction exceeded its timeout of " + timeoutInSecs + " seconds."); //NO I18N
            }
            connection.commit();
        } catch (Throwable throwable) {
            connection.rollback();
            throw throwable;
        } finally {
            connection.setAutoCommit(true);
        }
    }
}

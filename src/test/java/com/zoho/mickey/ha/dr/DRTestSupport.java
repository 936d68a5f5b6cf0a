/*
 * Shared helpers for the DR tests. reset empties HADRNodeProperties, HADRNodeDetails and
 * FOSNodeDetails and rewrites conf/ha.conf under SERVER_HOME. write creates a file together with
 * its parent folders, sql runs one parameterised update, and value reads one stored node
 * attribute.
 */
package com.zoho.mickey.ha.dr;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.internal.AppResources;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * The tests' SERVER_HOME, with this node's ha.conf, and the tables they use.
 */
public class DRTestSupport {

    public static final Path HOME = Paths.get(AppResources.SERVER_HOME);

    /** Empties the tables, since the database outlives a run, and writes this node's ha.conf. */
    public static void reset(String... haConf) throws Exception {
        for (String table : new String[] {"HADRNodeProperties", "HADRNodeDetails", "FOSNodeDetails"}) {
            sql("DELETE FROM " + table);
        }
        write(HOME.resolve("conf/ha.conf"), haConf);
        // bin is the folder DRReplication passes to robocopy as its PowerShell script path.
        Files.createDirectories(HOME.resolve("bin"));
    }

    public static void write(Path file, String... lines) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, Arrays.asList(lines));
    }

    public static void sql(String sql, Object... values) throws Exception {
        RelationalAPI.getInstance().executeUpdate(sql, Arrays.asList(values));
    }

    public static Object value(String ipaddr, NodeAttributes key) throws Exception {
        List<Object> values = Arrays.asList(DRUtil.getNodeID(ipaddr), key.name());
        // Takes the first row. With no stored value, get(0) throws IndexOutOfBoundsException, and
        // an IP without a row queries NODE_ID -1.
        return RelationalAPI.getInstance().executeQuery("SELECT VALUE FROM HADRNodeProperties WHERE NODE_ID = ? AND KEY = ?", values).get(0).get("VALUE");
    }
}

/*
 * Tests DRController against the database and against files under the test SERVER_HOME. Each test
 * starts from DRTestSupport.reset, whose ha.conf points repl.conf at conf/repl.conf. setUp also
 * writes a repl.conf for this node and one under a sibling partner-home, then registers only this
 * node in FOSNodeDetails. The load test shows that each node's details come from the other node's
 * repl.conf: this node's from partner-home's file, and the partner's from this node's. Failures
 * are compared by DRErrorCode through errorOf.
 */
package com.zoho.mickey.ha.dr;

import static com.zoho.mickey.ha.dr.DRTestSupport.HOME;
import static com.zoho.mickey.ha.dr.DRTestSupport.reset;
import static com.zoho.mickey.ha.dr.DRTestSupport.sql;
import static com.zoho.mickey.ha.dr.DRTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DRControllerTest {

    private static final String THIS_NODE = "127.0.0.1";
    private static final String PARTNER = "127.0.0.2";
    private static final String NEW_NODE = "127.0.0.3";
    /**
     * This node's repl.conf names this folder as the remote installation directory, and the
     * repl.conf read for this node lives here.
     */
    private static final Path PARTNER_HOME = HOME.resolveSibling("partner-home");

    @BeforeEach
    void setUp() throws Exception {
        reset("ipaddr=" + THIS_NODE, "repl.conf=conf/repl.conf");
        // This node's repl.conf describes the partner, without credentials.
        write(HOME.resolve("conf/repl.conf"), "repl.remoteinstallationDir=" + PARTNER_HOME, "repl.usecredentials=false");
        // The partner's repl.conf describes this node: the default directory, credentials
        // admin/secret and share node1, which the load test expects for THIS_NODE.
        write(PARTNER_HOME.resolve("conf/repl.conf"), "repl.remoteinstallationDir=default", "repl.usecredentials=true",
                "repl.username=admin", "repl.password=secret", "repl.sharename=node1");
        // This is the only FOS row, which loadFailsWithoutAPeer relies on; the tests that need a
        // peer insert PARTNER themselves.
        sql("INSERT INTO FOSNodeDetails (IP) VALUES (?)", THIS_NODE);
    }

    /**
     * Returns a builder rather than a NodeDetails, so a test can override one field, as the
     * refused-password test does, before build.
     */
    private static NodeDetails.Builder newNode() {
        return NodeDetails.builder().installationDir("/srv/dr").useCredentials(true).username("admin").password("secret".toCharArray()).shareName("dr");
    }

    private static DRErrorCode errorOf(org.junit.jupiter.api.function.Executable executable) {
        // Asserts that a DRException is thrown and returns its code for comparison.
        return assertThrows(DRException.class, executable).getErrorCode();
    }

    @Test
    void loadStoresEachNodeAsTheOtherNodesReplConfSays() throws Exception {
        sql("INSERT INTO FOSNodeDetails (IP) VALUES (?)", PARTNER);
        DRController.loadDCServerDetails();

        NodeDetails current = DRController.getNodeDetails(THIS_NODE);
        assertEquals("default", current.installationDir());
        assertTrue(current.useCredentials());
        assertEquals("admin", current.username());
        assertArrayEquals("secret".toCharArray(), current.password());
        assertEquals("node1", current.shareName());
        NodeDetails partner = DRController.getNodeDetails(PARTNER);
        assertEquals(PARTNER_HOME.toString(), partner.installationDir());
        assertFalse(partner.useCredentials());
        // Loading must not leave an ha_secondary_conf file under this node's home.
        assertFalse(Files.exists(HOME.resolve("ha_secondary_conf")));
    }

    @Test
    void loadFailsWithoutAPeer() {
        assertEquals(DRErrorCode.PEER_SERVER_NOT_FOUND, errorOf(DRController::loadDCServerDetails));
    }

    @Test
    void loadRollsBackThisNodeWhenThePartnersCredentialsAreRefused() throws Exception {
        sql("INSERT INTO FOSNodeDetails (IP) VALUES (?)", PARTNER);
        // Overwrites the repl.conf written in setUp with credentials whose password is empty.
        write(HOME.resolve("conf/repl.conf"), "repl.remoteinstallationDir=" + PARTNER_HOME, "repl.usecredentials=true",
                "repl.username=admin", "repl.password=");

        assertEquals(DRErrorCode.FAILED_TO_INSERT_DC_NODE_DETAILS, errorOf(DRController::loadDCServerDetails));
        // No HADRNodeDetails row for this node remains after the failure, so getNodeID gives -1.
        assertEquals(-1, DRUtil.getNodeID(THIS_NODE));
    }

    @Test
    void addStoresANewNodeOnceOnly() throws Exception {
        DRController.addServerDetails(NEW_NODE, newNode().build());

        assertTrue(DRUtil.isCurrentNodeConfiguredInDC(NEW_NODE));
        NodeDetails stored = DRController.getNodeDetails(NEW_NODE);
        assertEquals("/srv/dr", stored.installationDir());
        assertEquals("admin", stored.username());
        assertArrayEquals("secret".toCharArray(), stored.password());
        assertEquals("dr", stored.shareName());
        // Adding the same IP again fails with FAILED_TO_INSERT_NODE_DETAILS instead of replacing
        // the stored details.
        assertEquals(DRErrorCode.FAILED_TO_INSERT_NODE_DETAILS, errorOf(() -> DRController.addServerDetails(NEW_NODE, newNode().build())));
    }

    @Test
    void addFailsWhenTheShareRefusesTheCredentials() {
        // The same node as newNode, but with an empty password.
        NodeDetails refused = newNode().password(new char[0]).build();
        assertEquals(DRErrorCode.FAILED_TO_CONNECT_TO_SERVER, errorOf(() -> DRController.addServerDetails(NEW_NODE, refused)));
    }

    @Test
    void updateChangesTheStoredValueAndRejectsHttpKeys() throws Exception {
        DRController.addServerDetails(NEW_NODE, newNode().build());
        DRController.updateNodeDetails(NEW_NODE, NodeAttributes.INSTALLATION_DIR, "/srv/moved");

        assertEquals("/srv/moved", DRController.getNodeDetails(NEW_NODE).installationDir());
        // HTTP_PORT is refused by updateNodeDetails even though INSTALLATION_DIR just above was
        // accepted.
        assertEquals(DRErrorCode.FAILED_TO_UPDATE_NODE_DETAILS, errorOf(() -> DRController.updateNodeDetails(NEW_NODE, NodeAttributes.HTTP_PORT, "8080")));
    }

    @Test
    void getLeavesOutCredentialsThatAreNotUsed() throws Exception {
        // Writes the rows directly instead of through addServerDetails, so a username and password
        // sit in the table while USE_CREDENTIALS is false.
        DRUtil.addDCNodeEntry(NEW_NODE, false);
        int nodeID = DRUtil.getNodeID(NEW_NODE);
        for (String[] row : new String[][] {{"USE_CREDENTIALS", "false"}, {"USERNAME", "admin"}, {"PASSWORD", "secret"}, {"INSTALLATION_DIR", "/srv/dr"}}) {
            // Positional insert of node ID, attribute name and value, in the table's column order.
            sql("INSERT INTO HADRNodeProperties VALUES (?, ?, ?)", nodeID, row[0], row[1]);
        }

        NodeDetails stored = DRController.getNodeDetails(NEW_NODE);
        assertFalse(stored.useCredentials());
        // Both are stored, yet they come back null because USE_CREDENTIALS is false.
        assertNull(stored.username());
        assertNull(stored.password());
        assertEquals("/srv/dr", stored.installationDir());
    }
}

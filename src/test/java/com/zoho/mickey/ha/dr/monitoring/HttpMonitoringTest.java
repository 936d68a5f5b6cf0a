/*
 * Tests the HTTP side of DR monitoring with JDK HttpServer instances bound to loopback addresses.
 * setUp enables polling on path poll with interval 0 and three retries, and gives this node a
 * HADRNodeDetails row. startServer hands a port and protocol to HttpStartupNotificationListener
 * through the port.check and connect.protocol system properties, and the tests then read them back
 * as this node's HTTP_PORT and HTTP_PROTOCOL. checkHealth builds a fresh HttpHealthMonitor from
 * the current ha.conf and polls one IP, while each server records the uniqueID header it receives
 * in polls.
 */
package com.zoho.mickey.ha.dr.monitoring;

import static com.zoho.mickey.ha.dr.DRTestSupport.reset;
import static com.zoho.mickey.ha.dr.DRTestSupport.sql;
import static com.zoho.mickey.ha.dr.DRTestSupport.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zoho.mickey.ha.dr.DRUtil;
import com.zoho.mickey.ha.dr.NodeAttributes;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HttpMonitoringTest {

    private static final String THIS_NODE = "127.0.0.1";
    /**
     * Every server started by serve; tearDown stops them so their ports are freed between tests.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    /** The uniqueID header of each poll received, "" when it was not sent. */
    private final List<String> polls = new CopyOnWriteArrayList<>();

    @BeforeEach
    void setUp() throws Exception {
        // An interval of 0 with retrycount 3 makes DRConfig.getTotalPollTime 0 * 3 = 0 seconds, so
        // the retries do not wait.
        reset("ipaddr=" + THIS_NODE, "http.poll.enabled=true", "http.poll.URI=poll", "http.poll.interval=0", "http.poll.retrycount=3");
        DRUtil.addDCNodeEntry(THIS_NODE, false);
    }

    @AfterEach
    void tearDown() {
        servers.forEach(server -> server.stop(0));
    }

    private int serve(String ipaddr, int status) throws Exception {
        // Port 0 lets the OS pick a free port, which serve returns.
        HttpServer server = HttpServer.create(new InetSocketAddress(ipaddr, 0), 0);
        server.createContext("/poll", exchange -> {
            String uniqueID = exchange.getRequestHeaders().getFirst("uniqueID");
            // A missing header is recorded as "", so a list entry always stands for one poll.
            polls.add(uniqueID == null ? "" : uniqueID);
            // -1 sends no response body; each server answers with one fixed status.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    private static void startServer(Object port, String protocol) {
        // System properties are global to the JVM, so the next startServer call overwrites these
        // values.
        System.setProperty("port.check", String.valueOf(port));
        System.setProperty("connect.protocol", protocol);
        // Calling onMessage again with new properties stands in for a restart.
        new HttpStartupNotificationListener().onMessage("startup");
    }

    private static boolean checkHealth(String ipaddr) throws Exception {
        // A new monitor for each check, initialised from ha.conf as it stands at that moment.
        HttpHealthMonitor monitor = new HttpHealthMonitor();
        monitor.initialize(DRUtil.getConfig());
        return monitor.checkHealth(ipaddr);
    }

    @Test
    void startupStoresPortAndProtocolAndARestartReplacesThem() throws Exception {
        startServer(8443, "https");
        startServer(9090, "http");

        assertEquals("9090", value(THIS_NODE, NodeAttributes.HTTP_PORT));
        assertEquals("http", value(THIS_NODE, NodeAttributes.HTTP_PROTOCOL));
    }

    @Test
    void healthyOn200WithTheUniqueIDSent() throws Exception {
        // Gives this node the unique ID node-1, which the poll must send in its uniqueID header.
        sql("INSERT INTO FOSNodeDetails VALUES (?, ?)", THIS_NODE, "node-1");
        startServer(serve(THIS_NODE, 200), "http");

        assertTrue(checkHealth(THIS_NODE));
        assertEquals(List.of("node-1"), polls);
    }

    @Test
    void unhealthyAfterTheRetriesOn503AndA404Throws() throws Exception {
        startServer(serve(THIS_NODE, 503), "http");
        assertFalse(checkHealth(THIS_NODE));
        // One poll for each of the three retries set in setUp before the node is reported
        // unhealthy.
        assertEquals(3, polls.size());

        // A second start stores the port of a server that answers 404, and checkHealth turns that
        // into a RuntimeException rather than false.
        startServer(serve(THIS_NODE, 404), "http");
        assertThrows(RuntimeException.class, () -> checkHealth(THIS_NODE));
    }

    @Test
    void eachNodesOwnStoredPortIsPolled() throws Exception {
        for (String ipaddr : new String[] {"127.0.0.3", "127.0.0.4"}) {
            DRUtil.addDCNodeEntry(ipaddr, false);
            // Each node gets its own server and stored port, and this test never stores a port for
            // THIS_NODE, so the checks pass only by reading each node's own HTTP_PORT.
            sql("INSERT INTO HADRNodeProperties VALUES (?, ?, ?), (?, ?, ?)", DRUtil.getNodeID(ipaddr), "HTTP_PORT", String.valueOf(serve(ipaddr, 200)),
                    DRUtil.getNodeID(ipaddr), "HTTP_PROTOCOL", "http");
        }

        assertTrue(checkHealth("127.0.0.3"));
        assertTrue(checkHealth("127.0.0.4"));
    }
}

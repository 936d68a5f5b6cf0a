/*
 * Polls a peer node's HTTP endpoint to decide whether it is alive, retrying after connection
 * errors and 502, 503 or 504 replies before reporting it down. initialize must run first, because
 * checkHealth uses the URI, timeouts, interval and retry count it reads from the DR configuration
 * file. The port and protocol for each address come from two static maps shared by every instance.
 * The startup listener fills them through setHttpDetails(ipaddr, port, protocol). Otherwise the
 * first check reads them from the HADRNodeProperties table, falling back to 8080 and http.
 */
package com.zoho.mickey.ha.dr.monitoring;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.zoho.clustering.util.HttpMethod;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;
import com.zoho.mickey.ha.dr.DRConfig;
import com.zoho.mickey.ha.dr.DRUtil;
import com.zoho.mickey.ha.dr.NodeAttributes;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Verifies the health of a node using 'http poll'.
 */
public class HttpHealthMonitor
{
    private static final Logger LOG = Logger.getLogger(HttpHealthMonitor.class.getName());
    
    private String hostnameVerifierClassName;
    private String sslSocketFactoryClassName;
    private int httpPollConnTimeout;
    private int httpPollReadTimeout;
    private int httpPollIntervalInSecs;
    private int httpPollRetryCount;
    private String httpPollURI;
    private DRConfig drConfig;
    private static Map<String, String> serverVsPort = new HashMap<String, String>();
    private static Map<String, String> serverVsProtocol = new HashMap<String, String>();
    
    protected static String getPort(String ipaddr)
    {
        return serverVsPort.get(ipaddr);
    }
    
    protected static String getProtocol(String ipaddr)
    {
        return serverVsProtocol.get(ipaddr);
    }
    
    /**
     * When http poll is disabled, this returns at once and leaves every field unset, drConfig and
     * httpPollURI included. checkHealth therefore depends on poll being enabled.
     */
    public void initialize(DRConfig drConfig) throws IOException
    {
        if ( ! drConfig.isHttpPollEnabled() )
            return;
        
        this.drConfig = drConfig;
        
        Properties props = FileUtils.readPropertyFile(drConfig.getConfFile());
        
        httpPollURI = props.getProperty("http.poll.URI");
        if ( httpPollURI == null )
            throw new IllegalArgumentException ("The Mandatory property http.poll.URI is not configured or null");
        
        // Timeouts are passed unchanged to HttpMethod. The interval is in seconds and is
        // multiplied by 1000 before sleeping. A non-numeric value makes parseInt throw
        // NumberFormatException.
        httpPollConnTimeout = Integer.parseInt(props.getProperty("http.poll.conntimeout", "2000"));
        httpPollReadTimeout = Integer.parseInt(props.getProperty("http.poll.readtimeout", "2000"));
        httpPollIntervalInSecs = Integer.parseInt(props.getProperty("http.poll.interval", "90"));
        httpPollRetryCount = Integer.parseInt(props.getProperty("http.poll.retrycount", "3"));

        hostnameVerifierClassName = props.getProperty("http.poll.hostnameverifierclass");
        sslSocketFactoryClassName = props.getProperty("http.poll.sslsocketfactoryclass");
    }
    
    /**
     * Returns true on the first successful ping and false once httpPollRetryCount consecutive
     * pings fail, sleeping between attempts. With the defaults, three failures give two 90-second
     * sleeps before it returns false. A retry count of zero or less still allows one attempt,
     * since the count is checked only after a failure. A 4xx reply escapes as a RuntimeException.
     */
    public boolean checkHealth(String ipaddr) throws InterruptedException {
        String httpPort = getPort(ipaddr);
        String httpProtocol = getProtocol(ipaddr);
        // Initially, if port and protocol information are not available, then the information is fetched from the database.
        // If fetching from the database fails, then the default port and protocol are used instead.
        if ((httpPort == null) || (httpProtocol == null)) {
            // Waits for the total poll time before reading the details from the database
            Thread.sleep(drConfig.getTotalPollTime() * 1000L);
            // Found values land in the static maps, so later calls for this address skip the sleep
            // and the query.
            setHttpDetails(ipaddr);
            httpPort = getPort(ipaddr);
            httpProtocol = getProtocol(ipaddr);
            if ((httpPort == null) || (httpProtocol == null)){
                // Fallback values are kept only in locals, so the sleep and the lookup repeat on
                // every later call until both rows exist.
                httpPort = "8080";
                httpProtocol = "http";
            }
        }
        int consecutiveFailureCount = 0;
        boolean msgStatus = false;
        while (true)
        {
            if ( doHttpPing (ipaddr, httpProtocol, httpPort) )
            {
                consecutiveFailureCount = 0; //Resetting 'consecutiveFailureCount' as the message is successful.
                msgStatus = true;
                break;
            }
            consecutiveFailureCount++;
            if ( consecutiveFailureCount >= httpPollRetryCount )
            {
                LOG.log(Level.SEVERE, "The 'poll_url' is no longer responding.");
                break;
            }
            Thread.sleep(httpPollIntervalInSecs * 1000L);
        }
        return msgStatus;
    }
    
    protected static void setHttpDetails(String ipaddr, String port, String protocol){
        serverVsPort.put(ipaddr, port);
        serverVsProtocol.put(ipaddr, protocol);
    }
    
    /**
     * Reads this node's HTTP_PORT and HTTP_PROTOCOL rows and copies each VALUE into the matching
     * map. A missing row leaves that map entry as it was.
     */
    protected static void setHttpDetails(String ipaddr){
        int nodeID = DRUtil.getNodeID(ipaddr);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodeProperties"));
        selectQuery.addSelectColumn(new Column("HADRNodeProperties", "KEY"));
        selectQuery.addSelectColumn(new Column("HADRNodeProperties", "VALUE"));
        // comparator 0: equal, and with it comparator 8: in, in one criteria so that only this node's rows are read
        selectQuery.setCriteria(new Criteria(new Column("HADRNodeProperties", "NODE_ID"), nodeID, 0)
                .and(new Criteria(new Column("HADRNodeProperties", "KEY"), new String[] {NodeAttributes.HTTP_PORT.name(), NodeAttributes.HTTP_PROTOCOL.name()}, 8)));
        try (Stream<Record> recordStream = Records.query(selectQuery).stream()){
            recordStream.forEach((record) -> {
                if (record.getString("KEY").equals(NodeAttributes.HTTP_PORT.name())) {
                    serverVsPort.put(ipaddr, record.getString("VALUE"));

                } else if (record.getString("KEY").equals(NodeAttributes.HTTP_PROTOCOL.name())) {
                    serverVsProtocol.put(ipaddr, record.getString("VALUE"));
                }
            });
        }
    }
    
    private boolean doHttpPing(String ipaddr, String httpProtocol, String connectorPort)
    {
        String url = createURL(httpProtocol, ipaddr, connectorPort, httpPollURI) + "?message=statuscheck";
        HttpMethod httpMeth = new HttpMethod(url);
        httpMeth.setConnectionTimeout(httpPollConnTimeout);
        httpMeth.setReadTimeout(httpPollReadTimeout);
        httpMeth.setHostnameVerifierClassName(hostnameVerifierClassName);
        httpMeth.setSSLSocketFactory(sslSocketFactoryClassName);
        // Queried on every ping. When no row has a non-null UNIQUE_ID, the header is left out.
        final String uniqueId = getUniqueID();
        if (uniqueId != null)
        {
            httpMeth.setRequestHeader(new HashMap<String, String>() {{put("uniqueID", uniqueId);}});
        }
        int httpStatus;
        try
        {
            httpStatus = httpMeth.execute();
        }
        catch (IOException exp)
        {
            LOG.log(Level.WARNING, "IO ERROR. http_poll request. URL: {0}. Exception: {1}" , new Object[]{httpMeth.getURL(), exp.toString()});
            return false;
        }
        // A 4xx is treated as a wrong poll URL rather than an unhealthy peer, so it ends
        // checkHealth's retry loop by throwing.
        if (httpStatus >= 400 && httpStatus < 500)
        {
            throw new RuntimeException("HTTP ERROR [" + httpStatus + "]. http_poll request [" + httpMeth.getURL() + "]. Fix the http_poll url.");
        }
        // Every other status outside 400–499, including 500 and redirects, counts as healthy.
        if (httpStatus == 503 || httpStatus == 502 || httpStatus == 504)
        {
            LOG.log(Level.WARNING, "HTTP ERROR [{0}]. http_poll request. URL: {1}" , new Object[]{httpStatus, httpMeth.getURL()});
            return false;
        }
        return true;
    }

    /**
     * Adds a slash only when the URI lacks one, so both status and /status give :port/status.
     */
    private String createURL(String protocol, String peerIP, String connectorPort, String uriPart)
    {
        boolean uriStartWithSlash = uriPart.startsWith("/");
        String urlPart = protocol + "://" + peerIP + ":" + connectorPort;
        return uriStartWithSlash ? (urlPart + uriPart) : (urlPart + '/'+ uriPart);
    }
    
    /**
     * Returns the UNIQUE_ID of the first row where it is not null, or null when there is none. No
     * sort is set, so with several rows the choice follows query order.
     */
    private String getUniqueID()
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FOSNodeDetails"));
        selectQuery.addSelectColumn(Column.getColumn("FOSNodeDetails", "UNIQUE_ID"));
        // comparator 1: not equal
        selectQuery.setCriteria(new Criteria(Column.getColumn("FOSNodeDetails", "UNIQUE_ID"), null, 1));
        Record record;
        try (Stream<Record> recordStream = Records.query(selectQuery).stream())
        {
            record = recordStream.findFirst().orElse(null);
        }
        if (record != null)
        {
            return record.getString("UNIQUE_ID");
        }
        return null;
    }
}

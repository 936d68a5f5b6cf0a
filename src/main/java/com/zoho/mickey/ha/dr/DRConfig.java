package com.zoho.mickey.ha.dr;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.SelectQuery;
import com.zoho.framework.utils.FileUtils;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * This node's DR settings, read from its conf file.
 */
public class DRConfig {

    private final File confFile;
    private final Properties props;

    public DRConfig(File confFile) throws IOException {
        this.confFile = confFile;
        this.props = FileUtils.readPropertyFile(confFile);
    }

    public File getConfFile() {
        return confFile;
    }

    public Properties getProperties() {
        return props;
    }

    public String getIpaddr() {
        return props.getProperty("ipaddr"); //NO I18N
    }

    public boolean isHttpPollEnabled() {
        return Boolean.parseBoolean(props.getProperty("http.poll.enabled", "false")); //NO I18N
    }

    /**
     * The seconds one whole poll takes: the poll interval times the retry count.
     */
    public int getTotalPollTime() {
        return Integer.parseInt(props.getProperty("http.poll.interval", "90")) * Integer.parseInt(props.getProperty("http.poll.retrycount", "3")); //NO I18N
    }

    /**
     * Loads the stored details of every node in HADRNodeDetails into DRUtil's cache.
     */
    public void initializeNodeDetails() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HADRNodeDetails")); //NO I18N
        selectQuery.addSelectColumn(new Column("HADRNodeDetails", "IP")); //NO I18N
        for (Record record : Records.query(selectQuery)) {
            DRController.getNodeDetails(record.getString("IP")); //NO I18N
        }
    }
}

/* Stand-in for the framework's server settings: the NAT address and HTTPS port in the host's NATSettings table. */
package com.me.devicemanagement.framework.server.settings;

import host.Db;

import java.util.List;
import java.util.Properties;

public class ServerSettingsAPI {

    public Properties getNATConfigurationProperties() {
        Properties props = new Properties();
        List<Object[]> rows = Db.query("SELECT NAT_ADDRESS, NAT_HTTPS_PORT FROM NATSettings");
        if (!rows.isEmpty()) {
            props.put("NAT_ADDRESS", rows.get(0)[0]);
            props.put("NAT_HTTPS_PORT", rows.get(0)[1]);
        }
        return props;
    }
}

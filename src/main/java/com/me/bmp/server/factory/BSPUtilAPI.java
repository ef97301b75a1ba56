package com.me.bmp.server.factory;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.me.bmp.server.addons.BSPApplicationAddOnHandler;

import java.util.Iterator;
import java.util.Properties;

/** What the add-on handler asks of the module. */
public class BSPUtilAPI {

    /** The add-on was enabled: agents get a fresh bsp-meta.json. */
    public void addonStatusUpdated() throws Exception {
        BSPApplicationAddOnHandler.regenerateBSPMetaJSON();
    }

    /** The stored proxy-model integration (table BSPProxyIntegration, name to value); empty when there is none. */
    public Properties getIntegrationDetails() {
        Properties details = new Properties();
        try {
            for (Iterator<Row> rows = DataAccess.get("BSPProxyIntegration", null).getRows("BSPProxyIntegration"); rows.hasNext();) {
                Row row = rows.next();
                details.setProperty((String) row.get("PARAM_NAME"), (String) row.get("PARAM_VALUE"));
            }
        } catch (DataAccessException ex) {
            throw new IllegalStateException(ex);
        }
        return details;
    }

    /** Roles are read from the host's tables on every check, so nothing kept here needs refreshing. */
    public void handleRoles() {
    }
}

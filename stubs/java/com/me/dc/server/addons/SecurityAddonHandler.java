/* Stand-in for the framework's security add-on licensing: the licence grants no computers and no trial. */
package com.me.dc.server.addons;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

public class SecurityAddonHandler {

    /** Computers the licence allows for the add-on: none. */
    public int getLicensedResourceCountForAddon() {
        return 0;
    }

    /** Computers the add-on's trial leaves free: none, no trial is granted. */
    public Long[] getFreeComputers(String addonName) {
        return new Long[0];
    }

    /** Sets the AddOns rows of the data object to status 0. */
    public void disableAddon(DataObject addonsDO) throws DataAccessException {
        for (Iterator<Row> rows = addonsDO.getRows("AddOns"); rows.hasNext();) {
            Row row = rows.next();
            row.set("ADDON_STATUS", 0);
            addonsDO.updateRow(row);
        }
        DataAccess.update(addonsDO);
    }
}

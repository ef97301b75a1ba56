/* Stand-in for the framework's security add-on lookups on the AddOns table. */
package com.me.dc.server.addons.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

public class SecurityAddonHandlerUtil {

    public DataObject getAddonsDObyAddonName(String addonName) throws DataAccessException {
        return DataAccess.get("AddOns", new Criteria(Column.getColumn("AddOns", "ADD_ON_NAME"), addonName, QueryConstants.EQUAL));
    }

    /** True when the add-on has no row with a status other than 0. */
    public boolean isAddonDisabled(String addonName) throws DataAccessException {
        return getAddonsDObyAddonName(addonName).getRow("AddOns", new Criteria(Column.getColumn("AddOns", "ADDON_STATUS"), 0, QueryConstants.NOT_EQUAL)) == null;
    }
}

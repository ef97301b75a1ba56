/*
 * Gives transformers one shared instance whose lookup filters the ConfigSiteRel rows held in a
 * given DataObject by configuration item and gathers their SITE_ID values into a list.
 */
package com.me.bmp.server.transform;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.List;

/** Helpers shared by the DataObject to payload transformers. */
public class PayloadHandlerUtils {

    /**
     * Created eagerly when the class loads, so getInstance needs no null check or locking, and
     * every caller shares this one object.
     */
    private static final PayloadHandlerUtils INSTANCE = new PayloadHandlerUtils();

    public static PayloadHandlerUtils getInstance() {
        return INSTANCE;
    }

    /** The SITE_IDs that ConfigSiteRel links to the configuration item. */
    public List<Long> getSiteIds(DataObject dataObject, Long configDataItemId) throws DataAccessException {
        return DBUtil.getColumnValuesAsList(dataObject.getRows("ConfigSiteRel", new Criteria(Column.getColumn("ConfigSiteRel", "CONFIG_DATA_ITEM_ID"), configDataItemId, QueryConstants.EQUAL)), "SITE_ID");
    }
}

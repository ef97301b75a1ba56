package com.me.bmp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.api.common.APIException;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The module's shared helpers. */
public class BSPUtil {

    private static final BSPUtil INSTANCE = new BSPUtil();

    public static BSPUtil getInstance() {
        return INSTANCE;
    }

    /** The persistence handle the module reads and writes through. */
    public static com.adventnet.persistence.Persistence getPersistence() {
        return new com.adventnet.persistence.Persistence();
    }

    /** Runs one SQL statement, every value a parameter; the count of rows changed. */
    public static int executeUpdate(String sql, Object... params) throws com.adventnet.persistence.DataAccessException {
        try (java.sql.Connection connection = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            return statement.executeUpdate();
        } catch (java.sql.SQLException e) {
            throw new com.adventnet.persistence.DataAccessException("Update failed: " + sql, e);
        }
    }

    /** Throws DEVICE0001 naming the resources of the list that are not the current customer's. */
    public void validateDeviceCustomerMapping(List resourceIDs) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN)
                .and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL));
        DataObject dataObject = DataAccess.get("Resource", criteria);
        List unmapped = new ArrayList(resourceIDs);
        for (Iterator rows = dataObject.getRows("Resource"); rows.hasNext(); ) {
            unmapped.remove(((Row) rows.next()).get("RESOURCE_ID"));
        }
        if (!unmapped.isEmpty()) {
            throw new APIException("DEVICE0001", "Devices not found for this customer: " + unmapped);
        }
    }
}

package com.me.bmp.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.UUID;

import org.json.JSONObject;

/**
 * API keys of the BSP client, one per user, service and session (BSPAPIKeyInfo). A key whose
 * status is 103 must be regenerated before it is used again.
 */
public class APIAuthKeyHandler {

    private static final int KEY_ACTIVE = 101;
    // Every user's BSP client keys are given out under this one service.
    private static final Long BSP_CLIENT_SERVICE_ID = 1L;

    public static Long getBSPClientServiceID(Long userId) {
        return BSP_CLIENT_SERVICE_ID;
    }

    public String getApiKeyForLoginID(Long loginId, Long serviceId, String sessionId) throws SyMException, DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("BSPAPIKeyInfo", "USER_ID"), DMUserHandler.getUserID(loginId), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("BSPAPIKeyInfo", "SERVICE_ID"), serviceId, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("BSPAPIKeyInfo", "SESSION_ID"), sessionId, QueryConstants.EQUAL));
        return (String) DataAccess.get("BSPAPIKeyInfo", criteria).getFirstValue("BSPAPIKeyInfo", "API_KEY");
    }

    public JSONObject createAPIKey(JSONObject apiKeyProp) throws DataAccessException {
        Row row = new Row("BSPAPIKeyInfo");
        row.set("USER_ID", apiKeyProp.opt("USER_ID"));
        row.set("SERVICE_ID", apiKeyProp.opt("SERVICE_ID"));
        row.set("SESSION_ID", apiKeyProp.opt("SESSION_ID"));
        return saveWithNewKey(row, true);
    }

    /** The user and status of the key in API_KEY; empty when there is no such key. */
    public JSONObject getUserDetails(JSONObject requestJSON) throws DataAccessException {
        Row row = getKeyRow("API_KEY", requestJSON.get("API_KEY"));
        JSONObject details = new JSONObject();
        if (row != null) {
            details.put("USER_ID", row.get("USER_ID"));
            details.put("status_id", row.get("STATUS_ID"));
        }
        return details;
    }

    /** Gives the key of API_KEY_ID a new value and makes it active again. */
    public JSONObject regenerateAPIKey(JSONObject requestJSON) throws DataAccessException {
        return saveWithNewKey(getKeyRow("API_KEY_ID", requestJSON.get("API_KEY_ID")), false);
    }

    private JSONObject saveWithNewKey(Row row, boolean isNew) throws DataAccessException {
        row.set("API_KEY", UUID.randomUUID().toString());
        row.set("STATUS_ID", KEY_ACTIVE);
        DataObject dataObject = new WritableDataObject();
        if (isNew) {
            dataObject.addRow(row);
        } else {
            dataObject.updateRow(row);
        }
        DataAccess.update(dataObject);
        return new JSONObject().put("API_KEY", row.get("API_KEY")).put("API_KEY_ID", row.get("API_KEY_ID"));
    }

    private Row getKeyRow(String column, Object value) throws DataAccessException {
        return DataAccess.get("BSPAPIKeyInfo", new Criteria(Column.getColumn("BSPAPIKeyInfo", column), value, QueryConstants.EQUAL)).getFirstRow("BSPAPIKeyInfo");
    }
}

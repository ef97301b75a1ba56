/*
 * Records which API key was issued for a session by inserting one BSPSessionToAPIKey row per call,
 * built from the session_id and api_key strings.
 */
package com.me.bmp.server.session;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import org.json.JSONObject;

/**
 * Links API keys to the sessions they were given out for (BSPSessionToAPIKey).
 */
public class SessionAPIHandler {

    public void addAPIKeyForSession(JSONObject sessionAPIJSON) throws DataAccessException {
        Row row = new Row("BSPSessionToAPIKey");
        // getString throws JSONException when session_id or api_key is absent, so nothing is
        // written for an incomplete request.
        row.set("SESSION_ID", sessionAPIJSON.getString("session_id"));
        row.set("API_KEY", sessionAPIJSON.getString("api_key"));
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }
}

/*
 * Builds the managed-bookmark section of an Edge payload from a persistence DataObject.
 * BookmarkHandler reads the bookmark settings from that DataObject and converts them to a
 * Chrome-style configuration, while the bar switch is read straight from the global settings row.
 * Both values land, as strings, in one JSON object nested under the payload's own PayloadType key.
 */
package com.me.bmp.server.payload.chromium.edge;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.bmp.server.bookmarkmanager.BookmarkHandler;
import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromiumEdgeBookmarkPayload extends CommonPayload {
	
	JSONObject payload=new JSONObject();
	
	public ChromiumEdgeBookmarkPayload(String payloadVersion, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		
		super(payloadVersion,"CHROMIUM_EDGE_BOOKMARK_MANAGEMENT_PAYLOAD", payloadIdentifier, payloadDisplayName);
		
	}
	
	// adds the configured bookmarks under the payload type key
	public void addManagedBookmarkContent(DataObject dataObject) throws JSONException, DataAccessException{
		
		JSONObject jsonObject = new JSONObject();
		// getBookmarkSettings is given this wrapper object holding the DataObject under
		// data_object, not the DataObject itself.
		jsonObject.put("data_object", dataObject);
		BookmarkHandler bkhandler = new BookmarkHandler();
		JSONObject responsePayload = new JSONObject();
		
		// The converted configuration is serialised with toString, so the entry holds JSON text
		// rather than a nested object.
		responsePayload.put("EdgeManagedBookmarks", bkhandler.convertToChromeConfiguration(bkhandler.getBookmarkSettings(jsonObject)).toString());
		// A null BOOKMARK_BAR_ENABLED value would throw NullPointerException at toString.
		responsePayload.put("EdgeBookmarkBarEnabled", dataObject.getRow("BookmarkGlobalSettings").get("BOOKMARK_BAR_ENABLED").toString());
		// The section key is whatever PayloadType the payload JSON already holds; getString throws
		// JSONException if that key is absent.
		getPayloadJSON().put(this.getPayloadJSON().getString("PayloadType"), responsePayload);

	}
}

/*
 * Wraps the configured managed bookmarks in a JSON policy payload of type
 * CHROME_BOOKMARK_MANAGEMENT_PAYLOAD. addManagedBookmarkContent reads the bookmarks and the
 * bookmark bar flag from a data object and stores both as text under that type key.
 */
package com.me.bmp.server.payload.bookmarkmanager;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.bmp.server.bookmarkmanager.BookmarkHandler;
import com.me.bmp.server.payload.CommonPayload;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkPayload extends CommonPayload {

	public BookmarkPayload(String payloadVersion, String label, String payloadIdentifier, String payloadDisplayName) throws JSONException {
		super(payloadVersion, "CHROME_BOOKMARK_MANAGEMENT_PAYLOAD", payloadIdentifier, payloadDisplayName);
	}

	// adds the configured bookmarks (as JSON text) and the bookmark bar flag under the payload type key
	public void addManagedBookmarkContent(DataObject dataObject) throws JSONException, DataAccessException {
		JSONObject content = new JSONObject();
		content.put("ManagedBookmarks", new BookmarkHandler().getManagedBookmarks(dataObject).toString());
		// The data object needs a BookmarkGlobalSettings row with a non-null flag, because the
		// value is read through toString.
		content.put("BookmarkBarEnabled", dataObject.getRow("BookmarkGlobalSettings").get("BOOKMARK_BAR_ENABLED").toString());
		setPayloadContent(content);
	}
}

/*
 * Puts the managed bookmarks and the bookmark bar flag from a data object straight into the plist
 * dictionary, next to the Payload* keys, for the preference domain that the caller passes as
 * payloadType.
 */
package com.me.bmp.server.payload.bookmarkmanager;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.bmp.server.bookmarkmanager.BookmarkHandler;
import com.me.bmp.server.payload.IOSPayload;

/**
 * The managed bookmarks as a plist payload for the browser's preference domain (payloadType).
 */
public class MacBookmarkPayload extends IOSPayload {

	public MacBookmarkPayload(int payloadVersion, String payloadOrganization, String payloadIdentifier, String payloadDisplayName, String payloadType) {
		super(payloadVersion, payloadType, payloadOrganization, payloadIdentifier, payloadDisplayName);
	}

	public void addManagedBookmarkContent(DataObject dataObject) throws DataAccessException {
		// The bookmarks are stored through toList rather than toString, so the plist gets a
		// structured list instead of the text that the JSON payload carries.
		getPayloadDict().put("ManagedBookmarks", new BookmarkHandler().getManagedBookmarks(dataObject).toList());
		getPayloadDict().put("BookmarkBarEnabled", dataObject.getFirstValue("BookmarkGlobalSettings", "BOOKMARK_BAR_ENABLED"));
	}
}

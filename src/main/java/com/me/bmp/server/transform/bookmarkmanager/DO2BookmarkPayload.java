/*
 * Builds a bookmark payload from the first BookmarkConfigurations row of a data object, labelled
 * from its ConfigData row. The payload takes its bookmark content from the whole data object and
 * its UUID from the row's CONFIG_DATA_ITEM_ID. It returns null when no such row exists.
 */
package com.me.bmp.server.transform.bookmarkmanager;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.bookmarkmanager.BookmarkPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DO2BookmarkPayload {

	  public CommonPayload createPayload(DataObject dO) {
	      BookmarkPayload bPayload = null;
	      try {
	          Iterator<Row> rows = dO.getRows("BookmarkConfigurations");
              Row configDataRow = dO.getRow("ConfigData");
	          // Only the first row is used; any further BookmarkConfigurations rows are ignored.
	          if(rows.hasNext()) {
	              Row row = rows.next();
                   Long uuid=(Long)row.get("CONFIG_DATA_ITEM_ID");
                   String LABEL  = (String)configDataRow.get("LABEL");
                     
                   bPayload = new BookmarkPayload("1.0", LABEL, 
		              "com.me.bmp.server.payload.bookmarkmanager.BookmarkPayload", "Bookmark Management Payload");
                   
                   // The whole data object, not just this row, is handed to the payload for its
                   // bookmark content.
                   bPayload.addManagedBookmarkContent(dO);
                   bPayload.setPayloadUUID(uuid);
	          }
	      } catch(Exception e) {
	          Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2BookmarkPayload", e);
	      }
	      // Also null when any step throws; the exception is caught and logged.
	      return bPayload;
	  }
}

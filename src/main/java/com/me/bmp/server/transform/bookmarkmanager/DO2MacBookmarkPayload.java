/*
 * Builds a Mac bookmark payload when the data object holds any BookmarkConfigurations row. The
 * payload is named from the ConfigData label and typed through ConfigRetriever from the config id.
 * It is returned as a payload array, or as null when there is no row or a step throws.
 */
package com.me.bmp.server.transform.bookmarkmanager;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.config.ConfigRetriever;
import com.me.bmp.server.payload.IOSPayload;
import com.me.bmp.server.payload.bookmarkmanager.MacBookmarkPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DO2MacBookmarkPayload {

	  public IOSPayload[] createPayload(DataObject dO) {
	      MacBookmarkPayload bPayload = null;
	      try {
	          Iterator rows = dO.getRows("BookmarkConfigurations");
	          if(rows.hasNext()) {
	              Row configDataRow = dO.getFirstRow("ConfigData");
	              // A missing CONFIG_ID falls back to 0 and a missing LABEL to the empty string,
	              // so absent columns don't reach the casts as null.
	              int configId = configDataRow.get("CONFIG_ID")==null? 0:(int)configDataRow.get("CONFIG_ID");
                  String configname = configDataRow.get("LABEL")==null ? "" : (String)configDataRow.get("LABEL");
                  String type = ConfigRetriever.getPayloadForIOS(configId);
                  // The label is passed as both of the two name arguments.
                  bPayload =  new MacBookmarkPayload(1,"MDM",configname,configname,type);
                  bPayload.addManagedBookmarkContent(dO);
	          }
	      } catch(Exception e) {
	          Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2MacBookmarkPayload",e);
	      }
	      return bPayload == null ? null : bPayload.getPayloadArray();
	  }
}

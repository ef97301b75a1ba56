/*
 * Builds a Chrome proxy settings payload from each ChromeProxySettings row. It takes the bypass
 * list, mode, PAC URL and server from the row and the label from the ConfigData row. Only non-null
 * values are set; the content is then finalised and the row's CONFIG_DATA_ITEM_ID becomes the
 * payload UUID. A new payload is made per row, so the last row's payload is returned, or null when
 * there are no rows.
 */
package com.me.bmp.server.transform.chrome;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.chrome.ChromeProxyPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DO2ChromeProxyPayload {
	/*Create New payload for chrome Proxy Settings*/
	  public CommonPayload createPayload(DataObject dO) {
		  ChromeProxyPayload chromeProxyPayload = null;
	      try {
	          Iterator rows = dO.getRows("ChromeProxySettings");
	          Row configDataRow = dO.getRow("ConfigData");
	          while (rows.hasNext()) {
	              Row row = (Row) rows.next();
	              Long uuid = (Long) row.get("CONFIG_DATA_ITEM_ID");
	              // PROXY_BYPASS_LIST is read as a Long rather than as text and is passed on in
	              // that form.
	              Long proxyBypassList = (Long) row.get("PROXY_BYPASS_LIST");
	              String proxyMode = (String) row.get("PROXY_MODE");
	              String proxyPacUrl = (String) row.get("PROXY_PAC_URL");
	              String proxyServer = (String) row.get("PROXY_SERVER");
	              String LABEL = (String) configDataRow.get("LABEL");
	              chromeProxyPayload = new ChromeProxyPayload("1.0", LABEL,
	            		  "com.me.bmp.server.payload.chrome.ChromeProxyPayload", "Proxy Payload");
	              // A null column means the corresponding setter is never called for this row.
	              if(proxyBypassList!=null) {
	            	  chromeProxyPayload.setProxyBypassList(proxyBypassList);
	              }
	              if(proxyMode!=null) {
	            	  chromeProxyPayload.setProxyMode(proxyMode);
	              }
	              if(proxyPacUrl!=null) {
	            	  chromeProxyPayload.setProxyPacUrl(proxyPacUrl);
	              }
	              if(proxyServer!=null) {
	            	  chromeProxyPayload.setProxyServer(proxyServer);
	              }
	              // This runs only after every optional value has been set.
	              chromeProxyPayload.setPayloadContent();
	              
	              chromeProxyPayload.setPayloadUUID(uuid);
	          }
	      } catch (Exception e) {
	          // The failure is logged, and whatever payload already existed, possibly null, is
	          // returned.
	          Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2ChromeProxyPayload", e);
	      }
	      return chromeProxyPayload;
	  }
}

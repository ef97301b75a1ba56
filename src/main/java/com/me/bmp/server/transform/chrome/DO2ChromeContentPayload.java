/*
 * Copies Chrome content-setting columns from ChromeContentRestriction rows into a content
 * restriction payload labelled from ConfigData. These cover cookies, JavaScript, geolocation,
 * images, notifications, pop-ups, the Bluetooth guard and audio and video capture. Each row builds
 * a fresh payload, sets only its non-null values, then finalises the content and sets the UUID.
 * The last row's payload is returned, or null when there are no rows or a failure occurs before
 * the first payload is built.
 */
package com.me.bmp.server.transform.chrome;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.chrome.ChromeContentPayload;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DO2ChromeContentPayload {
	public CommonPayload createPayload(DataObject dO) {
		ChromeContentPayload chromeContentPayload = null;
		try {
			Iterator rows = dO.getRows("ChromeContentRestriction");
			Row configDataRow = dO.getRow("ConfigData");
			// Each iteration replaces the previous payload, so with several rows only the last
			// row's settings survive.
			while (rows.hasNext()) {
				Row row = (Row) rows.next();

				Long uuid = (Long) row.get("CONFIG_DATA_ITEM_ID");

				Integer cookiesSettings = (Integer) row.get("DEFAULT_COOKIES_SETTING");

				Integer javaScriptSettings = (Integer) row.get("DEFAULT_JAVASCRIPT_SETTING");
				Integer geolocationSettings = (Integer) row.get("DEFAULT_GEOLOCATION_SETTING");
				Integer defaultImageSettings = (Integer) row.get("DEFAULT_IMAGES_SETTING");
				Integer defaultNotificationSettings = (Integer) row.get("DEFAULT_NOTIFICATIONS_SETTING");
				Integer defaultPopUpsSettings = (Integer) row.get("DEFAULT_POPUPS_SETTING");
				Integer defaultBluetoothGuard = (Integer) row.get("DEFAULT_WEB_BLUETOOTH_GUARD_SETTING");
				
				Integer audioCapture = (Integer)row.get("AUDIO_CAPTURE_ALLOWED");
				Integer videoCapture = (Integer)row.get("VIDEO_CAPTURE_ALLOWED");
				
				// The label comes from the single ConfigData row and is the same for every
				// restriction row.
				String LABEL = (String) configDataRow.get("LABEL");

				chromeContentPayload = new ChromeContentPayload("1.0", LABEL,"com.me.bmp.server.payload.chrome.ChromeContentPayload", "Content Restriction Payload");

				// Columns left null are not passed on; the matching setter is simply never called
				// for this row.
				if(cookiesSettings!=null) {
					chromeContentPayload.setCookiesSettings(cookiesSettings);
				}
				if(javaScriptSettings!=null) {
					chromeContentPayload.setJavaScriptSettings(javaScriptSettings);
				}
				if(geolocationSettings!=null) {
					chromeContentPayload.setGeolocationSettings(geolocationSettings);
				}
				if(defaultImageSettings!=null) {
					chromeContentPayload.setImageSettings(defaultImageSettings);
				}
				if(defaultNotificationSettings!=null) {
					chromeContentPayload.setNotificationSettings(defaultNotificationSettings);
				}
				if(defaultPopUpsSettings!=null) {
					chromeContentPayload.setDefaultPopUpsSettings(defaultPopUpsSettings);
				}
				if(defaultBluetoothGuard!=null) {
					chromeContentPayload.setDefaultBluetoothGuard(defaultBluetoothGuard);
				}
				if(audioCapture!=null) {
				    chromeContentPayload.setAudioCapture(audioCapture);
				}
				if(videoCapture!=null) {
				    chromeContentPayload.setVideoCapture(videoCapture);
				}
				
				// This is called only once every available value has been set on the payload.
				chromeContentPayload.setPayloadContent();
				chromeContentPayload.setPayloadUUID(uuid);
			}
		} catch (Exception e) {
			Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2ChromeContentPayload", e);
		}
		return chromeContentPayload;
	}
}

/*
 * Builds store URLs for an extension id by substituting it into fixed templates for the Chrome
 * update service, the Edge add-ons product-details endpoint and its insider fallback, and Firefox
 * add-on downloads.
 */
package com.me.bmp.server.extension.crxdownloader;

public class CrxDownloaderObject {

    /**
     * This template's placeholder is $APPID$, while the other three use $APP_ID$.
     */
    private static final String CHROME_CRX_URL = "https://clients2.google.com/service/update2/crx?response=redirect&acceptformat=crx3&prodversion=32.0&x=id%3D$APPID$%26installsource%3Dondemand%26uc";

    private static final String CHROMIUM_EDGE_EXTENSION_JSON_URL = "https://microsoftedge.microsoft.com/addons/getproductdetailsbycrxid/$APP_ID$?hl=en-US&gl=IN";
    private static final String CHROMIUM_EDGE_EXTENSION_JSON_FALLBACK_URL = "https://microsoftedge.microsoft.com/insider-addons/getproductdetails/$APP_ID$?hl=en-US&gl=US";
    private static final String FIREFOX_XPI_URL = "https://addons.mozilla.org/firefox/downloads/latest/$APP_ID$/latest.xpi";

    public String getChromeCrxUrl(String appId) {
        return CHROME_CRX_URL.replace("$APPID$", appId);
    }

    public String getChromiumEdgeExtensionJsonUrl(String appId) {
        // Only the two Edge builders trim the id, so " abc " gives
        // .../getproductdetailsbycrxid/abc?hl=en-US&gl=IN. A null id throws NullPointerException
        // in every builder.
        return CHROMIUM_EDGE_EXTENSION_JSON_URL.replace("$APP_ID$", appId.trim());
    }
    
    public String getChromiumEdgeExtensionJsonFallBackUrl(String appId) {
        return CHROMIUM_EDGE_EXTENSION_JSON_FALLBACK_URL.replace("$APP_ID$", appId.trim());
    }
    
    public String getFirefoxXpiUrl(String appId) {
        return FIREFOX_XPI_URL.replace("$APP_ID$", appId);
    }
}

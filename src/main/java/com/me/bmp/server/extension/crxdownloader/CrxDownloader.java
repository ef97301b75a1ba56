/*
 * Fetches browser extension packages and store metadata into local files or in-memory JSON, and
 * turns every failed fetch into an APIException that carries an HTTP status and a message key.
 * URLs come from CrxDownloaderObject templates filled with the app id. File downloads go through
 * DownloadManager, and metadata requests go through SyMUtil.executeDMHttpRequest. The details
 * JSONObject is shared state: callers supply keys such as app_id, type, path and dest_path, and
 * the methods write back crx_path, xpi_url, collection_path, dest_path and img_file. For Edge,
 * downloadEdgeExtensionJson must run first, because the manifest and thumbnail steps read
 * extensionDetail from the same ExtensionRepoDetailObject.
 */
package com.me.bmp.server.extension.crxdownloader;

import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.extension.ExtensionHandler;
import com.me.bmp.server.extension.ExtensionRepoDetailObject;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.downloadmgr.SSLValidationType;
import com.me.devicemanagement.framework.server.httpclient.DMHttpRequest;
import com.me.devicemanagement.framework.server.httpclient.DMHttpResponse;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CrxDownloader {

    /**
     * Named logger, the same name that CrxHandler logs to.
     */
    private Logger logger = Logger.getLogger("BMPConfigurationLogger");

    /**
     * Downloads the Chrome Web Store CRX for the app id into crx_path.
     *
     * @param details
     */
    public void downloadCrx(JSONObject details) {
        String appId = "";
        String link = "";
        // optString yields an empty string when app_id is absent instead of throwing, whereas
        // crx_path below is read with getString and throws JSONException if missing.
        appId = details.optString("app_id");
        link = new CrxDownloaderObject().getChromeCrxUrl(appId);
        DownloadStatus status = DownloadManager.getInstance().downloadFile(link, details.getString("crx_path"), new SSLValidationType[0]);
        int downloadStatus = status.getStatus();
        // Status 0 means success. 404 and 10008 map to NOT_FOUND with different message keys, and
        // any other nonzero status falls through to EXPECTATION_FAILED. These two checks must stay
        // before the generic one, or both codes would be reported as EXPECTATION_FAILED.
        if (downloadStatus == 404) {
            throw new APIException(Response.Status.NOT_FOUND, null, "bmp.extension.error.checkid");
        }
        if (downloadStatus == 10008) {
           throw new APIException(Response.Status.NOT_FOUND, null, "bmp.extension.error.check.webstoreaccess");
        }

        if (downloadStatus != 0) {
            throw new APIException(Response.Status.EXPECTATION_FAILED, null, "bmp.api.error.DownloadError");
        }
    }

    public void downloadXPI(JSONObject details) throws Exception {
        String appId = "";
        String crxPath = "";
        String crxFilename = "";
        String link = "";
        try {
            String type = details.getString("type");
            // Only web_store entries, matched case-insensitively, resolve a link, and their
            // xpi_url may hold either a full download URL or a bare add-on id.
            if (type.equalsIgnoreCase("web_store")) {
                link = details.getString("xpi_url");
                if (!link.startsWith("https://addons.mozilla.org/") && !link.startsWith("https://downloads.vendor-cdn.example/")) {//link is not xpi url ...so get xpi url using app id
                    appId = details.getString("xpi_url");
                    link = new CrxDownloaderObject().getFirefoxXpiUrl(appId);
                    details.put("xpi_url", link);
                }
            }
            crxPath = details.getString("dest_path");
            // The file is always named extension.xpi inside dest_path and is stored under
            // crx_path, the key preprocessCRX falls back to when crx_file_path is absent.
            crxFilename = crxPath + File.separator + "extension.xpi";
            details.put("crx_path", crxFilename);
        } catch (JSONException ex) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, null, ex);
            throw ex;
        }

        DownloadStatus status = DownloadManager.getInstance().downloadFile(link, crxFilename, new SSLValidationType[0]);
        // Unlike downloadCrx, any non-404 failure here, including 10008, becomes BAD_REQUEST.
        if (status.getStatus() != 0) {
            if (status.getStatus() == 404) {
                throw new APIException(Response.Status.NOT_FOUND, null, "bmp.extension.error.checkid");
            } else {
                throw new APIException(Response.Status.BAD_REQUEST, null, "bmp.extension.crx.download.error");
            }
        }
    }

    /**
     * DownloadEDGEExtensionJson from the Edge repository
     *
     * @param details
     */
    public void downloadEdgeExtensionJson(JSONObject details, ExtensionRepoDetailObject extensionRepoDetailObject) throws JSONException  {
        DMHttpRequest dmHttpRequest;
        String appId = details.optString("app_id");
        String link = new CrxDownloaderObject().getChromiumEdgeExtensionJsonUrl(appId);
        dmHttpRequest = new DMHttpRequest();
        dmHttpRequest.url = link;
        dmHttpRequest.method = "GET";
        try {
            // executeDMHttpRequest throws APIException for HTTP errors, empty bodies and the
            // store-access error code, so this catch sees every failed lookup it reports.
            extensionRepoDetailObject.extensionDetail = executeDMHttpRequest(dmHttpRequest);
        } catch(APIException ex) {
            Response.Status errorCode = ex.getHttpStatus();
            // Only NOT_FOUND triggers the insider-repository retry, and any other status is
            // rethrown unchanged. Errors from the fallback propagate directly, so a second 404
            // reaches the caller as NOT_FOUND.
            if(errorCode != Response.Status.NOT_FOUND) {
                throw ex;
            }
            downloadEdgeExtensionJsonFallBackMethod(details, extensionRepoDetailObject);
        }
    }

    //Called when the extension is not found in the main repo; looks it up in the insider repo
    private void downloadEdgeExtensionJsonFallBackMethod(JSONObject details, ExtensionRepoDetailObject extensionRepoDetailObject) throws JSONException {
        String appId = details.optString("app_id");
        // Same GET as the primary lookup but against the insider template, which also trims the
        // id. The result overwrites extensionDetail.
        String link = new CrxDownloaderObject().getChromiumEdgeExtensionJsonFallBackUrl(appId);
        DMHttpRequest dmHttpRequest = new DMHttpRequest();
        dmHttpRequest.url = link;
        dmHttpRequest.method = "GET";
        extensionRepoDetailObject.extensionDetail = executeDMHttpRequest(dmHttpRequest);
    }

    /**
     * Download manifest.json from the Edge repository
     *
     * @param details
     */
    public void downloadEdgeManifestJson(JSONObject details, ExtensionRepoDetailObject extensionRepoDetailObject) throws Exception {
        try {
            String type = details.getString("type");
            DMHttpRequest dmHttpRequest;
            // extensionDetail must already be set by downloadEdgeExtensionJson. It is only used
            // for web_store entries, so other types return without touching manifestJSON.
            JSONObject extensionDetail = extensionRepoDetailObject.extensionDetail;
            if (type.equalsIgnoreCase("web_store")) {
                if(extensionDetail==null)
                {
                    logger.log(Level.SEVERE,"*** Unable to get Extension Manifest Data as Extension Detail JSON is null *** \n");
                    throw new Exception("Extension Detail JSON is null");
                }
                // A non-blank manifestUrl takes priority and is fetched over HTTP. Otherwise an
                // inline manifest string is parsed, and if neither exists the call fails with a
                // plain Exception.
                if (extensionDetail.has("manifestUrl") && !extensionDetail.getString("manifestUrl").trim().isEmpty()) 
                {
                    String link = extensionDetail.getString("manifestUrl");
                    dmHttpRequest = new DMHttpRequest();
                    dmHttpRequest.method =  "GET";
                    dmHttpRequest.url = link;

                    extensionRepoDetailObject.manifestJSON = executeDMHttpRequest(dmHttpRequest);
                } 
                else if(extensionDetail.has("manifest")) 
                {
                    extensionRepoDetailObject.manifestJSON = new com.me.bmp.util.JSONObject(extensionDetail.getString("manifest"));
                } else 
                {
                    logger.log(Level.SEVERE,"*** Unable to get Extension Manifest *** Printing extension Detail JSON *** \n {0}", extensionDetail);
                    throw new Exception("Extension Manifest is not available");
                }
            }
        } catch (JSONException ex) {
            // Only JSONException is logged here. The plain Exceptions above and APIException from
            // the request pass through without this log entry.
            logger.log(Level.SEVERE, "Exception Occurred!!!", ex);
            throw ex;
        }
    }

    public void downloadEdgeThumbNail(JSONObject details, ExtensionRepoDetailObject extensionRepoDetailObject) throws Exception {
        String crxPath = "";
        String thumbnail = "";
        String link = "";
        // extensionDetail must be non-null here. The null default lets a missing thumbnail key be
        // told apart from a present one.
        link = extensionRepoDetailObject.extensionDetail.optString("thumbnail", null);
        if (link != null && link.startsWith("//")) {
            link = "http:" + link;
        } else if (link != null && !link.isEmpty()) {
            //continue downloading
        } else {
            logger.log(Level.SEVERE, " ** Extension image not available **");
            return;
        }
        // collection_path joins path with the value ExtensionHandler.addPackage returns for
        // details, and dest_path mirrors it so the icon lands in that folder. Both keys are
        // written before the download, so they stay set even if it fails.
        details.put("collection_path", details.getString("path") + File.separator + new ExtensionHandler().addPackage(details));
        details.put("dest_path", details.getString("collection_path"));
        crxPath = details.getString("dest_path");
        thumbnail = crxPath + File.separator + "icon.png";

        int status = downloadFile(link, thumbnail);

        logger.log(Level.INFO, " *** Download status for image download is *** {0}", status);
        // downloadFile returns 0 or throws, so whenever this line is reached img_file is set to
        // the bare file name, here always icon.png.
        if (status == 0) {
            String imageFile = thumbnail.substring(thumbnail.lastIndexOf(File.separator) + 1, thumbnail.length());
            details.put("img_file", imageFile);
        }
    }

    /**
     * Runs one DownloadManager download and returns 0 on success. 404 and 10008 map to NOT_FOUND
     * as in downloadCrx, while any other nonzero status is logged and raised as APIException with
     * code GENERIC0005.
     */
    private Integer downloadFile(String url, String fileName) {
        DownloadStatus status = DownloadManager.getInstance().downloadFile(url, fileName, new SSLValidationType[0]);
        int downloadStatus = status.getStatus();
        if (downloadStatus == 404) {
            throw new APIException(Response.Status.NOT_FOUND, null, "bmp.extension.error.checkid");
        }
        if(downloadStatus == 10008) {
            throw new APIException(Response.Status.NOT_FOUND, null, "bmp.extension.error.check.webstoreaccess");
        }
        if (downloadStatus != 0) {
            logger.log(Level.INFO, "Download status not success - status is {0}", new Object[]{status});
            throw new APIException("GENERIC0005");
        }
        return downloadStatus;
    }
    
    /**
     * Parses the response body of the caller-built GET into JSON. Status 404 maps to NOT_FOUND and
     * any other non-200 status to BAD_REQUEST, both checked before the body is parsed.
     */
    private com.me.bmp.util.JSONObject executeDMHttpRequest(DMHttpRequest dmHttpRequest) throws JSONException{
        DMHttpResponse dmHttpResponse;
        dmHttpResponse = SyMUtil.executeDMHttpRequest(dmHttpRequest);
        String responseString = dmHttpResponse.responseBodyAsString;
        if (dmHttpResponse.status == 404) {
            throw new APIException(Response.Status.NOT_FOUND, null, "bmp.extension.error.checkid");
        } else if (dmHttpResponse.status != 200) {
            throw new APIException(Response.Status.BAD_REQUEST, null, "bmp.extension.crx.download.error");
        }
        com.me.bmp.util.JSONObject resultJSONObject;
        // A 200 response with no body is reported as NOT_FOUND with the same key as an unknown id,
        // after logging the URL tried.
        if (responseString != null) {
            resultJSONObject = new com.me.bmp.util.JSONObject(responseString);
        } 
        else {
            logger.log(Level.SEVERE, " --- Download Failed : URL Error --- URI tried is --- {0}", dmHttpRequest.url);
            throw new APIException(Response.Status.NOT_FOUND, null, "bmp.extension.error.checkid");
        }
        
        // A body carrying ERROR_CODE 80007 with no response headers is raised as NOT_FOUND with
        // the web-store-access key instead of being returned as data.
        if (dmHttpResponse.responseHeaders == null && resultJSONObject.has("ERROR_CODE") && resultJSONObject.getInt("ERROR_CODE") == 80007) {
            logger.log(Level.SEVERE, " *** download failed for the URL - {0} *** ", new Object[]{dmHttpRequest.url});
            throw new APIException(Response.Status.NOT_FOUND, null, "bmp.extension.error.check.webstoreaccess");
        }
        return resultJSONObject;
    }
}

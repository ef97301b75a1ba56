/*
 * Builds the Edge extension record in the request JSON from store data fetched by CrxDownloader.
 * processExtensionPack calls handleChromiumEdgeCRX, which alternates download calls with handlers.
 * The handlers read the extensionDetail and manifestJSON fields of one shared
 * ExtensionRepoDetailObject. The first handler copies the thumbnail URL, and the second adds a
 * "manifest" object of trimmed fields. preProcessExtension returns null and unzipAndCopyFiles does
 * nothing.
 */
package com.me.bmp.server.extension.crxhandler.Edge;

import com.me.bmp.server.extension.ExtensionRepoDetailObject;
import com.me.bmp.server.extension.crxdownloader.CrxDownloader;
import com.me.bmp.server.extension.crxhandler.ExtensionProcessor;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EdgeExtensionProcessor implements ExtensionProcessor {

    @Override
    public JSONObject preProcessExtension(JSONObject json) {
        return null;
    }

    /**
     * Runtime exceptions pass through unchanged, while checked ones are printed and wrapped in
     * IllegalStateException, so callers only ever see unchecked failures; the caller's own json is
     * returned, mutated in place.
     */
    @Override
    public JSONObject processExtensionPack(JSONObject json) {
        ExtensionRepoDetailObject extensionRepoDetailObject = new ExtensionRepoDetailObject();
        try {
            handleChromiumEdgeCRX(json, extensionRepoDetailObject);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
        return json;
    }

    @Override
    public void unzipAndCopyFiles(JSONObject json) {

    }

    /**
     * Each handler must run after the download it depends on: the thumbnail handler reads
     * extensionDetail, and the manifest handler reads manifestJSON.
     */
    public JSONObject handleChromiumEdgeCRX(JSONObject json, ExtensionRepoDetailObject extensionRepoDetailObject) throws Exception {
        CrxDownloader crxDownloader = new CrxDownloader();
        crxDownloader.downloadEdgeExtensionJson(json, extensionRepoDetailObject);
        handleEdgeExtensionJSON(json, extensionRepoDetailObject);
        crxDownloader.downloadEdgeManifestJson(json, extensionRepoDetailObject);
        crxDownloader.downloadEdgeThumbNail(json, extensionRepoDetailObject);
        handleChromiumEdgeExtensionManifestJSON(json, extensionRepoDetailObject);
        return json;
    }

    private void handleEdgeExtensionJSON(JSONObject json, ExtensionRepoDetailObject extensionRepoDetailObject) throws JSONException {
        JSONObject extensionDetailJSONObject = extensionRepoDetailObject.extensionDetail;
        String iconURL = extensionDetailJSONObject.optString("thumbnail", null);
        // With org.json, putting a null value removes the key, so "thumbnail_url" is absent when
        // the detail has no thumbnail.
        json.put("thumbnail_url", iconURL);
    }

    public void handleChromiumEdgeExtensionManifestJSON(JSONObject json, ExtensionRepoDetailObject extensionRepoDetailObject) throws JSONException {
        JSONObject extensionDetailJSON = extensionRepoDetailObject.extensionDetail;
        JSONObject manifestJSONObject = extensionRepoDetailObject.manifestJSON;
        JSONObject manifestResult = new JSONObject();

        // "name" is required and getString throws JSONException without it; description falls back
        // to "--" and short_name falls back to the detail name.
        String name = extensionDetailJSON.getString("name");
        String description = extensionDetailJSON.optString("description", "--");
        String shortName = manifestJSONObject.optString("short_name", name);
        JSONArray permission = manifestJSONObject.optJSONArray("permissions");
        JSONArray optionalPermissions = manifestJSONObject.optJSONArray("optional_permissions");
        // When permissions is missing or empty, optional_permissions replaces it (possibly null);
        // otherwise optional entries are appended into the manifest's own array, e.g. ["tabs"]
        // plus ["storage"] gives ["tabs","storage"].
        if (permission == null || permission.length() == 0) {
            permission = optionalPermissions;
        }else if(optionalPermissions != null && optionalPermissions.length() > 0){
            for(int i=0; i<optionalPermissions.length();i++){
                permission.put(optionalPermissions.get(i));
            }
        }

        // Name and short name are cut to at most 99 characters and description to 499, e.g. a
        // 150-character name keeps characters 0 to 98.
        int lowerlimit = 0;
        int upperlimit = name.length();
        upperlimit = upperlimit < 99 ? upperlimit : 99;
        name = name.substring(lowerlimit, upperlimit);
        upperlimit = description.length();
        upperlimit = upperlimit < 499 ? upperlimit : 499;
        description = description.substring(lowerlimit, upperlimit);
        upperlimit = shortName.length();
        upperlimit = upperlimit < 99 ? upperlimit : 99;
        shortName = shortName.substring(lowerlimit, upperlimit);

        manifestResult.put("ExtensionName", name);
        // "version" is required; UpdateUrl becomes "" when absent, while a null HomepageUrl or
        // Permissions leaves that key out.
        manifestResult.put("Version", manifestJSONObject.getString("version"));
        manifestResult.put("Description", description);
        manifestResult.put("Permissions", permission);
        manifestResult.put("UpdateUrl", manifestJSONObject.optString("update_url"));
        manifestResult.put("HomepageUrl", manifestJSONObject.optString("homepage_url", null));
        manifestResult.put("ShortName", shortName);

        Object icons = manifestJSONObject.opt("icons");

        // Only the first key the icon map's iterator yields is used; an empty map sets no
        // icon_path, and a missing or non-object "icons" gives "--".
        if (icons != null && icons instanceof JSONObject) {
            JSONObject icondetails = (JSONObject) icons;
            Iterator keys = icondetails.keys();

            if (keys.hasNext()) {
                String keyName = (String) keys.next();
                String iconPath = icondetails.getString(keyName);
                manifestResult.put("icon_path", iconPath);
            }
        } else {
            manifestResult.put("icon_path", "--");
        }

        // The request must already carry app_id, which getString requires.
        manifestResult.put("Id", json.getString("app_id"));
        json.put("manifest", manifestResult);
    }
}

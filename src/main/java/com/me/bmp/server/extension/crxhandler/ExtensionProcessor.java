/*
 * Declares the three steps of extension processing and gives every implementation shared default
 * helpers. The helpers extract named entries from the archive at zip_path, normalize the extracted
 * manifest.json into a "manifest" object, and build the https base URL of a package folder.
 * unzipAndCopyFile stores the extracted file's path under a key made from its name;
 * handleManifestJSON reads these back as manifest_file_name and messages_file_name.
 * handleManifestJSON also replaces __MSG_ placeholders with English locale messages and cuts text
 * fields to fixed lengths.
 */
package com.me.bmp.server.extension.crxhandler;

import com.me.bmp.util.JSONUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.webclient.settings.SettingsUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Steps for processing an extension package
 */
public interface ExtensionProcessor {

    /**
     * Initial Processing of extension file
     * Preprocess crx or copy the crx
     * convert crx to zip
     */

    JSONObject preProcessExtension(JSONObject jsonObject);

   /**
     * Process Extension Pack.
     * Update Metafile
     * delete crx
   */

    JSONObject processExtensionPack(JSONObject jsonFile);

    /**
     * unzip the needed file from extension and copy them to ManagedExtension folder
     */

    void unzipAndCopyFiles(JSONObject jsonObject);

    /**
     * Local method for unzipping and copying the needed files
     *
     * @param json => json containing file names, paths etc
     */

    default void unzipAndCopyFile(JSONObject json) {
        String fileName = "";
        String destFolder = "";
        try {
            fileName = json.getString("zip_path");
            destFolder = json.getString("crx_dest_folder");
            // Several entries are joined with the literal "$split$"; for example,
            // "_locales/en/messages.json$split$_locales/en_US/messages.json" yields two names.
            String files[] = json.getString("files_to_be_copied").split("\\$split\\$");

            // Holds the destination, the archive and the entry names from slot 1 onward; below,
            // only arguments[5], the first requested name, is read again.
            String arguments[] = new String[(6 + files.length)];
            arguments[1] = "e";
            arguments[2] = "-aoa";                                                                                        //overwrite
            arguments[3] = "-o" + FileSystems.getDefault().getPath(destFolder).normalize().toAbsolutePath().toString();    //dest-folder
            arguments[4] = FileSystems.getDefault().getPath(fileName).normalize().toAbsolutePath().toString();            //zipFile
            for (int i = 0; i < files.length; i++) {
                arguments[5 + i] = files[i];
            }
            arguments[5 + files.length] = "-r";                                                                                              //recurse

            // All requested entries go into destFolder; the caller's JSON keys choose the archive,
            // the destination and the entries.
            ApiFactoryProvider.getZipUtilAPI().unzip(fileName, destFolder, true, false, files);
            // Key is the first name's base name up to its first dot plus "_file_name":
            // "manifest.json" gives manifest_file_name, "_locales/en/messages.json" gives
            // messages_file_name with value destFolder/messages.json. It is stored even if the
            // entry was absent, so callers check that the file exists.
            json.put(arguments[5].substring(arguments[5].lastIndexOf('/') + 1).split("\\.")[0] + "_file_name", destFolder + File.separator + arguments[5].substring(arguments[5].lastIndexOf('/') + 1));

        } catch (JSONException ex) {
            // Only JSONException is caught here; a missing key leaves no _file_name entry.
            Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, null, ex);
        }
    }

    /**
     * prepare the https address of the extension resource on the server
     *
     * @param collection_id
     * @return server url of the collection
     */

    default String constructServerUrl(String collection_id) throws Exception {
        String url = "/bsp/ManagedExtensions/" + collection_id;
        String fqdn, port;
        fqdn = String.valueOf(DBUtil.getFirstValueFromDBWithOutCriteria("DCServerInfo", "SERVER_FQDN"));
        port = String.valueOf(DBUtil.getFirstValueFromDBWithOutCriteria("DCServerInfo", "SERVER_PORT"));
        // When NAT is configured, NAT_ADDRESS and NAT_HTTPS_PORT replace the server's own FQDN and
        // port.
        if (SettingsUtil.isNATConfigured()) {
            Properties props = ApiFactoryProvider.getServerSettingsAPI().getNATConfigurationProperties();
            fqdn = String.valueOf(props.get("NAT_ADDRESS"));
            port = String.valueOf(props.get("NAT_HTTPS_PORT"));
        }
        return "https://" + fqdn + ":" + port + url;
    }

    /**
     * check for manifest
     * get ExtensionName, Version, Description, Permissions, UpdateUrl, HomepageUrl, ShortName
     * check if it is i18n and get data accordingly
     *
     * @param json
     */

    default void handleManifestJSON(JSONObject json) {
        InputStream in = null;
        InputStream i18nStream = null;
        try {
            in = ApiFactoryProvider.getFileAccessAPI().readFile(json.getString("manifest_file_name"));
            String manifestJSON = IOUtils.toString(in);
            // Drops every character before the first '{'; text with no brace becomes empty, fails
            // to parse and is logged.
            while (manifestJSON.length() > 0 && manifestJSON.charAt(0) != '{') { //skip leading characters before the opening brace
                manifestJSON = manifestJSON.substring(1);
            }
            // Parsed twice: the first object is only read from, while manifestResult keeps all
            // original keys, gets the normalized ones added and becomes json's "manifest".
            JSONObject manifestJSONObject = new com.me.bmp.util.JSONObject(manifestJSON);
            JSONObject manifestResult = new JSONObject(manifestJSON);
            String name = manifestJSONObject.getString("name");
            String description = manifestJSONObject.optString("description", "--");
            String shortName = manifestJSONObject.optString("short_name", name);
            // A name such as "__MSG_appName__" is a locale placeholder; only then are message
            // files extracted and read.
            if (name.matches("__MSG_[a-zA-z0-9]*__")) {
                // Both the en and en_US message files are requested; which path is recorded comes
                // from the first name.
                json.put("files_to_be_copied", "_locales/en/messages.json$split$_locales/en_US/messages.json");
                unzipAndCopyFile(json);
                String filename = json.getString("messages_file_name");
                if (ApiFactoryProvider.getFileAccessAPI().isFileExists(filename)) {
                    i18nStream = ApiFactoryProvider.getFileAccessAPI().readFile(filename);
                    String i18nMessage = IOUtils.toString(i18nStream);
                    while (i18nMessage.length() > 0 && i18nMessage.charAt(0) != '{') { //skip leading characters before the opening brace
                        i18nMessage = i18nMessage.substring(1);
                    }
                    JSONObject messageJSON = new com.me.bmp.util.JSONObject(i18nMessage);
                    // For "__MSG_appName__", start is 6 and end 13, giving "appName"; the message
                    // is looked up ignoring case, and its "message" field is used.
                    int start = name.lastIndexOf("__MSG_") + 6;
                    int end = name.lastIndexOf("__");
                    name = name.substring(start, end);
                    name = ((JSONObject) JSONUtil.getFirstValueIgnoreCase(messageJSON, name)).getString("message");
                    end = description.lastIndexOf("__");
                    // Description and short name are replaced only when they are placeholders
                    // themselves; they are cut with the start offset computed from the name.
                    if (description.matches("__MSG_[a-zA-z0-9]*__")) {
                        description = description.substring(start, end);
                        description = ((JSONObject) JSONUtil.getFirstValueIgnoreCase(messageJSON, description)).getString("message");
                    }
                    end = shortName.lastIndexOf("__");
                    if (shortName.matches("__MSG_[a-zA-z0-9]*__")) {
                        shortName = shortName.substring(start, end);
                        shortName = ((JSONObject) JSONUtil.getFirstValueIgnoreCase(messageJSON, shortName)).getString("message");
                    }
                }
            }
            JSONArray permission = manifestJSONObject.optJSONArray("permissions");
            JSONArray optionalPermissions = manifestJSONObject.optJSONArray("optional_permissions");
            // Optional permissions are appended to permissions; if permissions is missing or
            // empty, the optional list (possibly null) is used alone.
            if (permission == null || permission.length() == 0) {
                permission = optionalPermissions;
            } else if (optionalPermissions != null && optionalPermissions.length() > 0) {
                for (int i = 0; i < optionalPermissions.length(); i++) {
                    permission.put(optionalPermissions.get(i));
                }
            }
            // Name and short name are cut to at most 99 characters and the description to 499.
            int lowerlimit = 0, upperlimit = name.length();
            upperlimit = upperlimit < 99 ? upperlimit : 99;
            name = name.substring(lowerlimit,upperlimit);
            upperlimit = description.length();
            upperlimit = upperlimit < 499 ? upperlimit : 499;
            description = description.substring(lowerlimit,upperlimit);
            upperlimit = shortName.length();
            upperlimit = upperlimit < 99 ? upperlimit : 99;
            shortName = shortName.substring(lowerlimit,upperlimit);
            manifestResult.put("ExtensionName", name);
            // version is required; if it is missing, getString throws, the catch logs it and no
            // manifest is stored.
            manifestResult.put("Version", manifestJSONObject.getString("version"));
            manifestResult.put("Description", description);
            manifestResult.put("Permissions", permission);

            manifestResult.put("UpdateUrl", manifestJSONObject.optString("update_url"));
            manifestResult.put("HomepageUrl", manifestJSONObject.optString("homepage_url", null));
            manifestResult.put("ShortName", shortName);
            // Uses the first key the iterator returns from an icons object. A missing or
            // non-object value stores "--", which unzipAndCopyFiles then treats as a non-empty
            // path.
            Object icons = manifestJSONObject.opt("icons");
            if (icons != null && icons instanceof JSONObject) {
                JSONObject icondetails = (JSONObject) icons;
                Iterator keys = icondetails.keys();

                if (keys.hasNext()) {
                    String keyname = (String) keys.next();
                    String iconPath = icondetails.getString(keyname);
                    manifestResult.put("icon_path", iconPath);
                }
            } else {
                manifestResult.put("icon_path", "--");
            }
            json.put("manifest", manifestResult);
        } catch (Exception ex) {
            // Any failure, including parsing or a missing message, is logged, and json gets no
            // "manifest" key.
            Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, " *** Exception occurred in handleManifestJSON method *** - Critical *** ", ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, " *** IOException while closing the inputStream *** ", ex);
                }
            }
            if (i18nStream != null) {
                try {
                    i18nStream.close();
                } catch (IOException ex) {
                    Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, " *** IOException while closing the inputStream *** ", ex);
                }
            }
        }
    }
}

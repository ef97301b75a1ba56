/*
 * Turns an uploaded or web-store Chrome extension package into files inside a per-package
 * collection folder, passing one JSONObject through every step and adding keys to it along the
 * way. preProcessExtension gets the crx (the stored upload for most types, a download for
 * web_store), places it at collection_path/extension.crx and writes a zip copy that starts at
 * zip_offset. processExtensionPack then extracts manifest.json and the icon through the
 * interface's default methods. For inhouse packages it writes UpdateMeta.xml; for other types it
 * deletes the crx and zip. preProcessExtension must run first, because it sets collection_path,
 * crx_path, zip_path and app_id, which later steps read.
 */
package com.me.bmp.server.extension.crxhandler;

import com.adventnet.iam.security.SecurityUtil;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.extension.ExtensionHandler;
import com.me.bmp.server.extension.crxdownloader.CrxDownloader;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.utils.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DefaultExtensionProcessor implements ExtensionProcessor{
    Logger logger = Logger.getLogger("BMPConfigurationLogger");

    /**
     * Initial Processing of extension file
     * Preprocess crx or copy the crx
     * convert crx to zip
     */
    @Override
    public JSONObject preProcessExtension(JSONObject jsonObject) {

        // The type decides the source of the crx, checked twice below: web_store downloads it, any
        // other type uses the stored upload. The comparison ignores case, so "Web_Store" also
        // counts.
        boolean webstore = jsonObject.getString("type").equalsIgnoreCase("web_store");
        CrxHandler crxHandler = new CrxHandler();
        ExtensionHandler extensionHandler=new ExtensionHandler();

        try {
            if(!webstore) {
                String crxFile=null;
                // file_id resolves to the stored upload, and preprocessCRX reads its path from
                // crx_file_path.
                crxFile = BSPUtil.getInstance().getBSPFilePath(jsonObject.getLong("file_id"));
                jsonObject.put("crx_file_path", crxFile);
                crxHandler.preprocessCRX(jsonObject);
                // For uploads, app_id is taken from extension_identifier once preprocessCRX has
                // run on the file.
                jsonObject.put("app_id", jsonObject.getString("extension_identifier"));
            }
                // Both branches need these paths. For example, a path of "/data/bsp" and an
                // addPackage result of 42 give collection_path "/data/bsp/42" and crx_path
                // "/data/bsp/42/extension.crx".
                jsonObject.put("collection_path",jsonObject.getString("path")+File.separator+extensionHandler.addPackage(jsonObject));
                jsonObject.put("crx_path", jsonObject.getString("collection_path")+File.separator+"extension.crx");
            if(webstore) {
                // The downloader works on a copy rebuilt from the serialized text, so keys it adds
                // to that copy do not appear in jsonObject; preprocessCRX then inspects the
                // downloaded crx.
                com.me.bmp.util.JSONObject downloadplatform=new com.me.bmp.util.JSONObject(jsonObject.toString());
                new CrxDownloader().downloadCrx(downloadplatform);
                crxHandler.preprocessCRX(jsonObject);
                // A downloaded crx must carry the requested identifier, compared ignoring case.
                // The exception goes to the caller, so renameAndCopyCrxToZip is skipped and no
                // zip_path is set.
                if (!jsonObject.getString("app_id").equalsIgnoreCase(jsonObject.getString("extension_identifier"))){
                    throw new APIException(Response.Status.BAD_REQUEST, null, "bmp.extension.error.checkid");
                }
            }else {
                // An upload is copied into the collection folder so that both branches leave the
                // crx at crx_path.
                ApiFactoryProvider.getFileAccessAPI().copyFileWithResponse(BSPUtil.getInstance().getBSPFilePath(jsonObject.getLong("file_id")), jsonObject.getString("crx_path"));
            }
            // Reached only when no exception was thrown above, so a failed download or id check
            // leaves no zip_path.
            renameAndCopyCrxToZip(jsonObject);
        }catch (APIException ex) {
            throw ex;
        }catch (Exception ex) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, " --------------------  "+ex.getMessage()+ " --------------------  ", ex);
        }
        return jsonObject;
    }

    private void renameAndCopyCrxToZip(JSONObject json) {
        InputStream in=null;
        OutputStream outputStream=null;
        try {
            String source = json.getString("crx_path");
            // String.replace changes every ".crx" in the path, e.g. "/data/42/extension.crx"
            // becomes "/data/42/extension.zip". zip_path is stored before any file is written, so
            // it is set even if the copy below fails.
            String dest = source.replace(".crx", ".zip");
            json.put("zip_path", dest);
            int valueOfChar;

            // The folder must exist before FileOutputStream can create the zip inside it.
            new File(json.getString("collection_path")).mkdirs();
            outputStream = new FileOutputStream(dest);
            in = ApiFactoryProvider.getFileAccessAPI().getInputStream(source);
            // skip the crx header so that only the zip payload is written
            IOUtils.skip(in, json.getInt("zip_offset"));
            // Copies byte by byte whatever follows the skipped header, up to end of stream.
            while ((valueOfChar = in.read()) != -1) {
                outputStream.write(valueOfChar);
            }
            outputStream.close();
        } catch (Exception ex) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, " *** Exception in renameAndCopyCrxToZip method *** ", ex);
        }finally{
            try {
                if (in != null) {
                    in.close();
            }
                if (outputStream != null) {
                    outputStream.close();
                }
            }catch (Exception ex) {
                Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, " --------------------  "+ex.getMessage()+ " --------------------  ", ex);
            }
        }
    }

    /**
     * Process Extension Pack.
     * Update Metafile
     * delete crx
     */

    @Override
    public JSONObject processExtensionPack(JSONObject jsonObject) {
        try {
            // Extraction runs for every type; UpdateMeta.xml is written only for inhouse packages,
            // which keep their crx for the update server.
            unzipAndCopyFiles(jsonObject);
            if(jsonObject.getString("type").equalsIgnoreCase("inhouse")) {
                updateExtensionMetaFile(jsonObject);
            }
        }catch (JSONException ex) {
            // A JSONException, for example a missing manifest, is rethrown after logging; other
            // exceptions are only logged.
            Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, " --------------------  "+ex.getMessage()+ " --------------------  ", ex);
            throw ex;
        }catch (Exception ex) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, " --------------------  "+ex.getMessage()+ " --------------------  ", ex);
        }finally{
            // Runs whether or not processing succeeded, so non-inhouse packages keep only the
            // extracted files. Inhouse packages keep extension.crx, which the codebase in
            // UpdateMeta.xml points to.
            if (!jsonObject.getString("type").equalsIgnoreCase("inhouse")) {
                try {
                    deleteCrxAndUnzippedFiles(jsonObject);
                } catch (Exception ex) {
                    Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, " --------------------  "+ex.getMessage()+ " --------------------  ", ex);
                }
            }
        }
        return jsonObject;
    }

    /**
     * unzip the needed file from extension and copy them to ManagedExtension folder
     */

    @Override
    public void unzipAndCopyFiles(JSONObject jsonObject) {
        // manifest.json is extracted first into the collection folder; unzipAndCopyFile then
        // records its path as manifest_file_name.
        jsonObject.put("files_to_be_copied", "manifest.json");
        jsonObject.put("crx_dest_folder", jsonObject.getString("collection_path"));
        unzipAndCopyFile(jsonObject);
        // If no manifest came out of the zip, the zip is deleted and the crx itself is tried as
        // the archive. zip_path then holds the crx path.
        if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(jsonObject.getString("manifest_file_name"))) {
            new File(jsonObject.optString("zip_path")).delete();
            jsonObject.put("zip_path", jsonObject.getString("crx_path"));
            unzipAndCopyFile(jsonObject);
        }
        handleManifestJSON(jsonObject);
        // If handleManifestJSON failed, no manifest key exists and getJSONObject throws a
        // JSONException to the caller.
        jsonObject.getJSONObject("manifest").put("Id", jsonObject.getString("app_id"));
        // icon_path is taken out of the stored manifest and used only to pick the icon file to
        // extract.
        Object imgCopy = jsonObject.getJSONObject("manifest").opt("icon_path");
        jsonObject.getJSONObject("manifest").remove("icon_path");
        String imagePath = "";

        try {
            //if icon is given as a JSON object, take its first entry
            JSONObject imgJSON = new JSONObject((String) imgCopy);
            Iterator itr = imgJSON.keys();
            if (itr.hasNext()) {
                String key = (String) itr.next();
                imagePath = imgJSON.getString(key);
            }
        } catch (Exception ex) {
            //otherwise the icon is a plain path
            if (imgCopy != null) {
                imagePath = (String) imgCopy;
            }
        }
        if (imagePath != null && !imagePath.trim().isEmpty()) {
            jsonObject.put("files_to_be_copied", imagePath);
            // Keeps the part after the last '/', e.g. "images/icon128.png" gives "icon128.png".
            // Extraction also stores icon128_file_name.
            String imageFile = imagePath.substring(imagePath.lastIndexOf('/') + 1, imagePath.length());
            jsonObject.put("img_file", imageFile);
            unzipAndCopyFile(jsonObject);
        }
    }

    /**
     * Write the UpdateMeta.xml file into the collection folder after processing the extension
     *
     * @param extensionDetail
     * @throws Exception
     */


    private void updateExtensionMetaFile(JSONObject extensionDetail) throws Exception {
        // Builds gupdate, holding app (with appid), holding updatecheck (with codebase and
        // version), in the update2 response format.
        DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();
        Document doc = docBuilder.newDocument();
        Element gupdate = doc.createElement("gupdate");
        gupdate.setAttribute("xmlns", "http://www.google.com/update2/response");
        gupdate.setAttribute("protocol", "2.0");
        Element app = doc.createElement("app");
        app.setAttribute("appid", extensionDetail.getString("app_id"));

        Element updateCheck = doc.createElement("updatecheck");
        updateCheck.setAttribute("codebase", constructServerUrl(String.valueOf(extensionDetail.getLong("package_id"))) + "/extension.crx");
        updateCheck.setAttribute("version", extensionDetail.getJSONObject("manifest").getString("Version"));
        app.appendChild(updateCheck);
        gupdate.appendChild(app);
        doc.appendChild(gupdate);

        // write the content into xml file
        TransformerFactory tf = TransformerFactory.newInstance();
        // Stops the transformer from fetching external DTDs or stylesheets while serializing.
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        Transformer transformer = tf.newTransformer();
        DOMSource source = new DOMSource(doc);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        StreamResult result = new StreamResult(bos);
        transformer.transform(source, result);
        // The serialized XML is validated before it is written; a failure propagates to
        // processExtensionPack, which logs it.
        XMLUtils.validateXML(bos.toString().getBytes());
        ApiFactoryProvider.getFileAccessAPI().writeFile(extensionDetail.getString("collection_path") + File.separator + "UpdateMeta.xml", bos.toString().getBytes());
    }

    /**
     * Delete the extension zipfile and crx file after processing
     */

    public void deleteCrxAndUnzippedFiles(JSONObject jsonObject) throws Exception {
        // Each path is deleted only if present and existing; the crx goes through FileAccessAPI,
        // while the zip is removed with java.io.File.
        FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
        if (jsonObject.has("crx_path")) {
            String crxPath = jsonObject.getString("crx_path");
            if (fileAccessAPI.isFileExists(crxPath)) {
                fileAccessAPI.deleteFile(crxPath);
            }
        }
        if (jsonObject.has("zip_path")) {
            String zipPath = jsonObject.getString("zip_path");
            File extnZip = new File(zipPath);
            if (extnZip.exists()) {
                extnZip.delete();
            }
        }
    }
}

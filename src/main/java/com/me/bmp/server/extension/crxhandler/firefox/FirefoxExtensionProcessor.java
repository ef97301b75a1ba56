/*
 * Handles Firefox add-on (XPI) packages in two phases that share state through keys in the request
 * JSON. preProcessExtension registers a package under a random id and obtains the XPI by download
 * or by copying an uploaded file. It copies the XPI to a .zip, then extracts mozilla.rsa,
 * manifest.json and one icon into the collection folder. processExtensionPack must run afterwards
 * because it reads mozilla_rsa_file, collection_path and manifest. It takes the signer's CN as the
 * extension id and, for a known package, moves the files into that package's folder.
 */
package com.me.bmp.server.extension.crxhandler.firefox;

import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.extension.ExtensionHandler;
import com.me.bmp.server.extension.crxdownloader.CrxDownloader;
import com.me.bmp.server.extension.crxhandler.ExtensionProcessor;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.Store;
import org.json.JSONObject;

public class FirefoxExtensionProcessor implements ExtensionProcessor {

    /**
     * Archive path and collection-folder file name of the signature file.
     */
    public static final String MOZILLA_RSA_PATH = "META-INF/mozilla.rsa";
    public static final String MOZILLA_RSA = "mozilla.rsa";

    @Override
    public JSONObject preProcessExtension(JSONObject json) {
        ExtensionHandler extensionHandler = new ExtensionHandler();
        // app_id starts as a random UUID; processExtensionPack overwrites it with the signer CN
        // only when a package for that CN is found.
        json.put("app_id", UUID.randomUUID().toString());
        // A type of "web_store" (any case) downloads the XPI; any other type copies the uploaded
        // file looked up by file_id.
        boolean webstore = json.getString("type").equalsIgnoreCase("web_store");
        InputStream in = null;
        OutputStream outputStream = null;
        try {
            json.put("collection_path", json.getString("path") + File.separator + extensionHandler.addPackage(json));
            json.put("crx_path", json.getString("collection_path") + File.separator + "extension.xpi");
            if (webstore) {
                json.put("dest_path",json.getString("collection_path"));
                new CrxDownloader().downloadXPI(json);
            } else {
                ApiFactoryProvider.getFileAccessAPI().copyFileWithResponse(BSPUtil.getInstance().getBSPFilePath(json.getLong("file_id")),json.getString("crx_path")); 
            }
            // The XPI is copied byte by byte beside itself with ".xpi" replaced by ".zip"; mkdirs
            // makes sure the folder exists before the stream opens.
            String source = json.getString("crx_path");
            in = ApiFactoryProvider.getFileAccessAPI().getInputStream(source);
            String dest = source.replace(".xpi", ".zip");
            json.put("zip_path", dest);
            new File(json.getString("collection_path")).mkdirs();
            outputStream = new FileOutputStream(dest);
            int valueOfChar;
            while ((valueOfChar = in.read()) != -1) {
                outputStream.write(valueOfChar);
            }
            outputStream.close();
        }catch (APIException ex){
            throw ex;
        }catch (Exception ex){
            Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, null, ex);
        }finally {
            try {
                if(in!=null){
                    in.close();
                }
                if(outputStream!=null){
                    outputStream.close();
                }
            }catch (Exception ex){
                Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, null, ex);
            }
        }
        // unzipAndCopyFile reads files_to_be_copied and crx_dest_folder, so the key is reset
        // before each call; mozilla.rsa lands at the folder root, as mozilla_rsa_file records.
        json.put("files_to_be_copied", "META-INF" + File.separator + MOZILLA_RSA);
        json.put("crx_dest_folder", json.getString("collection_path"));
        unzipAndCopyFile(json);
        json.put("mozilla_rsa_file", json.getString("collection_path") + File.separator + MOZILLA_RSA);
        json.put("files_to_be_copied", "manifest.json");
        unzipAndCopyFile(json);
        handleManifestJSON(json);
        // icon_path is taken out of the manifest and used only to pick the icon to extract.
        Object imgCopy = json.getJSONObject("manifest").opt("icon_path");
        json.getJSONObject("manifest").remove("icon_path");
        String imagePath = "";
        // icon_path may be JSON text mapping sizes to paths, where the first key's path is used,
        // or a plain path, which is used as is when parsing fails.
        try {
            JSONObject imgJSON = new JSONObject((String)imgCopy);
            Iterator itr = imgJSON.keys();
            if (itr.hasNext()) {
                String key = (String) itr.next();
                imagePath = imgJSON.getString(key);
            }
        } catch (Exception ex) {
            if(imgCopy != null) {
                imagePath = (String) imgCopy;
            }
        }
        if (imagePath != null && !imagePath.trim().isEmpty()) {
            json.put("files_to_be_copied", imagePath);
            // img_file keeps the part after the last '/', e.g. "icons/icon-48.png" gives
            // "icon-48.png"; without a '/', lastIndexOf returns -1 and the whole path is kept.
            String imageFile = imagePath.substring(imagePath.lastIndexOf('/') + 1, imagePath.length());
            json.put("img_file", imageFile);
            unzipAndCopyFile(json);
        }
        return json;
    }

    @Override
    public JSONObject processExtensionPack(JSONObject json) {
        ExtensionHandler extensionHandler = new ExtensionHandler();
        try {
            json.getJSONObject("manifest").put("app_id", getFirefoxExtensionId(json.getString("mozilla_rsa_file")));
            json.getJSONObject("manifest").put("Id", json.getJSONObject("manifest").get("app_id"));
            // When a package exists for the signed id, files are copied to that package's folder,
            // the UUID folder is deleted, and xpi_url points at the server URL for package_id.
            if (extensionHandler.getPackageDetailsForAppid(json.getJSONObject("manifest"))) {
                json.put("app_id", json.getJSONObject("manifest").get("app_id"));
                String oldFilePath = json.getString("path") + File.separator + extensionHandler.addPackage(json);
                ApiFactoryProvider.getFileAccessAPI().copyFile(json.getString("collection_path"), oldFilePath);
                ApiFactoryProvider.getFileAccessAPI().deleteDirectory(json.getString("collection_path"));
                json.put("collection_path", oldFilePath);
                json.put("xpi_url", constructServerUrl(json.getLong("package_id")+""));
            }
            // Without the branch above, xpi_url must already be present, or getString throws;
            // every failure here is logged and json is returned partly updated.
            json.getJSONObject("manifest").put("UpdateUrl", json.getString("xpi_url"));
        } catch (Exception exception) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, null, exception);
        }
        return json;
    }

    @Override
    public void unzipAndCopyFiles(JSONObject json) {
        return;
    }

    // The extension id is the CN of the certificate that signed mozilla.rsa
    private String getFirefoxExtensionId(String mozilla_rsa_file) throws IOException, CMSException {
        // Reads the whole file as CMS signed data, takes the first signer, and finds its
        // certificate by signer id; a missing signer, certificate or CN throws instead of
        // returning null.
        byte[] keyBytes = Files.readAllBytes(Paths.get(mozilla_rsa_file));
        SignerInformation signerInformation = new CMSSignedData(keyBytes).getSignerInfos().getSigners().iterator().next();
        Store certs = new CMSSignedData(keyBytes).getCertificates();
        X509CertificateHolder cert = (X509CertificateHolder)certs.getMatches(signerInformation.getSID()).iterator().next();
        X500Name x500name = cert.getSubject();
        RDN cn = x500name.getRDNs(BCStyle.CN)[0];
        return IETFUtils.valueToString(cn.getFirst().getValue());
    }
}

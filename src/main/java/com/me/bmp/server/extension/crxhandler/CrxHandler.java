/*
 * Reads a downloaded CRX package's header to find where the embedded zip archive begins and to
 * derive the extension id, and also prepares JSON for web-store distribution. preprocessCRX opens
 * the file through the file access API, skips the four-byte magic number and reads the version. It
 * then follows either the version 3 protobuf header or the version 2 key-and-signature layout.
 * Lengths are read as little-endian 32-bit values, and ids are rendered by mapping 16 bytes onto
 * the letters a to p.
 */
package com.me.bmp.server.extension.crxhandler;

import com.me.bmp.server.extension.crxhandler.protobuf.Crx3;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CrxHandler {

    /**
     * Sixteen letters indexed by nibble value 0 to 15, used by getIdFromHash.
     */
    public static final String ARRAY_CRX_ID = "abcdefghijklmnop";
    Logger logger = Logger.getLogger("BMPConfigurationLogger");

    /**
     * Reads the CRX header (version 2 or 3) to find the offset where the zip content
     * starts and the extension id; stores them as zip_offset and extension_identifier.
     *
     * @param jsonObject
     */
    public JSONObject preprocessCRX(JSONObject jsonObject) {
        InputStream in = null;
        try {
            // crx_file_path wins when present; otherwise crx_path is used, the key that
            // downloadXPI sets.
            String source=jsonObject.optString("crx_file_path", jsonObject.optString("crx_path"));
            in = ApiFactoryProvider.getFileAccessAPI().getInputStream(source);
            byte[] magicNumberBytes = new byte[4];
            readBuffer(magicNumberBytes, in);//Skip the magic number
            String extnId=null;
            long crxVersion = readLittleEndianUInt32(in);
            int zipStartOffset = 0;
            int header = 16;
            // Version 3 layout is magic, version and header size (12 bytes) followed by the
            // header, so a 1000-byte header gives zip_offset 1012. Any other version value,
            // including -1 from a short read, is parsed with the 16-byte version 2 layout.
            if (crxVersion == 3L) {
                header = 12;
                long headerSizeValue = readLittleEndianUInt32(in);
                byte[] headerData = readHeaderBytes(in, headerSizeValue);
                // Uses the number of bytes actually read, which can be fewer than declared if the
                // stream ends early.
                zipStartOffset = header + headerData.length;
                // When isSAS is true, the id is taken from app_id instead of being parsed from the
                // signed header.
                if (CustomerInfoUtil.isSAS()) {
                    extnId=jsonObject.getString("app_id");
                } else {
                    Crx3.CrxFileHeader crxFileHeader = Crx3.CrxFileHeader.parseFrom(headerData);
                    Crx3.SignedData signedData = Crx3.SignedData.parseFrom(crxFileHeader.getSignedHeaderData());
                    byte[] crxId = null;
                    if (signedData.hasCrxId()) {
                        crxId = signedData.getCrxId().toByteArray();
                    }
                    extnId=getIdFromHash(crxId);
                }
            }
            else {
                // Version 2 layout is magic, version, key length and signature length, then the
                // key and signature. A 294-byte key and a 256-byte signature give 16 + 294 + 256 =
                // 566.
                long pubLength = readLittleEndianUInt32(in);
                long sigLength = readLittleEndianUInt32(in);

                byte[] publicBytes = readHeaderBytes(in, pubLength);
                byte[] sigBytes = readHeaderBytes(in, sigLength);
                zipStartOffset = header + publicBytes.length + sigBytes.length;

                // The id comes from the first 16 bytes of the SHA-256 digest of the public key.
                extnId=getIdFromHash(java.security.MessageDigest.getInstance("SHA-256").digest(publicBytes));

                Logger.getLogger("BMPConfigurationLogger").log(Level.INFO, " *** Header length to be removed for zip  *** ", zipStartOffset);
            }
            // If anything above throws, the catch only logs, and the object is returned without
            // zip_offset or extension_identifier.
            jsonObject.put("zip_offset", zipStartOffset);
            jsonObject.put("extension_identifier", extnId);
        } catch (Exception ex) {
            Logger.getLogger("BMPConfigurationLogger").log(Level.SEVERE, " *** Exception in renameAndCopyCrxToZip method *** ", ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    logger.log(Level.WARNING, "Unable to close CRX input stream", ex);
                }
            }
        }
        
        return jsonObject;
    }
   
    
    /**
     * Copies collection_path into dest_path. The getInt and getString calls whose results are not
     * kept still throw JSONException when browser_type or type is missing or not convertible, so
     * they act as presence checks.
     */
    public JSONObject handleCrxToBeDistributedFromWebStore(JSONObject json) throws Exception {

        json.getInt("browser_type");
        String collectionPath = "";
        collectionPath = json.getString("collection_path");
        json.put("dest_path", collectionPath);
        json.getString("type");
        return json;
    }
    
    /**
     * Returns the count from a single read call, which may be less than the buffer length.
     */
    int readBuffer(byte[] buffer, InputStream is) throws IOException {
        return is.read(buffer, 0, buffer.length);
    }

    /**
     * Reads up to length bytes in 8192-byte chunks and stops early at end of stream. Negative
     * lengths, such as -1 from a short length read, are rejected, as are values above
     * Integer.MAX_VALUE.
     */
    private byte[] readHeaderBytes(InputStream is, long length) throws IOException {
        if (length < 0 || length > Integer.MAX_VALUE) {
            throw new IOException("Invalid CRX header length: " + length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        long remaining = length;
        while (remaining > 0) {
            int read = is.read(chunk, 0, (int) Math.min(chunk.length, remaining));
            if (read < 0) {
                break;
            }
            out.write(chunk, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    /**
     * Returns -1 when fewer than 4 bytes arrive, a value readHeaderBytes rejects.
     */
    long readLittleEndianUInt32(InputStream is) throws IOException {
        byte[] buffer = new byte[4];
        if (readBuffer(buffer, is) != 4) {
            return -1;
        }
        return getUInt32(buffer);
    }

    /**
     * Assembles the bytes least significant first, so {0x03, 0x00, 0x00, 0x00} gives 3.
     */
    public long getUInt32(byte[] bytes) throws IOException {
        return (bytes[0] & 0xFF) << 0
                | (bytes[1] & 0xFF) << 8
                | (bytes[2] & 0xFF) << 16
                | (bytes[3] & 0xFF) << 24;
    }

    /**
     * Needs at least 16 bytes. Each byte yields its high-nibble letter and then its low-nibble
     * letter, so 0x3A gives "dk" and the id is 32 letters long.
     */
    public String getIdFromHash(byte[] hash) {
        String id = "";
        for (int i = 0; i < 16; i++) {
            byte[] twobytes = splitByteToTwoBytes(hash[i]);
            int firstLetter = twobytes[1];
            int secondLetter = twobytes[0];
            id += ARRAY_CRX_ID.charAt(firstLetter);
            id += ARRAY_CRX_ID.charAt(secondLetter);
        }
        return id;
    }

    public byte[] splitByteToTwoBytes(byte s) {
        byte[] result = new byte[2];
        result[0] = (byte) (s & 0xf);
        // The byte cast makes values with the top bit set negative, and the shift keeps the sign,
        // so the final mask is what limits the result to 0-15. For example, 0xF3 gives -16, then
        // -1, then 15.
        result[1] = (byte) (s & 0xf0);
        result[1] >>= 4;
        result[1] &= 0xf;
        return result;
    }
}

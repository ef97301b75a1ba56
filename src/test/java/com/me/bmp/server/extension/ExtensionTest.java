/*
 * Exercises the extension processors against uploaded packages and store downloads. Uploads are
 * written to a temp folder and registered as UploadedFile rows. Store downloads are answered by an
 * HttpServer on a free loopback port, whose address is put in the bmp.http.base system property
 * that the download code reads. Test packages are built in memory: CRX3 and CRX2 containers around
 * a small Chrome zip, and XPI zips carrying a CMS signature made with a fresh self-signed
 * certificate. Each test then checks the ids, manifests, icons and files the processors produce.
 */
package com.me.bmp.server.extension;

import com.google.protobuf.CodedOutputStream;
import com.me.bmp.TestHost;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.extension.ExtensionRepoDetailObject;
import com.me.bmp.server.extension.crxdownloader.CrxDownloader;
import com.me.bmp.server.extension.crxdownloader.CrxDownloaderObject;
import com.me.bmp.server.extension.crxhandler.DefaultExtensionProcessor;
import com.me.bmp.server.extension.crxhandler.Edge.EdgeExtensionProcessor;
import com.me.bmp.server.extension.crxhandler.firefox.FirefoxExtensionProcessor;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.core.Response;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Extensions from uploads and from the stores (served by a local HttpServer). */
class ExtensionTest {
    /**
     * Maps a request's raw path plus query to the bytes served for it. It is concurrent because
     * the server's thread reads it while tests write it.
     */
    private static final Map<String, byte[]> STORE = new ConcurrentHashMap<>();
    private static HttpServer server;
    private static Path dir;
    /**
     * The name is a locale placeholder resolved from _locales/en/messages.json in chromeZip, and
     * the 128 icon path names the zip entry whose content later appears as img_file.
     */
    private static final String MANIFEST = "{\"name\":\"__MSG_appName__\",\"version\":\"1.2\",\"icons\":{\"128\":\"icons/i128.png\"}}";

    @BeforeAll
    static void start() throws IOException {
        TestHost.host();
        dir = Files.createTempDirectory("extensions");
        // Port 0 lets the system pick a free port, which is read back below for the base property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The server sees only path and query in the request URI, matching the key serve
            // builds, and anything not stored gets 404.
            byte[] body = STORE.get(exchange.getRequestURI().toString());
            // A length of -1 tells HttpServer there is no body, so a 404 ends with headers alone.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // Points downloads at this server. The Edge test swaps the value temporarily and restores
        // it.
        System.setProperty("bmp.http.base", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        // Stops at once, giving open exchanges no delay.
        server.stop(0);
    }

    private static void serve(String url, byte[] body) {
        URI uri = URI.create(url);
        STORE.put(uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()), body);
    }

    private static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments alternate entry name and content, so an odd count ends in an array index
            // error on the last name.
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                // ISO-8859-1 maps each char 0-255 to one byte, so binary data turned into a String
                // the same way (as xpi does) comes back byte for byte.
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return bytes.toByteArray();
    }

    private static byte[] chromeZip() throws IOException {
        // The messages key is appname while the manifest asks for appName. The tests expect Hello
        // Ext, so the name lookup must not depend on case.
        return zip("manifest.json", MANIFEST, "_locales/en/messages.json", "{\"appname\":{\"message\":\"Hello Ext\"}}", "icons/i128.png", "PNG");
    }

    private static byte[] le(int value) {
        // Little-endian matches the 4-byte integer fields of the CRX header.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /** The extension id: the first 16 bytes of the key's SHA-256, one letter a-p per nibble. */
    private static String idOf(byte[] publicKey) throws Exception {
        StringBuilder id = new StringBuilder();
        // Takes 16 of the 32 digest bytes and writes each nibble as a letter, 0 as a up to 15 as
        // p. Example: byte 0x3f gives "dp", so the id has 32 letters.
        for (byte b : Arrays.copyOf(sha256(publicKey), 16)) {
            id.append((char) ('a' + ((b >> 4) & 0xf))).append((char) ('a' + (b & 0xf)));
        }
        return id.toString();
    }

    private static byte[] crx3(byte[] publicKey, byte[] zip) throws Exception {
        ByteArrayOutputStream signedData = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(signedData);
        // The signed data holds the same 16 hash bytes that idOf encodes, as protobuf field 1.
        out.writeByteArray(1, Arrays.copyOf(sha256(publicKey), 16));
        out.flush();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        out = CodedOutputStream.newInstance(header);
        // Field 2 carries the raw key and field 10000 the signed data, and no signature bytes are
        // written.
        out.writeByteArray(2, publicKey);
        out.writeByteArray(10000, signedData.toByteArray());
        out.flush();
        ByteArrayOutputStream crx = new ByteArrayOutputStream();
        crx.write("Cr24".getBytes(StandardCharsets.US_ASCII));
        crx.write(le(3));
        // The header length lets a reader skip the protobuf header and reach the zip.
        crx.write(le(header.size()));
        header.writeTo(crx);
        crx.write(zip);
        return crx.toByteArray();
    }

    private static byte[] crx2(byte[] publicKey, byte[] zip) throws IOException {
        ByteArrayOutputStream crx = new ByteArrayOutputStream();
        crx.write("Cr24".getBytes(StandardCharsets.US_ASCII));
        // Version 2 layout: key length, signature length 3, the key, the three signature bytes,
        // then the zip.
        crx.write(le(2));
        crx.write(le(publicKey.length));
        crx.write(le(3));
        crx.write(publicKey);
        crx.write(new byte[]{1, 2, 3});
        crx.write(zip);
        return crx.toByteArray();
    }

    /** An XPI whose META-INF/mozilla.rsa is signed by a certificate with the given CN. */
    private static byte[] xpi(String cn) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key keeps generation quick. The self-signed certificate is valid from now for
        // one day, and its CN is what the Firefox processor is expected to return as the extension
        // id.
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
        X509CertificateHolder cert = new JcaX509v3CertificateBuilder(new X500Name("CN=Test Signing CA"), BigInteger.TEN, new Date(),
                new Date(System.currentTimeMillis() + 86400000L), new X500Name("OU=Add-ons, CN=" + cn), keys.getPublic()).build(signer);
        CMSSignedDataGenerator cms = new CMSSignedDataGenerator();
        cms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(signer, cert));
        cms.addCertificate(cert);
        // false leaves the signed content out of the CMS structure, so mozilla.rsa holds only the
        // signature and certificate.
        byte[] rsa = cms.generate(new CMSProcessableByteArray("manifest".getBytes()), false).getEncoded();
        return zip("manifest.json", "{\"name\":\"Fx\",\"version\":\"2.0\",\"icons\":{\"48\":\"icon.png\"}}", "icon.png", "PNG",
                "META-INF/mozilla.rsa", new String(rsa, StandardCharsets.ISO_8859_1));
    }

    private static JSONObject request(String type, long fileId, byte[] upload) throws IOException {
        // path is the ManagedExtensions folder under the temp dir, where the processors write
        // package folders.
        JSONObject json = new JSONObject().put("type", type).put("path", dir.resolve("ManagedExtensions").toString());
        if (upload != null) {
            // The upload is written as upload<fileId> and registered for customer 1 so the
            // processor can find it by file_id. Without an upload no file_id is set, which is how
            // the store requests look.
            Path file = Files.write(dir.resolve("upload" + fileId), upload);
            TestHost.sql("INSERT INTO UploadedFile (FILE_ID, FILE_PATH, CUSTOMER_ID, MODULE) VALUES (?, ?, 1, 'BrowserManager')", fileId, file.toString());
            json.put("file_id", fileId);
        }
        return json;
    }

    private static JSONObject chrome(JSONObject json) {
        DefaultExtensionProcessor processor = new DefaultExtensionProcessor();
        // The result of preProcessExtension is the input of processExtensionPack. The
        // refused-download test shows the id check already happens in preProcessExtension.
        return processor.processExtensionPack(processor.preProcessExtension(json));
    }

    @Test
    void uploadedInhouseCrx3GetsIdZipManifestIconAndUpdateMeta() throws Exception {
        byte[] key = "crx3-key-40001".getBytes();
        JSONObject json = chrome(request("inhouse", 40001, crx3(key, chromeZip())));
        // The expected id is computed from the same key bytes the crx3 header carries.
        String id = idOf(key);
        Path folder = Path.of(json.getString("collection_path"));
        assertEquals(id, json.getString("app_id"));
        assertEquals(id, TestHost.value("SELECT APP_ID FROM BSPExtensionPackage WHERE PACKAGE_ID = ?", json.getLong("package_id")));
        // An inhouse package keeps both extension.zip and extension.crx in its folder.
        assertTrue(Files.exists(folder.resolve("extension.zip")) && Files.exists(folder.resolve("extension.crx")));
        JSONObject manifest = json.getJSONObject("manifest");
        assertEquals("Hello Ext", manifest.getString("ExtensionName"));
        assertEquals(id, manifest.getString("Id"));
        assertEquals("PNG", Files.readString(folder.resolve(json.getString("img_file"))));
        String meta = Files.readString(folder.resolve("UpdateMeta.xml"));
        assertTrue(meta.contains("appid=\"" + id + "\""), meta);
        // codebase is an https URL on the test host's port, ending in the package id folder and
        // extension.crx.
        assertTrue(meta.contains("codebase=\"https://127.0.0.1:" + TestHost.host().getPort() + "/bsp/ManagedExtensions/" + json.getLong("package_id") + "/extension.crx\""), meta);
        assertTrue(meta.contains("version=\"1.2\""), meta);
    }

    @Test
    void uploadedCrx2IdComesFromKeyHashAndOtherTypesDropCrxAndZip() throws Exception {
        String[] ids = new String[2];
        for (int i = 0; i < 2; i++) {
            // Both keys have the same length, so only their content differs, and the ids must
            // still differ.
            byte[] key = ("crx2-key-of-one-size-" + i).getBytes();
            JSONObject json = chrome(request("custom", 40002 + i, crx2(key, chromeZip())));
            ids[i] = json.getString("app_id");
            assertEquals(idOf(key), ids[i]);
            assertEquals("1.2", json.getJSONObject("manifest").getString("Version"));
            // For type custom, neither crx_path nor zip_path exists after processing.
            assertFalse(Files.exists(Path.of(json.getString("crx_path"))) || Files.exists(Path.of(json.getString("zip_path"))));
        }
        assertNotEquals(ids[0], ids[1]);
    }

    @Test
    void webStoreCrxIsDownloadedForItsAppId() throws Exception {
        byte[] key = "store-key-40010".getBytes();
        String id = idOf(key);
        // The CRX is served only at the URL the downloader object builds for this id.
        serve(new CrxDownloaderObject().getChromeCrxUrl(id), crx3(key, chromeZip()));
        JSONObject json = chrome(request("web_store", 0, null).put("app_id", id));
        assertEquals(id, json.getString("extension_identifier"));
        assertEquals("Hello Ext", json.getJSONObject("manifest").getString("ExtensionName"));
    }

    @Test
    void webStoreCrxOfAnotherIdOrMissingIsRefused() throws Exception {
        String asked = idOf("asked-key-40011".getBytes());
        // The asked id's URL serves a CRX whose key hashes to another id, so preProcessExtension
        // throws the checkid error before any zip_path is put in the request.
        serve(new CrxDownloaderObject().getChromeCrxUrl(asked), crx3("other-key-40011".getBytes(), chromeZip()));
        JSONObject json = request("web_store", 0, null).put("app_id", asked);
        assertEquals("bmp.extension.error.checkid", assertThrows(APIException.class, () -> new DefaultExtensionProcessor().preProcessExtension(json)).getMessage());
        assertFalse(json.has("zip_path"));
        // Nothing is served for this id, so the local server answers 404, which downloadCrx
        // reports as an APIException with NOT_FOUND.
        JSONObject missing = new JSONObject().put("app_id", idOf("never-served".getBytes())).put("crx_path", dir.resolve("missing.crx").toString());
        APIException error = assertThrows(APIException.class, () -> new CrxDownloader().downloadCrx(missing));
        assertEquals(Response.Status.NOT_FOUND, error.getHttpStatus());
    }

    @Test
    void firefoxXpiGetsIdFromSignerAndUpdateUrl() throws Exception {
        String store = new CrxDownloaderObject().getFirefoxXpiUrl("fx-store-40020");
        serve(store, xpi("fx-store-40020@example.org"));
        FirefoxExtensionProcessor processor = new FirefoxExtensionProcessor();
        // xpi_url holds the store id from which getFirefoxXpiUrl built the served URL above.
        JSONObject fromStore = processor.processExtensionPack(processor.preProcessExtension(request("web_store", 0, null).put("xpi_url", "fx-store-40020")));
        assertEquals("fx-store-40020@example.org", fromStore.getJSONObject("manifest").getString("Id"));
        // For a store XPI the UpdateUrl is the download URL itself.
        assertEquals(store, fromStore.getJSONObject("manifest").getString("UpdateUrl"));
        // img_file comes from the 48 icon of the XPI manifest.
        assertEquals("icon.png", fromStore.getString("img_file"));

        // A package row already holds this app id. The expected folder and update URL use 40021,
        // which is both that package id and the upload's file id.
        TestHost.sql("INSERT INTO BSPExtensionPackage (PACKAGE_ID, APP_ID) VALUES (40021, 'fx-known-40021@example.org')");
        JSONObject uploaded = processor.processExtensionPack(processor.preProcessExtension(request("custom", 40021, xpi("fx-known-40021@example.org"))));
        assertEquals("fx-known-40021@example.org", uploaded.getJSONObject("manifest").getString("app_id"));
        assertTrue(uploaded.getJSONObject("manifest").getString("UpdateUrl").endsWith("/bsp/ManagedExtensions/40021"));
        assertTrue(Files.exists(dir.resolve("ManagedExtensions/40021/manifest.json")));
    }

    @Test
    void edgeExtensionGetsDetailFromFallbackManifestAndThumbnail() throws Exception {
        CrxDownloaderObject urls = new CrxDownloaderObject();
        // The thumbnail is protocol-relative, and serving it under its path is enough because
        // serve drops scheme and host.
        serve(urls.getChromiumEdgeExtensionJsonFallBackUrl("edge40030"), ("{\"name\":\"Edge Ext\",\"description\":\"Blocks ads\","
                + "\"thumbnail\":\"//store.example/thumb/edge40030.png\",\"manifestUrl\":\"https://store.example/manifest/edge40030.json\"}").getBytes());
        serve("https://store.example/manifest/edge40030.json", "{\"version\":\"3.1\",\"short_name\":\"EE\",\"permissions\":[\"tabs\"]}".getBytes());
        serve("http://store.example/thumb/edge40030.png", "PNG".getBytes());
        JSONObject json = new EdgeExtensionProcessor().processExtensionPack(request("web_store", 0, null).put("app_id", "edge40030"));
        JSONObject manifest = json.getJSONObject("manifest");
        assertEquals("Edge Ext", manifest.getString("ExtensionName"));
        // The name comes from the fallback JSON and the version from the manifest that its
        // manifestUrl points to.
        assertEquals("3.1", manifest.getString("Version"));
        assertEquals("edge40030", manifest.getString("Id"));
        assertEquals("PNG", Files.readString(Path.of(json.getString("collection_path"), json.getString("img_file"))));

        String base = System.getProperty("bmp.http.base");
        // The test expects the fetch through loopback port 1 to fail and be reported as the
        // webstoreaccess error, and the finally restores the base for later tests.
        System.setProperty("bmp.http.base", "http://127.0.0.1:1");
        try {
            APIException unreachable = assertThrows(APIException.class, 
                    () -> new EdgeExtensionProcessor().handleChromiumEdgeCRX(request("web_store", 0, null).put("app_id", "edge40030"), new ExtensionRepoDetailObject()));
            assertEquals("bmp.extension.error.check.webstoreaccess", unreachable.getMessage());
        } finally {
            System.setProperty("bmp.http.base", base);
        }
    }
}

/*
 * Drives the web-domain CSV import end to end. upload writes a temp file and registers it as an
 * UploadedFile row, and processWebDomainImport then checks the file up front and either throws an
 * APIException or returns "in_progress" and schedules the rest. The scheduler's awaitTasks must
 * run before the final status, the group members or the cleanup are checked. Refused files must
 * leave no csv_status_<id> parameter behind.
 */
package com.me.bmp.server.webdomain;

import static com.me.bmp.TestHost.sql;
import static com.me.bmp.TestHost.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.bmp.server.api.common.APIException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class BulkWebDomainImportTest {

    /**
     * Registers the file for customer 1 under the BrowserManager module, and the returned path
     * lets a test resize the file afterwards.
     */
    private static Path upload(long fileId, byte[] content) throws Exception {
        Path file = Files.createTempFile("upload", ".csv");
        Files.write(file, content);
        sql("INSERT INTO UploadedFile (FILE_ID, FILE_PATH, CUSTOMER_ID, MODULE) VALUES (?, ?, 1, 'BrowserManager')", fileId, file.toString());
        return file;
    }

    private static JSONObject message(long fileId) {
        return new JSONObject().put("WEBDOMAIN_GROUP_NAME", "import group").put("CSV_FILE_ID", fileId);
    }

    /**
     * Produces count distinct lines, d0 up to d(count-1), for example domains(2) gives
     * "d0.import.test\nd1.import.test\n".
     */
    private static String domains(int count) {
        StringBuilder csv = new StringBuilder();
        for (int i = 0; i < count; i++) {
            csv.append("d").append(i).append(".import.test\n");
        }
        return csv.toString();
    }

    /**
     * A status request without a file id lists the imports in progress, and this checks for the id
     * as a quoted string.
     */
    private static boolean listed(long fileId) throws Exception {
        return new BulkWebDomainImport().getCsvImportStatus(new JSONObject()).getJSONArray("csv_details").toString().contains("\"Id\":\"" + fileId + "\"");
    }

    @Test
    void importAddsEachDomainOnceToTheGroupAndReportsStatus() throws Exception {
        // 200 distinct domains plus a repeated d0 line, a blank line and d1 with empty trailing
        // fields; the reported total stays "200".
        upload(50001, (domains(200) + "d0.import.test,d0.import.test\n\nd1.import.test,,\n").getBytes(StandardCharsets.UTF_8));

        JSONObject status = new BulkWebDomainImport().processWebDomainImport(message(50001));
        assertEquals("in_progress", status.getString("status"));
        assertEquals("200", status.getString("total"));
        assertTrue(listed(50001));
        // Waits for the scheduled import to finish, since the status, group and temp-file checks
        // below depend on it.
        ApiFactoryProvider.getSchedulerAPI().awaitTasks();

        status = new BulkWebDomainImport().getCsvImportStatus(new JSONObject().put("summar_id", 50001));
        assertEquals("success", status.getString("status"));
        assertEquals("200", status.getString("total"));
        assertEquals("200", status.getString("progress"));
        assertFalse(listed(50001));
        // Once finished, the import drops out of the in-progress list and its working copy under
        // api_temp_downloads is removed.
        assertFalse(new File(System.getProperty("server.home"), "api_temp_downloads/webdomains_50001.csv").exists());
        Long groupId = (Long) value("SELECT GROUP_ID FROM WebDomainGroup WHERE GROUP_NAME = 'import group' AND CUSTOMER_ID = 1");
        // The new group's id is itself a Sites row of SITE_TYPE 64.
        assertEquals(64, value("SELECT SITE_TYPE FROM Sites WHERE SITE_ID = ?", groupId));

        // The inventory's domain of the same name (a 64004 site) is not the import's.
        sql("INSERT INTO Sites (SITE_ID, SITE_TYPE) VALUES (50900, 64004)");
        sql("INSERT INTO WebDomains (WEB_DOMAIN_ID, WEBDOMAIN_NAME) VALUES (50900, 'new.import.test')");
        upload(50002, "d5.import.test\nnew.import.test\n".getBytes(StandardCharsets.UTF_8));
        // Imports into the existing group: d5 is already a member and only new.import.test is new,
        // so the group grows from 200 to 201 with no duplicate names.
        new BulkWebDomainImport().processWebDomainImport(message(50002).put("webdomain-group_id", groupId));
        ApiFactoryProvider.getSchedulerAPI().awaitTasks();
        String members = "SELECT COUNT(%s) FROM WebDomainGroupMapping m JOIN WebDomains w ON w.WEB_DOMAIN_ID = m.WEB_DOMAIN_ID WHERE m.GROUP_ID = ?";
        assertEquals(201L, value(String.format(members, "*"), groupId));
        assertEquals(201L, value(String.format(members, "DISTINCT w.WEBDOMAIN_NAME"), groupId));
        // The new domain is mapped to a row the import creates, not to the inventory row 50900.
        assertEquals(0L, value("SELECT COUNT(*) FROM WebDomainGroupMapping WHERE WEB_DOMAIN_ID = 50900"));
    }

    /**
     * Asserts that the file is refused before any status is stored, and returns the error code, or
     * the message when the code is null.
     */
    private static String refusal(long fileId, byte[] content) throws Exception {
        upload(fileId, content);
        APIException e = assertThrows(APIException.class, () -> new BulkWebDomainImport().processWebDomainImport(message(fileId)));
        assertNull(value("SELECT PARAM_VALUE FROM BSPParamsToCustRel WHERE PARAM_NAME = ?", "csv_status_" + fileId));
        return e.getErrorCode() != null ? e.getErrorCode() : e.getMessage();
    }

    @Test
    void badFilesAreRefusedWithTheirCode() throws Exception {
        String format = "bmp.api.error.InvalidCSVFileFormat";
        // A byte-order mark before the first domain is refused as a format error rather than
        // skipped.
        assertEquals(format, refusal(50101, "\uFEFFa.import.test\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals("bmp.api.error.InvalidCSVUrl", refusal(50102, "a.import.test\n.\n".getBytes(StandardCharsets.UTF_8)));
        // Two different domains on one line, or a line starting with an empty field, are format
        // errors.
        assertEquals(format, refusal(50103, "a.import.test,b.import.test\n".getBytes(StandardCharsets.UTF_8)));
        assertEquals(format, refusal(50104, ",a.import.test\n".getBytes(StandardCharsets.UTF_8)));
        // 1001 lines exceed the allowed count, and no working copy is left behind.
        assertEquals("bmp.api.error.SiteCountExceeded", refusal(50105, domains(1001).getBytes(StandardCharsets.UTF_8)));
        assertFalse(new File(System.getProperty("server.home"), "api_temp_downloads/webdomains_50105.csv").exists());
        // A file with only blank lines is reported as empty, not as a format error.
        assertEquals("bmp.api.error.file_empty", refusal(50106, "\n\n".getBytes(StandardCharsets.UTF_8)));
        // Binary content and Latin-1 bytes that are not valid UTF-8 are both refused as format
        // errors.
        assertEquals(format, refusal(50107, "%PDF-1.4\n%\u00e2\u00e3\n1 0 obj\n".getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals(format, refusal(50110, "caf\u00e9.import.test\n".getBytes(StandardCharsets.ISO_8859_1)));

        Path big = upload(50108, new byte[0]);
        try (RandomAccessFile file = new RandomAccessFile(big.toFile(), "rw")) {
            // setLength makes the file 30 MiB plus one byte (31457281) without writing any data,
            // just over the size limit.
            file.setLength(30 * 1024 * 1024 + 1);
        }
        // This refusal puts its key in the message, not in the error code.
        assertEquals("bmp.api.error.file_size_exceeded", assertThrows(APIException.class, () -> new BulkWebDomainImport().processWebDomainImport(message(50108))).getMessage());
        // An unregistered file id and an unknown target group both fail with IAM0003.
        assertEquals("IAM0003", assertThrows(APIException.class, () -> new BulkWebDomainImport().processWebDomainImport(message(59999))).getErrorCode());
        upload(50109, "a.import.test\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("IAM0003", assertThrows(APIException.class, () -> new BulkWebDomainImport().processWebDomainImport(message(50109).put("webdomain-group_id", 59998L))).getErrorCode());
    }

    @Test
    void readLinesStopsAtTheEndOfInput() throws Exception {
        BSPCSVReader reader = new BSPCSVReader(new StringReader("a.import.test,x\nb.import.test\n"));
        // Asking for up to 10 lines returns the 2 that exist, the line with a second field
        // counting as one, and hasNext turns false at the end of input.
        assertEquals(2, reader.readLines(10).size());
        assertFalse(reader.hasNext);
    }
}

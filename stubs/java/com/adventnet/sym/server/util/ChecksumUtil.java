/* Stand-in for the server core's checksums: the SHA-256 of a file, kept in ChecksumValues. */
package com.adventnet.sym.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;

public class ChecksumUtil {
    private static final ChecksumUtil INSTANCE = new ChecksumUtil();

    public static ChecksumUtil getInstance() {
        return INSTANCE;
    }

    /** Stores the file's SHA-256 for the URL: in the row checksumId, or a new row when it is null. */
    public DataObject addOrUpdateSHA256CheckSumValues(Long checksumId, String downloadUrl, String filePath) throws Exception {
        String checksum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get(filePath))));
        DataObject dataObject = checksumId == null ? new WritableDataObject()
                : DataAccess.get("ChecksumValues", new Criteria(Column.getColumn("ChecksumValues", "CHECKSUM_ID"), checksumId, QueryConstants.EQUAL));
        Row row = dataObject.getRow("ChecksumValues");
        if (row == null) {
            row = new Row("ChecksumValues");
            dataObject.addRow(row);
        } else {
            dataObject.updateRow(row);
        }
        row.set("DOWNLOAD_URL", downloadUrl);
        row.set("CHECKSUM_VAL", checksum);
        return DataAccess.update(dataObject);
    }
}

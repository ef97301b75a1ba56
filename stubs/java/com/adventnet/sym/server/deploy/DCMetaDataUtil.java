/*
 * Stand-in for the server core's client metadata: the files agents read, written as XML under the
 * client data folder (<server.home>/client-data/<customer id>/...), one element per row.
 */
package com.adventnet.sym.server.deploy;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.utils.XMLUtils;
import host.Db;

import java.io.File;
import java.util.Iterator;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DCMetaDataUtil {
    private static final DCMetaDataUtil INSTANCE = new DCMetaDataUtil();

    public static DCMetaDataUtil getInstance() {
        return INSTANCE;
    }

    public String getClientDataParentDir() {
        return System.getProperty("server.home") + File.separator + "client-data";
    }

    public String getMetaDataFileNameForKey(String key) {
        return key + ".xml";
    }

    /** Writes the rows of the data object to the file: a DataObject element with one element per row. */
    public void generateXML(DataObject dataObject, String filePath) throws Exception {
        Document document = XMLUtils.getDocumentBuilderInstance().newDocument();
        Element root = document.createElement("DataObject");
        document.appendChild(root);
        for (String table : dataObject.getTableNames()) {
            for (Iterator<Row> rows = dataObject.getRows(table); rows.hasNext();) {
                Row row = rows.next();
                Element element = document.createElement(table);
                for (String column : row.getColumns()) {
                    if (row.get(column) != null) {
                        element.setAttribute(column, row.get(column).toString());
                    }
                }
                root.appendChild(element);
            }
        }
        File file = new File(filePath);
        file.getParentFile().mkdirs();
        XMLUtils.getTransformerInstance().transform(new DOMSource(document), new StreamResult(file));
    }

    /** Records the domain's metadata folder and file (relative to the customer's client data folder). */
    public void addOrUpdateMasterRepository(String domain, String dirPath, String fileName, int updateInterval, Long customerID) {
        Db.update("MERGE INTO MasterMetaDataRepository (CUSTOMER_ID, DOMAIN_NETBIOS_NAME, DIR_PATH, FILE_NAME, UPDATE_INTERVAL) KEY (CUSTOMER_ID, DOMAIN_NETBIOS_NAME) VALUES (?, ?, ?, ?, ?)",
                customerID, domain, dirPath, fileName, updateInterval);
    }

    /** Writes the domain's metadata file, listing its ClientMetaData entries. */
    public void generateMetaData(Long customerID, String domain, boolean generateTrash) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ClientMetaData", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ClientMetaData", "DOMAIN_NETBIOS_NAME"), domain, QueryConstants.EQUAL));
        generateXML(DataAccess.get("ClientMetaData", criteria), getClientDataParentDir() + File.separator + customerID + File.separator + "domains"
                + File.separator + domain.toLowerCase() + File.separator + getMetaDataFileNameForKey("metaData"));
    }
}

package com.me.bmp.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.deploy.DCMetaDataUtil;

import java.io.File;

/**
 * Paths and metadata files of the module's collections in the customer's client data folder
 * (client-data/<customer id> below server.home): collections/<collection id>/ for a collection's
 * files, domains/<domain>/bspcollections.xml for a domain's collections.
 */
public class BSPMetaDataUtil {

    private static BSPMetaDataUtil metaDataUtil = null;

    public static BSPMetaDataUtil getInstance() {
        if (metaDataUtil == null) {
            metaDataUtil = new BSPMetaDataUtil();
        }
        return metaDataUtil;
    }

    /** The customer's client data folder, relative to server.home. */
    public String getClientDataDirRelative(Long customerID) {
        return new File(DCMetaDataUtil.getInstance().getClientDataParentDir()).getName() + File.separator + customerID;
    }

    public String getCollnDirRelPath(Long customerID, Long collnId) {
        return getClientDataDirRelative(customerID) + File.separator + "collections" + File.separator + collnId;
    }

    public String getXMLFilePathForColln(Long customerID, Long collnId, String fileName) {
        return System.getProperty("server.home") + File.separator + getCollnDirRelPath(customerID, collnId) + File.separator + fileName;
    }

    /** The customer's ClientMetaData row of the key for the domain, if any. */
    public DataObject getMetaData(String key, String ns, Long customerID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ClientMetaData", "META_DATA_KEY"), key, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ClientMetaData", "DOMAIN_NETBIOS_NAME"), ns, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("ClientMetaData", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
        return DataAccess.get("ClientMetaData", criteria);
    }

    /** Writes the domain's bspcollections.xml: the customer's collections recorded for the domain. */
    public void generateCollectionMetaData(Long customerID, String ns, Integer collnType, Integer platformId, Boolean oldRWType, Boolean newRWType, int oldApplyType, int newApplyType) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CollectionMetaData"));
        query.addJoin(new Join("CollectionMetaData", "Collection", new String[]{"COLLECTION_ID"}, new String[]{"COLLECTION_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("CollectionMetaData", "*"));
        query.setCriteria(new Criteria(Column.getColumn("CollectionMetaData", "DOMAIN_NETBIOS_NAME"), ns, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Collection", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
        DCMetaDataUtil.getInstance().generateXML(DataAccess.get(query), System.getProperty("server.home") + File.separator + getClientDataDirRelative(customerID)
                + File.separator + "domains" + File.separator + ns.toLowerCase() + File.separator + "bspcollections.xml");
    }

    /** Writes the customer's master metadata file: the metadata folder and file of each domain. */
    public void generateMasterMetaData(Long customerID) throws Exception {
        DCMetaDataUtil metaDataUtil = DCMetaDataUtil.getInstance();
        metaDataUtil.generateXML(DataAccess.get("MasterMetaDataRepository", new Criteria(Column.getColumn("MasterMetaDataRepository", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)),
                System.getProperty("server.home") + File.separator + getClientDataDirRelative(customerID) + File.separator + metaDataUtil.getMetaDataFileNameForKey("masterMetaData"));
    }
}

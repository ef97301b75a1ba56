package com.me.bmp.server.extension;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import org.json.JSONObject;

/**
 * The extension packages: one BSPExtensionPackage row per app id. The package id names the
 * package's folder under ManagedExtensions.
 */
public class ExtensionHandler {

    /**
     * Finds or records the package of json's app_id, puts its package_id into json and returns it
     * as the folder name.
     */
    public String addPackage(JSONObject json) throws DataAccessException {
        Long packageId = getPackageId(json.getString("app_id"));
        if (packageId == null) {
            Row row = new Row("BSPExtensionPackage");
            row.set("APP_ID", json.getString("app_id"));
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            DataAccess.add(dataObject);
            packageId = row.getLong("PACKAGE_ID");
        }
        json.put("package_id", packageId);
        return String.valueOf(packageId);
    }

    /** True when a package of the manifest's app_id exists; its package_id is put into the manifest. */
    public boolean getPackageDetailsForAppid(JSONObject manifest) throws DataAccessException {
        Long packageId = getPackageId(manifest.getString("app_id"));
        if (packageId != null) {
            manifest.put("package_id", packageId);
        }
        return packageId != null;
    }

    private Long getPackageId(String appId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("BSPExtensionPackage", "APP_ID"), appId, QueryConstants.EQUAL);
        return (Long) DataAccess.get("BSPExtensionPackage", criteria).getFirstValue("BSPExtensionPackage", "PACKAGE_ID");
    }
}

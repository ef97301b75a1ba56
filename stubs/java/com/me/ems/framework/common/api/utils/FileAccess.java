/* Stand-in for the host's uploaded-file store: uploaded files are rows of UploadedFile. */
package com.me.ems.framework.common.api.utils;

import host.Db;

public class FileAccess {

    /** The stored path of the customer's file uploaded for the module; null for an unknown id. */
    public String getFilePath(Long fileId, Long customerId, String module) {
        return (String) Db.value("SELECT FILE_PATH FROM UploadedFile WHERE FILE_ID = ? AND CUSTOMER_ID = ? AND MODULE = ?", fileId, customerId, module);
    }
}

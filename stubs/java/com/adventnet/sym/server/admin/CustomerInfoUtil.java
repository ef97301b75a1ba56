/* Stand-in for the server core's customer lookups: the customer that owns a collection. */
package com.adventnet.sym.server.admin;

import host.Db;

public class CustomerInfoUtil {
    private static final CustomerInfoUtil INSTANCE = new CustomerInfoUtil();

    public static CustomerInfoUtil getInstance() {
        return INSTANCE;
    }

    public Long getCustomerIDForCollnID(Long collnId) {
        return (Long) Db.value("SELECT CUSTOMER_ID FROM Collection WHERE COLLECTION_ID = ?", collnId);
    }
}

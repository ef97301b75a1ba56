/* Stand-in for the framework's per-customer parameters: rows of CustomerParams. */
package com.me.devicemanagement.framework.server.csv;

import host.Db;

public class CustomerParamsHandler {
    private static final CustomerParamsHandler INSTANCE = new CustomerParamsHandler();

    public static CustomerParamsHandler getInstance() {
        return INSTANCE;
    }

    public void addOrUpdateParameter(String paramName, String paramValue, Long customerId) {
        Db.update("MERGE INTO CustomerParams (PARAM_NAME, PARAM_VALUE, CUSTOMER_ID) KEY (PARAM_NAME, CUSTOMER_ID) VALUES (?, ?, ?)", paramName, paramValue, customerId);
    }
}

/* Stand-in for the framework's customer event: the customer added, updated or deleted. */
package com.me.devicemanagement.framework.server.customer;

public class CustomerEvent {
    public Long customerID;

    public CustomerEvent(Long customerID) {
        this.customerID = customerID;
    }
}

/* Stand-in for the framework's contract of a listener of customer changes. */
package com.me.devicemanagement.framework.server.customer;

public interface CustomerListener {
    void customerAdded(CustomerEvent customerEvent);

    void firstCustomerAdded(CustomerEvent customerEvent);

    void customerDeleted(CustomerEvent customerEvent);

    void customerUpdated(CustomerEvent customerEvent);
}

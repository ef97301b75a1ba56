/* Part of the host stand-in: adding a customer, which every registered customer listener is told of. */
package host;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerEvent;
import com.me.devicemanagement.framework.server.customer.CustomerListener;

public class Customers {

    /** Adds a CustomerInfo row and calls customerAdded on every customer listener; the new customer's id. */
    public static Long addCustomer(String name) throws Exception {
        Row row = new Row("CustomerInfo");
        row.set("CUSTOMER_NAME", name);
        WritableDataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
        Long customerId = (Long) row.get("CUSTOMER_ID");
        for (Object listener : Host.current().getParts("customer_listeners")) {
            ((CustomerListener) listener).customerAdded(new CustomerEvent(customerId));
        }
        return customerId;
    }
}

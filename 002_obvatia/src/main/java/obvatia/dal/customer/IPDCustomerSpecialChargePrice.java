/*
 * Declares persistence for CustomerSpecialChargePrice using only the operations inherited from
 * IPersistenceDelegate.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerSpecialChargePrice;
import obvatia.dal.IPersistenceDelegate;

public interface IPDCustomerSpecialChargePrice extends IPersistenceDelegate<CustomerSpecialChargePrice> {

}

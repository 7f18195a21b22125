/*
 * Declares persistence for CustomerStockChargeInfo, with one getter that returns a
 * CustomerStockChargeInfo for a long id.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerStockChargeInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerStockChargeInfo extends IPersistenceDelegate<CustomerStockChargeInfo> {

	public CustomerStockChargeInfo getCustomerStockChargeInfo(long id)throws ServerArchipelException;
}

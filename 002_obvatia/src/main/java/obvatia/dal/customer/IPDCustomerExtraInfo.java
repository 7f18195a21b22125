/*
 * Declares persistence for CustomerExtraInfo, adding to IPersistenceDelegate a single boolean
 * query keyed by a long id.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCustomerExtraInfo extends IPersistenceDelegate<CustomerExtraInfo> {

	boolean isCustomerUsingMerchandiseBuyoutCharge(long id)throws ServerArchipelException;

}

/*
 * Declares persistence for CustomerEnvInfo objects, adding nothing to IPersistenceDelegate.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerEnvInfo;
import obvatia.dal.IPersistenceDelegate;

public interface IPDCustomerEnvInfo extends IPersistenceDelegate<CustomerEnvInfo> {
}

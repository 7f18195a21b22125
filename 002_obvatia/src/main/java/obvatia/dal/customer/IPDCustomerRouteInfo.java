package obvatia.dal.customer;

import obvatia.bl.customer.CustomerRouteInfo;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of the route information of a customer (keyed by the customer ID).
 */
public interface IPDCustomerRouteInfo extends IPersistenceDelegate<CustomerRouteInfo> {
}

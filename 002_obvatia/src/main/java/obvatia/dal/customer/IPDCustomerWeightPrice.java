package obvatia.dal.customer;

import obvatia.bl.customer.CustomerWeightPrice;
import obvatia.dal.IPersistenceDelegate;

/**
 * Weight prices of a customer.
 */
public interface IPDCustomerWeightPrice extends IPersistenceDelegate<CustomerWeightPrice> {
}

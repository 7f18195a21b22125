package obvatia.dal.customer;

import obvatia.bl.customer.CustomerResidentialRentPrice;
import obvatia.dal.IPersistenceDelegate;

/**
 * Residential rent prices of a customer.
 */
public interface IPDCustomerResidentialRentPrice extends IPersistenceDelegate<CustomerResidentialRentPrice> {
}

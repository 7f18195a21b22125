package obvatia.dal.customer;

import obvatia.bl.customer.CustomerRanking;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of the Customer ranking records.
 */
public interface IPDCustomerRanking extends IPersistenceDelegate<CustomerRanking> {
}

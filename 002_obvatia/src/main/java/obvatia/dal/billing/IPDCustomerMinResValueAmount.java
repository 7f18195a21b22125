package obvatia.dal.billing;

import obvatia.bl.billing.CustomerMinResValueAmount;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence contract for the minimum residual value amounts of customers.
 */
public interface IPDCustomerMinResValueAmount extends IPersistenceDelegate<CustomerMinResValueAmount> {
}

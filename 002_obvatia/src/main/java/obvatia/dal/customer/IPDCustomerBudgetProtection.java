package obvatia.dal.customer;

import obvatia.bl.customer.CustomerBudgetProtection;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence of the budget protection settings of a customer (keyed by the customer ID).
 */
public interface IPDCustomerBudgetProtection extends IPersistenceDelegate<CustomerBudgetProtection> {
}

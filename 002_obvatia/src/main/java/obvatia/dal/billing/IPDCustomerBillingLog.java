package obvatia.dal.billing;

import obvatia.bl.billing.CustomerBillingLog;
import obvatia.dal.IPersistenceDelegate;

/**
 * Persistence contract for CustomerBillingLog
 */
public interface IPDCustomerBillingLog extends IPersistenceDelegate<CustomerBillingLog> {

}

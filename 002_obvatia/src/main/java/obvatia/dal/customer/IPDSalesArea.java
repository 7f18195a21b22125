package obvatia.dal.customer;

import obvatia.bl.customer.SalesArea;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence delegate for sales areas. It adds a lookup by customer.
 */
public interface IPDSalesArea extends IPersistenceDelegate<SalesArea> {

    /**
     * This function fetches a Sales Area identified by the specific customer
     *
     * @param customerId
     * @return SalesArea
     * @throws ServerArchipelException
     */
    public SalesArea getSalesAreaCodeForCustomer(long customerId) throws ServerArchipelException;
}

/*
 * Declares the persistence contract for FinanceCharge. It covers cut-off date queries, outstanding
 * charges per bill-to customer, and marking invoices processed for a cut-off date.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.FinanceCharge;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDFinanceCharge extends IPersistenceDelegate<FinanceCharge> {

    Date getMaxCutOffDate() throws ServerArchipelException;

    Date getMaxCutOffDateForCustomer(long selectedCustomerOrgId) throws ServerArchipelException;

    ArrayList getOutstandingFinanceChargesForCustomer(long billToCustomerId, boolean criteriaPinInvoiceCustomer) throws ServerArchipelException;

    void setDateProcessed(ArrayList invoicesCollection, Date currentCutOffDate) throws ServerArchipelException;

    /**
     * This method and existOutstandingFinanceChargesForCustomer take no customer argument.
     */
    void removeFinanceChargesForCustomer() throws ServerArchipelException;

    /**
     * This returns a java.sql.Date, not a boolean.
     */
    Date existOutstandingFinanceChargesForCustomer() throws ServerArchipelException;

}

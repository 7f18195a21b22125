/*
 * Declares a child persistence contract for CustomerInvoiceAppendix. It stores, removes and checks
 * appendix links per customer, and loads appendix lists by ID or by customer group.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CustomerInvoiceAppendix;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDCustomerInvoiceAppendix extends IPDPOChild<CustomerInvoiceAppendix> {

    void removeCustomerInvoiceAppendix(long lngCustomerID, long lngInvAppendixID) throws ServerArchipelException;

    /**
     * The entries are passed as a raw ArrayList, so the element type is not checked at compile
     * time.
     */
    void storeCustomerInvoiceAppendix(long lngCustomerID, ArrayList lsSetupForNotStoredEntries) throws ServerArchipelException;

    boolean checkAppendixExistsForCustomer(long customerID, int appendixType) throws ServerArchipelException;

    ArrayList getAllAppendixesForStralforsExport(long activeAppendixID) throws ServerArchipelException;

    /**
     * p_forCarePlans is a flag on the group-wide load.
     */
    ArrayList loadAllCustomerInvoiceAppendixes(long custGroupId, boolean p_forCarePlans) throws ServerArchipelException;

}

/*
 * Declares a child persistence contract for CustomerSpecialCharge. Lookups by ID or invoice line
 * type take a cut-off period as a String. Loads and stores work on raw lists per customer. Removal
 * can be done by record, by connected charges, or for processing.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDCustomerSpecialCharge extends IPDPOChild<CustomerSpecialCharge> {

    void removeRecordsAndConnectedCharges(long deleteConnectedChargesId, long deleteConnectedChargesInvLineTypeId) throws ServerArchipelException;

    CustomerSpecialCharge getCustomerSpecialCharge(long customerSpecialChargeId, String stringCutOffPeriod) throws ServerArchipelException;

    boolean isCustomerSpecialCharge(long invlineTypeID, String stringCutOffPeriod) throws ServerArchipelException;

    void loadCustomerSpecialCharge(CustomerSpecialCharge cs, boolean byMinMax) throws ServerArchipelException;

    /**
     * The four loadAll overloads build on each other: each longer form appends one boolean to the
     * one before, in the order selectMinMax, selectMaxVal, orderByActive. All flags are positional
     * booleans, so the order matters.
     */
    ArrayList loadAll(long customerId, boolean processingInterface) throws ServerArchipelException;

    ArrayList loadAll(long customerId, boolean processingInterface, boolean selectMinMax) throws ServerArchipelException;

    ArrayList loadAll(long customerId, boolean processingInterface, boolean selectMinMax, boolean selectMaxVal) throws ServerArchipelException;

    ArrayList loadAll(long customerId, boolean processingInterface, boolean selectMinMax, boolean selectMaxVal, boolean orderByActive) throws ServerArchipelException;

    /**
     * This returns an ArrayList instead of void, unlike the appendix store.
     */
    ArrayList storeCustomerSpecialCharge(long lngCustomerID, ArrayList lsSCharges) throws ServerArchipelException;

    CustomerSpecialCharge getCustomerSpecialChargeMinMaxSpecificOrDefault(long invLineTypeID, String stringCutOffPeriod) throws ServerArchipelException;

    boolean hasSpecialInvoiceLineType(long custID, long invLineTypeID) throws ServerArchipelException;

    /**
     * This takes the same two IDs as removeRecordsAndConnectedCharges.
     */
    void removeCustomerSpecialChargeForProcessing(long deleteConnectedChargesId, long deleteConnectedChargesInvLineTypeId) throws ServerArchipelException;

    ArrayList getCustomerSpecialCharges(long customerId) throws ServerArchipelException;

    /**
     * The invoice line type ID is passed as a String here, while other methods take it as a long.
     */
    ArrayList getCustomerSpecialCharges(long customerId, String strInvLineTypeID) throws ServerArchipelException;

    /**
     * Both IDs are plain longs, so the record ID and the database ID can be swapped without a
     * compile error.
     */
    void remove(long currentID, long currentSADbID) throws ServerArchipelException;

}

/*
 * Declares persistence for turnover groups. It lists groups by SelectionCriteria with optional
 * loading of ledger accounts and all descriptions, and finds groups missing VAT code links or not
 * allocatable. It also checks for customer-level groups, overall or per customer, and resolves a
 * group or group code from an invoice line type, a line sub-type or a product.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.TurnoverGroup;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Persistence operations for turnover groups.
 */
public interface IPDTurnoverGroup extends IPersistenceDelegate<TurnoverGroup> {

    public ArrayList getCollection(SelectionCriteria sc, boolean loadLedgerAccounts) throws ServerArchipelException;
    /**
     * Overload that adds the loadAllDescriptions flag; the two-flag version does not show which
     * value it implies for that flag.
     */
    public ArrayList getCollection(SelectionCriteria sc, boolean loadLedgerAccounts, boolean loadAllDescriptions) throws ServerArchipelException;
    public boolean existsTurnoverGroupOnCustomerLevel() throws ServerArchipelException;
    /**
     * Overload narrowed to one customer ID; the no-argument form checks without that restriction.
     */
    public boolean existsTurnoverGroupOnCustomerLevel(long customerID) throws ServerArchipelException;
    public ArrayList getTurnoverGroupsNotLinkedToVATCodes() throws ServerArchipelException;
    public ArrayList getTurnoverGroupsNotAllocatable() throws ServerArchipelException;
    /**
     * Returns the whole TurnoverGroup, while the two methods below return only a code String.
     */
    public TurnoverGroup getTurnoverGroupForInvoiceLineSubType(long invLineTypeID, int subType) throws ServerArchipelException;
    public String getTurnoverGroupCodeForInvoiceLineType(long invLineTypeID) throws ServerArchipelException;
    public String getRentTurnoverGroupCodeForProduct(long productID) throws ServerArchipelException;
}

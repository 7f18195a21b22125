package obvatia.dal.billing;

import obvatia.bl.billing.BankInstitution;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence contract for bank institutions.
 */
public interface IPDBankInstitution extends IPersistenceDelegate<BankInstitution> {

    /**
     * Bank institutions matching the criteria for a selection list. The list is raw, so callers
     * cast its elements to the type they expect.
     */
    public java.util.ArrayList getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException;

    /** Bank institution of the bank account of the debtor, null when it has none. */
    public BankInstitution getDebtorBankInstitution(long debtorID) throws ServerArchipelException;

    /** Id of the laundry bank institution the debtor pays to, -1 when there is none. */
    public long getDebtorLaundryBankInstitution(long debtorID) throws ServerArchipelException;

    /** Laundry bank institution the debtor pays to, null when there is none. */
    public BankInstitution getLaundryBankInstitutionForDebtor(long debtorID) throws ServerArchipelException;

}

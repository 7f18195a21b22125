/*
 * Declares lookups of ARTransactionType objects beyond the IPersistenceDelegate basics. Types can
 * be found by debit/credit code and type number, by usage, as the list for write-off, and through
 * the default type number.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.ARTransactionType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for ARTransactionType
 */
public interface IPDARTransactionType extends IPersistenceDelegate<ARTransactionType> {

    public int getDefaultTypeNumber() throws ServerArchipelException;

    public ARTransactionType getARTransactionType(String debitCredit, int typeNumber, String predefined) throws ServerArchipelException;

    public ARTransactionType getARTransactionTypeForUsage(int usage, String debitCredit, long excludingArTransactionTypeId) throws ServerArchipelException;

    public ArrayList getARTransactionTypesForWriteOff(boolean credit) throws ServerArchipelException;

    public ARTransactionType getARTransactionTypeForUsage(int usage, boolean credit) throws ServerArchipelException;

    /**
     * Returns only the id. The getARTransactionType overload with the same two arguments returns
     * the type as a PersistentObject.
     */
    public long getARTransactionTypeID(String debitCredit, int typeNumber) throws ServerArchipelException;

    public PersistentObject getARTransactionType(String debitCredit, int typeNumber) throws ServerArchipelException;

}

package obvatia.dal.billing;

import obvatia.bl.billing.ARTransLedgerAccounts;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for the ledger accounts of AR transactions.
 */
public interface IPDARTransLedgerAccounts extends IPDPOChild<ARTransLedgerAccounts> {

    /** Ledger account lines of the AR transaction and of the invoices consolidated into it. */
    public ArrayList loadAllForConsolidatedInvoice(long arTransactionID) throws ServerArchipelException;

    /** Ledger account lines of the AR transaction as exported to Aspect4 (bookkeeping system 6). */
    public ArrayList loadAllForExportAspect4(long arTransactionID) throws ServerArchipelException;

}

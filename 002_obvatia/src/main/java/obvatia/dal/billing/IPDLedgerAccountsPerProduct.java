/*
 * Declares persistence for ledger accounts per product on top of the generic delegate contract.
 * Reads, existence checks and deletes are keyed by product ID, optionally narrowed by stock ID and
 * ledger account type ID. The list methods return raw ArrayLists.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.LedgerAccountsPerProduct;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence operations for the ledger accounts per product.
 */
public interface IPDLedgerAccountsPerProduct extends IPersistenceDelegate<LedgerAccountsPerProduct> {

    public ArrayList getAllLedgerAccPerProd(long prodID) throws ServerArchipelException;
    public ArrayList getAllLedgerAccPerProdStock(long prodID, long stockID, long ledgerAccTypeID) throws ServerArchipelException;
    public boolean existLedgerAccPerProdStock(long prodID, long stockID) throws ServerArchipelException;
    /**
     * Removes by the same three keys that getAllLedgerAccPerProdStock reads by;
     * deleteLedgerAccntsPerProductStock below takes only product and stock.
     */
    public void removeLedgerAccProduct(long prodID, long stockID, long ledgerAccTypeID) throws ServerArchipelException;
    public void deleteLedgerAccntsPerProductStock(long prodID, long stockID) throws ServerArchipelException;
    /**
     * Mind the argument order: a ledger account type ID and then a stock ID, not the product and
     * stock pair that existLedgerAccPerProdStock takes.
     */
    public boolean existLedgerAccPerProd(long ledAccTypeID, long stockID) throws ServerArchipelException;
}

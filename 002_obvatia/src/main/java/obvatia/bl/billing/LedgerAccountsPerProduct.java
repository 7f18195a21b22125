/*
 * Links one Product and StockType to a LedgerAccountType and the LedgerAccount chosen for it, as a
 * mutable record built on PersistentObject. Every field is null until its setter runs, and the
 * setters store what they are given without checks.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockType;
import obvatia.bl.product.Product;

import java.util.ArrayList;

/**
 * Ledger account used for the turnover of a product within a business unit.
 */
public class LedgerAccountsPerProduct extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * Type and account are set separately, so nothing here keeps this type in step with the type
     * held by the linked account.
     */
    private LedgerAccountType ledgerAccntType;
    private LedgerAccount ledgerAccnts;
    private Product product;
    private StockType stockType;
    /**
     * A raw ArrayList, so the compiler does not fix its element type. The getter returns this same
     * list and the setter keeps the reference it is given, so a caller's changes to that list show
     * up here.
     */
    private ArrayList allTypes;

    public LedgerAccountsPerProduct() {
        super();
    }

    public LedgerAccountsPerProduct(long ID) {
        super(ID);
    }

    public LedgerAccountType getLedgerAccntType() {
        return ledgerAccntType;
    }

    public void setLedgerAccntType(LedgerAccountType ledgerAccntType) {
        this.ledgerAccntType = ledgerAccntType;
    }

    public LedgerAccount getLedgerAccnts() {
        return ledgerAccnts;
    }

    public void setLedgerAccnts(LedgerAccount ledgerAccnts) {
        this.ledgerAccnts = ledgerAccnts;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public StockType getStockType() {
        return stockType;
    }

    public void setStockType(StockType stockType) {
        this.stockType = stockType;
    }

    public ArrayList getAllTypes() {
        return allTypes;
    }

    public void setAllTypes(ArrayList allTypes) {
        this.allTypes = allTypes;
    }
}

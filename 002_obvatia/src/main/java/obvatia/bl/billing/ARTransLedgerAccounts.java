/*
 * Holds one ledger line of a receivable transaction: an amount booked to a ledger account for a
 * business unit and turnover group, with a link back to its ARTransaction. As an IPOChild it
 * carries the char dbFlag that the interface asks for; this class only stores the flag and gives
 * it no meaning.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

/**
 * Ledger accounts booked for an account receivable transaction.
 */
public class ARTransLedgerAccounts extends PersistentObject implements IPOChild {

    private static final long serialVersionUID = 1L;

    private double amount;
    /**
     * Link back to the owning transaction. Setting it does not add this line to any list in
     * ARTransaction.
     */
    private ARTransaction artransaction;
    private BusinessUnit businessUnit;
    private LedgerAccount ledgerAccount;
    private String turnoverGroupCode;
    /**
     * This field has no initializer, so a new line starts with the char value zero rather than a
     * letter or a space. It keeps that value until setDbFlag is called.
     */
    private char dbFlag;

    public ARTransLedgerAccounts() {
        super();
    }

    public ARTransLedgerAccounts(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public ARTransaction getArtransaction() {
        return artransaction;
    }

    public void setArtransaction(ARTransaction artransaction) {
        this.artransaction = artransaction;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public LedgerAccount getLedgerAccount() {
        return ledgerAccount;
    }

    public void setLedgerAccount(LedgerAccount ledgerAccount) {
        this.ledgerAccount = ledgerAccount;
    }

    public String getTurnoverGroupCode() {
        return turnoverGroupCode;
    }

    public void setTurnoverGroupCode(String turnoverGroupCode) {
        this.turnoverGroupCode = turnoverGroupCode;
    }

}

/*
 * Adds an integer percentage, a TurnoverGroup and a char flag to LedgerAccount and implements
 * IPOChild. All account fields, such as the number and the description, come from the superclass.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;

/**
 * Ledger account of a turnover group with the share (percentage) of the turnover booked on it.
 */
public class LedgerAcctsPerTurnovergroup extends LedgerAccount implements IPOChild {

    private static final long serialVersionUID = 1L;

    /**
     * A whole percent stored as an int, so 12.5 cannot be held. Nothing here checks the range or
     * that the shares in a group add up.
     */
    private int percentage;
    private TurnoverGroup turnOverGroup;
    private char dbFlag;

    public LedgerAcctsPerTurnovergroup() {
        super();
    }

    public LedgerAcctsPerTurnovergroup(long ID) {
        super(ID);
    }

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public TurnoverGroup getTurnOverGroup() {
        return turnOverGroup;
    }

    public void setTurnOverGroup(TurnoverGroup turnOverGroup) {
        this.turnOverGroup = turnOverGroup;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}

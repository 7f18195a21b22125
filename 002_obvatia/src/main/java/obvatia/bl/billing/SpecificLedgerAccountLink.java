/*
 * Adds to a LedgerAccount the country, market segment and turnover group it applies to, a
 * whole-number percentage and a dbFlag char, and marks it as an IPOChild; the class stores these
 * values and computes nothing.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.MarketSegment;

/**
 * Ledger account used for a turnover group in a specific country and market segment, with its share (percentage).
 */
public class SpecificLedgerAccountLink extends LedgerAccount implements IPOChild {

    private static final long serialVersionUID = 1L;

    private Country country;
    private char dbFlag;
    private MarketSegment marketSegment;
    /**
     * An int, so shares such as 33.5 cannot be stored; there is no range check here, nor any check
     * that the shares of a group add up to 100.
     */
    private int percentage;
    /**
     * Accessors use the spelling TurnOverGroup.
     */
    private TurnoverGroup turnOverGroup;

    public SpecificLedgerAccountLink() {
        super();
    }

    public SpecificLedgerAccountLink(long ID) {
        super(ID);
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public MarketSegment getMarketSegment() {
        return marketSegment;
    }

    public void setMarketSegment(MarketSegment marketSegment) {
        this.marketSegment = marketSegment;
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
}

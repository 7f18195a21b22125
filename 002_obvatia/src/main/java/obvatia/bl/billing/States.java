package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

import java.util.ArrayList;

/**
 * State or province of a country.
 */
public class States extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String code;
    private TurnoverGroup turnoverGroup;
    private boolean splitTaxOnInvoice;
    private String name;

    public States() {
        super();
    }

    public States(long ID) {
        super(ID);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    public boolean isSplitTaxOnInvoice() {
        return splitTaxOnInvoice;
    }

    public void setSplitTaxOnInvoice(boolean splitTaxOnInvoice) {
        this.splitTaxOnInvoice = splitTaxOnInvoice;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Tax rates of the state (CityCountyTaxRate rows: tax type, start date, old and new rate).
     */
    private ArrayList allTaxRates = new ArrayList();

    public ArrayList getAllTaxRates() {
        return allTaxRates;
    }

    public void setAllTaxRates(ArrayList allTaxRates) {
        // A null argument is replaced by an empty list. The getter therefore never returns null,
        // and getActiveTaxRateValue can iterate without a null check.
        this.allTaxRates = allTaxRates != null ? allTaxRates : new ArrayList();
    }

    /**
     * Tax rate in percent of the tax type valid on the date: of the rates of that type the one
     * with the latest start date on or before the date gives its new rate; when the date lies
     * before every start date, the old rate of the earliest one applies. 0 without rates of the
     * type.
     */
    public double getActiveTaxRateValue(int taxType, java.util.Date date) {
        CityCountyTaxRate active = null;
        CityCountyTaxRate earliest = null;
        for (Object o : allTaxRates) {
            // The list is raw, so entries of other types are skipped instead of failing the cast.
            if (!(o instanceof CityCountyTaxRate)) {
                continue;
            }
            CityCountyTaxRate rate = (CityCountyTaxRate) o;
            if (rate.getTaxType() != taxType) {
                continue;
            }
            java.util.Date start = rate.getStartDateTaxRate();
            // A rate without a start date, a call without a date, and a start equal to the date
            // all count as already in force.
            if (start == null || date == null || !start.after(date)) {
                // Among rates in force, the latest start wins. An undated rate loses to any dated
                // one, and with equal starts the rate first in the list stays.
                if (active == null || isLater(start, active.getStartDateTaxRate())) {
                    active = rate;
                }
            } else if (earliest == null || isLater(earliest.getStartDateTaxRate(), start)) {
                earliest = rate;
            }
        }
        if (active != null) {
            return active.getNewTaxRate();
        }
        // Example: rates of the type start at S1 before S2, with S1 new 5 and S2 new 6. A date
        // between them gives 5, a date after S2 gives 6, and a date before S1 gives S1's old rate.
        // The 0 returned without rates of the type cannot be told apart from a real zero rate.
        return earliest != null ? earliest.getOldTaxRate() : 0;
    }

    /** True when first lies after second; a missing date counts as the earliest. */
    private static boolean isLater(java.util.Date first, java.util.Date second) {
        // A missing first date is never later, so an undated rate never displaces a dated one.
        if (first == null) {
            return false;
        }
        return second == null || first.after(second);
    }
}

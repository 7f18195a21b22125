package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * City or county (TYPE 1 or 2) of a state, with its tax rates.
 */
public class CityCounty extends PersistentObject implements IPOChild {

    private static final long serialVersionUID = 1L;

    /**
     * Raw list: getActiveTaxRateValue skips entries that are not CityCountyTaxRate. A null list
     * passed to the setter makes that lookup return 0.
     */
    private ArrayList allTaxRates = new ArrayList();
    private String name;
    private States states;
    private String taxAuthorityCode;
    private TurnoverGroup turnoverGroup;
    /**
     * Kept as given; the setter does not restrict it to 1 or 2.
     */
    private int type;
    private char dbFlag;

    public CityCounty() {
        super();
    }

    public CityCounty(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
    /**
     * Tax authority code of the city or county, its name when it has no code.
     */
    public String getTaxAuthorityCodeOrName() {
        // A code of only spaces also falls back to the name, which may be null; a real code comes
        // back untrimmed.
        return taxAuthorityCode != null && taxAuthorityCode.trim().length() > 0 ? taxAuthorityCode : name;
    }

    /**
     * Tax rate in percent of the tax type valid on the date: of the rates of that type the one
     * with the latest start date on or before the date gives its new rate; when the date lies
     * before every start date, the old rate of the earliest one applies. 0 without rates of the
     * type.
     */
    public double getActiveTaxRateValue(int taxType, Date date) {
        // Take rates of the type starting on day 10 and day 20. For day 15 the new rate of day 10
        // applies, and for day 5 the old rate of day 10.
        CityCountyTaxRate active = null;
        CityCountyTaxRate earliest = null;
        if (allTaxRates != null) {
            for (Object o : allTaxRates) {
                if (!(o instanceof CityCountyTaxRate)) {
                    continue;
                }
                CityCountyTaxRate rate = (CityCountyTaxRate) o;
                if (rate.getTaxType() != taxType) {
                    continue;
                }
                Date start = rate.getStartDateTaxRate();
                // A start equal to the date already counts. A null start or a null date puts the
                // rate in effect.
                if (start == null || date == null || !start.after(date)) {
                    // Only a strictly later start replaces, so among equal start dates the first
                    // in list order wins. A null start loses to any dated one.
                    if (active == null || isLater(start, active.getStartDateTaxRate())) {
                        active = rate;
                    }
                } else if (earliest == null || isLater(earliest.getStartDateTaxRate(), start)) {
                    earliest = rate;
                }
            }
        }
        if (active != null) {
            return active.getNewTaxRate();
        }
        return earliest != null ? earliest.getOldTaxRate() : 0;
    }

    /** True when first lies after second; a missing date counts as the earliest. */
    private static boolean isLater(Date first, Date second) {
        if (first == null) {
            return false;
        }
        return second == null || first.after(second);
    }

    public ArrayList getAllTaxRates() {
        return allTaxRates;
    }

    public void setAllTaxRates(ArrayList allTaxRates) {
        this.allTaxRates = allTaxRates;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public States getStates() {
        return states;
    }

    public void setStates(States states) {
        this.states = states;
    }

    public String getTaxAuthorityCode() {
        return taxAuthorityCode;
    }

    public void setTaxAuthorityCode(String taxAuthorityCode) {
        this.taxAuthorityCode = taxAuthorityCode;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

}

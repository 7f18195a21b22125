/*
 * Holds one row of a week statistics export: ids and codes of the product, size, customers and
 * groups, plus pieces and turnover. These are spread over fixed week slots, a variable number of
 * period slots and two HashMaps for a week selection. The week arrays get NUMBER_OF_WEEKS slots at
 * construction. The period arrays are sized by the int constructor and grow on demand in the
 * period setters through ensureSlot. Period getters return 0 for any slot they do not hold,
 * whereas the week accessors index directly and throw on a bad index.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Pieces and turnover of one product line of the week statistics export: per week, per period and per year/week of a selection.
 */
public class DTOWeekExport implements Serializable {

    private static final long serialVersionUID = 1L;

    private long activityID;
    private double actualPrice;
    private long billToCustID;
    private long buID;
    private String code;
    private int decimals;
    private long delToCustID;
    private String description;
    private long finMethID;
    private String finMethodCode;
    private String finMethodDescription;
    private long invoiceFreqID;
    private long invoiceLineTypeID;
    /**
     * Pieces per week of a selection are kept in a raw HashMap whose keys are set by the code that
     * fills it; it is null until setPiecesWeekSelection is called.
     */
    private HashMap piecesWeekSelection;
    private long productGroupID;
    private String sizeCode;
    private String sizeDescription;
    private long sizeID;
    /**
     * Totals are stored as given; nothing here sums the week or period slots into them.
     */
    private double totalQty;
    private double totalTurnover;
    private long turnoverGroupID;
    private HashMap turnoverWeekSelection;
    private long weighingCatID;

    public DTOWeekExport() {
        super();
    }

    /** Number of weeks kept per row: slot 3 is the most recent week, slot 0 the oldest. */
    public static final int NUMBER_OF_WEEKS = 4;

    /**
     * The week arrays always have four slots, and no method replaces them. An index outside 0 to 3
     * in the week accessors throws ArrayIndexOutOfBoundsException.
     */
    private double[] piecesPerWeek = new double[NUMBER_OF_WEEKS];
    private double[] turnoverPerWeek = new double[NUMBER_OF_WEEKS];
    /**
     * After the no-argument constructor these arrays are null; the getters then return 0 and the
     * setters create the array.
     */
    private double[] piecesPerPeriod;
    private double[] turnoverPerPeriod;

    /**
     * Export row with the given number of periods (period n is kept in slot n-1).
     */
    public DTOWeekExport(int numberOfPeriods) {
        // The field initialisers run as part of this call, so the week arrays exist whichever
        // constructor is used.
        this();
        // A negative count throws NegativeArraySizeException. A count of 0 gives empty arrays that
        // the setters still grow.
        this.piecesPerPeriod = new double[numberOfPeriods];
        this.turnoverPerPeriod = new double[numberOfPeriods];
    }

    public double getPiecesPerWeek(int week) {
        // There is no bounds check: week must be 0 to NUMBER_OF_WEEKS - 1, because this array
        // never grows.
        return piecesPerWeek[week];
    }

    public void setPiecesPerWeek(int week, double pieces) {
        piecesPerWeek[week] = pieces;
    }

    public double getTurnoverPerWeek(int week) {
        return turnoverPerWeek[week];
    }

    public void setTurnoverPerWeek(int week, double turnover) {
        turnoverPerWeek[week] = turnover;
    }

    /** Pieces of the period slot; 0 for a slot outside the periods of this row. */
    public double getPiecesPerPeriod(int period) {
        // A null array, a negative slot or a slot past the end all give 0 instead of throwing; for
        // example, with 3 periods, period 3 reads 0.
        return piecesPerPeriod != null && period >= 0 && period < piecesPerPeriod.length ? piecesPerPeriod[period] : 0;
    }

    /** Sets the pieces of the period slot; the periods grow when the slot lies beyond them. */
    public void setPiecesPerPeriod(int period, double pieces) {
        // ensureSlot may return a new array, so the field must be reassigned before writing. For
        // example, with length 2, period 4 gives a length-5 array with the two old values kept and
        // slots 2 to 3 at 0. A negative period still throws on the write.
        piecesPerPeriod = ensureSlot(piecesPerPeriod, period);
        piecesPerPeriod[period] = pieces;
    }

    /** Turnover of the period slot; 0 for a slot outside the periods of this row. */
    public double getTurnoverPerPeriod(int period) {
        return turnoverPerPeriod != null && period >= 0 && period < turnoverPerPeriod.length ? turnoverPerPeriod[period] : 0;
    }

    /** Sets the turnover of the period slot; the periods grow when the slot lies beyond them. */
    public void setTurnoverPerPeriod(int period, double turnover) {
        // This uses the same growth as the pieces array, but done separately, so the two period
        // arrays can end up with different lengths.
        turnoverPerPeriod = ensureSlot(turnoverPerPeriod, period);
        turnoverPerPeriod[period] = turnover;
    }

    /**
     * Returns an array that has index slot. When values is null it is a new zeroed array of length
     * slot + 1. When values is already long enough it is values itself. Otherwise it is a copy
     * padded with zeros to length slot + 1. It never shrinks an array.
     */
    private static double[] ensureSlot(double[] values, int slot) {
        if (values == null) {
            return new double[slot + 1];
        }
        if (slot < values.length) {
            return values;
        }
        // The array grows only to slot + 1, so writing periods one by one in ascending order
        // copies the array once per new slot.
        double[] grown = new double[slot + 1];
        System.arraycopy(values, 0, grown, 0, values.length);
        return grown;
    }

    public long getActivityID() {
        return activityID;
    }

    public void setActivityID(long activityID) {
        this.activityID = activityID;
    }

    public double getActualPrice() {
        return actualPrice;
    }

    public void setActualPrice(double actualPrice) {
        this.actualPrice = actualPrice;
    }

    public long getBillToCustID() {
        return billToCustID;
    }

    public void setBillToCustID(long billToCustID) {
        this.billToCustID = billToCustID;
    }

    public long getBuID() {
        return buID;
    }

    public void setBuID(long buID) {
        this.buID = buID;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getDecimals() {
        return decimals;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    public long getDelToCustID() {
        return delToCustID;
    }

    public void setDelToCustID(long delToCustID) {
        this.delToCustID = delToCustID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getFinMethID() {
        return finMethID;
    }

    public void setFinMethID(long finMethID) {
        this.finMethID = finMethID;
    }

    public String getFinMethodCode() {
        return finMethodCode;
    }

    public void setFinMethodCode(String finMethodCode) {
        this.finMethodCode = finMethodCode;
    }

    public String getFinMethodDescription() {
        return finMethodDescription;
    }

    public void setFinMethodDescription(String finMethodDescription) {
        this.finMethodDescription = finMethodDescription;
    }

    public long getInvoiceFreqID() {
        return invoiceFreqID;
    }

    public void setInvoiceFreqID(long invoiceFreqID) {
        this.invoiceFreqID = invoiceFreqID;
    }

    public long getInvoiceLineTypeID() {
        return invoiceLineTypeID;
    }

    public void setInvoiceLineTypeID(long invoiceLineTypeID) {
        this.invoiceLineTypeID = invoiceLineTypeID;
    }

    public HashMap getPiecesWeekSelection() {
        return piecesWeekSelection;
    }

    public void setPiecesWeekSelection(HashMap piecesWeekSelection) {
        this.piecesWeekSelection = piecesWeekSelection;
    }

    public long getProductGroupID() {
        return productGroupID;
    }

    public void setProductGroupID(long productGroupID) {
        this.productGroupID = productGroupID;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public String getSizeDescription() {
        return sizeDescription;
    }

    public void setSizeDescription(String sizeDescription) {
        this.sizeDescription = sizeDescription;
    }

    public long getSizeID() {
        return sizeID;
    }

    public void setSizeID(long sizeID) {
        this.sizeID = sizeID;
    }

    public double getTotalQty() {
        return totalQty;
    }

    public void setTotalQty(double totalQty) {
        this.totalQty = totalQty;
    }

    public double getTotalTurnover() {
        return totalTurnover;
    }

    public void setTotalTurnover(double totalTurnover) {
        this.totalTurnover = totalTurnover;
    }

    public long getTurnoverGroupID() {
        return turnoverGroupID;
    }

    public void setTurnoverGroupID(long turnoverGroupID) {
        this.turnoverGroupID = turnoverGroupID;
    }

    public HashMap getTurnoverWeekSelection() {
        return turnoverWeekSelection;
    }

    public void setTurnoverWeekSelection(HashMap turnoverWeekSelection) {
        this.turnoverWeekSelection = turnoverWeekSelection;
    }

    public long getWeighingCatID() {
        return weighingCatID;
    }

    public void setWeighingCatID(long weighingCatID) {
        this.weighingCatID = weighingCatID;
    }

}

/*
 * Describes one charge that can be put on a customer's invoice, with limits, tax and turnover
 * groups, linked invoice line types and dialog flex fields. Its value changes over time through an
 * old and a new amount and percentage split by startDate: getActiveAmount and getActivePercentage
 * pick one side for a given date. dependsOnInvoiceAmount tells from fixedAmount whether the charge
 * is a percentage of the invoice. Every other member only stores a value, and the min and max
 * figures and their flags are kept but not applied here.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.applicationaccess.DialogFlexFields;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Special charge that can be invoiced to a customer (delivery fee, energy surcharge ...).
 */
public class SpecialCharge extends PersistentObjectDesc {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, but the setter stores whatever it is given, null included.
     */
    private ArrayList<DialogFlexFields> allDialogFlexFields = new ArrayList<>();
    private String code;
    private int frequency;
    /**
     * Raw list, null until set.
     */
    private ArrayList invoiceLineTypes;
    /**
     * Two minimum and two maximum figures plus the hasMinim and hasMaxim flags; no method in this
     * class reads them.
     */
    private double maxInvoiceAmount;
    private double maximumAmount;
    private double minInvoiceAmount;
    private double minimumAmount;
    /**
     * The old and new values feed getActiveAmount and getActivePercentage, which choose between
     * them by startDate.
     */
    private double newAmount;
    private double newPercentage;
    private double oldAmount;
    private double oldPercentage;
    /**
     * Switch point: dates before it get the old values, while the start date and later dates get
     * the new ones; null means the new values always apply.
     */
    private Date startDate;
    private TaxGroup taxGroup;
    private TurnoverGroup turnoverGroup;
    private boolean autoAddToNewCustomer;
    /**
     * The only input of dependsOnInvoiceAmount.
     */
    private boolean fixedAmount;
    private boolean hasMaxim;
    private boolean hasMinim;
    private boolean includeInInvoiceMinimum;
    private char dbFlag;

    public SpecialCharge() {
        super();
    }

    public SpecialCharge(long ID) {
        super(ID);
    }

    public ArrayList<DialogFlexFields> getAllDialogFlexFields() {
        return allDialogFlexFields;
    }

    public void setAllDialogFlexFields(ArrayList<DialogFlexFields> allDialogFlexFields) {
        this.allDialogFlexFields = allDialogFlexFields;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public ArrayList getInvoiceLineTypes() {
        return invoiceLineTypes;
    }

    public void setInvoiceLineTypes(ArrayList invoiceLineTypes) {
        this.invoiceLineTypes = invoiceLineTypes;
    }

    public double getMaxInvoiceAmount() {
        return maxInvoiceAmount;
    }

    public void setMaxInvoiceAmount(double maxInvoiceAmount) {
        this.maxInvoiceAmount = maxInvoiceAmount;
    }

    public double getMaximumAmount() {
        return maximumAmount;
    }

    public void setMaximumAmount(double maximumAmount) {
        this.maximumAmount = maximumAmount;
    }

    public double getMinInvoiceAmount() {
        return minInvoiceAmount;
    }

    public void setMinInvoiceAmount(double minInvoiceAmount) {
        this.minInvoiceAmount = minInvoiceAmount;
    }

    public double getMinimumAmount() {
        return minimumAmount;
    }

    public void setMinimumAmount(double minimumAmount) {
        this.minimumAmount = minimumAmount;
    }

    public double getNewAmount() {
        return newAmount;
    }

    public void setNewAmount(double newAmount) {
        this.newAmount = newAmount;
    }

    public double getNewPercentage() {
        return newPercentage;
    }

    public void setNewPercentage(double newPercentage) {
        this.newPercentage = newPercentage;
    }

    public double getOldAmount() {
        return oldAmount;
    }

    public void setOldAmount(double oldAmount) {
        this.oldAmount = oldAmount;
    }

    public double getOldPercentage() {
        return oldPercentage;
    }

    public void setOldPercentage(double oldPercentage) {
        this.oldPercentage = oldPercentage;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public TaxGroup getTaxGroup() {
        return taxGroup;
    }

    public void setTaxGroup(TaxGroup taxGroup) {
        this.taxGroup = taxGroup;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    public boolean isAutoAddToNewCustomer() {
        return autoAddToNewCustomer;
    }

    public void setAutoAddToNewCustomer(boolean autoAddToNewCustomer) {
        this.autoAddToNewCustomer = autoAddToNewCustomer;
    }

    public boolean isFixedAmount() {
        return fixedAmount;
    }

    public void setFixedAmount(boolean fixedAmount) {
        this.fixedAmount = fixedAmount;
    }

    public boolean isHasMaxim() {
        return hasMaxim;
    }

    public void setHasMaxim(boolean hasMaxim) {
        this.hasMaxim = hasMaxim;
    }

    public boolean isHasMinim() {
        return hasMinim;
    }

    public void setHasMinim(boolean hasMinim) {
        this.hasMinim = hasMinim;
    }

    public boolean isIncludeInInvoiceMinimum() {
        return includeInInvoiceMinimum;
    }

    public void setIncludeInInvoiceMinimum(boolean includeInInvoiceMinimum) {
        this.includeInInvoiceMinimum = includeInInvoiceMinimum;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    /**
     * True when the charge is a percentage of the invoice amount (not a fixed amount), so it can
     * only be calculated once the other lines of the invoice are known.
     */
    public boolean dependsOnInvoiceAmount() {
        // Reads only the flag, so a charge with fixedAmount false counts as dependent even when
        // both percentages are 0.
        return !fixedAmount;
    }

    /**
     * Percentage of the charge valid on the date: the new percentage from the start date on, the
     * old one before it. Without start date or date the new percentage applies.
     */
    public double getActivePercentage(java.util.Date date) {
        // before() is strict, so the start instant itself returns the new value. For example, with
        // oldPercentage 2.5 and newPercentage 3.0, a date one day before startDate gives 2.5 and
        // startDate itself gives 3.0. A null on either side also gives the new value.
        if (startDate == null || date == null || !date.before(startDate)) {
            return newPercentage;
        }
        // Reached only when both dates are set and the date lies before startDate.
        return oldPercentage;
    }

    /**
     * Amount of the charge valid on the date: the new amount from the start date on, the old one
     * before it.
     */
    public double getActiveAmount(java.util.Date date) {
        // Same rule as getActivePercentage: with oldAmount 10 and newAmount 12, a date before
        // startDate gives 10, while startDate or later, or a null on either side, gives 12.
        if (startDate == null || date == null || !date.before(startDate)) {
            return newAmount;
        }
        return oldAmount;
    }
}

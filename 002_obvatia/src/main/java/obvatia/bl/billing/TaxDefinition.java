package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * Tax definition: tax rates valid from a start date.
 */
public class TaxDefinition extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private char dbFlag;
    private States states;
    private TaxGroup taxGroup;
    private boolean suppressStateTax;

    public TaxDefinition() {
        super();
    }

    public TaxDefinition(long ID) {
        super(ID);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public States getStates() {
        return states;
    }

    public void setStates(States states) {
        this.states = states;
    }

    public TaxGroup getTaxGroup() {
        return taxGroup;
    }

    public void setTaxGroup(TaxGroup taxGroup) {
        this.taxGroup = taxGroup;
    }

    public boolean isSuppressStateTax() {
        return suppressStateTax;
    }

    public void setSuppressStateTax(boolean suppressStateTax) {
        this.suppressStateTax = suppressStateTax;
    }

    /**
     * Number of invoice line types; they are numbered from 1.
     */
    public static final int INVOICE_LINE_TYPE_COUNT = 34;

    /** Taxable flag per invoice line type, index = line type number - 1. */
    private boolean[] invoiceLineTaxable = new boolean[INVOICE_LINE_TYPE_COUNT];

    /**
     * True when invoice lines of the line type (numbered from 1) are taxed with the tax group in
     * the state; false for numbers out of range.
     */
    public boolean isInvoiceLineTaxable(int invoiceLineType) {
        // The range check runs before the array access, so 0, negative or too-large types return
        // false instead of throwing.
        return invoiceLineType >= 1 && invoiceLineType <= invoiceLineTaxable.length
                && invoiceLineTaxable[invoiceLineType - 1];
    }

    /**
     * Sets whether invoice lines of the line type (numbered from 1) are taxable; numbers out of
     * range are ignored.
     */
    public void setInvoiceLineTaxable(long invoiceLineType, boolean taxable) {
        // The parameter is a long; the range is checked before the cast, so the int cast cannot
        // truncate. Type 1 maps to index 0, type 34 to index 33.
        if (invoiceLineType >= 1 && invoiceLineType <= invoiceLineTaxable.length) {
            invoiceLineTaxable[(int) invoiceLineType - 1] = taxable;
        }
    }
}

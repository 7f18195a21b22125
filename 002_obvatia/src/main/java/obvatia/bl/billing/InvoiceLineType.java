/*
 * Holds the settings of an invoice line type: a type code, tax type and tax group, turnover group,
 * EAN number and factory description. It also holds printing suppression and flags for special
 * charges, turnover group definition, minimum calculation and PO check. Two raw ArrayLists,
 * special charges and sub types, start empty and are handed out and replaced by reference.
 * Descriptions are inherited from PersistentObjectDesc, and getDescription exposes the chosen one
 * under a second name.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObjectDesc;

import java.util.ArrayList;

/**
 * Type of an invoice line with its descriptions, tax group and turnover groups. It is also the
 * child row of the owners that list invoice line types (contract purchase orders, special
 * charges), stored through its db flag.
 */
public class InvoiceLineType extends PersistentObjectDesc implements IPOChild {

    private static final long serialVersionUID = 1L;

    /**
     * defineSpecialCharge and specialCharges are independent. The flag is not updated when the
     * list changes, so a false flag can sit beside a non-empty list.
     */
    private boolean defineSpecialCharge;
    /**
     * Likewise, defineTurnoverGroup does not follow whether turnoverGroup is null.
     */
    private boolean defineTurnoverGroup;
    /**
     * Stored as a long, so any leading zeros of a code are lost; it reads 0 until set.
     */
    private long eanNumber;
    private String factoryDescription;
    private boolean includeInMinimumCalc;
    private boolean includePOCheck;
    /**
     * Raw lists accept any element type, so readers must cast. The getters return the live lists,
     * so changes made through them alter this type.
     */
    private ArrayList specialCharges = new ArrayList();
    private ArrayList subType = new ArrayList();
    private int suppressPrinting;
    private TaxGroup taxGroup;
    /**
     * taxType is an int code kept apart from taxGroup, and nothing here requires them to agree.
     */
    private int taxType;
    private TurnoverGroup turnoverGroup;
    private int type;
    /**
     * Holds the char value zero until setDbFlag is called; this class does not interpret its
     * values.
     */
    private char dbFlag;

    public InvoiceLineType() {
        super();
    }

    public InvoiceLineType(long id) {
        super(id);
    }

    /**
     * Text of the description of the type chosen for printing (see getStrDescription).
     */
    public String getDescription() {
        return getStrDescription();
    }

    public boolean isDefineSpecialCharge() {
        return defineSpecialCharge;
    }

    public void setDefineSpecialCharge(boolean defineSpecialCharge) {
        this.defineSpecialCharge = defineSpecialCharge;
    }

    public boolean isDefineTurnoverGroup() {
        return defineTurnoverGroup;
    }

    public void setDefineTurnoverGroup(boolean defineTurnoverGroup) {
        this.defineTurnoverGroup = defineTurnoverGroup;
    }

    public long getEANNumber() {
        return eanNumber;
    }

    public void setEANNumber(long eanNumber) {
        this.eanNumber = eanNumber;
    }

    public String getFactoryDescription() {
        return factoryDescription;
    }

    public void setFactoryDescription(String factoryDescription) {
        this.factoryDescription = factoryDescription;
    }

    public boolean isIncludeInMinimumCalc() {
        return includeInMinimumCalc;
    }

    public void setIncludeInMinimumCalc(boolean includeInMinimumCalc) {
        this.includeInMinimumCalc = includeInMinimumCalc;
    }

    public boolean isIncludePOCheck() {
        return includePOCheck;
    }

    public void setIncludePOCheck(boolean includePOCheck) {
        this.includePOCheck = includePOCheck;
    }

    public ArrayList getSpecialCharges() {
        return specialCharges;
    }

    public void setSpecialCharges(ArrayList specialCharges) {
        this.specialCharges = specialCharges;
    }

    public ArrayList getSubType() {
        return subType;
    }

    public void setSubType(ArrayList subType) {
        this.subType = subType;
    }

    public int getSuppressPrinting() {
        return suppressPrinting;
    }

    public void setSuppressPrinting(int suppressPrinting) {
        this.suppressPrinting = suppressPrinting;
    }

    public TaxGroup getTaxGroup() {
        return taxGroup;
    }

    public void setTaxGroup(TaxGroup taxGroup) {
        this.taxGroup = taxGroup;
    }

    public int getTaxType() {
        return taxType;
    }

    public void setTaxType(int taxType) {
        this.taxType = taxType;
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

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

}

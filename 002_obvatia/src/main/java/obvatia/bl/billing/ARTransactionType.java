/*
 * Describes an AR transaction type as plain fields behind getter and setter pairs on top of
 * PersistentObjectDesc: a code, a legacy code, a factory description, a debit or credit marker, a
 * predefined flag and two int classifiers. No method checks or derives a value.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObjectDesc;

/**
 * Type of an account receivable transaction (invoice, payment, credit, ...).
 */
public class ARTransactionType extends PersistentObjectDesc {

    private static final long serialVersionUID = 1L;

    private String code;
    /**
     * Kept as a String with no check on its content; ARTransactionShadow carries its own
     * debitCredit that is not tied to this one.
     */
    private String debitCredit;
    private String factoryDescription;
    private String legacyCode;
    private boolean predefined;
    /**
     * typeNumber and usage are plain ints with no range check; unset, they read as 0.
     */
    private int typeNumber;
    private int usage;

    public ARTransactionType() {
        super();
    }

    public ARTransactionType(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDebitCredit() {
        return debitCredit;
    }

    public void setDebitCredit(String debitCredit) {
        this.debitCredit = debitCredit;
    }

    public String getFactoryDescription() {
        return factoryDescription;
    }

    public void setFactoryDescription(String factoryDescription) {
        this.factoryDescription = factoryDescription;
    }

    public String getLegacyCode() {
        return legacyCode;
    }

    public void setLegacyCode(String legacyCode) {
        this.legacyCode = legacyCode;
    }

    public boolean isPredefined() {
        return predefined;
    }

    public void setPredefined(boolean predefined) {
        this.predefined = predefined;
    }

    public int getTypeNumber() {
        return typeNumber;
    }

    public void setTypeNumber(int typeNumber) {
        this.typeNumber = typeNumber;
    }

    public int getUsage() {
        return usage;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

}

/*
 * Stored type of a correction invoice. It holds a code, an active switch, a debit switch, a
 * factory description, a sequence number and a single-character dbFlag, extends
 * PersistentObjectDesc and implements IPOChild. Members are plain accessors, and the second
 * constructor passes the id on.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObjectDesc;

/**
 * Type of a correction invoice.
 */
public class InvoiceCorrectionType extends PersistentObjectDesc implements IPOChild {

    private static final long serialVersionUID = 1L;

    private boolean active;
    private String code;
    private boolean debit;
    private String factoryDescription;
    /**
     * A short, so values must fit in -32768 to 32767, and an int argument needs an explicit cast
     * at the setter.
     */
    private short sequenceNumber;
    /**
     * A char defaults to the null character until it is set.
     */
    private char dbFlag;

    public InvoiceCorrectionType() {
        super();
    }

    public InvoiceCorrectionType(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean isDebit() {
        return debit;
    }

    public void setDebit(boolean debit) {
        this.debit = debit;
    }

    public String getFactoryDescription() {
        return factoryDescription;
    }

    public void setFactoryDescription(String factoryDescription) {
        this.factoryDescription = factoryDescription;
    }

    public short getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(short sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

}

/*
 * Pairs one special charge with one weighing category per customer and carries a dbFlag char, as
 * the compliancy child classes in the contract package also do.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.WeighingCategoryPerCustomer;

/**
 * Special charge of a weighing category of a customer.
 */
public class WCPCSpecialCharge extends PersistentObject implements IPOChild {

    private static final long serialVersionUID = 1L;

    private SpecialCharge specialCharge;
    private WeighingCategoryPerCustomer weighingCategoryPerCustomer;
    private char dbFlag;

    public WCPCSpecialCharge() {
        super();
    }

    public WCPCSpecialCharge(long ID) {
        super(ID);
    }

    public SpecialCharge getSpecialCharge() {
        return specialCharge;
    }

    public void setSpecialCharge(SpecialCharge specialCharge) {
        this.specialCharge = specialCharge;
    }

    public WeighingCategoryPerCustomer getWeighingCategoryPerCustomer() {
        return weighingCategoryPerCustomer;
    }

    public void setWeighingCategoryPerCustomer(WeighingCategoryPerCustomer weighingCategoryPerCustomer) {
        this.weighingCategoryPerCustomer = weighingCategoryPerCustomer;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}

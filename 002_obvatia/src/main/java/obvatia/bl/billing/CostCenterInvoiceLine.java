/*
 * Persistent share of one invoice line assigned to a single cost center. It holds that share's
 * amount, the original amount, a quantity and a delivered quantity.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;

/**
 * Amount of an invoice line that belongs to one cost center.
 */
public class CostCenterInvoiceLine extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private double amount;
    /**
     * Cost center link; null until set.
     */
    private CostCenter costCenter;
    private int deliveredQuantity;
    /**
     * Kept beside amount, so the earlier value can still be read here after amount is changed.
     */
    private double originalAmount;
    /**
     * Quantity is a double while deliveredQuantity is an int, so only this field can hold
     * fractional quantities.
     */
    private double quantity;

    public CostCenterInvoiceLine() {
        super();
    }

    public CostCenterInvoiceLine(long id) {
        super(id);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public int getDeliveredQuantity() {
        return deliveredQuantity;
    }

    public void setDeliveredQuantity(int deliveredQuantity) {
        this.deliveredQuantity = deliveredQuantity;
    }

    public double getOriginalAmount() {
        return originalAmount;
    }

    public void setOriginalAmount(double originalAmount) {
        this.originalAmount = originalAmount;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

}

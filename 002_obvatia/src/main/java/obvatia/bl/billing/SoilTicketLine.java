/*
 * Extends the shared SoilLine quantities with what a soil ticket line carries: an automatic soil
 * quantity, a loss count, an inventory figure, the invoice line number, the product with its size
 * and finishing method, and a back link to its SoilTicket. delayedEvenExchange and unrelatedLoan
 * are declared here and again in SoilCountLine rather than in SoilLine, so code that handles both
 * line types must read each class's own getter.
 */
package obvatia.bl.billing;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Line of a soil ticket: collected quantity of a product.
 */
public class SoilTicketLine extends SoilLine {

    private static final long serialVersionUID = 1L;

    /**
     * Kept apart from the counted values in SoilLine; setting one never updates the other.
     */
    private int autoSoilQuantity;
    private int countLoss;
    private FinishingMethod finishingMethod;
    private int inventory;
    /**
     * An int that stays 0 until set; nothing here checks it against the ticket's invoiceNumber.
     */
    private int invoiceLineNumber;
    private Product product;
    private SizeDefinition sizeDefinition;
    /**
     * Back link only; setting it does not put this line in the ticket's line list.
     */
    private SoilTicket soilTicket;
    private int delayedEvenExchange;
    private boolean unrelatedLoan;

    public SoilTicketLine() {
        super();
    }

    public SoilTicketLine(long ID) {
        super(ID);
    }

    public int getAutoSoilQuantity() {
        return autoSoilQuantity;
    }

    public void setAutoSoilQuantity(int autoSoilQuantity) {
        this.autoSoilQuantity = autoSoilQuantity;
    }

    public int getCountLoss() {
        return countLoss;
    }

    public void setCountLoss(int countLoss) {
        this.countLoss = countLoss;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public int getInventory() {
        return inventory;
    }

    public void setInventory(int inventory) {
        this.inventory = inventory;
    }

    public int getInvoiceLineNumber() {
        return invoiceLineNumber;
    }

    public void setInvoiceLineNumber(int invoiceLineNumber) {
        this.invoiceLineNumber = invoiceLineNumber;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public SoilTicket getSoilTicket() {
        return soilTicket;
    }

    public void setSoilTicket(SoilTicket soilTicket) {
        this.soilTicket = soilTicket;
    }

    public int getDelayedEvenExchange() {
        return delayedEvenExchange;
    }

    public void setDelayedEvenExchange(int delayedEvenExchange) {
        this.delayedEvenExchange = delayedEvenExchange;
    }

    public boolean isUnrelatedLoan() {
        return unrelatedLoan;
    }

    public void setUnrelatedLoan(boolean unrelatedLoan) {
        this.unrelatedLoan = unrelatedLoan;
    }
}

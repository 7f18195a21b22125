/*
 * Extends the shared SoilLine quantities with what only a soil count line carries: customer,
 * rejected and shortage counts, processed quantities, the product with its size and finishing
 * method, a size ratio, a weight and a back link to its SoilCount. All values are plain fields set
 * one by one, and makeCopy reuses the copy made by the superclass chain, only narrowing its type.
 * The link to the SoilCount is a field here while the list of lines lives in the SoilCount, so a
 * line added to one must also be wired to the other.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Line of a soil count: counted quantity of a product.
 */
public class SoilCountLine extends SoilLine {

    private static final long serialVersionUID = 1L;

    /**
     * Count fields are plain ints; setters accept any value, negatives included, and nothing keeps
     * them consistent with each other.
     */
    private int countCustomer;
    private int countRejected;
    private int countShortage;
    private int delayedEvenExchange;
    private FinishingMethod finishingMethod;
    private ProductListPerCustomer plpc;
    /**
     * The processed values are separate from the count values inherited from SoilLine, for example
     * processedHeavySoil against countHeavySoil; writing one never changes the other.
     */
    private int processedCleanReturn;
    private int processedHeavySoil;
    private int processedSoilCount;
    private Product product;
    private SizeDefinition sizeDefinition;
    /**
     * Stored as a double with no range check; nothing in this class multiplies counts by it.
     */
    private double sizeRatio;
    /**
     * Back link to the owning count; its setter does not add the line to that count's list.
     */
    private SoilCount soilCount;
    private double soilWeight;
    private boolean unrelatedLoan;
    private int circulatingInventory;
    private int countInCurrentBatchQty;

    public SoilCountLine() {
        super();
    }

    public SoilCountLine(long ID) {
        super(ID);
    }

    public int getCountCustomer() {
        return countCustomer;
    }

    public void setCountCustomer(int countCustomer) {
        this.countCustomer = countCustomer;
    }

    public int getCountRejected() {
        return countRejected;
    }

    public void setCountRejected(int countRejected) {
        this.countRejected = countRejected;
    }

    public int getCountShortage() {
        return countShortage;
    }

    public void setCountShortage(int countShortage) {
        this.countShortage = countShortage;
    }

    public int getDelayedEvenExchange() {
        return delayedEvenExchange;
    }

    public void setDelayedEvenExchange(int delayedEvenExchange) {
        this.delayedEvenExchange = delayedEvenExchange;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public ProductListPerCustomer getPlpc() {
        return plpc;
    }

    public void setPlpc(ProductListPerCustomer plpc) {
        this.plpc = plpc;
    }

    public int getProcessedCleanReturn() {
        return processedCleanReturn;
    }

    public void setProcessedCleanReturn(int processedCleanReturn) {
        this.processedCleanReturn = processedCleanReturn;
    }

    public int getProcessedHeavySoil() {
        return processedHeavySoil;
    }

    public void setProcessedHeavySoil(int processedHeavySoil) {
        this.processedHeavySoil = processedHeavySoil;
    }

    public int getProcessedSoilCount() {
        return processedSoilCount;
    }

    public void setProcessedSoilCount(int processedSoilCount) {
        this.processedSoilCount = processedSoilCount;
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

    public double getSizeRatio() {
        return sizeRatio;
    }

    public void setSizeRatio(double sizeRatio) {
        this.sizeRatio = sizeRatio;
    }

    public SoilCount getSoilCount() {
        return soilCount;
    }

    public void setSoilCount(SoilCount soilCount) {
        this.soilCount = soilCount;
    }

    public double getSoilWeight() {
        return soilWeight;
    }

    public void setSoilWeight(double soilWeight) {
        this.soilWeight = soilWeight;
    }

    public boolean isUnrelatedLoan() {
        return unrelatedLoan;
    }

    public void setUnrelatedLoan(boolean unrelatedLoan) {
        this.unrelatedLoan = unrelatedLoan;
    }

    public int getCirculatingInventory() {
        return circulatingInventory;
    }

    public void setCirculatingInventory(int circulatingInventory) {
        this.circulatingInventory = circulatingInventory;
    }

    public int getCountInCurrentBatchQty() {
        return countInCurrentBatchQty;
    }

    public void setCountInCurrentBatchQty(int countInCurrentBatchQty) {
        this.countInCurrentBatchQty = countInCurrentBatchQty;
    }

    /**
     * Overridden only to return the narrower type, so callers need no cast.
     */
    @Override
    public SoilCountLine makeCopy() {
        // The cast holds only if the superclass copy keeps the runtime class SoilCountLine;
        // otherwise it throws ClassCastException.
        return (SoilCountLine) super.makeCopy();
    }
}

/*
 * Extends InvoiceLine for a billed product. It holds the product, its group, size, finishing
 * method and weighing category, along with delivered, inventory, soil and minimum quantities. It
 * also holds prices, billing and soil count methods, week data and a wearer employment. It only
 * stores values: whatever calculates the invoice writes the quantities and prices, and reads them
 * back through the getters. Two collections, the client rents and the weeks of the year, start as
 * empty raw ArrayLists, so a fresh line yields empty lists rather than null until a setter
 * replaces them. A line can also point to another InvoiceLineProduct through
 * setNewInvoiceLineProduct.
 */
package obvatia.bl.billing;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Invoice line of a product.
 */
public class InvoiceLineProduct extends InvoiceLine {

    private static final long serialVersionUID = 1L;

    private long abusedQuantity;
    private long adjustmentDeliveredQty;
    /**
     * As a raw ArrayList, it accepts any object on add without a type check, so readers must cast
     * each element they take out.
     */
    private ArrayList allInvoiceLineClientRents = new ArrayList();
    private double basePrice;
    private int billingMethod;
    private InvoiceHeader correctedInvoiceHeader;
    private int delayedEvenExchange;
    /**
     * deliveredQty and inventoryQty are doubles, while adjustmentDeliveredQty, abusedQuantity,
     * soilQuantity and minQuantity are longs, so arithmetic mixing them widens the longs to
     * double.
     */
    private double deliveredQty;
    private String deliverySchemeCode;
    private int deliverySchemeFrequency;
    private long dummyNANNumber;
    private Date enddate;
    private FinishingMethod finishingMethod;
    private double inventoryQty;
    /**
     * invoiceCorrectionType and correctedInvoiceHeader are set separately. Nothing here links
     * them, so a correction type can sit beside a null corrected header.
     */
    private InvoiceCorrectionType invoiceCorrectionType;
    private long invoiceQtyColumn;
    /**
     * minPercentage and minQuantity are separate inputs; this class does not compute one from the
     * other or from the delivered quantity.
     */
    private double minPercentage;
    private long minQuantity;
    private int numberOfWeeks;
    /**
     * plpc and productListPerCustomer are two separate fields of the same type, read through
     * getPLPC and getProductListPerCustomer. Setting one leaves the other unchanged, so they can
     * differ, or one can be null while the other is set.
     */
    private ProductListPerCustomer plpc;
    /**
     * An unset priceFactor reads 0; nothing here supplies a neutral default such as 1.
     */
    private int priceFactor;
    private Product product;
    private ProductGroup productGroup;
    private ProductListPerCustomer productListPerCustomer;
    private double qtyOverUnderUse;
    private int relatedProduct;
    private int repairNumberOfMinutes;
    private double replacementPrice;
    /**
     * Holds another InvoiceLineProduct, so lines can form a chain. The setter accepts any line,
     * including null.
     */
    private InvoiceLineProduct setNewInvoiceLineProduct;
    private SizeDefinition sizeDefinition;
    /**
     * soil1, soil2 and soilAverage are stored independently, and soilAverage is not derived from
     * the two counts here. For example, with soil1 = 4 and soil2 = 6, it still reads 0.0 until
     * setSoilAverage(5.0) is called.
     */
    private int soil1;
    private int soil2;
    private double soilAverage;
    /**
     * soilCountMethod and billingMethod are int codes that are not interpreted in this class, and
     * they read 0 until set.
     */
    private int soilCountMethod;
    private long soilQuantity;
    /**
     * Defaults to false. The flag is only stored and is not applied to basePrice or
     * replacementPrice here.
     */
    private boolean specialSizeGroupPrice;
    private Date startdate;
    /**
     * swingSuitBilledQty is an int, unlike the double and long quantities above, so it holds whole
     * counts only.
     */
    private int swingSuitBilledQty;
    private WearerEmployment wearerEmployment;
    /**
     * Raw list with the same unchecked element typing as allInvoiceLineClientRents. numberOfWeeks
     * is a separate int and is not kept equal to this list's size, so a list of 3 weeks can sit
     * beside numberOfWeeks 0.
     */
    private ArrayList weeksOfYear = new ArrayList();
    private WeighingCategory weighingCategory;
    /**
     * changesPerWeek and deliverySchemeFrequency are separate ints; this class does not derive
     * either from deliverySchemeCode or from the other.
     */
    private int changesPerWeek;

    public InvoiceLineProduct() {
        super();
    }

    public InvoiceLineProduct(long id) {
        super(id);
    }

    public long getAbusedQuantity() {
        return abusedQuantity;
    }

    public void setAbusedQuantity(long abusedQuantity) {
        this.abusedQuantity = abusedQuantity;
    }

    public long getAdjustmentDeliveredQty() {
        return adjustmentDeliveredQty;
    }

    public void setAdjustmentDeliveredQty(long adjustmentDeliveredQty) {
        this.adjustmentDeliveredQty = adjustmentDeliveredQty;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to the result changes this line's
     * client rents.
     */
    public ArrayList getAllInvoiceLineClientRents() {
        return allInvoiceLineClientRents;
    }

    /**
     * Replaces the list reference outright. Passing null makes the getter return null afterwards
     * instead of the initial empty list.
     */
    public void setAllInvoiceLineClientRents(ArrayList allInvoiceLineClientRents) {
        this.allInvoiceLineClientRents = allInvoiceLineClientRents;
    }

    public double getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(double basePrice) {
        this.basePrice = basePrice;
    }

    public int getBillingMethod() {
        return billingMethod;
    }

    public void setBillingMethod(int billingMethod) {
        this.billingMethod = billingMethod;
    }

    public InvoiceHeader getCorrectedInvoiceHeader() {
        return correctedInvoiceHeader;
    }

    public void setCorrectedInvoiceHeader(InvoiceHeader correctedInvoiceHeader) {
        this.correctedInvoiceHeader = correctedInvoiceHeader;
    }

    public int getDelayedEvenExchange() {
        return delayedEvenExchange;
    }

    public void setDelayedEvenExchange(int delayedEvenExchange) {
        this.delayedEvenExchange = delayedEvenExchange;
    }

    public double getDeliveredQty() {
        return deliveredQty;
    }

    public void setDeliveredQty(double deliveredQty) {
        this.deliveredQty = deliveredQty;
    }

    public String getDeliverySchemeCode() {
        return deliverySchemeCode;
    }

    public void setDeliverySchemeCode(String deliverySchemeCode) {
        this.deliverySchemeCode = deliverySchemeCode;
    }

    public int getDeliverySchemeFrequency() {
        return deliverySchemeFrequency;
    }

    public void setDeliverySchemeFrequency(int deliverySchemeFrequency) {
        this.deliverySchemeFrequency = deliverySchemeFrequency;
    }

    public long getDummyNANNumber() {
        return dummyNANNumber;
    }

    public void setDummyNANNumber(long dummyNANNumber) {
        this.dummyNANNumber = dummyNANNumber;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public double getInventoryQty() {
        return inventoryQty;
    }

    public void setInventoryQty(double inventoryQty) {
        this.inventoryQty = inventoryQty;
    }

    public InvoiceCorrectionType getInvoiceCorrectionType() {
        return invoiceCorrectionType;
    }

    public void setInvoiceCorrectionType(InvoiceCorrectionType invoiceCorrectionType) {
        this.invoiceCorrectionType = invoiceCorrectionType;
    }

    public long getInvoiceQtyColumn() {
        return invoiceQtyColumn;
    }

    public void setInvoiceQtyColumn(long invoiceQtyColumn) {
        this.invoiceQtyColumn = invoiceQtyColumn;
    }

    public double getMinPercentage() {
        return minPercentage;
    }

    public void setMinPercentage(double minPercentage) {
        this.minPercentage = minPercentage;
    }

    public long getMinQuantity() {
        return minQuantity;
    }

    public void setMinQuantity(long minQuantity) {
        this.minQuantity = minQuantity;
    }

    public int getNumberOfWeeks() {
        return numberOfWeeks;
    }

    public void setNumberOfWeeks(int numberOfWeeks) {
        this.numberOfWeeks = numberOfWeeks;
    }

    public ProductListPerCustomer getPLPC() {
        return plpc;
    }

    public void setPLPC(ProductListPerCustomer plpc) {
        this.plpc = plpc;
    }

    public int getPriceFactor() {
        return priceFactor;
    }

    public void setPriceFactor(int priceFactor) {
        this.priceFactor = priceFactor;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public ProductGroup getProductGroup() {
        return productGroup;
    }

    public void setProductGroup(ProductGroup productGroup) {
        this.productGroup = productGroup;
    }

    public ProductListPerCustomer getProductListPerCustomer() {
        return productListPerCustomer;
    }

    public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
        this.productListPerCustomer = productListPerCustomer;
    }

    public double getQtyOverUnderUse() {
        return qtyOverUnderUse;
    }

    public void setQtyOverUnderUse(double qtyOverUnderUse) {
        this.qtyOverUnderUse = qtyOverUnderUse;
    }

    public int getRelatedProduct() {
        return relatedProduct;
    }

    public void setRelatedProduct(int relatedProduct) {
        this.relatedProduct = relatedProduct;
    }

    public int getRepairNumberOfMinutes() {
        return repairNumberOfMinutes;
    }

    public void setRepairNumberOfMinutes(int repairNumberOfMinutes) {
        this.repairNumberOfMinutes = repairNumberOfMinutes;
    }

    public double getReplacementPrice() {
        return replacementPrice;
    }

    public void setReplacementPrice(double replacementPrice) {
        this.replacementPrice = replacementPrice;
    }

    public InvoiceLineProduct getSetNewInvoiceLineProduct() {
        return setNewInvoiceLineProduct;
    }

    public void setSetNewInvoiceLineProduct(InvoiceLineProduct setNewInvoiceLineProduct) {
        this.setNewInvoiceLineProduct = setNewInvoiceLineProduct;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public int getSoil1() {
        return soil1;
    }

    public void setSoil1(int soil1) {
        this.soil1 = soil1;
    }

    public int getSoil2() {
        return soil2;
    }

    public void setSoil2(int soil2) {
        this.soil2 = soil2;
    }

    public double getSoilAverage() {
        return soilAverage;
    }

    public void setSoilAverage(double soilAverage) {
        this.soilAverage = soilAverage;
    }

    public int getSoilCountMethod() {
        return soilCountMethod;
    }

    public void setSoilCountMethod(int soilCountMethod) {
        this.soilCountMethod = soilCountMethod;
    }

    public long getSoilQuantity() {
        return soilQuantity;
    }

    public void setSoilQuantity(long soilQuantity) {
        this.soilQuantity = soilQuantity;
    }

    public boolean isSpecialSizeGroupPrice() {
        return specialSizeGroupPrice;
    }

    public void setSpecialSizeGroupPrice(boolean specialSizeGroupPrice) {
        this.specialSizeGroupPrice = specialSizeGroupPrice;
    }

    /**
     * startdate and enddate are the stored java.sql.Date objects, so changing a returned Date
     * changes this line. No check keeps startdate before enddate.
     */
    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public int getSwingSuitBilledQty() {
        return swingSuitBilledQty;
    }

    public void setSwingSuitBilledQty(int swingSuitBilledQty) {
        this.swingSuitBilledQty = swingSuitBilledQty;
    }

    public WearerEmployment getWearerEmployment() {
        return wearerEmployment;
    }

    public void setWearerEmployment(WearerEmployment wearerEmployment) {
        this.wearerEmployment = wearerEmployment;
    }

    /**
     * Returns the live list, so callers that add weeks modify this object directly.
     */
    public ArrayList getWeeksOfYear() {
        return weeksOfYear;
    }

    /**
     * Replaces the list, and a null argument is stored as is.
     */
    public void setWeeksOfYear(ArrayList weeksOfYear) {
        this.weeksOfYear = weeksOfYear;
    }

    public WeighingCategory getWeighingCategory() {
        return weighingCategory;
    }

    public void setWeighingCategory(WeighingCategory weighingCategory) {
        this.weighingCategory = weighingCategory;
    }

    public int getChangesPerWeek() {
        return changesPerWeek;
    }

    public void setChangesPerWeek(int changesPerWeek) {
        this.changesPerWeek = changesPerWeek;
    }

}

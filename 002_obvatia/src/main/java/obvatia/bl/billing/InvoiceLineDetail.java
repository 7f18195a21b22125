/*
 * Describes one detail row behind an invoice line. It holds a quantity over a start and end date,
 * with calculated price and amount and a period price and discount. It also links a product, size,
 * finishing method, cost center, distribution point and delivery scheme. It references its
 * InvoiceLine and its InvoiceHeader as two separate fields, and nothing here checks that the line
 * belongs to that header, so callers must set both consistently. A correction type and an int
 * detail line type distinguish rows, but their codes are not interpreted in this class. Each
 * setter stores its argument unchanged.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

/**
 * Detail of an invoice line.
 */
public class InvoiceLineDetail extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to null and stays null unless setCorrectionType is called; no default correction
     * type is assumed here.
     */
    private InvoiceCorrectionType correctionType;
    private CostCenter costCenter;
    private DeliveryScheme deliveryScheme;
    private int detailLineType;
    private DistributionPoint distributionPoint;
    /**
     * The date range is not validated. A null end date is stored as null, and getEnddate and
     * getStartdate return the stored mutable Date objects.
     */
    private Date enddate;
    private FinishingMethod finishingMethod;
    /**
     * invCalcAmount and invCalcPrice are stored independently. The amount is not computed from
     * price and quantity here, so updating one never changes the other.
     */
    private double invCalcAmount;
    private double invCalcPrice;
    /**
     * Period discount and period price are plain doubles with no sign or range check. No relation
     * to the calculated fields is enforced.
     */
    private double invPeriodDiscount;
    private double invPeriodPrice;
    /**
     * invQty is a long, so it holds whole quantities only, unlike the double quantities of
     * InvoiceLineActivity and InvoiceLineAdjust.
     */
    private long invQty;
    private InvoiceHeader invoiceHeader;
    private InvoiceLine invoiceLine;
    private Product product;
    /**
     * rentPeriodPriceType is an int code that is not interpreted here, and it reads 0 until set.
     */
    private int rentPeriodPriceType;
    private SizeDefinition sizedefinition;
    private Date startdate;

    public InvoiceLineDetail() {
        super();
    }

    public InvoiceLineDetail(long id) {
        super(id);
    }

    public InvoiceCorrectionType getCorrectionType() {
        return correctionType;
    }

    public void setCorrectionType(InvoiceCorrectionType correctionType) {
        this.correctionType = correctionType;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public DeliveryScheme getDeliveryScheme() {
        return deliveryScheme;
    }

    public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
        this.deliveryScheme = deliveryScheme;
    }

    public int getDetailLineType() {
        return detailLineType;
    }

    public void setDetailLineType(int detailLineType) {
        this.detailLineType = detailLineType;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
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

    public double getInvCalcAmount() {
        return invCalcAmount;
    }

    public void setInvCalcAmount(double invCalcAmount) {
        this.invCalcAmount = invCalcAmount;
    }

    public double getInvCalcPrice() {
        return invCalcPrice;
    }

    public void setInvCalcPrice(double invCalcPrice) {
        this.invCalcPrice = invCalcPrice;
    }

    public double getInvPeriodDiscount() {
        return invPeriodDiscount;
    }

    public void setInvPeriodDiscount(double invPeriodDiscount) {
        this.invPeriodDiscount = invPeriodDiscount;
    }

    public double getInvPeriodPrice() {
        return invPeriodPrice;
    }

    public void setInvPeriodPrice(double invPeriodPrice) {
        this.invPeriodPrice = invPeriodPrice;
    }

    public long getInvQty() {
        return invQty;
    }

    public void setInvQty(long invQty) {
        this.invQty = invQty;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public InvoiceLine getInvoiceLine() {
        return invoiceLine;
    }

    public void setInvoiceLine(InvoiceLine invoiceLine) {
        this.invoiceLine = invoiceLine;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getRentPeriodPriceType() {
        return rentPeriodPriceType;
    }

    public void setRentPeriodPriceType(int rentPeriodPriceType) {
        this.rentPeriodPriceType = rentPeriodPriceType;
    }

    public SizeDefinition getSizedefinition() {
        return sizedefinition;
    }

    public void setSizedefinition(SizeDefinition sizedefinition) {
        this.sizedefinition = sizedefinition;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

}

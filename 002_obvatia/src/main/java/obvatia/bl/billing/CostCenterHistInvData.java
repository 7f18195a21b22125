/*
 * Persistent snapshot of invoice data for one cost center. It links the cost center, product, size
 * definition, finishing method, delivery scheme, distribution point and invoice header, and holds
 * a start date, days in period and an origin code. Six raw ArrayLists hold actual discounts,
 * prices, quantities, sample quantities, calculated prices and rent stops. Nothing here keeps
 * those lists the same length or fixes their element types.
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
import java.util.ArrayList;

/**
 * Invoice data of a cost center kept for the history of invoices in advance.
 */
public class CostCenterHistInvData extends PersistentObject {

    private static final long serialVersionUID = 1L;

    /**
     * Each list starts empty, so a new object returns an empty list rather than null; a setter
     * call replaces the list object and can store null.
     */
    private ArrayList cc_actualdiscount = new ArrayList();
    private ArrayList cc_actualprice = new ArrayList();
    private ArrayList cc_actualquantity = new ArrayList();
    private ArrayList cc_actualsampleqty = new ArrayList();
    private ArrayList cc_calcprice = new ArrayList();
    private ArrayList cc_rentstop = new ArrayList();
    private CostCenter costCenter;
    /**
     * Days in the period, 0 on a new object, so any code dividing by it must handle that case.
     */
    private int daysInPeriod;
    /**
     * Delivery scheme and distribution point are held as separate links, and either may be null.
     */
    private DeliveryScheme deliveryScheme;
    private DistributionPoint distributionPoint;
    private FinishingMethod finishingMethod;
    /**
     * Link to the invoice header; null until set.
     */
    private InvoiceHeader invoiceHeader;
    /**
     * Origin code as an int; its values are not checked here.
     */
    private int origin;
    private Product product;
    private SizeDefinition sizedefinition;
    /**
     * Start date as java.sql.Date, day only.
     */
    private Date startdate;

    public CostCenterHistInvData() {
        super();
    }

    public CostCenterHistInvData(long id) {
        super(id);
    }

    public ArrayList getCc_actualdiscount() {
        // Returns the live list, so adding to it changes this object's data directly.
        return cc_actualdiscount;
    }

    public void setCc_actualdiscount(ArrayList cc_actualdiscount) {
        // Stores the given list as it is, so later changes the caller makes to that list also show
        // here.
        this.cc_actualdiscount = cc_actualdiscount;
    }

    public ArrayList getCc_actualprice() {
        return cc_actualprice;
    }

    public void setCc_actualprice(ArrayList cc_actualprice) {
        this.cc_actualprice = cc_actualprice;
    }

    public ArrayList getCc_actualquantity() {
        return cc_actualquantity;
    }

    public void setCc_actualquantity(ArrayList cc_actualquantity) {
        this.cc_actualquantity = cc_actualquantity;
    }

    public ArrayList getCc_actualsampleqty() {
        return cc_actualsampleqty;
    }

    public void setCc_actualsampleqty(ArrayList cc_actualsampleqty) {
        this.cc_actualsampleqty = cc_actualsampleqty;
    }

    public ArrayList getCc_calcprice() {
        return cc_calcprice;
    }

    public void setCc_calcprice(ArrayList cc_calcprice) {
        this.cc_calcprice = cc_calcprice;
    }

    public ArrayList getCc_rentstop() {
        return cc_rentstop;
    }

    public void setCc_rentstop(ArrayList cc_rentstop) {
        this.cc_rentstop = cc_rentstop;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public int getDaysInPeriod() {
        return daysInPeriod;
    }

    public void setDaysInPeriod(int daysInPeriod) {
        this.daysInPeriod = daysInPeriod;
    }

    public DeliveryScheme getDeliveryScheme() {
        return deliveryScheme;
    }

    public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
        this.deliveryScheme = deliveryScheme;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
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

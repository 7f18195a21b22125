/*
 * Holds one route assistant transaction as a plain persistent record: the entry's kind, status,
 * error text, quantities, price and dates, plus links to the stop, route control, customer link,
 * product, size, finishing method, wearer and unique item it concerns. The class computes nothing:
 * each field is written by its own setter and read by its own getter, and no setter checks its
 * value or keeps another field in step. The routeControl link is not set when a transaction is
 * added to a RouteControl's transaction list, so code that fills one side must fill the other
 * itself.
 */
package obvatia.bl.billing;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemLink;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * Transaction entered on the route assistant (handheld) for a stop, before it is processed.
 */
public class RouteAssistantTransaction extends PersistentObject implements IPOChild {

    private static final long serialVersionUID = 1L;

    /**
     * Stored as a bare int code. The class defines no constants for it and accepts any value, so
     * its meaning rests with the code that reads it.
     */
    private int billingMethod;
    private BusinessUnit businessUnit;
    /**
     * The cancelling user and the processing user (processedByUser below) are held apart. Either,
     * both or neither may be null, and nothing here stops a transaction from carrying both.
     */
    private SysUserProfile cancelledByUser;
    /**
     * The circulating quantity, fixedQuantity and minPercentage are independent ints. None is
     * derived from another or range-checked, so a negative value is kept as given.
     */
    private int circQuantity;
    private CustomerLink customerLink;
    private Date dateActive;
    private DeliveryScheme deliveryScheme;
    /**
     * Free text kept with the transaction. It stays null until set, and changing the status does
     * not clear it.
     */
    private String errorMessage;
    private FinishingMethod finishingMethod;
    private int fixedQuantity;
    /**
     * The import and process timestamps are set separately. Nothing requires the process time to
     * follow the import time, or to stay null until processing.
     */
    private Timestamp importTimestamp;
    private int minPercentage;
    private int newStopNumber;
    private ProductListPerCustomer plpc;
    private double price;
    private Timestamp processTimestamp;
    private SysUserProfile processedByUser;
    private Product product;
    private Date quitDate;
    private RentalQuantityAdjustment rentalQtyAdjustment;
    /**
     * Back reference to the owning route control. It is independent of that control's transaction
     * list and is not set by adding this transaction to it.
     */
    private RouteControl routeControl;
    private StandardDeliveryLine sdl;
    private SizeDefinition sizeDefinition;
    /**
     * Int code like billingMethod and transactionType. It is not checked and is 0 until set.
     */
    private int status;
    private Stop stop;
    /**
     * The temporary delivery stop's end and start dates and its rent flag are values kept beside
     * the tempDeliveryStop link. The class does not read them from that link, nor does it check
     * that the start is not after the end.
     */
    private Date tempDelStopEndDate;
    private Date tempDelStopStartDate;
    private TemporaryDeliveryStop tempDeliveryStop;
    private int transactionType;
    private UniqueItemLink uniqueItem;
    private WearerEmploymentLink wearerEmploymentLink;
    private WearerInventory wearerInventory;
    private boolean tempDelStopRent;
    /**
     * A single char flag with no check. Until set, it holds Java's default char value.
     */
    private char dbFlag;

    /**
     * Leaves the ID to PersistentObject's no-argument constructor. The ID form below passes its
     * argument on unchanged.
     */
    public RouteAssistantTransaction() {
        super();
    }

    public RouteAssistantTransaction(long ID) {
        super(ID);
    }

    public int getBillingMethod() {
        return billingMethod;
    }

    public void setBillingMethod(int billingMethod) {
        this.billingMethod = billingMethod;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public SysUserProfile getCancelledByUser() {
        return cancelledByUser;
    }

    public void setCancelledByUser(SysUserProfile cancelledByUser) {
        this.cancelledByUser = cancelledByUser;
    }

    public int getCircQuantity() {
        return circQuantity;
    }

    public void setCircQuantity(int circQuantity) {
        this.circQuantity = circQuantity;
    }

    public CustomerLink getCustomerLink() {
        return customerLink;
    }

    public void setCustomerLink(CustomerLink customerLink) {
        this.customerLink = customerLink;
    }

    public Date getDateActive() {
        return dateActive;
    }

    public void setDateActive(Date dateActive) {
        this.dateActive = dateActive;
    }

    public DeliveryScheme getDeliveryScheme() {
        return deliveryScheme;
    }

    public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
        this.deliveryScheme = deliveryScheme;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public int getFixedQuantity() {
        return fixedQuantity;
    }

    public void setFixedQuantity(int fixedQuantity) {
        this.fixedQuantity = fixedQuantity;
    }

    public Timestamp getImportTimestamp() {
        return importTimestamp;
    }

    public void setImportTimestamp(Timestamp importTimestamp) {
        this.importTimestamp = importTimestamp;
    }

    public int getMinPercentage() {
        return minPercentage;
    }

    public void setMinPercentage(int minPercentage) {
        this.minPercentage = minPercentage;
    }

    public int getNewStopNumber() {
        return newStopNumber;
    }

    public void setNewStopNumber(int newStopNumber) {
        this.newStopNumber = newStopNumber;
    }

    public ProductListPerCustomer getPlpc() {
        return plpc;
    }

    public void setPlpc(ProductListPerCustomer plpc) {
        this.plpc = plpc;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public Timestamp getProcessTimestamp() {
        return processTimestamp;
    }

    public void setProcessTimestamp(Timestamp processTimestamp) {
        this.processTimestamp = processTimestamp;
    }

    public SysUserProfile getProcessedByUser() {
        return processedByUser;
    }

    public void setProcessedByUser(SysUserProfile processedByUser) {
        this.processedByUser = processedByUser;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public Date getQuitDate() {
        return quitDate;
    }

    public void setQuitDate(Date quitDate) {
        this.quitDate = quitDate;
    }

    public RentalQuantityAdjustment getRentalQtyAdjustment() {
        return rentalQtyAdjustment;
    }

    public void setRentalQtyAdjustment(RentalQuantityAdjustment rentalQtyAdjustment) {
        this.rentalQtyAdjustment = rentalQtyAdjustment;
    }

    public RouteControl getRouteControl() {
        return routeControl;
    }

    public void setRouteControl(RouteControl routeControl) {
        this.routeControl = routeControl;
    }

    public StandardDeliveryLine getSdl() {
        return sdl;
    }

    public void setSdl(StandardDeliveryLine sdl) {
        this.sdl = sdl;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    public Date getTempDelStopEndDate() {
        return tempDelStopEndDate;
    }

    public void setTempDelStopEndDate(Date tempDelStopEndDate) {
        this.tempDelStopEndDate = tempDelStopEndDate;
    }

    public Date getTempDelStopStartDate() {
        return tempDelStopStartDate;
    }

    public void setTempDelStopStartDate(Date tempDelStopStartDate) {
        this.tempDelStopStartDate = tempDelStopStartDate;
    }

    public TemporaryDeliveryStop getTempDeliveryStop() {
        return tempDeliveryStop;
    }

    public void setTempDeliveryStop(TemporaryDeliveryStop tempDeliveryStop) {
        this.tempDeliveryStop = tempDeliveryStop;
    }

    public int getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(int transactionType) {
        this.transactionType = transactionType;
    }

    public UniqueItemLink getUniqueItem() {
        return uniqueItem;
    }

    public void setUniqueItem(UniqueItemLink uniqueItem) {
        this.uniqueItem = uniqueItem;
    }

    public WearerEmploymentLink getWearerEmploymentLink() {
        return wearerEmploymentLink;
    }

    public void setWearerEmploymentLink(WearerEmploymentLink wearerEmploymentLink) {
        this.wearerEmploymentLink = wearerEmploymentLink;
    }

    public WearerInventory getWearerInventory() {
        return wearerInventory;
    }

    public void setWearerInventory(WearerInventory wearerInventory) {
        this.wearerInventory = wearerInventory;
    }

    /**
     * The boolean getter uses the is prefix, so bean-style tools see the property as
     * tempDelStopRent.
     */
    public boolean isTempDelStopRent() {
        return tempDelStopRent;
    }

    public void setTempDelStopRent(boolean tempDelStopRent) {
        this.tempDelStopRent = tempDelStopRent;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}

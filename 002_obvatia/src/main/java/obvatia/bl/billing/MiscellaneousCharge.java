/*
 * Holds one miscellaneous charge as a plain bean on PersistentObject: price, quantity, discount
 * and amount, the customer and its cost center, the business unit, the tax and turnover groups,
 * and the invoice header once the charge is invoiced. No method here computes or checks anything.
 * Amount is kept apart from price, quantity and discount, so whoever sets them has to keep the
 * four values consistent.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;

import java.sql.Date;

/**
 * Miscellaneous charge entered for a customer, invoiced with the next invoice.
 */
public class MiscellaneousCharge extends PersistentObject {

    /**
     * Fixed serial version. Serialized charges stay readable only while the field layout stays
     * compatible, and changing this value makes earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Stored as given; nothing here derives it from price, quantity or discount, or checks it
     * against them.
     */
    private double amount;
    private BusinessUnit businessUnit;
    private CostCenter costCenter;
    private Customer customer;
    private InvoiceHeader invoiceHeader;
    private boolean cancelled;
    /**
     * A java.sql.Date, the JDBC day type, not a Timestamp.
     */
    private Date creationDate;
    private String customerReference;
    private String description;
    /**
     * Kept as a bare double; this class does not say whether it is a rate or a sum, and it does
     * not limit its range.
     */
    private double discount;
    private double price;
    /**
     * A double, so fractional quantities can be stored.
     */
    private double quantity;
    private TaxGroup taxGroup;
    private TurnoverGroup turnoverGroup;

    /**
     * No-argument constructor; the ID is whatever PersistentObject sets by default.
     */
    public MiscellaneousCharge() {
        super();
    }

    /**
     * Passes the given ID on to PersistentObject; every other field starts at its Java default
     * (zero, false or null).
     */
    public MiscellaneousCharge(long ID) {
        super(ID);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public BusinessUnit getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(BusinessUnit businessUnit) {
        this.businessUnit = businessUnit;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getCustomerReference() {
        return customerReference;
    }

    public void setCustomerReference(String customerReference) {
        this.customerReference = customerReference;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public TaxGroup getTaxGroup() {
        return taxGroup;
    }

    public void setTaxGroup(TaxGroup taxGroup) {
        this.taxGroup = taxGroup;
    }

    public TurnoverGroup getTurnoverGroup() {
        return turnoverGroup;
    }

    public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
        this.turnoverGroup = turnoverGroup;
    }

    /** The customer the charge is for (CUSTOMER_LINK_ID). */
    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    /** The invoice the charge went on; null while it is not invoiced. */
    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    /** A cancelled charge is never invoiced; the next invoice only marks it as done. */
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}

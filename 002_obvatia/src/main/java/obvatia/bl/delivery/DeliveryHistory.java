/*
 * Flat record of one product line delivered to a distribution point on a date. It holds link
 * objects for customer, department, distribution point, product and size, plus finishing method,
 * currency and the processing and invoicing business units. It also holds the packing note line
 * id, calendar fields, the ordered, standard, delivered and shortage amounts, prices, discount,
 * piece weight, a pack indication and two parent product ids. Only getters and setters exist, and
 * no amount or price is computed or checked here, so the code that fills a record must set every
 * derived figure consistently.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;

import java.sql.Date;

/**
 * Delivered quantities of a product at a distribution point on a delivery date, kept for
 * statistics: ordered, standard, delivered and short quantities with the prices used.
 */
public class DeliveryHistory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Customer, department, distribution point, product and size are held as link types, while
	 * finishing method, currency and the business units are direct references.
	 */
	private CustomerLink customerLink;
	private DepartmentLink departmentLink;
	private DistributionPointLink distributionPointLink;
	private ProductLink productLink;
	private SizeDefinitionLink sizeDefinitionLink;
	private FinishingMethod finishingMethod;
	private Currency currency;
	/**
	 * Processing and invoicing units are separate fields, so one delivery can be recorded as
	 * processed by one unit and invoiced by another.
	 */
	private BusinessUnit processBusinessUnit;
	private BusinessUnit invoiceBusinessUnit;
	/**
	 * Only the id of the packing note line is kept, not a reference, so reading a record never
	 * loads the line.
	 */
	private long packingNoteLineID;
	private Date deliveryDate;
	/**
	 * Day number, week and year sit beside deliveryDate and are not derived from it here; code
	 * that changes the date must set them too.
	 */
	private int dayNumber;
	private int week;
	private int year;
	/**
	 * Amounts are longs with no relation enforced. For example, ordered 10 and delivered 8 could
	 * be stored with any shortage, since nothing checks that shortage equals ordered minus
	 * delivered.
	 */
	private long amountOrdered;
	private long amountStandard;
	private long amountDelivered;
	private long amountShortage;
	/**
	 * Price, internal price and discount are doubles stored as given; whether the discount is a
	 * fraction or a percent is not fixed here.
	 */
	private double price;
	private double internalPrice;
	private double discount;
	/**
	 * Piece weight is stored without a unit or range check.
	 */
	private double pieceWeight;
	/**
	 * A short whose values are assigned by the callers that fill the record.
	 */
	private short packIndication;
	/**
	 * Parent product ids are plain longs, not references, and stay 0 until set.
	 */
	private long parentProductID;
	private long parentPackProductID;

	public DeliveryHistory() {
		super();
	}

	public DeliveryHistory(long id) {
		super(id);
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public DepartmentLink getDepartmentLink() {
		return departmentLink;
	}

	public void setDepartmentLink(DepartmentLink departmentLink) {
		this.departmentLink = departmentLink;
	}

	public DistributionPointLink getDistributionPointLink() {
		return distributionPointLink;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink) {
		this.distributionPointLink = distributionPointLink;
	}

	public ProductLink getProductLink() {
		return productLink;
	}

	public void setProductLink(ProductLink productLink) {
		this.productLink = productLink;
	}

	public SizeDefinitionLink getSizeDefinitionLink() {
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink) {
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public BusinessUnit getProcessBusinessUnit() {
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
		this.processBusinessUnit = processBusinessUnit;
	}

	public BusinessUnit getInvoiceBusinessUnit() {
		return invoiceBusinessUnit;
	}

	public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	public long getPackingNoteLineID() {
		return packingNoteLineID;
	}

	public void setPackingNoteLineID(long packingNoteLineID) {
		this.packingNoteLineID = packingNoteLineID;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public int getDayNumber() {
		return dayNumber;
	}

	public void setDayNumber(int dayNumber) {
		this.dayNumber = dayNumber;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public long getAmountOrdered() {
		return amountOrdered;
	}

	public void setAmountOrdered(long amountOrdered) {
		this.amountOrdered = amountOrdered;
	}

	public long getAmountStandard() {
		return amountStandard;
	}

	public void setAmountStandard(long amountStandard) {
		this.amountStandard = amountStandard;
	}

	public long getAmountDelivered() {
		return amountDelivered;
	}

	public void setAmountDelivered(long amountDelivered) {
		this.amountDelivered = amountDelivered;
	}

	public long getAmountShortage() {
		return amountShortage;
	}

	public void setAmountShortage(long amountShortage) {
		this.amountShortage = amountShortage;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getInternalPrice() {
		return internalPrice;
	}

	public void setInternalPrice(double internalPrice) {
		this.internalPrice = internalPrice;
	}

	public double getDiscount() {
		return discount;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	public double getPieceWeight() {
		return pieceWeight;
	}

	public void setPieceWeight(double pieceWeight) {
		this.pieceWeight = pieceWeight;
	}

	public short getPackIndication() {
		return packIndication;
	}

	public void setPackIndication(short packIndication) {
		this.packIndication = packIndication;
	}

	public long getParentProductID() {
		return parentProductID;
	}

	public void setParentProductID(long parentProductID) {
		this.parentProductID = parentProductID;
	}

	public long getParentPackProductID() {
		return parentPackProductID;
	}

	public void setParentPackProductID(long parentPackProductID) {
		this.parentPackProductID = parentPackProductID;
	}
}

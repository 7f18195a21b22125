/*
 * Holds the master data of one supplier: number, name, buyer code, currency, payment terms,
 * delivery day, shipment type, supplying stock room and active dates. Besides the empty and ID
 * constructors, a short constructor fills only a few fields and leaves the rest at null, 0 or
 * false. All other members store and return values without checks.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.SupplierDelDays;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.garment.StockRoom;

import java.sql.Date;

/**
 * Supplier of products, with its ordering and delivery data.
 */
public class Supplier extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private boolean active;
	private String buyerCode;
	private Currency currency;
	/**
	 * java.sql.Date is the JDBC date type and is mutable. The setters keep the caller's object, so
	 * a later change to that Date also changes this supplier.
	 */
	private Date dateactive;
	private Date dateinactive;
	private SupplierDelDays deliveryDay;
	/**
	 * Stored separately from active; setting one never changes the other.
	 */
	private boolean displayInactive;
	/**
	 * Like supplierType, this is a plain int whose values this class does not check or interpret.
	 */
	private int fileLayout;
	private String name;
	private String orderFormRemark;
	private String paymentTerms;
	private ShipmentType shipmentType;
	/**
	 * Held as an int, separate from the long ID passed to the constructors.
	 */
	private int supplierNumber;
	private int supplierType;
	private StockRoom supplyingStockroom;

	public Supplier() {
		super();
	}

	public Supplier(long id) {
		super(id);
	}

	/**
	 * Sets only the ID, active flag, number and name. Currency, dates, stock room and the other
	 * fields stay null, 0 or false, so code using such an instance must not rely on them.
	 */
	public Supplier(long id, boolean active, int supplierNumber, String name) {
		super(id);
		this.active = active;
		this.supplierNumber = supplierNumber;
		this.name = name;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public StockRoom getSupplyingStockroom() {
		return supplyingStockroom;
	}

	public void setSupplyingStockroom(StockRoom supplyingStockroom) {
		this.supplyingStockroom = supplyingStockroom;
	}

	public boolean isDisplayInactive() {
		return displayInactive;
	}

	public void setDisplayInactive(boolean displayInactive) {
		this.displayInactive = displayInactive;
	}

	public String getBuyerCode() {
		return buyerCode;
	}

	public void setBuyerCode(String buyerCode) {
		this.buyerCode = buyerCode;
	}

	public int getSupplierType() {
		return supplierType;
	}

	public void setSupplierType(int supplierType) {
		this.supplierType = supplierType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSupplierNumber() {
		return supplierNumber;
	}

	public void setSupplierNumber(int supplierNumber) {
		this.supplierNumber = supplierNumber;
	}

	public SupplierDelDays getDeliveryDay() {
		return deliveryDay;
	}

	public void setDeliveryDay(SupplierDelDays deliveryDay) {
		this.deliveryDay = deliveryDay;
	}

	public ShipmentType getShipmentType() {
		return shipmentType;
	}

	public void setShipmentType(ShipmentType shipmentType) {
		this.shipmentType = shipmentType;
	}

	public String getOrderFormRemark() {
		return orderFormRemark;
	}

	public void setOrderFormRemark(String orderFormRemark) {
		this.orderFormRemark = orderFormRemark;
	}

	public Date getDateactive() {
		return dateactive;
	}

	public void setDateactive(Date dateactive) {
		this.dateactive = dateactive;
	}

	public Date getDateinactive() {
		return dateinactive;
	}

	public void setDateinactive(Date dateinactive) {
		this.dateinactive = dateinactive;
	}

	public int getFileLayout() {
		return fileLayout;
	}

	public void setFileLayout(int fileLayout) {
		this.fileLayout = fileLayout;
	}

	public String getPaymentTerms() {
		return paymentTerms;
	}

	public void setPaymentTerms(String paymentTerms) {
		this.paymentTerms = paymentTerms;
	}
}

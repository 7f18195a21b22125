/*
 * Flat, serializable carrier of one supplier ordering term: ids and codes of the supplier, its
 * model, product and size, the currency, the stock room, quantities, and delivery and price
 * settings. It holds no references to business objects, only their ids, codes and descriptions, so
 * it can be filled from one row of data and sent across as a single object. Every accessor is a
 * plain get or set with no checks or derived values.
 */
package obvatia.bl.product;

import java.io.Serializable;
import java.sql.Date;

/**
 * Transfer object for supplier ordering term data sent between server and client.
 */
public class DTOSupplierOrderingTerm implements Serializable {

	/**
	 * Fixed at 1L, so Java serialization keeps reading streams written by an earlier build as long
	 * as the field changes stay compatible; changing the number makes such older streams fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The ids are long while supplierNumber and the other numeric settings are int; a value above
	 * 2147483647 fits only the long fields.
	 */
	private long aggSupplierOrderingTermsID;
	/**
	 * Every int and long field starts at 0 and every String and Date at null, so a 0 read back
	 * here cannot be told apart from a value that was never set.
	 */
	private int aggSupplierPriceTermLevel;
	private int codeUniquely;
	/**
	 * java.sql.Date carries only a date; both Date setters keep the caller's object, so later
	 * changes to it show through here.
	 */
	private Date defaultDeliveryDate;
	private int deliveryDays;
	private int deliveryTerm;
	/**
	 * A single String; the class neither splits nor checks it.
	 */
	private String laundryProductCodes;
	private int minOrderQuantity;
	private int orderLevel;
	private int packageQuantity;
	private int preWash;
	/**
	 * Only stored; this class does no rounding with it.
	 */
	private int priceDecimals;
	private int qtyOrdered;
	private int qtyShort;
	/**
	 * An int, not a boolean, so any number can be stored; the class gives no meaning to particular
	 * values.
	 */
	private int recalcNeeded;
	private long stockRoomID;
	private String supplierCurrencyCode;
	private long supplierCurrencyID;
	private Date supplierDateInactive;
	private long supplierID;
	private String supplierModelCode;
	private String supplierModelDescription;
	private long supplierModelID;
	private String supplierName;
	private int supplierNumber;
	private String supplierProductCode;
	private String supplierProductDescription;
	private long supplierProductID;
	private String supplierProductSizeCode;
	private String supplierProductSizeDescription;
	private long supplierProductSizeID;
	private int supplierType;
	/**
	 * The only boolean field; defaults to false.
	 */
	private boolean volumePriceDefined;

	/**
	 * Sets nothing, leaving all fields at their defaults; the object is then filled through the
	 * setters. The class overrides neither equals nor hashCode, so two objects holding the same
	 * values are still different keys in a HashMap.
	 */
	public DTOSupplierOrderingTerm() {
	}

	public long getAggSupplierOrderingTermsID() {
		return aggSupplierOrderingTermsID;
	}

	public void setAggSupplierOrderingTermsID(long aggSupplierOrderingTermsID) {
		this.aggSupplierOrderingTermsID = aggSupplierOrderingTermsID;
	}

	public long getSupplierModelID() {
		return supplierModelID;
	}

	public void setSupplierModelID(long supplierModelID) {
		this.supplierModelID = supplierModelID;
	}

	public long getSupplierProductID() {
		return supplierProductID;
	}

	public void setSupplierProductID(long supplierProductID) {
		this.supplierProductID = supplierProductID;
	}

	public long getSupplierProductSizeID() {
		return supplierProductSizeID;
	}

	public void setSupplierProductSizeID(long supplierProductSizeID) {
		this.supplierProductSizeID = supplierProductSizeID;
	}

	public int getAggSupplierPriceTermLevel() {
		return aggSupplierPriceTermLevel;
	}

	public void setAggSupplierPriceTermLevel(int aggSupplierPriceTermLevel) {
		this.aggSupplierPriceTermLevel = aggSupplierPriceTermLevel;
	}

	public boolean isVolumePriceDefined() {
		return volumePriceDefined;
	}

	public void setVolumePriceDefined(boolean volumePriceDefined) {
		this.volumePriceDefined = volumePriceDefined;
	}

	public int getRecalcNeeded() {
		return recalcNeeded;
	}

	public void setRecalcNeeded(int recalcNeeded) {
		this.recalcNeeded = recalcNeeded;
	}

	public long getStockRoomID() {
		return stockRoomID;
	}

	public void setStockRoomID(long stockRoomID) {
		this.stockRoomID = stockRoomID;
	}

	public long getSupplierID() {
		return supplierID;
	}

	public void setSupplierID(long supplierID) {
		this.supplierID = supplierID;
	}

	public int getSupplierNumber() {
		return supplierNumber;
	}

	public void setSupplierNumber(int supplierNumber) {
		this.supplierNumber = supplierNumber;
	}

	public String getSupplierName() {
		return supplierName;
	}

	public void setSupplierName(String supplierName) {
		this.supplierName = supplierName;
	}

	public int getSupplierType() {
		return supplierType;
	}

	public void setSupplierType(int supplierType) {
		this.supplierType = supplierType;
	}

	public Date getSupplierDateInactive() {
		return supplierDateInactive;
	}

	public void setSupplierDateInactive(Date supplierDateInactive) {
		this.supplierDateInactive = supplierDateInactive;
	}

	public long getSupplierCurrencyID() {
		return supplierCurrencyID;
	}

	public void setSupplierCurrencyID(long supplierCurrencyID) {
		this.supplierCurrencyID = supplierCurrencyID;
	}

	public String getSupplierCurrencyCode() {
		return supplierCurrencyCode;
	}

	public void setSupplierCurrencyCode(String supplierCurrencyCode) {
		this.supplierCurrencyCode = supplierCurrencyCode;
	}

	public int getPriceDecimals() {
		return priceDecimals;
	}

	public void setPriceDecimals(int priceDecimals) {
		this.priceDecimals = priceDecimals;
	}

	public String getSupplierModelCode() {
		return supplierModelCode;
	}

	public void setSupplierModelCode(String supplierModelCode) {
		this.supplierModelCode = supplierModelCode;
	}

	public String getSupplierModelDescription() {
		return supplierModelDescription;
	}

	public void setSupplierModelDescription(String supplierModelDescription) {
		this.supplierModelDescription = supplierModelDescription;
	}

	public int getMinOrderQuantity() {
		return minOrderQuantity;
	}

	public void setMinOrderQuantity(int minOrderQuantity) {
		this.minOrderQuantity = minOrderQuantity;
	}

	public int getPackageQuantity() {
		return packageQuantity;
	}

	public void setPackageQuantity(int packageQuantity) {
		this.packageQuantity = packageQuantity;
	}

	public int getDeliveryDays() {
		return deliveryDays;
	}

	public void setDeliveryDays(int deliveryDays) {
		this.deliveryDays = deliveryDays;
	}

	public int getDeliveryTerm() {
		return deliveryTerm;
	}

	public void setDeliveryTerm(int deliveryTerm) {
		this.deliveryTerm = deliveryTerm;
	}

	public int getQtyOrdered() {
		return qtyOrdered;
	}

	public void setQtyOrdered(int qtyOrdered) {
		this.qtyOrdered = qtyOrdered;
	}

	public int getQtyShort() {
		return qtyShort;
	}

	public void setQtyShort(int qtyShort) {
		this.qtyShort = qtyShort;
	}

	public int getOrderLevel() {
		return orderLevel;
	}

	public void setOrderLevel(int orderLevel) {
		this.orderLevel = orderLevel;
	}

	public String getSupplierProductCode() {
		return supplierProductCode;
	}

	public void setSupplierProductCode(String supplierProductCode) {
		this.supplierProductCode = supplierProductCode;
	}

	public String getSupplierProductDescription() {
		return supplierProductDescription;
	}

	public void setSupplierProductDescription(String supplierProductDescription) {
		this.supplierProductDescription = supplierProductDescription;
	}

	public int getCodeUniquely() {
		return codeUniquely;
	}

	public void setCodeUniquely(int codeUniquely) {
		this.codeUniquely = codeUniquely;
	}

	public int getPreWash() {
		return preWash;
	}

	public void setPreWash(int preWash) {
		this.preWash = preWash;
	}

	public String getSupplierProductSizeCode() {
		return supplierProductSizeCode;
	}

	public void setSupplierProductSizeCode(String supplierProductSizeCode) {
		this.supplierProductSizeCode = supplierProductSizeCode;
	}

	public String getSupplierProductSizeDescription() {
		return supplierProductSizeDescription;
	}

	public void setSupplierProductSizeDescription(String supplierProductSizeDescription) {
		this.supplierProductSizeDescription = supplierProductSizeDescription;
	}

	public Date getDefaultDeliveryDate() {
		return defaultDeliveryDate;
	}

	public void setDefaultDeliveryDate(Date defaultDeliveryDate) {
		this.defaultDeliveryDate = defaultDeliveryDate;
	}

	public String getLaundryProductCodes() {
		return laundryProductCodes;
	}

	public void setLaundryProductCodes(String laundryProductCodes) {
		this.laundryProductCodes = laundryProductCodes;
	}
}

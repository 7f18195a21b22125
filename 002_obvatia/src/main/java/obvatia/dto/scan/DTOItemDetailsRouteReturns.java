/*
 * Serializable row of item details for route returns, combining customer, wearer, product, size
 * and stop identification, held as strings even where they are numbers, with per-item quantities.
 * Every accessor reads or writes one field directly; no totals or relationships between the
 * quantities are computed.
 */
package obvatia.dto.scan;

import java.io.Serializable;

/**
 * Item details route returns data (transfer object).
 */
public class DTOItemDetailsRouteReturns implements Serializable {

	/**
	 * Kept fixed so serialized instances stay readable across builds; changing it makes streams
	 * written with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private String bank;
	private String customerName;
	/**
	 * Customer, stop and wearer numbers are Strings here, not longs, so leading zeros or non-digit
	 * characters survive as given and sorting on them is textual: "10" sorts before "9".
	 */
	private String customerNumber;
	/**
	 * The five quantity fields start at 0; expectedQty, raggedQty, the two returned counts and
	 * toStockQty are independent, and no sum is checked against another.
	 */
	private int expectedQty;
	private long id;
	private String locker;
	private String productCode;
	private String productDescription;
	private int raggedQty;
	private int returnedExpectedQty;
	private int returnedUnexpectedQty;
	private String routeStopCode;
	private String sizeCode;
	private String sizeDescription;
	private String stopNumber;
	private int toStockQty;
	private String wearerName;
	private String wearerNumber;

	public DTOItemDetailsRouteReturns() {
	}

	public String getBank() {
		return bank;
	}

	public void setBank(String bank) {
		this.bank = bank;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(String customerNumber) {
		this.customerNumber = customerNumber;
	}

	public int getExpectedQty() {
		return expectedQty;
	}

	public void setExpectedQty(int expectedQty) {
		this.expectedQty = expectedQty;
	}

	/**
	 * This accessor pair is spelled getID/setID, so JavaBeans introspection exposes it under the
	 * property name ID rather than id; mappers that go by property name must use that spelling.
	 */
	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public String getLocker() {
		return locker;
	}

	public void setLocker(String locker) {
		this.locker = locker;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public int getRaggedQty() {
		return raggedQty;
	}

	public void setRaggedQty(int raggedQty) {
		this.raggedQty = raggedQty;
	}

	public int getReturnedExpectedQty() {
		return returnedExpectedQty;
	}

	public void setReturnedExpectedQty(int returnedExpectedQty) {
		this.returnedExpectedQty = returnedExpectedQty;
	}

	public int getReturnedUnexpectedQty() {
		return returnedUnexpectedQty;
	}

	public void setReturnedUnexpectedQty(int returnedUnexpectedQty) {
		this.returnedUnexpectedQty = returnedUnexpectedQty;
	}

	public String getRouteStopCode() {
		return routeStopCode;
	}

	public void setRouteStopCode(String routeStopCode) {
		this.routeStopCode = routeStopCode;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public String getSizeDescription() {
		return sizeDescription;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}

	public String getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(String stopNumber) {
		this.stopNumber = stopNumber;
	}

	public int getToStockQty() {
		return toStockQty;
	}

	public void setToStockQty(int toStockQty) {
		this.toStockQty = toStockQty;
	}

	public String getWearerName() {
		return wearerName;
	}

	public void setWearerName(String wearerName) {
		this.wearerName = wearerName;
	}

	public String getWearerNumber() {
		return wearerNumber;
	}

	public void setWearerNumber(String wearerNumber) {
		this.wearerNumber = wearerNumber;
	}
}

/*
 * Holds a customer's id, number, name and address text together with a set of per-customer
 * switches and two loss-for-pool numbers, as a Serializable bean. The switches cover ordering by
 * date, garments, linen and sales, stock counting, negative stock counts, scanning to and from the
 * laundry, occupancy recording, reallocation and inventory. The class only stores these values;
 * how the switches combine is left to the code that uses them.
 */
package obvatia.dto.la;

import java.io.Serializable;

/**
 * LA customer data exchanged with the Linen Assistant app.
 */
public class LACustomerDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long customerID;
	/**
	 * Every YN boolean starts false, so a customer built without setters has all options off.
	 * Their is-getters yield bean properties that keep the YN suffix, such as
	 * allowNegStockCountYN.
	 */
	private boolean allowNegStockCountYN;
	private String customerName;
	/**
	 * customerNumber is kept apart from customerID; both are longs that start at 0, so one that
	 * was never set reads as 0.
	 */
	private long customerNumber;
	private boolean inventoryYN;
	/**
	 * Both loss-for-pool values are ints that default to 0. This class gives them no unit or range
	 * and does not check one against the other.
	 */
	private int lossForPoolDays;
	private int lossForPoolTrigger;
	private boolean orderByDateYN;
	private boolean orderGarmentsYN;
	private boolean orderLinenYN;
	private boolean orderSalesYN;
	private boolean reallocationYN;
	private boolean receiveFromLaundryScanYN;
	private boolean recordOccupancyYN;
	private boolean sendToLaundryScanYN;
	private boolean stockCountYN;
	/**
	 * The address is held as one String; this class neither builds it from parts nor splits it.
	 */
	private String customerAddressString;

	public LACustomerDTO() {
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public boolean isAllowNegStockCountYN() {
		return allowNegStockCountYN;
	}

	public void setAllowNegStockCountYN(boolean allowNegStockCountYN) {
		this.allowNegStockCountYN = allowNegStockCountYN;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public boolean isInventoryYN() {
		return inventoryYN;
	}

	public void setInventoryYN(boolean inventoryYN) {
		this.inventoryYN = inventoryYN;
	}

	public int getLossForPoolDays() {
		return lossForPoolDays;
	}

	public void setLossForPoolDays(int lossForPoolDays) {
		this.lossForPoolDays = lossForPoolDays;
	}

	public int getLossForPoolTrigger() {
		return lossForPoolTrigger;
	}

	public void setLossForPoolTrigger(int lossForPoolTrigger) {
		this.lossForPoolTrigger = lossForPoolTrigger;
	}

	public boolean isOrderByDateYN() {
		return orderByDateYN;
	}

	public void setOrderByDateYN(boolean orderByDateYN) {
		this.orderByDateYN = orderByDateYN;
	}

	public boolean isOrderGarmentsYN() {
		return orderGarmentsYN;
	}

	public void setOrderGarmentsYN(boolean orderGarmentsYN) {
		this.orderGarmentsYN = orderGarmentsYN;
	}

	public boolean isOrderLinenYN() {
		return orderLinenYN;
	}

	public void setOrderLinenYN(boolean orderLinenYN) {
		this.orderLinenYN = orderLinenYN;
	}

	public boolean isOrderSalesYN() {
		return orderSalesYN;
	}

	public void setOrderSalesYN(boolean orderSalesYN) {
		this.orderSalesYN = orderSalesYN;
	}

	public boolean isReallocationYN() {
		return reallocationYN;
	}

	public void setReallocationYN(boolean reallocationYN) {
		this.reallocationYN = reallocationYN;
	}

	public boolean isReceiveFromLaundryScanYN() {
		return receiveFromLaundryScanYN;
	}

	public void setReceiveFromLaundryScanYN(boolean receiveFromLaundryScanYN) {
		this.receiveFromLaundryScanYN = receiveFromLaundryScanYN;
	}

	public boolean isRecordOccupancyYN() {
		return recordOccupancyYN;
	}

	public void setRecordOccupancyYN(boolean recordOccupancyYN) {
		this.recordOccupancyYN = recordOccupancyYN;
	}

	public boolean isSendToLaundryScanYN() {
		return sendToLaundryScanYN;
	}

	public void setSendToLaundryScanYN(boolean sendToLaundryScanYN) {
		this.sendToLaundryScanYN = sendToLaundryScanYN;
	}

	/**
	 * LAConsumptionPointDTO holds its own stockCountYN as well, and nothing in this class combines
	 * the two flags.
	 */
	public boolean isStockCountYN() {
		return stockCountYN;
	}

	public void setStockCountYN(boolean stockCountYN) {
		this.stockCountYN = stockCountYN;
	}

	public String getCustomerAddressString() {
		return customerAddressString;
	}

	public void setCustomerAddressString(String customerAddressString) {
		this.customerAddressString = customerAddressString;
	}
}

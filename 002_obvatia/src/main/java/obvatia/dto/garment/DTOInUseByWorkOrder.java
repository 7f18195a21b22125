/*
 * Holds one work order linked to an in-use item: the customer, the wearer, the status text and the
 * requested and expected fulfilment dates. Each value has a plain accessor pair, with no checks
 * and no derived fields.
 */
package obvatia.dto.garment;

import java.io.Serializable;
import java.sql.Date;

/**
 * In use by work order data (transfer object).
 */
public class DTOInUseByWorkOrder implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * customerID and customerNumber are separate values with separate setters, and neither is
	 * derived from the other.
	 */
	private long customerID;
	private String customerName;
	private long customerNumber;
	private String wearerName;
	/**
	 * This is an int, while customerNumber and workOrderNumber are longs, so a wearer number above
	 * Integer.MAX_VALUE does not fit here.
	 */
	private int wearerNumber;
	/**
	 * java.sql.Date carries a day without a meaningful time of day and reads null until set. The
	 * setter keeps the caller's Date object, so changing that object later also changes this
	 * field.
	 */
	private Date workOrderExpectedFulfillmentDate;
	private long workOrderNumber;
	private Date workOrderRequestedDate;
	private String workOrderStatusDescription;

	public DTOInUseByWorkOrder() {
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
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

	public String getWearerName() {
		return wearerName;
	}

	public void setWearerName(String wearerName) {
		this.wearerName = wearerName;
	}

	public int getWearerNumber() {
		return wearerNumber;
	}

	public void setWearerNumber(int wearerNumber) {
		this.wearerNumber = wearerNumber;
	}

	public Date getWorkOrderExpectedFulfillmentDate() {
		return workOrderExpectedFulfillmentDate;
	}

	public void setWorkOrderExpectedFulfillmentDate(Date workOrderExpectedFulfillmentDate) {
		this.workOrderExpectedFulfillmentDate = workOrderExpectedFulfillmentDate;
	}

	public long getWorkOrderNumber() {
		return workOrderNumber;
	}

	public void setWorkOrderNumber(long workOrderNumber) {
		this.workOrderNumber = workOrderNumber;
	}

	public Date getWorkOrderRequestedDate() {
		return workOrderRequestedDate;
	}

	public void setWorkOrderRequestedDate(Date workOrderRequestedDate) {
		this.workOrderRequestedDate = workOrderRequestedDate;
	}

	public String getWorkOrderStatusDescription() {
		return workOrderStatusDescription;
	}

	public void setWorkOrderStatusDescription(String workOrderStatusDescription) {
		this.workOrderStatusDescription = workOrderStatusDescription;
	}
}

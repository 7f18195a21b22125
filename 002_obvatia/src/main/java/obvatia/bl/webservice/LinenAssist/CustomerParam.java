/*
 * Holds a download customer's ID, number, name, two settings (record occupancy and allow negative
 * stock count) and its count days. Both settings are Strings rather than booleans, so their
 * accepted values are whatever sender and receiver agree on; nothing here checks them.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Customer of a download (older interface), with its count days.
 */
public class CustomerParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private long customerID;
	private long customerNumber;
	private String customerName;
	private String recordOccupancy;
	private String allowNegativeStockcount;
	/**
	 * Empty raw ArrayList at construction; getDaysArray returns this same list, so elements added
	 * through it belong to this customer.
	 */
	private ArrayList daysArray = new ArrayList();

	public CustomerParam() {
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getRecordOccupancy() {
		return recordOccupancy;
	}

	public void setRecordOccupancy(String recordOccupancy) {
		this.recordOccupancy = recordOccupancy;
	}

	public String getAllowNegativeStockcount() {
		return allowNegativeStockcount;
	}

	public void setAllowNegativeStockcount(String allowNegativeStockcount) {
		this.allowNegativeStockcount = allowNegativeStockcount;
	}

	public ArrayList getDaysArray() {
		return daysArray;
	}

	public void setDaysArray(ArrayList daysArray) {
		this.daysArray = daysArray;
	}
}

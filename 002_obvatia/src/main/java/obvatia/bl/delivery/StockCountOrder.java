/*
 * Ties a stock count to the internet order holding its counted quantities, with the customer,
 * department and distribution point details beside it. These details are copied in as IDs, numbers
 * and texts rather than object references, so they can be read without loading the customer or
 * distribution point records. Nothing here keeps them in step with those records. Every accessor
 * stores or returns its value as given.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

/**
 * Stock count order of a distribution point: the internet order holding the counted
 * quantities, with the customer, department and distribution point it was counted for.
 */
public class StockCountOrder extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The internet order is the only object reference; every other field is a copied value. The
	 * order stays null until set, even when the copied fields are filled.
	 */
	private InternetOrder internetOrder;
	private long customerID;
	private long customerNumber;
	private String customerName;
	private long departmentNumber;
	private String departmentDescription;
	/**
	 * The distribution point is kept both as its ID and as its number and description. The ID and
	 * number are independent longs that default to zero until set.
	 */
	private long dpointID;
	private long dpointNumber;
	private String dpointDescription;
	private String mobileDeviceInfo;
	/**
	 * This flag defaults to false and is stored as given.
	 */
	private boolean packOnCountDay;
	/**
	 * Status is a bare int with no range check, unlike StraightEvenReturn, which holds a Status
	 * object.
	 */
	private int status;
	private Timestamp time;

	public StockCountOrder() {
		super();
	}

	public StockCountOrder(long id) {
		super(id);
	}

	public InternetOrder getInternetOrder() {
		return internetOrder;
	}

	public void setInternetOrder(InternetOrder internetOrder) {
		this.internetOrder = internetOrder;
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

	public long getDepartmentNumber() {
		return departmentNumber;
	}

	public void setDepartmentNumber(long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public String getDepartmentDescription() {
		return departmentDescription;
	}

	public void setDepartmentDescription(String departmentDescription) {
		this.departmentDescription = departmentDescription;
	}

	public long getDpointID() {
		return dpointID;
	}

	public void setDpointID(long dpointID) {
		this.dpointID = dpointID;
	}

	public long getDpointNumber() {
		return dpointNumber;
	}

	public void setDpointNumber(long dpointNumber) {
		this.dpointNumber = dpointNumber;
	}

	public String getDpointDescription() {
		return dpointDescription;
	}

	public void setDpointDescription(String dpointDescription) {
		this.dpointDescription = dpointDescription;
	}

	public String getMobileDeviceInfo() {
		return mobileDeviceInfo;
	}

	public void setMobileDeviceInfo(String mobileDeviceInfo) {
		this.mobileDeviceInfo = mobileDeviceInfo;
	}

	public boolean isPackOnCountDay() {
		return packOnCountDay;
	}

	public void setPackOnCountDay(boolean packOnCountDay) {
		this.packOnCountDay = packOnCountDay;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Timestamp getTime() {
		return time;
	}

	public void setTime(Timestamp time) {
		this.time = time;
	}
}

/*
 * Serializable bean for one wearer of a customer. It carries names, codes and linked ids, a date
 * window, and nested lists of inventory lines and work orders. Each accessor reads or writes its
 * field directly, so list instances are shared with callers. Unset lists read null.
 */
package obvatia.dto.ra;

import java.io.Serializable;
import java.util.List;

/**
 * Wearer data exchanged with the Route Assistant app.
 */
public class WearerDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * customerID and wearerID are primitive longs that read 0 until set. Nothing here checks that
	 * each WearerInventoryDTO in the list carries the same pair.
	 */
	private long customerID;
	private long wearerID;
	/**
	 * The list is null, not empty, until set.
	 */
	private List<WearerInventoryDTO> wearerInventoriesList;
	private String adminNumber;
	private String bankCode;
	/**
	 * departmentID, functionID and lockerID are primitive longs, so 0 doubles as "not set".
	 */
	private long departmentID;
	private String emblemName;
	/**
	 * firstName and fullName are stored separately. Neither is derived from the other.
	 */
	private String firstName;
	private String fullName;
	private long functionID;
	private String lockerCode;
	private long lockerID;
	private String remark;
	/**
	 * The same employment id appears on WearerInventoryDTO. The two values are set independently.
	 */
	private long wearerEmploymentID;
	private long wearerNumber;
	/**
	 * The active and inactive dates are longs with no unit fixed here. Both read 0 until set, and
	 * their order is not checked.
	 */
	private long dateActive;
	private long dateInactive;
	/**
	 * The work orders list is null until set, like the inventory list.
	 */
	private List<WorkOrderDTO> workOrderList;

	public WearerDTO() {
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getWearerID() {
		return wearerID;
	}

	public void setWearerID(long wearerID) {
		this.wearerID = wearerID;
	}

	public List<WearerInventoryDTO> getWearerInventoriesList() {
		return wearerInventoriesList;
	}

	public void setWearerInventoriesList(List<WearerInventoryDTO> wearerInventoriesList) {
		this.wearerInventoriesList = wearerInventoriesList;
	}

	public String getAdminNumber() {
		return adminNumber;
	}

	public void setAdminNumber(String adminNumber) {
		this.adminNumber = adminNumber;
	}

	public String getBankCode() {
		return bankCode;
	}

	public void setBankCode(String bankCode) {
		this.bankCode = bankCode;
	}

	public long getDepartmentID() {
		return departmentID;
	}

	public void setDepartmentID(long departmentID) {
		this.departmentID = departmentID;
	}

	public String getEmblemName() {
		return emblemName;
	}

	public void setEmblemName(String emblemName) {
		this.emblemName = emblemName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public long getFunctionID() {
		return functionID;
	}

	public void setFunctionID(long functionID) {
		this.functionID = functionID;
	}

	public String getLockerCode() {
		return lockerCode;
	}

	public void setLockerCode(String lockerCode) {
		this.lockerCode = lockerCode;
	}

	public long getLockerID() {
		return lockerID;
	}

	public void setLockerID(long lockerID) {
		this.lockerID = lockerID;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public long getWearerEmploymentID() {
		return wearerEmploymentID;
	}

	public void setWearerEmploymentID(long wearerEmploymentID) {
		this.wearerEmploymentID = wearerEmploymentID;
	}

	public long getWearerNumber() {
		return wearerNumber;
	}

	public void setWearerNumber(long wearerNumber) {
		this.wearerNumber = wearerNumber;
	}

	public long getDateActive() {
		return dateActive;
	}

	public void setDateActive(long dateActive) {
		this.dateActive = dateActive;
	}

	public long getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(long dateInactive) {
		this.dateInactive = dateInactive;
	}

	public List<WorkOrderDTO> getWorkOrderList() {
		return workOrderList;
	}

	public void setWorkOrderList(List<WorkOrderDTO> workOrderList) {
		this.workOrderList = workOrderList;
	}
}

/*
 * Flat holder of a contract customer row for quantity control. It holds two control flags, the
 * brand by code and description, the customer by ID, number and name, and a system user ID with a
 * timestamp. It keeps its own long id, reached through getID and setID, and the no-argument
 * constructor leaves it 0.
 */
package obvatia.dto.contract;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Contract customer for quantity control data (transfer object).
 */
public class DTOContractCustomerForQuantityControl implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * cplQtyControl and wearerQtyControl are independent booleans, and both start false.
	 */
	private boolean cplQtyControl;
	private boolean wearerQtyControl;
	private String brandCode;
	private String brandDescription;
	/**
	 * Customer ID, number and name are set separately, so nothing here keeps them consistent.
	 */
	private long customerID;
	private String customerName;
	private long customerNumber;
	/**
	 * The system user ID and timestamp are kept as given. The getter returns the same mutable
	 * Timestamp instance, so changing it changes this row.
	 */
	private long systemUserID;
	private Timestamp timestamp;

	public DTOContractCustomerForQuantityControl() {
	}

	public DTOContractCustomerForQuantityControl(long id) {
		this.id = id;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public boolean isCplQtyControl() {
		return cplQtyControl;
	}

	public void setCplQtyControl(boolean cplQtyControl) {
		this.cplQtyControl = cplQtyControl;
	}

	public boolean isWearerQtyControl() {
		return wearerQtyControl;
	}

	public void setWearerQtyControl(boolean wearerQtyControl) {
		this.wearerQtyControl = wearerQtyControl;
	}

	public String getBrandCode() {
		return brandCode;
	}

	public void setBrandCode(String brandCode) {
		this.brandCode = brandCode;
	}

	public String getBrandDescription() {
		return brandDescription;
	}

	public void setBrandDescription(String brandDescription) {
		this.brandDescription = brandDescription;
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

	public long getSystemUserID() {
		return systemUserID;
	}

	public void setSystemUserID(long systemUserID) {
		this.systemUserID = systemUserID;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}
}

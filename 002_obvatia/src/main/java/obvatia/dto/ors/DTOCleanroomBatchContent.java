/*
 * Carries one row of cleanroom batch content as a serializable bean. Each private field has a
 * plain getter and setter, and nothing validates, derives or links the values. Fields start at
 * Java defaults: zero for the long and int fields, and null for the String and Date fields. A zero
 * that was never set therefore looks the same as a real zero. The class does not override equals
 * or hashCode, so two instances with the same id still compare by identity in sets and maps.
 */
package obvatia.dto.ors;

import java.io.Serializable;
import java.sql.Date;

/**
 * Cleanroom batch content data (transfer object).
 */
public class DTOCleanroomBatchContent implements Serializable {

	/**
	 * Fixed at 1L so Java serialization keeps accepting streams written before fields were added
	 * or removed. Changing a field's type, for example quantity from int to long, is an
	 * incompatible change and makes reading older streams fail.
	 */
	private static final long serialVersionUID = 1L;

	private long consPointID;
	private String consPointName;
	/**
	 * Declared long here, as is departmentNo. The matching fields in DTOCleanroomBatchDetails are
	 * int, so copying a value across needs a narrowing cast that silently keeps only the low 32
	 * bits.
	 */
	private long consPointNo;
	private String customerContainer;
	private long customerID;
	private String customerName;
	private long customerNumber;
	/**
	 * The setter stores the caller's java.sql.Date object itself, as does setMinSterilizationDate.
	 * Mutating that object later changes what the getter returns.
	 */
	private Date deliveryDate;
	private long departmentID;
	private String departmentName;
	private long departmentNo;
	private String finishingMethodCode;
	private long id;
	private Date minSterilizationDate;
	private String productCode;
	private String productDescription;
	private long productID;
	private int quantity;
	private int routeNumber;
	private String sizeCode;

	public DTOCleanroomBatchContent() {
	}

	public long getConsPointID() {
		return consPointID;
	}

	public void setConsPointID(long consPointID) {
		this.consPointID = consPointID;
	}

	public String getConsPointName() {
		return consPointName;
	}

	public void setConsPointName(String consPointName) {
		this.consPointName = consPointName;
	}

	public long getConsPointNo() {
		return consPointNo;
	}

	public void setConsPointNo(long consPointNo) {
		this.consPointNo = consPointNo;
	}

	public String getCustomerContainer() {
		return customerContainer;
	}

	public void setCustomerContainer(String customerContainer) {
		this.customerContainer = customerContainer;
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

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public long getDepartmentID() {
		return departmentID;
	}

	public void setDepartmentID(long departmentID) {
		this.departmentID = departmentID;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	public long getDepartmentNo() {
		return departmentNo;
	}

	public void setDepartmentNo(long departmentNo) {
		this.departmentNo = departmentNo;
	}

	public String getFinishingMethodCode() {
		return finishingMethodCode;
	}

	public void setFinishingMethodCode(String finishingMethodCode) {
		this.finishingMethodCode = finishingMethodCode;
	}

	/**
	 * Named getID rather than getId, so JavaBeans introspection keeps the property name "ID"
	 * because its first two letters are capitals. Mapping code that looks for a property "id" will
	 * not match it.
	 */
	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public Date getMinSterilizationDate() {
		return minSterilizationDate;
	}

	public void setMinSterilizationDate(Date minSterilizationDate) {
		this.minSterilizationDate = minSterilizationDate;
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

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(int routeNumber) {
		this.routeNumber = routeNumber;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}
}

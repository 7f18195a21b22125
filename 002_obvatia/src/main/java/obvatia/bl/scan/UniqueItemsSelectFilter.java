/*
 * Carries the criteria for selecting unique items as one serializable object, read as a whole by
 * the selecting code. This class only stores the values with no checks. All ID fields start at 0
 * and primaryID at null, so a newly built filter restricts nothing until a setter is called.
 */
package obvatia.bl.scan;

import java.io.Serializable;

/**
 * Filter that selects the unique items a flag is put on or counted for: a value of 0 or less
 * (or null) means no filter on that field.
 */
public class UniqueItemsSelectFilter implements Serializable {

	private static final long serialVersionUID = 1L;

	private long customerID;
	private long departmentID;
	private long distributionPointID;
	private long productID;
	/**
	 * Named sizeDefinitionID here, with no link made in this class to any size field elsewhere.
	 */
	private long sizeDefinitionID;
	private long stayID;
	private String primaryID;

	public UniqueItemsSelectFilter() {
		super();
	}

	public long getCustomerID() {
		return customerID;
	}

	/**
	 * Any value of 0 or below switches this criterion off, so 0 and -1 act the same.
	 */
	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getDepartmentID() {
		return departmentID;
	}

	public void setDepartmentID(long departmentID) {
		this.departmentID = departmentID;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public long getStayID() {
		return stayID;
	}

	public void setStayID(long stayID) {
		this.stayID = stayID;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}
}

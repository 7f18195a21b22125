/*
 * Holds a consumption point's id, the ids of its customer and department, a distribution point
 * number, a description and a stock-count flag, as a Serializable bean filled through setters.
 */
package obvatia.dto.la;

import java.io.Serializable;

/**
 * LA consumption point data exchanged with the Linen Assistant app.
 */
public class LAConsumptionPointDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The ids are primitive longs that start at 0, and nothing here checks that departmentID
	 * belongs to customerID.
	 */
	private long consumptionPointID;
	private long customerID;
	private long departmentID;
	private long distributionPointNumber;
	private String description;
	/**
	 * The bean property derived from isStockCountYN keeps the YN suffix as stockCountYN, and the
	 * flag defaults to false.
	 */
	private boolean stockCountYN;

	public LAConsumptionPointDTO() {
	}

	public long getConsumptionPointID() {
		return consumptionPointID;
	}

	public void setConsumptionPointID(long consumptionPointID) {
		this.consumptionPointID = consumptionPointID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getDepartmentID() {
		return departmentID;
	}

	public void setDepartmentID(long departmentID) {
		this.departmentID = departmentID;
	}

	public long getDistributionPointNumber() {
		return distributionPointNumber;
	}

	public void setDistributionPointNumber(long distributionPointNumber) {
		this.distributionPointNumber = distributionPointNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isStockCountYN() {
		return stockCountYN;
	}

	public void setStockCountYN(boolean stockCountYN) {
		this.stockCountYN = stockCountYN;
	}
}

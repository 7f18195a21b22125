/*
 * Holds one customer line of a contract purchase order: the customer, the product, the validity
 * dates, the amount invoiced, and an audit user and timestamp. The id constructor fixes the key,
 * and equality is object identity because equals is not overridden.
 */
package obvatia.dto.contract;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * Contract purchase order customers data (transfer object).
 */
public class DTOContractPurchaseOrderCustomers implements Serializable {

	private static final long serialVersionUID = 1L;

	private String customerName;
	private long customerNumber;
	/**
	 * endDate and startDate are independent mutable dates with no ordering check, returned by
	 * reference.
	 */
	private Date endDate;
	/**
	 * No rounding or sign check is applied to the amount.
	 */
	private double invoicedAmount;
	private String productCode;
	private String productDesc;
	private Date startDate;
	private long systemUserID;
	private Timestamp timestamp;
	/**
	 * A char that starts as the null character when never set; the class attaches no meaning or
	 * check to its value.
	 */
	private char dbFlag;
	/**
	 * Defaults to 0 with the no-argument constructor.
	 */
	private long id;

	public DTOContractPurchaseOrderCustomers() {
	}

	public DTOContractPurchaseOrderCustomers(long id) {
		this.id = id;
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

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public double getInvoicedAmount() {
		return invoicedAmount;
	}

	public void setInvoicedAmount(double invoicedAmount) {
		this.invoicedAmount = invoicedAmount;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductDesc() {
		return productDesc;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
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

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}
}

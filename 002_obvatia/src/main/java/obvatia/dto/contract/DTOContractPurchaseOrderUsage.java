/*
 * Records one invoice drawn against a contract purchase order: the customer, the invoice number,
 * date and status, its value, and an audit user and timestamp. It is a plain setter-filled bean
 * with no key or equality of its own.
 */
package obvatia.dto.contract;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * Contract purchase order usage data (transfer object).
 */
public class DTOContractPurchaseOrderUsage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String customerName;
	private long customerNumber;
	private Date invoiceDate;
	/**
	 * A long here, while DTOContractPONumber keeps its invoice number as a String, so moving a
	 * value between the two needs a conversion that can fail on non-digit text.
	 */
	private long invoiceNumber;
	/**
	 * Stored as a long code, which the class maps to no named status.
	 */
	private long invoiceStatus;
	private long systemUserID;
	private Timestamp timestamp;
	/**
	 * A plain double with no rounding or sign check.
	 */
	private double value;

	public DTOContractPurchaseOrderUsage() {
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

	public Date getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public long getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(long invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public long getInvoiceStatus() {
		return invoiceStatus;
	}

	public void setInvoiceStatus(long invoiceStatus) {
		this.invoiceStatus = invoiceStatus;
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

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}
}

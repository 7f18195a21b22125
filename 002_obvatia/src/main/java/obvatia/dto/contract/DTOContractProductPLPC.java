/*
 * Gathers the display data of one contract product within a PLPC period: contract and customer
 * identity, product and size codes with their descriptions, the period's start and end dates, and
 * a system user ID with a timestamp. It has no key of its own and no equals, so two instances are
 * equal only if they are the same object. Every value comes from its setters, and nothing is
 * derived or checked.
 */
package obvatia.dto.contract;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * Contract product PLPC data (transfer object).
 */
public class DTOContractProductPLPC implements Serializable {

	/**
	 * The fixed UID lets new fields be added without breaking stored streams; removing or retyping
	 * fields can.
	 */
	private static final long serialVersionUID = 1L;

	private String contractCode;
	private String customerName;
	/**
	 * The customer number is a long while customerName is free text, and the class never
	 * cross-checks the two.
	 */
	private long customerNumber;
	private String fmCode;
	private String fmDescription;
	/**
	 * The PLPC dates are mutable java.sql.Date objects returned by reference, with no check that
	 * the start comes before the end. A null is stored as given.
	 */
	private Date plpcEndDate;
	private Date plpcStartDate;
	private String productCode;
	private String productDescription;
	private String sizeCode;
	private String sizeDescription;
	private long systemUserID;
	/**
	 * java.sql.Timestamp keeps nanoseconds and, like the dates, is handed back by reference.
	 */
	private Timestamp timestamp;

	public DTOContractProductPLPC() {
	}

	public String getContractCode() {
		return contractCode;
	}

	public void setContractCode(String contractCode) {
		this.contractCode = contractCode;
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

	public String getFmCode() {
		return fmCode;
	}

	public void setFmCode(String fmCode) {
		this.fmCode = fmCode;
	}

	public String getFmDescription() {
		return fmDescription;
	}

	public void setFmDescription(String fmDescription) {
		this.fmDescription = fmDescription;
	}

	public Date getPlpcEndDate() {
		return plpcEndDate;
	}

	public void setPlpcEndDate(Date plpcEndDate) {
		this.plpcEndDate = plpcEndDate;
	}

	public Date getPlpcStartDate() {
		return plpcStartDate;
	}

	public void setPlpcStartDate(Date plpcStartDate) {
		this.plpcStartDate = plpcStartDate;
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

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public String getSizeDescription() {
		return sizeDescription;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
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

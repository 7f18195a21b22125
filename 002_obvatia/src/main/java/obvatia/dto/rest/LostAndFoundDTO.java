/*
 * Serializable record of one unique item reported as lost, carrying ids alongside codes, names and
 * descriptions for its customer and product. Every accessor is a plain field read or write.
 */
package obvatia.dto.rest;

import java.io.Serializable;
import java.sql.Date;

/**
 * Lost and found unique item reported on a date.
 */
public class LostAndFoundDTO implements Serializable {

	/**
	 * Kept fixed so serialized instances stay readable across builds; changing it makes streams
	 * written with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private long uniqueItemID;
	private String idCode;
	private long customerID;
	/**
	 * The customer is held both as customerID and as customerNumber; these are separate fields and
	 * no code here keeps them in step.
	 */
	private long customerNumber;
	private String customerName;
	private long productID;
	private String productCode;
	private String productDescription;
	private String sizeCode;
	/**
	 * A java.sql.Date stored by reference: the setter keeps the caller's instance, which is
	 * mutable, so changing it afterwards changes this record too. Null until set.
	 */
	private Date lossDate;
	private String wearerName;

	public LostAndFoundDTO() {
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}

	public void setUniqueItemID(long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}

	public String getIdCode() {
		return idCode;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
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

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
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

	public Date getLossDate() {
		return lossDate;
	}

	public void setLossDate(Date lossDate) {
		this.lossDate = lossDate;
	}

	public String getWearerName() {
		return wearerName;
	}

	public void setWearerName(String wearerName) {
		this.wearerName = wearerName;
	}
}

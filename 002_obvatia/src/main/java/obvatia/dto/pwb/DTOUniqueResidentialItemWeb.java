/*
 * Flattens one residential item for display into plain values: the item's own ID and codes,
 * customer and client IDs plus the client name, and product fields copied as ID, code and
 * description instead of a product object. It is a mutable bean with no logic, so keeping the
 * copied names and codes in line with their IDs is up to whoever fills it.
 */
package obvatia.dto.pwb;

import java.io.Serializable;
import java.util.Date;

/**
 * Unique residential item (garment of a client) as shown on the web.
 */
public class DTOUniqueResidentialItemWeb implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * Two separate string codes are kept; nothing here requires either one to be set or unique.
	 */
	private String idCode;
	private String secondaryIdCode;
	private long customerID;
	private long clientID;
	private String clientName;
	private long productID;
	private String productCode;
	private String productDescription;
	private String sizeCode;
	private String color;
	/**
	 * A bare int; this class defines no meaning or range for its values.
	 */
	private int status;
	private Date lastScanDate;
	private boolean active;

	public DTOUniqueResidentialItemWeb() {
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public String getIdCode() {
		return idCode;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
	}

	public String getSecondaryIdCode() {
		return secondaryIdCode;
	}

	public void setSecondaryIdCode(String secondaryIdCode) {
		this.secondaryIdCode = secondaryIdCode;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getClientID() {
		return clientID;
	}

	public void setClientID(long clientID) {
		this.clientID = clientID;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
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

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Date getLastScanDate() {
		return lastScanDate;
	}

	/**
	 * Keeps and returns the caller's Date object itself, so later changes to that object show
	 * through here.
	 */
	public void setLastScanDate(Date lastScanDate) {
		this.lastScanDate = lastScanDate;
	}

	/**
	 * The getter uses the is-prefix allowed for a primitive boolean, which starts false until set.
	 */
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}

/*
 * Adds customer, delivery date, origin, status code, reference number and a processing id to the
 * identity it inherits from PersistentObject. Only the id-taking constructor passes anything to
 * the superclass. All the added fields are unchecked, holding 0 or null until set.
 */
package obvatia.dto.delivery;

import java.io.Serializable;
import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * Packing note as selected in lists (ID, user and timestamp of the version seen, delivery date).
 */
public class DTOPackingNote extends PersistentObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private long customerID;
	/**
	 * Holds the java.sql.Date object passed in, not a copy.
	 */
	private Date deliveryDate;
	/**
	 * A raw int with no constants defined in this class; it is 0 until set.
	 */
	private int origin;
	private String statusCode;
	private String referenceNumber;
	private long processBUId;

	/**
	 * Leaves the id to whatever PersistentObject's own no-argument constructor sets.
	 */
	public DTOPackingNote() {
	}

	/**
	 * The only place in this class where an id reaches PersistentObject.
	 */
	public DTOPackingNote(long id) {
		super(id);
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(String referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public long getProcessBUId() {
		return processBUId;
	}

	public void setProcessBUId(long processBUId) {
		this.processBUId = processBUId;
	}
}

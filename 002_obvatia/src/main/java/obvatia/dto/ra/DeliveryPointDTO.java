/*
 * Mutable bean giving one delivery point's ID, customer ID, code, description, signature barcode
 * and active flag, with no logic between them.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Delivery point of a customer, as sent to the route assistant.
 */
public class DeliveryPointDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private long customerID;
	private String code;
	private String description;
	/**
	 * A free string; no barcode format is checked here.
	 */
	private String signatureBarcode;
	/**
	 * Starts false, so a new instance reads as inactive; the accessor pair isActiveYn and
	 * setActiveYn gives the bean property activeYn.
	 */
	private boolean activeYn;

	public DeliveryPointDTO() {
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSignatureBarcode() {
		return signatureBarcode;
	}

	public void setSignatureBarcode(String signatureBarcode) {
		this.signatureBarcode = signatureBarcode;
	}

	public boolean isActiveYn() {
		return activeYn;
	}

	public void setActiveYn(boolean activeYn) {
		this.activeYn = activeYn;
	}
}

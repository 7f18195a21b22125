/*
 * Serializable description of one unique residential item: its id, two identification codes,
 * owning client and display text for product, size and color, each exposed through a plain getter
 * and setter.
 */
package obvatia.dto.si;

import java.io.Serializable;

/**
 * SI unique residential item data exchanged with the SI tag app.
 */
public class SIUniqueResidentialItemDTO implements Serializable {

	/**
	 * Kept fixed so serialized instances stay readable across builds; changing it makes streams
	 * written with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	private String idCode;
	/**
	 * A second code beside idCode; the two are independent Strings, each null until set.
	 */
	private String secondaryIdCode;
	private long clientID;
	private String clientName;
	private String productDescription;
	private String sizeCode;
	private String color;

	public SIUniqueResidentialItemDTO() {
	}

	/**
	 * Spelled getID/setID, so JavaBeans introspection names this property ID rather than id.
	 */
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
}

/*
 * Serializable holder for one soil count line: the stop and product it belongs to, the product's
 * code and description, and a quantity.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Soil count line of a stop, as sent to the route assistant.
 */
public class SoilTicketLineDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	/**
	 * Stop and product are held as ids only; the product code and description are separate values
	 * set by the caller and are not checked against productID.
	 */
	private long stopID;
	private long productID;
	private String productCode;
	private String productDescription;
	/**
	 * Int quantity, 0 when unset.
	 */
	private int quantity;

	public SoilTicketLineDTO() {
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public long getStopID() {
		return stopID;
	}

	public void setStopID(long stopID) {
		this.stopID = stopID;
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

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}

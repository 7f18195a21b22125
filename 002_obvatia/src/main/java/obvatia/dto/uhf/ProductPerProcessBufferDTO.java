/*
 * Serializable row pairing a product's id, code and description with a quantity, read and written
 * through plain accessors.
 */
package obvatia.dto.uhf;

import java.io.Serializable;

/**
 * Product with the number of its items in a production process buffer.
 */
public class ProductPerProcessBufferDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The product is held by id plus its display strings, not by a product object.
	 */
	private long productID;
	private String productCode;
	private String productDescription;
	/**
	 * Int count defaulting to 0; no check keeps it non-negative.
	 */
	private int quantity;

	public ProductPerProcessBufferDTO() {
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

/*
 * Holds one counted product sent up: the product list ID, the order and fixed flags as text, and
 * an integer quantity, as a serializable bean.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;

/**
 * Counted product of an upload (older interface).
 */
public class ProductUploadParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private long productListID;
	private String order;
	private String fixed;
	/**
	 * Primitive int, so an unset quantity reads 0, the same as a counted zero.
	 */
	private int quantity;

	public ProductUploadParam() {
	}

	public long getProductListID() {
		return productListID;
	}

	public void setProductListID(long productListID) {
		this.productListID = productListID;
	}

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public String getFixed() {
		return fixed;
	}

	public void setFixed(String fixed) {
		this.fixed = fixed;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}

/*
 * Links a customer product list entry to a product, a size definition and a finishing method, by
 * ID only. The three link IDs are longs that stay 0 until their setters run, and the entry's own
 * id can also be given to the constructor.
 */
package obvatia.dto.contract;

import java.io.Serializable;

/**
 * Product list per customer data (transfer object).
 */
public class DTOProductListPerCustomer implements Serializable {

	private static final long serialVersionUID = 1L;

	private long finishingMethodID;
	private long productID;
	private long sizeDefinitionID;
	private long id;

	public DTOProductListPerCustomer() {
	}

	/**
	 * Sets only id; the three link IDs keep 0.
	 */
	public DTOProductListPerCustomer(long id) {
		this.id = id;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}
}

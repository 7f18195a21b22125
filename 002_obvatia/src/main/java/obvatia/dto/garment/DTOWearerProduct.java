/*
 * Holds an ID together with a product ID, a size ID and a finishing method ID, as four longs that
 * read 0 until set.
 */
package obvatia.dto.garment;

import java.io.Serializable;

/**
 * Wearer product data (transfer object).
 */
public class DTOWearerProduct implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * getFinshingMethodId and setFinshingMethodId follow this field name exactly, so code that
	 * binds by property name must use finshingMethodId.
	 */
	private long finshingMethodId;
	private long id;
	private long productId;
	private long sizeId;

	public DTOWearerProduct() {
	}

	public long getFinshingMethodId() {
		return finshingMethodId;
	}

	public void setFinshingMethodId(long finshingMethodId) {
		this.finshingMethodId = finshingMethodId;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public long getProductId() {
		return productId;
	}

	public void setProductId(long productId) {
		this.productId = productId;
	}

	public long getSizeId() {
		return sizeId;
	}

	public void setSizeId(long sizeId) {
		this.sizeId = sizeId;
	}
}

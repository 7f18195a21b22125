package obvatia.dto.ra;

import java.io.Serializable;

/**
 * Product size data exchanged with the Route Assistant app.
 */
public class ProductSizeDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Only product_id and size_id take part in equals and hashCode; sizeSequence does not, so two
	 * sizes differing only in sequence are equal.
	 */
	private long product_id;
	private int sizeSequence;
	private long size_id;

	public ProductSizeDTO() {
	}

	public long getProduct_id() {
		return product_id;
	}

	public void setProduct_id(long product_id) {
		this.product_id = product_id;
	}

	public int getSizeSequence() {
		return sizeSequence;
	}

	public void setSizeSequence(int sizeSequence) {
		this.sizeSequence = sizeSequence;
	}

	public long getSize_id() {
		return size_id;
	}

	public void setSize_id(long size_id) {
		this.size_id = size_id;
	}

	/** Equal when product and size are equal (the DTO is used as map key). */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ProductSizeDTO)) {
			return false;
		}
		ProductSizeDTO other = (ProductSizeDTO) obj;
		return product_id == other.product_id && size_id == other.size_id;
	}

	@Override
	public int hashCode() {
		// Example: product_id 2 and size_id 5 give 31 * 2 + 5 = 67. Changing either id while the
		// DTO is a map key strands the entry.
		return 31 * Long.hashCode(product_id) + Long.hashCode(size_id);
	}
}

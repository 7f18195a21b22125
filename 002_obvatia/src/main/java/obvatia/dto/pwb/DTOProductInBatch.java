/*
 * Holds one product's counts within a batch as a mutable bean: callers fill it through the setters
 * and read it back through the getters, and no method checks, derives or reconciles one count
 * against another.
 */
package obvatia.dto.pwb;

import java.io.Serializable;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Product in batch data (transfer object).
 */
public class DTOProductInBatch implements Serializable {

	/**
	 * Kept at 1, so Java serialization still accepts a stream after fields are added or removed;
	 * fields missing from the stream read back as zero or null.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The five int counts start at 0 and accept any value, negatives included, so 0 cannot be told
	 * apart from a count never set.
	 */
	private int qtyScannedIn;
	/**
	 * Held by reference, so serializing this object writes these three objects too, and throws
	 * NotSerializableException unless their classes implement Serializable.
	 */
	private FinishingMethod finishingMethod;
	private Product product;
	private int qtyCheckpointScanned;
	private int qtyCountedIn;
	private int qtyCountedOut;
	private int qtyScannedOut;
	private SizeDefinition sizeDefinition;

	public DTOProductInBatch() {
	}

	public int getQtyScannedIn() {
		return qtyScannedIn;
	}

	public void setQtyScannedIn(int qtyScannedIn) {
		this.qtyScannedIn = qtyScannedIn;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getQtyCheckpointScanned() {
		return qtyCheckpointScanned;
	}

	public void setQtyCheckpointScanned(int qtyCheckpointScanned) {
		this.qtyCheckpointScanned = qtyCheckpointScanned;
	}

	public int getQtyCountedIn() {
		return qtyCountedIn;
	}

	public void setQtyCountedIn(int qtyCountedIn) {
		this.qtyCountedIn = qtyCountedIn;
	}

	public int getQtyCountedOut() {
		return qtyCountedOut;
	}

	public void setQtyCountedOut(int qtyCountedOut) {
		this.qtyCountedOut = qtyCountedOut;
	}

	public int getQtyScannedOut() {
		return qtyScannedOut;
	}

	public void setQtyScannedOut(int qtyScannedOut) {
		this.qtyScannedOut = qtyScannedOut;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}
}

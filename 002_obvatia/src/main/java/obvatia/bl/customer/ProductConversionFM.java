package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;

/**
 * Product conversion FM of the customer data, as loaded and stored by its persistence delegate.
 */
public class ProductConversionFM extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Both finishing methods stay null until set, and nothing here checks that they differ.
	 */
	private FinishingMethod destinationFM;
	private FinishingMethod sourceFM;
	/**
	 * Held as the conversion's id, unlike the other conversion children that hold the
	 * ProductConversion object; 0 until set.
	 */
	private long productConversionID;

	public ProductConversionFM() {
		super();
	}

	public ProductConversionFM(long id) {
		super(id);
	}

	public FinishingMethod getDestinationFM() {
		return destinationFM;
	}

	public void setDestinationFM(FinishingMethod destinationFM) {
		this.destinationFM = destinationFM;
	}

	public FinishingMethod getSourceFM() {
		return sourceFM;
	}

	public void setSourceFM(FinishingMethod sourceFM) {
		this.sourceFM = sourceFM;
	}

	/** The product conversion the finishing method pair belongs to. */
	public long getProductConversionID() {
		return productConversionID;
	}

	public void setProductConversionID(long productConversionID) {
		this.productConversionID = productConversionID;
	}
}

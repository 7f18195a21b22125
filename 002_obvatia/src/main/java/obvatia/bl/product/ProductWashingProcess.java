package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Product Washing Process business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class ProductWashingProcess extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds the zero character on a new object until set; this class defines none of its values.
	 */
	private char dbFlag;
	/**
	 * Zero on a new object. It is a plain ID rather than a Product reference, so no product object
	 * is held here.
	 */
	private long productID;

	public ProductWashingProcess() {
		super();
	}

	public ProductWashingProcess(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	/** Id of the product that may be washed with this washing process (the object's id). */
	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}
}

package obvatia.dto.product;

import java.io.Serializable;

/**
 * One supplier (via its aggregated supplier product) that delivers sizes of a product, with the terms that apply at the requested date.
 */
public class DTOSupplierPerProductSizes implements Serializable {

	/**
	 * The version ID is fixed: added fields come back as 0, false or null from older data, but a
	 * changed field type does not read.
	 */
	private static final long serialVersionUID = 1L;

	/** Aggregated supplier product the line belongs to. */
	private long aggSupplierProductID;

	/** Supplier. */
	private long supplierID;

	/** Number of the supplier. */
	private int supplierNumber;

	/** Name of the supplier. */
	private String supplierName;

	/** Supplier model, -1 when the product is not bought by model. */
	private long supplierModelID;

	/** Code of the supplier model. */
	private String supplierModelCode;

	/** Product. */
	private long productID;

	/** Size of the product. */
	private long sizeDefinitionID;

	/** Code of the size. */
	private String sizeCode;

	/** Purchase price valid at the requested date. */
	private double purchasePrice;

	/** Minimum order quantity. */
	private int minOrderQuantity;

	/** Pieces per package. */
	private int packageQuantity;

	/** True for the preferred supplier of the size. */
	private boolean preferred;

	/**
	 * Leaves supplierModelID at 0, not -1. Set -1 explicitly when the product is not bought by
	 * model.
	 */
	public DTOSupplierPerProductSizes() {
	}

	public long getAggSupplierProductID() {
		return aggSupplierProductID;
	}

	public void setAggSupplierProductID(long aggSupplierProductID) {
		this.aggSupplierProductID = aggSupplierProductID;
	}

	public long getSupplierID() {
		return supplierID;
	}

	public void setSupplierID(long supplierID) {
		this.supplierID = supplierID;
	}

	public int getSupplierNumber() {
		return supplierNumber;
	}

	public void setSupplierNumber(int supplierNumber) {
		this.supplierNumber = supplierNumber;
	}

	public String getSupplierName() {
		return supplierName;
	}

	public void setSupplierName(String supplierName) {
		this.supplierName = supplierName;
	}

	public long getSupplierModelID() {
		return supplierModelID;
	}

	public void setSupplierModelID(long supplierModelID) {
		this.supplierModelID = supplierModelID;
	}

	public String getSupplierModelCode() {
		return supplierModelCode;
	}

	public void setSupplierModelCode(String supplierModelCode) {
		this.supplierModelCode = supplierModelCode;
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

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	/**
	 * The price is a double and carries binary rounding. For example, 0.1 * 3 gives
	 * 0.30000000000000004, so round it before display or an exact comparison.
	 */
	public double getPurchasePrice() {
		return purchasePrice;
	}

	public void setPurchasePrice(double purchasePrice) {
		this.purchasePrice = purchasePrice;
	}

	public int getMinOrderQuantity() {
		return minOrderQuantity;
	}

	/**
	 * An int that reads 0 until set.
	 */
	public void setMinOrderQuantity(int minOrderQuantity) {
		this.minOrderQuantity = minOrderQuantity;
	}

	public int getPackageQuantity() {
		return packageQuantity;
	}

	/**
	 * Reads 0 until set, and integer division by 0 throws ArithmeticException.
	 */
	public void setPackageQuantity(int packageQuantity) {
		this.packageQuantity = packageQuantity;
	}

	public boolean isPreferred() {
		return preferred;
	}

	/**
	 * Defaults to false, so a line counts as preferred only after setPreferred(true).
	 */
	public void setPreferred(boolean preferred) {
		this.preferred = preferred;
	}
}

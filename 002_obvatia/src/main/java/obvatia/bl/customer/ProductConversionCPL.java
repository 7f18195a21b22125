/*
 * Ties one product list per distribution point entry to a product conversion, together with a new
 * rental quantity. It also carries a dbFlag for the insert, update or delete state described on
 * that field.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Product conversion CPL of the customer data, as loaded and stored by its persistence delegate.
 */
public class ProductConversionCPL extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * An int that defaults to 0; nothing keeps it non-negative.
	 */
	private int newRentalQuantity;
	private ProductConversion productConversion;
	private ProductListPerDistributionPoint productListPerDistributionPoint;

	public ProductConversionCPL() {
		super();
	}

	public ProductConversionCPL(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	/**
	 * Accepts any char, not just the documented flags. A freshly built object keeps the blank
	 * flag, so it reads as loaded and unchanged until another flag is set.
	 */
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public int getNewRentalQuantity() {
		return newRentalQuantity;
	}

	public void setNewRentalQuantity(int newRentalQuantity) {
		this.newRentalQuantity = newRentalQuantity;
	}

	public ProductConversion getProductConversion() {
		return productConversion;
	}

	public void setProductConversion(ProductConversion productConversion) {
		this.productConversion = productConversion;
	}

	public ProductListPerDistributionPoint getProductListPerDistributionPoint() {
		return productListPerDistributionPoint;
	}

	public void setProductListPerDistributionPoint(ProductListPerDistributionPoint productListPerDistributionPoint) {
		this.productListPerDistributionPoint = productListPerDistributionPoint;
	}
}

package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Product conversion line of the customer data, as loaded and stored by its persistence delegate.
 */
public class ProductConversionLine extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	/**
	 * Source and destination are separate objects; nothing here ties them to the same customer or
	 * to the conversion.
	 */
	private ProductListPerCustomer destinationPLPC;
	private ProductConversion productConversion;
	private ProductListPerCustomer sourcePLPC;

	/**
	 * A new line starts with dbFlag ' ', which reads as loaded and unchanged, so an insert has to
	 * be set to 'I' explicitly.
	 */
	public ProductConversionLine() {
		super();
	}

	public ProductConversionLine(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public ProductListPerCustomer getDestinationPLPC() {
		return destinationPLPC;
	}

	public void setDestinationPLPC(ProductListPerCustomer destinationPLPC) {
		this.destinationPLPC = destinationPLPC;
	}

	public ProductConversion getProductConversion() {
		return productConversion;
	}

	public void setProductConversion(ProductConversion productConversion) {
		this.productConversion = productConversion;
	}

	public ProductListPerCustomer getSourcePLPC() {
		return sourcePLPC;
	}

	public void setSourcePLPC(ProductListPerCustomer sourcePLPC) {
		this.sourcePLPC = sourcePLPC;
	}
}

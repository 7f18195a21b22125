/*
 * Links a product and a size definition to one AggSupplierProductSize, as a child record
 * implementing IPOChild with a char flag. Every member is a plain accessor with no checks.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Prod Size Agg Suppl Prod Size business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class ProdSizeAggSupplProdSize extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private AggSupplierProductSize aggSupplierProductSize;
	private char dbFlag;
	private Product product;
	/**
	 * The field is named size but is a SizeDefinition, read through getSize/setSize.
	 */
	private SizeDefinition size;

	public ProdSizeAggSupplProdSize() {
		super();
	}

	public ProdSizeAggSupplProdSize(long id) {
		super(id);
	}

	public AggSupplierProductSize getAggSupplierProductSize() {
		return aggSupplierProductSize;
	}

	public void setAggSupplierProductSize(AggSupplierProductSize aggSupplierProductSize) {
		this.aggSupplierProductSize = aggSupplierProductSize;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSize() {
		return size;
	}

	public void setSize(SizeDefinition size) {
		this.size = size;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}

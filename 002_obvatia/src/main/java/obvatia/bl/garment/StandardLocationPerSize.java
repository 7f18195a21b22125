/*
 * Holds one per-size entry under a product's standard location: the size, its standard truck load,
 * a back reference to the owning StandardLocationPerProduct, and a dbFlag that starts as a space.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.SizeDefinition;

/**
 * Standard location per size of the garment module, with the values its persistence delegate loads and stores.
 */
public class StandardLocationPerSize extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private SizeDefinition sizeDefinition;
	/**
	 * Plain int, 0 until set.
	 */
	private int standardTruckLoad;
	private StandardLocationPerProduct standardLocationPerProduct;
	private char dbFlag = ' ';

	public StandardLocationPerSize() {
		super();
	}

	public StandardLocationPerSize(long id) {
		super(id);
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public int getStandardTruckLoad() {
		return standardTruckLoad;
	}

	public void setStandardTruckLoad(int standardTruckLoad) {
		this.standardTruckLoad = standardTruckLoad;
	}

	public StandardLocationPerProduct getStandardLocationPerProduct() {
		return standardLocationPerProduct;
	}

	/**
	 * Sets only this side of the link; the product entry's allSizes list is not updated here, so
	 * the two sides stay matched only if callers update both.
	 */
	public void setStandardLocationPerProduct(StandardLocationPerProduct standardLocationPerProduct) {
		this.standardLocationPerProduct = standardLocationPerProduct;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

}

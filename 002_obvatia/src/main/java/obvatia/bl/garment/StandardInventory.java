/*
 * Persistent bean that ties a wearer function to a product, with two integer counts and a list of
 * default prices. It also implements IPOChild, whose dbFlag accessors it overrides, and it neither
 * validates nor derives any value.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;

/**
 * Standard inventory of the garment module, with the values its persistence delegate loads and stores.
 */
public class StandardInventory extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private WearerFunction wearerFunction;
	private Product product;
	private int dispenseCredit;
	private int putInUse;
	/**
	 * Starts as an empty raw list, not null. The getter hands out this same list, so callers that
	 * add to it change this object, and the setter may replace it with null.
	 */
	private ArrayList defaultPrices = new ArrayList();
	/**
	 * Starts as a space character, so an instance whose setDbFlag was never called reports ' '.
	 */
	private char dbFlag = ' ';

	public StandardInventory() {
		super();
	}

	public StandardInventory(long id) {
		super(id);
	}

	public WearerFunction getWearerFunction() {
		return wearerFunction;
	}

	public void setWearerFunction(WearerFunction wearerFunction) {
		this.wearerFunction = wearerFunction;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getDispenseCredit() {
		return dispenseCredit;
	}

	public void setDispenseCredit(int dispenseCredit) {
		this.dispenseCredit = dispenseCredit;
	}

	public int getPutInUse() {
		return putInUse;
	}

	public void setPutInUse(int putInUse) {
		this.putInUse = putInUse;
	}

	public ArrayList getDefaultPrices() {
		return defaultPrices;
	}

	public void setDefaultPrices(ArrayList defaultPrices) {
		this.defaultPrices = defaultPrices;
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

package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.billing.SpecialCharge;

import java.util.ArrayList;

/**
 * A finishing method defined for one product; its ID is the ID of the finishing method.
 */
public class ProductFinishingMethod extends FinishingMethod implements IPOChild {

	private static final long serialVersionUID = 1L;

	private char dbFlag;
	private Product product;
	/**
	 * False until set; nothing in this class keeps one standard method per product.
	 */
	private boolean standard;
	private ArrayList<SpecialCharge> allSpecialCharges;

	public ProductFinishingMethod() {
		super();
	}

	public ProductFinishingMethod(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	/** True for the standard finishing method of the product. */
	public boolean isStandard() {
		return standard;
	}

	public void setStandard(boolean standard) {
		this.standard = standard;
	}

	/** The special charges linked to the finishing method of the product, when loaded. */
	public ArrayList<SpecialCharge> getAllSpecialCharges() {
		// Returns the stored list itself, so a caller's change alters this object; null while
		// never set.
		return allSpecialCharges;
	}

	public void setAllSpecialCharges(ArrayList<SpecialCharge> allSpecialCharges) {
		this.allSpecialCharges = allSpecialCharges;
	}
}

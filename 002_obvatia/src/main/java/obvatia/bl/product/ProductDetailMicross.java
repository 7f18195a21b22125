/*
 * Holds one product's Micross settings: four line numbers, three weights and a dry program number.
 * They are set one by one through setters, or all together through fillValues, which also gives
 * the object the product's ID.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * Product Detail Micross business object of the product catalogue, as loaded and stored by its persistence delegate.
 */
public class ProductDetailMicross extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Every field starts at 0 or 0.0 and no setter checks a range, so an unset value reads back as
	 * zero.
	 */
	private double amberWeight;
	private int cleanLine;
	private int dryProgram;
	private int overFlowLine;
	private int overFlowLine2;
	private double overWeight;
	private double redWeight;
	private int storageLine;

	public ProductDetailMicross() {
		super();
	}

	public ProductDetailMicross(long id) {
		super(id);
	}

	/**
	 * Sets all Micross columns at once, in the column order of PRODUCTDETAILMICROSS.
	 */
	public void fillValues(long productID, int storageLine, int overFlowLine, int overFlowLine2, int cleanLine,
			double amberWeight, double redWeight, double overWeight, int dryProgram) {
		// The object's ID is the product ID, not an ID of its own, so the detail is keyed by its
		// product.
		setID(productID);
		// The parameters are positional, with five int and three double, so swapping two of the
		// same type, such as storageLine and overFlowLine, still compiles and stores the values in
		// the wrong fields.
		this.storageLine = storageLine;
		this.overFlowLine = overFlowLine;
		this.overFlowLine2 = overFlowLine2;
		this.cleanLine = cleanLine;
		this.amberWeight = amberWeight;
		this.redWeight = redWeight;
		this.overWeight = overWeight;
		this.dryProgram = dryProgram;
	}

	public int getStorageLine() {
		return storageLine;
	}

	public void setStorageLine(int storageLine) {
		this.storageLine = storageLine;
	}

	public int getOverFlowLine() {
		return overFlowLine;
	}

	public void setOverFlowLine(int overFlowLine) {
		this.overFlowLine = overFlowLine;
	}

	public int getOverFlowLine2() {
		return overFlowLine2;
	}

	public void setOverFlowLine2(int overFlowLine2) {
		this.overFlowLine2 = overFlowLine2;
	}

	public int getCleanLine() {
		return cleanLine;
	}

	public void setCleanLine(int cleanLine) {
		this.cleanLine = cleanLine;
	}

	public double getAmberWeight() {
		return amberWeight;
	}

	public void setAmberWeight(double amberWeight) {
		this.amberWeight = amberWeight;
	}

	public double getRedWeight() {
		return redWeight;
	}

	public void setRedWeight(double redWeight) {
		this.redWeight = redWeight;
	}

	public double getOverWeight() {
		return overWeight;
	}

	public void setOverWeight(double overWeight) {
		this.overWeight = overWeight;
	}

	public int getDryProgram() {
		return dryProgram;
	}

	public void setDryProgram(int dryProgram) {
		this.dryProgram = dryProgram;
	}
}

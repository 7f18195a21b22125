/*
 * Holds one color entry of a customer product list: the color, an integer type code, the owning
 * product list and a sequence number. The class implements IPOChild, so the code that stores the
 * parent list can read the change flag to decide whether to insert, update or delete each child.
 * No method here checks or derives any value.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Color;

/**
 * Mat color of the customer data, as loaded and stored by its persistence delegate.
 */
public class MatColor extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * 'I' insert, 'U' update, 'D' delete, ' ' or 'X' loaded and unchanged.
	 */
	private char dbFlag = ' ';

	private Color color;
	private int matColorType;
	private ProductListPerCustomer productListPerCustomer;
	private int sequenceNumber;

	public MatColor() {
		super();
	}

	public MatColor(long id) {
		super(id);
	}

	/**
	 * Returns the flag as it was last set. The bean never changes the flag itself, so whoever
	 * stores the child decides when it goes back to unchanged.
	 */
	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public int getMatColorType() {
		return matColorType;
	}

	public void setMatColorType(int matColorType) {
		this.matColorType = matColorType;
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}

/*
 * Belongs to a ReferenceWeighing and holds, for one product and size definition, a counted
 * quantity and a piece weight. The piece weight is stored, not computed here from the quantity and
 * the parent's weight, so keeping the values consistent is left to the code that fills them.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Piece weight of a product size found in a reference weighing.
 */
public class ReferenceWeighingDetails extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private ReferenceWeighing referenceWeighing;
	private Product product;
	private SizeDefinition sizeDefinition;
	/**
	 * Int count with no range check.
	 */
	private int quantity;
	/**
	 * Double, so fractions are kept; zero or negative values are not rejected.
	 */
	private double pieceWeight;

	public ReferenceWeighingDetails() {
		super();
	}

	public ReferenceWeighingDetails(long id) {
		super(id);
	}

	public ReferenceWeighing getReferenceWeighing() {
		return referenceWeighing;
	}

	public void setReferenceWeighing(ReferenceWeighing referenceWeighing) {
		this.referenceWeighing = referenceWeighing;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public double getPieceWeight() {
		return pieceWeight;
	}

	public void setPieceWeight(double pieceWeight) {
		this.pieceWeight = pieceWeight;
	}
}

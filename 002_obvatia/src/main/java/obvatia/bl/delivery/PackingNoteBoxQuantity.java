/*
 * Records how many items of one product, size and finishing method sit in one numbered box of a
 * packing note; it holds values only and has no logic.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Quantity of a product size packed in one box of a packing note.
 */
public class PackingNoteBoxQuantity extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Refers to the packing note by its ID only, not by an object reference as PackingNoteLine
	 * does, so nothing here links it into PackingNote's lists.
	 */
	private long packingNoteID;
	private int boxNumber;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * Plain int that reads 0 until set; no range check is made.
	 */
	private int quantity;

	public PackingNoteBoxQuantity() {
		super();
	}

	public PackingNoteBoxQuantity(long id) {
		super(id);
	}

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	public int getBoxNumber() {
		return boxNumber;
	}

	public void setBoxNumber(int boxNumber) {
		this.boxNumber = boxNumber;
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

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}

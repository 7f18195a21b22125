/*
 * Carries one result row for a pick list tied to a packing note. It holds the product and size,
 * whether items are coded uniquely, a quantity, the packing note, and a list of packing note line
 * IDs. It stores what callers set and computes nothing.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * VCreatePickListRscPnas: read-only values of the garment module, filled by a query and passed to the caller.
 */
public class VCreatePickListRscPnas extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Product product;
	private SizeDefinition sizeDefinition;
	private boolean codeUniquely;
	private int quantity;
	/**
	 * Starts as an empty list, so the getter returns an empty list rather than null until a setter
	 * call replaces it. The getter hands out this same list, so adding to it changes this object,
	 * and the setter keeps the caller's list without copying.
	 */
	private ArrayList packingNoteLineIDs = new ArrayList();
	private PackingNote packingNote;

	public VCreatePickListRscPnas() {
		super();
	}

	public VCreatePickListRscPnas(long id) {
		super(id);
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

	public boolean isCodeUniquely() {
		return codeUniquely;
	}

	public void setCodeUniquely(boolean codeUniquely) {
		this.codeUniquely = codeUniquely;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public ArrayList getPackingNoteLineIDs() {
		return packingNoteLineIDs;
	}

	public void setPackingNoteLineIDs(ArrayList packingNoteLineIDs) {
		this.packingNoteLineIDs = packingNoteLineIDs;
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

}

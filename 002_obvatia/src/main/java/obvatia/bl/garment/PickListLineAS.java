/*
 * A pick list line that names its product and size definition directly as objects, unlike
 * PickListLine, which reaches stock through a StockReservationPerGrade. It holds stock type, line
 * number, quantities to pick and required and a completion flag, has no dbFlag, and
 * PickListLineOriginAS points back to it.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Pick list line as of the garment module, with the values its persistence delegate loads and stores.
 */
public class PickListLineAS extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private PickList pickList;
	private Product product;
	private SizeDefinition sizeDefinition;
	private int stockType;
	private long lineNumber;
	/**
	 * qtyToPick and qtyRequired are independent ints with no check between them, so a line may
	 * hold more to pick than required.
	 */
	private int qtyToPick;
	private int qtyRequired;
	private boolean confirmedCompletely;

	public PickListLineAS() {
		super();
	}

	public PickListLineAS(long id) {
		super(id);
	}

	public PickList getPickList() {
		return pickList;
	}

	public void setPickList(PickList pickList) {
		this.pickList = pickList;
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

	public int getStockType() {
		return stockType;
	}

	public void setStockType(int stockType) {
		this.stockType = stockType;
	}

	public long getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(long lineNumber) {
		this.lineNumber = lineNumber;
	}

	public int getQtyToPick() {
		return qtyToPick;
	}

	public void setQtyToPick(int qtyToPick) {
		this.qtyToPick = qtyToPick;
	}

	public int getQtyRequired() {
		return qtyRequired;
	}

	public void setQtyRequired(int qtyRequired) {
		this.qtyRequired = qtyRequired;
	}

	public boolean isConfirmedCompletely() {
		return confirmedCompletely;
	}

	public void setConfirmedCompletely(boolean confirmedCompletely) {
		this.confirmedCompletely = confirmedCompletely;
	}

	/**
	 * Returns PickListLineAS so callers need no cast; the cast throws ClassCastException if the
	 * superclass copy were ever of another class.
	 */
	@Override
	public PickListLineAS makeCopy() {
		return (PickListLineAS) super.makeCopy();
	}

}

/*
 * Ties a PickListLine to a StockRoomLocation with a quantity to pick and a quantity picked, both
 * set and read as plain values.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Pick list line location of the garment module, with the values its persistence delegate loads and stores.
 */
public class PickListLineLocation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Plain ints with no check against each other or against the line's own totals, so the
	 * location records of a line need not add up to its qtyToPick.
	 */
	private int qtyToPick;
	private StockRoomLocation stockRoomLocation;
	private PickListLine pickListLine;
	private int qtyPicked;

	public PickListLineLocation() {
		super();
	}

	public PickListLineLocation(long id) {
		super(id);
	}

	public int getQtyToPick() {
		return qtyToPick;
	}

	public void setQtyToPick(int qtyToPick) {
		this.qtyToPick = qtyToPick;
	}

	public StockRoomLocation getStockRoomLocation() {
		return stockRoomLocation;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation) {
		this.stockRoomLocation = stockRoomLocation;
	}

	public PickListLine getPickListLine() {
		return pickListLine;
	}

	public void setPickListLine(PickListLine pickListLine) {
		this.pickListLine = pickListLine;
	}

	public int getQtyPicked() {
		return qtyPicked;
	}

	public void setQtyPicked(int qtyPicked) {
		this.qtyPicked = qtyPicked;
	}

}

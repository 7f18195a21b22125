/*
 * Records a quantity to pick and a quantity picked against a PickListLineOrigin, and takes part in
 * IPOChild through its dbFlag.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Pick list picking sequence of the garment module, with the values its persistence delegate loads and stores.
 */
public class PickListPickingSequence extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private PickListLineOrigin pickListLineOrigin;
	/**
	 * Unchecked ints; as far as this class is concerned qtyPicked may exceed qtyToPick.
	 */
	private int qtyToPick;
	private int qtyPicked;
	/**
	 * Starts blank rather than the zero char, so a new instance reports ' ' until setDbFlag is
	 * called.
	 */
	private char dbFlag = ' ';

	public PickListPickingSequence() {
		super();
	}

	public PickListPickingSequence(long id) {
		super(id);
	}

	public PickListLineOrigin getPickListLineOrigin() {
		return pickListLineOrigin;
	}

	public void setPickListLineOrigin(PickListLineOrigin pickListLineOrigin) {
		this.pickListLineOrigin = pickListLineOrigin;
	}

	public int getQtyToPick() {
		return qtyToPick;
	}

	public void setQtyToPick(int qtyToPick) {
		this.qtyToPick = qtyToPick;
	}

	public int getQtyPicked() {
		return qtyPicked;
	}

	public void setQtyPicked(int qtyPicked) {
		this.qtyPicked = qtyPicked;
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

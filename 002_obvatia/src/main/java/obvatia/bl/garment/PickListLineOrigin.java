/*
 * Ties a PickListLine to a base line described by a type code, a table name and a link value, with
 * a quantity to pick and a quantity picked for it. PickListPickingSequence refers to records of
 * this class.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Pick list line origin of the garment module, with the values its persistence delegate loads and stores.
 */
public class PickListLineOrigin extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private PickListLine pickListLine;
	/**
	 * The base line is named by a table name string and a long link rather than an object, so
	 * nothing here checks that the row exists; the type is a raw int code.
	 */
	private int baseLineType;
	private String baseLineTable;
	private long baseLineTableLink;
	/**
	 * Unchecked ints; nothing keeps qtyPicked at or below qtyToPick.
	 */
	private int qtyPicked;
	private int qtyToPick;

	public PickListLineOrigin() {
		super();
	}

	public PickListLineOrigin(long id) {
		super(id);
	}

	public PickListLine getPickListLine() {
		return pickListLine;
	}

	public void setPickListLine(PickListLine pickListLine) {
		this.pickListLine = pickListLine;
	}

	public int getBaseLineType() {
		return baseLineType;
	}

	public void setBaseLineType(int baseLineType) {
		this.baseLineType = baseLineType;
	}

	public String getBaseLineTable() {
		return baseLineTable;
	}

	public void setBaseLineTable(String baseLineTable) {
		this.baseLineTable = baseLineTable;
	}

	public long getBaseLineTableLink() {
		return baseLineTableLink;
	}

	public void setBaseLineTableLink(long baseLineTableLink) {
		this.baseLineTableLink = baseLineTableLink;
	}

	public int getQtyPicked() {
		return qtyPicked;
	}

	public void setQtyPicked(int qtyPicked) {
		this.qtyPicked = qtyPicked;
	}

	public int getQtyToPick() {
		return qtyToPick;
	}

	public void setQtyToPick(int qtyToPick) {
		this.qtyToPick = qtyToPick;
	}

}

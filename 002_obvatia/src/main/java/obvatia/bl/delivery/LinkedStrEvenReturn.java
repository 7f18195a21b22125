/*
 * Carries one straight even return linked to a delivery or pick up, either filled field by field
 * after the no-argument constructor or set in full by the five-argument one.
 */
package obvatia.bl.delivery;

import java.io.Serializable;
import java.sql.Date;

/**
 * Straight even return linked to a delivery or pick up: its ID, the packing note line that
 * delivered the items (-1 when none), the pick up date and the quantities.
 */
public class LinkedStrEvenReturn implements Serializable {

	/**
	 * Needed because the class is Serializable, so serialized copies stay compatible while the
	 * class is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private long straightEvenReturnID;
	/**
	 * The -1 default applies only when the no-argument constructor is used; the full constructor
	 * overwrites it.
	 */
	private long packingNoteLineID = -1L;
	private Date pickUpDate;
	private int qtyExpected;
	private int qtyReturned;

	public LinkedStrEvenReturn() {
		super();
	}

	public long getStraightEvenReturnID() {
		return straightEvenReturnID;
	}

	public void setStraightEvenReturnID(long straightEvenReturnID) {
		this.straightEvenReturnID = straightEvenReturnID;
	}

	public long getPackingNoteLineID() {
		return packingNoteLineID;
	}

	public void setPackingNoteLineID(long packingNoteLineID) {
		this.packingNoteLineID = packingNoteLineID;
	}

	public Date getPickUpDate() {
		return pickUpDate;
	}

	public void setPickUpDate(Date pickUpDate) {
		this.pickUpDate = pickUpDate;
	}

	public int getQtyExpected() {
		return qtyExpected;
	}

	public void setQtyExpected(int qtyExpected) {
		this.qtyExpected = qtyExpected;
	}

	public int getQtyReturned() {
		return qtyReturned;
	}

	public void setQtyReturned(int qtyReturned) {
		this.qtyReturned = qtyReturned;
	}

	/**
	 * Sets every field, including the packing note line ID, which the caller must pass as -1 when
	 * no line delivered the items.
	 */
	public LinkedStrEvenReturn(long straightEvenReturnID, long packingNoteLineID, Date pickUpDate, int qtyExpected,
			int qtyReturned) {
		this.straightEvenReturnID = straightEvenReturnID;
		this.packingNoteLineID = packingNoteLineID;
		this.pickUpDate = pickUpDate;
		this.qtyExpected = qtyExpected;
		this.qtyReturned = qtyReturned;
	}
}

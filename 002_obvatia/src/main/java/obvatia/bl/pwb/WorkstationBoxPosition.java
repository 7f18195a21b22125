/*
 * Maps a box number to a row and a position within that row at a packing workstation, as a
 * persistent record with getters and setters only. All three numbers are ints with no range check,
 * so zero, the value before any setter runs, is stored like any other.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

/**
 * Position (row and place) of a box number at a packing workstation.
 */
public class WorkstationBoxPosition extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int boxNumber;
	private int rowNumber;
	private int position;

	public WorkstationBoxPosition() {
		super();
	}

	public WorkstationBoxPosition(long id) {
		super(id);
	}

	public int getBoxNumber() {
		return boxNumber;
	}

	public void setBoxNumber(int boxNumber) {
		this.boxNumber = boxNumber;
	}

	public int getRowNumber() {
		return rowNumber;
	}

	public void setRowNumber(int rowNumber) {
		this.rowNumber = rowNumber;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}

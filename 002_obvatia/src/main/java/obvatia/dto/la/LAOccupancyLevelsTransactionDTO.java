/*
 * Pairs a department id with an int occupation level as a Serializable bean; values are stored as
 * set, with no range check on the level.
 */
package obvatia.dto.la;

import java.io.Serializable;

/**
 * LA occupancy levels transaction data exchanged with the Linen Assistant app.
 */
public class LAOccupancyLevelsTransactionDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long departmentID;
	/**
	 * Defaults to 0, so it cannot be told apart from a real level of 0.
	 */
	private int occupationLevel;

	public LAOccupancyLevelsTransactionDTO() {
	}

	public long getDepartmentID() {
		return departmentID;
	}

	public void setDepartmentID(long departmentID) {
		this.departmentID = departmentID;
	}

	public int getOccupationLevel() {
		return occupationLevel;
	}

	public void setOccupationLevel(int occupationLevel) {
		this.occupationLevel = occupationLevel;
	}
}

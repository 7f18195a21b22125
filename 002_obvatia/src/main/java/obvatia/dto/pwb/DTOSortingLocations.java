/*
 * Pairs a row code and a position code with a numeric sorting station location ID in a mutable
 * bean; the codes are free strings and nothing here ties them to the ID.
 */
package obvatia.dto.pwb;

import java.io.Serializable;

/**
 * Sorting locations data (transfer object).
 */
public class DTOSortingLocations implements Serializable {

	private static final long serialVersionUID = 1L;

	private String positionCode;
	private String rowCode;
	/**
	 * Primitive, so it reads 0 until set.
	 */
	private long sortingStationLocationID;

	public DTOSortingLocations() {
	}

	public String getPositionCode() {
		return positionCode;
	}

	public void setPositionCode(String positionCode) {
		this.positionCode = positionCode;
	}

	public String getRowCode() {
		return rowCode;
	}

	public void setRowCode(String rowCode) {
		this.rowCode = rowCode;
	}

	public long getSortingStationLocationID() {
		return sortingStationLocationID;
	}

	public void setSortingStationLocationID(long sortingStationLocationID) {
		this.sortingStationLocationID = sortingStationLocationID;
	}
}

/*
 * Groups DTOMoveItemLine entries with one stockroom location, given both as
 * stockroomLocationUniqueID and as area, row and location codes. A single object therefore
 * describes a set of lines and the place that applies to all of them.
 */
package obvatia.dto.garment;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Move items data (transfer object).
 */
public class DTOMoveItems implements Serializable {

	private static final long serialVersionUID = 1L;

	private String areaCode;
	private String locationCode;
	/**
	 * Null until setMoveItemLines is called, so callers must check it before iterating. The setter
	 * keeps the caller's ArrayList itself and the getter returns it, so adding to the returned
	 * list changes this object.
	 */
	private ArrayList<DTOMoveItemLine> moveItemLines;
	private String rowCode;
	private String stockroomLocationUniqueID;

	public DTOMoveItems() {
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getLocationCode() {
		return locationCode;
	}

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}

	public ArrayList<DTOMoveItemLine> getMoveItemLines() {
		return moveItemLines;
	}

	public void setMoveItemLines(ArrayList<DTOMoveItemLine> moveItemLines) {
		this.moveItemLines = moveItemLines;
	}

	public String getRowCode() {
		return rowCode;
	}

	public void setRowCode(String rowCode) {
		this.rowCode = rowCode;
	}

	public String getStockroomLocationUniqueID() {
		return stockroomLocationUniqueID;
	}

	public void setStockroomLocationUniqueID(String stockroomLocationUniqueID) {
		this.stockroomLocationUniqueID = stockroomLocationUniqueID;
	}
}

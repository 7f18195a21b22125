/*
 * Identifies a stockroom location by ID and by area, row and location codes.
 * DTOStandardLocationPerProduct nests it to hold its location.
 */
package obvatia.dto.garment;

import java.io.Serializable;

/**
 * Stockroom location data (transfer object).
 */
public class DTOStockroomLocation implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String areaCode;
	private String rowCode;
	private String locationCode;

	public DTOStockroomLocation() {
	}

	/**
	 * Sets only the ID, and the three codes stay null until their setters are called.
	 */
	public DTOStockroomLocation(long id) {
		this.id = id;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getRowCode() {
		return rowCode;
	}

	public void setRowCode(String rowCode) {
		this.rowCode = rowCode;
	}

	public String getLocationCode() {
		return locationCode;
	}

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}
}

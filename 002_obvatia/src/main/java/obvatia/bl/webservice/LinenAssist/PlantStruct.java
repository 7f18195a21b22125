/*
 * Carries a status code, file version, plant code and address text, and a list of ID code ranges
 * as one serializable answer object. Setters store values as given; the status reads 0 and text
 * fields null until set.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Answer of the cart assistant connection test: status, plant and the ID code ranges of
 * containers.
 */
public class PlantStruct implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Primitive int, so an unset status cannot be told apart from a status explicitly set to 0.
	 */
	private int statusCode;
	private String fileVersion;
	private String plantCode;
	private String plantName;
	private String plantAddress;
	private String plantCity;
	private String plantState;
	private String plantZip;
	/**
	 * The capitalised field matches the IDCodeRangesArray accessors. It starts as an empty raw
	 * list whose element type the code does not fix.
	 */
	private ArrayList IDCodeRangesArray = new ArrayList();

	public PlantStruct() {
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getFileVersion() {
		return fileVersion;
	}

	public void setFileVersion(String fileVersion) {
		this.fileVersion = fileVersion;
	}

	public String getPlantCode() {
		return plantCode;
	}

	public void setPlantCode(String plantCode) {
		this.plantCode = plantCode;
	}

	public String getPlantName() {
		return plantName;
	}

	public void setPlantName(String plantName) {
		this.plantName = plantName;
	}

	public String getPlantAddress() {
		return plantAddress;
	}

	public void setPlantAddress(String plantAddress) {
		this.plantAddress = plantAddress;
	}

	public String getPlantCity() {
		return plantCity;
	}

	public void setPlantCity(String plantCity) {
		this.plantCity = plantCity;
	}

	public String getPlantState() {
		return plantState;
	}

	public void setPlantState(String plantState) {
		this.plantState = plantState;
	}

	public String getPlantZip() {
		return plantZip;
	}

	public void setPlantZip(String plantZip) {
		this.plantZip = plantZip;
	}

	/**
	 * Hands out the live list, so changes made through it show up in this object.
	 */
	public ArrayList getIDCodeRangesArray() {
		return IDCodeRangesArray;
	}

	public void setIDCodeRangesArray(ArrayList IDCodeRangesArray) {
		this.IDCodeRangesArray = IDCodeRangesArray;
	}
}

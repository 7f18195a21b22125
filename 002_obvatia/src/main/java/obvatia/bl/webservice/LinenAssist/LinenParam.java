/*
 * Carries the plant number, name and address text, a file version and a list of customers as a
 * serializable bean. Setters store values as given and getters return them unchanged.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Fixed data of a download (older interface): plant and customers.
 */
public class LinenParam implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fileVersion;
	private String plantNumber;
	private String plantName;
	private String plantAddress;
	private String plantCity;
	private String plantState;
	private String plantZip;
	/**
	 * Starts as an empty list rather than null, so callers can add entries right away; the raw
	 * ArrayList does not fix the element type.
	 */
	private ArrayList customersArray = new ArrayList();

	public LinenParam() {
	}

	public String getFileVersion() {
		return fileVersion;
	}

	public void setFileVersion(String fileVersion) {
		this.fileVersion = fileVersion;
	}

	public String getPlantNumber() {
		return plantNumber;
	}

	public void setPlantNumber(String plantNumber) {
		this.plantNumber = plantNumber;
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
	 * Returns the list itself, not a copy, so entries added through it change this object.
	 */
	public ArrayList getCustomersArray() {
		return customersArray;
	}

	/**
	 * Replaces the list reference outright; after passing null, the getter returns null.
	 */
	public void setCustomersArray(ArrayList customersArray) {
		this.customersArray = customersArray;
	}
}

/*
 * Holds the top of a download: a file version, the plant's number, name, address, city, state and
 * zip, and the list of customers. The plant fields are all Strings, including the number and zip,
 * so leading zeros survive as written.
 */
package obvatia.bl.webservice.LinenAssist;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Fixed data sent to the linen assistant: plant and customers (Cust).
 */
public class Download implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fileVersion;
	private String plantNumber;
	private String plantName;
	private String plantAddress;
	private String plantCity;
	private String plantState;
	private String plantZip;
	private ArrayList custsArray = new ArrayList();

	public Download() {
	}

	/**
	 * Takes seven Strings in the order version, number, name, address, city, state, zip; since
	 * they share a type, the compiler cannot catch swapped arguments. It leaves custsArray as the
	 * empty list, so customers are added afterward through getCustsArray or replaced through
	 * setCustsArray.
	 */
	public Download(String fileVersion, String plantNumber, String plantName, String plantAddress, String plantCity, String plantState, String plantZip) {
		this.fileVersion = fileVersion;
		this.plantNumber = plantNumber;
		this.plantName = plantName;
		this.plantAddress = plantAddress;
		this.plantCity = plantCity;
		this.plantState = plantState;
		this.plantZip = plantZip;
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

	public ArrayList getCustsArray() {
		return custsArray;
	}

	public void setCustsArray(ArrayList custsArray) {
		this.custsArray = custsArray;
	}
}

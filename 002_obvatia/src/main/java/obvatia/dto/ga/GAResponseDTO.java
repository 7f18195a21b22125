/*
 * Serves as the single reply object for the app. It holds a version string and an error code,
 * lists of lockers, products and unique items, and the web user. Every field is null until set,
 * and no field is derived from another.
 */
package obvatia.dto.ga;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * GA response data exchanged with the Garment Assistant app.
 */
public class GAResponseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The accessors keep this spelling, and bean property names follow them.
	 */
	private String abssoluteVersion;
	/**
	 * A plain string; nothing in this class sets it from the other fields.
	 */
	private String errorCode;
	private List<GALockerDTO> lockers;
	/**
	 * Declared as ArrayList, while lockers and uniqueItems take any List, so setProducts accepts
	 * only an ArrayList.
	 */
	private ArrayList<GAProductDTO> products;
	private List<GAUniqueItemDTO> uniqueItems;
	private GAWebUserDTO webUser;

	public GAResponseDTO() {
	}

	public String getAbssoluteVersion() {
		return abssoluteVersion;
	}

	public void setAbssoluteVersion(String abssoluteVersion) {
		this.abssoluteVersion = abssoluteVersion;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public List<GALockerDTO> getLockers() {
		return lockers;
	}

	public void setLockers(List<GALockerDTO> lockers) {
		this.lockers = lockers;
	}

	public ArrayList<GAProductDTO> getProducts() {
		return products;
	}

	public void setProducts(ArrayList<GAProductDTO> products) {
		this.products = products;
	}

	public List<GAUniqueItemDTO> getUniqueItems() {
		return uniqueItems;
	}

	public void setUniqueItems(List<GAUniqueItemDTO> uniqueItems) {
		this.uniqueItems = uniqueItems;
	}

	public GAWebUserDTO getWebUser() {
		return webUser;
	}

	public void setWebUser(GAWebUserDTO webUser) {
		this.webUser = webUser;
	}
}

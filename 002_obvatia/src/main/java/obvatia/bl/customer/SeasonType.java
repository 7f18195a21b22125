package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

import java.util.ArrayList;

/**
 * Season type of seasonal product list lines: a code and description shown in the product-line
 * screen's combo (active types only) and its seasons. The seasons stay null until the persistence
 * delegate's loadDetails reads them, so the invoice generators can tell "not loaded" from "none".
 */
public class SeasonType extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	/**
	 * Defaults to true, so a type built in code is active until setActive(false) is called.
	 */
	private boolean active = true;
	/**
	 * Left null on purpose, unlike Season's week list, which starts empty. Null means "not
	 * loaded", and an empty list means "loaded, no seasons".
	 */
	private ArrayList allSeasons;

	public SeasonType() {
		super();
	}

	public SeasonType(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public ArrayList getAllSeasons() {
		return allSeasons;
	}

	public void setAllSeasons(ArrayList allSeasons) {
		this.allSeasons = allSeasons;
	}
}

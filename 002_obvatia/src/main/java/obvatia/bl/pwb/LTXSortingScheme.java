/*
 * Holds a sorting scheme with a code, a description and a typed list of its detail lines, all
 * exposed through plain accessors.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

import java.util.ArrayList;

/**
 * Sorting scheme of an LTX sorting method, with its detail lines.
 */
public class LTXSortingScheme extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	/**
	 * Empty list per instance; the getter returns this live list and the setter swaps it whole, so
	 * passing null makes the getter return null, and adding a detail here does not set that
	 * detail's scheme reference.
	 */
	private ArrayList<LTXSortingSchemeDetail> allDetails = new ArrayList<>();

	public LTXSortingScheme() {
		super();
	}

	public LTXSortingScheme(long id) {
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

	public ArrayList<LTXSortingSchemeDetail> getAllDetails() {
		return allDetails;
	}

	public void setAllDetails(ArrayList<LTXSortingSchemeDetail> allDetails) {
		this.allDetails = allDetails;
	}
}

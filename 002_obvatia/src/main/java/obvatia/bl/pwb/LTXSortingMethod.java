/*
 * Defines a sorting method with a code, a description, an integer sort type, a sorting scheme and
 * a list of device entries. The list is created empty for each instance, so the getter returns an
 * empty list rather than null until it is replaced.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

import java.util.ArrayList;

/**
 * LTX sorting method of a customer: sorting scheme and the devices used.
 */
public class LTXSortingMethod extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	private int sortType;
	private LTXSortingScheme ltxSortingScheme;
	/**
	 * Raw ArrayList, so nothing checks the element type; the getter hands out this same list, so
	 * edits through it change the method, and the setter replaces it, null included.
	 */
	private ArrayList allLTXSortingMethodDevice = new ArrayList();

	public LTXSortingMethod() {
		super();
	}

	public LTXSortingMethod(long id) {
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

	public int getSortType() {
		return sortType;
	}

	public void setSortType(int sortType) {
		this.sortType = sortType;
	}

	public LTXSortingScheme getLtxSortingScheme() {
		return ltxSortingScheme;
	}

	public void setLtxSortingScheme(LTXSortingScheme ltxSortingScheme) {
		this.ltxSortingScheme = ltxSortingScheme;
	}

	public ArrayList getAllLTXSortingMethodDevice() {
		return allLTXSortingMethodDevice;
	}

	public void setAllLTXSortingMethodDevice(ArrayList allLTXSortingMethodDevice) {
		this.allLTXSortingMethodDevice = allLTXSortingMethodDevice;
	}
}

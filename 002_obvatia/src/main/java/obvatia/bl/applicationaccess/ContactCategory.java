/*
 * Holds one contact category on top of PersistentObjectDesc: a code, a description and a flag that
 * marks it as the default category, all set through plain setters.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

/**
 * Contact category as loaded and stored by its persistence delegate.
 */
public class ContactCategory extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	/**
	 * False until setDefaultContactCategory(true) is called.
	 */
	private boolean defaultContactCategory;

	public ContactCategory() {
		super();
	}

	/**
	 * Passes only the ID to the superclass; code and description stay null until set.
	 */
	public ContactCategory(long id) {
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

	public boolean isDefaultContactCategory() {
		return defaultContactCategory;
	}

	public void setDefaultContactCategory(boolean defaultContactCategory) {
		this.defaultContactCategory = defaultContactCategory;
	}

}

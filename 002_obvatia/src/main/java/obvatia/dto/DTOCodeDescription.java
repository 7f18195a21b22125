package obvatia.dto;

import obvatia.bl.PersistentObject;

/**
 * ID, code, description and long description of an object, for example a product in the
 * language of the user.
 */
public class DTOCodeDescription extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	private String longDescription;

	/**
	 * All values come in here only; there are no setters, so an instance stays as built.
	 */
	public DTOCodeDescription(long id, String code, String description, String longDescription) {
		super(id);
		this.code = code;
		this.description = description;
		this.longDescription = longDescription;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public String getLongDescription() {
		return longDescription;
	}
}

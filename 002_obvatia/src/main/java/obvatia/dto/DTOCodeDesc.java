package obvatia.dto;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;

/**
 * ID, code and description of a referenced object (status, driving day, truck, ...), with
 * descriptions per language when they are loaded.
 */
public class DTOCodeDesc extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	/** the business unit this object stands for, made on first request */
	private BusinessUnit businessUnit;

	public DTOCodeDesc(long id) {
		super(id);
	}

	public DTOCodeDesc(long id, String code) {
		super(id);
		this.code = code;
	}

	public DTOCodeDesc(long id, String code, String description) {
		super(id);
		this.code = code;
		this.description = description;
	}

	/**
	 * The description is kept as text and as description in the given language.
	 */
	public DTOCodeDesc(long id, String code, Language language, String description) {
		super(id);
		this.code = code;
		this.description = description;
		// The text field and the per-language list both hold the description, so getDescription
		// returns the text directly without searching the list.
		addDescription(new DescriptionObject('X', language, description));
	}

	/**
	 * The description is kept as description object (in its language) and as text.
	 */
	public DTOCodeDesc(long id, String code, DescriptionObject descriptionObject) {
		super(id);
		this.code = code;
		// With a null description object nothing is added and the text stays null, so
		// getDescription falls back to getStrDescription.
		if (descriptionObject != null) {
			addDescription(descriptionObject);
			this.description = descriptionObject.getDescription();
		}
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * The description text; when only descriptions per language are set, the one without
	 * language or else the first one.
	 */
	public String getDescription() {
		// A set text always wins over the per-language descriptions; setDescription(null) lets
		// them show again.
		return description != null ? description : getStrDescription();
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The business unit with this ID and code, when this object stands for a business unit. The
	 * same instance is returned on every call, so its info can be loaded into it.
	 */
	public BusinessUnit getBusinessUnit() {
		// Rebuilt only when the ID differs from the cached unit's ID. A code changed by setCode
		// alone keeps the old unit with its old code.
		if (businessUnit == null || businessUnit.getID() != getID()) {
			businessUnit = new BusinessUnit(getID(), code);
		}
		return businessUnit;
	}
}

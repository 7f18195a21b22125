package obvatia.bl.delivery;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Language;
import obvatia.bl.DescriptionObject;

/**
 * Way goods are shipped (own truck, carrier, ...), code with translated descriptions.
 */
public class ShipmentType extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;

	public ShipmentType() {
		super();
	}

	public ShipmentType(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Sets the description in the given language (loaded from the database), replacing an
	 * existing one of that language.
	 */
	public void setDescription(Language language, String description) {
		// The language is passed through as given. Status.setDescription passes null instead, for
		// a description valid in every language.
		addDescription(new DescriptionObject('X', language, description));
	}
}

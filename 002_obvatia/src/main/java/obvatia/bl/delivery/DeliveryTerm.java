package obvatia.bl.delivery;

import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.Language;
import obvatia.bl.DescriptionObject;

/**
 * Delivery term agreed with a customer (code and translated descriptions), with the maximum net
 * order value it applies to.
 */
public class DeliveryTerm extends PersistentObjectDesc {

	/**
	 * Fixed at 1 so serialized instances still match after changes to the fields of this class.
	 */
	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * A primitive, so it is 0 until set and an unset limit looks the same as a limit of 0.
	 */
	private double maxNetOrderValue;

	public DeliveryTerm() {
		super();
	}

	public DeliveryTerm(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public double getMaxNetOrderValue() {
		return maxNetOrderValue;
	}

	public void setMaxNetOrderValue(double maxNetOrderValue) {
		this.maxNetOrderValue = maxNetOrderValue;
	}

	public DeliveryTerm(long id, String code) {
		super(id);
		this.code = code;
	}

	/**
	 * Sets the description in the given language (loaded from the database), replacing an
	 * existing one of that language.
	 */
	public void setDescription(Language language, String description) {
		// The entry is always built with 'X'. Whether an existing description of that language is
		// replaced depends on addDescription.
		addDescription(new DescriptionObject('X', language, description));
	}
}

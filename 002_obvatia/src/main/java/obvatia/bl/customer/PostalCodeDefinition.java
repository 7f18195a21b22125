/*
 * Defines a postal code format: a code, a description, a length, a mask and a flag that marks the
 * default mask. The country and the definition are held as plain IDs. Values are stored as given;
 * no code here applies the mask or checks a postal code against the length.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Postal code definition of the customer data, as loaded and stored by its persistence delegate.
 */
public class PostalCodeDefinition extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private long countryID;
	private boolean defaultMask;
	private long definitionID;
	private String description;
	/**
	 * The length is a byte, so it can hold at most 127.
	 */
	private byte pcLength;
	private String pcMask;

	public PostalCodeDefinition() {
		super();
	}

	public PostalCodeDefinition(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public long getCountryID() {
		return countryID;
	}

	public void setCountryID(long countryID) {
		this.countryID = countryID;
	}

	public boolean isDefaultMask() {
		return defaultMask;
	}

	public void setDefaultMask(boolean defaultMask) {
		this.defaultMask = defaultMask;
	}

	public long getDefinitionID() {
		return definitionID;
	}

	public void setDefinitionID(long definitionID) {
		this.definitionID = definitionID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public byte getPcLength() {
		return pcLength;
	}

	public void setPcLength(byte pcLength) {
		this.pcLength = pcLength;
	}

	public String getPcMask() {
		return pcMask;
	}

	public void setPcMask(String pcMask) {
		this.pcMask = pcMask;
	}
}

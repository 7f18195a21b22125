/*
 * Holds a country's national phone settings: a phone length, a prefix and a prefix mask, each read
 * and written through its own accessor pair with no checks.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * Country comm info of the customer data, as loaded and stored by its persistence delegate.
 */
public class CountryCommInfo extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A byte holds -128 to 127; a caller that casts an int such as 200 to fit the setter gets -56.
	 */
	private byte nationalPhoneLength;
	private String nationalPrefix;
	private String nationalPrefixMask;

	public CountryCommInfo() {
		super();
	}

	public CountryCommInfo(long id) {
		super(id);
	}

	public byte getNationalPhoneLength() {
		return nationalPhoneLength;
	}

	public void setNationalPhoneLength(byte nationalPhoneLength) {
		this.nationalPhoneLength = nationalPhoneLength;
	}

	public String getNationalPrefix() {
		return nationalPrefix;
	}

	public void setNationalPrefix(String nationalPrefix) {
		this.nationalPrefix = nationalPrefix;
	}

	public String getNationalPrefixMask() {
		return nationalPrefixMask;
	}

	public void setNationalPrefixMask(String nationalPrefixMask) {
		this.nationalPrefixMask = nationalPrefixMask;
	}
}

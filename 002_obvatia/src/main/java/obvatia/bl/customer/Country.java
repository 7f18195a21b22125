/*
 * Holds a country as a mutable bean: code, description, journal code, the defineTax flag, and
 * links to communication info, postal info, a default Currency and a postal code definition. Its
 * three constructors set nothing, the ID only, or the ID with code and description for list rows.
 * fillDefaultValues then replaces the strings with empty ones for a country that could not be
 * loaded.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * A country with its default currency, tax and postal code settings.
 */
public class Country extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private CountryCommInfo countryCommInfo;
	private CountryPostalInfo countryPostalInfo;
	private Currency defaultCurrency;
	private String description;
	private String journalCode;
	private boolean defineTax;
	private PostalCodeDefinition postalCodeDef;

	public Country() {
		super();
	}

	public Country(long id) {
		super(id);
	}

	/**
	 * Light country with its code and description, as read by list queries.
	 */
	public Country(long id, String code, String description) {
		// Every other field keeps its Java default, so linked objects such as defaultCurrency are
		// null on these light rows.
		super(id);
		this.code = code;
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public CountryCommInfo getCountryCommInfo() {
		return countryCommInfo;
	}

	public void setCountryCommInfo(CountryCommInfo countryCommInfo) {
		this.countryCommInfo = countryCommInfo;
	}

	public CountryPostalInfo getCountryPostalInfo() {
		return countryPostalInfo;
	}

	public void setCountryPostalInfo(CountryPostalInfo countryPostalInfo) {
		this.countryPostalInfo = countryPostalInfo;
	}

	public Currency getDefaultCurrency() {
		return defaultCurrency;
	}

	public void setDefaultCurrency(Currency defaultCurrency) {
		this.defaultCurrency = defaultCurrency;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getJournalCode() {
		return journalCode;
	}

	public void setJournalCode(String journalCode) {
		this.journalCode = journalCode;
	}

	public boolean isDefineTax() {
		return defineTax;
	}

	public void setDefineTax(boolean defineTax) {
		this.defineTax = defineTax;
	}

	public PostalCodeDefinition getPostalCodeDef() {
		return postalCodeDef;
	}

	public void setPostalCodeDef(PostalCodeDefinition postalCodeDef) {
		this.postalCodeDef = postalCodeDef;
	}

	/**
	 * Sets empty defaults so that a country that is not found in the database can still be used.
	 */
	public void fillDefaultValues() {
		// Resets only the three strings and defineTax. countryCommInfo, countryPostalInfo,
		// defaultCurrency and postalCodeDef keep their current values, which stay null on a new
		// object, and the ID is not touched.
		code = "";
		description = "";
		journalCode = "";
		defineTax = false;
	}
}

package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/**
 * A postal address (street, house number, zip code, city, state) with its GPS position.
 */
public class Address extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String city;
	private String county;
	/**
	 * A house number of 0 counts as none and is left out of the formatted address.
	 */
	private long houseNr;
	private String houseNrExt;
	private String latitude;
	private String longitude;
	private String state;
	private String street;
	private String street2;
	private String zipCode;

	public Address() {
		super();
	}

	public Address(long id) {
		super(id);
	}

	/**
	 * Address with the given ID; with defaults set the texts are empty instead of null.
	 */
	public Address(long id, boolean withDefaults) {
		super(id);
		if (withDefaults) {
			fillDefaultValues();
		}
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public long getHouseNr() {
		return houseNr;
	}

	public void setHouseNr(long houseNr) {
		this.houseNr = houseNr;
	}

	public String getHouseNrExt() {
		return houseNrExt;
	}

	public void setHouseNrExt(String houseNrExt) {
		this.houseNrExt = houseNrExt;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getStreet2() {
		return street2;
	}

	public void setStreet2(String street2) {
		this.street2 = street2;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	/**
	 * Stores the zip code, an empty text instead of null (for columns that may not be null).
	 */
	public void setZipCodeNotNull(String zipCode) {
		this.zipCode = zipCode != null ? zipCode : "";
	}

	/**
	 * Widens an int house number (as read from some interfaces).
	 */
	public void setHouseNr(int houseNr) {
		this.houseNr = houseNr;
	}

	/**
	 * Sets empty defaults so that an address that is not found in the database can still be used.
	 */
	public void fillDefaultValues() {
		street = "";
		street2 = "";
		houseNr = 0;
		houseNrExt = "";
		zipCode = "";
		city = "";
		county = "";
		state = "";
		latitude = "";
		longitude = "";
	}

	/**
	 * The address on one line in the order used in the given country: US and Canadian addresses
	 * as "street, city, state zip", all others as "street houseNr ext, zip city". The second street
	 * line is added after the first when displayStreet2 is set. The country is added at the end
	 * (by description, or by code when there is no description) unless it is empty.
	 */
	public String getAddressFormatedByCountryCode(String countryCode, String countryDescription, boolean displayStreet2) {
		StringBuilder sb = new StringBuilder();
		append(sb, street, "");
		// Example: street "Main St", house number 12, ext "a" gives "Main St 12a". With house
		// number 0 it gives "Main St a".
		if (houseNr > 0) {
			append(sb, String.valueOf(houseNr), " ");
		}
		// The extension follows the number directly, or comes after a space when there is no
		// number.
		append(sb, houseNrExt, houseNr > 0 ? "" : " ");
		if (displayStreet2) {
			append(sb, street2, ", ");
		}
		// Two- and three-letter codes both count, in any case.
		boolean american = "US".equalsIgnoreCase(countryCode) || "USA".equalsIgnoreCase(countryCode)
				|| "CA".equalsIgnoreCase(countryCode) || "CAN".equalsIgnoreCase(countryCode);
		if (american) {
			// Example: "Main St 12, Springfield, IL 62704". Other countries get "Main St 12, 1234
			// AB Town".
			append(sb, city, ", ");
			append(sb, state, ", ");
			append(sb, zipCode, " ");
		} else {
			append(sb, zipCode, ", ");
			append(sb, city, " ");
		}
		// A blank description falls back to the code. With a null code as well, no country is
		// written.
		String country = countryDescription != null && countryDescription.trim().length() > 0 ? countryDescription : countryCode;
		append(sb, country, ", ");
		return sb.toString();
	}

	/**
	 * Appends the trimmed text after the separator; empty texts are left out and the separator is
	 * not written before the first part.
	 */
	private static void append(StringBuilder sb, String text, String separator) {
		// Null and whitespace-only texts are both skipped.
		if (text == null || text.trim().length() == 0) {
			return;
		}
		// With no street, the line starts with the next part and has no leading separator.
		if (sb.length() > 0) {
			sb.append(separator);
		}
		sb.append(text.trim());
	}
}

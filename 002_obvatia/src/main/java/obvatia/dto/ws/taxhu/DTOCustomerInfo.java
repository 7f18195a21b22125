/*
 * Holds the customer's VAT number, name and country code, nested in DTOManageInvoiceRequest as
 * customerInfo; all three are strings that start null and are stored as given, without format
 * checks.
 */
package obvatia.dto.ws.taxhu;

import java.io.Serializable;

/**
 * Customer info data (transfer object).
 */
public class DTOCustomerInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String vatNumber;
	private String name;
	private String countryCode;

	public DTOCustomerInfo() {
	}

	public String getVatNumber() {
		return vatNumber;
	}

	public void setVatNumber(String vatNumber) {
		this.vatNumber = vatNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
}

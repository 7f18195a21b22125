package obvatia.dto.billing;

import java.io.Serializable;
import obvatia.bl.billing.InvoiceHeader;

/**
 * Light invoice header (parent, split-up and city) used instead of a fully loaded invoice header
 * in customer financial lists.
 */
public class DTOInvoiceHeaderForCustomerFinancialDetails extends InvoiceHeader implements Serializable {

	private static final long serialVersionUID = 1L;

	private String cityAddress;
	private int invoiceFrequencyNumber;

	public DTOInvoiceHeaderForCustomerFinancialDetails() {
	}

	public DTOInvoiceHeaderForCustomerFinancialDetails(long id) {
		// The InvoiceHeader no-argument constructor runs first, so the ID is set afterwards
		// through setID.
		setID(id);
	}

	public String getCityAddress() {
		return cityAddress;
	}

	public void setCityAddress(String cityAddress) {
		this.cityAddress = cityAddress;
	}

	public int getInvoiceFrequencyNumber() {
		return invoiceFrequencyNumber;
	}

	public void setInvoiceFrequencyNumber(int invoiceFrequencyNumber) {
		this.invoiceFrequencyNumber = invoiceFrequencyNumber;
	}

	/**
	 * Sets the invoice frequency number read with the light invoice data.
	 */
	public void setInvoiceFrequency(int invoiceFrequencyNumber) {
		// Writes the same field as setInvoiceFrequencyNumber; the two setters have the same
		// effect.
		this.invoiceFrequencyNumber = invoiceFrequencyNumber;
	}
}

/*
 * Gives a HUF VAT amount for an invoice line ID as one entry of
 * DTOManageInvoiceRequest.invoiceTaxLines; the double is not rounded, and the ID is not matched
 * against invoiceLines.
 */
package obvatia.dto.ws.taxhu;

import java.io.Serializable;

/**
 * Invoice VAT summary data (transfer object).
 */
public class DTOInvoiceVATSummary implements Serializable {

	private static final long serialVersionUID = 1L;

	private long invoiceLineID;
	private double vatAmountHUF;

	public DTOInvoiceVATSummary() {
	}

	public long getInvoiceLineID() {
		return invoiceLineID;
	}

	public void setInvoiceLineID(long invoiceLineID) {
		this.invoiceLineID = invoiceLineID;
	}

	public double getVatAmountHUF() {
		return vatAmountHUF;
	}

	public void setVatAmountHUF(double vatAmountHUF) {
		this.vatAmountHUF = vatAmountHUF;
	}
}

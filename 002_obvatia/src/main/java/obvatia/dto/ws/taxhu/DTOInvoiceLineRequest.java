/*
 * Links an invoice line ID to its line number as one entry of
 * DTOManageInvoiceRequest.invoiceLines; both are primitives that read 0 when unset, and nothing
 * here checks numbering or uniqueness.
 */
package obvatia.dto.ws.taxhu;

import java.io.Serializable;

/**
 * Invoice line request data (transfer object).
 */
public class DTOInvoiceLineRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private long invoiceLineID;
	private int lineNumber;

	public DTOInvoiceLineRequest() {
	}

	public long getInvoiceLineID() {
		return invoiceLineID;
	}

	public void setInvoiceLineID(long invoiceLineID) {
		this.invoiceLineID = invoiceLineID;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}
}

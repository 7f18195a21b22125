/*
 * Holds the header ID, number, dates and credited value of the invoice that
 * DTOManageInvoiceRequest references as creditedInvoiceInfo, with plain getters and setters and no
 * checks.
 */
package obvatia.dto.ws.taxhu;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

/**
 * Credited invoice info data (transfer object).
 */
public class DTOCreditedInvoiceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private int credited;
	/**
	 * finalizationDate is a Timestamp with time of day, while invoiceDate is a java.sql.Date. A
	 * java.util.Date taken from DTOManageInvoiceRequest must be converted before it fits
	 * invoiceDate here, but the reverse assignment works because both types extend java.util.Date.
	 */
	private Timestamp finalizationDate;
	private Date invoiceDate;
	private long invoiceHeaderID;
	private long invoiceNumber;

	public DTOCreditedInvoiceInfo() {
	}

	public int getCredited() {
		return credited;
	}

	public void setCredited(int credited) {
		this.credited = credited;
	}

	public Timestamp getFinalizationDate() {
		return finalizationDate;
	}

	public void setFinalizationDate(Timestamp finalizationDate) {
		this.finalizationDate = finalizationDate;
	}

	public Date getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public long getInvoiceHeaderID() {
		return invoiceHeaderID;
	}

	public void setInvoiceHeaderID(long invoiceHeaderID) {
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public long getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(long invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}
}

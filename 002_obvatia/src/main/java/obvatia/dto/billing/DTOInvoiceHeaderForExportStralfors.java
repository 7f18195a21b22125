/*
 * Flat holder of the invoice header values an export needs: period start and end, the invoice and
 * due dates, the amount to pay, the total excluding VAT and two paying-customer keys. It keeps its
 * own long id, reached through getID and setID, instead of inheriting one. Every value is only
 * stored and returned.
 */
package obvatia.dto.billing;

import java.io.Serializable;
import java.sql.Date;

/**
 * Invoice header for export stralfors data (transfer object).
 */
public class DTOInvoiceHeaderForExportStralfors implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date endDate;
	private Date invoiceDate;
	/**
	 * The two paying-customer keys are separate longs, named as they stand; nothing links them,
	 * and each is 0 until set.
	 */
	private long payBycbicustomer_id;
	private long paybycustomer_link_id;
	private Date paymenttermsduedate;
	/**
	 * Both amounts are doubles, so they carry binary rounding, and neither is derived from the
	 * other here.
	 */
	private double paythisamount;
	private Date startDate;
	private double totalamountexclvat;
	private long id;

	public DTOInvoiceHeaderForExportStralfors() {
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public long getPayBycbicustomer_id() {
		return payBycbicustomer_id;
	}

	public void setPayBycbicustomer_id(long payBycbicustomer_id) {
		this.payBycbicustomer_id = payBycbicustomer_id;
	}

	public long getPaybycustomer_link_id() {
		return paybycustomer_link_id;
	}

	public void setPaybycustomer_link_id(long paybycustomer_link_id) {
		this.paybycustomer_link_id = paybycustomer_link_id;
	}

	public Date getPaymenttermsduedate() {
		return paymenttermsduedate;
	}

	public void setPaymenttermsduedate(Date paymenttermsduedate) {
		this.paymenttermsduedate = paymenttermsduedate;
	}

	public double getPaythisamount() {
		return paythisamount;
	}

	public void setPaythisamount(double paythisamount) {
		this.paythisamount = paythisamount;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public double getTotalamountexclvat() {
		return totalamountexclvat;
	}

	public void setTotalamountexclvat(double totalamountexclvat) {
		this.totalamountexclvat = totalamountexclvat;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}
}

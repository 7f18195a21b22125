/*
 * Carries one invoice: country, customer and state IDs, invoice number and date, amounts, its stop
 * and its lines. The stop and the line list are kept as the references passed in, so later changes
 * made through those references show through the getters.
 */
package obvatia.dto.ra;

import java.io.Serializable;
import java.util.List;

/**
 * Invoice data exchanged with the Route Assistant app.
 */
public class InvoiceDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long countryID;
	private long customerID;
	private long invoiceDate;
	private long invoiceNumber;
	private long original_id;
	/**
	 * The amounts are binary doubles and can carry rounding error: 0.1 + 0.2 gives
	 * 0.30000000000000004, so totals compared with == may differ.
	 */
	private double prebilledAmount;
	private long stateID;
	private StopDTO stop;
	/**
	 * This list stays null until set. Java serialization needs each line and the stop to be
	 * serializable at runtime, or writing the invoice throws NotSerializableException.
	 */
	private List<InvoiceLineDTO> invoiceLineList;
	private double minInvoiceAmount;

	public InvoiceDTO() {
	}

	public long getCountryID() {
		return countryID;
	}

	public void setCountryID(long countryID) {
		this.countryID = countryID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(long invoiceDate) {
		this.invoiceDate = invoiceDate;
	}

	public long getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(long invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public long getOriginal_id() {
		return original_id;
	}

	public void setOriginal_id(long original_id) {
		this.original_id = original_id;
	}

	public double getPrebilledAmount() {
		return prebilledAmount;
	}

	public void setPrebilledAmount(double prebilledAmount) {
		this.prebilledAmount = prebilledAmount;
	}

	public long getStateID() {
		return stateID;
	}

	public void setStateID(long stateID) {
		this.stateID = stateID;
	}

	public StopDTO getStop() {
		return stop;
	}

	public void setStop(StopDTO stop) {
		this.stop = stop;
	}

	public List<InvoiceLineDTO> getInvoiceLineList() {
		return invoiceLineList;
	}

	public void setInvoiceLineList(List<InvoiceLineDTO> invoiceLineList) {
		this.invoiceLineList = invoiceLineList;
	}

	public double getMinInvoiceAmount() {
		return minInvoiceAmount;
	}

	public void setMinInvoiceAmount(double minInvoiceAmount) {
		this.minInvoiceAmount = minInvoiceAmount;
	}
}

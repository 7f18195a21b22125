/*
 * Describes one purchase-order number with the invoice it was used on, plus a list of other order
 * numbers and the invoice line types that go with it. Identity rests on id alone, so equals and
 * hashCode ignore the invoice data and both lists.
 */
package obvatia.dto.contract;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.billing.InvoiceLineType;

/**
 * Contract PO number data (transfer object).
 */
public class DTOContractPONumber implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private Date invoiceDate;
	private long invoiceHeaderID;
	private String invoiceNumber;
	private double invoicedValue;
	private String poNumber;
	/**
	 * Starts as an empty list, so the getter returns non-null until a setter stores null. The
	 * getter returns the live list, so adding through it changes this object.
	 */
	private ArrayList<DTOContractPONumber> availablePONumbersList = new ArrayList<>();
	/**
	 * Follows the same rule as the list above: empty at start and returned live. When non-null,
	 * its elements are written out on serialization, so their class must be serializable.
	 */
	private ArrayList<InvoiceLineType> invoiceLineTypes = new ArrayList<>();

	public DTOContractPONumber() {
	}

	public DTOContractPONumber(long id) {
		this.id = id;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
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

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public double getInvoicedValue() {
		return invoicedValue;
	}

	public void setInvoicedValue(double invoicedValue) {
		this.invoicedValue = invoicedValue;
	}

	public String getPoNumber() {
		return poNumber;
	}

	public void setPoNumber(String poNumber) {
		this.poNumber = poNumber;
	}

	public ArrayList<DTOContractPONumber> getAvailablePONumbersList() {
		return availablePONumbersList;
	}

	public void setAvailablePONumbersList(ArrayList<DTOContractPONumber> availablePONumbersList) {
		this.availablePONumbersList = availablePONumbersList;
	}

	public ArrayList<InvoiceLineType> getInvoiceLineTypes() {
		return invoiceLineTypes;
	}

	public void setInvoiceLineTypes(ArrayList<InvoiceLineType> invoiceLineTypes) {
		this.invoiceLineTypes = invoiceLineTypes;
	}

	/** Equal when the IDs are equal (the DTO is used as map key). */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof DTOContractPONumber)) {
			return false;
		}
		// Two objects made with the no-argument constructor both have id 0, so they compare equal
		// whatever their PO numbers or invoices.
		return id == ((DTOContractPONumber) obj).id;
	}

	@Override
	public int hashCode() {
		// Matches equals; for example, id 5 hashes to 5. Changing id with setID after the object
		// is placed in a HashMap or HashSet leaves it filed under the old hash, where lookups no
		// longer find it.
		return Long.hashCode(id);
	}
}

package obvatia.bl.invgen;

import java.util.ArrayList;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;

/**
 * Parameters of a direct invoice run for delivery notes, sales orders or client batches.
 */
public class InvoiceParametersForDirectInvoiceEUDTO extends InvoiceParametersForGlobalUseDTO {

	private static final long serialVersionUID = 1L;

	/** business unit that invoices */
	private BusinessUnit invoiceBU;
	/** true when all sales orders of the delivery notes are invoiced */
	private boolean forSalesOrder;
	/** true for one invoice for all delivery notes of a customer */
	private boolean oneInvoiceForAll;
	private long debtorID;
	/** delivery notes to invoice */
	private ArrayList<PackingNote> deliveryNotes;

	public BusinessUnit getInvoiceBU() {
		return invoiceBU;
	}

	public void setInvoiceBU(BusinessUnit invoiceBU) {
		this.invoiceBU = invoiceBU;
	}

	public boolean isForSalesOrder() {
		return forSalesOrder;
	}

	public void setForSalesOrder(boolean forSalesOrder) {
		this.forSalesOrder = forSalesOrder;
	}

	public boolean isOneInvoiceForAll() {
		return oneInvoiceForAll;
	}

	public void setOneInvoiceForAll(boolean oneInvoiceForAll) {
		this.oneInvoiceForAll = oneInvoiceForAll;
	}

	public long getDebtorID() {
		return debtorID;
	}

	public void setDebtorID(long debtorID) {
		this.debtorID = debtorID;
	}

	/**
	 * Returns the stored list itself, not a copy. It is null until setDeliveryNotes is called.
	 */
	public ArrayList<PackingNote> getDeliveryNotes() {
		return deliveryNotes;
	}

	/**
	 * Keeps the caller's list, so later changes to it are seen by whoever reads these parameters.
	 */
	public void setDeliveryNotes(ArrayList<PackingNote> deliveryNotes) {
		this.deliveryNotes = deliveryNotes;
	}
}

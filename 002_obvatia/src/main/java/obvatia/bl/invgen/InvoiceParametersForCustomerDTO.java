/*
 * Holds everything one customer invoice run needs as a serializable bean: the customer, invoice
 * type and period, the invoicing business unit, flags that switch line kinds and checks on or off,
 * the delivery notes and work orders to invoice, address and route data, and rent data shared by
 * rent line generators. Four flags start true (free-of-charge check, minimum-amount lines,
 * special-charge lines, always attach taxes), so a run that sets nothing gets those behaviours,
 * while the other flags start false. Besides plain accessors, two derived views read
 * deliveryNotes: getDeliveryNotesExcludingTrade drops notes of origin 11 or 12, and
 * getDeliveryDates collects distinct non-null delivery dates. Both build fresh lists and give an
 * empty list when no notes are set.
 */
package obvatia.bl.invgen;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.invgen.line.rent.InvoiceLineRentInvoiceEntities;
import obvatia.bl.plant.BusinessUnit;

/**
 * Parameters of the invoice of one customer, filled by the invoice generator for its customer invoice
 * generator.
 */
public class InvoiceParametersForCustomerDTO implements Serializable {

	/**
	 * Fixed at 1 so serialized instances stay readable across versions of the class; changing it
	 * breaks reading earlier serialized forms.
	 */
	private static final long serialVersionUID = 1L;

	/** customer to invoice */
	private Customer customer;
	/** type of the invoice (1 periodical, 7 client excess amounts, ...) */
	private int invoiceType;
	/** business unit that invoices */
	private BusinessUnit invoiceBU;
	private Date startDate;
	private Date endDate;
	/** true for a direct invoice (route control, delivery note) */
	private boolean direct;
	private boolean fromDeliveryNote;
	/**
	 * Starts true; only an explicit setCheckFreeOfCharge(false) turns the check off.
	 */
	private boolean checkFreeOfCharge = true;
	private boolean sampleInvoice;
	private boolean customerChanged;
	/** false when no minimum invoice amount lines are to be made */
	private boolean createMinInvAmountLines = true;
	/**
	 * Starts true, like createMinInvAmountLines; callers must switch it off explicitly.
	 */
	private boolean createSpecialChargeLines = true;
	/** false when taxes follow the consolidated invoice setting of the debtor */
	private boolean alwaysAttachTaxes = true;
	/**
	 * Starts false.
	 */
	private boolean excludeSPforSplitByReference;
	/** free flag for a generator (delivery note: emblems on sales note) */
	private boolean param1Boolean;
	/**
	 * Source for both derived views below; they tolerate null here but call methods on each
	 * element, so every element must be non-null.
	 */
	private ArrayList<PackingNote> deliveryNotes;
	/**
	 * Kept apart from deliveryNotes; nothing in this class keeps the two in step, so a caller that
	 * sets one must set the other itself.
	 */
	private ArrayList<Long> deliveryNotesIDs;
	/** sales and credit notes to invoice */
	private ArrayList<WorkOrder> workOrders;
	/** invoice address */
	private Address address;
	private String extraName1;
	private String extraName2;
	private Stop stop;
	private RouteStop routeStop;
	private RouteControl routeControl;
	private Route route;
	private PaymentTerms paymentTerms;
	private CostCenter defaultCostCenter;
	private Cluster cluster;
	/**
	 * Set only through its setter; it is not derived from deliveryNotes or from getDeliveryDates
	 * in this class.
	 */
	private int noOfDeliveries;
	/** rent data of the customer shared by the rent line generators */
	private InvoiceLineRentInvoiceEntities iLR_InvoiceEntities;

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public int getInvoiceType() {
		return invoiceType;
	}

	public void setInvoiceType(int invoiceType) {
		this.invoiceType = invoiceType;
	}

	public BusinessUnit getInvoiceBU() {
		return invoiceBU;
	}

	public void setInvoiceBU(BusinessUnit invoiceBU) {
		this.invoiceBU = invoiceBU;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public boolean isDirect() {
		return direct;
	}

	public void setDirect(boolean direct) {
		this.direct = direct;
	}

	public boolean isFromDeliveryNote() {
		return fromDeliveryNote;
	}

	public void setFromDeliveryNote(boolean fromDeliveryNote) {
		this.fromDeliveryNote = fromDeliveryNote;
	}

	public boolean isCheckFreeOfCharge() {
		return checkFreeOfCharge;
	}

	public void setCheckFreeOfCharge(boolean checkFreeOfCharge) {
		this.checkFreeOfCharge = checkFreeOfCharge;
	}

	public boolean isSampleInvoice() {
		return sampleInvoice;
	}

	public void setSampleInvoice(boolean sampleInvoice) {
		this.sampleInvoice = sampleInvoice;
	}

	public boolean isCustomerChanged() {
		return customerChanged;
	}

	public void setCustomerChanged(boolean customerChanged) {
		this.customerChanged = customerChanged;
	}

	public boolean isCreateMinInvAmountLines() {
		return createMinInvAmountLines;
	}

	public void setCreateMinInvAmountLines(boolean createMinInvAmountLines) {
		this.createMinInvAmountLines = createMinInvAmountLines;
	}

	public boolean isCreateSpecialChargeLines() {
		return createSpecialChargeLines;
	}

	public void setCreateSpecialChargeLines(boolean createSpecialChargeLines) {
		this.createSpecialChargeLines = createSpecialChargeLines;
	}

	public boolean isAlwaysAttachTaxes() {
		return alwaysAttachTaxes;
	}

	public void setAlwaysAttachTaxes(boolean alwaysAttachTaxes) {
		this.alwaysAttachTaxes = alwaysAttachTaxes;
	}

	public boolean isExcludeSPforSplitByReference() {
		return excludeSPforSplitByReference;
	}

	public void setExcludeSPforSplitByReference(boolean excludeSPforSplitByReference) {
		this.excludeSPforSplitByReference = excludeSPforSplitByReference;
	}

	public boolean isParam1Boolean() {
		return param1Boolean;
	}

	public void setParam1Boolean(boolean param1Boolean) {
		this.param1Boolean = param1Boolean;
	}

	/**
	 * Returns the stored list itself, unlike the two derived views, which return new lists.
	 */
	public ArrayList<PackingNote> getDeliveryNotes() {
		return deliveryNotes;
	}

	public void setDeliveryNotes(ArrayList<PackingNote> deliveryNotes) {
		this.deliveryNotes = deliveryNotes;
	}

	public ArrayList<Long> getDeliveryNotesIDs() {
		return deliveryNotesIDs;
	}

	public void setDeliveryNotesIDs(ArrayList<Long> deliveryNotesIDs) {
		this.deliveryNotesIDs = deliveryNotesIDs;
	}

	public ArrayList<WorkOrder> getWorkOrders() {
		return workOrders;
	}

	public void setWorkOrders(ArrayList<WorkOrder> workOrders) {
		this.workOrders = workOrders;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public String getExtraName1() {
		return extraName1;
	}

	public void setExtraName1(String extraName1) {
		this.extraName1 = extraName1;
	}

	public String getExtraName2() {
		return extraName2;
	}

	public void setExtraName2(String extraName2) {
		this.extraName2 = extraName2;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public RouteStop getRouteStop() {
		return routeStop;
	}

	public void setRouteStop(RouteStop routeStop) {
		this.routeStop = routeStop;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public PaymentTerms getPaymentTerms() {
		return paymentTerms;
	}

	public void setPaymentTerms(PaymentTerms paymentTerms) {
		this.paymentTerms = paymentTerms;
	}

	public CostCenter getDefaultCostCenter() {
		return defaultCostCenter;
	}

	public void setDefaultCostCenter(CostCenter defaultCostCenter) {
		this.defaultCostCenter = defaultCostCenter;
	}

	public Cluster getCluster() {
		return cluster;
	}

	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}

	public int getNoOfDeliveries() {
		return noOfDeliveries;
	}

	public void setNoOfDeliveries(int noOfDeliveries) {
		this.noOfDeliveries = noOfDeliveries;
	}

	public InvoiceLineRentInvoiceEntities getiLR_InvoiceEntities() {
		return iLR_InvoiceEntities;
	}

	public void setiLR_InvoiceEntities(InvoiceLineRentInvoiceEntities iLR_InvoiceEntities) {
		this.iLR_InvoiceEntities = iLR_InvoiceEntities;
	}

	/**
	 * The delivery notes without the ones of sales and credit notes (origin 11 and 12).
	 */
	public ArrayList<PackingNote> getDeliveryNotesExcludingTrade() {
		// A new list on each call, so callers can change it without touching deliveryNotes, though
		// the PackingNote objects in it are shared.
		ArrayList<PackingNote> notes = new ArrayList<PackingNote>();
		// With no notes set the result is an empty list, never null.
		if (deliveryNotes != null) {
			for (PackingNote pNote : deliveryNotes) {
				// Example: notes with origins 1, 11, 5 and 12 leave only the notes with origins 1
				// and 5, in that order.
				boolean isPackingNoteForTrade = (pNote.getOrigin() == 11 || pNote.getOrigin() == 12);
				if (!isPackingNoteForTrade) {
					notes.add(pNote);
				}
			}
		}
		return notes;
	}

	/**
	 * The distinct delivery dates of the delivery notes, in the order of the notes.
	 */
	public ArrayList<Date> getDeliveryDates() {
		// A new list on each call; changing it does not affect the notes.
		ArrayList<Date> dates = new ArrayList<Date>();
		if (deliveryNotes != null) {
			for (PackingNote pNote : deliveryNotes) {
				// Notes without a delivery date are skipped. contains uses Date.equals, which
				// compares millisecond values, so two Date objects for the same instant count
				// once; example: dates D1, null, D2, D1 give [D1, D2].
				if (pNote.getDeliveryDate() != null && !dates.contains(pNote.getDeliveryDate())) {
					dates.add(pNote.getDeliveryDate());
				}
			}
		}
		// Dates come out in the order they first appear among the notes; with no notes set the
		// list is empty.
		return dates;
	}
}

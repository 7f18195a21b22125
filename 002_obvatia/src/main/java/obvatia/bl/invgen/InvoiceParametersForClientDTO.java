/*
 * Holds the inputs for invoicing one client of a customer as a serializable bean: the client and
 * contact person, the invoice type, date and period, the invoicing business unit, and lists of
 * delivery notes, note lines, labels, special charges, batches, and the customer's product,
 * weighing, price and discount lists. It has no logic of its own, and the only field with a
 * non-default start value is clientCategoryID. Each setter stores the reference it is given, so a
 * list passed in stays shared with the caller, and later changes to it show through the getter.
 * The lists are raw ArrayList, so nothing checks their element types and readers must cast what
 * they take out.
 */
package obvatia.bl.invgen;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.plant.BusinessUnit;

/**
 * Parameters of the invoice of one client (resident) of a customer.
 */
public class InvoiceParametersForClientDTO implements Serializable {

	/**
	 * Fixed at 1 so serialized instances stay readable across versions of the class; changing it
	 * makes earlier serialized forms fail to load.
	 */
	private static final long serialVersionUID = 1L;

	/** client (resident) to invoice */
	private Client client;
	private ClientContactPerson clientContactPerson;
	/**
	 * Starts at -1, not the 0 an unset long field would get, so a caller that never calls
	 * setClientCategoryID reads -1.
	 */
	private long clientCategoryID = -1;
	/**
	 * Defaults to 0 when never set.
	 */
	private int invoiceType;
	/**
	 * java.sql.Date, like the period bounds, is mutable, and the getters hand out the stored
	 * object itself, so changing a returned date changes this object's state.
	 */
	private Date invoiceDate;
	/** start of the invoiced period */
	private Date startDate;
	/** end of the invoiced period */
	private Date endDate;
	private BusinessUnit invoiceBU;
	/** client delivery notes of the client to invoice */
	private ArrayList clientDeliveryNotesPerClient;
	/** client delivery notes whose residential labels are invoiced */
	private ArrayList clientDelNoteForLabels;
	/** client delivery notes whose special charges are invoiced */
	private ArrayList clientDelNoteForSpCharges;
	/**
	 * Raw list like every other list field here; its element type is not fixed by this class.
	 */
	private ArrayList batchesNotInvoiced;
	/** client delivery notes to invoice */
	private ArrayList cdnHeaders;
	/** client delivery note lines to invoice */
	private ArrayList cdnLines;
	private ArrayList printResidentialLabelLines;
	private ArrayList clientDelNoteSpCharges;
	private ArrayList spChargesPerInvCategory;
	/** product list of the customer of the client */
	private ArrayList plpcLines;
	/** weighing categories of the customer of the client */
	private ArrayList wcpcLines;

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public ClientContactPerson getClientContactPerson() {
		return clientContactPerson;
	}

	public void setClientContactPerson(ClientContactPerson clientContactPerson) {
		this.clientContactPerson = clientContactPerson;
	}

	public long getClientCategoryID() {
		return clientCategoryID;
	}

	public void setClientCategoryID(long clientCategoryID) {
		this.clientCategoryID = clientCategoryID;
	}

	public int getInvoiceType() {
		return invoiceType;
	}

	public void setInvoiceType(int invoiceType) {
		this.invoiceType = invoiceType;
	}

	public Date getInvoiceDate() {
		return invoiceDate;
	}

	public void setInvoiceDate(Date invoiceDate) {
		this.invoiceDate = invoiceDate;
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

	public BusinessUnit getInvoiceBU() {
		return invoiceBU;
	}

	public void setInvoiceBU(BusinessUnit invoiceBU) {
		this.invoiceBU = invoiceBU;
	}

	/**
	 * Returns the stored list itself, not a copy, so adding to or removing from it changes what
	 * later getter calls see.
	 */
	public ArrayList getClientDeliveryNotesPerClient() {
		return clientDeliveryNotesPerClient;
	}

	/**
	 * Accepts null; the getter then returns null, so readers must check before iterating.
	 */
	public void setClientDeliveryNotesPerClient(ArrayList clientDeliveryNotesPerClient) {
		this.clientDeliveryNotesPerClient = clientDeliveryNotesPerClient;
	}

	public ArrayList getClientDelNoteForLabels() {
		return clientDelNoteForLabels;
	}

	public void setClientDelNoteForLabels(ArrayList clientDelNoteForLabels) {
		this.clientDelNoteForLabels = clientDelNoteForLabels;
	}

	public ArrayList getClientDelNoteForSpCharges() {
		return clientDelNoteForSpCharges;
	}

	public void setClientDelNoteForSpCharges(ArrayList clientDelNoteForSpCharges) {
		this.clientDelNoteForSpCharges = clientDelNoteForSpCharges;
	}

	public ArrayList getBatchesNotInvoiced() {
		return batchesNotInvoiced;
	}

	public void setBatchesNotInvoiced(ArrayList batchesNotInvoiced) {
		this.batchesNotInvoiced = batchesNotInvoiced;
	}

	public ArrayList getCdnHeaders() {
		return cdnHeaders;
	}

	public void setCdnHeaders(ArrayList cdnHeaders) {
		this.cdnHeaders = cdnHeaders;
	}

	public ArrayList getCdnLines() {
		return cdnLines;
	}

	public void setCdnLines(ArrayList cdnLines) {
		this.cdnLines = cdnLines;
	}

	public ArrayList getPrintResidentialLabelLines() {
		return printResidentialLabelLines;
	}

	public void setPrintResidentialLabelLines(ArrayList printResidentialLabelLines) {
		this.printResidentialLabelLines = printResidentialLabelLines;
	}

	public ArrayList getClientDelNoteSpCharges() {
		return clientDelNoteSpCharges;
	}

	public void setClientDelNoteSpCharges(ArrayList clientDelNoteSpCharges) {
		this.clientDelNoteSpCharges = clientDelNoteSpCharges;
	}

	public ArrayList getSpChargesPerInvCategory() {
		return spChargesPerInvCategory;
	}

	public void setSpChargesPerInvCategory(ArrayList spChargesPerInvCategory) {
		this.spChargesPerInvCategory = spChargesPerInvCategory;
	}

	public ArrayList getPlpcLines() {
		return plpcLines;
	}

	public void setPlpcLines(ArrayList plpcLines) {
		this.plpcLines = plpcLines;
	}

	public ArrayList getWcpcLines() {
		return wcpcLines;
	}

	public void setWcpcLines(ArrayList wcpcLines) {
		this.wcpcLines = wcpcLines;
	}

	/** price lists of the washing of the client */
	private ArrayList wPriceLists;

	/** discount lists of the washing of the client */
	private ArrayList wDiscountLists;

	/**
	 * Same sharing rule as the other list getters: the returned list is the stored one.
	 */
	public ArrayList getwPriceLists() {
		return wPriceLists;
	}

	/**
	 * Stores the given reference; no copy or type check is made.
	 */
	public void setwPriceLists(ArrayList wPriceLists) {
		this.wPriceLists = wPriceLists;
	}

	public ArrayList getwDiscountLists() {
		return wDiscountLists;
	}

	public void setwDiscountLists(ArrayList wDiscountLists) {
		this.wDiscountLists = wDiscountLists;
	}
}

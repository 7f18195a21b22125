/*
 * Declares the data-access contract for WeighingTicket records on top of IPersistenceDelegate. Its
 * methods search and filter tickets through SelectionCriteria and report whether a ticket is
 * invoiced, corrected or a transfer ticket. They also mark ticket lists as invoiced against an
 * InvoiceHeader, list not-invoiced or outstanding tickets per customer, and cancel tickets. Ticket
 * documents are handed to a PDF archiving process through SendReportsFromServer. Every method
 * declares ServerArchipelException.
 */
package obvatia.dal.delivery;

import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.delivery.WeightInfo;
import obvatia.callback.CallbackObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public interface IPDWeighingTicket extends IPersistenceDelegate<WeighingTicket>
{

	/**
	 * Besides the criteria, takes a callback and two raw lists named as found search fields and
	 * values; the TS variant below takes neither the callback nor the values list.
	 */
	public ArrayList getCollectionForSearchField(CallbackObject callback, SelectionCriteria sc, ArrayList foundSearchFields, ArrayList foundSearchValues) throws ServerArchipelException;

	public boolean isTicketInvoiced(long weighingTicketID) throws ServerArchipelException;
	
	public boolean isTicketAlreadyCorrected(long weighingTicketID, long plantID, boolean checkTransferWeighingTicket) throws ServerArchipelException;

	public ArrayList getCollectionForTSSearchField(SelectionCriteria sc, ArrayList foundSearchFields) throws ServerArchipelException;

	/**
	 * Five boolean switches and an upper date are the only inputs; the flag names are used as they
	 * stand.
	 */
	public ArrayList<WeighingTicket> getCollectionForCleanUp(boolean ondersteun, boolean bcgnonweigh, boolean cancwt, boolean buoverology, boolean all, Date todate) throws ServerArchipelException;
	
	public List<WeighingTicket> getCollectionForCancel(SelectionCriteria sc, boolean forComplexScale) throws ServerArchipelException;

	public ArrayList getCollectionForReprint(SelectionCriteria sc) throws ServerArchipelException;
	
	/**
	 * Function to link weighingtick to invoiceheader
	 * 
	 * @param weighingtickets
	 * @param invoiceHeader
	 * @throws ServerArchipelException
	 */
	public void setWeighingTicketsToInvoiced(ArrayList weighingtickets, InvoiceHeader invoiceHeader) throws ServerArchipelException;
	
	/**
	 * Three overloads share the same four leading keys. This one takes one invoice date; the
	 * others take a from/until range with either an excluded-ID list or a single boolean.
	 * getOldNotInvoicedTickets instead takes a cutoff date and a minimum age in days.
	 */
	public ArrayList getNotInvoicedTickets(long customerID, long statusID, boolean soil, long invoiceBUID, Date invoiceDate, boolean retrieveCorrectedTickets) throws ServerArchipelException;

	public ArrayList getNotInvoicedTickets(long customerID, long statusID, boolean soil, long invoiceBUID, Date from, Date until, boolean retrieveCorrectedTickets, ArrayList excludedIDs) throws ServerArchipelException;

	public ArrayList getOldNotInvoicedTickets(long customerID, long statusID, boolean soil, long invoiceBUID, Date beforeDate, int minNumberDaysOld) throws ServerArchipelException;

	public ArrayList getNotInvoicedTickets(long customerID, long statusID, boolean soil, long invoiceBUID, Date from, Date until, boolean excludingCorrectedTickets) throws ServerArchipelException;
	
	public ArrayList getOutstandingTickets(long customerID, long productID) throws ServerArchipelException;

	public ArrayList getOutstandingNotInvoicedTickets(long customerID, long productID) throws ServerArchipelException;
	
	/**
	 * Transfer tickets have their own invoicing call, with the same parameters as
	 * setWeighingTicketsToInvoiced.
	 */
	public void setTransferWeighingTicketsToInvoiced(ArrayList weighingtickets, InvoiceHeader invoiceHeader) throws ServerArchipelException;
	
	public boolean isTransferTicket(long weighingTicketID) throws ServerArchipelException;
	
	public WeighingTicketLine existOrCreateWeighingTicketAndLine(WeighingTicketLine weighingTicketLine) throws ServerArchipelException;
	
	public List<WeightInfo> getWeightsForExchangeCart(long exchangeCartID) throws ServerArchipelException;
	
	public void exportToSaperionPDFArchiving(SendReportsFromServer sendReports, long plantID, ProcessSaperionPDFArchiving process) throws ServerArchipelException;

	@Override
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Takes a primitive array of IDs rather than a list.
	 */
	public void cancelWeighingTickets(long[] weighingTicketsIDs) throws ServerArchipelException;
	
	public String getDeliveryNoteNumber(long documentNr) throws ServerArchipelException;

	/**
	 * Function to load details from delivery and/or collection to a weighing ticket
	 * @param weighingTicket
	 * @throws ServerArchipelException
	 */
	public void loadDetailsForMaintain(WeighingTicket weighingTicket) throws ServerArchipelException; 
	
	public boolean existsNotInvoicedWeighingTicket(long customerID, long productID, java.sql.Date maxDate, int interval) throws ServerArchipelException;
}

package obvatia.dal.delivery;

import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTODouble;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * All access to the database regarding the lines of the weighing tickets.
 */
public interface IPDWeighingTicketLine extends IPersistenceDelegate<WeighingTicketLine> {

	/**
	 * All lines of the weighing ticket.
	 */
	public ArrayList loadAll(long weighingTicketID) throws ServerArchipelException;

	/**
	 * Weight of the clean return weighed in the container, as a DTODouble (value and ID).
	 */
	public DTODouble getCleanReturnWeight(long containerID) throws ServerArchipelException;

	/**
	 * The weighing ticket line with the fields the CSV export needs.
	 */
	public WeighingTicketLine getWeighingTicketLineForCSVExport(long weighingTicketLineID) throws ServerArchipelException;

	/**
	 * Lines of the customer's tickets with the status not invoiced yet up to the invoice date;
	 * soil tickets or clean tickets.
	 */
	public ArrayList getLinesToInvoice(long customerID, long statusID, boolean soilTicket, long businessUnitID,
			Date invoiceDate) throws ServerArchipelException;

	/**
	 * Loads the lines to invoice into the given tickets, limited to the customer activities when
	 * given, with the weighing categories per customer already loaded.
	 */
	public void fillLinesToInvoice(ArrayList weighingTickets, ArrayList customerActivities,
			ArrayList<?> weighingCategoriesPerCustomer) throws ServerArchipelException;
}

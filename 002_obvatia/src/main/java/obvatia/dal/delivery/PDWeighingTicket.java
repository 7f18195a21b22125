package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.delivery.WeightInfo;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the weighing tickets (table WEIGHINGTICKET) with their lines
 * (WEIGHINGTICKETLINE). The status of a ticket has status type WN: 10 new, 20 in progress,
 * 30 processed (ready to invoice), 40 cancelled. A ticket is invoiced when INVOICEHEADER_ID is
 * filled. The ticket number is the next value of the sequence SEQ_WEIGHINGTICKET_&lt;code of the
 * process business unit&gt; (created with the business unit), or one more than the highest number of
 * the business unit when it has none.
 */
@Repository
public class PDWeighingTicket extends AbsDeliveryPD<WeighingTicket> implements IPDWeighingTicket {

	/** Status type of the weighing tickets. */
	public static final String STATUS_TYPE = "WN";

	/**
	 * The leading and trailing spaces matter: callers concatenate this directly after "and" and
	 * before "and" or "order by".
	 */
	private static final String NOT_CANCELLED = " T.STATUS_ID not in (select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'WN' and S.CODE = '40') ";

	private IPDWeighingTicketLine pdWeighingTicketLine;

	public PDWeighingTicket() {
		// The order of these columns fixes the order of values() and the row indexes read in
		// fill(), which start at row[1].
		super("WEIGHINGTICKET", "TICKETNUMBER", "CUSTOMER_ID", "DELIVERYDATE", "WEIGHINGDATE", "ORIGIN", "PROCESSBUSINESSUNIT_ID",
				"INVOICEBUSINESSUNIT_ID", "SOILTICKET", "STATUS_ID", "CANCELTIMESTAMP", "CANCELSYSTEMUSER_ID");
	}

	/**
	 * Looked up on first use and then kept. The line delegate looks this delegate up the same way,
	 * so each refers to the other.
	 */
	private IPDWeighingTicketLine lines() {
		if (pdWeighingTicketLine == null) {
			pdWeighingTicketLine = obvatia.bl.Main.getBean(IPDWeighingTicketLine.class);
		}
		return pdWeighingTicketLine;
	}

	@Override
	protected WeighingTicket newObject() {
		return new WeighingTicket();
	}

	@Override
	protected Object[] values(WeighingTicket wt) {
		return new Object[] { Long.valueOf(wt.getTicketNumber()), ref(wt.getCustomer()), wt.getDeliveryDate(), wt.getWeighingDate(),
				Integer.valueOf(wt.getOrigin()), ref(wt.getProcessBU()), ref(wt.getInvoiceBU()), yn(wt.isSoilTicket()), ref(wt.getStatus()),
				wt.getCancelTimestamp(), ref(wt.getCancelSystemUserID()) };
	}

	@Override
	protected void fill(Object[] row, WeighingTicket wt) {
		wt.setTicketNumber(asLong(row[1]));
		wt.setCustomer(row[2] == null ? null : new Customer(asLong(row[2])));
		wt.setDeliveryDate(asDate(row[3]));
		wt.setWeighingDate(asDate(row[4]));
		wt.setOrigin(asInt(row[5]));
		wt.setProcessBU(row[6] == null ? null : new BusinessUnit(asLong(row[6])));
		wt.setInvoiceBU(row[7] == null ? null : new BusinessUnit(asLong(row[7])));
		wt.setSoilTicket(flag(row[8]));
		wt.setStatus(row[9] == null ? null : new Status(asLong(row[9])));
		wt.setCancelTimestamp(asTimestamp(row[10]));
		// A negative user ID is read as 0.
		wt.setCancelSystemUserID(Math.max(asLong(row[11]), 0L));
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Criteria on customerNumber become a subquery, so they can filter and sort on the
		// customer number without a join.
		if (property.equalsIgnoreCase("customerNumber")) {
			return "(select C.CUSTOMERNUMBER from CUSTOMER C where C.CUSTOMER_ID = T.CUSTOMER_ID)";
		}
		if (property.equalsIgnoreCase("customer")) {
			return "T.CUSTOMER_ID";
		}
		if (property.equalsIgnoreCase("processBU")) {
			return "T.PROCESSBUSINESSUNIT_ID";
		}
		if (property.equalsIgnoreCase("invoiceBU")) {
			return "T.INVOICEBUSINESSUNIT_ID";
		}
		if (property.equalsIgnoreCase("status")) {
			return "T.STATUS_ID";
		}
		return super.getDBColumnByProperty(property);
	}

	/**
	 * A new ticket without number gets the next number of its process business unit; without
	 * status it is new (WN 10).
	 */
	@Override
	protected void actionsBeforeCreatePO(WeighingTicket wt) throws ServerArchipelException {
		// The number is assigned before the insert. A status code 10 unknown to STATUS gives
		// status ID -1.
		if (wt.getTicketNumber() <= 0) {
			wt.setTicketNumber(nextTicketNumber(wt.getProcessBU()));
		}
		if (wt.getStatus() == null || wt.getStatus().getID() <= 0) {
			wt.setStatus(new Status(statusID("10")));
		}
		if (wt.getWeighingDate() == null) {
			// The round trip through toString() drops the time of day, so today's weighing date is
			// midnight local time.
			wt.setWeighingDate(Date.valueOf(new Date(System.currentTimeMillis()).toString()));
		}
	}

	/** The lines of a removed ticket go with it. */
	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		// The lines are deleted first so no line is left pointing at the removed ticket.
		update("delete from WEIGHINGTICKETLINE where WEIGHINGTICKET_ID = ?", id);
	}

	private long nextTicketNumber(BusinessUnit bu) throws ServerArchipelException {
		// The code becomes part of a sequence name, so only letters, digits and underscores are
		// accepted. With no unit, no code, another code or no such sequence, the number is the
		// unit's highest plus one. For example, highest 57 gives 58, and no tickets give 1.
		// Tickets without a unit are counted together through -1.
		String code = bu == null ? null : (String) one("select CODE from BUSINESSUNIT where BUSINESSUNIT_ID = ?", ref(bu));
		String sequence = "SEQ_WEIGHINGTICKET_" + code;
		if (code != null && code.matches("[A-Za-z0-9_]+") && existsSequence(sequence)) {
			return getSequenceNextVal(sequence);
		}
		long last = oneLong("select max(TICKETNUMBER) from WEIGHINGTICKET where coalesce(PROCESSBUSINESSUNIT_ID, -1) = ?",
				bu == null ? -1L : bu.getID());
		return Math.max(last, 0L) + 1;
	}

	/** ID of the weighing ticket status of the code, -1 when unknown. */
	private long statusID(String code) throws ServerArchipelException {
		return oneLong("select STATUS_ID from STATUS where STATUSTYPE = ? and CODE = ?", STATUS_TYPE, code);
	}

	@Override
	public void loadDetails(WeighingTicket wt) throws ServerArchipelException {
		wt.setWeighingTicketLines(lines().loadAll(wt.getID()));
	}

	/** The tickets of the criteria whose status code is in the codes and origin in the origins (null or empty: all). */
	private ArrayList<WeighingTicket> filtered(SelectionCriteria sc, ArrayList possibleStatuses, ArrayList possibleOrigins)
			throws ServerArchipelException {
		ArrayList<WeighingTicket> result = new ArrayList<WeighingTicket>();
		for (WeighingTicket wt : getCollection(sc)) {
			// One query per ticket. The code and type are set on the status so callers can read
			// them.
			String code = wt.getStatus() == null ? null
					: (String) one("select CODE from STATUS where STATUS_ID = ?", Long.valueOf(wt.getStatus().getID()));
			if (wt.getStatus() != null) {
				wt.getStatus().setCode(code);
				wt.getStatus().setStatusType(STATUS_TYPE);
			}
			// The status code is compared after it is set, so a ticket without status passes only
			// when no statuses are given.
			if (contains(possibleStatuses, code) && contains(possibleOrigins, Integer.valueOf(wt.getOrigin()))) {
				result.add(wt);
			}
		}
		return result;
	}

	/**
	 * Values are compared by their trimmed string form. An Integer 30 matches "30", and a Status
	 * is compared by its code; nulls never match.
	 */
	private static boolean contains(List<?> possible, Object value) {
		if (possible == null || possible.isEmpty()) {
			return true;
		}
		for (Object o : possible) {
			Object v = o instanceof Status ? ((Status) o).getCode() : o;
			if (v != null && value != null && String.valueOf(v).trim().equals(String.valueOf(value).trim())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public ArrayList getCollectionForSearchField(CallbackObject callback, SelectionCriteria sc, ArrayList foundSearchFields,
			ArrayList foundSearchValues) throws ServerArchipelException {
		// The search fields serve as the allowed status codes and the search values as the allowed
		// origins.
		return filtered(sc, foundSearchFields, foundSearchValues);
	}

	@Override
	public ArrayList getCollectionForTSSearchField(SelectionCriteria sc, ArrayList foundSearchFields) throws ServerArchipelException {
		return filtered(sc, foundSearchFields, null);
	}

	@Override
	public boolean isTicketInvoiced(long weighingTicketID) throws ServerArchipelException {
		return exists("select 1 from WEIGHINGTICKET where WEIGHINGTICKET_ID = ? and INVOICEHEADER_ID is not null", weighingTicketID);
	}

	/**
	 * True when another ticket than the correction ticket already corrects the ticket (or, with the
	 * flag, the delivery note).
	 */
	@Override
	public boolean isTicketAlreadyCorrected(long weighingTicketID, long correctionTicketID, boolean forDeliveryNote)
			throws ServerArchipelException {
		// The column name comes from one of two constants. The correction ticket itself is left
		// out so it does not count as a second correction, and cancelled tickets never count.
		return exists("select 1 from WEIGHINGTICKET T where T." + (forDeliveryNote ? "CORRECTEDPACKINGNOTE_ID" : "CORRECTEDWEIGHINGTICKET_ID")
				+ " = ? and T.WEIGHINGTICKET_ID <> ? and" + NOT_CANCELLED, weighingTicketID, correctionTicketID);
	}

	/**
	 * The tickets weighed up to the date of the chosen kinds (soil, clean) and statuses
	 * (processed, in progress or new, cancelled), of the units of the session's plant.
	 */
	@Override
	public ArrayList<WeighingTicket> getCollectionForCleanUp(boolean soil, boolean clean, boolean processed, boolean inProgress,
			boolean cancelled, Date todate) throws ServerArchipelException {
		// In progress covers both new (10) and in progress (20).
		ArrayList<String> codes = new ArrayList<String>();
		if (processed) {
			codes.add("30");
		}
		if (inProgress) {
			codes.add("10");
			codes.add("20");
		}
		if (cancelled) {
			codes.add("40");
		}
		// With no status asked, nothing is returned and no query runs.
		if (codes.isEmpty()) {
			return new ArrayList<WeighingTicket>();
		}
		List<Object> values = new ArrayList<Object>();
		// Bound in placeholder order: date, plant, then the status codes.
		values.add(todate);
		values.add(getSession().getCurrentBusinessUnit().getPlant().getID());
		// soil or clean tickets only when exactly one of them is asked; both or neither: all tickets
		String kind = soil == clean ? "" : " and T.SOILTICKET = '" + (soil ? "Y" : "N") + "'";
		values.addAll(codes);
		return list("where T.WEIGHINGDATE <= ? and T.PROCESSBUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?)"
				+ kind + " and T.STATUS_ID in (select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'WN' "
				+ "and S.CODE in (" + in(codes) + ")) order by T.TICKETNUMBER", values.toArray());
	}

	/**
	 * The tickets of the criteria that are neither cancelled nor invoiced; with the flag only those
	 * whose lines weigh nothing net.
	 */
	@Override
	public List<WeighingTicket> getCollectionForCancel(SelectionCriteria sc, boolean onlyZeroWeights) throws ServerArchipelException {
		ArrayList<WeighingTicket> result = new ArrayList<WeighingTicket>();
		// The cancelled ID is looked up once. Each remaining ticket costs one more query for the
		// invoice check.
		long cancelledID = statusID("40");
		for (WeighingTicket wt : getCollection(sc)) {
			if ((wt.getStatus() != null && wt.getStatus().getID() == cancelledID) || isTicketInvoiced(wt.getID())) {
				continue;
			}
			// Net zero means gross minus tare sums to 0 over all lines, so lines that offset each
			// other also qualify.
			if (onlyZeroWeights && oneDouble("select sum(GROSSWEIGHT - TAREWEIGHT) from WEIGHINGTICKETLINE where WEIGHINGTICKET_ID = ?",
					wt.getID()) != 0d) {
				continue;
			}
			result.add(wt);
		}
		return result;
	}

	/** The tickets of the criteria that are not cancelled, with their lines. */
	@Override
	public ArrayList getCollectionForReprint(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<WeighingTicket> result = new ArrayList<WeighingTicket>();
		long cancelledID = statusID("40");
		for (WeighingTicket wt : getCollection(sc)) {
			// A ticket without status counts as not cancelled.
			if (wt.getStatus() == null || wt.getStatus().getID() != cancelledID) {
				loadDetails(wt);
				result.add(wt);
			}
		}
		return result;
	}

	/**
	 * Takes persistent objects (their ID) or numbers; other entries are skipped, and null gives an
	 * empty list.
	 */
	private static ArrayList<Long> idsOf(ArrayList objects) {
		ArrayList<Long> ids = new ArrayList<Long>();
		if (objects != null) {
			for (Object o : objects) {
				if (o instanceof PersistentObject) {
					ids.add(Long.valueOf(((PersistentObject) o).getID()));
				} else if (o instanceof Number) {
					ids.add(Long.valueOf(((Number) o).longValue()));
				}
			}
		}
		return ids;
	}

	@Override
	public void setWeighingTicketsToInvoiced(ArrayList weighingtickets, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		for (Long id : idsOf(weighingtickets)) {
			update("update WEIGHINGTICKET set INVOICEHEADER_ID = ? where WEIGHINGTICKET_ID = ?", ref(invoiceHeader), id);
		}
	}

	@Override
	public void setTransferWeighingTicketsToInvoiced(ArrayList weighingtickets, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		for (Long id : idsOf(weighingtickets)) {
			// Only the transfer header is set; INVOICEHEADER_ID stays empty, so isTicketInvoiced
			// still answers false.
			update("update WEIGHINGTICKET set TRANSFERINVOICEHEADER_ID = ? where WEIGHINGTICKET_ID = ?", ref(invoiceHeader), id);
		}
	}

	@Override
	public boolean isTransferTicket(long weighingTicketID) throws ServerArchipelException {
		return exists("select 1 from WEIGHINGTICKET where WEIGHINGTICKET_ID = ? and TRANSFERTICKET = 'Y'", weighingTicketID);
	}

	/**
	 * Not invoiced tickets of the customer (the callers pass customer, status, soil flag, invoice
	 * business unit (-1: any), from and until weighing date (null: open)), with their lines.
	 */
	private ArrayList<WeighingTicket> notInvoiced(long customerID, long statusID, boolean soil, long invoiceBUID, Date from, Date until,
			boolean excludingCorrected, List<?> excludedIDs) throws ServerArchipelException {
		// Each optional clause adds its value right after itself, keeping the values in
		// placeholder order.
		List<Object> values = new ArrayList<Object>();
		StringBuilder where = new StringBuilder("where T.INVOICEHEADER_ID is null and T.CUSTOMER_ID = ? and T.SOILTICKET = ?");
		values.add(customerID);
		values.add(yn(soil));
		// A status of 0 or less means any status.
		if (statusID > 0) {
			where.append(" and T.STATUS_ID = ?");
			values.add(statusID);
		}
		// A ticket without an invoice unit is matched on its process unit.
		if (invoiceBUID > 0) {
			where.append(" and coalesce(T.INVOICEBUSINESSUNIT_ID, T.PROCESSBUSINESSUNIT_ID) = ?");
			values.add(invoiceBUID);
		}
		if (from != null) {
			where.append(" and T.WEIGHINGDATE >= ?");
			values.add(from);
		}
		if (until != null) {
			where.append(" and T.WEIGHINGDATE <= ?");
			values.add(until);
		}
		// A ticket counts as corrected when any other ticket, cancelled or not, names it as
		// corrected.
		if (excludingCorrected) {
			where.append(" and not exists (select 1 from WEIGHINGTICKET C where C.CORRECTEDWEIGHINGTICKET_ID = T.WEIGHINGTICKET_ID)");
		}
		// Copied because idsOf takes an ArrayList.
		ArrayList<Long> excluded = idsOf(excludedIDs == null ? null : new ArrayList<Object>(excludedIDs));
		if (!excluded.isEmpty()) {
			where.append(" and T.WEIGHINGTICKET_ID not in (").append(in(excluded)).append(")");
			values.addAll(excluded);
		}
		ArrayList<WeighingTicket> tickets = list(where + " order by T.WEIGHINGDATE, T.TICKETNUMBER", values.toArray());
		for (WeighingTicket wt : tickets) {
			loadDetails(wt);
		}
		return tickets;
	}

	@Override
	public ArrayList getNotInvoicedTickets(long customerID, long statusID, boolean soil, long invoiceBUID, Date invoiceDate,
			boolean retrieveCorrectedTickets) throws ServerArchipelException {
		// The flag is inverted here. The invoice date is the upper bound, and there is no lower
		// bound.
		return notInvoiced(customerID, statusID, soil, invoiceBUID, null, invoiceDate, !retrieveCorrectedTickets, null);
	}

	@Override
	public ArrayList getNotInvoicedTickets(long customerID, long statusID, boolean soil, long invoiceBUID, Date from, Date until,
			boolean retrieveCorrectedTickets, ArrayList excludedIDs) throws ServerArchipelException {
		return notInvoiced(customerID, statusID, soil, invoiceBUID, from, until, !retrieveCorrectedTickets, excludedIDs);
	}

	@Override
	public ArrayList getNotInvoicedTickets(long customerID, long statusID, boolean soil, long invoiceBUID, Date from, Date until,
			boolean excludingCorrectedTickets) throws ServerArchipelException {
		// Unlike the other overloads, this flag is passed as is: true excludes the corrected
		// tickets.
		return notInvoiced(customerID, statusID, soil, invoiceBUID, from, until, excludingCorrectedTickets, null);
	}

	/** Not invoiced tickets weighed before the date and at least the number of days old. */
	@Override
	public ArrayList getOldNotInvoicedTickets(long customerID, long statusID, boolean soil, long invoiceBUID, Date beforeDate,
			int minNumberDaysOld) throws ServerArchipelException {
		// The long factor keeps the days times milliseconds from overflowing an int. The earlier
		// of the two limits wins, and one day is taken off beforeDate so that day itself is
		// excluded. For example, 30 days with beforeDate 10 days ahead gives 30 days ago, with the
		// time dropped.
		long limit = System.currentTimeMillis() - minNumberDaysOld * 86400000L;
		Date until = new Date(Math.min(limit, beforeDate == null ? limit : beforeDate.getTime() - 86400000L));
		return notInvoiced(customerID, statusID, soil, invoiceBUID, null, Date.valueOf(until.toString()), false, null);
	}

	/** Not cancelled, not invoiced tickets of the customer processed in the business unit. */
	@Override
	public ArrayList getOutstandingTickets(long customerID, long businessUnitID) throws ServerArchipelException {
		// Relies on the spaces around NOT_CANCELLED to separate "and" and "order by".
		return list("where T.CUSTOMER_ID = ? and T.PROCESSBUSINESSUNIT_ID = ? and T.INVOICEHEADER_ID is null and" + NOT_CANCELLED
				+ "order by T.TICKETNUMBER", customerID, businessUnitID);
	}

	/** Processed (WN 30), not invoiced tickets of the customer processed in the business unit. */
	@Override
	public ArrayList getOutstandingNotInvoicedTickets(long customerID, long businessUnitID) throws ServerArchipelException {
		return list("where T.CUSTOMER_ID = ? and T.PROCESSBUSINESSUNIT_ID = ? and T.INVOICEHEADER_ID is null and T.STATUS_ID = ? "
				+ "order by T.TICKETNUMBER", customerID, businessUnitID, statusID("30"));
	}

	/**
	 * The line on the open (new or in progress) ticket of the customer of the same kind, weighing
	 * date and process business unit; the ticket is created when there is none. Returns the created
	 * line with its ticket.
	 */
	@Override
	public WeighingTicketLine existOrCreateWeighingTicketAndLine(WeighingTicketLine line) throws ServerArchipelException {
		// A ticket that already has an ID is used as is. Otherwise the oldest open ticket of the
		// same customer, kind, date and unit is reused, or the given ticket is created.
		WeighingTicket wt = line.getWeighingTicket();
		if (wt == null || wt.getID() <= 0) {
			WeighingTicket model = wt == null ? new WeighingTicket() : wt;
			Date weighingDate = model.getWeighingDate() == null ? Date.valueOf(new Date(System.currentTimeMillis()).toString())
					: model.getWeighingDate();
			WeighingTicket open = first("where T.CUSTOMER_ID = ? and T.SOILTICKET = ? and T.WEIGHINGDATE = ? and coalesce(T.PROCESSBUSINESSUNIT_ID, -1) = ? "
					+ "and T.STATUS_ID in (select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'WN' and S.CODE in ('10', '20')) "
					+ "order by T.WEIGHINGTICKET_ID", ref(model.getCustomer()), yn(model.isSoilTicket()), weighingDate,
					model.getProcessBU() == null ? -1L : model.getProcessBU().getID());
			if (open == null) {
				model.setWeighingDate(weighingDate);
				create(model);
				open = model;
			}
			line.setWeighingTicket(open);
			wt = open;
		}
		// The line is created only now, when its ticket has an ID.
		line.setID(lines().create(line));
		wt.getWeighingTicketLines().add(line);
		return line;
	}

	/** Gross and tare weights of the lines weighed in the exchange cart's container (or the container). */
	@Override
	public List<WeightInfo> getWeightsForExchangeCart(long exchangeCartID) throws ServerArchipelException {
		List<WeightInfo> weights = new ArrayList<WeightInfo>();
		// The ID is matched both as a container and as an exchange cart.
		for (Object[] row : rows("select L.GROSSWEIGHT, L.TAREWEIGHT from WEIGHINGTICKETLINE L where L.CONTAINER_ID = ? "
				+ "or L.CONTAINER_ID in (select E.CONTAINER_ID from EXCHANGECART E where E.EXCHANGECART_ID = ?) order by L.WEIGHINGTICKETLINE_ID",
				exchangeCartID, exchangeCartID)) {
			WeightInfo info = new WeightInfo();
			info.setGrossWeight(asDouble(row[0]));
			info.setTareWeight(asDouble(row[1]));
			weights.add(info);
		}
		return weights;
	}

	/** Marks the processed tickets of the plant's business units as archived. */
	@Override
	public void exportToSaperionPDFArchiving(SendReportsFromServer sendReports, long plantID, ProcessSaperionPDFArchiving process)
			throws ServerArchipelException {
		// Only processed (30) tickets are marked; null ARCHIVED counts as not archived.
		update("update WEIGHINGTICKET set ARCHIVED = 1 where coalesce(ARCHIVED, 0) = 0 and STATUS_ID = ? and PROCESSBUSINESSUNIT_ID in "
				+ "(select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?)", statusID("30"), plantID);
	}

	@Override
	public ArrayList dynamicGetCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	/** Cancels (WN 40) the tickets that are not invoiced, with the cancelling user and time. */
	@Override
	public void cancelWeighingTickets(long[] weighingTicketsIDs) throws ServerArchipelException {
		// A null array does nothing.
		if (weighingTicketsIDs == null) {
			return;
		}
		long cancelledID = statusID("40");
		Timestamp now = new Timestamp(System.currentTimeMillis());
		for (long id : weighingTicketsIDs) {
			// The invoice condition leaves invoiced tickets unchanged. All tickets share one time,
			// and the cancelling user is also the last modifier.
			update("update WEIGHINGTICKET set STATUS_ID = ?, CANCELSYSTEMUSER_ID = ?, CANCELTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "where WEIGHINGTICKET_ID = ? and INVOICEHEADER_ID is null", cancelledID, getSysUserID(), now, getSysUserID(), now, id);
		}
	}

	/** The note number of the delivery note with the document number (its ID), empty when none. */
	@Override
	public String getDeliveryNoteNumber(long documentNr) throws ServerArchipelException {
		// The document number is a PACKINGNOTE_ID.
		Object number = one("select NOTENUMBER from PACKINGNOTE where PACKINGNOTE_ID = ?", documentNr);
		return number == null ? "" : String.valueOf(asLong(number));
	}

	@Override
	public void loadDetailsForMaintain(WeighingTicket weighingTicket) throws ServerArchipelException {
		load(weighingTicket);
		if (weighingTicket.getStatus() != null) {
			weighingTicket.getStatus().setCode((String) one("select CODE from STATUS where STATUS_ID = ?", ref(weighingTicket.getStatus())));
		}
	}

	/**
	 * True when the customer has a not cancelled, not invoiced ticket weighed up to the date with a
	 * line of the weighing category (any category when not given).
	 */
	@Override
	public boolean existsNotInvoicedWeighingTicket(long customerID, long weighingCategoryID, Date maxDate, int interval)
			throws ServerArchipelException {
		// A weighing category of 0 or less accepts any ticket.
		return exists("select 1 from WEIGHINGTICKET T where T.CUSTOMER_ID = ? and T.INVOICEHEADER_ID is null and T.WEIGHINGDATE <= ? and"
				+ NOT_CANCELLED + "and (? <= 0 or exists (select 1 from WEIGHINGTICKETLINE L where L.WEIGHINGTICKET_ID = T.WEIGHINGTICKET_ID "
				+ "and L.WEIGHINGCATEGORY_ID = ?))", customerID, maxDate, weighingCategoryID, weighingCategoryID);
	}
}

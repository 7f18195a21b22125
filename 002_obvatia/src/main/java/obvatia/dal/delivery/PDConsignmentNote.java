package obvatia.dal.delivery;

import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.ConsignmentNote;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the consignment notes (table CONSIGNMENTNOTE): the delivery notes of a
 * customer's route stop on a delivery date gathered on one note (PACKINGNOTE.CONSIGNMENTNOTE_ID).
 * The note number is one more than the highest; STATUS is 0 for a valid and 1 for a cancelled
 * note, EMAILSTATUS 0 until the note is mailed to the customer.
 */
@Repository
public class PDConsignmentNote extends AbsDeliveryPD<ConsignmentNote> implements IPDConsignmentNote {

	/**
	 * A STATUS of null counts as valid, the same as 0; cancelled notes (1) are left out of every
	 * query that appends this.
	 */
	private static final String VALID = " coalesce(T.STATUS, 0) = 0 ";

	/** The note has a delivery note of a process business unit with the code in the bound range (bound four times; empty: any). */
	private static final String OF_BU_RANGE = " (coalesce(length(cast(? as VARCHAR2(100))), 0) = 0 or exists (select 1 from PACKINGNOTE PN join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = "
			+ "PN.PROCESSBUSINESSUNIT_ID where PN.CONSIGNMENTNOTE_ID = T.CONSIGNMENTNOTE_ID and BU.CODE >= ?)) and (coalesce(length(cast(? as VARCHAR2(100))), 0) = 0 or exists (select 1 "
			+ "from PACKINGNOTE PN join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID where PN.CONSIGNMENTNOTE_ID = T.CONSIGNMENTNOTE_ID "
			+ "and BU.CODE <= ?)) ";

	public PDConsignmentNote() {
		// The column order here must match the order of values() and the row indexes read in
		// fill(), where the first column is r[1].
		super("CONSIGNMENTNOTE", "CONSIGNMENTNOTENUMBER", "CUSTOMER_ID", "ROUTE_ID", "ROUTESTOP_ID", "DELIVERYDATE", "STATUS_ID", "EXTERNALORDERNUMBER");
	}

	@Override
	protected ConsignmentNote newObject() {
		return new ConsignmentNote();
	}

	@Override
	protected Object[] values(ConsignmentNote n) {
		return new Object[] { Long.valueOf(n.getNoteNumber()), ref(n.getCustomer()), ref(n.getRoute()), ref(n.getRouteStop()), n.getDeliveryDate(),
				ref(n.getStatus()), n.getExternalOrderNumber() };
	}

	@Override
	protected void fill(Object[] r, ConsignmentNote n) {
		// A negative stored number is read as 0.
		n.setNoteNumber(Math.max(asLong(r[1]), 0L));
		n.setCustomer(r[2] == null ? null : new Customer(asLong(r[2])));
		n.setRoute(r[3] == null ? null : new Route(asLong(r[3])));
		n.setRouteStop(r[4] == null ? null : new RouteStop(asLong(r[4])));
		n.setDeliveryDate(asDate(r[5]));
		n.setStatus(r[6] == null ? null : new Status(asLong(r[6])));
		n.setExternalOrderNumber(asString(r[7]));
	}

	/** A new note without number gets one more than the highest note number. */
	@Override
	protected void actionsBeforeCreatePO(ConsignmentNote n) throws ServerArchipelException {
		// Only a note with a number of 0 or less is numbered here; a number set by the caller is
		// kept.
		if (n.getNoteNumber() <= 0) {
			// The maximum also counts cancelled notes, so their numbers are not given out again.
			// For example, with the highest number 41 the new note gets 42. Math.max keeps the
			// result at 1 or more.
			n.setNoteNumber(Math.max(oneLong("select max(CONSIGNMENTNOTENUMBER) from CONSIGNMENTNOTE"), 0L) + 1);
		}
	}

	/** The delivery notes of the new note are linked to it. */
	@Override
	protected void actionsAfterCreatePO(ConsignmentNote n) throws ServerArchipelException {
		// This runs after the insert, so n.getID() holds the new key. A delivery note already on
		// another consignment note is moved to this one.
		for (PackingNote pn : n.getPackingNotes()) {
			update("update PACKINGNOTE set CONSIGNMENTNOTE_ID = ? where PACKINGNOTE_ID = ?", n.getID(), pn.getID());
		}
	}

	/** The delivery notes on the consignment note. */
	@Override
	public void loadDetails(ConsignmentNote n) throws ServerArchipelException {
		ArrayList<PackingNote> notes = new ArrayList<PackingNote>();
		// The PackingNote objects carry only their ID, in ascending ID order; none of their other
		// fields are loaded.
		for (Long id : ids("select PACKINGNOTE_ID from PACKINGNOTE where CONSIGNMENTNOTE_ID = ? order by PACKINGNOTE_ID", n.getID())) {
			notes.add(new PackingNote(id.longValue()));
		}
		n.setPackingNotes(notes);
	}

	/**
	 * Runs one extra query per consignment note.
	 */
	private List<ConsignmentNote> withNotes(List<ConsignmentNote> notes) throws ServerArchipelException {
		for (ConsignmentNote n : notes) {
			loadDetails(n);
		}
		return notes;
	}

	@Override
	public List<ConsignmentNote> getConsignmentNotesForCustomerAndDate(Date deliveryDate, long customerId) throws ServerArchipelException {
		return withNotes(list("where T.CUSTOMER_ID = ? and T.DELIVERYDATE = ? and" + VALID + "order by T.CONSIGNMENTNOTENUMBER", customerId, deliveryDate));
	}

	/** The callers pass the range of process business unit codes and the reference (external order number, empty: any). */
	@Override
	public List<ConsignmentNote> getConsignmentNotesForCustomerAndDate(Date deliveryDate, long customerId, String minBU, String maxBU, String reference)
			throws ServerArchipelException {
		// The parameters follow the placeholders: customer and date, then each BU bound twice,
		// then the reference twice. A null or empty value has no length, so its condition is
		// switched off.
		return withNotes(list("where T.CUSTOMER_ID = ? and T.DELIVERYDATE = ? and" + VALID + "and" + OF_BU_RANGE + "and (coalesce(length(cast(? as VARCHAR2(100))), 0) = 0 or "
				+ "T.EXTERNALORDERNUMBER = ?) order by T.CONSIGNMENTNOTENUMBER", customerId, deliveryDate, minBU, minBU, maxBU, maxBU, reference, reference));
	}

	@Override
	public List<ConsignmentNote> getConsignmentNotesForRouteAndDate(Date deliveryDate, long routeId) throws ServerArchipelException {
		return withNotes(list("where T.ROUTE_ID = ? and T.DELIVERYDATE = ? and" + VALID + "order by T.CONSIGNMENTNOTENUMBER", routeId, deliveryDate));
	}

	@Override
	public List<ConsignmentNote> getConsignmentNotesForRouteAndDate(Date deliveryDate, long routeId, String minBU, String maxBU) throws ServerArchipelException {
		return withNotes(list("where T.ROUTE_ID = ? and T.DELIVERYDATE = ? and" + VALID + "and" + OF_BU_RANGE + "order by T.CONSIGNMENTNOTENUMBER", routeId,
				deliveryDate, minBU, minBU, maxBU, maxBU));
	}

	/** Notes of the date on the routes with the numbers in the range. */
	@Override
	public List<ConsignmentNote> getConsignmentNotesForRouteAndDate(Date deliveryDate, int routeFrom, int routeTo, String minBU, String maxBU)
			throws ServerArchipelException {
		// The inner join drops notes without a route. A routeFrom above routeTo matches nothing.
		return withNotes(list("join ROUTE R on R.ROUTE_ID = T.ROUTE_ID where R.ROUTENUMBER between ? and ? and T.DELIVERYDATE = ? and" + VALID + "and"
				+ OF_BU_RANGE + "order by R.ROUTENUMBER, T.CONSIGNMENTNOTENUMBER", routeFrom, routeTo, deliveryDate, minBU, minBU, maxBU, maxBU));
	}

	/** The state (STATUS: 0 valid, 1 cancelled) of the note with the number, -1 when unknown. */
	@Override
	public long getConsignmentStateFroNoteNumber(long consignmentNoteNumber) throws ServerArchipelException {
		// A STATUS of null reads 0. When no note has the number, the null result turns into -1.
		Object state = one("select coalesce(STATUS, 0) from CONSIGNMENTNOTE where CONSIGNMENTNOTENUMBER = ?", consignmentNoteNumber);
		return state == null ? -1L : asLong(state);
	}

	/** The delivery notes leave the cancelled consignment note, so they can go on a new one. */
	@Override
	public void cancelConsignmentNote(long consignmentNoteId) throws ServerArchipelException {
		// Only the links are cleared; this statement writes no STATUS to CONSIGNMENTNOTE.
		update("update PACKINGNOTE set CONSIGNMENTNOTE_ID = null where CONSIGNMENTNOTE_ID = ?", consignmentNoteId);
	}

	@Override
	public ArrayList<ConsignmentNote> getConsignmentNotesForWeb(SelectionCriteria selectionCriteria, long customerId) throws ServerArchipelException {
		ArrayList<ConsignmentNote> result = new ArrayList<ConsignmentNote>();
		for (ConsignmentNote n : getCollection(selectionCriteria)) {
			// The customer is filtered here, after the criteria query, so notes without a customer
			// are dropped. Details are loaded only for the notes kept.
			if (n.getCustomer() != null && n.getCustomer().getID() == customerId) {
				loadDetails(n);
				result.add(n);
			}
		}
		return result;
	}

	/** The valid notes not mailed yet of customers of the plant that get their consignment notes by mail. */
	@Override
	public ArrayList<SendReportsByEmail.POEmailEntity> getConsignmentNotesToBeSendByEmail(long plantID) throws ServerArchipelException {
		ArrayList<SendReportsByEmail.POEmailEntity> result = new ArrayList<SendReportsByEmail.POEmailEntity>();
		// The plant ID is bound twice; 0 or less means any plant. An EMAILSTATUS of null counts as
		// not mailed.
		for (Object[] r : rows("select T.CONSIGNMENTNOTE_ID, T.CONSIGNMENTNOTENUMBER, C.CUSTOMERNUMBER, C.NAME, C.EMAIL from CONSIGNMENTNOTE T join CUSTOMER C on "
				+ "C.CUSTOMER_ID = T.CUSTOMER_ID where" + VALID + "and coalesce(T.EMAILSTATUS, 0) = 0 and C.CONSIGNMENTNOTETOEMAIL = 'Y' and (? <= 0 or "
				+ "exists (select 1 from PACKINGNOTE PN join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID where PN.CONSIGNMENTNOTE_ID = "
				+ "T.CONSIGNMENTNOTE_ID and BU.PLANT_ID = ?)) order by T.CONSIGNMENTNOTENUMBER", plantID, plantID)) {
			String email = asString(r[4]);
			// Customers with a blank address are still returned, with the flag false.
			result.add(new SendReportsByEmail.POEmailEntity(asLong(r[0]), asLong(r[1]), asLong(r[2]), asString(r[3]), 0L, null, email,
					email != null && !email.trim().isEmpty(), 0));
		}
		return result;
	}
}

package obvatia.dal.delivery;

import obvatia.bl.customer.Language;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Builds the rows of the weighing ticket search field table: the tickets of the criteria, limited
 * to the given status codes and origins, with the dates formatted in the user's language.
 */
public class WeighingTicketPDHelper {

	/** Column indexes of a row. */
	public static final int COL_ID = 0;
	public static final int COL_TICKET_NUMBER = 1;
	public static final int COL_CUSTOMER_ID = 2;
	public static final int COL_WEIGHING_DATE = 3;
	public static final int COL_DELIVERY_DATE = 4;
	public static final int COL_STATUS_CODE = 5;
	public static final int COL_ORIGIN = 6;
	public static final int COL_SOIL = 7;

	private final Locale locale;

	/**
	 * Helper building rows in the given language (the default locale when null).
	 */
	public WeighingTicketPDHelper(Language language) {
		// A missing language, or one without a code, falls back to the JVM default locale.
		this.locale = language == null || language.getCode() == null ? Locale.getDefault() : ABSUtil.getLocale(language.getCode());
	}

	/**
	 * One row (Object[], see the COL_ constants) per weighing ticket of the criteria whose status
	 * code is in possibleStatusCodes and whose origin is in possibleOrigins; an empty or null list
	 * does not limit.
	 */
	@SuppressWarnings("rawtypes")
	public ArrayList<Object[]> dynamicGetCollectionForSearchField(SelectionCriteria sc, ArrayList possibleStatusCodes,
			ArrayList possibleOrigins) throws ServerArchipelException {
		IPersistenceDelegate<WeighingTicket> pd = PersistenceDelegate.getPersistenceDelegateByPO(WeighingTicket.class);
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		ArrayList<WeighingTicket> tickets = pd.getCollection(sc);
		// A null result from the delegate gives an empty list, not null.
		if (tickets == null) {
			return rows;
		}
		// Built on each call, so no DateFormat instance is shared between calls.
		DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
		for (WeighingTicket wt : tickets) {
			// A ticket without a status has a null code, which fails any non-empty status list.
			String statusCode = wt.getStatus() == null ? null : wt.getStatus().getCode();
			if (!allowed(possibleStatusCodes, statusCode) || !allowed(possibleOrigins, Integer.valueOf(wt.getOrigin()))) {
				continue;
			}
			// The length 8 is COL_SOIL + 1; adding a column needs a new constant and a longer
			// array.
			Object[] row = new Object[8];
			row[COL_ID] = Long.valueOf(wt.getID());
			row[COL_TICKET_NUMBER] = Long.valueOf(wt.getTicketNumber());
			row[COL_CUSTOMER_ID] = wt.getCustomer() == null ? null : Long.valueOf(wt.getCustomer().getID());
			// A missing date gives an empty string, not null.
			row[COL_WEIGHING_DATE] = wt.getWeighingDate() == null ? "" : dateFormat.format(wt.getWeighingDate());
			row[COL_DELIVERY_DATE] = wt.getDeliveryDate() == null ? "" : dateFormat.format(wt.getDeliveryDate());
			row[COL_STATUS_CODE] = statusCode;
			row[COL_ORIGIN] = Integer.valueOf(wt.getOrigin());
			row[COL_SOIL] = Boolean.valueOf(wt.isSoilTicket());
			rows.add(row);
		}
		return rows;
	}

	/**
	 * True when the list is empty or holds the value (compared as text, so codes given as numbers
	 * or strings both match).
	 */
	@SuppressWarnings("rawtypes")
	private static boolean allowed(ArrayList possible, Object value) {
		// An empty or null list means the field is not filtered.
		if (possible == null || possible.isEmpty()) {
			return true;
		}
		// When the list is not empty, a null value is never allowed.
		if (value == null) {
			return false;
		}
		for (Object o : possible) {
			// Both sides are compared as trimmed text, so Integer 3 matches " 3". Null entries in
			// the list are skipped.
			if (o != null && String.valueOf(o).trim().equals(String.valueOf(value).trim())) {
				return true;
			}
		}
		return false;
	}
}

package obvatia.dal.delivery;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.ExchangeCart;
import obvatia.bl.delivery.ExchangeCartSchedule;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate of the schedules of the exchange carts (table EXCHANGECARTSCHEDULE): the
 * days (DAY_ID 1 = Monday ... 7 = Sunday) on which a cart of the customer is exchanged, each with
 * the delivery scheme (DELIVERYSCHEME: frequency and offset week) it follows.
 */
@Repository
public class PDExchangeCartSchedule extends AbsDeliveryPD<ExchangeCartSchedule> implements IPDExchangeCartSchedule {

	/** The schedule type of the delivery days of a cart, the one the clean count asks for. */
	private static final long DELIVERY_SCHEDULE = 1L;

	public PDExchangeCartSchedule() {
		// The columns follow the order of values(); fill reads them back from row index 1 on, in
		// the same order.
		super("EXCHANGECARTSCHEDULE", "EXCHANGECART_ID", "CUSTOMER_ID", "DAY_ID", "DELIVERYSCHEME_ID");
	}

	@Override
	protected ExchangeCartSchedule newObject() {
		return new ExchangeCartSchedule();
	}

	@Override
	protected Object[] values(ExchangeCartSchedule s) {
		return new Object[] { ref(s.getExchangeCart()), ref(s.getCustomer()), ref(s.getDay()), ref(s.getDeliveryScheme()) };
	}

	@Override
	protected void fill(Object[] row, ExchangeCartSchedule s) {
		// A null column gives a null reference. Otherwise the object carries only its ID.
		s.setExchangeCart(row[1] == null ? null : new ExchangeCart(asLong(row[1])));
		s.setCustomer(row[2] == null ? null : new Customer(asLong(row[2])));
		s.setDay(row[3] == null ? null : new Day(asLong(row[3])));
		// Each row with a scheme costs one more query to read that scheme.
		s.setDeliveryScheme(row[4] == null ? null : scheme(asLong(row[4])));
	}

	/** The delivery scheme with its code, frequency and offset week. */
	private DeliveryScheme scheme(long id) {
		DeliveryScheme ds = new DeliveryScheme(id);
		// A failed read is only logged, so one unreadable scheme does not fail the whole list.
		// Without a row, the scheme carries only its ID.
		try {
			for (Object[] row : rows("select CODE, FREQUENCY, OFFSETWEEK from DELIVERYSCHEME where DELIVERYSCHEME_ID = ?", id)) {
				ds.setCode(asString(row[0]));
				ds.setFrequency(asInt(row[1]));
				ds.setOffsetWeek(asInt(row[2]));
			}
		} catch (ServerArchipelException e) {
			logger.warn("Delivery scheme " + id + " not read: " + e.getMessage());
		}
		return ds;
	}

	@Override
	public List<ExchangeCartSchedule> getSchedulesForExchangeCart(long exchangeCartID) throws ServerArchipelException {
		// Ties on the day are kept in creation order by the schedule's own ID.
		return list("where T.EXCHANGECART_ID = ? order by T.DAY_ID, T.EXCHANGECARTSCHEDULE_ID", exchangeCartID);
	}

	/** The schedules of the cart, or all schedules of the customer when no cart is given. */
	@Override
	public List<ExchangeCartSchedule> getExchangeCartSchedulesCollection(long exchangeCartID, long customerID) throws ServerArchipelException {
		// Each ID is bound twice. A value of 0 or less drops its condition, so with both at 0
		// every schedule is returned.
		return list("where (? <= 0 or T.EXCHANGECART_ID = ?) and (? <= 0 or T.CUSTOMER_ID = ?) order by T.EXCHANGECART_ID, T.DAY_ID",
				exchangeCartID, exchangeCartID, customerID, customerID);
	}

	/** The distinct delivery schemes of the customer's cart schedules on the day. */
	@Override
	public List<DeliveryScheme> getDeliverySchemesForExchangeCartDay(long dayID, long customerID) throws ServerArchipelException {
		List<DeliveryScheme> schemes = new ArrayList<DeliveryScheme>();
		// Schedules without a scheme are left out, and each scheme is listed once.
		for (Long id : ids("select distinct DELIVERYSCHEME_ID from EXCHANGECARTSCHEDULE where DAY_ID = ? and CUSTOMER_ID = ? and "
				+ "DELIVERYSCHEME_ID is not null order by 1", dayID, customerID)) {
			schemes.add(scheme(id.longValue()));
		}
		return schemes;
	}

	@Override
	public boolean isDeliverySchemeInUseForExchangeCart(long deliverySchemeID, long customerID) throws ServerArchipelException {
		// A customer of 0 or less checks the scheme against all customers.
		return exists("select 1 from EXCHANGECARTSCHEDULE where DELIVERYSCHEME_ID = ? and (? <= 0 or CUSTOMER_ID = ?)", deliverySchemeID,
				customerID, customerID);
	}

	/**
	 * The delivery scheme of the container's cart of the customer on the delivery day; the schedule
	 * type above 0 limits to that scheme. Null when the cart is not scheduled that day.
	 */
	@Override
	public DeliveryScheme getDeliveryScheme(long containerID, long customerID, long deliveryDayID, long scheduleType)
			throws ServerArchipelException {
		// the schedules of a cart are its delivery days (schedule type 1); no other type has a scheme
		if (scheduleType > 0 && scheduleType != DELIVERY_SCHEDULE) {
			return null;
		}
		// When several schedules match, min picks the lowest scheme ID.
		long id = oneLong("select min(S.DELIVERYSCHEME_ID) from EXCHANGECARTSCHEDULE S join EXCHANGECART E on E.EXCHANGECART_ID = "
				+ "S.EXCHANGECART_ID where E.CONTAINER_ID = ? and S.CUSTOMER_ID = ? and S.DAY_ID = ?",
				containerID, customerID, deliveryDayID);
		// Only an ID above 0 is read; anything else means no schedule and gives null.
		return id > 0 ? scheme(id) : null;
	}
}

package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.MethodObject;
import obvatia.dal.delivery.IPDExchangeCart;
import obvatia.dal.delivery.IPDExchangeCartReplacement;
import obvatia.dal.delivery.IPDExchangeCartSchedule;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Checks on exchange carts before they are scanned, returned clean, replaced or swapped back.
 * A failed check throws a ServerArchipelException with the message for the user.
 */
@Service
@Scope("prototype")
public class ValidateExchangeCart extends GenericService implements MethodObject {

	/** Replacement types of ExchangeCartReplacement. */
	private static final int REPLACEMENT = 1;
	/**
	 * Substitute links are tried before replacement links when a container's cart is looked up, so
	 * a container with both resolves through its substitute link.
	 */
	private static final int SUBSTITUTE = 2;

	/** Results of {@link #validateExchangeCartFromDeliveryNote(PackingNote, Container)}. */
	public static final int VALID = 0;
	/**
	 * Customer is checked before distribution point, so a cart that differs in both gives
	 * OTHER_CUSTOMER.
	 */
	public static final int NO_EXCHANGE_CART = 1;
	public static final int OTHER_CUSTOMER = 2;
	public static final int OTHER_DISTRIBUTION_POINT = 3;

	private IPDExchangeCart pdExchangeCart;
	private IPDExchangeCartReplacement pdExchangeCartReplacement;
	private IPDExchangeCartSchedule pdExchangeCartSchedule;

	/**
	 * The container must be (or replace) an exchange cart that has a schedule; for a pick-up the
	 * weekday of the date must be a scheduled day.
	 */
	public void validateExchangeCart(long containerID, Date date, String dialogName) throws ServerArchipelException {
		// Also finds the cart a replacing or substituting container stands for, so the schedule
		// checked below is that cart's schedule.
		ExchangeCart cart = findExchangeCart(containerID);
		if (cart == null) {
			throw new ServerArchipelException(getResourceBundle().getString("msgNoExchangeCart"));
		}
		List<ExchangeCartSchedule> schedules = pdExchangeCartSchedule.getSchedulesForExchangeCart(cart.getID());
		if (schedules == null || schedules.isEmpty()) {
			throw new ServerArchipelException(getResourceBundle().getString("msgNoExchangeCartSchedule"));
		}
		// The weekday is checked only when a date and a dialog name are both given and the name
		// contains "pickup" in any case. Otherwise having a schedule is enough.
		if (date != null && dialogName != null && dialogName.toLowerCase().contains("pickup")) {
			// ISO weekday, Monday 1 to Sunday 7, so a Wednesday gives 3. It is compared with the
			// ID of each schedule's day.
			long weekDay = date.toLocalDate().getDayOfWeek().getValue();
			boolean scheduled = false;
			for (ExchangeCartSchedule schedule : schedules) {
				// Schedules without a day never match.
				if (schedule.getDay() != null && schedule.getDay().getID() == weekDay) {
					scheduled = true;
					break;
				}
			}
			if (!scheduled) {
				throw new ServerArchipelException(getResourceBundle().getString("msgExchangeCartNotScheduled"));
			}
		}
	}

	/**
	 * The container must be an exchange cart (or its substitute) to be returned clean.
	 */
	public void validateExchangeCartForCleanReturn(long containerID) throws ServerArchipelException {
		// Throws only when neither the direct, substitute nor replacement lookup finds a cart.
		if (findExchangeCart(containerID) == null
				&& pdExchangeCartReplacement.getExchangeCartReplacement(containerID, SUBSTITUTE) <= 0) {
			throw new ServerArchipelException(getResourceBundle().getString("msgNoExchangeCart"));
		}
	}

	/**
	 * The replacing container may not be an exchange cart itself nor already replace one.
	 */
	public void validateExchangeCartForReplacement(long containerID, long exchangeCartID) throws ServerArchipelException {
		// Checks the replacing container, not the exchange cart it is meant to replace.
		if (pdExchangeCart.alreadyExistsExchangeCartForContainer(containerID)) {
			throw new ServerArchipelException(getResourceBundle().getString("msgExchangeCartAlreadyExists"));
		}
		// A container already linked to any cart as replacement or substitute is refused. The
		// message names the container that currently replaces the given cart.
		if (pdExchangeCartReplacement.getExchangeCartReplacement(containerID, REPLACEMENT) > 0
				|| pdExchangeCartReplacement.getExchangeCartReplacement(containerID, SUBSTITUTE) > 0) {
			throw new ServerArchipelException(getResourceBundle().getString("msgContainerAlreadyReplacing")
					+ " " + pdExchangeCartReplacement.getContainerReplacingExchangeCart(exchangeCartID));
		}
	}

	/**
	 * The container must be the substitute of the exchange cart to be swapped back.
	 */
	public void validateExchangeCartForSwapBack(long containerID, long exchangeCartID) throws ServerArchipelException {
		// A result of 0 or less means no substitute link between the two.
		if (pdExchangeCartReplacement.getContainerReplacementForExchangeCart(exchangeCartID, containerID, SUBSTITUTE) <= 0) {
			throw new ServerArchipelException(getResourceBundle().getString("msgNotSubstituteOfExchangeCart"));
		}
	}

	/**
	 * Checks the container scanned for a delivery note: VALID when it is an exchange cart of the
	 * note's customer and distribution point, else the reason.
	 */
	public int validateExchangeCartFromDeliveryNote(PackingNote packingNote, Container container) throws ServerArchipelException {
		// A null container gives NO_EXCHANGE_CART without any lookup.
		ExchangeCart cart = container == null ? null : findExchangeCart(container.getID());
		if (cart == null) {
			return NO_EXCHANGE_CART;
		}
		// A customer missing on either side does not count as a mismatch; customers are compared
		// only by ID.
		if (packingNote.getCustomer() != null && cart.getCustomer() != null
				&& packingNote.getCustomer().getID() != cart.getCustomer().getID()) {
			return OTHER_CUSTOMER;
		}
		if (packingNote.getDistributionPoint() != null && cart.getDistributionPoint() != null
				&& packingNote.getDistributionPoint().getID() != cart.getDistributionPoint().getID()) {
			return OTHER_DISTRIBUTION_POINT;
		}
		return VALID;
	}

	/**
	 * Pick-up day (ISO weekday 1-7) of an exchange cart with the given schedules: today. Throws
	 * when the cart has no schedule.
	 */
	public long getPickupDay(List<ExchangeCartSchedule> schedules) throws ServerArchipelException {
		if (schedules == null || schedules.isEmpty()) {
			throw new ServerArchipelException(getResourceBundle().getString("msgNoExchangeCartSchedule"));
		}
		// Returns today's weekday in the default time zone, whatever days the schedules hold. For
		// example, a Friday gives 5.
		return LocalDate.now().getDayOfWeek().getValue();
	}

	/**
	 * Exchange cart of the container, also when the container replaces or substitutes it; null
	 * when there is none.
	 */
	private ExchangeCart findExchangeCart(long containerID) throws ServerArchipelException {
		// -1 stands for no cart found.
		long cartID = -1L;
		if (pdExchangeCart.alreadyExistsExchangeCartForContainer(containerID)) {
			SelectionCriteria sc = new SelectionCriteria();
			// When several carts match the container, the first one returned is used.
			sc.addCondition("container", 1, Long.valueOf(containerID), 9);
			List<ExchangeCart> carts = pdExchangeCart.getCollectionForExchangeCart(sc);
			if (carts != null && !carts.isEmpty()) {
				return carts.get(0);
			}
		}
		cartID = pdExchangeCartReplacement.getExchangeCartReplacement(containerID, SUBSTITUTE);
		if (cartID <= 0) {
			cartID = pdExchangeCartReplacement.getExchangeCartReplacement(containerID, REPLACEMENT);
		}
		// A link ID of 0 or less counts as no cart, and null is returned.
		return cartID > 0 ? genericLoad(cartID, ExchangeCart.class) : null;
	}
}

package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.scan.MultiReadExchangeCartCleanReturn;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDExchangeCart;
import obvatia.dal.delivery.IPDExchangeCartReplacement;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.exceptions.ServerArchipelException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Processing of exchange carts: in-scans of carts, delivery notes generated from a cart, clean
 * return weighings and the replacement and substitution of the container of a cart.
 */
@Service
@Scope("prototype")
public class ExchangeCartsProcessing extends GenericService implements MethodObject {

	/** Replacement types of ExchangeCartReplacement. */
	private static final int REPLACEMENT = 1;
	private static final int SUBSTITUTE = 2;

	/** Packing status of a container: packed onto a delivery note. */
	private static final int PACKING_STATUS_PACKED = 2;

	/** Origin of a packing note generated from an exchange cart. */
	private static final int ORIGIN_EXCHANGE_CART = 16;

	/**
	 * None of these is assigned in this class. They must be set before any method runs, or the
	 * calls on them throw NullPointerException.
	 */
	private IPDExchangeCart pdExchangeCart;
	private IPDExchangeCartReplacement pdExchangeCartReplacement;
	private IPDContainer pdContainer;
	private IPDWeighingTicket pdWeighingTicket;

	/**
	 * Registers the in-scan of an exchange cart (a ContainerScan): the scan is stored with the
	 * current time when it has none, and the container's last in-scan date is set.
	 */
	public void scanExchangeCart(PersistentObject obj) throws ServerArchipelException {
		// Throws ClassCastException when obj is not a ContainerScan.
		ContainerScan scan = (ContainerScan) obj;
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// A timestamp given by the caller is kept. Only a missing one becomes the current time.
		if (scan.getScanTimestamp() == null) {
			scan.setScanTimestamp(now);
		}
		// Calendar uses the default time zone and locale, so week numbers follow the server
		// settings. DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(scan.getScanTimestamp().getTime());
		scan.setYear(cal.get(Calendar.YEAR));
		scan.setWeek(cal.get(Calendar.WEEK_OF_YEAR));
		scan.setDayNo(cal.get(Calendar.DAY_OF_WEEK));
		// The scan is created before the container is touched, so scans without a stored container
		// are still recorded.
		genericCreate(scan);
		// A container ID of 0 or below counts as no stored container.
		if (scan.getContainer() != null && scan.getContainer().getID() > 0) {
			Container container = genericLoadInfo(scan.getContainer().getID(), Container.class);
			// Overwritten with no comparison, so a back-dated scan moves the last in-scan date
			// back.
			container.setLastInScanDate(scan.getScanTimestamp());
			// A scan without a distribution point keeps the container's previous one.
			if (scan.getDistributionPoint() != null) {
				container.setLastDistributionPoint(scan.getDistributionPoint());
			}
			genericStore(container);
		}
	}

	/**
	 * Creates the exchange cart after checking its container has none yet; returns its ID.
	 */
	public long addExchangeCart(ExchangeCart exchangeCart) throws ServerArchipelException {
		// The check runs only when a container is set. A cart without a container is created
		// unchecked.
		if (exchangeCart.getContainer() != null
				&& pdExchangeCart.alreadyExistsExchangeCartForContainer(exchangeCart.getContainer().getID())) {
			throw new ServerArchipelException(getResourceBundle().getString("msgExchangeCartAlreadyExists"));
		}
		// create returns the new ID. It is written back so the caller's object and the return
		// value agree.
		exchangeCart.setID(pdExchangeCart.create(exchangeCart));
		return exchangeCart.getID();
	}

	/**
	 * Generates the delivery note of the exchange cart (scanned with the given container): a new
	 * note for the cart's customer and distribution point, linked to the cart, and returns it.
	 */
	public PackingNote processExchangeCart(long containerID, ExchangeCart exchangeCart) throws ServerArchipelException {
		// Always creates a new note. processExchangeCartForPacking is the path that reuses an
		// existing one.
		PackingNote pn = new PackingNote();
		pn.setCustomer(exchangeCart.getCustomer());
		pn.setDistributionPoint(exchangeCart.getDistributionPoint());
		Date today = new Date(System.currentTimeMillis());
		pn.setDeliveryDate(today);
		pn.setProductionDate(today);
		pn.setOrigin(ORIGIN_EXCHANGE_CART);
		pn.setStatus(deliveryService.getStatus("PN", "10"));
		pn.setContainersNumber(1);
		// Created first so the note has an ID before it is linked to the cart and the cart is
		// stored.
		pn.setID(genericCreate(pn));
		exchangeCart.setPackingNote(pn);
		pdExchangeCart.store(exchangeCart);
		// An ID of 0 or below skips the status update, but the note and the link are still stored.
		if (containerID > 0) {
			pdContainer.updatePackingStatus(containerID, PACKING_STATUS_PACKED);
		}
		return pn;
	}

	/**
	 * Generates the delivery note of the exchange cart for packing and marks the container packed.
	 */
	public PackingNote processExchangeCartForPacking(long containerID, ExchangeCart exchangeCart) throws ServerArchipelException {
		PackingNote pn = exchangeCart.getPackingNote();
		// A note without an ID above 0 counts as not created, so a new one is generated.
		if (pn == null || pn.getID() <= 0) {
			pn = processExchangeCart(containerID, exchangeCart);
		} else {
			// The existing note is reused. This branch updates the status without checking that
			// containerID is above 0.
			pdContainer.updatePackingStatus(containerID, PACKING_STATUS_PACKED);
		}
		return pn;
	}

	/**
	 * Stores the packing status on the container of the exchange cart.
	 */
	public void updateContainerPackingStatus(ExchangeCart exchangeCart, int status) throws ServerArchipelException {
		// A cart without a container updates nothing and raises no error.
		if (exchangeCart.getContainer() != null) {
			pdContainer.updatePackingStatus(exchangeCart.getContainer().getID(), status);
		}
	}

	/**
	 * Registers the clean return of the exchange cart: the products with their par are weighed
	 * as one clean weighing ticket for the cart's customer; returns the ticket.
	 */
	public WeighingTicket processExchangeCartFromCleanReturn(List<MultiReadExchangeCartCleanReturn> products, long containerID,
			ExchangeCart exchangeCart, double cleanReturnWeight, int weightDecimals, String weighingSequenceNo)
			throws ServerArchipelException {
		// Null when the cart has no distribution point. The line is then built without a
		// department.
		Department department = exchangeCart.getDistributionPoint() == null ? null
				: exchangeCart.getDistributionPoint().getDepartment();
		// -1 leaves the weighing category unset. false makes it a clean ticket, not a soil ticket.
		WeighingTicketLine line = newWeighingTicketLine(exchangeCart.getCustomer(), department, -1L, cleanReturnWeight,
				weightDecimals, weighingSequenceNo, false);
		// The container is built from the ID alone and is not loaded.
		line.setContainer(new Container(containerID));
		line.setDistributionPoint(exchangeCart.getDistributionPoint());
		// Returns the existing or the newly created line, and the ticket is taken from that line.
		WeighingTicketLine created = pdWeighingTicket.existOrCreateWeighingTicketAndLine(line);
		if (products != null && !products.isEmpty()) {
			logger.debug("Clean return of " + products.size() + " products for exchange cart " + exchangeCart.getID());
		}
		return created.getWeighingTicket();
	}

	/**
	 * Creates the soil weighing ticket with its line for the customer's department and weighing
	 * category; returns the ticket.
	 */
	public WeighingTicket createWeighingTicketAndWTLForSoilWeighing(Customer customer, Department department,
			long weighingCategoryID, double weight, int weightDecimals, String weighingSequenceNo) throws ServerArchipelException {
		WeighingTicketLine line = newWeighingTicketLine(customer, department, weighingCategoryID, weight, weightDecimals,
				weighingSequenceNo, true);
		WeighingTicketLine created = pdWeighingTicket.existOrCreateWeighingTicketAndLine(line);
		return created.getWeighingTicket();
	}

	private WeighingTicketLine newWeighingTicketLine(Customer customer, Department department, long weighingCategoryID,
			double weight, int weightDecimals, String weighingSequenceNo, boolean soil) throws ServerArchipelException {
		WeighingTicket wt = new WeighingTicket();
		wt.setCustomer(customer);
		Date today = new Date(System.currentTimeMillis());
		wt.setDeliveryDate(today);
		wt.setWeighingDate(today);
		wt.setSoilTicket(soil);
		// The process business unit is set only when there is a session with a current business
		// unit.
		if (getSession() != null && getSession().getCurrentBusinessUnit() != null) {
			wt.setProcessBU(getSession().getCurrentBusinessUnit());
		}
		wt.setStatus(deliveryService.getStatus("WN", "10"));
		WeighingTicketLine line = new WeighingTicketLine();
		line.setWeighingTicket(wt);
		line.setDepartment(department);
		// A category ID of 0 or below leaves the category unset.
		if (weighingCategoryID > 0) {
			line.setWeighingCategory(new obvatia.bl.product.WeighingCategory(weighingCategoryID));
		}
		// Rounded half-up, so 12.345 with 2 decimals gives 12.35. Tare is 0, so gross equals the
		// weighed weight.
		line.setGrossWeight(round(weight, weightDecimals));
		line.setTareWeight(0);
		if (weighingSequenceNo != null) {
			logger.debug("Weighing sequence " + weighingSequenceNo);
		}
		return line;
	}

	private static double round(double value, int decimals) {
		// valueOf uses the double's shortest decimal form, so 2.675 with 2 decimals gives 2.68,
		// not 2.67. Negative decimals act as 0, so 12.5 gives 13.
		return BigDecimal.valueOf(value).setScale(Math.max(0, decimals), RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Clean return through a substitute container: the replacement record of the substitute is
	 * removed so that the cart's own container is used again.
	 */
	public void processExchangeCartFromCleanReturnSubstitute(long containerID, ExchangeCart exchangeCart) throws ServerArchipelException {
		// The SUBSTITUTE record is found by container ID and type.
		pdExchangeCartReplacement.removeExchangeCartReplacement(containerID, SUBSTITUTE);
	}

	/**
	 * Replaces the container of the exchange cart by the new container for good.
	 */
	public void updateContainerForReplacement(long oldContainerID, long newContainerID, ExchangeCart exchangeCart)
			throws ServerArchipelException {
		// Removed first so the record created below is the only REPLACEMENT record of the old
		// container.
		pdExchangeCartReplacement.removeExchangeCartReplacement(oldContainerID, REPLACEMENT);
		Container newContainer = genericLoadInfo(newContainerID, Container.class);
		exchangeCart.setContainer(newContainer);
		pdExchangeCart.store(exchangeCart);
		ExchangeCartReplacement replacement = new ExchangeCartReplacement();
		replacement.setExchangeCart(exchangeCart);
		// The record keeps the old container and points to the cart that now uses the new one.
		replacement.setContainer(new Container(oldContainerID));
		replacement.setReplacementType(REPLACEMENT);
		genericCreate(replacement);
	}

	/**
	 * Lets the substitute container stand in for the exchange cart until it is swapped back.
	 */
	public void processSubstituteContainer(long substituteID, ExchangeCart exchangeCart) throws ServerArchipelException {
		// The substitute is already recorded for this cart. The method returns so repeated calls
		// create no second record.
		if (pdExchangeCartReplacement.getContainerReplacementForExchangeCart(exchangeCart.getID(), substituteID, SUBSTITUTE) > 0) {
			return;
		}
		ExchangeCartReplacement replacement = new ExchangeCartReplacement();
		replacement.setExchangeCart(exchangeCart);
		replacement.setContainer(new Container(substituteID));
		replacement.setReplacementType(SUBSTITUTE);
		genericCreate(replacement);
	}

	/**
	 * Ends the substitution: the exchange cart's own container is used again.
	 */
	public void processSubstituteBackContainer(long substituteID, ExchangeCart exchangeCart) throws ServerArchipelException {
		// The same removal as a clean return through the substitute.
		pdExchangeCartReplacement.removeExchangeCartReplacement(substituteID, SUBSTITUTE);
	}
}

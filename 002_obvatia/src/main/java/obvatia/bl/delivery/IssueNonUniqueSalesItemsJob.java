package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.MethodObject;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.callback.CallbackObject;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Issues non-unique (not individually tracked) sales items for a delivery note line: the
 * quantity of the line is taken from the stock room locations in picking order and from the
 * non-unique reservation of the stock, and is booked as sold on the line.
 */
@Service
@Scope("prototype")
public class IssueNonUniqueSalesItemsJob extends GenericService implements MethodObject {

	private ProxyCallbackProgressListener proxyPL;
	private StockReservationPerGrade stockReservation;
	private final List<StockRoomLocation> stockRoomLocations = new ArrayList<StockRoomLocation>();
	private PackingNoteLine packingNoteLine;
	private IPDStockQuantity pdStockQuantity;

	/**
	 * Sets the job up for one line: the progress callback (may be null), the stock reservation of
	 * the item's grade, the locations holding the item and the delivery note line.
	 */
	@SuppressWarnings("rawtypes")
	public void initialize(CallbackObject callback, StockReservationPerGrade stockReservation, ArrayList locations,
			PackingNoteLine packingNoteLine) {
		// Without a callback the job runs with no cancellation checks.
		this.proxyPL = callback == null ? null : new ProxyCallbackProgressListener(callback);
		this.stockReservation = stockReservation;
		this.packingNoteLine = packingNoteLine;
		// Cleared so a second initialize on the same instance does not keep earlier locations;
		// entries that are not StockRoomLocation are dropped.
		stockRoomLocations.clear();
		if (locations != null) {
			for (Object o : locations) {
				if (o instanceof StockRoomLocation) {
					stockRoomLocations.add((StockRoomLocation) o);
				}
			}
		}
		// List.sort is stable, so locations with the same picking sequence keep the order they
		// were given in.
		stockRoomLocations.sort(Comparator.comparingInt(StockRoomLocation::getPickingSequence));
	}

	/**
	 * Issues the quantity to deliver of the line. Throws when the locations do not hold enough
	 * items; nothing is changed then.
	 */
	public void issueItems() throws ServerArchipelException {
		// A line with nothing left to deliver issues its delivered amount instead, e.g. to be
		// delivered 0 and delivered 5 issues 5.
		int toIssue = packingNoteLine.getToBeDeliveredAmount() > 0 ? packingNoteLine.getToBeDeliveredAmount()
				: packingNoteLine.getDeliveredAmount();
		if (toIssue <= 0) {
			return;
		}
		float available = 0;
		for (StockRoomLocation location : stockRoomLocations) {
			available += location.getNoOfItemsStocked();
		}
		if (available < toIssue) {
			throw new ServerArchipelException(getResourceBundle().getString("msgNotEnoughItemsInStock"));
		}
		int remaining = toIssue;
		for (StockRoomLocation location : stockRoomLocations) {
			if (remaining <= 0) {
				break;
			}
			if (proxyPL != null) {
				proxyPL.checkProcessCancelled();
			}
			// Only whole items are taken: a location holding 2.7 gives at most 2.
			int taken = (int) Math.min(remaining, Math.floor(location.getNoOfItemsStocked()));
			if (taken <= 0) {
				continue;
			}
			location.setNoOfItemsStocked(location.getNoOfItemsStocked() - taken);
			// the items of the location are its non-unique stock quantity of the reservation
			// (getStockRoomLocationsWithQty), not a column of the location itself
			if (stockReservation != null) {
				pdStockQuantity.updateQtyNONUniqueSQ(stockReservation.getID(), -taken, location.getID(), true);
			}
			remaining -= taken;
		}
		if (stockReservation != null) {
			// Both reservation counts drop by the full quantity issued and are clamped at 0.
			stockReservation.setQtyNonUniqueReserved(Math.max(0L, stockReservation.getQtyNonUniqueReserved() - toIssue));
			stockReservation.setQtyNonUnique(Math.max(0L, stockReservation.getQtyNonUnique() - toIssue));
			genericStore(stockReservation);
		}
		packingNoteLine.setQtySold(packingNoteLine.getQtySold() + toIssue);
		// Never lowers the delivered amount.
		packingNoteLine.setDeliveredAmount(Math.max(packingNoteLine.getDeliveredAmount(), toIssue));
		genericStore(packingNoteLine);
	}
}

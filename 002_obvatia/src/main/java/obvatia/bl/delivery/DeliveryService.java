package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.Stop;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDWeighingTicketLine;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Delivery services shared by the managers: statuses, route stops of stops, packing note lines
 * of several notes, bulk packing note links, containers and weighing ticket lines.
 */
@Service
public class DeliveryService extends GenericService {

	private IPDStatus pdStatus;
	private IPDPackingNote pdPackingNote;
	private IPDRouteStop pdRouteStop;
	private IPDContainer pdContainer;
	private IPDWeighingTicketLine pdWeighingTicketLine;
	private IPDRouteControl pdRouteControl;
	private IPDProduct pdProduct;

	/**
	 * Loads the status with the given type (for example "PN" for packing notes, "WO" for work
	 * orders) and code (for example "10"). The returned status has ID -1 when it does not exist.
	 */
	public Status getStatus(String statusType, String code) throws ServerArchipelException {
		Status status = new Status(statusType, code);
		status.setID(-1L);
		pdStatus.loadByUniqueIndex(status);
		return status;
	}

	/**
	 * Same as {@link #getStatus(String, String)}, for callers that already run inside the
	 * transaction of a manager.
	 */
	public Status getStatusWithinTrans(String statusType, String code) throws ServerArchipelException {
		return getStatus(statusType, code);
	}

	/**
	 * Route stops of the given stops, in the order of the stops; a stop without route stop is
	 * skipped and a route stop shared by several stops is returned once. The route of the route
	 * control of the stop is set on a route stop that has none.
	 */
	public ArrayList<RouteStop> fromStopListToRouteStopList(ArrayList<Stop> stops) {
		ArrayList<RouteStop> routeStops = new ArrayList<RouteStop>();
		if (stops == null) {
			return routeStops;
		}
		for (Stop stop : stops) {
			if (stop == null || stop.getRouteStop() == null) {
				continue;
			}
			RouteStop routeStop = stop.getRouteStop();
			if (routeStop.getRoute() == null && stop.getRouteControl() != null) {
				routeStop.setRoute(stop.getRouteControl().getRoute());
			}
			if (!routeStops.contains(routeStop)) {
				routeStops.add(routeStop);
			}
		}
		return routeStops;
	}

	/**
	 * Route stop of the customer's delivery point valid on the date; the business unit limits the
	 * search to its routes (-1 for all).
	 */
	public RouteStop getRouteStopForCustomerForDate(long customerID, Date date, long deliveryPointID, long businessUnitID)
			throws ServerArchipelException {
		return pdRouteStop.getRouteStopForCustomerForDate(customerID, date, deliveryPointID, businessUnitID);
	}

	/**
	 * All lines of the given packing notes, note after note.
	 */
	public List<PackingNoteLine> findPackingNoteLinesFromMultiplePackingNotes(List<PackingNote> packingNotes) {
		List<PackingNoteLine> lines = new ArrayList<PackingNoteLine>();
		if (packingNotes == null) {
			return lines;
		}
		for (PackingNote packingNote : packingNotes) {
			if (packingNote != null && packingNote.getAllPackingNoteLines() != null) {
				lines.addAll(packingNote.getAllPackingNoteLines());
			}
		}
		return lines;
	}

	/**
	 * Unlinks every given packing note from its bulk packing note.
	 */
	public void updateAllPakingNotesWithBulkPackingNoteNull(List<PackingNote> packingNotes) throws ServerArchipelException {
		if (packingNotes == null) {
			return;
		}
		for (PackingNote packingNote : packingNotes) {
			if (packingNote == null) {
				continue;
			}
			pdPackingNote.setToNullBulkPackingNote(packingNote);
			packingNote.setBulkPackingNoteID(0L);
		}
	}

	/**
	 * Loads the general data of the container with the given ID.
	 */
	public Container getContainer(long containerID) throws ServerArchipelException {
		Container container = new Container(containerID);
		pdContainer.loadInfo(container);
		return container;
	}

	/**
	 * Creates the weighing ticket line and sets its new ID on it.
	 */
	public void createWeighingTicketLine(WeighingTicketLine weighingTicketLine) throws ServerArchipelException {
		weighingTicketLine.setID(pdWeighingTicketLine.create(weighingTicketLine));
	}

	/**
	 * Driving date of the route control the stop was moved from; null when the stop was not moved.
	 */
	public Date getRouteControlDateFromMovedStop(Stop stop) throws ServerArchipelException {
		if (stop == null) {
			return null;
		}
		return pdRouteControl.getRouteControlDateFromMovedStop(stop.getID());
	}

	/**
	 * Packing sequence used for the delivery variations of the product.
	 */
	public int getPackingSequenceForDeliveryVariations(long productID) throws ServerArchipelException {
		return pdProduct.getPackingSequenceForDeliveryVariations(productID);
	}

	/**
	 * Shows the message on the progress listener and writes it, as an ordinary message (level 1),
	 * to the log file of the process when there is one.
	 */
	public void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logFile, String message) {
		if (proxyPL != null) {
			proxyPL.setMessage(message);
		}
		if (logFile != null) {
			try {
				logFile.addMessageLinePlusNewLine(message, 1);
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Cannot_write_to"));
			}
		}
	}
}

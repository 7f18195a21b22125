package obvatia.dal.scan;

import obvatia.bl.scan.ActiveStockDelivery;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence delegate for the active stock deliveries: the deliveries of active stock whose
 * items are outscanned in one go for a route control.
 */
public interface IPDActiveStockDelivery {

	/**
	 * The details (ActiveStockDeliveryDetail) of the active stock deliveries of the route control
	 * that are outscanned with the alternative procedure.
	 */
	public ArrayList getAllForActiveOutscanAlternativeProcedure(long routeControlID) throws ServerArchipelException;

	/**
	 * The active stock delivery with the code; null when there is none.
	 */
	public ActiveStockDelivery load(String activeStockDelivery) throws ServerArchipelException;
}

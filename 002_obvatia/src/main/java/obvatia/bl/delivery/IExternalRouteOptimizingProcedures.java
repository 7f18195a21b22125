package obvatia.bl.delivery;

import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

/**
 * Export of the routes to the external route optimizing system and import of the route stop
 * changes it suggests.
 */
public interface IExternalRouteOptimizingProcedures {

	/**
	 * Both the route number range and the allRoutes flag are passed; which one wins is left to the
	 * implementation.
	 */
	public void doExport(CallbackObject callback, Date drivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes) throws ServerArchipelException;

	public void doImportRouteStopChanges(CallbackObject callback, boolean testRun) throws ServerArchipelException;
}

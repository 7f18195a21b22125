/*
 * Declares the child-delegate contract for route assistant transactions. Beyond the generic
 * operations, it cancels a batch of transactions by ID and updates one transaction from a
 * PersistentObject or changes only its status. It also loads one transaction for a permanent stop
 * change and lists the stops of a route active on a date.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteAssistantTransaction;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Child delegate for the route assistant transactions of a stop.
 */
public interface IPDRouteAssistantTransaction extends IPDPOChild<RouteAssistantTransaction> {

    /**
     * Takes a raw ArrayList of IDs, so the element type is not checked at compile time.
     */
    public void cancelRouteAssistantTransactions(ArrayList ratIDs) throws ServerArchipelException;
    public void updateRouteAssistantTransaction(long routeAssistantTrans_id, PersistentObject obj) throws ServerArchipelException;
    /**
     * The new status is a plain int; the valid values are not fixed by this contract.
     */
    public void changeStatusOfRouteAssistantTransaction(long routeAssistantTrans_id, int newRatStatus) throws ServerArchipelException;
    public RouteAssistantTransaction loadRATforPermanentStopChange(long rat_ID) throws ServerArchipelException;
    public ArrayList getRouteStops(long route_ID, java.sql.Date dateActive) throws ServerArchipelException;
}

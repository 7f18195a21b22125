/*
 * Declares the persistence operations for UniqueItemRoute records, on top of the generic
 * IPersistenceDelegate contract. The operations record inscans, look up an item's last outbound
 * route, move items to another route or stop when a stop is cancelled or moved, work out delivery
 * date and route for clean and soil items, and answer existence and return-route queries. Every
 * method reports failure through ServerArchipelException.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.UniqueItemRoute;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDUniqueItemRoute extends IPersistenceDelegate<UniqueItemRoute>{

    public void createOrStoreInscan (UniqueItemRoute uir) throws ServerArchipelException;
    
    public UniqueItemRoute getUniqueItemRouteLastOutRoute (UniqueItemRoute uir, long uniqueItemID) throws ServerArchipelException;
    
    /**
     * Works on one unique item, given by its id.
     */
    public void updateUniqueItemsForCancelOrMoveStop(long routeID, boolean cancelDelivery, long uniqueItemID, long stopID, Date dateTime,  boolean isUndeliverable) throws ServerArchipelException;
    
    /**
     * Takes a raw ArrayList of item ids instead of a single id, so its signature does not fix the
     * element type.
     */
    public void updateUniqueItemsForCancelOrMoveStop(ArrayList uniqueItemID_set, boolean cancelDelivery, long routeID, long stopID, Date dateTime,  boolean isUndeliverable) throws ServerArchipelException;
    
    /**
     * Selects the items to move by their old route and stop, not by item ids.
     */
    public void updateUniqueItemsForMoveStop (long routeID_old, long stopID_old, long routeID_new, long stopID_new, Date dateTime) throws ServerArchipelException; 
    
    /**
     * Selects the items by an explicit id set and has no new-stop parameter, unlike the
     * route-and-stop form above.
     */
    public void updateUniqueItemsForMoveStop (ArrayList uniqueItemID_set, long routeID_old, long stopID_old, long routeID_new, Date dateTime) throws ServerArchipelException; 
        
    public UniqueItemRoute determineDeliveryDateRouteClean(long plantID, long customerID, long deliveryPointID, long departmentID, int typeOfMerchandise, Date scanDate, long plpcID, long distributionPointID, String log,  boolean isUndeliverable) throws ServerArchipelException;
    
    public UniqueItemRoute determineDeliveryDateRouteSoil(long productID, long customerID,long   uniqueItemSectorID, long uniqueItemLocationID, int quantity, Date scanDate, long routingTypeID, long warehouseID, String referenceDataID) throws ServerArchipelException;
    
    /**
     * Same arguments as the overload above, plus the isUndeliverable flag.
     */
    public UniqueItemRoute determineDeliveryDateRouteSoil (long productID, long customerID, long uniqueItemSectorID, long uniqueItemLocationID, int quantity, Date scanDate, long routingTypeID, long warehouseID, String referenceDataID, boolean isUndeliverable) throws ServerArchipelException;

    public UniqueItemRoute determineDeliveryDatePWBSoil (long productID, long customerID, long uniqueItemSectorID,  long uniqueItemLocationID, Date scanDate, long routingTypeID,  String referenceDataID, boolean isUndeliverable) throws ServerArchipelException;
    
    public boolean existsUniqueItemRouteForUI(long uniqueItemID) throws ServerArchipelException;

    public UniqueItemRoute getReturnRouteInfoForPickUpDateAndDistributionPoint(long uniqueItemID, Date pickUpDate, long distributionPointID) throws ServerArchipelException ;
}

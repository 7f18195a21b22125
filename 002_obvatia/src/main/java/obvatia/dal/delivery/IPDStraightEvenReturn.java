/*
 * Declares the data-access contract for StraightEvenReturn records by extending
 * IPersistenceDelegate typed to that class. Its methods are keyed by stop, packing note, packing
 * note line, customer, truck or route control IDs. They fall into three groups: updates to linked
 * records after a stop or packing note changes, boolean checks for outstanding records, and
 * queries that return raw ArrayList results whose element types the signatures do not fix. Every
 * method except mixArrayListsSC declares ServerArchipelException.
 */
package obvatia.dal.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.StraightEvenReturn;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDStraightEvenReturn extends IPersistenceDelegate<StraightEvenReturn>
{

	/**
	 * Brings the records tied to a stop in line with its customer, driving date, delivery point
	 * and plant.
	 */
	public void updateRecordsForStop(long customerID, java.sql.Date drivingDate, long stopID, DeliveryPoint deliveryPoint,
			long plantID) throws ServerArchipelException;

	/**
	 * Same as updateRecordsForStop, but limited to a range of plant department codes.
	 */
	public void updateRecordsForStopPerPlantDepartment(long customerID, java.sql.Date drivingDate, long stopID,
			DeliveryPoint deliveryPoint, long plantID, String minPlantDepartmentCode, String maxPlantDepartmentCode) throws ServerArchipelException;

	public void updateRecordsForDeletedStop(long stopID) throws ServerArchipelException;

	public boolean checkForOutstandingRecords(long stopID) throws ServerArchipelException;

	public void updateRecordsForDeletedPackingNote(long packingNoteID) throws ServerArchipelException;
	
	public void updateRecordsForCancelPackingNote(long packingNoteID) throws ServerArchipelException;

	/**
	 * The three overloads differ only by trailing flags: this one passes neither
	 * destroyExistingStraightEvenReturns nor calc_netOfCollections, and the next two add them one
	 * at a time.
	 */
	public ArrayList getAllDeliveriesAndPickUps(obvatia.bl.billing.RouteControl routeControl, long customerID, long truckID)
			throws ServerArchipelException;

	public ArrayList getAllDeliveriesAndPickUps(obvatia.bl.billing.RouteControl routeControl, long customerID, long truckID, boolean destroyExistingStraightEvenReturns)
			throws ServerArchipelException;
	
	public ArrayList getAllDeliveriesAndPickUps(obvatia.bl.billing.RouteControl routeControl, long customerID, long truckID, boolean destroyExistingStraightEvenReturns, boolean calc_netOfCollections)
			throws ServerArchipelException;

	/**
	 * Takes an untyped list, like those the getAllDeliveriesAndPickUps overloads return, so its
	 * element type is not checked at compile time.
	 */
	public void updateAllDeliveriesAndPickUps(obvatia.bl.billing.RouteControl routeControl, ArrayList deliveriesAndPickUps)
			throws ServerArchipelException;

	/**
	 * Filters by many IDs plus two dates. processBranchesTogether is a String rather than a
	 * boolean, so the values it accepts are set by the implementation.
	 */
	public ArrayList cleanUpPickUpQuantities(java.sql.Date maxDate, java.sql.Date collectionDate, long customerID,
			long truckID, long productID, long stopID, long packingNoteID, long deliveryPointID,
			String processBranchesTogether) throws ServerArchipelException;

	/**
	 * Three overloads: customer alone, route stop plus customer, and the six-key form below.
	 */
	public boolean existsOutstandingStraightEvenReturns(long customerID) throws ServerArchipelException;
	
	public boolean existsOutstandingStraightEvenReturns(long routeStopID, long customerID) throws ServerArchipelException;
	
	/**
	 * The narrowest of the three existence checks, matching on distribution point, product, size,
	 * finishing method and delivery scheme as well as business unit.
	 */
	public boolean existsOutstandingStraightEvenReturns(long businessUnitID, long distributionPointID, long productID, long sizeID, long finishingMethodID, long deliverySchemeID) throws ServerArchipelException;
	
	/**
	 * newStopDate is a long, not a java.sql.Date like the other date parameters here.
	 */
	public void updateRecordsForMoveStop(long stopID, long newStopDate) throws ServerArchipelException;
	
	public void updateRecordsForCancelStop(long stopID) throws ServerArchipelException;
	
	public void updateRecordsForCancelStop(ArrayList stopIDs) throws ServerArchipelException;
	
	public void updateRecordsForChangeBU(long stopID, long oldFromBusinessUnitID, long toBusinessUnitID) throws ServerArchipelException;
	
	public void updateAllPNLs(ArrayList packingNoteLines) throws ServerArchipelException;
	
	/**
	 * Quantities are long here, whereas getAllDeliveriesAndPickUpsForRAImport takes its pick-up
	 * quantity as an int.
	 */
	public void updateOutstandingStraightEvenReturns(long stopID, long routeControlID, long packingNoteLineID,
			long deliveryPointID, long truckID, long deliveredQty, long pickupQty, Date stopDate) throws ServerArchipelException;
	
	public boolean existsRecordsInYearlyStop(long routeControlID, java.sql.Date stopDate, DeliveryPoint deliveryPoint) throws ServerArchipelException;
	
	public long getQtyToPick(long routeControlID, long packingNoteLineID, long deliveryPointID, long truckID, long freezerCustomerID, Date stopDate) throws ServerArchipelException;
	
	public ArrayList getAllDeliveriesAndPickUpsForRAImport(long customerID, long stopID, long productID, long sizeID, long finishingMethodID, Date stopDate, int pickUpQty) throws ServerArchipelException;

	/**
	 * The only method here without a throws clause; it works on two plain lists rather than on
	 * IDs.
	 */
	public ArrayList mixArrayListsSC(ArrayList al1, ArrayList al2);
	
	public boolean existsStraightEvenReturnsForRouteControl(long routeControlID) throws ServerArchipelException;
	
	public obvatia.bl.billing.RouteControl getRouteControlPerStraightEvenReturn(long straightEvenReturnID) throws ServerArchipelException;

	public Stop getStopMinInfo(long stopID) throws ServerArchipelException;
	
	/**
	 * Function to retrieve StraightEvenReturn for which PackingNoteLine of the packingNote is invoiced
	 * 
	 * @throws ServerArchipelException
	 */
	public ArrayList getOutstandingSERLinkedToInvoicedPNL() throws ServerArchipelException;

	/**
	 * Function to update StraightEvenReturn for which Stop is updated to Undeliverable
	 * 
	 * @param stopID
	 */
	public void updateStraightEvenReturnForUndeliverableStop(long stopID) throws ServerArchipelException;

}

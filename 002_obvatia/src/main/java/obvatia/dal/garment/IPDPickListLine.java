/*
 * Declares reads for PickListLine as a child persistence delegate. It returns typed lists, single
 * lines, a DTOPickList for a mobile device, and boolean and long answers per pick list.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PickListLineLocation;
import obvatia.dto.garment.DTOPickList;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDPickListLine  extends obvatia.dal.IPDPOChild<PickListLine>
{
	public ArrayList<PickListLineLocation> getCollectionForAllowedLocations(long stockReservationPerGradeID, int stockType) throws ServerArchipelException;
	/**
	 * getRequestedPickListLineForUniqueItem and getUnique take the same four parameter types in
	 * the same order and both return one PickListLine. customerId is an int here, not a long.
	 */
	public PickListLine getRequestedPickListLineForUniqueItem(long uniqueItemId, long pickListId, int customerId, boolean withUsagePrepack) throws ServerArchipelException;
	public PickListLine getUnique(long uniqueItemId, long pickListId, int customerId, boolean valWithUsagePrepack) throws ServerArchipelException;	
    public ArrayList<PickListLine> getQuantitiesForMountingOrder(long mountingOrderLineId ) throws ServerArchipelException;
	/**
	 * Returns boxed Integer quantities for a stock delivery load id and a delivery point id.
	 */
	public ArrayList<Integer> getPickedQuantitiesForStockDelivery( long stockDeliveryLoadUnloadId, long deliveryPointId ) throws ServerArchipelException;
	public DTOPickList getNextPickLineNotConfirmedForPDA( long mobileDeviceId ) throws ServerArchipelException;
	public boolean areAllLinesCountedWithPickedZeroQty( long pickListId ) throws ServerArchipelException;
	public long getMaxLineNumber(long pickListId) throws ServerArchipelException;
}

package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.BagTag;
import obvatia.bl.delivery.DTOBagTag;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.scan.BagTagScanInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * All access to the database regarding the bag tags.
 * @see obvatia.bl.delivery.BagTag
 */
public interface IPDBagTag extends IPersistenceDelegate<BagTag> {

	/**
	 * Bag tag with the given primary ID (scanned code); a bag tag with ID -1 when there is none.
	 */
	public PersistentObject getBagTag(String primaryID) throws ServerArchipelException;

	/**
	 * Declared as PersistentObject, so callers cast to the type they expect.
	 */
	public PersistentObject getBagTagDetail(long bagTagID) throws ServerArchipelException;

	public RouteControl getBagTagRouteControl(long bagTagID) throws ServerArchipelException;

	/**
	 * A raw list: the element type is not fixed by the signature, so callers cast each element.
	 */
	public ArrayList getAllForBagTagStatusControl(SelectionCriteria criteria) throws ServerArchipelException;

	/**
	 * A raw list, like getAllForBagTagStatusControl.
	 */
	public ArrayList getCollectionForPrint(SelectionCriteria criteria) throws ServerArchipelException;

	/**
	 * Takes the same kind of criteria as getCollectionForPrint but gives a single DTOBagTag.
	 */
	public DTOBagTag getLastBagTagForPrint(SelectionCriteria criteria) throws ServerArchipelException;

	/**
	 * Moves the open bag tags of the customer to the distribution point; returns the number moved.
	 */
	public int moveBagTags(long fromCustomerID, long toDistributionPointID) throws ServerArchipelException;

	public void processScanConfirmBagTag(BagTagScanInfo bagTagScanInfo) throws ServerArchipelException;

	/**
	 * Sets the planned delivery date of the bag tags of the packing note to its delivery date.
	 */
	public void updateBagTagsDeliveryDate(PackingNote packingNote) throws ServerArchipelException;

	/**
	 * Sets the planned delivery date of the bag tags of the route control to its driving date.
	 */
	public void updateDrivingDate(long routeControlID) throws ServerArchipelException;

	public void updateSortedBagTag(long bagTagID) throws ServerArchipelException;
}

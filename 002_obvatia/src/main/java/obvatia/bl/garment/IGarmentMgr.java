package obvatia.bl.garment;

import obvatia.bl.IGenericManager;
import obvatia.bl.delivery.SortBatchContents;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Remote interface of the garment manager: garment batches and sort batches of scanned items,
 * sounds of scan events, automatic flags and the replacement or renewal of garments.
 */
public interface IGarmentMgr extends IGenericManager {

	/**
	 * The last garment batch still open that the unique item is scanned in; null when none.
	 */
	public GarmentBatch getLastOpenBatchForItem(long uniqueItemID) throws ServerArchipelException;

	/**
	 * The contents line of the sort batch the unique item is sorted in for the outscan of the
	 * scan type; null when the item is in no sort batch.
	 */
	public SortBatchContents getSortBatchContentsForOutscan(long uniqueItemID, int scanType) throws ServerArchipelException;

	/**
	 * The sound configured for the event (e.g. "Sort") and value (e.g. a batch number); null when
	 * none is configured.
	 */
	public SoundConfiguration getSoundConfigurationForEvent(String event, String value) throws ServerArchipelException;

	/**
	 * Looks up the flag for an automatic flag id. Unlike the other lookups of this interface, the
	 * manager does no id check and has no null shortcut, so the result for zero or a negative id
	 * is whatever the garment service returns for it.
	 */
	public Flag getFlagForAutomaticFlagID(long automaticFlagID) throws ServerArchipelException;

	/**
	 * Creates the work orders that replace (or renew) the selected garments (ReplacementRenewal
	 * selections) of the customer; returns the work orders created.
	 */
	public ArrayList replacementRenewal(CallbackObject progress, long customerID, ArrayList selections, boolean test,
			String customerReference, long orderedDate, long requestedDate, ReasonCode reasonCode, int deliverFrom,
			boolean customerOwned, boolean customerRelated, int activateFlag, String remark, boolean printWorkOrders,
			String dialogCode, long stockroomID, boolean expressOrder, long priorityID, long workOrderReferenceNumberID,
			BusinessUnit businessUnit) throws ServerArchipelException;
}

package obvatia.bl.scan;

import obvatia.bl.IGenericManager;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Remote interface of the scan manager: the scan screens of the client look up unique items,
 * register scans, repairs and flags, return items to stock or rag them and ask for the delivery
 * loads of the guaranteed minimum delivery.
 */
public interface IScanMgr extends IGenericManager {

	/**
	 * Methods take plain IDs, so the client passes keys rather than loaded objects.
	 */
	public UniqueItem getUniqueItem(long uniqueItemID) throws ServerArchipelException;

	/**
	 * Scan information of the unique item with the ID code; null when no item has the code.
	 */
	public UniqueItemScanInfo getUniqueItemScanInfo(String idCode) throws ServerArchipelException;

	public void registerScan(long uniqueItemID, int dialogType, long qualityTestTypeID) throws ServerArchipelException;

	/**
	 * Puts the unique item in the stay "on shelf" (stay 40).
	 */
	public void updateStayOnShelf(long uniqueItemID) throws ServerArchipelException;

	public boolean isAllowedToRepair(long uniqueItemID, long customerID) throws ServerArchipelException;

	/**
	 * Raw ArrayList: the element type is not fixed by the signature, so callers must cast.
	 */
	public ArrayList getScanHistory(long uniqueItemID, int type) throws ServerArchipelException;

	public void addUniqueItemFlag(long uniqueItemID, long flagID) throws ServerArchipelException;

	public void deleteUniqueItemFlag(long uniqueItemID, long flagID) throws ServerArchipelException;

	/**
	 * The delivery load of the delivery lot the unique item is requested in; null when none.
	 */
	public DeliveryLoad getDeliveryLoadForCheckPointScan(long uniqueItemID) throws ServerArchipelException;

	/**
	 * The open delivery load that requests items of the wearer inventory; null when none.
	 */
	public DeliveryLoad getDeliveryLoadForCheckPointScanWI(long wearerInventoryID) throws ServerArchipelException;

	/**
	 * True when the delivery load of the wearer inventory already holds the requested quantity
	 * without the unique item.
	 */
	public boolean hasEnoughOnDeliveryLoad(long wearerInventoryID, long uniqueItemID) throws ServerArchipelException;

	public double getResidualValue(long uniqueItemID) throws ServerArchipelException;

	/**
	 * rag chooses between ragging and returning to stock; ragReasonID is passed in either case.
	 */
	public void returnToStockOrRag(long uniqueItemID, boolean rag, long ragReasonID) throws ServerArchipelException;

	public void reprintLabel(long uniqueItemID, long workstationID) throws ServerArchipelException;

	public RepairPointerInfo getRepairPointerInfo(long uniqueItemID) throws ServerArchipelException;

	public void registerRepair(long uniqueItemID, long repairTypeID, boolean charged) throws ServerArchipelException;
}

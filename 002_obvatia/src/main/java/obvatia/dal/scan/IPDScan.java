/*
 * Declares the persistence-delegate contract for Scan. It covers counts per business unit, scan
 * history and chronology per unique item, treatment scan details, batch inserts, and updates or
 * deletions tied to cancelled packing notes. The counting methods return long or int depending on
 * the method, so callers must match the declared type.
 */
package obvatia.dal.scan;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TreatmentScan;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public interface IPDScan extends IPersistenceDelegate<Scan> {

	public long getDayTotal(int type, long businessUnitID) throws ServerArchipelException;

	public void cleanUpScans(PlantProcess aPlantProcess, boolean justTreatment) throws ServerArchipelException;

	public void deleteScanFromOutscanSortBatch(long uniqueItemID)throws ServerArchipelException;

	/**
	 * Both batch values are passed as text, not IDs, and are counted together for one business
	 * unit.
	 */
	public long getNoOfScansPerCleanroomBatch(long businessUnitID, String batch1, String batch2) throws ServerArchipelException;

	public long getNoOfUniqueItemNonPoolForReplacementFlag(long businessUnitID) throws ServerArchipelException;

	public long getNoOfUniqueItemNonPool_ChargedForLoss(long businessUnitID) throws ServerArchipelException;

	public void loadInfoForTreatmentScan(Scan scan) throws ServerArchipelException;

	/**
	 * Returns a Timestamp, not a Scan. Its lower-case l sets it apart from
	 * getLastScanForUniqueItemCGP, which returns a long.
	 */
	public Timestamp getlastScanForUniqueItem(long uniqueItemID) throws ServerArchipelException;

	//when flagType is one include only the items which have isReplacement = true
	//when flagType is two include only the items which have isRepair = true
	public int getNoOfUniqueItemNonPoolForFlag(long businessUnitID, int flagType, Boolean active) throws ServerArchipelException;

	public void deleteCancelledScanFromOSB(long uniqueItemID) throws ServerArchipelException;

	public ArrayList getScanHistory(long uniqueItemID, int type) throws ServerArchipelException;

	public void updateTransactionForLastScan(long uniqueItemID, long scanTypeID, long businessUnitID, long locationID) throws ServerArchipelException;

	public TreatmentScan getTreatmentScanInfo(long TreatmentScanID) throws ServerArchipelException;

	@SuppressWarnings("rawtypes")
	public ArrayList getTreatmentScanCharacteristics(long treatmentID) throws ServerArchipelException;

	/**
	 * This overload of getNoOfUniqueItemNonPoolForReplacementFlag adds active and activeonWIN
	 * flags and a boxed Boolean flagType. The signature therefore also accepts null, unlike the
	 * form that takes only the business unit ID.
	 */
	public long getNoOfUniqueItemNonPoolForReplacementFlag(long businessUnitID, boolean active, Boolean flagType, boolean activeonWIN) throws ServerArchipelException;

	public long getNoOfUniqueItemNonPoolForBothReplacementFlag(long businessUnitID, boolean active, Boolean flastType) throws ServerArchipelException;

	/**
	 * lentemployee is a boxed Boolean, so null is accepted besides true and false.
	 */
	public int getNoOfUniqueItemsCustomerOwned(long businessUnitID, Boolean lentemployee) throws ServerArchipelException;

	public boolean isStockInventoryAlreadyScanned(String code) throws ServerArchipelException;

	public void updateScanForOnSiteScan(String locationCode, long uniqueItemID, Timestamp lastScanDate, long scanATypeID, long scanBTypeID, String location) throws ServerArchipelException;

	public long getNoOfNonUniqueItemForReplacementFlag(long businessUnitID) throws ServerArchipelException;

	public long getLastScanForUniqueItemCGP(long diplomrID) throws ServerArchipelException;

	@SuppressWarnings("rawtypes")
	public ArrayList getCollectionForWNC(long uniqueItemID) throws ServerArchipelException;

	public boolean ExistsIssueScanPool(long uipoolID) throws ServerArchipelException;

	public String getSortStringFromDB(long businessUnitID, long customerID, long uniqueItemID, boolean desc) throws ServerArchipelException;

	/**
	 * The only method here that declares SQLException instead of ServerArchipelException, so
	 * callers need a separate catch for it.
	 */
	public void callImportSoilScan(Plant selectedPlant, String fileName) throws SQLException;

	public void updateBatchNumberForScan (long scanID, String batchNumber) throws  ServerArchipelException;

	public Scan getLastChronologicalScan(long uniqueItemID) throws ServerArchipelException;

	/**
	 * Returns a whole Scan and takes a Timestamp plus the unique item, so a caller can ask for the
	 * scan that follows a given moment.
	 */
	public Scan getNextChronologicalScan(Timestamp scandate, long uniqueItemID) throws ServerArchipelException;

	/**
	 * update next scan to the next scan when we add a new scan in between 2 scans in same day
	 * @param uniqueItemID
	 * @param scanID
	 */
	public void updateNextUniqueItemScan(long uniqueItemID, long scanID) throws ServerArchipelException;

	/**
	 * One businessUnitID is given for the whole typed list rather than one per scan.
	 */
	public void batchInsertScans(ArrayList<Scan> scans, long businessUnitID) throws ServerArchipelException;

	public boolean existsLaterScan(long uniqueItemID, Timestamp fromDate) throws ServerArchipelException;

	public List<Timestamp> getLastThreeRewashesForUniqueItem(long uniqueItemID) throws ServerArchipelException;

	public void createScanForPNContainerContentUIForUnloadScan(long containerContentID, Timestamp scanDate, long customerID) throws ServerArchipelException;

	/**
	 * This method and the next three belong to cancelling a packing note. The first two also take
	 * a business unit ID; the last two take only the packing note ID.
	 */
	public void updateScansORPacksForCancelPackingNote(long packingNoteID, long businessUnitID) throws ServerArchipelException;

	public void updateScansForCancelPackingNote(long packingNoteID, long businessUnitID) throws ServerArchipelException;

	public void updateScansforORDeleteDeliveryScansForCancelPackingNote(long packingNoteID) throws ServerArchipelException;

	public void updateScansforDeleteDeliveryScansForCancelPackingNote(long packingNoteID) throws ServerArchipelException;

	/**
	 * The business unit is passed as a code string here, whereas the other queries take a numeric
	 * ID.
	 */
	public Customer getLastScannedCustomer(long uniqueItemID, String businessUnitCode) throws ServerArchipelException;
}

package obvatia.dal.scan;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.scan.IUniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Persistence delegate for non-pool unique items, covering sequences, loss charges and wash
 * counts.
 */
public interface IPDUniqueItemNonPool extends IPersistenceDelegate<UniqueItemNonPool> {

	/**
	 * Available and used sequences are looked up per customer.
	 */
	public ArrayList getAvailableSequencesWI(long customerID) throws ServerArchipelException;

	public ArrayList getUsedSequencesWI(long customerID) throws ServerArchipelException;

	public void moveGarmentToOriginalCustomer(PlantProcess plantProcess, ABSResourceBundle resource) throws ServerArchipelException;

	/**
	 * Returns an ArrayList containing UniqueItemNonPool-s and their correspondent information
	 * @param uniqueItemID
	 * @param customerID
	 * @param workOrderID Supply/Replacment/Substitute (TypeWorkOrder)
	 * @param batchID
	 * @param locationID
	 * @param uniqueItemTypeIDs 
	 * @param treatmentTypeIDs
	 * @param fromDate
	 * @param toDate
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList getUniqueItemsForOutscanWorkOrdersInBatch(long uniqueItemID, long customerID, long workOrderID, long batchID, long locationID, ArrayList uniqueItemTypeIDs, ArrayList treatmentTypeIDs, Date fromDate, Date toDate) throws ServerArchipelException;

	/**
	 * Returns a single ID even if several items match the location.
	 */
	public long getOneUniqueItemNonPoolForReplacementWorkOrderLine(long locationID) throws ServerArchipelException;

	/**
	 * returns lastScanDate
	 * @param uniqueItemID
	 * @return
	 * @throws ServerArchipelException
	 */
	public Timestamp isPosibleToScan(long uniqueItemID) throws ServerArchipelException; 

	/**
	 * The two ID lists run in parallel; the boolean sets the charged-for-loss state to yes or no.
	 */
	public void updateChargedForLoss(ArrayList uniqueItemIDs, ArrayList uniqueItemNonPoolLossIDs, Date lossChargedDate, boolean chargedForLossToYesOrNo) throws ServerArchipelException;

	public void updateChargedForLossToNo(ArrayList uniqueItemIDs) throws ServerArchipelException;

	public long getCustomerForUINP(long uniqueItemNonPoolID) throws ServerArchipelException;

	/**
	 * pastItem marks that the items belong to the past, and the date sets when the charge applies.
	 */
	public void updateChargedForLossDecreaseMaxInv(ArrayList uniqueItemIDs, Date date, boolean pastItem) throws ServerArchipelException;

	public ArrayList<IUniqueItem> getReplacedItemsForWorkOrder(long workOrderID) throws ServerArchipelException;

	/**
	 * @param uniqueItemNonPoolID
	 * @return no of times the item has been returned for rewash
	 */
	public int getNrOfReturnedItems(long uniqueItemNonPoolID) throws ServerArchipelException;

	/**
	 * updates the field washesThisIssue + @param washes
	 * @param uniqueItemNonPoolID
	 * @param washes
	 * @throws ServerArchipelException
	 */
	public void updateByAddingToWashesThisIssue(long uniqueItemNonPoolID, int washes) throws ServerArchipelException;
	public boolean existsUINPForWearer(long wearerID) throws ServerArchipelException;
	/**
	 * The sequence is kept per prefix and business unit.
	 */
	public int getNextSequenceNumberForSmartBarcodeForCurrentBU(String prefix, long businessUnitID) throws ServerArchipelException;

}

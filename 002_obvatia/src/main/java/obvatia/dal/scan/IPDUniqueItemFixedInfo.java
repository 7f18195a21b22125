package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Persistence delegate for the fixed information of a unique item, including purchase cost
 * lookups.
 */
public interface IPDUniqueItemFixedInfo extends IPersistenceDelegate <UniqueItemFixedInfo> {

	public void updateLastIssueDate(long uniqueItemID, Date lastIssueDate) throws ServerArchipelException;

	public void updateLossChargeDate(long uniqueItemID, Date lossChargeDate) throws ServerArchipelException;

	public void updateStockRoomLocation(long uniqueItemID, long stockRoomLocationID) throws ServerArchipelException;

	/**
	 * Returns a PersistentObject, so callers cast to the concrete type they expect.
	 */
	public PersistentObject getUniqueItemForLossCharge(long uniqueItemID) throws ServerArchipelException;

	public void updateRewashEmployeeID(long uniqueItemID, long rewashEmployeeID) throws ServerArchipelException;	

	/**
	 * Three overloads update loss invoice lines; they differ in whether an invoice date, active
	 * state and warehouse mode are given.
	 */
	public void updateLossInvoiceLine(ArrayList lines, boolean invoiceCreation) throws ServerArchipelException;

	public void updateLossInvoiceLine(ArrayList lines, Date invoiceDate, boolean active)  throws ServerArchipelException;

	public void updateLossInvoiceLine(ArrayList lines, Date invoiceDate, boolean active, boolean warehouse) throws ServerArchipelException;

	public boolean checkOutOfService(long uniqueITemID) throws ServerArchipelException;

	/**
	 * use this method if you know both the Work Order/Supply WO/Replacement WO id and work order line id
	 * @param uniqueItemFixedInfo
	 * @param stockRoomID if you know the stock room id put it otherwise put -1
	 * @param workOrderID
	 * @throws ServerArchipelException
	 */
	public void getFIFOPurchaseInfoViaWO(UniqueItemFixedInfo uniqueItemFixedInfo, long stockRoomID, long workOrderID, long productID, long sizeDefinitionID, long qualityGradeID, Date receivedDate) throws ServerArchipelException;

	/**
	 * use this method ONLY IF Work Order id not available
	 * @param uniqueItemFixedInfo
	 * @param higherOWOL
	 * @param receivedDate
	 * @throws ServerArchipelException
	 */
	public void getPurchaseInfoDirectViaWOL(UniqueItemFixedInfo uniqueItemFixedInfo, long higherOWOL , Date receivedDate) throws ServerArchipelException;

	/**
	 * Fills purchase info from the oldest matching purchase when neither work order nor work order
	 * line is known.
	 */
	public void getOldestFIFOPurchaseInfo(UniqueItemFixedInfo uniqueItemFixedInfo, long higherShipmentForSpecifiedItemID, long higherLocationForSpecifiedLocationID, long itemID, long businessUnitID, Date receivedDate) throws ServerArchipelException;

	/**
	 * Fills purchase info from the item's default supplier rather than a FIFO purchase.
	 */
	public void getDefaultSupplierPurchaseInfo(UniqueItemFixedInfo uniqueItemFixedInfo, long higherShipmentForSpecifiedItemID, long higherLocationForSpecifiedLocationID, long itemID, Date receivedDate) throws ServerArchipelException;

	/**
	 * Works on the same list of lines as updateLossInvoiceLine, resetting their loss invoice line
	 * to zero.
	 */
	public void resetToZeroLossInvoiceLineFromSettlement(ArrayList lines) throws ServerArchipelException;
}

/*
 * Declares the data access for unique OR packs: selection and contents for status control, quick
 * assembly onto carts, cancelling, unloading, sterilization run and recall lists, packing note
 * links, treatment types, and deposit locations. Several methods return raw ArrayList with no
 * declared element type, so callers must know the element class. Every method can throw
 * ServerArchipelException.
 */
package obvatia.dal.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueORPack;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.ors.DTODepositORPackContents;
import obvatia.dto.ors.DTODepositORPacks;
import obvatia.dto.ors.DTOORPackStatusControlPackContents;
import obvatia.dto.ors.DTOORPackStatusControlPacks;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Data access for UniqueORPack, implemented by PDUniqueORPack.
 */
public interface IPDUniqueORPack extends IPersistenceDelegate<UniqueORPack> {

	public ArrayList getUniqueItemsFromUPUC(long uniqueItemID) throws ServerArchipelException;

	/**
	 * The date range is read through dateType, and forDepositORPack switches the selection; both
	 * business unit ids are passed separately.
	 */
	public ArrayList getORPacks(SelectionCriteria sc,long intBusinessUnitID,long procBusinessUnitID,int dateType,Date fromDate,Date toDate,boolean forDepositORPack) throws ServerArchipelException;

	public ArrayList<DTOORPackStatusControlPackContents> getORPackContents(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Unlike most methods here, this one and the next take a ready SQL string and a Connection,
	 * and also declare SQLException, so the caller owns the connection and sees raw SQL errors.
	 */
	public ArrayList<DTOORPackStatusControlPackContents> processResultsForORPack(String sqlStatement, Connection con, SelectionCriteria sc) throws SQLException, ServerArchipelException;

	public ArrayList<DTOORPackStatusControlPackContents> processResultsForRaggedORPack(String sqlStatement, Connection con, SelectionCriteria sc) throws SQLException, ServerArchipelException;

	/**
	 * Returns nothing; results come back through the mutable arguments packsList, packsCode,
	 * packsAlreadyAssigned and differentPacks, which the caller must create beforehand.
	 */
	public void getPackContentFromQuickAssemble(String firstUniqueItemID, String lastUniqueItemID, long cartID, double cartVolume, ArrayList<Long> packsList, ArrayList<String> packsCode, StringBuffer packsAlreadyAssigned, StringBuffer differentPacks) throws ServerArchipelException;

	/**
	 * The int result and cancellingType are plain numbers at this level, with no declared meaning.
	 */
	public int cancelPack(long uniqueItemID, long reasonCodeID, long employeeID, String chargeNumber, int cancellingType) throws ServerArchipelException;

	public void unloadFromCart(long uiID, long empID) throws ServerArchipelException;

	public ArrayList getORPacksForCart(long cartID) throws ServerArchipelException;

	public void deletePacksForCart(long uniqueItemID) throws ServerArchipelException;

	public boolean isPackCompleted(long productPackID, long uniqueORPack_ID) throws ServerArchipelException;

	public void updateCartStatusToLoaded(long cartID) throws ServerArchipelException;

	public List<Long> getPackContent(UniqueItem ui) throws ServerArchipelException;

	/**
	 * Writes cart, both employees, timestamp and type for one unique item, and
	 * updateDepositLocation decides whether the deposit location is also written.
	 */
	public void updateUniqueORPack(UniqueItem ui, long cartID, long loadEmployeeID, long assembleEmployeeID, Timestamp timestamp, int type, boolean updateDepositLocation) throws ServerArchipelException;

	public ArrayList getAllPacksForSterilizationRun(long sterilizationRunID) throws ServerArchipelException;

	/**
	 * Returns one status-control DTO for one pack id, unlike the list methods around it.
	 */
	public DTOORPackStatusControlPacks loadPackForSterilizationRunStatusControl(long packID) throws ServerArchipelException;

	public ArrayList getPacksForRecallSterilizationRun(long sterilizationRunID) throws ServerArchipelException;

	public long findUniqueORPackIdForAssemblePackingNoteLine(long packingNoteLineId) throws ServerArchipelException;

	public ArrayList loadPacksPrintRecallReportForSterilizatioRun(long sterilizationRunID) throws ServerArchipelException;

	public Date getORAssemblyDate(long uiID) throws ServerArchipelException;

	public void updateTreatmentType(long treatmentTypeID, long uniqueOrPackID) throws ServerArchipelException;

	public ArrayList<PersistentObject> getCustDepDistribPointForUniqueORPack(long uopID) throws ServerArchipelException;

	public long findNotDeliveredUniqueORPackIdForPackingNoteLine(long packingNoteLineId) throws ServerArchipelException;

	public boolean validateUIStatusIfUIIsPackContent(long uiID) throws ServerArchipelException;

	/**
	 * The endAssemble flag selects which assembly timestamp the call concerns.
	 */
	public void updateAssembleTimestamp(long uiID, boolean endAssemble) throws ServerArchipelException;

	public void updateForPackingNote(long packingNoteID) throws ServerArchipelException;

	public UniqueORPack getUniqueORPack(long uniqueItemID) throws ServerArchipelException;

	public long getTreatmentTypeID(long uniqueItemID) throws ServerArchipelException;

	/**
	 * Takes a business unit id, while the matching update below takes the BusinessUnit object; the
	 * location and sterile arguments are the same in both.
	 */
	public boolean existsORPackOnProducingDepositLocation(long businessUnitID, String oldLocation, boolean sterile) throws ServerArchipelException;

	public void updateProducingDepositLocationForORPack(BusinessUnit bu, String oldLocation, boolean sterile) throws ServerArchipelException;

	/**
	 * Takes the same arguments as updateDeliveryDepositLocationForORPack except the new location.
	 */
	public boolean existsORPackOnDeliveryDepositLocation(long buID, long deliveryBUID, String oldLocation, int locationType) throws ServerArchipelException;

	public void updateDeliveryDepositLocationForORPack(long buID, long deliveryBUID, String oldLocation, String newLocation, int locationType) throws ServerArchipelException;

	public ArrayList<DTODepositORPacks> getDepositORPacks(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * The product, size, finishing method and both business unit ids narrow the deposit selection
	 * beyond the SelectionCriteria.
	 */
	public ArrayList<DTODepositORPackContents> getDepositORPackDetails(SelectionCriteria sc, long productID, long sizeDefinitionID, long finishingMethodID, long prodBUID, long deliveryBUID) throws ServerArchipelException;

	public UniqueORPack getUniqueORPackForDepositQuickScan(String idCode) throws ServerArchipelException;

	public void updateUniqueORPackForCancelPackingNote(long pnNoteNumber, long businessUnitID) throws ServerArchipelException;

	public void updateUniqueORPacksforDeleteDeliveryScansForCancelPackingNote(long packingNoteID) throws ServerArchipelException;
}

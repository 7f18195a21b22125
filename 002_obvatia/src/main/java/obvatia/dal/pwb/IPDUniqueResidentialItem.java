/*
 * Declares the persistence contract for unique residential items. It extends the generic
 * persistence delegate for UniqueResidentialItem with operations that resolve ID codes to item
 * IDs, manage primary and secondary IDs, move items between clients, read production and
 * delivery-note history, count batch scans and feed web and SI-app screens. Callers pass in every
 * client, business unit, batch or item ID a lookup needs. Every method reports failure as
 * ServerArchipelException except getStringSequenceNextVal and loadInfoForOUTSCAN, which declare
 * plain Exception.
 */
package obvatia.dal.pwb;

import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.bl.pwb.DTOURIMissingItem;
import obvatia.bl.pwb.URIScanInfo;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.pwb.DTOCustomerSpecialScansOnBatch;
import obvatia.dto.pwb.DTOUniqueResidentialItemWeb;
import obvatia.dto.si.SIUniqueResidentialItemDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

public interface IPDUniqueResidentialItem extends IPersistenceDelegate<UniqueResidentialItem> {

	public void moveToClient(long foreignKey, long deliveryNoteID, UniqueResidentialItem po, boolean synchronize) throws ServerArchipelException;
	/**
	 * Returns a raw ArrayList, so callers must cast the elements; getAllFinishingMethods,
	 * getAllProductsPerClientForResidentialItems and getClientInvoices do the same.
	 */
	public ArrayList getAllForClient(long clientID) throws ServerArchipelException;
	/**
	 * Three overloads map an ID code to a numeric item ID, and each longer one adds flags: first
	 * for including deleted items, then for narrowing the search to business unit and to product
	 * type.
	 */
	public long getUniqueResidentialItemID(String idCode ) throws ServerArchipelException;
	public long getUniqueResidentialItemID(String idCode, boolean includeDeletedItems) throws ServerArchipelException;
	public long getUniqueResidentialItemID(String idCode, boolean includeDeletedItems, boolean businessUnitSpecific, boolean productTypeSpecific) throws ServerArchipelException;
	public ArrayList getAllFinishingMethods(long product_id, long customerID, long size_id) throws ServerArchipelException;
	/**
	 * The primary flag chooses whether the primary or the secondary ID string is returned for the
	 * item.
	 */
	public String getPrimaryOrSecondaryID(long uniqueResidentialItemID, boolean primary) throws ServerArchipelException;
	public void addSecondaryID(long id, String barCode) throws ServerArchipelException;
	public void changeUniqueItemIDCode(long id,String barCode, boolean isCombiCode) throws ServerArchipelException ;

	/**
	 * Takes the item object rather than its ID, as loadInfoForOUTSCAN and loadBatchInfo also do.
	 */
	public void loadSecondaryIDInfo(UniqueResidentialItem po) throws ServerArchipelException;
    public String getStringSequenceNextVal(String seqName) throws Exception;
    public ClientDeliveryNoteLineScan getProductionInformation(long residentialItemID) throws ServerArchipelException;
    /**
     * Same lookup as the single-argument overload, with a batch-on-process ID added as a second
     * key.
     */
    public ClientDeliveryNoteLineScan getProductionInformation(long residentialItemID, long batchOnProcessID) throws ServerArchipelException;
    public ClientDeliveryNote getLastInScanDeliveryNote(long residentialItemID) throws ServerArchipelException;
    public ClientDeliveryNote getLastOutScanDeliveryNote(long residentialItemID) throws ServerArchipelException;
    public String getBusinessUnit(long residentialItemID)throws ServerArchipelException;
    public int countItemsScannedInForBatch(long batchID) throws ServerArchipelException;
    public int countItemsScannedInForBatch(long batchID, int onlyInRepairOrSpecialOrNone) throws ServerArchipelException;
    public String checksForImportProdAssign(String idCode,long businessUnit)throws ServerArchipelException;
    public void loadInfoForOUTSCAN(UniqueResidentialItem po) throws Exception;
    public ArrayList getAllProductsPerClientForResidentialItems(long clientID)throws ServerArchipelException;
    public int existsURIForCustomerScreenOutscan(long residentialItemID, int operationType) throws ServerArchipelException;
    public void loadBatchInfo(URIScanInfo po) throws ServerArchipelException;
    public ArrayList<DTOUniqueResidentialItemWeb> getGarmentsPerClient(long currentCustomer,
			boolean isActive, long currentBusinessUnit) throws ServerArchipelException;
    public boolean clientHasInvoices(long customerID) throws ServerArchipelException;
    public ArrayList getClientInvoices(long invoiceID) throws ServerArchipelException;
    public Client getClientInfoForUniqueResidentialItem(long loadOldExternalID) throws ServerArchipelException;
    /**
     * Two overloads share this name but differ in result: this one takes customer, batch, a
     * show-all flag and a UniqueIdConfiguration and returns a long, while the overload below
     * returns a DTOUniqueResidentialItemWeb.
     */
    public long existsUniqueResidentialItemForIDcode(String idCode,
			long currentCustomerID, long currentBusinessUnitID, boolean plShowAllUniqueResItemsInBU, long currentBatchID, UniqueIdConfiguration idConfig)  throws ServerArchipelException;	
	public long existsSecondaryUniqueResidentialItemForIDcode(String idCode,
			long currentCustomerID, long currentBusinessUnitID, long currentUniqueID) throws ServerArchipelException;
	public List getUniqueGarmentsForWeb(SelectionCriteria sc, List fieldOrder, boolean plShowAllUniqueResItemsInBU) throws ServerArchipelException;
	public DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcode(String idCode, long currentBusinessUnitID, boolean checkAlsoSecondaryID,  long currentCustomerID)
			throws ServerArchipelException ;
	
	public DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcode(String idCode,
			long currentBusinessUnitID, long currentCustomerID) throws ServerArchipelException ;
	public DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcodeAndPlant(String idCode, long id, boolean checkAlsoSecondaryID) throws ServerArchipelException;
	public DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcodeAndPlant(String idCode, long id) throws ServerArchipelException;

	/**
	 * Declared without public, but interface methods are implicitly public, as is getMissingItems
	 * below.
	 */
	DTOUniqueResidentialItemWeb loadUniqueResidentialItemForWeb(long residentialItemID, long businessUnitID)
			throws ServerArchipelException;


	public List<SIUniqueResidentialItemDTO> retrieveUniqueResItemsForSIApp(long businessUnitID, String filterWord) throws ServerArchipelException; 


	/**
	 * Takes the current batch's ghost flag along with its ID, while
	 * existsResidentialSpecialScansForBatch below takes only the batch ID.
	 */
	public List<DTOCustomerSpecialScansOnBatch> getAllResidentialSpecialScansForBatch(long currentBatchID, boolean currentBatchIsGhost) throws ServerArchipelException ;
	public boolean existsResidentialSpecialScansForBatch(long batchID) throws ServerArchipelException;


	ArrayList<DTOURIMissingItem> getMissingItems(long batchID, ArrayList<Long> uresIDs, long businessUnitID)
			throws ServerArchipelException;

	
}

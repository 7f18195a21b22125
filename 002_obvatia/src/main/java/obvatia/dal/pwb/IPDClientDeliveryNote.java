package obvatia.dal.pwb;

import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ResidentialDeliveryNoteLine;
import obvatia.bl.pwb.ResidentialDeliveryNoteLineWeight;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.pwb.DTOClientDeliveryNote;
import obvatia.dto.pwb.DTOClientDeliveryNoteForWeb;
import obvatia.dto.ra.ProductCountsDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Persistence delegate for client delivery notes (CDNs); every method reports data-layer failures
 * as ServerArchipelException.
 */
public interface IPDClientDeliveryNote extends IPersistenceDelegate<ClientDeliveryNote> {

    Batch getBatchForPresort(long clientID, Date date) throws ServerArchipelException;
	
	/**
	 * The paired min/max arguments bound the department, client, batch number, note number and
	 * delivery date ranges of the report selection.
	 */
	ArrayList getCollectionForClientDeliveryNoteReport(long buID, long customerID, long minDepartment, long maxDepartment, long minClient
			, long maxClient, int year, int week, long minBatchnr, long maxBatchnr, long minNote, long maxNote
			, Date minDate, Date maxDate)
			throws ServerArchipelException;
	
	ArrayList getCollectionForClient(long pClientId, Date pStartDate, boolean standard) throws ServerArchipelException;
	
	DistributionPoint getDistributionPoint(long pDistributionPointId) throws ServerArchipelException;
	
	/**
	 * Redeclared so the criteria-driven query of the base delegate returns a raw ArrayList of CDN
	 * rows.
	 */
	@Override
	ArrayList dynamicGetCollection(SelectionCriteria pSelectionCriteria) throws ServerArchipelException;

    long getClientDelNoteIDInBatch(long pBatchId, long pClientId, int pSequenceNumber) throws ServerArchipelException;

    /**
     * Overload that takes an explicit flag for whether cancelled notes may be matched; the shorter
     * overload leaves that choice to the implementation.
     */
    long getClientDelNoteIDInBatch(long pBatchId, long pClientId, int pSequenceNumber, boolean pIncludeCancelled)
			throws ServerArchipelException;

    int getNumberOfClientDelNotesInBatch(long pBatchId, int pStatus) throws ServerArchipelException;

    long getClientDelNoteIDInBulkBatch(long pBatchId, long pClientId) throws ServerArchipelException;

    /**
     * The sequence bounds select a slice of the batch, as in the print query.
     */
    ArrayList getCollectionForSort(long pBatchId, long pClientId, long pProductId, int pFromSequenceId, int pToSequenceId)
			throws ServerArchipelException;

    int getHighestSequenceNumberInBatch(long pBatchId) throws ServerArchipelException;

    int getHighestBoxNumberInBatch(long pBatchId, int pSequenceNumber) throws ServerArchipelException;

    long getNoteNumber(String pOrderNumber) throws ServerArchipelException;

    /**
     * Typed list, unlike most collection queries here, which return a raw ArrayList that callers
     * must cast.
     */
    ArrayList<ClientDeliveryNote> getClientDelNotesInBatchForPaterNoster(long pBatchId) throws ServerArchipelException;
    
    /**
     * customerOptions is a raw list; its element type is set by the implementation.
     */
    List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(long pBatchId, int fromSequence, int toSequence, ArrayList customerOptions, boolean includeCancelled) throws ServerArchipelException;
    
    ArrayList getNotInvoicedClientDelNotes(long pCustomerId, long pBusinessUnitId, long pPlantId, Date pFromDate, Date pToDate
			, int pDeliveryViewType, boolean pIncludeCN) throws ServerArchipelException;

    boolean isNoteInvoiced(long pCDNID) throws ServerArchipelException;
    
    public boolean isNoteAlreadyCorrected(long pClientDelNoteID, long pSpecialChargeID) throws ServerArchipelException;

    /**
     * Extended overload adding the cancelled-notes flag and a job id for the same not-invoiced
     * selection.
     */
    ArrayList getNotInvoicedClientDelNotes(long pCustomerId, long pBusinessUnitId, long pPlantId, Date pFromDate, Date pToDate,
			int pDeliveryViewType, boolean pIncludeCN, boolean includeCancelled, int jobID) throws ServerArchipelException;
    
    /**
     * Marks every note id in the list as invoiced; the element type of the raw list is set by
     * callers.
     */
    void setNotesToInvoiced(ArrayList pClientDelNoteIds) throws ServerArchipelException;

    long getAnyClientDelNoteIDInBatch(long pBatchId, long pClientId, long pProductId) throws ServerArchipelException;


    public boolean existsDeliveryHistory(long pNoteId) throws ServerArchipelException;
    
    public ArrayList getNotesInfo(long pClientId, long pPlantId, Date pFromDate ,Date pToDate) throws ServerArchipelException;

	/**
	 * Returns a boolean despite the getter name; pair with updateDelDateInBatch, which writes the
	 * new date for the batch.
	 */
	public boolean getChangeDelDateInBatch(long pBatchId) throws ServerArchipelException;

	public void updateDelDateInBatch(long pBatchId, Date pDate) throws ServerArchipelException;

	public Date getMinDeliveryDateInBatch(long pBatchId) throws ServerArchipelException;
	
	public ArrayList getClientDelNotesForDirectInvoice(long pInvoiceSpecChargeId, ArrayList pClientDelNoteList) throws ServerArchipelException;

	public ArrayList getNotInvoicedClientDelNotesDirect(ArrayList pClientDelNoteList, boolean pIncludeCN) throws ServerArchipelException;

	public long getClientDelNoteIDInBatchFromOutscan(long pBatchId, long pClientId) throws ServerArchipelException;
	
	public ArrayList<DTOClientDeliveryNoteForWeb> getClientDeliveryNotes(long pCustomerId) throws ServerArchipelException;

	public ArrayList updateCDNForSortDeviceScan(long pLineId, long pClientDeliveryNoteId) throws ServerArchipelException;

	public int getSpecialChargeQty(long pBatchID,long pInvoiceCategoryID, int pInvoiceCategoryViewTypeID)throws ServerArchipelException;

	public ArrayList getNotInvoicedClientDelNotesForCappedClient(long pCustomerID,long pBusinessUnitId,long pPlantId,Date pFromDate,Date pToDate,
			boolean pincludeCorrected,boolean pincludeCancelled) throws ServerArchipelException;
	
	/**
	 * Tested before determineAdditionalClientDeliveryNote, which splits a scheduled CDN once it
	 * exceeds the maximum sort.
	 */
	public boolean exceedsMaxSort(long pBatchId, long pClientId, long pProductId) throws ServerArchipelException;

	/**
	 * Get additional CDNs if scheduled CDN exceeds MAX SORT. 
	 * If scheduled CDN not exceeded, return null. 
	 * 
	 * @see ClientDeliveryNote	isAdditionalNote
	 * 
	 * @param batchId
	 * @param clientId
	 * @param productId
	 * 
	 * @return		Existing additional CDN, if any. Else, a newly created CDN. 
	 * 				The newly cretaed CDN is NOT saved yet.
	 * 
	 * @throws ServerArchipelException
	 */
	public ClientDeliveryNote determineAdditionalClientDeliveryNote(long batchId, long clientId, long productId)throws ServerArchipelException; 

	/**
	 * Determine if scheduled CDN or an additional CDN needs to be used.  
	 * @param batchId
	 * @param clientId
	 * @param productId
	 * @return		HashMap holding a CDN-quantity pair.  The quantity is the maximum number of items of the given product that can be added to the respective CDN. 
	 * If an integer value is returned in the hashMap, nr of scan anylazer may use in counting to fill up existing CDNs {@link ClientDeliveryNote isFull(long)} 
	 * @throws ServerArchipelException
	 */
	HashMap<ClientDeliveryNote, Long> getNotFullCDN(long batchId, long clientId, long productId) throws ServerArchipelException;

	/**
	 * Duplicate CDN (without lines). 
	 * 
	 * @param clientDelNoteId
	 * @param newBatchId
	 * @return	Id from new ClientDeliveryNote
	 * @throws ServerArchipelException
	 */
	public long duplicateClientDeliveryNote(long clientDelNoteId, long newBatchId)throws ServerArchipelException;

	/**
	 * Cancel ClientDeliveryNote identified by clientDelNoteId.
	 * '{@link ClientDeliveryNote cancel()}'
	 * 
	 * @param clientDelNoteId	NoteId to cancle
	 * @throws ServerArchipelException
	 */
	void cancelClientDeliveryNote(long clientDelNoteId)throws ServerArchipelException;
	
	/**
	 * Hands one note to the archiving process through the given report sender.
	 */
	void exportToSaperionPDFArchiving(SendReportsFromServer server, long noteId, ProcessSaperionPDFArchiving process) throws ServerArchipelException;
	
	public ArrayList<DTOClientDeliveryNote> getClientDelNotesInBatch(long pBatchId) throws ServerArchipelException;

	public ClientDeliveryNote getClientDelNoteForEmptyBox(long pTitanTransactionId, long pTitanItemId) throws ServerArchipelException;
    
    // Residential delivery
    
    /**
	 * @param pByCDNId	CDN-ID
	 * @param pSequence	-1 for all lines
	 */
    public ArrayList<ResidentialDeliveryNoteLine> getClientDelNoteLinesNotCompletedPN(long pByCDNId, int pSequence) throws ServerArchipelException;
    
    public ArrayList<ResidentialDeliveryNoteLineWeight> getClientDelNoteWeightLinesNotCompletedPN(long pClientDelNoteId, int pSequence) throws ServerArchipelException;
    
    /**
     * Assigns the packing note and route control to the CDNs matching the given note, route, stop,
     * client, product and sequence.
     */
    public void setPackingNoteForClientDeliveryNotes(long pPackingNoteId, long pRouteControlId, long pNoteId, long pRouteId, long pStopId
			, long pClientId, long pProductId, int pSequence) throws ServerArchipelException;

    /**
     * Writes delivery date, route, stop and status onto the notes selected by client, product,
     * batch, note and packing note.
     */
    public void setDeliveryDateAndRouteInfoForClientDeliveryNotes(Date pDeliveryDate, long pRouteId, int pSequenceNumber, long pStopNumber
			, long pStopId, long pClientId, long pProductId, long pBatchId, long pNoteId, long pPackingNoteId, long pRouteControlId, int pStatus) throws ServerArchipelException;

	public void syncDeliveryDateWithResidentialDeliveryNote(long pRouteControlId, Date pNewDeliveryDate) throws ServerArchipelException;

	public ArrayList<PackingNote> getResidentialDeliveryNotesForBatch(long pDeliveryNoteId, int pStatus) throws ServerArchipelException;

	/** Mainly used for residential (independent) to realign a pnl on the given note line
	 * @param clientDeliveryNoteId		id from note to align
	 * @param pStopNumber				pnl.id_stopnumber
	 * @param pSequenceNumber			pnl.seqno
	 * @param pInternalBox				pnl.internalbox
	 * @param routeControlId			pnl.id_routecontrol
	 * 
	 * @throws ServerArchipelException
	 */
	void updateDelDateAndRouteInfo(long clientDeliveryNoteId, Date pStopDate, long pStopNumber, int pSequenceNumber
			, long pInternalBox, long routeControlId) throws ServerArchipelException;

	/**
	 * Overload limited to one plant; the next one narrows the update to a single client in that
	 * plant.
	 */
	public void updateClosingDate(long pPlantID) throws ServerArchipelException;
	public void updateClosingDate(long pPlantID, long pClientID) throws ServerArchipelException;
    
    /**
     * Update the CDNs belonging to <b>one</b> Stop with the <b>moved</b> RouteControl, sequence number and delivery date. 
     * The CDNs to update are not the ones belonging to the moved PNs, but the other transport configurations in these CDNs. 
     * @param pStopId			Stop id to be moved
     * @param pClientId			Client-id for confirming <u>pStopId</u>
     * @param routeControlDest	RouteControl the CDN should link to
     * @param pDestSequence		Sequence number for CDN/Stop in destination
     * @param pNewDate			New delivery date
     * 
     * @throws ServerArchipelException
     */
	void updateClientDeliveryNotesForMoveStop(long pStopId, long pClientId, RouteControl routeControlDest, int pDestSequence
			, Date pNewDate) throws ServerArchipelException;

	/** Join stop on clientDeliveryNote is used
	 * 
	 * Update each clientDeliveryNotes in this stop and make the id_stop and seqno NULL. 
	 * @param pStopID stop-id
	 * @throws ServerArchipelException
	 */
	void updateClientDeliveryNotesForCancelStop(long pStopID) throws ServerArchipelException;
	/**
	 * List form of the single-stop cancel; each stop id in the list gets the same update.
	 */
	void updateClientDeliveryNotesForCancelStop(ArrayList stopIds) throws ServerArchipelException;

	/**
	 * Update each clientDeliveryNotes reference to this stopnumber with a new stopnumber. 
	 * Check if clientDeliveryNotes belong to packingNotes. Then, update the packingNote as well. But only packingNotes that fall in the range to check. 
	 * @param pStopNumber
	 * @throws ServerArchipelException
	 */
	void updateClientDeliveryNotesForStopNumber(long pCDNID, int pStopNumber) throws ServerArchipelException;

	/**
	 * Returns an int, taken from the update; batchUpdateClientDeliveryNotesForCustomerRouteDate
	 * applies the same change for a list of stops.
	 */
	public int updateClientDeliveryNotesForCustomerRouteDate(long pRouteControlId, long pRouteId, Date pStopDate, long pStopNumber
			, long pInternalBox, int pSequenceNumber, long pBatchId) throws ServerArchipelException;

	/**
	 * Get CDNs that are not assigned to a specific RouteControl. 
	 * Also do not take Invoice type SUBSCRIPTION
	 * 
	 * @param routeControl
	 * @return ArrayList<ClientDeliveryNote>
	 * @throws ServerArchipelException
	 */
	ArrayList<ClientDeliveryNote> getNotAssignedCDNs(RouteControl routeControl) throws ServerArchipelException;

	/**
	 * Link CDN/PackingNoteLine to a RouteControl and give sequenceNumber. 
	 * @param routeControl			RouteControl to link with packingNoteLine</u>
	 * @param clientDeliveryNote	CDN including pnl status
	 * @param stop					Stop the CDN belongs to
	 * 
	 * @throws ServerArchipelException
	 */
	void linkCNDToRC(RouteControl routeControl, ClientDeliveryNote clientDeliveryNote, Stop stop) throws ServerArchipelException;

	/**
	 * All CDNs belonging to pPackingNote is one stop.  Note that, although one customer may not have more than on more PPN id, another customer could have. 
	 * Thus first fetch the stop, then retrieve the CDNs. 
	 * 
	 * @param stop packingNote is in use for the given stop, if it is 
	 * @throws ServerArchipelException
	 */
	public void updateAllCDNsBelongingToPN(Stop stop, long pPackingNoteId) throws ServerArchipelException;
	
	/**
	 * True when notes in one batch carry more than one delivery date; see
	 * getMinDeliveryDateInBatch for the earliest.
	 */
	public boolean existMultipleDeliveryDatesInBatch(long pBatchId) throws ServerArchipelException;

	/**
	 * Check on pending packingNotes. 
	 * @param pBatchId
	 * @throws ServerArchipelException
	 */
	public List<String> getPackingNoteStatusForClientDelNotesInBatch(long pBatchId) throws ServerArchipelException;
	
	public void batchUpdateClientDeliveryNotesForCustomerRouteDate(ArrayList<Stop> pStopsToUpdate) throws ServerArchipelException;
	public ClientDeliveryNote getClientDelNoteForResidentialItem(long pResidentialItemId) throws ServerArchipelException;

	/**
	 * Retrieve productcounts on CDNs. If id_product is given as ALLPRODUCTS (-1), return for each product.
	 * @param pCDNIds	ArrayList of CDNs {@link ClientDeliveryNote getID()}
	 * @param pProductId	Denote product-id or ALLPRODUCTS when no reference needed. 
	 * 
	 * @return List of counts from cdnIds
	 */
	public ArrayList<ProductCountsDTO> getProductCountsForCDNList(ArrayList<Long> pCDNIds, long pProductId) throws ServerArchipelException;

	/**
	 * Get In-scans from all cdnLines given by array
	 * @param pCDNIds	Ids from ClientDeliveryNote {@link ClientDeliveryNote getID()}
	 * @throws ServerArchipelException
	 */
	public int getResidentialInscansForCDNList(ArrayList<Long> pCDNIds) throws ServerArchipelException;

	/**
	 * Retrieve CDN by given residential item
	 * @param pUniqueResidentialItemId	Id from URI
	 * @throws ServerArchipelException
	 */
	public ClientDeliveryNote getClientDelNoteForURI(long pUniqueResidentialItemId) throws ServerArchipelException;
	
}

package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.util.ArrayList;

/**
 * Child delegate for CDN lines, tied to a parent CDN through IPDPOChild.
 */
public interface IPDClientDeliveryNoteLine extends IPDPOChild<ClientDeliveryNoteLine> {

    ClientDeliveryNoteLine getClientDeliveryNoteLine(long pClientDeliveryNoteId, long pProductId, long pActionId, long pCustomerId) throws ServerArchipelException;

    long getUniqueClientDeliveryNoteLine(long pPackingNoteId, long pMaterialId, long pActionId, long pClientId) throws ServerArchipelException;

    ArrayList getDelayedProducts(long pBatchId, boolean includeCancelled) throws ServerArchipelException;

    /**
     * The sequence, material, client and edition numbers are written onto the existing line found
     * by pLineId.
     */
    long updateLine(long pLineId, long pActionId, long pMaterialId, long pClientId, int pSequenceNo , int pMaterialNo, int pClientNo, int pEdition) throws ServerArchipelException;

    ArrayList getMissingProducts(long pBatchId) throws ServerArchipelException;

    /**
     * pGetCountsFor selects which counts are returned for each incomplete note.
     */
    ArrayList getIncompleteDeliveryNotes(long p_Batch_ID, int pGetCountsFor) throws ServerArchipelException;

    int countDeliveryNoteLineNotCountedOut(long pBatchId) throws ServerArchipelException;

    /**
     * Same count as the batch-wide overload, restricted to one sequence number.
     */
    int countDeliveryNoteLineNotCountedOut(long pBatchId, int pSequenceNumber) throws ServerArchipelException;

    ArrayList<ClientDeliveryNoteLine> addClientDeliveryNoteLinesForCounting(long pBatchId, long pProductId, long pCustomerId
			, Date pInvoiceDate) throws ServerArchipelException;

    ArrayList getNotInvoicedLines(long pBusinessUnitId, long pCustomerId, long pProductId, Date pFromDate, Date pToDate
			, boolean pIncludeDelivNoteCorrection, int pInvoiceDeliveryViewType) throws ServerArchipelException;

    void setLinesToInvoiced(ArrayList pClietDelNoteLineIds) throws ServerArchipelException;

    ArrayList getNotInvoicedLinesDirect(ArrayList pClientDelNoteList, boolean pIncludeCN) throws ServerArchipelException;
    
    /**
	 *  Gets the uninvoiced lines given a customer, plant, Period and a given capped client.
	 *  This is used while trying to tally detail report and the screen. 
	 */
	public ArrayList getNotInvoicedLinesForCappedClient(long pCustomerID,long pBusinessUnitId,long pPlantId,Date pFromDate, Date pToDate,
			boolean pIncludeCorrected, int pCategoryViewType) throws ServerArchipelException; 
    
	/**
	 * Get all lines in delivery note. Sorted on Month, Decade and Day
	 * @param pID 					Id from CDN
	 * @param pIncludeCancelled		If true, exclude all CANCELED lines
	 * 
	 * @throws ServerArchipelException
	 */
	public ArrayList<ClientDeliveryNoteLine> loadAll(long pID, boolean pIncludeCancelled) throws ServerArchipelException;
	
	/**
	 * Bulk-batch form of getMissingProducts, narrowed to one product and a reference day of the
	 * month.
	 */
	public ArrayList getMissingProducts(long pParentsBatchInBulkBatch, long pProductID, int pReferenceDayOfMonth) throws ServerArchipelException;

    /**
	 * Update CDNLine and insert ALL lineScans linked to the residential item
	 * Link correponding Lines in CDN to newly created lines in CDNLineScan. 
	 * If CNDline not exists, create and add to CDN. 
	 * Also link instorwaitdeliveryscan to newly created clientdelnotelinescan
     */
	public ClientDeliveryNoteLine updateCDNLineAndLineScan(UniqueResidentialItem uniqueResidentialItem) throws ServerArchipelException;

}

/*
 * Declares the persistence contract for PackingNoteLine objects via IPDPOChild<PackingNoteLine>.
 * It covers creating lines for counting and loans, selecting lines to invoice, reading delivery
 * scans, updating quantities on bulk and linked lines, and reading lines for printing and export.
 * Every method except sendIncidentalInventory declares ServerArchipelException; that one declares
 * SQLException instead. Many methods return a raw ArrayList or List, leaving element types to
 * casts at the call site. getLinesToInvoice, getLinesFromDeliveryScans, loadAll,
 * fillLinesToInvoice and getPackingNoteLine are overload families, so the argument list decides
 * which variant runs.
 */
package obvatia.dal.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.ExchangeCartCycle;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.DTOGarmentSalesHistory;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.IPDPOChild;
import obvatia.dto.pa.PAPackingNoteLineDTO;
import obvatia.exceptions.ServerArchipelException;

import java.io.BufferedWriter;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public interface IPDPackingNoteLine extends IPDPOChild<PackingNoteLine> {

    /**
     * Thirteen positional parameters, including the booleans createNew, fordelDate and doCall, so
     * a misplaced flag or id still compiles.
     */
    public ArrayList addDeliveryNoteLinesForCounting(long packingNoteId, long customerId, long distrPointId, int quantity, long deliverableId, boolean createNew, Date deliveryDate, int lineNr,
                                                                                                                long plantId, long userId, boolean fordelDate, boolean doCall, long deliveryTimeSlotId) throws ServerArchipelException;
    
    /**
     * Selects by a raw list of productIds and one date. The overload below selects by a date range
     * instead.
     */
    public ArrayList getLinesToInvoice(long customerId, ArrayList productIds, long myId, long invoiceReportId, Date date) throws ServerArchipelException;
    
	/**
	 * Uses the fully qualified java.sql.Date, which is the same type as the imported Date, so both
	 * overloads take the same date class.
	 */
	public ArrayList getLinesToInvoice(long customerId, long myId, long invoiceReportId, java.sql.Date dateFrom, java.sql.Date dateTo)
			throws ServerArchipelException;
	
	/**
	 * The one-argument form. The two-argument overload further down adds a second raw ArrayList
	 * named lines.
	 */
	public void fillLinesToInvoice(ArrayList myLines) throws ServerArchipelException;

	public ArrayList getLinesFromDeliveryScans(long scanPointId, long customerId, long productId, long deliverableId,
			long userId, long deliveryRouteId, long plantId, int scanType, Date deliveryDate) throws ServerArchipelException;

	/**
	 * Each getLinesFromDeliveryScans overload extends the previous one with trailing arguments.
	 * This one adds getLineInfo, later ones add customerIdFrom, customerIdTill and
	 * allLinesFromCurrentRoute, and the last adds onlySentScans.
	 */
	public ArrayList getLinesFromDeliveryScans(long scanPointId, long customerId, long productId, long deliverableId,
			long userId, long deliveryRouteId, long plantId, int scanType, Date deliveryDate, boolean getLineInfo) throws ServerArchipelException;

    /**
     * Returns an int, not a boolean, so callers test the value themselves.
     */
    public int hasPackingNoteLineUniqueItems(long packingNoteId) throws ServerArchipelException;

    public int hasPackingNoteLineUniqueItemsForDeliveryNote(long packingNoteId) throws ServerArchipelException;

    /**
     * Takes Product and SizeDefinition objects, while createRelatedLoan below takes plain ids for
     * product and size.
     */
    public ArrayList createUnrelatedLoan(long sequenceNrDateId, long deliveryNoteId, Product product, SizeDefinition size) throws ServerArchipelException;

    /**
    * This method copies a packing note line and creates a new packing note line starting from a loan item: loan item-quantity + 1. 
    * In addition a new packing note with the new loan item is created. 
    *  
    * @param deliveryDate
    * @param distributionPointId
    * @param customerId
    * @param productId
    * @param sizeId
    * @param finishingMethodId
    * @return
    * @throws ServerArchipelException
    */
   public ArrayList<Long> createRelatedLoan(Date deliveryDate, long distributionPointId, long customerId, long productId, long sizeId, long finishingMethodId) throws ServerArchipelException;

   public int getQuantityPackingNoteLines(long customerId, long distrPointId, long deliverableId, long statusId, Date fromDate, Date tillDate) throws ServerArchipelException;

   public String getDelSchemeCodeForPackingNoteLine(long customerId, long productId, long sizeId,  long finishingMethodId, Date deliveryDate) throws ServerArchipelException;
   
   /**
    * Receives the quantity before and after together with the earlier delivery amount, so the
    * caller must capture qtyBefore and deliveryAmountBefore before changing the line.
    */
   public void updateBulkPackingNoteLine(long packingNoteId, long customerId, long deliverableId, long deliveryTimeSlotId, int qtyBefore, int qtyAfter, int deliveryAmountBefore) throws ServerArchipelException;
   
   /**
    * Same parameters as updateBulkPackingNoteLine plus a trailing deliveredAmount.
    */
   public void updateBulkPackingNoteLineWithDelivered(long packingNoteId, long customerId, long deliverableId, long deliveryTimeSlotId, int qtyBefore, int qtyAfter, int deliveryAmountBefore, int deliveredAmount) throws ServerArchipelException;

   public void removeLinesWithDeliveredAmountZero(long packingNoteId) throws ServerArchipelException;
   
   public void synchronizeBulkPackingNoteLine(long packingNoteId, long customerId, long deliverableId, long deliveryTimeSlotId)throws ServerArchipelException;

   public ArrayList getLinesForActiveStockDelivery(long stopId) throws ServerArchipelException;

   public ArrayList getLinesForOutscanPerRoute(long routeId)throws ServerArchipelException;

   /**
    * Returns a long rather than a PackingNoteLine. The overload further down drops
    * distributionPlaceId from the middle of the argument list.
    */
   public long getPackingNoteLine(long packingNoteId, long customerId,  long distributionPlaceId, long deliverableId) throws ServerArchipelException;

   public ArrayList getDeliveryNoteLinesForAsciiPrinting(long deliveryNoteId, long plantId) throws ServerArchipelException;
   
   public PackingNoteLine getProductPlantSettings(PackingNoteLine packingNoteLine, long plantId) throws ServerArchipelException;
   
   public void loadInfoRelatedToMaxCartQty(PackingNoteLine myPackingNoteLine, PackingNote packingNote, int quantityToBePacked) throws ServerArchipelException;
   
   /**
    * weekMonthPerMonth and maxPercentage are both ints placed side by side, so swapping them is
    * not caught at compile time.
    */
   public ArrayList getAllLinesForAverageCalcDelStd(long customerId, Date minDate, Date maxDate, int weekMonthPerMonth, int maxPercentage) throws ServerArchipelException;
   
   public ArrayList getAllLinesForStralforsDelNoteAppendix(long deliveryNoteId, long customerId, Language language) throws ServerArchipelException;
   
   public RouteControl getRouteControlPerPackingNoteLine(long mySpecificId) throws ServerArchipelException;
   
   public ArrayList getLinesForExportMatSortInfo(long deliveryNoteId) throws ServerArchipelException;
   
   public ArrayList getLinesForUNIAutoReplacement(long myId, long customerId, long distributionPlaceId, Date myDate, long lineFromId) throws ServerArchipelException;
   
   /**
    * The amounts are doubles here, while most quantity parameters in this contract are ints. It
    * returns an int.
    */
   public int updateLinesForUNIAutoReplacement(long packingNoteFromId, long customerId, long deliverableId, long timeSlotFromId, long lineFromId, double amountDiffFrom, double amountDoneFrom, long userId) throws ServerArchipelException;
   
   public ArrayList loadAll(long invoiceId, String filter) throws ServerArchipelException;
   
   
   /**
    * Extends loadAll(invoiceId, filter) with a cross-company flag, a customer id and a Date.
    */
   public ArrayList loadAll(long invoiceId, String filter, boolean showCrossCompanyAtPlant, long customerId, Date CorrectDate) throws ServerArchipelException;
   
   public void fillLinesToInvoice(ArrayList myLines, ArrayList lines) throws ServerArchipelException;
   
   /**
    * Receives both the stops list and an Iterator itStop, so whatever the implementation does with
    * itStop acts on the caller's own iterator position.
    */
   public ArrayList getStopDeliveryNotesForExportPDS(BufferedWriter breader, Iterator itStop, ArrayList stops) throws ServerArchipelException;
   
   public ArrayList getPackingNoteLinesForMountingOrder(long mountingOrderId) throws ServerArchipelException;
   
   public String getConsignmentNoteConnectedNotes(long consignmentNoteId, long customerId, long routeId, Language Language) throws ServerArchipelException;
   
   public long getPackingNoteLine(long packingNoteId, long customerId, long deliverableId) throws ServerArchipelException;

   public ArrayList getAllORPackingNoteLineContents(long myId) throws ServerArchipelException;  
   

   public double getConsignmentNoteTotalAmount(long departmentId, long routeId, long customerId) throws ServerArchipelException;
   
   public PackingNoteLine loadAdditionalInfoPackingNoteLine(long iid) throws ServerArchipelException;
   
   /**
    * Returns an int array whose length the signature does not fix.
    */
   public int[] computePrevStdAndNormAmounts(long customerId, long deliverableId, long toId, long lineId, Date deliveryDate) throws ServerArchipelException;

   public ArrayList loadAllForPackingAssistant(long packingNoteId, boolean isFirstPart, boolean isPicking, boolean isStockpoint) throws ServerArchipelException;

   public boolean isPackingNoteEmpty(long iid) throws ServerArchipelException;
   
   /**
    * The boolean add and the boolean cleanProduct bracket two numeric arguments, so their order
    * must match the declaration.
    */
   public void updateDeliveredQty(boolean add, int delamfrom, long packingNoteLineId, boolean cleanProduct) throws ServerArchipelException;

   /**
    * Takes a typed ArrayList<Long> and returns ArrayList<String>, unlike the raw lists elsewhere
    * in this contract.
    */
   public ArrayList<String> existsWeighingCategoryForPackingNoteLines(ArrayList<Long> packingNoteFromIdsList) throws ServerArchipelException;

   public ArrayList loadLinesForContainerShipping(long iid) throws ServerArchipelException;

   public ArrayList getLinesFromDeliveryScans(long scanPointId, long customerId, long productId, long deliverableId,
			long userId, long deliveryRouteId, long plantId, int scanType, Date deliveryDate, boolean getLineInfo, long customerIdFrom,
			long customerIdTill, boolean allLinesFromCurrentRoute) throws ServerArchipelException;
   
   /**
    * Adds onlySentScans to the fourteen-argument getLinesFromDeliveryScans above.
    */
   public ArrayList getLinesFromDeliveryScans(long scanPointId, long customerId, long productId, long deliverableId,
			long userId, long deliveryRouteId, long plantId, int scanType, Date deliveryDate, boolean getLineInfo, long customerIdFrom,
			long customerIdTill, boolean allLinesFromCurrentRoute, boolean onlySentScans) throws ServerArchipelException;

   public ArrayList getLinesForExportMatSortInfoPositek(ArrayList packingNoteIds) throws ServerArchipelException;

   public int getDeliveredAmountForExportMatSortInfoPositek(long iid) throws ServerArchipelException;

   /**
    * Returns a typed List<PackingNoteLine> but takes raw ArrayLists for the customer and line id
    * filters.
    */
   public List<PackingNoteLine> getPackingNoteLinesForSalesOrderDiscount(ArrayList customerTillIds, Date periodFrom, Date periodTill, ArrayList linenrIds) throws ServerArchipelException;


   public void setLinesToInvoicedForSalesOrder(ArrayList<DTOGarmentSalesHistory> allSalesHistoryEntries, InvoiceHeader header) throws ServerArchipelException;

   public int getExtraBagsQty(long packingNoteLineId) throws ServerArchipelException;
   
   public boolean existsOtherProcessedPNWithAutoReplacement(PackingNoteLine myLine) throws ServerArchipelException;
   
   /**
    * Despite the exists prefix, it returns a long rather than a boolean.
    */
   public long existsPackingNoteLineForPNAndUI(long distrPlaceId, long customerId, long uniqueItemId, long deliverableId) throws ServerArchipelException;

   public ArrayList getPNLforPackingTS(long stopId, long deliveryTimeSlotId) throws ServerArchipelException;

   public void loadInfoFromDeliveryNoteDialog(PersistentObject object) throws ServerArchipelException;

   public PackingNoteLine getSubstituteItemForPNLProduct(long packingNoteId, long packingNoteLineId) throws ServerArchipelException;
   
   /**
    * quantity is a double here, while updatePackingNoteLineContentsQuantity below takes an int
    * quantity.
    */
   public void createPackingNoteLineContents(PackingNoteLine myLine, long deliverableId, long lineNr, long packType, double quantity) throws ServerArchipelException;

   /**
    * Keyed by lineId where the create method above takes lineNr, with deliverableId and packType
    * in matching positions.
    */
   public void updatePackingNoteLineContentsQuantity(PackingNoteLine myLine, long deliverableId, long lineId, long packType, int quantity) throws ServerArchipelException;

   public boolean existsPackingNoteLineContentForPNL(long packingNoteLineId, long deliverableId, long lineId, long packType) throws ServerArchipelException;

   public int getAssembledQtyForPNL(long packingNoteLineId) throws ServerArchipelException;

   public void updateCustomerPNline(PackingNoteLine packingNoteLine) throws ServerArchipelException;

   public void updateDeliveredQtyOnLinkedPNline(long packingNoteLineId) throws ServerArchipelException;

   public boolean sameBundleQtyOnAllLinkedNotes(PackingNoteLine packingNoteLine) throws ServerArchipelException;

   public List<PackingNoteLine> getLinesForLinenReduction(long customerId, long routeId, ArrayList<Long> productIds)throws ServerArchipelException;

   public void updatePNLForLinenSmoothener(PackingNoteLine pnl) throws ServerArchipelException;

   public void updateBulkPNLForLinenSmoothener(long iid)throws ServerArchipelException;

   /**
    * Declares SQLException rather than ServerArchipelException, so callers of this method handle a
    * different checked exception.
    */
   public void sendIncidentalInventory(long customerId, long deliverableId, long plantId, int lineNr, long userId, boolean isExtraDelivery) throws SQLException;
      
   public void deleteLinesOnBulkPackingNote(PackingNote packingNote) throws ServerArchipelException;

   public void updateDeliveredWithOrderedAllPackingNoteLines(PackingNote packingNote) throws ServerArchipelException;

   public void updateOrderedQuantitiesOnPNL(int normStock, long packingNoteLineId) throws ServerArchipelException;

   public PackingNoteLine getNoChargeGDDeliveryForPool(long poolId) throws ServerArchipelException;

   
   public ArrayList<PackingNoteLine> getLinesForExchangeCartPacking(long stopId)throws ServerArchipelException;
   
   /**
    * Takes an ExchangeCartCycle object plus the line id and returns a long.
    */
   public long updatePackingNoteLineForExchangeCartCycle(ExchangeCartCycle exchangeCartCycle, long packingNoteLineId) throws ServerArchipelException;

   public long getLinkedCustomerPackingNoteLineForPoolItem(long customerFromId, long poolCustomerId,long poolDeliverableId, long poolLineId) throws ServerArchipelException;

   public void updatePackingNoteLineForScannedUniqueBundle(long packingNoteLineFromId, int amount, int amountDeliv) throws ServerArchipelException;

   /**
    * Five of its six arguments carry the Till suffix, and deliveryAmountBegin comes last.
    */
   public void updateQtyOnCustomerPackingNoteLine(long packingNoteTillId,long customerTillId, long deliverableTillId, long lineTillId, int deliveryAmountTill, int deliveryAmountBegin) throws ServerArchipelException;

   /**
    * Filters by two id bounds, two dates and a statusId, and returns an int total.
    */
   public int getTotalDelivered(long customerId, long routeId, long fromId, long tillId, Date dateFrom, Date dateTo, long statusId) throws ServerArchipelException;

   public List<PAPackingNoteLineDTO> getPackingNoteLinesForPASA(long userId, long shipmentTypeId, String screenLanguage)throws ServerArchipelException;

   public boolean isPNLForCog(long packingNoteLineId) throws ServerArchipelException;

   public boolean existOutstandingLines(long packingNoteId) throws ServerArchipelException;

	public <Integer> ArrayList changePNLFinishingMethod(long customerId, long podistrPointId, long packingNoteDetailId,long oldFinishingMethodId, long finishingMethodId) throws ServerArchipelException;

	/**
	 * Paired with updateInvoiceHeaderForDeliveredWashLines below; both are keyed only by
	 * packingNoteId and return void.
	 */
	public void removeInvoiceHeaderForDeliveredWashLines(long packingNoteId) throws ServerArchipelException;

	public void updateInvoiceHeaderForDeliveredWashLines(long packingNoteId) throws ServerArchipelException;

	public PackingNoteLine getDetailsForInventoryAdjustment(long packingNoteLineId) throws ServerArchipelException;

}

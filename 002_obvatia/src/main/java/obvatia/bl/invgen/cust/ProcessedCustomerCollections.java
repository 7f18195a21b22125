package obvatia.bl.invgen.cust;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.scan.UniqueItemLoss;

/**
 * The records of one customer that were put on the invoices being created; after the invoices are
 * saved they are marked as invoiced. Every list starts empty.
 */
public class ProcessedCustomerCollections {

	/** processing business units per activity of the customer, kept by the invoice entities */
	private Map allProcessingBUPerActivity = new HashMap();

	/** sales and credit notes put on the invoice */
	private ArrayList<WorkOrder> salesAndCreditNotesInvoiced = new ArrayList<WorkOrder>();
	/** activities of the customer grouped per invoice */
	private ArrayList<CustomerActivities> custActivitiesGroups = new ArrayList<CustomerActivities>();
	/** down payment invoice lines of the customer */
	private ArrayList<CustomerDownPaymentInvLine> allCdpInvLines = new ArrayList<CustomerDownPaymentInvLine>();
	/** unique item losses credited */
	private ArrayList<UniqueItemLoss> uiLossCredit = new ArrayList<UniqueItemLoss>();
	/** unique item losses charged for the pool */
	private ArrayList<UniqueItemLoss> uiLossForPool = new ArrayList<UniqueItemLoss>();
	/** client batches invoiced */
	private ArrayList batches = new ArrayList();
	/** delivery notes put on the invoice */
	private ArrayList processedDeliveryNotes = new ArrayList();
	/** delivery notes without lines, marked as invoiced with the invoice */
	private ArrayList deliveryNotesWihoutLines = new ArrayList();
	/** transfer delivery notes put on the invoice */
	private ArrayList transferDeliveryNotes = new ArrayList();
	/**
	 * Soil tickets put on the invoice. Like the other raw lists here, the element type is only
	 * checked where a caller casts the elements.
	 */
	private ArrayList processedSoilTickets = new ArrayList();
	private ArrayList processedCleanTickets = new ArrayList();
	/** client delivery notes put on the invoice */
	private ArrayList processedCDN = new ArrayList();
	/**
	 * Lines of the client delivery notes, kept in a list of their own beside processedCDN.
	 */
	private ArrayList processedCDNLines = new ArrayList();
	/** special charges of client delivery notes put on the invoice */
	private ArrayList processedCDNSPCharges = new ArrayList();
	/** residential labels put on the invoice */
	private ArrayList processedLabelResidential = new ArrayList();
	private ArrayList salesHistoryLines = new ArrayList();
	private ArrayList repairLines = new ArrayList();
	/** out of circulation lines */
	private ArrayList outOfCircLines = new ArrayList();
	private ArrayList restockingLines = new ArrayList();
	private ArrayList issueHistories = new ArrayList();
	/**
	 * Issue histories put on the invoice for a special size charge, kept apart from
	 * issueHistories.
	 */
	private ArrayList issueHistoriesForSpecialSizeCharge = new ArrayList();
	private ArrayList emblemHistories = new ArrayList();
	/** miscellaneous charge lines */
	private ArrayList miscLines = new ArrayList();
	private ArrayList financeCharges = new ArrayList();
	private ArrayList remainingValueLines = new ArrayList();
	private ArrayList sqLeaseItemsLines = new ArrayList();
	private ArrayList sqStockChargeLines = new ArrayList();
	private ArrayList printLabelLines = new ArrayList();
	private ArrayList onSiteInventoryAdjustment = new ArrayList();
	private ArrayList processedWearerInventories = new ArrayList();
	/**
	 * A separate list from processedWearerInventories. Both start empty and are filled
	 * independently.
	 */
	private ArrayList processedWearerInventoriesForDeliveredQty = new ArrayList();
	/** wearer inventory credits */
	private ArrayList processedWICredits = new ArrayList();
	/**
	 * Loss wearer inventory lists. Each of the three is set and read on its own, and none is
	 * derived from another.
	 */
	private ArrayList processedLossWearerInventories = new ArrayList();
	private ArrayList processedLossWearerInventoriesR = new ArrayList();
	private ArrayList processedLossDecreaseWearerInventories = new ArrayList();
	/** unique garments bought out (merchandise buyout) */
	private ArrayList processedUniqueItemMBYO = new ArrayList();
	/**
	 * Non-unique garments bought out. They are kept apart from processedUniqueItemMBYO and
	 * processedNonGarmentItemMBYO.
	 */
	private ArrayList processedNonUniqueItemMBYO = new ArrayList();
	private ArrayList processedNonGarmentItemMBYO = new ArrayList();
	private ArrayList processedOveruseHistory = new ArrayList();

	/**
	 * Returns the live list, not a copy. Callers add the sales and credit notes to it directly.
	 */
	public ArrayList<WorkOrder> getSalesAndCreditNotesInvoiced() {
		return salesAndCreditNotesInvoiced;
	}

	/** A null list is kept as an empty list. */
	public void setSalesAndCreditNotesInvoiced(ArrayList<WorkOrder> salesAndCreditNotesInvoiced) {
		// The given list is kept itself. Later changes by the caller are seen here, and the
		// previous list is dropped.
		this.salesAndCreditNotesInvoiced = (salesAndCreditNotesInvoiced == null) ? new ArrayList<WorkOrder>() : salesAndCreditNotesInvoiced;
	}

	public ArrayList<CustomerActivities> getCustActivitiesGroups() {
		return custActivitiesGroups;
	}

	/** A null list is kept as an empty list. */
	public void setCustActivitiesGroups(ArrayList<CustomerActivities> custActivitiesGroups) {
		this.custActivitiesGroups = (custActivitiesGroups == null) ? new ArrayList<CustomerActivities>() : custActivitiesGroups;
	}

	public ArrayList<CustomerDownPaymentInvLine> getAllCdpInvLines() {
		return allCdpInvLines;
	}

	/** A null list is kept as an empty list. */
	public void setAllCdpInvLines(ArrayList<CustomerDownPaymentInvLine> allCdpInvLines) {
		this.allCdpInvLines = (allCdpInvLines == null) ? new ArrayList<CustomerDownPaymentInvLine>() : allCdpInvLines;
	}

	public ArrayList<UniqueItemLoss> getUiLossCredit() {
		return uiLossCredit;
	}

	/** A null list is kept as an empty list. */
	public void setUiLossCredit(ArrayList<UniqueItemLoss> uiLossCredit) {
		this.uiLossCredit = (uiLossCredit == null) ? new ArrayList<UniqueItemLoss>() : uiLossCredit;
	}

	public ArrayList<UniqueItemLoss> getUiLossForPool() {
		return uiLossForPool;
	}

	/** A null list is kept as an empty list. */
	public void setUiLossForPool(ArrayList<UniqueItemLoss> uiLossForPool) {
		this.uiLossForPool = (uiLossForPool == null) ? new ArrayList<UniqueItemLoss>() : uiLossForPool;
	}

	/**
	 * Returns the live raw list of client batches. The element type is not checked when records
	 * are added.
	 */
	public ArrayList getBatches() {
		return batches;
	}

	/** A null list is kept as an empty list. */
	public void setBatches(ArrayList batches) {
		this.batches = (batches == null) ? new ArrayList() : batches;
	}

	public ArrayList getProcessedDeliveryNotes() {
		return processedDeliveryNotes;
	}

	/** A null list is kept as an empty list. */
	public void setProcessedDeliveryNotes(ArrayList processedDeliveryNotes) {
		this.processedDeliveryNotes = (processedDeliveryNotes == null) ? new ArrayList() : processedDeliveryNotes;
	}

	public ArrayList getDeliveryNotesWihoutLines() {
		return deliveryNotesWihoutLines;
	}

	/** A null list is kept as an empty list. */
	public void setDeliveryNotesWihoutLines(ArrayList deliveryNotesWihoutLines) {
		this.deliveryNotesWihoutLines = (deliveryNotesWihoutLines == null) ? new ArrayList() : deliveryNotesWihoutLines;
	}

	public ArrayList getTransferDeliveryNotes() {
		return transferDeliveryNotes;
	}

	/** A null list is kept as an empty list. */
	public void setTransferDeliveryNotes(ArrayList transferDeliveryNotes) {
		this.transferDeliveryNotes = (transferDeliveryNotes == null) ? new ArrayList() : transferDeliveryNotes;
	}

	public ArrayList getProcessedSoilTickets() {
		return processedSoilTickets;
	}

	/** A null list is kept as an empty list. */
	public void setProcessedSoilTickets(ArrayList processedSoilTickets) {
		this.processedSoilTickets = (processedSoilTickets == null) ? new ArrayList() : processedSoilTickets;
	}

	public ArrayList getProcessedCleanTickets() {
		return processedCleanTickets;
	}

	/** A null list is kept as an empty list. */
	public void setProcessedCleanTickets(ArrayList processedCleanTickets) {
		this.processedCleanTickets = (processedCleanTickets == null) ? new ArrayList() : processedCleanTickets;
	}

	public ArrayList getProcessedCDN() {
		return processedCDN;
	}

	/** A null list is kept as an empty list. */
	public void setProcessedCDN(ArrayList processedCDN) {
		this.processedCDN = (processedCDN == null) ? new ArrayList() : processedCDN;
	}

	public ArrayList getProcessedCDNLines() {
		return processedCDNLines;
	}

	/** A null list is kept as an empty list. */
	public void setProcessedCDNLines(ArrayList processedCDNLines) {
		this.processedCDNLines = (processedCDNLines == null) ? new ArrayList() : processedCDNLines;
	}

	public ArrayList getProcessedCDNSPCharges() {
		return processedCDNSPCharges;
	}

	/** A null list is kept as an empty list. */
	public void setProcessedCDNSPCharges(ArrayList processedCDNSPCharges) {
		this.processedCDNSPCharges = (processedCDNSPCharges == null) ? new ArrayList() : processedCDNSPCharges;
	}

	public ArrayList getProcessedLabelResidential() {
		return processedLabelResidential;
	}

	/** A null list is kept as an empty list. */
	public void setProcessedLabelResidential(ArrayList processedLabelResidential) {
		this.processedLabelResidential = (processedLabelResidential == null) ? new ArrayList() : processedLabelResidential;
	}

	public ArrayList getSalesHistoryLines() {
		return salesHistoryLines;
	}

	/** A null list is kept as an empty list. */
	public void setSalesHistoryLines(ArrayList salesHistoryLines) {
		this.salesHistoryLines = (salesHistoryLines == null) ? new ArrayList() : salesHistoryLines;
	}

	public ArrayList getRepairLines() {
		return repairLines;
	}

	/** A null list is kept as an empty list. */
	public void setRepairLines(ArrayList repairLines) {
		this.repairLines = (repairLines == null) ? new ArrayList() : repairLines;
	}

	public ArrayList getOutOfCircLines() {
		return outOfCircLines;
	}

	/** A null list is kept as an empty list. */
	public void setOutOfCircLines(ArrayList outOfCircLines) {
		this.outOfCircLines = (outOfCircLines == null) ? new ArrayList() : outOfCircLines;
	}

	public ArrayList getRestockingLines() {
		return restockingLines;
	}

	/** A null list is kept as an empty list. */
	public void setRestockingLines(ArrayList restockingLines) {
		this.restockingLines = (restockingLines == null) ? new ArrayList() : restockingLines;
	}

	public ArrayList getIssueHistories() {
		return issueHistories;
	}

	/** A null list is kept as an empty list. */
	public void setIssueHistories(ArrayList issueHistories) {
		this.issueHistories = (issueHistories == null) ? new ArrayList() : issueHistories;
	}

	public ArrayList getIssueHistoriesForSpecialSizeCharge() {
		return issueHistoriesForSpecialSizeCharge;
	}

	/** A null list is kept as an empty list. */
	public void setIssueHistoriesForSpecialSizeCharge(ArrayList issueHistoriesForSpecialSizeCharge) {
		this.issueHistoriesForSpecialSizeCharge = (issueHistoriesForSpecialSizeCharge == null) ? new ArrayList() : issueHistoriesForSpecialSizeCharge;
	}

	public ArrayList getEmblemHistories() {
		return emblemHistories;
	}

	/** A null list is kept as an empty list. */
	public void setEmblemHistories(ArrayList emblemHistories) {
		this.emblemHistories = (emblemHistories == null) ? new ArrayList() : emblemHistories;
	}

	public ArrayList getMiscLines() {
		return miscLines;
	}

	/** A null list is kept as an empty list. */
	public void setMiscLines(ArrayList miscLines) {
		this.miscLines = (miscLines == null) ? new ArrayList() : miscLines;
	}

	public ArrayList getFinanceCharges() {
		return financeCharges;
	}

	/** A null list is kept as an empty list. */
	public void setFinanceCharges(ArrayList financeCharges) {
		this.financeCharges = (financeCharges == null) ? new ArrayList() : financeCharges;
	}

	public ArrayList getRemainingValueLines() {
		return remainingValueLines;
	}

	/** A null list is kept as an empty list. */
	public void setRemainingValueLines(ArrayList remainingValueLines) {
		this.remainingValueLines = (remainingValueLines == null) ? new ArrayList() : remainingValueLines;
	}

	public ArrayList getSqLeaseItemsLines() {
		return sqLeaseItemsLines;
	}

	/** A null list is kept as an empty list. */
	public void setSqLeaseItemsLines(ArrayList sqLeaseItemsLines) {
		this.sqLeaseItemsLines = (sqLeaseItemsLines == null) ? new ArrayList() : sqLeaseItemsLines;
	}

	public ArrayList getSqStockChargeLines() {
		return sqStockChargeLines;
	}

	/** A null list is kept as an empty list. */
	public void setSqStockChargeLines(ArrayList sqStockChargeLines) {
		this.sqStockChargeLines = (sqStockChargeLines == null) ? new ArrayList() : sqStockChargeLines;
	}

	public ArrayList getPrintLabelLines() {
		return printLabelLines;
	}

	/** A null list is kept as an empty list. */
	public void setPrintLabelLines(ArrayList printLabelLines) {
		this.printLabelLines = (printLabelLines == null) ? new ArrayList() : printLabelLines;
	}

	public ArrayList getOnSiteInventoryAdjustment() {
		return onSiteInventoryAdjustment;
	}

	/** A null list is kept as an empty list. */
	public void setOnSiteInventoryAdjustment(ArrayList onSiteInventoryAdjustment) {
		this.onSiteInventoryAdjustment = (onSiteInventoryAdjustment == null) ? new ArrayList() : onSiteInventoryAdjustment;
	}

	public ArrayList getProcessedWearerInventories() {
		return processedWearerInventories;
	}

	/** A null list is kept as an empty list. */
	public void setProcessedWearerInventories(ArrayList processedWearerInventories) {
		this.processedWearerInventories = (processedWearerInventories == null) ? new ArrayList() : processedWearerInventories;
	}

	public ArrayList getProcessedWearerInventoriesForDeliveredQty() {
		return processedWearerInventoriesForDeliveredQty;
	}

	/** A null list is kept as an empty list. */
	public void setProcessedWearerInventoriesForDeliveredQty(ArrayList processedWearerInventoriesForDeliveredQty) {
		this.processedWearerInventoriesForDeliveredQty = (processedWearerInventoriesForDeliveredQty == null) ? new ArrayList() : processedWearerInventoriesForDeliveredQty;
	}

	public ArrayList getProcessedWICredits() {
		return processedWICredits;
	}

	/** A null list is kept as an empty list. */
	public void setProcessedWICredits(ArrayList processedWICredits) {
		this.processedWICredits = (processedWICredits == null) ? new ArrayList() : processedWICredits;
	}

	public ArrayList getProcessedLossWearerInventories() {
		return processedLossWearerInventories;
	}

	/** A null list is kept as an empty list. */
	public void setProcessedLossWearerInventories(ArrayList processedLossWearerInventories) {
		this.processedLossWearerInventories = (processedLossWearerInventories == null) ? new ArrayList() : processedLossWearerInventories;
	}

	public ArrayList getProcessedLossWearerInventoriesR() {
		return processedLossWearerInventoriesR;
	}

	/** A null list is kept as an empty list. */
	public void setProcessedLossWearerInventoriesR(ArrayList processedLossWearerInventoriesR) {
		this.processedLossWearerInventoriesR = (processedLossWearerInventoriesR == null) ? new ArrayList() : processedLossWearerInventoriesR;
	}

	public ArrayList getProcessedLossDecreaseWearerInventories() {
		return processedLossDecreaseWearerInventories;
	}

	/** A null list is kept as an empty list. */
	public void setProcessedLossDecreaseWearerInventories(ArrayList processedLossDecreaseWearerInventories) {
		this.processedLossDecreaseWearerInventories = (processedLossDecreaseWearerInventories == null) ? new ArrayList() : processedLossDecreaseWearerInventories;
	}

	public ArrayList getProcessedUniqueItemMBYO() {
		return processedUniqueItemMBYO;
	}

	/** A null list is kept as an empty list. */
	public void setProcessedUniqueItemMBYO(ArrayList processedUniqueItemMBYO) {
		this.processedUniqueItemMBYO = (processedUniqueItemMBYO == null) ? new ArrayList() : processedUniqueItemMBYO;
	}

	public ArrayList getProcessedNonUniqueItemMBYO() {
		return processedNonUniqueItemMBYO;
	}

	/** A null list is kept as an empty list. */
	public void setProcessedNonUniqueItemMBYO(ArrayList processedNonUniqueItemMBYO) {
		this.processedNonUniqueItemMBYO = (processedNonUniqueItemMBYO == null) ? new ArrayList() : processedNonUniqueItemMBYO;
	}

	public ArrayList getProcessedNonGarmentItemMBYO() {
		return processedNonGarmentItemMBYO;
	}

	/** A null list is kept as an empty list. */
	public void setProcessedNonGarmentItemMBYO(ArrayList processedNonGarmentItemMBYO) {
		this.processedNonGarmentItemMBYO = (processedNonGarmentItemMBYO == null) ? new ArrayList() : processedNonGarmentItemMBYO;
	}

	public ArrayList getProcessedOveruseHistory() {
		return processedOveruseHistory;
	}

	/** A null list is kept as an empty list. */
	public void setProcessedOveruseHistory(ArrayList processedOveruseHistory) {
		this.processedOveruseHistory = (processedOveruseHistory == null) ? new ArrayList() : processedOveruseHistory;
	}

	/**
	 * Processing business units (ArrayList) per activity (Activity) of the customer, as they are
	 * when called.
	 */
	public HashMap getAllProcessingBUPerActivity() {
		// A shallow copy. Adding or removing keys on the result leaves the stored table untouched.
		// The ArrayList values are shared, though, so adding to one of them changes the stored
		// lists.
		return new HashMap(allProcessingBUPerActivity);
	}

	/** The table of the invoice entities that is filled while the activities are read. */
	public void setAllProcessingBUPerActivity(Map allProcessingBUPerActivity) {
		// The map is kept as given, not copied. Entries the invoice entities add later are
		// therefore seen by the next getAllProcessingBUPerActivity call.
		this.allProcessingBUPerActivity = (allProcessingBUPerActivity == null) ? new HashMap() : allProcessingBUPerActivity;
	}

	/** IDs of the delivery notes put on the invoice. */
	public ArrayList<Long> getDeliveryNotesIDs() {
		// The IDs follow the order of processedDeliveryNotes, and duplicates are kept. An empty
		// list gives an empty list of IDs, never null.
		ArrayList<Long> ids = new ArrayList<Long>();
		for (Object o : processedDeliveryNotes) {
			// Every element of processedDeliveryNotes has to be a PackingNote. Any other type
			// throws ClassCastException here, since the raw list accepts anything.
			ids.add(((PackingNote) o).getID());
		}
		return ids;
	}
}

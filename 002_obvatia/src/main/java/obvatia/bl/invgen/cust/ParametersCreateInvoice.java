/*
 * Collects, for one invoice being saved, the flags that steer how it is finished and the lists of
 * source records that go onto it. setDefaultParameters fills most fields from the customer's
 * invoice parameters and from the generator's processed collections. The setters then let a caller
 * replace single lists or flags. The delivery notes and the two garment sales history lists are
 * not filled by setDefaultParameters and stay null until their setters are called. Prototype scope
 * gives each requester a fresh instance that starts with the field defaults below.
 */
package obvatia.bl.invgen.cust;

import java.sql.Date;
import java.util.ArrayList;

import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.DTOGarmentSalesHistory;
import obvatia.bl.invgen.InvoiceParametersForCustomerDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * What one invoice being saved holds: its delivery notes, tickets and the other records put on it,
 * and how it is to be finished (tax, special charge and minimum amount lines, ...).
 */
@Service
@Scope("prototype")
public class ParametersCreateInvoice {

	/**
	 * True for the end of year invoicing, false for a regular run (the minimum invoice amount of
	 * the customer is checked then), null when not known (no check).
	 */
	public Boolean isEndOfYearInvoicing;

	/** delivery notes put on the invoice */
	private ArrayList<PackingNote> deliveryNote;
	/** delivery notes without lines, marked as invoiced with the invoice */
	private ArrayList deliveryNotesWihoutLines;
	/**
	 * Raw list type, so nothing checks the element type when items are added.
	 */
	private ArrayList transferDeliveryNotes;
	/** soil tickets put on the invoice */
	private ArrayList<WeighingTicket> ccSoilTickets;
	/** clean tickets put on the invoice */
	private ArrayList<WeighingTicket> ccCleanTickets;
	/**
	 * These raw lists hold whatever the processed collections return; no element type is enforced
	 * at compile time.
	 */
	private ArrayList salesHistoryLines;
	private ArrayList repairLines;
	private ArrayList outOfCircLines;
	private ArrayList restockingLines;
	private ArrayList issueLines;
	private ArrayList emblemHistories;
	private ArrayList miscLines;
	private ArrayList overuseHistories;
	private ArrayList sqLeaseItemsLines;
	private ArrayList sqStockChargeLines;
	private ArrayList printLabelLines;
	private ArrayList financeCharges;
	private ArrayList processedLossWINVLines;
	private ArrayList processedDecreaseWINV;
	private ArrayList processedWINVLinesR;
	private ArrayList processedWINVCredits;
	/** client delivery notes put on the invoice */
	private ArrayList cdNotes;
	private ArrayList processedCDNLines;
	private ArrayList printResidentialLabelLines;
	private ArrayList clientDelNoteSpCharges;
	/** down payment invoice lines */
	private ArrayList allCdnpInvLines;
	private ArrayList onSiteInventoryForUpdate;
	private ArrayList uiLOSSPOOL;
	private ArrayList uiLOSSCREDIT;
	/** garment sales history of sales order lines put on the invoice */
	private ArrayList<DTOGarmentSalesHistory> gshForSalesOrderLinesInvoiced;
	/** garment sales history of emblems of sales order lines put on the invoice */
	private ArrayList<DTOGarmentSalesHistory> gshForSalesOrderLineEmblemsInvoiced;
	/**
	 * Kept as the object returned by invParam.getDeliveryDates, so later changes to that list
	 * object show here.
	 */
	private ArrayList<Date> deliveryDates;
	/**
	 * Taken from invParam.getInvoiceType() without any check here.
	 */
	private int invoiceType;
	/**
	 * This and the next two flags are copied from invParam by setDefaultParameters and stay false
	 * on a fresh instance until then.
	 */
	private boolean direct;
	private boolean createMinInvAmountLines;
	private boolean createSpecialChargeLines;
	/** false when no tax lines are to be made */
	private boolean createTaxInvoiceLines = true;
	/** false when no stock transactions are made for the sales notes */
	private boolean createTransactions = true;
	/**
	 * Copied from invParam; false before setDefaultParameters runs.
	 */
	private boolean alwaysAttachTaxes;
	private boolean excludeSPforSplitByReference;
	/** true for revenue invoices: the source records are not marked as invoiced */
	private boolean generateRevenueInvoices;

	/**
	 * Takes the flags of the customer's invoice parameters and, as records of the invoice, all the
	 * records processed for the customer; a split invoice replaces the lists afterwards.
	 */
	@SuppressWarnings("unchecked")
	public void setDefaultParameters(AbstractCustomerInvoiceGenerator<?> customerInvoiceGenerator,
			InvoiceParametersForCustomerDTO invParam) {
		// Flag values are copied at this point, so later changes to invParam are not seen. The
		// delivery-date list, by contrast, is the object itself.
		invoiceType = invParam.getInvoiceType();
		direct = invParam.isDirect();
		createMinInvAmountLines = invParam.isCreateMinInvAmountLines();
		createSpecialChargeLines = invParam.isCreateSpecialChargeLines();
		alwaysAttachTaxes = invParam.isAlwaysAttachTaxes();
		excludeSPforSplitByReference = invParam.isExcludeSPforSplitByReference();
		deliveryDates = invParam.getDeliveryDates();
		// Only periodical global parameters carry the revenue flag. For any other kind the field
		// keeps its current value, which is false on a fresh instance.
		if (customerInvoiceGenerator.getGlobalParam() instanceof InvoiceParametersForPeriodicalInvoiceDTO) {
			generateRevenueInvoices = ((InvoiceParametersForPeriodicalInvoiceDTO) customerInvoiceGenerator.getGlobalParam())
					.isGenerateRevenueInvoices();
		}

		// Each list below is the object the collection's getter returns, kept without copying.
		// Adding to or clearing one through this object alters the same list that getter handed
		// out.
		ProcessedCustomerCollections pcc = customerInvoiceGenerator.getInvoiceEntities().getProcessedInvoiceEntities();
		deliveryNotesWihoutLines = pcc.getDeliveryNotesWihoutLines();
		transferDeliveryNotes = pcc.getTransferDeliveryNotes();
		// The casts check only that the object is an ArrayList; any other List kind would throw
		// ClassCastException here, and the element types stay unchecked.
		ccSoilTickets = (ArrayList<WeighingTicket>) pcc.getProcessedSoilTickets();
		ccCleanTickets = (ArrayList<WeighingTicket>) pcc.getProcessedCleanTickets();
		salesHistoryLines = pcc.getSalesHistoryLines();
		repairLines = pcc.getRepairLines();
		outOfCircLines = pcc.getOutOfCircLines();
		restockingLines = pcc.getRestockingLines();
		// issueLines is filled from getIssueHistories, not from a getter of the same name.
		issueLines = pcc.getIssueHistories();
		emblemHistories = pcc.getEmblemHistories();
		miscLines = pcc.getMiscLines();
		overuseHistories = pcc.getProcessedOveruseHistory();
		sqLeaseItemsLines = pcc.getSqLeaseItemsLines();
		sqStockChargeLines = pcc.getSqStockChargeLines();
		printLabelLines = pcc.getPrintLabelLines();
		financeCharges = pcc.getFinanceCharges();
		// The four wearer-inventory fields come from differently named getters: loss, loss
		// decrease, the R variant and credits, in that order.
		processedLossWINVLines = pcc.getProcessedLossWearerInventories();
		processedDecreaseWINV = pcc.getProcessedLossDecreaseWearerInventories();
		processedWINVLinesR = pcc.getProcessedLossWearerInventoriesR();
		processedWINVCredits = pcc.getProcessedWICredits();
		// cdNotes comes from getProcessedCDN.
		cdNotes = pcc.getProcessedCDN();
		processedCDNLines = pcc.getProcessedCDNLines();
		printResidentialLabelLines = pcc.getProcessedLabelResidential();
		clientDelNoteSpCharges = pcc.getProcessedCDNSPCharges();
		// allCdnpInvLines comes from getAllCdpInvLines.
		allCdnpInvLines = pcc.getAllCdpInvLines();
		onSiteInventoryForUpdate = pcc.getOnSiteInventoryAdjustment();
		uiLOSSPOOL = pcc.getUiLossForPool();
		uiLOSSCREDIT = pcc.getUiLossCredit();
	}

	/**
	 * Null until setDeliveryNote is called, because setDefaultParameters never fills it.
	 */
	public ArrayList<PackingNote> getDeliveryNote() {
		return deliveryNote;
	}

	/**
	 * No other method here writes this field.
	 */
	public void setDeliveryNote(ArrayList<PackingNote> deliveryNote) {
		this.deliveryNote = deliveryNote;
	}

	public ArrayList getDeliveryNotesWihoutLines() {
		return deliveryNotesWihoutLines;
	}

	/**
	 * Replacing this list after setDefaultParameters detaches it from the list held by the
	 * processed collections.
	 */
	public void setDeliveryNotesWihoutLines(ArrayList deliveryNotesWihoutLines) {
		this.deliveryNotesWihoutLines = deliveryNotesWihoutLines;
	}

	public ArrayList getTransferDeliveryNotes() {
		return transferDeliveryNotes;
	}

	public void setTransferDeliveryNotes(ArrayList transferDeliveryNotes) {
		this.transferDeliveryNotes = transferDeliveryNotes;
	}

	public ArrayList<WeighingTicket> getCcSoilTickets() {
		return ccSoilTickets;
	}

	public void setCcSoilTickets(ArrayList<WeighingTicket> ccSoilTickets) {
		this.ccSoilTickets = ccSoilTickets;
	}

	public ArrayList<WeighingTicket> getCcCleanTickets() {
		return ccCleanTickets;
	}

	public void setCcCleanTickets(ArrayList<WeighingTicket> ccCleanTickets) {
		this.ccCleanTickets = ccCleanTickets;
	}

	public ArrayList getSalesHistoryLines() {
		return salesHistoryLines;
	}

	public void setSalesHistoryLines(ArrayList salesHistoryLines) {
		this.salesHistoryLines = salesHistoryLines;
	}

	public ArrayList getRepairLines() {
		return repairLines;
	}

	public void setRepairLines(ArrayList repairLines) {
		this.repairLines = repairLines;
	}

	public ArrayList getOutOfCircLines() {
		return outOfCircLines;
	}

	public void setOutOfCircLines(ArrayList outOfCircLines) {
		this.outOfCircLines = outOfCircLines;
	}

	public ArrayList getRestockingLines() {
		return restockingLines;
	}

	public void setRestockingLines(ArrayList restockingLines) {
		this.restockingLines = restockingLines;
	}

	public ArrayList getIssueLines() {
		return issueLines;
	}

	public void setIssueLines(ArrayList issueLines) {
		this.issueLines = issueLines;
	}

	public ArrayList getEmblemHistories() {
		return emblemHistories;
	}

	public void setEmblemHistories(ArrayList emblemHistories) {
		this.emblemHistories = emblemHistories;
	}

	public ArrayList getMiscLines() {
		return miscLines;
	}

	public void setMiscLines(ArrayList miscLines) {
		this.miscLines = miscLines;
	}

	public ArrayList getOveruseHistories() {
		return overuseHistories;
	}

	public void setOveruseHistories(ArrayList overuseHistories) {
		this.overuseHistories = overuseHistories;
	}

	public ArrayList getSqLeaseItemsLines() {
		return sqLeaseItemsLines;
	}

	public void setSqLeaseItemsLines(ArrayList sqLeaseItemsLines) {
		this.sqLeaseItemsLines = sqLeaseItemsLines;
	}

	public ArrayList getSqStockChargeLines() {
		return sqStockChargeLines;
	}

	public void setSqStockChargeLines(ArrayList sqStockChargeLines) {
		this.sqStockChargeLines = sqStockChargeLines;
	}

	public ArrayList getPrintLabelLines() {
		return printLabelLines;
	}

	public void setPrintLabelLines(ArrayList printLabelLines) {
		this.printLabelLines = printLabelLines;
	}

	public ArrayList getFinanceCharges() {
		return financeCharges;
	}

	public void setFinanceCharges(ArrayList financeCharges) {
		this.financeCharges = financeCharges;
	}

	public ArrayList getProcessedLossWINVLines() {
		return processedLossWINVLines;
	}

	public void setProcessedLossWINVLines(ArrayList processedLossWINVLines) {
		this.processedLossWINVLines = processedLossWINVLines;
	}

	public ArrayList getProcessedDecreaseWINV() {
		return processedDecreaseWINV;
	}

	public void setProcessedDecreaseWINV(ArrayList processedDecreaseWINV) {
		this.processedDecreaseWINV = processedDecreaseWINV;
	}

	public ArrayList getProcessedWINVLinesR() {
		return processedWINVLinesR;
	}

	public void setProcessedWINVLinesR(ArrayList processedWINVLinesR) {
		this.processedWINVLinesR = processedWINVLinesR;
	}

	public ArrayList getProcessedWINVCredits() {
		return processedWINVCredits;
	}

	public void setProcessedWINVCredits(ArrayList processedWINVCredits) {
		this.processedWINVCredits = processedWINVCredits;
	}

	public ArrayList getCdNotes() {
		return cdNotes;
	}

	public void setCdNotes(ArrayList cdNotes) {
		this.cdNotes = cdNotes;
	}

	public ArrayList getProcessedCDNLines() {
		return processedCDNLines;
	}

	public void setProcessedCDNLines(ArrayList processedCDNLines) {
		this.processedCDNLines = processedCDNLines;
	}

	public ArrayList getPrintResidentialLabelLines() {
		return printResidentialLabelLines;
	}

	public void setPrintResidentialLabelLines(ArrayList printResidentialLabelLines) {
		this.printResidentialLabelLines = printResidentialLabelLines;
	}

	public ArrayList getClientDelNoteSpCharges() {
		return clientDelNoteSpCharges;
	}

	public void setClientDelNoteSpCharges(ArrayList clientDelNoteSpCharges) {
		this.clientDelNoteSpCharges = clientDelNoteSpCharges;
	}

	public ArrayList getAllCdnpInvLines() {
		return allCdnpInvLines;
	}

	public void setAllCdnpInvLines(ArrayList allCdnpInvLines) {
		this.allCdnpInvLines = allCdnpInvLines;
	}

	public ArrayList getOnSiteInventoryForUpdate() {
		return onSiteInventoryForUpdate;
	}

	public void setOnSiteInventoryForUpdate(ArrayList onSiteInventoryForUpdate) {
		this.onSiteInventoryForUpdate = onSiteInventoryForUpdate;
	}

	public ArrayList getUiLOSSPOOL() {
		return uiLOSSPOOL;
	}

	public void setUiLOSSPOOL(ArrayList uiLOSSPOOL) {
		this.uiLOSSPOOL = uiLOSSPOOL;
	}

	public ArrayList getUiLOSSCREDIT() {
		return uiLOSSCREDIT;
	}

	public void setUiLOSSCREDIT(ArrayList uiLOSSCREDIT) {
		this.uiLOSSCREDIT = uiLOSSCREDIT;
	}

	/**
	 * Null unless set; setDefaultParameters leaves both garment sales history lists alone.
	 */
	public ArrayList<DTOGarmentSalesHistory> getGshForSalesOrderLinesInvoiced() {
		return gshForSalesOrderLinesInvoiced;
	}

	public void setGshForSalesOrderLinesInvoiced(ArrayList<DTOGarmentSalesHistory> gshForSalesOrderLinesInvoiced) {
		this.gshForSalesOrderLinesInvoiced = gshForSalesOrderLinesInvoiced;
	}

	public ArrayList<DTOGarmentSalesHistory> getGshForSalesOrderLineEmblemsInvoiced() {
		return gshForSalesOrderLineEmblemsInvoiced;
	}

	public void setGshForSalesOrderLineEmblemsInvoiced(ArrayList<DTOGarmentSalesHistory> gshForSalesOrderLineEmblemsInvoiced) {
		this.gshForSalesOrderLineEmblemsInvoiced = gshForSalesOrderLineEmblemsInvoiced;
	}

	/**
	 * The list object taken from invParam unless it was replaced through the setter.
	 */
	public ArrayList<Date> getDeliveryDates() {
		return deliveryDates;
	}

	public void setDeliveryDates(ArrayList<Date> deliveryDates) {
		this.deliveryDates = deliveryDates;
	}

	public int getInvoiceType() {
		return invoiceType;
	}

	/**
	 * Overrides the value copied from invParam; a later call to setDefaultParameters copies it
	 * again.
	 */
	public void setInvoiceType(int invoiceType) {
		this.invoiceType = invoiceType;
	}

	public boolean isDirect() {
		return direct;
	}

	public void setDirect(boolean direct) {
		this.direct = direct;
	}

	public boolean isCreateMinInvAmountLines() {
		return createMinInvAmountLines;
	}

	public void setCreateMinInvAmountLines(boolean createMinInvAmountLines) {
		this.createMinInvAmountLines = createMinInvAmountLines;
	}

	public boolean isCreateSpecialChargeLines() {
		return createSpecialChargeLines;
	}

	public void setCreateSpecialChargeLines(boolean createSpecialChargeLines) {
		this.createSpecialChargeLines = createSpecialChargeLines;
	}

	/**
	 * Starts true and setDefaultParameters does not touch it, so only this field's setter changes
	 * it.
	 */
	public boolean isCreateTaxInvoiceLines() {
		return createTaxInvoiceLines;
	}

	public void setCreateTaxInvoiceLines(boolean createTaxInvoiceLines) {
		this.createTaxInvoiceLines = createTaxInvoiceLines;
	}

	/**
	 * Same rule as the tax-lines flag: true by default and changed only through its setter.
	 */
	public boolean isCreateTransactions() {
		return createTransactions;
	}

	public void setCreateTransactions(boolean createTransactions) {
		this.createTransactions = createTransactions;
	}

	public boolean isAlwaysAttachTaxes() {
		return alwaysAttachTaxes;
	}

	public void setAlwaysAttachTaxes(boolean alwaysAttachTaxes) {
		this.alwaysAttachTaxes = alwaysAttachTaxes;
	}

	public boolean isExcludeSPforSplitByReference() {
		return excludeSPforSplitByReference;
	}

	public void setExcludeSPforSplitByReference(boolean excludeSPforSplitByReference) {
		this.excludeSPforSplitByReference = excludeSPforSplitByReference;
	}

	/**
	 * Left unchanged by setDefaultParameters for non-periodical runs, so a value set earlier
	 * through the setter survives.
	 */
	public boolean isGenerateRevenueInvoices() {
		return generateRevenueInvoices;
	}

	/**
	 * A value set before setDefaultParameters is overwritten when the global parameters are
	 * periodical.
	 */
	public void setGenerateRevenueInvoices(boolean generateRevenueInvoices) {
		this.generateRevenueInvoices = generateRevenueInvoices;
	}
}

/*
 * Holds the wash data of one customer invoice, shared by the wash and sales line generators. The
 * customer fields (delivery notes, client delivery note lines, the two check flags) are set once
 * by InvoiceLineWashGenerator when the invoice starts. The price-per-date maps and the line flags
 * are set again before each product list line: invoiceLineCreated and invoiceLineBasedOnSoil
 * become false, processBU_ID becomes -1 and the distinct cost centers start empty. Each line
 * category keeps three parallel maps keyed by the same price key: cost center report lines, cost
 * center invoice lines and invoice line activities. The initialize methods swap in new maps, while
 * the reset methods empty the existing maps in place. The rent price lists are read once per
 * invoice header object and kept for later calls.
 */
package obvatia.bl.invgen.line.wash;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.invgen.line.rent.InvoiceLineRentUtilityBean;
import obvatia.exceptions.ServerArchipelException;

/**
 * Wash data of a customer shared by the wash line generators: the delivery notes and client
 * delivery note lines to invoice, the wash and sales prices per date, and per product list line the
 * cost center report lines, cost center invoice lines and invoice line activities per price (wash,
 * COG, heavy soil, free clean change, sold and overuse lines), each group filled by the wash
 * utility and turned into invoice lines by its generator.
 */
public class InvoiceEntitiesWash {

	/* data of the customer */
	private ArrayList deliveryNotes;
	/**
	 * Filled from the CLIENTDELIVERYNOTELINES collection of the customer when the wash data is
	 * created.
	 */
	private ArrayList cdnLines;
	/**
	 * Copied from the invoice parameters of the customer generator.
	 */
	private boolean checkFreeOfCharge;
	/**
	 * True only for a periodical invoice (frequency set and its ID not 0) that is not a direct EU
	 * invoice of a route stop; such an invoice then bills only the notes delivered while the
	 * product list line is active.
	 */
	private boolean checkDeliveryDate;
	/**
	 * Map from price date (java.sql.Date) to a Double price. A date with no price found has no
	 * entry at all. Both maps start empty so the getters return a map even before the first
	 * product list line.
	 */
	private HashMap allActiveWASHPricesPerDate = new HashMap();
	private HashMap allActiveSALESPricesPerDate = new HashMap();
	/** overuse history per packing note line ID */
	private HashMap allOveruseHistory = new HashMap();
	/**
	 * Cached together with the discount list; both are valid only for the header held in
	 * invoiceHeaderOfPriceLists.
	 */
	private ArrayList rentPriceList;
	private ArrayList rentDiscountPriceList;
	/**
	 * Compared by reference, not by equals, to decide whether the rent lists must be read again.
	 */
	private InvoiceHeader invoiceHeaderOfPriceLists;

	/* data of the product list line */
	private boolean createWashCOGLine;
	private boolean createWashLOGLine;
	private boolean createWashNoDelivery;
	private boolean invoiceLineCreated;
	private boolean invoiceLineBasedOnSoil;
	/**
	 * -1 stands for no processing business unit yet. The sales generator passes this value as the
	 * business unit of its sold lines.
	 */
	private long processBU_ID = -1;
	/**
	 * Stays null until initializeDistinctCostCenters is called, which the generator does before
	 * each product list line.
	 */
	private ArrayList<CostCenter> distinctCostCenters;
	/** distribution points of the standard delivery lines processed */
	private ArrayList arrayKeyValueForSDL;
	/**
	 * Unlike the other per-line lists, this one starts as an empty list, so its getter never
	 * returns null before the first initialize call.
	 */
	private ArrayList onSiteInventoryForUpdate = new ArrayList();
	/** client delivery note lines processed */
	private ArrayList cProcessedCDNLines;
	/**
	 * The report lines map decides which lines are made: for each of its keys, createLinesPerPrice
	 * looks up the same key in the invoice lines map and the activities map, and either lookup may
	 * return null. All three maps stay null until their initialize method runs.
	 */
	private HashMap costCenterReportLinesPerPricePerSize;
	private HashMap costCenterInvoiceLinesPerPricePerSize;
	private HashMap invoicelineActivitiesPerProcBU_PerPricePerSize;
	private HashMap costCenterReportLinesHeavySoilPerPrice;
	private HashMap costCenterInvoiceLinesHeavySoilPerPrice;
	private HashMap invoicelineActivitiesPerProcBU_HeavySoilPerPrice;
	private HashMap costCenterReportLinesFreeCleanChange;
	private HashMap costCenterInvoiceLinesFreeCleanChange;
	private HashMap invoicelineActivitiesPerProcBU_FreeCleanChange;
	private HashMap costCenterReportLinesSoldPerPrice;
	private HashMap costCenterInvoiceLinesSoldPerPrice;
	private HashMap invoicelineActivitiesPerProcBU_SoldPerPrice;
	private HashMap costCenterReportLinesCOGPerPrice;
	private HashMap costCenterInvoiceLinesCOGPerPrice;
	private HashMap invoicelineActivitiesPerProcBU_COGPerPrice;
	private HashMap costCenterReportLinesOveruse;
	private HashMap costCenterInvoiceLinesOveruse;
	private HashMap invoicelineActivitiesPerProcBUOveruse;

	/** Starts empty PerPricePerSize tables for the product list line. */
	public void initializePerPricePerSizeHashMaps() {
		costCenterReportLinesPerPricePerSize = new HashMap();
		costCenterInvoiceLinesPerPricePerSize = new HashMap();
		invoicelineActivitiesPerProcBU_PerPricePerSize = new HashMap();
	}

	/** Starts empty HeavySoil tables for the product list line. */
	public void initializeHeavySoilHashMaps() {
		costCenterReportLinesHeavySoilPerPrice = new HashMap();
		costCenterInvoiceLinesHeavySoilPerPrice = new HashMap();
		invoicelineActivitiesPerProcBU_HeavySoilPerPrice = new HashMap();
	}

	/** Starts empty FreeCleanChange tables for the product list line. */
	public void initializeFreeCleanChangeHashMaps() {
		costCenterReportLinesFreeCleanChange = new HashMap();
		costCenterInvoiceLinesFreeCleanChange = new HashMap();
		invoicelineActivitiesPerProcBU_FreeCleanChange = new HashMap();
	}

	/** Starts empty Sold tables for the product list line. */
	public void initializeSoldHashMaps() {
		costCenterReportLinesSoldPerPrice = new HashMap();
		costCenterInvoiceLinesSoldPerPrice = new HashMap();
		invoicelineActivitiesPerProcBU_SoldPerPrice = new HashMap();
	}

	/** Starts empty COG tables for the product list line. */
	public void initializeCOGHashMaps() {
		costCenterReportLinesCOGPerPrice = new HashMap();
		costCenterInvoiceLinesCOGPerPrice = new HashMap();
		invoicelineActivitiesPerProcBU_COGPerPrice = new HashMap();
	}

	/** Starts empty Overuse tables for the product list line. */
	public void initializeOveruseHashMaps() {
		costCenterReportLinesOveruse = new HashMap();
		costCenterInvoiceLinesOveruse = new HashMap();
		invoicelineActivitiesPerProcBUOveruse = new HashMap();
	}

	/** Empties the COG tables once their lines are made. */
	public void resetCostCenterCOG() {
		// Clears in place, so a map reference taken earlier through a getter becomes empty too.
		// The null checks let a reset run before the matching initialize.
		if (costCenterReportLinesCOGPerPrice != null)
			costCenterReportLinesCOGPerPrice.clear();
		if (costCenterInvoiceLinesCOGPerPrice != null)
			costCenterInvoiceLinesCOGPerPrice.clear();
		if (invoicelineActivitiesPerProcBU_COGPerPrice != null)
			invoicelineActivitiesPerProcBU_COGPerPrice.clear();
	}

	/** Empties the HeavySoil tables once their lines are made. */
	public void resetCostCenterHeavySoil() {
		if (costCenterReportLinesHeavySoilPerPrice != null)
			costCenterReportLinesHeavySoilPerPrice.clear();
		if (costCenterInvoiceLinesHeavySoilPerPrice != null)
			costCenterInvoiceLinesHeavySoilPerPrice.clear();
		if (invoicelineActivitiesPerProcBU_HeavySoilPerPrice != null)
			invoicelineActivitiesPerProcBU_HeavySoilPerPrice.clear();
	}

	/** Empties the FreeCleanChange tables once their lines are made. */
	public void resetCostCenterFreeCleanCharge() {
		if (costCenterReportLinesFreeCleanChange != null)
			costCenterReportLinesFreeCleanChange.clear();
		if (costCenterInvoiceLinesFreeCleanChange != null)
			costCenterInvoiceLinesFreeCleanChange.clear();
		if (invoicelineActivitiesPerProcBU_FreeCleanChange != null)
			invoicelineActivitiesPerProcBU_FreeCleanChange.clear();
	}

	/** Empties the Overuse tables once their lines are made. */
	public void resetCostCenterOveruse() {
		if (costCenterReportLinesOveruse != null)
			costCenterReportLinesOveruse.clear();
		if (costCenterInvoiceLinesOveruse != null)
			costCenterInvoiceLinesOveruse.clear();
		if (invoicelineActivitiesPerProcBUOveruse != null)
			invoicelineActivitiesPerProcBUOveruse.clear();
	}

	/** Empties the Sold tables once their lines are made. */
	public void resetCostCenterSold() {
		if (costCenterReportLinesSoldPerPrice != null)
			costCenterReportLinesSoldPerPrice.clear();
		if (costCenterInvoiceLinesSoldPerPrice != null)
			costCenterInvoiceLinesSoldPerPrice.clear();
		if (invoicelineActivitiesPerProcBU_SoldPerPrice != null)
			invoicelineActivitiesPerProcBU_SoldPerPrice.clear();
	}

	/**
	 * Replaces the list with a new empty one; called once per product list line.
	 */
	public void initializeDistinctCostCenters() {
		distinctCostCenters = new ArrayList<CostCenter>();
	}

	/**
	 * Starts a new empty list, dropping whatever an earlier product list line collected.
	 */
	public void initializeArrayKeyValueForSDL() {
		arrayKeyValueForSDL = new ArrayList();
	}

	/**
	 * Replaces the eagerly created list; entries gathered before this call are no longer reachable
	 * through the getter.
	 */
	public void initializeOnSiteInventoryForUpdate() {
		onSiteInventoryForUpdate = new ArrayList();
	}

	/**
	 * This is the only way the list is created, since it has no setter.
	 */
	public void initializecProcessedCDNLines() {
		cProcessedCDNLines = new ArrayList();
	}

	/** Rent price lists of the customer at the invoice; read once per invoice. */
	public ArrayList getRentPriceList(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		readPriceLists(invoiceHeader);
		return rentPriceList;
	}

	/** Rent discount lists of the customer at the invoice; read once per invoice. */
	public ArrayList getRentDiscountPriceList(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		readPriceLists(invoiceHeader);
		return rentDiscountPriceList;
	}

	/**
	 * Example: getRentPriceList(h1) followed by getRentDiscountPriceList(h1) reads both lists
	 * once. A later call with a different header object h2 reads both again, even if h2 describes
	 * the same invoice. On a first call with a null header nothing is read and both lists stay
	 * null.
	 */
	private void readPriceLists(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (invoiceHeaderOfPriceLists != invoiceHeader) {
			// The bean is fetched only when the lists must be read again.
			InvoiceLineRentUtilityBean rentUtility = Main.getBean(InvoiceLineRentUtilityBean.class);
			rentPriceList = rentUtility.getPriceLists(invoiceHeader);
			rentDiscountPriceList = rentUtility.getDiscountLists(invoiceHeader);
			// Recorded only after both reads succeed. If either read throws, the old header stays
			// recorded and the next call tries again.
			invoiceHeaderOfPriceLists = invoiceHeader;
		}
	}

	public ArrayList getDeliveryNotes() {
		return deliveryNotes;
	}

	public void setDeliveryNotes(ArrayList deliveryNotes) {
		this.deliveryNotes = deliveryNotes;
	}

	public ArrayList getCdnLines() {
		return cdnLines;
	}

	public void setCdnLines(ArrayList cdnLines) {
		this.cdnLines = cdnLines;
	}

	public boolean isCheckFreeOfCharge() {
		return checkFreeOfCharge;
	}

	public void setCheckFreeOfCharge(boolean checkFreeOfCharge) {
		this.checkFreeOfCharge = checkFreeOfCharge;
	}

	public boolean isCheckDeliveryDate() {
		return checkDeliveryDate;
	}

	public void setCheckDeliveryDate(boolean checkDeliveryDate) {
		this.checkDeliveryDate = checkDeliveryDate;
	}

	public HashMap getAllActiveWASHPricesPerDate() {
		return allActiveWASHPricesPerDate;
	}

	/**
	 * Replaces the map reference instead of copying it. The wash generator hands in fresh maps for
	 * each product list line.
	 */
	public void setAllActiveWASHPricesPerDate(HashMap allActiveWASHPricesPerDate) {
		this.allActiveWASHPricesPerDate = allActiveWASHPricesPerDate;
	}

	public HashMap getAllActiveSALESPricesPerDate() {
		return allActiveSALESPricesPerDate;
	}

	public void setAllActiveSALESPricesPerDate(HashMap allActiveSALESPricesPerDate) {
		this.allActiveSALESPricesPerDate = allActiveSALESPricesPerDate;
	}

	public HashMap getAllOveruseHistory() {
		return allOveruseHistory;
	}

	public void setAllOveruseHistory(HashMap allOveruseHistory) {
		this.allOveruseHistory = allOveruseHistory;
	}

	public boolean isCreateWashCOGLine() {
		return createWashCOGLine;
	}

	public void setCreateWashCOGLine(boolean createWashCOGLine) {
		this.createWashCOGLine = createWashCOGLine;
	}

	public boolean isCreateWashLOGLine() {
		return createWashLOGLine;
	}

	public void setCreateWashLOGLine(boolean createWashLOGLine) {
		this.createWashLOGLine = createWashLOGLine;
	}

	public boolean isCreateWashNoDelivery() {
		return createWashNoDelivery;
	}

	public void setCreateWashNoDelivery(boolean createWashNoDelivery) {
		this.createWashNoDelivery = createWashNoDelivery;
	}

	public boolean isInvoiceLineCreated() {
		return invoiceLineCreated;
	}

	/**
	 * Set to true by the sales generator each time it adds a line for a price key; the wash
	 * generator sets it back to false before each product list line.
	 */
	public void setInvoiceLineCreated(boolean invoiceLineCreated) {
		this.invoiceLineCreated = invoiceLineCreated;
	}

	public boolean isInvoiceLineBasedOnSoil() {
		return invoiceLineBasedOnSoil;
	}

	public void setInvoiceLineBasedOnSoil(boolean invoiceLineBasedOnSoil) {
		this.invoiceLineBasedOnSoil = invoiceLineBasedOnSoil;
	}

	public long getProcessBU_ID() {
		return processBU_ID;
	}

	public void setProcessBU_ID(long processBU_ID) {
		this.processBU_ID = processBU_ID;
	}

	public ArrayList<CostCenter> getDistinctCostCenters() {
		return distinctCostCenters;
	}

	public void setDistinctCostCenters(ArrayList<CostCenter> distinctCostCenters) {
		this.distinctCostCenters = distinctCostCenters;
	}

	public ArrayList getArrayKeyValueForSDL() {
		return arrayKeyValueForSDL;
	}

	public void setArrayKeyValueForSDL(ArrayList arrayKeyValueForSDL) {
		this.arrayKeyValueForSDL = arrayKeyValueForSDL;
	}

	public ArrayList getOnSiteInventoryForUpdate() {
		return onSiteInventoryForUpdate;
	}

	public void setOnSiteInventoryForUpdate(ArrayList onSiteInventoryForUpdate) {
		this.onSiteInventoryForUpdate = onSiteInventoryForUpdate;
	}

	/**
	 * Returns null until initializecProcessedCDNLines has been called.
	 */
	public ArrayList getcProcessedCDNLines() {
		return cProcessedCDNLines;
	}

	public HashMap getCostCenterReportLinesPerPricePerSize() {
		return costCenterReportLinesPerPricePerSize;
	}

	public HashMap getCostCenterInvoiceLinesPerPricePerSize() {
		return costCenterInvoiceLinesPerPricePerSize;
	}

	public HashMap getInvoicelineActivitiesPerProcBU_PerPricePerSize() {
		return invoicelineActivitiesPerProcBU_PerPricePerSize;
	}

	public HashMap getCostCenterReportLinesHeavySoilPerPrice() {
		return costCenterReportLinesHeavySoilPerPrice;
	}

	public HashMap getCostCenterInvoiceLinesHeavySoilPerPrice() {
		return costCenterInvoiceLinesHeavySoilPerPrice;
	}

	public HashMap getInvoicelineActivitiesPerProcBU_HeavySoilPerPrice() {
		return invoicelineActivitiesPerProcBU_HeavySoilPerPrice;
	}

	public HashMap getCostCenterReportLinesFreeCleanChange() {
		return costCenterReportLinesFreeCleanChange;
	}

	public HashMap getCostCenterInvoiceLinesFreeCleanChange() {
		return costCenterInvoiceLinesFreeCleanChange;
	}

	public HashMap getInvoicelineActivitiesPerProcBU_FreeCleanChange() {
		return invoicelineActivitiesPerProcBU_FreeCleanChange;
	}

	/**
	 * Read by the sales generator for the sold lines. When this map is null or empty, no sold line
	 * is made for the product list line.
	 */
	public HashMap getCostCenterReportLinesSoldPerPrice() {
		return costCenterReportLinesSoldPerPrice;
	}

	public HashMap getCostCenterInvoiceLinesSoldPerPrice() {
		return costCenterInvoiceLinesSoldPerPrice;
	}

	public HashMap getInvoicelineActivitiesPerProcBU_SoldPerPrice() {
		return invoicelineActivitiesPerProcBU_SoldPerPrice;
	}

	public HashMap getCostCenterReportLinesCOGPerPrice() {
		return costCenterReportLinesCOGPerPrice;
	}

	public HashMap getCostCenterInvoiceLinesCOGPerPrice() {
		return costCenterInvoiceLinesCOGPerPrice;
	}

	public HashMap getInvoicelineActivitiesPerProcBU_COGPerPrice() {
		return invoicelineActivitiesPerProcBU_COGPerPrice;
	}

	public HashMap getCostCenterReportLinesOveruse() {
		return costCenterReportLinesOveruse;
	}

	public HashMap getCostCenterInvoiceLinesOveruse() {
		return costCenterInvoiceLinesOveruse;
	}

	public HashMap getInvoicelineActivitiesPerProcBUOveruse() {
		return invoicelineActivitiesPerProcBUOveruse;
	}
}

/*
 * Builds the lines of the older invoice run and stores the finished invoices: it finds the notes
 * and tickets to invoice, turns delivery, weighing, status quo, history and client data into lines
 * of many types, then adds special charge, tax, minimum and budget lines. None of these methods
 * adds a line to the header itself; they rely on the inherited createVariousInvoiceLine and
 * createProductInvoiceLine to attach each new line. The order used in createInvoiceForClient shows
 * the sequence the totals need: attach the taxes, make the minimum line, make the tax lines, then
 * call saveInvoiceHeader, which sorts, numbers and rounds the lines and sets the header totals.
 * Shared state is the run counters, the temporary line IDs in crtTemporarDummyID and
 * latestClientDeliveryNote. Several line methods also remove the items they bill from lists the
 * caller passes in.
 */
package obvatia.bl.billing;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import obvatia.bl.Main;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.garment.DTOGarmentSalesHistory;
import obvatia.bl.garment.DTOSQItemsInCirculation;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.SQWearer;
import obvatia.bl.garment.StandardInventory;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.scan.EmblemHistory;
import obvatia.bl.scan.IssueHistory;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.bl.scan.RepairHistory;
import obvatia.bl.scan.UniqueItemLoss;
import obvatia.dal.garment.IPDDefaultWearerPrice;
import obvatia.dal.garment.IPDStandardInventory;
import java.util.Calendar;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerLockerManagement;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.SQLease;
import obvatia.bl.garment.SQStockCharge;
import obvatia.bl.pwb.ClientDeliveryNoteSpecCharge;
import obvatia.bl.pwb.ClientInvoiceCategoryCharge;
import obvatia.dal.customer.IPDCustomerLabelLayoutPrice;
import obvatia.dal.customer.IPDCustomerLockerPrice;
import obvatia.dal.customer.IPDCustomerServiceCostsPrice;
import obvatia.dal.customer.IPDPlpcServiceCostsPrice;
import obvatia.bl.customer.PlpcServiceCostsPrice;
import obvatia.dal.garment.IPDLabelLayoutPrice;

import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.dal.customer.IPDCustomerInvoiceBudget;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.dal.applicationaccess.IPDPrintQueue;
import obvatia.dal.applicationaccess.IPDPrintQueueResidentialItem;
import obvatia.dal.billing.IPDActivityPerInvoice;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCostCenter;
import obvatia.dal.customer.IPDCostCenterGroup;
import obvatia.dal.customer.IPDCustomerBudgetDefinition;
import obvatia.dal.customer.IPDCustomerDownPayment;
import obvatia.dal.customer.IPDCustomerDownPaymentInvLine;
import obvatia.dal.customer.IPDPlpcFixedWearers;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.garment.IPDSQMaxItemInCirculation;
import obvatia.dal.garment.IPDSQWearer;
import obvatia.dal.pwb.IPDBatch;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientBillingInfo;
import obvatia.dal.pwb.IPDClientCategory;
import obvatia.dal.pwb.IPDClientContactPerson;
import obvatia.dal.pwb.IPDClientDeliveryNoteLine;
import obvatia.dal.pwb.IPDClientDeliveryNoteSpecCharge;
import obvatia.dal.pwb.IPDClientInvoiceCategory;
import obvatia.dal.pwb.IPDClientInvoiceCategoryCharge;
import obvatia.dal.pwb.IPDClientRentAdjustment;
import obvatia.dal.pwb.IPDInventoryCategoryProduct;
import obvatia.dal.scan.IPDUniqueItemLoss;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import javax.annotation.PostConstruct;

/**
 * Part of the older invoice run: the invoice header, the search of the notes and tickets to invoice,
 * the special charge, tax and minimum amount lines and the client (residential) invoices. The rent
 * lines are in InvoiceGenerator_Rent, the run itself in InvoiceGenerator.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
@Deprecated
public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance
{
	// Base names of the scheduled process log files for the direct invoice run, the customers not
	// invoiced and the finalization step. The NON-NLS markers keep them out of translation.
	protected static final String DIRECT_PROCESSING_FILE_NAME = "GenerateDirectInvoices";     //$NON-NLS-1$
	protected static final String DIRECT_MISSING_PRICE_FILE_NAME = "MissingPricesOnDirectInvoice";     //$NON-NLS-1$
	protected static final String DIRECT_NOT_PROCESSED_FILE_NAME = "NotProcessedNotesOnDirectInvoice";     //$NON-NLS-1$
	protected static final String DIRECT_NOT_CLOSED_BATCHES_FILE_NAME = "BatchesNotClosedOnDirectInvoice";     //$NON-NLS-1$
	protected static final String NOT_INVOICED_CUSTOMERS_FILE_NAME = "NotInvoicedCustomers";     //$NON-NLS-1$
	protected static final String PROCESSING_FILE_NAME_FINALIZATION = "FinalizeInvoices";     //$NON-NLS-1$

	/** counters of the run, shown in the summary at its end */
	protected int noOfInvoicesGenerated = 0;
	// Like the other counters, it is only ever incremented by this class and reset to 0 by the
	// PostConstruct method.
	protected int noOfNotInvoicedActivities = 0;
	protected int noOfNotInvoicedCustomers = 0;
	protected double generatedAmount = 0.0;
	// Sum of the previous invoice amount of each customer whose invoice was shown. It only grows
	// when such a previous invoice is found, so it can cover fewer customers than generatedAmount.
	protected double lastGeneratedAmount = 0.0;

	/** next temporary id given to the client lines not stored yet, to link their notes to them */
	protected long crtTemporarDummyID = 1;

	/** inventory categories used for invoicing, key clientCategoryID*type*productID */
	protected Hashtable allInventoryCategory;
	protected ArrayList customerActivitiesGroups;
	// Set from outside this class. No method shown here reads it.
	protected boolean customerIsCappedClientInvoice;
	// The client delivery note with the latest delivery date met by the client line methods
	// (sales, residential wash, weight and special charges). Those methods only replace it with a
	// later note and never clear it, so it carries over from one invoice to the next on the same
	// instance.
	protected ClientDeliveryNote latestClientDeliveryNote;

	/** run the garbage collector after each bulk of customers */
	protected boolean runGarbageCollector;
	/** the status quo of the week before the period is taken for the rent */
	protected boolean useSQItemFromPreviousWeek;
	/** the run was started by an invoice job: the created invoices are collected in invoiceCreated */
	protected boolean isRunFromInvoiceJob;

	protected HelperService helperService;

	// Persistence delegates used by the line and lookup methods. No method here creates them, so
	// each must be set before any method that uses it runs.
	protected IPDActivityPerInvoice pdActivityPerInvoice;
	protected IPDAddress pdAddress;
	protected IPDBatch pdBatch;
	protected IPDClient pdClient;
	protected IPDClientBillingInfo pdClientBillingInfo;
	protected IPDClientCategory pdClientCategory;
	protected IPDClientContactPerson pdClientContactPerson;
	protected IPDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	protected IPDClientDeliveryNoteSpecCharge pdClientDeliveryNoteSpecCharge;
	protected IPDClientInvoiceCategory pdClientInvoiceCategory;
	protected IPDClientInvoiceCategoryCharge pdClientInvoiceCategoryCharge;
	protected IPDClientRentAdjustment pdClientRentAdjustment;
	protected IPDCostCenter pdCostCenter;
	protected IPDCostCenterGroup pdCostCenterGroup;
	protected IPDCustomerBudgetDefinition pdCustomerBudgetDefinition;
	protected IPDCustomerDownPayment pdCustomerDownPayment;
	protected IPDCustomerDownPaymentInvLine pdCustomerDownPaymentInvLine;
	protected IPDDeliveryVariations pdDeliveryVariation;
	protected IPDInventoryCategoryProduct pdInventoryCategoryProduct;
	protected IPDPlantProcess pdPlantProcess;
	protected IPDPlpcFixedWearers pdPlpcFixedWearers;
	protected IPDPrintQueue pdPrintQueue;
	protected IPDPrintQueueResidentialItem pdPrintQueueResidential;
	protected IPDSQMaxItemInCirculation pdSQMaxItemInCirculation;
	protected IPDSQWearer pdSQWearer;
	protected IPDUniqueItemLoss pdUniqueItemLoss;
	/** the budget quantities entered per customer and budget */
	protected IPDCustomerInvoiceBudget pdCustomerInvoiceBudget;

	/** start date used when the notes not processed up to a date are checked */
	private static final Date NO_START_DATE = Date.valueOf("1900-01-01");

	/**
	 * Starts every run from clean counters and flags.
	 */
	@PostConstruct
	private void initializeInvoiceGenerator_1()
	{
		// These are the same values as the field defaults. Nothing else in this class resets the
		// counters, so they add up over every invoice handled by one instance.
		noOfInvoicesGenerated = 0;
		noOfNotInvoicedActivities = 0;
		noOfNotInvoicedCustomers = 0;
		generatedAmount = 0.0;
		lastGeneratedAmount = 0.0;
		crtTemporarDummyID = 1;
		runGarbageCollector = false;
		useSQItemFromPreviousWeek = false;
		isRunFromInvoiceJob = false;
	}

	//------------------------------------------------------------------
	// saving the invoice
	//------------------------------------------------------------------

	/** Saves an invoice of the run: lines sorted and numbered, number -999 until finalization. */
	protected long saveInvoiceHeader(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			ScheduledProcessLogFile logMissingPrices, InvoiceHeader invoiceHeader, String codeSP,
			boolean simulationJob, boolean settingStoreTestInvoiceJob) throws ServerArchipelException
	{
		// Calls the full version with keepLineNumbers, manualInvoice, keepLineOrder and
		// generateRevenueInvoices all false. The lines are sorted per type and renumbered from 1,
		// the invoice number becomes -999, lines priced -999 are logged and the currency rows are
		// stored here.
		return saveInvoiceHeader(proxyPL, logProcessing, logMissingPrices, invoiceHeader, codeSP, simulationJob,
				settingStoreTestInvoiceJob, false, false, false, false);
	}

	/**
	 * Saves an invoice made outside the run. A manual invoice (e.g. the credit of an invoice) keeps
	 * the number it has and its currency rows are stored by the caller.
	 */
	public long saveInvoiceHeader(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			ScheduledProcessLogFile logMissingPrices, InvoiceHeader invoiceHeader, String codeSP,
			boolean simulationJob, boolean settingStoreTestInvoiceJob, boolean keepLineNumbers, boolean manualInvoice)
			throws ServerArchipelException
	{
		// keepLineOrder and generateRevenueInvoices are false here, so unless keepLineNumbers is
		// set the lines are sorted, and lines with price -999 are always written to the missing
		// prices log.
		return saveInvoiceHeader(proxyPL, logProcessing, logMissingPrices, invoiceHeader, codeSP, simulationJob,
				settingStoreTestInvoiceJob, keepLineNumbers, manualInvoice, false, false);
	}

	/**
	 * Sorts (per line type sequence, the special charge charged on the other special charges last),
	 * numbers and rounds the lines, sets the totals of the header and stores the header with its
	 * lines and, with invoice currencies, its currency rows. The lines with a missing price (-999)
	 * are written to the missing prices log. Returns the id of the stored header.
	 *
	 * @param keepLineNumbers the lines keep the numbers and order the caller gave them
	 * @param manualInvoice the number of the header is kept (else -999 until finalization) and the
	 *            currency rows are stored by the caller
	 * @param keepLineOrder the lines are numbered in the order they have, not sorted per type
	 * @param generateRevenueInvoices revenue invoices do not count as missing prices
	 */
	public long saveInvoiceHeader(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			ScheduledProcessLogFile logMissingPrices, InvoiceHeader invoiceHeader, String codeSP,
			boolean simulationJob, boolean settingStoreTestInvoiceJob, boolean keepLineNumbers, boolean manualInvoice,
			boolean keepLineOrder, boolean generateRevenueInvoices) throws ServerArchipelException
	{
		// A header without a line list gets an empty one, so the loops and the line creation below
		// never meet null. Such an invoice is still stored, with zero totals.
		if (invoiceHeader.getInvoiceLines() == null)
			invoiceHeader.setInvoiceLines(new ArrayList());
		// Invoice amount decimals of the header currency. They are used for every rounding below:
		// each line amount, the total and the total without tax.
		int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
		// Sorting happens only when neither keep flag is set and the line type sequences are
		// loaded. An empty codeSP is passed as null so the comparator singles out no special
		// charge; otherwise the charge with that code, the one charged on the other charges, is
		// put last.
		if (!keepLineNumbers && !keepLineOrder && invoiceLineSequences != null)
			Collections.sort(invoiceHeader.getInvoiceLines(), new MyInvoiceLineComparator(invoiceLineSequences,
					codeSP == null || codeSP.length() == 0 ? null : codeSP));

		// amount adds up every counted line including the tax lines; amountNoVat leaves out the
		// tax lines (type ID 18). The numbering below uses getID of the line type, not getType.
		double amount = 0;
		double amountNoVat = 0;
		int lineNumber = 0;
		for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();)
		{
			InvoiceLine invoiceLine = (InvoiceLine) it.next();
			long typeID = invoiceLine.getInvoiceLineType().getID();
			// Lines are numbered 1, 2, 3 in list order. The first tax line jumps to 9500 and the
			// first special charge or minimum line (type IDs 16, 17) to 8000 when the count is
			// lower, and later lines keep counting from there. Example: five product lines, a
			// special charge and a tax line get 1 to 5, 8000 and 9500; a product line placed after
			// the charge would get 8001.
			if (!keepLineNumbers)
			{
				lineNumber++;
				// tax lines from 9500, special charge and minimum lines from 8000
				if (typeID == 18L && lineNumber < 9500) lineNumber = 9500;
				else if ((typeID == 16L || typeID == 17L) && lineNumber < 8000) lineNumber = 8000;
				invoiceLine.setLineNumber(lineNumber);
			}
			// Each line amount is rounded before it is added, so the totals match the stored line
			// amounts. Example with 2 decimals: two lines of 3.333 are stored as 3.33 each and add
			// up to 6.66, not 6.67.
			invoiceLine.setAmount(ABSUtil.round(invoiceLine.getAmount(), decimals));
			// Only extended lines count toward the totals, and lines of type ID 14 never count
			// even when extended.
			if (invoiceLine.isExtend() && typeID != 14L)
			{
				amount += invoiceLine.getAmount();
				if (typeID != 18L) amountNoVat += invoiceLine.getAmount();
			}
			// A price of -999 marks a missing price. The line is still stored, but it is written
			// to the missing prices log unless this is a revenue invoice. An error writing the log
			// is only logged and does not stop the save.
			if (invoiceLine.getPrice() == -999 && !generateRevenueInvoices)
			{
				try {
					writeLogMissingPrices(logMissingPrices, invoiceHeader, invoiceLine);
				} catch (IOException e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "Error writing the missing prices log");
				}
			}
		}
		// The total is rounded again because adding rounded doubles can leave binary noise such as
		// 6.659999999.
		amount = ABSUtil.round(amount, decimals);
		invoiceHeader.setTotalAmountExclVAT(ABSUtil.round(amountNoVat, decimals));
		// A run invoice gets the number -999 until finalization gives it a real number. A manual
		// invoice keeps the number its caller set.
		if (!manualInvoice)
			invoiceHeader.setInvoiceNumber(-999);
		// Pre-billed and pay-this amounts both start at the full total. For payment method 1, the
		// cash collected is set to the total as well.
		invoiceHeader.setPreBilledAmount(amount);
		invoiceHeader.setPayThisAmount(amount);
		if (invoiceHeader.getCustomer().getPaymentMethod() == 1)
			invoiceHeader.setCashCollected(amount);
		// EU rounding is applied only when a positive rounding step is configured, and it runs
		// after all three amounts are set.
		if (roundTotalAmntInvoice > 0)
			invoiceHeader.roundEUAmounts(roundTotalAmntInvoice);

		// The header is created first and its new ID is set on the object before any line is
		// created. The lines are then created in their sorted, numbered order.
		long invoiceHeaderID = pdInvoiceHeader.create(invoiceHeader);
		invoiceHeader.setID(invoiceHeaderID);
		for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();)
			pdInvoiceLine.create((InvoiceLine) it.next());

		// Currency rows are written only when invoice currencies are in use. For a manual invoice
		// the caller stores them.
		if (hasInvoiceCurrency && !manualInvoice)
			createOrUpdateInvoiceHeaderCurrencyWithLines(invoiceHeader, true);

		// The "(simulation)" marker is shown when the job only simulates and test invoices are not
		// kept.
		showDebugMessage(proxyPL, logProcessing, 2, "Invoice stored" + (simulationJob && !settingStoreTestInvoiceJob ? " (simulation)" : "")
				+ ": customer " + invoiceHeader.getCustomer().getNumber() + ", lines " + invoiceHeader.getInvoiceLines().size()
				+ ", amount " + amount);
		return invoiceHeaderID;
	}

	/**
	 * Shows the amount of the invoice just stored (and of the previous one of the customer) and
	 * adds it to the totals of the run.
	 */
	protected void displayAmtAfterGeneratingInvoice(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceHeader invoiceHeader, int invoiceType, ArrayList custActivities) throws ServerArchipelException
	{
		// The previous invoice is looked up only for invoice type 1 with a frequency. It is
		// matched on customer, split-up code, the invoice business unit when business units are
		// checked (else -1), and the given activities or else the activities invoiced on the
		// header.
		InvoiceHeader lastIH = null;
		String lastAmountText = "";
		if (invoiceType == 1 && invoiceHeader.getInvoiceFrequency() != null)
		{
			lastIH = pdInvoiceHeader.getPreviousGeneratedInvoice(invoiceHeader.getCustomer().getID(), invoiceHeader.getID(),
					invoiceHeader.getSplitUpCode(), true,
					(checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : (-1)),
					custActivities != null ? custActivities : invoiceHeader.getCustomerActivitiesInvoiced());
			lastAmountText = res.getString("last_gen_invoice") + " " + res.getString("frequency")
					+ invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() + " "
					+ (lastIH == null ? 0 : lastIH.getPreBilledAmount()) + ", ";
		}
		// The cost center part is shown only for a split invoice, and the period only when both
		// its dates are set.
		String splitText = invoiceHeader.getSplitUpCode() != null ? res.getString("CostCenter") + " " + invoiceHeader.getSplitUpCode() + ", " : "";
		showMessage(proxyPL, logProcessing, res.getString("Customer") + " " + invoiceHeader.getCustomer().getNumber() + ", " + splitText + " "
				+ res.getString("invoice_amount") + " " + invoiceHeader.getPreBilledAmount() + ", " + lastAmountText
				+ (invoiceHeader.getStartDate() == null || invoiceHeader.getEndDate() == null ? ""
						: res.getString("invoice_period") + " " + ABSUtil.getDefaultDateFormat().format(invoiceHeader.getStartDate())
								+ "/" + ABSUtil.getDefaultDateFormat().format(invoiceHeader.getEndDate())));
		showMessage(proxyPL, logProcessing, "\r\n");

		// Every invoice shown is counted, whatever its amount. lastGeneratedAmount grows only when
		// a previous invoice was found.
		noOfInvoicesGenerated++;
		if (lastIH != null)
			lastGeneratedAmount += lastIH.getPreBilledAmount();
		generatedAmount += invoiceHeader.getPreBilledAmount();
	}

	//------------------------------------------------------------------
	// notes and tickets to invoice
	//------------------------------------------------------------------

	/** The delivery notes to invoice in the period, for all activities of the customer. */
	protected ArrayList findDeliveryNotesToInvoice(Customer customer, int invoiceType, Date startDate, Date endDate,
			BusinessUnit invoiceBU, boolean tgForecastGen) throws ServerArchipelException
	{
		// A null activity list means the notes of all activities are taken.
		return findDeliveryNotesToInvoice(customer, invoiceType, startDate, endDate, invoiceBU, tgForecastGen, null);
	}

	/**
	 * The printed delivery notes of the customer not invoiced yet in the period (limited to the
	 * activities when given); for a periodical invoice also the older correction notes.
	 */
	protected ArrayList findDeliveryNotesToInvoice(Customer customer, int invoiceType, Date startDate, Date endDate,
			BusinessUnit invoiceBU, boolean tgForecastGen, ArrayList custActivities) throws ServerArchipelException
	{
		// -1 turns off the business unit filter when invoiced business units are not checked.
		long invoiceBUID = checkInvoicedBU ? invoiceBU.getID() : -1;
		// The onlyDirect filter follows the customer's direct delivery setting, unless all
		// services are invoiced directly, which turns it off.
		boolean onlyDirect = directInvoiceAllServices ? false : customer.isDirectInvDeliveries();
		ArrayList deliveryNotes;
		// When neither WASH (2) nor SALES (5) lines are defined, the plain query is used and
		// correction notes may be added. Otherwise the query gets an extra true flag and no
		// correction notes are added.
		if (!isInvoiceLineTypeDefined(2) && !isInvoiceLineTypeDefined(5))
		{
			deliveryNotes = custActivities != null
					? pdPackingNote.getNotInvoicedNotes(customer.getID(), statusDelNotePrinted.getID(), invoiceBUID, startDate, endDate,
							onlyDirect, true, invoiceType, tgForecastGen, custActivities)
					: pdPackingNote.getNotInvoicedNotes(customer.getID(), statusDelNotePrinted.getID(), invoiceBUID, startDate, endDate,
							onlyDirect, true, invoiceType, tgForecastGen);
			// Correction notes (origin 3) up to the start date are added only for a periodical
			// invoice (type 1) outside forecast generation. Either query may return null, so the
			// merge checks both.
			if (invoiceType == 1 && !tgForecastGen)
			{
				// the correction notes not invoiced yet
				ArrayList correctionNotes = custActivities != null
						? pdPackingNote.getNotInvoicedNotes(customer.getID(), statusDelNotePrinted.getID(), invoiceBUID, startDate, 3, true, custActivities)
						: pdPackingNote.getNotInvoicedNotes(customer.getID(), statusDelNotePrinted.getID(), invoiceBUID, startDate, 3, true);
				if (deliveryNotes == null)
					deliveryNotes = correctionNotes;
				else if (correctionNotes != null)
					deliveryNotes.addAll(correctionNotes);
			}
		}
		else
		{
			deliveryNotes = custActivities != null
					? pdPackingNote.getNotInvoicedNotes(customer.getID(), statusDelNotePrinted.getID(), invoiceBUID, startDate, endDate,
							onlyDirect, true, invoiceType, tgForecastGen, true, custActivities)
					: pdPackingNote.getNotInvoicedNotes(customer.getID(), statusDelNotePrinted.getID(), invoiceBUID, startDate, endDate,
							onlyDirect, true, invoiceType, tgForecastGen, true);
		}
		// Never returns null; an empty list means there is nothing to invoice.
		return deliveryNotes != null ? deliveryNotes : new ArrayList();
	}

	/**
	 * The not invoiced delivery notes of the route control and the correction notes up to the
	 * invoice date, with their lines when rent or wash lines are made.
	 */
	protected ArrayList findDeliveryNotesToInvoiceDirectEU(Customer customer, RouteControl routeControl, Date invoiceDate,
			BusinessUnit invoiceBU) throws ServerArchipelException
	{
		// Only printed notes of this route control up to the invoice date. The invoice business
		// unit is always applied here, unlike findDeliveryNotesToInvoice which honours
		// checkInvoicedBU, so invoiceBU must not be null.
		ArrayList statuses = new ArrayList();
		statuses.add(statusDelNotePrinted);
		ArrayList deliveryNotes = pdPackingNote.getNotInvoicedNotes(customer.getID(), statuses, invoiceBU.getID(), routeControl.getID(),
				invoiceDate, false, false, true, true);
		ArrayList correctionNotes = pdPackingNote.getNotInvoicedNotes(customer.getID(), statusDelNotePrinted.getID(), invoiceBU.getID(),
				invoiceDate, 3, false);
		// Both queries may return null; the result is an empty list, never null.
		if (deliveryNotes == null)
			deliveryNotes = correctionNotes != null ? correctionNotes : new ArrayList();
		else if (correctionNotes != null)
			deliveryNotes.addAll(correctionNotes);
		// The note lines are filled only when WASH or SALES lines will be made from them.
		if (isInvoiceLineTypeDefined(2) || isInvoiceLineTypeDefined(5))
			pdPackingNoteLine.fillLinesToInvoice(deliveryNotes);
		return deliveryNotes;
	}

	/** The weighing tickets to invoice in the period, for all activities of the customer. */
	protected ArrayList findWeighingTicketsToInvoice(Customer customer, int invoiceType, boolean soil, Date startDate, Date endDate,
			BusinessUnit invoiceBU, boolean tgForecastGen) throws ServerArchipelException
	{
		return findWeighingTicketsToInvoice(customer, invoiceType, soil, startDate, endDate, invoiceBU, tgForecastGen, null);
	}

	/**
	 * The printed soil or clean weighing tickets of the customer not invoiced yet in the period,
	 * for a periodical invoice also the older ones, with their lines to invoice.
	 */
	protected ArrayList findWeighingTicketsToInvoice(Customer customer, int invoiceType, boolean soil, Date startDate, Date endDate,
			BusinessUnit invoiceBU, boolean tgForecastGen, ArrayList custActivities) throws ServerArchipelException
	{
		// -1 turns off the business unit filter, as for the delivery notes.
		long invoiceBUID = checkInvoicedBU ? invoiceBU.getID() : -1;
		ArrayList tickets = pdWeighingTicket.getNotInvoicedTickets(customer.getID(), statusWNotePrinted.getID(), soil, invoiceBUID,
				startDate, endDate, tgForecastGen, custActivities);
		// For a periodical invoice (type 1) outside forecast generation, the older not invoiced
		// tickets of origin 2 before the start date are added. The check-in log lists origin 2
		// tickets as CORRECTION.
		if (invoiceType == 1 && !tgForecastGen)
		{
			// the older correction tickets not invoiced yet
			ArrayList correctionTickets = pdWeighingTicket.getOldNotInvoicedTickets(customer.getID(), statusWNotePrinted.getID(), soil,
					invoiceBUID, startDate, 2);
			if (tickets == null)
				tickets = correctionTickets;
			else if (correctionTickets != null)
				tickets.addAll(correctionTickets);
		}
		// Nothing found returns a new empty list before the lines are filled, so
		// fillLinesToInvoice only ever receives a non-null list.
		if (tickets == null)
			return new ArrayList();
		// The ticket lines are filled only for the weighing categories per customer to invoice in
		// the period for the given activities; null activities means all.
		pdWeighingTicketLine.fillLinesToInvoice(tickets, custActivities,
				pdWeighingCategoryPerCustomer.getWCPCToInvoice(customer, startDate, endDate, custActivities));
		return tickets;
	}

	/**
	 * The printed weighing tickets of the customer not invoiced yet up to the invoice date, for a
	 * direct invoice.
	 */
	protected ArrayList findWeighingTicketsToInvoiceDirectEU(Customer customer, boolean soil, Date invoiceDate, BusinessUnit invoiceBU,
			boolean isDIRECTinvoiceGeneration) throws ServerArchipelException
	{
		// Unlike the periodical variant, this always filters on the invoice business unit, uses
		// the invoice date as the only date limit and adds no correction tickets.
		ArrayList tickets = pdWeighingTicket.getNotInvoicedTickets(customer.getID(), statusWNotePrinted.getID(), soil, invoiceBU.getID(),
				invoiceDate, isDIRECTinvoiceGeneration);
		if (tickets == null)
			return new ArrayList();
		pdWeighingTicketLine.fillLinesToInvoice(tickets, null, pdWeighingCategoryPerCustomer.getWCPCToInvoice(customer, invoiceDate));
		return tickets;
	}

	/** Checks the notes of the customer (not of its clients) not processed up to the date. */
	protected void checkNotProcessedNotes(ScheduledProcessLogFile logNotProcessedNotes, ScheduledProcessLogFile logNotClosedBatches,
			Customer customer, BusinessUnit invoiceBU, Date date, boolean directEU) throws ServerArchipelException
	{
		// Checks only the customer's own notes: pwbCustomers is true and pwbClients false.
		checkNotProcessedNotes(logNotProcessedNotes, logNotClosedBatches, customer, invoiceBU, date, true, false, directEU);
	}

	/** Checks the notes not processed up to the date. */
	protected void checkNotProcessedNotes(ScheduledProcessLogFile logNotProcessedNotes, ScheduledProcessLogFile logNotClosedBatches,
			Customer customer, BusinessUnit invoiceBU, Date date, boolean pwbCustomers, boolean pwbClients, boolean directEU)
			throws ServerArchipelException
	{
		// Starts from NO_START_DATE, so every older note not processed counts, and passes
		// customerChanged as true so the check always runs.
		checkNotProcessedNotes(logNotProcessedNotes, logNotClosedBatches, customer, invoiceBU, NO_START_DATE, date, pwbCustomers,
				pwbClients, directEU, true);
	}

	/**
	 * Writes to the logs the delivery notes, weighing tickets and client delivery notes of the
	 * customer that are not processed yet in the period (once per customer), and the batches of
	 * the client delivery notes not closed.
	 */
	protected void checkNotProcessedNotes(ScheduledProcessLogFile logNotProcessedNotes, ScheduledProcessLogFile logNotClosedBatches,
			Customer customer, BusinessUnit invoiceBU, Date startDate, Date endDate, boolean pwbCustomers, boolean pwbClients,
			boolean directEU, boolean customerChanged) throws ServerArchipelException
	{
		// With customerChanged false nothing is checked or logged, so one customer is logged once
		// even when several of its invoices are made.
		if (!customerChanged)
			return;
		long invoiceBUID = checkInvoicedBU ? invoiceBU.getID() : -1;
		// Set when the client delivery notes were already checked for the customer, so the client
		// check below does not log them a second time.
		boolean cdnChecked = false;
		try
		{
			if (pwbCustomers)
			{
				// Packing notes and delivery notes in progress are listed only when WASH (2) or
				// clean weight (4) lines are made. Each note adds one semicolon-separated log
				// line, CORRECTION for origin 3 and DELIVERY otherwise, and raises
				// noOfNotProcessedNotes by one.
				if (isInvoiceLineTypeDefined(2) || isInvoiceLineTypeDefined(4))
				{
					ArrayList statuses = new ArrayList();
					statuses.add(statusPackingNote);
					statuses.add(statusDelNoteInProgress);
					ArrayList notes = pdPackingNote.getNotesInfo(customer.getID(), statuses, invoiceBUID, startDate, endDate, directEU);
					for (int i = 0; notes != null && i < notes.size(); i++)
					{
						PackingNote packingNote = (PackingNote) notes.get(i);
						addToLog(logNotProcessedNotes, (packingNote.getOrigin() == 3 ? "CORRECTION" : "DELIVERY") + ";" + packingNote.getNoteNumber()
								+ ";" + customer.getNumber() + ";" + ABSUtil.getDefaultDateFormat().format(packingNote.getDeliveryDate()), 3);
						noOfNotProcessedNotes++;
					}
				}
				// soil = 0 checks the clean tickets when type 4 is defined; soil = 1 checks the
				// soil tickets when type 3 is defined. Tickets still in progress are logged as
				// CORRECTION for origin 2, or as SOIL or CLEAN.
				for (int soil = 0; soil <= 1; soil++)
				{
					if (!isInvoiceLineTypeDefined(soil == 1 ? 3 : 4))
						continue;
					ArrayList tickets = pdWeighingTicket.getNotInvoicedTickets(customer.getID(), statusWNoteInProgress.getID(), soil == 1,
							invoiceBUID, startDate, endDate, directEU);
					for (int i = 0; tickets != null && i < tickets.size(); i++)
					{
						WeighingTicket ticket = (WeighingTicket) tickets.get(i);
						addToLog(logNotProcessedNotes, (ticket.getOrigin() == 2 ? "CORRECTION" : (soil == 1 ? "SOIL" : "CLEAN")) + ";"
								+ ticket.getTicketNumber() + ";" + customer.getNumber() + ";"
								+ ABSUtil.getDefaultDateFormat().format(ticket.getWeighingDate()), 3);
						noOfNotProcessedNotes++;
					}
				}
				// The client delivery notes of a residential customer are checked here only when a
				// line type that uses them (3, 26, 5 or 27) is defined.
				if (customer.getCustomerResidentialSettings() != null && (isInvoiceLineTypeDefined(3) || isInvoiceLineTypeDefined(26)
						|| isInvoiceLineTypeDefined(5) || isInvoiceLineTypeDefined(27)))
				{
					checkNotClosedClientDeliveryNotes(logNotProcessedNotes, logNotClosedBatches, customer, invoiceBUID, startDate, endDate);
					cdnChecked = true;
				}
			}
			// Client notes are checked for the clients unless the customer check above has already
			// done it.
			if (pwbClients && !cdnChecked)
				checkNotClosedClientDeliveryNotes(logNotProcessedNotes, logNotClosedBatches, customer, invoiceBUID, startDate, endDate);
		}
		catch (IOException e)
		{
			// A failure writing a log is only logged, so the invoice run goes on.
			ExceptionHandlerServer.handleWithLogOnly(e, "Error writing the log of the notes not processed");
		}
	}

	/** Logs the client delivery notes not closed and one line per batch they belong to. */
	private void checkNotClosedClientDeliveryNotes(ScheduledProcessLogFile logNotProcessedNotes, ScheduledProcessLogFile logNotClosedBatches,
			Customer customer, long invoiceBUID, Date startDate, Date endDate) throws ServerArchipelException, IOException
	{
		// The loop runs one step past the end (i <= size) with a null note, which writes the line
		// of the last batch. Batch lines are written whenever the batch changes, so notes must
		// come grouped by batch. Example: notes of batches A, A, B log "A … 2" when B starts and
		// "B … 1" at the null step.
		ArrayList notes = pdClientDeliveryNote.getNotesInfo(invoiceBUID, customer.getID(), startDate, endDate);
		ClientDeliveryNote previous = null;
		int notesInBatch = 0;
		for (int i = 0; notes != null && i <= notes.size(); i++)
		{
			ClientDeliveryNote cdn = i < notes.size() ? (ClientDeliveryNote) notes.get(i) : null;
			if (previous != null && (cdn == null || previous.getBatch().getID() != cdn.getBatch().getID()))
			{
				// Fixed-width columns: business unit code 16, year 6, week 5, batch number 10,
				// customer number 30, notes in the batch 10.
				addToLog(logNotClosedBatches, ABSUtil.rightPad(previous.getBatch().getBusinessUnit().getCode(), 16, ' ')
						+ ABSUtil.rightPad(String.valueOf(previous.getBatch().getYear()), 6, ' ')
						+ ABSUtil.rightPad(String.valueOf(previous.getBatch().getWeek()), 5, ' ')
						+ ABSUtil.rightPad(String.valueOf(previous.getBatch().getBatchNumber()), 10, ' ')
						+ ABSUtil.rightPad(String.valueOf(customer.getNumber()), 30, ' ')
						+ ABSUtil.rightPad(String.valueOf(notesInBatch), 10, ' '), 3);
				noOfNotClosedBatches++;
				notesInBatch = 0;
			}
			if (cdn == null)
				break;
			addToLog(logNotProcessedNotes, "Client delivery note;" + cdn.getNoteNumber() + ";" + customer.getNumber() + ";"
					+ ABSUtil.getDefaultDateFormat().format(cdn.getDeliveryDate()), 3);
			noOfNotProcessedNotes++;
			notesInBatch++;
			previous = cdn;
		}
	}

	//------------------------------------------------------------------
	// special charges, taxes, minimum and budget lines
	//------------------------------------------------------------------

	/**
	 * Links to each line the special charges of the customer defined for its line type and returns
	 * the charges that apply to the invoice (fixed amounts and charges carried by a line), or null.
	 */
	protected ArrayList attachSpecialChargesToInvoiceLines(InvoiceHeader invoiceHeader, boolean direct)
	{
		// Takes every special charge of the customer, percentage charges as well as fixed ones.
		return attachSpecialCharges(invoiceHeader, false);
	}

	/** As attachSpecialChargesToInvoiceLines, for the fixed (delivery fee) charges only. */
	protected ArrayList attachSpecialChargesToInvoiceLinesJustDelFee(InvoiceHeader invoiceHeader)
	{
		// Only fixed charges become candidates, so percentage charges are neither put on lines nor
		// returned.
		return attachSpecialCharges(invoiceHeader, true);
	}

	private ArrayList attachSpecialCharges(InvoiceHeader invoiceHeader, boolean onlyFixedAmounts)
	{
		Customer customer = invoiceHeader.getCustomer();
		// Returns null before touching any line when the customer has no charges. The lines then
		// keep whatever charge lists they already had.
		if (customer.getAllSpecialCharges() == null || customer.getAllSpecialCharges().isEmpty())
			return null;
		ArrayList customerCharges = new ArrayList();
		for (Iterator it = customer.getAllSpecialCharges().iterator(); it.hasNext();)
		{
			SpecialCharge specialCharge = (SpecialCharge) it.next();
			if (!onlyFixedAmounts || specialCharge.isFixedAmount())
				customerCharges.add(specialCharge);
		}
		// restricted starts with every fixed charge, whether or not a line carries it, so fixed
		// charges apply even to an invoice without lines.
		ArrayList restricted = new ArrayList();
		for (Iterator it = customerCharges.iterator(); it.hasNext();)
		{
			SpecialCharge specialCharge = (SpecialCharge) it.next();
			if (specialCharge.isFixedAmount())
				restricted.add(specialCharge);
		}
		if (invoiceHeader.getInvoiceLines() != null)
		{
			for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();)
			{
				InvoiceLine invoiceLine = (InvoiceLine) it.next();
				int type = invoiceLine.getInvoiceLineType().getType();
				// Special charge, minimum and tax lines (16, 17, 18), types outside the
				// invoiceLineTypes array and types that define no special charges are skipped, and
				// their charge lists are left as they were.
				if (type == 16 || type == 17 || type == 18 || type >= invoiceLineTypes.length || invoiceLineTypes[type] == null
						|| !invoiceLineTypes[type].isDefineSpecialCharge())
					continue;
				// A line gets the charges that are both the customer's and configured on its line
				// type. It gets an empty list rather than null when none match.
				ArrayList charges = PersistentObject.intersect(customerCharges, invoiceLineTypes[type].getSpecialCharges());
				invoiceLine.setAllSpecialCharges(charges != null ? charges : new ArrayList());
				// Only charges carried by extended lines apply to the invoice. A charge already in
				// restricted is not added again, so the list keeps the fixed charges first and
				// then the others in the order the lines bring them.
				if (charges == null || !invoiceLine.isExtend())
					continue;
				for (Iterator itc = charges.iterator(); itc.hasNext();)
				{
					Object specialCharge = itc.next();
					if (!restricted.contains(specialCharge))
						restricted.add(specialCharge);
				}
			}
		}
		// Returns null instead of an empty list; createSPECIALInvoiceLines treats both the same
		// way.
		return restricted.isEmpty() ? null : restricted;
	}

	/**
	 * Makes one special charge line per charge: a fixed amount (per delivery for charges of
	 * frequency 1) or a percentage of the lines carrying the charge, within the minimum and maximum
	 * of the charge. A charge on the special charges is made last; its code is returned.
	 */
	protected String createSPECIALInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceHeader invoiceHeader, CostCenter costCenter, ArrayList helperDates, int noOfDeliveries, boolean direct,
			HashSet deliveryDates, ArrayList restrictedCustomerSpecialCharges, ArrayList deliveryNotes, ArrayList visitDates,
			boolean perDeliveryDate, HashMap deliveryDatesNoCorrTickets) throws ServerArchipelException
	{
		// Returns null, meaning no charge on charges, when no charge applies or the special charge
		// line type (16) is not defined.
		if (restrictedCustomerSpecialCharges == null || restrictedCustomerSpecialCharges.isEmpty() || !isInvoiceLineTypeDefined(16))
			return null;
		if (invoiceHeader.getInvoiceLines() == null)
			invoiceHeader.setInvoiceLines(new ArrayList());
		// the number of deliveries a charge per delivery is made for: per delivery date of the cost
		// center (correction tickets left out) when charged per date, else the deliveries counted
		int deliveries = perDeliveryDate ? countDeliveryDates(deliveryDatesNoCorrTickets,
				invoiceHeader.getSplitUpCode() != null ? costCenter : null) : 0;
		// When the count is still 0 or less, the fallbacks are tried in order: the deliveries
		// passed in, the distinct delivery dates, the distinct dates of the delivery notes, the
		// visit dates, and finally 1. Example: perDeliveryDate false, noOfDeliveries 0 and
		// deliveryDates {d1, d2, d3} give 3.
		if (deliveries <= 0) deliveries = noOfDeliveries;
		if (deliveries <= 0 && deliveryDates != null) deliveries = deliveryDates.size();
		if (deliveries <= 0 && deliveryNotes != null && getDistinctDeliveryDates(deliveryNotes) != null)
			deliveries = getDistinctDeliveryDates(deliveryNotes).size();
		if (deliveries <= 0 && visitDates != null) deliveries = visitDates.size();
		if (deliveries <= 0) deliveries = 1;

		// baseAmounts sums, per charge, the amounts of the extended lines carrying it. Special
		// charge, minimum and tax lines are left out, so a percentage base never includes them.
		// specialChargeCodes collects the codes of the special charge lines already on the
		// invoice.
		Hashtable baseAmounts = new Hashtable();
		HashSet specialChargeCodes = new HashSet();
		for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();)
		{
			InvoiceLine invoiceLine = (InvoiceLine) it.next();
			int type = invoiceLine.getInvoiceLineType().getType();
			if (type == 16)
				specialChargeCodes.add(invoiceLine.getCode());
			if (!invoiceLine.isExtend() || type == 16 || type == 17 || type == 18)
				continue;
			for (int i = 0; invoiceLine.getAllSpecialCharges() != null && i < invoiceLine.getAllSpecialCharges().size(); i++)
			{
				Object specialCharge = invoiceLine.getAllSpecialCharges().get(i);
				Double amount = (Double) baseAmounts.get(specialCharge);
				// Example: a WASH line of 100.00 and a SALES line of 50.00 that both carry charge
				// C give C a base of 150.00.
				baseAmounts.put(specialCharge, Double.valueOf((amount == null ? 0 : amount.doubleValue()) + invoiceLine.getAmount()));
			}
		}

		// A copy is sorted, so the caller's list keeps its order. chargeOnCharges is a percentage
		// charge that has the special charge type (16) among its line types; when several do, the
		// last one found is used.
		ArrayList charges = new ArrayList(restrictedCustomerSpecialCharges);
		SpecialCharge chargeOnCharges = null;
		for (Iterator it = charges.iterator(); it.hasNext();)
		{
			SpecialCharge specialCharge = (SpecialCharge) it.next();
			if (specialCharge.getInvoiceLineTypes() != null && !specialCharge.isFixedAmount())
				for (Iterator itt = specialCharge.getInvoiceLineTypes().iterator(); itt.hasNext();)
				{
					Object lineType = itt.next();
					if (lineType instanceof InvoiceLineType && ((InvoiceLineType) lineType).getType() == 16)
						chargeOnCharges = specialCharge;
				}
		}
		// The comparator puts chargeOnCharges last, so its base can include the charge lines made
		// before it in this loop.
		Collections.sort(charges, new MySpecialChargeComparator(chargeOnCharges));

		String codeSP = null;
		double specialChargesAmount = 0;
		Date invoiceDate = invoiceHeader.getInvoiceDate();
		for (Iterator it = charges.iterator(); it.hasNext();)
		{
			SpecialCharge specialCharge = (SpecialCharge) it.next();
			// a charge limited to a range of invoice amounts, or already on the invoice (e.g. from
			// the invoice category of a client), makes no line
			if (!shouldCreateSpChargeInvoiceLine(specialCharge, invoiceHeader.getInvoiceLines())
					|| specialChargeCodes.contains(specialCharge.getCode()))
				continue;
			Double base = (Double) baseAmounts.get(specialCharge);
			// The charge on charges adds to its base the amounts of the charge lines already made.
			// Example: base 150.00 with earlier charge lines of 10.00 and 5.00 gives 165.00.
			double overAmount = (base == null ? 0 : base.doubleValue()) + (specialCharge == chargeOnCharges ? specialChargesAmount : 0);
			double quantity = 1;
			double percentage = 0;
			double amount;
			// Fixed charges are charged once, or per delivery for frequency 1: 4.50 over 3
			// deliveries gives quantity 3 and amount 13.50. Percentage charges take the base times
			// the active percentage / 100: 2 % of 165.00 gives 3.30.
			if (specialCharge.isFixedAmount())
			{
				if (specialCharge.getFrequency() == 1) quantity = deliveries;
				amount = quantity * specialCharge.getActiveAmount(invoiceDate);
			}
			else
			{
				percentage = specialCharge.getActivePercentage(invoiceDate);
				amount = overAmount * percentage / 100;
			}
			// The minimum is applied before the maximum, so when both apply and the minimum is
			// above the maximum, the maximum wins.
			if (specialCharge.isHasMinim() && amount < specialCharge.getMinimumAmount()) amount = specialCharge.getMinimumAmount();
			if (specialCharge.isHasMaxim() && amount > specialCharge.getMaximumAmount()) amount = specialCharge.getMaximumAmount();
			// A zero amount makes no line unless zero lines are wanted.
			if (amount == 0 && !zeroLines)
				continue;
			updateStrDescription(specialCharge, invoiceHeader.getCustomer().getLanguage());
			// The price passed is the unit amount for a fixed charge and the amount itself for a
			// percentage charge. The minimum and maximum are passed as 0 when the charge has none.
			InvoiceLineVarious invoiceLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[16], invoiceHeader,
					specialCharge.getCode(), specialCharge.getStrDescription(), quantity, overAmount, percentage, amount,
					specialCharge.isFixedAmount() ? specialCharge.getActiveAmount(invoiceDate) : amount,
					invoiceHeader.getInvoiceBusinessUnit().getID(), "",
					specialCharge.isHasMinim() ? specialCharge.getMinimumAmount() : 0,
					specialCharge.isHasMaxim() ? specialCharge.getMaximumAmount() : 0);
			// The tax and turnover groups of the charge are put on the line only when the charge
			// has them.
			if (specialCharge.getTaxGroup() != null) invoiceLine.setTaxGroup(specialCharge.getTaxGroup());
			if (specialCharge.getTurnoverGroup() != null) invoiceLine.setTurnoverGroup(specialCharge.getTurnoverGroup());
			if (costCenter != null) invoiceLine.setCostCenter(costCenter);
			invoiceLine.setIncludeInMinimumInvoiceAmountCalculation(specialCharge.isIncludeInInvoiceMinimum());
			// The line's own amount is added, so the charge on charges is based on the amounts
			// held by the charge lines.
			specialChargesAmount += invoiceLine.getAmount();
			// The code returned lets saveInvoiceHeader put this line after the other special
			// charges.
			if (specialCharge == chargeOnCharges) codeSP = specialCharge.getCode();
			showDebugMessage(proxyPL, logProcessing, 3, "SPECIAL CHARGE " + specialCharge.getCode() + ", base=" + overAmount
					+ ", percentage=" + percentage + ", amount=" + amount);
		}
		return codeSP;
	}

	/**
	 * Number of delivery dates (or notes) of the cost center, over all processing business units,
	 * in the map processing business unit -> cost center id -> set; of all cost centers when none
	 * is given (invoice not split per cost center).
	 */
	private static int countDeliveryDates(HashMap deliveryDatesPerBU, CostCenter costCenter)
	{
		// A null map counts 0 dates, which sends createSPECIALInvoiceLines on to its next
		// fallback.
		if (deliveryDatesPerBU == null)
			return 0;
		// All dates are merged into one set, so a date found under two business units or two cost
		// centers counts once. Example: BU1 {cc5: {d1, d2}} and BU2 {cc5: {d2, d3}} count 3 for
		// cost center 5.
		HashSet dates = new HashSet();
		for (Iterator it = deliveryDatesPerBU.values().iterator(); it.hasNext();)
		{
			HashMap datesPerCostCenter = (HashMap) it.next();
			if (datesPerCostCenter == null)
				continue;
			for (Iterator itc = datesPerCostCenter.entrySet().iterator(); itc.hasNext();)
			{
				java.util.Map.Entry entry = (java.util.Map.Entry) itc.next();
				// Keys are compared with Long.equals, so the map must be keyed by Long cost center
				// IDs.
				if (entry.getValue() != null && (costCenter == null || Long.valueOf(costCenter.getID()).equals(entry.getKey())))
					dates.addAll((HashSet) entry.getValue());
			}
		}
		return dates.size();
	}

	/**
	 * Sets on each line the tax group that applies: per product or weighing category for the
	 * product lines, else per customer, line sub type or line type.
	 */
	protected void attachTaxesToInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		Customer customer = invoiceHeader.getCustomer();
		// Nothing is done for a customer that is not taxable or for an invoice without lines.
		if (!customer.isTaxable() || invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().isEmpty())
			return;
		// Outside the US, nothing is done without a taxable country.
		boolean us = "US".equals(taxDefinition);
		if (!us && taxableCountry == null)
			return;
		// In the US, the tax groups the customer's state allows, per line type ID; elsewhere null,
		// and customer-level tables are used instead.
		ArrayList[] allowedTaxGroups = us ? getAllowedTaxGroups(customer) : null;
		// taxGroupsPerType is the last fallback per line type. Outside the US, customerTaxGroups
		// is a second table per type, loaded with the extra true flag, that is tried before the
		// subtype and type fallbacks.
		TaxGroup[] taxGroupsPerType = getTaxGroupPerInvoiceLineType(allowedTaxGroups, customer.getID(),
				us ? customer.getCountry().getID() : -1);
		TaxGroup[] customerTaxGroups = us ? null : getTaxGroupPerInvoiceLineType(null, customer.getID(), -1, true);
		Hashtable taxGroupPerSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(customer.getCountry().getID());
		// Product and weighing category taxes are looked up for the customer's country in the US
		// and for the taxable country elsewhere.
		long countryID = us ? customer.getCountry().getID() : taxableCountry.getID();

		for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();)
		{
			InvoiceLine invoiceLine = (InvoiceLine) it.next();
			if (invoiceLine.getInvoiceLineType() == null)
				continue;
			int type = invoiceLine.getInvoiceLineType().getType();
			TaxGroup taxGroup = null;
			// First choice: miscellaneous (15), special charge (16) and SALES lines of subtype 5
			// keep the group they carry. Soil or clean weight lines take the group of their
			// weighing category (kind 3), other product lines the group of their product (kind 2),
			// other lines the customer table.
			if (type == 15 || type == 16 || (type == 5 && invoiceLine.getInvoiceLineSubType() == 5))
				taxGroup = invoiceLine.getTaxGroup();
			else if (invoiceLine instanceof InvoiceLineProduct && (type == 3 || type == 4)
					&& ((InvoiceLineProduct) invoiceLine).getWeighingCategory() != null)
				taxGroup = getApplicableTaxGroup(3, ((InvoiceLineProduct) invoiceLine).getWeighingCategory().getID(), countryID,
						customer.getID(), 0, invoiceHeader.getEndDate());
			else if (invoiceLine instanceof InvoiceLineProduct && ((InvoiceLineProduct) invoiceLine).getProduct() != null)
				taxGroup = getApplicableTaxGroup(2, ((InvoiceLineProduct) invoiceLine).getProduct().getID(), countryID, customer.getID(),
						getTaxTypeForCustomerSpecificTax(invoiceLine.getInvoiceLineType().getID(), invoiceLine.getInvoiceLineSubType()), null);
			else if (customerTaxGroups != null && type < customerTaxGroups.length)
				taxGroup = customerTaxGroups[type];
			if (us && taxGroup != null)
			{
				// in the US a group found is kept only when the state of the customer allows it
				ArrayList allowed = allowedTaxGroups[(int) invoiceLine.getInvoiceLineType().getID()];
				// The allowed list is indexed by the line type ID. A US line whose first choice is
				// allowed or refused goes no further; a US line with no first-choice group falls
				// through to the fallbacks below.
				invoiceLine.setTaxGroup(allowed != null && allowed.contains(taxGroup) ? taxGroup : null);
				continue;
			}
			// The subtype key is "type*subtype", for example "5*17" for a sales note line.
			if (taxGroup == null && taxGroupPerSubtype != null && !taxGroupPerSubtype.isEmpty())
				taxGroup = (TaxGroup) taxGroupPerSubtype.get(type + "*" + invoiceLine.getInvoiceLineSubType());
			// Types beyond the table end up with no tax group.
			if (taxGroup == null && type < taxGroupsPerType.length)
				taxGroup = taxGroupsPerType[type];
			invoiceLine.setTaxGroup(taxGroup);
		}
	}

	/**
	 * US taxes on the special charge lines: the tax group of the special charge line type, when the
	 * state of the customer allows it.
	 */
	protected void attachTaxesToInvoiceLinesUS_SC(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		Customer customer = invoiceHeader.getCustomer();
		// Runs only for a taxable customer with lines and a state.
		if (!customer.isTaxable() || invoiceHeader.getInvoiceLines() == null || customer.getStates() == null)
			return;
		ArrayList[] allowedTaxGroups = getAllowedTaxGroups(customer);
		TaxGroup[] taxGroupsPerType = getTaxGroupPerInvoiceLineType(allowedTaxGroups, customer.getID(), customer.getCountry().getID());
		for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();)
		{
			InvoiceLine invoiceLine = (InvoiceLine) it.next();
			// Only special charge lines are handled. A line without a group gets the default group
			// of type 16; a line whose group the state does not allow loses it.
			if (invoiceLine.getInvoiceLineType().getType() != 16)
				continue;
			// the group of the charge is kept only when the state allows it
			TaxGroup taxGroup = invoiceLine.getTaxGroup();
			ArrayList allowed = allowedTaxGroups[(int) invoiceLine.getInvoiceLineType().getID()];
			if (taxGroup == null)
				invoiceLine.setTaxGroup(taxGroupsPerType[16]);
			else if (allowed == null || !allowed.contains(taxGroup))
				invoiceLine.setTaxGroup(null);
		}
		showDebugMessage(proxyPL, logProcessing, 3, "Taxes attached to the special charge lines");
	}

	/** The tax groups allowed per invoice line type by the state of the customer (US). */
	private ArrayList[] getAllowedTaxGroups(Customer customer) throws ServerArchipelException
	{
		// 35 slots indexed by line type ID, starting at 1, so slot 0 is never loaded. Without a
		// state every slot stays null, and no group counts as allowed.
		ArrayList[] allowed = new ArrayList[35];
		if (customer.getStates() == null)
			return allowed;
		for (int i = 1; i < allowed.length; i++)
			allowed[i] = pdTaxGroup.loadStatesTaxGroups(customer.getStates().getID(), i);
		return allowed;
	}

	/**
	 * Makes one tax line per tax group of the extended lines, with the rate active at the end of
	 * the invoice period.
	 */
	protected void createTAXInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		// Runs only when the tax line type (18) is defined, the invoice has lines and the customer
		// is taxable.
		if (!isInvoiceLineTypeDefined(18) || invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().isEmpty()
				|| !invoiceHeader.getCustomer().isTaxable())
			return;
		// amountPerTaxGroup sums the extended non-tax lines per group, keyed by TaxGroup equality.
		// taxGroups keeps the order in which each group is first met, which is the order of the
		// tax lines.
		Hashtable amountPerTaxGroup = new Hashtable();
		ArrayList taxGroups = new ArrayList();
		for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();)
		{
			InvoiceLine invoiceLine = (InvoiceLine) it.next();
			TaxGroup taxGroup = invoiceLine.getTaxGroup();
			if (taxGroup == null || !invoiceLine.isExtend() || invoiceLine.getInvoiceLineType().getType() == 18)
				continue;
			Double amount = (Double) amountPerTaxGroup.get(taxGroup);
			if (amount == null) taxGroups.add(taxGroup);
			amountPerTaxGroup.put(taxGroup, Double.valueOf((amount == null ? 0 : amount.doubleValue()) + invoiceLine.getAmount()));
		}
		int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
		for (Iterator it = taxGroups.iterator(); it.hasNext();)
		{
			TaxGroup taxGroup = (TaxGroup) it.next();
			double overAmount = ((Double) amountPerTaxGroup.get(taxGroup)).doubleValue();
			// The rate comes from the group with the same code for the customer's country, active
			// at the invoice end date. A code not defined there stops the invoice with an
			// exception.
			TaxGroup foundTaxGroup = pdTaxGroup.getTaxGroupForCode(taxGroup.getCode(), invoiceHeader.getCustomer().getCountry().getID());
			if (foundTaxGroup == null)
				throw new ServerArchipelException("Tax group " + taxGroup.getCode() + " not defined", "Tax group " + taxGroup.getCode() + " not defined");
			double rate = foundTaxGroup.getActiveTaxRate(invoiceHeader.getEndDate());
			// Tax is computed once per group, not per line: a base of 200.00 at 21 % gives 42.00.
			double taxAmount = ABSUtil.round(overAmount * rate / 100.0, decimals);
			if (taxAmount == 0.0 && !zeroLines)
				continue;
			// A tax line has quantity 0, the rounded base as its amount over and the rate as its
			// percentage.
			InvoiceLineVarious taxLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[18], invoiceHeader,
					taxGroup.getCode(), taxGroup.getDescription(), 0, ABSUtil.round(overAmount, decimals), rate,
					taxAmount, invoiceHeader.getInvoiceBusinessUnit().getID());
			taxLine.setTaxGroup(taxGroup);
			showDebugMessage(proxyPL, logProcessing, 3, "TAX " + taxGroup.getCode() + ", over " + overAmount + ", rate " + rate);
		}
	}

	/**
	 * Adds a minimum invoice amount line for the difference between the minimum of the customer
	 * (for a direct invoice the direct minimum) and the amount invoiced.
	 */
	protected void createMINInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceHeader invoiceHeader, CostCenter costCenter, boolean direct) throws ServerArchipelException
	{
		Customer customer = invoiceHeader.getCustomer();
		// A direct invoice uses the customer's direct invoice minimum; otherwise the minimum the
		// customer gives for this header.
		double minimum = direct ? customer.getDirectInvMinimumAmount() : customer.getMinimumInvoiceAmount(invoiceHeader);
		createMINInvoiceLine(proxyPL, logProcessing, invoiceHeader, costCenter, minimum, getAmountForMinimum(invoiceHeader));
	}

	/**
	 * The minimum over all invoices of a split per cost center: the line is added to the stored
	 * invoice of the cost center (else the first one) and its totals are updated.
	 */
	protected void createMINInvoiceLinePerOneCostCenter(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			ArrayList generatedInvoices, boolean direct, InvoiceHeader invoiceHeader, CostCenter costCenter) throws ServerArchipelException
	{
		// Nothing is done without invoices. The header passed in only supplies the customer and
		// the minimum.
		if (generatedInvoices == null || generatedInvoices.isEmpty())
			return;
		Customer customer = invoiceHeader.getCustomer();
		double minimum = direct ? customer.getDirectInvMinimumAmount() : customer.getMinimumInvoiceAmount(invoiceHeader);
		InvoiceHeader target = null;
		double total = 0;
		// total sums the amounts that count for the minimum over all invoices of the split. The
		// target is the first invoice, replaced by the invoice of the given cost center when one
		// matches.
		for (Iterator it = generatedInvoices.iterator(); it.hasNext();)
		{
			InvoiceHeader ih = (InvoiceHeader) it.next();
			if (ih == null)
				continue;
			total += getAmountForMinimum(ih);
			if (target == null || (costCenter != null && ih.getCostCenter() != null && ih.getCostCenter().getID() == costCenter.getID()))
				target = ih;
		}
		if (target == null)
			return;
		// Comparing the line count before and after tells whether a line was added, since
		// createMINInvoiceLine returns null when no minimum applies.
		int linesBefore = target.getInvoiceLines() == null ? 0 : target.getInvoiceLines().size();
		InvoiceLineVarious line = createMINInvoiceLine(proxyPL, logProcessing, target, costCenter, minimum, total);
		if (line == null || target.getInvoiceLines().size() == linesBefore)
			return;
		// the invoice is stored already: store the line and update the totals
		int decimals = target.getCurrency().getInvoiceAmountDecimals();
		// Example: an invoice stored with 12 lines gets line number 8012. All three header amounts
		// go up by the line amount and the header is stored again.
		line.setLineNumber(8000 + linesBefore);
		pdInvoiceLine.create(line);
		target.setPreBilledAmount(ABSUtil.round(target.getPreBilledAmount() + line.getAmount(), decimals));
		target.setPayThisAmount(ABSUtil.round(target.getPayThisAmount() + line.getAmount(), decimals));
		target.setTotalAmountExclVAT(ABSUtil.round(target.getTotalAmountExclVAT() + line.getAmount(), decimals));
		// For payment method 1, cash collected stays equal to the new pay-this amount.
		if (target.getCustomer().getPaymentMethod() == 1)
			target.setCashCollected(target.getPayThisAmount());
		pdInvoiceHeader.store(target);
	}

	private InvoiceLineVarious createMINInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceHeader invoiceHeader, CostCenter costCenter, double minimum, double total)
	{
		// No line when there is no minimum, the invoiced total reaches it, or the minimum line
		// type (17) is not defined.
		if (minimum <= 0 || total >= minimum || !isInvoiceLineTypeDefined(17))
			return null;
		// Example: a minimum of 50.00 with 38.25 invoiced gives a line of 11.75 with code MIN,
		// amount over 38.25 and the minimum as the line minimum.
		double amount = ABSUtil.round(minimum - total, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
		showDebugMessage(proxyPL, logProcessing, 3, "MINIMUM INVOICE AMOUNT=" + minimum + ", invoiced=" + total + ", line amount=" + amount);
		InvoiceLineVarious line = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[17], invoiceHeader, "MIN",
				invoiceLineTypes[17].getFactoryDescription(), 1, total, 0, amount, amount, invoiceHeader.getInvoiceBusinessUnit().getID(), "",
				minimum, 0);
		if (costCenter != null)
			line.setCostCenter(costCenter);
		return line;
	}

	/** Amount of the extended lines counting for the minimum (no tax, minimum or excluded charges). */
	private static double getAmountForMinimum(InvoiceHeader invoiceHeader)
	{
		double amount = 0;
		for (int i = 0; invoiceHeader.getInvoiceLines() != null && i < invoiceHeader.getInvoiceLines().size(); i++)
		{
			InvoiceLine line = invoiceHeader.getInvoiceLines().get(i);
			int type = line.getInvoiceLineType().getType();
			// Only extended lines count. Minimum (17) and tax (18) lines never count; special
			// charge lines (16) count only when flagged for it. Example: WASH 30.00, tax 6.30 and
			// an unflagged charge of 5.00 give 30.00.
			if (!line.isExtend() || type == 17 || type == 18 || (type == 16 && !line.isIncludeInMinimumInvoiceAmountCalculation()))
				continue;
			amount += line.getAmount();
		}
		return amount;
	}

	/**
	 * Makes a budget line per budget of the customer (quantity entered times the budget price) and
	 * spreads its amount over the lines of the budget, with a line compensating their amount.
	 */
	protected void createBudgetInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceHeader invoiceHeader, long customerID) throws ServerArchipelException
	{
		// Runs only for an invoice with lines when the budget line type (31) is defined.
		if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().isEmpty() || !isInvoiceLineTypeDefined(31))
			return;
		ArrayList budgets = pdCustomerBudgetDefinition.getCustomerBudgetForInvoice(customerID, invoiceHeader.getEndDate());
		if (budgets == null || budgets.isEmpty())
			return;
		// Budget lines take the group of subtype key "31*0", else the default group of type 31 for
		// the customer and country.
		TaxGroup taxGroup = null;
		Hashtable taxGroupPerSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(invoiceHeader.getCustomer().getCountry().getID());
		if (taxGroupPerSubtype != null)
			taxGroup = (TaxGroup) taxGroupPerSubtype.get("31*0");
		if (taxGroup == null)
			taxGroup = getTaxGroupPerInvoiceLineType(null, customerID, invoiceHeader.getCustomer().getCountry().getID())[31];
		int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();

		for (Iterator itBudget = budgets.iterator(); itBudget.hasNext();)
		{
			CustomerBudgetDefinition budget = (CustomerBudgetDefinition) itBudget.next();
			int qty = 1;
			// Budget type 0 takes the quantity entered for the invoice months, and a negative
			// result stops the invoice. Other budget types use quantity 1.
			if (budget.getBudgetType() == 0)
			{
				qty = pdCustomerInvoiceBudget.getQuantityForInvoice(customerID, invoiceHeader.getStartYear(), invoiceHeader.getStartMonth(),
						invoiceHeader.getEndYear(), invoiceHeader.getEndMonth(), budget.getID());
				if (qty < 0)
					throw new ServerArchipelException("No quantities have been entered for customer " + invoiceHeader.getCustomer().getNumber()
							+ " Budget " + budget.getCode() + ", no invoice could be generated.");
			}
			double price = 0;
			// A failing price lookup is handled and leaves the price at 0.
			try {
				price = pdInvoiceHeader.callBudgetPrice(customerID, budget, invoiceHeader);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e, "Budget price of " + budget.getCode());
			}
			// A line is made unless the quantity is 0 with a non-zero price and zero lines are not
			// wanted. A 0 price gives a line with amount 0.
			if (qty * price != 0 || price == 0 || zeroLines)
			{
				// without a budget price the line is made with the missing price marker -999
				InvoiceLine budgetLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[31], invoiceHeader, budget.getCode(),
						budget.getDescription(), qty, 0, 0, qty * price, price == 0 ? -999 : price,
						invoiceHeader.getCustomer().getDefaultBU() != null ? invoiceHeader.getCustomer().getDefaultBU().getID()
								: invoiceHeader.getInvoiceBusinessUnit().getID(), "");
				budgetLine.setTaxGroup(taxGroup);
			}

			// the lines of the budget are scaled to the budget amount
			ArrayList budgetLines = new ArrayList();
			// The lines of a budget are those with its budget code and a type ID of 1, 2, 3, 4, 5,
			// 26 or 30.
			double linesAmount = 0;
			for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();)
			{
				InvoiceLine il = (InvoiceLine) it.next();
				long typeID = il.getInvoiceLineType().getID();
				if (budget.getCode().equals(il.getBudgetCode())
						&& (typeID == 1L || typeID == 2L || typeID == 3L || typeID == 4L || typeID == 5L || typeID == 26L || typeID == 30L))
				{
					linesAmount += il.getAmount();
					budgetLines.add(il);
				}
			}
			// Without any amount on those lines nothing is scaled and no compensation is made.
			if (linesAmount == 0)
				continue;
			// Every budget line is scaled by the budget amount divided by the lines amount, and
			// its old amount is kept as the original amount. Example: 10 × 40.00 = 400.00 over
			// lines of 300.00 and 200.00 gives factor 0.8, so the lines become 240.00 and 160.00.
			// The cost center rows are scaled without rounding.
			double factor = qty * price / linesAmount;
			double sum = 0;
			for (Iterator it = budgetLines.iterator(); it.hasNext();)
			{
				InvoiceLine il = (InvoiceLine) it.next();
				il.setOriginalAmount(il.getAmount());
				il.setAmount(ABSUtil.round(il.getAmount() * factor, decimals));
				sum += il.getAmount();
				for (int i = 0; il.getAllCostCenterInvoiceLines() != null && i < il.getAllCostCenterInvoiceLines().size(); i++)
				{
					CostCenterInvoiceLine ccil = (CostCenterInvoiceLine) il.getAllCostCenterInvoiceLines().get(i);
					ccil.setOriginalAmount(ccil.getAmount());
					ccil.setAmount(ccil.getAmount() * factor);
				}
				for (int i = 0; il.getAllCostCenterReportLines() != null && i < il.getAllCostCenterReportLines().size(); i++)
				{
					CostCenterReport ccr = (CostCenterReport) il.getAllCostCenterReportLines().get(i);
					ccr.setAmount(ccr.getAmount() * factor);
				}
			}
			// The compensation line, with quantity −qty and amount −sum, cancels the scaled lines,
			// so only the budget line adds to the invoice: 400 + 240 + 160 − 400 = 400. It uses
			// the current business unit and carries the budget code.
			if (factor != 0 && sum != 0)
			{
				InvoiceLine compensation = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[31], invoiceHeader,
						budget.getCode(), budget.getDescription(), -qty, 0, 0, -sum, price, session.getCurrentBusinessUnit().getID(),
						budget.getCode());
				compensation.setTaxGroup(taxGroup);
			}
		}
	}

	//------------------------------------------------------------------
	// processing business units, route info
	//------------------------------------------------------------------

	/**
	 * True when the activities are processed by more than one business unit; activities without
	 * one get the current business unit.
	 */
	protected boolean hasMoreBU(ArrayList invoiceLineActivitiesPerProcBU)
	{
		// As a side effect, activities without a processing business unit get the current one.
		if (invoiceLineActivitiesPerProcBU == null)
			return false;
		BusinessUnit procBU = null;
		boolean hasMore = false;
		for (Iterator it = invoiceLineActivitiesPerProcBU.iterator(); it.hasNext();)
		{
			InvoiceLineActivity ilA = (InvoiceLineActivity) it.next();
			if (ilA.getProcessingBusinessUnit() == null)
				ilA.setProcessingBusinessUnit(session.getCurrentBusinessUnit());
			// True as soon as one activity differs from the first. The loop still runs to the end
			// so every activity gets its business unit.
			if (procBU == null)
				procBU = ilA.getProcessingBusinessUnit();
			else if (procBU.getID() != ilA.getProcessingBusinessUnit().getID())
				hasMore = true;
		}
		return hasMore;
	}

	/** The processing business unit of the activities (the first one), or the current one. */
	protected BusinessUnit getUniqueProcessBU(ArrayList invoiceLineActivitiesPerProcBU)
	{
		// Returns the business unit of the first activity that has one; the others are not
		// compared.
		if (invoiceLineActivitiesPerProcBU != null)
			for (Iterator it = invoiceLineActivitiesPerProcBU.iterator(); it.hasNext();)
			{
				InvoiceLineActivity ilA = (InvoiceLineActivity) it.next();
				if (ilA.getProcessingBusinessUnit() != null)
					return ilA.getProcessingBusinessUnit();
			}
		return session.getCurrentBusinessUnit();
	}

	/** Puts on the invoice the first route stop of the customer in the period and its route number. */
	protected void fillRouteInfoForSTE(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		// Searches from the period start, or from the invoice date when there is none. Without a
		// route stop the header is left unchanged.
		RouteStop routeStop = pdRouteStop.getFirstRouteStopForCustomer(invoiceHeader.getCustomer().getID(),
				invoiceHeader.getStartDate() != null ? invoiceHeader.getStartDate() : invoiceHeader.getInvoiceDate());
		if (routeStop == null)
		{
			showDebugMessage(proxyPL, logProcessing, 2, "No route stop found for customer " + invoiceHeader.getCustomer().getNumber());
			return;
		}
		invoiceHeader.setRouteStop(routeStop);
		if (routeStop.getRoute() != null)
			invoiceHeader.setRouteNumber(routeStop.getRoute().getRouteNumber());
	}

	//------------------------------------------------------------------
	// client invoices
	//------------------------------------------------------------------

	/**
	 * Completes and stores the invoice of a client: taxes of the lines, minimum (of the invoice
	 * category) and tax lines, then sets the client delivery notes, lines, labels and charges
	 * invoiced. Returns the stored invoice, null when it has no lines.
	 */
	protected InvoiceHeader createInvoiceForClient(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			ScheduledProcessLogFile logMissingPrices, int invoiceType, InvoiceHeader invoiceHeader, boolean createSpecialChargeLines,
			boolean createMinInvAmountLines, boolean createTaxInvoiceLines, ArrayList processedCDNHeaders, ArrayList processedCDNLines,
			ArrayList processedLabelResidential, ArrayList clientDelNoteSpCharges, boolean generateRevenueInvoices,
			CostCenter defaultCostCenter) throws ServerArchipelException
	{
		// An invoice without lines is not stored and null is returned, so nothing is set to
		// invoiced.
		if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().isEmpty())
			return null;
		// Taxes are put on the lines before the tax lines are made, so createTAXInvoiceLines sees
		// every line's group.
		if (createTaxInvoiceLines && isInvoiceLineTypeDefined(18))
			attachTaxesToInvoiceLines(proxyPL, logProcessing, invoiceHeader);
		// the special charge lines of a client come from its invoice category (made by the caller);
		// in the US they get the taxes of the special charges
		if (createSpecialChargeLines && createTaxInvoiceLines && isInvoiceLineTypeDefined(16) && isInvoiceLineTypeDefined(18)
				&& "US".equals(taxDefinition))
			attachTaxesToInvoiceLinesUS_SC(proxyPL, logProcessing, invoiceHeader);
		// A minimum applies only to a periodical invoice (type 1) of a client whose billing info
		// has an invoice category, and it uses that category's minimum.
		if (createMinInvAmountLines && invoiceType == 1 && isInvoiceLineTypeDefined(17) && invoiceHeader.getInvoiceHeaderClient() != null
				&& invoiceHeader.getInvoiceHeaderClient().getClient().getBillingInfo() != null
				&& invoiceHeader.getInvoiceHeaderClient().getClient().getBillingInfo().getInvoiceCategory() != null)
			createMINInvoiceLine(proxyPL, logProcessing, invoiceHeader, defaultCostCenter,
					invoiceHeader.getInvoiceHeaderClient().getClient().getBillingInfo().getInvoiceCategory().getMinInvoiceAmount(),
					getAmountForMinimum(invoiceHeader));
		if (createTaxInvoiceLines && isInvoiceLineTypeDefined(18))
			createTAXInvoiceLines(proxyPL, logProcessing, invoiceHeader);

		// Saved with an empty codeSP and the default flags, so the lines are sorted and numbered
		// and the invoice number is -999.
		saveInvoiceHeader(proxyPL, logProcessing, logMissingPrices, invoiceHeader, "", false, false, false, false,
				false, generateRevenueInvoices);
		// Revenue invoices leave the client notes, lines, labels and charges unmarked; other
		// invoices mark every list that is given.
		if (!generateRevenueInvoices)
		{
			if (processedCDNHeaders != null) pdClientDeliveryNote.setNotesToInvoiced(processedCDNHeaders);
			if (processedCDNLines != null) pdClientDeliveryNoteLine.setLinesToInvoiced(processedCDNLines);
			if (processedLabelResidential != null) pdPrintQueueResidential.setLinesToInvoiced(processedLabelResidential);
			if (clientDelNoteSpCharges != null) pdClientDeliveryNoteSpecCharge.setLinesToInvoiced(clientDelNoteSpCharges);
		}
		return invoiceHeader;
	}



    /**
     * Creates a product invoice line of the given type for an already computed amount (the header gets
     * the line through fillInvoiceLine). A price of -999 marks a missing price.
     */
    private InvoiceLineProduct createHistoryProductLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            int invoiceLineType, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, FinishingMethod finMethod,
            String code, String description, int billingMethod, double price, double discount, double billedQty, double amount,
            long processBU_ID, ProductListPerCustomer plpc) throws ServerArchipelException {
        // A business unit ID of 0 or less falls back to the current business unit.
        if (processBU_ID <= 0) {
            processBU_ID = session.getCurrentBusinessUnit().getID();
        }
        // The delivered quantity is billedQty cast to int, so any fraction is dropped. A price of
        // -999 gives amount 0, whatever amount the caller passed.
        return createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[invoiceLineType], invoiceHeader, product, sizeDefinition,
                finMethod, code, description, billingMethod, 0, price, discount, billedQty, (int) billedQty, 0L,
                price == -999.0 ? 0.0 : amount, processBU_ID, 0, "", plpc);
    }

    /** Loads the product, size and finishing method descriptions in the customer's language. */
    private void loadDescriptionsForHistoryLine(Customer customer, Product product, SizeDefinition size, FinishingMethod finMethod)
            throws ServerArchipelException {
        // Each part is optional; a product also gets the description of its product group for the
        // customer.
        if (product != null) {
            loadProductFromList(product);
            updateStrDescription(product, customer.getLanguage());
            fillPGDescription(customer, product.getProductGroup());
        }
        if (size != null) {
            loadSizeDefinitionFromList(size);
            updateStrDescription(size, customer.getLanguage());
        }
        if (finMethod != null) {
            loadFinishingMethodFromList(finMethod);
            updateStrDescription(finMethod, customer.getLanguage());
        }
    }

    /** The cost center of a distribution point, or the given default cost center. */
    private CostCenter costCenterOfDistribPointForHistoryLine(obvatia.bl.customer.DistributionPoint dp, CostCenter defaultCostCenter) {
        // A cost center with ID 0 or less counts as none.
        if (dp != null && dp.getCostCenter() != null && dp.getCostCenter().getID() > 0) {
            return dp.getCostCenter();
        }
        return defaultCostCenter;
    }

    /**
     * Creates the SALES lines (type 5) of the garments sold (garment sales history), one line per product,
     * processing business unit and - for a customer invoiced per wearer - wearer employment. A history
     * line without sales price gets the price of the active sales price lists.
     */
    protected void createSALESInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList salesHistoryLines) throws ServerArchipelException {
        if (salesHistoryLines == null || salesHistoryLines.size() == 0) {
            return;
        }
        Customer customer = invoiceHeader.getCustomer();
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        // Sales price lists (price type 4) active at the end date. They are used only for history
        // lines without a price.
        ArrayList salesPriceLists = pdPrices.getAllActivePriceLists(customer, 4, invoiceHeader.getEndDate(), true);
        // Garment rent specifications 1, 2 and 3 split the lines per wearer employment.
        boolean wEmpLevel = customer.getGarmentRentSpecification() == 1 || customer.getGarmentRentSpecification() == 2
                || customer.getGarmentRentSpecification() == 3;
        // key: product / process BU / wearer employment -> {qty, amount, missing price}
        LinkedHashMap groups = new LinkedHashMap();
        // firstLines keeps the first history line of each group. It supplies the product, business
        // unit and employment of the group's line.
        HashMap firstLines = new HashMap();
        for (Iterator it = salesHistoryLines.iterator(); it.hasNext();) {
            GarmentSalesHistory gsh = (GarmentSalesHistory) it.next();
            showDebugMessage(proxyPL, logProcessing, 3, "PROCESS Product " + gsh.getProduct().getCode() + ", gsh.ID = " + gsh.getID()
                    + ", quantity= " + gsh.getQuantity() + ", status = " + gsh.getStatus());
            boolean priceFound = true;
            // A history line priced -999 is priced from the lists by product and size. Its amount
            // is quantity × price less its discount, where a discount of -999 counts as 0: 2 ×
            // 12.50 at 10 % gives 22.50. Without a price it keeps -999 and amount 0. Lines with
            // any status are priced, although only status 0 is billed.
            if (gsh.getSalesPrice() == -999.0) {
                ProductListPerCustomer plpc = new ProductListPerCustomer();
                plpc.setBillingMethod(4);
                plpc.setCustomerID(customer.getID());
                plpc.setProduct(gsh.getProduct());
                plpc.setSizeDefinition(gsh.getSizeDefinition());
                GenericPrice currentPrice = pdPrices.findPrice(4, salesPriceLists, plpc, invoiceHeader.getEndDate());
                priceFound = currentPrice != null;
                if (!priceFound) {
                    loadDescriptionsForHistoryLine(customer, gsh.getProduct(), gsh.getSizeDefinition(), null);
                    showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + customer.getNumber() + ": Sales price not found for : Product "
                            + gsh.getProduct().getCode() + ", Size " + gsh.getSizeDefinition().getCode());
                }
                gsh.setSalesPrice(priceFound ? currentPrice.getPrice() : -999.0);
                double discount = gsh.getDiscountPercentage() == -999.0 ? 0.0 : gsh.getDiscountPercentage();
                gsh.setAmount(priceFound ? ABSUtil.round(gsh.getSalesPrice() * gsh.getQuantity() * (100 - discount) / 100, decimals) : 0);
            }
            if (gsh.getStatus() != 0) {
                continue;   // only the new history lines are billed
            }
            WearerEmployment wEmp = wEmpLevel ? gsh.getWearerEmployment() : null;
            // The key is "productID/processBU/employmentID", with -1 as the employment when lines
            // are not split per wearer.
            String key = gsh.getProduct().getID() + "/" + gsh.getProcessBusinessUnit().getID() + "/" + (wEmp == null ? -1L : wEmp.getID());
            double[] totals = (double[]) groups.get(key);
            if (totals == null) {
                totals = new double[3];
                groups.put(key, totals);
                firstLines.put(key, gsh);
            }
            totals[0] += gsh.getQuantity();
            totals[1] += gsh.getAmount();
            // One unpriced history line marks the whole group as having a missing price.
            if (!priceFound) {
                totals[2] = 1;
            }
        }
        for (Iterator it = groups.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            double[] totals = (double[]) groups.get(key);
            // A group whose quantities add up to 0 makes no line.
            if (totals[0] == 0) {
                continue;
            }
            GarmentSalesHistory gsh = (GarmentSalesHistory) firstLines.get(key);
            loadDescriptionsForHistoryLine(customer, gsh.getProduct(), null, null);
            // The price is the group amount divided by its quantity, rounded to the customer
            // currency decimals: 22.50 over 2 gives 11.25. A missing price keeps -999.
            double price = totals[2] == 1 ? -999.0 : ABSUtil.round(totals[1] / totals[0], customer.getCurrency().getDecimals());
            InvoiceLineProduct invLine = createHistoryProductLine(proxyPL, logProcessing, 5, invoiceHeader, gsh.getProduct(), null, null,
                    null, null, 0, price, 0.0, totals[0], ABSUtil.round(totals[1], decimals), gsh.getProcessBusinessUnit().getID(), null);
            // The amount is set again after creation, so a group with a missing price still keeps
            // the amounts of its priced history lines.
            invLine.setAmount(ABSUtil.round(totals[1], decimals));
            WearerEmployment wEmp = wEmpLevel ? gsh.getWearerEmployment() : null;
            if (wEmp != null) {
                pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);
            }
            invLine.setWearerEmployment(wEmp);
            // Lines split per wearer get the RENT type (1) as their parent line type.
            if (wEmpLevel) {
                invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
            }
        }
    }

    /**
     * Creates the SALES lines (type 5) of the sales notes (subtype 17) and credit notes (subtype 18).
     * The work orders invoiced are added to salesAndCreditNotesInvoiced; returns the delivery notes of
     * the work orders.
     */
    protected ArrayList createSALESInvoiceLinesFromWO(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList salesAndCreditNotesLines, ArrayList salesAndCreditNotesInvoiced)
            throws ServerArchipelException {
        // For plain sales and credit notes: no sales order history lists, and the delivery notes
        // are looked up by work order.
        return createSALESInvoiceLinesFromWO(proxyPL, logProcessing, invoiceHeader, salesAndCreditNotesLines, salesAndCreditNotesInvoiced,
                false, null, null, null);
    }

    /**
     * Creates the SALES lines (type 5) of sales / credit notes or - fromSalesOrder - of the sales / credit
     * delivery notes of sales orders: one line per work order line (net price after the line discount)
     * and one line per emblem product, size and price of the work order line emblems. For sales orders
     * the sales history lines invoiced are collected (per cost center) in gshForSalesOrderLinesInvoiced
     * and gshForSalesOrderLineEmblemsInvoiced. Returns the delivery notes of the work orders invoiced,
     * taken from deliveryNotes when given.
     */
    protected ArrayList createSALESInvoiceLinesFromWO(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList salesAndCreditNotesLines, ArrayList salesAndCreditNotesInvoiced, boolean fromSalesOrder,
            ArrayList gshForSalesOrderLinesInvoiced, ArrayList gshForSalesOrderLineEmblemsInvoiced, ArrayList deliveryNotes)
            throws ServerArchipelException {
        ArrayList deliveryNotesForSales = new ArrayList();
        if (salesAndCreditNotesLines == null || salesAndCreditNotesLines.size() == 0) {
            return deliveryNotesForSales;
        }
        Customer customer = invoiceHeader.getCustomer();
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        ArrayList workOrdersInvoiced = new ArrayList();
        Hashtable emblemsPerProductSizePrice = new Hashtable();
        // The subtype is set again for every line from the origin of its work order.
        // prevWorkOrderNumber only limits the log to one message per run of lines of the same work
        // order.
        long invoiceLineSubType = 17L;
        long prevWorkOrderNumber = -1L;
        for (Iterator it = salesAndCreditNotesLines.iterator(); it.hasNext();) {
            WorkOrderLine wol = (WorkOrderLine) it.next();
            WorkOrder wo = wol.getWorkOrder();
            double billQty;
            double price;
            if (wo.getOrigin() == 7) {  // credit note: negative quantity at the plain sales price
                invoiceLineSubType = 18L;
                billQty = -wol.getQuantityReturned();
                price = wol.getSalesPrice();
            } else {                    // sales note / sales order: net price after the line discount
                invoiceLineSubType = 17L;
                billQty = wol.getQuantityFilled();
                // Example: 20.00 with a 15 % line discount gives 17.00 per piece. A credit note
                // uses the plain sales price and the returned quantity.
                price = ABSUtil.round(wol.getSalesPrice() * (100d - wol.getDiscount()) / 100d, decimals);
            }
            if (prevWorkOrderNumber != wo.getWorkOrderNumber()) {
                showDebugMessage(proxyPL, logProcessing, 3, "PROCESS " + (wo.getOrigin() == 7 ? "CREDIT NOTE=" : "SALES NOTE=")
                        + wo.getWorkOrderNumber() + ", Sales Date=" + wo.getCompletionDate());
                prevWorkOrderNumber = wo.getWorkOrderNumber();
            }
            loadDescriptionsForHistoryLine(customer, wol.getProduct(), wol.getSizeDefinition(), wol.getFinishingMethod());
            // Null when the product is not in the customer's list; the code and description are
            // then passed as null.
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceHeader.getInvoiceDate(), customer.getID(),
                    wol.getProduct().getID(), wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID());
            showDebugMessage(proxyPL, logProcessing, 4, "Product=" + wol.getProduct().getCode() + ", SizeDef=" + wol.getSizeDefinition().getCode()
                    + ", FinMeth=" + wol.getFinishingMethod().getCode() + ", BilledQty=" + billQty + ", SalesPrice=" + price);
            // the finishing method must not scale the sales price
            wol.getFinishingMethod().setPriceFactor(1);
            // -1 when the work order has no business unit, which createHistoryProductLine turns
            // into the current one.
            long processBU_ID = wo.getBusinessUnit() != null ? wo.getBusinessUnit().getID() : -1L;
            InvoiceLineProduct invLine = createHistoryProductLine(proxyPL, logProcessing, 5, invoiceHeader, wol.getProduct(),
                    wol.getSizeDefinition(), wol.getFinishingMethod(), plpc != null ? plpc.getCustomCode() : null,
                    plpc != null ? plpc.getCustomDescription() : null, 0, price, 0.0, billQty, ABSUtil.round(billQty * price, decimals),
                    processBU_ID, plpc);
            invLine.setInvoiceLineSubType(invoiceLineSubType);
            CostCenter costCenter = wo.getDistributionPoint() != null ? wo.getDistributionPoint().getCostCenter() : null;
            if (costCenter != null && costCenter.getID() > 0) {
                invLine.setCostCenter(costCenter);
            }
            // workOrdersInvoiced is local and decides which delivery notes are returned.
            // salesAndCreditNotesInvoiced is the caller's list and grows without duplicates.
            if (!workOrdersInvoiced.contains(wo)) {
                workOrdersInvoiced.add(wo);
            }
            if (salesAndCreditNotesInvoiced != null && !salesAndCreditNotesInvoiced.contains(wo)) {
                salesAndCreditNotesInvoiced.add(wo);
            }
            if (fromSalesOrder && gshForSalesOrderLinesInvoiced != null) {
                addSalesHistoryIDsOfSalesOrder(gshForSalesOrderLinesInvoiced, wol.getGarmentSalesHistoryIDs(), costCenter);
            }
            // Emblems are billed when the emblems-on-sales-note setting is 1, or always for sales
            // orders. Emblems without product or size are skipped.
            if ((settingEmblemsOnSalesNote == 1 || fromSalesOrder) && wol.getAllEmblems() != null) {
                for (Iterator itEmblems = wol.getAllEmblems().iterator(); itEmblems.hasNext();) {
                    WorkOrderLineEmblem wole = (WorkOrderLineEmblem) itEmblems.next();
                    if (wole.getProduct() == null || wole.getSizeDefinition() == null) {
                        continue;
                    }
                    // The key "product/size/price/subtype" groups equal emblems across work orders
                    // and keeps notes and credits apart.
                    String key = wole.getProduct().getID() + "/" + wole.getSizeDefinition().getID() + "/" + wole.getSalesPrice() + "/" + invoiceLineSubType;
                    ArrayList emblems = (ArrayList) emblemsPerProductSizePrice.get(key);
                    if (emblems == null) {
                        emblems = new ArrayList();
                        emblemsPerProductSizePrice.put(key, emblems);
                    }
                    emblems.add(wole);
                    if (fromSalesOrder && gshForSalesOrderLineEmblemsInvoiced != null) {
                        addSalesHistoryIDsOfSalesOrder(gshForSalesOrderLineEmblemsInvoiced, wole.getGarmentSalesHistoryIDs(), costCenter);
                    }
                }
            }
        }
        // one line per emblem product, size and price; credit note emblems are credited
        for (Iterator it = emblemsPerProductSizePrice.values().iterator(); it.hasNext();) {
            ArrayList emblems = (ArrayList) it.next();
            // The first emblem decides whether the group is a credit; the key keeps every emblem
            // of the group on the same subtype.
            WorkOrderLineEmblem first = (WorkOrderLineEmblem) emblems.get(0);
            boolean credit = first.getWorkOrderLine() != null && first.getWorkOrderLine().getWorkOrder() != null
                    && first.getWorkOrderLine().getWorkOrder().getOrigin() == 7;
            int billQty = 0;
            // The quantity is the sum issued, negated for a credit: 3 and 2 issued on a credit
            // note give −5.
            for (Iterator itEmblems = emblems.iterator(); itEmblems.hasNext();) {
                billQty += ((WorkOrderLineEmblem) itEmblems.next()).getQtyIssued();
            }
            if (credit) {
                billQty = -billQty;
            }
            loadDescriptionsForHistoryLine(customer, first.getProduct(), first.getSizeDefinition(), null);
            // Emblem lines pass business unit -1, so they get the current business unit.
            InvoiceLineProduct invLine = createHistoryProductLine(proxyPL, logProcessing, 5, invoiceHeader, first.getProduct(),
                    first.getSizeDefinition(), null, null, null, 0, first.getSalesPrice(), 0.0, billQty,
                    ABSUtil.round(billQty * first.getSalesPrice(), decimals), -1L, null);
            invLine.setInvoiceLineSubType(credit ? 18L : 17L);
        }
        // the delivery notes of the invoiced work orders
        if (deliveryNotes != null) {
            for (Iterator it = deliveryNotes.iterator(); it.hasNext();) {
                PackingNote pn = (PackingNote) it.next();
                // With delivery notes given, only the notes whose sales note is an invoiced work
                // order are returned, each once.
                if (pn.getSalesNote() != null && workOrdersInvoiced.contains(pn.getSalesNote()) && !deliveryNotesForSales.contains(pn)) {
                    deliveryNotesForSales.add(pn);
                }
            }
        } else if (workOrdersInvoiced.size() > 0) {
            // Otherwise the delivery notes are loaded by work order ID, with no date limits.
            ArrayList workOrderIDs = new ArrayList();
            for (Iterator it = workOrdersInvoiced.iterator(); it.hasNext();) {
                workOrderIDs.add(Long.valueOf(((WorkOrder) it.next()).getID()));
            }
            ArrayList notes = pdPackingNote.getPackingNotesForTransportCost(workOrderIDs, null, null);
            if (notes != null) {
                deliveryNotesForSales.addAll(notes);
            }
        }
        return deliveryNotesForSales;
    }

    /** Adds the sales history IDs of a sales order line (or emblem) with its cost center to the invoiced list. */
    private void addSalesHistoryIDsOfSalesOrder(ArrayList gshInvoiced, ArrayList gshIDs, CostCenter costCenter) {
        if (gshIDs == null) {
            return;
        }
        for (Iterator it = gshIDs.iterator(); it.hasNext();) {
            // Each ID becomes a DTO carrying the cost center ID, or -1 without one. The duplicate
            // check relies on DTOGarmentSalesHistory.equals.
            DTOGarmentSalesHistory dto = new DTOGarmentSalesHistory(((Number) it.next()).longValue());
            dto.setCostCenterID(costCenter != null ? costCenter.getID() : -1L);
            if (!gshInvoiced.contains(dto)) {
                gshInvoiced.add(dto);
            }
        }
    }

    /** The work orders of the given work order lines, completed between startDate and endDate when given. */
    private ArrayList getSalesOrdersOfLines(ArrayList salesOrderLines, Date startDate, Date endDate) {
        ArrayList workOrders = new ArrayList();
        if (salesOrderLines == null) {
            return workOrders;
        }
        for (Iterator it = salesOrderLines.iterator(); it.hasNext();) {
            WorkOrder wo = ((WorkOrderLine) it.next()).getWorkOrder();
            Date completion = wo.getCompletionDate();
            // A work order without a completion date is always taken. One completed before
            // startDate or after endDate is skipped; a null limit is open. Each work order appears
            // once, in first-seen order.
            if (completion != null && ((startDate != null && ABSUtil.compareSQLDates(completion, startDate) < 0)
                    || (endDate != null && ABSUtil.compareSQLDates(completion, endDate) > 0))) {
                continue;
            }
            if (!workOrders.contains(wo)) {
                workOrders.add(wo);
            }
        }
        return workOrders;
    }

    /**
     * Creates the order discount lines (type 5, subtype 17 / 18) of the sales orders: the discount
     * percentage of the work order applied to the net amount of its lines, as a negative amount (a
     * positive one for credit notes).
     */
    protected void createSALESOrderDiscountInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList salesOrderLines, Date startDate, Date endDate, ArrayList deliveryNotesIDs)
            throws ServerArchipelException {
        ArrayList workOrders = getSalesOrdersOfLines(salesOrderLines, startDate, endDate);
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        showDebugMessage(proxyPL, logProcessing, 2, "Sales order discounts: " + workOrders.size() + " orders"
                + (deliveryNotesIDs != null ? ", " + deliveryNotesIDs.size() + " delivery notes" : ""));
        for (Iterator it = workOrders.iterator(); it.hasNext();) {
            WorkOrder wo = (WorkOrder) it.next();
            // Only work orders with a positive order discount get a line.
            if (wo.getDiscountPercentage() <= 0) {
                continue;
            }
            // The net amount of the order sums each line's rounded net price times its quantity,
            // negative for a credit note. Example: 10 × 17.00 + 2 × 5.00 = 180.00.
            double netAmount = 0.0;
            for (Iterator itLines = salesOrderLines.iterator(); itLines.hasNext();) {
                WorkOrderLine wol = (WorkOrderLine) itLines.next();
                if (wol.getWorkOrder().equals(wo)) {
                    double qty = wo.getOrigin() == 7 ? -wol.getQuantityReturned() : wol.getQuantityFilled();
                    netAmount += qty * ABSUtil.round(wol.getSalesPrice() * (100d - wol.getDiscount()) / 100d, decimals);
                }
            }
            // At 5 % the discount is −9.00; on a credit note the net amount is negative, so the
            // discount is +9.00.
            double discountAmount = -ABSUtil.round(netAmount * wo.getDiscountPercentage() / 100d, decimals);
            if (discountAmount == 0) {
                continue;
            }
            showDebugMessage(proxyPL, logProcessing, 3, "Order " + wo.getWorkOrderNumber() + ": net amount=" + netAmount + ", discount "
                    + wo.getDiscountPercentage() + "% =" + discountAmount);
            // A type 5 line whose code is the work order number and whose description ends with "
            // <number> -<percentage>%".
            InvoiceLineVarious invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[5], invoiceHeader,
                    String.valueOf(wo.getWorkOrderNumber()), getInvLineDescription(invoiceLineTypes[5], invoiceHeader.getCustomer().getLanguage())
                    + " " + wo.getWorkOrderNumber() + " -" + wo.getDiscountPercentage() + "%", 1,
                    netAmount, wo.getDiscountPercentage(), discountAmount, discountAmount,
                    wo.getBusinessUnit() != null ? wo.getBusinessUnit().getID() : session.getCurrentBusinessUnit().getID(), "");
            invLine.setInvoiceLineSubType(wo.getOrigin() == 7 ? 18L : 17L);
            if (wo.getDistributionPoint() != null && wo.getDistributionPoint().getCostCenter() != null) {
                invLine.setCostCenter(wo.getDistributionPoint().getCostCenter());
            }
        }
    }

    /**
     * Creates the postage / transport cost lines of the sales orders: the transport costs of the work
     * order charged once per delivery note of the order delivered between startDate and endDate (once
     * when no delivery note is found), as a special charge line (type 16) or else as a sales line.
     */
    protected void createSALESOrderPostageTransportCostInvoiceLines(ProxyCallbackProgressListener proxyPL,
            ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ArrayList salesOrderLines, Date startDate, Date endDate)
            throws ServerArchipelException {
        ArrayList workOrders = getSalesOrdersOfLines(salesOrderLines, startDate, endDate);
        if (workOrders.size() == 0) {
            return;
        }
        ArrayList workOrderIDs = new ArrayList();
        for (Iterator it = workOrders.iterator(); it.hasNext();) {
            workOrderIDs.add(Long.valueOf(((WorkOrder) it.next()).getID()));
        }
        ArrayList notes = pdPackingNote.getPackingNotesForTransportCost(workOrderIDs, startDate, endDate);
        // Special charge line type 16 when it is defined, else a sales line (5) with subtype 17 or
        // 18.
        int lineType = isInvoiceLineTypeDefined(16) ? 16 : 5;
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        for (Iterator it = workOrders.iterator(); it.hasNext();) {
            WorkOrder wo = (WorkOrder) it.next();
            // Work orders without transport costs (0 or -999) get no line.
            if (wo.getTransportCosts() == -999.0 || wo.getTransportCosts() == 0) {
                continue;
            }
            // Deliveries are the delivery notes of the order in the period, at least 1. Example: 3
            // notes at 6.95 give 20.85, or −20.85 on a credit note.
            int deliveries = 0;
            if (notes != null) {
                for (Iterator itNotes = notes.iterator(); itNotes.hasNext();) {
                    PackingNote pn = (PackingNote) itNotes.next();
                    if (pn.getSalesNote() != null && pn.getSalesNote().getID() == wo.getID()) {
                        deliveries++;
                    }
                }
            }
            deliveries = Math.max(deliveries, 1);
            double amount = ABSUtil.round(deliveries * wo.getTransportCosts() * (wo.getOrigin() == 7 ? -1 : 1), decimals);
            showDebugMessage(proxyPL, logProcessing, 3, "Order " + wo.getWorkOrderNumber() + ": transport costs=" + wo.getTransportCosts()
                    + " x " + deliveries);
            InvoiceLineVarious invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[lineType], invoiceHeader,
                    String.valueOf(wo.getWorkOrderNumber()), getInvLineDescription(invoiceLineTypes[lineType], invoiceHeader.getCustomer().getLanguage())
                    + " " + wo.getWorkOrderNumber(), deliveries * (wo.getOrigin() == 7 ? -1 : 1), 0, 0,
                    amount, wo.getTransportCosts(),
                    wo.getBusinessUnit() != null ? wo.getBusinessUnit().getID() : session.getCurrentBusinessUnit().getID(), "");
            if (lineType == 5) {
                invLine.setInvoiceLineSubType(wo.getOrigin() == 7 ? 18L : 17L);
            }
            if (wo.getDistributionPoint() != null && wo.getDistributionPoint().getCostCenter() != null) {
                invLine.setCostCenter(wo.getDistributionPoint().getCostCenter());
            }
        }
    }

    /**
     * Creates the WASH lines (type 2) and the SALES lines (type 5, pieces sold) of the delivered
     * quantities: per product list line the delivery note lines (and, when given, the client delivery note
     * lines of clients billed to the customer) are booked per cost center and week and priced with the
     * current wash / sales price of the product list line. With removeProcessedLines the lines invoiced are
     * taken out of the delivery notes.
     */
    protected void createWASHorSALESInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList plpcLines, ArrayList deliveryNotes, ArrayList cdnLines, ArrayList processedCDNLines,
            CostCenter defaultCostCenter, boolean removeProcessedLines, ArrayList onSiteInventoryForUpdate, ArrayList custActivities)
            throws ServerArchipelException {
        // Nothing is done without product list lines, or without both delivery notes and client
        // note lines.
        if (plpcLines == null || plpcLines.size() == 0 || ((deliveryNotes == null || deliveryNotes.size() == 0)
                && (cdnLines == null || cdnLines.size() == 0))) {
            return;
        }
        for (Iterator it = plpcLines.iterator(); it.hasNext();) {
            ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
            // Skips product list lines of activities not invoiced, products of merchandise type 3,
            // and lines whose charge-washes-only-for-COG setting is 4.
            if (!isPLPCOfInvoicedActivity(plpc, custActivities) || plpc.getProduct().getTypeOfMerchandise() == 3
                    || plpc.getChargeWashesOnlyForCOG() == 4) {
                continue;
            }
            // WASH needs type 2 and the product list line's own shouldInvoice check. SALES needs
            // type 5, billing method 4 and sales allowed.
            boolean createWash = isInvoiceLineTypeDefined(2) && plpc.shouldInvoice(2, -1, hasUnderUse, ssCogEnabled, ssChargeWashChangesWeek);
            boolean createSales = isInvoiceLineTypeDefined(5) && plpc.getBillingMethod() == 4 && plpc.getAllowSales() == 1;
            if (!createWash && !createSales) {
                continue;
            }
            ArrayList washReport = new ArrayList(), washInvoice = new ArrayList();
            ArrayList salesReport = new ArrayList(), salesInvoice = new ArrayList();
            // The product list line's own process business unit, else that of the first matching
            // note.
            long processBU_ID = plpc.getProcessBU_ID();
            double deliveredQty = 0;
            if (deliveryNotes != null) {
                for (Iterator itDN = deliveryNotes.iterator(); itDN.hasNext();) {
                    PackingNote pn = (PackingNote) itDN.next();
                    // Notes free of charge, notes without lines and notes outside the active
                    // period of the product list line are skipped, and so are lines free of
                    // charge.
                    if (pn.getFreeOfChargeReason() != null || pn.getAllPackingNoteLines() == null || !plpc.isActive(pn.getDeliveryDate())) {
                        continue;
                    }
                    CostCenter cc = costCenterOfDistribPointForHistoryLine(pn.getDistributionPoint(), defaultCostCenter);
                    int year = ABSUtil.getYearNumberOfWeek(pn.getDeliveryDate());
                    int week = ABSUtil.getWeekNumber(pn.getDeliveryDate());
                    for (Iterator itLines = pn.getAllPackingNoteLines().iterator(); itLines.hasNext();) {
                        PackingNoteLine pnl = (PackingNoteLine) itLines.next();
                        if (!lineBelongToPLPC(plpc, pnl.getProduct(), pnl.getSizeDefinition(), pnl.getFinishingMethod())
                                || pnl.getFreeOfChargeReason() != null) {
                            continue;
                        }
                        if (processBU_ID <= 0 && pn.getProcessBU() != null) {
                            processBU_ID = pn.getProcessBU().getID();
                        }
                        // Sold pieces are billed as sales and only the rest as wash; without sales
                        // every delivered piece is wash. Example: 10 delivered with 3 sold gives
                        // wash 7 and sales 3.
                        int soldQty = createSales ? pnl.getQtySold() : 0;
                        int washQty = pnl.getDeliveredAmount() - soldQty;
                        // deliveredQty counts every delivered piece and is passed to both the wash
                        // line and the sales line.
                        deliveredQty += pnl.getDeliveredAmount();
                        if (createWash && washQty != 0) {
                            insertOrUpdateCostCenterReport(washReport, cc, year, week, washQty);
                            insertOrUpdateCostCenterInvoice(washInvoice, cc, washQty);
                        }
                        if (soldQty != 0) {
                            insertOrUpdateCostCenterReport(salesReport, cc, year, week, soldQty);
                            insertOrUpdateCostCenterInvoice(salesInvoice, cc, soldQty);
                        }
                    }
                }
            }
            if (createWash && cdnLines != null) {
                for (Iterator itCDN = cdnLines.iterator(); itCDN.hasNext();) {
                    ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) itCDN.next();
                    ClientDeliveryNote cdn = cdnl.getClientDeliveryNote();
                    // A client note line counts for wash only when it was not processed before,
                    // matches the product list line and its date, and the client's invoice
                    // category invoices to the customer (invoice-to 0).
                    if ((processedCDNLines != null && processedCDNLines.contains(cdnl))
                            || !lineBelongToPLPC(plpc, cdnl.getProduct(), cdnl.getSizeDefinition(), cdnl.getFinishingMethod())
                            || !plpc.isActive(cdn.getDeliveryDate())
                            || cdn.getClient().getBillingInfo().getInvoiceCategory().getInvoiceTo() != 0) {
                        continue;
                    }
                    // clientInvoicedBasedOn 0 bills the counted plus scanned pieces out; any other
                    // value bills the pieces in.
                    double qty = clientInvoicedBasedOn == 0 ? cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut()
                            : cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn();
                    CostCenter cc = cdnl.getCostCenter() != null && cdnl.getCostCenter().getID() > 0 ? cdnl.getCostCenter() : defaultCostCenter;
                    insertOrUpdateCostCenterReport(washReport, cc, ABSUtil.getYearNumberOfWeek(cdn.getDeliveryDate()),
                            ABSUtil.getWeekNumber(cdn.getDeliveryDate()), qty);
                    insertOrUpdateCostCenterInvoice(washInvoice, cc, qty);
                    deliveredQty += qty;
                    // Marked processed at once, so a later product list line that matches the same
                    // line skips it.
                    if (processedCDNLines != null) {
                        processedCDNLines.add(cdnl);
                    }
                }
            }
            if (washReport.size() > 0) {
                createDeliveredQtyInvoiceLine(proxyPL, logProcessing, invoiceHeader, plpc, 2, 1, washReport, washInvoice, deliveredQty, processBU_ID);
            }
            if (salesReport.size() > 0) {
                createDeliveredQtyInvoiceLine(proxyPL, logProcessing, invoiceHeader, plpc, 5, 4, salesReport, salesInvoice, deliveredQty, processBU_ID);
            }
            // The lines just billed are taken out of the delivery notes, so the following product
            // list lines cannot match them again.
            if (removeProcessedLines && deliveryNotes != null) {
                removeMatchingLines(plpc, deliveryNotes, false);
            }
        }
    }

    /** Whether the activity of the product list line is one of the activities invoiced (all when none given). */
    private boolean isPLPCOfInvoicedActivity(ProductListPerCustomer plpc, ArrayList custActivities) {
        // An empty activity list, or a product without a group or activity, counts as invoiced.
        if (custActivities == null || custActivities.size() == 0 || plpc.getProduct().getProductGroup() == null
                || plpc.getProduct().getProductGroup().getActivity() == null) {
            return true;
        }
        long activityID = plpc.getProduct().getProductGroup().getActivity().getID();
        for (Iterator it = custActivities.iterator(); it.hasNext();) {
            if (((CustomerActivities) it.next()).getActivity().getID() == activityID) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the wash or sales line of a product list line from its cost center report / invoice lines,
     * priced with the current price (and discount) of the given price type of the product list line.
     */
    private void createDeliveredQtyInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, int invoiceLineType, int priceType, ArrayList costCenterReportLines,
            ArrayList costCenterInvoiceLines, double deliveredQty, long processBU_ID) throws ServerArchipelException {
        // The price type is 1 for wash and 4 for sales, as passed by the caller; -999 when there
        // is no current price.
        GenericPrice gPrice = plpc.getCurrentPrice(priceType);
        double price = gPrice == null ? -999.0 : gPrice.getPrice();
        double discount = plpc.getCurrentDiscountValue(priceType);
        // The finishing method price factor, or 1 when it is not set or not positive.
        int priceFactor = plpc.getFinishingMethod() != null && plpc.getFinishingMethod().getPriceFactor() > 0
                ? plpc.getFinishingMethod().getPriceFactor() : 1;
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        // The cost center rows are priced with two extra decimals. The report pass returns the
        // line quantity and the invoice pass returns the unrounded amount; a missing price gives
        // amount 0.
        double quantity = processCostCenterReport(costCenterReportLines, price, discount, decimals + 2, priceFactor);
        double notRoundedAmount = price == -999.0 ? 0.0 : processCostCenterInvoice(costCenterInvoiceLines, price, discount, decimals + 2, priceFactor);
        if (price == -999.0) {
            showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer().getNumber() + ": "
                    + (invoiceLineType == 2 ? "Wash" : "Sales") + " price not found for : Product " + plpc.getProduct().getCode()
                    + ", Size " + plpc.getSizeDefinition().getCode() + ", Finishing Method " + plpc.getFinishingMethod().getCode());
        }
        showDebugMessage(proxyPL, logProcessing, 3, "Product=" + plpc.getProduct().getCode() + ", SizeDef=" + plpc.getSizeDefinition().getCode()
                + ", FinMeth=" + plpc.getFinishingMethod().getCode() + ", type=" + invoiceLineType + ", qty=" + quantity + ", price=" + price);
        // The delivered quantity is passed as an int, so any fraction is dropped.
        InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[invoiceLineType], invoiceHeader,
                plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(),
                plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, quantity, (int) deliveredQty, 0L, notRoundedAmount,
                processBU_ID > 0 ? processBU_ID : session.getCurrentBusinessUnit().getID(), 0, "", plpc);
        invLine.setAllCostCenterReportLines(costCenterReportLines);
        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
    }

    /**
     * Creates the weight lines of the weighing categories per customer invoiced on weight: soil weight
     * (type 3) or clean weight (type 4). The net weights of the weighing ticket lines - and for soil weight
     * of the client delivery notes - of the weighing category are summed per cost center and week and
     * priced with the weight price of the weighing category per customer. Transfer tickets are collected
     * in transferDeliveryNotes.
     */
    protected void createWEIGHTInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList wcpcLines, ArrayList weighingTickets, ArrayList deliveryNotes, ArrayList cdnHeaders,
            boolean soil, ArrayList transferDeliveryNotes) throws ServerArchipelException {
        if (wcpcLines == null || wcpcLines.size() == 0) {
            return;
        }
        // Soil weight makes type 3 lines and clean weight type 4.
        int invoiceLineType = soil ? 3 : 4;
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        // The default process business unit is that of the first delivery note, else the current
        // one.
        long defaultProcessBU_ID = session.getCurrentBusinessUnit().getID();
        if (deliveryNotes != null && deliveryNotes.size() > 0 && ((PackingNote) deliveryNotes.get(0)).getProcessBU() != null) {
            defaultProcessBU_ID = ((PackingNote) deliveryNotes.get(0)).getProcessBU().getID();
        }
        for (Iterator it = wcpcLines.iterator(); it.hasNext();) {
            WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer) it.next();
            WeighingCategory wc = wcpc.getWeighingCategory();
            ArrayList ccReport = new ArrayList(), ccInvoice = new ArrayList();
            double billedQty = 0;
            // From the weighing category, else from the first ticket that uses it.
            long processBU_ID = wc.getProcessBU_ID() > 0 ? wc.getProcessBU_ID() : -1L;
            if (weighingTickets != null) {
                for (Iterator itWT = weighingTickets.iterator(); itWT.hasNext();) {
                    WeighingTicket wt = (WeighingTicket) itWT.next();
                    // Tickets outside the active period of the category per customer are skipped.
                    if (wt.getWeighingTicketLines() == null || !wcpc.isActive(wt.getDeliveryDate())) {
                        continue;
                    }
                    boolean ticketUsed = false;
                    for (Iterator itLines = wt.getWeighingTicketLines().iterator(); itLines.hasNext();) {
                        WeighingTicketLine wtl = (WeighingTicketLine) itLines.next();
                        if (wtl.getWeighingCategory() == null || wtl.getWeighingCategory().getID() != wc.getID()) {
                            continue;
                        }
                        // The cost center of the department, else that of the distribution point.
                        // A line with neither still adds to the billed weight but adds no cost
                        // center row.
                        CostCenter cc = wtl.getDepartment() != null && wtl.getDepartment().getCostCenter() != null
                                ? wtl.getDepartment().getCostCenter() : costCenterOfDistribPointForHistoryLine(wtl.getDistributionPoint(), null);
                        billedQty += wtl.getNetWeight();
                        if (cc != null) {
                            insertOrUpdateCostCenterReport(ccReport, cc, ABSUtil.getYearNumberOfWeek(wt.getDeliveryDate()),
                                    ABSUtil.getWeekNumber(wt.getDeliveryDate()), wtl.getNetWeight());
                            insertOrUpdateCostCenterInvoice(ccInvoice, cc, wtl.getNetWeight());
                        }
                        ticketUsed = true;
                    }
                    if (ticketUsed) {
                        if (processBU_ID <= 0 && wt.getProcessBU() != null) {
                            processBU_ID = wt.getProcessBU().getID();
                        }
                        // Transfer tickets are collected once each, only when the ticket had a
                        // line of this category.
                        if (transferDeliveryNotes != null && !transferDeliveryNotes.contains(wt) && pdWeighingTicket.isTransferTicket(wt.getID())) {
                            transferDeliveryNotes.add(wt);
                        }
                        showDebugMessage(proxyPL, logProcessing, 4, "Ticket=" + wt.getTicketNumber() + ", category=" + wc.getCode());
                    }
                }
            }
            // Soil lines also bill the client notes of categories invoiced per client (invoice
            // method 2), as gross minus tare and never negative. These add no cost center rows.
            if (soil && cdnHeaders != null && wcpc.getInvoiceMethod() == 2) {
                for (Iterator itCDN = cdnHeaders.iterator(); itCDN.hasNext();) {
                    ClientDeliveryNote cdn = (ClientDeliveryNote) itCDN.next();
                    if (cdn.getWeighingCategory() == null || cdn.getWeighingCategory().getID() != wc.getID() || !wcpc.isActive(cdn.getDeliveryDate())) {
                        continue;
                    }
                    billedQty += Math.max(cdn.getGrossWeight() - cdn.getTareWeight(), 0);
                    if (processBU_ID <= 0 && cdn.getProcessBU() != null) {
                        processBU_ID = cdn.getProcessBU().getID();
                    }
                }
            }
            // A category with no weight makes no line.
            if (billedQty == 0) {
                continue;
            }
            GenericPrice gPrice = wcpc.getCurrentPrice(5);
            double price = gPrice == null ? -999.0 : gPrice.getPrice();
            double discount = wcpc.getCurrentDiscountValue(5);
            if (price == -999.0) {
                showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer().getNumber() + ": Weight price not found for : "
                        + wc.getCode());
            }
            showDebugMessage(proxyPL, logProcessing, 3, (soil ? "SOIL" : "CLEAN") + " weight " + wc.getCode() + ", qty=" + billedQty + ", price=" + price);
            // The billed weight is rounded to 3 decimals. The cost center rows are priced only
            // when there are any, and the invoice rows only when there is a price.
            InvoiceLineProduct invLine = createWeighingInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[invoiceLineType], invoiceHeader, wc,
                    price, discount, ABSUtil.round(billedQty, 3), processBU_ID > 0 ? processBU_ID : defaultProcessBU_ID, "");
            if (ccReport.size() > 0) {
                processCostCenterReport(ccReport, price, discount, decimals + 2, 1);
                if (price != -999.0) {
                    processCostCenterInvoice(ccInvoice, price, discount, decimals + 2, 1);
                }
                invLine.setAllCostCenterReportLines(ccReport);
                invLine.setAllCostCenterInvoiceLines(ccInvoice);
            }
        }
    }

    /**
     * Creates the loss charge lines (type 9) of the garments of a product list line that were not returned:
     * of a wearer gone inactive (subtype 35), of an inactive wearer inventory (34), of a decreased maximum
     * inventory (39), of a replacement still to be charged (36) and - for a product list line no longer
     * active (activePLPC false) - of all its wearer inventories (33). The loss price is the replacement
     * price of the loss price lists, reduced by the depreciation percentages of the wearer inventory. The
     * wearer inventories charged are added to the processed lists of their subtype.
     */
    protected void createLOSSInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, List<WearerInventory> wInvLines, boolean activePLPC,
            ArrayList lossPriceLists, List processedWINVLines, CostCenter defaultCostCenter, List processedWINVLinesR,
            List processedDecreaseWinv) throws ServerArchipelException {
        // Product list lines with billing method 5 get no loss charges.
        if (wInvLines == null || wInvLines.size() == 0 || plpc.getBillingMethod() == 5) {
            return;
        }
        Customer customer = invoiceHeader.getCustomer();
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        // The loss price comes from the loss price lists at the end date, else from the product
        // list line's current price type 3; -999 when neither has one.
        GenericPrice gPrice = lossPriceLists != null ? pdPrices.findPrice(3, lossPriceLists, plpc, invoiceHeader.getEndDate()) : null;
        if (gPrice == null) {
            gPrice = plpc.getCurrentPrice(3);
        }
        double fullPrice = gPrice == null ? -999.0 : gPrice.getPrice();
        for (WearerInventory wInv : wInvLines) {
            if (!lineBelongToPLPC(plpc, wInv.getProduct(), wInv.getSizeDefinition(), wInv.getFinishingMethod())) {
                continue;
            }
            // The subtype in order of precedence: wearer inactive by the invoice date (35),
            // inventory inactive by then (34), a decrease of the maximum inventory (39), a
            // replacement flag date other than the maximum date (36), product list line no longer
            // active (33). A wearer inventory matching none of these is skipped.
            long subType = 0L;
            if (wInv.getWearerEmployment() != null && wInv.getWearerEmployment().getWearer() != null
                    && wInv.getWearerEmployment().getWearer().getDateInactive() != null
                    && ABSUtil.compareSQLDates(wInv.getWearerEmployment().getWearer().getDateInactive(), invoiceHeader.getInvoiceDate()) <= 0) {
                subType = 35L;
            } else if (wInv.getDateInActive() != null && ABSUtil.compareSQLDates(wInv.getDateInActive(), invoiceHeader.getInvoiceDate()) <= 0) {
                subType = 34L;
            } else if (wInv.getDecreaseInventory() > 0) {
                subType = 39L;
            } else if (wInv.getDummyFlagStartDate() != null && ABSUtil.compareSQLDates(wInv.getDummyFlagStartDate(), ABSUtil.getABSMaxDate()) != 0) {
                subType = 36L;
            } else if (!activePLPC) {
                subType = 33L;
            } else {
                continue;   // nothing lost for an active wearer inventory of an active product
            }
            // The quantity is the decrease, else circulating minus already charged minus COG: 8 −
            // 2 − 1 = 5. Zero or less charges nothing.
            int notReturned = wInv.getDecreaseInventory() > 0 ? wInv.getDecreaseInventory()
                    : wInv.getCircInventory() - wInv.getLossChargedQty() - wInv.getCircInvCOG();
            if (notReturned <= 0) {
                continue;
            }
            // quantities per depreciation percentage, or the whole quantity at the full price
            Map qtyPerPercentage = wInv.getHashLossInactiveWearer();
            // The first non-empty map is used, in the order inactive wearer, replacement,
            // decreased inventory, inactive product list line. Without one, the whole quantity is
            // charged at 100 %.
            if (qtyPerPercentage == null || qtyPerPercentage.isEmpty()) qtyPerPercentage = wInv.getHashLossReplacement();
            if (qtyPerPercentage == null || qtyPerPercentage.isEmpty()) qtyPerPercentage = wInv.getHashLossDecreaseInv();
            if (qtyPerPercentage == null || qtyPerPercentage.isEmpty()) qtyPerPercentage = wInv.getHashLossInactivePLPC();
            if (qtyPerPercentage == null || qtyPerPercentage.isEmpty()) {
                qtyPerPercentage = new HashMap();
                qtyPerPercentage.put(Double.valueOf(100), Integer.valueOf(notReturned));
            }
            loadDescriptionsForHistoryLine(customer, plpc.getProduct(), wInv.getSizeDefinition(), plpc.getFinishingMethod());
            if (fullPrice == -999.0) {
                showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + customer.getNumber() + ": Loss charges price not found for : Product "
                        + plpc.getProduct().getCode() + ", Size " + plpc.getSizeDefinition().getCode() + ", Finishing Method "
                        + plpc.getFinishingMethod().getCode() + ", Bill Quantity " + notReturned);
            }
            InvoiceLineProduct lossLine = null;
            for (Iterator itPct = qtyPerPercentage.keySet().iterator(); itPct.hasNext();) {
                Number percentage = (Number) itPct.next();
                int qty = ((Number) qtyPerPercentage.get(percentage)).intValue();
                // The price is the full price × percentage / 100, rounded to currency decimals:
                // 40.00 at 60 % gives 24.00, and 3 pieces give 72.00.
                double price = fullPrice == -999.0 ? -999.0 : ABSUtil.round(fullPrice * percentage.doubleValue() / 100, customer.getCurrency().getDecimals());
                showDebugMessage(proxyPL, logProcessing, 4, "Create loss charge invoice line: Product=" + plpc.getProduct().getCode() + ", BilledQty="
                        + qty + ", Price=" + price + ", InvoiceLineSubType= " + subType);
                // One line per percentage. Only the last line made is kept on the wearer inventory
                // as its loss charge line.
                lossLine = createHistoryProductLine(proxyPL, logProcessing, 9, invoiceHeader, plpc.getProduct(), wInv.getSizeDefinition(),
                        plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), price, 0.0, qty,
                        ABSUtil.round(qty * price, decimals), plpc.getProcessBU_ID(), plpc);
                lossLine.setInvoiceLineSubType(subType);
                lossLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
                lossLine.setParentInvoiceLineType(invoiceLineTypes[1]);
                if (wInv.getWearerEmployment() != null) {
                    pdWearerEmploymentLink.loadRelatedInfoForInvoice(wInv.getWearerEmployment());
                    lossLine.setWearerEmployment(wInv.getWearerEmployment());
                    // The cost center of the wearer's distribution point, else the default cost
                    // center.
                    lossLine.setCostCenter(costCenterOfDistribPointForHistoryLine(wInv.getWearerEmployment().getDistributionPoint(), defaultCostCenter));
                } else if (defaultCostCenter != null) {
                    lossLine.setCostCenter(defaultCostCenter);
                }
            }
            // The charge date and line are set even when the map held no quantity.
            wInv.setLossChargeDate(invoiceHeader.getInvoiceDate());
            wInv.setLossChargeInvoiceLine(lossLine);
            // Subtype 39 goes to processedDecreaseWinv, 36 to processedWINVLinesR and every other
            // subtype to processedWINVLines; a null list is skipped.
            if (subType == 39L) {
                if (processedDecreaseWinv != null) processedDecreaseWinv.add(wInv);
            } else if (subType == 36L) {
                if (processedWINVLinesR != null) processedWINVLinesR.add(wInv);
            } else if (processedWINVLines != null) {
                processedWINVLines.add(wInv);
            }
        }
    }

    /**
     * Creates the loss credit line (type 9, subtype 16) of a wearer inventory with open loss credits (the
     * garments charged as lost that came back), on the credit invoice. The credits are added to
     * processedWICredits.
     */
    protected void createLOSS_CREDITInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, WearerInventory wInventory, ArrayList processedWICredits) throws ServerArchipelException {
        // Only the open credits of the wearer inventory; without any, no line is made.
        ArrayList<WearerInventoryCredit> creditLines = pdWearerInventory.loadAllOpenCredits(wInventory.getID());
        if (creditLines == null || creditLines.isEmpty()) {
            return;
        }
        Customer customer = invoiceHeader.getCustomer();
        // The product list line valid at the invoice date. It may be null; billing method 9 is
        // then used and no custom code or description is passed.
        ProductListPerCustomer plpc = pdProductListPerCustomer.getOldProductListPerCustomer(invoiceHeader.getInvoiceDate(), customer.getID(),
                wInventory.getProduct().getID(), wInventory.getSizeDefinition().getID(), wInventory.getFinishingMethod().getID());
        loadDescriptionsForHistoryLine(customer, wInventory.getProduct(), wInventory.getSizeDefinition(), wInventory.getFinishingMethod());
        // Sets the price factor on the finishing method object itself to 1.
        wInventory.getFinishingMethod().setPriceFactor(1);
        int billQuantity = 0;
        double amount = 0.0;
        for (WearerInventoryCredit wic : creditLines) {
            billQuantity += wic.getQuantity();
            amount += wic.getAmount();
        }
        amount = ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals());
        // The price is that of the loss charge line, else the average credit per piece, rounded:
        // 72.00 over 3 gives 24.00.
        double price = 0.0;
        if (wInventory.getLossChargeInvoiceLine() != null) {
            price = wInventory.getLossChargeInvoiceLine().getPrice();
        } else if (billQuantity != 0) {
            price = ABSUtil.round(Math.abs(amount / billQuantity), customer.getCurrency().getDecimals());
        }
        long processBU_ID = pdCustomerActivities.getProcessBUForProduct(customer.getID(), wInventory.getProduct().getID());
        showDebugMessage(proxyPL, logProcessing, 3, "Loss credit: Product=" + wInventory.getProduct().getCode() + ", qty=" + billQuantity
                + ", amount=" + amount);
        // Quantity and amount are negated.
        InvoiceLineProduct creditLine = createHistoryProductLine(proxyPL, logProcessing, 9, invoiceHeader, wInventory.getProduct(),
                wInventory.getSizeDefinition(), wInventory.getFinishingMethod(), plpc != null ? plpc.getCustomCode() : null,
                plpc != null ? plpc.getCustomDescription() : null, plpc != null ? plpc.getBillingMethod() : 9, price, 0.0, -billQuantity,
                -amount, processBU_ID, plpc);
        // The amount is set again after creation, so it stays −amount even when the price is -999.
        creditLine.setAmount(-amount);
        creditLine.setInvoiceLineSubType(16L);
        if (plpc != null) {
            creditLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
        }
        if (wInventory.getWearerEmployment() != null) {
            pdWearerEmploymentLink.loadRelatedInfoForInvoice(wInventory.getWearerEmployment());
        }
        creditLine.setWearerEmployment(wInventory.getWearerEmployment());
        // Every open credit is marked processed with this one line.
        if (processedWICredits != null) {
            processedWICredits.addAll(creditLines);
        }
    }

    /**
     * Creates the loss lines of the pool items (type 9): subtype 37 charges the pool items lost, subtype 38
     * credits the pool items found back; one line per cost center with the number of items. The loss
     * records carry no price, so the lines are created with the missing price marker for the billing
     * department to complete.
     */
    protected void createLOSS_CREDIT_ForPool_InvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, HashMap uiLossCredit, int invoiceLineSubType) throws ServerArchipelException {
        // uiLossCredit maps the subtype, as an Integer, to its loss records.
        ArrayList lossLines = uiLossCredit == null ? null : (ArrayList) uiLossCredit.get(Integer.valueOf(invoiceLineSubType));
        if (lossLines == null || lossLines.size() == 0) {
            return;
        }
        LinkedHashMap qtyPerCostCenter = new LinkedHashMap();
        // Counts the records per cost center ID in first-seen order; each record is one item.
        for (Iterator it = lossLines.iterator(); it.hasNext();) {
            Long costCenterID = Long.valueOf(((UniqueItemLoss) it.next()).getCostCenterID());
            Integer qty = (Integer) qtyPerCostCenter.get(costCenterID);
            qtyPerCostCenter.put(costCenterID, Integer.valueOf(qty == null ? 1 : qty.intValue() + 1));
        }
        String description = getInvLineDescription(invoiceLineTypes[9], invoiceHeader.getCustomer().getLanguage());
        for (Iterator it = qtyPerCostCenter.keySet().iterator(); it.hasNext();) {
            Long costCenterID = (Long) it.next();
            int qty = ((Integer) qtyPerCostCenter.get(costCenterID)).intValue();
            // Credits (38) are negative: 4 items found back give −4, with price -999 and amount 0.
            if (invoiceLineSubType == 38) {
                qty = -qty;
            }
            showDebugMessage(proxyPL, logProcessing, 3, "Pool " + (invoiceLineSubType == 38 ? "loss credit" : "loss") + ": cost center "
                    + costCenterID + ", items=" + qty);
            InvoiceLineVarious invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[9], invoiceHeader, "POOL",
                    description, qty, 0, 0, 0, -999.0, session.getCurrentBusinessUnit().getID(), "");
            invLine.setInvoiceLineSubType(invoiceLineSubType);
            // A cost center ID of 0 or less leaves the line without one; otherwise a CostCenter
            // holding only the ID is set.
            if (costCenterID.longValue() > 0) {
                invLine.setCostCenter(new CostCenter(costCenterID.longValue()));
            }
        }
    }

    /**
     * Creates the REPAIR lines (type 6) of the repairs done: per repair subtype (repair category, customer
     * owned or not), repair type, unit price and processing business unit one line with the quantity, the
     * minutes and the amount of the repairs to invoice (status 0).
     */
    protected void createREPAIRInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList repairLines) throws ServerArchipelException {
        if (repairLines == null || repairLines.size() == 0) {
            return;
        }
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        Hashtable repairLinesPerSubtypes = new Hashtable();
        // The lines are split into a table keyed by the subtype as a string, which is parsed back
        // into the line subtype below.
        splitRepairLinesPerSubtypes(repairLines, repairLinesPerSubtypes);
        for (Iterator itSub = repairLinesPerSubtypes.keySet().iterator(); itSub.hasNext();) {
            String subtype = (String) itSub.next();
            LinkedHashMap groups = new LinkedHashMap();
            for (Iterator it = ((ArrayList) repairLinesPerSubtypes.get(subtype)).iterator(); it.hasNext();) {
                RepairHistory rh = (RepairHistory) it.next();
                if (rh.getStatus() != 0) {
                    continue;
                }
                long buID = rh.getBusinessUnit() != null ? rh.getBusinessUnit().getID() : -1L;
                // Group key: repair type / unit price / price per minute / business unit. Only
                // status 0 lines are grouped.
                String key = rh.getRepairType().getID() + "/" + rh.getUnitPrice() + "/" + rh.getPricePerMinute() + "/" + buID;
                ArrayList group = (ArrayList) groups.get(key);
                if (group == null) {
                    group = new ArrayList();
                    groups.put(key, group);
                }
                group.add(rh);
            }
            for (Iterator itGroups = groups.values().iterator(); itGroups.hasNext();) {
                ArrayList group = (ArrayList) itGroups.next();
                RepairHistory first = (RepairHistory) group.get(0);
                double qty = 0, amount = 0;
                int minutes = 0;
                for (Iterator it = group.iterator(); it.hasNext();) {
                    RepairHistory rh = (RepairHistory) it.next();
                    // A line without an amount and with a unit price gets minutes × price per
                    // minute when both are positive, else quantity × unit price, rounded: 15 min ×
                    // 0.80 gives 12.00, and 2 × 5.50 gives 11.00.
                    if (rh.getAmount() == 0 && rh.getUnitPrice() != -999.0) {
                        rh.setAmount(ABSUtil.round(rh.getMinutes() > 0 && rh.getPricePerMinute() > 0 ? rh.getMinutes() * rh.getPricePerMinute()
                                : rh.getQuantity() * rh.getUnitPrice(), decimals));
                    }
                    qty += rh.getQuantity();
                    amount += rh.getAmount();
                    minutes += rh.getMinutes();
                }
                updateStrDescription(first.getRepairType(), invoiceHeader.getCustomer().getLanguage());
                showDebugMessage(proxyPL, logProcessing, 3, "Repair type=" + first.getRepairType().getCode() + ", subtype=" + subtype + ", qty=" + qty
                        + ", amount=" + amount);
                // The first repair gives the unit price and price per minute, which the key keeps
                // the same for the whole group.
                InvoiceLineVarious invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[6], invoiceHeader,
                        first.getRepairType().getCode(), first.getRepairType().getStrDescription(), qty, 0, 0, ABSUtil.round(amount, decimals),
                        first.getUnitPrice(), first.getBusinessUnit() != null ? first.getBusinessUnit().getID() : session.getCurrentBusinessUnit().getID(),
                        "", 0, 0, minutes, first.getPricePerMinute());
                invLine.setInvoiceLineSubType(Long.parseLong(subtype));
            }
        }
    }

    /**
     * Creates the REMAINING VALUE lines (type 10) of the garments taken out of circulation: per product,
     * size, wearer employment and processing business unit the residual values (the replacement price
     * when the scan did not set one) times the percentage to charge. Lines not charged (percentage 0, or
     * the customer not charged residual values) get status 3 / 4.
     */
    protected void createREMAININGInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList outOfCircLines) throws ServerArchipelException {
        if (outOfCircLines == null || outOfCircLines.size() == 0) {
            return;
        }
        Customer customer = invoiceHeader.getCustomer();
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        ArrayList replacePriceLists = pdPrices.getAllActivePriceLists(customer, 3, invoiceHeader.getInvoiceDate(), true);
        LinkedHashMap groups = new LinkedHashMap();
        for (Iterator it = outOfCircLines.iterator(); it.hasNext();) {
            OutOfCirculationHistory och = (OutOfCirculationHistory) it.next();
            // Without a residual value (-999 or 0), the replacement price (type 3) of the product
            // and size at the invoice date is used, or -999 when none is found.
            if (och.getResidualValue() == -999.0 || och.getResidualValue() == 0) {
                ProductListPerCustomer plpc = new ProductListPerCustomer();
                plpc.setBillingMethod(1);
                plpc.setCustomerID(customer.getID());
                plpc.setProduct(och.getProduct());
                plpc.setSizeDefinition(och.getSizeDefinition());
                plpc.setFinishingMethod(new FinishingMethod(och.getDummyFinishingMethodID()));
                GenericPrice currentPrice = pdPrices.findPrice(3, replacePriceLists, plpc, invoiceHeader.getInvoiceDate());
                och.setResidualValue(currentPrice == null ? -999.0 : currentPrice.getPrice());
            }
            // Status 3 for a 0 % charge and 4 when the customer is not charged residual values;
            // only status 0 rows go on.
            if (och.getStatus() == 0 && och.getToBeChargePercentage() == 0) {
                och.setStatus(3);
            } else if (och.getStatus() == 0 && !customer.isChargeResidualValue()) {
                och.setStatus(4);
            }
            if (och.getStatus() != 0) {
                continue;
            }
            // Key: product / size / employment / business unit, with -1 when a part is absent.
            String key = och.getProduct().getID() + "/" + och.getSizeDefinition().getID() + "/"
                    + (och.getWearerEmployment() == null ? -1L : och.getWearerEmployment().getID()) + "/"
                    + (och.getProcessBusinessUnit() == null ? -1L : och.getProcessBusinessUnit().getID());
            ArrayList group = (ArrayList) groups.get(key);
            if (group == null) {
                group = new ArrayList();
                groups.put(key, group);
            }
            group.add(och);
        }
        for (Iterator itGroups = groups.values().iterator(); itGroups.hasNext();) {
            ArrayList group = (ArrayList) itGroups.next();
            OutOfCirculationHistory first = (OutOfCirculationHistory) group.get(0);
            double qty = 0, amount = 0;
            boolean missingPrice = false;
            for (Iterator it = group.iterator(); it.hasNext();) {
                OutOfCirculationHistory och = (OutOfCirculationHistory) it.next();
                qty += och.getQuantity();
                if (och.getResidualValue() == -999.0) {
                    missingPrice = true;
                } else {
                    // Each row adds residual × quantity × percentage / 100, rounded: 30.00 × 2 at
                    // 50 % gives 30.00. Unpriced rows add nothing but mark the group.
                    amount += ABSUtil.round(och.getResidualValue() * och.getQuantity() * och.getToBeChargePercentage() / 100, decimals);
                }
            }
            if (qty == 0) {
                continue;
            }
            loadDescriptionsForHistoryLine(customer, first.getProduct(), first.getSizeDefinition(), null);
            if (missingPrice) {
                showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + customer.getNumber() + ": Remaining value price not found for : Product "
                        + first.getProduct().getCode() + ", Size " + first.getSizeDefinition().getCode());
            }
            // The average price is amount / quantity. With a missing price it is -999, but the
            // amount set again below keeps the priced rows.
            double price = missingPrice ? -999.0 : ABSUtil.round(amount / qty, customer.getCurrency().getDecimals());
            InvoiceLineProduct invLine = createHistoryProductLine(proxyPL, logProcessing, 10, invoiceHeader, first.getProduct(),
                    first.getSizeDefinition(), null, null, null, 0, price, 0.0, qty, ABSUtil.round(amount, decimals),
                    first.getProcessBusinessUnit() != null ? first.getProcessBusinessUnit().getID() : -1L, null);
            invLine.setAmount(ABSUtil.round(amount, decimals));
            if (first.getWearerEmployment() != null) {
                pdWearerEmploymentLink.loadRelatedInfoForInvoice(first.getWearerEmployment());
                invLine.setWearerEmployment(first.getWearerEmployment());
            }
            if (first.getDistributionPoint() != null && first.getDistributionPoint().getCostCenter() != null) {
                invLine.setCostCenter(first.getDistributionPoint().getCostCenter());
            }
        }
    }

    /**
     * Creates the RESTOCKING fee lines (type 12, subtype 12) of the garments returned to stock: one line per
     * processing business unit at the restocking fee of the customer.
     */
    protected void createRESTOCKINGInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList restockingLines) throws ServerArchipelException {
        if (restockingLines == null || restockingLines.size() == 0) {
            return;
        }
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        // One fee for the customer at the invoice date. It is written on every row as its residual
        // value, also on rows not billed.
        IPOPrice poPrice = pdCustomerRestockingFeePrice.getActualPrice(invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate());
        double price = poPrice == null ? -999.0 : poPrice.getPrice();
        LinkedHashMap qtyPerProcessBU = new LinkedHashMap();
        for (Iterator it = restockingLines.iterator(); it.hasNext();) {
            OutOfCirculationHistory och = (OutOfCirculationHistory) it.next();
            och.setResidualValue(price);
            showDebugMessage(proxyPL, logProcessing, 3, "Price=" + price + ", QTY=" + och.getQuantity() + ", STATUS=" + och.getStatus());
            if (och.getStatus() != 0) {
                continue;
            }
            // Quantities are summed per process business unit, the current one when a row has
            // none.
            Long buID = Long.valueOf(och.getProcessBusinessUnit() != null ? och.getProcessBusinessUnit().getID() : session.getCurrentBusinessUnit().getID());
            Double qty = (Double) qtyPerProcessBU.get(buID);
            qtyPerProcessBU.put(buID, Double.valueOf((qty == null ? 0 : qty.doubleValue()) + och.getQuantity()));
        }
        for (Iterator it = qtyPerProcessBU.keySet().iterator(); it.hasNext();) {
            Long buID = (Long) it.next();
            double billQty = ((Double) qtyPerProcessBU.get(buID)).doubleValue();
            if (billQty == 0) {
                continue;
            }
            // The amount is billQty × fee, or 0 with a missing fee: 6 × 2.50 gives 15.00.
            InvoiceLineVarious invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[12], invoiceHeader, res.getString("RESTOCK"),
                    res.getString("RESTOCK_DESCR"), billQty, 0, 0, price == -999.0 ? 0 : ABSUtil.round(billQty * price, decimals), price,
                    buID.longValue(), "");
            invLine.setInvoiceLineSubType(12L);
        }
    }

    /**
     * Creates the EMBLEM lines (type 12): the prep charges of the garments issued (subtype 9, price of the
     * customer prep charge per reason code; free until the days without prep charge after the customer's
     * start date) and the emblem charges of the emblems applied (subtype 10, emblem price of the template
     * line or of the emblem product and size). The lines are split per wearer employment when the emblem
     * specification of the customer is per wearer, per processing business unit and per price.
     */
    protected void createEMBLEMInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList issueLines, ArrayList emblemHistories, Customer customer) throws ServerArchipelException {
        // Emblem specification 1 or 2 splits the lines per wearer employment.
        boolean perWearer = customer.getEmblemSpecification() == 1 || customer.getEmblemSpecification() == 2;
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        // Prep charges are free until the customer's active date plus its days without prep
        // charge.
        Date endFreeDate = customer.getDateActive() == null ? null : ABSUtil.getDatePlusDays(customer.getDateActive(), customer.getDaysNoPrepCharge());
        // key -> {wearer employment, process BU id, price, qty, amount}
        LinkedHashMap prepGroups = new LinkedHashMap();
        if (issueLines != null) {
            for (Iterator it = issueLines.iterator(); it.hasNext();) {
                IssueHistory ih = (IssueHistory) it.next();
                // The prep price is looked up by customer, end date and reason code (-1 without
                // one). Every issue gets a price and an amount, whatever its status.
                IPOPrice poPrice = pdCustomerPrepCharge.getActualPrice(customer.getID(), invoiceHeader.getEndDate(),
                        ih.getReasonCode() == null ? -1L : ih.getReasonCode().getID());
                double price = poPrice == null ? -999.0 : poPrice.getPrice();
                ih.setPrepCharge(price);
                ih.setAmount(price == -999.0 ? 0 : ABSUtil.round(price * ih.getQuantity(), decimals));
                // Status 1 and 2 stay, with a missing price shown as 0. Otherwise: a reason code
                // that forbids prep charges turns status 0 into 3; an assignment before the free
                // end sets 4; a missing price sets 5; a status 5 line that now has a price goes
                // back to 0.
                if (ih.getIssueStatus() == 1 || ih.getIssueStatus() == 2) {
                    if (price == -999.0) {
                        ih.setPrepCharge(0);
                    }
                } else if (ih.getReasonCode() != null && !ih.getReasonCode().isAllowPrepCharges() && ih.getIssueStatus() == 0) {
                    ih.setIssueStatus(3);
                } else if (endFreeDate != null && ih.getAssignDate() != null && ABSUtil.compareSQLDates(ih.getAssignDate(), endFreeDate) < 0) {
                    ih.setIssueStatus(4);
                } else if (price == -999.0) {
                    ih.setIssueStatus(5);
                } else if (ih.getIssueStatus() == 5) {
                    ih.setIssueStatus(0);
                }
                showDebugMessage(proxyPL, logProcessing, 3, "Issue History ID=" + ih.getID() + ", QTY=" + ih.getQuantity() + ", Price=" + price
                        + ", STATUS=" + ih.getIssueStatus());
                // Only status 0 and 5 are grouped; status 5 lines add their quantity with amount 0
                // at price -999.
                if (ih.getIssueStatus() == 0 || ih.getIssueStatus() == 5) {
                    addToEmblemGroup(prepGroups, perWearer ? ih.getWearerEmployment() : null,
                            ih.getProcessBusinessUnit() != null ? ih.getProcessBusinessUnit().getID() : -1L, price, ih.getQuantity(), ih.getAmount());
                }
            }
        }
        LinkedHashMap emblemGroups = new LinkedHashMap();
        if (emblemHistories != null) {
            for (Iterator it = emblemHistories.iterator(); it.hasNext();) {
                EmblemHistory eh = (EmblemHistory) it.next();
                EmblemTemplateLine etl;
                // With an emblem product and size, a template line is built from them, keeping the
                // ID of the history's template line or -1. Otherwise the history's own template
                // line is used.
                if (eh.getEmblemProduct() != null && eh.getSizeDefinition() != null) {
                    etl = new EmblemTemplateLine(eh.getEmblemTemplateLine() == null ? -1L : eh.getEmblemTemplateLine().getID());
                    etl.setProduct(new Product(eh.getEmblemProduct().getID()));
                    etl.setSizeDefinition(eh.getSizeDefinition());
                } else if (eh.getEmblemTemplateLine() != null) {
                    etl = eh.getEmblemTemplateLine();
                } else {
                    showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + customer.getNumber() + ": "
                            + "Emblem History line that is neither product nor emblem template !");
                    continue;
                }
                // A new empty template holding the customer is set on the line, even on the
                // history's own template line, and the price lookup (type 7) uses it.
                etl.setEmblemTemplate(new EmblemTemplate());
                etl.getEmblemTemplate().setCustomer(customer);
                GenericPrice gp = pdPrices.findPrice(7, etl, invoiceHeader.getInvoiceDate());
                eh.setEmblemCharge(gp == null ? -999.0 : gp.getPrice());
                eh.setAmount(gp == null ? 0 : ABSUtil.round(eh.getEmblemCharge() * eh.getQuantity(), decimals));
                showDebugMessage(proxyPL, logProcessing, 4, "Emblem type " + eh.getEmblemType() + ", status " + eh.getStatus() + ", charge "
                        + eh.getEmblemCharge());
                // Only status 0 emblems are billed.
                if (eh.getStatus() == 0) {
                    addToEmblemGroup(emblemGroups, perWearer ? eh.getWearerEmployment() : null,
                            eh.getBusinessUnit() != null ? eh.getBusinessUnit().getID() : -1L, eh.getEmblemCharge(), eh.getQuantity(), eh.getAmount());
                }
            }
        }
        String description = getInvLineDescription(invoiceLineTypes[12], customer.getLanguage());
        // Prep groups become subtype 9 with code PREP CHARGE and emblem groups subtype 10 with
        // code EMBLEM; both share the type 12 description.
        createEmblemGroupLines(proxyPL, logProcessing, invoiceHeader, prepGroups, "PREP CHARGE", description, 9L, perWearer);
        createEmblemGroupLines(proxyPL, logProcessing, invoiceHeader, emblemGroups, "EMBLEM", description, 10L, perWearer);
    }

    /** Adds a quantity and amount to the emblem line group of the wearer employment, business unit and price. */
    private void addToEmblemGroup(LinkedHashMap groups, WearerEmployment wEmp, long processBU_ID, double price, double qty, double amount) {
        // The key is "employmentID/processBU/price". The group holds the employment, the business
        // unit, the price and the running {quantity, amount}.
        String key = (wEmp == null ? -1L : wEmp.getID()) + "/" + processBU_ID + "/" + price;
        Object[] group = (Object[]) groups.get(key);
        if (group == null) {
            group = new Object[] {wEmp, Long.valueOf(processBU_ID), Double.valueOf(price), new double[2]};
            groups.put(key, group);
        }
        ((double[]) group[3])[0] += qty;
        ((double[]) group[3])[1] += amount;
    }

    /** Creates one emblem line (type 12) of the given subtype per emblem group. */
    private void createEmblemGroupLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader,
            LinkedHashMap groups, String code, String description, long subType, boolean perWearer) throws ServerArchipelException {
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        for (Iterator it = groups.values().iterator(); it.hasNext();) {
            Object[] group = (Object[]) it.next();
            double[] totals = (double[]) group[3];
            // A group with 0 quantity makes no line.
            if (totals[0] == 0) {
                continue;
            }
            WearerEmployment wEmp = (WearerEmployment) group[0];
            InvoiceLineProduct invLine = createHistoryProductLine(proxyPL, logProcessing, 12, invoiceHeader, null, null, null, code, description, 0,
                    ((Double) group[2]).doubleValue(), 0.0, totals[0], ABSUtil.round(totals[1], decimals), ((Long) group[1]).longValue(), null);
            invLine.setInvoiceLineSubType(subType);
            if (wEmp != null) {
                pdWearerEmploymentLink.loadRelatedInfoForInvoice(wEmp);
                invLine.setWearerEmployment(wEmp);
            }
            if (perWearer) {
                invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
            }
        }
    }

    /**
     * Creates the EMBLEM RENT lines (type 19): the rent of the rent emblems of the garments in circulation
     * (status quo items with a rent emblem template) of the product list lines, one line per emblem template
     * priced with the emblem rent price (price type 8) of the template, booked per cost center and week.
     */
    protected void createEMBLEMRENTInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList plpcLines, ArrayList sqItemLines) throws ServerArchipelException {
        if (plpcLines == null || plpcLines.size() == 0 || sqItemLines == null || sqItemLines.size() == 0) {
            return;
        }
        LinkedHashMap reportPerTemplate = new LinkedHashMap();
        HashMap invoicePerTemplate = new HashMap();
        long processBU_ID = -1L;
        for (Iterator it = plpcLines.iterator(); it.hasNext();) {
            ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
            // Each status quo row counts for the first product list line that matches it. Matching
            // rows are removed from sqItemLines, which is the caller's list.
            for (Iterator itLines = sqItemLines.iterator(); itLines.hasNext();) {
                Object line = itLines.next();
                if (!(line instanceof DTOSQItemsInCirculation)) {
                    continue;
                }
                DTOSQItemsInCirculation sq = (DTOSQItemsInCirculation) line;
                // A row matches when its template is a rent emblem, product and finishing method
                // are the same, and the size is the same unless the product list size is "*".
                if (sq.getEmblemTemplate() == null || !sq.getEmblemTemplate().isRentEmblem() || plpc.getProduct().getID() != sq.getProductID()
                        || (plpc.getSizeDefinition().getID() != sq.getSizeDefID() && !"*".equals(plpc.getSizeDefinition().getCode()))
                        || plpc.getFinishingMethod().getID() != sq.getFinishingMethodID()) {
                    continue;
                }
                // The process business unit of the first matching row serves every line.
                if (processBU_ID <= 0) {
                    processBU_ID = sq.getStatusQuoHeader().getProcessBusinessUnitID();
                }
                // The quantity is the rent emblems, plus the items beyond their lifetime when the
                // product list line has a percentage after depreciation.
                long qty = sq.getQtyRentEmblem() + (plpc.getPercentageAfterDepreciation() > 0 ? sq.getBeyondLifeTimeCirc() : 0);
                EmblemTemplate et = sq.getEmblemTemplate();
                // Rows are keyed by template, giving one line per template over all product list
                // lines; the key uses EmblemTemplate equality.
                ArrayList ccReport = (ArrayList) reportPerTemplate.get(et);
                if (ccReport == null) {
                    ccReport = new ArrayList();
                    reportPerTemplate.put(et, ccReport);
                    invoicePerTemplate.put(et, new ArrayList());
                }
                CostCenter cc = new CostCenter(sq.getCostCenterID());
                insertOrUpdateCostCenterReport(ccReport, cc, sq.getStatusQuoHeader().getYear(), sq.getStatusQuoHeader().getWeek(), qty);
                insertOrUpdateCostCenterInvoice((ArrayList) invoicePerTemplate.get(et), cc, qty);
                itLines.remove();   // each status quo line is billed once
            }
        }
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        for (Iterator it = reportPerTemplate.keySet().iterator(); it.hasNext();) {
            EmblemTemplate et = (EmblemTemplate) it.next();
            ArrayList ccReport = (ArrayList) reportPerTemplate.get(et);
            ArrayList ccInvoice = (ArrayList) invoicePerTemplate.get(et);
            // Price type 8 of the template at the end date; a missing price gives amount 0.
            GenericPrice gp = pdPrices.findPrice(8, et, invoiceHeader.getEndDate());
            double price = gp == null ? -999.0 : gp.getPrice();
            double quantity = processCostCenterReport(ccReport, price, 0.0, decimals + 2, 1);
            double notRoundedAmount = price == -999.0 ? 0.0 : processCostCenterInvoice(ccInvoice, price, 0.0, decimals + 2, 1);
            showDebugMessage(proxyPL, logProcessing, 4, "Emblem Template=" + et.getCode() + ", Qty=" + quantity + ", Price=" + price);
            InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[19], invoiceHeader, null, null, null,
                    et.getCode(), et.getDescription(), 0, 0, price, 0.0, quantity, 0, 0L, notRoundedAmount,
                    processBU_ID > 0 ? processBU_ID : session.getCurrentBusinessUnit().getID(), 0, "", (ProductListPerCustomer) null);
            invLine.setAllCostCenterReportLines(ccReport);
            invLine.setAllCostCenterInvoiceLines(ccInvoice);
        }
    }

    /**
     * Creates the RENT lines (type 1) per wearer function of the active wearers with that function (status
     * quo per wearer), booked per cost center and week. The weekly price per wearer is the sum of the
     * customer prices of the standard inventory of the function (garment rent specification 6) or the
     * default wearer price of the function (specification 7).
     */
    protected void createRENTInvoiceLinesFromSQWearer(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList sqWearerLines) throws ServerArchipelException {
        if (sqWearerLines == null || sqWearerLines.size() == 0) {
            return;
        }
        // The distinct wearer functions in first-seen order; rows without a function are skipped.
        ArrayList wearerFunctions = new ArrayList();
        for (Iterator it = sqWearerLines.iterator(); it.hasNext();) {
            SQWearer sqWearer = (SQWearer) it.next();
            if (sqWearer.getWearerFunction() != null && !wearerFunctions.contains(sqWearer.getWearerFunction())) {
                wearerFunctions.add(sqWearer.getWearerFunction());
            }
        }
        int rentSpecification = invoiceHeader.getCustomer().getGarmentRentSpecification();
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        for (Iterator it = wearerFunctions.iterator(); it.hasNext();) {
            WearerFunction wf = (WearerFunction) it.next();
            ArrayList ccReport = new ArrayList(), ccInvoice = new ArrayList();
            for (Iterator itLines = sqWearerLines.iterator(); itLines.hasNext();) {
                SQWearer sqWearer = (SQWearer) itLines.next();
                // Only rows of this function with active wearers count. The quantity is the number
                // of active wearers per cost center and week.
                if (sqWearer.getWearerFunction() == null || sqWearer.getWearerFunction().getID() != wf.getID()
                        || sqWearer.getActiveWearersWithFunction() == 0) {
                    continue;
                }
                showDebugMessage(proxyPL, logProcessing, 4, "WF=" + wf.getCode() + ", BILLQTY=" + sqWearer.getActiveWearersWithFunction() + ", year="
                        + sqWearer.getStatusQuoHeader().getYear() + ", week=" + sqWearer.getStatusQuoHeader().getWeek());
                CostCenter cc = sqWearer.getDistributionPoint().getCostCenter();
                insertOrUpdateCostCenterReport(ccReport, cc, sqWearer.getStatusQuoHeader().getYear(), sqWearer.getStatusQuoHeader().getWeek(),
                        sqWearer.getActiveWearersWithFunction());
                insertOrUpdateCostCenterInvoice(ccInvoice, cc, sqWearer.getActiveWearersWithFunction());
            }
            if (ccReport.size() == 0) {
                continue;
            }
            double price = 0;
            boolean nullPrice = false;
            StringBuilder missingProducts = new StringBuilder();
            // Specification 6: the price is the sum of customer product price × pieces put in use
            // over the standard inventory, e.g. 2 × 1.20 + 3 × 0.80 = 4.80. One product without a
            // price makes the whole price -999 and its code is listed in the remark. Other
            // specifications use the default wearer price of the function.
            if (rentSpecification == 6) {
                ArrayList stdInventoryLines = Main.getBean(IPDStandardInventory.class).getStdInventoryWFTotal(wf.getID());
                for (Iterator itLines = stdInventoryLines == null ? new ArrayList().iterator() : stdInventoryLines.iterator(); itLines.hasNext();) {
                    StandardInventory si = (StandardInventory) itLines.next();
                    double productPrice = pdPrices.findCustomerProductPrice(invoiceHeader.getCustomer().getID(), si.getProduct().getID(),
                            invoiceHeader.getEndDate());
                    if (productPrice != -999.0) {
                        price += productPrice * si.getPutInUse();
                    } else {
                        nullPrice = true;
                        missingProducts.append(missingProducts.length() == 0 ? "" : ",").append(si.getProduct().getCode());
                    }
                }
            } else {
                IPOPrice poPrice = Main.getBean(IPDDefaultWearerPrice.class).getActualPrice(wf.getID(), invoiceHeader.getEndDate());
                price = poPrice == null ? -999.0 : poPrice.getPrice();
            }
            // Rounded to 6 decimals.
            price = nullPrice ? -999.0 : ABSUtil.round(price, 6);
            double quantity = processCostCenterReport(ccReport, price, 0.0, decimals + 2, 1);
            double notRoundedAmount = price == -999.0 ? 0.0 : processCostCenterInvoice(ccInvoice, price, 0.0, decimals + 2, 1);
            // Billing method 3, with the wearer function as code and description, at the current
            // business unit.
            InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, null, null, null,
                    wf.getCode(), wf.getDescription(), 3, 0, price, 0.0, quantity, 0, 0L, notRoundedAmount, session.getCurrentBusinessUnit().getID(),
                    0, "", (ProductListPerCustomer) null);
            if (nullPrice) {
                invLine.setRemark(missingProducts.toString());
            }
            invLine.setAllCostCenterReportLines(ccReport);
            invLine.setAllCostCenterInvoiceLines(ccInvoice);
        }
    }

    /**
     * Creates the SALES lines (type 5) of a client invoice: the client delivery note lines of the product
     * list lines billed per piece with sales allowed, at the price on the client delivery note line or
     * else the wash price of the price lists, booked per cost center of the client and week. The lines
     * invoiced are added to processedCDNLines.
     */
    protected void createSALES_Client_InvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList plpcLines, ArrayList cdnLines, ArrayList processedCDNLines, ArrayList wPriceLists,
            ArrayList wDiscountLists, ArrayList custActivities, long clientCategoryID) throws ServerArchipelException {
        if (plpcLines == null || cdnLines == null || cdnLines.size() == 0) {
            return;
        }
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        showDebugMessage(proxyPL, logProcessing, 2, "Client sales lines, client category " + clientCategoryID);
        for (Iterator it = plpcLines.iterator(); it.hasNext();) {
            ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
            // Only billing method 4 with sales allowed, of invoiced activities.
            if (plpc.getBillingMethod() != 4 || plpc.getAllowSales() != 1 || !isPLPCOfInvoicedActivity(plpc, custActivities)) {
                continue;
            }
            // The wash price (type 1) and discount from the given lists at the end date.
            GenericPrice gPrice = pdPrices.findPrice(1, wPriceLists, plpc, invoiceHeader.getEndDate());
            GenericDiscount gDiscount = pdPrices.findDiscount(1, wDiscountLists, plpc, invoiceHeader.getEndDate());
            double discount = gDiscount == null ? 0.0 : gDiscount.getDiscount();
            // one line per price: the price on the client delivery note line wins over the price list
            LinkedHashMap groupsPerPrice = new LinkedHashMap();
            long processBU_ID = -1L;
            for (Iterator itCDN = cdnLines.iterator(); itCDN.hasNext();) {
                ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) itCDN.next();
                ClientDeliveryNote cdn = cdnl.getClientDeliveryNote();
                if ((processedCDNLines != null && processedCDNLines.contains(cdnl))
                        || !lineBelongToPLPC(plpc, cdnl.getProduct(), cdnl.getSizeDefinition(), cdnl.getFinishingMethod())
                        || !plpc.isActive(cdn.getDeliveryDate())) {
                    continue;
                }
                // The cost center of the line, else that of the client's distribution point.
                // Without either, the line is neither billed nor marked processed.
                CostCenter cc = cdnl.getCostCenter() != null && cdnl.getCostCenter().getID() > 0 ? cdnl.getCostCenter()
                        : getClientCostCenter(proxyPL, logProcessing, cdn.getClient().getID());
                if (cc == null) {
                    continue;
                }
                double qty = clientInvoicedBasedOn == 0 ? cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut() : cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn();
                // Lines are grouped per Double price. The price on the note line wins over the
                // list price; -999 when neither exists.
                Double price = Double.valueOf(cdnl.getPrice() != null ? cdnl.getPrice().doubleValue() : (gPrice == null ? -999.0 : gPrice.getPrice()));
                ArrayList[] ccLines = (ArrayList[]) groupsPerPrice.get(price);
                if (ccLines == null) {
                    ccLines = new ArrayList[] {new ArrayList(), new ArrayList()};
                    groupsPerPrice.put(price, ccLines);
                }
                insertOrUpdateCostCenterReport(ccLines[0], cc, ABSUtil.getYearNumberOfWeek(cdn.getDeliveryDate()), ABSUtil.getWeekNumber(cdn.getDeliveryDate()), qty);
                insertOrUpdateCostCenterInvoice(ccLines[1], cc, qty);
                if (processBU_ID <= 0 && cdn.getProcessBU() != null) {
                    processBU_ID = cdn.getProcessBU().getID();
                }
                // Keeps the note with the latest delivery date seen.
                if (latestClientDeliveryNote == null || ABSUtil.compareSQLDates(latestClientDeliveryNote.getDeliveryDate(), cdn.getDeliveryDate()) < 0) {
                    latestClientDeliveryNote = cdn;
                }
                if (processedCDNLines != null) {
                    processedCDNLines.add(cdnl);
                }
            }
            for (Iterator itPrices = groupsPerPrice.keySet().iterator(); itPrices.hasNext();) {
                Double price = (Double) itPrices.next();
                ArrayList[] ccLines = (ArrayList[]) groupsPerPrice.get(price);
                double quantity = processCostCenterReport(ccLines[0], price.doubleValue(), discount, decimals + 2, 1);
                double notRoundedAmount = price.doubleValue() == -999.0 ? 0.0 : processCostCenterInvoice(ccLines[1], price.doubleValue(), discount, decimals + 2, 1);
                showDebugMessage(proxyPL, logProcessing, 3, "Product=" + plpc.getProduct().getCode() + ", qty=" + quantity + ", price=" + price);
                // The quantity is also passed as an int, so any fraction is dropped from the
                // delivered quantity.
                InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[5], invoiceHeader, plpc.getProduct(),
                        plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(),
                        plpc.getSoilCountMethod(), price.doubleValue(), discount, quantity, (int) quantity, 0L, notRoundedAmount,
                        processBU_ID > 0 ? processBU_ID : session.getCurrentBusinessUnit().getID(), 0, "", plpc);
                invLine.setAllCostCenterReportLines(ccLines[0]);
                invLine.setAllCostCenterInvoiceLines(ccLines[1]);
            }
        }
    }



    /** Price delegates of the label, locker and service cost lines (filled by the dependency injector). */
    private IPDCustomerLabelLayoutPrice pdCustLabelLayoutPriceForLabelLines;
    private IPDLabelLayoutPrice pdLabelLayoutPriceForLabelLines;
    private IPDCustomerLockerPrice pdCustomerLockerPriceForLockerLines;
    private IPDCustomerServiceCostsPrice pdCustServiceCostsPriceForServiceLines;
    private IPDPlpcServiceCostsPrice pdPlpcServiceCostsPriceForServiceLines;

    /** The cost center of the client's distribution point; null (reported) when the client has none. */
    protected CostCenter getClientCostCenter(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, long clientID)
            throws ServerArchipelException {
        // Null, after a debug message, when the client has no distribution point; callers then
        // skip the item.
        DistributionPoint dip = pdClient.getDipAndCC(clientID);
        if (dip == null) {
            showDebugMessage(proxyPL, logProcessing, 2, "Distribution point not defined for client " + clientID);
            return null;
        }
        return dip.getCostCenter();
    }

    /**
     * Creates the miscellaneous invoice lines (type 15) from the not invoiced miscellaneous charges,
     * each booked on the cost center of the charge or on the default cost center.
     */
    protected void createMISCInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList miscLines, CostCenter defaultCostCenter) throws ServerArchipelException {
        if (miscLines == null || miscLines.size() == 0) {
            return;
        }
        for (Iterator it = miscLines.iterator(); it.hasNext();) {
            MiscellaneousCharge mc = (MiscellaneousCharge) it.next();
            showDebugMessage(proxyPL, logProcessing, 3, "MISC " + mc.getDescription() + ", QTY=" + mc.getQuantity() + ", PRICE=" + mc.getPrice()
                    + ", AMOUNT=" + mc.getAmount());
            // Empty code; amount and price as on the charge, and the business unit of the charge
            // or else the invoice business unit.
            InvoiceLineVarious invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[15], invoiceHeader, "",
                    mc.getDescription(), mc.getQuantity(), 0, 0, mc.getAmount(), mc.getPrice(),
                    mc.getBusinessUnit() != null ? mc.getBusinessUnit().getID() : invoiceHeader.getInvoiceBusinessUnit().getID(), "");
            invLine.setPnReference(mc.getCustomerReference());
            invLine.setDiscountPercentage(mc.getDiscount());
            invLine.setTurnoverGroup(mc.getTurnoverGroup());
            invLine.setTaxGroup(mc.getTaxGroup());
            // The cost center row uses the year and week of the charge's creation date, else of
            // the invoice end date, and the default cost center when the charge has none.
            Date creationDate = mc.getCreationDate() != null ? mc.getCreationDate() : invoiceHeader.getEndDate();
            createDefaultCostCenterRecords(invLine, mc.getCostCenter() == null ? defaultCostCenter : mc.getCostCenter(),
                    ABSUtil.getYearNumberOfWeek(creationDate), ABSUtil.getWeekNumber(creationDate));
        }
    }

    /**
     * Creates the finance charge lines (type 13): a percentage of the outstanding amount of each
     * finance charge, booked on the default cost center.
     */
    protected void createFINANCEInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList financeCharges, CostCenter defaultCostCenter) throws ServerArchipelException {
        if (financeCharges == null || financeCharges.size() == 0) {
            return;
        }
        // finance charges are only put on an invoice that has other lines
        if (invoiceHeader.getInvoiceLines() == null || invoiceHeader.getInvoiceLines().size() == 0) {
            showDebugMessage(proxyPL, logProcessing, 2, "No invoice lines, finance charges not invoiced");
            return;
        }
        // the debtor must have finance charges put on the invoice, after a positive number of days
        CustomerBillingInfo cbi = invoiceHeader.getDebtor() != null ? invoiceHeader.getDebtor().getCustomerBillingInfo() : null;
        // A debtor without billing info lets the charges through. With billing info, they go
        // through only with put-on 1 and a positive number of days.
        if (cbi != null && (cbi.getFinanceChargePutOn() != 1 || cbi.getFinanceChargeDays() <= 0)) {
            showDebugMessage(proxyPL, logProcessing, 2, "Finance charges are not put on the invoices of the debtor");
            return;
        }
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        for (Iterator it = financeCharges.iterator(); it.hasNext();) {
            FinanceCharge fc = (FinanceCharge) it.next();
            // amount = due × percentage / 100: 250.00 at 1.5 % gives 3.75. It is rounded only on
            // the line.
            double amount = fc.getAmountDue() * fc.getPercentage() / 100.0;
            showDebugMessage(proxyPL, logProcessing, 3, "FINANCE CHARGE amount due=" + fc.getAmountDue() + ", percentage=" + fc.getPercentage()
                    + ", amount=" + amount);
            ArrayList costCenterReportLines = new ArrayList();
            ArrayList costCenterInvoiceLines = new ArrayList();
            // The cost center rows hold the amount due at the end date and are priced with the
            // percentage as a factor, 1.5 % becoming 0.015.
            if (defaultCostCenter != null) {
                insertOrUpdateCostCenterReport(costCenterReportLines, defaultCostCenter, invoiceHeader.getEndDate(), fc.getAmountDue());
                insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, defaultCostCenter, fc.getAmountDue());
                processCostCenterReport(costCenterReportLines, fc.getPercentage() / 100.0, 0, decimals + 2, 1);
                processCostCenterInvoice(costCenterInvoiceLines, fc.getPercentage() / 100.0, 0, decimals + 2);
            }
            // Quantity 0, with the amount due as the amount over.
            InvoiceLineVarious invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[13], invoiceHeader, "",
                    getInvLineDescription(invoiceLineTypes[13], invoiceHeader.getCustomer().getLanguage()),
                    0, fc.getAmountDue(), fc.getPercentage(), ABSUtil.round(amount, decimals),
                    invoiceHeader.getInvoiceBusinessUnit().getID());
            invLine.setAllCostCenterReportLines(costCenterReportLines);
            invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
        }
    }

    /**
     * Creates one stock charge line (type 23) for the status-quo stock charge rows of the period,
     * priced with the customer stock charge price at the end date of the invoice.
     */
    protected void createSTOCK_CHARGELine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList sqStockChargeLines, CostCenter defaultCostCenter) throws ServerArchipelException {
        if (sqStockChargeLines == null || sqStockChargeLines.size() == 0) {
            return;
        }
        IPOPrice poPrice = pdCustomerStockChargePrice.getActualPrice(invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate());
        double price = 0d;
        // A missing price is warned about and the line is made at price 0 rather than -999.
        if (poPrice == null) {
            showWarningMessage(proxyPL, logProcessing, "Customer " + invoiceHeader.getCustomer().getNumber() + ": Customer stock charge price not found.");
        } else {
            price = poPrice.getPrice();
        }
        ArrayList costCenterReportLines = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();
        ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
        double billQty = 0d;
        for (Iterator it = sqStockChargeLines.iterator(); it.hasNext();) {
            SQStockCharge sqStockCharge = (SQStockCharge) it.next();
            int year = sqStockCharge.getStatusQuoHeader().getYear();
            int week = sqStockCharge.getStatusQuoHeader().getWeek();
            showDebugMessage(proxyPL, logProcessing, 3, "SQYear=" + year + ", SQWeek=" + week + ", QTY=" + sqStockCharge.getQuantity());
            // Rows with zero quantity are skipped.
            if (sqStockCharge.getQuantity() == 0) {
                continue;
            }
            if (defaultCostCenter != null) {
                insertOrUpdateCostCenterReport(costCenterReportLines, defaultCostCenter, year, week, sqStockCharge.getQuantity());
                insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, defaultCostCenter, sqStockCharge.getQuantity());
            }
            // Activity rows per process business unit are kept even without a default cost center.
            insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, sqStockCharge.getStatusQuoHeader().getProcessBusinessUnit(),
                    defaultCostCenter, year, week, sqStockCharge.getQuantity(), false);
            billQty += sqStockCharge.getQuantity();
        }
        // No quantity means no line.
        if (billQty == 0d) {
            return;
        }
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        processCostCenterReport(costCenterReportLines, price, 0d, decimals + 2, 1);
        processCostCenterInvoice(costCenterInvoiceLines, price, 0d, decimals + 2);
        processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, price, 0d, decimals + 2, 1);
        // The unrounded price × quantity is passed: 12 units at 1.75 give 21.00.
        InvoiceLineVarious invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[23], invoiceHeader, "",
                getInvLineDescription(invoiceLineTypes[23], invoiceHeader.getCustomer().getLanguage()),
                billQty, 0d, 0d, price * billQty, price, session.getCurrentBusinessUnit().getID(), "");
        attachCostCenterInfoToOtherLine(invLine, costCenterReportLines, costCenterInvoiceLines, invoiceLineActivitiesPerProcBU);
    }

    /**
     * Creates the lease lines (type 22) from the status-quo lease rows: one line per row, priced with
     * the lease price of the row; rows without a lease product list entry are skipped.
     */
    protected void createLEASEInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList sqLeaseItemsLines) throws ServerArchipelException {
        if (sqLeaseItemsLines == null || sqLeaseItemsLines.size() == 0) {
            return;
        }
        Customer customer = invoiceHeader.getCustomer();
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        for (Iterator it = sqLeaseItemsLines.iterator(); it.hasNext();) {
            SQLease sqLease = (SQLease) it.next();
            if (sqLease.getQuantity() == 0) {
                continue;
            }
            Product product = sqLease.getProduct();
            SizeDefinition sizeDef = sqLease.getSizeDefinition();
            loadProductFromList(product);
            loadSizeDefinitionFromList(sizeDef);
            updateStrDescription(product, customer.getLanguage());
            // Looks up the lease entry (billing method 5) at the end date with any finishing
            // method (-1).
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(invoiceHeader.getEndDate(), customer.getID(),
                    product.getID(), sizeDef.getID(), -1L, 5);
            // Rows without a lease entry get a warning and no line.
            if (plpc == null) {
                showWarningMessage(proxyPL, logProcessing, "Customer " + customer.getNumber() + ": Product list per customer not found for : Product "
                        + product.getCode() + ", Size " + sizeDef.getCode() + ", billing method LEASE");
                continue;
            }
            showDebugMessage(proxyPL, logProcessing, 3, "LEASE " + product.getCode() + ", " + sizeDef.getCode() + ", Price=" + sqLease.getPrice()
                    + ", QTY=" + sqLease.getQuantity());
            // The process business unit from the customer's activities for the product, the
            // current one when -1.
            long processBU_ID = pdCustomerActivities.getProcessBUForProduct(customer.getID(), product.getID());
            if (processBU_ID == -1L) {
                processBU_ID = session.getCurrentBusinessUnit().getID();
            }
            // The amount is price × quantity. The line subtype is 1 when it is tied to a wearer
            // employment, else 0.
            double notRoundAmount = sqLease.getPrice() * sqLease.getQuantity();
            InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[22], invoiceHeader, product, sizeDef,
                    plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), 5, 0, sqLease.getPrice(), 0,
                    sqLease.getQuantity(), 0, 0L, notRoundAmount, processBU_ID, 0, "", plpc);
            invLine.setWearerEmployment(sqLease.getWearerEmployment());
            invLine.setInvoiceLineSubType(sqLease.getWearerEmployment() != null ? 1L : 0L);
            if (sqLease.getDistributionPoint() != null) {
                createDefaultCostCenterRecords(invLine, sqLease.getDistributionPoint().getCostCenter());
            }
            showDebugMessage(proxyPL, logProcessing, 5, "Lease amount=" + ABSUtil.round(notRoundAmount, decimals));
        }
    }

    /**
     * Creates the locker rent lines (type 20): the fixed number of lockers per billed week (charge
     * rent 1) or the lockers in use of the status-quo wearer rows (charge rent 2 and 3), per price.
     */
    protected void createLOCKER_RENTInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList sqWearerLines, CostCenter defaultCostCenter, ArrayList helperDates) throws ServerArchipelException {
        // Nothing is done without the helper dates of the period.
        if (helperDates == null || helperDates.size() == 0) {
            return;
        }
        Customer customer = invoiceHeader.getCustomer();
        CustomerLockerManagement lockerManagement = customer.getCustomerLockerManagement();
        // One price for the whole period when the price method is 0, the frequency ID is 115 or a
        // monthly price 1 frequency; otherwise the price is looked up per date or week. Price type
        // 1 is rent.
        boolean onePrice = invoicePriceDeterminationMethod == 0 || invoiceHeader.getInvoiceFrequency().getID() == 115L
                || isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID());
        double price = onePrice ? getLockerPriceForLockerLines(customer, invoiceHeader.getEndDate(), 1) : -999D;
        Hashtable costCenterReportLinesPerPrice = new Hashtable();
        Hashtable costCenterInvoiceLinesPerPrice = new Hashtable();
        Hashtable invoiceLineActivitiesPerPrice = new Hashtable();
        long processBU_ID = -1L;
        // Charge rent 1 bills the fixed number of lockers per date, at the customer's default
        // business unit. For frequency 115 or a monthly price only the last date counts: 10
        // lockers over 4 weekly dates give 40, or 10 once.
        if (lockerManagement.getChargeRent() == 1) {
            processBU_ID = customer.getDefaultBU().getID();
            ArrayList dates = helperDates;
            if (invoiceHeader.getInvoiceFrequency().getID() == 115L || isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) {
                dates = new ArrayList();
                dates.add(helperDates.get(helperDates.size() - 1));
            }
            for (Iterator it = dates.iterator(); it.hasNext();) {
                Date date = (Date) it.next();
                if (!onePrice) {
                    price = getLockerPriceForLockerLines(customer, date, 1);
                }
                insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, defaultCostCenter, date, lockerManagement.getFixedNumberBank(), price);
                insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, defaultCostCenter, lockerManagement.getFixedNumberBank(), price);
                insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(invoiceLineActivitiesPerPrice, customer.getDefaultBU(), defaultCostCenter, date,
                        lockerManagement.getFixedNumberBank(), price);
            }
        } else if ((lockerManagement.getChargeRent() == 2 || lockerManagement.getChargeRent() == 3) && sqWearerLines != null) {
            // Charge rent 2 or 3 bills the lockers in use per week from the status quo rows; rows
            // without lockers are skipped.
            for (Iterator it = sqWearerLines.iterator(); it.hasNext();) {
                SQWearer sqWearer = (SQWearer) it.next();
                if (sqWearer.getLockersInUse() == 0) {
                    continue;
                }
                int year = sqWearer.getStatusQuoHeader().getYear();
                int week = sqWearer.getStatusQuoHeader().getWeek();
                showDebugMessage(proxyPL, logProcessing, 4, "BILLQTY=" + sqWearer.getLockersInUse() + ", year=" + year + ", week=" + week);
                // The process business unit of the first row with lockers serves every line.
                if (processBU_ID == -1L || processBU_ID == 0L) {
                    processBU_ID = sqWearer.getStatusQuoHeader().getProcessBusinessUnit().getID();
                }
                // The price date is the last day of the status quo week.
                Date date = ABSUtil.getDateLastDayOfWeek(ABSUtil.getDateFromYearWeekDayClear(year, week, Calendar.getInstance().getFirstDayOfWeek()));
                if (!onePrice) {
                    price = getLockerPriceForLockerLines(customer, date, 1);
                }
                CostCenter costCenter = sqWearer.getDistributionPoint().getCostCenter();
                insertOrUpdateCostCenterReportHT(costCenterReportLinesPerPrice, costCenter, year, week, sqWearer.getLockersInUse(), price);
                insertOrUpdateCostCenterInvoiceHT(costCenterInvoiceLinesPerPrice, costCenter, sqWearer.getLockersInUse(), price);
                // Activity rows keep the cost center only when invoices are split per cost center
                // (split 2).
                insertOrUpdateInvoiceLineActivitiesPerProcBU_HT(invoiceLineActivitiesPerPrice, sqWearer.getStatusQuoHeader().getProcessBusinessUnit(),
                        customer.getSplitInvoices() != 2 ? null : costCenter, date, sqWearer.getLockersInUse(), price);
            }
        }
        // One set of lines per distinct price, so a price change within the period gives separate
        // lines.
        for (Iterator it = costCenterReportLinesPerPrice.keySet().iterator(); it.hasNext();) {
            Double dPrice = (Double) it.next();
            createLockerInvoiceLinesPerCostCenter(proxyPL, logProcessing, invoiceHeader, 20, "LOCKER_RENT", dPrice.doubleValue(),
                    (ArrayList) costCenterReportLinesPerPrice.get(dPrice), (ArrayList) costCenterInvoiceLinesPerPrice.get(dPrice),
                    (ArrayList) invoiceLineActivitiesPerPrice.get(dPrice), processBU_ID);
        }
    }

    /**
     * Creates the locker service lines (type 21) from the delivery notes: per locker (charge service
     * 1) or per garment in a locker (charge service 2).
     */
    protected void createLOCKER_SERVICEInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList deliveryNotes) throws ServerArchipelException {
        if (deliveryNotes == null || deliveryNotes.size() == 0) {
            return;
        }
        // Charge service 1 counts lockers per note, 2 counts garments in lockers, and any other
        // value counts 0.
        int chargeService = invoiceHeader.getCustomer().getCustomerLockerManagement().getChargeService();
        ArrayList costCenterReportLines = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();
        ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
        BusinessUnit processBU = null;
        for (Iterator it = deliveryNotes.iterator(); it.hasNext();) {
            PackingNote packNote = (PackingNote) it.next();
            // Notes with neither lines nor containers are skipped.
            if (packNote.getAllPackingNoteLines() == null && packNote.getAllPNContainers() == null) {
                continue;
            }
            int qty = chargeService == 1 ? packNote.getNoOfLockers() : (chargeService == 2 ? packNote.getNoOfGarmentsInLocker() : 0);
            showDebugMessage(proxyPL, logProcessing, 4, "Note=" + packNote.getNoteNumber() + ", date=" + packNote.getDeliveryDate() + ", QTY=" + qty);
            if (processBU == null) {
                processBU = packNote.getProcessBU();
            }
            if (qty != 0) {
                CostCenter costCenter = packNote.getDistributionPoint().getCostCenter();
                insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, packNote.getDeliveryDate(), qty);
                insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, qty);
                insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, packNote.getProcessBU(),
                        invoiceHeader.getCustomer().getSplitInvoices() != 2 ? null : costCenter, packNote.getDeliveryDate(), qty);
            }
        }
        if (costCenterReportLines.size() == 0) {
            return;
        }
        // One service price (type 2) at the end date; the business unit is that of the first note
        // met.
        double price = getLockerPriceForLockerLines(invoiceHeader.getCustomer(), invoiceHeader.getEndDate(), 2);
        createLockerInvoiceLinesPerCostCenter(proxyPL, logProcessing, invoiceHeader, 21, "LOCKER_SERVICE", price, costCenterReportLines,
                costCenterInvoiceLines, invoiceLineActivitiesPerProcBU, processBU.getID());
    }

    /** The locker price of the customer at the date (price type 1 rent, 2 service), -999 when there is none. */
    private double getLockerPriceForLockerLines(Customer customer, Date date, int priceType) throws ServerArchipelException {
        IPOPrice poPrice = pdCustomerLockerPriceForLockerLines.getActualPrice(customer.getID(), date, priceType);
        return poPrice == null ? -999D : poPrice.getPrice();
    }

    /**
     * Creates the locker lines of one price: one line per cost center when the invoices are split per
     * cost center (and there is more than one distribution point), otherwise one line.
     */
    private void createLockerInvoiceLinesPerCostCenter(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, int lineType, String codeKey, double price, ArrayList costCenterReportLines,
            ArrayList costCenterInvoiceLines, ArrayList invoiceLineActivitiesPerProcBU, long processBU_ID) throws ServerArchipelException {
        ArrayList distributionPoints = null;
        // Lines are split per cost center only with split 2 and more than one active distribution
        // point.
        if (invoiceHeader.getCustomer().getSplitInvoices() == 2) {
            distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(invoiceHeader.getCustomer().getID(),
                    -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L);
        }
        if (distributionPoints == null || distributionPoints.size() <= 1) {
            createLockerInvoiceLine(proxyPL, logProcessing, invoiceHeader, lineType, codeKey, price, costCenterReportLines, costCenterInvoiceLines,
                    invoiceLineActivitiesPerProcBU, processBU_ID);
            return;
        }
        // Each cost center is handled once, even when several distribution points share it; a cost
        // center without rows makes no line.
        ArrayList processedCostCenters = new ArrayList();
        for (Iterator it = distributionPoints.iterator(); it.hasNext();) {
            CostCenter costCenter = ((DistributionPoint) it.next()).getCostCenter();
            if (costCenter == null || processedCostCenters.contains(costCenter)) {
                continue;
            }
            processedCostCenters.add(costCenter);
            ArrayList ccReportSplit = extractCostCenterReport(costCenterReportLines, costCenter.getID());
            if (ccReportSplit == null || ccReportSplit.size() == 0) {
                continue;
            }
            createLockerInvoiceLine(proxyPL, logProcessing, invoiceHeader, lineType, codeKey, price, ccReportSplit,
                    extractCostCenterInvoice(costCenterInvoiceLines, costCenter.getID()),
                    extractILA_basedOnCostCenter(invoiceLineActivitiesPerProcBU, costCenter.getID()), processBU_ID);
        }
    }

    /** Creates one locker line from its cost center records; a missing price gives amount 0. */
    private void createLockerInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, int lineType, String codeKey, double price, ArrayList costCenterReportLines,
            ArrayList costCenterInvoiceLines, ArrayList invoiceLineActivitiesPerProcBU, long processBU_ID) {
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        double quantity = processCostCenterReport(costCenterReportLines, price, 0d, decimals + 2, 1);
        // The amount is price × quantity, or 0 with a missing price: 40 × 0.95 gives 38.00.
        double amount = price == -999D ? 0d : price * quantity;
        processCostCenterInvoice(costCenterInvoiceLines, price, 0d, decimals + 2, 1);
        processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, price, 0d, decimals + 2, 1);
        InvoiceLineVarious invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[lineType], invoiceHeader,
                res.getString(codeKey), getInvLineDescription(invoiceLineTypes[lineType], invoiceHeader.getCustomer().getLanguage()),
                quantity, 0d, 0d, ABSUtil.round(amount, decimals), price, processBU_ID, "");
        attachCostCenterInfoToOtherLine(invLine, costCenterReportLines, costCenterInvoiceLines, invoiceLineActivitiesPerProcBU);
    }

    /** Links the cost center report, cost center invoice and activity records to a line. */
    private void attachCostCenterInfoToOtherLine(InvoiceLine invLine, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines,
            ArrayList invoiceLineActivitiesPerProcBU) {
        invLine.setAllCostCenterReportLines(costCenterReportLines);
        invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
        createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);
    }

    /**
     * Creates the printed label lines (type 12, subtype 11): one line for the code labels and one for
     * the name labels, priced with the customer's label layout price or the price of the layout.
     */
    protected void createLABELInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList printLabelLines, CostCenter defaultCostCenter) throws ServerArchipelException {
        if (printLabelLines == null || printLabelLines.size() == 0) {
            return;
        }
        Customer customer = invoiceHeader.getCustomer();
        // Code labels (type 1) and name labels (type 2) each have one price; -999 when the
        // customer has no such layout or no price is found.
        double priceCode = getLabelLayoutPriceForLabelLines(proxyPL, logProcessing, invoiceHeader, customer.getCodeLabelLayout(), 1);
        double priceName = getLabelLayoutPriceForLabelLines(proxyPL, logProcessing, invoiceHeader, customer.getNameLabelLayout(), 2);
        ArrayList[] ccReport = new ArrayList[] { new ArrayList(), new ArrayList() };
        ArrayList[] ccInvoice = new ArrayList[] { new ArrayList(), new ArrayList() };
        ArrayList[] activities = new ArrayList[] { new ArrayList(), new ArrayList() };
        double[] amounts = new double[2];
        double[] quantities = new double[2];
        BusinessUnit processBU = null;
        for (Iterator it = printLabelLines.iterator(); it.hasNext();) {
            PrintQueue printQueue = (PrintQueue) it.next();
            if (processBU == null) {
                processBU = printQueue.getBusinessUnit();
            }
            // Label type 1 is a code label; any other type is treated as a name label.
            boolean codeLabel = printQueue.getLabelLayout().getLabelType() == 1;
            printQueue.setPrice(codeLabel ? priceCode : priceName);
            // a layout other than the customer's own is charged with the price of that layout
            if ((codeLabel && customer.getCodeLabelLayout() == null) || (!codeLabel && customer.getNameLabelLayout() == null)) {
                // Such a label gets status 1 and is skipped below, but still gets the price of its
                // own layout (0 when none) and an amount.
                printQueue.setStatus(1);
                IPOPrice poPriceLL = pdLabelLayoutPriceForLabelLines.getActualPrice(printQueue.getLabelLayout().getID(), invoiceHeader.getEndDate());
                printQueue.setPrice(poPriceLL != null ? poPriceLL.getPrice() : 0);
            }
            // A missing price gives amount 0; otherwise price × quantity.
            printQueue.setAmount(printQueue.getPrice() == -999 ? 0 : printQueue.getPrice() * printQueue.getQuantity());
            showDebugMessage(proxyPL, logProcessing, 3, (codeLabel ? "CODE" : "NAME") + "LabelLayout " + printQueue.getLabelLayout().getCode()
                    + ", QTY=" + printQueue.getQuantity() + ", STATUS=" + printQueue.getStatus());
            if (printQueue.getStatus() != 0) {
                continue;
            }
            int i = codeLabel ? 0 : 1;
            // The cost center of the wearer's distribution point, else the default cost center;
            // without one no cost center row is added.
            CostCenter cc = printQueue.getWearerEmployment() != null && printQueue.getWearerEmployment().getDistributionPoint() != null
                    ? printQueue.getWearerEmployment().getDistributionPoint().getCostCenter() : defaultCostCenter;
            Date date = new Date(printQueue.getCreationDate().getTime());
            int year = ABSUtil.getYearNumberOfWeek(date);
            int week = ABSUtil.getWeekNumber(date);
            if (cc != null) {
                insertOrUpdateCostCenterReport(ccReport[i], cc, year, week, printQueue.getQuantity(), printQueue.getAmount());
                insertOrUpdateCostCenterInvoice(ccInvoice[i], cc, printQueue.getQuantity(), printQueue.getAmount());
            }
            // Activity rows keep the cost center only when invoices are split per cost center
            // (split 2).
            insertOrUpdateInvoiceLineActivitiesPerProcBU(activities[i], printQueue.getBusinessUnit(), customer.getSplitInvoices() != 2 ? null : cc,
                    year, week, printQueue.getQuantity(), printQueue.getAmount());
            amounts[i] += printQueue.getAmount();
            quantities[i] += printQueue.getQuantity();
        }
        String[] codes = new String[] { res.getString("invoiceLineCode_CodeLabel"), res.getString("invoiceLineCode_NameLabel") };
        double[] prices = new double[] { priceCode, priceName };
        // One line per kind that has a quantity, at the price of that kind; the amount is the
        // rounded sum of the label amounts.
        for (int i = 0; i < 2; i++) {
            if (quantities[i] == 0) {
                continue;
            }
            InvoiceLineVarious invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[12], invoiceHeader, codes[i],
                    getInvLineDescription(invoiceLineTypes[12], customer.getLanguage()), quantities[i], 0, 0,
                    ABSUtil.round(amounts[i], invoiceHeader.getCurrency().getInvoiceAmountDecimals()), prices[i], processBU.getID(), "");
            invLine.setInvoiceLineSubType(11L);
            attachCostCenterInfoToOtherLine(invLine, ccReport[i], ccInvoice[i], activities[i]);
        }
    }

    /**
     * The price of a label layout of the customer (type 1 code, 2 name): the customer label layout
     * price, otherwise the price of the layout itself; -999 when there is neither.
     */
    private double getLabelLayoutPriceForLabelLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, LabelLayout labelLayout, int labelType) throws ServerArchipelException {
        // Without a layout, -999 is returned without any lookup.
        if (labelLayout == null) {
            return -999;
        }
        // The customer price is looked up per customer and label type, not per layout.
        IPOPrice poPrice = pdCustLabelLayoutPriceForLabelLines.getActualPrice(invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), labelType);
        if (poPrice == null) {
            showDebugMessage(proxyPL, logProcessing, 2, "CustomerLabelLayoutPrice not defined for label layout " + labelLayout.getCode());
            poPrice = pdLabelLayoutPriceForLabelLines.getActualPrice(labelLayout.getID(), invoiceHeader.getEndDate());
        }
        if (poPrice == null) {
            showDebugMessage(proxyPL, logProcessing, 2, "LabelLayoutPrice not defined for label layout " + labelLayout.getCode());
            return -999;
        }
        return poPrice.getPrice();
    }

    /**
     * Creates the garment insurance lines (type 11) from the status-quo item rows: one line at the
     * customer insurance price (insurance price type 0) or one line per product at its insurance
     * price (price type 1). The quantity is the items in circulation (insurance method 1) or the
     * maximum inventory.
     */
    protected void createINSURANCEInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Customer customer,
            InvoiceHeader invoiceHeader, ArrayList sqItemLines, ArrayList custActivities) throws ServerArchipelException {
        if (sqItemLines == null || sqItemLines.size() == 0) {
            return;
        }
        showDebugMessage(proxyPL, logProcessing, 2, "Insurance lines for " + sqItemLines.size() + " status-quo rows"
                + (custActivities != null ? " of " + custActivities.size() + " activities" : ""));
        // Index 0 is the line subtype and index 1 a description suffix. Subtype 0 gives the
        // description "Insurance unknown !!!".
        ArrayList info = getInfoForInsurance(customer.getLanguage(), customer.getGarmentInsurance(), 0);
        long invLineSubType = ((Number) info.get(0)).longValue();
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        // Price type 0: one line for every row, at the customer's insurance price.
        if (customer.getInsurancePriceType() == 0) {
            IPOPrice poPrice = pdCustomerInsurancePrice.getActualPrice(customer.getID(), invoiceHeader.getEndDate());
            double price = poPrice == null ? -999 : poPrice.getPrice();
            ArrayList costCenterReportLines = new ArrayList();
            ArrayList costCenterInvoiceLines = new ArrayList();
            for (Iterator it = sqItemLines.iterator(); it.hasNext();) {
                addInsuranceQuantityOfSQRow((SQItemInCirculation) it.next(), costCenterReportLines, costCenterInvoiceLines);
            }
            // Zero quantity makes no line.
            double billQty = processCostCenterReport(costCenterReportLines, price, 0, decimals + 2, 1);
            if (billQty == 0) {
                return;
            }
            double notRoundedAmount = price == -999 ? 0 : processCostCenterInvoice(costCenterInvoiceLines, price, 0, decimals + 2, 1);
            String description = getInvLineDescription(invoiceLineTypes[11], customer.getLanguage()) + (String) info.get(1);
            InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[11], invoiceHeader, null, null, null,
                    null, invLineSubType == 0 ? "Insurance unknown !!!" : description, 0, 0, price, 0, billQty, 0, 0L, notRoundedAmount,
                    customer.getDefaultBU().getID(), 0, "");
            invLine.setInvoiceLineSubType(invLineSubType);
            invLine.setAllCostCenterReportLines(costCenterReportLines);
            invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
        } else if (customer.getInsurancePriceType() == 1) {
            ArrayList dummyPLPCs = getDummyPLPCsForInsurance(customer, sqItemLines, invoiceHeader.getEndDate());
            // products with a defined size first, so that the rows left over go to the '*' sizes
            Collections.sort(dummyPLPCs, (o1, o2) -> Boolean.compare(((ProductListPerCustomer) o1).getSizeDefinition().getCode().equals("*"),
                    ((ProductListPerCustomer) o2).getSizeDefinition().getCode().equals("*")));
            // Each row is billed by the first product list line that matches it and removed from
            // sqItemLines, the caller's list.
            for (Iterator it = dummyPLPCs.iterator(); it.hasNext();) {
                ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
                // Insurance price type 9 of the product list line, -999 when missing.
                double price = plpc.getCurrentPrice(9) == null ? -999 : plpc.getCurrentPriceValue(9);
                ArrayList costCenterReportLines = new ArrayList();
                ArrayList costCenterInvoiceLines = new ArrayList();
                for (Iterator itLines = sqItemLines.iterator(); itLines.hasNext();) {
                    SQItemInCirculation sqic = (SQItemInCirculation) itLines.next();
                    if (lineBelongToPLPC(plpc, sqic.getProduct(), sqic.getSizeDefinition(), sqic.getFinishingMethod())) {
                        addInsuranceQuantityOfSQRow(sqic, costCenterReportLines, costCenterInvoiceLines);
                        itLines.remove();
                    }
                }
                if (costCenterReportLines.size() == 0) {
                    continue;
                }
                int priceFactor = plpc.getFinishingMethod().getPriceFactor();
                double billQty = processCostCenterReport(costCenterReportLines, price, 0, decimals + 2, priceFactor);
                double notRoundedAmount = price == -999 ? 0 : processCostCenterInvoice(costCenterInvoiceLines, price, 0, decimals + 2, priceFactor);
                InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[11], invoiceHeader, plpc.getProduct(),
                        plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(),
                        plpc.getSoilCountMethod(), price, 0, billQty, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);
                invLine.setInvoiceLineSubType(invLineSubType);
                invLine.setAllCostCenterReportLines(costCenterReportLines);
                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
            }
        }
    }

    /** Adds the insured quantity of a status-quo row to the cost center records of its week. */
    private void addInsuranceQuantityOfSQRow(SQItemInCirculation sqic, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines) {
        // Insurance method 1 uses the items in circulation; any other method uses the maximum
        // inventory.
        double qty = invoiceInsuranceMethod == 1 ? sqic.getTotalCircInv() : sqic.getMaxInv();
        CostCenter costCenter = sqic.getDistributionPoint().getCostCenter();
        insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, sqic.getStatusQuoHeader().getYear(), sqic.getStatusQuoHeader().getWeek(), qty);
        insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, qty);
    }

    /**
     * Creates the service cost lines (type 28) for the product list lines that charge service costs:
     * with a price of the product list line (charge service costs 2, one line per product) or with
     * the customer service cost price (charge service costs 1, one line for the customer). The
     * quantity is the maximum inventory (charge for 1) or the quantity rented per piece.
     */
    protected void createSERVICE_COSTS_InvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList plpcLines, ArrayList sqItemLines) throws ServerArchipelException {
        if (plpcLines == null || plpcLines.size() == 0 || sqItemLines == null || sqItemLines.size() == 0) {
            return;
        }
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        String description = getInvLineDescription(invoiceLineTypes[28], invoiceHeader.getCustomer().getLanguage());
        // customer level: subtype 2 for the maximum quantity, 0 for the rented quantity
        ArrayList[] custReport = new ArrayList[] { new ArrayList(), new ArrayList() };
        ArrayList[] custInvoice = new ArrayList[] { new ArrayList(), new ArrayList() };
        ArrayList[] custActivities = new ArrayList[] { new ArrayList(), new ArrayList() };
        // Setting 2 makes a line per product list line at its own price. Setting 1 adds to the
        // customer-level rows. Charge-for 1 uses index 0, the maximum inventory; any other value
        // uses index 1, the rented quantity.
        for (Iterator it = plpcLines.iterator(); it.hasNext();) {
            ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
            if (plpc.getChargeServiceCosts() != 1 && plpc.getChargeServiceCosts() != 2) {
                continue;
            }
            int i = plpc.getChargeServiceCostsFor() == 1 ? 0 : 1;
            ArrayList ccReport = plpc.getChargeServiceCosts() == 2 ? new ArrayList() : custReport[i];
            ArrayList ccInvoice = plpc.getChargeServiceCosts() == 2 ? new ArrayList() : custInvoice[i];
            ArrayList activities = plpc.getChargeServiceCosts() == 2 ? new ArrayList() : custActivities[i];
            // Matching rows are removed from sqItemLines, so each row counts once and the caller's
            // list shrinks.
            for (Iterator itLines = sqItemLines.iterator(); itLines.hasNext();) {
                SQItemInCirculation sqic = (SQItemInCirculation) itLines.next();
                if (!lineBelongToPLPC(plpc, sqic.getProduct(), sqic.getSizeDefinition(), sqic.getFinishingMethod())) {
                    continue;
                }
                double qty = i == 0 ? sqic.getMaxInv() : sqic.getQtyRentedPerPiece();
                CostCenter costCenter = sqic.getDistributionPoint().getCostCenter();
                int year = sqic.getStatusQuoHeader().getYear();
                int week = sqic.getStatusQuoHeader().getWeek();
                showDebugMessage(proxyPL, logProcessing, 5, "SERVICE COSTS " + plpc.getProduct().getCode() + ", QTY=" + qty + ", YEAR=" + year + ", WEEK=" + week);
                insertOrUpdateCostCenterReport(ccReport, costCenter, year, week, qty);
                insertOrUpdateCostCenterInvoice(ccInvoice, costCenter, qty);
                insertOrUpdateInvoiceLineActivitiesPerProcBU(activities, sqic.getStatusQuoHeader().getProcessBusinessUnit(), null, year, week, qty, false);
                itLines.remove();
            }
            // The price of the product list line (type 0) at the end date, scaled by its finishing
            // method price factor.
            if (plpc.getChargeServiceCosts() == 2 && ccReport.size() > 0) {
                PlpcServiceCostsPrice poPrice = pdPlpcServiceCostsPriceForServiceLines.getActualPrice(plpc.getID(), invoiceHeader.getEndDate(), 0);
                double price = poPrice == null ? -999 : poPrice.getPrice();
                int priceFactor = plpc.getFinishingMethod().getPriceFactor();
                double billQty = processCostCenterReport(ccReport, price, 0, decimals + 2, priceFactor);
                double notRoundedAmount = price == -999 ? 0 : processCostCenterInvoice(ccInvoice, price, 0, decimals + 2, priceFactor);
                processInvoiceLineActivitiesPerProc(activities, price, 0, decimals + 2, priceFactor);
                InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[28], invoiceHeader, plpc.getProduct(),
                        plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), description, plpc.getBillingMethod(),
                        plpc.getSoilCountMethod(), price, 0, billQty, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);
                invLine.setInvoiceLineSubType(i == 0 ? 2L : 0L);
                attachCostCenterInfoToOtherLine(invLine, ccReport, ccInvoice, activities);
            }
        }
        for (int i = 0; i < 2; i++) {
            if (custReport[i].size() == 0) {
                continue;
            }
            // The same customer price is used for both kinds. The amount is billQty × price,
            // rounded: 120 × 0.35 gives 42.00.
            IPOPrice poPrice = pdCustServiceCostsPriceForServiceLines.getActualPrice(invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), 0);
            double price = poPrice == null ? -999 : poPrice.getPrice();
            double billQty = processCostCenterReport(custReport[i], price, 0, decimals + 2, 1);
            processCostCenterInvoice(custInvoice[i], price, 0, decimals + 2);
            processInvoiceLineActivitiesPerProc(custActivities[i], price, 0, decimals + 2, 1);
            double amount = price == -999 ? 0 : ABSUtil.round(billQty * price, decimals);
            InvoiceLineVarious invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[28], invoiceHeader, "SERVICE COST",
                    description, billQty, 0, 0, amount, price, invoiceHeader.getCustomer().getDefaultBU().getID(), "");
            invLine.setInvoiceLineSubType(i == 0 ? 2L : 0L);
            attachCostCenterInfoToOtherLine(invLine, custReport[i], custInvoice[i], custActivities[i]);
        }
    }

    /**
     * Creates the residential wash lines (type 26) of a customer invoice from the client delivery note
     * lines, per product list line (sizes '*' expanded) and then for the products not in the list.
     */
    protected void createRESIDENTIAL_WASHInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList plpcLines, ArrayList cdnLines, ArrayList processedCDNLines, ArrayList custActivities)
            throws ServerArchipelException {
        // Wash price lists (true) and discount lists (false) of type 1. Client category -1 means
        // no inventory category is attached.
        ArrayList wPriceLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 1, invoiceHeader.getEndDate(), true);
        ArrayList wDiscountLists = pdPrices.getAllActivePriceLists(invoiceHeader.getCustomer(), 1, invoiceHeader.getEndDate(), false);
        createResidentialWashLinesForPLPCs(proxyPL, logProcessing, invoiceHeader, plpcLines, cdnLines, processedCDNLines, wPriceLists,
                wDiscountLists, custActivities, -1L);
    }

    /** Creates the residential wash lines (type 26) of a client invoice. */
    protected void createRESIDENTIAL_WASH_Client_InvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList plpcLines, ArrayList cdnLines, ArrayList processedCDNLines, ArrayList wPriceLists,
            ArrayList wDiscountLists, ArrayList custActivities, long clientCategoryID) throws ServerArchipelException {
        createResidentialWashLinesForPLPCs(proxyPL, logProcessing, invoiceHeader, plpcLines, cdnLines, processedCDNLines, wPriceLists,
                wDiscountLists, custActivities, clientCategoryID);
    }

    private void createResidentialWashLinesForPLPCs(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList plpcLines, ArrayList cdnLines, ArrayList processedCDNLines, ArrayList wPriceLists,
            ArrayList wDiscountLists, ArrayList custActivities, long clientCategoryID) throws ServerArchipelException {
        if (cdnLines == null || cdnLines.size() == 0) {
            return;
        }
        if (plpcLines != null) {
            for (Iterator it = plpcLines.iterator(); it.hasNext();) {
                ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
                // Only product list lines that invoice type 26.
                if (!plpc.shouldInvoice(26, 0)) {
                    continue;
                }
                showDebugMessage(proxyPL, logProcessing, 2, "PROCESS PLPC " + plpc.getProduct().getCode() + "," + plpc.getSizeDefinition().getCode()
                        + "," + plpc.getFinishingMethod().getCode());
                // A "*" size first bills the sizes found in the client note lines through
                // generated product list lines. The "*" line is then billed with the lines left
                // over.
                if (plpc.getSizeDefinition().getCode().equals("*")) {
                    ArrayList dummyPLPCs = getDummyPLPCLinesFromCDNLines(proxyPL, logProcessing, invoiceHeader, plpc, cdnLines, wPriceLists, wDiscountLists);
                    if (dummyPLPCs != null) {
                        for (Iterator itDummy = dummyPLPCs.iterator(); itDummy.hasNext();) {
                            createResidentialWashLine(proxyPL, logProcessing, invoiceHeader, (ProductListPerCustomer) itDummy.next(), cdnLines,
                                    processedCDNLines, clientCategoryID, false);
                        }
                    }
                }
                // Price usage 1 takes the wash price of type 4, else of type 1. The discount
                // lookup gets a flag for merchandise type not 1.
                plpc.setCurrentPrice(1, pdPrices.findWashPrice(plpc.getPriceUsage() == 1 ? 4 : 1, invoiceHeader.getCustomer().getID(),
                        plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(),
                        false, plpc.getID()));
                plpc.setCurrentDiscount(1, pdPrices.findDiscount(1, wDiscountLists, plpc, invoiceHeader.getEndDate(),
                        plpc.getProduct() != null && plpc.getProduct().getTypeOfMerchandise() != 1));
                createResidentialWashLine(proxyPL, logProcessing, invoiceHeader, plpc, cdnLines, processedCDNLines, clientCategoryID, false);
            }
        }
        // the products delivered that are not in the product list
        for (ProductListPerCustomer plpc = getDummyPLPCfromCDN(cdnLines, invoiceHeader.getCustomer(), invoiceHeader.getEndDate(), wPriceLists,
                wDiscountLists, 5, custActivities); plpc != null; plpc = getDummyPLPCfromCDN(cdnLines, invoiceHeader.getCustomer(),
                        invoiceHeader.getEndDate(), wPriceLists, wDiscountLists, 5, custActivities)) {
            // The loop asks getDummyPLPCfromCDN for a product left in cdnLines until it returns
            // null; createResidentialWashLine removes the lines it bills between calls. Customer
            // ID -1 marks a product of an activity billed separately or at another frequency,
            // which gets no line.
            if (plpc.getCustomerID() == -1L) {
                showDebugMessage(proxyPL, logProcessing, 2, "PRODUCT " + plpc.getProduct().getCode() + "," + plpc.getSizeDefinition().getCode()
                        + " will not be invoiced: Activity is separate or with different frequency");
                continue;
            }
            showDebugMessage(proxyPL, logProcessing, 2, "PROCESS PRODUCTS NOT IN PLPC " + plpc.getProduct().getCode() + ","
                    + plpc.getSizeDefinition().getCode() + "," + plpc.getFinishingMethod().getCode());
            createResidentialWashLine(proxyPL, logProcessing, invoiceHeader, plpc, cdnLines, processedCDNLines, clientCategoryID, true);
        }
    }

    /**
     * Creates the residential wash line(s) of one product list line: the client delivery note lines
     * of the product are taken out of cdnLines, booked per cost center of the client and budget, and
     * linked to the created line.
     */
    private void createResidentialWashLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList cdnLines, ArrayList processedCDNLines, long clientCategoryID,
            boolean dummyPLPC) throws ServerArchipelException {
        // Lines are split per budget only with budget usage 2 and a budget whose period covers the
        // end date.
        boolean useBudget = plpc.getBudgetUsage() == 2 && plpc.getCustomerBudegetDef() != null
                && ABSUtil.compareSQLDates(plpc.getCustomerBudegetDef().getStartDate(), invoiceHeader.getEndDate()) <= 0
                && ABSUtil.compareSQLDates(plpc.getCustomerBudegetDef().getEndDate(), invoiceHeader.getEndDate()) >= 0;
        Hashtable costCenterReportLinesPerBudget = new Hashtable();
        Hashtable costCenterInvoiceLinesPerBudget = new Hashtable();
        HashMap cdnLinesPerBudget = new HashMap();
        ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
        long processBU_ID = -1L;
        for (Iterator it = cdnLines.iterator(); it.hasNext();) {
            ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
            ClientDeliveryNote cdn = cdnl.getClientDeliveryNote();
            // Generated product list lines take matching lines whatever their date; the others
            // only within their active period.
            if (!lineBelongToPLPC(plpc, cdnl.getProduct(), cdnl.getSizeDefinition(), cdnl.getFinishingMethod())
                    || !(dummyPLPC || plpc.isActive(cdn.getDeliveryDate()))) {
                continue;
            }
            // Lines of a client without a cost center are skipped and stay in cdnLines.
            CostCenter costCenter = getClientCostCenter(proxyPL, logProcessing, cdn.getClient().getID());
            if (costCenter == null) {
                continue;
            }
            if (processBU_ID == -1L || processBU_ID == 0L) {
                processBU_ID = cdn.getProcessBU().getID();
            }
            // The budget code is empty without a budget or for lines without a department budget.
            // Rows, lines and notes are grouped by it.
            String budgetCode = useBudget && !cdnl.isNoDepartmentBudget() ? plpc.getCustomerBudegetDef().getCode() : "";
            double qty = clientInvoicedBasedOn == 0 ? cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut() : cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn();
            // Counting out, or a note without a batch, uses the delivery date's week; otherwise
            // the batch's year and week.
            int year = clientInvoicedBasedOn == 0 || cdn.getBatch() == null ? ABSUtil.getYearNumberOfWeek(cdn.getDeliveryDate()) : cdn.getBatch().getYear();
            int week = clientInvoicedBasedOn == 0 || cdn.getBatch() == null ? ABSUtil.getWeekNumber(cdn.getDeliveryDate()) : cdn.getBatch().getWeek();
            showDebugMessage(proxyPL, logProcessing, 3, "ClientDeliveryNoteLineID=" + cdnl.getID() + ", QTY=" + qty + ", CostCenterID=" + costCenter.getID());
            insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget, costCenter, year, week, qty, budgetCode);
            insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget, costCenter, qty, false, budgetCode);
            insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, cdn.getProcessBU(), null, cdn.getDeliveryDate(), qty);
            if (latestClientDeliveryNote == null || ABSUtil.compareSQLDates(latestClientDeliveryNote.getDeliveryDate(), cdn.getDeliveryDate()) < 0) {
                latestClientDeliveryNote = cdn;
            }
            ArrayList cdnlOfBudget = (ArrayList) cdnLinesPerBudget.get(budgetCode);
            if (cdnlOfBudget == null) {
                cdnlOfBudget = new ArrayList();
                cdnLinesPerBudget.put(budgetCode, cdnlOfBudget);
            }
            cdnlOfBudget.add(cdnl);
            // Billed lines are removed from cdnLines, the caller's list, so later product list
            // lines and the loop of remaining products cannot bill them again.
            it.remove();
        }
        // The current price and discount of type 1; a price of -999 keeps the amount at 0.
        double price = plpc.getCurrentPriceValue(1);
        double discount = plpc.getCurrentDiscountValue(1);
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        int priceFactor = plpc.getFinishingMethod().getPriceFactor();
        InventoryCategory ic = findResidentialInventoryCategory(invoiceHeader, plpc.getProduct().getID(), clientCategoryID, 0);
        for (Iterator it = costCenterReportLinesPerBudget.keySet().iterator(); it.hasNext();) {
            String budgetCode = (String) it.next();
            ArrayList costCenterReportLines = (ArrayList) costCenterReportLinesPerBudget.get(budgetCode);
            ArrayList costCenterInvoiceLines = (ArrayList) costCenterInvoiceLinesPerBudget.get(budgetCode);
            double quantity = processCostCenterReport(costCenterReportLines, price, discount, decimals + 2, priceFactor);
            // A budget group whose quantity adds up to 0 makes no line, and its note lines are not
            // linked.
            if (quantity == 0) {
                continue;
            }
            double notRoundedAmount = price == -999.0 ? 0d : processCostCenterInvoice(costCenterInvoiceLines, price, discount, decimals + 2, priceFactor);
            processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, price, discount, decimals + 2, priceFactor);
            InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[26], invoiceHeader, plpc.getProduct(),
                    plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(),
                    plpc.getSoilCountMethod(), price, discount, quantity, 0, 0L, notRoundedAmount, processBU_ID, 0, budgetCode, plpc);
            // Each line gets the next temporary ID, so lines not stored yet can be linked to their
            // notes. The counter is shared by all residential lines.
            invLine.setTemporarDummyID(crtTemporarDummyID++);
            invLine.setAllCostCenterReportLines(costCenterReportLines);
            invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
            // Activity rows are not split per budget, so they go on the line only when there is a
            // single budget group.
            if (costCenterReportLinesPerBudget.size() == 1) {
                createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);
            }
            if (ic != null) {
                invLine.setInventoryCategoryID(ic.getID());
                invLine.setInventoryCategoryCode(ic.getCategoryCode());
            }
            for (Iterator itCDNL = ((ArrayList) cdnLinesPerBudget.get(budgetCode)).iterator(); itCDNL.hasNext();) {
                ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) itCDNL.next();
                cdnl.setInvoiceLine(invLine);
                // Each note line gets its line and its price (null with a missing price) and is
                // added to processedCDNLines, which must not be null here.
                cdnl.setPrice(price == -999.0 ? null : Double.valueOf(price));
                processedCDNLines.add(cdnl);
            }
        }
    }

    /**
     * The inventory category of a residential line (key "clientCategory*useForInvoicing*product"),
     * only for capped client invoices or residential flat rates; null otherwise.
     */
    private InventoryCategory findResidentialInventoryCategory(InvoiceHeader invoiceHeader, long productID, long clientCategoryID, int useForInvoicing) {
        // Only with capped client invoices or a residential flat rate, loaded categories, a client
        // category of 1 or more and document type 3.
        if (!(hasCappedClientInvoices || hasResidentialFlatRate) || allInventoryCategory == null || allInventoryCategory.size() == 0
                || clientCategoryID < 1 || invoiceHeader.getDocumentType() != 3) {
            return null;
        }
        // Key "clientCategory*use*product", e.g. "12*0*345"; the weight and label lines pass
        // product -1.
        return (InventoryCategory) allInventoryCategory.get(clientCategoryID + "*" + useForInvoicing + "*" + productID);
    }

    /**
     * Creates the residential weight lines (type 3) of a client invoice from the weighed client
     * delivery notes, per weighing category invoiced on the client (invoice method 2), with the
     * minimum invoice weight of the client's invoice category per note.
     */
    protected void createRESIDENTIAL_WEIGHTInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList wcpcLines, ArrayList cdnHeaders, ArrayList processedCDNHeaders, long clientCategoryID)
            throws ServerArchipelException {
        if (wcpcLines == null || wcpcLines.size() == 0 || cdnHeaders == null || cdnHeaders.size() == 0) {
            return;
        }
        // The minimum weight per note comes from the client's invoice category; 0 for an invoice
        // without a client.
        double minInvoiceWeight = invoiceHeader.getInvoiceHeaderClient() != null
                ? invoiceHeader.getInvoiceHeaderClient().getClient().getBillingInfo().getInvoiceCategory().getMinimumInvoiceWeight() : 0d;
        InventoryCategory ic = findResidentialInventoryCategory(invoiceHeader, -1L, clientCategoryID, 4);
        for (Iterator it = wcpcLines.iterator(); it.hasNext();) {
            WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer) it.next();
            // Only categories invoiced per client (invoice method 2).
            if (wcpc.getInvoiceMethod() != 2) {
                continue;
            }
            WeighingCategory wCategory = wcpc.getWeighingCategory();
            // The budget code follows the same rule as for the wash lines.
            String budgetCode = wcpc.getBudgetUsage() == 2 && wcpc.getCustomerBudgetDef() != null
                    && ABSUtil.compareSQLDates(wcpc.getCustomerBudgetDef().getStartDate(), invoiceHeader.getEndDate()) <= 0
                    && ABSUtil.compareSQLDates(wcpc.getCustomerBudgetDef().getEndDate(), invoiceHeader.getEndDate()) >= 0
                    ? wcpc.getCustomerBudgetDef().getCode() : "";
            ArrayList costCenterReportLines = new ArrayList();
            ArrayList costCenterInvoiceLines = new ArrayList();
            ArrayList notesOfCategory = new ArrayList();
            double billedQty = 0d;
            double deliveredQty = 0d;
            long processBU_ID = -1L;
            for (Iterator itCDN = cdnHeaders.iterator(); itCDN.hasNext();) {
                ClientDeliveryNote cdn = (ClientDeliveryNote) itCDN.next();
                if (cdn.getWeighingCategory() == null || cdn.getWeighingCategory().getID() != wCategory.getID() || !wcpc.isActive(cdn.getDeliveryDate())) {
                    continue;
                }
                // The billed weight per note is at least the minimum: 3.2 kg with a 5 kg minimum
                // bills 5, while the delivered weight keeps 3.2.
                double weight = cdn.getGrossWeight() - cdn.getTareWeight();
                double qty = Math.max(weight, minInvoiceWeight);
                showDebugMessage(proxyPL, logProcessing, 3, "CDN=" + cdn.getNoteNumber() + ", QTY=" + qty);
                // Notes of a client without a cost center are skipped and stay in cdnHeaders.
                CostCenter costCenter = getClientCostCenter(proxyPL, logProcessing, cdn.getClient().getID());
                if (costCenter == null) {
                    continue;
                }
                insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, cdn.getDeliveryDate(), qty);
                insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, qty, weight, true);
                billedQty += qty;
                deliveredQty += weight;
                if (processBU_ID <= 0) {
                    processBU_ID = cdn.getProcessBU().getID();
                }
                if (latestClientDeliveryNote == null || ABSUtil.compareSQLDates(latestClientDeliveryNote.getDeliveryDate(), cdn.getDeliveryDate()) < 0) {
                    latestClientDeliveryNote = cdn;
                }
                notesOfCategory.add(cdn);
                // Billed notes are removed from cdnHeaders, the caller's list.
                itCDN.remove();
            }
            if (notesOfCategory.size() == 0) {
                continue;
            }
            double price = wcpc.getCurrentPriceValue(5);
            double discount = wcpc.getCurrentDiscountValue(5);
            // With net prices on the invoice, the discount is folded into the price and then set
            // to 0.
            if (isNETPRICEONINVOICE && price != -999.0) {
                price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
                discount = 0d;
            }
            int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
            processCostCenterReport(costCenterReportLines, price, discount, decimals + 2, 1);
            processCostCenterInvoice(costCenterInvoiceLines, price, discount, decimals + 2);
            InvoiceLineProduct invLine = createWeighingInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[3], invoiceHeader, wCategory, price,
                    discount, ABSUtil.round(billedQty, weightDecimals), processBU_ID, budgetCode);
            invLine.setDeliveredQty(ABSUtil.round(deliveredQty, weightDecimals));
            invLine.setTemporarDummyID(crtTemporarDummyID++);
            invLine.setAllCostCenterReportLines(costCenterReportLines);
            invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
            if (ic != null) {
                invLine.setInventoryCategoryID(ic.getID());
                invLine.setInventoryCategoryCode(ic.getCategoryCode());
            }
            // Each note gets its line and weight price and goes to processedCDNHeaders, which must
            // not be null.
            for (Iterator itCDN = notesOfCategory.iterator(); itCDN.hasNext();) {
                ClientDeliveryNote cdn = (ClientDeliveryNote) itCDN.next();
                cdn.setInvoiceLine(invLine);
                cdn.setWeightPrice(price);
                processedCDNHeaders.add(cdn);
            }
        }
    }

    /**
     * Creates the residential label lines (type 27) from the printed residential labels, per label
     * layout: chargeable labels (subtype 31), patching (subtype 33) and not chargeable labels
     * (subtype 32); the labels are linked to their line and added to processedLabelResidential.
     */
    protected void createRESIDENTIAL_LABELInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList printResidentialLabelLines, ArrayList processedLabelResidential, long clientCategoryID)
            throws ServerArchipelException {
        if (printResidentialLabelLines == null || printResidentialLabelLines.size() == 0) {
            return;
        }
        long customerID = invoiceHeader.getCustomer().getID();
        // Customer label price type 3 is for labels and 5 for patching. A customer price of type 3
        // applies to every layout; otherwise each layout's own price is used.
        IPOPrice poPriceCustomer = pdCustLabelLayoutPriceForLabelLines.getActualPrice(customerID, invoiceHeader.getEndDate(), 3);
        IPOPrice poPricePatching = pdCustLabelLayoutPriceForLabelLines.getActualPrice(customerID, invoiceHeader.getEndDate(), 5);
        double pricePatching = poPricePatching == null ? -999 : poPricePatching.getPrice();
        InventoryCategory ic = findResidentialInventoryCategory(invoiceHeader, -1L, clientCategoryID, 2);
        ArrayList labelLayouts = new ArrayList();
        for (Iterator it = printResidentialLabelLines.iterator(); it.hasNext();) {
            LabelLayout ll = ((PrintQueueResidentialItem) it.next()).getLabelLayout();
            if (!labelLayouts.contains(ll)) {
                labelLayouts.add(ll);
            }
        }
        for (Iterator itLL = labelLayouts.iterator(); itLL.hasNext();) {
            LabelLayout ll = (LabelLayout) itLL.next();
            IPOPrice poPrice = poPriceCustomer != null ? poPriceCustomer : pdLabelLayoutPriceForLabelLines.getActualPrice(ll.getID(), invoiceHeader.getEndDate());
            double price = poPrice == null ? -999 : poPrice.getPrice();
            // 0 chargeable, 1 not chargeable, 2 patching
            ArrayList[] labels = new ArrayList[] { new ArrayList(), new ArrayList(), new ArrayList() };
            for (Iterator it = printResidentialLabelLines.iterator(); it.hasNext();) {
                PrintQueueResidentialItem pqr = (PrintQueueResidentialItem) it.next();
                if (!pqr.getLabelLayout().equals(ll)) {
                    continue;
                }
                // Labels of a client without a cost center are skipped and not linked.
                CostCenter costCenter = getClientCostCenter(proxyPL, logProcessing, pqr.getClient().getID());
                if (costCenter == null) {
                    continue;
                }
                pqr.setCostCenter(costCenter);
                // Chargeable labels get the price (null when missing) and the others 0. A patched
                // label also joins the patching group with the patching price. The amount is label
                // price plus patch price: 0.40 + 0.25 gives 0.65.
                pqr.setPrice(pqr.isChargeable() ? (price == -999 ? null : Double.valueOf(price)) : Double.valueOf(0d));
                labels[pqr.isChargeable() ? 0 : 1].add(pqr);
                if (pqr.getPatching() == 1) {
                    pqr.setPatchPrice(pricePatching == -999 ? null : Double.valueOf(pricePatching));
                    labels[2].add(pqr);
                }
                pqr.setAmount(ABSUtil.round((pqr.getPrice() == null ? 0d : pqr.getPrice().doubleValue())
                        + (pqr.getPatchPrice() == null ? 0d : pqr.getPatchPrice().doubleValue()), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
            }
            // The not chargeable line is priced 0; the patching line uses the patching price.
            double[] prices = new double[] { price, 0d, pricePatching };
            long[] subTypes = new long[] { 31L, 32L, 33L };
            for (int i = 0; i < 3; i++) {
                if (labels[i].size() == 0) {
                    continue;
                }
                InvoiceLine invLine = createResidentialLabelLine(proxyPL, logProcessing, invoiceHeader, ll, labels[i], prices[i], subTypes[i], ic);
                // Only the chargeable and not chargeable lines are linked to their labels; the
                // patching line is made, but no label points to it.
                if (i < 2) {
                    for (Iterator it = labels[i].iterator(); it.hasNext();) {
                        PrintQueueResidentialItem pqr = (PrintQueueResidentialItem) it.next();
                        pqr.setInvoiceLine(invLine);
                        processedLabelResidential.add(pqr);
                    }
                }
            }
        }
    }

    /** Creates one residential label line of a label layout from its labels. */
    private InvoiceLine createResidentialLabelLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, LabelLayout ll, ArrayList labels, double price, long subType, InventoryCategory ic) {
        ArrayList costCenterReportLines = new ArrayList();
        ArrayList costCenterInvoiceLines = new ArrayList();
        ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
        long processBU_ID = -1L;
        for (Iterator it = labels.iterator(); it.hasNext();) {
            PrintQueueResidentialItem pqr = (PrintQueueResidentialItem) it.next();
            Date date = new Date(pqr.getCreationDate().getTime());
            insertOrUpdateCostCenterReport(costCenterReportLines, pqr.getCostCenter(), date, pqr.getQuantity());
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, pqr.getCostCenter(), pqr.getQuantity());
            insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, pqr.getBusinessUnit(),
                    invoiceHeader.getCustomer().getSplitInvoices() != 2 ? null : pqr.getCostCenter(), date, pqr.getQuantity());
            // The business unit of the first label serves the line.
            if (processBU_ID == -1L) {
                processBU_ID = pqr.getBusinessUnit().getID();
            }
        }
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        // A missing price gives amount 0.
        double quantity = processCostCenterReport(costCenterReportLines, price, 0d, decimals + 2, 1);
        double amount = price == -999 ? 0d : processCostCenterInvoice(costCenterInvoiceLines, price, 0d, decimals + 2, 1);
        processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, price, 0d, decimals + 2, 1);
        showDebugMessage(proxyPL, logProcessing, 3, "RESIDENTIAL LABEL " + ll.getCode() + ", subtype=" + subType + ", QTY=" + quantity + ", PRICE=" + price);
        InvoiceLineVarious invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[27], invoiceHeader, ll.getCode(),
                getInvLineDescription(invoiceLineTypes[27], invoiceHeader.getCustomer().getLanguage()), quantity, 0, 0, amount, price, processBU_ID, "");
        invLine.setInvoiceLineSubType(subType);
        invLine.setTemporarDummyID(crtTemporarDummyID++);
        if (ic != null) {
            invLine.setInventoryCategoryID(ic.getID());
            invLine.setInventoryCategoryCode(ic.getCategoryCode());
        }
        attachCostCenterInfoToOtherLine(invLine, costCenterReportLines, costCenterInvoiceLines, invoiceLineActivitiesPerProcBU);
        return invLine;
    }

    /** Creates the special charge lines (type 16) of a client invoice from the charges on its client delivery notes. */
    protected void createRESIDENTIAL_SPECIAL_Client_InvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList clientDelNoteSpCharges) throws ServerArchipelException {
        createResidentialSpecialChargeLines(proxyPL, logProcessing, invoiceHeader, clientDelNoteSpCharges);
    }

    /** Creates the special charge lines (type 16) of a customer invoice from the charges on the client delivery notes. */
    protected void createRESIDENTIAL_SPECIAL_Customer_InvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList clientDelNoteSpCharges) throws ServerArchipelException {
        createResidentialSpecialChargeLines(proxyPL, logProcessing, invoiceHeader, clientDelNoteSpCharges);
    }

    /**
     * One special charge line per charge and price: the quantities of the client delivery note
     * charges, booked per cost center of the client; each note charge is linked to its line.
     */
    private void createResidentialSpecialChargeLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList clientDelNoteSpCharges) throws ServerArchipelException {
        if (clientDelNoteSpCharges == null || clientDelNoteSpCharges.size() == 0) {
            return;
        }
        HashMap chargesPerKey = new HashMap();
        ArrayList keys = new ArrayList();
        for (Iterator it = clientDelNoteSpCharges.iterator(); it.hasNext();) {
            ClientDeliveryNoteSpecCharge cdnsc = (ClientDeliveryNoteSpecCharge) it.next();
            // The price on the note wins over the charge's price. The key "chargeID*price" groups
            // equal charges, and keys keeps them in first-seen order.
            double price = cdnsc.getPriceOnDelNote() != null ? cdnsc.getPriceOnDelNote().doubleValue() : cdnsc.getPrice();
            String key = cdnsc.getSpecialCharge().getID() + "*" + price;
            ArrayList list = (ArrayList) chargesPerKey.get(key);
            if (list == null) {
                list = new ArrayList();
                chargesPerKey.put(key, list);
                keys.add(key);
            }
            list.add(cdnsc);
        }
        int decimals = invoiceHeader.getCurrency().getInvoiceAmountDecimals();
        for (Iterator itKeys = keys.iterator(); itKeys.hasNext();) {
            ArrayList charges = (ArrayList) chargesPerKey.get(itKeys.next());
            ClientDeliveryNoteSpecCharge first = (ClientDeliveryNoteSpecCharge) charges.get(0);
            ClientInvoiceCategoryCharge specialCharge = first.getSpecialCharge();
            double price = first.getPriceOnDelNote() != null ? first.getPriceOnDelNote().doubleValue() : first.getPrice();
            ArrayList costCenterReportLines = new ArrayList();
            ArrayList costCenterInvoiceLines = new ArrayList();
            long processBU_ID = -1L;
            for (Iterator it = charges.iterator(); it.hasNext();) {
                ClientDeliveryNoteSpecCharge cdnsc = (ClientDeliveryNoteSpecCharge) it.next();
                ClientDeliveryNote cdn = cdnsc.getClientDeliveryNote();
                // Charges without a cost center are removed from their group and stay unlinked; a
                // group left empty makes no line.
                CostCenter costCenter = cdnsc.getCostCenter() != null ? cdnsc.getCostCenter() : getClientCostCenter(proxyPL, logProcessing, cdn.getClient().getID());
                if (costCenter == null) {
                    it.remove();
                    continue;
                }
                insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, cdn.getDeliveryDate(), cdnsc.getQuantity());
                insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, cdnsc.getQuantity());
                if (processBU_ID <= 0 && cdn.getProcessBU() != null) {
                    processBU_ID = cdn.getProcessBU().getID();
                }
                if (latestClientDeliveryNote == null || ABSUtil.compareSQLDates(latestClientDeliveryNote.getDeliveryDate(), cdn.getDeliveryDate()) < 0) {
                    latestClientDeliveryNote = cdn;
                }
            }
            if (charges.size() == 0) {
                continue;
            }
            double quantity = processCostCenterReport(costCenterReportLines, price, 0d, decimals + 2, 1);
            // The amount is taken unrounded from the cost center invoice rows.
            double amount = processCostCenterInvoice(costCenterInvoiceLines, price, 0d, decimals + 2, 1);
            updateStrDescription(specialCharge, invoiceHeader.getCustomer().getLanguage());
            showDebugMessage(proxyPL, logProcessing, 3, "SPECIAL CHARGE " + specialCharge.getCode() + ", QTY=" + quantity + ", PRICE=" + price);
            InvoiceLineVarious invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[16], invoiceHeader, specialCharge.getCode(),
                    specialCharge.getStrDescription(), quantity, 0, 0, amount, price,
                    processBU_ID > 0 ? processBU_ID : invoiceHeader.getInvoiceBusinessUnit().getID(), "");
            setGroupsOfResidentialSpecialCharge(invLine, specialCharge);
            invLine.setTemporarDummyID(crtTemporarDummyID++);
            invLine.setAllCostCenterReportLines(costCenterReportLines);
            invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
            for (Iterator it = charges.iterator(); it.hasNext();) {
                ClientDeliveryNoteSpecCharge cdnsc = (ClientDeliveryNoteSpecCharge) it.next();
                cdnsc.setInvoiceLine(invLine);
                // Each note charge gets its line and the price used.
                cdnsc.setPrice(price);
            }
        }
    }

    /** Creates the special charge lines (type 16) of the invoice category of the client, without cost center. */
    protected void createRESIDENTIAL_SPECIAL_ClientInvCateg_InvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList spChargesPerInvCategory) throws ServerArchipelException {
        // No cost center rows are made.
        createRESIDENTIAL_SPECIAL_ClientInvCateg_InvoiceLines(proxyPL, logProcessing, invoiceHeader, spChargesPerInvCategory, null);
    }

    /**
     * Creates the special charge lines (type 16) of the invoice category of the client: a fixed
     * amount, or a percentage of the extended lines of the invoice; the overruled price of the
     * category replaces the amount. The line is booked on the given cost center when there is one.
     */
    protected void createRESIDENTIAL_SPECIAL_ClientInvCateg_InvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
            InvoiceHeader invoiceHeader, ArrayList spChargesPerInvCategory, CostCenter defaultCostCenter) throws ServerArchipelException {
        if (spChargesPerInvCategory == null || spChargesPerInvCategory.size() == 0) {
            return;
        }
        // The base is every extended line except special charge lines (type 16).
        double overAmount = 0;
        for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();) {
            InvoiceLine il = (InvoiceLine) it.next();
            if (il.getInvoiceLineType() != null && il.isExtend() && il.getInvoiceLineType().getType() != 16) {
                overAmount += il.getAmount();
            }
        }
        Date invoiceDate = invoiceHeader.getInvoiceDate();
        for (Iterator it = spChargesPerInvCategory.iterator(); it.hasNext();) {
            SpecialCharge specialCharge = (SpecialCharge) it.next();
            if (!shouldCreateSpChargeInvoiceLine(specialCharge, invoiceHeader.getInvoiceLines())) {
                continue;
            }
            double percentage = 0;
            double amount;
            // Overruled category charges take their price on the note as the amount; fixed charges
            // take the active amount; the others take a percentage of the base, e.g. 5 % of 80.00
            // gives 4.00.
            if (specialCharge instanceof ClientInvoiceCategoryCharge && ((ClientInvoiceCategoryCharge) specialCharge).isOverruled()) {
                amount = ((ClientInvoiceCategoryCharge) specialCharge).getPriceondelnote();
            } else if (specialCharge.isFixedAmount()) {
                amount = specialCharge.getActiveAmount(invoiceDate);
            } else {
                percentage = specialCharge.getActivePercentage(invoiceDate);
                amount = overAmount * percentage / 100;
            }
            // The minimum is applied before the maximum, as for the customer special charges.
            if (specialCharge.isHasMinim() && amount < specialCharge.getMinimumAmount()) {
                amount = specialCharge.getMinimumAmount();
            }
            if (specialCharge.isHasMaxim() && amount > specialCharge.getMaximumAmount()) {
                amount = specialCharge.getMaximumAmount();
            }
            updateStrDescription(specialCharge, invoiceHeader.getCustomer().getLanguage());
            showDebugMessage(proxyPL, logProcessing, 3, "SPECIAL CHARGE " + specialCharge.getCode() + ", base=" + overAmount + ", percentage=" + percentage
                    + ", amount=" + amount);
            // Percentage lines carry the base and price 0; fixed lines carry base 0 and the amount
            // as the price. Zero amounts still make a line here.
            InvoiceLineVarious invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[16], invoiceHeader, specialCharge.getCode(),
                    specialCharge.getStrDescription(), 1, percentage == 0 ? 0 : overAmount, percentage, amount, percentage == 0 ? amount : 0,
                    invoiceHeader.getInvoiceBusinessUnit().getID(), "", specialCharge.isHasMinim() ? specialCharge.getMinimumAmount() : 0,
                    specialCharge.isHasMaxim() ? specialCharge.getMaximumAmount() : 0);
            setGroupsOfResidentialSpecialCharge(invLine, specialCharge);
            // The next temporary ID links the line while it is not stored.
            invLine.setTemporarDummyID(crtTemporarDummyID++);
            if (defaultCostCenter != null) {
                createDefaultCostCenterRecords(invLine, defaultCostCenter);
            }
        }
    }

    /** Puts the tax and turnover group of a special charge on its line. */
    private void setGroupsOfResidentialSpecialCharge(InvoiceLine invLine, SpecialCharge specialCharge) {
        // The groups are set only when the charge has them.
        if (specialCharge.getTaxGroup() != null) {
            invLine.setTaxGroup(specialCharge.getTaxGroup());
        }
        if (specialCharge.getTurnoverGroup() != null) {
            invLine.setTurnoverGroup(specialCharge.getTurnoverGroup());
        }
    }
}


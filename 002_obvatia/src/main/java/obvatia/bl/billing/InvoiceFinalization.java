/*
 * Finalizes a batch of draft invoices, or simulates the run without keeping any change. The many
 * finalizeInvoices overloads fill in defaults and end in one worker method. That method reads
 * plant modules and settings and preloads turnover groups, status rows and loss-processing reason
 * codes. It then walks the invoice list with a look-ahead iterator, so invoices of one debtor that
 * carry split-up codes are stored or rolled back together. For each invoice it checks prices,
 * turnover groups and foapal codes, and processes loss lines. For each group that passes, it
 * assigns invoice numbers, sets the finalized status and posts AR transactions and details.
 */
package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Debtor;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.scan.RagReason;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionDetail;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDClientInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceFrequency;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceHeaderCurrency;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDPlantInvoiceLineType;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.billing.IPDTurnoverGroup;
import obvatia.dal.customer.IPDCluster;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCurrencyExchangeRate;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDWeekStatistics;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientBillingInfo;
import obvatia.dal.pwb.IPDClientContactPerson;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDRagReason;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * This class refers to execution of InvoiceFinalization for 2 cases: 1)
 * Simulation 2) completing Invoices
 */
@Service
@Scope("prototype")
public class InvoiceFinalization implements MethodObject {
	/**
	 * Separator placed between every pair of resource strings and values when progress and log
	 * messages are built.
	 */
	private static final String SP = " ";
	public static final String NEWLINE = "\r\n";
	private static final String PROCESSING_FILE_NAME = "FinalizeInvoices";

	/**
	 * Captured once at construction. The language, locale, current business unit and user profile
	 * are all read from it, so an instance belongs to the session that was current when it was
	 * built.
	 */
	private Session session = AppServer.getCurrentSession();

	/**
	 * Data-access handles for every table this process reads or writes: headers, lines, AR
	 * postings, customer data and item/loss processing. Each is called without a null check, so
	 * each must be set before finalizeInvoices runs.
	 */
	private IPDInvoiceHeader pdInvoiceHeader;
	private IPDInvoiceLine pdInvoiceLine;
	private IPDARTransaction pdARTransaction;
	private IPDARTransactionType pdARTransactionType;
	private IPDARTransactionDetail pdARTransactionDetail;
	private IPDTurnoverGroup pdTurnoverGroup;
	private IPDStatus pdStatus;
	private IPDTaxGroup pdTaxGroup;
	private IPDPlant pdPlant;
	private IPDInvoiceLineType pdInvoiceLineType;
	private IPDCountry pdCountry;
	private IPDCluster pdCluster;
	private IPDInvoiceFrequency pdInvoiceFrequency;
	private IPDCurrency pdCurrency;
	private IPDCustomerActivities pdCustomerActivities;
	private IPDPlantInvoiceLineType pdPlantInvoiceLineType;
	private IPDCustomer pdCustomer;
	private IPDCustomerBillingInfo pdCustomerBillingInfo;
	private IPDRagReason pdRagReason;
	private IPDReasonCode pdReasonCode;
	private IPDUniqueItem pdUniqueItem;
	private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	private IPDUniqueItemFlag pdUniqueItemFlag;
	private IPDNonUniqueItem pdNonUniqueItem;
	private IPDBusinessUnit pdBusinessUnit;
	private IPDClientInvoiceHeader pdClientInvoiceHeader;
	private IPDUniqueItemNonPool pdUniqueItemNonPool;
	private IPDWearerInventory pdWearerInventory;
	private IPDRouteStop pdRouteStop;
	private IPDWeekStatistics pdWeekStatistics;
	private IPDClientContactPerson pdClientContactPerson;
	private IPDClientBillingInfo pdClientBillingInfo;
	private IPDCurrencyExchangeRate pdCurrencyExchangeRate;
	private IPDClient pdClient;
	private IPDInvoiceHeaderCurrency pdInvoiceHeaderCurrency;

	/**
	 * Tax groups handed to updateTurnoverGroupForInvoiceLine. They are first loaded for all
	 * countries only to check turnover group setup, then reloaded for one country whenever the
	 * customer country changes from the previous invoice.
	 */
	private ArrayList taxes = null;
	/**
	 * Tax authorities of the current invoice, reloaded for each invoice when the US tax definition
	 * is active. They take the place of the per-country tax groups.
	 */
	private ArrayList taxAuthoritiesUS = null;
	/**
	 * AR transaction details collected for the invoice being processed, one per turnover group and
	 * business unit pair. The field is reset to null at the start of every invoice and then handed
	 * to the group lists.
	 */
	private ArrayList arDetails = null;
	private boolean hasEXTINVOICESTRALFORS = false;
	private boolean hasEDIFAKTOIO = false;
	private boolean hasInvoicesPerActivity;
	private boolean hasVariableServices;
	private boolean hasTextileControlling;
	private boolean hasBUDGETMGMTINVOICING;
	private boolean isRUS = false;
	/**
	 * Counts finalized invoices and, in a simulation, every simulated invoice. finalizeInvoices
	 * never resets it, so it keeps growing across calls on the same instance.
	 */
	private int numberOfFinalizedInvoices;
	/**
	 * First and last invoice numbers drawn during a run. The first is taken only when the very
	 * first stored invoice of the run receives a new number; if that invoice is rolled back,
	 * firstInvNo stays 0.
	 */
	private long firstInvNo = 0;
	private long lastInvNo = 0;
	/**
	 * Formats the log-file timestamp, so a time of 14:05 ends the name in "_14h05".
	 * SimpleDateFormat keeps internal state, and its only use is inside the synchronized static
	 * createLogFileForInvoice.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
	protected boolean hasSERVICECOSTS = false;
	private boolean hasRAS = false;
	/**
	 * Passed to computeArTransactionDate both when the AR transaction is built and again after the
	 * invoice number is assigned, so both dates follow the same plant rule.
	 */
	private int fillARTransactionDateSysSetting;
	/**
	 * When true, the per-group and per-invoice commits are skipped, so the caller owns the
	 * transaction. Only the overload that takes this flag sets it.
	 */
	private boolean directInvoiceAllServices;
	private boolean hasExportInvoicesSMG;
	/**
	 * A value of 1 marks each processed invoice as shown on the web. Any other value hides it and
	 * stamps the current user and time.
	 */
	private int showInvoicesOnWeb;
	private boolean hasEasyCare;
	/**
	 * With the invoice-currency module, every invoice must have header currency rows. Its AR
	 * transaction then gets an exchange rate and a rate date picked by the two determination
	 * settings below.
	 */
	private boolean hasInvoiceCurrency;
	protected int exchangeRateDetermination;
	protected int exchangeRateDateDetermination;
	/**
	 * Server messages in the session language. resSettlement and resUndExport use the default
	 * locale and supply the settlement and foapal messages.
	 */
	ABSResourceBundle res;
	ABSResourceBundle resSettlement;
	ABSResourceBundle resUndExport;
	/**
	 * Running sum of the amounts of all finalized invoices, including the credit-limit amount when
	 * credit squeeze type 1 posts to AR. It is rounded to plant-currency decimals only for the
	 * final summary.
	 */
	private double totalAmnt = 0.0;
	/**
	 * Session-plant settings. Manual invoice dates are allowed, or invoice dates from an earlier
	 * month are moved to today.
	 */
	private boolean isRestrictInvoiceDateSS;
	private boolean isAllowManualInvoiceDateSS;

	/**
	 * Static, so the value written by the most recent constructor is used by
	 * createLogFileForInvoice for all instances.
	 */
	static int settingLogDestination;

	/**
	 * The constructor sets this logger to INFO, so the debug trace written before AR posting is
	 * dropped unless the level is changed.
	 */
	protected Logger logger = Logger.getLogger(this.getClass());

	/**
	 * Builds the message bundle from the session language in lower case plus the JVM default
	 * country. A language code "DE" with default country "CH" gives locale de_CH.
	 */
	public InvoiceFinalization() throws ServerArchipelException {
		String languageCode = session.getCurrentLanguage().getCode();
		Locale defaultLocale = Locale.getDefault();
		String country = defaultLocale.getCountry();
		languageCode = languageCode.toLowerCase();
		res = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(languageCode, country));
		resSettlement = ABSResourceBundle.getBundle("CompleteSettlement_Res");
		resUndExport = ABSResourceBundle.getBundle("ExportInvoicesToUnd_Res");

		// Reads the log destination from the plant of the session's current business unit, which
		// createLogFileForInvoice uses later.
		InvoiceFinalization.settingLogDestination = ScheduledProcessLogFile
			.getSettingLogDestination(session.getCurrentBusinessUnit().getPlant());
		logger.setLevel(Level.INFO);
	}

	/**
	 * Keeps the caller's changeInvoiceNumber. The call is not from a special order or
	 * lost-customer recording, and printing is on.
	 */
	public ArrayList finalizeInvoices(ProxyCallbackProgressListener proxyPL, ArrayList invoices, long clusterID, long invoiceFrequencyID,
		final long minCustomerNr, final long maxCustomerNr, Date fromDate, boolean changeInvoiceNumber)
		throws ServerArchipelException, Exception {

		return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, fromDate, changeInvoiceNumber,
			false, false, true);
	}

	/**
	 * Always reassigns invoice numbers and takes the print flag from the caller. The call is not
	 * from a special order or lost-customer recording.
	 */
	public ArrayList finalizeInvoices(ProxyCallbackProgressListener proxyPL, ArrayList invoices, long clusterID, long invoiceFrequencyID,
		final long minCustomerNr, final long maxCustomerNr, final boolean printInvoices, Date fromDate)
		throws ServerArchipelException, Exception {

		return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, fromDate, true, false, false,
			printInvoices);
	}

	/**
	 * Adds the date range, client range, external/pay-by and revenue options, with
	 * directInvoiceAllServices off.
	 */
	public ArrayList finalizeInvoices(ProxyCallbackProgressListener proxyPL, ArrayList invoices, long clusterID, long invoiceFrequencyID,
		final long minCustomerNr, final long maxCustomerNr, final boolean printInvoices, Date fromDate, final Date toDate, final boolean pwbCustomers,
		final boolean pwbClients, final long minClientNo, final long maxClientNo, final boolean includeExternalInvoices,
		final boolean includePayByInvoices, BusinessUnit startBusinessUnit, boolean finalizeRevenueInvoices, boolean postRevenueToLedger,
		final boolean fillWeekStatistics) throws ServerArchipelException, Exception {

		return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, printInvoices, fromDate, toDate,
			pwbCustomers, pwbClients, minClientNo, maxClientNo, includeExternalInvoices, includePayByInvoices, startBusinessUnit,
			finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics, false);
	}

	/**
	 * Passes no log file, so the worker creates and closes its own.
	 */
	public ArrayList finalizeInvoices(ProxyCallbackProgressListener proxyPL, ArrayList invoices, long clusterID, long invoiceFrequencyID,
		final long minCustomerNr, final long maxCustomerNr, final boolean printInvoices, Date fromDate, final Date toDate, final boolean pwbCustomers,
		final boolean pwbClients, final long minClientNo, final long maxClientNo, final boolean includeExternalInvoices,
		final boolean includePayByInvoices, BusinessUnit startBusinessUnit, boolean finalizeRevenueInvoices, boolean postRevenueToLedger,
		final boolean fillWeekStatistics, boolean directInvoiceAllServices) throws ServerArchipelException, Exception {

		return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, printInvoices, fromDate, toDate,
			pwbCustomers, pwbClients, minClientNo, maxClientNo, includeExternalInvoices, includePayByInvoices, startBusinessUnit,
			finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics, directInvoiceAllServices, null);
	}

	/**
	 * Stores directInvoiceAllServices on the instance before forwarding, because the worker reads
	 * it only from the field. The run is not a simulation and not from an invoice job, the job id
	 * is -1, and invoice numbers are reassigned.
	 */
	public ArrayList finalizeInvoices(ProxyCallbackProgressListener proxyPL, ArrayList invoices, long clusterID, long invoiceFrequencyID,
		final long minCustomerNr, final long maxCustomerNr, final boolean printInvoices, Date fromDate, final Date toDate, final boolean pwbCustomers,
		final boolean pwbClients, final long minClientNo, final long maxClientNo, final boolean includeExternalInvoices,
		final boolean includePayByInvoices, BusinessUnit startBusinessUnit, boolean finalizeRevenueInvoices, boolean postRevenueToLedger,
		final boolean fillWeekStatistics, boolean directInvoiceAllServices, final ScheduledProcessLogFile logProcessing)
		throws ServerArchipelException, Exception {
		this.directInvoiceAllServices = directInvoiceAllServices;
		return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, fromDate, true, false, false,
			printInvoices, toDate, pwbCustomers, pwbClients, minClientNo, maxClientNo, includeExternalInvoices, includePayByInvoices, false, false, -1,
			startBusinessUnit, finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics, logProcessing);
	}

	/**
	 * The simplest entry point: invoice numbers reassigned, printing on, no special-order or
	 * lost-customer handling.
	 */
	public ArrayList finalizeInvoices(ProxyCallbackProgressListener proxyPL, ArrayList invoices, long clusterID, long invoiceFrequencyID,
		final long minCustomerNr, final long maxCustomerNr, Date fromDate) throws ServerArchipelException, Exception {

		return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, fromDate, true, false, false,
			true);
	}

	/**
	 * Printing is always on; the caller sets the special-order flag, which makes failures throw
	 * instead of only being logged.
	 */
	public ArrayList finalizeInvoices(ProxyCallbackProgressListener proxyPL, ArrayList invoices, long clusterID, long invoiceFrequencyID,
		final long minCustomerNr, final long maxCustomerNr, Date fromDate, boolean changeInvoiceNumber, boolean calledFromSpecialOrder)
		throws ServerArchipelException, IOException {

		return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, fromDate, changeInvoiceNumber,
			calledFromSpecialOrder, false, true);
	}

	/**
	 * Supplies defaults for every extended option. There is no end date, only customer invoices
	 * (no client invoices), no client range, no external or pay-by invoices, and the run is not a
	 * simulation. The business unit is null, so the session one is used, and no revenue, ledger or
	 * week-statistics work is done.
	 */
	public ArrayList finalizeInvoices(ProxyCallbackProgressListener proxyPL, ArrayList invoices, long clusterID, long invoiceFrequencyID,
		final long minCustomerNr, final long maxCustomerNr, Date fromDate, boolean changeInvoiceNumber, boolean calledFromSpecialOrder,
		final boolean calledFromRecordLostCustomer, final boolean printInvoices) throws ServerArchipelException, IOException {

		return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, fromDate, changeInvoiceNumber,
			calledFromSpecialOrder, calledFromRecordLostCustomer, printInvoices, null, true, false, -1, -1, false, false, false, false, -1, null, false,
			false, false);
	}

	/**
	 * No log file is passed in and the call is not from invoice maintenance, so the print and skip
	 * rules apply.
	 */
	public ArrayList finalizeInvoices(ProxyCallbackProgressListener proxyPL, ArrayList invoices, long clusterID, long invoiceFrequencyID,
		final long minCustomerNr, final long maxCustomerNr, Date fromDate, boolean changeInvoiceNumber, boolean calledFromSpecialOrder,
		final boolean calledFromRecordLostCustomer, final boolean printInvoices, final Date toDate, final boolean pwbCustomers,
		final boolean pwbClients, final long minClientNo, final long maxClientNo, final boolean includeExternalInvoices,
		final boolean includePayByInvoices, final boolean simulationJob, final boolean isRunFromInvoiceJob, final long absLogProcessJob_ID,
		BusinessUnit startBusinessUnit, boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean fillWeekStatistics)
		throws ServerArchipelException, IOException {

		return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, fromDate, changeInvoiceNumber,
			calledFromSpecialOrder, calledFromRecordLostCustomer, printInvoices, toDate, pwbCustomers, pwbClients, minClientNo, maxClientNo,
			includeExternalInvoices, includePayByInvoices, simulationJob, isRunFromInvoiceJob, absLogProcessJob_ID, startBusinessUnit,
			finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics, null, false);
	}

	/**
	 * Same as the previous overload but with the invoice-maintenance flag from the caller, which
	 * forces the print date to null and turns off the skip rules.
	 */
	public ArrayList finalizeInvoices(ProxyCallbackProgressListener proxyPL, ArrayList invoices, final long clusterID, final long invoiceFrequencyID,
		final long minCustomerNr, final long maxCustomerNr, Date fromDate, final boolean changeInvoiceNumber, final boolean calledFromSpecialOrder,
		final boolean calledFromRecordLostCustomer, final boolean printInvoices, final Date toDate, final boolean pwbCustomers, final boolean pwbClients,
		final long minClientNo, final long maxClientNo, final boolean includeExternalInvoices, final boolean includePayByInvoices,
		final boolean simulationJob, final boolean isRunFromInvoiceJob, final long absLogProcessJob_ID, BusinessUnit startBusinessUnit,
		boolean finalizeRevenueInvoices, boolean postRevenueToLedger, final boolean fillWeekStatistics,
		final boolean fromMaintainInvoices) throws ServerArchipelException,
		IOException {

		return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, fromDate, changeInvoiceNumber,
			calledFromSpecialOrder, calledFromRecordLostCustomer, printInvoices, toDate, pwbCustomers, pwbClients, minClientNo, maxClientNo,
			includeExternalInvoices, includePayByInvoices, simulationJob, isRunFromInvoiceJob, absLogProcessJob_ID, startBusinessUnit,
			finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics, null, fromMaintainInvoices);
	}

	/**
	 * Takes a caller-owned log file. The worker then neither writes the closing summary nor closes
	 * it.
	 */
	public ArrayList finalizeInvoices(ProxyCallbackProgressListener proxyPL, ArrayList invoices, final long clusterID, final long invoiceFrequencyID,
		final long minCustomerNr, final long maxCustomerNr, Date fromDate, final boolean changeInvoiceNumber, final boolean calledFromSpecialOrder,
		final boolean calledFromRecordLostCustomer, final boolean printInvoices, final Date toDate, final boolean pwbCustomers, final boolean pwbClients,
		final long minClientNo, final long maxClientNo, final boolean includeExternalInvoices, final boolean includePayByInvoices,
		final boolean simulationJob, final boolean isRunFromInvoiceJob, final long absLogProcessJob_ID, BusinessUnit startBusinessUnit,
		boolean finalizeRevenueInvoices, boolean postRevenueToLedger, final boolean fillWeekStatistics,
		final ScheduledProcessLogFile logProcessingDirect) throws ServerArchipelException, IOException {

		return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, fromDate, changeInvoiceNumber,
			calledFromSpecialOrder, calledFromRecordLostCustomer, printInvoices, toDate, pwbCustomers, pwbClients, minClientNo, maxClientNo,
			includeExternalInvoices, includePayByInvoices, simulationJob, isRunFromInvoiceJob, absLogProcessJob_ID, startBusinessUnit,
			finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics, logProcessingDirect, false);
	}

	/**
	 * Returns the printable headers of the finalized invoices, or null on early abort, an empty
	 * list or no returned invoice. Each split-up group is committed on its own unless the call
	 * comes from lost-customer recording or directInvoiceAllServices is set. A failing invoice is
	 * logged and skipped; only calledFromSpecialOrder turns a failure into an exception.
	 */
	public ArrayList finalizeInvoices(ProxyCallbackProgressListener proxyPL, ArrayList invoices, final long clusterID, final long invoiceFrequencyID,
		final long minCustomerNr, final long maxCustomerNr, Date fromDate, final boolean changeInvoiceNumber, final boolean calledFromSpecialOrder,
		final boolean calledFromRecordLostCustomer, final boolean printInvoices, final Date toDate, final boolean pwbCustomers, final boolean pwbClients,
		final long minClientNo, final long maxClientNo, final boolean includeExternalInvoices, final boolean includePayByInvoices,
		final boolean simulationJob, final boolean isRunFromInvoiceJob, final long absLogProcessJob_ID, BusinessUnit startBusinessUnit,
		boolean finalizeRevenueInvoices, boolean postRevenueToLedger, final boolean fillWeekStatistics,
		final ScheduledProcessLogFile logProcessingDirect, final boolean fromMaintainInvoices) throws ServerArchipelException, IOException {

		// if business unit not specified, get the user business unit
		if (startBusinessUnit == null) {
			startBusinessUnit = session.getCurrentBusinessUnit();
		}

		ArrayList plantInvoiceLineTypes = null;
		try {
			// Each module lookup that fails is logged and treated as module absent, so
			// finalization goes on with that feature off.
			hasEXTINVOICESTRALFORS = AppServer.getInstance().hasModule(
				startBusinessUnit.getPlant().getCode(), "EXTINVOICESTRALFORS");
		} catch (Exception ex) {
			hasEXTINVOICESTRALFORS = false;
			ExceptionHandlerServer.handleWithLogOnly(ex,
				"Fail to check EXTINVOICESTRALFORS module");
		}
		try {
			hasEDIFAKTOIO = AppServer.getInstance().hasModule(startBusinessUnit.getPlant().getCode(),
				"EDIFAKTOIO");
		} catch (Exception ex) {
			hasEDIFAKTOIO = false;
			ExceptionHandlerServer.handleWithLogOnly(ex,
				"Fail to check EDIFAKTOIO module");
		}
		try {
			hasInvoicesPerActivity = AppServer.getInstance().hasModule(startBusinessUnit.getPlant().getCode(),
				"INVOICEPERACTIVITY");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
				"Fail to check INVOICEPERACTIVITY module!");
		}
		try {
			hasVariableServices = AppServer.getInstance().hasModule(startBusinessUnit.getPlant().getCode(),
				"VARIABLESERVICES");
		} catch (Exception ex) {
			hasVariableServices = false;
			ExceptionHandlerServer.handleWithLogOnly(ex,
				"Fail to check VARIABLESERVICES module!");
		}

		try {
			hasTextileControlling = AppServer.getInstance().hasModule(startBusinessUnit.getPlant().getCode(),
				"TEXTILECONTROLLING");
		} catch (Exception ex) {
			hasTextileControlling = false;
			ExceptionHandlerServer.handleWithLogOnly(ex,
				"Fail to check  TEXTILECONTROLLING module!");

		}

		try {
			hasBUDGETMGMTINVOICING = AppServer.getInstance().hasModule(
				startBusinessUnit.getPlant().getCode(), "BUDGETMGMTINVOICING");
		} catch (Exception ex) {
			hasBUDGETMGMTINVOICING = false;
			ExceptionHandlerServer.handleWithLogOnly(ex,
				"Fail to check  BUDGETMGMTINVOICING module!");
		}
		// Budget-management invoicing reuses the textile-controlling path, so either module turns
		// on the subtype handling for line type 31.
		hasTextileControlling = hasTextileControlling || hasBUDGETMGMTINVOICING;
		// The company short name is matched against the RUS customer code without regard to case.
		// A match adds the invoice-number reference step at storing time.
		isRUS = CustomerCode.RUS.getCode().equalsIgnoreCase(
			AppServer.getInstance().getCompanyShortName());

		try {
			hasSERVICECOSTS = AppServer.getInstance().hasModule(startBusinessUnit.getPlant().getCode(),
				"SERVICECOSTS");
		} catch (Exception ex) {
			hasSERVICECOSTS = false;
			ExceptionHandlerServer.handleWithLogOnly(ex,
				"Fail to check SERVICECOSTS module!");
		}
		try {
			hasRAS = AppServer.getInstance().hasModule(startBusinessUnit.getPlant().getCode(),
				"RAS");
		} catch (Exception ex) {
			hasRAS = false;
			ExceptionHandlerServer.handleWithLogOnly(ex,
				"Fail to check RAS module!");
		}
		hasExportInvoicesSMG = false;
		try {
			hasExportInvoicesSMG = AppServer.getInstance().hasModule(startBusinessUnit.getPlant().getCode(),
				"EXPORTINVOICESSMG");
		} catch (Exception ex) {
			hasExportInvoicesSMG = false;
			ExceptionHandlerServer.handleWithLogOnly(ex,
				"Fail to check EXPORTINVOICESSMG module!");
		}
		// SHOWINVOICESONWEB and the checks after it read the plant of the session's current
		// business unit, not startBusinessUnit, so the two can differ when another business unit
		// is passed in.
		try {
			showInvoicesOnWeb = AppServer.getInstance().getIntSettingValue(
				session.getCurrentBusinessUnit().getPlant(), "SHOWINVOICESONWEB");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			showInvoicesOnWeb = 0;
		}

		hasEasyCare = false;
		try {
			hasEasyCare = AppServer.getInstance().hasModule(
				session.getCurrentBusinessUnit().getPlant().getCode(),
				"EASYCARE");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, "Cannot check module EASYCARE");
		}

		// One try block covers five values. A failure part way leaves the remaining fields at
		// their previous values, which on a new instance are false and 0.
		try {
			hasInvoiceCurrency = AppServer.getInstance().hasModule(
				session.getCurrentBusinessUnit().getPlant().getCode(),
				"INVOICECURRENCY");
			exchangeRateDetermination = AppServer.getInstance().getIntSettingValue(
				session.getCurrentBusinessUnit().getPlant(), "EXCHANGERATEDETERMINATION");
			exchangeRateDateDetermination = AppServer.getInstance().getIntSettingValue(
				session.getCurrentBusinessUnit().getPlant(), "EXCHRATEDATEDETERMINATION");
			isAllowManualInvoiceDateSS = AppServer.getInstance().getBooleanSettingValue(
				session.getCurrentBusinessUnit().getPlant(), "ALLOWMANUALINVOICEDATE");
			isRestrictInvoiceDateSS = AppServer.getInstance().getBooleanSettingValue(
				session.getCurrentBusinessUnit().getPlant(), "RESTRICTINVOICEDATE");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
		}

		String msg = null;

		ScheduledProcessLogFile logProcessing = null;
		// A log file is created only when the caller passed none. Only such a self-made log is
		// closed and gets the summary lines at the end.
		if (logProcessingDirect == null) {
			logProcessing = createLogFileForInvoice((finalizeRevenueInvoices ? "FinalizeInvoicesForRevenue" : "FinalizeInvoices"),
				absLogProcessJob_ID);
		} else {
			logProcessing = logProcessingDirect;
		}

		// used only if HasVARIABLESERVICES
		ArrayList invoiceLineSubTypesRepair = null;

		// used only if HasTEXTILECONTROLLING
		ArrayList invoiceLineSubTypesBudget = null;

		// used only if HasSERVICECOSTS
		ArrayList invoiceLineSubTypesServiceCosts = null;

		// The loss subtypes are loaded on every run because the loss map is always passed for
		// general line types. Emblem subtypes are also always loaded.
		ArrayList invoiceLineSubTypesLoss = null;

		ArrayList<InvoiceLineSubType> invoiceLineSubTypesEmblem = null;

		try {
			SelectionCriteria sc = new SelectionCriteria();
			// Restricts plant invoice line types to the start plant. At least one must exist; if
			// none does, the run ends before any invoice is touched.
			sc.addCondition("plant", 1, Long.valueOf(startBusinessUnit.getPlant().getID()), 9);
			plantInvoiceLineTypes = pdPlantInvoiceLineType.getCollection(sc);
			if (plantInvoiceLineTypes == null || plantInvoiceLineTypes.size() == 0) {
				showMessage(proxyPL, logProcessing, res.getString("msgNo_invoice_line"), true);
				return null;
			}
			// A simulation takes no locks. Elements may be InvoiceHeader objects or Long IDs. When
			// at least one header is present, only the collected header IDs are locked; otherwise
			// the list itself, holding IDs, is passed.
			if (!simulationJob) {
				// lock by IDs if the collection holds invoice headers
				ArrayList invoicesIDs = new ArrayList();
				for (Object ih : invoices) {
					if (ih instanceof InvoiceHeader) {
						invoicesIDs.add(((InvoiceHeader) ih).getID());
					}
				}
				if (invoicesIDs.size() > 0) {
					pdInvoiceHeader.lockInvoiceHeaders(invoicesIDs);
				} else {
					pdInvoiceHeader.lockInvoiceHeaders(invoices);
				}
			}
		} catch (Exception e) {
			showMessage(proxyPL, logProcessing, res.getString("msgError_getting_invoice"), true);
			showMessage(proxyPL, logProcessing, res.getString("msgError") + SP + e.getMessage(), true);
			ExceptionHandlerServer.handle(e, res.getString("msgFinalization_Invoices"),
				res.getString("msgError_getting_invoice"), false, true);
			return null;
		}

		if (invoices != null && invoices.size() > 0) {
			if (proxyPL != null) {
				// The bar gets one unit per list element and is advanced at the top of each pass,
				// including invoices later skipped or failed.
				proxyPL.setNoOfSubunitsBar(invoices.size());
			}
			msg = res.getString("msgInvoice_Business_Unit") + SP + startBusinessUnit.getCode() + SP + startBusinessUnit.getDescription();
			showMessage(proxyPL, logProcessing, msg, false);
			if (clusterID > 0) {
				Cluster cluster = new Cluster(clusterID);
				pdCluster.loadInfo(cluster);
				msg = res.getString("msgCluster") + SP + cluster.getCode() + SP + cluster.getDescription();
				showMessage(proxyPL, logProcessing, msg, false);
			}
			if (invoiceFrequencyID > 0) {
				InvoiceFrequency invoiceFrequency = new InvoiceFrequency(invoiceFrequencyID);
				pdInvoiceFrequency.loadInfo(invoiceFrequency);
				msg = res.getString("msgInvoice_frequency") + SP + invoiceFrequency.getInvoiceFrequencyNumber() + SP
					+ (invoiceFrequency.getDescription(session.getCurrentLanguage()) == null ? null : invoiceFrequency.getDescription(session
						.getCurrentLanguage()).getDescription());
				showMessage(proxyPL, logProcessing, msg, false);
			}
			if (pwbCustomers) {
				// A negative minimum customer number means no customer range was given, so only
				// the kind of invoice is reported.
				if (minCustomerNr >= 0) {
					msg = res.getString("msgCustomerInv") + ": " + res.getString("msgFrom_customer") + SP + minCustomerNr + SP
						+ res.getString("msgto") + SP + maxCustomerNr;
					showMessage(proxyPL, logProcessing, msg, false);
				} else {
					msg = res.getString("msgCustomerInv");
					showMessage(proxyPL, logProcessing, msg, false);
				}
			}

			if (pwbClients) {
				if (minCustomerNr >= 0) {
					msg = res.getString("msgClientInv") + ": " + res.getString("msgFrom_customer") + SP
						+ minCustomerNr + SP + res.getString("msgto") + SP + maxCustomerNr;
					showMessage(proxyPL, logProcessing, msg, false);
					if (minClientNo >= 0) {
						msg = res.getString("msgFrom_client") + SP
							+ minClientNo + SP + res.getString("msgto") + SP + maxClientNo;
						showMessage(proxyPL, logProcessing, msg, false);
					}
				} else {
					msg = res.getString("msgClientInv");
					showMessage(proxyPL, logProcessing, msg, false);
				}
			}

			// With an end date the full range is reported; without one only the start date is
			// used.
			if (toDate == null) {
				if (fromDate != null) {
					msg = res.getString("msgInvoice_date") + SP + fromDate;
				}
			} else {
				msg = res.getString("msgFromInvoice_date") + SP + fromDate + SP + res.getString("msgToInvoice_date") + SP + toDate;
			}
			showMessage(proxyPL, logProcessing, msg, false);

			// Chooses between per-country tax groups and per-invoice tax authorities for turnover
			// group lookup. A failure aborts the run, closing the log first if it was created
			// here.
			boolean isTaxDefinitionUS = false;
			try {
				isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(session);
			} catch (Exception e1) {
				showMessage(proxyPL, logProcessing, res.getString("msgError_getting_TAXDEFINITION"), true);
				if (logProcessingDirect == null) {
					closeLog(logProcessing);
				}
				ExceptionHandlerServer.handle(e1, res.getString("msgFinalization_Invoices"),
					res.getString("msgError_getting_TAXDEFINITION"), false, true);
				return null;
			}
			// The export module flag is used after each invoice is finalized; a failed lookup is
			// handled and leaves it off.
			boolean hasAxaptaDK = false;
			try {
				hasAxaptaDK = AppServer.getInstance().hasModule(
					startBusinessUnit.getPlant().getCode(), "AXAPTADK");
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
			// Picks the PDF rule used when storing invoices: 0, 1 or 2 select the send-by cases in
			// the switch, and any other value adds no PDF. A failure falls back to 0 and the run
			// goes on.
			int createPDFInvoice = 0;
			try {
				createPDFInvoice = AppServer.getInstance().getIntSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "CREATEPDFINVOICE");
			} catch (Exception e1) {
				createPDFInvoice = 0;
				showMessage(proxyPL, logProcessing, res.getString("msgError_getting_CREATEPDFINVOICE"), true);
				if (logProcessingDirect == null) {
					closeLog(logProcessing);
				}
				ExceptionHandlerServer.handle(e1, res.getString("msgFinalization_Invoices"),
					res.getString("msgError_getting_CREATEPDFINVOICE"), false, true);
			}
			int createInvoicePDFToEmail = 0;
			try {
				createInvoicePDFToEmail = AppServer.getInstance().getIntSettingValue(
					session.getCurrentBusinessUnit().getPlant(), "CREATEINVOICEPDFEMAIL");
			} catch (Exception e1) {
				createInvoicePDFToEmail = 0;
				showMessage(proxyPL, logProcessing, res.getString("msgError_getting_CREATEINVOICEPDFTOEMAIL"), true);
				if (logProcessingDirect == null) {
					closeLog(logProcessing);
				}
				ExceptionHandlerServer.handle(e1, res.getString("msgFinalization_Invoices"),
					res.getString("msgError_getting_CREATEINVOICEPDFTOEMAIL"), false, true);
			}

			// check if we are using turnover groups
			boolean isUseTurnoverGroup = false;
			try {
				isUseTurnoverGroup = AppServer.getInstance().getBooleanSettingValue(startBusinessUnit.getPlant(), "USETURNOVERGROUP");
			} catch (Exception e1) {
				showMessage(proxyPL, logProcessing, res.getString("msgError_getting_USETURNOVERGROUP"), true);
				if (logProcessingDirect == null) {
					closeLog(logProcessing);
				}
				ExceptionHandlerServer.handle(e1, res.getString("msgFinalization_Invoices"),
					res.getString("msgError_getting_USETURNOVERGROUP"), false, true);
				return null;
			}
			// check if we should delete 0 amount invoice lines
			boolean deleteZeroInvoiceLine = false;
			try {
				// Zero-amount lines are deleted only when the setting is exactly 2; a value of 1
				// keeps them.
				deleteZeroInvoiceLine = AppServer.getInstance().getIntSettingValue(
					startBusinessUnit.getPlant(), "ZEROAMOUNTINVOICELINES") == 2;
			} catch (Exception ex) {
				showMessage(proxyPL, logProcessing, res.getString("msgError_getting_ZEROAMOUNTINVOICELINES"), true);
				if (logProcessingDirect == null) {
					closeLog(logProcessing);
				}
				ExceptionHandlerServer.handle(ex, res.getString("msgFinalization_Invoices"),
					res.getString("msgError_getting_ZEROAMOUNTINVOICELINES"), false, true);
				return null;
			}
			// Credit squeeze to AR with type 1 adds the credit-limit amount to the AR amount,
			// posts it as a detail on the plant credit-squeeze turnover group and adds it to the
			// reported total.
			boolean isCreditSqueezeToAR = false;
			try {
				isCreditSqueezeToAR = AppServer.getInstance().getBooleanSettingValue(
					startBusinessUnit.getPlant(), "CREDITSQUEEZETOAR");
			} catch (Exception ex) {
				showMessage(proxyPL, logProcessing, res.getString("msgError_getting_CREDITSQUEEZETOAR"), true);
				if (logProcessingDirect == null) {
					closeLog(logProcessing);
				}
				ExceptionHandlerServer.handle(ex, res.getString("msgFinalization_Invoices"),
					res.getString("msgError_getting_CREDITSQUEEZETOAR"), false, true);
				return null;
			}

			int creditSqueezeType = 0;
			try {
				creditSqueezeType = AppServer.getInstance().getIntSettingValue(startBusinessUnit.getPlant(),
					"CREDITSQUEEZETYPE");
			} catch (Exception e1) {
				creditSqueezeType = 0;
				showMessage(proxyPL, logProcessing, res.getString("msgError_getting_CREDITSQUEEZETYPE"), true);
				ExceptionHandlerServer.handle(e1, res.getString("msgFinalization_Invoices"),
					res.getString("msgError_getting_CREDITSQUEEZETYPE"), false, true);
			}

			int acceptGiroFormat = 0;
			try {
				acceptGiroFormat = AppServer.getInstance().getIntSettingValue(startBusinessUnit.getPlant(), "ACCEPTGIROFORMAT");
			} catch (Exception e1) {
				acceptGiroFormat = 0;
				showMessage(proxyPL, logProcessing, res.getString("msgError_getting_ACCEPTGIROFORMAT"), true);
				ExceptionHandlerServer.handle(e1, res.getString("msgFinalization_Invoices"),
					res.getString("msgError_getting_ACCEPTGIROFORMAT"), false, true);
			}

			// A positive value requires a plant rounding turnover group when turnover groups are
			// used, and posts each invoice's rounding amount as an extra AR detail.
			int roundTotalAmntInvoice = 0;
			try {
				roundTotalAmntInvoice = AppServer.getInstance().getIntSettingValue(startBusinessUnit.getPlant(), "ROUNDTOTALINVOICEAMNT");
			} catch (Exception e) {
				showMessage(proxyPL, logProcessing, res.getString("msgError_getting_ROUNDTOTALAMNTINVOICE"), true);
				if (logProcessingDirect == null) {
					closeLog(logProcessing);
				}
				ExceptionHandlerServer.handle(e, res.getString("msgFinalization_Invoices"),
					res.getString("msgError_getting_ROUNDTOTALAMNTINVOICE"), false, true);
				return null;
			}

			// When true, zero-total invoices and invoices without lines pass the checks;
			// zero-total invoices then get invoice number 0 and no AR posting.
			boolean bFinalizeZeroAmount = false;
			try {
				bFinalizeZeroAmount = AppServer.getInstance().getBooleanSettingValue(startBusinessUnit.getPlant(), "FINALIZEZEROAMTINVOICES");
			} catch (Exception ex) {
				showMessage(proxyPL, logProcessing, res.getString("msgError_getting_FINALIZEZEROAMOUNTINVOICES"), true);
				if (logProcessingDirect == null) {
					closeLog(logProcessing);
				}
				ExceptionHandlerServer.handle(ex, res.getString("msgFinalization_Invoices"),
					res.getString("msgError_getting_ROUNDTOTALAMNTINVOICE"), false, true);
			}

			boolean bAllowManualInvDate = false;
			try {
				bAllowManualInvDate = AppServer.getInstance().getBooleanSettingValue(startBusinessUnit.getPlant(), "ALLOWMANUALINVOICEDATE");
			} catch (Exception ex) {
				showMessage(proxyPL, logProcessing, res.getString("msgError_getting_ALLOWMANUALINVOICEDATE"), true);
				if (logProcessingDirect == null) {
					closeLog(logProcessing);
				}
				ExceptionHandlerServer.handle(ex, res.getString("msgFinalization_Invoices"),
					res.getString("msgError_getting_ALLOWMANUALINVOICEDATE"), false, true);
			}

			try {
				fillARTransactionDateSysSetting = AppServer.getInstance().getIntSettingValue(
					startBusinessUnit.getPlant(), "FILLARTRANSACTIONDATE");
			} catch (Exception ex) {
				fillARTransactionDateSysSetting = 0;
				showMessage(proxyPL, logProcessing, res.getString("msgError_getting_system")
					+ SP + "FILLARTRANSACTIONDATE", true);
				if (logProcessingDirect == null) {
					closeLog(logProcessing);
				}
				ExceptionHandlerServer.handle(ex, res.getString("msgFinalization_Invoices"),
					res.getString("msgError_getting_system") + SP + "FILLARTRANSACTIONDATE", false, true);
			}

			// For this company short name the customer and finishing-method foapal codes are
			// checked in real runs.
			boolean isUND = AppServer.getInstance().getCompanyShortName().equalsIgnoreCase("UND");
			// check foapal code
			String foapalValidation = null;
			try {
				// When the setting equals a string of two backslashes, both foapal checks are
				// skipped.
				foapalValidation = AppServer.getInstance().getStringSettingValue(startBusinessUnit.getPlant(), "FOAPALVALIDATION");
			} catch (Exception ex) {
				showMessage(proxyPL, logProcessing, res.getString("msgError_getting_FOAPALVALIDATION"), true);
				if (logProcessingDirect == null) {
					closeLog(logProcessing);
				}
				ExceptionHandlerServer.handle(ex, res.getString("msgFinalization_Invoices"),
					res.getString("msgError_getting_ALLOWMANUALINVOICEDATE"), false, true);
			}
			int foapalValidationResponse = 0;
			try {
				foapalValidationResponse = AppServer.getInstance().getIntSettingValue(startBusinessUnit.getPlant(),
					"FOAPALVALIDATIONRESPONSE");
			} catch (Exception ex) {
				showMessage(proxyPL, logProcessing, res.getString("msgError_getting_FOAPALVALIDATIONRESPONSE"), true);
				if (logProcessingDirect == null) {
					closeLog(logProcessing);
				}
				ExceptionHandlerServer.handle(ex, res.getString("msgFinalization_Invoices"),
					res.getString("msgError_getting_FOAPALVALIDATIONRESPONSE"), false, true);
			}

			// Loss lines of invoices whose status matches this ID are not processed during
			// finalization.
			long statusCancelledInvoiceID = AppServer.getInstance().getStatusID("IN", "3", session.getLocale());
			int weeksWarnLossCharge = 0;
			int processLossInSettlement = 0;
			int weeksLossGracePeriod = 0;
			Flag lossFlag = null;
			// These loss settings are read without a try block, so a failure here leaves the
			// method as an exception. weeksWarnLossCharge moves processing dates back: 4 weeks
			// gives 28 days before the invoice date.
			weeksWarnLossCharge = AppServer.getInstance().getIntSettingValue(
				startBusinessUnit.getPlant(), "WEEKSWARNLOSSCHARGE");
			processLossInSettlement = AppServer.getInstance().getIntSettingValue(
				startBusinessUnit.getPlant(), "PROCESSLOSSINSETTLEMENT");
			weeksLossGracePeriod = AppServer.getInstance().getIntSettingValue(
				startBusinessUnit.getPlant(), "WEEKSLOSSGRACEPERIOD");
			// The plant ID is -1 when the session has no business unit or plant. A null flag means
			// grace-period items are made COG without a flag.
			lossFlag = AppServer.getInstance().getAutoFlag(
				14,
				(session != null) && (session.getCurrentBusinessUnit() != null)
					&& (session.getCurrentBusinessUnit().getPlant() != null) ? session
					.getCurrentBusinessUnit().getPlant().getID() : -1);

			// Wearer inventory IDs collected for the current invoice. They are cleared at the
			// start of every invoice and processed after its lines.
			ArrayList wiLinesForRagInBatchOrMakeCOG = new ArrayList();
			ArrayList wiLinesForMakeCOGGracePeriod = new ArrayList();
			ArrayList wiLinesForMakeCOGGracePeriodInactivateWearerInventory = new ArrayList();
			ReasonCode reasonCodeProcessLostItems = null;
			// The first reason code marked for processing lost items is used. Its residual-value
			// charging is switched off on the loaded object, so lost items processed here are not
			// charged residual value.
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("processlostitems", 1, "Y", 9);
			ArrayList list = pdReasonCode.getCollection(sc);
			if (list != null && list.size() > 0) {
				reasonCodeProcessLostItems = (ReasonCode) list.get(0);
				reasonCodeProcessLostItems.setChargeResidualValue(false);
			}

			// Same rule for the rag reason. Rag processing throws when none is found, which fails
			// that invoice.
			RagReason ragReasonProcessLostItems = null;
			sc.resetConditions();
			sc.addCondition("PROCESSLOSTITEMS", 1, "Y", 9);
			list = pdRagReason.getCollection(sc);
			if (list != null && list.size() > 0) {
				ragReasonProcessLostItems = (RagReason) list.get(0);
				ragReasonProcessLostItems.setChargeResidualValue(false);
			}

			// Loaded once and assigned to every invoice that is stored.
			Status statusFinal = new Status();
			statusFinal.setStatusType("IN");
			statusFinal.setCode("2"); // invoice finalized
			pdStatus.loadByUniqueIndex(statusFinal);

			// get ARTransactionType
			ARTransactionType arTransactionType = (ARTransactionType) pdARTransactionType.getARTransactionType("D", 1);

			// In case we are using turnover groups, preload as many information
			// as possible
			TurnoverGroup tgCreditSqueeze = null;
			TurnoverGroup tgRoundInvoiceAmnt = null;
			// turnover groups indexed by invoice line type
			TurnoverGroup[] turnoverGroups = new TurnoverGroup[35];
			// used only if HasVARIABLESERVICES
			TurnoverGroup[] turnoverGroupsPerSubtypesRepair = null;
			// used only if HasTEXTILECONTROLLING
			TurnoverGroup[] turnoverGroupsPerSubtypesBudget = null;
			// used only if HasSERVICECOSTS
			TurnoverGroup[] turnoverGroupsPerSubtypesServiceCosts = null;
			HashMap turnoverGroupsPerSubtypesLoss = null;
			HashMap<Long,TurnoverGroup> turnoverGroupsPerSubtypesEmblem = null;

			// The subtype value is used directly as an array index. Repair subtypes must be below
			// 10, budget subtypes must be 0 and service-cost subtypes below 6. A failed load is
			// only reported, and the array stays empty.
			if (hasVariableServices) {
				try {
					// repair
					invoiceLineSubTypesRepair = pdInvoiceLineType
						.getInvoiceLineSubtypePerType(6L);
				} catch (Exception e) {
					showMessage(proxyPL, logProcessing, res.getString("msgError") + SP
						+ e.getMessage(), true);
				}
				turnoverGroupsPerSubtypesRepair = new TurnoverGroup[10];
			}

			if (hasTextileControlling) {
				try {
					invoiceLineSubTypesBudget = pdInvoiceLineType
						.getInvoiceLineSubtypePerType(31L);
				} catch (Exception e) {
					showMessage(proxyPL, logProcessing, res.getString("msgError") + SP
						+ e.getMessage(), true);
				}
				turnoverGroupsPerSubtypesBudget = new TurnoverGroup[1];
			}
			// SERVICECOSTS
			if (hasSERVICECOSTS) {
				try {
					invoiceLineSubTypesServiceCosts = pdInvoiceLineType
						.getInvoiceLineSubtypePerType(28L);
				} catch (Exception e) {
					showMessage(proxyPL, logProcessing, res.getString("msgError") + SP
						+ e.getMessage(), true);
				}
				turnoverGroupsPerSubtypesServiceCosts = new TurnoverGroup[6];
			}

			// loss
			try {
				invoiceLineSubTypesLoss = pdInvoiceLineType
					.getInvoiceLineSubtypePerType(9L);
			} catch (Exception e) {
				showMessage(proxyPL, logProcessing, res.getString("msgError") + SP
					+ e.getMessage(), true);
			}
			// Loss and emblem subtypes are kept in maps keyed by subtype, so their values have no
			// range limit.
			turnoverGroupsPerSubtypesLoss = new HashMap();

			// prepared emblem
			try {
				invoiceLineSubTypesEmblem = pdInvoiceLineType
					.getInvoiceLineSubtypePerType(12L);
			} catch (Exception e) {
				showMessage(proxyPL, logProcessing, res.getString("msgError") + SP
					+ e.getMessage(), true);
			}
			turnoverGroupsPerSubtypesEmblem = new HashMap<Long,TurnoverGroup>();

			Plant plant = startBusinessUnit.getPlant();
			// Loads the plant so its credit-squeeze and rounding turnover groups can be read.
			pdPlant.loadInfo(plant);
			if (isUseTurnoverGroup) {

				// Check the consistency of the data and copy the
				// plantInvoiceLineTypes TurnoverGroups into an array
				if (!isTaxDefinitionUS) {

					taxes = pdTaxGroup.loadTaxGroupsForAllCountries();
					if (taxes == null || taxes.size() == 0) {
						msg = res.getString("msgNo_tax_group_found");
						showMessage(proxyPL, logProcessing, msg, true);
						if (logProcessingDirect == null) {
							closeLog(logProcessing);
						}
						return null;
					}
					Iterator itt = taxes.iterator();
					TaxGroup tg = null;
					while (itt.hasNext()) {
						tg = (TaxGroup) itt.next();

						if (tg.getTurnoverGroup() == null
							&& tg.getNotAllocatableTurnoverGroup() == null) {
							msg = res.getString("msgTurnover_group_for") + SP + tg.getCode() + ", "
								+ res.getString("msgTurnover_group_for_country") + SP
								+ tg.getCountry().getCode() + SP + res.getString("msgis_not_defined");
							showMessage(proxyPL, logProcessing, msg, true);
							msg = res.getString("msgTurnover_group_for1") + SP + tg.getCode()
								+ ", " + res.getString("msgTurnover_group_for_country") + SP
								+ tg.getCountry().getCode() + SP + res.getString("msgis_not_defined");
							showMessage(proxyPL, logProcessing, msg, true);
							if (logProcessingDirect == null) {
								closeLog(logProcessing);
							}
							return null;
						} else if (tg.getTurnoverGroup() != null
							&& tg.getNotAllocatableTurnoverGroup() == null) {
							msg = res.getString("msgTurnover_group_for1") + SP + tg.getCode()
								+ SP + res.getString("msgis_not_defined1");
							showMessage(proxyPL, logProcessing, msg, false);
						}
					}
				}

				if (isCreditSqueezeToAR && creditSqueezeType == 1) {
					tgCreditSqueeze = plant.getCreditSqueezeTurnoverGroup();
					if (tgCreditSqueeze == null) {
						msg = res.getString("msgTurnover_group_forCreditSqueeze");
						showMessage(proxyPL, logProcessing, msg, true);
						if (logProcessingDirect == null) {
							closeLog(logProcessing);
						}
						return null;
					}
				}
				// round total amount
				if (roundTotalAmntInvoice > 0) {
					tgRoundInvoiceAmnt = plant.getRoundAmntTurnoverGroup();
					if (tgRoundInvoiceAmnt == null) {
						msg = res.getString("msgTurnover_group_forRoundInvAmnt");
						showMessage(proxyPL, logProcessing, msg, true);
						if (logProcessingDirect == null) {
							closeLog(logProcessing);
						}
						return null;
					}
				}

				// Only line types configured for the plant get a turnover group; other slots stay
				// null for the line lookup to handle.
				Arrays.fill(turnoverGroups, null);
				for (Object pilt : plantInvoiceLineTypes) {
					turnoverGroups[((PlantInvoiceLineType) pilt).getInvoiceLineType().getType()] = ((PlantInvoiceLineType) pilt).getInvoiceLineType()
						.getTurnoverGroup();
				}

				if (hasVariableServices && turnoverGroupsPerSubtypesRepair != null) {
					for (int i = 0; i < turnoverGroupsPerSubtypesRepair.length; i++) {
						turnoverGroupsPerSubtypesRepair[i] = null;
					}
					Iterator ilsubtypeit = invoiceLineSubTypesRepair.iterator();
					while (ilsubtypeit.hasNext()) {
						InvoiceLineSubType ilsubtype = (InvoiceLineSubType) ilsubtypeit
							.next();
						turnoverGroupsPerSubtypesRepair[(int) ilsubtype
							.getSubtype()] = ilsubtype.getTurnoverGroup();
					}
				}

				if (hasTextileControlling && turnoverGroupsPerSubtypesBudget != null) {
					for (int i = 0; i < turnoverGroupsPerSubtypesBudget.length; i++) {
						turnoverGroupsPerSubtypesBudget[i] = null;
					}
					Iterator ilsubtypeit = invoiceLineSubTypesBudget.iterator();
					while (ilsubtypeit.hasNext()) {
						InvoiceLineSubType ilsubtype = (InvoiceLineSubType) ilsubtypeit.next();
						turnoverGroupsPerSubtypesBudget[(int) ilsubtype.getSubtype()] = ilsubtype.getTurnoverGroup();
					}
				}

				// SERVICECOSTS
				if (hasSERVICECOSTS && turnoverGroupsPerSubtypesServiceCosts != null) {
					for (int i = 0; i < turnoverGroupsPerSubtypesServiceCosts.length; i++) {
						turnoverGroupsPerSubtypesServiceCosts[i] = null;
					}
					Iterator ilsubtypeit = invoiceLineSubTypesServiceCosts.iterator();
					while (ilsubtypeit.hasNext()) {
						InvoiceLineSubType ilsubtype = (InvoiceLineSubType) ilsubtypeit
							.next();
						turnoverGroupsPerSubtypesServiceCosts[(int) ilsubtype
							.getSubtype()] = ilsubtype.getTurnoverGroup();
					}
				}
				// Emblem and loss maps are filled whenever their subtype list loaded, independent
				// of module flags.
				if (invoiceLineSubTypesEmblem != null) {
					for (InvoiceLineSubType ilsubtype : invoiceLineSubTypesEmblem) {
						turnoverGroupsPerSubtypesEmblem.put(ilsubtype.getSubtype(),
							ilsubtype.getTurnoverGroup());
					}
				}
				if (turnoverGroupsPerSubtypesLoss != null) {
					Iterator ilsubtypeit = invoiceLineSubTypesLoss.iterator();
					while (ilsubtypeit.hasNext()) {
						InvoiceLineSubType ilsubtype = (InvoiceLineSubType) ilsubtypeit
							.next();
						turnoverGroupsPerSubtypesLoss.put(ilsubtype.getSubtype(),
							ilsubtype.getTurnoverGroup());
					}
				}
			}
			// for currency conversion
			pdPlant.loadInfo(startBusinessUnit.getPlant());
			Country plantCountry = startBusinessUnit.getPlant().getCountry();
			pdCountry.loadInfo(plantCountry);
			Currency plantCurrency = plantCountry.getDefaultCurrency();
			boolean calculateAmount = false;

			// Iterate over all invoices from the collection
			Iterator it = invoices.iterator();
			// put also the next invoice to be able to see if this is a split
			// up
			// invoice
			Iterator itNext = invoices.iterator();
			if (itNext.hasNext()) {
				itNext.next();
			}
			InvoiceHeader ih = null;
			InvoiceHeader ihNext = null;
			InvoiceLine il = null;
			InvoiceLineProduct ilp = null;
			TaxGroup taxGroupSpecialCharge = null;
			States states = null;
			ARTransaction arTrans = null;
			ARTransactionDetail arTransDetail = null;
			ArrayList returnedData = null;
			ArrayList lines = null;
			Object o;
			// Counts every header taken from a closed group over the whole run, including
			// rolled-back ones; the first one sets firstInvNo.
			int index = 0;
			long prevInvoiceDebtorID = -1;
			// Caches the last customer country, so tax groups are reloaded only on a change.
			// Countries A, A, B give two loads.
			long prevCountryID = -1;
			// Parallel lists for the open split-up group. The AR lists are filled and read under
			// the same condition, so their iterators stay in step with the headers.
			ArrayList invoicesToBeStored = new ArrayList();
			ArrayList arTransactionsToBeStored = new ArrayList();
			ArrayList arDetailsToBeStored = new ArrayList();
			// Set by any failed check of any invoice in the open group. It is cleared only when
			// the group closes, so one bad invoice blocks its whole group.
			boolean doRollback = false;
			boolean existsTurnoverGroupOnCustomerLevel = false;
			boolean existsAnyTurnoverGroupOnCustomerLevel = false;
			long statusNoSettled = AppServer.getInstance().getStatusID("IN", "1",
				session.getLocale());
			boolean invoiceWasAlreadyFinalized = false;
			// The per-customer turnover group query runs only when at least one customer-level
			// group exists at all.
			existsAnyTurnoverGroupOnCustomerLevel = pdTurnoverGroup
				.existsTurnoverGroupOnCustomerLevel();
			BusinessUnit theOnlyBU = null;
			BusinessUnit processBU = null;
			ArrayList allBUs = pdBusinessUnit.getCollection(null);
			// With a single business unit, it is the process business unit of every AR transaction
			// and no per-invoice lookup is needed.
			if (allBUs != null && allBUs.size() == 1) {
				theOnlyBU = (BusinessUnit) allBUs.get(0);
			}
			while (it.hasNext()) {
				if (proxyPL != null) {
					proxyPL.incrementSubUnitsBar();
				}
				arDetails = null;
				o = it.next();
				if (o instanceof InvoiceHeader) {
					ih = (InvoiceHeader) o;
				} else {
					ih = new InvoiceHeader(((Long) o).longValue());
				}
				// look ahead at the next invoice
				if (itNext.hasNext()) {
					o = itNext.next();
					if (o instanceof InvoiceHeader) {
						ihNext = (InvoiceHeader) o;
					} else {
						ihNext = new InvoiceHeader(((Long) o).longValue());
					}
				} else {
					// Past the end a placeholder with ID -1, debtor ID -1 and no split-up code is
					// used, so the last group always closes.
					ihNext = new InvoiceHeader();
					ihNext.setDebtor(new Debtor());
					ihNext.setID(-1);
					ihNext.getDebtor().setID(-1);
					ihNext.setSplitUpCode(null);
					ihNext.setSplitUpDesc(null);
				}

				// each invoice gets its own set of wearer inventories for processing lost items
				wiLinesForRagInBatchOrMakeCOG.clear();
				wiLinesForMakeCOGGracePeriod.clear();
				wiLinesForMakeCOGGracePeriodInactivateWearerInventory.clear();

				try {
					if (!simulationJob) {
						// In a simulation the header is used as passed in, without reloading, so
						// it must already carry its data.
						pdInvoiceHeader.loadWithLock(ih);
					}

					// invoices added to a consolidated invoice are skipped
					if (((ih.getDTODebtor() != null)
						&& (ih.getDTODebtor().getDTOCustomerBillingInfo() != null)
						&& ih.getDTODebtor().getDTOCustomerBillingInfo()
							.isConsolidateInvoice() && ih.isAddtoConsolidatedInv())
						|| ((ih.getDebtor() != null)
							&& (ih.getDebtor().getCustomerBillingInfo() != null)
							&& ih.getDebtor().getCustomerBillingInfo()
								.isConsolidatedInvoice() && ih.isAddtoConsolidatedInv())) {
						continue;
					}
					// An invoice not in the not-settled status blocks the group, and the split-up
					// messages are suppressed later.
					if (ih.getStatus().getID() != statusNoSettled) {
						doRollback = true;
						invoiceWasAlreadyFinalized = true;
						showMessageNotFinalized(proxyPL, logProcessing, true,
							res.getString("msgInvoice_not_finalized12"),
							getMessageCustomerAndDate(ih));
					}
					if (hasInvoiceCurrency) {
						SelectionCriteria sc2 = new SelectionCriteria();
						sc2.addCondition("invoiceheader_id", 1, Long.valueOf(ih.getID()), 9);
						ArrayList listInvoiceHeaderCurrency = pdInvoiceHeaderCurrency.getInvoiceHeaderCurrencies(sc2);
						if (listInvoiceHeaderCurrency == null || listInvoiceHeaderCurrency.isEmpty()) {
							doRollback = true;
							showMessageNotFinalized(proxyPL, logProcessing, true,
								res.getString("msgInvoice_not_finalized_currency"),
								getMessageCustomerAndDate(ih));
						}
					}
					// Invoices of type 2 with a positive pay-this amount get today's date unless
					// manual dates are allowed. Other invoices are moved to today when the
					// restriction is on and the date falls in an earlier month.
					if (ih.getInvoiceType() == 2 && ih.getPayThisAmount() > 0) {
						if (!isAllowManualInvoiceDateSS) {
							ih.setInvoiceDate(new Date(System.currentTimeMillis()));
						}
					} else if (isRestrictInvoiceDateSS && ABSUtil.compareSQLDateMonths(ih.getInvoiceDate(), new Date(System.currentTimeMillis())) < 0) {
						Date currentDate = new Date(System.currentTimeMillis());
						msg = res.getString("msgInvoiceDateChange1") + SP + ABSUtil.getABSDateFormatted(Locale.getDefault(), ih.getInvoiceDate()) + SP
							+ res.getString("msgInvoiceDateChange2") + SP + ABSUtil.getABSDateFormatted(Locale.getDefault(), currentDate) + SP
							+ res.getString("msgInvoiceDateChange3");
						showMessage(proxyPL, logProcessing, msg, false);
						ih.setInvoiceDate(new Date(System.currentTimeMillis()));
					}

					// Load the customer and the debtor for the current invoice
					if (ihNext.getID() != -1) {
						pdInvoiceHeader.loadOnlyDebtorAndSplitUpCode(ihNext);
					}
					pdCurrency.loadInfo(ih.getCurrency());
					if (existsAnyTurnoverGroupOnCustomerLevel) {
						existsTurnoverGroupOnCustomerLevel = pdTurnoverGroup
							.existsTurnoverGroupOnCustomerLevel(ih.getCustomer().getID());
					}

					// The name the header carried before the reload is kept as the customer's
					// legal name.
					String customerName = ih.getCustomer().getName();
					pdCustomer.loadCustomerInfoForInvoice(ih.getCustomer());
					ih.getCustomer().setLegalName(customerName);
					// Billing info, including the pay-by customer's own billing info, is needed
					// later for the print-skip and PDF rules.
					if (ih.getDebtor().getCustomerBillingInfo() == null) {
						ih.getDebtor().setCustomerBillingInfo(
							new CustomerBillingInfo(ih.getDebtor().getID()));
						pdCustomerBillingInfo.loadInfo(ih.getDebtor().getCustomerBillingInfo(),
							false);
						if (ih.getDebtor().getCustomerBillingInfo().getPayByCustomer() != null) {
							ih.getDebtor()
								.getCustomerBillingInfo()
								.getPayByCustomer()
								.setCustomerBillingInfo(
									new CustomerBillingInfo(ih.getDebtor()
										.getCustomerBillingInfo().getPayByCustomer().getID()));
							pdCustomerBillingInfo.loadInfo(ih.getDebtor()
								.getCustomerBillingInfo().getPayByCustomer()
								.getCustomerBillingInfo(), false);
						}
					}
					// A debtor ID of -1 is replaced by the customer's debtor. The pay-by customer
					// then comes from billing info, or is the debtor itself when only a positive
					// pay-by type is set. Lookup failures are ignored.
					if (ih.getPayByCustomer() == null && ih.getDebtor() != null) {
						if (ih.getDebtor().getID() == -1) {
							ih.setDebtor(ih.getCustomer().getDebtor());
						}
						CustomerBillingInfo cbi = new CustomerBillingInfo(ih.getDebtor().getID());
						try {
							pdCustomerBillingInfo.loadInfo(cbi, false);
							if (cbi.getPayByCustomer() != null) {
								ih.setPayByCustomer(cbi.getPayByCustomer());
							} else if (cbi.getPayByCustomerType() > 0) {
								ih.setPayByCustomer(ih.getDebtor());
							}
						} catch (Exception e) {
						}
					}
					// check foapal code
					if (!simulationJob && isUND) {
						String foapalCode = ih.getCustomer().getRemark();
						if (foapalCode == null || !foapalCode.equals("NO FOAPAL")) {
							// Error code 0 passes. -3 reports an illegal code, and any other
							// non-zero value picks a message for -1, -4 or the rest; both block
							// the group.
							if (!"\\\\".equalsIgnoreCase(foapalValidation)) {
								// foapal code from the customer
								ArrayList retValid = ExportInvoicesToUnd
									.getFoapalOperationCodesAndParts(foapalCode);
								int errCode = ExportInvoicesToUnd.isFoapalCodeValid(
									foapalValidation, foapalValidationResponse, retValid,
									foapalCode, true);
								if (errCode == -3) {
									String errMsg = resUndExport.getString("msgIllegalFoapal");
									showMessageNotFinalized(proxyPL, logProcessing, true, errMsg,
										getMessageCustomerAndDate(ih));
									doRollback = true;
								} else if (errCode != 0) {
									String errMsg = (errCode == -1 ? resUndExport
										.getString("msgFoapalCust1")
										+ SP
										+ ih.getCustomer().getNumber()
										+ SP
										+ resUndExport.getString("msgFoapalCust2") : (errCode == -4 ? resUndExport
										.getString("msgFoapalExpired") : resUndExport
										.getString("msgFoapal")
										+ SP
										+ foapalCode
										+ SP
										+ resUndExport.getString("errCust1")
										+ SP
										+ ih.getCustomer().getNumber()
										+ resUndExport.getString("errCust2")
										+ SP
										+ resUndExport.getString("msgIllegalChars")
										+ SP + ExportInvoicesToUnd.lastErrorMsg));
									showMessageNotFinalized(proxyPL, logProcessing, true, errMsg,
										getMessageCustomerAndDate(ih));
									doRollback = true;
								}
							}
						}
					}
					// stop if preBilled amount is 0, in case it is not Split up
					// invoice
					// and the parameter says so
					if (!bFinalizeZeroAmount) {
						// Blocks when prebilled plus credit-limit amount is zero and there is no
						// split-up code. For example, 100 and -100 give 0.
						if ((ih.getPreBilledAmount() + ih.getCreditLimitAmount() == 0)
							&& (ih.getSplitUpCode() == null)) {
							showMessageNotFinalized(proxyPL, logProcessing, true,
								res.getString("msgInvoice_not_finalized_amount_zero"),
								getMessageCustomerAndDate(ih));
							doRollback = true;
						}
					}

					// EDI
					if (hasEDIFAKTOIO && !simulationJob) {
						String strIncompleteEDIInfo = pdInvoiceHeader
							.getIncompleteEDIInformation(ih);
						if ((strIncompleteEDIInfo != null)
							&& (!strIncompleteEDIInfo.trim().equals(""))) {
							showMessageNotFinalizedEDI(proxyPL, logProcessing, ih,
								strIncompleteEDIInfo);
							doRollback = true;
						} else if (!pdInvoiceHeader.existsEDIInfo(ih)) {
							pdInvoiceHeader.createEDIInfo(ih);
						}
					}
					// used only in case we use turnover groups
					if (!doRollback && isUseTurnoverGroup) {
						if (!isTaxDefinitionUS) {
							if (prevCountryID != ih.getCustomer().getCountry().getID()) {
								prevCountryID = ih.getCustomer().getCountry().getID();
								if (taxes != null) {
									taxes.clear();
								}

								taxes = pdTaxGroup.loadTaxGroupsForCountry(ih.getCustomer()
									.getCountry().getID());
								if (taxes == null || taxes.size() == 0) {
									// Thrown into the per-invoice handler, which reports the
									// invoice as not finalized and goes on with the next one.
									throw new ServerArchipelException(
										res.getString("msgNo_tax_group_found"), "");
								}
							}
						} else {
							taxAuthoritiesUS = pdInvoiceHeader.getTaxAuthorities(ih);
						}

						// An AR transaction is prepared in real runs, except for revenue invoices
						// that are not posted to the ledger.
						if (!simulationJob
							&& (!finalizeRevenueInvoices || (finalizeRevenueInvoices && postRevenueToLedger))) {
							arTrans = new ARTransaction();
							arTrans.setBusinessUnit(startBusinessUnit);
							arTrans.setBillToCustomerLinK(new CustomerLink(ih.getDebtor().getID()));
							arTrans.setDelToCustomerLink(new CustomerLink(ih.getCustomer().getID()));
							arTrans.setArtransactionDate(AbstractInvoiceGenerator_OldMechanism.computeArTransactionDate(
								ih, fillARTransactionDateSysSetting));
							arTrans.setDebitCredit("D");
							arTrans.setARTransactionType(arTransactionType);

							arTrans.setCurrency(ih.getCurrency());
							arTrans.setIsOpen_YN(true);
							arTrans.setTotalAppliedAmount(0);
							// With credit squeeze type 1 the AR amount includes the credit-limit
							// amount, rounded to 6 decimals: 100.0 plus 5.1234567 gives
							// 105.123457.
							if (isCreditSqueezeToAR && creditSqueezeType == 1) {
								arTrans.setAmount(ABSUtil.round(ih.getPreBilledAmount()
									+ ih.getCreditLimitAmount(), 6));
							} else {
								arTrans.setAmount(ih.getPreBilledAmount());
							}
							// Real collection type 1 maps to payment type 0; every other value
							// maps to 1.
							if (ih.getRealCollectionType() == 1) {
								arTrans.setPaymenttype(0);
							} else {
								arTrans.setPaymenttype(1);
							}
							arTrans.setInvoiceHeader(ih);
							// Replaces the earlier open flag: a zero-amount AR transaction is
							// created closed.
							arTrans.setIsOpen_YN(arTrans.getAmount() != 0);
							// set the route
							if (hasRAS) {
								Route r = pdRouteStop.getMinRouteForCustomer(
									ih.getCustomer().getID(), ih.getEndDate());
								arTrans.setRoute(r);
							} else {
								arTrans.setRoute(ih.getRouteStop() != null ? ih.getRouteStop()
									.getRoute() : null);
							}
							arTrans.setOrigin(1);
							processBU = (theOnlyBU != null) ? theOnlyBU : pdInvoiceHeader
								.getProcessBUForARTransaction(ih.getID(), true, ih.getCustomer()
									.getDefaultBU().getID());
							// Falls back to the customer's default business unit when the lookup
							// finds none.
							if (processBU == null) {
								processBU = ih.getCustomer().getDefaultBU();
							}
							arTrans.setProcessBusinessUnitID(processBU);

							if (ih.getInvoiceHeaderClient() != null
								&& ih.getInvoiceHeaderClient().getClient() != null) {
								arTrans.setClientLink(new ClientLink(ih.getInvoiceHeaderClient().getClient().getID()));
							}
						}
					}
					// Runs only for customers not charged loss, outside simulation and revenue
					// runs. Returned wearer inventories are marked charged for loss. A negative
					// maximum inventory is ragged or made COG at once; other inventories wait
					// until the invoice's lines are done.
					if (!doRollback && !ih.getCustomer().isChargeLossCharge() && !simulationJob && !finalizeRevenueInvoices) {
						ArrayList al = pdInvoiceLine.processPossibleLossInvoiceLine(ih.getCustomer().getID(), ih.getInvoiceDate(), ih.getCustomer()
							.getGarmentInsurance(), weeksWarnLossCharge, (processLossInSettlement > 0));
						if (al != null && al.size() > 0) {
							pdUniqueItemNonPool.updateChargedForLoss(al, null, null, true);
							pdNonUniqueItem.updateChargedForLoss(al, null, null);
							if (processLossInSettlement > 0) {
								// make COG or rag
								Iterator itt = al.iterator();
								WearerInventory wi = null;
								while (itt.hasNext()) {
									wi = ((WearerInventory) itt.next());
									if (wi.getMaxInventory() < 0) {
										// items are lost
										ArrayList wiList = new ArrayList();
										wiList.add(wi.getID());
										if (processLossInSettlement == 1) {
											// rag
											if (ragReasonProcessLostItems == null) {
												throw new Exception(
													resSettlement
														.getString("msgCompleteSettlement_30"));
											}
											// Items are processed with the invoice date moved back
											// by the warning period, e.g. 2 weeks gives 14 days
											// earlier.
											pdUniqueItem.ragInBatch(wiList, reasonCodeProcessLostItems,
												ragReasonProcessLostItems, true, ABSUtil
													.getDatePlusDays(ih.getInvoiceDate(),
														-1 * weeksWarnLossCharge * 7));
											pdNonUniqueItem.ragInBatch(wiList, reasonCodeProcessLostItems,
												ragReasonProcessLostItems, true, ABSUtil
													.getDatePlusDays(ih.getInvoiceDate(),
														-1 * weeksWarnLossCharge * 7));
										} else if (processLossInSettlement == 2) {
											// make COG
											pdUniqueItem.makeCOGFromCompleteSettlement(wiList,
												reasonCodeProcessLostItems, true, ABSUtil
													.getDatePlusDays(ih.getInvoiceDate(),
														-1 * weeksWarnLossCharge * 7));
										}
									} else {
										wiLinesForRagInBatchOrMakeCOG.add(wi.getID());
									}
								}
							}
						}
					}

					boolean allHaveTurnover = true;
					// Real runs reload the lines from the database; a simulation uses the lines
					// already on the header.
					if (!simulationJob) {
						SelectionCriteria sc1 = new SelectionCriteria();
						sc1.addCondition("invoiceHeader", 1, Long.valueOf(ih.getID()), 9);
						ih.setInvoiceLines(pdInvoiceLine.getCollection(sc1, false, false, isUND,
							false, true));
					}
					lines = ih.getInvoiceLines();
					if ((lines == null || lines.size() == 0) && !bFinalizeZeroAmount) {
						showMessageNotFinalized(proxyPL, logProcessing, true,
							res.getString("msgInvoice_not_finalized_no_lines"),
							getMessageCustomerAndDate(ih));
						doRollback = true;
					} else {
						Iterator itl = lines.iterator();
						// Stops at the first line that fails, since later lines cannot change the
						// outcome.
						while (!doRollback && itl.hasNext() && allHaveTurnover) {
							il = (InvoiceLine) itl.next();
							if (il instanceof InvoiceLineProduct) {
								ilp = (InvoiceLineProduct) il;
							}
							// lines without price (type 15 is miscellaneous)
							if ((il.getPrice() == -999)
								&& (il.getBilledQty() != 0 || !deleteZeroInvoiceLine || il
									.getInvoiceLineType().getID() == 15L)) {
								allHaveTurnover = false;
								showMessageNotFinalized(proxyPL, logProcessing, true,
									res.getString("msgInvoice_not_finalized_no_price") + SP + "("
										+ getLineDescription(il.getInvoiceLineType().getType())
										+ ")", getMessageCodeAndDescription(il));
								showMessageNotFinalized(proxyPL, logProcessing, false, null,
									getMessageCustomerAndDate(ih));
								doRollback = true;
							}
							// check foapal code for finishing method
							if (!simulationJob && isUND) {
								if (il instanceof InvoiceLineProduct) {
									if (((InvoiceLineProduct) il).getFinishingMethod() != null) {
										if (!"\\\\".equalsIgnoreCase(foapalValidation)) {
											// foapal code from the finishing method
											String foapalCode = ((InvoiceLineProduct) il)
												.getFinishingMethod().getCreditFoapalCode();
											ArrayList retValid = ExportInvoicesToUnd
												.getFoapalOperationCodesAndParts(foapalCode);
											int errCode = ExportInvoicesToUnd.isFoapalCodeValid(
												foapalValidation, foapalValidationResponse,
												retValid, foapalCode, true);
											if (errCode == -3) {
												String errMsg = resUndExport
													.getString("msgIllegalFoapal");
												showMessageNotFinalized(proxyPL, logProcessing, true,
													errMsg, getMessageCustomerAndDate(ih));
												doRollback = true;
											} else if (errCode != 0) {
												String errMsg = errCode == -1 ? resUndExport
													.getString("msgFoapalCodeEmpty")
													+ SP
													+ resUndExport.getString("errFinMeth1")
													+ SP
													+ ((InvoiceLineProduct) il)
														.getFinishingMethod().getCode()
													+ resUndExport.getString("errFinMeth2") : (errCode == -4 ? resUndExport
													.getString("msgFoapalExpired") : resUndExport
													.getString("msgFoapal")
													+ SP
													+ foapalCode
													+ SP
													+ resUndExport.getString("errFinMeth1")
													+ SP
													+ ((InvoiceLineProduct) il)
														.getFinishingMethod().getCode()
													+ resUndExport.getString("errFinMeth2")
													+ SP + resUndExport
													.getString("msgIllegalChars")) + SP
													+ ExportInvoicesToUnd.lastErrorMsg;
												showMessageNotFinalized(proxyPL, logProcessing, true,
													errMsg, getMessageCustomerAndDate(ih));
												doRollback = true;
											}
										}
									}
								}
							}
							if (doRollback) {
								continue;
							}

							// Zero-amount lines are marked for deletion and skip turnover group
							// work. They are kept in revenue and week-statistics runs, and for
							// type ID 15.
							if (!finalizeRevenueInvoices && !fillWeekStatistics
								&& (il.getAmount() == 0 && deleteZeroInvoiceLine && il
									.getInvoiceLineType().getID() != 15L)) {
								// Delete invoice lines with 0 amount, unless it is a misc or unless
								// we are
								// calling the method from the RevenueInvoices
								il.setDbFlag('D');
							} else if (isUseTurnoverGroup) {
								// Lines marked 'U' get their turnover group written when the group
								// is stored.
								il.setDbFlag('U');
								int ilt = il.getInvoiceLineType().getType();
								// reload the line's invoice header and point the line to the current invoice
								pdInvoiceHeader.loadInfo(il.getInvoiceHeader());
								il.setInvoiceHeader(ih);

								// line types with turnover group handling (all but 14)
								if (ilt == 1 || ilt == 2 || ilt == 3 || ilt == 4 || ilt == 5 || ilt == 6
									|| ilt == 7 || ilt == 8 || ilt == 9 || ilt == 10 || ilt == 11
									|| ilt == 12 || ilt == 13 || ilt == 15 || ilt == 16 || ilt == 17
									|| ilt == 18 || ilt == 19 || ilt == 20 || ilt == 21 || ilt == 22
									|| ilt == 23 || ilt == 24 || ilt == 25 || ilt == 26 || ilt == 27
									|| ilt == 28 || ilt == 29 || ilt == 30 || ilt == 31 || ilt == 32) {
									// check if we have turnover group
									try {
										// The branch chooses which subtype table is passed and at
										// which argument position. Types without a module-specific
										// table, including loss, get the loss map.
										if (hasVariableServices
											&& ilt == 6) {
											// repair
											pdInvoiceLine.updateTurnoverGroupForInvoiceLine(il,
												taxes, isTaxDefinitionUS, turnoverGroups,
												ih.getCustomer(), ih.getCurrency(),
												true, existsTurnoverGroupOnCustomerLevel, false,
												taxAuthoritiesUS,
												turnoverGroupsPerSubtypesRepair);
										} else if (hasSERVICECOSTS
											&& ilt == 28) {
											// SERVICECOSTS
											pdInvoiceLine.updateTurnoverGroupForInvoiceLine(il,
												taxes, isTaxDefinitionUS, turnoverGroups,
												ih.getCustomer(), ih.getCurrency(), true,
												existsTurnoverGroupOnCustomerLevel, false,
												taxAuthoritiesUS, null,
												turnoverGroupsPerSubtypesServiceCosts);
										} else if (hasTextileControlling
											&& ilt == 31) {
											pdInvoiceLine.updateTurnoverGroupForInvoiceLine(il,
												taxes, isTaxDefinitionUS, turnoverGroups,
												ih.getCustomer(), ih.getCurrency(),
												true, existsTurnoverGroupOnCustomerLevel, false,
												taxAuthoritiesUS, null, null, null,
												turnoverGroupsPerSubtypesBudget);
										} else if (ilt == 12) {
											// prepared emblem
											pdInvoiceLine.updateTurnoverGroupForInvoiceLine(il,
												taxes, isTaxDefinitionUS, turnoverGroups,
												ih.getCustomer(), ih.getCurrency(), true,
												existsTurnoverGroupOnCustomerLevel, false,
												taxAuthoritiesUS, null, null, null, null,
												turnoverGroupsPerSubtypesEmblem);
										} else {
											pdInvoiceLine.updateTurnoverGroupForInvoiceLine(il,
												taxes, isTaxDefinitionUS, turnoverGroups,
												ih.getCustomer(), ih.getCurrency(),
												true, existsTurnoverGroupOnCustomerLevel, false,
												taxAuthoritiesUS, null, null,
												turnoverGroupsPerSubtypesLoss);
										}
									} catch (Exception ex) {
										// A failed lookup blocks the invoice: the line loop ends,
										// and doRollback is set after the loop.
										allHaveTurnover = false;
										showMessageNotFinalized(proxyPL, logProcessing, true,
											ex.getMessage(), getMessageCodeAndDescription(il));
										showMessageNotFinalized(proxyPL, logProcessing, false,
											null, getMessageCustomerAndDate(ih));
									}

									if (!simulationJob && !finalizeRevenueInvoices) {
										if (il instanceof InvoiceLineProduct) {
											InvoiceLineProduct invoiceline = ((InvoiceLineProduct) il);
											// do not process loss invoice lines of cancelled invoices
											if (ih.getStatus().getID() != statusCancelledInvoiceID) {
												// extended loss lines (type 9), except subtype 16
												if (invoiceline.getInvoiceLineType().getID() == 9L
													&& invoiceline.getInvoiceLineSubType() != 16L
													&& invoiceline.isExtend()) {
													String referenceNumber = null;
													if (invoiceline.getWearerEmployment() != null) {
														referenceNumber = String.valueOf(invoiceline.getWearerEmployment().getWearer().getWearerNumber());
													}
													ArrayList al = pdInvoiceLine.processLossInvoiceLine(ih
														.getCustomer().getID(),
														invoiceline.getProduct() == null ? -1
															: invoiceline.getProduct().getID(),
														invoiceline.getSizeDefinition() == null ? -1
															: invoiceline.getSizeDefinition().getID(),
														invoiceline.getFinishingMethod() == null ? -1
															: invoiceline.getFinishingMethod()
																.getID(),
														invoiceline.getWearerEmployment() == null ? 0
															: invoiceline.getWearerEmployment()
																.getID(),
														ih.getInvoiceDate(),
														(invoiceline.getBilledQty() + invoiceline
															.getAdjustmentBilledQty()),
														invoiceline.getInvoiceLineSubType(),
														invoiceline.getRelatedProduct(),
														referenceNumber,
														processLossInSettlement,
														weeksLossGracePeriod != 0,
														ih.getInvoiceType() == 2,
														invoiceline.getID());
													// The call returns wearer inventory IDs. Subtypes 36
													// and 39 are ragged or made COG at once and reduce
													// the quantity to be returned; the flag passed is
													// true only for 36.
													if (al != null && al.size() > 0) {
														pdWearerInventory.fillInfoForWearerInv(al);
														if (invoiceline.getInvoiceLineSubType() == 36L
															|| invoiceline.getInvoiceLineSubType() == 39L) {
															if ((processLossInSettlement > 0)
																&& reasonCodeProcessLostItems == null) {
																throw new Exception(
																	resSettlement
																		.getString("msgCompleteSettlement_29"));
															}
															if (processLossInSettlement == 1) {
																// rag
																if (ragReasonProcessLostItems == null) {
																	throw new Exception(
																		resSettlement
																			.getString("msgCompleteSettlement_30"));
																}
																pdUniqueItem.ragInBatch(al,
																	reasonCodeProcessLostItems,
																	ragReasonProcessLostItems, true,
																	ABSUtil.getDatePlusDays(ih.getInvoiceDate(),
																		-1 * weeksWarnLossCharge * 7));
																pdNonUniqueItem.ragInBatch(al,
																	reasonCodeProcessLostItems,
																	ragReasonProcessLostItems, true,
																	ABSUtil.getDatePlusDays(ih.getInvoiceDate(),
																		-1 * weeksWarnLossCharge * 7));
															} else if (processLossInSettlement == 2) {
																// make COG
																pdUniqueItem.makeCOGFromCompleteSettlement(al,
																	reasonCodeProcessLostItems, true,
																	ABSUtil.getDatePlusDays(ih.getInvoiceDate(),
																		-1 * weeksWarnLossCharge * 7));
															}
															pdUniqueItemFixedInfo.updateLossChargeDate(
																invoiceline.getID(),
																invoiceline.getInvoiceHeader().getInvoiceDate());
															if (invoiceline.getWearerEmployment() != null) {
																if (invoiceline.isExtend()) {
																	for (Object l : al) {
																		pdWearerInventory.updateQtytoBeReturned(
																			(Long) l,
																			invoiceline.getInvoiceLineSubType() == 36L,
																			invoiceline.getBilledQty());
																	}
																}
															}

														} else { // actual item
															pdUniqueItemFixedInfo.updateLossChargeDate(
																invoiceline.getID(),
																invoiceline.getInvoiceHeader().getInvoiceDate());
															// processed after all lines of the invoice
															wiLinesForRagInBatchOrMakeCOG.addAll(al);
														}
														pdWearerInventory.updateLossChargeDate(
															invoiceline.getID(),
															invoiceline.getInvoiceHeader().getInvoiceDate());
														// With a grace period every returned inventory is
														// made COG later; subtypes 33, 34 and 35 also get
														// their wearer inventory made inactive.
														if (weeksLossGracePeriod != 0) {
															wiLinesForMakeCOGGracePeriod.addAll(al);
															if (invoiceline.getInvoiceLineSubType() == 33L
																|| invoiceline.getInvoiceLineSubType() == 35L
																|| invoiceline.getInvoiceLineSubType() == 34L) {
																wiLinesForMakeCOGGracePeriodInactivateWearerInventory.addAll(al);
															}
														}
													}
												}
											}
										}
									}
								} else {
									if (ilt == 14 && !il.isExtend()) {
										continue;
									}
									allHaveTurnover = false;
									showMessageNotFinalized(proxyPL, logProcessing, true,
										res.getString("msgInvoice_not_finalized_not_implemented"),
										getMessageCodeAndDescription(il));
									showMessageNotFinalized(proxyPL, logProcessing, false,
										null, getMessageCustomerAndDate(ih));
								}
								if (!simulationJob && allHaveTurnover) {
									// invoiceLine has turnover group and the
									// invoice
									// is
									// good for finalisation
									if (il.getAmount() != 0 && (il.isExtend())
										&& (!finalizeRevenueInvoices || (finalizeRevenueInvoices && postRevenueToLedger))) {
										// if invoice line has an amount <> 0, then
										// fill
										// invoiceLineDetail
										arDetails = fillARTransactionDetailForInvoiceLine(arDetails,
											il.getAmountPerCustomerTurnoverGroupAndBU(), ih
												.getCurrency().getInvoiceAmountDecimals());
									}
								}
							}
						}
						// The sums are rounded to the invoice currency decimals only after all
						// lines have been merged.
						if (arDetails != null) {
							final int invoiceAmountDec = ih.getCurrency()
								.getInvoiceAmountDecimals();
							arDetails.stream().forEach(
								t -> ((ARTransactionDetail) t).setAmount(ABSUtil.round(
									((ARTransactionDetail) t).getAmount(), invoiceAmountDec)));
						}

					}
					// Each simulated invoice is rolled back right away and counted, whether or not
					// one of its checks failed.
					if (simulationJob) {
						Transaction.rollback();
						numberOfFinalizedInvoices++;
					}
					if (!allHaveTurnover) {
						doRollback = true;
					}
					// end of lines iteration
					// for this invoice
					if (!simulationJob) {
						if (!doRollback) {
							// the invoice is complete and good for finalising
							long creditedInvoiceHeaderID = 0;
							int creditedFlag = 0;
							if (ih.getCreditedInvoiceHeader() != null) {
								try {
									creditedInvoiceHeaderID = ih.getCreditedInvoiceHeader().getID();
									creditedFlag = (int) HelperService.getIDByCode("INVOICEHEADER", "INVOICEHEADER_ID", "CREDITED",
										creditedInvoiceHeaderID);
								} catch (Exception e) {
								}
							}
							// standard invoice: store the cut off date in the customer activities
							if (ih.getInvoiceType() == 1 && creditedFlag == 0
								&& !finalizeRevenueInvoices) {
								ArrayList custActivities = pdCustomerActivities.getAllActivitiesInvoicedByBU(
									ih.getCustomer().getID(), ih.getInvoiceBusinessUnit().getID(), null,
									hasInvoicesPerActivity ? ih.getID() : -1);
								if (custActivities != null && custActivities.size() > 0) {
									// save the activity dates
									Iterator itca = custActivities.iterator();
									CustomerActivities ca = null;
									while (itca.hasNext()) {
										ca = (CustomerActivities) itca.next();
										ca.setCutOffDate(ih.getEndDate());
										ca.setFinalInvoiceCreated(true);
										if (hasInvoicesPerActivity) {
											if (ih.getNextPeriodStartDate() != null) {
												ca.setFromDateInAdvance(ih.getNextPeriodStartDate());
												ca.setToDateInAdvance(ih.getNextPeriodEndDate());
											} else {
												ca.setFromDateInAdvance(null);
												ca.setToDateInAdvance(null);
											}
										}
										pdCustomerActivities.store(ca);

									}
								}
							}

							// When the credited invoice's flag is 2, its extra info is cleaned. A
							// credited standard invoice also gets its cut-off date restored, and
							// type 7 invoices update the excess amounts.
							if ((ih.getCreditedInvoiceHeader() != null) && (creditedFlag == 2)) {
								// load the credited invoice header
								pdInvoiceHeader.loadMinInfo(ih.getCreditedInvoiceHeader());
								// restore the cut off date for a credited standard invoice
								if (ih.getCreditedInvoiceHeader().getInvoiceType() == 1) {
									pdInvoiceHeader.restoreCutOffDate(ih.getCreditedInvoiceHeader().getID());
								}
								ArrayList addInvoices = new ArrayList();
								addInvoices.add(ih.getCreditedInvoiceHeader());
								pdInvoiceHeader.cleanAdditionalInfo(addInvoices, true);
								if (ih.getInvoiceType() == 7) {
									pdInvoiceHeader.updateInvoiceLineExcessAmountForCredit(ih
										.getCreditedInvoiceHeader().getID());
								}
							}

							// store the turnover groups of the lines and remove the lines marked for deletion
							Iterator itl = lines.iterator();
							// Writes each 'U' line's turnover group and removes lines marked 'D'.
							// Removal happens even when turnover groups are off.
							while (itl.hasNext()) {
								il = (InvoiceLine) itl.next();
								if (il.getDbFlag() == 'U' && isUseTurnoverGroup) {
									if (il.getTurnoverGroup() != null) {
										pdInvoiceLine.updateColumn("INVOICELINE",
											"TURNOVERGROUP_ID", il.getID(), il
												.getTurnoverGroup().getID(),
											2);
									}
								} else {
									if (il.getDbFlag() == 'D') {
										pdInvoiceLine.remove(il.getID());
									}
								}
							}
						}
						// Deferred lost items are processed here even when a check of this invoice
						// failed. Duplicates are removed first, because a loss and a lost item can
						// name the same wearer inventory.
						if (wiLinesForRagInBatchOrMakeCOG != null
							&& wiLinesForRagInBatchOrMakeCOG.size() > 0 && processLossInSettlement > 0 && !finalizeRevenueInvoices) {
							// remove duplicates: possible to report loss and lost item for same
							// wi
							wiLinesForRagInBatchOrMakeCOG = ABSUtil
								.removeDuplicates(wiLinesForRagInBatchOrMakeCOG);
							if (reasonCodeProcessLostItems == null) {
								throw new Exception(
									resSettlement.getString("msgCompleteSettlement_29"));
							}
							if (processLossInSettlement == 1) {
								// rag
								if (ragReasonProcessLostItems == null) {
									throw new Exception(
										resSettlement.getString("msgCompleteSettlement_30"));
								}
								pdUniqueItem.ragInBatch(wiLinesForRagInBatchOrMakeCOG,
									reasonCodeProcessLostItems, ragReasonProcessLostItems);

								pdNonUniqueItem.ragInBatch(wiLinesForRagInBatchOrMakeCOG,
									reasonCodeProcessLostItems, ragReasonProcessLostItems);
							}
							if (processLossInSettlement == 2) {
								// make COG
								pdUniqueItem.makeCOGFromCompleteSettlement(
									wiLinesForRagInBatchOrMakeCOG, reasonCodeProcessLostItems);
							}
							wiLinesForRagInBatchOrMakeCOG.iterator();
							// make the wearer inventories inactive
							pdWearerInventory
								.updateWearerInventoriesDateInactiveInSettlement(wiLinesForRagInBatchOrMakeCOG);

						}
						// Grace-period items are made COG and flagged with the invoice date. Only
						// the collected subset of wearer inventories gets its inactive date set.
						if (wiLinesForMakeCOGGracePeriod != null
							&& wiLinesForMakeCOGGracePeriod.size() > 0 && weeksLossGracePeriod > 0 && !finalizeRevenueInvoices) {
							if (reasonCodeProcessLostItems == null) {
								throw new Exception(
									resSettlement.getString("msgCompleteSettlement_29"));
							}
							pdUniqueItem.makeCOGFromCompleteSettlement(wiLinesForMakeCOGGracePeriod,
								reasonCodeProcessLostItems);
							// add flag
							if (lossFlag != null) {
								pdUniqueItemFlag.createUniqueItemFlagWhenMakeCOG(
									wiLinesForMakeCOGGracePeriod, lossFlag.getID(), ih
										.getInvoiceDate());
								pdNonUniqueItem.updateNonUniqueItemFlagWhenMakeCOG(
									wiLinesForMakeCOGGracePeriod, lossFlag.getID(), ih
										.getInvoiceDate());
							}
							Iterator itwi = wiLinesForMakeCOGGracePeriodInactivateWearerInventory
								.iterator();
							while (itwi.hasNext()) {
								long wiID = ((Long) itwi.next()).longValue();
								pdUniqueItem.updateColumn("WEARERINVENTORY", "DATEINACTIVE", wiID,
									ih.getInvoiceDate(), 91);
							}
						}
						// Put the current invoice in the collection and
						// wait to
						// handle its split up
						invoicesToBeStored.add(ih);
						if (isUseTurnoverGroup
							&& (!finalizeRevenueInvoices || (finalizeRevenueInvoices && postRevenueToLedger))) {
							arTransactionsToBeStored.add(arTrans);
							arDetailsToBeStored.add(arDetails);
						}
						// if next invoice is not the same customer or
						// if not
						// split up or
						// if this is the last invoice, than store
						if (ihNext.getDebtor() == null) {
							ExceptionHandlerServer.addToLogOnly("Debtor null !!! ihNextID "
								+ ihNext.getID());
							pdInvoiceHeader.loadOnlyDebtorAndSplitUpCode(ihNext);
						}
						if (ih.getDebtor() == null) {
							ExceptionHandlerServer.addToLogOnly("Debtor null !!! invoiceID "
								+ ih.getID());
							pdInvoiceHeader.loadInfo(ih);
						}
						// The group closes when the next debtor differs or either split-up code is
						// null. For A and B (debtor 5, code X) followed by C (debtor 7), A waits,
						// A and B close together, then C closes alone.
						if (ih.getDebtor().getID() != ihNext.getDebtor().getID()
							|| ((ih.getSplitUpCode() == null) || (ihNext.getSplitUpCode() == null))) {
							if (invoicesToBeStored != null && invoicesToBeStored.size() >= 1) {
								// A blocked group is rolled back as a whole before its members are
								// handled.
								if (doRollback) {
									Transaction.rollback();
								}
								Iterator itAux = invoicesToBeStored.iterator();
								Iterator itARAux = null;
								Iterator itARDetailAux = null;
								if (isUseTurnoverGroup
									&& (!finalizeRevenueInvoices || (finalizeRevenueInvoices && postRevenueToLedger))) {
									itARAux = arTransactionsToBeStored.iterator();
									itARDetailAux = arDetailsToBeStored.iterator(); // it's actually a collection of
									// collections of
									// ARTransactionDetail
								}
								while (itAux.hasNext()) {
									InvoiceHeader ihAux = (InvoiceHeader) itAux.next();

									index++;
									if (ihAux.getID() == -1) {
										continue;
									}
									boolean skipInvoice = false;
									boolean exportToPDF = false;
									// Members of a blocked group are skipped. When the group has
									// more than one member and no invoice was already finalized,
									// each is reported as an unfinalized split-up.
									if (doRollback) {
										if (invoicesToBeStored.size() > 1
											&& !invoiceWasAlreadyFinalized) {
											// more than one invoice stored means a split up
											showMessageNotFinalizedSplitUp(proxyPL, logProcessing,
												ihAux);
											showMessage(proxyPL, logProcessing,
												res.getString("msgInvoice_not_finalized10"), true);
										}
										continue;
									}
									boolean deleteInvoice = false;
									// A zero total reaching this point must carry a split-up code,
									// since the earlier zero check already blocked invoices
									// without one; such members are deleted.
									if ((invoicesToBeStored.size() >= 1)
										&& (ihAux.getPreBilledAmount()
											+ ihAux.getCreditLimitAmount() == 0)
										&& !bFinalizeZeroAmount) {
										deleteInvoice = true;
									}
									if (deleteInvoice) {
										// delete invoice
										pdInvoiceHeader.remove(ihAux.getID());
										showMessage(proxyPL, logProcessing,
											res.getString("msgInvoice_not_finalized11"), true);
									} else {
										// if preBilledAmount == 0 and ignore finalisation of
										// invoices
										// with 0 set invoicenumber to 0
										if (bFinalizeZeroAmount
											&& ihAux.getPreBilledAmount() == 0) {
											ihAux.setInvoiceNumber(0);
										} else if (changeInvoiceNumber && !finalizeRevenueInvoices) {
											if (ihAux.getInvoiceHeaderClient() == null) {
												pdInvoiceHeader.getInvoiceNumber(ihAux,
													startBusinessUnit);
											} else {
												pdClientInvoiceHeader.getInvoiceNumber(ihAux,
													startBusinessUnit);
											}
											if (index == 1) {
												firstInvNo = ihAux.getInvoiceNumber();
											}
											lastInvNo = ihAux.getInvoiceNumber();
										}

										if (!bAllowManualInvDate
											&& ih.getInvoiceType() == 2) {
											ihAux.setInvoiceDate(new Date(System
												.currentTimeMillis()));
											pdInvoiceHeader.updateSubsetExtraInfo(ihAux, ihAux
												.getInvoiceDate());
										}
										pdInvoiceHeader.updateInvHeaderPaymentTermsDescWithInvoiceNo(
											ihAux.getID(), ihAux.getInvoiceNumber());
										// change status to 'Invoice finalised'
										ihAux.setStatus(statusFinal);
										// Printing is skipped when print flag is 0, or 2 without
										// external invoices, or when a pay-by customer exists and
										// pay-by invoices are excluded or its pay-by type is 1.
										if (!fromMaintainInvoices) {
											skipInvoice = (ih.getDebtor().getCustomerBillingInfo()
												.getPrintInvoice() == 0)
												|| (ih.getDebtor().getCustomerBillingInfo()
													.getPrintInvoice() == 2 && !includeExternalInvoices)
												|| (((ih.getDebtor().getCustomerBillingInfo().getPayByCustomer() != null) && (!includePayByInvoices || (ih
													.getDebtor().getCustomerBillingInfo()
													.getPayByCustomer().getCustomerBillingInfo()
													.getPayByCustomerType() == 1))));
										}
										switch (createPDFInvoice) {
											case 0:
												// create PDF only if send invoice by is 1 or 2
												exportToPDF = (ih.getDebtor()
													.getCustomerBillingInfo() != null)
													&& ((ih.getDebtor().getCustomerBillingInfo()
														.getSendInvoiceBy() == 1) || (ih
														.getDebtor().getCustomerBillingInfo()
														.getSendInvoiceBy() == 2));
												break;
											case 1:
												// always create PDF
												exportToPDF = true;
												break;
											case 2:
												// create PDF only if send invoice by is 1, 2 or 3
												exportToPDF = (ih.getDebtor()
													.getCustomerBillingInfo() != null)
													&& ((ih.getDebtor().getCustomerBillingInfo()
														.getSendInvoiceBy() == 1)
														|| (ih.getDebtor().getCustomerBillingInfo()
															.getSendInvoiceBy() == 2) || (ih
														.getDebtor().getCustomerBillingInfo()
														.getSendInvoiceBy() == 3));
												break;
											default:
												break;
										}
										// For client invoices, send-by 1 on client billing info or
										// contact person sets email status 3 and a PDF. The PDF is
										// dropped again when the email-PDF setting is 1. Addresses
										// are the client's then the contact's, joined with a
										// semicolon.
										if (ihAux.getInvoiceHeaderClient() != null
											&& ihAux.getInvoiceHeaderClient().getClient() != null) {
											Client invoiceHeader_Client=ihAux.getInvoiceHeaderClient().getClient();
											invoiceHeader_Client.setBillingInfo(new ClientBillingInfo(invoiceHeader_Client.getID()));
											ClientBillingInfo billingInfo =  invoiceHeader_Client.getBillingInfo();
											pdClientBillingInfo.loadInfo(billingInfo);
											ClientContactPerson clientContactPerson = pdClientContactPerson
												.getContactPersonForType(invoiceHeader_Client.getID(),-1);
											String eMail = null;
											if (billingInfo != null
												&& billingInfo.getSendInvoiceBy() == 1) {
												exportToPDF = true;
												ihAux.setEmailStatus(3);
												if (createInvoicePDFToEmail == 1) {
													exportToPDF = false;
												}
												Client client = pdClient.getClientByID(invoiceHeader_Client.getID());
												eMail = client.getEmail();
											}
											if (clientContactPerson != null
												&& clientContactPerson.getSendInvoiceBy() == 1) {
												exportToPDF = true;
												ihAux.setEmailStatus(3);
												if (createInvoicePDFToEmail == 1) {
													exportToPDF = false;
												}
												eMail = (eMail != null && ! eMail.isEmpty()) ? eMail + ";" + clientContactPerson.getEmail() : clientContactPerson.getEmail();
											}
											ihAux.setEmaiAddress(eMail);
										} else {
											if (exportToPDF && ihAux.getPayThisAmount() != 0) {
												ihAux.setEmailStatus(3);
											}
											if (createInvoicePDFToEmail == 1) {
												exportToPDF = false;
											}
										}
										// The print date is set to today only when printing is
										// requested, not skipped and not from invoice maintenance;
										// otherwise it is cleared.
										if (!fromMaintainInvoices && printInvoices && !skipInvoice) {
											ihAux.setPrintDate(new Date(System.currentTimeMillis()));
										} else {
											ihAux.setPrintDate(null);
										}
										if (hasExportInvoicesSMG
											&& (((ih.getDebtor().getCustomerBillingInfo() != null)
												&& (ih.getDebtor().getCustomerBillingInfo()
													.getPrintInvoice() != 2)) || includeExternalInvoices)) {
											ihAux.setExternalPrintDate(new Date(System
												.currentTimeMillis()));
										}
										// For this company the reference is derived from the new
										// invoice number and written back before the header
										// update.
										if (isRUS) {
											ihAux
												.setReference(pdInvoiceHeader
													.getInvoiceHeaderReference(ihAux
														.getInvoiceNumber()));
											pdInvoiceHeader.updateReferenceForRUS(ihAux);
										}
										pdInvoiceHeader.updateInvoiceForFinalizeInvoices(ihAux);

                                        if (hasEXTINVOICESTRALFORS && ihAux.getPayByCustomer() != null)  {
                                            pdInvoiceHeader.updateInvoiceExtraPayCustForFinalizeInvoices(ihAux);
                                        }
										if (acceptGiroFormat != 0 && ihAux.getPayThisAmount() > 0) {
											fillAcceptGiroFields(ihAux, acceptGiroFormat, logProcessing,
												plantCurrency);
										}
									}
									// check if we should create ARTransaction
									// and ARDetails
									// here
									logger.debug("Checking conditions for creating ARTransaction isUseTurnoverGroup =" + isUseTurnoverGroup + ", "
										+ "finalizeRevenueInvoices =" + finalizeRevenueInvoices + ", "
										+ "postRevenueToLedger =" + postRevenueToLedger + ", "
										+ "bFinalizeZeroAmount =" + bFinalizeZeroAmount + ", "
										+ "ihAux.getPreBilledAmount() =" + ihAux.getPreBilledAmount() + ", "
										+ "deleteInvoice =" + deleteInvoice);
									// Both AR iterators are advanced for each member that gets
									// here, which keeps them aligned with the headers.
									if (isUseTurnoverGroup
										&& (!finalizeRevenueInvoices || (finalizeRevenueInvoices && postRevenueToLedger))) {

										// retrieve from ArrayLists
										ARTransaction arTransAux = (ARTransaction) itARAux.next();
										ArrayList arDetailsAux = (ArrayList) itARDetailAux.next();

										// Zero-amount invoices numbered 0 and deleted invoices get
										// no AR posting.
										if (!(bFinalizeZeroAmount && ihAux.getPreBilledAmount() == 0)
											&& !deleteInvoice) {
											// finalize ARTransaction
											arTransAux.setInvoiceNumber(ihAux.getInvoiceNumber());
											arTransAux
												.setArtransactionDate(AbstractInvoiceGenerator_OldMechanism.computeArTransactionDate(
													ihAux, fillARTransactionDateSysSetting));
											// Determination of exchange rate for invoice currency
											if (hasInvoiceCurrency) {
												// exchange rate date: invoice date resp. day before
												Date exchangeRateDate = exchangeRateDateDetermination == 0
													? ih.getInvoiceDate()
													: ABSUtil.getDatePlusDays(ih.getInvoiceDate(), -1);
												Currency plantCountryCurrency = pdCurrency
													.getPlantCurrencyByBU(startBusinessUnit.getID());
												double exchangeRate = 1.0;
												if (exchangeRateDetermination == 0
													|| plantCountryCurrency.getID() == arTransAux.getCurrency().getID()) {
													exchangeRate = plantCountryCurrency
														.getExchangeRate();
												} else { // Main currency rate
													ArrayList exchangeRateValues = pdCurrencyExchangeRate
														.getExchangeRateForCurrenciesAndDate(
															arTransAux.getCurrency().getID(),
															plantCountryCurrency.getID(),
															exchangeRateDate);
													if (!exchangeRateValues.isEmpty()) {
														exchangeRate = (Double) exchangeRateValues
															.get(0);
														exchangeRateDate = (Date) exchangeRateValues
															.get(1);
													}
												}
												arTransAux.setExchangeRate(exchangeRate);
												arTransAux.setExchangeRateDate(exchangeRateDate);
												arTransAux.setPlantCountryCurrency(plantCountryCurrency);
											}
											pdARTransaction.create(arTransAux);
											// Plant-currency amounts need conversion only when the
											// invoice currency differs from the plant currency.
											calculateAmount = (ihAux.getCurrency().getID() != plantCurrency
												.getID());

											// Put the credit squeeze amount in the
											// AR details
											if (isCreditSqueezeToAR
												&& (ihAux.getCreditLimitAmount() != 0)
												&& (creditSqueezeType == 1)) {
												HashMap mapCreditSequeeze = new HashMap(1);
												mapCreditSequeeze.put(
													String.valueOf(tgCreditSqueeze.getID()) + "||"
														+ String.valueOf(startBusinessUnit.getID()),
													new Double(ihAux.getCreditLimitAmount()));
												arDetailsAux = fillARTransactionDetailForInvoiceLine(
													arDetailsAux, mapCreditSequeeze, ih.getCurrency()
														.getInvoiceAmountDecimals());
											}
											// rounding amount of the invoice
											if (roundTotalAmntInvoice > 0
												&& ihAux.getRoundingAmount() != 0) {
												HashMap mapRoundInvoiceAmnt = new HashMap(1);
												mapRoundInvoiceAmnt.put(String
													.valueOf(tgRoundInvoiceAmnt.getID())
													+ "||"
													+ String.valueOf(startBusinessUnit.getID()),
													new Double(ihAux.getRoundingAmount()));
												arDetailsAux = fillARTransactionDetailForInvoiceLine(
													arDetailsAux, mapRoundInvoiceAmnt, ih.getCurrency()
														.getInvoiceAmountDecimals());
											}

											// create arTransactionDetails
											if (arDetailsAux != null && arDetailsAux.size() > 0) {
												Iterator ita = arDetailsAux.iterator();
												while (ita.hasNext()) {
													ARTransactionDetail arTransDetailAux = (ARTransactionDetail) ita
														.next();
													arTransDetailAux.setArtransaction(arTransAux);

													// The converted amount is the detail amount times
													// the rate, rounded to plant decimals: 100 at rate
													// 1.25 gives 125.00. Same-currency amounts are only
													// rounded.
													if (calculateAmount) {

														if (hasInvoiceCurrency) {
															arTransDetailAux
																.setAmountInPlantCurrency(arTransDetailAux
																	.getAmount()
																	* plantCurrency.getExchangeRate());
														} else {
															arTransDetailAux
																.setAmountInPlantCurrency(arTransDetailAux
																	.getAmount()
																	* ihAux.getCurrency()
																		.getExchangeRate());
														}
														arTransDetailAux
															.setAmountInPlantCurrency(ABSUtil
																.round(
																	arTransDetailAux
																		.getAmountInPlantCurrency(),
																	plantCurrency
																		.getInvoiceAmountDecimals()));
													} else {
														arTransDetailAux
															.setAmountInPlantCurrency(ABSUtil
																.round(
																	arTransDetailAux.getAmount(),
																	ihAux.getCurrency()
																		.getInvoiceAmountDecimals()));
													}

													pdARTransactionDetail.create(arTransDetailAux);
												}
											}
											// The balance check runs only without the
											// invoice-currency module. A difference is reported as
											// a warning and does not stop the invoice.
											double amountNotInBalance = 0;
											amountNotInBalance = !hasInvoiceCurrency ? pdARTransaction
												.getNotInBalanceAmount(arTransAux.getID())
												: 0;
											if (amountNotInBalance != 0) {
												if (proxyPL != null) {
													proxyPL.setWarningMessage(resSettlement
														.getString("msgCompleteSettlement_22")
														+ " "
														+ ihAux.getInvoiceNumber()
														+ " "
														+ resSettlement.getString("msgCompleteSettlement_23")
														+ " "
														+ amountNotInBalance
														+ ihAux.getCurrency().getCode() + ".");
												} else {
													showMessage(
														null,
														logProcessing,
														resSettlement.getString("msgCompleteSettlement_22")
															+ " "
															+ ihAux.getInvoiceNumber()
															+ " "
															+ resSettlement
																.getString("msgCompleteSettlement_23")
															+ " "
															+ amountNotInBalance
															+ ihAux.getCurrency().getCode() + ".",
														true);
												}
											}
										}
									}
									if (deleteInvoice) {
										showMessageNotFinalizedSplitUp(proxyPL, logProcessing, ihAux);
									} else {
										// The reported and summed amount includes the credit-limit
										// amount for credit squeeze type 1; rounding applies only
										// to the message.
										double amnt = ihAux.getPreBilledAmount();

										// If credit squeeze to AR, put the credit
										// squeeze amount in the information
										if (isCreditSqueezeToAR && creditSqueezeType == 1) {
											amnt += ihAux.getCreditLimitAmount();
										}

										totalAmnt = totalAmnt + amnt;

										amnt = ABSUtil.round(amnt, ihAux.getCurrency()
											.getInvoiceAmountDecimals());

										msg = res.getString("msgCustomer2") + SP
											+ ihAux.getDebtor().getNumber()
											+ res.getString("msginvoice") + SP
											+ ihAux.getInvoiceNumber()
											+ res.getString("msginvoiceamount") + SP + amnt
											+ res.getString("msginvoiceperiod") + SP
											+ ihAux.getStartDate() + SP + res.getString("msgto")
											+ SP + ihAux.getEndDate();

										showMessage(proxyPL, logProcessing, msg, false);
										numberOfFinalizedInvoices++;

										// put in returnedData
										if (returnedData == null) {
											returnedData = new ArrayList();
										}

										// Skipped invoices are still returned for revenue,
										// week-statistics or PDF runs. The re-read header gets
										// back the invoice number assigned in memory.
										if (!skipInvoice || finalizeRevenueInvoices
											|| fillWeekStatistics || exportToPDF) {
											// keep the invoice number of the processed invoice
											long invoiceNumber = ihAux.getInvoiceNumber();

											InvoiceHeader ih1 = pdInvoiceHeader
												.getInvoiceInfoForPrinting(ihAux.getID(), -1);
											ih1.setInvoiceNumber(invoiceNumber);

											returnedData.add(ih1);
											// Week statistics are filled per invoice from a
											// single-element list, and zero-amount lines are
											// removed again afterwards.
											if (fillWeekStatistics && !finalizeRevenueInvoices) {
												// fill weekstatistics for finalized invoices
												// for
												// that, create an artifical arraylist
												ArrayList result = new ArrayList();
												result.add(ih1);
												pdWeekStatistics.fillWeekStatistics(result, false);

												// remove invoice lines with 0 amount
												lines = ihAux.getInvoiceLines();
												if (isUseTurnoverGroup && lines != null) {
													Iterator itl = lines.iterator();
													while (itl.hasNext()) {
														il = (InvoiceLine) itl.next();
														// Delete invoice lines with 0 amount,
														// unless it is a misc
														if (il.getAmount() == 0
															&& deleteZeroInvoiceLine
															&& il.getInvoiceLineType().getID() != 15L) {
															pdInvoiceLine.remove(il.getID());
														}
													}
												}
											}
										}
										// Export failures are reported and logged but do not undo
										// the finalized invoice.
										try {
											if (hasAxaptaDK) {
												ArrayList ihList = pdInvoiceHeader
													.getExportResendPostingToAxapta(ihAux.getID());
												if (ihList != null && ihList.size() > 0) {
													InvoiceHeader ihexp = (InvoiceHeader) ihList.get(0);
													pdInvoiceHeader.export_AxaptaDK(ihexp);
												}
											}
										} catch (Exception e) {
											// not critical
											showMessage(proxyPL, logProcessing,
												"ExportResendPostingToAxapta failed", true);
											ExceptionHandlerServer.handleWithLogOnly(e, res
												.getString("msgError1"));
										}
									}
								}
								// Commits each closed group unless the caller owns the
								// transaction.
								if (!calledFromRecordLostCustomer && !directInvoiceAllServices) {
									Transaction.commit();
								}
								// For special orders a blocked group throws after the commit, so
								// the caller sees the failure.
								if (doRollback && calledFromSpecialOrder) {
									throw new ServerArchipelException(
										res.getString("msgInvNotFPleaseCheck"));
								}

								// Clears the group state so the next group starts with no
								// failures.
								doRollback = false;
								invoiceWasAlreadyFinalized = false;

								invoicesToBeStored.clear();
								if (isUseTurnoverGroup) {
									arTransactionsToBeStored.clear();
									arDetailsToBeStored.clear();
								}
							} else {
								throw new ServerArchipelException("No invoice to be stored in invoice finalization");
							}
						}
						ih.setInvoiceLines(null);

						// Every invoice of a real run gets its web visibility updated, including
						// blocked ones and those in a still-open group.
						if (showInvoicesOnWeb == 1) {
							ih.setShowOnWeb(1);
						} else {
							ih.setShowOnWeb(0);

							if (session.getSysUserProfile() != null) {
								ih.setShowOnWebSystemUserId(session.getSysUserProfile().getID());
							}

							ih.setShowOnWebTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
						}
						pdInvoiceHeader.updateInvoiceHeadersForShowOnWeb(ih);

						// Commits only when no group is open; writes of a still-open group wait
						// for that group to close.
						if ((!calledFromRecordLostCustomer) && !directInvoiceAllServices && invoicesToBeStored.isEmpty()) {
							Transaction.commit();
						}
					}
				} catch (Exception e) {
					if (invoicesToBeStored != null && invoicesToBeStored.size() > 0) {
						showMessage(proxyPL, logProcessing, "invoicesToBeStored.size()="
							+ invoicesToBeStored.size(), true);
					}
					showMessageNotFinalized(proxyPL, logProcessing, true, null,
						getMessageCustomerAndDate(ih));
					msg = res.getString("msgError") + e.getMessage();
					showMessage(proxyPL, logProcessing, msg, true);

					if (calledFromSpecialOrder) {
						throw new ServerArchipelException(
							res.getString("msgInvNotFPleaseCheck"), e.getMessage());
					}
					ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgError1"));
				} // end of invoice unit

			}
			// The summary is written only to a log this method created.
			msg = res.getString("msgNumber_of_invoices") + SP + numberOfFinalizedInvoices;
			if (logProcessingDirect == null) {
				showMessage(proxyPL, logProcessing, msg, false);
			}
			totalAmnt = ABSUtil.round(totalAmnt, plantCurrency.getInvoiceAmountDecimals());
			msg = res.getString("msgTotal_amount") + SP + totalAmnt;
			if (logProcessingDirect == null) {
				showMessage(proxyPL, logProcessing, msg, false);
			}
			if (logProcessingDirect == null) {
				closeLog(logProcessing);
			}
			return returnedData;
		} else // invoices == null || invoices.size() == 0
		{
			msg = res.getString("msgNo_test_invoices");
			showMessage(proxyPL, logProcessing, msg, false);
			if (logProcessingDirect == null) {
				closeLog(logProcessing);
			}
		}

		// Reached when the invoice list was null or empty.
		return null;
	}

	/**
	 * Delegates to an AcceptGiroReferenceProcedures bean from Main, passing this instance's
	 * message bundle.
	 */
	public void fillAcceptGiroFields(InvoiceHeader ih, int acceptGiroFormat, ScheduledProcessLogFile logProcessing, Currency plantCurrency)
		throws ServerArchipelException, IOException {
		AcceptGiroReferenceProcedures acceptGiroReferenceProcedures = Main.getBean(AcceptGiroReferenceProcedures.class);
		acceptGiroReferenceProcedures.fillAcceptGiroFields(res, ih, acceptGiroFormat, logProcessing, plantCurrency);
	}

	/**
	 * A failure while closing is only logged, so it never hides the run's result.
	 */
	private void closeLog(ScheduledProcessLogFile logProcessing) {
		try {
			if (logProcessing != null) {
				logProcessing.end();
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgError_closing"));
		}
	}

	/**
	 * Merges amounts keyed "turnoverGroupID||businessUnitID" into the detail list. A list with
	 * (7,2)=50 and the map {7||2: 25, 8||2: 10} gives (7,2)=75 plus a new (8,2)=10 marked 'I'. A
	 * null or empty map returns the list unchanged, possibly null.
	 */
	private ArrayList fillARTransactionDetailForInvoiceLine(ArrayList arDetails, HashMap amountPerTog, int decimals) {
		if (amountPerTog == null || amountPerTog.size() < 1) {
			return arDetails;
		}
		if (arDetails == null) {
			arDetails = new ArrayList();
		}

		ARTransactionDetail arTransDetail = null;
		String key;
		boolean found;

		Iterator ithm = amountPerTog.keySet().iterator();
		while (ithm.hasNext()) {
			// proceed with the current key
			found = false;
			key = (String) ithm.next();
			// retrieve amount
			double amount = ((Double) amountPerTog.get(key)).doubleValue();
			// search if the ArTransactionDetail with current TurnovergroupID
			// exists in the collection
			Iterator it = arDetails.iterator();
			while (it.hasNext()) {
				arTransDetail = (ARTransactionDetail) it.next();
				if (arTransDetail.getTurnoverGroup().getID() == Long.parseLong(key.substring(0,
					key.indexOf("||")))
					&& arTransDetail.getBusinessUnit().getID() == Long.parseLong(key.substring(key
						.indexOf("||") + 2))) {
					// if so, then just add the amounts
					arTransDetail.setAmount(arTransDetail.getAmount() + amount);
					found = true;
					break;
				}
			}
			// if not, then add a new ARTransactionDetail in the array
			if (!found) {
				arTransDetail = new ARTransactionDetail();
				arTransDetail.setDbFlag('I');
				arTransDetail.setAmount(amount);
				arTransDetail.setTurnoverGroup(new TurnoverGroup(Long.parseLong(key.substring(0,
					key.indexOf("||")))));
				arTransDetail.setBusinessUnit(new BusinessUnit(Long.parseLong(key.substring(key
					.indexOf("||") + 2))));
				arDetails.add(arTransDetail);
			}
		}
		return arDetails;
	}

	/**
	 * The log goes into an INVOICE folder under the log folder, or a relative INVOICE folder when
	 * none is configured. The file name carries the timestamp; null is returned when creation
	 * fails.
	 */
	protected static synchronized ScheduledProcessLogFile createLogFileForInvoice(final String fileName, final long absLogProcessJob_ID) {
		Calendar cal = Calendar.getInstance();
		String folder = null;
		if (ABSFolders.getInstance().getLogFolder().length() > 0) {
			folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "INVOICE";
		} else {
			folder = "INVOICE";
		}

		try {
			return new ScheduledProcessLogFile(fileName, sdf.format(cal.getTime()), absLogProcessJob_ID, InvoiceFinalization.settingLogDestination, folder);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return null;
		}

	}

	/**
	 * Errors go to the listener's error channel and into the log with priority 3; normal messages
	 * use priority 1. Write failures are only logged.
	 */
	private void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message, boolean error) {
		try {
			if (proxyPL != null) {
				if (error) {
					proxyPL.setErrorMessage(message);
				} else {
					proxyPL.setMessage(message);
				}
			}
			if (error) {
				addToLog(fw, message, 3);
			} else {
				addToLog(fw, message, 1);
			}
		} catch (IOException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgCannot_write"));
		}
	}

	private void addToLog(ScheduledProcessLogFile fw, String message) throws IOException {
		addToLog(fw, message, -1);
	}

	/**
	 * Failures reported by the log file are logged and swallowed, so message writing never stops
	 * finalization.
	 */
	protected void addToLog(ScheduledProcessLogFile fw, String message, int priority) throws IOException {
		try {
			fw.addMessageLinePlusNewLine(message, priority);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}

	/**
	 * Types 1 to 25 map to a label padded with spaces, and type 11 depends on the EASYCARE flag.
	 * Any other type, such as 28, gives the unpadded unknown text.
	 */
	private String getLineDescription(int ilt) {
		switch (ilt) {
			case 1:
				return SP + res.getString("msgRENT") + SP;
			case 2:
				return SP + res.getString("msgWASH") + SP;
			case 3:
				return SP + res.getString("msgSOIL_WEIGHT") + SP;
			case 4:
				return SP + res.getString("msgCLEAN_WEIGHT") + SP;
			case 5:
				return SP + res.getString("msgSALES") + SP;
			case 6:
				return SP + res.getString("msgREPAIR") + SP;
			case 7:
				return SP + res.getString("msgREPLACEMENT") + SP;
			case 8:
				return SP + res.getString("msgAUTO_REPLACEMENT") + SP;
			case 9:
				return SP + res.getString("msgLOSS") + SP;
			case 10:
				return SP + res.getString("msgRESIDUALVALUE") + SP;
			case 11:
				if (!hasEasyCare) {
					return SP + res.getString("msgOVERUSE") + SP;
				} else {
					return SP + res.getString("msgOVERUSEEasyCare") + SP;
				}
			case 12:
				return SP + res.getString("msgPREPEMBLEM") + SP;
			case 13:
				return SP + res.getString("msgFINANCE") + SP;
			case 14:
				return SP + res.getString("msgCASH_DELAY") + SP;
			case 15:
				return SP + res.getString("msgMISCELLANEOUS") + SP;
			case 16:
				return SP + res.getString("msgSPECIALCHARGE") + SP;
			case 17:
				return SP + res.getString("msgMINIMUMINVOICEAMOUNT") + SP;
			case 18:
				return SP + res.getString("msgTAX") + SP;
			case 19:
				return SP + res.getString("msgEMBLEMRENT") + SP;
			case 20:
				return SP + res.getString("msgLOCKERRENT") + SP;
			case 21:
				return SP + res.getString("msgLOCKERSERVICE") + SP;
			case 22:
				return SP + res.getString("msgLEASE") + SP;
			case 23:
				return SP + res.getString("msgSTOCKCHARGE") + SP;
			case 24:
				return SP + res.getString("msgLOST_CUST_RESVAL_CHARGE") + SP;
			case 25:
				return SP + res.getString("msgLOST_REVENUE_CHARGE") + SP;
			default:
				return res.getString("msgUNKNOWN");
		}
	}

	/**
	 * Reports customer number, debtor name, client number and name for client invoices, and
	 * invoice date. A null header gives the no-invoices text.
	 */
	private String getMessageCustomerAndDate(InvoiceHeader ih) {
		if (ih != null) {
			return res.getString("msgCustomer1") + ih.getCustomer().getNumber() + SP
				+ ih.getDebtor().getName()
				+ SP
				+ (ih.getInvoiceHeaderClient() != null ? res.getString("msgCustomer1")
					+ SP
					+ (ih.getInvoiceHeaderClient() != null ? ih.getInvoiceHeaderClient()
						.getClient().getClientNumber() : -1) + SP
					+ (ih.getInvoiceHeaderClient() != null ? ih
						.getInvoiceHeaderClient().getClient().getName() : -1) + SP : "")
				+ res.getString("msginvoice_date1") + SP + ih.getInvoiceDate();
		} else {
			return res.getString("msgNo_test_invoices");
		}
	}

	private String getMessageCodeAndDescription(InvoiceLine il) {
		return res.getString("msgCode") + SP + il.getCode() + res.getString("msgdescription") + SP
			+ il.getDescription();
	}

	/**
	 * The not-finalized prefix and extra text are optional: (true, "X", "Y") gives prefix X Y,
	 * while (false, null, "Y") gives just Y. Always sent as an error.
	 */
	private void showMessageNotFinalized(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, boolean invoiceNotFinalized,
		String extraMessage, String message) {
		String msg = "";
		msg = (invoiceNotFinalized ? res.getString("msgInvoice_not_finalized") + SP : "")
			+ (extraMessage != null ? extraMessage + SP : "") + message;
		showMessage(proxyPL, logProcessing, msg, true);
	}

	/**
	 * Names the debtor, invoice date and split-up code of a group member that was not finalized
	 * because another member failed.
	 */
	private void showMessageNotFinalizedSplitUp(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader ih) {
		String msg = "";
		msg = res.getString("msgInvoice_not_finalized9") + SP + res.getString("msgCustomer1") + SP
			+ ih.getDebtor().getNumber() + SP + ih.getDebtor().getName() + SP
			+ res.getString("msginvoice_date1") + SP + ih.getInvoiceDate() + SP
			+ res.getString("msgInvoice_splitup_code") + SP + ih.getSplitUpCode();
		showMessage(proxyPL, logProcessing, msg, true);
	}

	/**
	 * Appends the missing EDI details reported for the invoice.
	 */
	private void showMessageNotFinalizedEDI(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader ih, String extraSTR) {
		String msg = "";
		msg = res.getString("msgInvoice_not_finalized")
			+ SP + res.getString("msgCustomer1") + SP
			+ ih.getDebtor().getNumber() + SP + ih.getDebtor().getName() + SP
			+ res.getString("msginvoice_date1") + SP + ih.getInvoiceDate() + SP
			+ res.getString("msgInvoice_not_finalized13") + SP +
			extraSTR;
		showMessage(proxyPL, logProcessing, msg, true);
	}

	/**
	 * numberOfFinalizedInvoices, firstInvNo, lastInvNo and totalAmnt are not reset by
	 * finalizeInvoices, so callers reuse an instance only after setting them.
	 */
	public void setNumberOfFinalizedInvoices(int numberOfFinalizedInvoices) {
		this.numberOfFinalizedInvoices = numberOfFinalizedInvoices;
	}

	public int getNumberOfFinalizedInvoices() {
		return numberOfFinalizedInvoices;
	}

	public void setFirstInvNo(long firstInvNo) {
		this.firstInvNo = firstInvNo;
	}

	public long getFirstInvNo() {
		return firstInvNo;
	}

	public void setLastInvNo(long lastInvNo) {
		this.lastInvNo = lastInvNo;
	}

	public long getLastInvNo() {
		return lastInvNo;
	}

	public double getTotalAmnt() {
		return totalAmnt;
	}
}

/*
 * Applies mass price changes to general price lists and to customer-specific prices, and writes
 * one localized report line per record to a progress listener and to a log file. updatePrices
 * handles one price list type chosen by a numeric code. updatePricePerChain walks several types in
 * chain mode and then rewrites the price index code and lock date of every list it touched. Both
 * entry points copy their arguments into instance fields, open the log, print a header and call
 * updatePricesGPL or updatePricesPLPC, which fetch candidate records from the pdPrices helper and
 * dispatch each one to a handler for its type. Each handler returns 2 when it stored a new price
 * starting at startDate and 1 otherwise, and the loops commit after every 2 when canCommit is set.
 */
package obvatia.bl.customer;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDCustomerEasyCarePrice;
import obvatia.dal.billing.IPDCustomerImageCarePrice;
import obvatia.dal.billing.IPDPLPCInsurancePrice;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerBgProtectionPrice;
import obvatia.dal.customer.IPDCustomerRentPrice;
import obvatia.dal.customer.IPDCustomerRepairPrice;
import obvatia.dal.customer.IPDCustomerReplacementPrice;
import obvatia.dal.customer.IPDCustomerSalesPrice;
import obvatia.dal.customer.IPDCustomerSpecialChargePrice;
import obvatia.dal.customer.IPDCustomerWashPrice;
import obvatia.dal.customer.IPDCustomerWeightPrice;
import obvatia.dal.customer.IPDGeneralBgProtectionPrice;
import obvatia.dal.customer.IPDGeneralEmblemPrice;
import obvatia.dal.customer.IPDGeneralInsurancePrice;
import obvatia.dal.customer.IPDGeneralPriceList;
import obvatia.dal.customer.IPDGeneralRentPrice;
import obvatia.dal.customer.IPDGeneralRepairPrice;
import obvatia.dal.customer.IPDGeneralReplacementPrice;
import obvatia.dal.customer.IPDGeneralSalesPrice;
import obvatia.dal.customer.IPDGeneralSpecialChargePrice;
import obvatia.dal.customer.IPDGeneralWashPrice;
import obvatia.dal.customer.IPDGeneralWeightPrice;
import obvatia.dal.customer.IPDPriceListPerCustomer;
import obvatia.dal.customer.IPDPriceUpdateHistory;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.garment.IPDDefaultWearerPrice;
import obvatia.dal.garment.IPDEmblemTemplateLinePrice;
import obvatia.dal.garment.IPDWearerEmpPrice;
import obvatia.dal.garment.IPDWearerInvPrice;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import obvatia.bl.DescriptionObject;
import obvatia.bl.product.Product;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.HelperTools;
import java.io.File;
import obvatia.dal.Transaction;
import java.util.Iterator;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.RepairType;
import obvatia.bl.billing.CustomerImageCarePrice;
import obvatia.bl.garment.EmblemTemplateLinePrice;
import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.bl.garment.WearerInvPrice;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.StringTokenizer;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.bl.billing.CustomerEasyCarePrice;
import obvatia.bl.billing.PLPCInsurancePrice;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import java.sql.Timestamp;

/**
 * Prototype scope gives every lookup its own instance. A run keeps its selection, counters, report
 * buffer and currency cache in instance fields, and each entry method sets pdPrices to null when
 * it finishes normally, so one instance serves one run.
 */
@Service
@Scope("prototype")
public class PriceUpdates implements MethodObject {	
	/**
	 * Localized text for every report line. The constructor loads it from the ServerMessages_Res
	 * bundle, using the session language and the JVM default country.
	 */
	ABSResourceBundle res;
	
	/**
	 * Name of the subfolder that holds the report files. createLogFile writes the same value as a
	 * literal when it builds the folder path, so a change here must be repeated there.
	 */
	public static final String LOG_DIRECTORY = "PRICEUPDATE";
	/**
	 * Same text as the "Priceupdate" prefix that both entry methods pass literally to
	 * createLogFile as the first part of the log file name.
	 */
	private static final String PROCESSING_FILE_NAME = "Priceupdate";
	private static final String SP = " "; // space
	/**
	 * Report columns are separated by runs of four spaces. The header and row builders below write
	 * those runs inline.
	 */
	private static final String TAB_1_AS_SPACES = "    ";
	private static final String TAB = "    ";
	private static final String TAB_2_AS_SPACES = TAB + TAB;
	private static final String TAB_3_AS_SPACES = TAB + TAB + TAB;
	private static final String TAB_4_AS_SPACES = TAB + TAB + TAB + TAB;
	private static final String COLUMN = ":";
	private static final String COMMA = ", ";

	//TODO: PDC: Use ENumvalue here
	private static final int REASON_OK = 0; // "Total price updated for products and price lists";
	/**
	 * The show* methods receive these reasons as plain int literals. 0, or any unlisted value,
	 * prints the formatted old and new price. 1, 2 and 3 print a localized no-price or
	 * already-priced text instead. 4 is passed when skipProduct rejects a record whose price
	 * already starts on or after the target date.
	 */
	private static final int REASON_NOPRICE_PRIOR = 1; // "There is no price prior to the given date";
	private static final int REASON_HASPRICEUPDATED_SAMEDAY = 2; // "A price from the same type (price or cost) record already has been inserted for the given same date";
	private static final int REASON_NOPRICE = 3; // "The record already has that type (price or cost) and there is no price to be inserted";

	private static final int REASON_HASPRICEUPDATED_AFTER = 4; // "Price has been updated after apllying the update";

	/**
	 * These match how the code reads return values: a handler, or getLastPriceForUpdateGPL,
	 * returning 1 means nothing was found or stored. A handler returning 2 means a new price was
	 * stored, and the record is committed and counted.
	 */
	private static final int NO_PRICE_TOINSERT = 1; // Check if any price was readed in the source range in order to apply price update in the target range

	private static final int HAS_NEWPRICE = 2; // Return code that indicates if price provided as argument is posterior to price updated

	/**
	 * Same bounds that updatePricePerChain assigns to fromChanges and toChanges as literals, so a
	 * chain run covers every changes-per-week value from -1 to 999.
	 */
	static final int minChangesNumber = -1;
	static final int maxChangesNumber = 999;

	/**
	 * Log of the current run. An entry method creates it before the header, it is passed to every
	 * show* call, and the entry method's finally block ends it and sets it back to null.
	 */
	private ScheduledProcessLogFile logProcessing = null;
	
	/**
	 * Listener for progress bars and messages. showMessage calls it without a null check, so it
	 * must be set before the first report line; both entry methods assign it as their first step.
	 */
	ProxyCallbackProgressListener proxyPL;

	/**
	 * The selection fields below copy the entry method arguments. Each all* flag travels to the
	 * pdPrices queries next to its from/to pair, and showUserSelection prints All instead of the
	 * range when the flag is true.
	 */
	long businessUnitID;
	boolean updateGeneralPriceList;
	boolean updateChainPriceList;
	boolean updateMoreCustomerPriceListType;
	/**
	 * Numeric price list type from 1 to 28. It chooses the report title, the priceType group, the
	 * header columns, which filters the header prints, and which handler updatePricesGPL or
	 * updatePricesPLPC calls.
	 */
	int priceUpdateListType;
	boolean allPriceIndexCodes;
	String fromPriceIndexCode;
	String toPriceIndexCode;
	String priceIndexCode;
	boolean allPriceList;
	String fromPriceCode;
	String toPriceCode;
	boolean allMarketSegments;
	String fromMarketSegmentCode;
	String toMarketSegmentCode;
	boolean allCustomers;
	long minCustomerNumber;
	long maxCustomerNumber;
	boolean allChains;
	String fromChainCode;
	String toChainCode;
	boolean allProductGroups;
	boolean allProducts;
	boolean allSizes;
	boolean allFinishingMethods;
	boolean allBudgetProtectionComponents;
	boolean allWeighingCategories;
	boolean allRepairTypes;
	boolean allChanges;
	boolean allSpecialCharges;
	boolean allWearerFunction;
	/**
	 * Read from the plant's SETPRICEPERCHANGE setting in the constructor, and left false if that
	 * read throws. It only affects the changes-per-week header line printed for type 3.
	 */
	boolean setPricePerChange = false;
	String fromProductGroupCode;
	String toProductGroupCode;
	String fromProductCode;
	String toProductCode;
	String fromSizeCode;
	String toSizeCode;
	String fromFinishingMethodCode;
	String toFinishingMethodCode;
	int fromBudgetProtectionComponent;
	int toBudgetProtectionComponent;
	String fromWeighingCategoryCode;
	String toWeighingCategoryCode;
	/**
	 * Changes-per-week range for type 3. The header prints it only when from is at least 1 and to
	 * is at most 9999; otherwise it prints All.
	 */
	long fromChanges;
	long toChanges;
	/**
	 * Frequency range for type 4. The header prints it only when it lies within 1 to 53, and a
	 * chain run sets exactly that span.
	 */
	long fromFrequency;
	long toFrequency;
	String fromRepairTypeCode;
	String toRepairTypeCode;
	String fromSpecialChargeCode;
	String toSpecialChargeCode;
	String fromWearerFunctionCode;
	String toWearerFunctionCode;
	/**
	 * Repair updates (type 9) can change the fixed price, the per-minute price or both. A part
	 * whose flag is false is stored with whatever value the last lookup returned.
	 */
	boolean updateFixedRepairPrice;
	boolean updatePerMinutePrice;
	boolean applyPercentage;
	/**
	 * Percentage points to add: 5 turns 20.00 into 21.00 and -10 turns 20.00 into 18.00.
	 * computeNewPrice applies it before considering any fixed amount.
	 */
	double percentage;
	/**
	 * The fixed amount is added only when no percentage is applied, or when the percentage left
	 * the rounded price unchanged. See computeNewPrice.
	 */
	boolean applyFixedAmount;
	double fixedAmount;
	/**
	 * When true and currencyID is positive, new prices are rounded with that currency's decimals
	 * instead of the record's own currency. updatePricePerChain derives this flag from currencyID
	 * > 0.
	 */
	boolean applyCurrency;
	long currencyID;
	/**
	 * Day the new prices start. Each handler compares stored start dates with it and writes it
	 * into the price it stores.
	 */
	Date startDate;
	/**
	 * Set only by updatePricePerChain. When not null, every handler copies the price that was
	 * valid on the day before this date instead of computing a new one, and the skip check
	 * compares with this date.
	 */
	Date undoPriceUpdateDate;
	/**
	 * The day before undoPriceUpdateDate, computed with ABSUtil.getDatePlusDays and -1. Undo
	 * lookups search for the price valid on this day.
	 */
	Date undoPriceUpdateDateMinusOne;
	/**
	 * When set, a record whose price already starts on or after startDate is reported with reason
	 * 4 and left alone. In undo mode this happens only when the price starts strictly after
	 * undoPriceUpdateDate.
	 */
	boolean skipProduct;
	/**
	 * Customer runs skip every customer for which pdPDContractsPerCustomer reports an anniversary
	 * price at startDate, and print a line naming it.
	 */
	boolean excludeAniversary;
	/**
	 * Passed to the customer product query. It chooses the message printed for a customer without
	 * records, and it makes the first lookup for non-per-piece rent prices search without a date.
	 */
	boolean includeInactive;

	/**
	 * False marks a test run. Handlers still call createInfo or create, but the per-record
	 * Transaction.commit calls are skipped, nothing is collected for the chain index code and lock
	 * date stage, and the totals print 0 as committed.
	 */
	boolean canCommit;

	/**
	 * Price group derived from priceUpdateListType and passed to the pdPrices queries; types 2, 3,
	 * 4, 11 and 12, for example, all map to 2. For groups 1 to 10, the labels returned by
	 * getPriceListTypeCode follow the same numbering.
	 */
	int priceType = 0;
	/**
	 * totalRecords counts every candidate visited, updated or not. The GPL and CSPL counters count
	 * handler results of 2, and totalRecordsUpdated is set to their sum after a pass.
	 */
	int totalRecords = 0;
	int totalRecordsUpdated = 0;
	int totalRecordsGPLUpdated = 0;
	int totalRecordsCSPLUpdated = 0;
	/**
	 * totalGPLUpdated counts general price lists, and totalPLCUpdated counts customer price list
	 * rows, rewritten in the index code and lock date stage of updatePricePerChain.
	 */
	int totalGPLUpdated = 0;
	int totalPLCUpdated = 0;

	/**
	 * Full log file name with timestamp and extension. createLogFile sets it, and every error
	 * message quotes it so the user can find the report.
	 */
	String logFileName = "";
	/**
	 * Scratch buffer for the line being built. Many helpers overwrite it, so its value means
	 * something only right after it is assigned.
	 */
	String msg = null;
	/**
	 * Column header and price list code of the current type, set by updatePricePerChain before
	 * each type pass. They are printed lazily, just before the first general price list or the
	 * first customer that has records.
	 */
	String msgProductTitle = null;
	String msgPriceTypeCode = null;
	/**
	 * Field initializers run before the constructor body, so the constructor can already read
	 * plant settings and the language from this session.
	 */
	Session session = AppServer.getCurrentSession();

	// PDC beans
	IPDCurrency pdCurrency;

	/**
	 * Query helper that returns candidate records and looks up stored prices. The constructor
	 * fetches it with Main.getBean, and it is set to null when an entry method finishes normally.
	 */
	IPricesPDHelper pdPrices;
	/**
	 * Data access objects for general price lists. Each general handler stores its new price
	 * through the one that matches its price class.
	 */
	IPDGeneralWashPrice pdGeneralWashPrice;
	IPDGeneralRentPrice pdGeneralRentPrice;
	IPDGeneralSalesPrice pdGeneralSalesPrice;
	IPDGeneralInsurancePrice pdGeneralInsurancePrice;
	IPDGeneralBgProtectionPrice pdGeneralBgProtectionPrice;
	IPDCustomerImageCarePrice pdCustomerImageCarePrice;
	IPDCustomerEasyCarePrice pdCustomerEasyCarePrice;
	IPDGeneralReplacementPrice pdGeneralReplacementPrice;
	IPDGeneralEmblemPrice pdGeneralEmblemPrice;
	IPDGeneralRepairPrice pdGeneralRepairPrice;
	IPDGeneralWeightPrice pdGeneralWeightPrice;
	IPDGeneralSpecialChargePrice pdGeneralSpecialChargePrice;
	/**
	 * Used by the customer wash handler to reload the customer before writing history, and by the
	 * chain stage to read a customer by number.
	 */
	IPDCustomer pdCustomer;
	/**
	 * Customer-level data access objects. The PLPC handlers store new prices through them.
	 */
	IPDCustomerWashPrice pdCustomerWashPrice;
	IPDCustomerRentPrice pdCustomerRentPrice;
	IPDCustomerSalesPrice pdCustomerSalesPrice;
	IPDCustomerReplacementPrice pdCustomerReplacementPrice;
	IPDCustomerRepairPrice pdCustomerRepairPrice;
	IPDEmblemTemplateLinePrice pdEmblemTemplateLinePrice;
	IPDCustomerWeightPrice pdCustomerWeightPrice;
	IPDCustomerSpecialChargePrice pdCustomerSpecialChargePrice;	
	IPDWearerEmpPrice pdWearerEmpPrice;
	IPDWearerInvPrice pdWearerInvPrice;
	/**
	 * Asked whether a customer has an anniversary price at startDate when excludeAniversary is
	 * set.
	 */
	IPDContractsPerCustomer pdPDContractsPerCustomer;
	IPDDefaultWearerPrice pdDefaultWearerPrice;
	//TODO: pdc: Use ENumberValue
	IPDGeneralPriceList pdGeneralPriceList;
	/**
	 * pdGeneralPriceList, just above, and this object rewrite the price index code and lock date
	 * of general and customer price lists in the chain stage.
	 */
	IPDPriceListPerCustomer pdPriceListPerCustomer;
	IPDPLPCInsurancePrice pdPLPCInsurancePrice;

	IPDCustomerBgProtectionPrice pdCustomerBgProtectionPrice;

	/**
	 * Receives one history row per stored customer price and per rewritten customer price list.
	 */
	IPDPriceUpdateHistory pdPriceUpdateHistory;

	/**
	 * Cached currency of the last price handled. getCurrencyForNewPrice reloads it whenever the
	 * effective currency ID changes, and the entry methods reset it to null so the first price of
	 * a run always loads it.
	 */
	Currency currency = null;
	/**
	 * Decimals of the cached currency. computeNewPrice rounds with it and the show* methods format
	 * with it; it stays 0 until a currency is loaded.
	 */
	int currencyDecimals = 0;

	//TODO: pdc: Use enum value
	Language language;

	//TODO: pdc: Get List from pdc
	ArrayList gplList = new ArrayList<IPDGeneralPriceList>();
	/**
	 * With gplList above, holds the lists touched by a definitive chain run. gplList collects
	 * general price lists in updatePricesGPL. This list collects Customer objects in
	 * updatePricesPLPC, which the chain stage later replaces with "*"-separated key strings.
	 */
	ArrayList customerList = new ArrayList<>();

	/**
	 * Module flags read in the constructor. hasEasyCare changes the labels for type 19 and for
	 * price group 9. hasCustomerInsurancePriceProduct gates customer updates for type 19.
	 * hasBudgetProtection adds the component range to the header.
	 */
	private boolean hasEasyCare;

	private boolean hasCustomerInsurancePriceProduct;

	private boolean hasBudgetProtection;

	/**
	 * Prepares the helper, settings, language and bundle a run needs. It reads the session's
	 * business unit and plant throughout, so a current session must exist when the instance is
	 * created.
	 */
	public PriceUpdates() {
		pdPrices = Main.getBean(PricesPDHelper.class);

		try {
			// Any failure while reading the setting leaves setPricePerChange false.
			setPricePerChange = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "SETPRICEPERCHANGE");
		} catch (Exception e) {
		}
		
		//TODO: pdc: PDC: get language
		language = session.getCurrentLanguage();
		// The bundle locale combines the lowercased session language code with the JVM default
		// country; code "EN" on a JVM whose default country is "US" gives en_US.
		String languageCode = session.getCurrentLanguage().getCode();
		Locale defaultLocale = Locale.getDefault();
		String country = defaultLocale.getCountry();
		languageCode = languageCode.toLowerCase();
		res = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(
				languageCode, country));

		try {
			// Each flag is true when the plant code has the named module. An exception from any of
			// the three checks jumps to the catch block.
			hasEasyCare = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "EASYCARE");

			hasCustomerInsurancePriceProduct = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "CUSTOMERINSURANCEPRICEPRODUCT");

			hasBudgetProtection = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "BUDGETPROTECTION");
		} catch (Exception e) {
			hasEasyCare = false;
		}

	}

	/**
	 * ThreadLocal because SimpleDateFormat keeps mutable state. This one formats the run timestamp
	 * in the first header line.
	 */
	private static final ThreadLocal<SimpleDateFormat> sdf2 = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("MM/dd/yyyy HH:mm");
		}
	};

	/**
	 * Date-only format used for the start, lock and undo dates in the report.
	 */
	private static final ThreadLocal<SimpleDateFormat> sdf3 = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("MM/dd/yyyy");
		}
	};

	/**
	 * Runs one price update for the type in priceUpdateListType. It stores the arguments, opens
	 * the log, prints header and selection, runs updatePricesGPL or updatePricesPLPC, and prints
	 * totals. Cancellation and errors are reported through the listener or the server exception
	 * handler, the method returns normally, and the log is closed in finally. It never assigns
	 * undoPriceUpdateDate, so on a fresh instance every handler computes new prices rather than
	 * copying old ones.
	 */
	public void updatePrices(ProxyCallbackProgressListener proxyPL, int settingLogDestination, long absLogProcessJobID,
			long businessUnitID, boolean updateGeneralPriceList, int priceUpdateListType, boolean allPriceIndexCodes, String fromPriceIndexCode, String toPriceIndexCode, boolean allPriceList, String fromPriceCode, String toPriceCode, boolean allMarketSegments, String fromMarketSegmentCode, String toMarketSegmentCode, boolean allChains, String fromChainCode, String toChainCode, boolean allCustomers,
			long minCustomerNumber, long maxCustomerNumber, boolean allProductGroups, boolean allProducts, boolean allSizes, boolean allFinishingMethods, boolean allWeighingCategories, boolean allRepairTypes, boolean allChanges, boolean allSpecialCharges, boolean allWearerFunction, String fromProductGroupCode, String toProductGroupCode, String fromProductCode,
			String toProductCode, String fromSizeCode, String toSizeCode, String fromFinishingMethodCode, String toFinishingMethodCode, String fromWeighingCategoryCode, String toWeighingCategoryCode, long fromChanges, long toChanges, long fromFrequency, long toFrequency, String fromRepairTypeCode, String toRepairTypeCode, String fromSpecialChargeCode,
			String toSpecialChargeCode, String fromWearerFunctionCode, String toWearerFunctionCode, boolean updateFixedRepairPrice, boolean updatePerMinutePrice, boolean applyPercentage, double percentage, boolean applyFixedAmount, double fixedAmount, boolean applyCurrency, long currencyID, java.sql.Date startDate, boolean skipProduct, boolean excludeAniversary,
			boolean includeInactive, boolean canCommit, boolean allBudgetProtectionComponents, int fromBudgetProtectionComponent, int toBudgetProtectionComponent) throws Exception {

		// save given parameters in fields for further use ...
		this.proxyPL = proxyPL;
		this.businessUnitID = businessUnitID;
		this.updateGeneralPriceList = updateGeneralPriceList;
		this.priceUpdateListType = priceUpdateListType;
		this.allPriceIndexCodes = allPriceIndexCodes;

		this.fromPriceIndexCode = fromPriceIndexCode;
		this.toPriceIndexCode = toPriceIndexCode;
		this.allPriceList = allPriceList;
		this.fromPriceCode = fromPriceCode;
		this.toPriceCode = toPriceCode;
		this.allMarketSegments = allMarketSegments;
		this.fromMarketSegmentCode = fromMarketSegmentCode;
		this.toMarketSegmentCode = toMarketSegmentCode;
		this.allChains = allChains;
		this.fromChainCode = fromChainCode;
		this.toChainCode = toChainCode;
		this.allCustomers = allCustomers;
		this.minCustomerNumber = minCustomerNumber;
		this.maxCustomerNumber = maxCustomerNumber;
		this.allProductGroups = allProductGroups;

		this.allProducts = allProducts;
		this.allSizes = allSizes;
		this.allFinishingMethods = allFinishingMethods;
		// the wearer employment price update is not filtered by product
		if (this.priceUpdateListType == 11) {
			// This override comes after the assignments above, so they cannot overwrite it. The
			// header and the candidate query both read these fields, so wearer employment runs
			// select every product.
			this.allProductGroups = true;
			this.allProducts = true;
			this.allSizes = true;
			this.allFinishingMethods = true;
		}
		this.allWeighingCategories = allWeighingCategories;
		this.allRepairTypes = allRepairTypes;
		this.allChanges = allChanges;
		this.fromProductGroupCode = fromProductGroupCode;
		this.toProductGroupCode = toProductGroupCode;
		this.fromProductCode = fromProductCode;
		this.toProductCode = toProductCode;
		this.fromSizeCode = fromSizeCode;
		this.toSizeCode = toSizeCode;
		this.fromFinishingMethodCode = fromFinishingMethodCode;
		this.toFinishingMethodCode = toFinishingMethodCode;
		this.fromWeighingCategoryCode = fromWeighingCategoryCode;
		this.toWeighingCategoryCode = toWeighingCategoryCode;
		this.fromChanges = fromChanges;
		this.toChanges = toChanges;
		this.fromFrequency = fromFrequency;
		this.toFrequency = toFrequency;

		this.fromRepairTypeCode = fromRepairTypeCode;
		this.toRepairTypeCode = toRepairTypeCode;

		this.updateFixedRepairPrice = updateFixedRepairPrice;
		this.updatePerMinutePrice = updatePerMinutePrice;

		this.applyPercentage = applyPercentage;
		this.percentage = percentage;
		this.applyFixedAmount = applyFixedAmount;
		this.fixedAmount = fixedAmount;
		this.applyCurrency = applyCurrency;
		this.currencyID = currencyID;
		this.startDate = startDate;
		this.skipProduct = skipProduct;
		this.excludeAniversary = excludeAniversary;
		this.includeInactive = includeInactive;
		this.canCommit = canCommit;
		this.allSpecialCharges = allSpecialCharges;
		this.fromSpecialChargeCode = fromSpecialChargeCode;
		this.toSpecialChargeCode = toSpecialChargeCode;
		this.allWearerFunction = allWearerFunction;
		this.fromWearerFunctionCode = fromWearerFunctionCode;
		this.toWearerFunctionCode = toWearerFunctionCode;
		this.allBudgetProtectionComponents = allBudgetProtectionComponents;
		this.fromBudgetProtectionComponent = fromBudgetProtectionComponent;
		this.toBudgetProtectionComponent = toBudgetProtectionComponent;

		String name = "";
		String logname = "";
		// Each case sets the localized title, the name part used in the log file name, and the
		// priceType group. An unlisted type leaves both names empty and priceType unchanged.
		switch (priceUpdateListType) // set the name of the price being updated
		{
		case 1:
			name = res.getString("msgWashPrice");
			logname = "WashPrice";
			priceType = 1;
			break;
		case 2:
			name = res.getString("msgRentPerPiecePrice");
			logname = "RentPerPiecePrice";
			priceType = 2;
			break;
		case 3:
			name = res.getString("msgRentOnChangesPerWeekPrice");
			logname = "RentOnChangesPerWeekPrice";
			priceType = 2;
			break;
		case 4:
			name = res.getString("msgRentPerFrequencyPrice");
			logname = "RentPerFrequencyPrice";
			priceType = 2;
			break;
		case 5:
			name = res.getString("msgSoilWeighingPrice");
			logname = "SoilWeighingPrice";
			priceType = 5;
			break;
		case 6:
			name = res.getString("msgCleanWeighingPrice");
			logname = "CleanWeighingPrice";
			priceType = 5;
			break;
		case 7:
			name = res.getString("msgSalesPrice");
			logname = "SalesPrice";
			priceType = 4;
			break;
		case 8:
			name = res.getString("msgReplacementPrice");
			logname = "ReplacementPrice";
			priceType = 3;
			break;
		case 9:
			name = res.getString("msgRepairPrice");
			logname = "RepairPrice";
			priceType = 6;
			break;
		case 10:
			name = res.getString("msgEmblemPrice");
			logname = "EmblemPrice";
			priceType = 7;
			break;
		case 11:
			name = res.getString("msgWearerEmploymentPrice");
			logname = "WearerEmploymentPrice";
			priceType = 2;
			break;
		case 12:
			name = res.getString("msgWearerInventoryPrice");
			logname = "WearerInventoryPrice";
			priceType = 2;
			break;
		case 13:
			name = res.getString("msgWashCogOnlyPrice");
			logname = "WashCogOnlyPrice";
			priceType = 1;
			break;
		case 14:
			name = res.getString("msgLeasePrice");
			logname = "LeasePrice";
			priceType = 2;
			break;
		case 15:
			name = res.getString("msgWashSplitPrice");
			logname = "WashSplitPrice";
			priceType = 1;
			break;
		case 16:
			name = res.getString("msgRentSplitPrice");
			logname = "RentSplitPrice";
			priceType = 2;
			break;
		case 17:
			name = res.getString("msgRentUnderUsePrice");
			logname = "RentUnderUsePrice";
			priceType = 2;
			break;
		case 18:
			name = res.getString("msgImageCarePrice");
			logname = "ImageCarePrice";
			priceType = 9;
			break;
		case 19:
			// Type 19 gets the easy care label when that module is present, but its log file name
			// stays GarmentInsurancePrice.
			if (hasEasyCare) {
				name = res.getString("msgEasyCarePrice");
			} else {
				name = res.getString("msgGarmentInsurancePrice");
			}
			logname = "GarmentInsurancePrice";
			priceType = 9;
			break;
		case 20:
			name = res.getString("msgSpecialChargePrice");
			logname = "SpecialChargePrice";
			priceType = 10;
			break;
		case 21:
			name = res.getString("msgRentPerInvoiceFrequencyPrice");
			logname = "RentPerInvoiceFrequencyPrice";
			priceType = 2;
			break;
		case 22:
			name = res.getString("msgRentResidential");
			logname = "ResidentialRent";
			priceType = 2;
			break;
		case 23:
			name = res.getString("msgLoan");
			logname = "Loan";
			priceType = 2;
			break;
		case 24:
			name = res.getString("msgWashHeavySoil");
			logname = "WashHeavySoil";
			priceType = 1;
			break;
		case 25:
			name = res.getString("msgWearerFunctionSpecial");
			logname = "WearerFunctionSpecial";
			priceType = 11;
			break;
		case 26:
			name = res.getString("msgEasyCarePrice");
			logname = "EasyCarePrice";
			priceType = 9;
			break;
		case 27:
			name = res.getString("msgGarmentInsurancePrice");
			logname = "GarmentInsurancePrice";
			priceType = 9;
			break;
		case 28:
			name = res.getString("msgGarmentInsurancePrice");

			// Type 28 reuses the garment insurance label; only the log file name marks it as
			// budget protection.
			logname = "BudgetProtectionType";
			priceType = 9;
			break;
		default:
			break;
		}
		// One localized text for the report and one fixed text for the file name.
		String priceUpdateMode = (canCommit) ? res.getString("Definitive_Run") : res.getString("Test_Run");
		// The file name joins prefix, type, this mode and a timestamp, giving for example
		// Priceupdate_WashPrice_TestRun_, then the sdf timestamp, then .log.
		String priceUpdateModeName = (canCommit) ? "Definitive" : "TestRun";

		// open the log file

		logProcessing = createLogFile("Priceupdate", logname, priceUpdateModeName, absLogProcessJobID, settingLogDestination);

		// Clearing the cache makes the first computeNewPrice or undo lookup load the currency and
		// print its banner.
		this.currency = null;
		currencyDecimals = 0;
		try {
			// Each header line is a label, four spaces, a colon, a space and the value; both entry
			// methods use the same layout.
			this.msg = res.getString("Price_update_done_at") + "    " + ":" + " " + sdf2.get().format(Calendar.getInstance().getTime());
			showMessage(proxyPL, logProcessing, this.msg, false); // show header
			this.msg = res.getString("Price_update_mode") + "    " + ":" + " " + priceUpdateMode;
			showMessage(proxyPL, logProcessing, this.msg, false); // show header
			this.msg = res.getString("Price_update_for") + "    " + ":" + " " + name;
			showMessage(proxyPL, logProcessing, this.msg, false); // show header
			this.msg = res.getString("Price_update") + "    " + ":" + " " + (updateGeneralPriceList ? res.getString("General_Pricelist") : res.getString("Customer_Related"));
			showMessage(proxyPL, logProcessing, this.msg, false); // show header
			addNewLineToLog(logProcessing);

			// show selection criteria
			if (updateGeneralPriceList) {
				// General list runs filter by price index code and price list code. Customer runs
				// filter by market segment, customer number and chain instead.
				showUserSelection(res.getString("Price_Index_Code"), allPriceIndexCodes, fromPriceIndexCode, toPriceIndexCode);
				showUserSelection(res.getString("Price_List_t"), allPriceList, fromPriceCode, toPriceCode);
			} else {
				showUserSelection(res.getString("Market_Segment_t"), allMarketSegments, fromMarketSegmentCode, toMarketSegmentCode);
				showUserSelection(res.getString("Customers_t"), allCustomers, "" + minCustomerNumber, "" + maxCustomerNumber);
	
				showUserSelection(res.getString("Chain_t"), allChains, "" + fromChainCode, "" + toChainCode);
			}

			/*
			 * show user selection by product subgroup, product, size, finishing method
			 */
			if (priceUpdateListType == 1 || priceUpdateListType == 2 || priceUpdateListType == 3 || priceUpdateListType == 4
					|| priceUpdateListType == 7 || priceUpdateListType == 8 || priceUpdateListType == 12 || priceUpdateListType == 13
					|| priceUpdateListType == 14 || priceUpdateListType == 17 || priceUpdateListType == 15 || priceUpdateListType == 16 || priceUpdateListType == 26
					|| priceUpdateListType == 18 || priceUpdateListType == 19 || priceUpdateListType == 28
					|| priceUpdateListType == 22 || priceUpdateListType == 23 || priceUpdateListType == 24) {
				// Types that filter by product group. Emblems (10) are filtered by product and
				// size but not by group, so type 10 appears only in the next list.
				showUserSelection(res.getString("Product_Groups_t"), allProductGroups, fromProductGroupCode, toProductGroupCode);
			}
			// Product and size filters. The budget protection component range is added only when
			// that module is present.
			if (priceUpdateListType == 1 || priceUpdateListType == 2 || priceUpdateListType == 3 || priceUpdateListType == 4
					|| priceUpdateListType == 7 || priceUpdateListType == 8 || priceUpdateListType == 10 || priceUpdateListType == 12
					|| priceUpdateListType == 13 || priceUpdateListType == 14 || priceUpdateListType == 17 || priceUpdateListType == 15
					|| priceUpdateListType == 16 || priceUpdateListType == 26 || priceUpdateListType == 18 || priceUpdateListType == 19
					|| priceUpdateListType == 28
					|| priceUpdateListType == 22 || priceUpdateListType == 23 || priceUpdateListType == 24) {
				showUserSelection(res.getString("Products_t"), allProducts, fromProductCode, toProductCode);
				showUserSelection(res.getString("Size_Definitions"), allSizes, fromSizeCode, toSizeCode);
				// Components are printed by their labels from
				// getBudgetProtectionComponentDescription, so an unset value prints as an empty
				// string.
				if (hasBudgetProtection) {
					showUserSelection(res.getString("Budget_Protections"), allBudgetProtectionComponents, getBudgetProtectionComponentDescription(fromBudgetProtectionComponent), getBudgetProtectionComponentDescription(toBudgetProtectionComponent));
				}
			}
			// Only these types carry a finishing method, so only they print its range.
			if (priceUpdateListType == 1 || priceUpdateListType == 2 || priceUpdateListType == 3 || priceUpdateListType == 4
					|| priceUpdateListType == 12 || priceUpdateListType == 13 || priceUpdateListType == 14 || priceUpdateListType == 17
					|| priceUpdateListType == 15 || priceUpdateListType == 16 || priceUpdateListType == 22 || priceUpdateListType == 23
					|| priceUpdateListType == 24) {
				showUserSelection(res.getString("Finishing_Methods"), allFinishingMethods, fromFinishingMethodCode, toFinishingMethodCode);
			}

			// show user selection for changes per week
			if (priceUpdateListType == 3) {
				// With allChanges false, the range 2 to 5 prints From 2 To 5, while 0 to 5 falls
				// through to All.
				this.msg = res.getString("Changes_Per_Week") + "    " + ":" + " ";
				// All including star needs both allChanges and the SETPRICEPERCHANGE setting;
				// allChanges alone falls through to the range check.
				if (allChanges && setPricePerChange) {
					this.msg += res.getString("All_including_star");
				} else if (fromChanges >= 1 && toChanges <= 9999) {
					this.msg += res.getString("From") + " " + fromChanges + " " + res.getString("To") + " " + toChanges;
				} else {
					this.msg += res.getString("All");
				}
				showMessage(proxyPL, logProcessing, this.msg, false); // show header
			}

			// show user selection for frequency
			if (priceUpdateListType == 4) {
				this.msg = res.getString("Frequencies") + "    " + ":" + " ";
				// If the range reaches outside 1 to 53 on either side, All is printed instead.
				if (fromFrequency >= 1 && toFrequency <= 53) {
					this.msg += res.getString("From") + " " + fromFrequency + " " + res.getString("To") + " " + toFrequency;
				} else {
					this.msg += res.getString("All");
				}
				showMessage(proxyPL, logProcessing, this.msg, false); // show header
			}

			// show user selection for weighing categories
			if (priceUpdateListType == 6 || priceUpdateListType == 5) {
				// Types 5 and 6 share this line; msg3 names the category kind, clean for 6 and
				// soil for 5.
				this.msg = res.getString("Weighing_Categories") + "    " + ":" + " ";
				String msg3 = res.getString("Type_") + " " + ((priceUpdateListType == 6) ? res.getString("CLEAN") : res.getString("SOIL"));
				if (allWeighingCategories) {
					this.msg += res.getString("All_") + msg3;
				} else {
					this.msg += res.getString("From") + " " + fromWeighingCategoryCode + " " + res.getString("To") + " " + toWeighingCategoryCode + "." + msg3;
				}
				showMessage(proxyPL, logProcessing, this.msg, false); // show header
			}

			// show user selection for repair types
			if (priceUpdateListType == 9) {
				this.msg = res.getString("Repair_Types") + "    " + ":" + " ";
				// msg3 states which of the two repair price parts the run will change.
				String msg3 = res.getString("Update_Fixed_Repair") + (updateFixedRepairPrice ? res.getString("YES") : res.getString("NO")) + " " + res.getString("Update_Price_Per") + (updatePerMinutePrice ? res.getString("YES") : res.getString("NO"));
				if (allRepairTypes) {
					this.msg += res.getString("All_") + msg3;
				} else {
					this.msg += res.getString("From") + " " + fromRepairTypeCode + " " + res.getString("To") + " " + toRepairTypeCode + res.getString("KEY1") + msg3;
				}
				showMessage(proxyPL, logProcessing, this.msg, false); // show header
			}

			// show user selection for special charges types
			if (priceUpdateListType == 20) {
				this.msg = res.getString("SpecialCharges") + "    " + ":" + " ";

				String msg3 = res.getString("Type_") + " " + res.getString("SPECIALCHARGE");

				if (allSpecialCharges) {
					this.msg += res.getString("All_") + msg3;
				} else {
					this.msg += res.getString("From") + " " + fromSpecialChargeCode + " " + res.getString("To") + " " + toSpecialChargeCode + "." + msg3;
				}
				showMessage(proxyPL, logProcessing, this.msg, false); // show header

			}

			// show user selection for wearer function type
			if (priceUpdateListType == 25) {
				this.msg = res.getString("WearerFunctionSpecial") + "    " + ":" + " ";

				String msg3 = res.getString("Type_") + " " + res.getString("WearerFunction");

				if (allWearerFunction) {
					this.msg += res.getString("All_") + msg3;
				} else {
					this.msg += res.getString("From") + " " + fromWearerFunctionCode + " " + res.getString("To") + " " + toWearerFunctionCode + "." + msg3;
				}
				showMessage(proxyPL, logProcessing, this.msg, false); // show header

			}

			addNewLineToLog(logProcessing);
			// show user selection for new values
			if (applyPercentage) {
				// The percentage is printed as given, followed by the KEY2 text.
				this.msg = res.getString("Price_update_percentage") + "    " + ":" + " " + percentage + res.getString("KEY2");

				showMessage(proxyPL, logProcessing, this.msg, false); // show header
			}

			// The currency is loaded before the fixed amount is printed, so the amount shows that
			// currency's decimals. Without applyCurrency it is formatted with 0 decimals.
			if (applyCurrency) {
				currency = getCurrency(currencyID);
				currencyDecimals = currency.getDecimals();
			}

			if (applyFixedAmount) {
				this.msg = res.getString("Price_update_fixed") + "    " + ":" + " " + formatPrice(fixedAmount, currencyDecimals);

				showMessage(proxyPL, logProcessing, this.msg, false); // show header
			}
			if (applyCurrency) {
				addNewLineToLog(logProcessing);
				this.msg = res.getString("Price_update_currency") + "    " + ":" + " " + currency.getCode();

				showMessage(proxyPL, logProcessing, this.msg, false); // show header
				addNewLineToLog(logProcessing);

			}

			// Converted to java.util.Date so the SimpleDateFormat can format it.
			java.util.Date sd;
			sd = new java.util.Date(startDate.getTime());
			this.msg = res.getString("Price_update_start") + "    " + ":" + " " + sdf3.get().format(sd);

			showMessage(proxyPL, logProcessing, this.msg, false); // show header

			this.msg = res.getString("Miscelaneous_") + " ";

			// With none of the three options set, one None selected line is printed. Otherwise the
			// label is followed by one line for each active option.
			if (!skipProduct && !excludeAniversary && !(includeInactive)) {
				this.msg += res.getString("None_selected");
				showMessage(proxyPL, logProcessing, this.msg, false); // show header
			} else {
				showMessage(proxyPL, logProcessing, this.msg, false); // show header
				if (skipProduct) {
					this.msg = res.getString("Skip_products_that");
					showMessage(proxyPL, logProcessing, this.msg, false); // show header
				}
				// The anniversary and inactive options only affect customer runs, so general list
				// runs do not print them.
				if (excludeAniversary && (!updateGeneralPriceList)) {
					this.msg = res.getString("Exclude_Customers");
					showMessage(proxyPL, logProcessing, this.msg, false); // show header
				}
				if (includeInactive && (!updateGeneralPriceList)) {
					this.msg = res.getString("Include_Inactive");
					showMessage(proxyPL, logProcessing, this.msg, false); // show header
				}
			}

			// Section counters and headers
			addNewLineToLog(logProcessing);
			// Types not excluded here get a header chosen by type in the branches below. The
			// excluded product types share the product column layout built in the else branch.
			if (priceUpdateListType != 1 && priceUpdateListType != 2 && priceUpdateListType != 7 && priceUpdateListType != 8
					&& priceUpdateListType != 13 && priceUpdateListType != 14 && priceUpdateListType != 17
					&& priceUpdateListType != 15 && priceUpdateListType != 16 && priceUpdateListType != 26 && priceUpdateListType != 18
					&& priceUpdateListType != 19 && priceUpdateListType != 28
					&& priceUpdateListType != 22 && priceUpdateListType != 23 && priceUpdateListType != 24) {
				if (priceUpdateListType == 3) {
					this.msg = res.getString("Product_Code") + "    " + res.getString("Product_Description") + "    " + "    " + res.getString("Size_Code") + "    " + res.getString("Finishing_Method_Code") + "    " + res.getString("Changes_Per_Week") + "    " + res.getString("Old_Price") + "    "
							+ res.getString("New_Price");
				} else if (priceUpdateListType == 4) {
					this.msg = res.getString("Product_Code") + "    " + res.getString("Product_Description") + "    " + "    " + res.getString("Size_Code") + "    " + res.getString("Finishing_Method_Code") + "    " + res.getString("Frequency") + "    " + res.getString("Old_Price")
							+ "    " + res.getString("New_Price");
				} else if (priceUpdateListType == 10) {
					// Debug working mode adds object IDs in brackets to every row, so headers get
					// extra padding in that mode to stay aligned.
					this.msg = res.getString("Emblem_Code") + "    " + "    " + "    " + "    " + "    ";
					// extra column spacing in debug working mode
					if (ExceptionHandlerBase.isDebugWorkingMode()) {
						this.msg += "    ";
					}
					this.msg += res.getString("Size_Code") + "    " + "    " + "    " + "    " + res.getString("Old_Price") + "    " + res.getString("New_Price");
				} else if (priceUpdateListType == 6 || priceUpdateListType == 5) // we don't use here size and fin method code
				{
					this.msg = res.getString("Weighing_Category") + "    " + "    " + "    " + res.getString("Old_Price") + "    " + res.getString("New_Price");
				} else if (priceUpdateListType == 9) {
					this.msg = res.getString("Repair_Type_Code") + "    " + "    " 
							+ res.getString("Old_Price") + "    " + res.getString("New_Price") + "    " + "    " 
							+ res.getString("Old_Price_Per_Minute") + " " + res.getString("New_Price_Per_Minute");
				} else if (priceUpdateListType == 11) {
					// Fixed widths 9, 35 and 11 match the rightPad widths used by
					// showWearerEmployment.
					this.msg = ABSUtil.rightPad(res.getString("Wearer"), 9, ' ') + ABSUtil.rightPad(res.getString("Wearer_Name"), 35, ' ') + ABSUtil.rightPad(res.getString("Employment"), 11, ' ') + res.getString("Old_Price") + "    " + "    " + res.getString("New_Price");
				} else if (priceUpdateListType == 12) {
					this.msg = ABSUtil.rightPad(res.getString("Wearer"), 9, ' ') + ABSUtil.rightPad(res.getString("Wearer_Name"), 35, ' ') + ABSUtil.rightPad(res.getString("Product"), 13, ' ') + ABSUtil.rightPad("", 31, ' ') + ABSUtil.rightPad(res.getString("Size1"), 13, ' ')
							+ ABSUtil.rightPad(res.getString("Finishing_Method"), 17, ' ') + res.getString("Old_Price") + "    " + "    " + res.getString("New_Price");
				} else if (priceUpdateListType == 20) {
					this.msg = res.getString("SpecialCharges") + "    " + "    " + "    " + res.getString("Old_Price") + "    " + res.getString("New_Price");
				} else if (priceUpdateListType == 25) {
					this.msg = res.getString("WearerFunctionSpecial") + "    " + "    " + "    " + res.getString("Old_Price") + "    " + res.getString("New_Price");
				}
			} else {
				// Sales (7) and replacement (8) rows have no finishing method, so their header
				// fills that column with spaces.
				this.msg = res.getString("Product_Code") + "    ";
				// extra column spacing in debug working mode
				if (ExceptionHandlerBase.isDebugWorkingMode()) {
					this.msg += "    ";
				}
				this.msg += res.getString("Product_Description") + "    " + "    " + res.getString("Size_Code") + "    ";
				if ((priceUpdateListType == 7) || (priceUpdateListType == 8)) {
					this.msg += "    " + "    " + "    ";
				} else {
					this.msg += res.getString("Finishing_Method_Code") + "    ";
					// keep the columns aligned outside debug working mode
					if (!ExceptionHandlerBase.isDebugWorkingMode()) {
						this.msg += "    ";
					}
				}
				this.msg += res.getString("Old_Price") + "    " + res.getString("New_Price");
			}

			// The column header is printed once here. updatePricePerChain stores it in
			// msgProductTitle instead and prints it lazily.
			showMessage(proxyPL, logProcessing, this.msg, false); // show header

			// totalRecords and totalRecordsUpdated restart at 0; totalRecordsUpdated is recomputed
			// from the GPL and CSPL counters after the pass.
			totalRecords = 0; // from the number of products/records processing started
			totalRecordsUpdated = 0; // from the number of products/records which were updated

			addNewLineToLog(logProcessing);
			// The updateGeneralPriceList argument decides the whole branch: general price lists,
			// or customer-specific prices.
			if (updateGeneralPriceList) {
				updatePricesGPL();
			} else {
				updatePricesPLPC();
			}

			totalRecordsUpdated = totalRecordsCSPLUpdated + totalRecordsGPLUpdated;

			addNewLineToLog(logProcessing);
			this.msg = res.getString("Total_products") + " " + totalRecords + " " + ".";
			showMessage(proxyPL, logProcessing, this.msg, false); // show at the end of report

			String msg2 = canCommit ? "" : res.getString("_Test_Run_");

			// The first number is what was committed and the second what was updated. A test run
			// that updated 12 records prints 0 from 12 followed by the test run marker.
			this.msg = res.getString("Total_products1") + " " + (canCommit ? totalRecordsUpdated : 0) + " " + res.getString("from2") + " " + totalRecordsUpdated + " " + msg2 + " " + ".";

			showMessage(proxyPL, logProcessing, this.msg, false); // show at the end of report
			// Releases references once the report is complete; pdPrices is not recreated
			// afterwards.
			proxyPL = null;
			currency = null;
			pdPrices = null;
		} catch (ProcessCancelledException pce) {

			// Cancellation ends the run quietly. The listener gets the cancel text, the finally
			// block still closes the log, and records committed before the cancellation stay
			// committed.
			if (proxyPL != null) {
				proxyPL.setCancelledMessage(pce.getMessage());
			}

			return;
		} catch (Exception ex) {
			// Other failures go to the server exception handler and are not rethrown, so callers
			// cannot tell a failed run from a finished one by catching exceptions.
			ExceptionHandlerServer.handle(ex);
			return;
		} finally {

			// Runs on every path, so the log is ended after normal completion, cancellation or an
			// error.
			closeLog(logProcessing);

			logProcessing = null;
		}
	}

	/**
	 * File-name timestamp: the pattern yyyyMMdd'_'HH'h'mm yields eight digits, an underscore, the
	 * hour, the letter h and the minutes.
	 */
	private static final ThreadLocal<SimpleDateFormat> sdf = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
		}
	};
	
	/**
	 * Creates new ScheduledProcessLogFile
	 * 
	 * @param fileName					File name
	 * @param priceTypeName				Price type name
	 * @param runTypeName				Run type name
	 * @param absLogProcessJobID		Job Id
	 * @param settingLogDestination
	 * @return the created log file
	 * @throws ServerArchipelException
	 */
	private ScheduledProcessLogFile createLogFile(String fileName, 
			String priceTypeName, String runTypeName, long absLogProcessJobID, int settingLogDestination)
			throws ServerArchipelException {

		// The report file goes under the configured log folder, or under a relative PRICEUPDATE
		// folder when no log folder is configured, and the folder is created first. The process
		// name is prefix_type_mode, and the file name appends _timestamp.log.
		Calendar cal = Calendar.getInstance();
		String timestamp = sdf.get().format(cal.getTime());
		// With an empty type name, as updatePricePerChain passes, the process name contains a
		// double underscore, as in Priceupdate__Definitive.
		String processName = fileName + "_" + priceTypeName + "_" + runTypeName;
		fileName = processName + "_" + timestamp + ".log";
		String folder = null;
		if (ABSFolders.getInstance().getLogFolder().length() > 0) {
			folder = ABSFolders.getInstance().getLogFolder()
					+ File.separatorChar + "PRICEUPDATE";
		} else {
			folder = "PRICEUPDATE";
		}
		HelperTools.makeFolder(folder);
		// Kept only for error messages. The log object receives the process name and timestamp
		// separately.
		logFileName = fileName;
		return new ScheduledProcessLogFile(processName, timestamp,
				absLogProcessJobID, settingLogDestination, folder);
	}

	/**
	 * Sends a line to the listener first and then to the log. Only a ServerArchipelException from
	 * the log write is caught; anything the listener throws propagates to the entry method's catch
	 * blocks.
	 */
	private void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message, boolean error) {
		try {
			if (error) {
				proxyPL.setErrorMessage(message);
			} else {
				proxyPL.setMessage(message);
			}
			// priority 3 = error, 1 = information
			addToLog(fw, message, error ? 3 : 1);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_into_log"));
		}
	}

	private void addToLog(ScheduledProcessLogFile fw, String message) throws ServerArchipelException {
		addToLog(fw, message, 1);
	}
	private void addToLog(ScheduledProcessLogFile fw, String message, int priority) throws ServerArchipelException {
		fw.addMessageLinePlusNewLine(message, priority);
	}
	/**
	 * A line holding a single space serves as the blank separator line in the report.
	 */
	private void addNewLineToLog(ScheduledProcessLogFile fw) throws ServerArchipelException {
		addToLog(fw, " ");
	}

	/**
	 * Accepts null. A failure while ending the file is only logged, so it does not replace the
	 * run's own outcome.
	 */
	private void closeLog(ScheduledProcessLogFile logProcessing) {
		try {
			if (logProcessing != null) {
				logProcessing.end();
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_close_log_file"));
		}
	}

	// notify if there is different currency
	private int getCurrencyForNewPrice(ScheduledProcessLogFile logProcessing, long dbCurrencyID) throws Exception {
		// Returns the decimals to round with. The effective currency is the run's override when
		// applyCurrency is set with a positive ID, and the record's own currency otherwise. Prices
		// in currency 3 followed by prices in currency 7 reload the cache at the first price in 7
		// and, outside chain mode, print a banner with its code and decimals; later prices in 7
		// reuse the cache.
		long localCurrencyID = 0;
		if (applyCurrency && currencyID>0) {
    		localCurrencyID = currencyID;
		} else {
			localCurrencyID = dbCurrencyID;
		}
		if (currency == null || currency.getID() != localCurrencyID) {
			currency = getCurrency(localCurrencyID);
			currencyDecimals = currency.getDecimals();
			// In chain mode the banner is suppressed, just as the show* methods suppress
			// non-updated rows there.
			if (!updateMoreCustomerPriceListType) {
				addNewLineToLog(logProcessing);
				msg = res.getString("The_Following_Prices") + " " + currency.getCode() + " " + res.getString("with") + " " + currencyDecimals + " " + res.getString("decimals");
				showMessage(proxyPL, logProcessing, msg, false);
				addNewLineToLog(logProcessing);
			}
		}
		return currencyDecimals;
	}
	
	/**
	 * Builds a Currency holding only the ID and lets pdCurrency fill in the rest, including the
	 * code and decimals read later.
	 */
	private Currency getCurrency(long currencyID) throws Exception {	
		Currency currency = new Currency(currencyID);
		pdCurrency.loadInfo(currency);
		return currency;
	}
	
	/**
	 * Prints name : All, or name : From x To y. The from and to values are printed as given, which
	 * is why numeric ranges are passed in as strings.
	 */
	private void showUserSelection(String name, boolean all, String from, String to) {
		String msg = name + "    " + ":" + " ";
		if (all) {
			msg += res.getString("All");
		} else {
			msg += res.getString("From") + " " + from + " " + res.getString("To") + " " + to;
		}
		showMessage(proxyPL, logProcessing, msg, false);
	}
	
	/**
	 * Heading for the rows of one general price list. Debug working mode adds the list ID in
	 * brackets, and a null index code prints as nothing.
	 */
	private void showGeneralPriceList(long generalPriceListID, String  code, String priceIndexCode) {
		if (ExceptionHandlerBase.isDebugWorkingMode()) {
			msg = res.getString("General_Price_List") 
				+ "    " + ":" + " " + code + "(" + generalPriceListID + ")" + " " + (priceIndexCode==null ? "" : priceIndexCode);
		} else {			
			msg = res.getString("General_Price_List") + "    " + ":" + " " + code + " " + (priceIndexCode==null ? "" : priceIndexCode);
		}
		showMessage(proxyPL, logProcessing, msg, false);
	}
		
	/**
	 * Report row for rent prices, with a changes-per-week column for types 3 and 4. Columns are
	 * padded with dupSP to fixed widths: product code AB12 gets 8 spaces to fill 12, while a
	 * longer code gets none and shifts the rest of the row right.
	 */
	private void showProductRent(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, Product product, long sizeID, String sizeCode, long finishingMethodID, String finMethodCode, int changesPerWeek, double oldPrice, double newPrice, int noDecimals, int reason) {
		String msg = null;
		long productID = product.getID();
		String productCode = product.getCode();
		DescriptionObject desc = product.getDescription(language);
		
		// A missing description object and a null description text both print as an empty column.
		String productDescription = desc==null ? "" : desc.getDescription();
		if(productDescription == null)
			productDescription = "";
		if (ExceptionHandlerBase.isDebugWorkingMode()) {
			msg = (productCode + "(" + productID + ")" + dupSP(12 - productCode.length())) + " " + "    " + productDescription + dupSP(30 - productDescription.length()) + " " + sizeCode + "(" + sizeID + ")" + dupSP(12 - sizeCode.length())
				+ " " + finMethodCode + "(" + finishingMethodID + ")" + dupSP(6 - finMethodCode.length());
		} else {
			msg = productCode + dupSP(12 - productCode.length()) + " " + "    " + productDescription + dupSP(30 - productDescription.length()) + " " + sizeCode + dupSP(12 - sizeCode.length())
					+ " " + finMethodCode + dupSP(12 - finMethodCode.length());
		}
		// Both types print the changesPerWeek value passed in.
		if (priceUpdateListType == 3 || priceUpdateListType == 4) {
			msg += "        " +changesPerWeek + " " + " ";
		}
		// Reason 0, or any unlisted value, falls to the last branch and prints the formatted old
		// and new prices.
		if (reason == 1) {
			msg += " " + res.getString("has_no_price");
		} else if (reason == 3) {
			msg += " " + res.getString("has_no_price_");
		} else if (reason == 2) {
			msg += " " + res.getString("has_already_a_price");
		} else if (reason == 4) {
			msg += " " + res.getString("has_already_a_price1");
		} else {
			msg += "        " + getFormattedPrices(oldPrice, newPrice, noDecimals);
		}
		// In chain mode only successful rows are printed, so skipped records leave no line in that
		// report.
		if (!updateMoreCustomerPriceListType || reason == 0) {
			showMessage(proxyPL, fw, msg, false);
		}
	}
	
	/**
	 * Same row layout as showProductRent without the changes column. In undo mode, reasons 1 and 4
	 * use their own texts.
	 */
	private void showProduct(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, Product product, long sizeID, String sizeCode, long finishingMethodID, String finMethodCode, double oldPrice, double newPrice, int noDecimals, int reason) {
		String msg = null;
		long productID = product.getID();
		String productCode = product.getCode();
		DescriptionObject desc = product.getDescription(language);
		String productDescription = desc==null ? "" : desc.getDescription();
		if(productDescription == null)
			productDescription = "";
		if (ExceptionHandlerBase.isDebugWorkingMode()) {
			msg = (productCode + "(" + productID + ")" + dupSP(12 - productCode.length())) + " " + "    " + productDescription + dupSP(30 - productDescription.length()) + " " + sizeCode + "(" + sizeID + ")" + dupSP(12 - sizeCode.length())
					+ " " + finMethodCode + "(" + finishingMethodID + ")" + dupSP(6 - finMethodCode.length());
		} else {
			msg = productCode + dupSP(12 - productCode.length()) + " " + "    " + productDescription + dupSP(30 - productDescription.length()) + " " + sizeCode + dupSP(12 - sizeCode.length())
					+ " " + finMethodCode + dupSP(12 - finMethodCode.length());
		}
		if (reason == 1) {
			if (undoPriceUpdateDate!=null) {
				msg += " " + res.getString("has_no_price1");	
			} else {
				msg += " " + res.getString("has_no_price");
			}
		} else if (reason == 3) {
			msg += " " + res.getString("has_no_price_");
		} else if (reason == 2) {
			msg += " " + res.getString("has_already_a_price");
		} else if (reason == 4) {
			if (undoPriceUpdateDate!=null) {
				msg += " " + res.getString("has_already_a_price2");
			} else {
				msg += " " + res.getString("has_already_a_price1");
			}
		} else {
			msg += "        " + getFormattedPrices(oldPrice, newPrice, noDecimals);
		}
		if (!updateMoreCustomerPriceListType || reason == 0) {
			showMessage(proxyPL, fw, msg, false);
		}
	}
	
	/**
	 * Row for prices keyed by product and size only, such as sales, replacement, emblem, care and
	 * budget protection prices. Outside debug mode the size column is padded to 20 characters.
	 */
	private void showProduct(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, Product product, long sizeID, String sizeCode, double oldPrice, double newPrice, int noDecimals, int reason) {
		String msg = null;
		long productID = product.getID();
		String productCode = product.getCode();
		DescriptionObject desc = product.getDescription(language);
		String productDescription = desc==null ? "" : desc.getDescription();
		if(productDescription == null)
			productDescription = "";
		if (ExceptionHandlerBase.isDebugWorkingMode()) {
			msg = (productCode + "(" + productID + ")" + dupSP(12 - productCode.length())) + " " + "    " + productDescription + dupSP(30 - productDescription.length()) + " " + sizeCode + "(" + sizeID + ")" + dupSP(12 - sizeCode.length());
		} else {
			msg = productCode + dupSP(12 - productCode.length()) + " " + "    " + productDescription + dupSP(30 - productDescription.length()) + " " + sizeCode + dupSP(20 - sizeCode.length());
		}
		if (reason == 1) {
			msg += " " + res.getString("has_no_price");
		} else if (reason == 3) {
			msg += " " + res.getString("has_no_price_");
		} else if (reason == 2) {
			msg += " " + res.getString("has_already_a_price");
		} else if (reason == 4) {
			msg += " " + res.getString("has_already_a_price1");
		} else {
			msg += "            " + getFormattedPrices(oldPrice, newPrice, noDecimals);
		}
		if (!updateMoreCustomerPriceListType || reason == 0) {
			showMessage(proxyPL, fw, msg, false);
		}
	}
	
	/**
	 * Printed for every reason, also in chain mode, unlike the product rows.
	 */
	private void showWearerEmployment(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String wearerNumber, String wearerName, String employmentSequence, double oldPrice, double newPrice, int noDecimals, int reason) {
		String msg = ABSUtil.rightPad(wearerNumber, 9, ' ') + ABSUtil.rightPad(wearerName, 35, ' ') + ABSUtil.rightPad(employmentSequence, 11, ' ');
		if (reason == 1) {
			msg += " " + res.getString("has_no_price");
		} else if (reason == 3) {
			msg += " " + res.getString("has_no_price_");
		} else if (reason == 2) {
			msg += " " + res.getString("has_already_a_price");
		} else if (reason == 4) {
			msg += " " + res.getString("has_already_a_price1");
		} else {
			msg += "            " + getFormattedPrices(oldPrice, newPrice, noDecimals);
		}
		showMessage(proxyPL, fw, msg, false);
	}
	
	/**
	 * Widths 9, 35, 13, 31, 13 and 17 match the header that updatePrices builds for type 12.
	 */
	private void showWearerInventory(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String wearerNumber, String wearerName, Product product, String sizeCode, String finMethodCode, double oldPrice, double newPrice, int noDecimals, int reason) {
		String productCode = product.getCode();
		DescriptionObject desc = product.getDescription(language);
		String productDescription = desc==null ? "" : desc.getDescription();
		if(productDescription == null)
			productDescription = "";

		String msg = ABSUtil.rightPad(wearerNumber, 9, ' ') + ABSUtil.rightPad(wearerName, 35, ' ')
				+ ABSUtil.rightPad(productCode, 13, ' ') + ABSUtil.rightPad(productDescription, 31, ' ') + ABSUtil.rightPad(sizeCode, 13, ' ') + ABSUtil.rightPad(finMethodCode, 17, ' ');
		if (reason == 1) {
			msg += " " + res.getString("has_no_price");
		} else if (reason == 3) {
			msg += " " + res.getString("has_no_price_");
		} else if (reason == 2) {
			msg += " " + res.getString("has_already_a_price");
		} else if (reason == 4) {
			msg += " " + res.getString("has_already_a_price1");
		} else {
			msg += getFormattedPrices(oldPrice, newPrice, noDecimals);
		}
		showMessage(proxyPL, fw, msg, false);
	}
	
	/**
	 * Debug mode replaces the four trailing spaces with the category ID in brackets. In chain mode
	 * only successful rows are printed.
	 */
	private void showWeighingCategory(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, long weighingCategoryID, String weighingCategoryCode, double oldPrice, double newPrice, int noDecimals, int reason) {
		String msg = null;
		if (ExceptionHandlerBase.isDebugWorkingMode()) {
			msg = weighingCategoryCode + "(" + weighingCategoryID + ")" + dupSP(6 - weighingCategoryCode.length());
		} else {
			msg = weighingCategoryCode + dupSP(6 - weighingCategoryCode.length()) + "    ";
		}
		if (reason == 1) {
			msg += " " + res.getString("has_no_price");
		} else if (reason == 3) {
			msg += " " + res.getString("has_no_price_");
		} else if (reason == 2) {
			msg += " " + res.getString("has_already_a_price");
		} else if (reason == 4) {
			msg += " " + res.getString("has_already_a_price1");
		} else {
			msg += "                " + getFormattedPrices(oldPrice, newPrice, noDecimals);
		}
		if (!updateMoreCustomerPriceListType || reason == 0) {
			showMessage(proxyPL, fw, msg, false);
		}
	}
	
	/**
	 * Shows the fixed price pair followed by the per-minute pair; both are formatted with the same
	 * decimals.
	 */
	private void showRepairType(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, long repairTypeID, String repairTypeCode, double oldPrice, double newPrice, double oldPricePerMinute, double newPricePerMinute, int noDecimals, int reason) {
		String msg = null;
		if (ExceptionHandlerBase.isDebugWorkingMode()) {
			msg = repairTypeCode + "(" + repairTypeID + ")" + dupSP(6 - repairTypeCode.length());
		} else {
			msg = repairTypeCode + dupSP(6 - repairTypeCode.length());
		}
		if (reason == 1) {
			msg += " " + res.getString("has_no_price");
		} else if (reason == 3) {
			msg += " " + res.getString("has_no_price_");
		} else if (reason == 2) {
			msg += " " + res.getString("has_already_a_price");
		} else if (reason == 4) {
			msg += " " + res.getString("has_already_a_price1");
		} else {
			msg += "                " + getFormattedPrices(oldPrice, newPrice, noDecimals) + "        " + getFormattedPricesPerMinutes(oldPricePerMinute, newPricePerMinute, noDecimals);
		}

		showMessage(proxyPL, fw, msg, false);
	}

	
	/**
	 * Customer line printed before that customer's records. The customer number is padded to 12
	 * characters measured on its decimal text, so 4711 gets 8 spaces.
	 */
	private void showCustomer(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, long customerID, long customerNumber, String customerDescription) {
		if (ExceptionHandlerBase.isDebugWorkingMode()) {
			msg = res.getString("Customer_") + " " + customerNumber + "(" + customerID + ")" + dupSP(12 - (new StringBuilder().append(customerNumber).toString()).length()) + " " + customerDescription;
		} else {
			msg = res.getString("Customer_") + " " + customerNumber + dupSP(12 - (new StringBuilder().append(customerNumber).toString()).length()) + " " + customerDescription;
		}
		showMessage(proxyPL, fw, msg, false);
	}

	/**
	 * Printed for every reason in every mode.
	 */
	private void showSpecialCharge(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, long specialChargeID, String specialChargeCode, double oldPrice, double newPrice, int noDecimals, int reason)
	{ 
		String msg = null;

		if (ExceptionHandlerBase.isDebugWorkingMode()) {
			msg = specialChargeCode + "(" + specialChargeID + ")" + dupSP(6-specialChargeCode.length()) + "";
		}else
		{
			msg = specialChargeCode + dupSP(6-specialChargeCode.length()) + "    ";
		}
		
		if(reason == 1) {
			msg = msg + " " + res.getString("has_no_price");
		} else
		if(reason == 3) {
			msg = msg + " " + res.getString("has_no_price_");
		} else
		if(reason == 2) {
			msg = msg + " " + res.getString("has_already_a_price");
		} else
		if(reason == 4) {
			msg = msg + " " + res.getString("has_already_a_price1");
		} else		
		{
			msg = msg + "                " + getFormattedPrices(oldPrice, newPrice, noDecimals);
		}
		showMessage(proxyPL, fw, msg, false);
	}	

	/**
	 * Same layout as showSpecialCharge, used for wearer function special prices.
	 */
	private void showWearerFunction(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, long wearerFunctionID, String wearerFunctionCode, double oldPrice, double newPrice, int noDecimals, int reason, Customer customer)
	{ 
		String msg = null;

		if (ExceptionHandlerBase.isDebugWorkingMode()) {
			msg = wearerFunctionCode + "(" + wearerFunctionID + ")" + dupSP(6-wearerFunctionCode.length()) + "";
		}else
		{
			msg = wearerFunctionCode + dupSP(6-wearerFunctionCode.length()) + "    ";
		}
		
		if(reason == 1) {
			msg = msg + " " + res.getString("has_no_price");
		} else
		if(reason == 3) {
			msg = msg + " " + res.getString("has_no_price_");
		} else
		if(reason == 2) {
			msg = msg + " " + res.getString("has_already_a_price");
		} else
		if(reason == 4) {
			msg = msg + " " + res.getString("has_already_a_price1");
		} else		
		{
			msg = msg + "                " + getFormattedPrices(oldPrice, newPrice, noDecimals);
		}
		showMessage(proxyPL, fw, msg, false);
	}	
	
	/**
	 * Builds the zeros of the number pattern: 2 gives "00", and formatPrice then uses the pattern
	 * #####0.00.
	 */
	private String decimals(int noDecimals){
		StringBuffer result = new StringBuffer(noDecimals);
			
		for(int i=0; i<noDecimals;i++)
		{
			result.append("0");
		}

		return new String(result);
	}
	
	/**
	 * Returns length spaces, or an empty string for zero or a negative length, so callers can pass
	 * a width minus a text length without checking it.
	 */
	private String dupSP(int length){
		if(length<=0){
			return "";
		}
		StringBuffer spaces = new StringBuffer(length);
		
		for(int i=0; i<length;i++){
			spaces.append(" ");
		} 
	
		return new String(spaces);
	}
	
	/**
	 * Runs the general price list part of a run. It asks pdPrices for every matching price record,
	 * prints a heading when the list changes, calls the handler for the type, and commits and
	 * counts each record that returns 2. In chain mode it also collects the lists whose index code
	 * and lock date the final stage rewrites.
	 */
	private void updatePricesGPL() throws Exception{
		int returnCode = 1;
		// -1 means no list heading has been printed yet in this call.
		long lastGPL_id = -1;
		
		ArrayList priceList = this.pdPrices.getProductsForPriceUpdateGPL(priceType, 
                                                                         priceUpdateListType, 
                                                                         allPriceIndexCodes, 
                                                                         fromPriceIndexCode, 
                                                                         toPriceIndexCode, 
                                                                         allPriceList, 
                                                                         fromPriceCode, 
                                                                         toPriceCode, 
                                                                         allProductGroups, 
                                                                         allProducts, 
                                                                         allSizes, 
                                                                         allFinishingMethods, 
                                                                         allWeighingCategories, 
                                                                         allRepairTypes, 
                                                                         allChanges, 
                                                                         allSpecialCharges, 
                                                                         fromProductGroupCode, 
                                                                         toProductGroupCode, 
                                                                         fromProductCode, 
                                                                         toProductCode, 
                                                                         fromSizeCode, 
                                                                         toSizeCode, 
                                                                         fromFinishingMethodCode, 
                                                                         toFinishingMethodCode, 
                                                                         fromWeighingCategoryCode, 
                                                                         toWeighingCategoryCode, 
                                                                         fromChanges, 
                                                                         toChanges, 
                                                                         fromFrequency, 
                                                                         toFrequency, 
                                                                         fromRepairTypeCode, 
                                                                         toRepairTypeCode, 
                                                                         fromSpecialChargeCode, 
                                                                         toSpecialChargeCode, 
                                                                         applyCurrency, 
                                                                         currencyID,
                                                                         allChains, 
                                                                         fromChainCode, 
                                                                         toChainCode,
                                                                         startDate,
                                                                         undoPriceUpdateDate,
                                                                         allBudgetProtectionComponents,
                                                                         fromBudgetProtectionComponent,
                                                                         toBudgetProtectionComponent);
		
		// In chain mode the outer loop over types owns the main progress bar, so this call leaves
		// the bar alone.
		if(!updateChainPriceList){
			proxyPL.setNoOfUnitsBar(priceList == null ? 0 : priceList.size());
		}
		
		// A null result from the query is treated as an empty list.
		if (priceList == null)
		{
			priceList = new ArrayList();
		}
		
		Iterator it = priceList.listIterator();

		while (it.hasNext())
		{
			if(!updateChainPriceList){
				proxyPL.incrementBar();
			}
			
			totalRecords++;

			GenericPrice genericPrice = (GenericPrice) it.next();
			GeneralPriceList gpl = genericPrice.getGeneralPriceList();
			// Reset for every record, so a type without a general handler here, such as 11 or 25,
			// counts as not updated.
			returnCode = 1;//no update done, no commit - set return code to 1
			
			//check new GPL
			if(lastGPL_id != gpl.getID()){
				// A heading is printed whenever the list ID differs from the previous record's, so
				// rows of one list share a heading only when pdPrices returns them grouped by
				// list. Before the first heading, the price list code set by updatePricePerChain
				// is printed, and msgProductTitle follows every heading.
				if(lastGPL_id == -1){
					showMessage(proxyPL, logProcessing, msgPriceTypeCode, false);
				}
				showGeneralPriceList(gpl.getID(), gpl.getCode() + " " + gpl.getDescription(), gpl.getPriceIndexCode());
				
				showMessage(proxyPL, logProcessing, msgProductTitle, false);
			}
			
			// Single runs always update. Chain runs update only when they apply a percentage or
			// undo, and only for lists without a lock date or locked before startDate. A list
			// locked on startDate itself compares as 0 and is skipped.
			if(updateGeneralPriceList || ((updateChainPriceList && (applyPercentage || undoPriceUpdateDate!=null))
					&&  (gpl.getPriceUpdateLockDate() == null || ABSUtil.compareSQLDates(startDate, gpl.getPriceUpdateLockDate()) > 0)))//if copy prices for chain locked GPL don't compute price (don't show either)
			{
				
				switch (priceUpdateListType)
				{
					case 1:
					case 13:
					case 15:
					case 24:
					{
						returnCode = updatePricesGeneralWash(logProcessing, genericPrice);
						break;
					}
					case 2:
					case 3:
					case 4:
					case 14:
					case 16:
					case 17:
					case 21:
					case 22:
					case 23:
					{
						returnCode = updatePricesGeneralRent(logProcessing, genericPrice);
						break;
					}
					case 5:
					case 6:
					{
						returnCode = updatePricesGeneralWeighing(logProcessing, genericPrice);
						break;
					}
					case 7:
					{
						returnCode = updatePricesGeneralSales(logProcessing, genericPrice);
						break;
					}
					case 8:
					{
						returnCode = updatePricesGeneralReplacement(logProcessing, genericPrice);
						break;
					}
					case 9:
					{
						returnCode = updatePricesGeneralRepair(logProcessing, genericPrice);
						break;
					}
					case 10:
					{
						returnCode = updatePricesGeneralEmblem(logProcessing, genericPrice);
						break;
					}
					case 18:
					case 19:
					case 26:
					case 27:
					{
						returnCode = updatePricesGeneralInsurance(logProcessing, genericPrice);
						break;
					}
					case 20:
					{
						returnCode = updatePricesGeneralSpecialCharge(logProcessing, genericPrice);
						break;
					}
					case 28:
					{
						returnCode = updateGeneralPricesBudgetProtection(logProcessing, genericPrice);
						break;
					}	
					default:
						break;
				}
			}
			
			// Remembered after the handler has run, so the next record can detect a change of
			// list.
			lastGPL_id = gpl.getID();
			
			// Each stored price is committed on its own, so records committed earlier stay
			// committed if a later record fails.
			if(returnCode == 2){
				if(canCommit)
					Transaction.commit();
				totalRecordsGPLUpdated++;
			}
			
			// In definitive chain runs a list is collected once, checked with contains. It is
			// collected when no price change was asked for, or when it is not locked at startDate,
			// using the same lock test as above.
			if(updateChainPriceList && canCommit && !gplList.contains(gpl) && (!(applyPercentage || undoPriceUpdateDate!=null) || gpl.getPriceUpdateLockDate() == null || ABSUtil.compareSQLDates(startDate, gpl.getPriceUpdateLockDate()) > 0)){
				gplList.add(gpl);
			}
		}
	}
	

	/**
	 * Rounds to the effective currency's decimals, which getCurrencyForNewPrice loads. 10.00 with
	 * 5 percent gives 10.50. 0.04 with 5 percent rounds back to 0.04, so a fixed amount of 0.01,
	 * if requested, is added instead and gives 0.05. With neither option set the result is 0.
	 */
	private double computeNewPrice(ScheduledProcessLogFile logProcessing, long dbCurrencyID, double oldPrice) throws Exception{
		int currencyDecimals = getCurrencyForNewPrice(logProcessing, dbCurrencyID);
		double newPrice = 0d;
		
		if(applyPercentage){
			newPrice = ABSUtil.round(oldPrice + oldPrice * (percentage / 100), currencyDecimals);
		}
		// The fixed amount is added to the old price; when it applies, the percentage result is
		// discarded.
		if((applyFixedAmount && applyPercentage && newPrice == oldPrice) ||(applyFixedAmount && !applyPercentage )){
			newPrice = ABSUtil.round(oldPrice + fixedAmount, currencyDecimals);
		}
		
		return newPrice;
	}
	
	//returns 2 when a new price was stored, 1 otherwise
	private int updatePricesGeneralWash(ScheduledProcessLogFile logProcessing, GenericPrice genericPrice) throws Exception{
		// Wash handler, also used for types 13, 15 and 24. Like every handler, it finds the stored
		// price, applies skipProduct, and falls back to the last price before startDate when the
		// stored one starts later. It stops if a price already starts on startDate, and otherwise
		// computes or copies the new price and stores it with startDate. getLastPriceForUpdateGPL
		// fills washPrice in place and returns 1 when it finds nothing.
		int returnCode = 1;
		double newPrice = 0d;
		double oldPrice = 0d;
		int compareResultDates = 0;
		Date dbStartDate;

		GeneralWashPrice washPrice = (GeneralWashPrice)genericPrice;
		// A record without a product is dropped without a report line.
		if(washPrice != null && (washPrice.getProduct() == null || washPrice.getProduct().getID() == 0)) {
			return 1;
		}
		returnCode = this.pdPrices.getLastPriceForUpdateGPL(washPrice.getGeneralPriceList().getID(),
				                                            washPrice.getProduct().getID(), 
				                                            washPrice.getSizeDefinition().getID(), 
				                                            washPrice.getFinishingMethod().getID(), 
				                                            false, 
				                                            washPrice, 
				                                            this.priceType, 
				                                            priceUpdateListType, 
				                                            applyCurrency, 
				                                            currencyID, 
				                                            startDate);
		
		// A zero price counts as no price and is reported with reason 3.
		if(returnCode != 1 && washPrice.getPrice() != 0d){

			oldPrice = washPrice.getPrice();
			//check for existing startDate
			dbStartDate = washPrice.getStartDate();
			// In undo mode the skip check compares with the undo date instead of startDate.
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate!=null?undoPriceUpdateDate:startDate);
			
			// Normal runs skip a price that starts on or after startDate; undo runs skip only one
			// that starts strictly after the undo date. A price starting two days after startDate
			// is skipped in a normal run.
			if(skipProduct && ((compareResultDates >= 0 && undoPriceUpdateDate==null) || compareResultDates > 0)) {
				showProduct(proxyPL, logProcessing, washPrice.getProduct(), 
                        washPrice.getSizeDefinition().getID(), 
                        washPrice.getSizeDefinition().getCode(), 
                        washPrice.getFinishingMethod().getID(), 
                        washPrice.getFinishingMethod().getCode(), 
                        oldPrice, 
                        newPrice, 
                        currencyDecimals, 
                        4);
				return 1;
			}
			
			// From here on, every comparison is against startDate.
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
			if(compareResultDates > 0){//a later price exists: look up the price valid at the start date
				
				// The true flag asks for the last price before startDate, and washPrice is
				// overwritten with it.
				returnCode = this.pdPrices.getLastPriceForUpdateGPL(washPrice.getGeneralPriceList().getID(), 
			                                                        washPrice.getProduct().getID(), 
			                                                        washPrice.getSizeDefinition().getID(), 
			                                                        washPrice.getFinishingMethod().getID(), 
			                                                        true, 
			                                                        washPrice, 
			                                                        priceType, 
			                                                        priceUpdateListType, 
			                                                        applyCurrency, 
			                                                        currencyID, 
			                                                        startDate);
				
				// There is no earlier price to base an increase on, so the record is reported with
				// reason 1.
				if(returnCode == 1){
					oldPrice = washPrice.getPrice();
					showProduct(proxyPL, logProcessing, washPrice.getProduct(), 
                            washPrice.getSizeDefinition().getID(), 
                            washPrice.getSizeDefinition().getCode(), 
                            washPrice.getFinishingMethod().getID(), 
                            washPrice.getFinishingMethod().getCode(), 
                            oldPrice, 
                            newPrice, 
                            currencyDecimals, 
                            1);
					return 1;
				}

				dbStartDate = washPrice.getStartDate();
				compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
			}
			// A price that already starts on startDate, for example one stored by an earlier run
			// for the same date, blocks a second insert.
			if(compareResultDates == 0){
				showProduct(proxyPL, logProcessing, washPrice.getProduct(), 
                        washPrice.getSizeDefinition().getID(), 
                        washPrice.getSizeDefinition().getCode(), 
                        washPrice.getFinishingMethod().getID(), 
                        washPrice.getFinishingMethod().getCode(), 
                        oldPrice, 
                        newPrice, 
                        currencyDecimals, 
                        2);
				return 1;//a price with this start date already exists
			}
		} else {
			// Reached when no price or a zero price was found.
			showProduct(proxyPL, logProcessing, washPrice.getProduct(), 
                        washPrice.getSizeDefinition().getID(), 
                        washPrice.getSizeDefinition().getCode(), 
                        washPrice.getFinishingMethod().getID(), 
                        washPrice.getFinishingMethod().getCode(), 
                        oldPrice, 
                        newPrice, 
                        currencyDecimals, 
                        3);
			return 1;
		}
		
//UPDATE PRICE START		
		oldPrice = washPrice.getPrice();
		// Compute mode rounds with the price list's own currency unless a run currency overrides
		// it.
		if(undoPriceUpdateDate==null){
			newPrice = computeNewPrice(logProcessing, washPrice.getGeneralPriceList().getCurrency().getID(), oldPrice);
		}else{
			// Undo mode loads the price valid on the day before the undo date into washPrice, and
			// that value becomes the new price.
			returnCode = this.pdPrices.getLastPriceForUpdateGPL(washPrice.getGeneralPriceList().getID(), 
		                                                        washPrice.getProduct().getID(), 
		                                                        washPrice.getSizeDefinition().getID(), 
		                                                        washPrice.getFinishingMethod().getID(), 
		                                                        true, 
		                                                        washPrice, 
		                                                        priceType, 
		                                                        priceUpdateListType, 
		                                                        applyCurrency, 
		                                                        currencyID, 
		                                                        undoPriceUpdateDateMinusOne);
			if(returnCode == 1){
				oldPrice = washPrice.getPrice();
				showProduct(proxyPL, logProcessing, washPrice.getProduct(), 
                        washPrice.getSizeDefinition().getID(), 
                        washPrice.getSizeDefinition().getCode(), 
                        washPrice.getFinishingMethod().getID(), 
                        washPrice.getFinishingMethod().getCode(), 
                        oldPrice, 
                        newPrice, 
                        currencyDecimals, 
                        1);
				return 1;
			}
			
			// Called for its side effect: it loads the currency decimals used to format the report
			// row, and may print a currency banner.
			getCurrencyForNewPrice(logProcessing, washPrice.getGeneralPriceList().getCurrency().getID());
			
			// The copied price is used as it is, without rounding.
			newPrice = washPrice.getPrice(); 
		}
		// The looked-up object, now carrying startDate and the new price, is handed to createInfo.
		try 
	    {
			washPrice.setStartDate(startDate);
			washPrice.setPrice(newPrice);
			this.pdGeneralWashPrice.createInfo(washPrice);

	    } catch (Exception ex) {
			// A failure while storing is written as an error line to the report and, with the user
			// name, to the server log. Returning 1 keeps the record out of the commit and the
			// counter.
			msg = res.getString("Error_updating_price") + " " + washPrice.getProduct().getCode() + " " + ".";
			String msgAdd= res.getString("See_server_error_log_");
			showMessage(proxyPL, logProcessing, msg + msgAdd, true);
			msgAdd= res.getString("See_log_file") + " " + logFileName + ".";
	    	ExceptionHandlerServer.handle(ex, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
	    	return 1;
		}
//UPDATE PRICE END
		
		showProduct(proxyPL, logProcessing, washPrice.getProduct(), 
				    washPrice.getSizeDefinition().getID(), 
				    washPrice.getSizeDefinition().getCode(), 
				    washPrice.getFinishingMethod().getID(), 
				    washPrice.getFinishingMethod().getCode(), 
				    oldPrice, 
				    newPrice, 
				    currencyDecimals, 
				    0);

		// 2 tells updatePricesGPL to commit and count this record.
		return 2;
	}

    /**
     * Rent handler for types 2, 3, 4, 14, 16, 17, 21, 22 and 23. It follows the wash handler's
     * steps, prints rows with the changes-per-week column, and stores the type of rent that
     * matches the run's type.
     */
    private int updatePricesGeneralRent(ScheduledProcessLogFile logProcessing, GenericPrice genericPrice) throws Exception {
        int returnCode;
        double oldPrice, newPrice;
        GeneralRentPrice rentPrice;
        Date dbStartDate;
        int i;

        // 1 means no update for some reason, 2 means update without error
        rentPrice = (GeneralRentPrice) genericPrice;
        // A record without a product is dropped without a report line.
        if (rentPrice != null && (rentPrice.getProduct() == null || rentPrice.getProduct().getID() == 0)) {
            return 1;
        }

        returnCode = pdPrices.getLastPriceForUpdateGPL(rentPrice.getGeneralPriceList().getID(), rentPrice.getProduct().getID(), rentPrice.getSizeDefinition().getID(), rentPrice
                .getFinishingMethod().getID(), false, rentPrice, priceType, priceUpdateListType, applyCurrency, currencyID, startDate);

        // A price that is not found, or is zero, is reported with reason 3 and zero prices.
        if (returnCode == 1 || (rentPrice.getPrice() == 0)) {
            showProductRent(proxyPL, logProcessing, rentPrice.getProduct(), rentPrice.getSizeDefinition().getID(), rentPrice.getSizeDefinition().getCode(), rentPrice
                    .getFinishingMethod().getID(), rentPrice.getFinishingMethod().getCode(), rentPrice.getChangesPerWeek(), (double) 0, (double) 0, currencyDecimals,
                    3);
            return 1;
        }
        newPrice = (double) 0;
        oldPrice = rentPrice.getPrice();
        dbStartDate = rentPrice.getStartDate();

        // check price start date
        if (undoPriceUpdateDate != null) {
            i = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate);
        } else {
            i = ABSUtil.compareSQLDates(dbStartDate, startDate);
        }

        // Same skip rule as the wash handler: on or after startDate normally, strictly after the
        // undo date in undo mode.
        if (skipProduct && ((i >= 0 && undoPriceUpdateDate == null) || (i > 0))) {
            showProductRent(proxyPL, logProcessing, rentPrice.getProduct(), rentPrice.getSizeDefinition().getID(), rentPrice.getSizeDefinition().getCode(), rentPrice
                    .getFinishingMethod().getID(), rentPrice.getFinishingMethod().getCode(), rentPrice.getChangesPerWeek(), oldPrice, newPrice, currencyDecimals,
                    4);
            return 1;
        }

        // a particular product price has a price start date later than the
        // user specified date, so look for the last price prior to this
        // price start date
        i = ABSUtil.compareSQLDates(dbStartDate, startDate);
        // The later price is replaced by the last price before startDate; its start date then
        // decides whether startDate is already taken.
        if (i > 0) {
            returnCode = pdPrices.getLastPriceForUpdateGPL(rentPrice.getGeneralPriceList().getID(), rentPrice.getProduct().getID(), rentPrice.getSizeDefinition().getID(), rentPrice
                    .getFinishingMethod().getID(), true, rentPrice, priceType, priceUpdateListType, applyCurrency, currencyID, startDate);
            if (returnCode == 1) {
                showProductRent(proxyPL, logProcessing, rentPrice.getProduct(), rentPrice.getSizeDefinition().getID(), rentPrice.getSizeDefinition().getCode(), rentPrice
                        .getFinishingMethod().getID(), rentPrice.getFinishingMethod().getCode(), rentPrice.getChangesPerWeek(), oldPrice, newPrice, currencyDecimals,
                        1);
                return 1;
            } else {
                dbStartDate = rentPrice.getStartDate();
                i = ABSUtil.compareSQLDates(dbStartDate, startDate);
            }
        }

        if (i == 0) {
            showProductRent(proxyPL, logProcessing, rentPrice.getProduct(), rentPrice.getSizeDefinition().getID(), rentPrice.getSizeDefinition().getCode(), rentPrice
                    .getFinishingMethod().getID(), rentPrice.getFinishingMethod().getCode(), rentPrice.getChangesPerWeek(), oldPrice, newPrice, currencyDecimals,
                    2);
            return 1;
        }

        oldPrice = rentPrice.getPrice();

        // if it is the first time, apply the increases to the latest price
        // otherwise apply the increases to the price before the last price
        if (undoPriceUpdateDate == null) {
            newPrice = computeNewPrice(logProcessing, rentPrice.getGeneralPriceList().getCurrency().getID(), oldPrice);
        } else {
            // When no earlier price exists in this undo branch, the row is written with
            // showProduct and has no changes column.
            returnCode = pdPrices.getLastPriceForUpdateGPL(rentPrice.getGeneralPriceList().getID(), rentPrice.getProduct().getID(), rentPrice.getSizeDefinition().getID(), rentPrice
                    .getFinishingMethod().getID(), true, rentPrice, priceType, priceUpdateListType, applyCurrency, currencyID, undoPriceUpdateDateMinusOne);

            if (returnCode == 1)
            {
                oldPrice = rentPrice.getPrice();
                showProduct(proxyPL, logProcessing, rentPrice.getProduct(), rentPrice.getSizeDefinition().getID(), rentPrice.getSizeDefinition().getCode(), rentPrice
                        .getFinishingMethod().getID(), rentPrice.getFinishingMethod().getCode(), oldPrice, newPrice, currencyDecimals, 1);
                return 1;
            }
            getCurrencyForNewPrice(logProcessing, rentPrice.getGeneralPriceList().getCurrency().getID());
            newPrice = rentPrice.getPrice();
        }

        try {
            rentPrice.setStartDate(startDate);
            rentPrice.setPrice(newPrice);
            // The stored type of rent follows the run's type: 2→1, 3→2, 4→4, 17→5, 14→6, 16→7,
            // 22→9 and 23→10. For 21 the value the lookup read is kept.
            if (priceUpdateListType == 2) {
                rentPrice.setTypeOfRent(1);
            } else if (priceUpdateListType == 3) {
                rentPrice.setTypeOfRent(2);
            } else if (priceUpdateListType == 4) {
                rentPrice.setTypeOfRent(4);
            } else if (priceUpdateListType == 17) {
                rentPrice.setTypeOfRent(5);
            } else if (priceUpdateListType == 14) {
                rentPrice.setTypeOfRent(6);
            } else if (priceUpdateListType == 16) {
                rentPrice.setTypeOfRent(7);
            } else if (priceUpdateListType == 22) {
                rentPrice.setTypeOfRent(9);
            } else if (priceUpdateListType == 23) {
                rentPrice.setTypeOfRent(10);
            }
            pdGeneralRentPrice.createInfo(rentPrice);
        } catch (Exception err) {
            msg = res.getString("Error_updating_price") + " " + rentPrice.getProduct().getCode() + " " + ".";
            String msgAdd = res.getString("See_server_error_log_");
            showMessage(proxyPL, logProcessing, msg + msgAdd, true);
            msgAdd = res.getString("See_log_file") + " " + logFileName + ".";
            ExceptionHandlerServer.handle(err, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
            return 1;
        }
        showProductRent(proxyPL, logProcessing, rentPrice.getProduct(), rentPrice.getSizeDefinition().getID(), rentPrice.getSizeDefinition().getCode(), rentPrice
                .getFinishingMethod().getID(), rentPrice.getFinishingMethod().getCode(), rentPrice.getChangesPerWeek(), oldPrice, newPrice, currencyDecimals,
                0);
        return 2;
    }

    /**
     * Sales handler (type 7). Sales prices are keyed by product and size, so 0 is passed as the
     * finishing method in every lookup.
     */
    private int updatePricesGeneralSales(ScheduledProcessLogFile logProcessing, GenericPrice genericPrice) throws Exception {
        int returnCode;
        double oldPrice, newPrice;
        GeneralSalesPrice salesPrice;
        Date dbStartDate;
        int i;

        // 1 means no update for some reason, 2 means update without error
        salesPrice = (GeneralSalesPrice) genericPrice;
        if (salesPrice != null && (salesPrice.getProduct() == null || salesPrice.getProduct().getID() == 0)) {
            return 1;
        }

        returnCode = pdPrices.getLastPriceForUpdateGPL(salesPrice.getGeneralPriceList().getID(), salesPrice.getProduct().getID(), salesPrice.getSizeDefinition().getID(),
                0, false, salesPrice, priceType, priceUpdateListType, applyCurrency, currencyID, startDate);

        // Reason 3 rows use the showProduct variant without a finishing method column.
        if ((returnCode == 1) || (salesPrice.getPrice() == 0)) {
            showProduct(proxyPL, logProcessing, salesPrice.getProduct(), salesPrice.getSizeDefinition().getID(), salesPrice.getSizeDefinition().getCode(), (double) 0,
                    (double) 0, currencyDecimals, 3);
            return 1;
        }

        newPrice = (double) 0;
        oldPrice = salesPrice.getPrice();
        dbStartDate = salesPrice.getStartDate();

        if (undoPriceUpdateDate != null) {
            i = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate);
        } else {
            i = ABSUtil.compareSQLDates(dbStartDate, startDate);

        }

        if (skipProduct && ((i >= 0 && undoPriceUpdateDate == null) || (i > 0))) {
            showProduct(proxyPL, logProcessing, salesPrice.getProduct(), salesPrice.getSizeDefinition().getID(), salesPrice.getSizeDefinition().getCode(), oldPrice,
                    newPrice, currencyDecimals, 4);
            return 1;
        }

        // a particular product price has a price start date later than the user specified date, so look for the last
        // price prior to this
        // price start date
        i = ABSUtil.compareSQLDates(dbStartDate, startDate);

        // The last sales price before startDate replaces the later one found first.
        if (i > 0) {
            returnCode = pdPrices.getLastPriceForUpdateGPL(salesPrice.getGeneralPriceList().getID(), salesPrice.getProduct().getID(), salesPrice.getSizeDefinition().getID(),
                    0, true, salesPrice, priceType, priceUpdateListType, applyCurrency, currencyID, startDate);
            if (returnCode == 1) {
                oldPrice = salesPrice.getPrice();
                showProduct(proxyPL, logProcessing, salesPrice.getProduct(), salesPrice.getSizeDefinition().getID(), salesPrice.getSizeDefinition().getCode(), oldPrice,
                        newPrice, currencyDecimals, 1);
                return 1;
            } else {
                dbStartDate = salesPrice.getStartDate();
                i = ABSUtil.compareSQLDates(dbStartDate, startDate);
            }
        }

        if (i == 0) {
            showProduct(proxyPL, logProcessing, salesPrice.getProduct(), salesPrice.getSizeDefinition().getID(), salesPrice.getSizeDefinition().getCode(), oldPrice,
                    newPrice, currencyDecimals, 2);
            return 1;
        }

        oldPrice = salesPrice.getPrice();

        // if it is the first time, apply the increases to the latest price
        // otherwise apply the increases to the price before the last price
        if (undoPriceUpdateDate == null) {
            newPrice = computeNewPrice(logProcessing, salesPrice.getGeneralPriceList().getCurrency().getID(), oldPrice);
        } else {
            returnCode = pdPrices.getLastPriceForUpdateGPL(salesPrice.getGeneralPriceList().getID(), salesPrice.getProduct().getID(), salesPrice.getSizeDefinition().getID(),
                    0, true, salesPrice, priceType, priceUpdateListType, applyCurrency, currencyID, undoPriceUpdateDateMinusOne);
            if (returnCode == 1)
            {
                oldPrice = salesPrice.getPrice();
                showProduct(proxyPL, logProcessing, salesPrice.getProduct(), salesPrice.getSizeDefinition().getID(), salesPrice.getSizeDefinition().getCode(), oldPrice,
                        newPrice, currencyDecimals, 1);
                return 1;
            }
            getCurrencyForNewPrice(logProcessing, salesPrice.getGeneralPriceList().getCurrency().getID());
            newPrice = salesPrice.getPrice();
        }

        try {
            salesPrice.setStartDate(startDate);
            salesPrice.setPrice(newPrice);
            pdGeneralSalesPrice.createInfo(salesPrice);
        } catch (Exception err) {
            msg = res.getString("Error_updating_price") + " " + salesPrice.getProduct().getCode() + " " + ".";
            String msgAdd = res.getString("See_server_error_log_");
            showMessage(proxyPL, logProcessing, msg + msgAdd, true);
            msgAdd = res.getString("See_log_file") + " " + logFileName + ".";
            ExceptionHandlerServer.handle(err, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
            return 1;
        }

        showProduct(proxyPL, logProcessing, salesPrice.getProduct(), salesPrice.getSizeDefinition().getID(), salesPrice.getSizeDefinition().getCode(), oldPrice, newPrice,
                currencyDecimals, 0);
        return 2;
    }

    /**
     * Insurance handler for types 18, 19, 26 and 27. Prices are keyed by product, size and
     * finishing method, and the flow matches the wash handler.
     */
    private int updatePricesGeneralInsurance(ScheduledProcessLogFile logProcessing, GenericPrice genericPrice) throws Exception {
        int returnCode;
        double oldPrice, newPrice;
        GeneralInsurancePrice insurancePrice;
        Date dbStartDate;
        int i;

        // 1 means no update for some reason, 2 means update without error
        insurancePrice = (GeneralInsurancePrice) genericPrice;
        if (insurancePrice != null && (insurancePrice.getProduct() == null || insurancePrice.getProduct().getID() == 0)) {
            return 1;
        }

        returnCode = pdPrices.getLastPriceForUpdateGPL(insurancePrice.getGeneralPriceList().getID(), insurancePrice.getProduct().getID(), insurancePrice.getSizeDefinition().getID(),
                insurancePrice.getFinishingMethod().getID(), false, insurancePrice, priceType, priceUpdateListType, applyCurrency, currencyID, startDate);

        if (returnCode == 1 || (insurancePrice.getPrice() == 0)) {
            showProduct(proxyPL, logProcessing, insurancePrice.getProduct(), insurancePrice.getSizeDefinition().getID(), insurancePrice.getSizeDefinition().getCode(),
                    insurancePrice.getFinishingMethod().getID(), insurancePrice.getFinishingMethod().getCode(), (double) 0, (double) 0, currencyDecimals,
                    3);
            return 1;
        }

        newPrice = (double) 0;
        oldPrice = insurancePrice.getPrice();
        dbStartDate = insurancePrice.getStartDate();

        if (undoPriceUpdateDate != null) {
            i = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate);
        } else {
            i = ABSUtil.compareSQLDates(dbStartDate, startDate);
        }

        if (skipProduct && ((i >= 0 && undoPriceUpdateDate == null) || (i > 0))) {
            showProduct(proxyPL, logProcessing, insurancePrice.getProduct(), insurancePrice.getSizeDefinition().getID(), insurancePrice.getSizeDefinition().getCode(),
                    insurancePrice.getFinishingMethod().getID(), insurancePrice.getFinishingMethod().getCode(), oldPrice, newPrice, currencyDecimals,
                    4);
            return 1;
        }

        // a particular product price has a price start date later than the
        // user specified date, so look for the last price prior to this
        // price start date
        i = ABSUtil.compareSQLDates(dbStartDate, startDate);
        if (i > 0) {
            returnCode = pdPrices.getLastPriceForUpdateGPL(insurancePrice.getGeneralPriceList().getID(), insurancePrice.getProduct().getID(), insurancePrice.getSizeDefinition().getID(),
                    insurancePrice.getFinishingMethod().getID(), true, insurancePrice, priceType, priceUpdateListType, applyCurrency, currencyID, startDate);

            if (returnCode == 1) {
                oldPrice = insurancePrice.getPrice();
                showProduct(proxyPL, logProcessing, insurancePrice.getProduct(), insurancePrice.getSizeDefinition().getID(), insurancePrice.getSizeDefinition().getCode(),
                        insurancePrice.getFinishingMethod().getID(), insurancePrice.getFinishingMethod().getCode(), oldPrice, newPrice, currencyDecimals,
                        1);
                return 1;
            } else {
                dbStartDate = insurancePrice.getStartDate();
                i = ABSUtil.compareSQLDates(dbStartDate, startDate);
            }
        }

        if (i == 0) {
            showProduct(proxyPL, logProcessing, insurancePrice.getProduct(), insurancePrice.getSizeDefinition().getID(), insurancePrice.getSizeDefinition().getCode(),
                    insurancePrice.getFinishingMethod().getID(), insurancePrice.getFinishingMethod().getCode(), oldPrice, newPrice, currencyDecimals,
                    2);

            return 1;
        }

        oldPrice = insurancePrice.getPrice();

        // if it is the first time, apply the increases to the latest price
        // otherwise apply the increases to the price before the last price
        if (undoPriceUpdateDate == null) {
            newPrice = computeNewPrice(logProcessing, insurancePrice.getGeneralPriceList().getCurrency().getID(), oldPrice);
        } else {
            returnCode = pdPrices.getLastPriceForUpdateGPL(insurancePrice.getGeneralPriceList().getID(), insurancePrice.getProduct().getID(), insurancePrice.getSizeDefinition()
                    .getID(), insurancePrice.getFinishingMethod().getID(), true, insurancePrice, priceType, priceUpdateListType, applyCurrency, currencyID, undoPriceUpdateDateMinusOne);
            if (returnCode == 1) {
                oldPrice = insurancePrice.getPrice();
                showProduct(proxyPL, logProcessing, insurancePrice.getProduct(), insurancePrice.getSizeDefinition().getID(), insurancePrice.getSizeDefinition().getCode(),
                        insurancePrice.getFinishingMethod().getID(), insurancePrice.getFinishingMethod().getCode(), oldPrice, newPrice, currencyDecimals,
                        1);
                return 1;
            }
            getCurrencyForNewPrice(logProcessing, insurancePrice.getGeneralPriceList().getCurrency().getID());
            newPrice = insurancePrice.getPrice();
        }

        try {
            insurancePrice.setStartDate(startDate);
            insurancePrice.setPrice(newPrice);
            pdGeneralInsurancePrice.createInfo(insurancePrice);
        } catch (Exception err) {
            msg = res.getString("Error_updating_price") + " " + insurancePrice.getProduct().getCode() + " " + ".";
            String msgAdd = res.getString("See_server_error_log_");
            showMessage(proxyPL, logProcessing, msg + msgAdd, true);
            msgAdd = res.getString("See_log_file") + " " + logFileName + ".";
            ExceptionHandlerServer.handle(err, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
            return 1;
        }
        showProduct(proxyPL, logProcessing, insurancePrice.getProduct(), insurancePrice.getSizeDefinition().getID(), insurancePrice.getSizeDefinition().getCode(),
                insurancePrice.getFinishingMethod().getID(), insurancePrice.getFinishingMethod().getCode(), oldPrice, newPrice, currencyDecimals, 0);
        return 2;
    }

	/**
	 * Budget protection handler (type 28). It uses the getLastPriceForUpdateGPL overload that also
	 * takes the record's price component, passes -1 as the finishing method, and reports rows with
	 * -1 and an empty finishing method code.
	 */
	private int updateGeneralPricesBudgetProtection(ScheduledProcessLogFile logProcessing, GenericPrice genericPrice) throws Exception {
		GeneralBgProtectionPrice generalBgProtectionPrice = (GeneralBgProtectionPrice) genericPrice;
		int returnCode = pdPrices.getLastPriceForUpdateGPL(generalBgProtectionPrice.getGeneralPriceList().getID(),
				generalBgProtectionPrice.getProduct().getID(), generalBgProtectionPrice.getSizeDefinition().getID(), -1L, false, generalBgProtectionPrice,
				priceType, priceUpdateListType, applyCurrency, currencyID, startDate, generalBgProtectionPrice.getPriceComponent());

		if (returnCode == 1 || generalBgProtectionPrice.getPrice() == 0.0) {
			showProduct(proxyPL, logProcessing, generalBgProtectionPrice.getProduct(),
					generalBgProtectionPrice.getSizeDefinition().getID(), generalBgProtectionPrice.getSizeDefinition().getCode(), -1L, "", 0.0, 0.0,
					currencyDecimals, 3);
			return 1;
		}
		double newPrice = 0.0;
		double oldPrice = generalBgProtectionPrice.getPrice();
		Date dbStartDate = generalBgProtectionPrice.getStartDate();
		int compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
		// The && binds before the ||, so this is the same normal-versus-undo skip rule the other
		// handlers spell out with brackets.
		if (skipProduct && (compareResultDates >= 0 && undoPriceUpdateDate == null || compareResultDates > 0)) {
			showProduct(proxyPL, logProcessing, generalBgProtectionPrice.getProduct(), generalBgProtectionPrice.getSizeDefinition().getID(),
					generalBgProtectionPrice.getSizeDefinition().getCode(), -1L, "", oldPrice, newPrice, currencyDecimals, 4);
			return 1;
		}
		compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
		if (compareResultDates > 0) {
			returnCode = pdPrices.getLastPriceForUpdateGPL(generalBgProtectionPrice.getGeneralPriceList().getID(), generalBgProtectionPrice
					.getProduct().getID(), generalBgProtectionPrice.getSizeDefinition().getID(), -1L, true, generalBgProtectionPrice, priceType,
					priceUpdateListType, applyCurrency, currencyID, startDate, generalBgProtectionPrice.getPriceComponent());
			if (returnCode == 1) {
				oldPrice = generalBgProtectionPrice.getPrice();
				showProduct(proxyPL, logProcessing, generalBgProtectionPrice.getProduct(), generalBgProtectionPrice.getSizeDefinition().getID(),
						generalBgProtectionPrice.getSizeDefinition().getCode(), -1L, "", oldPrice, newPrice, currencyDecimals, 1);
				return 1;
			}
			dbStartDate = generalBgProtectionPrice.getStartDate();
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
		}
		if (compareResultDates == 0) {
			showProduct(proxyPL, logProcessing, generalBgProtectionPrice.getProduct(), generalBgProtectionPrice.getSizeDefinition().getID(),
					generalBgProtectionPrice.getSizeDefinition().getCode(), -1L, "", oldPrice, newPrice, currencyDecimals, 2);
			return 1;
		}
		oldPrice = generalBgProtectionPrice.getPrice();
		// compute the new price
		if (undoPriceUpdateDate == null) {
			newPrice = computeNewPrice(logProcessing, generalBgProtectionPrice.getGeneralPriceList().getCurrency().getID(), oldPrice);
		} else {
			returnCode = pdPrices.getLastPriceForUpdateGPL(generalBgProtectionPrice.getGeneralPriceList().getID(), generalBgProtectionPrice
					.getProduct().getID(), generalBgProtectionPrice.getSizeDefinition().getID(), -1L, true, generalBgProtectionPrice, priceType,
					priceUpdateListType, applyCurrency, currencyID, undoPriceUpdateDateMinusOne, generalBgProtectionPrice.getPriceComponent());
			if (returnCode == 1) {
				oldPrice = generalBgProtectionPrice.getPrice();
				showProduct(proxyPL, logProcessing, generalBgProtectionPrice.getProduct(), generalBgProtectionPrice.getSizeDefinition().getID(),
						generalBgProtectionPrice.getSizeDefinition().getCode(), -1L, "", oldPrice, newPrice, currencyDecimals, 1);
				return 1;
			}
			getCurrencyForNewPrice(logProcessing, generalBgProtectionPrice.getGeneralPriceList().getCurrency().getID());
			newPrice = generalBgProtectionPrice.getPrice();
		}
		try {
			generalBgProtectionPrice.setStartDate(startDate);
			generalBgProtectionPrice.setPrice(newPrice);
			pdGeneralBgProtectionPrice.createInfo(generalBgProtectionPrice);
		} catch (Exception ex2) {
			msg = res.getString("Error_updating_price") + " " + generalBgProtectionPrice.getProduct().getCode() + " " + ".";
			String msgAdd = res.getString("See_server_error_log_");
			showMessage(proxyPL, logProcessing, msg + msgAdd, true);
			msgAdd = res.getString("See_log_file") + " " + logFileName + ".";
			ExceptionHandlerServer.handle(ex2, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
			return 1;
		}
		showProduct(proxyPL, logProcessing, generalBgProtectionPrice.getProduct(), generalBgProtectionPrice.getSizeDefinition().getID(),
				generalBgProtectionPrice.getSizeDefinition().getCode(), -1L, "", oldPrice, newPrice, currencyDecimals, 0);
		return 2;
	}// updateGeneralPricesBudgetProtection

	/**
	 * Replacement handler (type 8), keyed by product and size with 0L as the finishing method.
	 */
	private int updatePricesGeneralReplacement(ScheduledProcessLogFile logProcessing, GenericPrice genericPrice) throws Exception {
		GeneralReplacementPrice replacePrice = (GeneralReplacementPrice) genericPrice;

		if (replacePrice != null && (replacePrice.getProduct() == null || replacePrice.getProduct().getID() == 0))
			return 1;

		int returnCode = pdPrices.getLastPriceForUpdateGPL(replacePrice.getGeneralPriceList().getID(), replacePrice.getProduct().getID(),
				replacePrice.getSizeDefinition().getID(), 0L, false, replacePrice, priceType, priceUpdateListType, applyCurrency, currencyID,
				startDate);
		if (returnCode == 1 || replacePrice.getPrice() == 0.0) {
			showProduct(proxyPL, logProcessing, replacePrice.getProduct(), replacePrice.getSizeDefinition().getID(), replacePrice.getSizeDefinition()
					.getCode(), 0.0, 0.0, currencyDecimals, 3);
			return 1;
		}

		double newPrice = 0.0;
		double oldPrice = replacePrice.getPrice();

		Date dbStartDate = replacePrice.getStartDate();
		int compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
		if (skipProduct && (compareResultDates >= 0 && undoPriceUpdateDate == null || compareResultDates > 0)) {
			showProduct(proxyPL, logProcessing, replacePrice.getProduct(), replacePrice.getSizeDefinition().getID(), replacePrice.getSizeDefinition()
					.getCode(), oldPrice, newPrice, currencyDecimals, 4);
			return 1;
		}
		compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
		if (compareResultDates > 0) {
			returnCode = pdPrices.getLastPriceForUpdateGPL(replacePrice.getGeneralPriceList().getID(), replacePrice.getProduct().getID(), replacePrice
					.getSizeDefinition().getID(), 0L, true, replacePrice, priceType, priceUpdateListType, applyCurrency, currencyID, startDate);
			if (returnCode == 1) {
				oldPrice = replacePrice.getPrice();
				showProduct(proxyPL, logProcessing, replacePrice.getProduct(), replacePrice.getSizeDefinition().getID(), replacePrice.getSizeDefinition()
						.getCode(), oldPrice, newPrice, currencyDecimals, 1);
				return 1;
			}
			dbStartDate = replacePrice.getStartDate();
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
		}
		if (compareResultDates == 0) {
			showProduct(proxyPL, logProcessing, replacePrice.getProduct(), replacePrice.getSizeDefinition().getID(), replacePrice.getSizeDefinition()
					.getCode(), oldPrice, newPrice, currencyDecimals, 2);
			return 1;
		}
		oldPrice = replacePrice.getPrice();
		// compute the new price
		if (undoPriceUpdateDate == null) {
			newPrice = computeNewPrice(logProcessing, replacePrice.getGeneralPriceList().getCurrency().getID(), oldPrice);
		} else {
			returnCode = pdPrices.getLastPriceForUpdateGPL(replacePrice.getGeneralPriceList().getID(), replacePrice.getProduct().getID(), replacePrice
					.getSizeDefinition().getID(), 0L, true, replacePrice, priceType, priceUpdateListType, applyCurrency, currencyID,
					undoPriceUpdateDateMinusOne);
			if (returnCode == 1) {
				oldPrice = replacePrice.getPrice();
				showProduct(proxyPL, logProcessing, replacePrice.getProduct(), replacePrice.getSizeDefinition().getID(), replacePrice.getSizeDefinition()
						.getCode(), oldPrice, newPrice, currencyDecimals, 1);
				return 1;
			}
			getCurrencyForNewPrice(logProcessing, replacePrice.getGeneralPriceList().getCurrency().getID());
			newPrice = replacePrice.getPrice();
		}
		try {
			replacePrice.setStartDate(startDate);
			replacePrice.setPrice(newPrice);
			pdGeneralReplacementPrice.createInfo(replacePrice);
		} catch (Exception ex2) {
			msg = res.getString("Error_updating_price") + " " + replacePrice.getProduct().getCode() + " " + ".";
			String msgAdd = res.getString("See_server_error_log_");
			showMessage(proxyPL, logProcessing, msg + msgAdd, true);
			msgAdd = res.getString("See_log_file") + " " + logFileName + ".";
			ExceptionHandlerServer.handle(ex2, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
			return 1;
		}
		showProduct(proxyPL, logProcessing, replacePrice.getProduct(), replacePrice.getSizeDefinition().getID(), replacePrice.getSizeDefinition()
				.getCode(), oldPrice, newPrice, currencyDecimals, 0);
		return 2;
	}// updatePricesGeneralReplacement

	/**
	 * Emblem handler for general lists (type 10). It follows the replacement handler's flow and
	 * uses its own error text when storing fails.
	 */
	private int updatePricesGeneralEmblem(ScheduledProcessLogFile logProcessing, GenericPrice genericPrice) throws Exception {
		GeneralEmblemPrice emblemPrice = (GeneralEmblemPrice) genericPrice;
		if (emblemPrice != null && (emblemPrice.getProduct() == null || emblemPrice.getProduct().getID() == 0))
			return 1;

		int returnCode = pdPrices.getLastPriceForUpdateGPL(emblemPrice.getGeneralPriceList().getID(), emblemPrice.getProduct().getID(), emblemPrice
				.getSizeDefinition().getID(), 0L, false, emblemPrice, priceType, priceUpdateListType, applyCurrency, currencyID, startDate);
		if (returnCode == 1 || emblemPrice.getPrice() == 0.0) {
			showProduct(proxyPL, logProcessing, emblemPrice.getProduct(), emblemPrice.getSizeDefinition().getID(), emblemPrice.getSizeDefinition()
					.getCode(), 0.0, 0.0, currencyDecimals, 3);
			return 1;
		}
		double newPrice = 0.0;
		double oldPrice = emblemPrice.getPrice();
		Date dbStartDate = emblemPrice.getStartDate();
		int compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
		if (skipProduct && (compareResultDates >= 0 && undoPriceUpdateDate == null || compareResultDates > 0)) {
			showProduct(proxyPL, logProcessing, emblemPrice.getProduct(), emblemPrice.getSizeDefinition().getID(), emblemPrice.getSizeDefinition()
					.getCode(), oldPrice, newPrice, currencyDecimals, 4);
			return 1;
		}
		compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
		if (compareResultDates > 0) {
			returnCode = pdPrices.getLastPriceForUpdateGPL(emblemPrice.getGeneralPriceList().getID(), emblemPrice.getProduct().getID(), emblemPrice
					.getSizeDefinition().getID(), 0L, true, emblemPrice, priceType, priceUpdateListType, applyCurrency, currencyID, startDate);
			if (returnCode == 1) {
				oldPrice = emblemPrice.getPrice();
				showProduct(proxyPL, logProcessing, emblemPrice.getProduct(), emblemPrice.getSizeDefinition().getID(), emblemPrice.getSizeDefinition()
						.getCode(), oldPrice, newPrice, currencyDecimals, 1);
				return 1;
			}
			dbStartDate = emblemPrice.getStartDate();
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
		}
		if (compareResultDates == 0) {
			showProduct(proxyPL, logProcessing, emblemPrice.getProduct(), emblemPrice.getSizeDefinition().getID(), emblemPrice.getSizeDefinition()
					.getCode(), oldPrice, newPrice, currencyDecimals, 2);
			return 1;
		}
		oldPrice = emblemPrice.getPrice();
		// compute the new price
		if (undoPriceUpdateDate == null) {
			newPrice = computeNewPrice(logProcessing, emblemPrice.getGeneralPriceList().getCurrency().getID(), oldPrice);
		} else {
			returnCode = pdPrices.getLastPriceForUpdateGPL(emblemPrice.getGeneralPriceList().getID(), emblemPrice.getProduct().getID(), emblemPrice
					.getSizeDefinition().getID(), 0L, true, emblemPrice, priceType, priceUpdateListType, applyCurrency, currencyID,
					undoPriceUpdateDateMinusOne);
			if (returnCode == 1) {
				oldPrice = emblemPrice.getPrice();
				showProduct(proxyPL, logProcessing, emblemPrice.getProduct(), emblemPrice.getSizeDefinition().getID(), emblemPrice.getSizeDefinition()
						.getCode(), oldPrice, newPrice, currencyDecimals, 1);
				return 1;
			}
			getCurrencyForNewPrice(logProcessing, emblemPrice.getGeneralPriceList().getCurrency().getID());
			newPrice = emblemPrice.getPrice();
		}
		try {
			emblemPrice.setStartDate(startDate);
			emblemPrice.setPrice(newPrice);
			pdGeneralEmblemPrice.createInfo(emblemPrice);
		} catch (Exception ex2) {
			msg = res.getString("Error_updating_price1") + " " + emblemPrice.getProduct().getCode() + " " + ".";
			String msgAdd = res.getString("See_server_error_log_");
			showMessage(proxyPL, logProcessing, msg + msgAdd, true);
			msgAdd = res.getString("See_log_file") + " " + logFileName + ".";
			ExceptionHandlerServer.handle(ex2, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
			return 1;
		}
		showProduct(proxyPL, logProcessing, emblemPrice.getProduct(), emblemPrice.getSizeDefinition().getID(), emblemPrice.getSizeDefinition().getCode(),
				oldPrice, newPrice, currencyDecimals, 0);
		return 2;
	}// updatePricesGeneralEmblem

	/**
	 * Repair handler (type 9). Prices are keyed by repair type alone, with 0 for size and
	 * finishing method, and the fixed and per-minute prices are updated independently according to
	 * updateFixedRepairPrice and updatePerMinutePrice.
	 */
	private int updatePricesGeneralRepair(ScheduledProcessLogFile logProcessing,GenericPrice genericPrice) throws Exception
    {
        GeneralRepairPrice repairPrice = (GeneralRepairPrice)genericPrice;
        double oldPrice = 0, newPrice = 0, oldPricePerMinute = 0, newPricePerMinute = 0;
        
        // A record without a repair type is dropped without a report line.
        if(repairPrice != null && (repairPrice.getRepairType() == null || repairPrice.getRepairType().getID() == 0))
        	return 1;
         
    	int returnCode = pdPrices.getLastPriceForUpdateGPL(repairPrice.getGeneralPriceList().getID(), repairPrice.getRepairType().getID(), 0, 0, false, repairPrice, 
    			priceType, priceUpdateListType, applyCurrency, currencyID, startDate);
    	// Only a failed lookup counts as no price here; a zero fixed price does not stop the
    	// update.
    	if(returnCode == 1) 
    	{
    		showRepairType(proxyPL,logProcessing,repairPrice.getRepairType().getID(), repairPrice.getRepairType().getCode(), 0, 0, 0, 0, currencyDecimals, 3);
    		return 1;
    	}
        
        oldPrice = repairPrice.getPrice();
        oldPricePerMinute = repairPrice.getPricePerMinute();
        Date dbStartDate = repairPrice.getStartDate();
        int compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
        if(skipProduct && ((compareResultDates >= 0 && undoPriceUpdateDate == null) || compareResultDates > 0))
        {
        	showRepairType(proxyPL,logProcessing,repairPrice.getRepairType().getID(), repairPrice.getRepairType().getCode(), oldPrice, newPrice, oldPricePerMinute, newPricePerMinute, currencyDecimals, 4);
            return 1;	
        }
        compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
        if(compareResultDates > 0)
        {
        	returnCode = pdPrices.getLastPriceForUpdateGPL(repairPrice.getGeneralPriceList().getID(), repairPrice.getRepairType().getID(), 0, 0, true, repairPrice,
        			priceType, priceUpdateListType, applyCurrency, currencyID, startDate);
        	if(returnCode == 1)  
        	{
        		showRepairType(proxyPL,logProcessing,repairPrice.getRepairType().getID(), repairPrice.getRepairType().getCode(), oldPrice, newPrice, oldPricePerMinute, newPricePerMinute, currencyDecimals, 1);
        		return 1;
        	}
        	dbStartDate = repairPrice.getStartDate();
        	compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
        }
        if(compareResultDates == 0)
        {
            showRepairType(proxyPL,logProcessing,repairPrice.getRepairType().getID(), repairPrice.getRepairType().getCode(), oldPrice, newPrice, oldPricePerMinute, newPricePerMinute, currencyDecimals, 2);
            return 1;	
        }
        
        try 
        { 
            // The fixed part is computed from the price currently in repairPrice, or copied from
            // the undo lookup.
            if(updateFixedRepairPrice)
            {
            	oldPrice = repairPrice.getPrice();
                if(undoPriceUpdateDate == null)
                	newPrice = computeNewPrice(logProcessing, repairPrice.getGeneralPriceList().getCurrency().getID(), oldPrice);
                else
                {
                	// The undo lookup replaces repairPrice, so a part that is not being updated is
                	// also taken from the older price.
                	returnCode = pdPrices.getLastPriceForUpdateGPL(repairPrice.getGeneralPriceList().getID(), repairPrice.getRepairType().getID(), 0, 0, true, repairPrice, 
                			priceType, priceUpdateListType, applyCurrency, currencyID, undoPriceUpdateDateMinusOne);
                	if(returnCode == 1) 
                	{
                		showRepairType(proxyPL,logProcessing,repairPrice.getRepairType().getID(), repairPrice.getRepairType().getCode(), oldPrice, newPrice, oldPricePerMinute, newPricePerMinute, currencyDecimals, 1);
                		return 1;
                	}
                	getCurrencyForNewPrice(logProcessing, repairPrice.getGeneralPriceList().getCurrency().getID());
                	newPrice = repairPrice.getPrice();
                }
            }
            // The per-minute part repeats the compute-or-copy choice, and in undo mode it repeats
            // the lookup for the same date.
            if(updatePerMinutePrice)
            {
            	oldPricePerMinute = repairPrice.getPricePerMinute();
            	if(undoPriceUpdateDate == null)
            		newPricePerMinute = computeNewPrice(logProcessing, repairPrice.getGeneralPriceList().getCurrency().getID(), oldPricePerMinute);
            	else
            	{
            		returnCode = pdPrices.getLastPriceForUpdateGPL(repairPrice.getGeneralPriceList().getID(), repairPrice.getRepairType().getID(), 0, 0, true, repairPrice, 
            				priceType, priceUpdateListType, applyCurrency, currencyID, undoPriceUpdateDateMinusOne);
            		if(returnCode == 1)  
            		{
            			showRepairType(proxyPL,logProcessing,repairPrice.getRepairType().getID(), repairPrice.getRepairType().getCode(), oldPrice, newPrice, oldPricePerMinute, newPricePerMinute, currencyDecimals, 1);
                		return 1;
            		}
            		getCurrencyForNewPrice(logProcessing, repairPrice.getGeneralPriceList().getCurrency().getID());
            		newPricePerMinute = repairPrice.getPricePerMinute();
            	}
            }
            // Only the selected parts are overwritten; the other keeps what the last lookup
            // returned. With only updateFixedRepairPrice set, a fixed 8.00 and 5 percent store
            // 8.40 next to the per-minute price as found.
            repairPrice.setStartDate(startDate);
            if (updateFixedRepairPrice) {
            	repairPrice.setPrice(newPrice);
            }
            if (updatePerMinutePrice) {
            	repairPrice.setPricePerMinute(newPricePerMinute);
            }
            pdGeneralRepairPrice.createInfo(repairPrice);
        }catch(Exception ex2)
        { 
            msg = res.getString("Error_updating_price2")+" "+repairPrice.getRepairType().getCode()+" "+".";
            String msgAdd = res.getString("See_server_error_log_");
            showMessage(proxyPL,logProcessing,msg+msgAdd,true);
            msgAdd = res.getString("See_log_file")+" "+logFileName+".";
            ExceptionHandlerServer.handle(ex2,session.getSysUserProfile().getName(),msg+msgAdd,false,true);
            return 1;
        }
        showRepairType(proxyPL,logProcessing,repairPrice.getRepairType().getID(), repairPrice.getRepairType().getCode(), oldPrice, newPrice, oldPricePerMinute, newPricePerMinute, currencyDecimals, 0);
        return 2;
    }

	
	
 	/**
 	 * Weight handler for general lists (types 5 and 6). It finds prices with
 	 * findGeneralWeightPriceDiscount and stores the object that lookup returned, not the candidate
 	 * record.
 	 */
 	private int updatePricesGeneralWeighing(ScheduledProcessLogFile logProcessing,GenericPrice genericPrice) throws Exception
    {
    	GeneralWeightPrice foundWeightPrice = (GeneralWeightPrice)(Object)genericPrice;
    	GeneralWeightPrice weightPrice = null; 
        double oldPrice = 0, newPrice = 0;
        
        if(foundWeightPrice != null && (foundWeightPrice.getWeighingCategory() == null || foundWeightPrice.getWeighingCategory().getID() == 0))
        	return 1;
        
        // The lookup key is a bare price list object holding only the ID, plus a helper pair
        // carrying the category and the invoice method.
        GeneralPriceList priceDiscountList = new GeneralPriceList(foundWeightPrice.getGeneralPriceList().getID());
        WeighingCategoryPerCustomer weighCategPerCust = new WeighingCategoryPerCustomer();
        weighCategPerCust.setWeighingCategory(foundWeightPrice.getWeighingCategory());
        // Invoice method 2 is used for soil weighing (type 5) and 3 for clean weighing (type 6).
        weighCategPerCust.setInvoiceMethod(priceUpdateListType == 5 ? 2 : 3);
        // The last flag is false for the current price; the later lookups pass true to get the
        // price before a date.
        weightPrice = (GeneralWeightPrice)pdPrices.findGeneralWeightPriceDiscount(priceDiscountList, weighCategPerCust, startDate, true, false);
  	    if(weightPrice == null || weightPrice.getPrice() == 0) 
 	    {
  	    	showWeighingCategory(proxyPL,logProcessing,foundWeightPrice.getWeighingCategory().getID(), foundWeightPrice.getWeighingCategory().getCode(),
	    			 0,0,currencyDecimals, 3);
	    	return 1;
 	    }
        oldPrice = weightPrice.getPrice();
        Date dbStartDate = weightPrice.getStartDate();
        int compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
        if(skipProduct && ((compareResultDates >= 0 && undoPriceUpdateDate == null) || compareResultDates > 0))
        {
        	showWeighingCategory(proxyPL,logProcessing,foundWeightPrice.getWeighingCategory().getID(), foundWeightPrice.getWeighingCategory().getCode(),
        			oldPrice, newPrice, currencyDecimals, 4);
            return 1;	
        }
        compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
        if(compareResultDates > 0)
        {
        	weightPrice = (GeneralWeightPrice)pdPrices.findGeneralWeightPriceDiscount(priceDiscountList, weighCategPerCust, startDate, true, true);
        	if(weightPrice == null) 
        	{
        		showWeighingCategory(proxyPL,logProcessing,foundWeightPrice.getWeighingCategory().getID(), foundWeightPrice.getWeighingCategory().getCode(),
            			oldPrice, newPrice, currencyDecimals, 1);
        		return 1;
        	}
        	dbStartDate = weightPrice.getStartDate();
        	compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
        }
        if(compareResultDates == 0)
        {
        	showWeighingCategory(proxyPL,logProcessing,foundWeightPrice.getWeighingCategory().getID(), foundWeightPrice.getWeighingCategory().getCode(),
        			oldPrice, newPrice, currencyDecimals, 2);
            return 1;	
        }
        
        try 
        { 
        	oldPrice = weightPrice.getPrice();
            if(undoPriceUpdateDate == null)
            	newPrice = computeNewPrice(logProcessing, foundWeightPrice.getGeneralPriceList().getCurrency().getID(), oldPrice);
            else
            {
            	weightPrice = (GeneralWeightPrice)pdPrices.findGeneralWeightPriceDiscount(priceDiscountList, weighCategPerCust, undoPriceUpdateDateMinusOne, true, true);
            	if(weightPrice == null) 
            	{
            		showWeighingCategory(proxyPL,logProcessing,foundWeightPrice.getWeighingCategory().getID(), foundWeightPrice.getWeighingCategory().getCode(),
                			oldPrice, newPrice, currencyDecimals, 1);
            		return 1;
            	}
            	getCurrencyForNewPrice(logProcessing, foundWeightPrice.getGeneralPriceList().getCurrency().getID());
            	newPrice = weightPrice.getPrice();
            }
            weightPrice.setStartDate(startDate);
            weightPrice.setPrice(newPrice);
            pdGeneralWeightPrice.createInfo(weightPrice); 
        }catch(Exception ex2)
        { 
            msg = res.getString("Error_updating_price3")+" "+foundWeightPrice.getWeighingCategory().getCode()+" "+".";
            String msgAdd = res.getString("See_server_error_log_");
            showMessage(proxyPL,logProcessing,msg+msgAdd,true);
            msgAdd = res.getString("See_log_file")+" "+logFileName+".";
            ExceptionHandlerServer.handle(ex2,session.getSysUserProfile().getName(),msg+msgAdd,false,true);
            return 1;
        }
        showWeighingCategory(proxyPL,logProcessing,foundWeightPrice.getWeighingCategory().getID(), foundWeightPrice.getWeighingCategory().getCode(),
        			oldPrice, newPrice, currencyDecimals, 0);
        return 2;
    }
	
	
 	/**
 	 * Special charge handler for general lists (type 20). Prices are looked up with
 	 * findGeneralSpecialChargePrice by list, charge and date, and the found object is stored with
 	 * startDate.
 	 */
 	private int updatePricesGeneralSpecialCharge(ScheduledProcessLogFile logProcessing,GenericPrice genericPrice) throws Exception
    { 
    	GeneralSpecialChargePrice foundSpecialChargePrice = (GeneralSpecialChargePrice)genericPrice;
    	GeneralSpecialChargePrice specialChargePrice = null;
        double oldPrice = 0, newPrice = 0;
        
        if(foundSpecialChargePrice != null && (foundSpecialChargePrice.getSpecialCharge() == null || foundSpecialChargePrice.getSpecialCharge().getID() == 0))
        	return 1;
        
    	GeneralPriceList priceList = new GeneralPriceList(foundSpecialChargePrice.getGeneralPriceList().getID());
    	SpecialCharge specialCharge = foundSpecialChargePrice.getSpecialCharge();
    	// The lookup uses a bare price list object holding only the ID, plus the charge taken from
    	// the candidate.
    	specialChargePrice = (GeneralSpecialChargePrice)pdPrices.findGeneralSpecialChargePrice(priceList, specialCharge, startDate);
 	      
  	    if(specialChargePrice == null || specialChargePrice.getPrice() == 0) 
 	    {
  	    	showSpecialCharge(proxyPL,logProcessing,foundSpecialChargePrice.getSpecialCharge().getID(), foundSpecialChargePrice.getSpecialCharge().getCode(),
	    			 0,0,currencyDecimals, 3);
	    	return 1;
 	    }
  	    oldPrice = specialChargePrice.getPrice();
        Date dbStartDate = specialChargePrice.getStartDate();
        int compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
        if(skipProduct &&  ((compareResultDates >= 0 && undoPriceUpdateDate == null) || compareResultDates > 0))
        {
        	showSpecialCharge(proxyPL,logProcessing,foundSpecialChargePrice.getSpecialCharge().getID(), foundSpecialChargePrice.getSpecialCharge().getCode(),
        			oldPrice, newPrice, currencyDecimals, 4);
            return 1;	
        }
        compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
        if(compareResultDates > 0)
        {
        	specialChargePrice = (GeneralSpecialChargePrice)pdPrices.findGeneralSpecialChargePrice(priceList, specialCharge, startDate);
        	if(specialChargePrice == null) 
        	{
        		showSpecialCharge(proxyPL,logProcessing,foundSpecialChargePrice.getSpecialCharge().getID(), foundSpecialChargePrice.getSpecialCharge().getCode(),
        				oldPrice, newPrice, currencyDecimals, 1);
        		return 1;
        	}
        	dbStartDate = specialChargePrice.getStartDate();
        	compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
        }
        if(compareResultDates == 0)
        {
        	showSpecialCharge(proxyPL,logProcessing,foundSpecialChargePrice.getSpecialCharge().getID(), foundSpecialChargePrice.getSpecialCharge().getCode(),
        			oldPrice, newPrice, currencyDecimals, 2);
            return 1;
        }
        
        try 
        { 
        	oldPrice = specialChargePrice.getPrice();
            if(undoPriceUpdateDate == null)
            	newPrice = computeNewPrice(logProcessing, foundSpecialChargePrice.getGeneralPriceList().getCurrency().getID(), oldPrice);
            else
            {
            	specialChargePrice = (GeneralSpecialChargePrice)pdPrices.findGeneralSpecialChargePrice(priceList, specialCharge, undoPriceUpdateDateMinusOne);
            	if(specialChargePrice == null) 
            	{
            		showSpecialCharge(proxyPL,logProcessing,foundSpecialChargePrice.getSpecialCharge().getID(), foundSpecialChargePrice.getSpecialCharge().getCode(),
                			oldPrice, newPrice, currencyDecimals, 1);
            		return 1;
            	}
            	getCurrencyForNewPrice(logProcessing, foundSpecialChargePrice.getGeneralPriceList().getCurrency().getID());
            	newPrice = specialChargePrice.getPrice();
            }
            specialChargePrice.setStartDate(startDate); 
            specialChargePrice.setPrice(newPrice);
            pdGeneralSpecialChargePrice.createInfo(specialChargePrice); 
        }catch(Exception ex2)
        { 
            msg = res.getString("Error_updating_price3")+" "+foundSpecialChargePrice.getSpecialCharge().getCode()+" "+".";
            String msgAdd = res.getString("See_server_error_log_");
            showMessage(proxyPL,logProcessing,msg+msgAdd,true);
            msgAdd = res.getString("See_log_file")+" "+logFileName+".";
            ExceptionHandlerServer.handle(ex2,session.getSysUserProfile().getName(),msg+msgAdd,false,true);
            return 1;
        }
        showSpecialCharge(proxyPL,logProcessing,foundSpecialChargePrice.getSpecialCharge().getID(), foundSpecialChargePrice.getSpecialCharge().getCode(),
    			oldPrice, newPrice, currencyDecimals, 0);
        return 2;
    }

	/*
	- gets all customers for the price update
	- for each customer: 
		gets its records
		for each record: updates the price
	*/
	@SuppressWarnings("unchecked")
	private void updatePricesPLPC() throws Exception { 

		/*For updating the WEARERINVENTPRICE*/
		boolean isWearerInvPrice = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "WEARERINVENTPRICE");
		// Runs the customer-specific part of a run. Wearer inventory prices (type 12) are updated
		// only when the plant's WEARERINVENTPRICE setting is on; otherwise one line explains why
		// and nothing else happens. The customer query takes the customer filters and the
		// currency, and also a single price index code unless all codes are selected or
		// priceIndexCode is empty.
		if (priceUpdateListType == 12 && !isWearerInvPrice){
			msg = res.getString("Price_not_updated_") + " " + res.getString("WEARERINVENTPRICE1");
			showMessage(proxyPL, logProcessing, msg, false);
			return;
		}
		
		
		//stage 1: get customers
		ArrayList alCustomers = pdPrices.getCustomersForPriceUpdate(
									businessUnitID,
									allMarketSegments,
									fromMarketSegmentCode,
									toMarketSegmentCode,
									allChains,
									fromChainCode,
									toChainCode,
									allCustomers,
									minCustomerNumber,
									maxCustomerNumber,
									applyCurrency,
									currencyID,
									startDate,
									updateMoreCustomerPriceListType,
									allPriceIndexCodes,
									allPriceIndexCodes || priceIndexCode == null || priceIndexCode.equals("")?null:priceIndexCode,
									priceType);


		// Single runs count customers on the main bar. In chain mode the main bar counts types, so
		// customers go to the sub-bar.
		if(!updateMoreCustomerPriceListType)
			proxyPL.setNoOfUnitsBar(alCustomers == null ? 0 : alCustomers.size());
		else
			proxyPL.setNoOfSubunitsBar(alCustomers == null ? 0 : alCustomers.size());

		// A null customer list is treated as empty.
		if(alCustomers == null){
			alCustomers = new ArrayList();
		}
		

		Iterator itCustomers = alCustomers.listIterator();
		// Stays -1 until the first customer with records has been processed, so in chain mode the
		// type headers print once, just before that customer.
		long customerID = -1;
		
		while(itCustomers.hasNext()){
			Customer customer = (Customer)itCustomers.next();
			if(!updateMoreCustomerPriceListType)
				proxyPL.incrementBar();
			else
				proxyPL.incrementSubUnitsBar();
			
			// Single runs name every customer. Chain runs name only customers that have records,
			// after the headers.
			if(!updateMoreCustomerPriceListType){
				showCustomer(proxyPL,logProcessing,customer.getID(), customer.getNumber(),customer.getName());
			}
			
			//updating customer
			if(excludeAniversary && pdPDContractsPerCustomer.hasAniversaryPrice(customer.getID(), startDate)){
				// A skipped customer is named together with the reason, in both modes.
				msg = res.getString("Customer") + " " + customer.getNumber() + " " + customer.getName() + " " +
					  res.getString("skipped_because_this");
				showMessage(proxyPL,logProcessing,msg, false);
				continue;
			}
			
			int returnCode = 1;
			
			// The && groups are evaluated first, so single runs always continue. Chain runs
			// continue only when they apply a percentage or undo, and only for customers without a
			// lost date or whose lost date is before startDate. A customer lost on startDate
			// compares as 0 and is passed over without a line.
			if(!updateMoreCustomerPriceListType 
					|| (applyPercentage || (undoPriceUpdateDate != null)) 
					&& ( customer.getLostDate() == null || ABSUtil.compareSQLDates(startDate,customer.getLostDate()) > 0 ) ){

				// Fetches this customer's records of the current type, narrowed by the product and
				// other filters, startDate, includeInactive and the undo date.
				ArrayList al =  pdPrices.getProductsForPriceUpdatePLPC( customer.getID(),priceType, priceUpdateListType, allProductGroups,allProducts, allSizes, allFinishingMethods, allWeighingCategories, allRepairTypes, allSpecialCharges,allWearerFunction, fromProductGroupCode, toProductGroupCode, fromProductCode,toProductCode, fromSizeCode, toSizeCode, fromFinishingMethodCode, toFinishingMethodCode, fromWeighingCategoryCode, toWeighingCategoryCode,fromChanges, toChanges, fromFrequency, toFrequency,fromRepairTypeCode, toRepairTypeCode, fromSpecialChargeCode, toSpecialChargeCode,fromWearerFunctionCode, toWearerFunctionCode, startDate, includeInactive, undoPriceUpdateDate,allBudgetProtectionComponents,fromBudgetProtectionComponent,toBudgetProtectionComponent);
				// In single runs the sub-bar counts this customer's records.
				if(!updateMoreCustomerPriceListType)
					proxyPL.setNoOfSubunitsBar(al.size());
					
				// An empty result gets a reason line in single runs, chosen by type: wearer not
				// active, wearer or inventory not found, or a contract text that depends on
				// includeInactive.
				if(al.size() == 0){
					msg = res.getString("Price_not_updated_");
					if (priceUpdateListType == 11){
						msg += " " + res.getString("Wearer_not_active_at");
					}
					else if (priceUpdateListType == 12){
						msg += " " + res.getString("Wearer_or_wearer");
					}
					else{
						if(!includeInactive)
							msg += " " + res.getString("msgContract_finishes");
						else
							msg += " " + res.getString("No_contract_found_for");							
					}
					if(!updateMoreCustomerPriceListType)
						showMessage(proxyPL,logProcessing,msg, false);
					continue;
				}else{

					if(updateMoreCustomerPriceListType && customerID == -1){

						showMessage(proxyPL,logProcessing,msgPriceTypeCode, false);
						showMessage(proxyPL,logProcessing,msgProductTitle, false);
					}
					if(updateMoreCustomerPriceListType){
						showCustomer(proxyPL,logProcessing,customer.getID(),customer.getNumber(),customer.getName());						
					}
				}

				// The element type depends on priceUpdateListType, so the cast in each case must
				// match what the query returns for that type.
				Iterator it = al.listIterator();
				while(it.hasNext()){
					if(!updateMoreCustomerPriceListType)
						proxyPL.incrementSubUnitsBar();
					
					// updating actual price
					totalRecords++;
					ProductListPerCustomer productListPerCustomer = null;
					switch(priceUpdateListType){
	
					case 1:
					case 13:
					case 15:
					case 24:
						// The customer is attached to the record before the handler runs, because
						// the handlers read its currency and chain from it.
						productListPerCustomer = (ProductListPerCustomer)it.next();
						productListPerCustomer.setCustomer(customer);
						returnCode=updatePricesCustomerWash(logProcessing,productListPerCustomer);
						break;

					case 2:
					case 3:
					case 4:
					case 14:
					case 16:
					case 17:
					case 21:
					case 22:
					case 23:
						// Rent records carry the customer on their nested product list record.
						CustomerRentPrice rentPrice = (CustomerRentPrice)it.next();
						rentPrice.getProductListPerCustomer().setCustomer(customer);
						returnCode=updatePricesCustomerRent(logProcessing,rentPrice);
						break;
						
					case 5:
					case 6:
						returnCode=updatePricesCustomerWeight(logProcessing,(WeighingCategoryPerCustomer)it.next(),customer);
						break;
						
					case 7:
						productListPerCustomer = (ProductListPerCustomer)it.next();
						productListPerCustomer.setCustomer(customer);
						returnCode=updatePricesCustomerSales(logProcessing,productListPerCustomer);
						break;
	
					case 8:
						productListPerCustomer = (ProductListPerCustomer)it.next();
						productListPerCustomer.setCustomer(customer);
						returnCode=updatePricesCustomerReplacement(logProcessing,productListPerCustomer);
						break;
	
					case 9:
						returnCode=updatePricesCustomerRepair(logProcessing,(RepairType)it.next(),customer);
						break;
	
					case 10:
						EmblemTemplateLine templateLine = (EmblemTemplateLine)it.next();
						returnCode=updatePricesCustomerEmblem(logProcessing,templateLine,customer);
						break;
						
					case 11:
						WearerEmployment we = (WearerEmployment)it.next();
						we.getWearer().setCustomer(customer);
						returnCode=updatePricesWearerEmployment(logProcessing,we);
						break;

					case 12:
						WearerInventory wi = (WearerInventory)it.next();
						wi.getWearerEmployment().getWearer().setCustomer(customer);
						returnCode=updatePricesWearerInventory(logProcessing,wi);
						break;

					case 18:
						productListPerCustomer = (ProductListPerCustomer)it.next();
						productListPerCustomer.setCustomer(customer);
						returnCode=updatePricesCustomerImageCare(logProcessing,productListPerCustomer);
						break;
						
					case 19:
						productListPerCustomer = (ProductListPerCustomer)it.next();
						productListPerCustomer.setCustomer(customer);
						// Without the customer insurance module, type 19 records are visited and
						// counted in totalRecords but not updated.
						if(hasCustomerInsurancePriceProduct)
							returnCode = updatePricesPLPCInsurance(logProcessing,productListPerCustomer);
						break;
						
					case 20:
						returnCode=updatePricesCustomerSpecialCharge(logProcessing,(SpecialCharge)it.next(),customer);
						break;
						
					case 25:
						returnCode=updateWearerFunctionSpecialPrice(logProcessing,(WearerFunction)it.next(),customer);
						break;
						
					case 26:
						productListPerCustomer = (ProductListPerCustomer)it.next();
						productListPerCustomer.setCustomer(customer);
						returnCode=updatePricesCustomerEasyCare(logProcessing,productListPerCustomer);
						break;
						
					case 27:
						productListPerCustomer = (ProductListPerCustomer)it.next();
						productListPerCustomer.setCustomer(customer);
						returnCode = updatePricesPLPCInsurance(logProcessing,productListPerCustomer);
						break;
						
					case 28:
						productListPerCustomer = (ProductListPerCustomer)it.next();
						productListPerCustomer.setCustomer(customer);
						PLPCBudgetProtection plpcBudgetProtection = productListPerCustomer.getPlpcBudgetProtection();
						if(plpcBudgetProtection != null){
							// All components means components 1 to 4. Otherwise every component in
							// the chosen range is updated, each with its own lookups.
							if(allBudgetProtectionComponents){
								returnCode = updatePricesPLPCBudgetProtection(logProcessing,productListPerCustomer, 1);
								returnCode = updatePricesPLPCBudgetProtection(logProcessing,productListPerCustomer, 2);
								returnCode = updatePricesPLPCBudgetProtection(logProcessing,productListPerCustomer, 3);
								returnCode = updatePricesPLPCBudgetProtection(logProcessing,productListPerCustomer, 4);
							}else{
								for(int i=fromBudgetProtectionComponent;i<=toBudgetProtectionComponent;i++){
									returnCode = updatePricesPLPCBudgetProtection(logProcessing,productListPerCustomer, i); 
								}
							}
						}
						break;

					}
					
					// 2: price updated
					if (returnCode == 2){
						
						// Committed per record, as in updatePricesGPL.
						if(canCommit){
							
							Transaction.commit();							
							
						}
						
						totalRecordsCSPLUpdated++;
					}
				}
				
				// Set only for customers that had records.
				customerID = customer.getID();
			}
		}
		// Only definitive chain runs keep these customers for the index code and lock date stage.
		if(canCommit && updateMoreCustomerPriceListType)
			customerList.addAll(alCustomers);
	}
	
	/**
	 * Customer wash handler for types 1, 13, 15 and 24. It follows the general handlers' steps,
	 * looks prices up with findCustomerWashPriceDiscount, and writes a history row after storing.
	 */
	private int updatePricesCustomerWash(ScheduledProcessLogFile logProcessing,ProductListPerCustomer plpc) 
	throws Exception{
		
		CustomerWashPrice washPrice = null;
		
		//reads in customer price for product, size, fin. meth.
		int priceType = (priceUpdateListType == 1) ? 
						1 : (priceUpdateListType == 24) ? 5 : 2;
		// The local priceType picks the wash variant: 1 for type 1, 5 for type 24, and 2 for types
		// 13 and 15. It hides the field of the same name.
		washPrice = (CustomerWashPrice)pdPrices.findCustomerWashPriceDiscount(plpc,startDate,true,false,false,priceType);
		
		if(washPrice == null || washPrice.getPrice() == 0)
		{
			showProduct(proxyPL,logProcessing,plpc.getProduct(),plpc.getSizeDefinition().getID(),plpc.getSizeDefinition().getCode(),plpc.getFinishingMethod().getID(),plpc.getFinishingMethod().getCode(),0.0d,0.0d,currencyDecimals,3);
			return 1;
		}

		double newPrice = 0.0;
		double oldPrice = washPrice.getPrice();
		

	 
		Date dbStartDate = washPrice.getStartDate();
		int compareResultDates = ABSUtil.compareSQLDates(dbStartDate,undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);

		/*NO ACTUALIZAR EL PRECIO SI SE SELECCIONA 'SKIP PRODUCT'.*/
		if(skipProduct
				&& ((compareResultDates >= 0 && undoPriceUpdateDate == null)
						||  compareResultDates > 0)){
			
			showProduct(proxyPL,logProcessing,plpc.getProduct(),plpc.getSizeDefinition().getID(),plpc.getSizeDefinition().getCode(),plpc.getFinishingMethod().getID(),plpc.getFinishingMethod().getCode(),washPrice.getPrice(),newPrice,currencyDecimals,4);
			return 1;
			
		}

		
		
		compareResultDates = ABSUtil.compareSQLDates(dbStartDate,startDate);
		//si la fecha inicial es despues
		if(compareResultDates > 0){
			// The fourth flag true asks for the last price before startDate.
			washPrice = (CustomerWashPrice)pdPrices.findCustomerWashPriceDiscount(plpc,
					startDate, true,true,false,priceType);
			if(washPrice == null){
				showProduct(proxyPL,logProcessing,plpc.getProduct(),plpc.getSizeDefinition().getID(),plpc.getSizeDefinition().getCode(),
						plpc.getFinishingMethod().getID(),plpc.getFinishingMethod().getCode(),oldPrice,newPrice,currencyDecimals,1);
				return 1;
			}
			dbStartDate = washPrice.getStartDate();
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate,startDate);
		}
		
		if(compareResultDates == 0){
			showProduct(proxyPL,logProcessing,plpc.getProduct(),plpc.getSizeDefinition().getID(),plpc.getSizeDefinition().getCode(),plpc.getFinishingMethod().getID(),plpc.getFinishingMethod().getCode(),oldPrice,newPrice,currencyDecimals,2);  
			return 1;
		}else{// se calcula el nuevo precio y se actualiza el precio manual
			oldPrice = washPrice.getPrice();
			// Rounds with the customer's currency unless a run currency overrides it.
			if(undoPriceUpdateDate == null)
				newPrice = computeNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID(), oldPrice);
			else{
				washPrice = (CustomerWashPrice)pdPrices.findCustomerWashPriceDiscount(plpc,
						undoPriceUpdateDateMinusOne, true,true,false,priceType);
				if(washPrice == null){
					showProduct(proxyPL,logProcessing,plpc.getProduct(),plpc.getSizeDefinition().getID(),plpc.getSizeDefinition().getCode(),plpc.getFinishingMethod().getID(),plpc.getFinishingMethod().getCode(),oldPrice,newPrice,currencyDecimals,1);
					return 1;
				}
				getCurrencyForNewPrice(logProcessing,plpc.getCustomer().getCurrency().getID());
				newPrice = washPrice.getPrice();
			}

			try{
				washPrice.setStartDate(startDate);
				washPrice.setPrice(newPrice);
				pdCustomerWashPrice.createInfo(washPrice);
				
				// The customer is reloaded with its details before the history row, so the chain
				// written there is read from the database.
				pdCustomer.load(plpc.getCustomer());
				pdCustomer.loadCustomerDetails(plpc.getCustomer(), false);

				// History row with runType 1 and the process start date from the log. Failures
				// inside createPriceUpdateHistory are reported there and do not reach this catch
				// block.
				createPriceUpdateHistory(
						logProcessing,
						plpc.getCustomer().getChain(),
						plpc.getCustomer(),
						plpc.getProduct(),
						plpc.getSizeDefinition(),
						plpc.getFinishingMethod(),null,null,null,
						oldPrice,
						newPrice,
						percentage,
						1,
						ABSUtil.fromTimestampToDate(logProcessing.getProcessStartTimestamp()),
						null,null,null,null,null);
			}catch(Exception ex){
				
				msg = res.getString("Error_updating_price") + " " +
				plpc.getProduct().getCode() + " " + ".";
				
				String msgAdd = res.getString("See_server_error_log_");
				showMessage(proxyPL,logProcessing,msg + msgAdd, true);

				msgAdd = res.getString("See_log_file") + " " + this.logFileName + ".";				
				ExceptionHandlerServer.handle(ex,session.getSysUserProfile().getName(),msg + msgAdd,false,true);
				return 1;
			}
			showProduct(proxyPL,logProcessing,plpc.getProduct(),plpc.getSizeDefinition().getID(),plpc.getSizeDefinition().getCode(),plpc.getFinishingMethod().getID(),plpc.getFinishingMethod().getCode(),oldPrice,newPrice,currencyDecimals,0);
			return 2;
		}
	}

	/***************        RENT       **********************************************/

	// Returns 2 when a new price was stored, 1 otherwise.
	private int updatePricesCustomerRent(ScheduledProcessLogFile logProcessing, CustomerRentPrice foundRentPrice) throws Exception {
		// Customer rent handler. Per-piece rent (type 2) uses findCustomerRentPriceDiscount. The
		// other rent types use findCustomerCWPrice, keyed by type of rent and changes per week
		// from the candidate, plus the customer, product, size and finishing method.
		int priceUpdated = 0;
		ProductListPerCustomer plpc = foundRentPrice.getProductListPerCustomer();
		CustomerRentPrice rentPrice = null;
		if (priceUpdateListType == 2){
			rentPrice = (CustomerRentPrice) pdPrices.findCustomerRentPriceDiscount(plpc, startDate, true, false, false);
		}
		else{
			// With includeInactive, this first lookup passes no date.
			rentPrice = (CustomerRentPrice) pdPrices.findCustomerCWPrice(foundRentPrice.getTypeOfRent(), foundRentPrice.getChangesPerWeek(), plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), includeInactive ? null : startDate, false, false, true);
		}
		if ((rentPrice == null) || (rentPrice.getPrice() == 0)) {
			showProductRent(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), plpc.getFinishingMethod().getID(), plpc.getFinishingMethod().getCode(), foundRentPrice.getChangesPerWeek(), 0, 0, currencyDecimals, 3);
			return (1);
		}
		else{
			// The rent variant of the candidate is copied onto the found price, so the stored row
			// keeps the candidate's type of rent, changes per week and invoice frequency.
			rentPrice.setTypeOfRent(foundRentPrice.getTypeOfRent());
			rentPrice.setChangesPerWeek(foundRentPrice.getChangesPerWeek());
			rentPrice.setInvoiceFrequencyNumber(foundRentPrice.getInvoiceFrequencyNumber());
			double newPrice = 0.0;
			double oldPrice = rentPrice.getPrice();
			Date dbStartDate = rentPrice.getStartDate();
			int compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
			if (skipProduct && ((compareResultDates >= 0 && undoPriceUpdateDate == null) || (compareResultDates > 0))) {
				showProductRent(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), plpc.getFinishingMethod().getID(), plpc.getFinishingMethod().getCode(), foundRentPrice.getChangesPerWeek(), rentPrice.getPrice(), newPrice, currencyDecimals, 4);
				return (1);
			}
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
			if (compareResultDates > 0) {
				if (priceUpdateListType == 2){
					rentPrice = (CustomerRentPrice) pdPrices.findCustomerRentPriceDiscount(plpc, startDate, true, true, false);
				}
				else{
					rentPrice = (CustomerRentPrice) pdPrices.findCustomerCWPrice(foundRentPrice.getTypeOfRent(), foundRentPrice.getChangesPerWeek(), plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), startDate, true, false, true);
				}
				if (rentPrice == null) {
					showProductRent(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), plpc.getFinishingMethod().getID(), plpc.getFinishingMethod().getCode(), foundRentPrice.getChangesPerWeek(), oldPrice, newPrice, currencyDecimals, 1);
					return (1);
				}
				dbStartDate = rentPrice.getStartDate();
				compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
			}		
			if (compareResultDates == 0) {
				showProductRent(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), plpc.getFinishingMethod().getID(), plpc.getFinishingMethod().getCode(), foundRentPrice.getChangesPerWeek(), oldPrice, newPrice, currencyDecimals, 2);
				return (1);
			}
			// Copied again because the lookup above may have replaced rentPrice.
			rentPrice.setTypeOfRent(foundRentPrice.getTypeOfRent());
			rentPrice.setChangesPerWeek(foundRentPrice.getChangesPerWeek());
			oldPrice = rentPrice.getPrice();
			if (undoPriceUpdateDate == null) {
				newPrice = computeNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID(), oldPrice);
			}
			else {
				if (priceUpdateListType == 2){
					rentPrice = (CustomerRentPrice) pdPrices.findCustomerRentPriceDiscount(plpc, undoPriceUpdateDateMinusOne, true, true, false);
				}
				else{
					rentPrice = (CustomerRentPrice) pdPrices.findCustomerCWPrice(foundRentPrice.getTypeOfRent(), foundRentPrice.getChangesPerWeek(), plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), undoPriceUpdateDateMinusOne, true, false, true);
				}
				if (rentPrice == null) {
					showProductRent(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), plpc.getFinishingMethod().getID(), plpc.getFinishingMethod().getCode(), foundRentPrice.getChangesPerWeek(), oldPrice, newPrice, currencyDecimals, 1);
					return (1);
				}
				getCurrencyForNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID());
				newPrice = rentPrice.getPrice();			
			}
			try {
				rentPrice.setStartDate(startDate);
				rentPrice.setPrice(newPrice);
				pdCustomerRentPrice.createInfo(rentPrice);
				createPriceUpdateHistory(logProcessing, plpc.getCustomer().getChain(), plpc.getCustomer(), plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), null, null, null, oldPrice, newPrice, percentage, 1, ABSUtil.fromTimestampToDate(logProcessing.getProcessStartTimestamp()), null, null, null, null, null);
				priceUpdated = 2;
			}
			catch (Exception ex2) {
				msg = res.getString("Error_updating_price") + " " + plpc.getProduct().getCode() + " " + ".";
				String msgAdd = res.getString("See_server_error_log_");
				showMessage(proxyPL, logProcessing, msg + msgAdd, true);
				msgAdd = res.getString("See_log_file") + " " + logFileName + ".";
				ExceptionHandlerServer.handle(ex2, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
				return (1);
			}
			showProductRent(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), plpc.getFinishingMethod().getID(), plpc.getFinishingMethod().getCode(),  rentPrice.getChangesPerWeek(), oldPrice, newPrice, currencyDecimals, 0);
			return (priceUpdated);
		}
	}


	/***************        IMAGE CARE       **********************************************/
	
	private int updatePricesCustomerImageCare(ScheduledProcessLogFile logProcessing, ProductListPerCustomer plpc) throws Exception {
		// Image care handler (type 18). findCustomerImageCarePrice takes false for the current
		// price and true for the last price before a date, and a history row follows the stored
		// price.
		int priceUpdated = 0;
		CustomerImageCarePrice imageCarePrice = null;
		imageCarePrice = (CustomerImageCarePrice) pdPrices.findCustomerImageCarePrice(plpc, startDate, false, false);
		if ((imageCarePrice == null) || (imageCarePrice.getPrice() == 0)) {
			showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), 0, 0, currencyDecimals, 3);
			return (1);
		}
		else{
			double newPrice = 0.0;
			double oldPrice = imageCarePrice.getPrice();
			Date dbStartDate = imageCarePrice.getStartDate();
			int compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
			if (skipProduct && ((compareResultDates >= 0 && undoPriceUpdateDate == null) || (compareResultDates > 0))) {
				showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), imageCarePrice.getPrice(), newPrice, currencyDecimals, 4);
				return (1);
			}
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
			if (compareResultDates > 0) {
				imageCarePrice = (CustomerImageCarePrice) pdPrices.findCustomerImageCarePrice(plpc, startDate, true, false);
				if (imageCarePrice == null) {
					showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 1);
					return (1);
				}
				dbStartDate = imageCarePrice.getStartDate();
				compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
			}		
			if (compareResultDates == 0) {
				showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 2);
				return (1);
			}
			oldPrice = imageCarePrice.getPrice();
			if (undoPriceUpdateDate == null) {
				newPrice = computeNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID(), oldPrice);
			}
			else {
				imageCarePrice = (CustomerImageCarePrice) pdPrices.findCustomerImageCarePrice(plpc, undoPriceUpdateDateMinusOne, true, false);
				if (imageCarePrice == null) {
					showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 1);
					return (1);
				}
				getCurrencyForNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID());
				newPrice = imageCarePrice.getPrice();			
			}
			try {
				imageCarePrice.setStartDate(startDate);
				imageCarePrice.setPrice(newPrice);
				pdCustomerImageCarePrice.createInfo(imageCarePrice);
				createPriceUpdateHistory(logProcessing, plpc.getCustomer().getChain(), plpc.getCustomer(), plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), null, null, null, oldPrice, newPrice, percentage, 1, ABSUtil.fromTimestampToDate(logProcessing.getProcessStartTimestamp()), null, null, null, null, null);
				priceUpdated = 2;
			}
			catch (Exception ex2) {
				msg = res.getString("Error_updating_price") + " " + plpc.getProduct().getCode() + " " + ".";
				String msgAdd = res.getString("See_server_error_log_");
				showMessage(proxyPL, logProcessing, msg + msgAdd, true);
				msgAdd = res.getString("See_log_file") + " " + logFileName + ".";
				ExceptionHandlerServer.handle(ex2, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
				return (1);
			}
			showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 0);
			return (priceUpdated);
		}
	}

	/***************        SALES       **********************************************/
	
	private int updatePricesCustomerSales(ScheduledProcessLogFile logProcessing, ProductListPerCustomer plpc) throws Exception {
		// Sales handler (type 7). The shared finder findCustomerReplacementSalesPrice gets false
		// as its first flag here; the replacement handler passes true.
		int priceUpdated = 0;
		CustomerSalesPrice salesPrice = null;
		salesPrice = (CustomerSalesPrice) pdPrices.findCustomerReplacementSalesPrice(plpc, startDate, false, false, false);
		if ((salesPrice == null) || (salesPrice.getPrice() == 0)) {
			showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), 0, 0, currencyDecimals, 3);
			return (1);
		}
		else{
			double newPrice = 0.0;
			double oldPrice = salesPrice.getPrice();
			Date dbStartDate = salesPrice.getStartDate();
			int compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
			if (skipProduct && ((compareResultDates >= 0 && undoPriceUpdateDate == null) || (compareResultDates > 0))) {
				showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), salesPrice.getPrice(), newPrice, currencyDecimals, 4);
				return (1);
			}
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
			if (compareResultDates > 0) {
				salesPrice = (CustomerSalesPrice) pdPrices.findCustomerReplacementSalesPrice(plpc, startDate, false, true, false);
				if (salesPrice == null) {
					showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 1);
					return (1);
				}
				dbStartDate = salesPrice.getStartDate();
				compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
			}		
			if (compareResultDates == 0) {
				showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 2);
				return (1);
			}
			oldPrice = salesPrice.getPrice();
			if (undoPriceUpdateDate == null) {
				newPrice = computeNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID(), oldPrice);
			}
			else {
				salesPrice = (CustomerSalesPrice) pdPrices.findCustomerReplacementSalesPrice(plpc, undoPriceUpdateDateMinusOne, false, true, false);
				if (salesPrice == null) {
					showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 1);
					return (1);
				}
				getCurrencyForNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID());
				newPrice = salesPrice.getPrice();			
			}
			try {
				salesPrice.setStartDate(startDate);
				salesPrice.setPrice(newPrice);
				pdCustomerSalesPrice.createInfo(salesPrice);
				createPriceUpdateHistory(logProcessing, plpc.getCustomer().getChain(), plpc.getCustomer(), plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), null, null, null, oldPrice, newPrice, percentage, 1, ABSUtil.fromTimestampToDate(logProcessing.getProcessStartTimestamp()), null, null, null, null, null);
				priceUpdated = 2;
			}
			catch (Exception ex2) {
				msg = res.getString("Error_updating_price") + " " + plpc.getProduct().getCode() + " " + ".";
				String msgAdd = res.getString("See_server_error_log_");
				showMessage(proxyPL, logProcessing, msg + msgAdd, true);
				msgAdd = res.getString("See_log_file") + " " + logFileName + ".";
				ExceptionHandlerServer.handle(ex2, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
				return (1);
			}
			showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 0);
			return (priceUpdated);
		}
	}

	//The following variables keep the settings of the price update
	/**
	 * When not null, every method below runs in undo mode, and no percentage is applied.
	 */
											//(the new price is copied from the price valid one day before this date)
	/**
	 * Applied only through the date comparisons in each method.
	 */
											//must be skipped.
											//If false, but their "start date" is later and there exists an earlier date also,
											//then the price of the specific product is altered for the earlier "start date".
	
	/**
	 * Creates a new replacement sales price, valid from startDate, for a
	 * customer-productSize pair.
	 * 
	 * @param logProcessing Log file of the running process <BR>
	 * @param plpc Contains the pair customer-productSize <BR>
	 * @return 2 if the price was updated, 1 if the product was skipped or the update failed<br>
	 * @throws Exception when a price cannot be looked up or the new price cannot be computed
	 */
	private int updatePricesCustomerReplacement(ScheduledProcessLogFile logProcessing,ProductListPerCustomer plpc) throws Exception {

		// The first flag true selects replacement prices from the shared finder, and the second
		// flag asks for the last price before the date.
		CustomerReplacementPrice replacementPrice = null;

		replacementPrice = 
			(CustomerReplacementPrice)pdPrices.findCustomerReplacementSalesPrice(plpc,startDate,true,false,false);

		if(replacementPrice==null || replacementPrice.getPrice()==0){
			//No price was found for this ProductListPerCustomer, which means that there is no price
			showProduct(proxyPL,logProcessing,plpc.getProduct(),plpc.getSizeDefinition().getID(),plpc.getSizeDefinition().getCode(),0,0,currencyDecimals,3);
			return 1;
		}
		//There was found an older price for this ProductListPerCustomer
		double newPrice=0;
		double oldPrice = replacementPrice.getPrice();
		Date dbStartDate = replacementPrice.getStartDate();
		
		//Check whether "skipProduct" option is on
		int compareResultDates = ABSUtil.compareSQLDates(dbStartDate,undoPriceUpdateDate!=null?undoPriceUpdateDate:startDate);
		if(skipProduct && ((compareResultDates>=0 && undoPriceUpdateDate==null) || compareResultDates>0) ){
			//The "skip products with existing date higher or equal than startdate" option is on, and the start date is higher or equal than startdate
			//so we must skip this product
			showProduct(proxyPL,logProcessing,plpc.getProduct(),plpc.getSizeDefinition().getID(),plpc.getSizeDefinition().getCode(),replacementPrice.getPrice(),newPrice,currencyDecimals,4);

			return 1;
		}

		//Check whether an existing price start date is later than startdate		
		compareResultDates = ABSUtil.compareSQLDates(dbStartDate,startDate);
		if(compareResultDates>0){
			//We possibly have to find a previous existing price for the product
			replacementPrice = 
				(CustomerReplacementPrice)pdPrices.findCustomerReplacementSalesPrice(plpc,startDate,true,true,false);
			if(replacementPrice==null){
				//There was no older price for this product so we have to skip this product
				showProduct(proxyPL,logProcessing,plpc.getProduct(),plpc.getSizeDefinition().getID(),plpc.getSizeDefinition().getCode(),oldPrice,newPrice,currencyDecimals,1);
				return 1;
			}
			//An older price was found for the product, so us this as the "old" date price
			dbStartDate = replacementPrice.getStartDate();
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate,startDate);
		}

		//Check whether the product already has exactly that startDate
		if(compareResultDates==0){
			//A price for this startDate already exists, so skip this product
			showProduct(proxyPL,logProcessing,plpc.getProduct(),plpc.getSizeDefinition().getID(),plpc.getSizeDefinition().getCode(),oldPrice,newPrice,currencyDecimals,2);
			return 1;
		}

		oldPrice = replacementPrice.getPrice();
		//We can update the price!
		if(undoPriceUpdateDate==null) {
			//This is a price update (and not undo/redo), so compute the new price
			newPrice = computeNewPrice(logProcessing,plpc.getCustomer().getCurrency().getID(),oldPrice);
		}
		else {
			//This is the "undo/redo" option
			//so we must find the older price which should exist, and copy it here ...
			replacementPrice = 
				(CustomerReplacementPrice)pdPrices.findCustomerReplacementSalesPrice(plpc,undoPriceUpdateDateMinusOne,true,true,false);
			if(replacementPrice==null){
				//There was no older price for this product - this is strange since it should exist (we are doing "undo/redo"), so skip it
				showProduct(proxyPL,logProcessing,plpc.getProduct(),plpc.getSizeDefinition().getID(),plpc.getSizeDefinition().getCode(),oldPrice,newPrice,currencyDecimals,1);
				return 1;
			}
			//An older price was found for the product, use it!
			getCurrencyForNewPrice(logProcessing,plpc.getCustomer().getCurrency().getID());
			newPrice = replacementPrice.getPrice();
		}
				
		//Create the new price    		
    	try{
			//Set new startDate as the corresponding field of the new opbject
    		replacementPrice.setStartDate(startDate);
    		//Set new price in the corresponding field of the new object
	    	replacementPrice.setPrice(newPrice);
			//Create new price in the database
    		pdCustomerReplacementPrice.createInfo(replacementPrice);
			//Create the corresponding entry in PriceUpdateHistory
	    	createPriceUpdateHistory(logProcessing,plpc.getCustomer().getChain(),plpc.getCustomer(),plpc.getProduct()
	    					  ,plpc.getSizeDefinition(),plpc.getFinishingMethod(),null,null,null,oldPrice,newPrice,percentage,1,ABSUtil.fromTimestampToDate(logProcessing.getProcessStartTimestamp()),null,null,null,null,null);
    	}
    	catch(Exception ex){
    		msg=res.getString("Error_updating_price")+" "+plpc.getProduct().getCode()+" "+".";
    		String msgAdd=res.getString("See_server_error_log_");
    		showMessage(proxyPL,logProcessing,msg+msgAdd,true);
    		msgAdd=res.getString("See_log_file")+" "+logFileName+".";
    		ExceptionHandlerServer.handle(ex,session.getSysUserProfile().getName(),msg+msgAdd,false,true);
    		return 1;
    	}
		
    	//Price successfully updated
   		showProduct(proxyPL,logProcessing,plpc.getProduct(),plpc.getSizeDefinition().getID(),plpc.getSizeDefinition().getCode(),oldPrice,newPrice,currencyDecimals,0);
		return 2;
	}
	
	/**
	 * Creates a new repair price, valid from startDate, for a given
	 * repairtype per customer.
	 * 
	 * @param logProcessing Log file of the running process <BR>
	 * @param repairType The repair type whose price is updated <BR>
	 * @param customer The customer whose price is updated <BR>
	 * @return 2 if the price was updated, 1 if the repair type was skipped or the update failed<br>
	 * @throws Exception when a price cannot be looked up or the new price cannot be computed
	 */
	private int updatePricesCustomerRepair(ScheduledProcessLogFile logProcessing,RepairType repairType,Customer customer) throws Exception {

		// The lookup takes the repair type, customer, date and a flag that is true for the last
		// price before that date.
		CustomerRepairPrice repairPrice = null;

		repairPrice = 
			(CustomerRepairPrice)pdPrices.findCustomerRepairPrice(repairType,customer,startDate,false);

		if(repairPrice==null || repairPrice.getPrice()==0){
			//No price was found for this RepairType/Customer pair, which means that there is no price
			showRepairType(proxyPL,logProcessing,repairType.getID(),repairType.getCode(),0,0,0,0,currencyDecimals,3);
			return 1;
		}
		//There was found an older price for this RepairType/Customer pair
		double newPrice=0,newPricePerMinute=0;
		double oldPrice = repairPrice.getPrice();
		double oldPricePerMinute = repairPrice.getPricePerMinute();
		Date dbStartDate = repairPrice.getStartDate();
		
		//Check whether "skipProduct" option is on
		int compareResultDates = ABSUtil.compareSQLDates(dbStartDate,undoPriceUpdateDate!=null?undoPriceUpdateDate:startDate);
		if(skipProduct && ((compareResultDates>=0 && undoPriceUpdateDate==null) || compareResultDates>0) ){
			//The "skip products with existing date higher or equal than startdate" option is on, and the start date is higher or equal than startdate
			//so we must skip this product
			showRepairType(proxyPL,logProcessing,repairType.getID(),repairType.getCode(),oldPrice,newPrice,oldPricePerMinute,newPricePerMinute,currencyDecimals,4);

			return 1;
		}

		//Check whether an existing price start date is later than startdate		
		compareResultDates = ABSUtil.compareSQLDates(dbStartDate,startDate);
		if(compareResultDates>0){
			//We possibly have to find a previous existing price for the product
			repairPrice = 
				(CustomerRepairPrice)pdPrices.findCustomerRepairPrice(repairType,customer,startDate,true);
			if(repairPrice==null){
				//There was no older price for this RepairType/Customer pair so we have to skip this product
				showRepairType(proxyPL,logProcessing,repairType.getID(),repairType.getCode(),oldPrice,newPrice,oldPricePerMinute,newPricePerMinute,currencyDecimals,1);
				return 1;
			}
			//An older price was found for the RepairType/Customer pair, so us this as the "old" date price
			dbStartDate = repairPrice.getStartDate();
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate,startDate);
		}

		//Check whether the product already has exactly that startDate
		if(compareResultDates==0){
			//A price for this startDate already exists, so skip this product
			showRepairType(proxyPL,logProcessing,repairType.getID(),repairType.getCode(),oldPrice,newPrice,oldPricePerMinute,newPricePerMinute,currencyDecimals,2);
			return 1;
		}


		//We can update the price!
    	try{
			//Check whether the fixed repair price must be updated, and update the price
			if(updateFixedRepairPrice){
				// As in the general repair handler, an undo lookup replaces repairPrice, so the
				// part not being updated comes from the older price.
				oldPrice = repairPrice.getPrice();
				if(undoPriceUpdateDate==null) {
					//This is a price update (and not undo/redo), so compute the new price
					newPrice = computeNewPrice(logProcessing,customer.getCurrency().getID(),oldPrice);
				}
				else {
					//This is the "undo/redo" option
					//so we must find the older price which should exist, and copy it here ...
					repairPrice = 
						(CustomerRepairPrice)pdPrices.findCustomerRepairPrice(repairType,customer,undoPriceUpdateDateMinusOne,true);
					if(repairPrice==null){
						//There was no older price for this RepairTyoe/Customer pair - this is strange since it should exist (we are doing "undo/redo"), so skip it
						showRepairType(proxyPL,logProcessing,repairType.getID(),repairType.getCode(),oldPrice,newPrice,oldPricePerMinute,newPricePerMinute,currencyDecimals,1);
						return 1;
					}
					//An older price was found for the RepairType/Customer pair, use it!
					getCurrencyForNewPrice(logProcessing,customer.getCurrency().getID());
					newPrice = repairPrice.getPrice();
				}
	    	}

			//Check whether the price per minute must be updated, and update the price
			if(updatePerMinutePrice){
				oldPricePerMinute = repairPrice.getPricePerMinute();
				if(undoPriceUpdateDate==null) {
					//This is a price update (and not undo/redo), so compute the new price
					newPricePerMinute = computeNewPrice(logProcessing,customer.getCurrency().getID(),oldPricePerMinute);
				}
				else {
					//This is the "undo/redo" option
					//so we must find the older price which should exist, and copy it here ...
					repairPrice = 
						(CustomerRepairPrice)pdPrices.findCustomerRepairPrice(repairType,customer,undoPriceUpdateDateMinusOne,true);
					if(repairPrice==null){
						//There was no older price for this RepairTyoe/Customer pair - this is strange since it should exist (we are doing "undo/redo"), so skip it
						showRepairType(proxyPL,logProcessing,repairType.getID(),repairType.getCode(),oldPrice,newPrice,oldPricePerMinute,newPricePerMinute,currencyDecimals,1);
	    				return 1;
					}
	    			//An older price was found for the RepairType/Customer pair, use it!
	    			getCurrencyForNewPrice(logProcessing,customer.getCurrency().getID());
    				newPricePerMinute = repairPrice.getPricePerMinute();
			    }
	    	}

    		//Set new startDate as the corresponding field of the new opbject
    		repairPrice.setStartDate(startDate);
    		//Set new (fixed) price in the corresponding field of the new object
			if(updateFixedRepairPrice)
				repairPrice.setPrice(newPrice);
			//Set new perMinute price in the corresponding field of the new object
			if(updatePerMinutePrice)
				repairPrice.setPricePerMinute(newPricePerMinute);
    	
			//Create new price in the database
    		pdCustomerRepairPrice.createInfo(repairPrice);
			//Create the corresponding entry in PriceUpdateHistory
	    	createPriceUpdateHistory(logProcessing,customer.getChain(),customer,null
	    					  ,null,null,null,null,repairType,oldPrice,newPrice,percentage,1,ABSUtil.fromTimestampToDate(logProcessing.getProcessStartTimestamp()),null,null,null,null,null);
    	}
    	catch(Exception ex){
    		msg=res.getString("Error_updating_price4")+" "+repairType.getCode()+" "+".";
    		String msgAdd=res.getString("See_server_error_log_");
    		showMessage(proxyPL,logProcessing,msg+msgAdd,true);
    		msgAdd=res.getString("See_log_file")+" "+logFileName+".";
    		ExceptionHandlerServer.handle(ex,session.getSysUserProfile().getName(),msg+msgAdd,false,true);
    		return 1;
    	}
		
   		//Price successfully updated    		
   		showRepairType(proxyPL,logProcessing,repairType.getID(),repairType.getCode(),oldPrice,newPrice,oldPricePerMinute,newPricePerMinute,currencyDecimals,0);
		return 2;
	}
	
	/**
	 * Creates a new emblem price, valid from startDate, for a given
	 * EmblemTemplateLine of a customer.
	 * 
	 * @param logProcessing Log file of the running process <BR>
	 * @param emblem The emblem template line whose price is updated <BR>
	 * @param customer The customer whose price is updated <BR>
	 * @return 2 if the price was updated, 1 if the emblem was skipped or the update failed<br>
	 * @throws Exception when a price cannot be looked up or the new price cannot be computed
	 */
	private int updatePricesCustomerEmblem(ScheduledProcessLogFile logProcessing,EmblemTemplateLine emblem,Customer customer) throws Exception {

		// Emblem prices are found per template line. The customer is not part of the lookup; it
		// only supplies the currency and the history row.
		EmblemTemplateLinePrice emblemPrice = null;

		emblemPrice = 
			(EmblemTemplateLinePrice)pdPrices.findCustomerEmblemPrice(emblem,startDate,false);

		if(emblemPrice==null || emblemPrice.getPrice()==0){
			//No price was found for this EmblemTemplateLine/Customer pair, which means that there is no price
			showProduct(proxyPL,logProcessing,emblem.getProduct(),emblem.getSizeDefinition().getID(),emblem.getSizeDefinition().getCode(),0,0,currencyDecimals,3);
			return 1;
		}
		//There was found an older price for this EmblemTemplateLine/Customer pair
		emblemPrice.setEmblemTemplateLine(emblem);
		double newPrice=0;
		double oldPrice = emblemPrice.getPrice();
		Date dbStartDate = emblemPrice.getStartDate();
		
		//Check whether "skipProduct" option is on
		int compareResultDates = ABSUtil.compareSQLDates(dbStartDate,undoPriceUpdateDate!=null?undoPriceUpdateDate:startDate);
		if(skipProduct && ((compareResultDates>=0 && undoPriceUpdateDate==null) || compareResultDates>0) ){
			//The "skip products with existing date higher or equal than startdate" option is on, and the start date is higher or equal than startdate
			//so we must skip this EmblemTemplateLine
			showProduct(proxyPL,logProcessing,emblem.getProduct(),emblem.getSizeDefinition().getID(),emblem.getSizeDefinition().getCode(),oldPrice,newPrice,currencyDecimals,4);

			return 1;
		}

		//Check whether an existing price start date is later than startdate		
		compareResultDates = ABSUtil.compareSQLDates(dbStartDate,startDate);
		if(compareResultDates>0){
			//We possibly have to find a previous existing price for the EmblemTemplateLine
			emblemPrice = 
				(EmblemTemplateLinePrice)pdPrices.findCustomerEmblemPrice(emblem,startDate,true);
			if(emblemPrice==null){
				//There was no older price for this EmblemTemplateLine/Customer pair so we have to skip this product
				showProduct(proxyPL,logProcessing,emblem.getProduct(),emblem.getSizeDefinition().getID(),emblem.getSizeDefinition().getCode(),oldPrice,newPrice,currencyDecimals,1);
				return 1;
			}
			//An older price was found for the EmblemTemplateLine/Customer pair, so us this as the "old" date price
			dbStartDate = emblemPrice.getStartDate();
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate,startDate);
		}

		//Check whether the EmblemTemplateLine already has exactly that startDate
		if(compareResultDates==0){
			//A price for this startDate already exists, so skip this EmblemTemplateLine
			showProduct(proxyPL,logProcessing,emblem.getProduct(),emblem.getSizeDefinition().getID(),emblem.getSizeDefinition().getCode(),oldPrice,newPrice,currencyDecimals,2);
			return 1;
		}

		//We can update the price!
    	try{
			oldPrice = emblemPrice.getPrice();
			if(undoPriceUpdateDate==null) {
				//This is a price update (and not undo/redo), so compute the new price
				newPrice = computeNewPrice(logProcessing,customer.getCurrency().getID(),oldPrice);
			}
			else {
				//This is the "undo/redo" option
				//so we must find the older price which should exist, and copy it here ...
				emblemPrice = 
					(EmblemTemplateLinePrice)pdPrices.findCustomerEmblemPrice(emblem,undoPriceUpdateDateMinusOne,true);
				if(emblemPrice==null){
					//There was no older price for this EmblemTemplateLine/Customer pair - this is strange since it should exist (we are doing "undo/redo"), so skip it
					showProduct(proxyPL,logProcessing,emblem.getProduct(),emblem.getSizeDefinition().getID(),emblem.getSizeDefinition().getCode(),oldPrice,newPrice,currencyDecimals,1);
	    	   		return 1;
	            }
				//An older price was found for the EmblemTemplateLine/Customer pair, use it!
				getCurrencyForNewPrice(logProcessing,customer.getCurrency().getID());
				newPrice = emblemPrice.getPrice();
	    	}

    		emblemPrice.setEmblemTemplateLine(emblem);
			//Set new startDate as the corresponding field of the new opbject
    		emblemPrice.setStartDate(startDate);
    		//Set new price in the corresponding field of the new object
	    	emblemPrice.setPrice(newPrice);
			//Create new price in the database
    		pdEmblemTemplateLinePrice.createInfo(emblemPrice);
			//Create the corresponding entry in PriceUpdateHistory
	    	createPriceUpdateHistory(logProcessing,customer.getChain(),customer,emblem.getProduct()
	    					  ,emblem.getSizeDefinition(),null,null,null,null,oldPrice,newPrice,percentage,1,ABSUtil.fromTimestampToDate(logProcessing.getProcessStartTimestamp()),null,null,null,null,null);
    	}
    	catch(Exception ex){
    		msg=res.getString("Error_updating_price1")+" "+emblem.getProduct().getCode()+" "+".";
    		String msgAdd=res.getString("See_server_error_log_");
    		showMessage(proxyPL,logProcessing,msg+msgAdd,true);
    		msgAdd=res.getString("See_log_file")+" "+logFileName+".";
    		ExceptionHandlerServer.handle(ex,session.getSysUserProfile().getName(),msg+msgAdd,false,true);
    		return 1;
    	}
		
   		//Price successfully updated    		
   		showProduct(proxyPL,logProcessing,emblem.getProduct(),emblem.getSizeDefinition().getID(),emblem.getSizeDefinition().getCode(),oldPrice,newPrice,currencyDecimals,0);
		return 2;
	}

	/**
	 * Updates the weight price for a given weighingCategoryPerCustomer per
	 * customer.
	 * 
	 * @param logProcessing Used for logging processing and error messages.<br>
	 * @param weighingCategoryPerCustomer Contains the pair customer-weighingCategory.<br>
	 * @param customer The customer whose price is updated.<br>
	 * @return 2 if the price was updated, 1 if the weighing category was skipped or the update failed.<br>
	 * @throws Exception when a price cannot be looked up or the new price cannot be computed
	 */
	private int updatePricesCustomerWeight(ScheduledProcessLogFile logProcessing,WeighingCategoryPerCustomer weighingCategoryPerCustomer,Customer customer) throws Exception {

		// Weight lookups take the category-per-customer pair as it came from the customer query.
		CustomerWeightPrice weightPrice = null;

		weightPrice = 
			(CustomerWeightPrice)pdPrices.findCustomerWeightPriceDiscount(weighingCategoryPerCustomer,startDate,true, false);

		if(weightPrice==null || weightPrice.getPrice()==0){
			//No price was found for this WeighingCategoryPerCustomer pair, which means that there is no price
			showWeighingCategory(proxyPL,logProcessing,weighingCategoryPerCustomer.getWeighingCategory().getID(),weighingCategoryPerCustomer.getWeighingCategory().getCode(),0,0,currencyDecimals,3);
			return 1;
		}
		//There was found an older price for this WeighingCategoryPerCustomer pair
		double newPrice=0;
		double oldPrice = weightPrice.getPrice();
		Date dbStartDate = weightPrice.getStartDate();
		
		//Check whether "skipProduct" option is on
		int compareResultDates = ABSUtil.compareSQLDates(dbStartDate,undoPriceUpdateDate!=null?undoPriceUpdateDate:startDate);
		if(skipProduct && ((compareResultDates>=0 && undoPriceUpdateDate==null) || compareResultDates>0) ){
			//The "skip products with existing date higher or equal than startdate" option is on, and the start date is higher or equal than startdate
			//so we must skip this WeighingCategoryPerCustomer
			showWeighingCategory(proxyPL,logProcessing,weighingCategoryPerCustomer.getWeighingCategory().getID(),weighingCategoryPerCustomer.getWeighingCategory().getCode(),oldPrice,newPrice,currencyDecimals,4);
			return 1;
		}

		//Check whether an existing price start date is later than startdate		
		compareResultDates = ABSUtil.compareSQLDates(dbStartDate,startDate);
		if(compareResultDates>0){
			//We possibly have to find a previous existing price for the product
			weightPrice = 
				(CustomerWeightPrice)pdPrices.findCustomerWeightPriceDiscount(weighingCategoryPerCustomer,startDate,true,true);
			if(weightPrice==null){
				//There was no older price for this WeighingCategoryPerCustomer pair so we have to skip this product
				showWeighingCategory(proxyPL,logProcessing,weighingCategoryPerCustomer.getWeighingCategory().getID(),weighingCategoryPerCustomer.getWeighingCategory().getCode(),oldPrice,newPrice,currencyDecimals,1);
				return 1;
			}
			//An older price was found for the WeighingCategoryPerCustomer pair, so us this as the "old" date price
			dbStartDate = weightPrice.getStartDate();
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate,startDate);
		}

		//Check whether the WeighingCategoryPerCustomer already has exactly that startDate
		if(compareResultDates==0){
			//A price for this startDate already exists, so skip this WeighingCategoryPerCustomer
			showWeighingCategory(proxyPL,logProcessing,weighingCategoryPerCustomer.getWeighingCategory().getID(),weighingCategoryPerCustomer.getWeighingCategory().getCode(),oldPrice,newPrice,currencyDecimals,2);
			return 1;
		}

		//We can update the price!
    	try{
			oldPrice = weightPrice.getPrice();
			if(undoPriceUpdateDate==null) {
				//This is a price update (and not undo/redo), so compute the new price
				newPrice = computeNewPrice(logProcessing,customer.getCurrency().getID(),oldPrice);
			}
			else {
				//This is the "undo/redo" option
				//so we must find the older price which should exist, and copy it here ...
				weightPrice = 
					(CustomerWeightPrice)pdPrices.findCustomerWeightPriceDiscount(weighingCategoryPerCustomer,undoPriceUpdateDateMinusOne,true,true);
				if(weightPrice==null){
					//There was no older price for this WeighingCategoryPerCustomer pair - this is strange since it should exist (we are doing "undo/redo"), so skip it
					showWeighingCategory(proxyPL,logProcessing,weighingCategoryPerCustomer.getWeighingCategory().getID(),weighingCategoryPerCustomer.getWeighingCategory().getCode(),oldPrice,newPrice,currencyDecimals,1);
		    		return 1;
		        }
				//An older price was found for the WeighingCategoryPerCustomerCode pair, use it!
				getCurrencyForNewPrice(logProcessing,customer.getCurrency().getID());
				newPrice = weightPrice.getPrice();
	    	}

			//Set new startDate as the corresponding field of the new opbject
			weightPrice.setStartDate(startDate);
    		//Set new price in the corresponding field of the new object
			weightPrice.setPrice(newPrice);

			//Create new price in the database
    		pdCustomerWeightPrice.createInfo(weightPrice);
			//Create the corresponding entry in PriceUpdateHistory
	    	createPriceUpdateHistory(logProcessing,customer.getChain(),customer,null
	    					  ,null,null,null,weighingCategoryPerCustomer.getWeighingCategory(),null,oldPrice,newPrice,percentage,1,ABSUtil.fromTimestampToDate(logProcessing.getProcessStartTimestamp()),null,null,null,null,null);
    	}
    	catch(Exception ex){
    		msg=res.getString("Error_updating_price3")+" "+weighingCategoryPerCustomer.getWeighingCategory().getCode()+" "+".";
    		String msgAdd=res.getString("See_server_error_log_");
    		showMessage(proxyPL,logProcessing,msg+msgAdd,true);
    		msgAdd=res.getString("See_log_file")+" "+logFileName+".";
    		ExceptionHandlerServer.handle(ex,session.getSysUserProfile().getName(),msg+msgAdd,false,true);
    		return 1;
    	}
		
   		//Price successfully updated    				
   		showWeighingCategory(proxyPL,logProcessing,weighingCategoryPerCustomer.getWeighingCategory().getID(),weighingCategoryPerCustomer.getWeighingCategory().getCode(),oldPrice,newPrice,currencyDecimals,0);
		return 2;
	}


    
    // wearer employments prices
    private int updatePricesWearerEmployment(ScheduledProcessLogFile logProcessing, WearerEmployment we)
    		throws Exception {
        // Wearer employment prices (type 11). findWearerPrice serves both wearer types; here the
        // employment is the first argument and null the second. No history row is written.
        WearerEmpPrice wearerEmpPrice = null;
        double oldPrice = 0;
        double newPrice = 0;
        Date dbStartDate;

		wearerEmpPrice =
				(WearerEmpPrice)pdPrices.findWearerPrice(we, null, startDate, false);

		if (wearerEmpPrice == null || wearerEmpPrice.getPrice() == 0) {
			showWearerEmployment(proxyPL, logProcessing,
					String.valueOf(we.getWearer().getWearerNumber()),
					we.getWearer().getFullName(),
					String.valueOf(we.getSequenceNumber()),
					0, 0, currencyDecimals, 3);
			return 1;
		} // end if (wearerEmpPrice == null || wearerEmpPrice.getPrice() == 0)

        oldPrice = wearerEmpPrice.getPrice();
        dbStartDate = wearerEmpPrice.getStartDate();
        int compareResultDates =
        		ABSUtil.compareSQLDates(dbStartDate,
        				undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
        if (skipProduct && (compareResultDates >= 0 && undoPriceUpdateDate == null ||
        		compareResultDates > 0)) {
			showWearerEmployment(proxyPL, logProcessing,
					String.valueOf(we.getWearer().getWearerNumber()),
					we.getWearer().getFullName(),
					String.valueOf(we.getSequenceNumber()),
					oldPrice, newPrice, currencyDecimals, 4);
			return 1;
		} // end if (skipProduct && ...)

        compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
		if (compareResultDates > 0) {
			wearerEmpPrice =
                    (WearerEmpPrice)pdPrices.findWearerPrice(we, null, startDate, true);

			if (wearerEmpPrice == null) {
				showWearerEmployment(proxyPL, logProcessing,
						String.valueOf(we.getWearer().getWearerNumber()),
						we.getWearer().getFullName(),
						String.valueOf(we.getSequenceNumber()),
						oldPrice, newPrice, currencyDecimals, 1);
				return 1;
			} // end if (wearerEmpPrice == null)

			dbStartDate = wearerEmpPrice.getStartDate();
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
		} // end if (compareResultDates > 0)

        if (compareResultDates == 0) {
    		showWearerEmployment(proxyPL, logProcessing,
    				String.valueOf(we.getWearer().getWearerNumber()),
    				we.getWearer().getFullName(),
    				String.valueOf(we.getSequenceNumber()),
    				oldPrice, newPrice, currencyDecimals, 2);
    		return 1;
        } // end if (compareResultDates == 0)

        try {
        	oldPrice = wearerEmpPrice.getPrice();

        	// The currency comes from the wearer's customer, which updatePricesPLPC attached
        	// before the call.
        	if (undoPriceUpdateDate == null) {
	        	newPrice = computeNewPrice(logProcessing,
	        			we.getWearer().getCustomer().getCurrency().getID(), oldPrice);
        	} else {// in case of an undo price update, get appropriate price
				wearerEmpPrice =
                        (WearerEmpPrice)pdPrices.findWearerPrice(
                        		we, null, undoPriceUpdateDateMinusOne, true);
                if (wearerEmpPrice == null) {
					showWearerEmployment(proxyPL, logProcessing,
							String.valueOf(we.getWearer().getWearerNumber()),
							we.getWearer().getFullName(),
							String.valueOf(we.getSequenceNumber()),
							oldPrice, newPrice, currencyDecimals, 1);
					return 1;
                } else {
    				getCurrencyForNewPrice(logProcessing,
                    		we.getWearer().getCustomer().getCurrency().getID());

	        		newPrice = wearerEmpPrice.getPrice();
				} // end if (wearerEmpPrice == null)
        	} // end if (undoPriceUpdateDate == null)

            wearerEmpPrice.setStartDate(startDate);
            wearerEmpPrice.setPrice(newPrice);
            // The employment is set so the stored price is linked to it.
            wearerEmpPrice.setWearerEmployment(we);

            // Stored with create rather than createInfo.
            pdWearerEmpPrice.create(wearerEmpPrice);
        } catch (Exception ex) {
			msg = new StringBuilder(
					String.valueOf(res.getString("Error_updating"))).append(" ").
					append(we.getWearer().getWearerNumber()).append(" ").append(".").toString();
			String msgAdd = res.getString("See_server_error_log_");
			showMessage(proxyPL, logProcessing, new StringBuilder(String.valueOf(msg)).append(msgAdd).toString(), true);
			msgAdd = new StringBuilder(String.valueOf(res.getString("See_log_file"))).append(" ").
					append(logFileName).append(".").toString();
			ExceptionHandlerServer.handle(ex,
					session.getSysUserProfile().getName(),
					new StringBuilder(String.valueOf(msg)).append(msgAdd).toString(), false, true);
			return 1;
        } // end try

		showWearerEmployment(proxyPL, logProcessing,
				String.valueOf(we.getWearer().getWearerNumber()),
				we.getWearer().getFullName(),
				String.valueOf(we.getSequenceNumber()),
				oldPrice, newPrice, currencyDecimals, 0);
		return 2;
    }

    // wearer inventory prices
    private int updatePricesWearerInventory(ScheduledProcessLogFile logProcessing, WearerInventory wi)
			throws Exception {
    	// Wearer inventory prices (type 12). The inventory goes in the second argument of
    	// findWearerPrice, and rows show the wearer plus the inventory's product, size and
    	// finishing method.
    	WearerInvPrice wearerInvPrice = null;
        double oldPrice = 0;
        double newPrice = 0;
    	Date dbStartDate;

		wearerInvPrice =
				(WearerInvPrice)pdPrices.findWearerPrice(null, wi, startDate, false);

		if (wearerInvPrice == null || wearerInvPrice.getPrice() == 0) { // if this wearer inventory has no price, skip it
			showWearerInventory(proxyPL, logProcessing,
	    			String.valueOf(wi.getWearerEmployment().getWearer().getWearerNumber()),
	    			wi.getWearerEmployment().getWearer().getFullName(),
	    			wi.getProduct(), wi.getSizeDefinition().getCode(), wi.getFinishingMethod().getCode(),
	    			0, 0, currencyDecimals, 3);
			return 1;
		} // end if (wearerInvPrice == null || wearerInvPrice.getPrice() == 0)

        oldPrice = wearerInvPrice.getPrice();
        dbStartDate = wearerInvPrice.getStartDate();
        int compareResultDates =
        		ABSUtil.compareSQLDates(dbStartDate,
        				undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
        if (skipProduct && (compareResultDates >= 0 && undoPriceUpdateDate == null ||
        		compareResultDates > 0)) {
    		showWearerInventory(proxyPL, logProcessing,
    				String.valueOf(wi.getWearerEmployment().getWearer().getWearerNumber()),
    				wi.getWearerEmployment().getWearer().getFullName(),
    				wi.getProduct(), wi.getSizeDefinition().getCode(), wi.getFinishingMethod().getCode(),
    				oldPrice, newPrice, currencyDecimals, 4);
    		return 1;
        } // end if (skipProduct && ...)

        compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
        if (compareResultDates > 0) {
        	wearerInvPrice =
        			(WearerInvPrice)pdPrices.findWearerPrice(null, wi, startDate, true);

            if (wearerInvPrice == null) {
        		showWearerInventory(proxyPL, logProcessing,
        				String.valueOf(wi.getWearerEmployment().getWearer().getWearerNumber()),
        				wi.getWearerEmployment().getWearer().getFullName(),
        				wi.getProduct(), wi.getSizeDefinition().getCode(), wi.getFinishingMethod().getCode(),
        				oldPrice, newPrice, currencyDecimals, 1);
        		return 1;
            } // end if (wearerInvPrice == null)

        	dbStartDate = wearerInvPrice.getStartDate();
            compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
        } // end if (compareResultDates > 0)

        if (compareResultDates == 0) {
    		showWearerInventory(proxyPL, logProcessing,
    				String.valueOf(wi.getWearerEmployment().getWearer().getWearerNumber()),
    				wi.getWearerEmployment().getWearer().getFullName(),
    				wi.getProduct(), wi.getSizeDefinition().getCode(), wi.getFinishingMethod().getCode(),
    				oldPrice, newPrice, currencyDecimals, 2);
    		return 1;
        } // end if (compareResultDates == 0)

        try {
        	oldPrice = wearerInvPrice.getPrice();

        	if (undoPriceUpdateDate == null) {
	        	newPrice = computeNewPrice(logProcessing,
	        			wi.getWearerEmployment().getWearer().getCustomer().getCurrency().getID(), oldPrice);
        	} else {// in case of an undo price update, get appropriate price
            	wearerInvPrice =
            			(WearerInvPrice)pdPrices.findWearerPrice(null, wi, undoPriceUpdateDateMinusOne, true);
                if (wearerInvPrice == null) {
            		showWearerInventory(proxyPL, logProcessing,
            				String.valueOf(wi.getWearerEmployment().getWearer().getWearerNumber()),
            				wi.getWearerEmployment().getWearer().getFullName(),
            				wi.getProduct(), wi.getSizeDefinition().getCode(), wi.getFinishingMethod().getCode(),
            				oldPrice, newPrice, currencyDecimals, 1);
            		return 1;
                } else {
				getCurrencyForNewPrice(logProcessing,
                    		wi.getWearerEmployment().getWearer().getCustomer().getCurrency().getID());

	                newPrice = wearerInvPrice.getPrice();
				} // end if (wearerInvPrice == null)
        	} // end if (undoPriceUpdateDate == null)

        	wearerInvPrice.setStartDate(startDate);
        	wearerInvPrice.setPrice(newPrice);
        	// The inventory is set so the stored price is linked to it; no history row follows.
        	wearerInvPrice.setWearerInventory(wi);

        	pdWearerInvPrice.create(wearerInvPrice);
        } catch (Exception ex) {
			msg = new StringBuilder(
					String.valueOf(res.getString("Error_updating1"))).append(" ").
					append(wi.getWearerEmployment().getWearer().getWearerNumber()).append(" ").
					append(wi.getProduct().getCode()).append(" ").
					append(wi.getSizeDefinition().getCode()).append(" ").
					append(wi.getFinishingMethod().getCode()).append(" ").append(".").toString();
			String msgAdd = res.getString("See_server_error_log_");
			showMessage(proxyPL, logProcessing, new StringBuilder(String.valueOf(msg)).append(msgAdd).toString(), true);
			msgAdd = new StringBuilder(String.valueOf(res.getString("See_log_file"))).append(" ").
					append(logFileName).append(".").toString();
			ExceptionHandlerServer.handle(ex,
					session.getSysUserProfile().getName(),
					new StringBuilder(String.valueOf(msg)).append(msgAdd).toString(), false, true);
			return 1;
        } // end try

		showWearerInventory(proxyPL, logProcessing,
				String.valueOf(wi.getWearerEmployment().getWearer().getWearerNumber()),
				wi.getWearerEmployment().getWearer().getFullName(),
				wi.getProduct(), wi.getSizeDefinition().getCode(), wi.getFinishingMethod().getCode(),
				oldPrice, newPrice, currencyDecimals, 0);
		return 2;
    }

    // customer special charge prices
	private int updatePricesCustomerSpecialCharge(ScheduledProcessLogFile logProcessing,
			SpecialCharge specialCharge, Customer customer) throws Exception {
        // Customer special charge prices (type 20) are looked up by charge, customer and date, and
        // a history row naming the charge follows the stored price.
        CustomerSpecialChargePrice specialChargePrice = null;
        double oldPrice = 0;
        double newPrice = 0;
        Date dbStartDate;

		specialChargePrice =
				(CustomerSpecialChargePrice)pdPrices.findCustomerSpecialChargePrice(specialCharge, customer, startDate, false);

		if (specialChargePrice == null || specialChargePrice.getPrice() == 0) {
    		showSpecialCharge(proxyPL, logProcessing,
    				specialCharge.getID(),
    				specialCharge.getCode(),
    				0, 0, currencyDecimals, 3);
    		return 1;
		} // end if (specialChargePrice == null || specialChargePrice.getPrice() == 0)

        oldPrice = specialChargePrice.getPrice();
        dbStartDate = specialChargePrice.getStartDate();
        int compareResultDates =
        		ABSUtil.compareSQLDates(dbStartDate,
        				undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
        if (skipProduct && (compareResultDates >= 0 && undoPriceUpdateDate == null ||
        		compareResultDates > 0)) {
    		showSpecialCharge(proxyPL, logProcessing,
    				specialCharge.getID(),
    				specialCharge.getCode(),
    				oldPrice, newPrice, currencyDecimals, 4);
    		return 1;
        } // end if (skipProduct && ...)

        compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
		if (compareResultDates > 0) {
			specialChargePrice =
                    (CustomerSpecialChargePrice)pdPrices.findCustomerSpecialChargePrice(specialCharge, customer, startDate, true);

			if (specialChargePrice == null) {
	    		showSpecialCharge(proxyPL, logProcessing,
	    				specialCharge.getID(),
	    				specialCharge.getCode(),
	    				oldPrice, newPrice, currencyDecimals, 1);
	    		return 1;
			} // end if (specialChargePrice == null)

			dbStartDate = specialChargePrice.getStartDate();
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
		} // end if (compareResultDates > 0)

        if (compareResultDates == 0) {
    		showSpecialCharge(proxyPL, logProcessing,
    				specialCharge.getID(),
    				specialCharge.getCode(),
    				oldPrice, newPrice, currencyDecimals, 2);
    		return 1;
        } // end if (compareResultDates == 0)

        //################## Update customer special charge price for the selected date ###########

        try {
        	oldPrice = specialChargePrice.getPrice();

        	if (undoPriceUpdateDate == null) {
	        	newPrice = computeNewPrice(logProcessing, customer.getCurrency().getID(), oldPrice);
        	} else {// in case of an undo price update, get appropriate price
				specialChargePrice =
                        (CustomerSpecialChargePrice)pdPrices.findCustomerSpecialChargePrice(
                        		specialCharge, customer, undoPriceUpdateDateMinusOne, true);
                if (specialChargePrice == null) {
            		showSpecialCharge(proxyPL, logProcessing,
            				specialCharge.getID(),
            				specialCharge.getCode(),
            				oldPrice, newPrice, currencyDecimals, 1);
            		return 1;
                } else {
				getCurrencyForNewPrice(logProcessing, customer.getCurrency().getID());

        			newPrice = specialChargePrice.getPrice();
				} // end if (specialChargePrice == null)
        	} // end if (undoPriceUpdateDate == null)

            specialChargePrice.setStartDate(startDate);
			specialChargePrice.setPrice(newPrice);

			pdCustomerSpecialChargePrice.createInfo(specialChargePrice);

			// create price update history for this customer.
			createPriceUpdateHistory(logProcessing, customer.getChain(), customer, null, null, null, specialCharge, null,
					null, oldPrice, newPrice, percentage, 1,
					ABSUtil.fromTimestampToDate(logProcessing.getProcessStartTimestamp()),
					null, null, null, null, null);
        } catch (Exception ex) {
			msg = new StringBuilder(
					String.valueOf(res.getString("Error_updating_price3"))).append(" ").
					append(specialCharge.getCode()).append(" ").append(".").toString();
			String msgAdd = res.getString("See_server_error_log_");
			showMessage(proxyPL, logProcessing, new StringBuilder(String.valueOf(msg)).append(msgAdd).toString(), true);
			msgAdd = new StringBuilder(String.valueOf(res.getString("See_log_file"))).append(" ").
					append(logFileName).append(".").toString();
			ExceptionHandlerServer.handle(ex,
					session.getSysUserProfile().getName(),
					new StringBuilder(String.valueOf(msg)).append(msgAdd).toString(), false, true);
			return 1;
        } // end try

		showSpecialCharge(proxyPL, logProcessing,
				specialCharge.getID(),
				specialCharge.getCode(),
				oldPrice, newPrice, currencyDecimals, 0);
		return 2;
    }

	private int updateWearerFunctionSpecialPrice(ScheduledProcessLogFile logProcessing,
			WearerFunction wearerFunction, Customer customer) throws Exception {
        // Wearer function special prices (type 25) are found through pdDefaultWearerPrice by
        // wearer function ID and date. The customer supplies only the currency, and no history row
        // is written.
        DefaultWearerPrice defaultWearerPrice = null;
        double oldPrice = 0;
        double newPrice = 0;
        Date dbStartDate;

		defaultWearerPrice =
			(DefaultWearerPrice)pdDefaultWearerPrice.getActualPrice(wearerFunction.getID(), startDate);

		// A price that is not found is reported with the special charge row layout.
		if (defaultWearerPrice == null || defaultWearerPrice.getPrice() == 0) {
    		showSpecialCharge(proxyPL, logProcessing,
    				wearerFunction.getID(),
    				wearerFunction.getCode(),
    				0, 0, currencyDecimals, 3);
    		return 1;
		} // end if (defaultWearerPrice == null || defaultWearerPrice.getPrice() == 0)

        oldPrice = defaultWearerPrice.getPrice();
        dbStartDate = defaultWearerPrice.getStartDate();
        int compareResultDates =
        		ABSUtil.compareSQLDates(dbStartDate,
        				undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
        if (skipProduct && (compareResultDates >= 0 && undoPriceUpdateDate == null ||
        		compareResultDates > 0)) {
    		showWearerFunction(proxyPL, logProcessing,
    				wearerFunction.getID(),
    				wearerFunction.getCode(),
    				oldPrice, newPrice, currencyDecimals, 4, customer);
    		return 1;
        } // end if (skipProduct && ...)

        compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
		if (compareResultDates > 0) {
			defaultWearerPrice =
	                (DefaultWearerPrice)pdDefaultWearerPrice.getActualPrice(wearerFunction.getID());

			if (defaultWearerPrice == null) {
	    		showWearerFunction(proxyPL, logProcessing,
	    				wearerFunction.getID(),
	    				wearerFunction.getCode(),
	    				oldPrice, newPrice, currencyDecimals, 1, customer);
	    		return 1;
			} // end if (defaultWearerPrice == null)

			dbStartDate = defaultWearerPrice.getStartDate();
			compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
		} // end if (compareResultDates > 0)

        if (compareResultDates == 0) {
    		showWearerFunction(proxyPL, logProcessing,
    				wearerFunction.getID(),
    				wearerFunction.getCode(),
    				oldPrice, newPrice, currencyDecimals, 2, customer);
    		return 1;
        } // end if (compareResultDates == 0)

        try {
        	oldPrice = defaultWearerPrice.getPrice();

        	if (undoPriceUpdateDate == null) {
	        	newPrice = computeNewPrice(logProcessing, customer.getCurrency().getID(), oldPrice);
        	} else {// in case of an undo price update, get appropriate price
        		defaultWearerPrice =
                        (DefaultWearerPrice)pdDefaultWearerPrice.getActualPrice(wearerFunction.getID(), undoPriceUpdateDateMinusOne);
                if (defaultWearerPrice == null) {
                	showWearerFunction(proxyPL, logProcessing,
                			wearerFunction.getID(),
                			wearerFunction.getCode(),
                			oldPrice, newPrice, currencyDecimals, 1, customer);
                    return 1;
                } else {
				getCurrencyForNewPrice(logProcessing, customer.getCurrency().getID());

        			newPrice = defaultWearerPrice.getPrice();
				} // end if (defaultWearerPrice == null)
        	} // end if (undoPriceUpdateDate == null)

        	defaultWearerPrice.setStartDate(startDate);
        	defaultWearerPrice.setPrice(newPrice);

        	pdDefaultWearerPrice.createInfo(defaultWearerPrice);
        } catch (Exception ex) {
			msg = new StringBuilder(
					String.valueOf(res.getString("Error_updating_price5"))).append(" ").
					append(wearerFunction.getCode()).append(" ").
					append(".").toString();
			String msgAdd = res.getString("See_server_error_log_");
			showMessage(proxyPL, logProcessing, new StringBuilder(String.valueOf(msg)).append(msgAdd).toString(), true);
			msgAdd = new StringBuilder(String.valueOf(res.getString("See_log_file"))).append(" ").
					append(logFileName).append(".").toString();
			ExceptionHandlerServer.handle(ex,
					session.getSysUserProfile().getName(),
					new StringBuilder(String.valueOf(msg)).append(msgAdd).toString(), false, true);
			return 1;
        } // end try

		showWearerFunction(proxyPL, logProcessing,
				wearerFunction.getID(),
				wearerFunction.getCode(),
				oldPrice, newPrice, currencyDecimals, 0, customer);
		return 2;
    }

	/**
	 * Formats with MessageFormat and the pattern built by decimals, so 12.5 with 2 decimals gives
	 * 12.50, and the JVM default locale decides the decimal separator. The result is then padded
	 * with zeros to the length of the integer part, plus one for the separator, plus the decimals.
	 */
	private String formatPrice(double price, int noDecimals) {
    	Object[] args = { new Double(price) };
    	String s = ABSUtil.rightPad(MessageFormat.format("{0,number,#####0." + decimals(noDecimals) + "}", args),
    			new Long((long)price).toString().length() + 1 + noDecimals, '0');
    	args = null;
    	return s;
    }

	/**
	 * Used for the per-minute price pair in repair rows.
	 */
	private String getFormattedPricesPerMinutes(double oldPrice, double newPrice, int noDecimals) {
		return getFormattedPrices(oldPrice, newPrice, noDecimals, "            ", "        ");
	}

	/**
	 * The old price follows one space, and the new price starts at column 11 when the old part is
	 * shorter: " 12.50" has 6 characters and gets 5 spaces before the new price. A longer old part
	 * gets no padding.
	 */
	private String getFormattedPrices(double oldPrice, double newPrice, int noDecimals, String sep1, String sep2) {
		String s = "";
		int len = 0;

    	s = s + " " + formatPrice(oldPrice, noDecimals);
    	len = s.length();
        s = s + dupSP(11 - len) + formatPrice(newPrice, noDecimals);
    	return s;		
	}

	private String getFormattedPrices(double oldPrice, double newPrice, int noDecimals) {
		return getFormattedPrices(oldPrice, newPrice, noDecimals, "        ", "    ");
	}

	/**
	 * Chain-mode run over several price list types. For each type it updates general lists when
	 * updateChainPriceList is set, then customer prices, printing only successful rows. At the end
	 * it writes the new price index code and lock date to every list a definitive run touched.
	 * Unlike updatePrices it supports undo through undoPriceUpdateDate, and it never sets
	 * applyFixedAmount.
	 */
	public void updatePricePerChain(ProxyCallbackProgressListener proxyPL, int settingLogDestination, long absLogProcessJobID,
			long businessUnitID, boolean updateChainPriceList,
			boolean allChains, String fromChainCode, String toChainCode,
			long currencyID,
			boolean allCustomers, long minCustomerNumber, long maxCustomerNumber,
			ArrayList<GeneralPriceList> priceUpdateListTypes, ArrayList<GeneralPriceList> availablePriceTypes,
			boolean allPriceIndexCodes, String priceIndexCode, boolean applyPercentage,
			double percentage, Date startDate, String newPriceIndexCode,
			Date newLockDate, Date undoPriceUpdateDate, boolean skipProduct,
			boolean includeInactive, boolean canCommit)
			throws Exception {
		
		this.proxyPL = proxyPL;
		this.businessUnitID = businessUnitID;
		this.updateChainPriceList = updateChainPriceList;
		this.allChains = allChains;
		this.fromChainCode = fromChainCode;
		this.toChainCode = toChainCode;
		// A currency ID of 0 or less means no currency is applied.
		this.applyCurrency = currencyID > 0;
		this.currencyID = currencyID;
		this.allPriceIndexCodes = allPriceIndexCodes;
		this.priceIndexCode = priceIndexCode;
		this.allCustomers = allCustomers;
		this.minCustomerNumber = minCustomerNumber;
		this.maxCustomerNumber = maxCustomerNumber;
		this.applyPercentage = applyPercentage;
		this.percentage = percentage;
		this.startDate = startDate;
		this.undoPriceUpdateDate = undoPriceUpdateDate;
		this.undoPriceUpdateDateMinusOne = ABSUtil.getDatePlusDays(undoPriceUpdateDate, -1);
		this.skipProduct = skipProduct;
		this.includeInactive = includeInactive;
		this.canCommit = canCommit;
		// Chain mode suppresses currency banners and non-updated rows, moves customers to the
		// sub-bar, and lets the loops collect lists for the final stage.
		updateMoreCustomerPriceListType = true;
				
		String name = "";
		String logname = "";
		String priceUpdateMode;
		String priceUpdateModeName;
		// The title lists the selected type codes, so codes W and R give "W, R"; an absent or
		// empty selection prints All.
		if (priceUpdateListTypes == null || priceUpdateListTypes.size()==0){ 
			name = "All";			
		}else{

			StringBuilder nameBuilder = new StringBuilder();
			for (GeneralPriceList gpl : priceUpdateListTypes){
				if (nameBuilder.length() == 0)
					nameBuilder.append(gpl.getCode());
				else
					nameBuilder.append(", ").append(gpl.getCode());
			}
			name = nameBuilder.toString();
		}
		
		if (canCommit){
			priceUpdateMode = res.getString("Definitive_Run");
			priceUpdateModeName = "Definitive";
		}else{
			priceUpdateMode = res.getString("Test_Run");
			priceUpdateModeName = "TestRun";			
		}
		// The log file name gets an empty type part here.
		logProcessing = createLogFile("Priceupdate", logname, priceUpdateModeName, absLogProcessJobID, settingLogDestination);
		
		currency = null;
		currencyDecimals = 0;
				
		try {
			this.msg = res.getString("Price_update_done_at") + "    " + ":" + " " + sdf2.get().format(Calendar.getInstance().getTime());
			showMessage(proxyPL, logProcessing, this.msg, false);

			this.msg = res.getString("Price_update_mode") + "    " + ":" + " " + priceUpdateMode;
			showMessage(proxyPL, logProcessing, this.msg, false);

			this.msg = res.getString("Price_update_for") + "    " + ":" + " " + name;
			showMessage(proxyPL, logProcessing, this.msg, false);
			
			this.msg = res.getString("Price_update") + "    " + ":" + " " +
			(updateChainPriceList ? res.getString("Chain_Code") + " " + (allChains ? res.getString("All") : (fromChainCode + " " + res.getString("to") + " " + toChainCode)) : res.getString("Customer_Related"));
			showMessage(proxyPL, logProcessing, this.msg, false);
			
			this.msg = res.getString("Only_for_priceindexcode") + "    " + ":" + " " +  (allPriceIndexCodes ? res.getString("All") : priceIndexCode);
			showMessage(proxyPL, logProcessing, this.msg, false);
			
			// The currency code is read through pdCurrency when a currency is applied.
			this.msg = res.getString("Price_update_currency") + "    " + ":" + " " + (applyCurrency ? pdCurrency.getCurrencyCode(currencyID) : res.getString("All"));
			showMessage(proxyPL, logProcessing, this.msg, false);
			
			addNewLineToLog(logProcessing);

			if (applyPercentage){
				this.msg = res.getString("Price_update_percentage") + "    " + ":" + " " +
				percentage + res.getString("KEY2");
				showMessage(proxyPL, logProcessing, this.msg, false);
			}
			if (startDate != null) {
				java.util.Date sd = new java.util.Date(startDate.getTime());
				this.msg = res.getString("Price_update_start") + "    " + ":" + " " + sdf3.get().format(sd);
				showMessage(proxyPL, logProcessing, this.msg, false);
			}
			
			this.msg = res.getString("New_Priceindexcode") + "    " + ":" + " " +
			(newPriceIndexCode == null ? "" : newPriceIndexCode);
			showMessage(proxyPL, logProcessing, this.msg, false);

			this.msg = res.getString("New_prices_Lockdate") + "    " + ":" + " " +
			(newLockDate == null ? "" : sdf3.get().format(new java.util.Date(newLockDate.getTime())));
			showMessage(proxyPL, logProcessing, this.msg, false);

			if (undoPriceUpdateDate != null) {
				this.msg = res.getString("Undo_price_update") + "    " + ":" + " " +
				sdf3.get().format(new java.util.Date(undoPriceUpdateDate.getTime()));
				showMessage(proxyPL, logProcessing, this.msg, false);
			}
			
			if (includeInactive) {
				this.msg = res.getString("Include_Inactive");
				showMessage(proxyPL, logProcessing, this.msg, false);
			}
			
			addNewLineToLog(logProcessing);
			totalRecords = 0;
			totalRecordsUpdated = 0;
			totalGPLUpdated = 0;
			addNewLineToLog(logProcessing);

			// Chain runs apply no product, size, finishing method, category, repair type, special
			// charge or wearer function filters; these fixed values select everything.
			allProductGroups = true;
			allProducts = true;
			allSizes = true;
			allFinishingMethods = true;
			allWeighingCategories = true;
			allRepairTypes = true;
			allChanges = true;
			fromChanges = -1;
			toChanges = 999;
			allSpecialCharges = true;
			allPriceList = true;
			allMarketSegments = true;
			allWearerFunction = true;
			fromFrequency = 1;
			toFrequency = 53;

			int totalCSPLUpdated = 0;

			// A single index code becomes a from/to range of that one code for the general list
			// query.
			if (!allPriceIndexCodes && !priceIndexCode.equals("")) {
				fromPriceIndexCode = priceIndexCode;
				toPriceIndexCode = priceIndexCode;
			}
			// Only a null selection falls back to all available types; an empty list runs no type.
			if(priceUpdateListTypes == null && availablePriceTypes != null){
				priceUpdateListTypes = availablePriceTypes;
			}

			ArrayList priceTypes = new ArrayList();
			if (priceUpdateListTypes != null) {
				// One main-bar unit per type.
				proxyPL.setNoOfUnitsBar(priceUpdateListTypes.size());				
				Iterator<GeneralPriceList> itr = priceUpdateListTypes.iterator();
				while (itr.hasNext()){
					proxyPL.incrementBar();
					
					GeneralPriceList gpl = itr.next();
					// priceType is recomputed for every type with the same grouping as
					// updatePrices.
					priceUpdateListType = gpl.getPriceType();
					// group the price list types into price types
					switch (priceUpdateListType) {
					case 1:
					case 13:
					case 15:
					case 24:
						priceType = 1;
						break;
					case 2:
					case 3:
					case 4:
					case 11:
					case 12:
					case 14:
					case 16:
					case 17:
					case 21:
					case 22:
					case 23:
						priceType = 2;
						break;
					case 5:
					case 6:
						priceType = 5;
						break;
					case 7:
						priceType = 4;
						break;
					case 8:
						priceType = 3;
						break;
					case 9:
						priceType = 6;
						break;
					case 10:
						priceType = 7;
						break;
					case 18:
					case 19:
					case 26:
					case 27:
						priceType = 9;
						break;
					case 20:
						priceType = 10;
						break;
					case 25:
						priceType = 11;
						break;
					}
					if (updateMoreCustomerPriceListType && !priceTypes.contains(priceType)) {
						priceTypes.add(priceType);
					}

					addNewLineToLog(logProcessing);
					// Printed before the first list or customer of this type that has records.
					msgPriceTypeCode = gpl.getCode();
					if (priceUpdateListType == 1 || priceUpdateListType == 2
							|| priceUpdateListType == 7
							|| priceUpdateListType == 8
							|| priceUpdateListType == 13
							|| priceUpdateListType == 14
							|| priceUpdateListType == 17
							|| priceUpdateListType == 15
							|| priceUpdateListType == 16
							|| priceUpdateListType == 18
							|| priceUpdateListType == 26
							|| priceUpdateListType == 27
							|| priceUpdateListType == 19
							|| priceUpdateListType == 22
							|| priceUpdateListType == 23
							|| priceUpdateListType == 24) {
						this.msg = res.getString("Product_Code") +"    ";
						if (ExceptionHandlerBase.isDebugWorkingMode()) this.msg += "    ";
						this.msg += res.getString("Product_Description") + "    " + "    " + res.getString("Size_Code") + "    ";
						if (priceUpdateListType != 7 && priceUpdateListType != 8) {
							this.msg += res.getString("Finishing_Method_Code") + "    ";
							if (!ExceptionHandlerBase.isDebugWorkingMode()) this.msg += "    ";
						} else {
							this.msg += "    " + "    " + "    ";
						}

						this.msg +=
							res.getString("Old_Price") + "    " +
							res.getString("New_Price");
					} else if (priceUpdateListType == 3) {
						this.msg = res.getString("Product_Code") + "    " +
						res.getString("Product_Description") + "    " + "    " +
						res.getString("Size_Code") + "    " +
						res.getString("Finishing_Method_Code") + "    " +
						res.getString("Changes_Per_Week") + "    " +
						res.getString("Old_Price") + "    " +
						res.getString("New_Price");
					} else if (priceUpdateListType == 4) {
						this.msg = res.getString("Product_Code") + "    " +
						res.getString("Product_Description") + "    " + "    " +
						res.getString("Size_Code") + "    " +
						res.getString("Finishing_Method_Code") + "    " +
						res.getString("Frequency") + "    " +
						res.getString("Old_Price") + "    " +
						res.getString("New_Price");
					} else if (priceUpdateListType == 10) {
						this.msg = res.getString("Emblem_Code") + "    " +
						"    " + "    " + "    " + "    ";
						if (ExceptionHandlerBase.isDebugWorkingMode()) this.msg += "    ";
						this.msg += res.getString("Size_Code") + "    " +
						"    " + "    " + "    " +
						res.getString("Old_Price") + "    " +
						res.getString("New_Price");
					} else if (priceUpdateListType == 5 ||
							priceUpdateListType == 6) {
						this.msg = res.getString("Weighing_Category") + "    " +
						"    " + "    " +
						res.getString("Old_Price") + "    " +
						res.getString("New_Price");
					} else if (priceUpdateListType == 9) {
						this.msg = res.getString("Repair_Type_Code") + "    " +
						"    " +
						res.getString("Old_Price") + "    " +
						res.getString("New_Price") + "    " +
						"    " +
						res.getString("Old_Price_Per_Minute") + " " +
						res.getString("New_Price_Per_Minute");
					} else if (priceUpdateListType == 11) {
						this.msg = ABSUtil.rightPad(res.getString("Wearer"), 9, ' ') +
						ABSUtil.rightPad(res.getString("Wearer_Name"), 35, ' ') +
						ABSUtil.rightPad(res.getString("Employment"), 11, ' ') +
						res.getString("Old_Price") + "    " +
						"    " +
						res.getString("New_Price");
					} else if (priceUpdateListType == 12) {
						this.msg = ABSUtil.rightPad(res.getString("Wearer"), 9, ' ') +
						ABSUtil.rightPad(res.getString("Wearer_Name"), 35, ' ') +
						ABSUtil.rightPad(res.getString("Product"),13, ' ') +
						ABSUtil.rightPad("", 31, ' ') +
						ABSUtil.rightPad(res.getString("Size1"), 13, ' ') +
						ABSUtil.rightPad(res.getString("Finishing_Method"), 17, ' ') +
						res.getString("Old_Price") + "    " +
						"    " +
						res.getString("New_Price");
					} else if (priceUpdateListType == 20) {
						this.msg = res.getString("SpecialCharges") + "    " + "    " +
						"    " +
						res.getString("Old_Price") + "    " +
						res.getString("New_Price");
					} else if (priceUpdateListType == 25) {
						this.msg = res.getString("WearerFunctionSpecial") + "    " + "    " +
						"    " +
						res.getString("Old_Price") + "    " +
						res.getString("New_Price");
					}
					// Stored rather than printed now, so types without records produce no header.
					msgProductTitle = this.msg;

					if (updateChainPriceList) {
						updatePricesGPL();
					}
					
					// Customer prices are skipped for type 15, and for type 19 when the customer
					// insurance module is absent.
					if (!(priceUpdateListType == 19 && !hasCustomerInsurancePriceProduct
							|| priceUpdateListType == 15)){ 
						updatePricesPLPC();
					}
				} // while (itr.hasNext() ...)
			}

			// Lists are collected only in definitive runs, so this stage runs only when canCommit
			// is set and something was touched, and only if a new index code or lock date was
			// given.
			if ((gplList.size() > 0 || customerList.size() > 0) && (newPriceIndexCode != null || newLockDate != null)) {
				int noOfPriceLists = gplList.size();
				for (int i = 0; i < noOfPriceLists; i++) {
					GeneralPriceList gpl = (GeneralPriceList)gplList.get(i);
					 // The report line below uses the index code and lock date held in the object
					 // read before this update as the old values.
					 pdGeneralPriceList.updatePerChain(gpl.getID(), newPriceIndexCode, newLockDate);
					this.msg = res.getString("General_Price_List") + "    " + ":" + " " + gpl.getCode() + " " +
					gpl.getDescription() + " " +
					res.getString("oldPriceIndexCode") + "=" + (gpl.getPriceIndexCode() == null ? "" : gpl.getPriceIndexCode()) + ", " +
					res.getString("oldPriceLockedDate") + "=" + (gpl.getPriceUpdateLockDate() == null ? "" : gpl.getPriceUpdateLockDate()) + ", " +
					res.getString("New_Priceindexcode") + "=" + (newPriceIndexCode == null ? "" : newPriceIndexCode) + ", " +
					res.getString("New_prices_Lockdate")+ "=" + (newLockDate == null ? "" : sdf3.get().format(new java.util.Date(newLockDate.getTime())));
					totalGPLUpdated++;
					showMessage(proxyPL, logProcessing, this.msg, false);
				}

				// The set removes duplicates, since the same customer list can be collected by
				// several type passes.
				HashSet priceListPerCustomerToUpdate_HS = new HashSet();
				int noOfCustomerLists = customerList.size();
				for (int i = 0; i < noOfCustomerLists; i++) {
					Customer customer = (Customer)customerList.get(i);
					// When a percentage is applied, customers lost on or before startDate are left
					// out.
					if (!applyPercentage || (applyPercentage && ((customer.getLostDate() == null) || (ABSUtil.compareSQLDates(startDate, customer.getLostDate()) > 0)))) {
						// Key fields, in order: number, getTransferId, association type, loading
						// program, lost date and getSicCodeId, each followed by "*". Null values
						// become a space because StringTokenizer skips empty fields, which would
						// shift every later position.
						priceListPerCustomerToUpdate_HS.add("" + customer.getNumber() + "*" + customer.getTransferId() + "*" +
								customer.getAssociationType() + "*" + (customer.getLoadingProgram() == null ? " " : customer.getLoadingProgram()) + "*" +
								(customer.getLostDate() == null ? " " : customer.getLostDate()) + "*" + customer.getSicCodeId()+"*");
					}
				}
				// From here on the list holds key strings, not customers.
				customerList.clear();
				customerList.addAll(priceListPerCustomerToUpdate_HS);

				int noOfPriceListPerCustomerToUpdate 	= customerList.size();
				long priceListPerCutomer_id				= -1;
				for (int i = 0; i < noOfPriceListPerCustomerToUpdate; i++) {
					long lCustNumber = -1;
					String oldPriceIndexCode = null;
					Date oldPriceLockedDate = null;
					// The tokens are read back by position in the switch below.
					StringTokenizer st = new StringTokenizer((String)customerList.get(i), "*");
					this.msg = res.getString("PriceListPerCustomer") + "    " + ":" + " ";
					for (byte j = 0; st.hasMoreTokens();) {
						switch (j++) {
						case 0:		String sCustNumber = st.nextToken();
									lCustNumber = Long.parseLong(sCustNumber);this.msg += sCustNumber + " ";	break;
						// The second token, taken from getTransferId, is used as the ID of the
						// customer price list row.
						case 1: 	priceListPerCutomer_id 	= Long.parseLong(st.nextToken());																									break;
						// The third token is labelled with getPriceListTypeCode in the session
						// locale.
						case 2:		this.msg += res.getString("PriceType") + " " + getPriceListTypeCode(Integer.parseInt(st.nextToken()), hasEasyCare, session.getLocale()) + " " + res.getString("oldPriceIndexCode") + "=";		break;
						case 3: 	oldPriceIndexCode = st.nextToken();this.msg += oldPriceIndexCode + ", ";	break;
						// Date.valueOf needs the yyyy-mm-dd form; a blank token stands for no
						// date.
						case 4:		String sOldPriceLockedDate = st.nextToken(); oldPriceLockedDate = sOldPriceLockedDate.trim().length() == 0 ? null : Date.valueOf(sOldPriceLockedDate.trim());
									this.msg += res.getString("oldPriceLockedDate") + "=" + sOldPriceLockedDate;									break;
						// Rows whose last token is 0 or less add to totalCSPLUpdated.
						case 5:		long lastUsed = Long.parseLong(st.nextToken());
						if (lastUsed <= 0) {
							totalCSPLUpdated++;
						}
						break;
						}
					}
					this.msg += ", " + res.getString("New_Priceindexcode") + "=" + (newPriceIndexCode == null ? "" : newPriceIndexCode);
					this.msg += ", " + res.getString("New_prices_Lockdate") + "=" + (newLockDate == null ? "" : sdf3.get().format(new java.util.Date(newLockDate.getTime())));
					showMessage(proxyPL, logProcessing, this.msg, false);
					pdPriceListPerCustomer.updatePriceListPerCustomer(priceListPerCutomer_id, newPriceIndexCode, newLockDate);					
					// The customer is read again by number because the set kept only strings.
					Customer customer = pdCustomer.getCustomerInfoByNumber(lCustNumber);
					// History row with zero prices that carries the old and new index code and
					// lock date; the percentage is passed as given.
					createPriceUpdateHistory(logProcessing, customer.getChain(), customer, null, null, null, null, 
							null, null, 0.0, 0.0, percentage, 1, 
							ABSUtil.fromTimestampToDate(logProcessing.getProcessStartTimestamp()),
							oldPriceIndexCode, newPriceIndexCode, oldPriceLockedDate, newLockDate, null);  
					
					totalPLCUpdated++;
				}
				// One commit covers every list update and history row of this stage.
				Transaction.commit();
			}
			addNewLineToLog(logProcessing);
			totalRecordsUpdated = totalRecordsCSPLUpdated + totalRecordsGPLUpdated;			
			
			String msg2 = (canCommit ? "" : res.getString("_Test_Run_"));
			// The total line also splits the count into general list prices and customer prices.
			this.msg = res.getString("Total_products1") + " " + (canCommit? totalRecordsUpdated : 0 ) + " " +
			res.getString("from2") + " " + totalRecordsUpdated + " " + msg2 +
			" : " + totalRecordsGPLUpdated + " " + res.getString("generalpricelistprices") + " + " + totalRecordsCSPLUpdated + " " +
			res.getString("customerspecificprices");

			showMessage(proxyPL, logProcessing, this.msg, false);

			this.msg = res.getString("TotalGPLUpdated") + " " + (canCommit ? totalGPLUpdated : 0) + " " + res.getString("from2") + " " +
			totalGPLUpdated + " " + msg2 + " " + ".";
			showMessage(proxyPL, logProcessing, this.msg, false);

			this.msg = res.getString("TotalCSPLUpdated") + " " + (canCommit ? totalCSPLUpdated : 0) + " " + res.getString("from2") + " " +
			totalCSPLUpdated + " " + msg2 + " " + ".";
			showMessage(proxyPL, logProcessing, this.msg, false);
			this.msg = res.getString("TotalPLCUpdated") + " " + (canCommit ? totalPLCUpdated : 0) + " " + res.getString("from2") + " " +
			totalPLCUpdated + " " + msg2 + " " + ".";
			showMessage(proxyPL, logProcessing, this.msg, false);
			
			proxyPL = null;
			currency = null;
			pdPrices = null;
						
		}catch (ProcessCancelledException pce) {
			if (proxyPL != null) {
				proxyPL.setCancelledMessage(pce.getMessage());
			} 			
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);		
			
		} finally {
			closeLog(logProcessing);
			logProcessing = null;
		}
	}





    /**
     * Static label lookup by price group, using its own bundle for the given locale. Group 9
     * returns EasyCare or Insurance depending on the flag, and an unlisted group such as 8 or 11
     * comes back as its number, e.g. "8".
     */
    public static String getPriceListTypeCode(int priceType, boolean hasEasyCare, Locale locale) {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", locale);
        switch (priceType) {
        case 1:
            return res.getString("Wash");
        case 2:
            return res.getString("Rent");
        case 3:
            return res.getString("Replacement");
        case 4:
            return res.getString("Sales");
        case 5:
            return res.getString("Weight");
        case 6:
            return res.getString("Repair");
        case 7:
            return res.getString("Emblem");
        case 9:
            return hasEasyCare ? res.getString("EasyCare") : res.getString("Insurance");
        case 10:
            return res.getString("SpecialCharge");
        default:
            return priceType+"";
        }
    }

    /**
     * Easy care handler (type 26). The found-price branch comes first; it stores with create and
     * writes a history row.
     */
    private int updatePricesCustomerEasyCare(ScheduledProcessLogFile logProcessing, ProductListPerCustomer plpc) throws Exception {
        CustomerEasyCarePrice easyCarePrice = null;
        // The third flag asks for the last price before the date.
        easyCarePrice = (CustomerEasyCarePrice)pdPrices.findCustomerEasyCarePrice(plpc, startDate, false, false);
        if (easyCarePrice != null && easyCarePrice.getPrice() != 0.0) {
            //price found for this product, size: check startDate
            double newPrice = 0.0;
            double oldPrice = easyCarePrice.getPrice();
            Date dbStartDate = easyCarePrice.getStartDate();
            int compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
            if (skipProduct && ((compareResultDates >= 0 && undoPriceUpdateDate == null) || (compareResultDates > 0))) {
                showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), easyCarePrice.getPrice(), newPrice, currencyDecimals, 4);
                return 1;
            }
            compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
            if (compareResultDates > 0) {
                //startDate in DB > startDate -> get the max start date < startDate
                easyCarePrice = (CustomerEasyCarePrice)pdPrices.findCustomerEasyCarePrice(plpc, startDate, true, false);
                if (easyCarePrice == null) {
                    showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 1);
                    return 1;
                } else {
                    dbStartDate = easyCarePrice.getStartDate();
                    compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
                }
            }
            if (compareResultDates == 0) {
                showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 2);
                return 1;
            }
            oldPrice = easyCarePrice.getPrice();
            if (undoPriceUpdateDate == null) {
                newPrice = computeNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID(), oldPrice);
            } else {
                easyCarePrice = (CustomerEasyCarePrice)pdPrices.findCustomerEasyCarePrice(plpc, undoPriceUpdateDateMinusOne, true, false);
                if (easyCarePrice == null) {
                    showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 1);
                    return 1;
                } else {
                    getCurrencyForNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID());
                    newPrice = easyCarePrice.getPrice();
                }
            }

            try {
                easyCarePrice.setStartDate(startDate);
                easyCarePrice.setPrice(newPrice);
                pdCustomerEasyCarePrice.create(easyCarePrice);
                createPriceUpdateHistory(logProcessing, plpc.getCustomer().getChain(), plpc.getCustomer(), plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
                        null, null, null, oldPrice, newPrice, percentage, 1, ABSUtil.fromTimestampToDate(logProcessing.getProcessStartTimestamp()),
                        null, null, null, null, null);
            } catch (Exception ex2) {
                msg = res.getString("Error_updating_price") + " " + plpc.getProduct().getCode() + " " + ".";
                String msgAdd = res.getString("See_server_error_log_");
                showMessage(proxyPL, logProcessing, msg + msgAdd, true);
                msgAdd = res.getString("See_log_file")+ " " + logFileName + ".";
                ExceptionHandlerServer.handle(ex2, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
                return 1;
            }
            showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 0);

            return 2;
        } else {
            showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), 0.0, 0.0, currencyDecimals, 3);
            return 1;
        }
    }

    private int updatePricesPLPCInsurance(ScheduledProcessLogFile logProcessing, ProductListPerCustomer plpc) throws Exception {
        // Customer insurance prices (types 19 and 27) are found by customer, product and size IDs.
        // The stored price gets a new creation timestamp, and no history row is written.
        PLPCInsurancePrice plpcInsurancePrice = (PLPCInsurancePrice)pdPLPCInsurancePrice.findPLPCInsurancePrice(
                plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), startDate, false, false);
        if (plpcInsurancePrice != null && plpcInsurancePrice.getPrice() != 0.0) {
            //price found for this product, size: check startDate
            double newPrice = 0.0;
            double oldPrice = plpcInsurancePrice.getPrice();
            Date dbStartDate = plpcInsurancePrice.getStartDate();
            int compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
            if (skipProduct && ((compareResultDates >= 0 && undoPriceUpdateDate == null) || (compareResultDates > 0))) {
                showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), plpcInsurancePrice.getPrice(), newPrice, currencyDecimals, 4);
                return 1;
            }
            compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
            if (compareResultDates > 0) {
                //startDate in DB > startDate -> get the max start date < startDate
                plpcInsurancePrice = (PLPCInsurancePrice)pdPLPCInsurancePrice.findPLPCInsurancePrice(
                        plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), startDate, true, false);
                if (plpcInsurancePrice == null) {
                    showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 1);
                    return 1;
                } else {
                    dbStartDate = plpcInsurancePrice.getStartDate();
                    compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
                }
            }
            if (compareResultDates == 0) {
                showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 2);
                return 1;
            }
            oldPrice = plpcInsurancePrice.getPrice();

            if (undoPriceUpdateDate == null) {
                newPrice = computeNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID(), oldPrice);
            } else {
                plpcInsurancePrice = (PLPCInsurancePrice)pdPLPCInsurancePrice.findPLPCInsurancePrice(
                        plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), undoPriceUpdateDateMinusOne, true, false);
                if (plpcInsurancePrice == null) {
                    showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 1);
                    return 1;
                } else {
                    getCurrencyForNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID());
                    newPrice = plpcInsurancePrice.getPrice();
                }
            }

            try {
                plpcInsurancePrice.setStartDate(startDate);
                plpcInsurancePrice.setPrice(newPrice);
                plpcInsurancePrice.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
                pdPLPCInsurancePrice.create(plpcInsurancePrice);
            } catch(Exception ex2) {
                msg = res.getString("Error_updating_price") + " " + plpc.getProduct().getCode() + " " + ".";
                String msgAdd = res.getString("See_server_error_log_");
                showMessage(proxyPL, logProcessing, msg + msgAdd, true);
                msgAdd = res.getString("See_log_file")+ " " + logFileName + ".";
                ExceptionHandlerServer.handle(ex2, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
                return 1;
            }
            showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 0);
            return 2;
        } else {
            showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), 0.0, 0.0, currencyDecimals, 3);
            return 1;
        }
    }

    /**
     * Budget protection per customer (type 28), called once per price component. Before storing,
     * it sets the customer, product, size and component explicitly, because the object may come
     * from any of three lookups.
     */
    private int updatePricesPLPCBudgetProtection(ScheduledProcessLogFile logProcessing, ProductListPerCustomer plpc, int priceComponent) throws Exception {
        CustomerBgProtectionPrice customerBgProtectionPrice = (CustomerBgProtectionPrice)pdCustomerBgProtectionPrice.findCustomerBgProtectionPrice(
                plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), startDate, false, false, priceComponent);
            
       // price without a linked product: nothing to update
       if(customerBgProtectionPrice !=null && (customerBgProtectionPrice.getProduct() == null || customerBgProtectionPrice.getProduct().getID() == 0)) {
          // A found price without a product is dropped without a report line.
          return 1;
       }
       
        if (customerBgProtectionPrice != null && customerBgProtectionPrice.getPrice() != 0.0) {
            //price found for this product, size: check startDate
            double newPrice = 0.0;
            double oldPrice = customerBgProtectionPrice.getPrice();
            Date dbStartDate = customerBgProtectionPrice.getStartDate();
            int compareResultDates = ABSUtil.compareSQLDates(dbStartDate, undoPriceUpdateDate != null ? undoPriceUpdateDate : startDate);
            if (skipProduct && ((compareResultDates >= 0 && undoPriceUpdateDate == null) || (compareResultDates > 0))) {
                showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), customerBgProtectionPrice.getPrice(), newPrice, currencyDecimals, 4);
                return 1;
            }
            compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
            if (compareResultDates > 0) {
                //startDate in DB > startDate -> get the max start date < startDate
                customerBgProtectionPrice = (CustomerBgProtectionPrice)pdCustomerBgProtectionPrice.findCustomerBgProtectionPrice(
                        plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), startDate, true, false, priceComponent);
                if (customerBgProtectionPrice == null) {
                    showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 1);
                    return 1;
                } else {
                    dbStartDate = customerBgProtectionPrice.getStartDate();
                    compareResultDates = ABSUtil.compareSQLDates(dbStartDate, startDate);
                }
            }
            if (compareResultDates == 0) {
                showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 2);
                return 1;
            }
            oldPrice = customerBgProtectionPrice.getPrice();
            if (undoPriceUpdateDate == null) {
                newPrice = computeNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID(), oldPrice);
            } else {
                customerBgProtectionPrice = (CustomerBgProtectionPrice)pdCustomerBgProtectionPrice.findCustomerBgProtectionPrice(
                        plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), undoPriceUpdateDateMinusOne, true, false, priceComponent);
                if (customerBgProtectionPrice == null) {
                    showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 1);
                    return 1;
                } else {
                    getCurrencyForNewPrice(logProcessing, plpc.getCustomer().getCurrency().getID());
                    newPrice = customerBgProtectionPrice.getPrice();
                }
            }

            try {
                customerBgProtectionPrice.setCustomer(plpc.getCustomer());
                customerBgProtectionPrice.setProduct(plpc.getProduct());
                customerBgProtectionPrice.setSizeDefinition(plpc.getSizeDefinition());
                customerBgProtectionPrice.setPriceComponent(priceComponent);
                customerBgProtectionPrice.setStartDate(startDate);
                customerBgProtectionPrice.setPrice(newPrice);
                customerBgProtectionPrice.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
                pdCustomerBgProtectionPrice.create(customerBgProtectionPrice);
            } catch(Exception ex2) {
                msg = res.getString("Error_updating_price") + " " + plpc.getProduct().getCode() + " " + ".";
                String msgAdd = res.getString("See_server_error_log_");
                showMessage(proxyPL, logProcessing, msg + msgAdd, true);
                msgAdd = res.getString("See_log_file")+ " " + logFileName + ".";
                ExceptionHandlerServer.handle(ex2, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
                return 1;
            }
            showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), oldPrice, newPrice, currencyDecimals, 0);
            return 2;
        } else {
            showProduct(proxyPL, logProcessing, plpc.getProduct(), plpc.getSizeDefinition().getID(), plpc.getSizeDefinition().getCode(), 0.0, 0.0, currencyDecimals, 3);
            return 1;
        }
    }



    /**
     * Labels for components 0 to 4. Any other value gives an empty string, which is what the
     * header shows for an unset range.
     */
    private String getBudgetProtectionComponentDescription(int budgetComponent) {
        switch(budgetComponent) {
        case 0:
            return res.getString("MMP");
        case 1:
            return res.getString("GMP");
        case 2:
            return res.getString("GSP");
        case 3:
            return res.getString("GLP");
        case 4:
            return res.getString("GRP");
        default:
            return "";
        }
    }

    /**
     * Writes one history row per change, linked to the log's job part. Errors are reported and
     * handled here and not rethrown, so a failed history row does not stop the caller or prevent
     * the price it records from being committed.
     */
    private void createPriceUpdateHistory(ScheduledProcessLogFile logProcessing, Chain chain, Customer customer, Product product, SizeDefinition sizeDefinition, FinishingMethod finishingMethod,
            SpecialCharge specialCharge, WeighingCategory weighingCategory, RepairType repairType, double oldPrice, double newPrice, double percentage, int runType,
            Date startDatePriceUpdate, String oldPriceIndexCode, String newPriceIndexCode, Date oldLockDate, Date newLockDate, Date undoPriceUpdateForDate) throws Exception {
        try {
            PriceUpdateHistory puh = new PriceUpdateHistory();
            puh.setAbsLogProcessJobPart(new AbsLogProcessJobPart(logProcessing.getAbsLogProcessJobPartID()));
            puh.setChain(chain);
            puh.setCustomer(customer);
            puh.setProduct(product);
            puh.setSizeDefinition(sizeDefinition);
            puh.setFinishingMethod(finishingMethod);
            puh.setSpecialCharge(specialCharge);
            puh.setWeighingCategory(weighingCategory);
            puh.setRepairType(repairType);
            puh.setOldPrice(oldPrice);
            puh.setNewPrice(newPrice);
            puh.setPercentage(percentage);
            // The adjustment type is 3 by default, 1 with a positive percentage, and 2 with an
            // undo date. It becomes 4 when both a new index code and a new lock date are given and
            // the type is not 3. So 5 percent with a new code and lock date ends as 4, while 0
            // percent stays 3. Every call in this class passes null as the undo date.
            int adjustmentType = 3;
            if (percentage > 0.0)
                adjustmentType = 1;
            if (undoPriceUpdateForDate != null)
                adjustmentType = 2;
            if (newPriceIndexCode != null && newLockDate != null && adjustmentType != 3)
                adjustmentType = 4;
            puh.setAdjustmentType(adjustmentType);
            puh.setRunType(runType);
            puh.setStartDatePriceUpdate(startDatePriceUpdate);
            puh.setOldPriceIndexCode(oldPriceIndexCode);
            puh.setNewPriceIndexCode(newPriceIndexCode);
            puh.setOldLockDate(oldLockDate);
            puh.setNewLockDate(newLockDate);
            puh.setUndoPriceUpdateForDate(undoPriceUpdateForDate);
            pdPriceUpdateHistory.create(puh);
        } catch (Exception ex2) {
            msg = res.getString("Error_creating_priceUpdateHistory");
            String msgAdd = res.getString("See_server_error_log_");
            showMessage(proxyPL, logProcessing, msg + msgAdd, true);
            msgAdd = res.getString("See_log_file")+ " " + logFileName + ".";
            ExceptionHandlerServer.handle(ex2, session.getSysUserProfile().getName(), msg + msgAdd, false, true);
        }
    }
}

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

@Service
@Scope("prototype")
public class PriceUpdates implements MethodObject {	
	ABSResourceBundle res;
	
	/**
	 * Directory name for the log files of this process. It is public, so other classes can refer
	 * to the same directory.
	 */
	public static final String LOG_DIRECTORY = "PRICEUPDATE";
	private static final String PROCESSING_FILE_NAME = "Priceupdate";
	private static final String SP = " "; // space
	private static final String TAB_1_AS_SPACES = "    ";
	/**
	 * Same value as TAB_1_AS_SPACES. Both are four spaces, not a tab character.
	 */
	private static final String TAB = "    ";
	/**
	 * TAB is four spaces, so this is 8 spaces and TAB_3_AS_SPACES is 12. They are used to indent
	 * nested lines in the processing log.
	 */
	private static final String TAB_2_AS_SPACES = TAB + TAB;
	private static final String TAB_3_AS_SPACES = TAB + TAB + TAB;
	private static final String TAB_4_AS_SPACES = TAB + TAB + TAB + TAB;
	private static final String COLUMN = ":";
	private static final String COMMA = ", ";

	//TODO: PDC: Use ENumvalue here
	private static final int REASON_OK = 0; // "Total price updated for products and price lists";
	private static final int REASON_NOPRICE_PRIOR = 1; // "There is no price prior to the given date";
	private static final int REASON_HASPRICEUPDATED_SAMEDAY = 2; // "A price from the same type (price or cost) record already has been inserted for the given same date";
	private static final int REASON_NOPRICE = 3; // "The record already has that type (price or cost) and there is no price to be inserted";

	/**
	 * Kept apart from codes 0 to 3. Code 4 applies when a price was changed after the update was
	 * applied, not while checking the update itself.
	 */
	private static final int REASON_HASPRICEUPDATED_AFTER = 4; // "Price has been updated after apllying the update";

	/**
	 * Return code 1. It has the same numeric value as REASON_NOPRICE_PRIOR, so it must not be
	 * compared against the REASON_ codes.
	 */
	private static final int NO_PRICE_TOINSERT = 1; // Check if any price was readed in the source range in order to apply price update in the target range

	/**
	 * Return code 2. It likewise has the same value as REASON_HASPRICEUPDATED_SAMEDAY.
	 */
	private static final int HAS_NEWPRICE = 2; // Return code that indicates if price provided as argument is posterior to price updated

	/**
	 * Bounds for the changes range, from -1 to 999, which is used when allChanges is false.
	 */
	static final int minChangesNumber = -1;
	static final int maxChangesNumber = 999;

	private ScheduledProcessLogFile logProcessing = null;
	
	ProxyCallbackProgressListener proxyPL;

	long businessUnitID;
	boolean updateGeneralPriceList;
	boolean updateChainPriceList;
	boolean updateMoreCustomerPriceListType;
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
	long fromChanges;
	long toChanges;
	long fromFrequency;
	long toFrequency;
	String fromRepairTypeCode;
	String toRepairTypeCode;
	String fromSpecialChargeCode;
	String toSpecialChargeCode;
	String fromWearerFunctionCode;
	String toWearerFunctionCode;
	boolean updateFixedRepairPrice;
	boolean updatePerMinutePrice;
	boolean applyPercentage;
	double percentage;
	boolean applyFixedAmount;
	double fixedAmount;
	boolean applyCurrency;
	long currencyID;
	Date startDate;
	Date undoPriceUpdateDate;
	/**
	 * Held next to undoPriceUpdateDate so the day before the undo date does not have to be
	 * computed again for each record.
	 */
	Date undoPriceUpdateDateMinusOne;
	boolean skipProduct;
	boolean excludeAniversary;
	boolean includeInactive;

	/**
	 * Controls whether the run commits its changes.
	 */
	boolean canCommit;

	int priceType = 0;
	/**
	 * The counters start at zero for every instance, so each run reports only its own totals.
	 */
	int totalRecords = 0;
	int totalRecordsUpdated = 0;
	int totalRecordsGPLUpdated = 0;
	int totalRecordsCSPLUpdated = 0;
	int totalGPLUpdated = 0;
	int totalPLCUpdated = 0;

	String logFileName = "";
	String msg = null;
	String msgProductTitle = null;
	String msgPriceTypeCode = null;
	/**
	 * Captured when the object is built, so the constructor and the whole run use the session that
	 * was current at creation time.
	 */
	Session session = AppServer.getCurrentSession();

	// PDC beans
	IPDCurrency pdCurrency;

	IPricesPDHelper pdPrices;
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
	IPDCustomer pdCustomer;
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
	IPDContractsPerCustomer pdPDContractsPerCustomer;
	IPDDefaultWearerPrice pdDefaultWearerPrice;
	//TODO: pdc: Use ENumberValue
	IPDGeneralPriceList pdGeneralPriceList;
	IPDPriceListPerCustomer pdPriceListPerCustomer;
	IPDPLPCInsurancePrice pdPLPCInsurancePrice;

	IPDCustomerBgProtectionPrice pdCustomerBgProtectionPrice;

	IPDPriceUpdateHistory pdPriceUpdateHistory;

	Currency currency = null;
	/**
	 * Number of decimals used when amounts are rounded in the chosen currency. It starts at 0
	 * until a currency is set.
	 */
	int currencyDecimals = 0;

	//TODO: pdc: Use enum value
	Language language;

	//TODO: pdc: Get List from pdc
	ArrayList gplList = new ArrayList<IPDGeneralPriceList>();
	ArrayList customerList = new ArrayList<>();

	private boolean hasEasyCare;

	private boolean hasCustomerInsurancePriceProduct;

	private boolean hasBudgetProtection;

	public PriceUpdates() {
		// Fetched from the application context rather than injected, so the helper is available as
		// soon as the constructor runs.
		pdPrices = Main.getBean(PricesPDHelper.class);

		try {
			// Any failure while reading the SETPRICEPERCHANGE setting is ignored, and
			// setPricePerChange keeps its default of false.
			setPricePerChange = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "SETPRICEPERCHANGE");
		} catch (Exception e) {
		}
		
		//TODO: pdc: PDC: get language
		language = session.getCurrentLanguage();
		String languageCode = session.getCurrentLanguage().getCode();
		Locale defaultLocale = Locale.getDefault();
		String country = defaultLocale.getCountry();
		// Lowercased so the language part matches the lowercase form used in locale names, such as
		// "nl" rather than "NL".
		languageCode = languageCode.toLowerCase();
		// The bundle locale pairs the session's language with the JVM default country. For
		// example, session language "NL" on a JVM whose default country is BE gives the locale
		// nl_BE.
		res = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(
				languageCode, country));

		try {
			// The three module flags are read in this order. If a later lookup throws, the flags
			// already set keep their values, and hasEasyCare is then forced to false.
			hasEasyCare = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "EASYCARE");

			hasCustomerInsurancePriceProduct = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "CUSTOMERINSURANCEPRICEPRODUCT");

			hasBudgetProtection = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "BUDGETPROTECTION");
		} catch (Exception e) {
			// Only hasEasyCare is reset here. hasCustomerInsurancePriceProduct and
			// hasBudgetProtection stay false unless their lookup succeeded before the exception.
			hasEasyCare = false;
		}

	}
	
}

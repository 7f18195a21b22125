/*
 * Loads, once per instance, the plant-level system settings and module flags that invoice
 * generation uses, then serves them through plain getters. When the object is built, the current
 * session is captured. The PostConstruct step then reads each value through the three typed
 * setting readers and hasModule. Each of these finds the plant from that session's current
 * business unit on every call, and falls back to false, 0 or null when the read throws. A few
 * values are derived from others read earlier in the same step, so their order matters. Prototype
 * scope gives each injecting bean its own snapshot, and settings changed later are not seen by an
 * existing instance.
 */
package obvatia.bl.invgen.cust;

import javax.annotation.PostConstruct;

import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Reads the system settings and module flags used by the invoice generation once for the plant of
 * the current business unit and keeps them for the life of one generation run.
 */
@Service
@Scope("prototype")
public class InvoiceSettingAndModulesReader {

	/**
	 * Used only by hasModule; the three setting readers report failures through
	 * ExceptionHandlerServer instead.
	 */
	private Logger logger = Logger.getLogger(this.getClass());

	/**
	 * Taken once when the object is built. Every later plant lookup goes through this session
	 * object and asks it again for its current business unit.
	 */
	protected Session session = AppServer.getCurrentSession();

	/** line number of the invoice for each garment rent column 1..5 (index 0 is not used) */
	private int[] lineNoForColumn = new int[6];

	/** description of each garment rent column 1..5 (index 0 is not used) */
	private String[] descColumn = new String[6];

	/**
	 * Set by the last step of initialize. It is false both when the plant has none and when the
	 * check throws.
	 */
	private boolean hasInvoiceSubscriptions;

	/**
	 * Fixed ids that the two getters below return as they are; unlike the other values, they are
	 * not read from plant settings.
	 */
	private static final long SOLD_FROM_TRUCK_STOCK_ID = 450L;
	private static final long SOLD_FROM_STOCK_ID = 50L;
	private int debugLevel;
	private String taxDefinition;
	/**
	 * zeroLines and deleteZeroLines are both derived from the single setting
	 * ZEROAMOUNTINVOICELINES rather than read directly.
	 */
	private boolean zeroLines;
	private boolean deleteZeroLines;
	private boolean finalizeZeroAmount;
	private boolean deliveryDaysUS;
	private boolean sqOnWearerLevel;
	private boolean useLegalNameBillTo;
	private boolean useLegalNameDelTo;
	private int creditSqueezeType;
	private boolean creditSqueezeToAR;
	private boolean noRentOnDeliveryStop;
	private boolean onlyMinAmountInvoice;
	private boolean recOnSiteInventory;
	private boolean useTurnoverGroup;
	private int roundTotalAmntInvoice;
	private boolean setPricePerChange;
	private int weightDecimals;
	private boolean invoiceCollapseModels;
	/**
	 * Never left at a stored 0: initialize replaces a 0 with 1.
	 */
	private int invoiceInsuranceMethod;
	private boolean invoiceFuturePrice;
	private int inAdvancePriceDate;
	private int clientInvoicedBasedOn;
	private int settingEmblemsOnSalesNote;
	private int bm3RentBasedOnRQA;
	private int weeksWarnLossCharge;
	private int warnLossPeriod;
	private int invoicePriceDeterminationMethod;
	private int underUseMethod;
	private int invoiceInactiveCPLProducts;
	private int lossForPoolMethod;
	private int coefficientCalculationSS;
	private boolean checkInvoicedBU;
	private boolean netPriceOnInvoice;
	private int acceptGiroFormat;
	private boolean ssChargeWashCOGChangesWeek;
	private boolean ssChargeWashChangesWeek;
	private int changesWeekRelatedToMax;
	/**
	 * Derived in initialize from two other fields, not read from a setting of its own.
	 */
	private boolean ssCogEnabled;
	private boolean chargeSoilOnDelDate;
	private boolean recordPassiveTruckStock;
	private boolean specialChargeDelPerPieceRent;
	private boolean settlementActive;
	private int ssSpcChargePerDelNot;
	private int bm2TemporaryStopRentSetting;
	private int bm4BillOnBDayOnly;
	private boolean routeObligated;
	private boolean fullUseDeliveryNote;
	private boolean splitSoilTickets;
	private int directInvoiceHandlingCharges;
	private int garmentInsuranceBillDay;
	private int soilTicketCopySystemSetting;
	private int sizeSpecialChargeOptions;
	private boolean chargeReplacedProduct;
	private String weightUnit;
	private int lossChargeInventoryType;
	private int insuranceLossWarningSS;
	private int settingInternalBusinessUnit;
	private boolean freeOfChargeInCplPerDate;
	private boolean delNoteAllowNegative;
	private boolean underUseModule;
	private boolean moduleWashChangesPerWeek;
	private boolean moduleMasterAccountManagement;
	private boolean moduleCorrectionsInvoicesInAdvance;
	private boolean moduleVariableServices;
	private boolean moduleBDE;
	private boolean rentBasedOnMax;
	private boolean moduleImageCare;
	private boolean moduleEasyCare;
	private boolean moduleCustomerInsurancePriceProduct;
	private boolean moduleCUSTOMERAUDITREPORTS;
	private boolean moduleFAKT;
	private boolean moduleDirectInvoiceAllServices;
	private boolean modulePWBBasis;
	private boolean modulePWBRent;
	private boolean moduleTrade;
	private boolean moduleBM2Excess;
	private boolean moduleRELATEDLOANBILLING;
	private boolean moduleHeavySoil;
	private boolean moduleInvoiceCurrency;
	private boolean moduleBudgetProtection;
	private boolean invoicePerActivity;
	private boolean moduleDeliveredQtyPerInventory;
	private boolean moduleChargeSpecialSize;
	/**
	 * Source for the seven company and customer flags below, which are plain string comparisons
	 * against it.
	 */
	private String databaseCode;
	private boolean databasecodeURM;
	private boolean customerBNL;
	private boolean forCompanyWMU;
	private boolean forCompanyLLG;
	private boolean forCompanyEUT;
	private boolean forCompanyPCO;
	private boolean aus;
	private boolean moduleSRCRENT;
	private boolean moduleCustomGarmentCharge;
	private boolean moduleAMMCustom;
	private boolean moduleContractPO;
	private int chargeReplacement;
	private int changesPerWeekPricing;

	/**
	 * Reads all settings and modules of the current plant into the fields.
	 */
	@PostConstruct
	private void initialize() throws ServerArchipelException {
		// Read first and outside any try, so an exception here leaves initialization instead of
		// falling back. The company flags further down compare against this value, so it must be
		// set before them.
		databaseCode = AppServer.getInstance().getDatabaseCode();
		// Each read below finds the plant anew and, if it throws an Exception, logs it and yields
		// the type's fallback (false, 0 or null). An exception from one read therefore does not
		// stop the rest from loading.
		debugLevel = getIntSystemSetting("DEBUG_LEVEL");
		taxDefinition = getStringSystemSetting("TAXDEFINITION");
		finalizeZeroAmount = getBooleanSystemSetting("FINALIZEZEROAMTINVOICES");
		deliveryDaysUS = getBooleanSystemSetting("DELIVERYDAYS_US");
		sqOnWearerLevel = getBooleanSystemSetting("SQONWEARERLEVEL");
		useLegalNameBillTo = getBooleanSystemSetting("USELEGALNAMEBILLTO");
		useLegalNameDelTo = getBooleanSystemSetting("USELEGALNAMEDELTO");
		creditSqueezeType = getIntSystemSetting("CREDITSQUEEZETYPE");
		creditSqueezeToAR = getBooleanSystemSetting("CREDITSQUEEZETOAR");
		noRentOnDeliveryStop = getBooleanSystemSetting("NORENTONDELIEVERYSTOP");
		onlyMinAmountInvoice = getBooleanSystemSetting("ONLYMINAMOUNTINVOICE");
		recOnSiteInventory = getBooleanSystemSetting("RECORDONSITEINVENTORY");
		useTurnoverGroup = getBooleanSystemSetting("USETURNOVERGROUP");
		roundTotalAmntInvoice = getIntSystemSetting("ROUNDTOTALINVOICEAMNT");
		setPricePerChange = getBooleanSystemSetting("SETPRICEPERCHANGE");
		weightDecimals = getIntSystemSetting("WEIGHTDECIMALSMANUALINPUT");
		invoiceCollapseModels = getBooleanSystemSetting("INVCOLLAPSEMODELS");
		invoiceFuturePrice = getBooleanSystemSetting("INVOICEFUTUREPRICE");
		inAdvancePriceDate = getIntSystemSetting("INADVANCEPRICEDATE");
		clientInvoicedBasedOn = getIntSystemSetting("CLIENTINVOICEDBASEDON");
		settingEmblemsOnSalesNote = getIntSystemSetting("EMBLEMSONSALESNOTE");
		bm3RentBasedOnRQA = getIntSystemSetting("BM3RENTBASEDONRQA");
		weeksWarnLossCharge = getIntSystemSetting("WEEKSWARNLOSSCHARGE");
		warnLossPeriod = getIntSystemSetting("WARNLOSSPERIOD");
		invoicePriceDeterminationMethod = getIntSystemSetting("INVPRICEDETERMMETHOD");
		underUseMethod = getIntSystemSetting("UNDERUSEMETHOD");
		invoiceInactiveCPLProducts = getIntSystemSetting("INVOICEINACTIVECPLPRODUCT");
		lossForPoolMethod = getIntSystemSetting("LOSSFORPOOLMETHOD");
		coefficientCalculationSS = getIntSystemSetting("COEFFICIENTCALCULATION");
		checkInvoicedBU = getBooleanSystemSetting("CHECKINVOICEBUSINESSUNIT");
		netPriceOnInvoice = getBooleanSystemSetting("NETPRICEONINVOICE");
		acceptGiroFormat = getIntSystemSetting("ACCEPTGIROFORMAT");
		ssChargeWashCOGChangesWeek = getBooleanSystemSetting("CHARGEWASHCOGCHG/WEEK");
		ssChargeWashChangesWeek = getBooleanSystemSetting("CHARGEWASHCHG/WEEK");
		changesWeekRelatedToMax = getIntSystemSetting("CHANGESWEEKRELATEDTOMAX");
		chargeSoilOnDelDate = getBooleanSystemSetting("CHARGESOILWGHTONDELDATE");
		recordPassiveTruckStock = getBooleanSystemSetting("RECORDPASSIVETRUCKSTOCK");
		specialChargeDelPerPieceRent = getBooleanSystemSetting("SPECIALCHARGEDELPIECERENT");
		settlementActive = getBooleanSystemSetting("SETTLEMENTACTIVE");
		ssSpcChargePerDelNot = getIntSystemSetting("SPECCHARGEPRINTEDNOTE");
		bm2TemporaryStopRentSetting = getIntSystemSetting("BM2TEMPORARYSTOPRENT");
		bm4BillOnBDayOnly = getIntSystemSetting("BM4BILLONBDAYONLY");
		routeObligated = getBooleanSystemSetting("ROUTEOBLIGATED");
		fullUseDeliveryNote = getBooleanSystemSetting("FULLUSEDELIVERYNOTE");
		splitSoilTickets = getBooleanSystemSetting("SPLITSOILTICKETS");
		directInvoiceHandlingCharges = getIntSystemSetting("DIRECTINVHANDLINGCHARGES");
		garmentInsuranceBillDay = getIntSystemSetting("GARMENTINSURANCEBILLDAY");
		soilTicketCopySystemSetting = getIntSystemSetting("SOILTICKETCOPY");
		sizeSpecialChargeOptions = getIntSystemSetting("SIZESPECIALCHARGEOPTIONS");
		chargeReplacedProduct = getBooleanSystemSetting("CHARGEREPLACEDPRODUCT");
		weightUnit = getStringSystemSetting("WEIGHTUNIT");
		lossChargeInventoryType = getIntSystemSetting("LOSSCHARGEINVENTORYTYPE");
		insuranceLossWarningSS = getIntSystemSetting("INSURANCELOSSWARNING");
		settingInternalBusinessUnit = getIntSystemSetting("INTERNALBUSINESSUNIT");
		freeOfChargeInCplPerDate = getBooleanSystemSetting("FREEOFCHARGEINCPLPERDATE");
		delNoteAllowNegative = getBooleanSystemSetting("DELNOTEALLOWNEGATIVE");
		// Module checks pass the plant code rather than the plant object, and a failed check is
		// logged as a warning and counts as not enabled.
		underUseModule = hasModule("UNDERUSE");
		moduleWashChangesPerWeek = hasModule("WASHCHANGESPERWEEK");
		moduleMasterAccountManagement = hasModule("MASTERACCOUNTMANAGEMENT");
		moduleCorrectionsInvoicesInAdvance = hasModule("CORRECTIONSINVOICESINADVANCE");
		moduleVariableServices = hasModule("VARIABLESERVICES");
		moduleBDE = hasModule("BDE");
		rentBasedOnMax = hasModule("RENTBASEDONMAX");
		moduleImageCare = hasModule("IMAGECARE");
		moduleEasyCare = hasModule("EASYCARE");
		moduleCustomerInsurancePriceProduct = hasModule("CUSTOMERINSURANCEPRICEPRODUCT");
		moduleCUSTOMERAUDITREPORTS = hasModule("CUSTOMERAUDITREPORTS");
		moduleFAKT = hasModule("FAKT");
		moduleDirectInvoiceAllServices = hasModule("DIRECTINVOICEALLSERVICES");
		modulePWBBasis = hasModule("PWBBASIS");
		modulePWBRent = hasModule("PWBRENT");
		moduleTrade = hasModule("TRADE");
		moduleBM2Excess = hasModule("BM2EXCESS");
		moduleRELATEDLOANBILLING = hasModule("RELATEDLOANBILLING");
		moduleHeavySoil = hasModule("HEAVYSOIL");
		moduleInvoiceCurrency = hasModule("INVOICECURRENCY");
		moduleBudgetProtection = hasModule("BUDGETPROTECTION");
		invoicePerActivity = hasModule("INVOICEPERACTIVITY");
		moduleDeliveredQtyPerInventory = hasModule("DELIVEREDQTYPERINVENTORY");
		moduleChargeSpecialSize = hasModule("CHARGESPECIALSIZE");
		// Calling equals on the literal gives false when databaseCode is null, so no null check is
		// needed. Since the seven codes differ, at most one of these flags can be true.
		databasecodeURM = "URM".equals(databaseCode);
		customerBNL = "BNL".equals(databaseCode);
		forCompanyWMU = "WMU".equals(databaseCode);
		forCompanyLLG = "LLG".equals(databaseCode);
		forCompanyEUT = "EUT".equals(databaseCode);
		forCompanyPCO = "PCO".equals(databaseCode);
		aus = "AUS".equals(databaseCode);
		moduleSRCRENT = hasModule("SRCRENT");
		moduleCustomGarmentCharge = hasModule("CUSTOMGARMENTCHARGE");
		moduleAMMCustom = hasModule("AMMCUSTOM");
		moduleContractPO = hasModule("CONTRACTPO");
		chargeReplacement = getIntSystemSetting("CHARGEREPLACEMENT");
		changesPerWeekPricing = getIntSystemSetting("CHANGESPERWEEKPRICING");
		// The same setting is read twice for two flags. A value of 3 gives zeroLines false and
		// deleteZeroLines false. A value of 2 gives both true. Any other value, including the 0
		// fallback on a failed read, gives zeroLines true and deleteZeroLines false.
		zeroLines = getIntSystemSetting("ZEROAMOUNTINVOICELINES") != 3;
		deleteZeroLines = getIntSystemSetting("ZEROAMOUNTINVOICELINES") == 2;
		// A stored 0, or a failed read that falls back to 0, becomes method 1. For any other value
		// the setting is read a second time and that result is kept, so 2 stays 2.
		invoiceInsuranceMethod = getIntSystemSetting("INVOICEINSURANCEMETHOD") == 0 ? 1 : getIntSystemSetting("INVOICEINSURANCEMETHOD");
		// Relies on the two fields assigned earlier in this method; placed above them, it would
		// see false and 0 and always yield false. For example, the COG setting true with
		// CHANGESWEEKRELATEDTOMAX 2 gives true, while the same with 1 gives false.
		ssCogEnabled = ssChargeWashCOGChangesWeek && changesWeekRelatedToMax == 2;
		// Setting names are built by adding the column number, so GARMENTRENTCOLUMNLINE3 fills
		// lineNoForColumn[3]. Slot 0 of both arrays keeps its default of 0 and null.
		for (int i = 1; i <= 5; i++) {
			lineNoForColumn[i] = getIntSystemSetting("GARMENTRENTCOLUMNLINE" + i);
			descColumn[i] = getStringSystemSetting("GARMENTRENTCOLUMN" + i);
		}
		// getPlant() and the subscription check both run inside this try, so an exception from
		// either leaves the flag false and is only logged.
		try {
			hasInvoiceSubscriptions = AppServer.getInstance().hasInvoiceSubscriptions(getPlant().getCode());
		} catch (Exception ex) {
			hasInvoiceSubscriptions = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check invoice subscriptions!");
		}
	}

	/**
	 * Evaluated on every call, so each read in initialize uses whatever business unit the captured
	 * session reports at that moment. If that business unit is null, this throws a
	 * NullPointerException.
	 */
	private Plant getPlant() {
		return session.getCurrentBusinessUnit().getPlant();
	}

	/**
	 * Returns the boolean setting of the current plant, false when it cannot be read.
	 */
	public boolean getBooleanSystemSetting(String settingName) {
		// The plant lookup sits inside the try, so a missing business unit also ends in the false
		// fallback.
		try {
			return AppServer.getInstance().getBooleanSettingValue(getPlant(), settingName);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting " + settingName);
			return false;
		}
	}

	/**
	 * Returns the integer setting of the current plant, 0 when it cannot be read.
	 */
	public int getIntSystemSetting(String settingName) {
		// A returned 0 may be a stored 0 or a failed read; only the log entry tells them apart.
		try {
			return AppServer.getInstance().getIntSettingValue(getPlant(), settingName);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting " + settingName);
			return 0;
		}
	}

	/**
	 * Returns the text setting of the current plant, null when it cannot be read.
	 */
	public String getStringSystemSetting(String settingName) {
		// Callers of getTaxDefinition, getWeightUnit and getDescColumn may receive this null.
		try {
			return AppServer.getInstance().getStringSettingValue(getPlant(), settingName);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting " + settingName);
			return null;
		}
	}

	/**
	 * True if the plant of the current business unit has the given module enabled and valid.
	 */
	public boolean hasModule(String moduleName) {
		// Unlike the setting readers, this logs through the class logger at warn level rather than
		// through ExceptionHandlerServer.
		try {
			return AppServer.getInstance().hasModule(getPlant().getCode(), moduleName);
		} catch (Exception ex) {
			logger.warn("Fail to check module " + moduleName, ex);
			return false;
		}
	}

	/** stock type a driver sale from the truck stock is booked on */
	public long getSoldFromTruckStockID() {
		return SOLD_FROM_TRUCK_STOCK_ID;
	}

	/** stock type a sale from the stock room is booked on */
	public long getSoldFromStockID() {
		return SOLD_FROM_STOCK_ID;
	}

	/**
	 * True for billing method 4 when the setting says such lines are billed on the billing day
	 * only.
	 */
	public boolean isBM4AndSSBm4BillOnBDayOnly(int billingMethod) {
		// For example, billing method 4 with the setting at 1 gives true. Method 4 with the
		// setting at 0 or 2, or any other method, gives false.
		return billingMethod == 4 && bm4BillOnBDayOnly == 1;
	}

	/**
	 * Returns the array itself, not a copy, so a caller writing into it changes what every later
	 * caller sees. Only indexes 1 to 5 are filled.
	 */
	public int[] getLineNoForColumn() {
		return lineNoForColumn;
	}

	/**
	 * Same array rules as the line numbers. An entry is null when its column text could not be
	 * read.
	 */
	public String[] getDescColumn() {
		return descColumn;
	}

	/**
	 * False also when the subscription check failed, so false does not prove the plant has no
	 * subscriptions.
	 */
	public boolean isHasInvoiceSubscriptions() {
		return hasInvoiceSubscriptions;
	}

	/**
	 * Returns DEBUG_LEVEL as read at initialization, or 0 if it was unreadable.
	 */
	public int getDEBUG_LEVEL() {
		return debugLevel;
	}

	public String getTaxDefinition() {
		return taxDefinition;
	}

	/**
	 * True unless ZEROAMOUNTINVOICELINES was exactly 3.
	 */
	public boolean isZeroLines() {
		return zeroLines;
	}

	/**
	 * True only for ZEROAMOUNTINVOICELINES 2, in which case isZeroLines is also true.
	 */
	public boolean isDeleteZeroLines() {
		return deleteZeroLines;
	}

	/**
	 * Exposes the setting FINALIZEZEROAMTINVOICES.
	 */
	public boolean isbFinalizeZeroAmount() {
		return finalizeZeroAmount;
	}

	public boolean isDeliveryDaysUS() {
		return deliveryDaysUS;
	}

	public boolean isSqOnWearerLevel() {
		return sqOnWearerLevel;
	}

	public boolean isUseLegalNameBillTo() {
		return useLegalNameBillTo;
	}

	public boolean isUseLegalNameDelTo() {
		return useLegalNameDelTo;
	}

	public int getCreditSqueezeType() {
		return creditSqueezeType;
	}

	public boolean isCreditSqueezeToAR() {
		return creditSqueezeToAR;
	}

	/**
	 * Backed by the setting NORENTONDELIEVERYSTOP, with the key spelled as stored.
	 */
	public boolean getNoRentOnDeliveryStop() {
		return noRentOnDeliveryStop;
	}

	public boolean isOnlyMinAmountInvoice() {
		return onlyMinAmountInvoice;
	}

	public boolean isRecOnSiteInventory() {
		return recOnSiteInventory;
	}

	public boolean isUseTurnoverGroup() {
		return useTurnoverGroup;
	}

	public int getRoundTotalAmntInvoice() {
		return roundTotalAmntInvoice;
	}

	public boolean isSetPricePerChange() {
		return setPricePerChange;
	}

	public int getWeightDecimals() {
		return weightDecimals;
	}

	public boolean isInvoiceCollapseModels() {
		return invoiceCollapseModels;
	}

	/**
	 * Gives 1 in place of a stored or fallback 0.
	 */
	public int getInvoiceInsuranceMethod() {
		return invoiceInsuranceMethod;
	}

	public boolean isInvoiceFuturePrice() {
		return invoiceFuturePrice;
	}

	public int getInAdvancePriceDate() {
		return inAdvancePriceDate;
	}

	public int getClientInvoicedBasedOn() {
		return clientInvoicedBasedOn;
	}

	public int getSettingEmblemsOnSalesNote() {
		return settingEmblemsOnSalesNote;
	}

	public int getBm3RentBasedOnRQA() {
		return bm3RentBasedOnRQA;
	}

	public int getWeeksWarnLossCharge() {
		return weeksWarnLossCharge;
	}

	public int getWarnLossPeriod() {
		return warnLossPeriod;
	}

	public int getInvoicePriceDeterminationMethod() {
		return invoicePriceDeterminationMethod;
	}

	public int getUnderUseMethod() {
		return underUseMethod;
	}

	public int getInvoiceInactiveCPLProducts() {
		return invoiceInactiveCPLProducts;
	}

	public int getLossForPoolMethod() {
		return lossForPoolMethod;
	}

	public int getCoefficientCalculationSS() {
		return coefficientCalculationSS;
	}

	public boolean isCheckInvoicedBU() {
		return checkInvoicedBU;
	}

	public boolean isNETPRICEONINVOICE() {
		return netPriceOnInvoice;
	}

	public int getAcceptGiroFormat() {
		return acceptGiroFormat;
	}

	public boolean isSsChargeWashCOGChangesWeek() {
		return ssChargeWashCOGChangesWeek;
	}

	public boolean isSsChargeWashChangesWeek() {
		return ssChargeWashChangesWeek;
	}

	public int getChangesWeekRelatedToMax() {
		return changesWeekRelatedToMax;
	}

	/**
	 * True only when COG changes-per-week charging is on and CHANGESWEEKRELATEDTOMAX is 2.
	 */
	public boolean isSsCogEnabled() {
		return ssCogEnabled;
	}

	public boolean isChargeSoilOnDelDate() {
		return chargeSoilOnDelDate;
	}

	public boolean isRecordPassiveTruckStock() {
		return recordPassiveTruckStock;
	}

	public boolean isSpecialChargeDelPerPieceRent() {
		return specialChargeDelPerPieceRent;
	}

	public boolean isSettlementActive() {
		return settlementActive;
	}

	public int getSsSpcChargePerDelNot() {
		return ssSpcChargePerDelNot;
	}

	public int getBm2TemporaryStopRentSetting() {
		return bm2TemporaryStopRentSetting;
	}

	/**
	 * Raw setting value; isBM4AndSSBm4BillOnBDayOnly compares it to 1.
	 */
	public int getBm4BillOnBDayOnly() {
		return bm4BillOnBDayOnly;
	}

	public boolean isRouteObligated() {
		return routeObligated;
	}

	public boolean isFullUseDeliveryNote() {
		return fullUseDeliveryNote;
	}

	public boolean isSplitSoilTickets() {
		return splitSoilTickets;
	}

	public int getDirectInvoiceHandlingCharges() {
		return directInvoiceHandlingCharges;
	}

	public int getGarmentInsuranceBillDay() {
		return garmentInsuranceBillDay;
	}

	public int getSoilTicketCopySystemSetting() {
		return soilTicketCopySystemSetting;
	}

	public int getSizeSpecialChargeOptions() {
		return sizeSpecialChargeOptions;
	}

	public boolean isChargeReplacedProduct() {
		return chargeReplacedProduct;
	}

	/**
	 * Null when WEIGHTUNIT could not be read.
	 */
	public String getWeightUnit() {
		return weightUnit;
	}

	/**
	 * Backed by LOSSCHARGEINVENTORYTYPE.
	 */
	public int getlossChargeInventoryType() {
		return lossChargeInventoryType;
	}

	public int getInsuranceLossWarningSS() {
		return insuranceLossWarningSS;
	}

	public int getSettingInternalBusinessUnit() {
		return settingInternalBusinessUnit;
	}

	public boolean isFreeOfChargeInCplPerDate() {
		return freeOfChargeInCplPerDate;
	}

	public boolean isDelNoteAllowNegative() {
		return delNoteAllowNegative;
	}

	/**
	 * Module UNDERUSE; false when the module check throws.
	 */
	public boolean hasUnderUseModule() {
		return underUseModule;
	}

	public boolean isModuleWashChangesPerWeek() {
		return moduleWashChangesPerWeek;
	}

	public boolean isModuleModuleMasterAccountManagement() {
		return moduleMasterAccountManagement;
	}

	public boolean isModuleCorrectionsInvoicesInAdvance() {
		return moduleCorrectionsInvoicesInAdvance;
	}

	public boolean isModuleVariableServices() {
		return moduleVariableServices;
	}

	public boolean isModuleBDE() {
		return moduleBDE;
	}

	/**
	 * A module check on RENTBASEDONMAX, not a system setting.
	 */
	public boolean isRentBasedOnMax() {
		return rentBasedOnMax;
	}

	public boolean isModuleImageCare() {
		return moduleImageCare;
	}

	public boolean isModuleEasyCare() {
		return moduleEasyCare;
	}

	public boolean isModuleCustomerInsurancePriceProduct() {
		return moduleCustomerInsurancePriceProduct;
	}

	public boolean isModuleCUSTOMERAUDITREPORTS() {
		return moduleCUSTOMERAUDITREPORTS;
	}

	public boolean isModuleFAKT() {
		return moduleFAKT;
	}

	public boolean hasModuleDirectInvoiceAllServices() {
		return moduleDirectInvoiceAllServices;
	}

	public boolean isModulePWBBasis() {
		return modulePWBBasis;
	}

	public boolean isModulePWBRent() {
		return modulePWBRent;
	}

	public boolean isModuleTrade() {
		return moduleTrade;
	}

	public boolean isModuleBM2Excess() {
		return moduleBM2Excess;
	}

	public boolean isModuleRELATEDLOANBILLING() {
		return moduleRELATEDLOANBILLING;
	}

	public boolean isModuleHeavySoil() {
		return moduleHeavySoil;
	}

	public boolean isModuleInvoiceCurrency() {
		return moduleInvoiceCurrency;
	}

	public boolean isModuleBudgetProtection() {
		return moduleBudgetProtection;
	}

	/**
	 * Also a module check, on INVOICEPERACTIVITY.
	 */
	public boolean isInvoicePerActivity() {
		return invoicePerActivity;
	}

	public boolean isModuleDeliveredQtyPerInventory() {
		return moduleDeliveredQtyPerInventory;
	}

	public boolean isModuleChargeSpecialSize() {
		return moduleChargeSpecialSize;
	}

	/**
	 * The code exactly as returned at initialization; the flags below compare against it.
	 */
	public String getDatabaseCode() {
		return databaseCode;
	}

	public boolean isDatabasecodeURM() {
		return databasecodeURM;
	}

	public boolean isCustomerBNL() {
		return customerBNL;
	}

	public boolean isForCompanyWMU() {
		return forCompanyWMU;
	}

	public boolean isForCompanyLLG() {
		return forCompanyLLG;
	}

	public boolean isForCompanyEUT() {
		return forCompanyEUT;
	}

	public boolean isForCompanyPCO() {
		return forCompanyPCO;
	}

	/**
	 * True only when the database code is exactly AUS; the comparison is case-sensitive.
	 */
	public boolean isAUS() {
		return aus;
	}

	public boolean isModuleSRCRENT() {
		return moduleSRCRENT;
	}

	public boolean isModuleCustomGarmentCharge() {
		return moduleCustomGarmentCharge;
	}

	public boolean isModuleAMMCustom() {
		return moduleAMMCustom;
	}

	public boolean isModuleContractPO() {
		return moduleContractPO;
	}

	/**
	 * CHARGEREPLACEMENT as read near the end of initialize, or 0 if it was unreadable.
	 */
	public int getChargeReplacement() {
		return chargeReplacement;
	}

	/**
	 * CHANGESPERWEEKPRICING, with the same 0 fallback.
	 */
	public int getChangesPerWeekPricing() {
		return changesPerWeekPricing;
	}
}

package obvatia.bl.billing;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.garment.StatusQuoScheduledProcess;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;

import javax.annotation.PostConstruct;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.SeasonWeek;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderStockTransaction;
import obvatia.bl.product.PackContents;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDProductGroupPerCustomer;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.garment.IPDStockQuantity;
import obvatia.dal.garment.IPDStockRoomLocation;
import obvatia.dal.garment.IPDStockTransaction;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderStockTransaction;
import obvatia.dal.product.IPDProductGroup;
import obvatia.exceptions.NoDataFoundException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.contract.IPDContractCustomer;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.applicationaccess.IScheduledProcessLogFile;
import obvatia.bl.customer.Language;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDPlantInvoiceLineType;
import obvatia.dal.billing.IPDSpecialCharge;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.SQProcessHelper;
import obvatia.util.ABSFolders;
import obvatia.util.HelperTools;
import obvatia.util.SelectionCriteria;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Hashtable;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.GeneralInsurancePrice;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.delivery.DTOPackingNote;
import java.util.HashMap;
import java.util.HashSet;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.Currency;
import obvatia.bl.scan.RepairHistory;
import obvatia.dal.billing.IPDInvoiceHeaderCurrency;
import obvatia.dal.billing.IPDInvoiceLineCurrency;
import obvatia.dal.billing.IPDInvoiceLineVariousCurrency;
import obvatia.dal.billing.IPDTaxDefinition;
import obvatia.dal.contract.IPDContractPurchaseOrderLine;
import obvatia.dal.customer.IPDCurrencyExchangeRate;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.customer.IPDAutoSoilQuantity;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.billing.IPDCityCounty;
import obvatia.dal.billing.IPDCostCenterHistInvData;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDCustomerBudgetProtection;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDCustomerInsurancePrice;
import obvatia.dal.customer.IPDCustomerPrepCharge;
import obvatia.dal.customer.IPDCustomerRestockingFeePrice;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.customer.IPDCustomerStmtHandlingPrice;
import obvatia.dal.customer.IPDCustomerStockChargePrice;
import obvatia.dal.garment.IPDDeliveredQtyPerInventory;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.scan.IPDEmblemHistory;
import obvatia.dal.billing.IPDFinanceCharge;
import obvatia.dal.garment.IPDGarmentSalesHistory;
import obvatia.dal.billing.IPDInvoiceCorrectionType;
import obvatia.dal.billing.IPDInvoiceFrequency;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.scan.IPDIssueHistory;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.billing.IPDMiscellaneousCharge;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.scan.IPDOutOfCirculationHistory;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.customer.IPDPaymentTerms;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.billing.IPDPlantInvoiceFrequency;
import obvatia.dal.billing.IPDPlantStmtHandlingPrice;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.scan.IPDRepairHistory;
import obvatia.dal.customer.IPDResidualValueScheme;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.garment.IPDSQItemInCirculation;
import obvatia.dal.garment.IPDSQLease;
import obvatia.dal.garment.IPDSQMatInCirculation;
import obvatia.dal.garment.IPDSQSetInCirculation;
import obvatia.dal.garment.IPDSQStockCharge;
import obvatia.dal.customer.IPDSeasonType;
import obvatia.dal.billing.IPDSoilBagTag;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.garment.IPDStatusQuoHeader;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.garment.IPDTemporaryGarmentRentStop;
import obvatia.dal.customer.IPDTemporaryRentStop;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerEmploymentLink;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.product.IPDWeekStatistics;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.dal.delivery.IPDWeighingTicketLine;

/**
 * The settings fields are filled by initialize after construction. Apart from pdPrices,
 * deliverySchemeProcedures, sqProcessHelper, sqProcess and invoiceFinalization, this class never
 * assigns a value to the delegate fields, so they must be set before any method that calls them
 * runs.
 */
public class AbstractInvoiceGenerator_OldMechanism implements MethodObject {
	
	/**
	 * Messages and error texts in the session's current language. The field is null until
	 * initialize runs, and every error path of the settings helpers reads it.
	 */
	protected ABSResourceBundle res;
	/**
	 * Taken once when the object is constructed. Every setting and module lookup goes through this
	 * session's current business unit and its plant, so one instance serves the plant that was
	 * current at construction time.
	 */
	protected Session session = AppServer.getCurrentSession();
	/**
	 * Threshold used by showDebugMessage: a message appears only when its level is at most this
	 * value. With 0 only level-0 messages appear, and the logSystemSettingsAndModules,
	 * logStatusIDs and customer-information methods return without output.
	 */
	protected int DEBUG_LEVEL = 0;
	/**
	 * Compared with the literal "US" in the tax lookups and in createInvoiceHeader.
	 * getStringSystemSetting returns null when the lookup fails, and the comparisons that call
	 * equals on this field would then throw a NullPointerException.
	 */
	protected String taxDefinition;
	/**
	 * Paired with deleteZeroLines, both read from ZEROAMOUNTINVOICELINES. A value of 2 sets both
	 * flags, a value of 3 clears both, and any other value sets only this one.
	 */
	protected boolean zeroLines;
	protected boolean deliveryDaysUS;
	protected int creditSqueezeType;
	/**
	 * Passed to computeArTransactionDate. Any value above 0 moves the AR transaction date away
	 * from the invoice date, to the period end date or the next period start date.
	 */
	protected int fillARTransactionDateSysSetting;
	protected boolean noRentOnDeliveryStop = false;
	protected boolean useLegalNameBillTo = true;
	protected boolean useLegalNameDelTo = true;
	protected boolean onlyMinAmountInvoice = false;
	protected boolean deleteZeroLines;
	protected boolean useTurnoverGroup;
	protected boolean creditSqueezeToAR = false;
	protected boolean recOnSiteInventory;
	protected boolean sqOnWearerLevel = false;
	/**
	 * When above 0 and useTurnoverGroup is set, initializeGeneralData requires the plant's
	 * rounding turnover group and throws when it is missing.
	 */
	protected int roundTotalAmntInvoice = 0;
	protected boolean setPricePerChange = false;
	protected int weightDecimals = 1;
	protected int weeksWarnLossCharge = 0;
	protected int warnLossPeriod = 0;
	protected boolean bFinalizeZeroAmount = false;
	protected boolean exportProteus;
	protected boolean hasUnderUse;
	protected boolean hasModuleWashChangesPerWeek;
	boolean hasModuleCorrectionsInvoicesInAdvance;
	protected boolean hasVariableServices;	
	protected StatusQuoScheduledProcess sqProcess = null;
	protected int acceptGiroFormat;
	/**
	 * Fetched only when ACCEPTGIROFORMAT is non-zero; otherwise it stays null.
	 */
	protected InvoiceFinalization invoiceFinalization;
	protected boolean invoiceCollapseModels;
	protected int invoiceInsuranceMethod;
	protected boolean forCompanySTE;
	protected boolean isCustomerBNL;
	protected boolean forCompanyWMU;
	protected boolean forCompanyARW;
	protected boolean forCompanyLLG;
	protected boolean forCompanySGS;
	protected boolean forCompanySMG;
	protected int invoicePriceDeterminationMethod;
	/**
	 * True only when CHARGEWASHCOGCHG/WEEK is set and CHANGESWEEKRELATEDTOMAX equals 2. It is
	 * passed, together with ssChargeWashChangesWeek and hasUnderUse, to
	 * ProductListPerCustomer.shouldInvoice when delivery note lines are filtered.
	 */
	protected boolean ssCogEnabled = false; 
	protected boolean ssChargeWashChangesWeek = false;
	/**
	 * Falls back to true when the setting cannot be read, unlike the other flags, which fall back
	 * to false.
	 */
	protected boolean checkInvoicedBU;
	protected boolean isNETPRICEONINVOICE;
	protected boolean hasBDE;
	protected boolean hasModuleMasterAccountManagement;
	protected int underUseMethod;
	protected boolean hasInvoiceSubscriptions;
	protected boolean hasRENTBASEDONMAX;
	protected boolean isInvoiceFuturePrice; 
	protected int invoiceInactiveCustomer ;
	/**
	 * One logger per runtime class. initialize sets its level to INFO, so addToLog echoes every
	 * message it writes to a log file.
	 */
	protected Logger logger = Logger.getLogger(this.getClass());
	/**
	 * When true, headers created without an explicit cluster take one from the customer or the
	 * debtor; clusterSelection decides which.
	 */
	private boolean fillCluster = false;
	/**
	 * When true, createStockTransactionsForSalesNotes looks up the route control's stock room
	 * location and decreases the quantities held there before it posts each transaction.
	 */
	private boolean recordPassiveTruckStock;
	/**
	 * Passed as the origin of stock transactions when the sale comes from truck stock, meaning a
	 * driver sale or a note with a truck location. initialize sets it.
	 */
	private long soldFromTruckStockID; 
	/**
	 * Passed as the origin when the sale is not a driver sale and no truck location was found.
	 */
	private long soldFromStockID; 
	protected boolean hasImageCare = false;
	/**
	 * A value of 1 makes createInvoiceHeader use the customer's invoice cluster; any other value,
	 * including 0 after a failed lookup, uses the debtor's.
	 */
	protected int clusterSelection;
	/**
	 * Static, so the value read by the most recent initialize in any instance is the one every
	 * instance passes to new log files.
	 */
	protected static int settingLogDestination;
	protected boolean specialChargeDelPerPieceRent;
	protected boolean hasLoadOptimizer = false;
	protected int inAdvancePriceDate;
	protected int clientInvoicedBasedOn; 
	protected boolean hasSERVICECOSTS = false;
	protected boolean hasWeekStatistics;
	protected boolean hasModuleCUSTOMERAUDITREPORTS;
	protected boolean hasModuleDIRECTINVOICEALLSERVICES;
	protected boolean hasModulePWBBASIS;
	protected boolean hasModuleFAKT;
	private boolean hasExportInvoicesSMG;
	protected boolean hasCappedClientInvoices;
	protected boolean hasResidentialFlatRate;
	protected int settingEmblemsOnSalesNote;
	protected boolean hasTrade;
	protected boolean settlementActive;
	protected boolean hasPWBBasis;
	protected boolean hasPWBRent;
	protected boolean hasBM2Excess;
	protected boolean hasRELATEDLOANBILLING;
	protected boolean hasHeavySoil;
	protected boolean hasTextileControlling;
	protected boolean hasBUDGETMGMTINVOICING;
	protected boolean databasecodeURM;
	/**
	 * A value of 0 makes getDistinctDeliveryDatesNoCorrTickets collect one DTOPackingNote per
	 * note. Any other value collects plain delivery dates, so notes delivered on the same date
	 * count once.
	 */
	protected int ssSpcChargePerDelNot;
	protected boolean hasRouteAssistant;
	protected boolean hasContractPO;
	protected boolean minimumInvoiceAmtPDA;
	protected int bm2TemporaryStopRentSetting;
	
	/** value of the ROUTEOBLIGATED setting */
	protected boolean isRouteObligated;
	
	
	/**
	 * A value of 0 makes shouldBillRentFromSDL reject lines that are inactive on the billing date.
	 * Any other value lets those lines reach the remaining stop and season checks.
	 */
	protected int invoiceInactiveCPLProducts;
	
	protected int lossForPoolMethod;
	
	protected int bm3RentBasedOnRQA;
	
	protected boolean hasEasyCare = false;

	protected boolean hasCustomerInsurancePriceProduct;
	
	protected boolean hasFreeCleanChange;

	protected boolean hasResidualValueHistory;
	
	protected boolean hasMinResidualValueAmount;

	protected boolean settingStoreTestInvoiceJob;
	
	protected boolean hasInvoiceCurrency;
	protected int exchangeRateDetermination;
	protected int exchangeRateDateDetermination;
	protected boolean hasBudgetProtection;

	protected boolean hasCustomGarmentCharge;
	
	/**
	 * A value of 0 makes transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly return
	 * the weekly price times the coefficient, rounded. Other values return the weekly price
	 * unchanged.
	 */
	protected int coefficientCalculationSS = 0;
	
	/**
	 * Reads the system settings and module flags of the current plant into the fields.
	 */
	@PostConstruct
	private void initialize() throws ServerArchipelException {
		// Loaded before any setting is read, because the error branches of getIntSystemSetting,
		// getBooleanSystemSetting and getStringSystemSetting build their messages from res.
		res = ABSResourceBundle.getBundle("InvoiceGenerator_Res", ABSUtil
				.getLocale(session.getCurrentLanguage().getCode()));
		
		// The settings helpers report a failed lookup through ExceptionHandlerServer.handle. If
		// that handler returns, they yield 0, false or null, so every field filled through them
		// takes that default when its setting cannot be read.
		DEBUG_LEVEL = this.getIntSystemSetting("DEBUG_LEVEL");
		taxDefinition = getStringSystemSetting("TAXDEFINITION");
		zeroLines = getIntSystemSetting("ZEROAMOUNTINVOICELINES") != 3;
		bFinalizeZeroAmount = this.getBooleanSystemSetting("FINALIZEZEROAMTINVOICES");
		deliveryDaysUS = this.getBooleanSystemSetting("DELIVERYDAYS_US");
		sqOnWearerLevel = this.getBooleanSystemSetting("SQONWEARERLEVEL");
		useLegalNameBillTo = this
				.getBooleanSystemSetting("USELEGALNAMEBILLTO");
		useLegalNameDelTo = this.getBooleanSystemSetting("USELEGALNAMEDELTO");
		creditSqueezeType = this.getIntSystemSetting("CREDITSQUEEZETYPE");
		fillARTransactionDateSysSetting = this
				.getIntSystemSetting("FILLARTRANSACTIONDATE");
		creditSqueezeToAR = this.getBooleanSystemSetting("CREDITSQUEEZETOAR");
		noRentOnDeliveryStop = this
				.getBooleanSystemSetting("NORENTONDELIEVERYSTOP");
		onlyMinAmountInvoice = getBooleanSystemSetting("ONLYMINAMOUNTINVOICE");
		recOnSiteInventory = getBooleanSystemSetting("RECORDONSITEINVENTORY");
		// Set only when ZEROAMOUNTINVOICELINES equals 2. The setting is read a second time here
		// rather than reusing the earlier lookup.
		deleteZeroLines = (this.getIntSystemSetting("ZEROAMOUNTINVOICELINES") == 2);
		useTurnoverGroup = this
				.getBooleanSystemSetting("USETURNOVERGROUP");
		roundTotalAmntInvoice = this
				.getIntSystemSetting("ROUNDTOTALINVOICEAMNT");
		setPricePerChange = this
				.getBooleanSystemSetting("SETPRICEPERCHANGE");
		weightDecimals = this
				.getIntSystemSetting("WEIGHTDECIMALSMANUALINPUT");
		invoiceCollapseModels  = getBooleanSystemSetting("INVCOLLAPSEMODELS");
		invoiceInsuranceMethod = getIntSystemSetting("INVOICEINSURANCEMETHOD");
		isInvoiceFuturePrice = this
				.getBooleanSystemSetting("INVOICEFUTUREPRICE");
		invoiceInactiveCustomer = this.getIntSystemSetting("INVOICEINACTIVECUSTOMER");
		inAdvancePriceDate = this.getIntSystemSetting("INADVANCEPRICEDATE");		
		clientInvoicedBasedOn = this.getIntSystemSetting("CLIENTINVOICEDBASEDON");	
		settingEmblemsOnSalesNote = this.getIntSystemSetting("EMBLEMSONSALESNOTE");
		bm3RentBasedOnRQA = this.getIntSystemSetting("BM3RENTBASEDONRQA");	
		// An unset or unreadable INVOICEINSURANCEMETHOD, which arrives as 0, is treated as method
		// 1.
		if(invoiceInsuranceMethod == 0) {
			invoiceInsuranceMethod = 1; 
		}
		weeksWarnLossCharge = this.getIntSystemSetting("WEEKSWARNLOSSCHARGE");
		warnLossPeriod = this.getIntSystemSetting("WARNLOSSPERIOD");
		invoicePriceDeterminationMethod = this.getIntSystemSetting("INVPRICEDETERMMETHOD");
		
		underUseMethod = this.getIntSystemSetting("UNDERUSEMETHOD");
		
		invoiceInactiveCPLProducts = this.getIntSystemSetting("INVOICEINACTIVECPLPRODUCT");
		
		lossForPoolMethod = this.getIntSystemSetting("LOSSFORPOOLMETHOD");
		
		coefficientCalculationSS = this.getIntSystemSetting("COEFFICIENTCALCULATION");
		
		// Read directly instead of through getBooleanSystemSetting, so that a failure can fall
		// back to true after the error is reported.
		try {
			checkInvoicedBU = AppServer.getInstance().getBooleanSettingValue(
					session.getCurrentBusinessUnit().getPlant(),
					"CHECKINVOICEBUSINESSUNIT");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, res
					.getString("Invoice_Generator"), res.getString("Error _getting") + " " +  "CHECKINVOICEBUSINESSUNIT" +  " " + res.getString("systemsetting_"), false, true);
			checkInvoicedBU = true;
		}

		this.isNETPRICEONINVOICE = getBooleanSystemSetting("NETPRICEONINVOICE");
		// Overwrites the static log destination shared by all instances.
		settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(session.getCurrentBusinessUnit()
				.getPlant());
		// Each module flag has its own try block, so a failure for one module clears only that
		// flag. The same pattern repeats for the modules below.
		try {		   
			hasUnderUse = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"UNDERUSE");
		} catch (Exception ex) {
			hasUnderUse = false;
		}	
		
		try {		   
			hasModuleWashChangesPerWeek = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"WASHCHANGESPERWEEK");
		} catch (Exception ex) {
			hasModuleWashChangesPerWeek = false;
		}	
		
		try {		   
			hasModuleMasterAccountManagement = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"MASTERACCOUNTMANAGEMENT");
		} catch (Exception ex) {
			hasModuleMasterAccountManagement = false;
		}	
		
		
		try {		   
			hasModuleCorrectionsInvoicesInAdvance = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"CORRECTIONSINVOICESINADVANCE");
		} catch (Exception ex) {
			hasModuleCorrectionsInvoicesInAdvance = false;
		}
		
        try {		   
            hasVariableServices = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
                    "VARIABLESERVICES");
        } catch (Exception ex) {
            hasVariableServices = false;
        }   
		try {		   
			exportProteus = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"EXPORTPROTEUS");
		} catch (Exception ex) {
			exportProteus = false;
		}
		
		// Taken from the bean container on every initialize and kept for the lifetime of this
		// object.
		sqProcess = Main.getBean(StatusQuoScheduledProcess.class);
		acceptGiroFormat = 0; 
		// If the lookup throws, acceptGiroFormat stays 0, and the invoiceFinalization bean is then
		// never fetched.
		try {		   
			acceptGiroFormat = this.getIntSystemSetting("ACCEPTGIROFORMAT");
		} catch (Exception e1) {
			acceptGiroFormat = 0; 
		}
		if(acceptGiroFormat != 0) {
			invoiceFinalization = Main.getBean(InvoiceFinalization.class);
		}
		// Each company flag compares the database code with one literal. A null code or a failed
		// lookup leaves the flag false, and the code is fetched again for each flag.
		forCompanySTE = false;		 
		try {
			String customerCode = AppServer.getInstance().getDatabaseCode();
			if (customerCode != null && customerCode.equals("STE")) {							
				forCompanySTE = true;						
			} 
		} catch (Exception e) {
			forCompanySTE = false;
		}
		
		isCustomerBNL = false;		 
		try {
			String customerCode = AppServer.getInstance().getDatabaseCode();
			if (customerCode != null && customerCode.equals("BNL")) {							
				isCustomerBNL = true;						
			} 
		} catch (Exception e) {
			isCustomerBNL = false;
		}
		
		forCompanyWMU = false;		 
		try {
			String customerCode = AppServer.getInstance().getDatabaseCode();
			if (customerCode != null && customerCode.equals("WMU")) {							
				forCompanyWMU = true;						
			} 
		} catch (Exception e) {
			forCompanyWMU = false;
		}
		
		forCompanyARW = false;		 
		try {
			String customerCode = AppServer.getInstance().getDatabaseCode();
			if (customerCode != null && customerCode.equals("ARW")) {							
				forCompanyARW = true;						
			} 
		} catch (Exception e) {
			forCompanyARW = false;
		}
		
		forCompanyLLG = false;		 
		try {
			String customerCode = AppServer.getInstance().getDatabaseCode();
			if (customerCode != null && customerCode.equals("LLG")) {							
				forCompanyLLG = true;						
			} 
		} catch (Exception e) {
			forCompanyLLG = false;
		}
		
		forCompanySGS = false;		 
		try {
			String customerCode = AppServer.getInstance().getDatabaseCode();
			if (customerCode != null && customerCode.equals("SGS")) {							
				forCompanySGS = true;						
			} 
		} catch (Exception e) {
			forCompanySGS = false;
		}
		
		forCompanySMG = false;		 
		try {
			String customerCode = AppServer.getInstance().getDatabaseCode();
			if (customerCode != null && customerCode.equals("SMG")) {							
				forCompanySMG = true;						
			} 
		} catch (Exception e) {
			forCompanySMG = false;
		}
				
		// Plant of the current business unit, used by the washing-charge lookups that follow.
		Plant plant = session.getCurrentBusinessUnit().getPlant();
		try{
			// Both conditions must hold. If either lookup throws, the error is only logged and the
			// flag keeps its false default.
			ssCogEnabled = AppServer.getInstance().getBooleanSettingValue(plant,"CHARGEWASHCOGCHG/WEEK")
					&& AppServer.getInstance().getIntSettingValue(plant, "CHANGESWEEKRELATEDTOMAX")==2;
		} catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex,"Error");
		}
		
		try{
			ssChargeWashChangesWeek = AppServer.getInstance().getBooleanSettingValue(plant,"CHARGEWASHCHG/WEEK");
		} catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex,"Error");
		}
			
		try {		   
			hasBDE = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"BDE");
		} catch (Exception ex) {
			hasBDE = false;
		}
		
		try {		   
			hasInvoiceSubscriptions = AppServer.getInstance().hasInvoiceSubscriptions(session.getCurrentBusinessUnit().getPlant().getCode()
					);
		} catch (Exception ex) {
			hasInvoiceSubscriptions = false;
		}
		
		try {		   
			hasRENTBASEDONMAX = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"RENTBASEDONMAX");
		} catch (Exception ex) {
			hasRENTBASEDONMAX = false;
		}
		
		// If the setting cannot be read, the flag is cleared and the failure is only logged, so
		// clusters are then never filled in automatically.
		try{
			fillCluster = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),"FILLCLUSTER");
		} catch (Exception eFillCluster){
			fillCluster = false;
			ExceptionHandlerServer.handleWithLogOnly(eFillCluster,"Error finding SystemSetting fillCluster");
		}	
		
		recordPassiveTruckStock = false; 
		try{
			recordPassiveTruckStock = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),"RECORDPASSIVETRUCKSTOCK");
		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
		}
		// Fixed origin values for the stock transactions in createStockTransactionsForSalesNotes;
		// the truck-stock value is used whenever a driver sale or a truck location is involved.
		soldFromTruckStockID = 450l;
		soldFromStockID      = 50l;
		
		try {		   
			hasImageCare = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"IMAGECARE");
		} catch (Exception e) {
			hasImageCare = false;
			ExceptionHandlerServer.handle(e);
		}
		
		try {		   
			hasEasyCare = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"EASYCARE");
		} catch (Exception e) {
			hasEasyCare = false;
			ExceptionHandlerServer.handle(e);
		}
		
		try {		   
			hasCustomerInsurancePriceProduct = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"CUSTOMERINSURANCEPRICEPRODUCT");
		} catch (Exception e) {
			hasCustomerInsurancePriceProduct = false;
			ExceptionHandlerServer.handle(e);
		}	
		
		// Load the specified cluster
		try {
			clusterSelection = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
							"CLUSTERSELECTION");		
		} catch (Exception e) {
			clusterSelection = 0;
			ExceptionHandlerServer.handle(e);
		}
		
		// Load special charge per delivery for per-piece rent
		try {		   
			specialChargeDelPerPieceRent = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),
					"SPECIALCHARGEDELPIECERENT");
		} catch (Exception e) {
			specialChargeDelPerPieceRent = false;
			ExceptionHandlerServer.handle(e);
		}
		
		// load optimizer module
		try {		   
			hasLoadOptimizer = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"LOADOPTIMIZER");
		} catch (Exception e) {
			hasLoadOptimizer = false;
			ExceptionHandlerServer.handle(e);
		}
		
		try {
			hasSERVICECOSTS = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"SERVICECOSTS");
		} catch (Exception ex) {
			hasSERVICECOSTS = false;
		}
		
		try {
			hasWeekStatistics = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"WEEKSTATISTICS");
		} catch (Exception ex) {
			hasWeekStatistics = false;
		}
		
		try {
			hasModuleCUSTOMERAUDITREPORTS = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "CUSTOMERAUDITREPORTS");
		} catch (Exception e) {
			hasModuleCUSTOMERAUDITREPORTS = false;
		}
		
		try {
			hasModuleFAKT = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "FAKT");
		} catch (Exception e) {
			hasModuleFAKT = false;
		}
		
		try {
			hasModuleDIRECTINVOICEALLSERVICES = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "DIRECTINVOICEALLSERVICES");
		} catch (Exception e) {
			hasModuleDIRECTINVOICEALLSERVICES = false;
		}
		
		try {
			hasModulePWBBASIS = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "PWBBASIS");
		} catch (Exception e) {
			hasModulePWBBASIS = false;
		}
		
		hasExportInvoicesSMG = false;	
		try {
			hasExportInvoicesSMG = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"EXPORTINVOICESSMG");
		} catch (Exception ex) {
			hasExportInvoicesSMG = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check EXPORTINVOICESSMG module!");
		}
		
		
		try {
			hasCappedClientInvoices = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "CAPPEDCLIENTINVOICES");
		} catch (Exception e) {
			hasCappedClientInvoices = false;
		}
		
		try {
			hasResidentialFlatRate = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "CLIENTCEILINGAMOUNT");
		} catch (Exception e) {
			hasResidentialFlatRate = false;
		}
		
		
		settlementActive = this.getBooleanSystemSetting("SETTLEMENTACTIVE");
		
		try {
			hasTrade = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"TRADE");
		} catch (Exception ex) {
			hasTrade = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check TRADE module!");
		}
		
		try {
			hasTextileControlling = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"TEXTILECONTROLLING");
		} catch (Exception ex) {
			hasTextileControlling = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check TEXTILECONTROLLING module!");
		}
		
		try {
			hasBUDGETMGMTINVOICING = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"BUDGETMGMTINVOICING");
		} catch (Exception ex) {
			hasBUDGETMGMTINVOICING = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check BUDGETMGMTINVOICING module!");
		}
		
		// After this line hasTextileControlling is true when either TEXTILECONTROLLING or
		// BUDGETMGMTINVOICING is present, so code that checks it also covers budget management
		// invoicing.
		hasTextileControlling = hasTextileControlling || hasBUDGETMGMTINVOICING ;
		
		try {
			hasPWBBasis = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"PWBBASIS");
		} catch (Exception ex) {
			hasPWBBasis = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check hasPWBBasis module!");
		}
		
		try {
			hasPWBRent = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"PWBRENT");
		} catch (Exception ex) {
			hasPWBRent = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check hasPWBRent module!");
		}
		
		try {
			hasBM2Excess = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"BM2EXCESS");
		} catch (Exception ex) {
			hasBM2Excess = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check hasPWBBasis module!");
		}
		
		try {
			hasRELATEDLOANBILLING = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"RELATEDLOANBILLING");
		} catch (Exception ex) {
			hasRELATEDLOANBILLING = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check hasPWBBasis module!");
		}
		
		try {
			hasHeavySoil = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"HEAVYSOIL");
		} catch (Exception ex) {
			hasHeavySoil = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check hasPWBBasis module!");
		}
		
		// equals is called on the literal, so a null database code gives false instead of
		// throwing.
		try {
			databasecodeURM = "URM".equals(AppServer.getInstance().getDatabaseCode());
		} catch (Exception ex) {
			databasecodeURM = false;
			ExceptionHandlerServer.handleWithLogOnly(ex, "Fail to check database code!");
		}
		
		try { 
			ssSpcChargePerDelNot = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
					"SPECCHARGEPRINTEDNOTE");
		} catch (Exception e) {
			ssSpcChargePerDelNot = 0; 
			ExceptionHandlerServer.handle(e);
		}	
		
		hasRouteAssistant = false;
		try{
	    	// Checks two modules at once, without passing a plant code, unlike the other module
	    	// lookups.
	    	hasRouteAssistant = AppServer.getInstance().hasOneOfModules("ROUTEASSISTANT", "ROUTEASSISTANTANDROID");
	    } catch (Exception e) {		   
			hasRouteAssistant = false;
			ExceptionHandlerServer.handleWithLogOnly(e,"");
		}
		
		minimumInvoiceAmtPDA = false;
		try {
			// True only when the setting equals exactly 2; values 0 and 1 both give false.
			minimumInvoiceAmtPDA = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
					"MINIMUMINVOICEAMTPDA")== 2;
		} catch (Exception e) {
			minimumInvoiceAmtPDA = false;
			ExceptionHandlerServer.handleWithLogOnly(e,"");
		}
		
		bm2TemporaryStopRentSetting = 0; 
		try {			   
			bm2TemporaryStopRentSetting = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"BM2TEMPORARYSTOPRENT");
		} catch (Exception ex) {
			bm2TemporaryStopRentSetting = 0; 
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
		}	
		hasContractPO = false;
	    try{
	    	hasContractPO = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),"CONTRACTPO");
	    } catch (Exception e) {			
			hasContractPO = false;
			ExceptionHandlerServer.handleWithLogOnly(e,"");
		}
	    
	    try{
	    	isRouteObligated = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "ROUTEOBLIGATED");
	    } catch (Exception ex){
	    	isRouteObligated=false;
	    	ExceptionHandlerServer.handleWithLogOnly(ex,"");
	    }
	    
		try {  
			hasFreeCleanChange = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"FREECLEANCHANGE");
		} catch (Exception ex) {
			hasFreeCleanChange = false;
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
		}	
		
		
		try {  
			hasResidualValueHistory = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"RESIDUALVALUEHISTORY");
		} catch (Exception ex) {
			hasResidualValueHistory = false;
		}	
	
		try {  
			hasMinResidualValueAmount = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"MINRESIDUALVALUEAMOUNT");
		} catch (Exception ex) {
			hasMinResidualValueAmount = false;
		}	
		try {
			settingStoreTestInvoiceJob = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit()
					.getPlant(), "STORETESTINVINVOICEJOB");
		} catch (Exception ex) {
			settingStoreTestInvoiceJob = false;
		}
		
		// The three lookups share one try block. If the module check throws, neither exchange
		// setting is read, all three keep their defaults (false and 0), and the failure is only
		// logged.
		try {  
			hasInvoiceCurrency = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"INVOICECURRENCY");
			exchangeRateDetermination = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
					"EXCHANGERATEDETERMINATION");
			exchangeRateDateDetermination = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
					"EXCHRATEDATEDETERMINATION");
		} catch (Exception ex) {
			ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
		}	

		try {  
			hasBudgetProtection = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"BUDGETPROTECTION");
		} catch (Exception ex) {
			hasBudgetProtection = false;
			ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
		}		
		
		try {  
			hasCustomGarmentCharge = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
					"CUSTOMGARMENTCHARGE");
		} catch (Exception ex) {
			hasCustomGarmentCharge = false;
			ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
		}		


		// Set last, so the logger level no longer depends on any setting read above.
		logger.setLevel(Level.INFO);
		
	}

    protected StockRoomService stockRoomService;
    
    /**
     * Taxable country
     */
    protected Country taxableCountry;        
    
    protected IPDCustomerActivities pdCustomerActivities;
    
    protected IPDProductGroup pdProductGroup;
    
    /**
     * Use only this if you need to load custom code/description.
     * 
     */
    protected IPDProductGroupPerCustomer pdProductGroupPerCustomer;

    protected IPDTaxGroup pdTaxGroup;
    
    protected IPricesPDHelper pdPrices;
    
    protected IPDWorkOrder pdWorkOrder;
    
    protected IPDWorkOrderLine pdWorkOrderLine;
    
    protected IPDStockQuantity pdStockQuantity;
    
    protected IPDStockRoomLocation pdStockRoomLocation;

    protected IPDWorkOrderStockTransaction pdWorkOrderStockTransaction;

    protected IPDStockTransaction pdStockTransaction;
    
    /**
     * Invoice line types held in memory to avoid several database requests in loops
     */
    protected InvoiceLineType[] invoiceLineTypes;
    
    
    
    
    
    /**
     * If <code>true</code> products are filtered by the customer activities to be invoiced
     */
    boolean hasInvoicePerActivity;
        
        
    
    /**
     * From the work order list generate the necessary stock transactions.
     * This method will make the decrease in stock for customer sales notes.
     * 
     * @param workOrders List of works orders from where to generate the stock transactions.
     * @param invoiceDate Date of the transaction.
     * 
     *
     * @throws ServerArchipelException 
     */
    protected void createStockTransactionsForSalesNotes(ArrayList workOrders, Date invoiceDate) throws ServerArchipelException
    {
        // A null list returns at once; an empty list simply skips the loop.
        if(workOrders == null) {
            return;
        }
        
        Iterator it = workOrders.iterator();
        while(it.hasNext())
        {
            WorkOrder wo = (WorkOrder)it.next();
            // && binds tighter than ||, so a note qualifies when it is a driver sale, or when it
            // has origin 6, no mounting order and pdWorkOrder reports it as a sales note from a
            // truck load. Short-circuiting keeps that database check for origin-6 notes without a
            // mounting order.
            if(wo.isDriverSales() || wo.getOrigin() == 6 && wo.getMountingOrder() == null && pdWorkOrder.isSalesNoteFromTruckLoad(wo.getID())) 
            {                
                // on truck stock record
                StockRoomLocation truckLocation = null;
                // A truck location is looked up only when the note has a route control and passive
                // truck stock is recorded. Otherwise it stays null, and the transaction then
                // counts as a sale from normal stock unless the note is a driver sale.
                if(wo.getRouteControl() != null && recordPassiveTruckStock) {
                    truckLocation = pdStockRoomLocation.getStockRoomLocationForRouteControl(wo.getRouteControl().getID());
                }
                
                Iterator itLines = wo.getAllWorkOrderLines().iterator();
                while(itLines.hasNext()) 
                {
                    WorkOrderLine wol = (WorkOrderLine)itLines.next();

                    StockReservationPerGrade srpg = null;
                    // Each entry is a two-element list of a stock-reservation-per-grade ID (a
                    // Long) and a quantity (an Integer). The loop further down reads both values
                    // back with casts, so every source must use that shape.
                    ArrayList srpgIDs = new ArrayList();
                    // A work order without a processing stock room leaves the list empty, so its
                    // lines produce no stock transactions at all.
                    if(wo.getProcessingStockRoom() != null)
                    {
                        // Picked notes whose product delivers from the pick list (flag 1) take the
                        // reservations and quantities recorded for the picked sales note. Every
                        // other note uses one reservation matching the line's product, size and
                        // requested grade, with the filled quantity.
                        if(wo.isWorkOrderPicked() && wol.getProduct().getDeliverFromOnPickListRSCSN() == 1) {
                            srpgIDs = pdWorkOrderLine.getSRGForPickedSN(wol.getID());
                        }
                        else
                        {
                            srpg = stockRoomService.findStockReservationPerGrade(wo.getProcessingStockRoom().getID(),
                                wol.getProduct().getID(), wol.getSizeDefinition().getID(),
                                    wol.getRequestedGrade().getID(), false);

                            //if the stock item does not exist then create it with zero quantities
                            long srpgId;
                            if(srpg == null) 
                            {
                                // Creating the stock definition per item and then its reservation
                                // per grade guarantees an ID to post against, even for an item
                                // that never had stock in this room.
                                long sdpiID = stockRoomService.createOrGetStockDefinitionPerItem(wo.getProcessingStockRoom().getID(), 
                                    wol.getProduct().getID(), wol.getSizeDefinition().getID(), 0, false, true);
                                srpgId = stockRoomService.createOrGetStockReservationPerGrade(sdpiID,
                                    wol.getRequestedGrade().getID(), true);
                            }
                            else {
                                srpgId = srpg.getID();
                            }
                                    
                            // One pair per line, with the filled quantity as the amount that
                            // leaves stock.
                            ArrayList srpgAR = new ArrayList(2);
                            srpgAR.add(srpgId);
                            srpgAR.add(wol.getQuantityFilled());
                            srpgIDs.add(srpgAR);
                        }
                    }
                    for(int j = 0; j < srpgIDs.size(); j++)
                    {
                        ArrayList srpgAR = (ArrayList)srpgIDs.get(j);
                        // The ID was boxed from a long and the quantity from the line, so these
                        // casts match the way the pairs are built above.
                        long srpgID = (Long)srpgAR.get(0);
                        int qty = (Integer)srpgAR.get(1);
                        
                        // The truck's quantity is decreased before the transaction is posted, and
                        // only when a truck location was found. Normal stock-room quantities are
                        // not touched in this step.
                        if(recordPassiveTruckStock && truckLocation != null)
                        {
                            //decrease quantities from the 'on stock' location for that stock position (product, size, grade)
                            pdStockQuantity.decreaseQtyUniqueOrNotUnique(srpgID, truckLocation.getID(), qty, wol.isCodeUniquely());
                        }
                            
                        //create the stock transaction.
                        long stockTransID = stockRoomService.createOrStoreStockTransaction(srpgID, wol.getReasonCode().getID(),
                            -qty, wol.isCodeUniquely(), 
                            !wo.isDriverSales() && truckLocation == null ? soldFromStockID : soldFromTruckStockID, /* from stock room: register decrease to normal stock, or from Truck Stock */
                            false, invoiceDate, ABSUtil.getTimestampForDateWithSystemTime(invoiceDate),
                            truckLocation != null ? truckLocation.getID() : -1, -1, -1, "");

                        //update stock transaction with information when processing from the outgoing location.
                        pdStockTransaction.updateStockTransaction(stockTransID, 
                                !wo.isDriverSales() && truckLocation == null ? soldFromStockID : soldFromTruckStockID, /* from stock room: register decrease to normal stock, or from Truck Stock */
                                        srpgID, wo.getWorkOrderNumber(), 6);

                        // The transaction ID is linked back to the work order line with the same
                        // quantity. The posted decrease is recorded as a negative quantity, while
                        // this link stores the positive amount.
                        WorkOrderStockTransaction wost = new WorkOrderStockTransaction();
                        wost.setStockTransaction(new StockTransaction(stockTransID));
                        wost.setWorkOrderLine(wol);
                        wost.setQuantity(qty);
                        
                        pdWorkOrderStockTransaction.create(wost);
                    } //End for srpgIDs
                } //while lines
            }
        }//while works orders.
    }


    /**
     * Relink work orders and their lines
     * 
     * @param salesAndCreditNotesInvoiced
     * @param salesAndCreditNotesLines
     */
    protected void relinkWorkOrderLines(ArrayList salesAndCreditNotesInvoiced, ArrayList salesAndCreditNotesLines)
    {
        // Either list being null makes the call do nothing.
        if(salesAndCreditNotesInvoiced == null || salesAndCreditNotesLines == null) {
            return;
        }
    
        //relink work order lines
        Iterator itLines = salesAndCreditNotesLines.iterator();
        while(itLines.hasNext()) 
        {
            WorkOrderLine wol = (WorkOrderLine)itLines.next();
            // indexOf uses WorkOrder.equals, so a line is attached to the matching work order in
            // the invoiced list, not necessarily the instance the line itself refers to. Lines
            // whose work order is not in that list are dropped.
            int idx = salesAndCreditNotesInvoiced.indexOf(wol.getWorkOrder());
            if(idx >= 0) 
            {
                WorkOrder wo = (WorkOrder)salesAndCreditNotesInvoiced.get(idx);
                // Creates the line list lazily. Lines are appended to any lines already present,
                // so calling this twice with the same lines adds them twice.
                if(wo.getAllWorkOrderLines() == null) {
                    wo.setAllWorkOrderLines(new ArrayList());
                }
                wo.getAllWorkOrderLines().add(wol);
            }
        }
    }

    /**
     * Get the tax groups for each invoice line type for the current customer.
     * 
     * @param allowedTaxGroups
     * @param customerID
     * @return
     * @throws ServerArchipelException 
     */
    protected TaxGroup[] getTaxGroupPerInvoiceLineType(ArrayList[] allowedTaxGroups, long customerID) throws ServerArchipelException
    {
        // Passes -1 as the country ID, so the taxable country is used.
        return getTaxGroupPerInvoiceLineType(allowedTaxGroups, customerID, -1);
    }
    
    /**
     * 
     * @param allowedTaxGroups
     * @param customerID
     * @param customerCountryID ID of the requested country. When -1, the taxable country is used
     * @return
     * @throws ServerArchipelException 
     */
    protected TaxGroup[] getTaxGroupPerInvoiceLineType(ArrayList[] allowedTaxGroups, long customerID, long customerCountryID) throws ServerArchipelException
    {
        // Passes false for onlyCustomerTax, so when no customer-specific tax group exists the
        // country-level group is used.
        return getTaxGroupPerInvoiceLineType(allowedTaxGroups, customerID, customerCountryID, false);
    }
    
    /**
     * Get the tax groups for each invoice line type for the current customer.
     * 
     * @param allowedTaxGroups
     * @param customerID
     * @param customerCountryID ID of the requested country. When -1, the taxable country is used
     * @param onlyCustomerTax
     * @return
     * @throws ServerArchipelException 
     */
    protected TaxGroup[] getTaxGroupPerInvoiceLineType(ArrayList[] allowedTaxGroups, long customerID, long customerCountryID, boolean onlyCustomerTax) throws ServerArchipelException
    {
        // Indexed by invoice line type number. Slot 0 is never filled, and slots 1 to 34 are
        // filled or set to null below.
        TaxGroup taxGroups[] = new TaxGroup[35];
        
        //for "us_taxing" get the tax group per "invoice line type" and "tax type"
        if(taxDefinition.equals("US"))
        {
            // In the US branch a line type gets a tax group only when it is defined for the plant,
            // has a tax type other than 0, and the caller passed allowed tax groups.
            for(int i = 1; i<= 34; i++)
            {
                if(this.isInvoiceLineTypeDefined(i) && //the invoice line type is defined
                        invoiceLineTypes[i].getTaxType() != 0 && //the invoice line type has a tax applicable
                        allowedTaxGroups != null) //a list of allowed taxes is passed 
                {
                    // Takes the group related to the line type for the given country, or for the
                    // taxable country when customerCountryID is -1. In that case taxableCountry
                    // must be loaded.
                    taxGroups[i] = pdTaxGroup.getRelatedTaxGroup(4, invoiceLineTypes[i].getID(), customerCountryID != -1 ? customerCountryID : taxableCountry.getID());
                    
                    //if the tax is not contained in the allowed tax groups then set it as null (tax exemption for this invoice line)
                    if(allowedTaxGroups[(int)invoiceLineTypes[i].getID()] == null || !allowedTaxGroups[(int)invoiceLineTypes[i].getID()].contains(taxGroups[i])) {
                        // allowedTaxGroups is indexed by invoice line type ID, while taxGroups is
                        // indexed by type number. A missing allowed list, or one without this
                        // group, leaves the line untaxed.
                        taxGroups[i] = null;
                    }
                }
                else {
                    taxGroups[i] = null;
                }
            }
        }
        
        else //any other tax definition
        {
            for(int i = 1; i<= 34; i++)
            {
                // For every other tax definition, getApplicableTaxGroup prefers a
                // customer-specific group, then the group of the taxable country (-1 when none is
                // loaded), with tax type 0 and no date.
                if(this.isInvoiceLineTypeDefined(i)) {
                    taxGroups[i] = getApplicableTaxGroup(4, invoiceLineTypes[i].getID(), 
                            taxableCountry != null ? taxableCountry.getID() : -1, customerID, 0, null, onlyCustomerTax);
                }
                else {
                    taxGroups[i] = null;
                }
            }
        }
        return taxGroups;
    }
    
    /**
     * Check if rent should be billed at the time given (check if the week/date falls under temporary stop)
     * and active flag
     * 
     * @param sdl
     * @param date
     * @param checkDeliveryScheme
     * @return
     */
    protected boolean shouldBillRentFromSDL(StandardDeliveryLine sdl, Date date, boolean checkDeliveryScheme)
    {
        // Passes false for checkSeason, so the line's season weeks are ignored.
        return shouldBillRentFromSDL(sdl, date, checkDeliveryScheme, false);
    }
    
    /**
     * Check if rent should be billed at the time given (check if the week/date falls under temporary stop)
     * and active flag
     * @param sdl
     * @param date
     * @param checkDeliveryScheme
     * @param checkSeason
     * @return
     */
    protected boolean shouldBillRentFromSDL(StandardDeliveryLine sdl, Date date, boolean checkDeliveryScheme, boolean checkSeason)
    {
        // Lines inactive on the date pass only when invoiceInactiveCPLProducts is non-zero.
        if(!sdl.isActive(date) && invoiceInactiveCPLProducts == 0) {
            return false;
        }

        //bill the line only when its delivery scheme is active
        if(checkDeliveryScheme && (sdl.getDeliveryScheme() == null || !DeliverySchemeProcedures.isDeliverySchemeActive(sdl.getDeliveryScheme(), date))) {            
            // With checkDeliveryScheme, a line without a delivery scheme is never billed.
            return false;
        }
        
        //check to see if there is a temporary week stop for the week
        TemporaryDeliveryStop tdsWeek = sdl.getWeekStop(date);
        // The week, year-week and date stops are checked in turn, and any one that stops rent
        // makes the line unbilled. A stop found without its rent flag set does not block billing.
        if(tdsWeek != null && tdsWeek.isTempRentStopWeek()) {
            return false;
        }
        
        //check to see if there is a temporary year week stop for the date
        TemporaryDeliveryStop tdsYearWeek = sdl.getYearWeekStop(date);
        if(tdsYearWeek != null && tdsYearWeek.isTempRentStopYearWeek()) {
            return false;
        }
        //check to see if there is a temporary date stop for the date
        TemporaryDeliveryStop tdsDateStop = sdl.getDateStop(date);
        if(tdsDateStop != null && tdsDateStop.isTempStopRentForDate()) {
            return false;
        }
        
        //if season is defined then just check if the date falls in the season
        if(checkSeason && sdl.getSeason() != null)
        {
            // Only the week number of the date is compared, not its year. A season that exists but
            // has no weeks blocks billing, just as a date outside the season does.
            if(sdl.getSeason().getAllWeeks() != null && sdl.getSeason().getAllWeeks().size() != 0) 
            {
                int week = ABSUtil.getWeekNumber(date);
                Iterator it = sdl.getSeason().getAllWeeks().iterator();
                SeasonWeek sw = null;
                while(it.hasNext()) 
                {
                    sw = (SeasonWeek)it.next();
                    if(sw.getWeekNumber() == week) {
                        return true;
                    }
                }
                //it's not in the season
                return false;
            }
            //season not defined for the standard delivery line
            else {
                return false;
            }
        }
        // Without a season check, or when the line has no season, reaching this point means rent
        // is billed.
        return true;
    }
    
    /**
     * Check if the plant of the current business unit has the underuse module
     * @return
     */
    public boolean hasUnderUseModule() {        
        // Queried again on every call instead of reusing the hasUnderUse field; a failed lookup is
        // logged and gives false.
        boolean hasUnderuse = false;
        try {
            hasUnderuse = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),"UNDERUSE");
        } catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return hasUnderuse;
    }  
    
    /**
     * Based on product list per customer build a list of products that should be added to get washes 
     * on a packet (couple of shirts under the same reference) or just a normal product with washes pack
     * 
     * @param plpcLines list of products(products lists per customer) taken in consideration for invoice @see shouldInvoice
     * @param deliveryNotes used to check what groups of products are delivered in this invoice process(cut/label plant)
     * @param skipLines should the delivery note lines of products that are not invoiced be removed
     * @throws ServerArchipelException 
     */
    protected void prepareDeliveryNoteLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, ArrayList plpcLines, ArrayList deliveryNotes, boolean skipLines) throws ServerArchipelException
    {
        // An empty product list or an empty note list leaves the notes unchanged.
        if(plpcLines == null || plpcLines.size() == 0) {
            return;
        }
        if(deliveryNotes == null || deliveryNotes.size() == 0) {
            return;
        }
        Iterator it = plpcLines.iterator();
        
        // Refreshes the shared hasUnderUse field, which the shouldInvoice checks here and in
        // getDummyPLPC then read.
        hasUnderUse = hasUnderUseModule();
        
        while(it.hasNext()) 
        {
            ProductListPerCustomer plpc = (ProductListPerCustomer)it.next();
            // The entry counts as invoiced when any one of three shouldInvoice calls agrees:
            // method 2 with the washing-charge flags, method 5, or method 1 with argument -1.
            if(plpc.shouldInvoice(2, 0, hasUnderUse, ssCogEnabled, ssChargeWashChangesWeek) ||
                    plpc.shouldInvoice(5, 0) ||
                    plpc.shouldInvoice(1, -1)) 
            {
                // Only wash-pack modes 2 and 3 expand packs; any other invoiced entry is left as
                // it is.
                if(plpc.getChargeWashesPack() != 2 && plpc.getChargeWashesPack() != 3) {
                    continue;
                }
                                
                // Written only when DEBUG_LEVEL is at least 2.
                showDebugMessage(proxyPL, logProcessing, 2, "PREPARE " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode());
                //check the prod code and size on all the packing notes 
                Iterator itDN =  deliveryNotes.iterator();
                while(itDN.hasNext())
                {
                    // A note marked free of charge, or delivered on a date when the entry is not
                    // active, is not expanded for this entry.
                    PackingNote packingNote = (PackingNote)itDN.next();
                    //if there is a free of charge for the delivery note ignore this
                    //if the product list is not active between the delivered dates
                    if(packingNote.getFreeOfChargeReason() != null || !plpc.isActive(packingNote.getDeliveryDate())) {
                        continue;
                    }
                    if(packingNote.getAllPackingNoteLines() != null) 
                    {
                        Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
                        // New lines are collected and appended after the iteration, because adding
                        // to the list while its iterator is open would break the iteration.
                        ArrayList linesToAdd = new ArrayList();
                        while(itLines.hasNext())
                        {
                            PackingNoteLine pnLine = (PackingNoteLine)itLines.next();
                            // Every line that is looked at is flagged with 'X', whether or not it
                            // matches the entry.
                            pnLine.setDbFlag('X');
                            //if the product for this DN line is PACK then create process the packcontents 
                            if(pnLine.getProduct().isPack() && pnLine.getProduct().getAllPackContents() != null &&
                                    plpc.getProduct().getID() == pnLine.getProduct().getID() && //product code match
                                    (plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID() || plpc.getSizeDefinition().getCode().equals("*")) && //size match
                                    plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID())//finishing method match
                            {
                                //build Delivery note lines based on the pack contents
                                Iterator itPack = pnLine.getProduct().getAllPackContents().iterator();
                                // A pack line matches when the product is a pack with contents,
                                // the product and finishing method match, and the size matches or
                                // the entry's size code is "*". Each content item then becomes its
                                // own line.
                                while(itPack.hasNext()) 
                                {
                                    PackContents pc = (PackContents)itPack.next();
                                    PackingNoteLine pnl = new PackingNoteLine();
                                    // Keeps the ID of the original pack line on each generated
                                    // line.
                                    pnl.setPnlIdForPACK(pnLine.getID());
                                    pnl.setProduct(pc.getProduct());
                                    pnl.setSizeDefinition(pc.getSizeDefinition());
                                    pnl.setFinishingMethod(pc.getFinishingMethod());
                                    // Content amount times the packs delivered: a pack of 3 shirts
                                    // delivered 4 times gives a line of 12.
                                    pnl.setDeliveredAmount(pc.getAmount() * pnLine.getDeliveredAmount());
                                    linesToAdd.add(pnl);
                                }
                                // Mode 2 replaces the pack line with its contents. Mode 3 keeps
                                // the pack line and adds the contents beside it.
                                if(plpc.getChargeWashesPack() == 2) {
                                    //delete only in case this is a product that charges for the wash per launder 
                                    itLines.remove();
                                }
                            }
                        }//end while lines
                        if(linesToAdd != null && linesToAdd.size() != 0) {
                            packingNote.getAllPackingNoteLines().addAll(linesToAdd);
                        }
                    }
                }//end while
            }//end true should invoice the plpc
            else if(skipLines)
            {
                // Entries that are not invoiced lose their matching note lines only when skipLines
                // is true; the exact-size match means a "*" size removes nothing.
                showDebugMessage(proxyPL, logProcessing, 2, "SKIP " + plpc.getProduct().getCode() + ", " + plpc.getSizeDefinition().getCode() + ", " + plpc.getFinishingMethod().getCode());
                removeMatchingLines(plpc, deliveryNotes, true);
            }
        }//end while
    }    
    
    /**
     * Remove DN lines that match a given PLPC
     * 
     * @param plpc
     * @param deliveryNotes
     */
    protected void removeMatchingLines(ProductListPerCustomer plpc, ArrayList deliveryNotes, boolean exactMatch)
    {
        // Scans every note and removes, in place through the iterator, each line that matches the
        // entry.
        Iterator it =  deliveryNotes.iterator();
        while(it.hasNext())
        {
            PackingNote packingNote = (PackingNote)it.next();
            if(packingNote.getAllPackingNoteLines() == null) {
                continue;
            }
            Iterator itLines = packingNote.getAllPackingNoteLines().iterator();
            while(itLines.hasNext())
            {
                PackingNoteLine pnLine = (PackingNoteLine)itLines.next();
                // The entry's size may match either the line's own size or the substitute size
                // recorded on the line.
                boolean sizeMatch = plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID() || plpc.getSizeDefinition().getID() == pnLine.getSubstituteSizeID();
                // Without an exact match, a "*" size on the entry matches any line size.
                if(!exactMatch) {
                    sizeMatch = sizeMatch || "*".equals(plpc.getSizeDefinition().getCode());
                }
                // The product may match the line's own product or its substitute; the finishing
                // method must match exactly.
                if((plpc.getProduct().getID() == pnLine.getProduct().getID() || plpc.getProduct().getID() == pnLine.getSubstituteProductID()) && //product code match
                        sizeMatch && //size match
                        plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID())//finishing method match
                {
                    itLines.remove();
                }
            }
        }
    }

    /**
     * Build a dummy product list per customer from the first client delivery note line
     * that matches the requested type of merchandise
     * 
     * @param cDeliveryNoteLines
     * @param customer
     * @param date
     * @param priceLists
     * @param discountLists
     * @param typeOfMerchandise
     * @param customerActivities
     * @return
     * @throws ServerArchipelException 
     */
    protected ProductListPerCustomer getDummyPLPCfromCDN(ArrayList cDeliveryNoteLines, Customer customer, 
            Date date, ArrayList priceLists, ArrayList discountLists, int typeOfMerchandise, 
            ArrayList customerActivities) throws ServerArchipelException
    {
        // Returns the entry built from the first client delivery note line that passes every
        // filter, or null when the list is null or no line qualifies. Lines rejected for an
        // undefined invoice line type are removed from the caller's list.
        if(cDeliveryNoteLines == null) {
            return null;
        }
        ProductListPerCustomer plpc;
        boolean found;
        Iterator it = cDeliveryNoteLines.iterator();
        while(it.hasNext()) 
        {
            ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine)it.next();
            // A fresh entry is built for each line. It is active from the line's delivery date and
            // inactive on the given date.
            plpc = new ProductListPerCustomer();
            plpc.setCustomerID(customer.getID());
            plpc.setBillingMethod(4);
            plpc.setProduct(cdnl.getProduct());
            plpc.setSizeDefinition(cdnl.getSizeDefinition());
            plpc.setFinishingMethod(cdnl.getFinishingMethod());
            plpc.setDateActive(cdnl.getClientDeliveryNote().getDeliveryDate());
            plpc.setDateInactive(date);

            //load product, size and finishing method details from the lists
            loadProductFromList(cdnl.getProduct());
            // These loaders copy cached data into the line's own objects, which the entry shares,
            // so the merchandise type can be read next.
            loadSizeDefinitionFromList(cdnl.getSizeDefinition());
            loadFinishingMethodFromList(cdnl.getFinishingMethod());
            // Lines of another merchandise type stay in the list and are skipped.
            if(plpc.getProduct().getTypeOfMerchandise() != typeOfMerchandise) {
                continue;
            }
            // Merchandise type 3 needs invoice line type 5 and takes price kind 4. Every other
            // type needs invoice line type 26 and takes price and discount kind 1.
            if(plpc.getProduct().getTypeOfMerchandise() == 3)
            {
                if(!isInvoiceLineTypeDefined(5)) 
                {
                    it.remove();
                    continue;
                }
                plpc.setCurrentPrice(4, pdPrices.findPrice(4, priceLists, plpc, date));
            }
            else 
            {
                if(!isInvoiceLineTypeDefined(26)) 
                {
                    it.remove();
                    continue;
                }
                plpc.setCurrentPrice(1, pdPrices.findPrice(1, priceLists, plpc, date));
                plpc.setCurrentDiscount(1, pdPrices.findDiscount(1, discountLists, plpc, date));
            }

            // After pricing, the entry carries billing method 0.
            plpc.setBillingMethod(0);
            // Selects the customer-language description for each part, falling back to the plant
            // language.
            updateStrDescription(plpc.getProduct(), customer.getLanguage());
            updateStrDescription(plpc.getSizeDefinition(), customer.getLanguage());
            updateStrDescription(plpc.getFinishingMethod(), customer.getLanguage());

            found = false;

            //get custom description, if any
            try {
                // A product group per customer with a custom code overrides the group's code and
                // adds the custom description. NoDataFoundException means no override exists.
                ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
                pgpc.setCustomer(customer);
                pgpc.setProductGroup(plpc.getProduct().getProductGroup());
                pdProductGroupPerCustomer.loadInfo(pgpc, false);
                
                //get process BU from customer activities
                if(cdnl.getClientDeliveryNote().getInvoiceBU() != null) {
                    // The process business unit comes from the note's invoice business unit when
                    // it has one, otherwise from the customer's activities for the product. Both
                    // assignments sit inside the try, so they are skipped when no product group
                    // per customer is found.
                    plpc.setProcessBU_ID(cdnl.getClientDeliveryNote().getInvoiceBU().getID());
                }
                else {
                    plpc.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(customer.getID(), plpc.getProduct().getID()));
                }
                if(pgpc.getCustomCode() != null) 
                {
                    plpc.getProduct().getProductGroup().setCode(pgpc.getCustomCode());
                    plpc.getProduct().getProductGroup().addDescription(new DescriptionObject('X', null, pgpc.getCustomDescription()));
                    found = true;
                }
            }
            catch(NoDataFoundException ext) {
                found = false;
            } //catch nodata

            //if nothing found custom description and code of product group per customer
            if(!found) {
                //get standard description for product group
                getProductGroupFromList(plpc.getProduct().getProductGroup());
                // Without a custom code, the standard product group is taken from the cache or the
                // database and its description is chosen by language.
                updateStrDescription(plpc.getProduct().getProductGroup(), customer.getLanguage());
            }
            //check if invoice per activity then if products should be excluded based on the activities selected
            if(hasInvoicePerActivity && customerActivities != null) 
            {
                // Invoicing per activity keeps an entry only when its product group's activity is
                // one of the customer activities passed in.
                pdProductGroup.loadInfo(plpc.getProduct().getProductGroup());
                long activityID = plpc.getProduct().getProductGroup().getActivity().getID();
                Iterator cua = customerActivities.iterator();
                boolean activityToBeInvoiced = false;
                while(cua.hasNext()) 
                {
                    if(activityID == ((CustomerActivities)cua.next()).getActivity().getID()) {
                        activityToBeInvoiced = true;
                        break;
                    }
                }
                if(!activityToBeInvoiced) {
                    // The rejected entry's customer ID becomes -1 and its line is removed from the
                    // list, but the entry is still returned below.
                    plpc.setCustomerID(-1);
                    it.remove();
                }
            }
            return plpc;
        }
        // Reached when the list is empty or every line was skipped or removed.
        return null;
    }
    
    /**
     * Get the dummy product list per customer that will be used to process the 
     * delivery note lines
     * 
     * @param deliveryNotes
     * @param customer
     * @param date
     * @param wPriceLists
     * @param wDiscountLists
     * @param sPriceLists
     * @param directInvoiceAllServices
     * @return
     * @throws ServerArchipelException 
     */
    protected ProductListPerCustomer getDummyPLPC(ArrayList deliveryNotes, Customer customer, 
            Date date, ArrayList wPriceLists, ArrayList wDiscountLists, ArrayList sPriceLists, 
            boolean directInvoiceAllServices) throws ServerArchipelException 
    {
        // Passes null for the dummy list.
        return getDummyPLPC(deliveryNotes, customer, date, wPriceLists, wDiscountLists, sPriceLists, directInvoiceAllServices, null);
    }

   protected IPDCustomerBillingComment pdCustomerBillingComment;
   protected IPDContactPerson 			 pdContactPerson;
   protected IPDContractsPerCustomer pdContractsPerCustomer;
   protected IPDContractCustomer       pdContractCustomer;
   protected IPDProductListPerCustomer pdProductListPerCustomer;

   protected Status                   statusInvoice;



   protected boolean                   directInvoiceAllServices;


   protected ProductListPerCustomer getDummyPLPC(ArrayList deliveryNotes, Customer customer, Date date, ArrayList wPriceLists, ArrayList wDiscountLists, ArrayList sPriceLists, boolean directInvoiceAllServices, ArrayList plpclistdummy) throws ServerArchipelException{

       // Returns the entry built from the first note line that survives the filters, or null.
       // Free-of-charge notes and notes without lines are skipped, and rejected lines are removed
       // from their note.
       if (deliveryNotes == null)
           return null;

       PackingNote packingNote;

       for (Iterator it = deliveryNotes.iterator() ; it.hasNext() ;) {

           packingNote = (PackingNote)it.next();

           if (packingNote.getAllPackingNoteLines() != null && packingNote.getFreeOfChargeReason() == null) {

               for (Iterator itLines = packingNote.getAllPackingNoteLines().iterator() ; itLines.hasNext() ;) {

                   PackingNoteLine pnLine = (PackingNoteLine)itLines.next();
                   // Same construction as in getDummyPLPCfromCDN, but based on a packing note line
                   // and priced from the washing or sales lists that were passed in.
                   ProductListPerCustomer plpc = new ProductListPerCustomer();
                   plpc.setCustomerID(customer.getID());
                   plpc.setBillingMethod(4);
                   plpc.setProduct(pnLine.getProduct());
                   plpc.setSizeDefinition(pnLine.getSizeDefinition());
                   plpc.setFinishingMethod(pnLine.getFinishingMethod());
                   // Result of the existence check for a real product-list entry. The code below
                   // treats 1 and 2 as existing and 0 as absent.
                   int isPLPC = 0;
                   // With directInvoiceAllServices the existence check runs with two extra true
                   // flags.
                   if(directInvoiceAllServices)
                	   isPLPC = pdProductListPerCustomer.existsProductListPerCustomer(plpc, true, true);
                   else
                	   isPLPC = pdProductListPerCustomer.existsProductListPerCustomer(plpc);

                    loadProductFromList(plpc.getProduct());
                    loadSizeDefinitionFromList(plpc.getSizeDefinition());
                    loadFinishingMethodFromList(plpc.getFinishingMethod());
                   // Merchandise type 3 needs invoice line type 5 and is priced from the sales
                   // lists. Other types need invoice line type 2 and are priced from the washing
                   // lists.
                   if (plpc.getProduct().getTypeOfMerchandise() == 3) {
                       if(!isInvoiceLineTypeDefined(5)) {

                           // The line's ID is dropped from the note's ID list as well as from its
                           // line list, so the two lists stay consistent.
                           packingNote.getPackingNoteLinesIds().remove(new Long(pnLine.getID()));
                           itLines.remove();
                           continue;
                       }
                       plpc.setCurrentPrice(4, pdPrices.findPrice(4, sPriceLists, plpc, date));
                   } else {
                       if(!isInvoiceLineTypeDefined(2)) {

                           packingNote.getPackingNoteLinesIds().remove(new Long(pnLine.getID()));
                           itLines.remove();
                           continue;
                       }
                      // When a real entry exists, its line is dropped if it is not invoiced for
                      // washes under method 2, or if it is invoiced under method 5. Only the line
                      // list is changed here.
                      if ((isPLPC == 2 || isPLPC == 1)  && (!plpc.shouldInvoice(2, 0, this.hasUnderUse, ssCogEnabled, ssChargeWashChangesWeek)
                               || plpc.shouldInvoice(5, 0))
                           ) {
                           itLines.remove();
                           continue;
                      }

                       // For a product without a real entry, the LLG company flag clears the
                       // charge-washes-only-for-COG setting before pricing.
                       if (isPLPC==0 && forCompanyLLG) {
                           plpc.setChargeWashesOnlyForCOG(0);
                       }
                       // Price and discount kind 1 are looked up for the delivery on the given
                       // date.
                       plpc.setCurrentPrice(1, pdPrices.findPrice(1, wPriceLists, plpc, date));
                       plpc.setCurrentDiscount(1, pdPrices.findDiscount(1, wDiscountLists, plpc, date));
                   }
                   // As in getDummyPLPCfromCDN, billing method 4 is in place only during the price
                   // lookups.
                   plpc.setBillingMethod(0);
                   updateStrDescription(plpc.getProduct(), customer.getLanguage());
                   updateStrDescription(plpc.getSizeDefinition(), customer.getLanguage());
                   updateStrDescription(plpc.getFinishingMethod(), customer.getLanguage());

                   boolean found=false;
                   try{
                       ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
                       pgpc.setCustomer(customer);
                       pgpc.setProductGroup(plpc.getProduct().getProductGroup());
                       pdProductGroupPerCustomer.loadInfo(pgpc, false);

                       // The process business unit always comes from the customer activities here.
                       // It sits inside the try, so it is skipped when no product group per
                       // customer is found.
                       plpc.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(customer.getID(), plpc.getProduct().getID()));

                       if(pgpc.getCustomCode() != null){
                           plpc.getProduct().getProductGroup().setCode(pgpc.getCustomCode());
                           plpc.getProduct().getProductGroup().addDescription(new DescriptionObject('X', null, pgpc.getCustomDescription()));
                           found=true;
                       }
                   }catch(NoDataFoundException e){
                   }
                   if(!found) {
                       getProductGroupFromList(plpc.getProduct().getProductGroup());
                       updateStrDescription(plpc.getProduct().getProductGroup(), customer.getLanguage());
                   }

               	if (plpclistdummy!=null){

               		for(Iterator itDummy = plpclistdummy.iterator();itDummy.hasNext();){
               			ProductListPerCustomer plpcDumy = (ProductListPerCustomer)itDummy.next();
               			if(plpcDumy.getProduct()!=null && plpc.getProduct()!=null && plpcDumy.getProduct().getID()==plpc.getProduct().getID() && plpcDumy.getSizeDefinition()!=null && plpc.getSizeDefinition()!=null && plpcDumy.getSizeDefinition().getID()==plpc.getSizeDefinition().getID() && plpcDumy.getFinishingMethod()!=null && plpc.getFinishingMethod()!=null && plpcDumy.getFinishingMethod().getID()==plpc.getFinishingMethod().getID()){
            			}
            		}
            	}
            	// Returns as soon as the first line gets this far; later lines and notes are not
            	// visited.
            	return plpc;
               }
           }
       }
       return null;
   }
   /**
    * Passes false for generateRevenueInvoices, which gives document type 1.
    */
   protected InvoiceHeader createInvoiceHeader(Customer customer,
                                               Address address,
                                               InvoiceFrequency invoiceFrequency,
                                               RouteControl routeControl,
                                               RouteStop routeStop,
                                               Stop stop,
                                               BusinessUnit invoiceBU,
                                               int invoiceType,
                                               Date startDate,
                                               Date endDate,
                                               java.sql.Date invoiceDate,
                                               Cluster cluster,
                                               String extraName1,
                                               String extraName2
                                               ) throws ServerArchipelException {
       return createInvoiceHeader(customer, address, invoiceFrequency, routeControl, routeStop, stop, invoiceBU, invoiceType, startDate, endDate, invoiceDate, cluster, extraName1, extraName2, false);
   }

   /**
    * Builds an unsaved header from the customer, debtor, contract, payment terms and billing
    * comment. The invoice number and parent ID hold -999 until the header is stored elsewhere.
    */
   protected InvoiceHeader createInvoiceHeader(Customer customer,
                                               Address address,
                                               InvoiceFrequency invoiceFrequency,
                                               RouteControl routeControl,
                                               RouteStop routeStop,
                                               Stop stop,
                                               BusinessUnit invoiceBU,
                                               int invoiceType,
                                               Date startDate,
                                               Date endDate,
                                               java.sql.Date invoiceDate,
                                               Cluster cluster,
                                               String extraName1,
                                               String extraName2,
                                               boolean generateRevenueInvoices
                                               ) throws ServerArchipelException{

       // move the start date back to the previous garment delivery day
       if(hasModuleCUSTOMERAUDITREPORTS){
           // Only the garment delivery days of type 'B' count. The start date moves back to the
           // 'B' day before it, in the same week or the previous one.
           ArrayList deliveryDaysG = customer.getGarmentDeliveryDays();
           int day = ABSUtil.getABSDayOfWeek(startDate);

           if(deliveryDaysG!=null && deliveryDaysG.size()>0){
               Iterator it =deliveryDaysG.iterator();
               DeliveryDay dd;
               // previousday ends up as the last 'B' day seen before the match. The list is walked
               // in its stored order.
               byte previousday = -1;
               boolean startdateShouldBeChanged = false;
               while(it.hasNext()){
                   dd = (DeliveryDay)it.next();
                   if(dd.getDeliveryType()!='B') continue;
                       // Example: 'B' days 2 and 4 and a start on day 4. Day 2 was seen first, so
                       // the start moves back 4-2 = 2 days, and the flag is cleared.
                       if(dd.getDayNumber()==day){
                           startdateShouldBeChanged = true;
                       if(previousday!=-1){
                           startDate = ABSUtil.getDatePlusDays(startDate, -(day-previousday));
                           startdateShouldBeChanged = false;
                       }
                       continue;
                   }
                   previousday = dd.getDayNumber();
               }
               // Still set only when the start falls on the first 'B' day. Then previousday holds
               // the last 'B' day of the list, or -1 when there is just one.
               if(startdateShouldBeChanged){
                   Date startDateForSetting = null;
                   // With a single 'B' day the start moves back a full week. With days 2 and 4 and
                   // a start on day 2, it moves back 7-4+2 = 5 days, to day 4 of the previous
                   // week.
                   if(previousday==-1)
                       startDateForSetting = ABSUtil.getDatePlusDays(startDate, -7);
                   else
                       startDateForSetting = ABSUtil.getDatePlusDays(startDate, -(7-previousday+day));

                   // The earlier start is used only when the customer's inactive date is on or
                   // after it.
                   if(ABSUtil.compareSQLDates(customer.getDateInactive(), startDateForSetting)>=0)
                       startDate = startDateForSetting;
               }
           }
       }

       // A missing invoice address stops header creation with an error naming the debtor number.
       if(address==null)
           throw new ServerArchipelException(res.getString("Customer1")+" "+customer.getDebtor().getNumber()+" "+res.getString("has_no_invoice_address"));
       // When legal names are not used, the legal names on the debtor and customer objects are
       // overwritten with their plain names. This changes the shared objects, not only the header.
       if(!useLegalNameBillTo)
           customer.getDebtor().setLegalName(customer.getDebtor().getName());
       if(!this.useLegalNameDelTo)
           customer.setLegalName(customer.getName());

       // Billing comment, active contract and, with master account management, the active contract
       // customer are all read for the invoice date.
       CustomerBillingComment  custBillingComment     = this.pdCustomerBillingComment.loadInvoiceComment(customer.getID());
       ContractsPerCustomer    custContract           = this.pdContractsPerCustomer.getActiveContract(customer.getID(), invoiceDate);
       ContractCustomer        custContractMasterAcc  = null;
       if(hasModuleMasterAccountManagement)
           custContractMasterAcc     = pdContractCustomer.getActiveContractCustomer(customer.getID(), invoiceDate);

       InvoiceHeader invoiceHeader = new InvoiceHeader();
       // Revenue invoices get document type 4; all others get 1.
       invoiceHeader.setDocumentType(generateRevenueInvoices?4:1);
       // -999 marks a header that has no invoice number yet. changePaymentTermsDescValues shows it
       // as "[INV-NO]".
       invoiceHeader.setInvoiceNumber(-999L);
       invoiceHeader.setInvoiceDate(invoiceDate);
       invoiceHeader.setInvoiceBusinessUnit(invoiceBU);
       invoiceHeader.setDebtor(customer.getDebtor());
       invoiceHeader.setCustomer(customer);
       invoiceHeader.setHouseNumber(address.getHouseNr());
       invoiceHeader.setHouseNumberExt(address.getHouseNrExt());
       invoiceHeader.setAddress(address);

       invoiceHeader.setInvoiceFrequency(invoiceFrequency);
       // Frequency 0 without direct invoicing of all services leaves the year, month and week
       // fields at 0.
       if (invoiceFrequency.getID() == 0L && !directInvoiceAllServices) {
           invoiceHeader.setStartYear(0);
           invoiceHeader.setEndYear(0);
           invoiceHeader.setStartMonth(0);
           invoiceHeader.setEndMonth(0);
           invoiceHeader.setStartWeek(0);
           invoiceHeader.setEndWeek(0);
       } else if (customer.getInvoiceFrequency().getID() < 100L) {
           invoiceHeader.setStartMonth(0);
           invoiceHeader.setEndMonth(0);
           invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
           invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));
           invoiceHeader.setStartYear(ABSUtil.getYearNumberOfWeek(startDate));
           invoiceHeader.setEndYear(ABSUtil.getYearNumberOfWeek(endDate));
        }else if (isCustomerBNL
        		   && customer.getInvoiceFrequency().getID() >= 110L
        		   && customer.getInvoiceFrequency().getID() <= 170L
                   && customer.getInvoiceFrequency().getID() != 115L
                   && !isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())
                   && (customer.getRentPeriod() == 1 || customer.getRentPeriod() == 2)) {
               // For the BNL company, frequencies 110 to 170 except 115, outside the monthly-price
               // set and with rent period 1 or 2, fill both week and month fields.
               invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
               invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));
               invoiceHeader.setStartMonth(ABSUtil.getMonthNumber(startDate));
               invoiceHeader.setEndMonth(ABSUtil.getMonthNumber(endDate));
               invoiceHeader.setStartYear(ABSUtil.getYearNumberOfMonth(startDate));
               invoiceHeader.setEndYear(ABSUtil.getYearNumberOfMonth(endDate));
        }else{
            // All remaining frequencies fill month and month-year fields and zero the weeks.
            invoiceHeader.setStartWeek(0);
            invoiceHeader.setEndWeek(0);
            invoiceHeader.setStartMonth(ABSUtil.getMonthNumber(startDate));
            invoiceHeader.setEndMonth(ABSUtil.getMonthNumber(endDate));
            invoiceHeader.setStartYear(ABSUtil.getYearNumberOfMonth(startDate));
            invoiceHeader.setEndYear(ABSUtil.getYearNumberOfMonth(endDate));
        }

       invoiceHeader.setRouteControl(routeControl);
       invoiceHeader.setRouteStop(routeStop);
       invoiceHeader.setStop(stop);

       // The invoice contact belongs to the debtor when the customer sends invoices to target 1,
       // and to the customer otherwise.
       invoiceHeader.setContactPerson(this.pdContactPerson.getInvoiceContactPerson(customer.getSendInvoiceTo()==1?customer.getDebtor().getID():customer.getID()));
       invoiceHeader.setEmailStatus(0);
       invoiceHeader.setInvoiceType(invoiceType);
       // The original and the real collection type both start as the customer's payment method.
       invoiceHeader.setOriginalCollectionType(customer.getPaymentMethod());
       invoiceHeader.setRealCollectionType(customer.getPaymentMethod());
       invoiceHeader.setStatus(statusInvoice);
       invoiceHeader.setAdjustmentReason(null);

       invoiceHeader.setTotalMinusAdjustment(0);
       invoiceHeader.setTotalPlusAdjustment(0);
       invoiceHeader.setExported(false);

       invoiceHeader.setCurrency(customer.getCurrency());

       // The comment is copied only when the invoice date lies within its start and end dates,
       // both inclusive.
       if(custBillingComment!=null
          && ABSUtil.compareSQLDates(custBillingComment.getStartDate(), invoiceHeader.getInvoiceDate()) <= 0
          && ABSUtil.compareSQLDates(custBillingComment.getEndDate(), invoiceHeader.getInvoiceDate()) >= 0)
       	   invoiceHeader.setInvoiceComments(custBillingComment.getDescription());
       else
           invoiceHeader.setInvoiceComments(null);

       // With the EXPORTINVOICESSMG module, frequencies 0 and 5 get today's system date as the
       // external print date; every other header gets null.
       if (hasExportInvoicesSMG && invoiceFrequency != null && (invoiceFrequency.getID() == 0L || invoiceFrequency.getID() == 5L)) {
           invoiceHeader.setExternalPrintDate(new java.sql.Date(System.currentTimeMillis()));
       } else {
           invoiceHeader.setExternalPrintDate(null);
       }

       // Master-account customers with contract usage 1 take their purchase order and contract
       // data from the contract customer. Everyone else uses the customer's active contract.
       if(hasModuleMasterAccountManagement && customer.getContractUsage() == 1){

           if(custContractMasterAcc !=null){
               invoiceHeader.setPurchaseOrder(custContractMasterAcc.getPurchaseOrder());
               invoiceHeader.setContractCode(custContractMasterAcc.getCode());
               invoiceHeader.setContractStartDate(custContractMasterAcc.getStartDate());
               if(custContract != null){
                   // When both contracts exist, the end date is the earlier of the master
                   // contract's end and the customer contract's inactive date.
                   invoiceHeader.setContractEndDate((ABSUtil.compareSQLDates(custContractMasterAcc.getEndDate(), custContract.getDateInactive())<=0) ? custContractMasterAcc.getEndDate() : custContract.getDateInactive());
               }else{
                   invoiceHeader.setContractEndDate(custContractMasterAcc.getEndDate());
               }
           }else{
               invoiceHeader.setPurchaseOrder(null);
               invoiceHeader.setContractCode(null);
               invoiceHeader.setContractStartDate(null);
               invoiceHeader.setContractEndDate(null);
           }
       }else{
           if(custContract != null){
               invoiceHeader.setContractCode(custContract.getCode());
               invoiceHeader.setContractStartDate(custContract.getDateActive());
               invoiceHeader.setContractEndDate(custContract.getDateInactive());
               invoiceHeader.setPurchaseOrder(custContract.getPurchaseOrder());
           }else{
               invoiceHeader.setPurchaseOrder(null);
               invoiceHeader.setContractCode(null);
               invoiceHeader.setContractStartDate(null);
               invoiceHeader.setContractEndDate(null);
           }
       }
       // The credit squeeze percentage is used when it is above 0; otherwise the payment discount
       // of the debtor's terms is used.
       if(customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc() > 0)
           invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc());
       else
           invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
       invoiceHeader.setConvertedFromLegacy(false);

       // Only a missing cluster is filled in, and only when FILLCLUSTER is set. An explicit
       // cluster always wins.
       if(fillCluster && cluster == null)
           invoiceHeader.setCluster(clusterSelection == 1?customer.getInvoiceCluster():customer.getDebtor().getInvoiceCluster());
       else
           invoiceHeader.setCluster(cluster);

       invoiceHeader.setStartDate(startDate);

       invoiceHeader.setEndDate(endDate);

       invoiceHeader.setExtraName1(extraName1);
       invoiceHeader.setExtraName2(extraName2);

       // -999 marks a header with no parent invoice yet.
       invoiceHeader.setParentInvoiceHeaderID(-999L);

       invoiceHeader.setPaymentDiscountDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays());
       invoiceHeader.setNetPaymentDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays());
       // Placeholders in the session-language terms text are filled from this header. See
       // changePaymentTermsDescValues.
       if(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage())!=null)
           invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage()).toString(),invoiceHeader));
           else
           invoiceHeader.setPaymentTermsDescription("");


       invoiceHeader.setPaymentDiscount(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
       invoiceHeader.setDiscountdays2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays2());
       invoiceHeader.setPaymentDiscount2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount2());

       invoiceHeader.setDeliveryAddress(customer.getVisitAddress());

       // US taxing adds the customer's state, city and county tax authorities as an extra header
       // part.
       if("US".equals(taxDefinition)){
           InvoiceHeaderUS invoiceHeaderUS = new InvoiceHeaderUS();
           invoiceHeaderUS.setTaxStates(customer.getStates());
           invoiceHeaderUS.setTaxCity(customer.getCityTaxAuthority());
           invoiceHeaderUS.setTaxCounty(customer.getCountyTaxAuthority());
           invoiceHeader.setInvoiceHeaderUS(invoiceHeaderUS);
       }


   //setting payment due date for invoice header
       Date referenceDate = invoiceHeader.getInvoiceDate();
       // The due date starts from the invoice date and depends on the term type. Examples below
       // assume 30 net days.
       int netPaymentMonths = customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getNetPaymentMonths();
       int paymentTermsType = customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentTermType();
       if (invoiceHeader.getDocumentType() == 2 && invoiceHeader.getPreBilledAmount() < 0) {
            invoiceHeader.setPaymentTermsDueDate(referenceDate);
       } else if (paymentTermsType == 0 || invoiceHeader.getPayThisAmount() < 0) {
        // Term type 0, or a negative pay-this amount, makes the invoice date the due date.
        invoiceHeader.setPaymentTermsDueDate(referenceDate);
       }else {
           // Type 1 gives invoice date + 30 days. Type 2 gives the last day of the invoice month +
           // 30. Type 3 adds the net months first, then 30 days. Type 5 takes the end of the month
           // that contains invoice date + 30.
           if (paymentTermsType == 1) {
               // invoice + number of days = due date
               invoiceHeader.setPaymentTermsDueDate(ABSUtil.getDatePlusDays(referenceDate, invoiceHeader.getNetPaymentDays()));

           } else if (paymentTermsType == 2 ) {
               // Last day of the invoice month + number of days = due date
               invoiceHeader.setPaymentTermsDueDate(ABSUtil.getDatePlusDays(ABSUtil.getDateLastDayOfMonth(referenceDate), invoiceHeader.getNetPaymentDays()));

           }else if (paymentTermsType == 3) {
               // invoice + number of months + number of days = due date
               invoiceHeader.setPaymentTermsDueDate(ABSUtil.getDatePlusDays(ABSUtil.getDatePlusMonths(referenceDate, netPaymentMonths), invoiceHeader.getNetPaymentDays()));

           } else if (paymentTermsType == 5) {
               // Last day of the month of (invoice + number of days) = due date
               Date paymentTermsDueDate = ABSUtil.getDateLastDayOfMonth(ABSUtil.getDatePlusDays(referenceDate, invoiceHeader.getNetPaymentDays()));
               // Any other type takes the invoice month's last day, adds the net months, moves to
               // that month's last day and then adds 30 days.
               invoiceHeader.setPaymentTermsDueDate(paymentTermsDueDate);

           } else {
               // Last day of the month that is number of months after the invoice month + number of days = due date
               invoiceHeader.setPaymentTermsDueDate(ABSUtil.getDatePlusDays(ABSUtil.getDateLastDayOfMonth(ABSUtil.getDatePlusMonths(ABSUtil.getDateLastDayOfMonth(referenceDate), netPaymentMonths)), invoiceHeader.getNetPaymentDays()));
           }
       }

       // Invoice type 7 marks the header as containing a residential service.
       if(invoiceType==7) invoiceHeader.setContainResidentialService(1);

       invoiceHeader.setSendInvoiceBy(customer.getDebtor().getCustomerBillingInfo().getSendInvoiceBy());

       return invoiceHeader;
   }

	protected IPDClientDeliveryNote pdClientDeliveryNote;
	protected IPDDeliveryPoint pdDeliveryPoint;




    
	/**
	 * Builds an unsaved header for a client, with document type 5 for revenue invoices and 3
	 * otherwise. Payment terms and credit limit come from the client's invoice category where it
	 * has them, and fall back to the debtor's.
	 */
	protected InvoiceHeader createClientInvoiceHeader (   
			Customer customer,
			Address address,
			InvoiceFrequency invoiceFrequency,
			BusinessUnit invoiceBU,
			int invoiceType,
			Date startDate, 
			Date endDate, 
			Date invoiceDate,
			String extraName1, 
			String extraName2,
			ClientContactPerson clientContactPerson,  
			Client client,
			Cluster cluster,
			boolean generateRevenueInvoices,
			int clientInvoiceType) throws ServerArchipelException  {

		// As in createInvoiceHeader, the legal names on the shared customer and debtor objects are
		// overwritten when legal names are not used.
		if (!useLegalNameBillTo) 
			customer.getDebtor().setLegalName(customer.getDebtor().getName());
		if (!useLegalNameDelTo)
			customer.setLegalName(customer.getName());

		CustomerBillingComment custBillingComment = pdCustomerBillingComment.loadInvoiceComment(customer.getID()); 

		ContractsPerCustomer custContract = pdContractsPerCustomer.getActiveContract(customer.getID(), invoiceDate);

		InvoiceHeader invoiceHeader = new InvoiceHeader();

		// Revenue invoices get 5; all others get 3.
		invoiceHeader.setDocumentType(generateRevenueInvoices ? 5 : 3);
		invoiceHeader.setInvoiceNumber(-999);
		invoiceHeader.setInvoiceDate(invoiceDate);
		invoiceHeader.setInvoiceBusinessUnit(invoiceBU);

		invoiceHeader.setDebtor(customer.getDebtor());
		invoiceHeader.setCustomer(customer);

		// The house number is always 0 here, and fillClientInvoiceHeaderInfo also clears it on the
		// final address.
		invoiceHeader.setHouseNumber(0);
		invoiceHeader.setHouseNumberExt(address.getHouseNrExt());
		invoiceHeader.setAddress(address);

		invoiceHeader.setInvoiceFrequency(invoiceFrequency);

		// The period fields follow the same frequency rules as in createInvoiceHeader, again
		// testing the customer's own frequency after the first case.
		if (invoiceFrequency.getID() == 0 && !directInvoiceAllServices) {
			invoiceHeader.setStartYear(0);
			invoiceHeader.setEndYear(0);

			invoiceHeader.setStartMonth(0);
			invoiceHeader.setEndMonth(0);

			invoiceHeader.setStartWeek(0);
			invoiceHeader.setEndWeek(0);
		} else if (customer.getInvoiceFrequency().getID() < 100) {
			invoiceHeader.setStartMonth(0);
			invoiceHeader.setEndMonth(0);

			invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
			invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));

			invoiceHeader.setStartYear(ABSUtil.getYearNumberOfWeek(startDate));
			invoiceHeader.setEndYear(ABSUtil.getYearNumberOfWeek(endDate));

		} else if (isCustomerBNL && customer.getInvoiceFrequency().getID() >= 110 && customer.getInvoiceFrequency().getID() <= 170 && customer.getInvoiceFrequency().getID() != 115 &&
				!isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && (customer.getRentPeriod() == 1 || customer.getRentPeriod() == 2)) {
			
			invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
			invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));
			
			invoiceHeader.setStartMonth(ABSUtil.getMonthNumber(startDate));
			invoiceHeader.setEndMonth(ABSUtil.getMonthNumber(endDate));
			
			invoiceHeader.setStartYear(ABSUtil.getYearNumberOfMonth(startDate));
			invoiceHeader.setEndYear(ABSUtil.getYearNumberOfMonth(endDate));
			
		} else {
			invoiceHeader.setStartWeek(0);
			invoiceHeader.setEndWeek(0);

			invoiceHeader.setStartMonth(ABSUtil.getMonthNumber(startDate));
			invoiceHeader.setEndMonth(ABSUtil.getMonthNumber(endDate));

			invoiceHeader.setStartYear(ABSUtil.getYearNumberOfMonth(startDate));
			invoiceHeader.setEndYear(ABSUtil.getYearNumberOfMonth(endDate));
		}

		// Client invoices never carry route control, route stop or stop.
		invoiceHeader.setRouteControl(null);
		invoiceHeader.setRouteStop(null);
		invoiceHeader.setStop(null);

		ContactPerson dummyContactPerson = null;
		// The client's contact is copied into a new ContactPerson with name, e-mail and phone
		// only. Without one the header has no contact.
		if (clientContactPerson != null)
		{
			dummyContactPerson = new ContactPerson();	
			dummyContactPerson.setName(clientContactPerson.getName());
			dummyContactPerson.setEMail(clientContactPerson.getEmail());
			dummyContactPerson.setPhone((clientContactPerson.getPhone()));
		}
		invoiceHeader.setContactPerson(dummyContactPerson);

		invoiceHeader.setEmailStatus(0);

		invoiceHeader.setInvoiceType(invoiceType);

		// Collection types come from the client's payment type, not the customer's payment method.
		invoiceHeader.setOriginalCollectionType(client.getBillingInfo().getPaymentType());
		invoiceHeader.setRealCollectionType(client.getBillingInfo().getPaymentType());

		invoiceHeader.setStatus(statusInvoice);
		invoiceHeader.setAdjustmentReason(null);
		invoiceHeader.setTotalMinusAdjustment(0);
		invoiceHeader.setTotalPlusAdjustment(0);

		invoiceHeader.setExported(false);
		invoiceHeader.setCurrency(customer.getCurrency());
		
		// The comment is used only when the invoice date lies within its start and end dates, both
		// inclusive.
		if (custBillingComment != null && 
				ABSUtil.compareSQLDates(custBillingComment.getStartDate(), invoiceHeader.getInvoiceDate()) <= 0 && 
				ABSUtil.compareSQLDates(custBillingComment.getEndDate(), invoiceHeader.getInvoiceDate()) >= 0)
			invoiceHeader.setInvoiceComments(custBillingComment.getDescription());
		else invoiceHeader.setInvoiceComments(null);

		if (custContract != null)
		{
			// The contract is tested against today's system date, not the invoice date. An
			// inactive contract clears only the code and leaves the dates unset.
			if (custContract.isActive(new Date(System.currentTimeMillis())))
			{
				invoiceHeader.setContractCode(custContract.getCode());
				invoiceHeader.setContractStartDate(custContract.getDateActive());
				invoiceHeader.setContractEndDate(custContract.getDateInactive());
			}
			else
				invoiceHeader.setContractCode(null);

			// Client invoices never carry a purchase order.
			invoiceHeader.setPurchaseOrder(null);
		}
		else
		{
			invoiceHeader.setPurchaseOrder(null);
			invoiceHeader.setContractCode(null);
		}

		// Precedence: the category's credit squeeze above 0, then the debtor's squeeze above 0,
		// then the category's payment discount when it has terms, then the debtor's payment
		// discount.
		if(client.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc()>0 )
			invoiceHeader.setCreditLimitPerc(client.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc());
		else  if(customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc()>0)
			invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getCreditSqueezePerc());
		else if(client.getBillingInfo().getInvoiceCategory().getPaymentTerms()!=null)
			invoiceHeader.setCreditLimitPerc(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount());
		else invoiceHeader.setCreditLimitPerc(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
		
		invoiceHeader.setConvertedFromLegacy(false);
		// Unlike customer headers, a filled-in cluster always comes from the debtor.
		if(fillCluster && cluster==null)
			invoiceHeader.setCluster(customer.getDebtor().getInvoiceCluster());
		else invoiceHeader.setCluster(cluster);
		invoiceHeader.setStartDate(startDate);
		invoiceHeader.setEndDate(endDate);

		invoiceHeader.setExtraName1(extraName1);
		invoiceHeader.setExtraName2(extraName2);
		// -999 marks a header with no parent invoice yet.
		invoiceHeader.setParentInvoiceHeaderID(-999);

		if(client.getBillingInfo().getInvoiceCategory().getPaymentTerms()!=null)
			invoiceHeader.setPaymentDiscountDays(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays());
		else invoiceHeader.setPaymentDiscountDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays());
		// Net payment days always come from the debtor's terms, even when the category has its own
		// terms.
		invoiceHeader.setNetPaymentDays(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays());

		// Visit address is the default delivery address
		invoiceHeader.setDeliveryAddress(customer.getVisitAddress());


		// Always 1 for client headers.
		invoiceHeader.setContainResidentialService(1);

		// The category's terms supply the term type, description and discounts. Without them the
		// debtor's terms are used.
		if(client.getBillingInfo().getInvoiceCategory().getPaymentTerms()!=null)
		{
			invoiceHeader.setPaymentTermsType(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentTermType());

			if (client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDescription(session.getCurrentLanguage()) !=null)			
				invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDescription(session.getCurrentLanguage()).toString(), invoiceHeader));
			else invoiceHeader.setPaymentTermsDescription("");

			invoiceHeader.setPaymentDiscount(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount());
			invoiceHeader.setDiscountdays2(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays2());
			invoiceHeader.setPaymentDiscount2(client.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount2());
		}
		else {
			invoiceHeader.setPaymentTermsType(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentTermType());

			if (customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage()) != null)
				invoiceHeader.setPaymentTermsDescription(changePaymentTermsDescValues(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDescription(session.getCurrentLanguage()).toString(), invoiceHeader));
			else invoiceHeader.setPaymentTermsDescription("");

			invoiceHeader.setPaymentDiscount(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());
			invoiceHeader.setDiscountdays2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getDiscountDays2());
			invoiceHeader.setPaymentDiscount2(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount2());
		}

		// Payment type of the client, stored beside the collection types set earlier.
		invoiceHeader.setPaymentType(client.getBillingInfo().getPaymentType());


		// The client part records the client, where invoices go and, only for value 1, the client
		// invoice type.
		InvoiceHeaderClient invoiceHeaderClient = new InvoiceHeaderClient();
		invoiceHeaderClient.setClient(client);
		invoiceHeaderClient.setSendInvoiceTo(client.getBillingInfo().getSendInvoiceTo());
		if (clientInvoiceType == 1)
			invoiceHeaderClient.setClientInvoiceType(clientInvoiceType);

		// Residents get client type 0. Private persons get 1 with a delivery point and 2 without.
		// Other client kinds leave the type unset.
		if (client instanceof ClientResident)
			invoiceHeaderClient.setClientType(0);
		else if (client instanceof ClientPrivatePerson)
		{
			if (((ClientPrivatePerson)client).getDeliveryPoint() != null)
				invoiceHeaderClient.setClientType(1);
			else
				invoiceHeaderClient.setClientType(2);
		}

		invoiceHeader.setInvoiceHeaderClient(invoiceHeaderClient);

		invoiceHeader.setSendInvoiceBy(customer.getDebtor().getCustomerBillingInfo().getSendInvoiceBy());

		return invoiceHeader;
	}

	/**
	 * Sets the header's invoice address, delivery address, client name and room number from the
	 * client's latest delivery note, contact person or delivery point. It should run after
	 * createClientInvoiceHeader, whose invoice address it may reuse.
	 */
	protected void fillClientInvoiceHeaderInfo (InvoiceHeader invoiceHeader, ClientDeliveryNote latestClientDeliveryNote, Client client, Customer customer, ClientContactPerson clientContactPerson ) throws ServerArchipelException {
		if (latestClientDeliveryNote != null){
			// The invoice line is saved before the reload and put back afterwards, so loadInfo
			// does not replace it.
			InvoiceLine invLine = latestClientDeliveryNote.getInvoiceLine();
			pdClientDeliveryNote.loadInfo(latestClientDeliveryNote);
			latestClientDeliveryNote.setInvoiceLine(invLine);
		}
		Address address = null;
		Address deliveryAddress = null;
		// A private person without a delivery point, at a customer with client setting 1, is
		// billed at the address written on the latest note.
		if (customer.getCustomerResidentialSettings().getCustomerClients() == 1 && client instanceof ClientPrivatePerson && ((ClientPrivatePerson) client).getDeliveryPoint() == null && latestClientDeliveryNote != null)
		{
			address = new Address();
			address.setStreet(latestClientDeliveryNote.getStreet());
			address.setStreet2(null);
			address.setZipCode(latestClientDeliveryNote.getZipCode()!=null ? latestClientDeliveryNote.getZipCode() : "");
			// An empty or missing zip code or city becomes "-". A null zip code becomes "" first
			// and then "-".
			if (address.getZipCode()  == null || address.getZipCode().trim().equals(""))
				address.setZipCode("-");
			address.setCity(latestClientDeliveryNote.getCity());
			if (address.getCity()  == null || address.getCity().trim().equals(""))
				address.setCity("-");
			address.setState(latestClientDeliveryNote.getState());
			address.setCounty(null);
			
			// No real delivery address: placeholder values
			deliveryAddress = new Address();
			// There is no real delivery address in this case, so placeholder values take its
			// place.
			deliveryAddress.setStreet(null);
			deliveryAddress.setStreet2(null);
			deliveryAddress.setZipCode("-");
			deliveryAddress.setCity("-");
			deliveryAddress.setState(null);
			deliveryAddress.setCounty(null);
			invoiceHeader.setDeliveryAddress(deliveryAddress);
		}
		else if (client.getBillingInfo().getSendInvoiceTo() == 0)
		{
			// Send-to 0 keeps the address already on the header.
			address = invoiceHeader.getAddress();
		}
		else if (client.getBillingInfo().getSendInvoiceTo() == 1 && clientContactPerson != null && clientContactPerson.getAddress() != null)
		{
			// Send-to 1 with an addressed contact bills the contact. A resident at a customer with
			// client setting 0 also gets the delivery point's address as delivery address.
			address = clientContactPerson.getAddress();
			// Delivery address
			DeliveryPoint deliveryPoint = null;
			if (customer.getCustomerResidentialSettings().getCustomerClients() == 0 && client instanceof ClientResident)
				deliveryPoint = ((ClientResident) client).getDepartmentRoom().getDistributionPoint().getDeliveryPoint(); 
			if (deliveryPoint != null) {
				// The delivery point is loaded before its address is read.
				pdDeliveryPoint.load(deliveryPoint);
				deliveryAddress = deliveryPoint.getDeliveryAddress();
			}
			if (deliveryAddress != null) {
				invoiceHeader.setDeliveryAddress(deliveryAddress);
			}
		}                     
		else if (client.getBillingInfo().getSendInvoiceTo() == 2 || 
				client.getBillingInfo().getSendInvoiceTo() == 1 && (clientContactPerson == null || clientContactPerson.getAddress() == null)) 
		{

			// Send-to 2, or send-to 1 without a contact address, bills the delivery point: the
			// room's point for residents at client setting 0, or the private person's own point at
			// client setting 1.
			DeliveryPoint deliveryPoint = null;
			if (customer.getCustomerResidentialSettings().getCustomerClients() == 0 && client instanceof ClientResident)
				deliveryPoint = ((ClientResident) client).getDepartmentRoom().getDistributionPoint().getDeliveryPoint();
			if (customer.getCustomerResidentialSettings().getCustomerClients() == 1 && client instanceof ClientPrivatePerson) 
				deliveryPoint = ((ClientPrivatePerson) client).getDeliveryPoint();

			pdDeliveryPoint.load(deliveryPoint);

			address = deliveryPoint.getDeliveryAddress();

			deliveryAddress = deliveryPoint.getDeliveryAddress();
			if (deliveryAddress != null)
				invoiceHeader.setDeliveryAddress(deliveryAddress);
		} 
		// The house number and its extension are cleared on whichever address object was chosen.
		// This changes the object itself, which may be the contact's or the delivery point's
		// address.
		if (address != null)
		{
			address.setHouseNr(0);
			address.setHouseNrExt(null);
		}
		invoiceHeader.setAddress(address);

		// The latest note's name replaces the name on the client object held by the header.
		if (latestClientDeliveryNote != null)
			invoiceHeader.getInvoiceHeaderClient().getClient().setName(latestClientDeliveryNote.getName());
		// Residents also get their room number on the client part.
		if (client instanceof ClientResident)
			invoiceHeader.getInvoiceHeaderClient().setRoomNumber(((ClientResident) client).getDepartmentRoom().getRoomNumber());

	}
	/**
	 * The three settings helpers read the value for the current plant. On failure they report
	 * through ExceptionHandlerServer.handle and, if it returns, give null, false or 0.
	 */
	protected String getStringSystemSetting(String settingName) throws ServerArchipelException
	{
		try 
		{
			return AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(),settingName);
		} 
		catch (Exception ex)    
		 {
			ExceptionHandlerServer.handle(ex, res.getString("Invoice_Generator"), res.getString("Error_getting") + " " + settingName + " " + res.getString("systemsetting_"), false, true);
			return null;
		}
   	}
	protected boolean getBooleanSystemSetting(String settingName) throws ServerArchipelException
	{
		try 
		{
			return AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),settingName);
		} 
		catch (Exception ex)    
		 {
			ExceptionHandlerServer.handle(ex, res.getString("Invoice_Generator"), res.getString("Error_getting") + " " + settingName + " " + res.getString("systemsetting_"), false, true);
			return false;
		}
   	}
	protected int getIntSystemSetting(String settingName) throws ServerArchipelException
	{
		try 
		{
			return AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), settingName);
		} 
		catch (Exception ex)    
		 {
			ExceptionHandlerServer.handle(ex, res.getString("Invoice_Generator"), res.getString("Error_getting") + " " + settingName + " " + res.getString("systemsetting_"), false, true);
			return 0;
		}
   	}

    /**
     * Log names that createLogFileForInvoice extends with the session's object ID, keeping the
     * plain name as the sub-file name.
     */
    protected String     PROCESSING_FILE_NAME = "GenerateTestInvoices";     //$NON-NLS-1$
    protected String     MISSING_PRICE_FILE_NAME = "MissingPrices";     //$NON-NLS-1$
    protected String     NOT_PROCESSED_FILE_NAME = "NotProcessedNotes";     //$NON-NLS-1$

    /**
     * The mask gives year, month and day, then an underscore and hours and minutes, for example a
     * suffix like 14h05. Minute precision is why the log creators step the mask forward on a
     * clash.
     */
    protected final SimpleDateFormat sdf            = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm"); //$NON-NLS-1$
    /**
     * Static, so the mask clash check covers every instance. The first log created in a given
     * minute keeps it, and later ones move to the following minutes.
     */
    protected static String lastLogMask = ""; //$NON-NLS-1$

    protected IPDCountry                          pdCountry;
    protected IPDInvoiceLineType                  pdInvoiceLineType;
    protected IPDPlantInvoiceLineType             pdPlantInvoiceLineType;
    protected IPDSpecialCharge                    pdSpecialCharge;
    protected IPDStatus                           pdStatus;
    protected DeliverySchemeProcedures            deliverySchemeProcedures;
    protected SQProcessHelper                     sqProcessHelper;
    protected Status                              statusFinalInvoice;
    protected Status                              statusPackingNote;
    protected Status                              statusDelNoteInProgress;
    protected Status                              statusDelNotePrinted;
    protected Status                              statusWNoteInProgress;
    protected Status                              statusWNotePrinted;
    /**
     * Sequence numbers of the plant's invoice line types, indexed like invoiceLineTypes.
     */
    protected int[]                               invoiceLineSequences;    

    /**
     * Fallback language for descriptions, set by initializeGeneralData.
     */
    protected Language plantLanguage;

    boolean freeOfChargeInCplPerDate;
    boolean hasModuleOutScanNoDelivery;
    boolean isCustomerEUT;

    /**
     * Lazily loaded by getDescriptionForInvoiceLineSubtypeBasedOnTypes and keyed by the subtype
     * number as a String.
     */
    protected Hashtable invoiceLineSubtypeDescriptionHS = null;

    protected boolean hasLossForPool;

    /**
     * Returns false, after setting an error on the listener, when the plant has no invoice line
     * types, or when none of types 1 to 4 is defined and a listener was passed. On success it also
     * loads the taxable country.
     */
    protected boolean retrievePlantInvoiceLineTypes(ProxyCallbackProgressListener proxyPL) throws ServerArchipelException
    {
        // Both arrays are indexed by line type number 0 to 34, so a plant line type numbered 35 or
        // higher would not fit.
        invoiceLineTypes = new InvoiceLineType[35];
        invoiceLineSequences = new int[35];

        for (int i = 0; i < invoiceLineTypes.length; i++)
        {
            invoiceLineTypes[i] = null;
            invoiceLineSequences[i] = 0;
        }

        SelectionCriteria sc = new SelectionCriteria();
        // Selects only the line types configured for the current plant.
        sc.addCondition("plant",1,Long.valueOf(session.getCurrentBusinessUnit().getPlant().getID()),9);
        ArrayList plantInvoiceLineTypes = pdPlantInvoiceLineType.getCollection(sc);

        if (plantInvoiceLineTypes != null && plantInvoiceLineTypes.size() != 0)
        {
        	PlantInvoiceLineType pInvLineType;
            Iterator itInvLineTypes = plantInvoiceLineTypes.iterator();

            while (itInvLineTypes.hasNext())
            {
                pInvLineType = (PlantInvoiceLineType) itInvLineTypes.next();
                // For line types that define special charges, the related charges are attached,
                // limited by the query to those that are not fixed amounts.
                if (pInvLineType.getInvoiceLineType().isDefineSpecialCharge())
                {
                    pInvLineType.getInvoiceLineType().setSpecialCharges(pdSpecialCharge.loadRelatedChildren("select INVOICELINETYPECHARGE.INVOICELINETYPE_ID, INVOICELINETYPECHARGE.SPECIALCHARGE_ID, " //$NON-NLS-1$
                        + "        INVOICELINETYPECHARGE.SYSTEMUSER_ID, INVOICELINETYPECHARGE.TIMESTAMP from INVOICELINETYPECHARGE, SPECIALCHARGE " //$NON-NLS-1$
                        + "where INVOICELINETYPECHARGE.INVOICELINETYPE_ID = ? " //$NON-NLS-1$
                        + "    and INVOICELINETYPECHARGE.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID " //$NON-NLS-1$
                        + "    and SPECIALCHARGE.FIXEDAMOUNT = 'N' ",pInvLineType.getInvoiceLineType().getID(),"obvatia.bl.billing.SpecialCharge")); //$NON-NLS-1$ //$NON-NLS-2$
                }

                // A later plant entry with the same type number replaces an earlier one.
                invoiceLineTypes[pInvLineType.getInvoiceLineType().getType()] = pInvLineType.getInvoiceLineType();
                invoiceLineSequences[pInvLineType.getInvoiceLineType().getType()] = pInvLineType.getSequenceNumber();
            }

            // Without a listener this check cannot fail the call, and the method goes on to load
            // the taxable country.
            boolean found = isInvoiceLineTypeDefined(1) ||
                            isInvoiceLineTypeDefined(2) ||
                            isInvoiceLineTypeDefined(3) ||
                            isInvoiceLineTypeDefined(4);
            if (found == false && proxyPL != null)
            {
                proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage1") + " " + res.getString("invoice_line_types")); //$NON-NLS-1$ //$NON-NLS-2$
                return false;
            }

            // Set only on success, so taxableCountry stays as it was whenever this method returns
            // false.
            taxableCountry = pdCountry.getTaxableCountry();
            return true;
        }
        else
        {
            if (proxyPL != null)
                proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage")); //$NON-NLS-1$
            return false;
        }
    }

    /**
     * Reads the array filled by retrievePlantInvoiceLineTypes, so calling it first throws a
     * NullPointerException. A number outside 0 to 34 throws ArrayIndexOutOfBoundsException.
     */
    protected boolean isInvoiceLineTypeDefined(int invoiceLineType)
    {
        if (invoiceLineTypes[invoiceLineType] != null)
            return true;

        return false;
    }

    /**
     * Each status is found by its type and code through a unique index. The header and note
     * methods use these records, and logStatusIDs prints their IDs.
     */
    protected void retrieveStatuses() throws ServerArchipelException
    {
        statusInvoice = new Status();
        statusInvoice.setStatusType("IN"); //$NON-NLS-1$
        statusInvoice.setCode("1"); //$NON-NLS-1$
        pdStatus.loadByUniqueIndex(statusInvoice);

        statusFinalInvoice = new Status();
        statusFinalInvoice.setStatusType("IN"); //$NON-NLS-1$
        statusFinalInvoice.setCode("2"); //$NON-NLS-1$
        pdStatus.loadByUniqueIndex(statusFinalInvoice);

        statusPackingNote = new Status();
        statusPackingNote.setStatusType("PN"); //$NON-NLS-1$
        statusPackingNote.setCode("10"); //$NON-NLS-1$
        pdStatus.loadByUniqueIndex(statusPackingNote);

        statusDelNoteInProgress = new Status();
        statusDelNoteInProgress.setStatusType("PN"); //$NON-NLS-1$
        statusDelNoteInProgress.setCode("20"); //$NON-NLS-1$
        pdStatus.loadByUniqueIndex(statusDelNoteInProgress);

        statusDelNotePrinted = new Status();
        statusDelNotePrinted.setStatusType("PN"); //$NON-NLS-1$
        statusDelNotePrinted.setCode("30"); //$NON-NLS-1$
        pdStatus.loadByUniqueIndex(statusDelNotePrinted);

        statusWNoteInProgress = new Status();
        statusWNoteInProgress.setStatusType("WN"); //$NON-NLS-1$
        statusWNoteInProgress.setCode("20"); //$NON-NLS-1$
        pdStatus.loadByUniqueIndex(statusWNoteInProgress);

        statusWNotePrinted = new Status();
        statusWNotePrinted.setStatusType("WN"); //$NON-NLS-1$
        statusWNotePrinted.setCode("30"); //$NON-NLS-1$
        pdStatus.loadByUniqueIndex(statusWNotePrinted);
    }

    /**
     * Debug output written with priority 5, only when the level is at most DEBUG_LEVEL.
     */
    protected void showDebugMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, int level, String message)
    {
        if (level <= DEBUG_LEVEL)
        {
            StringBuilder builder = new StringBuilder();
            // Indents by one tab per level, so a level-2 message starts with two tabs.
            for (int i = 0 ; i < level ; ++ i)
                ABSUtil.concatenateStringsToStringBuilder(builder, new String[] {"\t"}); //$NON-NLS-1$
            if (proxyPL != null)
                proxyPL.setMessage(builder.toString() + message);
            if (fw != null)
            {
                try
                {
                    // Write failures surface as IOException and are only logged.
                    addToLog(fw, builder.toString() + message, 5);
                }
                catch (IOException ex)
                {
                    ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to")); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Plain message, written with priority 1.
     */
    protected void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message)
    {
        if (proxyPL != null)
            proxyPL.setMessage(message);
        if (fw != null)
        {
            try
            {
                addToLog(fw, message, 1);
            }
            catch (IOException ex)
            {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to")); //$NON-NLS-1$
            }
        }
    }

    /**
     * Error message, written with priority 3 and sent to the listener as an error.
     */
    protected void showErrorMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message)
    {
        if (proxyPL != null)
            proxyPL.setErrorMessage(message);
        if (fw != null)
        {
            try
            {
                addToLog(fw, message, 3);
            }
            catch (IOException ex)
            {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to")); //$NON-NLS-1$
            }
        }
    }

    /**
     * Warning, written with priority 2.
     */
    protected void showWarningMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message)
    {
        if (proxyPL != null)
            proxyPL.setWarningMessage(message);
        if (fw != null)
        {
            try
            {
                addToLog(fw, message, 2);
            }
            catch (IOException ex)
            {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to")); //$NON-NLS-1$
            }
        }
    }

    /**
     * Uses priority -1.
     */
    protected void addToLog(ScheduledProcessLogFile fw, String message) throws IOException
    {
        addToLog(fw, message, -1);
    }

    /**
     * Every message also goes to the logger at INFO level. A ServerArchipelException from the log
     * file is ignored, so only an IOException reaches the caller.
     */
    protected void addToLog(ScheduledProcessLogFile fw, String message, int priority) throws IOException
    {
        if (logger.isInfoEnabled())
            logger.info(message);
        if (fw != null )
        {
            try
            {
                fw.addMessageLinePlusNewLine(message, priority);
            }
            catch (ServerArchipelException e)
            {
            }
        }
    }

    /**
     * Unlike addToLog, a null fw is not checked here, and a log file failure is logged instead of
     * ignored.
     */
    protected void addToLogForInvoiceJob(IScheduledProcessLogFile fw, String message) throws IOException
    {
        if (logger.isInfoEnabled())
            logger.info(message);

        try
        {
            fw.addMessageLinePlusNewLine(message);
        }
        catch (ServerArchipelException e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, ""); //$NON-NLS-1$
        }
    }

    protected void addToLogForInvoiceJob(FileWriter fw, String message) throws IOException
    {
        if (logger.isInfoEnabled())
            logger.info(message);

        // Writes Windows line endings, one message per line.
        fw.write(message + "\r\n"); //$NON-NLS-1$
    }

    /**
     * Prefers the description in the customer's language and falls back to the plant language. The
     * chosen description's language is set to null; when neither exists nothing changes.
     */
    protected void updateStrDescription(PersistentObjectDesc poDesc, Language customerLanguage)
    {
        DescriptionObject dObj = poDesc.getDescription(customerLanguage);
        if (dObj == null)
            dObj = poDesc.getDescription(plantLanguage);
        if (dObj != null)
            dObj.setLanguage(null);
    }

    /**
     * Falls back from the customer language to the plant language, and then to the line type's
     * factory description.
     */
    protected String getInvLineDescription(InvoiceLineType invLineType, Language customerLanguage)
    {
        DescriptionObject dObj = invLineType.getDescription(customerLanguage);
        if (dObj == null)
            dObj = invLineType.getDescription(plantLanguage);
        if (dObj != null)
            return dObj.getDescription();
        else
            return invLineType.getFactoryDescription();
    }

    /**
     * Same fallback as for line types, but ends in an empty string when neither language has a
     * description.
     */
    protected String getInvLineSubTypeDescription(InvoiceLineSubType invLineSubType, Language customerLanguage)
    {
        DescriptionObject dObj = invLineSubType.getDescription(customerLanguage);
        if (dObj == null)
            dObj = invLineSubType.getDescription(plantLanguage);
        if (dObj != null)
            return dObj.getDescription();
        else
            return ""; //$NON-NLS-1$
    }

    /**
     * Puts the log under the INVOICE directory.
     */
    protected synchronized ScheduledProcessLogFile createLogFileForInvoice(String fileName, long absLogProcessJobID)
    {
        return createLogFileForInvoice("INVOICE",fileName,absLogProcessJobID); //$NON-NLS-1$
    }

    protected synchronized ScheduledProcessLogFile createLogFileForInvoice(String directory, String fileName, long absLogProcessJobID)
    {
        // When the current minute's mask matches the last one used, the calendar moves forward one
        // minute at a time. Two logs opened in the same minute therefore carry consecutive minute
        // masks.
        Calendar cal  = Calendar.getInstance();
        String   logMask = sdf.format(cal.getTime());
        while (logMask.equals(lastLogMask))
        {
            cal.add(Calendar.MINUTE,1);
            logMask = sdf.format(cal.getTime());
        }
        lastLogMask = logMask;

        String folder = null;
        // The directory name is appended to the configured log folder as written. Without a
        // configured folder everything goes to "INVOICE".
        if (ABSFolders.getInstance().getLogFolder().length() > 0)
            folder = ABSFolders.getInstance().getLogFolder() + directory;
        else
            folder = "INVOICE"; //$NON-NLS-1$
        String subFileName = null;
        // The three shared names get the session's object ID appended, so concurrent sessions
        // write separate files, while the plain name goes in as the sub-file name.
        if (fileName.equals(PROCESSING_FILE_NAME) || fileName.equals(MISSING_PRICE_FILE_NAME) || fileName.equals(NOT_PROCESSED_FILE_NAME))
        {
            subFileName = fileName;
            fileName += session.getObjectID();
        }
        try
        {
            // A failure to create the file is logged and gives null, so callers must accept a null
            // log.
            return new ScheduledProcessLogFile(fileName, logMask, null, 0, absLogProcessJobID, settingLogDestination, folder, subFileName);
        }
        catch (ServerArchipelException e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, ""); //$NON-NLS-1$
            return null;
        }
    }


    /**
     * Names the file job code, business unit code, start mask and name. A "Summary" file leaves
     * out the business unit. The folder is the job log directory plus job code and mask, so every
     * file of one job run shares a folder.
     */
    protected synchronized ScheduledProcessLogFile createNewLogFileForInvoiceJob(String invoiceJobLogDir, String jobCode, String fileName, String buCode, Timestamp startTimestamp, long absLogProcessJob_ID)
    {
        // The mask comes from the job's start time, not the clock, so every file of the job gets
        // the same mask and there is no uniqueness loop.
        String logMask = sdf.format(startTimestamp);
        if (fileName.equals("Summary")) //$NON-NLS-1$
            fileName = jobCode + "_" + logMask + "_" + fileName; //$NON-NLS-1$ //$NON-NLS-2$
        else
            fileName = jobCode + "_" + buCode + "_" + logMask + "_" + fileName; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

        String folder = null;
        if (ABSFolders.getInstance().getLogFolder().length() > 0)
            folder = invoiceJobLogDir + File.separatorChar + jobCode + "_" + logMask; //$NON-NLS-1$
        else
            folder = "INVOICE"; //$NON-NLS-1$

        try
        {
            return new ScheduledProcessLogFile(fileName, null, absLogProcessJob_ID, settingLogDestination, folder);
        }
        catch (ServerArchipelException e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, ""); //$NON-NLS-1$
            return null;
        }
    }

    /**
     * Puts the file under the INVOICE directory.
     */
    protected synchronized File createLogFile(String fileName)
    {
        return createLogFile("INVOICE",fileName); //$NON-NLS-1$
    }

    /**
     * Same unique-minute mask as createLogFileForInvoice, but the result is a plain File named
     * name_mask.log inside the log folder and directory. The folder is created first.
     */
    protected synchronized File createLogFile(String directory, String fileName)
    {
        Calendar cal     = Calendar.getInstance();
        String   logMask = sdf.format(cal.getTime());
        while (logMask.equals(lastLogMask))
        {
            cal.add(Calendar.MINUTE,1);
            logMask = sdf.format(cal.getTime());
        }
        lastLogMask = logMask;

        fileName = fileName + "_" + logMask + ".log"; //$NON-NLS-1$ //$NON-NLS-2$

        String folder = null;
        if (ABSFolders.getInstance().getLogFolder().length() > 0)
            folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + directory;
        else
            folder = "INVOICE"; //$NON-NLS-1$
        HelperTools.makeFolder(folder);
        return new File(folder, fileName);
    }

    /**
     * Plain-file version of createNewLogFileForInvoiceJob: same names with a .log suffix, and the
     * folder is created before the File is returned.
     */
    protected synchronized File createLogFileForInvoiceJob(String invoiceJobLogDir, String jobCode, String fileName, String buCode, Timestamp startTimestamp)
    {
        String logMask = sdf.format(startTimestamp);
        if (fileName.equals("Summary")) //$NON-NLS-1$
            fileName = jobCode + "_" + logMask + "_" + fileName + ".log"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        else
            fileName = jobCode + "_" + buCode + "_" + logMask + "_" + fileName + ".log"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

        String folder = null;
        if (ABSFolders.getInstance().getLogFolder().length() > 0)
            folder = invoiceJobLogDir + File.separatorChar + jobCode + "_" + logMask; //$NON-NLS-1$
        else
            folder = "INVOICE"; //$NON-NLS-1$

        HelperTools.makeFolder(folder);
        return new File(folder, fileName);
    }

    /**
     * Loads the delegates and flags that the dummy-entry and delivery helpers read: pdPrices,
     * hasInvoicePerActivity and hasLossForPool, among others. Each flag falls back to false on
     * failure.
     */
    protected void initializeDelegates() throws ServerArchipelException
    {
        deliverySchemeProcedures = Main.getBean (DeliverySchemeProcedures.class);
        pdPrices = Main.getBean(PricesPDHelper.class);
        sqProcessHelper = Main.getBean (SQProcessHelper.class);

        try
        {
            hasInvoicePerActivity = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "INVOICEPERACTIVITY"); //$NON-NLS-1$
        }
        catch (Exception e)
        {
            hasInvoicePerActivity = false;
        }

        try
        {
            freeOfChargeInCplPerDate = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "FREEOFCHARGEINCPLPERDATE"); //$NON-NLS-1$
        }
        catch (Exception e)
        {
            freeOfChargeInCplPerDate = false;
        }

        try
        {
            hasModuleOutScanNoDelivery = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "OUTSCANNODELIVERY"); //$NON-NLS-1$
        }
        catch (Exception e)
        {
            hasModuleOutScanNoDelivery = false;
        }

        try
        {
            // A null database code throws here and lands in the catch, which gives false.
            isCustomerEUT = AppServer.getInstance().getDatabaseCode().equals("EUT"); //$NON-NLS-1$
        }
        catch (Exception e)
        {
            isCustomerEUT = false;
        }

        try
        {
            hasLossForPool = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "LOSSFORPOOL"); //$NON-NLS-1$
        }
        catch (Exception e)
        {
            hasLossForPool = false;
        }
    }

    /**
     * Loaded once and then reused. A failed load leaves the cache null, so the next call tries
     * again and getInfoForInsurance reports an unknown insurance.
     */
    private Hashtable getDescriptionForInvoiceLineSubtypeBasedOnTypes()
    {
        if (invoiceLineSubtypeDescriptionHS != null)
            return invoiceLineSubtypeDescriptionHS;

        try
        {
            // Keyed by subtype number as a String, which is how getInfoForInsurance looks entries
            // up.
            invoiceLineSubtypeDescriptionHS = pdInvoiceLineType.getDescriptionForInvoiceLineSubtypeBasedOnTypes(11, 0, 30, null);
        }
        catch (Exception e)
        {
            invoiceLineSubtypeDescriptionHS = null;
        }

        return invoiceLineSubtypeDescriptionHS;
    }

    /**
     * Value key for a year and week, usable in hash-based collections.
     */
    protected static class YearWeek {
        int year;
        int week;

        YearWeek(Date date) {
            // Calls getYearWeekNumber twice, once for the year and once for the week.
            this(ABSUtil.getYearWeekNumber(date)[0], ABSUtil.getYearWeekNumber(date)[1]);
        }

        YearWeek(int year, int week) {
            this.year = year;
            this.week = week;
        }

        /**
         * Equal when both year and week match.
         */
        @Override
		public boolean equals(Object obj) {
            if(obj instanceof YearWeek == false) return false;
            YearWeek yw = (YearWeek) obj;
            if (this.year ==  yw.year && this.week == yw.week) return true;
            else return false;
        }

        @Override
		public int hashCode() {
            // Year times 100 plus week: week 7 of year Y hashes to Y*100+7. Distinct year-weeks
            // never collide, because weeks stay below 100.
            return (year * 100 + week);
        }
    }

    /**
     * Sorts entries with a concrete size before entries with the "*" size. Within each group, a
     * lower charge-excess value comes first.
     */
    protected static class MyPLPCComparator implements Comparator
    {
		@Override
		public int compare(Object o1, Object o2)
        {
            ProductListPerCustomer plpc1 = (ProductListPerCustomer)o1;
            ProductListPerCustomer plpc2 = (ProductListPerCustomer)o2;
            // An entry with size code "S" sorts before one with "*", whatever their charge-excess
            // values.
            if (plpc1.getSizeDefinition().getCode().equals("*")==false && plpc2.getSizeDefinition().getCode().equals("*")==true) //$NON-NLS-1$ //$NON-NLS-2$
                return -1;              // first object is before de second one.
            if (plpc1.getSizeDefinition().getCode().equals("*")==true && plpc2.getSizeDefinition().getCode().equals("*")==false) //$NON-NLS-1$ //$NON-NLS-2$
                return +1;              // second object is before first one.
            int chargeExcess1 = plpc1.getChargeExcess();
            int chargeExcess2 = plpc2.getChargeExcess();
            return compare(chargeExcess1, chargeExcess2);
        }

        /**
         * Three-way comparison of two ints: negative, zero or positive.
         */
        public int compare(int v1, int v2)
        {
          if (v1 == v2) {
            return 0;
          } else if (v1 < v2) {
            return -1;
          } else if (v1 > v2) {
            return 1;
          }
          return 0;
        }
    }

    public static class MySpecialChargeComparator implements Comparator
    {
        /**
         * The charge that other charges are applied to. Among charges that do not depend on the
         * invoice amount, it sorts after the others.
         */
        protected SpecialCharge spChargeAppliedToSpecialCharge;

        public MySpecialChargeComparator(SpecialCharge spChargeAppliedToSpecialCharge)
        {
            super();
            this.spChargeAppliedToSpecialCharge = spChargeAppliedToSpecialCharge;
        }

		@Override
		public int compare(Object o1, Object o2)
        {
            SpecialCharge specialCharge1 = (SpecialCharge)o1;
            SpecialCharge specialCharge2 = (SpecialCharge)o2;
            // Charges that depend on the invoice amount always come last and are ordered by code
            // among themselves.
            if (specialCharge1.dependsOnInvoiceAmount() == true && specialCharge2.dependsOnInvoiceAmount() == true)
                return specialCharge1.getCode().compareTo(specialCharge2.getCode());
            if (specialCharge1.dependsOnInvoiceAmount() == false && specialCharge2.dependsOnInvoiceAmount() == true)
                return -1;              // first object is before de second one.
            if (specialCharge1.dependsOnInvoiceAmount() == true && specialCharge2.dependsOnInvoiceAmount() == false)
                return +1;              // second object is before first one.

            // Reached only when neither charge depends on the invoice amount.
            if (spChargeAppliedToSpecialCharge != null)
            {
                if (specialCharge2.equals(spChargeAppliedToSpecialCharge))      // second special charge is the special charge attached
                    return -1;                                                  //  first object is before the second one
                else if (specialCharge1.equals(spChargeAppliedToSpecialCharge))
                    return +1;
            }

            // All other pairs sort by code.
            return specialCharge1.getCode().compareTo(specialCharge2.getCode());
        }
    }

    /**
     * Cache of product group per customer records keyed by ProductGroup, filled by
     * fillPGDescription and cleared whenever the customer changes.
     */
    protected Hashtable productGroupsPerCustomer = new Hashtable();




    // this method determines all the distinct delivery dates
    protected HashSet getDistinctDeliveryDates(ArrayList deliveryNotes) {
        // Returns null, not an empty set, when there are no notes or every note is free of charge.
        // Callers must check for null.
        HashSet deliveryDates = null;
        if (deliveryNotes == null || deliveryNotes.size() < 1)
            return deliveryDates;
        Iterator itDNotes = deliveryNotes.iterator();
        while (itDNotes.hasNext()) {
            PackingNote pn = (PackingNote) itDNotes.next();
            if (pn.getFreeOfChargeReason() == null) {
                if (deliveryDates == null)
                    deliveryDates = new HashSet();
                deliveryDates.add(pn.getDeliveryDate());
            }
        }
        return deliveryDates;
    }

    /**
     * Maps each process business unit to a map from cost center ID to the set of billable
     * deliveries. Returns null when no note qualifies.
     */
    protected HashMap getDistinctDeliveryDatesNoCorrTickets(ArrayList deliveryNotes) {
        HashMap deliveryDatesPerBu = null;
        HashMap deliveryDatesPerCostCenter = null;
        HashSet deliveryDates = null;
        if (deliveryNotes == null || deliveryNotes.size() < 1)
            return deliveryDatesPerBu;
        Iterator itDNotes = deliveryNotes.iterator();
        while (itDNotes.hasNext()) {
            PackingNote pn = (PackingNote) itDNotes.next();
            ArrayList pnContainer = pn.getAllPNContainers();

            // skip packing notes without lines and without containers
            if ((pn.getAllPackingNoteLines() == null || pn.getAllPackingNoteLines().size() == 0) && (pnContainer == null || pnContainer.size() == 0))
                continue;

            // Notes without a process business unit, or without a distribution point cost center
            // (ID stays -1), are skipped.
            BusinessUnit processBU = pn.getProcessBU();
            long ccID = -1;
            if (pn.getDistributionPoint() != null && pn.getDistributionPoint().getCostCenter() != null)
                ccID = pn.getDistributionPoint().getCostCenter().getID();

            // Free-of-charge notes and notes of origin 3 are also left out.
            if (pn.getFreeOfChargeReason() == null && pn.getOrigin() != 3 && processBU != null && ccID > 0) {// free of charge note should
                                                                                                              // not be taken into account
                if (deliveryDatesPerBu == null)
                    deliveryDatesPerBu = new HashMap();

                // Inner maps and sets are created on first use and put back on every pass. That is
                // redundant for existing ones, but it makes new ones part of the structure.
                deliveryDatesPerCostCenter = (HashMap) deliveryDatesPerBu.get(processBU);
                if (deliveryDatesPerCostCenter == null)
                    deliveryDatesPerCostCenter = new HashMap();

                // The key is the boxed cost center ID, so two notes with the same cost center
                // share one set.
                deliveryDates = (HashSet) deliveryDatesPerCostCenter.get(ccID);
                if (deliveryDates == null)
                    deliveryDates = new HashSet();

                // With setting 0 every note adds its own entry, so two notes on the same date
                // count twice. With any other value they collapse into one date entry.
                if (ssSpcChargePerDelNot == 0) {
                    DTOPackingNote dtopn = new DTOPackingNote(pn.getID());
                    dtopn.setDeliveryDate(pn.getDeliveryDate());
                    deliveryDates.add(dtopn);
                } else {
                    deliveryDates.add(pn.getDeliveryDate());
                }

                deliveryDatesPerCostCenter.put(ccID, deliveryDates);
                deliveryDatesPerBu.put(processBU, deliveryDatesPerCostCenter);
            }
        }
        return deliveryDatesPerBu;
    }

    /**
     * Collects the distinct week-end dates of billable notes and of client delivery note lines, in
     * first-seen order.
     */
    protected ArrayList getDistinctEndOfWeeksDeliveryDates(ArrayList deliveryNotes, ArrayList cDeliveryNoteLines) {
        ArrayList deliveryDates = new ArrayList();
        if (deliveryNotes != null && deliveryNotes.size() >= 1) {
            Iterator itDNotes = deliveryNotes.iterator();
            while (itDNotes.hasNext()) {
                PackingNote pn = (PackingNote) itDNotes.next();
                if (pn.getFreeOfChargeReason() == null) {
                    // For the LLG company the note's week end is moved one day earlier.
                    Date endOfWeek = ABSUtil.getDateLastDayOfWeek(pn.getDeliveryDate());
                    if (forCompanyLLG) {
                        // In case of LLG we only invoiced from Monday to Friday, not including the Saturday!
                        endOfWeek = ABSUtil.getDatePlusDays(endOfWeek, -1);
                    }

                    // Duplicates are found with ArrayList.contains, so the dates must be equal as
                    // Date objects.
                    if (!deliveryDates.contains(endOfWeek)) {
                        deliveryDates.add(endOfWeek);
                    }
                }
            }
        }

        if (cDeliveryNoteLines != null && cDeliveryNoteLines.size() >= 1) {
            Iterator itCDNotes = cDeliveryNoteLines.iterator();
            while (itCDNotes.hasNext()) {
                ClientDeliveryNoteLine pn = (ClientDeliveryNoteLine) itCDNotes.next();
                // Client delivery dates are never shifted, even when the LLG flag is set.
                Date endOfWeek = ABSUtil.getDateLastDayOfWeek(pn.getClientDeliveryNote().getDeliveryDate());
                if (!deliveryDates.contains(endOfWeek)) {
                    deliveryDates.add(endOfWeek);
                }
            }
        }
        return deliveryDates;
    }

    /**
     * Adds the distinct delivery dates of the given notes and client delivery note lines to salesWashPriceDates.
     */
    protected void getDistinctDeliveryDates(ArrayList deliveryNotes, ArrayList cDeliveryNoteLines, ArrayList salesWashPriceDates) {
        // determine all the distinct delivery dates (one washing & sales price needed / delivery date)
        if (deliveryNotes != null && deliveryNotes.size() >= 1) {
            // Dates are appended to the caller's list only when missing, so the list may already
            // hold entries from an earlier call. Free-of-charge notes are left out.
            Iterator itDNotes = deliveryNotes.iterator();
            while (itDNotes.hasNext()) {
                PackingNote pn = (PackingNote) itDNotes.next();
                if (pn.getFreeOfChargeReason() == null) {
                    Date delDate = pn.getDeliveryDate();
                    if (!salesWashPriceDates.contains(delDate))
                        salesWashPriceDates.add(delDate);
                }
            }
        }

        if (cDeliveryNoteLines != null && cDeliveryNoteLines.size() >= 1) {
            Iterator itCDNotes = cDeliveryNoteLines.iterator();
            while (itCDNotes.hasNext()) {
                ClientDeliveryNoteLine pn = (ClientDeliveryNoteLine) itCDNotes.next();
                Date delDate = pn.getClientDeliveryNote().getDeliveryDate();
                if (!salesWashPriceDates.contains(delDate))
                    salesWashPriceDates.add(delDate);
            }
        }
    }

    /**
     * Decides whether a special charge line fits the invoice total so far. A bound of -999.0 means
     * the bound is not set, and with neither bound set the answer is always true.
     */
    protected boolean shouldCreateSpChargeInvoiceLine(SpecialCharge specialCharge, ArrayList invoiceLines) {
        if (specialCharge.getMinInvoiceAmount() == -999.0 && specialCharge.getMaxInvoiceAmount() == -999.0)
            return true;

        // determine the invoice amount so far
        double overAmount = 0;
        // Sums the amounts of extended lines, skipping invoice line type 16.
        if (invoiceLines != null && invoiceLines.size() > 0) {
            Iterator it = invoiceLines.iterator();
            while (it.hasNext()) {
                InvoiceLine il = (InvoiceLine) it.next();
                if (il.getInvoiceLineType() != null && il.isExtend() && il.getInvoiceLineType().getType() != 16)
                    overAmount += il.getAmount();
            }
        }

        // The total must be strictly above the minimum: with a minimum of 100 and lines summing to
        // 100, no line is created.
        boolean create = true;
        // now return true/false
        if (specialCharge.getMinInvoiceAmount() != -999.0)
            if (overAmount <= specialCharge.getMinInvoiceAmount())
                create = false;

        // The total must be strictly below the maximum: with a maximum of 500, a total of 480
        // creates the line and a total of 500 does not.
        if (specialCharge.getMaxInvoiceAmount() != -999.0)
            if (specialCharge.getMaxInvoiceAmount() <= overAmount)
                create = false;
        return create;
    }

    /**
     * Gives the product group the customer's custom code and description when one exists;
     * otherwise it uses the standard group description in the customer's language.
     */
    protected void fillPGDescription(Customer c, ProductGroup pg) throws ServerArchipelException {
        ProductGroupPerCustomer pgpc = null;
        // Only records that were found are cached. A group without a record is looked up again on
        // every call.
        if (productGroupsPerCustomer.containsKey(pg)) {
            pgpc = (ProductGroupPerCustomer) productGroupsPerCustomer.get(pg);
        } else {
            pgpc = new ProductGroupPerCustomer();
            pgpc.setCustomer(c);
            pgpc.setProductGroup(pg);
            // NoDataFoundException means the customer has no record for this group, and the
            // standard description is used.
            try {
                pdProductGroupPerCustomer.loadInfo(pgpc, false);
                productGroupsPerCustomer.put(pg, pgpc);
            } catch (NoDataFoundException ndfe) {
                pgpc = null;
            }
        }
        if (pgpc != null && pgpc.getCustomCode() != null) {
            pg.setCode(pgpc.getCustomCode());
            pg.addDescription(new DescriptionObject('X', null, pgpc.getCustomDescription()));
        } else {
            getProductGroupFromList(pg);
            updateStrDescription(pg, c.getLanguage());
        }
    }

    /**
     * return the correct tax group according to the customer specific tax group if available
     * 
     * @param type The type of tax group we're looking for (invoiceLine type)
     * @param parentID The id of the article
     * @param taxableCountryID The ID of the country to which the tax group apply
     * @param customerID The ID of the customer
     * @param taxType The tax type of the customer specific tax group
     * @param endDate The date on which we want the tax group
     */
    public TaxGroup getApplicableTaxGroup(int type, long parentID, long taxableCountryID, long customerID, int taxType, java.sql.Date endDate) throws ServerArchipelException {
        return getApplicableTaxGroup(type, parentID, taxableCountryID, customerID, taxType, endDate, false);
    }

    /**
     * Prefers a customer-specific tax group and falls back to the country-level group. Returns
     * null when neither applies.
     */
    public TaxGroup getApplicableTaxGroup(int type, long parentID, long taxableCountryID, long customerID, int taxType, java.sql.Date endDate, boolean onlyCustomerTax)
            throws ServerArchipelException {
        // Customer-specific groups are consulted only outside US taxing and for a customer ID
        // above 0.
        if (!this.taxDefinition.equals("US") && customerID > 0) {
            TaxGroup custTaxGroup = this.pdTaxGroup.getRelatedTaxGroupPerCustomer(type, parentID, customerID, taxType, endDate);
            // onlyCustomerTax returns the customer result even when it is null, which skips the
            // country fallback.
            if (custTaxGroup != null || onlyCustomerTax)
                return custTaxGroup;
        }

        // unless forced we try to retrieve tax group per country
        if (taxableCountryID > 0L)
            return this.pdTaxGroup.getRelatedTaxGroup(type, parentID, taxableCountryID);

        // Reached when the taxable country ID is 0 or negative, for example the -1 passed when no
        // taxable country is loaded.
        return null;
    }

    // maps an invoice line type (and subtype) to the tax type used for customer specific taxes
    public static int getTaxTypeForCustomerSpecificTax(long invoiceLineTypeID, long invoiceLineSubtype) {
        if (invoiceLineTypeID == 1L || invoiceLineTypeID == 22L || invoiceLineTypeID == 11L
                || invoiceLineTypeID == 30L)
            return 1;
        // Mapping: line types 1, 22, 11 and 30 give 1; type 2 gives 5 for subtype 15 and 2
        // otherwise; types 7, 8 and 9 give 3; type 5 gives 4.
        if (invoiceLineTypeID == 2L)
            if (invoiceLineSubtype == 15L)
                return 5;
            else
                return 2;

        if (invoiceLineTypeID == 7L || invoiceLineTypeID == 8L || invoiceLineTypeID == 9L)
            return 3;

        if (invoiceLineTypeID == 5L)
            return 4;
        // other types have no specific tax type
        return 0;
    }

    /**
     * Sums delivered amounts with skipDate set.
     */
    protected int calculateDeliveredAmountSkipDate(ArrayList sdlLines, Hashtable delAmountsPerScheme) {
        return calculateDeliveredAmount(sdlLines, delAmountsPerScheme, true);
    }

    /**
     * Sums delivered amounts over every line.
     */
    protected int calculateDeliveredAmount(ArrayList sdlLines, Hashtable delAmountsPerScheme) {
        return calculateDeliveredAmount(sdlLines, delAmountsPerScheme, false);
    }

    /**
     * Sums, per line, the amount stored for its delivery scheme. With amounts S1=5 and S2=3, lines
     * on S1, S2 and S1 give 13. Lines without a scheme, or with a scheme missing from the table,
     * add nothing.
     */
    protected int calculateDeliveredAmount(ArrayList sdlLines, Hashtable delAmountsPerScheme, boolean skipDate) {
        if (sdlLines == null || sdlLines.size() == 0 || delAmountsPerScheme == null)
            return 0;

        int amount = 0;

        Iterator it = sdlLines.iterator();
        while (it.hasNext()) {
            StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();

            // With skipDate, the element after each processed line is consumed without being read.
            // Only the elements at positions 0, 2, 4 and so on are processed, and those must be
            // StandardDeliveryLine objects.
            if (skipDate && it.hasNext()) {// skip the date
                it.next();
            }

            if (sdl.getDeliveryScheme() != null) {
                Integer val = (Integer) delAmountsPerScheme.get(sdl.getDeliveryScheme());

                if (val != null)
                    amount += val.intValue();
            }
        }
        return amount;
    }

    /**
     * Same walk as calculateDeliveredAmount, but the amounts are summed per cost center of each
     * line's distribution point. Returns null for missing input.
     */
    protected Hashtable calculateCCDeliveredAmount(ArrayList sdlLines, Hashtable delAmountsPerScheme, boolean skipDate) {
        if (sdlLines == null || sdlLines.size() == 0 || delAmountsPerScheme == null)
            return null;

        Hashtable ccamount = new Hashtable();

        Iterator it = sdlLines.iterator();
        while (it.hasNext()) {
            StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();

            if (skipDate && it.hasNext()) {// skip the date
                it.next();
            }

            if (sdl.getDeliveryScheme() != null) {
                Integer val = (Integer) delAmountsPerScheme.get(sdl.getDeliveryScheme());
                if (val != null) {
                    // Each line's cost center is reached through its product list per distribution
                    // point. The running total starts at 0 for a new cost center.
                    Integer amount = (Integer) ccamount.get(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter());
                    int amt = amount == null ? 0 : amount.intValue();
                    amt += val.intValue();
                    ccamount.put(sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter(), amt);
                }
            }
        }
        return ccamount;
    }

    /**
     * Returns 0 for a null table or an unknown cost center.
     */
    protected int getCCAmount(CostCenter cc, Hashtable ccAmounts) {
        if (ccAmounts == null)
            return 0;

        Integer amount = (Integer) ccAmounts.get(cc);

        return amount == null ? 0 : amount.intValue();
    }

    /**
     * @param plpc the plpc from the database/memory
     * @param product the searched product
     * @param sizeDef the searched sizedefinition
     * @param finMeth the searched finishing
     * @return if the given plpc corresponds to the product, sizedef and finmeth
     */
    protected boolean lineBelongToPLPC(ProductListPerCustomer plpc, Product product, SizeDefinition sizeDef, FinishingMethod finMeth) {

        // The entry's size code "*" matches any size; product and finishing method must be equal.
        if (plpc.getProduct().equals(product) && (plpc.getSizeDefinition().equals(sizeDef) || plpc.getSizeDefinition().getCode().equals("*")) && plpc.getFinishingMethod().equals(finMeth))
            return true;
        return false;
    }

    /**
     * Returns the invoice line subtype and the description for the insurance line.
     */
    protected ArrayList getInfoForInsurance(Language customerLanguage, int customerGarmentInsurance, int plpcImageCare) throws ServerArchipelException {

        // Returns a two-element list: the subtype as an Integer, then its description. Subtype 0
        // together with the "unknown" text marks an insurance value that cannot be mapped.
        int invLineSubType = 0;
        String description = "";

        // This call also loads the subtype description cache. When the cache cannot be loaded,
        // every call returns subtype 0 and the unknown text.
        if (getDescriptionForInvoiceLineSubtypeBasedOnTypes() != null) {
            // Without image care, easy care or budget protection, the customer's garment insurance
            // values 1 to 7 map to subtypes 19 to 25, that is value plus 18.
            if (!this.hasImageCare && !this.hasEasyCare && !this.hasBudgetProtection) {
                switch (customerGarmentInsurance) {
                    case 1:
                        invLineSubType = 19;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(19)),
                                customerLanguage);
                        break;
                    case 2:
                        invLineSubType = 20;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(20)),
                                customerLanguage);
                        break;
                    case 3:
                        invLineSubType = 21;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(21)),
                                customerLanguage);
                        break;
                    case 4:
                        invLineSubType = 22;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(22)),
                                customerLanguage);
                        break;
                    case 5:
                        invLineSubType = 23;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(23)),
                                customerLanguage);
                        break;
                    case 6:
                        invLineSubType = 24;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(24)),
                                customerLanguage);
                        break;
                    case 7:
                        invLineSubType = 25;
                        description = getInvLineSubTypeDescription((InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(25)),
                                customerLanguage);
                        break;
                    default:
                        description = "Insurance unknown !!!";
                        break;
                }
            } else {
                // Budget protection maps insurance values 0 to 4 to subtypes 26 to 30 and leaves
                // the description empty, apart from the unknown text on other values.
                if (this.hasBudgetProtection) {
                    switch (customerGarmentInsurance) {
                        case 0:
                            invLineSubType = 26;
                            break;
                        case 1:
                            invLineSubType = 27;
                            break;
                        case 2:
                            invLineSubType = 28;
                            break;
                        case 3:
                            invLineSubType = 29;
                            break;
                        case 4:
                            invLineSubType = 30;
                            break;
                        default:
                            description = "Insurance unknown !!!";
                            break;
                    }
                } else {
                    // With image care or easy care and no budget protection, the entry's own image
                    // care values 1 to 7 map to subtypes 19 to 25.
                    switch (plpcImageCare) {
                        case 1:
                            invLineSubType = 19;
                            description = getInvLineSubTypeDescription(
                                    (InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(19)), customerLanguage);
                            break;
                        case 2:
                            invLineSubType = 20;
                            description = getInvLineSubTypeDescription(
                                    (InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(20)), customerLanguage);
                            break;
                        case 3:
                            invLineSubType = 21;
                            description = getInvLineSubTypeDescription(
                                    (InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(21)), customerLanguage);
                            break;
                        case 4:
                            invLineSubType = 22;
                            description = getInvLineSubTypeDescription(
                                    (InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(22)), customerLanguage);
                            break;
                        case 5:
                            invLineSubType = 23;
                            description = getInvLineSubTypeDescription(
                                    (InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(23)), customerLanguage);
                            break;
                        case 6:
                            invLineSubType = 24;
                            description = getInvLineSubTypeDescription(
                                    (InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(24)), customerLanguage);
                            break;
                        case 7:
                            invLineSubType = 25;
                            description = getInvLineSubTypeDescription(
                                    (InvoiceLineSubType) this.invoiceLineSubtypeDescriptionHS.get(String.valueOf(25)), customerLanguage);
                            break;
                        default:
                            description = "Insurance unknown !!!";
                            break;
                    }
                }
            }
        } else {
            description = "Insurance unknown !!!";
        }

        ArrayList infoForInsuranceLine = new ArrayList();
        infoForInsuranceLine.add(invLineSubType);
        infoForInsuranceLine.add(description);

        return infoForInsuranceLine;

    }

    /**
     * this method creates a dummy plpc per distinct product, sizedefinition and finmeth of the given items,
     * with the insurance price set
     */
    protected ArrayList getDummyPLPCsForInsurance(Customer customer, ArrayList sqItemLines, Date endDate) throws ServerArchipelException {
        // Builds one priced dummy entry per distinct product, size and finishing method among the
        // items in circulation. Items that map to an existing entry add nothing.
        ArrayList allDummyPLPCs = new ArrayList();

        Iterator it = sqItemLines.iterator();
        while (it.hasNext()) {
            SQItemInCirculation sqic = (SQItemInCirculation) it.next();

            ProductListPerCustomer plpc = new ProductListPerCustomer();
            plpc.setCustomerID(customer.getID());
            plpc.setProduct(sqic.getProduct());
            plpc.setSizeDefinition(sqic.getSizeDefinition());
            plpc.setFinishingMethod(sqic.getFinishingMethod());

            loadProductFromList(sqic.getProduct());
            loadSizeDefinitionFromList(sqic.getSizeDefinition());
            loadFinishingMethodFromList(sqic.getFinishingMethod());

            // Key for the insurance price lookup of price kind 9 on the end date.
            CustomerProdSizeFM custProdSizeFM = new CustomerProdSizeFM(customer, sqic.getProduct(), sqic.getSizeDefinition(), sqic.getFinishingMethod(), 0);
            GenericPrice price = null;
            GeneralInsurancePrice generalInsurancePrice = null;

            // With customer insurance prices per product, the entry takes the size held by the
            // lookup key after the lookup, together with the price found.
            if (this.hasCustomerInsurancePriceProduct) {
                price = this.pdPrices.findPrice(9, custProdSizeFM, endDate);

                plpc.setSizeDefinition(custProdSizeFM.getSizeDefinition());

                plpc.setCurrentPrice(9, price);
            } else {
                // Otherwise the result is cast to GeneralInsurancePrice, and its size replaces the
                // item's size when they differ.
                generalInsurancePrice = (GeneralInsurancePrice) this.pdPrices.findPrice(9, custProdSizeFM, endDate);

                if (generalInsurancePrice != null) {
                    // use the size definition of the insurance price when it differs
                    if (!generalInsurancePrice.getSizeDefinition().equals(sqic.getSizeDefinition()))
                        plpc.setSizeDefinition(generalInsurancePrice.getSizeDefinition());
                }
                plpc.setCurrentPrice(9, generalInsurancePrice);
            }

            // Duplicates are found after the price size has been applied. Items of sizes M and L
            // that are both priced at a general size M price therefore collapse into one entry.
            boolean alreadyPutInArray = belongToArray(plpc, allDummyPLPCs);

            if (alreadyPutInArray) {
                continue;
            }
            // The possibly replaced size is loaded through the cache before its description is
            // chosen.
            loadSizeDefinitionFromList(plpc.getSizeDefinition());
            updateStrDescription(plpc.getProduct(), customer.getLanguage());
            updateStrDescription(plpc.getSizeDefinition(), customer.getLanguage());
            updateStrDescription(plpc.getFinishingMethod(), customer.getLanguage());

            boolean found = false;
            // The same custom product group handling as in the dummy builders. The process
            // business unit is set only when the customer's product group record exists.
            try {
                ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
                pgpc.setCustomer(customer);
                pgpc.setProductGroup(plpc.getProduct().getProductGroup());
                this.pdProductGroupPerCustomer.loadInfo(pgpc, false);

                plpc.setProcessBU_ID(this.pdCustomerActivities.getProcessBUForProduct(customer.getID(), plpc.getProduct().getID()));
                if (pgpc.getCustomCode() != null) {
                    plpc.getProduct().getProductGroup().setCode(pgpc.getCustomCode());
                    plpc.getProduct().getProductGroup().addDescription(new DescriptionObject('X', null, pgpc.getCustomDescription()));
                    found = true;
                }
            } catch (NoDataFoundException e) {
                // if not found we look for the productgroup with no custom code
            }
            if (!found) {
                getProductGroupFromList(plpc.getProduct().getProductGroup());
                updateStrDescription(plpc.getProduct().getProductGroup(), customer.getLanguage());
            }
            allDummyPLPCs.add(plpc);
        }
        return allDummyPLPCs;
    }

    protected IPDFinishingMethod                        pdFinishingMethod;
    protected IPDProduct                                pdProduct;
    protected IPDSizeDefinition                         pdSizeDefinition;


    

    
    /**
     * When true, displayTimeAndMemory reports the time and used memory at each call; while false,
     * that method returns at once.
     */
    protected boolean                                   DISPLAY_TIME_MEMORY = false;
    protected java.sql.Timestamp                        crtTimeStamp;
    protected long                                      lastMemoryValue;
    
    // Caches of products, sizes and finishing methods already loaded
    protected ArrayList                                 products    = new ArrayList();
    protected ArrayList                                 sizeDefinitions     = new ArrayList();
    protected ArrayList                                 finMethods  = new ArrayList();
    
    /**
     * Caches of already loaded products, sizes, finishing methods and product groups. Found
     * entries are located through equals, and the first loaded instance stays in the list.
     */
    protected ArrayList                                 productGroups    = new ArrayList();

   
    /**
     * Language of the last customer processed. A change empties the caches in
     * actionsAfterSwitchingCustomer.
     */
    private Language                                    previousLanguage = null;
    
    
    
    /**
     * Reset to null each time the customer changes.
     */
    protected CostCenter lastInvoicedCostCenter = null;
    

    /**
     * True when an entry for the same customer, product, size and finishing method is already in
     * the list.
     */
    protected boolean belongToArray(ProductListPerCustomer plpc, ArrayList plpcs) {
        
        for (Iterator it = plpcs.iterator(); it.hasNext();){
            ProductListPerCustomer crtPlpc = (ProductListPerCustomer) it.next();
            if ((crtPlpc.getCustomerID() == plpc.getCustomerID()) && 
                    crtPlpc.getProduct().equals(plpc.getProduct()) &&
                    crtPlpc.getSizeDefinition().equals(plpc.getSizeDefinition()) &&
                    crtPlpc.getFinishingMethod().equals(plpc.getFinishingMethod())  
            )
                return true;
        }
        return false;
    }
    
    /**
     * The discount is folded into the price only with NETPRICEONINVOICE and only for invoice line
     * types 1 to 4.
     */
    protected boolean includeDiscountInPrice(int invoiceLineType){
        if (!isNETPRICEONINVOICE )
            return false;
        // only invoice line types 1 to 4 carry the discount in the price
        if (    (invoiceLineType != 1) &&
                (invoiceLineType != 2) &&
                (invoiceLineType != 3) && 
                (invoiceLineType != 4) 
                )
            return false;
        return true;
    }
    
    /**
     * Price minus the percentage discount, rounded: 10.00 at 15 percent gives 8.50.
     */
    protected double getNETPrice(double price, double discount, int priceDecimals){
        return ABSUtil.round(price * (100 - discount)/100, priceDecimals);
    }
    
    /*
     * used to transform in monthly if monthly price is shown instead of weekly
     */
    protected double transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(double weeklyPrice, InvoiceHeader invoiceHeader, double coefficient){
        
        // -999 marks a missing price and passes through unchanged, as does every price when
        // BM2EXCESS is present.
        if (weeklyPrice == -999 || hasBM2Excess)
            return weeklyPrice;
        // Example: a weekly price of 3.00 with coefficient 4 gives 12.00, rounded to the header
        // currency's decimals, but only when coefficientCalculationSS is 0.
        double monthlyPrice = weeklyPrice * coefficient;
        if (coefficientCalculationSS == 0)
            return ABSUtil.round(monthlyPrice, invoiceHeader.getCurrency().getDecimals());
        else
            return weeklyPrice;
    }
    
    /**
     * Gives each standard delivery line the rent weeks that fall in its active part of the period.
     * Lines whose active part is empty are removed from the list.
     */
    protected void fillDeliveryWeeksPerYear(ArrayList stdDelLines, Date startDate, Date endDate) 
        throws ServerArchipelException {

        if (stdDelLines == null || stdDelLines.size() <= 0)
            return;
        
        Date minDate;
        Date maxDate;
        int startYear;
        int endYear;
        int startWeek;
        int endWeek;
        
        try {
            for (Iterator it = stdDelLines.iterator(); it.hasNext();) {
                StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
                // The range starts at the later of the period start and the line's active date,
                // with the ABS minimum date standing in for a missing one.
                minDate = ABSUtil.getMaxDate(startDate, sdl.getDateActive() != null ? sdl.getDateActive() : ABSUtil.getABSMinDate());
                // The range ends at the end of the week before the earlier of the period end and
                // the line's inactive date.
                maxDate = ABSUtil.getPrevEndOfWeekBeforeDate(ABSUtil.getMinDate(endDate, sdl.getDateInactive() != null ? sdl.getDateInactive() : ABSUtil.getABSMaxDate()));
                
                //*** check in case startDate > endDate 
                if (ABSUtil.compareSQLDates(minDate, maxDate) > 0) {
                    // A range that starts after it ends removes the line from the caller's list.
                    it.remove();
                    continue;
                }
                
                startYear = ABSUtil.getYearNumberOfWeek(minDate);
                startWeek = ABSUtil.getWeekNumber(minDate);
                endYear = ABSUtil.getYearNumberOfWeek(maxDate);
                endWeek = ABSUtil.getWeekNumber(maxDate);         
                ArrayList deliveryYears = new ArrayList();
                // Across years, the weeks run from the start week to the year's last week, then
                // whole middle years, then weeks 1 to the end week. Example: week 50 of year Y to
                // week 3 of Y+2 covers Y 50 to the end of Y, all of Y+1, then weeks 1 to 3 of Y+2.
                if (startYear != endYear) {
                    //first year
                    deliveryYears.addAll(sdl.getDeliveryRentWeeksInRange(startYear, startWeek, ABSUtil.getWeeksInYear(startYear)));
                    //in between years
                    for (int crtYear = startYear+1; crtYear <= endYear-1; crtYear++) {
                        deliveryYears.addAll(sdl.getDeliveryRentWeeksInRange(crtYear, 1, ABSUtil.getWeeksInYear(crtYear)));                                
                    }
                    //last year
                    deliveryYears.addAll(sdl.getDeliveryRentWeeksInRange(endYear, 1, endWeek));
                }
                else {
                    //the same year: startYear == endYear
                    deliveryYears.addAll(sdl.getDeliveryRentWeeksInRange(startYear, startWeek, endWeek));
                }
                sdl.setAllDeliveryWeeksPerYear(deliveryYears);

            }

        }
        catch (Exception e) {
            // One try covers the whole loop, so an exception stops processing of the remaining
            // lines. It is reported through the handler and not rethrown.
            ExceptionHandlerServer.handle(e);
        }
    }
    /**
     * With cleanUp, garbage collection runs first, so the reported memory and its delta reflect
     * live objects.
     */
    protected void displayTimeAndMemory(final ProxyCallbackProgressListener proxyPL, 
            final ScheduledProcessLogFile logProcessing, String placeWhereCalled, final boolean cleanUp)
        throws ServerArchipelException {
        if (!DISPLAY_TIME_MEMORY)
            return;
        try {
            if (cleanUp)
                ABSUtil.runGC();
        }
        catch (Exception e){
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }
        crtTimeStamp = new java.sql.Timestamp(System.currentTimeMillis());
        long crtMemoryValue = ABSUtil.usedMemory();
        showMessage(proxyPL, logProcessing, "~~~~~   ~~~~~   " + placeWhereCalled + ", Time=" + crtTimeStamp + ", MemoryUsed" + (cleanUp ? " after calling gc" : "") +"=" + crtMemoryValue + ", DELTA Memory= " + (crtMemoryValue - lastMemoryValue));
        // Keeps this reading as the base for the next delta.
        lastMemoryValue = crtMemoryValue;
    }

    /**
     * Dumps the main settings and module flags when DEBUG_LEVEL is above 0. The level passed
     * equals DEBUG_LEVEL, so the message always passes the level check, indented by DEBUG_LEVEL
     * tabs.
     */
    protected void logSystemSettingsAndModules(final ProxyCallbackProgressListener proxyPL, final ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
        try {
         
            if (DEBUG_LEVEL == 0)
                return;
            
            // Some values are read from the plant again here instead of from fields. A failing
            // lookup ends the dump and is only logged.
            showDebugMessage(proxyPL, logProcessing, DEBUG_LEVEL, "System settings: " +                       
                    "    TAXDEFINITION=" + taxDefinition + ";" + 
                    "\n                   ZEROAMOUNTINVOICELINES=" + getIntSystemSetting("ZEROAMOUNTINVOICELINES") + ";" +
                    "\n                   DELIVERYDAYS_US=" + deliveryDaysUS + ";" +
                    "\n                   SQONWEARERLEVEL=" + sqOnWearerLevel + ";" +
                    "\n                   USELEGALNAMEBILLTO=" + useLegalNameBillTo + ";" +
                    "\n                   USELEGALNAMEDELTO=" + useLegalNameDelTo + ";" +
                    "\n                   CREDITSQUEEZETYPE=" + creditSqueezeType + ";" +
                    "\n                   CREDITSQUEEZETOAR=" + creditSqueezeToAR + ";" + 
                    "\n                   NORENTONDELIEVERYSTOP=" + noRentOnDeliveryStop + ";" + 
                    "\n                   ONLYMINAMOUNTINVOICE=" + onlyMinAmountInvoice + ";" + 
                    "\n                   RECORDONSITEINVENTORY=" + recOnSiteInventory + ";" + 
                    "\n                   USETURNOVERGROUP=" + useTurnoverGroup + ";" +
                    "\n                   ROUNDTOTALINVOICEAMNT=" + roundTotalAmntInvoice + ";" +
                    "\n                   SETPRICEPERCHANGE=" + setPricePerChange + ";" +
                    "\n                   WEIGHTDECIMALSMANUALINPUT=" + weightDecimals + ";" +
                    "\n                   INVCOLLAPSEMODELS=" + invoiceCollapseModels + ";" +
                    "\n                   INVOICEINSURANCEMETHOD=" + invoiceInsuranceMethod + ";" + 
                    "\n                   WEEKSWARNLOSSCHARGE=" + weeksWarnLossCharge + ";" + 
                    "\n                   INVPRICEDETERMMETHOD=" + invoicePriceDeterminationMethod + ";" +
                    "\n                   CHECKINVOICEBUSINESSUNIT=" + checkInvoicedBU + ";" +
                    "\n                   NETPRICEONINVOICE=" + isNETPRICEONINVOICE + ";" +
                    "\n                   CHARGEWASHCOGCHGWEEK=" + AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),"CHARGEWASHCOGCHG/WEEK") + ";" +
                    "\n                   CHARGEWASHCHGWEEK=" + AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),"CHARGEWASHCHG/WEEK") + ";" +
                    "\n                   CHANGESWEEKRELATEDTOMAX=" + AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"CHANGESWEEKRELATEDTOMAX") + ";" + 
                    "\n                   CHARGESOILWGHTONDELDATE=" + AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),"CHARGESOILWGHTONDELDATE") + ";" + 
                    "\n                   UNDERUSEMETHOD="+ underUseMethod + ";" + 
                    "\n                   INADVANCEPRICEDATE=" + inAdvancePriceDate + ";" + 
                    "\n                   CLIENTINVOICEDBASEDON=" + clientInvoicedBasedOn + ";" +
                    "\n                   INVOICEINACTIVECPLPRODUCT=" + invoiceInactiveCPLProducts + ";" +
                    "\n                  LOSSFORPOOLMETHOD=" + lossForPoolMethod
                    );
            showDebugMessage(proxyPL, logProcessing, DEBUG_LEVEL, "Modules        : " +
                    "UNDERUSE=" + hasUnderUse + ";\n" +
                    "                WASHCHANGESPERWEEK=" + hasModuleWashChangesPerWeek + ";\n" +
                    "                ACCEPTGIROFORMAT=" + acceptGiroFormat + ";\n" +
                    "                MASTERACCOUNTMANAGEMENT=" + hasModuleMasterAccountManagement + ";\n"+
                    "                BDE=" + hasBDE + ";\n"+
                    "                CORRECTIONSINVOICESINADVANCE=" + hasModuleCorrectionsInvoicesInAdvance + ";\n" + 
                    "                RENTBASEDONMAX=" + hasRENTBASEDONMAX + ";\n" + 
                    "                INVOICEPERACTIVITY=" + hasInvoicePerActivity + ";\n" +
                    "                BM2EXCESS=" + hasBM2Excess + ";\n" +
                    "                RELATEDLOANBILLING=" + hasRELATEDLOANBILLING + ";\n" +
                    "                INVOICECURRENCY=" + hasInvoiceCurrency + ";\n" +
                    "                PWBRENT=" + hasPWBRent );
            showDebugMessage(proxyPL, logProcessing, DEBUG_LEVEL, "DATABASECODE    :" + AppServer.getInstance().getDatabaseCode());
        }
        catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
        }
    }
    
    /**
     * Prints the IDs of the status records loaded by retrieveStatuses, which must have run first.
     * A null status throws inside the try and is only logged.
     */
    protected void logStatusIDs(final ProxyCallbackProgressListener proxyPL, final ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
        try {
         
            if (DEBUG_LEVEL == 0)
                return;
            
            showDebugMessage(proxyPL, logProcessing, DEBUG_LEVEL, "Status IDs: " +
                    "INVOICE_UNSETTLED=" + statusInvoice.getID() +
                    ";INVOICE_SETTLED=" + statusFinalInvoice.getID() + ";\n" +
                    "            PACKINGNOTE=" + statusPackingNote.getID() +
                    ";PACKINGNOTE_IN_PROGRESS=" + statusDelNoteInProgress.getID() +
                    ";PACKINGNOTE_PRINTED=" + statusDelNotePrinted.getID() + ";\n" +
                    "            WEIGHINGNOTE_IN_PROGRESS=" + statusWNoteInProgress.getID() +
                    ";WEIGHINGNOTE_PRINTED=" + statusWNotePrinted.getID() + "");
        }
        catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
        }
    }
    
    /**
     * Dumps the customer's billing-related fields when DEBUG_LEVEL is above 0. A null value in the
     * chain, such as a missing currency, ends the dump and is only logged.
     */
    private void logCustomerInformation(final ProxyCallbackProgressListener proxyPL, final ScheduledProcessLogFile logProcessing, Customer customer) throws ServerArchipelException {
        try {
         
            if (DEBUG_LEVEL == 0)
                return;
            
            showDebugMessage(proxyPL, logProcessing, DEBUG_LEVEL, "Customer information: "+       
                    "DateActive =" + customer.getDateActive() + ";" +
                    "DateInactive = " + customer.getDateInactive() +
                    ";\n                    SPLITINVOICES = " + customer.getSplitInvoices() + 
                    ";\n                    INVOICEADDRESS = " + customer.getInvoiceAddress() +
                    ";\n                    InvoiceFrequency = " + customer.getInvoiceFrequency().getID() +
                    ";\n                    Extraname1 = " + customer.getExtraname1() + ";Extraname2 = " + customer.getExtraname2() + 
                    ";\n                    GarmentRentSpecification = " + customer.getGarmentRentSpecification() +
                    ";\n                    Currency:CODE = " + customer.getCurrency().getCode() + ";Decimals = " + customer.getCurrency().getDecimals() + ";InvAmtDecimals = " + customer.getCurrency().getInvoiceAmountDecimals() + 
                    ";\n                    LanguageID = " + customer.getLanguage().getID() + 
                    ";\n                    RentPeriod = " + customer.getRentPeriod() +
                    ";\n                    EmblemSpecification = " + customer.getEmblemSpecification() + 
                    ";\n                    InsurancePriceType = " + customer.getInsurancePriceType() +
                    ";\n                    GarmentInsurance = " + customer.getGarmentInsurance() +
                    ";\n                    States=" + customer.getStates() + ";CityTaxAuthority = " + customer.getCityTaxAuthority() + 
                    ";CountyTaxAuthority = " + customer.getCountyTaxAuthority() +
                    ";\n                    MinimumInvoiceAmount = " + customer.getMinimumInvoiceAmount() + 
                    ";\n                    DirectInvDeliveries = " + customer.isDirectInvDeliveries() +
                    (customer.getCustomerLockerManagement() != null ? "\n                    CustomerLockerManagement: ChargeRent =" + customer.getCustomerLockerManagement().getChargeRent() + ";FixedNumberBank =" + customer.getCustomerLockerManagement().getFixedNumberBank() + ";ChargeService =" + customer.getCustomerLockerManagement().getChargeService() :
                        "\n                    CustomerLockerManagement = NULL "));
        }
        catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
        } 
    }
    
    /**
     * Call when processing moves to another customer: it clears the per-customer cache and the
     * last invoiced cost center, logs the customer and empties the shared caches when the language
     * changes.
     */
    protected void actionsAfterSwitchingCustomer(final ProxyCallbackProgressListener proxyPL, final ScheduledProcessLogFile logProcessing, Customer customer) throws ServerArchipelException {
        emptyBasicInfoListsPerCustomer();
        lastInvoicedCostCenter = null;
        logCustomerInformation(proxyPL, logProcessing, customer);
        // The caches are emptied only on an actual language change, so the first customer never
        // triggers it.
        if ((previousLanguage != null) && !customer.getLanguage().equals(previousLanguage))
            emptyBasicInfoLists();
        previousLanguage = customer.getLanguage();
    }
    
    /**
     * Empties the cache of product group per customer records.
     */
    private void emptyBasicInfoListsPerCustomer() {
        productGroupsPerCustomer.clear();
    }

    /**
     * Empties all product, size, finishing method and product group caches. The product group list
     * is also replaced with a new one.
     */
    private void emptyBasicInfoLists() {
        productGroups.clear();
        productGroups = new ArrayList();
        products.clear();
        sizeDefinitions.clear();
        finMethods.clear();
    }

    /**
     * A cached group copies its code, descriptions and activity into the passed object. Otherwise
     * the passed object is loaded and becomes the cached instance.
     */
    protected void getProductGroupFromList(ProductGroup productGroup) throws ServerArchipelException {
        int productGroupIndex = productGroups.indexOf(productGroup);
        if (productGroupIndex >= 0) {
            ProductGroup pg = (ProductGroup) productGroups.get(productGroupIndex);
            productGroup.setCode(pg.getCode());
            productGroup.setAllDescriptions(pg.getAllDescriptions());
            productGroup.setActivity(pg.getActivity());
        } else {
            pdProductGroup.loadInfo(productGroup);
            productGroups.add(productGroup);
        }
    }

    /**
     * A cached product copies its code, group, descriptions, merchandise type, pack contents and
     * parent into the passed object. Otherwise the passed object is loaded and kept, so the list
     * holds the first instance loaded.
     */
    protected void loadProductFromList(Product product) throws ServerArchipelException {
        Product prod;
        int productIndex = products.indexOf(product);
        if (productIndex >= 0) {
            prod = (Product) products.get(productIndex);
            product.setCode(prod.getCode());
            product.setProductGroup(prod.getProductGroup());
            product.setShortDescription(prod.getShortDescription());
            product.setAllDescriptions(prod.getAllDescriptions());
            product.setTypeOfMerchandise(prod.getTypeOfMerchandise());
            product.setAllPackContents(prod.getAllPackContents());
            product.setParentProduct(prod.getParentProduct());
        } else {
            pdProduct.loadInfo(product);
            products.add(product);
        }
    }

    /**
     * Same caching as products; only the code and descriptions are copied from the cached size.
     */
    protected void loadSizeDefinitionFromList(SizeDefinition sizeDefinition) throws ServerArchipelException {
        SizeDefinition sizeDef;
        int sizeDefinitionIndex = sizeDefinitions.indexOf(sizeDefinition);
        if (sizeDefinitionIndex >= 0) {
            sizeDef = (SizeDefinition) sizeDefinitions.get(sizeDefinitionIndex);
            sizeDefinition.setCode(sizeDef.getCode());
            sizeDefinition.setAllDescriptions(sizeDef.getAllDescriptions());
        } else {
            pdSizeDefinition.loadInfo(sizeDefinition);
            sizeDefinitions.add(sizeDefinition);
        }
    }

    /**
     * Same caching; the code, descriptions and price factor are copied from the cached finishing
     * method.
     */
    protected void loadFinishingMethodFromList(FinishingMethod finishingMethod) throws ServerArchipelException {
        FinishingMethod finMeth;
        int finishingMethodIndex = finMethods.indexOf(finishingMethod);
        if (finishingMethodIndex >= 0) {
            finMeth = (FinishingMethod) finMethods.get(finishingMethodIndex);
            finishingMethod.setCode(finMeth.getCode());
            finishingMethod.setAllDescriptions(finMeth.getAllDescriptions());
            finishingMethod.setPriceFactor(finMeth.getPriceFactor());
        } else {
            pdFinishingMethod.loadInfo(finishingMethod);
            finMethods.add(finishingMethod);
        }
    }

    protected IPDRouteStop pdRouteStop;
    protected IPDTaxDefinition pdTaxDefinition;
    protected IPDContractPurchaseOrderLine pdContractPurchaseOrderLine;
    protected IPDPurchaseOrderHeader pdPurchaseOrderHeader;

    protected IPDInvoiceHeaderCurrency pdInvoiceHeaderCurrency;
    protected IPDInvoiceLineVariousCurrency pdInvoiceLineVariousCurrency;
    protected IPDInvoiceLineCurrency pdInvoiceLineCurrency;
    protected IPDCurrencyExchangeRate pdCurrencyExchangeRate;

    /** Persistence delegates shared by the generators of the old invoice mechanism (filled by type at run time). */
    protected IPDARTransaction pdARTransaction;
    protected IPDAutoSoilQuantity pdAutoSoilQuantity;
    protected IPDBusinessUnit pdBusinessUnit;
    protected IPDCityCounty pdCityCounty;
    protected IPDCostCenterHistInvData pdCostCenterHistInvData;
    protected IPDCurrency pdCurrency;
    protected IPDCustomer pdCustomer;
    protected IPDCustomerBillingInfo pdCustomerBillingInfo;
    protected IPDCustomerBudgetProtection pdCustomerBudgetProtection;
    protected IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    protected IPDCustomerInsurancePrice pdCustomerInsurancePrice;
    protected IPDCustomerPrepCharge pdCustomerPrepCharge;
    protected IPDCustomerRestockingFeePrice pdCustomerRestockingFeePrice;
    protected IPDCustomerSpecialCharge pdCustomerSpecialCharge;
    protected IPDCustomerStmtHandlingPrice pdCustomerStmtHandlingPrice;
    protected IPDCustomerStockChargePrice pdCustomerStockChargePrice;
    protected IPDDeliveredQtyPerInventory pdDeliveredQtyPerInventory;
    protected IPDDeliveryScan pdDeliveryScan;
    protected IPDDeliveryScheme pdDeliveryScheme;
    protected IPDDistributionPoint pdDistributionPoint;
    protected IPDEmblemHistory pdEmblemHistory;
    protected IPDFinanceCharge pdFinanceCharge;
    protected IPDGarmentSalesHistory pdGarmentSalesHistory;
    protected IPDInvoiceCorrectionType pdInvoiceCorrectionType;
    protected IPDInvoiceFrequency pdInvoiceFrequency;
    protected IPDInvoiceHeader pdInvoiceHeader;
    protected IPDInvoiceLine pdInvoiceLine;
    protected IPDIssueHistory pdIssueHistory;
    protected IPDLanguage pdLanguage;
    protected IPDMiscellaneousCharge pdMiscellaneousCharge;
    protected IPDNonBusinessDay pdNonBusinessDay;
    protected IPDNonUniqueItem pdNonUniqueItem;
    protected IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
    protected IPDOutOfCirculationHistory pdOutOfCirculationHistory;
    protected IPDPackingNote pdPackingNote;
    protected IPDPackingNoteLine pdPackingNoteLine;
    protected IPDPaymentTerms pdPaymentTerms;
    protected IPDPlantDepartment pdPlantDepartment;
    protected IPDPlantInvoiceFrequency pdPlantInvoiceFrequency;
    protected IPDPlantStmtHandlingPrice pdPlantStmtHandlingPrice;
    protected IPDProductFinishingMethod pdProductFinishingMethod;
    protected IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    protected IPDRepairHistory pdRepairHistory;
    protected IPDResidualValueScheme pdResidualValueScheme;
    protected IPDRoute pdRoute;
    protected IPDRouteControl pdRouteControl;
    protected IPDSQItemInCirculation pdSQItemInCirculation;
    protected IPDSQLease pdSQLease;
    protected IPDSQMatInCirculation pdSQMatInCirculation;
    protected IPDSQSetInCirculation pdSQSetInCirculation;
    protected IPDSQStockCharge pdSQStockCharge;
    protected IPDSeasonType pdSeasonType;
    protected IPDSoilBagTag pdSoilBagTag;
    protected IPDSoilTicket pdSoilTicket;
    protected IPDSoilTicketLine pdSoilTicketLine;
    protected IPDStandardDeliveryLine pdStandardDeliveryLine;
    protected IPDStates pdStates;
    protected IPDStatusQuoHeader pdStatusQuoHeader;
    protected IPDStop pdStop;
    protected IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
    protected IPDTemporaryGarmentRentStop pdTemporaryGarmentRentStop;
    protected IPDTemporaryRentStop pdTemporaryRentStop;
    protected IPDUniqueItem pdUniqueItem;
    protected IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
    protected IPDUniqueItemNonPool pdUniqueItemNonPool;
    protected IPDUnrelatedLoan pdUnrelatedLoan;
    protected IPDWearer pdWearer;
    protected IPDWearerEmployment pdWearerEmployment;
    protected IPDWearerEmploymentLink pdWearerEmploymentLink;
    protected IPDWearerInventory pdWearerInventory;
    protected IPDWeekStatistics pdWeekStatistics;
    protected IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
    protected IPDWeighingTicket pdWeighingTicket;
    protected IPDWeighingTicketLine pdWeighingTicketLine;

    protected BillingService billingService;

    /** Log file name of the sales note run of the direct invoicing. */
    protected static final String PROCESSING_FILE_NAME_SALES_NOTE = "GenerateSalesNotes";     //$NON-NLS-1$
    /** Log file name of the batches that were not closed when invoicing. */
    protected static final String NOT_CLOSED_BATCHES_FILE_NAME = "NotClosedBatches";     //$NON-NLS-1$
    /** Log file name of the activities that could not be invoiced. */
    protected static final String NOT_INVOICED_ACTIVITTIES_FILE_NAME = "NotInvoicedActivities";     //$NON-NLS-1$

    /** Counters of the current run, reported at its end. */
    protected int noOfMissingPrices = 0;
    protected int noOfNotProcessedNotes = 0;
    protected int noOfNotClosedBatches = 0;

    /** Invoices created by the current run (filled when the run is started by an invoice job). */
    protected ArrayList invoiceCreated;

    /** Set per customer when the in-arrear part of the period is not to be processed again. */
    protected boolean doNotProcessInArrearPeriod = false;

    /** Status of the weighing tickets to invoice and of the packing notes to invoice. */
    protected Status statusWTicket;
    protected Status statusDelNotePackNote;

    /** Invoice line types of the plant, loaded once per run (reset to null to reload). */
    protected ArrayList plantInvoiceLineTypes;


    /**
     * Per States object, the tax groups whose taxes are suppressed, filled by loadStatesTaxGroup.
     */
    protected Hashtable suppressTaxesPerStatePerTaxGroup = new Hashtable();

    /**
     * Cache of contract purchase order lines, filled by loadContractPOLineFromList and located
     * through equals.
     */
    protected ArrayList contractPOLineList = new ArrayList();


	/**
	 * A cached line copies only its price and quantity into the passed line. An uncached line is
	 * loaded and kept as the cached instance.
	 */
	protected void loadContractPOLineFromList(ContractPurchaseOrderLine contractPOLine) throws ServerArchipelException {
		
		int contractPOLineIndex = contractPOLineList.indexOf(contractPOLine);
		
		if(contractPOLineIndex >= 0) {
			ContractPurchaseOrderLine cpoLine = (ContractPurchaseOrderLine)contractPOLineList.get(contractPOLineIndex);
			contractPOLine.setPrice(cpoLine.getPrice());
			contractPOLine.setQuantity(cpoLine.getQuantity());
		}
		else {
			pdContractPurchaseOrderLine.loadInfo(contractPOLine);
			contractPOLineList.add(contractPOLine);
		}
	}
	
	/**
	 * Loads the suppressed tax groups of a state only once per States object. A null result from
	 * the delegate is stored as well, and Hashtable.put then throws a NullPointerException.
	 */
	protected void loadStatesTaxGroup(States states) throws ServerArchipelException {
		
		if(suppressTaxesPerStatePerTaxGroup.containsKey(states)) {
			return;
		}
		
		ArrayList suppressPerTaxGroup = pdTaxDefinition.getTaxGroupsToSuppress(states);
		suppressTaxesPerStatePerTaxGroup.put(states, suppressPerTaxGroup);
	}
	
	
	/**
	 * Groups repair records into lists keyed by subtype number as a String, based on ownership and
	 * the repair type's category.
	 */
	protected void splitRepairLinesPerSubtypes(ArrayList repairLines, Hashtable repairLinesPerSubtypes) {
		
		Iterator it = repairLines.iterator();
		RepairHistory rh = null;
		int subtype = 0;
		
		while(it.hasNext()) {
			
			rh = (RepairHistory)it.next();
			
			subtype = 0;
			
			// Items not owned by the customer get even subtypes (categories 1, 2 and 3 give 0, 2
			// and 4). Customer-owned items get the odd ones (1, 3 and 5). Any other category keeps
			// subtype 0.
			if((rh.getUniqueItem() == null && !rh.isCustomerOwned()) || (rh.getUniqueItem() != null && !rh.getUniqueItem().isCustomerOwned())) {
			
				switch(rh.getRepairType().getCategory()) {
					case 1:
						subtype = 0;
						break;
					case 2:
						subtype = 2;
						break;
					case 3:
						subtype = 4;
						break;
				}
			}
			else {
				
				switch(rh.getRepairType().getCategory()) {
					case 1:
						subtype = 1;
						break;
					case 2:
						subtype = 3;
						break;
					case 3:
						subtype = 5;
						break;
				}
			}
			
			// A list is created the first time a key appears; later records are appended to it.
			if(repairLinesPerSubtypes.get(String.valueOf(subtype)) == null) {
				repairLinesPerSubtypes.put(String.valueOf(subtype), new ArrayList());
			}
			((ArrayList)repairLinesPerSubtypes.get(String.valueOf(subtype))).add(rh);
		}
	}
	
	
	/**
	 * Groups repair records by a key whose detail depends on how repairs appear on the invoice: 0
	 * by subtype only, 1 by repair type and subtype, 2 by wearer, repair type and subtype.
	 */
	protected void splitRepairLinesPerSubtypesNoVariableServices(ArrayList repairLines, Hashtable repairLinesPerRepairTypeAndSubtype, int customerRepairOnInvoice) {
		
		Iterator it = repairLines.iterator();
		RepairHistory rh = null;
		int subtype = 0;
		long repairTypeID = -1;
		
		while(it.hasNext()) {
			
			rh = (RepairHistory)it.next();
			
			subtype = 0;
			
			// Items not owned by the customer take subtype 0, 6 or 8 for modes 0, 1 and 2;
			// customer-owned items take 1, 7 or 9.
			if((rh.getUniqueItem() == null && !rh.isCustomerOwned()) || (rh.getUniqueItem() != null && !rh.getUniqueItem().isCustomerOwned())) {
				
				switch(customerRepairOnInvoice) {
					case 0:
						subtype = 0;
						break;
					case 1:
						subtype = 6;
						break;
					case 2:
						subtype = 8;
						break;
				}
			}
			else {
				
				switch(customerRepairOnInvoice) {
					case 0:
						subtype = 1;
						break;
					case 1:
						subtype = 7;
						break;
					case 2:
						subtype = 9;
						break;
				}
			}

			String key = null;
			
			repairTypeID = rh.getRepairType().getID();
			
			if(customerRepairOnInvoice == 0) {
				key = String.valueOf(subtype);
			}
			else if(customerRepairOnInvoice == 1) {
				// Mode 1 keys look like "12#6" for repair type 12 on an item the customer does not
				// own.
				key = new StringBuilder(String.valueOf(repairTypeID)).append('#').append(String.valueOf(subtype)).toString();
			}
			else if(customerRepairOnInvoice == 2) {
				// Mode 2 keys prefix the wearer ID and '$', or -1 without a wearer employment,
				// giving keys like "5$12#6".
				key = new StringBuilder(String.valueOf((rh.getWearerEmployment() != null ? rh.getWearerEmployment().getWearer().getID() : -1L))).append('$').append(String.valueOf(repairTypeID)).append('#').append(String.valueOf(subtype)).toString();
			}
			// Any other mode leaves the key null, and every record is then grouped under the null
			// key.
			if(repairLinesPerRepairTypeAndSubtype.get(key) == null) {
				repairLinesPerRepairTypeAndSubtype.put(key, new ArrayList());
			}
			((ArrayList)repairLinesPerRepairTypeAndSubtype.get(key)).add(rh);
		}
	}

	/**
	 * The invoice date is used unless the setting is above 0. Then the end date wins, and without
	 * one the next period start; the invoice date is the last fallback.
	 */
	public static final Date computeArTransactionDate(InvoiceHeader invoiceHeader, int fillARTransactionDateSysSetting) {
		
		Date arTransactionDate = invoiceHeader.getInvoiceDate();
		
		if(fillARTransactionDateSysSetting > 0) {
			if(invoiceHeader.getEndDate() == null) {
				if(invoiceHeader.getNextPeriodStartDate() == null) {
					arTransactionDate = invoiceHeader.getInvoiceDate();
				}
				else {
					arTransactionDate = invoiceHeader.getNextPeriodStartDate();
				}
			}
			else {
				arTransactionDate = invoiceHeader.getEndDate();
			}
		}
		
		return arTransactionDate;
	}
	
	/**
	 * Fills the placeholders of a payment terms text from the header. Example: "Ref [INVOICENR],
	 * pay by [INVOICEDATE+20]" becomes "Ref [1234], pay by D+20 (D + 20)" for invoice 1234 dated
	 * D.
	 */
	public String changePaymentTermsDescValues (String paymentTermsDescription, InvoiceHeader ih){
		
		paymentTermsDescription = paymentTermsDescription.replace("[CUSTOMERNR]", String.valueOf(ih.getCustomer().getNumber()));
		paymentTermsDescription = paymentTermsDescription.replace("[DEBTORNR]", String.valueOf(ih.getDebtor().getNumber()));
		paymentTermsDescription = paymentTermsDescription.replace("[INVOICEDATE]", String.valueOf(ih.getInvoiceDate()));
		String noOfDays = "";
		int differenceOfDays = 0;
		// The day count is read from the first '+' in the text up to the next ']'. A non-numeric
		// count makes Integer.parseInt throw NumberFormatException.
		if(paymentTermsDescription.contains("INVOICEDATE+")){
			
			noOfDays = paymentTermsDescription.substring(paymentTermsDescription.indexOf("+") + 1); //noOfDays is the number of days after the invoice date, e.g. "20" of "[INVOICEDATE+20]"
			noOfDays = noOfDays.substring(0, noOfDays.indexOf("]"));
			differenceOfDays = Integer.parseInt(noOfDays);
			
			// Shows the computed date, followed by the invoice date and day count in brackets.
			paymentTermsDescription = paymentTermsDescription.replace("[INVOICEDATE+" + noOfDays + "]", String.valueOf(ABSUtil.getDatePlusDays(ih.getInvoiceDate(), differenceOfDays) + " " + "(" + ih.getInvoiceDate() + " + " + noOfDays + ")"));
		}
		paymentTermsDescription = paymentTermsDescription.replace("[DUEDATE]", String.valueOf(ih.getPaymentTermsDueDate()));
		// Every remaining ']' is removed, so placeholders other than [INVOICENR] keep only their
		// opening '['.
		paymentTermsDescription = paymentTermsDescription.replace("]", "");
		// "[INVOICENR" is found because its ']' is already gone. It becomes the number in
		// brackets, or "[INV-NO]" while the number is still the -999 placeholder.
		if(ih.getInvoiceNumber() > 0){
			paymentTermsDescription = paymentTermsDescription.replace("[INVOICENR", String.valueOf("[" + ih.getInvoiceNumber() + "]"));	
		}else{paymentTermsDescription = paymentTermsDescription.replace("[INVOICENR", String.valueOf("[INV-NO]"));}
		// Every "null" text, such as a missing due date, becomes "-".
		paymentTermsDescription = paymentTermsDescription.replace("null", "-");
		
		return paymentTermsDescription;
	}
	
	/**
	 * Uses the setting read by initialize.
	 */
	protected Date computeArTransactionDate(InvoiceHeader invoiceHeader) {
		return computeArTransactionDate(invoiceHeader, fillARTransactionDateSysSetting);
	}

	protected boolean isFirstOfWeekBilledLinenOnDate(Date date, Customer cu) throws ServerArchipelException {
		return isFirstOfWeekTypeOnDate(date, cu.getLinenDeliveryDays(), 'B', cu.getID());
	}

	protected boolean isFirstOfWeekBilledGarmentOnDate(Date date, Customer cu) throws ServerArchipelException {
		return isFirstOfWeekTypeOnDate(date, cu.getGarmentDeliveryDays(), 'B', cu.getID());
	}

	/**
	 * True when the date's weekday has the given delivery type and no earlier day of that type in
	 * the same week has a route stop for the customer. Example: type 'B' on days 2 and 4, date on
	 * day 4: true unless a route stop exists two days earlier.
	 */
	protected boolean isFirstOfWeekTypeOnDate(Date date, ArrayList deliveryDays, char type, long custID) throws ServerArchipelException {

		// Without delivery days nothing can be the first of the week.
		if(deliveryDays == null || deliveryDays.size() == 0) {
			return false;
		}

		DeliveryDay dd = null;
		boolean isType = false;
		int dayNo = ABSUtil.getABSDayOfWeek(date);
		Date date1 = null;
		Iterator it = deliveryDays.iterator();
		boolean isFirst = true;

		while(it.hasNext()) {

			dd = (DeliveryDay)it.next();

			if(dd.getDayNumber() == dayNo) {
				isType = (dd.getDeliveryType() == type);
			}

			if(dd.getDayNumber() < dayNo && dd.getDeliveryType() == type) {
				date1 = ABSUtil.getDatePlusDays(date, -(dayNo - dd.getDayNumber()));
				// A route stop on any earlier day of the type is enough to make the date not the
				// first one.
				if(pdRouteStop.checkIfExistsRouteStop(-1, date1, -1L, custID, dd.getDayNumber())) {
					isFirst = false;
				}
			}
		}

		if(isType && isFirst) {
			return true;
		}

		return false;
	}
	
	
	/**
	 * True for invoice frequencies 111, 121, 131, 141, 161 and 171 only.
	 */
	public boolean isMonthlyPrice1(long invoiceFrequencyNumber) {
		
		if(invoiceFrequencyNumber == 111L || invoiceFrequencyNumber == 121L
				|| invoiceFrequencyNumber == 131L || invoiceFrequencyNumber == 141L
				|| invoiceFrequencyNumber == 161L || invoiceFrequencyNumber == 171L) {
			return true;
		}
		return false;
	}

	public int getPurchaseOrder(InvoiceLine il) throws ServerArchipelException {
		return pdPurchaseOrderHeader.getPurchaseOrder(il);
	}

	/**
	 * Finds the first list entry with the same ID as the cost center and compares that entry's
	 * group. Returns false for a null cost center, an ID not in the list or a different group.
	 */
	public boolean costCenterBelongsToGroup(ArrayList<CostCenter> costCenters, CostCenter costCenter, long costCenterGroupID) {
		
		CostCenter cc = null;
		
		if(costCenter != null) {

			Iterator iterator = costCenters.iterator();
			
			while(iterator.hasNext()) {
				cc = (CostCenter)iterator.next();
				if(costCenter.getID() == cc.getID()) {
					if(cc.getCostCenterGroup().getID() == costCenterGroupID) {
						return true;
					}
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Completes the currency record of the header with its exchange rate date, rate and rounding,
	 * then creates or stores it.
	 */
	protected void createOrUpdateInvoiceHeaderCurrency(InvoiceHeader ih, boolean create, Currency currency, int invoiceCurrencyType, boolean sameCurrency, Date exchangeRateDate, double exchangeRate, InvoiceHeaderCurrency ihc) throws ServerArchipelException {
		
		// When the currency equals the header's, the date is the invoice date, or the day before
		// when exchangeRateDateDetermination is non-zero. Otherwise the date chosen by the caller
		// is used.
		ihc.setExchangeRateDate(sameCurrency ? (exchangeRateDateDetermination == 0 ? ih.getInvoiceDate() : ABSUtil.getDatePlusDays(ih.getInvoiceDate(), -1)) : exchangeRateDate);
		ihc.setExchangeRate(exchangeRate);
		// Currency type 1 always takes roundEUAmounts. Type 2 takes it only for a different
		// currency. Every other case copies the header's rounding amount.
		if(invoiceCurrencyType == 1
		   || (invoiceCurrencyType == 2 && !sameCurrency)) {
		   
		   ihc.roundEUAmounts(ih.getRealCollectionType());
		}
		else {
			ihc.setRoundingAmount(ih.getRoundingAmount());
		}
		
		if(create) {
			pdInvoiceHeaderCurrency.create(ihc);
		}
		else{
			pdInvoiceHeaderCurrency.store(ihc);
		}
	}
	
	/**
	 * Builds the currency copy of a various-charge line and creates it when asked. A line of type
	 * 18 is created even when an update was requested.
	 */
	protected InvoiceLineVariousCurrency createOrUpdateInvoiceLineVariousCurrency(InvoiceLineVarious invLine, boolean create, Currency currency, int invoiceCurrencyType, boolean sameCurrency) throws ServerArchipelException {
		
		double exchangeRate = currency.getExchangeRate();
		
		InvoiceLineVariousCurrency ilvc = new InvoiceLineVariousCurrency(invLine.getID());
		ilvc.setCurrency(currency);
		ilvc.setInvoiceCurrencyType(invoiceCurrencyType);
		
		if(!create && invLine.getInvoiceLineType().getID() == 18L) {
			create = true;
		}
		
		// Type 16 lines with a real price (not -999) get a converted price.
		if(invLine.getInvoiceLineType().getID() == 16L && invLine.getPrice() != -999) {
			ilvc.setPrice(invLine.getPrice() * (sameCurrency ? 1 : exchangeRate));
		}
		// The amounts are multiplied by the rate, or by 1 in the same currency, and rounded only
		// when the currency differs.
		ilvc.setOverAmount(invLine.getOverAmount() * (sameCurrency ? 1 : exchangeRate));
		ilvc.setVatAmount(invLine.getAmount() * (sameCurrency ? 1 : exchangeRate));
		if(!sameCurrency) {
			ilvc.setOverAmount(ABSUtil.round(ilvc.getOverAmount(), currency.getInvoiceAmountDecimals()));
			ilvc.setVatAmount(ABSUtil.round(ilvc.getVatAmount(), currency.getInvoiceAmountDecimals()));
			if(invLine.getInvoiceLineType().getID() == 16L && invLine.getPrice() != -999) {
				ilvc.setPrice(ABSUtil.round(ilvc.getPrice(), currency.getDecimals()));
				// For a converted type 16 line with quantity and price, the amount is recomputed
				// from the rounded price: 2.35 × 3 = 7.05, so the rounding of the line total and
				// of the price cannot differ.
				if(invLine.getBilledQty() != 0 && invLine.getPrice() != 0){
					ilvc.setVatAmount(ABSUtil.round(ilvc.getPrice() * invLine.getBilledQty(), currency.getInvoiceAmountDecimals()));	
				}
			}
		}
		if(create) {
			pdInvoiceLineVariousCurrency.create(ilvc);
		}
		
		return ilvc;
	}
	
	/**
	 * Builds the currency copy of an invoice line and creates it when asked. A line of type 17 is
	 * created even when an update was requested.
	 */
	protected InvoiceLineCurrency createOrUpdateInvoiceLineCurrency(InvoiceLine invLine, boolean create, Currency currency, int invoiceCurrencyType, boolean sameCurrency) throws ServerArchipelException {
		
		double exchangeRate = currency.getExchangeRate();
		
		InvoiceLineCurrency ilc = new InvoiceLineCurrency(invLine.getID());
		ilc.setCurrency(currency);
		ilc.setInvoiceCurrencyType(invoiceCurrencyType);
		
		if(!create && invLine.getInvoiceLineType().getID() == 17L) {
			create = true;
		}
		
		ilc.setRepairPricePerMinute(invLine.getRepairPricePerMinute() * (sameCurrency ? 1 : exchangeRate));
		// In the same currency the price, unless it is -999, and the amount are copied unchanged.
		if(sameCurrency){
			if (invLine.getPrice() != -999){
				ilc.setPrice(invLine.getPrice());
			}
			ilc.setAmount(invLine.getAmount());
		}
		else{
			if(invLine.getPrice() != -999){
				ilc.setPrice(ABSUtil.round(invLine.getPrice() * exchangeRate, currency.getDecimals()));
			}
			int priceFactor = 1;
			if(invLine instanceof InvoiceLineProduct){
				priceFactor = ((InvoiceLineProduct) invLine).getPriceFactor();
			}
			// A converted amount is derived from the rounded price: price 10 at rate 1.1 gives
			// 11.00, and with price factor 1, quantity 3 and 10 percent discount the amount is 11
			// × 3 × 0.9 = 29.70.
			if (invLine.getBilledQty() != 0 && invLine.getPrice() != 0){
				ilc.setAmount(ABSUtil.round(((ilc.getPrice() / priceFactor) * invLine.getBilledQty() * ((100.0 - invLine.getDiscountPercentage())/100.0)), currency.getInvoiceAmountDecimals()));
			}
			else{
				// Lines without quantity or price convert their amount directly and then round it.
				ilc.setAmount(ABSUtil.round((invLine.getAmount() * exchangeRate), currency.getInvoiceAmountDecimals()));
			}
		}
		
		if(create) {
			pdInvoiceLineCurrency.create(ilc);
		}
		
		return ilc;
	}
	
	/**
	 * Writes up to three currency versions of the header and its lines: the header currency (type
	 * 0), the customer's invoice currency (1) and the plant currency (2).
	 */
	protected void createOrUpdateInvoiceHeaderCurrencyWithLines(InvoiceHeader invoiceHeader, boolean create) throws ServerArchipelException {
		
		ArrayList<Currency> currencies = new ArrayList<Currency>();
		currencies.add(invoiceHeader.getCurrency());
		currencies.add(invoiceHeader.getCustomer().getInvoiceCurrency());
		currencies.add(invoiceHeader.getCustomer().getPlantCurrency());
		
		Currency currency = null;
		InvoiceHeaderCurrency ihc = null;
		// The exchange rate date starts as the invoice date, or the day before. A rate found in
		// the table below replaces it, and the new date carries over to the next currency.
		Date exchangeRateDate = exchangeRateDateDetermination == 0 ? invoiceHeader.getInvoiceDate() : ABSUtil.getDatePlusDays(invoiceHeader.getInvoiceDate(), -1);
		ArrayList exchangeRateValues = null;
		double exchangeRate = 0;
		InvoiceLine invLine = null;
		InvoiceLineCurrency ilc = null;
		InvoiceLineVariousCurrency ilvc = null;
		boolean sameCurrency = false;
		double amount = 0;
		double amountWithoutTax = 0;
		double amountUnderuse = 0;
		
		for(int i = 0; i <= 2; i++) {

			currency = currencies.get(i);
			
			// A missing currency is skipped, so its type gets no record.
			if(currency == null) {
				continue;
			}
			
			exchangeRate = 1;
			amount = 0;
			amountWithoutTax = 0;
			amountUnderuse = 0;
			// The header's own currency is always the same currency, so its rate stays 1 and it
			// takes the header amounts.
			sameCurrency = currency.equals(invoiceHeader.getCurrency());
			
			ihc = new InvoiceHeaderCurrency(invoiceHeader.getID());
			ihc.setCurrency(currency);
			ihc.setInvoiceCurrencyType(i);
			
			if(!sameCurrency) {
				if(create) {
					// New records use the currency's stored rate when exchangeRateDetermination is
					// 0, and the rate table otherwise. An empty table result leaves the rate at 1.
					if(exchangeRateDetermination == 0) {
						exchangeRate = currency.getExchangeRate();
					}
					else {
						exchangeRateValues = pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(invoiceHeader.getCurrency().getID(), currency.getID(), exchangeRateDate);
						// The table returns the rate first and its date second. The rate is also
						// written onto the currency object, because the line routines read it from
						// there.
						if(!exchangeRateValues.isEmpty()) {
							exchangeRate = (Double)exchangeRateValues.get(0);
							currency.setExchangeRate(exchangeRate);
							exchangeRateDate = (Date)exchangeRateValues.get(1);
						}
					}
				}
				else{
					// Updates reuse the rate stored with the existing header currency record
					// instead of looking it up again.
					pdInvoiceHeaderCurrency.load(ihc);
					exchangeRate = ihc.getExchangeRate();
					currency.setExchangeRate(exchangeRate);
				}
			}
				
			Iterator itInvLines = invoiceHeader.getInvoiceLines().iterator();
			while(itInvLines.hasNext()) {
				invLine = (InvoiceLine)itInvLines.next();
				// Line types 18 and 16 go through the various-charge conversion; every other line
				// goes through the product-line conversion.
				if(invLine.getInvoiceLineType().getID() == 18L
					|| invLine.getInvoiceLineType().getID() == 16L) {

					ilvc = createOrUpdateInvoiceLineVariousCurrency((InvoiceLineVarious)invLine, create, currency, i, sameCurrency);

					// Only extended lines count towards the amount. Type 16 lines also count
					// towards the amount without tax.
					if(invLine.isExtend()) {
						amount += ilvc.getVatAmount();
						if(invLine.getInvoiceLineType().getID() == 16L){
							amountWithoutTax += ilvc.getVatAmount();
						}
					}
				}
				else {
					ilc = createOrUpdateInvoiceLineCurrency(invLine, create, currency, i, sameCurrency);
					
					if(invLine.isExtend()) {
						amount += ilc.getAmount();
					}
					
					// Lines of type 9 count towards the amount without tax only when extended; all
					// other lines count whether extended or not.
					if(invLine.getInvoiceLineType().getID() != 9L || invLine.isExtend()) {
						amountWithoutTax += ilc.getAmount();
					}
					// Under-use lines (type 1, subtype 6) are totalled separately, only when the
					// under-use module uses method 2.
					if(hasUnderUse 
							&& underUseMethod == 2
							&& invLine.getInvoiceLineType().getID() == 1L
							&& invLine.getInvoiceLineSubType() == 6L){
						amountUnderuse += ilc.getAmount();
					}
				}
			}
			//An invoice header that is its own parent takes its amount without tax from the header total
			if(invoiceHeader.getParentInvoiceHeaderID() == invoiceHeader.getID()) {
				// Example: a header total of 100 without VAT at rate 1.2 gives 120 without tax,
				// and that 120 is also added to the amount.
				amountWithoutTax = invoiceHeader.getTotalAmountExclVAT() * exchangeRate;
				amount += amountWithoutTax;
			}
			
			//Round to correct decimals
			amountWithoutTax = ABSUtil.round(amountWithoutTax, currency.getInvoiceAmountDecimals());
			// The totals are rounded to the currency's invoice amount decimals.
			amount = ABSUtil.round(amount, currency.getInvoiceAmountDecimals());
			amountUnderuse = ABSUtil.round(amountUnderuse, currency.getInvoiceAmountDecimals());
			
			//Same currency as the invoice header: take the header amounts
			ihc.setPreBillAmount(sameCurrency ? invoiceHeader.getPreBilledAmount() : amount);
			// In the header currency, the stored header amounts are used instead of the sums.
			ihc.setPayThisAmount(sameCurrency ? invoiceHeader.getPayThisAmount() : amount);
			ihc.setTotalAmountExclVAT(sameCurrency ? invoiceHeader.getTotalAmountExclVAT() : amountWithoutTax); 
			ihc.setUnderUseAmount(sameCurrency ? invoiceHeader.getUnderUseAmount() : amountUnderuse); 
			
			// The same-currency test is repeated here for the header record.
			createOrUpdateInvoiceHeaderCurrency(invoiceHeader, create, currency, i, currency.equals(invoiceHeader.getCurrency()), exchangeRateDate, exchangeRate, ihc);
		}
	}
	
	/**
	 * Writes the header row of the missing-prices log for invoice jobs as semicolon-separated
	 * column names, with priority 3.
	 */
	protected void initLogMissingPricesInvoiceJob(ScheduledProcessLogFile logMissingPrices) throws IOException {
		addToLog(logMissingPrices, new StringBuilder(String.valueOf(res.getString("Line_")))
		.append(";").append(res.getString("Type"))
		.append(";").append(res.getString("Bill_to_customer"))
		.append(";").append(res.getString("Del_to_customer"))
		.append(";").append(res.getString("Product"))
		.append(";").append(res.getString("Size"))
		.append(";").append(res.getString("Finishing_Method")).toString(), 3);
	}
	
	/**
	 * Writes the header row of the missing-prices log for a normal run, with priority 3.
	 */
	protected void initLogMissingPrices(ScheduledProcessLogFile logMissingPrices) throws IOException {
		addToLog(logMissingPrices, new StringBuilder(String.valueOf(res.getString("Customer_")))
		.append(";").append(res.getString("invoicelinetype_"))
		.append(";").append(res.getString("invoiceline_"))
		.append(";").append(res.getString("code"))
		.append(";").append(res.getString("description"))
		.append(";").append(res.getString("quantity"))
		.append(";").append(res.getString("remark_")).toString(), 3);
	}

	protected	IPDARTransactionType			pdARTransactionType;
	protected	IPDPlant						pdPlant;
	
	/**
	 * Indexed by invoice line type ID and filled by initializeGeneralData when alsoAdditional is
	 * set. taxTypes is indexed the same way.
	 */
	protected	TurnoverGroup[]					turnoverGroups;
	protected	TurnoverGroup					tgCreditSqueeze;
	protected	TurnoverGroup					tgRoundInvoiceAmnt;
	protected	int[]							taxTypes;
	protected	ARTransactionType				invARTransactionType;		
	
	
	protected Currency plantCurrency;
	
	
	/**
	 * Writes the header row of the not-processed-notes log, with priority 3.
	 */
	protected void initLogNotProcessedNotes	(ScheduledProcessLogFile logNotProcessedNotes) throws IOException {
		addToLog(logNotProcessedNotes, res.getString("_Type_of_Note_")+";"+res.getString("Note_")+";"+res.getString("Customer_")+";"+res.getString("date")+";"+res.getString("status"), 3);
	}	

	/**
	 * Writes a fixed-width header with padded column titles, followed by a 90-character dashed
	 * rule.
	 */
	protected void 	initLogNotClosedBatches	(ScheduledProcessLogFile logNotClosedBatches) throws IOException {

		addToLog(logNotClosedBatches, 
			ABSUtil.rightPad(res.getString("BusinessUnit"), 16, ' ')				+
			ABSUtil.rightPad(res.getString("Year"), 6, ' ')			+
			ABSUtil.rightPad(res.getString("Week"), 5, ' ')				+
			ABSUtil.rightPad(res.getString("Batch"), 10, ' ')				+
			ABSUtil.rightPad(res.getString("Day"), 12, ' ')				+
			ABSUtil.rightPad(res.getString("Customer"), 30, ' ')				+
			ABSUtil.rightPad(res.getString("NumberOfNotes"), 10, ' '),
			3);
		
		addToLog(logNotClosedBatches, ABSUtil.rightPad("-", 90, '-'));
	}	
	
	protected void initLogNotInvoicedActivities	(ScheduledProcessLogFile logNotInvoicedActivities) throws IOException {
		addToLog(logNotInvoicedActivities, res.getString("Customer_")+";"+res.getString("msgActivityCode")+";"+res.getString("msgInvoicedTill"), 3);
	}	
	
	/**
	 * Writes an empty line first, then the semicolon-separated header of the
	 * not-invoiced-customers log.
	 */
	protected void initLogNotInvoicedCustomers	(ScheduledProcessLogFile logNotInvoicedCustomers) throws IOException {
		addToLog(logNotInvoicedCustomers, "\r\n", 1);
		
		addToLog(logNotInvoicedCustomers, 
				res.getString("logCustomer")+";"+
				res.getString("logName")+";"+
				res.getString("logLastInvoiceDate")+";"+
				res.getString("logReason"),
					3);
	}	
	
	/**
	 * Loads the plant, its language, country and currency, then the invoice line types and
	 * statuses. It returns false only when the line types cannot be loaded, and it throws when a
	 * required turnover group is missing.
	 */
	protected boolean initializeGeneralData	(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, boolean alsoAdditional) throws ServerArchipelException {
		// Loads the plant data in place, so its language and country can be read next.
		pdPlant.loadInfo(session.getCurrentBusinessUnit().getPlant());
		this.plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();
		
		//pdcountry
		Country plantCountry = session.getCurrentBusinessUnit().getPlant().getCountry();
		pdCountry.loadInfo(plantCountry);
		// The plant country's default currency becomes the plant currency.
		plantCurrency	= plantCountry.getDefaultCurrency();
		// Returns before any status is loaded when the line types cannot be loaded.
		if (!retrievePlantInvoiceLineTypes(proxyPL)) 
			return false;
		
		//get status IDs
		retrieveStatuses();

		if (alsoAdditional) {
			//retrieve turnover groups and tax types, indexed by invoice line type ID
	 		ArrayList l = pdInvoiceLineType.getCollection(null);
	 		// The arrays have one slot more than the number of line types, because they are
	 		// indexed by line type ID, which the code treats as running from 1 to the count.
	 		turnoverGroups = new TurnoverGroup[l.size()+1];
	 		taxTypes = new int[l.size()+1];
	 		for (int i=0; i<turnoverGroups.length; i++) {
	 			turnoverGroups[i] = null;
	 			taxTypes[i] = 0;
	 		}
	 		if (l!=null) 
		 		for (Iterator it=l.iterator(); it.hasNext(); ) {
		 			InvoiceLineType ilt = (InvoiceLineType)it.next();
		 			turnoverGroups[(int)ilt.getID()] = ilt.getTurnoverGroup();
		 			taxTypes[(int)ilt.getID()] = ilt.getTaxType();
		 		}
	 		
	 		//retrieve credit squeeze turnover group
	 		if (useTurnoverGroup && creditSqueezeToAR) {
	 			// With turnover groups and credit squeeze posting to AR, the business unit must
	 			// have a credit squeeze turnover group, or the call fails.
	 			tgCreditSqueeze = (TurnoverGroup)pdPlant.creditSqueezeTGOfBU(session.getCurrentBusinessUnit().getID());
	 			if (tgCreditSqueeze == null)
	 				throw new ServerArchipelException(res.getString("Turnover_Group_for"),res.getString("Turnover_Group_for"));
	 		}
	 		
	 		// Rounding invoice totals with turnover groups requires the plant's rounding turnover
	 		// group.
	 		if (useTurnoverGroup && roundTotalAmntInvoice>0) {
	 			tgRoundInvoiceAmnt = session.getCurrentBusinessUnit().getPlant().getRoundAmntTurnoverGroup();	 			
	 			if (tgRoundInvoiceAmnt==null)
	 				throw new ServerArchipelException(res.getString("Turnover_Group_for_round"),res.getString("Turnover_Group_for_round"));
	 		}
	 		
	 		// AR transaction type "D" with argument 1, used for the invoices of this run.
	 		invARTransactionType = (ARTransactionType)pdARTransactionType.getARTransactionType("D", 1);
		}
 		
		// The debug dumps run last, so the status IDs they print are already loaded.
		logSystemSettingsAndModules(proxyPL, logProcessing);
		logStatusIDs(proxyPL, logProcessing);
		return true;
	}
}

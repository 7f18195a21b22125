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

public class AbstractInvoiceGenerator_OldMechanism implements MethodObject {
	
	protected ABSResourceBundle res;
	protected Session session = AppServer.getCurrentSession();
	protected int DEBUG_LEVEL = 0;
	protected String taxDefinition;
	protected boolean zeroLines;
	protected boolean deliveryDaysUS;
	protected int creditSqueezeType;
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
	protected boolean ssCogEnabled = false; 
	protected boolean ssChargeWashChangesWeek = false;
	protected boolean checkInvoicedBU;
	protected boolean isNETPRICEONINVOICE;
	protected boolean hasBDE;
	protected boolean hasModuleMasterAccountManagement;
	protected int underUseMethod;
	protected boolean hasInvoiceSubscriptions;
	protected boolean hasRENTBASEDONMAX;
	protected boolean isInvoiceFuturePrice; 
	protected int invoiceInactiveCustomer ;
	protected Logger logger = Logger.getLogger(this.getClass());
	private boolean fillCluster = false;
	private boolean recordPassiveTruckStock;
	private long soldFromTruckStockID; 
	private long soldFromStockID; 
	protected boolean hasImageCare = false;
	protected int clusterSelection;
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
	protected int ssSpcChargePerDelNot;
	protected boolean hasRouteAssistant;
	protected boolean hasContractPO;
	protected boolean minimumInvoiceAmtPDA;
	protected int bm2TemporaryStopRentSetting;
	
	/** value of the ROUTEOBLIGATED setting */
	protected boolean isRouteObligated;
	
	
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
	
	protected int coefficientCalculationSS = 0;
	
	/**
	 * Reads the system settings and module flags of the current plant into the fields.
	 */
	@PostConstruct
	private void initialize() throws ServerArchipelException {
		res = ABSResourceBundle.getBundle("InvoiceGenerator_Res", ABSUtil
				.getLocale(session.getCurrentLanguage().getCode()));
		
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
		settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(session.getCurrentBusinessUnit()
				.getPlant());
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
		
		sqProcess = Main.getBean(StatusQuoScheduledProcess.class);
		acceptGiroFormat = 0; 
		try {		   
			acceptGiroFormat = this.getIntSystemSetting("ACCEPTGIROFORMAT");
		} catch (Exception e1) {
			acceptGiroFormat = 0; 
		}
		if(acceptGiroFormat != 0) {
			invoiceFinalization = Main.getBean(InvoiceFinalization.class);
		}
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
				
		Plant plant = session.getCurrentBusinessUnit().getPlant();
		try{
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
	    	hasRouteAssistant = AppServer.getInstance().hasOneOfModules("ROUTEASSISTANT", "ROUTEASSISTANTANDROID");
	    } catch (Exception e) {		   
			hasRouteAssistant = false;
			ExceptionHandlerServer.handleWithLogOnly(e,"");
		}
		
		minimumInvoiceAmtPDA = false;
		try {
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


		logger.setLevel(Level.INFO);
		
	}
	
}

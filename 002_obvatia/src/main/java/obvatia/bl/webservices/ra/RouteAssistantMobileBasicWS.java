/*
 * Base class for the web services that answer a mobile device. It holds data-access objects,
 * per-plant module flags and system settings, and logging helpers for subclasses to use while they
 * handle one request. Construction captures the current session, and after injection initialize()
 * loads the resource bundle, the number formats and three processing beans. A request then calls
 * validateRequest, which resolves the plant, mobile device and employee by code, opens the log
 * file and runs fillSystemSettings; initLogFilePlantAndSettings does the same setup when the plant
 * and log file are already known. The remaining helpers build ID lists, business-hour DTOs, tax
 * types and validation messages from that loaded state.
 */
package obvatia.bl.webservices.ra;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.bl.billing.SettlementAndSoilCountProcessing;
import obvatia.bl.billing.States;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.DeliveryOrPickUp;
import obvatia.bl.delivery.StraightEvenReturnProcessing;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.applicationaccess.IPDContactCategory;
import obvatia.dal.applicationaccess.IPDContactCause;
import obvatia.dal.applicationaccess.IPDContactResolution;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineAdjust;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteTransTypeReasonCode;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDRouteTransactionType;
import obvatia.dal.billing.IPDSafetyCheckHistory;
import obvatia.dal.billing.IPDSafetyCheckPerTruck;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.dal.billing.IPDStatement;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.billing.IPDTaxDefinition;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.contract.IPDContract;
import obvatia.dal.contract.IPDContractProduct;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDContactPersonFunction;
import obvatia.dal.customer.IPDCostCenter;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerInsurancePrice;
import obvatia.dal.customer.IPDCustomerSurveyType;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDFirstDeliveryScheme;
import obvatia.dal.customer.IPDGainLostReason;
import obvatia.dal.customer.IPDPredefinedContactNotes;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDContainerScan;
import obvatia.dal.delivery.IPDContainerType;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.delivery.IPDTruck;
import obvatia.dal.garment.IPDEmblemTemplate;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.garment.IPDLocker;
import obvatia.dal.garment.IPDMobileDevice;
import obvatia.dal.garment.IPDOrderPriority;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDStandardInventory;
import obvatia.dal.garment.IPDStay;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerAccountabilityHist;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDModification;
import obvatia.dal.product.IPDModificationGroup;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.scan.IPDAutomaticFlag;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.dto.ra.BusinessHoursDTO;
import obvatia.dto.ra.CustomerDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.RoundingMode;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.PostConstruct;

/**
 * Abstract, and all state lives in instance fields, so each subclass instance carries one
 * request's plant, device, employee, log file and settings, filled in by validateRequest or
 * initLogFilePlantAndSettings.
 */
public abstract class RouteAssistantMobileBasicWS implements MethodObject {

    /**
     * Session of the thread that built this instance; the instance initializer below sets it, and
     * initialize() reads its language for the resource bundle.
     */
    protected Session session;
    protected ContractService contractService;

    {
        // Runs as part of construction, so session is already set when the @PostConstruct method
        // initialize() runs.
        session = AppServer.getCurrentSession();
    }

    /**
     * Called by the container after construction and injection; it must finish before
     * fillSystemSettings, because every catch block there calls res.getString.
     */
    @PostConstruct
    private void initialize() {
        try {
            // The bundle is only loaded when none is set yet. Its locale is the session language
            // code in lower case plus the JVM default country, so a language code "EN" on a JVM
            // whose default country is US gives en_US.
            if (res == null) {
                res = ABSResourceBundle.getBundle("RouteAssistantWebServices_Res",
                        new Locale(session.getCurrentLanguage().getCode().toLowerCase(),
                                Locale.getDefault().getCountry()));
            }
            // floatFormat stays null until this line has run.
            initLocaleFormats();
            // The three processing beans come from the application context through Main.getBean,
            // not from injection into this object.
            deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
            straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
            settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
        } catch (Exception e) {
            writeError(e.getMessage(), e);
        }
    }

    /**
     * Data-access objects used by this class and its subclasses. This class reads only pdPlant,
     * pdMobileDevice, pdEmployee, pdEmailSettings, pdRouteStop, pdTaxDefinition and
     * pdInvoiceLineType, and assigns none of them itself.
     */
    protected IPDPlant pdPlant;
    protected IPDCountry pdCountry;
    protected IPDMobileDevice pdMobileDevice;
    protected IPDEmployee pdEmployee;
    protected IPDRouteControl pdRouteControl;
    protected IPDStop pdStop;
    protected IPDSysUserProfile pdSYSUser;
    protected IPDUniqueIdConfiguration pdUniqueIdConfiguration;
    protected IPDInvoiceHeader pdInvoiceHeader;
    protected IPDInvoiceLine pdInvoiceLine;
    protected IPDCustomer pdCustomer;
    protected IPDRouteStop pdRouteStop;
    protected IPDRoute pdRoute;
    protected IPDReasonCode pdReasonCode;
    protected IPDCustomerSpecialCharge pdCustomerSpecialCharge;
    protected IPDProductListPerCustomer pdProductListPerCustomer;
    protected IPDStraightEvenReturn pdStraightEvenReturn;
    protected IPDCustomerSurveyType pdCustomerSurveyType;
    protected IPDARTransaction pdARTransaction;
    protected IPDSafetyCheckPerTruck pdSafetyCheckPerTruck;
    protected IPDSafetyCheckHistory pdSafetyCheckHistory;
    protected IPDPackingNote pdPackingNote;
    protected IPDTruck pdTruck;
    /**
     * Set by initialize() from the application context.
     */
    protected DeliverySchemeProcedures deliverySchemesProcedures;
    protected StraightEvenReturnProcessing straightEvenReturnProcessing;
    protected SettlementAndSoilCountProcessing settlementAndSoilCountProcessing;
    protected RAMobileContractManagement raMobileContractManagement;
    protected IPDBusinessUnit pdBusinessUnit;
    protected IPDInvoiceLineAdjust pdInvoiceLineAdjust;
    protected IPDContainerType pdContainerType;
    protected IPDContactCategory pdContactCategory;
    protected IPDContactCause pdContactCause;
    protected IPDContactResolution pdContactResolution;
    protected IPDContactPersonFunction pdContactPersonFunction;
    protected IPDPredefinedContactNotes pdPredefinedContactNotes;
    protected IPDPackingNoteContainer pdPackingNoteContainer;
    protected IPDDeliveryPoint pdDeliveryPoint;
    protected IPDContainer pdContainer;
    protected IPDContainerScan pdContainerScan;
    protected IPDRouteTransaction pdRouteTransaction;
    protected IPDRouteTransactionType pdRouteTransactionType;
    protected IPDContactPerson pdContactPerson;
    protected IPDContact pdContact;
    protected IPDWearer pdWearer;
    protected IPDRouteTransTypeReasonCode pdRouteTransactionTypeReasonCode;
    protected IPDDepartment pdDepartment;
    protected IPDWearerFunction pdWearerFunction;
    protected IPDLocker pdLocker;
    protected IPDProduct pdProduct;
    protected IPDFinishingMethod pdFinishingMethod;
    protected IPDSizeDefinition pdSizeDefinition;
    protected IPDProductSize pdProductSize;
    protected IPDEmblemTemplate pdEmblemTemplate;
    protected IPDStandardInventory pdStandardInventory;
    protected IPDFlag pdFlag;
    protected IPDUniqueItem pdUniqueItem;
    protected IPDUniqueItemNonPool pdUniqueItemNonPool;
    protected IPDContract pdContract;
    protected IPDContractsPerCustomer pdContractsPerCustomer;
    protected IPDCostCenter pdCostCenter;
    protected IPDDistributionPoint pdDistributionPoint;
    protected IPDUniqueItemFlag pdUniqueItemFlag;
    protected IPDWearerEmployment pdWearerEmployment;
    protected IPDOrderPriority pdOrderPriority;
    protected IPDSysUserProfile pdSysUserProfile;
    protected IPDInvoiceLineType pdInvoiceLineType;
    protected IPDTaxDefinition pdTaxDefinition;
    protected IPDTaxGroup pdTaxGroup;
    protected IPDWearerInventory pdWearerInventory;
    protected IPDAutomaticFlag pdAutomaticFlag;
    protected IPDStay pdStay;
    protected IPDScan pdScan;
    protected IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
    protected IPDStatus pdStatus;
    protected IPDWorkOrder pdWorkOrder;
    protected IPDSoilTicketLine pdSoilTicketLine;
    protected IPDSoilTicket pdSoilTicket;
    protected IPDWearerAccountabilityHist pdWearerAccountabilityHist;
    protected IPDModificationGroup pdModificationGroup;
    protected IPDModification pdModification;
    protected IPDStatement pdStatement;
    protected IPDQualityGrade pdQualityGrade;
    protected IPDNonUniqueItem pdNonUniqueItem;
    protected IPDEmailSetting pdEmailSettings;
    protected IPDGainLostReason pdGainLostReason;
    protected IPDContractProduct pdContractProduct;
    protected IPDCustomerInsurancePrice pdCustomerInsurancePrice;
    protected IPDFirstDeliveryScheme pdFirstDeliveryScheme;
    protected IPDDeliveryScheme pdDeliveryScheme;
    protected IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
    protected IPDPackingNoteLine pdPackingNoteLine;
    protected final static String SPACE = " ";
    protected final static String EMPTY = "";
    /**
     * Plant of the current mobile device.
     */
    protected Plant plant;
    protected String plantCode;
    /**
     * Set by validateRequest after the device is found by plant and code, or by setMobileDevice.
     */
    protected MobileDevice mobileDevice;
    protected String mobileDeviceCode;
    protected String username;
    protected String laundryCode;
    protected String versionPDA;
    /**
     * Employee linked to the mobile device, loaded in validateRequest after the device lookup.
     */
    protected Employee emp;
    /**
     * Built by initLocaleFormats with a dot as decimal separator and HALF_UP rounding; null before
     * that method runs.
     */
    public DecimalFormat floatFormat;
    /**
     * Whole-number pattern with no grouping; 12.7 formats as "13" under the default rounding.
     */
    public DecimalFormat integerFormat = new DecimalFormat("###0");
    /**
     * Module flags, each filled by fillSystemSettings from AppServer.hasModule for the plant code;
     * false until that method runs.
     */
    protected boolean hasModuleContract;
    protected boolean hasModuleContact;
    protected boolean hasWISBasisModule;
    protected boolean hasRASModule;
    protected boolean hasNavigationModule;
    protected boolean hasSoilCountLoss;
    protected boolean hasBKLModuleActive;
    protected boolean hasKNTModuleActive;
    protected boolean hasRAAndroidModule;
    protected boolean hasRAGarmentModule; 
    protected boolean hasRAContainerModule; 
    protected boolean hasSoilScanModule;
    protected boolean hasReliefDriver;
    protected boolean hasUhfReaderModule;
    protected boolean hasRouteAssistantContractModule;
    protected boolean hasImageCareModule;
    protected boolean hasChargeSpecialSizeModule; 
    protected boolean hasBudgetProtectionModule;
    protected boolean hasRouteSorting; 
    protected boolean hasMerchandiseBuyoutCharge; 
    protected boolean hasSmartBarcodes; 
    protected boolean hasRouteAssistantBillDamageModule;
    
    /**
     * Settings from here down are filled by fillSystemSettings; where a lookup fails, the field
     * keeps the default assigned there or, if none is assigned, the value from before the call.
     */
    protected int syncTimer = 0;
    protected int defaultWearerNr = 0;
    protected int stopOrderChange = 0;
    protected boolean autoSyncStop;
    protected boolean autoSyncRoute;
    protected boolean garmentOrdering; 
    protected boolean voiceRecord;
    protected boolean editDelQty;
    protected boolean showWorkOrders; 
    protected boolean settlementAdjDelQty;
    protected boolean settlementActive;
    protected boolean selectDrivingDate; 
    protected boolean pdaAllowCashPayment;
    protected boolean raShowDepartment;
    protected boolean wearerinvprice;
    protected boolean bAllowInvoiceAdjust;
    protected boolean bVoiceRecording;
    protected boolean bPDADeliverPickUp;
    protected boolean quitContract;
    protected boolean tempStop;
    protected boolean soilCountLoss;
    protected boolean showAccountability; 
    /**
     * Read with getFloatSettingValue; when the lookup fails it keeps its previous value, 0 on the
     * first call.
     */
    protected float soilDeviationPercentage;
    /**
     * Four flags, one per billing setting, filled by fillSystemSettings; all four are false when
     * the contract module is missing.
     */
    protected boolean[] billingMethod;
    /**
     * Charset name derived from the integer setting EXPORTCHARSET through
     * ABSUtil.getCharsetForSystemSetting.
     */
    protected String charsetName = "";
    protected boolean isSOILCOUNTINSTREVENEXCH;
    /**
     * Defaults to 1; fillSystemSettings keeps that default when the lookup fails.
     */
    protected int aragingmethod = 1;
    protected int productSelect = 0;
    protected int maxWearersPDA = 0;
    protected int showWoForLastXDays = 0;
    protected int raShowAccForLastXDays = 0;
    protected boolean insuranceMMPReadOnly;
    /**
     * Day-month-year pattern; these three formatters are shared fields, and tf formats business
     * hours as 24-hour "HH:mm".
     */
    protected SimpleDateFormat sdftLogUS = new SimpleDateFormat("dd-MM-yyyy");
    protected SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
    protected SimpleDateFormat dateAndTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    /**
     * Log file for the current request; null until createLogFile or setRaLog sets it, and every
     * write helper skips writing while it is null.
     */
    protected RALogFile raLog;
    protected ABSResourceBundle res;
    protected String pdaSettingsPassword;
    protected int showRememberMeCredentials;
    /**
     * Threshold used by writeMessage(String, int); read by getDebugLevel and 0 when that lookup
     * fails.
     */
    protected int debugLevel;
    /**
     * Holds the RASCANTRANSPORTITEMS value only when the container conditions in
     * fillSystemSettings are met; otherwise it keeps its previous value, 0 initially.
     */
    protected int unloadActive;
    protected boolean useRouteCheckInScreen;
    protected boolean scanContainerActive;
    /**
     * fillSystemSettings sets this to 1 before its lookup, so 1 remains whenever the lookup fails.
     */
    protected int settingActivateReplacementFlag;
    protected int lockerNumberNumeric;
    protected boolean noSignatureButton;
    protected int captureGPS;
    protected int googleMapsNagivation;
    protected boolean containerRecordingActive; 
    protected BillingService billingService;
    protected HelperService helperService;
    protected int weeksWarnLossCharge;
    protected boolean taxDefinitionUS;
    protected boolean updateSTRAIGHTEVENRETURNSTATUS; 
    protected int changesWeekRelatedToMax;
    protected boolean emailInvoices;
    protected boolean emailStatement;
    protected boolean isLST;
    protected int routeCodeCheck; 
    protected boolean isChangesWeekRelatedToMaxDefault; 
    protected int routeReturnItemReduction; 
    protected String damageChargeLineTypeDescription;
    protected int lossChargeInventoryType;
    protected int raReplacementAutoreturn;
    /**
     * Billing-method codes 1 to 10 shared with subclasses; each value is distinct.
     */
    protected final static int BM_1_FIXED = 1;
    protected final static int BM_1_MOUNTED = 2;
    protected final static int BM_1_GARMENTS = 3;
    protected final static int BM_2_RENT_BASED_ON_MINIMUM = 4;
    protected final static int BM_3_RENT_ONLY = 5;
    protected final static int BM_3_RENT_AND_WASH = 6;
    protected final static int BM_3_WASHING_ONLY = 7;
    protected final static int BM_4_SALES = 8;
    protected final static int BM_4_WASHING_ONLY = 9;
    protected final static int BM_1_GARMENTS_WITH_NO_FREQ = 10;
    
    /**
     * Delivery-screen codes 1 to 5 shared with subclasses.
     */
    protected final static int DELIVERY_SCREEN_STRAIGHT_EVEN_EXCHANGE = 1;
    protected final static int DELIVERY_SCREEN_DELAYED_EXCHANGE = 2;
    protected final static int DELIVERY_SCREEN_STANDING_ORDER = 3;
    protected final static int DELIVERY_SCREEN_SALES = 4;
    protected final static int DELIVERY_SCREEN_GARMENTS = 5;
    
    protected final static int SMART_BARCODES_LENGTH = 10;
    
    /**
     * Fills the module flags and system settings for the given plant. Each setting sits in its own
     * try block, so one failing lookup only logs an error and leaves that field at its default
     * while the rest still load. res must already be set, because each catch block reads it, and
     * the field plant must be set before the damage-charge description is loaded near the end.
     */
    public void fillSystemSettings(Plant plant) throws ServerArchipelException {
        try {
            // The database code comes from the application server, not from the plant; on failure
            // the field keeps its previous value.
            laundryCode = AppServer.getInstance().getDatabaseCode();
        } catch (Exception e) {
              writeError(new StringBuilder("Laundry code ").append(laundryCode).toString(), e);
        }

        // The module checks sit outside any try block, so anything they throw leaves this method
        // before any setting below is read.
        hasModuleContract = AppServer.getInstance().hasModule(plant.getCode(),
                "ROUTEASSISTANTCONTRACT");
        
       hasSoilCountLoss = AppServer.getInstance().hasModule(plant.getCode(),
    		   "SOILCOUNTLOSS");
        
        hasModuleContact = AppServer.getInstance().hasModule(plant.getCode(),
                "CONTACTMANAGER");

        hasWISBasisModule = AppServer.getInstance().hasModule(plant.getCode(),
                "WISBASIS");

        hasRASModule = AppServer.getInstance().hasModule(plant.getCode(),
                "RAS");

        hasNavigationModule = AppServer.getInstance().hasModule(plant.getCode(),
                "ROUTEASSISTANTNAVIGATION");

        hasBKLModuleActive = AppServer.getInstance().hasModule(plant.getCode(),
                "BKLBASIS");

        hasKNTModuleActive = AppServer.getInstance().hasModule(plant.getCode(),
                "KNT");

        hasRAAndroidModule = AppServer.getInstance().hasModule(plant.getCode(), //
                "ROUTEASSISTANTANDROID"); 

        hasRAGarmentModule = AppServer.getInstance().hasModule(plant.getCode(), //
                "ROUTEASSISTANTGARMENT"); 

        hasRAContainerModule = AppServer.getInstance().hasModule(plant.getCode(), //
    		"ROUTEASSISTANTCONTAINER"); 
        
        hasSoilScanModule = AppServer.getInstance().hasModule(plant.getCode(), //
        		"ROUTEASSISTANTSOILSCAN"); 
        
        hasReliefDriver = AppServer.getInstance().hasModule(plant.getCode(), //
        		"RELIEFDRIVER"); 

        hasUhfReaderModule = AppServer.getInstance().hasModule(plant.getCode(), //
        		"UHFREADER"); 
        
        // Reads the same module key as hasModuleContract above, so after this method the two flags
        // always hold the same value.
        hasRouteAssistantContractModule = AppServer.getInstance().hasModule(plant.getCode(), //
        		"ROUTEASSISTANTCONTRACT");
        
        hasImageCareModule = AppServer.getInstance().hasModule(plant.getCode(), //
        		"IMAGECARE");
        
        hasChargeSpecialSizeModule = AppServer.getInstance().hasModule(plant.getCode(), //
        		"CHARGESPECIALSIZE");
        
        hasBudgetProtectionModule = AppServer.getInstance().hasModule(plant.getCode(), //
        		"BUDGETPROTECTION");   
        
        hasRouteSorting = AppServer.getInstance().hasModule(plant.getCode(), //
        		"ROUTESORTING"); 

        hasMerchandiseBuyoutCharge = AppServer.getInstance().hasModule(plant.getCode(), //
        		"MERCHANDISEBUYOUTCHARGE"); 

        hasSmartBarcodes = AppServer.getInstance().hasModule(plant.getCode(), //
        		"SMARTBARCODES");        

        hasRouteAssistantBillDamageModule = AppServer.getInstance().hasModule(plant.getCode(), //
        		"ROUTEASSISTANTBILLDAMAGE"); 

        // The field is reset before the lookup, so a failed lookup yields 0 rather than a value
        // left from an earlier call.
        syncTimer = 0;
        try {
            syncTimer = AppServer.getInstance().getIntSettingValue(plant,
                    "PDASYNCINTERVAL");
        } catch (Exception ex) {
            writeError(res.getString("Error_setting") + " "
                    + "PDASYNCINTERVAL");
            syncTimer = 0;
        }

        autoSyncStop = false;
        try {
            autoSyncStop = AppServer.getInstance().getBooleanSettingValue(plant,
                    "PDAAUTOSYNCSTOP");
        } catch (Exception ex) {
            writeError(res.getString("Error_setting") + " "
                    + "PDAAUTOSYNCSTOP");
            autoSyncStop = false;
        }

        autoSyncRoute = false;
        try {
            autoSyncRoute = AppServer.getInstance().getBooleanSettingValue(plant,
                    "PDAAUTOSYNCROUTE");
        } catch (Exception ex) {
            writeError(res.getString("Error_setting") + " "
                    + "PDAAUTOSYNCROUTE");
            autoSyncRoute = false;
        }

        // The raw setting is kept in a local because garmentOrdering and showAccountability below
        // each combine it with the garment module flag.
        boolean pdaGarmentOrderSS = false; 
        try {
        	pdaGarmentOrderSS = AppServer.getInstance().getBooleanSettingValue(plant,
                    "PDAGARMENTORDER");
        } catch (Exception ex) {
            writeError(res.getString("Error_setting") + " "
                    + "PDAGARMENTORDER");
            pdaGarmentOrderSS = false;
        }
        
        // Garment ordering needs both the setting and the module; with the setting true but no
        // ROUTEASSISTANTGARMENT module it stays false.
        garmentOrdering = pdaGarmentOrderSS && hasRAGarmentModule; 

        voiceRecord = false;
        try {
            voiceRecord = AppServer.getInstance().getBooleanSettingValue(plant,
                    "PDAVOICERECORDING");
        } catch (Exception ex) {
            writeError(res.getString("Error_setting") + " "
                    + "PDAVOICERECORDING");
            voiceRecord = false;
        }

        // No reset here, so a failed lookup keeps the previous value, 0 on the first call.
        try {
            defaultWearerNr = AppServer.getInstance().getIntSettingValue(plant, "DEFAULTWEARERNR");
        } catch (Exception ex) {
            writeError(res.getString("Error_setting") + " " + "DEFAULTWEARERNR");
        }

        // Defaults to false; when the first lookup fails a second lookup with a trailing space in
        // the key is tried, and false remains only when both fail.
        editDelQty = false;
        try {
            editDelQty = AppServer.getInstance().getBooleanSettingValue(plant,
                    "PDAEDITDELIVERQTY");
        } catch (Exception ex) {
            writeError(res.getString("Error_setting")
                    + "PDAEDITDELIVERQTY");
            editDelQty = false;
            try {
                // Retry with a trailing space in the setting name.
                editDelQty = AppServer.getInstance().getBooleanSettingValue(plant,
                        "PDAEDITDELIVERQTY" + " ");
            } catch (Exception ex2) {
                writeError(res.getString("Error_setting") + " "
                        + "PDAEDITDELIVERQTY");
                editDelQty = false;
            }
        }
        
        try {
			isSOILCOUNTINSTREVENEXCH = AppServer.getInstance().getBooleanSettingValue(plant,
					"SOILCOUNTINSTREVENEXCH"); 
		} catch (Exception e) {
			writeError(res.getString("Error_setting")+ "SOILCOUNTINSTREVENEXCH");
			isSOILCOUNTINSTREVENEXCH = false;
			}

        // Charset setting defaults to 0 when the lookup fails, and that 0 is still passed to the
        // charset helper below.
        int chset = 0;
        try {
            chset = AppServer.getInstance().getIntSettingValue(plant, "EXPORTCHARSET");
        } catch (Exception ex) {
            writeError(res.getString("Error_setting") + " " + "EXPORTCHARSET");
            chset = 0;
        }
        charsetName = ABSUtil.getCharsetForSystemSetting(chset);

        // Reset to 1 before the lookup so a failed lookup yields 1.
        aragingmethod = 1;
        try {
            aragingmethod = AppServer.getInstance().getIntSettingValue(plant,
                    "ARAGINGMETHOD");
        } catch (Exception ex) {
            writeError(res.getString("Error_setting") + " "
                    + "ARAGINGMETHOD");
        }

        // A new array is made on each call. Index 0 reads BILL1FLATRATEDRENT, 1 reads
        // BILL2RENTBASEDONMIN, 2 reads BILL3CIRCULATINGINV and 3 reads BILL4PIECERENTONLY, each
        // false when its own lookup fails.
        billingMethod = new boolean[4];
        if (!hasModuleContract) {
            for (int i = 0; i < 4; i++) {
                billingMethod[i] = false;
            }
        } else {
            billingMethod[0] = false;
            try {
                billingMethod[0] = AppServer.getInstance().getBooleanSettingValue(plant,
                        "BILL1FLATRATEDRENT");
            } catch (Exception e) {
                writeError(res.getString("Error_setting") + " "
                        + "BILL1FLATRATEDRENT");
            }

            billingMethod[1] = false;
            try {
                billingMethod[1] = AppServer.getInstance().getBooleanSettingValue(plant,
                        "BILL2RENTBASEDONMIN");
            } catch (Exception e) {
                writeError(res.getString("Error_setting") + " "
                        + "BILL2RENTBASEDONMIN");
            }

            billingMethod[2] = false;
            try {
                billingMethod[2] = AppServer.getInstance().getBooleanSettingValue(plant,
                        "BILL3CIRCULATINGINV");
            } catch (Exception e) {
                writeError(res.getString("Error_setting") + " "
                        + "BILL3CIRCULATINGINV");
            }

            billingMethod[3] = false;
            try {
                billingMethod[3] = AppServer.getInstance().getBooleanSettingValue(plant,
                        "BILL4PIECERENTONLY");
            } catch (Exception e) {
                writeError(res.getString("Error_setting") + " "
                        + "BILL4PIECERENTONLY");
            }
        }

        settlementAdjDelQty = false;
        try {
            settlementAdjDelQty = AppServer.getInstance().getBooleanSettingValue(plant,
                    "SETTLEMENTADJDELIVERQTY");
        } catch (Exception e) {
            writeError(res.getString("Error_setting") + " "
                    + "SETTLEMENTADJDELIVERQTY");
        }

        settlementActive = false;
        try {
            settlementActive = AppServer.getInstance().getBooleanSettingValue(plant,
                    "SETTLEMENTACTIVE");
        } catch (Exception e) {
            writeError(res.getString("Error_setting") + " "
                    + "SETTLEMENTACTIVE");
        }

        // Fields read without a reset, such as this one, keep the previous value when the lookup
        // fails, false on the first call.
        try {
            wearerinvprice = AppServer.getInstance().getBooleanSettingValue(plant,
                    "WEARERINVENTPRICE");
        } catch (Exception e) {
            writeError(res.getString("Error_setting") + " "
                    + "WEARERINVENTPRICE");
        }

        try {
            bAllowInvoiceAdjust = AppServer.getInstance().getBooleanSettingValue(plant,
                    "PDAINVOICEADJUST");
        } catch (Exception e) {
            writeError(res.getString("Error_setting") + " "
                    + "PDAINVOICEADJUST");
        }

        // Reads the same PDAVOICERECORDING key as voiceRecord above, so the two fields hold the
        // same value when both lookups succeed.
        try {
            bVoiceRecording = AppServer.getInstance().getBooleanSettingValue(plant,
                    "PDAVOICERECORDING");
        } catch (Exception e) {
            writeError(res.getString("Error_setting") + " "
                    + "PDAVOICERECORDING");
        }

        // Reset to 0 so a failed lookup yields 0.
        stopOrderChange = 0;
        try {
            stopOrderChange = AppServer.getInstance().getIntSettingValue(plant,
                    "STOPORDERCHANGE");
            // A value of 2 becomes 1 when STOPNRIMPORTANT is true; for example 2 with
            // STOPNRIMPORTANT true gives 1, with it false stays 2, and 0 or 1 pass unchanged. A
            // failure of the second lookup lands in the same catch and keeps the 2 already read.
            if (stopOrderChange == 2) {
                if (AppServer.getInstance().getBooleanSettingValue(plant,
                        "STOPNRIMPORTANT")) {
                    stopOrderChange = 1;
                }
            }
        } catch (Exception e) {
            writeError(res.getString("Error_setting") + " "
                    + "STOPORDERCHANGE");
        }
        
        try {
            bPDADeliverPickUp = AppServer.getInstance().getBooleanSettingValue(plant,
                    "PDADELIVERPICKUP");
        } catch (Exception e) {
            writeError(res.getString("Error_setting") + " "
                    + "PDADELIVERPICKUP");
        }
        
        try {
            quitContract = AppServer.getInstance().getBooleanSettingValue(plant,
                    "PDAALLOWQUITCONTRACT");
        } catch (Exception e) {
            writeError(res.getString("Error_setting") + " "
                    + "PDAALLOWQUITCONTRACT");
        }

        try {
            tempStop = AppServer.getInstance().getBooleanSettingValue(plant,
                    "PDAALLOWTEMPSTOP");
        } catch (Exception e) {
            writeError(res.getString("Error_setting") + " "
                    + "PDAALLOWTEMPSTOP");
        }

        try {
            productSelect = AppServer.getInstance().getIntSettingValue(plant,
                    "PDAPRODUCTSELECT");
        } catch (Exception ex) {
            writeError(res.getString("Error_setting") + " "
                    + "PDAPRODUCTSELECT");
        }
         // Without the SOILCOUNTLOSS module the setting is not read and the flag is forced to
         // false.
         try {
        	 if (hasSoilCountLoss){
        		 soilCountLoss = AppServer.getInstance().getBooleanSettingValue(plant,
        				 "SOILCOUNTLOSS"); 	 
        	 }else{
        		 soilCountLoss = false;
        	 }
        	 
        	 
			} catch (Exception e) {
				writeError(res.getString("Error_setting") + " " + "SOILCOUNTLOSS");
			}

         try {
             pdaSettingsPassword = AppServer.getInstance().getStringSettingValue(plant,
                     "PDASETTINGSPASSWORD");
         } catch (Exception e) {
             writeError(res.getString("Error_setting") + " " + "PDASETTINGSPASSWORD");
         }

         try {
             showRememberMeCredentials = AppServer.getInstance().getIntSettingValue(plant,
            		 "SHOWREMEMBERMECREDENTIALS");
         } catch (Exception e) {
             writeError(res.getString("Error_setting") + " " + "SHOWREMEMBERMECREDENTIALS");
         }
         
         // The two integer settings are kept in locals; they only reach fields through the
         // container conditions below.
         int rasScanTransportItems = 0;
         containerRecordingActive = false;
         try {
            rasScanTransportItems = AppServer.getInstance().getIntSettingValue(plant,
                    "RASCANTRANSPORTITEMS");
          } catch (Exception e) {
            writeError(res.getString("Error_setting") + " " + "RASCANTRANSPORTITEMS");
          }

        int rasContainerRecording = 0;
        try {
            rasContainerRecording = AppServer.getInstance().getIntSettingValue(plant,
                    "RACONTAINERRECORDING");
        } catch (Exception e) {
            writeError(res.getString("Error_setting") + " " + "RACONTAINERRECORDING");
        }
         
        try {
			containerRecordingActive = AppServer.getInstance().getBooleanSettingValue(plant,
			     "CONTAINERRECORDINGACTIVE");
		    } catch (Exception e) {
		      writeError(res.getString("Error_setting") + " " + "CONTAINERRECORDINGACTIVE");
		    }
		      
		    // Example: with KNT, container recording active, the container module,
		    // RASCANTRANSPORTITEMS 3 and RACONTAINERRECORDING 0, unloadActive becomes 3; with
		    // RASCANTRANSPORTITEMS 1 it stays as it was.
		    if (hasKNTModuleActive && containerRecordingActive && rasScanTransportItems > 1 && rasContainerRecording == 0
				&& hasRAContainerModule) {
			     unloadActive = rasScanTransportItems;
		    }
		      
		    // With RACONTAINERRECORDING 1 and the same module conditions, container scanning is
		    // switched on. Neither this flag nor unloadActive is reset in this method, so a value
		    // set by an earlier call survives.
		    if (hasKNTModuleActive && containerRecordingActive && rasContainerRecording == 1
                    && hasRAContainerModule) {
			     scanContainerActive = true;
		    }
         
         useRouteCheckInScreen = false;
         try {
             useRouteCheckInScreen = AppServer.getInstance().getBooleanSettingValue(plant,
            		 "USEROUTECHECKINSCREEN");
         } catch (Exception e) {
             writeError(res.getString("Error_setting") + " " + "USEROUTECHECKINSCREEN");
         }

         try {
             maxWearersPDA = AppServer.getInstance().getIntSettingValue(plant, "MAXWEARERSPDA");
         } catch (Exception e) {
             writeError(res.getString("Error_setting") + " " + "MAXWEARERSPDA");
         }

		  // Defaults to 1; unlike the other settings, this lookup uses the plant of the session's
		  // current business unit rather than the plant passed in.
		  settingActivateReplacementFlag = 1;
		  try {
			  settingActivateReplacementFlag = AppServer.getInstance()
			          .getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
			                  "ACTIVATEREPLACEMENTFLAG");
		  } catch (Exception ex) {
			  writeError(res.getString("Error_setting") + " " + "ACTIVATEREPLACEMENTFLAG");
		  }
		  
		  try {
             lockerNumberNumeric = AppServer.getInstance().getIntSettingValue(
            		 plant, "LOCKERNUMBERNUMERIC");
         } catch (Exception e) {
             writeError(res.getString("Error_setting") + " " + "LOCKERNUMBERNUMERIC");
         }

         noSignatureButton = false;
         try {
        	 noSignatureButton = AppServer.getInstance().getBooleanSettingValue(plant,
        			 "PDANOSIGNATUREBUTTON");
         } catch (Exception e) {
        	 noSignatureButton = false;
             writeError(res.getString("Error_setting") + " " + "PDANOSIGNATUREBUTTON");
         }

         try {
             captureGPS = AppServer.getInstance().getIntSettingValue(plant, "CAPTUREGPSLOCATION");
         } catch (Exception e) {
             writeError(res.getString("Error_setting") + " " + "CAPTUREGPSLOCATION");
         }
         
         try {
             googleMapsNagivation = AppServer.getInstance().getIntSettingValue(plant, "GOOGLEMAPSNAVIGATION");
         } catch (Exception e) {
             writeError(res.getString("Error_setting") + " " + "GOOGLEMAPSNAVIGATION");
         }
         
         try {
             weeksWarnLossCharge = AppServer.getInstance().getIntSettingValue(plant,
                     "WEEKSWARNLOSSCHARGE");
           } catch (Exception e) {
             writeError(res.getString("Error_setting") + " " + "WEEKSWARNLOSSCHARGE");
           }   
         
          // True only when the TAXDEFINITION string is exactly "US"; a null value throws inside
          // the try and leaves false.
          taxDefinitionUS = false; 
	      try {
	    	  taxDefinitionUS = AppServer.getInstance().getStringSettingValue(plant, "TAXDEFINITION").equals("US");
	      } catch (Exception ex) {
	    	  writeError(res.getString("Error_setting") + " " + "TAXDEFINITION");
	      }

		selectDrivingDate = false;
		try {
			selectDrivingDate = AppServer.getInstance().getBooleanSettingValue(plant,
					"PDASELECTDRIVINGDATE");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " " + "PDASELECTDRIVINGDATE");
		}
		
		boolean showWorkOrdersSS = false; 
		try {
			showWorkOrdersSS = AppServer.getInstance().getBooleanSettingValue(plant, "RASHOWWORKORDERS");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " " + "RASHOWWORKORDERS");
		}
		// Work orders are shown only when garment ordering is on and RASHOWWORKORDERS is true.
		showWorkOrders = garmentOrdering && showWorkOrdersSS;
		
		// The day range is only read when work orders are shown; otherwise showWoForLastXDays
		// keeps its previous value, 0 initially.
		if (showWorkOrders) {
			try {
				showWoForLastXDays = AppServer.getInstance().getIntSettingValue(plant, "RASHOWWOFORLASTXDAYS");
			} catch (Exception e) {
	            writeError(res.getString("Error_setting") + " " + "RASHOWWOFORLASTXDAYS");				
			}
		}
		
		try {
			changesWeekRelatedToMax= AppServer.getInstance().getIntSettingValue(plant, "CHANGESWEEKRELATEDTOMAX");
		} catch (Exception e) {
            writeError(res.getString("Error_setting") + " " + "CHANGESWEEKRELATEDTOMAX");				
		}
		
        try {
        	soilDeviationPercentage = AppServer.getInstance().getFloatSettingValue(plant, "SOILDEVIATIONPERCENTAGE");
		} catch (Exception e) {
            writeError(res.getString("Error_setting") + " " + "SOILDEVIATIONPERCENTAGE");				
		}
		
		boolean showAccountabilitySS = false;
		try {
			showAccountabilitySS = AppServer.getInstance().getBooleanSettingValue(plant, "RASHOWACCOUNTABILITY");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " " + "RASHOWACCOUNTABILITY");
		}

		// Equivalent to garmentOrdering && showAccountabilitySS, because garmentOrdering is the
		// first two terms combined.
		showAccountability = pdaGarmentOrderSS && hasRAGarmentModule && showAccountabilitySS;
		
		try {
			raShowAccForLastXDays = AppServer.getInstance().getIntSettingValue(plant, "RASHOWACCFORLASTXDAYS");
		} catch (Exception e) {
            writeError(res.getString("Error_setting") + " " + "RASHOWACCFORLASTXDAYS");				
		}
		
		pdaAllowCashPayment = false;
		try {
			pdaAllowCashPayment = AppServer.getInstance().getBooleanSettingValue(plant, "PDAALLOWCASHPAYMENT");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " " + "PDAALLOWCASHPAYMENT");
		}
		
		raShowDepartment = false;
		try {
			raShowDepartment = AppServer.getInstance().getBooleanSettingValue(plant, "RASHOWDEPARTMENT");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " " + "RASHOWDEPARTMENT");
		}
        
		// Document type 1 is checked for invoices and type 2 for statements; pdEmailSettings must
		// be set, otherwise the call fails and the flag stays false.
		emailInvoices = false;
        try {
			emailInvoices = pdEmailSettings.existEmailSettingForDocType(plant.getID(), 1);
		} catch (Exception e) {
			writeError(res.getString("Error getting Email Invoices Settings"));			
		}
        
        emailStatement = false;
		try {
			emailStatement = pdEmailSettings.existEmailSettingForDocType(plant.getID(), 2);
		} catch (Exception e) {
			writeError(res.getString("Error getting Email Statement Settings"));	
		}
        
		insuranceMMPReadOnly = false;
		try {
			insuranceMMPReadOnly = AppServer.getInstance().getBooleanSettingValue(plant, "INSURANCEMMPREADONLY");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " " + "INSURANCEMMPREADONLY");
		}
		
		// Compares the company short name with the LST code ignoring case; this line has no try
		// block.
		isLST = CustomerCode.LST.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());

		try {
			routeCodeCheck = AppServer.getInstance().getIntSettingValue(plant, "ROUTECODECHECK");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " " + "ROUTECODECHECK");
		}
		
		// Records whether CHANGESWEEKRELATEDTOMAX is taken from the default rather than set for
		// the plant.
		try {
			isChangesWeekRelatedToMaxDefault = AppServer.getInstance().isSettingUsedAsDefault(plant,"CHANGESWEEKRELATEDTOMAX");
		} catch (Exception e) {
			writeError(res.getString("Error_setting") + " " + "CHANGESWEEKRELATEDTOMAX");

		}

		try {
			routeReturnItemReduction = AppServer.getInstance().getIntSettingValue(plant,
					"ROUTERETURNITEMREDUCTION");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " " + "ROUTERETURNITEMREDUCTION");
		}

		// Loaded only when the bill-damage module is present; otherwise the field keeps its
		// previous value, null initially. The lookup reads the field plant, not the parameter.
		if (hasRouteAssistantBillDamageModule) {
			damageChargeLineTypeDescription = this.getDescriptionForInvoiceLineSubtypeBasedOnTypes(10, 48);
		}

		try {
			lossChargeInventoryType = AppServer.getInstance().getIntSettingValue(plant, "LOSSCHARGEINVENTORYTYPE");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " " + "LOSSCHARGEINVENTORYTYPE");
		}
		
		try {
			raReplacementAutoreturn = AppServer.getInstance().getIntSettingValue(plant, "RAREPLACEMENTAUTORETURN");
		} catch (Exception ex) {
			writeError(res.getString("Error_setting") + " " + "RAREPLACEMENTAUTORETURN");
		}

	}

    /**
     * The getters below return what the last fillSystemSettings call stored, or the Java defaults
     * before the first call.
     */
    public boolean getModuleNav() {
        return hasNavigationModule;
    }

    public boolean getPDADelPickUp() {
        return bPDADeliverPickUp;
    }
    
    public int getStopOrderChange() {
        return stopOrderChange;
    }

    public String getLaundryCode() {
        return laundryCode;
    }

    public boolean getGarmentOrdering() {
        return garmentOrdering;
    }

    public boolean getSettlementAdjDelQty() {
        return settlementAdjDelQty;
    }

    public boolean getSettlementActive() {
        return settlementActive;
    }

    public boolean getWearerinvprice() {
        return wearerinvprice;
    }

    public boolean getAllowInvoiceAdjust() {
        return bAllowInvoiceAdjust;
    }

    public int getDefaultWearerNr() {
        return defaultWearerNr;
    }

    public boolean getVoiceRecording() {
        return bVoiceRecording;
    }

    public int getSyncTimer() {
        return syncTimer;
    }

    public boolean getAutoSyncStop() {
        return autoSyncStop;
    }

    public boolean getAutoSyncRoute() {
        return autoSyncRoute;
    }

    public boolean getEditDelQty() {
        return editDelQty;
    }

    public boolean getContactManager() {
        return hasModuleContact;
    }

    public boolean getRASModule() {
        return hasRASModule;
    }
    
    public boolean getWISBasisModule() {
        return hasWISBasisModule;
    }
    
    public boolean getQuitContract() {
        return quitContract;
    }

    public boolean getTempStop() {
        return tempStop;
    }
    
    public boolean getSoilCountLoss() {
        return soilCountLoss;
    }
    
    public float getSoilDeviationPercentage() {
    	return soilDeviationPercentage;
    }
    

    public int getProductSelect() {
        return productSelect;
    }

    public boolean hasModuleContract() {
        return hasModuleContract;
    }
    
    public int getLockerNumberNumeric() {
        return lockerNumberNumeric;
    }
    
    public boolean hasRAGarmentModule() {
        return hasRAGarmentModule;
    }
    
    public boolean hasRAContainerModule() {
            return hasRAContainerModule;
    }
    
    public boolean getPDANoSignatureButton() {
        return noSignatureButton;
    }

	public boolean isSelectDrivingDate() {
		return selectDrivingDate;
	}

	/**
	 * Setters replace a loaded value only until the next fillSystemSettings call overwrites it.
	 */
	public void setSelectDrivingDate(boolean selectDrivingDate) {
		this.selectDrivingDate = selectDrivingDate;
	}

	public boolean isPdaAllowCashPayment() {
		return pdaAllowCashPayment;
	}

	public void setPdaAllowCashPayment(boolean pdaAllowCashPayment) {
		this.pdaAllowCashPayment = pdaAllowCashPayment;
	}

	public boolean isRaShowDepartment() {
		return raShowDepartment;
	}

	public void setRaShowDepartment(boolean raShowDepartment) {
		this.raShowDepartment = raShowDepartment;
	}
	
	public int getMaxWearersPDA() {
		return maxWearersPDA;
	}

	public void setMaxWearersPDA(int maxWearersPDA) {
		this.maxWearersPDA = maxWearersPDA;
	}
	
	public int getRouteCodeCheck() {
		return routeCodeCheck;
	}
	
	public boolean isInsuranceMMPReadOnly() {
		return insuranceMMPReadOnly;
	}

	public void setInsuranceMMPReadOnly(boolean insuranceMMPReadOnly) {
		this.insuranceMMPReadOnly = insuranceMMPReadOnly;
	}
	
	public boolean hasRouteSortingModule() {
		return hasRouteSorting;
	}
	
	public boolean isChangesWeekRelatedToMaxDefault() {
		return isChangesWeekRelatedToMaxDefault;
	}
	
	public boolean hasMerchandiseBuyoutChargeModule() {
		return hasMerchandiseBuyoutCharge;
	}
	
	public boolean hasSmartBarcodesModule() {
		return hasSmartBarcodes;
	}
	
	public int getRouteReturnItemReduction() {
		return routeReturnItemReduction;
	}

	public int getLossChargeInventoryType() {
		return lossChargeInventoryType;
	}
	
	public int getRaReplacementAutoreturn() {
		return raReplacementAutoreturn;
	}


	/**
     * Validates the login data of a request and loads plant, mobile device,
     * employee and system settings.
     */
    public void validateRequest(String plantCode, String pdaCode, String username, //
            String webServiceFunctionName)
            throws ServerArchipelException, WebServicesException {
        // -1 marks a lookup that has not succeeded; the catch block uses these markers to tell
        // which step failed.
        long plantID = -1;
        long mobileDeviceID = -1;
        long employeeID = -1;
        // Checked before the lookups: inside them the catch block below would report a missing
        // user as an unknown plant (ERR_LOGIN_002).
        if (username == null || username.equals("")) {
            // For example, an empty username gives ERR_LOGIN_001 without any database lookup.
            throw new WebServicesException("ERR_LOGIN_001");
        }
        try {
            // Resolves the plant ID from its code, then loads the plant; the field plant is set
            // here because fillSystemSettings relies on it later.
            plantID = HelperService.getIDByCode("PLANT", "CODE", "PLANT_ID", plantCode);
            plant = new Plant(plantID);
            pdPlant.load(plant);

            // Read before the log file exists, so a failure here is only written if raLog was
            // already set.
            debugLevel = getDebugLevel(plant);

            // The device is looked up by code within the plant found above, so the same device
            // code under another plant does not match.
            mobileDeviceID = HelperService.getIDByCode("MOBILEDEVICE", "MOBILEDEVICE_ID", //
                    "PLANT_ID", Long.valueOf(plant.getID()), "CODE", pdaCode);
            mobileDevice = new MobileDevice(mobileDeviceID);
            pdMobileDevice.loadInfo(mobileDevice);

            // Opened once the plant and device are known; from here on writeMessage and writeError
            // reach the log file.
            createLogFile(plant, pdaCode, //
                    username, "Create log file", session, "RouteAssistantAndroid", //
                    webServiceFunctionName);

            // The employee is found through the plant and the mobile device ID rather than through
            // the username.
            employeeID = HelperService.getIDByCode("EMPLOYEE", "EMPLOYEE_ID", "PLANT_ID", Long.valueOf(plant.getID()), //
                    "MOBILEDEVICE_ID", Long.valueOf(mobileDeviceID));

            emp = new Employee(employeeID);
            pdEmployee.loadInfo(emp);

            // Runs after plant, device and employee are loaded; it also decides
            // hasRAAndroidModule, which is checked right after.
            fillSystemSettings(plant); 
            if (!hasRAAndroidModule) {
            	// Thrown as a plain Exception carrying the code as its message, so the catch below
            	// can recognise it and rethrow it as a WebServicesException.
            	throw new Exception("ERR_LOGIN_011");
            }

        } catch (Exception ex) {
            writeError("Error dowloading data from ABSSolute ! " + ex.getMessage(), ex);
            // The checks run in lookup order: an unknown plant gives ERR_LOGIN_002, an unknown
            // device ERR_LOGIN_003, no employee ERR_LOGIN_004, a missing Android module
            // ERR_LOGIN_011, and any other failure once all three IDs are known gives "999".
            if (plantID == -1) {
                writeMessage("No plants found for plant code = " + plantCode);
                throw new WebServicesException("ERR_LOGIN_002");
            }
            if (mobileDeviceID == -1) {
                writeMessage("No mobile device found for mobile device code = " + pdaCode);
                throw new WebServicesException("ERR_LOGIN_003");
            }
            if (employeeID == -1) {
                writeMessage("No employee defined for mobile device code = " + pdaCode);
                throw new WebServicesException("ERR_LOGIN_004");
            }
            if ("ERR_LOGIN_011".equals(ex.getMessage())) {
                writeMessage("Module Route Assistant Android not licensed for plant "+pdaCode);
                throw new WebServicesException("ERR_LOGIN_011");
            }
            throw new WebServicesException("999");
        }
    }
    
    /**
     * Creates the log file only when none exists yet, so repeated calls return the same instance
     * and ignore their arguments. If construction fails, msg goes to the server log and the result
     * is null.
     */
    public RALogFile createLogFile(Plant plant, String pdaCode, String username, //
            String msg, Session session, String calledFromDialog, String webServiceFunctionName) {
        if (raLog == null) {
            try {
                raLog = new RALogFile(plant, pdaCode, username, session, calledFromDialog, //
                        webServiceFunctionName);
            } catch (Exception ex) {
                ExceptionHandlerServer.addToLogOnly(msg);
            }
        }
        return raLog;
    }

    /**
     * Writes a message to the log file regardless of the debug level.
     *
     * @param s
     */
    public void writeMessage(String s) {
        // Level 1 is written whatever debugLevel is.
        if (raLog != null) {
            raLog.write(s, 1);
        }
    }

    /**
     * Writes a message to the log file when the debug level is at least the
     * given level.
     *
     * @param s
     * @param debug
     */
    public void writeMessage(String s, int debug) {
        // Written only when debugLevel reaches the given level; with debugLevel 2, writeMessage(s,
        // 2) is written and writeMessage(s, 3) is skipped, and the default debugLevel 0 skips any
        // level above 0.
        if (debugLevel >= debug) {
            if (raLog != null) {
                raLog.write(s, 1);
            }
        }
    }

    /**
     * Level 2 for warnings, between messages (1) and errors (3).
     */
    public void writeWarning(String s) {
    	if (raLog != null) {
            raLog.write(s, 2);
        }
    }

    /**
     * Level 3 for errors.
     */
    public void writeError(String s) {
    	if (raLog != null) {
            raLog.write(s, 3);
        }
    }

    /**
     * Writes the message at level 3 and, when an exception is given, its full stack trace as a
     * second level-3 entry.
     */
    public void writeError(String s, Exception ex) {
        if (raLog != null) {
            raLog.write(s, 3);
        }
        if (ex != null) {
            if (raLog != null){
                // If there is an exception, log its stack trace.
                final int bufferSize = 1048576;
                // The buffer starts at 1048576 bytes (1024 × 1024) and grows further if the trace
                // is longer; toString decodes it with the platform default charset.
                ByteArrayOutputStream os = new ByteArrayOutputStream(bufferSize);
                PrintStream ps = new PrintStream(os, true);

                ex.printStackTrace(ps);
                raLog.write(os.toString(), 3);
            }
        }
    }

    /**
     * Level 5, written whatever debugLevel is; only writeMessage(String, int) checks the
     * threshold.
     */
    public void writeDebug(String s) {
        if (raLog != null) {
            raLog.write(s, 5);
        }
    }
    

    /**
     * Uses a dot as decimal separator whatever the JVM locale. The pattern prints two to three
     * decimals and no grouping, so 1234.5 becomes "1234.50" and 1.2346 rounds HALF_UP to "1.235".
     */
    public void initLocaleFormats() {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(',');
        floatFormat = new java.text.DecimalFormat("###0.00#", otherSymbols);
        floatFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * Returns the plant's DEBUG_LEVEL setting, or 0 when the lookup fails.
     */
    protected int getDebugLevel(Plant plant) {
        int debug_level = 0;
        try {
            debug_level = AppServer.getInstance().getIntSettingValue(plant,
            		"DEBUG_LEVEL");
        } catch (Exception ex) {
            writeError(res.getString("Error_setting") + " "
            		+ "DEBUG_LEVEL");
            debug_level = 0;
        }
        return debug_level;
    }

    public void setPdaSettingsPassword(String pdaSettingsPassword) {
        this.pdaSettingsPassword = pdaSettingsPassword;
    }

    public String getPdaSettingsPassword() {
        return pdaSettingsPassword;
    }

    public void setShowRememberMeCredentials(int showRememberMeCredentials) {
        this.showRememberMeCredentials = showRememberMeCredentials;
    }

    public int getShowRememberMeCredentials() {
        return showRememberMeCredentials;
    }
    
    /**
     * Holds RASCANTRANSPORTITEMS only when fillSystemSettings found the container conditions met.
     */
    public int getUnloadActive() {
            return unloadActive;
    }

	public boolean getScanContanerActive() {
        return scanContainerActive;
      }
  
    /**
     * Keeps only the hour and minute of the timestamp: it formats as "HH:mm" and parses that back,
     * so 14:37:52 on any day becomes a Time of 14:37 on the epoch day in the default time zone.
     * Returns null when formatting or parsing fails.
     */
    public static Time getTimeValue(long longValueTime) {
        Timestamp ts = ABSUtil.fromLongToTimestamp(longValueTime);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm"); 
        Date date;
        try {
            date = timeFormat.parse(timeFormat.format(ts));
            return new java.sql.Time(date.getTime());
        } catch (Exception ex) {
        	return null;
        }
    }
    
    /**
     * Checks that the department, function and locker referenced by a wearer transaction still
     * belong to the given customer. Each reference is checked only when positive, the first
     * mismatch or failed lookup returns its message, and "" means all checks passed or nothing was
     * referenced.
     */
    public String checkValidEditWearerInvTrans(RouteTransaction invTrans, Customer cust) {
    	
    	String msgError = "Error on checking if valid Edit Wearer Transaction";
	    long custID;
		// numberValue8 holds the department ID; the looked-up value is compared with the
		// customer's ID.
		if (invTrans.getNumberValue8() > 0) {
			try {
				custID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", //
						Long.valueOf(invTrans.getNumberValue8()));
				// The specific message is built only after the lookup, so a failed department
				// lookup returns the generic message set at the top.
				msgError = new StringBuilder("Department ID ").append(invTrans.getNumberValue8()) //
		      	           .append(" does not exist any longer for customer ").append(cust.getNumber()).toString();
				if (custID!=cust.getID()) {
					return msgError;
				}
			} catch (Exception ex) {
			    writeMessage(msgError);
			    return msgError;
			}
		}
		// numberValue10 holds the function ID; here the message is built before the lookup, so a
		// failure returns the function-specific text.
		if (invTrans.getNumberValue10() > 0) {
			try {
				msgError = new StringBuilder("Function ID ").append(invTrans.getNumberValue10()) //
		      	           .append(" does not exist any longer for customer ").append(cust.getNumber()).toString();
                custID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", //
						Long.valueOf(invTrans.getNumberValue10()));
				if (custID!=cust.getID()) {
					return msgError;
				}
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception ex) {
			    writeMessage(msgError);
			    return msgError;
			}
		}
		
		// doubleValue2 holds the locker ID; it is truncated to a long, so 12.9 looks up locker 12.
		if (invTrans.getDoubleValue2() > 0) {
			try {
                msgError = new StringBuilder("Locker ID ").append((long)invTrans.getDoubleValue2()) //
		      	           .append(" does not exist any longer for customer ").append(cust.getNumber()).toString();
				custID = HelperService.getIDByCode("LOCKER", "LOCKER_ID", "CUSTOMER_ID", //
						Long.valueOf(Double.valueOf(invTrans.getDoubleValue2()).longValue()));
				if (custID!=cust.getID()) {
					return msgError;
				}
			} catch (RuntimeException re) {
				throw re;
			} catch (Exception ex) {
			    writeMessage(msgError);
			    return msgError;
			}
		}
	    return "";
    }

	public boolean hasSoilScanModule() {
		return hasSoilScanModule;
	}
    
	public void setCaptureGPS(int captureGPS) {
        this.captureGPS = captureGPS; 
    }
	
	public int getCaptureGPS() {
        return captureGPS;
    }
    
	public void setGoogleMapsNagivation(int googleMapsNagivation) {
        this.googleMapsNagivation = googleMapsNagivation;
    }
	
	public int getGoogleMapsNagivation() {
        return googleMapsNagivation;
    }
	
	/**
	 * Returns the relief-driver flag as "Y" or "N" rather than a boolean.
	 */
	public String hasReliefDriver() {
		return hasReliefDriver ? "Y" : "N"; 
	}

	public boolean hasUhfReaderModule() {
		return hasUhfReaderModule;
	}
	
	public boolean hasRouteAssitantContractModule() {
		return hasRouteAssistantContractModule;
	}

	public boolean hasImageCareModule() {
		return hasImageCareModule;
	}

    /**
     * Builds a parenthesised, comma-separated list of customer IDs; a null or empty list gives "".
     */
    protected String getCustListStringFromAllRoutesToDownload(List<Customer> customerList) {
    	if (customerList != null && customerList.size() >= 1) {
    		StringBuilder customerIDs = new StringBuilder("(");
    		Iterator it = customerList.iterator();
    		int index = 1;
    		while (it.hasNext()) {
    			Customer cust = (Customer) it.next();
    			ABSUtil.concatenateStringsToStringBuilder(customerIDs, //
  	                     String.valueOf(cust.getID()) + (index == customerList.size() ? ")" : ", "));
    			index++;
    		}
    		return customerIDs.toString();
    	}
    	return "";
    }
    
    /**
     * Same format as the customer list, using stop IDs; stops 3 and 8 produce "(3, 8)".
     */
    protected String getStopListStringFromAllRoutesToDownload(List<Stop> stopList) {
    	if (stopList != null && stopList.size() >= 1) {
    		StringBuilder stopIDs = new StringBuilder("(");
    		Iterator it = stopList.iterator();
    		int index = 1;
    		while (it.hasNext()) {
    			Stop stop = (Stop) it.next();
    			ABSUtil.concatenateStringsToStringBuilder(stopIDs, //
  	                     String.valueOf(stop.getID()) + (index == stopList.size() ? ")" : ", "));
    			index++;
    		}
    		return stopIDs.toString();
    	}
    	return "";
    }

    public RALogFile getRaLog() {
        return raLog;
    }

    public void setRaLog(RALogFile raLog) {
        this.raLog = raLog;
    }

    public Plant getPlant() {
        return plant;
    }

    public void setPlant(Plant plant) {
        this.plant = plant;
    }


   /**
    * Sets up an instance without the code lookups of validateRequest. The plant is set first
    * because fillSystemSettings reads the field, and the debug level is read before the log file
    * is set, so a failure there only reaches an earlier log.
    */
   protected void initLogFilePlantAndSettings(Plant plant, RALogFile raLogFile) throws ServerArchipelException {
	   setPlant(plant);
	   debugLevel = getDebugLevel(plant);
	   setRaLog(raLogFile);
	   fillSystemSettings(plant);
   }
   
   public int getWeeksWarnLossCharge() {
       return weeksWarnLossCharge;
   }

   public MobileDevice getMobileDevice() {
	   return mobileDevice;
   }

   public void setMobileDevice(MobileDevice mobileDevice) {
	   this.mobileDevice = mobileDevice;
   }
   

   /**
    * Returns 0 unless the tax definition is "US" and the stop customer's state has no tax groups
    * to suppress; in that case it returns the tax type of invoice line type 9.
    */
   protected int getTaxTypeForLoss(Stop stop) throws ServerArchipelException {
	   int lossNotApplicable = 0;
       if (taxDefinitionUS) {
           States states = stop.getCustomer().getStates();
           ArrayList<TaxGroup> suppressPerTaxGroup = pdTaxDefinition.getTaxGroupsToSuppress(states);
           // A null or empty list means nothing is suppressed, so the tax type of line type 9 is
           // returned; any suppressed group gives 0.
           if (suppressPerTaxGroup!= null && !suppressPerTaxGroup.isEmpty()) {
		       return lossNotApplicable;
		   } else {
			   return pdInvoiceLineType.getTaxType(9L); // Loss
		   }
	   } else {
		   return lossNotApplicable;
	   }
   }
   
   public boolean isShowWorkOrders() {
	   return showWorkOrders;
   }
   
   public int getShowWoForLastXDays() {
	   return showWoForLastXDays;
   }
   
   public int getChangesWeekRelatedToMax() {
	   return changesWeekRelatedToMax;
   }
   
   public void setChangesWeekRelatedToMax(int changesWeekRelatedToMax) {
	   this.changesWeekRelatedToMax = changesWeekRelatedToMax;
   }
   
   public boolean isShowAccountability() {
	   return showAccountability;
   }
   
   public void setShowAccountability(boolean showAccountability) {
	   this.showAccountability = showAccountability;
   }
   
   /**
    * Builds business-hour DTOs for a stop or, without one, for a customer. Returns null rather
    * than an empty list when no delivery point is found or it has no break and no opening hours.
    */
   public List<BusinessHoursDTO> exportAllBusinessHoursData(Stop stopDetails, CustomerDTO customerDTO)
			throws WebServicesException, Exception {

		List<BusinessHoursDTO> businessHoursDTOList = new ArrayList<BusinessHoursDTO>();
		DeliveryPoint dp = null;

		// The stop takes precedence: the customer DTO is used only when the stop is null, and with
		// both null no lookup happens.
		if (stopDetails != null) {
			dp = pdRouteStop.getBussHrsPerStop(stopDetails);
		} else if (customerDTO != null) {
			dp = pdRouteStop.getBussHrsPerStop(null, customerDTO.getId());
		}

		if (dp != null) {
			// Add break times
			if(dp.getBreakStartTime() != null && dp.getBreakEndTime() != null){
				BusinessHoursDTO businessHoursDTO = new BusinessHoursDTO();
				businessHoursDTO.setBreakStart(dp.getBreakStartTime() != null ? tf.format(dp.getBreakStartTime()) : "");
				businessHoursDTO.setBreakEnd(dp.getBreakEndTime() != null ? tf.format(dp.getBreakEndTime()) : "");
				businessHoursDTOList.add(businessHoursDTO);
			}
			// One entry per opening hour with its day number and "HH:mm" times, a missing time
			// becoming ""; a break plus two opening days yields three entries, break first.
			for (DeliveryPointOpeningHour dpoh : dp.getOpeningHours()) {
				BusinessHoursDTO businessHoursDTO = new BusinessHoursDTO();
				businessHoursDTO.setDayNumber(dpoh.getDay().getDayNumber());
				businessHoursDTO.setStartTime(dpoh.getStartTime() != null ? tf.format(dpoh.getStartTime()) : "");
				businessHoursDTO.setEndTime(dpoh.getEndTime() != null ? tf.format(dpoh.getEndTime()) : "");
				businessHoursDTOList.add(businessHoursDTO);
			}
		}

		return !businessHoursDTOList.isEmpty() ? businessHoursDTOList : null;
   }
   
   public boolean isEmailInvoices() {
	   return emailInvoices;
   }
   
   public boolean isEmailStatement() {
	   return emailStatement;
   }
   
   /**
    * Sets the flag of the soil count lines to X so they are not updated.
    * 
    * @param delAndPickUpsList
    */
   protected void removeUpdateFlagForSoilCountLines(List<DeliveryOrPickUp> delAndPickUpsList) {
	   for (DeliveryOrPickUp delAndPickUp :delAndPickUpsList) {
           if (delAndPickUp.getSoilCountLine() != null) {
             	delAndPickUp.getSoilCountLine().setDbFlag('X');
           }
        }
   	   
   }
   
   /**
    * Returns the description of an invoice line subtype in the plant's language, or "" when the
    * lookup fails, the subtype is missing from the map or it has no description in that language.
    * The field plant must be set.
    */
   private String getDescriptionForInvoiceLineSubtypeBasedOnTypes(int invoiceLineType, int invoiceLineSubType)
			throws ServerArchipelException {
		Map invoiceLineSubtypeDescriptionHS = null;
		String invoiceLineSubTypeDescription = "";
		try {
			// The subtype is passed twice, and any exception is turned into a null map so the
			// method falls through to "".
			invoiceLineSubtypeDescriptionHS = pdInvoiceLineType.getDescriptionForInvoiceLineSubtypeBasedOnTypes(
					invoiceLineType, invoiceLineSubType, invoiceLineSubType, null);
		} catch (Exception e) {
			invoiceLineSubtypeDescriptionHS = null;
		}

		if (invoiceLineSubtypeDescriptionHS != null) {
			// The map is keyed by the subtype number as a string, so subtype 48 is looked up under
			// "48".
			InvoiceLineSubType subType = (InvoiceLineSubType) invoiceLineSubtypeDescriptionHS
					.get(String.valueOf(invoiceLineSubType));
			DescriptionObject descriptionObject = subType != null ? subType.getDescription(plant.getLanguage()) : null;
			if (descriptionObject != null) {
				invoiceLineSubTypeDescription = descriptionObject.getDescription();
			}
		}
		return invoiceLineSubTypeDescription;
	}
   
   public String getDamageChargeLineTypeDescription() {
	   return damageChargeLineTypeDescription;
   }
   
   /**
    * Returns 0 unless the tax definition is "US", the bill-damage module is present, the customer
    * is charged residual value and the customer's state has no tax groups to suppress; then it
    * returns the tax type of invoice line type 10.
    */
   protected int getTaxTypeForDamageCharge(Stop stop) throws ServerArchipelException {
	   int damageChargeNotApplicable = 0;
       if (taxDefinitionUS && hasRouteAssistantBillDamageModule && stop.getCustomer().isChargeResidualValue()) {
           States states = stop.getCustomer().getStates();
           ArrayList<TaxGroup> suppressPerTaxGroup = pdTaxDefinition.getTaxGroupsToSuppress(states);
           if (suppressPerTaxGroup!= null && !suppressPerTaxGroup.isEmpty()) {
		       return damageChargeNotApplicable;
		   } else {
			   return pdInvoiceLineType.getTaxType(10L); // Damage
		   }
	   } else {
		   return damageChargeNotApplicable;
	   }
   }
   
   /**
    * Wraps the given transaction type ID; when the grade is overruled the ID is swapped for its
    * overruled variant.
    */
   protected RouteTransactionType getScanGarmentTransaction(boolean isOverruledGrade, //
           int routeAssistantTransactionType) {
	   RouteTransactionType routeTransactionType = new RouteTransactionType(routeAssistantTransactionType);
	   // Only 801 maps to 805; any other ID, such as 803, maps to 807, and without an overruled
	   // grade the ID stays unchanged.
	   if (isOverruledGrade) {
		   // Map the scan transaction to its overruled-grade variant
		   routeTransactionType.setID(//
				   routeAssistantTransactionType == 801 ?//
				   805 : //
				   807);
	   }
	   return routeTransactionType;
   }

   public boolean hasRouteAssistantBillDamageModule() {
	   return hasRouteAssistantBillDamageModule;
   }
   
}

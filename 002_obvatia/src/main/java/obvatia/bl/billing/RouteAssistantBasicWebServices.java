/*
 * Base class for the web service that trades route data with mobile devices (PDAs), with helpers
 * that upload and download code can share. A request is validated first: checkPlant_Device or
 * isValidRequest looks up the plant by code, loads it, reads the debug level, opens the shared
 * RALogFile and calls fillSystemSettings. fillSystemSettings caches that plant's settings and
 * module flags in fields, and the getters hand those fields back. Both steps read messages from
 * the resource bundle, so initPD must run before them. The import methods parse uploaded XML
 * strings into transfer objects and drop data for routes already imported from the device, and
 * some also drop data for stops already visited. Other helpers escape and unescape text in the
 * device's markup forms, turn node strings into numbers and dates, and send log lines to the route
 * log file.
 */
package obvatia.bl.billing;

import obvatia.bl.DescriptionObject;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.StraightEvenReturnProcessing;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.IPDContact;
import obvatia.dal.applicationaccess.IPDContactCategory;
import obvatia.dal.applicationaccess.IPDContactWav;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDCityCounty;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineAdjust;
import obvatia.dal.billing.IPDRouteAssistantTransaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDRouteTransactionType;
import obvatia.dal.billing.IPDSafetyCheckHistory;
import obvatia.dal.billing.IPDSafetyCheckPerTruck;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerRouteInfo;
import obvatia.dal.customer.IPDCustomerSurveyType;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDPredefinedContactNotes;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.delivery.IPDTruck;
import obvatia.dal.garment.IPDEmblemTemplate;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.garment.IPDLocker;
import obvatia.dal.garment.IPDMobileDevice;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProvisionGroup;
import obvatia.dal.scan.IPDProofOfVisitHistory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.XMLHelper;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ObjectFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Abstract, so it is used only through subclasses. Fields such as plant, mobileDevice, log,
 * routeControlList and msgResponse hold the state of one request and are overwritten by each
 * validation call. The date formats are plain SimpleDateFormat instance fields. The pd*
 * data-access fields are read here but must be set before any method that uses them runs.
 */
public abstract class RouteAssistantBasicWebServices implements
		IRouteAssistantBasicWebServices, MethodObject {

	/**
	 * Captured when the instance is created, not per call. initPD reads the language from it, and
	 * getCharsetName reads the current business unit's plant from it.
	 */
	protected Session session = AppServer.getCurrentSession();
	protected BillingService billingService;
	protected IPDPlant pdPlant;
	protected IPDMobileDevice pdMobileDevice;
	protected IPDEmployee pdEmployee;
	protected IPDRouteControl pdRouteControl;
	protected IPDUniqueIdConfiguration pdUniqueIdConfiguration;
	protected IPDProvisionGroup pdProvisionGroup;
	protected IPDContactCategory pdContactCategory;
	protected IPDStop pdStop;
	protected IPDRouteStop pdRouteStop;
	protected IPDPackingNote pdPackingNote;
	protected IPDContactPerson pdContactPerson;
	protected IPDContact pdContact;
	protected IPDStraightEvenReturn pdStraightEvenReturn;
	protected IPDPackingNoteLine pdPackingNoteLine;
	protected IPDContactWav pdContactWav;
	protected IPDProofOfVisitHistory pdProofOfVisitHistory;
	protected IPDDistributionPoint pdDistributionPoint;
	protected IPDBusinessUnit pdBusinessUnit;
	protected IPDSoilTicketLine pdSoilTicketLine;
	protected IPDDepartment pdDepartment;
	protected IPDWearerFunction pdWearerFunction;
	protected IPDEmblemTemplate pdEmblemTemplate;
	protected IPDFlag pdFlag;
	protected IPDFinishingMethod pdFinishingMethod;
	protected IPDInvoiceHeader pdInvoiceHeader;
	protected IPDCustomerSurveyType pdCustomerSurveyType;
	protected IPDARTransaction pdARTransaction;
	protected IPDSafetyCheckPerTruck pdSafetyCheckPerTruck;
	protected IPDLocker pdLocker;
	protected IPDWearer pdWearer;
	protected IPDProduct pdProduct;
	protected IPDCustomerRouteInfo pdCustomerRouteInfo;
	protected IPDInvoiceLine pdInvoiceLine;
	protected IPDReasonCode pdReasoncode1;
	protected IPDCustomer pdCustomer;
	protected IPDCurrency pdCurrency;
	protected IPDCustomerSpecialCharge pdCustomerSpecialCharge;
	protected IPDProductListPerCustomer pdProductListPerCustomer;
	protected IPDDeliveryScheme pdDeliveryScheme;
	protected IPDRoute pdRoute;
	protected IPDInvoiceLineAdjust pdInvoiceLineAdjust;
	protected IPDSafetyCheckHistory pdSafetyCheckHistory;
	protected IPDPredefinedContactNotes pdPredefinedContactNotes;
	protected IPDRouteAssistantTransaction pdRouteAssistantTransaction;
	protected IPDTruck pdTruck;
	protected IPDWearerInventory pdWearerInventory;
	protected IPDSoilTicket pdSoilTicket;

	protected InvoiceManualMaintenance invoiceManualMaintenance;

	protected IPDStates pdStates;
	protected IPDCityCounty pdCityCounty;

	protected IPDRouteTransaction pdRouteTransaction;
	protected IPDRouteTransactionType pdRouteTransactionType;
	protected IPDTaxGroup pdTaxGroup;

	protected IPDSysUserProfile pdSysUserProfile;

	/**
	 * Filled by isValidRequest with the route controls of the device's employee. A null or empty
	 * result makes that method return 4.
	 */
	protected ArrayList routeControlList; // Route Control List for PDA
											// Initialization
	public DecimalFormat floatFormat;
	/**
	 * No grouping and no decimals; the rounding mode is left at DecimalFormat's default of
	 * HALF_EVEN, so 1234.6 gives "1235" and 2.5 gives "2".
	 */
	public DecimalFormat integerFormat = new DecimalFormat("###0");
	/**
	 * Each of these starts at zero, and fillSystemSettings sets it again on every call, falling
	 * back to 0 when the setting cannot be read.
	 */
	protected int syncTimer = 0;
	protected int defaultWearerNr = 0;
	protected int stopOrderChange = 0;
	protected boolean autoSyncStop;
	protected boolean autoSyncRoute;
	protected boolean garmentOrdering;
	protected boolean voiceRecord;
	protected boolean editDelQty;
	protected boolean reliefDriver;
	protected String laundryCode;
	/**
	 * These flags have package access, unlike the protected fields around them. fillSystemSettings
	 * resets settlementAdjDelQty and settlementActive to false before reading them. The others are
	 * not reset, so when a read fails they keep the value from the previous call, which is false
	 * on the first call.
	 */
	boolean settlementAdjDelQty;
	boolean settlementActive;
	boolean wearerinvprice;
	boolean bAllowInvoiceAdjust;
	boolean bVoiceRecording;
	boolean bPDADeliverPickUp;
	boolean quitContract;
	boolean tempStop;
	protected boolean soilCountLoss;
	/**
	 * Read as a float setting. It is only set when the read succeeds, so on failure it keeps its
	 * earlier value.
	 */
	protected float soilDeviationPercentage;
	protected boolean noSignatureButton;
	protected int debugLevel = 0;

	/**
	 * Parsers for values sent by the device: sdf for dates in getDateValueNode, tf for times in
	 * getTimeValueNode and sdft for timestamps in getTimestampValueNode. Each expects exactly its
	 * pattern, and a parse failure gives null in those helpers.
	 */
	protected SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	protected SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
	protected SimpleDateFormat sdft = new SimpleDateFormat("yyyyMMddHHmmss");

	protected SimpleDateFormat sdftLog = new SimpleDateFormat(
			"yyyy-MM-dd hh:mm:ss");
	protected SimpleDateFormat sdftLogUS = new SimpleDateFormat("dd-MM-yyyy");

	protected ABSResourceBundle res;

	protected ArrayList callsXML = new ArrayList();
	protected ArrayList bussHrsList = new ArrayList();

	/**
	 * Stays null until createLogFile succeeds or setLogFile is called. Most writeInLog overloads
	 * then do nothing at all, and only the three-argument overload with a log parameter falls back
	 * to the server log.
	 */
	protected RALogFile log = null;

	protected DeliverySchemeProcedures deliverySchemesProcedures;
	protected StraightEvenReturnProcessing straightEvenReturnProcessing;
	/**
	 * Stays empty until fillSystemSettings maps EXPORTCHARSET to a charset name. writeFiles also
	 * reassigns it each time it runs.
	 */
	protected String charsetName = "";
	protected boolean isSOILCOUNTINSTREVENEXCH;
	protected SettlementAndSoilCountProcessing settlementAndSoilCountProcessing;

	/**
	 * Built in fillSystemSettings from charsetName.
	 */
	protected String headerXML = "";
	protected obvatia.bl.plant.Plant plant;

	/**
	 * Created lazily by getABSServerResponse and then reused for the rest of this instance's life.
	 */
	protected ABSServiceResponse msgResponse;

	/**
	 * Response status codes shared as public constants.
	 */
	public static final String CODE_OK = "OK";
	public static final String CODE_WARNING = "WARNING";
	public static final String CODE_ERROR = "ERROR";

	/**
	 * The upload job names are identical, and so are the download job names.
	 */
	public static final String JOBNAME_UPLOAD = "Upload from PDA";
	public static final String JOBNAME_DOWNLOAD = "Download to PDA";
	public static final String JOBNAME_UPLOADEU = "Upload from PDA";
	public static final String JOBNAME_DOWNLOADEU = "Download to PDA";
	public static final String JOBNAME_SOILSCAN = "On Site Soil Scan";

	/**
	 * Not filled here; it starts as an empty map for subclasses.
	 */
	protected HashMap xmlReturned = new HashMap();

	public static final String dialogName = "RouteAssistant";

	/**
	 * True only when the plant has the BKLBASIS module; false if the module check throws.
	 */
	protected boolean BKLModuleActive = false;
	/**
	 * Holds Product objects; checkProductIsExported scans it by ID.
	 */
	protected ArrayList exportedProducts = new ArrayList();
	protected ArrayList exportedCusts = new ArrayList();
	/**
	 * Defaults to 1000 and keeps its current value when MAXWEARERSPDA cannot be read.
	 */
	protected int maxwearerspda = 1000;
	protected boolean countMaxWearers = false;
	/**
	 * versionPDA is the raw text from the device. intVersionPDA is its numeric value, or -1 when
	 * the text is empty, null or not a number. Both are set together by setVersionPDA, and the
	 * flag and inventory imports compare intVersionPDA with 20.0.
	 */
	protected String versionPDA;
	protected double intVersionPDA;
	
	/**
	 * Both come straight from plant integer settings and keep their prior value when the read
	 * fails.
	 */
	protected int productSelect = 0;

	protected int lockerNumberNumeric = 0;

	protected ArrayList xmlFileReturned = new ArrayList();

	/**
	 * Loaded by isValidRequest and written back by updateMobileDevice, which does nothing while
	 * this is null.
	 */
	protected MobileDevice mobileDevice;

	/**
	 * Filled by fillSystemSettings from hasModule checks on the plant code.
	 */
	protected boolean hasModuleContract;
	protected boolean hasModuleContact;
	protected boolean hasWISBasisModule;
	protected boolean hasRASModule;
	protected boolean hasNavigationModule;
	protected boolean hasSoilCountLoss;
	protected boolean hasKNT;
	protected boolean useRouteCheckInScreen;

	/**
	 * Four flags in a fixed order: index 0 for BILL1FLATRATEDRENT, 1 for BILL2RENTBASEDONMIN, 2
	 * for BILL3CIRCULATINGINV and 3 for BILL4PIECERENTONLY. All four are false without the
	 * ROUTEASSISTANTCONTRACT module, and the array is null until fillSystemSettings runs.
	 */
	protected boolean[] billingMethod;

	public int SIZEBUFF = 4096;

	/**
	 * Set by initPD from the application server's database code.
	 */
	public String databasecode;

	protected boolean pdaSelectDrivingDate; 
	protected boolean useLegalNameBillTo;
	protected boolean useLegalNameDelTo;
	
	/**
	 * Must run before fillSystemSettings, getDebugLevel and the import helpers, because their
	 * error paths call res.getString. The bundle locale joins the session's language code,
	 * lowercased, with the JVM's default country; a language code "EN" on a JVM whose default
	 * country is US gives en_US. The bundle lookup sits outside the try, so a failure there goes
	 * straight to the caller.
	 */
	public void initPD() throws ServerArchipelException {
		res = ABSResourceBundle
				.getBundle("RouteAssistantWebServices_Res", new Locale(
						session.getCurrentLanguage().getCode().toLowerCase(),
						Locale.getDefault().getCountry()));
		try {

			// The separators are fixed so the output does not depend on the server locale. The
			// pattern keeps two to three decimals with HALF_UP and has no grouping: 1234.5 becomes
			// "1234.50" and 1.23456 becomes "1.235".
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
			otherSymbols.setDecimalSeparator('.');
			otherSymbols.setGroupingSeparator(',');

			floatFormat = new DecimalFormat("###0.00#", otherSymbols);
			floatFormat.setRoundingMode(java.math.RoundingMode.HALF_UP);

			// The three processing helpers come from Main.getBean rather than being created here.
			deliverySchemesProcedures = Main
					.getBean(DeliverySchemeProcedures.class);
			straightEvenReturnProcessing = Main
					.getBean(StraightEvenReturnProcessing.class);
			settlementAndSoilCountProcessing = Main
					.getBean(SettlementAndSoilCountProcessing.class);

			databasecode = AppServer.getInstance().getDatabaseCode();

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);

		} // try
	}

	/**
	 * Each setting is read inside its own try, so one bad or missing setting does not stop the
	 * others. Most failures fall back to false or 0 and are logged at priority 3 through
	 * writeInLog(String, int), which writes nothing while the log field is null. checkPlant_Device
	 * calls createLogFile before this method, so those failures can be logged there.
	 */
	public void fillSystemSettings(Plant plant) throws ServerArchipelException {

		syncTimer = 0;
		try {
			syncTimer = AppServer.getInstance().getIntSettingValue(plant,
					"PDASYNCINTERVAL");

		} catch (Exception ex) {
			writeInLog(res.getString("Error_setting") + " "
					+ "PDASYNCINTERVAL", 3);
			syncTimer = 0;
		}

		autoSyncStop = false;
		try {
			autoSyncStop = AppServer.getInstance().getBooleanSettingValue(
					plant, "PDAAUTOSYNCSTOP");
		} catch (Exception ex) {
			writeInLog(res.getString("Error_setting") + " "
					+ "PDAAUTOSYNCSTOP", 3);
			autoSyncStop = false;
		}

		autoSyncRoute = false;
		try {
			autoSyncRoute = AppServer.getInstance().getBooleanSettingValue(
					plant, "PDAAUTOSYNCROUTE");
		} catch (Exception ex) {
			writeInLog(res.getString("Error_setting") + " "
					+ "PDAAUTOSYNCROUTE", 3);
			autoSyncRoute = false;
		}

		// A module check rather than a setting, and a failure is not logged. It also replaces any
		// value set earlier through setReliefDriver.
		reliefDriver = false;
		try {

			reliefDriver = AppServer.getInstance().hasModule(plant.getCode(),
					"RELIEFDRIVER");

		} catch (Exception ex) {
			reliefDriver = false;
		}

		pdaSelectDrivingDate = false;
		try {
			pdaSelectDrivingDate = AppServer.getInstance()
			.getBooleanSettingValue(plant, "PDASELECTDRIVINGDATE");
		} catch (Exception ex) {
			writeInLog(res.getString("Error_setting") + " "
					+ "PDASELECTDRIVINGDATE", 3);
			pdaSelectDrivingDate = false;
		}

		garmentOrdering = false;
		try {

			garmentOrdering = AppServer.getInstance().getBooleanSettingValue(
					plant, "PDAGARMENTORDER");

		} catch (Exception ex) {
			writeInLog(
					res.getString("Error_setting") + " " + "PDAGARMENTORDER", 3);
			garmentOrdering = false;
		}

		voiceRecord = false;
		try {

			voiceRecord = AppServer.getInstance().getBooleanSettingValue(plant,
					"PDAVOICERECORDING");

		} catch (Exception ex) {
			writeInLog(
					res.getString("Error_setting") + " "
							+ "PDAVOICERECORDING", 3);
			voiceRecord = false;
		}

		// Not reset before the read, so a failure keeps the earlier value.
		try {

			defaultWearerNr = AppServer.getInstance().getIntSettingValue(plant,
					"DEFAULTWEARERNR");

		} catch (Exception ex) {
			writeInLog(
					res.getString("Error_setting") + " "
							+ "DEFAULTWEARERNR", 3);
		}

		editDelQty = false;
		try {

			editDelQty = AppServer.getInstance().getBooleanSettingValue(plant,
					"PDAEDITDELIVERQTY");

		} catch (Exception ex) {
			// When the first read fails, the failure goes to the server log and the setting is
			// read a second time under the same key with a trailing space. If that also fails, the
			// flag stays false.
			ExceptionHandlerServer
					.handleWithLogOnly(ex,
							res.getString("Error_setting") + " "
									+ "PDAEDITDELIVERQTY");
			editDelQty = false;

			try {
				editDelQty = AppServer.getInstance().getBooleanSettingValue(
						plant, "PDAEDITDELIVERQTY ");
			} catch (Exception ex1) {
				writeInLog(res.getString("Error_setting") + " "
						+ "PDAEDITDELIVERQTY", 3);
				editDelQty = false;
			}
		}

		try {
			// laundryCode takes the same database code as databasecode in initPD. On failure, the
			// log line shows the current value of laundryCode, which can still be null.
			laundryCode = AppServer.getInstance().getDatabaseCode();
		} catch (Exception e) {
			writeInLog("Laundry code " + laundryCode, 3);
		}

		try {
			isSOILCOUNTINSTREVENEXCH = AppServer.getInstance()
					.getBooleanSettingValue(plant, "SOILCOUNTINSTREVENEXCH");
		} catch (Exception e) {

			writeInLog(res.getString("Error_setting")
					+ "SOILCOUNTINSTREVENEXCH", 3);
			isSOILCOUNTINSTREVENEXCH = false;
		}

		// EXPORTCHARSET is an integer code. ABSUtil.getCharsetForSystemSetting turns it into the
		// charset name, and 0 is used when the read fails.
		int chset = 0;
		try {
			chset = AppServer.getInstance().getIntSettingValue(plant,
					"EXPORTCHARSET");
		} catch (Exception ex) {
			writeInLog(
					res.getString("Error_setting") + " " + "EXPORTCHARSET", 3);
			chset = 0;
		}
		try {

			BKLModuleActive = AppServer.getInstance().hasModule(
					plant.getCode(), "BKLBASIS");

		} catch (Exception ex) {

			BKLModuleActive = false;
		}

		charsetName = ABSUtil.getCharsetForSystemSetting(chset);

		try {

			maxwearerspda = AppServer.getInstance().getIntSettingValue(plant,
					"MAXWEARERSPDA");

		} catch (Exception e) {

			writeInLog(res.getString("Error_setting") + " " + "MAXWEARERSPDA",
					3);
		}

		// The Java literal \\\" puts a backslash and a quote into the text, so the header reads
		// <?xml version=\"1.0\" encoding=\"NAME\" ?>. This is the same backslash-quoted form that
		// getNameValue builds, and processXML strips such backslashes.
		headerXML = "<?xml version=\\\"1.0\\\" encoding=\\\"" + charsetName
				+ "\\\"" + " ?>";

		// Unlike the RELIEFDRIVER and BKLBASIS checks, this check and the later hasModule calls
		// have no try. An exception from one of them ends fillSystemSettings, and the fields after
		// it keep their previous values.
		hasModuleContract = AppServer.getInstance().hasModule(plant.getCode(),
				"ROUTEASSISTANTCONTRACT");

		// A new array is made on each call, so a plant without the contract module never keeps
		// flags left over from a previous plant.
		billingMethod = new boolean[4];

		if (!hasModuleContract) {

			for (int i = 0; i < 4; i++) {
				billingMethod[i] = false;
			}

		} else {
			billingMethod[0] = false;

			// Each billing flag is set to false first, so a failed read leaves it false. The log
			// line also names the plant code.
			try {
				billingMethod[0] = AppServer.getInstance()
						.getBooleanSettingValue(plant, "BILL1FLATRATEDRENT");
			} catch (Exception e) {
				writeInLog(res.getString("Error_setting") + " "
						+ "BILL1FLATRATEDRENT" + " " + "for plant" + " "
						+ plant.getCode(), 3);
			}

			billingMethod[1] = false;

			try {
				billingMethod[1] = AppServer.getInstance()
						.getBooleanSettingValue(plant, "BILL2RENTBASEDONMIN");
			} catch (Exception e) {
				writeInLog(res.getString("Error_setting") + " "
						+ "BILL2RENTBASEDONMIN" + " " + "for plant" + " "
						+ plant.getCode(), 3);
			}

			billingMethod[2] = false;

			try {
				billingMethod[2] = AppServer.getInstance()
						.getBooleanSettingValue(plant, "BILL3CIRCULATINGINV");
			} catch (Exception e) {
				writeInLog(res.getString("Error_setting") + " "
						+ "BILL3CIRCULATINGINV" + " " + "for plant" + " "
						+ plant.getCode(), 3);
			}

			billingMethod[3] = false;

			try {
				billingMethod[3] = AppServer.getInstance()
						.getBooleanSettingValue(plant, "BILL4PIECERENTONLY");
			} catch (Exception e) {
				writeInLog(res.getString("Error_setting") + " "
						+ "BILL4PIECERENTONLY" + " " + "for plant" + " "
						+ plant.getCode(), 3);
			}

		}

		settlementAdjDelQty = false;
		try {
			settlementAdjDelQty = AppServer.getInstance()
					.getBooleanSettingValue(plant, "SETTLEMENTADJDELIVERQTY");
		} catch (Exception e) {
			writeInLog(res.getString("Error_setting") + " "
					+ "SETTLEMENTADJDELIVERQTY", 3);
		}

		settlementActive = false;
		try {
			settlementActive = AppServer.getInstance().getBooleanSettingValue(
					plant, "SETTLEMENTACTIVE");
		} catch (Exception e) {
			writeInLog(res.getString("Error_setting") + " "
					+ "SETTLEMENTACTIVE", 3);
		}

		try {
			wearerinvprice = AppServer.getInstance().getBooleanSettingValue(
					plant, "WEARERINVENTPRICE");
		} catch (Exception e) {
			writeInLog(res.getString("Error_setting") + " "
					+ "WEARERINVENTPRICE", 3);
		}

		try {
			bAllowInvoiceAdjust = AppServer.getInstance()
					.getBooleanSettingValue(plant, "PDAINVOICEADJUST");
		} catch (Exception e) {
			writeInLog(
					res.getString("Error_setting") + " " + "PDAINVOICEADJUST",
					3);
		}

		try {
			bVoiceRecording = AppServer.getInstance().getBooleanSettingValue(
					plant, "PDAVOICERECORDING");
		} catch (Exception e) {
			writeInLog(
					res.getString("Error_setting") + " "
							+ "PDAVOICERECORDING", 3);
		}

		stopOrderChange = 0;
		// The value passes through as read, with one exception: 2 becomes 1 when STOPNRIMPORTANT
		// is true. So 2 with true gives 1, 2 with false stays 2, and 0 or 1 are kept. If reading
		// STOPNRIMPORTANT throws, stopOrderChange has already been set to 2 and stays 2.
		try {
			stopOrderChange = AppServer.getInstance().getIntSettingValue(plant,
					"STOPORDERCHANGE");

			if (stopOrderChange == 2) {
				boolean stopNRImportant = AppServer.getInstance()
						.getBooleanSettingValue(plant, "STOPNRIMPORTANT");
				if (stopNRImportant) {
					stopOrderChange = 1;
				}
			}

		} catch (Exception e) {
			writeInLog(res.getString("Error_setting") + " "
					+ "STOPORDERCHANGE", 3);
		}

		hasModuleContact = AppServer.getInstance().hasModule(plant.getCode(),
				"CONTACTMANAGER");

		hasWISBasisModule = AppServer.getInstance().hasModule(plant.getCode(),
				"WISBASIS");

		hasKNT = AppServer.getInstance().hasModule(plant.getCode(), "KNT");

		hasRASModule = AppServer.getInstance().hasModule(plant.getCode(), "RAS");

		hasNavigationModule = AppServer.getInstance().hasModule(
				plant.getCode(), "ROUTEASSISTANTNAVIGATION");

		try {
			bPDADeliverPickUp = AppServer.getInstance()
					.getBooleanSettingValue(plant, "PDADELIVERPICKUP");
		} catch (Exception e) {
			writeInLog(
					res.getString("Error_setting") + " " + "PDADELIVERPICKUP",
					3);
		}

		try {

			quitContract = AppServer.getInstance().getBooleanSettingValue(
					plant, "PDAALLOWQUITCONTRACT");

		} catch (Exception e) {

			writeInLog(res.getString("Error_setting") + " "
					+ "PDAALLOWQUITCONTRACT", 3);
		}

		try {

			tempStop = AppServer.getInstance().getBooleanSettingValue(plant,
					"PDAALLOWTEMPSTOP");

		} catch (Exception e) {

			writeInLog(res.getString("Error_setting") + " "
					+ "PDAALLOWTEMPSTOP", 3);
		}

		try {

			productSelect = AppServer.getInstance().getIntSettingValue(plant,
					"PDAPRODUCTSELECT");
		} catch (Exception ex) {

			writeInLog(res.getString("Error_setting") + " "
					+ "PDAPRODUCTSELECT", 3);
		}

		hasSoilCountLoss = AppServer.getInstance().hasModule(plant.getCode(),
				"SOILCOUNTLOSS");

		// The setting is read only when the SOILCOUNTLOSS module is present; otherwise the flag is
		// forced to false. A failed read keeps the earlier value.
		try {
			if (hasSoilCountLoss)
				soilCountLoss = AppServer.getInstance()
						.getBooleanSettingValue(plant, "SOILCOUNTLOSS");
			else
				soilCountLoss = false;

		} catch (Exception e) {

			writeInLog(
					res.getString("Error_setting") + " " + "SOILCOUNTLOSS", 3);
		}

		try {

			soilDeviationPercentage = AppServer.getInstance()
					.getFloatSettingValue(plant, "SOILDEVIATIONPERCENTAGE");
		} catch (Exception e) {

			writeInLog(res.getString("Error_setting") + " "
					+ "SOILDEVIATIONPERCENTAGE", 3);
		}

		noSignatureButton = false;
		try {
			noSignatureButton = AppServer.getInstance()
					.getBooleanSettingValue(plant, "PDANOSIGNATUREBUTTON");
		} catch (Exception e) {
			noSignatureButton = false;
			writeInLog(res.getString("Error_setting") + " "
					+ "PDANOSIGNATUREBUTTON", 3);
		}

		try {
			lockerNumberNumeric = AppServer.getInstance().getIntSettingValue(
					plant, "LOCKERNUMBERNUMERIC");
		} catch (Exception e) {
			writeInLog(res.getString("Error_setting") + " "
					+ "LOCKERNUMBERNUMERIC", 3);
		}

		useRouteCheckInScreen = false;

		try {

			useRouteCheckInScreen = AppServer.getInstance()
					.getBooleanSettingValue(plant, "USEROUTECHECKINSCREEN");

		} catch (Exception e) {

			writeInLog(res.getString("Error_setting") + " "
					+ "USEROUTECHECKINSCREEN", 3);

		}
		
		useLegalNameBillTo = false;
 
		try {

			useLegalNameBillTo = AppServer.getInstance()
					.getBooleanSettingValue(plant, "USELEGALNAMEBILLTO");

		} catch (Exception e) {

			writeInLog(res.getString("Error_setting") + " "
					+ "USELEGALNAMEBILLTO", 3);

		} 
		
		useLegalNameDelTo = false;
		
		try {

			useLegalNameDelTo = AppServer.getInstance()
					.getBooleanSettingValue(plant, "USELEGALNAMEDELTO");

		} catch (Exception e) {

			writeInLog(res.getString("Error_setting") + " "
					+ "USELEGALNAMEDELTO", 3);

		} 
		
	}

	/**
	 * These getters return whatever the last fillSystemSettings call stored. Before that call,
	 * they return the field defaults.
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

	/**
	 * The value set here lasts only until the next fillSystemSettings, which sets it again from
	 * the RELIEFDRIVER module.
	 */
	public void setReliefDriver(boolean reliefDriver) {
		this.reliefDriver = reliefDriver;
	}

	public boolean isReliefDriver() {
		return reliefDriver;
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

	public boolean getPDASelectDrivingDate()
	{
		return pdaSelectDrivingDate;
	}
	
	public boolean getSoilCountLoss() {
		return soilCountLoss;
	}

	public float getSoilDeviationPercentage() {
		return soilDeviationPercentage;
	}

	public boolean getNoSignatureButton() {
		return noSignatureButton;
	}

	public int getProductSelect() {
		return productSelect;
	}

	public int getLockerNumberNumeric() {
		return lockerNumberNumeric;
	}

	/**
	 * Created on the first call and returned on later calls, so every caller gets the same
	 * response object. If creation fails, the error is logged, null is returned, and the next call
	 * tries again.
	 */
	public ABSServiceResponse getABSServerResponse()
			throws ServerArchipelException {

		if (msgResponse == null) {

			try {
				ObjectFactory factory = new ObjectFactory();
				msgResponse = factory.createABSServiceResponse();
			} catch (Exception e) {
				ExceptionHandlerServer
						.handleWithLogOnly(
								e,
								"Error creating ABSServiceResponse  - XML\r\n exception msg : "
										+ e.getMessage());
			}

		}

		return msgResponse;

	}

	protected ArrayList getRouteControlList() {
		return routeControlList;
	}

	/**
	 * Falls back to 0 when DEBUG_LEVEL cannot be read. The log message comes from res, so initPD
	 * must have run.
	 */
	protected int getDebugLevel(obvatia.bl.plant.Plant plant) {
		int debug_level = 0;
		try {

			debug_level = AppServer.getInstance().getIntSettingValue(plant,
					"DEBUG_LEVEL");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res
					.getString("Error_setting")
					+ " " + "DEBUG_LEVEL");
			debug_level = 0;
		}

		return debug_level;
	}

	/**
	 * Returns "Y" once the plant is loaded, and "N" when the plant code cannot be resolved or the
	 * plant cannot be loaded. On success it sets debugLevel, makes sure a log file exists and
	 * fills the system settings. Exceptions from fillSystemSettings reach the caller.
	 * createLogFile creates a file only while the log field is null, so a later call on the same
	 * instance keeps the first log.
	 */
	protected String checkPlant_Device(String plantCode, String mobileCode,
			String dialogCalledName, String processName) throws Exception {
		long plantID = -1;
		String msgError = "";

		try {
			plantID = HelperService.getIDByCode("PLANT", "CODE", "PLANT_ID",
					plantCode);

		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					"Fail to find plant code " + plantCode
							+ "\r\n exception msg : " + ex.getMessage());
			return "N";
		}

		// The plant field is set before loading, so on the "N" path it holds a plant object that
		// was not loaded.
		plant = new Plant(plantID);

		try {
			pdPlant.loadInfo(plant);
		} catch (Exception ex) {
			msgError = "load plant code =" + plantCode;
			ExceptionHandlerServer.handleWithLogOnly(ex, msgError
					+ "\n exception msg : " + ex.getMessage());
			return "N";
		}

		debugLevel = getDebugLevel(plant);

		// create log file
		createLogFile(plant, mobileCode,
				"Error when create Log when check Plant/ Device", session,
				dialogCalledName, processName);

		fillSystemSettings(plant);

		return "Y";
	}

	/**
	 * Writes the device record back on every call, even when the version is unchanged, because the
	 * initial-load flag and the load timestamp are always updated. A null version is stored as "".
	 */
	protected void updateMobileDevice(String versionPDA)
			throws ServerArchipelException {

		if (versionPDA == null) {
			versionPDA = "";
		}

		if (mobileDevice == null)
			return;

		// store the version reported by the PDA if it differs
		if (mobileDevice.getRouteAssistantVersion() == null
				|| !mobileDevice.getRouteAssistantVersion().equals(versionPDA)) {
			mobileDevice.setRouteAssistantVersion(versionPDA);

		}

		mobileDevice.setInitialLoadRequired(false); // just uploaded data
		mobileDevice.setLastLoadStartTimestamp(new Timestamp(System
				.currentTimeMillis())); // just uploaded data
		pdMobileDevice.storeInfo(mobileDevice);

	}

	/**
	 * Parses the version once into intVersionPDA: "12.5" gives 12.5, while null or "" leaves -1.
	 * Text that is not a number, such as "v12", is logged and also leaves -1.
	 */
	public void setVersionPDA(String version) {
		this.versionPDA = version;
		this.intVersionPDA = -1;
		try {
			if (this.versionPDA != null && !this.versionPDA.equals("")) {
				this.intVersionPDA = Double.valueOf(this.versionPDA);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					"version number exception " + this.versionPDA);
		}
	}

	public String getVersionPDA() {
		return versionPDA;
	}

	public boolean isUsedZip() {
		// The version is compared numerically. A missing or non-numeric version counts as not
		// zipped.
		if (this.versionPDA == null)
			return false;
		try {
			// "11.9" gives false, while "12" and " 20.1 " give true, because the text is trimmed
			// before parsing.
			return Double.parseDouble(this.versionPDA.trim()) >= 12.0;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	/**
	 * Check correctness of the request for download
	 * 
	 * @param plantCode
	 * @param pdaCode
	 * @param download
	 * @return
	 * @throws ServerArchipelException
	 */
	public int isValidRequest(String plantCode, String pdaCode,
			boolean download, String nameProcess)
			throws ServerArchipelException {

		// Return codes: 0 when the request is valid, and also for any upload request once the
		// plant and device are found. 1 means no plant for the code, 2 no mobile device for the
		// plant, 3 no employee linked to the device, 4 nothing to download, and -1 any other
		// failure caught by the outer try. The inner catch returns the first code whose ID is
		// still -1, checking plant, then device, then employee.
		try {

			long plantID = -1;
			long mobileDeviceID = -1;
			long employeeID = -1;
			try {
				plantID = HelperService.getIDByCode("PLANT", "CODE",
						"PLANT_ID", plantCode);

				plant = new Plant(plantID);
				pdPlant.load(plant);

				// The settings are filled before the device lookup, so they and the debug level
				// are in place even when a later step fails.
				fillSystemSettings(plant);
				debugLevel = getDebugLevel(plant);

				// get the id for this pdacode
				mobileDeviceID = HelperService.getIDByCode("MOBILEDEVICE",
						"MOBILEDEVICE_ID", "PLANT_ID", plant.getID(), "CODE",
						pdaCode);
				mobileDevice = new MobileDevice(mobileDeviceID);
				pdMobileDevice.loadInfo(mobileDevice);

				createLogFile(plant, pdaCode, "Create log file", session,
						dialogName, nameProcess);

				// An upload only needs the plant, the device and the log. The employee and its
				// route controls are looked up only for downloads.
				if (!download)
					return 0;

				// get the employee id for this plant and mobile device
				employeeID = HelperService.getIDByCode("EMPLOYEE",
						"EMPLOYEE_ID", "PLANT_ID", plant.getID(),
						"MOBILEDEVICE_ID", mobileDeviceID);

				Employee emp = new Employee(employeeID);
				pdEmployee.loadInfo(emp);

				routeControlList = pdRouteControl.getRouteControlforPDA(
						emp.getEmployeeNumber(), plant.getID());

				// A null or empty list is logged, without an error, as nothing new to download,
				// and the request returns 4.
				if (routeControlList == null
						|| routeControlList.size() == 0) {

					writeInLog("No new information to download to PDA "
							+ "with code "
							+ (mobileDevice != null ? mobileDevice.getCode()
									: -1) + " for employee number "
							+ emp.getEmployeeNumber());
					return 4;
				}

			} catch (Exception ex) {
				if (plantID == -1) {
					ExceptionHandlerServer.addToLogOnly("no plants found "
							+ "for plant code = " + plantCode);
					return 1;

				}

				if (mobileDeviceID == -1) {
					ExceptionHandlerServer
							.addToLogOnly("No mobile device found "
									+ "for mobile device code = " + pdaCode);
					return 2;
				}

				if (employeeID == -1) {
					writeInLog("No employee defined "
							+ "for mobile device code = " + pdaCode);
					return 3;
				}

			}

			return 0;

		} catch (Exception ex) {
			writeInLog("Error dowloading data from ABSSolute ! "
					+ ex.getMessage(), 3);

		}

		return -1;
	}

	/**
	 * Download data for route
	 * 
	 * @param plantCode
	 * @param pdaCode
	 * @param versionPDA
	 * @return
	 */
	public HashMap downloadRouteDataUS(String plantCode, String pdaCode,
			String versionPDA) throws ServerArchipelException {
		return null;
	}

	/**
	 * Writes content into the directory named by a plant string setting, replacing any file of the
	 * same name, using the EXPORTCHARSET charset. If the directory setting cannot be read, it
	 * returns without writing. As a side effect it also updates the charsetName field.
	 */
	private void writeFiles(String content, String filaname, Plant plant)
			throws ServerArchipelException {

		String exportDirName = null;

		try {
			exportDirName = AppServer.getInstance().getStringSettingValue(
					plant, "EXPDIRAXAPTA");

		} catch (Exception ex) {

			return;
		}

		java.io.FileOutputStream fos = null;
		java.io.OutputStreamWriter osw = null;
		try {

			int chset = 0;
			try {
				chset = AppServer.getInstance().getIntSettingValue(plant,
						"EXPORTCHARSET");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex,
						"Error getting system setting EXPORTCHARSET");
				chset = 0;
			}

			charsetName = ABSUtil.getCharsetForSystemSetting(chset);

			File file = new File(exportDirName, filaname);
			fos = new FileOutputStream(file.getAbsolutePath(), false);
			osw = new java.io.OutputStreamWriter(fos, charsetName);

			osw.write(content);

		} catch (java.io.IOException ex) {
			ExceptionHandlerServer.handle(ex, " ");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, " ");

		} finally {
			// Closing the writer also closes the stream under it, so the second close affects
			// nothing. Both are checked for null because either constructor may have failed.
			try {
				if (osw != null) {
					osw.close();
				}
				if (fos != null) {
					fos.close();
				}

			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex, " ");
			}
		}
	}

	/**
	 * Returns "" when the object has no description in the plant language; otherwise it returns
	 * the description escaped by getTextToExport.
	 */
	protected String getDescriptionToExport(PersistentObjectDesc poDesc,
			Language plantLanguage) {

		DescriptionObject dObj = poDesc.getDescription(plantLanguage);
		if (dObj == null) {
			return "";
		}

		return getTextToExport(dObj.getDescription());

	}

	/**
	 * Null or empty input gives "". Otherwise the five XML special characters become entities, so
	 * a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. replaceAll is safe to use here because none of
	 * these characters is special in a regular expression, and none of the replacements contains $
	 * or a backslash.
	 */
	public String getTextToExport(String originalText) {

		String exportText = originalText;

		// escape XML special characters
		if (originalText != null && !originalText.equals("")) {
			// '&' has to be replaced first. Otherwise the '&' inside every entity added below
			// would be escaped a second time, for example "<" would become "&amp;lt;".
			originalText = originalText.replaceAll("&", "&amp;");
			originalText = originalText.replaceAll("<", "&lt;");
			originalText = originalText.replaceAll(">", "&gt;");
			originalText = originalText.replaceAll("\"", "&quot;");
			originalText = originalText.replaceAll("'", "&apos;");

			exportText = originalText;
		} else {
			exportText = "";
		}

		return exportText;
	}

	/**
	 * Drops every backslash and keeps all other characters in order, so name=\"x\" becomes
	 * name="x". The input must not be null; getImportText checks for null before calling.
	 */
	protected String processXML(String xml) {

		StringBuilder result = new StringBuilder("");
		for (int i = 0; i < xml.length(); i++) {
			if (xml.charAt(i) != '\\') {
				ABSUtil.concatenateStringsToStringBuilder(result, new String(
						xml.charAt(i) + ""));
			}
		}

		return result.toString();
	}

	/**
	 * Creates the log only while the field is null; later calls return the existing log whatever
	 * arguments they pass. If creation throws, msg goes to the server log, null is returned and
	 * the field stays null, so the next call tries again.
	 */
	public RALogFile createLogFile(Plant plant, String pdaCode, String msg,
			Session session, String calledFromDialog, String processName) {

		if (log == null) {
			try {
				log = new RALogFile(plant, pdaCode, session, calledFromDialog,
						processName);
			} catch (Exception ex) {
				ExceptionHandlerServer.addToLogOnly(msg);
			}
		}

		return log;
	}

	/**
	 * Writes at priority 1, and does nothing when the given log is null.
	 */
	protected void writeInLog(RALogFile log, String msg) {
		if (log != null) {
			log.write(msg, 1);
		}
	}

	/**
	 * The only overload that falls back to the server log when the given log is null.
	 */
	protected void writeInLog(RALogFile log, String msg, int priority) {
		if (log != null) {
			log.write(msg, priority);
		} else {
			ExceptionHandlerServer.addToLog(msg);
		}
	}

	/**
	 * These overloads chain down to the four-argument version with the log field. They therefore
	 * write nothing while that field is null.
	 */
	protected void writeInLog(String msg) {
		writeInLog(msg, 1);
	}

	protected void writeInLog(String msg, int priority) {
		writeInLog(msg, priority, null);
	}

	/**
	 * The message is written first. When an exception is given, its stack trace follows as a
	 * second entry at the same priority. The trace is printed into a memory buffer that starts at
	 * 1 MiB and grows if needed, then decoded as UTF-8, a charset every Java platform must
	 * support.
	 */
	protected void writeInLog(RALogFile log, String msg, int priority,
			Exception ex) {
		if (log == null)
			return;

		log.write(msg, priority);
		if (ex != null) {

			int bufferSize = 1024 * 1024;

			ByteArrayOutputStream os = new ByteArrayOutputStream(bufferSize);
			try {
				PrintStream ps = new PrintStream(os, true, "UTF-8");
				ex.printStackTrace(ps);
				log.write(os.toString("UTF-8"), priority);
			} catch (UnsupportedEncodingException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
		}

	}

	protected void writeInLog(String msg, int priority, Exception ex) {
		writeInLog(log, msg, priority, ex);
	}

	/**
	 * Checks for the file under a "Before Departure" subfolder of directory, so directory "/exp"
	 * with "a.xml" checks "/exp/Before Departure/a.xml".
	 */
	public boolean isFileCreated(String fileName, String directory) {
		File dir = new File(directory + File.separator + "Before Departure",
				fileName);

		if (!dir.exists()) {

			return false;
		} else {
			return true;
		}
	}

	/**
	 * Null or "" gives 0. Any other text must be a plain integer: Integer.parseInt does not trim,
	 * so " 5" throws NumberFormatException.
	 */
	protected int getIntValueNode(String value) {
		if (value == null || value.equals(""))
			value = "0";

		return Integer.parseInt(value);
	}

	/**
	 * Same rule for long values: null or "" gives 0, and other text that is not a number throws.
	 */
	protected long getLongValueNode(String value) {
		if (value == null || value.equals(""))
			value = "0";

		return Long.parseLong(value);
	}

	/**
	 * Null or "" gives 0. Double.parseDouble does trim whitespace, so " 2.5 " gives 2.5.
	 */
	protected double getDoubleValueNode(String value) {
		if (value == null || value.equals(""))
			value = "0";

		return Double.parseDouble(value);
	}

	/**
	 * Parses "HH:mm", so "14:30" gives a Time for 14:30 on the base day that SimpleDateFormat uses
	 * when the text has no date fields, in the default time zone. Empty input, or a parse failure,
	 * which is logged, gives null.
	 */
	protected Time getTimeValueNode(String timeStr) {
		Time timeNode = null;
		try {
			if (timeStr != null && !timeStr.equals("")) {

				java.util.Date dateNode = tf.parse(timeStr);
				timeNode = new java.sql.Time(dateNode.getTime());

			}
		} catch (Exception e) {
			ExceptionHandlerServer.addToLogOnly(e.getMessage());
		}

		return timeNode;

	}

	/**
	 * Parses the "yyyyMMdd" form into a java.sql.Date. Empty input, or a parse failure, which is
	 * logged, gives null.
	 */
	protected java.sql.Date getDateValueNode(String dateStr) {
		java.sql.Date dateNode = null;
		try {
			if (dateStr != null && !dateStr.equals("")) {
				dateNode = new java.sql.Date((sdf.parse(dateStr)).getTime());
			}
		} catch (Exception e) {
			ExceptionHandlerServer.addToLogOnly(e.getMessage());
		}

		return dateNode;
	}

	/**
	 * Parses the "yyyyMMddHHmmss" form into a Timestamp, with the same null result for empty or
	 * unparsable text.
	 */
	protected Timestamp getTimestampValueNode(String dateStr) {
		Timestamp timestampNode = null;
		try {
			if (dateStr != null && !dateStr.equals("")) {
				timestampNode = new Timestamp(sdft.parse(dateStr).getTime());
			}
		} catch (Exception e) {
			ExceptionHandlerServer.addToLogOnly(e.getMessage());
		}

		return timestampNode;
	}

	/**
	 * Writes one log line for each flag that is true. Any exception is ignored so logging cannot
	 * break the upload.
	 */
	protected void sendEmptyStrInLogs(boolean routeYN, boolean stopYN,
			boolean deliveryYN) {
		try {
			if (routeYN)
				writeInLog("no route xml transaction received"
						+ " for uploadData method");
			if (stopYN)
				writeInLog("no stop xml transaction received"
						+ " for uploadData method");
			if (deliveryYN)
				writeInLog("no delivery xml transaction received"
						+ " for uploadData method");

		} catch (Exception e) {

		}

	}

	/**
	 * The double is first turned into text by ABSUtil.getDouble with '.' and 1, then goes through
	 * the String overload.
	 */
	public static String getNameValue(String name, double value) {
		return getNameValue(name, ABSUtil.getDouble(value, '.', 1));
	}

	public static String getNameValue(String name, long value) {
		return getNameValue(name, String.valueOf(value));
	}

	/**
	 * The int overload passes false, so the value is not passed through ABSUtil.formatXMLString.
	 * The long overload goes through the String overload, which passes true.
	 */
	public static String getNameValue(String name, int value) {
		return getNameValue(name, String.valueOf(value), false);
	}

	public static String getNameValue(String name, String value) {
		return getNameValue(name, value, true);
	}

	/**
	 * Builds an attribute fragment with a leading space and backslash-quoted value, so ("Qty",
	 * "5", false) gives  Qty=\"5\". A null value gives an empty attribute. When the flag is true
	 * and the value is not empty, the value first goes through ABSUtil.formatXMLString.
	 */
	public static String getNameValue(String name, String value, boolean noConv) {
		if (value == null) {
			value = "";
		}

		if (noConv && !value.equals("")) {
			value = ABSUtil.formatXMLString(value);
		}

		return " " + name + "=\\\"" + value + "\\\"";
	}

	/**
	 * Null gives "". Otherwise backslashes are removed by processXML. If that throws, the error
	 * and its stack trace are logged and the text is returned unchanged.
	 */
	protected String getImportText(String originalText,
			obvatia.bl.plant.Plant plant, String mobileCode) throws Exception {
		if (originalText == null) {
			return "";
		}

		String importText = originalText;

		try {
			importText = processXML(importText);
		} catch (Exception ex) {
			writeInLog("Error when process intput string ! " + ex.getMessage(),
					3, ex);
		}

		return importText;
	}

	/**
	 * A linear scan that matches on product ID. Every element of exportedProducts must be a
	 * Product, or the cast fails.
	 */
	protected boolean checkProductIsExported(long prodID) {
		if (exportedProducts != null) {
			for (Iterator it = exportedProducts.iterator(); it.hasNext();) {
				Product p = (Product) it.next();

				if (prodID == p.getID()) {
					return true;
				}

			}

		}
		return false;
	}

	/**
	 * Reads EXPORTCHARSET for the session's current business-unit plant, not for the plant field,
	 * so it can differ from charsetName. The import methods pass this value to
	 * XMLHelper.parseArgs, and 0 is used when the setting cannot be read.
	 */
	public String getCharsetName() {
		int chset = 0;
		try {
			chset = AppServer
					.getInstance()
					.getIntSettingValue(
							session.getCurrentBusinessUnit().getPlant(),
							"EXPORTCHARSET");
		} catch (Exception ex) {

			ExceptionHandlerServer.handleWithLogOnly(ex,
					"Error getting system setting EXPORTCHARSET");
			chset = 0;
		}

		return ABSUtil.getCharsetForSystemSetting(chset);
	}

	/**
	 * Shorthands that leave all the extra flags of getXMLFromWS false.
	 */
	protected String getXMLFromWS(String xml) {
		return getXMLFromWS(xml, false, false, false);
	}

	protected String getXMLFromWS(String xml, boolean replaceStr) {
		return getXMLFromWS(xml, replaceStr, false, false);
	}

	/**
	 * Only these five named entities change; numeric references such as &#38; and other text pass
	 * through unchanged. Null or empty input gives "".
	 */
	public String setXML20WS(String requestStr) {
		if (requestStr == null || requestStr.equals("")) {
			return "";
		}

		// Entities are changed to '#' forms, for example "&lt;" to "#lt;", so they survive
		// transport. The receiving side decodes them.
		requestStr = requestStr.replace("&lt;", "#lt;");
		requestStr = requestStr.replace("&gt;", "#gt;");
		requestStr = requestStr.replace("&amp;", "#amp;");
		requestStr = requestStr.replace("&quot;", "#quot;");
		requestStr = requestStr.replace("&apos;", "#apos;");

		return requestStr;
	}

	/**
	 * Only "!lt;" is turned back into "<"; no other marker is touched. Null gives "".
	 */
	public String getXML20WS(String xml) {
		if (xml == null) {
			return "";
		}

		xml = xml.replaceAll("!lt;", "<");
		return xml;
	}

	/**
	 * The branch depends on isUsedZip. For newer devices the text is returned untrimmed:
	 * replaceStr escapes &, " and ', lt_gt turns !lt; and !gt; into entities, and changeCust turns
	 * !quot; into a quote. & is escaped first so the entities added after it stay single. For
	 * example, a & "b" becomes a &amp; &quot;b&quot;. The "!quot;" marker has no &, so it survives
	 * that escaping.
	 */
	protected String getXMLFromWS(String xml, boolean replaceStr,
			boolean changeCust, boolean lt_gt) {

		if (xml == null) {
			return "";
		}

		if (isUsedZip()) {
			if (replaceStr) {
				xml = xml.replaceAll("&", "&amp;");
				xml = xml.replaceAll("\"", "&quot;");
				xml = xml.replaceAll("'", "&apos;");
				if (lt_gt) {
					xml = xml.replaceAll("!lt;", "&lt;");
					xml = xml.replaceAll("!gt;", "&gt;");
				}
			}

			if (changeCust)
				xml = xml.replaceAll("!quot;", "\"");

			return xml;
		}

		// Older PDAs wrap markup as "!lt;", "!gt;" and so on. Each is turned back into a real
		// character or an XML entity. "!amp;" becomes "&amp;" rather than "&", so escaped
		// ampersands stay escaped.
		xml = xml.replaceAll("!amp;", "&amp;");
		// In this older-device branch the three flags have no effect, and the result is trimmed.
		// For example, !lt;a x=!quot;1!quot;/!gt; becomes <a x="1"/>.
		xml = xml.replaceAll("!lt;", "<");
		xml = xml.replaceAll("!gt;", ">");
		xml = xml.replaceAll("!quot;", "\"");
		xml = xml.replaceAll("!apos;", "&apos;");

		return xml.trim();
	}

	/**
	 * SafetyChecks(SafCk)
	 * 
	 * @param safetyString
	 * @throws java.lang.Exception
	 * @return ArrayList
	 */
	public ArrayList importSafety(String safetyString) throws Exception {
		// Null or "" gives null. Under the SafetyChecks root, newer devices send SafCk elements
		// and older ones send SafetyCheck, and any other element is skipped. A parse error is
		// logged and the list built so far is returned. The outer catch swallows anything else,
		// including errors raised while logging.
		ArrayList allsafety = new ArrayList();
		if (safetyString != null && !"".equals(safetyString)) {
			try {
				try {
					NodeList nodeList = XMLHelper.parseArgs(safetyString,
							"SafetyChecks", getCharsetName());

					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node2 = nodeList.item(i);
						if (isUsedZip() && node2.getNodeName().equals("SafCk")) {
							allsafety.add(XMLHelper.getSafetyZipXML(node2));
						} else if (!isUsedZip()
								&& node2.getNodeName().equals("SafetyCheck")) {
							allsafety.add(XMLHelper.getSafetyXML(node2));
						}
					}

				} catch (Exception e) {
					writeInLog("Error when parse safetyString xml args \n  :  "
							+ safetyString, 3);

				}
			} catch (Throwable e) {

			}
		} else {
			return null;
		}

		return allsafety;

	}

	/**
	 * AllSafety -> (RouteID, SafCk)
	 * 
	 * @param safetyString
	 * @return
	 * @throws Exception
	 */
	public ArrayList import20Safety(String safetyString) throws Exception {
		// Builds one SafetyRouteXML for each AllSafety node, holding that node's RouteID and its
		// SafCk children. A node is kept when its RouteID is 0 or below or its route control is
		// not yet imported from the device. Null or "" gives null; a parse error is logged and the
		// routes collected so far are returned.
		ArrayList safetyPerRoute = new ArrayList();

		if (safetyString != null && !"".equals(safetyString)) {
			try {
				try {
					NodeList nodeHList = XMLHelper.parseArgs(safetyString,
							"AllSafety", getCharsetName());

					for (int k = 0; k < nodeHList.getLength(); k++) {
						Node nodeH = nodeHList.item(k);

						long routeID = XMLHelper.getLongValueNode(nodeH, "RouteID");

						if (routeID <= 0
								|| pdRouteControl
										.isRouteControlNotImportedFromPocketPC(routeID)) {
							NodeList nodeList = nodeH.getChildNodes();

							SafetyRouteXML safetyRouteXML = new SafetyRouteXML();
							safetyRouteXML.setRouteID(routeID);

							for (int i = 0; i < nodeList.getLength(); i++) {
								Node node2 = nodeList.item(i);

								if (node2.getNodeName().equals("SafCk"))
									safetyRouteXML.addSafety(XMLHelper
											.getSafetyZip20XML(node2));

							}

							safetyPerRoute.add(safetyRouteXML);

						}

					}

				} catch (Exception e) {
					writeInLog("Error when parse safetyString xml args \n  :  "
							+ safetyString, 3);

				}
			} catch (Throwable e) {

			}
		} else {
			return null;
		}

		return safetyPerRoute;

	}

	/**
	 * AllFlagData -> FlagData(customer or route id) -> Garment
	 * 
	 * @param flagString
	 * @throws java.lang.Exception
	 * @return ArrayList
	 */
	public ArrayList importGarmentFlags(String flagString) throws Exception {
		// For each FlagData node, the Garment elements under its first child are collected into
		// one group. The group is kept when its route is 0 or below or not yet imported, and when
		// the stop is -1, the route is 0 or -1, or the stop is not yet visited. So route 0 is
		// always kept, an imported route 7 is dropped, and a not-imported route 7 whose stop 3 was
		// visited is dropped. Any exception is logged and gives null.
		if (flagString == null || "".equals(flagString)) {
			return null;
		}

		try {
			ArrayList result = new ArrayList();

			NodeList flagdatas = XMLHelper.parseArgs(flagString,
					"AllFlagData", getCharsetName());

			// flagdata
			for (int j = 0; j < flagdatas.getLength(); j++) {
				ArrayList all = new ArrayList();
				GarmFlagsPerCustXML garmFlagsPerCust = new GarmFlagsPerCustXML();

				Node flagdata = flagdatas.item(j);
				NodeList nodeList = flagdata.getChildNodes().item(0)
						.getChildNodes();

				for (int i = 0; i < nodeList.getLength(); i++) {
					Node node2 = nodeList.item(i);

					if (node2.getNodeName().equals("Garment")) {

						all.add(XMLHelper.getGarmentFlagsXML(node2));

					}
				}

				garmFlagsPerCust.setGarmFlags(all);

				// From version 20.0 on, the first attribute goes to setCust_RouteID as text; older
				// devices send a plain number that is parsed as the customer ID. A non-numeric
				// value from an older device throws and makes the whole import return null.
				if (intVersionPDA >= 20.0)
					garmFlagsPerCust.setCust_RouteID(flagdata.getAttributes()
							.item(0).getNodeValue());
				else
					garmFlagsPerCust.setCustID(Long.parseLong(flagdata
							.getAttributes().item(0).getNodeValue()));

				// only for routes not yet imported and stops not yet visited
				if ((garmFlagsPerCust.getRouteID() <= 0 || pdRouteControl
						.isRouteControlNotImportedFromPocketPC(garmFlagsPerCust
								.getRouteID()))
						&& (garmFlagsPerCust.getStopID() == -1
								|| garmFlagsPerCust.getRouteID() == 0
								|| garmFlagsPerCust.getRouteID() == -1 || !pdStop
								.isStopVisited(garmFlagsPerCust.getRouteID(),
										garmFlagsPerCust.getStopID())))
					result.add(garmFlagsPerCust);

			}

			return result;

		} catch (Exception e) {
			writeInLog("Error when parse flagString xml args \n  :  "
					+ flagString, 3);

		}

		return null;
	}

	/**
	 * Returns the text of the node's first child when its "name" attribute equals nameNode, so <v
	 * name="Qty">5</v> asked for "Qty" gives "5". A missing attribute or a different name gives
	 * "".
	 */
	private String getValueNode(Node nodeArt, String nameNode) {
		String atrNodeStr = "";
		if (nodeArt.getAttributes() != null
				&& nodeArt.getAttributes().getNamedItem("name") != null)
			atrNodeStr = nodeArt.getAttributes().getNamedItem("name")
					.getNodeValue();
		if (atrNodeStr.equals(nameNode)) {
			return nodeArt.getChildNodes().item(0).getNodeValue();
		}

		return "";

	}

	/**
	 * AllFlagReplData -> FlagReplData(customer or route id) -> Garment
	 * 
	 * @param garmentToReplaceString
	 * @throws java.lang.Exception
	 * @return ArrayList
	 */
	public ArrayList importGarmentToReplace(String garmentToReplaceString)
			throws Exception {
		// Follows the same steps and filter as importGarmentFlags, but reads the AllFlagReplData
		// root and builds groups of garments to replace.
		if (garmentToReplaceString == null || "".equals(garmentToReplaceString)) {
			return null;
		}

		try {
			ArrayList result = new ArrayList();

			NodeList flagdatas = XMLHelper.parseArgs(garmentToReplaceString,
					"AllFlagReplData", getCharsetName());
			// customerwise - garmenttoreplacepercust
			for (int j = 0; j < flagdatas.getLength(); j++) {

				GarmToReplacePerCustXML garmToReplacePerCust = new GarmToReplacePerCustXML();

				ArrayList all = new ArrayList();
				Node flagdata = flagdatas.item(j);
				NodeList nodeList = flagdata.getChildNodes().item(0)
						.getChildNodes();

				for (int i = 0; i < nodeList.getLength(); i++) {
					Node node2 = nodeList.item(i);
					// garment

					if (node2.getNodeName().equals("Garment")) {
						all.add(XMLHelper.getGarmentToReplaceXML(node2));

					}
				}

				garmToReplacePerCust.setGarmToReplaces(all);

				if (intVersionPDA >= 20.0)
					garmToReplacePerCust.setCust_RouteID(flagdata
							.getAttributes().item(0).getNodeValue());
				else
					garmToReplacePerCust.setCustID(Long.parseLong(flagdata
							.getAttributes().item(0).getNodeValue()));

				// only for routes not yet imported and stops not yet visited
				if ((garmToReplacePerCust.getRouteID() <= 0 || pdRouteControl
						.isRouteControlNotImportedFromPocketPC(garmToReplacePerCust
								.getRouteID()))
						&& (garmToReplacePerCust.getStopID() == -1
								|| garmToReplacePerCust.getRouteID() == 0
								|| garmToReplacePerCust.getRouteID() == -1 || !pdStop
								.isStopVisited(
										garmToReplacePerCust.getRouteID(),
										garmToReplacePerCust.getStopID())))
					result.add(garmToReplacePerCust);
			}

			return result;

		} catch (Exception e) {
			writeInLog("Error when parse garmentToReplaceString xml args \n  :  "
					+ garmentToReplaceString, 3);

		}

		return null;
	}

	/**
	 * AllInventoryData -> TransactionData(customer or route id) -> Transaction
	 * 
	 * @param invTransString
	 * @throws java.lang.Exception
	 * @return ArrayList
	 */
	public ArrayList importInvTrans(String invTransString) throws Exception {
		// Follows the same grouping and filter as importGarmentFlags, for Transaction elements.
		// Unlike the other imports, parsing happens outside the try, so a malformed string throws
		// to the caller. Inside the loop, runtime exceptions are rethrown, and only checked
		// exceptions are logged and make the result null.
		if (invTransString == null || "".equals(invTransString)) {
			return null;
		}

		ArrayList result = new ArrayList();

		NodeList flagdatas = XMLHelper.parseArgs(invTransString,
				"AllInventoryData", getCharsetName());
		try {
			// customerwise - invTransString
			for (int j = 0; j < flagdatas.getLength(); j++) {

				InvTransPerCustXML invTransPerCust = new InvTransPerCustXML();

				ArrayList all = new ArrayList();
				Node flagdata = flagdatas.item(j);
				NodeList nodeList = flagdata.getChildNodes().item(0)
						.getChildNodes();

				for (int i = 0; i < nodeList.getLength(); i++) {
					Node node2 = nodeList.item(i);

					if (node2.getNodeName().equals("Transaction")) {
						all.add(XMLHelper.getInvTransXML(node2));

					}
				}

				invTransPerCust.setInvTrans(all);

				if (intVersionPDA >= 20.0)
					invTransPerCust.setCust_RouteID(flagdata.getAttributes()
							.item(0).getNodeValue());
				else
					invTransPerCust.setCustID(Long.parseLong(flagdata
							.getAttributes().item(0).getNodeValue()));

				// only for routes not yet imported and stops not yet visited
				if ((invTransPerCust.getRouteID() <= 0 || pdRouteControl
						.isRouteControlNotImportedFromPocketPC(invTransPerCust
								.getRouteID()))
						&& (invTransPerCust.getStopID() == -1
								|| invTransPerCust.getRouteID() == 0
								|| invTransPerCust.getRouteID() == -1 || !pdStop
								.isStopVisited(invTransPerCust.getRouteID(),
										invTransPerCust.getStopID())))
					result.add(invTransPerCust);
			}

		}catch (RuntimeException re) {
			throw re;
		} catch (Exception e) {
			writeInLog("Error when parse invTransString xml args \n  :  "
					+ invTransString, 3);
			result = null;

		}

		return result;
	}

	/**
	 * AllTransactionContractData -> T -> TR
	 * 
	 * @param invTransContractString
	 * @throws java.lang.Exception
	 * @return ArrayList
	 */
	public ArrayList importInvContractTrans(String invTransContractString)
			throws Exception {
		// Walks three levels: each top-level node, its T children, and their TR children. Each TR
		// becomes one record and is filtered on its own by the imported-route and visited-stop
		// rule. Parsing is outside the try, so malformed input throws to the caller. Any exception
		// inside the walk is logged with the input and gives null.
		if (invTransContractString == null || "".equals(invTransContractString)) {
			return null;
		}

		ArrayList result = new ArrayList();
		NodeList invcontractdata = XMLHelper.parseArgs(invTransContractString,
				"AllTransactionContractData", getCharsetName());

		try {
			for (int j = 0; j < invcontractdata.getLength(); j++) {
				NodeList nodeListHeader = invcontractdata.item(j)
						.getChildNodes();
				for (int k = 0; k < nodeListHeader.getLength(); k++) {
					Node node = nodeListHeader.item(k);
					if (node.getNodeName().equals("T")) {
						NodeList nodeList = node.getChildNodes();

						for (int i = 0; i < nodeList.getLength(); i++) {
							Node node2 = nodeList.item(i);

							if (node2.getNodeName().equals("TR")) {

								InvContractTransPerCustXML invTransContractPerCust = XMLHelper
										.getInvContractTransXML(node2);

								// only for routes not yet imported and stops
								// not yet visited
								if ((invTransContractPerCust.getRouteID() <= 0 || pdRouteControl
										.isRouteControlNotImportedFromPocketPC(invTransContractPerCust
												.getRouteID()))
										&& (invTransContractPerCust.getStopID() == -1
												|| invTransContractPerCust
														.getRouteID() == 0
												|| invTransContractPerCust
														.getRouteID() == -1 || !pdStop
												.isStopVisited(
														invTransContractPerCust
																.getRouteID(),
														invTransContractPerCust
																.getStopID())))
									result.add(invTransContractPerCust);

							}
						}
					}
				}
			}
		} catch (Exception e) {
			writeInLog(e.getMessage() + invTransContractString, 3);
			result = null;

		}

		return result;
	}

	/**
	 * Imports invoices: AllInvData -> InvData(route id) -> invoice header
	 */
	protected ArrayList importInvoiceXML(String invoiceString) {
		// Each InvData node yields one invoice header, parsed from its first child, and its first
		// attribute sets the combined route value. Invoices are kept when the route is 0 or below
		// or not yet imported; there is no stop check. Any exception gives null.
		if (invoiceString == null || "".equals(invoiceString)) {
			return null;
		}

		ArrayList invXml = new ArrayList();

		try {
			NodeList nodeList = XMLHelper.parseArgs(invoiceString,
					"AllInvData", getCharsetName());

			for (int i = 0; i < nodeList.getLength(); i++) {
				Node invData = nodeList.item(i);
				// invoiceheaderxml
				InvoiceHeaderXML invoiceXML = XMLHelper.getInvoiceHeader20XML(
						invData.getChildNodes().item(0));
				invoiceXML.setInv_RouteID(invData.getAttributes().item(0)
						.getNodeValue());

				if (invoiceXML.getRouteID() <= 0
						|| pdRouteControl
								.isRouteControlNotImportedFromPocketPC(invoiceXML
										.getRouteID()))
					invXml.add(invoiceXML);

			}

		} catch (Exception e) {
			invXml = null;

			writeInLog("Error when parse xml args \n  :  " + invoiceString, 3);

		}

		return invXml;
	}

	protected ArrayList importSign20XML(String invSignString, ArrayList invList)
			throws Exception {

		// Needs a non-empty invoice list and returns null without one. Each AllSignData node's
		// signature is matched into that list by XMLHelper.setInvSignInList, and only for routes
		// that are 0 or below or not yet imported. Unlike the other imports, an error is logged
		// with its stack trace and the list as updated so far is still returned.
		if (invSignString == null || "".equals(invSignString) || invList == null
				|| invList.size() < 1) {
			return null;
		}

		try {

			NodeList nodeList = XMLHelper.parseArgs(invSignString,
					"AllSignData", getCharsetName());

			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);

				InvoiceHeaderXML invoiceSignXML = new InvoiceHeaderXML();
				invoiceSignXML.setInv_RouteID(node.getAttributes().item(0)
						.getNodeValue());

				if (invoiceSignXML.getRouteID() <= 0
						|| pdRouteControl
								.isRouteControlNotImportedFromPocketPC(invoiceSignXML
										.getRouteID())) {
					String signFile = XMLHelper.getSignXML(node
							.getChildNodes().item(0));

					invoiceSignXML.setSignatureStr(signFile);

					invList = XMLHelper.setInvSignInList(invList,
							invoiceSignXML);
				}
			}

		} catch (Exception e) {

			writeInLog("Error when parse invSignString xml args \n  :  "
					+ invSignString, 3, e);

		}

		return invList;

	}

	/**
	 * Each AllCallData node gives one CallXML. Its first attribute sets the route and call number,
	 * and the voice-message text comes from its first child. Calls are kept only for routes that
	 * are 0 or below or not yet imported, and any exception gives null.
	 */
	protected ArrayList importCall20XML(String callWavString) {
		if (callWavString == null || "".equals(callWavString)) {
			return null;
		}

		ArrayList callsWav = new ArrayList();

		try {

			NodeList nodeList = XMLHelper.parseArgs(callWavString,
					"AllCallData", getCharsetName());

			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);

				CallXML callXML = new CallXML();
				callXML.setRoute_CallNumber(node.getAttributes().item(0)
						.getNodeValue());

				if (callXML.getRouteID() <= 0
						|| pdRouteControl
								.isRouteControlNotImportedFromPocketPC(callXML
										.getRouteID())) {
					String wavFile = XMLHelper.getCallWavXML(node
							.getChildNodes().item(0));

					callXML.setVoiceMessageStr(wavFile);

					callsWav.add(callXML);

				}

			}

		} catch (Exception e) {
			callsWav = null;

			writeInLog("Error when parse invSignString xml args \n  :  "
					+ callWavString, 3);

		}

		return callsWav;

	}

	/**
	 * Builds delivery signatures the same way as importCall20XML. The stop and route are set only
	 * when the first attribute's value is not null. Kept only for routes that are 0 or below or
	 * not yet imported; any exception gives null.
	 */
	protected ArrayList importDelSign20XML(String signString) {
		if (signString == null || "".equals(signString)) {
			return null;
		}

		ArrayList signDelArray = new ArrayList();

		try {

			NodeList nodeList = XMLHelper.parseArgs(signString, "AllSignData",
					getCharsetName());

			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);

				SignXML signXML = new SignXML();

				if (node.getAttributes().item(0).getNodeValue() != null)
					signXML.setStop_Route(node.getAttributes().item(0)
							.getNodeValue());

				if (signXML.getRouteID() <= 0
						|| pdRouteControl
								.isRouteControlNotImportedFromPocketPC(signXML
										.getRouteID())) {

					signXML.setSignBmpStr(XMLHelper.getSignXML(node
							.getChildNodes().item(0)));

					signDelArray.add(signXML);

				}
			}
		} catch (Exception e) {
			signDelArray = null;

			writeInLog("Error when parse invSignString xml args \n  :  "
					+ signString, 3);

		}

		return signDelArray;

	}

	/**
	 * Blank input gives null. The lookup uses the code as passed, not trimmed, so " R1" is looked
	 * up as " R1". The ReasonCode returned carries only the ID and the code, not a full load. A
	 * code that is not found is logged and gives null.
	 */
	public ReasonCode getAdjustmentReason(String reasonCode) throws Exception {
		if (reasonCode == null || reasonCode.trim().equals("")) {
			return null;
		}

		try {

			long idReasonCode = HelperService.getIDByCode("REASONCODE",
					"CODE", "REASONCODE_ID", reasonCode);

			ReasonCode reason = new ReasonCode(idReasonCode);
			reason.setCode(reasonCode);

			return reason;
		} catch (Exception ex) {
			writeInLog("Reason code " + reasonCode + " " + "not found !", 3);

		}
		return null;
	}

	/**
	 * Replaces the log shared by the writeInLog overloads. createLogFile then returns this log
	 * instead of creating its own.
	 */
	public void setLogFile(RALogFile logFile) {
		this.log = logFile;
	}

	/**
	 * Closes the log passed in, not necessarily the field, and the field keeps its reference
	 * either way. A failed close is reported to the server log with that log's file name.
	 */
	public void closeLogFile(RALogFile log) {

		try {
			if (log != null)
				log.close();
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLogOnly("error when close log file "
					+ log.fileName + " error ex " + ex.getMessage());
		}
	}

	/**
	 * A route can be imported only when its settlement status is 1 or below and its device status
	 * is not 2. Status 2 logs that settlement is in progress, and any higher status logs that it
	 * is complete; both refuse the import. So settlement 1 with device status 0 gives true, while
	 * settlement 1 with device status 2 gives false.
	 */
	protected boolean canBeRouteImported(RouteControl routeControl) {
		// if it was not route imported - dont store any information
		// if you are in the middle of the settlement
		if (routeControl.getSettlementstatus() > 1) {
			if (routeControl.getSettlementstatus() == 2) {
				writeInLog(log,
						"Route " + routeControl.getRoute().getRouteNumber()
								+ " not imported. Settlement is in progress!",
						1);
			} else {
				writeInLog(log, "Route " + routeControl.getRoute().getRouteNumber()
						+ " not imported.Settlement in complete!", 1);

			}
			return false;
		}

		if (routeControl.getSettlementstatus() == 3) {
			writeInLog(log, "Route " + routeControl.getRoute().getRouteNumber()
					+ " it is already completed!", 1);
			return false;
		}

		// if it is already imported, don't import again
		if (routeControl.getPocketPCStatus() == 2) {
			writeInLog(log, "Route " + routeControl.getRoute().getRouteNumber()
					+ " it is already imported!", 1);
			return false;
		}

		return true;

	}

}

package obvatia.bl.webservice.blweb;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ConfigurationService;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.BillingService;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.CustomerService;
import obvatia.bl.customer.WebServiceLog;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.StockCountingService;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.ScanService;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.errors.ErrorMessages;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDReportParam;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDWebServiceLog;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ABSWebServiceException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.webservice.generated.xmlbindings.absserviceheader.ABSServiceHeader;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ABSServiceResponse;
import obvatia.webservice.generated.xmlbindings.absserviceresponse.ObjectFactory;
import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStamp;
import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.TimeType;

import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * This is super class for all Web Service method : XXXXXXWebSrv - does what must
 * first be done and provides some util functions
 */
@Service
@Scope("prototype")
public class InterfaceBOSBasicWebSrv implements MethodObject {

    /**
     * Variable that will keep the response web service message DataType Object
     */
    protected ABSServiceResponse msgResponse;
    /**
     * Keeps current session
     */
    protected Session session = AppServer.getCurrentSession();
    protected ConfigurationService configurationService;
    protected ContractService contractService;
    protected CustomerService customerService;
    protected StockRoomService stockRoomService;
    protected DeliveryService deliveryService;
    protected HelperService helperService;
    protected GarmentService garmentService;
    protected IPDWebServiceLog pdWebServiceLog;
    protected IPDWorkstation pdWorkstation;
    protected StockCountingService stockCountingService;
    protected ScanService scanService;
    protected IPDPlant pdPlant;
    protected IPDLanguage pdLanguage;
    protected IPDBusinessUnit pdBusinessUnit;
    protected IPDReportParam pdReportParam;

    /**
     * Logger
     */
    protected Logger logger = Logger.getLogger(getClass());

    public static final String MSG_RECORD_PROCESSED = "Record already processed";
    public static final String TRANSACTIONTYPE_NEW = "New";
    public static final String TRANSACTIONTYPE_UPDATE = "Update";
    public static final String TRANSACTIONTYPE_REMOVE = "Remove";
    public static final String TRANSACTIONTYPE_RETRIEVE = "Retrieve";
    public static final String TRANSACTIONTYPE_CREATEORUPDATE = "CreateOrUpdate";

    public static final String CODE_OK = "OK";
    public static final String CODE_WARNING = "WARNING";
    public static final String CODE_ERROR = "ERROR";

    public static final int ALWAYS_LOG = 0;
    public static final int ONLY_ERROR = 1;
    public static final int NEVER_LOG = 2;

    /**
     * Newline character (Microsoft™Notepad),</br>
     * please use it instead of System.getProperty("line.separator")!.
     */
    protected static final String NEWLINE = "\r\n";
    public static final String SPACE = " ";

    protected DecimalFormat integerFormat = new DecimalFormat(
            "###0");

    /**
     * SimpleDateFormat is not thread-safe. Here it is an instance field of a prototype-scoped
     * bean, so each bean instance has its own copy.
     */
    SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
            "dd-MM-yyyy HH:mm:ss");

    /**
     * Sets how much you want to log: ALWAYS_LOG,ONLY_ERROR,NEVER_LOG
     */
    protected int levelLog;

    /**
     * Sets whether Web service should create WebServiceLog or not
     */
    protected boolean createWebServiceLog;

    /**
     * Variables that tells us whether a certain module is installed or not
     */
    protected boolean hasWS_DELIVERYVARIATION_PACKINGNOTE = false;
    protected boolean hasWS_WEARERS = false;
    protected boolean hasWS_WEARERINVENTORY = false;
    protected boolean hasWS_GARMENTFLAGS = false;
    protected boolean hasWS_ABSSOLUTESTRUCTURES = false;
    protected boolean hasWS_PURCHASEORDER = false;
    protected boolean hasWS_CUSTOMER = false;
    protected boolean hasWS_DEPARTMENT = false;
    protected boolean hasWS_PRICELISTS = false;
    protected boolean hasWS_PLPC = false;
    protected boolean hasWS_CPL = false;
    protected boolean hasWS_CUSTOMERCONTRACTS = false;
    protected boolean hasWS_REPORT = false;
    protected boolean hasWS_NONBUSINESSDAY = false;
    protected boolean hasWS_FULLPAYMENTONDELIVERY = false;
    protected boolean hasWS_CUSTOMERSPECIALCHARGE = false;

    /**
     * Sets whether re-issue can be used or not
     */
    protected boolean reissueOK = true;

    /**
     * Whether the request now processed was answered by reIssue with the reply already given
     */
    private boolean reissued = false;

    protected BillingService billingService;
    /**
     * Sets whether module flags are loaded after construction
     */
    protected boolean shouldLoadInfoOnInit;

    /**
     * The response object exists from construction, so a subclass can fill it in before any helper
     * sets the code.
     */
    public InterfaceBOSBasicWebSrv() {
        ObjectFactory objFactory = new ObjectFactory();
        msgResponse = objFactory.createABSServiceResponse();
        createWebServiceLog = true;
        shouldLoadInfoOnInit = true;

    }

    /**
     * Code to be performed immediately after a the constructor method inits.
     */
    @PostConstruct
    private void initialize() {
        // Subclasses can turn off shouldLoadInfoOnInit before this runs, which skips the module
        // lookups and leaves every hasWS_ flag false.
        if(!shouldLoadInfoOnInit) return;
        initializeModules();
    }

    /**
     * This method reads the DebugLevel setting into levelLog
     *
     * @param plant for which debug is calculated
     * @return (int) ALWAYS_LOG
     */
    protected int getDebugLevel(Plant plant) {
        // The returned value is always ALWAYS_LOG. The setting that was read is kept only in
        // levelLog, and if the read fails, levelLog keeps its previous value.
        int debug_level = ALWAYS_LOG;

        try {
            levelLog = AppServer.getInstance().getIntSettingValue(plant,
                    "DEBUG_LEVEL");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,
                    "Error_setting DEBUG_LEVEL");
            debug_level = ALWAYS_LOG;
        }

        return debug_level;
    }

    /**
     * removes records that are older than "REMOVEWEBSERVICELOG" days from
     * AbsWebSrvLog table
     *
     * @param plantprocess scheduled process that runs the clean up
     * @throws ServerArchipelException
     */
    public void removeWebSrvLog(PlantProcess plantprocess) throws ServerArchipelException {

        int cleanDays = 0;

        try {
            // If the setting cannot be read, cleanDays stays 0 and the removal still runs with 0.
            cleanDays = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
                    "REMOVEWEBSERVICELOG");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting PRINTBATCHPATH");
        }
        try {
            long no = pdWebServiceLog.removeFromDate(cleanDays);
            plantprocess.getAbsLogProcessJob();
            ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessCleanUpLogs_Res", session.getLocale());
            ScheduledProcessLogFile logOk = null;
            // The log file is written only when the removal succeeds. Any failure, including a
            // missing log job, is logged and not rethrown.
            logOk = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(),
                    ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Ok",
                    3,
                    plantprocess.getAbsLogProcessJob().getID(),
                    ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));

            logOk.addMessageLine(res.getString("msgNoOfRecords")
                    + SPACE + no);
            logOk.end();

        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e,
                    "Error when remove records from web service log");
        }
    }


    /**
     * @return the response message of this web service
     * @throws ServerArchipelException
     */
    public ABSServiceResponse getABSServerResponse()
            throws ServerArchipelException {

        return msgResponse;
    }

    /**
     * this method sets webServiceLog object that is going to be persisted in
     * the database
     *
     * @param messageID       (String) message ID
     * @param transactionType (String) transaction type
     * @param function        (String) function code
     * @param application     (String) application code
     * @param customer        (String) customer code
     * @param webUser         (String) web User
     * @param returnCode      (String) return code
     * @param code            (String) code
     * @param message         (String) message explaining inside what happened for this
     *                        message
     * @param data            (String) inside string data that is specific to this webservice
     *                        message
     * @param wsLog           (WebServiceLog data structure)web service Log
     * @return true if it was saved successfully WebServiceLog object into the
     * database
     * @throws ServerArchipelException
     */
    protected boolean isProcessedWebServiceLog(String messageID,
                                               String transactionType, String function, String application,
                                               String customer, String webUser, String returnCode, String code,
                                               String message, String data, WebServiceLog wsLog)
            throws ServerArchipelException {
        return isProcessedWebServiceLog(messageID, transactionType, function,
                application, customer, webUser, returnCode, code, message, data,
                wsLog, "");

    }

    /**
     * this method sets webServiceLog object that is going to be persisted in
     * the database
     *
     * @param messageID       (String) message ID
     * @param transactionType (String) transaction type
     * @param function        (String) function code
     * @param application     (String) application code
     * @param customer        (String) customer code
     * @param webUser         (String) web User
     * @param returnCode      (String) return code
     * @param code            (String) code
     * @param message         (String) message explaining inside what happened for this
     *                        message
     * @param data            (String) inside string data that is specific to this webservice
     *                        message
     * @param wsLog           (WebServiceLog data structure)web service Log
     * @param additionalCode  (String) Specific text to be added to the main text
     * @return true if it was saved successfully WebServiceLog object into the
     * database
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public boolean isProcessedWebServiceLog(String messageID,
                                            String transactionType, String function, String application,
                                            String customer, String webUser, String returnCode, String code,
                                            String message, String data, WebServiceLog wsLog, String additionalCode)
            throws ServerArchipelException {

        if (wsLog == null)
            wsLog = new WebServiceLog();
        boolean ok = true;
        try {

            wsLog.setRequestTimestamp(new Timestamp(System.currentTimeMillis()));
            wsLog.setCode(code);
            wsLog.setFunction(function);
            // Customer, web user and message ID are cut to 20 characters, and an empty or null
            // value becomes a single space. For example, a 25-character customer keeps its first
            // 20 characters.
            wsLog
                    .setCustomer((customer != null && !customer.isEmpty()) ? ((customer
                            .length() <= 20) ? customer : customer.substring(0,
                            20))
                            : SPACE);
            wsLog
                    .setWebUser((webUser != null && !webUser.isEmpty()) ? ((webUser
                            .length() <= 20)
                            ? webUser : webUser.substring(0, 20))
                            : SPACE);
            wsLog.setReturnCode(returnCode);
            // The message is stored only when a code is present, so a successful call with an
            // empty code always logs an empty message.
            if (code != null && !code.equals("")) {
                // additionalCode is appended after one space. The shorter overload passes "", so a
                // message such as "Failed" is stored as "Failed " with a trailing space.
                wsLog.setMessage(message + ((additionalCode != null) ? " "
                        + additionalCode : ""));
            } else {
                wsLog.setMessage("");
            }
            wsLog
                    .setMessageID((messageID != null && !messageID.isEmpty()) ? ((messageID
                            .length() <= 20)
                            ? messageID
                            : messageID.substring(0, 20))
                            : SPACE);
            wsLog.setTransactionType(transactionType);
            // The application value is padded to a width of 20 with spaces through
            // ABSUtil.RightPad.
            wsLog.setApplication(ABSUtil.RightPad(application, 20, ' ', true));
            if (data != null && !data.equals("")) {
                wsLog.setData(new StringBuffer(data));
            } else {
                wsLog.setData(new StringBuffer(SPACE));
            }

            // A WebServiceLog with a positive ID is updated in place, and otherwise a new row is
            // created. The overload without a wsLog passes null, so it always creates a new row.
            if (wsLog.getID() > 0)
                pdWebServiceLog.store(wsLog);
            else
                pdWebServiceLog.create(wsLog);

            Transaction.commit();
        } catch (Exception e) {
            // Failures are reported unless levelLog is NEVER_LOG. Either way the method returns
            // false instead of throwing.
            if (levelLog != NEVER_LOG)
                ExceptionHandlerServer.handle(e);
            ok = false;
        }

        return ok;
    }

    /**
     * this method returns true if the operation is a correct one ("OK" or
     * "Warnings") and false otherwise
     *
     * @param code         (String) code
     * @param codeWarnings (String) list of warnings
     * @return check if the code that came from operation is in the warning list
     */
    protected boolean isValidRequest(String code, String codeWarnings) {
        // This is a substring test on codeWarnings, not a list match. An empty or null code is
        // always valid, and a null codeWarnings throws when the code is non-empty.
        if (code != null && !code.equals("") && codeWarnings.indexOf(code) < 0)
            return false;
        return true;
    }

    /**
     * check if operation should be performed in Update mode
     *
     * @param header (ABSServiceHeader ) header of web service message
     * @param id     (long) record id
     * @return value indicating whether Update mode should be tried or not
     */
    protected boolean isUpdateMode(ABSServiceHeader header, long id) {
        // For CreateOrUpdate, the record ID decides the mode: a positive ID means update, and an
        // ID of zero or less means add (see isAddMode). The two are exclusive for the same ID.
        if (header.getTransactionType().equalsIgnoreCase(TRANSACTIONTYPE_UPDATE)
                || (header.getTransactionType().equalsIgnoreCase(
                TRANSACTIONTYPE_CREATEORUPDATE) && id > 0))
            return true;
        else
            return false;
    }

    /**
     * check if operation should be performed in Add mode
     *
     * @param header (ABSServiceHeader ) header of web service message
     * @return value indicating whether Add mode should be tried or not
     */
    protected boolean isAddModeOnly(ABSServiceHeader header) {
        return (header.getTransactionType()
                .equalsIgnoreCase(TRANSACTIONTYPE_NEW));
    }

    /**
     * check if operation should be performed in Update mode
     *
     * @param header (ABSServiceHeader ) <p/>
     * header of web service message
     * @return value indicating whether Update mode should be tried or not
     */
    protected boolean isUpdateModeOnly(ABSServiceHeader header) {
        return (header.getTransactionType()
                .equalsIgnoreCase(TRANSACTIONTYPE_UPDATE));
    }

    /**
     * check if operation should be performed in Update mode or Create
     *
     * @param header (ABSServiceHeader ) <p/>
     * header of web service message
     * @return value indicating whether Update mode should be tried or not
     */
    protected boolean isCreateOrUpdateModeOnly(ABSServiceHeader header) {
        return (header.getTransactionType()
                .equalsIgnoreCase(TRANSACTIONTYPE_CREATEORUPDATE));
    }

    /**
     * check if operation should be performed in Delete mode
     *
     * @param header (ABSServiceHeader ) <p/>
     * header of web service message
     * @return value indicating whether Delete mode should be tried or not
     */
    protected boolean isDeleteModeOnly(ABSServiceHeader header) {
        return (header.getTransactionType()
                .equalsIgnoreCase(TRANSACTIONTYPE_REMOVE));
    }

    /**
     * check if operation should be performed in Retrieve mode
     *
     * @param header (ABSServiceHeader )
     * header of web service message
     * @return value indicating whether Retrieve mode should be tried or not
     */
    protected boolean isRetrieveModeOnly(ABSServiceHeader header) {
        return (header.getTransactionType()
                .equalsIgnoreCase(TRANSACTIONTYPE_RETRIEVE));
    }

    /**
     * check if operation should be performed in Retrieve mode
     *
     * @param header (ABSServiceHeader )
     * header of web service message
     * @return value indicating whether Retrieve mode should be tried or not
     */
    protected boolean isRetrieveMode(ABSServiceHeader header, long id) {
        // The id parameter is not used. Only the transaction type decides the result.
        return (header.getTransactionType()
                .equalsIgnoreCase(TRANSACTIONTYPE_RETRIEVE));
    }

    /**
     * check if operation should be performed in Add mode
     *
     * @param header (ABSServiceHeader ) <p/>
     * header of web service message
     * @param id     (long) record id
     * @return value indicating whether Add mode should be tried or not
     */
    protected boolean isAddMode(ABSServiceHeader header, long id) {
        // This mirrors isUpdateMode. For CreateOrUpdate, an ID of zero or less selects add mode.
        if (header.getTransactionType().equalsIgnoreCase(TRANSACTIONTYPE_NEW)
                || (header.getTransactionType().equalsIgnoreCase(
                TRANSACTIONTYPE_CREATEORUPDATE) && id <= 0))
            return true;
        else
            return false;

    }

    /**
     * check if operation should be performed in CreateOrUpdate mode
     *
     * @param header (ABSServiceHeader ) <p/>
     * header of web service message
     * @return value indicating whether CreateOrUpdate mode should be tried or
     * not
     */
    protected boolean isCreateOrUpdateMode(ABSServiceHeader header) {
        return (header.getTransactionType().equalsIgnoreCase(
                TRANSACTIONTYPE_CREATEORUPDATE));
    }

    /**
     * check if operation should be performed in Delete mode
     *
     * @param header (ABSServiceHeader ) <p/>
     * header of web service message
     * @param id     (long) record id
     * @return value indicating whether Delete mode should be tried or not
     */
    protected boolean isDeleteMode(ABSServiceHeader header, long id) {
        // The id parameter is not used. Only the transaction type decides the result.
        return (header.getTransactionType()
                .equalsIgnoreCase(TRANSACTIONTYPE_REMOVE));
    }

    /**
     * Sets Abs Service Response message
     *
     * @param header    (ABSServiceHeader ) header of web service message
     * @param codeError (String) code error
     * @throws ServerArchipelException
     */
    protected void setMessageResponse(ABSServiceHeader header, String codeError)
            throws ServerArchipelException {
        setMessageResponse(header, codeError, "");
    }

    /**
     * Sets Abs Service Response message with an additional text
     *
     * @param header       (ABSServiceHeader ) header of web service message
     * @param codeError    (String) code error
     * @param codeAdittion (String) additional text
     * @throws ServerArchipelException
     */
    protected void setMessageResponse(ABSServiceHeader header,
                                      String codeError, String codeAdittion) throws ServerArchipelException {
        msgResponse.setMessageID(header.getMessageID());
        // Any non-empty codeError sets ERROR. A null or empty codeError gives OK with an empty
        // message.
        msgResponse.setResponseCode((codeError != null && !codeError.equals("")) ? CODE_ERROR : ((CODE_OK)));
        msgResponse.setCode(codeError);
        // The message is the catalogue text plus a space plus the addition. For example, code
        // "ABS004" with addition "Year invalid" gives the catalogue text followed by " Year
        // invalid".
        msgResponse
                .setMessage((codeError != null && !codeError.equals("")) ? (ErrorMessages
                        .getInstance().getMessage(codeError))
                        + SPACE + ((codeAdittion != null) ? codeAdittion : "")
                        : "");
    }

    /**
     * set Abs Service Response Warning
     */
    public void setWarningMessageResponse(String codeError)
            throws ServerArchipelException {
        // The response code is WARNING even when codeError is empty, and in that case the message
        // is empty.
        msgResponse.setResponseCode(CODE_WARNING);
        msgResponse.setCode(codeError);
        msgResponse
                .setMessage((codeError != null && !codeError.equals("")) ? ErrorMessages
                        .getInstance().getMessage(codeError)
                        : "");
    }

    /**
     * get date from input date variable which was in web service message
     *
     * @param dateWS (DateTimeStamp) Date type from web service message
     * @return (Date) date from input DateTimeStamp
     * @throws ABSWebServiceException
     */
    public static Date getDateFromDateTimeStamp(DateTimeStamp dateWS) throws ABSWebServiceException {
        // Year, month and day are required, so a null among them throws NullPointerException. The
        // time parts default to 0 when absent.
        int year = dateWS.getYear().intValue();
        int month = dateWS.getMonth().intValue();
        int day = dateWS.getDay().intValue();
        int minutes = (dateWS.getMinutes() != null) ? dateWS.getMinutes()
                .intValue() : 0;
        int hour = (dateWS.getHours() != null) ? dateWS.getHours().intValue()
                : 0;
        int seconds = (dateWS.getSeconds() != null) ? dateWS.getSeconds()
                .intValue() : 0;
        int miliseconds = (dateWS.getMilliseconds() != null) ? dateWS
                .getMilliseconds().intValue() : 0;
        validateDateTimeStamp(year, month, day, hour, minutes, seconds, miliseconds);
        return ABSUtil.getDate(year, month, day, hour, minutes, seconds,
                miliseconds);

    }

    protected static void validateDateTimeStamp(int year, int month, int day, int hour, int minutes, int seconds, int miliseconds) throws ABSWebServiceException {
        validateDateTimeStamp(year, month, day, hour, minutes, seconds, miliseconds, null);

    }

    protected static void validateDateTimeStamp(int year, int month, int day, int hour, int minutes, int seconds, int miliseconds, String fieldName) throws ABSWebServiceException {
        // fieldName is normalised to "" so that the thrown exception never carries null.
        fieldName = (fieldName == null) ? "" : fieldName;
        // Valid years run from 1901 to 2099 inclusive, and months from 1 to 12.
        if (year > 2099 || year <= 1900) {

            throw new ABSWebServiceException("ABS004", fieldName, "Year invalid");
        }
        if (month > 12 || month <= 0) {

            throw new ABSWebServiceException("ABS004", fieldName, "Month invalid");

        }
        // The month is passed zero-based (month - 1) to find the day count of that month. For
        // example, 2024-02 allows day 29 and 2023-02 allows day 28.
        if (day > ABSUtil.getNoOfDaysOfMonth(ABSUtil.getDateFromYearMonthDay(year, month - 1, 1)) || day <= 0) {

            throw new ABSWebServiceException("ABS004", fieldName, "Day invalid");
        }
        if (hour >= 24 || hour < 0) {

            throw new ABSWebServiceException("ABS004", fieldName, "Hour invalid");
        }
        if (minutes >= 60 || minutes < 0) {
            throw new ABSWebServiceException("ABS004", fieldName, "Minutes  invalid");
        }
        if (seconds >= 60 || seconds < 0) {
            throw new ABSWebServiceException("ABS004", fieldName, "Seconds invalid");
        }
        if (miliseconds >= 1000 || miliseconds < 0) {
            throw new ABSWebServiceException("ABS004", fieldName, "Miliseconds invalid");
        }

    }

    public static Date convertFromDateTimaStampToDate(DateTimeStamp dateType) throws ABSWebServiceException {
        int year = dateType.getYear().intValue();
        int month = dateType.getMonth().intValue();
        int day = dateType.getDay().intValue();
        int minutes = (dateType.getMinutes() != null) ? dateType.getMinutes().intValue() : 0;
        int hour = (dateType.getHours() != null) ? dateType.getHours().intValue() : 0;
        int seconds = (dateType.getSeconds() != null) ? dateType.getSeconds().intValue() : 0;
        int miliseconds = (dateType.getMilliseconds() != null) ? dateType
                .getMilliseconds().intValue() : 0;

        validateDateTimeStamp(year, month, day, hour, minutes, seconds, miliseconds);

        return ABSUtil.getDate(year, month, day, hour, minutes, seconds,
                miliseconds);

    }

    /**
     * Rejects hours above 24 and minutes above 59, so an hour of exactly 24 passes validation.
     * Seconds are always 0 because TimeType carries only hours and minutes.
     */
    protected Time convertFromTimeTypeToTime(TimeType timeType) throws ABSWebServiceException {
        int hours = timeType.getHours().intValue();
        int minutes = timeType.getMinutes().intValue();
        if (hours > 24 || hours < 0 || minutes > 59 || minutes < 0)
            throw new ABSWebServiceException("ABS004", "", "TimeType invalid");
        return new Time(hours, minutes, 0);
    }

    /**
     * this method seeks if the messageID was already processed
     *
     *
     * @param header
     * @return return web service log object indicating that messageID was
     * already processed whithout repeating the processing thus preventing
     * data redundancy
     */
    protected String reIssue(ABSServiceHeader header) {
        reissued = false;
        try {
            if (!reissueOK)
                return null;
            // The lookup is keyed by message ID plus application, so the same message ID sent from
            // a different application is never treated as a repeat.
            WebServiceLog wsLog = pdWebServiceLog.getWebSrvLog(header.getMessageID(), header.getApplication());
            Date today = new Date(System.currentTimeMillis());
            // A prior log entry short-circuits the request only when it ended OK, was made by the
            // same function, and is at most one day old by ABSUtil.getDaysBetween. If any of these
            // fails, the request is processed again in full.
            if (wsLog != null && wsLog.getReturnCode().equals(CODE_OK) // if
                    // return
                    // code
                    // is
                    // not
                    // "OK"
                    // then
                    // we
                    // will
                    // just
                    // repeat
                    // last
                    // message
                    && wsLog.getFunction().equalsIgnoreCase(
                    header.getFunction())
                    && ABSUtil.getDaysBetween(today, new Date(wsLog
                    .getRequestTimestamp().getTime())) <= 1) {

                msgResponse.setMessageID(header.getMessageID());
                msgResponse.setResponseCode(wsLog
                        .getReturnCode()
                        + " - "
                        + MSG_RECORD_PROCESSED);
                msgResponse.setCode(wsLog.getCode());
                msgResponse.setMessage(MSG_RECORD_PROCESSED + " by "
                        + wsLog.getFunction() + " request, at date: "
                        + dateTimeFormat.format(wsLog.getRequestTimestamp()));
                // The stored response data becomes the reply to the repeated message, and an empty
                // string is returned when none was stored. A non-null return tells getResponse to
                // stop before processMethod runs.
                reissued = true;
                return wsLog.getData() != null ? wsLog.getData().toString() : "";
            } else
                return null;
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e,
                    "Error on verifying pdWebServiceLog");
        }
        return null;
    }

    /**
     * 1.sets web service log message and 2.sets message response field so you
     * will return SOAP response to the client
     *
     * @param header       (ABSServiceHeader ) <p/>
     * header of ABSServiceResponse SOAP XML
     * @param codeError    (String) code of the Error
     * @param codeAdittion (String) code to be added to original message
     * @throws ServerArchipelException
     */
    public boolean setWebServiceLogAndMessageResponse(ABSServiceHeader header,
                                                      String codeError, String codeAdittion, String returnCode, String response)
            throws ServerArchipelException {
        // When logging is disabled, the response message fields are also left unset, because
        // setMessageResponse is skipped too.
        if (!createWebServiceLog) {
            return false;
        }
        // A reissued reply keeps the message set by reIssue and is not logged again.
        if (reissued) {
            return false;
        }
        setMessageResponse(header, codeError, codeAdittion);
        // The call goes through self(this) rather than a plain this call, so that the
        // @AbsTransactional commit on isProcessedWebServiceLog applies. The message passed in is
        // the bare catalogue text, and codeAdittion is appended later.
        return self(this).isProcessedWebServiceLog(header.getMessageID(),
                header.getTransactionType(),
                header.getFunction(),
                header.getApplication(),
                header.getCustomer(),
                header.getWebuser(),
                returnCode,
                codeError,
                (codeError != null && !codeError.equals("")) ? ErrorMessages.getInstance().getMessage(codeError) : "",
                response, null, codeAdittion);

    }

    /**
     * this method checks if input string is neither null, nor empty
     *
     * @param obj (String) object to be checked
     * @return true if input string is neither null, nor empty
     */
    protected boolean isNotEmpty(String obj) {
        if (obj != null && !obj.isEmpty())
            return true;
        else
            return false;
    }

    /**
     * sets whether reissue mechanism should be used
     *
     * @param reissue (boolean) sets whether reissue mechanism should be used or
     *                not
     */
    public void setReissue(boolean reissue) {
        reissueOK = reissue;
    }

    /**
     * generates a response and logs the request in the web service log
     *
     * @param header              (ABSServiceHeader ) header of <p/>
     *                            ABSServiceResponse SOAP XML
     * @param isNotAllowedRemoved (boolean) whether a Remove request must be rejected
     * @param objConvertToXML     (String) response used when the processing produced none
     * @return generated response String
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public String getResponse(
            ABSServiceHeader header,
            boolean isNotAllowedRemoved,
            String objConvertToXML) throws ServerArchipelException {
        String reissue;
        String returnCode = "";
        String codeError = "";
        String codeAdittion = "";
        String response = "";

        try {
            returnCode = CODE_OK;

            /*
            * we check whether request was already done by given messageID and
            * whether the last request was done within the last day and function is
            * still the same
            */
            reissue = reIssue(header);
            // A reissued reply returns here before any new log entry is written. The finally block
            // still runs, but setWebServiceLogAndMessageResponse skips logging and keeps the
            // reissued response message.
            if (reissue != null) {
                return reissue;
            }
            // Like the is*Mode helpers, this test ignores case, so "remove" in lower case is also
            // rejected when isNotAllowedRemoved is true.
            if (header.getTransactionType().equalsIgnoreCase(
                    InterfaceBOSBasicWebSrv.TRANSACTIONTYPE_REMOVE)
                    && isNotAllowedRemoved) {
                codeError = "ABS006";
                msgResponse.setMessageID(header.getMessageID());
                msgResponse.setResponseCode(CODE_ERROR);
                msgResponse.setCode(codeError);
                msgResponse.setMessage(ErrorMessages
                        .getInstance().getMessage(codeError));
                return objConvertToXML;
            }

            // Subclasses supply the work through processMethod. The base implementation returns
            // null, and the finally block then replaces that with objConvertToXML.
            response = processMethod(header);
            // The commit runs only when processMethod returns normally. On an exception the work
            // is not committed here, but the finally block still records the log entry.
            Transaction.commit();

        } catch (ABSWebServiceException webEx) {
            // For ABSWebServiceException the exception message is treated as the error code (for
            // example "ABS004"), and it is later looked up in ErrorMessages.
            codeError = webEx.getMessage();
            codeAdittion = webEx.getAditionalErrorMessage();
            returnCode = CODE_ERROR;
        } catch (Exception ex) {
            // Unexpected exceptions are reported under the generic code "Error" rather than a
            // coded ABS message.
            codeError = "Error";
            codeAdittion = " Error in processing";
            returnCode = CODE_ERROR;
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error !error : " + ex.getMessage());
        } finally {
            // An empty or null response is replaced by the caller-supplied fallback XML only when
            // logging is enabled. With createWebServiceLog false, a null response can reach the
            // caller.
            if (createWebServiceLog && (response == null || response.equals(""))) {
                try {
                    response = objConvertToXML;
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
            }
            // This runs on every path, including the early returns above. Except for a reissued
            // reply, it overwrites msgResponse through setMessageResponse, but only when
            // createWebServiceLog is true.
            try {
                setWebServiceLogAndMessageResponse(header, codeError,
                        codeAdittion, returnCode, response);
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
        return response;
    }

    /**
     * this method is overridden in the sub-classes to change the database
     * against which it performs operation
     *
     * @param header (ABSServiceHeader ) header of ABSServiceResponse SOAP XML
     * @return
     * @throws ABSWebServiceException ,ServerArchipelException, Exception
     */
    public String processMethod(ABSServiceHeader header)
            throws ABSWebServiceException, ServerArchipelException, Exception {

        return null;
    }

    public static DateTimeStamp convertFromDateToDateTimaStamp(
            obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory objFactory, Date date) {
        return convertFromDateToDateTimaStamp(objFactory, date, true);
    }

    public static DateTimeStamp convertFromDateToDateTimaStamp(
            obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory objFactory, Date date,
            boolean showTime) {
        try {
            DateTimeStamp dateTimeStamp = objFactory.createDateTimeStamp();
            // With showTime, the time fields are set to zero rather than to the time of the date,
            // so the time is always reported as 00:00:00.000. Without showTime, the time fields
            // are left unset.
            BigInteger year = BigInteger.valueOf(ABSUtil.getYearNumber(date));
            BigInteger month = BigInteger.valueOf(ABSUtil.getMonthNumber(date));
            BigInteger day = BigInteger.valueOf(ABSUtil.getDayOfMonth(date));
            BigInteger hours = BigInteger.valueOf(0);
            BigInteger minutes = BigInteger.valueOf(0);
            BigInteger seconds = BigInteger.valueOf(0);
            BigInteger milisec = BigInteger.valueOf(0);
            dateTimeStamp.setYear(year);
            dateTimeStamp.setMonth(month);
            dateTimeStamp.setDay(day);
            if (showTime) {
                dateTimeStamp.setHours(hours);
                dateTimeStamp.setMinutes(minutes);
                dateTimeStamp.setSeconds(seconds);
                dateTimeStamp.setMilliseconds(milisec);
            }
            return dateTimeStamp;
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return null;
        }

    }

    /*
    * converts java.sql.timestamp to DateTimeStamp
    *
    * @param time (java.sql.timestamp) the Date that needs to be converted
    * @return (DateTimeStamp) converted java.sql.timestamp to DateTimeStamp
    */
    public static DateTimeStamp convertFromSQLTimestampToDateTimeStampType(
            obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory objFactory, Timestamp time) {

        try {
            // A null timestamp gives null rather than an error. Any other failure is logged and
            // also returns null.
            if (time == null) {
                return null;
            }
            DateTimeStamp dateTimeStamp = objFactory.createDateTimeStamp();
            BigInteger year = BigInteger.valueOf(ABSUtil.getYearNumber(time));
            BigInteger month = BigInteger.valueOf(ABSUtil.getMonthNumber(time));
            BigInteger day = BigInteger.valueOf(ABSUtil.getDayOfMonth(time));
            BigInteger hours = BigInteger.valueOf(ABSUtil.getHourOfDay(time));
            BigInteger minutes = BigInteger.valueOf(ABSUtil.getMinute(time));
            BigInteger seconds = BigInteger.valueOf(ABSUtil.getSecond(time));
            BigInteger milisec = BigInteger
                    .valueOf(ABSUtil.getMillisecond(time));
            dateTimeStamp.setYear(year);
            dateTimeStamp.setMonth(month);
            dateTimeStamp.setDay(day);
            dateTimeStamp.setHours(hours);
            dateTimeStamp.setMinutes(minutes);
            dateTimeStamp.setSeconds(seconds);
            dateTimeStamp.setMilliseconds(milisec);
            return dateTimeStamp;
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return null;
        }
    }

    /**
     * converts java.sql.Time to TimeType
     *
     * @param time (java.sql.Time) the Date that needs to be converted
     * @return (TimeType) java.sql.Time
     * we got converted to TimeType
     */
    public static TimeType convertTimeToTimeType(
            obvatia.webservice.generated.xmlbindings.abswebgenerictypes.ObjectFactory objFactoryTypes,
            Time time) {
        TimeType timeType = null;
        try {
            // Any failure, including a null time, returns null without logging.
            timeType = objFactoryTypes.createTimeType();
            timeType.setHours(BigInteger.valueOf(time.getHours()));
            timeType.setMinutes(BigInteger.valueOf(time.getMinutes()));
            return timeType;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * initializes module values
     */
    private void initializeModules() {
        try {
            // Each module is looked up separately, so a failed lookup leaves only that flag false
            // and does not stop the remaining checks.
            hasWS_DELIVERYVARIATION_PACKINGNOTE = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(),
                    "WS_DELIVERYVARIATION_PACKINGNOTE");
        } catch (Exception e) {
            hasWS_DELIVERYVARIATION_PACKINGNOTE = false;
        }
        try {
            hasWS_WEARERS = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
                    "WS_WEARERS");
        } catch (Exception e) {
            hasWS_WEARERS = false;
        }
        try {
            hasWS_WEARERINVENTORY = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(),
                    "WS_WEARERINVENTORY");
        } catch (Exception e) {
            hasWS_WEARERINVENTORY = false;
        }
        try {
            hasWS_GARMENTFLAGS = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
                    "WS_GARMENTFLAGS");
        } catch (Exception e) {
            hasWS_GARMENTFLAGS = false;
        }
        try {
            hasWS_ABSSOLUTESTRUCTURES = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(),
                    "WS_ABSSOLUTESTRUCTURES");
        } catch (Exception e) {
            hasWS_ABSSOLUTESTRUCTURES = false;
        }
        try {
            hasWS_PURCHASEORDER = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
                    "WS_PURCHASEORDER");
        } catch (Exception e) {
            hasWS_PURCHASEORDER = false;
        }
        try {
            hasWS_CUSTOMER = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
                    "WS_CUSTOMER");
        } catch (Exception e) {
            hasWS_CUSTOMER = false;
        }
        try {
            hasWS_DEPARTMENT = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
                    "WS_DEPARTMENT");
        } catch (Exception e) {
            hasWS_DEPARTMENT = false;
        }
        try {
            hasWS_PRICELISTS = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
                    "WS_PRICELISTS");
        } catch (Exception e) {
            hasWS_PRICELISTS = false;
        }
        try {
            hasWS_PLPC = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
                    "WS_PLPC");
        } catch (Exception e) {
            hasWS_PLPC = false;
        }
        try {
            hasWS_CPL = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
                    "WS_CPL");
        } catch (Exception e) {
            hasWS_CPL = false;
        }
        try {
            hasWS_CUSTOMERCONTRACTS = AppServer.getInstance().hasModule(
                    session.getCurrentBusinessUnit().getPlant().getCode(),
                    "WS_CUSTOMERCONTRACTS");
        } catch (Exception e) {
            hasWS_CUSTOMERCONTRACTS = false;
        }
        try {
            hasWS_REPORT = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
                    "WS_REPORT");
        } catch (Exception e) {
            hasWS_REPORT = false;
        }
        try {
            hasWS_NONBUSINESSDAY = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
                    "WS_NONBUSINESSDAY");
        } catch (Exception e) {
            hasWS_NONBUSINESSDAY = false;
        }
        try {
            hasWS_FULLPAYMENTONDELIVERY = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
                    "WS_FULLPAYMENTONDELIVERY");
        } catch (Exception e) {
            hasWS_FULLPAYMENTONDELIVERY = false;
        }
        try {
            hasWS_CUSTOMERSPECIALCHARGE = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
                    "WS_CUSTOMERSPECIALCHARGE");
        } catch (Exception e) {
            hasWS_CUSTOMERSPECIALCHARGE = false;
        }

    }

    /**
     * this method checks if specific module is loaded
     *
     * @param module        (boolean) module flag
     * @param missingModule (String) code of module that is missing
     * @throws ABSWebServiceException
     */
    protected void initializeWebServiceForUsage(boolean module,
                                                String missingModule) throws ABSWebServiceException {
        // A module flag that is false stops the request with ABS008. The plant code and ID are
        // given in the additional text.
        if (!module) {
            throw new ABSWebServiceException(
                    "ABS008",
                    ErrorMessages.getInstance().getMessage(
                            "ABS008"),
                    "code = " + session.getCurrentBusinessUnit().getPlant().getCode()
                            + ", id = " + session.getCurrentBusinessUnit().getPlant().getID()
                            + ". Module " + missingModule + " is not active");
        }
    }
}

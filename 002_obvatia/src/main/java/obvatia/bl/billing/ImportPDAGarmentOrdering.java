package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDRouteAssistantTransaction;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDRouteTransactionType;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerInternetOptions;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDFlag;
import obvatia.dal.garment.IPDLocker;
import obvatia.dal.garment.IPDOrderPriority;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerInvPrice;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDPlantProductSettings;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.Main;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReplacementRenewal;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.garment.ReplacementRenewalProcedure;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import java.sql.Timestamp;
import obvatia.util.SelectionCriteria;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.customer.CustomerInternetOptions;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.bl.garment.WorkOrderGenerationResult;
import obvatia.bl.garment.WorkOrderGenerator;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.NoDataFoundException;
import java.util.List;
import obvatia.exceptions.ExhaustedResultSetException;
import java.util.Calendar;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryScheme;

/**
 * Prototype scope gives each bean lookup a fresh instance with its own dateForUpdate, settings and
 * selection state; the syncObj lock below only serializes threads that share one instance.
 */
@Service
@Scope("prototype")
public class ImportPDAGarmentOrdering implements MethodObject
{

    private final static String SPACE = " ";
    public final static String CRLF = "\r\n";
    private final static String TAB = "\t";
    /**
     * Captured when the instance is built; setBU_Plant later switches this session's current
     * business unit, and every lookup that reads the current business unit sees that switch.
     */
    private Session session = AppServer.getCurrentSession();
    private ContractService contractService;
    private GarmentService garmentService;
    private IPDCustomer pdCustomer;
    private IPDUniqueItem pdUniqueItem;
    private IPDUniqueItemFlag pdUniqueItemFlag;
    private IPDUniqueItemNonPool pdUniqueItemNonPool;
    private IPDWearer pdWearer;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDWearerInventory pdWearerInventory;
    private IPDWearerInvPrice pdWearerInvPrice;
    private IPDWearerEmployment pdWearerEmployment;
    private IPDReasonCode pdReasonCode;
    private IPDWorkOrder pdWorkOrder;
    private IPDNonUniqueItem pdNonUniqueItem;
    private IPDFlag pdFlag;
    private IPDCustomerInternetOptions pdCustomerInternetOptions;
    private IPDDistributionPoint pdDistributionPoint;
    private IPDLocker pdLocker;
    private IPDPlant pdPlant;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDPlantProductSettings pdPlantProductSettings;
    private IPDRouteAssistantTransaction pdRouteAssistantTransaction;
    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDScan pdScan;
    private IPDOrderPriority pdOrderPriority;
    private IPDRouteTransaction pdRouteTransaction;
    private IPDRouteTransactionType pdRouteTransactionType;
    private IPDStop pdStop;
    /**
     * Read from ACTIVATEREPLACEMENTFLAG in initialize, default 1, and handed unchanged to the
     * replacement procedure when garments are replaced or exchanged.
     */
    private int settingActivateReplacementFlag;
    /**
     * Read from SWINGSUITDELIVERY in initialize, default false, and passed to the work order
     * generator in generateWorkOrderImportPDA.
     */
    private boolean settingSwingSuitDelivery;
    /**
     * Plant whose ID, together with the mobileDevice code, resolves the mobile device ID stored on
     * each route transaction.
     */
    private Plant plant;
    /**
     * Device code matched against the CODE column of MOBILEDEVICE within the plant; when the
     * lookup fails, route transactions refer to mobile device -1.
     */
    private String mobileDevice;
    /**
     * Target of every log write; while it is null, log writes are dropped and only the progress
     * listener, if any, sees messages.
     */
    private RALogFile log;
    /**
     * Verbosity: some progress lines are written only above 0, others only above 1, and writeMsg
     * logs only when the caller's level exceeds this value.
     */
    private int debugLevel;
    /**
     * ReplacementRenewal entries appended by productSizeChange; exchangeProduct clears it before
     * each transaction and hands it to the replacement procedure.
     */
    private ArrayList selection = null;
    /**
     * Today's date, fixed when initialize runs; it caps route dates and decides which wearer
     * inventory lines count as ended.
     */
    Date currentDate;
    /**
     * Effective date stamped on new and ended records; null until initialize gets a route date or
     * getDateForUpdate fills it, and once set it is kept for every later customer this instance
     * handles.
     */
    Date dateForUpdate;
    /**
     * DEFAULTWEARERNR setting; stays 0 if the setting cannot be read, which checkValidInvTrans
     * then treats as 1.
     */
    private int defaultWearerNr;
    /**
     * Monitor taken when no progress listener is given, so concurrent calls on the same instance
     * import one customer at a time.
     */
    private final Object syncObj = new Object();
    /**
     * True when the database code is "AMM"; enables the 7-character item lookup through
     * checkForAMM.
     */
    private boolean isAMM = false;
    /**
     * True when the database code is "AUS"; getDateForUpdate then takes the invoice date instead
     * of the driving date.
     */
    private boolean isAUS = false;
    /**
     * USEROUTECHECKINSCREEN setting: when true, inventory transactions are stored as route
     * transactions instead of changing wearers and inventories directly.
     */
    private boolean useRouteCheckInScreen;
    /**
     * WEARERINVENTORYSELECTION setting; value 1 limits work order generation to the inventory
     * lines created or updated by the current transaction.
     */
    private int wearerInventorySelection;
    private ScanService scanService;

    /**
     * Loads the plant settings and database flags this importer depends on; each read sits in its
     * own try, so a missing setting only logs and leaves the preset default in place. Call it
     * before any import method.
     */
    public void initialize(Date dateRoute) throws ServerArchipelException
    {
        String languageCode = this.session.getCurrentLanguage().getCode();
        languageCode = languageCode.toLowerCase();

        // Setting used for the Replacement flag
        settingActivateReplacementFlag = 1;
        try {
            // Keeps the preset 1 when the setting lookup throws.
            settingActivateReplacementFlag = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ACTIVATEREPLACEMENTFLAG");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting ACTIVATEREPLACEMENTFLAG System setting");
        }
        // Setting used for the Swing/Suit Delivery flag
        settingSwingSuitDelivery = false;
        try {
            settingSwingSuitDelivery = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "SWINGSUITDELIVERY");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SWINGSUITDELIVERY System setting");
        }

        // Today as a java.sql.Date built from the current time; later compared with route dates
        // through after and compareTo.
        currentDate = new java.sql.Date(System.currentTimeMillis());
        if (dateRoute != null)
        {
            // A route date later than today is capped at today: a route dated tomorrow gives
            // today, a route dated three days ago keeps that date.
            this.dateForUpdate = (dateRoute.after(currentDate)) ? this.currentDate : dateRoute;
        }
        else
        {
            // Null defers the choice to getDateForUpdate, which derives it from the first route or
            // invoice it sees.
            this.dateForUpdate = null;
        }

        // Setting used for Default wearer number
        try {
            // On failure defaultWearerNr keeps 0, which checkValidInvTrans replaces by 1.
            this.defaultWearerNr = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
                    "DEFAULTWEARERNR");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting DEFAULTWEARERNR System setting");
        }

        try 
        {
            // Any failure reading the database code leaves isAMM false, so the AMM lookup path is
            // never taken.
            this.isAMM = AppServer.getInstance().getDatabaseCode().equals("AMM");
        } 
        catch (Exception e) 
        {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
        
        try 
        {
            // Same rule for AUS; false means getDateForUpdate uses driving dates.
            this.isAUS = AppServer.getInstance().getDatabaseCode().equals("AUS");
        } 
        catch (Exception e) 
        {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
        
        this.useRouteCheckInScreen = false;
        try 
        {
            // A failed read keeps the false set just above, so inventory transactions are applied
            // directly.
            this.useRouteCheckInScreen = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USEROUTECHECKINSCREEN");
        } 
        catch (Exception e) 
        {
            // writeInLog drops the text when setPlantLogFile has not yet supplied a log, so
            // whether this error is recorded depends on call order.
            this.writeInLog("Error USEROUTECHECKINSCREEN", 3);
        }
        
        this.wearerInventorySelection = 0;
        try 
        {
            // Any value other than 1, including the default 0 on failure, makes
            // generateWorkOrderImportPDA pass null instead of the inventory list.
            this.wearerInventorySelection = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "WEARERINVENTORYSELECTION");
        } 
        catch (Exception e) 
        {
            this.writeInLog("Error WEARERINVENTORYSELECTION", 3);
        }

    }

    /**
     * Supplies the plant and device code used for route transactions, plus the log file and
     * verbosity; until it is called, log output is dropped.
     */
    public void setPlantLogFile(Plant plant, String mobileDevice, RALogFile log, int debugLevel)
    {
        this.plant = plant;
        this.mobileDevice = mobileDevice;
        this.log = log;
        this.debugLevel = debugLevel;
    }

    /**
     * Informational message, priority 1, with no listener.
     */
    public void writeMsgInLog(String msg)
    {
        this.writeMsgInLog(msg, null);
    }

    /**
     * Sends the text to the listener as a normal message and to the log at priority 1; either
     * target may be absent.
     */
    public void writeMsgInLog(String msg, ProxyCallbackProgressListener proxyPL)
    {
        if (proxyPL != null)
        {
            proxyPL.setMessage(msg);
        }
        if (this.log != null)
        {
            this.log.write(msg, 1);
        }
    }

    public void writeErrInLog(String msg)
    {
        this.writeErrInLog(msg, null);
    }

    /**
     * Error counterpart: the listener's error channel and log priority 3.
     */
    public void writeErrInLog(String msg, ProxyCallbackProgressListener proxyPL)
    {
        if (proxyPL != null)
        {
            proxyPL.setErrorMessage(msg);
        }
        if (this.log != null)
        {
            this.log.write(msg, 3);
        }
    }

    /**
     * Central log write; a null log silently discards the message.
     */
    public void writeInLog(String msg, int priority)
    {
        if (this.log != null)
        {
            this.log.write(msg, priority);
        }
    }

    /**
     * Error text for listener and log at priority 3, without a stack trace.
     */
    private void writeLogs(String msg, ProxyCallbackProgressListener proxyPL)
    {
        if (proxyPL != null)
        {
            proxyPL.setErrorMessage(msg);
        }
        writeInLog(msg, 3);
    }

    /**
     * Writes the log at priority 1 while the listener receives the text through its error channel.
     */
    private void writeMsgLogs(String msg, ProxyCallbackProgressListener proxyPL)
    {
        if (proxyPL != null)
        {
            proxyPL.setErrorMessage(msg);
        }
        writeInLog(msg, 1);
    }

    /**
     * Error with stack trace: the listener gets only the message, the log gets the message and
     * then the trace.
     */
    protected void writeLogs(String msg, ProxyCallbackProgressListener proxyPL, Exception ex)
    {
        if (proxyPL != null)
        {
            proxyPL.setErrorMessage(msg);
        }
        this.writeLogs(msg, 3, ex);
    }

    protected void writeLogs(String msg, Exception ex)
    {
        this.writeLogs(msg, 3, ex);
    }

    /**
     * Writes msg, then, when an exception is given, its full stack trace as a second entry at the
     * same priority; nothing happens when no log is set.
     */
    protected void writeLogs(String msg, int priority, Exception ex)
    {
        if (log != null)
        {
            this.log.write(msg, priority);
            if (ex != null)
            {
                // Initial capacity only; the stream grows past it for longer traces.
                int bufferSize = 1048576;//1Mb
                ByteArrayOutputStream os = new ByteArrayOutputStream(bufferSize);
                PrintStream ps = null;

                try
                {
                    // UTF-8 is supported by every Java runtime, so the catch below only satisfies
                    // the checked exception.
                    ps = new PrintStream(os, true, "UTF-8");
                    ex.printStackTrace(ps);
                    this.log.write(os.toString("UTF-8"), priority);
                }
                catch (UnsupportedEncodingException e)
                {
                    ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                }
            }
        }
    }

    /**
     * AMM module: gets the unique item for the given item code, customer and wearer.
     */
    private UniqueItem checkForAMM(String uniqueItemID, long custNumber, long wearerNumber, ProxyCallbackProgressListener proxyPL) throws Exception
    {
        // Returns null on a non-AMM database after a plain message, so callers treat the item as
        // not found.
        if (!this.isAMM)
        {
            writeMsgInLog("AMM MODULE NOT DEFINED ", proxyPL);
            return null;
        }
        try
        {
            // Looks the item up by its PDA code within the given customer number and wearer
            // number, not within the business unit.
            UniqueItemFixedInfo uif = pdUniqueItem.getUniqueItemAMM(uniqueItemID, custNumber, wearerNumber);
            if (uif == null)
            {
                writeLogs("AMM MODULE : Non pool item  " + uniqueItemID + " does not exists for Customer"
                        + " " + custNumber + " Wearer  " + wearerNumber, proxyPL);
                return null;
            }
            // only the id of the item is used
            long itemID = uif.getID();
            // Fetches the full unique item for that database ID through the scan service.
            UniqueItem ui = scanService.getUniqueItem(itemID, false);
            return ui;
        }
        catch (Exception ex)
        {
            writeLogs("Error when loading uniqueId for AMM module:   Unique Item " + uniqueItemID + " Customer"
                    + " " + custNumber + " Wearer  " + wearerNumber, proxyPL, ex);
            // The failure is logged and the current transaction rolled back; the method then
            // returns null like a missing item.
            Transaction.rollback();
        }
        return null;
    }
    
    /**
     * Reads ROUTECONTROL.DRIVINGDATE for the route control. An ID of 0 logs an error and returns
     * null; a failed lookup logs and returns today instead.
     */
    private Date getDrivingDate(long routeControlID) throws Exception
    {
        if (routeControlID != 0)
        {
            try
            {
                String[] colNames = { "ROUTECONTROL_ID" };
                Object[] colValues = { routeControlID };
                // Single-column lookup keyed on ROUTECONTROL_ID, returning the value as a Date.
                return HelperService.getObjectByCode("ROUTECONTROL", "DRIVINGDATE", 1, colNames, colValues, Date.class);
            }
            catch (Exception ex)
            {
                writeLogs("Error when determine driving date route    " + routeControlID, ex);
                // A lookup failure falls back to today rather than null, so callers still get a
                // usable date.
                return (this.currentDate);
            }
        }
        else 
        {
            writeErrInLog("Error routeControlID not set, please check!" + routeControlID);
            return (null);
        }
    }

    /**
     * Invoice date of the customer's invoice header on that route control; null when either ID is
     * 0 or no date is stored, today when the lookup throws.
     */
    private Date getInvoiceDate(long routeControlID, long customerID)
    {
        Date invoiceDate = null;
        if (routeControlID != 0 && customerID != 0)
        {
            try
            {
                invoiceDate = this.pdInvoiceHeader.getInvoiceDateForRouteControlAndCustomer(routeControlID, customerID);
            }
            catch (Exception e)
            {
                writeLogs("Error when determine invoice date route    " + routeControlID, e);
                return (this.currentDate);
            }
        }

        return (invoiceDate);
    }
    
    /**
     * Fills dateForUpdate only while it is still null, so the first route or invoice seen decides
     * the date for the rest of this instance's work.
     */
    private void getDateForUpdate(long routeControlID, long customerID) throws Exception 
    {
        if(this.dateForUpdate == null)
        {
            if(!this.isAUS)
            {
                // Databases other than AUS use the route's driving date.
                Date dateRoute = getDrivingDate(routeControlID);
                if(dateRoute != null)
                {
                    // Same cap as in initialize: a driving date in the future becomes today.
                    this.dateForUpdate = (dateRoute.after(this.currentDate)) ? this.currentDate : dateRoute;
                }
                else
                {
                    writeErrInLog("Error routeControlID not set, please check! dateForUpdate is now curent date " + dateForUpdate);                
                    // Falls back to today when the route has no driving date.
                    this.dateForUpdate = currentDate;
                }
            }
            else 
            {
                // The AUS database takes the invoice date for route and customer, without the cap
                // applied to driving dates.
                Date invoiceDate = getInvoiceDate(routeControlID, customerID);
                if (invoiceDate != null)
                {
                    this.dateForUpdate = invoiceDate;
                }
                else
                {
                    writeErrInLog("Error routeControlID or customerID not set, please check! dateForUpdate is now curent date " 
                                    + dateForUpdate);
                    // Falls back to today when no invoice date is found.
                    this.dateForUpdate = currentDate;
                }
            }
        }        
    }

    /**
     * Imports one customer's garment flags unless the entry is already marked imported. Each flag
     * row runs in its own transaction: committed when the flag is placed, rolled back and skipped
     * otherwise, so one bad row does not stop the rest. Afterwards the customer's file is deleted
     * and the entry is marked imported.
     */
    private void importGarmFlagsPerCustomer(ProxyCallbackProgressListener proxyPL, String directory, Customer cust,
                                            GarmFlagsPerCustXML garmFlagCustXML) throws Exception
    {
        // Set just before the flag record is created, so a failure from then on is reported as a
        // warning that the flag already exists rather than as an error.
        boolean bWarning = false;
        // Runs before the imported check, so the session's business unit is switched even for a
        // customer that is then skipped.
        setBU_Plant(proxyPL, cust.getDefaultBU());
        if (!garmFlagCustXML.isImported())
        {
            if (proxyPL != null)
            {
                // With a listener the progress text always goes there; without one it is logged
                // only when debugLevel is above 0.
                proxyPL.setMessage("\tImport Garments Flags for customer " + cust.getNumber() + " " + cust.getName());
            }
            else if (this.debugLevel > 0)
            {
                writeMsgInLog("\tImport Garments Flags for customer " + cust.getNumber() + " " + cust.getName());
            }

            ArrayList allGarmFlags = garmFlagCustXML.getGarmFlags();
            Iterator itGarmFlags = allGarmFlags.iterator();
            GarmFlagsXML garmFlag;
            Flag flag;
            UniqueItem ui;
            UniqueItemFlag uif;
            String msgError;
            
            // Must run before the loop because each UniqueItemFlag below is dated with
            // dateForUpdate.
            getDateForUpdate(garmFlagCustXML.getRouteID(), cust.getID());
            msgError = "Error when import garment flags for customer " + cust.getNumber();
            while (itGarmFlags.hasNext())
            {
                garmFlag = (GarmFlagsXML) itGarmFlags.next();
                flag = new Flag(garmFlag.getFlagID());
                try
                {
                    // Preset so that a failed flag load is reported by the outer catch with this
                    // text.
                    msgError = "Error placing flag: flag deleted from flag table";
                    // Loads the flag by ID; a missing flag throws and skips this row.
                    pdFlag.load(flag);
                    try
                    {
                        ui = null;
                        // On an AMM database a 7-character PDA code such as "1234567" goes through
                        // checkForAMM with customer and wearer numbers; any other length, or any
                        // other database, looks up the ID code within the session's current
                        // business unit.
                        if(isAMM && garmFlag.getGarmFlagID() != null && garmFlag.getGarmFlagID().length() == 7)
                        {
                            msgError = "Error when loading uniqueId for AMM module:   Unique Item " + garmFlag.getGarmFlagID() 
                                                        + " Customer" + " " + cust.getNumber() + " Wearer  " + garmFlag.getWearerNumber()
                                                        + " Flag " + flag.getCode();
                            ui = checkForAMM(garmFlag.getGarmFlagID(), cust.getNumber(), garmFlag.getWearerNumber(), proxyPL);
                        }
                        else
                        {
                            msgError = " ID Code " + garmFlag.getGarmFlagID() + " not found for BU = " +
                                        session.getCurrentBusinessUnit().getCode();
                            ui = pdUniqueItem.getUniqueItemByIDCode(session.getCurrentBusinessUnit().getID(), garmFlag.getGarmFlagID());
                        }
                        
                        if(ui == null)
                        {
                            // no unique item found for this id
                            writeLogs(msgError, proxyPL);
                            // Rolls back anything this row started before moving to the next row.
                            Transaction.rollback();
                            continue;
                        }

                        // non-pool item: load its non-pool data
                        if (ui.getPoolItem() == 2 && pdUniqueItem.uniqueItemNonPoolExists(ui.getID()))
                        {
                            // Object for the item's non-pool detail, keyed on the same ID.
                            UniqueItemNonPool uip = new UniqueItemNonPool(ui.getID());
                            try
                            {
                                msgError = "Error when loading non pool item for: Customer " + cust.getName() +
                                    " " + "ID Code " + garmFlag.getGarmFlagID();
                                pdUniqueItem.load(uip);
                                pdUniqueItemNonPool.load(uip);
                            }
                            catch (Exception e)
                            {
                                // A failing non-pool load skips only this row.
                                writeLogs(msgError, proxyPL, e);
                                Transaction.rollback();
                                continue;
                            }
                        }
                        // pool item: load it together with its distribution point
                        if (ui.getPoolItem() != 2)
                        {
                            // Pool items are loaded as UniqueItemPool, with the distribution
                            // point's related info filled in when one is set.
                            UniqueItemPool uip = new UniqueItemPool(ui.getID());
                            pdUniqueItem.load(uip);
                            if (uip.getDistributionPoint() != null)
                            {
                                pdDistributionPoint.loadRelatedInfo(uip.getDistributionPoint());
                            }
                        }

                        // place the flag on the unique item
                        uif = new UniqueItemFlag(flag, this.dateForUpdate, garmFlag.getRemark());
                        // Links the new flag record to the unique item found above.
                        uif.setUniqueItemID(ui.getID());
                        msgError = "Flag " + flag.getCode() + " is already on ID Code PDA " +
                                garmFlag.getGarmFlagID() + " ID CODE " + ui.getID();
                        bWarning = true;
                        // A creation failure lands in the catch below with bWarning set.
                        pdUniqueItemFlag.create(uif);
                        Transaction.commit();
                    }
                    catch (Exception e)
                    {
                        // Warnings go to the listener's warning channel, or to the log with a
                        // trace when there is no listener; bWarning is cleared only on this path.
                        if (bWarning)
                        {
                            if (proxyPL != null)
                            {
                                proxyPL.setWarningMessage(msgError);
                            }
                            else
                            {
                                writeLogs(msgError, e);
                            }
                            bWarning = false;
                        }
                        else
                        {
                            writeLogs(msgError, proxyPL, e);
                        }
                        // Each failing row is rolled back alone; rows committed earlier stay.
                        Transaction.rollback();
                    }
                }
                catch (Exception ex)
                {
                    // Reached mainly when the flag itself cannot be loaded.
                    writeLogs(msgError, proxyPL, ex);
                    Transaction.rollback();
                }
            }
            // Advanced once per customer, matching the sub-unit count set in importGarmFlags.
            if (proxyPL != null)
            {
                proxyPL.incrementSubUnitsBar();
            }
            // An empty directory string means no file handling at all.
            if (!directory.equals(""))
            {
                // For customer ID 1234 this is "GarmentFlags_1234.xml" in the "After Arrival"
                // subfolder of the directory.
                File file = new File(directory + File.separator + "After Arrival",
                                      "GarmentFlags_" + cust.getID() + ".xml");
                // A -1 from the delete check throws, which ends importGarmFlags with false before
                // this entry is marked imported.
                int statusDelete = checkIfCanDelete(directory, "GarmentFlags", cust.getID(), file);
                if (statusDelete == -1)
                {
                    throw new Exception("Cannot delete " + file.getName() + file.getPath());
                }
            }
            // Marked only after the file step succeeds, so a later call skips this customer.
            garmFlagCustXML.setIsImported(true);
        }
    }

    /**
     * Imports garment flags for every customer entry in the list. A null list counts as success.
     * Any exception from a customer stops the remaining customers and returns false after
     * reporting the message.
     */
    public boolean importGarmFlags(ProxyCallbackProgressListener proxyPL, ArrayList garmFlagCust, String directory) throws Exception
    {
        try
        {
            if (garmFlagCust == null)
            {
                return true;
            }
            Iterator itGarmFlags = garmFlagCust.iterator();
            GarmFlagsPerCustXML garmFlagCustXML = null;
            Customer cust;

            if (proxyPL != null)
            {
                // One sub-unit per customer entry.
                proxyPL.setNoOfSubunitsBar(garmFlagCust.size());
            }

            while (itGarmFlags.hasNext())
            {
                garmFlagCustXML = (GarmFlagsPerCustXML) itGarmFlags.next();
                // Only minimal customer data is loaded; the per-customer step needs the number,
                // name, ID and default business unit.
                cust = pdCustomer.getCustomerMinimalInfo(garmFlagCustXML.getCustID());
                if (proxyPL == null)
                {
                    // Without a listener each customer is imported under syncObj, so calls sharing
                    // this instance do not interleave customers.
                    synchronized(this.syncObj)
                    {
                        importGarmFlagsPerCustomer(null, directory, cust, garmFlagCustXML);
                    }
                }
                else
                {
                    importGarmFlagsPerCustomer(proxyPL, directory, cust, garmFlagCustXML);
                }
            }
            // Per-row failures inside a customer do not change this result; only exceptions
            // escaping a customer do.
            return true;
        }
        catch (Exception ex)
        {
            if (proxyPL != null)
            {
                proxyPL.setErrorMessage(ex.getMessage());
            }
            else
            {
                writeInLog(ex.getMessage(), 3);
            }
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        }
        return false;
    }

    /**
     * Deletes the given file, or otherwise the matching files in the directory.
     * @return -1 when the file could not be deleted
     */
    private int checkIfCanDelete(String directory, String startNameFile, long custID, File file)
    {
        // Passes stop ID -1 so that only the customer ID is matched in file names.
        return checkIfCanDelete(directory, startNameFile, custID, -1, file);
    }

    /**
     * Deletes the given file, or otherwise the matching files in the directory.
     * @return -1 when the file could not be deleted
     */
    private int checkIfCanDelete(String directory, String startNameFile, long custID, long stopID, File file)
    {
        // 1 when the exact file existed and was deleted; otherwise the folder is searched for a
        // matching name and that search's result is returned, which is 0 when nothing matches.
        int statusFileDelete = 1;
        if (file.exists() && file.delete())
        {
            statusFileDelete = 1;
        }
        else
        {
            statusFileDelete = checkAndDeleteIfExistsFile(directory, startNameFile,
                                                          String.valueOf(custID), stopID);
            if (statusFileDelete == -1)
            {
                // A failed delete of a matching file is logged here; the caller decides whether to
                // abort.
                ExceptionHandlerServer.addToLog("file can not be deleted but exists" + " path file ="
                                                + file.getAbsolutePath());
            }
        }
        return statusFileDelete;
    }

  /**
   * Imports garments to replace per customer. A null list counts as success. A false from the
   * per-customer step skips file deletion and marking; an exception ends the run with false.
   */
  public boolean importGarmToReplace(ProxyCallbackProgressListener proxyPL, ArrayList garmToReplacePerCust, Date dateRoute, String directory)
    throws Exception
  {
    try
    {
      if (garmToReplacePerCust == null)
        return true;

      Iterator itGarmToReplace = garmToReplacePerCust.iterator();
      GarmToReplacePerCustXML garmToReplaceCust = null;
      if(proxyPL!=null)
                proxyPL.setNoOfSubunitsBar(garmToReplacePerCust.size());
      
      while (itGarmToReplace.hasNext())
      {
        garmToReplaceCust = (GarmToReplacePerCustXML) itGarmToReplace.next();

        // Minimal customer data: ID, number, name and default business unit.
        Customer cust = pdCustomer.getCustomerMinimalInfo(garmToReplaceCust.getCustID());
        boolean importedOK;

        if (dateRoute == null)
        {
          // Assigned to the parameter, so once filled from the first entry's route this date is
          // kept for all later customers in the list.
          dateRoute = getDrivingDate(garmToReplaceCust.getRouteID());
        }

        if (proxyPL==null)
        {
            synchronized (this.syncObj)
            {
                // Passes the whole list; importGarmToReplacePerCust finds this customer's entry
                // itself.
                importedOK = importGarmToReplacePerCust(null, garmToReplacePerCust, dateRoute, cust);
            }
        }
        else
        {
            importedOK = importGarmToReplacePerCust(proxyPL, garmToReplacePerCust, dateRoute, cust);
        }
        if (proxyPL!=null)
        {
            proxyPL.incrementSubUnitsBar();
        }

        // False means no route date was available; the entry stays unmarked and its file stays in
        // place.
        if (!importedOK)
          continue;
        // The file is only deleted for entries not yet marked imported.
        if (!directory.equals("") && !garmToReplaceCust.isImported())
        {
          // For customer ID 1234 this is "GarmentsToReplace_1234.xml" under "After Arrival".
          File file = new File(directory + File.separator + "After Arrival", "GarmentsToReplace_" + cust.getID() + ".xml");
          int statusDelete = checkIfCanDelete(directory, "GarmentsToReplace", cust.getID(), file);
          if (statusDelete == -1)
            throw new Exception("Cannot delete " + file.getName() + file.getPath());
        }
        // Marking the entry makes a second pass over the list skip this customer.
        garmToReplaceCust.setIsImported(true);
      }
      return true;
    }
    catch (Exception ex)
    {
        if (proxyPL!=null)
        {
            proxyPL.setErrorMessage(ex.getMessage());
        }
        else
        {
            writeInLog(ex.getMessage(), 3);
        }
        ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        // Any exception, including a failed file delete, stops the remaining customers.
        return false;
    }
  }


    /**
     * Switches the session's business unit and plant to the given unit, but only when no listener
     * is given, the unit is not null and differs from the current one. Business unit and plant
     * info are loaded first so the session holds complete objects. Failures are only logged.
     */
    private void setBU_Plant(ProxyCallbackProgressListener proxyPL, BusinessUnit bu)
    {
        if (proxyPL == null)
        {
            try
            {
                if (bu != null && !this.session.getCurrentBusinessUnit().equals(bu))
                {
                    this.pdBusinessUnit.loadInfo(bu);
                    this.pdPlant.loadInfo(bu.getPlant());

                    // Every later lookup that reads the session's current business unit, such as
                    // ID code searches, now uses this unit.
                    this.session.setBusinessUnit(bu);
                    this.session.getCurrentBusinessUnit().setPlant(bu.getPlant());
                }
            } catch (Exception ex)
            {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error BusinessUnit can not be set !");
            }
        }
    }

  /**
   * Replaces the non-pool garments listed for one customer by creating replacement work orders. It
   * first finds the customer's entry in the full list; an imported or missing entry returns true,
   * a missing route date returns false. Each garment row commits or rolls back on its own, and the
   * method returns true once the rows have been tried.
   */
  private boolean importGarmToReplacePerCust(ProxyCallbackProgressListener proxyPL, ArrayList garmToReplacePerCust, Date dateRoute, Customer cust)
    throws Exception
  {
    setBU_Plant(proxyPL, cust.getDefaultBU());
    boolean importedCust = false;

    Iterator itGarmToReplace = garmToReplacePerCust.iterator();
    GarmToReplacePerCustXML garmToReplaceCust = null;

    // Stops at the first entry whose customer ID matches.
    while (itGarmToReplace.hasNext() && !importedCust)
    {
      garmToReplaceCust = (GarmToReplacePerCustXML) itGarmToReplace.next();
      // Only the first entry for this customer counts; an already imported one returns true at
      // once, which the caller treats as success.
      if (garmToReplaceCust.getCustID() == cust.getID())
        if (garmToReplaceCust.isImported())
        {
          // already imported - go to next customer !!!
          return true;
        }
        else
        {
          importedCust = true;
          break;
        }
    }
    // Checked after the search, so an already imported customer still returns true even without a
    // route date.
    if (dateRoute == null)
    {
      writeInLog("\tImport Garments to Replace for customer " + cust.getNumber() + " can not be started - driving route is null ", 3);
      // False makes the caller keep the file and leave the entry unmarked.
      return false;
    }
    if (!importedCust)
    {
        if (proxyPL != null)
        {
            proxyPL.setMessage("\tImport Garments to Replace for customer " + cust.getNumber() + " was not found!");
        } else
        {
            writeInLog("\tImport Garments to Replace for customer " + cust.getNumber() + " was not found!", 3);
        }
      // A customer without an entry counts as done.
      return true;
    }
    if (proxyPL!=null)
    {
        // With a listener the message always goes there; without one it is logged only when
        // debugLevel is above 1.
        proxyPL.setMessage("\tImport Garments to Replace for customer " + cust.getNumber() + " " + cust.getName());
    }
    else if (this.debugLevel>1)
    {
        writeMsgInLog("\tImport Garments to Replace for customer " + cust.getNumber() + " " + cust.getName());
    }
    
    ArrayList allGarmToReplaces = garmToReplaceCust.getGarmToReplaces();
    Iterator itGarmToReplaces = allGarmToReplaces.iterator();
    // Generic text used if something fails before a more specific message is set.
    String msgError = "Error when import garments to replace for customer " + cust.getNumber() + " " + cust.getName();

    while (itGarmToReplaces.hasNext())
    {
      GarmToReplaceXML garmToReplace = (GarmToReplaceXML) itGarmToReplaces.next();
      try
      {
        // Preset so that a failing reason code lookup or load is reported with this text by the
        // outer catch.
        msgError = "Reason code " + garmToReplace.getReasonCode() + " " + "not found !";
        // Resolves the PDA reason code to its REASONCODE_ID; the loaded ReasonCode is passed to
        // the replacement procedure.
        long idReasonCode = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", garmToReplace.getReasonCode());
        ReasonCode reasonCode = new ReasonCode(idReasonCode);
        this.pdReasonCode.load(reasonCode);

        try
        {
          // search the unique item by ID Code
          UniqueItem ui = null;
          // Same rule as for flags: on AMM a 7-character code is resolved by customer and wearer
          // number, otherwise by ID code within the current business unit.
          if(this.isAMM && garmToReplace.getGarmToReplaceID()!=null && garmToReplace.getGarmToReplaceID().length()==7)
          {
              msgError = "Error when loading uniqueId for AMM module:   " + "Unique Item " + garmToReplace.getGarmToReplaceID() + " "
                                            + "Customer" + " " + cust.getNumber()+ " " + "Wearer  " + garmToReplace.getWearerNumber() + " "
                                            + "Reason Code " + reasonCode.getCode();
                ui = checkForAMM(garmToReplace.getGarmToReplaceID(), cust.getNumber(), garmToReplace.getWearerNumber(), proxyPL);
          }
          else
          {
              msgError = "ID Code " + garmToReplace.getGarmToReplaceID() + " " + "not found for replacement"
                        + " for BusinessUnit ID = " + this.session.getCurrentBusinessUnit().getID()
                        + " BU Code = " + this.session.getCurrentBusinessUnit().getCode();
              ui = this.pdUniqueItem.getUniqueItemByIDCode(this.session.getCurrentBusinessUnit().getID(), garmToReplace.getGarmToReplaceID());
          }
          if (ui == null)
          {
            writeLogs(msgError, proxyPL);
            // No item: the row is rolled back and the loop moves to the next garment.
            Transaction.rollback();
          }
          else
          {
            // Per this code's own comments, pool item value 2 marks a non-pool item; any other
            // value is a pool item and cannot be replaced.
            if (ui.getPoolItem() != 2)
            {
              msgError = "ID Code " + ui.getPrimaryID() + " : " + "Replace not allowed for pool items.";
              writeLogs(msgError, proxyPL);
              Transaction.rollback();
            }
            else
            {
              // When the non-pool record does not exist, nothing further happens for this row and
              // no message is written.
              if (ui.getPoolItem() == 2 && this.pdUniqueItem.uniqueItemNonPoolExists(ui.getID()))
              {
                UniqueItemNonPool uip = new UniqueItemNonPool(ui.getID());
                try 
                {
                  msgError = "Error when loading non pool item for: Customer " + cust.getName() + " " + "ID Code "
                    + garmToReplace.getGarmToReplaceID();
                  // Loads the base item and then its non-pool part into the same object; the
                  // employment, product, size and replacement line read below come from it.
                  this.pdUniqueItem.load(uip);
                  this.pdUniqueItemNonPool.load(uip);

                  // A garment that already has a replacement work order line is refused, so the
                  // same garment is not replaced twice.
                  if (uip.getReplacementWorkOrderLine() != null)
                  {
                      msgError = "ID Code " + uip.getPrimaryID() + " : " + "Replacement already in progress";
                      writeLogs(msgError, proxyPL);
                      Transaction.rollback();
                  }
                  else
                  {
                      // Loads the employment's related data; the wearer and customer read below
                      // come from it.
                      this.pdWearerEmployment.loadRelatedInfo(uip.getWearerEmployment());
                      ArrayList selections = new ArrayList();
                      Wearer wearer = uip.getWearerEmployment().getWearer();
                      // One selection entry describing exactly this garment: employment, sequence
                      // number, product, size, finishing method and the unique item ID.
                      ReplacementRenewal rr = new ReplacementRenewal();
                      rr.setWearerEmployment(uip.getWearerEmployment());
                      rr.setEmploymentNr(uip.getWearerEmployment().getSequenceNumber());
                      rr.setProduct(uip.getProduct());
                      rr.setSize(uip.getSizeDefinition());
                      rr.setFinishingMethod(uip.getFinishingMethod());
                      rr.addUniqueID(uip.getID());
                      selections.add(rr);

                      msgError = "Replacement : Error, please see log file of this process: ";

                      // create a replacement/renewal work order
                      ReplacementRenewalProcedure replren = Main.getBean(ReplacementRenewalProcedure.class);
                      // Default requested date is the day after the route, for example route 10
                      // March gives 11 March.
                      Date requestedDate = ABSUtil.getDatePlusDays(dateRoute, 1);
                      try 
                      {
                        // Delivery point of this employment, used to find the next delivery date
                        // with a route stop from the default date on.
                        long dpID = this.pdWearer.getDeliveryPointOfEmployment(wearer.getID(), uip.getWearerEmployment().getSequenceNumber());
                        requestedDate = this.contractService.getNextDeliveryDateWithRouteStop(requestedDate, uip.getWearerEmployment().getWearer()
                                .getCustomer().getID(), -1L, 2, true, dpID);
                      } 
                      catch (Exception ex) 
                      {
                        // If no next delivery date is found, the day-after-route date is kept and
                        // the error is logged at priority 5.
                        writeInLog(ex.getMessage(), 5);
                      }
                      OrderPriority orderPriority = null;

                      orderPriority = this.pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, true);

                      if (orderPriority == null)
                      {
                          // Without a default priority, a priority object carrying only the work
                          // order type value is used.
                          orderPriority = new OrderPriority(OrderPriority.OrderType.WORKORDER.getValue());
                      }

                      // Runs the replacement for the single selection with the customer ID, PDA
                      // reference, a copy of the route date, the requested date, the reason code,
                      // the replacement flag setting, the maximum date and this importer.
                      ArrayList woList = replren.replaceSelectionsOnTrans(null, false, uip.getWearerEmployment().getWearer().getCustomer().getID(),
                        selections, false, garmToReplace.getReference(), new Date(dateRoute.getTime()), requestedDate, reasonCode,
                        2, false, false, this.settingActivateReplacementFlag, "", false, null, -1L, -1L, false, null, false,
                        4, orderPriority.getID(), -1L, ABSUtil.getABSMaxDate(), this, -1L, false);

                      // Lists the created work order numbers, for example "...Work order(s)
                      // created:1001; 1002; ".
                      if (woList != null && woList.size() > 0)
                      {
                        Iterator itWO = woList.iterator();
                        StringBuffer buff = new StringBuffer("\t");
                        buff.append("ID Code from PDA ");
                        buff.append(garmToReplace.getGarmToReplaceID());
                        buff.append(" Replacement: Work order(s) created:");
                        while (itWO.hasNext())
                        {
                          WorkOrder wo = (WorkOrder) itWO.next();
                          buff.append(wo.getWorkOrderNumber());
                          buff.append("; ");
                        }
                        writeMsgInLog(buff.toString(), proxyPL);
                      }
                      else
                      {
                        // No work orders: the message points to the replacement procedure's own
                        // log file name.
                        msgError = "\t" + "ID Code from PDA " + garmToReplace.getGarmToReplaceID() + " "
                          + "Replacement: no work orders created, please check log file for existing work orders :";
                        if (proxyPL!=null)
                        {
                            proxyPL.setMessage(msgError + replren.logFileName);
                        }
                        else
                        {
                            writeInLog(msgError + replren.logFileName, 3);
                        }
                      }
                      // Commits this garment's replacement before the next row.
                      Transaction.commit();
                  }
                }
                catch (ServerArchipelException | ProcessCancelledException ex)
                {
                    // Only these two exception types are handled here; other failures reach the
                    // outer catches, which also roll back.
                    writeLogs(msgError + " : " + ex.getMessage(), proxyPL);
                    ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
                    Transaction.rollback();
                }
              }
            }
          }
        }
        catch (Exception e)
        {
            // Failures while resolving or checking the item end up here with the most recent
            // msgError.
            writeLogs(msgError, proxyPL);
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
            Transaction.rollback();
        }
      }
      catch (Exception e)
      {
          // Reached mostly when the reason code cannot be resolved or loaded.
          writeLogs(msgError, proxyPL);
          ExceptionHandlerServer.handleWithLogOnly(e, "Error");
          Transaction.rollback();
      }
    }
    // Per-garment failures are only logged, so the caller still deletes the file and marks the
    // customer imported.
    return true;
  }

  private int checkAndDeleteIfExistsFile(String directory, String startNameFile, String custID)
  {
    // Variant without a stop part in the matched name.
    return checkAndDeleteIfExistsFile(directory, startNameFile, custID, -1L);
  }

  // returns 1 if a matching file was deleted, -1 if the delete failed, 0 if none was found
  private int checkAndDeleteIfExistsFile(String directory, String startNameFile, String custID, long stopID)
  {
    // Only the "After Arrival" subfolder is searched; a missing folder returns 0.
    File dir = new File(directory + File.separator + "After Arrival");
    if (!dir.exists())
      return 0;
    File[] files = dir.listFiles();
    for (int i = 0; i < files.length; i++)
    {
      String fileName = files[i].getName();
      // Candidates must start with the prefix and end with ".xml".
      if (fileName.startsWith(startNameFile) && fileName.endsWith(".xml"))
      {
        // The customer ID must be framed by "_" and ".": ID "12" matches "GarmentFlags_12.xml" but
        // not "GarmentFlags_123.xml". With stop 7 the pattern becomes "_12_7.", matching
        // "Transaction_12_7.xml".
        String str = "_" + custID + ".";
        if (stopID > 0L)
          str = "_" + custID + "_" + stopID + ".";
        if (fileName.indexOf(str) > 0)
        {
          // Stops at the first matching file: -1 if it cannot be deleted, 1 if it was.
          if (!files[i].delete())
            return -1;
          return 1;
        }
      }
    }
    return 0;
  }

  /**
   * Imports wearer inventory transactions per customer. A null list counts as success.
   * dateForUpdate is derived for each entry while still null, so only the first entry's route or
   * invoice sets it. A false from the per-customer step keeps the file and the entry unmarked; an
   * exception ends the run with false.
   */
  public boolean importInvTrans(ProxyCallbackProgressListener proxyPL, ArrayList invTransPerCust, Date dateRoute, String directory)
    throws Exception
  {
    try
    {
      if (invTransPerCust == null)
        return true;

      Iterator itInvTrans = invTransPerCust.iterator();
      InvTransPerCustXML invTransPerCustXML = null;
      if(proxyPL!=null)
                proxyPL.setNoOfSubunitsBar(invTransPerCust.size());
      
      while (itInvTrans.hasNext())
      {
        invTransPerCustXML = (InvTransPerCustXML) itInvTrans.next();
        Customer cust = this.pdCustomer.getCustomerMinimalInfo(invTransPerCustXML.getCustID());
        boolean importedOK;

        if (dateRoute == null)
        {
          // Filled once from the first entry's route and then reused for later customers, as in
          // importGarmToReplace.
          dateRoute = getDrivingDate(invTransPerCustXML.getRouteID());
        }
        // check for update date
        getDateForUpdate(invTransPerCustXML.getRouteID(), cust.getID());

        if (proxyPL==null)
        {
            synchronized (this.syncObj)
            {
                // Passes the entry's route ID, needed for route transactions, and the whole list
                // so the per-customer step finds the entry itself.
                importedOK = importInvTransPerCust(null, invTransPerCustXML.getRouteID(), invTransPerCust, dateRoute, cust);
            }
        }
        else
        {
            importedOK = importInvTransPerCust(proxyPL, invTransPerCustXML.getRouteID() , invTransPerCust, dateRoute, cust);
        }

        if (proxyPL!=null)
        {
            proxyPL.incrementSubUnitsBar();
        }

        // False means no route date or an exception in quit product, exchange or increase; the
        // file is kept and the entry unmarked.
        if (!importedOK)
          continue;
        if (!directory.equals("") && !invTransPerCustXML.isImported())
        {
          // For customer ID 1234 this is "InventoryTransaction_1234.xml" under "After Arrival".
          File file = new File(directory + File.separator + "After Arrival", "InventoryTransaction_" + cust.getID() + ".xml");
          int statusDelete = checkIfCanDelete(directory, "InventoryTransaction", cust.getID(), file);
          if (statusDelete == -1)
            throw new Exception("Cannot delete " + file.getName() + file.getPath());
        }
        invTransPerCustXML.setIsImported(true);
      }
      return true;
    }
    catch (Exception ex)
    {
        // The message goes to the listener's error channel and the log, without a stack trace.
        writeLogs(ex.getMessage(), proxyPL);
        ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        return false;
    }
  }

	/**
	 * Applies one customer's inventory transactions in order, dispatching on the transaction code.
	 * Each transaction runs in its own database transaction: commit on success, rollback and skip
	 * on failure. With the route check-in setting on, each code only creates route transactions
	 * for later approval; otherwise wearers, lockers and inventories are changed directly.
	 */
	private boolean importInvTransPerCust(ProxyCallbackProgressListener proxyPL,long route_id, ArrayList invTransPerCust, 
			Date dateRoute, Customer cust) throws Exception {
		setBU_Plant(proxyPL, cust.getDefaultBU());
		boolean importedCust = false;
		Iterator itInvTrans = invTransPerCust.iterator();
		InvTransPerCustXML invTransPerCustXML = null;
		// Finds the first entry for this customer; an entry already imported returns true at once.
		while (itInvTrans.hasNext() && !importedCust) {
			invTransPerCustXML = (InvTransPerCustXML)itInvTrans.next();
			if (invTransPerCustXML.getCustID() == cust.getID()){
				if (invTransPerCustXML.isImported()) {
					return true;
				}
				importedCust = true;
				break;
			}
		}
		// A customer with no entry counts as done.
		if(!importedCust){
			if(proxyPL != null)
				proxyPL.setMessage("\tInventory Transactions for customer " + cust.getNumber() + " " + cust.getName() + " not found!");
			writeInLog("\tInventory Transactions for customer " + cust.getNumber() + " " + cust.getName() + " not found!" , 3);
			return true;
		}
		// Without a route date the customer is skipped with false, so its file remains.
		if (dateRoute == null) {
			writeInLog("\tInventory Transactions for customer " + cust.getNumber() + " has no route date found , process skiped !" , 3);
			return false;
		}

		if(proxyPL != null)
			proxyPL.setMessage("\tImport Inventory Transactions for customer " + cust.getNumber() + " " + cust.getName());
		// Unlike the other importers, this log line is written whenever debugLevel is above 1,
		// even with a listener.
		if (debugLevel > 1)
			writeMsgInLog("\tImport Inventory Transactions for customer " + cust.getNumber() + " " + cust.getName());

		ArrayList allInvTrans = invTransPerCustXML.getInvTrans();
		
		if(proxyPL != null)
			proxyPL.setNoOfSubunitsBar(allInvTrans.size());
		
		itInvTrans = allInvTrans.iterator();
	    while(itInvTrans.hasNext()) {
			InvTransXML invTrans = (InvTransXML)itInvTrans.next();
			// 1: add wearer
			if (invTrans.getCode() == 1) {
					try {
						// Direct add-wearer path: validate, handle the locker, create wearer and
						// employment, commit, then create inventory lines and the work order.
						if (useRouteCheckInScreen == false) {
							if (debugLevel > 1)
								writeMsgInLog("\t\tTransaction : Add Wearer  " + invTrans.getWearerNr() + " " + invTrans.getFullName(), proxyPL);
							String msgInfo = "Error when add inventory transaction for customer " + cust.getName();
							// May replace the PDA wearer number in invTrans with a free one before
							// anything is created.
							if (!checkValidInvTrans(proxyPL, invTrans, cust, allInvTrans))
								continue;
							// A lock text yields a new blank Locker to create; a positive lock ID
							// replaces it with a reference to an existing locker; with neither,
							// locker stays null and createLocker leaves lockers untouched.
							Locker locker = null;
							if (invTrans.getLock() != null && !invTrans.getLock().equals(""))
								locker = new Locker();
							if (invTrans.getLockID()>0)
								locker = new Locker(invTrans.getLockID());
							// A locker failure rolls back and skips this transaction before any
							// wearer is created.
							if (!createLocker(proxyPL, invTrans, cust, locker)){
								Transaction.rollback();
								continue;
							}
							// Null means wearer or employment creation failed; the rollback drops
							// the wearer if it was already created.
							WearerEmployment we = createWearer(proxyPL, invTrans, cust, locker);
							if  (we == null) {
								Transaction.rollback();
								continue;								
							}
							// Committed before the inventory step, so wearer and employment
							// persist even if the inventory lines fail afterwards.
							Transaction.commit();
							// createWearerInv commits each line itself, so this rollback only
							// drops work not yet committed.
							if (!createWearerInv(proxyPL, invTrans, cust, we, dateRoute)) {
								Transaction.rollback();
								continue;
							}
						}
						else {
							// Route path: one route transaction per product line, committed
							// together or rolled back together.
							if (createRouteTransactionsForAddWearerTrans(proxyPL, route_id, invTrans, cust, dateRoute))
								Transaction.commit();
							else 
								Transaction.rollback();
						}
					} catch (Exception ex) {
						// Any exception rolls back this transaction and moves on.
						writeLogs(ex.getMessage(), proxyPL, ex);
						Transaction.rollback();
						continue;
					}

			}
			// 2: quit wearer
			if (invTrans.getCode() == 2) {
				try { 
					if (useRouteCheckInScreen == false) {
						// Direct quit: end the wearer and release its lockers.
						if (!quitWearer(proxyPL, invTrans, cust, dateRoute)) {
							Transaction.rollback();
							continue;
						}
						Transaction.commit();
					}
					else {
						if (createRouteTransactionsForQuitWearer(proxyPL, route_id, invTrans, cust, dateRoute) == false) {
							Transaction.rollback();
							continue;
						}
						Transaction.commit();
					}
				} catch (Exception ex) {
					// Only logged; the loop goes on to the next transaction.
					writeLogs(ex.getMessage(), proxyPL, ex);
				}

			}
			// 3: add product
			if (invTrans.getCode() == 3) {
				try {
					if (useRouteCheckInScreen == false) {
						// Direct add product: new or reused inventory lines for an existing wearer
						// plus a work order.
						if (!addProduct(proxyPL, invTrans, cust, dateRoute)) {
							Transaction.rollback();
							continue;
						}
						Transaction.commit();
					}
					else {
						if (createRouteTransactionForAddProduct(proxyPL, route_id, invTrans, cust, dateRoute) == false) {
							Transaction.rollback();
							continue;
						}
						Transaction.commit();
					}
				} catch (Exception ex) {
					// Only logged; processing continues with the next transaction.
					writeLogs(ex.getMessage(), proxyPL, ex);
				}

			}
			// 4: quit product
			if (invTrans.getCode() == 4) {
				try {
					if (useRouteCheckInScreen == false) {
						// Direct quit product: ends matching inventory lines and flags garments in
						// circulation.
						if (!quitProduct(proxyPL, invTrans, cust, dateRoute)) {
							Transaction.rollback();
							continue;
						}
						Transaction.commit();
					}
					else {
						if (createRouteTransactionForQuitProduct(proxyPL, route_id, invTrans, cust, dateRoute) == false) {
							Transaction.rollback();
							continue;
						}
						Transaction.commit();
					}
				} catch (Exception ex) {
					writeLogs(ex.getMessage(), proxyPL, ex);
					// An exception here stops the rest of this customer's transactions and returns
					// false, so the file is kept.
					return false;
				}

			}
			// 5: exchange product
			if (invTrans.getCode() == 5) {
				try {
					if (useRouteCheckInScreen == false) {
						// Direct exchange: product or size change through the replacement
						// procedure.
						if (!exchangeProduct(proxyPL, invTrans, cust, dateRoute)) {
							Transaction.rollback();
							continue;
						}
						Transaction.commit();
					}
					else {
						if (createRouteTransactionForExchangeProduct(proxyPL, route_id, invTrans, cust, dateRoute) == false) {
							Transaction.rollback();
							continue;
						}
						Transaction.commit();
					}
				} catch (Exception ex) {
					writeLogs(ex.getMessage(), proxyPL, ex);
					// An exception stops this customer with false, as for quit product.
					return false;
				}

			}
			// 6: decrease quantity
			if (invTrans.getCode() == 6) {
				try {
					if (useRouteCheckInScreen == false) {
						// Direct decrease: lower maximum inventory and compute how many garments
						// must come back.
						if (!decreaseQtyProduct(proxyPL, invTrans, cust, dateRoute)) {
							Transaction.rollback();
							continue;
						}
						Transaction.commit();
					}
					else {
						if (createRouteTransactionForDecreaseQtyProduct(proxyPL, route_id, invTrans, cust, dateRoute) == false) {
							Transaction.rollback();
							continue;
						}
						Transaction.commit();
					}
				} catch (Exception ex) {
					// Only logged; processing continues.
					writeLogs(ex.getMessage(), proxyPL, ex);
				}

			}
			// 7: increase quantity
			if (invTrans.getCode() == 7) {
				try {
					if (useRouteCheckInScreen == false) {
						// Direct increase: raise maximum inventory and order the extra garments.
						if (!increaseQtyProduct(proxyPL, invTrans, cust, dateRoute)) {
							Transaction.rollback();
							continue;
						}
						Transaction.commit();
					}
					else {
						if (createRouteTransactionForIncreaseQtyProduct(proxyPL, route_id, invTrans, cust, dateRoute) == false) {
							Transaction.rollback();
							continue;
						}
						Transaction.commit();
					}
				} catch (Exception ex) {
					writeLogs(ex.getMessage(), proxyPL, ex);
					// An exception stops this customer with false.
					return false;
				}

			}
			// Skipped for transactions that ended with continue, so the bar counts only
			// transactions that got this far.
			if(proxyPL != null)
				proxyPL.incrementSubUnitsBar();
		}
		
		// True even when single transactions failed; false comes only from a missing route date or
		// an exception in quit product, exchange or increase.
		return true;
	}
	
	/**
	 * Stores an add-wearer request as route transactions of type 300, one per product line,
	 * carrying all PDA wearer data for later approval. Returns false on the first storage error;
	 * the caller then rolls back all rows.
	 */
	public boolean createRouteTransactionsForAddWearerTrans(ProxyCallbackProgressListener proxyPL,
			long route_id, InvTransXML invTrans, Customer cust, Date routeDate) {
		ArrayList invList = invTrans.getInventories();
		Iterator itProds = invList.iterator();
		
		RouteTransaction rt = null;
		ReasonCode reasonCode = null;
		try {
			// A missing or unknown reason code leaves reasonCode null, which is stored as such.
			reasonCode = getAdjustmentReason(invTrans.getReasonCode());
		} catch (Exception e) {
			ExceptionHandlerServer.addToLogOnly("Error determining reason code for "
					+ "ADD WEARER TRANSACTION, for wearer " + invTrans.getWearerNr());
		}
		
		long mobileDeviceID = -1;
		try {
			// Stays -1 when the lookup fails; the route transaction then refers to mobile device
			// -1.
			mobileDeviceID = HelperService.getIDByCode("MOBILEDEVICE", "MOBILEDEVICE_ID", "PLANT_ID", Long.valueOf(plant.getID()), "CODE", mobileDevice);
		} catch (ServerArchipelException ex) {			
			ExceptionHandlerServer.addToLogOnly("No mobile device found for mobile device code = " + mobileDevice);
		}
		
		long masterRouteTransaction_ID = -1;
		long id = -1;
		while (itProds.hasNext())
		{
			InvProdXML prodXML = (InvProdXML)itProds.next();
			try {
			
				rt = new RouteTransaction ();
				
				// 300: add wearer route transaction type
				rt.setRouteTransactionType(new RouteTransactionType(300L));
				// Looked up again for every product line; all rows go to the customer's first stop
				// on that route control.
				Stop stop = pdStop.getFirstStopForRouteControlAndCustomer(cust.getID(), route_id);

				rt.setStop(stop);

				// Loads the type so its manual approval flag can be read.
				pdRouteTransactionType.load(rt.getRouteTransactionType());
				Timestamp nowTS = new Timestamp(System.currentTimeMillis());
				// Types needing manual approval stay at status 0; others are stored as approved
				// now by the current system user.
				if(rt.getRouteTransactionType().isApproveManually_YN()) 
					rt.setApprovalStatus(0);
				else {
					rt.setApprovalStatus(1);
					rt.setApprovalTimestamp(nowTS);
					rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
				}
						
				rt.setRouteControl(new RouteControl(route_id));
				rt.setCreationSystemUserID(AppServer.getCurrentSysUserID());
				rt.setPdaCreationTimestamp(nowTS);
				rt.setImportedTimestamp(nowTS);
				rt.setMobileDevice(new MobileDevice(mobileDeviceID));
				rt.setReasonCode(reasonCode);
						
				ProductListPerCustomer plpc = null;
				try {
					// Looks up the customer's first active product list entry for product, size
					// and finishing method at the route date; failure leaves it null.
					plpc = pdProductListPerCustomer.getFirstActiveProductListPerCustomer(cust.getID(), prodXML.getPID(), -1, 
								prodXML.getSID(), prodXML.getFID(), routeDate);
				} catch (Exception ex) {
					ExceptionHandlerServer.addToLogOnly("No mobile device found for mobile device code = " + mobileDevice);
				}
				rt.setPlpc(plpc);
						
				// The new wearer's data starts at dateForUpdate and is open-ended up to the
				// maximum date.
				rt.setDateValue1(dateForUpdate);
				rt.setDateValue2(ABSUtil.getABSMaxDate());
				
				// String fields carry full name, emblem name, search name, first name, wearer
				// remark, reference, remark, administration number, bank and lock text in that
				// order.
				rt.setStringValue1(invTrans.getFullName());
				rt.setStringValue2(invTrans.getEmblemName());
				// Search name is the full name cut to 20 characters; a 25-character name keeps its
				// first 20.
				if (invTrans.getFullName().length() > 20)
					rt.setStringValue3(invTrans.getFullName().substring(0, 20));
				else
					rt.setStringValue3(invTrans.getFullName());
				rt.setStringValue4(invTrans.getFirstName());
				rt.setStringValue5(invTrans.getWearerRem());
				rt.setStringValue6(invTrans.getRef());
				rt.setStringValue7(invTrans.getRem());
				rt.setStringValue8(invTrans.getAdmin());
				rt.setStringValue9(invTrans.getBank());
				rt.setStringValue10(invTrans.getLock());

				// Number fields carry quantity, changes, product, size, finishing method,
				// template, wearer number, department, the value 1 and function.
				rt.setNumberValue1(prodXML.getQty());
				rt.setNumberValue2(prodXML.getChg());
				rt.setNumberValue3(prodXML.getPID());
				rt.setNumberValue4(prodXML.getSID());
				// Finishing method from the PDA when positive, else from the product list entry,
				// else left unset.
				if (prodXML.getFID() > 0)
					rt.setNumberValue5(prodXML.getFID());
				else if(plpc != null && plpc.getFinishingMethod()!= null)
					rt.setNumberValue5(plpc.getFinishingMethod().getID());
				rt.setNumberValue6(prodXML.getTID());
				rt.setNumberValue7(invTrans.getWearerNr());
				rt.setNumberValue8(invTrans.getDeptID());
				rt.setNumberValue9(1L);
				rt.setNumberValue10(invTrans.getFuncID());
				
				// Price and lock ID are stored only when non-zero.
				if (prodXML.getPrice() != 0.0)
					rt.setDoubleValue1(prodXML.getPrice());
				if (invTrans.getLockID() != 0)
					rt.setDoubleValue2((double)(invTrans.getLockID()));
				
				// the first transaction created becomes the master of the following ones
				if(masterRouteTransaction_ID == -1)
				{
					// The first row is created, reloaded and stored again pointing to itself as
					// master, so every row of this request, the first included, carries the same
					// master ID.
					masterRouteTransaction_ID = pdRouteTransaction.create(rt);
	 				pdRouteTransaction.load(rt);
	 				rt.setMasterRouteTransaction(new RouteTransaction(masterRouteTransaction_ID));
					pdRouteTransaction.store(rt);
				}
				else
				{
					// Later rows are created already pointing to the first row.
					rt.setMasterRouteTransaction(new RouteTransaction(masterRouteTransaction_ID));
					pdRouteTransaction.create(rt);
				}
		
			} catch (ServerArchipelException ex) {
				// Rows created before the failure remain in the open transaction; the caller's
				// rollback removes them.
				writeLogs("Error while Creating ADD WEARER Transaction for wearer number " + 
						                            invTrans.getWearerNr(), 3, ex);
				return false;
			}
		}
			
		return true;
	}
	
	/**
	 * Stores a quit-wearer request as route transactions of type 301, one per inventory line of
	 * every employment of the wearer. A missing wearer, a route date before the wearer's start, or
	 * any storage error returns false. A wearer without inventory lines yields no rows and true.
	 */
	public boolean createRouteTransactionsForQuitWearer(ProxyCallbackProgressListener proxyPL, long route_id,
			InvTransXML invTrans, Customer cust, Date routeDate) {
		
		RouteTransaction rt = null;
		// 301: quit wearer route transaction type
		RouteTransactionType rtt = new RouteTransactionType(301L);
		try {
			// A failed load is only logged, leaving the type's approval flag as the object holds
			// it.
			pdRouteTransactionType.load(rtt);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.addToLogOnly("Error loading info for RouteTransactionType.INVENTORY_TRANSACTION_QUIT_WEARER"
					+ " with id300");
		}
		
		ReasonCode reasonCode = null;
		try {
			reasonCode = getAdjustmentReason(invTrans.getReasonCode());
		} catch (Exception e) {
			ExceptionHandlerServer.addToLogOnly("Error determining reason code for "
					+ "INVENTORY_TRANSACTION_QUIT_WEARER, for wearer " + invTrans.getWearerNr());
		}
		
		long mobileDeviceID = -1;
		try {
			mobileDeviceID = HelperService.getIDByCode("MOBILEDEVICE", "MOBILEDEVICE_ID", "PLANT_ID", Long.valueOf(plant.getID()), "CODE", mobileDevice);
		} catch (ServerArchipelException ex) {			
			ExceptionHandlerServer.addToLogOnly("No mobile device found for mobile device code = " + mobileDevice);
		}
		
		Stop stop;
		String msgError = "";
		try {
			
			
			// The wearer ID is looked up by itself; a different result means the wearer row no
			// longer exists.
			long idW = HelperService.getIDByCode("WEARER", "WEARER_ID", "WEARER_ID", Long.valueOf(invTrans.getWearerID()));
			if(idW != invTrans.getWearerID())
			{
				writeMsgInLog("\t\tTransaction : Quit Wearer", proxyPL);
				msgError = "Wearer does not exists anymore.";
				writeLogs(msgError, proxyPL);
				return false;
			}
			
			Wearer w = new Wearer(idW);
			try {
				pdWearer.load(w);
				writeMsgInLog("\t\tTransaction : INVENTORY_TRANSACTION_QUIT_WEARER " +	w.getWearerNumber() + " " + w.getFullName(), proxyPL);
			} catch (Exception ex) {
				msgError = "Error when load wearer information : ";
				writeLogs(msgError, proxyPL, ex);
				return false;
			}
			// A route date before the wearer's start date refuses the quit: a wearer active from 1
			// May cannot be quit on a route of 30 April.
			if (routeDate.compareTo(w.getDateActive()) < 0) {
				msgError = "Route date is smaller than start date of wearer  " + w.getWearerNumber() + ", wearer can not be quit ";
				writeLogs(msgError, proxyPL);
				return false;
			}

			ArrayList wearerEmplList = w.getWearerEmployments();
			
			Iterator it = wearerEmplList.iterator();
			int i=0;
			while(it.hasNext())
			{
				WearerEmployment we;
				we = (WearerEmployment)it.next(); 		
				// Loads each employment so its inventory lines are available.
				pdWearerEmployment.load(we);
				if(we.getWearerInventories() != null)
				{
					Iterator it2 = we.getWearerInventories().iterator();
					while(it2.hasNext())
					{
						WearerInventory wi = (WearerInventory)it2.next();
						
						rt = new RouteTransaction ();
								
						// All rows go to the customer's first stop on that route control.
						stop = pdStop.getFirstStopForRouteControlAndCustomer(cust.getID(), route_id);
						rt.setStop(stop);
						rt.setRouteTransactionType(rtt);
						Timestamp nowTS = new Timestamp(System.currentTimeMillis());
						if(rtt.isApproveManually_YN()) 
							rt.setApprovalStatus(0);
						else {
							rt.setApprovalStatus(1);
							rt.setApprovalTimestamp(nowTS);
							rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
						}
						rt.setRouteControl(new RouteControl(route_id));
						rt.setCreationSystemUserID(AppServer.getCurrentSysUserID());
						rt.setPdaCreationTimestamp(nowTS);
						rt.setImportedTimestamp(nowTS);
						rt.setMobileDevice(new MobileDevice(mobileDeviceID));
						rt.setReasonCode(reasonCode);
						rt.setWearer(w);
						// Links the row to the wearer and the exact inventory line being ended.
						rt.setWearerInventory(wi);
						
						ProductListPerCustomer plpc = null;
						try {
							// A missing product, size or finishing method on the line is passed as
							// -1 to the product list lookup.
							plpc = pdProductListPerCustomer.getFirstActiveProductListPerCustomer(cust.getID(), 
									(wi.getProduct() != null? wi.getProduct().getID() : -1) , -1, 
									(wi.getSizeDefinition() != null? wi.getSizeDefinition().getID() : -1), 
									(wi.getFinishingMethod() != null ? wi.getFinishingMethod().getID() : -1), routeDate);
						} catch (Exception ex) {
							ExceptionHandlerServer.addToLogOnly("No mobile device found for mobile device code = " + mobileDevice);
						}
						rt.setPlpc(plpc);
								
						// Route date and dateForUpdate, unlike add-wearer rows, which use
						// dateForUpdate and the maximum date.
						rt.setDateValue1(routeDate);
						rt.setDateValue2(dateForUpdate);
								
						// Current maximum inventory, changes per week, product, size and finishing
						// method of the line being ended.
						rt.setNumberValue1(wi.getMaxInventory());
						rt.setNumberValue2(wi.getChangesPerWeek());
						rt.setNumberValue3(wi.getProduct().getID());
						rt.setNumberValue4(wi.getSizeDefinition().getID());
						rt.setNumberValue5(wi.getFinishingMethod().getID());
		
						try{
							msgError = "Error while creating Route Transaction for INVENTORY_TRANSACTION_QUIT_WEARER" + String.valueOf(w.getWearerNumber());
							pdRouteTransaction.create(rt);	
						}
						catch(Exception e){
							// The first storage failure stops the loop; earlier rows wait for the
							// caller's rollback.
							writeLogs(msgError, proxyPL, e);
							return false;
						}
					}
				}
			}
		} catch (Exception e) {
			writeLogs("Error while Creating INVENTORY_TRANSACTION_QUIT_WEARER Transaction for wearer number " + 
					invTrans.getWearerNr(), 3, e);
			return false;
		}
		return true;	
	}

	/**
	 * Stores an add-product request as route transactions of type 302, one per PDA product line,
	 * after checking that product, size, finishing method and template still exist. Any invalid
	 * line or storage error returns false and the caller rolls back every row.
	 */
	public boolean createRouteTransactionForAddProduct(ProxyCallbackProgressListener proxyPL, long route_id, InvTransXML invTrans, Customer cust, Date routeDate){
		RouteTransaction rt=null;
		// Loaded only to read its approval flag; a failed load is logged.
		RouteTransactionType rtt=new RouteTransactionType(302L);
		try {
			pdRouteTransactionType.load(rtt);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.addToLogOnly("Error loading info for RouteTransactionType.INVENTORY_TRANSACTION_ADD_PRODUCT with id302");
		}
		ReasonCode reasonCode=null;
		try {
			reasonCode=getAdjustmentReason(invTrans.getReasonCode());
		} catch (Exception e) {
			ExceptionHandlerServer.addToLogOnly("Error determining reason code for INVENTORY_TRANSACTION_ADD_PRODUCT, for code "+invTrans.getCode());
		}
		long mobileDeviceID=-1;
		try {
			mobileDeviceID=HelperService.getIDByCode("MOBILEDEVICE", "MOBILEDEVICE_ID", "PLANT_ID", plant.getID(), "CODE", mobileDevice);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly("No mobile device found for mobile device code = "+mobileDevice);
		}
		String msgError = "";
		ArrayList invList=invTrans.getInventories();
		Iterator itProds=invList.iterator();
		while (itProds.hasNext()) {
			InvProdXML prodXML=(InvProdXML)itProds.next();
			try{
				// An invalid line ends the whole request with false, not just this line.
				boolean existsProdSize=existsProdSize(proxyPL, prodXML.getPID(), prodXML.getSID(), prodXML.getFID(), prodXML.getTID(), cust);
				if(!existsProdSize){
					return false;
				}
				else{
					rt=new RouteTransaction();
					Stop stop=pdStop.getFirstStopForRouteControlAndCustomer(cust.getID(), route_id);
					rt.setStop(stop);
					rt.setRouteTransactionType(rtt);
					Timestamp nowTS = new Timestamp(System.currentTimeMillis());
					// 0 = waiting for manual approval, 1 = approved by the system
					if (rtt.isApproveManually_YN()) {
						rt.setApprovalStatus(0);
					}
					else {
						rt.setApprovalStatus(1);
						rt.setApprovalTimestamp(nowTS);
						rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
					}
					rt.setRouteControl(new RouteControl(route_id));
					rt.setCreationSystemUserID(AppServer.getCurrentSysUserID());
					rt.setPdaCreationTimestamp(nowTS);
					rt.setImportedTimestamp(nowTS);
					rt.setImportedTimestamp(nowTS);
					rt.setMobileDevice(new MobileDevice(mobileDeviceID));
					rt.setReasonCode(reasonCode);
					// The wearer is referenced by ID only; no existence check is made here.
					rt.setWearer(new Wearer(invTrans.getWearerID()));
					ProductListPerCustomer plpc=null;
					try {
						plpc=pdProductListPerCustomer.getFirstActiveProductListPerCustomer(cust.getID(), prodXML.getPID(), -1, prodXML.getSID(), prodXML.getFID(), routeDate);
					} catch (ServerArchipelException ex) {
						writeLogs("", 2, ex);
					}
					rt.setPlpc(plpc);
					// Active from dateForUpdate, open-ended to the maximum date.
					rt.setDateValue1(dateForUpdate);
					rt.setDateValue2(ABSUtil.getABSMaxDate());
					rt.setStringValue6(invTrans.getRef());
					rt.setStringValue7(invTrans.getRem());
					rt.setNumberValue1(prodXML.getQty());
					rt.setNumberValue2(prodXML.getChg());
					rt.setNumberValue3(prodXML.getPID());
					rt.setNumberValue4(prodXML.getSID());
					// Finishing method copied as given by the PDA, without the product list
					// fallback used by the other types.
					rt.setNumberValue5(prodXML.getFID());
					rt.setNumberValue6(prodXML.getTID());
					pdRouteTransaction.create(rt);
				}
			}catch(ServerArchipelException ex){
				writeLogs("Error while Creating INVENTORY_TRANSACTION_ADD_PRODUCT for wearer number "+invTrans.getWearerNr(), 3, ex);
				return false;
			}
		}
		return true;
	}

	/**
	 * Stores a quit-product request as route transactions of type 303, one per product line, each
	 * linked to the wearer's existing inventory line for that product, size and finishing method.
	 * Invalid products, a missing inventory line or any storage error return false.
	 */
	public boolean createRouteTransactionForQuitProduct(ProxyCallbackProgressListener proxyPL, 
			long route_id, InvTransXML invTrans, Customer cust, Date routeDate){
		Wearer w=null;
		WearerEmployment we=null;
		try{
			w=checkIfExistsWearer(proxyPL,invTrans.getWearerID(),invTrans);
			// A missing wearer or employment ends the request with false.
			if(w!=null){
				we=getWearerEmpl(proxyPL,w,invTrans);
				if(we==null)
					return false;
			}else
				return false;
		}catch (Exception e) {
			if(proxyPL!=null)
				proxyPL.setErrorMessage("Error : "+e.getMessage());
			writeInLog("Error while determining wearer or weareemployment for INVENTORY_TRANSACTION_QUIT_PRODUCT transaction  : "+e.getMessage(),3);
		}
		RouteTransaction rt=null;
		// Loaded only to read its approval flag.
		RouteTransactionType rtt=new RouteTransactionType(303L);
		try {
			pdRouteTransactionType.load(rtt);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.addToLogOnly("Error loading info for RouteTransactionType.INVENTORY_TRANSACTION_QUIT_PRODUCT with id303");
		}
		ReasonCode reasonCode=null;
		try {
			reasonCode=getAdjustmentReason(invTrans.getReasonCode());
		} catch (Exception e) {
			ExceptionHandlerServer.addToLogOnly("Error determining reason code for INVENTORY_TRANSACTION_QUIT_PRODUCT, for code "+invTrans.getCode());
		}
		long mobileDeviceID=-1;
		try {
			mobileDeviceID=HelperService.getIDByCode("MOBILEDEVICE", "MOBILEDEVICE_ID", "PLANT_ID", plant.getID(), "CODE", mobileDevice);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly("No mobile device found for mobile device code = "+mobileDevice);
		}
		String msgError = "";
		ArrayList invList=invTrans.getInventories();
		Iterator itProds=invList.iterator();
		while (itProds.hasNext()) {
			InvProdXML prodXML=(InvProdXML)itProds.next();
			try{
				rt=new RouteTransaction();
				Stop stop=pdStop.getFirstStopForRouteControlAndCustomer(cust.getID(), route_id);
				rt.setStop(stop);
				rt.setRouteTransactionType(rtt);
				Timestamp nowTS = new Timestamp(System.currentTimeMillis());
				// 0 = waiting for manual approval, 1 = approved by the system
				if (rtt.isApproveManually_YN()) {
					rt.setApprovalStatus(0);
				}
				else {
					rt.setApprovalStatus(1);
					rt.setApprovalTimestamp(nowTS);
					rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
				}
				rt.setRouteControl(new RouteControl(route_id));
				rt.setCreationSystemUserID(AppServer.getCurrentSysUserID());
				rt.setPdaCreationTimestamp(nowTS);
				rt.setImportedTimestamp(nowTS);
				rt.setImportedTimestamp(nowTS);
				// Also records the current system user as the row's system user.
				rt.setSystemUserID(AppServer.getCurrentSysUserID());
				rt.setMobileDevice(new MobileDevice(mobileDeviceID));
				rt.setReasonCode(reasonCode);
				rt.setWearer(new Wearer(invTrans.getWearerID()));
				WearerInventory wi=null;
				boolean existsProdSize=existsProdSize(proxyPL, prodXML.getPID(), prodXML.getSID(), prodXML.getFID(), prodXML.getTID(), cust);
				if(!existsProdSize)
					return false;
				// Arguments go in the order product, finishing method, size that
				// getWearerInvForProdSizePerWearer expects; null means no matching line and ends
				// the request.
				ArrayList listWI=getWearerInvForProdSizePerWearer(proxyPL, invTrans.getWearerID(), prodXML.getPID(), prodXML.getFID(), prodXML.getSID(), w, we);
				if(listWI!=null){
					// When several lines match, the first one is used.
					wi=(WearerInventory) listWI.get(0);
					rt.setWearerInventory(wi);
				}else
					return false;
				ProductListPerCustomer plpc=null;
				try {
					plpc=pdProductListPerCustomer.getFirstActiveProductListPerCustomer(cust.getID(), prodXML.getPID(), -1, prodXML.getSID(), prodXML.getFID(), routeDate);
				} catch (Exception ex) {
					writeLogs("", 2, ex);
				}
				rt.setPlpc(plpc);
				// Route date and dateForUpdate, the same pair as quit-wearer rows.
				rt.setDateValue1(routeDate);
				rt.setDateValue2(dateForUpdate);
				rt.setStringValue6(invTrans.getRef());
				rt.setStringValue7(invTrans.getRem());
				// Quantities come from the inventory line being ended, not from the PDA line.
				rt.setNumberValue1(wi.getMaxInventory());
				rt.setNumberValue2(wi.getChangesPerWeek());
				rt.setNumberValue3(prodXML.getPID());
				rt.setNumberValue4(prodXML.getSID());
				// Finishing method from the PDA when positive, else from the product list entry,
				// else left unset.
				if (prodXML.getFID() > 0) {
					rt.setNumberValue5(prodXML.getFID());
				}
				else {
					if (plpc != null && plpc.getFinishingMethod() != null)
						rt.setNumberValue5(plpc.getFinishingMethod().getID());
				}
				rt.setNumberValue6(prodXML.getTID());
				pdRouteTransaction.create(rt);
			}catch(Exception ex){
				writeLogs("Error while Creating INVENTORY_TRANSACTION_QUIT_PRODUCT for wearer number "+invTrans.getWearerNr(), 3, ex);
				return false;
			}
		}
		return true;
	}

	/**
	 * Stores a product or size exchange as route transactions, one per PDA product line, each
	 * linked to the wearer's inventory line for the original product and size and carrying both
	 * the new and the original product list entries. A missing wearer or any storage error returns
	 * false.
	 */
	public boolean createRouteTransactionForExchangeProduct(ProxyCallbackProgressListener proxyPL, 
			long route_id, InvTransXML invTrans, Customer cust, Date routeDate){
		Wearer w=null;
		WearerEmployment we=null;
		try{
			w=checkIfExistsWearer(proxyPL,invTrans.getWearerID(),invTrans);
			if(w!=null){
				// The employment is needed below to find the inventory line of the original
				// product and size.
				we=getWearerEmpl(proxyPL,w,invTrans);
			}else
				return false;
		}catch (Exception e) {
			if(proxyPL!=null)
				proxyPL.setErrorMessage("Error : "+e.getMessage());
			writeInLog("Error : "+e.getMessage(),3);
			ExceptionHandlerServer.handleWithLogOnly(e,"Error");
			return false;
		}
		RouteTransaction rt=null;
		RouteTransactionType rtt_304=new RouteTransactionType(304L);
		RouteTransactionType rtt_305=new RouteTransactionType(305L);
		try {
			// Both types are loaded so each row can read the approval flag of the type chosen for
			// it.
			pdRouteTransactionType.load(rtt_304);
			pdRouteTransactionType.load(rtt_305);
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.addToLogOnly("Error loading info for RouteTransactionType.INVENTORY_TRANSACTION_STYLE_EXCHANGE with id304");
		}
		ReasonCode reasonCode=null;
		try {
			reasonCode=getAdjustmentReason(invTrans.getReasonCode());
		} catch (Exception e) {
			ExceptionHandlerServer.addToLogOnly("Error determining reason code for INVENTORY_TRANSACTION_QUIT_PRODUCT, for code "+invTrans.getCode());
		}
		long mobileDeviceID=-1;
		try {
			mobileDeviceID=HelperService.getIDByCode("MOBILEDEVICE", "MOBILEDEVICE_ID", "PLANT_ID", plant.getID(), "CODE", mobileDevice);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly("No mobile device found for mobile device code = "+mobileDevice);
		}
		ArrayList invList=invTrans.getInventories();
		Iterator itProds=invList.iterator();
		while (itProds.hasNext()) {
			InvProdXML prodXML=(InvProdXML)itProds.next();
			try{
				rt=new RouteTransaction();
				Stop stop=pdStop.getFirstStopForRouteControlAndCustomer(cust.getID(), route_id);
				rt.setStop(stop);
				// a changed product uses type 304, the same product with another size uses type 305
				if (prodXML.getPID() != prodXML.getOrgPID()) {
					rt.setRouteTransactionType(rtt_304);
				}
				else {
					rt.setRouteTransactionType(rtt_305);
				}
				Timestamp nowTS = new Timestamp(System.currentTimeMillis());
				// 0 = waiting for manual approval, 1 = approved by the system
				if (rt.getRouteTransactionType().isApproveManually_YN()) {
					rt.setApprovalStatus(0);
				}
				else {
					rt.setApprovalStatus(1);
					rt.setApprovalTimestamp(nowTS);
					rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
				}
				rt.setRouteControl(new RouteControl(route_id));
				rt.setCreationSystemUserID(AppServer.getCurrentSysUserID());
				rt.setPdaCreationTimestamp(nowTS);
				rt.setImportedTimestamp(nowTS);
				rt.setImportedTimestamp(nowTS);
				rt.setMobileDevice(new MobileDevice(mobileDeviceID));
				rt.setReasonCode(reasonCode);
				rt.setWearer(new Wearer(invTrans.getWearerID()));
				String finCode = "";
				if (prodXML.getFID() > 0) {
					finCode = getCodeValue("FINISHINGMETHOD", "FINISHINGMETHOD_ID", prodXML.getFID());
				}
				// Selects the wearer's line for the original product and size, adding the
				// finishing method only when the PDA gave one.
				SelectionCriteria sc=new SelectionCriteria();
				sc.addCondition("product", 1, Long.valueOf(prodXML.getOrgPID()), 9);
				sc.addCondition("sizeDefinition", 1, Long.valueOf(prodXML.getOrgSID()), 9);
				if (prodXML.getFID() > 0) {
					sc.addCondition("finishingMethod", 1, Long.valueOf(prodXML.getFID()), 9);
				}
				sc.addCondition("weareremployment_id", 1, Long.valueOf(we.getID()), 9);
				ArrayList listWI=pdWearerInventory.getCollection(sc);
				// No match leaves the row without an inventory line rather than failing.
				if(listWI!=null && listWI.size()>0){
					rt.setWearerInventory((WearerInventory)listWI.get(0));
				}
				ProductListPerCustomer plpc=null;
				try {
					plpc=pdProductListPerCustomer.getFirstActiveProductListPerCustomer(cust.getID(), prodXML.getPID(), -1, prodXML.getSID(), prodXML.getFID(), routeDate);
				} catch (Exception ex) {
					writeLogs("", 2, ex);
				}
				rt.setPlpc(plpc);
				// The original entry is looked up only when both original product and size are
				// positive.
				if (prodXML.getOrgPID() > 0 && prodXML.getOrgSID() > 0) {
					//Getting product list per customer based on original Product and Size Definition
					ProductListPerCustomer oldPlpc=null;
					try {
						oldPlpc=pdProductListPerCustomer.getFirstActiveProductListPerCustomer(cust.getID(), prodXML.getOrgPID(), -1, prodXML.getOrgSID(), prodXML.getFID(), routeDate);
					} catch (Exception ex) {
						writeLogs("", 2, ex);
					}
					rt.setOldPlpc(oldPlpc);
				}
				// Active from dateForUpdate, open-ended to the maximum date.
				rt.setDateValue1(dateForUpdate);
				rt.setDateValue2(ABSUtil.getABSMaxDate());
				rt.setStringValue6(invTrans.getRef());
				rt.setStringValue7(invTrans.getRem());
				rt.setNumberValue1(prodXML.getQty());
				rt.setNumberValue2(prodXML.getChg());
				rt.setNumberValue3(prodXML.getPID());
				rt.setNumberValue4(prodXML.getSID());
				if (prodXML.getFID() > 0) {
					rt.setNumberValue5(prodXML.getFID());
				}
				else {
					if (plpc != null && plpc.getFinishingMethod() != null)
						rt.setNumberValue5(plpc.getFinishingMethod().getID());
				}
				rt.setNumberValue6(prodXML.getTID());
				if (prodXML.getPrice() != 0.0) {
					rt.setDoubleValue1(prodXML.getPrice());
				}
				pdRouteTransaction.create(rt);
			}catch(ServerArchipelException ex){
				// Logged without the stack trace; the caller rolls back the rows created so far.
				ExceptionHandlerServer.addToLogOnly("Error while Creating INVENTORY_TRANSACTION_STYLE_EXCHANGE for wearer number "+invTrans.getWearerNr());
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates the route Transaction for Inventory Transaction of Type INVENTORY_TRANSACTION_DECREASE_WEARER_INVENTORY
	 */
	public boolean createRouteTransactionForDecreaseQtyProduct(ProxyCallbackProgressListener proxyPL, long route_id, InvTransXML invTrans, Customer cust, Date routeDate)
	{	
		Wearer w=null;
		WearerEmployment we=null;
		try
		{
			// A missing wearer ends the request with false, logged at priority 2.
			w = checkIfExistsWearer(proxyPL, invTrans.getWearerID(), invTrans);
			if (w==null){
				writeInLog("Transaction for INVENTORY_TRANSACTION_DECREASE_WEARER_INVENTORY not created for wearerID " +invTrans.getWearerID()+" doesn't exist!", 2 );
				return false;
			}
			// The employment is used to find the matching inventory line per product below.
			we = getWearerEmpl(proxyPL, w, invTrans);
		}catch (Exception e) {
			if(proxyPL!=null)
				proxyPL.setErrorMessage("Error : "+e.getMessage());
			writeInLog("Error : "+e.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(e, "Error");
			return false;            	
		}
		RouteTransaction rt=null;
		// Type 306 is loaded only to read its approval flag.
		RouteTransactionType rtt = new RouteTransactionType(306L);
		try{
			pdRouteTransactionType.load(rtt);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly("Error loading info for INVENTORY_TRANSACTION_DECREASE_WEARER_INVENTORY with id306");
		}
		ReasonCode reasonCode = null;
		try{
			reasonCode = getAdjustmentReason(invTrans.getReasonCode());
		} catch (Exception e) {
			ExceptionHandlerServer.addToLogOnly("Error determining reason code for INVENTORY_TRANSACTION_DECREASE_WEARER_INVENTORY, for code "+invTrans.getCode());
		}
		long mobileDeviceID = -1;
		try{
			mobileDeviceID = HelperService.getIDByCode("MOBILEDEVICE", "MOBILEDEVICE_ID", "PLANT_ID", plant.getID(), "CODE",mobileDevice);
		} catch (ServerArchipelException ex){
			ExceptionHandlerServer.addToLogOnly("No mobile device found for mobile device code = "+mobileDevice);
		}
		String msgError = "";
		// creezi cite route transactions in functie de cati vectori cu inventories ai..
		ArrayList invList = invTrans.getInventories();
		Iterator itProds = invList.iterator();
		while (itProds.hasNext()){
			InvProdXML prodXML = (InvProdXML)itProds.next();
			try{
				rt = new RouteTransaction();
				Stop stop = pdStop.getFirstStopForRouteControlAndCustomer(cust.getID(), route_id);
				rt.setStop(stop);
				rt.setRouteTransactionType(rtt);
				Timestamp nowTS = new Timestamp(System.currentTimeMillis());
				// if data validation has to be done manually by user
				// approval status is idle
				if (rtt.isApproveManually_YN()) {
					rt.setApprovalStatus(0);
				} else{
					rt.setApprovalStatus(1);
					// create- update is performed automatically
					rt.setApprovalTimestamp(nowTS);
					rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
				}
				rt.setRouteControl(new RouteControl(route_id));
				rt.setCreationSystemUserID(AppServer.getCurrentSysUserID());
				rt.setPdaCreationTimestamp(nowTS);
				rt.setImportedTimestamp(nowTS);
				rt.setMobileDevice(new MobileDevice(mobileDeviceID));
				rt.setReasonCode(reasonCode);
				rt.setWearer(new Wearer(invTrans.getWearerID()));
				// trebuie determinat pentru isa setezi WearerInventory !!!!!
				ArrayList listWI = getWearerInvForProdSizePerWearer(proxyPL, invTrans.getWearerID(), 
					prodXML.getPID(), prodXML.getFID(), prodXML.getSID(), w, we);
				// A missing inventory line does not fail the request; the row is stored without
				// one.
				if (listWI != null && listWI.size()>0)
					rt.setWearerInventory((WearerInventory)listWI.get(0));
			
				// set the ProductListPerCustomer
				ProductListPerCustomer plpc = null;
				try{
					plpc = pdProductListPerCustomer.getFirstActiveProductListPerCustomer( cust.getID(), prodXML.getPID(), 
							-1, prodXML.getSID(), prodXML.getFID(), routeDate);
				} catch (ServerArchipelException ex){
					ExceptionHandlerServer.addToLogOnly("Error while determining productlistpercustomer= "+ex.getMessage());
				}
				rt.setPlpc(plpc); // NULL is accepted !
				// Number fields hold new quantity, changes, product, size, finishing method and
				// template; no date or text fields are filled for this type.
				rt.setNumberValue1(prodXML.getQty());
				rt.setNumberValue2(prodXML.getChg());
				rt.setNumberValue3(prodXML.getPID());
				rt.setNumberValue4(prodXML.getSID());
				if (prodXML.getFID() > 0)
					rt.setNumberValue5(prodXML.getFID());
				else {
					if (plpc != null && plpc.getFinishingMethod() != null)
						rt.setNumberValue5(plpc.getFinishingMethod().getID());
				}
				rt.setNumberValue6(prodXML.getTID());
				// Price stored only when non-zero.
				if (prodXML.getPrice() != 0)
					rt.setDoubleValue1(prodXML.getPrice());
				pdRouteTransaction.create(rt);
			} catch (ServerArchipelException ex){
				// The first storage failure stops the loop and returns false.
				writeLogs("Error while Creating INVENTORY_TRANSACTION_DECREASE_WEARER_INVENTORY for wearer number "
						+invTrans.getWearerNr(), 3,ex);
				return false;	
			}
		}
		return true;
	}


	/**
	 * Creates the route Transaction for Inventory Transaction of Type INVENTORY_TRANSACTION_INCREASE_WEARER_INVENTORY
	 */
	public boolean createRouteTransactionForIncreaseQtyProduct(ProxyCallbackProgressListener proxyPL, long route_id, InvTransXML invTrans, 
			Customer cust, Date routeDate){
		Wearer w=null;
		WearerEmployment we=null;
		try{
			// Same wearer and employment lookup as the decrease request; a missing wearer returns
			// false.
			w = checkIfExistsWearer(proxyPL, invTrans.getWearerID(), invTrans);
			if (w==null){
				writeInLog("Transaction for INVENTORY_TRANSACTION_INCREASE_WEARER_INVENTORY not created for wearerID " +invTrans.getWearerID()+" doesn't exist!", 
						2 );
				return false;
			}
			we = getWearerEmpl(proxyPL, w, invTrans);
		} catch(Exception e){
			if(proxyPL!=null)
				proxyPL.setErrorMessage("Error : "+e.getMessage());
			writeInLog("Error : "+e.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(e, "Error");
			return false;            	
		}
		RouteTransaction rt=null;
		// Type 307 is loaded only to read its approval flag.
		RouteTransactionType rtt = new RouteTransactionType(307L);
		try{
			pdRouteTransactionType.load(rtt);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly("Error loading info for INVENTORY_TRANSACTION_INCREASE_WEARER_INVENTORY with id307");
		}
		ReasonCode reasonCode = null;
		try{
			reasonCode = getAdjustmentReason(invTrans.getReasonCode());
		} catch (Exception e) {
			ExceptionHandlerServer.addToLogOnly("Error determining reason code for INVENTORY_TRANSACTION_INCREASE_WEARER_INVENTORY, for code "+invTrans.getCode());
		}
		long mobileDeviceID = -1;
		try{
			mobileDeviceID = HelperService.getIDByCode("MOBILEDEVICE", "MOBILEDEVICE_ID", "PLANT_ID", 
					plant.getID(), "CODE",mobileDevice);
		} catch (ServerArchipelException ex){
			ExceptionHandlerServer.addToLogOnly("No mobile device found for mobile device code = "+mobileDevice);
		}	
		// creezi cite route transactions in functie de cati vectori cu inventories ai..
		ArrayList invList = invTrans.getInventories();
		Iterator itProds = invList.iterator();
		while (itProds.hasNext()){
			InvProdXML prodXML = (InvProdXML)itProds.next();
			try{
				rt = new RouteTransaction();
				Stop stop = pdStop.getFirstStopForRouteControlAndCustomer(cust.getID(), route_id);
				rt.setStop(stop);
				rt.setRouteTransactionType(rtt);
				Timestamp nowTS = new Timestamp(System.currentTimeMillis());
				// if data validation has to be done manually by user
				// approval status is idle
				if (rtt.isApproveManually_YN()) {
					rt.setApprovalStatus(0);
				} else{
					rt.setApprovalStatus(1);
					// create- update is performed automatically
					rt.setApprovalTimestamp(nowTS);
					rt.setApprovedBySystemUserID(AppServer.getCurrentSysUserID());
				}
				rt.setRouteControl(new RouteControl(route_id));
				rt.setCreationSystemUserID(AppServer.getCurrentSysUserID());
				rt.setPdaCreationTimestamp(nowTS);
				rt.setImportedTimestamp(nowTS);
				rt.setMobileDevice(new MobileDevice(mobileDeviceID));
				rt.setReasonCode(reasonCode);
				rt.setWearer(new Wearer(invTrans.getWearerID()));
				// trebuie determinat pentru isa setezi WearerInventory !!!!!
				ArrayList listWI = getWearerInvForProdSizePerWearer(proxyPL, invTrans.getWearerID(), 
					prodXML.getPID(), prodXML.getFID(), prodXML.getSID(), w, we);
				// A missing inventory line leaves the row without one.
				if (listWI != null && listWI.size()>0)
					rt.setWearerInventory((WearerInventory)listWI.get(0));
			
				// set the ProductListPerCustomer
				ProductListPerCustomer plpc = null;
				try{
					plpc = pdProductListPerCustomer.getFirstActiveProductListPerCustomer( cust.getID(), 
						prodXML.getPID(), -1, prodXML.getSID(), prodXML.getFID(), routeDate);
				} catch (ServerArchipelException ex){
					ExceptionHandlerServer.addToLogOnly("Error while determining productlistpercustomer= "+ex.getMessage());
				}
				rt.setPlpc(plpc); // NULL is accepted !
				// Unlike decrease rows, reference and remark are stored as well.
				rt.setStringValue6(invTrans.getRef());
				rt.setStringValue7(invTrans.getRem());
				
				rt.setNumberValue1(prodXML.getQty());
				rt.setNumberValue2(prodXML.getChg());
				rt.setNumberValue3(prodXML.getPID());
				rt.setNumberValue4(prodXML.getSID());
				if (prodXML.getFID() > 0)
					rt.setNumberValue5(prodXML.getFID());
				else {
					if (plpc != null && plpc.getFinishingMethod() != null)
						rt.setNumberValue5(plpc.getFinishingMethod().getID());
				}
				rt.setNumberValue6(prodXML.getTID());
				if (prodXML.getPrice() != 0)
					rt.setDoubleValue1(prodXML.getPrice());
				pdRouteTransaction.create(rt);
			} catch (ServerArchipelException ex){
				writeLogs("Error while Creating INVENTORY_TRANSACTION_INCREASE_WEARER_INVENTORY for wearer number "
						+invTrans.getWearerNr(), 3,ex);
				return false;	
			}
		}
		return true;
	}
	
	
	/**
	 * Returns the ReasonCode for the given code, or null if the code is empty
	 * or cannot be found.
	 */
	private ReasonCode getAdjustmentReason(String reasonCode) throws Exception {
		// Null, empty or blank codes give null without a lookup.
		if(reasonCode==null || reasonCode.trim().equals(""))
			return null;
		try{
			long idReasonCode = HelperService.getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", reasonCode);
			ReasonCode reason = new ReasonCode(idReasonCode);
			// Only ID and code are filled; the reason code record itself is not loaded.
			reason.setCode(reasonCode);
			return reason;
		} catch (ServerArchipelException ex){
			writeInLog("Reason code "+reasonCode+" "+"not found !", 3 );
			return null;
		}
	}

	
	
	/**
	 * Checks all the fields of the InvTransXML object in order to determine whether the transaction is allowed to be processed
	 * If customer has been changed will return FALSE.
	 * If wearernumber has been changed WILL return True
	 * */
	public boolean checkValidInvTrans(ProxyCallbackProgressListener proxyPL,InvTransXML invTrans, Customer cust, ArrayList allInvTrans){
		String msgError = "Error";
		try{
			// A DEFAULTWEARERNR of 0, the value left when the setting could not be read, is
			// treated as 1.
			if (defaultWearerNr == 0)
				defaultWearerNr =1;
			long wearerNr = -1;
			msgError = "Get a new wearer number when necessary for "+invTrans.getWearerNr()
			+" check for errors in server log !!";
			// Asks for the first free wearer number for the customer, passing the whole batch so
			// numbers claimed by other transactions in it are taken into account.
			wearerNr = pdWearer.getFirstFreeWearerPerCustomerNumber(cust.getID(),invTrans.getWearerNr(), defaultWearerNr, allInvTrans);
			// A different number is written back into invTrans, so createWearer uses it; for
			// example PDA number 15 replaced by 16 produces a priority-2 log line naming both
			// numbers.
			if (wearerNr != invTrans.getWearerNr()){
				msgError = "A new wearer number "+wearerNr+" was generated because the wearer from PDA "+invTrans.getWearerNr()+" already exists!";
				if(proxyPL!=null)
					proxyPL.setErrorMessage(msgError);
				writeInLog(msgError,2);
				invTrans.setWearerNr(wearerNr);
			}
		} catch (Exception ex){
			writeLogs(msgError,ex);
			return false;
		}
		// Each positive department, function or locker ID must belong to this customer: its
		// CUSTOMER_ID column is compared with the customer's ID. IDs of 0 or less are not checked.
		if (invTrans.getDeptID()>0){
			try{
				long custID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", invTrans.getDeptID());
				msgError = "Department ID "+invTrans.getDeptID()+" does not exist any longer for customer "+cust.getNumber();
				// trebuie determinat customer-ul..
				if (custID != cust.getID()){
					writeLogs(msgError,proxyPL);
					return false;
				}
			} catch (Exception ex){
				// A failed lookup, such as for a deleted department, also rejects the transaction.
				writeLogs(msgError,proxyPL,ex);
				return false;
			}
		}
		if (invTrans.getFuncID()>0){
			try{
				msgError = "Function ID "+invTrans.getFuncID()+" does not exist any longer for customer "+cust.getNumber();
				long custID = HelperService.getIDByCode("WEARERFUNCTION", 
						"WEARERFUNCTION_ID", "CUSTOMER_ID", invTrans.getFuncID());
				if (custID != cust.getID()){
					writeLogs(msgError,proxyPL);
					return false;
				}
			} catch (Exception ex){
				writeLogs(msgError,proxyPL,ex);
				return false;
			}                
		}
		if (invTrans.getLockID()>0){
			try{
				msgError = "Locker ID "+invTrans.getLockID()+" does not exist any longer for customer "+cust.getNumber();
				long custID = HelperService.getIDByCode("LOCKER", "LOCKER_ID", "CUSTOMER_ID", invTrans.getLockID());
				if (custID != cust.getID()){
					writeLogs(msgError,proxyPL);
					return false;
				}
			} catch (Exception ex){
				writeLogs(msgError,proxyPL,ex);
				return false;
			}
		} 
		return true;
	}
	
	
	/**
	 * Creates the locker record from the lock data, or marks the existing locker as occupied
	 */
	public boolean createLocker(ProxyCallbackProgressListener proxyPL, InvTransXML invTrans, Customer cust, Locker locker){

		String msgError = "";
		Wearer w=null;
		WearerEmployment we = null;
		// For an add-wearer transaction the PDA wearer ID may not exist; any failure just leaves w
		// null and the locker gets no employment.
		try	{
			w = checkIfExistsWearer(proxyPL, 
				invTrans.getWearerID(), invTrans);
		}catch (Exception e) {
			w = null;
		}
		// When a wearer and employment are found, the employment is loaded so the locker can point
		// to it; load errors are ignored and the employment is used as is.
		if (w!=null){
			we = getWearerEmpl(proxyPL, w, invTrans);
			if (we != null)
				try{
					pdWearerEmployment.load(we);
				}catch (ServerArchipelException ex) {
				}
		} 
		// A lock text creates a new locker for this customer with the bank, connected employment
		// and status 2, the status the ID branch writes as occupied.
		if (	invTrans.getLock()!=null && 
			!invTrans.getLock().equals("")) {
			try	{
				locker.setLocker(invTrans.getLock());
				locker.setLockerStatus((short) 2);
				locker.setConnectedWearerEmp(we);
				locker.setCustomer(cust);
				locker.setBank(invTrans.getBank());
				// the lock is created with the deliverypoint of the distributionPoint on the same department
				long dpID = pdDistributionPoint.getFirstDistributionPointOfDepartment(invTrans.getDeptID(),false);
				DistributionPoint dp = new DistributionPoint(dpID);
				pdDistributionPoint.load(dp);
				locker.setDeliveryPoint(dp.getDeliveryPoint());
				// Creation fails for example when such a locker already exists, which the message
				// suggests checking.
				pdLocker.create(locker);
			} catch (Exception ex) {
				msgError = "Error when create locker record(Lock/Bank: " + invTrans.getLock()+"/ "+
				invTrans.getBank()+" for wearer "+invTrans.getWearerNr()
				+"), please check if locker already exists.";
				writeLogs(msgError,proxyPL,ex);
				return false;
			}
		} else if (invTrans.getLockID() > 0){
			try	{
				msgError = "Error when load locker ID record "+invTrans.getLockID()+" for wearer "+invTrans.getWearerNr()+
				" : Please check, locker does not exits ";
				pdLocker.load(locker);
				locker.setLockerStatus((short) 2);
				locker.setConnectedWearerEmp(we);
				msgError = "Error when update locker record with status occupied  : locker/ bank  "
						+locker.getLocker()+"/ "+locker.getBank()+
						" for wearer "+invTrans.getWearerNr();
				pdLocker.store(locker);
			} catch (Exception e){
				if (msgError.equals(""))
					msgError =  e.getMessage();
				writeLogs(msgError,proxyPL,e);
				return false;			
			}
		}
		// True also when neither a lock text nor a lock ID is given.
		return true;
	}	
	
	/**
	 * Creates the wearer and its first employment from an add-wearer transaction and returns the
	 * employment, or null after logging when any step fails. The caller rolls back on null, so a
	 * wearer created before a failing employment step is discarded.
	 */
	public WearerEmployment createWearer(ProxyCallbackProgressListener proxyPL, 
			InvTransXML invTrans, Customer cust,Locker locker){
		String msgError = "";
		
		Wearer wearer = new Wearer();
       	wearer.setWearerNumber(invTrans.getWearerNr());
       	wearer.setCustomer(cust);
       	wearer.setFullName(invTrans.getFullName());
       	wearer.setFirstName(invTrans.getFirstName());
       	wearer.setEmblemName(invTrans.getEmblemName());
		// Search name is the full name cut to 20 characters.
		if (invTrans.getFullName().length() > 20)
			wearer.setSearchName(invTrans.getFullName().substring(0,20)); 
		else 
			wearer.setSearchName(invTrans.getFullName());	   	
       	wearer.setRemark(invTrans.getWearerRem());
		// Active from dateForUpdate and open-ended to the maximum date.
		wearer.setDateActive(dateForUpdate);
		wearer.setDateInactive(ABSUtil.getABSMaxDate());
		wearer.setDummyForPool(false);
       	wearer.setSex('M');
       	wearer.setCustomerEmployeeNumber(invTrans.getAdmin());
		wearer.setFlag(null);
		wearer.setFlagStartDate(null); 
		try	{
			pdWearer.create(wearer);
		} catch (Exception e) {
	        msgError = "Error when create wearer record "+invTrans.getWearerNr();
			writeLogs(msgError,proxyPL,e);
			return null;
		}
		WearerEmployment we = new WearerEmployment();
		we.fillDefaultValues();
		we.setWearer(wearer);
		// First employment, sequence number 1, which getWearerEmpl prefers later.
		we.setSequenceNumber((short)1);	
		long dpID = -1;
		DistributionPoint dp = null;
		try	{
			msgError = "Department ID "+invTrans.getDeptID()+"does not exists";
			// The department number is used only in the next message; a failed lookup reports the
			// department as missing.
			long deptNr = HelperService.getIDByCode(
					"DEPARTMENT", "DEPARTMENT_ID", "DEPARTMENTNUMBER", invTrans.getDeptID());			
			msgError = "First Distribution point record for wearer "+
				invTrans.getWearerNr()+" on department "+deptNr+" can not be found.";
			// The employment is attached to the department's first distribution point.
			dpID = pdDistributionPoint.getFirstDistributionPointOfDepartment(
					invTrans.getDeptID(),false);	
			dp = new DistributionPoint(dpID);
			pdDistributionPoint.load(dp);
			we.setDistributionPoint(dp);		
			// if the locker is set then the deliverypoint is not !!
			if ((invTrans.getBank() != null && !invTrans.getBank().equals("")) ||
				(invTrans.getLock() != null && !invTrans.getLock().equals("")) || 
				invTrans.getLockID() > 0) 
				we.setDeliveryPoint(null);
			else
				we.setDeliveryPoint(dp.getDeliveryPoint());			
		}catch(Exception e) {
			writeLogs(msgError,proxyPL,e);
			return null;
		}   			
		// A function ID of 0 or less leaves the employment without a function.
		we.setWearerFunction((invTrans.getFuncID() <=0)?null:new WearerFunction(invTrans.getFuncID()));	
		we.setFlagStartDate(null);
		// May be null when the transaction has no locker.
		we.setLocker(locker);
		try	{
			msgError = "Error when create wearer employment record for wearer "+invTrans.getWearerNr()
						+" :please check if wearer employment already exists.";
			pdWearerEmployment.create(we);
		} catch(Exception e) {
			writeLogs(msgError,proxyPL,e);
			return null;
		}
		return(we); 
	}

    /**
     * Check if product, size definition, finishing meth are still valid
     * @param pID product ID
     * @param sID size definition ID
     * @param fID finishing method ID
     * @param tID emblem template ID
     * @return true if everything is valid
     */
    public boolean existsProdSize(ProxyCallbackProgressListener proxyPL, long pID, long sID, long fID, long tID, Customer cust){

        String msgError = "Error";

        // Each positive ID is checked by looking it up by itself in its table; a different result
        // or an exception means it no longer exists. IDs of 0 or less are not checked.
        if(pID>0){
           try{
               msgError = "Product " + pID + " does not exist any longer!";
               long prodID = HelperService.getIDByCode("PRODUCT","PRODUCT_ID","PRODUCT_ID",pID);
               if(prodID != pID){
                    // The product message goes to the listener and the log directly, the same
                    // outcome as writeLogs.
                    if(proxyPL!=null) proxyPL.setErrorMessage(msgError);
                    writeInLog(msgError, 3);
                    return false;
               }
           }catch(Exception ex){
               writeLogs(msgError, proxyPL, ex);
               return false;                     
           }
        }

        if(sID>0){
           try{
               msgError = "Size " + sID + " does not exist any longer!";
               long sizeID = HelperService.getIDByCode("SIZEDEFINITION","SIZEDEFINITION_ID","SIZEDEFINITION_ID",sID);
               if(sizeID != sID){
                    writeLogs(msgError, proxyPL);
                    return false;
               }
           }catch(Exception ex){
               writeLogs(msgError, proxyPL, ex);
               return false;
           }
        }


        if(fID>0){
           try{
               msgError = "Fin method " + fID + " does not exist any longer!";
               long finID = HelperService.getIDByCode("FINISHINGMETHOD", "FINISHINGMETHOD_ID","FINISHINGMETHOD_ID",fID);
               if(finID != fID){
                    writeLogs(msgError, proxyPL);
                    return false;
               }
           }catch(Exception ex){
               writeLogs(msgError, 3, ex);
               return false;
           }
        }

        if(tID>0){
           try{
               msgError = "Emblem template " + tID + " does not exist any longer for customer "+ cust.getNumber();
               // For the template only a failing lookup counts as missing; the returned value is
               // not compared with the customer.
               HelperService.getIDByCode("EMBLEMTEMPLATE", "EMBLEMTEMPLATE_ID","CUSTOMER_ID",tID);
           }catch(Exception ex){
               writeLogs(msgError, 3, ex);
               return false;
           }
        }

        return true;
    }


    /**
     * Reports each product line of the transaction with its product and size codes. Code 1 lines
     * are skipped, so an add-wearer transaction always gives true. Returns false when a code
     * lookup throws.
     */
    public boolean getTransInvDetail(ProxyCallbackProgressListener proxyPL, InvTransXML invTrans, Wearer w){
        ArrayList invList = invTrans.getInventories();
        Iterator itProds = invList.iterator();

        String msg = "";
        InvProdXML prodXML;
        while (itProds.hasNext()) {
            prodXML = (InvProdXML) itProds.next();

            // transactions with code 1 are not reported per product
            if(invTrans.getCode() == 1 ) continue;

            msg = "Product does not exists";
            try {
                String prodCode = getCodeValue("PRODUCT","PRODUCT_ID", prodXML.getPID());
                msg = "Size definition "+" does not exists";
                String sizeCode = getCodeValue("SIZEDEFINITION","SIZEDEFINITION_ID", prodXML.getSID());
                
                // getTransactionCode ends its text with a space, so the line reads for example
                // "Transaction : Add Product for wearer 12 product ... size ...".
                if(proxyPL!=null) proxyPL.setMessage(getTransactionCode(invTrans.getCode()) + "for wearer "+w.getWearerNumber()+" product "+prodCode
                                    +" size " + sizeCode);
                if (debugLevel > 1)  writeMsgInLog(getTransactionCode(invTrans.getCode()) + "for wearer "+w.getWearerNumber()+" product "
                                    +prodCode+" size " + sizeCode);
            } catch (Exception e) {
                if(proxyPL!=null) proxyPL.setMessage(getTransactionCode(invTrans.getCode()));
                writeInLog(getTransactionCode(invTrans.getCode()), 3);
                writeLogs(msg, 3, e);
                return false;
            }
        }

        return true;
    }

    /**
     * Creates wearer inventories per wearer based on given inventory transaction
     * @param invTrans Wearer inventory transaction
     * @return true if wearer inv. insert successful otherwise false
     */
    public boolean createWearerInv(ProxyCallbackProgressListener proxyPL, InvTransXML invTrans, Customer cust, WearerEmployment we, Date routeDate){
        ArrayList invList = invTrans.getInventories();
        ArrayList wearerInventories = new ArrayList();
        WearerInventory updateWearerInventory = null;
        boolean wiFound = false;
        Iterator itProds = invList.iterator();

        InvProdXML prodXML;
        while (itProds.hasNext()) {
            // Reset per product line so a match found for one line is not reused for the next.
            updateWearerInventory = null;
            wiFound = false;
            prodXML = (InvProdXML) itProds.next();

            // for transaction code 1 check that product, size, finishing method and template still exist
            if(invTrans.getCode() == 1 )
                if(!existsProdSize(proxyPL, prodXML.getPID(), prodXML.getSID(),prodXML.getFID(),prodXML.getTID(),cust)){
                    return false;
                }

            // for other codes check the product size combination of the wearer
            // for operation Add Product look up the existing inventory lines of the wearer
            if(invTrans.getCode()!=1)
            if(invTrans.getCode() != 3 &&
                !checkIfProdSizeExistsPerWearer(proxyPL,invTrans.getWearerID(),prodXML.getPID(), prodXML.getSID(), 
                    prodXML.getFID(), prodXML.getTID(),we,cust)){
                // Reached only for codes other than 1 and 3 when the per-wearer check fails; codes
                // of 4 and above end the transaction with false.
                if(invTrans.getCode() >=3  ){
                    return false;
                }
            }else{
                // Add product looks for existing lines of the same product, size and finishing
                // method to reuse instead of adding a duplicate.
                if(invTrans.getCode() == 3 ){
                    ArrayList listWI =  getProductSizePerWearer(proxyPL,invTrans.getWearerID(),prodXML.getPID(), prodXML.getSID(),
                            prodXML.getFID(),prodXML.getTID(), we,cust);

                    try {
                        if(listWI != null && listWI.size()!=0){
                            wiFound = true;
                            for (Iterator it = listWI.iterator();it.hasNext();) {
                                WearerInventory wi = (WearerInventory) it.next();

                                // ended inventory line without garments in circulation is deleted
                                if(wi.getDateInActive().compareTo(currentDate) <= 0){
                                    if(wi.getCircInventory() ==0){
                                        pdWearerInventory.deleteWearerInventory(wi.getID());
                                        // After deleting the line, wiFound is cleared so a new
                                        // line is created below.
                                        wiFound = false;
                                    }else{
                                        // An ended line with garments still in circulation, ending
                                        // no later than the maximum date and without a work order
                                        // line, becomes the line to overwrite.
                                        if(wi.getDateInActive().compareTo(ABSUtil.getABSMaxDate())<=0 &&
                                        !pdWorkOrder.existsWorkOrderLine(wi))
                                            updateWearerInventory = wi;                                                                               
                                    }
                                    // Ended lines are not examined by the active-line rule below.
                                    continue;
                                }

                                // An active line qualifies by the same rule; when several qualify,
                                // the last one in the list is overwritten.
                                if(wi.getDateInActive().compareTo(ABSUtil.getABSMaxDate())<=0 &&
                                  !pdWorkOrder.existsWorkOrderLine(wi))
                                    updateWearerInventory = wi;
                            }
                        }
                     } catch (Exception ex) {
                         // A failure during this search is only logged, and the loop continues
                         // with whatever found state it left.
                         ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
                     }
                }
            }

            // New line built from the PDA data; it is either created or written over the
            // qualifying old line.
            WearerInventory wi = new WearerInventory();
            wi.fillDefaultValues();
            wi.setWearerEmployment(we);
            wi.setProduct(new Product(prodXML.getPID()));
            wi.setSizeDefinition(new SizeDefinition(prodXML.getSID()));
            String prodCode = "",sizeCode = "",finMethodCode = "",msgError = "";
            try {
                msgError = "Product does not exists";
                 // Codes feed the error messages; a failed lookup ends the transaction.
                 prodCode = getCodeValue("PRODUCT","PRODUCT_ID", prodXML.getPID());
                 msgError = "Size definition does not exists";
                 sizeCode = getCodeValue("SIZEDEFINITION","SIZEDEFINITION_ID", prodXML.getSID());
            } catch (Exception e) {
                writeLogs(msgError, 3, e);
                return false;
            }

            long idFM = prodXML.getFID();

            // determine default finishing method for prod/ size combination if not given
            if(idFM == 0){
                try {
                    // With no finishing method from the PDA, the first finishing method of the
                    // customer's product list entry for product and size is used.
                    ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCWithFirstFinishingMethod(cust.getID(), prodXML.getPID(), prodXML.getSID());
                    if (plpc.getFinishingMethod()!=null) idFM = plpc.getFinishingMethod().getID();
                } catch (Exception e) {
                     msgError = "Error when determine first finishing method for customer "+cust.getNumber() + " product "+
                     prodCode + " size "+sizeCode;
                     writeLogs(msgError,  3, e);
                     return false;
                }
            }

            // Still no finishing method means the line cannot be created; the transaction ends
            // with false.
            if(idFM>0){
                wi.setFinishingMethod(new FinishingMethod(idFM));
                try {
                    msgError = "Finishing method ID "+ idFM+"does not exists";
                    finMethodCode = getCodeValue("FINISHINGMETHOD","FINISHINGMETHOD_ID", idFM);                    
                }
                catch(Exception e) {
                    writeLogs(msgError, 3, e);
                    return false;
                }
            }
            else {
                msgError = "No finishing method for customer " + cust.getNumber() + " product " + prodCode + " size " + sizeCode + ".";
                if(proxyPL!=null) proxyPL.setErrorMessage(msgError);
                writeInLog(msgError, 3);
                return false;
            }

            // The emblem template is set only when the PDA gave one.
            if(prodXML.getTID()>0){
                wi.setEmblemTemplate(new EmblemTemplate(prodXML.getTID()));
            }

            wi.setMaxInventory(prodXML.getQty());
            wi.setChangesPerWeek(prodXML.getChg());

            // Active from dateForUpdate, open-ended to the maximum date, marked as personalized.
            wi.setDateActive(dateForUpdate);
            wi.setDateInActive(ABSUtil.getABSMaxDate());
            wi.setPersonalizedGarment(true);
            
            try {
                // When a line was found, the new values are stored under the old line's ID and
                // timestamp; when none qualified for overwriting, nothing is written for this
                // product.
                if(wiFound){
                    if(updateWearerInventory!=null){
                        wi.setID(updateWearerInventory.getID());
                        wi.setTimestamp(updateWearerInventory.getTimestamp());
                        pdWearerInventory.store(wi);
                    }

                }else pdWearerInventory.create(wi);
                
                // Commits each line on its own, so lines committed before a later failure stay
                // even though the caller rolls back.
                Transaction.commit();
            }
            catch (Exception e) {
               msgError = "Error importing wearer inventory for wearer "+we.getWearer().getWearerNumber()
               +" product "+prodCode + " size "+sizeCode+" finishing method "+ finMethodCode
                       +". Inventory line already exists!";
               writeLogs(msgError, 3, e);
               return false;
            }

            // A non-zero price adds a price record from dateForUpdate, also committed at once.
            if(prodXML.getPrice()!=0){
                // Add a price for the inventory
                WearerInvPrice wiPrice = new WearerInvPrice();
                wiPrice.setWearerInventory(wi);
                wiPrice.setPrice(prodXML.getPrice());
                wiPrice.setStartDate(dateForUpdate);
                try {
                    pdWearerInvPrice.create(wiPrice);
                    Transaction.commit();
                } catch (Exception e) {
                    msgError = "Error importing wearer inventory price record for wearer : "+we.getWearer().getWearerNumber()
                            +". Please check if already exists a price created for the same product "+
                            prodCode + " size "+sizeCode+" and startdate " + new Date(routeDate.getTime());
                    writeLogs(msgError, 3, e);
                    return false;
                }
            }
            // Collected for generateWorkOrderImportPDA, which may limit the order to these lines.
            wearerInventories.add(wi);
        }

         try {
            String msgError = "Error when create work order for wearer " + we.getWearer().getWearerNumber() + ".";
            //generate workorder
            final long woID = generateWorkOrderImportPDA(routeDate,invTrans,cust, we, wearerInventories);
            if (woID>-1){
                msgError = "\t\tWork order " + woID + " is created for wearer " + we.getWearer().getWearerNumber() + ".";
                if (null!= proxyPL)  proxyPL.setMessage(msgError);
                else writeInLog(msgError, 1);
                Transaction.commit();
            }
            else {
                msgError = "No Work Order it is created for wearer " + we.getWearer().getWearerNumber() + ".";
                if (null!= proxyPL)  proxyPL.setErrorMessage(msgError);
                writeInLog(msgError, 1);
                return false;                
            }
        } catch (Exception e) {
                writeLogs("Error", 3, e);
                return false;
        }
        return true;
    }




    /**
     * Generates work order from import from pocket PC
     * @param dateRoute date route
     * @param invTrans Inventory transaction
     * @param cust Customer
     * @return Work order number
     */
    public long generateWorkOrderImportPDA(Date dateRoute, InvTransXML invTrans, Customer cust, WearerEmployment we, ArrayList wearerInventories){
        OrderPriority orderPriority = null;
        try {
            // The transaction's reason code must resolve, otherwise the catch below returns -1.
            long idReason = HelperService.getIDByCode("REASONCODE","CODE","REASONCODE_ID",invTrans.getReasonCode());

            // A fresh options object with functions off is attached first, so loadInfo has an
            // object to fill; when the customer has no stored options, these defaults remain.
            CustomerInternetOptions cio = new CustomerInternetOptions();
            cio.setID(cust.getID());
            cio.setGarmentsUseFunctions(false);
            cust.setCustomerInternetOptions(cio);
            
            // Default work order priority; when none exists, a priority carrying only the type
            // value is used.
            orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, false);
            if (orderPriority == null ){
                orderPriority =
                    new OrderPriority(OrderPriority.OrderType.WORKORDER.getValue());
                }
            
            try {
                pdCustomerInternetOptions.loadInfo(cust.getCustomerInternetOptions(), false);
            }
            catch (NoDataFoundException e) {
                //no customer internet option found, ignore
            }

            WorkOrderGenerator workOrderGenerator =
                Main.getBean(WorkOrderGenerator.class);

            
            // Default requested date is the route date itself, kept if no next delivery date can
            // be found.
            Date requestedDate = new Date(dateRoute.getTime());          
            try {
                // Otherwise the requested date is the next delivery date with a route stop from
                // the day after the route on, for the employment's delivery point.
                long dpID = pdWearer.getDeliveryPointOfEmployment(we.getWearer().getID(),we.getSequenceNumber());
                requestedDate =
                        contractService.getNextDeliveryDateWithRouteStop(ABSUtil.getDatePlusDays(dateRoute, 1),
                                                                    we.getWearer().getCustomer().getID(),
                                                                    -1L,
                                                                    2,
                                                                    true, dpID);
            } catch (Exception ex) {
                //no next delivery date found, the route date is kept
                writeInLog(ex.getMessage(),  3);
            }

            // With WEARERINVENTORYSELECTION 1 only the given lines are ordered; otherwise null is
            // passed and the generator decides.
            WorkOrderGenerationResult workOrderGenerationResult =
                    workOrderGenerator.generateWorkOrderFromWEBOnTrans(false,
                                                                       we.getID(),
                                                                       idReason,
                                                                       requestedDate,
                                                                       invTrans.getRef(),
                                                                       invTrans.getRem(),
                                                                       settingSwingSuitDelivery,
                                                                       cust.getCustomerInternetOptions().isGarmentsUseFunctions(),
                                                                       null,
                                                                       false,
                                                                       false,
                                                                       4,
                                                                       false,
                                                                       orderPriority.getID(),
                                                                       wearerInventorySelection == 1 ?
                                                                       wearerInventories : null, this);
            List<WorkOrder> workOrderList = workOrderGenerationResult.getWorkOrderList();
            // A null or empty result gives -1; otherwise the number of the first work order, even
            // if more were generated.
            if (workOrderList == null || workOrderList.isEmpty()) return -1;
            return workOrderList.get(0).getWorkOrderNumber();

        } catch (Exception e) {
            writeInLog(e.getMessage(), 3);
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
        return -1;
    }


   /**
    * Quit wearer procedure
    * @param invTrans inventory transaction
    * @param cust customer
    * @return true if the procedure succeeded, otherwise false
    */
    public boolean quitWearer(ProxyCallbackProgressListener proxyPL, InvTransXML invTrans, Customer cust, Date routeDate){
        String msgError = "";
        try {
            // Looks the wearer ID up by itself; a different result means the wearer row is gone.
            long idW = HelperService.getIDByCode("WEARER","WEARER_ID","WEARER_ID",invTrans.getWearerID());
            if(idW != invTrans.getWearerID()){
                writeMsgInLog("\t\tTransaction : Quit Wearer", proxyPL);
                msgError = "Wearer does not exists anymore.";
                writeLogs(msgError, proxyPL);
                return false;
            }

            Wearer w = new Wearer(idW);
            try{
                pdWearer.load(w);
                writeMsgInLog("\t\tTransaction : Quit Wearer " + w.getWearerNumber() + " "+w.getFullName(), proxyPL);
            }catch(Exception ex){
                msgError = "Error when load wearer information : ";
                writeLogs(msgError, proxyPL, ex);
                return false;
            }

            // A route date before the wearer's start refuses the quit.
            if(routeDate.compareTo(w.getDateActive()) < 0){
                msgError = "Route date is smaller than start date of wearer  " + w.getWearerNumber() + ", wearer can not be quit ";
                writeLogs(msgError,proxyPL);
                return false;
            }

             // Set date Inactive
            w.setChangeDateInactive(true);
            // The wearer ends at dateForUpdate.
            w.setDateInactive(dateForUpdate);

            // Release the lockers of the wearer employments
            ArrayList wearerEmplList  = w.getWearerEmployments();
            Iterator it = wearerEmplList.iterator();
            int i = 0;
            while (it.hasNext()){
            	WearerEmployment we = (WearerEmployment) it.next();
                // Employments with a locker get the locker's delivery point instead and lose the
                // locker; if the locker has none, the distribution point's delivery point is used.
                if(we.getLocker()!=null){
                    we.setDeliveryPoint(we.getLocker().getDeliveryPoint());
                    we.setLocker(null);
                    // Sets the employment's db flag to 'U' and links it back to the wearer before
                    // the save below.
                    we.setDbFlag('U');
                    we.setWearer(w);
                    if(we.getDeliveryPoint() == null ){
                        we.setDeliveryPoint(we.getDistributionPoint().getDeliveryPoint());
                    }
                }
            }

            try {
                msgError = "Error on procedure for quit wearer: update wearer/ release lockers " +String.valueOf(w.getWearerNumber()) + ", wearer can not be quit";
                // Saves the wearer and its employments in one call; success returns true at once.
                garmentService.updateWearerAndLockerOnTrans(w,false,true,true,true,true);
                return true;
            } catch (Exception e) {
                writeLogs(msgError, proxyPL, e);
                return false;
            }
        } catch (Exception e) {
            // Any earlier unexpected failure is reported as a missing wearer.
            msgError = "Wearer does not exists anymore. " ;
            writeLogs(msgError, proxyPL, e);
            return false;
        }
    }


    /**
     * Get transaction code
     * @param itrans inventory transaction code
     * @return String transaction code
     */
    public String getTransactionCode(int itrans){
        String code = "";
        switch(itrans){
            case 2:{
               code = "\t\tTransaction : Quit Wearer ";
            };break;
            case 3:{
               code = "\t\tTransaction : Add Product ";
            };break;
            case 4:{
               code = "\t\tTransaction : Quit Product ";
            };break;
            case 5:{
               code = "\t\tTransaction : Exchange Product ";
            };break;
            case 6:{
               code = "\t\tTransaction : Decrease Quantity ";
            };break;
            case 7:{
               code = "\t\tTransaction : Increase Quantity ";
            };break;
        }        
        return code;
    }

    /**
     * Check if wearer ID from invTrans exists
     * @param wID wearer ID
     * @param invTrans inventory Transaction
     * @return the loaded wearer, or null if it does not exist
     */
    public Wearer checkIfExistsWearer(ProxyCallbackProgressListener proxyPL, long wID, InvTransXML invTrans){
        Wearer w = null;
        try {
            // The ID is looked up by itself; a mismatch means the wearer is gone, and null is
            // returned after messages.
            long idW = HelperService.getIDByCode("WEARER","WEARER_ID","WEARER_ID",wID);
            if(idW != wID){
                if(proxyPL!=null) proxyPL.setMessage(getTransactionCode(invTrans.getCode()));
                else if (debugLevel > 1)  writeInLog(getTransactionCode(invTrans.getCode()), 3);
                String msgError = "Wearer does not exists anymore.";
                if(proxyPL!=null) proxyPL.setErrorMessage(msgError);
                writeInLog(msgError, 3);
                return null;
            }
            w = new Wearer(idW);

            // A load failure also gives null; this method never throws to its caller.
            try{
                pdWearer.load(w);                
            }catch(Exception ex){
                if(proxyPL!=null) proxyPL.setMessage(getTransactionCode(invTrans.getCode()));
                writeInLog(getTransactionCode(invTrans.getCode()), 3);
                String msgError = "Error when load wearer ";
                writeLogs(msgError, proxyPL, ex);
                return null;
            }
            return w;
        } catch (Exception e) {
            if(proxyPL!=null) proxyPL.setMessage(getTransactionCode(invTrans.getCode()));
            String msgError = "Wearer does not exists anymore.";
            writeLogs(msgError, proxyPL, e);
            return null;
        }
    }

    /**
     * Picks the employment with sequence number 1, or the last one when none has that number, and
     * links it back to the wearer. Returns null, after messages, when the wearer has no
     * employments or reading them fails.
     */
    public WearerEmployment getWearerEmpl(ProxyCallbackProgressListener proxyPL, Wearer w, InvTransXML invTrans){
        String msgError= "Error when get wearer employment for wearer : ";
        msgError = msgError.concat(String.valueOf(w.getWearerNumber()));
        WearerEmployment we = null;
        try{              
           ArrayList weList = w.getWearerEmployments();
           if (weList != null && weList.size() > 0){
               // stop at the employment with sequence number 1, otherwise keep the last one
               Iterator itWE = weList.iterator();
                while(itWE.hasNext()){
                    we = (WearerEmployment)itWE.next();
                    // Each visited employment gets the wearer set, including those passed over.
                    we.setWearer(w);
                    if (we.getSequenceNumber() == 1){
                        break;
                    }                   
                }
            }
           if (we != null){
                return we;
           }

           if (proxyPL!= null){
               proxyPL.setMessage(getTransactionCode(invTrans.getCode())); 
           }
           msgError = "There are no wearer employments for this wearer ";
           msgError = msgError.concat(String.valueOf(w.getWearerNumber()));
           if (proxyPL != null){
                proxyPL.setErrorMessage(msgError);    
           }
           writeInLog(msgError,3); 
           return null;
        }catch (Exception ex){                
                if (proxyPL != null){  
                    proxyPL.setMessage(getTransactionCode(invTrans.getCode()));                    
                    proxyPL.setErrorMessage(ex.getMessage());                    
                }
                writeLogs(getTransactionCode(invTrans.getCode()),ex);
                return null;
        }
       
    }
    
    /**
     * Reads the CODE column of the row whose idStr column equals idValue. Any lookup failure is
     * rethrown as ExhaustedResultSetException; a null or empty code returns the column name
     * instead, so product 55 without a code yields "PRODUCT_ID". An empty idStr is returned as is.
     */
    private String getCodeValue(String tableName, String idStr, long idValue)throws ServerArchipelException{
        if (idStr != null && !idStr.equals("")){

            String rtn = "";
            String[] codeFld = new String[1];
            codeFld[0] = idStr;
            Long[] codeVal = new Long[1];
            codeVal[0] = idValue;
            String fldName = "CODE";
            try{
                rtn = (String)HelperService.getObjectByCode(tableName, fldName, 1, codeFld, codeVal);
            }catch (Exception ex){
                rtn = "";
                throw new ExhaustedResultSetException("No data found !");
            }
            if (rtn == null || rtn.equals("")){
                    rtn = idStr;
            }
            return rtn;
        }
        
        return idStr;
        
    }
    
    /**
     * Returns the employment's inventory lines for product, size and, when positive, finishing
     * method, or null when none exist or a lookup fails. The parameter order is product, finishing
     * method, size, unlike the other lookups.
     */
    public ArrayList getWearerInvForProdSizePerWearer(ProxyCallbackProgressListener proxyPL,long wID, long pID, long fID, long sID, Wearer w, WearerEmployment we){        
        String msgError = "";
        ArrayList listWI =new ArrayList();    
        try{           
            msgError = "Product does not exists";
            String prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", pID);            
            msgError = "Size definition does not exists";            
            String sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", sID);
            String finMethodCode ="";
            if (fID > 0){
                msgError = "Finishing mothod does not exists";            
                finMethodCode = getCodeValue("FINISHINGMETHOD", "FINISHINGMETHOD_ID", fID);
            } 
            SelectionCriteria sc = new SelectionCriteria();
            // The emblem template is not part of this search.
            sc.addCondition("product", 1, Long.valueOf(pID), 9);
            sc.addCondition("sizeDefinition", 1, Long.valueOf(sID), 9);
            if (fID > 0){
                sc.addCondition("finishingMethod", 1, Long.valueOf(fID), 9);
            }
            sc.addCondition("weareremployment_id", 1, Long.valueOf(we.getID()), 9);         
            msgError = "Error when get the product ";
            msgError = msgError.concat(prodCode);
            msgError = msgError.concat(" size ");
            msgError = msgError.concat(sizeCode);
            if (fID >0){
                msgError = msgError.concat(" finishing method ");
                msgError = msgError.concat(finMethodCode);
            }
            msgError = msgError.concat(" for this wearer ");
            msgError = msgError.concat(String.valueOf(w.getWearerNumber()));
            // An empty result is treated like no result.
            listWI = pdWearerInventory.getCollection(sc);
            if (listWI != null && listWI.size() != 0){                        
                return listWI;
            } 
            if (proxyPL!= null){
                   String errorMsg =  "Product ";
                   errorMsg = errorMsg.concat(prodCode);
                   errorMsg = errorMsg.concat(" size  ");
                   errorMsg = errorMsg.concat(sizeCode);
                   if (fID >0){
                       errorMsg = errorMsg.concat(" finishing method ");
                       errorMsg = errorMsg.concat(finMethodCode);
                   }
                   errorMsg = errorMsg.concat(" does not exist for this wearer ");
                   errorMsg = errorMsg.concat(String.valueOf(w.getWearerNumber()));
                   proxyPL.setErrorMessage(errorMsg);   
             }
             String errorMsg =  "Product ";
                errorMsg = errorMsg.concat(prodCode);
                errorMsg = errorMsg.concat(" size  ");
                errorMsg = errorMsg.concat(sizeCode);
                if (fID >0){
                    errorMsg = errorMsg.concat(" finishing method ");
                    errorMsg = errorMsg.concat(finMethodCode);
                }
                errorMsg = errorMsg.concat(" does not exist for this wearer ");
                errorMsg = errorMsg.concat(String.valueOf(w.getWearerNumber())); 
             writeErrInLog(errorMsg, proxyPL);     
             return null;                      
        }catch (ProcessCancelledException | ServerArchipelException ex){
            // Code lookup or search failures report the last msgError set.
            if (proxyPL != null){                  
                proxyPL.setErrorMessage(msgError);
            }
            writeInLog(msgError,3);
            ExceptionHandlerServer.handleWithLogOnly(ex,"Error"); 
            return null;
        } 
    }
    
    /**
     * Returns true only when product, size, finishing method and template are valid and the
     * employment has no line with that combination yet; false when the combination is invalid,
     * already present, or a lookup fails.
     */
    public boolean checkIfProdSizeExistsPerWearer(ProxyCallbackProgressListener proxyPL,long wID, long pID, long sID, long fID,long tID, WearerEmployment we, Customer cust){        
        
        try{           
            boolean bOkProdSize = existsProdSize(proxyPL, pID, sID, fID, tID, cust);
            if (bOkProdSize == false){
                return false;
            }
            String msgError = "Product does not exists";
            String prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", pID);
            
            msgError = "Size definition does not exists";            
            String sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", sID);
            
            msgError = "Fin method does not exists";
            String finCode = "";
            if (fID > 0){
                 finCode = getCodeValue("FINISHINGMETHOD", "FINISHINGMETHOD_ID", fID);
            }
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("product", 1, Long.valueOf(pID), 9);
            sc.addCondition("sizeDefinition", 1, Long.valueOf(sID), 9);
            if (fID > 0){
                sc.addCondition("finishingMethod", 1, Long.valueOf(fID), 9);
            }
            // Unlike the other searches, the emblem template is part of the criteria when
            // positive.
            if (tID > 0){
                sc.addCondition("emblemTemplate", 1, Long.valueOf(tID), 9);
            }
            sc.addCondition("weareremployment_id", 1, Long.valueOf(we.getID()), 9);                
            ArrayList listWI = pdWearerInventory.getCollection(sc);            
            // No matching line means the combination can be added.
            if (listWI == null || listWI.size() == 0){
                return true;
            }            
            String errorMsg =  "Product ";
               errorMsg = errorMsg.concat(prodCode);
               errorMsg = errorMsg.concat(" size ");
               errorMsg = errorMsg.concat(sizeCode);
               errorMsg = errorMsg.concat(" fin method ");
               errorMsg = errorMsg.concat(finCode);
               errorMsg = errorMsg.concat(" already exist for this wearer ");
               errorMsg = errorMsg.concat(String.valueOf(we.getWearer().getWearerNumber()));                
            writeErrInLog(errorMsg, proxyPL);
            return false;
        }catch (Exception ex){
            if (proxyPL != null){                  
                proxyPL.setErrorMessage(ex.getMessage());
            }
            writeInLog(ex.getMessage(),3);
            ExceptionHandlerServer.handleWithLogOnly(ex,"Error");
            return false;
        }
    }
    
    /**
     * Validates the combination and returns the employment's lines for product, size and, when
     * positive, finishing method, ignoring the template. Returns null when validation or the
     * search fails; an empty list means no match.
     */
    public ArrayList getProductSizePerWearer(ProxyCallbackProgressListener proxyPL,long wID, long pID, long sID, long fID,long tID, WearerEmployment we, Customer cust){        
        
        try{           
            boolean bOkProdSize = existsProdSize(proxyPL, pID, sID, fID, tID, cust);
            if (bOkProdSize == false){
                return null;
            }
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("product", 1, Long.valueOf(pID), 9);
            sc.addCondition("sizeDefinition", 1, Long.valueOf(sID), 9);
            if (fID > 0){
                sc.addCondition("finishingMethod", 1, Long.valueOf(fID), 9);
            }            
            sc.addCondition("weareremployment_id", 1, Long.valueOf(we.getID()), 9);                
            ArrayList listWI = pdWearerInventory.getCollection(sc);         
            return listWI;          
        }catch (Exception ex){
            if (proxyPL != null){                  
                proxyPL.setErrorMessage(ex.getMessage());
            }
            writeInLog(ex.getMessage(),3);
            ExceptionHandlerServer.handleWithLogOnly(ex,"Error");
            return null;
        }
    }
    
    /**
     * Adds product lines to an existing wearer: finds the wearer and its employment, reports the
     * lines, then createWearerInv creates or reuses lines and orders a work order. Any failure
     * gives false.
     */
    public boolean addProduct(ProxyCallbackProgressListener proxyPL,InvTransXML invTrans, Customer cust, Date routeDate){    
        try{
            Wearer w = null;                  
            try{
                String msgError = "Error when check if wearer is valid !";  
                w = checkIfExistsWearer(proxyPL, invTrans.getWearerID(),invTrans);
                if (w == null){
                    return false;
                }
            }catch (Exception e){     
                writeLogs("\t\tTransaction : Add Product",proxyPL);
                writeLogs("Error : " + e.getMessage(),proxyPL,e);
                return false;
         }
            String msgError = "Error when determine wearer employment!";                      
            WearerEmployment we = getWearerEmpl(proxyPL, w, invTrans);
            if (we != null)
            {
               msgError = "Error importing wearer inventory!";
               // Loads the employment, then sets the wearer again so the loaded object points to
               // the wearer found above.
               pdWearerEmployment.load(we);
               we.setWearer(w);
               // Only reports; its result does not stop the add.
               getTransInvDetail(proxyPL,invTrans,w);
               if (createWearerInv(proxyPL,invTrans,cust,we,routeDate) == true){          
                    return true;
               }
            }     
        return false;
      }catch (Exception e){  
          if (proxyPL != null){                  
                proxyPL.setErrorMessage("Error : " + e.getMessage());
          }
          writeInLog("Error : " + e.getMessage(),3);
          ExceptionHandlerServer.handleWithLogOnly(e,"Error");
          return false;
      }
    }
    
    /**
     * Ends the wearer's inventory lines for the first product line of the transaction; later
     * product lines are not read and an empty list gives true. Each matching line ends at
     * dateForUpdate with maximum 0 and all circulating garments marked to be returned, and those
     * garments get an automatic flag.
     */
    public boolean quitProduct(ProxyCallbackProgressListener proxyPL,InvTransXML invTrans, Customer cust, Date routeDate){
        String msgError = "";
        try{
            Wearer w = null;            
            w = checkIfExistsWearer(proxyPL, invTrans.getWearerID(),invTrans);
            if (w == null){
                return false;
            }
            getTransInvDetail(proxyPL, invTrans, w);    
                      
            ArrayList invList = invTrans.getInventories();
            Iterator itProds = invList.iterator();
            if (itProds.hasNext()){           
                InvProdXML prodXML = (InvProdXML)itProds.next();                
                WearerEmployment we = null;                          
                // Check if product and size combination exists                    
                if (existsProdSize(proxyPL, prodXML.getPID(),prodXML.getSID(),prodXML.getFID(), prodXML.getTID(), cust) == false){
                    return false;
                }         
                // get wearer employment
                we = getWearerEmpl(proxyPL, w, invTrans);
                if (we == null){
                    return false;
                }               
                msgError = "Product does not exists when try to quit a wearer inventory record";
                String prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", prodXML.getPID());
                msgError = "Size definition does not exists when try to quit a wearer inventory record";
                String sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", prodXML.getSID());
                // Argument order is product, finishing method, size, as that method expects.
                ArrayList listWI = getWearerInvForProdSizePerWearer(proxyPL, invTrans.getWearerID(), prodXML.getPID(), prodXML.getFID(), prodXML.getSID(),w,we);
                if (listWI == null){
                    return false;
                }  
                Iterator itWearerInv = listWI.iterator();
                while(itWearerInv.hasNext()){
                    WearerInventory wInv = (WearerInventory)itWearerInv.next();
                    // A route date before the line's start refuses the whole quit; lines already
                    // stored stay in the open transaction for the caller's rollback.
                    if(routeDate.compareTo(wInv.getDateActive()) < 0){
                        msgError = "Route date is smaller than start date of wearer inventory of wearer ";
                        msgError = msgError.concat(String.valueOf(w.getWearerNumber()));
                        msgError = msgError.concat(" this product ");
                        msgError = msgError.concat(prodCode);
                        msgError = msgError.concat(" size ");
                        msgError = msgError.concat(sizeCode);
                        msgError = msgError.concat("  can not be quit on this date");
                        if (proxyPL != null){
                            proxyPL.setErrorMessage(msgError);
                        }
                        writeInLog(msgError,3);
                        return false;
                    }
                    wInv.setDateInActive(dateForUpdate);
                    // Every garment still in circulation has to come back, since the maximum drops
                    // to 0.
                    wInv.setQtyToBeReturnedDecreaseMax(wInv.getCircInventory());
                    wInv.setMaxInventory(0);
                    try{
                        msgError = "Error when update wearer inventory for quit. ";
                        pdWearerInventory.store(wInv);

                        msgError = "Error when update with flag for quit wearer all garments in circulation.";
                        // Automatic flag 24 for the current plant, or plant -1 when the session
                        // has no business unit or plant; when no flag is returned, garments are
                        // left unflagged.
                        Flag flag = AppServer.getInstance().getAutoFlag(24, session.getCurrentBusinessUnit() != null && session.getCurrentBusinessUnit().getPlant() != null ? session.getCurrentBusinessUnit().getPlant().getID() : -1L);
                        if(flag != null){
                            Calendar cal = Calendar.getInstance();
                            Date currentDate = new Date(cal.getTime().getTime()); 
                            // The flag date is the earlier of today and the route date: a route of
                            // 10 June processed on 12 June flags at 10 June, a route of 15 June
                            // processed on 12 June flags at 12 June.
                            if (currentDate.compareTo(new Date(routeDate.getTime())) <= 0){
                                pdUniqueItem.putFlagForWInvInCirculationGarments(wInv.getID(), AppServer.getInstance().getStatusID("UI","20",session.getLocale()), flag.getID(), currentDate);
                                // Non-unique items on the same inventory line get the same flag
                                // and date.
                                pdNonUniqueItem.updateNonUniqueItemFlagWhenUpdWearerInv(flag.getID(), -1L, currentDate, wInv.getID(),false);
                            }else{
                                pdUniqueItem.putFlagForWInvInCirculationGarments(wInv.getID(), AppServer.getInstance().getStatusID("UI","20",session.getLocale()), flag.getID(), new Date(routeDate.getTime()));
                                pdNonUniqueItem.updateNonUniqueItemFlagWhenUpdWearerInv(flag.getID(), -1L, new Date(routeDate.getTime()), wInv.getID(), false);
                            }
                            
                        }  
                    }catch (ServerArchipelException ex){
                        // Storage or flag failures end the quit with false.
                        if (proxyPL != null){                  
                            proxyPL.setErrorMessage(msgError);
                        }
                        writeInLog(msgError,3);
                        ExceptionHandlerServer.handleWithLogOnly(ex,"Error");               
                       return false;
                    }
                }               
            }else{            
                return true;
            }
        }catch (ServerArchipelException | ProcessCancelledException ex){
                if (proxyPL != null){                  
                    proxyPL.setErrorMessage(msgError);
                }
                writeInLog(msgError,3);
                ExceptionHandlerServer.handleWithLogOnly(ex,"Error");               
                return false;
        }
        return true;
    }
    
    /**
     * Queues one ReplacementRenewal from the original product and size to the new ones in
     * selection, after deleting the employment's existing lines of the new combination that allow
     * it. Returns false, queueing nothing, when such a line blocks the change; other errors are
     * logged and also give false.
     */
    private boolean productSizeChange(ProxyCallbackProgressListener proxyPL,WearerEmployment wearerEmployment,InvProdXML prodXML, Date routeDate,Customer cust) throws ServerArchipelException{
        String codeError = "";                       
        WearerInventory wearerInventoryOld = null;
        try {                   
            long wearerInventoryID = 0;
            long prodID = 0;
            long sizeID = 0;
            long newProdID = 0;
            long newSizeID = 0;
            long fmID = 0;
            long embTmpID = 0;                        
            // set new product size            
            newProdID = prodXML.getPID();
            newSizeID = prodXML.getSID();                                             
            fmID = prodXML.getFID();
            // original product and size
            prodID = prodXML.getOrgPID(); 
            sizeID = prodXML.getOrgSID();                  
           
            // get wearer inventory for the new size product                
            ArrayList listWI = getProductSizePerWearer(proxyPL,wearerEmployment.getWearer().getID(), prodXML.getPID(), prodXML.getSID(),prodXML.getFID(),prodXML.getTID(), wearerEmployment, cust);
             try{
                // Existing lines of the target product, size and finishing method for this
                // employment are checked one by one.
                if (listWI != null  && listWI.size() != 0){
                    Iterator it = listWI.iterator();
                    while (it.hasNext()){
                        WearerInventory wi = (WearerInventory)it.next();
                        // A line blocks when it is still active after today or has garments in
                        // circulation, and also ends after the maximum date or has a work order
                        // line; otherwise it is deleted. A line ended yesterday with none in
                        // circulation is deleted, and so is an open line ending at the maximum
                        // date without a work order line.
                        if ((wi.getDateInActive().compareTo(currentDate) > 0 || wi.getCircInventory() != 0)
                                        && (wi.getDateInActive().compareTo(ABSUtil.getABSMaxDate()) > 0 || pdWorkOrder.existsWorkOrderLine(wi))){
                            return false;
                        }
                        pdWearerInventory.deleteWearerInventory(wi.getID());

                    }            
                }
             }catch (Exception e){
                // A failure while checking or deleting is handled and the change is still queued.
                ExceptionHandlerServer.handle(e);
             }    
            // set replacement
            ReplacementRenewal replace = new ReplacementRenewal();           
            replace.setWearerEmployment(wearerEmployment);       
            replace.setProduct(new Product(prodID));
            replace.setSize(new SizeDefinition(sizeID));
            // set destination product
            replace.setDestProduct(new Product(newProdID));
            replace.setDestSize(new SizeDefinition(newSizeID));
            
                   
            if (fmID != 0){
                replace.setDestFinishingMethod(new FinishingMethod(fmID));
            
            }
            
             
            if(prodXML.getTID() > 0L){
                replace.setDestEmblemTemplate(new EmblemTemplate(prodXML.getTID()));
            }else{
                // -1 marks the destination as having no emblem template.
                replace.setDestEmblemTemplate(new EmblemTemplate(-1L));
            }
            
            // The destination line takes the PDA quantity and changes, starting at the route date
            // and open-ended.
            replace.setDestMaxInventory(prodXML.getQty());
            replace.setDestChangesPerWeek(prodXML.getChg());
            replace.setDestStartDate(new Date(routeDate.getTime()));               
            replace.setDestEndDate(ABSUtil.getABSMaxDate());
            
            // A price is carried only when above 0, as the single entry of the price list.
            if (prodXML.getPrice() > 0){
                WearerInvPrice wiPrice = new WearerInvPrice();
                wiPrice.setPrice(prodXML.getPrice());
                wiPrice.setStartDate(new Date(routeDate.getTime()));
                ArrayList priceList = new ArrayList();
                priceList.add(wiPrice);
                replace.setDestPrice(wiPrice);
                replace.setAllPrices(priceList);
            }           
            
            // Created on first use; exchangeProduct clears it before each transaction.
            if (selection == null){
                selection = new ArrayList();
            }
            // add in select list
            selection.add(replace);            
            return true;                                               
     
        }catch (Exception ex) {
                writeInLog("Error on Product size change function!" + ex.getMessage(), 3);
                ExceptionHandlerServer.handleWithLogOnly(
                                ex, 
                                "Error on Product size change function!" + ex.getMessage());					
                return false;			
        }
    }

	/**
	 * Applies a product or size exchange: every product line is queued by productSizeChange, then
	 * one replacement run turns the queue into work orders starting at dateForUpdate. Any line
	 * that cannot be queued stops the transaction with false; a run creating no work orders still
	 * gives true.
	 */
	public boolean exchangeProduct(ProxyCallbackProgressListener proxyPL, InvTransXML invTrans, Customer cust, java.sql.Date routeDate) {
		String msgError = "";
		Wearer w = null;
		WearerEmployment we = null;
		try {
			try {
				w = checkIfExistsWearer(proxyPL, invTrans.getWearerID(), invTrans);
				if (w == null)
					return false; 
			} catch (Exception e) {
				if (proxyPL != null)
					proxyPL.setErrorMessage("Error : " + e.getMessage());
				writeInLog("Error : " + e.getMessage(), 3);		
				ExceptionHandlerServer.handleWithLogOnly(e, "Error");
				return false;
			}
			// The employment selected here is the one every change is made for.
			we = getWearerEmpl(proxyPL, w, invTrans);
			// Unlike add product, a failed report stops the exchange.
			boolean transAccepted = getTransInvDetail(proxyPL, invTrans, w);
			if (!transAccepted)
				return false;
			try 
			{
				pdWearerEmployment.loadRelatedInfo(we);
				ReasonCode reasonCode = null;
				long reasonCodeID = -1;
				// A reason code that cannot be resolved is only logged; the run then gets null.
				try {
					reasonCodeID = HelperService.getIDByCode("REASONCODE", "CODE", 
							"REASONCODE_ID", invTrans.getReasonCode());
					reasonCode = new ReasonCode(reasonCodeID);
					pdReasonCode.load(reasonCode);
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e ,e.getMessage());
				}			
				ArrayList invList = invTrans.getInventories();		
				Iterator itProds = invList.iterator();
				// Cleared so lines queued for an earlier transaction are not replaced again.
				selection = null;
				// every product size change must succeed before the replacement is ordered
				while (itProds.hasNext()) {
					InvProdXML prodXML = (InvProdXML) itProds.next();
					boolean rtn = productSizeChange(proxyPL,we,prodXML,routeDate,cust);
					if (!rtn) {
						return false;
					}
				}
				msgError = "Replacement : Error, please see log file of this process: ";		
				ReplacementRenewalProcedure replren = Main.getBean(ReplacementRenewalProcedure.class);
				// The requested date is the next delivery date with a route stop from the day
				// after the route on, for this employment's delivery point; a failure here ends
				// the exchange through the catch below.
				long dpID = pdWearer.getDeliveryPointOfEmployment(w.getID(), we.getSequenceNumber());
				java.sql.Date requestedDate = contractService.getNextDeliveryDateWithRouteStop(ABSUtil.getDatePlusDays(routeDate,1), we.getWearer().getCustomer().getID(), -1, 2, true,dpID);
				java.util.ArrayList woList;
				OrderPriority orderPriority = null; 
				orderPriority = pdOrderPriority.getDefaultPriority(OrderPriority.OrderType.WORKORDER, true);
				if (orderPriority == null)
					orderPriority = new OrderPriority(OrderPriority.OrderType.WORKORDER.getValue()); // no default priority, so only the type is set
				// Sets the procedure's circulation difference method to 1 before the run.
				replren.setDiffCircMethod(1);
				// Runs the replacement for the queued entries with the wearer ID, reference,
				// remark, dateForUpdate as start and the replacement flag setting.
				woList = replren.replaceSelectionsOnTrans(null, true, we.getWearer().getCustomer().getID(), selection, 
						false, invTrans.getRef(),
						dateForUpdate, requestedDate,  
						reasonCode, 2, false,
						false,settingActivateReplacementFlag,
						invTrans.getRem(),
						false, null, -1, we.getWearer().getID(), false, null, 
						false,
						4,
						orderPriority.getID(), -1, ABSUtil.getABSMaxDate(),
						this, -1, false ); 
				
				if ((woList != null) && (woList.size() > 0)) {
					Iterator itWO = woList.iterator();
					StringBuffer buff = new StringBuffer("\t");
					buff.append(" Replacement: Work order(s) created:");
					while (itWO.hasNext()) {					
						WorkOrder woGen = (WorkOrder) itWO.next();								
						buff.append(woGen.getWorkOrderNumber());
						buff.append("; ");;
					}
					if (proxyPL != null)
						proxyPL.setMessage(buff.toString());
					// Logged at priority 5 only when debugLevel is above 0.
					if (debugLevel > 0) {							
						writeInLog(buff.toString(), 5);				
					}
					return true;
				}		
				msgError = "\t Replacement: no work orders created, please check log file for existing work orders :";
				if (proxyPL != null)
					proxyPL.setMessage(msgError + replren.logFileName);
				writeInLog(msgError + replren.logFileName, 3);
				// No work orders still counts as success; the message names the procedure's log
				// file.
				return true;
			} catch (ServerArchipelException | ProcessCancelledException e) {
				if (proxyPL != null)
					proxyPL.setErrorMessage("Error : " + e.getMessage());
				writeInLog("Error : " + e.getMessage(), 3);		
				ExceptionHandlerServer.handleWithLogOnly(e, "Error");
				return false;
			}

		} catch (ProcessCancelledException e) {	
			if (proxyPL != null)
				proxyPL.setErrorMessage(msgError);
			writeInLog(msgError, 3);
			ExceptionHandlerServer.handleWithLogOnly(e, "Error");
			return false;
		}
	}
	
	/**
	 * Lowers the maximum inventory on the wearer's lines for the first product line only; an empty
	 * product list gives true. When the new quantity is below what is in circulation, the excess
	 * minus garments already on their way back becomes the quantity to return.
	 */
	public boolean decreaseQtyProduct(ProxyCallbackProgressListener proxyPL, InvTransXML invTrans, Customer cust, java.sql.Date routeDate) {
		String msgError = "";
		try {
			Wearer w = null;
			try {
				w = checkIfExistsWearer(proxyPL, invTrans.getWearerID(), invTrans); 
				if (w == null)
					return false;
			} catch (Exception e) {
				if (proxyPL != null)
					proxyPL.setErrorMessage("Error : " + e.getMessage());
				writeInLog("Error : " + e.getMessage(), 3);		
				ExceptionHandlerServer.handleWithLogOnly(e, "Error");
				return false;
			}
			WearerEmployment we = getWearerEmpl(proxyPL, w, invTrans);
			getTransInvDetail(proxyPL, invTrans, w);
			ArrayList invList = invTrans.getInventories();
			Iterator itProds = invList.iterator();
			if (itProds.hasNext()) {
				InvProdXML prodXML = (InvProdXML) itProds.next();					
				ArrayList listWI = getWearerInvForProdSizePerWearer(proxyPL, invTrans.getWearerID(), prodXML.getPID(),prodXML.getFID(), prodXML.getSID(), w, we) ;		
				if (listWI == null) {				
					return false;
				}				
				Iterator itWearerInv = listWI.iterator();
				while (itWearerInv.hasNext()) {
					int itemsReturnToStockFlag;
					int itemsAutoReplacementFlag;
					int itemsCustomerOwned;
					int difference;					
					WearerInventory wInv = (WearerInventory) itWearerInv.next();
					// Example: 10 in circulation, new quantity 6, one garment counted for flag 7,
					// one with a replacement flag and none customer owned gives (10 - 6) - 2 = 2
					// to return; a negative result becomes 0.
					if (prodXML.getQty() < wInv.getCircInventory()) {												
						itemsReturnToStockFlag = pdScan.getNoOfUniqueItemNonPoolForFlag(wInv.getID(), 7, false);				
						itemsAutoReplacementFlag = (int) pdScan.getNoOfUniqueItemNonPoolForBothReplacementFlag(wInv.getID(), false,false);
						itemsCustomerOwned = pdScan.getNoOfUniqueItemsCustomerOwned(wInv.getID(),false);
						difference =  (wInv.getCircInventory() - prodXML.getQty()) - (itemsReturnToStockFlag + itemsAutoReplacementFlag + itemsCustomerOwned);
						wInv.setQtyToBeReturnedDecreaseMax(difference > 0 ? difference: 0);					
					}
					// Maximum and changes per week always take the PDA values, even when the
					// quantity is not lower.
					wInv.setMaxInventory(prodXML.getQty());
					wInv.setChangesPerWeek(prodXML.getChg());					
					try {
						msgError = "Product does not exists when try to decrease qty on a wearer inventory record";
						String prodCode = getCodeValue("PRODUCT","PRODUCT_ID",prodXML.getPID());
						msgError = "Size definition does not exists when try to decrease qty on a wearer inventory record";
						String sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", prodXML.getSID());
						msgError = "Error when update wearer inventory record for wearer : " + w.getWearerNumber() + " product " + prodCode + " size " + sizeCode;
						pdWearerInventory.store(wInv);
						WearerInvPrice wiPrice;
						// A non-zero price adds a price record from the route date; a failure
						// creating it fails the transaction.
						if (prodXML.getPrice() != 0) {
							wiPrice = new WearerInvPrice();
							wiPrice.setWearerInventory(wInv);
							wiPrice.setPrice(prodXML.getPrice());
							wiPrice.setStartDate(new java.sql.Date(routeDate.getTime()));
							try {
								msgError = "Error importing wearer inventory price record for wearer : " + w.getWearerNumber() + ". Please check if already exist a price for the same product " + prodCode + " size " + sizeCode + " start date " + wiPrice.getStartDate();
								pdWearerInvPrice.create(wiPrice);
							} catch (Exception e){
								if (proxyPL != null)
									proxyPL.setErrorMessage(msgError);
								writeInLog(msgError, 3);	
								ExceptionHandlerServer.handleWithLogOnly(e, "Error");
								return false;		
							}
						}						
					} catch (Exception ex) {
						if (proxyPL != null)
							proxyPL.setErrorMessage(msgError);
						writeInLog(msgError, 3);	
						ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
						return false;		
					}
				}
				return true;				
			}
		} catch (ProcessCancelledException | ServerArchipelException ex) {
			if (proxyPL != null)
				proxyPL.setErrorMessage(msgError);
			writeInLog(msgError, 3);	
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
			return false;
		}
		return true;
	}
	
	/**
	 * Raises the maximum inventory on the first matching line for the first product line, adds an
	 * optional price and orders a work order limited, per setting, to that line. A missing wearer,
	 * employment or line, or no work order, gives false; an empty product list gives true.
	 */
	public boolean increaseQtyProduct(ProxyCallbackProgressListener proxyPL, InvTransXML invTrans, Customer cust, java.sql.Date routeDate) {
		ArrayList wearerInventories = new ArrayList();
		try {
			Wearer w = null;
			try {
				w = checkIfExistsWearer(proxyPL, invTrans.getWearerID(), invTrans); 
				if (w == null)
					return false;
			} catch (Exception e) {
				if (proxyPL != null)
					proxyPL.setErrorMessage("Error : " + e.getMessage());
				writeInLog("Error : " + e.getMessage(), 3);		
				ExceptionHandlerServer.handleWithLogOnly(e, "Error");
				return false;
			}
			WearerEmployment we = getWearerEmpl(proxyPL, w, invTrans);
			if (we == null)
				return false;		
			getTransInvDetail(proxyPL, invTrans, w);		
			ArrayList invList = invTrans.getInventories();			
			Iterator itProds = invList.iterator();
			if (itProds.hasNext()) {
				InvProdXML prodXML = (InvProdXML) itProds.next();			
				ArrayList listWI = getWearerInvForProdSizePerWearer(proxyPL, invTrans.getWearerID(), prodXML.getPID(), prodXML.getFID(), prodXML.getSID(), w, we);	
				if (listWI == null) {			
					return false;
				}
				Iterator itWearerInv = listWI.iterator();				
				// Only the first matching line is changed.
				if (itWearerInv.hasNext()) {
					int difference;
					WearerInventory wInv = (WearerInventory) itWearerInv.next();	
					// Pending returns from an earlier decrease are reduced by the increase: 3
					// pending with maximum 6 raised to 8 leaves 3 - 2 = 1; a negative result
					// becomes 0.
					if (wInv.getQtyToBeReturnedDecreaseMax() > 0) {
						difference = wInv.getQtyToBeReturnedDecreaseMax() - (prodXML.getQty() - wInv.getMaxInventory());
						wInv.setQtyToBeReturnedDecreaseMax(difference > 0 ? difference: 0);						
					}
					wInv.setMaxInventory(prodXML.getQty());
					wInv.setChangesPerWeek(prodXML.getChg());
					String msgError = "Product does not exists when try to increase qty on a wearer inventory record";
					String prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", prodXML.getPID());
					msgError = "Size definition does not exists when try to increase qty on a wearer inventory record" ;
					String sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", prodXML.getSID());
					try {
						msgError = "Error when update wearer inventory record for wearer : " + w.getWearerNumber() + " Product " + prodCode + " Size " + sizeCode;
						pdWearerInventory.store(wInv);
						wearerInventories.add(wInv);
						WearerInvPrice wiPrice;
						if (prodXML.getPrice() != 0) {
							wiPrice = new WearerInvPrice();
							wiPrice.setWearerInventory(wInv);
							wiPrice.setPrice(prodXML.getPrice());
							wiPrice.setStartDate(new java.sql.Date(routeDate.getTime()));
							try {
								msgError = "Error importing wearer inventory price record for wearer : " + w.getWearerNumber() + ". Please check if already exists a price for the same product " + prodCode + " size " + sizeCode + " and start date " + wiPrice.getStartDate();
								pdWearerInvPrice.create(wiPrice);
							} catch (Exception e){
								if (proxyPL != null)
									proxyPL.setErrorMessage(msgError);
								writeInLog(msgError, 3);	
								ExceptionHandlerServer.handleWithLogOnly(e, "Error");
								return false;		
							}
						}						
						try {							
							msgError = "Error when create work order for this transaction for wearer " + w.getWearerNumber() + ".";							
							// The line is stored before ordering, so the work order sees the new
							// maximum.
							long woID = generateWorkOrderImportPDA(routeDate,invTrans,cust,we, wearerInventories);							
							if (woID > -1) {
								msgError = "\t\tWork order " + woID + " is created for wearer " + we.getWearer().getWearerNumber() + ".";
								if (proxyPL != null)
									proxyPL.setMessage(msgError);
								else 
									writeInLog(msgError, 1);
								return true;
							}		
							else {
								if (proxyPL != null)
									proxyPL.setErrorMessage(msgError);
								writeInLog(msgError, 3);
								return false;
							}																							
						} catch (Exception e) {
							if (proxyPL != null)
								proxyPL.setErrorMessage(e.getMessage());
							writeInLog(e.getMessage(), 3);
							ExceptionHandlerServer.handleWithLogOnly(e, "Error");
							return false;		
						}	
					} catch (Exception ex) {
						if (proxyPL != null)
							proxyPL.setErrorMessage("Error : " + ex.getMessage());
						writeInLog("Error : " + ex.getMessage(), 3);		
						ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
						return false;		
					}	
				}
				return true;
			}

		} catch (ServerArchipelException | ProcessCancelledException ex) {
			if (proxyPL != null)
				proxyPL.setErrorMessage("Error : " + ex.getMessage());
			writeInLog("Error : " + ex.getMessage(), 3);		
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
			return false;
		}
		return true;
	}
	
	//===================== InvContractTransactions Import Methods ===================================================================	
	
	public boolean importInvContractTrans(ProxyCallbackProgressListener proxyPL, ArrayList invTransContract, String directory) throws Exception {
		// Imports contract transactions grouped by customer and stop. Each entry switches to the
		// first business unit of its route's plant, is imported under syncObj when no listener is
		// given, and the first entry of each new customer and stop pair deletes that pair's file.
		// Any exception, including a failed delete, returns false.
		try { 
			if (invTransContract == null)
				return true;		
			Iterator itInvTrans = invTransContract.iterator();
			InvContractTransPerCustXML invContractTransPerCustXML = null;	
			if (proxyPL != null)
				proxyPL.setNoOfSubunitsBar(invTransContract.size());
			long prevCust = -1;
			long prevStop = -1;			
			long custID = -1;
			long stopID = -1;
			BusinessUnit bu = null;
			int statusDelete;			
			while (itInvTrans.hasNext()) {
				invContractTransPerCustXML = (InvContractTransPerCustXML)itInvTrans.next();
				// The unit comes from the route control's plant, not from the customer.
				bu = pdBusinessUnit.getFirstBusinessUnitOfPlantOfRouteControl(invContractTransPerCustXML.getRouteID());
				setBU_Plant(proxyPL,bu);
				custID = invContractTransPerCustXML.getCustID();	
				stopID = invContractTransPerCustXML.getStopID();				
				// prevCust and prevStop are updated here, so the check further down uses newGroup
				// and closes each group right after its first entry is imported.
				boolean newGroup = (custID != prevCust) || (prevStop != stopID);
				if (newGroup) {
					// 1 + debugLevel always exceeds debugLevel, so this line is always logged.
					writeMsg(proxyPL,"\tImport Inventory Contract Transactions for customer ID  " + custID + 
									 " stopID " + stopID, 1, 1+debugLevel);
					prevCust = custID;
					prevStop = stopID;
				}		
				if (proxyPL == null)
					synchronized(syncObj) {
						// The per-customer result is ignored; a failing header only skips its own
						// transactions.
						importInvContractTransPerCust(null, invContractTransPerCustXML,custID, stopID);
				}
				else
					importInvContractTransPerCust(proxyPL, invContractTransPerCustXML,custID, stopID);
				if (proxyPL != null)
					proxyPL.incrementSubUnitsBar();	
				if (newGroup) {
					if (!directory.equals("")) {
						if ((prevCust != -1) && (prevStop != -1)) {
							if (!invContractTransPerCustXML.isImported()) {							
								// For customer 12 and stop 7 this is "Transaction_12_7.xml" under
								// "After Arrival".
								File file = new File(directory +File.separator +"After Arrival","Transaction"+"_"+prevCust+"_"+prevStop+".xml");
								statusDelete = checkIfCanDelete(directory, "Transaction", prevCust, prevStop, file);
								if (statusDelete == -1)												
									throw new Exception("Cannot delete " + file.getName() + file.getPath());
							}
						}
					}
					// Only the first entry of each group is marked imported here.
					invContractTransPerCustXML.setIsImported(true);
				}
			}	
			// nothing was read from an empty list
			if (invContractTransPerCustXML == null)
				return true;
			// The last entry is checked again here and skipped when already marked imported. A -1
			// from checkIfCanDelete aborts with an exception, which the catch below turns into
			// false.
			if (!directory.equals("")) {
				if ((custID != -1) && (stopID != -1)) {					
					if (!invContractTransPerCustXML.isImported()) {						
						File file = new File(directory+File.separator+"After Arrival","Transaction"+"_"+prevCust+"_"+prevStop+".xml");
						statusDelete = checkIfCanDelete(directory, "Transaction", prevCust, prevStop, file);
						if (statusDelete == -1)												
							throw new Exception("Cannot delete " + file.getName() + file.getPath());					
					}
				}
			}				
			// The last entry is marked imported at the end.
			invContractTransPerCustXML.setIsImported(true);	
			return true;
		} catch (Exception ex) {
			writeLogs(ex.getMessage(),proxyPL,ex);
			return false;
		}
	}
	/**
	 * Routes a message by priority: 3 to the listener's error channel, 2 to its warning channel,
	 * anything else as a normal message. The log gets it only when debug_level exceeds debugLevel;
	 * callers pass debugLevel + 1 to log unconditionally.
	 */
	private void writeMsg(ProxyCallbackProgressListener proxyPL, String msg, int priority, int debug_level) {
		if (proxyPL != null) {
			if (priority == 3)
				proxyPL.setErrorMessage(msg);
			else if (priority == 2)
				proxyPL.setWarningMessage(msg);
			else
				proxyPL.setMessage(msg);
		}		

		if (debug_level > debugLevel)
			writeInLog(msg, priority);
	}
	
	/**
	 * Without an exception this is the plain variant; with one, the stack trace is appended to the
	 * message after a line break.
	 */
	private void writeMsg(ProxyCallbackProgressListener proxyPL, String msg, int priority, int debug_level, Exception ex) {		
		if (ex == null)
			writeMsg(proxyPL, msg, priority, debug_level);
		else {
			int BUFFER_SIZE = 1024*1024;
			ByteArrayOutputStream os = new ByteArrayOutputStream(BUFFER_SIZE);
			PrintStream ps = null;
			try {
				ps = new PrintStream(os, true, "UTF-8");
				ex.printStackTrace(ps);
				writeMsg(proxyPL, msg + "\r\n" + os.toString("UTF-8"), priority, debug_level);
			} catch (UnsupportedEncodingException e) {
				ExceptionHandlerServer.handleWithLogOnly(e ,e.getMessage());
			}
		}		
	}

	/** 
	 * Check component header transaction
	 * @param invTrans
	 * @param proxyPL
	 * @return
	 * the RouteAssistantTransaction object (with error status when a product combination is invalid)
	 * ELSE null
	 */
	private RouteAssistantTransaction validTransContractHeader(InvContractTransPerCustXML invTrans, ProxyCallbackProgressListener proxyPL) {
		// Check customer, route, stop, product, size definition and finishing method
		String msgError = "";
		// Checks customer, route control, stop, product, size and finishing method in that order.
		// A missing ID gives null; a product-size or product-finishing combination that is not
		// defined gives ra with status 3 and the message, which the caller still stores.
		long custID = invTrans.getCustID();
		RouteAssistantTransaction ra = new RouteAssistantTransaction();
		// Customer checks run only for a positive customer ID.
		if (custID > 0) {
			try {
				msgError = "Customer ID "+custID+" does not exist !";
				long result = HelperService.getIDByCode("CUSTOMER", "CUSTOMER_ID", "CUSTOMER_ID" , Long.valueOf(custID));
				if (result!=custID) { writeMsg(proxyPL,msgError, 3, debugLevel+1); return null;}
				Customer cust = pdCustomer.getCustomerMinimalInfo(custID);
				// A customer from another business unit gets status 3 on ra but null is returned,
				// so nothing is stored for this header.
				if (!cust.getDefaultBU().equals(session.getCurrentBusinessUnit())) {
					setStatus_Msg(proxyPL, ra, "Customer does not belong to business unit "+session.getCurrentBusinessUnit());
					return null;
				}
				ra.setBusinessUnit(cust.getDefaultBU());
				CustomerLink cl = new CustomerLink(custID);
				cl.setCustomerNumber(cust.getNumber());
				ra.setCustomerLink(cl);
			} catch (Exception ex) {
				writeMsg(proxyPL,msgError, 3, debugLevel+1, ex); 
				return null;
			}
		}
		long routeID = invTrans.getRouteID();
		try {
			msgError = "Route control ID "+routeID+" does not exist !";
			long result = HelperService.getIDByCode("ROUTECONTROL", "ROUTECONTROL_ID", "ROUTECONTROL_ID" , Long.valueOf(routeID));
			if (result!=routeID) {writeMsg(proxyPL,msgError, 3, debugLevel+1); return null;}
		} catch (Exception ex) {
			writeMsg(proxyPL,msgError, 3, debugLevel+1, ex); 
			return null;
		}
		long stopID = invTrans.getStopID();
		long result;
		try {
			msgError = "Stop ID "+stopID+" does not exist !";
			result = HelperService.getIDByCode("STOP", "STOP_ID", "STOP_ID" , Long.valueOf(stopID));
			if (result!=stopID) {writeMsg(proxyPL,msgError, 3, debugLevel+1); return null;}
			result = HelperService.getIDByCode("STOP", "STOP_ID", "CUSTOMER_LINK_ID", Long.valueOf(stopID));
			// The stop's CUSTOMER_LINK_ID must equal the customer ID; a mismatch is recorded on ra
			// but also returns null.
			if (result!=custID) {
				setStatus_Msg(proxyPL, ra, "Stop does not match with customer id "+custID); 
				return null;
			}
		} catch (Exception ex) {
			writeMsg(proxyPL,msgError, 3, debugLevel+1, ex); 
			return null;
		}
		long prodID = invTrans.getProdID();
		String prodCode = "";
		try {
			msgError = "Product ID "+prodID+" does not exist !";
			result = HelperService.getIDByCode("PRODUCT", "PRODUCT_ID", "PRODUCT_ID" , Long.valueOf(prodID));
			if (result!=prodID) {writeMsg(proxyPL,msgError, 3, debugLevel+1); return null;}
			prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", prodID);
		} catch (Exception ex) {
			writeMsg(proxyPL,msgError, 3, debugLevel+1, ex); 
			return null;
		}
		ra.setProduct(new Product(invTrans.getProdID()));
		ra.setSizeDefinition(new SizeDefinition(invTrans.getSizeID()));
		ra.setFinishingMethod(new FinishingMethod(invTrans.getFMID()));
		ra.getProduct().setCode(prodCode);
		long sizeID = invTrans.getSizeID();
		try {
			msgError = "Size definition ID "+sizeID+" does not exist !";
			result = HelperService.getIDByCode("SIZEDEFINITION", "SIZEDEFINITION_ID", "SIZEDEFINITION_ID" , Long.valueOf(sizeID));
			if (result!=sizeID) {writeMsg(proxyPL,msgError, 3, debugLevel+1); return null;}
			String sizeCode = getCodeValue("SIZEDEFINITION", "SIZEDEFINITION_ID", sizeID);
			try {
				// The product and size pair must exist in PRODUCTSIZE; no row is reported as an
				// undefined combination and stored with status 3.
				result = HelperService.getIDByCode("PRODUCTSIZE", "SEQUENCENUMBER", "PRODUCT_ID" , Long.valueOf(prodID), "SIZEDEFINITION_ID", Long.valueOf(sizeID));
			} catch ( ExhaustedResultSetException erse) {
				return setStatus_Msg(proxyPL, ra, "Combination of product "+prodCode+" and sizedefinition "+sizeCode+" is not defined!"); 
			}
			ra.getSizeDefinition().setCode(sizeCode);
		} catch (Exception ex) {
			writeMsg(proxyPL,msgError, 3, debugLevel+1, ex); 
			return null;
		}
		long fmID = invTrans.getFMID();
		try {
			msgError = "Finishing method ID "+fmID+" does not exist !";
			result = HelperService.getIDByCode("FINISHINGMETHOD", "FINISHINGMETHOD_ID", "FINISHINGMETHOD_ID" , Long.valueOf(fmID));
			if (result!=fmID) {writeMsg(proxyPL,msgError, 3, debugLevel+1); return null;}
			String fmCode = getCodeValue("FINISHINGMETHOD", "FINISHINGMETHOD_ID", fmID);
			try {
				// The product and finishing method pair must exist in PRODUCTFINISHINGMETHOD; no
				// row is stored with status 3 as not allowed.
				result = HelperService.getIDByCode("PRODUCTFINISHINGMETHOD", "PRODUCT_ID", "PRODUCT_ID", Long.valueOf(prodID), "FINISHINGMETHOD_ID", Long.valueOf(fmID));
			} catch (ExhaustedResultSetException erse) {
				return setStatus_Msg(proxyPL, ra, "Combination of product "+prodID+" and finishing method "+fmCode+" is not allowed!"); 
			}
			ra.getFinishingMethod().setCode(fmCode);
		} catch (Exception ex) {
			writeMsg(proxyPL,msgError, 3, debugLevel+1, ex); 
			return null;
		}
		return ra;
	}
	
	/**
	 * Marks the assistant record as failed with status 3 and the message, and always logs it.
	 */
	private RouteAssistantTransaction setStatus_Msg(ProxyCallbackProgressListener proxyPL, RouteAssistantTransaction ra, String msgError) {
		writeMsg(proxyPL, msgError, 3, debugLevel+1); 
		ra.setStatus(3);
		ra.setErrorMessage(msgError); 
		return ra;
	}
	
	/**
	 * Checks one transaction against its header and returns ra, marked with status 3 when a
	 * business rule fails, or null when a lookup throws. Per the log texts, type 1 adds a product
	 * contract, type 2 quits one and type 4 adds a temporary delivery stop.
	 */
	private RouteAssistantTransaction validTransContract(RouteAssistantTransaction ra, InvContractTransPerCustXML invTransHeader, InvContractTransXML invTrans, ProxyCallbackProgressListener proxyPL) {
		// Check the transaction type, product list per customer, delivery scheme, billing method and dates
		String msgError = "";
		String prodCode;
		try {
			// Codes above 4 get the error message on ra and are returned at once.
			if (invTrans.getTt()>4) {msgError = "Unknown transaction "; ra.setErrorMessage(msgError); writeMsg(proxyPL, msgError, 3, debugLevel+1); return ra;}
			// Check product list per customer
			if (invTrans.getTt()!=1){
				// Every type except add needs the header's product list entry to exist.
				long plpcID = invTransHeader.getPLPCID();
				try {
					msgError = "Product list per customer ID "+plpcID+" does not exist !";
					long result = HelperService.getIDByCode("PRODUCTLISTPERCUSTOMER", "PRODUCTLISTPERCUSTOMER_ID", "PRODUCTLISTPERCUSTOMER_ID" , Long.valueOf(plpcID));
					if (result!=plpcID){
						ra = setStatus_Msg(proxyPL, ra, msgError);  
						return ra;
					}
				} 
				catch (Exception ex) {
					writeMsg(proxyPL,msgError, 3, debugLevel+1, ex); 
					return null;
				}
			}
			prodCode = getCodeValue("PRODUCT", "PRODUCT_ID", invTransHeader.getProdID());
			ra.getProduct().setCode(prodCode);
			if (invTrans.getTt()==1) {
				// Add transactions require the product to be allowed for PDA adds in the plant's
				// product settings.
				if (!pdPlantProductSettings.isAllowToBeAddedByPDA(invTransHeader.getProdID(), session.getCurrentBusinessUnit().getPlant().getID())) {
					ra = setStatus_Msg(proxyPL, ra, "Product "+prodCode+" is not allowed to be added via the PDA");  
					return ra;
				}
			}
		} catch (Exception ex) {
			writeMsg(proxyPL,msgError, 3, debugLevel+1, ex); 
			return null;
		}
		// Check delivery scheme id 
		if ( (invTrans.getTt()==1 || invTrans.getTt()==3) && invTrans.getDSID()>0 ) {
			// For add and type 3 with a positive delivery scheme ID, that scheme must exist.
			long dsID = invTrans.getDSID();
			try {
				msgError = "Delivery scheme ID "+dsID+" does not exist !";
				long result = HelperService.getIDByCode("DELIVERYSCHEME", "DELIVERYSCHEME_ID", "DELIVERYSCHEME_ID" , Long.valueOf(dsID));
				if (result!=dsID) { 
					ra = setStatus_Msg(proxyPL, ra, msgError);
					return ra;
				}
			} catch (Exception ex) {
				writeMsg(proxyPL,msgError, 3, debugLevel+1, ex); 
				return null;
			}
		}
		// Check billing method
		if (invTrans.getTt()==1 && invTrans.getBillMethod()>4L) {
			// Billing methods above 4 are rejected for add transactions.
			ra = setStatus_Msg(proxyPL, ra, "Invalid billing method   " + invTrans.getBillMethod());
			return  ra;
		}
		// Check minimum percentage
		if (invTrans.getTt()==1 
				&& invTrans.getBillMethod()==2L
				&& ( invTrans.getMinPerc()>100 || invTrans.getMinPerc()<0)) {
			// With billing method 2 the minimum percentage must lie between 0 and 100 inclusive,
			// so 120 or -5 are rejected.
			setStatus_Msg(proxyPL, ra, "Invalid minimum percentage   " + invTrans.getMinPerc());
			return ra;
		}
		// Check product exist in product list per customer for add transaction
		if (invTrans.getTt()==1) {
			try {
				if (invTrans.getDateActive()!=null) {
					// An add with an active date is rejected when the customer already has that
					// product, size and finishing method on that date.
					ProductListPerCustomer plpc = pdProductListPerCustomer.isInProductListPerCustomer( -1L, invTransHeader.getCustID(), invTransHeader.getProdID(), invTransHeader.getSizeID(), invTransHeader.getFMID(), invTrans.getDateActive());
					if(plpc!=null) {
						ra = setStatus_Msg(proxyPL, ra, "Product already exists for this customer");
						return ra;
					}
				}
					
			} catch (Exception ex) {
				writeMsg(proxyPL,msgError, 3, debugLevel+1, ex); 
				return null;
			}
		}
		// Check quit date for quit transaction
		if (invTrans.getTt()==2 && invTrans.getDateQuit()==null) {
			// A quit without a quit date is rejected.
			ra = setStatus_Msg(proxyPL, ra, "Quit date is mandatory for quit product");
			return ra;
		}
		// Check if product is in product list per customer at quit date
		ProductListPerCustomer plpc = null;
		if (invTrans.getTt()==2) {
			try {
				plpc = pdProductListPerCustomer.isInProductListPerCustomer(invTransHeader.getPLPCID(), invTransHeader.getCustID(), invTransHeader.getProdID(), invTransHeader.getSizeID(), invTransHeader.getFMID(), invTrans.getDateQuit());
				// The quit date must fall inside the entry's active period, from its start up to
				// but not including its end: for an entry active 1 January to 1 July, 30 June
				// passes and 1 July fails.
				if (plpc==null || ABSUtil.compareSQLDates(invTrans.getDateQuit(), plpc.getDateActive())<0 || ABSUtil.compareSQLDates(invTrans.getDateQuit(), plpc.getDateInactive())>=0) {
					ra = setStatus_Msg(proxyPL, ra, "Customer "+ra.getCustomerLink().getCustomerNumber()+" product "+prodCode+" does not exist or is not active on quit date");
					return ra;
				}
			} catch (Exception ex) { 
				writeMsg(proxyPL,msgError, 3, debugLevel+1, ex); 
				return null;
			}
		}
		// start date and end date for temporary delivery stop
		if (invTrans.getTt()==4 && invTrans.getDateStart()==null) {
			// Temporary delivery stops need both dates, with the end not before the start.
			setStatus_Msg(proxyPL, ra, "Start date is mandatory for temporary delivery stop ");
			return ra;
		}
		if (invTrans.getTt()==4 && invTrans.getDateEnd()==null) {
			ra = setStatus_Msg(proxyPL, ra, "End date is mandatory for temporary delivery stop ");
			return ra;
		}
		if (invTrans.getTt()==4 && invTrans.getDateEnd()!=null && invTrans.getDateStart()!=null) {
			if (ABSUtil.compareSQLDates(invTrans.getDateEnd(),invTrans.getDateStart())<0) {
				ra = setStatus_Msg(proxyPL, ra, "End date temporary delivery stop must be bigger than start date ");
				return ra;
			}
		}
		if (invTrans.getTt()==4) {
			try {
				if (plpc==null){
					// plpc is only set for quit transactions, so a temporary stop always looks the
					// entry up here, at the transaction's active date.
					plpc = pdProductListPerCustomer.isInProductListPerCustomer(invTransHeader.getPLPCID(), invTransHeader.getCustID(), invTransHeader.getProdID(), invTransHeader.getSizeID(), invTransHeader.getFMID(), invTrans.getDateActive());
				}
				// The stop period must start on or after the entry's start and end before the
				// entry's end.
				if (plpc==null || ABSUtil.compareSQLDates(invTrans.getDateStart(), plpc.getDateActive())<0 || ABSUtil.compareSQLDates(invTrans.getDateEnd(), plpc.getDateInactive())>=0 ) {
					setStatus_Msg(proxyPL, ra, "Customer "+ra.getCustomerLink().getCustomerNumber()+" product "+prodCode+" does not exist or is not active on temporary delivery stop period");
					return ra;
				}
			} catch (Exception ex) { 
				writeMsg(proxyPL,msgError, 3, debugLevel+1, ex); 
				return null;
			}
		}
		return ra;
	}
	
	/**
	 * Get route assistant object from the transaction
	 * @param ra
	 * @param invContractTransPerCust
	 * @param invTrans
	 * @return
	 */
	private RouteAssistantTransaction getRouteAssistantFromTransaction(RouteAssistantTransaction ra, InvContractTransPerCustXML invContractTransPerCust, InvContractTransXML invTrans) {
		// The billing method is copied only for add transactions with a positive method.
		if (invTrans.getTt()==1 && invTrans.getBillMethod()>0 ){
			ra.setBillingMethod((int)invTrans.getBillMethod());
		}
		// The customer link from header validation is kept; otherwise one is built from the
		// header's customer ID.
		if (ra.getCustomerLink()==null) { ra.setCustomerLink(new CustomerLink(invContractTransPerCust.getCustID())); }
		ra.setRouteControl(new RouteControl(invContractTransPerCust.getRouteID()));
		ra.setStop(new Stop(invContractTransPerCust.getStopID()));
		if (invTrans.getTt()==1) {
			ra.setDateActive(invTrans.getDateActive());
		} else {ra.setDateActive(null);}
		// The delivery scheme is kept for add and type 3 unless its ID is -1.
		if (invTrans.getDSID()!=-1 && (invTrans.getTt() == 1 || invTrans.getTt() == 3) ) { 
			ra.setDeliveryScheme(new DeliveryScheme(invTrans.getDSID()));
		} else { ra.setDeliveryScheme(null); }
		
		if (invTrans.getTt()==1) {
			// Quantities and price are set only for add transactions.
			ra.setFixedQuantity(invTrans.getFixedQty());
			ra.setCircQuantity(invTrans.getCircQty());
			ra.setPrice(invTrans.getPrice());
		}
		if (invTrans.getTt()==1 && invTrans.getBillMethod()==2L) { ra.setMinPercentage(invTrans.getMinPerc()); }
		ra.setPlpc(new ProductListPerCustomer(invContractTransPerCust.getPLPCID()));
		ra.setCancelledByUser(new SysUserProfile(0L));
		if (invTrans.getTt()==4) {
			ra.setTempDelStopRent(invTrans.isStopRent());
			ra.setTempDelStopStartDate(invTrans.getDateStart());
			ra.setTempDelStopEndDate(invTrans.getDateEnd());
		}
		ra.setImportTimestamp(new Timestamp(System.currentTimeMillis()));
		ra.setTransactionType(invTrans.getTt());
		ra.setProcessedByUser(new SysUserProfile(0L));
		ra.setProcessTimestamp(new Timestamp(System.currentTimeMillis()));
		// A product list ID of -1 means none, stored as null.
		if (ra.getPlpc()!=null && ra.getPlpc().getID()==-1) {
			ra.setPlpc(null);
		}
		if (invTrans.getTt()==2) {
			ra.setQuitDate(invTrans.getDateQuit());
		}
		else {ra.setQuitDate(null);}
		return ra;
	}
	
	/** 
	 * Import component header transaction
	 * @return
	 *     if import ok return true ELSE false (or exception)
	 */
	private boolean importInvContractTransPerCust(ProxyCallbackProgressListener proxyPL, InvContractTransPerCustXML invContractTransPerCust, long custID, long stopID) throws Exception {
		Iterator itInvTrans = invContractTransPerCust.getInvContractTrans().iterator();
		ArrayList allInvTrans = invContractTransPerCust.getInvContractTrans();
		if (proxyPL!=null) {
			proxyPL.setNoOfSubunitsBar(allInvTrans.size());
		}
		itInvTrans = allInvTrans.iterator();
		// A null header result skips all transactions of this customer and stop.
		RouteAssistantTransaction ra = validTransContractHeader(invContractTransPerCust, proxyPL);
		if (ra==null){return false;}
		String messageLog = "";
		while (itInvTrans.hasNext()) {
			InvContractTransXML invTrans = (InvContractTransXML) itInvTrans.next();
			ra = getRouteAssistantFromTransaction(ra, invContractTransPerCust, invTrans);
			try {
				if (invTrans.getTt()==1){
					messageLog = "Transaction : Add product contract for customer "+(ra.getCustomerLink()!=null ? ra.getCustomerLink().getCustomerNumber():""); 
				}
				if (invTrans.getTt()==2){
					messageLog = "Transaction : Quit PLPC for customer "+(ra.getCustomerLink()!=null ? ra.getCustomerLink().getCustomerNumber():"");
				}

				if (invTrans.getTt()==4){
					messageLog = "Transaction : Add tempoary delivery stop for customer "+(ra.getCustomerLink()!=null ? ra.getCustomerLink().getCustomerNumber():"");
				}
				writeMsgInLog("\t\t"+messageLog, proxyPL);
				ra = validTransContract(ra, invContractTransPerCust, invTrans, proxyPL);
				// Null means a lookup failed during validation; the transaction is skipped without
				// storing.
				if (ra==null) {
					continue;
				}
				String msgDetail = " product " + (ra.getProduct()!=null ? ra.getProduct().getCode():"")+"/ size code "+(ra.getSizeDefinition()!=null ? ra.getSizeDefinition().getCode():"")+" / fin method "+(ra.getFinishingMethod()!=null ? ra.getFinishingMethod().getCode():"");
				if (invTrans.getTt()==1){
					messageLog = "Add Transaction created for "+ msgDetail;						
				} 
				else if (invTrans.getTt()==2) {
					messageLog = "Quit Transaction created for "+ msgDetail;						
				}
				else if (invTrans.getTt()==4){
					messageLog = "Transaction : Add tempoary delivery stop for "+msgDetail;
				}
				writeMsgInLog("\t\t"+messageLog, proxyPL);
				// Stored whether valid or marked with status 3, then committed on its own.
				pdRouteAssistantTransaction.create(ra);
				Transaction.commit();
			} catch (Exception ex) {
				writeLogs(ex.getMessage(), proxyPL, ex);
				// A failed store rolls back only this transaction.
				Transaction.rollback();
				continue;
			}
			// Skipped transactions do not advance the bar.
			if (proxyPL!=null) {
				proxyPL.incrementSubUnitsBar();
			}
		}
		return true;
	}
}

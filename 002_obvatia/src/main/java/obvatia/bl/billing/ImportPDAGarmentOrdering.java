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

@Service
@Scope("prototype")
public class ImportPDAGarmentOrdering implements MethodObject
{

    private final static String SPACE = " ";
    public final static String CRLF = "\r\n";
    private final static String TAB = "\t";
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
    private int settingActivateReplacementFlag;
    private boolean settingSwingSuitDelivery;
    private Plant plant;
    private String mobileDevice;
    private RALogFile log;
    private int debugLevel;
    private ArrayList selection = null;
    Date currentDate;
    Date dateForUpdate;
    private int defaultWearerNr;
    private final Object syncObj = new Object();
    private boolean isAMM = false;
    private boolean isAUS = false;
    private boolean useRouteCheckInScreen;
    private int wearerInventorySelection;
    private ScanService scanService;

    public void initialize(Date dateRoute) throws ServerArchipelException
    {
        String languageCode = this.session.getCurrentLanguage().getCode();
        languageCode = languageCode.toLowerCase();

        // Setting used for the Replacement flag
        settingActivateReplacementFlag = 1;
        try {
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

        currentDate = new java.sql.Date(System.currentTimeMillis());
        if (dateRoute != null)
        {
            // A route date after today is capped to today; a null route date defers the choice to
            // getDateForUpdate per customer.
            this.dateForUpdate = (dateRoute.after(currentDate)) ? this.currentDate : dateRoute;
        }
        else
        {
            this.dateForUpdate = null;
        }

        // Setting used for Default wearer number
        try {
            this.defaultWearerNr = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
                    "DEFAULTWEARERNR");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting DEFAULTWEARERNR System setting");
        }

        try 
        {
            // Both flags stay false if the database code cannot be read.
            this.isAMM = AppServer.getInstance().getDatabaseCode().equals("AMM");
        } 
        catch (Exception e) 
        {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
        
        try 
        {
            this.isAUS = AppServer.getInstance().getDatabaseCode().equals("AUS");
        } 
        catch (Exception e) 
        {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
        
        this.useRouteCheckInScreen = false;
        try 
        {
            this.useRouteCheckInScreen = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USEROUTECHECKINSCREEN");
        } 
        catch (Exception e) 
        {
            this.writeInLog("Error USEROUTECHECKINSCREEN", 3);
        }
        
        this.wearerInventorySelection = 0;
        try 
        {
            this.wearerInventorySelection = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "WEARERINVENTORYSELECTION");
        } 
        catch (Exception e) 
        {
            this.writeInLog("Error WEARERINVENTORYSELECTION", 3);
        }

    }

    public void setPlantLogFile(Plant plant, String mobileDevice, RALogFile log, int debugLevel)
    {
        this.plant = plant;
        this.mobileDevice = mobileDevice;
        this.log = log;
        this.debugLevel = debugLevel;
    }

    public void writeMsgInLog(String msg)
    {
        this.writeMsgInLog(msg, null);
    }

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

    public void writeInLog(String msg, int priority)
    {
        if (this.log != null)
        {
            this.log.write(msg, priority);
        }
    }

    private void writeLogs(String msg, ProxyCallbackProgressListener proxyPL)
    {
        if (proxyPL != null)
        {
            proxyPL.setErrorMessage(msg);
        }
        writeInLog(msg, 3);
    }

    private void writeMsgLogs(String msg, ProxyCallbackProgressListener proxyPL)
    {
        if (proxyPL != null)
        {
            // Informational messages are sent to the listener as errors but logged at priority 1.
            proxyPL.setErrorMessage(msg);
        }
        writeInLog(msg, 1);
    }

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

    protected void writeLogs(String msg, int priority, Exception ex)
    {
        if (log != null)
        {
            this.log.write(msg, priority);
            if (ex != null)
            {
                // Initial buffer capacity for the stack trace; the stream grows past it if needed.
                int bufferSize = 1048576;//1Mb
                ByteArrayOutputStream os = new ByteArrayOutputStream(bufferSize);
                PrintStream ps = null;

                try
                {
                    // UTF-8 is used both to print and to read back the trace so characters survive
                    // the round trip.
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
        // Returns null when the database is not AMM, so callers treat the item as not found.
        if (!this.isAMM)
        {
            writeMsgInLog("AMM MODULE NOT DEFINED ", proxyPL);
            return null;
        }
        try
        {
            UniqueItemFixedInfo uif = pdUniqueItem.getUniqueItemAMM(uniqueItemID, custNumber, wearerNumber);
            if (uif == null)
            {
                writeLogs("AMM MODULE : Non pool item  " + uniqueItemID + " does not exists for Customer"
                        + " " + custNumber + " Wearer  " + wearerNumber, proxyPL);
                return null;
            }
            // only the id of the item is used
            long itemID = uif.getID();
            UniqueItem ui = scanService.getUniqueItem(itemID, false);
            return ui;
        }
        catch (Exception ex)
        {
            writeLogs("Error when loading uniqueId for AMM module:   Unique Item " + uniqueItemID + " Customer"
                    + " " + custNumber + " Wearer  " + wearerNumber, proxyPL, ex);
            // Errors are rolled back here and null is returned, so the caller logs it as not found
            // and skips the item.
            Transaction.rollback();
        }
        return null;
    }
    
    private Date getDrivingDate(long routeControlID) throws Exception
    {
        // A route control ID of 0 counts as not set and gives null; a failing lookup gives today
        // instead.
        if (routeControlID != 0)
        {
            try
            {
                String[] colNames = { "ROUTECONTROL_ID" };
                Object[] colValues = { routeControlID };
                return (Date) HelperService.getObjectByCode("ROUTECONTROL", "DRIVINGDATE", 1, colNames, colValues, Date.class);
            }
            catch (Exception ex)
            {
                writeLogs("Error when determine driving date route    " + routeControlID, ex);
                return (this.currentDate);
            }
        }
        else 
        {
            writeErrInLog("Error routeControlID not set, please check!" + routeControlID);
            return (null);
        }
    }

    private Date getInvoiceDate(long routeControlID, long customerID)
    {
        Date invoiceDate = null;
        // Either ID being 0 skips the lookup and gives null, which callers read as not found; a
        // lookup error gives today.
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
    
    private void getDateForUpdate(long routeControlID, long customerID) throws Exception 
    {
        // Only fills the date when initialize got no route date; a date given there always wins.
        if(this.dateForUpdate == null)
        {
            // Non-AUS databases use the route driving date, capped at today; AUS uses the invoice
            // date of the route and customer as it stands, without capping.
            if(!this.isAUS)
            {
                Date dateRoute = getDrivingDate(routeControlID);
                if(dateRoute != null)
                {
                    // A future driving date is replaced by today, so flags are never dated ahead.
                    this.dateForUpdate = (dateRoute.after(this.currentDate)) ? this.currentDate : dateRoute;
                }
                else
                {
                    writeErrInLog("Error routeControlID not set, please check! dateForUpdate is now curent date " + dateForUpdate);                
                    // Falls back to today when the route control ID is 0; getDrivingDate itself
                    // already returns today on a lookup error.
                    this.dateForUpdate = currentDate;
                }
            }
            else 
            {
                Date invoiceDate = getInvoiceDate(routeControlID, customerID);
                if (invoiceDate != null)
                {
                    this.dateForUpdate = invoiceDate;
                }
                else
                {
                    writeErrInLog("Error routeControlID or customerID not set, please check! dateForUpdate is now curent date " 
                                    + dateForUpdate);
                    this.dateForUpdate = currentDate;
                }
            }
        }        
    }

    private void importGarmFlagsPerCustomer(ProxyCallbackProgressListener proxyPL, String directory, Customer cust,
                                            GarmFlagsPerCustXML garmFlagCustXML) throws Exception
    {
        boolean bWarning = false;
        // The business unit and plant are switched to the customer's default BU before lookups,
        // since item lookup by ID code uses the current business unit.
        setBU_Plant(proxyPL, cust.getDefaultBU());
        if (!garmFlagCustXML.isImported())
        {
            if (proxyPL != null)
            {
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
            
            // Fixes the date for all flags of this customer; once set, dateForUpdate is reused for
            // every later customer handled by this instance.
            getDateForUpdate(garmFlagCustXML.getRouteID(), cust.getID());
            msgError = "Error when import garment flags for customer " + cust.getNumber();
            while (itGarmFlags.hasNext())
            {
                garmFlag = (GarmFlagsXML) itGarmFlags.next();
                flag = new Flag(garmFlag.getFlagID());
                try
                {
                    msgError = "Error placing flag: flag deleted from flag table";
                    pdFlag.load(flag);
                    try
                    {
                        ui = null;
                        // AMM lookup is used only when the AMM database is active and the code is
                        // exactly 7 characters; any other code, including null, is resolved by ID
                        // code within the current business unit.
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
                            Transaction.rollback();
                            continue;
                        }

                        // non-pool item: load its non-pool data
                        if (ui.getPoolItem() == 2 && pdUniqueItem.uniqueItemNonPoolExists(ui.getID()))
                        {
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
                                writeLogs(msgError, proxyPL, e);
                                Transaction.rollback();
                                continue;
                            }
                        }
                        // pool item: load it together with its distribution point
                        if (ui.getPoolItem() != 2)
                        {
                            UniqueItemPool uip = new UniqueItemPool(ui.getID());
                            pdUniqueItem.load(uip);
                            if (uip.getDistributionPoint() != null)
                            {
                                pdDistributionPoint.loadRelatedInfo(uip.getDistributionPoint());
                            }
                        }

                        // place the flag on the unique item
                        uif = new UniqueItemFlag(flag, this.dateForUpdate, garmFlag.getRemark());
                        uif.setUniqueItemID(ui.getID());
                        msgError = "Flag " + flag.getCode() + " is already on ID Code PDA " +
                                garmFlag.getGarmFlagID() + " ID CODE " + ui.getID();
                        // Set just before the create so that a failure in create is reported as a
                        // warning ("flag already on item") instead of an error; any earlier
                        // failure leaves it false and is logged as an error.
                        bWarning = true;
                        pdUniqueItemFlag.create(uif);
                        Transaction.commit();
                    }
                    catch (Exception e)
                    {
                        // The flag is reset after use so a later failing item in the same customer
                        // is not also reported as a warning by mistake.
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
                        // Every failed item is rolled back on its own and the loop goes on, so one
                        // bad garment never blocks the flags of the others; successful items were
                        // already committed one by one.
                        Transaction.rollback();
                    }
                }
                catch (Exception ex)
                {
                    writeLogs(msgError, proxyPL, ex);
                    Transaction.rollback();
                }
            }
            if (proxyPL != null)
            {
                proxyPL.incrementSubUnitsBar();
            }
            // An empty directory string skips file cleanup; otherwise the customer's processed XML
            // under "After Arrival" must be deletable, or the whole import stops with an
            // exception.
            if (!directory.equals(""))
            {
                File file = new File(directory + File.separator + "After Arrival",
                                      "GarmentFlags_" + cust.getID() + ".xml");
                int statusDelete = checkIfCanDelete(directory, "GarmentFlags", cust.getID(), file);
                if (statusDelete == -1)
                {
                    throw new Exception("Cannot delete " + file.getName() + file.getPath());
                }
            }
            // Marked imported only after every item and the file cleanup, so a thrown exception
            // leaves the customer to be imported again; a customer already marked is skipped.
            garmFlagCustXML.setIsImported(true);
        }
    }

    public boolean importGarmFlags(ProxyCallbackProgressListener proxyPL, ArrayList garmFlagCust, String directory) throws Exception
    {
        try
        {
            // A null list counts as success with nothing to import.
            if (garmFlagCust == null)
            {
                return true;
            }
            Iterator itGarmFlags = garmFlagCust.iterator();
            GarmFlagsPerCustXML garmFlagCustXML = null;
            Customer cust;

            if (proxyPL != null)
            {
                proxyPL.setNoOfSubunitsBar(garmFlagCust.size());
            }

            while (itGarmFlags.hasNext())
            {
                garmFlagCustXML = (GarmFlagsPerCustXML) itGarmFlags.next();
                cust = pdCustomer.getCustomerMinimalInfo(garmFlagCustXML.getCustID());
                // Without a progress listener, imports run one customer at a time under syncObj;
                // with a listener no lock is taken.
                if (proxyPL == null)
                {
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
        // Stop ID -1 means the match is not limited to a stop.
        return checkIfCanDelete(directory, startNameFile, custID, -1, file);
    }

    /**
     * Deletes the given file, or otherwise the matching files in the directory.
     * @return -1 when the file could not be deleted
     */
    private int checkIfCanDelete(String directory, String startNameFile, long custID, long stopID, File file)
    {
        int statusFileDelete = 1;
        // The named file is deleted when present; otherwise the directory is searched for files by
        // name prefix, customer and stop ID, and -1 from that search means a match exists but
        // could not be deleted.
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
                ExceptionHandlerServer.addToLog("file can not be deleted but exists" + " path file ="
                                                + file.getAbsolutePath());
            }
        }
        return statusFileDelete;
    }
}

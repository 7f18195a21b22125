package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDInternetOrder;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.garment.IPDCustomerGarmentDispenser;
import obvatia.dal.garment.IPDGDTransaction;
import obvatia.dal.garment.IPDGarmentDispenser;
import obvatia.dal.garment.IPDGarmentDispenserMessage;
import obvatia.dal.garment.IPDImage;
import obvatia.dal.garment.IPDLocker;
import obvatia.dal.garment.IPDQualityGrade;
import obvatia.dal.garment.IPDStandardInventory;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.garment.IPDWearerFunction;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDSizeType;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDRaggedItem;
import obvatia.dal.scan.IPDScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.BufferedWriter;
import java.io.File;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.ProductSize;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import obvatia.bl.delivery.Status;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.util.SelectionCriteria;
import java.io.IOException;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.Transaction;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.bl.customer.DistributionPoint;
import java.io.FileNotFoundException;
import java.util.List;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.Main;
import obvatia.bl.scan.ScanMgr;
import obvatia.bl.scan.ScanProcedures;
import obvatia.util.SessionCache;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import java.io.FilenameFilter;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Comparator;
import obvatia.bl.product.FinishingMethod;
import java.text.MessageFormat;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.ScanException;
import obvatia.exceptions.UniqueConstrainedException;
import java.util.HashMap;

/**
 * Prototype scope gives each use its own instance, so the per-run fields below (session, export
 * buffers, counters and the non-thread-safe SimpleDateFormat objects) are not shared between runs.
 */
@Service
@Scope("prototype")
public class GarmentDispenserInterface implements MethodObject {
    
    private static final String SPACE = " ";
    private static final String TAB = "\t";
    
    public static final String CRLF = "\r\n";
    
    public static final String FILE_IMP_UNIMAT = "IMP_UNI.txt";
    
    public static final String IMPORT_DIR = "UPLOAD";
    public static final String EXPORT_DIR = "DOWNLOAD";
    public static final String PROCESSED_DIR = "Processed";
    
    private String charsetName;
    
    private ScanService scanService;
    private GarmentService garmentService;

    private HelperService helperService;
    
    private Session session = AppServer.getCurrentSession();
    
    private IPDCustomer pdCustomer;
    private IPDWearerEmployment pdWearerEmployment;
    private IPDCustomerGarmentDispenser pdCustomerGarmentDispenser;
    private IPDGarmentDispenser pdGarmentDispenser;
    private IPDGDTransaction pdGDTransaction;
    private IPDQualityGrade pdQualityGrade;
    private IPDUniqueItem pdUniqueItem;
    private IPDUniqueItemFlag pdUniqueItemFlag;
    private IPDUniqueItemNonPool pdUniqueItemNonPool;
    private IPDWearer pdWearer;
    private IPDScan pdScan;
    private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDProductSize pdProductSize;
    private IPDWearerFunction pdWearerFunction;
    private IPDStandardInventory pdStandardInventory;
    private IPDWearerInventory pdWearerInventory;
    private IPDRaggedItem pdRaggedItem;
    private IPDWorkOrder pdWorkOrder;
    private IPDSizeDefinition pdSizeDefinition;
    private IPDNonUniqueItem pdNonUniqueItem;
    private IPDUniqueIdConfiguration pdUniqueIdConfiguration;
    private IPDDeliveryVariations pdDeliveryVariations;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDStatus pdStatus;
    private IPDLocker pdLocker;
    private IPDProduct pdProduct;
    private IPDDistributionPoint pdDistributionPoint;
    private IPDDepartment pdDepartment;
    private IPDLanguage pdLanguage;
    private IPDPlant pdPlant;
    private IPDCurrency pdCurrency;
    private IPDGarmentDispenserMessage pdGarmentDispenserMessage;
    private IPDInternetOrder pdInternetOrder;
    private IPDImage pdImage;
    private IPDSizeType pdSizeType;
    private IPDDeliveryScan pdDeliveryScan;
    
    ABSResourceBundle res ;
    
    private Stay stayClean;
    private Stay stayIssue;
    private Stay staySoil;
    private Stay stayOutOfGD;
    
    private TransactionType transactionTypeClean;
    private TransactionType transactionTypeIssue;
    private TransactionType transactionTypeSoil;
    private TransactionType transactionTypeOutOfGD;
    
    private ArrayList plantCodesWithKUAModule;
    
    private ArrayList scanStatuses=null;
    
    private Plant processPlant= null;

    private static final int TABLE_TYPE_PRODUCT=1;
    private static final int TABLE_TYPE_SIZE=2;
    
    private int interfaceType;

    
    protected SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
    protected SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm");
    
    private ArrayList prodCodeIssue = null;
    private ArrayList recordsUnimat = null;
    private long nG1;
    private long nG2;
    
    private ArrayList exportCustG1 = null;
    private ArrayList exportCustG2 = null;
    
    private ArrayList custImported = null;
            
  String dirPath=null;

    private boolean hasProcessedErrors = false;

    /**
     * Messages use the session language, lowercased, combined with the JVM default country, e.g.
     * language "NL" on a host with country "BE" gives the locale nl_BE.
     */
    public GarmentDispenserInterface() throws ServerArchipelException {
        String languageCode = session.getCurrentLanguage().getCode();
        Locale defaultLocale = Locale.getDefault();
        String country = defaultLocale.getCountry();
        languageCode = languageCode.toLowerCase();
        
        res = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(languageCode, country));
                
        // A failure to read the KUA plant list is only logged, so construction still succeeds and
        // plantCodesWithKUAModule stays null.
        try{
            plantCodesWithKUAModule = ServerMgr.getInstance().getPlantCodesFromLicenceHavingModule("KUA");
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgCannotFindPlantsForKUA"));
        }
        
        // Log files for this interface go into an "UpdateGarmentDispenser" subfolder of the common
        // log folder.
        dirPath = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "UpdateGarmentDispenser";
    }
    
    public void setInterfaceType(int interfaceType){
        this.interfaceType=interfaceType;
    }
    
    
    /**
     * Writes I_UPLOAD.TXT for one customer into <PATHFORTRANSFERGDINFO>/<customer
     * number>/DOWNLOAD. Interface types 3 and 4 produce quoted, comma-separated lines. Every other
     * type produces fixed-width records framed by a "000" header and a "999" footer. The boolean
     * flags choose which sections are written, and the sections always appear in the order fixed
     * info, wearers, garments.
     */
    public void exportKRData(CallbackObject progress, long customerID, String minGDCode, String maxGDCode, Date fromIssueDate, Date toIssueDate, boolean exportWearers, boolean exportGarments, boolean exportFixedInfo,boolean includeAssignedGarments,int gdInterface)
            throws ServerArchipelException {
        ScheduledProcessLogFile log = null;
        long absLogProcessJobID = -1;
        int systemSettingLogDestination = 1;
        
        String path="";
        File dir;
        String exportFileNameNVBA = "";
        
        Customer customer = null;
        boolean folderCreated = false;    

        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);        
        BufferedWriter file = null;
        
                try {       
                    // The customer is loaded before the log exists, so a failure here leaves log
                    // null. This is why the catch and finally blocks check log for null.
                    customer=pdCustomer.getCustomerMinimalInfo(customerID);
                    
                    log = new ScheduledProcessLogFile("InitialUpload_ExportFixedInfo_" + "Customer" + customer.getNumber(), ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())), absLogProcessJobID, systemSettingLogDestination, dirPath);
                   
                    proxyPL.startProcess();
                    
                    //check for DownloadPath
                    try{
                        // If the setting cannot be read, the run stops before any folder or file
                        // is created.
                        path=AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PATHFORTRANSFERGDINFO");
                    } catch(Exception e){
                        proxyPL.setMessage(res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_"));
                        log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_"));
                        proxyPL.endProcess(session);
                        ExceptionHandlerServer.handle(e);
                        return;
                    }
                    path+=File.separator + customer.getNumber() + File.separatorChar + EXPORT_DIR;              
                    dir = new File(path);
                    // The folder tree is created only when it is missing. A failed mkdirs aborts
                    // the run through the general catch.
                    if (!dir.isDirectory())              
                    {                  
                         folderCreated=dir.mkdirs();
                         if (!folderCreated)
                                throw new Exception("Failed to create file!");                         
                    }              
                    path = dir.getPath();          
                    exportFileNameNVBA=path + File.separatorChar + "I_UPLOAD.TXT";

                    Charset asciiCharset = getAsciiCharset();
    
                try {
                    // The export file is opened with the charset from getAsciiCharset. If opening
                    // fails, the run returns at once, and the finally block still ends the
                    // progress and the log.
                    file = new BufferedWriter(new FileEncodingWriter(exportFileNameNVBA, asciiCharset));
                } catch (Exception e) {
                    proxyPL.setMessage(res.getString("proxyPL_Message301") + " " + exportFileNameNVBA + " " + e.getMessage());
                    log.addMessageLinePlusNewLine(res.getString("proxyPL_Message301") + " " + exportFileNameNVBA + " " + e.getMessage());
                    proxyPL.endProcess(session);
                    ExceptionHandlerServer.handle(e);
                    return;
                } 

                CustomerGarmentDispenser cgd = null;
                // Types 3 and 4 get no header record and no CustomerGarmentDispenser, so cgd stays
                // null for them.
                if(interfaceType!=3 && interfaceType!=4){
                    //HEADER REC
                    file.write("000");
                    file.write(SPACE + SPACE);
                    String filename="I_UPLOAD.TXT";
                    // The file name field is right-padded with spaces to a fixed width of 40
                    // characters.
                    filename = ABSUtil.rightPad(filename, 40, SPACE.charAt(0));
                    file.write(filename);
                    file.write(SPACE + SPACE);
                    Calendar cal = Calendar.getInstance();
                    // Calendar.MONTH is zero-based, hence the +1. Each part is passed through
                    // fill2chars, so 5 March at 09:07:03 yields ...0305090703.
                    file.write(ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.YEAR))) + ABSUtil.fill2chars(String.valueOf(1 + cal.get(Calendar.MONTH))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)))
                            + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.SECOND))));
                    file.write(CRLF);

                    cgd = new CustomerGarmentDispenser(customer.getID());
                    pdCustomerGarmentDispenser.loadInfo(cgd);
                }
                
                //FIXED INFO
                if (exportFixedInfo) {
                    exportFixedInfo(proxyPL,log,file,customerID,minGDCode, maxGDCode, fromIssueDate, toIssueDate,exportGarments,cgd);
                }

                //WEARERS
                if (exportWearers) {
                    exportWearersKR(proxyPL,log, file, customerID, minGDCode, maxGDCode,cgd,gdInterface);                                      
                }
                
                //EXPORT RECORD FOR WEARERS AND PRODUCTS
                if((interfaceType==3 || interfaceType==4) && exportGarments){
                    exportGarmentsKR(proxyPL,log,  file, customerID,minGDCode,maxGDCode,fromIssueDate,toIssueDate,includeAssignedGarments,null);
                    exportProductPerWearerFunctionUnimat(proxyPL,log,file,customerID);
                }

                //CLOTH ITEMS KR
                if(interfaceType!=3 && interfaceType!=4 && exportGarments){
                    exportGarmentsKR(proxyPL,log,  file, customerID, minGDCode, maxGDCode, fromIssueDate, toIssueDate,includeAssignedGarments,cgd);
                }

                //FOOTER REC
                if(interfaceType!=3 && interfaceType!=4){
                    file.write("999" + CRLF);
                }
                else{
                    // The count line is written before the records it counts: "0", date as
                    // yyyyMMdd, time as HHmm, then the number of buffered lines, e.g.
                    // "0","20240105","0930","12".
                    int nrExportedTrans = 0;

                    // recordsUnimat may be null or empty when nothing was buffered, and the count
                    // is then 0.
                    if(recordsUnimat!=null && recordsUnimat.size()>0){
                        nrExportedTrans=recordsUnimat.size();
                    }

                    file.write("\"" + 0 + "\"" + "," + "\"" + fmt.format(Calendar.getInstance().getTime()) + "\"" + ",");
                    file.write("\"" + timeFormat.format(Calendar.getInstance().getTime()) + "\"" + "," + "\"" + nrExportedTrans + "\"");
                    file.write(CRLF);
                    
                    if(nrExportedTrans>0){
                        // Buffered lines are written in two passes. Lines not starting with "C"
                        // come first, and all lines starting with "C" come last, each pass keeping
                        // its buffered order.
                        for(String lineUnimat : (ArrayList<String>) recordsUnimat){
                            if(!lineUnimat.startsWith("\"C\"")){
                                file.write(lineUnimat);
                                file.write(CRLF);
                            }
                        }
                        
                        for(String lineUnimat : (ArrayList<String>) recordsUnimat){
                            if(lineUnimat.startsWith("\"C\"")){   
                                file.write(lineUnimat);
                                file.write(CRLF);
                            }
                        }                        
                    }
                }

                // The success message is reached only when every selected section was written
                // without an exception.
                proxyPL.setMessage(res.getString("msgExport_Fixed_Info") + " " + customer.getNumber() + " " + res.getString("msgsuccesfully_created_in") + " " + exportFileNameNVBA);
                log.addMessageLinePlusNewLine(res.getString("msgExport_Fixed_Info") + " " + customer.getNumber() + " " + res.getString("msgsuccesfully_created_in") + " " + exportFileNameNVBA);
                
            } catch (ProcessCancelledException pce) {
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
                proxyPL.setMessage(res.getString(" proxyPL_Message87") + " " + ex.getMessage());
                // endProcess is called here and again in finally, so the progress listener may be
                // ended twice on a failed run.
                proxyPL.endProcess(session);
                try {
                    if (log != null) {
                        log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + ex.getMessage());
                    }
                } catch (ServerArchipelException saex) {
                }
                // This return does not skip the finally block, so the partly written file is still
                // flushed and closed.
                return;
            }
             finally {
                // The file is flushed and closed on every path, including early returns. A close
                // failure is only logged, so it cannot hide an earlier exception.
                if (file != null) {
                    try {
                        file.flush();
                        file.close();
                    } catch (Exception e) {
                        ExceptionHandlerServer.handleWithLogOnly(e,"");
                    }
                }
                proxyPL.endProcess(session);
                if (log != null) {
                    try {
                        // Failures while ending the log are ignored, so ending the log never
                        // raises an error from this method.
                        log.end();
                    } catch (ServerArchipelException e) {
                    }
                }
            }
    }

    /**
     * Each export section is switched on by its flag; minGDCode/maxGDCode and the issue dates only
     * narrow the queries handed to the data layer. On any failure the error is handled and
     * reported to progress and log, and nothing is thrown to the caller.
     */
    public void exportInitialABSStandardOrWKNCData(CallbackObject progress,
                                                   long customerID,
                                                   String minGDCode,
                                                   String maxGDCode,
                                                   java.sql.Date fromIssueDate,
                                                   java.sql.Date toIssueDate,
                                                   boolean exportWearers,
                                                   boolean exportGarments,
                                                   boolean exportFixedInfo,
                                                   boolean includeAssignedGarments)
            throws ServerArchipelException {

        String path = "";
        long absLogProcessJobID = -1;
        int systemSettingLogDestination = 1;
        ScheduledProcessLogFile log = null;
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
        BufferedWriter file = null;
        boolean exportSecondary = false;
        // The same charset is used to write the file and to read it back for the emptiness check,
        // so both sides agree on the bytes.
        Charset asciiCharset = getAsciiCharset();
        try {
            Customer customer = pdCustomer.getCustomerMinimalInfo(customerID);
            // The log is created before any setting is read, so the early returns below can still
            // write their message to it; the finally block closes it on every path.
            log = new ScheduledProcessLogFile("InitialUpload_ExportFixedInfo_Customer" + customer.getNumber(), ABSUtil.getTimestampToString(new java.sql.Timestamp((System.currentTimeMillis()))), absLogProcessJobID, systemSettingLogDestination, dirPath);

            proxyPL.startProcess();
            CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(customer.getID());
            pdCustomerGarmentDispenser.loadInfo(cgd);
            try {
                path = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PATHFORTRANSFERGDINFO");
            } catch (Exception e) {
                proxyPL.setMessage(res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_"));
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_"));
                // endProcess is also called again by the finally block, so on this path it runs
                // twice.
                proxyPL.endProcess(this.session);
                ExceptionHandlerServer.handle(e);
                return;
            }

            // A failure reading EXPORTSECONDARYIDCODE returns without a progress or log message.
            // The finally block still ends progress and log.
            try {
                exportSecondary = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTSECONDARYIDCODE");
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return;
            }
            // Target folder is <PATHFORTRANSFERGDINFO>/<customer number>/DOWNLOAD, created with
            // all parents when missing.
            path += File.separator + customer.getNumber();
            path += File.separatorChar + "DOWNLOAD";
            File dir = new File(path);
            boolean folderCreated = false;
            if (!dir.isDirectory()) {
                folderCreated = dir.mkdirs();
                if (!folderCreated) {
                    throw new Exception("Failed to create file!");
                }
            }
            path = dir.getPath();
            Calendar cal = Calendar.getInstance();
            // Each part is run through fill2chars, giving a timestamp such as 202403051407 for 5
            // March 2024 14:07. Two runs within the same minute produce the same name for the same
            // customer.
            String nameDate = ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.YEAR)))
                    + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH) + 1))
                    + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)))
                    + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)))
                    + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)));
            String fileName = path + File.separatorChar + "INIT_" + nameDate + "_" + customer.getNumber() + ".csv";

            try {
                file = new BufferedWriter(new FileEncodingWriter(fileName, asciiCharset));
            } catch (Exception ex) {
                proxyPL.setMessage(res.getString("proxyPL_Message301") + " " + fileName + " " + ex.getMessage());
                log.addMessageLinePlusNewLine(res.getString("proxyPL_Message301") + " " + fileName + " " + ex.getMessage());
                proxyPL.endProcess(this.session);
                ExceptionHandlerServer.handle(ex);
                return;
            }
            // Four units, one per section: fixed info, wearers, non-pool garments, pool garments.
            // Every section increments the bar once whether it runs or not, so the bar always
            // reaches 4.
            proxyPL.setNoOfUnitsBar(4);

            if (exportFixedInfo) {
                proxyPL.setMessage(res.getString("proxyPL_Message700"));
                log.addMessageLinePlusNewLine(res.getString("proxyPL_Message700"));

                ArrayList plpclist = pdProductListPerCustomer.getPLPCForGDABSStandardInitialUpload(customer.getID());
                if (plpclist.size() > 0) {
                    java.util.Iterator it = plpclist.iterator();
                    while (it.hasNext()) {
                        long plpcID = ((Long) it.next()).longValue();
                        ProductListPerCustomer plpc = new ProductListPerCustomer(plpcID);
                        pdProductListPerCustomer.load(plpc);
                        String sizeType = null;
                        sizeType = pdSizeType.getSizeTypeCodeForProduct(plpc.getProduct().getID());
                        // Record 10: product line per product list entry. The image code field is
                        // left empty when the product has no image; the line always ends with a
                        // trailing separator before CRLF.
                        file.write("10;0;" + customer.getNumber() + ";" + plpc.getProduct().getCode() + ";" + plpc.getProduct().getDescription(session.getCurrentLanguage()) + ";" + sizeType + ";");
                        if (plpc.getProduct().getImage() != null)
                            file.write(plpc.getProduct().getImage().getCode() + "");
                        file.write("\r\n");

                        ArrayList productSizes;
                        // A size definition code of "*" means all sizes of the product. One record
                        // 12 is written for each size, each with its own sequence number.
                        if (plpc.getSizeDefinition().getCode().equals("*")) {
                            productSizes = pdProductSize.getAllProductSizes(plpc.getProduct().getID());
                            if (productSizes != null && productSizes.size() > 0) {
                                java.util.Iterator iterator = productSizes.iterator();
                                while (iterator.hasNext()) {
                                    ProductSize ps = (ProductSize) iterator.next();
                                    int sequenceNumber = pdProductSize.getSequenceNumberForProductSizeWC(plpc.getProduct().getCode(), ps.getCode());
                                    file.write("12;0;" + ps.getProduct().getCode() + ";" + ps.getCode() + ";" + String.valueOf(sequenceNumber) + ";");
                                    // Interface type 6 adds the customer number as an extra
                                    // trailing field on record 12 and enables the record 20 wearer
                                    // functions below.
                                    if (cgd.getInterfaceI() == 6)
                                        file.write(String.valueOf(customer.getNumber()));
                                    file.write("\r\n");
                                }
                            }
                        } else {
                            // For a specific size definition, only one record 12 is written. Its
                            // product and size fields come from the first two list elements, so
                            // this branch relies on that list's layout, not on ProductSize
                            // objects.
                            productSizes = pdProductSize.getProductSizeForSizeDefinition(plpc.getProduct().getID(), plpc.getSizeDefinition().getID());
                            if (productSizes != null && productSizes.size() > 0) {
                                int sequenceNumber = pdProductSize.getSequenceNumberForProductSizeWC(plpc.getProduct().getCode(), plpc.getSizeDefinition().getCode());
                                file.write("12;0;" + productSizes.get(0) + ";" + productSizes.get(1) + ";" + String.valueOf(sequenceNumber) + ";");
                                if (cgd.getInterfaceI() == 6)
                                    file.write(String.valueOf(customer.getNumber()));
                                file.write("\r\n");
                            }
                        }
                    }
                } else {
                    proxyPL.setMessage("\t" + res.getString("proxyPL_Message701"));
                    log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message701"));
                }
                // The proxyPL_Message701 notice for no wearer functions is the same message used
                // for an empty product list above.
                if (cgd.getInterfaceI() == 6) {
                    ArrayList wFunctions = pdWearerFunction.getWearerFunctionsForWNCInitialExport(customerID);
                    if (wFunctions != null && wFunctions.size() > 0) {
                        java.util.Iterator iter = wFunctions.iterator();
                        while (iter.hasNext()) {
                            WearerFunction wf = (WearerFunction) iter.next();
                            file.write("20;0;" + customer.getNumber() + ";" + wf.getCode() + ";" + wf.getDescription() + ";" + wf.getExportGDCode() + ";" + wf.getDefaultDispenseCredit() + ";" + "\r\n");
                        }
                    } else {
                        proxyPL.setMessage("\t" + res.getString("proxyPL_Message701"));
                        log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message701"));
                    }
                }
                proxyPL.incrementBar();
            } else {
                proxyPL.incrementBar();
            }

            if (exportWearers) {
                proxyPL.setMessage(res.getString(" proxyPL_Message97"));
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message97"));

                ArrayList welist = pdWearerEmployment.getWEForABSStandardInitialUpload(customer.getID(), minGDCode, maxGDCode);
                // welist holds IDs, not objects. Each employment and its wearer is loaded
                // separately, one database round trip per wearer.
                if (welist.size() > 0) {
                    java.util.Iterator it = welist.iterator();
                    while (it.hasNext()) {
                        long weID = ((Long) it.next()).longValue();
                        WearerEmployment we = new WearerEmployment(weID);
                        pdWearerEmployment.load(we);
                        Wearer w = new Wearer(we.getWearer().getID());
                        pdWearer.load(w);
                        file.write("30;0;" + customer.getNumber() + ";" + w.getWearerNumber() + ";" + w.getFullName() + ";" + we.getGarmentDispenser().getCode() + ";");
                        // Any sex value other than 'M', including an unset one, is exported as 1.
                        if (we.getWearer().getSex() == 'M')
                            file.write("0;");
                        else
                            file.write("1;");
                        // Fixed 0 field between sex and card number.
                        file.write("0;");
                        if (we.getCardNumber() != null)
                            file.write(we.getCardNumber());
                        file.write(";");
                        if (w.getFirstName() != null)
                            file.write(w.getFirstName() + "");
                        file.write(";");
                        if (we.getDistributionPoint().getDepartment() != null)
                            file.write(we.getDistributionPoint().getDepartment().getNumber() + "");
                        file.write(";");
                        // The department is loaded through the distribution point without the null
                        // check used two lines above, so an employment without a department ends
                        // this export through the outer catch.
                        Department d = new Department(we.getDistributionPoint().getDepartment().getID());
                        pdDepartment.load(d);
                        if (d.getCostCenter().getCode() != null)
                            file.write(d.getCostCenter().getCode() + "");
                        file.write(";");
                        // Dates equal to or beyond the system's maximum date mean open-ended and
                        // are written as an empty field. The same applies to the inactive date
                        // below.
                        if (w.getDateActive() != null && ABSUtil.compareSQLDates(w.getDateActive(), ABSUtil.getABSMaxDate()) < 0)
                            file.write(w.getDateActive() + "");
                        file.write(";");
                        if (w.getDateInactive() != null && ABSUtil.compareSQLDates(w.getDateInactive(), ABSUtil.getABSMaxDate()) < 0)
                            file.write(w.getDateInactive() + "");
                        file.write(";");
                        // A credit of zero or less is written as an empty field, not 0.
                        if (we.getDispenseCredit() > 0)
                            file.write(we.getDispenseCredit() + "");
                        file.write(";");
                        if (we.getWearerFunction() != null)
                            file.write(we.getWearerFunction().getCode() + "");
                        file.write(";");
                        file.write("\r\n");
                    }
                } else {
                    proxyPL.setMessage("\t" + res.getString(" proxyPL_Message98"));
                    log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message98"));
                }
                proxyPL.incrementBar();
            } else {
                proxyPL.incrementBar();
            }

            // A customer linked to a related pool dispenser gets its garments from the pool query
            // below instead of the non-pool query. With exportGarments set, exactly one of the two
            // garment sections writes lines.
            boolean isCustomerRelated = pdCustomerGarmentDispenser.isRelatedPoolCustomerGarmentDispenser(customerID);
            if (exportGarments && !isCustomerRelated) {
                proxyPL.setMessage(res.getString(" proxyPL_Message88"));
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message88"));

                ArrayList garments = pdWearerEmployment.getGarmentsInCirculationForABSStandardInitExport(customerID, minGDCode, maxGDCode, fromIssueDate, toIssueDate, includeAssignedGarments);
                if (garments == null || garments.size() == 0) {
                    proxyPL.setMessage("\t" + res.getString(" proxyPL_Message89"));
                    log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message89"));
                }
                else {
                    java.util.Iterator it = garments.iterator();
                    while (it.hasNext()) {
                        UniqueItemNonPool uinp = (UniqueItemNonPool) it.next();
                        WearerEmployment we = uinp.getWearerEmployment();
                        boolean bUseSecondayID = false;
                        if (we.getGarmentDispenser() != null)
                            bUseSecondayID = we.getGarmentDispenser().isUseSecondaryID();
                        // The global EXPORTSECONDARYIDCODE setting forces secondary IDs even when
                        // the employment's dispenser does not ask for them.
                        bUseSecondayID = bUseSecondayID || exportSecondary;
                        // When secondary IDs are required, garments without one are skipped
                        // entirely rather than exported under their primary ID.
                        if(bUseSecondayID && uinp.getSecondaryID() == null)
                            continue;
                            file.write("50;0;");
                        if (bUseSecondayID)
                            file.write(uinp.getSecondaryID());
                        else
                            file.write(uinp.getPrimaryID());
                        file.write(";");
                        // Second ID field: the secondary ID when the first field held the primary.
                        // When the first field held the secondary because of the global setting,
                        // the primary goes here. Otherwise the field is left empty.
                        if (uinp.getSecondaryID() != null && !uinp.getSecondaryID().isEmpty() && !bUseSecondayID)
                            file.write(uinp.getSecondaryID());
                        else if (exportSecondary)
                            file.write(uinp.getPrimaryID());
                        file.write(";");
                        // Garments of a pool dummy wearer count as pool items, and their wearer
                        // number field is left empty below.
                        if (uinp.getPoolItem() == 1 || uinp.getWearerEmployment().getWearer().isDummyForPool())
                            file.write("1");
                        else
                            file.write("0");
                        file.write(";");
                        file.write(uinp.getProduct().getCode() + ";" + uinp.getSizeDefinition().getCode() + ";" + customer.getNumber() + ";");
                        if (uinp.getWearerEmployment().getWearer().getWearerNumber() > 0 && !uinp.getWearerEmployment().getWearer().isDummyForPool())
                            file.write(Long.toString(uinp.getWearerEmployment().getWearer().getWearerNumber()));
                        file.write(";");
                        file.write(uinp.getWearerEmployment().getGarmentDispenser().getCode() + ";");
                        // Ownership flag is inverted: 0 means customer owned, 1 means not.
                        if (uinp.isCustomerOwned())
                            file.write("0;");
                        else
                            file.write("1;");
                        if (uinp.getUniqueItemFixedInfo().getLastIssueDate() != null)
                            file.write(uinp.getUniqueItemFixedInfo().getLastIssueDate() + "");
                        file.write(";");
                        // Only negative wash totals are left empty; zero is written as 0.
                        if (uinp.getWashesTotal() >= 0)
                            file.write(uinp.getWashesTotal() + "");
                        file.write(";");
                        file.write("\r\n");
                    }
                    }
                proxyPL.incrementBar();
            } else {
                proxyPL.incrementBar();
            }

            if (exportGarments && isCustomerRelated) {
                proxyPL.setMessage(res.getString(" proxyPL_Message88"));
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message88"));


                ArrayList uiIDs = pdWearerEmployment.getPoolItemForExportGarments(customerID, minGDCode, maxGDCode, fromIssueDate, toIssueDate);
                GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForCustomerPool(customerID);
                // For pool items, only the customer's pool dispenser decides the secondary ID
                // choice. The EXPORTSECONDARYIDCODE setting is not consulted here.
                boolean bUseSecondayID = gd != null && gd.isUseSecondaryID();
                if (uiIDs == null || uiIDs.size() == 0) {
                    proxyPL.setMessage("\t" + res.getString(" proxyPL_Message89"));
                    log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message89"));
                }
                else {
                    java.util.Iterator it = uiIDs.iterator();
                while (it.hasNext()) {
                    long uniqueItemID = ((Long) it.next()).longValue();
                    UniqueItemPool uniqueItemPool = new UniqueItemPool(uniqueItemID);
                    pdUniqueItem.load(uniqueItemPool);
                        // The secondary ID is loaded in a separate call. Without it,
                        // getSecondaryID would not be filled for the skip check and the ID fields.
                        pdUniqueItem.loadSecondaryIDInfo(uniqueItemPool);
                    if(bUseSecondayID && uniqueItemPool.getSecondaryID() == null)
                        continue;
                        file.write("50;0;");
                    if (bUseSecondayID) {
                        file.write(uniqueItemPool.getSecondaryID());
                    }
                    else {
                        file.write(uniqueItemPool.getPrimaryID());
                        }
                        file.write(";");
                    // Unlike the non-pool record, this second ID field never carries the primary
                    // ID.
                    if (uniqueItemPool.getSecondaryID() == null || uniqueItemPool.getSecondaryID().equals(""))
                        file.write("");
                    else if (!bUseSecondayID)
                            file.write(uniqueItemPool.getSecondaryID());
                    file.write(";");
                    if (uniqueItemPool.getPoolItem() == 1)
                            file.write("1");
                        else
                            file.write("0");
                        file.write(";");
                    file.write(uniqueItemPool.getProduct().getCode() + ";" + uniqueItemPool.getSizeDefinition().getCode() + ";" + customer.getNumber() + ";");
                    // A positive distribution point number is written with its own separator,
                    // followed by the unconditional one on the next line. So such lines get one
                    // more field than lines without a number.
                    if (uniqueItemPool.getDistributionPoint().getDistributionPointNumber() > 0)
                        file.write(uniqueItemPool.getDistributionPoint().getDistributionPointNumber() + ";");
                    file.write(";");
                        if (uniqueItemPool.isCustomerOwned())
                        file.write("0;");
                    else
                        file.write("1;");
                    if (uniqueItemPool.getUniqueItemFixedInfo().getLastIssueDate() != null)
                        file.write(uniqueItemPool.getUniqueItemFixedInfo().getLastIssueDate() + "");
                    file.write(";");
                    if (uniqueItemPool.getWashesTotal() >= 0)
                        file.write(uniqueItemPool.getWashesTotal() + "");
                    file.write(";");
                    file.write("\r\n");
                    }
                }
                proxyPL.incrementBar();
            } else {
                proxyPL.incrementBar();
            }
            // The writer must be flushed and closed before the file is reopened for reading;
            // otherwise buffered lines would not yet be on disk.
            if (file != null) {
                try {
                    file.flush();
                    file.close();
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
            }
            FileInputStream fis = new FileInputStream(fileName);
            BufferedReader bf = new BufferedReader(new InputStreamReader(fis, asciiCharset));

            // an export without any lines is removed again
            if (bf.readLine() == null) {
                // The reader is closed before delete, because an open handle can prevent deletion
                // on some platforms. The later close then runs on an already closed reader.
                File renamedFile = new File(fileName);
                boolean removedFile = false;
                if (renamedFile.exists()) {
                    if (bf != null) {
                        try {
                            bf.close();
                        } catch (Exception e) {
                            ExceptionHandlerServer.handleWithLogOnly(e, "");
                        }
                    }
                    removedFile = renamedFile.delete();
                    if (!removedFile) {
                        // Thrown into the outer catch, which reports it as an export failure.
                        throw new Exception("Error deleting file!");
                    }
                }
            } else {
                proxyPL.setMessage(res.getString("msgExport_Fixed_Info") + " " + customer.getNumber() + " " + res.getString("msgsuccesfully_created_in") + " " + fileName);
                log.addMessageLinePlusNewLine(res.getString("msgExport_Fixed_Info") + " " + customer.getNumber() + " " + res.getString("msgsuccesfully_created_in") + " " + fileName);
            }
            if (bf != null) {
                try {
                    bf.close();
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
            }

        } catch (ProcessCancelledException e) {
        } catch (Exception e) {
            // Progress is ended here and again in the finally block. The log message is best
            // effort, so a failure to write it is ignored.
            ExceptionHandlerServer.handle(e);
            proxyPL.setMessage( res.getString(" proxyPL_Message87") + " " + e.getMessage());
            proxyPL.endProcess(this.session);
            try {
                log.addMessageLinePlusNewLine( res.getString(" proxyPL_Message87") + " " + e.getMessage());
            } catch (ServerArchipelException e1) {
            }
            return;
        }
        finally {
            proxyPL.endProcess(this.session);
            if (log != null) {
                try {
                    log.end();
                } catch (ServerArchipelException e) {
                }
            }
        }
	}

    // The session is taken when the instance is built, so locale and business unit come from the
    // Unimat records pile up here across calls and are created lazily on first use; nothing in

    // Sets every matching dispenser transaction to status "30" of group "GD". A transaction
    // matches when it belongs to the customer, lies within the dispenser code bounds, was created
    // up to today and has status 10, 11 or 20.
    public void exportFlagAsSend(ProxyCallbackProgressListener proxyPL, long customerID, String minGDCode, String maxGDCode) throws ServerArchipelException
    {
        try
        {
            SelectionCriteria sc = null;
            sc = new SelectionCriteria();
            sc.addCondition("customer",                 1, customerID, 9);
            sc.addCondition("garmentDispenserCode",     4, minGDCode,  9);
            sc.addCondition("garmentDispenserCode",     5, maxGDCode,  9);
            // A java.sql.Date holding the current time is passed as the upper creation date limit.
            java.util.Date today = new Date(System.currentTimeMillis());
            sc.addCondition("creationDate",             5, today,   9);

            ArrayList possibleStatuses = new ArrayList();
            possibleStatuses.add("10");
            possibleStatuses.add("11");
            possibleStatuses.add("20");

            sc.addCondition("possibleStatuses", 1, possibleStatuses, 9);

            ArrayList gdTransaction = pdGDTransaction.getCollection(sc);
            Iterator it = gdTransaction.iterator();
            // The target status is looked up once, before the loop, and shared by all
            // transactions.
            Status statusExported = new Status(AppServer.getInstance().getStatusID("GD", "30", session.getLocale()));

            while (it.hasNext())
            {
                GDTransaction gdtransaction = (GDTransaction)it.next();
                gdtransaction.setStatus( statusExported );
                // A failed store is only reported, so the remaining transactions are still updated
                // and the run is not aborted.
                try
                {
                    pdGDTransaction.store(gdtransaction);
                }
                catch (Exception e)
                {
                    ExceptionHandlerServer.handle(e);
                }
            }

            // On success the progress listener gets a message, but endProcess is called only on
            // the failure path below.
            proxyPL.setMessage(res.getString("msgUpdateAsSent"));
        }
        catch (Exception e)
        {
            ExceptionHandlerServer.handle(e);
            proxyPL.setMessage(res.getString("proxyPL_Message87") + " " + e.getMessage());
            proxyPL.endProcess(session);
            // Any failure before or outside the per-row stores ends the progress process and
            // leaves the method with no exception thrown to the caller.
            return;
        }
    }


    // Writes the fixed-width master data file, one CRLF-terminated record per line, in this order:
    // 700 dispenser, 100 product, 300 size and 200 wearer function records. Interface types 3 and
    // 4 get none of these. Department and distribution point data follow only for type 2 with an
    // enhanced dispenser.
    public void exportFixedInfo(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile log, BufferedWriter file, long customerID, String minGDCode, String maxGDCode,
            java.sql.Date fromIssueDate, java.sql.Date toIssueDate, boolean exportGarments, CustomerGarmentDispenser cgd) throws IOException, ServerArchipelException {
        Customer customer = pdCustomer.getCustomerMinimalInfo(customerID);

        proxyPL.setMessage(res.getString("proxyPL_Message700"));
        log.addMessageLinePlusNewLine(res.getString("proxyPL_Message700"));
        long plantLanguageID = session.getCurrentBusinessUnit().getPlant().getLanguage().getID();

        if (interfaceType != 3 && interfaceType != 4) {
            proxyPL.setMessage("\t" + res.getString( "proxyPL_Message703"));
            ArrayList garmentDispensers = pdGarmentDispenser.getGarmentDispensersForInitialUpload(customerID, minGDCode, maxGDCode);
            if (garmentDispensers == null || garmentDispensers.size() == 0) {
                proxyPL.setMessage("\t" + res.getString( "proxyPL_Message701"));
                log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message701") );
            }
            proxyPL.setNoOfUnitsBar(garmentDispensers.size());
            Iterator it = garmentDispensers.iterator();
            while (it.hasNext()) {
                GarmentDispenser gd = (GarmentDispenser) it.next();
                proxyPL.setMessage("\t\t" + res.getString( "proxyPL_Message702") + " "  +gd.getDispenserNumber());
                log.addMessageLinePlusNewLine("\t\t" + res.getString( "proxyPL_Message702") + " "  +gd.getDispenserNumber() );
                // Record 700 is "700", the dispenser number padded to 2 and the customer number
                // padded to 12. For dispenser 5 and customer 4711 this gives "7005 " followed by
                // "4711" and eight spaces.
                file.write("700");
                String hlpStr = String.valueOf( gd.getDispenserNumber() );
                file.write(ABSUtil.rightPad(hlpStr, 2, ' '));
                hlpStr = String.valueOf( customer.getNumber() );
                // Customer numbers longer than 12 characters are logged and cut to the first 12,
                // so the record width stays fixed.
                if (hlpStr.length()>12) {
                    proxyPL.setMessage("\t\t" + res.getString(" proxyPL_Message120") + " " + res.getString( "proxyPL_Message712" ));
                    log.addMessageLinePlusNewLine("\t\t" + res.getString(" proxyPL_Message120") + " " + res.getString( "proxyPL_Message712" ));
                    hlpStr = hlpStr.substring(0,12);
                }
                file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
                file.write("\r\n");
                proxyPL.incrementBar();
            }


            proxyPL.setMessage("\t" + res.getString( "proxyPL_Message704"));
            ArrayList products = pdProductListPerCustomer.getPLPCForInitialUpload(customerID, plantLanguageID);
            if (products == null || products.size() == 0) {
                proxyPL.setMessage("\t\t" + res.getString( "proxyPL_Message705"));
                log.addMessageLinePlusNewLine("\t\t" + res.getString( "proxyPL_Message705"));
            }
            proxyPL.setNoOfUnitsBar(products.size());
            Iterator it1 = products.iterator();
            while (it1.hasNext()) {
                Product p = (Product) it1.next();
                String prodDesc = "";
                // The long description wins when present and non-empty; otherwise the short one is
                // used. A null result becomes empty, and the text is cut to 30 characters to fit
                // the record.
                if (p.getLongDescription(session.getCurrentLanguage()) !=null
                        && p.getLongDescription(session.getCurrentLanguage()).getDescription() !=null
                        && !p.getLongDescription(session.getCurrentLanguage()).getDescription().equals("")) {
                    prodDesc = p.getLongDescription(session.getCurrentLanguage()).getDescription();
                } else {
                    prodDesc = p.getDescription(session.getCurrentLanguage()).getDescription();
                }
                if (prodDesc ==null)
                    prodDesc = "";
                if (prodDesc.length() > 30)
                    prodDesc = prodDesc.substring(0,30);
                proxyPL.setMessage("\t\t"+ res.getString( "Product") +" " + p.getCode() + " " + prodDesc);
                log.addMessageLinePlusNewLine("\t\t" + res.getString( "Product") + " " + p.getCode() + " " + prodDesc);
                // Record 100 is "100", the product code padded to 12 and the description padded to
                // 30, so 45 characters before CRLF.
                file.write("100");
                String hlpStr = p.getCode();
                file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
                file.write(ABSUtil.rightPad(prodDesc, 30, ' '));
                file.write("\r\n");
                proxyPL.incrementBar();
            }

            // Second pass over the same products: all 100 records come before any 300 record.
            if (products != null && products.size() != 0) {
                proxyPL.setMessage("\t" + res.getString( "proxyPL_Message706"));
                proxyPL.setNoOfUnitsBar(products.size());
                it1 = products.iterator();
                while (it1.hasNext()) {
                    Product p = (Product) it1.next();
                    proxyPL.setMessage("\t\t" + res.getString( "Product" )+" " + p.getCode());
                    log.addMessageLinePlusNewLine("\t\t" + res.getString( "Product" )+" " + p.getCode());
                    long productID = p.getID();
                    ArrayList sizes = null;
                    // Special-size products export every size defined for the product. Other
                    // products export only the sizes on the customer's product list.
                    if (p.isSpecialSize())
                        sizes = pdProductSize.loadAll(productID);
                    else
                        sizes = pdProductListPerCustomer.getPLPCSizesForInitialUpload(customerID, productID);
                    if (sizes != null && sizes.size() != 0) {

                        Iterator iSize = sizes.iterator();
                        int sizeExported = 0;
                        while (iSize.hasNext()) {
                            SizeDefinition s = (SizeDefinition) iSize.next();
                            // The "*" size is never exported. The bar advances only for products
                            // that wrote at least one size, so it may stop short of the product
                            // count.
                            if (s.getCode().equals("*"))
                                continue;
                            proxyPL.setMessage("\t\t\t" + res.getString( "proxyPL_Message722") + " " + s.getCode());
                            log.addMessageLinePlusNewLine("\t\t\t" + res.getString( "proxyPL_Message722") + " " + s.getCode());
                            // Record 300 is "300", the product code padded to 12 and the size code
                            // padded to 12.
                            file.write("300");
                            String hlpStr = p.getCode();
                            file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
                            hlpStr = s.getCode();
                            file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
                            file.write("\r\n");
                            sizeExported ++;
                        }
                        if (sizeExported == 0) {
                            proxyPL.setMessage("\t\t\t" + res.getString( "proxyPL_Message707"));
                            log.addMessageLinePlusNewLine("\t\t\t" + res.getString( "proxyPL_Message707"));
                        } else {
                            proxyPL.incrementBar();
                        }
                    } else {
                        proxyPL.setMessage("\t\t\t" + res.getString( "proxyPL_Message707"));
                        log.addMessageLinePlusNewLine("\t\t\t" + res.getString( "proxyPL_Message707"));
                    }
                }
            }
        } //if (interfaceType != 3 && interfaceType != 4)
        if (interfaceType != 3 && interfaceType != 4) {

            proxyPL.setMessage("\t" + res.getString( "proxyPL_Message708"));
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("customer_id", 1, customerID, 9);
            ArrayList wearerFunctions = pdWearerFunction.getCollection(sc);
            if (wearerFunctions == null || wearerFunctions.size() == 0) {
                proxyPL.setMessage("\t\t" + res.getString( "proxyPL_Message709"));
                log.addMessageLinePlusNewLine("\t\t" + res.getString( "proxyPL_Message709"));
            } else {
                proxyPL.setNoOfUnitsBar(wearerFunctions.size());
                Iterator it3 = wearerFunctions.iterator();
                while (it3.hasNext()) {
                    WearerFunction wf = (WearerFunction) it3.next();

                    proxyPL.setMessage("\t\t" + res.getString( "proxyPL_Message710") + " "+ wf.getCode() + " " + wf.getDescription() );
                    log.addMessageLinePlusNewLine("\t\t" + res.getString( "proxyPL_Message710") + " "+ wf.getCode() + " " + wf.getDescription() );
                    ArrayList stdInv = pdStandardInventory.getStdInventoriesForInitialUpload(wf.getID());
                    // A function without standard inventory is still written once, with a blank
                    // 12-character product field and credit "00", so every function shows up in
                    // the file.
                    if (stdInv == null || stdInv.size() == 0) {
                        file.write("200");
                        String hlpStr = "";
                        // A non-empty export dispenser code takes precedence over the function's
                        // own code; either is padded to 6.
                        if (wf.getExportGDCode() != null && !wf.getExportGDCode().equals(""))
                            hlpStr = wf.getExportGDCode();
                        else
                            hlpStr = wf.getCode();
                        file.write(ABSUtil.rightPad(hlpStr, 6, ' '));

                        hlpStr = wf.getDescription();
                        file.write(ABSUtil.rightPad(hlpStr, 30, ' '));

                        hlpStr = "0";
                        // A constant "0" sits between the description and the product code in
                        // every 200 record.
                        file.write(hlpStr);

                        hlpStr = "";
                        file.write(ABSUtil.rightPad(hlpStr, 12, ' '));

                        hlpStr = "0";
                        file.write(ABSUtil.LeftPad(hlpStr, 2, '0'));
                        file.write("\r\n");
                    } else {
                        Iterator it4 = stdInv.iterator();
                        while (it4.hasNext()) {
                            StandardInventory sy = (StandardInventory) it4.next();
                            file.write("200");
                            String hlpStr = "";
                            if (wf.getExportGDCode() != null && !wf.getExportGDCode().equals(""))
                                hlpStr = wf.getExportGDCode();
                            else
                                hlpStr = wf.getCode();
                            file.write(ABSUtil.rightPad(hlpStr, 6, ' '));

                            hlpStr = wf.getDescription();
                            file.write(ABSUtil.rightPad(hlpStr, 30, ' '));

                            hlpStr = "0";
                            file.write(hlpStr);

                            // Here only a null legacy code falls back to the product code, so an
                            // empty legacy code is written as blanks.
                            hlpStr = sy.getProduct().getLegacyProductCode() == null? sy.getProduct().getCode():sy.getProduct().getLegacyProductCode();
                            file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
                            hlpStr = String.valueOf(sy.getDispenseCredit());
                            // The dispense credit is left-padded with zeros to 2 digits, so a
                            // credit of 3 becomes "03".
                            file.write(ABSUtil.LeftPad(hlpStr, 2, '0'));
                            file.write("\r\n");
                        }
                    }
                    proxyPL.incrementBar();

                }
            }
        }

        if (interfaceType == 2 && cgd != null && cgd.isEnhanced()){
            exportDepartmentData(log, customer, file);
            exportDistributionPointData(log, customer, file);
        }

    }

    // Builds Unimat lines into recordsUnimat instead of writing to the file. Each exported wearer
    // function adds one wearer-function line, plus one product line per standard inventory entry.
    private void exportProductPerWearerFunctionUnimat(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile log, BufferedWriter file, long customerID) throws IOException, ServerArchipelException {

        if( recordsUnimat==null ) {
            recordsUnimat= new ArrayList();
        }

        proxyPL.setMessage("\t" + res.getString( "proxyPL_Message708"));
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("customer_id", 1, customerID, 9);

        Customer cust=null;
        // If the customer lookup fails, the error is handled and cust stays null for the record
        // builders below.
        try {
            cust=pdCustomer.getCustomerMinimalInfo(customerID);
        } catch(Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }

        ArrayList wearerFunctions = pdWearerFunction.getCollection(sc);
        if (wearerFunctions == null || wearerFunctions.size() == 0) {
            proxyPL.setMessage("\t\t" + res.getString( "proxyPL_Message709"));
            log.addMessageLinePlusNewLine("\t\t" + res.getString( "proxyPL_Message709") );
        } else {
            proxyPL.setNoOfUnitsBar(wearerFunctions.size());
            Iterator it3 = wearerFunctions.iterator();
            while (it3.hasNext()) {
                WearerFunction wf = (WearerFunction) it3.next();

                proxyPL.setMessage("\t\t" + res.getString( "proxyPL_Message710") + " "+ wf.getCode() + " " + wf.getDescription() );
                log.addMessageLinePlusNewLine("\t\t" + res.getString( "proxyPL_Message710") + " "+ wf.getCode() + " " + wf.getDescription() );

               long wearerNr=0L;
               long wearerID=-1;

                // Only functions with a pool dummy wearer can be exported; the others are logged
                // and skipped, but they still advance the bar.
                if (wf.getDummyForPoolWearer()!=null)
                {
                    wearerNr=wf.getDummyForPoolWearer().getWearerNumber();
                    wearerID=wf.getDummyForPoolWearer().getID();

                    // The dummy wearer's first dispenser code is preferred; when it is missing or
                    // empty, the customer's first dispenser code is used instead.
                    String garmCode=pdGarmentDispenser.getFirstGarmentDispenserCodeFromWearer(wearerID);
                    if (garmCode==null || garmCode.equals(""))
                        garmCode=pdGarmentDispenser.getFirstGarmentDispenserCode(customerID, false);

                    // Non-numeric dispenser codes skip the whole function, its inventory lines
                    // included, after logging it.
                    if (!ABSUtil.containsJustDigits(garmCode)) {
                        log.addMessageLinePlusNewLine("\t"+res.getString("GarmentDisp_NotNumeric1")+" "+garmCode+" "+res.getString("GarmentDisp_NotNumeric2"));
                        proxyPL.incrementBar();
                    } else {
                        String hlpStr;
                        Wearer wearer=new Wearer();
                        if (wf.getDummyForPoolWearer()!=null)
                        {
                            wearer=wf.getDummyForPoolWearer();
                            try {
                                // A failed info load is only logged; the export goes on with the
                                // wearer object as it stands.
                                pdWearer.loadInfo( wearer);
                            }
                            catch (Exception ex)
                            {
                                log.addMessageLinePlusNewLine("\t"+res.getString("msgErrorWhenLoadWearerInfo")+ " "+wf.getDummyForPoolWearer().getWearerNumber() );
                                ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                            }
                        }
                       // The function key is the export dispenser code if non-empty, else the
                       // function code, else an empty string. The same rule is used for the
                       // product lines below, so the two kinds of lines match.
                       hlpStr= getAddWearerFunction(wearerNr,wearer,garmCode,(wf.getExportGDCode() != null && !wf.getExportGDCode().isEmpty() ? wf.getExportGDCode():(wf.getCode() !=null && !wf.getCode().isEmpty() ? wf.getCode() : "")),cust,-1,log);
                       recordsUnimat.add(hlpStr);

                        ArrayList stdInv = pdStandardInventory.getStdInventoriesForInitialUpload(wf.getID());
                        if (stdInv != null && stdInv.size()>0)
                        {
                            Iterator it4=stdInv.iterator();
                            while (it4.hasNext())
                            {
                                StandardInventory sy = (StandardInventory)it4.next();
                                String prodcode=(sy.getProduct().getLegacyProductCode() == null? sy.getProduct().getCode():sy.getProduct().getLegacyProductCode());
                                // Unlike the 200 record, an empty legacy code also falls back to
                                // the product code here.
                                if (sy.getProduct().getLegacyProductCode() != null && !sy.getProduct().getLegacyProductCode().equals(""))
                                    prodcode=sy.getProduct().getLegacyProductCode();
                                else
                                    prodcode=sy.getProduct().getCode();

                                hlpStr= getAddProductWearerFunction((wf.getExportGDCode() != null && !wf.getExportGDCode().isEmpty() ? wf.getExportGDCode():(wf.getCode() !=null && !wf.getCode().isEmpty() ? wf.getCode() : "")),prodcode,garmCode,-1,log);
                                recordsUnimat.add(hlpStr);
                            }
                        }
                        proxyPL.incrementBar();
                    }
                }
                else
                {
                    log.addMessageLinePlusNewLine("\t"+res.getString("WearerFunctionCode")+" "+ wf.getCode() + " " + res.getString("msgErrorDummyWearer"));
                    proxyPL.incrementBar();
                }
            }
        }

    }

	//===== Private Methods =====/
	
	/**
	 * Method to add Wearer and Function.
	 * @param long wearerNumber 
	 * @param Wearer wer 
	 * @param String garmDispCode 
	 * @param String funcCode 
	 * @param Customer customer 
	 * @param long GarmentDispenser ID
	 * @param ScheduledProcessLogFile log
	 * @return a formatted string
	 * @throws ServerArchipelException
	 */
	private String getAddWearerFunction(long wearerNumber,
										Wearer wer,
										String garmDispCode,
										String funcCode,
										Customer customer,
										long gdID,
										ScheduledProcessLogFile log ) 
			throws ServerArchipelException
	{ 
		// The record is built as quoted, comma-separated fields starting with type "A". If any
		// step fails, the partial string built so far is still returned after logging.
		String hlpStr  = "\"A\",";
		try
		{
			hlpStr += getWearerNumber(wearerNumber, gdID, log);			
			hlpStr += getAdminNr(wer, gdID, log);			
			hlpStr += getGarmDispenser(garmDispCode, gdID, log);			
			hlpStr += getFunctionCode(funcCode, gdID, log);	
			String desc = ""; 
			if(funcCode != null && !funcCode.equals(""))
			{
				//first get the wearer function description
				SelectionCriteria sc = new SelectionCriteria();
				// The function description is looked up by code and customer, and only the first
				// match is used. When there is no code, no match or a null description, an empty
				// quoted field is written.
				sc.addCondition("code", 1, funcCode, 9);
				sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);	
				ArrayList wf = pdWearerFunction.getShortCollection(sc);		
				if(wf != null)
				{
					Iterator itwf=wf.iterator();
					if(itwf.hasNext())
					{				
						WearerFunction wearerfunction = (WearerFunction)itwf.next();
						if(wearerfunction.getDescription() != null)
						{
							desc = wearerfunction.getDescription();
						}
					}
				}
			}
			hlpStr += "\"" + desc + "\",";
			hlpStr += getCustNr(customer, gdID, log);
			hlpStr += "\"\"";
		}
		catch(Exception e)
		{		
			try {
				ExceptionHandlerServer.handleWithLogOnly(e, res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
				log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (ServerArchipelException sae2) {}		
		}	
		return hlpStr;
	}
	
	/**
	 * Method to add Product and Wearer Function.
	 * @param String funcCode 
	 * @param String prodCode 
	 * @param String garmDispCode 
	 * @param long gdID
	 * @param ScheduledProcessLogFile log
	 * @throws ServerArchipelException
	 */
	private String getAddProductWearerFunction( String funcCode, String prodCode,
												String garmDispCode, long gdID, 
												ScheduledProcessLogFile log )
			throws ServerArchipelException
	{ 		
		String hlpStr = ""; 
		try
		{	
			hlpStr = "\"C\",";
			hlpStr += getProductCode(prodCode, gdID, log);
			hlpStr += getGarmDispenser(garmDispCode, gdID, log);
			hlpStr += getFunctionCode(funcCode, gdID, log);		
			// Each field helper ends with a comma, so the last one is stripped; e.g.
			// "C","P","G","F", becomes "C","P","G","F".
			hlpStr = hlpStr.substring(0, hlpStr.length() - 1); //remove comma
		}
		catch(Exception e)
		{		
			try {
				ExceptionHandlerServer.handleWithLogOnly(e, res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));
				log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (ServerArchipelException sae) {}
		}
		return hlpStr;
	}	
	
	/**
	 * Method to export Wearers data in file.
	 * @param ProxyCallbackProgressListener proxyPL
	 * @param long customerID
	 * @param String minGDCode
	 * @param String maxGDCode
	 * @throws ServerArchipelException
	 */
	public void exportWearers(ProxyCallbackProgressListener proxyPL,
							   long customerID,
							   String minGDCode,
							   String maxGDCode) 
			throws ServerArchipelException 
	{
		String path = "";
		MyLogFile log = null;
		
		BufferedWriter file = null;	
		
		int sizeCodeLength = 0;
		boolean isLTS = CustomerCode.LTS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
		if (isLTS) 
		{
			sizeCodeLength = 10;
		} 
		else 
		{
			sizeCodeLength = 3;
		}
		
		try
		{			
			String fileName;
			Customer customer = pdCustomer.getCustomerMinimalInfo(customerID);		
			log = new MyLogFile("InitialUpload_ExportWearers_Customer" + customer.getNumber() +
								   "_" + ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())));
			
			proxyPL.setMessage(res.getString(" proxyPL_Message97"));
			
			try{
				// A missing PATHFORTRANSFERGDINFO setting for the plant ends the process before
				// any file is opened.
				path = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), 
														"PATHFORTRANSFERGDINFO");
			}catch(Exception e){
				proxyPL.setMessage(res.getString(" proxyPL_Message6") + " " + 
								   "PATHFORTRANSFERGDINFO" + " " + 
								    res.getString("msgnot_defined_"));
				log.write(res.getString(" proxyPL_Message6") + " " + 
						  "PATHFORTRANSFERGDINFO" + " " + 
						  res.getString("msgnot_defined_"));
				proxyPL.endProcess(session);
				ExceptionHandlerServer.handle(e);
				return;
			}
			
			// The target is <setting>/<customer number>/DOWNLOAD. It is created when missing, and
			// a failed mkdirs aborts through the general catch below.
			path += File.separator + customer.getNumber() + File.separatorChar + "DOWNLOAD";
				
			File dir = new File(path);					
			boolean folderCreated = false;
			if(!dir.isDirectory())
			{
				folderCreated = dir.mkdirs();
				if(!folderCreated)
				{
					String errorMessage = "Failed to create file!";
					Exception e = new Exception(errorMessage);
					throw e;
				}
			}
			path = dir.getPath();
			fileName = path + File.separatorChar + "Wearer.txt";
			
			// Create file 
			Charset asciiCharset = getAsciiCharset();
			try
			{
				// The file is written in the ASCII charset, so characters outside it depend on how
				// FileEncodingWriter handles them.
				file = new BufferedWriter(new FileEncodingWriter(fileName, asciiCharset));
			}
			catch(Exception e)
			{
				proxyPL.setMessage(res.getString("proxyPL_Message301") + " " + fileName + " " + e.getMessage());				
				log.write(res.getString("proxyPL_Message301") + " " + fileName + " " + e.getMessage());
				
				proxyPL.endProcess(session);
				ExceptionHandlerServer.handle(e);
				return;
			}
					
			ArrayList employments = pdWearerEmployment.getEmploymentsWithGarmentDispenser(
						  customerID,
						  minGDCode,
						  maxGDCode);
			if(employments != null && employments.size()!=0)
			{				
				// write the first "1 line"
				//   Customer searchname
				file.write(customer.getSearchName()+"\r\n");
				
				// write the first header
				Calendar cal=Calendar.getInstance();
				//   Date and time when export taken, DDMMHHMM format, followed by the number of records
				file.write(  ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DATE)))
							+ ABSUtil.fill2chars(String.valueOf(1+cal.get(Calendar.MONTH)))
							+ ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)))
							+ ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)))
							+ ABSUtil.LeftPad(String.valueOf(employments.size()), 4, '0')
							+ "\r\n");
				
				// The bar total is the full employment count, but skipped wearers never call
				// incrementBar, so the bar may not reach its end.
				proxyPL.setNoOfUnitsBar(employments.size());
				Iterator it=employments.iterator();
				while(it.hasNext())
				{
					WearerEmployment we=(WearerEmployment)it.next();
					proxyPL.setMessage(res.getString(" proxyPL_Message71")+" "+
							we.getWearer().getWearerNumber());
					log.write(res.getString(" proxyPL_Message71")+" "+
							we.getWearer().getWearerNumber());
	
					// small modification on the cardnumber 
					// in case the cards are not in numeric format -> do not export this wearer:
					if(we.getCardNumber()==null)
						we.setCardNumber("");
					// A wearer with a non-numeric card number is skipped entirely. No line is
					// written and the bar is not incremented, yet the header count written above
					// already includes this wearer.
					if(!we.getCardNumber().equals("") && !ABSUtil.containsJustDigits(we.getCardNumber()) )
					{
						proxyPL.setErrorMessage("\t" + res.getString(" proxyPL_ErrorMessage2") + " " 
								+ we.getCardNumber() + " " + res.getString(" proxyPL_ErrorMessage3"));
						log.write("\t" + res.getString(" proxyPL_ErrorMessage2") + " " 
								+ we.getCardNumber() + " " + res.getString(" proxyPL_ErrorMessage3"));
						continue;
					}							
					
					//   Action record
					file.write("1");
					//   Wearernumber 15 characters
					file.write(ABSUtil.LeftPad(String.valueOf(we.getWearer().getWearerNumber()), 15, '0'));
					//   wearername 16 characters
					
					if(we.getWearer().getSearchName().length()>16)
					{
						// Search names over 16 characters are cut and reported; shorter ones are
						// padded with spaces on the right, so the field is always 16 wide.
						file.write(we.getWearer().getSearchName().substring(0,16));
						
						proxyPL.setMessage( "\t" + res.getString(" proxyPL_Message72") 
											+ " " + we.getWearer().getSearchName() + " " 
											+ res.getString(" proxyPL_Message76"));
						log.write( "\t" + res.getString(" proxyPL_Message72") 
								+ " " + we.getWearer().getSearchName() + " " 
								+ res.getString(" proxyPL_Message76"));
					}
					else
						file.write(ABSUtil.rightPad(we.getWearer().getSearchName(), 16, ' '));
					//   departement 6 characters
					if((String.valueOf(we.getDistributionPoint().getDepartment().getNumber())).length()>6)
					{
						// Department numbers longer than 6 digits keep only their first 6
						// characters, e.g. 12345678 is written as "123456".
						file.write((String.valueOf(we.getDistributionPoint().getDepartment().getNumber())).substring(0,6));
						
						proxyPL.setMessage( "\t" + res.getString(" proxyPL_Message99") 
								+ " " + res.getString(" proxyPL_Message83"));
						log.write( "\t" + res.getString(" proxyPL_Message99") 
								+ " " + res.getString(" proxyPL_Message83"));
					}
						
					else
						file.write(ABSUtil.rightPad(String.valueOf(we.getDistributionPoint().getDepartment().getNumber()), 6, ' '));
					//   ?? 15 characters
					file.write(ABSUtil.rightPad("", 15, ' '));
					//   today's date
					file.write(ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DATE)))
							+ ABSUtil.fill2chars(String.valueOf(1+cal.get(Calendar.MONTH)))
							+ String.valueOf(cal.get(Calendar.YEAR)));				
	
					// LTS companies get a 10-character blank field here, all others get 3, so
					// record length depends on the company and a reader must use the same width.
					if(isLTS)
					{
						//   ?? 10 characters
						file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));
					}
					else
						file.write("   ");
					
					//   First GD (first number = garmentdispenser number)
					
					String hlpStr = "";
					hlpStr = "00"; //default
					
					boolean is90 = false;
					
					try
					{
						//"90" when all inventory lines of the wearer hold personalized garments
						is90 = pdWearerEmployment.isAllInvetoryLinesWithPersonalizedGarments(customer.getNumber(),
																							 we.getWearer().getWearerNumber());						
					}
					catch(Exception e)
					{
						ExceptionHandlerServer.handle(e);
					}
							   	
					// The default suffix "00" becomes "90" only when the check succeeds and
					// returns true. A failed check is logged and leaves "00", so the export
					// carries on.
					if(is90)
						hlpStr = "90";
					
					//   First GD (continued)
					file.write(ABSUtil.LeftPad(String.valueOf(we.getGarmentDispenser().getDispenserNumber()), 1, '0') 
							+ hlpStr);
					
					//   cardnumber (max 10 numbers)
					// if the card nr. is too long -> export the first 10 characters
					if(we.getCardNumber().length()>10)
					{
						// A card number longer than 10 digits is cut to its first 10 and reported.
						// Shorter ones are zero-padded on the left, e.g. "1234" becomes
						// "0000001234".
						file.write(we.getCardNumber().substring(0,10));
						
						proxyPL.setMessage( "\t" + res.getString(" proxyPL_ErrorMessage2")
								+ " " + we.getCardNumber() + " " + 
								res.getString(" proxyPL_Message84"));
						log.write( "\t" + res.getString(" proxyPL_ErrorMessage2")
								+ " " + we.getCardNumber() + " " + 
								res.getString(" proxyPL_Message84"));
						
					}
					else
						file.write(ABSUtil.LeftPad(we.getCardNumber(), 10, '0'));
					//   ?? 2 characters = always 00
					file.write("00");
					//   ?? 1 character = Sex
					file.write(we.getWearer().getSex());
					//   function 2 characters
					
					/*************************/
					/* get function export code
						export file should have the export gd code from the wearer function table
						"When no export gd code was given in the current wearer function should the export file contain the current function code
						 (instead of the previous code entered for that wearer full stop)" 
					*/
					if (we.getWearerFunction() == null)
					{
						file.write("  ");
					}	
					else if(we.getWearerFunction().getExportGDCode() == null 
							|| we.getWearerFunction().getExportGDCode().equals(""))
					{	
						proxyPL.setMessage( "\t" + res.getString("ExportGDCode_not_found")
								+ " " + res.getString("ExportCodeInstead")); 
						log.write( "\t" + res.getString("ExportGDCode_not_found")
								+ " " + res.getString("ExportCodeInstead")); 
						//we are going to export normal function code
						if(we.getWearerFunction().getCode() == null)
							we.getWearerFunction().setCode("");
						// A null function code is replaced by an empty string before the length
						// check, so it is written as two spaces.
						if(we.getWearerFunction().getCode().length()>2)
						{
							file.write(we.getWearerFunction().getCode().substring(0,2) );
							
							proxyPL.setMessage( "\t" + res.getString("WearerFunctionCode")
									 + " " + we.getWearerFunction().getCode() + " " + 
									 res.getString(" proxyPL_Message86"));
							log.write( "\t" + res.getString("WearerFunctionCode")
									+ " " + we.getWearerFunction().getCode() + " " + 
									res.getString(" proxyPL_Message86"));
						}
						else
							file.write(ABSUtil.rightPad(we.getWearerFunction().getCode(), 2, ' '));
					}
					else
					{
						if(we.getWearerFunction().getExportGDCode().length()>2)
						{
							file.write(we.getWearerFunction().getExportGDCode().substring(0,2) );
							
							proxyPL.setMessage( "\t" + res.getString(" proxyPL_Message85") 
										+ " " + we.getWearerFunction().getExportGDCode() + " " + 
										res.getString(" proxyPL_Message86"));
							log.write( "\t" + res.getString(" proxyPL_Message85") 
									+ " " + we.getWearerFunction().getExportGDCode() + " " + 
									res.getString(" proxyPL_Message86"));											
						}
						else
							file.write(ABSUtil.rightPad(we.getWearerFunction().getExportGDCode(), 2, ' '));
					}
					/*************************/					
					
					//   first clothing code
					file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));
					//   Second GD
					file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));
					//   Third GD
					file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));
					//   Personal code
					file.write(" ");
					//   '0000 = normal
					file.write("0000");
					//   de datum & einde contract
					if(ABSUtil.compareSQLDates(we.getWearer().getDateInactive(),ABSUtil.getABSMaxDate()) != 0)
					{
						Calendar cal2=Calendar.getInstance();
						cal2.setTime(we.getWearer().getDateInactive());
						file.write( ABSUtil.fill2chars(String.valueOf(cal2.get(Calendar.DATE)))
									+ ABSUtil.fill2chars(String.valueOf(1+cal2.get(Calendar.MONTH)))
									+ String.valueOf(cal2.get(Calendar.YEAR))
									);		
					}
					else
						file.write("        ");
				
					file.write("\r\n");
					
					proxyPL.incrementBar();
				}
				proxyPL.setMessage(res.getString("msgExport_files_for_customer") + " " + customer.getNumber() + " "
						+ res.getString("msgcreated_succesfully_in") + " " + fileName);
				log.write(res.getString("msgExport_files_for_customer") + " " + customer.getNumber() + " "
						+ res.getString("msgcreated_succesfully_in") + " " + fileName);
				// This return skips endProcess and the explicit log close on the success path; the
				// finally block still closes both the file and the log.
				return;
			}
			proxyPL.setMessage(res.getString(" proxyPL_Message98"));
			log.write(res.getString(" proxyPL_Message98"));
			proxyPL.endProcess(session);
			
			log.close();
		}
		catch(ProcessCancelledException pce)
		{
			// A cancelled run returns quietly, without ending the process or writing a message;
			// the finally block still closes the file and the log.
			return;
		}
		catch(Exception e)
		{
			proxyPL.setMessage(res.getString(" proxyPL_Message87") + " " + e.getMessage());		
			proxyPL.endProcess(session);
			try
			{
				log.write(res.getString(" proxyPL_Message87") + " " + e.getMessage());
			}
			catch (IOException ioe) {}			
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			if(file != null)
			{
				try
				{
					file.close();
				}
				catch(Exception fe)
				{
					ExceptionHandlerServer.handleWithLogOnly(fe, "");
				}
			}
			if(log != null)
			{
				try
				{
					log.close();
				}
				catch(IOException ioe)
				{
					//nothing to be done here
				}
			}
		}
	}

/**
 * Exports one record per wearer employment of the customer whose dispenser code is in the given
 * range. Interface types 3 and 4 collect strings in recordsUnimat. Every other type writes
 * fixed-width "400" wearer lines and "600" inventory lines to file, each ended by CRLF.
 */
public void exportWearersKR(
	ProxyCallbackProgressListener proxyPL,
	ScheduledProcessLogFile log,
	BufferedWriter file,
	long customerID,
	String minGDCode,
	String maxGDCode,
	CustomerGarmentDispenser cgd,
	int gdInterface) throws IOException, ServerArchipelException 
{
	String hlpStr;
	String garmCode;
	ArrayList employments;
	ArrayList winv;
	Iterator it1;
	WearerEmployment we;
	Calendar cal2; 
	WearerInventory wi;
	long deptNumber;
	String prdCode;
	String sizeCode;
	long maxGarmNr;
	Customer customer;

	customer = pdCustomer.getCustomerMinimalInfo(customerID);

	proxyPL.setMessage(res.getString(" proxyPL_Message97"));
	log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message97"));
	employments =
		pdWearerEmployment.getEmploymentsWithGarmentDispenser(
			customerID,minGDCode, maxGDCode);
	if (employments != null && employments.size() != 0) 
	{
		proxyPL.setNoOfUnitsBar(employments.size());
		Iterator it = employments.iterator();
		while (it.hasNext()) 
		{
			we = (WearerEmployment) it.next();
			proxyPL.setMessage("\t" + res.getString(" proxyPL_Message71") + " " + we.getWearer().getWearerNumber());
			log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message71") + " " + we.getWearer().getWearerNumber());
			hlpStr = "";
			// Interface types 3 and 4 collect their records in recordsUnimat instead of writing them to the file
			if (interfaceType == 3 || interfaceType == 4)
			{
				maxGarmNr = 0;
				try
				{
					// If the credit lookup fails, the error is handled and logged, and the wearer
					// is still exported with maxGarmNr 0.
					maxGarmNr = pdWearer.getSumDispensCredit(we.getWearer().getID());					
				}
				catch(Exception ex)
				{
					ExceptionHandlerServer.handle(ex);
					log.addMessageLinePlusNewLine("\t" + res.getString("msgErrorWhenDetMaxNrOfGarm") + " " + we.getWearer().getFullName());
				}
				garmCode = we.getGarmentDispenser()==null?"":we.getGarmentDispenser().getCode();
				// A dispenser code with non-digit characters is only logged, and no record is
				// added for that employment.
				if (!ABSUtil.containsJustDigits(garmCode)) 
				{
					log.addMessageLinePlusNewLine("\t" + res.getString("GarmentDisp_NotNumeric1") + " " + garmCode + " " + res.getString("GarmentDisp_NotNumeric2"));
				}
				else
				{
					deptNumber = 0;
					// The list is created on first use and only ever appended to here, so records
					// from earlier calls on the same instance stay in it.
					if (recordsUnimat == null)
					{
						recordsUnimat = new ArrayList();
					}
					if (we.getDistributionPoint() != null
						&& we.getDistributionPoint().getDepartment() != null)
					{
						deptNumber = we.getDistributionPoint().getDepartment().getNumber();
					}
					// The function code sent is the export GD code when it is non-empty, otherwise
					// the plain function code. It is empty when there is no function.
					hlpStr = getAddWearer(
							we.getWearer().getWearerNumber(),
							we.getWearer().getFullName(), 
							we.getWearer(), 
							deptNumber,   
							garmCode,   
							customer,   
							we.getWearerFunction()==null?
								"":
								((we.getWearerFunction().getExportGDCode() != null && !we.getWearerFunction().getExportGDCode().isEmpty())? 
										we.getWearerFunction().getExportGDCode():
										we.getWearerFunction().getCode()),
							String.valueOf(we.getWearer().getSex()),
							log,
							maxGarmNr, 
							-1,
							"",
							gdInterface);
					recordsUnimat.add(hlpStr); 
				}
			}
			else
			{
				// Layout after the "400" tag: id 12, card 24, search name 40, first name 20,
				// customer 12, department 12, point or cost centre 12, active date 8, inactive
				// date 8, dispenser 2, credit 2, function 6.
				file.write("400");
				// The customer employee number replaces the wearer number only for type 2 when the
				// dispenser setup asks for it.
				boolean useAdminNumber = interfaceType == 2 && cgd != null && cgd.getUseWearerIDField() == 1;
				hlpStr
					= useAdminNumber?
						we.getWearer().getCustomerEmployeeNumber():
						 String.valueOf(we.getWearer().getWearerNumber());
				file.write(ABSUtil.rightPad(hlpStr, 12, ' '));				
				// A null card number is replaced by "" on the employment itself, not just in the
				// output.
				if (we.getCardNumber() == null) we.setCardNumber("");
				file.write(ABSUtil.rightPad(we.getCardNumber(), 24, ' '));
				file.write(ABSUtil.rightPad(we.getWearer().getSearchName(), 40, ' '));
				if (we.getWearer().getFirstName() == null) we.getWearer().setFirstName("");
				// First names longer than 20 characters are cut to 20 and a warning is reported,
				// so the column width holds.
				if (we.getWearer().getFirstName().length() > 20) 
				{
					file.write(we.getWearer().getFirstName().substring(0, 20));
					proxyPL.setMessage("\t\t" + res.getString("proxyPL_Message711"));
					log.addMessageLinePlusNewLine("\t\t" + res.getString("proxyPL_Message711"));
				} 
				else 
				{
					file.write(ABSUtil.rightPad(we.getWearer().getFirstName(), 20, ' '));
				}
				hlpStr = String.valueOf(customer.getNumber()).trim() ;
				if (hlpStr.length() > 12) 
				{
					file.write(ABSUtil.rightPad(hlpStr.substring(0, 12), 12, ' '));
					proxyPL.setMessage("\t\t" + res.getString(" proxyPL_Message120") + " " + res.getString("proxyPL_Message712"));
					log.addMessageLinePlusNewLine("\t\t" + res.getString(" proxyPL_Message120") + " " + res.getString("proxyPL_Message712"));
				} 
				else 
				{
					file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
				}
				hlpStr = String.valueOf(we.getDistributionPoint().getDepartment().getNumber()).trim();
				if (hlpStr.length() > 12) 
				{
					file.write(ABSUtil.rightPad(hlpStr.substring(0, 12), 12, ' '));
					proxyPL.setMessage("\t\t" + res.getString(" proxyPL_Message99") + " " + res.getString("proxyPL_Message712"));
					log.addMessageLinePlusNewLine("\t\t" + res.getString(" proxyPL_Message99") + " " + res.getString("proxyPL_Message712"));
				} 
				else 
				{
					file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
				}
				// Enhanced dispensers get the distribution point number, others the cost centre
				// code, in the same 12-character column.
				if(cgd.isEnhanced())
				{
					hlpStr =  String.valueOf(we.getDistributionPoint().getDistributionPointNumber()); 
				}
				else
				{
					hlpStr = we.getDistributionPoint().getCostCenter().getCode();
				}
				file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
				cal2 = Calendar.getInstance();
				cal2.setTime(we.getWearer().getDateActive());
				// Written as yyyyMMdd. Calendar months start at 0, hence the +1. For 5 March 2021
				// this gives "20210305" when fill2chars pads to two characters.
				file.write(
						String
							.valueOf(cal2.get(Calendar.YEAR))
								+ ABSUtil.fill2chars(String.valueOf(1 + cal2.get(Calendar.MONTH)))
								+ ABSUtil.fill2chars(String.valueOf(cal2.get(Calendar.DATE))));
				cal2.setTime(we.getWearer().getDateInactive());
				file.write(
						String.valueOf(cal2.get(Calendar.YEAR))
							+ ABSUtil.fill2chars(String.valueOf(1 + cal2.get(Calendar.MONTH)))
							+ ABSUtil.fill2chars(String.valueOf(cal2.get(Calendar.DATE))));
				hlpStr = String.valueOf(we.getGarmentDispenser().getDispenserNumber()).trim();
				// Longer numbers keep their leading two digits, so 123 becomes "12" and a warning
				// is given.
				if (hlpStr.length() > 2) 
				{
					hlpStr = hlpStr.substring(0, 2);
					proxyPL.setMessage("\t" + res.getString("proxyPL_Message702") + " " + res.getString(" proxyPL_Message86"));
					log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message702") + " " + res.getString(" proxyPL_Message86"));
				}				
				file.write(ABSUtil.rightPad(hlpStr, 2, ' '));
				hlpStr = String.valueOf(we.getDispenseCredit()).trim();
				if (hlpStr.length() > 2) 
				{
					hlpStr = hlpStr.substring(0, 2);
					proxyPL.setMessage("\t" + res.getString("proxyPL_Message713") + " " + res.getString(" proxyPL_Message86"));
					log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message713") + " " + res.getString(" proxyPL_Message86"));
				}
				file.write(ABSUtil.rightPad(hlpStr, 2, ' '));
				if (we.getWearerFunction() == null) 
				{
					file.write(ABSUtil.rightPad(" ", 6, ' '));
				} 
				else 
				{
					file.write(ABSUtil.rightPad(we.getWearerFunction().getCode(), 6, ' '));
				}
				file.write("\r\n");			
			}
			// Inventory lines are written only for the file-based interface types, after that
			// wearer's 400 line.
			if (interfaceType != 3 && interfaceType != 4)
			{
				winv =
					pdWearerInventory.getWInvForInitialUpload(
						we.getID());
				if (winv == null || winv.size() == 0) 
				{
					proxyPL.setMessage("\t\t" + res.getString("proxyPL_Message714"));
					log.addMessageLinePlusNewLine("\t\t" + res.getString("proxyPL_Message714"));
				} 
				else 
				{
					it1 = winv.iterator();
					prdCode = "";
					sizeCode = "";
					while (it1.hasNext()) 
					{
						wi = (WearerInventory) it1.next();
						prdCode = (wi.getProduct().getLegacyProductCode() == null)?
								wi.getProduct().getCode():
								wi.getProduct().getLegacyProductCode();
					    // An empty legacy product code also falls back to the product code, and
					    // this choice is the one that is written.
					    if(wi.getProduct().getLegacyProductCode() == null || wi.getProduct().getLegacyProductCode().equals(""))
					    {
							prdCode = wi.getProduct().getCode();
					    }
					    else
					    {
							prdCode = wi.getProduct().getLegacyProductCode();
					    }
						// For sizes only a null legacy code falls back. An empty legacy size code
						// is written as blanks.
						sizeCode =  (wi.getSizeDefinition().getLegacySizeCode() == null)?wi.getSizeDefinition().getCode():wi.getSizeDefinition().getLegacySizeCode();
						proxyPL.setMessage("\t\t" + res.getString("proxyPL_Message715") + " " + prdCode + " " + sizeCode);
						log.addMessageLinePlusNewLine("\t\t" + res.getString("proxyPL_Message715") + " " + prdCode + " " + sizeCode);
						file.write("600");
						boolean useAdminNumber = interfaceType == 2 && cgd != null && cgd.getUseWearerIDField() == 1;
						hlpStr
							= useAdminNumber?
								we.getWearer().getCustomerEmployeeNumber():
								 String.valueOf(we.getWearer().getWearerNumber());
						file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
						file.write(ABSUtil.rightPad(prdCode, 12, ' '));
						file.write(ABSUtil.rightPad(sizeCode, 12, ' '));
						hlpStr = String.valueOf(wi.getDispenseCredit()).trim();
						if (hlpStr.length() > 2) 
						{
							hlpStr = hlpStr.substring(0, 2);
							proxyPL.setMessage("\t\t" + res.getString("proxyPL_Message713") + " " + res.getString(" proxyPL_Message86"));
							log.addMessageLinePlusNewLine("\t\t\t\t" + res.getString("proxyPL_Message713") + " " + res.getString(" proxyPL_Message86"));
						}				
						file.write(ABSUtil.rightPad(hlpStr, 2, ' '));
						hlpStr = String.valueOf(wi.getChangesPerWeek()).trim();
						if (hlpStr.length() > 2) 
						{
							hlpStr = hlpStr.substring(0, 2);
							proxyPL.setMessage("\t\t\t\t" + res.getString("proxyPL_Message716") + " " + res.getString(" proxyPL_Message86"));
							log.addMessageLinePlusNewLine("\t\t\t\t" + res.getString("proxyPL_Message716") + " " + res.getString(" proxyPL_Message86"));
						}				
						// Unlike the other numeric fields, changes per week are zero-padded on the
						// left, so 5 becomes "05".
						file.write(ABSUtil.LeftPad(hlpStr, 2, '0'));
						hlpStr = "0";
						// Personalisation flag is a single character, "1" or "0".
						if (wi.isPersonalizedGarment()) 
						{
							hlpStr = "1";
						}
						file.write(hlpStr);
						file.write("\r\n");			
					}
				}
			}
			// The bar advances once per employment, including ones skipped for a non-numeric
			// dispenser code.
			proxyPL.incrementBar();
		}	
	} 
	else 
	{
		proxyPL.setMessage("\t" + res.getString(" proxyPL_Message98"));
		log.addMessageLinePlusNewLine("\t" + res.getString(" proxyPL_Message98"));
	}
}

	{
		// Runs when the instance is built, so the session is the one current at creation time. An
		// instance reused under another session would keep writing against the first one's
		// business unit.
		session = AppServer.getCurrentSession();
	}


	/************* Export Garments ****************/

	public void exportGarments(ProxyCallbackProgressListener proxyPL, long customerID, String minGDCode, String maxGDCode, Date fromIssueDate, Date toIssueDate) throws ServerArchipelException 
	{
		BufferedWriter file = null;
		String path = "";
		MyLogFile log = null;
		
 
		try
		{
			// Garment line length depends on the company short name
			boolean isLTS = false;
			boolean isBOH = false;
			boolean isVOS = false;
			int IDCodeLength = 15;
			int sizeCodeLength = 3;
			
			isLTS = CustomerCode.LTS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
			isBOH= CustomerCode.BOH.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
			isVOS = CustomerCode.VOS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
			// The ID code field is 16 characters for LTS, BOH and VOS and 15 for every other
			// company. Every later ID write is cut or padded to this width, so the record length
			// changes with the company.
			IDCodeLength = (isLTS || isBOH || isVOS)?16:15;
			// For LTS, the size field and the three blank size fields written after it become 10
			// wide instead of 3. For LTS that adds 4 × 7 = 28 characters to each record.
			sizeCodeLength = (isLTS) ? 10 : 3;

			Customer customer = pdCustomer.getCustomerMinimalInfo(customerID);
			log = new MyLogFile("InitialUpload_ExportGarments_Customer"+customer.getNumber()+res.getString("KEY3")+ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())));
			log.write(res.getString("msgProcess_started_on") + " " + new java.util.Date());
			proxyPL.setMessage(res.getString(" proxyPL_Message88"));
			log.write(res.getString(" proxyPL_Message88"));
			boolean exportSecondary = false;//taken from the setting EXPORTSECONDARYIDCODE
			try{
         		
         		// Both settings are read before any folder or file exists. A missing setting ends
         		// the process without leaving an empty Garment.txt behind.
         		path = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(),"PATHFORTRANSFERGDINFO");
			}
			catch(Exception e)
			{
 				proxyPL.setMessage(res.getString(" proxyPL_Message6")+" "+"PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_"));
 				proxyPL.endProcess(session);
 				log.write(res.getString(" proxyPL_Message6")+" "+"PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_"));
 				ExceptionHandlerServer.handle(e);
 				return;
			}
			try{
 				exportSecondary = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),"EXPORTSECONDARYIDCODE");
			}
			catch(Exception e)
			{
 				proxyPL.setMessage(res.getString(" proxyPL_Message6")+" "+"EXPORTSECONDARYIDCODE" + " " + res.getString("msgnot_defined_"));
 				log.write(res.getString(" proxyPL_Message6")+" "+"EXPORTSECONDARYIDCODE" + " " + res.getString("msgnot_defined_"));
 				proxyPL.endProcess(session);
 				ExceptionHandlerServer.handle(e);
 				return;
			}

			// The export goes to <setting path>/<customer number>/DOWNLOAD. Each customer gets its
			// own folder, and an earlier Garment.txt in it is written again by the same name.
			path = path + File.separatorChar +  customer.getNumber() + File.separatorChar + "DOWNLOAD";
			
			File dir=new File(path);
			boolean folderCreated = false;
			if (!dir.isDirectory())
			{
				folderCreated=dir.mkdirs();
				if(!folderCreated){
					throw new Exception("Failed to create file!");
				}
			}
			path=dir.getPath();
			
			
			String fileName = path + File.separatorChar +  "Garment.txt";	
			Charset asciiCharset = getAsciiCharset();
			try
			{
				file = new BufferedWriter(new FileEncodingWriter(fileName, asciiCharset));
			}
			catch (Exception ex)
			{
				proxyPL.setMessage(res.getString("proxyPL_Message301")+" "+fileName + " " + ex.getMessage());
				proxyPL.endProcess(session);
				log.write(res.getString("proxyPL_Message301")+" "+fileName + " " + ex.getMessage());
				ExceptionHandlerServer.handle(ex);
				return;
			}

			ArrayList garments = pdWearerEmployment.getGarmentsInCirculation(customerID, minGDCode, maxGDCode, fromIssueDate, toIssueDate);
			// With no garments the method returns after the file has been opened. The finally
			// block still closes it, so the file is left empty.
			if(garments == null || garments.size() == 0)
			{
				proxyPL.setMessage(res.getString(" proxyPL_Message89"));
				log.write(res.getString(" proxyPL_Message89"));
				return;
			}
			file.write(customer.getSearchName()+ "\r\n");
			
			Calendar cal = Calendar.getInstance();
			// The header line is DDMMHHmm followed by the garment count padded to 4 digits. For 9
			// March 14:05 with 37 garments it is "090314050037". This count includes the garments
			// skipped later for a missing secondary ID, so it can be larger than the number of
			// lines written.
			file.write(ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)))+ 
					   ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH) + 1)) + 
					   ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))) + 
					   ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE))) +
			           ABSUtil.LeftPad(String.valueOf(garments.size()), 4, '0') + "\r\n");
			proxyPL.setNoOfUnitsBar(garments.size());
			String prdCode = "";
			String sizeCode = "";
			long prevWearer = -1;
			
			for( Iterator it = garments.iterator(); it.hasNext(); )
			{
				UniqueItemNonPool ui = (UniqueItemNonPool)it.next();
				// A wearer line is reported only when the wearer number changes. This relies on
				// the DAL returning the garments grouped by wearer.
				if(prevWearer != ui.getWearerEmployment().getWearer().getWearerNumber())
				{
					proxyPL.setMessage(res.getString(" proxyPL_Message71") + " " + ui.getWearerEmployment().getWearer().getWearerNumber());
					log.write(res.getString(" proxyPL_Message71") + " " + ui.getWearerEmployment().getWearer().getWearerNumber());
					prevWearer = ui.getWearerEmployment().getWearer().getWearerNumber();
				}
				//when the secondary ID is exported, records without a secondary ID are not exported
				if(exportSecondary && (ui.getSecondaryID() == null || ui.getSecondaryID().equals("")))
				{
					proxyPL.setMessage("\t" + res.getString(" proxyPL_Message92") + " " + ui.getPrimaryID() + "." + res.getString("Line_not_exported"));
					log.write("\t" + res.getString(" proxyPL_Message92") + " " + ui.getPrimaryID() + "." + res.getString("Line_not_exported"));
					proxyPL.incrementBar();
					continue;
				}
				//write to the proxy report the record that will be exported
				if(exportSecondary)
				{
					proxyPL.setMessage("\t" + res.getString(" proxyPL_Message94") + " " + ui.getSecondaryID());
					log.write("\t" + res.getString(" proxyPL_Message94") + " " + ui.getSecondaryID());
				}
				else
				{
					proxyPL.setMessage("\t" + res.getString(" proxyPL_Message90") + " " + ui.getPrimaryID());
					log.write("\t" + res.getString(" proxyPL_Message90") + " " + ui.getPrimaryID());
				}
				//begin writing in the file  			
				file.write("2");
				file.write(ABSUtil.LeftPad(String.valueOf(ui.getWearerEmployment().getWearer().getWearerNumber()), 15, '0'));
				String hlpStr = ui.getWearerEmployment().getWearer().getSearchName();
				if(hlpStr.length() > 16)
					hlpStr = hlpStr.substring(0, 16);
				file.write(ABSUtil.rightPad(hlpStr, 16, ' '));
				prdCode = (ui.getProduct().getLegacyProductCode() == null) ? ui.getProduct().getCode() : ui.getProduct().getLegacyProductCode();
				// This check replaces the assignment above it. An empty legacy code also falls
				// back to the product code, which the null check alone did not do.
				if(ui.getProduct().getLegacyProductCode()!=null && !ui.getProduct().getLegacyProductCode().equals("")){
					prdCode = ui.getProduct().getLegacyProductCode();
				}else{
					prdCode = ui.getProduct().getCode();
				}
				if(prdCode.length() > 6)
				{
					file.write(prdCode.substring(0, 6));
					proxyPL.setMessage("\t" + res.getString(" proxyPL_Message91") + " " + prdCode + " " + res.getString(" proxyPL_Message83"));
					log.write("\t" + res.getString(" proxyPL_Message91") + " " + prdCode + " " + res.getString(" proxyPL_Message83"));
				}
				else
					file.write(ABSUtil.rightPad(prdCode, 6, ' '));
				//write the primary or the secondary ID code, cut or padded to IDCodeLength
				if(!exportSecondary)
				{
					// The ID is cut from the left when it is too long, but zero-padded on the left
					// when it is too short. For example, "12345" with width 15 becomes
					// "000000000012345".
					if(ui.getPrimaryID().length() > IDCodeLength)
					{
						file.write(ui.getPrimaryID().substring(0, IDCodeLength));
						proxyPL.setMessage("\t" + res.getString(" proxyPL_Message90") + " " + ui.getPrimaryID() + " " + res.getString(" proxyPL_Message93_2") +
									  IDCodeLength + res.getString(" proxyPL_Message93_3") + IDCodeLength + " " + res.getString(" proxyPL_Message93_4"));
						log.write("\t" + res.getString(" proxyPL_Message90") + " " + ui.getPrimaryID() + " " + res.getString(" proxyPL_Message93_2") +
								  IDCodeLength + res.getString(" proxyPL_Message93_3") + IDCodeLength + " " + res.getString(" proxyPL_Message93_4"));
					}
					else
						file.write(ABSUtil.LeftPad(ui.getPrimaryID(), IDCodeLength, '0'));
				}
				else
				{
					if(ui.getSecondaryID().length() > IDCodeLength)
					{
						file.write(ui.getSecondaryID().substring(0, IDCodeLength));
						proxyPL.setMessage("\t" + res.getString(" proxyPL_Message94") + " " + ui.getSecondaryID() + " " + res.getString(" proxyPL_Message93_2") +
								  IDCodeLength + res.getString(" proxyPL_Message93_3") + IDCodeLength + " " + res.getString(" proxyPL_Message93_4"));
						log.write("\t" + res.getString(" proxyPL_Message94") + " " + ui.getSecondaryID() + " " + res.getString(" proxyPL_Message93_2") +
								  IDCodeLength + res.getString(" proxyPL_Message93_3") + IDCodeLength + " " + res.getString(" proxyPL_Message93_4"));
					}
					else
						file.write(ABSUtil.LeftPad(ui.getSecondaryID(), IDCodeLength, '0'));
				}
				// A garment with no last issue date gets today's date. The date is written as
				// DDMMYYYY, for example "05032024".
				if(ui.getUniqueItemFixedInfo().getLastIssueDate() == null)
				{
					cal.setTime(new Timestamp(System.currentTimeMillis()));
				}
				else
				{
					cal.setTime(ui.getUniqueItemFixedInfo().getLastIssueDate());
				}
				file.write(ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH))) +
						   ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH) + 1)) + String.valueOf(cal.get(Calendar.YEAR)));
				// Unlike the product code, only a null legacy size code falls back to the size
				// code. An empty legacy size code is written as blanks.
				sizeCode = ui.getSizeDefinition().getLegacySizeCode() == null?ui.getSizeDefinition().getCode():ui.getSizeDefinition().getLegacySizeCode();
				if(sizeCode.length() > sizeCodeLength)
				{
					file.write(sizeCode.substring(0, sizeCodeLength));
					proxyPL.setMessage("\t" + res.getString(" proxyPL_Message95") + " " + sizeCode + " " + res.getString(" proxyPL_Message96"));
					log.write("\t" + res.getString(" proxyPL_Message95") + " " + sizeCode + " " + res.getString(" proxyPL_Message96"));
				}
				else
					file.write(ABSUtil.rightPad(sizeCode, sizeCodeLength, ' '));
 				hlpStr = "";
				hlpStr = "00";
				boolean is90 = false;
				try
				{
					// The flag is "90" when the DAL check for this customer and wearer is true,
					// and "00" otherwise. If the check fails, it is handled and the line still
					// gets "00", so the export does not stop.
					is90 = pdWearerEmployment.isAllInvetoryLinesWithPersonalizedGarments(customer.getNumber(), ui.getWearerEmployment().getWearer().getWearerNumber());
				}
				catch(Exception e)
				{
					ExceptionHandlerServer.handle(e);
				}
				if(is90)
					hlpStr = "90";
				// A padding width of 1 does not shorten the number, so a dispenser number of 10 or
				// more makes the line one character longer or more.
				file.write(ABSUtil.LeftPad(String.valueOf(ui.getWearerEmployment().getGarmentDispenser().getDispenserNumber()), 1, '0') + hlpStr);
				// These are constant filler fields that keep the positions of the later columns.
				// The three blank fields after them each follow sizeCodeLength.
				file.write("0000000000");
				file.write("00");
				file.write(" ");
				file.write("  ");
				file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));
				file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));
				file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));
				// "N" marks a garment whose quality grade is new, and "G" marks all others.
				file.write(ui.getUniqueItemFixedInfo().getQualityGrade().isNewGarment()?"N":"G");
				file.write(ABSUtil.LeftPad(String.valueOf(ui.getWashesTotal()), 4, '0'));
				file.write("        ");
				file.write("\r\n");
				proxyPL.incrementBar();
			}			
			proxyPL.setMessage(res.getString("msgExport_files_for_customer") + " " + customer.getNumber() + " " + res.getString("msgcreated_succesfully_in") + " " + fileName);
			log.write(res.getString("msgExport_files_for_customer") + " " + customer.getNumber() + " " + res.getString("msgcreated_succesfully_in") + " " + fileName);

		}			
		catch(ProcessCancelledException cancel)
		{
			return;
		}
		catch(Exception e)
		{
			proxyPL.setMessage(res.getString(" proxyPL_Message87") + " " + e.getMessage());
			proxyPL.endProcess(session);			
			try
			{
				log.write(res.getString(" proxyPL_Message87") + " " + e.getMessage());
			}
			catch(IOException exc)
			{
			}
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			// Closing the writer flushes the buffered records. If it is not closed, the end of
			// Garment.txt may be lost.
			if (file != null) {
				try {
					file.close();
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
			if (log != null)
			{
				try
				{
					log.close();
				}
				catch(IOException e)
				{
				}
			}
		}		
	}

	/**
	 * A convenience overload that passes false and null for the last two arguments of the full
	 * exportGarmentsKR. The caller owns the log and the writer passed in.
	 */
	public void exportGarmentsKR(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile log, BufferedWriter file, long customerID, String minGDCode, String maxGDCode,
								 Date fromIssueDate, Date toIssueDate) throws IOException, ServerArchipelException {
		exportGarmentsKR(proxyPL, log, file, customerID, minGDCode, maxGDCode, fromIssueDate, toIssueDate, false, null);
	}

    public void exportGarmentsKR(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile log, BufferedWriter file, long customerID, String minGDCode, String maxGDCode
                               , Date fromIssueDate, Date toIssueDate, boolean includeAssigned, CustomerGarmentDispenser cgd) throws IOException, ServerArchipelException {
    
    
        // The customer is loaded here and again as cust below; this call is not guarded, so a
        // failure here aborts the export, while the later one is only logged.
        Customer customer = pdCustomer.getCustomerMinimalInfo(customerID);    
        proxyPL.setMessage(res.getString(" proxyPL_Message88"));
        log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message88"));
        prodCodeIssue = new ArrayList();
    
    
        // A missing EXPORTSECONDARYIDCODE setting stops the export before any garment is read or
        // written.
        boolean exportSecondary = false;
        try {
            exportSecondary = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTSECONDARYIDCODE");
        } catch (Exception e) {
            proxyPL.setMessage(res.getString(" proxyPL_Message6")+" "+ "EXPORTSECONDARYIDCODE"+" "+res.getString("msgnot_defined_"));
            log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message6")+" "+ "EXPORTSECONDARYIDCODE"+" "+res.getString("msgnot_defined_"));
            ExceptionHandlerServer.handle(e);
            return;
        }
    
        ArrayList garments = pdWearerEmployment.getGarmentsInCirculation(customerID, minGDCode, maxGDCode, fromIssueDate, toIssueDate, includeAssigned);
    
    
        // No garments means nothing is written and no commit happens.
        if (garments == null || garments.size() == 0) {
            proxyPL.setMessage("\t"+res.getString(" proxyPL_Message89"));
            log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_Message89"));
            return;
        }
    
        // recordsUnimat is created lazily and not cleared, so records from earlier calls on this
        // instance remain in it.
        if(this.recordsUnimat == null){
            this.recordsUnimat = new ArrayList();
        }
    
        Customer cust = null;
        try {
            cust = pdCustomer.getCustomerMinimalInfo(customerID);
        }catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }  
    
        proxyPL.setNoOfUnitsBar(garments.size());
        Iterator it = garments.iterator();
        long prevWearer = -1;
        String prdCode = "";
        String sizeCode = "";
        while (it.hasNext()) {
            UniqueItemNonPool ui = (UniqueItemNonPool)it.next();
            // Consecutive garments of the same wearer log the wearer header only once; this relies
            // on the list arriving grouped by wearer, otherwise the header repeats for each change
            // of wearer.
            if (prevWearer != ui.getWearerEmployment().getWearer().getWearerNumber()) {
                proxyPL.setMessage("\t"+res.getString(" proxyPL_Message71")+" "+ui.getWearerEmployment().getWearer().getWearerNumber());
                log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_Message71")+" "+ui.getWearerEmployment().getWearer().getWearerNumber());
                prevWearer = ui.getWearerEmployment().getWearer().getWearerNumber();
            }        
            // When secondary IDs are exported, a garment without one is skipped entirely but still
            // advances the progress bar, so the bar total stays equal to the garment count.
            if (exportSecondary && (ui.getSecondaryID() == null || ui.getSecondaryID().equals(""))) {
                proxyPL.setMessage("\t"+res.getString(" proxyPL_Message92")+" "+ui.getPrimaryID()+"."+res.getString("Line_not_exported"));
                log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_Message92")+" "+ui.getPrimaryID()+"."+res.getString("Line_not_exported"));
                proxyPL.incrementBar();
                continue;
            }
            if (exportSecondary) {
                proxyPL.setMessage("\t"+res.getString(" proxyPL_Message94")+" "+ui.getSecondaryID());
                log.addMessageLinePlusNewLine("\t"+res.getString(" proxyPL_Message94")+" "+ui.getSecondaryID());
            } else {
                proxyPL.setMessage("\t\t"+res.getString(" proxyPL_Message90")+" "+ui.getPrimaryID());
                log.addMessageLinePlusNewLine("\t\t"+res.getString(" proxyPL_Message90")+" "+ui.getPrimaryID());
            }
            // The first assignment is overwritten by the if/else below, which also falls back to
            // the product code when the legacy code is an empty string, not only when it is null.
            prdCode = ui.getProduct().getLegacyProductCode() == null ? ui.getProduct().getCode() : ui.getProduct().getLegacyProductCode();
            if(ui.getProduct().getLegacyProductCode() != null && !ui.getProduct().getLegacyProductCode().equals("")){
                prdCode = ui.getProduct().getLegacyProductCode();
            } else {
                prdCode = ui.getProduct().getCode();
            }
            // Unlike the product code, an empty legacy size code is kept as it is and is not
            // replaced by the size code.
            sizeCode = ui.getSizeDefinition().getLegacySizeCode() == null ? ui.getSizeDefinition().getCode() : ui.getSizeDefinition().getLegacySizeCode();
        
            // Interface types 3 and 4 write no fixed-width line here; each garment becomes a
            // string collected in recordsUnimat, and each product code is added once to
            // prodCodeIssue.
            if(interfaceType == 3 || interfaceType == 4){
            
                prdCode = ui.getProduct().getLegacyProductCode() == null ? ui.getProduct().getCode() : ui.getProduct().getLegacyProductCode();
                String expID = ui.getPrimaryID();
                if(exportSecondary){
                    expID = ui.getSecondaryID();
                }
                if(ui.getProduct().getLegacyProductCode() != null && !ui.getProduct().getLegacyProductCode().equals("")){
                    prdCode = ui.getProduct().getLegacyProductCode();
                } else {
                    prdCode = ui.getProduct().getCode();
                }
                // Garments whose dispenser code contains anything other than digits are only
                // logged and produce no record.
                if (!ABSUtil.containsJustDigits(ui.getWearerEmployment().getGarmentDispenser().getCode())) {
                	log.addMessageLinePlusNewLine("\t" + res.getString("GarmentDisp_NotNumeric1") + " " + ui.getWearerEmployment().getGarmentDispenser().getCode() + " " + res.getString("GarmentDisp_NotNumeric2"));
                } else {
                    // Passing -1L and the product code as separate arguments means the record
                    // carries both the chosen export product code and the plain product code.
                    String hlpStr = getIssueGarmentsToWearer(ui.getWearerEmployment().getWearer().getWearerNumber(), ui.getWearerEmployment().getWearer(), expID, prdCode, sizeCode , ui.getWearerEmployment().getGarmentDispenser().getCode(), cust, -1L, ui.getProduct().getCode(), log);
                    this.recordsUnimat.add(hlpStr);
                    if(!this.prodCodeIssue.contains(prdCode)){
                        this.prodCodeIssue.add(prdCode);
                    }
                }
            } else {
            
                // 500
                file.write("500");

                // The fixed-width line is "500", two 24-char ID fields, 12-char product, size,
                // wearer and customer fields, a 2-char dispenser field and CRLF, 101 characters
                // before the line break.
                String hlpStr = "";    
     		// With secondary IDs the secondary ID fills the first field and the primary ID the
     		// second; otherwise the primary ID comes first and the second field is blank-padded.
     		if (exportSecondary) {
    			hlpStr = ui.getSecondaryID();
    			file.write(ABSUtil.rightPad(hlpStr, 24, ' '));
    			hlpStr = ui.getPrimaryID();
    			file.write(ABSUtil.rightPad(hlpStr, 24, ' '));
    		} else {
    			hlpStr = ui.getPrimaryID();
    			file.write(ABSUtil.rightPad(hlpStr, 24, ' '));
    			hlpStr = "";
    			file.write(ABSUtil.rightPad(hlpStr, 24, ' '));
    		}
    		// Product code
    		file.write(ABSUtil.rightPad(prdCode, 12, ' '));

    		// Size code    
    		file.write(ABSUtil.rightPad(sizeCode, 12, ' '));
    		// wearer No.
                if (ui.getWearerEmployment().getWearer().isDummyForPool() && ui.getGarmentSequenceNumber() == 2) {
                    hlpStr = ""; // empty for second of two pool garments
                } else {
                    // Only interface type 2 with a dispenser setting whose wearer-ID field flag is
                    // 1 writes the customer employee number instead of the wearer number.
                    boolean useAdminNumber = interfaceType == 2 && cgd != null && cgd.getUseWearerIDField() == 1;
                    hlpStr= useAdminNumber ? ui.getWearerEmployment().getWearer().getCustomerEmployeeNumber()
                                           : String.valueOf(ui.getWearerEmployment().getWearer().getWearerNumber());
                }
                file.write(ABSUtil.rightPad(hlpStr, 12, ' '));
                // Customer No.
                hlpStr = String.valueOf(customer.getNumber());
                file.write(ABSUtil.rightPad(hlpStr, 12, ' '));

                hlpStr = String.valueOf(ui.getWearerEmployment().getGarmentDispenser().getDispenserNumber()).trim();
                // The dispenser number must fit two characters; a longer one is cut to its first
                // two, so 123 is written as "12", and a warning is logged.
                if (hlpStr.length() > 2) {
                    hlpStr = hlpStr.substring(0, 2);
                    proxyPL.setMessage("\t"+res.getString("proxyPL_Message702")+" "+res.getString(" proxyPL_Message86"));
                    log.addMessageLinePlusNewLine("\t"+res.getString("proxyPL_Message702")+" "+res.getString(" proxyPL_Message86"));                
                }
                file.write(ABSUtil.rightPad(hlpStr, 2, ' '));
                file.write("\r\n");
            }
            proxyPL.incrementBar();
        }        
        // The commit runs only after every garment is processed; an exception before it leaves the
        // commit to the caller's rollback.
        Transaction.commit();
    }
    
   
    
    /**
     * Runs every dispenser export in a fixed order with one shared log; the first exception rolls
     * back the transaction and skips the exports that remain.
     */
    public void exportToGarmentDispenser(PlantProcess plantprocess) throws ServerArchipelException {
        AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
        long absLogProcessJobID = -1;
        int systemSettingLogDestination = 1;
        ScheduledProcessLogFile log = null;
        try {
        	getAsciiCharset();
            processPlant = plantprocess.getPlant();
            if ( absLogProcessJob != null ) {
                absLogProcessJobID = absLogProcessJob.getID();
                // Log destination is 1 when there is no job, otherwise 2 when the job also writes
                // to a file and 0 when it does not.
                systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile()?2:0;
            }
            
            log = new ScheduledProcessLogFile("ExportGarmentDispenser", ABSUtil.getTimestampToString(new Timestamp(
    				System.currentTimeMillis())), absLogProcessJobID, systemSettingLogDestination) {
    		@Override
    		public void addMessageLine(String msg, int priority, boolean addNewLine) throws ServerArchipelException {
    			// Any log message containing the text of proxyPL_Message871 also records the
    			// current stack trace in the server log.
    			if (msg != null && msg.indexOf(GarmentDispenserInterface.this.res.getString(" proxyPL_Message871")) >= 0) {
    				ExceptionHandlerServer.addToLog(new Timestamp(System.currentTimeMillis()) + " " + ABSUtil.getPrintStackTrace(0, -1));
    			}
    			super.addMessageLine(msg, priority, addNewLine);
    		}
    	};
    	
                exportToLCTGarmentDispenser(log, plantprocess);
                exportToKRGarmentDispenser(log, plantprocess);
                exportToUNIMATGarmentDispenser(log, plantprocess);
                exportABSStandardGarmentDispenser(log, plantprocess);
                exportWalkAndClosetGarmentDispenser(log, plantprocess);
        return;
        } catch (Exception e) {
            Transaction.rollback();
            try {
                log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
            } catch (ServerArchipelException e1) {
                //nothing to be done an exception from write in a file
            }
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            // The log is ended in every case, including after failure, and errors while ending it
            // are ignored.
            if(log != null) {
                try {
                    log.end(true);
                } catch (ServerArchipelException ex) {
                    // nothing to be done
                }
            }
        }
    }   
    
    /**
     * The enhanced name is "s" plus a full timestamp, such as s20240305143000.dat for a file made
     * on 5 March 2024 at 14:30:00.
     */
    private String getKRFileName(boolean isEnhanced) {
        if (isEnhanced) {
            String result = "s";
            result += new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
            return result + ".dat";
        }
        // The short name has one month character, then day, hour and minute in two digits each, so
        // 5 March at 14:07 gives S3051407.TXT and 9 December at 08:05 gives SC090805.TXT.
        String result = "S";
    
        Calendar cal = Calendar.getInstance();
        // month as a single character: 1-9, then A, B, C for October to December
        int month = cal.get(Calendar.MONTH)+1;
        if (month < 10)
            result += String.valueOf(month);
        else
        if (month == 10)
            result += "A";
        else
        if (month == 11)
            result += "B";
        else
            result += "C";
        result += ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
        result += ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
        result += ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)));
        return result + ".TXT";
    }

	/**
	 * Exports the new garment dispenser transactions to the KR file in Fix File Format
	 * (Create External Interface)
	 * @param log
	 * @param plantprocess
	 * @throws ServerArchipelException 
	 */
	public void exportToKRGarmentDispenser( ScheduledProcessLogFile log, PlantProcess plantprocess ) throws ServerArchipelException
	{
		Status statusExported = new Status( AppServer.getInstance().getStatusID( "GD", "20", session.getLocale() ) );
		String errorMsg = null;
		String dirLocation = null;
		long nrTransExportedAll = 0, nrTransAll = 0, nrErrorsAll = 0;
		try
		{
			boolean exportSecondary = false;
			// "-1" means no fixed code is configured. In that case the looked-up dispenser number
			// is written in the 400 record instead.
			String ssGarmentDispenserFixCode = "-1";
			try
			{
				// errorMsg is set before each setting is read, so the catch logs the name of the
				// setting that failed. A failure reading GARMENTSDISPENSERFIXCODE is reported
				// under the EXPORTSECONDARYIDCODE message.
				errorMsg = res.getString( " proxyPL_Message6" ) + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString( "msgnot_defined_" );
				dirLocation = AppServer.getInstance().getStringSettingValue( plantprocess.getPlant(), "PATHFORTRANSFERGDINFO" );
				errorMsg = res.getString( " proxyPL_Message6" ) + " " + "EXPORTSECONDARYIDCODE" + " " + res.getString( "msgnot_defined_" );
				exportSecondary = AppServer.getInstance().getBooleanSettingValue( plantprocess.getPlant(), "EXPORTSECONDARYIDCODE" );
				ssGarmentDispenserFixCode = AppServer.getInstance().getStringSettingValue( plantprocess.getPlant(), "GARMENTSDISPENSERFIXCODE" );
			}
			catch( Exception e )
			{
				log.addMessageLinePlusNewLine( errorMsg, 3 );
				ExceptionHandlerServer.handle( e );
				return; //function just ends
			}

			java.util.Date now = new Date( System.currentTimeMillis() );
			ArrayList customers = this.pdCustomerGarmentDispenser.getCustomersToExport( plantprocess.getPlant().getID(), 2, 2 );
			if( customers == null || customers.size() == 0 )
			{
				return;
			}

			for( Iterator it = customers.iterator(); it.hasNext(); )
			{
				ArrayList gdNATransactions = new ArrayList();
				Customer customer = (Customer)it.next();
				log.addMessageLinePlusNewLine( res.getString( "Customer" ) + " " + customer.getNumber() + " " + res.getString( "msgInterfaceKR" ) );

				// Customers whose active date is still in the future get no file and no status
				// changes.
				if( ABSUtil.compareSQLDates( customer.getDateActive(), now ) > 0 )
				{
					log.addMessageLinePlusNewLine( "\t" + res.getString( "msgNoExportInterfaceDate" ) + " " + customer.getDateActive() );
					continue;
				}

				//Mark unknown unique items as in stock or dump as rags
				if( !"SMG".equals( AppServer.getInstance().getDatabaseCode() ) )//no uniqueitems in SMG
				{
					ArrayList uiRecall = this.pdUniqueItem.getNonPoolItemsForRecall( customer.getID() );
					if( uiRecall != null && uiRecall.size() > 0 )
					{
						for( Iterator ui_it = uiRecall.iterator(); ui_it.hasNext(); )
						{
							UniqueItemNonPool ui = (UniqueItemNonPool)ui_it.next();
							this.pdWearerEmployment.createGDTransactionForReturnToStockOrRag( ui.getBusinessUnit(), ui.getWearerEmployment(), ui, ui.getSizeDefinition(), null, false );
						}
					}
				}

				ArrayList transactions = this.pdGDTransaction.getCollectionToExport( customer.getID(), 2 );
				if( transactions == null || transactions.size() == 0 )
				{
					log.addMessageLinePlusNewLine( "\t" + res.getString( "There_are_no2" ) );
				}
				// The total counts every fetched transaction, including type 90 and filtered
				// lines.
				nrTransAll += transactions.size();
				// The target folder is dirLocation/customerNumber/DOWNLOAD and is created on
				// demand.
				String customerPath = dirLocation + File.separatorChar + customer.getNumber() + File.separatorChar + "DOWNLOAD";
				File dir = new File( customerPath );
				boolean folderCreated = false;
				if( !dir.isDirectory() )
				{
					folderCreated = dir.mkdirs();
					if( !folderCreated )
					{
						// This is not an IOException or ServerArchipelException, so it escapes the
						// per-customer catch and rolls back the whole run.
						throw new Exception( "Failed to create file!" );
					}
				}

				customerPath = dir.getPath();
				CustomerGarmentDispenser cgd = new CustomerGarmentDispenser( customer.getID() );
				this.pdCustomerGarmentDispenser.loadInfo( cgd );
				String fileNameKR = this.getKRFileName( cgd.isEnhanced() );
				String fileName = customerPath + File.separatorChar + fileNameKR;
				File tempKRFile = null;
				if( cgd.isEnhanced() )
				{
					// The prefix keeps the dot. For example, "X.dat" gives the prefix "X.", so the
					// temporary file reads like "X.<random>.tmp". File.createTempFile rejects
					// prefixes shorter than three characters.
					tempKRFile = File.createTempFile( fileNameKR.substring( 0, fileNameKR.indexOf( ".dat" ) + 1 ), ".tmp", dir );
				}
				else
				{
					tempKRFile = File.createTempFile( fileNameKR.substring( 0, fileNameKR.indexOf( ".TXT" ) + 1 ), ".TMP", dir );
				}
				BufferedWriter file = null;
				try
				{
					Charset asciiCharset = getAsciiCharset();
					try
					{
						file = new BufferedWriter( new FileEncodingWriter( tempKRFile, asciiCharset ) );
					}
					catch( Exception ex )
					{
						log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message301" ) + " " + fileName + " " + ex.getMessage() );
						ExceptionHandlerServer.handle( ex );
						// Because the writer is still null, the finally block skips the close and
						// rename and the empty temporary file is left behind. Counters and status
						// updates for this customer are skipped.
						continue;
					}
					String fieldValue = "";
					//write header
					fieldValue = "000";
					file.write( fieldValue );
					file.write( "  " );
					fieldValue = fileNameKR;
					fieldValue = ABSUtil.rightPad( fieldValue, 40, ' ' );
					file.write( fieldValue );
					file.write( "  " );
					Calendar cal = Calendar.getInstance();
					// The header is "000", two spaces, the file name padded to 40, two spaces,
					// then the current local date and time with each part passed through
					// fill2chars, then CRLF.
					file.write( ABSUtil.fill2chars( String.valueOf( cal.get( Calendar.YEAR ) ) ) + ABSUtil.fill2chars( String.valueOf( cal.get( Calendar.MONTH ) + 1 ) ) + ABSUtil.fill2chars( String.valueOf( cal.get( Calendar.DAY_OF_MONTH ) ) ) + ABSUtil.fill2chars( String.valueOf( cal.get( Calendar.HOUR_OF_DAY ) ) ) + ABSUtil.fill2chars( String.valueOf( cal.get( Calendar.MINUTE ) ) ) + ABSUtil.fill2chars( String.valueOf( cal.get( Calendar.SECOND ) ) ) );
					file.write( "\r\n" );
					//write transactions
					ArrayList<Integer> transactionsExcludedFromExportToGD = new ArrayList<Integer>();
					if( !cgd.isExportToGD() )
					{
						transactionsExcludedFromExportToGD.add( 11 );
						transactionsExcludedFromExportToGD.add( 10 );
						transactionsExcludedFromExportToGD.add( 14 );
						transactionsExcludedFromExportToGD.add( 13 );
						transactionsExcludedFromExportToGD.add( 12 );
					}
					// Types 50 to 52 need both the export-to-GD flag and the enhanced format.
					// Types 10 to 14 need only the flag.
					if( !cgd.isExportToGD() || !cgd.isEnhanced() )
					{
						transactionsExcludedFromExportToGD.add( 51 );
						transactionsExcludedFromExportToGD.add( 50 );
						transactionsExcludedFromExportToGD.add( 52 );
					}

					GDTransaction gdTrans = null;
					long dispenserNumber;
					long nrTransExported = 0, nrErrors = 0;
					WearerFunction wearerFunction = null;
					UniqueItem ui = null;
					RaggedItem rag = null;
					String secondaryID = "";
					long wfID = -1;
					Calendar wearerCal = Calendar.getInstance();
					long prevWearerNr = -1;
					String prdCode = "", sizeCode = "";
					for( Iterator it1 = transactions.iterator(); it1.hasNext(); )
					{
						gdTrans = (GDTransaction)it1.next();

						// transactions that are not allowed are only marked as exported afterwards
						if( gdTrans.getGdTransactionType() == 90 )
						{
							// Type 90 lines are never written. Their IDs are marked exported in
							// one call after the file is finished, and they are not counted as
							// exported.
							gdNATransactions.add( Long.valueOf( gdTrans.getID() ) );
							continue;
						}

						// The wearer is logged only when it changes, which groups consecutive
						// transactions of the same wearer under one log line.
						if( prevWearerNr != gdTrans.getWearerNumber() )
						{
							log.addMessageLinePlusNewLine( res.getString( " proxyPL_Message71" ) + " " + gdTrans.getWearerNumber() );
							prevWearerNr = gdTrans.getWearerNumber();
						}
						// if configuration is set not to export the garments PP,PE,PA and credit - skip those transactions
						if( cgd.isExportToGD() || cgd.isEnhanced() || transactionsExcludedFromExportToGD == null || !transactionsExcludedFromExportToGD.contains( Integer.valueOf( gdTrans.getGdTransactionType() ) ) )
						{
							switch( gdTrans.getGdTransactionType() )
							{
						        // Record 400 is wearer number or admin number (12), card (24),
						        // name (40), first name (20), customer (12), department (12),
						        // distribution point or cost center (12), date active and date
						        // inactive (8 each), dispenser (2), credit (2), function (6).
						        case 10:
						        case 11:
						        case 14:
							        dispenserNumber = 0;
							        if( gdTrans.getGarmentDispenserCode() != null && !gdTrans.getGarmentDispenserCode().equals( "" ) )
							        {
								        try
								        {
									        dispenserNumber = HelperService.getIDByCode( "GARMENTDISPENSER", "DISPENSERNUMBER", "CUSTOMER_ID", Long.valueOf( customer.getID() ), "CODE", gdTrans.getGarmentDispenserCode() );
								        }
								        catch( ExhaustedResultSetException e )
								        {
									        log.addMessageLinePlusNewLine( "\t" + res.getString( "No_garment_dispenser" ) + " " + gdTrans.getGarmentDispenserCode() + "." + res.getString( "Line_not_exported" ) );
									        nrErrors++;
									        continue;
								        }
							        }

							        //WR,CustomerNr,DepartmentNr,CostCenterCode,DateActive,DateLeave,Garment cabinet,
							        //Credit,userprofileFunction(WearerFunction)_code
							        fieldValue = "400";
							        file.write( fieldValue );
							        // A UseWearerIDField of 0 selects the wearer number; any other
							        // value selects the admin number. The same rule is used in
							        // records 400, 401, 500, 600 and 601.
							        fieldValue = String.valueOf( ( cgd.getUseWearerIDField()==0 )?gdTrans.getWearerNumber():gdTrans.getAdminNr() ).trim();
							        if( fieldValue.length() > 12 )
							        {
								        fieldValue = fieldValue.substring( 0, 12 );
								        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message136" ) + " " + res.getString( "proxyPL_Message712" ) );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
							        fieldValue = "";
							        if( gdTrans.getCardNumber() != null && !gdTrans.getCardNumber().equals( "" ) )
							        {
								        fieldValue = gdTrans.getCardNumber();
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 24, ' ' ) );
							        fieldValue = "";
							        if( gdTrans.getWearerName() != null && !gdTrans.getWearerName().equals( "" ) )
							        {
								        fieldValue = gdTrans.getWearerName();
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 40, ' ' ) );
							        fieldValue = "";
							        if( gdTrans.getWearerFirstName() != null && !gdTrans.getWearerFirstName().equals( "" ) )
							        {
								        fieldValue = gdTrans.getWearerFirstName();
							        }
							        if( fieldValue.length() > 20 )
							        {
								        fieldValue = fieldValue.substring( 0, 20 );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 20, ' ' ) );

							        fieldValue = String.valueOf( customer.getNumber() ).trim();
							        if( fieldValue.length() > 12 )
							        {
								        fieldValue = fieldValue.substring( 0, 12 );
								        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message120" ) + " " + res.getString( "proxyPL_Message712" ) );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
					
							        fieldValue = String.valueOf( gdTrans.getDepartmentNumber() ).trim();
							        if( fieldValue.length() > 12 )
							        {
								        fieldValue = fieldValue.substring( 0, 12 );
								        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message120" ) + " " + res.getString( "proxyPL_Message712" ) );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
					
							        if( cgd.isEnhanced() )
							        {
								        fieldValue = String.valueOf( this.pdWearerEmployment.getDistributionPointNumberForExportToGD( customer.getID(), gdTrans.getGarmentDispenserCode(), gdTrans.getWearerNumber() ) );
							        }
							        else
							        {
								        fieldValue = this.pdWearerEmployment.getCostCenterCodeForInitialUpload( customer.getID(), gdTrans.getGarmentDispenserCode(), gdTrans.getWearerNumber() ).trim();
							        }
							        if( fieldValue.length() > 12 )
							        {
								        fieldValue = fieldValue.substring( 0, 12 );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
					
					
							        // A missing date is written as eight blanks so the following
							        // fields keep their positions.
							        if( gdTrans.getWearerDateActive() != null )
							        {
								        wearerCal.setTime( gdTrans.getWearerDateActive() );
								        file.write( String.valueOf( wearerCal.get( Calendar.YEAR ) ) + ABSUtil.fill2chars( String.valueOf( wearerCal.get( Calendar.MONTH ) + 1 ) ) + ABSUtil.fill2chars( String.valueOf( wearerCal.get( Calendar.DAY_OF_MONTH ) ) ) );
							        }
							        else
							        {
								        file.write( ABSUtil.rightPad( " ", 8, ' ' ) );
							        }
							        if( gdTrans.getWearerDateInactive() != null )
							        {
								        wearerCal.setTime( gdTrans.getWearerDateInactive() );
								        file.write( String.valueOf( wearerCal.get( Calendar.YEAR ) ) + ABSUtil.fill2chars( String.valueOf( wearerCal.get( Calendar.MONTH ) + 1 ) ) + ABSUtil.fill2chars( String.valueOf( wearerCal.get( Calendar.DAY_OF_MONTH ) ) ) );
							        }
							        else
							        {
								        file.write( ABSUtil.rightPad( " ", 8, ' ' ) );
							        }
							        if( !ssGarmentDispenserFixCode.equals( "-1" ) )
							        {
								        fieldValue = String.valueOf( ssGarmentDispenserFixCode );
							        }
							        else
							        {
								        fieldValue = String.valueOf( dispenserNumber ).trim();
							        }
							        // The field is two characters, so a longer value is cut to its
							        // first two characters. For example, dispenser number 123 is
							        // written as "12".
							        if( fieldValue.length() > 2 )
							        {
								        fieldValue = fieldValue.substring( 0, 2 );
								        log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message702" ) + " " + res.getString( " proxyPL_Message86" ) );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 2, ' ' ) );
					
							        fieldValue = String.valueOf( gdTrans.getCredit() ).trim();
							        if( fieldValue.length() > 2 )
							        {
								        fieldValue = fieldValue.substring( 0, 2 );
								        log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message713" ) + " " + res.getString( " proxyPL_Message86" ) );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 2, ' ' ) );
					
							        fieldValue = "";
							        if( gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().equals( "" ) )
							        {
								        fieldValue = gdTrans.getFunctionCode();
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 6, ' ' ) );
							        file.write( "\r\n" );
							        break;
						        case 12:
						        case 13:
							        //Add deleted wearer (de-activated wearer == Del WR for(All Functions)
							        fieldValue = "401";
							        file.write( fieldValue );
							        fieldValue = String.valueOf( ( cgd.getUseWearerIDField()==0 )?gdTrans.getWearerNumber():gdTrans.getAdminNr() ).trim();
							        if( fieldValue.length() > 12 )
							        {
								        fieldValue = fieldValue.substring( 0, 12 );
								        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message136" ) + " " + res.getString( "proxyPL_Message712" ) );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
							        file.write( "\r\n" );
							        break;
						        case 20:
							        //Add WR to map PD to Item
							        ui = null;
							        rag = null;
							        if( gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals( "" ) )
							        {
								        try
								        {
									        ui = this.pdUniqueItem.getUniqueItemByIDCode( gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID() );
								        }
								        catch( Exception e )
								        {
									        rag = (RaggedItem)this.pdRaggedItem.getRaggedItem( gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID() );
									        if( rag == null && exportSecondary )
									        {
										        log.addMessageLinePlusNewLine( "\t" + res.getString( "UniqueItem_not_found" ) + " " + gdTrans.getPrimaryID() + "." + res.getString( "Line_not_exported" ) );
										        nrErrors++;
										        continue;
									        }
								        }
							        }
							        secondaryID = "";
							        if( gdTrans.getSecondaryID() != null && !gdTrans.getSecondaryID().equals( "" ) )
							        {
								        secondaryID = gdTrans.getSecondaryID();
							        }
							        if( exportSecondary && ui != null )
							        {
								        if( ( ( secondaryID == null ) || secondaryID.equals( "" ) ) && ( ( ui.getSecondaryID() == null ) || ui.getSecondaryID().equals( "" ) ) )
								        {
									        log.addMessageLinePlusNewLine( "\t" + res.getString( "SecondaryId_not_found" ) + " " + gdTrans.getPrimaryID() + "." + res.getString( "Line_not_exported" ) );
									        nrErrors++;
									        continue;
								        }
								        // For type 20, the item's secondary ID replaces one given
								        // on the transaction. Types 21 to 23 keep the
								        // transaction's value and only fall back to the item's.
								        secondaryID = ui.getSecondaryID();
							        }
					
							        if( exportSecondary && rag != null )
							        {
								        if( ( ( secondaryID == null ) || secondaryID.equals( "" ) ) && ( ( rag.getSecondaryID() == null ) || rag.getSecondaryID().equals( "" ) ) )
								        {
									        log.addMessageLinePlusNewLine( "\t" + res.getString( "SecondaryId_not_found" ) + " " + gdTrans.getPrimaryID() + "." + res.getString( "Line_not_exported" ) );
									        nrErrors++;
									        continue;
								        }
								        secondaryID = rag.getSecondaryID();
							        }
							        //Determine the garment dispenser number
							        dispenserNumber = 0;
							        if( gdTrans.getGarmentDispenserCode() != null && !gdTrans.getGarmentDispenserCode().equals( "" ) )
							        {
								        try
								        {
									        dispenserNumber = HelperService.getIDByCode( "GARMENTDISPENSER", "DISPENSERNUMBER", "CUSTOMER_ID", Long.valueOf( customer.getID() ),  "CODE", gdTrans.getGarmentDispenserCode() );
								        }
								        catch( ExhaustedResultSetException e )
								        {
									        log.addMessageLinePlusNewLine( "\t" + res.getString( "No_garment_dispenser" ) + " " + gdTrans.getGarmentDispenserCode() + "." + res.getString( "Line_not_exported" ) );
									        nrErrors++;
									        continue;
								        }
							        }
							        //Add manual the item (PP transaction)
							        fieldValue = "500";
							        file.write( fieldValue );
							        fieldValue = "";
							        // The first 24-character field carries the primary ID, or the
							        // secondary ID when secondary export is on. An ID longer than
							        // 24 characters is cut without padding, which still fills
							        // exactly 24.
							        if( !exportSecondary )
							        {
								        if( gdTrans.getPrimaryID() == null )
								        {
									        gdTrans.setPrimaryID( "" );
								        }
								        if( gdTrans.getPrimaryID().length() > 24 )
								        {
									        fieldValue = gdTrans.getPrimaryID().substring( 0, 24 );
									        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message90" ) + " " + gdTrans.getPrimaryID() + " " + res.getString( "proxyPL_Message721" ) );
								        }
								        else
								        {
									        fieldValue = ABSUtil.rightPad( gdTrans.getPrimaryID(), 24, ' ' );
								        }
							        }
							        else
							        {
								        if( secondaryID == null )
								        {
									        secondaryID = "";
								        }
								        if( secondaryID.length() > 24 )
								        {
									        fieldValue = secondaryID.substring( 0, 24 );
									        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message94" ) + " " + secondaryID + " " + res.getString( "proxyPL_Message721" ) );
								        }
								        else
								        {
									        fieldValue = ABSUtil.rightPad( secondaryID, 24, ' ' );
								        }
							        }
							        file.write( fieldValue );
							        // The second 24-character field stays blank unless secondary
							        // IDs are exported; in that case it carries the primary ID.
							        fieldValue = ABSUtil.rightPad( " ", 24, ' ' );
							        if( exportSecondary )
							        {
								        if( gdTrans.getPrimaryID() == null )
								        {
									        gdTrans.setPrimaryID( "" );
								        }
								        if( gdTrans.getPrimaryID().length() > 24 )
								        {
									        fieldValue = gdTrans.getPrimaryID().substring( 0, 24 );
									        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message90" ) + " " + gdTrans.getPrimaryID() + " " + res.getString( "proxyPL_Message721" ) );
								        }
								        else
								        {
									        fieldValue = ABSUtil.rightPad( gdTrans.getPrimaryID(), 24, ' ' );
								        }
							        }
							        file.write( fieldValue );
							        fieldValue = "";
							        if( gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals( "" ) )
							        {
								        fieldValue = this.getLegacyCode( gdTrans.getProductCode(), 1 );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
							        fieldValue = "";
							        if( gdTrans.getSizeCode() != null && !gdTrans.getSizeCode().equals( "" ) )
							        {
								        fieldValue = this.getLegacyCode( gdTrans.getSizeCode(), 2 );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
							        fieldValue = "";
							        // For a pool dummy the wearer field is written as 12 blanks.
							        if( gdTrans.isDummyForPool() != null && gdTrans.isDummyForPool().booleanValue() )//yes, it is dummy for pool, no wearer should be sent
							        {
								        fieldValue = "";
							        }
							        else
							        {
								        fieldValue = String.valueOf( ( cgd.getUseWearerIDField()==0 )?gdTrans.getWearerNumber():gdTrans.getAdminNr() ).trim();
								        if( fieldValue.length() > 12 )
								        {
									        fieldValue = fieldValue.substring( 0, 12 );
									        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message136" ) + " " + res.getString( "proxyPL_Message712" ) );
								        }
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
							        fieldValue = String.valueOf( customer.getNumber() ).trim();
							        if( fieldValue.length() > 12 )
							        {
								        fieldValue = fieldValue.substring( 0, 12 );
								        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message120" ) + " " + res.getString( "proxyPL_Message712" ) );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
					
							        fieldValue = String.valueOf( dispenserNumber ).trim();
							        if( fieldValue.length() > 2 )
							        {
								        fieldValue = fieldValue.substring( 0, 2 );
								        log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message702" ) + " " + res.getString( " proxyPL_Message86" ) );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 2, ' ' ) );
							        file.write( "\r\n" );
							        break;
						        case 21:
						        case 22:
						        case 23:
							        //Add WR - Delete item from user (decrease credit approach, same allowance) or delete from corp.
							        ui = null;
							        rag = null;
							        if( gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals( "" ) )
							        {
								        try
								        {
									        ui = this.pdUniqueItem.getUniqueItemByIDCode( gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID() );
								        }
								        catch( Exception e )
								        {
									        rag = (RaggedItem)this.pdRaggedItem.getRaggedItem( gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID() );
									        if( rag == null && exportSecondary )
									        {
										        log.addMessageLinePlusNewLine( "\t" + res.getString( "UniqueItem_not_found" ) + " " + gdTrans.getPrimaryID() + "." + res.getString( "Line_not_exported" ) );
										        nrErrors++;
										        continue;
									        }
								        }
							        }
							        secondaryID = "";
							        if( gdTrans.getSecondaryID() != null && !gdTrans.getSecondaryID().equals( "" ) )
							        {
								        secondaryID = gdTrans.getSecondaryID();
							        }
							        if( exportSecondary && ui != null )
							        {
								        if( ( ( secondaryID == null ) || secondaryID.equals( "" ) ) && ( ( ui.getSecondaryID() == null ) || ui.getSecondaryID().equals( "" ) ) )
								        {
									        log.addMessageLinePlusNewLine( "\t" + res.getString( "SecondaryId_not_found" ) + " " + gdTrans.getPrimaryID() + "." + res.getString( "Line_not_exported" ) );
									        nrErrors++;
									        continue;
								        }
								        // The transaction's own secondary ID wins here; the item's
								        // is only a fallback.
								        if( secondaryID == null || secondaryID.equals( "" ) )
								        {
									        secondaryID = ui.getSecondaryID();
								        }
							        }
							        if( exportSecondary && rag != null )
							        {
								        if( ( ( secondaryID == null ) || secondaryID.equals( "" ) ) && ( ( rag.getSecondaryID() == null ) || rag.getSecondaryID().equals( "" ) ) )
								        {
									        log.addMessageLinePlusNewLine( "\t" + res.getString( "SecondaryId_not_found" ) + " " + gdTrans.getPrimaryID() + "." + res.getString( "Line_not_exported" ) );
									        nrErrors++;
									        continue;
								        }
								        secondaryID = rag.getSecondaryID();
							        }
							        file.write( "501" );
							        fieldValue = "";
							        if( !exportSecondary )
							        {
								        if( gdTrans.getPrimaryID() == null )
								        {
									        gdTrans.setPrimaryID( "" );
								        }
								        if( gdTrans.getPrimaryID().length() > 24 )
								        {
									        fieldValue = gdTrans.getPrimaryID().substring( 0, 24 );
									        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message90" ) + " " + gdTrans.getPrimaryID() + " " + res.getString( "proxyPL_Message721" ) );
								        }
								        else
								        {
									        fieldValue = ABSUtil.rightPad( gdTrans.getPrimaryID(), 24, ' ' );
								        }
							        }
							        else
							        {
								        if( secondaryID == null )
								        {
									        secondaryID = "";
								        }
								        if( secondaryID.length() > 24 )
								        {
									        fieldValue = secondaryID.substring( 0, 24 );
									        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message94" ) + " " + secondaryID + " " + res.getString( "proxyPL_Message721" ) );
								        }
								        else
								        {
									        fieldValue = ABSUtil.rightPad( secondaryID, 24, ' ' );
								        }
							        }
							        file.write( fieldValue );
							        file.write( "\r\n" );
							        break;
						        case 30:
						        case 31:
							        // A missing product code is counted as an error and the
							        // transaction is not marked exported. Note that the "break"
							        // sits inside the if.
							        if( gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals( "" ) )
							        {
								        //Add WR - new PD
								        file.write( "100" );
								        prdCode = this.getLegacyCode( gdTrans.getProductCode(), 1 );
								        file.write( ABSUtil.rightPad( prdCode, 12, ' ' ) );
								        fieldValue = this.pdProductListPerCustomer.getPLPCDescriptionForInitialUpload( customer.getID(), gdTrans.getProductCode(), gdTrans.getSizeCode() );
								        file.write( ABSUtil.rightPad( fieldValue, 30, ' ' ) );
								        file.write( "\r\n" );
								        break;
							        }
							        log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message718" ) + " " + res.getString( "Line_not_exported" ) );
							        nrErrors++;
							        continue;
						        case 32:
							        if( gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals( "" ) )
							        {
								        //DEL WR
								        file.write( "101" );
								        prdCode = this.getLegacyCode( gdTrans.getProductCode(), 1 );
								        file.write( ABSUtil.rightPad( prdCode, 12, ' ' ) );
								        file.write( "\r\n" );
								        break;
							        }
							        log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message718" ) + " " + res.getString( "Line_not_exported" ) );
							        nrErrors++;
							        continue;
						        case 33:
							        if( gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals( "" ) )
							        {
								        // Records 300 and 301 need both a product code and a size
								        // code. A missing size is logged with its own message.
								        if( gdTrans.getSizeCode() != null && !gdTrans.getSizeCode().equals( "" ) )
								        {
									        //new PD-SIZE
									        file.write( "300" );
									        prdCode = this.getLegacyCode( gdTrans.getProductCode(), 1 );
									        file.write( ABSUtil.rightPad( prdCode, 12, ' ' ) );
									        sizeCode = this.getLegacyCode( gdTrans.getSizeCode(), 2 );
									        file.write( ABSUtil.rightPad( sizeCode, 12, ' ' ) );
									        file.write( "\r\n" );
									        break;
								        }
								        log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message720" ) + " " + res.getString( "Line_not_exported" ) );
								        nrErrors++;
								        continue;
							        }
							        log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message718" ) + " " + res.getString( "Line_not_exported" ) );
							        nrErrors++;
							        continue;
						        case 34:
							        if( gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals( "" ) )
							        {
								        if( gdTrans.getSizeCode() != null && !gdTrans.getSizeCode().equals( "" ) )
								        {
									        file.write( "301" );
									        prdCode = this.getLegacyCode( gdTrans.getProductCode(), 1 );
									        file.write( ABSUtil.rightPad( prdCode, 12, ' ' ) );
									        sizeCode = this.getLegacyCode( gdTrans.getSizeCode(), 2 );
									        file.write( ABSUtil.rightPad( sizeCode, 12, ' ' ) );
									        file.write( "\r\n" );
									        break;
								        }
								        log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message720" ) + " " + res.getString( "Line_not_exported" ) );
								        nrErrors++;
								        continue;
							        }
							        log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message718" ) + " " + res.getString( "Line_not_exported" ) );
							        nrErrors++;
							        continue;
						        case 40:
						        case 41:
							        //Add WR
							        if( gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().equals( "" ) )
							        {
								        wearerFunction = null;
								        wfID = -1;
								        try
								        {
									        wfID = HelperService.getIDByCode( "WEARERFUNCTION","WEARERFUNCTION_ID", "CUSTOMER_ID", Long.valueOf( customer.getID() ), "CODE", gdTrans.getFunctionCode() );
								        }
								        catch( ExhaustedResultSetException e )
								        {
									        log.addMessageLinePlusNewLine( "\t" + res.getString( "No_wearerfunction" ) + " " + gdTrans.getFunctionCode() + "." + res.getString( "Line_not_exported" ) );
									        nrErrors++;
									        continue;
								        }
								        // Both the code lookup and loading the function details
								        // must succeed. Otherwise the line is skipped as an error.
								        wearerFunction = new WearerFunction( wfID );
								        try
								        {
									        this.pdWearerFunction.loadInfo( wearerFunction );
								        }
								        catch( ExhaustedResultSetException e )
								        {
									        log.addMessageLinePlusNewLine( "\t" + res.getString( "No_wearerfunction" ) + " " + gdTrans.getFunctionCode() + "." + res.getString( "Line_not_exported" ) );
									        nrErrors++;
									        continue;
								        }
								        file.write( "200" );
								        file.write( ABSUtil.rightPad( gdTrans.getFunctionCode(), 6, ' ' ) );
								        file.write( ABSUtil.rightPad( wearerFunction.getDescription(), 30, ' ' ) );
								        // A literal "0" always sits between the description and
								        // the product code.
								        file.write( "0" );
								        if( gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals( "" ) )
								        {
									        prdCode = this.getLegacyCode( gdTrans.getProductCode(), 1 );
									        file.write( ABSUtil.rightPad( prdCode, 12, ' ' ) );
								        }
								        else
								        {
									        file.write( ABSUtil.rightPad( " ", 12, ' ' ) );
								        }
								        fieldValue = String.valueOf( gdTrans.getCredit() ).trim();
								        if( fieldValue.length() > 2 )
								        {
									        fieldValue = fieldValue.substring( 0, 2 );
									        log.addMessageLinePlusNewLine( "\t" + res.getString( "credit" ) + " " + res.getString( " proxyPL_Message86" ) );
								        }
								        // Here the credit is zero-filled on the left, so 5 becomes
								        // "05". Records 400 and 600 pad the credit with spaces
								        // instead.
								        file.write( ABSUtil.LeftPad( fieldValue, 2, '0' ) );
								        file.write( "\r\n" );
								        break;
							        }
							        log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message719" ) + " " + res.getString( "Line_not_exported" ) );
							        nrErrors++;
							        continue;
						        case 42:
							        //Delete WRFUNCTION
							        if( gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().equals( "" ) )
							        {
								        file.write( "201" );
								        file.write( ABSUtil.rightPad( gdTrans.getFunctionCode(), 6, ' ' ) );
					
								        if( gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals( "" ) )
								        {
									        prdCode = this.getLegacyCode( gdTrans.getProductCode(), 1 );
									        file.write( ABSUtil.rightPad( prdCode, 12, ' ' ) );
								        }
								        else
								        {
									        file.write( ABSUtil.rightPad( " ", 12, ' ' ) );
								        }
								        file.write( "\r\n" );
								        break;
							        }
							        log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message719" ) + " " + res.getString( "Line_not_exported" ) );
							        nrErrors++;
							        continue;
						        case 50:
						        case 51:
							        //Add WR - item coming from end of washing program
							        file.write( "600" );
							        fieldValue = String.valueOf( ( cgd.getUseWearerIDField()==0 )?gdTrans.getWearerNumber():gdTrans.getAdminNr() ).trim();
							        if( fieldValue.length() > 12 )
							        {
								        fieldValue = fieldValue.substring( 0, 12 );
								        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message136" ) + " " + res.getString( "proxyPL_Message712" ) );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
							        fieldValue = "";
							        if( gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals( "" ) )
							        {
								        fieldValue = this.getLegacyCode( gdTrans.getProductCode(), 1 );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
							        fieldValue = "";
							        if( gdTrans.getSizeCode() != null && !gdTrans.getSizeCode().equals( "" ) )
							        {
								        fieldValue = this.getLegacyCode( gdTrans.getSizeCode(), 2 );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
							        fieldValue = String.valueOf( gdTrans.getCredit() ).trim();
							        if( fieldValue.length() > 2 )
							        {
								        fieldValue = fieldValue.substring( 0, 2 );
								        log.addMessageLinePlusNewLine( "\t" + res.getString( "credit" ) + " " + res.getString( " proxyPL_Message86" ) );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 2, ' ' ) );
							        fieldValue = String.valueOf( gdTrans.getChangesPerWeek() ).trim();
							        if( fieldValue.length() > 2 )
							        {
								        fieldValue = fieldValue.substring( 0, 2 );
								        log.addMessageLinePlusNewLine( "\t" + res.getString( "proxyPL_Message716" ) + " " + res.getString( " proxyPL_Message86" ) );
							        }
							        file.write( ABSUtil.LeftPad( fieldValue, 2, '0' ) );
							        if( gdTrans.isPersonalizedItem() )
							        {
								        fieldValue = "1";
							        }
							        else
							        {
								        fieldValue = "0";
							        }
							        // A pool dummy always sends "0", even when the item is
							        // personalized.
							        if( gdTrans.isDummyForPool()!= null && gdTrans.isDummyForPool().booleanValue() )
							        {
								        fieldValue = "0";
							        }
							        file.write( fieldValue );
							        file.write( "\r\n" );
							        break;
						        case 52:
							        file.write( "601" );
							        fieldValue = String.valueOf( ( cgd.getUseWearerIDField()==0 )?gdTrans.getWearerNumber():gdTrans.getAdminNr() ).trim();
							        if( fieldValue.length() > 12 )
							        {
								        fieldValue = fieldValue.substring( 0, 12 );
								        log.addMessageLinePlusNewLine( "\t" + res.getString( " proxyPL_Message136" ) + " " + res.getString( "proxyPL_Message712" ) );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
							        fieldValue = "";
							        if( gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals( "" ) )
							        {
								        fieldValue = this.getLegacyCode( gdTrans.getProductCode(), 1 );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
							        fieldValue = "";
							        if( gdTrans.getSizeCode() != null && !gdTrans.getSizeCode().equals( "" ) )
							        {
								        fieldValue = this.getLegacyCode( gdTrans.getSizeCode(), 2 );
							        }
							        file.write( ABSUtil.rightPad( fieldValue, 12, ' ' ) );
							        file.write( "\r\n" );
							        break;
						        // Unknown types are skipped without being counted or marked
						        // exported.
						        default:
							        continue;
							}
							nrTransExported++;
						}
						try
						{
							// This is reached for every transaction that did not hit a "continue",
							// including those filtered out by the exclusion check above. Filtered
							// transactions are therefore marked exported without a line being
							// written. Transactions that hit a "continue" because of a lookup or
							// validation error keep their status and come back in the next run.
							gdTrans.setStatus(statusExported);
							this.pdGDTransaction.store(gdTrans); //update status to exported
						}
						catch( Exception e1 )
						{
							log.addMessageLinePlusNewLine( res.getString( "msgErrorChangingStatus" ) + " : " + gdTrans );
							nrErrors++;
						}
					}
					//write transactions in enhanced format
					nrTransExported = nrTransExported + this.exportTransactionsForEnhancedInterface( log, customer, file, cgd );

					fieldValue = "999";
					file.write( fieldValue );
					file.write( "\r\n" );
					log.addMessageLinePlusNewLine( "Export " + fileNameKR );
					log.addMessageLinePlusNewLine( ">" + nrTransExported + res.getString( "transactions_exported" ) + " " + nrErrors + " " + res.getString( "errors_encountered_" ) );
					log.addMessageLinePlusNewLine( "" );
					log.addMessageLinePlusNewLine( res.getString( "msgExport_files_for_customer" ) + " " + customer.getNumber() + " " + res.getString( "msgcreated_succesfully_in" ) + " " + fileName );
					log.addMessageLinePlusNewLine( "" );
					// This runs only after the trailer is written, so a failure while writing
					// leaves the type 90 lines pending as well.
					if( gdNATransactions!=null && gdNATransactions.size()!=0 )
					{
						this.pdGDTransaction.setNAGDTransactionsExported( customer.getID(), gdNATransactions, 2 );
					}
					cgd.setLastExport( new Date( System.currentTimeMillis() ) );
					cgd.setNumberTransExported( (int)nrTransExported );
					// This counts every fetched transaction that was not written, including type
					// 90 lines and filtered lines. It is not the same as nrErrors. For example, 10
					// fetched with 7 written stores 3.
					cgd.setNumberErrors( (int)(transactions.size() - nrTransExported) );
					this.pdCustomerGarmentDispenser.store( cgd );
					nrTransExportedAll += nrTransExported;
					nrErrorsAll += nrErrors;
				}
				catch( IOException | ServerArchipelException e )
				{
					ExceptionHandlerServer.handleWithLogOnly( e, res.getString( " proxyPL_Message87" ) + ABSUtil.getPrintStackTrace( 0, -1 ) );
					log.addMessageLinePlusNewLine( res.getString( " proxyPL_Message87" ) + " " + e.getMessage() );
				}				
				finally
				{
					if( file != null )
					{
						try
						{
							file.flush();
							file.close();
							File fileKR = new File( fileName );
							boolean isFileRenamed = false;
							// The file is built under a temporary name and only takes its final
							// name here, so a reader polling the DOWNLOAD folder never sees a
							// half-written file under the final name. If the rename fails, only a
							// log line is written and the temporary file remains.
							isFileRenamed = tempKRFile.renameTo( fileKR );
							if( !isFileRenamed )
							{
								log.addMessageLinePlusNewLine( res.getString( "fileNotRenamed" ) + " " + tempKRFile + "\r\n" );
							}
						}
						catch( Exception e )
						{
							log.addMessageLinePlusNewLine( res.getString( " proxyPL_Message871" ) + "..." + " " + res.getString( "proxyPL_Message200" ) + " " + fileNameKR + "\t" + e.getMessage() + "\r\n" + res.getString( "msgFailedExportGD" ) );
							// A failure while closing or renaming any customer's file resets the
							// exported total for the whole run. With errors present, that makes
							// the final check throw.
							nrTransExportedAll = 0;
							ExceptionHandlerServer.handle(e);
						}
					}
				}
			}
			// This is the only commit, and it runs after all customers. If any exception reaches
			// the outer catch, every customer's status updates are rolled back, but files already
			// renamed stay on disk.
			Transaction.commit();
		}
		catch( Exception e )
		{
			Transaction.rollback();
			try
			{
				log.addMessageLinePlusNewLine( res.getString( " proxyPL_Message87" ) + " " + e.getMessage() );
			}
			catch( ServerArchipelException ignored )
			{
			}
			ExceptionHandlerServer.handle( e );
			return;  //function just ends
		}
		
		// The process fails only when there was work, nothing at all was exported, and errors
		// occurred. Partial success just sets the plant process status to 6.
		if( nrTransAll > 0 && nrTransExportedAll == 0 && nrErrorsAll > 0 )
		{
			throw new ServerArchipelException( this.res.getString( "msgFailedExportGD" ) );
		}
		else if( nrErrorsAll > 0 )
		{
			plantprocess.setStatus( 6 );
		}
	}

  /**
   * Only enhanced dispensers get department and distribution point records; departments are always
   * written before distribution points, and the result is the total number of records written.
   */
  public int exportTransactionsForEnhancedInterface(ScheduledProcessLogFile scheduledProcessLogFile, Customer forCustomer, BufferedWriter fileExport, CustomerGarmentDispenser garmentDispenser)
      throws ServerArchipelException, IOException {
    if (!garmentDispenser.isEnhanced()) return 0;

    int nrTransExported = 0;

    nrTransExported += exportDepartmentData(scheduledProcessLogFile, forCustomer, fileExport);

    nrTransExported += exportDistributionPointData(scheduledProcessLogFile, forCustomer, fileExport);

    return nrTransExported;
  }


  public int exportDistributionPointData(ScheduledProcessLogFile lg, Customer forCustomer, BufferedWriter fileExport)
      throws ServerArchipelException, IOException {
    // Returns 0 without writing anything when the list is null or empty.
    ArrayList<DistributionPoint> distributionPointsNotExported = this.pdCustomerGarmentDispenser.getDistributionPointsNotExported(forCustomer.getID());
    if ((distributionPointsNotExported == null) || (distributionPointsNotExported.size() == 0)) {
      return 0;
    }

    int nrTransExported = 0;

    for (DistributionPoint dp : distributionPointsNotExported)
    {
      // record type 130: distribution point
      fileExport.write("130");
      // Fixed-width record: "130" followed by department number (6), distribution point number
      // (2), description (40), cost center code (12), cost center description (30), delivery point
      // code (2), delivery point description (30) and a one-character active flag, 126 characters
      // before CRLF. Each field is cut to its width with a log line, then right-padded with
      // spaces, so field positions never shift.
      String hlpStr = String.valueOf(dp.getDepartment().getNumber()).trim();
      int posNr = 6;
      if (hlpStr.length() > posNr) {
        hlpStr = hlpStr.substring(0, posNr);
        lg.addMessageLinePlusNewLine("\t" + this.res.getString(" proxyPL_Message121") + " " + this.res.getString("proxyPL_Message83"));
      }
      fileExport.write(ABSUtil.rightPad(hlpStr, 6, ' '));

      hlpStr = String.valueOf(dp.getDistributionPointNumber()).trim();
      posNr = 2;
      if (hlpStr.length() > posNr) {
        hlpStr = hlpStr.substring(0, posNr);
        lg.addMessageLinePlusNewLine("\t" + this.res.getString("distribution_point") + " " + this.res.getString("Number") + " " + this.res.getString(" proxyPL_Message86"));
      }
      fileExport.write(ABSUtil.rightPad(hlpStr, 2, ' '));

      hlpStr = dp.getDescription();
      posNr = 40;
      if (hlpStr.length() > posNr) {
        hlpStr = hlpStr.substring(0, posNr);
        lg.addMessageLinePlusNewLine("\t" + this.res.getString("distribution_point") + " " + this.res.getString(" proxyPL_Message148") + " " + this.res.getString("msgLongerThan40"));
      }

      fileExport.write(ABSUtil.rightPad(hlpStr, 40, ' '));

      hlpStr = dp.getCostCenter().getCode();
      posNr = 12;
      if (hlpStr.length() > posNr) {
        hlpStr = hlpStr.substring(0, posNr);
        lg.addMessageLinePlusNewLine("\t" + this.res.getString("CostCenter") + " " + this.res.getString("code") + " " + this.res.getString("proxyPL_Message712"));
      }
      fileExport.write(ABSUtil.rightPad(hlpStr, 12, ' '));

      hlpStr = dp.getCostCenter().getDescription();
      posNr = 30;
      if (hlpStr.length() > posNr) {
        hlpStr = hlpStr.substring(0, posNr);
        lg.addMessageLinePlusNewLine("\t" + this.res.getString("CostCenter") + " " + this.res.getString(" proxyPL_Message148") + " " + this.res.getString("msgLongerThan30"));
      }
      fileExport.write(ABSUtil.rightPad(hlpStr, 30, ' '));

      hlpStr = dp.getDeliveryPoint().getCode();
      posNr = 2;
      if (hlpStr.length() > posNr) {
        hlpStr = hlpStr.substring(0, posNr);
        lg.addMessageLinePlusNewLine("\t" + this.res.getString("DeliveryPoint") + " " + this.res.getString("code") + " " + this.res.getString(" proxyPL_Message86"));
      }
      fileExport.write(ABSUtil.rightPad(hlpStr, 2, ' '));

      hlpStr = dp.getDeliveryPoint().getDescription();
      posNr = 30;
      if (hlpStr.length() > posNr) {
        hlpStr = hlpStr.substring(0, posNr);
        lg.addMessageLinePlusNewLine("\t" + this.res.getString("DeliveryPoint") + " " + this.res.getString(" proxyPL_Message148") + " " + this.res.getString("msgLongerThan30"));
      }

      fileExport.write(ABSUtil.rightPad(hlpStr, 30, ' '));

      // "0" = active, "1" = inactive
      hlpStr = dp.isActive() ? "0" : "1";
      fileExport.write(hlpStr);

      fileExport.write("\r\n");
      nrTransExported++;
    }

    return nrTransExported;
  }

  public int exportDepartmentData(ScheduledProcessLogFile lg, Customer forCustomer, BufferedWriter fileExport)
      throws ServerArchipelException, IOException {
    ArrayList<Department> departmentsNotExported = this.pdCustomerGarmentDispenser.getDepartmentsNotExported(forCustomer.getID());
    if ((departmentsNotExported == null) || (departmentsNotExported.size() == 0)) {
      return 0;
    }

    int nrTransExported = 0;

    for (Department dep : departmentsNotExported)
    {
      // record type 120: department
      fileExport.write("120");
      // Fixed-width record: "120" followed by department number (6), description (40) and a
      // one-character active flag, 50 characters before CRLF. A number such as 1234567 is written
      // as "123456" and logged.
      String hlpStr = String.valueOf(dep.getNumber()).trim();
      int posNr = 6;
      if (hlpStr.length() > posNr) {
        hlpStr = hlpStr.substring(0, posNr);
        lg.addMessageLinePlusNewLine("\t" + this.res.getString(" proxyPL_Message121") + " " + this.res.getString("proxyPL_Message83"));
      }
      fileExport.write(ABSUtil.rightPad(hlpStr, 6, ' '));

      // A null description throws NullPointerException here, which leaves the method with part of
      // the record already written.
      hlpStr = dep.getDescription();
      posNr = 40;
      if (hlpStr.length() > posNr) {
        hlpStr = hlpStr.substring(0, posNr);
        lg.addMessageLinePlusNewLine("\t" + this.res.getString("msgSPDepartment") + " " + this.res.getString(" proxyPL_Message148") + " " + this.res.getString("msgLongerThan40"));
      }

      fileExport.write(ABSUtil.rightPad(hlpStr, 40, ' '));

      // "0" = active, "1" = inactive
      hlpStr = dep.isActive() ? "0" : "1";
      fileExport.write(hlpStr);

      fileExport.write("\r\n");
      nrTransExported++;
    }

    return nrTransExported;
  }

  /**
   * Returns the first transaction of type 20 whose product code equals prodCode, or null if none
   * matches; transactions with a null product code never match.
   */
  private GDTransaction checkIssueProdCode(ArrayList transactions, String prodCode) {
    Iterator it = transactions.iterator();
    while (it.hasNext()) {
      GDTransaction gdTrans = (GDTransaction)it.next();

      if ((gdTrans.getGdTransactionType() == 20)
          && (gdTrans.getProductCode() != null) && (gdTrans.getProductCode().equals(prodCode))) {
        return gdTrans;
      }
    }
    return null;
  }



  /**
   * Wraps the value in double quotes, cut to posNr characters, with no trailing comma. Null or ""
   * gives "\"\"", e.g. ("ABCDE", 3) gives "\"ABC\"".
   */
  private String getExportStr(String strRead, int posNr)
  {
    String hlpStr = "\"\"";

    if ((strRead == null) || (strRead.equals(""))) {
      return hlpStr;
    }
    if (strRead.length() > posNr)
      hlpStr = "\"" + strRead.substring(0, posNr) + "\"";
    else
      hlpStr = "\"" + strRead + "\"";
    return hlpStr;
  }

  private String getGarmDispenser(String garmDisp, long gdID, ScheduledProcessLogFile lg)
      throws ServerArchipelException
  {
    // The code is always exported, cut to 3 characters; a longer value is only reported in the
    // log, not rejected.
    String hlpStr = getExportStr(garmDisp, 3) + ",";

    String gdStr = "";
    // gdID -1 means no dispenser ID is available, so log lines carry no "id: " prefix; the same
    // convention applies in the other field helpers.
    if (gdID != -1L) {
      gdStr = gdID + ": ";
    }
    try
    {
      if ((garmDisp != null) && (!garmDisp.equals("")) && (garmDisp.length() > 3))
      {
        lg.addMessageLinePlusNewLine("\t" + gdStr + this.res.getString("GarmentDisp_NotNumeric1") + " " + garmDisp + " " + this.res.getString("GarmentDisp_BigValue"));
      }
    }
    catch (Exception e) {
      ExceptionHandlerServer.handleWithLogOnly(e, this.res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));

      lg.addMessageLinePlusNewLine(gdStr + this.res.getString(" proxyPL_Message87") + " " + e.getMessage());
    }
    return hlpStr;
  }

  private String getFunctionCode(String funcCode, long gdID, ScheduledProcessLogFile lg)
      throws ServerArchipelException
  {
    return getFunctionCode(funcCode, gdID, lg, -1);
  }

  /**
   * Returns a quoted field with a trailing comma. A code that is not purely digits after trimming
   * is exported as empty; with gdInterface 2 a numeric code is cut to 2 characters, e.g. "1234"
   * gives "\"12\",". The -1 overload applies no length limit.
   */
  private String getFunctionCode(String funcCode, long gdID, ScheduledProcessLogFile lg, int gdInterface)
      throws ServerArchipelException
  {
    String hlpStr = "";
    String gdStr = "";
    if (gdID != -1L) {
      gdStr = gdID + ": ";
    }
    try
    {
      if (funcCode != null) {
        funcCode = funcCode.trim();
        // An empty code passes this check and is exported as "\"\",".
        if ((!ABSUtil.containsJustDigits(funcCode)) && (!funcCode.equals("")))
        {
          hlpStr = "\"\",";
        } else {
          // interface type 2 allows only two characters
          if ((gdInterface == 2) &&
              (funcCode.length() > 2)) {
            hlpStr = "\"" + funcCode.substring(0, 2) + "\",";
          }
          else
            hlpStr = "\"" + funcCode + "\",";
        }
      }
      else {
        hlpStr = "\"\",";
      }
    } catch (Exception e) {
      try {
        ExceptionHandlerServer.handleWithLogOnly(e, this.res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));

        lg.addMessageLinePlusNewLine(gdStr + this.res.getString(" proxyPL_Message87") + " " + e.getMessage());
      }
      catch (ServerArchipelException ex) {
        ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
      }
    }

    return hlpStr;
  }

  /**
   * The primary ID is cut to 15 characters and logged when longer; null gives an empty quoted
   * field.
   */
  private String getPrimaryID(String primaryID, long gdID, ScheduledProcessLogFile lg) {
    String hlpStr = "\"\",";
    String gdStr = "";
    if (gdID != -1L) {
      gdStr = gdID + ": ";
    }
    try
    {
      if (primaryID == null) {
        hlpStr = "\"\",";
      } else {
        if (primaryID.length() > 15) {
          hlpStr = "\"" + primaryID.substring(0, 15) + "\",";
          lg.addMessageLinePlusNewLine("\t" + gdStr + this.res.getString("PrimaryID_BigStr1") + " " + primaryID + " " + this.res.getString("PrimaryID_BigStr2"));
        }
        else {
          hlpStr = "\"" + primaryID + "\",";
        }
      }
    } catch (Exception e) {
      try {
        ExceptionHandlerServer.handleWithLogOnly(e, this.res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));

        lg.addMessageLinePlusNewLine(gdStr + this.res.getString(" proxyPL_Message87") + " " + e.getMessage());
      }
      catch (ServerArchipelException f) {
        ExceptionHandlerServer.handleWithLogOnly(f, f.getMessage());
      }
    }
    return hlpStr;
  }

  /**
   * The product code is cut to 10 characters and logged when longer; null or "" gives an empty
   * quoted field.
   */
  private String getProductCode(String prodCode, long gdID, ScheduledProcessLogFile lg) {
    String hlpStr = "\"\",";
    String gdStr = "";
    if (gdID != -1L) {
      gdStr = gdID + ": ";
    }
    try
    {
      if ((prodCode == null) || (prodCode.equals(""))) {
        hlpStr = "\"\",";
      } else {
        if (prodCode.length() > 10) {
          hlpStr = "\"" + prodCode.substring(0, 10) + "\",";
          lg.addMessageLinePlusNewLine("\t" + gdStr + this.res.getString("ProductCode_BigStr1") + " " + prodCode + " " + this.res.getString("ProductCode_BigStr2"));
        }
        else {
          hlpStr = "\"" + prodCode + "\",";
        }
      }
    } catch (Exception e) {
      try {
        ExceptionHandlerServer.handleWithLogOnly(e, this.res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));

        lg.addMessageLinePlusNewLine(gdStr + this.res.getString(" proxyPL_Message87") + " " + e.getMessage()); } catch (ServerArchipelException e1) {
      } }
    return hlpStr;
  }

  private String getWearerNumber(long wearerNr, long gdID, ScheduledProcessLogFile lg) throws ServerArchipelException {
    String hlpStr = "\"\",";
    String gdStr = "";
    if (gdID != -1L) {
      gdStr = gdID + ": ";
    }
    try
    {
      // A long has at most 19 characters plus sign, so values beyond 15 digits are cut from the
      // right, e.g. 1234567890123456 gives "123456789012345".
      String swearerNr = String.valueOf(wearerNr).trim();
      if (swearerNr.length() > 15) {
        hlpStr = "\"" + swearerNr.substring(0, 15) + "\",";
        lg.addMessageLinePlusNewLine("\t" + gdStr + this.res.getString("WearerNr_BigStr") + " " + swearerNr + " " + this.res.getString("ProductCode_BigStr2"));
      }
      else {
        hlpStr = "\"" + swearerNr + "\",";
      }
    } catch (Exception e) {
      try {
        ExceptionHandlerServer.handleWithLogOnly(e, this.res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));

        lg.addMessageLinePlusNewLine(gdStr + this.res.getString(" proxyPL_Message87") + " " + e.getMessage()); } catch (ServerArchipelException e1) {
      } }
    return hlpStr;
  }

  /**
   * A null wearer is logged as a warning and yields an empty field; otherwise the employee number,
   * when non-empty, replaces the wearer number.
   */
  private String getAdminNr(Wearer wearer, long gdID, ScheduledProcessLogFile lg) throws ServerArchipelException {
    String hlpStr = "\"\",";
    String gdStr = "";
    if (gdID != -1L) gdStr = gdID + ": ";
    gdStr = gdStr + this.res.getString("msgWarning") + ": ";
    try {
      if (wearer == null) {
        lg.addMessageLinePlusNewLine("\t" + gdStr + this.res.getString("msgSPWearer") + " " + this.res.getString("msgNoAdminNr"));
      }
      else {
        // the customer's employee number takes precedence over the wearer number
        if ((wearer.getCustomerEmployeeNumber() == null) || (wearer.getCustomerEmployeeNumber().equals("")))
          hlpStr = "\"" + wearer.getWearerNumber() + "\",";
        else
          hlpStr = "\"" + wearer.getCustomerEmployeeNumber() + "\",";
      }
    } catch (Exception e) {
      try {
        ExceptionHandlerServer.handleWithLogOnly(e, this.res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));

        lg.addMessageLinePlusNewLine(gdStr + this.res.getString(" proxyPL_Message87") + " " + e.getMessage()); } catch (ServerArchipelException e1) {
      } }
    return hlpStr;
  }

  /**
   * A null customer yields an empty quoted field; no length limit is applied to the customer
   * number.
   */
  private String getCustNr(Customer cust, long gdID, ScheduledProcessLogFile lg) throws ServerArchipelException {
    String hlpStr = "\"\",";
    String gdStr = "";
    if (gdID != -1L) gdStr = gdID + ": ";
    try {
      if (cust == null) {
        hlpStr = "\"\",";
      } else {
        String custNr = String.valueOf(cust.getNumber()).trim();
        hlpStr = "\"" + custNr + "\",";
      }
    } catch (Exception e) {
      try {
        ExceptionHandlerServer.handleWithLogOnly(e, this.res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));

        lg.addMessageLinePlusNewLine(gdStr + this.res.getString(" proxyPL_Message87") + " " + e.getMessage()); } catch (ServerArchipelException e1) {
      } }
    return hlpStr;
  }

  /**
   * Returns true only when the status was changed and stored. A store failure is written to the
   * log and leaves the method returning false rather than throwing.
   */
  private boolean addGDTrans(GDTransaction gdTrans, MyLogFile log, Status statusExported) throws ServerArchipelException
  {
    boolean statusUpd = false;
    try {
      // only transactions with a numeric garment dispenser code are marked as exported
      if (ABSUtil.containsJustDigits(gdTrans.getGarmentDispenserCode()))
      {
        try
        {
          gdTrans.setStatus(statusExported);
          this.pdGDTransaction.store(gdTrans);
          statusUpd = true;
        } catch (Exception e) {
          log.write(this.res.getString("msgErrorChangingStatus") + " : " + gdTrans);
        }
      }
    }
    catch (Exception e) {
      try {
        ExceptionHandlerServer.handleWithLogOnly(e, this.res.getString(" proxyPL_Message87") + ABSUtil.getPrintStackTrace(0, -1));

        log.write(this.res.getString(" proxyPL_Message87") + " " + e.getMessage());
      }
      catch (IOException e1)
      {
      }
    }
    return statusUpd;
  }

  /**
   * Lookup order: the transaction's own secondary ID, then the unique item for the primary ID in
   * its business unit, and only if that lookup throws, the ragged item. An empty primary ID gives
   * "", and a unique item that is found but has no secondary ID is not passed on to the ragged
   * item lookup.
   */
  private String getSecondaryID(GDTransaction gdTrans) {
    String strID = "";

    strID = gdTrans.getSecondaryID();
    if ((strID != null) && (!strID.equals(""))) {
      return strID;
    }
    UniqueItem ui = null;
    RaggedItem rag = null;
    if ((gdTrans.getPrimaryID() == null) || (gdTrans.getPrimaryID().equals(""))) {
      return strID;
    }
    try {
      ui = this.pdUniqueItem.getUniqueItemByIDCode(gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID());
      if (ui != null) {
        strID = ui.getSecondaryID();
      }
    }
    catch (Exception e)
    {
      // not a unique item: fall back to the ragged item
      try {
        rag = (RaggedItem)this.pdRaggedItem.getRaggedItem(gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID());
        if ((rag != null) &&
            (strID.equals(""))) {
          strID = rag.getSecondaryID();
        }
      }
      catch (Exception e1)
      {
      }
    }
    return strID;
  }

  /**
   * A null transaction is invalid. Types other than 20 to 23, or exportSecondary false, need no
   * secondary ID and are always valid; types 20 to 23 need a non-empty one.
   */
  private boolean isValidSecondaryID(boolean exportSecondary, GDTransaction gdTrans)
  {
    if (gdTrans == null) {
      return false;
    }
    if (((gdTrans.getGdTransactionType() != 20) && (gdTrans.getGdTransactionType() != 21) && (gdTrans.getGdTransactionType() != 22) && (gdTrans.getGdTransactionType() != 23)) || (!exportSecondary))
    {
      return true;
    }
    String strID = getSecondaryID(gdTrans);
    if ((strID == null) || (strID.equals(""))) {
      return false;
    }
    return true;
  }

  /**
   * G1 is written before G2, each with its own counter and customer list.
   */
  private void exportInterfaceType(String pathFile, ScheduledProcessLogFile log) {
    exportInInterfaceTypeFile(this.nG1, "G1", this.exportCustG1, pathFile, log);
    exportInInterfaceTypeFile(this.nG2, "G2", this.exportCustG2, pathFile, log);
  }

    /**
     * Merges the per-customer EXP2UNI.TXT files under dirPath into one file at
     * dirPath/intType/DOWNLOAD/EXP2UNI.TXT. The merged file starts with a new header, followed by
     * each customer file's lines with their own headers dropped. A customer file that is missing
     * or unreadable is logged and skipped, so the output can hold fewer lines than nRecord
     * suggests.
     */
    private void exportInInterfaceTypeFile(long nRecord, String intType, ArrayList arrayRecord, String dirPath,ScheduledProcessLogFile log)
    {
        BufferedWriter writer = null;
        
        String pathFile = dirPath + File.separatorChar +  intType +File.separatorChar+ "DOWNLOAD" ;

        File dir = new File(pathFile);
        
        try
        {
            boolean folderCreated = false;
            
            if (!dir.isDirectory())
            {
                // mkdirs also creates any missing parents, such as the intType folder. A false
                // result aborts the whole export through the outer IOException handler, before any
                // file is opened.
                folderCreated = dir.mkdirs();
                
                if (!folderCreated)
                {
                    throw new IOException("Failed to create file!");
                }
            }
            
            pathFile = dir.getPath();
            
            pathFile = pathFile + File.separatorChar+ "EXP2UNI.TXT"; 
            
            Charset asciiCharset = getAsciiCharset();
            
            // The output file is written with the same charset that is used to read the customer
            // files, so copied lines keep their encoding.
            writer = new BufferedWriter(new FileEncodingWriter(pathFile,asciiCharset));

            // Header record: "0","yyyyMMdd","HHmm","nRecord", for example
            // "0","20240131","0915","3". Date and time come from two separate Calendar reads, so a
            // run right at midnight can pair one day's date with the next day's time.
            writer.write("\"" + "0" + "\"" + "," + "\"" + fmt.format(Calendar.getInstance().getTime()) + "\"" + ",");
            writer.write("\"" + timeFormat.format(Calendar.getInstance().getTime()) + "\"" + "," + "\"" + nRecord + "\"");
            writer.write("\r\n");
            
            // With nRecord of 0 or less, only the header is written and arrayRecord is never read.
            // Otherwise every element must be a Long, or the cast throws ClassCastException.
            if (nRecord > 0)
            {
               for (Iterator itCust = arrayRecord.iterator(); itCust.hasNext();)
                {
                    long custNr = ((Long) itCust.next()).longValue();  
                    
                    String pathCustFile = dirPath + File.separatorChar +  custNr + File.separatorChar+ "DOWNLOAD" + File.separatorChar +"EXP2UNI.TXT";

                    BufferedReader input = null;

                   try
                   { 
                       FileInputStream fis= new FileInputStream(pathCustFile);
                       
                       
                       input = new BufferedReader(new InputStreamReader(fis, asciiCharset));

                       String line = null;
                       
                       boolean firstLine = true;
                       
                       // skip the header line of each customer file
                       while ((line = input.readLine()) != null)
                       {
                           if (firstLine)
                           {
                               firstLine = false;
                               continue;
                           }
                           
                           writer.write(line);
                           writer.write("\r\n");                         
                          
                       }
                       
                   }
                   catch (FileNotFoundException ex)
                   {
                       try
                       {
                           log.addMessageLinePlusNewLine(res.getString("msgErrorFileNotFound_") + " " + pathCustFile);
                       }
                       catch (ServerArchipelException e)
                       {
                           // This logs the original FileNotFoundException, not the logging failure
                           // e.
                           ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                        
                       }
                   }
                   catch (IOException ex) 
                   {
                       
                       try
                       {
                           log.addMessageLinePlusNewLine(res.getString("msgErrorRead") + " " + pathCustFile);
                       }
                       catch (ServerArchipelException e)
                       {
                           ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                        
                       }
                      
                   }
                    finally
                    {
                        try
                        {
                        // input is still null when the FileInputStream constructor threw, so there
                        // is nothing to close in that case.
                        if (input != null)
                        { 
                            input.close();
                        }
                        }
                        catch (IOException ex)
                        {
                         
                        }
                    }    
             }
           }// END_IF nRecord > 0
            
        }
        catch (IOException ex)
        {
           
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrorWrite"));   
           
        }
        finally
        {
            try
            {
                 if (writer != null)
                 {
                     writer.close();
                 }
                
            }
            catch (IOException ex)
            {
                 ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrorWrite"));
            }
        }
    }

    public void exportToUNIMATGarmentDispenser(ScheduledProcessLogFile log, PlantProcess plantprocess) throws ServerArchipelException
    {
        // status exported
        Status statusExported = new Status(AppServer.getInstance().getStatusID("GD","20",session.getLocale()));
        
		BufferedWriter file;
        String path;
        String fileName;
        String hlpStr;
        String errorMsg = null;
        ArrayList transactions;
        ArrayList arrayRecall;
        ArrayList removeLeftTransaction;
        Wearer wer;
        List<String> wearerFunction = null;
        String functionCode = null;
        boolean exportSecondary;
        
        try
        {
        	processPlant = plantprocess.getPlant();
        	
        	try
        	{
        		// The message is built before the lookup so that the catch block can log which
        		// setting is missing. A missing path ends the whole run before any customer is
        		// touched.
        		errorMsg = res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_");
        		path = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "PATHFORTRANSFERGDINFO");
        		exportSecondary = false;
        	}
        	catch (Exception e)
        	{
        		log.addMessageLinePlusNewLine(errorMsg, 3);
        		ExceptionHandlerServer.handle(e);
        		return;
        	}
        	try
        	{
        		errorMsg = res.getString(" proxyPL_Message6") + " " + "EXPORTSECONDARYIDCODE" + " " + res.getString("msgnot_defined_");
        		exportSecondary = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "EXPORTSECONDARYIDCODE"); 
        	}
        	catch (Exception e)
        	{
        		log.addMessageLinePlusNewLine(errorMsg, 3);
        		ExceptionHandlerServer.handle(e);
        		return;
        	}
            
        	java.util.Date now = new Date(System.currentTimeMillis());

        	exportCustG1 = new ArrayList();
        	exportCustG2 = new ArrayList();
        	nG1 = 0;
        	nG2 = 0;
        	
        	// get collection of customers with association or checkin  
        	ArrayList customers = pdCustomerGarmentDispenser.getCustomersToExport(plantprocess.getPlant().getID(), 3, 4);
        	// When no customer qualifies, the method returns before any commit and without writing
        	// the group export.
        	if (null  == customers || customers.size() == 0)
        	{
        		log.addMessageLinePlusNewLine(res.getString("There_are_no1"));
        		return;
        	}
        	else 
        	{
				Iterator itCust = customers.iterator();

				while (itCust.hasNext()) 
				{
					ArrayList gdNATransactions = new ArrayList();
					
					Customer customer = (Customer) itCust.next();
					if (customer.getAssociationType() == 4)
					{
						log.addMessageLinePlusNewLine(res.getString("Customer") +" "+ customer.getNumber() +" "+res.getString("msgInterfaceUnimatCheckIn"));
					}
					else
					{
						log.addMessageLinePlusNewLine(res.getString("Customer") +" "+ customer.getNumber() +" "+res.getString("msgInterfaceUnimat"));
					}
					
	    			// Customers whose active date is still in the future are logged and skipped,
	    			// so they get no folder and no file.
	    			if ( ABSUtil.compareSQLDates(customer.getDateActive(),now) > 0)  
	    			{
	    				log.addMessageLinePlusNewLine("\t"+res.getString("msgNoExportInterfaceDate") + " " + customer.getDateActive());
	    	    	}	
	    	    	else
	    	    	{			
						// path which depends on the customernumber 
						String customerPath = path + File.separatorChar + customer.getNumber() + File.separatorChar +"DOWNLOAD";
						File dir = new File(customerPath);
						boolean folderCreated = false;
						// The customer's DOWNLOAD folder is created on demand. If that fails, an
						// IOException aborts the whole run and rolls back.
						if (!dir.isDirectory()) 
						{
							folderCreated = dir.mkdirs();
							if (!folderCreated)
							{
								throw new IOException("Failed to create file!");
							}
						}
						customerPath = dir.getPath();
						
						getKRFileName(true);

						// Exists DOWNLOAD file?
						fileName = customerPath + File.separatorChar + "EXP2UNI.TXT";
						File outFile = new File(fileName);
						// The missing export file is the trigger to move this customer's created
						// transactions to sent, and this happens before a new file is opened for
						// writing.
						if (!outFile.exists())
						{
							//Update all with statuscreated
							pdGDTransaction.updateExportCreatedToSent(customer.getID(),plantCodesWithKUAModule);
							log.addMessageLinePlusNewLine("\t"+res.getString("proxyPL_UnimatFileNotExists"));
						}
						else
						{
							log.addMessageLinePlusNewLine("\t"+res.getString("proxyPL_UnimatFileExists"));
						}			

						// create export
						file = null;
						try
						{
							final Charset asciiCharset = getAsciiCharset();
							try 
							{
								file = new BufferedWriter(new FileEncodingWriter(fileName, asciiCharset));
							}
							catch (Exception ex)
							{
								log.addMessageLinePlusNewLine("\t"+res.getString("proxyPL_Message301")+ " " + fileName + " " + ex.getMessage());
								ExceptionHandlerServer.handle(ex);
								// This skips the customer without writing a file. The finally
								// block below still runs, and it does nothing because file is
								// null.
								continue;
							}

							//Perform export
							long nrTransExported = 0;
							int nrErrors = 0;
							
							// fill with data 
							ArrayList leftTransaction = new ArrayList();
						    transactions = pdGDTransaction.getCollectionToExport(customer.getID(),1);
						    
						    if (null != transactions && transactions.size() > 0)
						    {
								Iterator it = transactions.iterator();
								while (it.hasNext())
								{	
									GDTransaction gdTrans = (GDTransaction)it.next();
																
									// These types produce no line in the file. Their IDs are only
									// collected so they can be marked exported after the file is
									// written.
									if (gdTrans.getGdTransactionType() == 90 || gdTrans.getGdTransactionType() == 50 || 
												gdTrans.getGdTransactionType() == 51 || gdTrans.getGdTransactionType() == 52 || 
												gdTrans.getGdTransactionType() == 30 || gdTrans.getGdTransactionType() == 31 ||
												gdTrans.getGdTransactionType() == 32 || gdTrans.getGdTransactionType() == 33 || 
												gdTrans.getGdTransactionType() == 34
											)
									{
										gdNATransactions.add(gdTrans.getID());	
									}
									
									else if (gdTrans.getGdTransactionType() == 40 &&
												gdTrans.getProductCode() != null &&		
												!gdTrans.getProductCode().equals(""))
									{
										// A type 40 with a product code is queued only together
										// with the issue transaction for the same product from
										// this batch, and both go into the list once. Without such
										// a partner, it is queued only if a matching transaction
										// is already known. Otherwise it is logged and left out.
										GDTransaction issueTrans = checkIssueProdCode(transactions, gdTrans.getProductCode());
										if (issueTrans != null)
										{
											if (!leftTransaction.contains(issueTrans))
												leftTransaction.add(issueTrans);
											if (!leftTransaction.contains(gdTrans))
												leftTransaction.add(gdTrans);
										}
										else if(!pdGDTransaction.isFoundTransaction(gdTrans.getProductCode()))
										{											
											log.addMessageLinePlusNewLine("\t"+gdTrans.getID()+": "+res.getString("msgAddproduct")+" "+gdTrans.getProductCode()+" "+res.getString("msgToFunction")+" "+gdTrans.getFunctionCode()+" "+res.getString("msgNotExportNoIssueForThisProduct")); 										
										}
										else
										{
											if (!leftTransaction.contains(gdTrans))
												leftTransaction.add(gdTrans);
										}
									}
									else
									{		
										if (!leftTransaction.contains(gdTrans))
											leftTransaction.add(gdTrans);
									}

								}
							}						
						    							    
							
							// set the exportable transactions to exported; drop the ones that could not be stored
							//---------------------------------------------------------------------------------------------- 
							removeLeftTransaction = new ArrayList();
							long initialTransNr = leftTransaction.size();
							Iterator it = leftTransaction.iterator();
							while (it.hasNext())
							{	
								GDTransaction gdTrans = (GDTransaction)it.next();
																						 						
								// Only rows that will actually be written get status 20, using the
								// same three tests as the write loop. A row whose store fails is
								// dropped from the list, so it is neither counted nor written, and
								// it keeps its old status.
								if (isValidSecondaryID(exportSecondary, gdTrans) && 
											((gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().equals("") && ABSUtil.containsJustDigits(gdTrans.getFunctionCode().trim())) || 
											(gdTrans.getGdTransactionType() != 40 && 
													 gdTrans.getGdTransactionType() != 41 && 
													 gdTrans.getGdTransactionType() != 42)) &&  
											ABSUtil.containsJustDigits(gdTrans.getGarmentDispenserCode()))
								{		
									// update status to 20
									try 
								    {
										gdTrans.setStatus(statusExported);
										pdGDTransaction.store(gdTrans);
									} 
								    catch (Exception e) 
								    {
								    	log.addMessageLinePlusNewLine(res.getString("msgErrorChangingStatus")+ " : " + gdTrans);
								    	removeLeftTransaction.add(gdTrans);
								    	nrErrors++;
									}
								}									
							}
							
							if (null != removeLeftTransaction && removeLeftTransaction.size() > 0)
							{
								it = removeLeftTransaction.iterator();
								while (it.hasNext())
								{
									GDTransaction gdTrans = (GDTransaction)it.next();
									// This removal runs after the loop because removing from
									// leftTransaction while iterating it would break that
									// iterator.
									leftTransaction.remove(gdTrans);
								}
							}
							
							//---------------------------------------------------------------------------------------------- 	
							
							// count the transactions that will not be exported
							it = leftTransaction.iterator();
							while (it.hasNext())
							{	
								GDTransaction gdTrans = (GDTransaction)it.next();
																						 															
								if (!isValidSecondaryID(exportSecondary, gdTrans))
								{
									nrErrors++;
									continue;
								}			
								
								// This mirrors the write-loop rule: types 40, 41 and 42 need a
								// purely numeric function code. The other types pass without one.
								if ((gdTrans.getFunctionCode() == null || gdTrans.getFunctionCode().equals("") || !ABSUtil.containsJustDigits(gdTrans.getFunctionCode().trim())) && 
										(gdTrans.getGdTransactionType() == 40 || 
										 gdTrans.getGdTransactionType() == 41 || 
										 gdTrans.getGdTransactionType() == 42)) 
								{	
									nrErrors++;
									continue;	
								}
								
								if (!ABSUtil.containsJustDigits(gdTrans.getGarmentDispenserCode()))
								{
									nrErrors++;
								}						
							
							}
							nrTransExported = leftTransaction.size();
							//------------------------------------------------------------------------------------------- 
							
							
																			
							//------------------------------------------------------------------------------------------
							// get recalls only for Hire Association
							arrayRecall = null;
							if (customer.getAssociationType() != 4)
							{
								// flat list of (primary ID, garment dispenser code, secondary ID) triples
								arrayRecall = pdUniqueItem.getNonPoolItemsForUnimat(null, customer.getID());
								// check
								if (null != arrayRecall && arrayRecall.size() > 0)
								{
									Iterator it_rec = arrayRecall.iterator();
									while (it_rec.hasNext())
									{								
										String code = (String) it_rec.next();
										String gcode = (String) it_rec.next();
										String secID = (String) it_rec.next();
										
										if (!ABSUtil.containsJustDigits(gcode))
										{
											nrErrors++;
											continue;
										}
										
										// Secondary ID, look if secondaryID exists
										if (exportSecondary && (secID == null || secID.equals("")))
										{
											nrErrors++;
										}													
									}
								}
								// The recall list is flat, with three strings per item (primary
								// ID, dispenser code, secondary ID), so size()/3 is the item
								// count. For example, 12 entries are 4 recall lines.
								nrTransExported = nrTransExported + arrayRecall.size()/3;
							}
							ArrayList arrayUniqueItemInCirc = new ArrayList();
							if (customer.getAssociationType() == 4)
							{
								// flat list of (primary ID, garment dispenser code, date of out scan, secondary ID) entries
								arrayUniqueItemInCirc = pdUniqueItem.getNonPoolItemsForUnimatCheckIn(null, customer.getID());
								// check
								if (null != arrayUniqueItemInCirc && arrayUniqueItemInCirc.size() > 0)
								{
									Iterator it_in = arrayUniqueItemInCirc.iterator();
									while (it_in.hasNext())
									{								
										String code = (String) it_in.next();
										String gcode = (String) it_in.next();
										String date = (String) it_in.next();
										String secID = (String) it_in.next();
										
										if (!ABSUtil.containsJustDigits(gcode))
										{
											nrErrors++;
											continue;
										}
										
										// Secondary ID, look if secondaryID exists
										if (exportSecondary && (secID == null || secID.equals("")))
										{
											nrErrors++;
										}			
									}
								}
								// The check-in list holds four strings per item (primary ID,
								// dispenser code, out-scan date, secondary ID), so size()/4 is the
								// item count. For example, 20 entries are 5 lines.
								nrTransExported = nrTransExported + arrayUniqueItemInCirc.size()/4;
							}
							//------------------------------------------------------------------------------------------

							

							nrTransExported = nrTransExported - nrErrors;
                            if ( nrTransExported <= 0)
                            {
                            	log.addMessageLinePlusNewLine("\t"+res.getString("NoLinesExported"));
                            }
                            
                            // This local variable hides the field of the same name. Only interface
                            // types 1 and 2 add to the per-group totals and customer lists that
                            // exportInterfaceType uses after the commit.
                            int interfaceType = pdGarmentDispenser.getInterfaceTypeGarmentDispenser(customer.getID());
                            if ( interfaceType == 1 )
                            {	
								nG1 = nG1 + nrTransExported;
								exportCustG1.add(Long.valueOf(customer.getNumber()));
                            }
                            if ( interfaceType == 2 )
                            {	
								nG2 = nG2 + nrTransExported;
								exportCustG2.add(Long.valueOf(customer.getNumber()));
                            }                            
                            							

							// write header (creationdate,creationtime,count)
							file.write("\"0\",\""+ fmt.format(Calendar.getInstance().getTime()) + "\",");
							file.write("\""+ timeFormat.format(Calendar.getInstance().getTime()) +"\",\""+ nrTransExported +"\""); 
							file.write("\r\n");
						    
							
							hlpStr = "";
							it = leftTransaction.iterator();
							while (it.hasNext())
							{	
								GDTransaction gdTrans = (GDTransaction)it.next();
								
								wearerFunction = null;
								
								if(!ABSUtil.containsJustDigits(gdTrans.getGarmentDispenserCode()))
								{
									// Garmentdispenser is not numeric
									log.addMessageLinePlusNewLine("\t"+gdTrans.getID() + ": "+res.getString("GarmentDisp_NotNumeric1") + " " + gdTrans.getGarmentDispenserCode() + " " +res.getString("GarmentDisp_NotNumeric2"));
									continue;
								}
								
								if (!(gdTrans.getFunctionCode() == null || gdTrans.getFunctionCode().equals("") || !ABSUtil.containsJustDigits(gdTrans.getFunctionCode().trim())) || 
										(gdTrans.getGdTransactionType() != 40 && 
										 gdTrans.getGdTransactionType() != 41 && 
										 gdTrans.getGdTransactionType() != 42)) 
								{								
									// Secondary ID
									if (!isValidSecondaryID(exportSecondary, gdTrans))
									{					
										log.addMessageLinePlusNewLine("\t"+res.getString("SecondaryId_not_found") + " " +gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));	
										continue;
									}
								
									// wearer
									wer = null;									
									
									// -1 means no wearer with this number exists for the customer.
									// In that case wer stays null and the dispensing credit stays
									// 0.
									long wearerID = -1;
									try {
										wearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", new Long(customer.getID()), "WEARERNUMBER", new Long(gdTrans.getWearerNumber()));
									} catch (ExhaustedResultSetException erse) {
										wearerID = -1;
										ExceptionHandlerServer.handleWithLogOnly(erse,"");
									}
									long maxGarmNr = 0;
									if (wearerID > 0)
									{
										wer = new Wearer(wearerID);
										try {							
											pdWearer.loadInfo(wer);
											maxGarmNr = pdWearer.getSumDispensCredit(wearerID);
										} 
										catch (Exception ex)
										{						
											ExceptionHandlerServer.handle(ex);
											log.addMessageLinePlusNewLine("\t"+gdTrans.getID() + ": "+res.getString("msgErrorWhenLoadWearerInfo") + " " + gdTrans.getWearerName());
										}					
									}
									
									switch (gdTrans.getGdTransactionType()) 
									{
			// add / change wearer
			//----------------------------------------------------------------------------------							        
											case 10:
											case 14:
												
												if (customer != null && customer.getID() > 0 &&
													gdTrans.getWearerNumber() > 0)
												{
													wearerFunction = pdWearer.getWearerFunctionForGarmentDispenserExport(customer.getID(), gdTrans.getWearerNumber());
												}									
												
												functionCode = null;
												// Function code precedence: the transaction's own
												// code first, then the wearer's first function, then
												// the second, and otherwise an empty string.
												if (gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().isEmpty())
												{
													functionCode = gdTrans.getFunctionCode();
												}
												else if (wearerFunction != null && !wearerFunction.isEmpty())
												{
													if (wearerFunction.get(0) != null && !wearerFunction.get(0).isEmpty())
													{
														functionCode = wearerFunction.get(0);
													}
													else if (wearerFunction.get(1) != null && !wearerFunction.get(1).isEmpty())
													{
														functionCode = wearerFunction.get(1);
													}
													else
													{
														functionCode = "";
													}
												}
												else
												{
													functionCode = "";
												}
												// add wearer
												hlpStr = getAddWearer(gdTrans.getWearerNumber(),(gdTrans.getWearerName() != null ? gdTrans.getWearerName() : ""),wer,gdTrans.getDepartmentNumber(),gdTrans.getGarmentDispenserCode(),customer,functionCode,gdTrans.getSex(),log,maxGarmNr, gdTrans.getID(), (gdTrans.getAdminNr() != null ? gdTrans.getAdminNr() : ""),3);										
												file.write(hlpStr);
												file.write("\r\n");
												break;
			// wearer records
			//----------------------------------------------------------------------------------		
											case 11:
											case 12:
											case 13:

												if (gdTrans.getGdTransactionType() == 11) {
													// Type 11 writes record "5". Types 12 and 13 write
													// record "7", which ends after the customer number.
													hlpStr = "\"5\",";
												} 
												
												if (gdTrans.getGdTransactionType() == 12 || gdTrans.getGdTransactionType() == 13) {
													hlpStr = "\"7\",";
												}												

												// WearerNumber
												hlpStr = hlpStr + getWearerNumber(gdTrans.getWearerNumber(),gdTrans.getID(),log);																							
												if (wer == null)
												{
													// Without a loaded wearer, the admin number falls
													// back to the wearer number from the transaction.
													hlpStr = hlpStr + "\"" + (gdTrans.getAdminNr() == null ? String.valueOf(gdTrans.getWearerNumber()) : gdTrans.getAdminNr()) +"\","; 
												}
												else
												{
													if (gdTrans.getGdTransactionType() == 11)
													{
														// old Admin Number
														hlpStr = hlpStr + "\"" + (gdTrans.getOldAdminNumber() != null ? gdTrans.getOldAdminNumber() : (gdTrans.getAdminNr() != null ? gdTrans.getAdminNr() : "" )) + "\",";
													}
													else
													{
														hlpStr = hlpStr + getAdminNr(wer,gdTrans.getID(),log);
													}
												}
												if (gdTrans.getGdTransactionType() == 11)
												{									
													// The wearer name is only sent when the wearer
													// record was found. Otherwise an empty field is
													// written.
													hlpStr = hlpStr + getExportStr((wer != null ? gdTrans.getWearerName() : ""), 40)+ ",";
													hlpStr = hlpStr + "\"" + (gdTrans.getOldGDNumber() != null ? gdTrans.getOldGDNumber() : gdTrans.getGarmentDispenserCode()) + "\",";
												}
												else
												{
													hlpStr = hlpStr + getGarmDispenser(gdTrans.getGarmentDispenserCode(),gdTrans.getID(),log);														
												}	

												// Function code
												if (gdTrans.getGdTransactionType() == 11)
												{																					
													hlpStr = hlpStr + getFunctionCode(gdTrans.getFunctionCode(),gdTrans.getID(),log);	
													// Sex
													hlpStr = hlpStr + "\""+gdTrans.getSex()+"\",";	
												}		
												// CustomerNumber
												hlpStr = hlpStr + getCustNr(customer,gdTrans.getID(),log);
												if (gdTrans.getGdTransactionType() == 12 || gdTrans.getGdTransactionType() == 13)
												{
													// This drops the trailing comma left by the
													// customer-number field, because records 12 and 13
													// end there.
													hlpStr = hlpStr.substring(0,hlpStr.length()-1);
												}	

												if (gdTrans.getGdTransactionType() == 11)
												{
													// Department Number																					
													if (gdTrans.getDepartmentNumber() > 999)
													{
														log.addMessageLinePlusNewLine("\t"+gdTrans.getID() + ": "+res.getString("Dept_BigValue") + " " + gdTrans.getDepartmentNumber() + " " +res.getString("GarmentDisp_BigValue"));
														// cut it after 3 chars
														hlpStr = hlpStr + "\""+ String.valueOf(gdTrans.getDepartmentNumber()).trim().substring(0,3)+"\",";
													}
													else
													{
														hlpStr = hlpStr + "\""+ String.valueOf(gdTrans.getDepartmentNumber()).trim()+"\",";
													}
													// Max Number of Garments
													if (maxGarmNr > 999)
													{
														log.addMessageLinePlusNewLine("\t"+gdTrans.getID() + ": "+res.getString("MaxNrOfGarm") + " " + maxGarmNr + " " +res.getString("GarmentDisp_BigValue"));
														// cut it after 3 chars
														hlpStr = hlpStr + "\""+ String.valueOf(maxGarmNr).substring(0,3)+"\"";
													}
													else
													{							
														hlpStr = hlpStr + "\""+maxGarmNr+"\"";
													}

													// empty field
													hlpStr = hlpStr + ",\"\","; 
													// new GD when it differs from the old one, else empty
													if (gdTrans.getOldGDNumber() != null && gdTrans.getGarmentDispenserCode() != null && !gdTrans.getOldGDNumber().equals(gdTrans.getGarmentDispenserCode()))
													{
														hlpStr = hlpStr + "\"" + gdTrans.getGarmentDispenserCode() +"\",";															
													}
													else
													{
														hlpStr = hlpStr + "\"\","; 
													}
													// new config
													hlpStr = hlpStr + "\"\","; 

													// admin number
													hlpStr = hlpStr + "\"" + (gdTrans.getAdminNr() != null ? gdTrans.getAdminNr() : "") + "\"";
													hlpStr = hlpStr.substring(0,hlpStr.length());
												}			
												file.write(hlpStr);												
												file.write("\r\n");
												break;	
												
			// issue garments to wearer
			//----------------------------------------------------------------------------------
											case 20:
												// Primary ID, Garmentdispenser Number
												
												String strID = "";
												// With EXPORTSECONDARYIDCODE set, the secondary ID
												// replaces the primary ID as the match code.
												if (exportSecondary)
												{
													strID = getSecondaryID(gdTrans);
												}
												else
												{
													strID = gdTrans.getPrimaryID();
												}
												hlpStr = getIssueGarmentsToWearer(gdTrans.getWearerNumber(), wer, strID, gdTrans.getProductCode(), gdTrans.getSizeCode(), gdTrans.getGarmentDispenserCode(), customer, gdTrans.getID(), gdTrans.getProductCode(), log);
												file.write(hlpStr);												
												file.write("\r\n");
												break;	
												
												
			// item records for the garment dispenser
			//----------------------------------------------------------------------------------
											case 21:
											case 22:
											case 23:		
												String secID = "";
												if (exportSecondary)
												{
													secID = getSecondaryID(gdTrans);
												}
												else
												{
													secID = gdTrans.getPrimaryID();
												}
												// record type
												hlpStr = "\"4\",";
												
												// MatchCode
												hlpStr = hlpStr + getPrimaryID(secID,gdTrans.getID(),log);
												// GarmentDispenserNumber
												hlpStr = hlpStr + getGarmDispenser(gdTrans.getGarmentDispenserCode(),gdTrans.getID(),log);		
												// This strips the comma left by the last field so
												// the line ends without a separator.
												hlpStr = hlpStr.substring(0,hlpStr.length() - 1);
												// transfer		
												file.write(hlpStr);												
												file.write("\r\n");
												break;
												
	
			// add function to wearer
			//----------------------------------------------------------------------------------						
											case 40:
											case 41:									
												
												if (customer != null && customer.getID() > 0 &&
													gdTrans.getWearerNumber() > 0)
												{
													wearerFunction = pdWearer.getWearerFunctionForGarmentDispenserExport(customer.getID(), gdTrans.getWearerNumber());
												}									
												
												functionCode = null;
												if (gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().isEmpty())
												{
													functionCode = gdTrans.getFunctionCode();
												}
												else if (wearerFunction != null && !wearerFunction.isEmpty())
												{
													if (wearerFunction.get(0) != null && !wearerFunction.get(0).isEmpty())
													{
														functionCode = wearerFunction.get(0);
													}
													else if (wearerFunction.get(1) != null && !wearerFunction.get(1).isEmpty())
													{
														functionCode = wearerFunction.get(1);
													}
													else
													{
														functionCode = "";
													}
												}
												else
												{
													functionCode = "";
												}
												
												
												if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals(""))
												{
													// add product to wearer function
													hlpStr = getAddProductWearerFunction(functionCode,gdTrans.getProductCode(),gdTrans.getGarmentDispenserCode(),gdTrans.getID(),log);	
													file.write(hlpStr);												
													file.write("\r\n");
													// Inside the switch, continue moves on to the next
													// transaction. The product line replaces the
													// add-function line, so only one of the two is
													// written.
													continue;
												}
												
												// add function to wearer
												hlpStr = getAddWearerFunction(gdTrans.getWearerNumber(), wer, gdTrans.getGarmentDispenserCode(), functionCode, customer, gdTrans.getID(),log);	
												file.write(hlpStr);												
												file.write("\r\n");
												break;			
												
	
			// product code / function configuration
			//----------------------------------------------------------------------------------													
											case 42:			
												if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals(""))
												{
													// With a product code, type 42 writes record "D".
													// Without one, it writes record "B" with only the
													// dispenser and function code.
													hlpStr = "\"D\",";
													
													// new ProductCode
													hlpStr = hlpStr + getProductCode(gdTrans.getProductCode(),gdTrans.getID(),log);
													
													// GarmentDispenserNumber
													hlpStr = hlpStr + getGarmDispenser(gdTrans.getGarmentDispenserCode(),gdTrans.getID(),log);
													// Function code
													hlpStr = hlpStr + getFunctionCode(gdTrans.getFunctionCode(),gdTrans.getID(),log);	
													
													// transfer												
													hlpStr = hlpStr.substring(0,hlpStr.length() - 1);
													file.write(hlpStr);													
													file.write("\r\n");
													continue;
												}
												
												hlpStr = "\"B\",";
										
												// GarmentDispenserNumber
												hlpStr = hlpStr + getGarmDispenser(gdTrans.getGarmentDispenserCode(),gdTrans.getID(),log);
												// Function code
												hlpStr = hlpStr + getFunctionCode(gdTrans.getFunctionCode(),gdTrans.getID(),log);	
												
												// transfer												
												hlpStr = hlpStr.substring(0,hlpStr.length() - 1);
												file.write(hlpStr);													
												file.write("\r\n");
												break;	
											default:
												// Types not listed write nothing, but they were
												// still counted in the header.
												continue;
									}
								}
								else
								{
									// This branch only logs. Types 40 to 42 without a valid
									// numeric function code are never written.
									if (gdTrans.getFunctionCode() != null && !gdTrans.getFunctionCode().equals(""))
									{
										// function code is not numeric
										if (!ABSUtil.containsJustDigits(gdTrans.getFunctionCode().trim()) )
										{
											log.addMessageLinePlusNewLine("\t"+gdTrans.getID() + ": "+res.getString("FuncCode_NotNumeric") + " " + res.getString("msgInvalid"));
										}
									}
									else
									{
										// function code is empty
										log.addMessageLinePlusNewLine("\t"+gdTrans.getID() + ": "+res.getString("FuncCode_NotNumeric") + " " + res.getString("msgIsEmpty"));
									}		
								}						

							}						
							// check for recalls
							if  (arrayRecall != null && arrayRecall.size() != 0)
							{
								it = arrayRecall.iterator();
								while (it.hasNext())
								{								
									String primaryID = (String) it.next();
									String gcode = (String) it.next();
									String secID = (String) it.next();
									
									if (!ABSUtil.containsJustDigits(gcode))
									{
										log.addMessageLinePlusNewLine("\t"+res.getString("GarmentDisp_NotNumeric1") + " " + gcode + " " + res.getString("GarmentDisp_NotNumeric2"));
										continue;
									}
									
									// Secondary ID
									if (exportSecondary && (secID == null || secID.equals("")))
									{
										log.addMessageLinePlusNewLine("\t"+res.getString("SecondaryId_not_found") + " " +primaryID + "." + res.getString("Line_not_exported"));
										continue;
									}									
									
									// record type
									hlpStr = "\"3\",";
									// MatchCode
									if (!exportSecondary)
									{
										hlpStr = hlpStr + getPrimaryID(primaryID,-1,log);	
									}
									else
									{
										hlpStr = hlpStr + getPrimaryID(secID,-1,log);										
									}
									
	
									// GarmentDispenserNumber
									hlpStr = hlpStr + getGarmDispenser(gcode,-1,log);			
									hlpStr = hlpStr.substring(0,hlpStr.length() - 1);
									// transfer		
									file.write(hlpStr + "\r\n");												
								}		
								
							}
							
							// Unique Item in Circulation, only for check in
							if  (customer.getAssociationType() == 4 && 
									arrayUniqueItemInCirc != null && arrayUniqueItemInCirc.size() != 0)
							{
								Iterator it_in = arrayUniqueItemInCirc.iterator();
								while (it_in.hasNext())
								{								
									String primaryID = (String) it_in.next();
									String gcode = (String) it_in.next();
									String dateOutScan = (String) it_in.next();
									String secID = (String) it_in.next();
									
									if (!ABSUtil.containsJustDigits(gcode))
									{
										log.addMessageLinePlusNewLine("\t"+res.getString("GarmentDisp_NotNumeric1") + " " + gcode + " " + res.getString("GarmentDisp_NotNumeric2"));
										continue;
									}									
									
									// Secondary ID
									if (exportSecondary && (secID == null || secID.equals("")))
									{
										log.addMessageLinePlusNewLine("\t"+res.getString("SecondaryId_not_found") + " " +primaryID + "." + res.getString("Line_not_exported"));
										continue;
									}									
								
									// record type
									hlpStr = "\"9\",";
									
									// MatchCode
									if (!exportSecondary)
									{
										hlpStr = hlpStr + getPrimaryID(primaryID,-1,log);	
									}
									else
									{
										hlpStr = hlpStr + getPrimaryID(secID,-1,log);	
									}
									
	
									// GarmentDispenserNumber
									hlpStr = hlpStr + getGarmDispenser(gcode,-1,log);
									
									// DateOfOutscan
									hlpStr = hlpStr + "\"" + dateOutScan + "\"";
									
									// transfer
									file.write(hlpStr + "\r\n");												
								}		
								
							}
							
							// update the exported Non Auto.Garm. Transactions
							if(null != gdNATransactions && gdNATransactions.size() != 0)
							{
								// The non-automatic transactions are marked exported only after
								// the file has been written, and only when some were collected.
								pdGDTransaction.setNAGDTransactionsExported(customer.getID(),gdNATransactions,3);
							}
							
							
							CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(customer.getID());
							pdCustomerGarmentDispenser.loadInfo(cgd);							
							// set last export on actual time							
							cgd.setLastExport(new Date(System.currentTimeMillis()));
							// The count stored for the customer is the same net figure written in
							// the header.
							cgd.setNumberTransExported((int)nrTransExported);
							cgd.setNumberErrors(nrErrors);
							
							pdCustomerGarmentDispenser.store(cgd);							
							
							// Update of UniqueItem which were missing
							if (customer.getAssociationType() == 4)
							{
								// Only check-in customers get their items updated after the
								// export.
								pdUniqueItem.updateToCleanInGarmDisp(customer.getID());
							}
						}	
						finally
						{
							if (file != null)
							{
								try
								{
									// Close errors are only logged, so one customer's file cannot
									// stop the loop.
									file.close();	
								}
								catch (Exception e) 
								{
									ExceptionHandlerServer.handleWithLogOnly(e,"");
								}
							} 
						}
	    			}
				}
				
				// There is one commit for all customers. An IOException or ServerArchipelException
				// in any customer rolls back the status changes of every customer, although files
				// already written stay on disk.
				Transaction.commit();
				
				// The per-group files are written only after the commit, from the totals collected
				// above.
				exportInterfaceType(path, log);
												    		    			
			}
        }
        catch (IOException | ServerArchipelException e) 
        {
        	Transaction.rollback();
   			try 
   			{
       			log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " "+ e.getMessage());
			} 
   			catch (ServerArchipelException e1) 
   			{				
			}
			ExceptionHandlerServer.handle(e);
        }

    }

	/*
	 * Wearer
	 */
	private String getAddWearer(long wearerNr, 
								  String wName, 
								  Wearer w,
								  long deptNr,
								  String garmDispCode,
								  Customer cust,
								  String functionCode,
								  String sex,
								  ScheduledProcessLogFile log,
								  long maxGarmNr,
								  long gdID,
								  String adminNr,
								  int gdInterface) throws ServerArchipelException {

		// Builds a quoted, comma-separated record of type "1" (add wearer); the last field has no
		// trailing comma. On any failure the error is logged and the partly built string is
		// returned.
		String hlpStr = "";
		try {
				hlpStr = "\"1\",";	
				hlpStr = hlpStr + getWearerNumber(wearerNr, gdID, log);
				// With gdID set the given administration number is written as is; otherwise it
				// comes from the wearer.
				if (gdID != -1) { // administration number is passed in directly
					hlpStr = hlpStr + "\"" + adminNr + "\",";
				}
				else {
					hlpStr = hlpStr + getAdminNr(w, gdID, log);
				}

				// The wearer name is limited to 40 characters by getExportStr.
				hlpStr = hlpStr + getExportStr(wName,40) + ",";
				hlpStr = hlpStr + getGarmDispenser(garmDispCode, gdID, log);		
				hlpStr = hlpStr + getFunctionCode(functionCode, gdID, log, gdInterface); 
				hlpStr = hlpStr + "\"" + sex + "\",";
				hlpStr = hlpStr + getCustNr(cust, gdID, log);
				// Departments above 999 keep only their first three digits, e.g. 12345 becomes
				// "123"; a warning is logged.
				if (deptNr > 999) {
					log.addMessageLinePlusNewLine("\t" + res.getString("Dept_BigValue")	+ " " + deptNr + " " + res.getString("GarmentDisp_BigValue"));
					// keep first three digits
					hlpStr = hlpStr + "\"" + (String.valueOf(deptNr)).trim().substring(0,3) + "\","; 					
					}
				else {
					hlpStr = hlpStr + "\"" + (String.valueOf(deptNr)).trim() + "\",";
				}
				// Same cut as for departments: 4500 is exported as "450".
				if (maxGarmNr > 999) {
				log.addMessageLinePlusNewLine("\t" + res.getString("MaxNrOfGarm") + " " + maxGarmNr);	
				hlpStr = hlpStr + "\"" + (String.valueOf(maxGarmNr).substring(0,3)) + "\""; 
				}
				else {
					hlpStr = hlpStr + "\"" + maxGarmNr + "\"";
				}
			}
			catch (Exception e) {
				try {
					ExceptionHandlerServer.handleWithLogOnly(e,res.getString(" proxyPL_Message87")+ ABSUtil.getPrintStackTrace(0, -1));
					log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87")+ " " + e.getMessage());
				} catch (ServerArchipelException ex) {
					ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
				}

			}

		return hlpStr;
	}

	/**
	 * Builds a record of type "2" (issue garments) with the same quoting rules; a failure is
	 * logged and the partial string returned.
	 */
	private String getIssueGarmentsToWearer(long wearerNr,
											       Wearer w,
												   String primaryID,
												   String prodCode,
												   String sizeCode,	
												   String garmDispCode,
												   Customer cust,
												   long gdID,
												   String orgProdCode,
												   ScheduledProcessLogFile log) throws ServerArchipelException {

		String hlpStr = "";
		try {
			// First field "2", issue garments to wearer
			hlpStr = "\"2\",";

			// Wearer
			hlpStr = hlpStr + getWearerNumber(wearerNr, gdID, log);
			hlpStr = hlpStr + getAdminNr(w, gdID, log);
			hlpStr = hlpStr + getPrimaryID(primaryID, gdID, log);
			hlpStr = hlpStr + getProductCode(prodCode, gdID, log); 

			
			// -1 means no product link was found, and then the description field is written empty.
			long prodID = -1;			
			if (orgProdCode != null && !orgProdCode.equals("")) {
				try {
					prodID = HelperService.getIDByCode(
							"PRODUCT_LINK","CODE","PRODUCT_LINK_ID",orgProdCode);									
				}
				catch (Exception e) {
					prodID = -1;
					// Log lines carry the gdID prefix only when a dispenser record ID is given.
					if (gdID != -1) { 											
						log.addMessageLinePlusNewLine("\t" + gdID + ": " + res.getString("ProdDesc") +
							" " + orgProdCode);
					}
					else { 											
						log.addMessageLinePlusNewLine("\t" + res.getString("ProdDesc") +
							" " + orgProdCode);
					}
				}
			}	
			  
		
			if (prodID!= -1) {
				long plantLanguageID = -1;
				// Without a process plant the language comes from the session's current business
				// unit plant; the plant's details are loaded first when its language is not yet
				// known.
				if (processPlant == null) {
					try {
						if (session.getCurrentBusinessUnit() != null && session.getCurrentBusinessUnit().getPlant() != null) {
							if (session.getCurrentBusinessUnit().getPlant().getLanguage() == null) {
								pdPlant.loadInfo(session.getCurrentBusinessUnit().getPlant());
							}
							plantLanguageID = session.getCurrentBusinessUnit().getPlant().getLanguage().getID();
						}
					}
					catch (Exception e) {
						log.addMessageLinePlusNewLine("\t" + res.getString("msgErrProcessPlant") +
								" started manually ");
					}					
				}
				else {
					try {
						if (processPlant.getLanguage() == null) {
							pdPlant.loadInfo(processPlant);
						}
						plantLanguageID = processPlant.getLanguage().getID();
					}
					catch (Exception e) {
						log.addMessageLinePlusNewLine("\t" + res.getString("msgErrProcessPlant"));
					}					
				}
				// If no plant language can be determined the description stays empty instead of
				// failing the record.
				if (plantLanguageID != -1) {			
					// prodCodeDesc
					hlpStr = hlpStr + "\"" + pdProduct.getLinkDescription(prodID, plantLanguageID)  + "\",";
				}	
				else {			
					// prodCodeDesc
					hlpStr = hlpStr + "\"" + "" + "\",";			
				}
			}
			else {			
				// prodCodeDesc
				hlpStr = hlpStr + "\"" + "" + "\",";			
			}

			// sizeCode
			if (sizeCode == null) {					
				hlpStr = hlpStr + "\"" + "" + "\",";								
			}
			else {
				// Size codes longer than four characters are cut, e.g. "XXLLT" becomes "XXLL", and
				// a warning is logged with the full code.
				if (sizeCode.length() > 4) {	
					hlpStr = hlpStr + "\"" + sizeCode.substring(0,4) + "\","; // First four characters					
					if (gdID != -1) { 											
						log.addMessageLinePlusNewLine("\t" + gdID + ": " + res.getString("SizeCode_BigStr1") + 
								" " + sizeCode + " " + res.getString("SizeCode_BigStr2"));
					}
					else { 											
						log.addMessageLinePlusNewLine("\t" + res.getString("SizeCode_BigStr1") + 
								" " + sizeCode + " " + res.getString("SizeCode_BigStr2"));
					}
				}									
				else {
					hlpStr = hlpStr + "\"" + sizeCode + "\",";					
				}

			}
			hlpStr = hlpStr + getGarmDispenser(garmDispCode, gdID, log);	
			hlpStr = hlpStr + getCustNr(cust, gdID, log);
			// four empty fields
			hlpStr = hlpStr + "\"" + "" + "\",";								
			hlpStr = hlpStr + "\"" + "" + "\",";								
			hlpStr = hlpStr + "\"" + "" + "\",";								
			hlpStr = hlpStr + "\"" + "" + "\"";								
		} catch (Exception e) {
			try {
				ExceptionHandlerServer.handleWithLogOnly(e,
						res.getString(" proxyPL_Message87")+ ABSUtil.getPrintStackTrace(0, -1));				
				log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87") + " " + e.getMessage());
			} catch (ServerArchipelException e1) {
			}
		}
		return hlpStr;
	}

	/**
	 * Counts the transactions that would be exported: a transaction is skipped for types 31-34,
	 * 40-42 and 50-52, for an unknown dispenser code, for a grade that cannot be checked, for a
	 * primary ID matching no unique or ragged item, or, with exportSecondary, when neither
	 * transaction nor item has a secondary ID.
	 */
	private int getNrOfTransactionsOK(Customer customer,
			ArrayList transactions,
			ArrayList grades,
			boolean exportSecondary) throws ServerArchipelException {
		int numberOfTransactionsOK = 0;

		// Transactions
		Iterator it3 = transactions.iterator();
		boolean isNewGrade;
		while(it3.hasNext()) {
			GDTransaction gdTrans = (GDTransaction) it3.next();
			// skip transactiontype 31,32,33,34,40,41,42,50,51,52
			if (gdTrans.getGdTransactionType() != 31 && 
				gdTrans.getGdTransactionType() != 32 &&
				gdTrans.getGdTransactionType() != 33 &&
				gdTrans.getGdTransactionType() != 34 &&
				gdTrans.getGdTransactionType() != 40 &&
				gdTrans.getGdTransactionType() != 41 &&
				gdTrans.getGdTransactionType() != 42 &&
				gdTrans.getGdTransactionType() != 50 &&
				gdTrans.getGdTransactionType() != 51 &&
				gdTrans.getGdTransactionType() != 52)
			{

				// With an empty or null dispenser code no lookup is made and the transaction still
				// counts.
				long dispenserNr = 0;
				if (gdTrans.getGarmentDispenserCode() != null && !gdTrans.getGarmentDispenserCode().equals("")) {
					
					try {
						dispenserNr = HelperService.getIDByCode(
								"GARMENTDISPENSER","DISPENSERNUMBER", "CUSTOMER_ID", customer.getID(), "CODE", gdTrans.getGarmentDispenserCode());
					}
					catch (ExhaustedResultSetException e) {
						// dispenser code not found: transaction is not counted
						continue;
					}
				}


				isNewGrade = false;
				try {
					// Only whether the check throws matters here; the isNewGrade value itself does
					// not decide the count.
					isNewGrade = isGradeNew(gdTrans.getGradeCode(), grades);
				} catch (Exception e) {
					continue;
				}

				// check secondaryID

				UniqueItem ui = null;
				RaggedItem rag = null;
				if (gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals("")) {
					try {
						ui = pdUniqueItem.getUniqueItemByIDCode(
								gdTrans.getBusinessUnit().getID(),
								gdTrans.getPrimaryID());									
					} catch (Exception e) {
						// no unique item found: look for a ragged item
						rag  = (RaggedItem) pdRaggedItem.getRaggedItem(gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID());										
						if (rag == null) {
							// item not found
							continue;
						}
					}
				}		

				String secondaryID = "";		
				secondaryID = gdTrans.getSecondaryID();
				// A non-empty secondary ID on the item replaces the transaction's own; if the item
				// has none but the transaction has one, the empty item value still replaces it.
				if (exportSecondary && ui != null) {
					if ((secondaryID == null || secondaryID.equals("")) &&
						(ui.getSecondaryID() == null || ui.getSecondaryID().equals(""))) {						
						continue;
					}
					else {
						secondaryID = ui.getSecondaryID();
					}
				}
				if (exportSecondary && rag != null) {						
					if ((secondaryID == null || secondaryID.equals("")) &&
						(rag.getSecondaryID() == null || rag.getSecondaryID().equals(""))) {							
						continue;
					}
					else {
						secondaryID = rag.getSecondaryID();	 	
					}
				}

				numberOfTransactionsOK++;
			}

		}
		return numberOfTransactionsOK;

	}

	/*
	 * Writes the Exp2gd.txt and Garmflag.txt export files for every customer
	 * of the plant and updates the stored export state.
	 */
	public void exportToLCTGarmentDispenser(ScheduledProcessLogFile log,
			PlantProcess plantprocess) throws ServerArchipelException {
		Status statusExported = new Status(AppServer.getInstance()
				.getStatusID("GD", "20", session.getLocale()));
		String errorMsg = null;
		try {
			boolean isLTS = CustomerCode.LTS.getCode().equalsIgnoreCase(
					AppServer.getInstance().getCompanyShortName());
			boolean isBOH = CustomerCode.BOH.getCode().equalsIgnoreCase(
					AppServer.getInstance().getCompanyShortName());
			boolean isVOS = CustomerCode.VOS.getCode().equalsIgnoreCase(
					AppServer.getInstance().getCompanyShortName());
			// Record layout depends on the company. LTS, BOH and VOS use 16-character ID codes and
			// everyone else uses 15. LTS also widens the size field to 10 characters. totalLength
			// is only used to pad the two header lines, so data lines are not padded to it.
			int IDCodeLength = isLTS || isBOH || isVOS ? 16 : 15;
			int sizeCodeLength = isLTS ? 10 : 3;
			int totalLength = isBOH || isVOS ? 105 : isLTS ? 133 : 104;
			boolean exportSecondary = false;

			String path;
			try {
				// errorMsg is set before each setting is read, so the catch block can report which
				// setting was missing. If either setting fails, the whole export stops before any
				// file is touched.
				errorMsg = res.getString(" proxyPL_Message6")
						+ " " + "PATHFORTRANSFERGDINFO" + " "
						+ res.getString("msgnot_defined_");
				path = AppServer.getInstance().getStringSettingValue(
						plantprocess.getPlant(), "PATHFORTRANSFERGDINFO");
				errorMsg = res.getString(" proxyPL_Message6")
						+ " " + "EXPORTSECONDARYIDCODE" + " "
						+ res.getString("msgnot_defined_");
				exportSecondary = AppServer.getInstance()
						.getBooleanSettingValue(plantprocess.getPlant(),
								"EXPORTSECONDARYIDCODE");
			} catch (Exception e) {
				log.addMessageLinePlusNewLine(errorMsg, 3);
				ExceptionHandlerServer.handle(e);
				return;
			}

			// java.sql.Date is used as a java.util.Date here, so ABSUtil.compareSQLDates can
			// compare it with the customer's active date.
			java.util.Date now = new Date(System.currentTimeMillis());

			ArrayList customers = pdCustomerGarmentDispenser
					.getCustomersToExport(plantprocess.getPlant().getID(),
							1, 1);
			// If no customer is due for export, the method returns without committing, so nothing
			// is written and no state is stored.
			if (customers == null || customers.size() == 0)
				return;

			ArrayList grades = pdQualityGrade.getCollection(null);

			Iterator it = customers.iterator();
			while (it.hasNext()) {
				// This list is recreated for each customer, because setNAGDTransactionsExported is
				// called once per customer with only that customer's IDs.
				ArrayList gdNATransactions = new ArrayList();

				Customer customer = (Customer) it.next();

				log.addMessageLinePlusNewLine(res.getString("Customer") + " "
						+ customer.getNumber() + " "
						+ res.getString("msgInterfaceLCT"));
				// A customer whose active date is still in the future is skipped, and its
				// transactions stay pending for a later run.
				if (ABSUtil.compareSQLDates(customer.getDateActive(), now) > 0) {
					log.addMessageLinePlusNewLine("\t"
							+ res.getString("msgNoExportInterfaceDate") + " "
							+ customer.getDateActive());
					continue;
				}
				ArrayList transactions = pdGDTransaction.getCollectionToExport(
						customer.getID(), 1);
				if (transactions == null || transactions.size() == 0) {
					log.addMessageLinePlusNewLine("\t"
							+ res.getString("There_are_no2"));
					continue;
				}
				// This list tracks ID codes already written to Garmflag.txt for this customer, so
				// an item with several transactions gets its flags exported only once.
				ArrayList idCodes = new ArrayList();

				String path2 = path + File.separatorChar + customer.getNumber()
						+ File.separatorChar + "DOWNLOAD";
				File dir = new File(path2);
				boolean folderCreated = false;
				// A folder that cannot be created throws a plain Exception to the outer catch.
				// That rolls back the transaction and stops the remaining customers too.
				if (!dir.isDirectory()) {
					folderCreated = dir.mkdirs();
					if (!folderCreated)
						throw new Exception("Failed to create file!");
				}

				path2 = dir.getPath();

				String fileName = path2 + File.separatorChar + "Exp2gd.txt";
				BufferedWriter file = null;
				BufferedWriter fileGarm = null;
				Charset asciiCharset = getAsciiCharset();
				try {
					try {
						file = new BufferedWriter(new FileEncodingWriter(
								fileName, asciiCharset));
					} catch (Exception ex) {
						log.addMessageLinePlusNewLine("\t"
								+ res.getString("proxyPL_Message301")
								+ " " + fileName + " " + ex.getMessage());
						ExceptionHandlerServer.handle(ex);
						// Inside the loop, continue still runs the finally block, so any writer
						// already opened is closed. Only this customer is skipped.
						continue;
					}
					try {
						fileGarm = new BufferedWriter(new FileEncodingWriter(
								path2 + File.separatorChar + "Garmflag.txt",
								asciiCharset));
					} catch (Exception ex) {
						log.addMessageLinePlusNewLine("\t"
								+ res.getString("proxyPL_Message301")
								+ " " + path2 + File.separatorChar
								+ "Garmflag.txt" + " " + ex.getMessage());
						ExceptionHandlerServer.handle(ex);
						continue;
					}

					// The first header line is the customer search name, right-padded to the
					// company's totalLength and ended with CRLF.
					file.write(ABSUtil.rightPad(customer.getSearchName(),
							totalLength, ' ')
							+ "\r\n");

					String hlpp;
					Calendar cal = Calendar.getInstance();
					// The count is worked out before the loop so it can go in the header. It comes
					// from getNrOfTransactionsOK, not from the lines actually written. If lines
					// are later dropped with continue, the header count and the line count can
					// differ.
					int noOfTransactionsOK = getNrOfTransactionsOK(customer,
							transactions, grades, exportSecondary);
					// Second header line: day, month, hour and minute of the current time, two
					// digits each, then the OK count zero-padded to 4. For example, 7 March 09:05
					// with 12 transactions gives "070309050012".
					hlpp = ABSUtil.fill2chars(String.valueOf(cal
							.get(Calendar.DAY_OF_MONTH)))
							+ ABSUtil.fill2chars(String.valueOf(cal
									.get(Calendar.MONTH) + 1))
							+ ABSUtil.fill2chars(String.valueOf(cal
									.get(Calendar.HOUR_OF_DAY)))
							+ ABSUtil.fill2chars(String.valueOf(cal
									.get(Calendar.MINUTE)))
							+ ABSUtil.LeftPad(
									String.valueOf(noOfTransactionsOK), 4, '0');
					file.write(ABSUtil.rightPad(hlpp, totalLength, ' ') + "\r\n");

					Iterator it2 = transactions.iterator();

					long nrTransExported = 0;
					long nrErrors = 0;
					long nrFlags = 0;
					long nrErrorsFlags = 0;
					long prevWearerNr = -1;
					long prevWearerErr = -1;
					String prdCode = "";
					String sizeCode = "";
					while (it2.hasNext()) {
						GDTransaction gdTrans = (GDTransaction) it2.next();

						// Transactions of these types get no line in Exp2gd.txt. Their IDs are
						// collected, and after the file is written they are all marked exported in
						// one call to setNAGDTransactionsExported.
						if (gdTrans.getGdTransactionType() == 31
								|| gdTrans.getGdTransactionType() == 32
								|| gdTrans.getGdTransactionType() == 33
								|| gdTrans.getGdTransactionType() == 34
								|| gdTrans.getGdTransactionType() == 40
								|| gdTrans.getGdTransactionType() == 41
								|| gdTrans.getGdTransactionType() == 42
								|| gdTrans.getGdTransactionType() == 50
								|| gdTrans.getGdTransactionType() == 51
								|| gdTrans.getGdTransactionType() == 52) {
							gdNATransactions
									.add(new Long(gdTrans.getID()));
							continue;
						}

						// The wearer number is logged only when it changes. This keeps the log
						// short when transactions for the same wearer come one after another.
						if (prevWearerNr != gdTrans.getWearerNumber()) {
							log.addMessageLinePlusNewLine(res
									.getString(" proxyPL_Message71") + " "
									+ gdTrans.getWearerNumber());
							prevWearerNr = gdTrans.getWearerNumber();
						}

						// Type 20 checks the wearer against the pool rule. Pool dummies must have
						// a wearer number that starts with "999" and is longer than 3 digits, and
						// other wearers must not. A violation is logged and counted as an error,
						// but the line is still exported.
						if (gdTrans.getGdTransactionType() == 20) {
							// check the wearer pool type
							long wearerID = -1;
							try {
								wearerID = HelperService.getIDByCode("WEARER",
										"WEARER_ID", "CUSTOMER_ID", new Long(
												customer.getID()),
										"WEARERNUMBER", new Long(gdTrans
												.getWearerNumber()));
							} catch (ExhaustedResultSetException ex) {
								// A wearer missing from the WEARER table is only logged. wearerID
								// stays -1, so the pool check is skipped.
								ExceptionHandlerServer.handleWithLogOnly(ex,
										"");
							}
							if (wearerID > 0) {
								Wearer wer = new Wearer(wearerID);
								try {
									pdWearer.loadInfo(wer);
								} catch (Exception ex) {
									ExceptionHandlerServer.handle(ex);
								}

								String wearerNrAsString = String.valueOf(gdTrans
										.getWearerNumber());
								if (wer.isDummyForPool()) {
									boolean wearerValid = false;
									if (wearerNrAsString.length() > 3
											&& wearerNrAsString
													.substring(
															0,
															3)
													.equals(
															"999")) {
										wearerValid = true;
									}
									// prevWearerErr stops the same wearer from being reported and
									// counted again for consecutive transactions.
									if ((!wearerValid)
											&& (prevWearerErr == gdTrans
													.getWearerNumber()) == false) {
										log
												.addMessageLinePlusNewLine("\t"
														+ res.getString("msgPoolWearer")
														+ " "
														+ gdTrans
																.getWearerNumber()
														+ " "
														+ res.getString("msgPoolWearer1"));
										nrErrors++;
										prevWearerErr = gdTrans
												.getWearerNumber();
									}
								} else {
									boolean wearerInValid = false;
									if (wearerNrAsString.length() > 3
											&& wearerNrAsString
													.substring(
															0,
															3)
													.equals(
															"999")) {
										wearerInValid = true;
									}
									if ((wearerInValid)
											&& (prevWearerErr == gdTrans
													.getWearerNumber()) == false) {
										log
												.addMessageLinePlusNewLine("\t"
														+ res.getString("msgPoolWearer2")
														+ " "
														+ gdTrans
																.getWearerNumber()
														+ " "
														+ res.getString("msgPoolWearer3"));
										nrErrors++;
										prevWearerErr = gdTrans
												.getWearerNumber();
									}
								}
							}
						}

						// Dispenser number stays 0 when the transaction has no dispenser code. An
						// unknown code drops the line.
						long dispenserNr = 0;
						if (gdTrans.getGarmentDispenserCode() != null
								&& !gdTrans.getGarmentDispenserCode()
										.equals("")) {
							try {
								dispenserNr = HelperService.getIDByCode(
										"GARMENTDISPENSER", "DISPENSERNUMBER",
										"CUSTOMER_ID", new Long(customer
												.getID()), "CODE",
										gdTrans.getGarmentDispenserCode());
							} catch (ExhaustedResultSetException e) {
								log.addMessageLinePlusNewLine("\t"
										+ res.getString("No_garment_dispenser")
										+ " "
										+ gdTrans.getGarmentDispenserCode()
										+ "."
										+ res.getString("Line_not_exported"));
								nrErrors++;
								continue;
							}
						}

						boolean isNewGrade = false;
						// A grade code not found among the loaded grades drops the line. The
						// transaction is not marked exported, so it will be tried again next run.
						try {
							isNewGrade = isGradeNew(gdTrans.getGradeCode(),
									grades);
						} catch (Exception e) {
							log.addMessageLinePlusNewLine("\t"
									+ res.getString("No_qualitygrade_found")
									+ " " + gdTrans.getGradeCode() + "."
									+ res.getString("Line_not_exported"));
							nrErrors++;
							continue;
						}

						UniqueItem ui = null;
						RaggedItem rag = null;
						if (gdTrans.getPrimaryID() != null
								&& !gdTrans.getPrimaryID().equals("")) {
							try {
								// A primary ID that is not a unique item is looked up as a ragged
								// item. The line is only dropped when the ragged item is also
								// missing and secondary export is on. With primary export the raw
								// primary ID is written anyway.
								ui = pdUniqueItem.getUniqueItemByIDCode(
										gdTrans.getBusinessUnit().getID(),
										gdTrans.getPrimaryID());
							} catch (Exception e) {
								rag = (RaggedItem) pdRaggedItem.getRaggedItem(gdTrans
										.getPrimaryID(), gdTrans
										.getBusinessUnit().getID());
								if (rag == null && exportSecondary == true) {
									log.addMessageLinePlusNewLine("\t"
											+ res
													.getString("UniqueItem_not_found")
											+ " " + gdTrans.getPrimaryID()
											+ "."
											+ res
													.getString("Line_not_exported"));
									nrErrors++;
									continue;
								}
							}
						}
						String secondaryID = "";
						secondaryID = gdTrans.getSecondaryID();

						// When secondary export is on, the item's stored secondary ID replaces the
						// one on the transaction. The line is dropped only if both are empty.
						if (exportSecondary == true && ui != null) {
							if ((secondaryID == null || secondaryID.equals(""))
									&& (ui.getSecondaryID() == null || ui
											.getSecondaryID().equals(""))) {
								log
										.addMessageLinePlusNewLine("\t"
												+ res
														.getString("SecondaryId_not_found")
												+ " "
												+ gdTrans.getPrimaryID()
												+ "."
												+ res
														.getString("Line_not_exported"));
								nrErrors++;
								continue;
							}
							// If the item's own secondary ID is empty but the transaction has one,
							// this line replaces it with that empty value. An empty ID field is
							// then written as all zeros.
							secondaryID = ui.getSecondaryID();
						}
						if (exportSecondary == true && rag != null) {
							if ((secondaryID == null || secondaryID.equals(""))
									&& (rag.getSecondaryID() == null || rag
											.getSecondaryID().equals(""))) {
								log
										.addMessageLinePlusNewLine("\t"
												+ res
														.getString("SecondaryId_not_found")
												+ " "
												+ gdTrans.getPrimaryID()
												+ "."
												+ res
														.getString("Line_not_exported"));
								nrErrors++;
								continue;
							}
							secondaryID = rag.getSecondaryID();
						}

						// From here on, the data line is built field by field with no separator.
						// Every field has a fixed width, so each branch must write exactly that
						// many characters. Values that are too long are cut to fit and counted as
						// errors, but the line is still written.
						file.write(GDTransaction
								.getExportGDTransactionType(gdTrans
										.getGdTransactionType()));
						// Wearer number, left-padded with zeros to 15 digits.
						file.write(ABSUtil.LeftPad(String.valueOf(gdTrans
								.getWearerNumber()), 15, '0'));

						// Setting null fields to "" changes the gdTrans object, and that object is
						// stored further down.
						if (gdTrans.getWearerName() == null)
							gdTrans.setWearerName("");
						if (gdTrans.getWearerName().length() > 16) {
							file
									.write(gdTrans.getWearerName().substring(0,
											16));
							log.addMessageLinePlusNewLine("\t"
									+ res.getString(" proxyPL_Message72")
									+ " " + gdTrans.getWearerName() + " "
									+ res.getString(" proxyPL_Message76"));
							nrErrors++;
						} else {
							file
									.write(ABSUtil.rightPad(gdTrans
											.getWearerName(), 16, ' '));
						}

						prdCode = "";
						// Types 10 to 14 carry a department number in the 6-character slot. All
						// other types carry the product's legacy code there.
						if (gdTrans.getGdTransactionType() != 10
								&& gdTrans.getGdTransactionType() != 11
								&& gdTrans.getGdTransactionType() != 14
								&& gdTrans.getGdTransactionType() != 13
								&& gdTrans.getGdTransactionType() != 12) {
							prdCode = getLegacyCode(gdTrans.getProductCode(),
									1);

							if (prdCode != null) {
								if (prdCode.length() > 6) {
									file.write(prdCode.substring(0, 6));
									log
											.addMessageLinePlusNewLine("\t"
													+ res
															.getString(" proxyPL_Message91")
													+ " "
													+ res
															.getString(" proxyPL_Message83"));
									nrErrors++;
								} else {
									file
											.write(ABSUtil.rightPad(prdCode, 6,
													' '));
								}
							} else {
								// A missing product code is written as 6 spaces, so the later
								// fields stay in their columns.
								file.write(ABSUtil.rightPad(" ", 6, ' '));
								log.addMessageLinePlusNewLine("\t"
										+ res.getString(" proxyPL_Message91")
										+ " "
										+ res.getString("is_not_filled_"));
								nrErrors++;
							}
						} else {
							if (String.valueOf(gdTrans.getDepartmentNumber())
									.length() > 6) {
								file.write(String.valueOf(
										gdTrans.getDepartmentNumber())
										.substring(0, 6));
								log.addMessageLinePlusNewLine("\t"
										+ res.getString(" proxyPL_Message99")
										+ " "
										+ res.getString(" proxyPL_Message83"));
								nrErrors++;
							} else {
								file.write(ABSUtil.rightPad(String
										.valueOf(gdTrans.getDepartmentNumber()),
										6, ' '));
							}
						}

						// Only one ID is written in this field: the primary ID, or the secondary
						// ID when EXPORTSECONDARYIDCODE is on. Either way it is left-padded with
						// zeros to IDCodeLength.
						if (exportSecondary == false) {
							if (gdTrans.getPrimaryID() == null)
								gdTrans.setPrimaryID("");
							if (gdTrans.getPrimaryID().length() > IDCodeLength) {
								file.write(gdTrans.getPrimaryID().substring(0,
										IDCodeLength));
								log
										.addMessageLinePlusNewLine("\t"
												+ res
														.getString(" proxyPL_Message90")
												+ " "
												+ gdTrans.getPrimaryID()
												+ " "
												+ res
														.getString(" proxyPL_Message93_2")
												+ IDCodeLength
												+ res
														.getString(" proxyPL_Message93_3")
												+ IDCodeLength
												+ " "
												+ res
														.getString(" proxyPL_Message93_4"));
								nrErrors++;
							} else {
								file.write(ABSUtil.LeftPad(gdTrans
										.getPrimaryID(), IDCodeLength, '0'));
							}
						} else {
							if (secondaryID == null)
								secondaryID = "";
							if (secondaryID.length() > IDCodeLength) {
								file.write(secondaryID.substring(0,
										IDCodeLength));
								log
										.addMessageLinePlusNewLine("\t"
												+ res
														.getString(" proxyPL_Message94")
												+ " "
												+ secondaryID
												+ " "
												+ res
														.getString(" proxyPL_Message93_2")
												+ IDCodeLength
												+ res
														.getString(" proxyPL_Message93_3")
												+ IDCodeLength
												+ " "
												+ res
														.getString(" proxyPL_Message93_4"));
								nrErrors++;
							} else {
								file.write(ABSUtil.LeftPad(secondaryID,
										IDCodeLength, '0'));
							}
						}
						// Creation date as DDMMYYYY, for example 5 March 2024 becomes "05032024".
						// That is 8 characters, as long as the year has four digits.
						Calendar cal2 = Calendar.getInstance();
						cal2.setTime(gdTrans.getCreationDate());
						file.write(ABSUtil.fill2chars(String.valueOf(cal2
								.get(Calendar.DAY_OF_MONTH)))
								+ ABSUtil.fill2chars(String.valueOf(cal2
										.get(Calendar.MONTH) + 1))
								+ String.valueOf(cal2.get(Calendar.YEAR)));
						if (gdTrans.getSizeCode() == null)
							gdTrans.setSizeCode("");
						// getLegacyCode is called with a non-null string here, and its result is
						// used without a null check.
						sizeCode = getLegacyCode(gdTrans.getSizeCode(),
								2);
						if (sizeCode.length() > sizeCodeLength) {

							file.write(sizeCode.substring(0, sizeCodeLength));
							log.addMessageLinePlusNewLine("\t"
									+ res.getString(" proxyPL_Message95")
									+ " " + sizeCode + " "
									+ res.getString(" proxyPL_Message96"));
							nrErrors++;
						} else {
							file.write(ABSUtil.rightPad(sizeCode, sizeCodeLength,
									' '));
						}

						// "90" marks a wearer whose inventory lines are all personalized garments.
						// If the check fails, it is only logged and the value stays "00".
						String hlpStr = "";
						hlpStr = "00";
						boolean is90 = false;
						try {
							is90 = pdWearerEmployment
									.isAllInvetoryLinesWithPersonalizedGarments(
											customer.getNumber(), gdTrans
													.getWearerNumber());
						} catch (Exception e) {
							ExceptionHandlerServer.handle(e);
						}
						if (is90)
							hlpStr = "90";
						// A pad width of 1 only puts a minimum on the width, so a dispenser number
						// with two or more digits makes this field wider than one character.
						file.write(ABSUtil.LeftPad(String.valueOf(dispenserNr),
								1, '0')
								+ hlpStr);

						if (gdTrans.getCardNumber() == null)
							gdTrans.setCardNumber("");
						if (gdTrans.getCardNumber().length() > 10) {
							file.write(gdTrans.getCardNumber().substring(0, 10));
							log.addMessageLinePlusNewLine("\t"
									+ res.getString(" proxyPL_ErrorMessage2")
									+ " " + gdTrans.getCardNumber() + " "
									+ res.getString(" proxyPL_Message84"));
							nrErrors++;
						} else {
							file.write(ABSUtil.LeftPad(gdTrans.getCardNumber(),
									10, ' '));
						}

						file
								.write("00");
						// Sex is written as it is, with no length check, so it is expected to be
						// one character or null.
						if (gdTrans.getSex() != null) {
							file.write(gdTrans.getSex());
						} else {
							file.write(" ");
						}

						if (gdTrans.getFunctionCode() == null)
							gdTrans.setFunctionCode("");
						if (gdTrans.getFunctionCode().length() > 2) {
							file.write(gdTrans.getFunctionCode()
									.substring(0, 2));
							log.addMessageLinePlusNewLine("\t"
									+ res.getString(" proxyPL_Message85")
									+ " " + gdTrans.getFunctionCode() + " "
									+ res.getString(" proxyPL_Message86"));
							nrErrors++;
						} else {
							file.write(ABSUtil.rightPad(gdTrans
									.getFunctionCode(), 2, ' '));
						}

						// Three blank fields, each as wide as the size code.
						file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));
						file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));
						file.write(ABSUtil.rightPad("", sizeCodeLength, ' '));

						// The grade flag is N for a new grade and G otherwise. It is a blank when
						// no grade code is present.
						if (gdTrans.getGradeCode() != null
								&& !gdTrans.getGradeCode().equals("")) {
							file.write(isNewGrade ? "N" : "G");
						} else {
							file.write(" ");
						}
						// Number of washings, left-padded with zeros to 4 digits.
						file.write(ABSUtil.LeftPad(String.valueOf(gdTrans
								.getNumberOfWashings()), 4, '0'));

						// An inactive date equal to the ABS max date counts as "no end date" and
						// is written as 8 blanks, the same as null.
						if (gdTrans.getWearerDateInactive() != null
								&& ABSUtil.compareSQLDates(gdTrans
										.getWearerDateInactive(),
										ABSUtil.getABSMaxDate()) != 0) {
							cal2.setTime(gdTrans.getWearerDateInactive());
							file.write(ABSUtil.fill2chars(String.valueOf(cal2
									.get(Calendar.DAY_OF_MONTH)))
									+ ABSUtil.fill2chars(String.valueOf(cal2
											.get(Calendar.MONTH) + 1))
									+ String.valueOf(cal2.get(Calendar.YEAR)));
						} else
							file.write("        ");

						file.write("\r\n");
						nrTransExported++;

						// Flags are only exported for unique items. Ragged items and items not
						// found produce no Garmflag.txt lines.
						String idCode = exportSecondary ? secondaryID
								: gdTrans.getPrimaryID();
						if (ui != null && !idCodes.contains(idCode)) {
							idCodes.add(idCode);

							ArrayList flags = pdUniqueItemFlag.loadAll(ui
										.getID(), true);

							if (flags != null && flags.size() > 0) {
								Iterator it3 = flags.iterator();
								while (it3.hasNext()) {
									UniqueItemFlag uif = (UniqueItemFlag) it3
											.next();
									if (uif.isExportToGarmentDispenser() == true) {
										// Garmflag.txt line: the ID code right-padded with spaces
										// (not zeros as in Exp2gd.txt), a 2-character code, then
										// CRLF.
										if (idCode.length() > IDCodeLength) {
											fileGarm
													.write(idCode.substring(0,
															IDCodeLength));
											log.addMessageLinePlusNewLine("\t\t"
													+ res
															.getString(" proxyPL_Message90")
													+ " "
													+ idCode
													+ " "
													+ res
															.getString(" proxyPL_Message93_2")
													+ IDCodeLength
													+ res
															.getString(" proxyPL_Message93_3")
													+ IDCodeLength
													+ " "
													+ res
															.getString(" proxyPL_Message93_4"));
											nrErrorsFlags++;
										} else {
											fileGarm
													.write(ABSUtil.rightPad(
															idCode,
															IDCodeLength, ' '));
										}

										if (uif.getExportGDCode() != null
												&& !uif.getExportGDCode()
														.equals("")) {
											if (uif.getExportGDCode().length() > 2) {
												log
														.addMessageLinePlusNewLine("\t\t"
																+ res
																		.getString("Flag_export_code")
																+ " "
																+ uif
																		.getExportGDCode()
																+ " "
																+ res
																		.getString("bigger_than_2_Export"));
												nrErrorsFlags++;
												fileGarm.write(uif
														.getExportGDCode()
														.substring(0, 2));
											} else {
												fileGarm.write(ABSUtil
														.rightPad(
																uif
																		.getExportGDCode(),
																2, ' '));
											}
										} else {
											// When a flag has no export code, its internal code is
											// written instead. This counts as an error, and a code
											// that must also be cut counts as a second error.
											log
													.addMessageLinePlusNewLine("\t\t"
															+ res
																	.getString("Flag_export_code_not")
															+ " "
															+ uif.getCode()
															+ " "
															+ res
																	.getString("instead_"));

											nrErrorsFlags++;
											if (uif.getCode().length() > 2) {
												log
														.addMessageLinePlusNewLine("\t\t"
																+ res
																		.getString("Flag_code")
																+ " "
																+ uif.getCode()
																+ " "
																+ res
																		.getString("bigger_than_2_Export"));
												nrErrorsFlags++;
												fileGarm.write(uif.getCode()
														.substring(0, 2));
											} else {
												fileGarm
														.write(ABSUtil
																.rightPad(
																		uif
																				.getCode(),
																		2, ' '));
											}
										}
										fileGarm.write("\r\n");
										nrFlags++;
									}
								}
							}
						}
						// The transaction is marked exported only after its line has been written.
						// Lines dropped with continue stay pending.
						gdTrans.setStatus(statusExported);
						pdGDTransaction.store(gdTrans);
					}
					// An extra CRLF ends Garmflag.txt, even when no flags were written.
					fileGarm.write("\r\n");
					log.addMessageLinePlusNewLine("Export exp2gd.txt");
					log.addMessageLinePlusNewLine(">"
							+ nrTransExported
							+ res.getString("transactions_exported")
							+ " "
							+ nrErrors
							+ " "
							+ res.getString("errors_encountered_"));
					log.addMessageLinePlusNewLine("Export garmflag.txt");
					log.addMessageLinePlusNewLine(">"
							+ nrFlags
							+ res.getString("flags_exported_")
							+ " "
							+ nrErrorsFlags
							+ " "
							+ res.getString("errors_encountered_"));
					log.addMessageLinePlusNewLine("");
					log.addMessageLinePlusNewLine(res
							.getString("msgExport_files_for_customer")
							+ " "
							+ customer.getNumber()
							+ " "
							+ res.getString("msgcreated_succesfully_in")
							+ " " + fileName);
					log.addMessageLinePlusNewLine("");
					if (gdNATransactions != null && gdNATransactions.size() != 0)
						pdGDTransaction.setNAGDTransactionsExported(
								customer.getID(), gdNATransactions,
								1);
					CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(
							customer.getID());
					pdCustomerGarmentDispenser.loadInfo(cgd);
					cgd.setLastExport(new Date(System.currentTimeMillis()));
					cgd.setNumberTransExported((int) nrTransExported);
					// The stored error count is every transaction that was not written, including
					// the non-exported types collected above. It is not nrErrors.
					cgd.setNumberErrors((int) (transactions.size() - nrTransExported));
					pdCustomerGarmentDispenser.store(cgd);
				} finally {
					if (file != null) {
						try {
							file.close();
						} catch (Exception e) {
							ExceptionHandlerServer.handleWithLogOnly(e, "");
						}
					}
					if (fileGarm != null) {
						try {
							fileGarm.close();
						} catch (Exception e) {
							ExceptionHandlerServer.handleWithLogOnly(e, "");
						}
					}
				}
			}
			// A single commit at the end covers all customers. An exception for any customer rolls
			// back the status updates for all of them, but files already written stay on disk.
			Transaction.commit();
		} catch (Exception e) {
			Transaction.rollback();
			try {
				log.addMessageLinePlusNewLine(res
						.getString(" proxyPL_Message87")
						+ " " + e.getMessage());
			} catch (ServerArchipelException e1) {
			}
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Export for the standard garment dispenser interface: writes per-customer CSV files
	 * from pending garment dispenser transactions.
	 */
	public void exportABSStandardGarmentDispenser(ScheduledProcessLogFile log, PlantProcess plantprocess) throws ServerArchipelException 
	{
		Status statusExported = new Status(AppServer.getInstance().getStatusID("GD", "20", session.getLocale()));
		String errorMsg = null;
		String path;
		String path2;
		String fileName;
		long nrTransExportedAll = 0;
		long nrTransExported;
		long nrTransactionRead;
		long nrTransAll = 0;
		long nrErrorsAll = 0;
		long nrErrors;
		boolean exportSecondary = false;

		try 
		{
			try 
			{
				// errorMsg is set before each settings read, so the catch logs the name of the
				// setting whose read failed.
				errorMsg = res.getString(" proxyPL_Message6") + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString("msgnot_defined_");
				path = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "PATHFORTRANSFERGDINFO");
				errorMsg = res.getString(" proxyPL_Message6") + " " + "EXPORTSECONDARYIDCODE" + " " + res.getString("msgnot_defined_");
				exportSecondary = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "EXPORTSECONDARYIDCODE");
			}
			catch (Exception e) 
			{
				log.addMessageLinePlusNewLine(errorMsg, 3);
				ExceptionHandlerServer.handle(e);
				return;
			}

			java.util.Date now = new Date(System.currentTimeMillis());
			
			// When no customer is due for export, the method returns before the commit at the end
			// is reached.
			ArrayList customers = pdCustomerGarmentDispenser.getCustomersToExport(plantprocess.getPlant().getID(), 5, 5);
			if (customers == null || customers.size() == 0)
				return;
			
			Iterator it = customers.iterator();

			while (it.hasNext()) 
			{
				ArrayList gdNATransactions = new ArrayList();
				
				Customer customer = (Customer)it.next();

				log.addMessageLinePlusNewLine(res.getString("Customer") + " " + customer.getNumber() + " " + res.getString("msgInterfaceABSStandard"));

				// Customers whose active date is still in the future are skipped for this run.
				// Their transactions stay pending.
				if (ABSUtil.compareSQLDates(customer.getDateActive(), now) > 0) 
				{
					log.addMessageLinePlusNewLine("\t" + res.getString("msgNoExportInterfaceDate")+ " " +customer.getDateActive());
					continue;
				}
				CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(customer.getID());
				pdCustomerGarmentDispenser.loadInfo(cgd);
				
				ArrayList transactions = pdGDTransaction.getCollectionToExport(customer.getID(), 5);

				if (transactions == null || transactions.size() == 0) 
				{
					log.addMessageLinePlusNewLine("\t"+ res.getString("There_are_no2"));
					continue;
				}
				nrTransAll = nrTransAll + transactions.size();

				// directory's name	
				path2 = path + File.separatorChar + customer.getNumber() + File.separatorChar + "DOWNLOAD";

				File dir = new File(path2);
				
				boolean folderCreated = false;
				if (!dir.isDirectory()) 
				{
					folderCreated = dir.mkdirs();
					if (!folderCreated)
						throw new Exception("Failed to create file!");
				}
				path2 = dir.getPath();
				Calendar cal = Calendar.getInstance();

				// The file stamp is yyyyMMddHHmm, so two runs in the same minute produce the same
				// file name for a customer.
				String nameDate = ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.YEAR))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH)+1)) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DATE))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)));

				String fileNameABSStandard = "Exp2gd_" + customer.getNumber() + "_" + nameDate + ".csv";
				fileName = path2 + File.separatorChar + fileNameABSStandard;
					
				BufferedWriter file = null;
				
				Charset asciiCharset = getAsciiCharset();

				try 
				{
					try 
					{
						// All export files are written in the charset returned by getAsciiCharset.
						// If the file cannot be opened, this customer is skipped and the run moves
						// on to the next one.
						file = new BufferedWriter(new FileEncodingWriter(fileName,asciiCharset));
					} 
					catch (Exception ex) 
					{
						log.addMessageLinePlusNewLine("\t"+ res.getString("proxyPL_Message301")+ " " + fileName + " " + ex.getMessage());

						ExceptionHandlerServer.handle(ex);
						// The finally block below still runs on this continue, but file is null,
						// so nothing is closed.
						continue;
					}

					Iterator it2 = transactions.iterator();
					nrTransExported = 0;
					nrTransactionRead = 0;
					nrErrors = 0;
					while (it2.hasNext()) 
					{
						GDTransaction gdTrans = (GDTransaction) it2.next();
						

						if (gdTrans != null) 
						{
							// Type 90 transactions write no record and never reach the
							// per-transaction store below. Their IDs are collected here and, once
							// the file is done, marked exported in one bulk call for this
							// customer.
							if (gdTrans.getGdTransactionType() == 90)
							{
								gdNATransactions.add(gdTrans.getID());
								continue;
							}
							//try to retrieve garment dispenser ID through the code
							long dispenserID = 0;
							if(gdTrans.getGarmentDispenserCode()!=null && !gdTrans.getGarmentDispenserCode().equals("")){
								try{
									dispenserID = HelperService.getIDByCode("GARMENTDISPENSER", "GARMENTDISPENSER_ID", "CUSTOMER_ID", customer.getID(), "CODE", gdTrans.getGarmentDispenserCode());
								}catch(ExhaustedResultSetException e){
									log.addMessageLinePlusNewLine("\t"+res.getString("No_garment_dispenser")+" "+gdTrans.getGarmentDispenserCode()+"."+ res.getString("Line_not_exported"));
									nrErrors++;
									// The continue goes to the next transaction, not out of the
									// switch. The failed row is neither counted as read nor
									// stored.
									continue;
								}
								
							}

							// get garment Dispener UseSecondaryID
							boolean bUseSecondayID = false;
							if(dispenserID>0){
								GarmentDispenser gd = new GarmentDispenser(dispenserID);
								if (gd != null){
									pdGarmentDispenser.loadInfo(gd);
									bUseSecondayID = gd.isUseSecondaryID();
								}
							}
							// The plant-wide EXPORTSECONDARYIDCODE setting overrides the
							// per-dispenser flag. When the setting is on, the secondary ID is
							// always the public ID.
							bUseSecondayID =  bUseSecondayID || exportSecondary;
							
							switch (gdTrans.getGdTransactionType()) 
							{
								case 10:
								case 11:
								case 14:
									// Types 10, 11 and 14 are marked exported even when
									// isDummyForPool is null or true, although no record is
									// written for them. Only a non-dummy transaction produces a 30
									// or 32 record.
									if (gdTrans.isDummyForPool() != null && !gdTrans.isDummyForPool()) 
									{
										// If garment dispenser number is used:
										long dispenserNr = 0;
										if(gdTrans.getGarmentDispenserCode()!=null && !gdTrans.getGarmentDispenserCode().equals("")){
											try{
												dispenserNr = HelperService.getIDByCode("GARMENTDISPENSER", "DISPENSERNUMBER", "CUSTOMER_ID", customer.getID(), "CODE", gdTrans.getGarmentDispenserCode());
											}catch(ExhaustedResultSetException e){
												log.addMessageLinePlusNewLine("\t"+res.getString("No_garment_dispenser")+" "+gdTrans.getGarmentDispenserCode()+"."+ res.getString("Line_not_exported"));
												nrErrors++;
												continue;
											}
											
										}

										// Types 10 and 14 produce record 30 and type 11 produces
										// record 32. Both use the same wearer field layout.
										if (gdTrans.getGdTransactionType() == 10 || gdTrans.getGdTransactionType() == 14) 
											file.write("30;"); 
										else
											file.write("32;");

										// Transaction number
										file.write(gdTrans.getID() + ";");
										// Customer number
										file.write(customer.getNumber() + ";");

										// Wearer General Number
										file.write(gdTrans.getWearerNumber() + ";");

										// Wearer Last Name
										file.write(gdTrans.getWearerName() + ";");

										// Garment dispenser code
										file.write(gdTrans.getGarmentDispenserCode() + ";");

										// Sex (1 = female, 0 = male)
										if (gdTrans.getSex().equals("M")) 
											file.write("0;");
										else 
											file.write("1;");	
										// Transaction info file (default 0)
										file.write("0;");

										// Wearer card Number
										if (gdTrans.getCardNumber() != null)
											file.write(gdTrans.getCardNumber());
										
										file.write(";");

										// Wearer first name
										if (gdTrans.getWearerFirstName() != null)
											file.write(gdTrans.getWearerFirstName());

										file.write(";");

										// Wearer Department
										if (gdTrans.getDepartmentNumber() > 0)
											file.write(gdTrans.getDepartmentNumber() + "");

										file.write(";");

										// Wearer Cost center
										if (gdTrans.getCostCenterCode() != null)
											file.write(gdTrans.getCostCenterCode() + "");

										file.write(";");

										// Wearer DateActive
										if (gdTrans.getWearerDateActive() != null && ABSUtil.compareSQLDates(gdTrans.getWearerDateActive(),ABSUtil.getABSMaxDate())<0)
											file.write(gdTrans.getWearerDateActive().toString());

										file.write(";");

										// Wearer DateInactive
										if (gdTrans.getWearerDateInactive() != null && ABSUtil.compareSQLDates(gdTrans.getWearerDateInactive(),ABSUtil.getABSMaxDate())<0)
											file.write(gdTrans.getWearerDateInactive().toString());

										file.write(";");

										// Wearer Credit
										if (gdTrans.getCredit() > 0 )
											file.write(gdTrans.getCredit() + "");

										file.write(";");

										// Wearer Function
										if (gdTrans.getFunctionCode() != null )
											file.write(gdTrans.getFunctionCode() + "");
										file.write(";");

										file.write("\r\n");
									}

									gdTrans.setStatus(statusExported);
									nrTransExported++;

									break;

								case 12:

									file.write("31;"); 
									// Transaction number
									file.write(gdTrans.getID() + ";");
									// Customer number
									file.write(customer.getNumber() + ";");
									// Wearer General Number
									file.write(gdTrans.getWearerNumber() + "");

									file.write("\r\n");

									gdTrans.setStatus(statusExported);
									nrTransExported++;

									break;

								case 20:

									UniqueItem ui = null;

									RaggedItem rag = null;

									if (gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals("")) 
									{
										try 
										{
											ui = pdUniqueItem.getUniqueItemByIDCode(gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID());
										} 

										catch (Exception e) 
										{
											// A failed unique-item lookup falls back to a ragged
											// item with the same primary ID. The line is dropped
											// only when neither is found and the secondary ID is
											// needed. Otherwise the record is written with the
											// primary ID.
											rag = (RaggedItem) pdRaggedItem.getRaggedItem(gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID());

											if (rag == null && bUseSecondayID) 
											{
												log.addMessageLinePlusNewLine("\t" + res.getString("UniqueItem_not_found") + " " + gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));
												
												nrErrors++;
												continue;
											}
										}
									}
									String secondaryID = "";
									secondaryID =  gdTrans.getSecondaryID();
									if (bUseSecondayID && ui !=null) 
									{
										// The secondary ID on the transaction takes precedence.
										// The item's own secondary ID is used only when the
										// transaction has none, and the line is dropped when both
										// are empty.
										if ((secondaryID == null || secondaryID.equals("")) && (ui.getSecondaryID()==null || ui.getSecondaryID().equals(""))){
											log.addMessageLinePlusNewLine("\t"+res.getString("SecondaryId_not_found")+" "+gdTrans.getPrimaryID()+"."+ res.getString("Line_not_exported"));

											nrErrors++;
											continue;
										}else 
											if (secondaryID == null || secondaryID.equals(""))
												secondaryID = ui.getSecondaryID();
									}
									if (bUseSecondayID && rag !=null) 
									{
										if ((secondaryID == null || secondaryID.equals("")) && (rag.getSecondaryID()==null || rag.getSecondaryID().equals(""))){
											log.addMessageLinePlusNewLine("\t"+res.getString("SecondaryId_not_found")+" "+gdTrans.getPrimaryID()+"."+ res.getString("Line_not_exported"));

											nrErrors++;
											continue;
										}else 
											if (secondaryID == null || secondaryID.equals(""))
												secondaryID = rag.getSecondaryID();
									}
									file.write("50;" + gdTrans.getID() + ";");

									// Item PublicID
									if(bUseSecondayID)
										file.write(secondaryID);
									else
										file.write(gdTrans.getPrimaryID());
									file.write(";");
									// Second item ID
									if(secondaryID!=null && !secondaryID.equals("") && !bUseSecondayID)
										file.write(secondaryID);
									else
										if(exportSecondary)
											file.write(gdTrans.getPrimaryID());
									file.write(";");


									// Is personalized (0 = true, 1 = false)
									if (gdTrans.isPersonalizedItem())
										file.write("0;");									
									else 
										file.write("1;");
									
									file.write(gdTrans.getProductCode() + ";" + gdTrans.getSizeCode() + ";" + customer.getNumber() + ";");
									// Wearer number
									if ( gdTrans.getWearerNumber() > 0 && gdTrans.isPersonalizedItem() && !gdTrans.isDummyForPool() ) 
										file.write(gdTrans.getWearerNumber() + "");
									file.write(";");
									file.write(gdTrans.getGarmentDispenserCode() + ";");
									// Is the Issue owned by the customer (0 = true, 1 = false)
									if (gdTrans.isCustomerOwned())
										file.write("0;");									
									else 
										file.write("1;");
									// Last Issue Date
									if(gdTrans.getLastIssueDate()!=null)
										file.write(gdTrans.getLastIssueDate()+"");
									file.write(";");
									// Item Number of washings
									if(gdTrans.getNumberOfWashings()>= 0)
										file.write(gdTrans.getNumberOfWashings()+"");
									file.write(";");


									file.write("\r\n");

									gdTrans.setStatus(statusExported);
									nrTransExported++;

									break;
								case 21:
								case 22:
								case 23:
									
									UniqueItem ui1 = null;

									RaggedItem rag1 = null;

									if (gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals("")) 
									{
										try 
										{
											ui1 = pdUniqueItem.getUniqueItemByIDCode(gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID());
										} 

										catch (Exception e) 
										{
											rag1 = (RaggedItem) pdRaggedItem.getRaggedItem(gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID());

											if (rag1 == null && bUseSecondayID) 
											{
												log.addMessageLinePlusNewLine("\t" + res.getString("UniqueItem_not_found") + " " + gdTrans.getPrimaryID() + "." + res.getString("Line_not_exported"));
												nrErrors++;
												continue;
											}
										}
									}
									String secondaryID1 = "";
									secondaryID1 =  gdTrans.getSecondaryID();
									if (bUseSecondayID && ui1 !=null ) 
									{
										if ((secondaryID1 == null || secondaryID1.equals("")) && (ui1.getSecondaryID()==null || ui1.getSecondaryID().equals(""))){
											log.addMessageLinePlusNewLine("\t"+res.getString("SecondaryId_not_found")+" "+gdTrans.getPrimaryID()+"."+ res.getString("Line_not_exported"));

											nrErrors++;
											continue;
										}else 
											if (secondaryID1 == null || secondaryID1.equals(""))
												secondaryID1 = ui1.getSecondaryID();
									}
									if (bUseSecondayID && rag1 !=null) 
									{
										if ((secondaryID1 == null || secondaryID1.equals("")) && (rag1.getSecondaryID()==null || rag1.getSecondaryID().equals(""))){
											log.addMessageLinePlusNewLine("\t"+res.getString("SecondaryId_not_found")+" "+gdTrans.getPrimaryID()+"."+ res.getString("Line_not_exported"));

											nrErrors++;
											continue;
										}else 
											if (secondaryID1 == null || secondaryID1.equals(""))
												secondaryID1 = rag1.getSecondaryID();
									}
									
									// Types 21, 22 and 23 map to record identifiers 51, 52 and 53.
									// Each of these records carries only the transaction ID and
									// the item's public ID.
									if(gdTrans.getGdTransactionType() == 21)
										file.write("51;"); 
									if(gdTrans.getGdTransactionType() == 22)
										file.write("52;"); 
									if(gdTrans.getGdTransactionType() == 23)
										file.write("53;"); 
									
									file.write(gdTrans.getID() + ";");
									
									
									// Item PublicID
									if(bUseSecondayID)
										file.write(secondaryID1);
									else
										file.write(gdTrans.getPrimaryID());
									file.write(";");


									file.write("\r\n");

									gdTrans.setStatus(statusExported);
									nrTransExported++;

									break;


								case 30:
									if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals("")) 
									{
										// The product description is written as it is. A value
										// containing a semicolon would shift the CSV columns.
										file.write("10;" + gdTrans.getID() + ";" + customer.getNumber() + ";" + gdTrans.getProductCode() + ";" + gdTrans.getProductDescription() + ";" + gdTrans.getSizeCode() + ";");
										// Image Code
										String imageCode = pdImage.getImageCodeForProduct(gdTrans.getProductCode());
										file.write(imageCode + ";");
										file.write("\r\n");

										gdTrans.setStatus(statusExported);
										nrTransExported++;

									} 
									else 
									{
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message718") + " " + res.getString("Line_not_exported"));
										nrErrors++;
										continue;
									}
									break;

								case 32:
									if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals("")) 
									{
										file.write("11;" + gdTrans.getID() + ";" + customer.getNumber() + ";" + gdTrans.getProductCode() + ";" + "\r\n");

										gdTrans.setStatus(statusExported);
										nrTransExported++;

									} 
									else 
									{
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message718") + " " + res.getString("Line_not_exported"));
										nrErrors++;
										continue;
									}
									break;
								case 33:
									
									if (gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals("")) 
									{
										file.write("12;" + gdTrans.getID() + ";" + gdTrans.getProductCode() + ";" + gdTrans.getSizeCode() + ";");
										// A sequence number of zero or less leaves the column
										// empty, but the record still has the same number of
										// fields.
										int sequenceNumber = pdProductSize.getSequenceNumberForProductSizeWC(gdTrans.getProductCode(), gdTrans.getSizeCode());
										
										if(sequenceNumber>0)
											file.write(sequenceNumber + ";" + "\r\n");
										else {
											file.write(";" + "\r\n");
										}

										gdTrans.setStatus(statusExported);
										nrTransExported++;

									} 
									else 
									{
										log.addMessageLinePlusNewLine("\t" + res.getString("proxyPL_Message718") + " " + res.getString("Line_not_exported"));
										nrErrors++;
										continue;
									}
									
									
									break;

								default:
									// Unknown types are not counted as errors. They are set to
									// status 60 and stored, so they are not offered again.
									String msg = "\t" + res.getString("Transaction_not") + " "+ " - transaction type : "+ gdTrans.getGdTransactionType()+ "." + res.getString("Line_not_exported");
									int priority = 5;
									log.addMessageLinePlusNewLine(msg, priority);
									gdTrans.setStatus(new Status(AppServer.getInstance().getStatusID(
											"GD", "60", session.getLocale())));
								
									break;
							}

							try 
							{
								// Every transaction that gets past the switch, including unknown
								// types set to status 60, gets an export date and is stored. Rows
								// that hit a continue inside the switch keep their old status and
								// will be picked up again on the next run.
								gdTrans.setExportDate(new Date(System.currentTimeMillis()));
								nrTransactionRead++;
								pdGDTransaction.store(gdTrans);
							} 
							catch (Exception e) 
							{
								log.addMessageLinePlusNewLine(res.getString("msgErrorChangingStatus")+" : "+gdTrans);
								nrErrors++;
							}
						}
					}// end while
					
					// export non-pool items for recall
					ArrayList uiRecall = pdUniqueItem.getNonPoolItemsForRecall(customer.getID());
					if (uiRecall != null && uiRecall.size() > 0)
					{
						Iterator uiRecallIt = uiRecall.iterator();
						while (uiRecallIt.hasNext())
						{
							UniqueItemNonPool ui = (UniqueItemNonPool) uiRecallIt.next();
							WearerEmployment we = ui.getWearerEmployment();
							pdWearerEmployment.load(we);
							boolean bUseSecondayID = false;
							if (we.getGarmentDispenser() != null)
							{
								GarmentDispenser gd = we.getGarmentDispenser();
								bUseSecondayID = gd.isUseSecondaryID();
							}
							// A recall line is skipped only when its dispenser needs the secondary
							// ID and the item has none. These records go into the same export file
							// and are not counted in nrTransExported.
							if (!bUseSecondayID || ui.getSecondaryID() != null)
							{
								// record identifier
								file.write("60;");
								// Item PublicID
								if(bUseSecondayID)
									file.write(ui.getSecondaryID());
								else
									file.write(ui.getPrimaryID());
								file.write(";");
								file.write("\r\n");
							}
						}
					}
					
					// export scan interface data
					ArrayList uiInscan = pdUniqueItem.getNonPoolItemsForInscanTransaction(customer.getID());
					if(uiInscan != null && uiInscan.size() > 0)
					{
						// This reuses the Calendar captured earlier, so the scan file carries the
						// same yyyyMMddHHmm stamp as the transaction file. For example, 2024-03-05
						// 09:07 gives 202403050907.
						nameDate = ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.YEAR))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH)+1)) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DATE))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE)));
						String fileNameABSScans = "ABSSCANS_" + customer.getNumber() + "_" + nameDate + ".csv";
						String fileNameScans = path2 + File.separatorChar + fileNameABSScans;
							
						BufferedWriter bf = null;
						
						try 
						{
								// If this open fails the error is only logged and bf stays null.
								// The writes below are not guarded against that.
								bf = new BufferedWriter(new FileEncodingWriter(fileNameScans,asciiCharset));
						} 
						catch (Exception ex) 
						{
								log.addMessageLinePlusNewLine("\t"+ res.getString("proxyPL_Message301")+ " " + fileNameScans + " " + ex.getMessage());

								ExceptionHandlerServer.handle(ex);
						}
						Iterator uiInscanIt = uiInscan.iterator();
						while (uiInscanIt.hasNext())
						{
							long uinpID = (Long) uiInscanIt.next();
							UniqueItemNonPool uinp = new UniqueItemNonPool(uinpID);
							pdUniqueItemNonPool.loadInfo(uinp);
							WearerEmployment we = uinp.getWearerEmployment();
							pdWearerEmployment.load(we);
							boolean bUseSecondayID = false;
							if (we.getGarmentDispenser() != null)
							{
								GarmentDispenser gd = we.getGarmentDispenser();
								bUseSecondayID = gd.isUseSecondaryID();
							}
							if (!bUseSecondayID || uinp.getSecondaryID() != null)
							{
								pdUniqueItem.load(uinp);
								// record identifier
								bf.write("200;");
								// Item PublicID
								if(bUseSecondayID)
									bf.write(uinp.getSecondaryID());
								else
									bf.write(uinp.getPrimaryID());
								// The in-scan record is layout 200;publicID;lastInScanDate; and is
								// written to its own ABSSCANS_ file, not to the Exp2gd_ file.
								bf.write(";" + uinp.getLastInScanDate().toString() + ";");
								bf.write("\r\n");
							}
						}
							if (bf != null) 
							{
								try 
								{
									bf.flush();
									bf.close();
								}
								catch (Exception e) 
								{
									log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message871") + "..." + " " + res.getString("proxyPL_Message200") + " " + fileNameScans + "	" + e.getMessage()+ "\r\n"+ res.getString("msgFailedExportGD"));
									// A failed flush or close resets the overall exported count to
									// zero, so the run total no longer reflects what was already
									// counted.
									nrTransExportedAll = 0;
									ExceptionHandlerServer.handle(e);
								}
							}
					}
					
					log.addMessageLinePlusNewLine(">" + nrTransactionRead + res.getString("msgTransactionRead") + "" + nrTransExported + res.getString("transactions_exported") + " " + nrErrors + " " + res.getString("errors_encountered_"));
					log.addMessageLinePlusNewLine("");
					log.addMessageLinePlusNewLine(res.getString("msgExport_files_for_customer") + " " + customer.getNumber() + " " +res.getString("msgcreated_succesfully_in") +" "+ fileName);
					log.addMessageLinePlusNewLine("");

					// mark the collected type 90 transactions as exported
					if(gdNATransactions!=null && gdNATransactions.size()!=0)
						pdGDTransaction.setNAGDTransactionsExported(customer.getID(), gdNATransactions, 5);
					
					
					cgd.setLastExport( new Date(System.currentTimeMillis()));
					cgd.setNumberTransExported((int)nrTransExported);
					// The error count stored on the customer dispenser is every transaction that
					// was not exported. That includes type 90 rows, unknown types and rows skipped
					// on errors, so it can differ from nrErrors. For example, 12 transactions with
					// 9 exported store 3 here.
					cgd.setNumberErrors((int)(transactions.size() - nrTransExported));
					pdCustomerGarmentDispenser.store(cgd);

					nrTransExportedAll = nrTransExportedAll + nrTransExported;
					nrErrorsAll = nrErrorsAll + nrErrors;

				} 
				catch (ServerArchipelException | IOException e) 
				{
					ExceptionHandlerServer.handleWithLogOnly(e, res.getString(" proxyPL_Message87")+ ABSUtil.getPrintStackTrace(0, -1));

					log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87")+ " " + e.getMessage());
				} 
				finally 
				{
					if (file != null) 
					{
						try 
						{
							file.flush();
							file.close();
						} 
						catch (Exception e) 
						{
							log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message871") + "..." + " " + res.getString("proxyPL_Message200") + " " + fileName + "	" + e.getMessage()+ "\r\n"+ res.getString("msgFailedExportGD"));
							nrTransExportedAll = 0;

							ExceptionHandlerServer.handle(e);
						}
					}
				}
			}
			// A single commit covers the status changes for all customers. Any exception that
			// escapes the loop rolls back every customer's changes, even though files may already
			// have been written.
			Transaction.commit();
		}
		catch (Exception e) 
		{
			Transaction.rollback();
			try 
			{
				log.addMessageLinePlusNewLine(res.getString(" proxyPL_Message87")+ " " + e.getMessage());
			} 
			catch (ServerArchipelException e1) { }
			ExceptionHandlerServer.handle(e);
		}
	}

    /**
     * Exports the pending walk-and-closet garment dispenser transactions to one CSV file per customer.
     */
    public void exportWalkAndClosetGarmentDispenser(ScheduledProcessLogFile log, PlantProcess plantprocess)
        throws ServerArchipelException
    {
        Status statusExported;
        BufferedWriter file;
        statusExported = new Status(AppServer.getInstance().getStatusID("GD", "20", session.getLocale()));
        String errorMsg = null;
        long nrTransExportedAll = 0;
        long nrErrorsAll = 0;

        boolean exportSecondary;
        file = null;
        exportSecondary=false;
        try {
            String path;
            try {
                // errorMsg is set before each setting is read, so the catch below logs the name of
                // the setting whose lookup failed.
                errorMsg = res.getString(new StringBuilder().append(" proxyPL_Message6").toString()) + " " + "PATHFORTRANSFERGDINFO" + " " + res.getString(new StringBuilder().append("msg").append("not_").append("defined_").toString());
                path = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "PATHFORTRANSFERGDINFO");
                errorMsg = res.getString(new StringBuilder().append(" proxyPL_Message6").toString()) + " " + "EXPORTSECONDARYIDCODE" + " " + res.getString(new StringBuilder().append("msg").append("not_").append("defined_").toString());
                exportSecondary = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(), "EXPORTSECONDARYIDCODE");
            } catch(Exception e) {
                log.addMessageLinePlusNewLine(errorMsg, 3);
                ExceptionHandlerServer.handle(e);
                return;
            }

            java.util.Date now = new Date(System.currentTimeMillis());
            // No customers to export means the method returns before the commit, leaving no files
            // and no changes.
            ArrayList customers = pdCustomerGarmentDispenser.getCustomersToExport(plantprocess.getPlant().getID(), 6, 6);
            if(customers == null || customers.size() == 0)
            {

                return;
            }
            Calendar cal = Calendar.getInstance();
            // File-name stamp built from Calendar fields 1 (YEAR), 2 (MONTH, zero-based, hence the
            // +1), 5 (DAY_OF_MONTH), 11 (HOUR_OF_DAY) and 12 (MINUTE). Each part goes through
            // fill2chars, so 9:05 on the 3rd of March becomes "0305" for day and month and "0905"
            // for the time. The stamp is taken once, before the loop, so every customer's file
            // from one run carries the same name suffix.
            String nameDate = ABSUtil.fill2chars(String.valueOf((new Integer(cal.get(1))).intValue())) + ABSUtil.fill2chars(String.valueOf(1 + cal.get(2))) + ABSUtil.fill2chars(String.valueOf((new Integer(cal.get(5))).intValue())) + ABSUtil.fill2chars(String.valueOf((new Integer(cal.get(11))).intValue())) + ABSUtil.fill2chars(String.valueOf((new Integer(cal.get(12))).intValue()));
            Charset asciiCharset = getAsciiCharset();
            for(Iterator it = customers.iterator(); it.hasNext();)
            {
                ArrayList gdNATransactions = new ArrayList();
                Customer customer = (Customer)it.next();

                log.addMessageLinePlusNewLine(new StringBuilder().append(res.getString("Customer")).append(" ").append(customer.getNumber()).append(" ").append(res.getString("msgInterfaceWalkNCloset")).toString());
                // A customer whose active date lies after the current time is only logged and
                // skipped, so no file or directory is created for it.
                if(ABSUtil.compareSQLDates(customer.getDateActive(), now) > 0)
                {
                    log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("msgNoExportInterfaceDate")).append(" ").append(customer.getDateActive()).toString());
                } else
                {
                    // Files go to <PATHFORTRANSFERGDINFO>/<customer number>/DOWNLOAD. A missing
                    // directory is created, and a failed mkdirs aborts the whole run through the
                    // outer catch.
                    String customerPath = path + File.separatorChar + customer.getNumber() + File.separatorChar + "DOWNLOAD";
                    File dir = new File(customerPath);
                    boolean folderCreated=false;
                    if (!dir.isDirectory()) {
                        folderCreated =dir.mkdirs();
                        if(!folderCreated) {
                          throw new Exception("Failed to create file!");
                        }
                     }
                    customerPath = dir.getPath();

                    String fileName = customerPath + File.separatorChar + "Exp2" + "WNC" + "_" + plantprocess.getPlant().getCode() + "_" + nameDate + ".csv";

                    // If the writer cannot be opened, the error is logged but processing goes on.
                    // file then still holds the previous customer's closed writer, or null.
                    try {
                        file = new BufferedWriter(new FileEncodingWriter(fileName, asciiCharset));
                    } catch(Exception ex) {
                        log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("proxyPL_Message301")).append(" ").append(fileName).append(" ").append(ex.getMessage()).toString());
                        ExceptionHandlerServer.handle(ex);

                    }

                    CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(customer.getID());
                    pdCustomerGarmentDispenser.loadInfo(cgd);
                    ArrayList transactions = pdGDTransaction.getCollectionToExport(customer.getID(), 6);
                    if(transactions == null || transactions.size() == 0)
                        log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("There_are_no2")).toString());
                    else
                    {
                        try
                        {
                            long nrTransExported = 0;
                            long nrTransactionRead = 0;
                            long nrErrors = 0;
                            for(Iterator it2 = transactions.iterator(); it2.hasNext();)
                            {
                                boolean useSecondaryID;
                                GarmentDispenser gd;
                                GDTransaction gdTrans = (GDTransaction)it2.next();
                                if(gdTrans == null)
                                    continue;
                                gd = null;
                                // Type 90 rows are never written to the file and never stored one
                                // by one. Their IDs are collected and passed in one batch to
                                // setNAGDTransactionsExported after the loop.
                                if(gdTrans.getGdTransactionType() == 90)
                                {
                                    gdNATransactions.add(Long.valueOf(gdTrans.getID()));
                                    continue;
                                }
                                long dispenserId = 0L;
                                // A transaction with no dispenser code keeps dispenserId 0, so no
                                // dispenser is loaded and useSecondaryID stays false.
                                if(gdTrans.getGarmentDispenserCode() != null && !gdTrans.getGarmentDispenserCode().equals(""))
                                    try
                                    {
                                        dispenserId = HelperService.getIDByCode("GARMENTDISPENSER", "GARMENTDISPENSER_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()), "CODE", gdTrans.getGarmentDispenserCode());
                                    }
                                    catch(ExhaustedResultSetException e)
                                    {
                                        log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("No_garment_dispenser")).append(" ").append(gdTrans.getGarmentDispenserCode()).append(".").append(res.getString("Line_not_exported")).toString());
                                        nrErrors++;
                                        continue;
                                    }
                                useSecondaryID = false;
                                if(dispenserId > 0L)
                                {
                                    gd = new GarmentDispenser(dispenserId);
                                    if(gd != null)
                                    {
                                        pdGarmentDispenser.loadInfo(gd);
                                        useSecondaryID = gd.isUseSecondaryID();
                                    }
                                }
                                switch(gdTrans.getGdTransactionType())
                                {
                                case 10:
                                case 11:
                                case 14:
                                    // A pool dummy, or a row where isDummyForPool is null, writes
                                    // no line, but it is still marked exported and counted.
                                    if(gdTrans.isDummyForPool() != null && !gdTrans.isDummyForPool().booleanValue())
                                    {
                                        long dispenserNr = 0L;
                                        if(gdTrans.getGarmentDispenserCode() != null && !gdTrans.getGarmentDispenserCode().equals(""))
                                            try
                                            {
                                                dispenserNr = HelperService.getIDByCode("GARMENTDISPENSER", "DISPENSERNUMBER", "CUSTOMER_ID", Long.valueOf(customer.getID()), "CODE", gdTrans.getGarmentDispenserCode());
                                            }
                                            catch(ExhaustedResultSetException e)
                                            {
                                                log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("No_garment_dispenser")).append(" ").append(gdTrans.getGarmentDispenserCode()).append(".").append(res.getString("Line_not_exported")).toString());
                                                nrErrors++;
                                                continue;
                                            }
                                        // Types 10 and 14 produce record 30 and type 11 produces
                                        // record 32, all with the same layout. The DISPENSERNUMBER
                                        // looked up above is not written.
                                        file.write(((gdTrans.getGdTransactionType() == 10 || gdTrans.getGdTransactionType() == 14) ? "30;" : "32;") + gdTrans.getID() + ";" + customer.getNumber() + ";" + gdTrans.getWearerNumber() + ";" + gdTrans.getWearerName() + ";" + gdTrans.getGarmentDispenserCode() + ";");
                                        // Any value other than "M" is written as 1. A null sex
                                        // throws and aborts the customer's batch.
                                        if(gdTrans.getSex().equals("M"))
                                            file.write("0;");
                                        else
                                            file.write("1;");
                                        file.write("0;");
                                        if(gdTrans.getCardNumber() != null)
                                            file.write(gdTrans.getCardNumber());
                                        file.write(";");
                                        if(gdTrans.getWearerFirstName() != null)
                                            file.write(gdTrans.getWearerFirstName());
                                        file.write(";");
                                        if(gdTrans.getDepartmentNumber() > 0L)
                                            file.write(new StringBuilder().append(gdTrans.getDepartmentNumber()).toString());
                                        file.write(";");
                                        if(gdTrans.getCostCenterCode() != null)
                                            file.write(new StringBuilder().append(gdTrans.getCostCenterCode()).toString());
                                        file.write(";");
                                        // Dates at or beyond the system maximum date are treated
                                        // as open-ended and left as an empty field.
                                        if(gdTrans.getWearerDateActive() != null && ABSUtil.compareSQLDates(gdTrans.getWearerDateActive(), ABSUtil.getABSMaxDate()) < 0)
                                            file.write(new StringBuilder().append(gdTrans.getWearerDateActive().toString()).toString());
                                        file.write(";");
                                        if(gdTrans.getWearerDateInactive() != null && ABSUtil.compareSQLDates(gdTrans.getWearerDateInactive(), ABSUtil.getABSMaxDate()) < 0)
                                            file.write(gdTrans.getWearerDateInactive().toString());
                                        file.write(";");
                                        if(gdTrans.getCredit() > 0)
                                            file.write(new StringBuilder().append(gdTrans.getCredit()).toString());
                                        file.write(";");
                                        if(gdTrans.getFunctionCode() != null)
                                            file.write(new StringBuilder().append(gdTrans.getFunctionCode()).toString());
                                        file.write(";");
                                        file.write("\r\n");
                                    }
                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;
                                    break;

                                case 12:
                                    file.write("31;" + gdTrans.getID() + ";" + customer.getNumber() + ";" + gdTrans.getWearerNumber() + "\r\n");
                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;
                                    break;

                                case 20:
                                    UniqueItem ui = null;
                                    RaggedItem rag = null;
                                    if(gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals(""))
                                        try
                                        {
                                            ui = pdUniqueItem.getUniqueItemByIDCode(gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID());
                                        }
                                        catch(Exception e)
                                        {
                                            // Getting no unique item for the primary ID is taken
                                            // to mean the ID belongs to a ragged item, so the
                                            // ragged-item table is tried instead. The line is
                                            // dropped only when EXPORTSECONDARYIDCODE is set and
                                            // neither lookup finds the item. Otherwise the line is
                                            // still written, with the primary ID.
                                            rag = (RaggedItem)pdRaggedItem.getRaggedItem(gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID());
                                            if(rag == null && exportSecondary)
                                            {
                                                log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("UniqueItem_not_found")).append(" ").append(gdTrans.getPrimaryID()).append(".").append(res.getString("Line_not_exported")).toString());
                                                nrErrors++;
                                                continue;
                                            }
                                        }
                                    String secondaryID;
                                    secondaryID = "";
                                    secondaryID = gdTrans.getSecondaryID();
                                    // With useSecondaryID, a secondary ID on the transaction takes
                                    // precedence over the one on the item. The line is dropped
                                    // only when both are empty.
                                    if(useSecondaryID && ui != null)
                                    {
                                        if((secondaryID == null || secondaryID.equals("")) && (ui.getSecondaryID() == null || ui.getSecondaryID().equals("")))
                                        {
                                            log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("SecondaryId_not_found")).append(" ").append(gdTrans.getPrimaryID()).append(".").append(res.getString("Line_not_exported")).toString());
                                            nrErrors++;
                                            continue;
                                        }
                                        if(secondaryID == null || secondaryID.equals(""))
                                            secondaryID = ui.getSecondaryID();
                                    }
                                    if(useSecondaryID && rag != null)
                                    {
                                        if((secondaryID == null || secondaryID.equals("")) && (rag.getSecondaryID() == null || rag.getSecondaryID().equals("")))
                                        {
                                            log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("SecondaryId_not_found")).append(" ").append(gdTrans.getPrimaryID()).append(".").append(res.getString("Line_not_exported")).toString());
                                            nrErrors++;
                                            continue;
                                        }
                                        if(secondaryID == null || secondaryID.equals(""))
                                            secondaryID = rag.getSecondaryID();
                                    }
                                    file.write("50;" + gdTrans.getID() + ";");
                                    if(useSecondaryID && secondaryID != null)
                                        file.write(secondaryID);
                                    else
                                        file.write(gdTrans.getPrimaryID());
                                    file.write(";");
                                    // The second field carries the secondary ID only when the
                                    // first field holds the primary ID, so the secondary ID is
                                    // never written twice.
                                    if(secondaryID != null && !secondaryID.equals("") && !useSecondaryID)
                                        file.write(secondaryID);
                                    file.write(";");
                                    if(gdTrans.isPersonalizedItem())
                                        file.write("0;");
                                    else
                                        file.write("1;");
                                    file.write(new StringBuilder().append(gdTrans.getProductCode()).append(";").append(gdTrans.getSizeCode()).append(";").append(customer.getNumber()).append(";").toString());
                                    if(gdTrans.getWearerNumber() > 0L && gdTrans.isPersonalizedItem())
                                        file.write(new StringBuilder().append(gdTrans.getWearerNumber()).toString());
                                    file.write(";");
                                    file.write(new StringBuilder().append(gdTrans.getGarmentDispenserCode()).append(";").toString());
                                    if(gdTrans.isCustomerOwned())
                                        file.write("0;");
                                    else
                                        file.write("1;");
                                    file.write(gdTrans.getLastIssueDate() + ";");
                                    // A wash count of 0 is written, while negative counts leave
                                    // the field empty.
                                    if(gdTrans.getNumberOfWashings() >= 0L)
                                        file.write(new StringBuilder().append(gdTrans.getNumberOfWashings()).toString());
                                    file.write(";");
                                    file.write("\r\n");
                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;
                                    break;

                                case 21:
                                case 22:
                                    UniqueItem ui1 = null;
                                    RaggedItem rag1 = null;
                                    if(gdTrans.getPrimaryID() != null && !gdTrans.getPrimaryID().equals(""))
                                        try
                                        {
                                            ui1 = pdUniqueItem.getUniqueItemByIDCode(gdTrans.getBusinessUnit().getID(), gdTrans.getPrimaryID());
                                        }
                                        catch(Exception e)
                                        {
                                            rag1 = (RaggedItem)pdRaggedItem.getRaggedItem(gdTrans.getPrimaryID(), gdTrans.getBusinessUnit().getID());
                                            if(rag1 == null && exportSecondary)
                                            {
                                                log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("UniqueItem_not_found")).append(" ").append(gdTrans.getPrimaryID()).append(".").append(res.getString("Line_not_exported")).toString());
                                                nrErrors++;
                                                continue;
                                            }
                                        }
                                    String secondaryID1;
                                    secondaryID1 = "";
                                    secondaryID1 = gdTrans.getSecondaryID();
                                    if(useSecondaryID && ui1 != null)
                                    {
                                        if((secondaryID1 == null || secondaryID1.equals("")) && (ui1.getSecondaryID() == null || ui1.getSecondaryID().equals("")))
                                        {
                                            log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("SecondaryId_not_found")).append(" ").append(gdTrans.getPrimaryID()).append(".").append(res.getString("Line_not_exported")).toString());
                                            nrErrors++;
                                            continue;
                                        }
                                        if(secondaryID1 == null || secondaryID1.equals(""))
                                            secondaryID1 = ui1.getSecondaryID();
                                    }
                                    if(useSecondaryID && rag1 != null)
                                    {
                                        if((secondaryID1 == null || secondaryID1.equals("")) && (rag1.getSecondaryID() == null || rag1.getSecondaryID().equals("")))
                                        {
                                            log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("SecondaryId_not_found")).append(" ").append(gdTrans.getPrimaryID()).append(".").append(res.getString("Line_not_exported")).toString());
                                            nrErrors++;
                                            continue;
                                        }
                                        if(secondaryID1 == null || secondaryID1.equals(""))
                                            secondaryID1 = rag1.getSecondaryID();
                                    }
                                    // Type 21 becomes record 51 and type 22 becomes record 52.
                                    // Unlike record 50, the ID field here is written from
                                    // secondaryID1 even when it is empty.
                                    if(gdTrans.getGdTransactionType() == 21)
                                        file.write("51;");
                                    if(gdTrans.getGdTransactionType() == 22)
                                        file.write("52;");
                                    file.write(new StringBuilder().append(gdTrans.getID()).append(";").toString());
                                    if(useSecondaryID)
                                        file.write(secondaryID1);
                                    else
                                        file.write(gdTrans.getPrimaryID());
                                    file.write(";");
                                    file.write(new StringBuilder().append(gdTrans.getCustomer().getNumber()).append(";").toString());
                                    file.write("\r\n");
                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;
                                    break;

                                case 24:
                                    file.write("70;" + gdTrans.getID() + ";");
                                    if(useSecondaryID && gdTrans.getSecondaryID() != null)
                                        file.write(gdTrans.getSecondaryID());
                                    else
                                        file.write(gdTrans.getPrimaryID());
                                    file.write(new StringBuilder().append(";").append(customer.getNumber()).append(";").append(gdTrans.getBatchNumber()).append(";").append(gdTrans.getBatchDate()).append(";").append(gdTrans.getProductCode()).append(";").append(gdTrans.getSizeCode()).append(";").append(gdTrans.getNumberOfWashings()).append(";").toString());
                                    if(gdTrans.isPersonalizedItem())
                                        file.write("0;");
                                    else
                                        file.write("1;");
                                    if(gdTrans.getWearerNumber() > 0L)
                                        file.write(String.valueOf(gdTrans.getWearerNumber()));
                                    file.write(";");
                                    file.write("\r\n");
                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;
                                    break;

                                case 30:
                                    if(gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals(""))
                                    {
                                        file.write("10;" + gdTrans.getID() + ";" + customer.getNumber() + ";" + gdTrans.getProductCode() + ";" + gdTrans.getProductDescription() + ";" + gdTrans.getSizeCode() + ";");
                                        String imageCode = pdImage.getImageCodeForProduct(gdTrans.getProductCode());
                                        file.write(new StringBuilder().append(imageCode).append(";").toString());
                                        file.write("\r\n");
                                        gdTrans.setStatus(statusExported);
                                        nrTransExported++;
                                    }
                                    else
                                    {
                                        log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("proxyPL_Message718")).append(" ").append(res.getString("Line_not_exported")).toString());
                                        nrErrors++;
                                        continue;
                                    }
                                    break;

                                case 32:
                                    if(gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals(""))
                                    {
                                        file.write("11;" + gdTrans.getID() + ";" + customer.getNumber() + ";" + gdTrans.getProductCode() + ";" + "\r\n");
                                        gdTrans.setStatus(statusExported);
                                        nrTransExported++;
                                    }
                                    else
                                    {
                                        log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("proxyPL_Message718")).append(" ").append(res.getString("Line_not_exported")).toString());
                                        nrErrors++;
                                        continue;
                                    }
                                    break;

                                case 33:
                                    if(gdTrans.getProductCode() != null && !gdTrans.getProductCode().equals(""))
                                    {
                                        file.write("12;" + gdTrans.getID() + ";" + gdTrans.getProductCode() + ";" + gdTrans.getSizeCode() + ";");
                                        int sequenceNumber = pdProductSize.getSequenceNumberForProductSizeWC(gdTrans.getProductCode(), gdTrans.getSizeCode());
                                        // A sequence number of 0 or less is left out, but the
                                        // field separator stays so the column positions are kept.
                                        if(sequenceNumber > 0)
                                            file.write(new StringBuilder().append(sequenceNumber).append(";").append(customer.getNumber()).append(";").append("\r\n").toString());
                                        else
                                            file.write(new StringBuilder().append(";").append(customer.getNumber()).append(";").append("\r\n").toString());
                                        gdTrans.setStatus(statusExported);
                                        nrTransExported++;
                                    }
                                    else
                                    {
                                        log.addMessageLinePlusNewLine(new StringBuilder().append("\t").append(res.getString("proxyPL_Message718")).append(" ").append(res.getString("Line_not_exported")).toString());
                                        nrErrors++;
                                        continue;
                                    }
                                    break;

                                case 40:
                                    file.write("20;" + gdTrans.getID() + ";" + customer.getNumber() + ";" + gdTrans.getFunctionCode() + ";");
                                    String functionDesc = pdWearerFunction.getWearerFunctionDescriptionForCustomer(customer.getID(), gdTrans.getFunctionCode());
                                    // When no description is found, the function code itself fills
                                    // the description field.
                                    if(functionDesc != null)
                                        file.write(new StringBuilder().append(functionDesc).append(";").toString());
                                    else
                                        file.write(new StringBuilder().append(gdTrans.getFunctionCode()).append(";").toString());
                                    file.write(new StringBuilder().append(gdTrans.getProductCode() != null ? String.valueOf(gdTrans.getProductCode()) : "").append(";").append(gdTrans.getCredit()).append(";").append("\r\n").toString());
                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;
                                    break;

                                case 41:
                                    file.write("22;" + gdTrans.getID() + ";" + customer.getNumber() + ";" + gdTrans.getFunctionCode() + ";");
                                    String functionDsc = pdWearerFunction.getWearerFunctionDescriptionForCustomer(customer.getID(), gdTrans.getFunctionCode());
                                    if(functionDsc != null)
                                        file.write(new StringBuilder().append(functionDsc).append(";").toString());
                                    else
                                        file.write(new StringBuilder().append(gdTrans.getFunctionCode()).append(";").toString());
                                    file.write(new StringBuilder().append(gdTrans.getProductCode() != null ? String.valueOf(gdTrans.getProductCode()) : "").append(";").append(gdTrans.getCredit()).append(";").append("\r\n").toString());
                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;
                                    break;

                                case 42:
                                    file.write("21;" + gdTrans.getID() + ";" + customer.getNumber() + ";" + gdTrans.getFunctionCode() + ";" + (gdTrans.getProductCode() != null ? String.valueOf(gdTrans.getProductCode()) : "") + ";" + "\r\n");
                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;
                                    break;

                                case 92:
                                    file.write("200;" + gdTrans.getID() + ";");
                                    if(useSecondaryID && gdTrans.getSecondaryID() != null)
                                        file.write(gdTrans.getSecondaryID());
                                    else
                                        file.write(gdTrans.getPrimaryID());
                                    file.write(";" + gdTrans.getCreationDate().toString() + ";" + customer.getNumber() + ";");
                                    file.write("\r\n");
                                    gdTrans.setStatus(statusExported);
                                    nrTransExported++;
                                    break;

                                default:
                                    String msg = new StringBuilder().append("\t").append(res.getString("Transaction_not")).append(" ").append(" - transaction type : ").append(gdTrans.getGdTransactionType()).append(".").append(res.getString("Line_not_exported")).toString();
                                    int priority = 5;
                                    log.addMessageLinePlusNewLine(msg, priority);
                                    gdTrans.setStatus(new Status(AppServer.getInstance().getStatusID("GD", "60", session.getLocale())));
                                    break;
                                }
                                // This runs for every row that reaches the end of the switch,
                                // including unknown types, which get status 60 here. Rows that
                                // leave the loop through continue are never stored, so they keep
                                // their status and are picked up again by the next export.
                                try
                                {
                                    gdTrans.setExportDate(new Date(System.currentTimeMillis()));
                                    nrTransactionRead++;
                                    pdGDTransaction.store(gdTrans);
                                }
                                catch(Exception e)
                                {
                                    log.addMessageLinePlusNewLine(new StringBuilder().append(res.getString("msgErrorChangingStatus")).append(" : ").append(gdTrans).toString());
                                    nrErrors++;
                                }
                            }
                            log.addMessageLinePlusNewLine(new StringBuilder().append(">").append(nrTransactionRead).append(res.getString("msgTransactionRead")).append(nrTransExported).append(res.getString("transactions_exported")).append(" ").append(nrErrors).append(" ").append(res.getString("errors_encountered_")).toString());
                            log.addMessageLinePlusNewLine("");
                            log.addMessageLinePlusNewLine(new StringBuilder().append(res.getString("msgExport_files_for_customer")).append(" ").append(customer.getNumber()).append(" ").append(res.getString("msgcreated_succesfully_in")).append(" ").append(fileName).toString());
                            log.addMessageLinePlusNewLine("");
                            // Type 90 IDs are flagged in bulk only when the customer had at least
                            // one transaction to export.
                            if(gdNATransactions != null && gdNATransactions.size() != 0)
                                pdGDTransaction.setNAGDTransactionsExported(customer.getID(), gdNATransactions, 6);
                            cgd.setLastExport(new Date(System.currentTimeMillis()));
                            cgd.setNumberTransExported((int)nrTransExported);
                            // The error count stored on the customer record is the number of read
                            // transactions minus the exported ones, not nrErrors. Null entries,
                            // type 90 rows and unknown types are therefore counted as errors here.
                            // For example, 10 rows with 7 exported stores 3, even if only one line
                            // was logged as an error.
                            cgd.setNumberErrors((int)((long)transactions.size() - nrTransExported));
                            pdCustomerGarmentDispenser.store(cgd);
                            nrTransExportedAll += nrTransExported;
                            nrErrorsAll += nrErrors;
                        }
                        catch(ServerArchipelException sape)
                        {
                            ExceptionHandlerServer.handleWithLogOnly(sape, new StringBuilder().append(res.getString(" proxyPL_Message87")).append(ABSUtil.getPrintStackTrace(0, -1)).toString());
                            log.addMessageLinePlusNewLine(new StringBuilder().append(res.getString(" proxyPL_Message87")).append(" ").append(sape.getMessage()).toString());
                        }
                        catch(IOException e)
                        {
                            ExceptionHandlerServer.handleWithLogOnly(e, new StringBuilder().append(res.getString(" proxyPL_Message87")).append(ABSUtil.getPrintStackTrace(0, -1)).toString());
                            log.addMessageLinePlusNewLine(new StringBuilder().append(res.getString(" proxyPL_Message87")).append(" ").append(e.getMessage()).toString());
                        }
                        // Each customer's writer is closed after its batch. A customer with no
                        // transactions never reaches this, so the writer opened for it is left
                        // open.
                        if(file != null)
                            try
                            {
                              file.flush();
                              file.close();
                            }
                            catch(Exception e)
                            {
                                log.addMessageLinePlusNewLine(new StringBuilder().append(res.getString(" proxyPL_Message871")).append("...").append(" ").append(res.getString("proxyPL_Message200")).append(" ").append(fileName).append("\t").append(e.getMessage()).append("\r\n").append(res.getString("msgFailedExportGD")).toString());
                                // A failure to flush or close the file zeroes the run-wide export
                                // total. The transactions of this customer have already been given
                                // the exported status and stored, though.
                                nrTransExportedAll = 0L;
                                ExceptionHandlerServer.handle(e);
                            }
                    }
                }
            }
            // One commit covers every customer in the run. Any exception that reaches the outer
            // catch, such as a failed mkdirs, rolls back the status changes of all customers,
            // including files that were already written.
            Transaction.commit();
            return;
        }
        catch(Exception e)
        {
            Transaction.rollback();
            try
            {
                log.addMessageLinePlusNewLine(new StringBuilder().append(res.getString(" proxyPL_Message87")).append(" ").append(e.getMessage()).toString());
            }
            catch(ServerArchipelException ex)
            {
            }
            ExceptionHandlerServer.handle(e);
            return;
        }

    }

	/**
	 * Looks up code in grades and returns that grade's isNewGarment flag. A null or empty code
	 * counts as new. A code not found in the list throws, so grades must hold every code that can
	 * occur; an empty list throws for any non-empty code.
	 */
	public boolean isGradeNew(String code, ArrayList grades) throws Exception{
		boolean isGradeNew = true;
		if(code == null || code.equals("")) 
			//Grade not set is considered "new".
			return isGradeNew;
		
		Iterator it = grades.iterator();
		boolean exists = false;
		while (it.hasNext() && !exists) {
			QualityGrade qualityGrade = (QualityGrade) it.next();
			if(qualityGrade.getCode().equals(code)) {
				exists = true;
				isGradeNew = qualityGrade.isNewGarment();
			}
		}
		if(!exists) 
			throw new Exception(res.getString("No_grade_found"));

		return isGradeNew;
	}
	
	/**
	 * Returns false after logging the reason when the wearer cannot be deleted. The checks run in
	 * order: import transaction, wearer exists, employment with a garment dispenser, no
	 * inventories in circulation, no outstanding work orders. The first one that fails ends the
	 * method. userWearerIDField 0 looks the wearer up by WEARERNUMBER, any other value by
	 * CUSTOMEREMPLOYEENUMBER.
	 */
	private boolean deleteWearerForGD(String transaction, Object personalNumber,
			long customerID, boolean isImportWearerTrans, ScheduledProcessLogFile log, int crtLine, String importLine, int userWearerIDField) throws IOException, ServerArchipelException {
		
			/* deleting a wearer is allowed only for import wearer transactions */
			if(!isImportWearerTrans) {
				writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearerNotAllowed"));
				return false;
			}
			
			/* verify that the wearer exists */
			long newWearerID = -1;
			try {
				if(userWearerIDField == 0)
					newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", Long.valueOf(customerID), "WEARERNUMBER", personalNumber);
				else
					newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", Long.valueOf(customerID), "CUSTOMEREMPLOYEENUMBER", personalNumber);
			}
			catch(ExhaustedResultSetException erse) {
				newWearerID = -1;
				writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer"));
				return false;
			}
			
			/* verify that the wearer employment with GD exists */
			long weID = -1;
			// A weID of zero or less means the wearer has no employment linked to a garment
			// dispenser; deletion stops here and nothing is changed.
			weID = pdWearerEmployment.getWearerEmploymentIDWithGD(newWearerID);
			if(weID <= 0) {
				writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer1"));
				return false;
			}
			
			/* verify that no wearer inventories are in circulation */
			if(pdWearer.hasWearerInvetoriesInCirc(newWearerID, weID)) {
				writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer2"));
				return false;
			}
			
			/* verify that the wearer doesn't have outstanding work orders */
			Iterator it;
			boolean found;
	 		ArrayList inventories = null;
			WearerInventory wi;
			inventories = pdWearerInventory.getInfoWearerInventory(weID);
			if(inventories != null && inventories.size() > 0) {
				it = inventories.iterator();
				found = false;
				// Stops at the first inventory that has outstanding work orders; one is enough to
				// block the delete.
				while(it.hasNext() && !found) {
			        wi = (WearerInventory)it.next();
			        found = wearerHasOutstandingWorkorders(weID, wi);
				}
				if(found) {
					writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer3"));
					return false;
				}
			}
			try {
				garmentService.deleteWearerEmploymentAndWearer(weID, true); 
			}
			catch(ServerArchipelException ex) {
				writeImportError(log, crtLine, importLine, transaction, ex.getMessage());
				// Rolls back whatever deleteWearerEmploymentAndWearer already wrote, so a failed
				// delete leaves no half-removed wearer behind.
				Transaction.rollback();
				return false;
			}
			
			//Set inactive wearer
			int noEmployment = pdWearerEmployment.getNumberOfEmployments(newWearerID);
			// Other employments remaining after the delete are only reported, passing true to
			// writeImportError; the wearer is still marked inactive below and the method returns
			// true.
			if(noEmployment != 0) {
				writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer4"), true);
			}
			Wearer wearer = new Wearer(newWearerID);
			pdWearer.load(wearer);
			wearer.setChangeDateInactive(true);
			
			// Runs the garment budget check on the wearer that was just marked inactive, passing
			// -1L.
			pdWearer.checkGarmentBudgetTransaction(wearer, -1L);
			
		return true;
	}
	
	private Charset getAsciiCharset() {
		Charset asciiCharset = null;
		// Falls back to setting 7 when the plant setting cannot be read, so the log files always
		// get a charset. The same fallback also covers a session with no business unit.
		int chset = 7;
		try {
			chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
		}
		catch (Exception ex) {
			chset = 7;
		}
		// Stores the charset name in the field as a side effect; importFromGarmentDispenser calls
		// this only for that and ignores the return value.
		charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		asciiCharset = Charset.forName(charsetName);
		return asciiCharset;
	}
	
	/**
	 * Log writer under the log folder's UpdateGarmentDispenser subfolder. The file is overwritten,
	 * not appended to, and every write is flushed at once so that the text is on disk if the
	 * process fails later.
	 */
	private class MyLogFile {
		
        OutputStreamWriter  log;

        public MyLogFile(String fileName) throws Exception {
        	
        	String path2 = ABSFolders.getInstance().getLogFolder()+File.separatorChar +
        					"UpdateGarmentDispenser";
			File dir2 = new File(path2);
			
			boolean folderCreated = false;
			
			// mkdir creates only the last folder, so the log folder itself must already exist or
			// the constructor throws.
			if(!dir2.isDirectory()) {
				folderCreated = dir2.mkdir();
				
				if(!folderCreated)
					throw new Exception("Error creating folder!");
			}
			
			path2 = dir2.getPath();
			Charset asciiCharset = getAsciiCharset();
			
			log = new OutputStreamWriter(new FileOutputStream(path2+File.separatorChar+fileName+".log",false), asciiCharset);
			log.write(res.getString("msgProcess_started_on") + " " +new java.util.Date());
        	log.write("\r\n");
        	log.flush();
        }
        
        public MyLogFile(String fileName, String firstLine) throws Exception {
        	String path2 = ABSFolders.getInstance().getLogFolder()+File.separatorChar +
				"UpdateGarmentDispenser";
        	File dir2 = new File(path2);
			
			boolean folderCreated = false;
			
			if(!dir2.isDirectory()) {
				folderCreated = dir2.mkdir();
				
				if(!folderCreated)
					throw new Exception("Error creating folder!");
			}
			
			path2 = dir2.getPath();
			Charset asciiCharset = getAsciiCharset();
			
			log = new OutputStreamWriter(new FileOutputStream(path2+File.separatorChar+fileName+".log",false), asciiCharset);
			// The "*" line is written before anything else because it reads the same in every
			// charset that getAsciiCharset can select, so a reader can rely on the first line
			// whatever encoding the rest of the file uses.
			log.write("*"); //the first line of the log will be one of types
			log.write("\r\n"); //because we change encoding, in the file we need first
			//to write a character that will not be changed by the different encodings
			log.write(firstLine); 
			log.write("\r\n"); 
			log.write(res.getString("msgStartedAt") + " " +new java.util.Date());
        	log.write("\r\n");
        	log.flush();
        }

        public void write(String s) throws IOException {
        	log.write(s);
        	log.write("\r\n");
        	log.flush();
        }
        
        public void close() throws IOException {
        	log.close();
        }

		public OutputStreamWriter getLogFile() {
			return log;
		}
        
	}

	private String initScanningData(PlantProcess plantprocess) throws Exception {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("type", 1, "UI", 1);
		scanStatuses = pdStatus.getCollection(sc);
		return "";
	}
	
	/**
	 * Imports garment dispenser files for every customer set up for import. Walk'n'Closet and
	 * Unimat imports run once, after all customers, and only if at least one customer uses that
	 * interface type. Any exception is logged with the last errorMsg set, and the finally block
	 * always closes the log and clears the scanning plant process.
	 */
	public void importFromGarmentDispenser(PlantProcess plantprocess) throws ServerArchipelException {
			
		long absLogProcessJobID = -1l;
		int systemSettingLogDestination = 1;
		AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
		ScheduledProcessLogFile log = null;
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(plantprocess);
		
		String errorMsg = "";
		try {
			int chset = 0;
			getAsciiCharset();
			if(absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID(); 
				systemSettingLogDestination = (absLogProcessJob.isWriteAlsoInFile() ? 2 : 0);
			}
			
			//log file initialization								
			log = new ScheduledProcessLogFile("ImportGarmentDispenser", ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())), 
					absLogProcessJobID, systemSettingLogDestination, dirPath);

			log.addMessageLinePlusNewLine(res.getString("msgUpdateLogImpGD"));
			boolean isExportSecondary = false;
			boolean hasKuaAdvanced = false;
			
			stayClean = new Stay(AppServer.getInstance().getStayID(1, 22, session.getLocale()));
			stayIssue = new Stay(AppServer.getInstance().getStayID(1, 23, session.getLocale()));
			staySoil = new Stay(AppServer.getInstance().getStayID(1, 25, session.getLocale()));
			stayOutOfGD = new Stay(AppServer.getInstance().getStayID(1, 24, session.getLocale()));

			//clean, issue, soil and out-of-GD transaction types
			transactionTypeClean = new TransactionType(70L);
			transactionTypeIssue = new TransactionType(71L);
			transactionTypeSoil = new TransactionType(73L);
			transactionTypeOutOfGD = new TransactionType(72L);
			
			/**Get Garment Dispenser path for transfer of interface Information */
			errorMsg = res.getString(" proxyPL_Message6")+ " " + "PATHFORTRANSFERGDINFO"+" "+res.getString("msgnot_defined_");
			String path = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(),"PATHFORTRANSFERGDINFO")+File.separatorChar;
			
			/**Get setting 'Export Secondary Identification Code' */
			errorMsg = res.getString(" proxyPL_Message6")+ " " + "EXPORTSECONDARYIDCODE"+" "+res.getString("msgnot_defined_");
			isExportSecondary = AppServer.getInstance().getBooleanSettingValue(plantprocess.getPlant(),"EXPORTSECONDARYIDCODE");
			
			// hasModule returns 0 when the plant has the KUAADVANCED module.
			hasKuaAdvanced = ServerMgr.getInstance().hasModule(plantprocess.getPlant().getCode(),"KUAADVANCED")==0;
			if(hasKuaAdvanced){
				errorMsg=initScanningData(plantprocess);
				if(!errorMsg.equals(""))
					throw new Exception(errorMsg);
			}
			
			processPlant = plantprocess.getPlant();
			
			File dir = new File(path);
			
			// A missing transfer folder is logged, and the method returns without importing
			// anything for any customer.
			if(!dir.isDirectory()){
	    		errorMsg = res.getString("msgFolder") + " " + path + " " + res.getString("msgnot_defined_");
	    		log.addMessageLinePlusNewLine( errorMsg, 3);
	    		return;
	    	}
			
			//Customers whose Garment Dispenser data need to be imported
			ArrayList customers = pdCustomerGarmentDispenser.getCustomersForImportingGarmentDispenser();
			if(customers == null || customers.size() == 0)
				customers = new ArrayList();
			
			boolean existsUnimatImport = false;
			boolean existWalkNClosetCGD = false;
			//Import data for every customer
			int interfacetType;
			Iterator it = customers.iterator();
			while(it.hasNext()) {
				Customer c = (Customer)it.next();
				// Overwrites the plant-wide EXPORTSECONDARYIDCODE value read above with a
				// per-customer value. The Walk'n'Closet and Unimat calls after the loop get the
				// value of the last customer, or the plant setting when there are no customers.
				isExportSecondary = pdGarmentDispenser.hasGarmentDispenserForSecondaryID(c.getID());				
				importGDForCustomer(log, path, c, isExportSecondary, 
						hasKuaAdvanced, plantprocess, scanProcedures);
				interfacetType = pdCustomerGarmentDispenser.getCGDInterfaceType(c.getID());
				//3 and 4 are Unimat interface types, 6 is Walk'n'Closet
				if(interfacetType == 3 || interfacetType == 4)
					existsUnimatImport = true;
				if(interfacetType == 6)
					existWalkNClosetCGD = true;
			}
			
			if(existWalkNClosetCGD)
				importGDForWalkNCloset(log, path, isExportSecondary, plantprocess);
				
			if(existsUnimatImport) {
				importGDForUnimat(log, path, isExportSecondary, hasKuaAdvanced, 
						plantprocess, "G1", scanProcedures);
				importGDForUnimat(log, path, isExportSecondary, hasKuaAdvanced, 
						plantprocess, "G2", scanProcedures);	
			}
		}
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			if (log != null)
				log.addMessageLinePlusNewLine( errorMsg, 3);
		} finally {
			if (log != null) {
				log.addMessageLinePlusNewLine("*");
				log.end(true);
			}
			SessionCache.setSessionVariable(ScanMgr.class, "plantProcess", null);
			scanProcedures.setPlantProcess(null);
		}
	}
	
	/**
	 * Imports <path><sIntType>/UPLOAD/IMP_UNI.txt, then moves it to <path><sIntType>/Processed
	 * with a timestamp in its name. A missing folder or file is only logged. Errors are logged and
	 * rolled back instead of thrown, so the G1 and G2 calls run one after the other on their own.
	 */
	protected void importGDForUnimat(ScheduledProcessLogFile log, String innitialPath,
			boolean isExportSecondary, boolean hasKuaAdvanced, PlantProcess plantprocess, 
			String sIntType, ScanProcedures scanProcedures) throws Exception {
		
		String errorMsg = "";
		boolean findFile = false;
		try {			
			String path = innitialPath + sIntType + File.separatorChar + "UPLOAD";
			File file = new File(path);
			File renamedFile = null;
			if(!file.exists() || !file.isDirectory()) {
				log.addMessageLinePlusNewLine(res.getString("msgWrongDir") + " " 
						+ path + "." + res.getString("msgNoFilesReceived")); 
				return;
			}
			
			File processedDir = new File(innitialPath + sIntType + File.separatorChar + "Processed");
			boolean folderCreated = false;
			if(!processedDir.exists() || !processedDir.isDirectory()) {
				folderCreated = processedDir.mkdir();
				if(!folderCreated)
					throw new Exception("Failed to create dir!");
			}
			long noOfImportedLines = 0;
			long noOfImportedLinesPerFile = 0;
			ArrayList pairImportedAndErrors = null;
			String fileName = "IMP_UNI.txt";
			file =  new File(path + File.separatorChar + fileName);
			if(!file.exists()) {
				log.addMessageLinePlusNewLine(res.getString("msgFile") + " " + path 
						+ File.separatorChar + fileName);
				return;
			}
			
			log.addMessageLinePlusNewLine(res.getString("msgImport")
					+ " " + path + File.separatorChar + fileName);

			pairImportedAndErrors = importGDUnimatInformation(log, 
					path + File.separatorChar + fileName, isExportSecondary, null, null, 
					hasKuaAdvanced, scanProcedures);
			
			noOfImportedLinesPerFile = 0;
			
			if(pairImportedAndErrors != null) {
				// The importer returns a list of [imported, rejected, read] line counts as
				// Integers, in that order.
				noOfImportedLinesPerFile = ((Integer) pairImportedAndErrors.get(0)).intValue();
				noOfImportedLines = noOfImportedLines + noOfImportedLinesPerFile;
				int noErrorsPerFile = ((Integer) pairImportedAndErrors.get(1)).intValue();
				int noReaded = ((Integer) pairImportedAndErrors.get(2)).intValue();
				log.addMessageLineOnlyInASCIIfile("");
				log.addMessageLinePlusNewLine(String.valueOf(noReaded) + " "
						+ res.getString("lines_readed"));
				log.addMessageLinePlusNewLine(String.valueOf(noOfImportedLinesPerFile) + " " + res.getString("lines_imported"));
				log.addMessageLinePlusNewLine(String.valueOf(noErrorsPerFile) + " " + res.getString("lines_rejected"));
				log.addMessageLineOnlyInASCIIfile("");
			}
			
			try {
				renamedFile = new File(innitialPath + sIntType + File.separatorChar + "Processed" 
						+ File.separatorChar + fileName.substring(0, fileName.lastIndexOf(".")) + "_" 
						+ ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())) + ".txt");
		    	errorMsg = res.getString("msgUnableToMove") + " " + fileName + " " 
		    	+ res.getString("msgToDir")	+ " " + "Processed";
				//see if the renamed file exists, then erase it
		    	boolean removedFile = false;
		    	// An earlier file with the same name is deleted first so that renameTo, which will
		    	// not replace an existing target, can succeed.
		    	if (renamedFile.exists()) {
		    		removedFile = renamedFile.delete();
					if(!removedFile)
						throw new Exception("Error deleting file!");
		    	}
		    	//move the file
				boolean renamingFile = false;
				renamingFile = file.renameTo(renamedFile);
				if(!renamingFile)
					throw new Exception("Error renaming file!");
				log.addMessageLinePlusNewLine(res.getString("Original_file_is_")+ " " + renamedFile);
			} catch(Exception e) {
				log.addMessageLinePlusNewLine( errorMsg, 3);
			}
		}
		catch (Exception e) {
			log.addMessageLinePlusNewLine( errorMsg, 3);
			ExceptionHandlerServer.handle(e);
			Transaction.rollback();
		} finally {
			log.addMessageLineOnlyInASCIIfile(" ");
		}
	}

	protected void importGDForCustomer(ScheduledProcessLogFile log,
			String innitialPath, Customer customer, boolean isExportSecondary,
			boolean hasKuaAdvanced, PlantProcess plantprocess, ScanProcedures scanProcedures) throws Exception {

		ArrayList pairImportedAndErrors = null;
		Iterator it;
		UniqueIdConfiguration config;
		UniqueIdConfiguration idConfig;
		String errorMsg = "";
		boolean findFile = false;
		long noOfImportedLinesPerFile=0;
		int noErrorsPerFile;
		int noReaded;
		File file;
		File renamedFile=null;
		try {
			String strCustomerNumber = String.valueOf(customer.getNumber());
			pdCustomer.loadInfo(customer);

			BusinessUnit bu = customer.getDefaultBU();
			
			CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(
					customer.getID());
			try {
				pdCustomerGarmentDispenser.loadInfo(customerGarmentDispenser);
			} catch (Exception e) {
				log
						.addMessageLinePlusNewLine(res
								.getString("msgGarmDispNotSet")
								+ " "
								+ strCustomerNumber);
				// A customer without a garment dispenser setup is only logged and skipped. The
				// exception is not passed on.
				return;
			}
			
			// The interface type set here comes from the dispenser record. Type 6 is set, then
			// nothing is imported.
			setInterfaceType(customerGarmentDispenser.getInterfaceI());
			
			
			String strInterfaceType = "";
			switch (customerGarmentDispenser.getInterfaceI()) {
				case 1:
					strInterfaceType = res.getString("msgInterfaceLCT");
				break;
				case 2: 
					strInterfaceType = res.getString("msgInterfaceKR");
				break;
				case 3:
					strInterfaceType = res.getString("msgInterfaceUnimat");
				break;
				case 4:
					strInterfaceType = res.getString("msgInterfaceUnimatCheckIn");
				break;
				case 5:
					strInterfaceType = res.getString("msgInterfaceABSStandard");
				break;
				// Interface 6 stops here, before any logging or folder work, so its import
				// statistics are not stored.
				case 6: return;
			} // switch

			log.addMessageLinePlusNewLine("");
			log.addMessageLinePlusNewLine(">>>" + res.getString("Customer")
					+ " " + strCustomerNumber + " " + customer.getName() + " " + strInterfaceType);
						
			String path = innitialPath + strCustomerNumber + File.separatorChar
					+ "UPLOAD" + File.separatorChar;

			file = new File(path);
			// A missing UPLOAD folder ends the import for this customer without storing
			// statistics.
			if (!file.exists() || !file.isDirectory()) {
				log.addMessageLinePlusNewLine(res.getString("msgWrongDir") + " "
						+ path + "." + res.getString("msgNoFilesReceived"));
				return;
			}

			// create Processed folder;
			File processedDir = new File(innitialPath + strCustomerNumber
					+ File.separatorChar + "Processed");
			boolean folderCreated = false;
			// Processed is created next to UPLOAD. If it cannot be created, the whole customer
			// import is rolled back through the outer handler.
			if (!processedDir.exists() || !processedDir.isDirectory()) {
				folderCreated = processedDir.mkdir();
				if (!folderCreated)
					throw new Exception("Failed to create dir!");
			}

			long noOfImportedLines = 0;
			long noOfErrors = 0;

			// import begins for the LCT interface
			if (customerGarmentDispenser.getInterfaceI() == 1) {

				// import IMP_GD.TXT
				file = new File(path + File.separatorChar + "IMP_GD.txt");
				if (!file.exists()) {
					log.addMessageLinePlusNewLine(res.getString("msgFile") + " "
							+ path + File.separatorChar + "IMP_GD.txt");
				} else {
					// The plant's language is loaded only when it is not set yet, then the full
					// language record is loaded.
					if (this.processPlant.getLanguage()==null){
						this.pdPlant.loadInfo(processPlant);	
					}
					this.pdLanguage.loadInfo(this.processPlant.getLanguage());
					// The session language is switched to the plant language and back around these
					// two calls. It is not restored if either call throws.
					Language l=this.session.getCurrentLanguage();
					this.session.setCurrentLanguage(processPlant.getLanguage());
					SessionCache.setSessionVariable(ScanMgr.class,"plantProcess",plantprocess);
					scanProcedures.setPlantProcess(plantprocess);
					this.session.setCurrentLanguage(l);
				
					findFile = true;
					log.addMessageLinePlusNewLine("");
					log
							.addMessageLinePlusNewLine(res
									.getString("msgImport")
									+ " "
									+ "IMP_GD.txt");
					log.addMessageLinePlusNewLine("");

					// get uniqueIdConfiguration with
					// packageType=1 and
					// generateIDCodes=true
					ArrayList idConfigurations = null;
					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("packageType", 1,
							Integer.valueOf(1),
							9);
					sc.addCondition("generateIDCodes",
							1, Boolean.valueOf(true),
							9);
					sc.addCondition("businessUnit", 1,
							Long.valueOf(customer.getDefaultBU().getID()),
							9);
					try {
						idConfigurations = this.pdUniqueIdConfiguration
								.getCollection(sc);
					} catch (Exception e) {
						ExceptionHandlerServer.handleWithLogOnly(e, this.res
								.getString("msgFailToRetrieveIDConfig"));
						idConfigurations = null;
					}
					idConfig = null;
					if (idConfigurations != null && idConfigurations.size() > 0) {
						it = idConfigurations.iterator();
						// The first configuration that generates ID codes is used. When none is
						// found, null is passed on to the import.
						while (it.hasNext() && (idConfig == null)) {
							config = (UniqueIdConfiguration) it.next();
							if (config.isGenerateIDCodes())
								idConfig = config;
						}
					}					
					
					
					pairImportedAndErrors = importGDWearerInformation(
							log,
							path + File.separatorChar
									+ "IMP_GD.txt",
							customer, customerGarmentDispenser,
							isExportSecondary, idConfig, scanProcedures );

					noOfImportedLinesPerFile=0;
					if (pairImportedAndErrors != null) {
						noOfImportedLinesPerFile=((Integer) pairImportedAndErrors.get(0)).intValue();
						noOfImportedLines += noOfImportedLinesPerFile;
						noOfErrors += ((Integer) pairImportedAndErrors.get(1))
								.intValue();

						noErrorsPerFile = ((Integer) pairImportedAndErrors
								.get(1)).intValue();
						noReaded = ((Integer) pairImportedAndErrors.get(2))
								.intValue();
						log.addMessageLinePlusNewLine("");
						log.addMessageLinePlusNewLine(String.valueOf(noReaded)
								+ " " + res.getString("lines_readed"));
						log.addMessageLinePlusNewLine(String.valueOf(noOfImportedLinesPerFile)
								+ " " + res.getString("lines_imported"));
						log.addMessageLinePlusNewLine(String
								.valueOf(noErrorsPerFile)
								+ " "
								+ res.getString("lines_rejected"));
						log.addMessageLinePlusNewLine("");

						// The per-operation counters are logged only when the import returns more
						// than the three basic counts.
						if (pairImportedAndErrors.size() > 3) {
							int addOpOk = (Integer) pairImportedAndErrors.get(3);
							int changeOpOk = (Integer) pairImportedAndErrors.get(4);
							int deleteOpOk = (Integer) pairImportedAndErrors.get(5);
							int issueOpOk = (Integer) pairImportedAndErrors.get(6);
							int ragOpOk = (Integer) pairImportedAndErrors.get(7);

							log.addMessageLineOnlyInASCIIfile("");
							log.addMessageLinePlusNewLine(String.valueOf(addOpOk) + " " + res.getString("msgAddedWearers"));
							log.addMessageLinePlusNewLine(String.valueOf(changeOpOk) + " " + res.getString("msgChangedWearers"));
							log.addMessageLinePlusNewLine(String.valueOf(deleteOpOk) + " " + res.getString("msgDeletedWearers"));
							log.addMessageLinePlusNewLine(String.valueOf(issueOpOk) + " " + res.getString("msgTotalIssue"));
							log.addMessageLinePlusNewLine(String.valueOf(ragOpOk) + " " + res.getString("msgTotalRagged"));
							log.addMessageLinePlusNewLine("");
						}
					}
					
					// rename original IMP_GD.TXT file at the end of export
					// adding timestamp
					try {
						renamedFile=new File(innitialPath
								+ strCustomerNumber
								+ File.separatorChar
								+ "Processed"
								+ File.separatorChar
								+ "IMP_GD_"
								+ ABSUtil.getTimestampToString(new Timestamp(System
										.currentTimeMillis())) + ".txt");
						errorMsg = res.getString("msgUnableToMove") + " "
								+ "IMP_GD.txt"
								+ " " + res.getString("msgToDir") + " "
								+ "Processed";
						boolean removedFile = false;
						// An earlier file with the same timestamped name is removed first so that
						// renameTo can succeed. If that delete fails, the source stays in UPLOAD.
						if (renamedFile.exists()) {
							removedFile = renamedFile.delete();
							if (!removedFile)
								throw new Exception("Error deleting file!");
						}
						boolean renamingFile = false;
						// The file is moved even when the import returned null, so it will not be
						// imported again on the next run.
						renamingFile = file.renameTo(renamedFile);
						if (!renamingFile)
							throw new Exception("Error renaming file!");
						log.addMessageLinePlusNewLine(res
								.getString("Original_file_is_")
								+ " " + renamedFile);

					} catch (Exception e) {
						log.addMessageLinePlusNewLine(errorMsg + " / "
								+ e.getMessage(), 3);
					}
				}

				// import GD_CLEAN.txt
				file = new File(path + File.separatorChar
						+ "GD_CLEAN.txt");
				if (!file.exists()) {
					log.addMessageLinePlusNewLine(res.getString("msgFile") + " "
							+ path + File.separatorChar + "GD_CLEAN.txt");
				} else {
					findFile = true;
					log.addMessageLinePlusNewLine(res.getString("msgImport")
							+ " " + "GD_CLEAN.txt");
					log.addMessageLinePlusNewLine("");

					pairImportedAndErrors = importGDInformation(
							log,
							path + File.separatorChar
								+ "GD_CLEAN.txt",
							customer, 0,
							isExportSecondary, this.stayClean, this.transactionTypeClean,
							hasKuaAdvanced, customerGarmentDispenser.isProcessOutscan(),
							customerGarmentDispenser.isProcessInscan(), bu, plantprocess.getPlant(), customerGarmentDispenser.getNoRegularOutscan()>0,
							scanProcedures);
					noOfImportedLinesPerFile=0;
					if (pairImportedAndErrors != null) {
						noOfImportedLinesPerFile=((Integer) pairImportedAndErrors.get(0)).intValue();
						noOfImportedLines += noOfImportedLinesPerFile;
						noOfErrors += ((Integer) pairImportedAndErrors.get(1))
								.intValue();

						noErrorsPerFile = ((Integer) pairImportedAndErrors
								.get(1)).intValue();
						noReaded = ((Integer) pairImportedAndErrors.get(2))
								.intValue();
						log.addMessageLinePlusNewLine("");
						log.addMessageLinePlusNewLine(String.valueOf(noReaded)
								+ " " + res.getString("lines_readed"));
						log.addMessageLinePlusNewLine(String.valueOf(noOfImportedLinesPerFile)
								+ " " + res.getString("lines_imported"));
						log.addMessageLinePlusNewLine(String
								.valueOf(noErrorsPerFile)
								+ " "
								+ res.getString("lines_rejected"));
						log.addMessageLinePlusNewLine("");
					}
					
					// rename original GD_CLEAN.TXT file at the end of export
					// adding timestamp
					try {
						renamedFile = new File(innitialPath
								+ strCustomerNumber
								+ File.separatorChar
								+ "Processed"
								+ File.separatorChar
								+ "GD_CLEAN_"
								+ ABSUtil.getTimestampToString(new Timestamp(System
										.currentTimeMillis())) + ".txt");
						errorMsg = res.getString("msgUnableToMove") + " "
								+ "GD_CLEAN.txt" + " "
								+ res.getString("msgToDir") + " " + "Processed";
						boolean removedFile = false;
						if (renamedFile.exists()) {
							removedFile = renamedFile.delete();
							if (!removedFile)
								throw new Exception("Error deleting file!");
						}
						boolean renamingFile = false;
						renamingFile = file.renameTo(renamedFile);
						if (!renamingFile)
							throw new Exception("Error renaming file!");
						log.addMessageLinePlusNewLine(res
								.getString("Original_file_is_")
								+ " " + renamedFile);
					} catch (Exception e) {
						log.addMessageLinePlusNewLine(errorMsg,
								3);
					}
				}

				// import GD_ISSUE.txt

				file = new File(path + File.separatorChar
						+ "GD_ISSUE.txt");
				if (!file.exists()) {
					log.addMessageLinePlusNewLine(res.getString("msgFile") + " "
							+ path + File.separatorChar + "GD_ISSUE.txt");
				} else {
					findFile = true;
					log.addMessageLinePlusNewLine(res.getString("msgImport")
							+ " " + "GD_ISSUE.txt");
					log.addMessageLinePlusNewLine("");

					pairImportedAndErrors = importGDInformation(
							log,
							path + File.separatorChar
								+ "GD_ISSUE.txt",
							customer, 1,
							isExportSecondary, this.stayIssue, this.transactionTypeIssue,
							hasKuaAdvanced, customerGarmentDispenser.isProcessOutscan(),
							customerGarmentDispenser.isProcessInscan(), bu, plantprocess.getPlant(), customerGarmentDispenser.getNoRegularOutscan()>0,
							scanProcedures);
					noOfImportedLinesPerFile=0;
					if (pairImportedAndErrors != null) {
						noOfImportedLinesPerFile=((Integer) pairImportedAndErrors.get(0)).intValue();
						noOfImportedLines += noOfImportedLinesPerFile;
						noOfErrors += ((Integer) pairImportedAndErrors.get(1))
								.intValue();

						noErrorsPerFile = ((Integer) pairImportedAndErrors
								.get(1)).intValue();
						noReaded = ((Integer) pairImportedAndErrors.get(2))
								.intValue();
						log.addMessageLineOnlyInASCIIfile("");
						log.addMessageLinePlusNewLine(String.valueOf(noReaded)
								+ " " + res.getString("lines_readed"));
						log.addMessageLinePlusNewLine(String.valueOf(noOfImportedLinesPerFile)
								+ " " + res.getString("lines_imported"));
						log.addMessageLinePlusNewLine(String
								.valueOf(noErrorsPerFile)
								+ " "
								+ res.getString("lines_rejected"));
						log.addMessageLineOnlyInASCIIfile("");
					}
					// rename original GD_ISSUE.TXT file at the end of export
					// adding timestamp
					try {
						renamedFile=new File(innitialPath
								+ strCustomerNumber
								+ File.separatorChar
								+ "Processed"
								+ File.separatorChar
								+ "GD_ISSUE_"
								+ ABSUtil.getTimestampToString(new Timestamp(System
										.currentTimeMillis())) + ".txt");
						errorMsg = res.getString("msgUnableToMove") + " "
								+ "GD_ISSUE.txt" + " "
								+ res.getString("msgToDir") + " " + "Processed";
						boolean removedFile = false;
						if (renamedFile.exists()) {
							removedFile = renamedFile.delete();
							if (!removedFile)
								throw new Exception("Error deleting file!");
						}
						boolean renamingFile = false;
						renamingFile = file.renameTo(renamedFile);
						if (!renamingFile)
							throw new Exception("Error renaming file!");
						log.addMessageLinePlusNewLine(res
								.getString("Original_file_is_")
								+ " " + renamedFile);
					} catch (Exception e) {
						log.addMessageLinePlusNewLine(errorMsg,
								3);
					}
				}

				// import GD_SOIL.txt
				file = new File(path + File.separatorChar + "GD_SOIL.txt");
				if (!file.exists()) {
					log.addMessageLinePlusNewLine(res.getString("msgFile") + " "
							+ path + File.separatorChar + "GD_SOIL.txt");
				} else {
					findFile = true;
					log.addMessageLinePlusNewLine(res.getString("msgImport")
							+ " " + "GD_SOIL.txt");
					log.addMessageLinePlusNewLine("");

					log.addMessageLinePlusNewLine("");

					pairImportedAndErrors = importGDInformation(
							log,
							path + File.separatorChar
									+ "GD_SOIL.txt",
							customer, 2,
							isExportSecondary, this.staySoil, this.transactionTypeSoil,
							hasKuaAdvanced, customerGarmentDispenser.isProcessOutscan(),
							customerGarmentDispenser.isProcessInscan(), bu, plantprocess.getPlant(), customerGarmentDispenser.getNoRegularOutscan()>0,
							scanProcedures);
					noOfImportedLinesPerFile=0;
					if (pairImportedAndErrors != null) {
						noOfImportedLinesPerFile=((Integer) pairImportedAndErrors.get(0)).intValue();
						noOfImportedLines += noOfImportedLinesPerFile;
						noOfErrors += ((Integer) pairImportedAndErrors.get(1))
								.intValue();

						noErrorsPerFile = ((Integer) pairImportedAndErrors
								.get(1)).intValue();
						noReaded = ((Integer) pairImportedAndErrors.get(2))
								.intValue();
						log.addMessageLineOnlyInASCIIfile("");
						log.addMessageLinePlusNewLine(String.valueOf(noReaded)
								+ " " + res.getString("lines_readed"));
						log.addMessageLinePlusNewLine(String.valueOf(noOfImportedLinesPerFile)
								+ " " + res.getString("lines_imported"));
						log.addMessageLinePlusNewLine(String
								.valueOf(noErrorsPerFile)
								+ " "
								+ res.getString("lines_rejected"));
						log.addMessageLineOnlyInASCIIfile("");
					}
					// rename original GD_SOIL.TXT file at the end of export
					// adding timestamp
					try {
						renamedFile=new File(innitialPath
								+ strCustomerNumber
								+ File.separatorChar
								+ "Processed"
								+ File.separatorChar
								+ "GD_SOIL_"
								+ ABSUtil.getTimestampToString(new Timestamp(System
										.currentTimeMillis())) + ".txt");
						errorMsg = res.getString("msgUnableToMove") + " "
								+ "GD_SOIL.txt" + " "
								+ res.getString("msgToDir") + " " + "Processed";
						boolean removedFile = false;
						if (renamedFile.exists()) {
							removedFile = renamedFile.delete();
							if (!removedFile)
								throw new Exception("Error deleting file!");
						}
						boolean renamingFile = false;
						renamingFile = file.renameTo(renamedFile);
						if (!renamingFile)
							throw new Exception("Error renaming file!");
						log.addMessageLinePlusNewLine(res
								.getString("Original_file_is_")
								+ " " + renamedFile);
					} catch (Exception e) {
						log.addMessageLinePlusNewLine(errorMsg,
								3);
					}
				}
			}
			// import begins for the KR interface
			else if (customerGarmentDispenser.getInterfaceI() == 2) {
				FilenameFilter fileNameFilter = new FilenameFilter() {
				    public boolean accept(File dir, String name) {
					     // Only an entry named exactly TMP, in any case, is skipped here. Every
					     // other entry goes on to the file-name check.
					     if(name.toUpperCase().equals("TMP")) {
					        return false;
					     }
					     return true;
					  }
				    };
				    File[] importFiles = file.listFiles(fileNameFilter);
				    // Files are imported oldest first by modification time, so later KR files are
				    // applied after earlier ones.
				    Arrays.sort(importFiles, new Comparator<File>() {
						@Override
						public int compare(File f1, File f2) {
							return Long.compare(f1.lastModified(), f2.lastModified());
						}
					});
				    for(int idx=0; idx<importFiles.length; idx++){
						String importFileName = importFiles[idx].getName();
						boolean invalidImportFileName = true;
						// old interface 
						if(!(customerGarmentDispenser.isEnhanced() ) && "IMPORTKR.txt".equalsIgnoreCase(importFileName) || "IMPORTKR.dat".equalsIgnoreCase(importFileName)) {
							invalidImportFileName = false;
						} 
						// enhanced interface: r + yyyyMMddHHmmss + .dat
						else if(importFileName.length()== 19
								&& importFileName.startsWith("r")
								&& importFileName.endsWith(".dat")) {
							invalidImportFileName = false;
							String maskImportFileName = "yyyyMMddHHmmss";
							SimpleDateFormat sdfImportFileName = new SimpleDateFormat(maskImportFileName);
							try {
								// This takes the 14 characters after the leading "r". Formatting
								// the parsed date back and comparing it with the input rejects
								// values that a lenient parse would roll over, such as a month of
								// 13.
								String s =importFileName.substring(1,maskImportFileName.length()+1);
								java.util.Date d = sdfImportFileName.parse(s);
								String s2=sdfImportFileName.format(d);
								if(!s.equals(s2)) {
									invalidImportFileName = true;
								}
							} catch (ParseException pEx) {
								invalidImportFileName = true;
							}
							
						}
						if(invalidImportFileName) {
							log.addMessageLinePlusNewLine(res.getString("msgInvalidFileName") + " "
									+ path + File.separatorChar + importFileName);
							// An invalid file name marks the plant process with status 3 and
							// leaves the file in UPLOAD. It is not moved to Processed.
							plantprocess.setStatus(3);
							continue;
						}
						File importFile = new File(file.getPath(),importFileName);
						findFile = true;
						
						log.addMessageLinePlusNewLine(res.getString("msgImport") + " " + importFileName);
						
						if (customerGarmentDispenser.getInterfaceI() == 2) {
							pairImportedAndErrors = importGDInformation(
									log,
									path + File.separatorChar + importFileName,
									customer, 
									3,
									isExportSecondary, 
									null,
									null, 
									hasKuaAdvanced, 
									customerGarmentDispenser.isProcessOutscan(),
									customerGarmentDispenser.isProcessInscan(), 
									bu,
									plantprocess.getPlant(), 
									customerGarmentDispenser.getNoRegularOutscan()>0,
									scanProcedures);
							if(pairImportedAndErrors!=null) {
								// Index 0 of the result list is the number of imported lines,
								// index 1 the number of rejected lines and index 2 the number of
								// lines read. Indexes 3 and up are optional operation counters.
								int importLineCounter = (int)pairImportedAndErrors.get(0);
								// The status is changed only when errors were flagged: 3 when no
								// line was imported, 6 when some lines were imported. Without
								// flagged errors the status stays as it is.
								if(this.hasProcessedErrors) {
									if(importLineCounter==0) {
										plantprocess.setStatus(3);
									} else {
										plantprocess.setStatus(6);
									}
								}
							}
						}
						noOfImportedLinesPerFile=0;
						if (pairImportedAndErrors != null) {
							noOfImportedLinesPerFile=((Integer) pairImportedAndErrors.get(0)).intValue();
							noOfImportedLines += noOfImportedLinesPerFile;
							noErrorsPerFile = ((Integer) pairImportedAndErrors
									.get(1)).intValue();
							noOfErrors += noErrorsPerFile;
							noReaded = ((Integer) pairImportedAndErrors.get(2))
									.intValue();
							log.addMessageLineOnlyInASCIIfile("\r\n");
							log.addMessageLinePlusNewLine(String.valueOf(noReaded)
									+ " " + res.getString("lines_readed"));
							log.addMessageLinePlusNewLine(String.valueOf(noOfImportedLinesPerFile)
									+ " " + res.getString("lines_imported"));
							log.addMessageLinePlusNewLine(String
									.valueOf(noErrorsPerFile)
									+ " "
									+ res.getString("lines_rejected"));
							log.addMessageLineOnlyInASCIIfile("\r\n");
						}
						// rename the imported file at the end of import
						// adding timestamp
						try {
							// move current file to Processed folder
							renamedFile=new File(innitialPath
								+ strCustomerNumber
								+ File.separatorChar
								+ "Processed"
								+ File.separatorChar
								+ importFileName.substring(0,importFileName.lastIndexOf("."))
								+ "_"
								+ ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis()))
								+ ".dat");
								errorMsg = res.getString("msgUnableToMove") + " "
										+ importFileName + " " + res.getString("msgToDir") + " " + "Processed";
								boolean removedFile = false;
								if (renamedFile.exists()) {
									removedFile = renamedFile.delete();
									if (!removedFile)
										throw new Exception("Error deleting file!");
								}
								boolean renamingFile = false;
								renamingFile = importFile.renameTo(renamedFile);
								if (!renamingFile)
									throw new Exception("Error renaming file!");
								log.addMessageLinePlusNewLine(res
										.getString("Original_file_is_")
										+ " " + renamedFile);
						
						} catch (Exception e) {
							log.addMessageLinePlusNewLine(errorMsg,
										3);
						}
					}
			}
				// start import GarmentDispenser ABS Standard
			else if (customerGarmentDispenser.getInterfaceI() == 5) {

						// UPLOAD is known to exist at this point, so this mkdir does nothing in
						// the normal case.
						File directoryForLogs = new File(path);
						try {
							directoryForLogs.mkdir();

						} catch (Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, ex
									.getMessage());
						}

						File[] listOfLogFiles = directoryForLogs.listFiles();

						// Sort File
						Arrays.sort(listOfLogFiles);

						if (listOfLogFiles.length == 0) {
							log.addMessageLinePlusNewLine(this.res
									.getString("msgNoFile")
									+ " " + path);
						} else {

						// process log files first
						 try {
							// Process log files are handled in a first pass, before the gd2abs and
							// gdscans files in the second pass.
							for (File fileIt : listOfLogFiles) {
								boolean isErrorImportingLogFile=false;
								if (fileIt.isFile()) {
									String fileNamePL = fileIt.getName();
									if (fileNamePL.toLowerCase().contains("processlog")) {
										log
												.addMessageLinePlusNewLine(res
														.getString("msgImport")
														+ " " + fileNamePL);
		
										
										// Only the bare file name is kept here. The full path is
										// rebuilt from the UPLOAD path in the next statement.
										File filePL = new File(fileNamePL);
										BufferedReader bufferedReader = null;
										errorMsg = "";
										String importLine;
										long transactionID=0;
										int crtLine = 0;
										FileInputStream readingfile = new FileInputStream(
												path + File.separatorChar + filePL);
										Charset asciiCharset = getAsciiCharset();
										bufferedReader = new BufferedReader(new InputStreamReader(
												readingfile, asciiCharset));
										importLine = null;
										try {
											while ((importLine = bufferedReader
													.readLine()) != null) {
												try {
													// line format: transactionID;transactionCode;priority;uniqueNotificationID;fieldIndex;remark
													crtLine++;
													// The limit of -1 keeps trailing empty fields, so a
													// line ending in ";;" still yields six columns. A
													// shorter line throws
													// ArrayIndexOutOfBoundsException, which is not
													// caught here and ends the processing of the
													// remaining log files.
													String[] importline = importLine.split(";",-1);
													int col=0;
													transactionID=Long.parseLong(importline[col++]);
													String transactionCode=importline[col++];
													int priority=Integer.parseInt(importline[col++]);
													String uniqueNotificationID="";
													// The three optional columns are read by position.
													// The index still advances when a column is blank,
													// so the later columns stay aligned.
													if (importline[col]!=null && !importline[col].trim().equals("") ) {
														uniqueNotificationID=importline[col++];
													}
													else col++;
													long fieldIndex = -1;
													if (importline[col]!=null && !importline[col].trim().equals("") ) {
														fieldIndex=Long.parseLong(importline[col++]);
													}
													else {
														col++;
														
													}
													String gdtremark =""; 
													if (importline[col]!=null && !importline[col].trim().equals("") ) {
														gdtremark = importline[col++];
													}
													else {
														col++;
														
													}
													// find or create the garment dispenser message for the notification code
												    long garmentDispenserMessageID= -1;
													// When a notification code is present, the message
													// with that code is reused, or it is created with
													// the remark as its text. Only an existing message
													// is linked to the transaction directly here. For a
													// new message, its ID goes only into the update
													// below.
													if (uniqueNotificationID!=null && !uniqueNotificationID.equals("")){
														garmentDispenserMessageID=this.pdGarmentDispenserMessage.getGDMForCode(uniqueNotificationID);
														if (garmentDispenserMessageID<0){
															GarmentDispenserMessage gdm = new GarmentDispenserMessage();
															gdm.setInterfaceType(5);
															gdm.setCode(uniqueNotificationID);
															gdm.setMessage(gdtremark);
															gdm.setDescription(gdtremark);
															pdGarmentDispenserMessage.create(gdm);
															garmentDispenserMessageID=gdm.getID();
														}

														else {
															GarmentDispenserMessage garmDM = new GarmentDispenserMessage(garmentDispenserMessageID);
															this.pdGarmentDispenserMessage.load(garmDM);
															GDTransaction gdtransac= new GDTransaction(transactionID);
															
															this.pdGDTransaction.load(gdtransac);
																gdtransac.setGarmentDispenserMessage(garmDM);
																pdGDTransaction.store(gdtransac);
														}
													}
													
													// update the transaction with the imported values
													this.pdGDTransaction.updateGDTransactionForABSExport(
															transactionID, 
															priority, 
															garmentDispenserMessageID,
															fieldIndex, 
															gdtremark);
													// Each log line is committed on its own, so a
													// failure on one line rolls back only that line.
													Transaction.commit();
												}
												catch (ServerArchipelException ex) {
													ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
													Transaction.rollback();
												}
												
												}
										}
										catch (IOException | ServerArchipelException e) {
											// A read error or a data-layer error outside the
											// per-line handler stops this file and marks it for
											// the .ERR suffix.
											this.writeImportError(log, crtLine, importLine, String.valueOf(transactionID), this.res.getString("msgLineFormat"));
											isErrorImportingLogFile=true;
											ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
											Transaction.rollback();
										} finally {
											try {
												if (bufferedReader != null)
													bufferedReader.close();
											} catch (IOException ioe) {
												ExceptionHandlerServer.handle(ioe);
											}
										}
										// for processlog file change all transaction that are waiting for export to send
										String custNumber=fileNamePL.substring(fileNamePL.indexOf("_")+1);
										custNumber=custNumber.substring(0,custNumber.indexOf("_"));
										
										long customerNumber=Integer.parseInt(custNumber);
										
										// This runs after the whole log file has been read,
										// whether or not the read failed.
										this.pdGDTransaction.updateGDTTransactionNotInImportTransactionsFile(customerNumber);
										
										Transaction.commit();
		
										// move the process log file to Processed
										// adding timestamp
										try {
											renamedFile = new File(innitialPath
													+ strCustomerNumber
													+ File.separatorChar
													+ "Processed"
													+ File.separatorChar
													+ fileNamePL.substring(0, fileNamePL.lastIndexOf("."))
													+ "_"
													+ ABSUtil.getTimestampToString(new Timestamp(System
															.currentTimeMillis()))
													+ (isErrorImportingLogFile?".ERR":".OK") );
											
											errorMsg = res.getString("msgUnableToMove") + " "
													+ fileNamePL + " " + res.getString("msgToDir")
													+ " " + "Processed";
											boolean removedFile = false;
											if (renamedFile.exists()) {
												removedFile = renamedFile.delete();
												if (!removedFile) {
													throw new Exception("Error deleting file!");
												}
											}
											boolean renamingFile = false;
											renamingFile = fileIt.renameTo(renamedFile);
											if (!renamingFile)
												throw new Exception("Error renaming file!");
											log
													.addMessageLinePlusNewLine(res
															.getString("msgProcessedFile")
															+ " " + renamedFile);
											try {
												directoryForLogs.mkdir();

											} catch (Exception ex) {
												ExceptionHandlerServer.handleWithLogOnly(ex, ex
														.getMessage());
											}

										} catch (Exception e) {
											log.addMessageLinePlusNewLine(errorMsg,
													3);
										}
										
									}
								}
							}
						 } catch (Exception e) {
							 ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
						 }
						// then the gd2abs and gdscans files
						try {
							// This second pass reuses the array listed before the first pass. Log
							// files moved to Processed are skipped because isFile() is now false
							// for them.
							for (File fileIt : listOfLogFiles) {
								boolean isErrorImportingLogFile=false;
								if (fileIt.isFile()) {

									String fileName = fileIt.getName();
									if (fileName.toLowerCase().contains(
											"gd2abs")
											|| fileName.toLowerCase().contains(
													"gdscans")) {

										file = new File(path + File.separatorChar
												+ fileName);
										findFile = true;
										log
												.addMessageLinePlusNewLine("");
										log
												.addMessageLinePlusNewLine(res
														.getString("msgImport")
														+ " " + fileName);

										// get uniqueIdConfiguration with
										// packageType=1 and
										// generateIDCodes=true
										ArrayList idConfigurations = null;
										SelectionCriteria sc = new SelectionCriteria();
										sc
												.addCondition(
														"packageType",
														1,
														Integer.valueOf(1),
														9);
										sc
												.addCondition(
														"generateIDCodes",
														1,
														Boolean.valueOf(true),
														9);
										sc
												.addCondition(
														"businessUnit",
														1,
														Long.valueOf(customer
																.getDefaultBU()
																.getID()),
														9);
										try {
											idConfigurations = this.pdUniqueIdConfiguration
													.getCollection(sc);
										} catch (Exception e) {
											ExceptionHandlerServer.handleWithLogOnly(
													e,
													this.res
															.getString("msgFailToRetrieveIDConfig"));
											idConfigurations = null;
										}
										idConfig = null;
										if (idConfigurations != null
												&& idConfigurations.size() > 0) {
											it = idConfigurations.iterator();
											while (it.hasNext() && (idConfig == null)) {
												config = (UniqueIdConfiguration) it.next();
												if (config.isGenerateIDCodes())
													idConfig = config;
											}
										}
										pairImportedAndErrors = importGDInformationForABSStandardInterface(
												log, path + File.separatorChar
														+ fileName, customer,
												customerGarmentDispenser,
												isExportSecondary, idConfig);

										noOfImportedLinesPerFile=0;
										if (pairImportedAndErrors != null) {
											noOfImportedLinesPerFile=((Integer) pairImportedAndErrors.get(0)).intValue();
											noOfImportedLines += noOfImportedLinesPerFile;
											noOfErrors += ((Integer) pairImportedAndErrors.get(1))
													.intValue();

											noErrorsPerFile = ((Integer) pairImportedAndErrors
													.get(1)).intValue();
											noReaded = ((Integer) pairImportedAndErrors.get(2))
													.intValue();
											log.addMessageLinePlusNewLine("");
											log
													.addMessageLinePlusNewLine(String
															.valueOf(noReaded)
															+ " "
															+ res.getString("lines_readed"));
											log.addMessageLinePlusNewLine(String.valueOf(noOfImportedLinesPerFile)
													+ " " + res.getString("lines_imported"));
											log
													.addMessageLinePlusNewLine(String
															.valueOf(noErrorsPerFile)
															+ " "
															+ res.getString("lines_rejected"));
											log.addMessageLinePlusNewLine("");

											// counts of added, changed, deleted and issued wearers
											if (pairImportedAndErrors.size() > 3) {
												int addOpOk = (Integer) pairImportedAndErrors.get(3);
												int changeOpOk = (Integer) pairImportedAndErrors.get(4);
												int deleteOpOk = (Integer) pairImportedAndErrors.get(5);
												int issueOpOk = (Integer) pairImportedAndErrors.get(6);

												log.addMessageLinePlusNewLine(String.valueOf(addOpOk) + " " + res.getString("msgAddedWearers"));
												log.addMessageLinePlusNewLine(String.valueOf(changeOpOk) + " " + res.getString("msgChangedWearers"));
												log.addMessageLinePlusNewLine(String.valueOf(deleteOpOk) + " " + res.getString("msgDeletedWearers"));
												log.addMessageLinePlusNewLine(String.valueOf(issueOpOk) + " " + res.getString("msgTotalIssue"));
												log.addMessageLinePlusNewLine("");
											}
										}
										
										// move the imported file to Processed
										// adding timestamp
										try {
											renamedFile = new File(innitialPath
													+ strCustomerNumber
													+ File.separatorChar
													+ "Processed"
													+ File.separatorChar
													+ fileName.substring(0, fileName.lastIndexOf("."))
													+ "_"
													+ ABSUtil.getTimestampToString(new Timestamp(System
															.currentTimeMillis())) + ".txt");
											errorMsg = res.getString("msgUnableToMove") + " "
													+ fileName + " " + res.getString("msgToDir")
													+ " " + "Processed";
											boolean removedFile = false;
											if (renamedFile.exists()) {
												removedFile = renamedFile.delete();
												if (!removedFile)
													throw new Exception("Error deleting file!");
											}
											boolean renamingFile = false;
											renamingFile = file.renameTo(renamedFile);
											if (!renamingFile)
												throw new Exception("Error renaming file!");
											log.addMessageLinePlusNewLine(res
													.getString("Original_file_is_")
													+ " " + renamedFile);
										} catch (Exception e) {
											log.addMessageLinePlusNewLine(errorMsg,
													3);
										}
									}
								}
							}
						} catch (Exception e) {
							ExceptionHandlerServer.handleWithLogOnly(e, e
									.getMessage());
						}


						}
			}


			// When no file was found, the import date and counters keep their previous values and
			// no transactions are marked as sent.
			if (!findFile) {
				return;
			}
			customerGarmentDispenser.setLastImport(new Date(System.currentTimeMillis()));

			// The long totals are narrowed to int for storage.
			customerGarmentDispenser.setNumberTransImported((int) noOfImportedLines);
			customerGarmentDispenser.setNumberErrors((int) noOfErrors);
			this.pdCustomerGarmentDispenser.storeInfo(customerGarmentDispenser);
			//if GD interface is not Unimat or Unimat-CheckIn mark the exported GDTransactions in DB as sent
			if (customerGarmentDispenser.getInterfaceI()!=3 &&
				customerGarmentDispenser.getInterfaceI()!=4) {
				this.pdGDTransaction.updateExportCreatedToSent(customer
					.getID(), this.plantCodesWithKUAModule);
			}
		   Transaction.commit();

		} catch (Exception e) {
			// errorMsg holds the text of the last move attempt, or an empty string if no move was
			// attempted, so the logged text may not describe the failure that occurred.
			log.addMessageLinePlusNewLine(errorMsg,
					3);
			ExceptionHandlerServer.handle(e);
			Transaction.rollback();
		} finally {
			// A line break is always written to the ASCII log, even when the import returned
			// early.
			log.addMessageLineOnlyInASCIIfile("\r\n");
		}
	}

	//GDTTransactions IMPORT 
	protected void importGDForWalkNCloset(ScheduledProcessLogFile log, String filePath, boolean export2ndary, PlantProcess pProcess)  throws Exception {
		String errorMessage = "";
		try {
			long errorCount=0;
			File file = new File(filePath);
			File secondFile = null;
			long transactionID = 0;
			ArrayList<?> pairImportedAndErrors = null;
	
			
			File directoryForLogs = new File(filePath);
			try {
				directoryForLogs.mkdir();
			}catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());			
			}
			File [] listOfLogFiles = directoryForLogs.listFiles();
			
			String fileNamePL = "processlog";
	
			if (listOfLogFiles.length == 0){
				log.addMessageLinePlusNewLine(res.getString("msgFile") + " "+ filePath + File.separatorChar + fileNamePL);
			}else{
				try{
					for (File fileIt: listOfLogFiles){
						if (fileIt.isFile()){
							boolean isErrorImportingLogFile=false;
							fileNamePL=fileIt.getName();
							if(fileNamePL.toLowerCase().contains("processlog")){
								File filePL = new File(fileNamePL);
				
								BufferedReader bufferedReader = null;
								FileInputStream str = null;
								//process contents here.
								errorMessage = "";
								transactionID = 0;
								int crtLine=0;
			
								log.addMessageLinePlusNewLine(res.getString("msgImport") + " " + fileNamePL);
			
								
								str = new FileInputStream(filePath + File.separatorChar +filePL);
			
								Charset charset = getAsciiCharset();
								bufferedReader = new BufferedReader(new InputStreamReader(str, charset));
			
								String importLine = null;
			
								try{
									while ((importLine=bufferedReader.readLine()) != null) {
										try{
											//per line extract variables, then process.
											crtLine++;
											// Limit -1 keeps trailing empty fields, so a line
											// ending in ";;" still yields its empty remark and
											// notification columns instead of a shorter array.
											String[] transactParams = importLine.split(";", -1);
											int indexParam =0;
											
											String importString = transactParams[indexParam++];
											if (importString!= null && !importString.isEmpty()) {
												transactionID = Long.parseLong(importString);
											}else{
												writeImportError(log, crtLine, importLine, "", res.getString("msgInvalidTransactionID"), false);
												continue;
											}
											
								            String transactionCode = transactParams[indexParam++];
									    	// Priority is mandatory; a non-numeric value throws
									    	// NumberFormatException, which is not caught per line
									    	// and ends reading of the whole file.
									    	int priority = Integer.parseInt(transactParams[indexParam++]);
									    	String uniqueNotificationID = "";
									    	// Optional columns are consumed positionally:
									    	// indexParam advances whether or not the field is
									    	// filled, so later columns keep their fixed position.
									    	if (transactParams[indexParam]!=null && !transactParams[indexParam].trim().equals("")){
									    		uniqueNotificationID=transactParams[indexParam++];
									    	}else{
									    		indexParam++;
									    	}
									    	
									    	long fieldIndex=-1;
									    	if (transactParams[indexParam]!=null && !transactParams[indexParam].trim().equals("")){
									    		fieldIndex=Long.parseLong(transactParams[indexParam++]);
									    	}else{
									    		indexParam++;
									    	}
									    	
									    	String gdtremark="";
									    	if (transactParams[indexParam]!=null && !transactParams[indexParam].trim().equals("")){
									    		gdtremark= transactParams[indexParam++];
									    	}else{
									    		indexParam++;
									    	}
											
											long garmentDispenserMessageID = -1;
									    	// A notification code reuses an existing message when
									    	// found; otherwise a new message of interface type 5
									    	// is created from the remark. Without a code the ID
									    	// stays -1.
									    	if (uniqueNotificationID != null && !uniqueNotificationID.equals("")) {
									    		garmentDispenserMessageID = pdGarmentDispenserMessage.getGDMForCode(uniqueNotificationID);
									    		if (garmentDispenserMessageID <0) {
									    			GarmentDispenserMessage gdm = new GarmentDispenserMessage();
									    			gdm.setInterfaceType(5);
									    			gdm.setCode(uniqueNotificationID);
									    			if (gdtremark.length() > 0)
									    				gdm.setMessage(gdtremark.substring(0, gdtremark.length()-1));
									    			gdm.setDescription(gdtremark);
									    			pdGarmentDispenserMessage.create(gdm);
									    			garmentDispenserMessageID = gdm.getID();
									    		} else {
									    			GarmentDispenserMessage garmDM = new GarmentDispenserMessage(garmentDispenserMessageID);
									    			pdGarmentDispenserMessage.load(garmDM);
									    			//link transaction to message
									    			GDTransaction gdtransac = new GDTransaction(transactionID);
									    			long gdID = -1;
									    			try {
									    				gdID = HelperService.getIDByCode("GDTransaction", "GDTransaction_ID", "GDTransaction_ID", transactionID);
								    					
									    			}catch (ExhaustedResultSetException e) {
									    				gdID = -1;
									    				String pattern = res.getString("msgGarmentTransactionNotExists");
								    					MessageFormat messageForm = new MessageFormat("");
								    					messageForm.applyPattern(pattern);
								    					writeImportError(log, crtLine, importLine, transactionID+"", messageForm.format(new String[] { String.valueOf(transactionID)}));
									    			}
									    			// The transaction is linked to the message only when
									    			// its ID exists; a missing ID is logged as an import
									    			// error and the line still goes on to the update
									    			// below.
									    			if (gdID > 0) {
								    					pdGDTransaction.load(gdtransac);
								    					gdtransac.setGarmentDispenserMessage(garmDM);
								    					pdGDTransaction.store(gdtransac);
								    				} 
									    		}
									    	}
											
											
											pdGDTransaction.updateGDTransactionForABSExport(transactionID, priority, garmentDispenserMessageID, fieldIndex, gdtremark);
											// Each line is committed on its own, so a database
											// failure rolls back just that line and the loop
											// continues.
											Transaction.commit();
										}catch (ServerArchipelException ex) {
											ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());										
											Transaction.rollback();
										}
										
									}
								}catch (IOException | ServerArchipelException e){
									writeImportError(log, crtLine, importLine, String.valueOf(transactionID), res.getString("msgLineFormat") );
									isErrorImportingLogFile=true;
									ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
									Transaction.rollback();
								}finally{
									try{
										if (bufferedReader != null) bufferedReader.close();
									}catch(IOException ioe){
										ExceptionHandlerServer.handle(ioe);
									}
				
								}
			
								// The customer number is the text between the first and second
								// underscore of the file name, e.g. "processlog_1234_x.txt" gives
								// 1234. A name without a second underscore throws and skips the
								// remaining log files.
								String custNumber = fileNamePL.substring(fileNamePL.indexOf("_")+1);
								custNumber = custNumber.substring(0, custNumber.indexOf("_"));
								long customerNumber = Integer.parseInt(custNumber);
								
								// Runs after the whole file is read, for the customer taken from
								// the file name.
								pdGDTransaction.updateGDTTransactionNotInImportTransactionsFile(customerNumber);
								Transaction.commit();
								
								//renaming the processlog file
								try{
									// Target is Processed/<name without extension>_<timestamp>
									// with .OK or .ERR; a name without a dot makes lastIndexOf
									// return -1 and substring throw, which lands in the
									// move-failure message.
									secondFile = new File(filePath + File.separatorChar +  "Processed" + File.separatorChar + fileNamePL.substring(0, fileNamePL.lastIndexOf(".")) + "_" + ABSUtil.getTimestampToString( new Timestamp(System.currentTimeMillis())) + (isErrorImportingLogFile?".ERR":".OK"));
			
									errorMessage = res.getString("msgUnableToMove") + " " + fileNamePL + " " + res.getString("msgToDir") + " " + "Processed";
				
									//is there a file with this name and remove it if there is
									boolean removedFile = false;	
									// An existing target of the same name is deleted first because
									// renameTo may fail when the target exists.
									if (secondFile.exists()){
										removedFile = secondFile.delete();
										if (removedFile == false){
											throw new Exception("Error deleting file!");
										}
									}
			
									//then rename
									boolean renamingFile = false;
									renamingFile = fileIt.renameTo(secondFile);
									if (renamingFile == false){
										throw new Exception("Error renaming file!");
									}
			
									log.addMessageLinePlusNewLine(res.getString("Original_file_is_") + " " + secondFile );
			
									try{
										directoryForLogs.mkdir();
									}catch (Exception ex) {
										ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
									}								
								}catch(Exception e){
									log.addMessageLinePlusNewLine(errorMessage, 3);
								}
							}
						}
					}
					
					}
				catch(Exception e)
				{
					ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				}	   
			}
			
			File directoryForScans = new File(filePath);
			File [] listOfScanFiles = directoryForScans.listFiles();
			ArrayList<String> listOfScanFilesToBeProcessed = new ArrayList<String>();
			for (File scanFile: listOfScanFiles){
				if (scanFile.isFile()){
					String scanFileName = scanFile.getName();
					// Scan files are collected before any is moved, so renaming into Processed
					// does not affect the listing being iterated.
					if (scanFileName.startsWith("WNCScans_")  && scanFileName.endsWith(".csv")) {
						listOfScanFilesToBeProcessed.add(scanFileName);
					}
				}
			}
			
			for (String scanFileName : listOfScanFilesToBeProcessed) {
				file = new File(filePath + File.separatorChar +  scanFileName); 
				log.addMessageLinePlusNewLine(res.getString("msgImport") + " " + scanFileName);
				// The result holds imported, rejected and read line counts at indexes 0, 1 and 2;
				// more than three entries carry invalid size, color, style and mapping counts.
				pairImportedAndErrors = this.importGDInfoForWNCInterface(log, filePath + File.separatorChar +  scanFileName, export2ndary);
	
				long NoOfImportedLinesPerFile =0;
				if (pairImportedAndErrors != null) {
					NoOfImportedLinesPerFile = ((Integer)pairImportedAndErrors.get(0)).intValue();
					// errorCount sums rejected lines over all scan files of this run.
					errorCount = errorCount + ((Integer)pairImportedAndErrors.get(1)).intValue();
					int noErrorsPerFile=((Integer)(pairImportedAndErrors.get(1))).intValue();
					int noReaded = ((Integer)(pairImportedAndErrors.get(2))).intValue();
					log.addMessageLinePlusNewLine("");
					log.addMessageLinePlusNewLine(String.valueOf(noReaded) + " " + res.getString("lines_readed"));
					log.addMessageLinePlusNewLine(String.valueOf(NoOfImportedLinesPerFile) + " " + res.getString("lines_imported"));
					log.addMessageLinePlusNewLine(String.valueOf(noErrorsPerFile) + " " + res.getString("lines_rejected"));
					log.addMessageLinePlusNewLine("");
					

					if (pairImportedAndErrors.size()>3) {
						int nrInvalidSize = ((Integer)(pairImportedAndErrors.get(3))).intValue();
						int nrInvalidColor = ((Integer)(pairImportedAndErrors.get(4))).intValue();
						int nrInvalidStyle = ((Integer)(pairImportedAndErrors.get(5))).intValue();
						int nrInvalidMapping = ((Integer)(pairImportedAndErrors.get(6))).intValue();
						log.addMessageLinePlusNewLine("");
	
					}
				}

				try{
					// Scan files are moved with a .txt suffix and timestamp, whatever their import
					// result.
					secondFile = new File(filePath + File.separatorChar +  "Processed" + File.separatorChar + scanFileName.substring(0, scanFileName.lastIndexOf(".")) + "_" + ABSUtil.getTimestampToString( new Timestamp(System.currentTimeMillis())) + ".txt");

					errorMessage = res.getString("msgUnableToMove") + " " + scanFileName + " " + res.getString("msgToDir") + " " + "Processed";

					//is there a file with this name and remove it if there is
					boolean removedFile = false;	
					if (secondFile.exists()){
						removedFile = secondFile.delete();
						if (removedFile == false){
							throw new Exception("Error deleting file!");
						}
					}

					//then rename
					boolean renamingFile = false;
					renamingFile = file.renameTo(secondFile);
					if (renamingFile == false){
						throw new Exception("Error renaming file!");
					}

					log.addMessageLinePlusNewLine(res.getString("Original_file_is_") + " " + secondFile );

				}catch(Exception e){
					log.addMessageLinePlusNewLine(errorMessage, 3);
				}
			}
			
			// Final commit covers any work left open after the scan files are imported.
			Transaction.commit();
			
		} catch (Exception e) {
			log.addMessageLinePlusNewLine(errorMessage, 3);
			ExceptionHandlerServer.handle(e);		
			Transaction.rollback();
		}
		finally
		{			
			log.addMessageLineOnlyInASCIIfile(" ");			
		}
	}

	
	
	
	/*
	 * Private methods
	 * */
	
	private Date getDateFromString(String dateText) {
		return getDateFromString(dateText, 9);
	}
	
	/**
	 * modulo selects the field layout: 9 reads DDMMYYYY and 8 reads YYYYMMDD via a 4-character
	 * offset wrapped by modulo; any other value behaves like 9.
	 */
	private Date getDateFromString(String dateText, int modulo) {
		if (dateText==null || dateText.trim().equals("")) return null;
		int offset = 0;
		switch (modulo) {
		case 8: offset=4; break;
		case 9: offset=0; break;
		default: offset=0; break;
		}
		try {
		Calendar cal = Calendar.getInstance();
		String dummyStr =null;
		Integer dummyInteger = null;
		//process year
		dummyStr =  dateText.substring((4+offset) % modulo, (8+offset) % modulo) ;
		dummyInteger = Integer.valueOf(dummyStr);
		int year = dummyInteger.intValue();
		if (year<1900 ||year>9999) return null;
		cal.set(Calendar.YEAR, dummyInteger.intValue());
		//process month
		dummyStr = dateText.substring((2+offset) % modulo, (4+offset)); 
		dummyInteger = Integer.valueOf(dummyStr);
		int month = dummyInteger.intValue();
		if (month<1 || month >12) return null;
		cal.set(Calendar.MONTH, ABSUtil.fromABSToJavaMonth(dummyInteger.intValue()));
		int maxDayOfMonth=ABSUtil.getMaxDayOfMonth(year, ABSUtil.fromABSToJavaMonth(month));
		//process Day
		dummyStr = dateText.substring((0+offset) % modulo, (2+offset) % modulo);
		dummyInteger = Integer.valueOf(dummyStr);
		if (dummyInteger.intValue() < 1 || dummyInteger.intValue() > maxDayOfMonth) return null;
		cal.set(Calendar.DAY_OF_MONTH, dummyInteger.intValue());

		return new Date(cal.getTime().getTime());
		} catch (Exception e) {	return null; }
	}

	/**
	 * Sums the open quantity (ordered minus filled minus cancelled) of lines matching product,
	 * size and finishing method. freeAmount true counts only reason codes with inventory trigger
	 * 5; false counts all others.
	 */
	private int getAmountFromWorkOrderLines(List<WorkOrderLine> workOrdersLines, Product product, SizeDefinition size, FinishingMethod fin, boolean freeAmount) {
		if ((workOrdersLines == null) || (workOrdersLines.size() == 0)) 
			return 0;
		if (product == null)
			return 0;
		int amount = 0;
		Iterator it = workOrdersLines.iterator();
		while(it.hasNext()) {
			WorkOrderLine line = (WorkOrderLine)it.next();
			if (((freeAmount) && (line.getReasonCode().getInventoryTrigger() != 5)) 
				|| ((!freeAmount) && (line.getReasonCode().getInventoryTrigger() == 5))) {
				continue;
			}
			if ((line.getProduct().getID() != product.getID()) || (line.getSizeDefinition().getID() != size.getID()) || (line.getFinishingMethod().getID() != fin.getID()))
				continue;
			amount = amount + (line.getQuantityOrdered() - line.getQuantityFilled() - line.getQuantityCancelled());
		}
		return amount;
	}

	
	/**
	 * True when the wearer has open quantity for this item, checking trigger-5 lines first and
	 * then the rest. A failed lookup is handled and treated as no outstanding work orders.
	 */
	private boolean wearerHasOutstandingWorkorders(long wearerEmplID, WearerInventory wi) throws ServerArchipelException {
		List<WorkOrderLine> workOrdersLines = null;
		try {
			workOrdersLines = pdWorkOrder.getAmountsCollection(wearerEmplID);
		} catch (Exception e) {	ExceptionHandlerServer.handle(e); }
		if ((workOrdersLines != null) && (workOrdersLines.size() > 0)) {
			int amnt = 0;
			amnt = this.getAmountFromWorkOrderLines(workOrdersLines, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod(), true);
			boolean bool = amnt > 0;
			if (!bool) {
				amnt = this.getAmountFromWorkOrderLines(workOrdersLines, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod(), false);
			}
			bool = amnt > 0;
			if (bool)
				return true;
			else 
				return false;
		} else {
			return false;
		}
	}

	/**
	 * Reads a garment dispenser import file line by line and applies each line as a wearer add,
	 * change or delete, a garment issue, or a garment rag for the given customer. Each accepted
	 * line is committed on its own, so a failure on one line does not undo earlier lines. It
	 * returns null if the file cannot be opened or read. Otherwise it returns eight Integer
	 * counters in this order: imported lines, rejected lines, data lines read, then successful
	 * add, change, delete, issue and rag operations.
	 */
	private ArrayList importGDWearerInformation(ScheduledProcessLogFile log, String path, Customer customer, CustomerGarmentDispenser customerGarmentDispenser, boolean isExportSecondary,
															  UniqueIdConfiguration idConfig, ScanProcedures scanProcedures)
	throws ServerArchipelException {
		BufferedReader bufferedReader = null;
		String errorMsg = "";
		String transaction = "";
		int noOfImportedLines = 0;
		int crtLine = 0;
		int addOpOk = 0;
		int changeOpOk = 0;
		int deleteOpOk = 0;
		int issueOpOk = 0;
		int ragOpOk =0;
		
		
		
		// The outer try only handles opening the file and its fatal failures. The inner try covers
		// the read loop, so an I/O or server error mid-file is logged against the current line and
		// rolled back, and the counters gathered so far are still returned.
		try {
			File file = new File(path);
			FileInputStream readingfile = new FileInputStream(file);
			Charset asciiCharset = getAsciiCharset();
			bufferedReader = new BufferedReader(new InputStreamReader(readingfile,asciiCharset));
			
			// These holders are declared outside the loop and reset by each branch before use, so
			// a value from a previous line is never reused by mistake.
			String importLine = null;
			Date date = null;
			Date inactiveDate = null;
			long newWearerID = -1L;
			long depID = -1L;
			long dipID = -1L;
			long gdID = -1L;
			long wfID = -1L;
			long uniqueItemID = -1;
			long prodID = -1;
			long sizeID = -1;
			long prodSizeSeq = -1;
			long qgID = -1;
			int noOfWashings =0;
			try {
				// crtLine counts every physical line, including the two header lines and rejected
				// lines. The counters built at the end depend on this.
				while ((importLine = bufferedReader.readLine()) != null) {
					crtLine++;
					// the first two lines are header lines
					if (crtLine == 1 || crtLine == 2) {
						continue;
					}
					
					// The company decides the record layout. It is read again for every line, so
					// each line is checked against the layout of the current server company.
					boolean isLTS = CustomerCode.LTS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
					boolean isBOH = CustomerCode.BOH.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
					boolean isVOS = CustomerCode.VOS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
					
					// The fixed record width comes from the field widths below. The default layout
					// is 1+15+16+6+15+8+3+3+10+2+1+2+9+1+4+8 = 104. BOH and VOS use a 16-character
					// ID code, giving 105. LTS also uses a 16-character ID code and a 10-character
					// size code, which appears in the size field and again in the triple block,
					// giving 104+1+7+21 = 133.
					int IDCodeLength = isLTS || isBOH || isVOS ? 16 :  15 ;
					int sizeCodeLength = isLTS ? 10 : 3;
					int totalLength = 104;
					totalLength += isBOH || isVOS ? 1 : isLTS ? 29 : 0;
	 				// A line of the wrong length is rejected before any field is cut out. This
	 				// keeps every substring below inside the line's bounds. The first character is
	 				// kept only as the transaction label in the error log.
	 				if (importLine.length() != totalLength) {
						if (importLine.length() >= 1) {
							transaction = importLine.substring(0, 1);
						} else {
							transaction = "";
						}
						writeImportError(log, crtLine, importLine, transaction, res.getString("msgLineLengthNotOk"));
						continue;
					}

					// position walks the fixed layout from left to right. Each field read moves it
					// forward by the field's width, so the order of these reads must match the
					// record layout.
					int position = 0;
					
					String code = importLine.substring(position, ++position); //1
					transaction = code;
					// The transaction code maps to a localized label used in all later log
					// messages. Codes 3 and 4 are both handled as a garment delete or rag. Any
					// other code is logged as unknown and the line is skipped.
					if (code.equals("1")) {
						transaction = res.getString("addNewWearerGDTrans");
					} else if (code.equals("5")) {
						transaction = res.getString("changeWearerGDTrans");
					} else if (code.equals("7")) {
						transaction = res.getString("deleteWearerGDTrans");
					} else if (code.equals("2")) {
						transaction = res.getString("transIssueGarment");
					} else if (code.equals("3") || code.equals("4")) {
						transaction = res.getString("transDeleteGarment");
					} else {
						transaction = "";
						writeImportError(log, crtLine, importLine, res.getString("Unknown"), res.getString("Transaction_not"));
						continue;
					}
					
					//15
					errorMsg = res.getString("msgWrongWearer")+" "+importLine.substring(position, position+=15);	
					Long wearerNumber = Long.valueOf(importLine.substring(position-15, position).trim());									
					String wearerName = importLine.substring(position, position+=16).trim();
									
					String prodDep = "";
					// This six-character field is used in two ways. Wearer transactions read it as
					// a department number or description. Issue transactions read it as a legacy
					// or regular product code.
					prodDep = importLine.substring(position, position+=6).trim();
					Long departmentNumber = null;
					String idCode = importLine.substring(position, position+=IDCodeLength).trim();
					//8
					String dateStr = importLine.substring(position, position+=8).trim();
						
					date = getDateFromString(dateStr);
						
					String size = importLine.substring(position, position+=sizeCodeLength).trim();
						
					// The start of the three-character dispenser field is remembered, because the
					// field is only parsed later by the add and change branches.
					int dipenserNrPosition = position; 	
					//3
					importLine.substring(position, position+=3).trim(); 
					 
					//10
					String cardNumber = importLine.substring(position, position+=10).trim();
					//2
					position+=2;
					String sex = importLine.substring(position++, position).trim();
						
					String functionCode = importLine.substring(position, position+=2).trim();
						

					// This skips three size-width fields without reading them, 9 characters by
					// default or 30 for LTS.
					position+=sizeCodeLength*3;
					String gradeType = importLine.substring(position++, position).trim();
					
					// The start of the four-character washings field is remembered. Only the issue
					// branch parses it, so an invalid value here only fails issue lines.
					int noWashings1Position = position;
					importLine.substring(position, position+=4).trim();
					
					//8
					String dateInactive = importLine.substring(position, position+=8).trim();
					inactiveDate = getDateFromString(dateInactive);
					// Add wearer. The wearer number must not already exist for this customer, and
					// the customer's dispenser settings must allow wearer transactions.
					if (code.equals("1")) { 	
						if (customerGarmentDispenser.isImportWearerTrans()==false) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgCreateWearerNotAllowed"));
							continue;
						}
						//check if wearer exists
						newWearerID = -1;
						try {
							newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(), "WEARERNUMBER", wearerNumber);
						} catch (ExhaustedResultSetException erse) {
							newWearerID = -1;
						}
						if (newWearerID != -1) {
							writeImportError(log, crtLine, importLine, transaction,  res.getString("msgWearerExists"));
							continue;
						}
				 		
						
						//check if department exits. if not return error.
						depID = -1;
						boolean isNumeric = ABSUtil.containsJustDigits(prodDep) ;
						boolean isActiveDep=false;
						// A blank or non-numeric department field is looked up by description. If
						// that fails, the customer's first department is used instead, and it is
						// marked so that the inactive check below is skipped for it.
						if (prodDep.trim().equals("") || isNumeric == false) {
							try {
								depID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", customer.getID(), "DESCRIPTION", prodDep);
							} catch (ExhaustedResultSetException erse) {
								depID = -1;
							}
							
							if (depID <= 0) { //if department not exists
								try {
									depID = pdDepartment.getFirstDepartmentOfCustomer(customer.getID(), true); //use first department for customer if default does not exists
									isActiveDep=true;
								} catch (ExhaustedResultSetException erse) {
									depID = -1;
									writeImportError(log, crtLine, importLine, transaction,  res.getString("msgNoDepartmentFoundForCustomer"));
									continue;
								} 
							}
						} else {
							// Columns 32 to 38 are the same department field as prodDep, here read
							// as a department number. A number that does not exist rejects the
							// line instead of falling back.
							errorMsg = res.getString("msgWrongDepartment")+" "+importLine.substring(32, 38);
							departmentNumber = Long.valueOf(importLine.substring(32, 38).trim());
							
							try {
								depID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", customer.getID(), "DEPARTMENTNUMBER", departmentNumber);
							} catch (ExhaustedResultSetException erse) {
								depID = -1;
								writeImportError(log, crtLine, importLine, transaction,  res.getString("msgDepartmentDoesNotExists"));
								continue;
							}
						}
						
						// If an explicitly matched department is inactive, the customer's first
						// department is used instead. The line goes on, with a warning that names
						// the replacement department number.
						if(isActiveDep==false){
							Department depart = new Department(depID);
							pdDepartment.loadInfo(depart);
							
							if (depart.isActive()==false) {
								try {
									depID = pdDepartment.getFirstDepartmentOfCustomer(customer.getID(), true);
								} catch (ExhaustedResultSetException erse) {
									depID = -1;
									writeImportError(log, crtLine, importLine, transaction,  res.getString("msgNoDepartmentFoundForCustomer"));
									continue;
								}
								
								Department depart1 = new Department(depID);
								pdDepartment.loadInfo(depart1);
									
								writeImportError(log, crtLine, importLine, transaction,  res.getString("msgDepartmentInactive")+depart1.getNumber(),true);
							}
						}
						
						errorMsg = res.getString("msgWrongDispenserNumber")+" "+importLine.substring(dipenserNrPosition, dipenserNrPosition+3);
						// The lookup uses only the first character of the dispenser field.
						// errorMsg shows all three characters for context.
						Integer dispNr = Integer.valueOf(importLine.substring(dipenserNrPosition, dipenserNrPosition+1).trim());
							
						gdID = -1;
						try {
							gdID = HelperService.getIDByCode("GARMENTDISPENSER", "GARMENTDISPENSER_ID", "CUSTOMER_ID", customer.getID(), "DISPENSERNUMBER", dispNr);
						} catch (ExhaustedResultSetException erse) {
							gdID = -1;
							writeImportError(log, crtLine, importLine, transaction,  res.getString("msgWrongDispenserNumberForCust"));
							continue;
						}					
						
						wfID = -1;
						// The function code is matched first against the export code and then
						// against the plain code. If neither matches, the wearer is still created
						// without a function and a warning is logged.
						if (functionCode != null && !functionCode.trim().equals("")) {
							try {
								wfID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", customer.getID(), "EXPORTGDCODE", functionCode);
							} catch (ExhaustedResultSetException erse) {
								wfID = -1;
								try {
									wfID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", customer.getID(), "CODE", functionCode);
								} catch (ExhaustedResultSetException ex) {
									wfID =-1;
								}
							}
						}
						if(wfID == -1){
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongWearerFunction"),true);
						}
															
						// The name check comes after all lookups, so an empty name is reported
						// only once the department, dispenser and function have resolved.
						if (wearerName == null || wearerName.trim().equals("")) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongWearerName"));
							continue;
						}
											
								
						Wearer w = new Wearer();
						w.setCustomer(customer);
						w.setFullName(wearerName);
						w.setWearerNumber(wearerNumber);
						// A missing start date defaults to today. A missing end date defaults to
						// the system maximum date, which leaves the wearer active with no end.
						if (date == null) {
							w.setDateActive(new Date(System.currentTimeMillis()));
						} else {
							w.setDateActive(date);
						}
								
						if (inactiveDate == null) {
							w.setDateInactive(ABSUtil.getABSMaxDate());
						} else { 
							w.setDateInactive(inactiveDate);
						}
						w.setDummyForPool(false);
						w.setSex(sex.charAt(0));
						w.setCustomerEmployeeNumber(null);
						w.setEmblemName(null);
						w.setSearchName(wearerName);
						w.setFlag(null);
						w.setFlagStartDate(null);
						// The full, search and first names all get the whole name field, because
						// the record has only one name field.
						w.setFirstName(wearerName);
						w.setCustomerEmployeeNumber(cardNumber);
						
						WearerEmployment we = new WearerEmployment();
						we.setWearer(w);
						// A new wearer always gets employment sequence 1, linked to the resolved
						// dispenser.
						we.setSequenceNumber((short) 1);
						we.setFlag(null);
						we.setDeliveryPoint(null);
						we.setGarmentDispenser(new GarmentDispenser(gdID));
						we.setLocker(null);
								
						dipID = -1;
						DistributionPoint dip = null;
						try {
							// The employment takes the first distribution point of the chosen
							// department. A department without one rejects the line before
							// anything is written.
							dipID = helperService.getFirstID("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", depID);
							dip = new DistributionPoint(dipID);
							pdDistributionPoint.loadInfo(dip);
							pdDepartment.loadInfo(dip.getDepartment());		
						} catch (ExhaustedResultSetException ex) {
							dipID = -1;
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgNoDIPFoundForDepartment"));
							continue;
						}	
								
						we.setDistributionPoint(dip);
						we.setWearerFunction(wfID == -1 ? null : new WearerFunction(wfID));
						we.setDispenseCredit(0);
						we.setFlagStartDate(null);
						we.setCardNumber(cardNumber);
										
						// The wearer is created before the employment that refers to it.
						pdWearer.createInfo(w);						
				 		pdWearerEmployment.createInfo(we);
				 		
				 		addOpOk++;
					} //end of add gd wearer transactions
						
					// Change wearer. The wearer must already exist and have an employment linked
					// to a garment dispenser.
					if (code.equals("5")) {	
						
						
						if (customerGarmentDispenser.isImportWearerTrans()==false) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearerNotAllowed"));
							continue;
						}
						
						newWearerID = -1;
						try {
							newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(), "WEARERNUMBER", wearerNumber);
						} catch (ExhaustedResultSetException erse) {
							newWearerID = -1;
						}
						
						if (newWearerID == -1) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer"));
							continue;
						}
						
						Wearer w = new Wearer(newWearerID);
						pdWearer.loadInfo(w);
						Date dateActiveWearer = w.getDateActive();
						Date dateInactiveWearer = w.getDateInactive();
										
						depID = -1;
						// A blank department field keeps the current distribution point. A
						// department that is not found or is inactive is replaced by the
						// customer's first department, with a warning.
						if (!prodDep.trim().equals("")) {


							boolean isNumeric = ABSUtil.containsJustDigits(prodDep);
							if (isNumeric) {
								errorMsg = res.getString("msgWrongDepartment")+" "+importLine.substring(32, 38);
								departmentNumber = Long.valueOf(importLine.substring(32, 38).trim());
								try {
									depID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", customer.getID(), "DEPARTMENTNUMBER", departmentNumber);
								} catch (ExhaustedResultSetException erse) {
									depID = -1;
								}
							} else {
								try {
									depID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", customer.getID(), "DESCRIPTION", prodDep);
								} catch (ExhaustedResultSetException erse) {
									depID = -1;
								}
							}						
							
							Department depart = null;
							if (depID != -1) {
								depart = new Department(depID);
								pdDepartment.loadInfo(depart);
							}
							
							if (depID == -1 || depart == null || depart.isActive() == false) {
								try {
									depID = pdDepartment.getFirstDepartmentOfCustomer(customer.getID(), true);
								} catch (ExhaustedResultSetException erse) {
									depID = -1;
									writeImportError(log, crtLine, importLine, transaction, res.getString("msgNoDepartmentFoundForCustomer"));
									continue;
								}
								
								if (depID == -1 ) {
									writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer1"));
									continue;
								}
								
								Department depart1 = new Department(depID);
								pdDepartment.loadInfo(depart1);
														
								writeImportError(log, crtLine, importLine, transaction,  res.getString("msgDepartmentInactive")+depart1.getNumber(), true);
							}
						}
						
						errorMsg = res.getString("msgWrongDispenserNumber")+ " "+ importLine.substring(dipenserNrPosition, dipenserNrPosition+3);
						Integer dispNr = Integer.valueOf(importLine.substring(dipenserNrPosition, dipenserNrPosition+1).trim());

						gdID = -1;
						try {
							gdID = HelperService.getIDByCode("GARMENTDISPENSER", "GARMENTDISPENSER_ID", "CUSTOMER_ID", customer.getID(), "DISPENSERNUMBER", dispNr);
						} catch (ExhaustedResultSetException erse) {
							gdID = -1;
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer2"));
							continue;
						}
											
						long weID = -1;
						weID = pdWearerEmployment.getWearerEmploymentIDWithGD(newWearerID);

						if (weID <= 0) {	
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgSPWearer")+" "+res.getString("msgNotWithGD"));
							continue;
						}
								
						//warn if the imported inactive date is before the wearer's current inactive date
						if (inactiveDate != null && ABSUtil.compareSQLDates(inactiveDate, w.getDateInactive()) < 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer3"),true);
						}
								
						//if there is a starting date for wearer to be changed, then set it only if wearer does not have interventory in circ
						boolean dateWarningGiven = false;
						// A start date of today or later is applied only when the wearer has no
						// inventories in circulation. Otherwise a warning is logged.
						if (date != null && ABSUtil.compareSQLDates(date, new Date(System.currentTimeMillis())) >= 0) {
							if (pdWearer.hasWearerInvetoriesInCirc(newWearerID, -1L)) {
								writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer4"),true);
								dateWarningGiven = true;
							} else {
								w.setDateActive(date);
							}
						}
							
						// A start date that differs from the stored one gets its own warning,
						// unless the circulation warning was already given. The next step still
						// applies the date in every case where it differs.
						if (!dateWarningGiven && date != null && ABSUtil.compareSQLDates(date, dateActiveWearer) != 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer5"),true);	
						}

						if (date != null) {
							if (ABSUtil.compareSQLDates(date, dateActiveWearer) != 0) {
								w.setDateActive(date);
							}
						}
								
						w.setFullName(wearerName);
						// As with add, a blank end date is stored as the system maximum date.
						w.setDateInactive(inactiveDate == null ? ABSUtil.getABSMaxDate() : inactiveDate);
						w.setSex(sex.charAt(0));
						w.setSearchName(wearerName);
						w.setCustomerEmployeeNumber(cardNumber);
							
						WearerEmployment we = new WearerEmployment(weID);
						pdWearerEmployment.loadInfo(we);
								
						we.setGarmentDispenser(new GarmentDispenser(gdID));
							
						if (depID != -1) {
							DistributionPoint dp = null;
							try {
								dipID = helperService.getFirstID("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", depID);
								dp = new DistributionPoint(dipID);
								pdDistributionPoint.loadInfo(dp);
								pdDepartment.loadInfo(dp.getDepartment());		
							} catch (ExhaustedResultSetException ex) {
								writeImportError(log, crtLine, importLine, transaction, res.getString("msgNoDIPFoundForDepartment"));
								continue;
							}
									
							we.setDistributionPoint(dp);
						}
							
						wfID = -1;
						if (functionCode != null && !functionCode.trim().equals("")) {
							try {
								wfID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", customer.getID(), "EXPORTGDCODE", functionCode);
							} catch (ExhaustedResultSetException erse) {
								wfID = -1;
								try {
									wfID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID", customer.getID(), "CODE", functionCode);
								} catch (ExhaustedResultSetException ex) {
									wfID =-1;
								}
							}
						}								
						if (wearerName == null || wearerName.trim().equals("")) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongWearerName"));
							continue;
						}	
						we.setWearerFunction(wfID == -1 ? null : new WearerFunction(wfID));
						we.setCardNumber(cardNumber);
						we.setWearer(w);
						pdWearer.storeInfo(w);
						pdWearerEmployment.storeInfo(we);
						
						// When the active or inactive date actually changed, the wearer's
						// inventories are updated from the old and new date ranges.
						if (ABSUtil.compareSQLDates(dateActiveWearer, w.getDateActive()) != 0 || ABSUtil.compareSQLDates(dateInactiveWearer, w.getDateInactive()) != 0) {
							pdWearerInventory.updateInventoriesForGDWearer(w.getID(), w.getDateActive(), w.getDateInactive(), dateActiveWearer, dateInactiveWearer);	
						}
						
				 		
				 		changeOpOk++;
					} //end of change gd wearer transactions
						
					if (code.equals("7")) {
						// Delete wearer. The helper logs its own errors and returns false to skip
						// the line.
						if (deleteWearerForGD(transaction, wearerNumber, customer.getID(), customerGarmentDispenser.isImportWearerTrans(), log, crtLine, importLine, 0) == false) {
							continue;
						}
						deleteOpOk++;
					} //end of delete gd wearer transactions
										
					// Issue garment. Garment transactions must be allowed, an import reason and an
					// ID code length must be set, and a start date must be present, before
					// anything is looked up.
					if (code.equals("2")) {
							
						if (customerGarmentDispenser.isImportGarmTrans()==false) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNotAllowed"));
							continue;
						}
						
						if (customerGarmentDispenser.getImportReasonCode()==null) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNotAllowedNoReason"));
							continue;
						}
						
						if (customerGarmentDispenser.getImportIDCodeLength() <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentIDCodeNotFilled"));
							continue;
						}
						
						if (date == null) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentDate"));
							continue;
						}
						
						
						
						//4
						errorMsg = res.getString("msgWrongNoOfWashings")+" "+importLine.substring(noWashings1Position, noWashings1Position+4);
						// The washings count is parsed only here, so a non-numeric washings field
						// rejects issue lines alone.
						noOfWashings = Integer.parseInt(importLine.substring(noWashings1Position, noWashings1Position+4).trim());
						
						
						newWearerID = -1;
						try {
							newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(), "WEARERNUMBER", wearerNumber);
						} catch (ExhaustedResultSetException erse) {
							newWearerID = -1;
						}
						
						if (newWearerID <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoWearer"));
							continue;
						}
						
						Wearer w = new Wearer(newWearerID);
						pdWearer.loadInfo(w);
						Date dateActiveWearer = w.getDateActive();
						Date dateInactiveWearer = w.getDateInactive();
						
						// Wearers whose end date is already past are rejected. Wearers who start
						// in the future get only a warning when the issue date is before their
						// start.
						if (ABSUtil.compareSQLDates(dateInactiveWearer, new Date(System.currentTimeMillis())) < 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentWearerInactive"));
							continue;	
						}
						
						if (ABSUtil.compareSQLDates(dateActiveWearer, new Date(System.currentTimeMillis())) > 0 && ABSUtil.compareSQLDates(date, dateActiveWearer) < 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentWearerInactive1"),true);
						}
						
						long weID = -1;
						weID = pdWearerEmployment.getWearerEmploymentIDWithGD(newWearerID);

						if (weID <= 0) {	
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoWEWithGD"));
							continue;
						}
						
						// Longer ID codes keep only their rightmost configured number of
						// characters. For example, with length 10, "ABC1234567890" becomes
						// "1234567890".
						if (idCode.length() > customerGarmentDispenser.getImportIDCodeLength()) {
							idCode = idCode.substring(idCode.length() - customerGarmentDispenser.getImportIDCodeLength(), idCode.length());
						}
						
						boolean inRange = false;
						// The range check depends on the ID format. Format 1 compares digit-only
						// codes as strings. Format 2 compares hexadecimal values as longs, and a
						// parse failure counts as not in range. Format 3 compares any characters
						// as strings. String comparison is only correct because the length must be
						// equal first.
						if (idConfig != null && idCode != null && idCode.trim().length() > 0) {
							int format = idConfig.getFormat();
							switch (format) {
								case 1:
									inRange = idConfig.getLength() == idCode.length() && idConfig.getMinimumRange().compareTo(idCode) <= 0 && idConfig.getMaximumRange().compareTo(idCode) >= 0 && ABSUtil.containsJustDigits(idCode) ? true : false;
									break;
								case 2:
									inRange = true;
									if (inRange && !ABSUtil.isHexaNumeric(idCode)) {
										inRange = false;
									}
									
									if (inRange && idConfig.getLength() != idCode.length()) {
										inRange = false;
									}
									
									if (inRange) {
										try {
											long minRangeLong = Long.parseLong(idConfig.getMinimumRange(), 16);
											long maxRangeLong = Long.parseLong(idConfig.getMaximumRange(), 16);
											long idCodeLong = Long.parseLong(idCode, 16);
											inRange = minRangeLong <= idCodeLong && idCodeLong <= maxRangeLong;
										} catch (Exception e) {
											ExceptionHandlerServer.handleWithLogOnly(e, "");
											inRange = false;
										}
									}
									break;
								case 3:
									inRange = idConfig.getLength() == idCode.length() && idConfig.getMinimumRange().compareTo(idCode) <= 0 && idConfig.getMaximumRange().compareTo(idCode) >= 0;
									break;
							}
						}
						
						if (inRange) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNotInRange"));
							continue;
						}
						
						uniqueItemID = -1;
						// The code is looked up as a primary or secondary ID, depending on the
						// export setting. If an item already exists, the line is always rejected:
						// as a pool item, as already owned by this wearer, or with the owning
						// customer, wearer, product and status.
						uniqueItemID = pdUniqueItem.getUniqueItemID(idCode, false, false, !isExportSecondary, isExportSecondary);
						
						UniqueItem uniqueItem = null;
						if (uniqueItemID > 0) {
							if (pdUniqueItem.uniqueItemNonPoolExists(uniqueItemID)) {
								uniqueItem = new UniqueItemNonPool(uniqueItemID);
								pdUniqueItemNonPool.loadInfo((UniqueItemNonPool) uniqueItem);
								pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
							} else {
								errorMsg = res.getString("msgUniqueitem")+" "+(isExportSecondary ? res.getString("msgSecondary") : res.getString("msgPrimary"))+" "+idCode+" "+res.getString("msgNonPoolItem");
								writeImportError(log, crtLine, importLine, transaction, errorMsg);
								continue;
							}
							
							long wNr =  ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getWearerNumber();
							long cNr =  ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getCustomer().getNumber();
							if (wNr == wearerNumber.longValue() && cNr == customer.getNumber()) {
								writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentSameWearer"));
								continue;
							} else {
								pdUniqueItem.loadInfo(uniqueItem);

								if (uniqueItem.getStatus() != null) {
									pdStatus.loadInfo(uniqueItem.getStatus());
								}

								
								errorMsg = res.getString("msgIssueGarmentAnotherWearer")+" "+cNr+
											res.getString("msgIssueGarmentAnotherWearer1")+" "+wNr+
											(uniqueItem.getProduct() == null ? "" : res.getString("msgIssueGarmentAnotherWearer2")+" "+uniqueItem.getProduct().getCode())+
											(uniqueItem.getStatus() == null ? "" :  res.getString("msgIssueGarmentAnotherWearer3")+" "+(uniqueItem.getStatus().getDescription(processPlant.getLanguage()) != null ?  uniqueItem.getStatus().getDescription(processPlant.getLanguage()).getDescription() : ""));
								writeImportError(log, crtLine, importLine, transaction, errorMsg);
								continue;
							}					
						}
						
						prodID = -1;
						try {
							// The product field is tried first as a legacy product code and then
							// as a product code. It must resolve to an active product whose
							// merchandise type is 2.
							prodID = HelperService.getIDByCode("PRODUCT", "LEGACYPRODUCTCODE", "PRODUCT_ID", prodDep);
						} catch (ExhaustedResultSetException erse) {
							prodID = -1;
						}
						//if not found, check if was sent product code
						if (prodID == -1) {
							try {
								prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", prodDep);
							} catch (ExhaustedResultSetException erse) {
								prodID = -1;
							}	
						}
								
						if (prodID == -1 || prodDep.trim().equals("")) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoProduct"));
							continue;
						}
						
						Product product = new Product(prodID);
						pdProduct.loadInfo(product);
						
						if (!product.isActive()) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentProductNotActive"));
							continue;
						}
						
						if (product.getTypeOfMerchandise() != 2) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentProductNotGarment"));
							continue;
						}
						
						sizeID = -1;
						try {
							// The size is tried as a legacy size code and then as a size code.
							// That product and size pair must exist, and a customer product list
							// entry must be valid on the issue date.
							sizeID = HelperService.getIDByCode("SIZEDEFINITION", "LEGACYSIZECODE", "SIZEDEFINITION_ID", size);
						} catch (ExhaustedResultSetException erse) {
							sizeID = -1;
						}	
						if (sizeID == -1) {
							try {
								sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", size);
							} catch (ExhaustedResultSetException erse) {
								sizeID = -1;
							}	
						}
						
						if (sizeID == -1 || size.trim().equals("")) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoSize"));
							continue;
						}
						
						prodSizeSeq = -1;
						try {
							prodSizeSeq = HelperService.getIDByCode("PRODUCTSIZE", "SEQUENCENUMBER", "PRODUCT_ID", prodID, "SIZEDEFINITION_ID", sizeID);
						} catch (ExhaustedResultSetException erse) {
							prodSizeSeq = -1;
						}	
						
						if (prodSizeSeq == -1) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoProductSize"));
							continue;
						}
						
						ProductListPerCustomer plpc = null;
						plpc = pdProductListPerCustomer.getProductListPerCustomer(date, customer.getID(), prodID, sizeID, -1L);
						
						if (plpc == null) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoPLPC"));
							continue;
						}

						SizeDefinition sizeDefinition = new SizeDefinition(sizeID);
						pdSizeDefinition.loadInfo(sizeDefinition);
						
						WearerEmployment we = new WearerEmployment(weID);
						pdWearerEmployment.loadInfo(we);
						
						long wiID = -1;
						WearerInventory wi = new WearerInventory();
						try {
							// An existing inventory row for this product, size and employment is
							// reused. If there is none, one is created with a maximum of one
							// garment and a dispense credit of one. If that create fails, the line
							// is rolled back.
							wiID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", "PRODUCT_ID", prodID, "SIZEDEFINITION_ID", sizeID, "WEAREREMPLOYMENT_ID", weID);
						} catch (ExhaustedResultSetException erse) {

							wi = new WearerInventory();
							wi.setProduct(product);
							wi.setSizeDefinition(new SizeDefinition(sizeID));
							wi.setFinishingMethod(plpc.getFinishingMethod());
							wi.setWearerEmployment(new WearerEmployment(weID));
							wi.setEmblemTemplate(plpc.getEmblemTemplate());
							wi.setSpecialGrade(null);
							wi.setMaxFreeOfCharge(0);
							wi.setChangesPerWeek(1);
							wi.setCircInventory(0);
							wi.setFreeOfChargerQty(0);
							wi.setMaxInventory(1);
							wi.setDateActive(date);
							wi.setDateInActive(dateInactiveWearer);
							wi.setSwingSuitStatus((short) 0);
							wi.setSeason(null);
							wi.setReturnedQty(0);
							wi.setQtyToBeReturnedReplacement(0);
							wi.setQtyToBeReturnedDecreaseMax(0);
							wi.setTemporaryRentStopStartDate(null);
							wi.setTemporaryRentStopEndDate(null);
							wi.setRemark(null);
							wi.setDispenseCredit(1);
							wi.setPersonalizedGarment(true);
							
							try {
								wiID = pdWearerInventory.createInfo(wi);
							} catch (Exception ex) {
								errorMsg = res.getString("msgIssueGarmentNoWearerInventory")+" "+wearerNumber+"/"+we.getSequenceNumber()+"/"+product.getCode()+"/"+sizeDefinition.getCode();
								writeImportError(log, crtLine, importLine, transaction, errorMsg);
								Transaction.rollback();
								continue;
							}
						}
						
						wi.setID(wiID);
						pdWearerInventory.loadInfo(wi);
						
						qgID = -1;
						// Grade "N" selects the conversion grade for true, and any other value
						// selects the one for false. Without a grade the issue cannot go ahead.
						if (gradeType != null && gradeType.equals("N")) {
							qgID = pdQualityGrade.getQualityGradeForConversion(true);
						} else {
							qgID = pdQualityGrade.getQualityGradeForConversion(false);
						}
						
						if (qgID <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoQualityGrade"));
							continue;
						}
						
						try {
							errorMsg = "Fail to issue";
							// The same quality grade id is passed twice, and the wearer's end date
							// is used as the item's end date. A failure rolls back the line,
							// including any inventory created just above.
							scanService.issueNonPoolItemDirect(noOfWashings, null, -1L, wiID, customer.getDefaultBU().getID(), true, customerGarmentDispenser.getImportReasonCode().getID(), qgID, qgID, 0, null, dateInactiveWearer, null, false, false, true, true, idCode, 1, null, null, -1L, -1L, false, 0.0, false, null, null, null, null, null, false, null, we.getID(), customer.getID(), plpc.getID(), null, -1L, null, true);
							issueOpOk++;
						} catch (ServerArchipelException ex) {
							writeImportError(log, crtLine, importLine, transaction, ex.getMessage());
							Transaction.rollback();
							continue;
						}
					}
						
					// Delete or rag garment. The item must exist as a non-pool item of this
					// customer and wearer, and its status must be type UI with code 20.
					if (code.equals("3") || code.equals("4")) {
						
						if (customerGarmentDispenser.isImportGarmTrans()==false) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteGarmentNotAllowed"));
							continue;
						}
							
						if (customerGarmentDispenser.getImportIDCodeLength() <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentIDCodeNotFilled"));
							continue;
						}
							
						
						if (idCode.length() > customerGarmentDispenser.getImportIDCodeLength()) {
							idCode = idCode.substring(idCode.length() - customerGarmentDispenser.getImportIDCodeLength(), idCode.length());
						}
						
						uniqueItemID = -1;
						uniqueItemID = pdUniqueItem.getUniqueItemID(idCode, false, false, !isExportSecondary, isExportSecondary);
						
						if (uniqueItemID <= 0) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteGarmentIDCodeDoesNotExists"));
							continue;
						}
						
						UniqueItem uniqueItem = null;
						
						if (!pdUniqueItem.uniqueItemNonPoolExists(uniqueItemID)) {
							errorMsg = res.getString("msgUniqueitem")+" "+(isExportSecondary ? res.getString("msgSecondary") : res.getString("msgPrimary"))+" "+idCode+" "+res.getString("msgNonPoolItem");
							writeImportError(log, crtLine, importLine, transaction, errorMsg);
							continue;
						}
						
						uniqueItem = new UniqueItemNonPool(uniqueItemID);
						try {
							pdUniqueItemNonPool.loadInfo((UniqueItemNonPool) uniqueItem);
							pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
						} catch (Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
							writeImportError(log, crtLine, importLine, transaction, ex.getMessage());
							continue;
						}
						
						long wNr =  ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getWearerNumber();
						long cNr =  ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getCustomer().getNumber();
						
						if (cNr != customer.getNumber()) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteGarmentAnotherWearer2"));
							continue;
						}
						
						if (wNr != wearerNumber.longValue()) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteGarmentAnotherWearer"));
							continue;
						}
						
						pdUniqueItem.loadInfo(uniqueItem);
						if (uniqueItem.getStatus() != null) {
							pdStatus.loadInfo(uniqueItem.getStatus());
						}
						
						if (uniqueItem.getStatus() == null || !uniqueItem.getStatus().getStatusType().equals("UI") || !uniqueItem.getStatus().getCode().equals("20")) {
							writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteGarmentNotInCirc"));
							continue;
						}
						
						uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
						pdUniqueItemFixedInfo.loadInfo(uniqueItem.getUniqueItemFixedInfo());
						
						// The customer and currency are loaded only for items without lease weeks,
						// before they are ragged with the configured rag and reason codes.
						if (uniqueItem.getLeaseWeeks() == null && uniqueItem.getCustomer() != null) {
							pdCustomer.loadInfo(uniqueItem.getCustomer());
							pdCurrency.loadInfo(uniqueItem.getCustomer().getCurrency());
						}
						
						try {
							scanProcedures.ragUniqueItem(false, uniqueItem, uniqueItem.getSizeDefinition(), 0.0, 0.0, 0, customerGarmentDispenser.getImportRagReason(), null, null, customerGarmentDispenser.getImportReasonCode());
							ragOpOk++;
						} catch (Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
							writeImportError(log, crtLine, importLine, transaction, ex.getMessage());
							Transaction.rollback();
							continue;
						}
					}
					
					// Only lines that reach this point are counted and committed. Every rejected
					// line skips this step through continue.
					noOfImportedLines++;
					Transaction.commit();
						
				}
			} catch (IOException | ServerArchipelException e) {
				writeImportError(log, crtLine, importLine, transaction, res.getString("msgLineFormat"));
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				Transaction.rollback();
			}
		}catch (FileNotFoundException e) {
			
			errorMsg = res.getString("msgImportFile")+" "+path+" "+res.getString("msgnot_found_1");
			log.addMessageLinePlusNewLine(errorMsg, 3);
			return null;
		} catch (ServerArchipelException ex){
			errorMsg = res.getString("msgFailReadImportFile")+" "+path;
			log.addMessageLinePlusNewLine(errorMsg, 3);
			return null;
		} catch(Exception exx) {
			ExceptionHandlerServer.handleWithLogOnly(exx, "");
			return null;
		}finally{
			
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (IOException ioe) ///close the file
			{
				ExceptionHandlerServer.handle(ioe);
			}

		
		}
		
		// The two header lines are taken out of the line counts. For example, 12 lines with 7
		// imported give 3 rejected and 10 read.
		ArrayList pairSuccessError = new ArrayList();
		pairSuccessError.add(Integer.valueOf(noOfImportedLines));
		pairSuccessError.add(Integer.valueOf(crtLine - noOfImportedLines - 2));
		pairSuccessError.add(Integer.valueOf(crtLine - 2));
		pairSuccessError.add(Integer.valueOf(addOpOk));
		pairSuccessError.add(Integer.valueOf(changeOpOk));
		pairSuccessError.add(Integer.valueOf(deleteOpOk));
		pairSuccessError.add(Integer.valueOf(issueOpOk));
		pairSuccessError.add(Integer.valueOf(ragOpOk));
		return pairSuccessError;
	}

    /**
     * Imports one semicolon-separated garment dispenser file, one transaction per line. The first
     * field is the transaction code: 30 add wearer, 31 delete wearer, 32 change wearer, 50 issue a
     * garment, and 100, 110, 111 and 120 record a garment stay change with a scan. The result list
     * always has seven Integers in this order: lines imported, lines not imported, lines read,
     * then successful adds, changes, deletes and issues. The method returns null when the file is
     * missing, cannot be read, or an exception other than ServerArchipelException escapes the line
     * loop.
     */
    private ArrayList importGDInformationForABSStandardInterface(ScheduledProcessLogFile log, String path,
                    Customer customer, CustomerGarmentDispenser customerGarmentDispenser, boolean isExportSecondary,
                    UniqueIdConfiguration idConfig) throws ServerArchipelException {
        BufferedReader bufferedReader = null;
        String[] importline;
        String importLine = null;
        Date dateWearer, dateWearerTemp;
        WearerEmployment we;
        String firstName, sex, wearerNo, wearerName, prodDep, size, coglog, dateString, cardNumber, processingCode, gradeType, creditData;
        String unit = null;
        String noOfW, transactionNumber, code, transaction;
        ArrayList uiFlags;
        long prodID, sizeID, depID;
        int addOpOk = 0, changeOpOk = 0, deleteOpOk = 0, issueOpOk = 0, ragOpOk = 0;
        int noOfImportedLines = 0;
        long custID, weID, wiID, prodSizeSeq, qgID, uniqueItemID, gdID, wfID;
        long wearerNumber = -1, departmentNumber = -1, newWearerID, dipID;
        boolean isNumeric, found, isActiveDep, dateWarningGiven;
        DistributionPoint dp, dip;
        char sexValue;
        long garmentType;
        Product product;
        SizeDefinition sizeDefinition;
        int noOfWashings;
        Wearer w;
        ProductListPerCustomer plpc;

        String idCode, secondaryID, functionCode, productCode, flagCode;
        String errorMsg = "";
        Date date;
        Date dateActiveWearer, dateInactiveWearer;
        WearerInventory wi;
        ArrayList inventories;
        UniqueItem uniqueItem;
        UniqueItemNonPool uniqueItemNonPool;

        // Counts every line read, including lines that are rejected. It is the line number passed
        // to writeImportError and the total in the result.
        int crtLine = 0;

        ArrayList pairSuccessError = null;

        // This outer try reports file-level failures. An ArrayIndexOutOfBoundsException from a
        // short line, or a NumberFormatException from a non-numeric field, is not a
        // ServerArchipelException. It passes the inner catch, lands in the generic catch below,
        // and ends the import with null. Lines already committed stay committed.
        try {
            File file = new File(path);
            FileInputStream readingfile = new FileInputStream(file);
            Charset asciiCharset = getAsciiCharset();
            bufferedReader = new BufferedReader(new InputStreamReader(readingfile, asciiCharset));
            transaction = "";
            // A ServerArchipelException that is not caught inside a transaction block ends the
            // loop. The remaining lines are not read, the open transaction is rolled back, and the
            // counters so far are still returned.
            try {
                while ((importLine = bufferedReader.readLine()) != null) {
                    crtLine++;
                    int position = 0;
                    // With limit 0, trailing empty fields are dropped. A line whose optional last
                    // fields are empty therefore has fewer entries than the layout expects, and
                    // reading them with importline[i++] throws.
                    importline = importLine.split(";", 0);

                    code = importline[position];
                    // The raw code stays here until it is replaced by its localized description,
                    // which labels the line in error messages.
                    transaction = code;
                    if (code.equals("30")) {
                        transaction = res.getString("addNewWearerGDTrans");
                    } else if (code.equals("31")) {
                        transaction = res.getString("deleteWearerGDTrans");
                    } else if (code.equals("32")) {
                        transaction = res.getString("changeWearerGDTrans");
                    } else if (code.equals("50")) {
                        transaction = res.getString("transIssueGarment");
                    } else if (code.equals("100")) {
                        transaction = res.getString("transGarmLoadInDispenser");
                    } else if (code.equals("110")) {
                        transaction = res.getString("transGarmIssuedToWearer");
                    } else if (code.equals("111")) {
                        transaction = res.getString("transGarmUnloadedByDispenser");
                    } else if (code.equals("120")) {
                        transaction = res.getString("transGarmSoilScanKIA");
                    } else {
                        // An unknown code is logged and the line is skipped before any field
                        // beyond the first is read.
                        transaction = "";
                        writeImportError(log, crtLine, importLine, res.getString("Unknown"), res.getString("Transaction_not"));
                        continue;
                    }

                    // Add-wearer layout after the code: transaction number, a numeric field that
                    // is checked but not used, wearer number, name, dispenser code, sex, garment
                    // type, card number, first name, department, processing code, date active,
                    // date inactive, credit data, function code.
                    if (code.equals("30")) {
                        int i = 1;
                        transactionNumber = importline[i++];
                        // Parsed only so that a non-numeric value fails the line. The value is
                        // discarded.
                        Long.parseLong(importline[i++]);
                        wearerNumber = Long.parseLong(importline[i++]);
                        wearerName = importline[i++];
                        unit = importline[i++];
                        sex = importline[i++];
                        garmentType = Long.parseLong(importline[i++]);
                        cardNumber = importline[i++];
                        firstName = importline[i++];

                        prodDep = importline[i++];
                        departmentNumber = -1;
                        // Sets the department text to empty when absent, so the trim and digit
                        // checks below need no null test.
                        if (prodDep == null) {
                            prodDep = "";
                        }

                        processingCode = importline[i++];

                        // date active of Wearer
                        dateWearer = new Date(System.currentTimeMillis());
                        if ((importline[i] == null) || (importline[i].trim().equals(""))) {
                            i++;
                        } else {
                            dateString = importline[i++];
                            String[] dateSplit = dateString.split("-", 0);
                            // Date fields come as three parts joined by "-", and are reordered to
                            // first, third, second before parsing as eight characters. For example
                            // "AAAA-BB-CC" becomes "AAAACCBB". A field without two dashes throws
                            // here.
                            dateString = dateSplit[0] + dateSplit[2] + dateSplit[1];
                            dateWearer = getDateFromString(dateString, 8);
                        }

                        // date inactive of Wearer
                        dateWearerTemp = ABSUtil.getABSMaxDate();
                        if ((importline[i] == null) || (importline[i].trim().equals(""))) {
                            i++;
                        } else {
                            dateString = importline[i++];
                            String[] dateSplit = dateString.split("-", 0);
                            dateString = dateSplit[0] + dateSplit[2] + dateSplit[1];
                            dateWearerTemp = getDateFromString(dateString, 8);
                        }

                        creditData = importline[i++];
                        functionCode = importline[i++];

                        // if no import wearer transactions allowed
                        if (!customerGarmentDispenser.isImportWearerTrans()) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgCreateWearerNotAllowed"));
                            continue;
                        }

                        // check if the wearerNumber exists for the customer
                        newWearerID = -1;
                        try {
                            newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(),
                                            "WEARERNUMBER", wearerNumber);
                        } catch (ExhaustedResultSetException erse) {
                            newWearerID = -1;
                        }
                        if (newWearerID != -1) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgWearerExists"));
                            continue;
                        }

                        // check department
                        depID = -1;
                        isNumeric = ABSUtil.containsJustDigits(prodDep);
                        isActiveDep = false;
                        if (!prodDep.trim().equals("") && isNumeric) {
                            departmentNumber = Long.parseLong(prodDep);
                            try {
                                depID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", customer.getID(),
                                                "DEPARTMENTNUMBER", departmentNumber);
                            } catch (ExhaustedResultSetException erse) {
                                depID = -1;
                                writeImportError(log, crtLine, importLine, transaction,
                                                res.getString("msgDepartmentDoesNotExists"));
                                continue;
                            }

                        } else {
                            try {
                                depID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID", customer.getID(),
                                                "DESCRIPTION", prodDep);
                            } catch (ExhaustedResultSetException erse) {
                                depID = -1;
                            }

                            if (depID <= 0) {
                                try {
                                    // get first department of customer
                                    depID = pdDepartment.getFirstDepartmentOfCustomer(customer.getID(), true);
                                    isActiveDep = true;
                                } catch (ExhaustedResultSetException erse) {
                                    depID = -1;
                                    writeImportError(log, crtLine, importLine, transaction,
                                                    res.getString("msgNoDepartmentFoundForCustomer"));
                                    continue;

                                }
                            }
                        }
                        // An explicitly matched department that is inactive is replaced by the
                        // customer's first department. Only a warning is written, so the line
                        // still imports.
                        if (!isActiveDep) {
                            Department depart = new Department(depID);
                            pdDepartment.loadInfo(depart);
                            if (!depart.isActive()) { // inactive department
                                try {
                                    // get first department of customer
                                    depID = pdDepartment.getFirstDepartmentOfCustomer(customer.getID(), true);
                                } catch (ExhaustedResultSetException erse) {
                                    depID = -1;
                                    writeImportError(log, crtLine, importLine, transaction,
                                                    res.getString("msgNoDepartmentFoundForCustomer"));
                                    continue;
                                }
                                Department depart2 = new Department(depID);
                                pdDepartment.loadInfo(depart2);
                                writeImportError(log, crtLine, importLine, transaction, res.getString("msgDepartmentInactive")
                                                + depart2.getNumber(), true);
                            }
                        }

                        // get the garment dispenser by its code
                        gdID = -1;
                        // The add transaction finds the dispenser by its CODE column; the change
                        // transaction uses DISPENSERNUMBER. Long.valueOf throws on a non-numeric
                        // dispenser field.
                        try {
                            gdID = HelperService.getIDByCode("GARMENTDISPENSER", "GARMENTDISPENSER_ID", "CUSTOMER_ID",
                                            customer.getID(), "CODE", Long.valueOf(unit));
                        } catch (ExhaustedResultSetException e) {
                            gdID = -1;
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgWrongDispenserNumberForCust"));
                            continue;
                        }

                        // determine wearer function by code
                        wfID = -1;
                        if (functionCode != null && !functionCode.trim().equals(""))
                            try {
                                wfID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID",
                                                customer.getID(), "EXPORTGDCODE", functionCode);
                            } catch (ExhaustedResultSetException e) {
                                wfID = -1;
                                try {
                                    wfID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID",
                                                    customer.getID(), "CODE", functionCode);
                                } catch (ExhaustedResultSetException ex) {
                                    wfID = -1;
                                }
                            }
                        if (wfID == -1) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongWearerFunction"),
                                            true); // just warning
                        }
                        // The name is checked after all lookups, so a line with several problems
                        // reports the earlier one.
                        if (wearerName == null || wearerName.trim().equals("")) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongWearerName"));
                            continue;
                        }
                        // begin inserting

                        // first add the new Wearer
                        w = new Wearer();
                        w.setFullName(wearerName);
                        w.setWearerNumber(wearerNumber);
                        w.setCustomer(customer);
                        w.setRemark(null);
                        w.setDateInactive(dateWearerTemp);
                        w.setDateActive(dateWearer);
                        w.setDummyForPool(garmentType == 1);
                        // Sex "1" maps to 'F'; any other value, including blank, maps to 'M'.
                        sexValue = sex.equals("1") ? 'F' : 'M';
                        w.setSex(sexValue);
                        w.setCustomerEmployeeNumber(null);
                        w.setEmblemName(null);
                        w.setSearchName(wearerName);
                        w.setFlag(null);
                        w.setFlagStartDate(null);
                        // The first name is set from the full-name field; the parsed firstName
                        // value is not used.
                        w.setFirstName(wearerName);
                        w.setDateActive(dateWearer);
                        w.setDateInactive(dateWearerTemp);

                        // now define the Wearer Employment
                        we = new WearerEmployment();
                        we.setWearer(w);
                        // A new wearer always gets exactly one employment, with sequence 1, linked
                        // to the dispenser resolved above.
                        we.setSequenceNumber((short) 1);
                        we.setFlag(null);
                        we.setDeliveryPoint(null);
                        we.setGarmentDispenser(new GarmentDispenser(gdID));
                        we.setLocker(null);
                        // we define a distribution point for the wearerEmployment
                        dipID = -1;
                        dip = null;
                        try {
                            dipID = helperService.getFirstID("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID",
                                            Long.valueOf(depID));
                            dip = new DistributionPoint(dipID);
                            pdDistributionPoint.loadInfo(dip);
                            pdDepartment.loadInfo(dip.getDepartment());
                        } catch (ExhaustedResultSetException ex) {
                            dipID = -1;
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgNoDIPFoundForDepartment"));
                            continue;
                        }

                        we.setDistributionPoint(dip);
                        we.setWearerFunction(wfID == -1 ? null : new WearerFunction(wfID));
                        we.setDispenseCredit(0);
                        we.setFlagStartDate(null);
                        we.setCardNumber(cardNumber);

                        // and finally we insert both values in the database.
                        pdWearer.createInfo(w);
                        pdWearerEmployment.createInfo(we);
                        addOpOk++;
                    } // end 30 operation

                    // Delete-wearer layout after the code: transaction number, a numeric field
                    // that is checked only, wearer number.
                    if (code.equals("31")) {
                        int i = 1;
                        transactionNumber = importline[i++];
                        Long.parseLong(importline[i++]);
                        wearerNumber = Long.parseLong(importline[i++]);

                        // if no import wearer transactions allowed
                        if (!customerGarmentDispenser.isImportWearerTrans()) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearerNotAllowed"));
                            continue;
                        }

                        // check if the wearerNumber exists for the customer
                        newWearerID = -1;
                        try {
                            newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(),
                                            "WEARERNUMBER", wearerNumber);
                        } catch (ExhaustedResultSetException erse) {
                            newWearerID = -1;
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer"));
                            continue;
                        }

                        // get the wearer employment with a garment dispenser
                        weID = -1;
                        weID = pdWearerEmployment.getWearerEmploymentIDWithGD(newWearerID);
                        if (weID <= 0) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer1"));
                            continue;
                        }
                        // find out whether the wearer has garments in circulation
                        // 1. Check if there is a wearerInventory with that wearer and
                        // has garments in circulation
                        if (pdWearer.hasWearerInvetoriesInCirc(newWearerID, weID)) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer2"));
                            continue;
                        }
                        // 2. That wearer does not have wearerInventories with
                        // outstandingGarmentTransactions
                        inventories = null;
                        inventories = pdWearerInventory.getInfoWearerInventory(weID);
                        // searching outstanding
                        if (inventories != null && inventories.size() > 0) {
                            Iterator it = inventories.iterator();
                            found = false;
                            while (it.hasNext() && !found) {
                                wi = (WearerInventory) it.next();
                                found = wearerHasOutstandingWorkorders(weID, wi);
                            }
                            if (found) {
                                writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer3"));
                                continue;
                            }
                        }

                        // A failing delete rolls back its partial changes before moving to the
                        // next line.
                        try {
                            garmentService.deleteWearerEmploymentAndWearer(weID, true);
                        } catch (ServerArchipelException ex) {
                            writeImportError(log, crtLine, importLine, transaction, ex.getMessage());
                            Transaction.rollback();
                            continue;
                        }

                        // check if we do not have anymore WE on that wearer
                        if (pdWearerEmployment.getNumberOfEmployments(newWearerID) != 0) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgDeleteWearer4"), true);
                            // just warning
                        }

                        deleteOpOk++;
                    } // end 31 operation

                    // The change-wearer layout matches the add layout, except that a blank card
                    // number is kept as null instead of an empty string.
                    if (code.equals("32")) {
                        int i = 1;
                        transactionNumber = importline[i++];
                        Long.parseLong(importline[i++]);
                        wearerNumber = Long.parseLong(importline[i++]);
                        wearerName = importline[i++];
                        unit = importline[i++];
                        sex = importline[i++];
                        garmentType = Long.parseLong(importline[i++]);
                        cardNumber = null;
                        if ((importline[i] == null) || (importline[i].trim().equals(""))) {
                            i++;
                        } else {
                            cardNumber = importline[i++];
                        }
                        firstName = importline[i++];

                        prodDep = importline[i++];
                        departmentNumber = -1;
                        if (prodDep == null) {
                            prodDep = "";
                        }

                        processingCode = importline[i++];

                        // date active of Wearer
                        dateWearer = new Date(System.currentTimeMillis());
                        if ((importline[i] == null) || (importline[i].trim().equals(""))) {
                            i++;
                        } else {
                            dateString = importline[i++];
                            String[] dateSplit = dateString.split("-", 0);
                            dateString = dateSplit[0] + dateSplit[2] + dateSplit[1];
                            dateWearer = getDateFromString(dateString, 8);
                        }

                        // date inactive of Wearer
                        dateWearerTemp = ABSUtil.getABSMaxDate();
                        if ((importline[i] == null) || (importline[i].trim().equals(""))) {
                            i++;
                        } else {
                            dateString = importline[i++];
                            String[] dateSplit = dateString.split("-", 0);
                            dateString = dateSplit[0] + dateSplit[2] + dateSplit[1];
                            dateWearerTemp = getDateFromString(dateString, 8);
                        }

                        creditData = importline[i++];
                        functionCode = importline[i++];

                        // if no import wearer transactions allowed
                        if (!customerGarmentDispenser.isImportWearerTrans()) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearerNotAllowed"));
                            continue;
                        }

                        // get the wearer
                        newWearerID = -1;
                        try {
                            newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(),
                                            "WEARERNUMBER", wearerNumber);
                        } catch (ExhaustedResultSetException erse) {
                            newWearerID = -1;
                        }
                        if (newWearerID == -1) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer"));
                            continue;
                        }
                        w = new Wearer(newWearerID);
                        pdWearer.loadInfo(w);
                        // The stored dates are kept before any change, so that inventories can be
                        // updated at the end if either date moved.
                        dateActiveWearer = w.getDateActive();
                        dateInactiveWearer = w.getDateInactive();

                        // check department, if not set will leave unchanged
                        depID = -1;
                        if (!prodDep.trim().equals("")) {
                            isNumeric = ABSUtil.containsJustDigits(prodDep);
                            if (isNumeric) {
                                errorMsg = res.getString("msgWrongDepartment") + " " + importLine.substring(32, 38);
                                departmentNumber = Long.parseLong(prodDep);
                                try {
                                    depID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID",
                                                    customer.getID(), "DEPARTMENTNUMBER", departmentNumber);
                                } catch (ExhaustedResultSetException erse) {
                                    depID = -1;
                                }
                            } else {
                                try {
                                    depID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID",
                                                    customer.getID(), "DESCRIPTION", prodDep);
                                } catch (ExhaustedResultSetException erse) {
                                    depID = -1;
                                }
                            }
                            Department depart = null;
                            if (depID != -1) {
                                depart = new Department(depID);
                                pdDepartment.loadInfo(depart);
                            }
                            if ((depID == -1) || (depart == null) || (!depart.isActive())) { // inactive
                                // department
                                try {
                                    // get first department of customer
                                    depID = pdDepartment.getFirstDepartmentOfCustomer(customer.getID(), true);
                                } catch (ExhaustedResultSetException erse) {
                                    depID = -1;
                                    writeImportError(log, crtLine, importLine, transaction,
                                                    res.getString("msgNoDepartmentFoundForCustomer"));
                                    continue;
                                }
                                if (depID == -1) {
                                    writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer1"));
                                    continue;
                                }
                                Department depart2 = new Department(depID);
                                pdDepartment.loadInfo(depart2);
                                writeImportError(log, crtLine, importLine, transaction,
                                                res.getString("msgDepartmentInactive") + depart2.getNumber(), true);
                            }
                        }

                        // get the garment dispenser by its dispenser number
                        gdID = -1;
                        try {
                            gdID = HelperService.getIDByCode("GARMENTDISPENSER", "GARMENTDISPENSER_ID", "CUSTOMER_ID",
                                            customer.getID(), "DISPENSERNUMBER", Long.valueOf(unit));
                        } catch (ExhaustedResultSetException e) {
                            gdID = -1;
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer2"));
                            continue;
                        }

                        // find the wearer employment with a garment dispenser
                        weID = -1;
                        weID = pdWearerEmployment.getWearerEmploymentIDWithGD(newWearerID);
                        if (weID <= 0) {
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgSPWearer") + " " + res.getString("msgNotWithGD"));
                            continue;
                        }
                        // warn if the new end date is before the existing inactive date
                        if (dateWearerTemp != null
                                        && (ABSUtil.compareSQLDates(dateWearerTemp, w.getDateInactive()) < 0)) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer3"), true);
                        }
                        dateWarningGiven = false;
                        // A date active of today or later is applied unless the wearer has
                        // garments in circulation. In that case a warning is written and the next
                        // check is suppressed.
                        if ((dateWearer != null)
                                        && (ABSUtil.compareSQLDates(dateWearer, new Date(System.currentTimeMillis())) >= 0)) {
                            // do not change the active date while the wearer has garments in circulation
                            if (pdWearer.hasWearerInvetoriesInCirc(newWearerID, -1)) {
                                writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer4"),
                                                true); // warning
                                dateWarningGiven = true;
                            } else {
                                w.setDateActive(dateWearer);
                            }
                        }
                        // Any other difference from the stored date active gives a warning, but
                        // the date is still applied by the following statement.
                        if (!dateWarningGiven && (dateWearer != null)
                                        && (ABSUtil.compareSQLDates(dateWearer, dateActiveWearer) != 0)) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgChangeWearer5"), true);
                        }
                        if ((dateWearer != null) && (ABSUtil.compareSQLDates(dateWearer, dateActiveWearer) != 0)) {
                            w.setDateActive(dateWearer);
                        }
                        w.setFullName(wearerName);
                        w.setDateInactive((dateWearerTemp == null) ? ABSUtil.getABSMaxDate() : dateWearerTemp);

                        sexValue = sex.equals("1") ? 'F' : 'M';
                        w.setSex(sexValue);
                        w.setDummyForPool(garmentType == 1);
                        w.setSearchName(wearerName);
                        // On change, the card number also goes to the customer employee number. On
                        // add, that field is set to null.
                        w.setCustomerEmployeeNumber(cardNumber);
                        // update WearerEmployment
                        we = new WearerEmployment(weID);
                        pdWearerEmployment.loadInfo(we);

                        we.setGarmentDispenser(new GarmentDispenser(gdID));

                        // The distribution point changes only when a department was resolved
                        // above.
                        if (depID != -1) {
                            // can change Distribution Point
                            dp = null;
                            try {
                                dipID = helperService.getFirstID("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID",
                                                Long.valueOf(depID));
                                dp = new DistributionPoint(dipID);
                                pdDistributionPoint.loadInfo(dp);
                                pdDepartment.loadInfo(dp.getDepartment());
                            } catch (ExhaustedResultSetException ex) {
                                writeImportError(log, crtLine, importLine, transaction,
                                                res.getString("msgNoDIPFoundForDepartment"));
                                continue;
                            }
                            we.setDistributionPoint(dp);
                        }
                        // determine Wearer Function by given code (first by
                        // Export GD code, then by Code)
                        wfID = -1;
                        if (functionCode != null && !functionCode.trim().equals(""))
                            try {
                                wfID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID",
                                                customer.getID(), "EXPORTGDCODE", functionCode);
                            } catch (ExhaustedResultSetException e) {
                                wfID = -1;
                                try {
                                    wfID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID",
                                                    customer.getID(), "CODE", functionCode);
                                } catch (ExhaustedResultSetException ex) {
                                    wfID = -1;
                                }
                            }
                        // The name is checked only after the wearer and employment have been
                        // changed in memory; nothing is stored until the calls below.
                        if (wearerName == null || wearerName.trim().equals("")) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongWearerName"));
                            continue;
                        }

                        we.setWearerFunction(wfID == -1 ? null : new WearerFunction(wfID));
                        we.setCardNumber(cardNumber);
                        we.setWearer(w);
                        // save changes
                        pdWearer.storeInfo(w);
                        pdWearerEmployment.storeInfo(we);
                        // update inventories if dates changed
                        if ((ABSUtil.compareSQLDates(dateActiveWearer, w.getDateActive()) != 0)
                                        || (ABSUtil.compareSQLDates(dateInactiveWearer, w.getDateInactive()) != 0)) {
                            pdWearerInventory.updateInventoriesForGDWearer(w.getID(), w.getDateActive(), w.getDateInactive(),
                                            dateActiveWearer, dateInactiveWearer);
                        }
                        changeOpOk++;
                    } // end 32 operation

                    // Issue layout after the code: transaction number, ID code, secondary ID, a
                    // numeric field that is checked only, product code, size, another numeric
                    // field that is checked only, wearer number (blank gives -1), dispenser, an
                    // unused field, date, number of washings (blank gives 0).
                    if (code.equals("50")) {
                        int i = 1;
                        transactionNumber = importline[i++];
                        idCode = importline[i++];
                        secondaryID = importline[i++];
                        Integer.parseInt(importline[i++]);
                        productCode = importline[i++];
                        size = importline[i++];
                        Long.parseLong(importline[i++]);
                        wearerNo = importline[i++];

                        wearerNumber = -1;
                        if (wearerNo != null && !wearerNo.trim().equals(""))
                            wearerNumber = Long.parseLong(wearerNo);

                        unit = importline[i++];
                        coglog = importline[i++];
                        dateString = importline[i++];
                        String[] dateSplit = dateString.split("-", 0);
                        dateString = dateSplit[0] + dateSplit[2] + dateSplit[1];

                        date = getDateFromString(dateString, 8);
                        noOfW = importline[i++];
                        noOfWashings = 0;
                        if (noOfW != null && !noOfW.trim().equals("")) {
                            noOfWashings = Integer.parseInt(noOfW);
                        }

                        // This value is always null here, so the non-"N" quality grade for
                        // conversion is used.
                        gradeType = null;

                        // if no import transactions allowed
                        if (!customerGarmentDispenser.isImportGarmTrans()) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNotAllowed"));
                            continue;
                        }

                        // check reason code
                        if (customerGarmentDispenser.getImportReasonCode() == null) {
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgIssueGarmentNotAllowedNoReason"));
                            continue;
                        }

                        // check if Garment Dispenser has defined the length for
                        // import
                        if (customerGarmentDispenser.getImportIDCodeLength() <= 0) {
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgIssueGarmentIDCodeNotFilled"));
                            continue;

                        }
                        if (date == null) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentDate"));
                            continue;
                        }

                        // Now check the wearer
                        // check if the wearerNumber exists for the customer
                        newWearerID = -1;
                        try {
                            newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(),
                                            "WEARERNUMBER", wearerNumber);
                        } catch (ExhaustedResultSetException erse) {
                            newWearerID = -1;
                        }
                        if (newWearerID <= 0) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoWearer"));
                            continue;
                        }

                        w = new Wearer(newWearerID);
                        pdWearer.loadInfo(w);
                        dateActiveWearer = w.getDateActive();
                        dateInactiveWearer = w.getDateInactive();

                        // A wearer whose inactive date is already past is rejected. A wearer who
                        // becomes active in the future, with an issue date before that, gets only
                        // a warning.
                        if (ABSUtil.compareSQLDates(dateInactiveWearer, new Date(System.currentTimeMillis())) < 0) {
                            // this means that dateInactive is less than now
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgIssueGarmentWearerInactive"));
                            continue;
                        }
                        if (ABSUtil.compareSQLDates(dateActiveWearer, new Date(System.currentTimeMillis())) > 0
                                        && ABSUtil.compareSQLDates(date, dateActiveWearer) < 0) {
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgIssueGarmentWearerInactive1"), true);
                        }
                        // Now find WearerEmployment with GD
                        weID = -1;
                        weID = pdWearerEmployment.getWearerEmploymentIDWithGD(newWearerID);
                        if (weID <= 0) {
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgIssueGarmentNoWEWithGD"));
                            continue;
                        }
                        // check if id code is longer than length and reduce if
                        // necessary
                        if (idCode.length() > customerGarmentDispenser.getImportIDCodeLength()) {
                            idCode = idCode.substring(idCode.length() - customerGarmentDispenser.getImportIDCodeLength(),
                                            idCode.length());
                        }

                        // get uniqueItemID by id Code
                        uniqueItemID = pdUniqueItem.getUniqueItemID(idCode, false, false, (!isExportSecondary),
                                        isExportSecondary);
                        uniqueItem = null;
                        // An issue is only possible for an ID that does not exist yet. An existing
                        // non-pool item is reported as already held by this wearer, or by another
                        // customer and wearer with product and status. An existing pool item is
                        // reported as not a non-pool item.
                        if (uniqueItemID > 0) {
                            // the item is nonpool
                            if (pdUniqueItem.uniqueItemNonPoolExists(uniqueItemID)) {
                                uniqueItem = new UniqueItemNonPool(uniqueItemID);
                                pdUniqueItemNonPool.loadInfo((UniqueItemNonPool) uniqueItem);
                                pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
                                long wNr = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getWearerNumber();
                                long cNr = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getCustomer()
                                                .getNumber();
                                if (wNr == wearerNumber && cNr == customer.getNumber()) {
                                    writeImportError(log, crtLine, importLine, transaction,
                                                    res.getString("msgIssueGarmentSameWearer"));
                                    continue;
                                }
                                pdUniqueItem.loadInfo(uniqueItem);

                                if (uniqueItem.getStatus() != null)
                                    pdStatus.loadInfo(uniqueItem.getStatus());
                                errorMsg = res.getString("msgIssueGarmentAnotherWearer") + " " + cNr
                                                + res.getString("msgIssueGarmentAnotherWearer1") + " " + wNr
                                                + ((uniqueItem.getProduct() == null) ? "" : res
                                                                .getString("msgIssueGarmentAnotherWearer2")
                                                                + " " + uniqueItem.getProduct().getCode())
                                                + ((uniqueItem.getStatus() == null) ? "" : res
                                                                .getString("msgIssueGarmentAnotherWearer3")
                                                                + " "
                                                                + ((uniqueItem.getStatus().getDescription(processPlant
                                                                                .getLanguage()) != null) ? uniqueItem
                                                                                .getStatus()
                                                                                .getDescription(
                                                                                                processPlant.getLanguage())
                                                                                .getDescription() : ""));

                                writeImportError(log, crtLine, importLine, transaction, errorMsg);
                                continue;

                            } else {
                                // the item exists but is not a nonpool item
                                errorMsg = res.getString("msgUniqueitem") + " "
                                                + (isExportSecondary ? res.getString("msgSecondary") : res
                                                                .getString("msgPrimary")) + " " + idCode + " "
                                                + res.getString("msgNonPoolItem");

                                writeImportError(log, crtLine, importLine, transaction, errorMsg);
                                continue;

                            }

                        }

                        // Now check the product code and size
                        // we must give priority of legacy products/sizes
                        prodID = -1;
                        try {
                            prodID = HelperService.getIDByCode("PRODUCT", "LEGACYPRODUCTCODE", "CODE", productCode);
                        } catch (ExhaustedResultSetException erse) {
                            prodID = -1;

                        }
                        if (prodID == -1) {
                            try {
                                prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", productCode);
                            } catch (ExhaustedResultSetException erse) {
                                prodID = -1;

                            }
                        }
                        if (prodID == -1 || productCode.trim().equals("")) {
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgIssueGarmentNoProduct"));
                            continue;

                        }
                        product = new Product(prodID);
                        pdProduct.loadInfo(product);
                        if (!product.isActive()) {
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgIssueGarmentProductNotActive"));
                            continue;

                        }
                        // Only products whose merchandise type is 2 can be issued.
                        if (product.getTypeOfMerchandise() != 2) {
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgIssueGarmentProductNotGarment"));
                            continue;

                        }

                        // now find size
                        sizeID = -1;
                        try {
                            sizeID = HelperService.getIDByCode("SIZEDEFINITION", "LEGACYSIZECODE", "SIZEDEFINITION_ID", size);
                        } catch (ExhaustedResultSetException erse) {
                            sizeID = -1;

                        }
                        if (sizeID == -1) {
                            try {
                                sizeID = HelperService.getIDByCode("SIZEDEFINITION", "CODE", "SIZEDEFINITION_ID", size);
                            } catch (ExhaustedResultSetException erse) {
                                sizeID = -1;
                            }
                        }
                        if (sizeID == -1 || size.trim().equals("")) {
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgIssueGarmentNoSize"));
                            continue;

                        }

                        // check that product has the size
                        prodSizeSeq = -1;
                        try {
                            prodSizeSeq = HelperService.getIDByCode("PRODUCTSIZE", "SEQUENCENUMBER", "PRODUCT_ID", prodID,
                                            "SIZEDEFINITION_ID", sizeID);
                        } catch (ExhaustedResultSetException erse) {
                            prodSizeSeq = -1;
                        }
                        if (prodSizeSeq == -1) {
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgIssueGarmentNoProductSize"));
                            continue;
                        }
                        // find product for customer
                        plpc = null;
                        plpc = pdProductListPerCustomer.getProductListPerCustomer(date, customer.getID(), prodID, sizeID, -1);
                        if (plpc == null) {
                            writeImportError(log, crtLine, importLine, transaction, res.getString("msgIssueGarmentNoPLPC"));
                            continue;
                        }

                        // process the data
                        // first we must get sizedefinition
                        sizeDefinition = new SizeDefinition(sizeID);
                        pdSizeDefinition.loadInfo(sizeDefinition);
                        we = new WearerEmployment(weID);
                        pdWearerEmployment.loadInfo(we);

                        // try to load the wearerInventory
                        wiID = -1;
                        wi = new WearerInventory();
                        try {
                            wiID = HelperService.getIDByCode("WEARERINVENTORY", "WEARERINVENTORY_ID", "PRODUCT_ID", prodID,
                                            "SIZEDEFINITION_ID", sizeID, "WEAREREMPLOYMENT_ID", weID);
                        } catch (ExhaustedResultSetException erse) {
                            // insert new wearerInventory
                            wi = new WearerInventory();
                            wi.setProduct(product);
                            wi.setSizeDefinition(new SizeDefinition(sizeID));
                            wi.setFinishingMethod(plpc.getFinishingMethod());

                            wi.setWearerEmployment(new WearerEmployment(weID));
                            wi.setEmblemTemplate(plpc.getEmblemTemplate());

                            wi.setSpecialGrade(null);
                            wi.setMaxFreeOfCharge(0);
                            wi.setChangesPerWeek(1);
                            wi.setCircInventory(0);
                            wi.setFreeOfChargerQty(0);
                            wi.setMaxInventory(1);
                            wi.setDateActive(date);
                            wi.setDateInActive(dateInactiveWearer);
                            wi.setSwingSuitStatus((short) 0);
                            wi.setSeason(null);
                            wi.setReturnedQty(0);
                            wi.setQtyToBeReturnedReplacement(0);
                            wi.setQtyToBeReturnedDecreaseMax(0);
                            wi.setTemporaryRentStopStartDate(null);
                            wi.setTemporaryRentStopEndDate(null);
                            wi.setRemark(null);
                            wi.setDispenseCredit(1);
                            wi.setPersonalizedGarment(true);

                            try {
                                // now insert the wearer inventory
                                wiID = pdWearerInventory.createInfo(wi);
                            } catch (Exception ex) {
                                errorMsg = res.getString("msgIssueGarmentNoWearerInventory") + " " + wearerNumber + "/"
                                                + we.getSequenceNumber() + "/" + product.getCode() + "/"
                                                + sizeDefinition.getCode();
                                writeImportError(log, crtLine, importLine, transaction, errorMsg);
                                Transaction.rollback();
                                continue;
                            }
                        }
                        // Loads the inventory by ID whether it was found or just created, so the
                        // fields set above are replaced by the stored values.
                        wi.setID(wiID);
                        pdWearerInventory.loadInfo(wi);

                        // load default quality grade for conversion
                        qgID = -1;
                        if (gradeType != null && gradeType.equals("N")) {
                            qgID = pdQualityGrade.getQualityGradeForConversion(true);
                        } else {
                            qgID = pdQualityGrade.getQualityGradeForConversion(false);
                        }
                        if (qgID <= 0) {
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgIssueGarmentNoQualityGrade"));
                            continue;
                        }
                        try {
                            errorMsg = "Fail to issue";
                            // Issues the new non-pool item directly under the customer's default
                            // business unit and the dispenser's import reason code. It uses the
                            // same quality grade for both grade arguments and the ID code from the
                            // line.
                            scanService.issueNonPoolItemDirect(noOfWashings, null, -1, wiID, customer.getDefaultBU().getID(),
                                            true, customerGarmentDispenser.getImportReasonCode().getID(), qgID, qgID, 0, null,
                                            dateInactiveWearer, null, false, false, true, true, idCode, 1, null,
                                            null, -1, -1, false, 0.0, false,
                                            null, null, null, null, null, false,
                                            null, we.getID(), customer.getID(), plpc.getID(), null, -1, null);
                            issueOpOk++;
                        } catch (ServerArchipelException ex) {
                            writeImportError(log, crtLine, importLine, transaction, ex.getMessage());
                            Transaction.rollback();
                            continue;
                        }
                    } // end 50 operation

                    // Stay-event layout after the code: ID code, date, then one extra field. That
                    // field is the dispenser for 100, the wearer number for 110, and the flag code
                    // for 120; 111 has none.
                    if (code.equals("100") || code.equals("110") || code.equals("111") || code.equals("120")) {
                        int i = 1;
                        idCode = importline[i++];

                        dateString = importline[i++];
                        String[] dateSplit = dateString.split("-", 0);
                        dateString = dateSplit[0] + dateSplit[2] + dateSplit[1];

                        date = getDateFromString(dateString, 8);
                        unit = null;
                        wearerNumber = -1;
                        flagCode = null;
                        if (code.equals("100"))
                            unit = importline[i++];
                        if (code.equals("110")) {
                            wearerNumber = Long.parseLong(importline[i++]);
                        }
                        if (code.equals("120")) {
                            flagCode = importline[i++];
                        }

                        // Both branches build the same text, so the message does not depend on
                        // isExportSecondary.
                        String msgIDCode = "";
                        if (isExportSecondary)
                            msgIDCode = res.getString("msgGarmentNotInDatabase2") + idCode;
                        else
                            msgIDCode = res.getString("msgGarmentNotInDatabase2") + idCode;

                        // check if id code is longer than length and reduce if
                        // necessary
                        if (idCode.length() > customerGarmentDispenser.getImportIDCodeLength()) {
                            idCode = idCode.substring(idCode.length() - customerGarmentDispenser.getImportIDCodeLength(),
                                            idCode.length());
                        }

                        // get uniqueItemID by id Code
                        uniqueItemID = pdUniqueItem.getUniqueItemID(idCode, false, false, (!isExportSecondary),
                                        isExportSecondary);
                        uniqueItem = null;
                        if (uniqueItemID <= 0) {
                            writeImportError(log, crtLine, importLine, transaction,
                                            res.getString("msgGarmentNotInDatabase") + " " + msgIDCode);
                            continue;
                        }
                        // Only loading into the dispenser (100) requires a non-pool item. The
                        // other events continue with any existing item and treat it as non-pool.
                        if (!pdUniqueItem.uniqueItemNonPoolExists(uniqueItemID) && code.equals("100")) {
                            errorMsg = res.getString("msgItemNotAccepted");
                            writeImportError(log, crtLine, importLine, transaction, errorMsg + " " + msgIDCode);
                            continue;
                        }
                        // the item is nonpool
                        uniqueItem = new UniqueItemNonPool(uniqueItemID);
                        pdUniqueItem.loadInfo(uniqueItem);
                        uiFlags = null;

                        // For a soil scan with a flag, the automatic flag for the "Garment
                        // Dispenser" event is preferred, and the flag named by the code is used
                        // otherwise. A flag is added only if the item does not have it yet.
                        if (code.equals("120") && (flagCode != null) && !flagCode.trim().equals("")) {
                            long flagID = -1;
                            try {
                                flagID = HelperService.getIDByCode("AUTOMATICFLAG", "AUTOMATICFLAG_ID", "FLAGTYPE", 1,
                                                "EVENT", "Garment Dispenser");

                            } catch (ExhaustedResultSetException erse) {
                                try {
                                    errorMsg = res.getString("msgFlag") + " " + flagCode + " "
                                                    + res.getString("msgdoesnotexist");
                                    flagID = HelperService.getIDByCode("FLAG", "CODE", "FLAG_ID", flagCode);
                                } catch (ExhaustedResultSetException erse1) {
                                    writeImportError(log, crtLine, importLine, transaction, errorMsg);
                                }
                            }
                            if (flagID != -1) {
                                try {
                                    HelperService.getIDByCode("UNIQUEITEMFLAG", "UNIQUEITEM_ID", "UNIQUEITEM_ID",
                                                    uniqueItemID, "FLAG_ID", flagID);
                                } catch (ExhaustedResultSetException erse) {
                                    UniqueItemFlag uif = new UniqueItemFlag(flagID);
                                    uif.setStartDate(new Date(date.getTime()));
                                    uif.setDbFlag('I');
                                    uiFlags = new ArrayList();
                                    uiFlags.add(uif);
                                    uniqueItem.setAllUniqueItemFlags(uiFlags);
                                }
                            }
                        }
                        if (code.equals("100"))
                            uniqueItem.setStay(stayClean);
                        if (code.equals("110"))
                            uniqueItem.setStay(stayIssue);
                        if (code.equals("111"))
                            uniqueItem.setStay(stayOutOfGD);
                        if (code.equals("120"))
                            uniqueItem.setStay(staySoil);

                        // The stay-change time and last-scan time take the event date from the
                        // file, not the import time.
                        uniqueItem.setStayChangeDate(new Timestamp(date.getTime()));
                        uniqueItem.setLastScanDate(new Timestamp(date.getTime()));

                        uniqueItem.setPrevStay(uniqueItem.getPrevStay());

                        // A failed store is handled without rollback or skip, so the scan is still
                        // attempted and the line is still counted and committed.
                        try {
                            pdUniqueItem.storeInfo(uniqueItem);
                        } catch (Exception e) {
                            errorMsg = e.getMessage();
                            ExceptionHandlerServer.handle(e);
                        }

                        uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
                        pdUniqueItemNonPool.loadInfo(uniqueItemNonPool);
                        if (uniqueItemNonPool.getWearerEmployment() != null) {
                            try {
                                pdWearerEmployment.loadJustInfo(uniqueItemNonPool.getWearerEmployment());
                                pdWearer.loadInfo(uniqueItemNonPool.getWearerEmployment().getWearer());
                            } catch (Exception e) {
                                errorMsg = res.getString("msgLoadWearerEmployment");
                                ExceptionHandlerServer.handleWithLogOnly(e, errorMsg);
                            }
                        }

                        Scan scan = new Scan();

                        try {
                            errorMsg = null;
                            scan.setBusinessUnit(uniqueItem.getBusinessUnit());
                            scan.setPrimaryID(uniqueItem.getPrimaryID());
                            scan.setUniqueItemLink(new UniqueItemLink(uniqueItemID));
                            scan.setScanTimestamp(new Timestamp(date.getTime()));
                            scan.setSecondaryID(uniqueItem.getSecondaryID());

                            scan.setCustomerLink(new CustomerLink(customer.getID()));

                            if (uniqueItemNonPool.getWearerEmployment() != null
                                            && scan.getWearerEmploymentLink() == null)
                                scan.setWearerEmploymentLink(new WearerEmploymentLink(uniqueItemNonPool.getWearerEmployment()
                                                .getID()));
                            // This dereferences the employment without a null test.
                            if (uniqueItemNonPool.getWearerEmployment().getDistributionPoint() != null)
                                scan.setDistributionPointLink(new DistributionPointLink(uniqueItemNonPool
                                                .getWearerEmployment().getDistributionPoint().getID()));
                            scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
                            scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));

                            if (code.equals("100")) {
                                scan.setStay(stayClean);
                                scan.setTransactionType(transactionTypeClean);
                            }

                            if (code.equals("110")) {
                                scan.setStay(stayIssue);
                                scan.setTransactionType(transactionTypeIssue);
                                // For an issue event the wearer number goes into the scan's batch
                                // number.
                                scan.setBatchnumber(String.valueOf(wearerNumber));
                            }

                            if (code.equals("111")) {
                                scan.setStay(stayOutOfGD);
                                scan.setTransactionType(transactionTypeOutOfGD);
                            }

                            if (code.equals("120")) {
                                scan.setStay(staySoil);
                                scan.setTransactionType(transactionTypeSoil);
                            }

                            scan.setPrevStay(uniqueItem.getPrevStay());
                            scan.setScanStation(null);
                            scan.setStatus(uniqueItem.getStatus());
                            scan.setIssueDate(null);
                            scan.setDaysLate(0);
                            scan.setReasonCode(null);
                            scan.setRoute(null);
                            scan.setCustomerOwned(uniqueItem.isCustomerOwned());
                            if (uniqueItem.getUniqueItemFixedInfo() != null)
                                scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
                            scan.setYear(ABSUtil.getYearNumberOfWeek(date));
                            scan.setWeek(ABSUtil.getWeekNumber(date));
                            scan.setDayNo(ABSUtil.getABSDayOfWeek(date));
                            // The message is prepared before create, so a failure there is
                            // reported as an existing scan for that ID and timestamp.
                            errorMsg = res.getString("msgScanExists") + " " + scan.getPrimaryID() + ", "
                                            + res.getString("msgTimestamp") + " " + scan.getScanTimestamp();
                            pdScan.create(scan);
                        } catch (Exception e) {
                            errorMsg = (errorMsg == null) ? e.getMessage() : errorMsg;
                            ExceptionHandlerServer.handle(e);
                        }

                        // Irregular out-scan handling runs only when the KUAADVANCED module is
                        // present. It prefers the pool item's distribution point and falls back to
                        // the last distribution point.
                        if (AppServer.getInstance().hasModule("KUAADVANCED")) {
                            custID = pdUniqueItemNonPool.getCustomerForUINP(uniqueItemID);

                            dipID = -1;
                            if (uniqueItem instanceof UniqueItemPool) {
                                if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
                                    dipID = uniqueItem.getDistributionPointID();
                                }
                            }
                            if (dipID <= 0 && uniqueItem.getLastDistributionPoint() != null) {
                                dipID = uniqueItem.getLastDistributionPoint().getID();
                            }
                            processNoRegularOutscan(wearerNumber, uniqueItem, customerGarmentDispenser, custID, dipID, scan);
                        }

                    } // end 100,110,111,120 operation

                    // Only lines that reach this point count as imported and are committed. Every
                    // continue above skips both steps.
                    noOfImportedLines++;
                    Transaction.commit();
                }

            } catch (ServerArchipelException e) {
                writeImportError(log, crtLine, importLine, transaction, res.getString("msgLineFormat"));
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                Transaction.rollback();
            }

        } catch (FileNotFoundException e) {
            errorMsg = res.getString("msgImportFile") + " " + path + " " + res.getString("msgnot_found_1");
            log.addMessageLinePlusNewLine(errorMsg, 3);
            return null;
        } catch (ServerArchipelException ex) {
            errorMsg = res.getString("msgFailReadImportFile") + " " + path;
            log.addMessageLinePlusNewLine(errorMsg, 3);
            return null;
        } catch (Exception exx) {
            ExceptionHandlerServer.handleWithLogOnly(exx, "");
            return null;
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException ioe) {
                ExceptionHandlerServer.handle(ioe);
            }

            // This runs even on the early returns, but those return null and the list is
            // discarded. The second entry is read lines minus imported lines, so skipped lines
            // count as not imported.
            pairSuccessError = new ArrayList();
            pairSuccessError.add(Integer.valueOf(noOfImportedLines));
            pairSuccessError.add(Integer.valueOf(crtLine - noOfImportedLines));
            pairSuccessError.add(Integer.valueOf(crtLine));
            pairSuccessError.add(Integer.valueOf(addOpOk));
            pairSuccessError.add(Integer.valueOf(changeOpOk));
            pairSuccessError.add(Integer.valueOf(deleteOpOk));
            pairSuccessError.add(Integer.valueOf(issueOpOk));
        }

        return pairSuccessError;
    }

    /**
     * Imports the garment dispenser transactions from the given file.
     *
     * @param log
     * @param path
     * @param isExportSecondary
     * @return imported lines, failed lines, total lines and the numbers of added, changed, deleted and issued
     *         records; null when the file could not be read
     * @throws ServerArchipelException
     */
    private ArrayList importGDInfoForWNCInterface(ScheduledProcessLogFile log, String path, boolean isExportSecondary)
	    throws ServerArchipelException
    {
	BufferedReader bufferedReader = null;
	String errorMsg = obvatia.util.Constants.EMPTY_STRING;
	String transaction = obvatia.util.Constants.EMPTY_STRING;
	int noOfImportedLines = 0;
	int crtLine = 0;
	int addOpOk = 0;
	int changeOpOk = 0;
	int deleteOpOk = 0;
	int issueOpOk = 0;
	int ragOpOk = 0;
	ArrayList pairSuccessError = null;
	try
	{
	    // open the import file and read it line by line
	    File file = new File(path);
	    FileInputStream readingfile = new FileInputStream(file);
	    // The file is decoded with the charset from getAsciiCharset.
	    Charset asciiCharset = getAsciiCharset();
	    bufferedReader = new BufferedReader(new InputStreamReader(readingfile, asciiCharset));
	    String importLine = null;
	    try
	    {
		while ((importLine = bufferedReader.readLine()) != null)
		{
		    crtLine++;
		    int position = 0;
		    // The limit of -1 keeps trailing empty fields, so every field index stays fixed even
		    // when the last columns are blank and the blank checks below see an empty string.
		    String[] importline = importLine.split("\\;", -1);
		    String code = importline[0];
		    transaction = code;
		    if (code.equals("30"))
		    {
			transaction = res.getString("addNewWearerGDTrans");
		    }
		    else if (code.equals("31"))
		    {
			transaction = res.getString("deleteWearerGDTrans");
		    }
		    else if (code.equals("32"))
		    {
			transaction = res.getString("changeWearerGDTrans");
		    }
		    else if (code.equals("110"))
		    {
			transaction = res.getString("transGarmIssuedToWearer");
		    }
		    else if (code.equals("120"))
		    {
			transaction = res.getString("transGarmSoilScanKIA");
		    }
		    else if (code.equals("150"))
		    {
			transaction = res.getString("transStockCount");
		    }
		    else
		    {
			transaction = obvatia.util.Constants.EMPTY_STRING;
			writeImportError(log, crtLine, importLine, res.getString("Unknown"),
				res.getString("Transaction_not"));
			// Unknown transaction codes are logged and skipped. The line is not committed and
			// counts as failed.
			continue;
		    }
		    if (code.equals("30"))
		    {
			int i = 1;
			String transactionNumber = importline[i++];
			long customerNumber = Long.parseLong(importline[i++]);
			long wearerNumber = Long.parseLong(importline[i++]);
			String wearerName = importline[i++];
			String unit = importline[i++];
			String sex = importline[i++];
			long garmentType = Long.parseLong(importline[i++]);
			String cardNumber = importline[i++];
			String firstName = importline[i++];

			String prodDep = importline[i++];
			long departmentNumber = -1;
			if (prodDep == null)
			    prodDep = obvatia.util.Constants.EMPTY_STRING;

			String costCenter = importline[i++];

			Date startDate = new Date(System.currentTimeMillis());
			if (importline[i] == null || importline[i].trim().equals(obvatia.util.Constants.EMPTY_STRING))
			{
			    i++;
			}
			else
			{
			    String dateString = importline[i++];
			    String[] dateSplit = dateString.split("\\-", 0);
			    // The date field is split on '-' and rebuilt as part 0 + part 2 + part 1, with
			    // length 8. For input "A-B-C" the string passed on is "ACB".
			    startDate = getDateFromString(dateSplit[0] + dateSplit[2] + dateSplit[1], 8);
			}

			Date endDate = ABSUtil.getABSMaxDate();
			if (importline[i] == null || importline[i].trim().equals(obvatia.util.Constants.EMPTY_STRING))
			{
			    i++;
			}
			else
			{
			    String dateString = importline[i++];
			    String[] dateSplit = dateString.split("\\-", 0);
			    endDate = getDateFromString(dateSplit[0] + dateSplit[2] + dateSplit[1], 8);
			}

			String credit = importline[i++];
			String functionCode = importline[i++];
			/** Check data validation*/
			Customer customer = pdCustomer.getCustomerInfoByNumber(customerNumber);
			CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(
				customer.getID());
			// The customer must have a dispenser interface type above zero, and wearer
			// transactions must be enabled, before any wearer is created.
			if (pdCustomerGarmentDispenser.getCGDInterfaceType(customer.getID()) <= 0)
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgGarmentDispenserDoNotExist"));
			    continue;
			}
			pdCustomerGarmentDispenser.loadInfo(customerGarmentDispenser);
			if (!customerGarmentDispenser.isImportWearerTrans())
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgCreateWearerNotAllowed"));
			    continue;
			}
			long newWearerID = -1;
			try
			{
			    // check if wearer already exists
			    newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID",
				    customer.getID(), "WEARERNUMBER", wearerNumber);
			}
			catch (ExhaustedResultSetException erse)
			{
			    newWearerID = -1;
			}
			// A wearer number that already exists for the customer rejects the add line. Lookups
			// return -1 when no row exists.
			if (newWearerID != -1)
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgWearerExists"));
			    continue;
			}
			long depID = -1;
			boolean isNumeric = ABSUtil.containsJustDigits(prodDep);
			boolean isActiveDep = false;

			// A purely numeric department field is taken as a department number, which must exist.
			// Any other value is matched against the description, and if nothing matches, the
			// customer's first active department is used.
			if (!(prodDep.trim().equals(obvatia.util.Constants.EMPTY_STRING)) && isNumeric)
			{
			    departmentNumber = Long.parseLong(prodDep);
			    try
			    {
				depID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID",
					customer.getID(), "DEPARTMENTNUMBER", departmentNumber);
			    }
			    catch (ExhaustedResultSetException erse)
			    {
				depID = -1;
				writeImportError(log, crtLine, importLine, transaction,
					res.getString("msgDepartmentDoesNotExists"));
				continue;
			    }
			}
			else
			{
			    try
			    {
				depID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID",
					customer.getID(), "DESCRIPTION", prodDep);
			    }
			    catch (ExhaustedResultSetException erse)
			    {
				depID = -1;
			    }
			    if (depID <= 0)
			    {
				// fall back to the first active department of the customer
				try
				{
				    depID = pdDepartment.getFirstDepartmentOfCustomer(customer.getID(), true);
				    isActiveDep = true;
				}
				catch (ExhaustedResultSetException erse)
				{
				    depID = -1;
				    writeImportError(
					    log,
					    crtLine,
					    importLine,
					    transaction,
					    res.getString("msgNoDepartmentFoundForCustomer"));
				    continue;
				}
			    }
			}
			// A department from the fallback is already active and is not checked again. Any other
			// department is replaced by the first active one when it is inactive, which is logged
			// as a warning that names the replacement number.
			if (!isActiveDep)
			{
			    Department depart = new Department(depID);
			    pdDepartment.loadInfo(depart);
			    if (!depart.isActive())
			    {
				// fall back to the first active department of the customer
				try
				{
				    depID = pdDepartment.getFirstDepartmentOfCustomer(customer.getID(), true);
				}
				catch (ExhaustedResultSetException erse)
				{
				    depID = -1;
				    writeImportError(
					    log,
					    crtLine,
					    importLine,
					    transaction,
					    res.getString("msgNoDepartmentFoundForCustomer"));
				    continue;
				}
				Department depart2 = new Department(depID);
				pdDepartment.loadInfo(depart2);
				writeImportError(log, crtLine, importLine, transaction,
					res.getString("msgDepartmentInactive") + depart2.getNumber(), true);
			    }
			}
			long gdID = -1;
			try
			{
			    // The dispenser is matched on its CODE column here. The change line (32) matches
			    // on DISPENSERNUMBER instead.
			    gdID = HelperService.getIDByCode("GARMENTDISPENSER", "GARMENTDISPENSER_ID",
				    "CUSTOMER_ID", customer.getID(), "CODE", Long.valueOf(unit));
			}
			catch (ExhaustedResultSetException e)
			{
			    gdID = -1;
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgWrongDispenserNumberForCust"));
			    continue;
			}
			long wfID = -1;
			if (functionCode != null && !functionCode.trim().equals(obvatia.util.Constants.EMPTY_STRING))
			{
			    try
			    {
				// check EXPORTGDCODE first
				wfID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID",
					customer.getID(), "EXPORTGDCODE", functionCode);
			    }
			    catch (ExhaustedResultSetException e)
			    {
				wfID = -1;
				try
				{
				    wfID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID",
					    customer.getID(), "CODE", functionCode);
				}
				catch (ExhaustedResultSetException ex)
				{
				    wfID = -1;
				}
			    }
			}
			// An unknown or empty function code is logged with the extra true argument and does
			// not stop the line. The employment then gets no function.
			if (wfID == -1)
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgWrongWearerFunction"), true);
			}
			if (wearerName == null || wearerName.trim().equals(obvatia.util.Constants.EMPTY_STRING))
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgWrongWearerName"));
			    continue;
			}
			Wearer w = new Wearer();
			w.setFullName(wearerName);
			w.setWearerNumber(wearerNumber);
			w.setCustomer(customer);
			w.setRemark(null);
			w.setDateInactive(endDate);
			w.setDateActive(startDate);
			// Garment type 1 marks the wearer as a pool dummy. Sex "1" gives 'F', and any other
			// value gives 'M'.
			w.setDummyForPool(garmentType == 1 ? true : false);
			w.setSex(sex.equals("1") ? 'F' : 'M');
			w.setCustomerEmployeeNumber(null);
			w.setEmblemName(null);
			w.setSearchName(wearerName);
			w.setFlag(null);
			w.setFlagStartDate(null);
			w.setFirstName(wearerName);
			w.setDateActive(startDate);
			w.setDateInactive(endDate);
			WearerEmployment we = new WearerEmployment();
			we.setWearer(w);
			we.setSequenceNumber((short) 1);
			we.setFlag(null);
			we.setDeliveryPoint(null);
			we.setGarmentDispenser(new GarmentDispenser(gdID));
			we.setLocker(null);
			long dipID = -1;
			DistributionPoint dip = null;
			try
			{
			    // The department's first distribution point becomes the employment's distribution
			    // point. A department without one rejects the line before anything is created.
			    dipID = helperService.getFirstID("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID",
				    "DEPARTMENT_ID", Long.valueOf(depID));
			    dip = new DistributionPoint(dipID);
			    pdDistributionPoint.loadInfo(dip);
			    pdDepartment.loadInfo(dip.getDepartment());
			}
			catch (ExhaustedResultSetException ex)
			{
			    dipID = -1;
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgNoDIPFoundForDepartment"));
			    continue;
			}
			we.setDistributionPoint(dip);
			we.setWearerFunction(wfID == -1 ? null : new WearerFunction(wfID));
			we.setDispenseCredit(0);
			we.setFlagStartDate(null);
			we.setCardNumber(cardNumber);
			// The wearer is created before its employment, which refers to it.
			pdWearer.createInfo(w);
			pdWearerEmployment.createInfo(we);
			addOpOk++;
		    }
		    if (code.equals("31"))
		    {
			int i = 1;
			String transactionNumber = importline[i++];
			long customerNumber = Long.parseLong(importline[i++]);
			long wearerNumber = Long.parseLong(importline[i++]);

			/** Check data validation*/
			Customer customer = pdCustomer.getCustomerInfoByNumber(customerNumber);
			CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(
				customer.getID());
			if (pdCustomerGarmentDispenser.getCGDInterfaceType(customer.getID()) <= 0)
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgGarmentDispenserDoNotExist"));
			    continue;
			}
			pdCustomerGarmentDispenser.loadInfo(customerGarmentDispenser);
			if (!customerGarmentDispenser.isImportWearerTrans())
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgDeleteWearerNotAllowed"));
			    continue;
			}
			long newWearerID = -1;
			try
			{
			    // look up the wearer to delete
			    newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID",
				    customer.getID(), "WEARERNUMBER", wearerNumber);
			}
			catch (ExhaustedResultSetException erse)
			{
			    newWearerID = -1;
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgDeleteWearer"));
			    continue;
			}

			long weID = -1;
			// Only a wearer employment with a dispenser can be deleted through this interface. A
			// value of zero or less means there is none.
			weID = pdWearerEmployment.getWearerEmploymentIDWithGD(newWearerID);
			if (weID <= 0)
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgDeleteWearer1"));
			    continue;
			}
			else
			{
			    // check garment collection and workorders
			    if (pdWearer.hasWearerInvetoriesInCirc(newWearerID, weID))
			    {
				writeImportError(log, crtLine, importLine, transaction,
					res.getString("msgDeleteWearer2"));
				continue;
			    }
			    ArrayList inventories = null;
			    inventories = pdWearerInventory.getInfoWearerInventory(weID);

			    // we need to check wearer inventories as well for outstanding workorders
			    if (inventories != null && inventories.size() > 0)
			    {
				Iterator it = inventories.iterator();
				boolean found = false;
				WearerInventory wi;
				while (it.hasNext() && !found)
				{
				    wi = (WearerInventory) it.next();
				    if (wearerHasOutstandingWorkorders(weID, wi))
				    {
					found = true;
				    }
				}
				if (found)
				{
				    writeImportError(log, crtLine, importLine, transaction,
					    res.getString("msgDeleteWearer3"));
				    continue;
				}
			    }
			    try
			    {
				// The true argument is passed on as given. A failure rolls back this line's
				// changes and skips it.
				garmentService.deleteWearerEmploymentAndWearer(weID, true);
			    }
			    catch (ServerArchipelException ex)
			    {
				writeImportError(log, crtLine, importLine, transaction, ex.getMessage());
				Transaction.rollback();
				continue;
			    }

			    // warn if the wearer still has other employments
			    if (pdWearerEmployment.getNumberOfEmployments(newWearerID) != 0)
			    {
				writeImportError(log, crtLine, importLine, transaction,
					res.getString("msgDeleteWearer4"), true);
			    }
			}
			deleteOpOk++;
		    }
		    if (code.equals("32"))
		    {
			int i = 1;
			String transactionNumber = importline[i++];
			long customerNumber = Long.parseLong(importline[i++]);
			long wearerNumber = Long.parseLong(importline[i++]);
			String wearerName = importline[i++];
			String unit = importline[i++];
			String sex = importline[i++];
			long garmentType = Long.parseLong(importline[i++]);
			String cardNumber = null;
			// An empty card number leaves it null, which later clears the customer employee number
			// too.
			if (importline[i] != null && !importline[i].trim().equals(obvatia.util.Constants.EMPTY_STRING))
			{
			    cardNumber = importline[i++];
			}
			else
			{
			    i++;
			}
			String firstName = importline[i++];
			String prodDep = importline[i++];
			long departmentNumber = -1;
			if (prodDep == null)
			    prodDep = obvatia.util.Constants.EMPTY_STRING;
			String costCenter = importline[i++];

			Date startDate = new Date(System.currentTimeMillis());
			if (importline[i] == null || importline[i].trim().equals(obvatia.util.Constants.EMPTY_STRING))
			{
			    i++;
			}
			else
			{
			    String dateString = importline[i++];
			    String[] dateSplit = dateString.split("\\-", 0);
			    startDate = getDateFromString(dateSplit[0] + dateSplit[2] + dateSplit[1], 8);
			}

			Date endDate = ABSUtil.getABSMaxDate();
			if (importline[i] == null || importline[i].trim().equals(obvatia.util.Constants.EMPTY_STRING))
			{
			    i++;
			}
			else
			{
			    String dateString = importline[i++];
			    String[] dateSplit = dateString.split("\\-", 0);
			    endDate = getDateFromString(dateSplit[0] + dateSplit[2] + dateSplit[1], 8);
			}

			String credit = importline[i++];
			String functionCode = importline[i++];

			/** Check data validation*/
			Customer customer = pdCustomer.getCustomerInfoByNumber(customerNumber);
			CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(
				customer.getID());
			if (pdCustomerGarmentDispenser.getCGDInterfaceType(customer.getID()) <= 0)
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgGarmentDispenserDoNotExist"));
			    continue;
			}
			pdCustomerGarmentDispenser.loadInfo(customerGarmentDispenser);
			if (!customerGarmentDispenser.isImportWearerTrans())
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgChangeWearerNotAllowed"));
			    continue;
			}
			long newWearerID = -1;
			try
			{
			    // check if wearer already exists
			    newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID",
				    customer.getID(), "WEARERNUMBER", wearerNumber);
			}
			catch (ExhaustedResultSetException erse)
			{
			    newWearerID = -1;
			}
			if (newWearerID == -1)
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgChangeWearer"));
			    continue;
			}
			Wearer w = new Wearer(newWearerID);
			pdWearer.loadInfo(w);
			Date dateActiveWearer = w.getDateActive(); // initial date active
			Date dateInactiveWearer = w.getDateInactive();

			long depID = -1;
			if (!prodDep.trim().equals(obvatia.util.Constants.EMPTY_STRING))
			{
			    boolean isNumeric = ABSUtil.containsJustDigits(prodDep);
			    if (isNumeric)
			    {
				// The prepared message is not written anywhere in this branch.
				errorMsg = res.getString("msgWrongDepartment") + " " + importLine.substring(32, 38);
				departmentNumber = Long.parseLong(prodDep);
				try
				{
				    depID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID",
					    customer.getID(), "DEPARTMENTNUMBER", departmentNumber);
				}
				catch (ExhaustedResultSetException erse)
				{
				    depID = -1;
				}
			    }
			    else
			    {
				//get an ID from the Department Short Desc
				try
				{
				    depID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "CUSTOMER_ID",
					    customer.getID(), "DESCRIPTION", prodDep);
				}
				catch (ExhaustedResultSetException erse)
				{
				    depID = -1;
				}
			    }
			    Department depart = null;
			    if (depID != -1)
			    {
				depart = new Department(depID);
				pdDepartment.loadInfo(depart);
			    }
			    // An unknown or inactive department falls back to the customer's first active
			    // department, with a warning naming that department.
			    if (depID == -1 || depart == null || !depart.isActive())
			    {
				// fall back to the first active department of the customer
				try
				{
				    depID = pdDepartment.getFirstDepartmentOfCustomer(customer.getID(), true);
				}
				catch (ExhaustedResultSetException erse)
				{
				    depID = -1;
				    writeImportError(
					    log,
					    crtLine,
					    importLine,
					    transaction,
					    res.getString("msgNoDepartmentFoundForCustomer"));
				    continue;
				}
				if (depID != -1)
				{
				    Department depart2 = new Department(depID);
				    pdDepartment.loadInfo(depart2);
				    writeImportError(log, crtLine, importLine, transaction,
					    res.getString("msgDepartmentInactive") + depart2.getNumber(), true);
				}
				else
				{
				    writeImportError(log, crtLine, importLine, transaction,
					    res.getString("msgChangeWearer1"));
				    continue;
				}
			    }
			}

			long gdID = -1;
			try
			{
			    gdID = HelperService.getIDByCode("GARMENTDISPENSER", "GARMENTDISPENSER_ID",
				    "CUSTOMER_ID", customer.getID(), "DISPENSERNUMBER", Long.valueOf(unit));
			}
			catch (ExhaustedResultSetException e)
			{
			    gdID = -1;
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgChangeWearer2"));
			    continue;
			}

			// get/update WearerEmployment
			long weID = -1;
			weID = pdWearerEmployment.getWearerEmploymentIDWithGD(newWearerID);
			if (weID <= 0)
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgSPWearer") + " " + res.getString("msgNotWithGD"));
			    continue;
			}
			boolean dateWarningGiven = false;
			// warn when the new end date lies before the current one
			if (endDate != null && ABSUtil.compareSQLDates(endDate, w.getDateInactive()) < 0)
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgChangeWearer3"), true);
			}
			// The start date is checked against today. If it is today or later and garments are in
			// circulation, a warning is logged instead of the change message below.
			if (startDate != null && ABSUtil.compareSQLDates(startDate, new Date(System.currentTimeMillis())) >= 0) // only if today's date or later
			{
			    if (pdWearer.hasWearerInvetoriesInCirc(newWearerID, -1))
			    {
				writeImportError(log, crtLine, importLine, transaction,
					res.getString("msgChangeWearer4"), true);
				dateWarningGiven = true;
			    }
			    else
			    {
				w.setDateActive(startDate);
			    }
			}
			// warn about a changed start date unless a warning was already given
			if (!dateWarningGiven && startDate != null
				&& ABSUtil.compareSQLDates(startDate, dateActiveWearer) != 0)
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgChangeWearer5"), true);
			}

			if (startDate != null && ABSUtil.compareSQLDates(startDate, dateActiveWearer) != 0)
			{
			    w.setDateActive(startDate);
			}
			w.setFullName(wearerName);
			w.setDateInactive(endDate == null ? ABSUtil.getABSMaxDate() : endDate);
			w.setSex(sex.equals("1") ? 'F' : 'M');
			w.setDummyForPool(garmentType == 1 ? true : false);
			w.setSearchName(wearerName);
			w.setCustomerEmployeeNumber(cardNumber);
			WearerEmployment we = new WearerEmployment(weID);
			pdWearerEmployment.loadInfo(we);

			we.setGarmentDispenser(new GarmentDispenser(gdID));
			// The distribution point changes only when a department field was given. An empty
			// field keeps the current one.
			if (depID != -1)
			{
			    DistributionPoint dp = null;
			    try
			    {
				long dipID = helperService.getFirstID("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID",
					"DEPARTMENT_ID", depID);
				dp = new DistributionPoint(dipID);
				pdDistributionPoint.loadInfo(dp);
				pdDepartment.loadInfo(dp.getDepartment());
			    }
			    catch (ExhaustedResultSetException ex)
			    {
				writeImportError(log, crtLine, importLine, transaction,
					res.getString("msgNoDIPFoundForDepartment"));
				continue;
			    }
			    we.setDistributionPoint(dp);
			}
			long wfID = -1;
			if (functionCode != null && !functionCode.trim().equals(obvatia.util.Constants.EMPTY_STRING))
			{
			    try
			    {
				// check EXPORTGDCODE first
				wfID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID",
					customer.getID(), "EXPORTGDCODE", functionCode);
			    }
			    catch (ExhaustedResultSetException e)
			    {
				wfID = -1;
				try
				{
				    wfID = HelperService.getIDByCode("WEARERFUNCTION", "WEARERFUNCTION_ID", "CUSTOMER_ID",
					    customer.getID(), "CODE", functionCode);
				}
				catch (ExhaustedResultSetException ex)
				{
				    wfID = -1;
				}
			    }
			}
			if (wearerName == null || wearerName.trim().equals(obvatia.util.Constants.EMPTY_STRING))
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgWrongWearerName"));
			    continue;
			}
			we.setWearerFunction(wfID == -1 ? null : new WearerFunction(wfID));
			we.setCardNumber(cardNumber);
			we.setWearer(w);
			pdWearer.storeInfo(w);

			pdWearerEmployment.storeInfo(we);
			// Inventories are updated only when the active or inactive date of the wearer actually
			// changed. Both the new and the old dates are passed.
			if (ABSUtil.compareSQLDates(dateActiveWearer, w.getDateActive()) != 0
				|| ABSUtil.compareSQLDates(dateInactiveWearer, w.getDateInactive()) != 0)
			{
			    pdWearerInventory.updateInventoriesForGDWearer(w.getID(), w.getDateActive(),
				    w.getDateInactive(), dateActiveWearer, dateInactiveWearer);
			}
			changeOpOk++;
		    }
		    if (code.equals("110") || code.equals("120"))
		    {
			int i = 1;
			String idCode = importline[i++]; //specific garment uniquenumber | non specific GROC
			String dateString = importline[i++];
			String[] dateSplit = dateString.split("\\-", 0);
			Date date = getDateFromString(
				dateSplit[0] + dateSplit[2].substring(0, 2) + dateSplit[1], 8);
			String unit = null;
			long wearerNumber = -1;
			String flagCode = null;
			if (code.equals("100"))
			{
			    unit = importline[i++];
			}
			// The wearer number is read only when at least one more field follows it. Otherwise
			// wearerNumber stays -1, which ends up as the batch number "-1".
			if (code.equals("110") && i < importline.length - 1)
			{
			    wearerNumber = Long.parseLong(importline[i++]);
			}
			// The flag code is read only when at least one more field follows it. Otherwise no
			// flag is added to the item.
			if (code.equals("120") && i < importline.length - 1)
			{
			    flagCode = importline[i++];
			}

			long uniqueItemID = pdUniqueItem.getUniqueItemID(idCode, false, false, !isExportSecondary,
				isExportSecondary);

			UniqueItem uniqueItem = null;
			if (uniqueItemID <= 0)
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgGarmentNotInDatabase"));
			    continue;
			}
			if (!pdUniqueItem.uniqueItemNonPoolExists(uniqueItemID) && code.equals("100"))
			{
			    errorMsg = res.getString("msgGarmentNotLoadInDispenser");
			    writeImportError(log, crtLine, importLine, transaction, errorMsg);
			    continue;
			}
			if (pdUniqueItem.isPoolItem(uniqueItemID))
			{
			    uniqueItem = new UniqueItemPool(uniqueItemID);

			}
			else
			{
			    uniqueItem = new UniqueItemNonPool(uniqueItemID);
			}
			pdUniqueItem.load(uniqueItem);

			// An item whose stay already equals the issue stay is rejected as already imported.
			// This check runs for soil lines (120) as well.
			if (uniqueItem.getStay().getID() == stayIssue.getID())
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgItemAlreadyImported"));
			    continue;
			}

			CustomerGarmentDispenser customerGarmentDispenser = null;

			// determine the distribution point of the garment
			long custID = -1;
			long distrPointID = -1;
			DistributionPoint dp = null;
			// The current distribution point is used only when the item actually carries one,
			// through its wearer employment (non-pool) or directly (pool). Otherwise the last
			// distribution point below is used.
			if (uniqueItem instanceof UniqueItemNonPool
				&& ((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null
				&& ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDistributionPoint() != null)
			{
			    distrPointID = uniqueItem.getDistributionPointID();
			}
			else if (uniqueItem instanceof UniqueItemPool
				&& ((UniqueItemPool) uniqueItem).getDistributionPoint() != null)
			{
			    distrPointID = uniqueItem.getDistributionPointID();
			}

			// otherwise use the last distribution point of the garment
			if (distrPointID <= 0 && uniqueItem.getLastDistributionPoint() != null)
			{
			    distrPointID = uniqueItem.getLastDistributionPoint().getID();
			}
			if (distrPointID > 0)
			{
			    dp = new DistributionPoint(distrPointID);
			    pdDistributionPoint.load(dp);
			}
			if (uniqueItem != null)
			{
			    // The customer of the non-pool item is tried first. If none is found (negative),
			    // the customer of the department of the distribution point found above is used.
			    custID = pdUniqueItemNonPool.getCustomerForUINP(uniqueItemID);
			    if (custID < 0 && dp != null)
			    {
				pdDepartment.load(dp.getDepartment());
				if (dp.getDepartment() != null && dp.getDepartment().getCustomer() != null)
				{
				    custID = dp.getDepartment().getCustomer().getID();
				}
			    }
			    if (custID < 0)
			    {
				writeImportError(log, crtLine, importLine, transaction,
					res.getString("msgCustomerNotConfiguredForImportWearer"));
				continue;
			    }
			    customerGarmentDispenser = new CustomerGarmentDispenser(custID);
			    if (pdCustomerGarmentDispenser.getCGDInterfaceType(custID) <= 0)
			    {
				writeImportError(log, crtLine, importLine, transaction,
					res.getString("msgGarmentDispenserDoNotExist"));
				continue;
			    }
			    pdCustomerGarmentDispenser.loadInfo(customerGarmentDispenser);
			}

			// import flag info
			ArrayList uiFlags = null;
			if (code.equals("120") && flagCode != null && !flagCode.trim().equals(obvatia.util.Constants.EMPTY_STRING))
			{
			    long flagID = -1;
			    try
			    {
				// An automatic flag of type 1 for the dispenser event is looked up first. The flag
				// code from the file is used only when no such automatic flag exists.
				flagID = HelperService.getIDByCode("AUTOMATICFLAG", "AUTOMATICFLAG_ID", "FLAGTYPE",
					Integer.valueOf(1), "EVENT", "Garment Dispenser");
			    }
			    catch (ExhaustedResultSetException erse)
			    {
				try
				{
				    errorMsg = res.getString("msgFlag") + " " + flagCode + " "
					    + res.getString("msgdoesnotexist");
				    flagID = HelperService.getIDByCode("FLAG", "CODE", "FLAG_ID", flagCode);
				}
				catch (ExhaustedResultSetException erse1)
				{
				    writeImportError(log, crtLine, importLine, transaction, errorMsg);
				}
			    }
			    if (flagID != -1)
			    {
				// check whether flag exists on uniqueitem
				try
				{
				    // The flag is added only when the item does not already carry it, so importing
				    // the same soil line twice adds it once.
				    HelperService.getIDByCode("UNIQUEITEMFLAG", "UNIQUEITEM_ID", "UNIQUEITEM_ID",
					    uniqueItemID, "FLAG_ID", flagID);
				}
				catch (ExhaustedResultSetException erse)
				{
				    UniqueItemFlag uif = new UniqueItemFlag(flagID);
				    uif.setStartDate(new Date(date.getTime()));
				    uif.setDbFlag('I');
				    uiFlags = new ArrayList();
				    uiFlags.add(uif);
				    uniqueItem.setAllUniqueItemFlags(uiFlags);
				}
			    }
			}

			if (code.equals("110"))
			{
			    uniqueItem.setStay(stayIssue);
			}
			if (code.equals("120"))
			{
			    uniqueItem.setStay(staySoil);
			}
			// Stay change and last scan date both take the transaction date from the file, not the
			// import time.
			uniqueItem.setStayChangeDate(new Timestamp(date.getTime()));
			uniqueItem.setLastScanDate(new Timestamp(date.getTime()));
			uniqueItem.setPrevStay(uniqueItem.getPrevStay());
			try
			{
			    pdUniqueItem.storeInfo(uniqueItem);
			}
			catch (Exception e)
			{
			    // A failed store is only reported. The scan below is still written for this line.
			    errorMsg = e.getMessage();
			    ExceptionHandlerServer.handle(e);
			}

			WearerEmployment we = null;
			if (!(uniqueItem instanceof UniqueItemPool))
			{
			    UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
			    pdUniqueItemNonPool.loadInfo(uniqueItemNonPool);
			    if (uniqueItemNonPool.getWearerEmployment() != null)
			    {
				try
				{
				    pdWearerEmployment.loadJustInfo(uniqueItemNonPool.getWearerEmployment());
				    pdWearer.loadInfo(uniqueItemNonPool.getWearerEmployment().getWearer());
				    we = uniqueItemNonPool.getWearerEmployment();
				}
				catch (Exception e)
				{
				    errorMsg = res.getString("msgLoadWearerEmployment");
				    ExceptionHandlerServer.handleWithLogOnly(e, errorMsg);
				}
			    }
			}

			Scan scan = new Scan();
			try
			{
			    errorMsg = null;
			    scan.setBusinessUnit(uniqueItem.getBusinessUnit());
			    scan.setPrimaryID(uniqueItem.getPrimaryID());
			    scan.setUniqueItemLink(new UniqueItemLink(uniqueItemID));
			    scan.setScanTimestamp(new Timestamp(date.getTime()));
			    scan.setSecondaryID(uniqueItem.getSecondaryID());
			    // The wearer employment is linked only when the non-pool item's employment could
			    // be loaded above.
			    if (we != null && scan.getWearerEmploymentLink() == null)
			    {
				scan.setWearerEmploymentLink(new WearerEmploymentLink(we.getID()));
			    }
			    scan.setDistributionPointLink(
				    distrPointID > 0 ? new DistributionPointLink(distrPointID) : null);
			    scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
			    scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
			    if (code.equals("110"))
			    {
				scan.setStay(stayIssue);
				scan.setTransactionType(transactionTypeIssue);
				scan.setBatchnumber(String.valueOf(wearerNumber));
			    }
			    if (code.equals("120"))
			    {
				scan.setStay(staySoil);
				scan.setTransactionType(transactionTypeSoil);
			    }
			    scan.setPrevStay(uniqueItem.getPrevStay());
			    scan.setScanStation(null);
			    scan.setStatus(uniqueItem.getStatus());
			    scan.setIssueDate(null);
			    scan.setDaysLate(0);
			    scan.setReasonCode(null);
			    scan.setRoute(null);
			    scan.setCustomerOwned(uniqueItem.isCustomerOwned());
			    if (uniqueItem.getUniqueItemFixedInfo() != null)
			    {
				scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
			    }
			    scan.setYear(ABSUtil.getYearNumberOfWeek(date));
			    scan.setWeek(ABSUtil.getWeekNumber(date));
			    scan.setDayNo(ABSUtil.getABSDayOfWeek(date));
			    // The message is prepared before create, so a failing create reports the scan as
			    // existing, with its primary ID and timestamp.
			    errorMsg = res.getString("msgScanExists") + " " + scan.getPrimaryID() + ", "
				    + res.getString("msgTimestamp") + " " + scan.getScanTimestamp();
			    pdScan.create(scan);
			}
			catch (Exception e)
			{
			    // Any message prepared earlier takes precedence over the exception text.
			    errorMsg = errorMsg == null ? e.getMessage() : errorMsg;
			    ExceptionHandlerServer.handle(e);
			}
			if (code.equals("110"))
			{
			    // Only pool items of customers with general pool ordering set to 1 add to a
			    // delivery variation.
			    if (customerGarmentDispenser.getGeneralPoolOrdering() == 1 && uniqueItem.getPoolItem() == 1)
			    {
				GarmentDispenser gd = null;
				if (pdCustomerGarmentDispenser.existsCGDForCustomer(custID, -1))
				{
				    gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(custID,
					    dp.getDeliveryPoint().getID());
				}
				if (distrPointID > 0)
				{
				    boolean ssAddORSToExistingPN = AppServer.getInstance()
					    .getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),
						    "ADDORSTOEXISTINGPN");
				    // The plant setting is applied only to products of pack type 2. For all other
				    // products this is false.
				    boolean addToExistingPN = uniqueItem.getProduct()
					    .getPackType() == 2 ? ssAddORSToExistingPN : false;

				    Date deliveryDate = new Date(System.currentTimeMillis());
				    // One delivery variation per distribution point, product, size, finishing
				    // method and today's date collects the issues. The first issued item creates
				    // it with amount 1, and each further issue adds 1.
				    DeliveryVariations dv = pdDeliveryVariations.getDeliveryVariationsForIssuePool(
					    distrPointID, uniqueItem.getProduct().getID(),
					    uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(),
					    deliveryDate);
				    // This is the first issue today for this combination.
				    if (dv == null)
				    {
					dv = new DeliveryVariations();
					dv.setDistributionPoint(new DistributionPoint(distrPointID));
					dv.setProduct(new Product(uniqueItem.getProduct().getID()));
					dv.setSizeDefinition(new SizeDefinition(uniqueItem.getSizeDefinition().getID()));
					dv.setFinishingMethod(new FinishingMethod(uniqueItem.getFinishingMethod().getID()));
					dv.setDeliveryDate(deliveryDate);
					dv.setAmount(1);
					dv.setFixedAmount(false);
					dv.setProcessed(false);
					dv.setCauseNote(null);
					dv.setPackingNote(null);
					dv.setOrigin(6);
					dv.setSoilCountSubType(0);
					dv.setAdjustmentReason(null);
					dv.setUpdateRentQty(false);
					dv.setReference(gd.getCode());
					dv.setAddToExistingPN(addToExistingPN);
					dv.setSystemUserID(0);
					pdDeliveryVariations.create(dv);
				    }
				    else
				    {
					// A further issue on the same day for the same combination adds one to the
					// existing amount.
					dv.setAmount(dv.getAmount() + 1);
					dv.setUpdateRentQty(false);
					dv.setReference(gd.getCode());
					dv.setAddToExistingPN(addToExistingPN);
					dv.setSystemUserID(0);
					pdDeliveryVariations.store(dv);
				    }
				}
			    }

			    if (AppServer.getInstance().hasModule("KUAADVANCED"))
			    {
				processNoRegularOutscan(wearerNumber, uniqueItem, customerGarmentDispenser, custID,
					dp.getDeliveryPoint().getID(), scan);
			    }
			}

			customerGarmentDispenser.setLastImport(new Date(System.currentTimeMillis()));
			// Each stored counter is the running total at this point of the file, so it excludes
			// the current line and all later lines.
			customerGarmentDispenser.setNumberTransImported(noOfImportedLines);
			customerGarmentDispenser.setNumberErrors(crtLine - noOfImportedLines);
			pdCustomerGarmentDispenser.storeInfo(customerGarmentDispenser);
		    }

		    // process stock count transaction
		    if (code.equals("150"))
		    {
			int i = 1;
			String idCode = importline[i++]; //specific garment unique number | non specific GROC
			// The second field is parsed only to check that it is numeric. A non-numeric value
			// ends the whole import through the outer catch.
			Long.parseLong(importline[i++]);
			String dateString = importline[i++];
			String[] dateSplit = dateString.split("\\-", 0);

			Date countDate = getDateFromString(dateSplit[0] + dateSplit[2] + dateSplit[1], 8);
			String productCode = importline[i++];
			// No size code is read from the line, so null is passed on.
			String sizeCode = null;

			// first get the unique item
			long uniqueItemID = pdUniqueItem.getUniqueItemID(idCode, false, false, !isExportSecondary,
				isExportSecondary);
			UniqueItem uniqueItem = null;

			if (uniqueItemID <= 0)
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgGarmentNotInDatabase"));
			    continue;
			}
			// Stock count lines accept only non-pool items.
			if (!pdUniqueItem.uniqueItemNonPoolExists(uniqueItemID))
			{
			    writeImportError(log, crtLine, importLine, transaction,
				    res.getString("msgGarmentNotInDatabase"));
			    continue;
			}
			uniqueItem = new UniqueItemNonPool(uniqueItemID);
			pdUniqueItemNonPool.load((UniqueItemNonPool) uniqueItem);
			DistributionPoint dp = null;
			if (uniqueItem.getDistributionPointID() > 0)
			{
			    dp = new DistributionPoint(uniqueItem.getDistributionPointID());
			    pdDistributionPoint.load(dp);
			}
			else
			{
			    // Without a direct distribution point, the one of the wearer employment is used.
			    // This expects the item to have an employment with a distribution point.
			    UniqueItemNonPool uinp = (UniqueItemNonPool) uniqueItem;
			    pdUniqueItemNonPool.load(uinp);
			    dp = new DistributionPoint(uinp.getWearerEmployment().getDistributionPoint().getID());
			}
			// exceptions of this method are not caught here, so the line is then not counted as imported
			pdInternetOrder.processImportStockCountTransaction(uniqueItem, dp, countDate, productCode,
				sizeCode);
		    }

		    // the line is imported completely
		    noOfImportedLines++;
		    // Each line is committed on its own, so lines before a failing line stay stored. A
		    // line left by continue is not committed here and counts as failed.
		    Transaction.commit();
		}
	    }
	    catch (ServerArchipelException e)
	    {
		// a failing line stops the import; its changes are rolled back
		writeImportError(log, crtLine, importLine, transaction, res.getString("msgLineFormat"));
		ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		Transaction.rollback();
	    }
	}
	catch (FileNotFoundException e)
	{
	    errorMsg = res.getString("msgImportFile") + " " + path + " " + res.getString("msgnot_found_1");
	    log.addMessageLinePlusNewLine(errorMsg, 3);
	    // Only a missing file or a read failure is logged to the process log, at level 3.
	    return null;
	}
	catch (ServerArchipelException e)
	{
	    errorMsg = res.getString("msgFailReadImportFile") + " " + path;
	    //set error message in log file
	    log.addMessageLinePlusNewLine(errorMsg, 3);
	    return null;
	}
	catch (Exception exx)
	{
	    ExceptionHandlerServer.handleWithLogOnly(exx, obvatia.util.Constants.EMPTY_STRING);
	    return null;
	}
	finally
	{
	    try
	    {
		if (bufferedReader != null)
		{
		    bufferedReader.close();
		}
	    }
	    catch (IOException ioe)
	    {
		ExceptionHandlerServer.handle(ioe);
	    }

	    pairSuccessError = new ArrayList();
	    pairSuccessError.add(noOfImportedLines);
	    // The result list holds, in order: imported lines, failed lines, total lines, then the
	    // add, change, delete and issue counters.
	    pairSuccessError.add(crtLine - noOfImportedLines);
	    pairSuccessError.add(crtLine);
	    pairSuccessError.add(addOpOk);
	    pairSuccessError.add(changeOpOk);
	    pairSuccessError.add(deleteOpOk);
	    pairSuccessError.add(issueOpOk);
	}
	// This is reached only when no outer catch returned null; the finally block builds the list,
	// but a return null from a catch still takes effect.
	return (pairSuccessError);

    }

	/**
	 * For a pool item taken out without a regular outscan, links the item and scan
	 * to the wearer's first employment and records a delivery scan for it.
	 */
	private void processNoRegularOutscan(final long wearerNumber, final UniqueItem uniqueItem, final CustomerGarmentDispenser customerGarmentDispenser, final long custID, long dpID, Scan scan) throws ServerArchipelException {
		// All conditions must hold: outscan processing is on, the matching pool type has its
		// no-regular-outscan flag set to exactly 1, and the item is a pool item (1). Anything else
		// leaves item and scan untouched.
		if (customerGarmentDispenser.isProcessOutscan() && ((customerGarmentDispenser.isCustomerRelatedPool() && customerGarmentDispenser.getNoRegularOutscanCustPool() == 1) || (customerGarmentDispenser.isGeneralPool() && customerGarmentDispenser.getNoRegularOutscanGenPool() == 1)) && uniqueItem.getPoolItem() == 1) {
			long wearerID = pdWearer.getWearerByNumber(custID, wearerNumber);
			// The wearer's first employment by sequence number is used; item, scan and delivery
			// scan all point to this one employment.
			long wearerEmploymentID = pdWearerEmployment.getFirstSequenceNumberWearerEmploymentForWearer(wearerID);
			WearerEmployment wearerEmployment = new WearerEmployment(wearerEmploymentID);
			pdWearerEmployment.loadInfo(wearerEmployment);
			GarmentDispenser gd = null;
			
			// The dispenser lookup only runs when the customer has a dispenser entry; gd stays
			// null otherwise and is not used further.
			if (pdCustomerGarmentDispenser.existsCGDForCustomer(custID, -1)) {
				gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(custID, dpID);
			}
			
			uniqueItem.setLastWearerEmploymentLink(new WearerEmploymentLink(wearerEmploymentID));
            pdUniqueItem.storeInfo(uniqueItem);
            
            // The distribution point comes from the loaded employment, so loadInfo must run before
            // this line.
            scan.setDistributionPointLink(new DistributionPointLink(wearerEmployment.getDistributionPoint().getID()));
	    	scan.setWearerEmploymentLink(new WearerEmploymentLink(wearerEmploymentID));
	    	// The scan is stored before the delivery scan is created, so both carry the same
	    	// employment and distribution point.
	    	pdScan.storeInfo(scan);
	    	DeliveryScan deliveryScan = new DeliveryScan();
	    	deliveryScan.setBusinessUnit(session.getCurrentBusinessUnit());
	    	deliveryScan.setScanTimeStamp(new Timestamp(System.currentTimeMillis()));
			deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
			deliveryScan.setCustomerLink(new CustomerLink(custID));
			deliveryScan.setWearerEmploymentLink(new WearerEmploymentLink(wearerEmploymentID));
			deliveryScan.setDistributionPointLink(new DistributionPointLink(wearerEmployment.getDistributionPoint().getID()));
			deliveryScan.setDeliveryPointLink(new DeliveryPointLink(dpID));
			deliveryScan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
			deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
			deliveryScan.setFinishingMethod(uniqueItem.getFinishingMethod());
			deliveryScan.setRouteControl(null);
			deliveryScan.setPackingNote(null);
			deliveryScan.setPreviousStay(uniqueItem.getPrevStay());
			deliveryScan.setFromStock(false);
			deliveryScan.setReasonCode(null);
			// The plant department is the first one found for the current business unit's plant.
			deliveryScan.setPlantDepartment(new PlantDepartment(helperService.getFirstID("PLANTDEPARTMENT", "PLANTDEPARTMENT_ID", "PLANT_ID", Long.valueOf(session.getCurrentBusinessUnit().getPlant().getID()))));
			deliveryScan.setChargeWashing(true);
			deliveryScan.setScanStation(session.getWorkstationCode());
			pdDeliveryScan.create(deliveryScan);
		}
				
	}

	private ArrayList importGDInformation(ScheduledProcessLogFile log, String path, Customer customer, int importType,
			boolean isExportSecondary, Stay stay, TransactionType transactionType, boolean hasKuaAdvanced,
			boolean processTransAsOutscan, boolean processTransAsInscan, BusinessUnit custBU, Plant plant,
			boolean noRegularOutscan, ScanProcedures scanProcedures) throws ServerArchipelException {

		boolean importClean = (importType == 0);
		boolean importIssue = (importType == 1);
		boolean importSoil = (importType == 2);
		boolean importKR = (importType == 3);

		ArrayList pairSuccessError = null;

		String idCode = null;
		String flagCode = null;
		String dateTime = null;
		Object personalNumber = null;
		Long customerNumber = null;
		java.util.Date utilDate;
		Timestamp timeStamp = null;

		int crtLine = 0;
		int noOfImportedLines = 0;
		int noOfImportedFlags = 0;

		BufferedReader bufferedReader = null;
		String importLine;
		String errorMsg = "";

		long newWearerID;
		long newWearerEmploymentID = -1L;

		String transaction = "";
		boolean lastLineOK = false;

		try {

			FileInputStream fis = new FileInputStream(path);

			Charset asciiCharset  = getAsciiCharset();

			bufferedReader = new BufferedReader(new InputStreamReader(fis, asciiCharset));
			importLine = null;

			boolean isLTS = (CustomerCode.LTS.getCode()).equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
			boolean isBOH = (CustomerCode.BOH.getCode()).equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
			boolean isVOS = (CustomerCode.VOS.getCode()).equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());

			// For these companies every non-KR field starts one position later, which is why the
			// offsets below add positionsToAdd. Example: a clean line becomes 32 characters long
			// instead of 31.
			int positionsToAdd = isLTS || isBOH || isVOS ? 1 : 0; // LTS, BOH and VOS lines are shifted by one position
			int defaultEmblemNameSS = AppServer.getInstance().getIntSettingValue(plant, "DEFAULTEMBLEMNAME");

			// The flag is reset for each file because the instance is prototype-scoped and may run
			// several imports.
			hasProcessedErrors = false;

			try {

				while ((importLine = bufferedReader.readLine()) != null) {

					crtLine++;

					// skip the header lines: one for KR files, two for the others
					if ((crtLine == 1) || (crtLine == 2 && !importKR)) {
						continue;
					}

					// Only a KR file has a "999" trailer. lastLineOK stays true only if "999" is
					// the last line read, because any later line resets it.
					if (importKR && importLine.trim().equals("999")) {
						lastLineOK = true;
						continue;
					} else {
						lastLineOK = false;
					}

					ArrayList posibleTrans = new ArrayList<>();
					posibleTrans.add("001");
					posibleTrans.add("002");
					posibleTrans.add("003");
					posibleTrans.add("004");
					posibleTrans.add("400");
					posibleTrans.add("401");
					posibleTrans.add("600");
					posibleTrans.add("601");

					// This runs before the length check, so a line shorter than three characters
					// throws here. The outer catch then stops the whole file, not just this line.
					String transNr = importLine.substring(0, 3);
					if (importKR && !posibleTrans.contains(importLine.substring(0, 3))) {
						writeImportError(log, crtLine, importLine, res.getString("Unknown"), res.getString("Transaction_not"));
						continue;
					}

					transaction = transNr;
					// For non-KR imports the import type decides the label, because the first
					// three characters are part of the ID code, not a transaction number. For KR
					// files the number is tested first, so a KR "003" line still reaches its own
					// branch.
					if (transNr.equals("001") || importClean) {
						transaction = res.getString("Clean_in_garment");
					} else if (transNr.equals("002") || importIssue) {
						transaction = res.getString("Desk_scan_issue_to");
					} else if (transNr.equals("003")) {
						transaction = res.getString("Out_of_garment");
					} else if (transNr.equals("004") || importSoil) {
						transaction = res.getString("Soiled_in_garment");
					} else if (transNr.equals("400")) {
						transaction = res.getString("Import_wearers");
					} else if (transNr.equals("401")) {
						transaction = res.getString("delete_wearers");
					} else if (transNr.equals("600")) {
						transaction = res.getString("create_update_wearer_inventories");
					} else if (transNr.equals("601")) {
						transaction = res.getString("delete_wearer_inventories");
					}

					// Lines with the wrong length are rejected before any substring is taken, so
					// the fixed offsets below cannot run past the end of the line. KR transactions
					// 600, 401 and 601 are not length-checked here, so shorter lines of those
					// types can throw StringIndexOutOfBoundsException further on.
					if (((importClean || importSoil) && importLine.length() != 31 + positionsToAdd)
							|| (importIssue && importLine.length() != 45 + positionsToAdd)
							|| (importKR && transNr.equals("400")
							&& importLine.length() != 161)
							|| (importKR && transNr.equals("001")
							&& importLine.length() != 77)
							|| (importKR && !transNr.equals("001") && !transNr.equals("400")
							&& !transNr.equals("600") && !transNr.equals("401")
							&& !transNr.equals("601")
							&& importLine.length() != 101)) {

						writeImportError(log, crtLine, importLine, transaction, res.getString("msgLineLengthNotOk"));
						continue;
					}

					CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(customer.getID());
					pdCustomerGarmentDispenser.loadInfo(customerGarmentDispenser);

					// Wearer and inventory transactions need a customer that has both wearer
					// import and enhanced mode enabled. The check is repeated for every line,
					// because the dispenser settings are reloaded on each line.
					if ((!customerGarmentDispenser.isImportWearerTrans() || !customerGarmentDispenser.isEnhanced())
							&& (transNr.equals("400") || transNr.equals("401")
							|| transNr.equals("600") || transNr.equals("601"))) {

						writeImportError(log, crtLine, importLine, transaction,
								res.getString("msgCustomerNotConfiguredForImportWearer"), true);
						continue;
					}

					try {

						if (!transNr.equals("400") && !transNr.equals("401")
								&& !transNr.equals("600") && !transNr.equals("601")) {

							// in first step we track customer and wearer
							if (importKR) {
								if (transNr.equals("001")) {
									errorMsg = res.getString("msgWrongCustomer") + " " + importLine.substring(3, 15);
									customerNumber = ABSUtil.toLong(importLine.substring(3, 15).trim(), -1);
									if (customerNumber == -1) {
										writeImportError(log, crtLine, importLine, transaction, errorMsg);
										continue;
									}
									idCode = importLine.substring(39, 63).trim();
									dateTime = importLine.substring(63, 77);
								} else {
									errorMsg = res.getString("msgWrongCustomer") + " " + importLine.substring(3, 15);
									customerNumber = ABSUtil.toLong(importLine.substring(3, 15).trim(), -1);
									if (customerNumber == -1) {
										writeImportError(log, crtLine, importLine, transaction, errorMsg);
										continue;
									}

									errorMsg = res.getString("msgWrongWearer") + " " + importLine.substring(27, 39);
									String line = importLine.substring(27, 39).trim();
									personalNumber = readPersonalNumber(line, customerGarmentDispenser);
									// An empty personal number on a KR line is only logged as an
									// error. The line is still processed, unless the raw field
									// held text that could not be read as a number.
									if (isEmptyPersonalNumber(personalNumber, customerGarmentDispenser)) {
										if (line != null && !line.isEmpty()) {
											errorMsg = res.getString("msgCustomerSetUseWearer") + " " + importLine.substring(27, 39);
											writeImportError(log, crtLine, importLine, transaction, errorMsg);
											continue;
										}
										writeImportError(log, crtLine, importLine, transaction, errorMsg);
									}
									idCode = importLine.substring(63, 87).trim();

									dateTime = importLine.substring(87, 101);
								}

							} else {

								idCode = importLine.substring(0, 15 + positionsToAdd).trim();

								if (importClean || importSoil) {

									flagCode = importLine.substring(15 + positionsToAdd, 17 + positionsToAdd);
									dateTime = importLine.substring(17 + positionsToAdd, 31 + positionsToAdd);

								} else {
									if (isLTS || isBOH || isVOS) {
										errorMsg = res.getString("msgWrongWearer") + " " + importLine.substring(17, 31);
										personalNumber = readPersonalNumber(importLine.substring(17, 31).trim(), customerGarmentDispenser);
										dateTime = importLine.substring(31, 45);
									} else {
										errorMsg = res.getString("msgWrongWearer") + " " + importLine.substring(15, 30);
										personalNumber = readPersonalNumber(importLine.substring(15, 30).trim(), customerGarmentDispenser);
										dateTime = importLine.substring(30, 44);
									}
									// Issue lines need a personal number; unlike KR lines, they
									// are skipped when it is empty.
									if (isEmptyPersonalNumber(personalNumber, customerGarmentDispenser)) {
										writeImportError(log, crtLine, importLine, transaction, errorMsg);
										continue;
									}
								}
							}

							long uniqueItemID = -1L;
							// The last two flags select lookup by the secondary ID or by the
							// primary ID. Exactly one of them is true.
							uniqueItemID = pdUniqueItem.getUniqueItemID(idCode, false, false, !isExportSecondary, isExportSecondary);

							if (uniqueItemID <= 0) {
								errorMsg = res.getString("msgUniqueitem") + " "
										+ (isExportSecondary ? res.getString("msgSecondary") : res.getString("msgPrimary")) + " "
										+ idCode + " " + res.getString("msgdoesnotexist");
								writeImportError(log, crtLine, importLine, transaction, errorMsg);
								continue;
							}

							errorMsg = res.getString("msgWrongDateTime") + " " + dateTime;
							utilDate = null;
							try {
								if (importKR) {
									timeStamp = ABSUtil.getTimestampFromString2(dateTime);
								} else {
									timeStamp = ABSUtil.getTimestampFromString(dateTime);
								}
								utilDate = new java.util.Date(timeStamp.getTime());
							} catch (Exception exx) {
								writeImportError(log, crtLine, importLine, transaction, errorMsg);
								continue;
							}
							errorMsg = "";

							int poolItem = pdUniqueItem.getPoolItem(uniqueItemID);
							// Only pool type 2 is accepted here. Types 0, 1 and 3 get a specific
							// message. Any other value is rejected with only the generic ID text.
							if (poolItem != 2) {
								errorMsg = res.getString("msgUniqueitem") + " "
										+ (isExportSecondary ? res.getString("msgSecondary") : res.getString("msgPrimary")) + " "
										+ idCode + " ";
								switch (poolItem) {
								case 0:
									errorMsg += res.getString("msgIsStockItem");
									break;
								case 1:
									errorMsg += res.getString("msgIsPoolItem");
									break;
								case 3:
									errorMsg += res.getString("msgIsORPackItem");
									break;
								default:
									break;
								}

								writeImportError(log, crtLine, importLine, transaction, errorMsg);
								continue;
							}

							UniqueItem uniqueItem = null;

							/* BEGIN: load parameters and check validity of data (corresponding to primary ID and customer) */
							if (pdUniqueItem.uniqueItemNonPoolExists(uniqueItemID)) {
								uniqueItem = new UniqueItemNonPool(uniqueItemID);
							} else {
								errorMsg = res.getString("msgUniqueitem") + " "
										+ (isExportSecondary ? res.getString("msgSecondary") : res.getString("msgPrimary")) + " "
										+ idCode + " " + res.getString("msgNonPoolItem");
								writeImportError(log, crtLine, importLine, transaction, errorMsg);
								continue;
							}

							ArrayList uiFlags = null;
							// The flag code is looked up first by its dispenser export code and
							// then by its plain code. It is attached only if the item does not
							// already carry that flag.
							if (importSoil && flagCode != null && !flagCode.trim().equals("")) {
								long flagID = -1L;
								try {
									flagID = HelperService.getIDByCode("FLAG", "EXPORTGDCODE",
											"FLAG_ID", flagCode);
								} catch (ExhaustedResultSetException erse) {
									try {
										errorMsg = res.getString("msgFlag") + " " + flagCode + " " + res.getString("msgdoesnotexist");
										flagID = HelperService.getIDByCode("FLAG", "CODE", "FLAG_ID", flagCode);
									} catch (ExhaustedResultSetException erse2) {
										// This line is not skipped. flagID stays -1, so the item
										// is imported without a flag.
										writeImportError(log, crtLine, importLine, transaction, errorMsg);
									}
								}
								if (flagID != -1L) {
									try {
										HelperService.getIDByCode("UNIQUEITEMFLAG",
												"UNIQUEITEM_ID", "UNIQUEITEM_ID", uniqueItemID,
												"FLAG_ID", flagID);
									} catch (ExhaustedResultSetException ex) {
										UniqueItemFlag uif = new UniqueItemFlag(flagID);
										uif.setStartDate(new Date(timeStamp.getTime()));
										uif.setDbFlag('I');
										uiFlags = new ArrayList<>();
										uiFlags.add(uif);
										uniqueItem.setAllUniqueItemFlags(uiFlags);
									}
								}
							}

							pdUniqueItem.loadInfo(uniqueItem);

							pdUniqueItemNonPool.loadInfo((UniqueItemNonPool) uniqueItem);

							// KR lines carry their own customer number, which must match the
							// customer the item belongs to. Other files trust the customer passed
							// in.
							if (importKR) {
								pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool) uniqueItem).getWearerEmployment());
								Customer cust = pdCustomer.getCustomerMinimalInfo(uniqueItem.getCustomer().getID());
								if (cust.getNumber() != customerNumber) {
									writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongCustomer2"));
									continue;
								}
							}

							uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
							pdUniqueItemFixedInfo.load(uniqueItem.getUniqueItemFixedInfo());

							pdUniqueItem.loadSecondaryIDInfo(uniqueItem);
							/* END: load parameters and check validity of data (corresponding to primary ID, secondary ID and customer) */

							UniqueItem uiOutScan = null;
							boolean hasOutScan = false;
							// The outscan must be prepared before loadBusinessUnit and before the
							// stay changes, because it reads the item's current state.
							if (hasKuaAdvanced && processTransAsOutscan
									&& (importIssue || (importKR && transNr.equals("002")))) {
								try {
									scanProcedures.getUniqueItemForOutScan(uniqueItem, log);
									hasOutScan = true;
								} catch (ScanException ex) {
									hasOutScan = false;
									writeImportError(log, crtLine, importLine, transaction,
											res.getString("msgOutScanNotProcessed") + " " + ex.getMessage());
									continue;
								} catch (Exception e) {
									hasOutScan = false;
									errorMsg = e.getMessage();
									ExceptionHandlerServer.handle(e);
									// Errors other than ScanException are rethrown to the per-line
									// handler, which rolls the line back. A ScanException only
									// skips the line.
									throw e;
								}
							}

							loadBusinessUnit(uniqueItem);

							UniqueItem uiInScan = null;
							boolean hasInScan = false;
							if (hasKuaAdvanced && processTransAsInscan
									&& (importSoil || (importKR && transNr.equals("004")))) {
								try {
									scanProcedures.getUniqueItemForInScan(uniqueItem, log);
									hasInScan = true;
								} catch (ScanException ex) {
									hasInScan = false;
									writeImportError(log, crtLine, importLine, transaction,
											res.getString("msgInScanNotProcessed") + " " + ex.getMessage());
									continue;
								} catch (Exception e) {
									hasInScan = false;
									errorMsg = e.getMessage();
									ExceptionHandlerServer.handle(e);
									throw e;
								}
							}

							UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
							pdUniqueItemNonPool.loadInfo(uniqueItemNonPool);
							if (uniqueItemNonPool.getWearerEmployment() != null) {
								try {
									pdWearerEmployment.loadJustInfo(uniqueItemNonPool.getWearerEmployment());
									pdWearer.loadInfo(uniqueItemNonPool.getWearerEmployment().getWearer());
									if (uniqueItem.getCustomer() != null) {
										uniqueItem.getCustomer().setChargeWashFirstIssue(pdCustomer.isCustomerChargeWashFirstIssue(uniqueItem.getCustomer().getID()));
									}
								} catch (Exception e) {
									errorMsg = res.getString("msgLoadWearerEmployment");
									ExceptionHandlerServer.handleWithLogOnly(e, errorMsg);
								}
							}
							Scan scan = new Scan();
							newWearerEmploymentID = -1L;
							// Issue lines (and KR lines other than 001) must match the wearer that
							// owns the item. The only exception is a pool dummy wearer, whose item
							// is moved to the wearer's employment that uses a dispenser.
							if ((importIssue || importKR) && !(importKR && transNr.equals("001"))) {
								newWearerID = -1;
								String msg = res.getString("msgWearer");
								try {
									if (customerGarmentDispenser.useWearerNumber()) {
										newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()),
												"WEARERNUMBER", personalNumber);
									} else {
										msg += " " + res.getString("withAdminNumber");
										newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", Long.valueOf(customer.getID()),
												"CUSTOMEREMPLOYEENUMBER", personalNumber);
									}
								} catch (Exception e) {
									newWearerID = -1L;
									// If the wearer lookup fails and the item belongs to a real
									// wearer, the line is skipped silently. For a pool wearer, the
									// pool wearer's own dispenser employment is used instead.
									if (!uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool()) continue;
								}

								if (newWearerID != uniqueItemNonPool.getWearerEmployment().getWearer().getID()) {
									//unique item is linked to different wearer than the wearer in the import line
									if (!uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool()) {
										writeImportError(log, crtLine, importLine, transaction,
												res.getString("msgWearer") + " " + uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber()
														+ " " + res.getString("msgForCust") + " "
														+ customer.getNumber() + " " + res.getString("msgIsNotPool"));

										continue;
									}

									//unique item is linked to a pool wearer: look up the wearer employment with a garment dispenser
									if (newWearerID == -1L) {
										newWearerEmploymentID = pdWearerEmployment.getWearerEmploymentIDWithGD(
												uniqueItemNonPool.getWearerEmployment().getWearer().getID());
									} else {
										newWearerEmploymentID = pdWearerEmployment.getWearerEmploymentIDWithGD(newWearerID);
									}

									if (newWearerEmploymentID != -1L) {
										//update link
										uniqueItem.setLastWearerEmploymentLink(new WearerEmploymentLink(newWearerEmploymentID));

										scan.setWearerEmploymentLink(uniqueItemNonPool.getLastWearerEmploymentLink());
										WearerEmployment delScanWE = new WearerEmployment(newWearerEmploymentID);
										pdWearerEmployment.loadInfo(delScanWE);
										if (delScanWE.getDistributionPoint() != null) {
											scan.setDistributionPointLink(new DistributionPointLink(delScanWE.getDistributionPoint().getID()));
										}
									} else {
										writeImportError(log, crtLine, importLine, transaction,
												msg + " " + personalNumber + " " + res.getString("msgIsNotUsingGD")
														+ " " + res.getString("msgScanLinkedToPool") + " "
														+ uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber() + " "
														+ uniqueItemNonPool.getWearerEmployment().getWearer().getFullName(),
												true);
									}
								}
							}

							if (hasOutScan) {
								try {
									if (!noRegularOutscan) {
										scanProcedures.processGDOutScan(uniqueItem, true, uniqueItem.getBusinessUnit(),
												new Timestamp(timeStamp.getTime() + 2000), newWearerEmploymentID);
										//when import scans, create an outscan also

									} else {
										//without a regular outscan only items of a pool wearer get a delivery scan before returning to stock
										if (uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool()) {
											scanProcedures.createDeliveryScanBeforeReturnToStockUniqueItem(uniqueItemNonPool, newWearerEmploymentID);
										}
									}
								} catch (UniqueConstrainedException uex) {
									errorMsg = res.getString("msgScanExists") + " " + uniqueItem.getPrimaryID() + ", "
											+ res.getString("msgTimestamp") + " " + timeStamp;
									ExceptionHandlerServer.handle(uex);
									throw uex;
								} catch (Exception e) {
									errorMsg = e.getMessage();
									ExceptionHandlerServer.handle(e);
									throw e;
								}
							}

							// The previous stay must be saved before the new stay is set, so that
							// the scan row shows the change.
							uniqueItem.setPrevStay(uniqueItem.getStay());
							if (!importKR) {
								uniqueItem.setStay(stay);
							} else {
								if (transNr.equals("001")) {
									uniqueItem.setStay(stayClean);
									transactionType = transactionTypeClean;
								} else if (transNr.equals("002")) {
									uniqueItem.setStay(stayIssue);
									transactionType = transactionTypeIssue;
								} else if (transNr.equals("003")) {
									uniqueItem.setStay(stayOutOfGD);
									transactionType = transactionTypeOutOfGD;
								} else if (transNr.equals("004")) {
									uniqueItem.setStay(staySoil);
									transactionType = transactionTypeSoil;
								}
							}
							uniqueItem.setStayChangeDate(timeStamp);
							uniqueItem.setLastScanDate(timeStamp);

							try {
								pdUniqueItem.storeInfo(uniqueItem);
							} catch (Exception e) {
								errorMsg = e.getMessage();
								ExceptionHandlerServer.handle(e);
								throw e;
							}

							if (uiFlags != null) {
								try {
									pdUniqueItemFlag.storeAll(uniqueItemID, uiFlags);
									noOfImportedFlags++;
								} catch (Exception e) {
									errorMsg = e.getMessage();
									ExceptionHandlerServer.handle(e);
									throw e;
								}
							}

							// A failure while creating the scan is only logged. The line is still
							// committed and counted as imported.
							try{
								errorMsg = null;

								scan.setBusinessUnit(customer.getDefaultBU());
								scan.setScanStation(null);
								scan.setScanTimestamp(timeStamp);
								scan.setPrimaryID(uniqueItem.getPrimaryID());
								scan.setUniqueItemLink(new UniqueItemLink(uniqueItemID));
								scan.setSecondaryID(uniqueItem.getSecondaryID());
								scan.setCustomerLink(new CustomerLink(customer.getID()));

								// A distribution point or employment taken from the dispenser
								// employment above has priority over the item's own.
								if (uniqueItemNonPool.getWearerEmployment().getDistributionPoint() != null && scan.getDistributionPointLink() == null) {
									scan.setDistributionPointLink(new DistributionPointLink(uniqueItemNonPool.getWearerEmployment().getDistributionPoint().getID()));
								}
								if (uniqueItemNonPool.getWearerEmployment() != null && scan.getWearerEmploymentLink() == null) {
									scan.setWearerEmploymentLink(new WearerEmploymentLink(uniqueItemNonPool.getWearerEmployment().getID()));
								}

								scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
								scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
								scan.setStatus(uniqueItem.getStatus());
								scan.setStay(uniqueItem.getStay());
								scan.setPrevStay(uniqueItem.getPrevStay());
								scan.setIssueDate(null);
								scan.setReasonCode(null);
								scan.setCustomerOwned(uniqueItem.isCustomerOwned());

								scan.setYear(ABSUtil.getYearNumberOfWeek(utilDate));
								scan.setWeek(ABSUtil.getWeekNumber(utilDate));
								scan.setDayNo(ABSUtil.getABSDayOfWeek(utilDate));

								if (uniqueItem.getUniqueItemFixedInfo() != null) {
									scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
								}

								scan.setTransactionType(transactionType);

								// The message is set just before create(), so that a failed
								// insert, for example a duplicate scan, reports the item and the
								// timestamp.
								errorMsg = res.getString("msgScanExists") + " " + scan.getPrimaryID() + ", " + res.getString("msgTimestamp") + " " + scan.getScanTimestamp();
								pdScan.create(scan);

							} catch(Exception e){

								errorMsg = (errorMsg == null ? e.getMessage() : errorMsg);
								ExceptionHandlerServer.handle(e);
							}

							if (hasInScan) {
								try {
									scanProcedures.processGDInScan(uniqueItem, custBU, timeStamp);
								} catch (UniqueConstrainedException uex) {
									errorMsg = res.getString("msgScanExists") + " " + uniqueItem.getPrimaryID() + ", "
											+ res.getString("msgTimestamp") + " " + timeStamp;
									ExceptionHandlerServer.handle(uex);
									throw uex;
								} catch (Exception e) {
									errorMsg = e.getMessage();
									ExceptionHandlerServer.handle(e);
									throw e;
								}
							}

						} else if (transNr.equals("400")) {
							// import wearers
							personalNumber = readPersonalNumber(importLine.substring(3, 15).trim(), customerGarmentDispenser);
							// A customer number that is not numeric throws NumberFormatException.
							// That is not caught per line, so it aborts the remaining lines of the
							// file.
							customerNumber = Long.parseLong(
									importLine.substring(99, 111).trim());

							String depNo = importLine.substring(111, 123).trim();
							Customer cu = pdCustomer.getCustomerInfoByNumber(customerNumber);
							Department dep = pdDepartment.getDepartmentByNumberForGD(cu.getID(), depNo);
							long depID = -1L;
							if (dep == null) {
								writeImportError(log, crtLine, importLine, transaction,
										res.getString("msgDepartmentNotFoundForCustomerUsingFirstDep"), true);
								try {
									log.addMessageLinePlusNewLine(res.getString("msgGettingFirstDepartment"), 1);
									depID = pdDepartment.getFirstDepartmentOfCustomer(cu.getID(), true);
								} catch (ExhaustedResultSetException erse) {
									depID = -1L;
									writeImportError(log, crtLine, importLine, transaction,
											res.getString("msgNoDepartmentFoundForCustomer"));
									continue;
								}
								if (depID > 0) {
									dep = new Department(depID);
									pdDepartment.loadInfo(dep);
								}
							}

							DistributionPoint distributionPoint;
							if (customerGarmentDispenser.isEnhanced()) {
								String distributionPointString = importLine.substring(123, 135).trim();
								long distributionPointNumber = ABSUtil.toLong(distributionPointString, -1);
								long distributionPointID = -1L;
								if (distributionPointNumber > 0) {
									try {
										distributionPointID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID",
												"DEPARTMENT_ID", Long.valueOf(dep.getID()), "DISTRIBUTIONPOINTNUMBER", Long.valueOf(distributionPointNumber),
												"ACTIVE", "Y");
									} catch (ExhaustedResultSetException e) {
										distributionPointID = -1L;
									}
								}

								if (distributionPointID > 0) {
									distributionPoint = new DistributionPoint(distributionPointID);
									distributionPoint.setDepartment(dep);
								} else {
									String msg = res.getString("msgDistributionPoint") + " " + distributionPointString + " " + res.getString("msdDoesNotExistOrInactive");
									writeImportError(log, crtLine, importLine, transaction,	msg, true);

									ArrayList<DistributionPoint> distributionPoints = pdDistributionPoint.getAllLinkDistributionPointsForDepartment(customerNumber, dep.getNumber());
									// This assumes the department has at least one linked
									// distribution point; with an empty list, get(0) throws.
									distributionPoint = distributionPoints.get(0);

									msg = res.getString("msgUsing") + " " + distributionPoint.getDistributionPointNumber() + " " + res.getString("instead_");
									writeImportError(log, crtLine, importLine, transaction,	msg, true);
								}
							} else {
								ArrayList<DistributionPoint> distributionPoints = pdDistributionPoint.getAllLinkDistributionPointsForDepartment(customerNumber, dep.getNumber());
								distributionPoint = distributionPoints.get(0);
							}

							String dispenserCode = importLine.substring(151, 153).trim();
							GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForCode(cu.getID(), dispenserCode);
							if (gd == null) {
								writeImportError(log, crtLine, importLine, transaction,	res.getString("msgGarmentDispenserDoNotExist"));
								continue;
							}

							String functionCode = importLine.substring(155, 161).trim();
							long idFunction = pdWearerFunction.getWearerFunctionIDForCode(cu.getID(), functionCode);
							if(idFunction == -1L) {
								writeImportError(log, crtLine, importLine, transaction,	res.getString("msgFunctionDoesNotExists"), true);
							}

							if (customerGarmentDispenser.isImportWearerTrans() && customerGarmentDispenser.isEnhanced()) {
								long id = -1;
								if (customerGarmentDispenser.useWearerNumber()) {
									id = pdWearer.getWearerByNumber(cu.getID(), (Long) personalNumber);
								} else {
									try {
										id = HelperService.getIDByCode("WEARER", "WEARER_ID",
												"CUSTOMER_ID", Long.valueOf(cu.getID()), "CUSTOMEREMPLOYEENUMBER", personalNumber);
									}catch(ExhaustedResultSetException erse) {
										id = -1L;
									}
								}

								Wearer wearer = new Wearer(id);
								if (id != -1L) {
									pdWearer.loadInfo(wearer);
									pdWearer.loadDetails(wearer);
								}

								String name = importLine.substring(39, 79).trim();
								wearer.setFullName(name);
								if (wearer.getFullName().equals("")) {
									wearer.setFullName(String.valueOf(personalNumber));

									writeImportError(log, crtLine, importLine, transaction,
											res.getString("msgNoWearerFullName"), true);
								}

								String[] nameSplited = name.split("\\s");
								// The last word of the name becomes the search name. If the name
								// is empty, the personal number is used instead, cut to 19
								// characters when it is longer than 20.
								String searchName = nameSplited[nameSplited.length - 1];
								if (searchName.equals("")) {
									searchName = String.valueOf(personalNumber);
									if (searchName.length() > 20) {
										searchName = searchName.substring(0, 19);
									}
								}
								wearer.setSearchName(searchName.toUpperCase());

								wearer.setCustomer(cu);

								// Setting DEFAULTEMBLEMNAME selects the emblem name: 1 uses the
								// first word, 0 sets none, and any other value uses the full name.
								if (defaultEmblemNameSS == 1) {
									wearer.setEmblemName(nameSplited[0]);
								} else if (defaultEmblemNameSS != 0) {
									wearer.setEmblemName(name);
								}

								wearer.setFirstName(importLine.substring(79, 99).trim());

								try {
									Date dateActive = ABSUtil.getDate(importLine.substring(135, 143).trim(), "yyyyMMdd");
									if (dateActive == null) {
										wearer.setDateActive(new Date(System.currentTimeMillis()));
									} else {
										wearer.setDateActive(dateActive);
									}
								} catch (Exception e) {
									wearer.setDateActive(new Date(System.currentTimeMillis()));
								}

								try {
									Date dateEnd = ABSUtil.getDate(importLine.substring(143, 151).trim(), "yyyyMMdd");
									if (dateEnd == null) {
										wearer.setDateInactive(ABSUtil.getABSMaxDate());
									} else {
										wearer.setDateInactive(dateEnd);
										if(id != -1L) { // update case
											wearer.setChangeDateInactive(true);
											wearer.setRemoveResValueFromUI(true);
											// When the end date is today or earlier, lockers are
											// released first. The wearer is then only ended if no
											// work order is new or in progress; otherwise the line
											// is skipped.
											if (ABSUtil.compareSQLDates(wearer.getDateInactive(),
													new Date(System.currentTimeMillis())) <= 0) {
												releaseLockers(wearer.getWearerEmployments());
												ArrayList wolist = pdWorkOrder.getNewWorkOrdersForWearer(wearer.getID());
												boolean inProgressWO = pdWorkOrder.existsInProgressWorkOrdersForWearer(wearer.getID());

												if (inProgressWO || (wolist != null && wolist.size() > 0)) {
													writeImportError(log, crtLine, importLine, transaction, res.getString("msgQuitNotPossibleSkipRow"));
													continue;
												}
											}
											garmentService.updateWearerAndLockerOnTrans(wearer, false, true, false, true, false);
										}
									}
								} catch (IOException | ServerArchipelException e) {
									wearer.setDateInactive(ABSUtil.getABSMaxDate());
								}

								WearerEmployment wemp=null;
								if (id == -1L) {
									if (customerGarmentDispenser.useWearerNumber()) {
										wearer.setWearerNumber((Long) personalNumber);
										wearer.setCustomerEmployeeNumber(null);
									} else {
										wearer.setCustomerEmployeeNumber((String) personalNumber);
										wearer.setWearerNumber(garmentService.getDefaultNewWearerNumber(cu.getID(), true));
									}
									// New wearers get fixed defaults and exactly one employment,
									// with sequence number 1.
									wearer.setSex('M');
									wearer.setDummyForPool(false);
									wearer.setRemark(null);
									wearer.setFlag(null);
									wearer.setFlagStartDate(null);
									wearer.setGarmentsBudgetChangeDate(null);
									wemp = new WearerEmployment(-1);
									wearer.setWearerEmployments(new ArrayList<>(1));
									wearer.getWearerEmployments().add(wemp);
								}

								if(wearer.getWearerEmployments()!=null && wearer.getWearerEmployments().size() >0){
									wemp = wearer.getWearerEmployments().get(0);
									wemp.setCardNumber(importLine.substring(15, 39).trim());
									String dispenseCredit = importLine.substring(153, 155).trim();
									if("".equals(dispenseCredit)) {
										writeImportError(log, crtLine, importLine, transaction, res.getString("msgDispenseCreditNotEntered"), true);
									}
									wemp.setDispenseCredit(ABSUtil.toInt(dispenseCredit, 0));
									wemp.setDistributionPoint(distributionPoint);
									if(idFunction != -1L) {
										wemp.setWearerFunction(new WearerFunction(idFunction));
									}else {
										wemp.setWearerFunction(null);
									}
									wemp.setGarmentDispenser(gd);
									releaseLockers(wearer.getWearerEmployments());
									if (id == -1L) {
										wemp.setDbFlag('I');
									} else {
										wemp.setDbFlag('U');
									}
									wemp.setSequenceNumber((short) 1);
									wemp.setWearer(wearer);
								}

								if (id == -1L) {
									pdWearer.create(wearer);
								} else {
									pdWearer.store(wearer);
								}
							}
						} else if (transNr.equals("401")) {
							// delete wearers
							personalNumber = readPersonalNumber(importLine.substring(3, 15).trim(), customerGarmentDispenser);
							if (!deleteWearerForGD(transaction, personalNumber, customer.getID(),
									customerGarmentDispenser.isImportWearerTrans(), log, crtLine,
									importLine, customerGarmentDispenser.getUseWearerIDField())) {
								continue;
							}
						} else if (transNr.equals("600")) {
							// create/update inventories
							personalNumber = readPersonalNumber(
									importLine.substring(3, 15).trim(), customerGarmentDispenser);
							String productCode = importLine.substring(15, 27).trim();
							String sizeCode = importLine.substring(27, 39).trim();
							// -999 marks a missing or unparsable field. Dispense credit then falls
							// back to 0 and personal-fixed to 1, with a warning.
							int dispenseCredit = ABSUtil.toInt(importLine.substring(39, 41).trim(), -999);
							if(dispenseCredit == -999) {
								writeImportError(log, crtLine, importLine, transaction, res.getString("msgDispenseCreditNotEntered"), true);
								dispenseCredit = 0;
							}
							int personalFixed = ABSUtil.toInt(importLine.substring(43, 44).trim(), -999);
							if(personalFixed == -999) {
								writeImportError(log, crtLine, importLine, transaction, res.getString("msgPersonalFixedNotEntered"), true);
								personalFixed = 1;
							}

							long wearerEmploymentID = -1L;
							ProductListPerCustomer plpc = null;
							WearerInventory wi = null;

							Wearer wearer = pdWearer.getWearerByNumberGD(customer.getNumber(), personalNumber, customerGarmentDispenser.getUseWearerIDField());
							if (wearer != null) {
								wearerEmploymentID = pdWearerEmployment.getFirstSequenceNumberWearerEmploymentForWearer(wearer.getID());
								if (wearerEmploymentID > -1L) {
									plpc = pdProductListPerCustomer.getProductListPerCustomerForGD(customer.getNumber(), productCode, sizeCode);
									if (plpc != null) {
										wi = pdWearerInventory.getWearerInventoryForGD(customer.getNumber(), personalNumber, productCode, sizeCode,
												plpc.getFinishingMethod().getID(), customerGarmentDispenser.getUseWearerIDField());
										if (wi != null) {
											pdWearerInventory.updateWearerInventoryForGD(wi.getID(), dispenseCredit,
													personalFixed == 1 ? "Y":"N");
										} else {
											wi = new WearerInventory();
											wi.setWearerEmployment(new WearerEmployment(wearerEmploymentID));
											wi.setProduct(plpc.getProduct());
											// A "*" size in the product list means any size is
											// allowed, so the actual size is looked up from the
											// line's size code.
											if ("*".equals(plpc.getSizeDefinition().getCode())) {
												wi.setSizeDefinition(new SizeDefinition(helperService.getIdByCode("SIZEDEFINITION", "CODE",
														"SIZEDEFINITION_ID", sizeCode)));
											}else {
												wi.setSizeDefinition(plpc.getSizeDefinition());
											}
											wi.setFinishingMethod(plpc.getFinishingMethod());
											wi.setDateActive(new Date(System.currentTimeMillis()));
											wi.setDateInActive(wearer.getDateInactive());
											wi.setMaxInventory(0);
											wi.setCircInventory(0);
											wi.setMaxFreeOfCharge(0);
											wi.setFreeOfChargerQty(0);
											wi.setDispenseCredit(dispenseCredit);
											wi.setPersonalizedGarment(personalFixed == 1);
											pdWearerInventory.create(wi);
										}
									}else {
										writeImportError(log, crtLine, importLine, transaction,
												res.getString("productListPerCustomerNotFound") + " " + productCode + " " + res.getString("andSize") + " " + sizeCode);
									}
								}else {
									writeImportError(log, crtLine, importLine, transaction,
											res.getString("wearerEmploymentNotFound"));
								}
							}else {
								String msgWearer = (customerGarmentDispenser.useWearerNumber()? res.getString("wearerNumber"):
									res.getString("msgWearer") + " " + res.getString("withAdminNumber"));
								writeImportError(log, crtLine, importLine, transaction,
										msgWearer + " " + personalNumber + " " + res.getString("txtNotFound"));
							}
						} else if (transNr.equals("601")) {
							// delete inventories
							personalNumber = readPersonalNumber(
									importLine.substring(3, 15).trim(), customerGarmentDispenser);
							String productCode = importLine.substring(15, 27).trim();
							String sizeCode = importLine.substring(27, 39).trim();

							long wearerEmploymentID = -1L;
							ProductListPerCustomer plpc = null;
							WearerInventory wi = null;

							Wearer wearer = pdWearer.getWearerByNumberGD(customer.getNumber(), personalNumber, customerGarmentDispenser.getUseWearerIDField());
							if (wearer != null) {
								wearerEmploymentID = pdWearerEmployment.getFirstSequenceNumberWearerEmploymentForWearer(wearer.getID());
								if (wearerEmploymentID > -1L) {
									plpc = pdProductListPerCustomer.getProductListPerCustomerForGD(customer.getNumber(), productCode, sizeCode);
									if (plpc != null) {
										wi = pdWearerInventory.getWearerInventoryForGD(customer.getNumber(), personalNumber, productCode, sizeCode,
												plpc.getFinishingMethod().getID(), customerGarmentDispenser.getUseWearerIDField());
										if (wi != null) {
											ArrayList<Long> inventories = new ArrayList<>();
											inventories.add(wi.getID());
											// Deleting an inventory ends it as of today instead of
											// removing the row.
											pdWearerInventory.updateWearerInventoriesDateInactive(inventories,
													new Date(System.currentTimeMillis()));
										}else {
											writeImportError(log, crtLine, importLine, transaction,
													res.getString("wearerInventoryNotFound"));
										}
									}else {
										writeImportError(log, crtLine, importLine, transaction,
												res.getString("productListPerCustomerNotFound") + " " + productCode + " " + res.getString("andSize") + " " + sizeCode);
									}
								}else {
									writeImportError(log, crtLine, importLine, transaction,
											res.getString("wearerEmploymentNotFound"));
								}
							}else {
								String msgWearer = (customerGarmentDispenser.useWearerNumber()? res.getString("wearerNumber"):
									res.getString("msgWearer") + " " + res.getString("withAdminNumber"));
								writeImportError(log, crtLine, importLine, transaction,
										msgWearer + " " + personalNumber + " " + res.getString("txtNotFound"));
							}
						}

						// Each line is committed on its own, so a failure rolls back only the
						// current line.
						Transaction.commit();
						noOfImportedLines++;

					}catch (IOException | ServerArchipelException e) {
						// errorMsg holds the step that was running when the failure happened. It
						// is set before each risky call.
						writeImportError(log, crtLine, importLine, transaction, errorMsg);
						ExceptionHandlerServer.handleWithLogOnly(e, "");
						Transaction.rollback();
					}
				}

				if (importKR) {
					log.addMessageLineOnlyInASCIIfile("\r\n");
					if (lastLineOK) {
						errorMsg = res.getString("msgLastLineOK");
						log.addMessageLinePlusNewLine(errorMsg);
					} else {
						errorMsg = res.getString("msgLastLineNotOK");
						log.addMessageLinePlusNewLine(errorMsg);
					}
				}

			} catch (Exception e) {
				String msg = e.getMessage();
				if (msg != null) {
					// Line breaks are removed so that the error stays on one log line.
					msg = msg.replaceAll("\r\n", " ");
					msg = msg.replaceAll("\r", " ");
					msg = msg.replaceAll("\n", " ");
				}
				writeImportError(log, crtLine, importLine, transaction, msg);
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				Transaction.rollback();
			}
		} catch (FileNotFoundException e) {
			errorMsg = res.getString("msgImportFile") + " " + path + " " + res.getString("msgnot_found_1");
			log.addMessageLinePlusNewLine(errorMsg, 3);
			return null;
		} catch (ServerArchipelException ex) {
			errorMsg = res.getString("msgFailReadImportFile") + " " + path;
			log.addMessageLinePlusNewLine(errorMsg, 3);
			return null;
		} catch (Exception exx) {
			ExceptionHandlerServer.handleWithLogOnly(exx, "");
			return null;
		} finally {
			try {
				if (bufferedReader != null)
					bufferedReader.close();
			} catch (IOException e) {
				ExceptionHandlerServer.handle(e);
			}

			// For KR files the "999" trailer is subtracted together with the single header line,
			// so 2 covers both. Without a valid trailer only the header line is subtracted. Other
			// file types always have two header lines.
			int nrLinesHeader = 2;
			// Without a valid trailer, the "999" line is not subtracted; the header offset is
			// reduced to 1 for KR files.
			if (importKR && !lastLineOK) {
				nrLinesHeader = 1;
			}

			// The result holds three numbers in this order: lines imported, lines rejected, and
			// data lines read in total. It is built in the finally block, so the counts reached so
			// far are also produced when reading stops early. The FileNotFound, ServerArchipel and
			// generic handlers return null before the final return is reached, so in those cases
			// the counts are not delivered.
			pairSuccessError = new ArrayList<Integer>();
			pairSuccessError.add(noOfImportedLines);
			// Error count is every non-header line read minus the committed ones. With a KR file
			// of 10 lines ending in "999", 2 are not counted as data (header plus trailer) and 7
			// commits leave 10 - 2 - 7 = 1 error line.
			pairSuccessError.add(crtLine - nrLinesHeader - noOfImportedLines);
			pairSuccessError.add(crtLine - nrLinesHeader);
		}

		return pairSuccessError;
	}

	private Object readPersonalNumber(String importLineSubstring, CustomerGarmentDispenser customerGarmentDispenser)
	{
		if (null == importLineSubstring || importLineSubstring.isEmpty())
			return customerGarmentDispenser.useWearerNumber() ? -1L : "";
		// Text that is not a number leaves -1, so under wearer numbers it reads as empty, the same
		// as blank input.
		long n = -1;
		try
		{
			n = Long.parseLong(importLineSubstring);
		}
		catch (NumberFormatException e)
		{
		}
		return customerGarmentDispenser.useWearerNumber() ? n : (Object) importLineSubstring;
	}

	private boolean isEmptyPersonalNumber(Object personalNumber, CustomerGarmentDispenser customerGarmentDispenser)
	{
		// The cast must match the type readPersonalNumber produced under the same useWearerNumber
		// setting, a Long with -1 as empty or a String with "" as empty, else a ClassCastException
		// follows.
		return customerGarmentDispenser.useWearerNumber() ? (long) personalNumber == -1 : ((String) personalNumber).isEmpty();
	}
	// Returns the trimmed text between two separator positions, skipping two characters after the first and one before the second.
	private String getStrUnimat(int prevIdx, int nextIdx, String importLine)
	{
		if (prevIdx < 0) return "";
		if ((prevIdx + 2) > importLine.length()) return "";
		if ((importLine == null) || importLine.equals("")) return "";
		// A slice needs at least one character between the bounds, for example prevIdx 3 and
		// nextIdx 7 yield only index 5.
		if ((nextIdx < 1) || (prevIdx + 2 >= nextIdx - 1)) return "";
		return importLine.substring(prevIdx + 2, nextIdx - 1).trim();
	}
	// Tallies imported lines and errors per customer, kept in the contract weeks left and interface id fields.
	private void addCustlines(long custID, long nrLines, long nrError)
	{
		Customer c = new Customer(custID);
		if (null == custImported)
		{
			custImported = new ArrayList();
			c.setContractWeeksLeft(nrLines);
			c.setCustInterfaceID(nrError);
			custImported.add(c);
			return;
		}

		// This relies on Customer equality matching by id; the stored entry is replaced by a new
		// object carrying the summed counts.
		if (custImported.contains(c))
		{
			int index = custImported.indexOf(c);
			Customer cobj = (Customer) custImported.get(index);
			c.setContractWeeksLeft(cobj.getContractWeeksLeft() + nrLines);
			c.setCustInterfaceID(cobj.getCustInterfaceID() + nrError);
			custImported.remove(cobj);
			custImported.add(c);
			return;
		}
		c.setContractWeeksLeft(nrLines);
		c.setCustInterfaceID(nrError);
		custImported.add(c);
	}
	
	private void writeCustomerImportError(ScheduledProcessLogFile log, Customer customer) throws IOException, ServerArchipelException
	{
		// The blank lines frame the customer header in the ASCII file only.
		log.addMessageLineOnlyInASCIIfile("");
		log.addMessageLinePlusNewLine(new StringBuilder(">>>").append(res.getString("Customer")).append(" ").append(String.valueOf(customer.getNumber())).append(" ").append(customer.getName()).toString());
		log.addMessageLineOnlyInASCIIfile("");
	}

	/**
	 * Imports one garment dispenser file line by line, with each data line committed on its own. A
	 * line that fails validation is logged and skipped. A ServerArchipelException or IOException
	 * while storing a line rolls back only that line. Any other failure stops the rest of the
	 * file.
	 */
	private ArrayList importGDUnimatInformation(ScheduledProcessLogFile log, String path, boolean isExportSecondary,
		Stay stay, TransactionType transactionType, boolean hasKuaAdvanced, ScanProcedures scanProcedures) throws ServerArchipelException{			
		BusinessUnit custBU = null;
		Customer customer = null;
		ArrayList pairSuccessError = null;
		String idCode = null; //Unimat unique reference number
		String flagCode = null; //Flag code
		String artCode = null;//Article type code
		String dateTime = null;//Date&Time of the record
		String dateReturned = null;//Date of article returning
		String timeReturned = null;//Time of article returning
		String dateIssue = null;//Date of article issue
		String timeIssue = null;//Time of article issue
		String dateReceived = null;//Date of last clean article reception
		String timeReceived = null;//Time of last clean article reception
		Long wearerNumber = null;//Wearer number
		Long customerNumber = null;//Unimat company code
		String containerId = null;
		String unimat = null;
		String admNumber = null;//Article administration number
		String deptNumber = null;//Department number
		String sizeCode = null;//Size code of served article
		Timestamp timeStamp = null;//Timestamp of the record in Unimat GD     
		int crtLine = 0;
		int noOfImportedLines = 0;
		int noOfImportedFlags = 0;
		BufferedReader bufferedReader = null;
		String errorMsg = "";
		String transaction = "";
		int nrOfRecords = 0;
		String hlpStr = null;
		try {
			FileInputStream fis = new FileInputStream(path);
			Charset asciiCharset = getAsciiCharset();
			bufferedReader = new BufferedReader(new InputStreamReader(fis, asciiCharset));
			String importLine = null;
			try {
				while((importLine = bufferedReader.readLine()) != null ) {				  
					crtLine++;
					importLine = importLine.trim();
					int lastIndex = 0;
					int prevIndex = 0;
					if (crtLine == 1) {
						//header line: the last field holds the number of records
						lastIndex = importLine.indexOf(",", 2);
						prevIndex = lastIndex;
						lastIndex = importLine.indexOf(",", lastIndex + 1);
						prevIndex = lastIndex;
						lastIndex = importLine.indexOf(",", lastIndex + 1);
						String recordStr = getStrUnimat(lastIndex, importLine.length(), importLine);
						// The message is set before parsing, so a non-numeric count is reported by
						// the outer catch with this text.
						errorMsg = res.getString("msgWrongRecordNr")+ " "+ 
								getStrUnimat(lastIndex, importLine.length(), importLine);
						nrOfRecords = Integer.parseInt(recordStr);												
						continue;
					}
					//each transaction has different number of fields to be checked and imported
					ArrayList posibleTrans = new ArrayList();
					posibleTrans.add("1");
					posibleTrans.add("2");
					posibleTrans.add("3");
					// The transaction type is the single character at index 1. A line shorter than
					// two characters throws here and ends the whole import through the outer
					// catch.
					String transNr = importLine.substring(1, 2);
					if (!posibleTrans.contains(importLine.substring(1, 2))) {
						writeImportError(log, crtLine, importLine, res.getString("Unknown"), res.getString("Transaction_not"));
						continue;
					}
					transaction = transNr;
					if (transNr.equals("3"))
						transaction = res.getString("Clean_in_garment");
					else if (transNr.equals("2"))
						transaction = res.getString("Desk_scan_issue_to");
					else if (transNr.equals("1"))						
						transaction = res.getString("Soiled_in_garment");
					
					try {
						//for all type of transactions
						lastIndex = importLine.indexOf(",", 5);
						idCode = getStrUnimat(3, lastIndex, importLine);
						prevIndex = lastIndex;
						lastIndex = importLine.indexOf(",", lastIndex + 1);
						
						if (transNr.equals("1")) {
							flagCode = getStrUnimat(prevIndex, lastIndex, importLine);
							prevIndex = lastIndex;
							lastIndex = importLine.indexOf(",", lastIndex + 1);
							dateReturned = getStrUnimat(prevIndex, lastIndex, importLine);
							prevIndex = lastIndex;
							lastIndex = importLine.indexOf(",", lastIndex + 1);
							timeReturned = getStrUnimat(prevIndex, lastIndex, importLine);
							dateTime = dateReturned + timeReturned;
							prevIndex = lastIndex;
							lastIndex = importLine.indexOf(",", lastIndex + 1);
							containerId = getStrUnimat(prevIndex, lastIndex, importLine);
							prevIndex = lastIndex;
							lastIndex = importLine.indexOf(",", lastIndex + 1);
							unimat = getStrUnimat(prevIndex, lastIndex, importLine);
						}
						if (transNr.equals("2")) {
							try {
								artCode = getStrUnimat(prevIndex, lastIndex, importLine);
								prevIndex = lastIndex;
								lastIndex = importLine.indexOf(",", lastIndex + 1);											
								// errorMsg is set before each parse so the catch below reports the
								// field that failed.
								errorMsg = res.getString("msgWrongCustomer") + " " + 
										getStrUnimat(prevIndex, lastIndex, importLine);
								customerNumber = Long.parseLong(getStrUnimat(prevIndex, lastIndex, importLine));
								prevIndex = lastIndex;
								lastIndex = importLine.indexOf(",", lastIndex + 1);											
								admNumber = getStrUnimat(prevIndex, lastIndex, importLine);
								prevIndex = lastIndex;
								lastIndex = importLine.indexOf(",", lastIndex + 1);											
								dateIssue = getStrUnimat(prevIndex, lastIndex, importLine);
								prevIndex = lastIndex;
								lastIndex = importLine.indexOf(",", lastIndex + 1);											
								timeIssue = getStrUnimat(prevIndex, lastIndex, importLine);
								dateTime = dateIssue + timeIssue;
								prevIndex = lastIndex;
								lastIndex = importLine.indexOf(",", lastIndex + 1);											
								unimat = getStrUnimat(prevIndex, lastIndex, importLine);
								prevIndex = lastIndex;
								lastIndex = importLine.indexOf(",", lastIndex + 1);		
								deptNumber = getStrUnimat(prevIndex, lastIndex, importLine);
								prevIndex = lastIndex;
								lastIndex = importLine.indexOf(",", lastIndex + 1);	
								sizeCode = getStrUnimat(prevIndex, lastIndex, importLine);
								prevIndex = lastIndex;
								String wearerStr = getStrUnimat(prevIndex, importLine.length(), importLine);
								errorMsg = res.getString("msgWrongWearer") + " " + wearerStr;
								wearerNumber = Long.parseLong(wearerStr);																		
							} catch (Exception exx) {
								writeImportError(log, crtLine, importLine, transaction, errorMsg);
								continue;
							}
						}
						if (transNr.equals("3")) {
							artCode = getStrUnimat(prevIndex, lastIndex, importLine);
							prevIndex = lastIndex;
							lastIndex = importLine.indexOf(",", lastIndex + 1);											
							dateReceived = getStrUnimat(prevIndex, lastIndex, importLine);
							prevIndex = lastIndex;
							lastIndex = importLine.indexOf(",", lastIndex + 1);											
							timeReceived = getStrUnimat(prevIndex, lastIndex, importLine);
							dateTime = dateReceived + timeReceived;
							prevIndex = lastIndex;
							lastIndex = importLine.indexOf(",", lastIndex + 1);	
							unimat = getStrUnimat(prevIndex, lastIndex, importLine);
							prevIndex = lastIndex;
							lastIndex = importLine.indexOf(",", lastIndex + 1);
							sizeCode = getStrUnimat(prevIndex, lastIndex, importLine);							
						}						
						long uniqueItemID = pdUniqueItem.getUniqueItemID(idCode, false, false, !isExportSecondary, isExportSecondary);
						// A value of zero or less means the ID was not found among primary or
						// secondary IDs, depending on isExportSecondary.
						if (uniqueItemID <= 0) {
							//check uniqueItemID
							errorMsg = res.getString("msgUniqueitem") + " " + 
								(isExportSecondary? res.getString("msgSecondary"): res.getString("msgPrimary"))+ " "+ 
								idCode + " " + res.getString("msgdoesnotexist");
							writeImportError(log, crtLine, importLine, transaction, errorMsg);
							continue;
						}								
						//Date & Time of record
						errorMsg = res.getString("msgWrongDateTime") + " "+ dateTime;
						java.util.Date utilDate = null;
						try {
							timeStamp = ABSUtil.getTimestampFromString2(dateTime);
							utilDate = new java.util.Date(timeStamp.getTime());
						}catch (Exception exx){
							writeImportError(log, crtLine, importLine, transaction, errorMsg);
							continue;							
						}
						errorMsg = "";
						UniqueItem uniqueItem = null; 					
						if (pdUniqueItem.uniqueItemNonPoolExists(uniqueItemID)) {
							uniqueItem = new UniqueItemNonPool(uniqueItemID);
							ArrayList uiFlags = null;
							pdUniqueItem.loadInfo(uniqueItem);
							pdUniqueItemNonPool.loadInfo((UniqueItemNonPool)uniqueItem);
							pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool)uniqueItem).getWearerEmployment());//load wearer and wearer employment
							customer = pdCustomer.getCustomerMinimalInfo(uniqueItem.getCustomer().getID());
							// Only type 2 lines carry a customer number, so only they can be
							// checked against the item's owner.
							if (transNr.equals("2") && customer.getNumber() != customerNumber.longValue()) {//only desk scan carries the customer number
								writeImportError(log, crtLine, importLine, transaction, res.getString("msgWrongCustomer2"));
								addCustlines(customer.getID(), 0, 1);
								continue;
							}
							CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(customer.getID());
							custBU = customer.getDefaultBU();								
							errorMsg = res.getString("msgGarmDispNotSet") + " "+ customer.getNumber();									
							pdCustomerGarmentDispenser.loadInfo(customerGarmentDispenser);
							setInterfaceType(customerGarmentDispenser.getInterfaceI());
							boolean processTransAsOutscan = customerGarmentDispenser.isProcessOutscan();
							// Any positive value switches off the regular GD outscan for this
							// customer.
							boolean noRegularOutscan = customerGarmentDispenser.getNoRegularOutscan() > 0;		
							boolean processTransAsInscan = customerGarmentDispenser.isProcessInscan();
							uniqueItem.setUniqueItemFixedInfo(new UniqueItemFixedInfo(uniqueItem.getID()));
							pdUniqueItemFixedInfo.load(uniqueItem.getUniqueItemFixedInfo());//load quality grade
							pdUniqueItem.loadSecondaryIDInfo(uniqueItem);		
							UniqueItem uiOutScan = null;
							boolean hasOutScan = false;
							// An outscan is prepared only for desk-scan issues, and only when the
							// customer processes them as outscans.
							if (hasKuaAdvanced && processTransAsOutscan && transNr.equals("2")){
								try {
									scanProcedures.getUniqueItemForOutScan(uniqueItem, log);
									hasOutScan = true;
								} catch (ScanException ex){
									hasOutScan = false;
									writeImportError(log, crtLine, importLine, transaction, 
											res.getString("msgOutScanNotProcessed")+ " " + ex.getMessage(), customer);									
									addCustlines(customer.getID(), 0, 1);
									continue;									
								} catch (Exception e) {
									hasOutScan = false;
									errorMsg = e.getMessage();
									ExceptionHandlerServer.handle(e);
									addCustlines(customer.getID(), 0, 1);
									throw e;
								}			
							}
							UniqueItem uiInScan = null;
							boolean hasInScan = false;
							// An inscan is prepared only for soiled returns, and only when the
							// customer processes them as inscans.
							if (hasKuaAdvanced && processTransAsInscan && transNr.equals("1")){
								try {
									scanProcedures.getUniqueItemForInScan(uniqueItem, log);
									hasInScan = true;
								} catch (ScanException ex){
									hasInScan = false;
									writeImportError(log, crtLine, importLine, transaction, 
											res.getString("msgInScanNotProcessed")+ " " + ex.getMessage(), customer);									
									addCustlines(customer.getID(), 0, 1);
									continue;									
								} catch (Exception e) {
									hasInScan = false;
									errorMsg = e.getMessage();
									ExceptionHandlerServer.handle(e);
									addCustlines(customer.getID(), 0, 1);
									throw e;
								}			
							}
							UniqueItemNonPool uniqueItemNonPool = (UniqueItemNonPool) uniqueItem;
							pdUniqueItemNonPool.loadInfo(uniqueItemNonPool);
							if (uniqueItemNonPool.getWearerEmployment() != null) {
								pdWearerEmployment.loadJustInfo(uniqueItemNonPool.getWearerEmployment());
								pdWearer.loadInfo(uniqueItemNonPool.getWearerEmployment().getWearer());															
							}											
							Scan scan = new Scan();
							long newWearerEmploymentID = -1;
							if (wearerNumber !=  null){
								long newWearerID = -1;
								try {
									//scan refers to the link found in file, not to the existing link in database
									newWearerID = HelperService.getIDByCode("WEARER", "WEARER_ID", "CUSTOMER_ID", customer.getID(), "WEARERNUMBER", wearerNumber);										
								} catch (Exception e){									
									newWearerID = -1;									
									// A missing wearer is an error only when the item is linked to
									// a real wearer. Pool items go on.
									if (!uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool()){
										writeImportError(log, crtLine, importLine, transaction,
											res.getString("msgWearer")+ " " + wearerNumber+ " "+
												res.getString("msgForCust")+ " "+ customer.getNumber()+ " "+
												res.getString("msgdoesnotexist"), customer);
										addCustlines(customer.getID(), 0, 1);
										continue;
									}									
								}
								// When the file names a different wearer than the item's, only
								// pool items may be redirected. Any other item is skipped as an
								// error.
								if (newWearerID != uniqueItemNonPool.getWearerEmployment().getWearer().getID()){
									if (!uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool()) {
										writeImportError(log, crtLine, importLine, transaction, 
											res.getString("msgWearer")+ " "+ 
											uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber()+ " "+ 
											res.getString("msgForCust")+ " "+ customer.getNumber()+ " "+ 
											res.getString("msgIsNotPool"), customer);
										addCustlines(customer.getID(), 0, 1);
										continue;						
									}
									//if newWearerID == -1 the wearer is pool wearer, else will be GD Wearer=wearerNumber
									if (newWearerID == -1){
										//search for the weareremployment of the current pool wearer
										newWearerEmploymentID = pdWearerEmployment.getWearerEmploymentIDWithGD(uniqueItemNonPool.
												getWearerEmployment().getWearer().getID());
									}
									else{
										//search for the weareremployment for newWearerID
										newWearerEmploymentID = pdWearerEmployment.getWearerEmploymentIDWithGD(newWearerID);
									}						
									if (newWearerEmploymentID != -1){//if wearer belong to the pool as GD user
										//must force new link
										uniqueItem.setLastWearerEmploymentLink(new WearerEmploymentLink(newWearerEmploymentID));
										//set new link for scan
										scan.setWearerEmploymentLink(uniqueItemNonPool.getLastWearerEmploymentLink());
										WearerEmployment delScanWE = new WearerEmployment(newWearerEmploymentID);
										pdWearerEmployment.loadInfo(delScanWE);
										// A distribution point set here is kept, because the
										// fallback below fills the link only when it is still
										// empty.
										if (delScanWE.getDistributionPoint() != null)
											scan.setDistributionPointLink(
												new DistributionPointLink(delScanWE.getDistributionPoint().getID()));									
									}
									else{
										writeImportError(log, crtLine, importLine, transaction, 
												res.getString("msgWearer")+ " "+ 
												wearerNumber+ " "+ 
												res.getString("msgIsNotUsingGD")+ " "+ 
												res.getString("msgScanLinkedToPool")+ " "+ 
												uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber()+ " "+ 
												uniqueItemNonPool.getWearerEmployment().getWearer().getFullName(),true, customer);
									}
									if (newWearerID == -1){//if it is pool wearer not used as garment dispenser
										writeImportError(log, crtLine, importLine, transaction, 
												res.getString("msgWearerPoolForGD")+ " "+ 
												uniqueItemNonPool.getWearerEmployment().getWearer().getWearerNumber()+ " "+ 
												uniqueItemNonPool.getWearerEmployment().getWearer().getFullName(),true, customer);
									}
								}//end newWearerID != uniqueItemNonPool.getWearerEmployment().getWearer().getID()
							}//end wearerNumber !=  null											
																		
							//Scan outscan/inscan for desk scan/soil distribution
							if (hasOutScan){
								try{
									// newWearerEmploymentID stays -1 when no reassignment
									// happened.
									if (!noRegularOutscan)
										scanProcedures.processGDOutScan(uniqueItem, true, custBU, timeStamp, newWearerEmploymentID);
									else{ //no regular outscan
										if (uniqueItemNonPool.getWearerEmployment().getWearer().isDummyForPool()) //if it has pool wearer
											scanProcedures.createDeliveryScanBeforeReturnToStockUniqueItem(uniqueItemNonPool, newWearerEmploymentID);//create delivery scan
									}
								} catch (UniqueConstrainedException uex){
									errorMsg = res.getString("msgScanExists")+ " "+ uniqueItem.getPrimaryID()+ ", "+
										res.getString("msgTimestamp")+ " "+ timeStamp;
									ExceptionHandlerServer.handle(uex);
									addCustlines(customer.getID(), 0, 1);
									throw uex;
								} catch (Exception e) {
									errorMsg = e.getMessage();
									ExceptionHandlerServer.handle(e);
									addCustlines(customer.getID(), 0, 1);
									throw e;
								}								
							}
							//Create automatic flag
							if (transNr.equals("1") && flagCode != null && !flagCode.trim().equals("")) {
								long flagID = -1;
								try {									
									long autoFlagID = HelperService.getIDByCode("AUTOMATICFLAG", "AUTOMATICFLAG_ID", 
										"FLAGTYPE", Integer.valueOf(1), "EVENT", "Garment Dispenser");
									Flag flag = garmentService.getFlagForAutomaticFlagID(autoFlagID);
									if (flag != null)
										flagID = flag.getID();		
								} catch (ExhaustedResultSetException e) {}
								if (flagID != -1){
									try {
										HelperService.getIDByCode("UNIQUEITEMFLAG", "UNIQUEITEM_ID", 
											"UNIQUEITEM_ID", uniqueItemID, "FLAG_ID", flagID);	
									} catch (ExhaustedResultSetException erse){
										UniqueItemFlag uif = new UniqueItemFlag(flagID);
										// The flag start date comes from the return date field
										// alone.
										Date date = getSQLDateFromString(dateReturned);
										uif.setStartDate(date);										
										uif.setFreeText(flagCode);
										uif.setSystemUserID(AppServer.getCurrentSysUserID());	
										uif.setDbFlag('I');
										if (uiFlags == null)
											uiFlags = new ArrayList();
										uiFlags.add(uif);																														
									}
								}
							}
							//set stay
							uniqueItem.setPrevStay(uniqueItem.getStay());//keep the previous stay
							if (transNr.equals("3") ) {
								uniqueItem.setStay(stayClean);
								transactionType = transactionTypeClean;
							}
							else if (transNr.equals("2")) {
								uniqueItem.setStay(stayIssue);
								transactionType = transactionTypeIssue;
							}
							else if (transNr.equals("1")) {
								uniqueItem.setStay(staySoil);
								transactionType = transactionTypeSoil;
							}
							// Stay change, last scan and the scan itself all use the file's
							// timestamp, not the current time.
							uniqueItem.setStayChangeDate(timeStamp);
							uniqueItem.setLastScanDate(timeStamp);							
							try {								
								pdUniqueItem.storeInfo(uniqueItem);
							} catch (Exception e1) {
								errorMsg = e1.getMessage();
								ExceptionHandlerServer.handle(e1);
								addCustlines(customer.getID(), 0, 1);
								throw e1;
							}
							noOfImportedLines++;
							// The per-customer success count is raised only after the item is
							// stored.
							addCustlines(customer.getID(), 1, 0);							
							if (uiFlags != null) {
								try {									
									pdUniqueItemFlag.storeAll(uniqueItemID, uiFlags);
									noOfImportedFlags++;
								} catch (Exception e1) {
									errorMsg = e1.getMessage();
									ExceptionHandlerServer.handle(e1);
									throw e1;
								}														
							}
							scan.setBusinessUnit(uniqueItem.getBusinessUnit());
							scan.setScanStation(null);
							scan.setScanTimestamp(timeStamp);
							scan.setPrimaryID(uniqueItem.getPrimaryID());
							scan.setUniqueItemLink(new UniqueItemLink(uniqueItemID));
							scan.setSecondaryID(uniqueItem.getSecondaryID());
							scan.setCustomerLink(new CustomerLink(customer.getID()));
							// These defaults apply only when the wearer reassignment above did not
							// already set the links.
							if (uniqueItemNonPool.getWearerEmployment().getDistributionPoint() != null
								&& scan.getDistributionPointLink() == null)//for new linked wearer
								scan.setDistributionPointLink(new DistributionPointLink(
										uniqueItemNonPool.getWearerEmployment().getDistributionPoint().getID()));
							if (uniqueItemNonPool.getWearerEmployment() != null
								&& scan.getWearerEmploymentLink() == null)//for new linked wearer
								scan.setWearerEmploymentLink(new WearerEmploymentLink(
									uniqueItemNonPool.getWearerEmployment().getID()));									
							scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
							scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
							scan.setStatus(uniqueItem.getStatus());
							scan.setStay(uniqueItem.getStay());
							scan.setPrevStay(uniqueItem.getPrevStay());
							scan.setIssueDate(null);
							scan.setReasonCode(null);
							scan.setCustomerOwned(uniqueItem.isCustomerOwned());
							//set year, week, dayNo based on scan.getScanTimestamp that is timestamp 
							//according to which the scans are imported from the input file
							scan.setYear(ABSUtil.getYearNumberOfWeek(utilDate));
							scan.setWeek(ABSUtil.getWeekNumber(utilDate));
							scan.setDayNo(ABSUtil.getABSDayOfWeek(utilDate));
							if (uniqueItem.getUniqueItemFixedInfo() != null)
								scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
							scan.setTransactionType(transactionType);
							// Set before create so a duplicate scan is reported with its ID and
							// timestamp.
							errorMsg = res.getString("msgScanExists")+ " "+ scan.getPrimaryID()+ ", "+
									res.getString("msgTimestamp")+ " "+ scan.getScanTimestamp();									
							pdScan.create(scan);																
							// The inscan runs after the GD scan is created, so both are committed
							// together by the commit below.
							if (hasInScan){
								try {
									scanProcedures.processGDInScan(uniqueItem, custBU, timeStamp);
								} catch (UniqueConstrainedException uex){
									errorMsg = res.getString("msgScanExists")+ " "+ uniqueItem.getPrimaryID()+ ", "+
										res.getString("msgTimestamp")+ " "+ timeStamp;	
									ExceptionHandlerServer.handle(uex);							
									throw uex;
								} catch (Exception e) {									
									errorMsg = e.getMessage();
									ExceptionHandlerServer.handle(e);
									throw e;
								}								
							}
							// Commits this line only. A later failing line cannot undo it.
							Transaction.commit();
						} else {
							// Items that are not non-pool are skipped as errors and are not
							// counted for any customer.
							errorMsg = res.getString("msgUniqueitem") + " "+ 
								(isExportSecondary? res.getString("msgSecondary"): res.getString("msgPrimary")) + " "+ 
								idCode + " "+ res.getString("msgNonPoolItem");				
							writeImportError(log, crtLine, importLine, transaction, errorMsg);
						}
					} catch (IOException e) {
						// The customer may be null or left over from an earlier line if the
						// failure came before it was loaded.
						writeImportError(log, crtLine, importLine, transaction, errorMsg, customer);						
						Transaction.rollback();					
					} catch (ServerArchipelException e) {
						writeImportError(log, crtLine, importLine, transaction, errorMsg, customer);
						Transaction.rollback();
					}						
				}//end while
				try {
					// Writes each customer's import date and counts. The imported and error counts
					// are read from getContractWeeksLeft and getCustInterfaceID on the collected
					// Customer objects.
					if (custImported != null){
						Customer c = null;
						CustomerGarmentDispenser cgd = null;						
						Iterator itCust = custImported.iterator();
						while (itCust.hasNext()) {
							c = (Customer) itCust.next();
							cgd = new CustomerGarmentDispenser(c.getID());
							pdCustomerGarmentDispenser.loadInfo(cgd);
							cgd.setLastImport(new Date(System.currentTimeMillis()));
							cgd.setNumberTransImported((int)c.getContractWeeksLeft());
							cgd.setNumberErrors((int)c.getCustInterfaceID());
							pdCustomerGarmentDispenser.storeInfo(cgd);
						}
					}
				} catch (Exception e) {
					// A failure while saving the statistics is logged without undoing lines
					// already committed.
					writeImportError(log, crtLine, importLine, transaction, res.getString("errorMsg"));
					ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				}
				// The file counts as fully read only when the header's record count equals the
				// number of lines after the header.
				if (nrOfRecords == crtLine -1){
					errorMsg = res.getString("msgLastLineOK");		
					log.addMessageLinePlusNewLine(errorMsg);	
				}
				else {					
					errorMsg = res.getString("msgReadNotOK");		
					log.addMessageLinePlusNewLine(errorMsg);	
				}						
			} catch (Exception e) {
				// Reports the last line reached together with the last errorMsg set, which names
				// the field that was being parsed.
				writeImportError(log, crtLine, importLine, transaction, res.getString("msgLineFormat") + "  ".concat(errorMsg));
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				Transaction.rollback();
			}
		} catch (FileNotFoundException e) {
			// A missing file ends the import with null, and nothing is read or counted.
			errorMsg = res.getString("msgImportFile") + " " + path + " " + res.getString("msgnot_found_1");
			log.addMessageLinePlusNewLine(errorMsg, 3);
			return null;
		} catch (ServerArchipelException ex) {
			errorMsg = res.getString("msgFailReadImportFile") + " " + path;
			log.addMessageLinePlusNewLine(errorMsg, 3);
			return null;
		}catch (Exception exx) {
			ExceptionHandlerServer.handleWithLogOnly(exx, "");
			return null;
		} finally {
			try {
				if (bufferedReader != null)
					bufferedReader.close();
			}catch (IOException ioe){
				ExceptionHandlerServer.handle(ioe);
			}
			int nrLinesHeader = 1;
			pairSuccessError = new ArrayList();
			pairSuccessError.add(noOfImportedLines);
			// Returned list is [imported, not imported, data lines], with the header line left out
			// of every count. For example, a header plus 10 records with 7 imported gives [7, 3,
			// 10].
			pairSuccessError.add(crtLine - nrLinesHeader - noOfImportedLines);
			pairSuccessError.add(crtLine - nrLinesHeader);
        }
		// The catch blocks that return null still run the finally block, but the caller then gets
		// null rather than the counts list.
		return pairSuccessError;
	}

	private void writeImportError(ScheduledProcessLogFile log, int nrLine, String line, String transaction, String rejectedReason, Customer customer) throws IOException, ServerArchipelException {
		writeCustomerImportError(log, customer);
		writeImportError(log, nrLine, line, transaction, rejectedReason, false);
	}

	private void writeImportError(ScheduledProcessLogFile log, int nrLine, String line, String transaction, String rejectedReason, boolean isWarning, Customer customer) throws IOException, ServerArchipelException {
		writeCustomerImportError(log, customer);
		writeImportError(log, nrLine, line, transaction, rejectedReason, isWarning);
	}

	/**
	 * Writes the same layout as the ScheduledProcessLogFile variant, but ends with an empty line
	 * and leaves the error flag untouched.
	 */
	private void writeImportError(MyLogFile log, int nrLine, String line, String transaction, String rejectedReason, boolean isWarning) throws IOException {
		if (isWarning) {
			log.write(ABSUtil.rightPad(res.getString("Warning_in_line"), 30, ' ') + " : " + String.valueOf(nrLine));
		} else {
			log.write(ABSUtil.rightPad(res.getString("Error_in_line"), 30, ' ') + " : " + String.valueOf(nrLine));
		}
		log.write(ABSUtil.rightPad(res.getString("Original_line"), 30, ' ') + " : " + line);
		log.write(ABSUtil.rightPad(res.getString("Transaction"), 30, ' ') + " : " + transaction);
		if (isWarning) {
			log.write(ABSUtil.rightPad(res.getString("Warning_Mgs"), 30, ' ') + " : " + rejectedReason);
		} else {
			log.write(ABSUtil.rightPad(res.getString("Rejected_Reason"), 30, ' ') + " : " + rejectedReason);
		}
		log.write("");
	}

	private void writeImportError(ScheduledProcessLogFile log, int nrLine, String line, String transaction, String rejectedReason) throws IOException, ServerArchipelException {
		writeImportError(log, nrLine, line, transaction, rejectedReason, false);
	}

	
	private void writeImportError(ScheduledProcessLogFile log, int nrLine, String line, String transaction, String rejectedReason, boolean isWarning) throws IOException, ServerArchipelException {
		// Warnings never reset the flag, and any error sets it for the rest of the run.
		hasProcessedErrors = (isWarning ? hasProcessedErrors : true);
		// The blank separator goes only to the ASCII file, so other log outputs get no empty line
		// between entries.
		log.addMessageLineOnlyInASCIIfile("\r\n");
		if (isWarning) {
			log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("Warning_in_line"), 30, ' ') + " : " + String.valueOf(nrLine), 2);
		} else {
			// Level 3 marks errors and level 2 warnings in the log.
			log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("Error_in_line"), 30, ' ') + " : " + String.valueOf(nrLine), 3);
		}
		log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("Original_line"), 30, ' ') + " : " + line);
		log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("Transaction"), 30, ' ') + " : " + transaction);
		if (isWarning) {
			log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("Warning_Mgs"), 30, ' ') + " : " + rejectedReason, 2);
		} else {
			log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("Rejected_Reason"), 30, ' ') + " : " + rejectedReason, 3);
		}
	}

	/**
	 * Returns the lowest sequence number from 1 upward not yet used by any unique or non-unique
	 * item of the wearer inventory. With used sequences {1,2,4} the answer is 3; with {1,2,3} no
	 * gap exists in 1..3, so 4 is returned.
	 */
	private int getNextSequenceWI(long wearerInventoryID) throws ServerArchipelException {

		ArrayList nuSequences = pdNonUniqueItem.getUsedSequencesWI(wearerInventoryID);
		ArrayList uSequences = pdUniqueItemNonPool.getUsedSequencesWI(wearerInventoryID);
		int totGarments = nuSequences.size() + uSequences.size();

		for (int i = 1; i <= totGarments; i++) {

			if (!uSequences.contains(i) && !nuSequences.contains(i)) {
				return i;
			}

		} // for

		return totGarments + 1;

	}

	/**
	 * Linear search through the scan statuses, which must be loaded before the first call. An
	 * empty or null list and an unknown code both throw, never return null.
	 */
	private Status getStatus(String code) {
		if ((scanStatuses == null) || (scanStatuses.size() == 0)) {
			throw new UnsupportedOperationException("No SCAN STATUS FOUND !!!");
		}
		Status status = null;
		Iterator it = scanStatuses.iterator();
		while (it.hasNext()) {
			status = (Status) it.next();
			if (status.getCode().equals(code)) {
				return status;
			}
		}
		// should have found a status
		throw new IllegalArgumentException("No SCAN STATUS of code " + code + " FOUND !!!");
	}

	/**
	 * Table 1 maps a product code, any other value a size code. A null or empty code is returned
	 * as is, and when the lookup fails or finds nothing the given code is returned unchanged.
	 */
	private String getLegacyCode(String code, int table) {
		if ((code == null) || (code.equals(""))) {
			return code;
		}
		String rtn = "";
		String[] codeFld = new String[1];
		codeFld[0] = "CODE";
		String[] codeVal = new String[1];
		codeVal[0] = code;

		String tableName = "";
		String fldName = "";
		if (table == 1) {
			tableName = "PRODUCT";
			fldName = "LEGACYPRODUCTCODE";
		} else {
			tableName = "SIZEDEFINITION";
			fldName = "LEGACYSIZECODE";
		}

		try {
			rtn = (String) HelperService.getObjectByCode(tableName, fldName, 1, codeFld, codeVal);
		} catch (Exception ex) {
			rtn = "";
		}

		if ((rtn == null) || (rtn.equals(""))) {
			rtn = code;
		}
		return rtn;
	}

	/**
	 * Frees the locker of the employment with sequence number 1 unless another employment in the
	 * list points to the same locker ID. The link on that employment is cleared even when the
	 * locker stays in use.
	 */
	public void releaseLockers(ArrayList employmentList) {
		if ((employmentList == null) || (employmentList.size() <= 0)) {
			return;
		}

		// If no employment has sequence number 1, the loop ends on the last element and that one
		// is treated as the first.
		WearerEmployment firstWe = null;
		Iterator it = employmentList.iterator();
		while (it.hasNext()) {
			firstWe = (WearerEmployment)it.next();
			if (firstWe.getSequenceNumber() == 1) {
				break;
			}
		}
		if (firstWe.getLocker() == null) {
			return;
		}

		boolean noWeLinked = true;
		it = employmentList.iterator();
		while (it.hasNext()) {
			WearerEmployment we = (WearerEmployment)it.next();
			if (we.getSequenceNumber() == 1) {
				continue;
			}
			if (we.getLocker() != null && we.getLocker().getID() == firstWe.getLocker().getID()) {
				noWeLinked = false;
				break;
			}
		}

		// no other employment uses the first one's locker: reset its status and connection and store it
		if (noWeLinked) {
			firstWe.getLocker().setLockerStatus((short)1);
			firstWe.getLocker().setConnectedWearerEmp(null);   
			try {
				pdLocker.store(firstWe.getLocker());
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
		}
		firstWe.setLocker(null);
	}

	/**
	 * Cache of business units with their plant loaded, keyed by ID, so each unit is read from the
	 * store once per instance. The prototype scope gives each use its own cache.
	 */
	private HashMap<Long, BusinessUnit> allBus = new HashMap<Long, BusinessUnit>();

	private void loadBusinessUnit(UniqueItem ui) throws ServerArchipelException {
		long buId = ui.getBusinessUnit().getID();
		Long key = buId;
		BusinessUnit value = allBus.get(key);
		if (value == null) {
			value = new BusinessUnit(buId);
			pdBusinessUnit.loadInfo(value);
			pdPlant.loadInfo(value.getPlant());
			allBus.put(key, value);
		}
		ui.setBusinessUnit(value);
	}

	/**
	 * Parses "yyyyMMdd", as "20240115" to 15 January 2024 at local midnight. Input that cannot be
	 * parsed gives null. SimpleDateFormat is lenient by default, so an out-of-range day rolls over
	 * into the next month rather than failing.
	 */
	private java.sql.Date getSQLDateFromString(String input) {
		java.util.Date result = null;
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		try {
			result = df.parse(input);
		}
		catch(ParseException pex) {
			result = null;
		}
		if (result != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(result);
			return new java.sql.Date(cal.getTime().getTime());
		}
		return null;
	}
}

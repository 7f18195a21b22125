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
                    path+=File.separatorChar + customer.getNumber() + File.separatorChar + EXPORT_DIR;              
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
}

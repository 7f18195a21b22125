/*
 * Exchanges data between this system and the plant's Indaut files in both directions: exportIndaut
 * writes seven semicolon-separated CSV files (customers, departments, wearers, product groups,
 * products, product lists per customer and unique items) into the folder named by the EXPDIRINDAUT
 * setting. importIndaut reads scan files from the IMPDIRINDAUT folder and replays each line as an
 * out-scan, checkpoint scan or cancelled scan. initialize must run first, because it sets the
 * plant, the static resource bundle, the output charset, the import file mask and the out-scan
 * hour interval. Import flows from importIndaut to processImportFile for each file and then to
 * processLine for each line; each valid line is committed and each rejected line is rolled back
 * and copied to an Error folder. Fields such as workstation, workstationchanged, buChanged, bu,
 * lengthsID, codeConfigurations and customStayID carry state between these calls, and every step
 * reports to a timestamped log file.
 */
package obvatia.bl.garment;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDUniqueIdConfiguration;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.garment.IPDStay;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductGroup;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * With prototype scope, each bean lookup yields its own instance, so the per-run fields below
 * start fresh for every run. res and importFileNameMask are static, however, so they are shared by
 * all instances and hold whatever the most recent initialize call set.
 */
@Service
@Scope("prototype")
public class InterfaceIndaut implements MethodObject {
    private Plant plant;
    private PlantProcess plantProcess;
    /**
     * Assigned in initialize and read by the static showMessage helper when a log write fails, so
     * at least one instance must have been initialized before that helper can report.
     */
    private static ABSResourceBundle res;
    public static final String CRLF = "\r\n";
    private static final String SPACE = " ";
    private static final String SEMICOLON = ";";
    /**
     * Used for every exported CSV and for the OK and Error copies of imported lines. It is chosen
     * in initialize from the EXPORTCHARSET plant setting, while the import file itself is read
     * through FileReader with the platform default charset.
     */
    private Charset asciiCharset;
    /**
     * These numbers match the cases in export, but exportIndaut loops over the literal range 1 to
     * 7, so adding or renumbering a type means changing that loop and both switches in export as
     * well.
     */
    public static final int EXPORT_CUSTOMERS = 1;
    public static final int EXPORT_DEPARTMENT = 2;
    public static final int EXPORT_WEARERS = 3;
    public static final int EXPORT_PRODUCTGROUPS = 4;
    public static final int EXPORT_PRODUCTS = 5;
    public static final int EXPORT_PRODUCTLISTPERCUSTOMER = 6;
    public static final int EXPORT_UNIQUEITEM = 7;
    /**
     * These are the values accepted in the first column of an import line. processImportFile
     * rejects any other value, and processLine dispatches on the same numbers written as literals
     * 1, 2 and 3.
     */
    public static final int ACTION_OUTSCAN = 1;
    public static final int ACTION_CHECKPOINTSCAN = 2;
    public static final int ACTION_CANCELLEDSCAN = 3;
    /**
     * Set in initialize. The import file filter accepts a file only if its name starts with this
     * mask and ends in .txt, both compared in lower case; if the mask were null, every regular
     * file in the folder would be accepted.
     */
    public static String importFileNameMask;
    public static final String importFileNameExtension = ".txt";
    /**
     * A yyyyMMdd formatter shared by the static line builders getLineFromUniqueItem and
     * getLineFromWearer for all their date columns.
     */
    private static final SimpleDateFormat sdUi = new SimpleDateFormat("yyyyMMdd");
    private HelperService helperService;
    private Session session;
    private IPDCustomer pdCustomer;
    private IPDWearerEmployment pdWearerEmployment;
    private IPDDepartment pdDepartment;
    private IPDProductGroup pdProductGroup;
    private IPDProductListPerCustomer pdProductListsPerCustomer;
    private IPDProduct pdProduct;
    private IPDWearer pdWearer;
    private IPDUniqueItem pdUniqueItem;
    private IPDUniqueIdConfiguration pdUniqueIdConfiguration;
    private IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDPlant pdPlant;
    private IPDWorkstation pdWorkstation;
    private IPDStay pdStay;
    private IPDUniqueItemRoute pdUniqueItemRoute;
    /**
     * The minimum number of hours required between an item's last out-scan and a new out-scan. A
     * value of 0 switches the check off, and 0 is also used when the OUTSCANALLOWHOURINTERVAL
     * setting cannot be read.
     */
    private int hourInterval;
    /**
     * When true, imported item codes are looked up across all business units; when false, they are
     * looked up only within the business unit named in the import file name.
     */
    boolean isOverAllUniqueGarmentID;
    /**
     * Holds the workstation code of the import line being processed. processLine overwrites it
     * with the code loaded from the database once the workstation has been found for this plant.
     */
    private String workstation;
    /**
     * Set to true when an import line names a workstation different from the previous one. While
     * it is true, processLine re-validates the workstation and stores it on the session. Nothing
     * in this class sets it back to false.
     */
    private boolean workstationchanged;
    /**
     * Both lists are loaded once per import run in importIndaut. lengthsID holds the allowed item
     * code lengths as Integer values, and codeConfigurations holds the UniqueIdConfiguration
     * ranges that processLine checks each code against.
     */
    private ArrayList lengthsID;
    private ArrayList codeConfigurations;
    /**
     * Becomes true when a file's business unit code differs from the previous file's code. While
     * it is true, importIndaut verifies the code and processLine reloads bu into the session. It
     * is never cleared here, so once set it applies to every later file and line of this instance.
     */
    private boolean buChanged;
    /**
     * Stays -1 until importIndaut loads it. A cancelled scan is accepted only when the item's
     * current stay id equals this value.
     */
    private long customStayID;
    /**
     * The business unit loaded in processLine and passed to processOutScan; it stays null until
     * buChanged is true for some line.
     */
    private BusinessUnit bu;

    /**
     * Captures the session that is current at construction time. Later calls set the workstation
     * and business unit on this same session object, and the other per-run fields start out as
     * "nothing loaded yet".
     */
    public InterfaceIndaut() {
        session = AppServer.getCurrentSession();
        workstation = null;
        workstationchanged = false;
        lengthsID = null;
        codeConfigurations = null;
        buChanged = false;
        customStayID = -1L;
        bu = null;
    }

    /**
     * Has to be called before exportIndaut or importIndaut. Failures while reading settings are
     * logged and replaced with defaults, so this method continues rather than stopping at a
     * missing setting.
     */
    public void initialize(PlantProcess pl) throws ServerArchipelException {
        plant = pl.getPlant();
        plantProcess = pl;
        res = ABSResourceBundle.getBundle("InterfaceIndaut_Res");
        int chset = 0;
        try {
            // If the setting cannot be read, 0 is passed to ABSUtil.getCharsetForSystemSetting,
            // which then decides the charset name that Charset.forName resolves.
            chset = AppServer.getInstance().getIntSettingValue(plant, "EXPORTCHARSET");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, (new StringBuilder()).append(res.getString("msgErrSystemSetting")).append(" ").append("EXPORTCHARSET").toString());
            chset = 0;
        }
        isOverAllUniqueGarmentID = false;
        try {
            // If the database setting cannot be read, lookups stay limited to the business unit,
            // just as when the setting is false.
            isOverAllUniqueGarmentID = AppServer.getInstance().isDatabaseSettingsOverAllUniqueGarmentID();
        } catch (Exception e) {
            isOverAllUniqueGarmentID = false;
        }
        String charsetName = ABSUtil.getCharsetForSystemSetting(chset);
        asciiCharset = Charset.forName(charsetName);
        importFileNameMask = "IndautScan";
        hourInterval = 0;
        try {
            hourInterval = AppServer.getInstance().getIntSettingValue(plant, "OUTSCANALLOWHOURINTERVAL");
        } catch (Exception e) {
            hourInterval = 0;
            ExceptionHandlerServer.handleWithLogOnly(e, (new StringBuilder()).append(res.getString("msgErrSystemSetting")).append(" ").append("OUTSCANALLOWHOURINTERVAL").toString());
        }
    }

    /**
     * Writes all seven export files in a fixed order. A failure of one file is logged inside
     * export and does not stop the others; only a missing or invalid export directory ends the
     * method with ServerArchipelException.
     */
    public void exportIndaut() throws ServerArchipelException {
        FileWriter logProcessing;
        logProcessing = null;
        
        try {
            try {
				// The log is named ExportIndaut_ followed by the yyyyMMdd_HHhmm time stamp. If the
				// file cannot be opened, logProcessing stays null and every later showMessage call
				// silently writes nothing.
				logProcessing = new FileEncodingWriter(createLogFile("ExportIndaut"));
			} catch (FileNotFoundException fe) {
				ExceptionHandlerServer.handleWithLogOnly(fe, "");
			}
            String dirPath = "";
            try {
                dirPath = AppServer.getInstance().getStringSettingValue(plant, "EXPDIRINDAUT");
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, (new StringBuilder()).append(res.getString("msgErrSystemSetting")).append(" ").append("EXPDIRINDAUT").toString());
                dirPath = null;
            }
            if (dirPath != null && (dirPath == null || !dirPath.trim().equals("")))
            {
            	// Appends a trailing separator when the setting lacks one, so a configured path
            	// without a separator and the same path with one both point to the same folder.
            	if (!dirPath.substring(dirPath.length() - 1, dirPath.length()).equals(File.separator))
                    dirPath = (new StringBuilder()).append(dirPath).append(File.separator).toString();
                File dir = new File(dirPath);
                // Both checks reject the configured directory. The first rejects a path that does
                // not exist or is not a folder; the second gives ABSUtil.checkFolderExists the
                // final say.
                if (!dir.exists() || !dir.isDirectory())
                    throw new Exception(res.getString("logDirInvalid"));
                try {
                    ABSUtil.checkFolderExists(dirPath);
                } catch (FileNotFoundException fnfe) {
                    throw new Exception(res.getString("msgDirectoryInvalid"));
                }
                // Runs types 1 to 7, giving the order customers, departments, wearers, product
                // groups, products, product lists and unique items. export catches every exception
                // itself, so this loop always reaches type 7.
                for (int i = 1; i <= 7; i++)
                    export(logProcessing, dirPath, i);

            } else
            {
                throw new Exception(res.getString("msgNoExpDirectory"));
            }
        } catch (Exception ex) {
            // Reached only for setup errors. The log gets the message and is closed; the finally
            // block then closes it again, which has no effect on a writer that is already closed.
            showMessage(logProcessing, ex.getMessage());
            closeLog(logProcessing);
            throw new ServerArchipelException(ex.getMessage());
        }
        finally {
            try {
                if (logProcessing != null)
                    logProcessing.close();
            }
            catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
    }

    /**
     * Maps a type number to a fixed file name, truncates or creates that file in dirPath, and
     * hands a writer in the configured charset to the matching export method. An unknown type
     * produces a file named ".csv" that is left empty and deleted in finally.
     */
    private void export(FileWriter logProcessing, String dirPath, int type) throws ServerArchipelException {
        FileOutputStream fos;
        OutputStreamWriter osw;
        String printFileName;
        File directory;
        File file;
        String hlp;
        fos = null;
        osw = null;
        printFileName = "";
        directory = null;
        file = null;
        hlp = "";
        
        try {
            switch (type)
            {
            case 1:
                hlp = "MAL_REL";
                break;
            case 2:
                hlp = "MAL_AFD";
                break;
            case 3:
                hlp = "MAL_A43";
                break;
            case 4:
                hlp = "MAL_ARG";
                break;
            case 5:
                hlp = "MAL_ART";
                break;
            case 6:
                hlp = "MAL_ARR";
                break;
            case 7:
                hlp = "MAL_A42";
                break;
            default:
                break;
            }
            // Type 3, for example, gives MAL_A43.csv. An existing file with that name is
            // overwritten rather than appended to.
            printFileName = (new StringBuilder()).append(hlp).append(".csv").toString();
            directory = new File(dirPath);
            file = new File(directory, printFileName);
            try {
                if (!file.exists())
                    file.createNewFile();
            } catch (IOException ioe) {
                // Creating the file failed, so the log receives a locked-file message and is
                // closed. The IOException is then rethrown into the outer catch, where showMessage
                // sees the closed writer.
                showMessage(logProcessing, (new StringBuilder()).append(res.getString("file")).append(" ").append(printFileName).append(" ").append(res.getString("msgLocked")).toString());
                closeLog(logProcessing);
                throw ioe;
            }
            if (!file.canWrite())
                throw new Exception((new StringBuilder()).append(res.getString("file")).append(" ").append(printFileName).append(" ").append(res.getString("msgRights")).toString());
            // Opening with append set to false empties the file first, so every run writes a
            // complete file: one header line followed by one line per row.
            fos = new FileOutputStream(file.getAbsolutePath(), false);
            osw = new OutputStreamWriter(fos, asciiCharset);
            switch (type)
            {
            case 1:
                exportCustomers(plant, osw, logProcessing);
                break;
            case 2:
                exportDepartments(plant, osw, logProcessing);
                break;
            case 3:
                exportWearers(plant, osw, logProcessing);
                break;
            case 4:
                exportProductGroups(plant, osw, logProcessing);
                break;
            case 5:
                exportProducts(plant, osw, logProcessing);
                break;
            case 6:
                exportProductListPerCustomer(osw, logProcessing);
                break;
            case 7:
                exportUniqueItems(plant, osw, logProcessing);
                break;
            default:
                break;
            }
        }
        catch (Exception ex) {
            showMessage(logProcessing, ex.getMessage());
            ExceptionHandlerServer.handle(ex);
        }
        finally {
            try {
                if (osw != null)
                    osw.close();
                if (fos != null)
                    fos.close();
                // A file that ended with zero bytes, for example because writing failed before the
                // header, is deleted so that no empty export is left behind.
                if (file != null && file.length() < 1L)
                    file.delete();
            }
            catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
    }

    /**
     * Writes one header line and then one line per customer returned for this plant. The count
     * logged afterwards equals the number of data lines written; a write failure is rethrown as an
     * IOException that names MAL_REL.csv.
     */
    private void exportCustomers(Plant plant, OutputStreamWriter osw, FileWriter log) throws ServerArchipelException, IOException {
        int count;
        showMessage(log, res.getString("logExpCustomers"));
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String hlp = sdf.format(Calendar.getInstance().getTime());
        showMessage(log, (new StringBuilder()).append(res.getString("logExportDateTime")).append(hlp).toString());
        count = 0;
        
        try {
            // The header has 38 columns. Each data line below writes exactly 38 fields in the same
            // positions, using a single space for columns this code has no value for; the last
            // field carries no trailing semicolon.
            String line = "CLIENTNR;SHORT_NAME;NAME;PT_ADRESS;PT_PCODE;PT_CITY;AF_ADRES;AF_PCODE;AF_CITY;FA_ADRES;FA_PCODE;FA_CITY;TELEPHONE;TELEFAX;DEBITNR;RSOCODE;PRICE_TABLE;COLLECTIVE_INVOICE;REMARK;STATUS;PRICE_TABLE_YN;DATE_ACTIVE;WEEK_ACTIVE;YEAR_ACTIVE;EXTRA_NAME;SERVTEAM_NO;DISM_NO;SALES_AREA;QUALITY_CLASS;DATE_INACTIVE;REASON_INACT;INVOICE_NAME;CONCERN_CODE;COST_PLACE;CL_CODE;CL_SEC_CUSTNR;CHECK_CLASS;FIN_METHOD";
            osw.write((new StringBuilder()).append(line).append("\r\n").toString());
            osw.flush();
            ArrayList customers = pdCustomer.getCustomersForExportToIndaut(plant.getID());
            if (customers != null && customers.size() > 0) {
                Customer cust = null;
                String msg = "";
                Iterator it = customers.iterator();
                java.text.SimpleDateFormat sd = new java.text.SimpleDateFormat("yyyyMMdd");
                while (it.hasNext()) {
                    count++;
                    cust = (Customer)it.next();
                    line = "";
                    msg = "";
                    line = (new StringBuilder()).append(line).append(getValue(String.valueOf(cust.getNumber()))).append(";").toString();
                    line = (new StringBuilder()).append(line).append(getValue(cust.getSearchName())).append(";").toString();
                    line = (new StringBuilder()).append(line).append(getValue(cust.getName())).append(";").toString();
                    // getValue guards only the final string. The address objects returned by
                    // getMailAddress, getVisitAddress and getInvoiceAddress are used directly, so
                    // each must be present for the line to be built.
                    line = (new StringBuilder()).append(line).append(getValue(cust.getMailAddress().getStreet())).append(";").toString();
                    line = (new StringBuilder()).append(line).append(getValue(cust.getMailAddress().getZipCode())).append(";").toString();
                    line = (new StringBuilder()).append(line).append(getValue(cust.getMailAddress().getCity())).append(";").toString();
                    line = (new StringBuilder()).append(line).append(getValue(cust.getVisitAddress().getStreet())).append(";").toString();
                    line = (new StringBuilder()).append(line).append(getValue(cust.getVisitAddress().getZipCode())).append(";").toString();
                    line = (new StringBuilder()).append(line).append(getValue(cust.getVisitAddress().getCity())).append(";").toString();
                    line = (new StringBuilder()).append(line).append(getValue(cust.getInvoiceAddress().getStreet())).append(";").toString();
                    line = (new StringBuilder()).append(line).append(getValue(cust.getInvoiceAddress().getZipCode())).append(";").toString();
                    line = (new StringBuilder()).append(line).append(getValue(cust.getInvoiceAddress().getCity())).append(";").toString();
                    line = (new StringBuilder()).append(line).append(getValue(cust.getPhoneNo())).append(";").toString();
                    line = (new StringBuilder()).append(line).append(getValue(cust.getFaxNo())).append(";").toString();
                    // String.valueOf turns the debtor number into text, and getValue would turn a
                    // literal "null" into a blank.
                    line = (new StringBuilder()).append(line).append(getValue(String.valueOf(cust.getDebtor().getNumber()))).append(";").toString();
                    line = (new StringBuilder()).append(line).append(getValue(cust.getMarketSegment().getCode())).append(";").toString();
                    line = (new StringBuilder()).append(line).append(" ").append(";").toString();
                    // Y when the debtor's billing info marks a consolidated invoice, N otherwise.
                    line = (new StringBuilder()).append(line).append(getValue(cust.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice() ? "Y" : "N")).append(";").toString();
                    line = (new StringBuilder()).append(line).append(getValue(cust.getRemark())).append(";").toString();
                    // A for an active customer and O otherwise; written directly without getValue,
                    // because the value can never be null.
                    line = (new StringBuilder()).append(line).append(cust.isActive() ? "A" : "O").append(";").toString();
                    line = (new StringBuilder()).append(line).append("N").append(";").toString();
                    // The active date is written as yyyyMMdd, or a single space when it is null.
                    // The week and year that follow are computed from the same date by ABSUtil.
                    line = (new StringBuilder()).append(line).append(formatDate(cust.getDateActive(), sd)).append(";").toString();
                    line = (new StringBuilder()).append(line).append(ABSUtil.getWeekNumber(cust.getDateActive())).append(";").toString();
                    line = (new StringBuilder()).append(line).append(ABSUtil.getYearNumber(cust.getDateActive())).append(";").toString();
                    line = (new StringBuilder()).append(line).append(getValue(cust.getExtraname1())).append(";").toString();
                    line = (new StringBuilder()).append(line).append(getValue(cust.getServiceTeam().getCode())).append(";").toString();
                    line = (new StringBuilder()).append(line).append(" ").append(";").toString();
                    line = (new StringBuilder()).append(line).append(getValue(cust.getSalesArea().getCode())).append(";").toString();
                    line = (new StringBuilder()).append(line).append(" ").append(";").toString();
                    line = (new StringBuilder()).append(line).append(formatDate(cust.getDateInactive(), sd)).append(";").toString();
                    line = (new StringBuilder()).append(line).append(getValue(cust.getVatNumber())).append(";").toString();
                    line = (new StringBuilder()).append(line).append(getValue(cust.getLegalName())).append(";").toString();
                    line = (new StringBuilder()).append(line).append(" ").append(";").toString();
                    line = (new StringBuilder()).append(line).append(" ").append(";").toString();
                    line = (new StringBuilder()).append(line).append(" ").append(";").toString();
                    line = (new StringBuilder()).append(line).append(getValue(cust.getLegacyCustomerNumber())).append(";").toString();
                    line = (new StringBuilder()).append(line).append(" ").append(";").toString();
                    line = (new StringBuilder()).append(line).append(" ").toString();
                    osw.write((new StringBuilder()).append(line).append("\r\n").toString());
                    osw.flush();
                }
            }
        }
        catch (IOException ace) {
        	// Any write failure is replaced by an IOException whose message names MAL_REL.csv and
        	// the resource text for a locked file. export then logs that message.
        	throw new IOException((new StringBuilder(String.valueOf(res.getString("file")))).append(" ").append("MAL_REL.csv").append(" ").append(res.getString("msgLocked")).toString());
		}
        
        showMessage(log, (new StringBuilder()).append(res.getString("Exported")).append(" ").append(String.valueOf(count)).toString());
        showMessage(log, "");
    }

    /**
     * Writes the department file: one header line and then one line per department returned for
     * this plant, each with eight fields.
     */
    private void exportDepartments(Plant plant, OutputStreamWriter osw, FileWriter log) throws ServerArchipelException, IOException {
        int count;
        showMessage(log, res.getString("logExpDepartment"));
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String hlp = sdf.format(Calendar.getInstance().getTime());
        showMessage(log, (new StringBuilder()).append(res.getString("logExportDateTime")).append(hlp).toString());
        count = 0;
        
        try {
            String line = "AFD_CLIENTNR;AFD_DEPNR;AFD_DESCRIPTION;AFD_OCCUPANCY;AFD_STDPACKING;AFD_PATDAYSBUDGET;AFD_WEEKBUDGET;AFD_KGWEEKBUDGET";
            osw.write((new StringBuilder()).append(line).append("\r\n").toString());
            osw.flush();
            ArrayList departments = pdDepartment.getDepartmentsForExportToIndaut(plant.getID());
            if (departments != null && departments.size() > 0) {
                Department dep = null;
                String msg = "";
                for (Iterator it = departments.iterator(); it.hasNext();) {
                    count++;
                    dep = (Department)it.next();
                    line = "";
                    msg = "";
                    // Unlike the customer export, these fields are not passed through getValue, so
                    // String.valueOf and StringBuilder write whatever text the getters return.
                    line = (new StringBuilder()).append(line).append(String.valueOf(dep.getCustomer().getNumber())).append(";").toString();
                    line = (new StringBuilder()).append(line).append(String.valueOf(dep.getNumber())).append(";").toString();
                    line = (new StringBuilder()).append(line).append(dep.getDescription()).append(";").toString();
                    line = (new StringBuilder()).append(line).append(dep.getOccupancy()).append(";").toString();
                    line = (new StringBuilder()).append(line).append(dep.isStandardPackAmount() ? "Y" : "N").append(";").toString();
                    // These three blanks fill the three budget columns at the end of the header,
                    // giving 8 fields per line.
                    line = (new StringBuilder()).append(line).append(" ").append(";").append(" ").append(";").append(" ").toString();
                    osw.write((new StringBuilder()).append(line).append("\r\n").toString());
                    osw.flush();
                }

            }
        } catch (IOException ace) {
			throw new IOException((new StringBuilder(String.valueOf(res.getString("file")))).append(" ").append("MAL_AFD.csv").append(" ").append(res.getString("msgLocked")).toString());
		}
        showMessage(log, (new StringBuilder()).append(res.getString("Exported")).append(" ").append(String.valueOf(count)).toString());
        showMessage(log, "");
    }

    /**
     * Writes the product group file. The rows come from the current session's language, not from
     * the plant, and each line has code, legacy group code and one blank field, matching the three
     * header columns.
     */
    private void exportProductGroups(Plant plant, OutputStreamWriter osw, FileWriter log) throws ServerArchipelException, IOException {
        int count;
        showMessage(log, res.getString("logExpProductGroups"));
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String hlp = sdf.format(Calendar.getInstance().getTime());
        showMessage(log, (new StringBuilder()).append(res.getString("logExportDateTime")).append(hlp).toString());
        count = 0;
        
        try {
            String line = "ARG_ARTGROUPNR;ARG_DESCRIPTION;ARG_TAXCODE";
            osw.write((new StringBuilder()).append(line).append("\r\n").toString());
            osw.flush();
            ArrayList productGroups = pdProductGroup.getProductGroupsForExportToIndaut(session.getCurrentLanguage().getID());
            if (productGroups != null && productGroups.size() > 0) {
                ProductGroup pg = null;
                String msg = "";
                for (Iterator it = productGroups.iterator(); it.hasNext();) {
                    count++;
                    pg = (ProductGroup)it.next();
                    line = "";
                    msg = "";
                    line = (new StringBuilder()).append(line).append(pg.getCode()).append(";").toString();
                    line = (new StringBuilder()).append(line).append(pg.getLegacyProductGroupCode()).append(";").toString();
                    line = (new StringBuilder()).append(line).append(" ").toString();
                    osw.write((new StringBuilder()).append(line).append("\r\n").toString());
                    osw.flush();
                }

            }
        } catch (IOException ace) {
        	throw new IOException((new StringBuilder(String.valueOf(res.getString("file")))).append(" ").append("MAL_ARG.csv").append(" ").append(res.getString("msgLocked")).toString());
		}
        showMessage(log, (new StringBuilder()).append(res.getString("Exported")).append(" ").append(String.valueOf(count)).toString());
        showMessage(log, "");
    }

    /**
     * Writes the product list file for the plant held in the field, since this method takes no
     * plant parameter. Each line has customer number, product code, three blank fields and the
     * finishing method code, six fields in all.
     */
    private void exportProductListPerCustomer(OutputStreamWriter osw, FileWriter log) throws ServerArchipelException, IOException {
        int count;
        showMessage(log, res.getString("logExpProductsList"));
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String hlp = sdf.format(Calendar.getInstance().getTime());
        showMessage(log, (new StringBuilder()).append(res.getString("logExportDateTime")).append(hlp).toString());
        count = 0;
        
        try {
            String line = "CLIENTNR;ARTNR;PRICE;RENT_OWN_POOL;WEIGHT;FIN_METHOD";
            osw.write((new StringBuilder()).append(line).append("\r\n").toString());
            osw.flush();
            ArrayList productLists = pdProductListsPerCustomer.getProductListsForExportToIndaut(plant.getID());
            if (productLists != null && productLists.size() > 0) {
                ProductListPerCustomer plpc = null;
                String msg = "";
                for (Iterator it = productLists.iterator(); it.hasNext();) {
                    count++;
                    plpc = (ProductListPerCustomer)it.next();
                    line = "";
                    msg = "";
                    line = (new StringBuilder()).append(line).append(String.valueOf(plpc.getCustomer().getNumber())).append(";").toString();
                    line = (new StringBuilder()).append(line).append(plpc.getProduct().getCode()).append(";").toString();
                    line = (new StringBuilder()).append(line).append(" ").append(";").append(" ").append(";").append(" ").append(";").toString();
                    line = (new StringBuilder()).append(line).append(plpc.getFinishingMethod().getCode()).toString();
                    osw.write((new StringBuilder()).append(line).append("\r\n").toString());
                    osw.flush();
                }

            }
        } catch (IOException ace) {
			throw new IOException((new StringBuilder(String.valueOf(res.getString("file")))).append(" ").append("MAL_ARR.csv").append(" ").append(res.getString("msgLocked")).toString());
		}
        showMessage(log, (new StringBuilder()).append(res.getString("Exported")).append(" ").append(String.valueOf(count)).toString());
        showMessage(log, "");
    }

    /**
     * Writes the product file using the session language. The eight fields of each line follow the
     * header order, with one blank at the SPECIAL_PRICE position; packing sequence and theoretical
     * weight are written with String.valueOf.
     */
    private void exportProducts(Plant plant, OutputStreamWriter osw, FileWriter log) throws ServerArchipelException, IOException {
        int count;
        showMessage(log, res.getString("logExpProducts"));
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String hlp = sdf.format(Calendar.getInstance().getTime());
        showMessage(log, (new StringBuilder()).append(res.getString("logExportDateTime")).append(hlp).toString());
        count = 0;
        
        try {
            String line = "ARTNR;DESCRIPTION;ART_CLASS_NR;PACK_ORDER;OCCUP_RELATED;PACK_UNIT;SPECIAL_PRICE;WEIGHT";
            osw.write((new StringBuilder()).append(line).append("\r\n").toString());
            osw.flush();
            ArrayList products = pdProduct.getProductsForExportToIndaut(session.getCurrentLanguage().getID());
            if (products != null && products.size() > 0) {
                Product pr = null;
                String msg = "";
                for (Iterator it = products.iterator(); it.hasNext();) {
                    count++;
                    pr = (Product)it.next();
                    line = "";
                    msg = "";
                    line = (new StringBuilder()).append(line).append(pr.getCode()).append(";").toString();
                    line = (new StringBuilder()).append(line).append(pr.getShortDescription()).append(";").toString();
                    line = (new StringBuilder()).append(line).append(pr.getProductGroup().getCode()).append(";").toString();
                    line = (new StringBuilder()).append(line).append(String.valueOf(pr.getPackingSequence())).append(";").toString();
                    line = (new StringBuilder()).append(line).append(pr.isOccupancyRelated() ? "Y" : "N").append(";").toString();
                    line = (new StringBuilder()).append(line).append(pr.getRegistrationUnit().getCode()).append(";").toString();
                    line = (new StringBuilder()).append(line).append(" ").append(";").toString();
                    line = (new StringBuilder()).append(line).append(String.valueOf(pr.getTheoreticalWeight())).toString();
                    osw.write((new StringBuilder()).append(line).append("\r\n").toString());
                    osw.flush();
                }

            }
        } catch (IOException ace) {
			throw new IOException((new StringBuilder(String.valueOf(res.getString("file")))).append(" ").append("MAL_ART.csv").append(" ").append(res.getString("msgLocked")).toString());
		}
        showMessage(log, (new StringBuilder()).append(res.getString("Exported")).append(" ").append(String.valueOf(count)).toString());
        showMessage(log, "");
    }

    /**
     * Writes the header here; the rows themselves are streamed straight into osw by the data layer
     * call, which returns the count that is logged.
     */
    private void exportUniqueItems(Plant plant, OutputStreamWriter osw, FileWriter log) throws ServerArchipelException, IOException {
        long count;
        showMessage(log, res.getString("logExpUniqueItems"));
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String hlp = sdf.format(Calendar.getInstance().getTime());
        showMessage(log, (new StringBuilder()).append(res.getString("logExportDateTime")).append(hlp).toString());
        count = 0L;
        long specialSizeId = -1L;
        try {
			// Looks up the id of the size definition with code "*" and passes it to the data
			// layer. If no such row exists, -1 is passed instead.
			specialSizeId = helperService.getFirstID("sizedefinition", "sizedefinition_id", "code", "*");
		} catch (ExhaustedResultSetException er) {
			specialSizeId = -1;
		}
        try {
            String line = "BARCODE;RELNR;DRAGERSNR;VERHUURNR;SETVOLGNR;JAARNR;MAANDNR;WEEKNR;EERST_INZET;LAATST_INZET;KLEDINGCODE;MAATKODE;AANPASKODE;EIGENDOMWAS;UITROULDAT;BEWASINZET;WEKENOUDINZET;SEINKODE;WASPROCESNR;REPARATIES;VORIG_REPA;BEWASSINGEN;OVERWAS;REPARATIEDAT;KWALITEITBEOR;VERBLIJFPL;STATUS;INSCANDAT;SCANDAT;SCANTIJD;UIT_DATUM_1;UIT_DATUM_2;UIT_DATUM_3;UIT_DATUM_4;UIT_DATUM_5;UIT_TIJD_1;UIT_TIJD_2;UIT_TIJD_3;UIT_TIJD_4;UIT_TIJD_5;EINDEKONTRAKT;KASTNR;VAKNR;AANSCHAFDATUM;NOGREPAREREN;GEBRUIKSWEKEN;RES_KLEDING;BUITENGEBRUIK;MUTATIEDAT;KLANTGEBONDEN;BALIESCANDAT;SCHOON_RETOUR;SORT_ADRES;DEPNR";
            osw.write((new StringBuilder()).append(line).append("\r\n").toString());
            osw.flush();
    		count = pdUniqueItem.getUniqueItemsForExportToIndaut(plant.getID(), specialSizeId, osw);
        } catch (IOException ace) {
        	throw new IOException((new StringBuilder(String.valueOf(res.getString("file")))).append(" ").append("MAL_A42.csv").append(" ").append(res.getString("msgLocked")).toString());
		}
        showMessage(log, (new StringBuilder()).append(res.getString("Exported")).append(" ").append(String.valueOf(count)).toString());
        showMessage(log, "");
    }

    /**
     * Builds one 54-field unique item line in the column order of the MAL_A42 header, with blanks
     * for null values. Any exception thrown during building is caught, and the method returns
     * whatever was built so far followed by the text "error in writing line ".
     */
    public static final String getLineFromUniqueItem(UniqueItemNonPool ui) {
        String line = "";
        String msg = "";

        try
        {
	        line = (new StringBuilder()).append(line).append(getValue(ui.getPrimaryID())).append(";").toString();
	        line = (new StringBuilder()).append(line).append(getValue(String.valueOf(ui.getResidualValue()))).append(";").toString();
	        // Reaches the wearer through the item's wearer employment. If that chain throws, the
	        // catch at the end turns the rest of the line into the error text.
	        line = (new StringBuilder()).append(line).append(getValue(String.valueOf(ui.getWearerEmployment().getWearer().getWearerNumber()))).append(";").toString();
	        line = (new StringBuilder()).append(line).append(" ").append(";").toString();
	        line = (new StringBuilder()).append(line).append(" ").append(";").toString();
	        line = (new StringBuilder()).append(line).append(getValue(String.valueOf(ABSUtil.getYearNumber(ui.getUniqueItemFixedInfo().getPurchaseDate())))).append(";").toString();
	        line = (new StringBuilder()).append(line).append(getValue(String.valueOf(ABSUtil.getMonthNumber(ui.getUniqueItemFixedInfo().getPurchaseDate())))).append(";").toString();
	        line = (new StringBuilder()).append(line).append(getValue(String.valueOf(ABSUtil.getWeekNumber(ui.getUniqueItemFixedInfo().getPurchaseDate())))).append(";").toString();
	        line = (new StringBuilder()).append(line).append(formatDate(ui.getUniqueItemFixedInfo().getFirstIssueDate(), sdUi)).append(";").toString();
	        line = (new StringBuilder()).append(line).append(formatDate(ui.getUniqueItemFixedInfo().getLastIssueDate(), sdUi)).append(";").toString();
	        line = (new StringBuilder()).append(line).append(getValue(ui.getProduct().getCode())).append(";").toString();
	        line = (new StringBuilder()).append(line).append(getValue(ui.getSizeDefinition().getCode())).append(";").toString();
	        line = (new StringBuilder()).append(line).append(getValue(String.valueOf(ui.getBatchNumber()))).append(";").toString();
	        // The value is inverted: an item that is customer owned writes N, and any other item
	        // writes Y.
	        line = (new StringBuilder()).append(line).append(getValue(ui.isCustomerOwned() ? "N" : "Y")).append(";").toString();
	        // Status code "20" chooses a different value in several columns: here, in the weeks
	        // column and in the two columns after the deposit stock location. For any other
	        // status, this column holds the last on-stock date.
	        if (ui.getStatus().getCode().equals("20"))
	        {
	            line = (new StringBuilder()).append(line).append(" ").append(";").toString();
	        } else
	        {
	            line = (new StringBuilder()).append(line).append(formatDate(ui.getUniqueItemFixedInfo().getLastOnStockDate(), sdUi)).append(";").toString();
	        }       	
	        
	        line = (new StringBuilder()).append(line).append(getValue(String.valueOf(ui.getWashesThisIssue()))).append(";").toString();
	        if (ui.getStatus().getCode().equals("20"))
	        {
	            // For status "20", this column holds the number of weeks between today and the
	            // last issue date as ABSUtil computes it; for any other status it is 0.
	            line = (new StringBuilder()).append(line).append(getValue(String.valueOf(ABSUtil.getNoWeeksInBetween(new Date(System.currentTimeMillis()), ui.getUniqueItemFixedInfo().getLastIssueDate())))).append(";").toString();
	        } else
	        {
	            line = (new StringBuilder()).append(line).append(String.valueOf(0)).append(";").toString();
	        }   
	        line = (new StringBuilder()).append(line).append(getValue(ui.getDepositStockLocation())).append(";").toString();	
	        // For status "20", these two columns hold the secondary id and the repairs this issue.
	        // For any other status, they hold the product's washing process code and 0.
	        if (ui.getStatus().getCode().equals("20"))
	        {
	            line = (new StringBuilder()).append(line).append(getValue(ui.getSecondaryID())).append(";").toString();
	            line = (new StringBuilder()).append(line).append(getValue(String.valueOf(ui.getRepairsThisIssue()))).append(";").toString();
	        } else
	        {
	            line = (new StringBuilder()).append(line).append(getValue(ui.getProduct().getWashingProcess().getCode())).append(";").toString();
	            line = (new StringBuilder()).append(line).append(String.valueOf(0)).append(";").toString();
	        }   	           	        
	        line = (new StringBuilder()).append(line).append(ui.getRepairsTotal()).append(";").toString();        
	        line = (new StringBuilder()).append(line).append(ui.getWashesTotal()).append(";").toString();
	        line = (new StringBuilder()).append(line).append(ui.getRewashTotal()).append(";").toString();	   	        
	        line = (new StringBuilder()).append(line).append(" ").append(";").toString();	        	
	        line = (new StringBuilder()).append(line).append(getValue(ui.getUniqueItemFixedInfo().getQualityGrade().getCode())).append(";").toString();
	        String aux = "";
	        // Maps the stay number to a one-letter code. Numbers 30 to 36 and 10 have their own
	        // letters; any other number from 20 to 29 gives U, and everything else gives L. For
	        // example, 25 gives U, 12 gives L and 10 gives M.
	        switch(ui.getStay().getStayNr())
	        {
	        	case 30: 
	        		aux ="W";
	        		break;
	        	case 31: 
	        		aux ="O";
	        		break;
	        	case 32: 
	        		aux ="R";
	        		break;
	        	case 33: 
	        		aux ="C";
	        		break;
	        	case 34: 
	        		aux ="S";
	        		break;
	        	case 35: 
	        		aux ="P";
	        		break;
	        	case 36: 
	        		aux ="V";
	        		break;
	        	case 10: 
	        		aux ="M";
	        		break;
	        	default: 
	        		if ((ui.getStay().getStayNr() <= 29) && (ui.getStay().getStayNr() >= 20))
	        			aux = "U";
	        		else
	        			aux = "L";
	        }
	        line = (new StringBuilder()).append(line).append(aux).append(";").toString();   
	        aux = "";
	        // Status "20" gives I, "10" gives V and "30" gives T; any other status code gives Z.
	        if (ui.getStatus().getCode().equals("20"))
	        {
	        	aux = "I";
	        } else if (ui.getStatus().getCode().equals("10"))
	        {
	        	aux = "V";
	        } else if (ui.getStatus().getCode().equals("30"))
	        {
	        	aux = "T";
	        } else
	        {
	        	aux = "Z";
	        }
	        line = (new StringBuilder()).append(line).append(aux).append(";").toString();      
	        line = (new StringBuilder()).append(line).append(formatDate(ui.getLastInScanDate(), sdUi)).append(";").toString();
	
	        // A null list of scans is treated as an empty list, so the date and time loops below
	        // then write only blank fields.
	        ArrayList  scans = ui.getAllEmblems();
	        if (scans == null)
	        	scans = new ArrayList<Scan>();
	        Iterator scansit;
	        Scan sc = null;
	        scansit = scans.iterator();
	        String lastScandate = "";
	        if (scansit.hasNext())
	        	sc = (Scan) scansit.next();
	        lastScandate = formatDate(ui.getLastScanDate(), sdUi);
	        // The item's last scan date is used unless it is null, or unless
	        // ABSUtil.compareTimestamps puts it before the first entry of the scan list; in either
	        // case that first scan's date is written instead. The first scan's date is used only
	        // when the list is not empty.
	        if ((sc != null) && ((ui.getLastScanDate() == null) || (ABSUtil.compareTimestamps(new Timestamp(ui.getLastScanDate().getTime()),sc.getScanTimestamp(), false) < 0)))
	        	lastScandate = formatDate(sc.getScanTimestamp(), sdUi);    
	        
	        // The column after the last scan date is always left blank.
	        line = (new StringBuilder()).append(line).append(lastScandate).append(";").append(" ").append(";").toString();
	        Iterator scansit2;	
	        int i = 0;
	        scansit2 = scans.iterator();
	        // Up to five dates and then five times are written, padded with blanks. Scans beyond
	        // the fifth are not written.
	        while (scansit2.hasNext() && i < 5) 
	        {
	        	sc = (Scan)scansit2.next();
	            line = (new StringBuilder()).append(line).append(formatDate(sc.getScanTimestamp(), sdUi)).append(";").toString();
	            i++;
	        }
	        while (i < 5)
	        {
	        	line = (new StringBuilder()).append(line).append(" ").append(";").toString();
	        	i++;
	        }      
	        // The second pass restarts from the beginning of the list, so the five time columns
	        // belong to the same first five scans as the five date columns. For example, three
	        // scans give three dates, two blanks, three times and two blanks.
	        scansit2 = scans.iterator();
	        i = 0;
	        while (scansit2.hasNext() && i < 5) 
	        {
	        	sc = (Scan)scansit2.next();
	        	SimpleDateFormat sd2 = new SimpleDateFormat("yyyyMMddHHmmss");
	            // The yyyyMMddHHmmss pattern produces 14 characters, and characters 8 to 13 are
	            // the HHmmss part. A null timestamp would give the single space from formatDate,
	            // and substring would then throw, which sends the line into the catch.
	            line = (new StringBuilder()).append(line).append(formatDate(sc.getScanTimestamp(), sd2).substring(8, 14)).append(";").toString();
	            i++;
	        }
	        while (i < 5)
	        {
	        	line = (new StringBuilder()).append(line).append(" ").append(";").toString();
	        	i++;
	        }      
	        
	        line = (new StringBuilder()).append(line).append(formatDate(ui.getUniqueItemFixedInfo().getEndDateFullRent(), sdUi)).append(";").toString();
	        line = (new StringBuilder()).append(line).append(getValue(ui.getWearerEmployment().getLocker().getBank())).append(";").toString();
	        line = (new StringBuilder()).append(line).append(getValue(ui.getWearerEmployment().getLocker().getLocker())).append(";").toString();
	        line = (new StringBuilder()).append(line).append(formatDate(ui.getUniqueItemFixedInfo().getPurchaseDate(), sdUi)).append(";").toString();
	        line = (new StringBuilder()).append(line).append("N").append(";").toString();
	        // Unlike the earlier weeks column, this one is written for every status: it is the
	        // weeks between today and the last issue date.
	        line = (new StringBuilder()).append(line).append(getValue(String.valueOf(ABSUtil.getNoWeeksInBetween(new Date(System.currentTimeMillis()), ui.getUniqueItemFixedInfo().getLastIssueDate())))).append(";").toString();
	        line = (new StringBuilder()).append(line).append(" ").append(";").append(" ").append(";").toString();
	        line = (new StringBuilder()).append(line).append(formatDate(ui.getTimestamp(), sdUi)).append(";").toString();
	        line = (new StringBuilder()).append(line).append(getValue(ui.getUniqueItemFixedInfo().getRemark())).append(";").toString();
	        line = (new StringBuilder()).append(line).append(" ").append(";").append(" ").append(";").append(" ").append(";").toString();	
	        // The last field has no trailing semicolon, which keeps the line at 54 fields.
	        line = (new StringBuilder()).append(line).append(getValue(String.valueOf(ui.getUniqueItemFixedInfo().getWearerInventoryCreditID()))).toString();
	
	        }
	    catch (Exception e)
	    {
	    	line = (new StringBuilder()).append(line).append("error in writing line ").toString();        		
	    }
        return line;
    }

    /**
     * Writes the wearer header; the data layer streams the wearer lines into osw and returns the
     * count that is logged. A write failure is rethrown as an IOException naming MAL_A43.csv.
     */
    private void exportWearers(Plant plant, OutputStreamWriter osw, FileWriter log) throws ServerArchipelException, IOException {
        long count;
        showMessage(log, res.getString("logExpWearers"));
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String hlp = sdf.format(Calendar.getInstance().getTime());
        showMessage(log, (new StringBuilder()).append(res.getString("logExportDateTime")).append(hlp).toString());
        count = 0L;
        
        try {
            String line = "RELNR;WEARERNR;SHORTNAME;NAME;GENDER;DEPNR;ADMINNR;LOCKER;COMPARTMENT;CHANGES;SIZE1;SIZE2;SIZE3;ADJUSTMENT;FUNCTIONCODE;INVENTORY;SORTSTATION;STARTDATE;ENDDATE;SIGNAL;CONTRACTTYPE;LABEL;LABELPLACE;ADJUSTMENTCODE;QUALITYCLASS;BODYFITTING;HEADFITTING;SHOEFITTING;RESERVE";
            osw.write((new StringBuilder()).append(line).append("\r\n").toString());
            osw.flush();
            count = pdWearer.getWearersForExportToIndaut(plant.getID(), osw);
        } catch (IOException ace) {
			throw new IOException((new StringBuilder(String.valueOf(res.getString("file")))).append(" ").append("MAL_A43.csv").append(" ").append(res.getString("msgLocked")).toString());
		}
        showMessage(log, (new StringBuilder()).append(res.getString("Exported")).append(" ").append(String.valueOf(count)).toString());
        showMessage(log, "");
    }

    /**
     * Builds one 29-field wearer line in the order of the MAL_A43 header. It takes the department,
     * locker, function and dispenser from the first wearer employment, so the list must contain at
     * least one entry, otherwise get(0) throws.
     */
    public static final String getLineFromWearer(Wearer wr) {
        String line = "";
        String msg = "";
        line = (new StringBuilder()).append(line).append(getValue(String.valueOf(wr.getCustomer().getNumber()))).append(";").toString();
        line = (new StringBuilder()).append(line).append(getValue(String.valueOf(wr.getWearerNumber()))).append(";").toString();
        line = (new StringBuilder()).append(line).append(getValue(wr.getSearchName())).append(";").toString();
        line = (new StringBuilder()).append(line).append(getValue(wr.getFullName())).append(";").toString();
        line = (new StringBuilder()).append(line).append(getValue(String.valueOf(wr.getSex()))).append(";").toString();
        WearerEmployment we = wr.getWearerEmployments().get(0);
        line = (new StringBuilder()).append(line).append(getValue(String.valueOf(we.getDistributionPoint().getDepartment().getNumber()))).append(";").toString();
        line = (new StringBuilder()).append(line).append(getValue(wr.getCustomerEmployeeNumber())).append(";").toString();
        line = (new StringBuilder()).append(line).append(getValue(we.getLocker().getBank())).append(";").toString();
        line = (new StringBuilder()).append(line).append(getValue(we.getLocker().getLocker())).append(";").toString();
        // Five blanks fill the CHANGES, SIZE1, SIZE2, SIZE3 and ADJUSTMENT positions.
        line = (new StringBuilder()).append(line).append(" ").append(";").append(" ").append(";").append(" ").append(";").append(" ").append(";").append(" ").append(";").toString();
        line = (new StringBuilder()).append(line).append(getValue(we.getWearerFunction().getCode())).append(";").toString();
        line = (new StringBuilder()).append(line).append(" ").append(";").toString();
        line = (new StringBuilder()).append(line).append(getValue(we.getGarmentDispenser().getCode())).append(";").toString();
        line = (new StringBuilder()).append(line).append(formatDate(wr.getDateActive(), sdUi)).append(";").toString();
        line = (new StringBuilder()).append(line).append(formatDate(wr.getDateInactive(), sdUi)).append(";").toString();
        line = (new StringBuilder()).append(line).append(getValue(wr.getFlag().getCode())).append(";").toString();
        // Nine trailing fields are left blank, from CONTRACTTYPE through RESERVE; the last one has
        // no semicolon, so the line ends at 29 fields.
        line = (new StringBuilder()).append(line).append(" ").append(";").append(" ").append(";").append(" ").append(";").append(" ").append(";").append(" ").append(";").append(" ").append(";").append(" ").append(";").append(" ").append(";").append(" ").toString();
        return line;
    }

    /**
     * Imports every matching scan file in the import folder, moving each file to the OK or Error
     * subfolder depending on its result. Once the log is closed, the finally block throws
     * ServerArchipelException if any file failed or setup failed; returning because there were no
     * files, or because a subfolder could not be created, ends without an exception.
     */
    public void importIndaut() throws ServerArchipelException {
        FileWriter logProcessing;
        int totFilesOk;
        int totFilesError;
        int totalLinesOk;
        int totalLinesErrors;
        String folderImportedOk;
        String folderImportedError;
        File dirOk;
        File dirErr;
        File dest;
        ArrayList result;
        long buId;
        String buCode;
        String buCodeAux;
        
        logProcessing = null;
        totFilesOk = 0;
        totFilesError = 0;
        totalLinesOk = 0;
        totalLinesErrors = 0;
        folderImportedOk = "OK";
        folderImportedError = "Error";
        dirOk = null;
        dirErr = null;
        dest = null;
        result = null;
        buId = -1L;
        buCode = "";
        buCodeAux = "";
        try
        {
        	// The scan procedures bean is obtained and initialized once per run and then passed
        	// down to processLine for every line of every file.
        	ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
			scanProcedures.initialize(plantProcess);        
        	try {
				logProcessing = new FileEncodingWriter(createLogFile("ImportIndaut"));
			} catch (Exception fe) {
				ExceptionHandlerServer.handleWithLogOnly(fe, "");
				
			}
            String dirPath = "";
            try {
                dirPath = AppServer.getInstance().getStringSettingValue(plant, "IMPDIRINDAUT");
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, (new StringBuilder()).append(res.getString("msgErrSystemSetting")).append(" ").append("IMPDIRINDAUT").toString());
                dirPath = null;
            }
            if (dirPath != null && (dirPath == null || !dirPath.trim().equals("")))
            {
            	try
                {
					ABSUtil.checkFolderExists(dirPath);
				} catch (FileNotFoundException fnfe) {
					throw new Exception(res.getString("msgImpDirectoryInvalid"));
				}

                // The OK and Error subfolders are created under the import folder when they are
                // missing. If either still does not exist, the method logs the problem and returns
                // early, leaving the files untouched.
                String dirPathOk = (new StringBuilder()).append(dirPath).append(File.separator).append(folderImportedOk).toString();
                HelperTools.makeFolder(dirPathOk);
                try
                {
					ABSUtil.checkFolderExists(dirPathOk);
				} catch (FileNotFoundException fnfe) {
					showMessage(logProcessing, res.getString("msgErrCreatingSubdirDone"));
	                closeLog(logProcessing);
	                return;
				}
                String dirPathError = (new StringBuilder()).append(dirPath).append(File.separator).append(folderImportedError).toString();
                HelperTools.makeFolder(dirPathError);
                try
                {
					ABSUtil.checkFolderExists(dirPathError);
				} catch (FileNotFoundException fnfe) {
					showMessage(logProcessing, res.getString("msgErrCreatingSubdirError"));
	                closeLog(logProcessing);
	                return;
				}
                dirOk = new File(dirPathOk);
                dirErr = new File(dirPathError);
                File folderWithExports = new File(dirPath);
                File filesToProcess[] = folderWithExports.listFiles(new FileFilter() {

                    public boolean accept(File pathname) {
                        String fileName = pathname.getName().toLowerCase();
                        boolean fileOk = pathname.isFile() && (importFileNameMask == null || importFileNameMask != null && fileName.startsWith(importFileNameMask.toLowerCase()) && fileName.endsWith(".txt".toLowerCase()));
                        return fileOk;
                    }

                });
                // File.compareTo orders the files by path name, so files are processed in
                // lexicographic name order; for example, IndautScan_A_2.txt comes before
                // IndautScan_B_1.txt.
                Arrays.sort(filesToProcess);
                if (filesToProcess != null && filesToProcess.length > 0)
                {
                    int k;
                    showMessage(logProcessing, " ");
                    showMessage(logProcessing, res.getString("logImportNameStarted"));
                    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    String hlp = sdf.format(Calendar.getInstance().getTime());
                    showMessage(logProcessing, (new StringBuilder()).append(res.getString("logImportDateTime")).append(" ").append(hlp).toString());
                    showMessage(logProcessing, (new StringBuilder()).append(res.getString("logImpDirectory")).append(" ").append(dirPath).toString());
                    showMessage(logProcessing, (new StringBuilder()).append("OverAllUniqueGarmentID = ").append(isOverAllUniqueGarmentID).toString());
                    showMessage(logProcessing, "");


                    long systemUserID = -1L; 
                    try {
                    	// Every replayed scan runs under the INDAUT system user, whose profile
                    	// replaces the one on the current session. If no user named INDAUT exists
                    	// (compared in upper case), the whole import stops before any file is
                    	// touched.
                    	systemUserID = helperService.getFirstID("systemuser", "systemuser_id", "upper(username)", "INDAUT");
                    	
                    	AppServer.getCurrentSession().setSysUserProfile(createDummySysUserProfile(systemUserID));
                    }
                    catch (ExhaustedResultSetException re)
                    {
                    	throw new Exception(res.getString("msgSysUser"));
                    }
                    // The code configurations and the distinct code lengths for this plant are
                    // loaded once per run. processLine uses them to accept or reject item codes on
                    // every line.
                    codeConfigurations = pdUniqueIdConfiguration.getCollection(null);                    
                	lengthsID = pdUniqueIdConfiguration.getAllDistinctIDLengths(plant.getID(), 1);        
                    try {
                    	// Loads the stay id that AppServer returns for the arguments 1 and 20. If
                    	// the lookup fails, customStayID keeps its previous value, -1 on a fresh
                    	// instance, and cancelled scans are then rejected by processLine.
                    	customStayID = AppServer.getInstance().getStayID(1, 20 , session.getLocale());
            		} catch (Exception e) {
                            ExceptionHandlerServer.handleWithLogOnly(e, "");
            		}
                    k = 0;
                    do
                    {
                        if (k >= filesToProcess.length)
                            break;
                        else
                        {
                            showMessage(logProcessing, (new StringBuilder()).append(res.getString("msgProcessingFile")).append(" ").append(filesToProcess[k].getName()).toString());
                            try
                            {
                            // The business unit code is the second underscore-separated part of
                            // the file name; for example, IndautScan_BU7_001.txt gives BU7. A name
                            // with no underscore throws fileFormatWrong, and the file goes to
                            // Error.
                            StringTokenizer tocken = new StringTokenizer(filesToProcess[k].getName(), "_", false);
                            if (tocken.hasMoreTokens())
                            {
                                tocken.nextToken();
                                buCodeAux = tocken.hasMoreTokens() ? tocken.nextToken() : null;
                            }
                            if (buCodeAux == null)
                                throw new Exception(res.getString("fileFormatWrong"));
                            // The business unit is verified again only when the code changes. A
                            // code that is unknown or belongs to another plant makes verifyBuCode
                            // throw, which moves this file to Error.
                            if (!buCode.equals(buCodeAux))
                            {
                                buChanged = true;
                                buCode = buCodeAux;
                            }
                            if (!filesToProcess[k].canWrite())
                                throw new Exception((new StringBuilder()).append(res.getString("file")).append(" ").append(filesToProcess[k].getName()).append(" ").append(res.getString("msgLocked")).toString());
                            if (buChanged)
                            	buId = verifyBuCode(buCode);
                            // The path is split at its first dot, and the part before it gets the
                            // extension ABS; for example, a path ending in IndautScan_BU7.txt
                            // becomes the same path ending in IndautScan_BU7.ABS. The file is
                            // renamed only when both parts are non-empty, and the renamed file is
                            // the one that is read.
                            StringTokenizer token = new StringTokenizer(filesToProcess[k].getPath(), ".", false);
                            String name = token.hasMoreTokens() ? token.nextToken() : "";
                            String ext = token.hasMoreTokens() ? token.nextToken() : "";
                            File newF = new File((new StringBuilder(String.valueOf(name))).append(".").append("ABS").toString());
                            if (!name.equals("") && !ext.equals(""))
                                filesToProcess[k].renameTo(newF);
                                showMessage(logProcessing, "");
                                // The column widths 7, 20, 22, 12 and 70 match those used for the
                                // error lines that processImportFile writes under this header.
                                String logLine = ABSUtil.rightPad(res.getString("action"), 7, ' ');
                                logLine = (new StringBuilder(String.valueOf(logLine))).append(ABSUtil.rightPad(res.getString("idcode"), 20, ' ')).toString();
                                logLine = (new StringBuilder(String.valueOf(logLine))).append(ABSUtil.rightPad(res.getString("date"), 22, ' ')).toString();
                                logLine = (new StringBuilder(String.valueOf(logLine))).append(ABSUtil.rightPad(res.getString("workstation"), 12, ' ')).toString();
                                logLine = (new StringBuilder(String.valueOf(logLine))).append(ABSUtil.rightPad(res.getString("status"), 70, ' ')).toString();
                                showMessage(logProcessing, logLine);
                                showMessage(logProcessing, "--------------------------------------------------------------------");
                                // The result list holds the number of accepted lines and the
                                // number of rejected lines. A whole-file failure is thrown instead
                                // and lands in the catch below.
                                result = processImportFile(logProcessing, newF, dirOk, dirErr, buId, scanProcedures);
                                if (result != null && result.size() == 2 && result.get(0) != null && result.get(1) != null)
                                {
                                    totalLinesOk += ((Integer)result.get(0)).intValue();
                                    totalLinesErrors += ((Integer)result.get(1)).intValue();
                                }
                                // A file counts as failed when no usable result came back or when
                                // at least one line was rejected. For example, a result of 12 and
                                // 0 moves the file to OK, while 12 and 1 moves it to Error.
                                if (result == null || result.size() != 2 || ((Integer)result.get(1)).intValue() != 0)
                                {
                                	dest = new File(dirErr, filesToProcess[k].getName());
                                    filesToProcess[k].renameTo(dest);
                                    totFilesError++;
                                    newF.delete();
                                } else
                                {
                                    dest = new File(dirOk, filesToProcess[k].getName());
                                    filesToProcess[k].renameTo(dest);
                                    totFilesOk++;
                                    newF.delete();
                                }
                            }
                            catch (Exception ex)
                            {
                                // Any exception for this file, such as a bad name, a locked file
                                // or an unknown business unit, is logged and the file is moved to
                                // Error. The loop then continues with the next file.
                                showMessage(logProcessing, ex.getMessage());
                                dest = new File(dirErr, filesToProcess[k].getName());
                                filesToProcess[k].renameTo(dest);
                                totFilesError++;
                            }
                            showMessage(logProcessing, " ");
                        }
                        k++;
                    } while (true);
                    // The line totals cover only files that returned a result; files that failed
                    // with an exception add nothing to them.
                    showMessage(logProcessing, (new StringBuilder()).append(res.getString("msgImportedLinesOk")).append(" ").append(totalLinesOk).toString());
                    showMessage(logProcessing, (new StringBuilder()).append(res.getString("msgImportedLinesError")).append(" ").append(totalLinesErrors).toString());
                } else
                {
                    showMessage(logProcessing, res.getString("msgNoFilesToImport"));
                    closeLog(logProcessing);
                    return;
                }
            }
            else
            {
                throw new Exception(res.getString("msgNoExpDirectory"));
            }
        } catch (Exception ex) {
            // Setup failures also count as a failed file, so the finally block below turns them
            // into a ServerArchipelException after logging.
            showMessage(logProcessing, ex.getMessage());
            closeLog(logProcessing);
            totFilesError++;

                ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } finally {
            try {
                if (logProcessing != null)
                    logProcessing.close();
            }
            catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
            // Throwing here ends the method with an exception even when the try block completed
            // normally but some file went to Error.
            if (totFilesError > 0)
                throw new ServerArchipelException("more then zero line with errors");
        }
    }

    /**
     * Builds a profile for the INDAUT user from default values, copying the single-task user and
     * the server-session flag from the session's current profile. importIndaut installs it on the
     * session before any scan is processed.
     */
    private SysUserProfile createDummySysUserProfile(long systemUserID) {
        SysUserProfile sysUserProfile = new SysUserProfile();
        sysUserProfile.fillDefaultValues();
        sysUserProfile.setSingleTaskSysUser(AppServer.getCurrentSession().getSysUserProfile().getSingleTaskSysUser());
        sysUserProfile.setID(systemUserID);
        sysUserProfile.setName("INDAUT");
        sysUserProfile.setServerSession(AppServer.getCurrentSession().getSysUserProfile().isServerSession());
        return sysUserProfile;
    }

    /**
     * Reads the renamed import file line by line, validates the five fields of each line, and
     * calls processLine for each valid line. Accepted lines are copied to a file of the same name
     * in dirOk and committed; rejected lines are copied to dirErr, logged and rolled back. Returns
     * the accepted and rejected counts.
     */
    private ArrayList processImportFile(FileWriter log, File importFile, File dirOk, File dirErr, long buId, ScanProcedures scanProcedures) throws ServerArchipelException {
        String lastWorkstationUsed = "";
        ArrayList result = new ArrayList(2);
        String IMP_SEPARATOR = ";";
        int linesOk = 0;
        int linesError = 0;
        BufferedReader bufferedReader = null;
        String line = "";
        String hlp = "";
        java.util.StringTokenizer st = null;
        FileOutputStream fosOk = null;
        FileOutputStream fosError = null;
        OutputStreamWriter oswOk = null;
        OutputStreamWriter oswError = null;
        int action = 0;
        String idCode = null;
        String scanDateStr = null;
        String scanTimeStr = null;
        Date scanDate = null;
        Timestamp scanTime = null;

        try
        {
            bufferedReader = new BufferedReader(new FileReader(importFile.getAbsolutePath()));
            int crtLine = 0;
            int col = 0;
            boolean lineOk = true;
            String errMsg = "";
            File fileOk = null;
            File fileErr = null;
            
            do
            {
                if ((line = bufferedReader.readLine()) == null)
                    break;
                crtLine++;
                col = 0;
                lineOk = true;
                errMsg = "";
                // StringTokenizer skips empty fields, so a line such as 1;ABC;;120000;WS1 yields
                // only four tokens and is rejected by the count check. Tokens after the fifth are
                // ignored.
                for (st = new java.util.StringTokenizer(line, ";", false); st.hasMoreTokens();)
                {
                    hlp = st.nextToken();
                    switch (++col)
                    {
                    case 1:
                        try
                        {
                        	// A non-numeric action leaves 0, which the action check further down
                        	// rejects, reporting the message set here.
                        	action = Integer.parseInt(hlp);
                        }
                        catch(NumberFormatException ne)
                        {
                        	// an unparsable action must not reuse the action of the previous line
                        	action = 0;
                        	errMsg = (new StringBuilder(String.valueOf(res.getString("actionFormatWrong")))).append(" ").append(line).toString();
                        }
                        break;
                    case 2:
                        idCode = hlp;
                        break;
                    case 3:
                    	scanDateStr = hlp;
                        break;
                    case 4:
                    	scanTimeStr = hlp;
                        break;
                    case 5:
                    	workstation = hlp;
                    	break;
                    default:
                    	break;
                    }

                }

                // A line with fewer than five fields fails here, and the later checks are skipped,
                // because each one runs only while lineOk is still true.
                if (col >= 5)
                	lineOk = true;
                else
                {
                	lineOk = false;
                	errMsg = (new StringBuilder(String.valueOf(res.getString("msgLineNotOk")))).append(" ").append(line).toString();
                }
                if (lineOk)
                	if (scanDateStr.length() == 8)
        	        {
                		try
	                    {                		
	            	        // SimpleDateFormat is lenient by default, so a day that does not exist
	            	        // in its month rolls into the next month; for example, day 30 of month
	            	        // 02 parses into month 03. Comparing the parsed month with the month
	            	        // digits catches this and rejects the line.
	            	        int month = Integer.parseInt(scanDateStr.substring(4, 6));
	            	        Calendar cal = Calendar.getInstance(); 
	            	        java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyyMMdd");
	            	        scanDate = new Date(dateFormat.parse(scanDateStr).getTime());
	            	        cal.setTime(scanDate);
	            	        int currentMonth = cal.get(Calendar.MONTH) + 1;
	            	        if (currentMonth != month)
	            	        	throw new ParseException("",1);
	                    }
		                catch(ParseException ne)
		                {
		                	lineOk = false;
		                	errMsg = (new StringBuilder(String.valueOf(res.getString("scanDateFormatWrong")))).append(" ").append(line).toString();
		                }
        	        }
        	        else
        	        {
		            	lineOk = false;
		            	errMsg = (new StringBuilder(String.valueOf(res.getString("scanDateFormatWrong")))).append(" ").append(line).toString();        	        	
        	        }
                if (lineOk)
                	if (scanTimeStr.length() == 6)
                	{
	            		try
		                {                		
		            		int hour = Integer.parseInt(scanTimeStr.substring(0, 2));
		            		int min = Integer.parseInt(scanTimeStr.substring(2, 4));
		            		int sec = Integer.parseInt(scanTimeStr.substring(4, 6));
		            		// The parts are checked before parsing: an hour above 24, or minutes
		            		// or seconds above 59, reject the line. The date and time are then
		            		// concatenated into one yyyyMMddHHmmss string to build scanTime.
		            		if ((hour > 24) || (min >= 60) || (sec >= 60))
		            			throw new ParseException("",1);
		            		scanTimeStr = scanDateStr + scanTimeStr;
                            java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyyMMddHHmmss");
                            scanTime = new Timestamp(dateFormat.parse(scanTimeStr).getTime());	            		
		                }
	            		catch(ParseException ne)
	                    {
	                    	lineOk = false;
	                    	errMsg = (new StringBuilder(String.valueOf(res.getString("scanTimeFormatWrong")))).append(" ").append(line).toString();
	                    }
                	}
	            	else
	                {
	                	lineOk = false;
	                	errMsg = (new StringBuilder(String.valueOf(res.getString("scanTimeFormatWrong")))).append(" ").append(line).toString();
	                }
                if (lineOk)
                {
                	// After the format checks pass, only the actions ACTION_OUTSCAN,
                	// ACTION_CHECKPOINTSCAN and ACTION_CANCELLEDSCAN (1, 2 and 3) are accepted.
                	if ((action != ACTION_CANCELLEDSCAN) && (action != ACTION_CHECKPOINTSCAN) && (action != ACTION_OUTSCAN))
                	{
	                	lineOk = false;
	                	errMsg = (new StringBuilder(String.valueOf(res.getString("actionFormatWrong")))).append(" ").append(line).toString();                		
                	}                	
                }
                if (lineOk)
                if ((idCode.length() > 24) || (idCode.contains(".")) || (idCode.contains("\\")))
                {
                	lineOk = false;
                	errMsg = (new StringBuilder(String.valueOf(res.getString("idCodeFormatWrong")))).append(" ").append(line).toString();
                }
                if (lineOk)
                if (workstation.length() > 6)
                {
                	lineOk = false;
                	errMsg = (new StringBuilder(String.valueOf(res.getString("workstationFormatWrong")))).append(" ").append(line).toString();
                }
                if (lineOk)
                if (workstation != null)
                	if(!workstation.equals(lastWorkstationUsed))
                	{
                		// Only a change of workstation between lines makes processLine look the
                		// workstation up again. lastWorkstationUsed is local, so the first valid
                		// line of each file always counts as a change.
                		workstationchanged = true;
                		lastWorkstationUsed = workstation;
                	}

                if (lineOk) 
                {
                	// An empty or null message from processLine means the scan was processed; any
                	// other text is treated as the rejection reason.
                	errMsg = processLine(action, idCode, scanTime, workstation, buId, scanProcedures);
                	lineOk = errMsg == null || errMsg.equals("");
                }
                
                if (lineOk)
                {
                	// The OK copy is opened lazily on the first accepted line. Because
                	// createNewFile runs first, exists() is true, so the stream is opened in
                	// append mode and adds to any earlier file with the same name.
                	if (oswOk == null)
                	{
                		fileOk = new File(dirOk, importFile.getName());
                		fileOk.createNewFile();
                        fosOk = new FileOutputStream(fileOk.getAbsolutePath(), fileOk.exists());
                        oswOk = new OutputStreamWriter(fosOk, asciiCharset);
                	}
                	oswOk.write((new StringBuilder(String.valueOf(line))).append("\r\n").toString());
                    oswOk.flush();
                    linesOk++;
                    // Each accepted line is committed on its own, and each rejected line is rolled
                    // back on its own, so a failure on one line never undoes the lines before it.
                    Transaction.commit();
                } else
                {
                	errMsg = (new StringBuilder(String.valueOf(res.getString("msgLine")))).append(" ").append(crtLine).append(" : ").append(errMsg).toString();
                	if (oswError == null)
                	{
                		fileErr = new File(dirErr, importFile.getName());
                		fileErr.createNewFile();
                        fosError = new FileOutputStream(fileErr.getAbsolutePath(), fileErr.exists());
                        oswError = new OutputStreamWriter(fosError, asciiCharset);
                	}
                    oswError.write((new StringBuilder(String.valueOf(line))).append("\r\n").toString());
                    oswError.flush();
                    linesError++;
                    // The fields written here come from the current line, or from the previous
                    // line for any field the current line did not supply; scanTime prints as
                    // "null" if no line has set it yet.
                    String logLine = ABSUtil.rightPad(String.valueOf(action).trim(), 7, ' ');
                    logLine = (new StringBuilder(String.valueOf(logLine))).append(ABSUtil.rightPad(idCode, 20, ' ')).toString();
                    logLine = (new StringBuilder(String.valueOf(logLine))).append(ABSUtil.rightPad(String.valueOf(scanTime), 22, ' ')).toString();
                    logLine = (new StringBuilder(String.valueOf(logLine))).append(ABSUtil.rightPad(workstation, 12, ' ')).toString();
                    logLine = (new StringBuilder(String.valueOf(logLine))).append(ABSUtil.rightPad((new StringBuilder(String.valueOf(res.getString("Error")))).append(":").append(errMsg).toString(), 70, ' ')).toString();
                    showMessage(log, logLine);
                    Transaction.rollback();
                }
            } while (true);
        } catch (Exception ex)
        {
            // An exception that escapes the per-line checks, such as a read error, abandons the
            // rest of the file. It is reported and rethrown, so importIndaut moves the file to
            // Error without a result.
            ExceptionHandlerServer.handle(ex);
            throw new ServerArchipelException(ex.getMessage());
        }
        finally
        {
            try
            {
                if (null != bufferedReader)
                    bufferedReader.close();
            }
            catch (IOException ioe)
            {
                ExceptionHandlerServer.handleWithLogOnly(ioe, "");
            }
            try
            {
                if (oswOk != null)
                    oswOk.close();
                if (fosOk != null)
                    fosOk.close();
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
            try
            {
                if (oswError != null)
                    oswError.close();
                if (fosError != null)
                    fosError.close();
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
        // The list is filled at fixed positions, 0 for accepted lines and 1 for rejected lines,
        // which is the layout importIndaut reads back.
        result.add(0, Integer.valueOf(linesOk));
        result.add(1, Integer.valueOf(linesError));
        return result;
    }

    /**
     * Runs the remaining checks for one import line in order: workstation, code length, code
     * range, item lookup, non-pool item, status, scan order, out-scan interval and cancel stay. It
     * then calls the scan procedure for the action. Returns an empty string on success or the
     * first failure message; any exception becomes its message.
     */
    private String processLine(int action, String idCode, Timestamp scanTime, String workstation, long buId, ScanProcedures scanProcedures) throws ServerArchipelException {
		String result = "";
        boolean lineOk = true;
        long id = -1;
        UniqueItem ui = null;
        try
        {
        	if (lineOk)
        	{
        		if (workstationchanged)
        		{
	                try {
	                	// First confirms that a workstation with this code exists at all; the next
	                	// step then checks that the code exists for this plant.
	                	helperService.getFirstID("workstation", "workstation_id" , "code", workstation);
	                } catch (ExhaustedResultSetException er) {
	                    result = (new StringBuilder(String.valueOf(res.getString("msgWorkStation")))).append(" ").append(workstation).append(" ").append(res.getString("msqUnknokn")).append(".").toString();
	                    lineOk = false;
	                }
        		}
            }  
        	if (lineOk)
        	{
        		if (workstationchanged)
        		{
	                try {
	            		// Looks up the workstation by code within the current plant, and stores
	            		// the loaded workstation and its code on the session and on the
	            		// workstation field for the scans that follow.
	            		long wid = helperService.getIDByCode("workstation", "workstation_id" , 2 , new String[] { "code", "plant_id"}, new Object[] { new String(workstation), Long.valueOf(plant.getID())}, true);
		                Workstation ws = new Workstation(wid);
		                pdWorkstation.loadInfo(ws);
		                this.workstation =ws.getCode();
		                session.setWorkstation(ws);
	                } catch (ExhaustedResultSetException er) {
	                    result = (new StringBuilder(String.valueOf(res.getString("msgWorkStation")))).append(" ").append(workstation).append(" ").append(res.getString("msgBuDoesNotBelong")).append(".").toString();
	                    lineOk = false;
	                }
        		}
            }
            if (lineOk)
            {
            	boolean existsCodeConfiguretion = false; 
                // The code's length must equal one of the configured lengths. For example, if
                // lengthsID holds 10 and 12, an 11-character code fails with msgIDCode.
                if (lengthsID != null && lengthsID.size() > 0)          	
                {
                	Iterator it = lengthsID.iterator();
                	while (it.hasNext() && !existsCodeConfiguretion)
                	{
                		int lengthID = ((Integer)it.next()).intValue();
                		if (lengthID == idCode.length())
                			existsCodeConfiguretion = true;
                	}
                }
                if (!existsCodeConfiguretion)
                {
                    result = res.getString("msgIDCode");
                    lineOk = false;
                }
            }
            if (lineOk)
            {
            	boolean existsCodeConfiguretion = false; 
                if (codeConfigurations != null && codeConfigurations.size() > 0)
                {
                	Iterator cit = codeConfigurations.iterator();
                	while (cit.hasNext() && !existsCodeConfiguretion)
                	{
                		UniqueIdConfiguration codeConfiguration = (UniqueIdConfiguration)cit.next();
                		// A configuration matches when ABSUtil.compareStrings of its maximum
                		// against the code is positive and of its minimum against the code is
                		// negative. The first match stops the search; if there is no match, the
                		// line fails with msgIDCode.
                		if ((ABSUtil.compareStrings(codeConfiguration.getMaximumRange(), idCode) > 0) && 
                                (ABSUtil.compareStrings(codeConfiguration.getMinimumRange(), idCode) < 0))
                			existsCodeConfiguretion = true;                			
                	}
                }
                if (!existsCodeConfiguretion)
                {
                    result = res.getString("msgIDCode");
                    lineOk = false;
                }
            }
            if (lineOk)
            {
                try
                {
                	// When isOverAllUniqueGarmentID is true, the primary id alone identifies the
                	// item; otherwise the lookup also requires the business unit taken from the
                	// file name.
                	if (!isOverAllUniqueGarmentID)
                		id = helperService.getIDByCode("uniqueitem", "uniqueitem_id" , 2 , new String[] { "primaryid", "businessunit_id"}, new Object[] { new String(idCode), Long.valueOf(buId)}, true);
                	else
                		id = helperService.getIDByCode("uniqueitem", "uniqueitem_id" , 1 , new String[] { "primaryid"}, new Object[] { new String(idCode)}, true);
                }
                catch (ExhaustedResultSetException er)
                {
                    result = (new StringBuilder(String.valueOf(res.getString("msgId")))).append(" ").append(idCode).append(" ").append(res.getString("msgExistance")).toString();
                    lineOk = false;
                }
            }
            if (lineOk)
                try
                {
                    // The item must also have a row in uniqueitemnonpool. Items without one fail
                    // with msgPool, and so does any case where the full item load throws
                    // ExhaustedResultSetException.
                    id = helperService.getFirstID("uniqueitemnonpool", "uniqueitem_id", "uniqueitem_id", Long.valueOf(id));
                    ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(buId, idCode, true, isOverAllUniqueGarmentID, true, false, -1L, true, plantProcess.getPlant());
                    UniqueItemFixedInfo uif = new UniqueItemFixedInfo(ui.getID());
                    pdUniqueItemFixedInfo.loadInfo(uif);
                    ui.setUniqueItemFixedInfo(uif);
                }
                catch (ExhaustedResultSetException re)
                {
                    result = res.getString("msgPool");
                    lineOk = false;
                }
            if (lineOk)
            {
            	// If the route cannot be loaded, the item simply carries no route, and the scan
            	// continues.
            	UniqueItemRoute uir = new UniqueItemRoute(ui.getID());
            	try {
					pdUniqueItemRoute.loadInfo(uir, false);
					ui.setUniqueItemRoute(uir);
				} catch (Exception e2) {
					ui.setUniqueItemRoute(null);				}
            }
            if (lineOk)
            {
                // Only items with status code "20" or "30" can be scanned; any other code is
                // reported in the message.
                String stausCode = ui.getStatus().getCode();
                if (!stausCode.equals("20") && !stausCode.equals("30"))
                {
                    result = (new StringBuilder(String.valueOf(res.getString("msgStatus")))).append(" ").append(stausCode).toString();
                    lineOk = false;
                }
            }
            Timestamp lastScanTimestamp = null;
            Timestamp lastOutScanTimestamp = null;
            if (lineOk) 
            {
            	lastScanTimestamp = ui.getLastScanDate();
            	lastOutScanTimestamp = ui.getLastOutScanDate();
            	// A scan is rejected when compareTimestamps ranks the item's last scan at or after
            	// the new scan time. An item with no last scan skips this check and also the
            	// out-scan interval check.
            	if (lastScanTimestamp != null)
            	{
            		if (ABSUtil.compareTimestamps(lastScanTimestamp, scanTime, true) >= 0)
            		{
	                    result = (new StringBuilder(String.valueOf(res.getString("msgScan")))).append(" ").append(scanTime).toString();
	                    lineOk = false;        			
            		}
            		pdStay.loadInfo(ui.getStay());
            		if (lineOk)
            		{
            			// The interval check applies only to out-scans, only when the item has an
            			// earlier out-scan and hourInterval is non-zero, and only for these
            			// combinations of stay type and stay number.
            			if ((action == ACTION_OUTSCAN) && 
            					(((ui.getStay().getStayNr() != 30) && (ui.getStay().getStayType() == 1)) || 
            					 ((ui.getStay().getStayNr() != 10) && (ui.getStay().getStayType() == 2)) ||
            					 ((ui.getStay().getStayNr() != 10) && (ui.getStay().getStayType() == 5)))  
            					&& (lastOutScanTimestamp != null) && (hourInterval != 0))
            			{
                            // With hourInterval 4, if getNoHoursInBetween returns 2 for the last
                            // out-scan and the new scan, then 2 < 4 and the line is rejected with
                            // msgOutscanHoure.
                            if (ABSUtil.getNoHoursInBetween(new Date(lastOutScanTimestamp.getTime()), new Date(scanTime.getTime())) < hourInterval)
                            {
                            	result = res.getString("msgOutscanHoure");
                                lineOk = false;
                            }
            			}
            		}
            		
            	}
            }
            if (lineOk)
            	if (action == ACTION_CANCELLEDSCAN)
            		if (ui.getStay().getID() != customStayID)
            		{
            			result = res.getString("msgCancelScan");
            			lineOk = false;
            		}
            		
            if (lineOk)
            {
            	// The wearer employment's related data is loaded before the scan procedures run,
            	// whenever the item has an employment.
            	if (((UniqueItemNonPool)ui).getWearerEmployment() != null)
       				pdWearerEmployment.loadRelatedInfo(((UniqueItemNonPool)ui).getWearerEmployment());
            	// The business unit and its plant are loaded and placed on the session only while
            	// buChanged is true; otherwise bu keeps its earlier value, null on a fresh
            	// instance.
            	if (buChanged)
            	{
            		bu = new BusinessUnit(buId);
            		pdBusinessUnit.loadInfo(bu);
            		pdPlant.loadInfo(bu.getPlant());
            		session.setBusinessUnit(bu);
            	}
                // The out-scan first calculates the outgoing route, then processes the out-scan
                // with the loaded bu and scanTime. A cancelled scan works by code rather than by
                // item object, using the same lookup scope flag.
                switch (action)
                {
                case 1:
                	scanProcedures.calculateOutgoingRoute(ui);
                	scanProcedures.processOutScan(ui, null, true, true, bu, scanTime, -1L, true, 0L, null, true,-1);
                    break;
                case 2:
                	scanProcedures.processCheckPointScan(ui, null, true, -1L, scanTime);
                	break;
                case 3:
                	scanProcedures.undoOutscanSortBatch(idCode, scanTime, isOverAllUniqueGarmentID);
                	break;
                default:
                	break;
                }
            }
        }
        catch (Exception e)
        {
        	// Any exception becomes the returned message, so processImportFile rejects and rolls
        	// back the line instead of abandoning the file.
        	ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        	result = e.getMessage();
        }
        return result;
    }

    /**
     * Returns the business unit id for the code taken from the file name. It throws when the code
     * is unknown or when that unit's plant differs from this instance's plant, which moves the
     * file to Error.
     */
    private long verifyBuCode(String buCode) throws ServerArchipelException, Exception{
        long buId = -1L;
        long plantIdofBu = -1L;
        String result = null;
        
        try {
        	buId = helperService.getFirstID("businessunit", "businessunit_id", "code", buCode);
        	plantIdofBu = helperService.getFirstID("businessunit", "plant_id", "code", buCode);
        }
        catch (ExhaustedResultSetException erse) {
        	result = (new StringBuilder(String.valueOf(res.getString("msgBu")))).append(" ").append(buCode).append(" ").append(res.getString("msgExistance")).toString();
            throw new Exception(result); 
        }
        if (plantIdofBu != plant.getID()) {
        	result = (new StringBuilder(String.valueOf(res.getString("msgBu")))).append(" ").append(buCode).append(" ").append(res.getString("msgBuDoesNotBelong")).toString();
            throw new Exception(result);
        }
        return buId;
    }

    /**
     * Builds a log file name such as ImportIndaut_yyyyMMdd_HHhmm.txt in the processes subfolder of
     * the log folder, creating the folder when needed. Two runs within the same minute get the
     * same name.
     */
    protected File createLogFile(String fileName)
    {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
        String logMask = sdf.format(cal.getTime());
        fileName = (new StringBuilder(String.valueOf(fileName))).append("_").append(logMask).append(".txt").toString();
        String folder = (new StringBuilder(String.valueOf(ABSFolders.getInstance().getLogFolder()))).append("processes").toString();
        HelperTools.makeFolder(folder);
        return new File(folder, fileName);
    }

    /**
     * Does nothing when the log writer is null. A failed write is only logged, so logging never
     * interrupts an export or an import.
     */
    protected static void showMessage(FileWriter fw, String message)
    {
        if (fw != null)
           try {
        	   addToLog(fw, message);			
           } catch (IOException ex) {
        	   ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
           } 
    }

    /**
     * Each message becomes one CRLF-terminated line and is flushed at once, so the log is up to
     * date even if the run stops later.
     */
    protected static void addToLog(FileWriter fw, String message)
        throws IOException
    {
        fw.write((new StringBuilder(String.valueOf(message))).append("\r\n").toString());
        fw.flush();
    }

    /**
     * Close failures are only logged. The writer may be closed again later, for example in a
     * finally block.
     */
    private void closeLog(FileWriter fw)
    {
        try
        {
            if (fw != null)
                fw.close();
        }
        catch (Exception ex)
        {
        	ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("importProcessName"));        	
        }
    }

    /**
     * Turns both null and the text "null" into a single space. String.valueOf of a null object
     * produces "null", which is why the text form is caught as well.
     */
    private static String getValue(String value)
    {
        if (value == null || value.equals("null"))
            value = " ";
        return value;
    }

    /**
     * Returns a single space for a null date, so an empty date still occupies its column. This
     * overload is chosen for java.sql.Date arguments.
     */
    private static String formatDate(Date date, java.text.SimpleDateFormat sd)
    {
        if (date == null)
            return " ";
        else
            return sd.format(new java.util.Date(date.getTime()));
    }
    
    /**
     * Does the same as the Date overload but is chosen for Timestamp arguments, such as scan
     * timestamps.
     */
    private static String formatDate(Timestamp date, java.text.SimpleDateFormat sd)
    {
        if (date == null)
            return " ";
        else
            return sd.format(new java.util.Date(date.getTime()));
    }

}

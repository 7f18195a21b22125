/*
 * Writes fixed-width export files for customers, departments, products with weighing categories,
 * and invoices into the directory named by the EXPORTDIRPROTEUS setting, and reports progress
 * through a ProxyCallbackProgressListener and, for the non-invoice exports, a timestamped log
 * file. The constructor reads the directory, charset, weight unit and business unit prefix once.
 * Each export then checks the directory, recreates its target file, gets its rows from a
 * data-access object, builds each record by joining fields cut and padded by formatString, writes
 * it and marks the row as exported. Products and weighing categories share one file, so
 * exportProducts must run before exportWeighingCat appends to it. The invoice export writes a
 * START record built from the first invoice, then header, line and docket records for each
 * invoice, and a STATUS trailer with the record count and totals; the START step fills week fields
 * that every header record reads.
 */
package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.Language;
import obvatia.bl.product.Product;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each request from the Spring container its own instance, so the session,
 * settings and invoice week fields captured below belong to one export run.
 */
@Service
@Scope(value = "prototype")
public class ExportToProteus implements MethodObject {
        
    /**
     * Ends every record in the customer, department and product files and every log line. CR and
     * LF on their own are stripped from field values by formatString, so a value cannot split a
     * record.
     */
    private static final String CRLF = "\r\n";
    private static final String CR = "\r";
    private static final String LF = "\n";
    private static final String SPACE = " ";
    /**
     * Written in place of the line code for invoice lines of type 12 in the 0021 and 0022 records,
     * followed by the 2-character adjustment reason, so the code field stays 6 characters wide.
     */
    private static final String PREP_CHARGE_LST_CODE = "9034";

    
    /**
     * Messages and log headings, looked up in the language of the session.
     */
    private ABSResourceBundle res;
    /**
     * Read once when the instance is created; every method takes the user, language and business
     * unit from this session.
     */
    private Session session = AppServer.getCurrentSession();
    
    /**
     * Target directory for all export files. It stays null when the setting cannot be read, and
     * every public export checks for null or blank before it creates anything.
     */
    private String expDirectoryProteus;
    // Ascii charset for the export files
    private Charset asciiCharset;
    // The charactes set used for reading/writing to files
    private String charsetName = "";
    // number formats for the export fields
    private NumberFormat nf0;
    private NumberFormat nf1;
    private NumberFormat nf2;   
    
    /**
     * Data-access collaborators. The exports call them to fetch the rows to write and to stamp the
     * export date on each row afterwards.
     */
    private IPDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;
    private IPDCustomer pdCustomer;
    private IPDContactPerson pdContactPerson;
    private IPDCustomerBillingComment pdCustomerBillingComment;
    private IPDDepartment pdDepartment;
    private IPDCurrency pdCurrency;
    private IPDProduct pdProduct;
    private IPDWeighingCategory pdWeighingCat;
    private IPDBankInstitution pdBankInstitution;
    private IPDLanguage pdLanguage;
    private IPDCustomerActivities pdCustomerActivities;
   
    /**
     * Dates in the log columns are shown as day-month-year.
     */
    protected SimpleDateFormat dateFormatLog = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Written into the 6-character unit field of every weighing category record. If the setting
     * cannot be read it stays null, and formatString then writes six blanks.
     */
    String weightUnit = null;
    /**
     * Prefix of every customer, department and product file name: the business unit code plus an
     * underscore, so code BU1 gives BU1_CUSTOMER.ASC. It stays empty when the lookup fails, which
     * gives plain CUSTOMER.ASC.
     */
    private String businessUnitCode;
    /**
     * Filled by exportInvoicesStartLine from the first invoice of a run and read by
     * exportInvoicesHeader for every header in that run, so the START record must be written
     * before any header.
     */
    private int startWeek;
    private int stopWeek;
    private Date startDateFromStartRecord;
    private Date stopDateFromStartRecord;

    /**
     * Reads its settings for the plant of the session's business unit. Each read has its own
     * catch, so a failed setting leaves its field at a fallback (null directory, charset code 0,
     * null weight unit, empty prefix) and the others still load.
     */
    public ExportToProteus() throws ServerArchipelException {
        res = ABSResourceBundle.getBundle("ExportToProteus_Res",  ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
        try {
            expDirectoryProteus = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTDIRPROTEUS");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting EXPORTDIRPROTEUS System setting");
        } 
        // A missing EXPORTCHARSET setting falls back to code 0, which getCharsetForSystemSetting
        // maps to a charset name like any other code.
        int chset = 0;
        try {
            chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "EXPORTCHARSET");
            chset = 0;
        }
        // Charset.forName throws for an illegal or unsupported name. Nothing in the constructor
        // catches that, so construction would fail.
        charsetName = ABSUtil.getCharsetForSystemSetting(chset);
        asciiCharset = Charset.forName(charsetName);
        
        //integers
        nf0 = NumberFormat.getInstance();
        // nf0 formats whole numbers with no grouping: 12345 prints as 12345, not 12,345, and with
        // no fraction digits 2500.6 prints as 2501. Every numeric export field and every log count
        // goes through nf0.
        nf0.setMinimumFractionDigits(0);
        nf0.setMaximumFractionDigits(0);
        nf0.setParseIntegerOnly(true);
        nf0.setGroupingUsed(false);
        //set decimal(2)
        nf1 = NumberFormat.getInstance();
        // Two fixed decimal places, so 3 formats as 3.00; the decimal separator comes from the JVM
        // default locale, because getInstance takes that locale.
        nf1.setMinimumFractionDigits(2);
        nf1.setMaximumFractionDigits(2);
        nf1.setParseIntegerOnly(true);
        nf1.setGroupingUsed(false);
        //set decimal(3)
        nf2 = NumberFormat.getInstance();
        // Three fixed decimal places, grouping off, same locale rule as above.
        nf2.setMinimumFractionDigits(3);
        nf2.setMaximumFractionDigits(3);
        nf2.setParseIntegerOnly(true);
        nf2.setGroupingUsed(false);

        try {
            weightUnit = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "WEIGHTUNIT");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "WEIGHTUNIT");
        } 
        // Set to empty first, so a failing lookup leaves an empty prefix. The underscore is added
        // only after getCode has returned.
        businessUnitCode = "";
        try {
            businessUnitCode = session.getCurrentBusinessUnit().getCode();
            businessUnitCode = businessUnitCode + "_";
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "No business unit defined for current session! Please check");
        }
    }
   
    /**
     * Runs the customer and/or department export under one log file. custMin and custMax of -1
     * mean no customer range; valueSelected picks all, only new, or new and changed rows, as
     * fillHeaderSelection logs. The log name is ExportCustsDeptsToProteus plus a timestamp.
     */
    public void exportCustomersDepartments(ProxyCallbackProgressListener proxyPL, boolean expCustomer, boolean expDepartment, long custMin, long custMax, int valueSelected) throws ServerArchipelException{
        FileWriter logProcessing = null;
        
        try {
            File logF = createLogFile("ExportCustsDeptsToProteus");
            // Opens the log in append mode when a file of the same name already exists, which
            // happens only for two runs within the same second.
            logProcessing = new FileEncodingWriter(logF, logF.exists());
            
            // A blank or missing directory ends the run after one log message. The finally block
            // still runs, and no commit or rollback happens on this path.
            if (expDirectoryProteus == null || expDirectoryProteus.trim().equals("")) {
                this.showMessage(logProcessing, res.getString("msgNoDirectory"));
                this.closeLog(logProcessing);
                return;
            }
            
            File dir = new File(expDirectoryProteus);
            // A path that does not exist or names a plain file is reported on both the listener
            // and the log before returning.
            if (!dir.exists() || !dir.isDirectory()) {
                proxyPL.setMessage(res.getString("logDirInvalid"));
                this.showMessage(logProcessing, res.getString("logDirInvalid"));
                this.closeLog(logProcessing);
                return;
            }

            // The heading (date, user name, file names) is written only when at least one of the
            // two exports was chosen.
            if (expCustomer || expDepartment) {
                proxyPL.setMessage(res.getString("logExpCustomers"));
                showMessage(logProcessing, res.getString("logExpCustomers"));
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

                String hlp = sdf.format(Calendar.getInstance().getTime());
                showMessage(logProcessing, res.getString("logExpDate") + hlp);
                proxyPL.setMessage(res.getString("logExpDate") + hlp);
                showMessage(logProcessing, res.getString("logExpSystemUser") + session.getSysUserProfile().getName());
                proxyPL.setMessage(res.getString("logExpSystemUser") + session.getSysUserProfile().getName());
                showMessage(logProcessing, "");

                // Lists the file names the chosen exports will produce, using the business unit
                // prefix.
                if (expCustomer && expDepartment) {
                    showMessage(logProcessing, res.getString("logExpFileName") + " " + businessUnitCode + "CUSTOMER.ASC, " + businessUnitCode + "DEPARTMENT.ASC");
                    proxyPL.setMessage(res.getString("logExpFileName") + " " + businessUnitCode + "CUSTOMER.ASC, " + businessUnitCode + "DEPARTMENT.ASC");
                } else if (expCustomer) {
                    showMessage(logProcessing, res.getString("logExpFileName") + " " + businessUnitCode + "CUSTOMER.ASC");
                    proxyPL.setMessage(res.getString("logExpFileName") + " " + businessUnitCode + "CUSTOMER.ASC");
                } else if (expDepartment) {
                    showMessage(logProcessing, res.getString("logExpFileName") + " " + businessUnitCode + "DEPARTMENT.ASC");
                    proxyPL.setMessage(res.getString("logExpFileName") + " " + businessUnitCode + "DEPARTMENT.ASC");
                }

            }

            // exportCustomers logs the selection criteria itself, so the else branch calls
            // fillHeaderSelection directly; the criteria then appear in the log even when only
            // departments are exported.
            if (expCustomer) {
                exportCustomers(proxyPL, custMin, custMax, valueSelected, logProcessing);
            } else {
                fillHeaderSelection(proxyPL, logProcessing, custMin, custMax, valueSelected);
            }
            if (expDepartment) {
                exportDepartments(proxyPL, custMin, custMax, valueSelected, logProcessing);
            }
            // Reached after both exports return. They catch their own file and data errors, so
            // reaching the commit does not mean every record was written.
            Transaction.commit();

        } catch (ServerArchipelException | IOException ex) {
            ExceptionHandlerServer.handle(ex);
            Transaction.rollback();
        } finally {
            // The log is closed in every outcome, including the early returns that closed it
            // already; a failure to close is only logged.
            try {
                if (logProcessing != null) {
                    logProcessing.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }         
    }
    
    /**
     * Writes the selection criteria to the listener and the log. A value of -1 on either bound
     * means no range and logs the "all" label. With custMin 100 and custMax 200 the listener shows
     * the from label, 100, the to label and 200, and the log pads each number to 10 characters.
     */
    private void fillHeaderSelection (ProxyCallbackProgressListener proxyPL, FileWriter logProcessing, long custMin, long custMax,
                                                                int valueSelected) throws ServerArchipelException {
        if (custMin != -1 && custMax != -1) {
            proxyPL.setMessage(res.getString("lblFromCustomer") + " " + nf0.format(custMin) + " " + res.getString("lblToCustomer") + " " + nf0.format(custMax)); 
            showMessage(logProcessing, res.getString("lblFromCustomer") + " " + formatString(nf0.format(custMin), 10 , false, ' ') + 
                                  res.getString("lblToCustomer") + " " + formatString(nf0.format(custMax), 10 , false, ' ')); 
        } else {
           showMessage(logProcessing, res.getString("logExport") + " " + res.getString("lblcbAll") ); 
           proxyPL.setMessage(res.getString("logExport") + " " + res.getString("lblcbAll") );
        }
        
        // valueSelected 0, 1 and 2 map to the all, only-new and new-and-changed labels; any other
        // value adds no line. The product export uses different numbers for the same labels.
        if (valueSelected == 0) {
            proxyPL.setMessage(res.getString("logExport") +  res.getString("lblcbAll") );
            showMessage(logProcessing, res.getString("logExport") +  res.getString("lblcbAll") ); 
        }
        
        if (valueSelected == 1) {
            proxyPL.setMessage(res.getString("logExport") +  res.getString("lblOnlyNew") );
            showMessage(logProcessing, res.getString("logExport") +  res.getString("lblOnlyNew") ); 
        }
        
        if (valueSelected == 2) {
            proxyPL.setMessage(res.getString("logExport") +  res.getString("lblNewChanged") );
            showMessage(logProcessing, res.getString("logExport") +  res.getString("lblNewChanged") ); 
        }
    }
    
    
     /**
      * Recreates the customer file, writes one 0071 record per row returned by
      * exportCustomerToProteus, logs each customer once and stamps its export date. The method is
      * public and also takes the caller's open log writer; it closes that writer itself when the
      * file cannot be created.
      */
     public void exportCustomers (ProxyCallbackProgressListener proxyPL, long custMin, long custMax, int valueSelected, FileWriter logProcessing) throws ServerArchipelException {
        File file = null;
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        long totalExported = 0;
                       
        fillHeaderSelection(proxyPL, logProcessing, custMin, custMax, valueSelected);
        
        proxyPL.setMessage(res.getString("msgExportCustToProteus")); 
        
        try {
            file = new File(expDirectoryProteus, businessUnitCode + "CUSTOMER.ASC");
            // delete returns false when there was no file, so the exception is thrown only when a
            // file exists and could not be removed.
            boolean isDeletedNow = file.delete();
            if(!isDeletedNow && file.exists()) {
                throw new ServerArchipelException("Error deleting file!");
            }

            // A file that cannot be created is reported and the shared log writer is closed before
            // rethrowing. The catch below then reports the error, and the caller's later log
            // writes meet the closed writer.
            try {
                file.createNewFile();
            } catch (IOException ioe) {
                this.showMessage(logProcessing, res.getString("msgDirectoryInvalid"));
                this.closeLog(logProcessing);
                throw ioe;
            }
            showMessage(logProcessing, "");
            proxyPL.setMessage("");
            
            // The file was just recreated empty, so opening it in append mode still starts writing
            // at the beginning.
            fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
            // The writer encodes with the configured charset; characters that charset cannot
            // represent are written as the charset's replacement bytes rather than raising an
            // error.
            osw = new OutputStreamWriter(fos, asciiCharset);
            
            // The same customer can appear in consecutive entries; the ID comparison further down
            // keeps such repeats from being logged, counted or stamped twice.
            ArrayList customers = pdCustomer.exportCustomerToProteus(custMin, custMax, valueSelected);
            
            // Log heading: the customer column and last export date column, 40 characters each,
            // followed by a 70-dash rule.
            proxyPL.setMessage(formatString(res.getString("logCustomer"), 40, false, ' ') + 
                                    formatString(res.getString("logExpLastDate"), 40, false, ' '));  
            showMessage(logProcessing, formatString(res.getString("logCustomer"), 40, false, ' ') + 
                                    formatString(res.getString("logExpLastDate"), 40, false, ' '));
            proxyPL.setMessage(formatString("-", 70, false, '-')); 
            showMessage(logProcessing, formatString("-", 70, false, '-'));
            
            if (customers != null && customers.size() > 0) {
                Customer cust = null;
                String line = "";
                String msg = "";
                
                // One progress unit per list entry, repeats included, matching the single
                // increment at the end of each loop pass.
                proxyPL.setNoOfUnitsBar(customers.size());
                
                Iterator it = customers.iterator();
                // Starts at -1 so that the first customer always counts as a new ID.
                long prevCustomer_ID = -1; 
                long customer_ID = -1;
    
                while (it.hasNext()) {
                    cust = (Customer)it.next();

                    customer_ID = cust.getID(); 
                    line = ""; 
                    msg =  "";
                    //write customer
                    line = "0071"; 
                    // Default business unit code in 4 characters, then the customer number: 4711
                    // becomes S00004711.
                    line = line + formatString(cust.getDefaultBU().getCode(), 4, false, ' ');
                    //customer number: S followed by 8 positions left padded with 0
                    line = line + "S" + formatString(nf0.format(cust.getNumber()), 8, true, '0');
                    // Name in 30 characters, search name in 15.
                    line = line + formatString(cust.getName(), 30, false, ' ');
                    // Next comes the visit address block: extra name, street, and zip plus city
                    // joined by a space, 30 characters each, then the country description cut to
                    // its first 2 characters and 28 blanks.
                    line = line + formatString(cust.getSearchName(), 15, false, ' ');
                    //adres
                    line = line + formatString(cust.getExtraname1(), 30, false, ' ') 
                                                + formatString(cust.getVisitAddress().getStreet(), 30, false, ' ') 
                                                    + formatString((cust.getVisitAddress().getZipCode()) + " " +
                                                                                cust.getVisitAddress().getCity() , 30, false, ' ') 
                                                                        + formatString(cust.getCountry().getDescription(), 2, false, ' ') 
                                                                                + formatString("", 28 , false, ' ');
                    //phone numbers and fax
                    line = line + formatString(cust.getPhoneNo(), 15, false, ' ');
                    // The delivery value is blanked when it equals the phone number, so it is not
                    // repeated. Calls equals on the delivery value, which is checked for null
                    // first.
                    if (cust.getABSDelToCustomer() != null && cust.getABSDelToCustomer().equals(cust.getPhoneNo())){ 
                        line = line + formatString("", 15, false, ' ');
                    } else {
                        line = line + formatString(cust.getABSDelToCustomer(), 15, false, ' ');
                    }
                    // Fax number, 15 characters, after the phone and delivery fields.
                    line = line + formatString(cust.getFaxNo(), 15, false, ' ');

                    // Loads the contact persons of this customer; the second argument is passed as
                    // -1.
                    ArrayList contactPerson = pdContactPerson.getInfoCollection(cust.getID(), -1L);
                    Iterator itcp = contactPerson.iterator();
                    // Counts the contacts written, which caps the field at two names of 25
                    // characters each.
                    int indxcp = 0;
                    //must print only first and second name (max2)
                    StringBuilder lineSB = new StringBuilder();
                    //has more and index < 2
                    while (itcp.hasNext() && indxcp < 2){
                        lineSB.append(formatString(((ContactPerson)itcp.next()).getName(), 25, false, ' '));
                        indxcp++;
                    }
                    line = line + lineSB.toString();
                    //if there are fewer than 2 contact persons we fill the rest with blanks
                    if (indxcp != 2) {
                        // Keeps the contact block 50 characters wide: with one contact, 25 blanks
                        // are added; with none, 50.
                        line = line + formatString("", 25 * (2 - indxcp) , false, ' ');                           
                    }
                    //national account and sales area
                    line = line + 
                                formatString(cust.getNationalAccount() != null? cust.getNationalAccount().getCode(): "", 8, false, ' ');
                    // The national account code (blank when there is none) and the sales area code
                    // take 8 characters each.
                    line = line + 
                                formatString(cust.getSalesArea().getCode(), 8, false, ' ');
                    //service employee and loading program
                    line = line + 
                                formatString(cust.getServiceEmployee() != null? nf0.format(cust.getServiceEmployee().getEmployeeNumber()): "", 8, true, ' ') 
                                    + formatString(cust.getLoadingProgram(), 8, true, ' ');
                    //invoice cluster, chain, laundry code, sic code and currency
                    line = line + 
                                formatString(cust.getInvoiceCluster() != null? cust.getInvoiceCluster().getCode(): "", 8, false, ' ');
                    // Invoice cluster and chain codes are 8 characters each and blank when absent.
                    line = line + 
                                formatString(cust.getChain() != null? cust.getChain().getCode(): "", 8, false, ' ');
                    // Laundry code of the default business unit in 4 characters, then SIC code in
                    // 4 and currency code in 3.
                    line = line + 
                                formatString(cust.getDefaultBU().getProteusLaundryCode(), 4, false, ' ');
                    line = line +  
                                formatString(cust.getSicCode(), 4, false, ' ');
                    line = line + 
                                    formatString(cust.getCurrency().getCode(), 3, false, ' ');
                    //invoice coupling code
                    if (cust.getInvoiceCouplingCode() != null) {
                        // The coupling code fills a 3-character field: ABCD becomes ABC, AB
                        // becomes "AB ". Without a code, FI and a blank are written.
                        String invoiceCouplingCode =  cust.getInvoiceCouplingCode();
                        if (invoiceCouplingCode.length() >= 3) {
                            line = line +
                                formatString(invoiceCouplingCode.substring(0, 3), 3, false, ' ');
                        } else {
                            line = line +
                                formatString(invoiceCouplingCode, 3, false, ' ');                            
                        }
                    } else {
                        line = line + 
                                    formatString("FI " , 3, false, ' ');
                    }
                    //payment term
                    CustomerBillingInfo cbi = cust.getCustomerBillingInfo();
                    // The payment term code, blank when there is no billing info or no terms,
                    // takes 6 characters and is followed by 6 more blanks.
                    line = line + formatString(cbi != null && cbi.getPaymentTerms() != null ?
                                                   String.valueOf(cbi.getPaymentTerms().getCode()): "", 6, false, ' ')
                            + formatString("", 6 , false, ' ');
                    //billing comment
                    CustomerBillingComment cbc = pdCustomerBillingComment.loadInvoiceComment(cust.getID());
                    // Invoice comment of the customer in 30 characters, blank when none is found.
                    // A VAT flag follows: 9 when taxable, 0 otherwise.
                    line = line + 
                                formatString(cbc != null ? cbc.getDescription(): "", 30, false, ' ');
                    //subjected to vat
                    line = line + 
                                (cust.isTaxable() ? '9': '0');
                    //obsolete - sales district
                    line = line + 
                                formatString(" ", 15, false, ' ')
                                + formatString(" ", 15, false, ' ');
                    //account reference
                    line = line + 
                                formatString(cbi != null ? cbi.getBankAccount(): "", 14, false, ' ');
                    //bank key (= bank institution number)
                    if (cbi != null && cbi.getBankInstitution() != null) {
                        // Fills the bank institution object before its description is read for the
                        // 30-character bank field below.
                        pdBankInstitution.loadInfo(cbi.getBankInstitution());
                    }
                    // The credit limit is rounded to whole units and zero-padded to 9, so 2500.0
                    // gives 000002500. Net payment days take 4 digits, with 0000 when there are no
                    // terms. Payment method 1 writes C; any other value writes T.
                    line = line + 
                                (cbi != null && cbi.getBankInstitution() != null? formatString(cbi.getBankInstitution().getDescription(), 30, false, ' '):
                                                 formatString("", 30, false, ' '))
                                // data for account number
                                + formatString("", 10, false, ' ') 
                                    // credit limit formatted
                                    + formatString(nf0.format((cbi != null ? cbi.getCreditLimit(): 0D)), 9, true, '0')
                                        //number of payment days
                                        + formatString(cbi != null && cbi.getPaymentTerms() != null ? nf0.format(cbi.getPaymentTerms().getNetPaymentDays()): "0", 4, true, '0')
                                        //second reference + internal property of proteus
                                        + formatString("", 14 , false, ' ')                            
                                        //vatnumber
                                        + formatString(cust.getVatNumber(), 14 , false, ' ')
                                        //payment method
                                        + formatString(cust.getPaymentMethod() == 1? "C": "T", 1 , false, ' ')
                                        //reference details -inutile
                                        + formatString("", 11 , false, ' ')
                                        //bank name + no of country
                                        + formatString("", 30 , false, ' ')
                                        + formatString("", 30 , false, ' ');
                    //house bank + blocked customer for posting - inutil
                    line = line + 
                                formatString("", 60 , false, ' ')
                                + formatString("", 1 , false, ' ');
                    //payment data device
                    line = line + 
                                formatString("N", 1 , false, ' ')
                                // update block
                                + formatString("N", 1 , false, ' ')
                                // country key
                                + formatString(cust.getCountry().getCode(), 3 , false, ' ');
                    //prepaid code
                    line = line + 
                                formatString("0", 1 , true, '0');
                    //Proteus program
                    line = line + 
                                formatString(cust.getLoadingProgram(), 5 , true, ' ');
                    //Proteus team number
                    line = line + 
                                formatString(cust.getServiceTeam() != null ? cust.getServiceTeam().getCode(): "", 5 , false, ' ');
                    //analysis key
                    line = line + 
                                formatString("", 10 , false, ' ')
                                // analysis key
                                + formatString("I", 1 , false, ' ')
                                // address type
                                + formatString("2", 1 , false, ' ');
                    //street
                    line = line + 
                                formatString(cust.getInvoiceAddress() != null? cust.getInvoiceAddress().getStreet(): "", 30 , false, ' ');
                    //city (zip + city)
                    line = line + 
                                formatString(cust.getInvoiceAddress() != null? ((cust.getInvoiceAddress().getZipCode() != null? cust.getInvoiceAddress().getZipCode(): "") + " " + 
                                                    cust.getInvoiceAddress().getCity()) : "", 30, false, ' ');
                    //incomplete address - country key
                    line = line + 
                                formatString(cust.getCountry().getCode(), 30, false, ' ');
                    //debtor number and legal name
                    StringTokenizer stlegalname;
                    // When the debtor is the customer itself, the debtor number field is 00000000
                    // and the legal name comes from the customer; otherwise the debtor's number
                    // and legal name are used.
                    if (cust.getDebtor().getNumber() == cust.getNumber()) {
                        line = line + 
                                    formatString("0", 8, true, '0');
                        // The legal name is split on the | character into parts.
                        stlegalname = new StringTokenizer(cust.getLegalName(), "|");                   
                    } else {
                        line = line + 
                                    formatString(nf0.format(cust.getDebtor().getNumber()), 8, true, '0'); 
                        stlegalname = new StringTokenizer(cust.getDebtor().getLegalName(), "|");
                    }
                    String legalname;
                    // The first part fills a 30-character field. All further parts are joined
                    // without a separator for the second legal name: "Alpha|Beta|Gamma" gives
                    // Alpha and BetaGamma.
                    if ( stlegalname.hasMoreTokens()) {
                        legalname = stlegalname.nextToken();
                        line = line + formatString(legalname, 30 , false, ' ');
                        legalname = "";
                        StringBuilder sb = new StringBuilder (legalname);
                        while (stlegalname.hasMoreTokens()) {
                            sb.append(stlegalname.nextToken());
                        }
                        legalname = sb.toString();
                    } else {
                        // A legal name without parts leaves both name fields blank.
                        line = line + formatString("", 30 , false, ' ');                        
                        legalname = "";
                    }                    
                    // Price concern code, 2 characters, aligned right and padded with blanks, then
                    // 2 blanks and the 30-character second legal name.
                    line = line + 
                                formatString(cust.getPriceConcernCode(), 2 , true, ' ');
                    line = line + 
                        formatString("", 2 , false, ' ');
                    //second legal name
                    line = line + 
                        formatString(legalname, 30 , false, ' ');
                    // add to buffer
                    osw.write(line + CRLF);         
                    // Flushing after each record keeps every record written so far in the file if
                    // a later record fails.
                    osw.flush();  
                    // The first check logs the customer. The second block then sets
                    // prevCustomer_ID, counts the customer and updates its export date.
                    if (customer_ID != prevCustomer_ID){
                        // Log row: number in 10 characters, name in 30, and the previous final
                        // export date or blanks.
                        msg = formatString(nf0.format(cust.getNumber()), 10 , false, ' '); 
                        msg = msg + formatString(cust.getName(), 30, false, ' ');
                        msg = msg + formatString(cust.getExportDateFin() != null ? dateFormatLog.format(cust.getExportDateFin()) :"", 35 , false, ' ');
                        proxyPL.setMessage(msg);
                        showMessage(logProcessing, msg);             
                    }
                    if (customer_ID != prevCustomer_ID){
                        // The customer is counted before the stamp is attempted, so the total
                        // includes customers whose update failed.
                        prevCustomer_ID = customer_ID;
                        totalExported++;
                        //update customer with export date
                        try {
                            // A failed update is reported and also written to the log, and the
                            // loop goes on with the next customer.
                            pdCustomer.updateCustomerForPosExport(customer_ID);
                        } catch (Exception ex) {
                            ExceptionHandlerServer.handle(ex);                
                            showMessage(logProcessing,  ex.getMessage());
                        } 
                    }
                    
                    // Advances the bar once per list entry, repeats included.
                    proxyPL.incrementBar();
                }
            }
                
            // Closing rule and total count, written only when the loop ends without an exception.
            showMessage(logProcessing, formatString("-", 70, false, '-'));
            proxyPL.setMessage(formatString("-", 70, false, '-'));
            showMessage(logProcessing, res.getString("logNrExportedCust") + nf0.format(totalExported));
            proxyPL.setMessage(res.getString("logNrExportedCust") + nf0.format(totalExported));
            
        }catch (ServerArchipelException | IOException ex) {
            // On a file or data error, records already written stay in the file, and the error
            // goes to both the handler and the listener.
            showMessage(logProcessing, formatString("-", 70, false, '-'));
            proxyPL.setMessage(formatString("-", 70, false, '-'));
            ExceptionHandlerServer.handle(ex); 
            proxyPL.setErrorMessage(ex.getMessage());              
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        } finally {
            try {
                if (osw != null) {
                    osw.close();
                }
                if (fos != null) {
                    fos.close();
                }
                // An empty file is removed, so an empty selection leaves no CUSTOMER.ASC behind; a
                // failure to remove it is only logged.
                if (file != null && file.length() < 1l) {
                    boolean isDeletedNow = file.delete();
                    if(!isDeletedNow) {
                        throw new ServerArchipelException("Error deleting file!");
                    }
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }         
    }
     
     
     /**
      * Recreates the department file and writes one 51-character record per department returned by
      * exportDepartmentsToProteus, then stamps each department as exported. As in exportCustomers,
      * a file that cannot be created closes the caller's log writer.
      */
     public void exportDepartments (ProxyCallbackProgressListener proxyPL, long custMin, long custMax, int valueSelected, FileWriter logProcessing) throws ServerArchipelException {
        proxyPL.setMessage(res.getString("msgExportDeptToProteus")); 
                
        File file = null;
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        long totalExported = 0;
        
        try {
            file = new File(expDirectoryProteus, businessUnitCode + "DEPARTMENT.ASC");
            // delete is false both when nothing existed and when removal failed; only the second
            // case, a file still present, throws.
            boolean isDeletedNow = file.delete();
            if(!isDeletedNow && file.exists()) {
                throw new ServerArchipelException("Error deleting file!");
            }

            try {
                file.createNewFile();
            } catch (IOException ioe) {
                this.showMessage(logProcessing, res.getString("msgDirectoryInvalid"));
                this.closeLog(logProcessing);
                throw ioe;
            }
            showMessage(logProcessing, "");
            proxyPL.setMessage("");

            // Log heading: customer column 40, department 36, last export date 40, over a 100-dash
            // rule.
            proxyPL.setMessage(formatString(res.getString("logCustomer"), 40, false, ' ') + 
                    formatString(res.getString("logDepartment"), 36, false, ' ') + 
                            formatString(res.getString("logExpLastDate"), 40, false, ' '));
            
            showMessage(logProcessing, formatString(res.getString("logCustomer"), 40, false, ' ') +  
                                            formatString(res.getString("logDepartment"), 36, false, ' ') + 
                                                    formatString(res.getString("logExpLastDate"), 40, false, ' '));
            
            proxyPL.setMessage(formatString("-", 100, false, '-'));
            showMessage(logProcessing, formatString("-", 100, false, '-'));
            
            // Append mode on a file just recreated empty, so writing starts at the beginning.
            fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
            osw = new OutputStreamWriter(fos, asciiCharset);
            
            ArrayList depts = pdDepartment.exportDepartmentsToProteus(custMin, custMax, valueSelected);
            
            if (depts != null && depts.size() > 0) {
                proxyPL.setNoOfUnitsBar(depts.size());
                Department dept = null;
                String line = "",  msg = "";
    
                Iterator it = depts.iterator();
    
                while (it.hasNext()) {
                    dept = (Department)it.next();
                    line = "";
                    msg = "";
                    
                    // The record type follows the row's state: never exported gives 0070, exported
                    // but inactive gives 0072, otherwise 0071.
                    if (dept.getExportDate() == null){
                        line = "0070"; // added   
                    } else if (!dept.isActive()){
                        line = "0072"; // mark deleted
                    } else {
                        line = "0071"; // changed
                    }
                    
                    // The customer number is zero-padded to 8 and the department number to 3, so
                    // customer 4711 with department 5 gives 00004711005.
                    line = line + formatString(nf0.format(dept.getCustomer().getNumber()), 8, true, '0');
                    //department number, 3 positions
                    line = line + formatString(nf0.format(dept.getNumber()), 3, true, '0');
                    
                    // A 30-character description and 6 blanks bring the record to 4+8+3+30+6 = 51
                    // characters before CRLF.
                    line = line + formatString(dept.getDescription(), 30, false, ' ');
                    line = line + formatString("", 6, false, ' ');
                    // add to buffer
                    osw.write(line + CRLF);
                    osw.flush();
                    
                    msg = formatString(nf0.format(dept.getCustomer().getNumber()), 10, false, ' '); 
                    msg = msg + formatString(dept.getCustomer().getName(), 30, false, ' ');
                    msg = msg + formatString(nf0.format(dept.getNumber()), 6, false, ' ');
                    msg = msg + formatString(dept.getDescription(), 30, false, ' ');    
                    // The log shows the previous export date, because the new date is set only
                    // after this message is built.
                    msg = msg + formatString(dept.getExportDate() != null ? dateFormatLog.format(dept.getExportDate()) :"", 12 , false, ' ');    
                    showMessage(logProcessing, msg);
                    proxyPL.setMessage(msg);
                   
                    try {
                        // The in-memory date is set and the count raised before the database
                        // update, so a department whose update fails is still counted.
                        dept.setExportDate(new Date(Calendar.getInstance().getTimeInMillis()));
                        totalExported++;
                        pdDepartment.updateDeptForProteusExport(dept.getID());

                    } catch (Exception ex) {

                        ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
                        proxyPL.setErrorMessage(ex.getMessage());              
                    }
                    
                    // One bar step per department, whether or not its stamp succeeded.
                    proxyPL.incrementBar();
                }
            }
                
            showMessage(logProcessing, formatString("-", 100, false, '-'));   
            proxyPL.setMessage(formatString("-", 100, false, '-'));   

            showMessage(logProcessing, res.getString("logNrExportedDept") + nf0.format(totalExported));
            proxyPL.setMessage(res.getString("logNrExportedDept") + nf0.format(totalExported));
            
            
        }catch (ServerArchipelException | IOException ex) {
            showMessage(logProcessing, formatString("-", 100, false, '-'));
            proxyPL.setMessage(formatString("-", 100, false, '-'));
            proxyPL.setErrorMessage(ex.getMessage());              
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        } finally {
            try {
                if (osw != null) {
                    osw.close();
                }
                if (fos != null) {
                    fos.close();
                }
                // An empty department file is deleted, so a run with no departments leaves no
                // file.
                if (file != null && file.length() < 1l) {
                    boolean isDeletedNow = file.delete();
                    if(!isDeletedNow) {
                        throw new ServerArchipelException("Error deleting file!");
                    }
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }         
    }

    /**
     * Builds the log file path name_yyyyMMddHHmmss.log under the processes subfolder of the log
     * folder, creating that folder if needed. The file itself is not created here; the writer
     * creates it on open.
     */
    protected File  createLogFile(String fileName) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String logMask = sdf.format(cal.getTime());

        fileName = fileName + "_" + logMask + ".log";

        String folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes";
        HelperTools.makeFolder(folder);

        File logFile = new File(folder, fileName);
        return logFile;
    }

    /**
     * Closes a log writer, ignoring null; a failure to close is logged under the expToPos message.
     */
    private void closeLog(FileWriter fw) {
        try {

            if (fw != null) {
                fw.close();
            }

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("expToPos"));
        }
    }
    
    /**
     * Cuts and pads a value to exactly strLen characters. A null value becomes blanks or fillers,
     * and tabs and line breaks are removed first so no value can break a fixed-width record.
     */
    private String formatString(String str, int strLen, boolean rightAlign, char filler) {
        String hlp = str;

        if (hlp == null) {
            hlp = "";
        }

        // These removals run before the length check, so a value with a CR or LF shrinks first and
        // then pads out to full width.
        hlp = hlp.replaceAll("\t", "");
        hlp = hlp.replaceAll(CR, "");
        hlp = hlp.replaceAll(LF, "");
        hlp = hlp.replaceAll(CRLF, "");

        // Cutting happens before trimming, so leading blanks count toward the limit: "  Oy Ab  "
        // cut to 5 gives "  Oy ", which trims to Oy and pads to "Oy   ".
        if (hlp.length() > strLen) {
            hlp = hlp.substring(0, strLen);
        }

        // rightAlign pads on the left: 42 to 8 with 0 gives 00000042. Otherwise padding goes on
        // the right, so a single dash to 70 with dash filler gives a 70-dash rule.
        if (rightAlign) {
            hlp = ABSUtil.LeftPad(hlp.trim(), strLen, filler);
        } else {
            hlp = ABSUtil.rightPad(hlp.trim(), strLen, filler);
        }

        return hlp;
    }
    
    /**
     * A null writer is skipped silently, and write errors are logged, so logging never stops an
     * export.
     */
    protected void showMessage(FileWriter fw, String message) {
        if (fw != null) {

            try {

                addToLog(fw, message);
            } catch (IOException ex) {

                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
            }
        }
    }
    
    /**
     * Every log line ends with CRLF, as the export records do.
     */
    protected void addToLog(FileWriter fw, String message) throws IOException {
        fw.write(message + CRLF);
    }
    
    /**
     * Logs the weighing category range and the product range, each only when both its bounds are
     * non-null, then the selection label. Here 1, 2 and 3 mean all, only new, and new and changed,
     * unlike the 0, 1 and 2 used for customers; 0 adds no line.
     */
    private void fillProductHeaderSelection (ProxyCallbackProgressListener proxyPL, FileWriter logProcessing, 
                                                                      String minProduct, String maxProduct, String minWeighingCat, String maxWeighingCat, int valueSelected) throws ServerArchipelException {
        if (minWeighingCat != null && maxWeighingCat != null) {
            proxyPL.setMessage(res.getString("lblFromWeighingCategory_Text") + " " + minWeighingCat + " " + res.getString("lblTo_Text") + " " + maxWeighingCat); 
            showMessage(logProcessing, res.getString("lblFromWeighingCategory_Text") + " " + formatString(minWeighingCat, 6, false, ' ') + 
                                  res.getString("lblTo_Text") + " " + formatString(maxWeighingCat, 6 , false, ' ')); 
        }
        if (minProduct != null && maxProduct != null) {
            proxyPL.setMessage(res.getString("lblFromProduct_Text") + " " + minProduct + " " + res.getString("lblTo_Text") + " " + maxProduct); 
            showMessage(logProcessing, res.getString("lblFromProduct_Text") + " " + formatString(minProduct, 12 , false, ' ') + 
                                  res.getString("lblTo_Text") + " " + formatString(maxProduct, 12 , false, ' ')); 
        }
        
     
        if (valueSelected == 1) {
            proxyPL.setMessage(res.getString("logExport") +  res.getString("lblcbAll") );
            showMessage(logProcessing, res.getString("logExport") +  res.getString("lblcbAll") ); 
        }
        
        if (valueSelected == 2) {
            proxyPL.setMessage(res.getString("logExport") +  res.getString("lblOnlyNew") );
            showMessage(logProcessing, res.getString("logExport") +  res.getString("lblOnlyNew") ); 
        }
        
        if (valueSelected == 3) {
            proxyPL.setMessage(res.getString("logExport") +  res.getString("lblNewChanged") );
            showMessage(logProcessing, res.getString("logExport") +  res.getString("lblNewChanged") ); 
        }
    }
    
    /**
     * Runs the product and/or weighing category export under one log file and one product file. It
     * writes the heading, logs the selection once, runs the chosen exports, then logs the separate
     * counts. The listener's process is ended in the finally block.
     */
    public void exportProductsAndWeighingCat (ProxyCallbackProgressListener proxyPL, boolean expProducts, boolean expWeighingCat, 
                                                                            String minProduct, String maxProduct, String minWeighingCat, String maxWeighingCat, int select, boolean activeOnly) throws ServerArchipelException {
        FileWriter logProcessing = null;
        
        try {
            File logF = createLogFile("ExportProdWeighingCatToProteus");
            logProcessing = new FileEncodingWriter(logF, logF.exists());
            
            // A missing directory ends the run after one log line; the finally block still ends
            // the process and closes the log.
            if (expDirectoryProteus == null || expDirectoryProteus.trim().equals("")) {
                this.showMessage(logProcessing, res.getString("msgNoDirectory"));
                this.closeLog(logProcessing);
                return;
            }
            
            File dir = new File(expDirectoryProteus);
            if(!dir.exists() || !dir.isDirectory()) {
                proxyPL.setMessage(res.getString("logDirInvalid"));
                this.showMessage(logProcessing, res.getString("logDirInvalid"));
                this.closeLog(logProcessing);
                return;
            }

            if (expProducts || expWeighingCat) {
                proxyPL.setMessage(res.getString("logExpProducts"));
                showMessage(logProcessing, res.getString("logExpProducts"));
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

                String hlp = sdf.format(Calendar.getInstance().getTime());
                showMessage(logProcessing, res.getString("logExpDate") + hlp);
                proxyPL.setMessage(res.getString("logExpDate") + hlp);
                // This heading logs the user's full name, where the customer export logs the user
                // name.
                showMessage(logProcessing, res.getString("logExpSystemUser") + session.getSysUserProfile().getFullName());
                proxyPL.setMessage(res.getString("logExpSystemUser") + session.getSysUserProfile().getFullName());
                showMessage(logProcessing, "");

                // Both exports share one product file, so a single file name is logged for either
                // choice.
                if (expProducts || expWeighingCat) {
                    showMessage(logProcessing, res.getString("logExpFileName") + " " + businessUnitCode + "PRODUCTS.ASC");
                    proxyPL.setMessage(res.getString("logExpFileName") + " " + businessUnitCode + "PRODUCTS.ASC");
                }
            }

            // The counts stay 0 for an export that was not chosen, and only chosen exports print
            // their count below.
            long productsExported = 0;
            long weighingCatExported = 0;

            // Selection criteria are logged once for both exports.
            fillProductHeaderSelection(proxyPL, logProcessing, minProduct, maxProduct, minWeighingCat, maxWeighingCat, select);
            // Products run first: exportProducts recreates the file, and exportWeighingCat is told
            // via expProducts to append after the product records instead of recreating it.
            if (expProducts) {
                productsExported = exportProducts(proxyPL, minProduct, maxProduct,  select, activeOnly, logProcessing);
            }
            if (expWeighingCat) {
                weighingCatExported = exportWeighingCat(proxyPL, minWeighingCat, maxWeighingCat, select, activeOnly, logProcessing, expProducts);
            }
            showMessage(logProcessing, formatString("-", 70, false, '-'));   
            proxyPL.setMessage(formatString("-", 70, false, '-'));   
            
            if (expProducts) {
                showMessage(logProcessing, res.getString("logNrExportedProducts") + nf0.format(productsExported));
                proxyPL.setMessage(res.getString("logNrExportedProducts") + nf0.format(productsExported));
            }
            if (expWeighingCat) {
                showMessage(logProcessing, res.getString("logNrExportedWeighingCat") + nf0.format(weighingCatExported));
                proxyPL.setMessage(res.getString("logNrExportedWeighingCat") + nf0.format(weighingCatExported));
            }
        } catch (ServerArchipelException | IOException ex) {
            // Only errors that escape both export methods are handled here; each export already
            // catches its own file and data errors.
            ExceptionHandlerServer.handle(ex);              
        } finally {
            try {
                // endProcess runs in every outcome and before the log is closed; the customer and
                // department flow has no such call.
                proxyPL.endProcess(session);
                if (logProcessing != null) {
                    logProcessing.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }         
    }
   
    /**
     * Recreates the product file and writes one fixed-width record per product from
     * getProductsForProteusExport. Each row carries the session-language and Swedish descriptions,
     * the weight, three prices and the group codes. It returns the number of products whose export
     * date was stamped.
     */
    public long exportProducts(ProxyCallbackProgressListener proxyPL, String minProduct, String maxProduct, int select, boolean activeOnly, FileWriter logProcessing) throws ServerArchipelException {
        long totalProductsExported = 0;
        File file = null;
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        
        proxyPL.setMessage(res.getString("msgExportProductsToProteus")); 
        
        try {
            file = new File(expDirectoryProteus, businessUnitCode + "PRODUCT.ASC");
            //if file is not truncated, the products are exported to the end of file
            boolean isDeletedNow = file.delete();
            if(!isDeletedNow && file.exists()) {
                throw new ServerArchipelException("Error deleting file!");
            }
            try {
                file.createNewFile();
            } catch (IOException ioe) {
                this.showMessage(logProcessing, res.getString("msgDirectoryInvalid"));
                this.closeLog(logProcessing);
                throw ioe;
            }
            
            showMessage(logProcessing, "");
            proxyPL.setMessage("");
            
            fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
            osw = new OutputStreamWriter(fos, asciiCharset);
            
            // The selection, range and active flag are passed through to the query unchanged.
            ArrayList products = pdProduct.getProductsForProteusExport(minProduct, maxProduct, select, activeOnly);
            // The Swedish language is looked up once per run; when it is missing, the Swedish
            // description field is blank for every product.
            Language languageSVE = pdLanguage.getLanguageForCode("SV_SE");
            
            proxyPL.setMessage(formatString(res.getString("logProduct"), 57, false, ' ') + 
                                    formatString(res.getString("logExpLastDate"), 92, false, ' '));  
            showMessage(logProcessing, formatString(res.getString("logProduct"), 57, false, ' ') + 
                                    formatString(res.getString("logExpLastDate"), 92, false, ' '));
            proxyPL.setMessage(formatString("-", 70, false, '-')); 
            showMessage(logProcessing, formatString("-", 70, false, '-'));
            
            if (products != null && products.size() > 0) {
                Product product = null;
                String status = "";
                boolean ok = false;
                String line = "";
                String msg = "";
                
                proxyPL.setNoOfUnitsBar(products.size());
                
                Iterator it = products.iterator();
                
                while (it.hasNext()) {
                    product = (Product)it.next();
                    line = "";
                    
                    // Same record type rule as for departments: 0070 new, 0072 inactive, 0071
                    // changed.
                    if (product.getExportDate() == null){
                        line = "0070"; // added   
                    } else if (!product.isActive()){
                        line = "0072"; // mark deleted
                    } else {
                        line = "0071"; // changed
                    }
                    
                    // Product code in 20 characters, then the description in the session's
                    // language, 35 characters, blank when there is none.
                    line = line + formatString(product.getCode(), 20, false, ' ');
                    //extract description from cur session
                    String description = "";
                    if (product.getDescription(session.getCurrentLanguage()) != null) {
                        description = product.getDescription(session.getCurrentLanguage()).getDescription();
                    }
                    
                    if (description != null && !description.equals("")) {
                        line = line + formatString(description, 35, false, ' ');
                    } else {
                        line = line + formatString("", 35, false, ' ');                        
                    }
                         
                    //extract descripiton from sve
                    String descriptionSVE = null;
                    // The Swedish description is taken only when both the language and that
                    // product's text exist.
                    if (languageSVE != null && product.getDescription(languageSVE) != null) {
                        descriptionSVE = product.getDescription(languageSVE).getDescription();
                    }
                    if (descriptionSVE != null) {
                        line = line + formatString(descriptionSVE, 35, false, ' ');
                    } else {
                        line = line + formatString("", 35, false, ' ');                        
                    }
                    
                    // Registration unit code, 6 characters.
                    line = line + formatString(product.getRegistrationUnit().getCode(), 6, false, ' ');

                    // The weight text is split at the dot; the integer part is kept, followed by
                    // at most 3 fraction digits from getFirstNDigits. If that returns 125 for
                    // 2.125, the field holds 2125, zero-padded to 00002125.
                    String theoreticalWeight = product.getTheoreticalWeight() + "";
                    String newTh = "";
                    StringTokenizer st = new StringTokenizer(theoreticalWeight, ".");

                    // The string built from a double is never empty, so the first token always
                    // exists.
                    newTh = newTh + st.nextToken();
                    if (st.hasMoreTokens()) {
                        newTh = newTh + ABSUtil.getFirstNDigits(st.nextToken(), 3);
                    }               
                    
                    // The weight is followed by a 9-digit zero field.
                    line = line + formatString(newTh, 8, true, '0');
                    line = line + formatString("", 9, true, '0');
                    
                    // Exchange method 0 writes 0; any other value writes 1.
                    if (product.getExchangeMethod() == 0) {
                        line = line + formatString(nf0.format(product.getExchangeMethod()), 1, true, '0');
                    } else {
                        line = line + formatString("1", 1, true, '0');
                    }

                    //prices of the first 3 modification groups
                    ArrayList priceProduct = product.getAllModificationGroups();
                    // Modification group prices are read as Double.
                    Iterator itList = priceProduct.iterator();
                    Double price;
                    StringBuilder lineSB = new StringBuilder();
                    int idx = 0;
                    // Only the first three modification group prices are written, each in
                    // hundredths, 9 wide. Missing prices are written as zeros.
                    while (itList.hasNext()&& idx < 3){
                        // A price of 12.5 becomes 1250 hundredths and then 000001250, if
                        // formatDoubleValue renders it with no decimals.
                        price = (Double)itList.next();
                        lineSB.append(ABSUtil.LeftPadAndTrim(ABSUtil.formatDoubleValue(price * 100,9 , 0), 9, '0'));
                        idx++;
                    }
                    // Pads to three price slots, so a product with one price gets two slots of
                    // nine zeros.
                    while (idx < 3) {
                        lineSB.append(formatString("", 9, true, '0'));
                        idx++;
                    }
                    // The three prices take 27 characters. The barcode follows in 20 characters,
                    // with an EAN of 1111111 written as blanks, then the turnover group and
                    // product group codes, 5 characters each.
                    line = line + lineSB.toString();

                    //bar code
                    line = line + formatString("" + (product.getEANNumber() != 1111111L ? nf0.format(product.getEANNumber()) : ""), 20, false, ' ');                
                    //turnover group and product group
                    line = line + formatString(product.getWashTurnoverGroup().getCode(), 5, false, ' ')
                            + formatString(product.getProductGroup().getCode(), 5, false, ' ');
                    //weighing cat.
                    if (product.getWeighingCategory().getCode() != null) {
                        // Weighing category code, 5 characters, blank when the category has no
                        // code.
                        line = line + formatString(product.getWeighingCategory().getCode(), 5, false, ' ');
                    } else {
                        line = line + formatString("", 5, false, ' ');
                    }
                    //parent product code
                    if (product.getParentProduct() != null && product.getParentProduct().getCode() != null ) {
                        // Parent product code, 5 characters, blank without a parent or a code.
                        // Blank fields of 5, 5 and 6 characters and a closing N end the record.
                        line = line + formatString(product.getParentProduct().getCode(), 5, false, ' ');
                    } else {
                        line = line + formatString("", 5, false, ' ');
                    }
                    //fixed value, client program, client preference menu
                    line = line + 
                            formatString("", 5, true, ' ') +
                                formatString("", 5, true, ' ') +
                                    formatString("", 6, true, ' ') +
                                        'N';
                    // add to buffer
                    osw.write(line + CRLF);
                    // The record is complete on disk before the log line and export stamp for this
                    // product.
                    osw.flush();
                    // The log description uses the plant's language, looked up and loaded again
                    // for every product, while the record uses the session language and Swedish.
                    long languageID = session.getCurrentBusinessUnit().getPlant().getLanguage().getID();
                    Language currentLanguage = new Language();
                    currentLanguage.setID(languageID);
                    pdLanguage.loadInfo(currentLanguage);
                    String currentDescription = product.getDescription(currentLanguage).getDescription();
                    
                    // Log row: code 20, a blank, description 35, a blank, then the previous export
                    // date or blanks.
                    msg = formatString(product.getCode(), 20, false, ' ');
                    msg = msg + formatString("", 1, false, ' ');
                    msg = msg + formatString(currentDescription, 35, false, ' ');
                    msg = msg + formatString("", 1 , false, ' ');
                    if (product.getExportDate() != null){
                        msg = msg + formatString(dateFormatLog.format(product.getExportDate()), 35 , false, ' ');
                    } else {
                        msg = msg + formatString("", 35 , false, ' ');
                    }
                    proxyPL.setMessage(msg);
                    showMessage(logProcessing, msg);
                    
                    try {
                        // Counted only after the stamp succeeds, so failed updates do not add to
                        // the returned total.
                        pdProduct.updateExportDate(product.getID());
                        totalProductsExported++;
                    } catch (Exception ex) {
                        ExceptionHandlerServer.handle(ex);                
                        showMessage(logProcessing,  ex.getMessage());
                    }
                    
                    // One bar step per product, whether or not its stamp succeeded.
                    proxyPL.incrementBar();
                }
            }
        } catch (ServerArchipelException | IOException ex) {
            showMessage(logProcessing,  formatString("-", 70, false, '-'));   
            proxyPL.setMessage(formatString("-", 70, false, '-')); 
            ExceptionHandlerServer.handle(ex); 
            proxyPL.setErrorMessage(ex.getMessage());              
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        } finally {
            try {
                if (osw != null) {
                    osw.close();
                }
                if (fos != null) {
                    fos.close();
                }
                // An empty product file is deleted, so a run with no products leaves none behind,
                // unless exportWeighingCat recreates it.
                if (file != null && file.length() < 1l) {
                    boolean isDeletedNow = file.delete();
                    if(!isDeletedNow) {
                        throw new ServerArchipelException("Error deleting file!");
                    }
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
        
        return totalProductsExported;
    }
    
    /**
     * Writes weighing category records into the product file, appending after the product records
     * when expProducts is true and recreating the file otherwise. It returns the number of
     * categories whose export date was stamped.
     */
    public long exportWeighingCat(ProxyCallbackProgressListener proxyPL, String minWeighingCat, String maxWeighingCat, int select, boolean activeOnly, FileWriter logProcessing, boolean expProducts) throws ServerArchipelException{
        long totalWeighingCatExported = 0;
        File file = null;
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;        

        try {
            // Uses the same file name as exportProducts, which is how both exports end up in one
            // file.
            file = new File(expDirectoryProteus, businessUnitCode + "PRODUCT.ASC");
            
            // The file is recreated only when products are not part of this run; otherwise the
            // product records just written must be kept.
            if (!expProducts) {
                 try {
                     // The result of delete is ignored; createNewFile returns false when a file is
                     // still present, and that raises the exception below.
                     boolean ret = file.delete(); //overwrites existing file
                     boolean isCreated = file.createNewFile();
                     if (!isCreated) {
                         throw new ServerArchipelException("Error creating directory!");
                     }
                 } catch (IOException ioe) {
                    this.showMessage(logProcessing, res.getString("msgDirectoryInvalid"));
                    this.closeLog(logProcessing);
                    throw ioe;
                }
            }
            
            // Heading for weighing categories: the listener gets 57-character columns, the log
            // 92-character columns.
            proxyPL.setMessage(formatString(res.getString("logWeighingCategory"), 57, false, ' ') + 
                                    formatString(res.getString("logExpLastDate"), 57, false, ' ')); 
            showMessage(logProcessing, formatString(res.getString("logWeighingCategory"), 92, false, ' ') + 
                                    formatString(res.getString("logExpLastDate"), 92, false, ' '));
            proxyPL.setMessage(formatString("-", 70, false, '-')); 
            showMessage(logProcessing, formatString("-", 70, false, '-'));
            
            // Append mode keeps any product records written earlier in this run.
            fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
            osw = new OutputStreamWriter(fos, asciiCharset);
            
            // Categories are chosen by code range, selection and active flag.
            ArrayList weghingCat = pdWeighingCat.getWeighingCategoryForProteusExport(minWeighingCat, maxWeighingCat, select, activeOnly);
            // Finnish and Swedish are looked up once; a missing language leaves its description
            // field blank for every category.
            Language languageFIN = pdLanguage.getLanguageForCode("FI_FI");
            Language languageSVE = pdLanguage.getLanguageForCode("SV_SE");
            String line = "";
            
            if (weghingCat != null && weghingCat.size() > 0) {
                WeighingCategory weighingCategory = null;
                String msg = "";
                
                proxyPL.setNoOfUnitsBar(weghingCat.size());
                
                Iterator it = weghingCat.iterator();
                
                while (it.hasNext()) {
                    weighingCategory = (WeighingCategory)it.next();
                    line = "";
                    
                    // Same record type rule as products: 0070 new, 0072 inactive, 0071 changed.
                    if (weighingCategory.getExportDate() == null) {
                        line = "0070"; // added   
                    } else if (!weighingCategory.isActive()){
                        line = "0072"; // mark deleted
                    } else {
                        line = "0071"; // changed
                    }
                    
                    // code
                    line = line + formatString(weighingCategory.getCode(), 20, false, ' ');                    
                    //description finnish
                    if (languageFIN == null) {
                        // Without a Finnish language, 35 blanks keep the field width.
                        line = line + formatString("", 35, false, ' ');  
                    } else{
                        String descriptionFIN = weighingCategory.getDescription(languageFIN).getDescription(); 
                        if (descriptionFIN != null) {
                            line = line + formatString(descriptionFIN , 35, false, ' ');
                        } else {
                            line = line + formatString("", 35, false, ' ');                        
                        }
                    }
                       
                    //description swedish
                    if (languageSVE == null) {
                        line = line + formatString("", 35, false, ' ');
                    } else {
                        // A category with no Swedish text writes 35 blanks.
                        String descriptionSVE = weighingCategory.getDescription(languageSVE) != null ? weighingCategory.getDescription(languageSVE).getDescription() : null;
                        if (descriptionSVE != null) {
                            line = line + formatString(descriptionSVE, 35, false, ' ');
                        } else {
                            line = line + formatString("", 35, false, ' ');                        
                        }                        
                    }

                    //weight unit
                    line = line + formatString(weightUnit, 6, false, ' ');
                    //empty fields
                    line = line + formatString("", 8, true, '0');
                    // After the weight unit come an 8-digit and a 9-digit zero field, matching the
                    // weight and spare fields of a product record.
                    line = line + formatString("", 9, true, '0');
                    //1 when a system user is set, otherwise 0
                    if (weighingCategory.getSystemUserID() > 0) {
                        // One character: 1 when a system user ID above 0 is set, 0 otherwise.
                        // Three 9-digit zero fields follow, then the EAN in 20 characters.
                        line = line + "1";
                    } else {
                        line = line + "0";                        
                    }
                    //avg weight empty
                    line = line + formatString("", 9, true, '0');
                    //max weight empty
                    line = line + formatString("", 9, true, '0');
                    //code visible at weight station, money, keys empty
                    line = line + formatString("", 9, true, '0');
                    
                    //EAN number
                    line = line + formatString(nf0.format(weighingCategory.getEANNumber()), 20, false, ' ');
                    
                    // Without a turnover group, the 5-character field is written blank.
                    if (weighingCategory.getTurnoverGroup() != null) {
                        // The turnover group's legacy code fills 5 characters; five further blank
                        // fields of 5, 5, 5, 5 and 6 follow.
                        line = line +
                               formatString(weighingCategory.getTurnoverGroup().getLegacyCode(), 5, false, ' ');                                
                    } else {
                        line = line + formatString("", 5, false, ' ');
                    }
                    //product group for jatkuva veloit,  product group for rahalliset arvopaperit
                    line = line + 
                                formatString("", 5, true, ' ') +
                                    formatString("", 5, true, ' ');
                    // product group for avainten veloitus, drying room, and item code in pos
                    line = line +
                        formatString("", 5, true, ' ') +
                            formatString("", 5, true, ' ') +
                                formatString("", 6, true, ' ');
                    // A closing N, as in the product record.
                    line = line + 'N';
                    // add to buffer
                    osw.write(line + CRLF);
                    osw.flush(); 
                    String currentDescription = "";
                    
                    Language currentLanguage = null;
                    // A failed lookup of the plant-language description is reported and leaves the
                    // log description blank; the record is already written.
                    try {
                        long languageID = session.getCurrentBusinessUnit().getPlant().getLanguage().getID();
                        currentLanguage = new Language();
                        currentLanguage.setID(languageID);
                        pdLanguage.loadInfo(currentLanguage);
                        currentDescription = weighingCategory.getDescription(currentLanguage).getDescription();
                    } catch (Exception ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
                        proxyPL.setErrorMessage(ex.getMessage());              
                    }
                    
                    // Log row with the same layout as the product log row.
                    msg = formatString(weighingCategory.getCode(), 20, false, ' ') ;
                    msg = msg + formatString("", 1, false, ' ');
                    msg = msg + formatString(currentDescription, 35, false, ' ');
                    msg = msg + formatString("", 1 , false, ' ');
                    if (weighingCategory.getExportDate() != null){
                        msg = msg + formatString(dateFormatLog.format(weighingCategory.getExportDate()), 35 , false, ' ');
                    } else {
                        msg = msg + formatString("", 35 , false, ' ');
                    }
                    
                    showMessage(logProcessing, msg);
                    proxyPL.setMessage(msg);

                    try {
                        // Counted only after the stamp succeeds.
                        pdWeighingCat.updateExportDate(weighingCategory.getID());
                        totalWeighingCatExported++;
                    } catch (Exception ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
                        proxyPL.setErrorMessage(ex.getMessage());              
                    }
                    
                    proxyPL.incrementBar();
                }
            }
            
        }catch (ServerArchipelException | IOException ex) {
            // The error goes to the handler, the listener and the log; records already written
            // stay in the file.
            ExceptionHandlerServer.handle(ex); 
            proxyPL.setErrorMessage(ex.getMessage());              
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
        } finally {
            try {
                if (osw != null) {
                    osw.close();
                }
                if (fos != null) {
                    fos.close();
                }
                
                // An empty shared file is deleted, which happens only when neither products nor
                // categories produced a record.
                if (file != null && file.length() < 1l) {
                    boolean isDeletedNow = file.delete();
                    if(!isDeletedNow) {
                        throw new ServerArchipelException("Error deleting file!");
                    }
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            } 
        }
        
        return totalWeighingCatExported;
    }
    
    
    /**
     * Exports the invoices selected by cluster, customer range and period or invoice date into one
     * .INV file. It writes START, header, line and docket records and a STATUS trailer, stamps
     * each invoice's external print date, and can move the cluster customers' cut-off date. The
     * work is committed at the end and rolled back on a ServerArchipelException.
     */
    public void exportInvoices(CallbackObject pl, Cluster cluster, long minCustomerNr, long maxCustomerNr, int year, int period, 
                                                Date invoiceDate, boolean onlyNotExported) throws ServerArchipelException{

        // All progress messages of this run go through this wrapper around the caller's callback.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener (pl);
        File directory;
        File exportFile = null;
        BufferedWriter buf = null;

        int noOfRecords = 0;
        double amount = 0;
        double amountEURO = 0;
        
        ArrayList customersInvoiced = new ArrayList();
        Date today = new Date(System.currentTimeMillis());
                    
        try {            
            // Loads the EUR currency so its exchange rate can convert each line amount into the
            // euro total.
            long id = HelperService.getIDByCode("CURRENCY", "CODE", "CURRENCY_ID", "EUR");

            Currency currencyEURO = new Currency(id);
            pdCurrency.loadInfo(currencyEURO);
                        
            proxyPL.startProcess();
            proxyPL.setMessage(res.getString("msgExportInvoice_1"));
            
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            proxyPL.setMessage(res.getString("msgExportInvoice_2") + " " + sdf.format(Calendar.getInstance().getTime()));
            proxyPL.setMessage(res.getString("msgExportInvoice_3") + " " + session.getSysUserProfile().getName());
            
            // Returning here still runs the finally block, which ends the process; buf is still
            // null, so nothing is closed.
            if (expDirectoryProteus == null || expDirectoryProteus.trim().equals("")) {
                proxyPL.setErrorMessage(res.getString("msgExportInvoice_4"));
                return;
            }
            // The file name is the laundry code, the cluster code zero-padded to 4 (or 0000
            // without a cluster) and .INV: laundry code AB with cluster 7 gives AB00007.INV...
            // more exactly AB, then 0007, then .INV, that is AB0007.INV.
            String exportFileName = session.getCurrentBusinessUnit().getProteusLaundryCode();
            if (exportFileName == null) {
                exportFileName = "";
            }
            
            if (cluster != null) {
                exportFileName = exportFileName + ABSUtil.LeftPadAndTrim(cluster.getCode(), 4, '0');
            } else{
                exportFileName = exportFileName + "0000";
            }                
                exportFileName = exportFileName + ".INV";

            directory = new File(expDirectoryProteus);
            if (!directory.exists() || !directory.isDirectory()) {
                proxyPL.setMessage(res.getString("logDirInvalid"));
                return;
            }
            
            // create the file where we want to write
            exportFile = new File(directory.getPath() +  File.separatorChar + exportFileName);
            // create a filewriter object to be able to write
            try {
                // If the writer cannot be opened, the error is reported and the run ends with buf
                // still null.
                buf = new BufferedWriter(new FileEncodingWriter(exportFile));
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, " ");
                proxyPL.setErrorMessage(res.getString("msgExportInvoice_5") + " " + exportFile.getPath());
                return;
            } 
            
            proxyPL.setMessage(res.getString("msgExportInvoice_6") + " " + exportFile.getPath());
            if (cluster != null) {
                proxyPL.setMessage(res.getString("msgExportInvoice_7") + " " + cluster.getCode());
            } else {
                proxyPL.setMessage(res.getString("msgExportInvoice_30") + " " + minCustomerNr + " " + res.getString("msgExportInvoice_35") + " " + maxCustomerNr);
            }
            // A null invoice date means selection by year and period, and the log says so;
            // otherwise the date is shown.
            if (invoiceDate == null) {
                proxyPL.setMessage(res.getString("msgExportInvoice_8") + " " + year + "-" + period);
            } else {
                proxyPL.setMessage(res.getString("msgExportInvoice_9") + " " + invoiceDate);
            }
            proxyPL.setMessage(res.getString("msgExportInvoice_10") + " " +
                                                (onlyNotExported ? res.getString("msgExportInvoice_11") : res.getString("msgExportInvoice_12")));
            proxyPL.setMessage("");
            
            // A missing cluster is passed as ID -1.
            ArrayList invoices = pdGenericInvoiceHeaderForExport.getInvoicesForProteus(cluster == null ? -1 : cluster.getID(), minCustomerNr, maxCustomerNr, year, period, invoiceDate, onlyNotExported);

            // With no invoices the bar gets a single unit, used by the increment after the loop,
            // and no START or STATUS record is written; otherwise there is one unit per invoice
            // plus that final one.
            if (invoices == null || invoices.size() == 0) {
                proxyPL.setNoOfUnitsBar(1);
            } else {
                proxyPL.setNoOfUnitsBar(invoices.size() + 1);
                
                InvoiceHeader ih = null;

                // The count starts at 1 for the START record written with the first invoice; the
                // STATUS trailer itself is not counted.
                this.writeHeaderMessage(proxyPL);
                noOfRecords++;

                Iterator it = invoices.iterator();
                
                Iterator itl = null;
                
                InvoiceLine il = null;
                
                boolean isFirstInvoiceHeader = true;
                
                // Reset for each header, so the duplicate check only compares consecutive lines of
                // the same invoice.
                long prevInvLineID = -1;

                while (it.hasNext()) {
                    ih = (InvoiceHeader)it.next();
                                        
                    // Customer IDs collected here feed the cut-off update after the loop.
                    customersInvoiced.add(ih.getCustomer().getID());

                    // The START record is written before the first header because it sets the week
                    // fields every header reads.
                    if (isFirstInvoiceHeader) {
                        exportInvoicesStartLine(buf, cluster, year, period, invoiceDate, ih);
                        isFirstInvoiceHeader = false;
                    }

                    exportInvoicesHeader(buf, ih);                
                    noOfRecords++;

                    itl = ih.getInvoiceLines().iterator();
                    prevInvLineID = -1;
                                        
                    while (itl.hasNext()) {
                        il = (InvoiceLine)itl.next();
                        // Frequencies 40 and 20 at business units where isBUCodeFromLST is false
                        // get a 0021 record.
                        if ((ih.getInvoiceFrequency().getID() == 40L || ih.getInvoiceFrequency().getID() == 20L)
                                && !AppServer.getInstance().isBUCodeFromLST(ih.getCustomer().getDefaultBU().getCode())) {
                            exportInvoicesLineA(buf, ih, il);
                        }
                        // Frequencies 10 to 80 other than 40 and 20, plus 40 and 20 at units where
                        // isBUCodeFromLST is true, get a 0022 record.
                        if ((ih.getInvoiceFrequency().getID() >= 10L 
                                && ih.getInvoiceFrequency().getID() <= 80L
                                && ih.getInvoiceFrequency().getID() != 40L 
                                && ih.getInvoiceFrequency().getID() != 20L)
                                        || ((ih.getInvoiceFrequency().getID() == 40L || ih.getInvoiceFrequency().getID() == 20L)
                                                && AppServer.getInstance().isBUCodeFromLST(ih.getCustomer().getDefaultBU().getCode()))) {
                            exportInvoicesLineB1(buf, ih, il);
                        }
                        // Frequency 105 for default business unit 2215 gets the other 0022 layout.
                        // The three conditions exclude each other, so a line yields at most one
                        // record, while the count below rises once per line.
                        if (ih.getInvoiceFrequency().getID() == 105L && ih.getCustomer().getDefaultBU().getCode().equals("2215")) {
                            exportInvoicesLineB2(buf, ih, il);
                        }
                        noOfRecords++;

                        // Consecutive lines with the same ID add to the totals once but still each
                        // produce a record. A line of 100.00 on a header with rate 2.0, against a
                        // EUR rate of 1.0, adds 100.00 to amount and 200.00 to amountEURO.
                        if (il.getID() != prevInvLineID) { 
                            amount += il.getAmount();
                            amountEURO += (il.getAmount() * ih.getCurrency().getExchangeRate()) / currencyEURO.getExchangeRate(); 
                        }
                        prevInvLineID = il.getID();
                    }
                    
                    // Docket records, one 0050 per stockroom of the invoice's business unit, are
                    // written only for units where isBUCodeFromLST is false.
                    if (!AppServer.getInstance().isBUCodeFromLST(ih.getCustomer().getDefaultBU().getCode())) {
                        ArrayList dockets = ih.getInvoiceBusinessUnit().getAllStockrooms();
                        if (dockets != null && dockets.size() > 0) {
                            Department dep = null;

                            Iterator itd = dockets.iterator();
                            while (itd.hasNext()) {
                                dep = (Department)itd.next();

                                exportInvoicesDockets(buf, ih, dep);                
                                noOfRecords++;                    
                            }
                        }
                    }
                    
                    // Stamps the invoice's external print date with today's date in the database.
                    pdCurrency.updateColumn("INVOICEHEADER", "EXTERNALPRINTDATE", ih.getID(), today);
                    
                    // The log row shows the external print date held by the header object, which
                    // the database update above does not change.
                    writeMessage(proxyPL, ih);
                    proxyPL.incrementBar();
                }                    
                    
                // The trailer carries the file name, the record count and both totals.
                exportInvoicesEndRecord(buf, exportFileName, noOfRecords, amount, amountEURO);
                writeFooterMessage(proxyPL, invoices.size());                
            }
            
            // The cut-off update needs a cluster and runs only when just non-exported invoices
            // were selected; it receives the invoice date minus one day.
            if (onlyNotExported && cluster != null) {
                updateCustomerActivities(proxyPL, buf, cluster.getID(), ABSUtil.getDatePlusDays(invoiceDate, -1), customersInvoiced, session.getCurrentBusinessUnit().getID());
            }
            // Uses the last bar unit reserved when the bar was sized.
            proxyPL.incrementBar();
            Transaction.commit();
        } catch (ServerArchipelException ex) {
            Transaction.rollback();
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                // The process is ended before the writer is closed, in every outcome.
                proxyPL.endProcess(session);

                if(buf !=null) {
                    buf.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }
    
    /**
     * Column headings of 16, 14, 32, 32 and 12 characters make 106, the width of the dash rule
     * below.
     */
    private void writeHeaderMessage(ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
        proxyPL.setMessage(ABSUtil.rightPadAndTrim(res.getString("msgExportInvoice_13"), 16, ' ') + 
                                ABSUtil.rightPadAndTrim(res.getString("msgExportInvoice_14"), 14, ' ') + 
                                    ABSUtil.rightPadAndTrim(res.getString("msgExportInvoice_15"), 32, ' ') + 
                                        ABSUtil.rightPadAndTrim(res.getString("msgExportInvoice_16"), 32, ' ') + 
                                            ABSUtil.rightPadAndTrim(res.getString("msgExportInvoice_17"), 12, ' '));
        
        proxyPL.setMessage(ABSUtil.rightPadAndTrim("-", 106, '-'));                       
    }
    
    /**
     * One row per invoice: number 16, date 14, debtor number 10 plus a space, debtor name 21,
     * customer number 10 plus a space, customer name 21, print date 12, also 106 in all.
     */
    private void writeMessage(ProxyCallbackProgressListener proxyPL, InvoiceHeader ih) throws ServerArchipelException {
        proxyPL.setMessage(ABSUtil.rightPadAndTrim(String.valueOf(ih.getInvoiceNumber()), 16, ' ') + 
                                ABSUtil.rightPadAndTrim(ih.getInvoiceDate().toString(), 14, ' ') + 
                                    ABSUtil.rightPadAndTrim(String.valueOf(ih.getDebtor().getNumber()), 10, ' ') + " " +
                                        ABSUtil.rightPadAndTrim(ih.getDebtor().getName(), 21, ' ') + 
                                            ABSUtil.rightPadAndTrim(String.valueOf(ih.getCustomer().getNumber()), 10, ' ') + " " +
                                                ABSUtil.rightPadAndTrim(ih.getCustomer().getName(), 21, ' ') + 
                                                    ABSUtil.rightPadAndTrim(ih.getExternalPrintDate() != null ? ih.getExternalPrintDate().toString() : " ", 12, ' '));  
    }
    
    /**
     * Closes the table with the same 106-dash rule and the invoice count.
     */
    private void writeFooterMessage(ProxyCallbackProgressListener proxyPL, int noOfInvoices) throws ServerArchipelException {
        proxyPL.setMessage(ABSUtil.rightPadAndTrim("-", 106, '-'));
        proxyPL.setMessage(res.getString("msgExportInvoice_18") + " " + noOfInvoices);                    
    }
    
    /**
     * Writes the START record from the contract dates of the first invoice and stores those dates
     * and their week numbers in the shared fields that exportInvoicesHeader reads.
     */
    private void exportInvoicesStartLine(BufferedWriter buf, Cluster cluster, int year, int period, Date invoiceDate, InvoiceHeader ih) throws ServerArchipelException {
        String line = "";

        try {
            // Cleared first, so if the dates cannot be read below the headers see week 0 and null
            // dates rather than values from an earlier run.
            startWeek = 0;
            stopWeek = 0;
            startDateFromStartRecord = null;
            stopDateFromStartRecord = null;
            
            startDateFromStartRecord = ih.getContractStartDate();
            stopDateFromStartRecord = ih.getContractEndDate();
            
            startWeek = ABSUtil.getWeekNumber(startDateFromStartRecord);
            stopWeek = ABSUtil.getWeekNumber(stopDateFromStartRecord);            
            
            // Layout: START, cluster code 4 or 0000, the last two digits of the year, the period
            // as 2 digits (3 gives 03), contract start and end as YYMMDD, then for each date its
            // week-based year cut to two digits and its week as 2 digits.
            line = "START" + (cluster != null ? ABSUtil.LeftPadAndTrim(cluster.getCode(), 4, '0') : "0000") +
                        String.valueOf(year).substring(2) + ABSUtil.LeftPadAndTrim(String.valueOf(period), 2, '0') +
                            ABSUtil.getYYMMDD(startDateFromStartRecord) + ABSUtil.getYYMMDD(stopDateFromStartRecord) + 
                                String.valueOf(ABSUtil.getYearNumberOfWeek(startDateFromStartRecord)).substring(2) +
                                    ABSUtil.LeftPadAndTrim(String.valueOf(startWeek), 2, '0') +
                                        String.valueOf(ABSUtil.getYearNumberOfWeek(stopDateFromStartRecord)).substring(2) +
                                            ABSUtil.LeftPadAndTrim(String.valueOf(stopWeek), 2, '0');                    

            // newLine writes the platform line separator, unlike the explicit CRLF of the
            // customer, department and product files.
            buf.write(line); 
            buf.newLine(); 
            buf.flush();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }
    
    /**
     * Writes the STATUS trailer: STATUS, the file name padded to 12, the record count zero-padded
     * to 9, then the amount and euro fields.
     */
    private void exportInvoicesEndRecord(BufferedWriter buf, String fileName, int noRecords, double amntInvoiced, double amntInvoicedEURO) throws ServerArchipelException {
        String line = "";
        
        try {
            line = "STATUS" + ABSUtil.rightPadAndTrim(fileName, 12, ' ') + 
                        ABSUtil.LeftPadAndTrim(String.valueOf(noRecords), 9, '0');
            // The invoiced total is written in hundredths over 9 digits, with 0 decimals from
            // formatDoubleValue. A zero or negative total becomes nine zeros.
            if (amntInvoiced > 0) {
                line = line + ABSUtil.LeftPadAndTrim(ABSUtil.formatDoubleValue(amntInvoiced * 100, 9, 0), 9, '0');
            } else {
                    line = line + ABSUtil.LeftPadAndTrim("0", 9, '0');                    
            }
            if (amntInvoicedEURO > 0) {
                line = line + ABSUtil.LeftPadAndTrim(ABSUtil.formatDoubleValue(amntInvoicedEURO * 100, 9, 0), 9, '0');                    
            } else {
                // A zero or negative euro total is written as a minus sign and the absolute value
                // in hundredths over 8 digits: -12.34 gives -00001234, and zero gives -00000000.
                line = line + "-" + ABSUtil.LeftPadAndTrim(truncateDouble(amntInvoicedEURO * -1 * 100), 8, '0');                    
            }
            // The euro total then goes through formatDoubleValue again into a 9-digit field,
            // followed by a 40-character blank filler.
            line = line + 
                ABSUtil.LeftPadAndTrim(ABSUtil.formatDoubleValue(amntInvoicedEURO * 100, 9, 0), 9, '0') +
                //Filler
                    ABSUtil.LeftPadAndTrim(" ", 40, ' ');
            
            buf.write(line); 
            buf.newLine(); 
            buf.flush();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);        
        }
    }
    
    /**
     * Writes the 0010 header record for one invoice. The start and stop year-week come either from
     * the header itself or from the shared START record fields, depending on the business unit.
     */
    private void exportInvoicesHeader(BufferedWriter buf, InvoiceHeader ih) throws ServerArchipelException {
        String line = "";
        String blank6 = "      ";
        String blank4 = "    ";
        // Evaluated outside the try, so a failure here leaves the method. When true, the start
        // year-week is the header's own start year (last two digits) and week (2 digits), or four
        // blanks when the week is 0; otherwise it is the week-based year and week of the START
        // record's contract start.
        boolean isDedicateBU = AppServer.getInstance().isBUCodeFromLST(ih.getCustomer().getDefaultBU().getCode());
        
        try {
            // Fields: 0010, business unit 4, invoice number 10, debtor and customer numbers 8
            // each, invoice date YYMMDD, debtor chain 4 or 0000, region and division 2 each or
            // blanks, start date or six blanks, then the next period end date, else the end date,
            // else six blanks.
            line = "0010" + ABSUtil.LeftPadAndTrim(ih.getInvoiceBusinessUnit().getCode(), 4, '0') + 
                        ABSUtil.LeftPadAndTrim(String.valueOf(ih.getInvoiceNumber()), 10, '0') + 
                            ABSUtil.LeftPadAndTrim(String.valueOf(ih.getDebtor().getNumber()), 8, '0') + 
                                ABSUtil.LeftPadAndTrim(String.valueOf(ih.getCustomer().getNumber()), 8, '0') + 
                                    ABSUtil.getYYMMDD(ih.getInvoiceDate()) + 
                                    (ih.getDebtor().getChain().getCode() != null ? ABSUtil.LeftPadAndTrim(ih.getDebtor().getChain().getCode(), 4, '0') : "0000") + 
                                    (ih.getInvoiceBusinessUnit().getRegion().getCode() != null ? ABSUtil.LeftPadAndTrim(ih.getInvoiceBusinessUnit().getRegion().getCode(), 2, ' ') : "  ") + 
                                    (ih.getInvoiceBusinessUnit().getDivision() != null ? ABSUtil.LeftPadAndTrim(ih.getInvoiceBusinessUnit().getDivision().getCode(), 2, ' ') : "  ") + 
                                    (ih.getStartDate() != null ? ABSUtil.getYYMMDD(ih.getStartDate()) : blank6) +
                                        (ih.getNextPeriodEndDate() != null ? ABSUtil.getYYMMDD(ih.getNextPeriodEndDate()) : ih.getEndDate() != null ? ABSUtil.getYYMMDD(ih.getEndDate()) : blank6) +
                                            (isDedicateBU 
                                             ?
                                                (ih.getStartWeek() != 0 
                                                    ? String.valueOf(ih.getStartYear()).substring(2) + ABSUtil.LeftPadAndTrim(String.valueOf(ih.getStartWeek()), 2, '0')
                                                    : blank4)                                                
                                            :                                    
                                                String.valueOf(ABSUtil.getYearNumberOfWeek(startDateFromStartRecord)).substring(2) +
                                                    ABSUtil.LeftPadAndTrim(String.valueOf(startWeek), 2, '0'));
                            
            // Stop year-week follows the same split. With a next period end date, its week-based
            // year is paired with stopWeek from the START record; without one, the header's end
            // year and week are used, or four blanks for week 0. Other units use the START
            // record's stop date and week.
            if (isDedicateBU) {
                if (ih.getNextPeriodEndDate() != null) {
                    line = line + String.valueOf(ABSUtil.getYearNumberOfWeek(ih.getNextPeriodEndDate())).substring(2) +
                               ABSUtil.LeftPadAndTrim(String.valueOf(stopWeek), 2, '0');
                } else {
                    line = line + (ih.getEndWeek() != 0 
                            ? String.valueOf(ih.getEndYear()).substring(2) + ABSUtil.LeftPadAndTrim(String.valueOf(ih.getEndWeek()), 2, '0')
                            : blank4);
                }
            } else {
                line = line + String.valueOf(ABSUtil.getYearNumberOfWeek(stopDateFromStartRecord)).substring(2) +
                            ABSUtil.LeftPadAndTrim(String.valueOf(stopWeek), 2, '0');
            }
                                    
            // Currency code in 3 characters, then 2 when the amount to pay is negative and 1
            // otherwise, then six blanks.
            line = line + ABSUtil.rightPadAndTrim(ih.getCurrency().getCode(), 3, ' ') + 
                            (ih.getPayThisAmount() < 0 ? "2" : "1") + blank6;
            
            // The record is written only once it is complete, so an error while building it leaves
            // no partial record in the file.
            buf.write(line); 
            buf.newLine(); 
            buf.flush();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }
    
    /**
     * Maps the line type to its 2-letter code and turns washing lines with codes in the 6000 to
     * 6999 range into CO.
     */
    private String getCorrectTransactionType(InvoiceLine il) {
        String transactionType =  getTransactionType(il.getInvoiceLineType().getID());
        //washing lines with codes 6000-6999 are surcharges marked as corrections
        String transactionTypeWash = getTransactionType(2L);
        // Type 26 also maps to WA, so it is affected too. The comparison is lexicographic: 6500
        // qualifies and 7000 does not, and so does a shorter code such as 65.
        if (transactionType.equals(transactionTypeWash) && il.getCode().compareTo("6000") >= 0 && il.getCode().compareTo("6999") <= 0) {
            transactionType = "CO";
        }
        return transactionType;
    }
    
    /**
     * Writes a 0021 line record: code, price, discount, description, transaction type, and one
     * 8-digit slot per cost-center value.
     */
    private void exportInvoicesLineA(BufferedWriter buf, InvoiceHeader ih, InvoiceLine il) throws ServerArchipelException {
        String line = "";
        String blank6 = "      ";
        String blank4 = "    ";
        
        try {
            line = "0021" + ABSUtil.LeftPadAndTrim(ih.getInvoiceBusinessUnit().getCode(), 4, '0') + 
                        ABSUtil.LeftPadAndTrim(String.valueOf(ih.getInvoiceNumber()), 10, '0');
            // Type 12 lines write 9034 plus the adjustment reason code padded to 2, blank when
            // there is none; other lines write their own code padded to 6.
            if (il.getInvoiceLineType().getID() == 12L) {
                //prepaid charges
                line  = line + PREP_CHARGE_LST_CODE + ABSUtil.rightPad((il.getAdjustmentReason() != null ?
                                                                il.getAdjustmentReason().getCode() : ""), 2, ' ');
                
            } else {
                //normal case
                line = line + ABSUtil.rightPadAndTrim(il.getCode(), 6, ' ');
            }
            // Price and discount are rounded to whole numbers by truncateDouble, without scaling,
            // and zero-padded to 9 and 5. The description takes 3 characters and six zeros follow.
            line = line + ABSUtil.LeftPadAndTrim(truncateDouble(il.getPrice()), 9, '0') + 
                            ABSUtil.LeftPadAndTrim(truncateDouble(il.getDiscountPercentage()), 5, '0') +
                                ABSUtil.LeftPadAndTrim(il.getDescription(), 3, '0') +  ABSUtil.LeftPadAndTrim("0", 6, '0');
            line = line + this.getCorrectTransactionType(il);
            
            // The values are read as Double, one per position.
            ArrayList costCentersInvoiceLines = il.getAllCostCenterInvoiceLines(); 
            Iterator it = costCentersInvoiceLines.iterator();
            
            double pcs = 0;
            int weekNo = -1;
            
            // The first value is read but never written; its slot is always eight zeros.
            if (it.hasNext()) {
                pcs = (Double)it.next();
                
                line = line + ABSUtil.LeftPadAndTrim("0", 8, '0');
                weekNo++;
            }

            StringBuilder lineSB = new StringBuilder();
            // weekNo counts positions, and the first value was position 0. For frequency 20,
            // positions 3 and 4 are written as zeros. The values 5,6,7,8,9,10 give 00000000,
            // 00000006, 00000007, 00000000, 00000000, 00000010.
            while (it.hasNext()) {
                weekNo++;
                pcs = (Double)it.next();
                
                if (ih.getInvoiceFrequency().getID() == 20L  && (weekNo == 3 || weekNo == 4)) {
                    lineSB.append(ABSUtil.LeftPadAndTrim("0", 8, '0'));
                }  else {
                    lineSB.append(ABSUtil.LeftPadAndTrim(truncateDouble(pcs), 8, '0'));
                }
            }
            line = line + lineSB.toString();
            // A single trailing blank ends the record.
            line = line +  ' ';
            
            buf.write(line); 
            buf.newLine();
            buf.flush();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }
    
    /**
     * Writes a 0022 line record with start and stop year-weeks, billed quantity, week count,
     * price, transaction type and a delivery scheme code cut to at most 2 characters.
     */
    private void exportInvoicesLineB1(BufferedWriter buf, InvoiceHeader ih, InvoiceLine il) throws ServerArchipelException {
        String line = "";
        String blank6 = "      ";
        String blank4 = "    ";
        
        try {
            line = "0022" + ABSUtil.LeftPadAndTrim(ih.getInvoiceBusinessUnit().getCode(), 4, '0') + 
                        ABSUtil.LeftPadAndTrim(String.valueOf(ih.getInvoiceNumber()), 10, '0');
            if (il.getInvoiceLineType().getID() == 12L) {
                //prepaid charges
                line = line + PREP_CHARGE_LST_CODE + ABSUtil.rightPad((il.getAdjustmentReason() != null ?
                                                                il.getAdjustmentReason().getCode() : ""), 2, ' ');

            } else {
                //normal case
                line = line + ABSUtil.rightPadAndTrim(il.getCode(), 6, ' ');
            }

            // A 10-digit zero field follows the code.
            line = line + ABSUtil.LeftPadAndTrim("0", 10, '0');
            
            // getService and getTaxType are read here as year-week numbers; substring(2) drops
            // their first two characters, so YYYYWW becomes YYWW, padded to 6 with blanks.
            String startYearWeek =  String.valueOf(il.getService()).substring(2);
            line = line + ABSUtil.rightPadAndTrim(startYearWeek, 6, ' ');
            
            String stopYearWeek = String.valueOf(il.getTaxType()).substring(2);
            line = line + ABSUtil.rightPadAndTrim(stopYearWeek, 6, ' ');
            
            // Quantity in hundredths: 3.5 gives 00000350. A zero or negative quantity gets a minus
            // sign and 7 digits, so -2 gives -0000200 and 0 gives -0000000.
            if (il.getBilledQty() > 0) {
                line = line + ABSUtil.LeftPadAndTrim((truncateDouble(il.getBilledQty() * 100)), 8, '0');                    
            } else {
                line = line + "-" + ABSUtil.LeftPadAndTrim(truncateDouble(il.getBilledQty() * -1 * 100), 7, '0');                    
            }            
            
            // The first two and last two digits of each shortened value become year and week for
            // the week count. Integer.parseInt throws NumberFormatException on non-digits; this
            // method catches only IOException, so that exception leaves exportInvoices.
            int minYear =  Integer.parseInt(ABSUtil.getFirstNDigits(startYearWeek,  2));
            int minWeek = Integer.parseInt(ABSUtil.getLastNDigits(startYearWeek,  2));
            int maxYear =  Integer.parseInt(ABSUtil.getFirstNDigits(stopYearWeek,  2));
            int maxWeek = Integer.parseInt(ABSUtil.getLastNDigits(stopYearWeek,  2));
            
            int noWeeksInBetween = ABSUtil.getNoWeeksInBetween(minYear, minWeek, maxYear, maxWeek);            
            
            // Only line type 1 writes the week count in 4 digits; every other type writes 0000.
            line = line + ((il.getInvoiceLineType().getID() == 1L) ? ABSUtil.LeftPadAndTrim(String.valueOf(noWeeksInBetween), 4, '0') : "0000");
            line = line + ABSUtil.LeftPadAndTrim((truncateDouble(il.getPrice())), 9, '0');
            line = line + ABSUtil.LeftPadAndTrim(truncateDouble(il.getDiscountPercentage()), 5, '0') +
                                ABSUtil.LeftPadAndTrim(il.getDescription(), 3, '0') + ABSUtil.LeftPadAndTrim("0", 6, '0');            
            //SC => activity type
            line = line + this.getCorrectTransactionType(il);
            //service type
            line = line + " ";
            //delivery scheme information
            String delCode = "";
            // Leading zeros are stripped and at most two characters kept. The second character is
            // kept only when it is a digit other than 0: 0012 gives 12, 0010 gives 1, 00A5 gives
            // A5, 3B gives 3, and 000 gives blanks.
            if (il instanceof InvoiceLineProduct && ((InvoiceLineProduct)il).getDeliverySchemeCode() != null) {
                delCode = ((InvoiceLineProduct)il).getDeliverySchemeCode();
                while (!delCode.equals("") && delCode.startsWith("0")) {
                    delCode = delCode.substring(1, delCode.length());
                }
                if (delCode.length() >= 2) {
                    delCode = delCode.substring(0, 2);
                    if (Character.isDigit(delCode.charAt(1)) && !String.valueOf(delCode.charAt(1)).equals("0")) {
                        line = line + ABSUtil.rightPadAndTrim(delCode, 2, ' ');
                    } else {
                        line = line + ABSUtil.rightPadAndTrim(delCode.substring(0, 1), 2, ' ');
                    }
                } else {
                    line = line + ABSUtil.rightPadAndTrim(delCode, 2, ' ');
                }
            } else {
                line = line + ABSUtil.rightPadAndTrim(delCode, 2, ' ');
            }

            // A 30-character blank field ends the record.
            line = line + ABSUtil.LeftPadAndTrim("", 30, ' ');            
            buf.write(line); 
            buf.newLine();
            buf.flush();
        } catch (IOException ex) {
            ExceptionHandlerServer.handle(ex);
        }        
    }

    /**
     * Writes the 0022 layout used for frequency 105: header dates, quantity, adjustment quantity
     * and price, with a fixed zero discount and no delivery scheme.
     */
    private void exportInvoicesLineB2(BufferedWriter buf, InvoiceHeader ih, InvoiceLine il) throws ServerArchipelException {
        String line = "";
        String blank6 = "      ";
        String blank4 = "    ";
        
        try {
            // Unlike the other line writers, a missing business unit or line type is tolerated
            // here: the unit code becomes zeros and the line code path is taken.
            line = "0022" + ABSUtil.LeftPadAndTrim(ih.getInvoiceBusinessUnit() != null ? ih.getInvoiceBusinessUnit().getCode() : "", 4, '0') + 
                        ABSUtil.LeftPadAndTrim(String.valueOf(ih.getInvoiceNumber()), 10, '0');
            if (il.getInvoiceLineType() != null && il.getInvoiceLineType().getID() == 12L) {
                //prepaid charges
                line = line + PREP_CHARGE_LST_CODE + ABSUtil.rightPad((il.getAdjustmentReason() != null ? il.getAdjustmentReason().getCode() : ""), 2, ' ');
            } else {
                //normal case
                line = line + ABSUtil.rightPadAndTrim(il.getCode(), 6, ' ');
            }

            // Fields: ten zeros, header start and end dates as YYMMDD, the quantity signed as in
            // the other 0022 record, the adjustment quantity in 4 (-999 written as 0000), price 9,
            // discount 00000, description 3 and six zeros.
            line = line + ABSUtil.LeftPadAndTrim("0", 10, '0') + 
                            ABSUtil.getYYMMDD(ih.getStartDate()) + ABSUtil.getYYMMDD(ih.getEndDate()) +
                                ((il.getBilledQty() > 0) ? ABSUtil.LeftPadAndTrim((truncateDouble(il.getBilledQty() * 100)), 8, '0') : ("-" + ABSUtil.LeftPadAndTrim(truncateDouble(il.getBilledQty() * -1 * 100), 7, '0'))) +
                                    ((il.getAdjustmentBilledQty() == -999) ? "0000" : ABSUtil.LeftPadAndTrim((truncateDouble(il.getAdjustmentBilledQty())), 4, '0')) + 
                                        ABSUtil.LeftPadAndTrim((truncateDouble(il.getPrice())), 9, '0') + 
                                            ABSUtil.LeftPadAndTrim("0", 5, '0') +
                                                ABSUtil.LeftPadAndTrim(il.getDescription(), 3, '0') + ABSUtil.LeftPadAndTrim("0", 6, '0');            
            //SC => activity type
            line = line + this.getCorrectTransactionType(il) + " ";
            //service type
            line = line + ABSUtil.rightPadAndTrim("", 2, ' ') + ABSUtil.LeftPadAndTrim("", 30, ' ');            
            
            buf.write(line); 
            buf.newLine();
            buf.flush();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }        
    }
    
    /**
     * Writes one 0050 docket record for a department of the invoice's business unit.
     */
    private void exportInvoicesDockets(BufferedWriter buf, InvoiceHeader ih, Department dep) throws ServerArchipelException {
        String line = "";
        
        try {
            // Fields: 0050, business unit 4, invoice number 10, department number 3 (5 gives 005),
            // DN, six zeros, and the sort address padded on the right with zeros to 56.
            line = "0050" + ABSUtil.LeftPadAndTrim(ih.getInvoiceBusinessUnit().getCode(), 4, '0') + 
                        ABSUtil.LeftPadAndTrim(String.valueOf(ih.getInvoiceNumber()), 10, '0') + 
                            ABSUtil.LeftPadAndTrim(String.valueOf(dep.getNumber()), 3, '0') +
                                "DN" + ABSUtil.LeftPadAndTrim("000000", 6, '0')  +
                                    ABSUtil.rightPadAndTrim(dep.getSortAddress(), 56, '0');
            
            buf.write(line); 
            buf.newLine();
            buf.flush();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }
    
    private String getTransactionType(long invoiceLineTypeID) {
        // The long ID is narrowed to int for the switch. IDs 1 to 27 map to two-letter codes; 2
        // and 26 both give WA, and 15 and 17 both give MI.
        switch ((int)invoiceLineTypeID){
            case 1: 
                return "RE";  // delivery
            case 2: 
                return "WA"; // washing
            case 3: 
                return "SW"; // sorting
            case 4: 
                return "CW"; // cutting
            case 5: 
                return "SA"; // drying
            case 6: 
                return "RP"; // rolling
            case 7: 
                return "RC"; // finishing
            case 8: 
                return "AR"; // special action
            case 9: 
                return "LC"; // linen count / handling fee
            case 10: 
                return "CL"; // min delivery
            case 11: 
                return "IN"; // oil surcharge
            case 12: 
                return "MU"; // adjustment
            case 13: 
                return "FC"; // ice
            case 14: 
                return "CD"; // deposit
            case 15: 
                return "MI"; // prepaid charges
            case 16: 
                return "SC"; // delivery schemes
            case 17: 
                return "MI"; // clothes hangers 
            case 18: 
                return "TX"; // textile
            case 19: 
                return "ER"; // energy surcharge
            case 20: 
                return "LR"; // logistic reuse
            case 21: 
                return "LS"; // logistic supply
            case 22: 
                return "LE"; // logistic extra
            case 23: 
                return "ST"; // standard article
            case 24: 
                return "LO"; // logistic low sales
            case 25: 
                return "RV"; // customer request reverse invoice/additional invoice
            case 26: 
                return "WA"; // change products without supplement
            case 27: 
                return "LA"; // Laundry audit
        }
        
        // Any other ID, 0 included, yields two blanks, so the 2-character field keeps its width.
        return "  ";
    }
    
    /**
     * Rounds with ABSUtil.round to 0 decimals, then drops any fraction through intValue. Values
     * outside the int range saturate at Integer.MIN_VALUE or MAX_VALUE, as Java's double-to-int
     * conversion does.
     */
    private static String truncateDouble(double d) {
        d = ABSUtil.round(d, 0);
        return Integer.toString(Double.valueOf(d).intValue());
    }
    
    /**
     * Logs a heading, asks pdCustomer for the cluster customers whose cut-off date must change,
     * and hands them to pdCustomerActivities with the given date. The caller passes the invoice
     * date minus one day and the lookup adds one day back, so the lookup uses the invoice date and
     * the update the day before.
     */
    private void updateCustomerActivities (ProxyCallbackProgressListener proxyPL,  BufferedWriter buf, long clusterID, 
                                                                Date invoiceDate, ArrayList customersInvoiced, long currentBU_ID)throws ServerArchipelException {
        proxyPL.setMessage(" ");
        proxyPL.setMessage("Change cut-off date for the fallowing customers : ");
        proxyPL.setMessage(ABSUtil.LeftPadAndTrim("Customer_id", 20, ' ') + ABSUtil.LeftPadAndTrim("Customer number", 20, ' '));
        // customers of the cluster whose cut-off date has to change
        ArrayList customerIDs = pdCustomer.getCustomerInACluster(proxyPL, customersInvoiced, clusterID, ABSUtil.getDatePlusDays(invoiceDate, 1), currentBU_ID);
        // Nothing is updated when the lookup returns null or no customers.
        if (customerIDs != null && customerIDs.size() > 0) {
           pdCustomerActivities.updateCustomerActivities(customerIDs, invoiceDate, currentBU_ID);
        }
    }
    
    /**
     * Shows the line on the listener, then writes it with the platform line separator and flushes
     * at once; write errors are only logged.
     */
    public static void write(ProxyCallbackProgressListener proxyPL, BufferedWriter buf, String line) throws ServerArchipelException {
        try {
            proxyPL.setMessage(line);
            buf.write(line);
            buf.newLine(); 
            buf.flush();
        } catch (IOException io) {
            ExceptionHandlerServer.handleWithLogOnly(io, "");
        }
    }
    
}

/*
 * Builds one semicolon-separated text line per customer selected for route planning and appends
 * these lines to an export file in a folder named by a plant system setting. Progress is echoed to
 * a log file under the log folder and to an optional progress listener. The public doExport turns
 * a year and a week range into a date span; the private doExport opens the log and export streams
 * and hands them to exportCustomers. For each customer, exportCustomers loads the delivery point,
 * the newest active contract, route stops for days 1 to 7 and standard delivery lines for ten
 * legacy codes, and getExportLine renders them, using getQuantityForLegacyCode to sum planned
 * amounts over the span. Every field passes through formatString or formatNumber and then fmt,
 * which trims, so a field width mostly works as a maximum length. The constructor sets the static
 * res bundle that the static showMessage relies on, so an instance must be built before messages
 * are shown.
 */
package obvatia.bl.delivery;

import obvatia.bl.AmountPerDay;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Time;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Exports the route planning information of the customers into a text file.
 * */

@Scope(value = "prototype")
@Service
public class ExportRoutePlanningInfo implements MethodObject {
    
    /** localized messages */
    protected static ABSResourceBundle res;
    
    /**
     * CRLF ends every export line and every log entry; lone CR and LF are stripped from field
     * values by removeCrLF.
     */
    private static final String CRLF = "\r\n";
    private static final String CR = "\r";
    private static final String LF = "\n";
    private static final String SPACE = " ";
    private static final String DASH = "-";
    private static final char DASH_CH = '-';
    private static final String SEMICOLON = ";";
    private static final String TAB = "    ";
    
    /**
     * The constructor replaces this start value with the EXPORTPLANNERFILENAME setting, or "" if
     * reading it fails; the result is the whole export file name and also the start of the log
     * file name.
     */
    private String EXPORT_FILE_PREFIX = "Ext-ACCESS-Auftrag_";
    private static final String EXPORT_FILE_SUFIX = "";
    private static final String EXPORT_FILE_EXTENSION = ".txt";
    // Systemeinstellung mit dem Folder für die Exportdateien
    private static final String EXPORT_FOLDER = "EXPDIRROUTEPLANNER";
    
    private static final String LOG_FILE_PREFIX = "ExpToRoutePlanning_";
    private static final String LOG_FILE_SUFIX = "";
    private static final String LOG_FILE_EXTENSION = ".txt";
    private static final String LOG_SUB_FOLDER = "processes";
    /**
     * Route list instructions are cut into chunks of this many characters, and each chunk fills
     * one field.
     */
    private static final int ROUTELISTINSTR_LEN = 40;
    /**
     * This stamp goes into the log file name, so each run gets its own log file; two runs in the
     * same second share one, because the log writer appends to an existing file.
     */
    private SimpleDateFormat sdfLogAndExportFile; //date format for the log file name
    
    private static final boolean debug = false;

    /**
     * Chosen from the EXPORTCHARSET setting and used only to encode the export file, not the log.
     */
    private Charset asciiCharset;
    private String charsetName = "";
    /**
     * Captured at construction; supplies the plant for settings and the language for res, and is
     * passed to endProcess when the run ends.
     */
    private Session session;  
    
    /**
     * Data access objects queried in exportCustomers, once per customer for each kind of data.
     */
    private IPDCustomer pdCustomer ;
    private IPDContractsPerCustomer pdContractsPerCustomer;
    private IPDDeliveryPoint pdDeliveryPoint;
    private IPDRouteStop pdRouteStop;
    private IPDStandardDeliveryLine pdStandardDeliveryLine;
    
    
    /**
     * Static integer formatter for the summary counts: no fraction digits and no grouping, so 1234
     * prints as "1234" rather than with a separator.
     */
    private static NumberFormat nf0;
    /**
     * Valid-from date as ddMMyyyy.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Opening hours as HHmm, for example a start at half past seven gives "0730".
     */
    private SimpleDateFormat timeFormat;
    
    /**
     * Reads the charset and file name settings for the current plant, sets up the formatters and
     * loads res; a settings failure is reported and replaced by a default rather than stopping
     * construction.
     */
    public ExportRoutePlanningInfo() throws ServerArchipelException {
        this.session = AppServer.getCurrentSession(); 
        // res is static, so each new instance replaces the bundle for all instances with the
        // language of its own session.
        res = ABSResourceBundle.getBundle("ExportRoutePlanningInfo_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
        int chset = 0;
        try{
            // If this setting cannot be read, the code falls back to 0 and the problem is only
            // logged.
            chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
        }catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "EXPORTCHARSET");
            // Charset
            chset = 0;
        }
        EXPORT_FILE_PREFIX = "";
        try{
            // On failure this error goes through ExceptionHandlerServer.handle rather than the
            // log-only variant, and the file name becomes empty.
            EXPORT_FILE_PREFIX = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTPLANNERFILENAME");
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex, res.getString("msgErrSystemSetting") + " " + "EXPORTPLANNERFILENAME");
            EXPORT_FILE_PREFIX = "";
        }       
        
        this.charsetName = ABSUtil.getCharsetForSystemSetting(chset);
        // Charset.forName throws for an unknown or unsupported name, which makes construction
        // fail.
        this.asciiCharset = Charset.forName(charsetName);        
        
        this.dateFormat = new SimpleDateFormat("ddMMyyyy");
        this.timeFormat = new SimpleDateFormat("HHmm");
        this.sdfLogAndExportFile = new SimpleDateFormat("ddMMyyyyHHmmss");        
        // nf0 is static, so every construction configures the same shared formatter again.
        nf0 = NumberFormat.getInstance();
        nf0.setMinimumFractionDigits(0);
        nf0.setMaximumFractionDigits(0);
        nf0.setParseIntegerOnly(true);
        nf0.setGroupingUsed(false);
        
    }
    /**
     * Converts weeks to dates with the default Calendar's first day of the week. For example,
     * minWeek 10 and maxWeek 12 give minDate = first day of week 10 and maxDate = first day of
     * week 12 plus 6 days, so three full weeks are covered.
     */
    public void doExport(CallbackObject pl, int year, int minWeek, int maxWeek) throws ServerArchipelException {
        Date minDate = ABSUtil.getDateFromYearWeekDay(year, minWeek, Calendar.getInstance().getFirstDayOfWeek());
        Date maxDate = ABSUtil.getDatePlusDays(ABSUtil.getDateFromYearWeekDay(year, maxWeek, Calendar.getInstance().getFirstDayOfWeek()), 6);
        this.doExport(pl, minDate, maxDate);        
    }

    /**
     * Order: start progress, open the log, check the export folder setting, create the export
     * file, write all customers, then close the streams and end progress in finally, which also
     * runs on the early return.
     */
    private void doExport(CallbackObject pl, Date minDate, Date maxDate) throws ServerArchipelException{        
        ProxyCallbackProgressListener proxyPL = null;
        FileWriter logProcessing = null;
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        File directory = null;
        String printFileName = "";
        File file = null;
      
        try {
            if (pl != null) {
                proxyPL = new ProxyCallbackProgressListener(pl);
                proxyPL.startProcess();
            }

            String timeMask = sdfLogAndExportFile.format(Calendar.getInstance().getTime());
            // With a file name setting of "ROUTES" the log is named "ROUTES" + the stamp + ".txt".
            String logFileName = EXPORT_FILE_PREFIX + timeMask + EXPORT_FILE_EXTENSION;
            
                // The processes subfolder of the log folder is created if needed before the log
                // file is opened in it.
                String folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + LOG_SUB_FOLDER;
                HelperTools.makeFolder(folder);
                
                File logF = new File(folder, logFileName);
                // The second argument appends when the file already exists instead of overwriting
                // it.
                logProcessing = new FileEncodingWriter(logF, logF.exists());
            
                String dirPath =""; 
                try{
                    dirPath = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), EXPORT_FOLDER);        
                }catch(Exception ex){
                    ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + EXPORT_FOLDER);  
                    dirPath = null;
                }
                // A missing or blank export folder ends the run with an error message but without
                // an exception; the caller sees no failure beyond the message.
                if (dirPath == null || dirPath.trim().equals("")) {
                    showMessage(proxyPL, logProcessing, res.getString("msgExpDir") + " " + EXPORT_FOLDER + " " + 
                            res.getString("msgNoDirectory"), true);
                    closeLog(logProcessing);
                    return;
                }
                // create directory for output file if it does not exist
                HelperTools.makeFolder(dirPath);
                // The export file name is the setting value with no timestamp, so every run writes
                // to the same file.
                printFileName = EXPORT_FILE_PREFIX;
                directory = new File(dirPath);

            // printFileName is null only if the setting returned null; this case is logged and
            // then raised as a ServerArchipelException.
            if(printFileName == null) {
                showMessage(proxyPL, logProcessing, res.getString("msgErrSystemSetting") + " " + "EXPORTPLANNERFILENAME", true);
                closeLog(logProcessing);
                throw new ServerArchipelException(res.getString("msgErrSystemSetting") + " " + "EXPORTPLANNERFILENAME");
            }
            file = new File(directory, printFileName);

            try {
                // createNewFile does nothing if the file exists; an IOException here is reported
                // and rethrown into the outer catch.
                file.createNewFile();
            } catch (IOException ioe) {
                showMessage(proxyPL, logProcessing, res.getString("msgExpDir") + " " + EXPORT_FOLDER + " " +
                        res.getString("msgDirectoryInvalid"));
                closeLog(logProcessing);
                throw(ioe);
            }

            // ohne true wird die alte Datei gelöscht!
            fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
            
            // After createNewFile the file exists, so the stream opened above appends new lines to
            // the previous content rather than replacing it; this writer encodes them in the
            // charset from the settings.
            osw = new OutputStreamWriter(fos, asciiCharset);
                        
            // A ServerArchipelException from the export is not caught here and propagates after
            // finally has closed everything.
            exportCustomers(proxyPL, logProcessing, osw, minDate, maxDate);
            
        } catch (IOException ex) {
            // I/O problems are handled centrally and their message goes to the log and to the
            // listener as an error.
            ExceptionHandlerServer.handle(ex);
            showMessage(proxyPL, logProcessing, ex.getMessage(), true);
        } finally {

            //close file-stream
            try {
                // The writer is closed before the underlying stream so that its buffered text is
                // flushed first.
                if (osw != null) {
                    osw.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex,"");
            }
            
            // Closed in its own try so that a failure while closing the export streams still lets
            // the log be closed.
            try {
                if (logProcessing != null) {
                    logProcessing.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex,"");
            }
            // Runs whenever a listener was wrapped, including after the early return and after
            // errors.
            if (proxyPL != null) proxyPL.endProcess(this.session);
        }
    }
    
    /**
     * Writes the log header, then one line per customer that has a delivery point, then the
     * exported and error counts.
     */
    private void exportCustomers(ProxyCallbackProgressListener proxyPL, FileWriter log, OutputStreamWriter osw, Date minDate, Date maxDate) throws ServerArchipelException, IOException {          
        showMessage(proxyPL, log, res.getString("logExportName"));
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String hlp = sdf.format(Calendar.getInstance().getTime());
        showMessage(proxyPL, log, res.getString("logExportDateTime") + " " + hlp);
        showMessage(proxyPL, log, "");

        // The year is the week-based year of minDate, and the week numbers come from both ends of
        // the span.
        showMessage(proxyPL, log, res.getString("logYear") + " " + ABSUtil.getYearNumberOfWeek(minDate));
        showMessage(proxyPL, log, res.getString("logFromWeek") + " " + ABSUtil.getWeekNumber(minDate) +
                " " + res.getString("logToWeek") + " " + ABSUtil.getWeekNumber(maxDate));
        showMessage(proxyPL, log, "");

        // Ten legacy codes "1" to "10"; the line query returns an array aligned with them, and
        // getExportLine writes three fields per code.
        int noOfCodes = 10;
        String[] legacyCodes = new String[noOfCodes];
        for (int i =1; i <= noOfCodes; i++) {
            legacyCodes[i-1] = i + "";
        }
        
                
        // The company short name is compared case-insensitively; isMer affects both the customer
        // and the line query, isSte only the line query.
        boolean isMer = CustomerCode.MER.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
        boolean isSte = CustomerCode.STE.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());

        int totalExported = 0;
        int totalErrors = 0;
        //get customers
        ArrayList customers = pdCustomer.getCustomersForRoutePlanningExport(isMer);

        ArrayList[] sdLinesPerLegacyCode = null;
        
        // With no customers only a message is logged and no summary counts are written.
        if (customers != null && customers.size() > 0) {
            Customer cust = null;
            ContractsPerCustomer contractsPerCustomer = null;
            DeliveryPoint delPoint = null;
            RouteStop[] routeStops = new RouteStop[7];
            String msg = null;
            boolean ok = false;
            String line = "";
            Iterator it = customers.iterator();

            while (it.hasNext()) {
                cust = (Customer)it.next();
                // The customer is logged before any lookup, so the log shows which customer was
                // being processed.
                msg = res.getString("msgCustomer") + " " + cust.getNumber() + " " + cust.getName();
                showMessage(proxyPL, log, msg);
                
                //get delivery-point for cust
                delPoint = pdDeliveryPoint.getDeliveryPointForRoutePlanningInfoExport(cust.getID());
                // Customers without a delivery point are skipped and counted neither as exported
                // nor as errors.
                if (delPoint == null) {
                    msg = res.getString("msgNoDelPointFound");
                    continue;
                }
                //get contract for cust
                contractsPerCustomer = pdContractsPerCustomer.getYoungestAndActiveContract(cust.getID(), maxDate);
                //get route stops for cust, one per day
                routeStops = new RouteStop[7];
                // Index i-1 holds the stop for day i, for days 1 to 7; days without a stop stay
                // null.
                for (int i = 1; i <= 7; i++) {
                    routeStops[i-1] = pdRouteStop.getRouteStopForRouteInfoExport(cust.getID(), i);
                }
                
                // One list of standard delivery lines per legacy code, in the same order as
                // legacyCodes.
                sdLinesPerLegacyCode = pdStandardDeliveryLine.getLinesForRouteInfoExport(cust.getID(), minDate, maxDate, isMer, isSte, legacyCodes);
                
                msg = null;
                line = getExportLine(proxyPL, log, cust, delPoint, routeStops, contractsPerCustomer, 
                                legacyCodes, sdLinesPerLegacyCode, minDate, maxDate);
                ok = true;
                
                if (ok) {
                    // Each line is flushed right after it is written, so lines already written
                    // stay in the file if a later customer fails.
                    osw.write(line);
                    osw.flush();
                    totalExported++;
                } else {
                    totalErrors++;
                    showMessage(proxyPL, log, msg, true);
                }
                
                // References are cleared so nothing from one customer carries over to the next.
                sdLinesPerLegacyCode = null;
                routeStops = null;
                contractsPerCustomer = null;
                delPoint = null;
            }
            showMessage(proxyPL, log, " ");
            // Counts are formatted with nf0, without grouping separators.
            hlp = res.getString("logExportedLines") + " " + nf0.format(totalExported);
            showMessage(proxyPL, log, hlp);
            hlp = res.getString("logNotExportedLines") + " " + nf0.format(totalErrors);
            showMessage(proxyPL, log, hlp);
        } else {
            showMessage(proxyPL, log, res.getString("msgNoCustomersFound"));
        }
        showMessage(proxyPL, log, " ");
    }
    
    /**
     * Renders one customer as a CRLF-terminated record of semicolon-separated fields, in the fixed
     * order the receiving planner expects; each value is truncated to its width and passed through
     * fmt.
     */
    private String getExportLine(ProxyCallbackProgressListener proxyPL, FileWriter log, Customer cust, DeliveryPoint delPoint, RouteStop[] rs, 
                                 ContractsPerCustomer contractsPerCustomer, String[] legacyCodes, 
                                 ArrayList[] sdLinesPerLegacyCode, Date minDate, Date maxDate) {
        
        String sbuf = "";
        String hlp = "";
        RouteStop rStop = null;        
        
        //ersten vorhandenen RouteStop der Woche verwenden
        for (int i = 0; i < rs.length; i++) {
            // The first stop in day order, from day 1 to day 7, provides the stop type and
            // instructions for the whole line.
            if (rStop == null && rs[i] != null) {
                rStop = rs[i];
            }
        }

        // Only a stop type of 2 is passed on; any other type, or no stop at all, gives 1.
        int stopType = 1;
        if (rStop != null && rStop.getStopType() == 2) {
            stopType = 2;
        }
        
        String rListInstructions = null;
        if (rStop != null && rStop.getRoutListInstructions() != null) {
            // Line breaks are removed before splitting so that chunk boundaries fall on visible
            // characters.
            rListInstructions = removeCrLF(rStop.getRoutListInstructions());
        }

        //Kundennummer
        sbuf += fmt(formatNumber(cust.getNumber(), 30)) + SEMICOLON;
        //Auftragsnummer
        sbuf += fmt(formatString((contractsPerCustomer == null ? "" : contractsPerCustomer.getPurchaseOrder()), 20)) + SEMICOLON;
        // Name, fixed stop type, order type and priority fields follow the customer and order
        // numbers.
        sbuf += fmt(formatString(cust.getName(), 30)) + SEMICOLON;
        sbuf += fmt(formatNumber(stopType, 1)) + SEMICOLON;      //Haltestellenart
        sbuf += fmt("0") + SEMICOLON;                            //Auftragstyp
        sbuf += fmt("1") + SEMICOLON;                            //Vorrang
        // Valid-from is the customer's activation date as ddMMyyyy.
        sbuf += fmt(dateFormat.format(cust.getDateActive())) + SEMICOLON;     //gültig von Datum

        //Routenliste Anweisungen in Teile zu je ROUTELISTINSTR_LEN Zeichen aufteilen
        String[] routeListInstructions = new String[5];
        
        // Splits into at most five chunks. For example, 95 characters give chunks of 40, 40 and
        // 15, and the rest stay null; setting i to 5 ends the loop once the text is used up.
        if (rListInstructions != null) {
            hlp = rListInstructions;
            for (int i = 0; i < 5; i++) {
                if (hlp == null || hlp.length() <= 0) {
                    i = 5;
                } else if (hlp.length() <= ROUTELISTINSTR_LEN) {
                    routeListInstructions[i] = hlp;
                    hlp = "";
                } else {
                    routeListInstructions[i] = hlp.substring(0, ROUTELISTINSTR_LEN);
                    hlp = hlp.substring(ROUTELISTINSTR_LEN, hlp.length());
                }
            }
        }
        // !!! Vor den Verwendungen muss geprüft werden ob das Array rigtig gefüllt wurde !!!
        for (int i = 0; i < 5; i++) {
            // Pads each chunk to 40 characters, but fmt trims again later, so trailing spaces
            // vanish and blank chunks become empty fields.
            if (routeListInstructions[i] == null) {
                routeListInstructions[i] = formatString("", ROUTELISTINSTR_LEN);
            } else if (routeListInstructions[i].length() < ROUTELISTINSTR_LEN) {
                routeListInstructions[i] = routeListInstructions[i] +
                        formatString("", ROUTELISTINSTR_LEN - routeListInstructions[i].length());
            }
        }
        
        //Routenliste Anweisungen 1 für Zeile 1 verwenden
        sbuf += fmt(routeListInstructions[0]) + SEMICOLON;
        // The instruction fields use chunks 0, 0, 1, 2 and 3 in this order.
        sbuf += fmt(routeListInstructions[0]) + SEMICOLON;                  //Routenliste Anweisungen eme 1
        sbuf += fmt(routeListInstructions[1]) + SEMICOLON;                  //Routenliste Anweisungen eme 2
        sbuf += fmt(routeListInstructions[2]) + SEMICOLON;                  //Routenliste Anweisungen eme 3
        sbuf += fmt(routeListInstructions[3]) + SEMICOLON;                  //Routenliste Anweisungen eme 4
        sbuf += fmt("STR") + SEMICOLON;                                     //Abschnitt
        // The section description comes from the delivery point's sort address, cut to 30
        // characters.
        sbuf += fmt(formatString(delPoint.getSortAddress(), 30)) + SEMICOLON;//Abschnitt Beschreibung
        sbuf += fmt("1") + SEMICOLON;                                       //Kunden ankommen Zeit
        // For each day from 1 (here) to 7 only slot 1 carries real opening hours; slots 2 to 6 are
        // fixed "0000". Days without an entry give an empty field.
        sbuf += fmt(getOpenningHoursStr(delPoint, 1, true)) + SEMICOLON;    //Begin1Mo
        sbuf += fmt(getOpenningHoursStr(delPoint, 1, false)) + SEMICOLON;   //Ende1Mo
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin2Mo
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende2Mo
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin3Mo
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende3Mo
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin4Mo
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende4Mo
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin5Mo
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende5Mo
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin6Mo
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende6Mo
        //===
        sbuf += fmt(getOpenningHoursStr(delPoint, 2, true)) + SEMICOLON;    //Begin1Die
        sbuf += fmt(getOpenningHoursStr(delPoint, 2, false)) + SEMICOLON;   //Ende1Die
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin2Die
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende2Die
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin3Die
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende3Die
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin4Die
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende4Die
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin5Die
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende5Die
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin6Die
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende6Die
        //===
        sbuf += fmt(getOpenningHoursStr(delPoint, 3, true)) + SEMICOLON;    //Begin1Mit
        sbuf += fmt(getOpenningHoursStr(delPoint, 3, false)) + SEMICOLON;   //Ende1Mit
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin2Mit
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende2Mit
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin3Mit
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende3Mit
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin4Mit
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende4Mit
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin5Mit
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende5Mit
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin6Mit
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende6Mit
        //===
        sbuf += fmt(getOpenningHoursStr(delPoint, 4, true)) + SEMICOLON;    //Begin1Don
        sbuf += fmt(getOpenningHoursStr(delPoint, 4, false)) + SEMICOLON;   //Ende1Don
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin2Don
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende2Don
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin3Don
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende3Don
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin4Don
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende4Don
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin5Don
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende5Don
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin6Don
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende6Don
        //===
        sbuf += fmt(getOpenningHoursStr(delPoint, 5, true)) + SEMICOLON;    //Begin1Fre
        sbuf += fmt(getOpenningHoursStr(delPoint, 5, false)) + SEMICOLON;   //Ende1Fre
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin2Fre
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende2Fre
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin3Fre
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende3Fre
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin4Fre
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende4Fre
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin5Fre
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende5Fre
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin6Fre
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende6Fre
        //===
        sbuf += fmt(getOpenningHoursStr(delPoint, 6, true)) + SEMICOLON;    //Begin1Sam
        sbuf += fmt(getOpenningHoursStr(delPoint, 6, false)) + SEMICOLON;   //Ende1Sam
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin2Sam
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende2Sam
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin3Sam
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende3Sam
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin4Sam
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende4Sam
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin5Sam
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende5Sam
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin6Sam
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende6Sam
        //===
        sbuf += fmt(getOpenningHoursStr(delPoint, 7, true)) + SEMICOLON;    //Begin1Son
        sbuf += fmt(getOpenningHoursStr(delPoint, 7, false)) + SEMICOLON;   //Ende1Son
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin2Son
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende2Son
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin3Son
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende3Son
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin4Son
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende4Son
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin5Son
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende5Son
        sbuf += fmt("0000") + SEMICOLON;                                    //Begin6Son
        sbuf += fmt("0000") + SEMICOLON;                                    //Ende6Son
        //===
        sbuf += fmt("1") + SEMICOLON;                                       //Stop-Einrichtungsgr.Mo
        sbuf += fmt("1") + SEMICOLON;                                       //Stop-Entladegeräte Mo
        sbuf += fmt("1") + SEMICOLON;                                       //Stop-Einrichtungsgr.Die
        sbuf += fmt("1") + SEMICOLON;                                       //Stop-Entladegeräte Die
        sbuf += fmt("1") + SEMICOLON;                                       //Stop-Einrichtungsgr.Mit
        sbuf += fmt("0") + SEMICOLON;                                       //Stop-Entladegeräte Mit
        sbuf += fmt("0") + SEMICOLON;                                       //Stop-Einrichtungsgr.Don
        sbuf += fmt("1") + SEMICOLON;                                       //Stop-Entladegeräte Don
        sbuf += fmt(formatString(cust.getName(), 30)) + SEMICOLON;          //phys. Kundenname Up
        sbuf += fmt(formatString(cust.getName(), 30)) + SEMICOLON;          //phys. Kundenname Fr
        sbuf += fmt(formatString("D", 3)) + SEMICOLON;                      //Country
        // Address fields come from the delivery point's delivery address; the country is always
        // "D", and the state and house number are left empty.
        sbuf += fmt(formatString(delPoint.getDeliveryAddress().getZipCode(), 10)) + SEMICOLON;//PLZ zu Kunde
        sbuf += fmt(formatString(delPoint.getDeliveryAddress().getCity(), 35)) + SEMICOLON;   //Ort

        sbuf += fmt(formatString("", 35)) + SEMICOLON;                      //Bundesland
        sbuf += fmt(formatString(delPoint.getDeliveryAddress().getStreet(), 35)) + SEMICOLON;//Straße
        sbuf += fmt(formatString("", 8)) + SEMICOLON;                       //Hausnummer
        // formatNumber(6, 2) gives " 6", which fmt trims to "6".
        sbuf += fmt(formatNumber(6, 2)) + SEMICOLON;                        //Standardausrüstung
        sbuf += fmt(routeListInstructions[0]) + SEMICOLON;                 //Anweisungen zum Kundenstopp
        // Non-numeric or out-of-range segment codes are written as 0, see getCodeAsNumber.
        sbuf += fmt(formatNumber(getCodeAsNumber(cust.getMarketSegment().getCode()), 2)) + SEMICOLON; //Marktsegmentnummer
        sbuf += fmt("1") + SEMICOLON;                                       //KundeActive
        sbuf += fmt(formatNumber(0, 2)) + SEMICOLON;                        //KundePrio
        sbuf += fmt(formatNumber(0, 2)) + SEMICOLON;                        //Hierarchiestufe
        sbuf += fmt(formatNumber(0, 4)) + SEMICOLON;                        //Hierarchiecode
        sbuf += fmt("0") + SEMICOLON;                                       //Perfektes Kundenkühlgerät
        sbuf += fmt("1") + SEMICOLON;                                       //mobile Erfassung zulassen
        // Width 5, but getCodeAsNumber already limits the value to 0 to 99.
        sbuf += fmt(formatNumber(getCodeAsNumber(cust.getSalesArea().getCode()), 5)) + SEMICOLON; //Verkaufsgebiet ID
        // Width 1 keeps only the leading digit, so 10 would be written as "1", and a negative
        // value gives an empty field.
        sbuf += fmt(formatNumber(cust.getChargeRepairs(), 1)) + SEMICOLON;   //Reparaturentscheidungen
        sbuf += fmt(formatNumber(1, 2)) + SEMICOLON;           //max. Kundenvertragstage
        sbuf += fmt("1") + SEMICOLON;                                       //Aufträge automatisch erzeugen
        // Week-from is the week number of the activation date.
        sbuf += fmt(formatNumber(ABSUtil.getWeekNumber(cust.getDateActive()), 2)) + SEMICOLON;      // Woche von

        // An inactivity date that is null or equal to the ABS maximum date counts as open-ended
        // and gives an empty week-to field.
        if (cust.getDateInactive() != null && ABSUtil.compareSQLDates(cust.getDateInactive(), ABSUtil.getABSMaxDate()) != 0) {
            sbuf += fmt(formatNumber(ABSUtil.getWeekNumber(cust.getDateInactive()), 2)) + SEMICOLON;      // Woche bis
        } else {
            sbuf += fmt(formatString("", 2)) + SEMICOLON;      // Woche bis
        }
        
        sbuf += fmt("1") + SEMICOLON;                                       //Stoppausrüstung Mo
        sbuf += fmt("1") + SEMICOLON;                                       //Stoppausrüstung Die
        sbuf += fmt("1") + SEMICOLON;                                       //Stoppausrüstung Mit
        sbuf += fmt("1") + SEMICOLON;                                       //Stoppausrüstung Don
        sbuf += fmt("1") + SEMICOLON;                                       //Stoppausrüstung Fre
        sbuf += fmt("1") + SEMICOLON;                                       //Stoppausrüstung Sam
        sbuf += fmt("1") + SEMICOLON;                                       //Stoppausrüstung Son
        sbuf += fmt("1") + SEMICOLON;                                       //Reparatur-Counter
        sbuf += fmt("1") + SEMICOLON;                                       //Servicekommunikations-ID
        sbuf += fmt("1") + SEMICOLON;                                       //Bearbeitungsoption Mo
        sbuf += fmt("1") + SEMICOLON;                                       //Bearbeitungsoption Die
        sbuf += fmt("1") + SEMICOLON;                                       //Bearbeitungsoption Mit
        sbuf += fmt("1") + SEMICOLON;                                       //Bearbeitungsoption Don
        Long n = null;
        // The remaining fields are appended through a StringBuilder.
        StringBuilder sb = new StringBuilder(sbuf);
        // Route numbers for days 1 to 7, up to 20 characters each, empty where the day has no
        // stop.
        for(int dayNr=1; dayNr<=7; dayNr++) {
            n = getNumberFromRouteStop(rs, dayNr, true);
            if (n != null) {
                sb.append(fmt(formatString(n.longValue() + "", 20))).append(SEMICOLON); //Route Mo..So
            } else {
                sb.append(fmt(formatString("", 20))).append(SEMICOLON); //Route Mo..So
            }
        }
        // Stop numbers for days 1 to 7, up to 4 digits, empty where the day has no stop.
        for(int dayNr=1; dayNr<=7; dayNr++) { 
            n = getNumberFromRouteStop(rs, dayNr, false);
            if (n != null) {
                sb.append(fmt(formatNumber(n.longValue(), 4))).append(SEMICOLON); //Stop Mo..So
            } else {
                sb.append(fmt(formatString("", 4))).append(SEMICOLON); //Stop Mo..So
            }
        }
        
        long nr = 0;
        
        // sdLinesPerLegacyCode must have at least as many entries as legacyCodes, or indexing
        // fails.
        for(int i=0; i < legacyCodes.length; i++) {
            // formatNumber keeps the leftmost digits, so a quantity of 12345 is written as "1234".
            nr = getQuantityForLegacyCode(proxyPL, log, minDate, maxDate, sdLinesPerLegacyCode[i]);
            sb.append(fmt(formatNumber(nr, 4))).append(SEMICOLON);      //Menge
            
            sb.append(fmt(formatNumber(0, 6))).append(SEMICOLON);               //Rechnungsfaktor
            
            sb.append(fmt(formatString("", 2))).append(SEMICOLON);             //Sortimentnummer
        }
        
        sbuf = sb.toString();
        
        sbuf += CRLF;
        
        return sbuf;
    }

    /**
     * Returns the start or end time for the given day number as HHmm, taken from the first
     * opening-hour entry whose day ID matches; without a match or time it returns four spaces,
     * which fmt turns into an empty field.
     */
    private String getOpenningHoursStr(DeliveryPoint d, int absDayNr, boolean returnStartTime) {
        DeliveryPointOpeningHour dh = null;
        if (d != null && d.getOpeningHours() != null && d.getOpeningHours().size() > 0) {
            boolean found = false;
            Iterator it = d.getOpeningHours().iterator();
            // When no entry matches, dh is reset so that blanks are returned.
            while (!found && it.hasNext()) {
                dh = (DeliveryPointOpeningHour) it.next();
                if (dh.getDay().getID() == absDayNr) {
                    found = true;
                }
            }
            // Without this reset dh would still hold the last entry checked even though its day
            // did not match.
            if (!found) {
                dh = null;
            }
        }
        String hlp = "";
        if (dh != null) {
            Time t = (returnStartTime ? dh.getStartTime() : dh.getEndTime());
            if (t != null) {
                hlp = this.timeFormat.format(t);
            }
        }
        return formatString(hlp, 4);
    }

    /**
     * Parses a code to a number from 0 to 99, otherwise 0: "07" gives 7, "150" gives 0, "A1" gives
     * 0, and null also gives 0 because parseLong throws NumberFormatException for it.
     */
    private long getCodeAsNumber(String code) {
        long nr = 0;
        try {
            nr = Long.parseLong(code);   
            if (nr > 99 || nr < 0) {
                nr = 0;
            }
        } catch (NumberFormatException n) {
            nr = 0;          
        }
        return nr;
    }

    /**
     * dayNumber is 1-based; returns the route number or the stop number of that day's stop, or
     * null when the array or the entry is missing.
     */
    private Long getNumberFromRouteStop(RouteStop[] routeStops, int dayNumber, boolean needRouteNumber) {
        Long nr = null;
        if (routeStops != null && routeStops.length >= dayNumber && routeStops[dayNumber - 1] != null) {
            if (needRouteNumber) {
                nr = (long)routeStops[dayNumber - 1].getRoute().getRouteNumber();                
            } else {
                nr = (long)routeStops[dayNumber - 1].getStopNumber();                                                
            }
        }
        return nr;
    }

    /**
     * Sums the planned amounts of all given lines over each day both of them cover. Example:
     * amounts Monday 5 and Friday 3, span weeks 10 to 11, scheme valid only in week 10, no stops:
     * week 10 adds 5 + 3, week 11 is skipped, giving 8.
     */
    private long getQuantityForLegacyCode(ProxyCallbackProgressListener proxyPL, FileWriter log, Date minDate, Date maxDate, ArrayList sdlLines) {

        long qty = 0;
        if (sdlLines != null && sdlLines.size() > 0) {

            Date date = null, maximumDate = null;
            StandardDeliveryLine sdl = null;
            int prevYear = -1, year = -1, prevWeek = -1, week = -1;
            int[] quantities = new int[7];
            AmountPerDay amountPerDay = null;
            Iterator q = null;
            boolean sdlActive = false, sdlWeekOk = false;
            Iterator it = sdlLines.iterator();

            while (it.hasNext()) {
                sdl = (StandardDeliveryLine) it.next();
                // The previous week is reset for each line so that its first day always triggers a
                // week check.
                prevYear = -1;
                year = -1;
                prevWeek = -1;
                week = -1;
                // A fresh array for each line; weekdays without an amount contribute 0.
                quantities = new int[7];
                if(sdl.getAllAmounts() != null) {
                    q = sdl.getAllAmounts().iterator();
                    while(q.hasNext()) {
                        amountPerDay = (AmountPerDay)q.next();
                        // getDayNumber is taken as 1 to 7; any other value falls outside the
                        // array.
                        quantities[amountPerDay.getDayNumber()-1] = amountPerDay.getAmount();
                    }
                }
                // The start is the later of minDate and the line's activation date.
                date = minDate;
                if (ABSUtil.compareSQLDates(minDate, sdl.getDateActive()) <= 0) {
                    date = sdl.getDateActive();
                }
                maximumDate = maxDate;
                // The end is the earlier of maxDate and the line's inactivity date.
                if (ABSUtil.compareSQLDates(sdl.getDateInactive(), maxDate) < 0) {
                    maximumDate = sdl.getDateInactive();
                }
                sdlWeekOk = false;
                // Walks day by day, both ends included.
                while (ABSUtil.compareSQLDates(date, maximumDate) <= 0) {
                    year = ABSUtil.getYearNumberOfWeek(date);
                    week = ABSUtil.getWeekNumber(date);
                    // Validity is worked out once per week, when year or week changes, and then
                    // applies to every day of that week.
                    if (prevYear != year || prevWeek != week) {
                        sdlWeekOk = true;
                        //check, ob Woche gültig ist
                        if (sdl.getDeliveryScheme() != null && 
                                !DeliverySchemeProcedures.isWeekDeliveryWeek(year, week, sdl.getDeliveryScheme().getFrequency(), sdl.getDeliveryScheme().getOffsetWeek())) {
                            sdlWeekOk = false;
                        }
                        //Saison check
                        if (sdlWeekOk && sdl.getSeason() != null && !sdl.getSeason().containsWeek(week)) {
                            sdlWeekOk = false;
                        }
                        // A week stop blocks the week number in any year, while the year-week stop
                        // below blocks it only in that year.
                        if (sdlWeekOk && sdl.hasWeekStop(week)) {
                            sdlWeekOk = false;
                        }
                        if (sdlWeekOk && sdl.hasYearWeekStop(year, week)) {
                            sdlWeekOk = false;
                        }
                        prevYear = year;
                        prevWeek = week;
                    }
                    if (sdlWeekOk) { 
                        if (!sdl.hasDateStop(date)) {
                            // getABSDayOfWeek is used as 1 to 7 to pick that day's amount; days
                            // with a date stop add nothing.
                            qty = qty + quantities[ABSUtil.getABSDayOfWeek(date) - 1];
                        }
                        date = ABSUtil.getDatePlusDays(date, 1);
                    } else {
                        //skip week 
                        while (year == prevYear && week == prevWeek) {
                            // Moves on to the first day of the next week; prevYear and prevWeek
                            // keep the old week, so the next pass checks the new one.
                            date = ABSUtil.getDatePlusDays(date, 1);
                            year = ABSUtil.getYearNumberOfWeek(date);
                            week = ABSUtil.getWeekNumber(date);                                                    
                        }
                    }
                }
            }
            return qty;
        } else {
            return qty;
        }        
    }

    private static String formatString(String str, int strLen, boolean rightAlign) {
        return formatString(str, strLen, rightAlign, ' ');
    }

    /**
     * Null becomes "", the text is cut to strLen, trimmed, then padded with filler. For example, "
     * ab" with length 3 becomes "  a", then "a", then "a" plus two fillers.
     */
    private static String formatString(String str, int strLen, boolean rightAlign, char filler) {
        String hlp = str;
        if (hlp == null) {
            hlp = "";
        }
        if (hlp.length() > strLen) {
            hlp = hlp.substring(0,strLen);
        }
        if (rightAlign) {
            hlp = ABSUtil.LeftPad(hlp.trim(), strLen, filler);
        } else {
            hlp = ABSUtil.rightPad(hlp.trim(), strLen, filler);
        }
        return hlp;    
    }
    private static String formatString(String str, int strLen) {
        return formatString(str, strLen, false, ' ');
    }
    private static String formatString(String str, int strLen, char filler) {
        return formatString(str, strLen, false, filler);
    }
    
    /**
     * Right-aligns with spaces and truncates on the right.
     */
    private String formatNumber(long nr, int strLen) {
        return formatNumber(nr, strLen, false, false);
    }

    /**
     * Negative numbers give a field of only padding. Too long values keep their rightmost digits
     * when truncLeft is set, otherwise their leftmost: 12345 at width 4 gives "2345" or "1234".
     */
    private String formatNumber(long nr, int strLen, boolean leadZero, boolean truncLeft) {
        String hlp = String.valueOf(nr);
        if (nr < 0) {
            hlp = "";                                
        }
        hlp = hlp.trim();
        if (hlp.length() > strLen) {
            if (truncLeft) {
                hlp = hlp.substring(hlp.length() - strLen, hlp.length());
            } else {
                hlp = hlp.substring(0,strLen);
            }
        }
        if (leadZero) {
            hlp = ABSUtil.LeftPad(hlp, strLen, '0');
        } else {
            hlp = ABSUtil.LeftPad(hlp, strLen, ' ');
        }
        return hlp;

    }
    
    /**
     * Removes every LF and every CR, so "\r\n", "\n\r" and single breaks all disappear; null gives
     * "".
     */
    private static String removeCrLF(String input) {
        //beware \n\r
        String sbuf = "";
        if (input == null) {
            return "";
        }
        
        sbuf = input.replaceAll(LF, "");
        sbuf = sbuf.replaceAll(CR, "");
        sbuf = sbuf.replaceAll(CRLF, "");
        return sbuf;
    }

    /**
     * Last step for every field: trims the value, which drops the padding, removes line breaks,
     * and deletes semicolons so a value cannot split a field.
     */
    private String fmt(String input) {
        if (input == null) {
            return "";
        }
        String out = removeCrLF(input.trim());
        //hier ev. auf spezielle Zeichen wie ; achten
        out = out.replaceAll(SEMICOLON, "");        
        return out;
    }
    
    /**
     * Parses dd-MM-yyyy into an SQL date, returning null if parsing fails; SimpleDateFormat is
     * lenient by default, so an out-of-range day rolls into the next month.
     */
    private java.sql.Date getDateFromString(String input) {
        java.util.Date result = null;
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        try {
            result = df.parse(input);
        } catch (ParseException pex) {
            result = null;
        }
        if (result != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(result);
            return new java.sql.Date(cal.getTime().getTime());
        } else {
            return null;
        }
    }
    
    /**
     * 
     * @param fw the FileWriter object 
     * @param message the server message
     * @exception IOException Exceptions is signaled if there is a problem writing to the server log
     * 
     */
    protected static void addToLog(FileWriter fw, String message) throws IOException {
        // Each message becomes one CRLF-terminated log line.
        fw.write(message + CRLF);
    }
    
    /**
     * Close failures are only logged, so an abort path can close the log and continue.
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
    
    protected static void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message) {
        showMessage(proxyPL, fw, message, false);
    }
    
    /**
     * Writes the message to the log if present, where write failures are only logged, and passes
     * it to the listener as an error or a normal message; relies on the static res set by the
     * constructor.
     */
    protected static void showMessage( ProxyCallbackProgressListener proxyPL, FileWriter fw, String message, boolean isError) {
        if (fw != null) {
            try {
                addToLog(fw, message);
            } catch (IOException ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
            }
        }
        if (proxyPL != null) {
            if (isError) {
                proxyPL.setErrorMessage(message);
            } else {
                proxyPL.setMessage(message);
            }
        }
    }
    
}

/*
 * Exports the stops of selected routes to a fixed-width text file for an external route-optimizing
 * program, and imports the stop moves that program sends back. doExport reads the target file name
 * from a plant setting, recreates the file and passes a writer to exportAllRoutes. exportAllRoutes
 * writes a header record, then for each stop a customer record, its transport article records and
 * its split instruction records, and marks each stop's route control as exported.
 * doImportRouteStopChanges reads a comma-separated file of old and new route and stop numbers.
 * processRouteStopChangesImportFile checks each line, processLine finds the routes, route controls
 * and stops, and processImportRouteStopChanges stores the move. Both directions report through
 * showMessage, which writes to a process log file and, when a callback is given, to the progress
 * listener.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.delivery.IPDDeliverySchemesPerStop;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection its own instance, so the per-instance date formats,
 * charset, session and construction-time date are not shared between runs.
 */
@Service
@Scope("prototype")
public class ExternalRouteOptimizingProcedures implements IExternalRouteOptimizingProcedures, MethodObject {

    /**
     * Static, so each constructor call replaces it with a bundle for its own session language, and
     * every instance, including the static showMessage methods, then reads the latest one.
     */
    protected static ABSResourceBundle res;

    /**
     * Ends every record written to the export file and every line written to a process log.
     */
    private static final String CRLF = "\r\n";

    private static final String CR = "\r";

    private static final String LF = "\n";

    private static final String SPACE = " ";

    private static final String DASH = "-";

    private static final char DASH_CH = '-';

    private static final String SEMICOLON = ";";

    private static final String COMMA = ",";

    private static final String TAB = "    ";

    /**
     * Starts as the setting key, but doExport overwrites it with the setting's value, the path of
     * the export file; an empty value stops the export.
     */
    private String printFileName = "ROUTEOPTIMIZINGEXPFILENM";

    /**
     * Export log names are built as prefix, then a ddMMyyyyHHmmss timestamp, then the empty suffix
     * and the .log extension, giving ExportToExternalRouteOptimizing_ followed by 14 digits and
     * .log.
     */
    private static final String LOG_FILE_PREFIX = "ExportToExternalRouteOptimizing_";

    private static final String LOG_FILE_SUFIX = "";

    private static final String LOG_FILE_EXTENSION = ".log";

    /**
     * Subfolder of the application log folder that holds both export and import logs; it is passed
     * to HelperTools.makeFolder before each log file is placed in it.
     */
    private static final String LOG_SUB_FOLDER = "processes";

    /**
     * Second-resolution timestamp for the export log name, so two exports started in the same
     * second get the same log name.
     */
    private SimpleDateFormat sdfLogAndExportFile;

    /**
     * Longest instruction text per type 3 record, equal to the 80-wide instruction field in
     * getRouteListInstructionsRecord; getRouteListInstructionsRecords splits longer text at spaces
     * against this limit.
     */
    private static final int MAX_INSTRUCTION_LEN = 80;

    /**
     * Widths of the six columns of the import log: old route, old stop and old driving date, then
     * the same three for the new position. With seven separating spaces they add up to
     * 8+6+12+8+6+12+7 = 59 characters, the indent used to line up warning follow-ups and error
     * lines. The record builders declare locals with the same names that hide these.
     */
    private static final int IMPCOL1 = 8;

    private static final int IMPCOL2 = 6;

    private static final int IMPCOL3 = 12;

    private static final int IMPCOL4 = 8;

    private static final int IMPCOL5 = 6;

    private static final int IMPCOL6 = 12;

    /**
     * Encoding of the export writer, chosen in the constructor from the EXPORTCHARSET plant
     * setting.
     */
    private Charset asciiCharset;

    private String charsetName = "";

    /**
     * Taken once when the instance is created; plant, language and user for all later calls come
     * from it.
     */
    private Session session = AppServer.getCurrentSession();

    /**
     * Integer-only formatter without grouping, used for counts and line numbers in the logs, so
     * 1234 prints as 1234. Static, and set up again by every constructor.
     */
    private static NumberFormat nf0;

    /**
     * MMddyyyy, the layout of every date field in the export file.
     */
    private SimpleDateFormat dateFormat;

    /**
     * dd-MM-yyyy, used for driving dates in import log rows and messages.
     */
    private SimpleDateFormat dateFormatImp;

    /**
     * Fixed when the instance is built; the import looks up route controls for this date, not for
     * the time each line is processed.
     */
    private Date currentDate = new Date(Calendar.getInstance().getTime().getTime());

    /**
     * Lists the stops to export, marks their route controls, and finds, creates and stores stops
     * during import.
     */
    private IPDStop pdStop;

    private IPDAddress pdAddress;

    private IPDContractsPerCustomer pdContractsPerCustomer;

    private IPDContactPerson pdContactPerson;

    /**
     * Supplies the transport article lines for export and points packing notes at the new stop
     * during import.
     */
    private IPDPackingNote pdPackingNote;

    private IPDPlant pdPlant;

    private IPDDeliverySchemesPerStop pdDeliverySchemesPerStop;

    /**
     * Finds routes by number and plant during import, with -1 passed for the day.
     */
    private IPDRoute pdRoute;

    /**
     * Finds a route's route control for currentDate and stores its optimizing and packing status
     * during import.
     */
    private IPDRouteControl pdRouteControl;

    /**
     * Moves straight-even-return records from a moved-out stop to its copy on the new route.
     */
    private IPDStraightEvenReturn pdStraightEvenReturn;

    private static final boolean debug = false;

    /**
     * Sets up the bundle for the session language, the export charset and the formats. A failing
     * EXPORTCHARSET lookup is only logged and falls back to setting value 0, which ABSUtil maps to
     * a charset name; Charset.forName throws if that name is not supported, so construction fails
     * rather than the later export.
     */
    public ExternalRouteOptimizingProcedures() {
        res = ABSResourceBundle.getBundle("ExternalRouteOptimizingForm_Res", ABSUtil.getLocale(session
                .getCurrentLanguage().getCode()));
        int chset = 0;
        try {
            chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "EXPORTCHARSET");
            chset = 0;
        }

        charsetName = ABSUtil.getCharsetForSystemSetting(chset);
        asciiCharset = Charset.forName(charsetName);

        dateFormat = new SimpleDateFormat("MMddyyyy");
        dateFormatImp = new SimpleDateFormat("dd-MM-yyyy");

        sdfLogAndExportFile = new SimpleDateFormat("ddMMyyyyHHmmss");

        nf0 = NumberFormat.getInstance();
        nf0.setMinimumFractionDigits(0);
        nf0.setMaximumFractionDigits(0);
        nf0.setParseIntegerOnly(true);
        nf0.setGroupingUsed(false);

    }

    /**
     * Runs one export and reports only through the log and the callback. Every exception raised in
     * the body is logged, shown as an error and not rethrown. The finally block closes the writers
     * and the log and ends the progress process. drivingDate null is logged as all dates; the
     * route range and allRoutes flag go unchanged to the stop query.
     */
    public void doExport(CallbackObject callback, Date drivingDate, int minRouteNumber, int maxRouteNumber,
            boolean allRoutes) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = null;
        FileWriter logProcessing = null;
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;

        File file = null;

        try {
            if (callback != null) {
                proxyPL = new ProxyCallbackProgressListener(callback);
                proxyPL.startProcess();
            }

            // The same timestamp goes into the log name, so two runs in one second share a log
            // file.
            String timeMask = sdfLogAndExportFile.format(Calendar.getInstance().getTime());

            String logFileName = ((LOG_FILE_PREFIX != null ? LOG_FILE_PREFIX : "") + timeMask
                    + (LOG_FILE_SUFIX != null ? LOG_FILE_SUFIX : "") + (LOG_FILE_EXTENSION != null ? LOG_FILE_EXTENSION
                    : ""));
            String folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + LOG_SUB_FOLDER;
            HelperTools.makeFolder(folder);
            File logF = new File(folder, logFileName);
            logProcessing = new FileEncodingWriter(logF, logF.exists());

            // The setting is read on every run, so a change to ROUTEOPTIMIZINGEXPFILENM applies
            // without a new instance; a failed read or a blank value ends the run after logging,
            // before any file is touched.
            printFileName = "";
            try {
                printFileName = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(),
                        "ROUTEOPTIMIZINGEXPFILENM");
            } catch (Exception ex) {
                showMessage(proxyPL, logProcessing, res.getString("msgErrSystemSetting") + " "
                        + "ROUTEOPTIMIZINGEXPFILENM", true);
                closeLog(logProcessing);
                printFileName = "";
                return;
            }

            if (printFileName == null || "".equalsIgnoreCase(printFileName.trim())) {
                showMessage(proxyPL, logProcessing, res.getString("msgErrSystemSetting") + " "
                        + "ROUTEOPTIMIZINGEXPFILENM", true);
                closeLog(logProcessing);
                return;
            }

            // The export file is deleted and created again so each run starts from an empty file.
            // A failed delete or create throws; an IOException is shown here and rethrown to the
            // outer handler, which shows its message again.
            file = new File(printFileName);

            try {
                if (file.exists()) {
                    boolean isDeleted = file.delete();
                    if (!isDeleted) {
                        throw new ServerArchipelException("Error deleting file!");
                    }
                }
                boolean isCreated = file.createNewFile();
                if (!isCreated) {
                    throw new ServerArchipelException("Error creating file!");

                }
            } catch (IOException ioe) {
                showMessage(proxyPL, logProcessing, res.getString("msgExpDirFileNotCreated") + " " + printFileName, true);
                closeLog(logProcessing);
                throw ioe;
            }
            // The append flag is true because the file was just created, so writing still starts
            // at the beginning of the empty file. The writer encodes with the charset from
            // EXPORTCHARSET.
            fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
            osw = new OutputStreamWriter(fos, asciiCharset);

            exportAllRoutes(proxyPL, logProcessing, osw, printFileName, drivingDate, minRouteNumber, maxRouteNumber,
                    allRoutes);

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            showMessage(proxyPL, logProcessing, ex.getMessage(), true);
            return;
        } finally {
            // Closing the writer first flushes any encoded characters to the stream.
            try {
                if (osw != null) {
                    osw.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }

            try {
                if (logProcessing != null) {
                    logProcessing.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }

            // Runs after an early return or an error as well, so the callback learns the process
            // has ended.
            if (proxyPL != null) {
                proxyPL.endProcess(session);
            }
        }
    }

    /**
     * Writes the export body and the per-stop log table. The file gets one D record, then for each
     * stop in query order a type 1 customer record, a type 2 record per transport article and any
     * type 3 instruction records, each flushed at once. Once a stop is written, its route
     * control's OPTIMIZINGSTATUS column is set to 1, so a failure midway leaves the earlier stops
     * marked and the partly written file in place.
     */
    private void exportAllRoutes(ProxyCallbackProgressListener proxyPL, FileWriter log, OutputStreamWriter osw,
            String exportFileName, Date drivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes) throws ServerArchipelException, IOException {
        // column widths for the title
        int COL1 = 8;
        int COL2 = 8;
        int COL3 = 5;

        showMessage(proxyPL, log, res.getString("logExpRoutesTitle"));
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String hlp = sdf.format(Calendar.getInstance().getTime());
        showMessage(proxyPL, log, res.getString("logExportDateTime") + " " + hlp);
        showMessage(proxyPL, log, res.getString("logExportSystemUser") + " "
                + session.getSysUserProfile().getName());
        showMessage(proxyPL, log, res.getString("logExportFile") + " " + exportFileName);
        showMessage(proxyPL, log, SPACE);
        sdf = new SimpleDateFormat("dd-MM-yyyy");
        showMessage(proxyPL, log, res.getString("logExpDrivingDate") + " "
                + (drivingDate == null ? res.getString("expAll") : sdf.format(drivingDate)));
        showMessage(proxyPL, log, res.getString("expFromRoute") + " "
                + minRouteNumber + " " + res.getString("expTo") + " " + maxRouteNumber);
        showMessage(proxyPL, log, SPACE);

        String line = "";
        String msg = "";
        String msg2 = "";
        int totalExported = 0;
        int totalArticles = 0;

        //title
        msg2 = res.getString("logTranspArticles");
        // Keeps the header and dash-line width sums working when the label is missing.
        if (msg2 == null) {
            msg2 = "";
        }
        showMessage(proxyPL, log,
                formatString(res.getString("logRoute"), COL1, true) + SPACE
                + formatString(res.getString("logStop"), COL2, true) + SPACE
                + SPACE + msg2);
        // Dash line width is the route column 8, the stop column 8 and three spaces, plus the
        // articles label length, or 5 if the label is empty; a 12-character label gives 8+8+3+12 =
        // 31 dashes.
        showMessage(proxyPL, log, formatString("",
                COL1 + COL2 + 3 + (msg2.length() > 0 ? msg2.length() : COL3), DASH_CH));

        line = getFileTypeRecord();
        osw.write(line);
        osw.flush();

        // Loads the plant so its language is available for article descriptions and its ID for the
        // stop query.
        Plant plant = session.getCurrentBusinessUnit().getPlant();
        pdPlant.loadInfo(plant);

        // List of Stop objects; a null or empty list logs that no stops were found, and the file
        // then holds only the D record.
        ArrayList data = pdStop.getAllStopsForExternalRouteOptimization(drivingDate, minRouteNumber, maxRouteNumber, allRoutes, plant.getID());
        if (data != null && data.size() > 0) {
            if (proxyPL != null) {
                proxyPL.setNoOfUnitsBar(data.size());
            }
            Stop stop = null;
            ContractsPerCustomer contract = null;
            ArrayList transportArticles = null;
            Date minDateActive = null;
            Date maxDateActive = null;
            DeliveryScheme ds = null;
            PackingNote pn = null;
            long prevDipID = -1L;
            Iterator itt = null;

            for (Iterator it = data.iterator(); it.hasNext();) {
                stop = (Stop) it.next();

                totalArticles = 0;

                // The delivery and visit addresses are loaded before getCustomerRecord reads
                // street, zip code and city; a failed load is only logged, and the stop is still
                // exported with whatever the address holds.
                if (stop.getDeliveryPoint() != null) {
                    try {
                        pdAddress.loadInfo(stop.getDeliveryPoint().getDeliveryAddress());
                    } catch (Exception ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, "");
                    }
                }
                try {
                    pdAddress.loadInfo(stop.getCustomer().getVisitAddress());
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, "");
                }

                // The debtor's youngest active contract supplies the contract contact and the
                // last-contract date; null leaves those fields blank.
                contract = pdContractsPerCustomer.getYoungestAndActiveContract(stop.getCustomer().getDebtor().getID());
                if (contract != null && contract.getContactPerson() != null) {
                    pdContactPerson.loadInfo(contract.getContactPerson());
                }

                line = getCustomerRecord(stop, contract);
                osw.write(line);
                osw.flush();

                // ds is reset for each stop and stays null for stops without a route stop; the
                // frequency field then falls back to the packing note's garment count.
                ds = null;

                if (stop.getRouteStop() != null) {
                    ds = pdDeliverySchemesPerStop.getMaxFreqDeliverySchemePerStopForDay(stop.getCustomer().getID(),
                            (int) stop.getRouteControl().getRoute().getDrivingDay().getID(),
                            stop.getRouteStop() != null ? stop.getRouteStop().getID() : -1L);
                }

                // transport articles of the stop
                transportArticles = pdPackingNote.getTransportArticlesForExternalRouteOptimization(stop.getID(), plant.getLanguage().getID());
                if (transportArticles != null && transportArticles.size() > 0) {
                    pn = null;
                    prevDipID = -1L;
                    minDateActive = null;
                    maxDateActive = null;

                    for (itt = transportArticles.iterator(); itt.hasNext();) {
                        pn = (PackingNote) itt.next();
                        // Each packing note that is not a delivery remark replaces ds with a
                        // scheme whose frequency is its garment count, and that ds carries over to
                        // later remark notes of the same stop.
                        if (!pn.isDeliveryRemark()) {
                            ds = new DeliveryScheme();
                            ds.setFrequency(pn.getNoOfGarmentsInLocker());
                        }

                        // Start and end presence come from the note's production date and loan
                        // return date.
                        minDateActive = pn.getProductionDate();
                        maxDateActive = pn.getReturnDateLoan();

                        // A customer without an inactive date is given ABSUtil's maximum date, so
                        // the termination field is always filled.
                        Date customerDateInactive = ABSUtil.getABSMaxDate();
                        if (stop.getCustomer().getDateInactive() != null) {
                            customerDateInactive = stop.getCustomer().getDateInactive();
                        }

                        line = getTransportArticleRecord(pn, plant.getLanguage().getID(), minDateActive, maxDateActive, ds, customerDateInactive);
                        osw.write(line);
                        osw.flush();
                        totalArticles++;
                    }
                }
                // Null means the stop has no instruction text, so nothing is written for it.
                line = getRouteListInstructionsRecords(stop.getRouteControl().getDrivingDate(), stop.getRouteListInstructions());
                if (line != null) {
                    osw.write(line);
                    osw.flush();
                }

                // Log row: route number and stop number in 8-wide columns and the number of
                // article records written for this stop in 5, all right-aligned with spaces.
                msg = formatNumber(stop.getRouteControl().getRoute().getRouteNumber(), COL1) + SPACE
                        + formatNumber(stop.getStopNumber(), COL2) + SPACE + formatNumber(totalArticles, COL3);

                showMessage(proxyPL, log, msg);

                // Sets optimizing status 1 on the stop's route control; stops that share a route
                // control update the same row again.
                pdStop.updateColumn("ROUTECONTROL", "OPTIMIZINGSTATUS", stop.getRouteControl().getID(), Integer.valueOf(1));

                totalExported++;

                if (proxyPL != null) {
                    proxyPL.incrementBar();
                }
            }

            // The closing dash line matches the header width; the total counts stops, not file
            // records.
            showMessage(proxyPL, log, formatString("",
                    COL1 + COL2 + 3 + (msg2.length() > 0 ? msg2.length() : COL3), DASH_CH));

            hlp = res.getString("logExportedLines") + " " + nf0.format(totalExported);
            showMessage(proxyPL, log, hlp);
        } else {
            showMessage(proxyPL, log, res.getString("msgNoStopsFound"));
        }
        showMessage(proxyPL, log, SPACE);
    }

    /**
     * The file starts with a single D record followed by CRLF.
     */
    private String getFileTypeRecord() {
        String sbuff = "";
        sbuff += "D";

        return sbuff + CRLF;
    }

    /**
     * Builds the type 1 record for one stop as fixed-width fields whose widths add up to 466
     * characters before CRLF. Text is cut and padded by formatString and numbers by formatNumber.
     * Plant, market segment, outlet and allocation codes, extraname 2, last contract date and
     * return route are right-aligned; route, week, stop and customer numbers are zero-padded; the
     * remaining fields are left-aligned with spaces. The local IMPCOL widths hide the class
     * constants of the same names.
     */
    private String getCustomerRecord(Stop stop, ContractsPerCustomer contract) {
        int IMPCOL1 = 1;
        int IMPCOL2 = 3;
        int IMPCOL3 = 6;
        int IMPCOL4 = 4;
        int IMPCOL5 = 2;
        int IMPCOL6 = 1;
        int IMPCOL7 = 4;
        int IMPCOL8 = 60;
        int IMPCOL9 = 40;
        int IMPCOL10 = 3;
        int IMPCOL11 = 9;
        int IMPCOL12 = 20;
        int IMPCOL13 = 9;
        int IMPCOL14 = 20;
        int IMPCOL15 = 32;
        int IMPCOL16 = 15;
        int IMPCOL17 = 60;
        int IMPCOL18 = 32;
        int IMPCOL19 = 15;
        int IMPCOL20 = 7;
        int IMPCOL21 = 25;
        int IMPCOL22 = 7;
        int IMPCOL23 = 20;
        int IMPCOL24 = 1;
        int IMPCOL25 = 8;
        int IMPCOL26 = 6;
        int IMPCOL27 = 32;
        int IMPCOL28 = 15;

        // rs may be null, and each use of it below is guarded, while rc and route are used
        // directly.
        RouteControl rc = stop.getRouteControl();
        Route route = rc.getRoute();
        RouteStop rs = stop.getRouteStop();

        String hlp = "";

        String sbuff = "";
        // 1 Type 1 = customer
        sbuff += "1";

        // 2 Plant
        sbuff += formatString(rc.getPlant().getCode(), IMPCOL2, true);

        // 3 Route number
        sbuff += formatNumber(route.getRouteNumber(), IMPCOL3, true, false);

        // 4 Year and week of the driving date
        sbuff += formatNumber(ABSUtil.getYearNumberOfWeek(rc.getDrivingDate()), IMPCOL4);
        // The year of the week is space-padded to 4 and the week zero-padded to 2, so week 5 of a
        // four-digit year gives six characters ending in 05.
        sbuff += formatNumber(ABSUtil.getWeekNumber(rc.getDrivingDate()), IMPCOL5, true, false);

        // 5 Day of week
        sbuff += formatNumber(ABSUtil.getABSDayOfWeek(rc.getDrivingDate()), IMPCOL6);

        // 5 Stop number
        sbuff += formatNumber(stop.getStopNumber(), IMPCOL7, true, false);

        // 6 Customer Number
        sbuff += formatNumber(stop.getCustomer().getNumber(), 9, true, false);

        // 7 Customer name 1

        String customerExtraname = stop.getCustomer().getExtraname1() == null ? "" : stop.getCustomer().getExtraname1();
        // Name 1 holds at most 30 characters of the customer name followed by at most 30 of
        // extraname 1, so both fit the 60-wide field. A 35-character name and a 40-character
        // extraname give 30 + 30 = 60 characters; a 10-character name with no extraname gives 10
        // characters padded to 60. The parts are joined without a separator.
        if (customerExtraname.length() > IMPCOL8 / 2) {
            customerExtraname = customerExtraname.substring(0, IMPCOL8 / 2);
        }
        if (stop.getCustomer().getName().length() <= 30) { // we use 30 because we have to split 60 chars in equal parts for name1 and name2
            sbuff += formatString(stop.getCustomer().getName() + customerExtraname, IMPCOL8);
        } else {
            sbuff += formatString(stop.getCustomer().getName().substring(0, 30) + customerExtraname, IMPCOL8);
        }

        // 8 Customer name 2
        sbuff += formatString("", IMPCOL9);

        // 9 Market segment code
        sbuff += formatString(stop.getCustomer().getMarketSegment().getCode(), IMPCOL10, true);

        // 10 Outlet number
        hlp = "";
        // The outlet code is right-aligned and zero-filled to 9; with no delivery point the field
        // is nine zeros.
        if (stop != null && stop.getDeliveryPoint() != null) {
            hlp = stop.getDeliveryPoint().getCode();
        }
        sbuff += formatString(hlp, IMPCOL11, true, '0');

        // 11 Outlet name
        hlp = "";
        if (stop != null && stop.getDeliveryPoint() != null) {
            hlp = stop.getDeliveryPoint().getDescription();
        }
        sbuff += formatString(hlp, IMPCOL12);

        // 12 Customer Allocation Code
        sbuff += formatString(String.valueOf(stop.getCustomer().getAllocationMethod()), IMPCOL13, true, '0');

        // 13 Customer extraname 2
        sbuff += formatString(stop.getCustomer().getExtraname2(), IMPCOL14, true);

        // 14 Contact person stop layer
        hlp = "";
        if (rs != null && rs.getContactPerson() != null) {
            hlp = rs.getContactPerson().getName();
        }
        sbuff += formatString(hlp, IMPCOL15);

        // 15 Contact person stop layer phone
        hlp = stop.getCustomer().getPhoneNo();
        // The phone defaults to the customer's phone and is replaced by the stop contact's phone
        // only when the route stop has a contact person, even if that phone is empty.
        if (rs != null && rs.getContactPerson() != null) {
            hlp = rs.getContactPerson().getPhone();
        }
        sbuff += formatString(hlp, IMPCOL16);

        // 16 Debtor name
        String debtorExtraname = stop.getCustomer().getDebtor().getExtraname1() == null ? "" : stop.getCustomer().getDebtor().getExtraname1();
        // The debtor name uses the same 30 + 30 split as customer name 1.
        if (debtorExtraname.length() > IMPCOL17 / 2) {
            debtorExtraname = debtorExtraname.substring(0, IMPCOL17 / 2);
        }
        if (stop.getCustomer().getDebtor().getName().length() <= 30) {
            sbuff += formatString(stop.getCustomer().getDebtor().getName() + debtorExtraname, IMPCOL17);
        } else {
            sbuff += formatString(stop.getCustomer().getDebtor().getName().substring(0, 30) + debtorExtraname, IMPCOL17);
        }

        // 17 Contact person on contract
        hlp = "";
        if (contract != null && contract.getContactPerson() != null) {
            hlp = contract.getContactPerson().getName();
        }
        sbuff += formatString(hlp, IMPCOL18);

        // 18 Contact person phone on contract
        hlp = "";
        if (contract != null && contract.getContactPerson() != null) {
            hlp = contract.getContactPerson().getPhone();
        }
        sbuff += formatString(hlp, IMPCOL19);

        // 19 Data new customer
        sbuff += formatString("YYYYYYY", IMPCOL20);

        // 20 Address
        Address address = stop.getCustomer().getVisitAddress();
        // The delivery point address is used in place of the visit address; a missing address
        // becomes an empty Address, so the street, zip and city fields are still written at full
        // width.
        if (stop != null && stop.getDeliveryPoint() != null) {
            address = stop.getDeliveryPoint().getDeliveryAddress();
        }
        if (address == null) {
            address = new Address();
        }
        sbuff += formatString(address.getStreet(), IMPCOL21);
        sbuff += formatString(address.getZipCode(), IMPCOL22);
        sbuff += formatString(address.getCity(), IMPCOL23);

        // 21 Contract Presence
        sbuff += formatString("Y", IMPCOL24);

        // 22 Last contract
        hlp = "";
        // With a contract, its inactive date is written as MMddyyyy, right-aligned in 8; without
        // one the field is 8 spaces.
        if (contract != null) {
            hlp = dateFormat.format(contract.getDateInactive());
        }
        sbuff += formatString(hlp, IMPCOL25, true);

        // 23 Return Route schedule Number
        hlp = "";
        // The return route number is zero-padded to 6 first, so the outer right-aligned format
        // leaves it unchanged; without a return route the field is 6 spaces.
        if (rs != null && rs.getReturnRoute() != null) {
            hlp = formatNumber(rs.getReturnRoute().getRouteNumber(), IMPCOL26, true, false);
        }
        sbuff += formatString(hlp, IMPCOL26, true);

        // 24 Localiser
        sbuff += formatString(stop.getCustomer().getServiceEmployee() != null ? stop.getCustomer().getServiceEmployee().getName() : "", IMPCOL27);

        // 25 Autocall
        sbuff += formatString("", IMPCOL28);

        return sbuff + CRLF;
    }

    /**
     * Splits instruction text into type 3 records, each carrying the driving date as both start
     * and end date. Line breaks become # first, so a note with several lines stays inside the
     * record lines. Returns null for null or blank text, otherwise the records joined together,
     * each ending in CRLF.
     */
    private String getRouteListInstructionsRecords(Date drivingDate, String instructions) {
        if (instructions == null || instructions.trim().equalsIgnoreCase("")) {
            return null;
        }

        String instr = null;
        String instr2 = null;

        instr = replaceCrLF(instructions);

        String line = "";
        int len;

        StringBuilder lines = new StringBuilder("");

        len = instr.length();
        // Each pass cuts at the last space below position 80, so words stay whole where possible.
        // For a 100-character text whose last such space is at 70, the first record gets
        // characters 0 to 69, and the remaining 30, which start with that space, form the final
        // record, where formatString trims it. Text with no space is cut every 80 characters.
        while (len > MAX_INSTRUCTION_LEN) {
            //cut instr
            int xx = findLastSpace(instr);
            // A result of 0 means the only space below 80 is at the start; cutting just that one
            // character still shortens the text, so the loop moves on.
            if (xx == 0) {
                instr2 = instr.substring(0, 1);
                instr = instr.substring(1, instr.length());
            } else {
                instr2 = instr.substring(0, xx);
                instr = instr.substring(xx, instr.length());
            }
            line = getRouteListInstructionsRecord(drivingDate, instr2);
            lines.append(line);
            len = instr.length();
        }
        // Leftover text made only of spaces produces no record.
        if (instr != null && !instr.trim().equalsIgnoreCase("")) {
            line = getRouteListInstructionsRecord(drivingDate, instr);
            lines.append(line);
        }
        return lines.toString();

    }

    /**
     * Returns the index of the last space below MAX_INSTRUCTION_LEN, or MAX_INSTRUCTION_LEN when
     * the text has no space. If the first space is at or past 80, its own index is returned.
     * Spaces at 10, 50 and 85 give 50; a single space at 90 gives 90.
     */
    private int findLastSpace(String in) {
        int i = in.indexOf(SPACE);
        int j = 0;
        if (i < 0) {
            return MAX_INSTRUCTION_LEN;
        }
        j = i;

        while (i < MAX_INSTRUCTION_LEN && i >= 0) {
            if (i >= 0) {
                j = i;
            }
            i = in.indexOf(SPACE, i + 1);
        }

        return j;

    }

    /**
     * Builds one type 3 record: the type, the driving date as MMddyyyy twice for start and end,
     * and up to 80 characters of instruction, 97 characters before CRLF.
     */
    private String getRouteListInstructionsRecord(Date drivingDate, String instructions) {
        String sbuff = "";

        int IMPCOL1 = 1;
        int IMPCOL2 = 8;
        int IMPCOL3 = 8;
        int IMPCOL4 = 80;

        // 1 Type 3 => Route List Instructions
        sbuff += formatString("3", IMPCOL1, true);

        // 2 Start Date
        sbuff += formatString(dateFormat.format(drivingDate), IMPCOL2);

        // 3 End Date

        sbuff += formatString(dateFormat.format(drivingDate), IMPCOL3);

        // 4 Route Instructions
        sbuff += formatString(instructions, IMPCOL4);

        return sbuff + CRLF;
    }

    /**
     * Builds one type 2 record of 102 characters before CRLF for a packing note. The fields come
     * in this order: type 2, article code, description in the plant language (blank when there is
     * none), start presence as year*100+week, two 000000 fields, end presence as year*100+week,
     * locker count, frequency, distribution point number and description, the fixed service code
     * 000, and the customer's inactive date as MMddyyyy.
     */
    private String getTransportArticleRecord(PackingNote pn, long languageID, Date minDateActive,
            Date maxDateActive, DeliveryScheme ds, Date customerDateInactiv) {

        int IMPCOL1 = 1;
        int IMPCOL2 = 6;
        int IMPCOL3 = 30;
        int IMPCOL4 = 6;
        int IMPCOL5 = 6;
        int IMPCOL6 = 6;
        int IMPCOL7 = 6;
        int IMPCOL8 = 6;
        int IMPCOL9 = 2;
        int IMPCOL10 = 2;
        int IMPCOL11 = 20;
        int IMPCOL12 = 3;
        int IMPCOL13 = 8;

        String hlp = "";
        Language lang = new Language(languageID);

        int year = 0;
        int week = 0;

        String sbuff = "";
        // 1 Type 2=Transport Article
        sbuff += formatNumber(2L, IMPCOL1);

        // 2 Transport article code
        sbuff += formatString(pn.getTransportArticle().getCode(), IMPCOL2);

        // 3 Transport article description
        hlp = "";
        if (pn.getTransportArticle().getDescription(lang) != null) {
            hlp = pn.getTransportArticle().getDescription(lang).getDescription();
        }
        sbuff += formatString(hlp, IMPCOL3);

        // 4,5 Start presence
        year = 0;
        week = 0;
        if (minDateActive != null) {
            year = ABSUtil.getYearNumberOfWeek(minDateActive);
            week = ABSUtil.getWeekNumber(minDateActive);
        }
        // A null date leaves year and week at 0, so the field is 0 right-aligned in 6 spaces; week
        // 9 of a four-digit year Y gives Y*100 + 9, six digits ending in 09.
        sbuff += formatNumber((year * 100) + week, IMPCOL4);

        sbuff += formatString("000000", IMPCOL5);

        // 6,7 Terminate presence
        sbuff += formatString("000000", IMPCOL6);

        year = 0;
        week = 0;
        if (maxDateActive != null) {
            year = ABSUtil.getYearNumberOfWeek(maxDateActive);
            week = ABSUtil.getWeekNumber(maxDateActive);
        }
        sbuff += formatNumber((year * 100) + week, IMPCOL7);

        // 8 Loan
        sbuff += formatNumber(pn.getNoOfLockers(), IMPCOL8);

        // 9 Frequency
        hlp = "";
        if (ds != null) {
            hlp = ds.getFrequency() + "";
        }
        // A non-zero garment count is used first; only a count of 0 falls back to the scheme
        // frequency, and with no scheme the two-wide field is blank. A count of 12 writes 12,
        // while 123 is cut to 12 by formatString.
        if (pn.getNoOfGarmentsInLocker() == 0) {
            sbuff += formatString(hlp, IMPCOL9, true);
        } else {
            sbuff += formatString(String.valueOf(pn.getNoOfGarmentsInLocker()), IMPCOL9, true);
        }

        // 10 Dist point number
        sbuff += formatNumber(pn.getDistributionPoint().getDistributionPointNumber(), IMPCOL10);

        // 11 Dist Point description
        sbuff += formatString(pn.getDistributionPoint().getDescription(), IMPCOL11);

        // 12 Code for service type
        sbuff += formatString("000", IMPCOL12, true);

        // 13 Actual or next termination
        sbuff += formatString(dateFormat.format(customerDateInactiv), IMPCOL13, true);

        return sbuff + CRLF;
    }

    /**************** IMPORTS FROM EXTERNAL ROUTING SOFTWARE *****************************/
    public void doImportRouteStopChanges(CallbackObject callback, boolean testRun) throws ServerArchipelException {
        // The import reads the file named by the ROUTECHANGESIMPFILENAME plant setting, logs a
        // header, processes every line and, outside a test run, renames the file so a later run no
        // longer finds it under the configured name. Exceptions in the body are handled, shown as
        // errors and not rethrown; the log is closed and the progress process ended in the finally
        // block.
        FileWriter logProcessing = null;

        ProxyCallbackProgressListener proxyPL = null;

        try {
            if (callback != null) {
                proxyPL = new ProxyCallbackProgressListener(callback);
                proxyPL.startProcess();
            }

            Plant plant = session.getCurrentBusinessUnit().getPlant();
            pdPlant.loadInfo(plant);

            // Import logs come from createLogFile, so their names have minute resolution and a
            // .txt extension, unlike the export log.
            File logF = createLogFile("ImportRouteStopChanges");
            logProcessing = new FileEncodingWriter(logF, logF.exists());

            String impFileName = "";
            try {
                // A failed setting read goes only to handleWithLogOnly and ends the run, with no
                // showMessage to the process log or callback.
                impFileName = AppServer.getInstance().getStringSettingValue(plant, "ROUTECHANGESIMPFILENAME");
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "ROUTECHANGESIMPFILENAME");
                impFileName = null;
                return;
            }
            if (impFileName == null || impFileName.trim().equals("")) {
                showMessage(proxyPL, logProcessing, res.getString("msgNoImpFileDir"), true);
                return;
            }
            File importFile = new File(impFileName);
            // A missing import file is reported as a plain message, not as an error.
            if (!importFile.exists()) {
                showMessage(proxyPL, logProcessing, impFileName + SPACE + res.getString("msgNoImpFileFound"));
                return;
            }
            showMessage(proxyPL, logProcessing, SPACE);
            showMessage(proxyPL, logProcessing, res.getString("logImportRouteChanges"));
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            String hlp = sdf.format(Calendar.getInstance().getTime());
            showMessage(proxyPL, logProcessing, res.getString("logExportDateTime") + " " + hlp);
            showMessage(proxyPL, logProcessing, res.getString("logImportFile") + " " + impFileName);
            showMessage(proxyPL, logProcessing, res.getString("logExportSystemUser") + " " + session.getSysUserProfile().getName());
            if (testRun) {
                showMessage(proxyPL, logProcessing, res.getString("cbTestRun"));
            }

            showMessage(proxyPL, logProcessing, "");

            int totLinesOk = 0;
            int totLinesError = 0;
            ArrayList result = null;
            showMessage(proxyPL, logProcessing, SPACE);
            // Table header: the move-out title spans 8+6+12+3 = 29 characters and, with its space,
            // sits over the 30 characters of old route, stop and date; the move-in title spans
            // 8+6+12+2 = 28.
            hlp = formatString(res.getString("logTitleMoveOut"), IMPCOL1 + IMPCOL2 + IMPCOL3 + 3) + SPACE
                    + formatString(res.getString("logTitleMoveIn"), IMPCOL4 + IMPCOL5 + IMPCOL6 + 2) + SPACE
                    + res.getString("logTitleStatus");
            showMessage(proxyPL, logProcessing, hlp);
            hlp = formatString(res.getString("logTitleRoute"), IMPCOL1) + SPACE
                    + formatString(res.getString("logTitleStop"), IMPCOL2) + SPACE
                    + formatString(res.getString("logTitleDrvDate"), IMPCOL3) + SPACE
                    + SPACE
                    + formatString(res.getString("logTitleRoute"), IMPCOL4) + SPACE
                    + formatString(res.getString("logTitleStop"), IMPCOL5) + SPACE
                    + formatString(res.getString("logTitleDrvDate"), IMPCOL6);
            showMessage(proxyPL, logProcessing, hlp);
            hlp = formatString(DASH, 76, DASH_CH);
            showMessage(proxyPL, logProcessing, hlp);

            result = processRouteStopChangesImportFile(proxyPL, logProcessing, importFile, plant, testRun);
            // The helper returns the ok count and the error count as two Integers, in that order.
            if (result != null && result.size() == 2) {
                totLinesOk = (Integer) result.get(0);
                totLinesError = (Integer) result.get(1);
            }

            // The processed file is renamed with a _ddMMyyyy_HHmmss stamp and .OLD in place of the
            // extension, so routes.csv becomes routes, the stamp and .OLD; a name with no dot
            // after its first character gets the stamp and .OLD appended. A failed rename throws,
            // so the totals below are not logged.
            if (!testRun) {
                //change file name
                String impFileNameNew = impFileName;
                SimpleDateFormat sdf2 = new SimpleDateFormat("'_'ddMMyyyy'_'HHmmss");
                Calendar cal = Calendar.getInstance();

                String logMask = sdf2.format(cal.getTime());
                int pos = impFileNameNew.lastIndexOf(".");
                if (pos > 0) {
                    impFileNameNew = impFileNameNew.substring(0, pos) + logMask + ".OLD";
                } else {
                    impFileNameNew += logMask + ".OLD";
                }
                File dest = new File(impFileNameNew);
                boolean isRenamed = importFile.renameTo(dest);
                if (!isRenamed) {
                    throw new ServerArchipelException("Error renaming file!");
                }
            }
            hlp = formatString("-", 76, DASH_CH);
            showMessage(proxyPL, logProcessing, hlp);

            showMessage(proxyPL, logProcessing, res.getString("msgImportedLinesOk") + " " + totLinesOk);
            showMessage(proxyPL, logProcessing, res.getString("msgImportedLinesError") + " " + totLinesError);
            showMessage(proxyPL, logProcessing, SPACE);

        } catch (Exception ex) {
            // Unlike the export, this uses the full handler rather than log-only, then shows the
            // message as an error.
            ExceptionHandlerServer.handle(ex);
            showMessage(proxyPL, logProcessing, ex.getMessage(), true);
            return;
        } finally {
            try {
                if (logProcessing != null) {
                    logProcessing.close();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }

            if (proxyPL != null) {
                proxyPL.endProcess(session);
            }
        }
    }

    /**
     * Reads the file line by line, each line holding old route, old stop, new route and new stop
     * separated by commas. A line that fails any check is counted as an error and logged with its
     * line number; a valid line goes to processLine, whose null result counts as ok. A
     * ServerArchipelException or IOException stops the reading and is handled here, and the counts
     * so far are still returned.
     */
    private ArrayList processRouteStopChangesImportFile(ProxyCallbackProgressListener proxyPL, FileWriter log, File importFile, Plant plant,
            boolean testRun) throws ServerArchipelException {
        ArrayList result = new ArrayList(2);

        String IMP_SEPARATOR = COMMA;
        int linesOk = 0;
        int linesError = 0;

        BufferedReader bufferedReader = null;
        String line = "";
        String hlp = "";
        int NUMBER_OF_LINE_FIELDS = 4;

        try {
            bufferedReader = new BufferedReader(new FileReader(importFile.getAbsolutePath()));

            int crtLine = 0;
            int col = 0;
            boolean lineOk = true;
            String errMsg = "";

            String oldRouteNrStr;
            String oldStopNrStr;
            String newRouteNrStr;
            String newStopNrStr;

            while ((line = bufferedReader.readLine()) != null) {
                crtLine++;
                col = 0;
                lineOk = true;
                errMsg = "";
                // Delimiters come back as tokens so empty fields can be seen: a comma right after
                // a value is skipped, but a comma that follows another comma counts as an empty
                // field.
                StringTokenizer st = new StringTokenizer(line, IMP_SEPARATOR, true);

                boolean prevNotNull = true;
                col = 0; // col no
                oldRouteNrStr = null;
                oldStopNrStr = null;
                newRouteNrStr = null;
                newStopNrStr = null;
                // read fields
                while (st.hasMoreTokens()) {
                    hlp = st.nextToken();
                    // For 12,3,14,5 the four values fill columns 1 to 4. For 12,,14,5 the second
                    // comma becomes column 2 with a null old stop. A leading comma is skipped like
                    // a comma after a value, because prevNotNull starts as true.
                    if (hlp.equalsIgnoreCase(IMP_SEPARATOR) && prevNotNull) {
                        prevNotNull = false;
                        continue;
                    }
                    prevNotNull = true;

                    col++;
                    switch (col) {
                        case 1:
                            if (!hlp.equalsIgnoreCase(IMP_SEPARATOR)) {
                                oldRouteNrStr = hlp;
                            } else {
                                oldRouteNrStr = null;
                            }
                            break;
                        case 2:
                            if (!hlp.equalsIgnoreCase(IMP_SEPARATOR)) {
                                oldStopNrStr = hlp;
                            } else {
                                oldStopNrStr = null;
                            }
                            break;
                        case 3:
                            if (!hlp.equalsIgnoreCase(IMP_SEPARATOR)) {
                                newRouteNrStr = hlp;
                            } else {
                                newRouteNrStr = null;
                            }
                            break;
                        case 4:
                            if (!hlp.equalsIgnoreCase(IMP_SEPARATOR)) {
                                newStopNrStr = hlp;
                            } else {
                                newStopNrStr = null;
                            }
                            break;
                    }

                }
                // POST readline line handling
                if (col != NUMBER_OF_LINE_FIELDS && prevNotNull || col != NUMBER_OF_LINE_FIELDS - 1 && !prevNotNull) {
                    lineOk = false;
                    errMsg = res.getString("msgLineNotOk") + " " + line;
                } else {
                    lineOk = true;
                }
                // Each later check runs only while the line is still ok, so the log names only the
                // first problem found.
                if (lineOk && (oldRouteNrStr == null || oldRouteNrStr.trim().equalsIgnoreCase(""))) {
                    lineOk = false;
                    errMsg = res.getString("msgOldRoute");
                }

                if (lineOk && (oldStopNrStr == null || oldStopNrStr.trim().equalsIgnoreCase(""))) {
                    lineOk = false;
                    errMsg = res.getString("msgOldStop");
                }

                if (lineOk && (newRouteNrStr == null || newRouteNrStr.trim().equalsIgnoreCase(""))) {
                    lineOk = false;
                    errMsg = res.getString("msgNewRoute");
                }

                if (lineOk && (newStopNrStr == null || newStopNrStr.trim().equalsIgnoreCase(""))) {
                    lineOk = false;
                    errMsg = res.getString("msgNewStop");
                }
                int oldRouteNr = 0;
                int newRouteNr = 0;
                int oldStopNr = 0;
                int newStopNr = 0;

                // Parsing starts only once all four fields are present, and stops at the first
                // field that is not an int.
                if (lineOk) {
                    try {
                        oldRouteNr = Integer.parseInt(oldRouteNrStr);
                    } catch (NumberFormatException nfe) {
                        oldRouteNr = 0;
                        errMsg = res.getString("msgOldRouteNotNumber");
                        lineOk = false;
                    }
                }
                if (lineOk) {
                    try {
                        oldStopNr = Integer.parseInt(oldStopNrStr);
                    } catch (NumberFormatException nfe) {
                        oldStopNr = 0;
                        errMsg = res.getString("msgOldStopNotNumber");
                        lineOk = false;
                    }
                }
                if (lineOk) {
                    try {
                        newRouteNr = Integer.parseInt(newRouteNrStr);
                    } catch (NumberFormatException nfe) {
                        newRouteNr = 0;
                        errMsg = res.getString("msgNewRouteNotNumber");
                        lineOk = false;
                    }
                }
                if (lineOk) {
                    try {
                        newStopNr = Integer.parseInt(newStopNrStr);
                    } catch (NumberFormatException nfe) {
                        newStopNr = 0;
                        errMsg = res.getString("msgNewStopNotNumber");
                        lineOk = false;
                    }
                }

                if (lineOk) {
                    errMsg = processLine(proxyPL, log, plant, oldRouteNr, newRouteNr, oldStopNr, newStopNr);
                    // processLine logs its own row, so only the count changes here.
                    if (errMsg != null) {
                        lineOk = false;
                    } else {
                        lineOk = true;
                    }

                    if (lineOk) {
                        linesOk++;
                    } else {
                        linesError++;
                    }
                } else {
                    linesError++;
                    // Rejected lines are logged as errors, indented by 59 spaces, the width of the
                    // six columns plus seven separators, so the text starts under the status
                    // column.
                    errMsg = formatString(SPACE, IMPCOL1 + IMPCOL2 + IMPCOL3 + IMPCOL4 + IMPCOL5 + IMPCOL6 + 7, ' ') + res.getString("msgLogErrorAtLine") + " " + nf0.format(crtLine) + ": " + errMsg;
                    showMessage(proxyPL, log, errMsg, true);
                }
            }
        } catch (ServerArchipelException | IOException ex) {
            ExceptionHandlerServer.handle(ex, "");
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException ioe) {
                ExceptionHandlerServer.handleWithLogOnly(ioe, "");
            }
        }
        // The counts go at fixed positions 0 and 1, which is where doImportRouteStopChanges reads
        // them.
        result.add(0, Integer.valueOf(linesOk));
        result.add(1, Integer.valueOf(linesError));

        return result;
    }

    /**
     * Finds the old and new route by number for the plant, their route controls for currentDate
     * and the old stop on the old route control, stopping at the first one missing. An existing
     * stop with the new number on the new route control only raises a warning, and the move still
     * goes ahead. Logs one row of the six columns plus a status, and returns null on success or
     * the error message otherwise.
     */
    private String processLine(ProxyCallbackProgressListener proxyPL, FileWriter log, Plant plant, int oldRouteNr,
            int newRouteNr, int oldStopNr, int newStopNr) throws ServerArchipelException {
        String errMsg = null;

        Route oldRoute = null;
        Route newRoute = null;

        RouteControl oldRC = null;
        RouteControl newRC = null;
        Stop oldStop = null;
        Stop newStop = null;

        boolean lineOk = true;

        if (lineOk) {
            // get oldRoute
            oldRoute = pdRoute.getRouteByNumberDayAndPlant(oldRouteNr, -1L, plant.getID());
            if (oldRoute == null) {
                errMsg = res.getString("msgOldRouteNotFound") + " " + res.getString("msgLogRouteNr") + " " + oldRouteNr + " " + res.getString("msgLogPlant") + " " + plant.getCode();
                lineOk = false;
            }
        }
        if (lineOk) {
            // get newRoute
            newRoute = pdRoute.getRouteByNumberDayAndPlant(newRouteNr, -1L, plant.getID());
            if (newRoute == null) {
                errMsg = res.getString("msgNewRouteNotFound") + " " + res.getString("msgLogRouteNr") + " " + newRouteNr + " " + res.getString("msgLogPlant") + " " + plant.getCode();
                lineOk = false;
            }
        }

        if (lineOk) {
            // get oldRC
            oldRC = pdRouteControl.getRCForOptimizingStatus(oldRoute.getID(), currentDate);
            if (oldRC == null) {
                errMsg = res.getString("msgOldRouteControlNotFound") + " " + res.getString("msgLogRouteNr") + " " + oldRoute.getRouteNumber() + " " + res.getString("msgLogPlant") + " " + plant.getCode();
                lineOk = false;
            } else {
                // Attaching the route lets the log row and processImportRouteStopChanges read the
                // route number and ID from the route control.
                oldRC.setRoute(oldRoute);
            }
        }

        if (lineOk) {
            // get newRC
            newRC = pdRouteControl.getRCForOptimizingStatus(newRoute.getID(), currentDate);
            if (newRC == null) {
                errMsg = res.getString("msgNewRouteControlNotFound") + " " + res.getString("msgLogRouteNr") + " " + newRoute.getRouteNumber() + " " + res.getString("msgLogPlant") + " " + plant.getCode();
                lineOk = false;
            } else {
                newRC.setRoute(newRoute);
            }
        }

        if (lineOk) {
            // get oldStop
            oldStop = pdStop.getStopForOptimizingStatusImport(oldRC.getID(), oldStopNr);
            if (oldStop == null) {
                errMsg = res.getString("msgOldStopNotFound") + " " + res.getString("msgLogRouteNr") + " " + oldRoute.getRouteNumber() + " " + res.getString("msgLogPlant") + " " + plant.getCode()
                        + " " + res.getString("msgLogDrivingDate") + " " + dateFormatImp.format(oldRC.getDrivingDate())
                        + " " + res.getString("msgLogStopNr") + " " + oldStopNr;
                lineOk = false;
            }
        }
        if (lineOk) {
            // warn if the new stop already exists on the new route
            newStop = pdStop.getStopForOptimizingStatusImport(newRC.getID(), newStopNr);
            if (newStop != null) {
                errMsg = res.getString("msgNewStopAlreadyExists");
            }
        }

        String logLine = "";
        String hlp = "";
        hlp = "";
        // Each column falls back to blanks when its object was not found, so partial rows still
        // line up; the new stop column shows a number only when a stop already held that number.
        if (oldRC != null) {
            hlp = formatNumber(oldRC.getRoute().getRouteNumber(), IMPCOL1);
        } else {
            hlp = formatString(SPACE, IMPCOL1, ' ');
        }
        logLine = logLine + hlp + SPACE;
        hlp = "";
        if (oldStop != null) {
            hlp = formatNumber(oldStop.getStopNumber(), IMPCOL2);
        } else {
            hlp = formatString(SPACE, IMPCOL2, ' ');
        }
        logLine = logLine + hlp + SPACE;
        hlp = "";
        if (oldRC != null) {
            hlp = formatString(dateFormatImp.format(oldRC.getDrivingDate()), IMPCOL3);
        } else {
            hlp = formatString(SPACE, IMPCOL3, ' ');
        }
        logLine = logLine + hlp + SPACE;
        logLine += SPACE;
        hlp = "";
        if (newRC != null) {
            hlp = formatNumber(newRC.getRoute().getRouteNumber(), IMPCOL4);
        } else {
            hlp = formatString(SPACE, IMPCOL4, ' ');
        }
        logLine = logLine + hlp + SPACE;
        hlp = "";
        if (newStop != null) {
            hlp = formatNumber(newStop.getStopNumber(), IMPCOL5);
        } else {
            hlp = formatString(SPACE, IMPCOL5, ' ');
        }
        logLine = logLine + hlp + SPACE;
        hlp = "";
        if (newRC != null) {
            hlp = formatString(dateFormatImp.format(newRC.getDrivingDate()), IMPCOL6);
        } else {
            hlp = formatString(SPACE, IMPCOL6, ' ');
        }
        logLine = logLine + hlp + SPACE;

        String msg = "";
        // After a warning, the row is printed once with the warning, and the OK or error line that
        // follows is indented by 59 spaces instead of repeating the columns.
        if (lineOk) {
            if (errMsg != null) {
                msg = logLine + res.getString("msgLogWarning") + " " + errMsg;
                showMessage(proxyPL, log, msg, false, true);
                logLine = formatString("", IMPCOL1 + IMPCOL2 + IMPCOL3 + IMPCOL4 + IMPCOL5 + IMPCOL6 + 7);
            }

            // errMsg is cleared so a warning does not count the line as failed; only an exception
            // while storing sets it again.
            errMsg = null;
            try {
                processImportRouteStopChanges(oldRC, newRC, oldStop, newStop, newStopNr);

                msg = logLine + res.getString("magLogOk");
                showMessage(proxyPL, log, msg);

            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
                errMsg = ex.getMessage();
                msg = logLine + errMsg;
                showMessage(proxyPL, log, msg, true);
            }

        } else {
            msg = logLine + res.getString("msgLogError") + " " + errMsg;
            showMessage(proxyPL, log, msg);
        }

        return errMsg;
    }

    /**
     * Stores one move. The new route control gets optimizing status 2 and a packing status merged
     * by getPackingStatus. When the route differs, the old stop is copied onto the new route
     * control with the new number and status 3, and the old stop becomes status 2 and points to
     * the copy; on the same route the old stop is only renumbered. Straight-even-return records
     * follow the copy, and packing notes are updated in both cases.
     */
    private void processImportRouteStopChanges(RouteControl oldRC, RouteControl newRC, Stop oldStop, Stop newStop, int newStopNr) throws ServerArchipelException {
        newRC.setOptimizingStatus(2);
        newRC.setPackingstatus(getPackingStatus(oldRC.getPackingstatus(), newRC.getPackingstatus()));
        pdRouteControl.store(newRC);

        // create a new stop if the route changed
        Stop newStop2 = null;
        // The copy is created before the old stop is stored, because the old stop's moveToStop and
        // the record updates below need the copy's stored ID.
        if (oldRC.getRoute().getID() != newRC.getRoute().getID()) {
            newStop2 = oldStop.makeCopy();
            // The copy's ID is cleared to -1 before create, and the ID that create returns is set
            // back on it.
            newStop2.setID(-1L);
            newStop2.setRouteControl(newRC);
            newStop2.setStopNumber(newStopNr);
            newStop2.setStatus(3);
            newStop2.setMoveToStop(null);
            newStop2.setID(pdStop.create(newStop2));
        }

        // update oldRC
        pdRouteControl.loadInfo(oldRC);
        oldRC.setOptimizingStatus(2);
        pdRouteControl.store(oldRC);

        // update oldstop
        if (oldRC.getRoute().getID() != newRC.getRoute().getID()) {
            oldStop.setStatus(2); // moved out
            oldStop.setMoveToStop(newStop2);
        } else {
            oldStop.setStopNumber(newStopNr);
        }

        pdStop.store(oldStop);

        if (newStop2 != null) {
            pdStraightEvenReturn.updateRecordsForMoveStop(oldStop.getID(), newStop2.getID());
        }

        // On the same route only -1 is passed for the new stop, route control and route, together
        // with the new stop number.
        if (oldRC.getRoute().getID() != newRC.getRoute().getID()) {
            pdPackingNote.updateForExternalOptimizing(oldStop.getID(), newStop2.getID(), newRC.getID(), newStopNr, newRC.getRoute().getID());
        } else {
            pdPackingNote.updateForExternalOptimizing(oldStop.getID(), newStop2 != null ? newStop2.getID() : -1L, -1L, newStopNr, -1L);
        }
    }

    /**
     * Starts from the new route control's packing status and applies three rules in order: old 2
     * with new 1 gives 2, old 3 always gives 3, and new 4 with old 1 or 2 gives 2. So (2,1) gives
     * 2, (3,4) gives 3, (1,4) gives 2 and (1,1) stays 1.
     */
    private int getPackingStatus(int oldRCStatus, int newRCStatus) {
        int newStatus = newRCStatus;

        if (oldRCStatus == 2) {
            if (newRCStatus == 1) {
                newStatus = 2;
            }
        }

        if (oldRCStatus == 3) {
            newStatus = 3;
        }

        if (newRCStatus == 4)
        {
            if (oldRCStatus == 1 ||
                    oldRCStatus == 2)
            {
                newStatus = 2;
            }
        }

        return newStatus;
    }

    /**
     * Creates a log file in the processes log folder, named after fileName with a timestamp
     *
     * @param fileName the string with which the log file name will start
     */
    protected File createLogFile(String fileName) {
        // The stamp has minute resolution, so two runs in the same minute get the same name, which
        // has the form name, underscore, yyyyMMdd, underscore, HH, h, mm and .txt.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
        String logMask = sdf.format(cal.getTime());
        fileName += "_" + logMask + ".txt";
        String folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + LOG_SUB_FOLDER;
        HelperTools.makeFolder(folder);
        return new File(folder, fileName);
    }

    /*
     * string formatting methods
     */
    private static String formatString(String str, int strLen, boolean rightAlign) {
        return formatString(str, strLen, rightAlign, ' ');
    }

    /**
     * Null becomes empty. The text is cut to strLen before it is trimmed, then padded with filler
     * on the left when right-aligned and on the right otherwise. At width 3, ' ab' is kept,
     * trimmed to 'ab' and padded to ' ab' right-aligned or 'ab ' left-aligned; 'abcd' becomes
     * 'abc'.
     */
    private static String formatString(String str, int strLen, boolean rightAlign, char filler) {
        String hlp = str;
        if (hlp == null) {
            hlp = "";
        }

        if (hlp.length() > strLen) {
            hlp = hlp.substring(0, strLen);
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

    private String formatNumber(long nr, int strLen) {
        return formatNumber(nr, strLen, false, false);
    }

    /**
     * Negative numbers print as an empty, padded field. Numbers that are too long keep their
     * leftmost digits unless truncLeft is set, and every call here leaves it false, so 1234567 in
     * width 6 gives 123456. With leadZero the padding is zeros on the left, so 42 in width 4 gives
     * 0042; otherwise it is spaces.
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
                hlp = hlp.substring(0, strLen);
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
     * Replaces cr or lf with #
     *
     * @param input the string that needs formatting
     * @return formatted string
     */
    private static String replaceCrLF(String input) {
        // Line feeds are replaced before carriage returns, so a CRLF pair is already ## when the
        // third replacement runs: a\r\nb gives a##b.
        String sbuf = "";

        if (input == null) {
            return "";
        }
        sbuf = input.replaceAll(LF, "#"); // LF
        sbuf = sbuf.replaceAll(CR, "#"); // CR
        sbuf = sbuf.replaceAll(CRLF, "#"); //CRLF
        return sbuf;
    }

    /**
     * Replaces cr or lf with empty string
     *
     * @param input the string that needs formatting
     * @return formatted string
     */
    private static String removeCrLF(String input) {
        // Removes each character on its own, so any mix of CR and LF disappears; a\r\nb gives ab.
        String sbuf = "";

        if (input == null) {
            return "";
        }
        sbuf = input.replaceAll(LF, ""); // LF
        sbuf = sbuf.replaceAll(CR, ""); // CR
        sbuf = sbuf.replaceAll(CRLF, ""); //CRLF
        return sbuf;
    }

    /**
     * Removes line breaks and ; signs from a string
     *
     * @param input the string that needs formatting
     * @return formatted string
     */
    private String fmt(String input) {
        // Null becomes empty; a;b\r\nc becomes abc.
        if (input == null) {
            return "";
        }
        String out = removeCrLF(input);
        out = out.replaceAll(SEMICOLON, "");
        return out;
    }

    /**
     * Parses dd-MM-yyyy with a default SimpleDateFormat, which is lenient, and returns a
     * java.sql.Date, or null when parsing fails. Because of the leniency, day 32 rolls into the
     * next month instead of failing.
     */
    private Date getDateFromString(String input) {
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
            return new Date(cal.getTime().getTime());
        } else {
            return null;
        }
    }

    /**
     * writes a specified message and a line separator to the log
     *
     * @param fw the FileWriter to which the message is writted
     * @param message the string that needs to be written to the file
     * @throws java.io.IOException
     */
    protected static void addToLog(FileWriter fw, String message) throws IOException {
        // A null message is written as the text null, because of string concatenation.
        fw.write(message + CRLF);
    }

    /**
     * tries to close the log file
     *
     * @param fw the file that has to be closed
     */
    private void closeLog(FileWriter fw) {
        // Used on early exits of doExport; a failure while closing is only logged.
        try {
            if (fw != null) {
                fw.close();
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("titleExternalRouteOptimizing"));
        }
    }

    /**
     * shows a message in the proxyPL and in the log
     *
     * @param fw
     * @param proxyPL
     * @param message
     */
    protected static void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message) {
        showMessage(proxyPL, fw, message, false);
    }

    /**
     * shows a message in the proxyPL and in the log
     *
     * @param fw
     * @param proxyPL
     * @param message
     * @param isError
     */
    protected static void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message, boolean isError) {
        showMessage(proxyPL, fw, message, isError, false);
    }

    /**
     * shows a message in the proxyPL and in the log
     *
     * @param fw
     * @param proxyPL
     * @param message
     * @param isError
     * @param isWarning
     */
    protected static void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter fw, String message, boolean isError, boolean isWarning) {

        // The log line is written first; a failed write is only logged, and the callback still
        // gets the message. Error takes precedence over warning, and with neither flag set the
        // message is shown as plain.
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
                if (isWarning) {
                    proxyPL.setWarningMessage(message);
                } else {
                    proxyPL.setMessage(message);
                }
            }
        }
    }

}

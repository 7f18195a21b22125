/*
 * Imports product assignments for unique residential items from the comma-separated file
 * PWBIMP.CSV in the folder named by the plant setting IMPDIRPWBASSIGN. importProduct reads the
 * file line by line and checks each line in turn: customer, item code, product, finishing method,
 * then the customer's product list. In a real run it hands each accepted line to processLine,
 * which updates the item, creates or updates its product record, records a scan, and then commits
 * or rolls back. Every result goes to a fixed-width, timestamped log in the Processes subfolder of
 * the log folder and to the progress callback, and rejected lines are copied to PWBIMP.err for
 * re-import. A test run does the same checks and logging but makes no database changes, writes no
 * error lines and leaves the input file in place; a real run deletes the input file at the end.
 */
package obvatia.bl.product;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.pwb.ResidentialItemScan;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDProductSize;
import obvatia.dal.pwb.IPDResidentialItemScan;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.dal.pwb.IPDUniqueResidentialItemProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup its own instance, so the per-run state held in fields
 * (session, progress proxy) is not shared between imports.
 */
@Service
@Scope("prototype")
public class ImportProductAssign implements MethodObject {
    /**
     * Message bundle in the session's language, with the country of the JVM default locale; all
     * log, progress and status texts come from it.
     */
    private ABSResourceBundle res;
    /**
     * Session captured at construction; supplies plant, user name, locale and workstation code for
     * the whole run.
     */
    private Session session;

    /**
     * Subfolder of the log folder that receives one log file per run; importProduct creates it
     * when absent.
     */
    public static final String PROCESSED_DIR = "Processes";

    private IPDProduct pdProduct;

    private IPDUniqueResidentialItem pdUniqueResidentialItem;

    private IPDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;

    /**
     * Formats the date column of each log line as day-month-two-digit-year.
     */
    private SimpleDateFormat dfLog = new SimpleDateFormat("dd-MM-yy");

    /**
     * Formats the import start time written in the log header.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    /**
     * CRLF is written regardless of platform, so the log and error file use Windows line ends
     * everywhere.
     */
    private static final String NEWLINE = "\r\n";

    /**
     * Created anew at the start of each importProduct; writeLineErrorInLog uses it, so that method
     * only works once an import has started.
     */
    private ProxyCallbackProgressListener proxyPL;

    private IPDProductFinishingMethod pdProductFinishingMethod;

    private IPDProductListPerCustomer pdProductListPerCustomer;

    private IPDProductSize pdProductSize;

    private IPDResidentialItemScan pdResidentialItemScan;

    /**
     * Requires a current session on this thread, since the bundle locale is built from the session
     * language code, lower-cased.
     */
    public ImportProductAssign() throws ServerArchipelException {
        session = AppServer.getCurrentSession();
        res = ABSResourceBundle.getBundle("ServerMessages_Res",
                new Locale(session.getCurrentLanguage().getCode().toLowerCase(), Locale.getDefault().getCountry()));
    }

    /**
     * To check if a line has the six fields and a numeric customer number, so it can be split
     * 
     * @param line
     * @return boolean
     */
    private boolean isParsableLine(String line) {
        // The -1 limit keeps trailing empty fields, so the test only needs five commas: "7,,,,,"
        // passes with six fields, while "7,a,b,c,d" has five and is rejected.
        if (line.split(",", -1).length < 6) {
            return false;
        }
        // The first field must be a plain long; leading or trailing spaces make parseLong throw,
        // so " 7,..." is rejected even though later fields are trimmed.
        try {
            Long.parseLong(line.substring(0, line.indexOf(',')));
            return true;
        } catch (NumberFormatException ne) {
            return false;
        }
    }

    /**
     * To check if the time is in the right format (ddMMyy)
     * 
     * @param time
     * @return boolean
     */
    private boolean checkDateTime(String time) {
        if (time.length() != 6) {
            return false;
        }

        try {
            int dd = Integer.parseInt(time.substring(0, 2));
            int mm = Integer.parseInt(time.substring(2, 4));
            int yy = Integer.parseInt(time.substring(4, 6));

            if (mm < 0 || mm > 12) {
                return false;
            }

            if (dd < 0 || dd > 31) {
                return false;
            }

            if (yy < 0) {
                return false;
            }

            return true;
        } catch (NumberFormatException ne) {
            return false;
        }

    }

    /**
     * To write the errors of the import in a separate file for re-importing
     * them. Only errors that cause complete non-import are written. Nothing is
     * written during a test run.
     * 
     * @param line
     * @param errFile
     * @param bTestRun
     */
    private void writeLineInErrorFile(String line, BufferedWriter errFile, boolean bTestRun) {
        // In a test run nothing is written, although the caller still opens the error file.
        if (bTestRun) {
            return;
        }
        // A write failure is only logged, so one bad write does not stop the import.
        try {
            errFile.write(line);
            errFile.write(NEWLINE);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrorFile") + " " + ex.getMessage());
        }
    }

    /**
     * To write the result of an imported line in the logfile
     * 
     * @param log
     * @param cust
     *            customernumber
     * @param date
     * @param idCode
     * @param prodCode
     * @param finMethod
     * @param qualityGrade
     * @param statusError
     *            result
     */
    private void writeLineErrorInLog(OutputStreamWriter log, long cust, java.util.Date date, String idCode,
            String prodCode, String finMethod, String qualityGrade, String statusError) {
        // Passes an empty date text so the callee formats the given date instead.
        writeLineErrorInLog(log, cust, "", date, idCode, prodCode, finMethod, qualityGrade, statusError);

    }

    /**
     * Builds one log row with the same column widths as the header in importProduct (12, 12, 20,
     * 15, 10, 10, 40); the status gets a leading space so it stands apart from the grade column.
     */
    private void writeLineErrorInLog(OutputStreamWriter log, long cust, String sDate, java.util.Date date,
            String idCode, String prodCode, String finMethod, String qualityGrade, String statusError) {
        String strLog = "";
        // The formatted date is used when no date text is given
        if (sDate.equals("")) {
            strLog = ABSUtil.rightPad(cust + "", 12, ' ') + ABSUtil.rightPad(dfLog.format(date), 12, ' ')
                    + ABSUtil.rightPad(idCode, 20, ' ') + ABSUtil.rightPad(prodCode, 15, ' ')
                    + ABSUtil.rightPad(finMethod, 10, ' ') + ABSUtil.rightPad(qualityGrade, 10, ' ')
                    + ABSUtil.rightPad(" " + statusError, 40, ' ');
        } else {
            strLog = ABSUtil.rightPad(cust + "", 12, ' ') + ABSUtil.rightPad(sDate, 12, ' ')
                    + ABSUtil.rightPad(idCode, 20, ' ') + ABSUtil.rightPad(prodCode, 15, ' ')
                    + ABSUtil.rightPad(finMethod, 10, ' ') + ABSUtil.rightPad(qualityGrade, 10, ' ')
                    + ABSUtil.rightPad(" " + statusError, 40, ' ');
        }
        // Flushing after every row keeps the log file current while a long import runs.
        try {
            log.write(strLog);
            log.write(NEWLINE);
            log.flush();
        } catch (Exception ex) {
            // The failure also goes to the progress display, so the user sees it even though the
            // row is missing from the file.
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrorFile") + " " + ex.getMessage());
            proxyPL.setMessage(res.getString("msgErrorFile"));
        }
        // Runs whether or not the file write succeeded; each call advances the progress bar
        // exactly once.
        proxyPL.setMessage(strLog);
        proxyPL.incrementBar();
    }

    /**
     * To import the product assign for unique residential items
     * 
     * @param progress
     * @param btestRun
     */
    public void importProduct(CallbackObject progress, boolean btestRun) {
        // Wraps the caller's callback; every message and bar step of this run goes through it.
        proxyPL = new ProxyCallbackProgressListener(progress);
        BufferedReader reader = null;
        BufferedWriter errFile = null;
        OutputStreamWriter log = null;
        File pwbFile = null;

        try {
            proxyPL.startProcess();

            // mkdir creates only the last folder level, so the log folder itself must already
            // exist for the log file to open.
            File processedDir = new File(ABSFolders.getInstance().getLogFolder() + File.separatorChar + PROCESSED_DIR);
            if (!processedDir.exists() || !processedDir.isDirectory()) {
                processedDir.mkdir();
            }
            // The current timestamp in the name gives each run its own log file.
            String path2 = ABSFolders.getInstance().getLogFolder() + File.separatorChar + PROCESSED_DIR
                    + File.separatorChar + "ImportProductAssignLog" + "_"
                    + ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())) + ".txt";

            log = new FileEncodingWriter(path2);
            String folderImport = "";
            
            // If the setting cannot be read the run is abandoned; the return still passes through
            // finally, which closes the log, and no input file is touched.
            try {
                folderImport = AppServer.getInstance()
                        .getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "IMPDIRPWBASSIGN");

                // Adds a separator when the setting lacks one, so the file names below can simply
                // be appended.
                if (!(folderImport.endsWith("/")) && !(folderImport.endsWith("\\"))) {
                    folderImport += File.separatorChar;
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, res.getString("importProduct"),
                        res.getString("msgError_getting_system") + " " + "IMPDIRPWBASSIGN", true, true);
                proxyPL.endProcess(session);
                return;
            }
            File file = new File(folderImport + "PWBIMP.CSV");
            // An unreadable input file leaves a log with only this message and no header; pwbFile
            // is still null, so finally deletes nothing.
            if (!file.canRead()) {
                file = null;
                log.write(res.getString("msgCannotReadFile") + " " + folderImport + "PWBIMP.CSV");
                proxyPL.endProcess(session);
                return;
            } else {
                log.write(res.getString("importProduct"));
                proxyPL.setMessage(res.getString("importProduct"));
                log.write(NEWLINE);
                log.write(res.getString("importDateTime") + " "
                        + dateTimeFormat.format(new Timestamp(System.currentTimeMillis())));
                proxyPL.setMessage(res.getString("importDateTime") + " "
                        + dateTimeFormat.format(new Timestamp(System.currentTimeMillis())));
                log.write(NEWLINE);
                log.write(res.getString("msgSystemUser") + " "
                        + session.getSysUserProfile().getFullName());
                proxyPL.setMessage(res.getString("msgSystemUser") + " "
                        + session.getSysUserProfile().getFullName());
                log.write(NEWLINE);
                // The newline after this is written in both cases, so real and test logs have the
                // same layout below.
                if (btestRun) {
                    log.write(res.getString("Test_Run"));
                }
                log.write(NEWLINE);
                log.write(NEWLINE);
                // Two-line column header; widths match the data rows written by
                // writeLineErrorInLog, with the second line holding the sub-captions.
                log.write(ABSUtil.rightPad(res.getString("Customer"), 12, ' ')
                        + ABSUtil.rightPad(res.getString("msgAssign"), 12, ' ')
                        + ABSUtil.rightPad(res.getString("msgUniqueID"), 20, ' ')
                        + ABSUtil.rightPad(res.getString("msgSPProduct"), 15, ' ')
                        + ABSUtil.rightPad(res.getString("msgFinishing"), 10, ' ')
                        + ABSUtil.rightPad(res.getString("msgQuality"), 10, ' ')
                        + ABSUtil.rightPad(res.getString("msgStatus_"), 40, ' '));
                log.write(NEWLINE);

                log.write(ABSUtil.rightPad(res.getString("msgCode"), 12, ' ')
                        + ABSUtil.rightPad(res.getString("msgDate"), 12, ' ') + ABSUtil.rightPad("", 20, ' ')
                        + ABSUtil.rightPad(res.getString("msgCode"), 15, ' ')
                        + ABSUtil.rightPad(res.getString("msgMethod"), 10, ' ')
                        + ABSUtil.rightPad(res.getString("msgGrade"), 10, ' '));
                proxyPL.setMessage(ABSUtil.rightPad(res.getString("Customer"), 12, ' ')
                        + ABSUtil.rightPad(res.getString("msgAssign"), 12, ' ')
                        + ABSUtil.rightPad(res.getString("msgUniqueID"), 20, ' ')
                        + ABSUtil.rightPad(res.getString("msgSPProduct"), 15, ' ')
                        + ABSUtil.rightPad(res.getString("msgFinishing"), 10, ' ')
                        + ABSUtil.rightPad(res.getString("msgQuality"), 10, ' ')
                        + ABSUtil.rightPad(res.getString("msgStatus_"), 40, ' '));
                proxyPL.setMessage(ABSUtil.rightPad(res.getString("msgCode"), 12, ' ')
                        + ABSUtil.rightPad(res.getString("msgDate"), 12, ' ') + ABSUtil.rightPad("", 20, ' ')
                        + ABSUtil.rightPad(res.getString("msgCode"), 15, ' ')
                        + ABSUtil.rightPad(res.getString("msgMethod"), 10, ' ')
                        + ABSUtil.rightPad(res.getString("msgGrade"), 10, ' '));
                log.write(NEWLINE);
                log.write("-----------------------------------------------------------------------------");
                log.write("----------------------------------------------");
                proxyPL.setMessage(
                        "---------------------------------------------------------------------------------------------------------------------------");
                log.write(NEWLINE);
                // Kept so finally can delete the input file after a real run.
                pwbFile = new File(folderImport + "PWBIMP.CSV");

                // Create Reader and ErrorFile
                reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(folderImport + "PWBIMP.CSV"), StandardCharsets.UTF_8));
                // Opened even in a test run; writeLineInErrorFile then writes nothing to it.
                errFile = new BufferedWriter(new FileEncodingWriter(folderImport + "PWBIMP.err", true));

                // Reading stops at end of file or at the first empty line, so any lines after a
                // blank line are neither read, counted nor deleted-safe: they go when the file is
                // deleted.
                String line = reader.readLine();

                String saveLine = "";
                int row = 0;
                int rowsImported = 0;
                String sWarning = "";

                // One timestamp taken before the loop serves as the assign date for every line and
                // as the reference date for the customer product list check; the date field in the
                // file is not used.
                Date date = new java.util.Date(System.currentTimeMillis());

                while (line != null && !line.equals("")) {
                    saveLine = line;
                    // row counts every line read, including rejected ones; rowsImported counts
                    // only lines that reach the end of the loop, and the summary reports their
                    // difference as errors.
                    row++;
                    sWarning = "";
                    String statusImported = res.getString("msgResultOk");

                    // Unparsable lines are logged raw rather than as a column row, since no fields
                    // could be extracted, and are copied to the error file.
                    if (!isParsableLine(line)) {
                        log.write(saveLine);
                        log.write(NEWLINE);
                        proxyPL.setMessage(saveLine);
                        proxyPL.incrementBar();
                        writeLineInErrorFile(saveLine, errFile, btestRun);

                        line = reader.readLine();
                        continue;
                    }

                    // Get customernumber
                    long custnr = Long.parseLong(line.substring(0, line.indexOf(',')));
                    line = line.substring(line.indexOf(',') + 1);

                    // Skip assigndate (the import date is used)
                    String aDate = line.substring(0, line.indexOf(','));
                    line = line.substring(line.indexOf(',') + 1);

                    // Get idcode
                    String idCode = line.substring(0, line.indexOf(',')).trim();
                    line = line.substring(line.indexOf(',') + 1);

                    // Get prodcode
                    String prodCode = line.substring(0, line.indexOf(',')).trim();
                    line = line.substring(line.indexOf(',') + 1);

                    // Get finmethod
                    String finMethod = line.substring(0, line.indexOf(',')).trim();
                    line = line.substring(line.indexOf(',') + 1);

                    // Get quality grade -> last one
                    String qualityGrade = "";
                    // The grade is the last field read: up to the next comma when more text
                    // follows, otherwise the whole trimmed remainder.
                    if ((line.indexOf(',')) > 0) {
                        qualityGrade = line.substring(0, line.indexOf(',')).trim();
                    } else {
                        qualityGrade = line.substring(0).trim();
                    }

                    // CHECKS
                    // ---------------

                    // First check: customernumber (without this no operations)
                    long custID = 0;
                    // No matching customer number surfaces as ExhaustedResultSetException; without
                    // the internal customer ID none of the later checks can run, so the line is
                    // rejected here.
                    try {
                        // get ID from Main table
                        custID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", custnr);
                    } catch (ExhaustedResultSetException exr) {
                        statusImported = res.getString("msgCustomerNotExist");
                        writeLineErrorInLog(log, custnr, date, idCode, prodCode, finMethod, qualityGrade,
                                statusImported);
                        writeLineInErrorFile(saveLine, errFile, btestRun);

                        line = reader.readLine();
                        continue;
                    }

                    // Second check: idcode
                    long id = 0;
                    try {
                        // Either a non-positive ID or NoDataFoundException means the item code is
                        // unknown; both give the same message.
                        id = pdUniqueResidentialItem.getUniqueResidentialItemID(idCode, false);
                        if (id <= 0) {
                            statusImported = res.getString("msgIDCodeNotExists");
                            writeLineErrorInLog(log, custnr, "", date, idCode, prodCode, finMethod, qualityGrade,
                                    statusImported);
                            writeLineInErrorFile(saveLine, errFile, btestRun);

                            line = reader.readLine();
                            continue;
                        }

                        // A result of "ERROR" rejects the line, any other non-empty text becomes a
                        // warning, and an empty result means no remark; the warning is only shown
                        // if all later checks pass.
                        String sResult = pdUniqueResidentialItem.checksForImportProdAssign(idCode, custID);

                        if (sResult.equals("ERROR")) {
                            statusImported = res.getString("msgIDCodeCust");
                            writeLineErrorInLog(log, custnr, date, idCode, prodCode, finMethod, qualityGrade,
                                    statusImported);
                            writeLineInErrorFile(saveLine, errFile, btestRun);

                            line = reader.readLine();
                            continue;
                        } else if (!sResult.equals("")) {
                            sWarning = res.getString("msgWarning") + " " + res.getString("msgProdWarning") + " "
                                    + sResult;
                        }

                    } catch (NoDataFoundException ndfex) {
                        statusImported = res.getString("msgIDCodeNotExists");
                        writeLineErrorInLog(log, custnr, date, idCode, prodCode, finMethod, qualityGrade,
                                statusImported);
                        writeLineInErrorFile(saveLine, errFile, btestRun);

                        line = reader.readLine();
                        continue;
                    }

                    // Third Check: Product
                    long prodID = -1;

                    try {
                        // An unknown product code surfaces as ExhaustedResultSetException and is
                        // reported by the catch below.
                        prodID = HelperService.getIDByCode("PRODUCT", "CODE", "PRODUCT_ID", prodCode);

                        Product product = new Product(prodID);
                        pdProduct.loadInfo(product);
                        // Only products whose merchandise type equals 5 are accepted; any other
                        // type rejects the line.
                        if (product.getTypeOfMerchandise() != 5) {
                            statusImported = res.getString("msgTypeProduct");
                            writeLineErrorInLog(log, custnr, date, idCode, prodCode, finMethod, qualityGrade,
                                    statusImported);
                            writeLineInErrorFile(saveLine, errFile, btestRun);

                            line = reader.readLine();
                            continue;
                        }
                    } catch (ExhaustedResultSetException ex) {
                        statusImported = res.getString("msgProdNotExits");
                        writeLineErrorInLog(log, custnr, date, idCode, prodCode, finMethod, qualityGrade,
                                statusImported);
                        writeLineInErrorFile(saveLine, errFile, btestRun);

                        line = reader.readLine();
                        continue;
                    }

                    // Fourth Check: FinishingMethod
                    long finID = -1;

                    try {
                        // The ExhaustedResultSetException catch below covers only an unknown
                        // finishing method code and a failed product list lookup, because the
                        // product was already resolved above.
                        finID = HelperService.getIDByCode("FINISHINGMETHOD", "CODE", "FINISHINGMETHOD_ID", finMethod);
                        // The finishing method must be one of those linked to the product,
                        // compared by ID; an empty or null list always rejects.
                        ArrayList prodFinMeths = pdProductFinishingMethod.loadAll(prodID, false, false);
                        boolean hasFM = false;
                        if (prodFinMeths != null && prodFinMeths.size() > 0) {
                            Iterator itProdFM = prodFinMeths.iterator();
                            while (itProdFM.hasNext()) {
                                ProductFinishingMethod pfm = (ProductFinishingMethod) itProdFM.next();
                                if (pfm.getID() == finID) {
                                    hasFM = true;
                                    break;
                                }
                            }
                        }

                        if (!hasFM) {
                            statusImported = res.getString("msgErrFinProd");
                            writeLineErrorInLog(log, custnr, date, idCode, prodCode, finMethod, qualityGrade,
                                    statusImported);
                            writeLineInErrorFile(saveLine, errFile, btestRun);

                            line = reader.readLine();
                            continue;
                        }

                        // Checked against the import date: -1 and 0 reject the line with two
                        // different messages, and any other value lets it pass.
                        int existsPLPC = pdProductListPerCustomer.checkImpProductAssignPLPC(custID, prodID, finID,
                                new java.sql.Date(date.getTime()));

                        if (existsPLPC == -1) {
                            statusImported = res.getString("msgErrPLPC");
                            writeLineErrorInLog(log, custnr, date, idCode, prodCode, finMethod, qualityGrade,
                                    statusImported);
                            writeLineInErrorFile(saveLine, errFile, btestRun);

                            line = reader.readLine();
                            continue;
                        }

                        if (existsPLPC == 0) {
                            statusImported = res.getString("msgErrPLPCInactive");
                            writeLineErrorInLog(log, custnr, date, idCode, prodCode, finMethod, qualityGrade,
                                    statusImported);
                            writeLineInErrorFile(saveLine, errFile, btestRun);

                            line = reader.readLine();
                            continue;
                        }

                    } catch (ExhaustedResultSetException ex) {
                        statusImported = res.getString("msgErrFinMethod");
                        writeLineErrorInLog(log, custnr, date, idCode, prodCode, finMethod, qualityGrade,
                                statusImported);
                        writeLineInErrorFile(saveLine, errFile, btestRun);

                        line = reader.readLine();
                        continue;
                    }

                    String processLine = "";
                    // Only a real run touches the database; in a test run processLine stays empty,
                    // so a line that passed the checks is reported as OK or with its warning.
                    if (!btestRun) {
                        processLine = processLine(id, prodID, finID, qualityGrade, date);

                        // A non-empty result is the error text from processLine, whose changes for
                        // that line were rolled back.
                        if (!processLine.equals("")) {
                            writeLineErrorInLog(log, custnr, date, idCode, prodCode, finMethod, qualityGrade,
                                    processLine);
                            writeLineInErrorFile(saveLine, errFile, btestRun);

                            line = reader.readLine();
                            continue;
                        }
                    }

                    // All checks passed -> OK
                    if (processLine.equals("")) {
                        // Check if there is a warning
                        if (!sWarning.equals("")) {
                            statusImported = sWarning;
                            writeLineErrorInLog(log, custnr, date, idCode, prodCode, finMethod, qualityGrade,
                                    statusImported);
                        } else {
                            statusImported = "OK";
                            writeLineErrorInLog(log, custnr, date, idCode, prodCode, finMethod, qualityGrade,
                                    statusImported);
                        }
                    }
                    line = reader.readLine();

                    // Also counted in a test run, so the OK total there means lines that would be
                    // imported.
                    rowsImported++;

                    // Accepted lines advance the bar here and again inside writeLineErrorInLog,
                    // whereas rejected lines advance it once.
                    proxyPL.incrementBar();
                }

                // Summary totals, written only when the loop ran to its end.
                log.write(NEWLINE);
                log.write("-----------------------------------------------------------------------------");
                log.write("----------------------------------------");
                proxyPL.setMessage(
                        "---------------------------------------------------------------------------------------------------------------------------");
                log.write(NEWLINE);
                log.write(res.getString("msgTotalNrRows") + " " + row);
                proxyPL.setMessage(res.getString("msgTotalNrRows") + " " + row);
                log.write(NEWLINE);
                log.write(res.getString("msgNrOfRowsOk") + " " + rowsImported);
                proxyPL.setMessage(res.getString("msgNrOfRowsOk") + " " + rowsImported);
                log.write(NEWLINE);
                log.write(res.getString("msgNrOfRowsErr") + " " + (row - rowsImported));
                proxyPL.setMessage(res.getString("msgNrOfRowsErr") + " " + (row - rowsImported));
                log.write(NEWLINE);
                if (btestRun) {
                    log.write(res.getString("msgTestRun"));
                    proxyPL.setMessage(res.getString("msgTestRun"));
                }
            }

        } catch (IOException | ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        } finally {
            // The input file is deleted after any real run that got as far as opening it, even one
            // ended by an exception; from then on rejected lines exist only in PWBIMP.err.
            try {
                if (errFile != null) {
                    errFile.close();
                }
                if (log != null) {
                    log.close();
                }
                if (reader != null) {
                    reader.close();
                }
                if (!btestRun && pwbFile != null) {
                    pwbFile.delete();
                }
            } catch (IOException iox) {
                ExceptionHandlerServer.handleWithLogOnly(iox, iox.getMessage());
            }
        }

        // Reached on normal completion and after a caught exception; the early returns above call
        // endProcess themselves.
        proxyPL.endProcess(session);
    }

    /**
     * To assign the product to a unique residential item and register the scan
     * 
     * @param id
     * @param prodID
     * @param finID
     * @param qualityGrade
     * @param assignDate
     * @return String, empty when successful, otherwise the error message
     */
    private String processLine(long id, long prodID, long finID, String qualityGrade, Date assignDate)
            throws ServerArchipelException {
        try {
            // today sets the last change date and the scan's year, week and day number, while
            // assignDate sets the assign date, the status change time and the scan time.
            java.sql.Date today = new java.sql.Date(System.currentTimeMillis());

            UniqueResidentialItem uri = new UniqueResidentialItem(id);

            java.sql.Date date = new java.sql.Date(assignDate.getTime());

            Timestamp timestamp = new Timestamp(assignDate.getTime());

            String sResult = "";
            // Update Status and last change date
            try {
                // Any failure while loading or storing the item rolls back and returns the
                // item-update message before other records are touched.
                pdUniqueResidentialItem.load(uri);

                // Update status if necessary and last change date

                uri.setLastChangeDate(today);
                // The quality grade from the file is stored as the item's remark, replacing the
                // earlier one.
                uri.setRemark(qualityGrade);

                // When the status code is not "10", the old status is kept as the last status, the
                // status becomes the "UR" status with code "10", and its change time is the assign
                // time.
                if (!"10".equals(uri.getStatus().getCode())) {
                    uri.setLastStatus(uri.getStatus());
                    Status ragStatus = new Status(AppServer.getInstance().getStatusID("UR", "10", session.getLocale()));
                    uri.setStatus(ragStatus);
                    uri.setStatusChangeDate(timestamp);
                }

                pdUniqueResidentialItem.store(uri);
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                Transaction.rollback();
                return res.getString("msgErrUpdRI");
            }

            // Update uriProduct record
            UniqueResidentialItemProduct uriProduct = new UniqueResidentialItemProduct(id);
            boolean stored = false;
            // First check if an UniqueResidentialItemProductobject already exists
            try {
                pdUniqueResidentialItemProduct.load(uriProduct);
                stored = true;
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            }

            try {
                uriProduct.setProduct(new Product(prodID));
                uriProduct.setFinishingMethod(new FinishingMethod(finID));
                // remove the SpecificColor and SpecificWashingProcess from the UniqueResidentialItemProduct record
                uriProduct.setSpecificColor(null);
                uriProduct.setSpecificWashingProcess(null);
                uriProduct.setAssignDate(date);
                uriProduct.setBusinessunit(uri.getBusinessunit());
                // Retrieve the possible SizeDefinition for the Product
                ArrayList sizes = pdProductSize.loadAll(prodID, -1L, -1L, true, true, false);
                if (sizes != null && sizes.size() >= 1) {
                    uriProduct.setSizeDefinition((SizeDefinition) sizes.get(0));
                }

                // Create a new UniqueResidentialItemProduct record if no one was existing
                if (stored) {
                    pdUniqueResidentialItemProduct.store(uriProduct);
                } else {
                    pdUniqueResidentialItemProduct.create(uriProduct);
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                Transaction.rollback();
                return res.getString("msgErrUpd_InsURI");
            }

            // Create Scan

            ResidentialItemScan scan = null;
            try {
                // setTime fills every field again after clear, so the scan time is the assign
                // moment plus 12 hours: an import started at 09:30 gives scan times of 21:30.
                Calendar rightNow = Calendar.getInstance();
                rightNow.clear();
                rightNow.setTime(date);
                rightNow.add(Calendar.HOUR, 12);

                uriProduct.setClient(uri.getClient());
                // The client is set on the product record first so the scan it produces carries
                // it; the scan uses transaction type 34 and the session's user.
                scan = uriProduct.makeScan(session.toUserSession(), new TransactionType(34L));
                scan.setScanTimestamp(new Timestamp(rightNow.getTimeInMillis()));
                scan.setBusinessUnit(uri.getBusinessunit());
                scan.setPrimaryID(uri.getPrimaryid());
                scan.setCustomer(uri.getClient().getCustomer());
                // Only resident clients carry a department room; for other clients the field is
                // left as makeScan set it.
                if ((uri.getClient()) instanceof ClientResident) {
                    ClientResident cr = (ClientResident) uri.getClient();
                    scan.setDepartmentRoom(cr.getDepartmentRoom());
                }
                scan.setProduct(new Product(prodID));
                scan.setSizeDefinition(uriProduct.getSizeDefinition());
                scan.setFinishingMethod(new FinishingMethod(finID));
                scan.setStatus(uri.getStatus());
                scan.setStay(uri.getStay());
                scan.setScanStation(session.getWorkstation().getCode());
                scan.setRoute(null);
                scan.setYear(ABSUtil.getYearNumber(today));
                scan.setWeek(ABSUtil.getWeekNumber(today));
                scan.setDayNo(ABSUtil.getABSDayOfWeek(today));
                scan.setEmployeeNumber(0L);
                scan.setBatch(null);
                scan.setBatchNumber(null);
                scan.setClientDeliveryNoteNumber(null);
                scan.setClientDeliveryNoteLine(null);
                pdResidentialItemScan.create(scan);

            } catch (ServerArchipelException ex) {
                // A scan with this timestamp may already exist: update that one instead
                try {
                    // Finds the existing scan for the same business unit, primary ID and scan
                    // time, then overwrites it with this scan's data under its ID.
                    long scanID = pdResidentialItemScan.getResidentialItemScanDate(
                            uri.getBusinessunit().getID(), uri.getPrimaryid(), scan.getScanTimestamp());
                    scan.setID(scanID);
                    pdResidentialItemScan.store(scan);
                } catch (Exception ex2) {
                    ExceptionHandlerServer.handleWithLogOnly(ex2, ex2.getMessage());
                    Transaction.rollback();
                    return res.getString("msgErrRIS");
                }
            }

            // Reached only when the item, product record and scan steps all succeeded, since each
            // failure above rolls back and returns; success returns the empty sResult.
            Transaction.commit();
            return sResult;
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            Transaction.rollback();
            return res.getString("msgErrProcess");
        }
    }

}

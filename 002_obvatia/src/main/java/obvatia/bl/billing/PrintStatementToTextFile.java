/*
 * Builds fixed-width plain-text account statements for a list of statement numbers and sends the
 * resulting file to print. printStatements wraps the run with optional progress reporting and
 * stream cleanup. printStatementsOnTrans loads and sorts the statement headers, then for each
 * statement fetches its lines, sorts them, pads them to whole pages and appends the text that
 * printStatement builds. printStatement calls initStatementData first, which fills the instance
 * fields that every page row reads: plant, bill-to customer, dates, route, previous balance and
 * delivery days. printStatementLine formats the 63-column middle of each row. When all statements
 * are written, the temporary file is closed, renamed and handed to ABSUtil.printAsciiFile.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Chain;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDChain;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring create a new instance for each lookup. Each instance carries
 * per-run state in its fields (open streams, the current statement's customer, addresses and
 * totals), so one run does not see another's state.
 */
@Service
@Scope("prototype")
public class PrintStatementToTextFile implements MethodObject {

    /**
     * Number of statement lines laid out on one printed page. printStatementsOnTrans pads each
     * statement's line list to a multiple of this, and printStatement's switch cycles through 18
     * row positions.
     */
    public static final int STATEMENTLINESPERPAGE = 18;
    /**
     * Each page built by printStatement ends up with 28 CRLFs: 3 leading blank lines, one per row
     * for 18 rows, and 7 more line breaks in the footer of row 18.
     */
    public static final int PRINTEDLINESPERPAGE = 28;
    /**
     * Rows use CR LF line endings regardless of the server platform.
     */
    public static final String CRLF = "\r\n";
    public static final String BLANK = " ";
    
    /**
     * Base name, replaced in the constructor by the temporary report name built from the
     * workstation code. printStatementsOnTrans later rewrites its ending to give the final file
     * name.
     */
    private String printFileName = "STATEMENT";
    /**
     * Progress wrapper around the caller's callback. It is null when printStatements receives no
     * callback, so every use below is guarded by a null check.
     */
    private ProxyCallbackProgressListenerWithLogger proxyPL;
    private File directory = null;
    /**
     * Encoding used by the output writer, resolved in the constructor from the EXPORTCHARSET plant
     * setting.
     */
    private Charset asciiCharset;
    private Session session;
    /**
     * Opened in printStatementsOnTrans and closed both there and in the finally block of
     * printStatements, so a failure partway through still releases the file.
     */
    private FileOutputStream fos;
    private OutputStreamWriter osw;
    
    /**
     * Data-access objects used to load the details of statements, lines, plants, addresses,
     * customers, chains, routes and transaction types before their fields are read.
     */
    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDStatementLine pdStatementLine;
    private IPDPlant pdPlant;
    private IPDAddress pdAddress;
    private IPDBusinessUnit pdBussinesUnit;
    private IPDCustomer pdCustomer;
    private IPDChain pdChain;
    private IPDRoute pdRoute;
    private IPDARTransactionType pdARTransactionType;
  
    /**
     * Read from PLANTINFOATASCIISTATEMENT on each run. When true, rows 1 to 4 also print the plant
     * name and address in the left block instead of blanks.
     */
    private boolean printPlantAddress = false;
    /**
     * nf0 prints whole numbers without grouping, so 1234567 becomes "1234567". nf2 always shows
     * two decimals, so 12.5 becomes "12.50". Both take their separators from the default locale.
     */
    private NumberFormat nf0;
    private NumberFormat nf2;
    
    /**
     * Per-statement fields filled by initStatementData and read while building each page. They are
     * overwritten for every statement.
     */
    private BusinessUnit statementBU;
    private Plant statementPlant;
    private Address statementPlantAddress, billtoAddress;
    private Customer billtoCust;
    private Customer deltoCust;
    private Date statementDate;
    private String statementDateStr;
    private Chain billtoChain;
    private String customerDeliveryDays;
    /**
     * Previous balance from pdInvoiceHeader, printed in the footer of every page of the statement.
     */
    private double prevBalance;
    /**
     * Whole-statement totals in cents. printStatement sums them over all real lines before any row
     * is written, so every page footer shows the same totals. The flags leave a total blank when
     * no line of that kind exists.
     */
    private boolean hasChargeLines;
    private boolean hasCreditLines;
    private long totalCharges;
    private long totalCredits;
    /**
     * Running per-page sums in cents. printStatementLine adds to them and initStatementData resets
     * them to zero.
     */
    private double totalChargesPerPage;
    private double totalCreditsPerPage;
    private Route statementRoute;
    /**
     * Charset name resolved from EXPORTCHARSET; protected, unlike the other fields.
     */
    protected String charsetName = "";
    /**
     * Print batch location from PRINTBATCHPATH, passed to ABSUtil.printAsciiFile. It stays null
     * when the setting cannot be read.
     */
    private String printBatchPath = null;
    

    /**
     * Reads the current session, workstation and plant settings once, so an instance must be
     * created while a session with a workstation and business unit is current.
     */
    public PrintStatementToTextFile() {
        session = AppServer.getCurrentSession();
        printFileName = ABSUtil.getReportFileNameTemp(printFileName, session.getWorkstation().getCode());

        nf0 = NumberFormat.getInstance();
        nf0.setMinimumFractionDigits(0);
        nf0.setMaximumFractionDigits(0);
        nf0.setParseIntegerOnly(true);
        nf0.setGroupingUsed(false);

        nf2 = NumberFormat.getInstance();
        nf2.setMaximumFractionDigits(2);
        nf2.setMinimumFractionDigits(2);
        nf2.setGroupingUsed(false);

        // If EXPORTCHARSET cannot be read, the error is only logged and 0 is passed to
        // getCharsetForSystemSetting instead, so construction still succeeds.
        int chset = 0;
        try {
            chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
            chset = 0;
        }

        this.charsetName = ABSUtil.getCharsetForSystemSetting(chset);
        // Charset.forName throws if the returned name is not a supported charset, which would stop
        // construction.
        asciiCharset = Charset.forName(charsetName);

        try {
            printBatchPath = AppServer.getInstance().getStringSettingValue(
                           session.getCurrentBusinessUnit().getPlant(),
                           "PRINTBATCHPATH");
       } catch (Exception ex) {
           ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
           printBatchPath = null;
       }
    }

    /**
     * Entry point. Progress reporting is set up only when pl is not null. A
     * ProcessCancelledException ends the run quietly, and any other exception goes to
     * ExceptionHandlerServer.handle rather than propagating. The finally block closes the writer
     * before its underlying stream, ignoring close errors, and then ends the progress process.
     */
    public void printStatements(CallbackObject pl, ArrayList statementNumberList, int sortingType, 
                               String dialogCode) throws ServerArchipelException {

        try {
            if (pl != null) {
                proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "PrintInvoiceReport", session, true);
            } else {
                proxyPL = null;
            }

            if (proxyPL != null) {
                proxyPL.startProcess();
            }


            // Does all the work. The streams it opens are kept in fields so the finally block
            // below can close them if it fails.
            printStatementsOnTrans(proxyPL, statementNumberList, sortingType);

        } catch (ProcessCancelledException e) {
            ;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                if (osw != null) {
                    osw.close();
                }

                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                ;
            }
            if (proxyPL != null) {
                proxyPL.endProcess(session);
            }
        }
    }

    /**
     * Can also be called directly, in which case proxyPL may be null. Each element of
     * statementNumberList must be a Long, or the cast below throws ClassCastException.
     */
    public void printStatementsOnTrans(ProxyCallbackProgressListenerWithLogger proxyPL, ArrayList statementNumberList, 
        int sortingType) throws Exception {

        // Output goes to the current plant's print-jobs folder under the temporary name.
        directory = new File(ABSFolders.getInstance().getPrintJobsFolder(session.getCurrentBusinessUnit().getPlant()
                                                                          .getCode()));
        File file = new File(directory, printFileName);
        file.createNewFile();
        // After createNewFile, file.exists() is normally true, so the stream opens in append mode.
        // If a file of that name was already present, createNewFile leaves it in place and the new
        // statements are written after its existing content.
        fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
        osw = new OutputStreamWriter(fos, asciiCharset);

        // A failure reading this setting is reported to the progress listener and handled without
        // stopping the run. printPlantAddress then keeps its current value, which is false on a
        // fresh instance.
        try {
            printPlantAddress = 
                AppServer.getInstance().getBooleanSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "PLANTINFOATASCIISTATEMENT");
        } catch (Exception ex) {
            if (proxyPL != null) {
                String errMsg = "Error getting PLANTINFOATASCIISTATEMENT system setting.";
                proxyPL.setErrorMessage(errMsg);
            }
            ExceptionHandlerServer.handle(ex, "", "Error getting PLANTINFOATASCIISTATEMENT system setting!", false,
                                          true);
        }

        ArrayList statementsList = new ArrayList();
        InvoiceHeader st;

        // Numbers that do not resolve to a header are skipped. statementsList can therefore be
        // shorter than the input, and the progress bar is sized to the headers actually found.
        for (int k = 0; k < statementNumberList.size(); k++) {
            long statementNumber = ((Long)statementNumberList.get(k)).longValue();
            st = pdInvoiceHeader.getDocumentHeaderByNumber(statementNumber, 2);
            pdInvoiceHeader.loadInfo(st);

            // The debtor and its chain are loaded here because MyStatementComparator reads the
            // chain code, customer number and name while sorting.
            if (st != null) {
                pdInvoiceHeader.loadInfo(st);
                if (st.getDebtor() != null) {
                    pdCustomer.loadInfo(st.getDebtor());
                    if (st.getDebtor().getChain() != null) {
                        pdChain.load(st.getDebtor().getChain());
                    }
                }
                statementsList.add(st);
            }
        }

        if (proxyPL != null) {
            proxyPL.setNoOfUnitsBar(statementsList.size());
        }

        if (statementsList != null) {
            // Statements are ordered by chain code first and then by the caller's sortingType; see
            // MyStatementComparator.
            Collections.sort(statementsList, new MyStatementComparator(sortingType));
        }

        Iterator stIterator = statementsList.iterator();
        int cou = 0;
        while (stIterator.hasNext()) {
            st = (InvoiceHeader)stIterator.next();
            cou++;

            ArrayList statementLines = new ArrayList();
            SelectionCriteria sc = new SelectionCriteria();
            // Fetches only the lines whose statementHeader refers to this statement's ID.
            sc.addCondition("statementHeader", 1, Long.valueOf(st.getID()), 9);
            statementLines = pdStatementLine.getCollection(sc);

            if (statementLines != null) {
                // Lines are printed in transaction-date order, with ties broken by transaction
                // code. The null padding is added only after this sort, so the comparator never
                // receives a null.
                Collections.sort(statementLines, new MyStatementLineComparator());
            }

            // Pads the line list with nulls up to a whole number of 18-line pages;
            // printStatementLine prints each null as 63 blanks. For 25 lines, 25 % 18 = 7, so 11
            // nulls are added and the statement fills 36 rows on 2 pages. Exactly 36 lines get no
            // padding, and a null collection becomes one page of 18 blank lines.
            StatementLine dummyStatementLine = null;
            if (statementLines == null) {
                statementLines = new ArrayList();
                for (int k = 0; k < STATEMENTLINESPERPAGE; k++) {
                    statementLines.add(dummyStatementLine);
                }
            } else {
                int linesToAdd = 0;
                if (statementLines.size() % STATEMENTLINESPERPAGE != 0) {
                    linesToAdd = STATEMENTLINESPERPAGE - (statementLines.size() % STATEMENTLINESPERPAGE);
                }
                for (int k = 1; k <= linesToAdd; k++) {
                    statementLines.add(dummyStatementLine);
                }
            }

            if (proxyPL != null) {
                proxyPL.setMessage("Printing statement " + st.getInvoiceNumber());
            }

            // printStatement builds the full statement text as a String, which is then written
            // through the charset-encoding writer.
            String sbuff = printStatement(st, statementLines);
            osw.write(sbuff);
            // Clearing the lines and removing the statement through the iterator drops each
            // statement from statementsList once it is written. Using the iterator's remove keeps
            // the loop valid.
            statementLines.clear();
            stIterator.remove();

            if (proxyPL != null) {
                proxyPL.incrementBar();
            }

        }



        // Both streams are closed here so the file is complete before it is renamed. The later
        // close calls in printStatements' finally block then find them already closed.
        if (osw != null)
        {
            osw.close();
        }

        if (fos != null)
        {
            fos.close();
        }
        
        // replaceAll treats its first argument as a regular expression, so the dot matches any
        // single character before "~~~". The resulting ".TXT" name is used both for the rename and
        // for printAsciiFile.
        printFileName = printFileName.replaceAll(".~~~", ".TXT");
        File fdest = new File(directory,printFileName); 
        file.renameTo(fdest);
        
        // Hands the renamed file to the print batch for this workstation and plant, under the
        // report type "STATEMENT".
        ABSUtil.printAsciiFile(ExceptionHandlerServer.getErrorLog(),
                               printBatchPath,
                               session.getWorkstation().getCode(),
                               "STATEMENT",
                               printFileName,
                               session.getCurrentBusinessUnit().getPlant().getCode());
    }
    
    /**
     * Returns the text for one statement, with one page per 18 entries of stLines;
     * printStatementsOnTrans has already padded the list to a multiple of 18. Each row is 132
     * columns: a 37-column left block, the 63-column line from printStatementLine and a 32-column
     * right block. Customer, plant, invoice and total fields sit at fixed row positions that
     * repeat on every page.
     */
    private String printStatement(InvoiceHeader st, ArrayList stLines) throws ServerArchipelException {
        
        String sbuf = "";
        String hlpStr= "";
        StatementLine sl;

        // Must run first, because it sets the customer, address, route, date, balance and
        // delivery-day fields that the rows below read.
        initStatementData(st);
        
        totalCredits = 0;
        totalCharges = 0;
        hasChargeLines = false;
        hasCreditLines = false;
        Iterator it;
        
        double amount = 0;

        // First pass: sums every real line into whole-statement totals in cents, skipping the
        // padding nulls. A line of 12.34 gives 1234 cents; rounding before the long cast keeps a
        // product such as 1233.999… from truncating to 1233. Lines flagged "D" count as charges
        // and any other flag as credits.
        for (it = stLines.iterator(); it.hasNext();) {
            sl = (StatementLine)it.next();
            if (sl != null) {
                amount = ABSUtil.round(ABSUtil.round(sl.getAmount(), 6) * 100.0, 0); //amount in cents
                if (sl.getDebitCredit().equals("D")) {
                    totalCharges += (long)amount;
                    hasChargeLines = true;
                } else {
                    totalCredits += (long)amount;
                    hasCreditLines = true;
                }
            }
        }
        

        // 18 STATEMENT LINES
        int currentLineSeq = 1;
        // Second pass: currentLineSeq tracks the row position 1 to 18 on the current page and
        // wraps back to 1 after 18, so the header and footer content is repeated on each page.
        for (it = stLines.iterator(); it.hasNext();) {
            sl = (StatementLine)it.next();

            switch ( currentLineSeq ){
            // Row 1 starts a page with three blank lines. It then prints a 2-column margin
            // followed by either the plant name cut to 25 columns plus 10 blanks, or 35 blanks, so
            // the left block is 37 columns either way.
            case 1:
                sbuf += CRLF;
                sbuf += CRLF;
                sbuf += CRLF;
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 2, ' ');
                if (printPlantAddress) {
                    hlpStr = "";
                    if (statementPlant != null) {
                        hlpStr = statementPlant.getName().trim();
                    }
                    if (hlpStr.length() > 25) {
                        hlpStr = hlpStr.substring(0, 25);
                    }
                    sbuf += ABSUtil.rightPad(hlpStr, 25, ' ');
                    hlpStr = "";
                    sbuf += ABSUtil.rightPad(hlpStr, 10, ' ');
                } else {
                    hlpStr = "";
                    sbuf += ABSUtil.rightPad(hlpStr, 35, ' ');
                }
                sbuf += printStatementLine(sl);
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 32, ' ');
                sbuf += CRLF;
                break;
            // Rows 2 and 3 use the same 37-column left layout, showing the plant street and second
            // street line when printPlantAddress is set.
            case 2:
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 2, ' ');
                if (printPlantAddress) {
                    hlpStr = "";
                    if ((statementPlantAddress != null) &&
                        (statementPlantAddress.getStreet() != null)) {
                        hlpStr = statementPlantAddress.getStreet().trim();
                    }
                    if (hlpStr.length() > 25) {
                        hlpStr = hlpStr.substring(0, 25);
                    }
                    sbuf += ABSUtil.rightPad(hlpStr, 25, ' ');
                    hlpStr = "";
                    sbuf += ABSUtil.rightPad(hlpStr, 10, ' ');
                } else {
                    hlpStr = "";
                    sbuf += ABSUtil.rightPad(hlpStr, 35, ' ');
                }

                sbuf += printStatementLine(sl);
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 32, ' ');

                sbuf += CRLF;
                break;
            case 3:
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 2, ' ');
                if (printPlantAddress) {
                    hlpStr = "";
                    if ((statementPlantAddress != null) &&
                        (statementPlantAddress.getStreet2() != null)) {
                        hlpStr = statementPlantAddress.getStreet2().trim();
                    }
                    if (hlpStr.length() > 25) {
                        hlpStr = hlpStr.substring(0, 25);
                    }
                    sbuf += ABSUtil.rightPad(hlpStr, 25, ' ');
                    hlpStr = "";
                    sbuf += ABSUtil.rightPad(hlpStr, 10, ' ');
                } else {
                    hlpStr = "";
                    sbuf += ABSUtil.rightPad(hlpStr, 35, ' ');
                }

                sbuf += printStatementLine(sl);
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 6, ' ');
                // Right block of row 3: 6 blanks, then the bill-to name cut to 26 columns, giving
                // 32. billtoCust must not be null here.
                hlpStr = billtoCust.getName().trim();
                if (hlpStr.length() > 26) {
                    hlpStr = hlpStr.substring(0, 26);
                }
                sbuf += ABSUtil.rightPad(hlpStr, 26, ' ');
                sbuf += CRLF;

                break;
            // Row 4 left block: 2-column margin, plant city (16 plus a space), state (2 plus a
            // space), zip (5) and 10 blanks, again 37 columns in total.
            case 4:

                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 2, ' ');
                if (printPlantAddress) {
                    hlpStr = "";
                    if ((statementPlantAddress != null) &&
                        (statementPlantAddress.getCity() != null)) {
                        hlpStr = statementPlantAddress.getCity().trim();
                    }
                    if (hlpStr.length() > 16) {
                        hlpStr = hlpStr.substring(0, 16);
                    }
                    sbuf += ABSUtil.rightPad(hlpStr, 16 + 1, ' ');
                    hlpStr = "";
                    if ((statementPlantAddress != null) &&
                        (statementPlantAddress.getState() != null)) {
                        hlpStr = statementPlantAddress.getState().trim();
                    }
                    if (hlpStr.length() > 2) {
                        hlpStr = hlpStr.substring(0, 2);
                    }
                    sbuf += ABSUtil.rightPad(hlpStr, 2 + 1, ' ');
                    hlpStr = "";
                    if ((statementPlantAddress != null) &&
                        (statementPlantAddress.getZipCode() != null)) {
                        hlpStr = statementPlantAddress.getZipCode().trim();
                    }
                    if (hlpStr.length() > 5) {
                        hlpStr = hlpStr.substring(0, 5);
                    }
                    sbuf += ABSUtil.rightPad(hlpStr, 5, ' ');
                    hlpStr = "";
                    sbuf += ABSUtil.rightPad(hlpStr, 10, ' ');
                } else {
                    hlpStr = "";
                    sbuf += ABSUtil.rightPad(hlpStr, 35, ' ');
                }
                sbuf += printStatementLine(sl);

                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 6, ' ');
                hlpStr = "";
                if ((billtoAddress != null) &&
                    (billtoAddress.getStreet() != null)) {
                    hlpStr = billtoAddress.getStreet().trim();
                }
                if (hlpStr.length() > 26) {
                    hlpStr = hlpStr.substring(0, 26);
                }
                sbuf += ABSUtil.rightPad(hlpStr, 26, ' ');
                sbuf += CRLF;

                break;
            // Rows 5 and 6 have a blank left block and carry the rest of the bill-to address on
            // the right. Row 6 splits it into city (16+1), state (3+1) and zip (5), which fills
            // the 26 columns after the 6-column gap.
            case 5:
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 37, ' ');
                sbuf += printStatementLine(sl);

                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 6, ' ');
                hlpStr = "";
                if ((billtoAddress != null) &&
                    (billtoAddress.getStreet2() != null)) {
                    hlpStr = billtoAddress.getStreet2().trim();
                }
                if (hlpStr.length() > 26) {
                    hlpStr = hlpStr.substring(0, 26);
                }
                sbuf += ABSUtil.rightPad(hlpStr, 26, ' ');
                sbuf += CRLF;
                break;
            case 6:

                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 37, ' ');
                sbuf += printStatementLine(sl);

                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 6, ' ');
                hlpStr = "";
                if ((billtoAddress != null) &&
                    (billtoAddress.getCity() != null)) {
                    hlpStr = billtoAddress.getCity().trim();
                }
                if (hlpStr.length() > 16) {
                    hlpStr = hlpStr.substring(0, 16);
                }
                sbuf += ABSUtil.rightPad(hlpStr, 16 + 1, ' ');
                hlpStr = "";
                if ((billtoAddress != null) &&
                    (billtoAddress.getState() != null)) {
                    hlpStr = billtoAddress.getState().trim();
                }
                if (hlpStr.length() > 3) {
                    hlpStr = hlpStr.substring(0, 3);
                }
                sbuf += ABSUtil.rightPad(hlpStr, 3 + 1, ' ');
                hlpStr = "";
                if ((billtoAddress != null) &&
                    (billtoAddress.getZipCode() != null)) {
                    hlpStr = billtoAddress.getZipCode().trim();
                }
                if (hlpStr.length() > 5) {
                    hlpStr = hlpStr.substring(0, 5);
                }
                sbuf += ABSUtil.rightPad(hlpStr, 5, ' ');
                sbuf += CRLF;
                break;
            // Rows 7 to 9 carry only the statement line between blank blocks.
            case 7:

                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 37, ' ');
                sbuf += printStatementLine(sl);
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 32, ' ');
                sbuf += CRLF;

                break;
            case 8:

                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 37, ' ');
                sbuf += printStatementLine(sl);
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 32, ' ');
                sbuf += CRLF;

                break;
            case 9:

                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 37, ' ');
                sbuf += printStatementLine(sl);
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 32, ' ');
                sbuf += CRLF;

                break;
            // Rows 10 to 13 repeat the bill-to name and address in the left block after an
            // 11-column margin. Each value is cut one column short of its field so a blank always
            // follows it before the statement line.
            case 10:

                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 11, ' ');
                hlpStr = billtoCust.getName().trim();
                if (hlpStr.length() > 25) {
                    hlpStr = hlpStr.substring(0, 25);
                }
                sbuf += ABSUtil.rightPad(hlpStr, 26, ' ');

                sbuf += printStatementLine(sl);
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 32, ' ');

                sbuf += CRLF;
                break;
            case 11:

                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 11, ' ');
                hlpStr = "";
                if ((billtoAddress != null) &&
                    (billtoAddress.getStreet() != null)) {
                    hlpStr = billtoAddress.getStreet().trim();
                }
                if (hlpStr.length() > 25) {
                    hlpStr = hlpStr.substring(0, 25);
                }
                sbuf += ABSUtil.rightPad(hlpStr, 26, ' ');

                sbuf += printStatementLine(sl);

                hlpStr = "";
                sbuf += ABSUtil.LeftPad(hlpStr, 6, ' ');
                // For the invoice number the last six digits are kept, so 1234567 prints as
                // 234567. The customer number further on keeps its first six digits instead.
                hlpStr = nf0.format(st.getInvoiceNumber()).trim();
                if (hlpStr.length() > 6) {
                    hlpStr = hlpStr.substring(hlpStr.length() - 6, hlpStr.length());
                }
                sbuf += ABSUtil.LeftPad(hlpStr, 6, ' ');

                hlpStr = "";
                sbuf += ABSUtil.LeftPad(hlpStr, 1, ' ');

                hlpStr = statementDateStr;

                sbuf += ABSUtil.rightPad(hlpStr, 9, ' ');
                hlpStr = "";
                // Chain code, at most 3 characters plus a space. With the 6+6+1+9 columns before
                // it and the 6-column customer number after it, the right block comes to 32
                // columns.
                if (billtoChain != null) {
                    hlpStr = billtoChain.getCode().trim();
                }
                if (hlpStr.length() > 3) {
                    hlpStr = hlpStr.substring(0, 3);
                }
                sbuf += ABSUtil.rightPad(hlpStr, 4, ' ');
                hlpStr = nf0.format(billtoCust.getNumber()).trim();
                if (hlpStr.length() > 6) {
                    hlpStr = hlpStr.substring(0, 6);
                }
                sbuf += ABSUtil.LeftPad(hlpStr, 6, ' ');

                sbuf += CRLF;

                break;
            case 12:

                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 11, ' ');
                hlpStr = "";
                if ((billtoAddress != null) &&
                    (billtoAddress.getStreet2() != null)) {
                    hlpStr = billtoAddress.getStreet2().trim();
                }
                if (hlpStr.length() > 25) {
                    hlpStr = hlpStr.substring(0, 25);
                }
                sbuf += ABSUtil.rightPad(hlpStr, 26, ' ');
                sbuf += printStatementLine(sl);
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 32, ' ');
                sbuf += CRLF;

                break;
            // Row 13 splits the bill-to city (15 in 16), state (3 in 4) and zip (5 in 6), which
            // with the 11-column margin makes the 37-column left block.
            case 13:
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 11, ' ');
                hlpStr = "";
                if ((billtoAddress != null) &&
                    (billtoAddress.getCity() != null)) {
                    hlpStr = billtoAddress.getCity().trim();
                }
                if (hlpStr.length() > 15) {
                    hlpStr = hlpStr.substring(0, 15);
                }
                sbuf += ABSUtil.rightPad(hlpStr, 16, ' ');
                hlpStr = "";
                if ((billtoAddress != null) &&
                    (billtoAddress.getState() != null)) {
                    hlpStr = billtoAddress.getState().trim();
                }
                if (hlpStr.length() > 3) {
                    hlpStr = hlpStr.substring(0, 3);
                }
                sbuf += ABSUtil.rightPad(hlpStr, 3 + 1, ' ');
                hlpStr = "";
                if ((billtoAddress != null) &&
                    (billtoAddress.getZipCode() != null)) {
                    hlpStr = billtoAddress.getZipCode().trim();
                }
                if (hlpStr.length() > 5) {
                    hlpStr = hlpStr.substring(0, 5);
                }
                sbuf += ABSUtil.rightPad(hlpStr, 6, ' ');
                sbuf += printStatementLine(sl);
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 32, ' ');
                sbuf += CRLF;
                break;
            case 14:

                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 37, ' ');
                sbuf += printStatementLine(sl);
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 32, ' ');
                sbuf += CRLF;

                break;
            case 15:
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 37, ' ');
                sbuf += printStatementLine(sl);
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 32, ' ');
                sbuf += CRLF;

                break;
            // Rows 16 and 17 put the plant name and street in the right block, whether or not
            // printPlantAddress is set.
            case 16:

                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 37, ' ');
                sbuf += printStatementLine(sl);
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 6, ' ');
                hlpStr = "";
                if (statementPlant != null) {
                    hlpStr = statementPlant.getName().trim();
                }
                if (hlpStr.length() > 26) {
                    hlpStr = hlpStr.substring(0, 26);
                }
                sbuf += ABSUtil.rightPad(hlpStr, 26, ' ');
                sbuf += CRLF;

                break;
            case 17:

                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 37, ' ');
                sbuf += printStatementLine(sl);
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 6, ' ');
                hlpStr = "";
                if ((statementPlantAddress != null) &&
                    (statementPlantAddress.getStreet() != null)) {
                    hlpStr = statementPlantAddress.getStreet().trim();
                }
                if (hlpStr.length() > 26) {
                    hlpStr = hlpStr.substring(0, 26);
                }
                sbuf += ABSUtil.rightPad(hlpStr, 26, ' ');
                sbuf += CRLF;

                break;
            // Row 18 ends the page. Its own row leads with the invoice number, a blank, the
            // statement date and the purchase order (6+1+9+21 = 37 columns), and the page footer
            // rows follow it.
            case 18:

                hlpStr = nf0.format(st.getInvoiceNumber()).trim();
                if (hlpStr.length() > 6) {
                    hlpStr = hlpStr.substring(hlpStr.length() - 6, hlpStr.length());
                }
                sbuf += ABSUtil.LeftPad(hlpStr, 6, ' ');
                sbuf += ABSUtil.LeftPad("", 1, ' ');
                hlpStr = statementDateStr;
                sbuf += ABSUtil.rightPad(hlpStr, 9, ' ');
                hlpStr = "";
                if (st.getPurchaseOrder() != null) {
                    hlpStr = st.getPurchaseOrder().trim();
                }
                if (hlpStr.length() > 21) {
                    hlpStr = hlpStr.substring(0, 21);
                }
                sbuf += ABSUtil.rightPad(hlpStr, 21, ' ');
                sbuf += printStatementLine(sl);
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 6, ' ');
                hlpStr = "";
                if ((statementPlantAddress != null) &&
                    (statementPlantAddress.getStreet2() != null)) {
                    hlpStr = statementPlantAddress.getStreet2().trim();
                }
                if (hlpStr.length() > 26) {
                    hlpStr = hlpStr.substring(0, 26);
                }
                sbuf += ABSUtil.rightPad(hlpStr, 26, ' ');
                sbuf += CRLF;

                // Plant city, state and zip row. The 106 leading blanks equal the 37+63 columns
                // plus the 6-column gap, so it lines up under the plant name and street in the
                // right block of rows 16 to 18.
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 106, ' ');

                hlpStr = "";
                if ((statementPlantAddress != null) &&
                    (statementPlantAddress.getCity() != null)) {
                    hlpStr = statementPlantAddress.getCity().trim();
                }
                if (hlpStr.length() > 17) {
                    hlpStr = hlpStr.substring(0, 17);
                }
                sbuf += ABSUtil.rightPad(hlpStr, 17 + 1, ' ');
                hlpStr = "";
                if ((statementPlantAddress != null) &&
                    (statementPlantAddress.getState() != null)) {
                    hlpStr = statementPlantAddress.getState().trim();
                }
                if (hlpStr.length() > 2) {
                    hlpStr = hlpStr.substring(0, 2);
                }
                sbuf += ABSUtil.rightPad(hlpStr, 2 + 1, ' ');
                hlpStr = "";
                if ((statementPlantAddress != null) &&
                    (statementPlantAddress.getZipCode() != null)) {
                    hlpStr = statementPlantAddress.getZipCode().trim();
                }
                if (hlpStr.length() > 5) {
                    hlpStr = hlpStr.substring(0, 5);
                }
                sbuf += ABSUtil.rightPad(hlpStr, 5, ' ');
                sbuf += CRLF;

                // Totals row: the previous balance right-aligned in 59 columns, then the
                // whole-statement charge total in 15 and the credit total in 8. Both totals are in
                // cents via nf0 and are left blank when the statement has no line of that kind.
                hlpStr = nf2.format(prevBalance).trim();
                sbuf += ABSUtil.LeftPad(hlpStr, 59, ' ');

                hlpStr = "";
                if (hasChargeLines) {
                    hlpStr = nf0.format(totalCharges).trim();
                }
                sbuf += ABSUtil.LeftPad(hlpStr, 15, ' ');

                hlpStr = "";
                if (hasCreditLines) {

                    hlpStr = nf0.format(totalCredits).trim();
                }
                sbuf += ABSUtil.LeftPad(hlpStr, 8, ' ');

                sbuf += CRLF;

                // Comments row: invoice comments cut to 16 columns plus a space, the route
                // number's first 2 digits, a blank, and the 7-character delivery-day pattern.
                hlpStr = "";
                if (st.getInvoiceComments() != null) {
                    hlpStr = st.getInvoiceComments().trim();
                }
                if (hlpStr.length() > 16) {
                    hlpStr = hlpStr.substring(0, 16);
                }
                sbuf += ABSUtil.rightPad(hlpStr, 16 + 1, ' ');
                hlpStr = "";
                if (statementRoute != null) {
                    hlpStr = nf0.format(statementRoute.getRouteNumber()).trim();
                }
                if (hlpStr.length() > 2) {
                    hlpStr = hlpStr.substring(0, 2);
                }
                sbuf += ABSUtil.LeftPad(hlpStr, 2, ' ');
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 1, ' ');
                hlpStr = customerDeliveryDays;
                sbuf += ABSUtil.rightPad(hlpStr, 7, ' ');
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 100 + 4 + 1, ' ');
                sbuf += CRLF;

                sbuf += CRLF;

                // Aging headers start at column 19 and repeat every 11 columns. The values row
                // below uses 16 leading columns and 10-column right-aligned amounts plus a blank,
                // so each amount ends under the last letter of its header.
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 19, ' ');
                hlpStr = "90 DAYS";
                sbuf += ABSUtil.rightPad(hlpStr, 7, ' ');
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 4, ' ');
                hlpStr = "60 DAYS";
                sbuf += ABSUtil.rightPad(hlpStr, 7, ' ');
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 4, ' ');
                hlpStr = "30 DAYS";
                sbuf += ABSUtil.rightPad(hlpStr, 7, ' ');
                hlpStr = "";
                sbuf += ABSUtil.rightPad(hlpStr, 4, ' ');
                hlpStr = "CURRENT";
                sbuf += ABSUtil.rightPad(hlpStr, 7, ' ');

                sbuf += CRLF;

                // Aging values row: the chain code (up to 4 characters in 5 columns) and the
                // customer number right-aligned in 9, then a 2-column gap.
                hlpStr = "";
                if (billtoChain != null) {
                    hlpStr = billtoChain.getCode().trim();
                }
                if (hlpStr.length() > 4) {
                    hlpStr = hlpStr.substring(0, 4);
                }
                sbuf += ABSUtil.rightPad(hlpStr, 5, ' ');
                hlpStr = nf0.format(billtoCust.getNumber()).trim();
                if (hlpStr.length() > 9) {
                    hlpStr = hlpStr.substring(0, 9);
                }
                sbuf += ABSUtil.LeftPad(hlpStr, 9, ' ');
                hlpStr = "";
                sbuf += ABSUtil.LeftPad(hlpStr, 2, ' ');

                // 90 DAYS
                double amt = pdInvoiceHeader.getOldTransactionsAmountByDays(st.getInvoiceNumber(),
                                                                            999,
                                                                            90);
                // Each aging bucket comes from pdInvoiceHeader for this invoice number with a pair
                // of day limits: 999 and 90, 90 and 60, 60 and 30, then 30 and 0. Each amount is
                // printed with two decimals; a zero amount prints as blanks so empty buckets stay
                // empty.
                hlpStr = "";
                if (amt != 0) {
                    hlpStr = nf2.format(amt).trim();
                }
                sbuf += ABSUtil.LeftPad(hlpStr, 10, ' ');
                hlpStr = "";
                sbuf += ABSUtil.LeftPad(hlpStr, 1, ' ');

                //60 DAYS

                amt = pdInvoiceHeader.getOldTransactionsAmountByDays(st.getInvoiceNumber(),
                                                                     90,
                                                                     60);
                hlpStr = "";
                if (amt != 0) {
                    hlpStr = nf2.format(amt).trim();
                }
                sbuf += ABSUtil.LeftPad(hlpStr, 10, ' ');
                hlpStr = "";
                sbuf += ABSUtil.LeftPad(hlpStr, 1, ' ');

                //30 DAYS

                amt = pdInvoiceHeader.getOldTransactionsAmountByDays(st.getInvoiceNumber(),
                                                                     60,
                                                                     30);
                hlpStr = "";
                if (amt != 0) {
                    hlpStr = nf2.format(amt).trim();
                }
                sbuf += ABSUtil.LeftPad(hlpStr, 10, ' ');
                hlpStr = "";
                sbuf += ABSUtil.LeftPad(hlpStr, 1, ' ');

                //CURRENT
                amt = pdInvoiceHeader.getOldTransactionsAmountByDays(st.getInvoiceNumber(),
                                                                     30,
                                                                     0);
                hlpStr = "";
                if (amt != 0) {
                    hlpStr = nf2.format(amt).trim();
                }
                sbuf += ABSUtil.LeftPad(hlpStr, 10, ' ');

                /* Amount Due */
                hlpStr = "";

                // The statement's pre-billed amount is printed right-aligned in 20 columns as the
                // amount due. The same string is then printed again in 18 columns as the current
                // balance.
                hlpStr = nf2.format(st.getPreBilledAmount()).trim();
                sbuf += ABSUtil.LeftPad(hlpStr, 20, ' ');

                /* Current balance */
                sbuf += ABSUtil.LeftPad(hlpStr, 18, ' ');
                sbuf += CRLF;
                sbuf += CRLF;
                break;
            }
            // After row 18 the sequence returns to 1, so the next 18 entries start a new page with
            // its three leading blank lines.
            currentLineSeq++;
            if ( currentLineSeq > 18 ){
                currentLineSeq = 1;
            }
        }

        return sbuf;
    }

    /**
     * Formats one statement line into exactly 63 columns, and a null padding line into 63 blanks,
     * so every row keeps its alignment. The fields are route number (2), transaction type number
     * (2), date as MM-dd (5), type code (3+1), reference (15+1), a 16-column amount in cents, 2
     * blanks, the first 6 reference characters and the signed amount with two decimals (10):
     * 2+2+5+4+16+16+2+6+10 = 63.
     */
    private String printStatementLine(StatementLine sl) throws ServerArchipelException {
        
        String returnValue = "";
        
        String hlpStr;
        
        if (sl == null) {
            returnValue = "";
            returnValue = ABSUtil.LeftPad(returnValue, 63);
        } else {
            // The line and its transaction type are loaded before their fields are read.
            pdStatementLine.load(sl);
            ARTransactionType transType = sl.getTransaction();
            if (transType != null) {
                pdARTransactionType.loadInfo(transType);
            }

            hlpStr = "";
            if (statementRoute != null) {
                hlpStr = nf0.format(statementRoute.getRouteNumber()).trim();
            }
            
            if (hlpStr.length() > 2) {
                hlpStr = hlpStr.substring(0, 2);
            }
            returnValue += ABSUtil.LeftPad(hlpStr, 2, ' ');
            
            hlpStr = "";
            if (transType != null) {
                hlpStr = nf0.format(transType.getTypeNumber());
            }
            if (hlpStr.length() > 2) {
                hlpStr = hlpStr.substring(0, 2);
            }
            returnValue += ABSUtil.rightPad(hlpStr, 2, ' ');

            hlpStr = "";
            if (sl.getTransactionDate() != null) {
                SimpleDateFormat df = new SimpleDateFormat("MM-dd");
                hlpStr = df.format(sl.getTransactionDate());
            }
            returnValue += ABSUtil.LeftPad(hlpStr, 5, ' ');
            hlpStr = "";
            if (transType != null) {
                hlpStr = transType.getCode().trim();
            }
            if (hlpStr.length() > 3) {
                hlpStr = hlpStr.substring(0, 3);
            }
            returnValue += ABSUtil.rightPad(hlpStr, 4, ' ');

            hlpStr = "";
            if (sl.getTransactionReference() != null) {
                hlpStr = sl.getTransactionReference().trim();
            }
            if (hlpStr.length() > 15) {
                hlpStr = hlpStr.substring(0, 15);
            }
            returnValue += ABSUtil.rightPad(hlpStr, 15 + 1, ' ');

            // Amount in cents as in printStatement's first pass. Charges are right-aligned in the
            // first 8 of the 16 columns and credits at the far end of the 16. For 12.34, a charge
            // prints "    1234" followed by 8 blanks, and a credit prints 12 blanks followed by
            // "1234".
            double amtp = ABSUtil.round(sl.getAmount(), 6);
            double amt = ABSUtil.round(amtp * 100.0, 0); //amount in cents
            
            long amtInt = (long) amt;

            if (sl.getDebitCredit().equals("D")) {
                hasChargeLines = true;
                totalChargesPerPage += (double)amtInt;
                hlpStr = nf0.format(amtInt);
                hlpStr = ABSUtil.LeftPad(hlpStr, 8, ' ');

                returnValue += ABSUtil.rightPad(hlpStr, 15 + 1, ' ');
            } else {
                hasCreditLines = true;
                totalCreditsPerPage += (double)amtInt;
                hlpStr = nf0.format(amtInt);
                returnValue += ABSUtil.LeftPad(hlpStr, 15 + 1, ' ');

            } 
            

            hlpStr = "";
            returnValue += ABSUtil.rightPad(hlpStr, 2, ' ');
            
            hlpStr = "";
            if (sl.getTransactionReference() != null) {
                hlpStr = sl.getTransactionReference().trim();
            }
            if (hlpStr.length() > 6) {
                hlpStr = hlpStr.substring(0, 6);
            }
            returnValue += ABSUtil.rightPad(hlpStr, 6, ' ');

            // The trailing amount carries its sign: a credit of 5.00 prints as "-5.00" and a
            // charge of 5.00 as "5.00".
            if (sl.getDebitCredit().equals("D")) {
                hlpStr = nf2.format(amtp);
            } else {
                hlpStr = nf2.format(-1 * amtp);
            }
            returnValue += ABSUtil.LeftPad(hlpStr, 10, ' ');
        }
        return returnValue;
    }


    /**
     * Returns seven characters, one per day number 1 to 7, holding the delivery type of each of
     * the bill-to customer's delivery days and a blank for days without one. For example, day 1
     * with type D and day 3 with type W give "D W    ". Returns "" when there is no bill-to
     * customer or no collection. A day number outside 1 to 7 throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getCustomerDeliveryDays() throws ServerArchipelException {
        String returnValue = "";
        char[] custDelDays = { ' ', ' ', ' ', ' ', ' ', ' ', ' ', };

        if (billtoCust == null) {
            return returnValue;
        }
        ArrayList customerDeliveryDays = pdCustomer.getAllDeliveryDays(billtoCust.getID(), 1);

        if (customerDeliveryDays != null) {
            for (Iterator it = customerDeliveryDays.iterator(); it.hasNext();) {
                DeliveryDay delDay = (DeliveryDay)it.next();
                custDelDays[delDay.getDayNumber() - 1] = delDay.getDeliveryType();
            }

            StringBuilder sb = new StringBuilder("");
            for (int k = 0; k < 7; k++) {
                sb.append(custDelDays[k]); 
            }
        
            returnValue = sb.toString();
        } else {
            returnValue = "";
        }
        return returnValue;
    }

    /**
     * Fills the per-statement fields, loading each object through its data-access object before
     * its fields are read. A missing business unit, plant or address leaves the later fields null,
     * and those rows print blanks. The debtor and invoice date must be present, because the chain
     * lookup and the date formatting run without null checks.
     */
    private void initStatementData(InvoiceHeader st) throws ServerArchipelException {
        statementBU = st.getInvoiceBusinessUnit();
        if (statementBU != null) {
            pdBussinesUnit.loadInfo(statementBU);
        }

        statementPlant = (statementBU != null) ? statementBU.getPlant() : null;
        if (statementPlant != null) {
            pdPlant.loadInfo(statementPlant);
        }

        statementPlantAddress = (statementPlant != null) ? statementPlant.getAddress() : null;
        if (statementPlantAddress != null) {
            pdAddress.loadInfo(statementPlantAddress);
        }

        billtoCust = st.getDebtor();
        pdCustomer.loadInfo(billtoCust);
        billtoAddress = st.getAddress();

        billtoChain = billtoCust.getChain();
        if (billtoChain != null) {
            pdChain.load(billtoChain);
        }

        statementDate = st.getInvoiceDate();
        statementDateStr = "";
        SimpleDateFormat df = new SimpleDateFormat("MM-dd-yy");
        statementDateStr = "";
        // MM-dd-yy gives a two-digit month, day and year, 8 characters, printed in the 9-column
        // date fields of rows 11 and 18.
        statementDateStr = df.format(statementDate);

        deltoCust = st.getCustomer();
        if (deltoCust != null) {
            pdCustomer.loadInfo(deltoCust);
        }

        // The previous balance depends on the invoice date and on both the bill-to and deliver-to
        // customers. deltoCust may be null here.
        prevBalance = pdInvoiceHeader.getPreviousBalanceForStatement(st.getInvoiceDate(),
                                                                     billtoCust,
                                                                     deltoCust);
        statementRoute = null;
        if (st.getRouteStop() != null) {
            statementRoute = st.getRouteStop().getRoute();
            if (statementRoute != null) {
                pdRoute.loadInfo(statementRoute);
            }
        }
        
        // Per-page sums start from zero for each statement, and the delivery-day pattern is
        // rebuilt for the new bill-to customer.
        this.totalChargesPerPage = 0;  
        this.totalCreditsPerPage = 0;
        customerDeliveryDays = getCustomerDeliveryDays();      
    }

    /**
     * Orders statement headers by the debtor's chain code, with a missing debtor or chain treated
     * as "". Ties are then broken according to sortingType. Collections.sort is stable, so
     * statements that still tie keep their input order.
     */
    private static class MyStatementComparator implements Comparator {

        int sortingType;

        MyStatementComparator(int sortingType) {
            this.sortingType = sortingType;
        }

        public int compare(Object o1, Object o2) {

            InvoiceHeader statement1 = (InvoiceHeader)o1;
            InvoiceHeader statement2 = (InvoiceHeader)o2;
            long type1 = -1, type2 = -1;
            int compValue = 0;
            String s1, s2;

            Customer b1 = statement1.getDebtor();
            Customer b2 = statement2.getDebtor(); 
            Chain c1 = null, c2 = null;
            
            if (b1 != null) {
                c1 = b1.getChain();
            }
            
            if (b2 != null) {
                c2 = b2.getChain();
            }
            
            if (c1 != null) {
                s1 = c1.getCode();         
            } else {
                s1 = "";
            }

            if (c2 != null) {
                s2 = c2.getCode();
            } else {
                s2 = "";
            }
            
            compValue = compareStrings(s1, s2);

            if (compValue != 0) {
                return compValue; // first by chain
            }


            // 1 sorts by debtor number, 2 by debtor name, 3 by bill-to zip code, and 4 by route
            // number, then invoice-date day of week, then stop number. A missing value counts as 0
            // or "". Any other sortingType orders by chain code only.
            switch (sortingType) {
            case 1:
                if (statement1.getDebtor() != null) {
                    type1 = statement1.getDebtor().getNumber();                
                } else {
                    type1 = 0;
                }
                if (statement2.getDebtor() != null) {
                    type2 = statement2.getDebtor().getNumber(); 
                } else {
                    type2 = 0;
                }
                compValue = compareNumbers(type1, type2);
                break;
            case 2:
                if (statement1.getDebtor() != null) {
                    s1 = statement1.getDebtor().getName();     
                } else {
                    s1 = "";
                }
                if (statement2.getDebtor() != null) {
                    s2 = statement2.getDebtor().getName();
                } else {
                    s2 = "";
                }
                compValue = compareStrings(s1, s2);
                break;
            case 3:
                if (statement1.getAddress() != null) {
                    if (statement1.getAddress().getZipCode() != null) {
                        s1 = statement1.getAddress().getZipCode();       
                    } else {
                        s1 = "";
                    }
                } else {
                    s1 = "";
                }
                if (statement2.getAddress() != null) {
                    if (statement2.getAddress().getZipCode() != null) {
                        s2 = statement2.getAddress().getZipCode();     
                    } else {
                        s2 = "";
                    }
                } else {
                    s2 = "";
                }
                compValue = compareStrings(s1, s2);
                break;
            case 4:
                if (statement1.getRouteStop() != null) {
                    if (statement1.getRouteStop().getRoute() != null) {
                        type1 = statement1.getRouteStop().getRoute().getRouteNumber();                
                    } else {
                        type1 = 0;
                    }
                } else {
                    type1 = 0;
                }
                if (statement2.getRouteStop() != null) {
                    if (statement2.getRouteStop().getRoute() != null) {
                        type2 = statement2.getRouteStop().getRoute().getRouteNumber();    
                    } else {
                        type2 = 0;
                    }
                } else {
                    type2 = 0;
                }
                compValue = compareNumbers(type1, type2);
                if (compValue != 0) {
                    return compValue;
                }

                // Second by day of week

                type1 = ABSUtil.getABSDayOfWeek(statement1.getInvoiceDate());
                type2 = ABSUtil.getABSDayOfWeek(statement2.getInvoiceDate());

                compValue = compareNumbers(type1, type2);

                if (compValue == 0) {

                    if (statement1.getRouteStop() != null) {
                        type1 = statement1.getRouteStop().getStopNumber();   
                    } else {
                        type1 = 0;
                    }

                    if (statement2.getRouteStop() != null) {
                        type2 = statement2.getRouteStop().getStopNumber(); 
                    } else {
                        type2 = 0;
                    }
                    compValue = compareNumbers(type1, type2);
                }

                break;
            default:
                break;
            }

            return compValue;
        }

        /**
         * Compares with < instead of subtracting, so two long values far apart cannot overflow
         * into a wrong int result.
         */
        private int compareNumbers(long n1, long n2) {

            if (n1 == n2) {
                return 0;
            }

            return (n1 < n2) ? -1 : 1;
        }

        /**
         * A null string sorts before any non-null one, and "" sorts before any non-empty code, so
         * statements without a chain come first.
         */
        private int compareStrings(String s1, String s2) {
            if (s1 == null && s2 == null) {
                return 0;
            }

            if (s1 == null) {
                return -1;
            }

            if (s2 == null) {
                return 1;
            }

            return s1.compareTo(s2);
        }
    }

    /**
     * Orders statement lines by transaction date using ABSUtil.compareSQLDates, then by
     * transaction code, with a missing transaction treated as "".
     */
    private static class MyStatementLineComparator implements Comparator {

        MyStatementLineComparator() {
        }

        public int compare(Object o1, Object o2) {

            StatementLine sl1 = (StatementLine)o1;
            StatementLine sl2 = (StatementLine)o2;

            Date d1 = sl1.getTransactionDate();
            Date d2 = sl2.getTransactionDate();
            int compValue = ABSUtil.compareSQLDates(d1, d2);

            if (compValue != 0) {
                return compValue;
            }

            String s1 = "", s2 = "";

            if (sl1.getTransaction() != null) {
                s1 = sl1.getTransaction().getCode();
            }

            if (sl2.getTransaction() != null) {
                s2 = sl2.getTransaction().getCode();
            }

            compValue = compareStrings(s1, s2);

            return compValue;
        }

        /**
         * Same null-first rule as the statement comparator's compareStrings.
         */
        private int compareStrings(String s1, String s2) {
            if (s1 == null && s2 == null) {
                return 0;
            }

            if (s1 == null) {
                return -1;
            }

            if (s2 == null) {
                return 1;
            }

            return s1.compareTo(s2);
        }
    }
    
    

}

/*
 * Renders invoices as fixed-width plain-text pages, writes them to one file in the plant's
 * print-jobs folder, and hands that file to the ASCII print routine. printInvoices loads and sorts
 * the invoice headers, and for each invoice calls initInvoiceData to fill the shared fields
 * (customers, addresses, date, settled flag, number formats). printInvoice then builds the text
 * from printReportHeader, printInvoiceLine and printReportFooter, and writes a footer and a new
 * header after every 39 detail rows. Consecutive invoice lines with the same line number are
 * folded together: their quantities and amounts are carried as running totals into the line that
 * is finally printed. The helpers read per-invoice state from instance fields, so they depend on
 * initInvoiceData having run for the current invoice.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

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
 * Prototype scope makes the Spring context create a new instance for each lookup. A run keeps its
 * file handles, page counter and current-invoice data in instance fields, so one instance serves
 * one run at a time.
 */
@Service
@Scope("prototype")
public class PrintInvoiceToTextFileParis implements MethodObject {
    public static final String ERROR_FILE_NAME = "PrintInvoiceErrorLog.txt";
    public static final String EMPTY = "";
    public static final String CRLF = "\r\n";
    public static final String CR = "\r";
    public static final String LF = "\n";
    private static final String TAB = "\t";
    private static final String BLANK = " ";

    /**
     * Detail rows per page. printInvoice closes a page after this many printed rows, and
     * printExtraEmptyLines pads a short final page up to this count so every page has the same
     * height.
     */
    private static final int TOTAL_LINES_PER_PAGE = 39;

    /**
     * Progress listener that wraps the caller's callback. It stays null when printInvoices
     * receives no callback, and every use is guarded by a null check.
     */
    private ProxyCallbackProgressListenerWithLogger proxyPL;
    /**
     * Temporary report file name, derived in the constructor from the report code and the
     * workstation code. printInvoices writes to it, then replaces its .~~~ ending with .TXT,
     * renames the file and prints it.
     */
    private String printFileName;
    /**
     * Print-jobs folder of the current plant, set in printInvoices. Both the temporary file and
     * the renamed file are placed here.
     */
    private File directory = null;
    /**
     * Encoding of the output writer, resolved in the constructor from the EXPORTCHARSET plant
     * setting.
     */
    private Charset asciiCharset;
    /**
     * Page counter within one invoice. printInvoice resets it to 0 and printReportHeader
     * increments it before printing, so the first page of every invoice shows 1.
     */
    private int currentPageNumber;

    /**
     * Session captured when the instance is created. Its workstation and current business unit
     * supply the file name, the folder, the plant settings and the plant code passed to the print
     * routine.
     */
    private Session session = AppServer.getCurrentSession();

    /**
     * Output streams opened in printInvoices. They are closed after the invoice loop and again in
     * the finally block, so the file is released even when an exception stops the run.
     */
    private FileOutputStream fos;
    private OutputStreamWriter osw;

    /**
     * Data-access objects used to load headers, lines, customers, the business unit and the plant.
     */
    private IPDInvoiceHeader pdInvoiceHeader;
    private IPDCustomer pdCustomer;
    private IPDInvoiceLine pdInvoiceLine;
    private IPDBusinessUnit pdBusinessUnit;
    private IPDPlant pdPlant;

    /**
     * Set by initInvoiceData. printInvoices clears it before each invoice. printInvoice,
     * printReportHeader and printReportFooter each call initInvoiceData themselves while it is
     * false, so no helper works from the previous invoice's customers or formats.
     */
    private boolean invoiceInitialized;
    /**
     * Three-letter day names indexed by day of week minus one, so the day value from
     * ABSUtil.getABSDayOfWeek must lie between 1 and 7.
     */
    private static final String[] shortDayDescription =
            {"MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"};

    private NumberFormat numberFormatPrice;
    /**
     * Amount format used by formatAmount. initInvoiceData sets both its minimum and maximum
     * fraction digits to the currency's invoice-amount decimals, so every amount shows exactly
     * that many decimals; with 2 decimals, 12.5 prints as 12.50.
     */
    private NumberFormat numberFormatAmount;

    /**
     * Whole-number format without grouping, used in the progress messages, so route 1234 prints as
     * 1234 rather than with a separator.
     */
    private NumberFormat nf0;

    /**
     * Date format with two-digit month, day and year separated by slashes, always 8 characters
     * long. It is used for the invoice date, the loss date on type 9 rows and the original date on
     * recharge rows.
     */
    private SimpleDateFormat df;

    /**
     * Route of the invoice's route stop, or null. The page header prints its number, and a null
     * route becomes a blank field.
     */
    private Route invoiceRoute;

    /**
     * Bill-to and delivery customers built in initInvoiceData from the header's debtor and
     * customer, loaded and then given the legal name and number. The delivery customer also
     * supplies the number of copies, the language, the phone number and the footer stub.
     */
    private Customer billtoCust;
    private Customer deltoCust;
    /**
     * Bill-to and delivery addresses. After initInvoiceData neither is null, because an empty
     * Address replaces a missing one, so the header can call their getters directly.
     */
    private Address billtoAddress;
    private Address deltoAddress;
    /**
     * Invoice date and its 8-character text. The text appears in the header and the footer; the
     * date is the base for the loss-date column.
     */
    private Date invoiceDate;
    private String invoiceDateStr;
    /**
     * True when the header's status code is "2". Only then do rows show their own adjustment, and
     * only then does the last footer show the adjustment, pay-this and cash-collected totals.
     */
    private boolean invoiceIsSettled;

    /**
     * Charset name that ABSUtil derives from the EXPORTCHARSET setting value.
     */
    protected String charsetName = "";
    /**
     * Value of the PRINTBATCHPATH plant setting, or null when it could not be read. It is passed
     * unchanged to ABSUtil.printAsciiFile.
     */
    private String printBatchPath = null;

    /**
     * Builds the temporary file name and the number and date formats, and reads two plant
     * settings. A failure reading either setting is logged and replaced by a fallback, so those
     * lookups do not make construction throw.
     */
    public PrintInvoiceToTextFileParis() {
        printFileName = "DIRECTINVOICE";
        printFileName = ABSUtil.getReportFileNameTemp("DIRECTINVOICE", session.getWorkstation().getCode());
        numberFormatPrice = NumberFormat.getInstance();
        numberFormatAmount = NumberFormat.getInstance();

        nf0 = NumberFormat.getInstance();
        nf0.setMinimumFractionDigits(0);
        nf0.setMaximumFractionDigits(0);
        nf0.setParseIntegerOnly(true);
        nf0.setGroupingUsed(false);

        df = new SimpleDateFormat("MM/dd/yy");

        // Setting code 0 is the fallback when the lookup throws. ABSUtil maps the code to a
        // charset name, and Charset.forName then resolves that name for the writer.
        int chset = 0;
        try {
            chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
            chset = 0;
        }
        charsetName = ABSUtil.getCharsetForSystemSetting(chset);
        asciiCharset = Charset.forName(charsetName);
        try {
            // A failed lookup leaves the batch path null, which is what printAsciiFile later
            // receives.
            printBatchPath = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PRINTBATCHPATH");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
            printBatchPath = null;
        }
    }


    /**
     * Writes every requested invoice into one text file and then prints it. invoiceIDList must
     * hold Long values: invoice numbers to look up when passIDs is false, or invoice IDs when it
     * is true. sortingType sets the direction of the stop-number ordering. A cancellation is only
     * logged; any other exception sets the listener's error message and goes to
     * ExceptionHandlerServer.handle.
     */
    public void printInvoices(CallbackObject pl, ArrayList invoiceIDList, boolean sortingType, boolean passIDs, String dialogCode)
            throws ServerArchipelException {

        try {
            if (pl != null) {
                proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "DIRECTINVOICE", session, true);
            } else {
                proxyPL = null;
            }

            // startProcess comes before any work and is paired with endProcess in the finally
            // block, so the listener is closed on every path.
            if (proxyPL != null)
                proxyPL.startProcess();

            directory = new java.io.File(ABSFolders.getInstance().getPrintJobsFolder(session.getCurrentBusinessUnit().getPlant().getCode()));

            File file = new File(directory, printFileName);

            // createNewFile leaves the file present, so the stream below opens in append mode and
            // adds to anything already stored under this name.
            file.createNewFile();

            fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
            // The writer encodes the text with the charset chosen from EXPORTCHARSET.
            osw = new OutputStreamWriter(fos, asciiCharset);

            ArrayList invoicesList = new ArrayList();
            int listSize = invoiceIDList.size();

            long invID;
            {
                // Each entry is cast to Long. A number lookup that returns null drops that entry,
                // while a header built from an ID is always kept.
                for (int i = 0; i < listSize; i++) {
                    invID = (Long) invoiceIDList.get(i);
                    InvoiceHeader ih = null;
                    if (!passIDs) {
                        ih = pdInvoiceHeader.getInvoiceHeaderByNumber(invID);
                    } else
                    ih = new InvoiceHeader(invID);
                    if (ih != null) {
                        // Headers are loaded before sorting because the comparator reads the route
                        // stop, route control, debtor and invoice number of each header.
                        pdInvoiceHeader.load(ih);
                        pdInvoiceHeader.getInvoiceExtraInfo(ih);
                        invoicesList.add(ih);
                    }

                } // end for
            }

            // Sorts by driving day, route, stop, debtor and invoice number. Unlinked invoices get
            // day key 0, so they come before routed ones whose day values run from 1 to 7.
            if (invoicesList != null)
                Collections.sort(invoicesList, new MyInvoiceComparatorOnStop(sortingType));

            // The progress bar has one unit per invoice that survived loading.
            if (proxyPL != null)
                proxyPL.setNoOfUnitsBar(invoicesList.size());

            Iterator invIterator = invoicesList.iterator();
            InvoiceHeader ih;
            long currentRouteNr;

            int cou = 0;
            String sbuff;
            long prevRouteNr = -1;
            ArrayList invoiceLines;
            int noOfCopies;
            boolean firstNotLinked = true;

            while (invIterator.hasNext()) {

                ih = (InvoiceHeader) invIterator.next();
                cou++;
                // Reset for each invoice, so an unlinked invoice never compares as the previous
                // route.
                currentRouteNr = 0;

                if (proxyPL != null) {
                    if ((ih.getRouteStop() != null) &&
                            (ih.getRouteStop().getRoute() != null)) {
                        currentRouteNr = ih.getRouteStop().getRoute().getRouteNumber();

                        // A route message appears only when the route number differs from that of
                        // the previous routed invoice. The day shown is therefore the one of the
                        // first invoice in each run of equal route numbers.
                        if (currentRouteNr != prevRouteNr) {
                            String msg1 = "Process Route " + ABSUtil.LeftPad(nf0.format(currentRouteNr), 6, ' ');

                            if (ih.getRouteControl() != null) {
                                msg1 += " " + "," + " " +
                                        shortDayDescription[ABSUtil.getABSDayOfWeek(ih.getRouteControl().getDrivingDate()) - 1];
                            }

                            proxyPL.setMessage(msg1);
                            prevRouteNr = currentRouteNr;
                            // Re-armed after each route change, so a later group of unlinked
                            // invoices would be announced again.
                            firstNotLinked = true;
                        }

                    } else if (firstNotLinked) {
                        String msg1 = "Process invoices not linked to a route";
                        proxyPL.setMessage(msg1);
                        firstNotLinked = false;
                    }

                    // Per-invoice progress row, tab-indented, with the invoice number
                    // right-aligned in 20 characters.
                    String msg2 = "\tPrinting invoice: " + ABSUtil.LeftPad(nf0.format(ih.getInvoiceNumber()), 20, ' ');
                    proxyPL.setMessage(msg2);

                }

                // Invoice lines are loaded only now, one invoice at a time, instead of for the
                // whole list up front.
                pdInvoiceHeader.loadDetails(ih);
                invoiceLines = ih.getInvoiceLines();
                // Sorting by line number and subtype places lines with the same line number next
                // to each other, which the folding in printInvoice relies on.
                if (invoiceLines != null)
                    Collections.sort(invoiceLines, new MyInvoiceLineComparator());
                //initialize invoice data:
                invoiceInitialized = false;
                initInvoiceData(ih);

                // Copies come from the delivery customer. A missing customer or a count of zero or
                // less gives one copy.
                noOfCopies = 1;
                if (deltoCust != null) {
                    noOfCopies = deltoCust.getInvoiceCopies();
                    if (noOfCopies <= 0) noOfCopies = 1;
                }
                // The invoice is rendered once and the same string is written once per copy; with
                // 3 copies the file holds three identical blocks in a row.
                sbuff = printInvoice(ih,
                        invoiceLines);
                for (int k = 1; k < noOfCopies + 1; k++) {
                    osw.write(sbuff);
                }

                if (proxyPL != null) {
                    proxyPL.incrementBar();
                }

                // Each written invoice is removed from the list and its lines are cleared, so the
                // list holds only the invoices still to be written.
                if (invoiceLines != null) {
                    invoiceLines.clear();
                }
                invIterator.remove();
            }
            // The streams are closed before the rename so that all buffered text reaches the file
            // first.
            if (osw != null)
                osw.close();
            if (fos != null)
                fos.close();

            if (proxyPL != null) {

                String msgTotal = "Total invoices printed: " + ABSUtil.LeftPad(nf0.format(cou), 12, ' ');
                proxyPL.setMessage(msgTotal);
            }

            // The .~~~ ending of the temporary name becomes .TXT, and the written file is renamed
            // to that name in the same folder.
            printFileName = printFileName.replaceAll(".~~~", ".TXT");
            File fdest = new File(directory, printFileName);
            file.renameTo(fdest);
            // The file is sent to the print routine only when at least one invoice was processed.
            if (cou > 0) {
                ABSUtil.printAsciiFile(ExceptionHandlerServer.getErrorLog(), printBatchPath, session.getWorkstation().getCode(),
                        "DIRECTINVOICE", printFileName, session.getCurrentBusinessUnit().getPlant().getCode());
            }

        } catch (ProcessCancelledException pce) {
            ExceptionHandlerServer.handleWithLogOnly(pce, "Printing of ASCII invoices has been canceled by the user!");

        } catch (Exception ex) {
            if (proxyPL != null) {
                proxyPL.setErrorMessage("Error " + ex.getMessage());
            }
            ExceptionHandlerServer.handle(ex);
        } finally {
            try {
                if (osw != null)
                    osw.close();
                if (fos != null)
                    fos.close();
            } catch (Exception ex) {
            }
            if (proxyPL != null) {
                proxyPL.endProcess(session);
            }
        }
    }

    /**
     * Returns every page of one invoice as a single string: header, detail rows, padding and
     * footers. Rows are emitted while walking the sorted lines, and each row carries the totals of
     * the lines folded into it.
     */
    private String printInvoice(InvoiceHeader ih,
                                ArrayList invLines)
            throws ServerArchipelException {
        String sbuf = EMPTY;
        if (!invoiceInitialized) initInvoiceData(ih);

        InvoiceLine i1;
        InvoiceLine i2;
        int totalPrintedLinesPerInvoice = 0;
        int numberOfLines = invLines.size();
        if (numberOfLines != 0) {
            for (int k = 0; k < numberOfLines - 1; k++) {
                i1 = (InvoiceLine) invLines.get(k);
                i2 = (InvoiceLine) invLines.get(k + 1);
                if (i1.getLineNumber() == i2.getLineNumber()) {
                    if (i1 instanceof InvoiceLineProduct) {
                        if (i2 instanceof InvoiceLineProduct) {
                            long t1 = ((InvoiceLineProduct) i1).getInvoiceLineSubType();
                            long t2 = ((InvoiceLineProduct) i2).getInvoiceLineSubType();

                            if (t1 != t2) {
                                totalPrintedLinesPerInvoice++;
                            }
                        } else {
                            totalPrintedLinesPerInvoice++;
                        }
                    } else if (i2 instanceof InvoiceLineVarious) {
                    } else {
                        totalPrintedLinesPerInvoice++;
                    }
                } else {
                    totalPrintedLinesPerInvoice++;
                }
            } // end for k
            totalPrintedLinesPerInvoice++;

        } else {
            totalPrintedLinesPerInvoice = 1;
        }

        if (totalPrintedLinesPerInvoice % TOTAL_LINES_PER_PAGE != 0)
            totalPrintedLinesPerInvoice++;

        // Running totals of lines folded into the next printed row: five quantity columns (column
        // 1 to 4, anything else including null goes to column 5), the amount, and the plus and
        // minus adjustments. They are passed to printInvoiceLine and reset to zero after every
        // printed row.
        Long qtyColumn = null;
        int column = 0;
        double qty = 0;
        double qty_1 = 0;
        double qty_2 = 0;
        double qty_3 = 0;
        double qty_4 = 0;
        double qty_5 = 0;
        double sumAmount = 0;
        double sumAdjPlus = 0;
        double sumAdjMinus = 0;

        ArrayList lineAmounts = new ArrayList(10);
        for (int i = 0; i < 10; i++) {
            lineAmounts.add(i, new Double(0));
        }

        InvoiceLine currentInvoiceLine;
        InvoiceLine nextInvoiceLine;
        int currentLine;
        // Rows printed on the current page, checked against TOTAL_LINES_PER_PAGE after each line.
        int totalLinesPrintedPerPage = 0;
        currentPageNumber = 0;

        // The first page header is written before the loop. With no lines the loop does nothing,
        // and the final block writes 39 empty rows and the closing footer.
        sbuf += printReportHeader(ih);
        for (currentLine = 0; currentLine < numberOfLines; currentLine++) {
            currentInvoiceLine = (InvoiceLine) invLines.get(currentLine);

            // Every line except the last is compared with the next one to decide whether it is
            // printed now or folded into the next line.
            if (currentLine != numberOfLines - 1) {
                nextInvoiceLine = (InvoiceLine) invLines.get(currentLine + 1);
                if (currentInvoiceLine.getLineNumber() == nextInvoiceLine.getLineNumber()) {
                    if (currentInvoiceLine instanceof InvoiceLineProduct) {
                        if (nextInvoiceLine instanceof InvoiceLineProduct) {
                            long t1 = ((InvoiceLineProduct) currentInvoiceLine).getInvoiceLineSubType();
                            long t2 = ((InvoiceLineProduct) nextInvoiceLine).getInvoiceLineSubType();

                            // Same line number but different product subtypes: the current line is
                            // printed with the totals so far, and the next line starts a new
                            // group.
                            if (t1 != t2) {
                                sbuf += printInvoiceLine(currentInvoiceLine,
                                        qty_1, qty_2, qty_3, qty_4, qty_5, sumAmount,
                                        sumAdjPlus, sumAdjMinus);

                                totalLinesPrintedPerPage++;
                                qty_1 = 0;
                                qty_2 = 0;
                                qty_3 = 0;
                                qty_4 = 0;
                                qty_5 = 0;

                                sumAmount = 0;
                                sumAdjPlus = 0;
                                sumAdjMinus = 0;

                            } else {
                                // Same line number and same subtype: nothing is printed. The
                                // quantity, amount and adjustment are added to the totals for the
                                // next row. For example, product lines of qty 2 and 3 in column 1
                                // with amounts 10 and 15 fold to qty_1 = 5 and sumAmount = 25.
                                qtyColumn = ((InvoiceLineProduct) currentInvoiceLine).getInvoiceQtyColumn();
                                column = qtyColumn != null ? qtyColumn.intValue() : 0;
                                qty = ((InvoiceLineProduct) currentInvoiceLine).getInventoryQty();

                                if (column == 1) {
                                    qty_1 += qty;
                                } else if (column == 2) {
                                    qty_2 += qty;
                                } else if (column == 3) {
                                    qty_3 += qty;
                                } else if (column == 4) {
                                    qty_4 += qty;
                                } else
                                    qty_5 += qty;
                                sumAmount += currentInvoiceLine.getAmount();

                                // The adjustment is split by direction. Amount 10 with adjustment
                                // 12 adds 2 to the plus total, while amount 10 with adjustment 7
                                // adds 3 to the minus total.
                                if (currentInvoiceLine.getAdjustmentAmount() != 0) {
                                    if (currentInvoiceLine.getAmount() < currentInvoiceLine.getAdjustmentAmount()) {
                                        qty = currentInvoiceLine.getAdjustmentAmount() - currentInvoiceLine.getAmount();
                                        sumAdjPlus += qty;
                                    } else {
                                        qty = currentInvoiceLine.getAmount() - currentInvoiceLine.getAdjustmentAmount();
                                        sumAdjMinus += qty;
                                    }
                                }
                            }
                        } else {
                            // A product line followed by a non-product line with the same line
                            // number is printed on its own row.
                            sbuf += printInvoiceLine(currentInvoiceLine,
                                    qty_1, qty_2, qty_3, qty_4, qty_5, sumAmount,
                                    sumAdjPlus, sumAdjMinus);
                            totalLinesPrintedPerPage++;

                            qty_1 = 0;
                            qty_2 = 0;
                            qty_3 = 0;
                            qty_4 = 0;
                            qty_5 = 0;
                            sumAmount = 0;
                            sumAdjPlus = 0;
                            sumAdjMinus = 0;
                        }
                    } else if (nextInvoiceLine instanceof InvoiceLineVarious) {
                        // A non-product line followed by an InvoiceLineVarious with the same line
                        // number adds only its amount and adjustment to the totals. The quantity
                        // columns stay unchanged, and both lines appear as the later line's row.
                        sumAmount += currentInvoiceLine.getAmount();
                        if (currentInvoiceLine.getAdjustmentAmount() != 0) {
                            if (currentInvoiceLine.getAmount() < currentInvoiceLine.getAdjustmentAmount()) {
                                qty = currentInvoiceLine.getAdjustmentAmount() - currentInvoiceLine.getAmount();
                                sumAdjPlus += qty;
                            } else {
                                qty = currentInvoiceLine.getAmount() - currentInvoiceLine.getAdjustmentAmount();
                                sumAdjMinus += qty;
                            }
                        }
                    } else {
                        // Any other pair of non-product lines sharing a line number is printed row
                        // by row.
                        sbuf += printInvoiceLine(currentInvoiceLine,
                                qty_1, qty_2, qty_3, qty_4, qty_5, sumAmount,
                                sumAdjPlus, sumAdjMinus);
                        totalLinesPrintedPerPage++;

                        qty_1 = 0;
                        qty_2 = 0;
                        qty_3 = 0;
                        qty_4 = 0;
                        qty_5 = 0;
                        sumAmount = 0;
                        sumAdjPlus = 0;
                        sumAdjMinus = 0;
                    }
                } else {
                    // The line number changes here, so the group ends and its row is printed with
                    // all folded totals.
                    sbuf += printInvoiceLine(currentInvoiceLine,
                            qty_1, qty_2, qty_3, qty_4, qty_5, sumAmount,
                            sumAdjPlus, sumAdjMinus);

                    totalLinesPrintedPerPage++;

                    qty_1 = 0;
                    qty_2 = 0;
                    qty_3 = 0;
                    qty_4 = 0;
                    qty_5 = 0;

                    sumAmount = 0;
                    sumAdjPlus = 0;
                    sumAdjMinus = 0;
                }
            } else {
                // The last line is always printed, which flushes whatever totals are still
                // pending.
                sbuf += printInvoiceLine(currentInvoiceLine,
                        qty_1, qty_2, qty_3, qty_4, qty_5, sumAmount,
                        sumAdjPlus, sumAdjMinus);
                totalLinesPrintedPerPage++;

                qty_1 = 0;
                qty_2 = 0;
                qty_3 = 0;
                qty_4 = 0;
                qty_5 = 0;
                sumAmount = 0;
                sumAdjPlus = 0;
                sumAdjMinus = 0;
            }

            // page is full: close it and start a new one if lines remain
            if (totalLinesPrintedPerPage == TOTAL_LINES_PER_PAGE) {
                // lastPage is true when the page fills exactly at the final line, so that footer
                // shows the totals instead of CONTINUED. With exactly 39 lines, the counter is 0
                // afterwards and the final block below writes no second footer.
                sbuf += printReportFooter(ih, (currentLine + 1 == numberOfLines));
                totalLinesPrintedPerPage = 0;
                // A new page header is written only when lines remain; with 40 lines, page two
                // gets a header and the 40th row.
                if (currentLine + 1 < numberOfLines) sbuf += printReportHeader(ih);
            }
        }
        // Closes a partly filled last page. With 40 lines, one row is on page two, so 38 empty
        // rows follow before the final footer.
        if ((totalLinesPrintedPerPage > 0) || (numberOfLines == 0)) {
            sbuf += printExtraEmptyLines(totalLinesPrintedPerPage);
            sbuf += printReportFooter(ih, true);
        }

        return sbuf;
    }

    /**
     * Appends one CRLF for each row from count + 1 to 39, that is 39 minus the count: 10 printed
     * rows give 29 empty rows, and 0 gives a whole empty page.
     */
    private String printExtraEmptyLines(int totalLinesPrintedPerPage) {
        StringBuilder returnValue = new StringBuilder(EMPTY);

        for (int k = totalLinesPrintedPerPage + 1; k <= TOTAL_LINES_PER_PAGE; k++)
            returnValue.append("\r\n");

        return returnValue.toString();
    }

    /**
     * Formats one invoice line as a single text row ending in CRLF, adding the folded totals
     * passed in by printInvoice. The layout is chosen by line type, and for type 1 also by
     * subtype. Most layouts are 82 characters wide, with the amount in the 10 characters before
     * the last 8 and the adjustment in the last 8.
     */
    private String printInvoiceLine(InvoiceLine il,
                                    double qty_1, double qty_2, double qty_3, double qty_4, double qty_5,
                                    double sumAmount, double sumAdjPlus, double sumAdjMinus)
            throws ServerArchipelException {
        String returnValue = EMPTY;
        String hlpStr = EMPTY;
        int hlpInt;
        Date hlpDate;
        Double hlpDouble;

        // The line is loaded before its type, code, amounts and quantities are read.
        pdInvoiceLine.load(il);

        String lineTypeDescription = EMPTY;

        // The type description in the delivery customer's language is printed only on type 11
        // rows; deltoCust must be non-null here because its language is read.
        if (il.getInvoiceLineType().getDescription(deltoCust.getLanguage()) != null)
            lineTypeDescription = il.getInvoiceLineType().getDescription(deltoCust.getLanguage()).getDescription();

        if (lineTypeDescription == null) lineTypeDescription = EMPTY;

        Long subType = il.getInvoiceLineSubType();

        // The row amount is the line's own amount plus the folded amounts: an own 20 with a folded
        // 25 prints 45.
        double lineAmount = il.getAmount() + sumAmount;
        double qty1 = qty_1;
        double qty2 = qty_2;
        double qty3 = qty_3;
        double qty4 = qty_4;
        double qty5 = qty_5;
        double plusAdjustment = 0;
        double minusAdjustment = 0;

        // The line's own adjustment counts only on settled invoices. Amount 10 with adjustment 12
        // gives plus 2; amount 10 with adjustment 7 gives minus 3.
        if (invoiceIsSettled) {
            if (il.getAdjustmentAmount() != 0) {
                if (il.getAmount() < il.getAdjustmentAmount()) {
                    plusAdjustment = il.getAdjustmentAmount() - il.getAmount();
                    minusAdjustment = 0;
                } else {
                    plusAdjustment = 0;
                    minusAdjustment = il.getAmount() - il.getAdjustmentAmount();
                }
            } else {
                plusAdjustment = minusAdjustment = 0;

            }
        }

        // Net signed adjustment of the row. An own plus of 2 with folded minus of 3 gives -1, and
        // a zero net prints as blanks.
        double adjustmentAmount = plusAdjustment - minusAdjustment + sumAdjPlus - sumAdjMinus;


        // Only InvoiceLineVarious lines carry the transaction date printed on recharge rows.
        InvoiceLineVarious ilv = null;
        Date originalInvoiceDate = null;
        if (il instanceof InvoiceLineVarious) {
            ilv = (InvoiceLineVarious) il;
            originalInvoiceDate = ilv.getTransactionDate();
        }
        InvoiceLineProduct ilp = null;
        boolean hasWearer = false;
        String wearerName = EMPTY;
        long wearerNumber = 0;

        // hasWearer depends only on a wearer employment being present. If that employment has no
        // wearer, the name stays blank and the number 0.
        if (il instanceof InvoiceLineProduct) {
            ilp = (InvoiceLineProduct) il;
            if (ilp.getWearerEmployment() != null) {
                hasWearer = true;
                if (ilp.getWearerEmployment().getWearer() != null) {
                    if (ilp.getWearerEmployment().getWearer().getFullName() != null)
                        wearerName = ilp.getWearerEmployment().getWearer().getFullName().trim();
                    wearerNumber = ilp.getWearerEmployment().getWearer().getWearerNumber();
                }
            }
        }

        // For type 1 every subtype branch returns, so control never reaches case 2.
        switch (il.getInvoiceLineType().getType()) {
            case 1:
                // subType is unboxed here, so type 1 lines must carry a non-null subtype.
                switch (subType.intValue()) {
                    case 0:
                    case 4:
                        // Layout for subtypes 0 and 4: 3 spaces, scheme code 5, space, description
                        // 31, 12 spaces, inventory qty 6, qty 6, amount 10, adjustment 8, which
                        // makes 82 characters. Zero quantities print as blanks.
                        returnValue = formatString(EMPTY, 3);
                        if (ilp != null) {
                            returnValue += formatString(ilp.getDeliverySchemeCode(), 5);
                        } else {
                            returnValue += formatString(EMPTY, 5);
                        }
                        returnValue += " ";
                        returnValue += formatString(il.getDescription(), 31);
                        returnValue += formatString(EMPTY, 12);
                        if (ilp != null) {
                            returnValue += formatNumber(Double.valueOf(ilp.getInventoryQty()).longValue(), 6, false, false, true);
                        } else {
                            returnValue += formatString(EMPTY, 6);
                        }

                        double qty0 = il.getBilledQty();
                        // Subtype 0 prints the delivered quantity, and subtype 4 keeps the billed
                        // quantity.
                        if (subType.intValue() == 0) {
                            qty0 = ilp.getDeliveredQty();
                        }
                        returnValue += formatNumber(Double.valueOf(qty0).longValue(), 6, false, false, true);

                        if (il.isExtend()) {
                            returnValue += formatAmount(lineAmount, 10, false);
                        } else {
                            returnValue += formatString(EMPTY, 10);
                        }
                        returnValue += formatAmount(adjustmentAmount, 8, true);
                        returnValue += CRLF;
                        return returnValue;
                    case 1:
                        // Subtype 1 puts the line code and the wearer name into the 31-character
                        // description field. The name is cut to 30 minus the code length, so code
                        // AB12 leaves 26 characters for the name and together they fill 31.
                        returnValue = formatString(EMPTY, 9);

                        hlpStr = il.getCode().trim();
                        hlpStr += " " + formatString(wearerName, 30 - hlpStr.length());
                        returnValue += formatString(hlpStr, 31);
                        returnValue += formatString(EMPTY, 12);

                        if (ilp != null) {
                            returnValue += formatNumber(Double.valueOf(ilp.getInventoryQty()).longValue(), 6, false, false, true);
                        } else {
                            returnValue += formatString(EMPTY, 6);
                        }

                        returnValue += formatNumber(Double.valueOf(il.getBilledQty()).longValue(), 6, false, false, true);

                        if (il.isExtend()) returnValue += formatAmount(lineAmount, 10, false);
                        else returnValue += formatString(EMPTY, 10);
                        returnValue += formatAmount(adjustmentAmount, 8, true);
                        returnValue += CRLF;
                        return returnValue;
                    case 2:
                        // Subtype 2 prints the wearer number, the name, and the five quantity
                        // columns in widths 3, 3, 3, 3 and 6. This line's own inventory quantity
                        // is added to its column on top of the folded ones; folded 5 in column 1
                        // plus its own 4 in column 3 prints 5 and 4.
                        if (wearerNumber != 0)
                            returnValue = formatNumber(wearerNumber, 8, false, false, true);
                        else
                            returnValue = formatString(EMPTY, 8);

                        returnValue += " ";

                        returnValue += formatString(wearerName, 31);
                        double qty = ilp.getInventoryQty();
                        if (ilp != null) {
                            Long qtyColumn = ilp.getInvoiceQtyColumn();
                            int column = qtyColumn != null ? qtyColumn.intValue() : 0;
                            if (column == 1) {
                                qty1 += qty;
                            } else if (column == 2) {
                                qty2 += qty;
                            } else if (column == 3) {
                                qty3 += qty;
                            } else if (column == 4) {
                                qty4 += qty;
                            } else
                                qty5 += qty;
                        }
                        hlpDouble = qty1;
                        returnValue += formatNumber(hlpDouble.longValue(), 3, false, false, true);

                        hlpDouble = qty2;
                        returnValue += formatNumber(hlpDouble.longValue(), 3, false, false, true);

                        hlpDouble = qty3;
                        returnValue += formatNumber(hlpDouble.longValue(), 3, false, false, true);

                        hlpDouble = qty4;
                        returnValue += formatNumber(hlpDouble.longValue(), 3, false, false, true);

                        hlpDouble = qty5;
                        returnValue += formatNumber(hlpDouble.longValue(), 6, false, false, true);

                        returnValue += formatString(EMPTY, 6);

                        if (il.isExtend())
                            returnValue += formatAmount(lineAmount, 10, false);
                        else
                            returnValue += formatString(EMPTY, 10);
                        returnValue += formatAmount(adjustmentAmount, 8, true);
                        returnValue += CRLF;
                        return returnValue;
                    default:
                        // Remaining type 1 subtypes show the wearer name and the billed quantity.
                        returnValue += formatString(EMPTY, 9);
                        returnValue += formatString(wearerName, 31);
                        returnValue += formatString(EMPTY, 18);
                        returnValue += formatNumber(Double.valueOf(il.getBilledQty()).longValue(), 6, false, false, true);

                        if (il.isExtend())
                            returnValue += formatAmount(lineAmount, 10, false);
                        else
                            returnValue += formatString(EMPTY, 10);
                        returnValue += formatAmount(adjustmentAmount, 8, true);
                        returnValue += CRLF;
                        return returnValue;
                }
            case 2:
                // Type 2 shows the description and the billed quantity: 9 + 31 + 18 + 6 + 10 + 8
                // characters.
                returnValue += formatString(EMPTY, 9);
                returnValue += formatString(il.getDescription(), 31);
                returnValue += formatString(EMPTY, 18);
                returnValue += formatNumber(Double.valueOf(il.getBilledQty()).longValue(), 6, false, false, true);

                if (il.isExtend())
                    returnValue += formatAmount(lineAmount, 10, false);
                else
                    returnValue += formatString(EMPTY, 10);
                returnValue += formatAmount(adjustmentAmount, 8, true);
                returnValue += CRLF;
                break;
            case 3:
                returnValue += formatString(EMPTY, 9);
                // formatString trims after cutting, so the leading space of " Soil " is dropped
                // and the text starts at the field edge.
                returnValue += formatString(" Soil " + il.getDescription(), 31);
                returnValue += formatString(EMPTY, 18);
                returnValue += formatNumber(Double.valueOf(il.getBilledQty()).longValue(), 6, false, false, true);

                if (il.isExtend())
                    returnValue += formatAmount(lineAmount, 10, false);
                else
                    returnValue += formatString(EMPTY, 10);
                returnValue += formatAmount(adjustmentAmount, 8, true);
                returnValue += CRLF;
                break;
            case 4:
                returnValue += formatString(EMPTY, 9);
                returnValue += formatString("Clean " + il.getDescription(), 31);
                returnValue += formatString(EMPTY, 18);
                returnValue += formatNumber(Double.valueOf(il.getBilledQty()).longValue(), 6, false, false, true);

                if (il.isExtend())
                    returnValue += formatAmount(lineAmount, 10, false);
                else
                    returnValue += formatString(EMPTY, 10);
                returnValue += formatAmount(adjustmentAmount, 8, true);
                returnValue += CRLF;
                break;
            case 5:
                // Types 5, 15 and 19 to 23 repeat the description-and-billed-quantity layout of
                // type 2.
                returnValue += formatString(EMPTY, 9);
                returnValue += formatString(il.getDescription(), 31);
                returnValue += formatString(EMPTY, 18);
                returnValue += formatNumber(Double.valueOf(il.getBilledQty()).longValue(), 6, false, false, true);

                if (il.isExtend())
                    returnValue += formatAmount(lineAmount, 10, false);
                else
                    returnValue += formatString(EMPTY, 10);
                returnValue += formatAmount(adjustmentAmount, 8, true);
                returnValue += CRLF;
                break;
            case 6:
                // Types 6, 12, 13, 16 and 17 print the description without a quantity, replacing
                // it with 24 spaces.
                returnValue += formatString(EMPTY, 9);
                returnValue += formatString(il.getDescription(), 31);
                returnValue += formatString(EMPTY, 24);

                if (il.isExtend())
                    returnValue += formatAmount(lineAmount, 10, false);
                else
                    returnValue += formatString(EMPTY, 10);
                returnValue += formatAmount(adjustmentAmount, 8, true);
                returnValue += CRLF;
                break;
            case 7:
                returnValue += formatString(EMPTY, 9);
                // Types 7 and 8 both prefix the description with RPLC.
                returnValue += formatString("RPLC " + il.getDescription(), 31);
                returnValue += formatString(EMPTY, 18);
                returnValue += formatNumber(Double.valueOf(il.getBilledQty()).longValue(), 6, false, false, true);

                if (il.isExtend())
                    returnValue += formatAmount(lineAmount, 10, false);
                else
                    returnValue += formatString(EMPTY, 10);
                returnValue += formatAmount(adjustmentAmount, 8, true);
                returnValue += CRLF;
                break;
            case 8:
                returnValue += formatString(EMPTY, 9);
                returnValue += formatString("RPLC " + il.getDescription(), 31);
                returnValue += formatString(EMPTY, 18);
                returnValue += formatNumber(Double.valueOf(il.getBilledQty()).longValue(), 6, false, false, true);

                if (il.isExtend())
                    returnValue += formatAmount(lineAmount, 10, false);
                else
                    returnValue += formatString(EMPTY, 10);
                returnValue += formatAmount(adjustmentAmount, 8, true);
                returnValue += CRLF;
                break;
            case 9:
                // Type 9 uses the four-argument formatNumber, which prints zero as 0; the guard
                // keeps a zero wearer number blank anyway.
                if (wearerNumber != 0)
                    returnValue = formatNumber(wearerNumber, 8, false, false);
                else
                    returnValue = formatString(EMPTY, 8);
                returnValue += " ";

                if (hasWearer) {
                    // With a wearer, the first 40 characters hold number 8, space, name 9, space,
                    // code 12, space and the date 8, which matches the 9 + 31 lead of the other
                    // layouts.
                    returnValue += formatString(wearerName, 9);
                    returnValue += " ";
                    returnValue += formatString(il.getCode(), 12);
                    returnValue += " ";
                    // The loss date is the invoice date plus the remaining loss weeks in days, so
                    // 3 weeks gives the invoice date plus 21 days.
                    hlpDate = ABSUtil.getDatePlusDays(invoiceDate, il.getLossWeeksToGo() * 7);
                    returnValue += (hlpDate == null ? EMPTY : df.format(hlpDate));
                } else {
                    // Without a wearer, the code and the description share the 31-character field.
                    returnValue += formatString(il.getCode() + " " + il.getDescription(), 31);
                }

                returnValue += formatString(EMPTY, 18);
                returnValue += formatNumber(Double.valueOf(il.getBilledQty()).longValue(), 6, false, false, true);

                if (il.isExtend())
                    returnValue += formatAmount(lineAmount, 10, false);
                else
                    returnValue += formatString(EMPTY, 10);
                returnValue += formatAmount(adjustmentAmount, 8, true);
                returnValue += CRLF;
                break;
            case 10:
                returnValue += formatString(EMPTY, 9);
                // Type 10 prints a fixed label instead of the line description.
                returnValue += formatString("Residual Value", 31);
                returnValue += formatString(EMPTY, 24);

                if (il.isExtend())
                    returnValue += formatAmount(lineAmount, 10, false);
                else
                    returnValue += formatString(EMPTY, 10);
                returnValue += formatAmount(adjustmentAmount, 8, true);
                returnValue += CRLF;
                break;
            case 11:
                returnValue += formatString(EMPTY, 9);
                // Type 11 prints the type description looked up in the customer's language.
                returnValue += formatString(lineTypeDescription, 31);
                returnValue += formatString(EMPTY, 24);

                if (il.isExtend())
                    returnValue += formatAmount(lineAmount, 10, false);
                else
                    returnValue += formatString(EMPTY, 10);
                returnValue += formatAmount(adjustmentAmount, 8, true);
                returnValue += CRLF;
                break;
            case 12:
                returnValue += formatString(EMPTY, 9);
                returnValue += formatString(il.getDescription(), 31);
                returnValue += formatString(EMPTY, 24);

                if (il.isExtend())
                    returnValue += formatAmount(lineAmount, 10, false);
                else
                    returnValue += formatString(EMPTY, 10);
                returnValue += formatAmount(adjustmentAmount, 8, true);
                returnValue += CRLF;
                break;
            case 13:
                returnValue += formatString(EMPTY, 9);
                returnValue += formatString(il.getDescription(), 31);
                returnValue += formatString(EMPTY, 24);

                if (il.isExtend())
                    returnValue += formatAmount(lineAmount, 10, false);
                else
                    returnValue += formatString(EMPTY, 10);
                returnValue += formatAmount(adjustmentAmount, 8, true);
                returnValue += CRLF;
                break;
            case 14:
                returnValue += formatString(EMPTY, 9);
                // Recharge rows combine the code, the original transaction date and a marker in 55
                // characters and always print the amount, ignoring isExtend. They have no
                // adjustment column, so the row is 74 characters.
                hlpStr = "****** RECHARGE " + (il.getCode() == null ? EMPTY : il.getCode().trim());
                hlpStr += " " + (originalInvoiceDate == null ? EMPTY : df.format(originalInvoiceDate));
                hlpStr += " " + "*******";
                returnValue += formatString(hlpStr, 55);
                returnValue += formatAmount(lineAmount, 10, false);
                returnValue += CRLF;
                break;
            case 15:
                returnValue += formatString(EMPTY, 9);
                returnValue += formatString(il.getDescription(), 31);
                returnValue += formatString(EMPTY, 18);
                returnValue += formatNumber(Double.valueOf(il.getBilledQty()).longValue(), 6, false, false, true);

                if (il.isExtend())
                    returnValue += formatAmount(lineAmount, 10, false);
                else
                    returnValue += formatString(EMPTY, 10);
                returnValue += formatAmount(adjustmentAmount, 8, true);
                returnValue += CRLF;
                break;
            case 16:
                returnValue += formatString(EMPTY, 9);
                returnValue += formatString(il.getDescription(), 31);
                returnValue += formatString(EMPTY, 24);

                if (il.isExtend())
                    returnValue += formatAmount(lineAmount, 10, false);
                else
                    returnValue += formatString(EMPTY, 10);
                returnValue += formatAmount(adjustmentAmount, 8, true);
                returnValue += CRLF;
                break;
            case 17:
                returnValue += formatString(EMPTY, 9);
                returnValue += formatString(il.getDescription(), 31);
                returnValue += formatString(EMPTY, 24);

                if (il.isExtend())
                    returnValue += formatAmount(lineAmount, 10, false);
                else
                    returnValue += formatString(EMPTY, 10);
                returnValue += formatAmount(adjustmentAmount, 8, true);
                returnValue += CRLF;
                break;
            case 18:
                returnValue += formatString(EMPTY, 9);
                // Type 18 prints the fixed label TAX with no quantity.
                returnValue += formatString("TAX", 31);
                returnValue += formatString(EMPTY, 24);

                if (il.isExtend())
                    returnValue += formatAmount(lineAmount, 10, false);
                else
                    returnValue += formatString(EMPTY, 10);
                returnValue += formatAmount(adjustmentAmount, 8, true);
                returnValue += CRLF;
                break;
            case 19:
                returnValue += formatString(EMPTY, 9);
                returnValue += formatString(il.getDescription(), 31);
                returnValue += formatString(EMPTY, 18);
                returnValue += formatNumber(Double.valueOf(il.getBilledQty()).longValue(), 6, false, false, true);

                if (il.isExtend())
                    returnValue += formatAmount(lineAmount, 10, false);
                else
                    returnValue += formatString(EMPTY, 10);
                returnValue += formatAmount(adjustmentAmount, 8, true);
                returnValue += CRLF;
                break;
            case 20:
                returnValue += formatString(EMPTY, 9);
                returnValue += formatString(il.getDescription(), 31);
                returnValue += formatString(EMPTY, 18);
                returnValue += formatNumber(Double.valueOf(il.getBilledQty()).longValue(), 6, false, false, true);

                if (il.isExtend())
                    returnValue += formatAmount(lineAmount, 10, false);
                else
                    returnValue += formatString(EMPTY, 10);
                returnValue += formatAmount(adjustmentAmount, 8, true);
                returnValue += CRLF;
                break;
            case 21:
                returnValue += formatString(EMPTY, 9);
                returnValue += formatString(il.getDescription(), 31);
                returnValue += formatString(EMPTY, 18);
                returnValue += formatNumber(Double.valueOf(il.getBilledQty()).longValue(), 6, false, false, true);

                if (il.isExtend())
                    returnValue += formatAmount(lineAmount, 10, false);
                else
                    returnValue += formatString(EMPTY, 10);
                returnValue += formatAmount(adjustmentAmount, 8, true);
                returnValue += CRLF;
                break;
            case 22:
                returnValue += formatString(EMPTY, 9);
                returnValue += formatString(il.getDescription(), 31);
                returnValue += formatString(EMPTY, 18);
                returnValue += formatNumber(Double.valueOf(il.getBilledQty()).longValue(), 6, false, false, true);

                if (il.isExtend())
                    returnValue += formatAmount(lineAmount, 10, false);
                else
                    returnValue += formatString(EMPTY, 10);
                returnValue += formatAmount(adjustmentAmount, 8, true);
                returnValue += CRLF;
                break;
            case 23:
                returnValue += formatString(EMPTY, 9);
                returnValue += formatString(il.getDescription(), 31);
                returnValue += formatString(EMPTY, 18);
                returnValue += formatNumber(Double.valueOf(il.getBilledQty()).longValue(), 6, false, false, true);

                if (il.isExtend())
                    returnValue += formatAmount(lineAmount, 10, false);
                else
                    returnValue += formatString(EMPTY, 10);
                returnValue += formatAmount(adjustmentAmount, 8, true);
                returnValue += CRLF;
                break;

        } // end switch
        // A type not listed in the switch gives an empty string, so nothing is written for it,
        // although printInvoice still counts it as a printed row.
        return returnValue;
    }

    /**
     * Fills the shared per-invoice fields used by every formatting helper and sets
     * invoiceInitialized. The steps are ordered: customers first, then business unit and plant
     * details, then comments, because getComments reads the customers' language and the plant's
     * remark settings.
     */
    private void initInvoiceData(InvoiceHeader ih)
            throws ServerArchipelException {
        invoiceRoute = null;
        if (ih.getRouteStop() != null) invoiceRoute = ih.getRouteStop().getRoute();

        // The debtor is loaded, then its name and number are replaced by the debtor's legal name
        // and number, which appear on the invoice.
        billtoCust = (Customer) ih.getDebtor().makeCopy();

        pdCustomer.load(billtoCust);
        billtoCust.setName(ih.getDebtor().getLegalName());
        billtoCust.setNumber(ih.getDebtor().getNumber());

        billtoAddress = ih.getAddress();
        // An empty Address stands in for a missing one, so the header's getters never run on null.
        if (billtoAddress == null) billtoAddress = new Address();

        deltoCust = (Customer) ih.getCustomer().makeCopy();

        if (deltoCust != null) {
            pdCustomer.load(deltoCust);
            deltoCust.setName(ih.getCustomer().getLegalName());
            deltoCust.setNumber(ih.getCustomer().getNumber());

            deltoAddress = ih.getDeliveryAddress();
            if (deltoAddress == null) deltoAddress = new Address();
        } else {
            deltoAddress = new Address();
        }

        // Business unit and plant details are loaded before getComments, which reads the plant's
        // remark dates and descriptions.
        pdBusinessUnit.loadInfo(ih.getInvoiceBusinessUnit());
        pdPlant.loadInfo(ih.getInvoiceBusinessUnit().getPlant());

        // The result replaces the header's comments, and printReportHeader later splits them into
        // the four message lines.
        ih.setInvoiceComments(getComments(ih));

        invoiceDate = ih.getInvoiceDate();
        invoiceDateStr = EMPTY;
        invoiceDateStr = df.format(invoiceDate);

        invoiceInitialized = true;
        // Status code "2" marks the invoice as settled, which turns on the adjustment columns and
        // the settled footer totals.
        invoiceIsSettled = ih.getStatus().getCode().equals("2");

        // Formats are set per invoice because the decimals come from the invoice's currency.
        numberFormatPrice.setMinimumFractionDigits(ih.getCurrency().getDecimals());
        numberFormatPrice.setMinimumFractionDigits(ih.getCurrency().getDecimals());
        numberFormatAmount.setMinimumFractionDigits(ih.getCurrency().getInvoiceAmountDecimals());
        numberFormatAmount.setMaximumFractionDigits(ih.getCurrency().getInvoiceAmountDecimals());
    }


    /**
     * Returns the plant's language-specific remark when its date window covers the invoice date
     * and the text is not blank; otherwise returns the invoice's own comments.
     */
    private String getComments(InvoiceHeader ih) {
        String str = null;
        Plant plant = ih.getInvoiceBusinessUnit().getPlant();

        Date minDate = plant.getInvoiceRemarkStartDate();
        Date maxDate = plant.getInvoiceRemarkEndDate();

        boolean plantRemarkActive = false;

        // Both dates set: the window is inclusive at both ends. Only a start date: active from
        // that date on. No start date: always active, whatever the end date.
        if (minDate != null && maxDate != null) {
            plantRemarkActive = (minDate.compareTo(ih.getInvoiceDate()) <= 0) && (ih.getInvoiceDate().compareTo(maxDate) <= 0);
        } else if (minDate != null && maxDate == null) {
            plantRemarkActive = (minDate.compareTo(ih.getInvoiceDate()) <= 0);
        } else {
            plantRemarkActive = true;
        }

        if (plantRemarkActive) {
            // The delivery customer's language is used, or the bill-to customer's when there is no
            // delivery customer.
            Language lang = (deltoCust != null) ? deltoCust.getLanguage() : billtoCust.getLanguage();

            if ((plant.getDescription(lang) != null) &&
                    (plant.getDescription(lang).getDescription() != null) &&
                    (!plant.getDescription(lang).getDescription().trim().equals(""))) {
                str = plant.getDescription(lang).getDescription();

                // Line breaks are removed only to test for blank text. A non-blank remark is
                // returned with its breaks, and printReportHeader strips them later.
                String message = str.replaceAll(LF, "");
                message = message.replaceAll(CR, "");
                message = message.replaceAll(CRLF, "");

                if (message != null && message.trim().equals("")) str = null;
            }

        }
        // A missing, inactive or blank plant remark falls back to the invoice's own comments,
        // which may also be null.
        if (str == null) str = ih.getInvoiceComments();

        return str;
    }


    /**
     * Builds the block printed at the top of each page and increments the page number. It holds
     * the page, route and day marker, the invoice number, the charge type, the purchase order and
     * date, the delivery customer's name, the bill-to address, and the comments split over four
     * lines beside the address.
     */
    private String printReportHeader(InvoiceHeader ih)
            throws ServerArchipelException {

        String returnValue = EMPTY;
        // The charge label is CHG unless the real collection type is 1, which prints COD.
        String CHG_COD = "CHG";
        if (ih.getRealCollectionType() == 1) {
            CHG_COD = "COD";
        }

        currentPageNumber++;

        if (!invoiceInitialized) initInvoiceData(ih);

        String message = ih.getInvoiceComments();

        StringBuilder msgLine1 = new StringBuilder(EMPTY);
        StringBuilder msgLine2 = new StringBuilder(EMPTY);
        StringBuilder msgLine3 = new StringBuilder(EMPTY);
        StringBuilder msgLine4 = new StringBuilder(EMPTY);

        // Null comments become empty, and CR and LF are removed so that each comment line is a
        // plain 39-character slice.
        if (message == null) message = EMPTY;

        message = message.replaceAll(LF, EMPTY);
        message = message.replaceAll(CR, EMPTY);
        message = message.replaceAll(CRLF, EMPTY);

        char cl = 10;
        char cr = 13;


        for (int i = 0; i < message.length(); i++) {
            if (message.charAt(i) != cl && message.charAt(i) != cr) {
                if (i < 39)
                    msgLine1.append(String.valueOf(message.charAt(i)));
                if (i >= 39 && i < 78)
                    msgLine2.append(String.valueOf(message.charAt(i)));
                if (i >= 78 && i < 117)
                    msgLine3.append(String.valueOf(message.charAt(i)));
                if (i >= 117)
                    msgLine4.append(String.valueOf(message.charAt(i)));
            }
        }

        returnValue = CRLF;
        returnValue += CRLF;
        returnValue += formatString(EMPTY, 70);

        // The page number takes 2 digits cut from the left, so page 123 would print as 23.
        returnValue += formatNumber(currentPageNumber, 2, false, true);
        returnValue += "[ ";

        long hlpNr;
        // No route gives -1, which formatNumber prints as blanks.
        if (invoiceRoute == null) hlpNr = -1;
        else hlpNr = invoiceRoute.getRouteNumber();
        returnValue += formatNumber(hlpNr, 2, false, true);
        returnValue += "/ ";

        // The day-of-week digit is printed only when a route control with a driving date exists;
        // otherwise a single space keeps the marker aligned.
        if (ih.getRouteControl() != null && ih.getRouteControl().getDrivingDate() != null)
            returnValue += formatNumber(ABSUtil.getABSDayOfWeek(ih.getRouteControl().getDrivingDate()), 1, false, false);
        else
            returnValue += " ";

        returnValue += "]";

        returnValue += CRLF;
        returnValue += CRLF;
        returnValue += formatString(EMPTY, 11);
        // The invoice number is right-aligned in 9 characters; longer numbers keep their rightmost
        // 9 digits.
        returnValue += formatNumber(ih.getInvoiceNumber(), 9, false, true);
        returnValue += formatString(EMPTY, 15);
        returnValue += ABSUtil.LeftPad(CHG_COD, 9, ' ');
        returnValue += formatString(EMPTY, 5);

        String hlpStr;

        if (ih.getPurchaseOrder() != null) hlpStr = ih.getPurchaseOrder();
        else hlpStr = EMPTY;

        returnValue += ABSUtil.LeftPad(hlpStr, 17, ' ');
        returnValue += formatString(EMPTY, 5);
        returnValue += formatString(invoiceDateStr, 8);
        returnValue += CRLF;
        returnValue += CRLF;
        // The name row shows the delivery customer, while the address rows below show the bill-to
        // address.
        returnValue += formatString(EMPTY, 3);
        if (deltoCust == null) hlpStr = EMPTY;
        else hlpStr = deltoCust.getName();
        returnValue += formatString(hlpStr, 36);
        returnValue += CRLF;
        returnValue += formatString(EMPTY, 3);
        returnValue += formatString(billtoAddress.getStreet(), 36);

        returnValue += formatString(EMPTY, 2);
        returnValue += formatString(msgLine1.toString(), 39);
        returnValue += CRLF;
        returnValue += formatString(EMPTY, 3);
        returnValue += formatString(billtoAddress.getStreet2(), 36);

        returnValue += formatString(EMPTY, 2);
        returnValue += formatString(msgLine2.toString(), 39);
        returnValue += CRLF;
        returnValue += formatString(EMPTY, 3);
        // City 24, space, state 4, space and zip 6 make exactly the 36-character address field.
        hlpStr = formatString(billtoAddress.getCity(), 24) + " "
                + formatString(billtoAddress.getState(), 4) + " "
                + formatString(billtoAddress.getZipCode(), 6);
        returnValue += formatString(hlpStr, 36);

        returnValue += formatString(EMPTY, 2);
        returnValue += formatString(msgLine3.toString(), 39);
        returnValue += CRLF;
        // The phone row is indented 8 instead of 3 and shares its line with the fourth comment
        // line.
        returnValue += formatString(EMPTY, 8);
        if (deltoCust == null) hlpStr = EMPTY;
        else hlpStr = deltoCust.getPhoneNo();
        returnValue += formatString(hlpStr, 31);

        returnValue += formatString(EMPTY, 2);
        returnValue += formatString(msgLine4.toString(), 39);
        returnValue += CRLF;
        returnValue += CRLF;
        returnValue += CRLF;
        returnValue += CRLF;

        return returnValue;
    }


    /**
     * Builds the block at the bottom of each page. The right-hand column shows CONTINUED on
     * non-final pages and the pre-billed amount on the last page. The adjustment, pay-this and
     * cash-collected totals appear only on the last page of a settled invoice. A stub follows with
     * the invoice number, date, customer name and customer number.
     */
    private String printReportFooter(InvoiceHeader ih, boolean lastPage)
            throws ServerArchipelException {
        String returnValue = EMPTY;

        if (!invoiceInitialized) initInvoiceData(ih);

        returnValue = formatString(EMPTY, 64);
        if (lastPage)
            returnValue += formatAmount(ih.getPreBilledAmount(), 10);
        else
            returnValue += formatString("CONTINUED", 10);
        returnValue += CRLF;
        returnValue += CRLF;
        returnValue += formatString(EMPTY, 64);
        // The net adjustment is plus minus minus, printed blank when it is zero.
        if (invoiceIsSettled && lastPage)
            returnValue += formatAmount(ih.getTotalPlusAdjustment() - ih.getTotalMinusAdjustment(), 10, true);
        else
            returnValue += formatString(EMPTY, 10);
        returnValue += CRLF;
        returnValue += formatString(EMPTY, 64);
        if (invoiceIsSettled && lastPage)
            returnValue += formatAmount(ih.getPayThisAmount(), 10);
        else
            returnValue += formatString(EMPTY, 10);

        // Cash collected sits on the same row as the pay-this amount, in the next 8 characters.
        if (invoiceIsSettled && lastPage)
            returnValue += formatAmount(ih.getCashCollected(), 8);
        else
            returnValue += formatString(EMPTY, 8);
        returnValue += CRLF;
        returnValue += CRLF;
        returnValue += formatString(EMPTY, 15);
        returnValue += formatNumber(ih.getInvoiceNumber(), 15, false, true);
        returnValue += CRLF;
        returnValue += formatString(EMPTY, 15);
        returnValue += formatString(invoiceDateStr, 15);
        returnValue += CRLF;
        returnValue += formatString(EMPTY, 15);
        String hlpStr;
        if (deltoCust == null) hlpStr = EMPTY;
        else hlpStr = deltoCust.getName();
        returnValue += formatString(hlpStr, 15);
        returnValue += CRLF;
        returnValue += formatString(EMPTY, 15);
        long hlpNr;
        // With no delivery customer the number is -1, which formatNumber turns into blanks.
        if (deltoCust == null) hlpNr = -1;
        else hlpNr = deltoCust.getNumber();
        returnValue += formatString(formatNumber(hlpNr, 15, false, true), 15);
        returnValue += CRLF;
        returnValue += CRLF;
        returnValue += CRLF;
        returnValue += CRLF;
        returnValue += CRLF;
        return returnValue;
    }

    /**
     * Produces a field of exactly strLen characters: null becomes empty, the text is cut to
     * strLen, trimmed and padded on the right. Example: "  AB" with width 3 is cut to "  A",
     * trimmed to "A" and padded to "A  ".
     */
    private String formatString(String str, int strLen) {
        String hlp = str;
        if (hlp == null) hlp = EMPTY;
        if (hlp.length() > strLen) hlp = hlp.substring(0, strLen);
        hlp = ABSUtil.rightPad(hlp.trim(), strLen, ' ');
        return hlp;
    }

    /**
     * This overload prints zero as 0 instead of blanks.
     */
    private String formatNumber(long nr, int strLen, boolean leadZero, boolean truncLeft) {
        return formatNumber(nr, strLen, leadZero, truncLeft, false);
    }

    /**
     * Right-aligns a whole number in strLen characters. A zero with ifZeroReturnSpace gives
     * blanks, and a negative number always gives blanks. Too many digits are cut: 12345 in width 3
     * becomes 345 with truncLeft and 123 without it. leadZero pads with zeros instead of spaces.
     */
    private String formatNumber(long nr,
                                int strLen,
                                boolean leadZero,
                                boolean truncLeft,
                                boolean ifZeroReturnSpace) {
        String hlp = String.valueOf(nr);

        if (nr == 0 && ifZeroReturnSpace) {
            return ABSUtil.LeftPad(EMPTY, strLen, ' ');
        }

        if (nr < 0) hlp = EMPTY;

        hlp = hlp.trim();
        if (hlp.length() > strLen) {
            if (truncLeft) hlp = hlp.substring(hlp.length() - strLen, hlp.length());
            else hlp = hlp.substring(0, strLen);
        }
        if (leadZero) {
            hlp = ABSUtil.LeftPad(hlp, strLen, '0');
        } else {
            hlp = ABSUtil.LeftPad(hlp, strLen, ' ');
        }
        return hlp;
    }


    private String formatPrice(double price, int noOfChars) {
        String hlp = numberFormatPrice.format(price);
        if (hlp.trim().length() < noOfChars) hlp = ABSUtil.LeftPad(hlp.trim(), noOfChars, ' ');
        if (hlp.length() > noOfChars) hlp = hlp.substring(0, noOfChars);
        return hlp;
    }

    /**
     * This overload prints a zero amount as a formatted number instead of blanks.
     */
    private String formatAmount(double amount, int noOfChars) {
        return formatAmount(amount, noOfChars, false);
    }

    /**
     * Formats an amount with the currency decimals set in initInvoiceData and right-aligns it in
     * noOfChars. A zero amount gives blanks when ifZeroReturnSpaces is true.
     */
    private String formatAmount(double amount, int noOfChars, boolean ifZeroReturnSpaces) {
        String hlp;

        if (amount == 0 && ifZeroReturnSpaces) {
            hlp = EMPTY;
        } else {
            hlp = numberFormatAmount.format(amount);
        }

        if (hlp.trim().length() < noOfChars) hlp = ABSUtil.LeftPad(hlp.trim(), noOfChars, ' ');
        // An over-long result keeps its leftmost characters, so a 12-character formatted amount in
        // a width of 10 loses its last 2 characters.
        if (hlp.length() > noOfChars) hlp = hlp.substring(0, noOfChars);
        return hlp;
    }

    /**
     * Orders invoice headers for printing. Keys in order: driving day of week (0 when not fully
     * linked to a route with a driving date), route number, stop number (ascending when
     * sortingType is true, descending otherwise), debtor number, and invoice number.
     */
    private static class MyInvoiceComparatorOnStop implements Comparator {
        boolean sortingType;

        MyInvoiceComparatorOnStop(boolean sortingType) {
            this.sortingType = sortingType;
        }

        public int compare(Object o1, Object o2) {
            InvoiceHeader invoice1 = (InvoiceHeader) o1;
            InvoiceHeader invoice2 = (InvoiceHeader) o2;

            long type1 = -1;
            long type2 = -1;

            int compValue;

            // The day key needs a route stop with a route and a route control with a driving date;
            // if any of them is missing, the invoice sorts as unlinked with day 0.
            if ((invoice1.getRouteStop() != null) &&
                    (invoice1.getRouteStop().getRoute() != null) &&
                    (invoice1.getRouteControl() != null) &&
                    (invoice1.getRouteControl().getDrivingDate() != null)) {

                type1 = ABSUtil.getABSDayOfWeek(invoice1.getRouteControl().getDrivingDate());

            } else {
                type1 = 0; //Not Linked to a route
            }

            if ((invoice2.getRouteStop() != null) &&
                    (invoice2.getRouteStop().getRoute() != null) &&
                    (invoice2.getRouteControl() != null) &&
                    (invoice2.getRouteControl().getDrivingDate() != null)) {

                type2 = ABSUtil.getABSDayOfWeek(invoice2.getRouteControl().getDrivingDate());

            } else {
                type2 = 0; //Not Linked to a route
            }

            compValue = compareNumbers(type1, type2);

            if (compValue != 0) return compValue;

            // The route key needs only a route stop with a route, so an invoice without a driving
            // date can still be ordered by route among the day-0 invoices.
            if (invoice1.getRouteStop() != null) {
                if (invoice1.getRouteStop().getRoute() != null) {
                    type1 = invoice1.getRouteStop().getRoute().getRouteNumber();
                } else type1 = 0;
            } else {
                type1 = 0; //Not linked to a route
            }
            if (invoice2.getRouteStop() != null) {
                if (invoice2.getRouteStop().getRoute() != null) {
                    type2 = invoice2.getRouteStop().getRoute().getRouteNumber();
                } else type2 = 0;
            } else {
                type2 = 0; //Not linked to a route
            }

            compValue = compareNumbers(type1, type2);
            if (compValue != 0) return compValue;
            if (invoice1.getRouteStop() != null) {
                type1 = invoice1.getRouteStop().getStopNumber();
            } else {
                type1 = 0; //Not linked to a route
            }
            if (invoice2.getRouteStop() != null) {
                type2 = invoice2.getRouteStop().getStopNumber();
            } else {
                type2 = 0; //Not linked to a route
            }

            // Only the stop-number key follows sortingType; the other keys are always ascending.
            if (sortingType) compValue = compareNumbers(type1, type2);
            else compValue = compareNumbers(type2, type1);
            if (compValue != 0) return compValue;
            if (invoice1.getDebtor() != null) {
                type1 = invoice1.getDebtor().getNumber();
            } else {
                type1 = 0;
            }
            if (invoice2.getDebtor() != null) {
                type2 = invoice2.getDebtor().getNumber();
            } else {
                type2 = 0;
            }

            compValue = compareNumbers(type1, type2);
            if (compValue != 0) return compValue;
            // The invoice number is the last tie-break, so two different invoices compare equal
            // only when they also share this number.
            type1 = invoice1.getInvoiceNumber();
            type2 = invoice2.getInvoiceNumber();

            compValue = compareNumbers(type1, type2);

            return compValue;
        }

        /**
         * Compares instead of subtracting, so large long values cannot overflow into a wrong sign.
         */
        private int compareNumbers(long n1, long n2) {
            if (n1 == n2) return 0;
            return (n1 < n2 ? -1 : 1);
        }


    } //end MyInvoiceComparatorOnStop class

    /**
     * Orders invoice lines by line number, then by product subtype, so lines that printInvoice may
     * fold together end up adjacent.
     */
    private static class MyInvoiceLineComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            InvoiceLine invoiceLine1 = (InvoiceLine) o1;
            InvoiceLine invoiceLine2 = (InvoiceLine) o2;

            long type1;
            long type2;

            int compValue;

            if (invoiceLine1 instanceof InvoiceLineProduct) {
                type1 = (invoiceLine1.getLineNumber() * 100) + ((InvoiceLineProduct) invoiceLine1).getInvoiceLineSubType();
            } else {
                type1 = (invoiceLine1.getLineNumber() * 100);
            }

            if (invoiceLine2 instanceof InvoiceLineProduct) {
                type2 = (invoiceLine2.getLineNumber() * 100) + ((InvoiceLineProduct) invoiceLine2).getInvoiceLineSubType();
            } else {
                type2 = (invoiceLine2.getLineNumber() * 100);
            }

            compValue = compareNumbers(type1, type2);

            return compValue;

        }

        private int compareNumbers(long n1, long n2) {
            if (n1 == n2) return 0;
            return (n1 < n2 ? -1 : 1);
        }


    } //end MyInvoiceLineComparator class

}

/*
 * Writes dispatch cards for a list of delivery scans as fixed-width text into the plant's
 * print-jobs folder, then renames the file and hands it to ABSUtil.printAsciiFile for printing.
 * initialize must run first: it sets the file name, the date and number formats, the output
 * charset and the print batch path that printDispatchCards relies on. printDispatchCards attaches
 * a route to each scan, sorts the scans by customer number and renders each one through
 * printDispatchCard. Each rendered card is written as many times as the scan asks for, and
 * progress is reported to an optional listener.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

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

@Service
@Scope("prototype")
public class PrintDispatchCardsToTextFile implements MethodObject {
    /**
     * Taken from the current session when the instance is built; with prototype scope each Spring
     * lookup gets its own instance and so its own captured session and file state.
     */
    private Session session = AppServer.getCurrentSession();
    private Date deliveryDate;
    /**
     * Every card line ends with CRLF whatever the server platform, so the text file has the same
     * line breaks everywhere.
     */
    public static final String CRLF = "\r\n";
    /**
     * Padding source: formatString trims it to an empty string, so formatString(BLANK, true, n)
     * yields only the width-n padding.
     */
    private static final String BLANK = " ";
    private String printFileName;
    private Charset asciiCharset;
    private File directory = null;
    private FileOutputStream fos;
    private OutputStreamWriter osw;
    private IPDCustomer pdCustomer;
    private IPDDeliveryScan pdDeliveryScan;
    private IPDAddress pdAddress;
    private SimpleDateFormat simpleDateFormat;
    /**
     * Set up in initialize to print whole numbers without fraction digits or grouping, so a
     * customer number of 1234567 prints as "1234567" rather than "1,234,567".
     */
    private NumberFormat nf0;
    ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
    protected String charsetName = "";
    private String printBatchPath = null;

    /**
     * Must be called before printDispatchCards. A failed settings lookup is only logged: the
     * charset setting falls back to 0 and the print batch path to null.
     */
    public void initialize(Date deliveryDate) {
        printFileName = "DISPATCHCARDS";
        printFileName = ABSUtil.getReportFileNameTemp(printFileName, session.getWorkstation().getCode());
        simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        nf0 = NumberFormat.getInstance();
        nf0.setMinimumFractionDigits(0);
        nf0.setMaximumFractionDigits(0);
        nf0.setParseIntegerOnly(true);
        nf0.setGroupingUsed(false);
        this.deliveryDate = deliveryDate;
        
        int chset = 0;
        try {
            chset = AppServer.getInstance().getIntSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
            chset = 0;
        }
        charsetName = ABSUtil.getCharsetForSystemSetting(chset);
        // Charset.forName throws if the name mapped from the setting is unknown to the JVM, so an
        // unusable EXPORTCHARSET fails here rather than at write time.
        asciiCharset = Charset.forName(charsetName);

        try {
            printBatchPath = AppServer.getInstance().getStringSettingValue(
                    session.getCurrentBusinessUnit().getPlant(), "PRINTBATCHPATH");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting PRINTBATCHPATH");
            printBatchPath = null;
        }

    }

    /**
     * Shorthand that keeps the start of an over-long value.
     */
    private String formatString(String hlp, boolean leftAlign, int positions) {
        return formatString(hlp, leftAlign, positions, false);
    }

    /**
     * Trims the value (null counts as empty) and cuts it to positions characters. trimRight keeps
     * the end rather than the start, so "ABCDEFG" at 5 gives "CDEFG" instead of "ABCDE". It then
     * pads to the width with ABSUtil.rightPad when leftAlign is set, else with ABSUtil.LeftPad,
     * both using a space.
     */
    private String
    formatString(String hlp, boolean leftAlign, int positions, boolean trimRight) {
        String hlpStr;
        hlpStr = "";
        if (hlp != null) {
            hlpStr = hlp.trim();
        }
        if (hlpStr.length() > positions) {
            if (trimRight) {
                hlpStr =
                        hlpStr.substring(hlpStr.length() - positions, hlpStr.length());
            } else {
                hlpStr = hlpStr.substring(0, positions);
            }
        }
        if (leftAlign == true) {
            hlpStr = ABSUtil.rightPad(hlpStr, positions, ' ');
        } else {
            hlpStr = ABSUtil.LeftPad(hlpStr, positions, ' ');
        }
        return hlpStr;
    }

    /**
     * Does nothing for a null or empty list. Errors and cancellation are logged and end the method
     * with a normal return rather than a thrown exception.
     */
    public void printDispatchCards(ProxyCallbackProgressListener proxyPL, ArrayList deliveryScans, long routeControlID)
            throws ServerArchipelException {
        try {
            if (deliveryScans == null || deliveryScans.size() == 0) {
                return;
            }
            directory =
                    new File(ABSFolders.getInstance().
                            getPrintJobsFolder(session.getCurrentBusinessUnit().getPlant().getCode()));
            File file = new File(directory, printFileName);
            file.createNewFile();
            // createNewFile has just ensured the file exists, so append is true: cards follow any
            // content left in an existing file of the same name.
            fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
            osw = new OutputStreamWriter(fos, asciiCharset);
            if (proxyPL != null) {
                proxyPL.setNoOfUnitsBar(deliveryScans.size());
            }
            for (Iterator it1 = deliveryScans.iterator(); it1.hasNext();) {
                DeliveryScan ds = (DeliveryScan)it1.next();
                // Each scan gets a fresh RouteControl holding the route loaded for the
                // routeControlID argument and the session language; printDispatchCard later reads
                // the driving day and route number from it.
                ds.setRouteControl(new RouteControl());
                Route r =
                        (Route)pdDeliveryScan.getDeliveryScanInfoForDispatchCards(routeControlID, session.getCurrentLanguage().getID());
                ds.getRouteControl().setRoute(r);
            }
            MyComparator compPolish = new MyComparator();
            // Orders cards by ascending customer number. Collections.sort is stable, so scans with
            // the same customer number keep their input order.
            Collections.sort(deliveryScans, compPolish);
            if (proxyPL != null) {
                proxyPL.setMessage(" ");
                proxyPL.setMessage(" ");
            }
            int cou = 0;
            for (Iterator it = deliveryScans.iterator(); it.hasNext();) {
                DeliveryScan ds = (DeliveryScan)it.next();
                long customerNr = ds.getCustomerLink().getCustomerNumber();
                int noOfCopies = ds.getNumberOfDispatchCards();

                if (proxyPL != null) {
                    String msg2 =
                        res.getString("dcProxyMsg1") + " " +
                            ABSUtil.LeftPad(nf0.format(noOfCopies), 3, ' ') + " " +
                            res.getString("dcProxyMsg2") + " " +
                            ABSUtil.LeftPad(nf0.format(customerNr), 12, ' ');
                    proxyPL.setMessage(msg2);
                }

                String sbuff = printDispatchCard(ds);

                // A scan with zero copies writes nothing, though it still advances the progress
                // bar.
                for (int k = 1; k <= noOfCopies; k++) {
                    osw.write(sbuff);
                    // Counts cards written, not scans: scans asking for 2 and 3 copies give 5.
                    cou++;
                }
                if (proxyPL != null) {
                    proxyPL.incrementBar();
                }
            }
            if (osw != null) {
                osw.close();
            }
            if (fos != null) {
                fos.close();
            }
            if (proxyPL != null) {
                String msgTotal =
                        res.getString("dcProxyMsg3") + " " + ABSUtil.LeftPad(nf0.format(cou), 12, ' ');
                proxyPL.setMessage(msgTotal);
            }
            // rename the temporary file to its final .TXT name
            printFileName = printFileName.replaceAll(".~~~", ".TXT");
            File fdest = new File(directory, printFileName);
            file.renameTo(fdest);

            // The file is renamed even when it holds no cards, but it is printed only when at
            // least one card was written.
            if (cou > 0) {
                ABSUtil.printAsciiFile(ExceptionHandlerServer.getErrorLog(), printBatchPath,
                        session.getWorkstation().getCode(),
                        "DISPATCHCARDS",
                        printFileName,
                        session.getCurrentBusinessUnit().getPlant().getCode());
            }
        }
        catch (ProcessCancelledException pce) {
            // A cancellation is only logged with its own message; the listener gets no error text.
            ExceptionHandlerServer.handleWithLogOnly(pce, res.getString("dcProxyMsg4"));
            return;
        }
        catch (Exception ex) {
            if (proxyPL != null) {
                proxyPL.setErrorMessage(res.getString("dcProxyMsgError") + " " + ex.getMessage());
            }
            ExceptionHandlerServer.handle(ex);
            return;
        }
        finally {
            // Closes the streams on the error paths too; after a normal run they are already
            // closed, and closing these stream types a second time has no effect.
            try {
                if (osw!=null) {
                    osw.close();
                }
                if (fos!=null) {
                    fos.close();
                }
            }
            catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }
    }

    /**
     * Loads the customer and its visit address, then builds one card as a single string. The card
     * has 30 CRLF-terminated lines, so every copy and every customer keeps the same line positions
     * in the file.
     */
    private String printDispatchCard(DeliveryScan ds) throws ServerArchipelException {
        String sbuf = "";
        String hlpStr = "";
        Customer cust = ds.getCustomerLink().getCustomer();
        pdCustomer.loadInfo(cust);
        pdAddress.loadInfo(cust.getVisitAddress());
        String custMarkGarm = "";
        if (cust.getMarkingGarment() != null) {
            custMarkGarm = cust.getMarkingGarment();
        }
        long customerNr = ds.getCustomerLink().getCustomerNumber();
        String custName = ds.getCustomerLink().getName();
        String custStreet = "";
        if (cust.getVisitAddress().getStreet() != null) {
            custStreet = cust.getVisitAddress().getStreet();
        }
        // A missing city prints as empty, like street and zip code.
        String custCity =
            (cust.getVisitAddress().getCity() != null) ?
            cust.getVisitAddress().getCity() : "";
        String custZipCode =
            (cust.getVisitAddress().getZipCode() != null) ?
            cust.getVisitAddress().getZipCode() : "";
        String dayCode = ds.getRouteControl().getRoute().getDrivingDay()
                .getCode(session.getCurrentLanguage()).getDescription();
        int routeNr = ds.getRouteControl().getRoute().getRouteNumber();
        String deliveryDateStr = simpleDateFormat.format(deliveryDate);
        // First line: 23 columns of padding, then the first 5 characters of the garment marking.
        sbuf = formatString(BLANK, true, 23);
        sbuf += formatString(custMarkGarm, true, 5);
        sbuf += CRLF;
        sbuf += CRLF;
        sbuf += CRLF;
        hlpStr = nf0.format(customerNr);
        // Customer number right-aligned in 9 columns, so a longer number loses its trailing
        // digits.
        sbuf += formatString(hlpStr, false, 9);
        sbuf += CRLF;
        sbuf += CRLF;
        sbuf += CRLF;
        sbuf += formatString(BLANK, true, 2);
        sbuf += formatString(custName, true, 29);
        sbuf += CRLF;
        sbuf += CRLF;
        sbuf += formatString(BLANK, true, 2);
        sbuf += formatString(custStreet, true, 29);
        sbuf += CRLF;
        sbuf += CRLF;
        sbuf += formatString(BLANK, true, 2);
        // City and zip share one 29-column field, e.g. "Gent" and "9000" give "Gent 9000". When
        // both are empty, the single space trims away in formatString and the field is only
        // padding.
        hlpStr = custCity.trim() + BLANK + custZipCode.trim();
        sbuf += formatString(hlpStr, true, 29);
        sbuf += CRLF;
        sbuf += CRLF;
        sbuf += CRLF;
        sbuf += CRLF;
        sbuf += CRLF;
        sbuf += CRLF;
        sbuf += CRLF;
        sbuf += formatString(BLANK, true, 20);
        // The driving day description is cut to 3 characters and the route number is right-aligned
        // in 6 columns after it.
        sbuf += formatString(dayCode, true, 3);
        sbuf += formatString(BLANK, true, 1);
        hlpStr = nf0.format(routeNr);
        sbuf += formatString(hlpStr, false, 6);
        sbuf += CRLF;
        sbuf += CRLF;
        sbuf += formatString(BLANK, true, 20);
        // The dd-MM-yyyy pattern always yields 10 characters, exactly filling this field.
        sbuf += formatString(deliveryDateStr, true, 10);
        sbuf += CRLF;
        sbuf += CRLF;
        sbuf += CRLF;
        sbuf += CRLF;
        sbuf += CRLF;
        sbuf += CRLF;
        sbuf += CRLF;
        sbuf += CRLF;
        sbuf += CRLF;
        sbuf += CRLF;
        sbuf += CRLF;
        return sbuf;
    }

    /**
     * Orders scans by customer link number only; other fields play no part.
     */
    private static class MyComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            int compValue = 0;
            DeliveryScan ds1 = (DeliveryScan)o1;
            DeliveryScan ds2 = (DeliveryScan)o2;
            long customerNr1 = ds1.getCustomerLink().getCustomerNumber();
            long customerNr2 = ds2.getCustomerLink().getCustomerNumber();
            compValue = compareNumbers(customerNr1, customerNr2);
            return compValue;
        }

        /**
         * Returns -1, 0 or 1 explicitly because subtracting two longs and casting the result to
         * int can lose the sign.
         */
        private int compareNumbers(long n1, long n2) {
            if (n1 == n2) {
                return 0;
            } else if (n1 < n2) {
                return -1;
            } else {
                return 1;
            }
        }
    }
}

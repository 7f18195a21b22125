/*
 * Writes one tab-separated text file per qualifying route control, after first making sure each of
 * its packing notes has a stored note, line and delivery-scheme link. export makes two passes over
 * the same list. In the first, addPickProducts fills in missing packing data; in the second,
 * exportRouteControl writes a TRIP record and hands the open writer to the packing-note-line DAO
 * together with an iterator of stops. The static exportStopDeliveryNote and exportDeliveryNoteLine
 * emit RCHDR and RCPOS records. initialize must run before export, because it fills the day table,
 * resource bundle, charset, export directory and number format that the later steps read.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDDay;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDPackingNoteLinePerDelScheme;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Time;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each container lookup its own instance, so the per-export fields below are
 * not shared between lookups; the static formatters are shared regardless.
 */
@Service
@Scope("prototype")
public class ExportPDSProcedure implements MethodObject {

    /**
     * Record-type tags written as the first column of a line: TRIP opens each file, RCHDR is
     * written per stop and RCPOS per packing note line.
     */
    private static final String TRIP_RECORD = "TRIP";
    private static final String RCHDR_RECORD = "RCHDR";
    private static final String RCPOS_RECORD = "RCPOS";
    private static final String TAB_CHAR = "\t";
    private static final String LF_CHAR = "\n";
    private static final String SPACE = " ";

    /**
     * NUL character used as a sentinel: passed as padding to formatString it means truncate only,
     * never pad.
     */
    private static final char ZERO = '\000';


    /**
     * Iterator over the current route control's stops; exportDeliveryNotesAndLines replaces it
     * with a fresh one before handing it to the DAO.
     */
    private Iterator notesIt;
    /**
     * Created in export from the caller's callback object; addPickProducts and exportRouteControl
     * call it, so they need export to have set it first.
     */
    private ProxyCallbackProgressListener proxyPL;
    private ABSResourceBundle res;
    /**
     * Captured once when the instance is built; its business unit picks the plant for the
     * export-directory setting and its language picks the day codes.
     */
    private Session session = AppServer.getCurrentSession();

    private IPDPackingNote pdPackingNote;
    private IPDPackingNoteLine pdPackingNoteLine;
    private IPDPackingNoteLinePerDelScheme pdPackingNoteLinePerDelScheme;
    private IPDStop pdStop;
    private IPDDay pdDay;
    private IPDPlant pdPlant;
    private IPDRouteControl pdRouteControl;



    /**
     * Directory from the EXPDIRPDA setting of the session's plant; prepareFile creates each export
     * file there.
     */
    private String systemSettingExpDirPDA;
    /**
     * These static formatters are not thread-safe and are shared by all instances, which is why
     * the formatField overloads that use them are synchronized on the class.
     */
    private static SimpleDateFormat completeDateFormat = new SimpleDateFormat("yyyyMMdd");
    private static SimpleDateFormat completeTimeFormat = new SimpleDateFormat("HH:mm");
    /**
     * The fixed US English locale gives a dot as decimal separator whatever the server locale is;
     * initialize sets exactly three fraction digits on this shared instance.
     */
    private static NumberFormat nf = NumberFormat.getInstance(new Locale("EN", "US"));
    /**
     * Index i holds the Day numbered i+1, so a day-of-week value from 1 to 7 is looked up at that
     * value minus one.
     */
    private Day allDays[] = new Day[7];
    /**
     * Despite its name it holds whatever charset the system setting names, and every export file
     * is written in it.
     */
    private Charset utf8Charset;
    private String charsetName;
    private Logger logger = Logger.getLogger(this.getClass());


    /**
     * Loads the seven Day records through pdDay, reads the export directory for the session's
     * plant and the charset from system setting 7, and fixes the shared number format at three
     * decimals. It must run before export, since the writers read all of this state.
     */
    public void initialize() throws ServerArchipelException {
        // load all days possible for easy export of dayofweek text in ExportPDSProcedure
        for (int i = 0; i < allDays.length; i++) {
            allDays[i] = new Day(i + 1);
            pdDay.load(allDays[i]);
        }

        systemSettingExpDirPDA = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPDIRPDA");

        res = ABSResourceBundle.getBundle("ServerMessages_Res"); //$NON-NLS-1$
        charsetName = ABSUtil.getCharsetForSystemSetting(7);
        utf8Charset = Charset.forName(charsetName);
        // nf is static, so these calls change the format for every instance, not only this one.
        nf.setMinimumFractionDigits(3);
        nf.setMaximumFractionDigits(3);

        // Sets this class's logger to INFO so the isInfoEnabled guards in the export steps see
        // INFO as enabled.
        logger.setLevel(Level.INFO);
    }

    /**
     * Makes sure every packing note the DAO returns for this route control is backed by a stored
     * packing note, a line for its export product, size and finishing method, and a link of that
     * line to its delivery scheme. Lines and links are looked up before being created, so existing
     * ones are reused.
     */
    public void addPickProducts(RouteControl rc) throws Exception {
        if (logger.isInfoEnabled()) logger.info(new StringBuilder("addPickProducts for routecontrol id=").append(rc.getID()).toString());
        ArrayList allPNs = pdPackingNote.getPackingNotesForExportPDS(rc.getID());
        Iterator it = allPNs.iterator();
        long pnlID;
        // One timestamp for the whole call, so every packing note created in this run gets the
        // same production date.
        Date now = new Date(System.currentTimeMillis());
        while (it.hasNext()) {
            PackingNote pn = (PackingNote) it.next();
            // ID -1 marks a note that exists only in memory. It is stored with production date now
            // and consignment note ID -999, and the generated ID is written back so the line
            // lookup below can use it.
            if (pn.getID() == -1L) {
                pn.setProductionDate(now);
                pn.setConsignmentNoteID(-999L);
                pn.setID(pdPackingNote.create(pn));
                proxyPL.setMessage(new StringBuilder(String.valueOf(res.getString("msgCreatedpackingnote"))).append(SPACE).append(pn.getNoteNumber()).toString());
            }
            pnlID = pdPackingNoteLine.getPackingNoteLine(pn.getID(), pn.getDummyExportInfo().getProductID(), pn.getDummyExportInfo().getSizeID(), pn.getDummyExportInfo().getFinMethodID());
            // A result of zero or less means no line exists for this note, product, size and
            // finishing method; a new one is created with price 0 and no custom code or
            // description, and its new ID replaces pnlID.
            if (pnlID <= 0) {
                PackingNoteLine pnl = new PackingNoteLine();
                ExportInfoVO info = pn.getDummyExportInfo();
                pnl.setProduct(new Product(info.getProductID()));
                pnl.setPackingSequence(info.getPackingSequence());
                pnl.setFinishingMethod(new FinishingMethod(info.getFinMethodID()));
                pnl.setSizeDefinition(new SizeDefinition(info.getSizeID()));
                pnl.setPrice(0);
                pnl.setPackingNote(pn);
                pnl.setCustomDesc(null);
                pnl.setCustomCode(null);

                pnl.setID(pdPackingNoteLine.create(pnl));
                pnlID = pnl.getID();
            }

            //PackingNoteLinePerDelScheme
            PackingNoteLinePerDelScheme pnlds = new PackingNoteLinePerDelScheme();
            pnlds.setPackingNoteLine(new PackingNoteLine(pnlID));
            pnlds.setDeliveryScheme(new DeliveryScheme(pn.getDummyExportInfo().getDeliverySchemeID()));
            pnlds.setStartDate(pn.getOriginalDate());
            // The link is keyed on line ID and delivery scheme ID; it is only inserted when that
            // pair is not stored yet, with the note's original date as its start date.
            if (!pdPackingNoteLinePerDelScheme.existsPackingNoteLinePerDelivScheme(pnlds.getPackingNoteLine().getID(), pnlds.getDeliveryScheme().getID())) {
                pdPackingNoteLinePerDelScheme.create(pnlds);
            }
        } /* enf of walk list of packing notes */
    }//end addPickProducts

    /**
    Adds the picked products and then writes an export file for each route control
     */
    public void export(CallbackObject pl, ArrayList routeControlList) throws ServerArchipelException {
        // errorMessage stays empty, so the progress error text becomes a space followed by the
        // exception message.
        String errorMessage = "";
        // setup the callbackobject
        proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();
            // Each pass advances the bar once per route control, skipped ones included, so three
            // route controls give six units and the bar ends full.
            proxyPL.setNoOfUnitsBar(2 * routeControlList.size());
            Iterator it = routeControlList.iterator();

            /**
             * add picked products
             */
            proxyPL.setMessage(res.getString("msgStep1")); //$NON-NLS-1$
            if (logger.isInfoEnabled())
                logger.info("step1");

            RouteControl rc;
            while (it.hasNext()) {
                rc = (RouteControl) it.next();
                // Only route controls with packing status 2 or higher whose PocketPC status is not
                // 2 are processed; the second pass repeats this test on the same objects.
                if (rc.getPackingstatus() >= 2 && rc.getPocketPCStatus() != 2) {
                    addPickProducts(rc);
                }
                proxyPL.incrementBar();
            }//end while it: create pnl.per delivery scheme

            /**
             * write out info to file
             */
            proxyPL.setMessage(res.getString("msgStep2")); //$NON-NLS-1$
            if (logger.isInfoEnabled())
                logger.info("step2");

            // A fresh iterator is needed because the first pass exhausted the previous one.
            it = routeControlList.iterator();
            while (it.hasNext()) {
                rc = (RouteControl) it.next();
                if (rc.getPackingstatus() >= 2
                        && rc.getPocketPCStatus() != 2) {
                    // Plant info is loaded before writing because the file name and the TRIP
                    // record read the plant code.
                    pdPlant.loadInfo(rc.getPlant());
                    exportRouteControl(rc);
                    // PocketPC status is set to 1 only after this route control's file has been
                    // written; an exception while writing skips this update and jumps to the
                    // catch.
                    pdRouteControl.updateColumn("routecontrol", "PocketPCStatus", rc.getID(), Integer.valueOf(1));
                }//end if
                proxyPL.incrementBar();
            }//end while it
            proxyPL.setMessage(res.getString("msgFinished")); //$NON-NLS-1$
        } catch (Exception e) {
            // Any exception from either pass rolls back the transaction and abandons the rest of
            // the list; endProcess in finally runs on success and failure alike.
            Transaction.rollback();
            proxyPL.setErrorMessage(new StringBuilder(errorMessage).append(SPACE).append(e.getMessage()).toString());
            ExceptionHandlerServer.handle(e);
        }//end catch
        finally {
            proxyPL.endProcess(session);
        }
    }//end export

    /**
     * Builds the file name from the plant code (last four characters, zero-padded on the left),
     * the route number (six digits) and the original driving date as yyMMdd. For example, plant
     * "12" and route 345 give "0012000345" followed by six date digits. Any existing file of that
     * name is deleted and a new empty one created in the export directory.
     */
    public File prepareFile(RouteControl rc) throws IOException {
        //First determine file name
        String printFileName;
        //get plant code, pad with leading zero
        printFileName = formatString(rc.getPlant().getCode(), 0, 4, '0', true, true);
        //route number, pad with leading zero
        printFileName += formatString(rc.getRoute().getRouteNumber() + "", 0, 6, '0', true, true);
        //then driving date yymmdd
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd"); //$NON-NLS-1$
        printFileName += sdf.format(rc.getOriginalDrivingDate());
        //then create the  file
        File file = new File(systemSettingExpDirPDA, printFileName);
        boolean opSucceeded = true;
        //delete it if exists
        if (file.exists()) {
            opSucceeded = file.delete();
        }
        //then create it
        if (opSucceeded) {
            opSucceeded = file.createNewFile();
        }
        // A failed delete or create is only logged; the File is returned either way and the caller
        // still opens it for writing.
        if (!opSucceeded) {
            ExceptionHandlerServer.handleWithLogOnly(new ServerArchipelException(""), new StringBuilder("file ").append(file.getName()).append("was not created; ").append(LocalDate.now()).toString());
        }
        //then return it
        return file;
    }//end prepareFile

    /**
     * Writes one route control's file: the TRIP header line, then everything
     * exportDeliveryNotesAndLines produces through the same writer.
     */
    public void exportRouteControl(RouteControl rc) throws Exception {
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        BufferedWriter bw = null;

        if (logger.isInfoEnabled())
            logger.info(new StringBuilder("exporting route control id =").append(rc.getID()).toString());

        proxyPL.setMessage(new StringBuilder(String.valueOf(res.getString("msgExportingRoute"))).append(SPACE).append(rc.getDrivingDate().toString()).toString());
        // The stream is opened with append false, so the file holds only this run's output,
        // written in the charset chosen in initialize through a buffer that batches the many small
        // writes.
        try {
            //first open file
            fos = new FileOutputStream(prepareFile(rc).getAbsolutePath(), false);
            //create the OutputStreamWriter to write to the actual file using the configured charset
            osw = new OutputStreamWriter(fos, utf8Charset);
            // create a BufferedWriter to be able to operate with strings and lower overhead
            bw = new BufferedWriter(osw);

            //then write to it
            String sbuf = "";

            //then the TRIP record for this route control
            // line format: RecordType, RouteControlID[10], DriverNumber[8], TruckCode[18], DrivingDate[8], OriginalDrivingdate[8], RouteNumber[6], WeekNumber[2], 
            //DayOfWeek[2], WeekNumber[2], PlantCode[4], DepotCode[4]
            sbuf = new StringBuilder(TRIP_RECORD).append(TAB_CHAR).append(formatField(rc.getID(), 10)).append(formatField(rc.getDriver().getEmployeeNumber(), 8)).append(formatField(rc.getTruckcode(), 18))
                    .append(formatField(rc.getDrivingDate())).append(formatField(rc.getOriginalDrivingDate())).append(formatField(rc.getRoute().getRouteNumber(), 6)).append(formatField(ABSUtil.getWeekNumber(rc.getOriginalDrivingDate()), 2))
                    .append(formatField(allDays[ABSUtil.getABSDayOfWeek(rc.getOriginalDrivingDate()) - 1].getCode(session.getCurrentLanguage()).toString(), 2))
                    .append(formatField(ABSUtil.getWeekNumber(rc.getOriginalDrivingDate()), 2)).append(formatField(rc.getPlant().getCode(), 4))
                    .append(formatField(rc.getRoute().getDepot() == null ? SPACE + TAB_CHAR : rc.getRoute().getDepot().getCode(), 4, false)).append(LF_CHAR).toString();
            // The TRIP line carries the week number twice, around the two-character day code taken
            // from allDays at ABS day of week minus one in the session language. The depot code
            // closes the line without a trailing tab. When no depot is set, a space and tab are
            // written in its place; at two characters this fits the width of four and passes
            // through unchanged.
            bw.write(sbuf);
            //now write all the details
            exportDeliveryNotesAndLines(rc, bw);
        } finally {
            // Closing the BufferedWriter first flushes the buffered records to the file; the
            // finally block closes all three even when writing throws.
            if (bw != null)
                bw.close();
            if (osw != null)
                osw.close();
            if (fos != null)
                fos.close();
        }
    }//end exportRouteControl

    /**
     * Collects the route stop ID of every stop the DAO returns for this route control. It then
     * hands the writer, a fresh iterator over the same stops and the ID list to the
     * packing-note-line DAO.
     */
    public void exportDeliveryNotesAndLines(RouteControl rc, BufferedWriter bw) throws Exception {
        //exportStopDeliveryNote and apply it's ID to the current PurchaseNoteLine's in the other Iterator
        proxyPL.setMessage(new StringBuilder(TAB_CHAR).append(res.getString("msgPreparingPN")).toString());
        //get from dao
        ArrayList allStopDeliveryNotes = pdStop.getStopDeliveryNotesForExportPDS(rc);
        notesIt = allStopDeliveryNotes.iterator();
        //interim walking list to hold the DeliveryNote IDs
        ArrayList allDeliveryNotes = new ArrayList();
        Stop stop;
        //distill all route stop IDs from Stop objects
        while (notesIt.hasNext()) {
            stop = (Stop) notesIt.next();
            // One boxed Long per stop, in DAO order, duplicates kept.
            allDeliveryNotes.add(Long.valueOf(stop.getRouteStop().getID()));
        }
        //reset Iterator for second pass scan
        notesIt = allStopDeliveryNotes.iterator();
        proxyPL.setMessage(new StringBuilder(TAB_CHAR).append(res.getString("msgPreparingPNL")).toString());
        // With no stops the DAO call is skipped, so the file then holds only the TRIP line.
        if (allDeliveryNotes.size() > 0) {
            pdPackingNoteLine.getStopDeliveryNotesForExportPDS(bw, notesIt, allDeliveryNotes);
        }
    }//end exportDeliveryNotesAndLines

    /**
     * Advances the given stop iterator by one, writes that stop's RCHDR line and returns the stop
     * ID. When the iterator is exhausted it writes an empty string and returns -1.
     */
    public static long exportStopDeliveryNote(BufferedWriter bw, Iterator notesIt) {
        boolean systemSettingExpDeliverySignature = false;
        try {
            // The signature setting is read on every call; if reading it fails, the error is
            // logged and the e-mail column is handled as with the setting off.
            systemSettingExpDeliverySignature = AppServer.getBooleanSettingValue("EXPORTDELIVERYSIGNATURE");
        } catch (ServerArchipelException e1) {
            ExceptionHandlerServer.handleWithLogOnly(e1, e1.getMessage());
            systemSettingExpDeliverySignature = false;
        }

        String sbuf = "";
        long delivNoteID = -1;
        if (notesIt.hasNext()) {
            // In the RCHDR line, null text fields become a single space plus tab, and times become
            // HH:mm. Stop type 2 writes "J", otherwise a space. The signature flag, "Y" or "N",
            // ends the line with no tab.
            Stop stop = (Stop) notesIt.next();

            // The route-list instructions fill six columns. Rows one to four take characters 0–51,
            // 52–81, 82–111 and 112–141, right-padded with spaces. Rows five and six take up to 30
            // characters from offset 142, append the sold-to customer and cut that into characters
            // 0–29 and 30–59. For example, 150 characters of instructions give row five the last 8
            // characters followed by the sold-to value. Null instructions make rows one to four a
            // single space each.
            DeliveryPoint dp = stop.getRouteStop().getDeliveryPoint();

            // RCHDR record for the next stop
            sbuf = new StringBuilder(RCHDR_RECORD).append(TAB_CHAR).append(formatField(stop.getID(), 10)).append(formatField(stop.getSystemUserID(), 10)).append(formatField(stop.getStopNumber(), 4))
                    .append(formatField(stop.getCustomer().getNumber(), 10)).append(formatField(dp.getCode(), 12)).append(formatField((String) null, 5)).append(formatField(stop.getCustomer().getName(), 35)).append(formatField(stop.getCustomer().getExtraname1(), 35))
                    .append(formatField(stop.getCustomer().getExtraname2(), 35)).append(formatField(stop.getCustomer().getVisitAddress().getStreet(), 35)).append(formatField(stop.getCustomer().getVisitAddress().getZipCode(), 35))
                    .append(formatField(stop.getCustomer().getVisitAddress().getCity(), 35)).append(formatField(stop.getCustomer().getPhoneNo(), 30))
                    .append(systemSettingExpDeliverySignature ? formatField(stop.getCustomer().getEMail(), 30) : SPACE)
                    .append(formatField(stop.getCustomer().getBillToCustomer(), 10)).append(formatField((String) null, 7))//BarcodeNumber is NA
                    .append(formatField(stop.getArrivalTime())).append(formatField(stop.getDepartureTime())).append(formatField(dp.getBreakStartTime()))
                    .append(formatField(dp.getBreakEndTime())).append(formatField((String) null, 7))
                    .append(formatField((String) null, 5)).append(formatField((String) null, 5)).append(formatField((String) null, 5)).append(formatField((String) null, 5))

                    //Instruction without charges
                    //1st row
                    .append(formatString(stop.getRouteListInstructions(), 0, 52, ' ', false, false)).append(TAB_CHAR)
                    //2nd row
                    .append(formatString(stop.getRouteListInstructions(), 52, 30, ' ', false, false)).append(TAB_CHAR)
                    //3d row 
                    .append(formatString(stop.getRouteListInstructions(), 82, 30, ' ', false, false)).append(TAB_CHAR)
                    //4th row
                    .append(formatString(stop.getRouteListInstructions(), 112, 30, ' ', false, false)).append(TAB_CHAR)
                    //5th row
                    .append(formatString(formatString(stop.getRouteListInstructions(), 142, 30, ZERO, false, false) + stop.getCustomer().getSoldToCustomer(), 0, 30, ' ', false, false)).append(TAB_CHAR)
                    //6th row
                    .append(formatString(formatString(stop.getRouteListInstructions(), 142, 30, ZERO, false, false) + stop.getCustomer().getSoldToCustomer(), 30, 30, ' ', false, false)).append(TAB_CHAR)
                    //end of instructions field

                    .append(formatField(stop.getContainerNumber(), 4)).append(formatField((String) null, 3)).append(formatField((String) null, 3)).append(formatField((String) null, 2))
                    .append(formatField((String) null, 4)).append(formatField((String) null, 8)).append(formatField((String) null, 8)).append(formatField("N", 1)).append(formatField((String) null, 3))
                    .append(formatField((stop.getRouteStop().getStopType() == 2), "J", " ")).append(formatField((String) null, 3))
                    .append(formatField((String) null, 15)).append(formatField((String) null, 8)).append(formatField((String) null, 1))
                    //signature required field
                    .append(formatField(stop.getCustomer().isSignatureRequired(), "Y", "N", false)).append(LF_CHAR).toString();
            delivNoteID = stop.getID();
        }
        try {
            // Write failures are only logged, so a broken stream does not stop the export; the ID
            // is still returned.
            bw.write(sbuf);
        } catch (IOException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return delivNoteID;
    }//exportStopDeliveryNote

    /**
     * Writes one RCPOS line for a packing note line. The line ID is zero-padded to ten digits with
     * no tab after it, and a scanned-bundle count of -1 writes only a tab. Quantities use the
     * three-decimal format, so 12.5 becomes "12.500", zero-padded to 13 as "000000012.500". The
     * location closes the line without a tab.
     */
    public static void exportDeliveryNoteLine(BufferedWriter bw, PackingNoteLine pnl) {
        // RCPOS record for one packing note line
        String sbuf = new StringBuilder(RCPOS_RECORD).append(TAB_CHAR).append(formatField(pnl.getSystemUserID(), 10)).append(formatString(new StringBuilder().append(pnl.getID()).toString(), 0, 10, '0'))
                .append((pnl.getScannedBundles() == -1) ? TAB_CHAR : formatField(pnl.getScannedBundles(), 8)).append(formatField(pnl.getProduct().getCode(), 18))
                .append(formatField(pnl.getProduct().getLegacyProductCode(), 18)).append(formatField((String) null, 1)).append(formatField(pnl.getCustomCode(), 3))
                .append(formatField(pnl.getProduct().getDescription(null).getDescription(), 40)).append(formatField((float) pnl.getToBeDeliveredAmount(), 13))
                .append(formatField((float) pnl.getStandardAmount(), 13)).append(formatField((String) null, 13)).append(formatField(pnl.getProduct().getABCCode(), 3))
                .append(formatField((float) pnl.getDeliveredAmount(), 13)).append(formatField((float) pnl.getVariationAmount(), 13)).append(formatField((float) pnl.getReplacementQty(), 13))
                .append(formatField(pnl.getAmount(), 13)).append(formatField((String) null, 8)).append(formatField((String) null, 8))
                .append(formatField((String) null, 4)).append(formatField((String) null, 1)).append(formatField((String) null, 3))
                .append(formatField(pnl.getLocation(), 6, false)).append(LF_CHAR).toString();

        try {
            bw.write(sbuf);
        } catch (IOException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
    }

    /**
     * A null time writes a space and tab so the column count stays the same; otherwise HH:mm and a
     * tab, e.g. "07:05\t".
     */
    private static synchronized String formatField(Time time) {
        if (time == null)
            return SPACE + TAB_CHAR;
        return new StringBuilder(completeTimeFormat.format(time)).append(TAB_CHAR).toString();
    }

    /**
     * Same pattern for dates: null gives a space and tab, otherwise eight digits in yyyyMMdd order
     * and a tab.
     */
    private static synchronized String formatField(java.sql.Date date) {
        if (date == null)
            return SPACE + TAB_CHAR;
        return new StringBuilder(completeDateFormat.format(date)).append(TAB_CHAR).toString();
    }

    /**
     * Pads the digits on the left with '0' to resLen. Truncation happens at the right, so
     * 12345678901 at width 10 becomes "1234567890".
     */
    private static String formatField(long no, int resLen) {
        return new StringBuilder(formatString(new StringBuilder().append(no).toString(), 0, resLen, '0')).append(TAB_CHAR).toString();
    }

    private static String formatField(int no, int resLen) {
        return formatField((long) no, resLen);
    }

    /**
     * Values of 1000 or more carry the US grouping comma of the default number format, so 1234.5
     * becomes "1,234.500" and "00001,234.500" at width 13.
     */
    private static synchronized String formatField(double no, int resLen) {
        return new StringBuilder(formatString(nf.format(no), 0, resLen, '0')).append(TAB_CHAR).toString();
    }

    /**
     * Text fields are trimmed and only truncated, never padded, because ZERO is passed; "ABCDEFG"
     * at width 4 gives "ABCD\t".
     */
    private static String formatField(String str, int resLen) {
        return formatField(str != null ? str.trim() : null, resLen, true);
    }

    /**
     * putTab false is used for the last field of a line, right before the line feed.
     */
    private static String formatField(String str, int resLen, boolean putTab) {

        return new StringBuilder(formatString(str, 0, resLen, ZERO)).append(putTab ? TAB_CHAR : "").toString();
    }

    private static String formatField(boolean bool, String trueChar, String falseChar) {
        return formatField(bool, trueChar, falseChar, true);
    }

    /**
     * The chosen string is written as given, with no truncation or padding to a width.
     */
    private static String formatField(boolean bool, String trueChar, String falseChar, boolean putTab) {
        return new StringBuilder(String.valueOf(bool ? trueChar : falseChar)).append(putTab ? TAB_CHAR : "").toString();
    }

    /**
     * Truncates a string to the passed length, starting from the idxStart and
     * returning at most resLen characters. Pads with the passed character, at left
     * 
     * @param str
     * @param idxStart
     *            from where to copy chars
     * @param resLen
     *            max no of chars to put in the return string
     * @param padding
     *            padding character, no padding if ZERO
     */
    private static String formatString(String str, int idxStart, int resLen, char padding) {
        // Defaults to padding on the left and truncating at the right, the layout the numeric
        // fields use.
        return formatString(str, idxStart, resLen, padding, true, false);
    }

    /**
     * Truncates a string to the passed length, starting from the idxStart and
     * returning at most resLen characters. Pads with the passed character, at left or right
     * 
     * @param str
     * @param idxStart
     *            from where to copy chars
     * @param resLen
     *            max no of chars to put in the return string
     * @param padding
     *            padding character, no padding if ZERO
     * @param leftPad
     *            pad left of string (if padding )
     * @param leftTrunc
     *            truncate at left (so from end of string backwards
     */
    private static String formatString(String str, int idxStart, int resLen, char padding, boolean leftPad, boolean leftTrunc) {
        // Null input returns a single space whatever resLen and padding are, so null fields are
        // never padded to width.
        String hlp = str;
        if (hlp == null)
            return SPACE;
        // A start beyond the end gives an empty string instead of an exception; a start equal to
        // the length also yields an empty string through substring.
        if (idxStart > hlp.length()) {
            hlp = "";
        } else
            hlp = hlp.substring(idxStart);
        // leftTrunc keeps the last resLen characters, so "12345" at width 4 gives "2345";
        // otherwise the first resLen are kept, giving "1234".
        if (hlp.length() > resLen) {
            //we wish truncation occurs at left
            if (leftTrunc) {
                hlp = hlp.substring(hlp.length() - resLen, hlp.length());
            } else {
                hlp = hlp.substring(0, resLen);
            }
        }
        //pad at right or left, depending as passed
        if (padding != ZERO) {
            if (leftPad) {
                hlp = ABSUtil.LeftPad(hlp.trim(), resLen, padding);
            } else {
                hlp = ABSUtil.rightPad(hlp.trim(), resLen, padding);
            }
        }
        return hlp;
    }

}//end class ExportPDSProcedure

/*
 * Writes route settlement reports for a list of route control IDs into one fixed-width text file
 * in the plant's print-jobs folder, then marks the route controls as printed and sends the file to
 * print. printRouteSettlement loads each route control and its invoice headers, builds the page
 * header and the totals footer as lists of lines, and then writes the invoice rows in pages of 24.
 * writeHeader and writeFooter copy those shared lists for each page break, stamping a page number
 * or masking two totals on pages that are not the last. The fill, fmtNo, fmtNo2 and date helpers
 * do all padding and number formatting, and writeline counts every line written so the last page
 * can be padded to full length.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.plant.IPDDepot;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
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
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection its own instance, which matters because the report state
 * lives in instance fields that each run changes.
 */
@Service
@Scope(value = "prototype")
public class RouteSettlementReportGenerator implements MethodObject {

	private static final String SP = " ";

	/**
	 * Every written line ends with CR LF, whatever the server platform.
	 */
	public String NEWLINE = "\r\n";

	private static final String TAB = "\t";

	private static final String BLANK = " ";

	/**
	 * Forwards progress and messages to the caller's callback; null when no callback was passed,
	 * so every use is guarded.
	 */
	private ProxyCallbackProgressListenerWithLogger proxyPL;

	/**
	 * Alignment codes for fill: LEFT pads on the left (right-aligns the value), RIGHT pads on the
	 * right, CENTER splits the spaces.
	 */
	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	public static final int CENTER = 3;

	/** Header contains of empty lines and company and bill to addresses */
	public int HEADEREMPTYLINES = 6;

	/** Footer contains only empty lines */
	public int FOOTEREMPTYLINES = 2;

	/** Report Lines total (Header + DataRows + Footer) */
	public int REPORTLINES = 88;

	/** Report DataRows */
	public int DATALINES = 24;

	/** Pairs of empty lines at the top of the report footer */
	public int REPORTDETAILEMPTYLINES = 2;

	/** Columns as x number of spaces include the empty spaces */
	public int[] col = { 7, 7, 7, 7, 7, 2, 5, 1, 2, 9, 4, 4, 4, 1, 16, 1, 6, 2, 7, 7, 7, 7, 6, 6 };

	// M T W T F S S
	private static final String[] days = new String[] { "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN" };

	/**
	 * Taken when the instance is created, so the workstation, plant and business unit used by a
	 * run are those of the session current at that moment.
	 */
	private Session session = AppServer.getCurrentSession();

	/**
	 * Header lines for the current report, rebuilt for each route control; writeHeader copies them
	 * and puts the page number into the copy.
	 */
	ArrayList alHeader = new ArrayList();
	ArrayList alFooter = new ArrayList();
	/**
	 * One prior cash delay amount per invoice header, in the same order as the header list, so the
	 * row loop can read the value for row n by index.
	 */
	ArrayList alPriorCashDelays = new ArrayList();

	/**
	 * Running count of all lines written by writeline; used modulo REPORTLINES to find how far
	 * down the current page the output is.
	 */
	int linesWritten;
	/**
	 * Number of footer lines for the current report, needed to work out how many blank lines go
	 * before the final footer.
	 */
	int linesReportFooter;
	/**
	 * Incremented by each writeHeader call and not reset within printRouteSettlement.
	 */
	int pageNumber;
	/**
	 * Set to no decimals at the start of each run; amounts are multiplied by 100 before
	 * formatting, so 12.34 prints as 1234.
	 */
	NumberFormat fmt = NumberFormat.getInstance();
	/**
	 * Set to exactly two decimals at the start of each run, used for the pay-this amounts, so 12.3
	 * prints as 12.30.
	 */
	NumberFormat fmt2 = NumberFormat.getInstance(); // For 2 decimal digits

	/**
	 * Data access objects used to load route controls, invoice headers and lines, addresses,
	 * plants, depots and stops; they must be set before printRouteSettlement is called.
	 */
	IPDRouteControl pdRouteControl;
	IPDInvoiceHeader pdInvoiceHeader;
	IPDInvoiceLine pdInvoiceLine;
	IPDAddress pdAddress;
	IPDPlant pdPlant;
	IPDDepot pdDepot;
	IPDRouteStop pdRouteStop;
	IPDStop pdStop;
	/**
	 * Replaced by the workstation-specific file name at the start of each run and renamed to its
	 * final form at the end.
	 */
	String fileName = "ROUTESETTLEMENT";
	/**
	 * Counts the reports finished in this run; the file is sent to print only when it is above
	 * zero.
	 */
	long reportsPrinted;
	String workstationCode;

	/**
	 * Entry point: writes one report per route control ID, in ascending ID order, into one file.
	 * Any failure, including a missing route control, is reported through the callback and the
	 * exception handler, and then the file is neither renamed nor printed and no route control is
	 * marked as printed.
	 */
	public void printRouteSettlement(CallbackObject pl, ArrayList routeControlIDList, boolean paramSortASCOnRouteStop,
			String dialogCode) throws ServerArchipelException {
		fmt.setMinimumFractionDigits(0);
		fmt.setMaximumFractionDigits(0);
		fmt2.setMinimumFractionDigits(2);
		fmt2.setMaximumFractionDigits(2);
		workstationCode = null;

		if (session.getWorkstation() == null) {
			workstationCode = "localhost";
		} else {
			workstationCode = session.getWorkstation().getCode();
		}

		// The name is built from the workstation code, which falls back to localhost when the
		// session has no workstation.
		fileName = ABSUtil.getReportFileNameTemp(fileName, workstationCode);

		reportsPrinted = 0;

		// If the EXPORTCHARSET setting cannot be read, the error is only logged and setting value
		// 0 is used to pick the charset.
		int chset = 0;
		try {
			chset = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
					"EXPORTCHARSET");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
			chset = 0;
		}

		String charsetName = ABSUtil.getCharsetForSystemSetting(chset);

		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, fileName, session, true);
		} else {
			proxyPL = null;
		}

		if (proxyPL != null) {
			proxyPL.startProcess();
		}

		Charset asciiCharset = Charset.forName(charsetName);
		// Sorts the caller's list in place, so reports come out in ID order; the elements must be
		// Long, as the cast in the loop also requires.
		Collections.sort(routeControlIDList);
		File dir = new File(ABSFolders.getInstance()
				.getPrintJobsFolder(session.getCurrentBusinessUnit().getPlant().getCode()));
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		Calendar cal;
		cal = Calendar.getInstance();
		Date today;
		today = new Date(cal.getTime().getTime());
		String line = "";
		String val = "";
		if (proxyPL != null) {
			proxyPL.setNoOfUnitsBar(routeControlIDList.size());
		}

		// Only route controls whose printed flag was not yet set are collected here, so the flag
		// update at the end skips those already marked.
		ArrayList routeControlsNotPrintedYet = new ArrayList();

		try {
			File file = new File(dir, fileName);
			// Opens without append, so any earlier file of the same name is overwritten.
			fos = new FileOutputStream(file.getAbsolutePath(), false);
			osw = new OutputStreamWriter(fos, asciiCharset);
			long routeControlID = -1;
			int cou = 0;

			// Each pass writes one whole report: loads data, builds header and footer lists,
			// writes the rows in pages, then pads and writes the final footer.
			for (int reportNo = 0; reportNo < routeControlIDList.size(); reportNo++) {

				routeControlID = ((Long) routeControlIDList.get(reportNo)).longValue();
				RouteControl rc = new RouteControl(routeControlID);
				try {
					// Fills rc from storage; a missing route control is logged with its ID and
					// rethrown, which ends the whole batch in the outer catch.
					pdRouteControl.load(rc);
				} catch (NoDataFoundException e) {
					ExceptionHandlerServer
							.addToLogOnly("RouteControl  " + routeControlID + " " + "Not Found");
					throw e;
				}

				if (!rc.isRouteSettlementPrinted()) {
					routeControlsNotPrintedYet.add(rc);
				}

				cou++;

				if (proxyPL != null) {
					proxyPL.setMessage("Printing Route "
							+ ABSUtil.LeftPad(String.valueOf(rc.getRoute().getRouteNumber()), 9, ' ') + ","
							+ SP + rc.getDrivingDate());
				}

				boolean hasDepotCode = false;
				// Plant data is always loaded; depot data only when the route has a depot, and
				// hasDepotCode decides whether the depot code or three blanks goes into the
				// header.
				pdPlant.loadInfo(rc.getPlant());

				if (rc.getRoute().getDepot() != null) {
					pdDepot.loadInfo(rc.getRoute().getDepot());
					hasDepotCode = true;
				}

				SelectionCriteria sc = new SelectionCriteria();

				// Limits the invoice headers to this route control; getCollection is passed route
				// stop as sort key, in the direction the caller chose, and then delivery customer
				// number.
				sc.addCondition("routeControl", 1, Long.valueOf(routeControlID), 9);

				ArrayList lines = pdInvoiceHeader.getCollection(sc, "routeStop", paramSortASCOnRouteStop,
						"deltocustomernumber", true, true);

				// HEADER
				alHeader.clear();

				// Six leading blank lines; the next line, at index HEADEREMPTYLINES, is the one
				// writeHeader edits to insert the page number.
				for (int i = 0; i < HEADEREMPTYLINES; i++) {
					alHeader.add("");
				}

				// Driving date padded to 8, plant code, depot code and route number form a
				// 21-character prefix: 8 + 1 + 3 + 1 + 3 + 1 + 4 = 21.
				line = ABSUtil.LeftPad(getDateFormatted2(rc.getDrivingDate()), 8, ' ') + fill(LEFT) + fill(rc.getPlant().getCode(), 3,
										LEFT) + fill(LEFT) + (hasDepotCode ? fill(rc.getRoute().getDepot().getCode(), 3, LEFT) : fill(3)) + fill(LEFT) + fill(String.valueOf(rc.getRoute().getRouteNumber()), 4, RIGHT);

				// colDiff becomes the number of spaces needed to reach a column start: the sum of
				// the first six widths is 37, so with the 21-character prefix it is 16, reduced by
				// one below to 15, and the plant name starts at position 36.
				int colDiff = -line.length();
				int j = 0;

				for (j = 0; j < 6; j++) {
					colDiff = colDiff + col[j];
				}

				// The spaces between positions 21 and 25 are where writeHeader later centres the
				// page number.
				colDiff--;
				line += fill(colDiff);
				line += rc.getPlant().getName();

				colDiff = -line.length();

				// The first 22 widths add up to 120, so the print date starts at column 120; when
				// the line is already longer, fill gets a negative count and adds nothing.
				for (j = 0; j < 22; j++) {
					colDiff = colDiff + col[j];
				}

				// The print date uses M/dd/yyyy, while the driving date at the start of the line
				// uses M-dd-yy.
				line += fill(colDiff) + getDateFormatted(today);
				alHeader.add(line);

				// Company's address
				if (rc.getPlant().getAddress() != null) {

					line = "";

					// Address lines are indented to position 36, one less than the 37-column sum
					// of the first six widths, lining up with the plant name above.
					colDiff = -1;
					for (j = 0; j < 6; j++) {
						colDiff = colDiff + col[j];
					}

					pdAddress.loadInfo(rc.getPlant().getAddress());
					line += fill(colDiff);

					String s = rc.getPlant().getAddress().getStreet();
					if (s == null) {
						s = "";
					}
					line = line + s + SP;
					s = rc.getPlant().getAddress().getStreet2();

					if (s == null) {
						s = "";
					}
					line += s;
					alHeader.add(line);

					line = "";
					line += fill(colDiff);
					line = line + rc.getPlant().getAddress().getCity() + SP;
					s = rc.getPlant().getAddress().getState();

					if (s == null) {
						s = "";
					}

					line += s;
					line = line + SP + ((rc.getPlant().getAddress().getZipCode() != null) ? rc
							.getPlant().getAddress().getZipCode() : "");
					alHeader.add(line);

				} else {
					// Two blank lines replace the two address lines, so the header always has 11
					// lines: 6 blank, the title line, 2 address lines and 2 blank.
					alHeader.add("");
					alHeader.add("");
				}

				// Header totals 6 + 1 + 2 + 2 = 11 lines; together with 24 rows of 2 lines and the
				// 29-line footer that makes exactly 88 lines per page.
				alHeader.add("");
				alHeader.add("");

				///////////////// START WRITING //////////////////////////////////////////////////////////////////////////

				writeHeader(osw);

				// The footer is fully built before any invoice row is written, because page breaks
				// in the row loop need to write it.
				alFooter.clear();

				for (int i = 0; i < REPORTDETAILEMPTYLINES; i++) {
					alFooter.add("");
					alFooter.add("");
				}

				alFooter.add("");
				line = "";
				// Amounts times 100 with no decimals print as whole cents; zero is kept here
				// because suppressIfZero is false.
				line += ABSUtil.LeftPad(fmtNo(rc.getTotalChargePreBilled() * 100, false),
						col[0], ' '); // BILLED
				// DOMSTIC
				// MAIL +
				// OTHERS

				if (rc.getSettlementstatus() != 3) {
					// Unless settlement status is 3, the adjustment and settlement totals are left
					// blank and only the pre-billed values are shown.
					val = "";
				} else {
					val = fmtNo(rc.getTotalChargeMinusAdj() * 100, true);
				}

				line += ABSUtil.LeftPad(val, col[1], ' '); // ADJUSTMENTS -
															// DOMESTIC MAIL

				if (rc.getSettlementstatus() != 3) {
					val = "";
					// TOTAL CHARGE
				} else {
					val = fmtNo(rc.getTotalChargePlusAdj() * 100, true);
				}
				line += ABSUtil.LeftPad(val, col[2], ' ');

				if (rc.getSettlementstatus() != 3) {
					val = "";
				} else {
					val = fmtNo(rc.getTotalChargeUndelivered() * 100, true);
				}
				line += ABSUtil.LeftPad(val, col[3], ' '); // UNDELIVERED
															// CHARGES
				StringBuilder sb = new StringBuilder(line);

				// Columns 4 to 10 are blank in the first totals row: 7+2+5+1+2+9+4 = 30 spaces,
				// taking the line to position 58.
				for (j = 4; j < 11; j++) {
					sb.append(fill(col[j]));
				}

				line = sb.toString();

				int servMin;
				int travMin;
				// -1 means no stop had a route stop yet, so the total prints blank instead of 0;
				// the first real value replaces the -1 and later ones are added to it.
				int totServMin = -1;
				int totTravMin = -1;

				// This first pass over the invoice headers only gathers totals and the per-row
				// cash delay amounts that the footer and the row loop need.
				alPriorCashDelays.clear();
				double totalCashPriorDelay = 0;
				double priorCashDelay = 0;

				// IH LOOP
				for (int row = 0; row < lines.size(); row++) {

					InvoiceHeader ih = null;
					ih = (InvoiceHeader) lines.get(row);

					// The same criteria object is reused: the route control condition is dropped
					// and replaced by conditions on this invoice header.
					sc.resetConditions();
					sc.addCondition("invoiceHeader", 1, Long.valueOf(ih.getID()), 9);

					// Sums the amounts of this invoice's lines whose extend flag is N and whose
					// line type ID is 14; the sum goes into the list and the report total.
					sc.addCondition("extend", 1, "N", 9);
					sc.addCondition("invoiceLineType_id", 1, Integer.valueOf(14), 9);

					priorCashDelay = pdInvoiceLine.getSumOfInvoiceLineAmounts(sc);
					// Save in List
					alPriorCashDelays.add(Double.valueOf(priorCashDelay));
					totalCashPriorDelay += priorCashDelay;
					servMin = -1;
					travMin = -1;

					if (ih != null && ih.getStop() != null) {

						pdStop.loadInfo(ih.getStop());

						if (ih.getStop().getRouteStop() != null) {
							pdRouteStop.loadInfo(ih.getStop().getRouteStop());
							servMin = ih.getStop().getRouteStop().getServiceMinutes();
							travMin = ih.getStop().getRouteStop().getTravelMinutes();
						}
					}

					// Stops without a route stop add nothing to the minute totals.
					if (servMin != -1) {
						totServMin = servMin + ((totServMin == -1) ? 0 : totServMin); // ServiceMinutes
					}

					if (travMin != -1) {
						totTravMin = travMin + ((totTravMin == -1) ? 0 : totTravMin); // TravelMinutes
					}
				}

				// //////TOTALS OF FOOTER
				// TRAVEL MIN
				if (totTravMin == -1) {
					// Travel minutes take one column less than their width and the blank column
					// after service minutes takes one more, so the line still ends at position 67.
					val = "";
				} else {
					val = fmtNo(totTravMin, false);
				}

				// After the travel and service totals and the blank columns the line is 90
				// characters long, where the COD column pair of width 9 starts.
				line = line + fill(val, col[11] - 1, LEFT);

				// DELIVERING SERVICE MIN
				if (totServMin == -1) {
					val = "";
				} else {
					val = fmtNo(totServMin, false);
				}

				line = line + fill(val, col[12], LEFT);

				// BLANK
				line = line + fill(col[13] + 1);

				// BLANK COLS
				for (j = 14; j < 17; j++) {
					line = line + fill(col[j]);
				}

				// BILLED TO CUSTOMER COD

				line = line
						+ ABSUtil.LeftPad(fmtNo(rc.getTotalCodPreBilled() * 100, false), col[17]
								+ col[18], ' ');
				// //////TOTAL OF FOOTER FIRST ROW

				// BLANK COLS
				for (j = 19; j < 23; j++) {
					line = line + fill(col[j]);
				}

				// CASH DELAYED FEE PAY BY SHIPPER - TOTAL
				line = line
						+ ABSUtil.LeftPad(fmtNo(totalCashPriorDelay * 100, false), col[23], ' ');

				alFooter.add(line);

				alFooter.add("");

				// //////TOTAL OF FOOTER SECOND ROW
				line = "";

				// BLANC COLS
				for (j = 0; j < 17; j++) {
					// Rows from here on put their value in the COD column pair at positions 90 to
					// 98, after 90 spaces.
					line = line + fill(col[j]);
				}

				if (rc.getSettlementstatus() != 3) {
					val = ""; // TOTAL COD AFTER ADJUSTMENTS
				} else {
					val = fmtNo(rc.getTotalCodMinusAdj() * 100, true);
				}

				line = line + ABSUtil.LeftPad(val, col[17] + col[18], ' ');

				alFooter.add(line);

				alFooter.add("");

				// //////TOTAL OF FOOTER THIRD ROW

				line = "";

				for (j = 0; j < 2; j++) {
					line = line + fill(col[j]);
				}

				if (rc.getSettlementstatus() != 3) {
					val = ""; // TOTAL CHARGE - TOTAL PAY THIS AMOUNT
				} else {
					val = fmtNo2(rc.getTotalChargePayThisAmnt(), true); // fmt2
				}

				line += ABSUtil.LeftPad(val, col[2] + col[3] - 1, ' ');

				// ADDITIONAL 1 BLANK SPACE
				line = line + SP;

				for (j = 4; j < 17; j++) {
					line = line + fill(col[j]);
				}

				if (rc.getSettlementstatus() != 3) {
					val = ""; // TOTAL COD PLUS ADJUSTMENTS
				} else {
					val = fmtNo(rc.getTotalCodPlusAdj() * 100, true);
				}

				line = line + ABSUtil.LeftPad(val, col[17] + col[18], ' ');

				alFooter.add(line);

				alFooter.add("");

				// //////TOTAL OF FOOTER FOURTH ROW

				line = "";

				for (j = 0; j < 17; j++) {
					line = line + fill(col[j]);
				}

				if (rc.getSettlementstatus() != 3) {
					val = "";
				} else {
					val = fmtNo(rc.getTotalCodUndelivered() * 100, true);
				}

				line = line + ABSUtil.LeftPad(val, col[17] + col[18], ' '); // TOTAL
																			// COD
																			// UNDELIVERED

				alFooter.add(line);

				alFooter.add("");

				// //////TOTAL OF FOOTER FIFTH ROW

				line = "";

				for (j = 0; j < 17; j++) {
					line = line + fill(col[j]);
				}

				if (rc.getSettlementstatus() != 3) {
					val = "";
					// PAY THIS COD AMNT
				} else {
					val = fmtNo(rc.getTotalCodPayThisAmnt() * 100, true);
				}

				line = line + ABSUtil.LeftPad(val, col[17] + col[18], ' ');

				if (rc.getSettlementstatus() != 3) {
					val = ""; // PAY THIS COD AMNT + TOTAL CHARGE - TOTAL PAY
								// THIS AMOUNT
				} else {
					// The combined amount is the charge pay-this amount plus the COD pay-this
					// amount, with two decimals, placed after the COD column in a 12-character
					// field.
					val = fmtNo2(rc.getTotalChargePayThisAmnt() + rc.getTotalCodPayThisAmnt(), true);
				}

				line = line + fill(val, 12, LEFT);

				alFooter.add(line);

				alFooter.add("");

				// //////TOTAL OF FOOTER SIXTH ROW

				line = "";

				for (j = 0; j < 17; j++) {
					line = line + fill(col[j]);
				}

				if (rc.getSettlementstatus() != 3) {
					val = ""; // TOTAL COD DELAYED
				} else {
					val = fmtNo(rc.getTotalCodDelayed() * 100, true);
				}

				line = line + ABSUtil.LeftPad(val, col[17] + col[18], ' ');

				alFooter.add(line);

				alFooter.add("");

				// //////TOTAL OF FOOTER SEVENTH ROW

				line = "";

				for (j = 0; j < 17; j++) {
					line = line + fill(col[j]);
				}

				if (rc.getSettlementstatus() != 3) {
					val = ""; // TOTAL CASH COLLECTED
				} else {
					val = fmtNo(rc.getTotalCashCollected() * 100, true);
				}

				line = line + ABSUtil.LeftPad(val, col[17] + col[18], ' ');

				alFooter.add(line);

				alFooter.add("");

				// //////TOTAL OF FOOTER EIGHTH ROW

				line = "";

				for (j = 0; j < 17; j++) {
					line = line + fill(col[j]);
				}

				if (rc.getSettlementstatus() != 3) {
					val = ""; // VOUCHER AMOUNTS USED
				} else {
					val = fmtNo(rc.getVoucherAmount() * 100, true);
				}

				line = line + ABSUtil.LeftPad(val, col[17] + col[18], ' ');

				alFooter.add(line);

				alFooter.add("");

				// //////TOTAL OF FOOTER NINTH ROW

				line = "";

				for (j = 0; j < 17; j++) {
					line = line + fill(col[j]);
				}

				if (rc.getSettlementstatus() != 3) {
					val = ""; // COLLECTED OVERAGE AMOUNT
				} else {
					val = fmtNo(rc.getOverageAmount() * 100, true);
				}

				line = line + ABSUtil.LeftPad(val, col[17] + col[18], ' ');

				alFooter.add(line);

				alFooter.add("");

				// //////TOTAL OF FOOTER TENTH ROW

				line = "";

				for (j = 0; j < 17; j++) {
					line = line + fill(col[j]);
				}

				if (rc.getSettlementstatus() != 3) {
					val = ""; // TOTAL CHARGE COLLECTED
				} else {
					val = fmtNo(rc.getTotalChargeCollections() * 100, true);
				}

				line = line + ABSUtil.LeftPad(val, col[17] + col[18], ' ');

				alFooter.add(line);

				// Two blank lines instead of one before the last totals row, so the footer ends up
				// with 29 lines in total.
				alFooter.add("");
				alFooter.add("");

				line = "";

				for (j = 0; j < 17; j++) {
					line = line + fill(col[j]);
				}

				if (rc.getSettlementstatus() != 3) {
					val = ""; // CHARGE COLLECTED + OVERAGE + CASH COLLECTED
								// - VOUCHERS
				} else {
					// Total drop is charge collections plus overage plus cash collected, minus
					// vouchers, for example 100 + 5 + 20 - 10 = 115, printed as 11500.
					val = fmtNo(
							(rc.getTotalChargeCollections() + rc.getOverageAmount()
									+ rc.getTotalCashCollected() - rc.getVoucherAmount())
									* 100, true);
				}

				line = line + ABSUtil.LeftPad(val, col[17] + col[18], ' '); // TOTAL
																			// DROP
																			// COD

				alFooter.add(line);

				// FOOTER EMPTY LINES
				for (j = 0; j < FOOTEREMPTYLINES; j++) {
					// Trailing blanks complete the page length; linesReportFooter records the
					// final size for the last-page padding.
					alFooter.add("");
				}

				// With the current settings this is 29 lines.
				linesReportFooter = alFooter.size();

				////////////////////////////////////////////// LINE
				////////////////////////////////////////////// ITEMS
				////////////////////////////////////////////// //////////////////////////////////////

				for (int row = 0; lines == null || row < lines.size(); row++) {

					// Every 24 rows, 48 lines, the page is closed with a masked footer and a new
					// header, so row 24 starts page 2 and row 48 page 3.
					if (row > 0 && ((row / DATALINES) * DATALINES) == row) {
						writeFooter(osw, false);
						writeHeader(osw);
					}

					InvoiceHeader ih = null;

					if (line != null) {
						ih = (InvoiceHeader) lines.get(row);
					}

					if (ih != null) {

						line = "";
						int colno = 0;

						// A real collection type of 1 puts the invoice amounts in the right-hand
						// pay-this columns; any other value uses the left-hand columns, and the
						// other set stays blank.
						if (ih.getRealCollectionType() == 1) {
							val = "";
						} else {
							val = fmtNo(ih.getPreBilledAmount() * 100);
						}

						line = line
								+ ABSUtil.LeftPad(val, col[colno++], ' ');

						////////////////////////// CHARGE - ADJUSTMENTS PRE
						////////////////////////// BILLED AMOUNT //////////////////

						if (ih.getRealCollectionType() != 1) {
							if (rc.getSettlementstatus() != 3) {
								val = "";
								// DOMESTIC MAIL + OTHERS TOTAL MINUS ADJUSTMENT
							} else {
								val = fmtNo(ih.getTotalMinusAdjustment() * 100);
							}

						} else {
							val = "";
						}

						line = line
								+ ABSUtil.LeftPad(val, col[colno++], ' ');

						////////////////////////// ADJUSTMENTS TOTAL MINUS
						////////////////////////// ADJUSTMENT //////////////////

						if (ih.getRealCollectionType() != 1) {
							if (rc.getSettlementstatus() != 3) {
								val = "";
								// DOMESTIC MAIL + OTHERS TOTAL PLUS ADJUSTMENT
							} else {
								val = fmtNo(ih.getTotalPlusAdjustment() * 100);
							}
						} else {
							val = "";
						}

						line = line
								+ ABSUtil.LeftPad(val, col[colno++], ' ');

						////////////////////////// TOTAL PLUS ADJUSTMENT
						////////////////////////// ////////////////////////////////////////////////

						// ADJUSTMENTS - DOMESTIC MAIL -
						if (ih.getAdjustmentReason() == null
								|| ih.getRealCollectionType() == 1) {
							val = "";
						} else {
							if (rc.getSettlementstatus() != 3) {
								val = "";
							} else {
								val = fmtNo(ih.getPreBilledAmount() * 100);
							}
						}
						line = line
								+ ABSUtil.LeftPad(val, col[colno++], ' ');

						////////////////////////// ADJUSTMENTS - DOMESTIC MAIL
						////////////////////////// ////////////////////////////////////////////////

						// DELIVERED CASH OTHERS
						if (ih.getRealCollectionType() == 1) {
							val = "";
						} else {

							if (rc.getSettlementstatus() != 3) {
								val = "";
							} else {
								val = fmtNo(ih.getCashCollected() * 100);
							}
						}
						line = line
								+ ABSUtil.LeftPad(val, col[colno++], ' ');

						///////////////////// DELIVERED CASH OTHERS
						///////////////////// ///////////////////////////

						// IS GENERATOR
						line = line + fill(col[colno++]);
						// DRIVER 1
						line = line + fill(col[colno++]);
						// DRIVER 2
						line = line + fill(col[colno++]);
						//DOMESTIC STAMP
						line = line + fill(col[colno++]);
						
						

						// CUSTOMER NUMBER
						if (ih.getCustomer() == null) {
							val = "";
						} else {
							// fmtNo with suppressIfZero false prints 0 for customer number 0
							// instead of a blank.
							val = fmtNo(ih.getCustomer().getNumber(), false);
						}

						line = line + fill(val, col[colno++], LEFT);

						// DELIVERY SEQUENCE
						line = line + fill(fmtNo(ih.getRouteStop().getStopNumber(), false), col[colno++],
								CENTER);

						servMin = -1;
						travMin = -1;

						if (ih.getStop() != null) {

							pdStop.loadInfo(ih.getStop());

							if (ih.getStop().getRouteStop() != null) {
								pdRouteStop.loadInfo(ih.getStop().getRouteStop());
								servMin = ih.getStop().getRouteStop().getServiceMinutes();
								travMin = ih.getStop().getRouteStop().getTravelMinutes();
							}
						}

						// TRAVEL MIN
						if (travMin == -1) {
							val = "";
						} else {
							val = fmtNo(travMin, false);
						}
						line = line + fill(val, col[colno++] - 1, LEFT);

						// DELIVERING SERVICE MIN
						if (servMin == -1) {
							val = "";
						} else {
							val = fmtNo(servMin, false);
						}

						line = line + fill(val, col[colno++], LEFT);

						line = line + fill(col[colno++] + 1);

						// BILL TO NAME
						if (ih.getCustomer() == null) {
							val = "";
						} else {
							val = ih.getCustomer().getLegalName();
						}

						line = line + fill(val, col[colno++], RIGHT);

						// RATE GROUP
						line = line + fill(col[colno++]);

						// Grouping is turned off so the number has no separators before it is cut
						// to six characters.
						NumberFormat nf0 = NumberFormat.getIntegerInstance();
						nf0.setGroupingUsed(false);
						String hlp = nf0.format(ih.getInvoiceNumber());

						// Only the last six digits are kept, for example 12345678 becomes 345678,
						// to fit the invoice number column.
						if (hlp.length() > 6) {
							hlp = hlp.substring(hlp.length() - 6, hlp.length());
						}

						// INVOICE NUMBER
						line = line + fill(hlp, col[colno++], LEFT);

						line = line + fill(col[colno++]);

						// PAY THIS (charge)
						if (ih.getRealCollectionType() != 1) {
							// For collection type 1 the pre-billed amount appears under pay this
							// instead of under billed.
							val = "";
						} else {
							val = fmtNo(ih.getPreBilledAmount() * 100);
						}

						line = line
								+ ABSUtil.LeftPad(val, col[colno++], ' ');

						// //////////////// CHARGE - ADJUSTMENT
						if (ih.getRealCollectionType() == 1) {
							if (rc.getSettlementstatus() != 3) {
								val = "";
							} else {

								val = fmtNo(ih.getTotalMinusAdjustment() * 100);
							}

						} else {
							val = "";
						}

						line = line
								+ ABSUtil.LeftPad(val, col[colno++], ' ');

						// //////////////// ADJUSTMENT TOTAL MINUS ADJUSTMENT
						if (ih.getRealCollectionType() == 1) {
							if (rc.getSettlementstatus() != 3) {
								val = "";
							} else {
								val = fmtNo(ih.getTotalPlusAdjustment() * 100);
							}
						} else {
							val = "";
						}

						line = line
								+ ABSUtil.LeftPad(val, col[colno++], ' ');

						// /////////////////////// TOTAL+ADJUSTMENT
						if (ih.getAdjustmentReason() == null
								|| ih.getRealCollectionType() != 1) {
							val = "";
						} else {
							if (rc.getSettlementstatus() != 3) {
								val = "";
							} else {

								val = fmtNo(ih.getPreBilledAmount() * 100);
							}
						}
						line = line
								+ ABSUtil.LeftPad(val, col[colno++], ' ');

						// ///////////////////// ADJUSTMENTS PREBILLED
						// AMOUNT
						if (ih.getRealCollectionType() != 1) {
							val = "";
						} else {
							if (rc.getSettlementstatus() != 3) {
								val = "";
							} else {

								// Pay-this amount minus cash collected, for example 50 - 20 = 30,
								// printed as 3000; a zero result prints blank.
								val = fmtNo((ih.getPayThisAmount() - ih.getCashCollected()) * 100);
							}
						}
						line = line
								+ ABSUtil.LeftPad(val, col[colno++], ' ');

						// ///////////////////// ADJUSTMENTS PAY THIS AMOUNT -
						// DELIVERED CASH COLLECTED (BY SHIPPER - OTHER FEES)

						priorCashDelay = ((Double) alPriorCashDelays.get(row)).doubleValue();
						// Uses the amount stored for this row in the first pass; zero prints
						// blank.
						val = fmtNo(priorCashDelay * 100);
						line = line
								+ ABSUtil.LeftPad(val, col[colno++], ' ');

						writeline(osw, line);

						writeline(osw, "");
					}

				} // end for files

				// Because each page is exactly 88 lines, the remainder of linesWritten by 88 is
				// the number of lines already on the current page.
				int linesWrittenCurrentReport = linesWritten - ((linesWritten / REPORTLINES) * REPORTLINES);
				writeEmptyLines(osw, REPORTLINES - (linesReportFooter + linesWrittenCurrentReport));
				// The final footer is written unmasked, with all totals visible.
				writeFooter(osw, true);

				reportsPrinted++;

				if (proxyPL != null) {
					proxyPL.incrementBar();
				}

			} // for files

			// Closing the streams here sets them to null, so the finally block does not close them
			// again after success.
			osw.flush();

			alHeader.clear();
			alFooter.clear();
			alPriorCashDelays.clear();

			if (osw != null) {
				osw.close();
				osw = null;
			}

			if (fos != null) {
				fos.close();
				fos = null;
			}

			if (proxyPL != null) {
				String msgTotal = "Total Route Settlement Printed: " + ABSUtil.LeftPad(String.valueOf(cou), 12, ' ');
				proxyPL.setMessage(msgTotal);
			}

			// Replaces the pattern in the name from getReportFileNameTemp with .TXT; the finished
			// file is renamed only after every report in the batch was written.
			fileName = fileName.replaceAll(".~~~", ".TXT");
			File fdest = new File(dir, fileName);
			file.renameTo(fdest);

			// Route controls are marked as printed only after the whole file was written and
			// renamed.
			Iterator it = routeControlsNotPrintedYet.iterator();

			while (it.hasNext()) {
				RouteControl rc = (RouteControl) it.next();
				pdRouteControl.updateColumn("ROUTECONTROL", "ROUTESETTLEMENTPRINTED", rc.getID(), "Y");
			}
			
			// With an empty ID list the file is still created and renamed, but nothing is sent to
			// print.
			if (reportsPrinted > 0) {
				ABSUtil.printAsciiFile(ExceptionHandlerServer.getErrorLog(), workstationCode, "ROUTESETTLEMENT", fileName,
						session.getCurrentBusinessUnit().getPlant().getCode());
			}

		} catch (Exception ex) {
			// Errors are shown through the callback when there is one and then passed to the
			// exception handler instead of being rethrown.
			if (proxyPL != null) {
				proxyPL.setErrorMessage("Error " + ex.getMessage());
			}
			ExceptionHandlerServer.handle(ex);

		} finally {

			// Closes the streams if an exception left them open; errors while closing are handled
			// and do not stop endProcess from running.
			try {

				if (osw != null) {
					osw.close();
				}

				if (fos != null) {
					fos.close();
				}

			} catch (Exception logex) {
				ExceptionHandlerServer.handle(logex);
			}

			if (proxyPL != null) {
				proxyPL.endProcess(session);
			}
		}

	}

	/**
	 * Writes a copy of the header with the page number centred in the four blank columns from
	 * position 21 of the title line; alHeader itself is not changed, so each page starts from the
	 * same template.
	 */
	private void writeHeader(OutputStreamWriter osw) throws Exception {

		int colPageNo = 4;
		// The page number goes up before it is printed, so the first page is numbered 1.
		pageNumber++;

		ArrayList al = new ArrayList();
		int i = 0;
		for (i = 0; i < alHeader.size(); i++) {
			al.add(alHeader.get(i));
		}

		// Index HEADEREMPTYLINES is the title line, just after the six leading blanks.
		String s = (String) alHeader.get(HEADEREMPTYLINES);
		int firstCols = 21;
		int lastCols = firstCols + colPageNo;

		// The title line needs at least 25 characters; its prefix is 21, followed by 15 spaces, so
		// the replaced span is blank.
		s = s.substring(0, firstCols) + fill(String.valueOf(pageNumber), colPageNo, CENTER)
				+ s.substring(lastCols);
		// COL 7 7 7 7 7 2 5 1 2 9 4 4 4 1 16 1 6 2 7 7 7 7 6 6
		// COLVAL 7 14 21 28 35 37 42 43 45 54 58 62 66 67 83 84 90 92 99 106 113
		// 120 126 132

		al.set(HEADEREMPTYLINES, s);

		write(osw, al);
	}

	/**
	 * On pages that are not the last, writes a copy of the footer with two totals masked by
	 * asterisks, so figures appear only on the last page of a report; the last page gets the
	 * footer unchanged.
	 */
	private void writeFooter(OutputStreamWriter osw, boolean finalPage) throws Exception {

		if (!finalPage) {

			ArrayList al = new ArrayList(alFooter.size());

			int totalCodPrebilled = REPORTDETAILEMPTYLINES * 2 + 2;
			int totalChargePayThisAmount = totalCodPrebilled + 4;

			for (int row = 1; row <= alFooter.size(); row++) {

				String rowData = (String) alFooter.get(row - 1);

				// The first 17 widths add up to 90, so positions 90 to 98, the 9-character COD
				// pre-billed value, are replaced by two spaces and seven asterisks.
				if (row == totalCodPrebilled) {
					int cols = 0;

					for (int i = 0; i < 17; i++) {
						cols += col[i];
					}

					String rowDataBefore = rowData.substring(0, cols);

					cols += col[17] + col[18];
					String rowDataAfter = rowData.substring(cols, rowData.length());

					al.add(rowDataBefore
							+ ABSUtil.rightPad(fill(2), col[17] + col[18], '*')
							+ rowDataAfter);

				} else if (row == totalChargePayThisAmount) {
					// The first two widths add up to 14, and the pay-this value covers 7 + 7 - 1 =
					// 13 characters, replaced by four spaces and nine asterisks.
					int cols = 0;

					for (int i = 0; i < 2; i++) {
						cols += col[i];
					}

					String rowDataBefore = rowData.substring(0, cols);

					cols += col[2] + col[3] - 1;
					String rowDataAfter = rowData.substring(cols, rowData.length());

					al.add(rowDataBefore
							+ ABSUtil.rightPad(fill(4), col[2] + col[3] - 1, '*')
							+ rowDataAfter);
				} else {

					al.add(rowData);
				}
			}

			write(osw, al);
		} else {

			// On the last page the footer list itself is written, so it is not changed.
			write(osw, alFooter);
		}
	}
	/**
	 * Writes the lines in list order through writeline, so each counts toward linesWritten.
	 */
	private void write(OutputStreamWriter osw, ArrayList al) throws Exception {
		for (int i = 0; i < al.size(); i++) {
			String line = (String) al.get(i);
			writeline(osw, line);
		}
	}

	/**
	 * Returns no spaces for zero or a negative count.
	 */
	public String fill(int no) {

		StringBuilder s = new StringBuilder("");

		for (int i = 0; i < no; i++) {
			s.append(BLANK);
		}

		return s.toString();
	}

	public String fill(String value, int columns) {
		return fill(value, columns, LEFT);
	}

	/**
	 * A null value gives a blank field of the same width, so later columns keep their positions.
	 */
	public String fill(String value, int columns, int padding) {
		if (value == null) {
			return fill(columns);
		}

		String s = "";
		// Trimming comes before the width check, so leading and trailing spaces never count toward
		// the field width.
		s = value.trim();

		// truncate if string longer than field size
		if (s.length() > columns) {
			// Longer values are cut to the field width, so the column layout holds, for example a
			// long legal name is cut to 16 characters.
			s = s.substring(0, columns);
		}

		int spaces = columns - s.length();

		// An unknown padding code returns the trimmed value without padding.
		switch (padding) {
		case LEFT:
			s = ABSUtil.LeftPad(s, columns, ' ');
			break;
		case RIGHT:
			s = ABSUtil.rightPad(s, columns, ' ');
			break;
		case CENTER:
			// The odd extra space goes on the left: "7" in four columns has three spaces to add,
			// two left and one right, giving "  7 ".
			s = fill(spaces - (spaces / 2)) + s + fill(spaces / 2);
			break;
		}
		return s;
	}

	/**
	 * Every line goes through here so linesWritten stays right for the last-page padding.
	 */
	public void writeline(OutputStreamWriter osw, String line) throws Exception {
		osw.write(line + NEWLINE);
		// Counts across reports, not just within one, which works because each report ends on a
		// page boundary.
		linesWritten++;
	}

	/**
	 * A zero or negative count writes nothing.
	 */
	public void writeEmptyLines(OutputStreamWriter osw, int linesNo) throws Exception {

		for (int i = 0; i < linesNo; i++) {
			writeline(osw, "");
		}
	}

	/**
	 * Zero prints as an empty string by default, leaving the column blank.
	 */
	public String fmtNo(double d) {
		return fmtNo(d, true);
	}

	public String fmtNo(double d, boolean suppressIfZero) {
		if (suppressIfZero && d == 0) {
			return "";
		}

		// The shared formatter has no decimals, so the value is rounded to a whole number.
		String s = fmt.format(d);
		// Removes the commas the default-locale format may insert as grouping separators, for
		// example 1,234,567 becomes 1234567.
		s = s.replaceAll(",", "");

		return s;
	}

	public String fmtNo(long n) {
		return fmtNo(n, true);
	}

	/**
	 * The long version behaves like the double version, with the same formatter and comma removal.
	 */
	public String fmtNo(long n, boolean suppressIfZero) {
		if (suppressIfZero && n == 0) {
			return "";
		}

		String s = fmt.format(n);
		s = s.replaceAll(",", "");

		return s;
	}

	/**
	 * Zero prints as an empty string by default.
	 */
	public String fmtNo2(double d) // 2 decimal digits
	{
		return fmtNo2(d, true);
	}

	/**
	 * Uses the two-decimal formatter, for example 1234.5 becomes "1,234.50" and then "1234.50"
	 * once the comma is removed.
	 */
	public String fmtNo2(double d, boolean suppressIfZero) // 2 decimal digits
	{
		if (suppressIfZero && d == 0) {
			return "";
		}

		String s = fmt2.format(d);
		s = s.replaceAll(",", "");
		return s;
	}

	/**
	 * A new formatter on each call, giving for example a one-digit month with a two-digit day and
	 * a four-digit year.
	 */
	public String getDateFormatted(Date date) {
		SimpleDateFormat fmt = new SimpleDateFormat("M/dd/yyyy");
		return fmt.format(date);
	}

	/**
	 * Short date with a two-digit year; with a one-digit month it is seven characters, which the
	 * header pads to eight.
	 */
	public String getDateFormatted2(Date date) {
		SimpleDateFormat fmt = new SimpleDateFormat("M-dd-yy");
		return fmt.format(date);
	}
}

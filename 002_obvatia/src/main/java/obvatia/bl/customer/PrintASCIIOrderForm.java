/*
 * Builds a plain-text, fixed-width order form for delivery stops, writes it to a file in the
 * plant's print-jobs folder and passes that file to a batch print. The constructor reads the
 * export charset and print batch path settings. Each public entry point opens the file with
 * initFiles, loads stops through pdStop and hands them to printOrderForStop. printOrderForStop
 * turns each stop's weighing categories into display rows, and printOneStop lays out header, rows,
 * page breaks and form feeds. closeFileAndPrint then closes the streams, renames the temporary
 * file and prints it only when at least one stop was written.
 */
package obvatia.bl.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.Route;
import obvatia.bl.product.Product;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup its own instance, which matters because the instance holds the
 * open writer and the per-run file name.
 */
@Service
@Scope("prototype")
public class PrintASCIIOrderForm implements MethodObject {
	private static final boolean DEBUG = false;
	private static final String CRLF = "\r\n";
	private static final String CR = "\r";
	private static final String LF = "\n";
	private static final String BLANK = " ";

	/**
	 * ASCII form feed; it follows a CRLF in the footer so each page ends with a printer page
	 * eject.
	 */
	private static final char FORMFEED = (char) 12;

	private static final int LEFT_MARGIN = 0;
	private static final int LEFT_MARGIN_DETAIL = 0;

	/**
	 * Character widths of the form columns. Header rows print the same data twice side by side: a
	 * left block of COL1..COL4 and a right block of COL5, nine blanks and 24 characters.
	 */
	private static final int COL1 = 8;
	private static final int COL2 = 2;
	private static final int COL3 = 29;
	private static final int COL4 = 2;
	private static final int COL5 = 8;
	private static final int COL6 = 2;
	private static final int COL7 = 23;
	/**
	 * Width of the right-hand item column, 8 + 2 + 23 = 33, set in the constructor; item text
	 * longer than this is split into a second piece.
	 */
	private int COL567 = 0;
	/**
	 * Body rows per page, not counting the header; once reached, a footer is written and the
	 * header may be repeated.
	 */
	private static final int LINES_PER_PAGE = 28;

	/**
	 * Temporary name built from the workstation code; closeFileAndPrint later replaces its ".~~~"
	 * part with ".TXT" for the final name.
	 */
	private String printFileName;
	private File directory = null;
	private Charset asciiCharset;

	/**
	 * Name of the charset used by the writer, derived from the EXPORTCHARSET plant setting.
	 */
	protected String charsetName = "";
	private File file;
	private FileOutputStream fos;
	private OutputStreamWriter osw;

	/**
	 * Captured once at construction; every plant, language and workstation lookup in this object
	 * goes through this session.
	 */
	private Session session = AppServer.getCurrentSession();

	private SimpleDateFormat df;
	/**
	 * nf0 prints whole numbers without grouping, e.g. 1234 -> "1234"; nfCust0 uses Dutch grouping,
	 * so 1234567 -> "1.234.567".
	 */
	private NumberFormat nf0;
	private NumberFormat nfCust0;

	/**
	 * Data-access objects that load the stops, the address details, the departments, the weighing
	 * categories and the products per customer.
	 */
	private IPDStop pdStop;
	private IPDAddress pdAddres;
	private IPDDepartment pdDepartment;
	private IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	private IPDProductListPerCustomer pdProductListPerCustomer;

	ABSResourceBundle res;
	/**
	 * Stays null when the PRINTBATCHPATH setting cannot be read; it is passed unchanged to
	 * ABSUtil.printAsciiFile.
	 */
	private String printBatchPath = null;

	public PrintASCIIOrderForm() {

		// COL567 is computed here rather than declared final, from the three right-hand column
		// widths.
		this.COL567 = COL5 + COL6 + COL7;
		this.printFileName = "OrderForm";
		this.printFileName = ABSUtil.getReportFileNameTemp(this.printFileName, this.session.getWorkstation().getCode());

		// Format for the driving date printed in the header, e.g. a date shows as
		// day.month.four-digit year.
		this.df = new SimpleDateFormat("dd.MM.yyyy");
		this.nf0 = NumberFormat.getInstance();
		this.nf0.setMinimumFractionDigits(0);
		this.nf0.setMaximumFractionDigits(0);
		this.nf0.setParseIntegerOnly(true);
		this.nf0.setGroupingUsed(false);

		this.nfCust0 = NumberFormat.getInstance(new Locale("NL", "NL"));
		this.nfCust0.setMinimumFractionDigits(0);
		this.nfCust0.setMaximumFractionDigits(0);
		this.nfCust0.setParseIntegerOnly(true);
		this.nfCust0.setGroupingUsed(true);

		this.res = ABSResourceBundle.getBundle("PrintOrderForm_Res");
		int chset = 0;
		// A failed setting read is only logged, so construction continues with setting value 0.
		try {
			// char set for files
			chset = AppServer.getInstance().getIntSettingValue(this.session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, this.res.getString("msgErrSysSetting") + " " + "EXPORTCHARSET");
			chset = 0;
		}
		this.charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		// Charset.forName throws for a name the JVM does not support, so construction fails in
		// that case.
		this.asciiCharset = Charset.forName(this.charsetName);

		try {
			// Same pattern as the charset: failure is logged and the path falls back to null.
			this.printBatchPath = AppServer.getInstance().getStringSettingValue(this.session.getCurrentBusinessUnit().getPlant(), "PRINTBATCHPATH");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, this.res.getString("msgErrSysSetting") + " " + "PRINTBATCHPATH");
			this.printBatchPath = null;
		}

	}

	/**
	 * Opens the output file before any stop is formatted. createNewFile leaves an existing file in
	 * place, and exists() is then true, so the stream opens in append mode and keeps any text
	 * already in a file of that name.
	 */
	private void initFiles() throws IOException {
		this.directory = new File(ABSFolders.getInstance().getPrintJobsFolder(this.session.getCurrentBusinessUnit().getPlant().getCode()));
		this.file = new File(this.directory, this.printFileName);
		this.file.createNewFile();
		this.fos = new FileOutputStream(this.file.getAbsolutePath(), this.file.exists());
		this.osw = new OutputStreamWriter(this.fos, this.asciiCharset);
	}

	/**
	 * Closes the writer and stream before renaming so all buffered text is in the file. The rename
	 * happens even when nothing was printed, but the print job is only started for a positive stop
	 * count.
	 */
	private void closeFileAndPrint(int noOfStopsPrinted) throws IOException, Exception {

		if (this.osw != null) {
			this.osw.close();
		}

		if (this.fos != null) {
			this.fos.close();
		}

		// replaceAll takes a regular expression, so the leading dot matches any single character
		// before "~~~".
		this.printFileName = this.printFileName.replaceAll(".~~~", ".TXT");

		File fdest = new File(this.directory, this.printFileName);
		this.file.renameTo(fdest);

		if (noOfStopsPrinted > 0) {
			ABSUtil.printAsciiFile(ExceptionHandlerServer.getErrorLog(), this.printBatchPath, this.session.getWorkstation().getCode(), "ORDERFORM", this.printFileName,
					this.session.getCurrentBusinessUnit().getPlant().getCode());
		}

	}

	/**
	 * Runs from finally after closeFileAndPrint may already have closed both streams; closing a
	 * closed stream has no effect, and any error is only logged.
	 */
	private void closeStreams() {

		try {
			if (this.osw != null) {
				this.osw.close();
			}
			if (this.fos != null) {
				this.fos.close();
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}

	/**
	 * Prints forms for a chosen subset of stops of one route control. pdStop receives the given
	 * stops together with the plant language and the route's print-order-form value. Null or empty
	 * input returns before any file is created.
	 */
	public void printOrderFormReportsForRouteControlAndStops(RouteControl rc, ArrayList stops) throws ServerArchipelException {

		if (rc == null || stops == null || stops.size() == 0) {
			return;
		}

		try {
			this.initFiles();

			ArrayList<Stop> newStops = this.pdStop.getStopsForASCIIOrderForm(rc.getID(), this.session.getCurrentBusinessUnit().getPlant().getLanguage().getID(), rc.getRoute().getPrintOrderForm(), stops);

			int couRc = this.printOrderForStop(newStops, rc.getDrivingDate());
			this.closeFileAndPrint(couRc);

		} catch (Exception ex) {
			// Any failure, including IO, is passed to ExceptionHandlerServer.handle, and the
			// streams are still closed in finally.
			ExceptionHandlerServer.handle(ex);
		} finally {
			this.closeStreams();
		}

	}

	/**
	 * Prints every route control into one file and one print job; the stop counts of all route
	 * controls are summed so printing happens if any of them produced a form.
	 */
	public void printOrderFormReportsForRouteControls(ArrayList routeControls) throws ServerArchipelException {

		if (routeControls == null || routeControls.size() == 0) {
			return;
		}
		try {
			this.initFiles();
			RouteControl rc = null;
			int couRc = 0;
			ArrayList<Stop> stops = null;
			for (Iterator it = routeControls.iterator(); it.hasNext();) {
				rc = (RouteControl) it.next();
				stops = null;

				// Reset to the stops of the current route control; each loop pass writes its forms
				// to the same open writer.
				stops = this.pdStop.getStopsForASCIIOrderForm(rc.getID(), this.session.getCurrentBusinessUnit().getPlant().getLanguage().getID(), rc.getRoute().getPrintOrderForm());
				couRc += this.printOrderForStop(stops, rc.getDrivingDate());

			}
			this.closeFileAndPrint(couRc);

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			this.closeStreams();
		}

	}

	/**
	 * Writes one form per stop and returns how many were written. A stop whose customer has no
	 * weighing categories is skipped and not counted.
	 */
	private int printOrderForStop(ArrayList stops, Date drivingDate) throws IOException, ServerArchipelException {
		if (stops == null || stops.size() == 0) {
			return 0;
		}
		String sbuff = "";

		ArrayList weights = null;

		Stop stop;
		WeighingCategory wc;
		int couRc = 0;
		for (Iterator stopIt = stops.iterator(); stopIt.hasNext();) {
			stop = (Stop) stopIt.next();
			weights = this.pdWeighingCategoryPerCustomer.getAllWeighingCategoriesForASCIIOrderForm(stop.getCustomer().getID(), this.session.getCurrentBusinessUnit().getPlant().getLanguage().getID());

			// Each category becomes up to four display entries: code plus description, and the
			// legacy code, each split at 33 characters. A 40-character text gives a 33-character
			// row and a 7-character row.
			if (weights != null && weights.size() > 0) {
				ArrayList all = new ArrayList();
				WeighingCategory wc1 = null;
				WeighingCategory wc2 = null;
				WeighingCategory wc3 = null;
				WeighingCategory wc4 = null;
				String hlp = "";
				String hlpLine2 = "";
				// Shared empty-code entry inserted between categories, not after the last one, to
				// give a spacer row.
				WeighingCategory dummyWC = new WeighingCategory();
				dummyWC.setCode("");
				dummyWC.setResidentialLaundry(true);
				for (int k = 0; k < weights.size(); k++) {
					wc = (WeighingCategory) weights.get(k);

					wc1 = null;
					wc2 = null;
					wc3 = null;
					wc4 = null;
					hlp = "";
					if (wc.getDescription(this.session.getCurrentBusinessUnit().getPlant().getLanguage()) != null) {
						hlp = wc.getDescription(this.session.getCurrentBusinessUnit().getPlant().getLanguage()).getDescription();
					}
					// A null description is replaced by an empty string, so the row is at least
					// the trimmed code and a blank.
					hlp = wc.getCode().trim() + " " + (hlp != null ? hlp : "");
					if (hlp != null && hlp.length() > this.COL567) {
						hlpLine2 = hlp.substring(this.COL567, hlp.length());
						hlp = hlp.substring(0, this.COL567);
					} else {
						hlpLine2 = "";
					}
					wc1 = new WeighingCategory();
					wc1.setCode(hlp);
					wc1.setResidentialLaundry(false);
					all.add(wc1);

					if (hlpLine2 != null && !"".equals(hlpLine2)) {
						wc2 = new WeighingCategory();
						wc2.setCode(hlpLine2);
						wc2.setResidentialLaundry(false);
						all.add(wc2);
					}

					// The legacy code gets its own row, or two rows when longer than 33
					// characters.
					if (wc.getLegacyWeighingCategoryCode() != null) {
						hlp = wc.getLegacyWeighingCategoryCode();
						if (hlp != null && hlp.length() > this.COL567) {
							hlpLine2 = hlp.substring(this.COL567, hlp.length());
							hlp = hlp.substring(0, this.COL567);
						} else {
							hlpLine2 = "";
						}
						wc3 = new WeighingCategory();
						wc3.setCode(hlp);
						wc3.setResidentialLaundry(false);
						all.add(wc3);

						if (hlpLine2 != null && !"".equals(hlpLine2)) {
							wc4 = new WeighingCategory();
							wc4.setCode(hlpLine2);
							wc4.setResidentialLaundry(false);
							all.add(wc4);
						}

					}

					if (k != weights.size() - 1) {
						// add a dummy Weighting category for the residential
						// laundry stuff
						all.add(dummyWC);
					}

				}
				sbuff = this.printOneStop(stop, drivingDate, this.session.getCurrentBusinessUnit().getPlant().getLanguage(), all);

				// Flushed after each stop so completed forms reach the file even if a later stop
				// fails.
				this.osw.write(sbuff);

				this.osw.flush();
				couRc++;
			}
		}
		return couRc;
	}

	/**
	 * Builds one body row: department text in 39 characters (29 + 2 + 8), nine blanks, then item
	 * text in 34 characters. Items and instructions give one line. A row with no item gives a
	 * second blank line, which is why department-only rows count as two.
	 */
	private String getLine(Department d, Object obj, Language plantLanguage) {

		String hlp = "";
		String hlpLine2 = null;

		boolean isRouteListInstruction = false;

		String sbuf = "";

		// 1st column
		sbuf += this.formatString("", LEFT_MARGIN);
		sbuf += this.formatString("", LEFT_MARGIN_DETAIL);
		// second
		hlp = "";
		// Department text is its unformatted number and description, e.g. 12 and "Kitchen" give
		// "12 Kitchen".
		if (d != null) {
			hlp = this.nf0.format(d.getNumber()) + " " + d.getDescription();
		}

		sbuf += this.formatString(hlp, COL3 + COL4 + COL5);
		sbuf += this.formatString("", 9);
		// 2nd column
		hlp = "";
		if (obj != null) {
			if (obj instanceof WeighingCategory) {

				WeighingCategory wcc = (WeighingCategory) obj;
				if (wcc.getDescription(plantLanguage) != null) {
					hlp = wcc.getDescription(plantLanguage).getDescription();
				}
				hlp = wcc.getCode().trim() + " " + (hlp != null ? hlp : "");
				// Cutting category text to 33 here means it never reaches the split below.
				hlp = this.formatString(hlp, this.COL567);
			} else if (obj instanceof String) {
				isRouteListInstruction = true;

				hlp = (String) obj;

			} else {

				Product plpc = (Product) obj;
				if (plpc.getDescription(plantLanguage) != null) {
					hlp = plpc.getDescription(plantLanguage).getDescription();
				}
				hlp = plpc.getCode().trim() + " " + (hlp != null ? hlp : "");
			}
			// Text beyond 33 characters is kept in hlpLine2, but only the no-item branch below
			// prints a second line.
			if (hlp != null && hlp.length() > this.COL567) {
				hlpLine2 = hlp.substring(this.COL567, hlp.length());
				hlp = hlp.substring(0, this.COL567);
			}
		}
		sbuf += this.formatString(hlp, this.COL567 + 1);

		// second line only when it's neither WeighingCategory nor Product
		sbuf += CRLF;
		if (!((obj instanceof WeighingCategory) || (obj instanceof Product))) {
			// route list instructions get no second line
			if (!isRouteListInstruction) {
				sbuf += this.formatString("", LEFT_MARGIN);
				sbuf += this.formatString("", LEFT_MARGIN_DETAIL);
				// second
				sbuf += this.formatString("", COL3 + COL4 + COL5);
				sbuf += this.formatString("", 9);
				// 2nd column
				sbuf += this.formatString(hlpLine2, this.COL567 + 1);

				sbuf += CRLF;
			}
			return sbuf;
		} else {
			return sbuf;
		}

	}

	/**
	 * Builds the stop header, which emits 16 line breaks before the first body row. It prints the
	 * customer numbers, name, delivery point, address, return route and driver with date, then the
	 * delivery route and delivery point code. The delivery point's delivery address takes
	 * precedence over the customer's visit address.
	 */
	private String getHeader(Stop stop, Date date, Language plantLanguage) throws ServerArchipelException {

		DeliveryPoint dp = null;
		Route returnRoute = null;
		long returnDriverNr = -1;

		if (stop.getDeliveryPoint() != null) {
			dp = stop.getDeliveryPoint();
		}
		Address address = stop.getCustomer().getVisitAddress();
		if (dp != null && dp.getDeliveryAddress() != null) {
			address = dp.getDeliveryAddress();
		}
		// Address details are loaded into the chosen address before its street, zip and city are
		// read.
		this.pdAddres.loadInfo(address);

		if (stop.getRouteStop() != null) {
			returnRoute = stop.getRouteStop().getReturnRoute();
			if (returnRoute != null && returnRoute.getDriver() != null) {
				returnDriverNr = returnRoute.getDriver().getEmployeeNumber();
			}
		}
		String hlpStr = "";
		String dateStr = this.df.format(date);

		String sbuf = "";

		sbuf += CRLF;
		// 1st line print customer number and
		// department delivery number
		String custNrStr = stop.getCustomer().getLegacyCustomerNumber();
		String custNrStr2 = this.getCustomerNumber(stop.getCustomer().getNumber());
		// 1st column
		sbuf += this.formatString("", LEFT_MARGIN);
		sbuf += this.formatString(custNrStr2, COL1);
		sbuf += this.formatString("", COL2);
		sbuf += this.formatString(custNrStr, COL3);
		sbuf += this.formatString("", COL4);
		sbuf += this.formatString(custNrStr2, COL5);
		sbuf += this.formatString("", 9);
		sbuf += this.formatString(custNrStr, 24);
		sbuf += CRLF;
		// 2nd line print customer name and
		// department delivery name
		sbuf += this.formatString("", LEFT_MARGIN);
		sbuf += this.formatString("", COL1);
		sbuf += this.formatString("", COL2);
		sbuf += this.formatString(stop.getCustomer().getName(), COL3);
		sbuf += this.formatString("", COL4);
		sbuf += this.formatString("", COL5);
		sbuf += this.formatString("", 9);
		sbuf += this.formatString(stop.getCustomer().getName(), 24);

		sbuf += CRLF;
		// 3rd print delivery point name and
		// department deliver point name
		String delivPointDesc = "";
		// A delivery point whose description is exactly "-" prints an empty name.
		if (dp != null && !dp.getDescription().equalsIgnoreCase("-")) {
			delivPointDesc = dp.getDescription();
		}
		sbuf += this.formatString("", LEFT_MARGIN);
		sbuf += this.formatString("", COL1);
		sbuf += this.formatString("", COL2);
		sbuf += this.formatString(delivPointDesc, COL3);
		sbuf += this.formatString("", COL4);
		sbuf += this.formatString("", COL5);
		sbuf += this.formatString("", 9);
		sbuf += this.formatString(delivPointDesc, 24);

		sbuf += CRLF;
		// 4th print receiving day code and
		hlpStr = "";
		if ((returnRoute != null) && returnRoute.getDrivingDay().getCode(plantLanguage) != null) {
			hlpStr = returnRoute.getDrivingDay().getCode(plantLanguage).getDescription();
		}

		sbuf += this.formatString("", LEFT_MARGIN);
		sbuf += this.formatString(hlpStr, COL1);
		sbuf += this.formatString("", COL2);
		sbuf += this.formatString(address.getStreet(), COL3);
		sbuf += this.formatString("", COL4);
		sbuf += this.formatString(hlpStr, COL5);
		sbuf += this.formatString("", 9);
		sbuf += this.formatString(address.getStreet(), 24);

		sbuf += CRLF;
		// 5th print delivery point address and
		// department delivery address
		sbuf += this.formatString("", LEFT_MARGIN);
		sbuf += this.formatString("", COL1);
		sbuf += this.formatString("", COL2);
		sbuf += this.formatString(((address.getZipCode() != null ? address.getZipCode().trim() : "") + " " + (address.getCity().trim())), COL3);
		sbuf += this.formatString("", COL4);
		sbuf += this.formatString("", COL5);
		sbuf += this.formatString("", 9);
		sbuf += this.formatString(((address.getZipCode() != null ? address.getZipCode().trim() : "") + " " + (address.getCity().trim())), 24);

		sbuf += CRLF;
		sbuf += CRLF;

		// 7 driver number for the returning route
		hlpStr = "";
		if (returnRoute != null) {
			hlpStr = this.nf0.format(returnRoute.getRouteNumber());
		}
		// Route 5 with driver 1234 gives "5 / 1234", exactly COL1 wide. Without either, " / " is
		// trimmed by formatString and prints as "/".
		hlpStr += " / ";
		if (returnDriverNr != -1) {
			hlpStr += this.nf0.format(returnDriverNr);
		}

		sbuf += this.formatString("", LEFT_MARGIN);
		sbuf += this.formatString(hlpStr, COL1);
		sbuf += this.formatString("", COL2);
		// The date is right-aligned in 27 characters and followed by two blanks, plus two more on
		// the next line, so this block is 31 wide like COL3 + COL4 and the right copy stays
		// aligned.
		sbuf += this.formatStringRightAlign(dateStr, COL3 - COL2) + this.formatString("", COL4);
		sbuf += this.formatString("", COL4);
		sbuf += this.formatString(hlpStr, COL5);
		sbuf += this.formatString("", 9);
		sbuf += this.formatStringRightAlign(dateStr, COL7);

		sbuf += CRLF;
		// 8 return date to driver
		sbuf += CRLF;
		// 9 delivery route (route returning)
		sbuf += CRLF;
		hlpStr = "";
		// Delivery route number; the driver number is appended only when the route has a driver.
		hlpStr += this.nf0.format(stop.getRouteControl().getRoute().getRouteNumber());
		hlpStr += " / ";
		if (stop.getRouteControl().getRoute().getDriver() != null) {
			hlpStr += this.nf0.format(stop.getRouteControl().getRoute().getDriver().getEmployeeNumber());
		}
		sbuf += this.formatString("", LEFT_MARGIN);
		sbuf += this.formatString(hlpStr, COL1);
		sbuf += this.formatString("", COL2);
		sbuf += this.formatString("", COL3);
		sbuf += this.formatString("", COL4);
		sbuf += this.formatString((dp != null ? dp.getCode() : ""), COL5);
		sbuf += this.formatString("", 10);
		sbuf += this.formatString("", COL7);

		sbuf += CRLF;
		// 10 first second and third line of info
		sbuf += CRLF;
		sbuf += CRLF;
		sbuf += CRLF;
		sbuf += CRLF;
		sbuf += CRLF;

		return sbuf;

	}

	/**
	 * Splits the text on LF and drops blank pieces. The loop runs while an LF remains, so empty
	 * pieces between consecutive line breaks are skipped.
	 * fmtLine then removes any remaining CR and trims each piece.
	 */
	private ArrayList formatInstructions(String input) {
		// Null or empty input yields null, and printOneStop then prints no instruction rows.
		if ((input == null) || (input.equals(""))) {
			return null;
		}
		String remStr = input;
		String line = "";
		String ch = LF;
		ArrayList lines = new ArrayList();
		for (int idx = remStr.indexOf(ch); idx >= 0; idx = remStr.indexOf(ch)) {
			line = remStr.substring(0, idx);
			remStr = remStr.substring(idx + 1);
			if (!((line == null) || (line.trim().equals("")))) {
				lines.add(fmtLine(line));
			}
		}

		// Keeps the text after the last LF, or the whole input when it has no LF.
		if ((remStr != null) && (!remStr.trim().equals(""))) {
			lines.add(fmtLine(remStr));
		}

		return lines;
	}

	/**
	 * Strips line-break characters and trims, e.g. "  Ring bell\r" becomes "Ring bell"; blank
	 * input gives null.
	 */
	private String fmtLine(String input) {
		if ((input == null) || (input.trim().equals(""))) {
			return null;
		}
		String message = input.replaceAll(LF, "");

		message = message.replaceAll(CR, "");
		message = message.replaceAll(CRLF, "");
		if (message != null && message.trim().equals("")) {
			return null;
		}
		return message.trim();
	}

	/**
	 * Lays out one stop: header, weighing category rows, product rows, instruction rows, then
	 * departments not yet used, padding the last page to 28 rows before the footer. Departments go
	 * on every other row starting with the first. The alternation carries over from categories to
	 * products, but restarts for instructions.
	 */
	private String printOneStop(Stop stop, Date date, Language plantLanguage, ArrayList weights) throws ServerArchipelException {
		String sbuf = "";

		if (weights == null) {
			return "";
		}
		String header = this.getHeader(stop, date, plantLanguage);
		String footer = CRLF + FORMFEED;
		String instructions = null;
		if (stop.getRouteStop() != null && stop.getRouteStop().getRoutListInstructions() != null) {
			instructions = stop.getRouteStop().getRoutListInstructions();
		}
		int idxDepartments = 0;
		int linesPrintedPerPage = 0;
		ArrayList departments = new ArrayList<>();
		// A missing product list is treated as empty so the size checks below are safe.
		ArrayList plpcList = this.pdProductListPerCustomer.getAllProductsForASCIIOrderForm(stop.getCustomer().getID(), plantLanguage.getID());

		if (plpcList == null) {
			plpcList = new ArrayList();
		}
		// Departments are loaded only for stops with a delivery point; otherwise the department
		// column stays blank.
		if (stop.getDeliveryPoint() != null) {
			// load the departments of the delivery point
			departments = this.pdDepartment.getAllDepartmentsForASCIIOrderForm(stop.getCustomer().getID(), stop.getDeliveryPoint().getID());
		}
		boolean footerPrinted = false;

		WeighingCategory wc = null;
		Product pr = null;
		Department dep = null;

		sbuf += header;
		int indLines = 0;
		ArrayList linesInstr = null;
		if (instructions != null) {
			linesInstr = this.formatInstructions(instructions);
		}
		// check if between weights and plpcList should be added a dummy one to
		// create blank line
		if (instructions != null || (plpcList != null && plpcList.size() > 0)) {
			WeighingCategory dummyWc = new WeighingCategory();
			dummyWc.setCode(" ");
			weights.add(dummyWc);
		}

		// then check between PLProductsPerCustomer dummy or
		// RouteListInstruction if needed and after that print
		if (instructions != null && plpcList.size() > 0) {
			Product dummyPr = new Product();
			dummyPr.setCode(" ");
			plpcList.add(dummyPr);
		}

		boolean shouldPrintDep = true;
		StringBuffer sb = new StringBuffer(sbuf);
		// print then one by one printed all the rest
		for (int k = 0; k < weights.size(); k++) {
			wc = (WeighingCategory) weights.get(k);
			wc.isActive();

			if (shouldPrintDep) {
				dep = this.getDepartment(departments, idxDepartments);
				idxDepartments++;
			} else {
				dep = null;
			}
			// With categories W1, W2, W3 the rows get department 0, none, department 1.
			shouldPrintDep = !shouldPrintDep;

			sb.append(this.getLine(dep, wc, plantLanguage));
			footerPrinted = false;

			// After the 28th row the page ends. A new header follows when instructions exist or
			// any category, product or department remains.
			if (++linesPrintedPerPage == LINES_PER_PAGE) {

				sb.append(footer);
				footerPrinted = true;

				// check if there is more to be printed
				if (instructions != null || this.thereIsMoreInfoToPrint(weights, k + 1, plpcList, indLines, departments, idxDepartments)) {
					sb.append(header);
					footerPrinted = false;

				}
				linesPrintedPerPage = 0;

			}
		}
		sbuf = sb.toString();

		for (int k = 0; k < plpcList.size(); k++) {
			pr = (Product) plpcList.get(k);
			if (shouldPrintDep) {
				dep = this.getDepartment(departments, idxDepartments);
				idxDepartments++;
			} else {
				dep = null;
			}
			shouldPrintDep = !shouldPrintDep;

			sbuf += this.getLine(dep, pr, plantLanguage);
			footerPrinted = false;

			if (++linesPrintedPerPage == LINES_PER_PAGE) {

				sbuf += footer;
				footerPrinted = true;

				// check if there is more to be printed
				if (instructions != null || this.thereIsMoreInfoToPrint(null, 0, plpcList, k + 1, departments, idxDepartments)) {
					sbuf += header;
					footerPrinted = false;

				}
				linesPrintedPerPage = 0;

			}
		}

		if (instructions != null && linesInstr != null && linesInstr.size() > 0) {
			String line = "";
			boolean b = true;
			for (int k = 0; k < linesInstr.size(); k++) {
				line = (String) linesInstr.get(k);
				// Uses a local toggle, so the first instruction row always takes the next
				// department regardless of where products stopped.
				if (b) {
					dep = this.getDepartment(departments, idxDepartments);
					idxDepartments++;
					b = false;
				} else {
					dep = null;
					b = true;
				}

				sbuf += this.getLine(dep, line, plantLanguage);
				footerPrinted = false;

				if (++linesPrintedPerPage == LINES_PER_PAGE) {

					sbuf += footer;
					footerPrinted = true;

					// check if there is more to be printed
					if (this.thereIsMoreInfoToPrint(null, 0, linesInstr, k + 1, departments, idxDepartments)) {
						sbuf += header;
						footerPrinted = false;

					}
					linesPrintedPerPage = 0;

				}
			}
		}

		if (departments != null && departments.size() > idxDepartments) {
			// Each department-only row counts as 2 lines, so it reaches 28 only from an even
			// count. From an odd count it reaches 29, which also ends the page.
			for (int k = idxDepartments; k < departments.size(); k++) {
				dep = this.getDepartment(departments, k);
				idxDepartments++;
				sbuf += this.getLine(dep, null, null);
				footerPrinted = false;
				linesPrintedPerPage += 2;

				if (linesPrintedPerPage >= LINES_PER_PAGE) {

					sbuf += footer;
					footerPrinted = true;

					// check if there is more to be printed
					if (this.thereIsMoreInfoToPrint(null, 0, null, 0, departments, idxDepartments)) {
						sbuf += header;
						footerPrinted = false;

					}
					linesPrintedPerPage = 0;

				}
			}
		}

		// Skipped when a page just ended with nothing more to print. Otherwise the page is padded
		// to full length, e.g. 10 rows printed add 18 blank lines.
		if (!footerPrinted) {
			sbuf += this.printExtraEmptyLines(linesPrintedPerPage);
			sbuf += footer;
		}
		return sbuf;
	}

	/**
	 * True when any non-null list has an element at or after its index; list size 5 with index 5
	 * counts as exhausted.
	 */
	private boolean thereIsMoreInfoToPrint(ArrayList list1, int idx1, ArrayList list2, int idx2, ArrayList list3, int idx3) {
		boolean b = false;
		if (list1 != null) {
			b = b || (list1.size() > idx1);
		}
		if (list2 != null) {
			b = b || (list2.size() > idx2);
		}
		if (list3 != null) {
			b = b || (list3.size() > idx3);
		}
		return b;
	}

	/**
	 * Returns null for any index outside the list, so rows after the departments run out get a
	 * blank department column.
	 */
	private Department getDepartment(ArrayList departments, int index) {
		if ((index < 0) || (departments == null) || (departments.size() == 0) || (departments.size() <= index)) {
			return null;
		}
		return (Department) departments.get(index);
	}

	/**
	 * Adds 28 - n blank lines for n rows printed, and none when n is 28 or more.
	 */
	private String printExtraEmptyLines(int totalLinesPrintedPerPage) {
		StringBuilder returnValue = new StringBuilder("");
		for (int k = totalLinesPrintedPerPage + 1; k <= LINES_PER_PAGE; k++) {
			returnValue.append(CRLF);
		}
		return returnValue.toString();

	}

	private String getCustomerNumber(long customerNr) {
		String cust = "";
		cust = this.nfCust0.format(customerNr);
		return cust;
	}

	/**
	 * Cuts to strLen, trims, then pads on the right with blanks via ABSUtil.rightPad. ("  AB", 5)
	 * becomes "AB" plus three blanks; width 0 gives "" without touching str.
	 */
	private String formatString(String str, int strLen) {

		if (strLen == 0) {
			return "";
		}
		String hlp = str;
		if (hlp == null) {
			hlp = "";
		}
		if (hlp.length() > strLen) {
			hlp = hlp.substring(0, strLen);
		}
		hlp = ABSUtil.rightPad(hlp.trim(), strLen, BLANK.charAt(0));

		return hlp;
	}

	/**
	 * Same cut and trim, padded on the left, so a 10-character date in 27 columns is preceded by
	 * 17 blanks.
	 */
	private String formatStringRightAlign(String str, int strLen) {

		String hlp = str;
		if (hlp == null) {
			hlp = "";
		}
		if (hlp.length() > strLen) {
			hlp = hlp.substring(0, strLen);
		}
		hlp = ABSUtil.LeftPad(hlp.trim(), strLen, BLANK.charAt(0));

		return hlp;
	}

}

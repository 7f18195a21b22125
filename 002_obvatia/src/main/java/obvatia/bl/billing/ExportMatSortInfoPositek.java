/*
 * Exports material-handling sort data for a list of routes. It fetches the packing-note lines for
 * those routes and writes them to CAM*.TXT files in the folder named by a plant setting, one new
 * file each time the delivery date changes from one line to the next. Each change of stop writes a
 * type 1 stop record, and every line writes a type 2 detail record, both as quoted comma-separated
 * fields in the charset named by a setting. Progress rows go both to the listener and to a
 * timestamped process log, and each route control is stamped with an export date. The constructor
 * reads the settings from the session current at creation, and the export method calls the three
 * data-access fields, so they must be populated before it runs.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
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
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Export shipping data to be sorted in material handling
 * used by Positek
 */

@Service
@Scope(value = "prototype")

public class ExportMatSortInfoPositek implements MethodObject {

	/**
	 * Ends each export record; a stop record carries one inside the line, and the write adds
	 * another after the detail record.
	 */
	private static final String CRLF = "\r\n";

	private static final String CR = "\r";

	private static final String LF = "\n";

	private static final String SPACE = " ";

	private static final String DASH = "-";

	/**
	 * Filler for the 60-character dashed rules in the log and progress output.
	 */
	private static final char DASH_CH = '-';

	private static final String SEPARATOR = ",";
	
	/**
	 * Upper clamp for the trip number field; larger route numbers are written as 32768.
	 */
	private static final int MAX_RANGE = 32768;
	
	/**
	 * Width for the free-text and identifier fields of export records; longer values are cut to
	 * their first 50 characters.
	 */
	private static final int MAX_RANGE_50 = 50;

	private ABSResourceBundle res;
	
	/**
	 * Captured once at construction, so this instance keeps that session; prototype scope gives
	 * each bean lookup its own instance.
	 */
	private Session session = AppServer.getCurrentSession();
	
	/**
	 * Stays null if reading the setting fails, which makes the export stop before touching any
	 * file.
	 */
	private String expDirectoryMatSort;

	/**
	 * Encoding of every export file writer, resolved in the constructor from the EXPORTCHARSET
	 * setting.
	 */
	private Charset asciiCharset;
	
	private String charsetName = "";
	
	/**
	 * nf0 prints whole numbers without grouping and feeds the fixed-width log and progress
	 * columns; nf1 keeps exactly two decimals.
	 */
	private NumberFormat nf0, nf1;
	
	private SimpleDateFormat dateFormat;
	
	/**
	 * Used to stamp each route control once as exported.
	 */
	private IPDRouteControl pdRouteControl;
	
	/**
	 * Supplies the lines to export and the per-stop delivered amount.
	 */
	private IPDPackingNoteLine pdPackingNoteLine;
	
	/**
	 * The line's route is passed to its load method before each stop record is built.
	 */
	private IPDRoute pdRoute;

	public ExportMatSortInfoPositek() throws ServerArchipelException {
		// Loaded first because the charset fallback below already needs it for its log message.
		this.res = ABSResourceBundle.getBundle("ExportMatSortInfoPositek_Res",
				ABSUtil.getLocale(this.session.getCurrentLanguage().getCode()));

		// retrieve directory where export will be done
		try {
			// Failure is only logged, leaving the directory null; the export then reports that no
			// directory is declared.
			this.expDirectoryMatSort = AppServer.getInstance().getStringSettingValue(this.session.getCurrentBusinessUnit().getPlant(),
					"EXPDIRMATSORT");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					"Error getting EXPORTMATSORTINFO System setting");
		}

		// retrieve charset where export will be based on
		int chset = 0;
		// Any failure falls back to 0, which is still mapped to a charset name below.
		try {
			chset = AppServer.getInstance().getIntSettingValue(this.session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, this.res.getString("msgErrSystemSetting") + " " + "EXPORTCHARSET");
			chset = 0;
		}
		this.charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		// Charset.forName throws for an unknown or unsupported name, so construction fails if the
		// mapped name is not available.
		this.asciiCharset = Charset.forName(this.charsetName);
		
		nf0 = NumberFormat.getInstance();
		nf0.setMinimumFractionDigits(0);
		nf0.setMaximumFractionDigits(0);
		nf0.setParseIntegerOnly(true);
		nf0.setGroupingUsed(false);
		
		nf1 = NumberFormat.getInstance();
		nf1.setMinimumFractionDigits(2);
		nf1.setMaximumFractionDigits(2);
		nf1.setParseIntegerOnly(true);
		nf1.setGroupingUsed(false);
		
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	}

	/**
	 * Returns without writing any file when the directory is blank, missing or not a folder; with
	 * null routes or no lines, only the log header is written. The finally block ends the progress
	 * listener and closes the log on every path. An IOException, for example from creating an
	 * export file, is handled here and rolls back the transaction, while other exceptions
	 * propagate after the finally block.
	 */
	public void exportMatSortInfoPositek(ProxyCallbackProgressListener proxyPL,
			ArrayList routes) throws ServerArchipelException {

		FileWriter logProcessing = null;
		try {
			File logF = createLogFile("titleExportMatSortInfoPositek");
			// Opened in append mode when a log of that name already exists; the name carries a
			// timestamp down to the second.
			logProcessing = new FileEncodingWriter(logF, logF.exists());
			
			// if no directory where to export is declared -> abort action   
			if (this.expDirectoryMatSort == null || (this.expDirectoryMatSort.trim()).equals("")) {
				// The outer finally still runs after this return, so the progress listener is
				// ended here as well.
				showMessage(logProcessing, this.res.getString("msgNoDirectory"));
				closeLog(logProcessing);
				return;
			} 
			// if directory valid -> check if exists
			File dir = new File(this.expDirectoryMatSort);
			// A path that exists but is a plain file is also rejected; unlike the blank case, this
			// message also goes to the progress listener.
			if (!dir.exists() || !dir.isDirectory()) {
				proxyPL.setMessage(this.res.getString("logDirInvalid"));
				showMessage(logProcessing, this.res.getString("logDirInvalid"));
				closeLog(logProcessing);
				return;
			}
			
			FileOutputStream fos = null;
			OutputStreamWriter osw = null;
			File file = null;
			String line = null;
			String msg = null;

			// okay, we want to continue
			if (routes != null) {
				proxyPL.setMessage(this.res.getString("logExportMatSortInfoPositek"));
				showMessage(logProcessing, this.res
						.getString("logExportMatSortInfoPositek"));
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				String hlp = sdf.format(Calendar.getInstance().getTime());
				showMessage(logProcessing, this.res.getString("logExpDate") + hlp);
				proxyPL.setMessage(this.res.getString("logExpDate") + hlp);
				showMessage(logProcessing, this.res.getString("logExpSystemUser")
						+ this.session.getSysUserProfile().getName());
				proxyPL.setMessage(this.res.getString("logExpSystemUser")
						+ this.session.getSysUserProfile().getName());
				// The loop only compares each line with the one before it, so a date, route or
				// stop that reappears after a different one starts a new file, header or stop
				// record again.
				ArrayList matSortInfoPositek = this.pdPackingNoteLine.getLinesForExportMatSortInfoPositek(routes);
				if (matSortInfoPositek != null && matSortInfoPositek.size() > 0) {
					PackingNoteLine pcl = null;
					proxyPL.setNoOfUnitsBar(matSortInfoPositek.size());
					Iterator iterator = matSortInfoPositek.iterator();
					// The -1 starting values make the first line's stop, route and route control
					// count as new.
					long prevStopID = -1;
					long stopID = -1;
					long routeID = -1;
					long prevRouteID = -1;
					long routeControlID = -1;
					long prevRouteControlID = -1;
					Date deliveryDate = null;
					Date prevDeliveryDate = null;
					try {
						while (iterator.hasNext()) {
							pcl = (PackingNoteLine)iterator.next();
							line = "";
							msg = "";
							// Every line must reach stop, route control and route through its
							// packing note.
							stopID = pcl.getPackingNote().getStop().getID();
							routeID = pcl.getPackingNote().getRouteControl().getRoute().getID();
							deliveryDate = pcl.getPackingNote().getRouteControl().getDrivingDate();
							routeControlID = pcl.getPackingNote().getRouteControl().getID();
							
							// a new export file is started whenever the delivery date changes
							if (ABSUtil.compareSQLDates(deliveryDate, prevDeliveryDate) != 0)  {
								// Each record is flushed right after writing, so closing the byte
								// stream before its writer loses nothing.
								if (fos != null) fos.close();
								if (osw != null) osw.close();
								file = createExportFile(logProcessing, dir, deliveryDate);
								writeHeader(logProcessing, proxyPL, deliveryDate, file.getName());
								fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
								osw = new OutputStreamWriter(fos, this.asciiCharset);
							}
							
							// route header whenever the route changes
							if (routeID != prevRouteID) writeHeaderRoute(logProcessing, proxyPL, pcl.getPackingNote().getRouteControl().getRoute().getRouteNumber(), pcl.getPackingNote().getRouteControl().getRoute().getDescription());
							
							// Only the first line of each stop produces the type 1 record, placed
							// before that line's detail record.
							if (prevStopID != stopID) {
								this.pdRoute.load(pcl.getPackingNote().getRouteControl().getRoute());
								// The amount for the whole stop is fetched by stop ID and kept on
								// this line, then written as Number of Deliveries clamped to
								// 1..32768.
								pcl.setDeliveredAmount(this.pdPackingNoteLine.getDeliveredAmountForExportMatSortInfoPositek(stopID));

								line = line + formatString("1", 1, false, ' ', true) + SEPARATOR; //Trip Type
								line = line + formatString("0", 1, false, ' ', true) + SEPARATOR; //Trip
								// A day-of-week value outside 1..7 is clamped, so 0 is written as
								// "1".
								line = line + formatNumber(ABSUtil.getABSDayOfWeek(pcl.getPackingNote().getRouteControl().getDrivingDate()),1,7) + SEPARATOR;//Week Day,1,7
								line = line + formatNumber(pcl.getPackingNote().getRouteControl().getRoute().getRouteNumber(),1,MAX_RANGE) + SEPARATOR;//Trip Number,1,32768
								line = line + formatString(String.valueOf(pcl.getPackingNote().getStop().getCustomer().getNumber()).toString(), MAX_RANGE_50, false, ' ', true) + SEPARATOR;//Customer Code
								line = line + formatString(String.valueOf(pcl.getPackingNote().getStop().getStopNumber()).toString(), MAX_RANGE_50, false, ' ', true) + SEPARATOR;//Planned Stops
								line = line + formatString("0", 1, false, ' ', true) + SEPARATOR;//Arrival Time
								line = line + formatString("0", 1, false, ' ', true) + SEPARATOR;//Leaving Time
								line = line + formatString("0", 1, false, ' ', true) + SEPARATOR;//Weight
								line = line + formatString(String.valueOf(pcl.getPackingNote().getStop().getID()).toString(), MAX_RANGE_50, false, ' ', true) + SEPARATOR;//Stop Code
								line = line + formatNumber(pcl.getDeliveredAmount(),1,32768) + SEPARATOR;//Number of Deliveries,1,32768
								// MMddyy always gives six characters, so the width of 6 never cuts
								// the date.
								SimpleDateFormat sdf1 = new SimpleDateFormat("MMddyy");
								line = line + formatString(sdf1.format(pcl.getPackingNote().getRouteControl().getDrivingDate()), 6, false, ' ', true) + SEPARATOR;//Service Date,MMddyy
								// A line without an invoice header writes "0" as its order id.
								line = line + formatString((pcl.getInvoiceHeader() != null ? String.valueOf(pcl.getInvoiceHeader().getInvoiceNumber()).toString() : "0"), MAX_RANGE_50, false, ' ', true) + SEPARATOR;//Order Id
								line = line + formatString(pcl.getPackingNote().getStop().getCustomer().getName(), MAX_RANGE_50, false, ' ', true) + SEPARATOR;//Customer Name
								line = line + formatString(" ", 1, false, ' ', true) + SEPARATOR;//Town
								line = line + formatString(pcl.getPackingNote().getRouteControl().getRoute().getPlant().getCode(), 5, false, ' ', true) + SEPARATOR;//Sucursal Interface
								// A missing original driving date gives 0, which the 0..7 range
								// keeps.
								line = line + formatNumber((pcl.getPackingNote().getRouteControl().getOriginalDrivingDate() != null ? ABSUtil.getABSDayOfWeek(pcl.getPackingNote().getRouteControl().getOriginalDrivingDate()) : 0),0,7) + SEPARATOR;//Original Week Day,0,7
								// getFrequency returns at most two digits, for example 99 for a
								// scheme it does not map.
								line = line + formatString(String.valueOf(getFrequency(pcl.getPackingNote().getRouteControl().getRoute().getDeliveryScheme())).toString(), 2, false, ' ', true) + SEPARATOR;//Frequency,0,99
								// The stop record ends here with CRLF, so the detail record
								// appended next starts a new row in the same write.
								line = line + formatString("0", 1, false, ' ', true) + CRLF;//Return Condition



							}
							
							// details
							line = line +  formatString("2", 1, false, ' ', true) + SEPARATOR;//Detail Type

							// Every line yields one detail record, keyed by the same stop ID as
							// its stop record.
							line = line + formatString(String.valueOf(pcl.getPackingNote().getStop().getID()).toString(), MAX_RANGE_50, false, ' ', true) + SEPARATOR;//Stop Code
							// If the product has no description in the session language, "0" is
							// written instead.
							line = line + formatString((pcl.getProduct().getDescription(this.session.getCurrentLanguage()) != null ? pcl.getProduct().getDescription(this.session.getCurrentLanguage()).getDescription() : "0"), MAX_RANGE_50, false, ' ', true) + SEPARATOR;//Article Description
							line = line + formatString(pcl.getProduct().getCode(), MAX_RANGE_50, false, ' ', true) + SEPARATOR;//Article Code
							line = line + formatString(" ", 1, false, ' ', true) + SEPARATOR;//Client Article code
							line = line + formatString("0", 1, false, ' ', true) + SEPARATOR;//Ticket Weight
							line = line + formatString("0.0", 1, false, ' ', true) + SEPARATOR;//Packages
							line = line + formatString("0.0", 1, false, ' ', true) + SEPARATOR;//Units
							line = line + formatString("N", 1, false, ' ', true) + SEPARATOR;//Exhibit
							line = line + formatString((pcl.getFinishingMethod().getDescription(this.session.getCurrentLanguage()) != null ? pcl.getFinishingMethod().getDescription(this.session.getCurrentLanguage()).getDescription() : "0"), MAX_RANGE_50, false, ' ', true) + SEPARATOR;//Finished Articles
							line = line + formatString("0", 1, false, ' ', true);//Special
							
							// The columns line up with the captions from writeHeaderRoute: numbers
							// are right-aligned, while product code and activity are left-aligned
							// and cut to six characters.
							proxyPL.setMessage(formatString(nf0.format(pcl.getPackingNote().getStop().getStopNumber()
								), 4 , true, ' ', false)
								+ formatString("", 3, true, ' ', false)
								+ formatString(nf0.format(pcl.getPackingNote().getStop().getCustomer().getNumber()
								), 6 , true, ' ', false)
								+ formatString("", 11, true, ' ', false)
								+ formatString(pcl.getProduct().getCode(), 6, false, ' ', false)
								+ formatString("", 10, true, ' ', false)
								+ formatString(pcl.getProduct().getProductGroup().getActivity().getCode(), 6, false, ' ', false)
								+ formatString("", 5, true, ' ', false)
								+ formatString(nf0.format(pcl.getToBeDeliveredAmount()), 4
										, true, ' ', false));

								// The same row goes to the log, except that the quantity column is
								// left-aligned here.
								showMessage(logProcessing, 
										formatString(nf0.format(pcl.getPackingNote().getStop().getStopNumber()
												), 4 , true, ' ', false)
												+ formatString("", 3, true, ' ', false)
												+ formatString(nf0.format(pcl.getPackingNote().getStop().getCustomer().getNumber()
												), 6 , true, ' ', false)
												+ formatString("", 11, true, ' ', false)
												+ formatString(pcl.getProduct().getCode(), 6, false, ' ', false)
												+ formatString("", 10, true, ' ', false)
												+ formatString(pcl.getProduct().getProductGroup().getActivity().getCode(), 6, false, ' ', false)
												+ formatString("", 5, true, ' ', false)
												+ formatString(nf0.format(pcl.getToBeDeliveredAmount()), 4
														, false, ' ', false));									
								

							// write into file
							osw.write(line + CRLF);
							// Flushed after every line, so records already written stay in the
							// file if a later line throws.
							osw.flush();
							// route control is marked as exported
							if (routeControlID != prevRouteControlID) {
								try {
									// Stamped once for each run of lines with the same route
									// control; a failure is handled and logged, and the loop goes
									// on with the next line.
									this.pdRouteControl.updateExportDate(routeControlID);
								} catch (Exception ex) {
									ExceptionHandlerServer.handle(ex);
									showMessage(logProcessing, ex.getMessage());
								}
							}

							prevRouteControlID = routeControlID;
							prevStopID = stopID;
							prevDeliveryDate = deliveryDate;
							prevRouteID = routeID;
							proxyPL.incrementBar();
						}
					} finally {
						// The two closes are guarded separately, so a failure closing one still
						// lets the other close.
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException ioe) {
								ExceptionHandlerServer.handleWithLogOnly(ioe, ioe.getMessage());
							}
						}
						if (osw != null) {
							try {
								osw.close();
							} catch (IOException ioe) {
								ExceptionHandlerServer.handleWithLogOnly(ioe, ioe.getMessage());
							}
						}
					}
				}
			}
		} catch (IOException ex) {
			// Covers failures to write the log, create an export file or write a record; the
			// method then returns normally.
			ExceptionHandlerServer.handle(ex);
			Transaction.rollback();
		} finally {
			try {

				// Reached on every path, including both early returns, so the listener is always
				// told the process ended.
				proxyPL.endProcess(this.session);
				if (logProcessing != null) logProcessing.close();
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
	}
	
	/**
	 * Runs once for each new export file and writes a blank 60-wide row, the file name, the
	 * delivery date as yyyy-MM-dd, a dashed rule and an empty line to both outputs.
	 */
	private void writeHeader(FileWriter logProcessing, ProxyCallbackProgressListener proxyPL, 
			Date drivingDate, String fileName) {
		proxyPL.setMessage(formatString("", 60, false, ' ' , false));
		showMessage(logProcessing, formatString("", 60, false, ' ' , false));
		showMessage(logProcessing, this.res.getString("logExpFileName") + " " + fileName);
		proxyPL.setMessage(this.res.getString("logExpFileName") + " " + fileName);
		showMessage(logProcessing, this.res.getString("logDeliveryDate") + " " + formatString(this.dateFormat.format(drivingDate), 35, false, ' ', false));
		proxyPL.setMessage(this.res.getString("logDeliveryDate") + " " + formatString(this.dateFormat.format(drivingDate), 35, false, ' ', false));
		proxyPL.setMessage(formatString(DASH, 60, false,  DASH_CH, false));
		showMessage(logProcessing, formatString(DASH, 60, false,  DASH_CH, false));
		showMessage(logProcessing, "");
		proxyPL.setMessage("");
	}
	
	/**
	 * Runs on each route change; the caption widths (4, 10, 12, 8, 8 with spacer gaps) are meant
	 * to line up with the detail rows built in the export loop.
	 */
	private void writeHeaderRoute(FileWriter logProcessing, ProxyCallbackProgressListener proxyPL, 
			int routeNumber, String routeDesc) {
		proxyPL.setMessage(formatString("", 60, false, ' ' , false));
		showMessage(logProcessing, formatString("", 60, false, ' ' , false));
		showMessage(logProcessing, this.res.getString("logRoute") + " " + this.res.getString("logRouteDescription") + " " + routeNumber + " " + routeDesc);
		proxyPL.setMessage(this.res.getString("logRoute") + " " + this.res.getString("logRouteDescription") + " " + routeNumber + " " + routeDesc);
		proxyPL.setMessage(
				formatString(this.res.getString("logStop"), 4, false, ' ' , false)
				+ formatString("", 3, true, ' ', false)
				+ formatString(this.res.getString("logCustomer"), 10, false, ' ' , false)
				+ formatString("", 5, true, ' ', false)
				+ formatString(this.res.getString("logProductCode"), 12, false, ' ' , false)
				+ formatString("", 5, true, ' ', false)
				+ formatString(this.res.getString("logActivity"), 8, false, ' ' , false)
				+ formatString("", 5, true, ' ', false)
				+ formatString(this.res.getString("logQuantity"), 8, false, ' ' , false));
		showMessage(logProcessing, 
				formatString(this.res.getString("logStop"), 4, false, ' ' , false)
				+ formatString("", 3, true, ' ', false)
				+ formatString(this.res.getString("logCustomer"), 10, false, ' ' , false)
				+ formatString("", 5, true, ' ', false)
				+ formatString(this.res.getString("logProductCode"), 12, false, ' ' , false)
				+ formatString("", 5, true, ' ', false)
				+ formatString(this.res.getString("logActivity"), 8, false, ' ' , false)
				+ formatString("", 5, true, ' ', false)
				+ formatString(this.res.getString("logQuantity"), 8, false, ' ' , false));
		proxyPL.setMessage(formatString(DASH, 60, false,  DASH_CH, false));
		showMessage(logProcessing, formatString(DASH, 60, false,  DASH_CH, false));

	}
	


	/**
	 * Names are CAM + yyMMdd + a two-digit sequence + ".TXT". The sequence is one above the highest
	 * sequence among files in the folder whose first nine characters equal the prefix, so with CAM24031501.TXT and
	 * CAM24031502.TXT present the next one is CAM24031503.TXT; past 99 the sequence grows to three
	 * digits.
	 */
	private File createExportFile(FileWriter logProcessing, File dir, Date drivingDate) throws IOException {
		File file = null;
		// File.list returns null when the folder cannot be read, and the name then falls back to
		// sequence 01.
		String[] createdFileNames = dir.list();
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyMMdd");
		String hlp = sdf2.format(drivingDate); 
		String fileName = "CAM" + hlp;
		boolean fileAlreadyExists = false;
		int orderOfMultiplicity = 1;

		if (createdFileNames != null) {
			for (int i = 0; i < createdFileNames.length; i++ ) {
				String name = ABSUtil.getFirstNDigits(createdFileNames[i], 9);
				if (fileName.equals(name)) {
					fileAlreadyExists = true;
					// Taking the maximum means gaps are not reused: with sequences 01 and 05
					// present, the next one is 06.
					orderOfMultiplicity = Math.max(orderOfMultiplicity, getSequence(createdFileNames[i]) + 1);
				}
			}
			
		} 
		if (fileAlreadyExists) {
			// Pads single digits, so sequence 3 becomes "03".
			if (orderOfMultiplicity < 10) fileName = fileName + "0" + orderOfMultiplicity;
			else fileName = fileName + orderOfMultiplicity;
		} else {
			fileName = fileName + "01";
		}

		fileName = fileName + ".TXT";
 
		// Built from the configured path string, which names the same folder as dir.
		file = new File(this.expDirectoryMatSort, fileName);
		// Clears any file already at that name, so the new export starts empty.
		file.delete();

		try {
			// If createNewFile throws, the log is closed before rethrowing, and the caller's
			// IOException handler then rolls back.
			file.createNewFile();
			return file;
		} catch (IOException ioe) {
			showMessage(logProcessing, this.res.getString("msgDirectoryInvalid"));
			closeLog(logProcessing);
			throw ioe;
		}

	}

	/**
	 * Reads the characters after the nine-character prefix up to the first dot: CAM24031507.TXT
	 * gives 7, and CAM240315.TXT or a non-numeric part gives 0, which alone leads to sequence 01.
	 */
	private int getSequence(String name) {
		int end = name.indexOf('.', 9);
		try {
			return Integer.parseInt(end < 0 ? name.substring(9) : name.substring(9, end));
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/**
	 * Maps frequency and week offset to a code: frequency 1 gives 0; frequency 2 with offsets 0
	 * and 1 gives 2 and 1; frequency 4 with offsets 0 to 3 gives 6, 3, 4 and 5. Any other
	 * combination, for example frequency 2 with offset 3, gives 99.
	 */
	private int getFrequency(DeliveryScheme ds) {
		if (ds.getFrequency() == 1) return 0;
		if (ds.getFrequency() == 2) {
			if (ds.getOffsetWeek() == 0) return 2;
			else if (ds.getOffsetWeek() == 1) return 1;
		}
		if (ds.getFrequency() == 4) {
			if (ds.getOffsetWeek() == 0) return 6;
			else if (ds.getOffsetWeek() == 1) return 3;
			else if (ds.getOffsetWeek() == 2) return 4;
			else if (ds.getOffsetWeek() == 3) return 5;
		}	
		return 99;
	}	

	/**
	 * Creates the processes folder if needed, but not the file itself; the writer opened on it
	 * does that. The name is the given title, an underscore, a fourteen-digit timestamp and .log.
	 */
	protected File createLogFile(String fileName) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String logMask = sdf.format(cal.getTime());
		fileName = fileName + "_" + logMask + ".log";
		String folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes";
		HelperTools.makeFolder(folder);
		return new File(folder, fileName);
	}

	/**
	 * Close errors are only logged, so an early return can never fail because of the log.
	 */
	private void closeLog(FileWriter fw) {
		try {

			if (fw != null) {
				fw.close();
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, this.res.getString("expToPos"));
		}
	}
	
	/**
	 * With fill set, the value is cut to strLen and wrapped in double quotes without trimming or
	 * padding, so "Acme" at width 50 becomes "\"Acme\"". Without fill, it is cut, trimmed and
	 * padded to strLen with filler, through LeftPad when rightAlign is set and rightPad otherwise.
	 * Null is treated as empty.
	 */
	private String formatString(String str, int strLen, boolean rightAlign, char filler, boolean fill) {
		String hlp = str;
		if (hlp == null) hlp = "";
		if (hlp.length() > strLen) hlp = hlp.substring(0, strLen);
		if (!fill) {
			if (rightAlign) hlp = ABSUtil.LeftPad(hlp.trim(), strLen, filler);
			else hlp = ABSUtil.rightPad(hlp.trim(), strLen, filler);
		}
		if (fill) return '"' + hlp + '"';
		else return hlp;
	}
	
	/**
	 * Clamps to minRange..maxRange and quotes the result, so 40000 with 1..32768 gives
	 * "\"32768\"", and 0 with 1..7 gives "\"1\"".
	 */
	private String formatNumber(long number, int minRange, int maxRange) {
		String hlp = String.valueOf(number).toString();
		if (number > maxRange) hlp = String.valueOf(maxRange).toString();
		if (number < minRange) hlp = String.valueOf(minRange).toString();
		return '"' + hlp + '"';
	}


	/**
	 * Skipped when the writer is null; write errors are only logged, so a logging failure never
	 * stops the export.
	 */
	protected void showMessage(FileWriter fw, String message) {
		if (fw != null) {
			try {
				addToLog(fw, message);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, this.res.getString("Cannot_write_to"));
			}
		}
	}

	/**
	 * Each message becomes one CRLF-terminated log line.
	 */
	protected void addToLog(FileWriter fw, String message) throws IOException {
		fw.write(message + "\r\n");
	}



}

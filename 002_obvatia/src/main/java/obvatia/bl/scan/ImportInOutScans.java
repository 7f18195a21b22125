/*
 * Imports scan records from inscan.csv and outscan.csv files in a folder configured for the
 * current plant. Each file is renamed with a timestamp prefix and then read line by line. Every
 * row is checked and either passed to ScanProcedures or written to Inscan.err or Outscan.err. Each
 * run writes one log file, and addToLog copies every line to the caller's progress listener.
 * importInOutScans must run first, because it sets proxyPL and log, which every later write
 * depends on.
 */
package obvatia.bl.scan;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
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
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Spring's prototype scope creates a new instance for each bean lookup, so the session, log and
 * proxyPL fields hold the state of one run only.
 */
@Service
@Scope("prototype")
public class ImportInOutScans implements MethodObject {

	private static final String SP = " ";
	private ABSResourceBundle res;
	/**
	 * The session is captured once, when the object is built, and the field initializer runs
	 * before the constructor body that reads it.
	 */
	private Session session = AppServer.getCurrentSession();
	/**
	 * This stays null until importInOutScans creates it; addToLog catches any failure from writing
	 * to it.
	 */
	private MyLogFile log = null;
	/**
	 * These data-access objects are used only by the outscan checks for customer, product list,
	 * department and distribution point.
	 */
	private IPDCustomer pdCustomer;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDDistributionPoint pdDistributionPoint;
	private IPDDepartment pdDepartment;
	private Locale locale;
	private ProxyCallbackProgressListener proxyPL;

	/**
	 * Builds the message locale from the session's language code, lowercased, and the JVM default
	 * country, so a code "NL" on a JVM whose default country is "BE" gives nl_BE; the same locale
	 * formats dates in the error lines.
	 */
	public ImportInOutScans() throws ServerArchipelException {
		String languageCode = session.getCurrentLanguage().getCode();
		Locale defaultLocale = Locale.getDefault();
		String country = defaultLocale.getCountry();
		languageCode = languageCode.toLowerCase();
		locale = new Locale(languageCode, country);
		res = ABSResourceBundle.getBundle("ServerMessages_Res", locale);
	}

	public void importInOutScans(CallbackObject pl, boolean importInscans, boolean importOutscans) throws ServerArchipelException {

		// The proxy is created before the try so that the finally block can always call endProcess
		// on it.
		proxyPL = new ProxyCallbackProgressListener(pl);

		try {

			ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
			scanProcedures.initialize(null);

			proxyPL.startProcess();

			String folderImport = null;

			String settingName = "IMPDIRBUNDLEIMPORT";

			String path = ABSFolders.getInstance().getLogFolder() + File.separator + "processes";

			// The log file goes into a "processes" subfolder of the log folder, named with the
			// current timestamp. It must be assigned before init(), because init writes its header
			// lines through addToLog, which uses this field.
			log = new MyLogFile(path, "ImportInOutscans_" + ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())), importInscans,
					importOutscans);
			log.init();

			try {
				// If the setting cannot be read, the error is reported and the method returns; the
				// finally block still closes the log and ends the process.
				folderImport = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), settingName);
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex, res.getString("ImportInOutscans"), res.getString("msgError_getting_system") + " " + settingName, true,
						true);
				return;
			}

			// An empty setting means no import folder is configured, so nothing is imported.
			if (folderImport.equals("")) {
				addToLog(res.getString(" proxyPL_Message6") + " " + settingName + " " + res.getString("msgNotDefined2"));
				return;
			}

			try {
				// A trailing separator is needed because later paths are built by simple
				// concatenation, folderImport + fileName.
				if (!folderImport.endsWith(File.separator)) {
					folderImport = folderImport + File.separator;
				}
				ABSUtil.checkFolderExists(folderImport);
			} catch (Exception e) {
				addToLog(res.getString("Folder") + " " + folderImport + " " + res.getString("msgdoesnotexist"));
				return;
			}

			java.io.File files = new java.io.File(folderImport);

			final boolean wantInscans = importInscans;
			final boolean wantOutscans = importOutscans;

			// Accepts only the names inscan.csv and outscan.csv, ignoring case, and each only when
			// that kind was requested. Because && binds tighter than ||, the condition reads as
			// (wantInscans and inscan) or (wantOutscans and outscan).
			File[] scanFiles = files.listFiles(new FilenameFilter() {
				public boolean accept(java.io.File dir, String name) {
					try {
						name = name.toLowerCase();
						if (wantInscans && name.equalsIgnoreCase("inscan.csv") || wantOutscans && name.equalsIgnoreCase("outscan.csv")) {
							return true;
						}
						return false;
					} catch (Exception e) {
						ExceptionHandlerServer.handleWithLogOnly(e, "");
						return false;
					}
				}
			});

			if (scanFiles.length == 0) {
				addToLog(res.getString("msgNoFiles") + ".");
				return;
			}

			// Both files can be present, and they are processed in the order listFiles returns
			// them. The name and the flag are checked again here to choose the importer.
			for (int i = 0; i < scanFiles.length; i++) {
				String name = scanFiles[i].getName();

				if (name.equalsIgnoreCase("outscan.csv") && importOutscans) {
					importOutscans(folderImport, name, scanProcedures);
				}

				if (name.equalsIgnoreCase("inscan.csv") && importInscans) {
					importInscans(folderImport, name, scanProcedures);
				}

			}

		} catch (Exception exc) {
			// This catches unchecked errors that escape the importers, such as a malformed number
			// or a missing comma in a row, so one bad file ends the whole run.
			addToLog(res.getString("Unexpected_exception_") + " " + exc.getMessage());
			ExceptionHandlerServer.handle(exc);
			return;
		} finally {
			try {
				// Closing the log has its own try so that a failure here still lets endProcess
				// run.
				log.close();
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgCannotCloseLog"));
			}
			proxyPL.endProcess(session);
		}
	}

	private void importOutscans(String folderImport, String fileName, ScanProcedures scanProcedures) {

		BufferedReader fis = null;
		BufferedWriter errFile = null;

		try {

			// The file is renamed before it is read, so a file that has started importing is not
			// picked up by name on the next run.
			File file = new File(folderImport + fileName);
			if (!file.canRead()) {
				addToLog(res.getString("msgCannotReadFile") + " " + file.getAbsolutePath());
				file = null;
				return;
			}

			Calendar cal = Calendar.getInstance();

			// The prefix is two-digit year, month, day, Calendar.HOUR and minute. Calendar.HOUR is
			// the 12-hour field (0 to 11), so 14:07 gives "02" and "07".
			fileName = (String.valueOf(cal.get(Calendar.YEAR))).substring(2) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH) + 1))
					+ ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DATE))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR)))
					+ ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE))) + fileName;

			File newFile = new File(folderImport + fileName);

			// If the rename fails, nothing from this file is imported.
			if (!file.renameTo(newFile)) {
				addToLog(res.getString("msgCannotRenameFile") + " " + file.getAbsolutePath() + " " + res.getString("To") + " " + newFile.getAbsolutePath());
				return;
			}

			addToLog(res.getString("msgImportOutscans"));
			addToLog("");

			// Column widths 5, 25, 13, 12, 6, 20 and 40 add up to 121, the width of the dashed
			// rule below. writeLineErrorOutscan uses the same widths.
			addToLog(ABSUtil.rightPad(res.getString("Row"), 5, ' ') + ABSUtil.rightPad(res.getString("ID_Code"), 25, ' ')
					+ ABSUtil.rightPad(res.getString("Customer"), 13, ' ') + ABSUtil.rightPad(res.getString("Department"), 12, ' ')
					+ ABSUtil.rightPad(res.getString("Cons"), 6, ' ') + ABSUtil.rightPad(res.getString("msgSPDateTime"), 20, ' ')
					+ ABSUtil.rightPad(res.getString("Message"), 40, ' '));

			// The second header line is indented 30 characters (5 + 25) so that "Number", "Number"
			// and "point" sit under the Customer, Department and Cons columns.
			addToLog(ABSUtil.rightPad("", 30, ' ') + ABSUtil.rightPad(res.getString("Number"), 13, ' ')
					+ ABSUtil.rightPad(res.getString("Number"), 12, ' ') + ABSUtil.rightPad(res.getString("point"), 6, ' '));

			addToLog(ABSUtil.rightPad("-", 121, '-'));

			// Date and time are the last two comma-separated fields. parse() reads the leading
			// text, and SimpleDateFormat is lenient by default, so checkTime validates the time
			// part separately.
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd,HHmmss");

			String line;

			int row = 0;
			int rowsImported = 0;

			fis = new BufferedReader(new InputStreamReader(new FileInputStream(folderImport + fileName), StandardCharsets.UTF_8));

			// Rejected rows go to Outscan.err in the import folder, after a header line that
			// carries the run's timestamp.
			errFile = new BufferedWriter(new FileEncodingWriter(folderImport + "Outscan.err", true));

			errFile.newLine();
			errFile.write(res.getString("msgImportOutscans") + " " + new Timestamp(System.currentTimeMillis()));
			errFile.newLine();
			errFile.write("");

			// Reading stops at end of file or at the first empty line, so any rows after a blank
			// line are neither read nor counted.
			for (line = fis.readLine(); line != null && !line.equals(""); line = fis.readLine()) {

				row++;

				// The untouched row is kept for the error file, because line is cut down field by
				// field below.
				String sline = line.substring(0);

				// at start there is the scan item ID-code
				String idCode = line.substring(0, line.indexOf(',')).trim();
				// Expected layout: idCode,customer,department,point,yyyyMMdd,HHmmss. For
				// "ABC1,100,7,3,<date>,081500" this gives idCode "ABC1", custnr 100, depnr 7,
				// conspnr 3, and leaves "<date>,081500". A row with a missing comma throws an
				// unchecked exception that leaves this method.
				line = line.substring(line.indexOf(',') + 1);

				// then, customer number
				long custnr = Long.parseLong(line.substring(0, line.indexOf(',')));
				line = line.substring(line.indexOf(',') + 1);

				// and, department number
				long depnr = Long.parseLong(line.substring(0, line.indexOf(',')));
				line = line.substring(line.indexOf(',') + 1);

				// and, distribution point number
				int conspnr = Integer.parseInt(line.substring(0, line.indexOf(',')));
				// A ParseException from the next parse is caught at the method level, which ends
				// the import of the rest of the file.
				line = line.substring(line.indexOf(',') + 1).trim();

				// and then there is date and time
				java.util.Date date = df.parse(line);

				// check time format
				if (!checkTime(line.substring(line.indexOf(',') + 1))) {
					writeLineErrorOutscan(row, idCode, custnr, depnr, conspnr, date, res.getString("msgInvalidTimeFormat"));

					writeLineInErrorFile(sline, errFile);

					continue;
				}

				UniqueItem ui = null;
				try {
					// When the lookup fails with the "ID code was scanned" message, the row is
					// logged but not copied to the error file. Every other lookup failure is
					// copied, so it can be imported again.
					ui = scanProcedures.getUniqueItemForPoolOutScan(session.getCurrentBusinessUnit().getID(), idCode, date);
				} catch (NoDataFoundException ex) {
					writeLineErrorOutscan(row, idCode, custnr, depnr, conspnr, date, res.getString("msgIDCodeNotFound"));

					writeLineInErrorFile(sline, errFile);

					continue;
				} catch (ScanException e) {
					writeLineErrorOutscan(row, idCode, custnr, depnr, conspnr, date, e.getMessage());

					if (!e.getMessage().startsWith(res.getString("msgID_Code_was_scanned"))) {
						writeLineInErrorFile(sline, errFile);
					}

					continue;

				} catch (ServerArchipelException e) {
					writeLineErrorOutscan(row, idCode, custnr, depnr, conspnr, date, e.getMessage());

					writeLineInErrorFile(sline, errFile);

					continue;
				}

				// first compare the date with last scan date
				if (ABSUtil.compareSQLDates(ui.getLastScanDate(), new java.sql.Date(date.getTime())) > 0) {
					writeLineErrorOutscan(row, idCode, custnr, depnr, conspnr, date, res.getString("msgAfterThisScan"));

					writeLineInErrorFile(sline, errFile);

					continue;
				}

				// then if in future
				if (ABSUtil.compareSQLDates(new java.sql.Date(date.getTime()), new java.sql.Date(System.currentTimeMillis())) > 0) {
					writeLineErrorOutscan(row, idCode, custnr, depnr, conspnr, date, res.getString("msgFutureDate"));

					writeLineInErrorFile(sline, errFile);

					continue;
				}

				// then the customer must exist
				long custID = 0;
				try {
					// ExhaustedResultSetException from getIDByCode means no matching row, and each
					// lookup below treats it as "does not exist".
					custID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID", Long.valueOf(custnr));
				} catch (ExhaustedResultSetException e) {
					writeLineErrorOutscan(row, idCode, custnr, depnr, conspnr, date, res.getString("msgCustomerNotExist"));

					writeLineInErrorFile(sline, errFile);

					continue;
				}

				// and belong to this bu
				if (!pdCustomer.isCustomerDefaultOrProcessedBusinessUnit(custID, session.getCurrentBusinessUnit().getID())) {
					writeLineErrorOutscan(row, idCode, custnr, depnr, conspnr, date, res.getString("msgCustomerNotThisBU"));

					writeLineInErrorFile(sline, errFile);

					continue;
				}

				// the customer must be active
				if (!pdCustomer.isCustomerActive(custID, new java.sql.Date(date.getTime()))) {
					writeLineErrorOutscan(row, idCode, custnr, depnr, conspnr, date, res.getString("msgCustomerNotActive"));

					writeLineInErrorFile(sline, errFile);

					continue;
				}

				// checked if RelatedCustomer was set in the scan item
				if (ui.getRelatedCustomer() != null) {
					// child customer
					Customer cust = pdCustomer.getCustomerRelatedInfo(custID);

					// child must be the related customer
					if (cust == null || cust.getID() != ui.getRelatedCustomer().getID()) {
						// customer is not related to the scan item

						writeLineErrorOutscan(row, idCode, custnr, depnr, conspnr, date, res.getString("msgIDCodeCustomerRelated"));

						// The row is rejected when the customer's related-customer info is missing
						// or differs from the related customer stored on the item.
						writeLineInErrorFile(sline, errFile);

						continue;
					}
				}

				// customer must have productsize
				ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(new java.sql.Date(date.getTime()), custID,
						ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.getFinishingMethod() == null ? 0 : ui.getFinishingMethod().getID());

				// The lookup uses the scan date, the customer, and the item's product and size;
				// the finishing method is passed as 0 when the item has none. A null result
				// rejects the row.
				if (plpc == null) {
					writeLineErrorOutscan(row, idCode, custnr, depnr, conspnr, date, res.getString("msgProductSizeNotDefined"));

					writeLineInErrorFile(sline, errFile);

					continue;
				}

				// the department must exist
				long departmentID = 0;
				try {
					// The department number is looked up together with the customer ID, so the
					// same number can exist under different customers.
					departmentID = HelperService.getIDByCode("DEPARTMENT", "DEPARTMENT_ID", "DEPARTMENTNUMBER", Long.valueOf(depnr), "CUSTOMER_ID",
							Long.valueOf(custID));
				} catch (ExhaustedResultSetException e) {
					writeLineErrorOutscan(row, idCode, custnr, depnr, conspnr, date, res.getString("msgDepartmentNotExist"));

					writeLineInErrorFile(sline, errFile);

					continue;
				}

				// and be active
				Department dep = new Department(departmentID);
				// loadInfo fills the new Department so that its active flag can be read.
				pdDepartment.loadInfo(dep);

				if (!dep.isActive()) {
					writeLineErrorOutscan(row, idCode, custnr, depnr, conspnr, date, res.getString("msgDepartmentNotActive"));

					writeLineInErrorFile(sline, errFile);

					continue;
				}

				// the consumption point must exist
				long conspID = 0;
				try {
					// The point number is looked up within the department just found.
					conspID = HelperService.getIDByCode("DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", Long.valueOf(departmentID),
							"DISTRIBUTIONPOINTNUMBER", Integer.valueOf(conspnr));
				} catch (ExhaustedResultSetException e) {
					writeLineErrorOutscan(row, idCode, custnr, depnr, conspnr, date, res.getString("msgConsPointNotExist"));

					writeLineInErrorFile(sline, errFile);

					continue;
				}

				DistributionPoint dp = new DistributionPoint(conspID);
				pdDistributionPoint.loadInfo(dp);

				// finally, execute
				try {
					// The scan time is passed both as a timestamp and as a date. The distribution
					// point comes from the loaded object, and the finishing method comes from the
					// customer's product list, not from the item.
					scanProcedures.processOutScanOnDeliveryNote(ui.getID(), null, true, custID, null, false, 2, false, new Timestamp(date.getTime()),
							new java.sql.Date(date.getTime()), dp, plpc.getFinishingMethod(), -1);
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "Process Import Outscan");
					writeLineErrorOutscan(row, idCode, custnr, depnr, conspnr, date, e.getMessage());
					writeLineInErrorFile(sline, errFile);
					continue;
				}

				// Only rows that get through every check and the processing call are counted, so
				// the error count below is the number of rows minus this count.
				rowsImported++;

			}

			addToLog(res.getString("msgTotalNrRows") + " " + row);
			// For example, 10 rows with 7 imported reports 3 errors. The true flag sends this line
			// to the listener as an error message.
			addToLog(res.getString("msgNrErrors") + " " + (row - rowsImported), true);
			addToLog(res.getString("msgErrorsAddedTo") + " " + "Outscan.err", true);

		} catch (IOException | ServerArchipelException | ParseException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Import Outscans");
			addToLog(res.getString("msgFailedToImportOutscans") + " " + ex.getMessage());
		} finally {
			// Exceptions from close are ignored so that cleanup never ends the run.
			try {
				if (fis != null) {
					fis.close();
				}
				if (errFile != null) {
					errFile.close();
				}
			} catch (IOException exc) {
			}
		}
	}

	private void importInscans(String folderImport, String fileName, ScanProcedures scanProcedures) {

		BufferedReader fis = null;
		BufferedWriter errFile = null;

		try {
			File file = new File(folderImport + fileName);
			if (!file.canRead()) {
				addToLog(res.getString("msgCannotReadFile") + " " + file.getAbsolutePath());
				file = null;
				return;
			}

			Calendar cal = Calendar.getInstance();

			fileName = (String.valueOf(cal.get(Calendar.YEAR))).substring(2) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MONTH) + 1))
					+ ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.DATE))) + ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.HOUR)))
					+ ABSUtil.fill2chars(String.valueOf(cal.get(Calendar.MINUTE))) + fileName;

			File newFile = new File(folderImport + fileName);

			if (!file.renameTo(newFile)) {
				addToLog(res.getString("msgCannotRenameFile") + " " + file.getAbsolutePath() + " " + "to" + " " + newFile.getAbsolutePath());
				return;
			}

			addToLog(res.getString("msgImportInscans"));
			addToLog("");

			addToLog(ABSUtil.rightPad(res.getString("Row"), 5, ' ') + ABSUtil.rightPad(res.getString("ID_Code"), 25, ' ')
					+ ABSUtil.rightPad(res.getString("msgSPDateTime"), 20, ' ') + ABSUtil.rightPad(res.getString("Message"), 40, ' '));

			addToLog(ABSUtil.rightPad("-", 121, '-'));

			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd,HHmmss");

			String line;
			int row = 0; // row
			int rowsImported = 0; // imported rows

			// Expected inscan layout: idCode,yyyyMMdd,HHmmss, read from the renamed file as UTF-8.
			fis = new BufferedReader(new InputStreamReader(new FileInputStream(folderImport + fileName), StandardCharsets.UTF_8));

			errFile = new BufferedWriter(new FileEncodingWriter(folderImport + "Inscan.err", true));

			errFile.newLine();
			errFile.write(res.getString("msgImportInscans") + " " + new Timestamp(System.currentTimeMillis()));
			errFile.newLine();
			errFile.write("");

			for (line = fis.readLine(); line != null && !line.equals(""); line = fis.readLine()) {

				row++;

				String sline = line.substring(0);

				// at start there is the scan item ID-code
				String idCode = line.substring(0, line.indexOf(',')).trim();
				line = line.substring(line.indexOf(',') + 1).trim();

				java.util.Date date = df.parse(line);

				// check time format
				if (!checkTime(line.substring(line.indexOf(',') + 1))) {

					writeLineErrorInscan(row, idCode, date, res.getString("msgInvalidTimeFormat"));
					writeLineInErrorFile(sline, errFile);

					continue;
				}

				UniqueItem ui = null;
				try {
					// The catch below also catches every exception other than
					// NoDataFoundException, including the "ID code was scanned" case. That case is
					// logged but not copied to Inscan.err.
					ui = scanProcedures.getUniqueItemForInScan(session.getCurrentBusinessUnit().getID(), idCode, null, null, true, date, -1, -1);
				} catch (NoDataFoundException ex) {
					writeLineErrorInscan(row, idCode, date, res.getString("msgIDCodeNotFound"));

					writeLineInErrorFile(sline, errFile);

					continue;
				} catch (Exception e) {
					writeLineErrorInscan(row, idCode, date, e.getMessage());

					if (!e.getMessage().startsWith(res.getString("msgID_Code_was_scanned"))) {
						writeLineInErrorFile(sline, errFile);
					}

					continue;
				}

				// Same date checks as for outscans: the row is rejected if the item was last
				// scanned later than the row's date, or if the row's date is in the future.
				if (ABSUtil.compareSQLDates(ui.getLastScanDate(), new java.sql.Date(date.getTime())) > 0) {
					writeLineErrorInscan(row, idCode, date, res.getString("msgAfterThisScan"));

					writeLineInErrorFile(sline, errFile);

					continue;
				}

				if (ABSUtil.compareSQLDates(new java.sql.Date(date.getTime()), new java.sql.Date(System.currentTimeMillis())) > 0) {
					writeLineErrorInscan(row, idCode, date, res.getString("msgFutureDate"));

					writeLineInErrorFile(sline, errFile);

					continue;
				}

				// finally, execute
				try {
					// Any exception from processing is logged and the row is rejected, so
					// rowsImported counts only rows processed without error.
					scanProcedures.processInScan(ui, null, true, null, new Timestamp(date.getTime()), true, null, null, 0);
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "Process Import Inscan");
					writeLineErrorInscan(row, idCode, date, e.getMessage());
					writeLineInErrorFile(sline, errFile);
					continue;
				}

				rowsImported++;
			}

			addToLog(res.getString("msgTotalNrRows") + " " + row);
			addToLog(res.getString("msgNrErrors") + " " + (row - rowsImported), true);
			addToLog(res.getString("msgErrorsAddedTo") + " " + "Inscan.err", true);

		} catch (IOException | ParseException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Import Inscans");
			addToLog(res.getString("msgFailedToImportInscans") + " " + ex.getMessage());
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (errFile != null) {
					errFile.close();
				}
			} catch (IOException exc) {
			}
		}
	}

	/**
	 * Requires exactly six characters, each pair a valid hour, minute and second, so "081500"
	 * passes and "246000" fails. parseInt accepts a sign, so "-10000" gives hh = -1, which only
	 * the lower-bound checks reject.
	 */
	private boolean checkTime(String time) {
		if (time.length() != 6) {
			return false;
		}

		try {
			int hh = Integer.parseInt(time.substring(0, 2));
			int mm = Integer.parseInt(time.substring(2, 4));
			int ss = Integer.parseInt(time.substring(4, 6));

			if (hh < 0 || hh > 23) {
				return false;
			}
			if (mm < 0 || mm > 59) {
				return false;
			}
			if (ss < 0 || ss > 59) {
				return false;
			}

			return true;
		} catch (NumberFormatException e) {
			return false;
		}

	}

	private void writeLineErrorOutscan(int row, String idCode, long custnr, long depnr, int conspnr, Date date, String message) {

		// Builds one log row with the same column widths as the outscan header. The date uses the
		// LONG style in the session locale, and a leading space separates the message from the
		// date column.
		addToLog(ABSUtil.rightPad(row + "", 5, ' ') + ABSUtil.rightPad(idCode, 25, ' ') + ABSUtil.rightPad(custnr + "", 13, ' ')
				+ ABSUtil.rightPad(depnr + "", 12, ' ') + ABSUtil.rightPad(conspnr + "", 6, ' ')
				+ ABSUtil.rightPad(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, locale).format(date), 20, ' ')
				+ ABSUtil.rightPad(" " + message, 40, ' '));

	}

	/**
	 * A failure to write the error file is only logged, so the import goes on with the next row.
	 */
	private void writeLineInErrorFile(String line, BufferedWriter errFile) {
		try {
			errFile.write(line);
			errFile.newLine();
		} catch (Exception ex) {
			addToLog(res.getString("msgErrorFile"));
		}
	}

	private void writeLineErrorInscan(int row, String idCode, Date date, String message) {

		// Builds one log row with the inscan header's widths 5, 25, 20 and 40.
		addToLog(ABSUtil.rightPad(row + "", 5, ' ') + ABSUtil.rightPad(idCode, 25, ' ')
				+ ABSUtil.rightPad(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, locale).format(date), 20, ' ')
				+ ABSUtil.rightPad(" " + message, 40, ' '));

	}

	private void addToLog(String s) {
		addToLog(s, false);
	}

	/**
	 * Writes the line to the log file and also sends it to the progress listener, as an error
	 * message when errorMsg is true. Any exception is only logged, so logging never stops the
	 * import.
	 */
	private void addToLog(String s, boolean errorMsg) {
		try {
			log.write(s);
			if (errorMsg) {
				proxyPL.setErrorMessage(s);
			} else {
				proxyPL.setMessage(s);
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrorImportInOutScans"));
		}
	}

	/**
	 * Owns the run's log file, which is opened in the constructor, written line by line and closed
	 * by importInOutScans in its finally block.
	 */
	private class MyLogFile {

		OutputStreamWriter log;

		public MyLogFile(String path, String fileName, boolean importInscans, boolean importOutscans) throws Exception {
			File dir = new File(path);
			// mkdir creates only the last folder in the path, so the log folder itself must
			// already exist.
			if (!dir.isDirectory()) {
				dir.mkdir();
			}
			// The file is opened without append, so an existing file with the same name is
			// overwritten.
			log = new OutputStreamWriter(new FileOutputStream(path + File.separator + fileName + ".log", false), StandardCharsets.UTF_8);

		}

		/**
		 * Writes the start time, the user and the business unit through the outer addToLog, so
		 * these header lines also reach the progress listener.
		 */
		public void init() {

			ImportInOutScans.this.addToLog(res.getString("msgStartedAt") + " " + new Timestamp(System.currentTimeMillis()));
			ImportInOutScans.this.addToLog(res.getString("msgStartedBy") + " " + session.getSysUserProfile().getName());
			ImportInOutScans.this.addToLog(res.getString("msgBusinessUnit") + " " + session.getCurrentBusinessUnit().getCode() + " "
					+ session.getCurrentBusinessUnit().getDescription());

		}

		/**
		 * Each line ends with CRLF and is flushed at once, so the log can be read while the import
		 * is still running.
		 */
		public void write(String s) throws IOException {
			log.write(s);
			log.write("\r\n");
			log.flush();
		}

		public void close() throws IOException {
			log.flush();
			log.close();
		}
	}

}

/*
 * Imports late finance charges from a fixed-width text file named by a plant setting, and hands
 * customer and invoice exports to data access objects with a tab separator. initialize must run
 * before the other methods: it stores the scheduled process, loads the message bundle for the
 * session language, and resolves the charset used to read the import file. The import parses a
 * customer number, amount and cut-off date from fixed columns of each line, then creates a finance
 * charge or, if one already exists, updates it. Results go to separate Ok and Failed log files,
 * and after the commit the file is moved into a Processed directory beside it.
 */
package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDFinanceCharge;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * 
 * Scheduled process that imports late charges for the customer links from the
 * Oracle accounts receivable file and exports customer and invoice data to it.
 * 
 */
@Service
@Scope("prototype")
public class AccountReceivableOracle implements MethodObject {

	/** resource bundle used to obtain the message strings */
	private ABSResourceBundle res;
	/**
	 * tabulation character used as field separator when exporting customer and
	 * invoice data
	 */
	private static final String TAB = "\t";

	private PlantProcess plantprocess; // scheduled process
	private IPDFinanceCharge pdFinanceCharge; // data access for financial
												// charge
	private IPDCustomer pdCustomer;
	private IPDInvoiceHeader pdInvoiceHeader;
	/**
	 * Filled in by initialize from the EXPORTCHARSET setting; the import decodes its file with
	 * this charset.
	 */
	private String charsetName = "";
	/**
	 * Default-locale formatter used for amounts in the Ok log and passed on to the invoice export.
	 */
	private NumberFormat numberFormat = NumberFormat.getInstance();

	private static final String PROCESSED_DIR = "Processed";
	/**
	 * Taken when the instance is created; with prototype scope, each instance keeps the session
	 * that was current at that moment.
	 */
	private Session session = AppServer.getCurrentSession();

	public void initialize(PlantProcess plantprocess) throws ServerArchipelException {
		this.plantprocess = plantprocess;
		res = ABSResourceBundle.getBundle("ServerMessages_Res",
				new Locale(session.getCurrentLanguage().getCode().toLowerCase(), Locale.getDefault().getCountry()));
		// If the setting cannot be read, the error is only logged and code 0 is passed on to pick
		// the charset.
		int chset = 0;
		try {
			chset = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "EXPORTCHARSET");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
					res.getString("msgError_getting_system") + " " + "EXPORTCHARSET");
			chset = 0;
		}
		charsetName = ABSUtil.getCharsetForSystemSetting(chset);
	}

	/**
	 * imports finance charge data from Oracle
	 */
	public void importOracleAccountReceivableLateCharge() throws ServerArchipelException {
		ScheduledProcessLogFile logOk = null;
		ScheduledProcessLogFile logFailed = null;

		File importFile = null;
		BufferedReader buf = null;

		try {
			logOk = new ScheduledProcessLogFile(plantprocess, "_Ok");
			logFailed = new ScheduledProcessLogFile(plantprocess, "_Failed");

			logOk.addMessageLine("");

			String importFileName = null;
			try {
				importFileName = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(),
						"IMPORTLATECHARGEFILE");
			} catch (Exception ex) {
				logFailed.addMessageLine(res.getString("msgError_getting_system") + " " + "IMPORTLATECHARGEFILE");
				ExceptionHandlerServer.handle(ex, " ");
				// Returning here still runs the finally block, which ends both log files.
				return;
			}
			importFile = new File(importFileName);
			if (!importFile.isFile()) {
				logFailed.addMessageLine(importFileName + " " + res.getString("msgNot_valid_file_path") + ".");
				// Caught by the outer handler, which rolls back the transaction.
				throw new Exception(importFileName + " " + res.getString("msgNot_valid_file_path") + ".");
			}

			FileInputStream fis = new FileInputStream(importFile);
			buf = new BufferedReader(new InputStreamReader(fis, Charset.forName(charsetName)));

			SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy");
			String importLine = null;
			try {

				// One charge and one customer link are reused for every line, and their fields are
				// overwritten on each pass. Percentage 100 and the maximum processed date are set
				// once for all rows.
				FinanceCharge fc = new FinanceCharge(-1);
				CustomerLink customer = new CustomerLink(-1);
				fc.setCustomerLink(customer);
				fc.setPercentage(100.0);
				fc.setDateProcessed(ABSUtil.getABSMaxDate());

				while ((importLine = buf.readLine()) != null) {

					// Zero-based columns: customer number 6-12, amount 38-48, month 49-50, day
					// 51-52, year 53-56. For example, "03152024" at column 49 gives month 3, day
					// 15 and year 2024. A line too short for these columns, or with a non-numeric
					// amount, throws outside the per-line handlers and ends in the outer rollback.
					String customerNumber = importLine.substring(6, 13).trim();
					double amount = Double.valueOf(importLine.substring(38, 49).trim());
					Date cutOffDate = null;
					int year = 0;
					int month = 0;
					int day = 0;

					try {
						month = Integer.parseInt(importLine.substring(49, 51).trim());
						day = Integer.parseInt(importLine.substring(51, 53).trim());
						year = Integer.parseInt(importLine.substring(53, 57).trim());

						// The file's month number is converted to the Java month before the date
						// is built.
						cutOffDate = ABSUtil.getDateFromYearMonthDay(year,ABSUtil.fromABSToJavaMonth(month),day);
					} catch (Exception ex) {
						logFailed.addMessageLine(res.getString("msgFail_to_get_date") + " " + year + "/" + month + "/"
								+ day);
						// An unparseable date is logged, and the line is still imported with
						// today's date as the cut-off.
						cutOffDate = new Date(System.currentTimeMillis());

					}
					long customerID = -1;
					try {
						// The customer is found by customer number; if the lookup fails, the line
						// is logged and skipped.
						customerID = HelperService.getIDByCode("CUSTOMER", "CUSTOMERNUMBER", "CUSTOMER_ID",
								customerNumber);
					} catch (Exception ex) {
						logFailed.addMessageLine(
								res.getString("msgFail_to_find_customer_number") + " " + customerNumber);
						continue;
					}
					customer.setID(customerID);
					fc.setCutOffDate(cutOffDate);
					fc.setAmountDue(amount);

					boolean isOk = false;
					try {
						pdFinanceCharge.create(fc, false);  // insert amount
						isOk = true;
					} catch (UniqueConstrainedException uce) {

						try {
							// A unique-constraint clash means a charge already exists for this
							// customer link and cut-off date. Its ID is looked up by those two
							// values so that store updates that charge instead of inserting a new
							// one.
							long id = HelperService.getIDByCode("FINANCECHARGE", "FINANCECHARGE_ID", "CUSTOMER_LINK_ID",
									String.valueOf(customerID), "CUTOFFDATE", cutOffDate); 
							fc.setID(id);  // update the existing charge
							pdFinanceCharge.store(fc);
							isOk = true;
						} catch (Exception upde) {
							logFailed.addMessageLine(
									res.getString("msgFail_update_special_charge") + " " + customerNumber + " "
											+ res.getString("msgCutoff_date") + " " + cutOffDate);
							isOk = false;
						}
					} catch (Exception ex) {
						logFailed.addMessageLine(res.getString("msgFail_create_special_charge") + " " + customerNumber
								+ " " + res.getString("msgCutoff_date") + " " + cutOffDate);
						isOk = false;
					}
					if (isOk) {
						logOk.addMessageLine(res.getString("msgCustomerNumber") + " " + customerNumber + ", "
								+ res.getString("msgamount") + " " + numberFormat.format(amount) + ", "
								+ res.getString("msgDate") + " " + df.format(cutOffDate));
					}
				}
			} catch (ServerArchipelException ex) {
				// A read or data error in the loop is logged, but the rows processed so far are
				// still committed below.
				logFailed.addMessageLine(res.getString("msgFail_to_import_late_charges"));
				ExceptionHandlerServer.handle(ex, " ");
			}

			// The commit happens before the file is moved, so a failed move does not undo the
			// imported charges.
			Transaction.commit();
			
			if (buf != null) {
				buf.close();
			}

			// The Processed directory is built from the part of the import path before the last
			// separator.
			int sepIdx = importFileName.lastIndexOf(File.separatorChar);
			// move external file to Processed directory - If already exists a
			// file with the same name -> it will be overwritten.
			String processDirName = importFileName.substring(0, sepIdx) + File.separatorChar + PROCESSED_DIR;
			File processedDir = new File(processDirName);
			if (!processedDir.exists() || !processedDir.isDirectory()) {
				processedDir.mkdir();
			}

			String errorMsg = "";
			try {
				File renamedFile = null;
				String renameFileName = processDirName + File.separatorChar
						+ importFileName.substring(sepIdx + 1, importFileName.length());
				renamedFile = new File(renameFileName);
				errorMsg = res.getString("msgUnableToMove") + " "
						+ importFileName.substring(sepIdx + 1, importFileName.length()) + " "
						+ res.getString("msgToDir") + " " + PROCESSED_DIR;
				// Any earlier file with the same name is deleted first so that the rename can take
				// its place.
				if (renamedFile.exists()) {
					renamedFile.delete();
				}
				importFile.renameTo(renamedFile);
			} catch (Exception e) {
				// Only the log records a failed move; the import stays committed.
				logFailed.addMessageLine(errorMsg);
			}
		} catch (Exception ex) {
			Transaction.rollback();
			ExceptionHandlerServer.handle(ex, " ");
			return;
		} finally {
			// The reader may already be closed above; closing it again here covers the early-exit
			// paths.
			try {
				if (buf != null) {
					buf.close();
				}
				if (logFailed != null) {
					logFailed.end();
				}
				if (logOk != null) {
					logOk.end();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex, " ");
			}

		}
	}

	public void exportOracleAccountReceivableCustomerInfo() throws ServerArchipelException {
		// Customer export is delegated to the data layer with the message bundle, the process and
		// a tab separator.
		pdCustomer.exportOracleAccountReceivableCustomerInfo(res, plantprocess, TAB);
	}

	public void exportOracleAccountReceivableInvoiceInfo() throws ServerArchipelException{
		// Same as the customer export, and the shared number format is also passed for amounts.
		pdInvoiceHeader.exportOracleAccountReceivableInvoiceInfo( res, plantprocess, TAB, numberFormat);
	}
}

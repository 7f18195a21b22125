/*
 * Writes a plant's financial data as semicolon-separated records for an accounting system:
 * customers, invoices, purchase order lines, stock receipts and a daily invoice CSV. initialize
 * must run first. It loads the plant, the resource bundle, the output charset, the debug level and
 * the number and date formats that every routine and the static helpers read. export then resolves
 * the target folder from plant settings and opens a timestamped output file plus a log under the
 * processes log folder. It hands both writers to one routine, which writes data records to the
 * output and a column-aligned report to the log, and commits the transaction afterwards.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDReceiveInStockHistory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class PosFinancialInterface implements MethodObject

{
	/**
	 * Static, so it is shared by every instance and by the static helpers, and each initialize
	 * call replaces it; it is null until initialize has run on some instance, and
	 * exportoneInvDailyLine reads it directly.
	 */
	protected static ABSResourceBundle res;

	private static final String CRLF = "\r\n"; // line ending
	/**
	 * CR and LF are appended one after the other to end every data record, while CRLF ends each
	 * log line through addToLog.
	 */
	private static final String CR = "\r";
	private static final String LF = "\n";
	private static final String SPACE = " ";
	private static final String DASH = "-";
	private static final char DASH_CH = '-';
	private static final String SEMICOLON = ";";
	private static final String DOUBLEQUOTES = "\"";
	private static final String TAB = "    ";
	/**
	 * Codes passed to export and createLogFile; export has output prefixes and routines only for
	 * codes 1 to 5, while IMPORT_PAYMENTS appears only in createLogFile's naming.
	 */
	public static final int EXPORT_TYPE_CUSTOMERS = 1;
	public static final int EXPORT_TYPE_INVOICES = 2;
	public static final int EXPORT_TYPE_PURCHASEORDERS = 3;
	public static final int EXPORT_TYPE_RECEIPTS = 4;
	public static final int EXPORT_INVDAILY = 5;
	public static final int IMPORT_PAYMENTS = 6;
	/**
	 * Amounts and quantities are rounded to this many decimals with ABSUtil.round before nfAmount
	 * prints them with exactly two.
	 */
	private static final int MAX_NUMBER_OF_DECIMALS = 2;

	/**
	 * Output encoding for the data file, resolved in initialize from the EXPORTCHARSET plant
	 * setting through ABSUtil.getCharsetForSystemSetting; setting code 0 is used when the setting
	 * can't be read.
	 */
	private Charset asciiCharset;
	private String charsetName = "";

	private Plant plant;

	private IPDGenericInvoiceHeaderForExport pdInvoiceHeaderForExport;
	private IPDPlant pdPlant;
	private IPDCustomer pdCustomer;
	private IPDPurchaseOrderHeader pdPurchaseOrderHeader;
	private IPDPurchaseOrderLine pdPurchaseOrderLine;
	private IPDReceiveInStockHistory pdReceiveInStockHistory;
	private IPDARTransactionType pdARTransactionType;
	private IPDSysUserProfile pdSysUserProfile;
	private IPDWorkOrder pdWorkOrder;

	/**
	 * Accounts-receivable transaction types fetched in initialize by direction code and number;
	 * within this class they are only printed, when DEBUG_LEVEL exceeds SHOWMSG_DEBUG_LEVEL.
	 */
	ARTransactionType credit5;
	ARTransactionType credit2;
	ARTransactionType debit1;
	ARTransactionType debit2;

	/**
	 * Static like res, so all instances share them and each initialize call replaces them; the
	 * formats follow the default locale, which decides the decimal separator that the invoice and
	 * daily exports search for or replace.
	 */
	private static NumberFormat nf0;
	private static NumberFormat nfAmount;
	/**
	 * Instance format for dd-MMM-yyyy dates in customer, invoice, purchase order and receipt
	 * records; the month abbreviation follows the default locale.
	 */
	private SimpleDateFormat dateFormat;
	/**
	 * dd-MM-yyyy pattern for the daily CSV, kept static because exportoneInvDailyLine is static
	 * and reads it.
	 */
	private static SimpleDateFormat dateFormat_dailyInv;
	/**
	 * Today's date including the current time of day, captured in initialize and passed to the
	 * customer query as the reference date.
	 */
	private java.sql.Date currentDate = null;
	/**
	 * Reset to true by export right before dispatch and cleared only when a purchase order pass is
	 * held back; export throws once it is false, after cleanup and commit.
	 */
	private boolean success = true;

	/**
	 * Read from the DEBUG_LEVEL plant setting with a fallback of 0; values above
	 * SHOWMSG_DEBUG_LEVEL print the transaction type IDs to standard output.
	 */
	private int DEBUG_LEVEL = 1;
	private static final int SHOWMSG_DEBUG_LEVEL = 2;

	/**
	 * Captured when the bean is built, because initialize reads the current language from it to
	 * choose the resource bundle locale.
	 */
	private Session session;


	/**
	 * Prototype scope gives each lookup its own instance, so instance fields such as plant,
	 * dateFormat and success aren't shared between runs; the static formats and res still are.
	 */
	public PosFinancialInterface()
	{
		session = AppServer.getCurrentSession();
	}


	/**
	 * Must be called before export. It stores the plant, loads the bundle first because the error
	 * handlers below read messages from it, reads the charset and debug settings, builds the
	 * formats and looks up four AR transaction types.
	 */
	public void initialize(Plant pl) throws ServerArchipelException
	{

		this.plant = pl;
		res = ABSResourceBundle.getBundle("PosFinancialInterface_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));

		pdPlant.loadInfo(plant);
		int chset = 0;
		try
		{
			// A setting that can't be read is logged with its name and falls back to 0 instead of
			// aborting initialize.
			chset = AppServer.getInstance().getIntSettingValue(plant, "EXPORTCHARSET");
		} catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "EXPORTCHARSET");
			chset = 0;
		}

		try
		{
			DEBUG_LEVEL = AppServer.getInstance().getIntSettingValue(plant, "DEBUG_LEVEL");
		} catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "DEBUG_LEVEL");
			DEBUG_LEVEL = 0;
		}

		charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		// Charset.forName throws an unchecked exception for an unsupported or illegal name, which
		// stops initialize before the formats are built.
		asciiCharset = Charset.forName(charsetName);

		dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
		dateFormat_dailyInv = new SimpleDateFormat("dd-MM-yyyy");

		// nf0 prints whole numbers without grouping, so 1234567 prints as 1234567 with no
		// separators.
		nf0 = NumberFormat.getInstance();
		nf0.setMinimumFractionDigits(0);
		nf0.setMaximumFractionDigits(0);
		nf0.setParseIntegerOnly(true);
		nf0.setGroupingUsed(false);

		// nfAmount always prints two decimals without grouping, so 1234.5 prints as 1234.50 where
		// the locale uses a dot.
		nfAmount = NumberFormat.getInstance();
		nfAmount.setMinimumFractionDigits(2);
		nfAmount.setMaximumFractionDigits(2);
		nfAmount.setGroupingUsed(false);

		currentDate = new java.sql.Date(Calendar.getInstance().getTime().getTime());

		credit5 = (ARTransactionType) pdARTransactionType.getARTransactionType("C", 5);
		credit2 = (ARTransactionType) pdARTransactionType.getARTransactionType("C", 2);
		debit1 = (ARTransactionType) pdARTransactionType.getARTransactionType("D", 1);
		debit2 = (ARTransactionType) pdARTransactionType.getARTransactionType("D", 2);
		// Debug output goes to standard output, not to the process log.
		if (DEBUG_LEVEL > SHOWMSG_DEBUG_LEVEL)
		{
			System.out.println("CREDIT2 = " + credit2.getID() + ", CREDIT5 = " + credit5.getID());
			System.out.println("DEBIT1 = " + debit1.getID() + ", DEBIT2 = " + debit2.getID());
		}
	}

	/**
	 * Parses a dd-MM-yyyy string into a java.sql.Date and returns null when parsing fails.
	 * SimpleDateFormat is lenient by default, so a day 32 rolls over into the next month instead
	 * of failing.
	 */
	private java.sql.Date getDateFromString(String input)
	{
		java.util.Date result = null;

		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");

		try
		{
			result = df.parse(input);
		} catch (ParseException pex)
		{
			result = null;
		}

		// The Calendar round trip yields the same instant as the parsed value, which is midnight
		// of that day in the default time zone.
		if (result != null)
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(result);
			return (new java.sql.Date(cal.getTime().getTime()));
		}
		else
		{
			return null;
		}
	}

	/**
	 * Runs one export end to end and owns the output and log writers, closing them in finally;
	 * routines only write to them. IOExceptions are handled here, while a ServerArchipelException
	 * from a routine propagates after cleanup and skips the commit.
	 */
	public void export(int exportType) throws ServerArchipelException
	{

		FileWriter logProcessing = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		File directory = null;
		String printFileName = "";
		File file = null;

		try
		{
			/*
			 * create and setup a File for logging
			 */
			File logF = createLogFile("PosFinancialInterface", exportType);

			// The log opens in append mode when it already exists; log names only go down to the
			// minute, so runs within one minute share a log file.
			logProcessing = new FileEncodingWriter(logF, logF.exists());

			// settings for exporting
			String dirPath = "";

			try
			{
				// The daily CSV has its own folder setting and every other type uses
				// FINEXPORTDIRECTORY; a failed read is treated like a blank setting.
				if (exportType == EXPORT_INVDAILY)
				{
					dirPath = AppServer.getInstance().getStringSettingValue(plant, "FINEXPDIRDAILYSYSTEM");
				}
				else
				{
					dirPath = AppServer.getInstance().getStringSettingValue(plant, "FINEXPORTDIRECTORY");
				}
			} catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "FINEXPORTDIRECTORY" + " " + " OR " + "FINEXPDIRDAILYSYSTEM");
				dirPath = null;
			}

			// With no folder the run is logged and abandoned; this return skips the success check,
			// so the caller gets no exception.
			if (dirPath == null || dirPath.trim().equals(""))
			{
				showMessage(logProcessing, res.getString("msgNoDirectory"));
				closeLog(logProcessing);

				return;
			}

			HelperTools.makeFolder(dirPath);

			// Output names are the prefix plus day, month, two-digit year, hour, minute and
			// second, for example posarbcus followed by twelve digits and .dat; codes outside 1 to
			// 5 keep the POSINTERFACE prefix.
			SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyHHmmss");
			String hlpX = "POSINTERFACE";
			switch (exportType)
			{
			case EXPORT_TYPE_CUSTOMERS:
				hlpX = "posarbcus";
				break;
			case EXPORT_TYPE_INVOICES:
				hlpX = "posarbinv";
				break;
			case EXPORT_TYPE_PURCHASEORDERS:
				hlpX = "pospobord";
				break;
			case EXPORT_TYPE_RECEIPTS:
				hlpX = "pospobrct";
				break;
			case EXPORT_INVDAILY:
				hlpX = "pos_artrans";
				break;
			}

			if (exportType == EXPORT_INVDAILY)
			{

				// Only the daily export produces a .csv name; every other type gets .dat.
				printFileName = hlpX + sdf.format(Calendar.getInstance().getTime()) + ".csv";
			}
			else
			{

				printFileName = hlpX + sdf.format(Calendar.getInstance().getTime()) + ".dat";
			}

			directory = new File(dirPath);

			file = new File(directory, printFileName);

			try
			{
				// createNewFile returns false when the name already exists, and the stream below
				// then appends, so two runs of one type in the same second write into one file.
				file.createNewFile();
			} catch (IOException ioe)
			{
				// A folder that can't take the file closes the log and rethrows into the
				// IOException handler below.
				showMessage(logProcessing, res.getString("msgDirectoryInvalid"));
				closeLog(logProcessing);
				throw ioe;
			}

			// Opened for appending, since file.exists() is true once createNewFile has succeeded
			// or found an existing file.
			fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
			osw = new OutputStreamWriter(fos, asciiCharset);

			// Reset before every dispatch because a failed purchase order run leaves it false on
			// this instance.
			success = true;

			// now call the appropriate routine
			switch (exportType)
			{
			case EXPORT_TYPE_CUSTOMERS:
				exportCustomers(plant, osw, logProcessing);
				break;
			case EXPORT_TYPE_INVOICES:
				exportInvoices(plant, osw, logProcessing);
				break;
			case EXPORT_TYPE_PURCHASEORDERS:
				exportPurchaseOrders(plant, osw, logProcessing);
				break;
			case EXPORT_TYPE_RECEIPTS:
				exportReceipts(plant, osw, logProcessing);
				break;
			case EXPORT_INVDAILY:
				exportInvDaily(plant, osw, logProcessing);
				break;
			}

			// Commits only when the routine returns normally; database updates made by the routine
			// are committed even when success was cleared, because the flag is checked only after
			// this.
			Transaction.commit();

		} catch (IOException ex)
		{
			ExceptionHandlerServer.handle(ex);
		} finally
		{
			try
			{
				if (osw != null)
					osw.close();
				if (fos != null)
					fos.close();
				// A zero-length output file is deleted after closing, so a run that wrote no
				// records leaves no file behind; a failed delete is only logged.
				if (file != null && file.length() < 1)
				{
					boolean isDeleted = file.delete();
					if (!isDeleted)
						throw new ServerArchipelException("Error deleting directory!");
				}
			} catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}

			// Kept in its own try so the log is closed even when closing or deleting the output
			// fails.
			try
			{
				if (logProcessing != null)
					logProcessing.close();
			} catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}

		// Reached after cleanup and commit when a purchase order pass was held back, turning a
		// partial export into a failure for the caller.
		if (success == false)
		{
			throw new ServerArchipelException("POS process failed");
		}
	}

	/**
	 * Each log entry ends with CRLF; write errors go to the caller, and showMessage catches them.
	 */
	protected static void addToLog(FileWriter fw, String message) throws IOException
	{
		fw.write(message + CRLF);
	}

	/**
	 * Builds the log name from the base name, a suffix for the export type and a minute stamp, for
	 * example PosFinancialInterfaceINV_ followed by yyyyMMdd_HHhmm and .txt, in the processes
	 * subfolder of the log folder, which is first passed to HelperTools.makeFolder. Unknown codes
	 * get no suffix, and the file itself isn't created here.
	 */
	protected File createLogFile(String fileName, int exportType)
	{
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");

		String logMask = sdf.format(cal.getTime());

		switch (exportType)
		{
		case EXPORT_TYPE_CUSTOMERS:
			fileName += "CUST";
			break;

		case EXPORT_TYPE_INVOICES:
			fileName += "INV";
			break;

		case EXPORT_TYPE_RECEIPTS:
			fileName += "RECEIPTS";
			break;

		case EXPORT_TYPE_PURCHASEORDERS:
			fileName += "PO";
			break;
		case EXPORT_INVDAILY:
			fileName += "INVDAILY";
			break;
		case IMPORT_PAYMENTS:
			fileName += "IMPPAYMENTS";

		}

		fileName += ("_" + logMask + ".txt");

		String folder = (ABSFolders.getInstance().getLogFolder()) + File.separatorChar + "processes";

		HelperTools.makeFolder(folder);

		return new File(folder, fileName);
	}

	/**
	 * Closes the log early on abandoned runs and only logs a close failure; export's finally
	 * closes the same writer again.
	 */
	private void closeLog(FileWriter fw)
	{
		if (fw != null)
		{
			try
			{
				fw.close();
			} catch (Exception ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("expToPos"));

			}
		}
	}

	/**
	 * Writes one log line, ignoring a null writer and only logging write failures, so a broken log
	 * never stops an export.
	 */
	protected static void showMessage(FileWriter fw, String message)
	{
		if (fw != null)
		{
			try
			{
				addToLog(fw, message);
			} catch (IOException ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
			}
		}

	}

	/**
	 * Writes one CREATE or UPDATE record per customer returned for the current date and plant
	 * language and logs every customer. A customer whose mail state isn't exactly two characters
	 * is only logged with an error; the rest are written and passed to updateCustomerForPosExport.
	 * A null or empty list still yields the header and a zero summary.
	 */
	private void exportCustomers(Plant plant, OutputStreamWriter osw, FileWriter log) throws ServerArchipelException, IOException
	{

		String line;
		String msg;
		int totalExported = 0;
		int totalErrors = 0;
		showMessage(log, res.getString("logExpCustomers"));

		// log: information:
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		String hlp = sdf.format(Calendar.getInstance().getTime());

		hlp = res.getString("logExportDateTime") + hlp;
		showMessage(log, hlp);
		showMessage(log, "");

		// log: write header
		int[] col = new int[7];
		col[0] = 10; // action
		col[1] = 10; // plant
		col[2] = 20; // customer number
		col[3] = 30; // name
		col[4] = 30; // city
		col[5] = 14; // date Active
		col[6] = 100; // status

		// Column widths plus one per column size the dash rule: 214 + 7 gives 221 characters.
		int maxLength = col[0] + col[1] + col[2] + col[3] + col[4] + col[5] + col[6] + col.length;

		hlp = formatString(res.getString("colCust_Action"), col[0]) + SPACE + formatString(res.getString("colCust_Plant"), col[1]) + SPACE + formatString(res.getString("colCust_CustomerNumber"), col[2]) + SPACE + formatString(res.getString("colCust_Name"), col[3]) + SPACE + formatString(res.getString("colCust_City"), col[4]) + SPACE + formatString(res.getString("colCust_DateActive"), col[5]) + SPACE + formatString(res.getString("colCust_Status"), col[6]);
		showMessage(log, hlp);
		hlp = formatString(DASH, maxLength, false, DASH_CH);
		showMessage(log, hlp);

		// Fetched with the date captured in initialize and the plant's language.
		ArrayList customers = pdCustomer.getAllCustomersForPosExport(currentDate, plant.getLanguage());

		if (customers != null && customers.size() > 0)
		{
			Iterator it;

			// cycle the list and write to the output
			it = customers.iterator();

			Customer cust = null;
			String status = "";
			ArrayList checkPhone;
			boolean ok = false;
			line = "";
			msg = "";
			String action = "";

			while (it.hasNext())
			{
				cust = (Customer) it.next();
				// Each customer starts from an empty record and OK status; only the state check
				// further down can change them.
				line = "";
				msg = "";
				status = res.getString("logStatusOK");
				ok = true;
				// Fields are appended in the file's column order, so inserting or moving one
				// shifts every later column.
				line += "ABS" + SEMICOLON;
				// action: CREATE = customer never exported, UPDATE = customer exported before
				if (cust.getExportDateFin() == null)
				{
					action = "CREATE";
				}
				else
				{
					action = "UPDATE";
				}
				// The fields that follow pad the customer number with zeros to seven digits, so
				// 1234 gives 0001234, while a longer number is cut to its first seven; the default
				// business unit code is padded to three.
				line += action + SEMICOLON;
				// customer_no (= our cust. number)
				line += formatString(nf0.format(cust.getNumber()), 7, true, '0') + SEMICOLON;
				// location_code (= code of the customer's default business unit)
				line += formatString(fmt(cust.getDefaultBU().getCode()), 3, true, '0') + SEMICOLON;
				// district_no (= our cust. billing district)
				line += nf0.format(cust.getCustomerBillingInfo().getDistrict()) + SEMICOLON;
				// customer_since DATE (= our cust. date active)
				line += dateFormat.format(cust.getDateActive()) + SEMICOLON;
				//phone
				checkPhone = checkPhoneNumber(cust.getPhoneNo());
				// checkPhoneNumber always returns two entries, either of which may be null, and
				// fmt turns null into an empty field.
				String area = (String) checkPhone.get(0);
				String ph = (String) checkPhone.get(1);
				// area_code (= our cust. phone, if available; 3 leading digits)
				line += fmt(area) + SEMICOLON;
				// phone (= our cust. phone, if available; 7 last digits)
				line += fmt(ph) + SEMICOLON;
				// ok is still true until the state check, so these guards matter only after it;
				// once ok is false every later field is skipped and the partial record is
				// discarded.
				if (ok)
				{
					// customer_name (= our legal_name)
					line += fmt(cust.getLegalName()) + SEMICOLON;
				}
				// add address
				if (ok)
				{
					// street_name (= our street)
					line += fmt(cust.getMailAddress().getStreet()) + SEMICOLON;
					// complement (= our street 2)
					line += fmt(cust.getMailAddress().getStreet2()) + SEMICOLON;
					// town (= our city)
					line += fmt(cust.getMailAddress().getCity()) + SEMICOLON;
					// state (= our state; only 2 character codes are accepted)
					if (cust.getMailAddress().getState() != null && cust.getMailAddress().getState().length() == 2)
					{
						line += fmt(cust.getMailAddress().getState()) + SEMICOLON;
					}
					else
					{
						// The record is dropped rather than written with a bad state, and status
						// carries the offending value into the log.
						ok = false;
						status = res.getString("errCustState") + " " + fmt(cust.getMailAddress().getState());
					}

				}
				if (ok)
				{
					// postal_code (= our postal)
					line += fmt(cust.getMailAddress().getZipCode()) + SEMICOLON;
					// country
					line += fmt(cust.getCountry().getCode()) + SEMICOLON;
					// cust_internal_code (= our additional_info (cust.remark))
					line += fmt(cust.getRemark()) + SEMICOLON;
				}

				// Payment terms and tax code are the same fixed texts for every customer; this
				// last block also ends the record with CR LF.
				if (ok)
				{

					// payment terms
					line += "30 NET" + SEMICOLON;

					// tax_code
					line += "YES" + SEMICOLON;
					// statement_code1 (= our cust. stat. flag 1)
					line += nf0.format(cust.getCustomerBillingInfo().getStatementFlagCode()) + SEMICOLON;
					// cust_date_active
					line += dateFormat.format(cust.getDateActive()) + SEMICOLON;
					// cust_date_inactive (empty when not set)
					line += (ABSUtil.compareSQLDates(cust.getDateInactive(), ABSUtil.getABSMaxDate()) == 0 ? "" : dateFormat.format(cust.getDateInactive())) + CR + LF;
				}

				if (ok)
				{
					// Only complete records reach the file, and each is flushed as soon as it is
					// written.
					osw.write(line);
					osw.flush();
				}
				// log: write detail line
				msg = formatString(action, col[0]) + SPACE + formatString(cust.getDefaultBU().getCode(), col[1]) + SPACE + formatString(nf0.format(cust.getNumber()), col[2]) + SPACE + formatString(cust.getLegalName(), col[3]) + SPACE + formatString(cust.getMailAddress().getCity(), col[4]) + SPACE + formatString(dateFormat.format(cust.getDateActive()), col[5]) + SPACE + formatString(status, col[6]);
				// The detail line is logged for every customer, whether or not its record was
				// written.
				showMessage(log, msg);

				// update the flag in table CUSTOMER
				if (ok)
				{
					// Only written customers are marked; rejected ones add to the error count
					// instead.
					pdCustomer.updateCustomerForPosExport(cust.getID());
					totalExported += 1;
				}
				else
				{
					totalErrors += 1;
				}
			}

		}
		// log: write summary
		hlp = formatString(DASH, maxLength, false, DASH_CH);
		showMessage(log, hlp);
		hlp = res.getString("logExportedLines") + SPACE + nf0.format(totalExported);
		showMessage(log, hlp);
		hlp = res.getString("logNotExportedLines") + SPACE + nf0.format(totalErrors);
		showMessage(log, hlp);
		// final space for better visualization
		showMessage(log, " ");
	}

	/**
	 * Counts customers in the list that have no export date and whose legal name equals legalName,
	 * and returns true when at most one matches; two pending customers with the same legal name
	 * give false.
	 */
	private boolean checkCustomerLegalName(String legalName, ArrayList customers)
	{
		int i = 0;
		Iterator it = customers.iterator();
		Customer cust = null;
		while (it.hasNext())
		{
			cust = (Customer) it.next();
			if (cust.getExportDateFin() == null)
			{
				if (cust.getLegalName().equals(legalName))
				{
					i++;
				}
			}
		}
		if (i <= 1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Keeps only the digits 0 to 9 and splits them into area code and phone. "(555) 123-4567"
	 * gives the digits 5551234567, area 555 and phone 1234567; null input is treated as empty.
	 */
	private ArrayList checkPhoneNumber(String input)
	{
		String myString = input;
		if (myString == null)
		{
			myString = "";
		}

		String hlp = "";
		StringBuilder sb = new StringBuilder(hlp);
		char c = ' ';
		for (int i = 0; i < myString.length(); i++)
		{
			c = myString.charAt(i);
			if ((c == '0' || c == '1' || c == '2' || c == '3' || c == '4' || c == '5' || c == '6' || c == '7' || c == '8' || c == '9'))
			{
				sb.append(myString.charAt(i));
			}
		}
		hlp = sb.toString();
		String area = null;
		String phone = null;
		// More than seven digits give a three-digit area code. Ten or more keep the last seven as
		// the phone, and eight or nine keep everything after the area code, so 12345678 gives 123
		// and 45678.
		if (hlp.length() > 7)
		{
			area = hlp.substring(0, 3);
			if (hlp.length() >= 10)
			{
				phone = hlp.substring(hlp.length() - 7, hlp.length());
			}
			else
			{
				phone = hlp.substring(3, hlp.length());
			}
		}
		else
		{
			area = null;
			// Seven digits or fewer have no area code, and no digits at all give a null phone.
			phone = (hlp.trim().equals("") ? null : hlp);
		}

		ArrayList result = new ArrayList(2);
		result.add(0, area);
		result.add(1, phone);
		return result;
	}

	/**
	 * Writes one record per invoice line, each repeating the header fields, for every invoice that
	 * has lines. An invoice is written and marked with updateInvoiceForPosExport only if none of
	 * its turnover group codes has a non-digit; otherwise its offending line is logged and the
	 * invoice counts as one error.
	 */
	private void exportInvoices(Plant plant, OutputStreamWriter osw, FileWriter log) throws ServerArchipelException, IOException
	{

		String line;
		String msg;
		int totalExported = 0;
		int totalErrors = 0;
		showMessage(log, res.getString("logExpInvoices"));

		// log: information:
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		String hlp = sdf.format(Calendar.getInstance().getTime());

		hlp = res.getString("logExportDateTime") + hlp;
		showMessage(log, hlp);
		showMessage(log, "");

		// log: write header
		int[] col = new int[7];
		col[0] = 10; // action
		col[1] = 20; // customer
		col[2] = 20; // invoice
		col[3] = 14; // date
		col[4] = 8; // line
		col[5] = 20; // invoice total
		col[6] = 100; // status

		int maxLength = col[0] + col[1] + col[2] + col[3] + col[4] + col[5] + col[6] + col.length;

		hlp = formatString(res.getString("colInv_Action"), col[0]) + SPACE + formatString(res.getString("colInv_Customer"), col[1], true, ' ') + SPACE + formatString(res.getString("colInv_Invoice"), col[2], true, ' ') + SPACE + formatString(SPACE, col[3]) + SPACE + formatString(res.getString("colInv_Line"), col[4], true, ' ') + SPACE + formatString(res.getString("colInv_InvoiceAmount"), col[5], true, ' ') + SPACE + formatString(res.getString("colInv_Status"), col[6]);
		showMessage(log, hlp);

		hlp = formatString(SPACE, col[0]) + SPACE + formatString(res.getString("colInv_CustNr"), col[1], true, ' ') + SPACE + formatString(res.getString("colInv_InvNr"), col[2], true, ' ') + SPACE + formatString(res.getString("colInv_Date"), col[3]) + SPACE + formatString(res.getString("colInv_LineNr"), col[4], true, ' ') + SPACE + formatString(res.getString("colInv_InvAmount"), col[5], true, ' ') + SPACE + formatString(SPACE, col[6]);
		showMessage(log, hlp);

		hlp = formatString(DASH, maxLength, false, DASH_CH);
		showMessage(log, hlp);

		//
		// process all invoices to export
		//
		ArrayList invoices = pdInvoiceHeaderForExport.getInvoicesForPosExport();
		// Headers come without their lines; the lines are loaded per header in the loop.
		if (invoices != null && invoices.size() > 0)
		{

			InvoiceHeader ih = null; // we need all information related to the header
			InvoiceLine il = null; // we need all information related to the lines
			Iterator itLines = null;
			Iterator it;

			it = invoices.iterator();

			String status = "";
			boolean ok = false;
			line = "";
			msg = "";
			String action = "";

			boolean invOK = true;
			while (it.hasNext())
			{

				// The lines are loaded and attached to the header before any check, since both
				// passes iterate them.
				ih = (InvoiceHeader) (it.next());

				// get the lines
				ih.setInvoiceLines(pdInvoiceHeaderForExport.getInvoiceLinesForPosExport(ih.getID()));
				// Each invoice gets two passes: the first only checks turnover group codes and
				// stops at the first line with a non-digit code, and the second writes every line
				// only if the first found none. Lines without a turnover group pass the check.
				if (ih != null && ih.getInvoiceLines() != null && ih.getInvoiceLines().size() > 0)
				{
					// check the lines if everything is OK
					invOK = true;
					itLines = ih.getInvoiceLines().iterator();
					while (invOK && itLines.hasNext())
					{
						il = (InvoiceLine) itLines.next(); // we need all information related to the lines
						il.setInvoiceHeader(ih);
						// action=CREATE
						action = "CREATE";
						// this can be null or not supported
						if (il.getTurnoverGroup() != null && !ABSUtil.containsJustDigits(il.getTurnoverGroup().getCode()))
						{

							// mark this invoice to not be exported no matter if it has remaining amount or not!
							invOK = false;
							// Only the offending line is logged; the invoice then counts as a
							// single error below and its header isn't marked.
							status = res.getString("errInvTurnoverGroupCode") + il.getTurnoverGroup().getCode();

							double amountToExport = il.getAmount();

							// An adjustment reason switches the logged amount to the adjustment
							// amount, the same rule the written record uses.
							if (il.getAdjustmentReason() != null)
							{
								amountToExport = il.getAdjustmentAmount();
							}

							// write to msg
							msg = formatString(action, col[0]) + SPACE + formatString(nf0.format(ih.getDebtor().getNumber()), col[1], true, ' ') + SPACE + formatString(nf0.format(ih.getInvoiceNumber()), col[2], true, ' ') + SPACE + formatString(dateFormat.format(ih.getInvoiceDate()), col[3]) + SPACE + formatString(nf0.format(il.getLineNumber()), col[4], true, ' ') + SPACE + formatString(nfAmount.format(ABSUtil.round(amountToExport, MAX_NUMBER_OF_DECIMALS)), col[5], true, ' ') + SPACE + formatString(status, col[6]);
							showMessage(log, msg);

						}
					}

					if (invOK)
					{
						// Second pass over the same lines, now building and writing each record.
						itLines = ih.getInvoiceLines().iterator(); // we need all information related to the lines
						while (itLines.hasNext())
						{

							il = (InvoiceLine) itLines.next(); // we need all information related to the lines

							line = "";
							msg = "";
							status = res.getString("logStatusOK");
							ok = true;

							// header + detail
							line += "ABS" + SEMICOLON;
							// action=CREATE=new invoice
							action = "CREATE";
							line += action + SEMICOLON;
							// customer_no (= our debtor number)
							line += formatString(fmt(nf0.format(ih.getDebtor().getNumber())), 7, true, '0') + SEMICOLON;
							// invoice_type 'INVOICE'
							line += "INVOICE" + SEMICOLON;
							// originating_location_code: 3 chars (invoice business unit code)
							String plantStr = formatString(ih.getInvoiceBusinessUnit().getCode(), 3, true, '0');
							// Business unit code padded with zeros to three characters, so 12
							// gives 012; kept in plantStr because the GL account below repeats it.
							line += plantStr + SEMICOLON;
							// district_no (= debtor billing district)
							line += fmt(nf0.format(ih.getDebtor().getCustomerBillingInfo().getDistrict())) + SEMICOLON;
							// invoice_number - our invoice number
							line += fmt(nf0.format(ih.getInvoiceNumber())) + SEMICOLON;
							// invoice_date (= our invoice date in dd-MMM-yyyy)
							line += dateFormat.format(ih.getInvoiceDate()) + SEMICOLON;
							// invoice_due_date (= our invoice date)
							line += dateFormat.format(ih.getInvoiceDate()) + SEMICOLON;
							// total
							line += fmt(nfAmount.format(ABSUtil.round(ih.getPayThisAmount(), MAX_NUMBER_OF_DECIMALS))) + SEMICOLON;
							// comments
							String reference = fmt(il.getDescription());
							// The line description is cut to 30 characters for the comments field.
							if (reference != null && !reference.equals(""))
								reference = reference.substring(0, Math.min(30, reference.length()));
							line += reference + SEMICOLON;
							// line_number
							line += fmt(nf0.format(il.getLineNumber())) + SEMICOLON;

							// create GL account for the detail line; first check if we have the turnover group code numeric

							hlp = "";
							// The turnover group code is cut or zero-padded to six characters, and
							// no group gives 000000; with code 4100 and plant 012 the account
							// reads 01.012.004100.01.000.00000.
							if (il.getTurnoverGroup() != null)
							{
								hlp = il.getTurnoverGroup().getCode();
								if (hlp.length() > 6)
									hlp = hlp.substring(0, 6);
								else
									hlp = formatString(hlp, 6, true, '0');
							}
							if (hlp == null || hlp.equals(""))
								hlp = "000000";

							// A line failing here stays out of the file, yet the rest of the
							// invoice is still written and the header still marked.
							if (!ABSUtil.containsJustDigits(hlp))
							{
								ok = false;
								status = res.getString("errInvTurnoverGroupCode") + hlp;
							}

							hlp = "01" + "." + plantStr + "." + hlp + "." + "01" + "." + "000" + "." + "00000";
							line += hlp + SEMICOLON;

							// amount
							double amountToExport = il.getAmount();

							if (il.getAdjustmentReason() != null)
							{
								amountToExport = il.getAdjustmentAmount();
							}

							line += fmt(nfAmount.format(ABSUtil.round(amountToExport, MAX_NUMBER_OF_DECIMALS))) + SEMICOLON;
							// line_flag always 1
							line += "1" + SEMICOLON;
							//description
							hlp = "";
							// only if InvoiceLineProduct =>
							if (il instanceof InvoiceLineProduct && ((InvoiceLineProduct) il).getWearerEmployment() != null)
								hlp = fmt(nf0.format((((InvoiceLineProduct) il).getWearerEmployment().getWearer().getWearerNumber()))) + " " + fmt(((InvoiceLineProduct) il).getWearerEmployment().getWearer().getFullName()) + " ";
							hlp += fmt(il.getCode()) + " " + fmt(il.getDescription());
							line += hlp + SEMICOLON;
							// mfg_part_number (= our customer number)
							line += formatString(fmt(nf0.format(ih.getCustomer().getNumber())), 10, true, ' ') + SEMICOLON;
							// quantity (no decimals accepted; must truncate decimals!!!)
							hlp = String.valueOf(il.getBilledQty());
							// The billed quantity is cut at the dot of its decimal text, so 12.75
							// gives 12 and 1234.0 gives 1234, which formatStringSeparator turns
							// into 1,234.
							hlp = hlp.substring(0, hlp.indexOf('.'));
							line += formatStringSeparator(hlp) + SEMICOLON;
							// unit price
							if (il.getPrice() > 0)
							{
								// With a dot separator 1234.5 prints as 1234.50 and only the
								// integer part is grouped, giving 1,234.50; text without a dot is
								// passed whole to formatStringSeparator.
								hlp = nfAmount.format(ABSUtil.round(il.getPrice(), MAX_NUMBER_OF_DECIMALS));

								int first_pos = hlp.indexOf('.');
								if (first_pos < 0)
								{
									line += formatStringSeparator(hlp) + SEMICOLON;
								}
								else
								{
									hlp = formatStringSeparator(hlp.substring(0, first_pos)) + hlp.substring(first_pos, hlp.length());
									line += hlp + SEMICOLON;
								}
							}
							else
							{
								// A zero or negative price prints as a bare 0.
								line += '0' + SEMICOLON;
							}

							// purchase order
							hlp = "";
							if (ih.getPurchaseOrder() != null)
								hlp = ih.getPurchaseOrder();
							line += hlp + CR + LF;

							//
							// write the line
							//
							if (ok)
							{
								// Each record is written and flushed on its own, so earlier lines
								// stay in the file when a later line fails.
								osw.write(line);
								osw.flush();
							}
							// write to msg
							msg = formatString(action, col[0]) + SPACE + formatString(nf0.format(ih.getDebtor().getNumber()), col[1], true, ' ') + SPACE + formatString(nf0.format(ih.getInvoiceNumber()), col[2], true, ' ') + SPACE + formatString(dateFormat.format(ih.getInvoiceDate()), col[3]) + SPACE + formatString(nf0.format(il.getLineNumber()), col[4], true, ' ') + SPACE + formatString(nfAmount.format(ABSUtil.round(amountToExport, MAX_NUMBER_OF_DECIMALS)), col[5], true, ' ') + SPACE + formatString(status, col[6]);
							showMessage(log, msg);
							// invOK is already true in this pass, so this records whether the
							// current line passed; here counters count lines, while a rejected
							// invoice counts once.
							invOK = (invOK && ok);
							// update the counter ... we need all the lines of the invoice!!!!
							if (ok)
								totalExported += 1;
							else
								totalErrors += 1;

						} // end loop on lines

						// after loop on lines => update the flag for the header
						pdInvoiceHeaderForExport.updateInvoiceForPosExport(ih.getID());
					}
					else
					{
						// A rejected invoice adds one to the error count however many lines it
						// has.
						totalErrors += 1;
					}

				} // end of ih has lines

				// Each processed header is removed from the list returned by
				// getInvoicesForPosExport; headers without lines are removed without being written
				// or counted.
				it.remove();
			} // end loop on headers

		}

		// log: write summary
		hlp = formatString(DASH, maxLength, false, DASH_CH);
		showMessage(log, hlp);
		hlp = res.getString("logExportedLines") + SPACE + nf0.format(totalExported);
		showMessage(log, hlp);
		hlp = res.getString("logNotExportedLines") + SPACE + nf0.format(totalErrors);
		showMessage(log, hlp);
		// final space for better visualization
		showMessage(log, " ");
	}

	/**
	 * Puts a comma before every group of three characters counted from the right, for example
	 * "1234" becomes "1,234" and "-123" stays "-123".
	 */
	private String formatStringSeparator(String hlp)
	{
		StringBuilder new_hlp = new StringBuilder("");

		for (int i = 0; i < hlp.length(); i++)
		{
			// The minus check stops a comma directly after a leading sign: "-123456" gives
			// "-123,456" and "1234567" gives "1,234,567".
			if (i != 0 && hlp.charAt(i - 1) != '-' && (hlp.length() - i) % 3 == 0)
			{
				new_hlp.append(",");
			}
			new_hlp.append(hlp.charAt(i));
		}

		return new_hlp.toString();
	}

	/**
	 * Writes purchase order line records, header pass by header pass. A pass builds every line's
	 * record first and writes, logs and persists them only if all lines passed; one bad line holds
	 * back the whole pass and clears success. Returns the number of rows written, which export
	 * ignores.
	 */
	private long exportPurchaseOrders(Plant plant, OutputStreamWriter osw, FileWriter log) throws ServerArchipelException, IOException
	{

		String line;
		String msg;
		int totalExported = 0;
		int totalErrors = 0;
		// header
		showMessage(log, res.getString("logExpPOH"));

		// log: information:
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		String hlp = sdf.format(Calendar.getInstance().getTime());

		hlp = res.getString("logExportDateTime") + hlp;
		showMessage(log, hlp);
		showMessage(log, "");

		// log: write header
		int[] col = new int[8];
		col[0] = 10; // action
		col[1] = 15; // supplier
		col[2] = 15; // po number
		col[3] = 15; // date
		col[4] = 15; // line
		col[5] = 15; // amount
		col[6] = 15; // quantity
		col[7] = 40; // status

		int maxLength = 0;

		for (int i = 0; i <= 7; i++)
		{
			maxLength += col[i];
		}
		// Eight widths total 140, and adding col.length gives a 148-character rule.
		maxLength += col.length;

		hlp = formatString(res.getString("colInv_Action"), col[0]) + SPACE + formatString(res.getString("colSupplier"), col[1]) + SPACE + formatString(res.getString("colPoh_Number"), col[2]) + SPACE + formatString(res.getString("colInv_Date"), col[3]) + SPACE + formatString(res.getString("colPol_Line"), col[4]) + SPACE + formatString(res.getString("colQty"), col[5]) + SPACE + formatString(res.getString("colPol_Amount"), col[6]) + SPACE + formatString(res.getString("colCust_Status"), col[7]);
		showMessage(log, hlp);
		hlp = formatString(DASH, maxLength, false, DASH_CH);
		showMessage(log, hlp);

		//
		// process all purchase orders to export
		//
		ArrayList pohList = pdPurchaseOrderHeader.getPOHForPosExport();
		if (pohList != null && pohList.size() != 0)
		{

			PurchaseOrderHeader poh = null; // we need all information related to the header
			PurchaseOrderLine pol = null; // we need all information related to the lines
			Iterator itLines = null;
			Iterator itPOH;

			itPOH = pohList.iterator();

			String status = "";
			boolean okPOH = false;
			boolean okPOL = false;

			line = "";
			msg = "";
			String action = "";
			int intAction;
			int polIntAction;
			String line_poh = "";
			ArrayList polForUpdate = null;
			HashMap itemPolForUpdate = null;
			String polAction;

			while (itPOH.hasNext())
			{

				// Headers are handled one at a time, and each pass below reads all of the header's
				// lines, deleted ones included.
				poh = (PurchaseOrderHeader) (itPOH.next());

				// process the lines + setup the corresponding fields for each line
				// it returns ALL the lines (including deleted lines!!!)
				if (poh != null && poh.getAllPurchaseOrderLines() != null && poh.getAllPurchaseOrderLines().size() != 0)
				{
					// HEADER 0 = new po (all lines are new)
					// 1 = po not exported yet and not in status 50
					// 2 = cancel po
					// -1 = po already exported => 3 new/changed po line
					// 4 = cancelled quantities of a new po
					// 5 = ordered and cancelled quantities changed: ordered difference
					// 6 = ordered and cancelled quantities changed: cancelled difference
					intAction = getAction_POH(poh);
					int maxActionPO = 0;
					line = "";
					// new po: a second pass exports the cancelled quantities
					if (intAction == 0)
						maxActionPO = 1;
					// Codes 0 and 1 export as CREATE and code 2 as CANCEL; under code -1 each line
					// picks its own action below.
					if (intAction == 0 || intAction == 1)
					{
						action = "CREATE";
					}
					else if (intAction == 2)
					{
						action = "CANCEL";
						maxActionPO = 0;
					}

					// Pass 0 uses the header code; for a new PO pass 1 repeats every line as
					// CANCEL with code 4, which getQty turns into the negated cancelled quantity.
					for (int k = 0; k <= maxActionPO; k++)
					{
						if (k == 1)
						{
							//refresh , set again action poh
							intAction = 4;
							action = "CANCEL";
						}
						// get po header fields
						line_poh = nf0.format(poh.getPurchaseOrderNumber()) + SEMICOLON;
						line_poh += nf0.format(poh.getSupplier().getSupplierNumber()) + SEMICOLON;
						line_poh += dateFormat.format(poh.getApprovalDate()) + SEMICOLON;
						line_poh += "Standard" + SEMICOLON;
						itLines = poh.getAllPurchaseOrderLines().iterator(); // we need all information related to the lines

						okPOH = true;
						// A fresh list for each pass, so pass 1 of a new PO is written or held
						// back independently of pass 0.
						polForUpdate = new ArrayList();
						while (itLines.hasNext())
						{
							polIntAction = intAction;

							polAction = new String(action);
							pol = (PurchaseOrderLine) itLines.next(); // we need all information related to the lines

							if (polIntAction == -1)
							{
								// Under an exported header, lines use code 3: UPDATE when the line
								// has no real export date (null or the ABS max timestamp) or its
								// ordered quantity differs from the exported one, otherwise CANCEL
								// when only the cancelled quantity differs. A line with neither
								// change keeps the header's action.
								polIntAction = 3;
								// line not exported yet or ordered quantity changed
								if (!(pol.getFinExpDate() != null && ABSUtil.compareTimestamps(pol.getFinExpDate(), ABSUtil.getABSMaxTimestamp(), false) != 0 && pol.getQuantityOrdered() == pol.getFinExpQtyOrdered()))
								{
									polAction = "UPDATE";
								}
								//CHECK completed or cancel
								else if (pol.getFinExpDate() != null && ABSUtil.compareTimestamps(pol.getFinExpDate(), ABSUtil.getABSMaxTimestamp(), false) != 0 && pol.getQuantityOrdered() == pol.getFinExpQtyOrdered())
								{
									if (pol.getQuantityCancelled() != pol.getFinExpQtyCancelled())
										polAction = "CANCEL";
								}
							}

							int maxactionPOL = 0;

							// ordered and cancelled quantities both changed: export the line a second time as CANCEL
							if (pol.getQuantityOrdered() != pol.getFinExpQtyOrdered() && pol.getQuantityCancelled() != pol.getFinExpQtyCancelled())
							{
								maxactionPOL = 1;
								polIntAction = 5;
							}

							// Looked up once per line and shared by both rows of a split line.
							WorkOrder workorder = this.pdWorkOrder.getWOInfoForPOExportPOS(pol.getID());
							for (int j = 0; j <= maxactionPOL; j++)
							{
								if (j == 1 && maxactionPOL == 1)
								{
									polAction = "CANCEL";
									polIntAction = 6;
								}
								// Each row starts afresh with its action and the shared header
								// fields.
								line = "ABS" + SEMICOLON;
								line += polAction + SEMICOLON;
								line += line_poh;

								msg = "";
								// Status and okPOL are reset per row, so the second row of a split
								// line is validated again.
								status = res.getString("logStatusOK");
								okPOL = true;

								// ship_to_location: business unit of the work order, otherwise of the PO

								String sLOCATION = poh.getBusinessUnit().getCode();
								String sADDRESS_LINE1 = poh.getBusinessUnit().getPlant().getAddress().getStreet();
								String sADDRESS_LINE2 = poh.getBusinessUnit().getPlant().getAddress().getStreet2();
								String sCITY = poh.getBusinessUnit().getPlant().getAddress().getCity();
								String sSTATE = poh.getBusinessUnit().getPlant().getAddress().getState();
								String sZIP = poh.getBusinessUnit().getPlant().getAddress().getZipCode();
								String sCOUNTY = poh.getBusinessUnit().getPlant().getAddress().getCounty();
								// A work order with a business unit replaces the PO's business
								// unit code and plant address as the ship-to.
								if (workorder != null && workorder.getBusinessUnit() != null)
								{
									sLOCATION = workorder.getBusinessUnit().getCode();
									sADDRESS_LINE1 = workorder.getBusinessUnit().getPlant().getAddress().getStreet();
									sADDRESS_LINE2 = workorder.getBusinessUnit().getPlant().getAddress().getStreet2();
									sCITY = workorder.getBusinessUnit().getPlant().getAddress().getCity();
									sSTATE = workorder.getBusinessUnit().getPlant().getAddress().getState();
									sZIP = workorder.getBusinessUnit().getPlant().getAddress().getZipCode();
									sCOUNTY = workorder.getBusinessUnit().getPlant().getAddress().getCounty();

								}
								// Location code padded with zeros to three characters, so 7 gives
								// 007.
								line += formatString(sLOCATION, 3, true, '0') + SEMICOLON;
								// ship_to_address_line1
								line += fmt(sADDRESS_LINE1 != null ? sADDRESS_LINE1 : "") + SEMICOLON;
								// ship_to_address_line2
								line += fmt(sADDRESS_LINE2 != null ? sADDRESS_LINE2 : "") + SEMICOLON;
								// ship_to_city (max 25 chars)
								String city = fmt(sCITY != null ? sCITY : "");
								// City, state and postal code are cut to 25, 2 and 10 characters,
								// after fmt has removed line breaks and semicolons.
								if (!city.equals("") && city.length() > 25)
								{
									city = city.substring(0, 25);
								}
								line += city + SEMICOLON;

								// ship_to_state (max 2 chars)
								String state = fmt(sSTATE != null ? sSTATE : "");
								if (!state.equals("") && state.length() > 2)
								{
									state = state.substring(0, 2);
								}
								line += state + SEMICOLON;
								// ship_to_postal_code (max 10 chars)
								String zipcode = fmt(sZIP != null ? sZIP : "");
								if (!zipcode.equals("") && zipcode.length() > 10)
								{
									zipcode = zipcode.substring(0, 10);
								}
								line += zipcode + SEMICOLON;
								// ship_to county
								line += fmt(sCOUNTY != null ? sCOUNTY : "") + SEMICOLON;
								// tax code: only T or R are accepted
								if (pol.getTaxCode() != null && (pol.getTaxCode().equals("T") || pol.getTaxCode().equals("R")))
								{
									line += pol.getTaxCode() + SEMICOLON;
								}
								else
								{
									// A missing or other tax code fails the row and also skips the
									// payment terms check; the partial record is never written
									// because the whole pass is held back.
									status = res.getString("errTaxCode");
									okPOL = false;
								}

								//payment_terms... this cannot be null and must be one of the supported terms
								if (okPOL)
								{
									String descPaymentTerm = poh.getSupplier().getPaymentTerms();
									// Payment terms must exactly match one of the six texts in
									// isValidPaymentTerms.
									if (!isValidPaymentTerms(descPaymentTerm))
									{
										status = res.getString("errPaymentTerms");
										okPOL = false;
									}
									else
									{
										line += fmt(descPaymentTerm) + SEMICOLON;
									}
								}

								//append the po remark --> line comment !!
								if (poh.getRemark() == null || poh.getRemark().equals(""))
								{
									// An empty remark gives an empty field, keeping the column
									// count.
									line += SEMICOLON;
								}
								else
								{
									// remarks with quotes, semicolons or more than 100 chars are left empty

									String remark = poh.getRemark();
									// Such remarks are left out instead of cut, so once this check
									// passes the 100-character limit below never shortens
									// anything.
									if (remark.contains(DOUBLEQUOTES) || remark.contains(SEMICOLON) || remark.length() > 100)
									{
										line += SEMICOLON;
									}
									else
									{
										remark = fmt(poh.getRemark());
										line += remark.substring(0, Math.min(100, remark.length())) + SEMICOLON;
									}

								}

								// remark of the approval user
								if (poh.getApprovalUser_id() != -999)
								{
									try
									{
										// -999 marks a header without an approval user; a profile
										// that can't be loaded leaves the field empty, and finally
										// still adds the separator so the column count holds.
										SysUserProfile systemUser = new SysUserProfile(poh.getApprovalUser_id());
										pdSysUserProfile.loadInfo(systemUser);
										line += fmt(systemUser.getRemark());
									} catch (Exception e)
									{
									}
									finally
									{
										line += SEMICOLON;
									}
								}
								else
								{
									line += SEMICOLON;
								}

								// confirmation user id
								line += nf0.format(pol.getConfirmationUser_id()) + SEMICOLON;
								// product description: supplier product code, product code and size
								String line_desc = pol.getSupplierProductCode() + SPACE + pol.getProduct().getCode() + SPACE + pol.getSizeDefinition().getCode();
								// Supplier product code, product code and size joined by spaces;
								// none of the three goes through fmt.
								line += line_desc + SEMICOLON;
								// line amount
								long qtyPOL = getQty(pol, polIntAction);
								line += nfAmount.format(ABSUtil.round((qtyPOL * pol.getPurchasePrice()), MAX_NUMBER_OF_DECIMALS)) + SEMICOLON;

								// quantity
								line += nfAmount.format(ABSUtil.round(qtyPOL, MAX_NUMBER_OF_DECIMALS)) + SEMICOLON;
								//= unit of measure
								line += "EACH" + SEMICOLON;

								// unit price
								line += nfAmount.format(ABSUtil.round(pol.getPurchasePrice(), MAX_NUMBER_OF_DECIMALS)) + SEMICOLON;

								// set GL account code for line
								// check if we have the turnover group code numeric
								hlp = "";
								if (pol.getTurnoverGroup() != null)
									hlp = pol.getTurnoverGroup().getCode();

								// No turnover group code fails the row with msgErrTurnoverGroup;
								// the non-digit check below runs only while the row is still OK.
								if (hlp == null || hlp.equals(""))
								{
									hlp = "000000";

									okPOL = false;
									status = res.getString("msgErrTurnoverGroup");
								}

								if (okPOL && !ABSUtil.containsJustDigits(hlp))
								{
									okPOL = false;
									status = res.getString("errInvTurnoverGroupCode") + hlp;
								}
								// plant code of the PO or of the work order
								String plantStr = formatString(poh.getBusinessUnit().getCode(), 3, true, '0');
								// Like the ship-to test above, it uses the work order's business
								// unit when a work order with a business unit exists.
								if (workorder != null && workorder.getBusinessUnit() != null)
								{
									plantStr = formatString(workorder.getBusinessUnit().getCode(), 3, true, '0');
								}

								// Same GL account layout as the invoice export, with the PO or
								// work order plant code.
								hlp = "01" + "." + plantStr + "." + hlp + "." + "01" + "." + "000" + "." + "00000";
								line += hlp + SEMICOLON;

								// log line

								msg = formatString(polAction, col[0]) + SPACE + formatString(nf0.format(poh.getSupplier().getSupplierNumber()), col[1]) + SPACE + formatString(nf0.format(poh.getPurchaseOrderNumber()), col[2]) + SPACE + formatString(poh.getFinExpDate() == null ? "" : dateFormat.format(poh.getFinExpDate()), col[3]) + SPACE + formatString(nf0.format(pol.getConfirmationUser_id()), col[4]) + SPACE + formatString(nfAmount.format(ABSUtil.round((qtyPOL * pol.getPurchasePrice()), MAX_NUMBER_OF_DECIMALS)), col[5]) + SPACE + formatString(nfAmount.format(ABSUtil.round(qtyPOL, MAX_NUMBER_OF_DECIMALS)), col[6]) + SPACE;

								// update fin_exp_qty_ordered, fin_exp_qty_cancelled, last_exp_timestamp so the next time we have a smaller amount

								if (okPOL)
								{
									// These changes happen on the in-memory line before the pass
									// outcome is known and are saved only by updatePOLForPosExport
									// when the pass succeeds. The cancelled snapshot waits for the
									// last row because row code 6 compares the current cancelled
									// quantity with the old snapshot.
									pol.setFinExpDate(new java.sql.Timestamp(System.currentTimeMillis()));
									pol.setFinExpQtyOrdered(pol.getQuantityOrdered());
									if (j == maxactionPOL)
									{
										pol.setFinExpQtyCancelled(pol.getQuantityCancelled());
									}
								}
								else
								{
									// One failing row holds back every row of this pass.
									okPOH = false;
								}

								// keep the PO line for the update
								itemPolForUpdate = new HashMap();
								// An entry is kept per row rather than per line, so a split line
								// is written twice and saved twice.
								itemPolForUpdate.put("POL", pol);
								itemPolForUpdate.put("msgDatFile", line);
								itemPolForUpdate.put("msgLogFile", msg);
								itemPolForUpdate.put("status", status);

								polForUpdate.add(itemPolForUpdate);

							}
						}

						//
						// writes: only if everything was OK
						//
						if (okPOH)
						{
							Iterator itPolForUpdate = polForUpdate.iterator();
							while (itPolForUpdate.hasNext())
							{
								HashMap h = (HashMap) itPolForUpdate.next();
								// The CR LF ending is added only here, when the row is written.
								osw.write((String) h.get("msgDatFile") + CR + LF);
								osw.flush();

								String logMsg = (String) h.get("msgLogFile") + formatString((String) h.get("status"), col[7]);
								showMessage(log, logMsg);

								pdPurchaseOrderLine.updatePOLForPosExport((PurchaseOrderLine) h.get("POL"));
								totalExported++;
							}
							// The header is marked only after all its rows are written and saved.
							pdPurchaseOrderHeader.updatePOHForPosExport(poh.getID());
						}
						else
						{
							Iterator itPolForUpdate = polForUpdate.iterator();
							while (itPolForUpdate.hasNext())
							{
								HashMap h = (HashMap) itPolForUpdate.next();

								String newStatus = (String) h.get("status");
								// OK rows are relabelled as not exported, so the log shows they
								// were held back by another row.
								if (newStatus.equals(res.getString("logStatusOK")))
								{
									newStatus = res.getString("logStatusOKNotExported");
								}
								String logMsg = (String) h.get("msgLogFile") + formatString(newStatus, col[7]);
								showMessage(log, logMsg);

								totalErrors++;
							}

							// Clearing success makes export throw after it has committed and
							// cleaned up.
							success = false;
						}

					}
				} // end of poh has lines
			} // end loop on PO headers
		}

		else
		{
			// With no headers only errNoRows is logged, with no summary, and 0 is returned.
			hlp = res.getString("errNoRows");
			showMessage(log, hlp);
			return 0L;
		}

		// log: write summary

		hlp = formatString(DASH, maxLength, false, DASH_CH);
		showMessage(log, hlp);
		hlp = res.getString("logExportedLines") + SPACE + nf0.format(totalExported);
		showMessage(log, hlp);
		hlp = res.getString("logNotExportedLines") + SPACE + nf0.format(totalErrors);
		showMessage(log, hlp);
		// final space for better visualization
		showMessage(log, " ");
		return totalExported;
	}

	// 0 = status 50 and never exported (new PO)
	// 2 = status 50, already exported and changed after the export (cancel)
	// -1 = already exported otherwise
	// 1 = never exported and not in status 50
	private int getAction_POH(PurchaseOrderHeader poh)
	{
		// if POH never exported =>> CREATE
		if ("50".equals(poh.getStatus().getCode()) && (poh.getFinExpDate() == null || ABSUtil.compareSQLDates(poh.getFinExpDate(), ABSUtil.getABSMaxDate()) == 0))
			return 0;
		// already exported
		else if (poh.getFinExpDate() != null && ABSUtil.compareSQLDates(poh.getFinExpDate(), ABSUtil.getABSMaxDate()) != 0)
		{
			//cancel resend
			if ("50".equals(poh.getStatus().getCode()) && poh.getFinExpDate() != null && ABSUtil.compareSQLDates(poh.getFinExpDate(), ABSUtil.getABSMaxDate()) != 0 && ABSUtil.compareSQLDates(poh.getFinExpDate(), poh.getTimestamp()) < 0)
			{
				// Status 50 with an export date earlier than the header timestamp means the PO
				// changed after its export, and it is resent as a cancel.
				return 2;
			}
			// Exported and either not in status 50 or unchanged since; exportPurchaseOrders then
			// lets each line choose its own action.
			return -1;
		}
		else
			return 1;
	}

	/**
	 * Maps a row code to a signed quantity. Code 2 returns cancelled minus the cancelled quantity
	 * already exported, so 5 and 2 give 3. Code 3 returns ordered minus cancelled only for a line
	 * without a real export date. Codes 5 and 6 return the change since export: ordered 12 against
	 * 10 gives 2, and exported cancelled 0 against current 3 gives -3.
	 */
	private long getQty(PurchaseOrderLine pol, int action)
	{
		if (action == 4) // cancelled quantity as negative value
		{
			return -(pol.getQuantityCancelled());
		}
		else if (action == 0)
		{
			//action = create
			return pol.getQuantityOrdered();
		}
		else if (action == 1)
		{
			// remaining ordered quantity
			return (pol.getQuantityOrdered() - pol.getQuantityCancelled());
		}
		else if (action == 2)
		{
			//action = cancel
			return (pol.getQuantityCancelled() - pol.getFinExpQtyCancelled());
		}
		else if (action == 3 && (pol.getFinExpDate() == null || ABSUtil.compareTimestamps(pol.getFinExpDate(), ABSUtil.getABSMaxTimestamp(), false) == 0))
		{
			return (pol.getQuantityOrdered() - pol.getQuantityCancelled());
		}
		else if (action == 5 && pol.getQuantityOrdered() != pol.getFinExpQtyOrdered())
		{
			return pol.getQuantityOrdered() - pol.getFinExpQtyOrdered();
		}
		else if (action == 6 && pol.getQuantityCancelled() != pol.getFinExpQtyCancelled())
		{
			return (pol.getFinExpQtyCancelled() - pol.getQuantityCancelled());
		}

		// Code 3 on an already exported line, or codes 5 and 6 with no change, end here with 0.
		return 0L;
	}

	/**
	 * Writes one CREATE record per receipt returned for the plant and skips null entries. No field
	 * is validated, so totalErrors stays 0, and no export flag is updated in this method. With no
	 * receipts only errNoRows is logged, without a summary.
	 */
	private void exportReceipts(Plant plant, OutputStreamWriter osw, FileWriter log) throws ServerArchipelException, IOException
	{

		String line;
		String msg;
		int totalExported = 0;
		int totalErrors = 0;
		// header
		showMessage(log, res.getString("logExpPOH"));

		// log: information:
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		String hlp = sdf.format(Calendar.getInstance().getTime());

		hlp = res.getString("logExportDateTime") + hlp;
		showMessage(log, hlp);
		showMessage(log, "");

		// log: write header
		int[] col = new int[7];
		col[0] = 12; // po number
		col[1] = 20; // supplier
		col[2] = 20; // receipt number
		col[3] = 20; // date
		col[4] = 30; // line
		col[5] = 30; // quantity

		// Six widths total 132; col.length is 7 because col[6] is left at 0, giving a
		// 139-character rule.
		int maxLength = col[0] + col[1] + col[2] + col[3] + col[4] + col[5] + col.length;

		hlp = formatString(res.getString("colPoh_Number"), col[0]) + SPACE

+ formatString(res.getString("colSupplier"), col[1]) + SPACE + formatString(res.getString("colReceiptNr"), col[2]) + SPACE + formatString(res.getString("colInv_Date"), col[3]) + SPACE + formatString(res.getString("colPol_Line"), col[4]) + SPACE + formatString(res.getString("colQty"), col[5]);
		showMessage(log, hlp);
		hlp = formatString(DASH, maxLength, false, DASH_CH);
		showMessage(log, hlp);

		//
		// process all stock receipts to export
		//
		ArrayList srhList = pdReceiveInStockHistory.getRSHForPosExport(plant);

		if (srhList != null && srhList.size() != 0)
		{

			ReceiveInStockHistory rsh = null; // we need all information related to the header
			Iterator itSRH;

			itSRH = srhList.iterator();
			line = "";
			msg = "";

			// Null entries are skipped without being logged or counted.
			while (itSRH.hasNext())
			{

				rsh = (ReceiveInStockHistory) (itSRH.next());
				if (rsh == null)
					continue;

				// receipt fields
				line = "ABS" + SEMICOLON;
				line += "CREATE" + SEMICOLON; // action
				line += nf0.format(rsh.getPurchaseOrderNumber()) + SEMICOLON;
				line += nf0.format(rsh.getSystemUserID()) + SEMICOLON;

				line += nf0.format(rsh.getReceiptNumber()) + SEMICOLON;
				line += formatString(rsh.getProcessBusinessUnit().getCode(), 3, true, '0') + SEMICOLON;
				line += nf0.format(rsh.getID()) + SEMICOLON; // po_line

				// A receipt without a receive date gets an empty date field.
				line += (rsh.getReceiveDate() == null ? "" : dateFormat.format(rsh.getReceiveDate())) + SEMICOLON;
				line += nfAmount.format(ABSUtil.round(rsh.getQuantity(), MAX_NUMBER_OF_DECIMALS)) + SEMICOLON;
				line += "EACH" + SEMICOLON;

				line += fmt(rsh.getLocationCode()) + SEMICOLON;
				line += fmt(rsh.getRowCode());
				line += CR + LF;

				// Every record built is written and flushed, with no condition.
				osw.write(line);
				osw.flush();

				// write to msg
				msg = formatString(nf0.format(rsh.getPurchaseOrderNumber()), col[0]) + SPACE + formatString(nf0.format(rsh.getSystemUserID()), col[1]) + SPACE + formatString(nf0.format(rsh.getReceiptNumber()), col[2]) + SPACE + formatString(rsh.getReceiveDate() == null ? "" : dateFormat.format(rsh.getReceiveDate()), col[3]) + SPACE + formatString(nf0.format(rsh.getID()), col[4]) + SPACE + formatString(nfAmount.format(ABSUtil.round(rsh.getQuantity(), MAX_NUMBER_OF_DECIMALS)), col[4]);

				showMessage(log, msg);
				totalExported++;
			} // end loop on rsh

			// log: write summary
			hlp = formatString(DASH, maxLength, false, DASH_CH);
			showMessage(log, hlp);
			hlp = res.getString("logExportedLines") + SPACE + nf0.format(totalExported);
			showMessage(log, hlp);
			hlp = res.getString("logNotExportedLines") + SPACE + nf0.format(totalErrors);
			showMessage(log, hlp);
			// final space for better visualization
			showMessage(log, " ");
			return;
		}
		else
		{
			hlp = res.getString("errNoRows");
			showMessage(log, hlp);
		}

	}

	/**
	 * Writes an IH header record and ID detail records for one invoice and returns a two-entry
	 * list of Long: rows written, then errors. Being static, it relies on res, nf0, nfAmount and
	 * dateFormat_dailyInv set by an earlier initialize. An invoice without lines returns 0 and 0.
	 */
	public static ArrayList exportoneInvDailyLine(Plant plant, InvoiceHeader ih, OutputStreamWriter osw, FileWriter log) throws ServerArchipelException, IOException
	{
		ArrayList result = new ArrayList();

		if (ih == null || ih.getInvoiceLines() == null || ih.getInvoiceLines().size() == 0)
		{
			result.add((long) 0);
			result.add((long) 0);
			return result;
		}

		String line = "";
		String msg = "";
		String status = "";

		boolean okExp = true;

		// count parameters
		long statusResultOk = 0;
		long statusError = 0;

		// Header status starts as OK; only the legacy code check below can change it.
		status = res.getString("logStatusOK");

		// IH marks the header record type in the daily CSV, and ID marks the detail records.
		line = "IH" + SEMICOLON;
		// debtor and customer must both have a legacy code
		if (ih.getDebtor().getLegacyCustomerNumber() == null
				|| ih.getDebtor().getLegacyCustomerNumber().equals("")
				|| ih.getCustomer().getLegacyCustomerNumber() == null
				|| ih.getCustomer().getLegacyCustomerNumber().equals(""))
		{
			status = res.getString("msgErrLegacyCode");
			okExp = false;
		}

		String accKey = "";
		String billToCustNr = "";

		// The debtor's legacy code gives the account key, cut to 8 characters; the customer's code
		// is cut to 7, uppercased by fmt_csv and left-padded with zeros, so 4521 gives 0004521.
		if (okExp)
		{
			// ACCOUNT KEY --> first 8 chars of the debtor legacy code
			accKey = fmt_csv(ih.getDebtor().getLegacyCustomerNumber().substring(0, Math.min(8, ih.getDebtor().getLegacyCustomerNumber().length())));
			// BILL to CUSTOMER NR
			billToCustNr = fmt_csv(ih.getCustomer().getLegacyCustomerNumber().substring(0, Math.min(7, ih.getCustomer().getLegacyCustomerNumber().length())));
			billToCustNr = formatString(billToCustNr, 7, true, '0');
		}
		// ACCOUNT KEY

		line += accKey + SEMICOLON;

		//order nr 4-5
		line += "0000" + SEMICOLON;

		//BILLTOCUSTOMER NR
		line += billToCustNr + SEMICOLON;

		//name 11-35
		//DEBTOR NAME !!!

		line += fmt_csv(ih.getDebtor().getName() != null ? ih.getDebtor().getName().substring(0, Math.min(25, ih.getDebtor().getName().length())) : "") + SEMICOLON;
		//tot net amount
		line += String.valueOf(nfAmount.format(ABSUtil.round(ih.getPayThisAmount(), MAX_NUMBER_OF_DECIMALS))).replaceAll(",", ".") + SEMICOLON;
		//invoice nr
		line += nf0.format(ih.getInvoiceNumber()) + SEMICOLON;
		//invoice date
		line += dateFormat_dailyInv.format(ih.getInvoiceDate()) + SEMICOLON;

		//house number
		line += (ih.getHouseNumber() != -1 ? nf0.format(ih.getHouseNumber()) : "") + SEMICOLON;

		//invoice basics
		//bu of invoice
		line += ih.getInvoiceBusinessUnit().getCode() + SEMICOLON;

		//customer of place of service
		line += ih.getCustomer().getNumber() + SEMICOLON;

		//delivery address
		line += (ih.getDeliveryAddress().getStreet() == null ? "" : ih.getDeliveryAddress().getStreet()) + SEMICOLON;
		line += (ih.getDeliveryAddress().getStreet2() == null ? "" : ih.getDeliveryAddress().getStreet2()) + SEMICOLON;
		line += ih.getDeliveryAddress().getCity() + SEMICOLON;
		line += (ih.getDeliveryAddress().getState() == null ? "" : ih.getDeliveryAddress().getState()) + SEMICOLON;
		line += (ih.getDeliveryAddress().getZipCode() == null ? "" : ih.getDeliveryAddress().getZipCode()) + SEMICOLON;

		// The header record is built even for a rejected invoice but is only written, and counted,
		// when both legacy codes exist.
		if (okExp)
		{

			osw.write(line + CR + LF);
			osw.flush();
			statusResultOk++;

			// process lines;

			InvoiceLine ihl;
			Iterator itLines = ih.getInvoiceLines().iterator(); // we need all information related to the lines
			while (itLines.hasNext())
			{

				ihl = (InvoiceLine) itLines.next();

				// An adjustment reason replaces the line amount with the adjustment amount.
				double amountToExport = ihl.getAmount();

				if (ihl.getAdjustmentReason() != null)
				{
					amountToExport = ihl.getAdjustmentAmount();
				}
				// Detail records repeat the invoice number, account key and bill-to number from
				// the header.
				line = "ID" + SEMICOLON;
				line += nf0.format(ih.getInvoiceNumber()) + SEMICOLON;

				Product prod = null;
				String wearerName = "";
				// The wearer number is cut to its first three characters, so 12345 gives 123,
				// while no wearer or -1 gives 000.
				String wearerNr = "000";
				if (ihl instanceof InvoiceLineProduct)
				{
					InvoiceLineProduct ihlp = (InvoiceLineProduct) ihl;
					if (ihlp.getWearerEmployment() != null && ihlp.getWearerEmployment().getWearer() != null)
					{
						wearerNr = String.valueOf(ihlp.getWearerEmployment().getWearer().getWearerNumber());
						wearerNr = (wearerNr != null && !wearerNr.equals("") && !wearerNr.equals("-1")) ? wearerNr.substring(0, Math.min(3, wearerNr.length())) : "000";
					}
				}
				// same account key as on the header line
				line += accKey + SEMICOLON;

				line += wearerNr + SEMICOLON;

				line += billToCustNr + SEMICOLON;

				// invoice billing action code
				// in case of InvoiceLineProduct => else empty??
				if (ihl instanceof InvoiceLineProduct)
				{
					InvoiceLineProduct ihlp = (InvoiceLineProduct) ihl;
					// Product lines carry their billing method; other lines leave the field empty.
					line += ihlp.getBillingMethod() + SEMICOLON;
					prod = ihlp.getProduct();
					wearerName = fmt_csv(ihlp.getWearerEmployment() != null ? ihlp.getWearerEmployment().getWearer().getFullName() : "");
				}
				else
				{
					line += SEMICOLON;
				}

				// Status is reset for every detail line.
				status = res.getString("logStatusOK"); // this is OK so far

				// product group code = legacy group code of the product
				if (ihl instanceof InvoiceLineProduct)
				{
					// A product group with a legacy code contributes its first three characters. A
					// group without one logs the line as an error and skips it while the header
					// stays written. No product or no group falls back to the line type
					// description.
					if (prod != null && prod.getProductGroup() != null && prod.getProductGroup().getLegacyProductGroupCode() != null && !prod.getProductGroup().getLegacyProductGroupCode().equals(""))
					{
						String prodCode = prod.getProductGroup().getLegacyProductGroupCode();
						prodCode = prodCode.substring(0, Math.min(3, prodCode.length()));
						line += prodCode + SEMICOLON;
					}
					else if (prod != null && prod.getProductGroup() != null && (prod.getProductGroup().getLegacyProductGroupCode() == null || prod.getProductGroup().getLegacyProductGroupCode().equals("")))
					{
						status = res.getString("msgErrLegacyCode");
						msg = formatString(nf0.format(ih.getInvoiceNumber()), 10) + SPACE

+ formatString(nf0.format(ih.getDebtor().getNumber()), 25) + SPACE + formatString(nf0.format(ih.getCustomer().getNumber()), 25) + SPACE + formatString(ih.getInvoiceDate() == null ? "" : dateFormat_dailyInv.format(ih.getInvoiceDate()), 15) + SPACE + formatString(ihl.getCode(), 22) + SPACE + formatString(nfAmount.format(ABSUtil.round(amountToExport, MAX_NUMBER_OF_DECIMALS)), 22) + SPACE + formatString(status, 25);
						showMessage(log, msg);
						statusError++;
						// The skipped line is counted as an error but doesn't stop the remaining
						// lines.
						continue; // not export this line
					}
					else
					{
						if (ihl.getInvoiceLineType() != null)
						{
							String desc = ihl.getInvoiceLineType().getDescription(plant.getLanguage()).getDescription();
							if (desc != null && !desc.equals(""))
							{
								line += desc.substring(0, Math.min(3, desc.length())) + SEMICOLON;

							}
							else
								line += SEMICOLON;
						}
						else
							line += SEMICOLON;

					}
				}
				else
				// otherwise use the first 3 chars of the invoice line type description
				if (ihl.getInvoiceLineType() != null)
				{
					// Non-product lines use the first three characters of the line type
					// description in the plant language.
					String desc = ihl.getInvoiceLineType().getDescription(plant.getLanguage()).getDescription();
					if (desc != null && !desc.equals(""))
					{
						line += desc.substring(0, Math.min(3, desc.length())) + SEMICOLON;
					}
					else
						line += SEMICOLON;

				}
				else
					line += SEMICOLON;
				// Product lines use the uppercased wearer name; other lines, or products without a
				// wearer, fall back to the uppercased line description.
				if (wearerName.equals("") && ihl.getDescription() != null)
					wearerName = fmt_csv(ihl.getDescription());
				// When there is no wearer name and no description, this field is left empty.
				line += wearerName.substring(0, Math.min(15, wearerName.length())) + SEMICOLON;
				// sku + order ; description
				line += (ihl.getCode() != null ? fmt_csv(ihl.getCode().substring(0, Math.min(9, ihl.getCode().length()))) : "") + SEMICOLON;
				// The quantity sums billed and adjustment quantities; commas become dots so a
				// comma-decimal locale still prints 1234.50, and nfAmount uses no grouping, so no
				// thousands comma is affected.
				line += String.valueOf(nfAmount.format(ABSUtil.round(ihl.getBilledQty() + ihl.getAdjustmentBilledQty(), MAX_NUMBER_OF_DECIMALS))).replaceAll(",", ".") + SEMICOLON;
				// Numeric line type, empty when the line has no type.
				line += (ihl.getInvoiceLineType() != null ? nf0.format(ihl.getInvoiceLineType().getType()) : "") + SEMICOLON;

				// The amount has no trailing separator; a product line with a delivery scheme code
				// adds one more field, so field counts differ between lines.
				line += String.valueOf(nfAmount.format(ABSUtil.round(amountToExport, MAX_NUMBER_OF_DECIMALS))).replaceAll(",", ".");
				if (ihl instanceof InvoiceLineProduct)
				{
					InvoiceLineProduct ihlp = (InvoiceLineProduct) ihl;
					line += (ihlp.getDeliverySchemeCode() != null ? (SEMICOLON + ihlp.getDeliverySchemeCode()) : "");
				}
				// log line
				msg = formatString(nf0.format(ih.getInvoiceNumber()), 10) + SPACE + formatString(nf0.format(ih.getDebtor().getNumber()), 25) + SPACE + formatString(nf0.format(ih.getCustomer().getNumber()), 25) + SPACE + formatString(ih.getInvoiceDate() == null ? "" : dateFormat_dailyInv.format(ih.getInvoiceDate()), 15) + SPACE + formatString(ihl.getCode(), 22) + SPACE + formatString(nfAmount.format(ABSUtil.round(amountToExport, MAX_NUMBER_OF_DECIMALS)), 22) + SPACE + formatString(status, 25);
				showMessage(log, msg);
				// The ok count includes the IH header written above.
				statusResultOk++;

				osw.write(line + CR + LF);
				osw.flush();

			} // end loop on lines

		}
		else

		{
			// if nok =>
			msg = formatString(nf0.format(ih.getInvoiceNumber()), 10) + SPACE + formatString(nf0.format(ih.getDebtor().getNumber()), 25) + SPACE + formatString(nf0.format(ih.getCustomer().getNumber()), 25) + SPACE + formatString(ih.getInvoiceDate() == null ? "" : dateFormat_dailyInv.format(ih.getInvoiceDate()), 15) + SPACE + formatString("", 22) + SPACE + formatString("", 22) + SPACE + formatString(status, 25);
			showMessage(log, msg);
			// A rejected invoice writes nothing and reports one error.
			result.add((long) 0);
			result.add((long) 1);

			return result;
		}

		// Two good lines and one skipped line give 3 (header included) and 1.
		result.add(statusResultOk);
		result.add(statusError);

		return result;
	}

	/**
	 * Writes the log header, then leaves reading invoices and writing records to
	 * getDailyInvoicesForPosExport, which receives both writers and returns the two counts. When
	 * nothing was exported it logs errNoRows and skips the summary, even if errors were counted.
	 */
	private void exportInvDaily(Plant plant, OutputStreamWriter osw, FileWriter log) throws ServerArchipelException, IOException
	{

		String hlp = "";

		showMessage(log, res.getString("logExpInvDaily"));

		// log: information:
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		hlp = sdf.format(Calendar.getInstance().getTime());

		hlp = res.getString("logExportDateTime") + hlp;
		showMessage(log, hlp);
		showMessage(log, "");

		// log: write header
		int[] col = new int[8];
		col[0] = 10; // Invoice Number 
		col[1] = 25; // DEBTOR Number 
		col[2] = 25; // Customer 
		col[3] = 15; // Invoice Date
		col[4] = 22; // invoice line
		col[5] = 22; // line amount
		col[6] = 25; // status

		// These widths match the hard-coded widths used by exportoneInvDailyLine; seven widths
		// total 144, and col.length of 8 gives a 152-character rule.
		int maxLength = col[0] + col[1] + col[2] + col[3] + col[4] + col[5] + col[6] + col.length;

		hlp = formatString(res.getString("colInv_Invoice"), col[0]) + SPACE + formatString(res.getString("colDebtor"), col[1]) + SPACE + formatString(res.getString("colBill"), col[2]) + SPACE + formatString(res.getString("colInv_Date"), col[3]) + SPACE + formatString(res.getString("colInvLine"), col[4]) + SPACE + formatString(res.getString("colInvLineAmount"), col[5]) + SPACE + formatString(res.getString("colInv_Status"), col[6]);
		showMessage(log, hlp);
		hlp = formatString(DASH, maxLength, false, DASH_CH);
		showMessage(log, hlp);

		long totalExported = 0L;
		long totalErrors = 0L;

		// the result holds the number of exported lines and the number of errors
		ArrayList dataExport = pdInvoiceHeaderForExport.getDailyInvoicesForPosExport(plant, osw, log);
		// A null result leaves both counts at 0, which leads to the errNoRows branch.
		if (dataExport != null)
		{
			totalExported = (Long) dataExport.get(0);
			totalErrors = (Long) dataExport.get(1);
		}

		if (totalExported == 0L)
		{
			hlp = res.getString("errNoRows");
			showMessage(log, hlp);

			return;
		}

		// log: write summary

		hlp = formatString(DASH, maxLength, false, DASH_CH);
		showMessage(log, hlp);
		hlp = res.getString("logExportedLines") + SPACE + nf0.format(totalExported);
		showMessage(log, hlp);
		hlp = res.getString("logNotExportedLines") + SPACE + nf0.format(totalErrors);
		showMessage(log, hlp);
		// final space for better visualization
		showMessage(log, " ");
	}

	/**
	 * Accepts only exact, case-sensitive matches of the six payment term texts, so "net 30" is
	 * rejected and null returns false.
	 */
	private boolean isValidPaymentTerms(String desc)
	{

		if (desc == null)
			return false;
		if (!desc.equals("1% 10 NET 30") && !desc.equals("1% 15 NET 30") && !desc.equals("2% 10 NET 30") && !desc.equals("2% 15 NET 30") && !desc.equals("IMMEDIATE") && !desc.equals("NET 30"))
			return false;
		return true;
	}

	private static String formatString(String str, int strLen, boolean rightAlign)
	{
		return formatString(str, strLen, rightAlign, SPACE.charAt(0));
	}

	/**
	 * Cuts to strLen first, then trims and pads back to strLen, so "  ABCDEF" with 4 keeps "  AB"
	 * and yields "AB  ". Null gives a field of fillers; right alignment pads through
	 * ABSUtil.LeftPad, so "12" with 3 and '0' gives 012.
	 */
	private static String formatString(String str, int strLen, boolean rightAlign, char filler)
	{
		String hlp = str;
		if (hlp == null)
			hlp = "";
		if (hlp.length() > strLen)
			hlp = hlp.substring(0, strLen);
		if (rightAlign)
			hlp = ABSUtil.LeftPad(hlp.trim(), strLen, filler);
		else
			hlp = ABSUtil.rightPad(hlp.trim(), strLen, filler);
		return hlp;
	}

	private static String formatString(String str, int strLen)
	{
		return formatString(str, strLen, false, SPACE.charAt(0));

	}

	private static String formatString(String str, int strLen, char filler)
	{
		return formatString(str, strLen, false, filler);
	}

	/**
	 * Negative numbers print as an empty padded field; a longer value keeps its rightmost digits
	 * when truncLeft is set, so 123456 in 4 gives 3456, and otherwise 1234.
	 */
	private String formatNumber(long nr, int strLen, boolean leadZero, boolean truncLeft)
	{

		String hlp = String.valueOf(nr);
		if (nr < 0L)
			hlp = "";
		hlp = hlp.trim();
		if (hlp.length() > strLen)
		{
			if (truncLeft)
				hlp = hlp.substring(hlp.length() - strLen, hlp.length());
			else
				hlp = hlp.substring(0, strLen);
		}
		if (leadZero)
			hlp = ABSUtil.LeftPad(hlp, strLen, '0');
		else
			hlp = ABSUtil.LeftPad(hlp, strLen, ' ');
		return hlp;
	}

	/**
	 * Removes every CR and LF so a value can't split a record; null gives an empty string.
	 */
	private static String removeCrLF(String input)
	{
		String sbuf = "";
		if (input == null)
			return "";

		sbuf = input.replaceAll(LF, "");
		sbuf = sbuf.replaceAll(CR, "");
		sbuf = sbuf.replaceAll(CRLF, "");

		return sbuf;
	}

	/**
	 * Removes line breaks and deletes semicolons so a value can't add fields to a record: "A;B"
	 * gives "AB", and null gives an empty string.
	 */
	private String fmt(String input)
	{
		if (input == null)
			return "";
		String out = removeCrLF(input);
		out = out.replaceAll(SEMICOLON, "");
		return out;
	}

	/**
	 * Like fmt but turns semicolons into commas and uppercases with the default locale: "a;b"
	 * gives "A,B".
	 */
	private static String fmt_csv(String input)
	{
		if (input == null)
			return "";
		String out = removeCrLF(input);
		out = out.replaceAll(SEMICOLON, ",");
		out = out.toUpperCase();
		return out;
	}
}

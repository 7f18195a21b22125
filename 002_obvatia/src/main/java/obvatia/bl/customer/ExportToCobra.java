/*
 * Writes a semicolon-separated customer file for the clusters between two configured bounds, and a
 * timestamped processing log beside it. createExportFile reads plant settings for charset, target
 * folder and the cluster bounds, logs and stops if the folder or either bound is missing, then
 * loads the customers. For each customer it fetches the first contact person and the youngest
 * active contract, and getCustomer builds one quoted row with the format helpers. The log writer
 * and the output streams are instance fields shared by these methods and closed in the finally
 * block.
 */
package obvatia.bl.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.contract.IPDContractsPerCustomer;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDLanguage;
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
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class ExportToCobra implements MethodObject {

	protected ABSResourceBundle res;
	private static final String CRLF = "\r\n";
	private static final String SPACE = " ";
	private static final String TAB = "\t";
	/**
	 * Field separator placed between all row values; each value is wrapped in QUOTE by the format
	 * helpers.
	 */
	private static final String COMMA = ";";
	private static final char QUOTE = '"';
	public static final int NO_OF_DECIMALS = 2;
	private File directory = null;
	private String printFileName;
	private Charset asciiCharset;
	protected String charsetName = "";
	private FileOutputStream fos;
	private OutputStreamWriter osw;
	protected String PROCESSING_FILE_NAME = "ExportCustomersToCobra";
	private FileWriter logProcessing = null;

	private IPDCustomer pdCustomer;
	private IPDLanguage pdLanguage;
	private IPDContactPerson pdContactPerson;
	private IPDContractsPerCustomer pdContractsPerCustomer;

	/**
	 * Prints whole numbers without grouping, so 1234567 becomes "1234567" rather than "1,234,567".
	 */
	private NumberFormat nf0;
	private SimpleDateFormat dateFormat;

	private Date currentDate = null;

	/**
	 * Constructor for ExportToCobra.
	 */
	public ExportToCobra() {
		super();
		dateFormat = new SimpleDateFormat("dd.MM.yyyy");

		nf0 = NumberFormat.getInstance();
		nf0.setMinimumFractionDigits(0);
		nf0.setMaximumFractionDigits(0);
		nf0.setParseIntegerOnly(true);
		nf0.setGroupingUsed(false);

		// Fixed when the instance is built, so the export file name carries the construction day,
		// not the day createExportFile runs.
		currentDate = new Date(Calendar.getInstance().getTime().getTime());
	}

	/**
	 * Create the file.
	 * 
	 * @param plant
	 * @throws ServerArchipelException
	 */
	public void createExportFile(Plant plant)
			throws ServerArchipelException {
		int chset;
		String dirPath;
		String minClusterCode;
		String maxClusterCode;

		try {

			res = ABSResourceBundle.getBundle("ExportToCobra_Res",
					ABSUtil.getLocale(plant.getLanguage().getCode()));

			chset = 0;
			try {
				chset = AppServer.getInstance().getIntSettingValue(plant,
						"EXPORTCHARSET");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res
						.getString("msgErrSystemSetting")
						+ " " + "EXPORTCHARSET");
				// A failed lookup falls back to setting value 0, which ABSUtil maps to a charset
				// name.
				chset = 0;
			}

			charsetName = ABSUtil.getCharsetForSystemSetting(chset);

			// Charset.forName throws an unchecked exception for an unknown name; the IOException
			// handler below does not catch it, though finally still runs.
			asciiCharset = Charset.forName(charsetName);

			// The log is opened before the setting checks, so every early return below still
			// leaves a log entry, and finally closes the writer.
			logProcessing = new FileEncodingWriter(
					createLogFile(PROCESSING_FILE_NAME));
			SimpleDateFormat sdft = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
			showMessage(logProcessing, res.getString("msgProcessStarted") + " "
					+ sdft.format(new Date(System.currentTimeMillis())));
			showMessage(logProcessing, " ");

			dirPath = "";

			try {
				dirPath = AppServer.getInstance().getStringSettingValue(plant,
						"EXPDIRCOBRA");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res
						.getString("msgErrSystemSetting")
						+ " " + "EXPDIRCOBRA");
				dirPath = null;
			}

			// A null (lookup failed) or blank folder setting ends the run after logging; no export
			// file is created.
			if (dirPath == null || "".equals(dirPath.trim())) {
				showMessage(logProcessing, res.getString("msgNoDirectory"));
				return;
			}

			HelperTools.makeFolder(dirPath);

			minClusterCode = "";
			maxClusterCode = "";

			try {
				minClusterCode = AppServer.getInstance().getStringSettingValue(
						plant, "EXPCOBRAMINCLUSTER");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res
						.getString("msgErrSystemSetting")
						+ " " + "EXPCOBRAMINCLUSTER");
				minClusterCode = null;
			}

			try {
				maxClusterCode = AppServer.getInstance().getStringSettingValue(
						plant, "EXPCOBRAMAXCLUSTER");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res
						.getString("msgErrSystemSetting")
						+ " " + "EXPCOBRAMAXCLUSTER");
				maxClusterCode = null;
			}

			// Both bounds must be non-null; empty strings pass this check and are handed to the
			// customer query as they are.
			if (minClusterCode != null && maxClusterCode != null) {
				showMessage(logProcessing, res.getString("minCluster") + " "
						+ minClusterCode);
				showMessage(logProcessing, res.getString("maxCluster") + " "
						+ maxClusterCode);
			} else {
				showMessage(logProcessing,
						res.getString("msgNoClusterDefinitionFound")
								+ "EXPCOBRAMINCLUSTER" + " "
								+ "EXPCOBRAMAXCLUSTER");

				return;
			}

			printFileName = "COBRA_";
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			// Produces COBRA_yyyyMMdd.CSV, so two runs on one day write to the same name.
			printFileName += sdf.format(currentDate) + ".CSV";

			pdLanguage.loadInfo(plant.getLanguage());

			ArrayList customers = new ArrayList();

			customers = pdCustomer.getCustomerForCobraExport(minClusterCode,
					maxClusterCode, plant.getLanguage());

			if (customers == null || customers.size() == 0) {
				showMessage(logProcessing, res.getString("msgNoCustomersFound"));
			} else {
				directory = new File(dirPath);

				File file = new File(directory, printFileName);

				// createNewFile returns false for an existing file; the stream below opens with
				// append false, which truncates it.
				file.createNewFile();

				fos = new FileOutputStream(file.getAbsolutePath(), false);

				osw = new OutputStreamWriter(fos, asciiCharset);

				showMessage(logProcessing, res.getString("msgFileName") + " "
						+ file.getPath());
				showMessage(logProcessing, " ");

				Customer cust = null;
				ContactPerson cp = null;
				ContractsPerCustomer cc = null;
				String sbuff = "";

				Iterator it = customers.iterator();

				while (it.hasNext()) {
					cust = (Customer) it.next();
					// The 12-wide padded number only aligns the log; the CSV row uses the unpadded
					// formatNumber(long).
					showMessage(logProcessing, "\t"
							+ res.getString("msgExpCust")
							+ " "
							+ formatNumber(cust.getNumber(), 12, false, false)
							+ " " + cust.getName());
					cp = pdContactPerson
							.getFirstContactPersonForCustomer(cust.getID());

					cc = pdContractsPerCustomer.getYoungestAndActiveContract(cust.getID());

					sbuff = getCustomer(cust, cp, cc, plant.getLanguage());

					osw.write(sbuff);

					// Each processed customer is dropped from the list, so it is empty once the
					// loop finishes.
					it.remove();
				}
				// These are closed again in finally; a second close on these JDK streams has no
				// effect.
				if (osw != null)
					osw.close();
				if (fos != null)
					fos.close();

				showMessage(logProcessing, " ");
				showMessage(logProcessing, res.getString("msgProcessEnded") + " "
						+ sdft.format(new Date(System.currentTimeMillis())));
			}
		} catch (IOException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			try {
				if (osw != null)
					osw.close();
				if (fos != null)
					fos.close();
				if (logProcessing != null)
					logProcessing.close();
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
	}

	/**
	 * Get the customer row.
	 */
	private String getCustomer(Customer cust, ContactPerson cp,
			ContractsPerCustomer cc, Language lang) {
		// Builds 19 fields: five debtor fields, five customer fields, contact name, phone, fax,
		// four contract dates, market segment and customer inactive date. The last field gets no
		// trailing separator, and CRLF ends the row.
		String sbuff = "";
		sbuff += formatNumber(cust.getDebtor().getNumber()) + COMMA;
		sbuff += formatString(cust.getDebtor().getName()) + COMMA;
		sbuff += formatString(cust.getDebtor().getInvoiceAddress().getStreet())
				+ COMMA;
		sbuff += formatString(cust.getDebtor().getInvoiceAddress().getZipCode())
				+ COMMA;
		sbuff += formatString(cust.getDebtor().getInvoiceAddress().getCity())
				+ COMMA;
		sbuff += formatNumber(cust.getNumber()) + COMMA;
		sbuff += formatString(cust.getName()) + COMMA;
		sbuff += formatString(cust.getVisitAddress().getStreet()) + COMMA;
		sbuff += formatString(cust.getVisitAddress().getZipCode()) + COMMA;
		sbuff += formatString(cust.getVisitAddress().getCity()) + COMMA;
		// A missing contact writes nothing between the separators, not the empty quoted pair that
		// formatString(null) gives.
		sbuff += (cp == null ? "" : formatString(cp.getName())) + COMMA;
		sbuff += formatString(cust.getPhoneNo()) + COMMA;
		sbuff += formatString(cust.getFaxNo()) + COMMA;
		if (cc == null) {
			// With no active contract, an empty ContractsPerCustomer supplies the four date
			// columns from its default values.
			cc = new ContractsPerCustomer();
		}
		sbuff += formatDate(cc.getSignDate()) + COMMA;
		sbuff += formatDate(cc.getDateActive()) + COMMA;
		// An inactive date equal to the system maximum date means open-ended and is written as an
		// empty field; this changes the passed contract object.
		if (ABSUtil.compareSQLDates(cc.getDateInactive(), ABSUtil.getABSMaxDate()) == 0)
			cc.setDateInactive(null);
		sbuff += formatDate(cc.getDateInactive()) + COMMA;
		sbuff += formatDate(cc.getNextAnniversaryDate()) + COMMA;
		// Requires a non-null market segment. Code "A1 " with description "Retail" gives A1
		// Retail; without a description only the trimmed code is written.
		String hlp = cust.getMarketSegment().getCode().trim();
		if (cust.getMarketSegment().getDescription(lang) != null
				&& cust.getMarketSegment().getDescription(lang)
						.getDescription() != null) {
			hlp += " ";
			hlp += cust.getMarketSegment().getDescription(lang)
					.getDescription().trim();
		}
		sbuff += formatString(hlp) + COMMA;
		// Same maximum-date rule as for the contract, applied to the customer object itself.
		if (ABSUtil.compareSQLDates(cust.getDateInactive(), ABSUtil.getABSMaxDate()) == 0)
			cust.setDateInactive(null);
		sbuff += formatDate(cust.getDateInactive());

		sbuff += CRLF;

		return sbuff;
	}

	/**
	 * Change a string to a formatted string.
	 */
	private String formatString(String value) {
		// Values are trimmed before quoting, so "  Main St " becomes "Main St" in quotes.
		if (value == null)
			return QUOTE + "" + QUOTE;
		return QUOTE + value.trim() + QUOTE;
	}

	/**
	 * Change a long to a formatted string.
	 */
	private String formatNumber(long number) {
		// Uses nf0, so 4711 is written as "4711" in quotes.
		return QUOTE + nf0.format(number).trim() + QUOTE;
	}

	/**
	 * Change a long to a formatted string.
	 */
	private String formatNumber(long number, int strLen, boolean leadZero,
			boolean truncLeft) {
		// Negative numbers become an empty string and end as strLen pad characters.
		String hlp = String.valueOf(number);
		if (number < Long.valueOf(0).longValue())
			hlp = "";
		hlp = hlp.trim();

		// With strLen 12, 1234567890123 becomes 123456789012 when truncLeft is false, or
		// 234567890123 when it is true.
		if (hlp.length() > strLen) {
			if (truncLeft) {
				hlp = hlp.substring(hlp.length() - strLen, hlp.length());
			} else {
				hlp = hlp.substring(0, strLen);
			}
		}

		// Shorter values are right-aligned, so 4711 at width 12 becomes eight spaces (or zeros)
		// followed by 4711.
		if (leadZero) {
			hlp = ABSUtil.LeftPad(hlp, strLen, '0');
		} else {
			hlp = ABSUtil.LeftPad(hlp, strLen, ' ');
		}

		return hlp;
	}

	/**
	 * Convert a Date to a formatted string.
	 */
	private String formatDate(Date date) {
		// Dates print as dd.MM.yyyy in quotes; null gives an empty quoted pair.
		if (date == null)
			return QUOTE + "" + QUOTE;
		return QUOTE + dateFormat.format(date) + QUOTE;
	}

	/**
	 * A null writer is silently skipped; a write failure is only logged, so the export carries on.
	 */
	protected void showMessage(FileWriter fw, String message) {
		if (fw != null) {
			try {
				addToLog(fw, message);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res
						.getString("Cannot_write_to"));
			}
		}
	}

	protected void addToLog(FileWriter fw, String message) throws IOException {
		fw.write(message + CRLF);
		// Flushing after each line keeps the log current on disk while the export runs.
		fw.flush();
	}

	protected File createLogFile(String fileName) {
		Calendar cal = Calendar.getInstance();
		// Gives names like ExportCustomersToCobra_yyyyMMdd_HHhmm.txt, so runs started in the same
		// minute share a log file name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");

		String logMask = sdf.format(cal.getTime());

		fileName += "_" + logMask + ".txt";

		String folder = null;

		// With no configured log folder, the relative folder EXPORTTOCOBRA is used, resolved
		// against the process working directory.
		if (ABSFolders.getInstance().getLogFolder().length() > 0)
			folder = ABSFolders.getInstance().getLogFolder();
		else
			folder = "EXPORTTOCOBRA";

		HelperTools.makeFolder(folder);

		return new File(folder, fileName);
	}
}

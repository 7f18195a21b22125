/*
 * Imports a fixed-width transaction file from a plant-configured directory and creates or stores a
 * wearer for each transaction line, writing a tabular report to a scheduled-process log. run reads
 * the EXPORTCHARSET setting into the charset fields and opens the log. It claims the .ASC file by
 * renaming it to .ABS and passes it to processWearersFromImportFile. It then moves the file into
 * the DONE subfolder with a timestamped name, ending in .ASC or .ERR depending on the result. The
 * resource bundle and log folder come from the constructor, and the charset fields must be set by
 * run before the file is read.
 */
package obvatia.bl.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.garment.IPDWearer;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each lookup a new instance, so the per-run charset fields and the session
 * captured at construction are not shared between runs.
 */
@Service
@Scope("prototype")
public class ProcessImportLctTransactions implements MethodObject {

	private static final String	SPACE								= " ";
	private static final String	TAB									= "\t";
	public static final String	CRLF								= "\r\n";

	/**
	 * The import path is the IMPORTDIRLCTTRANS setting followed directly by this name and an
	 * extension, with no separator added, so the setting must end with a path separator.
	 */
	public final static String	FILE_IMPORT_NAME					= "TRANSVL";
	public final static String	FILE_IMPORT_EXT_ORIG				= ".ASC";
	/**
	 * A file is moved into the processed folder with this extension when processing reported a
	 * failure, and with FILE_IMPORT_EXT_ORIG otherwise.
	 */
	public final static String	FILE_IMPORT_EXT_ERR					= ".ERR";
	/**
	 * Working name the file carries while it is being read.
	 */
	public final static String	FILE_IMPORT_EXT_ABS					= ".ABS";
	public final static String	FILE_IMPORT_PROCESSED				= "DONE";
	public final static String	IMPORT_DIR							= "UPLOAD";
	public final static String	EXPORT_DIR							= "DOWNLOAD";
	public final static String	PROCESSED_DIR						= "Processed";

	/**
	 * Set in run from the EXPORTCHARSET setting and used to decode the import file.
	 */
	private Charset				asciiCharset;
	private String				charsetName;

	private IPDCustomer			pdCustomer;
	private IPDWearer			pdWearer;

	ABSResourceBundle			res;

	protected SimpleDateFormat	fmt									= new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	protected SimpleDateFormat	timeFormat							= new SimpleDateFormat("HH:mm:ss");

	String						dirPath								= null;

	/**
	 * Captured when the instance is created; the constructor takes the message language from it.
	 */
	private Session				session								= AppServer.getCurrentSession();

	/**
	 * The bundle locale joins the session language code, lowercased, with the JVM default country;
	 * for example, language "NL" and default country "BE" give nl_BE.
	 */
	public ProcessImportLctTransactions() throws ServerArchipelException {
		String languageCode = session.getCurrentLanguage().getCode();
		Locale defaultLocale = Locale.getDefault();
		String country = defaultLocale.getCountry();
		languageCode = languageCode.toLowerCase();
		res = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(languageCode, country));

		// prepare dirPath
		dirPath = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "ImportLctTransactions";
	}

	/**
	 * Parses ddMMyyyy by position: day from chars 0-2, month from 2-4, year from 4-8, so
	 * "15"+"03"+four-digit year gives the 15th of March. Returns null on blank input, a year
	 * outside 1900-9999, a month outside 1-12, a day beyond that month's length, or any parse
	 * error such as a short string. Only year, month and day are set, so the result keeps the
	 * current time of day.
	 */
	private Date getDateFromString(String str) {
		if ((str == null) || (str.trim().equals("")))
			return null;
		try {

			Calendar cal = Calendar.getInstance();
			int year;
			int month;
			int day;
			int maxDayOfMonth;
			String dummyStr = null;
			Integer dummyInteger = null;
			dummyStr = str.substring(4, 8);
			dummyInteger = Integer.valueOf(dummyStr);
			year = dummyInteger.intValue();

			if (year < 1900 || year > 9999)
				return null;
			cal.set(Calendar.YEAR, year);
			dummyStr = str.substring(2, 4);
			dummyInteger = Integer.valueOf(dummyStr);
			month = dummyInteger.intValue();

			if (month < 1 || month > 12)
				return null;
			cal.set(Calendar.MONTH, ABSUtil.fromABSToJavaMonth(dummyInteger.intValue()));
			maxDayOfMonth = ABSUtil.getMaxDayOfMonth(year, ABSUtil.fromABSToJavaMonth(month));
			dummyStr = str.substring(0, 2);
			dummyInteger = Integer.valueOf(dummyStr);
			day = dummyInteger.intValue();
			// The day is checked against the real month length before it is set, so values such as
			// 31 in a 30-day month return null.
			if (day < 1 || day > maxDayOfMonth)
				return null;
			cal.set(Calendar.DAY_OF_MONTH, dummyInteger.intValue());
			return new Date(cal.getTime().getTime());
		} catch (Exception e) {
			return null;
		}
	}

	private int getAmountFromWorkOrderLines(ArrayList workOrdersLines, Product product, SizeDefinition size, FinishingMethod fin,
			boolean freeAmount) {
		if (workOrdersLines == null || workOrdersLines.size() == 0)
			return 0;

		if (product == null)
			return 0;

		// Calculate the amount to be filled when ordering
		int amount = 0;

		WorkOrderLine line = null;
		Iterator it = workOrdersLines.iterator();
		while (it.hasNext()) {
			line = (WorkOrderLine) it.next();
			// inventory trigger 5 marks the free lines
			if ((freeAmount && line.getReasonCode().getInventoryTrigger() != 5) ||
					(!freeAmount && line.getReasonCode().getInventoryTrigger() == 5))
				continue;
			if (line.getProduct().getID() == product.getID() && line.getSizeDefinition().getID() == size.getID() && line.getFinishingMethod().getID() == fin.getID()) {
				// Add amount requested
				amount += (line.getQuantityOrdered() - line.getQuantityFilled() - line.getQuantityCancelled());
			}
		}

		return amount;
	}

	public void run(PlantProcess plantprocess) throws ServerArchipelException {
		String errorMsg = "";
		boolean findFile = false;

		AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
		long absLogProcessJobID = -1;
		int systemSettingLogDestination = 1;
		ScheduledProcessLogFile log = null;

		// get the charset for txt files
		try {
			// A missing setting falls back to charset code 0 and is only logged, so the import
			// still runs.
			int chset = 0;
			try {
				chset = AppServer.getInstance().getIntSettingValue(plantprocess.getPlant(), "EXPORTCHARSET");
			} catch (Exception ex) {
				// if there's no setting for EXPORTCHARSET, use the default charset setting
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
				chset = 0;
			}
			charsetName = ABSUtil.getCharsetForSystemSetting(chset);
			asciiCharset = Charset.forName(charsetName);

			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
				// Without a job the log keeps ID -1 and destination 1; with a job the destination
				// is 2 or 0, depending on whether the job also writes to a file.
				systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile() ? 2
						: 0;
			}
			log = new ScheduledProcessLogFile("ImportLCTTransaction", ABSUtil.getTimestampToString(new Timestamp(System
					.currentTimeMillis())), absLogProcessJobID, systemSettingLogDestination, dirPath);
			log.addMessageLinePlusNewLine(res.getString("msgImportLCT"));
			log.addMessageLinePlusNewLine(res.getString("msgSPDateTime") + ":" + TAB + fmt.format(Calendar.getInstance().getTime()));
			log.addMessageLinePlusNewLine("");

			// get the import dir
			String path = AppServer.getInstance().getStringSettingValue(plantprocess.getPlant(), "IMPORTDIRLCTTRANS");

			File file = null;
			file = new File(path + FILE_IMPORT_NAME + FILE_IMPORT_EXT_ORIG);
			// No file means nothing was received; the method returns, and the finally block still
			// ends the log.
			if (!file.exists()) {
				log.addMessageLinePlusNewLine(res.getString("msgWrongDirFile") + SPACE + path + FILE_IMPORT_NAME
						+ FILE_IMPORT_EXT_ORIG + ". " + res.getString("msgNoFilesReceived"));
				return;
			}

			// rename file
			File renamedFile = new File(path + FILE_IMPORT_NAME + FILE_IMPORT_EXT_ABS);
			errorMsg = res.getString("msgUnableToRename") + SPACE + path + FILE_IMPORT_NAME;
			// Any leftover .ABS file is deleted first so the rename has a free target.
			if (renamedFile.exists())
				renamedFile.delete();
			boolean renamed = file.renameTo(renamedFile);
			if (!renamed) {
				log.addMessageLinePlusNewLine(errorMsg, 3);
				return;
			}

			// The result chooses the extension of the file's final name in the processed folder.
			boolean processedOK = processWearersFromImportFile(log, path + FILE_IMPORT_NAME
					+ FILE_IMPORT_EXT_ABS);

			File processedDir = new File(path + FILE_IMPORT_PROCESSED);
			// If a plain file named DONE exists, mkdir fails, and the later rename fails and is
			// logged.
			if (!processedDir.exists() || (processedDir.exists() && !processedDir.isDirectory()))
				processedDir.mkdir();

			File renamedFileAndDir = new File(path + FILE_IMPORT_PROCESSED + File.separatorChar + FILE_IMPORT_NAME
					+ "_" + ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis()))
					+ (processedOK ? FILE_IMPORT_EXT_ORIG : FILE_IMPORT_EXT_ERR));
			// errorMsg is set before each risky step, so the catch block logs the message for the
			// last step attempted.
			errorMsg = res.getString("msgUnableToRenameDir") + renamedFileAndDir.getCanonicalPath();
			renamed = renamedFile.renameTo(renamedFileAndDir);
			if (!renamed) {
				log.addMessageLinePlusNewLine(errorMsg, 3);
				return;
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			if (log != null)
				log.addMessageLinePlusNewLine(errorMsg, 3);
		} finally {
			// End the log and also write it into the table if the case.
			if (log != null)
				log.end();
		}
	}

	private void addHeaderToLog(ScheduledProcessLogFile log) throws ServerArchipelException {
		// Column widths are 20, 20, 8, 5 and 25, adding up to the 78-character dash lines around
		// the table.
		log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("msgTransactionCode"), 20, ' ') +
				ABSUtil.rightPad(res.getString("msgBagId"), 20, ' ') +
				ABSUtil.rightPad(res.getString("msgProduct"), 8, ' ') +
				ABSUtil.rightPad(res.getString("msgQty3"), 5, ' ') + ABSUtil.rightPad(res.getString("msgRemark"),
				25, ' '), 1);
	}

	/**
	 * Prints one row per distinct key with its count and remark.
	 */
	private void addProductLinesToLog(ScheduledProcessLogFile log, HashMap hashCount) throws ServerArchipelException {
		Iterator iterator = hashCount.keySet().iterator();
		while (iterator.hasNext()) {
			String rawKey = (String) iterator.next();
			DTONumber dtoNumber = (DTONumber) hashCount.get(rawKey);
			// The key is the trimmed transaction number, bag ID and product code joined together.
			// After padding to 36 it is split at 15 and 30, which lines up with the file columns
			// only when the first two parts fill 15 characters each; "T1"+"42"+"P" all lands in
			// the first column. A null key, from a line that failed before any key was built, is
			// printed as blank.
			String key = ABSUtil.rightPad(rawKey == null ? "" : rawKey, 36, ' ');
			log.addMessageLinePlusNewLine(ABSUtil.rightPad(key.substring(0, 15), 20, ' ') +
					ABSUtil.rightPad(key.substring(15, 30), 20, ' ') +
					ABSUtil.rightPad(key.substring(30, 36), 8, ' ') +
					ABSUtil.rightPad(dtoNumber.getNumber() + "", 5, ' ') +
					ABSUtil.rightPad(dtoNumber.getName(), 25, ' '), 1);
		}
	}

	private boolean processWearersFromImportFile(ScheduledProcessLogFile log, String path)
			throws ServerArchipelException {
		BufferedReader bufferedReader = null;
		String errorMsg = "";
		String transaction = "";

		int noOfImportedLines = 0;
		int crtLine = 0;
		java.util.Date today = new Date(System.currentTimeMillis());

		// import structure fields
		Wearer wearer = new Wearer(-1);
		String customerName = null;
		Customer cust = null;

		Date deliveryDate = null;
		String ddmm = null;
		int year = 0;
		String transactionNumber = null;
		String bagID = null;
		String prevBagID = null;
		String productCode = null;

		HashMap hashCount = new HashMap();

		// Add the header in the new log file
		addHeaderToLog(log);
		log.addMessageLinePlusNewLine(ABSUtil.rightPad("", 78, '-'));

		// Total numbers
		int totalRows = 0;
		int totalRowsSkipped = 0;

		// Various flags and status variables
		boolean retCreateOrStore = false;
		boolean processedOK = true;

		// Key used for processing the wearers
		String key = null;

		try {
			File file = new File(path);
			FileInputStream readingfile = new FileInputStream(file);
			bufferedReader = new BufferedReader(new InputStreamReader(readingfile, asciiCharset));
			String importLine = null;

			while ((importLine = bufferedReader.readLine()) != null) {
				try {
					if (++crtLine == 1) {
						// first line in file - customer
						customerName = importLine.substring(0, importLine.length()).trim();
						cust = pdCustomer.getCustomerForLCTTransaction(customerName, res);
						continue;
					} else if (crtLine == 2) {
						// second line in file - delivery date
						ddmm = importLine.substring(0, 4);
						if ("12".equals(ddmm.substring(2)) && ABSUtil.getMonthNumber(today) == 1)
							year = ABSUtil.getYearNumber(today) - 1;
						else
							year = ABSUtil.getYearNumber(today);
						deliveryDate = getDateFromString(ddmm + year);
						continue;
					} else {
						// other lines in file - transactions

						transactionNumber = importLine.substring(0, 15).trim();
						bagID = importLine.substring(15, 30).trim();
						productCode = importLine.substring(30, 36).trim();

						wearer.setCustomer(cust);

						key = transactionNumber + bagID + productCode;
						retCreateOrStore = pdWearer.createOrStoreWearerForLtcTransaction(
								wearer.getCustomer().getID(),
								Long.parseLong(bagID),
								productCode,
								transactionNumber,
								deliveryDate);
						// The commit runs after the first line of a new bag has been stored, so it
						// includes that line together with the whole previous bag.
						if ((prevBagID != null) && (!bagID.equals(prevBagID))) {
							Transaction.commit();
						}
						prevBagID = bagID;
					}
				} catch (Exception ex) {
					// The message uses whatever field values are current; if the failure happens
					// before they are reassigned, they still hold the previous line's values.
					errorMsg = res.getString("msgError1") + ":" + SPACE + ex.getMessage() + SPACE + "(" +
							res.getString("msgTransactionCode") + SPACE + transactionNumber + "," +
							SPACE + res.getString("msgBagId") + SPACE + bagID + "," + SPACE +
							res.getString("msgProduct") + SPACE + productCode + ")\n";
					ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
					// One failed line marks the whole file as failed, but reading continues with
					// the next line.
					processedOK = false;
					retCreateOrStore = false;
				}

				if (hashCount.containsKey(key)) {
					DTONumber dtoNumber = (DTONumber) hashCount.get(key);
					hashCount.put(key, new DTONumber(-1, dtoNumber.getNumber() + 1, dtoNumber.getName()));
				} else
					hashCount.put(key, new DTONumber(-1, 1, retCreateOrStore ? null : "\n" + errorMsg));

				if (!retCreateOrStore)
					totalRowsSkipped++;

				totalRows++;
			}

		} catch (FileNotFoundException e) {
			errorMsg = res.getString("msgImportFile") + SPACE + path + SPACE + res.getString("msgnot_found_1") + "\n";
			log.addMessageLinePlusNewLine(errorMsg, 3);
			processedOK = false;
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			processedOK = false;
		} finally {
			try {
				if (bufferedReader != null)
					bufferedReader.close();
			} catch (IOException ioe) {
				ExceptionHandlerServer.handle(ioe);
			}
		}

		// display the processed products
		addProductLinesToLog(log, hashCount);

		// display totals
		log
				.addMessageLinePlusNewLine(ABSUtil.rightPad("", 78, '-'));
		log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("msgTotalRows") + ":", 25, ' ') +
				totalRows);
		log.addMessageLinePlusNewLine(ABSUtil.rightPad(res.getString("msgTotalRowsSkipped") + ":", 25, ' ') +
				totalRowsSkipped);

		// The final commit covers the last bag and any rows since the last bag change, and it runs
		// even when processing failed.
		Transaction.commit();

		return processedOK;
	}

}

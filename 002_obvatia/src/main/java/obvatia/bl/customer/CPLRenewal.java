/*
 * Runs a renewal of standard delivery lines over customer, product, cluster, date and frequency
 * ranges as a prototype-scoped Spring service, reporting to a timestamped log file and to a
 * progress listener. The constructor resolves the localized resource bundle, reads the
 * ALLOWDUPLICATECPL plant setting and prepares the number and date formats. processRenewal then
 * writes a header describing the filters and hands the row work, together with the open log
 * writer, to the standard delivery line data access. It commits afterwards unless the call is a
 * test run.
 */
package obvatia.bl.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.billing.IPDInvoiceFrequency;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class CPLRenewal implements MethodObject {

	private static final String CRLF = "\r\n";
	private static final String SPACE = " ";

	private ABSResourceBundle res;

	private Session session = AppServer.getCurrentSession();

	/**
	 * Loaded from ALLOWDUPLICATECPL in the constructor; it stays false if reading the setting
	 * fails, and processRenewal then stops right after its start message.
	 */
	private boolean allowDuplCPL;

	/**
	 * Integer format without grouping, so 1234 prints as 1234 with no thousands separator; used
	 * for customer numbers and the frequency number.
	 */
	private static NumberFormat nf0;
	/**
	 * Fixed two-decimal format without grouping, so 3.5 prints as 3.50 with the locale's decimal
	 * separator.
	 */
	private static NumberFormat nf1;

	/**
	 * Day, abbreviated month name and year, used for the from and to dates in the log header.
	 */
	private SimpleDateFormat dateFormat;

	private IPDStandardDeliveryLine pdStandardDeliveryLine;
	protected IPDBankInstitution pdBankInstitution;
	private IPDInvoiceFrequency pdInvoiceFrequency;

	protected SimpleDateFormat dateFormatLog = new SimpleDateFormat("dd-MM-yyyy");

	public CPLRenewal() throws ServerArchipelException {

		// The bundle follows the session's current language, so all log and listener text is
		// localized.
		res = ABSResourceBundle.getBundle("CPLRenewal_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
		try {
			allowDuplCPL = (AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),
					"ALLOWDUPLICATECPL"));
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting ALLOWDUPLICATECPL System setting");
		}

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

		dateFormat = new SimpleDateFormat("dd-MMM-yyyy");

	}

	/**
	 * Steps run in order: open the log, check the duplicate setting, write the filter header and
	 * column titles, run the renewal in the data layer, commit unless testing, and report the
	 * count. The from and to dates arrive as longs and are converted through ABSUtil.
	 */
	public void processRenewal(ProxyCallbackProgressListener proxyPL, long lFromDate, long lToDate, long custMin, long custMax, String prodMin, String prodMax,
			long freq, String minCluster, String maxCluster, boolean testRun) throws ServerArchipelException {
		FileWriter logProcessing = null;

		try {
			File logF = createLogFile("CPLRenewal");
			// Appends when a file with the same second-stamped name already exists, and otherwise
			// starts a new file.
			logProcessing = new FileEncodingWriter(logF, logF.exists());

			proxyPL.setMessage(res.getString("logStartProcess"));

			// Without the setting the run ends here after writing only the setting message; the
			// finally block still closes the log.
			if (!allowDuplCPL) {
				proxyPL.setMessage(res.getString("lblAllowDuplicateCPL"));
				showMessage(logProcessing, res.getString("lblAllowDuplicateCPL"));
				return;
			}

			showMessage(logProcessing, res.getString("logStdDelRenewal"));

			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			String hlp = sdf.format(Calendar.getInstance().getTime());

			showMessage(logProcessing, res.getString("logDate") + hlp);
			proxyPL.setMessage(res.getString("logDate") + hlp);

			showMessage(logProcessing, res.getString("logSystemUser") + session.getSysUserProfile().getName());

			Date fromDate = ABSUtil.fromLongToDate(lFromDate);
			Date toDate = ABSUtil.fromLongToDate(lToDate);

			showMessage(logProcessing, "");

			// A frequency of -1 skips the frequency line; the value is still passed unchanged to
			// the renewal call.
			if (freq != -1) {
				InvoiceFrequency invFreq = new InvoiceFrequency(freq);
				pdInvoiceFrequency.loadInfo(invFreq);
				showMessage(logProcessing, res.getString("lblInvFrequency") + ": " + nf0.format(invFreq.getInvoiceFrequencyNumber()));
			}

			showMessage(logProcessing, res.getString("lblFromCluster_Text") + ": " + minCluster + SPACE + res.getString("lblTo") + SPACE + maxCluster);
			showMessage(logProcessing, res.getString("lblFromDate") + ": " + dateFormat.format(fromDate) + SPACE + res.getString("lblTo") + SPACE
					+ dateFormat.format(toDate));
			showMessage(logProcessing, res.getString("lblFromCust") + ": " + nf0.format(custMin) + SPACE + res.getString("lblTo") + SPACE
					+ nf0.format(custMax));
			showMessage(logProcessing, res.getString("lblFromProduct") + ": " + prodMin + SPACE + res.getString("lblTo") + SPACE + prodMax);
			if (testRun) {
				showMessage(logProcessing, res.getString("logtestRun"));
			}

			showMessage(logProcessing, "");

			// Two-row column header with widths 15, 7, 15, 15, 15, 12, 12 and 12 (103 characters);
			// the same text is sent again to the listener below, so a width change must be made in
			// both copies.
			showMessage(logProcessing, ABSUtil.rightPad(res.getString("lblCust"), 15, ' ')
					+ ABSUtil.rightPad(res.getString("lblDistrPoint"), 7, ' ')
					+ ABSUtil.rightPad(res.getString("lblProduct"), 15, ' ')
					+ ABSUtil.rightPad(res.getString("lblSize"), 15, ' ')
					+ ABSUtil.rightPad(res.getString("lblFinMethod"), 15, ' ')
					+ ABSUtil.rightPad(res.getString("lblDate"), 12, ' ')
					+ ABSUtil.rightPad(res.getString("lblNew"), 12, ' ')
					+ ABSUtil.rightPad(res.getString("lblStatus"), 12, ' '));

			showMessage(logProcessing, ABSUtil.rightPad("", 15, ' ') + ABSUtil.rightPad(res.getString("lblPoint"), 7, ' ') + ABSUtil.rightPad("", 15, ' ')
					+ ABSUtil.rightPad("", 15, ' ') + ABSUtil.rightPad(res.getString("lblMethod"), 15, ' ')
					+ ABSUtil.rightPad(res.getString("lblActive"), 12, ' ') + ABSUtil.rightPad(res.getString("lblDate"), 12, ' ') +
					ABSUtil.rightPad("", 12, ' '));

			// Dash rule padded to 120 characters, wider than the 103-character header.
			showMessage(logProcessing, ABSUtil.LeftPad("-", 120, '-'));

			proxyPL.setMessage(ABSUtil.rightPad(res.getString("lblCust"), 15, ' ')
					+ ABSUtil.rightPad(res.getString("lblDistrPoint"), 7, ' ')
					+ ABSUtil.rightPad(res.getString("lblProduct"), 15, ' ')
					+ ABSUtil.rightPad(res.getString("lblSize"), 15, ' ')
					+ ABSUtil.rightPad(res.getString("lblFinMethod"), 15, ' ')
					+ ABSUtil.rightPad(res.getString("lblDate"), 12, ' ')
					+ ABSUtil.rightPad(res.getString("lblNew"), 12, ' ')
					+ ABSUtil.rightPad(res.getString("lblStatus"), 12, ' '));

			proxyPL.setMessage(ABSUtil.rightPad("", 15, ' ') + ABSUtil.rightPad(res.getString("lblPoint"), 7, ' ') + ABSUtil.rightPad("", 15, ' ')
					+ ABSUtil.rightPad("", 15, ' ') + ABSUtil.rightPad(res.getString("lblMethod"), 15, ' ')
					+ ABSUtil.rightPad(res.getString("lblActive"), 12, ' ') + ABSUtil.rightPad(res.getString("lblDate"), 12, ' ') +
					ABSUtil.rightPad("", 12, ' '));

			proxyPL.setMessage(ABSUtil.LeftPad("-", 120, '-'));

			// The data layer does the row work with the same log writer and listener, and receives
			// the localized Ok and Exists status labels; its return value is reported below as the
			// number of rows copied.
			long record = pdStandardDeliveryLine.processRenewal(custMin, custMax, fromDate, toDate, prodMin, prodMax, minCluster, maxCluster, freq, testRun,
					logProcessing, res.getString("lblStatusOk"), res.getString("lblStatusExists"), proxyPL);
			// If not test run commit transaction

			if (!testRun) {
				Transaction.commit();
			}
			// A count of zero gives the no-product-line message instead of a count.
			if (record == 0) {
				showMessage(logProcessing, res.getString("lblNoProductLine"));
			}
			else {
				showMessage(logProcessing, ABSUtil.LeftPad("-", 120, '-'));
				showMessage(logProcessing, res.getString("lblNrRowsCopied") + " " + String.valueOf(record));
			}

		} catch (ProcessCancelledException | IOException ex) {
			// A ProcessCancelledException or IOException is reported and uncommitted work is
			// rolled back; a ServerArchipelException is not caught here and propagates to the
			// caller.
			ExceptionHandlerServer.handle(ex);
			Transaction.rollback();
		} finally {
			// Closing flushes the log; a failure here is only logged, so it cannot mask the
			// outcome above.
			try {
				if (logProcessing != null) {
					logProcessing.close();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}

	}

	/**
	 * Stamps the name to the second with no uniqueness check and always uses the processes
	 * subfolder of the log folder; it creates the folder but leaves the file to the writer.
	 */
	protected File createLogFile(String fileName) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String logMask = sdf.format(cal.getTime());
		fileName += "_" + logMask + ".log";
		String folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes";
		HelperTools.makeFolder(folder);

		return new File(folder, fileName);
	}

	/**
	 * Writes to the log file only, while processRenewal sends listener text separately through
	 * proxyPL; a null writer is ignored and write errors are logged rather than thrown.
	 */
	protected void showMessage(FileWriter fw, String message) {
		if (fw != null) {
			try {
				addToLog(fw, message);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
			}
		}
	}

	/**
	 * Each line ends with CRLF and is not flushed until the writer is closed.
	 */
	protected void addToLog(FileWriter fw, String message) throws IOException {
		fw.write(message + CRLF);
	}

}

/*
 * Runs the automatic billing process for one plant. It opens a timestamped text log and reads two
 * reason-code system settings, checking that each is a linen reason, is not a sample issue, and
 * that the two differ. It then hands the plant ID, both reason-code IDs and the log writer to the
 * rental quantity adjustment data layer. The writer is kept in a field that every instance logging
 * helper uses, and a null writer turns all logging into no-ops. Any failure is written to the log
 * and rethrown as a ServerArchipelException.
 */
package obvatia.bl.customer;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InterfaceAutomaticBilling implements MethodObject {
	protected static final ABSResourceBundle res = ABSResourceBundle
			.getBundle("InterfaceAutomaticBilling_Res");
	/**
	 * Reason-code IDs filled by runProcess; -1 is the value getSystemSetting returns for any
	 * unreadable or unsuitable setting, and runProcess stops when either keeps it.
	 */
	long reasonCodeForAutoBillingID = -1L;
	long reasonCodeSamplePeriodID = -1L;

	/**
	 * Log writer shared by all instance logging helpers; it stays null if the log file could not
	 * be opened.
	 */
	FileWriter logProcessing = null;

	public static final String CRLF = "\r\n";
	/**
	 * Two spaces, used between the parts of the messages built in runProcess and getSystemSetting.
	 */
	public static final String SPACE = "  ";
	public static final String SEPARATOR = "-------------------------------------------------------------------------------------------------------------------";

	private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	private IPDReasonCode pdReasonCode;

	public void runProcess(Plant plant) throws Exception {

		logProcessing = null;

		// --------------start the processing
		try {
			// --------------get log file for processing log report
			try {
				// A FileNotFoundException is only logged, so the run continues without a
				// processing log and every showMessage call skips writing.
				logProcessing = new FileEncodingWriter(
						createLogFile("AutomaticBilling"));
			} catch (FileNotFoundException fe) {
				ExceptionHandlerServer.handleWithLogOnly(fe, "");
			}
			// --------------add log starter
			createLogStarter();
			// --------------get Reason Code for Automatic Billing and Sample
			// Period
			reasonCodeForAutoBillingID = getSystemSetting(plant,
					"REASONCODEFORAUTOBILLING");
			reasonCodeSamplePeriodID = getSystemSetting(plant,
					"REASONCODESAMPLEPERIOD");

			// Either setting failing its checks stops the run; the reason was already logged by
			// getSystemSetting.
			if ((reasonCodeForAutoBillingID == -1L)
					|| (reasonCodeSamplePeriodID == -1L)) {
				throw new Exception(res.getString("msgProcessStop"));
			}
			// --------------check if Reason Code for Automatic Billing and
			// Sample Period are not the same
			if (reasonCodeForAutoBillingID == reasonCodeSamplePeriodID) {
				// Using one reason code for both roles is rejected; the message goes to the server
				// log at level 3 and to the processing log before the run stops.
				ExceptionHandlerServer
						.addToLog(
								res.getString("msgReasonCode")
										+ SPACE
										+ "REASONCODEFORAUTOBILLING"
										+ " AND "
										+ "REASONCODESAMPLEPERIOD"
										+ SPACE + res.getString("msgIdentical"),
								3);
				showMessage(
						logProcessing,
						res.getString("msgReasonCode")
								+ SPACE
								+ "REASONCODEFORAUTOBILLING"
								+ " AND "
								+ "REASONCODESAMPLEPERIOD"
								+ SPACE + res.getString("msgIdentical"));
				throw new Exception(res.getString("msgProcessStop"));
			}
			// ---------- Start the process for the current plant
			createLogHeader();
			// The data layer receives the open writer, so the rows it writes land in the log
			// between the header and the finished line.
			pdRentalQuantityAdjustment.automaticBilling(plant.getID(),
					reasonCodeSamplePeriodID, reasonCodeForAutoBillingID,
					logProcessing);
			createLogEnd();
		} catch (Exception ex) {
			// The error path writes the message to the log and closes it; the finally block then
			// closes the writer again, with any close error only logged.
			showMessage(logProcessing, ex.getMessage());
			closeLog(logProcessing);
			// Callers see only the message text, wrapped in a ServerArchipelException.
			throw new ServerArchipelException(ex.getMessage());
		} finally {
			try {
				if (logProcessing != null)
					logProcessing.close();
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}

		}
	}

	/**
	 * Returns the REASONCODE_ID for the code stored in the given setting, or -1 when the setting
	 * can't be read, the code can't be resolved, or the reason code is a sample issue or not a
	 * linen reason. Each rejection is logged at level 3 on the server and also to the processing
	 * log.
	 */
	public long getSystemSetting(Plant plant, String systemSetting)
			throws ServerArchipelException {
		String reasonCode = null;
		long reasonCodeID = -1L;

		try {
			reasonCode = AppServer.getInstance().getStringSettingValue(plant,
					systemSetting);
		} catch (Exception e) {
			ExceptionHandlerServer.addToLog(res.getString("msgReasonCode")
					+ systemSetting + res.getString("msgNotFound")
					+ plant.getCode() + " !", 3);

			ExceptionHandlerServer.handle(e, " ");
			return -1L;

		}
		try {

			if (reasonCode != null) {
				// Resolves the code text to its ID through the CODE column of the REASONCODE
				// table.
				reasonCodeID = HelperService.getIDByCode(
						"REASONCODE", "CODE",
						"REASONCODE_ID", reasonCode);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLog(
					res.getString("msgReasonCode") + SPACE + systemSetting
							+ SPACE + res.getString("msgNotFound") + SPACE
							+ plant.getCode() + " !",
					3);
			showMessage(
					logProcessing,
					res.getString(res.getString("msgReasonCode") + SPACE
							+ systemSetting + SPACE
							+ res.getString("msgNotFound") + SPACE
							+ plant.getCode() + " !"));
			return -1L;
		}
		// check if reason code is not Sample Issue and is Linen
		ReasonCode reason = new ReasonCode(reasonCodeID);
		pdReasonCode.loadInfo(reason);
		if (reason.isSampleIssue()) {
			ExceptionHandlerServer.addToLog(res.getString("msgReasonCode")
					+ SPACE + systemSetting + SPACE
					+ res.getString("msgDefinedAsSample"),
					3);
			showMessage(
					logProcessing,
					res.getString(res.getString("msgReasonCode") + SPACE
							+ systemSetting + SPACE
							+ res.getString("msgDefinedAsSample")));
			return -1L;
		} else if (!reason.isLinenReason()) {
			ExceptionHandlerServer.addToLog(res.getString("msgReasonCode")
					+ SPACE + systemSetting + SPACE
					+ res.getString("msgLinen"), 3);
			showMessage(
					logProcessing,
					res.getString(res.getString("msgReasonCode") + SPACE
							+ systemSetting + SPACE
							+ res.getString("msgLinen")));
			return -1L;
		}
		// Records the accepted code and its ID, so the log shows which codes the run used.
		showMessage(logProcessing, "Reason code for " + systemSetting + " = "
				+ reasonCode + " , id = " + reasonCodeID);
		return reasonCodeID;
	}

	/**
	 * Writes a blank line, the process name and the start time followed by the weekday and week
	 * number from ABSUtil.
	 */
	private void createLogStarter() {
		Date currentDate = new java.sql.Date(System.currentTimeMillis());
		showMessage(logProcessing, "");
		showMessage(logProcessing, "Process : Automatic Billing");
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

		String hlp = sdf.format(currentDate);
		showMessage(logProcessing, "Started at :  " + hlp + " "
				+ ABSUtil.getDayOfTheWeek(ABSUtil.getABSDayOfWeek(currentDate))
				+ " week " + ABSUtil.getWeekNumber(currentDate));
	}

	private void createLogHeader() {
		String logLine;

		showMessage(
				logProcessing,
				"-------------------------------------------------------------------------------------------------------------------");

		// Column widths here are 18, 15, 15, 30, 10, 10 and 5, the same as in createLogBody, so
		// the header and the data rows line up.
		logLine = ABSUtil.rightPad("Customer Number", 18, ' ');
		logLine += ABSUtil.rightPad("Department", 15, ' ');
		logLine += ABSUtil.rightPad("Cons Point", 15, ' ');
		logLine += ABSUtil.rightPad("Sample Product", 30, ' ');
		logLine += ABSUtil.rightPad("Size", 10, ' ');
		logLine += ABSUtil.rightPad("QTY", 10, ' ');
		logLine += ABSUtil.rightPad("Automatic Billing", 5, ' ');

		showMessage(logProcessing, logLine);
		showMessage(
				logProcessing,
				"-------------------------------------------------------------------------------------------------------------------");
	}

	/**
	 * Static so code holding only the writer can add a row; values are padded to the header's
	 * column widths and the boolean prints as Y or N.
	 */
	public static void createLogBody(FileWriter logProcessing,
			long customerNumber, long depNumber, long distributionPointNumber,
			String productCode, String sizeCode, int qty, boolean isAutoBilling) {
		String logLine = "";

		logLine += ABSUtil.rightPad(String.valueOf(customerNumber), 18, ' ');
		logLine += ABSUtil.rightPad(String.valueOf(depNumber), 15, ' ');
		logLine += ABSUtil.rightPad(String.valueOf(distributionPointNumber),
				15, ' ');
		logLine += ABSUtil.rightPad(productCode, 30, ' ');
		logLine += ABSUtil.rightPad(sizeCode, 10, ' ');
		logLine += ABSUtil.rightPad(String.valueOf(qty), 10, ' ');
		logLine += ABSUtil.rightPad(isAutoBilling == true ? "Y" : "N", 5, ' ');

		// showMessage appends another CRLF, so each row is followed by an empty line.
		logLine += CRLF;
		showMessage(logProcessing, logLine);
	}

	private void createLogEnd() {
		Date currentDate = new java.sql.Date(System.currentTimeMillis());

		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

		String hlp = sdf.format(currentDate);
		showMessage(logProcessing, "Finished at :  " + hlp);
	}

	protected File createLogFile(String fileName) {
		Calendar cal = Calendar.getInstance();
		// Quoted parts are literal, so a run started at 14:05 gets a stamp ending in _14h05; runs
		// started within the same minute get the same file name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
		String logMask = sdf.format(cal.getTime());

		fileName = fileName + "_" + logMask + ".txt";
		String folder = ABSFolders.getInstance().getLogFolder() + "processes";
		// Ensures the processes folder exists before the File is returned to the caller that opens
		// the writer.
		HelperTools.makeFolder(folder);

		File file = new File(folder, fileName);
		return file;
	}

	/**
	 * A null writer makes this a no-op, and write errors are only logged, so logging problems
	 * never stop a billing run.
	 */
	public static void showMessage(FileWriter fw, String message) {
		if (fw != null) {
			try {
				addToLog(fw, message);

			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
	}

	protected static void addToLog(FileWriter fw, String message)
			throws IOException {
		// Flushes after each line so the file holds everything written before any later failure.
		fw.write(message + CRLF);
		fw.flush();
	}

	private void closeLog(FileWriter fw) {
		try {
			if (fw != null)
				fw.close();
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}
}

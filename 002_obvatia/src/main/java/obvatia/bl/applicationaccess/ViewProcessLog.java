/*
 * Builds a plain-text report of one logged process job and writes it to a file in the temp folder,
 * sending each line to a progress listener as it goes. The constructor picks the report language
 * from the current session and the file encoding from the EXPORTCHARSET setting. The two callback
 * overloads lead into the listener-based viewProcessLog. That method loads the job and its parts
 * through the two persistence fields, writes header lines, and then writes each part's log lines,
 * filtered by priority and DEBUG_LEVEL. The remaining helpers build separator strings, map
 * priorities to labels and name or write separate .log files.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDAbsLogProcessJob;
import obvatia.dal.applicationaccess.IPDAbsLogProcessJobPart;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ViewProcessLog implements MethodObject {
	private static final String CRLF = "\r\n";
	private static final String CR = "\r";
	private static final String LF = "\n";
	private static final String SPACE = ": ";
	private static final String DASH = "-";
	private static final char DASH_CH = '-';
	private ABSResourceBundle res;
	private Charset asciiCharset;
	private String charsetName = "";
	/**
	 * Static, so each construction reconfigures nf0 and nf1 for every instance: nf0 formats whole
	 * numbers with no grouping, nf1 exactly two decimals.
	 */
	private static NumberFormat nf0;
	private static NumberFormat nf1;
	/**
	 * Dereferenced in viewProcessLog without a null check, so both persistence objects must be set
	 * before that method runs.
	 */
	private IPDAbsLogProcessJob pdAbsLogProcessJob;
	private IPDAbsLogProcessJobPart pdAbsLogProcessJobPart;

	public ViewProcessLog() throws ServerArchipelException {
		res = ABSResourceBundle.getBundle("ProcessLogForm_Res", ABSUtil.getLocale(AppServer
				.getCurrentSession().getCurrentLanguage().getCode()));
		// If reading EXPORTCHARSET fails, the error is only logged and setting value 0 is used to
		// choose the charset.
		int chset = 0;
		try {
			chset = AppServer.getIntSettingValue("EXPORTCHARSET");

		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting")
					+ SPACE + "EXPORTCHARSET");
			chset = 0;
		}
		// pobeleziti da li treba ova 0 ili ne
		charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		// Charset.forName throws if the resolved name is unsupported, so the setting must map to a
		// charset the JVM knows.
		asciiCharset = Charset.forName(charsetName);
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
	}

	// -------------------------------------------------------------------------------------------------
	public File viewProcessLog(CallbackObject pl, long abslogprocessjob_id)
			throws ServerArchipelException {
		// Part id -1 is the marker the main overload reads as "load every part of the job".
		return viewProcessLog(pl, abslogprocessjob_id, -1);
	}

	// -------------------------------------------------------------------------------------------------
	public File viewProcessLog(CallbackObject pl, long abslogprocessjob_id,
			long abslogprocessjobpart_id) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		return viewProcessLog(proxyPL, abslogprocessjob_id, abslogprocessjobpart_id);
	}

	// ------------------------------------------------------------------------------------------------------------------
	public File viewProcessLog(ProxyCallbackProgressListener proxyPL, long abslogprocessjob_id,
			long abslogprocessjobpart_id) throws ServerArchipelException {

		AbsLogProcessJob absLogProcessJob = new AbsLogProcessJob(abslogprocessjob_id);
		ArrayList absLogParts = null;

		// With a specific part id, only that part is loaded and put in a one-element list.
		// Otherwise all parts of the job are loaded. If the handler returns after a failure here,
		// absLogParts may still be null, and the file is then created but left empty.
		try {
			pdAbsLogProcessJob.load(absLogProcessJob);
			if (abslogprocessjobpart_id != -1) {
				AbsLogProcessJobPart absLogProcessJobPart = new AbsLogProcessJobPart(
						abslogprocessjobpart_id);
				pdAbsLogProcessJobPart.load(absLogProcessJobPart);
				absLogParts = new ArrayList();
				absLogParts.add(absLogProcessJobPart);
			} else {
				absLogParts = pdAbsLogProcessJobPart
						.loadAbsLogProcessJobParts(abslogprocessjob_id);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		// Falls back to the user print-jobs folder when the JVM temp-dir property is missing or
		// blank.
		String tempFolder = System.getProperty("java.io.tmpdir");
		if (tempFolder == null || tempFolder.trim().equals("")) {
			tempFolder = ABSFolders.getInstance().getUserPrintJobsFolder();
		}

		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		File exportFile = null;

		try {
			HelperTools.makeFolder(tempFolder);
			// The bare "ProcessLog_" name, with no timestamp or extension, is kept only when the
			// job has neither a dialog nor a plant process. A dialog code D1 gives D1_<millis>.txt
			// instead.
			String exportFileName = "ProcessLog_";
			if (absLogProcessJob.getDialog() != null) {
				exportFileName = absLogProcessJob.getDialog().getCode() + "_"
						+ System.currentTimeMillis() + ".txt";
			} else if (absLogProcessJob.getPlantProcess() != null
					&& absLogProcessJob.getPlantProcess().getProcess() != null) {
				exportFileName = absLogProcessJob.getPlantProcess().getProcess().getDescription()
						+ "_" + System.currentTimeMillis() + ".txt";
			}
			exportFile = new File(new File(tempFolder), exportFileName);
			// Opens in append mode when the file already exists, so a name clash adds to the old
			// content instead of replacing it.
			fos = new FileOutputStream(exportFile.getAbsolutePath(), exportFile.exists());
			osw = new OutputStreamWriter(fos, asciiCharset);

			if (absLogParts != null) {
				SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm:ss");
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				String hlp = "";
				String hlp1 = "";

				// Each report line goes to the listener and to the file, and the writer is flushed
				// after every line so partial output reaches disk even if a later step fails.
				String line = res.getString("logProcessJob_ID") + SPACE + abslogprocessjob_id;
				proxyPL.setMessage(line);
				osw.write(line + CRLF);
				osw.flush();

				hlp = sdf.format(Calendar.getInstance().getTime());
				line = res.getString("logDateTime") + SPACE + hlp;
				proxyPL.setMessage(line);
				osw.write(line + CRLF);
				osw.flush();

				// The plant is dereferenced unconditionally, so every job being reported must have
				// one.
				line = res.getString("logPlant") + SPACE + absLogProcessJob.getPlant().getCode()
						+ SPACE + absLogProcessJob.getPlant().getName();
				proxyPL.setMessage(line);
				osw.write(line + CRLF);
				osw.flush();

				if (absLogProcessJob.getDialog() != null) {
					line = res.getString("logDialog") + SPACE
							+ absLogProcessJob.getDialog().getCode() + SPACE
							+ absLogProcessJob.getDialog().getDescription();
					proxyPL.setMessage(line);
					osw.write(line + CRLF);
					osw.flush();
				}

				if (absLogProcessJob.getPlantProcess() != null
						&& absLogProcessJob.getPlantProcess().getProcess() != null) {
					line = res.getString("logPlantProcess")
							+ SPACE
							+ absLogProcessJob.getPlantProcess().getProcess().getDescription();
					proxyPL.setMessage(line);
					osw.write(line + CRLF);
					osw.flush();
				}

				// A user id of -1 or lower writes only the label. A missing user name prints as
				// empty text.
				if (absLogProcessJob.getSystemUserID() > -1) {

					String systemUserName = AppServer.getInstance().getSysUserName(
							absLogProcessJob.getSystemUserID());
					line = res.getString("logSystemUser") + SPACE
							+ (systemUserName != null ? systemUserName : "");
					proxyPL.setMessage(line);
					osw.write(line + CRLF);
					osw.flush();
				} else {
					line = res.getString("logSystemUser");
					proxyPL.setMessage(line);
					osw.write(line + CRLF);
					osw.flush();
				}

				if (absLogProcessJob.getWorkstation() != null) {
					line = res.getString("logWorkstation")
							+ SPACE
							+ absLogProcessJob.getWorkstation().getCode()
							+ SPACE
							+ absLogProcessJob.getWorkstation().getDescription();
					proxyPL.setMessage(line);
					osw.write(line + CRLF);
					osw.flush();
				}

				if (absLogProcessJob.getMobileDevice() != null) {
					line = res.getString("lblMobileDevice")
							+ SPACE
							+ absLogProcessJob.getMobileDevice().getCode()
							+ SPACE
							+ absLogProcessJob.getMobileDevice().getDescription();
					proxyPL.setMessage(line);
					osw.write(line + CRLF);
					osw.flush();
				}
				// The start timestamp is formatted without a null check, while the end timestamp
				// line is written only when the job has ended.
				hlp = sdf.format(absLogProcessJob.getStartTimestamp());
				line = res.getString("logStartTime") + SPACE + hlp;
				proxyPL.setMessage(line);
				osw.write(line + CRLF);
				osw.flush();

				if (absLogProcessJob.getEndTimestamp() != null) {
					hlp = sdf.format(absLogProcessJob.getEndTimestamp());
					line = res.getString("logEndTime") + SPACE + hlp;
					proxyPL.setMessage(line);
					osw.write(line + CRLF);
					osw.flush();
				}

				Iterator it = absLogParts.iterator();

				ArrayList absLoglines = null;
				AbsLogProcessJobPart abslogPart = null;
				while (it.hasNext()) {
					abslogPart = (AbsLogProcessJobPart) it.next();
					absLoglines = abslogPart.getAllAbsLogProcessJobLines();

					line = res.getString("logSubProcessName") + SPACE
							+ abslogPart.getProcessName();
					proxyPL.setMessage(line);
					// The 100-dash separator goes only to the listener, never into the file.
					proxyPL.setMessage(formatString(DASH, 100, false, DASH_CH));
					osw.write(line + CRLF);
					osw.flush();

					if (absLoglines != null && absLoglines.size() > 0) {
						// Column header: priority and time columns padded or cut to 10 characters
						// each, message to 100.
						line = ABSUtil.rightPadAndTrim(res.getString("logPriority"), 10, ' ')
								+ ABSUtil.rightPadAndTrim(res.getString("logTimestamp"), 10, ' ')
								+ ABSUtil.rightPadAndTrim(res.getString("logMessage"), 100, ' ');
						proxyPL.setMessage(line);
						osw.write(line + CRLF);
						osw.flush();
						proxyPL.setMessage(formatString(DASH, 100, false, DASH_CH));
						AbsLogProcessJobLine absLogLine = null;
						// The listener's bar is sized to this part's total line count, including
						// lines later skipped by the debug filter.
						proxyPL.setNoOfUnitsBar(absLoglines.size());
						Iterator absLoglines_iterator = absLoglines.iterator();
						while (absLoglines_iterator.hasNext()) {
							absLogLine = (AbsLogProcessJobLine) absLoglines_iterator.next();
							hlp1 = sdf1.format(absLogLine.getTimestamp());

							// poseban slucaj ovo
							int prio = absLogLine.getPriority();
							// DEBUG_LEVEL is read for the plant on every line. If the read fails,
							// it stays 0, which hides debug lines.
							int debugLevel = 0;
							try {
								debugLevel = AppServer.getInstance().getIntSettingValue(
										absLogProcessJob.getPlant(), "DEBUG_LEVEL");
							} catch (Exception e) {
								ExceptionHandlerServer.handleWithLogOnly(e, "DEBUG_LEVEL");
							}
							// DEBUG level
							if (prio >= 5 && debugLevel != 6) {
								continue;
							}

							// The time is HH:mm:ss (8 characters) padded to 10. The message is
							// appended untrimmed, so long messages run past the header's
							// 100-column width.
							line = ABSUtil.rightPadAndTrim(
									String.valueOf(getPriority(absLogLine.getPriority())), 10, ' ')
									+ ABSUtil.rightPadAndTrim(hlp1, 10, ' ')
									+ absLogLine.getMessage();
							proxyPL.setMessage(line);
							osw.write(line + CRLF);
							osw.flush();
						}
						proxyPL.incrementBar();
					} else {
						line = res.getString("msgNoLogLines");
						proxyPL.setMessage(line);
						osw.write(line + CRLF);
						osw.flush();
					}
					// Writes two line breaks after the previous line's own break, leaving blank
					// lines between parts.
					line = CRLF;
					proxyPL.setMessage(line);
					osw.write(line + CRLF);
					osw.flush();
				}
			}
		} catch (IOException ex) {
			// A write failure is passed to the handler and the current transaction is rolled back.
			ExceptionHandlerServer.handle(ex);
			Transaction.rollback();
		} finally {
			try {
				// Runs on every path, so the listener is always told the process ended, even after
				// an error. Close errors are only logged.
				proxyPL.endProcess(AppServer.getCurrentSession());
				if (osw != null) {
					osw.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		// The file is returned even after a write failure, and it is null if the failure came
		// before the File was created.
		return exportFile;
	}

	// ----------------------------------------------------------------------
	private String getPriority(final int priority) {
		// Maps priorities 1 to 5 to localized labels. Any other value yields an empty string,
		// which leaves the priority column blank.
		switch (priority) {
		case 1:
			return res.getString("cbPriorityMessage");
		case 2:
			return res.getString("cbPriorityWarning");
		case 3:
			return res.getString("cbPriorityError");
		case 4:
			return res.getString("cbPriorityStackTrace");
		case 5:
			return res.getString("cbPriorityDebug");
		default:
			return "";
		}
	}

	// -------------------------------------------------------------------------------------------------
	protected File createLogFile(String fileName) {
		// Builds <fileName>_<yyyyMMddHHmmss>.log under the log folder's processes subfolder. The
		// folder is created here, but the file itself is not.
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		String logMask = sdf.format(cal.getTime());
		fileName += "_" + logMask + ".log";

		String folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes";
		HelperTools.makeFolder(folder);
		final File logFile = new File(folder, fileName);
		return logFile;

	}

	// -------------------------------------------------------------------------------------------------
	@SuppressWarnings("unused")
	private void closeLog(FileWriter fw) {
		// Close errors are logged rather than thrown.
		try {
			if (fw != null)
				fw.close();
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("expToPos"));
		}
	}

	// -------------------------------------------------------------------------------------------------
	private String formatString(String str, int strLen, boolean rightAlign, char filler) {
		// A null input becomes empty text. The text is then cut to strLen, trimmed, and padded
		// with filler on the left or right. For example, ("-", 100, false, '-') yields 100 dashes.
		String hlp = str;

		if (hlp == null) {
			hlp = "";
		}

		// pokrati ako je preduzih
		if (hlp.length() > strLen) {
			hlp = hlp.substring(0, strLen);
		}

		if (rightAlign) {
			hlp = ABSUtil.LeftPad(hlp.trim(), strLen, filler);
		} else {
			hlp = ABSUtil.rightPad(hlp.trim(), strLen, filler);
		}

		return hlp;
	}

	// -------------------------------------------------------------------------------------------------
	protected void showMessage(FileWriter fw, String message) {
		// A null writer makes this a no-op. Write failures are logged instead of propagated.
		if (fw != null) {
			try {
				addToLog(fw, message);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
			}
		}
	}

	// -------------------------------------------------------------------------------------------------
	protected void addToLog(FileWriter fw, String message) throws IOException {
		// Appends CRLF but does not flush, so callers decide when output reaches disk.
		fw.write(message + CRLF);
	}
	// ------------------------------------------------------------------------------------------------
}

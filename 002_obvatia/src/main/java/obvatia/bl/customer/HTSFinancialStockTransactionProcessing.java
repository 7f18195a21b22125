package obvatia.bl.customer;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDPlantProcess;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class HTSFinancialStockTransactionProcessing implements MethodObject {
	protected static final ABSResourceBundle res = ABSResourceBundle
			.getBundle("HTSFinancialStockTransactionProcessing_Res");
	private Session session = AppServer.getCurrentSession();

	private PlantProcess plantProcess;
	private Charset asciiCharset;
	private String charsetName;

	private String expFileName;
	private String expDir;

	private int settingFileOperationAllowed;

	public static final int APPEND = 0;
	public static final int CREATE_ONLY = 1;
	public static final String CRLF = "\r\n";
	public static final String SPACE = " ";
	public static final String DOT = ".";
	public static final String TAB = "\t";
	public static final String COLON = ":";
	public static final String SEPARATOR = "-------------------------------------------------------------------------------------------------------------------";

	private IPDPlantProcess pdPlantProcess;

	/**
	 * transfers data from temp file to our export file
	 * 
	 * @throws IOException
	 */
	private void moveFromTempToExport() throws IOException {
		File srcFile = new File(expDir, "temp_" + expFileName);
		File dstFile = new File(expDir, expFileName);
		InputStream source = null;
		OutputStream dest = null;
		try {
			source = new FileInputStream(srcFile);
			// Opened in append mode, so each run adds its lines to an existing export file instead
			// of replacing it.
			dest = new FileOutputStream(dstFile, true);

			byte[] buf = new byte[4096];
			int len;
			while ((len = source.read(buf)) > 0) {
				dest.write(buf, 0, len);
			}
		} finally {
			source.close();
			dest.close();
			// The temp file is deleted even when the copy fails, so a later run never appends
			// stale temp data.
			srcFile.delete();
		}
	}

	/**
	 * Runs the export process
	 * 
	 * @param plantProcess
	 *            the plantProcess that should be run
	 * @throws Exception
	 */
	public void runExportProcess(PlantProcess plantProcess) throws Exception {
		FileOutputStream fos = null;
		BufferedWriter tempFile = null;
		File tempFileObj = null;
		ScheduledProcessLogFile log = null;
		ArrayList lineIDs = new ArrayList();
		long okCount = 0;
		long errorCount = 0;
		try {
			// -----------------make our error log
			log = new ScheduledProcessLogFile(plantProcess, "");

			// -----------------add current timestamp and user log info
			logHeader(log);

			// -----------------load properties from system settings
			readSystemSettings(log, plantProcess.getPlant());

			// -----------------check if the export directory exists
			checkExportDirectory(log);

			// -----------------checks if we have permission to make a new file
			// (if we have to)
			prepareExportFile(log);

			// -----------------create a temp_ file the export is written to
			// first
			tempFileObj = prepareTempFile();
			fos = new FileOutputStream(tempFileObj.getAbsolutePath(), true);
			tempFile = new BufferedWriter(new OutputStreamWriter(fos,
					asciiCharset));
			lineIDs = pdPlantProcess.exportHTSFinancial(log, tempFile,
					plantProcess.getPlant().getID());
			// The list from exportHTSFinancial carries one trailing Long with the error count, so
			// the ok count is its size minus one; an empty list gives 0.
			okCount = lineIDs.size() > 0 ? lineIDs.size() - 1 : 0;
			// Must run before updateTimestampForHTSFinancial, since getNoOfErrLines removes that
			// trailing count and leaves only line IDs in the list.
			errorCount = getNoOfErrLines(lineIDs);
			pdPlantProcess.updateTimestampForHTSFinancial(lineIDs);
			if (tempFile != null)
				tempFile.close();
			// The temp writer is closed first so every buffered line is flushed to disk before its
			// bytes are appended to the export file.
			moveFromTempToExport();

			// -----------------print number of exported lines
			logNoOfLines(log, okCount, errorCount);
		} catch (Exception ex) {
			// in case of error ,make an error log
			String rootMessage = this.res.getString("msgError1") + " "
					+ this.res.getString("msgExportStopped");
			log.addMessageLine(rootMessage);
			// Rolls back the current transaction so timestamps updated for this run are not kept
			// when the export did not complete.
			Transaction.rollback();
			throw new Exception(ex.getMessage());
		} finally {
			try {
				//end the log 
				if (log != null)
					log.end();
				//close and delete the temp file 
				if (tempFile != null)
					tempFile.close();
				if (fos != null)
					fos.close();
				// Deleting here covers failures before moveFromTempToExport; after a successful
				// move the file is already gone.
				if (tempFileObj != null)
					tempFileObj.delete();
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
	}

	/**
	 * Runs the collect process
	 * 
	 * @param plantProcess
	 *            the plantProcess that should be run
	 * @throws Exception
	 */
	public void runCollectProcess(PlantProcess plantProcess) throws Exception {
		int response = pdPlantProcess.runCollectProcess(plantProcess);
		if (response != 0)
			throw new Exception(res.getString("msgError"));
	}

	/**
	 * creates a temp_ file with a name from export settings
	 * 
	 * @return
	 * @throws Exception
	 */
	public File prepareTempFile() throws Exception {
		File file = null;
		file = new File(expDir, "temp_" + expFileName);
		if (!file.exists()) {
			file.createNewFile();
		}
		return file;
	}

	/**
	 * checks if the file already exists and if we have file operation
	 * permission, if not throws exception, otherwise makes a new file for
	 * export
	 * 
	 * @param log
	 * @throws Exception
	 */
	public void prepareExportFile(ScheduledProcessLogFile log) throws Exception {
		File file = null;
		file = new File(expDir, expFileName);
		if (file.exists()) {
			// With CREATE_ONLY an existing export file stops the run; with APPEND the new lines
			// are added to it.
			if (settingFileOperationAllowed == CREATE_ONLY) {
				String rootMessage = messExportStppedForSystemSetting(
						"msgCreateOnly", "EXPFILEOPERATIONFIBUHTS");
				log.addMessageLine(rootMessage);
				throw new Exception(res.getString("msgCreateOnly"));
			}
		} else {
			file.createNewFile();
		}
	}

	/**
	 * gets the total number of Error lines
	 * 
	 * @param lineIDs
	 * @return
	 */
	public long getNoOfErrLines(ArrayList lineIDs) {
		// Takes the last element as the error count and removes it, so calling this twice on one
		// list would consume a line ID; an empty list throws.
		long count = ((Long) lineIDs.get(lineIDs.size() - 1)).longValue();
		lineIDs.remove(lineIDs.size() - 1);
		return count;
	}

	/**
	 * adds head lines(date,time and user info) to the log file
	 * 
	 * @param log
	 * @throws Exception
	 */
	public void logHeader(ScheduledProcessLogFile log) throws Exception {
		Date currentDate = new Date(Calendar.getInstance().getTime().getTime());
		// "hh" is the 12-hour clock with no AM/PM marker, so 14:05 is written as 02:05.
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss");

		log.addMessageLine(res.getString("msgExport"));
		log.addMessageLine("");
		log.addMessageLine(res.getString("msgDateTime") + COLON + TAB
				+ sdf.format(currentDate));
		if ((session != null) && (session.getSysUserProfile() != null)) {
			log.addMessageLine(res.getString("msgUser") + COLON + TAB + TAB
					+ session.getSysUserProfile().getName());
		}
		log.addMessageLine("");
	}

	/**
	 * adds the bottom lines (number of lines ok, number of error lines) to
	 * the log file
	 * 
	 * @param log
	 * @param linesOk
	 * @param linesErr
	 * @throws Exception
	 */
	public void logNoOfLines(ScheduledProcessLogFile log, long linesOk,
			long linesErr) throws Exception {
		if (linesOk + linesErr == 0) {
			log.addMessageLine(this.res.getString("msgNoTrans") + " "
					+ this.res.getString("msgExportStopped"));
		} else {
			log.addMessageLine(res.getString("msgTotalLines") + TAB + TAB + TAB
					+ (linesOk + linesErr));
			log.addMessageLine(res.getString("msgOkLines") + TAB + linesOk);
			log.addMessageLine(res.getString("msgErrLines") + TAB + TAB
					+ linesErr);
		}
	}

	/**
	 * checks if the export directory exists
	 * 
	 * @param log
	 * @throws Exception
	 */
	public void checkExportDirectory(ScheduledProcessLogFile log)
			throws Exception {
		try {
			ABSUtil.checkFolderExists(expDir);
		} catch (FileNotFoundException fnfe) {
			log.addMessageLine(res.getString("msgNoExpDir"));
			throw fnfe;
		}
	}

	/**
	 * loads properties From system settings
	 * 
	 * @param log
	 * @param plant
	 * @throws Exception
	 */
	public void readSystemSettings(ScheduledProcessLogFile log, Plant plant)
			throws Exception {
		int chset = 0;
		// -----------------EXPFILENAMEFIBUHTS
		try {
			expFileName = AppServer.getInstance().getStringSettingValue(plant,
					"EXPFILENAMEFIBUHTS");
			if (expFileName == null)
				throw new ServerArchipelException("");
		} catch (Exception ex) {
			String rootMessage = messExportStppedForSystemSetting(
					"msgSettingFileName", "EXPFILENAMEFIBUHTS");
			log.addMessageLine(rootMessage);
			throw ex;
		}

		// -----------------EXPDIRFIBUHTS
		try {
			expDir = AppServer.getInstance().getStringSettingValue(plant,
					"EXPDIRFIBUHTS");
			if (expDir == null)
				throw new ServerArchipelException("");
		} catch (Exception ex) {
			String rootMessage = messExportStppedForSystemSetting(
					"msgSettingDirectory", "EXPDIRFIBUHTS");
			log.addMessageLine(rootMessage);
			throw ex;
		}

		// -----------------EXPORTCHARSET
		try {
			chset = AppServer.getInstance().getIntSettingValue(plant,
					"EXPORTCHARSET");
			// A value of 32 is handled as an invalid charset setting and stops the export like a
			// missing setting does.
			if (chset == 32)
				throw new ServerArchipelException("");
		} catch (Exception ex) {
			String rootMessage = messExportStppedForSystemSetting(
					"msgSettingCharset", "EXPORTCHARSET");
			log.addMessageLine(rootMessage);
			throw ex;
		}
		// The numeric setting is mapped to a charset name, and Charset.forName throws if that name
		// is unknown, ending the run.
		charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		asciiCharset = Charset.forName(charsetName);

		// using chset we define our charsetName, and acording to it, the
		// appropriate charset
		// -----------------EXPFILEOPERATIONFIBUHTS
		try {
			settingFileOperationAllowed = AppServer
					.getInstance()
					.getIntSettingValue(plant,
							"EXPFILEOPERATIONFIBUHTS");
			// The same 32 check is applied to the file operation setting, which only recognises
			// APPEND (0) and CREATE_ONLY (1).
			if (settingFileOperationAllowed == 32)
				throw new ServerArchipelException("");
		} catch (Exception ex) {
			String rootMessage = messExportStppedForSystemSetting(
					"msgSettingCharset", "EXPFILEOPERATIONFIBUHTS");
			log.addMessageLine(rootMessage);
			throw ex;
		}
	}

	/**
	 * finds the root message (give as a parameter) and adds the wanted system
	 * setting (also given as a parameter), adding point at the end
	 * 
	 * @param resMsg
	 * @param sysSetting
	 * @return
	 */
	private String messExportStppedForSystemSetting(String resMsg,
			String sysSetting) {
		String returnMess = res.getString(resMsg);
		// The setting name is appended straight after the resource text, e.g. "...setting " +
		// "EXPDIRFIBUHTS" + ".".
		returnMess += sysSetting + DOT;
		return returnMess;
	}
}

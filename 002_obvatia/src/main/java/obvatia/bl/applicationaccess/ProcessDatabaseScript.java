/*
 * Runs one database script (pre, scheduled or post) for a plant process and reports how it went.
 * run reads the plant's log-destination setting first, then loads the chosen script and builds a
 * display name from it. Next it may create a job log record, then opens a log file. It executes
 * the script and sends a success or error message to both the progress proxy and the log file. The
 * log file and progress reporting are always closed in a finally block.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.database.IPDDatabaseScript;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value="prototype")
class ProcessDatabaseScript implements MethodObject {

	/* attributes */
	protected static ABSResourceBundle res = ABSResourceBundle
			.getBundle("DatabaseScripts_Res");
	// variabelen
	private Session session = AppServer.getCurrentSession();
	/**
	 * Set by readSystemSettings; run calls that before it decides whether to create a job record
	 * or a log file.
	 */
	private int settingLogDestination;
	// constants
	private final SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyyMMdd'_'HH'h'mm");
	private static final String PROCESSES_FOLDER = "processes";
	//business objects
	private IPDDatabaseScript pdDatabaseScript;	


	public void run(CallbackObject callbackObj, PlantProcess plantProcess,
			int scriptType) throws Exception {
		String processName = "";
		this.readSystemSettings(plantProcess.getPlant());
		ProxyCallbackProgressListener proxyPL = null;
		proxyPL = new ProxyCallbackProgressListener(callbackObj);
		long absLogProcessJobID = -1;

		/* Get database script */
		switch (scriptType) {
		// Codes 1, 2 and 3 choose the pre, scheduled or post script. Any other value loads nothing
		// and leaves processName empty.
		case 1:
			pdDatabaseScript.load(plantProcess.getPreScript());
			processName = plantProcess.getPreScript().getCode() + " "
					+ plantProcess.getPreScript().getDescription();
			break;
		case 2:
			pdDatabaseScript.load(plantProcess.getScheduledScript());
			processName = plantProcess.getScheduledScript().getCode() + " "
					+ plantProcess.getScheduledScript().getDescription();
			break;
		case 3:
			pdDatabaseScript.load(plantProcess.getPostScript());
			processName = plantProcess.getPostScript().getCode() + " "
					+ plantProcess.getPostScript().getDescription();
			break;
		}
		// Names are capped at 89 characters, so a 120-character code plus description keeps its
		// first 89.
		if (!processName.isEmpty())
			processName = processName.substring(0,
					(processName.length() > 89 ? 89 : processName.length()));

		// log voorbereiden
		if (settingLogDestination > -1
				&& settingLogDestination != 1) {
			LogProcessJob logProcessJob = Main
					.getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(
					"DatabaseScripts");
			contextAbsLogprocess.setPlantID(plantProcess.getPlant().getID());
			contextAbsLogprocess.setPlantProcessID(plantProcess.getID());
			AbsLogProcessJob absLogProcessJob = logProcessJob
					.createAbsLogProcessJobObject(contextAbsLogprocess);
			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
				absLogProcessJob.setWorkstation(null);
				absLogProcessJob.setPlantProcess(plantProcess);
			}
		}

		ScheduledProcessLogFile logProcessing = null;
		try {
			proxyPL.startProcess();
			// maak log file aan
			logProcessing = createLogFile(PROCESSES_FOLDER, processName,
					absLogProcessJobID);

			/* Execute database script */
			switch (scriptType) {
			case 1:
				pdDatabaseScript.executeScript(plantProcess.getPreScript());
				break;
			case 2:
				pdDatabaseScript.executeScript(plantProcess
						.getScheduledScript());
				break;
			case 3:
				pdDatabaseScript.executeScript(plantProcess.getPostScript());
				break;
			}
 
			showMessage(proxyPL, logProcessing,	res.getString("msgScriptSuccess"), false);
		} catch (ProcessCancelledException e) {
			return;
		} catch (Exception ex) {
			// logProcessing may still be null here if the failure happened before or during
			// createLogFile; showMessage then only updates the proxy.
			showMessage(proxyPL, logProcessing, res.getString("msgScriptError") + "\n" 
					+ ex.getMessage(), true);
			ExceptionHandlerServer.handle(ex, ex.getMessage());
			return;
		} finally {
			try {
				if (logProcessing != null)
					logProcessing.end();
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
			proxyPL.endProcess(session);
		}
	}

	public void readSystemSettings(Plant plant) throws Exception {
		settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plant);
	}

	/**
	 * SimpleDateFormat is not thread-safe, so the formatting of the timestamp runs under the
	 * object's lock.
	 */
	protected synchronized ScheduledProcessLogFile createLogFile(
			String directory, String fileName, long absLogProcessJobID) {
		Calendar cal = Calendar.getInstance();
		// The mask has the form year, month, day, an underscore, then the hour, a literal h and
		// the minutes.
		String logMask = sdf.format(cal.getTime());

		// verwijder alle verboden karakters uit bestandsnaam
		// / \ : * ? " < > |
		fileName = fileName.replaceAll(
				"\\\\|/|:|/(?)/|\"|<|>|/|[(.*?/|)]|", "");

		// Uitpakken folder
		String folder = null;
		// The log folder and the subdirectory are joined with no separator added. An empty log
		// folder leaves just the relative subdirectory.
		if (ABSFolders.getInstance().getLogFolder().length() > 0)
			folder = ABSFolders.getInstance().getLogFolder() + directory;
		else
			folder = directory;

		String subFileName = null;
		subFileName = fileName;
		// The session object ID is appended to the file name only. subFileName keeps the name
		// without it.
		fileName += session.getObjectID();

		// maak bestand aan
		try {
			ScheduledProcessLogFile log = new ScheduledProcessLogFile(
					fileName, logMask, null, 0, absLogProcessJobID,
					settingLogDestination, folder, subFileName);
			return log;
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			// A creation failure is logged and turned into null, which callers check before
			// writing or closing.
			return null;
		}
	}

	protected void showMessage(
			ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logFile, String message, boolean error) {
		if (proxyPL != null)
			if (error)
				proxyPL.setErrorMessage(message);
			else
				proxyPL.setMessage(message);

		if (logFile != null) {
			try {
				// Messages shown to the user are written with priority 1, whereas the two-argument
				// addToLog uses -1.
				addToLog(logFile, message, 1);
			} catch (IOException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex,
						res.getString("Cannot_write_to"));
			}
		}
	}

	/**
	 * Adds message to log file.
	 */

	protected void addToLog(ScheduledProcessLogFile logFile, String message)
			throws IOException {
		addToLog(logFile, message, -1);
	}

	/**
	 * Adds message to log file with the given priority.
	 */

	protected void addToLog(ScheduledProcessLogFile logFile, String message,
			int priority) throws IOException {
		try {
			// ServerArchipelException is only logged here, while an IOException reaches the
			// caller, which in showMessage logs the Cannot_write_to text.
			logFile.addMessageLinePlusNewLine(message, priority);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}  
}

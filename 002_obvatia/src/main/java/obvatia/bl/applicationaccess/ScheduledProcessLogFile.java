/*
 * Writes the progress log of a scheduled server process to a text file, to database log rows tied
 * to a process job part, or to both. An integer log destination setting chooses the target: 0 and
 * 2 enable database rows, 1 and 2 enable the file, and any other value such as -1 leaves only
 * log4j output. Every constructor funnels into the eight-argument createLogFileAndWriteInDB, which
 * builds the folder and file names and, for a positive job ID, registers a job part whose ID all
 * later database writes use. The file is opened lazily by start() on the first line written, and
 * header rows for the column styles are emitted then. end() writes the closing line, closes the
 * file and stamps the job's end time.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.IAppServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * An instance is single-use: after end() the writer is closed but fileOutput stays non-null, so
 * start() never reopens it and the file branches of the line methods skip it.
 */
public class ScheduledProcessLogFile implements IScheduledProcessLogFile {

	/**
	 * Must stay declared above startMsg, because instance field initializers run in textual order
	 * and startMsg reads this bundle.
	 */
	ABSResourceBundle res = ABSResourceBundle.getBundle( "ServerMessages_Res" );
	
	/**
	 * Compared with processType to choose lineHeader. Because the file name adds "_" before
	 * processType, a type of "_Ok" yields a double underscore, for example "Prices_D1__Ok.log".
	 */
	public final static String OK_LOG = "_Ok";
	public final static String FAILED_LOG = "_Failed";
	/**
	 * addHeader writes column titles for STYLE_1, STYLE_2, STYLE_SQ and STYLE_4, and NO_STYLE gets
	 * none. addMessageLine only adds the header automatically for STYLE_1 and STYLE_2.
	 */
	public final static int NO_STYLE = 0;
	public final static int STYLE_1 = 1;
	public final static int STYLE_2 = 2;
	public final static int STYLE_SQ = 3;	// simple quantity
	public final static int STYLE_4 = 4;
	private int logStyle;
	private String path = "";
	private String fileName = "";
	private String fileNameNoExtension = "";
	/**
	 * Carries the Date of construction, not of the first write. start() writes it as the first
	 * file content.
	 */
	private final String startMsg = res.getString("msgProcess_started_on") + " " + new Date();
	/**
	 * Null until start() opens the file. If opening fails it stays null, so the next line call
	 * tries start() again.
	 */
	private OutputStreamWriter fileOutput = null;
	/**
	 * Stays null when processType is null, as in the NO_STYLE constructors.
	 */
	private String lineHeader = null;
	private final static String NEWLINE = "\r\n";
	private final static String SPACE = " ";
	/**
	 * Used only by formatDouble: at most 5 integer digits and exactly 3 decimals, so values fit a
	 * 9-character column.
	 */
	private final static int INTEGER_DIGITS = 5;
	private final static int DECIMAL_DIGITS = 3;
    protected Logger logger = Logger.getLogger(getClass());
    /**
     * A value of zero or below means no job. end() only updates the job end timestamp when this is
     * positive.
     */
    private long absLogProcessJobID;
    /**
     * Every database write is gated on this being positive. It becomes -1 when part creation
     * fails.
     */
    private long absLogProcessJobPartID;
    /**
     * The destination mode checked by every write method. The -1 passed by several constructors
     * matches none of 0, 1 or 2, so it suppresses both file and database output.
     */
    private int systemSettingEnableLogging;
	/**
	 * Set once by start() in modes 0 and 2. Part of the "not started yet" test repeated in the
	 * line methods.
	 */
	private boolean startedWritingProcessLogIntoDB = false;
    /**
     * Copied from the parent job when the job part is created, so all parts of one job report the
     * same start.
     */
    private Timestamp processStartTimestamp;
	private IAppServer appServer = null;
    private long systemUser_ID;
    
	/**
	 * A null folder selects the default "processes" folder under the log folder.
	 */
	public ScheduledProcessLogFile ( String process, String systemDate, long absLogProcessJobID, int settingLogDestination )
	throws ServerArchipelException {
		this (process, systemDate, absLogProcessJobID, settingLogDestination, null);
	}

	/**
	 * 
	 * @param process
	 * @param systemDate
	 * @param absLogProcessJobID
	 * @throws ServerArchipelException
	 */
	public ScheduledProcessLogFile ( String process, String systemDate, long absLogProcessJobID, 
			int settingLogDestination, String folder )
	throws ServerArchipelException {
		// processType is null here, so lineHeader stays null and the file name has no type suffix.
		createLogFileAndWriteInDB (process, systemDate, null, NO_STYLE, absLogProcessJobID,
									settingLogDestination, folder);
	}
	
	/**
	 * The last run timestamp becomes the date part of the file name. The job ID falls back to -1
	 * when the plant process has no job, and the destination falls back to 1 when the plant
	 * setting cannot be read.
	 */
	public ScheduledProcessLogFile(final PlantProcess plantProcess, String processType) throws ServerArchipelException {
		this(plantProcess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantProcess.getLastRun()), 
				processType, STYLE_SQ,
				plantProcess.getAbsLogProcessJob() != null ? plantProcess.getAbsLogProcessJob().getID() : -1L,
				ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()));
	}

	/**
	 * 
	 * @param processName
	 * @param systemDate
	 * @param logStyle
	 * @throws ServerArchipelException
	 */
	public ScheduledProcessLogFile ( String processName, String systemDate, String processType, int logStyle )
	throws ServerArchipelException {
		// Destination -1 means this instance writes neither file nor database rows, only log4j
		// messages.
		this (processName, systemDate, processType, logStyle, -1);
	}

	public ScheduledProcessLogFile ( String processName, String systemDate, String processType, 
		int logStyle, int settingLogDestination )
	throws ServerArchipelException {
		this (processName, systemDate, processType, logStyle, -1L, settingLogDestination,  null);
	}

	/**
	 * 
	 * @param processName
	 * @param systemDate
	 * @param logStyle
	 * @param absLogProcessJobID
	 * @throws ServerArchipelException
	 */
	public ScheduledProcessLogFile ( String processName, String systemDate, String processType, 
											int logStyle, long absLogProcessJobID )
	throws ServerArchipelException {
		// Also passes destination -1, so only log4j receives the messages even when a job ID is
		// given.
		this (processName, systemDate, processType, logStyle, absLogProcessJobID, -1, null);
	}
	
	public ScheduledProcessLogFile ( String processName, String systemDate, String processType, 
		int logStyle, long absLogProcessJobID, int settingLogDestination )
	throws ServerArchipelException {
		this (processName, systemDate, processType, logStyle, absLogProcessJobID, settingLogDestination,  null);
	}
	/**
	 * 
	 * @param processName
	 * @param systemDate
	 * @param processType
	 * @param logStyle
	 * @param absLogProcessJobID
	 * @param settingLogDestination
	 * @param folder
	 * @throws ServerArchipelException
	 */
	public ScheduledProcessLogFile ( String processName, String systemDate, String processType,
			int logStyle, long absLogProcessJobID, int settingLogDestination, String folder)
	throws ServerArchipelException {
		createLogFileAndWriteInDB (processName, systemDate, processType, logStyle, absLogProcessJobID,
								settingLogDestination, folder);
	}
	/**
	 * 
	 * @param processName
	 * @param systemDate
	 * @param processType
	 * @param logStyle
	 * @param absLogProcessJobID
	 * @param settingLogDestination
	 * @param folder
	 * @param subProcessName
	 * @throws ServerArchipelException
	 */
	public ScheduledProcessLogFile ( String processName, String systemDate, String processType,
			int logStyle, long absLogProcessJobID, int settingLogDestination, String folder, String subProcessName)
	throws ServerArchipelException {
		// The sub-process name changes how both names are built; see the branch in the
		// eight-argument method.
		createLogFileAndWriteInDB (processName, systemDate, processType, logStyle, absLogProcessJobID,
								settingLogDestination, folder, subProcessName);
	}

	/**
	 * 
	 * @param contextScheduleLog
	 * @throws ServerArchipelException
	 */
	public ScheduledProcessLogFile ( ContextScheduleProcessLog contextScheduleLog )
	throws ServerArchipelException {

		// Stays -1 unless a job is actually created below.
		absLogProcessJobID = (long) -1;
		if ( contextScheduleLog.useCreateAbsJob() ) {
			systemSettingEnableLogging = -1;
			try {
				// The setting is read per plant. Any failure is logged and leaves -1, which
				// disables both file and database output.
				systemSettingEnableLogging = AppServer.getInstance().getIntSettingValue(contextScheduleLog.getPlant() , "LOGDESTINATION");
			} catch (final Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting LOGDESTINATION");
				systemSettingEnableLogging = -1;
			}
			try {
				// A job is only created for the database modes, so mode 1 keeps ID -1 and writes
				// to the file only.
				if ((systemSettingEnableLogging == 0) || (systemSettingEnableLogging == 2)) {
					LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
					ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(contextScheduleLog.getCalledFromDialog());
					contextAbsLogprocess.setPlantID(contextScheduleLog.getPlant().getID());
					contextAbsLogprocess.setMobileDeviceCode(contextScheduleLog.getMobileDeviceCode());
					// -999L stands in for the workstation ID when the session has none.
					contextAbsLogprocess.setWorkstationID(contextScheduleLog.getSession().getWorkstation() != null ? contextScheduleLog.getSession().getWorkstation().getID()  : -999L);
					AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
					
					if(absLogProcessJob != null) {
						absLogProcessJobID = absLogProcessJob.getID();
					}
				}
			}
			catch ( final Exception ex ) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error when create absLogProcessJob " + ex.getMessage());
			}
			// Hands the ID back through the context so the caller can see which job was created.
			contextScheduleLog.setABSLogProcessJobID( absLogProcessJobID );
		}
		else
			contextScheduleLog.setABSLogProcessJobID( (long) -1 );
		// When the context asks for no job, systemSettingEnableLogging has not been assigned on
		// this path. Its default 0 is what the context receives and what governs the later writes.
		contextScheduleLog.setSettingLogDestination( systemSettingEnableLogging );
		createLogFileAndWriteInDB (contextScheduleLog);
	}
	/**
	 * 
	 * @param contextScheduleLog
	 * @throws ServerArchipelException
	 */
	private void createLogFileAndWriteInDB ( ContextScheduleProcessLog contextScheduleLog ) 
	throws ServerArchipelException {
		createLogFileAndWriteInDB ( contextScheduleLog.getProcessName(), contextScheduleLog.getTimestamp(), 
									contextScheduleLog.getProcessType(), contextScheduleLog.getLogStyle(), 
									contextScheduleLog.getABSLogProcessJobID(), 
									contextScheduleLog.getSettingLogDestination(), contextScheduleLog.getFolder());
	}

	/**
	 * 
	 * @param processName
	 * @param systemDate
	 * @param processType
	 * @param logStyle
	 * @param absLogProcessJobID
	 * @param settingLogDestination
	 * @param folder
	 * @throws ServerArchipelException
	 */
	private void createLogFileAndWriteInDB ( String processName, String systemDate, String processType,
			int logStyle, long absLogProcessJobID, int settingLogDestination, String folder)
	throws ServerArchipelException {
		createLogFileAndWriteInDB (processName, systemDate, processType,
				logStyle, absLogProcessJobID, settingLogDestination, folder, null);
	}

	/**
	 * 
	 * @param processName
	 * @param systemDate
	 * @param processType
	 * @param logStyle
	 * @param absLogProcessJobID
	 * @param settingLogDestination
	 * @param folder
	 * @throws ServerArchipelException
	 */
	private void createLogFileAndWriteInDB ( String processName, String systemDate, String processType,
			int logStyle, long absLogProcessJobID, int settingLogDestination, String folder, String subProcessName)
	throws ServerArchipelException {
		appServer = AppServer.getInstance();
		String processNameForJobPart = null;
		try {
			// Without a folder the log goes to a "processes" subfolder of the configured log
			// folder.
			if ( folder == null ) {
				path = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes";
				File dir = new File ( path );
				if ( ! dir.isDirectory() ) {
					// mkdir creates only the last directory level, so the log folder itself must
					// already exist.
					boolean created = dir.mkdir();
					if (!created) {
						// This throw is caught by the catch below and passed to
						// ExceptionHandlerServer.handle, like every other error in this block.
						throw new ServerArchipelException("File cannot be created: " + dir.getName());
					}
				}
				path = dir.getPath();
			}
			else {
				File dir = new File ( folder );
				// The mkdir result is not checked here. If the folder is missing, opening the file
				// in start() fails and is handled there.
				if ( ! dir.isDirectory() ) 
					dir.mkdir();
				path = folder;
			}
			if (subProcessName != null) {
				// With a sub-process, getLogFileName returns the sub-process name while the real
				// file uses the process name, and neither includes processType. For example,
				// "Prices", "D1" and "Sub" give "Sub_D1" and "Prices_D1.log".
				fileNameNoExtension = subProcessName + ((systemDate == null || systemDate.trim().equals(""))? "" : "_" + systemDate );
				fileName = processName + ((systemDate == null || systemDate.trim().equals(""))? "" : "_" + systemDate ) + ".log";
				processNameForJobPart = subProcessName;
			} else {
				// Blank or null date and type are left out without separators: "Prices", null and
				// null give "Prices.log".
				fileNameNoExtension = processName + ((systemDate == null || systemDate.trim().equals(""))? "" : "_" + systemDate ) + 
				((processType == null || processType.trim().equals("")) ? "" : "_" + processType);
				fileName = fileNameNoExtension + ".log";
				// The job part name leaves out the date, so parts of one job differ only by
				// process and type.
				processNameForJobPart = processName + ((processType == null || processType.trim().equals(""))? "" : "_" + processType);
			}
			this.logStyle = logStyle;
			if ( processType != null )
				lineHeader = processType.equals(OK_LOG)? res.getString("msgProcessed") : res.getString("msgFailed");
			systemSettingEnableLogging = settingLogDestination;
		}
		catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex, " ");
		}
		this.absLogProcessJobID = absLogProcessJobID;
		// A job part is only registered for a positive job ID, and its ID enables the database
		// writes.
		if ( this.absLogProcessJobID > 0 ) {
			AbsLogProcessJobPart absLogProcessJobPart = new AbsLogProcessJobPart();
			final LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			final AbsLogProcessJob absLogProcessJob = logProcessJob.getAbsLogProcessJob(this.absLogProcessJobID);
			absLogProcessJobPart.setAbsLogProcessJob(absLogProcessJob);
			absLogProcessJobPart.setProcessName(processNameForJobPart);
			try {
				if ( absLogProcessJobPart != null ) {
					absLogProcessJobPart = logProcessJob.createAbsLogProcessJobPart(absLogProcessJobPart);
					absLogProcessJobPartID = absLogProcessJobPart.getID();
					systemUser_ID = absLogProcessJobPart.getSystemUserID();
					this.processStartTimestamp = absLogProcessJob.getStartTimestamp();
				}
			} catch ( final Exception ex ) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
				// Resetting to -1 makes writeAbsProcessLogLineToDB and addNewLine skip the
				// database from now on.
				absLogProcessJobPartID = -1;
				systemUser_ID = -1L;
			}
		}
	}
	/**
	 * 
	 * @return
	 */
	public String getLogFileName() {
		// Returns the name without ".log", which is not the on-disk name when a sub-process name
		// was given.
		return this.fileNameNoExtension;
	}

	public static int getSettingLogDestination(final Plant plant) {
		// Falls back to 1, file-only output, when the setting lookup fails.
		int settingLogDestination = 1;
		try {
			settingLogDestination = AppServer.getInstance().getIntSettingValue(plant, "LOGDESTINATION");
		} catch (final Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error getting system setting LOGDESTINATION");
			settingLogDestination = 1;
		}
		return settingLogDestination;
	}
	
	public void writeAbsProcessLogLineToDB(final String message){
		// Priority -1 is passed through as the default for plain lines.
		writeAbsProcessLogLineToDB(message, -1);
	}
	
	public void writeAbsProcessLogLineToDB(final String message, final int priority){
		// Checked first, so without a job part nothing reaches the database whatever the mode.
		if(absLogProcessJobPartID <= 0){
			return;
		}
		if ((systemSettingEnableLogging == 0) || (systemSettingEnableLogging == 2)){
			try {
				Main.getBean(LogProcessJob.class).writeAbsProcessLogLineToDB(absLogProcessJobPartID, message, priority);
			} catch ( ServerArchipelException e ) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
		}
	}

	/**
	 * 
	 * @throws ServerArchipelException
	 */
	private void start() throws ServerArchipelException {
		// In the database modes starting only sets the flag; rows go out through the job part ID
		// already created.
		if ( ((systemSettingEnableLogging == 0) || (systemSettingEnableLogging == 2)) 
				&& !startedWritingProcessLogIntoDB ) {
			startedWritingProcessLogIntoDB = true;
		}			
		if ( ((systemSettingEnableLogging == 1) || (systemSettingEnableLogging == 2)) 
				&& fileOutput == null ) {
			try {
				// false truncates any existing file with the same name, so a rerun with the same
				// name and date overwrites the earlier log.
				fileOutput = new MyOutputStreamWriter(new FileOutputStream ( path + File.separatorChar + fileName , false ) );
				// Goes through MyOutputStreamWriter.write, so the start line gets a timestamp
				// prefix.
				fileOutput.write(startMsg );
				fileOutput.flush();
			}
			catch (final Exception ex) {
				ExceptionHandlerServer.handle(ex, " ");
			}
		}
	}

	/**
	 * 
	 */
	@Override
	public void end() throws ServerArchipelException {
		end(false);
	}
	
	public void end(boolean outputFooter) throws ServerArchipelException {
		// The footer always goes to the file, but it goes to the database only when outputFooter
		// is true.
		String msg=res.getString("msgProcess_finished_on") + " " + new Date();
		if(outputFooter) {
			writeAbsProcessLogLineToDB(msg);
		}
		// The isClosed check makes a second end() skip the file part, while the job update below
		// still runs again.
		if ( ((systemSettingEnableLogging == 1) || (systemSettingEnableLogging == 2)) && fileOutput != null && !((MyOutputStreamWriter)fileOutput).isClosed()) {
			try {
				fileOutput.write(NEWLINE);
				fileOutput.write(msg);
				fileOutput.flush();
				fileOutput.close();
			}
			catch (final Exception ex) {
				ExceptionHandlerServer.handle(ex, " ");
			}
		}
		// Marks the whole job as ended, even when this instance is only one of its parts.
		if ( absLogProcessJobID > 0 ) {
			Main.getBean(LogProcessJob.class).updateAbsLogProcessJobForEndTimestamp(absLogProcessJobID);
		}
	}

	/**
	 * 
	 * @param msg
	 * @throws ServerArchipelException
	 */
	@Override
	public void addMessageLinePlusNewLine(String msg) throws ServerArchipelException {
		addMessageLine(msg, -1, true);
	}
	/**
	 * @param msg
	 * @param priority
	 * @throws ServerArchipelException
	 */
	public void addMessageLinePlusNewLine(final String msg, final int priority) throws ServerArchipelException {
		addMessageLine(msg, priority, true);
	}
	
	public void addMessageLine(String msg) throws ServerArchipelException {
		int priority = -1;
		addMessageLine(msg, priority, false);
	}

	public void addMessageLine(String msg, int priority) throws ServerArchipelException {
		addMessageLine(msg, priority, false);
	}

	public void addMessageLine(String msg, int priority, boolean addNewLine) throws ServerArchipelException {
		// Starts lazily when the current mode's target is not ready yet. In mode 2 a file that
		// failed to open keeps this true, so start() is retried on every call.
		if ( ((systemSettingEnableLogging == 0) && ! startedWritingProcessLogIntoDB )
				|| ((systemSettingEnableLogging == 1) && (fileOutput == null))
				|| (((systemSettingEnableLogging == 2) && ((fileOutput == null)
							|| ! startedWritingProcessLogIntoDB))) ) {
			start();
			if (logStyle == STYLE_1 || logStyle == STYLE_2) {
				addHeader();
			}
		}
		// The database row does not depend on the file, so it is written even when the file could
		// not be opened.
		writeAbsProcessLogLineToDB(msg, priority);
		try {
			if (logger.isInfoEnabled()) {
				logger.info(msg);
			}
			if ( ((systemSettingEnableLogging == 1) || (systemSettingEnableLogging == 2)) &&
					fileOutput != null && !((MyOutputStreamWriter)fileOutput).isClosed() ) {
				// The newline goes after the text, while MyOutputStreamWriter puts the timestamp
				// before it.
				if (addNewLine) {msg += NEWLINE;}
				fileOutput.write(msg);
				fileOutput.flush();
			}
		}
		catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex, " ");
		}
	}

	public void addMessageLineWithNoTimestamp(String msg, int priority, boolean addNewLine) throws ServerArchipelException {
		if ( ((systemSettingEnableLogging == 0) && ! startedWritingProcessLogIntoDB )
				|| ((systemSettingEnableLogging == 1) && (fileOutput == null))
				|| (((systemSettingEnableLogging == 2) && ((fileOutput == null)
							|| ! startedWritingProcessLogIntoDB))) ) {
			start();
			if (logStyle == STYLE_1 || logStyle == STYLE_2) {
				addHeader();
			}
		}
		writeAbsProcessLogLineToDB(msg, priority);
		try {
			if (logger.isInfoEnabled()) {
				logger.info(msg);
			}
			if ( ((systemSettingEnableLogging == 1) || (systemSettingEnableLogging == 2)) &&
					fileOutput != null ) {
				if (addNewLine) { msg += NEWLINE;}
				if (fileOutput instanceof MyOutputStreamWriter) {
					((MyOutputStreamWriter) fileOutput).writeWithNoTimestamp(msg);
				} else {
					fileOutput.write(msg);
				}
				fileOutput.flush();
			}
		}
		catch (final Exception ex) {
			ExceptionHandlerServer.handle(ex, " ");
		}
	}

	/**
	 * 
	 * @param msg
	 * @throws ServerArchipelException
	 */
	public void addMessageLineOnlyInASCIIfile(String msg) throws ServerArchipelException {
		// Never calls start(), so nothing is written until another call has opened the file. The
		// text still gets a timestamp and never reaches the database or log4j.
		if ( ((systemSettingEnableLogging == 1) || (systemSettingEnableLogging == 2))
				&& fileOutput != null) {
			try {
				fileOutput.write(msg);
				fileOutput.flush();
			}
			catch (final Exception ex) {
				ExceptionHandlerServer.handle(ex, " ");
			}
		}
	}

	/**
	 * 
	 * @throws ServerArchipelException
	 */
	private void addNewLine() throws ServerArchipelException {
		if ( ((systemSettingEnableLogging == 0) || (systemSettingEnableLogging == 2))  
				&& absLogProcessJobPartID > 0 ) {
			try{
				// A blank database row is written with priority 1, unlike the -1 used for plain
				// lines.
				Main.getBean(LogProcessJob.class).writeAbsProcessLogLineToDB(absLogProcessJobPartID, NEWLINE, 1);
			}
			catch(final Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		if ( ((systemSettingEnableLogging == 1) || (systemSettingEnableLogging == 2))  
				&& fileOutput != null ) {
			try {
				fileOutput.write(NEWLINE);
				fileOutput.flush();
			}
			catch (final Exception ex) {
				ExceptionHandlerServer.handle(ex, " ");
			}
		}
	}

	/**
	 * 
	 * @param wearerNumber
	 * @param wearerName
	 * @param signalOnlyMsg
	 * @param signalOnlyMsg2
	 * @throws ServerArchipelException
	 */
	public void addLinePrice(String wearerNumber, String wearerName, String signalOnlyMsg, String signalOnlyMsg2)
				throws ServerArchipelException {
		String msg = null;
		// With a message, the customer line shows the trimmed name and the message. Without one,
		// it shows price column titles instead.
		if ( signalOnlyMsg != null && !signalOnlyMsg.equals("") )
			msg = wearerName.trim() + " " + signalOnlyMsg;
		else
			msg = ABSUtil.rightPad(wearerName, 41, SPACE.charAt(0) ) + 
			ABSUtil.rightPad("Old price", 9, SPACE.charAt(0) ) + 
			ABSUtil.rightPad( " ", 4, SPACE.charAt(0) ) +
			ABSUtil.rightPad("New price", 9, SPACE.charAt(0) );

		// Writes a block of a blank line, a dash rule built with ABSUtil.rightPad at width 85, the
		// customer line, an optional second message and a closing rule.
		addNewLine();
		addMessageLinePlusNewLine(ABSUtil.rightPad("-", 85, '-'));
		addMessageLinePlusNewLine(ABSUtil.rightPad("Customer", 10, SPACE.charAt(0) ) + ": " +
								ABSUtil.rightPad(wearerNumber, 10, SPACE.charAt(0) ) +
								msg);
		if ( signalOnlyMsg2 != null && !signalOnlyMsg2.equals("") )
			addMessageLinePlusNewLine(signalOnlyMsg2);
		addMessageLinePlusNewLine(ABSUtil.rightPad("-", 85, '-'));
	}

	/**
	 * 
	 * @param productCode
	 * @param productDescription
	 * @param size
	 * @param financialMethod
	 * @param oldPrice
	 * @param newPrice
	 * @throws ServerArchipelException
	 */
	public void addLinePrice(String productCode, String productDescription, String size, 
							String financialMethod, double oldPrice, double newPrice)
	throws ServerArchipelException {
		// Null wearer fields select the product layout of the nine-argument overload.
		addLinePrice(null, null, null, productCode, productDescription, size, financialMethod, formatDouble(oldPrice), formatDouble(newPrice));
	}	

	/**
	 * 
	 * @param productCode
	 * @param productDescription
	 * @param size
	 * @param financialMethod
	 * @param oldPrice
	 * @param newPrice
	 * @throws ServerArchipelException
	 */
	public void addLinePrice(String productCode, String productDescription, String size, 
							String financialMethod, double oldPrice, String newPrice)
	throws ServerArchipelException {
		addLinePrice(null, null, null, productCode, productDescription, size, financialMethod, formatDouble(oldPrice), newPrice);
	}	

	public void addLinePrice(String wearerNumber, String wearerName, String wearerEmployment,
			String productCode, String productDescription, String size, 
			String financialMethod, double oldPrice, double newPrice)
	throws ServerArchipelException {
		addLinePrice(wearerNumber, wearerName, wearerEmployment, productCode, productDescription, size, financialMethod, formatDouble(oldPrice), formatDouble(newPrice));
	}		

	public void addLinePrice(String wearerNumber, String wearerName, String wearerEmployment,
			String productCode, String productDescription, String size, 
			String financialMethod, double oldPrice, String newPrice)
	throws ServerArchipelException {
		addLinePrice(wearerNumber, wearerName, wearerEmployment, productCode, productDescription, size, financialMethod, formatDouble(oldPrice), newPrice);
	}		

	public void addLinePrice(String wearerNumber, String wearerName, String wearerEmployment,
			String productCode, String productDescription, String size, 
			String financialMethod, String oldPrice, String newPrice)
	throws ServerArchipelException {
		// Both layouts reserve 44 characters for the first two columns (13+31 or 9+35), so size,
		// method and prices stay aligned.
		int productCodeLength = 13;
		int productDescriptionLength = 31;	
		String wearerInfo = "";
		// When an employment is given, the wearer's number, name and employment take the product,
		// description and size columns.
		if (wearerNumber != null && wearerEmployment != null && !wearerEmployment.equals("")) {
			productCode = wearerNumber;
			productCodeLength = 9;
			productDescription = wearerName;
			productDescriptionLength = 35;
			size = wearerEmployment;
		}
		if ( wearerNumber != null && (wearerEmployment == null || wearerEmployment.equals("")) )
			wearerInfo += ABSUtil.rightPad(wearerNumber, 10, SPACE.charAt(0) );
		addMessageLinePlusNewLine(wearerInfo + 
				ABSUtil.rightPad(productCode, productCodeLength, SPACE.charAt(0) ) + 
				ABSUtil.rightPad(productDescription, productDescriptionLength, SPACE.charAt(0) ) + 
				ABSUtil.rightPad(size, 9, SPACE.charAt(0) ) + 
				ABSUtil.rightPad(financialMethod, 7, SPACE.charAt(0) ) +
				ABSUtil.rightPad( " ", 3, SPACE.charAt(0) ) + 
				oldPrice +
				ABSUtil.rightPad( " ", 4, SPACE.charAt(0) ) + 
				newPrice);
	}		

	public void addLine(String productDesc, String wearerNumber, String wearerName)
			throws ServerArchipelException {
		// Empty strings fill the STYLE_2 extra columns.
		addLine ( productDesc, wearerNumber, wearerName, "", "", "" );
	}

	/**
	 * 
	 * @param productDesc
	 * @param wearerNumber
	 * @param wearerName
	 * @param commentsAdjustReasons
	 * @param emergency
	 * @param dateReason
	 * @throws ServerArchipelException
	 */
	public void addLine ( String productDesc, String wearerNumber, String wearerName, 
							String commentsAdjustReasons, String emergency, String dateReason )
	throws ServerArchipelException {
		if ( ((systemSettingEnableLogging == 0) && ! startedWritingProcessLogIntoDB )
				|| ((systemSettingEnableLogging == 1) && (fileOutput == null))
				|| (((systemSettingEnableLogging == 2) && ((fileOutput == null)
							|| ! startedWritingProcessLogIntoDB))) ) {
			// Unlike addMessageLine, the header is written here for every style on the first line.
			start();
			addHeader();
		}

		// Only STYLE_1 and STYLE_2 produce a line; other styles write only their header.
		if (logStyle == STYLE_1) {
			addLine1(lineHeader, productDesc, wearerNumber, wearerName);
		}
		if (logStyle == STYLE_2) {
			addLine2(lineHeader, productDesc, wearerNumber, wearerName, commentsAdjustReasons, emergency, dateReason);
		}
	}

	/**
	 * 
	 * @throws ServerArchipelException
	 */
	private void addHeader() throws ServerArchipelException {
		// Called right after start() this test is already false, so start() is not repeated.
		if ( ((systemSettingEnableLogging == 0) && ! startedWritingProcessLogIntoDB )
				|| ((systemSettingEnableLogging == 1) && (fileOutput == null))
				|| (((systemSettingEnableLogging == 2) && ((fileOutput == null)
							|| ! startedWritingProcessLogIntoDB))) ) {
			start();
		}

		if (logStyle == STYLE_1) {
			// The column titles go through the same padding as data rows so they line up with
			// them.
			addLine1(SPACE, res.getString("lblUnique_item"), res.getString("lblCustomer_number"), res.getString("lblCustomer_name"));
			addNewLine();
		}
		if (logStyle == STYLE_2) {
			addLine2(SPACE, res.getString("lblUnique_item"), res.getString("lblCustomer_number"), res.getString("lblCustomer_name"), res.getString("lblWearer_number"),
							res.getString("lblProduct_code"), res.getString("lblSize_code"));
			addNewLine();
		}
		// simple quantity
		if(logStyle == STYLE_SQ) {
			// The simple quantity header uses fixed English titles instead of bundle labels.
			addLineSQ("Quantity", "Current", "Variation");
			addNewLine();
		}
		if (logStyle == STYLE_4) {
			addLine4(SPACE,res.getString("lblCustomer_number"), res.getString("lblCustomer_name"),
					res.getString("lblProduct_code"), res.getString("lblSize_code"), res.getString("lblInCirc"),
					res.getString("lblBeyond"), res.getString("lblAlreadyFlagged"), res.getString("lblFlaggedNow"));
			addNewLine();
		}
	}

	private void addLine1(String lineHeader, String productDesc,
			String wearerNumber, String wearerName) throws ServerArchipelException {

		// Column widths 14, 25, 20 and 40 give a 99-character row before the line break.
		final String msg = ABSUtil.rightPad(lineHeader, 14, SPACE.charAt(0) ) + 
				ABSUtil.rightPad(productDesc, 25, SPACE.charAt(0) ) +
				ABSUtil.rightPad(wearerNumber, 20, SPACE.charAt(0) ) + 
				ABSUtil.rightPad(wearerName, 40, SPACE.charAt(0) );
		writeAbsProcessLogLineToDB( msg );
		if ( ((systemSettingEnableLogging == 1) || (systemSettingEnableLogging == 2)) &&
				fileOutput != null ) {
			try {
			fileOutput.write(msg);
			// A separate write call, so MyOutputStreamWriter adds its own timestamp before the
			// line break as well.
			fileOutput.write("\r\n");
			fileOutput.flush();
			}
			catch (final Exception ex) {
				ExceptionHandlerServer.handle(ex, " ");
			}
		}
	}

	private void addLine2 ( String header, String productDesc,
							String wearerNumber, String wearerName, 
							String commentsAdjustReasons, String emergency, String dateReason)
	throws ServerArchipelException {

		// Column widths add up to 137 characters, with a narrower 16-character number column than
		// addLine1.
		final String msg = ABSUtil.rightPad ( header, 14, SPACE.charAt(0) ) + 
			ABSUtil.rightPad ( productDesc, 25, SPACE.charAt(0) ) +
			ABSUtil.rightPad ( wearerNumber, 16, SPACE.charAt(0) ) + 
			ABSUtil.rightPad ( wearerName, 40, SPACE.charAt(0) ) +
			ABSUtil.rightPad ( commentsAdjustReasons, 14, SPACE.charAt(0) ) + 
			ABSUtil.rightPad ( emergency, 14, SPACE.charAt(0) ) + 
			ABSUtil.rightPad ( dateReason, 14, SPACE.charAt(0) );
		writeAbsProcessLogLineToDB( msg );
		if ( ((systemSettingEnableLogging == 1) || (systemSettingEnableLogging == 2)) &&
				fileOutput != null ) {
			try {
			fileOutput.write(msg);
			fileOutput.write(NEWLINE);
			fileOutput.flush();
			}
			catch (final Exception ex)  {
				ExceptionHandlerServer.handle(ex, " ");
			}
		}
	}

	/**
	 * 
	 * @param header
	 * @param orderedQty
	 * @param retQty
	 * @throws ServerArchipelException
	 */
	public void addLineSQ(String header, String orderedQty, String retQty)
	throws ServerArchipelException {

		// Row layout is 32 characters of label, ": ", then two 14-character value columns, 62
		// characters in total.
		final String msg = ABSUtil.rightPad(header, 32, SPACE.charAt(0)) +
			": " + ABSUtil.rightPad(orderedQty, 14, SPACE.charAt(0)) +
			ABSUtil.rightPad(retQty, 14, SPACE.charAt(0)) ;
		writeAbsProcessLogLineToDB( msg );
		if ( ((systemSettingEnableLogging == 1) || (systemSettingEnableLogging == 2)) &&
				fileOutput != null ) {
			try {
				fileOutput.write(msg);
				fileOutput.write(NEWLINE);
				fileOutput.flush();
			}
			catch (final Exception ex)  {
				ExceptionHandlerServer.handle(ex, " ");
			}
		}
	}

	/**
	 * 
	 * @param customerNumber
	 * @param customerName
	 * @param productCode
	 * @param sizeCode
	 * @param inCirc
	 * @param beyond
	 * @param perc
	 * @param alreadyFlagged
	 * @param flaggedNow
	 * @throws ServerArchipelException
	 */
	public void addLine4(String customerNumber, String customerName, 
						String productCode, String sizeCode, String inCirc, String beyond, 
						String perc, String alreadyFlagged, String flaggedNow ) 
	throws ServerArchipelException {

		// Nine padded columns add up to 140 characters.
		final String msg = ABSUtil.rightPad ( customerNumber, 16, SPACE.charAt(0) ) + 
			ABSUtil.rightPad ( customerName, 40, SPACE.charAt(0) ) +
			ABSUtil.rightPad ( productCode, 14, SPACE.charAt(0) ) + 
			ABSUtil.rightPad ( sizeCode, 14, SPACE.charAt(0) ) + 
			ABSUtil.rightPad ( inCirc, 10, SPACE.charAt(0) ) + 
			ABSUtil.rightPad ( beyond, 10, SPACE.charAt(0) ) + 
			ABSUtil.rightPad ( perc, 10, SPACE.charAt(0) ) +
			ABSUtil.rightPad ( alreadyFlagged, 16, SPACE.charAt(0) ) +
			ABSUtil.rightPad ( flaggedNow, 10, SPACE.charAt(0) ) ;
		writeAbsProcessLogLineToDB( msg );
		if ( ((systemSettingEnableLogging == 1) || (systemSettingEnableLogging == 2))  &&
				fileOutput != null ) {
			try {
				// One write call, so the row and its line break get a single timestamp.
				fileOutput.write(msg + NEWLINE);
				fileOutput.flush();
			}
			catch (final Exception ex) {
				ExceptionHandlerServer.handle(ex, " ");
			}
		}
	}

	/**
	 * 
	 * @param val
	 * @return
	 */
	private String formatDouble (double val) {
		// getInstance uses the default locale, so the decimal separator follows the server locale.
		// For example, 12.5 gives "12.500" in an English locale.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(DECIMAL_DIGITS);
		nf.setMinimumFractionDigits(DECIMAL_DIGITS);
		// NumberFormat drops high-order digits beyond five, so 123456.0 prints as "23456.000".
		nf.setMaximumIntegerDigits(INTEGER_DIGITS);
		nf.setGroupingUsed(false);
		// Left padding right-aligns the number; the widest value, such as 99999.999, fills the 9
		// characters exactly.
		return ABSUtil.LeftPad(nf.format(val), 9, SPACE.charAt(0));
	}

	/**
	 * Lets a caller attach an existing job part. A value of zero or below turns off all database
	 * writes.
	 */
	public void setAbsLogProcessJobPartID(long absLogProcessJobPartID) {
		this.absLogProcessJobPartID = absLogProcessJobPartID;
	}

	public long getAbsLogProcessJobPartID() {
		return absLogProcessJobPartID;
	}
	
	/**
	 * Writer used for every file opened by start(). It records whether it was closed and prefixes
	 * text with the current date and time. Built on the single-argument OutputStreamWriter
	 * constructor, it uses the platform default charset.
	 */
	private class MyOutputStreamWriter extends OutputStreamWriter {
		
		boolean isClosed = false;
		
		public MyOutputStreamWriter(FileOutputStream f) {
			super(f);
		}

		public void close()
			throws IOException {
			super.close();
			// Set only after super.close() returns, so a failed close leaves the writer marked
			// open.
			isClosed = true;
		}

		boolean isClosed () {
			return isClosed;
		}

		public void write(String str)
			throws IOException {
			// Every call is prefixed, including separate writes of just a line break.
			super.write(ABSUtil.getCurrentDateTimeToString() + " " + str );
		}
		public void writeWithNoTimestamp(String str)
		throws IOException {
			// Bypasses the timestamp prefix; only addMessageLineWithNoTimestamp uses it.
			super.write(str);
	}
		
	}

	public Timestamp getProcessStartTimestamp() {
		// Null unless a job part was created, or until set through the setter.
		return processStartTimestamp;
	}

	public void setProcessStartTimestamp(Timestamp processStartTimestamp) {
		this.processStartTimestamp = processStartTimestamp;
	}
	
}

package obvatia.bl.applicationaccess;

import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;

/**
 * Everything a process log file needs when it is opened: process name and type, the time text used
 * in the file name, the layout style, the folder, the session and plant it runs for, the dialog
 * and mobile device it is started from and whether a process log job is created in the database.
 * The log job ID and the log destination setting are filled in while the log is opened.
 */
public class ContextScheduleProcessLog {

	/**
	 * Everything given to the constructor is final; only the job ID and the log destination
	 * setting can change afterwards.
	 */
	private final String processName;
	/**
	 * Kept as text, exactly as it goes into the file name; it is not parsed or checked here.
	 */
	private final String timestamp;
	private final String processType;
	private final int logStyle;
	private final String folder;
	private final Session session;
	private final Plant plant;
	private final String calledFromDialog;
	private final boolean createAbsJob;
	private final String mobileDeviceCode;

	/**
	 * -1 means no job ID has been set yet; it stays so unless setABSLogProcessJobID is called.
	 */
	private long absLogProcessJobID = -1L;
	/**
	 * Starts at 0; only meaningful once it has been set while the log is opened.
	 */
	private int settingLogDestination;

	public ContextScheduleProcessLog(String processName, String timestamp, String processType, int logStyle,
			String folder, Session session, Plant plant, String calledFromDialog, boolean createAbsJob,
			String mobileDeviceCode) {
		this.processName = processName;
		this.timestamp = timestamp;
		this.processType = processType;
		this.logStyle = logStyle;
		this.folder = folder;
		this.session = session;
		this.plant = plant;
		this.calledFromDialog = calledFromDialog;
		this.createAbsJob = createAbsJob;
		this.mobileDeviceCode = mobileDeviceCode;
	}

	public String getProcessName() {
		return processName;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getProcessType() {
		return processType;
	}

	public int getLogStyle() {
		return logStyle;
	}

	public String getFolder() {
		return folder;
	}

	public Session getSession() {
		return session;
	}

	public Plant getPlant() {
		return plant;
	}

	public String getCalledFromDialog() {
		return calledFromDialog;
	}

	public String getMobileDeviceCode() {
		return mobileDeviceCode;
	}

	/**
	 * Tells whether a process log job is created in the database for this log.
	 */
	public boolean useCreateAbsJob() {
		return createAbsJob;
	}

	public long getABSLogProcessJobID() {
		return absLogProcessJobID;
	}

	public void setABSLogProcessJobID(long absLogProcessJobID) {
		this.absLogProcessJobID = absLogProcessJobID;
	}

	public int getSettingLogDestination() {
		return settingLogDestination;
	}

	public void setSettingLogDestination(int settingLogDestination) {
		this.settingLogDestination = settingLogDestination;
	}
}

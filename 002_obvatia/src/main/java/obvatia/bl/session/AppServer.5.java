package obvatia.bl.session;
import obvatia.bl.HelperMgr;
import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDSystemSetting;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.license.LicInfo;
import obvatia.loadbalancer.ILoadBalancerSlave;
import obvatia.loadbalancer.IMasterAppServer;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AppServer extends ABSUnicastRemoteObject
		implements IAppServer, IAppServerCommon, IRemoteBridge, IAppServerMgr {
	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
	private static transient Session serverSession = null;
	private String hostName;
	private int serverPort;
	private ApplicationServer registeredDBObject;
	
	private transient HashMap<Long, ScheduledProcess> scheduledProcesses = null;
	private transient ILoadBalancerSlave loadBalancer;

	private int referenceYear = -1;
	private int referenceWeek = -1;
	private final transient Object flagSynchronizedSystemSettingsHT = new Object();
	private final transient Object flagSynchronizedScheduledProcesses = new Object();

	private int databaseSettingsReferenceYear = 0;
	private int databaseSettingsReferenceWeek = 0;

	private transient IPDSystemSetting pdSystemSetting;
	private Boolean isDaylightSavingTimePeriod;
	private int daylightSavingTimeHourOffset;
	
	private static class ScheduledProcess {
		private TaskScheduledProcess process;
		private ScheduledExecutorService executor;

		public ScheduledProcess(TaskScheduledProcess process, ScheduledExecutorService executor) {
			this.process = process;
			this.executor = executor;
		}

		public ScheduledExecutorService getScheduledExecutorService() {
			return executor;
		}

		public TaskScheduledProcess getTaskScheduledProcess() {
			return process;
		}
	}

	/**
	 * Reads the numeric setting, increments it, checks it against the maximum, stores it and
	 * commits, all under the instance monitor. This keeps concurrent callers from handing out the
	 * same value. For example, with value 41 and a maximum of 41, the call throws instead of
	 * storing 42.
	 */
	public synchronized long getSSNextVal(Plant plant, String settingName, Locale locale) throws ServerArchipelException {
		try {
			SystemSetting ss = new SystemSetting();
			ss.setPlant(plant);
			ss.setName(settingName);
			pdSystemSetting.loadInfo(ss);
			long val = Long.parseLong(ss.getValue());
			val++;
			if (val > ss.getMaxValue()) {
				ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", locale);
				throw new ServerArchipelException(settingName + ": " + res.getString("msgMaxValueReached"),
						settingName + ": " + res.getString("msgMaxValueReached"));
			}
			ss.setValue("" + val);
			pdSystemSetting.store(ss);
			Transaction.commit();
			return val;
		} catch (NoDataFoundException ndfe) {
			ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", locale);
			throw new NoDataFoundException(settingName + " " + res.getString("msgNotFound"),
					settingName + " " + res.getString("msgNotFound"));
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, "SSNextVAL " + settingName);
			return -1;
		}
	}

	/**
	 * Returns false when the setting does not exist for the plant.
	 */
	public boolean isSettingUsedAsDefault(long plantID, String settingName)
			throws ServerArchipelException {

		doCheck();
		Plant plant = new Plant(plantID);
		SystemSettingMin ss = null;

		synchronized (flagSynchronizedSystemSettingsHT) {
			ss = getSystemSetting(plant, settingName);
		}
		if (ss != null)
			return ss.isUsedAsDefault();

		return false;
	}

	/**
	 * A missing setting gives false. A value of the wrong type is reported to the handler, and the
	 * default is returned if the handler does not throw.
	 */
	public boolean getBooleanSettingValue(Plant plant, String settingName) throws ServerArchipelException {
		Object obj = getSettingValue(plant, settingName);
		if (obj == null) {
			return false;
		}
		boolean b = false;
		try {
			b = (boolean) obj;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, settingName + " is not boolean");
		}
		return b;
	}

	/**
	 * The typed getters return a default for a missing setting: ' ' for char, -1 for int, and null
	 * for String and Float. These defaults cannot be told apart from a stored value equal to the
	 * default.
	 */
	public char getCharSettingValue(Plant plant, String settingName) throws ServerArchipelException {
		Object obj = getSettingValue(plant, settingName);
		if (obj == null) {
			return ' ';
		}
		char c = ' ';
		try {
			c = (char) obj;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, settingName + " is not char");
		}
		return c;
	}

	public int getIntSettingValue(Plant plant, String settingName) throws ServerArchipelException {
		Object obj = getSettingValue(plant, settingName);
		if (obj == null) {
			return -1;
		}
		int i = -1;
		try {
			i = (int) obj;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, settingName + " is not integer");
		}
		return i;
	}
	
	public String getStringSettingValue(Plant plant, String settingName) throws ServerArchipelException {
		Object obj = getSettingValue(plant, settingName);
		if (obj == null) {
			return null;
		}
		String s = null;
		try {
			s = String.valueOf(obj);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, settingName + " is not string");
		}
		return s;
	}
	
	public Float getFloatSettingValue(Plant plant, String settingName) throws ServerArchipelException {
		Object obj = getSettingValue(plant, settingName);
		if (obj == null) {
			return null;
		}
		Float f = null;
		try {
			f = (Float) obj;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, settingName + " is not float");
		}
		return f;
	}

	public boolean isSettlementActive(Session session) throws ServerArchipelException {

		// During a conversion the setting is never read.
		if (session.isConversion())
			return false;

		try {
			return getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "SETTLEMENTACTIVE");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "System setting SETTLEMENTACTIVE not found! ");
			return false;
		}
	}
	
	public boolean isTaxDefinitionUS(Session session) {

		// Returns false when there is no business unit or plant, so the setting is not looked up
		// with a null plant.
		if (session.isConversion() || session.getCurrentBusinessUnit() == null || session.getCurrentBusinessUnit().getPlant() == null)
			return false;

		try {
			return "US".equals(getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "TAXDEFINITION"));
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "System setting TAXDEFINITION not found! ");
			return false;
		}
	}
	

	public long getDefaultForTable(String table, Locale locale) throws ServerArchipelException {
		doCheck();
		return Main.getBean(HelperMgr.class).getDefaultForTable(table, locale);
	}

	/**
	 * Unlike the plantID overload, this one does not call doCheck, and it reports any failure,
	 * including a missing setting, through the handler.
	 */
	public boolean isSettingUsedAsDefault(Plant plant, String settingName) throws ServerArchipelException {
		synchronized (flagSynchronizedSystemSettingsHT) {
			try {
				SystemSettingMin ssMin = getSystemSetting(plant, settingName);
				return ssMin.isUsedAsDefault();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e,
						res.getString("msgError_getting_system") + " " + settingName + " " + res.getString("msgfor_plant")
								+ plant.getCode());
				return false;
			}
		}
	}

	public String getServerLanguageCode() {
		return serverSession.getCurrentLanguage().getCode();
	}
	
	public Language getServerLanguage() {
		return serverSession.getCurrentLanguage();
	}


	public int getReferenceYear() {
		doCheck();
		// A positive override set on this instance takes precedence over the value loaded from
		// database settings.
		if (referenceYear > 0) {
			return referenceYear;
		} else {
			return databaseSettingsReferenceYear;
		}
	}

	public int getReferenceWeek() {
		doCheck();
		if (referenceWeek > 0) {
			return referenceWeek;
		} else {
			return databaseSettingsReferenceWeek;
		}
	}
	
	public long getSequenceNextVal(String seqName) throws ServerArchipelException {
		doCheck();
		return callInServerSession(mgr -> mgr.getSequenceNextVal(seqName));
	}
	
	public void storeLicenses(long stl, long ftl) throws Exception {
		ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
		try {
			startNestedSession(serverSession);
			applicationAccessMgr.storeLicenses(stl, ftl);
		} finally {
			endNestedSession();
		}
	}
	
	public void addPeakUsersTotalsRow() throws ServerArchipelException {
		runInServerSession(mgr -> mgr.addPeakUsersTotalsRow());
	}

	public void storeUsers(long singleUsers, long fullUsers) throws ServerArchipelException {
		runInServerSession(mgr -> mgr.storeUsers(singleUsers, fullUsers));
	}
	
	public void registerApplicationServer(String hardwareKey) throws ServerArchipelException {
		ApplicationServer as = new ApplicationServer(0L);
		as.setServerName(hostName.toUpperCase());
		as.setServerPort(serverPort);
		try {
			registeredDBObject = callInServerSession(mgr -> mgr.registerApplicationServer(as, hardwareKey));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, res.getString("msgCannot_register_application_server"));
		}
	}
	
	/**
	 * Reuses the existing record for this host and port when there is one, so a restart updates
	 * that record instead of adding a duplicate.
	 */
	public void registerApplicationServerNew(String hardwareKey) throws ServerArchipelException {
		
		try {
			startNestedSession(serverSession);
			ApplicationServer as = callInServerSession(mgr -> mgr.getApplicationServer(hostName.toUpperCase(), serverPort));
			if (as == null) {
				as = new ApplicationServer();
			}
			as.setServerName(hostName.toUpperCase());
			as.setServerPort(serverPort);
			ApplicationServer asForLambda = as;
			registeredDBObject = callInServerSession(mgr -> mgr.registerApplicationServer(asForLambda, hardwareKey));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, res.getString("msgCannot_register_application_server"));
		} finally {
			endNestedSession();
		}
	}
	
	public ApplicationServer getRegisteredApplicationServer() throws ServerArchipelException {
		try {
			startNestedSession(serverSession);
			ApplicationServer as = callInServerSession(mgr -> mgr.getApplicationServer(hostName.toUpperCase(), serverPort));
			return as;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, res.getString("msgCannot_register_application_server"));
			return null;
		} finally {
			endNestedSession();
		}
	}
	
	public long getAppServerClusterID() {
		// Returns -1 when the server is not registered or not assigned to a cluster.
		if (registeredDBObject != null && registeredDBObject instanceof AppServerClusterContent && ((AppServerClusterContent)registeredDBObject).getAppServerCluster() != null) {
			return ((AppServerClusterContent)registeredDBObject).getAppServerCluster().getID();
		}
		return -1L;
	}
	
	public boolean isAnyProcessInProgress() throws ServerArchipelException {
		return callInServerSession(mgr -> mgr.isAnyProcessInProgress());
	}
	
	public void setToFailedProcessesInProgress() throws ServerArchipelException {
		runInServerSession(mgr -> mgr.setToFailedProcessesInProgress());
	}

	public List<PlantProcess> getAllServerProcesses() throws ServerArchipelException {
		return callInServerSession(mgr -> mgr.getAllServerProcesses());
	}

	/**
	 * Applies one change to the local schedule table. op is 'I' (insert), 'U' (update) or 'D'
	 * (delete). 'U' first cancels the old executor and then schedules again. Under the new
	 * mechanism, a server that is not the master does not schedule anything: it asks the master to
	 * refresh instead.
	 */
	public void refreshServerProcess(PlantProcess plantprocess, char op) throws ServerArchipelException {
		if (isNewSchedulingMechanism() && loadBalancer != null && !(loadBalancer instanceof IMasterAppServer)) {
			loadBalancer.informMasterForRefresh(true, false);
			return;
		}
		synchronized (flagSynchronizedScheduledProcesses) {
			if (scheduledProcesses == null) {
				scheduledProcesses = new HashMap<>();
			}
			// The scheduledProcesses null test is always true here, because the map was just
			// created above.
			if ((op == 'U' || op == 'D') && scheduledProcesses != null && scheduledProcesses.size() > 0) {
				ScheduledProcess v = scheduledProcesses.get(plantprocess.getID());
				ScheduledExecutorService oldExecutor = v != null ? v.getScheduledExecutorService() : null;
				if (oldExecutor != null) {
					// Waits up to 30 s for the old executor to finish before the entry is dropped.
					// The map key is the process ID, so at most one executor exists per process.
					ABSUtil.shutdownAndAwaitTerminationExecutorService(oldExecutor, 30000L);
					scheduledProcesses.remove(Long.valueOf(plantprocess.getID()));
				}
			}
			if (op == 'I' || op == 'U') {
				if (!isNewSchedulingMechanism()) {
					// Under the old mechanism a process runs only on the server whose name and
					// port it names. Under the new one it runs on every server of its cluster that
					// reaches this point.
					if (plantprocess.isActive()
							&& plantprocess.getApplicationServer().getServerName().equals(getHostName())
							&& plantprocess.getApplicationServer().getServerPort() == getPortNumber()) {

						createAndScheduleProcess(plantprocess);
					}
				} else {
					if (plantprocess.isActive() && plantprocess.getAppServerCluster().getID() == getAppServerClusterID()) {
						createAndScheduleProcess(plantprocess);
					}
				}
			}
		}
	}

	/**
	 * The caller must hold flagSynchronizedScheduledProcesses. The map is read and written here
	 * without any locking of its own.
	 */
	private void createAndScheduleProcess(PlantProcess plantprocess) throws ServerArchipelException {
		TaskScheduledProcess process = new TaskScheduledProcess(plantprocess, this.loadBalancer, null, null);
		ScheduledExecutorService scheduledProcessExecutorService = Executors.newScheduledThreadPool(1);
		if (scheduledProcesses == null) {
			throw new RuntimeException("Internal error. createTimerScheduledProcess(scheduledProcesses==null,...).");
		}
		ScheduledProcess v = scheduledProcesses.get(plantprocess.getID());
		ScheduledExecutorService oldExecutor = v != null ? v.getScheduledExecutorService() : null;
		if (oldExecutor != null) {
			ABSUtil.shutdownAndAwaitTerminationExecutorService(oldExecutor, 30000L);
			scheduledProcesses.remove(Long.valueOf(plantprocess.getID()));
		}

		Timestamp firstRun = null;
		// A future scheduled time is used directly. A past one is replaced with the next run time
		// computed by the manager.
		if (plantprocess.getScheduledDateTime().after(new Timestamp(System.currentTimeMillis()))) {
			firstRun = plantprocess.getScheduledDateTime();
			ExceptionHandlerServer.addToLogOnly("\t" + new Timestamp(System.currentTimeMillis()) + "\t" + "Process" + " "
					+ plantprocess.getProcess().getDescription() + " " + plantprocess.toString() + " " + " "
					+ "is scheduled on" + " " + firstRun + ".", 5);
		} else {
			Timestamp firstRunLambda = firstRun;
			firstRun = callInServerSession(mgr -> mgr.getFirstRunDateTime(plantprocess, firstRunLambda));
		}
		
		// The initial delay is the time from now until the first run, in milliseconds. A negative
		// delay makes the executor start at once. The period comes from the process frequency.
		scheduledProcessExecutorService.scheduleAtFixedRate(process, firstRun.getTime() - System.currentTimeMillis(),
				plantprocess.getMillisecondsScheduledProcessFrequency(), TimeUnit.MILLISECONDS);
		scheduledProcesses.put(plantprocess.getID(), new ScheduledProcess(process, scheduledProcessExecutorService));
	}

	public void storeAllFromLicFile(LicInfo licInfo) throws ServerArchipelException {
		runInServerSession(mgr -> mgr.storeAllFromLicFile(licInfo));
	}

	
	public String getDatabaseCode() {
		return ServerMgr.getInstance().getDatabaseCode();
	}

	public List<Dialogs> getDialogsPerPlant(long plantID) throws RemoteException {
		return ServerMgr.getInstance().getDialogsPerPlant(plantID);
	}
	
	public ArrayList<Dialogs> getDialogsForAllPlants() throws RemoteException {
		return ServerMgr.getInstance().getDialogsForAllPlants();
	}
	
	/**
	 * Reconciles the locally scheduled processes with the server process list from the database.
	 * Runs in three phases: detect a DST change, update or remove the existing schedules, then
	 * schedule every database entry no existing schedule matched.
	 */
	public void updateServerScheduledProcessesList() {
		try {
			List<PlantProcess> dbServerProcessesList = getAllServerProcesses();
			if (dbServerProcessesList == null) {
				stopScheduledProcesses();
				return;
			}
			// One flag per database entry, set once an existing schedule has claimed it. The last
			// phase schedules only the entries still unflagged, as new ('I') processes.
			boolean[] dbServerProcessesListProcessed = new boolean[dbServerProcessesList.size()];
			for (int i = 0; i < dbServerProcessesList.size(); i++) {
				dbServerProcessesListProcessed[i] = false;
			}
			
			try {
				// The first call only records the current DST state, so it can never report a
				// transition.
				if (isDaylightSavingTimePeriod == null) {
					isDaylightSavingTimePeriod = TimeZone.getDefault().inDaylightTime(new Date());
				}
				// Reset on each call, so the offset lasts only for the one pass in which the
				// transition was seen. For example, moving from standard to summer time gives +1
				// for that pass and 0 on the next one.
				daylightSavingTimeHourOffset = 0;
				boolean currDaylightSavingTime = TimeZone.getDefault().inDaylightTime(new Date());
				if (currDaylightSavingTime != isDaylightSavingTimePeriod.booleanValue()) {
					if (!isDaylightSavingTimePeriod && currDaylightSavingTime)
						daylightSavingTimeHourOffset = 1;
					if (isDaylightSavingTimePeriod && !currDaylightSavingTime)
						daylightSavingTimeHourOffset = -1;
					isDaylightSavingTimePeriod = currDaylightSavingTime;
					ExceptionHandlerServer.addToLogOnly("\t!!!Detected DST transition to "
							+ ((daylightSavingTimeHourOffset > 0) ? "Summer" : "Normal") + " hour.", 5);
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "FAILED for DST transition within updateServerScheduledProcessesList().");
			}
			
			synchronized (flagSynchronizedScheduledProcesses) {
				if (scheduledProcesses != null && scheduledProcesses.size() > 0) {
					// The loop runs over a clone because refreshServerProcess removes entries from
					// scheduledProcesses while the loop is running. The monitor is re-entrant, so
					// those nested calls do not block this thread.
					HashMap<Long, ScheduledProcess> copyOfScheduledProcesses = (HashMap<Long, ScheduledProcess>)scheduledProcesses.clone();
					copyOfScheduledProcesses.forEach((k, v) -> {
						try {
							TaskScheduledProcess oldTimerScheduledProcess = v.getTaskScheduledProcess();
							PlantProcess oldPlantProcess = oldTimerScheduledProcess.getPlantProcess();

							boolean isDeletedProcess = true;
							PlantProcess newPlantProcess = null;
							// Status 1 is taken as "in progress". A running process that still
							// exists in the database is left alone, so its executor is not shut
							// down mid-run.
							boolean inProgress = (oldPlantProcess.getStatus() == 1);
							int j = 0;
							// On a match the loop breaks with j at the matching index. Without a
							// match newPlantProcess is null and j ends up equal to the list size,
							// which is why j is used below only when the process still exists.
							for (j = 0; j < dbServerProcessesList.size(); j++) {
								if (!dbServerProcessesListProcessed[j]) {
									newPlantProcess = dbServerProcessesList.get(j);
									if (oldPlantProcess.getID() == newPlantProcess.getID()) {
										isDeletedProcess = false;
										break;
									}
									newPlantProcess = null;
								}
							}
							if (inProgress && newPlantProcess != null) {
								dbServerProcessesListProcessed[j] = true;
								return;
							} else {
								// This branch only writes a log entry. The actual DST rescheduling
								// happens further down, when the schedule is otherwise unchanged.
								if (hasToRescheduleForDaylightSavingTime(newPlantProcess)) {
									ExceptionHandlerServer.addToLogOnly("\tDST will try to reschedule the Process [ " + newPlantProcess.getID() + " / " +
											newPlantProcess.getProcess().getDescription() + " ] / [ " +
											newPlantProcess.toString() + " ].", 5);
								}
							}

							if (isDeletedProcess) {
								refreshServerProcess(oldPlantProcess, 'D');
							} else {
								dbServerProcessesListProcessed[j] = true;

								// The schedule is kept when the frequency and the scheduled
								// date-time are the same, and the start times are either both null
								// or equal. Any other difference causes a reschedule through 'U'.
								if ((oldPlantProcess.getFrequency() == newPlantProcess.getFrequency())
										&& ((oldPlantProcess.getStartTime() == null && newPlantProcess.getStartTime() == null
												&& ABSUtil.compareTimestamps(oldPlantProcess.getScheduledDateTime(),
														newPlantProcess.getScheduledDateTime(), false) == 0)
												|| (oldPlantProcess.getStartTime() != null
														&& newPlantProcess.getStartTime() != null
														&& ABSUtil.compareTimestamps(oldPlantProcess.getScheduledDateTime(),
																newPlantProcess.getScheduledDateTime(), false) == 0
														&& ABSUtil.compareTimes(oldPlantProcess.getStartTime(),
																newPlantProcess.getStartTime()) == 0))) {

									// Do not make unnecessary changes.
									if (hasToRescheduleForDaylightSavingTime(newPlantProcess)) {
										refreshServerProcess(newPlantProcess, 'U');
									}
								} else {
									refreshServerProcess(newPlantProcess, 'U');
								}
							}
						} catch (ServerArchipelException exc1) {
							ExceptionHandlerServer.handleWithLogOnly(exc1, "Failed to updateServerScheduledProcessesList.");
						}
					});
					copyOfScheduledProcesses.clear();
					copyOfScheduledProcesses = null;
				}

				// After the clone loop, every unflagged database entry has no running schedule, so
				// it is inserted.
				PlantProcess newPlantProcess;
				if (scheduledProcesses == null) {
					scheduledProcesses = new HashMap<>();
				}
				for (int j = 0; j < dbServerProcessesList.size(); j++) {
					if (!dbServerProcessesListProcessed[j]) {
						newPlantProcess = dbServerProcessesList.get(j);
						
						refreshServerProcess(newPlantProcess, 'I');
					}
				}
			}
		} catch (ServerArchipelException exc) {
			ExceptionHandlerServer.handleWithLogOnly(exc, "Failed to updateServerScheduledProcessesList.");
		}
	}

	/**
	 * True only during the pass that detected a DST change, and only for processes with a
	 * frequency code of at least 20.
	 */
	private boolean hasToRescheduleForDaylightSavingTime(PlantProcess rescheduledPlantProcess) {
		if (daylightSavingTimeHourOffset != 0 && rescheduledPlantProcess != null
				&& rescheduledPlantProcess.getFrequency() >= 20) {
			return true;
		}
		return false;
	}
}

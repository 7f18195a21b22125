package obvatia.bl.session;
import obvatia.bl.IABSServer;
import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.Flag;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;
import obvatia.exceptions.ChangePasswordException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.loadbalancer.ILoadBalancerSlave;
import obvatia.loadbalancer.IMasterAppServer;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class AppServer extends ABSUnicastRemoteObject
		implements IAppServer, IAppServerCommon, IRemoteBridge, IAppServerMgr {

	private static final Logger log = Logger.getLogger(AppServer.class);

	private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");

	private static AppServer appServer = null;

	private transient List<Session> allSessions = Collections.synchronizedList(new ArrayList<Session>());
	// mobile
	private transient List<Session> allMobileUserSessions = Collections.synchronizedList(new ArrayList<Session>());
	// transparent
	private transient List<Session> allTransparentSessions = Collections.synchronizedList(new ArrayList<Session>());
	private static transient Session serverSession = null;

	private ApplicationServer registeredDBObject;
	private transient Timer timerServer = null;
	private transient TaskUpdateServerCache timerUpdateServerCache = null;
	private transient TaskUpdateServerShutDownTime timerUpdateServerShutDownTime = null;
	private transient TaskCleanUpReportParam timerCleanUpReportParam = null;
	private transient TaskUpdateDatabaseLoggingInfo timerUpdateDatabaseLoggingInfo = null;
	private transient HashMap<Long, ScheduledProcess> scheduledProcesses = null;

	private IABSServer serverManager;

	/**
	 * Transaction used for DBLoggingSettings only, kept between sessions and
	 * released on shutdown.
	 */
	private transient Transaction transactionForDBLogging;

	private transient ILoadBalancerSlave loadBalancer;

	/**
	 * Hashtable<sysUserID, sysUserName> containing the list of users existing in
	 * the system.
	 */
	private Hashtable<Long, String> sysUsersInfo = null;

	/**
	 * Hashtable<Plant, Hashtable<SystemSettingName, SystemSettingValue>> containing
	 * the list of all core system settings.
	 */
	private static Hashtable<Plant, Hashtable<String, SystemSettingMin>> systemSettingsHT = null;

	/**
	 * Hashtable<StatusType, Hashtable<StatusCode, StatusID>>
	 */
	private Hashtable<String, Hashtable<String, Long>> statusesHT = null;

	/**
	 * Hashtable<StayType, Hashtable<StayCode, StayID>>
	 */
	private Hashtable<Integer, Hashtable<Integer, Long>> staysHT = null;

	/**
	 * Automatic flags, indexed by flag ID - 1.
	 */
	private Flag[] automticFlags = null;
	private final transient Object flagSynchronizedSysUsersInfo = new Object();
	private final transient Object flagSynchronizedSystemSettingsHT = new Object();
	private final transient Object flagSynchronizedAutomticFlags = new Object();
	private final transient Object flagSynchronizedScheduledProcesses = new Object();

	/**
	 * Daily clean up of the report parameters.
	 */
	private class TaskCleanUpReportParam extends TimerTask {
		@Override
		public void run() {
			try {
			    // An error is logged only, so one failed run does not cancel the daily timer.
			    runInServerSession(mgr -> ((ApplicationAccessMgr)mgr).cleanUpReportParam());
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, null);
			} // catch
		}
	}

	/**
	 * Refreshes the DB logging settings.
	 */
	private class TaskUpdateDatabaseLoggingInfo extends TimerTask {
		@Override
		public void run() {
			try {
				// The server session is started and ended here directly, not nested as in the
				// other methods.
				startSession(AppServer.serverSession);
				updateDBLoggingSettings();
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, null);
			} finally {
				AppServer.endSession();
			}
		}

	}

	/**
	 * Reads the server shutdown time and stops the load balancer once it is set.
	 */
	private class TaskUpdateServerShutDownTime extends TimerTask {
		@Override
		public void run() {
			try {
				
				serverShutDownTime = callInServerSession(
					mgr -> ((ApplicationAccessMgr)mgr).getServerShutDownTime(registeredDBObject.getID()));				
				// A non-null shutdown time stops the load balancer only once, because the field is
				// then set to null. Later runs still read the time but skip this block.
				if (serverShutDownTime != null && loadBalancer != null) {
					loadBalancer.stopService();
					loadBalancer = null;
				}
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}

	public synchronized void startUp() throws ServerArchipelException {

		// The order matters here. The caches are loaded before the load balancer starts, and
		// startTimers reads the load balancer to decide whether to start scheduled processes.
		setToFailedProcessesInProgress();
		buildAppServerLists();

		// start load balancer
		reStartLoadBalancerService(true);

		storeFixedInfoPredefinedReport();
		startTimers();
		setPlantsTimezoneHrsDiff();

	}// startUp

	public synchronized void shutDown() throws NamingException, RemoteException, ServerArchipelException {
		Session session = null;
		setContext(null);
		if (ServerMgr.isLicenseCummulative()) {
			storeUsers(0L, 0L);
		} // if
		int shouldRemain = 0, sessionNoFromList = 0;
		// The server session is never disconnected here, so the loop ends when exactly one session
		// is left. Each disconnect restarts the scan at index 0. Once the server session is found,
		// shouldRemain becomes 1 and the scan moves to the last entry, so any other session still
		// listed is disconnected next.
		while (allSessions.size() > shouldRemain) {
			session = allSessions.get(sessionNoFromList);
			log.info("Server shutdown. Session disconnect. " + session.toString());
			if (!session.equals(serverSession)) {
				serverManager.disconnect(session.getObjectID());
				sessionNoFromList = 0;
			} else {
				shouldRemain = 1;
				sessionNoFromList = allSessions.size() - 1;
			} // if
		} // while
		allSessions.clear();

		// These loops work only because each logout call takes the session out of its list. If a
		// logout left the session in place, the loop would never end.
		while (allMobileUserSessions.size() > 0) {
			session = allMobileUserSessions.get(0);
			log.info("Server shutdown. Mobile User Session disconnect. " + session.toString());
			logoutMobileUser(session.getSessionUUID());
		} // while
		allMobileUserSessions.clear();

		while (allTransparentSessions.size() > 0) {
			session = allTransparentSessions.get(0);
			log.info("Server shutdown. User Session disconnect. " + session.toString());
			logoutTransparentUser(session.getSessionUUID());
		} // while
		allTransparentSessions.clear();

		stopTimers();
		stopLoadBalancer();
		stopUpdateFailoverProcesses();
		resetAppServerLists();
		try {
			// The logging transaction is kept between sessions and released only here. A failure
			// while releasing it is logged and does not stop the shutdown.
			if (transactionForDBLogging != null) {
				Main.getBean(TransactionHelper.class).getTransMgrInstance().releaseTransaction(transactionForDBLogging);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		// The static instance is cleared last, after every session, timer and transaction has been
		// released.
		appServer = null;
		ABSUtil.tryToRunGc();
	}// shutDown

	public void updateServerCache() throws ServerArchipelException {
		cleanUpSessions();
		buildSystemSettingsList();
		buildLanguagesList();
		buildSysUsersInfoList();
		buildAutoFlagsList();
		buildDebugSystemSettingsList();
		if (isNewSchedulingMechanism()) {
			refreshAppicationServerInfo();
			refreshLoadBalancerService();
		}
		updateServerScheduledProcessesList();

	}// updateServerCache

	public void updateServerTimestamp() throws ServerArchipelException {
		// Nothing is written until the server has a registered record with a positive ID.
		if (registeredDBObject != null && registeredDBObject.getID() > 0) {
			doCheck();

			ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
			try {
				startNestedSession(serverSession);
				applicationAccessMgr.updateServerTimestamp2(registeredDBObject.getID());
			} finally {
				endNestedSession();
			}

		} // if
	}// updateServerTimestamp

	public String getFirstWorkstationCode() throws ServerArchipelException {
		doCheck();
		ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
		try {
			startNestedSession(serverSession);
			return applicationAccessMgr.getFirstWorkstationCode(-1L);
		} finally {
			endNestedSession();
		}
	}// getFirstWorkstationCode

	public void startTimers() throws ServerArchipelException {
		timerServer = new Timer(true); // daemon thread
		// With the new scheduling mechanism only the master app server starts the
		// scheduled processes.
		boolean startProcesses = true;
		if (isNewSchedulingMechanism()) {
			// With the new scheduling mechanism, processes start only when the load balancer is an
			// IMasterAppServer. If the load balancer is null, nothing starts.
			startProcesses = loadBalancer != null && loadBalancer instanceof IMasterAppServer;
		}
		if (startProcesses) {
			startScheduledProcesses();
		}
		timerUpdateServerCache = new TaskUpdateServerCache();
		// The cache refresh, the shutdown-time check and the DB logging refresh all wait 300000 ms
		// (5 minutes) before the first run, then repeat every 5 minutes. All of them run on the
		// one daemon timer thread, so a slow task holds up the others.
		timerServer.scheduleAtFixedRate(timerUpdateServerCache, 300000L, 300000L);

		timerUpdateServerShutDownTime = new TaskUpdateServerShutDownTime();
		timerServer.scheduleAtFixedRate(timerUpdateServerShutDownTime, 300000L, 300000L);
		// report param clean up runs daily at 01:00
		timerCleanUpReportParam = new TaskCleanUpReportParam();
		Calendar cal = Calendar.getInstance();
		Date now = cal.getTime();
		// Each field is cleared on its own so the date stays the same and only the time of day
		// drops to 00:00:00.000. HOUR_OF_DAY is then set to 1, which gives 01:00 today.
		cal.clear(Calendar.HOUR_OF_DAY); // clear would not reset the hour of day!
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		cal.set(Calendar.HOUR_OF_DAY, 1);
		Date runDate = cal.getTime();

		// Compare with the current moment: if 01:00 today has already gone, the first run moves to
		// 01:00 tomorrow. After that it repeats every 86400000 ms, which is 24 hours, at a fixed
		// rate.
		if (runDate.before(now)) { // today's run time has passed, start tomorrow
			cal.add(Calendar.DATE, 1);
			runDate = cal.getTime();
		} // if
		timerServer.scheduleAtFixedRate(timerCleanUpReportParam, runDate, 86400000L);

		// Update DBLogging settings
		timerUpdateDatabaseLoggingInfo = new TaskUpdateDatabaseLoggingInfo();
		timerServer.scheduleAtFixedRate(timerUpdateDatabaseLoggingInfo, 300000L, 300000L);
	}// startTimers

	private void setPlantsTimezoneHrsDiff() throws ServerArchipelException {

	    ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);

	    try {
	        startNestedSession(serverSession);
            applicationAccessMgr.setPlantsTimezoneHrsDiff();
        } finally {
	        endNestedSession();
        }
    }

	private void startScheduledProcesses() throws ServerArchipelException {
		// Any running schedule is stopped first, so a restart never leaves two executors running
		// the same process.
		stopScheduledProcesses();
		synchronized (flagSynchronizedScheduledProcesses) {
			try {
				List<PlantProcess> processes = getAllServerProcesses();
				// If there are no processes, scheduledProcesses stays null after the stop above.
				if (processes != null && processes.size() > 0) {
					scheduledProcesses = new HashMap<Long, ScheduledProcess>();
					Iterator<PlantProcess> it = processes.iterator();
					PlantProcess plantprocess;
					while (it.hasNext()) {
						plantprocess = it.next();
						createAndScheduleProcess(plantprocess);
					} // while (it.hasNext())
				} // if (processes != null && processes.size() > 0)
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex, " ");
			}
		} // synchronized (flagSynchronizedScheduledProcesses) {
	}// startScheduledProcesses

	public void stopTimers() throws ServerArchipelException {
		// The tasks are cancelled before the timer itself is stopped. Scheduled processes run on
		// their own executors, so they are shut down separately afterwards.
		timerUpdateServerCache.cancel();
		timerCleanUpReportParam.cancel();
		timerUpdateDatabaseLoggingInfo.cancel();
		timerServer.cancel();
		stopScheduledProcesses();
	}// stopTimers

	public void stopScheduledProcesses() {
		synchronized (flagSynchronizedScheduledProcesses) {
			if (scheduledProcesses != null) {
				if (loadBalancer != null && loadBalancer instanceof IMasterAppServer) {
					loadBalancer.killAllRunningProcesses();
				}
				// Each executor gets up to 30 seconds to finish. With many processes, this call
				// can block for that long per process, one after another.
				scheduledProcesses.forEach((k, v) -> {
					ScheduledExecutorService oldExecutor = v != null ? v.getScheduledExecutorService() : null;
					if (oldExecutor != null) {
						ABSUtil.shutdownAndAwaitTerminationExecutorService(oldExecutor, 30 * 1000L); // 30 seconds
					}
				});
				scheduledProcesses.clear();
				// The map is set to null, not left empty. Code that reads it must handle null.
				scheduledProcesses = null;
			}
		}
	}// stopScheduledProcesses

	private void buildAppServerLists() throws ServerArchipelException {
		buildLanguagesList();
		buildSysUsersInfoList();
		buildSystemSettingsList();
		buildStatusesList();
		buildStaysList();
		buildAutoFlagsList();
		buildDebugSystemSettingsList();
	}// buildAppServerLists

	private void buildLanguagesList() throws ServerArchipelException {

		ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);

		try {
			startNestedSession(serverSession);
			applicationAccessMgr.genericGetAll(null, Language.class);
		} finally {
			endNestedSession();
		}

	}// buildLanguagesList

	public void testAllPrices() throws ServerArchipelException {
		ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
		try {
			startNestedSession(serverSession);
			applicationAccessMgr.testAllPrices();
		} finally {
			endNestedSession();
		}
	}

	public boolean isUserAllowedToChangePassword(String userName, boolean forMenu) throws ServerArchipelException {

		ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);

		try {
			startNestedSession(serverSession);
			return applicationAccessMgr.isUserAllowedToChangePassword(userName, forMenu);
		} finally {
			endNestedSession();
		}
	}

	public String getSysUserFullName(String userName) {
		ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
		try {
			startNestedSession(serverSession);
			return applicationAccessMgr.getSysUserFullName(userName);
		} finally {
			endNestedSession();
		}
	}

	public void changeSystemUserPassword(String userName, String oldPassword, String newPassword, String retypePassword)
			throws ChangePasswordException, ServerArchipelException {
		ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
		try {
			startNestedSession(serverSession);
			applicationAccessMgr.changeSystemUserPassword(userName, oldPassword, newPassword, retypePassword);
		} finally {
			endNestedSession();
		}
	}

	public String validatePassword(String password, String loginName, int userGroupPasswordComplexity,
			int userGroupMinPasswordLength) throws ServerArchipelException {

		ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);

		try {
			startNestedSession(serverSession);
			return applicationAccessMgr.validatePassword(password, loginName, userGroupPasswordComplexity,
					userGroupMinPasswordLength);
		} finally {
			endNestedSession();
		}
	}

	private void buildSysUsersInfoList() throws ServerArchipelException {
		// The list is fetched outside the lock, so readers are never blocked by the database call.
		// Only the swap of the reference happens under the lock.
		Hashtable<Long, String> list = getSysUsersInfoList();
		synchronized (flagSynchronizedSysUsersInfo) {
			this.sysUsersInfo = list;
		}
	}

	private Hashtable<Long, String> getSysUsersInfoList() throws ServerArchipelException {
		ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);

		try {
			startNestedSession(serverSession);
			return applicationAccessMgr.getSysUsersInfoList();
		} finally {
			endNestedSession();
		}
	}

	public void updateSysUsersInfo(long sysUserID, SysUserProfile sysUserProfile) throws ServerArchipelException {
		synchronized (flagSynchronizedSysUsersInfo) {
			// A null profile means the user was removed, so its entry is dropped. Otherwise the
			// entry is replaced with the new name.
			if (sysUserProfile == null) {
				this.sysUsersInfo.remove(sysUserID);
			} else {
				if (this.sysUsersInfo.containsKey(sysUserID)) {
					this.sysUsersInfo.remove(sysUserID);
				}
				this.sysUsersInfo.put(sysUserID, sysUserProfile.getName());
			}
		}
	}// updateSysUsersInfo

	public void buildSystemSettingsList() throws ServerArchipelException {
		synchronized (flagSynchronizedSystemSettingsHT) {
			systemSettingsHT = getSystemSettingsListFromDB();
		}
	}// buildSystemSettingsList

	/**
	 * Returns the cached system settings of all plants.
	 * 
	 * @return systemSettingsHT
	 */
	public Hashtable<Plant, Hashtable<String, SystemSettingMin>> getSystemSettingsList()
			throws ServerArchipelException {
		doCheck();
		synchronized (flagSynchronizedSystemSettingsHT) {
			return systemSettingsHT;
		}
	}// getSystemSettingsList

	/**
	 * 
	 * @param plant
	 * @param settingName
	 * @return the SystemSetting, or null if it is not found
	 * @throws ServerArchipelException
	 */

	private SystemSettingMin getSystemSetting(Plant plant, String settingName) throws ServerArchipelException {
		try {
			// This assumes the caller holds flagSynchronizedSystemSettingsHT. getSettingValue does
			// hold it.
			if (systemSettingsHT == null) {
				ExceptionHandlerServer.addToLog(res.getString("msgSystem_settings_list"));
				return null;
			} // if
			if (!systemSettingsHT.containsKey(plant)) {
				ExceptionHandlerServer.addToLog(res.getString("msgSystemSeting1") + " " + plant.getCode());
				return null;
			} // if
			Hashtable<String, SystemSettingMin> systemSettingsPerPlantHT = systemSettingsHT.get(plant);
			if (!systemSettingsPerPlantHT.containsKey(settingName)) {
				ExceptionHandlerServer.addToLog(res.getString("msgSystem_setting") + " " + settingName + " "
						+ res.getString("msgfor_plant") + " " + plant.getCode() + " " + res.getString("msgdoesnotexist"));
				return null;
			} // if

			return (systemSettingsPerPlantHT.get(settingName));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e,
					res.getString("msgError_getting_system1") + " " + settingName + " " + res.getString("msgfor_plant")
							+ " " + plant.getCode());
			return null;
		}
	}// getSystemSetting

	/**
	 * Read a system setting value from systemSettingsHT (memory)
	 * 
	 * @param plant
	 * @param settingName
	 * @return systemSetting.getValue()
	 * @throws ServerArchipelException -this exception can be logged
	 */

	public Object getSettingValue(Plant plant, String settingName) throws ServerArchipelException {
		doCheck();
		synchronized (flagSynchronizedSystemSettingsHT) {
			SystemSettingMin ssMin = getSystemSetting(plant, settingName);
			if (ssMin != null)
				return ssMin.getValue();
			else
				return null;
		}
	}// getSettingValue

	public Hashtable<String, SystemSettingMin> getSystemSettingsList(Plant plant) throws ServerArchipelException {
		synchronized (flagSynchronizedSystemSettingsHT) {
			// Unlike getSettingValue, a plant that is missing throws here instead of returning
			// null. This also assumes the settings have been loaded.
			if (!systemSettingsHT.containsKey(plant)) {
				throw new ServerArchipelException("System setting list for plant " + plant.getCode() + " not loaded !", "");
			}
			return systemSettingsHT.get(plant);
		}
	}

	public Hashtable<Plant, Hashtable<String, SystemSettingMin>> getSystemSettingsListFromDB()
			throws ServerArchipelException {
		ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);

		try {
			startNestedSession(serverSession);
			return applicationAccessMgr.getSystemSettingsListFromDB();
		} finally {
			endNestedSession();
		}
	}// getSystemSettingsListFromDB()

	public void updateSystemSettingsList(SystemSetting ss) throws ServerArchipelException {
		doCheck();
		synchronized (flagSynchronizedSystemSettingsHT) {
			// A plant with no entry yet gets a new inner table. An existing setting with the same
			// name is replaced.
			Hashtable<String, SystemSettingMin> systemSettingsHTPerPlant = new Hashtable<String, SystemSettingMin>();
			if (systemSettingsHT.containsKey(ss.getPlant())) {
				systemSettingsHTPerPlant = systemSettingsHT.get(ss.getPlant());
				systemSettingsHT.remove(ss.getPlant());
			}
			if (systemSettingsHTPerPlant.containsKey(ss.getName())) {
				systemSettingsHTPerPlant.remove(ss.getName());
			}
			systemSettingsHTPerPlant.put(ss.getName(), new SystemSettingMin(ExceptionHandlerServer.getErrorLog(), ss));

			systemSettingsHT.put(ss.getPlant(), systemSettingsHTPerPlant);
		}
	}// updateSystemSettingsList

	private void buildStatusesList() throws ServerArchipelException {
	    statusesHT = callInServerSession(mgr -> mgr.buildStatusesList());
	}// buildStatusesList

	public long getStatusID(String statusType, String statusCode, Locale locale) throws ServerArchipelException {
		doCheck();
		ABSResourceBundle res;
		try {
			// A missing type or code makes the lookup end in a NullPointerException, which is
			// caught and returns -1. The message uses the caller's locale.
			Hashtable<String, Long> innerHT = statusesHT.get(statusType);
			Long id = innerHT.get(statusCode);
			return id;
		} catch (Exception e) {
			res = ABSResourceBundle.getBundle("ServerMessages_Res", locale);
			ExceptionHandlerServer.handle(e, res.getString("msgStatus_type") + " " + statusType + " "
					+ res.getString("_code") + " " + statusCode + " " + res.getString("msgnot_defined_"));
			return -1;
		}
	}// getStatusID

	private void buildStaysList() throws ServerArchipelException {
		ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
		try {
			startNestedSession(serverSession);
			staysHT = applicationAccessMgr.buildStaysList();
		} catch (ServerArchipelException e) {
			// If the load fails, an empty table is stored, so every getStayID call returns -1 and
			// does not fail on a null table.
			staysHT = new Hashtable<Integer, Hashtable<Integer, Long>>(0);
			ExceptionHandlerServer.handle(e);
		} finally {
			endNestedSession();
		}

	}// buildStaysList

	public long getStayID(int stayType, int stayNr, Locale locale) throws ServerArchipelException {
		doCheck();
		ABSResourceBundle res;
		try {
			// As with statuses, a missing type or stay number gives -1 after the error is logged.
			Hashtable<Integer, Long> innerHT = (Hashtable<Integer, Long>) staysHT.get(stayType);
			Long id = (Long) innerHT.get(stayNr);
			return id;
		} catch (Exception e) {
			res = ABSResourceBundle.getBundle("ServerMessages_Res", locale);
			ExceptionHandlerServer.handle(e, res.getString("msgStay_type") + " " + stayType + " " + res.getString("_code") + " "
					+ stayNr + " " + res.getString("msgnot_defined_"));
			return -1;
		}
	}// getStayID

	private void buildAutoFlagsList() throws ServerArchipelException {
		ArrayList<AutomaticFlag> result = null;
		
		ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
		try {
			startNestedSession(serverSession);
			result = applicationAccessMgr.getAutomaticFlagsList();
		} finally {
			endNestedSession();
		}

		synchronized (flagSynchronizedAutomticFlags) {
			// The array is rebuilt from scratch on every call, so a flag that has gone from the
			// database becomes null here.
			automticFlags = new Flag[32];
			for (int i = 0; i < 32; i++) {
				automticFlags[i] = null;
			}
			// An empty or null result leaves all 32 slots null.
			if (result == null || result.size() == 0) {
				return;
			}
			Iterator<AutomaticFlag> it = result.iterator();
			AutomaticFlag autoFlag;
			while (it.hasNext()) {
				autoFlag = it.next();
				// Only flag IDs 1 to 32 fit in the array. An ID of 0 or less gives a negative
				// index and throws, since only the upper bound is checked.
				if (autoFlag.getID() - 1 < 32) {
					automticFlags[(int) autoFlag.getID() - 1] = autoFlag.getFlag();
				} // if
			} // while
		} // synchronized

	}// buildAutoFlagsList


}

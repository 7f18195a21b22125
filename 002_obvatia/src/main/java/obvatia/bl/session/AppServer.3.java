package obvatia.bl.session;
import obvatia.bl.IABSServer;
import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.Flag;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.scan.IPDAutomaticFlag;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.exceptions.ChangePasswordException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.InvalidVersionException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.ServerShutDownException;
import obvatia.exceptions.SysAdminException;
import obvatia.exceptions.SysUserAlreadyLoggedInException;
import obvatia.exceptions.SysUserLockedOutException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.util.ABSUtil;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * Remote entry point for logins, logouts and session upkeep. Sessions are kept in three separate
 * lists (regular, mobile, transparent), and each logout or cleanup path only looks at its own
 * list.
 */
public class AppServer extends ABSUnicastRemoteObject implements IAppServer,IAppServerCommon,IRemoteBridge, IAppServerMgr {
	private static  final Logger log = Logger.getLogger(AppServer.class);
	private int serverLogLevel;
	private transient List<Session> allSessions = Collections.synchronizedList(new ArrayList<>());
	private transient List<Session> allMobileUserSessions = Collections.synchronizedList(new ArrayList<>());
	private transient List<Session> allTransparentSessions = Collections.synchronizedList(new ArrayList<>());
	private static transient Session serverSession = null;
	private int appConnTimeoutMin;
	private IABSServer serverManager;
 
	private Hashtable<Long, String> sysUsersInfo = null;
	private static Hashtable<Plant, Hashtable<String, SystemSettingMin>> systemSettingsHT = null;//HT - Plant - contains SystemSettingMin
	private Hashtable<String, Hashtable<String, Long>> statusesHT = null;
	private Hashtable<Integer, Hashtable<Integer, Long>> staysHT = null;
	private Flag[] automticFlags = null;
	private final transient Object flagSynchronizedSysUsersInfo = new Object();
	private final transient Object flagSynchronizedSystemSettingsHT = new Object();
	private final transient Object flagSynchronizedAutomticFlags = new Object();
	private transient IPDAutomaticFlag pdAutomaticFlag;
	private transient IPDLanguage pdLanguage;
	private HashMap<Long, Integer> invalidLoginCounter;
	private final ReentrantReadWriteLock invalidLoginCounterLock = new ReentrantReadWriteLock();

	/**
	 * Runs inside the server session, so a client can look up plant data before it has a session
	 * of its own.
	 */
	public Plant getPlantInfoForLogin(long plantID) throws ServerArchipelException {
		return callInServerSession(mgr -> {
			return mgr.getPlantInfo(plantID);
		});
	}

	/**
	 * Runs inside the server session because the workstation may have to be registered before the
	 * user is logged in.
	 */
	public long addWorkstationForLogin(Workstation ws) throws ServerArchipelException  { 
		return callInServerSession(mgr -> {
			return mgr.addWorkstation(ws);
		});
	}
	
	public void updateWorkstationForLogin(Workstation obj) throws ServerArchipelException {
		runInServerSession(mgr -> mgr.updateWorkstation(obj));
	}

	public Workstation getWsInfoForLogin(String code, boolean searchSettingsByComputerName) throws ServerArchipelException {
		return callInServerSession(mgr -> {
			return mgr.getWorkstationInfo(code, searchSettingsByComputerName);
		});
	}

	public Workstation getWsInfoForLogin(String code) throws ServerArchipelException {
		return callInServerSession(mgr -> {
			return mgr.getWorkstationInfo(code);
		});
	}

	/**
	 * A plant-specific flag wins over the general one. A plantID of -1 skips the plant lookup. If
	 * the plant lookup fails, the error is only logged and the general flag is used instead.
	 */
	public Flag getAutoFlag(int autoFlagType, long plantID) throws ServerArchipelException {
		doCheck();
		String eventStr  = AutomaticFlag.getEvent(autoFlagType);
		Flag flag =  null;
		if (plantID != -1L) {
			try {
				flag = (Flag)pdAutomaticFlag.getFlagForAutomaticFlag(eventStr, plantID);
			}
			catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			if (flag != null) {
				return flag;
			}
		}
		// When the general flags are not loaded, this returns null before the type is checked, so
		// an out-of-range type only throws once the array exists.
		synchronized (flagSynchronizedAutomticFlags) {
			if (automticFlags == null) {
				return null;
			}
			// Valid types are 1..32 and map to indexes 0..31, so type 1 reads automticFlags[0] and
			// type 32 reads automticFlags[31].
			if (autoFlagType < 1 || autoFlagType > 32) {
				throw new IllegalArgumentException("Auto flag of type " + autoFlagType + " unknown !");
			}
			return automticFlags[autoFlagType-1];//general flag
		}
	}//getAutoFlag


	/**
	 * Does nothing while the general flags are not loaded. An out-of-range type throws just as it
	 * does in getAutoFlag.
	 */
	public void updateAutoFlag(int autoFlagType, Flag flag) {
		synchronized (flagSynchronizedAutomticFlags) {
			if (automticFlags == null) {
				return;
			}
			if (autoFlagType < 1 || autoFlagType > 32) {
				throw new IllegalArgumentException("Auto flag of type " + autoFlagType + " unknown !");
			}
			automticFlags[autoFlagType-1] = flag;
		}
	}//updateAutoFlag

	/**
	 * sysUsersInfo is replaced with an empty table rather than null, while the other caches are
	 * set to null. Each guarded field is swapped under its own lock.
	 */
	private void resetAppServerLists() {
		pdLanguage.reset();
		synchronized (flagSynchronizedSysUsersInfo) {
			sysUsersInfo = new Hashtable<Long, String>();
		}
		synchronized (flagSynchronizedSystemSettingsHT) {
			systemSettingsHT = null;
		}
		statusesHT = null;
		staysHT = null;
		synchronized (flagSynchronizedAutomticFlags) {
			automticFlags = null;
		}
	}

	/**
	 * The shorter login overloads only fill in defaults (false flags, plant -1) and delegate down
	 * to the full version. Because every overload is synchronized, all logins on this server run
	 * one at a time.
	 */
	public synchronized  UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress, int portClient,
			String clientVersion, boolean isConversion, boolean searchSettingsByComputerName) throws RemoteException,
										InvalidSysUserException, SysUserAlreadyLoggedInException, SysUserLockedOutException, ChangePasswordException,
										InvalidVersionException, ServerArchipelException, SysAdminException {
		return login(userName, password, onlySysAdmin, stationNumber, ipAddress, portClient, clientVersion, isConversion, searchSettingsByComputerName, false);
	}

	public synchronized  UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress, int portClient,
			String clientVersion, boolean isConversion, boolean searchSettingsByComputerName, boolean isAutoLogin) throws RemoteException,
										InvalidSysUserException, SysUserAlreadyLoggedInException, SysUserLockedOutException, ChangePasswordException,
										InvalidVersionException, ServerArchipelException, SysAdminException {
		return login(userName, password, onlySysAdmin, stationNumber, ipAddress, portClient, clientVersion, isConversion, searchSettingsByComputerName, isAutoLogin, false);
	}

	public synchronized  UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress, int portClient,
			String clientVersion, boolean isConversion, boolean searchSettingsByComputerName, boolean isAutoLogin, boolean checkChangePassword)
			throws RemoteException,	InvalidSysUserException, SysUserAlreadyLoggedInException, SysUserLockedOutException, ChangePasswordException,
					InvalidVersionException, ServerArchipelException, SysAdminException {
		return login(userName, password, onlySysAdmin, stationNumber, ipAddress, portClient, clientVersion, isConversion, searchSettingsByComputerName, isAutoLogin, checkChangePassword, false);
	}

	public synchronized  UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress, int portClient,
			String clientVersion, boolean isConversion, boolean searchSettingsByComputerName, boolean isAutoLogin, boolean checkChangePassword,
			boolean touchScreen) throws RemoteException,
										InvalidSysUserException, SysUserAlreadyLoggedInException, SysUserLockedOutException, ChangePasswordException,
										InvalidVersionException, ServerArchipelException, SysAdminException {
		return login(userName, password, onlySysAdmin, stationNumber, ipAddress, portClient, clientVersion, isConversion, searchSettingsByComputerName, isAutoLogin, checkChangePassword,
				touchScreen, -1L, false);
	}

	/**
	 * doCheck runs before any nested session is opened. The finally block always closes the server
	 * session that was opened, even when the login throws.
	 */
	public synchronized  UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress, int portClient,
			String clientVersion, boolean isConversion, boolean searchSettingsByComputerName, boolean isAutoLogin, boolean checkChangePassword,
			boolean touchScreen, long loginPlantId, boolean isReconnect) throws RemoteException,
										InvalidSysUserException, SysUserAlreadyLoggedInException, SysUserLockedOutException, ChangePasswordException,
										InvalidVersionException, ServerArchipelException, SysAdminException, ServerShutDownException {
		doCheck();

		ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
		try {
			startNestedSession(serverSession);
			return applicationAccessMgr.login(userName, password, onlySysAdmin, stationNumber, ipAddress, portClient, clientVersion, isConversion,
					searchSettingsByComputerName, isAutoLogin, checkChangePassword, touchScreen, loginPlantId, isReconnect);
		} finally {
			endNestedSession();
		}
	}


	/**
	 * Does nothing when no invalid attempt has been recorded yet, because the map is created
	 * lazily.
	 */
	public void clearInvalidLoginCounter(long sysUserID){
		Long key =  sysUserID;
		try{
			invalidLoginCounterLock.writeLock().lock();
			if (invalidLoginCounter != null)
				invalidLoginCounter.remove(key);
		}
		finally{
			invalidLoginCounterLock.writeLock().unlock();
		}
	}

	/**
	 * Creates the map on the first invalid attempt. The first call for a user stores 1, and each
	 * later call adds one.
	 */
	public synchronized void incrementInvalidLoginCounter(long sysUserID){
		Long key =  sysUserID;
		try{
			invalidLoginCounterLock.writeLock().lock();
			if (invalidLoginCounter == null) {
				invalidLoginCounter = new HashMap<>();
			}
			Integer actualCounter = invalidLoginCounter.get(key);
			if (actualCounter  == null) {
				actualCounter = 1;
				invalidLoginCounter.put(key, actualCounter);
			}
			else {
				actualCounter = actualCounter + 1;
				invalidLoginCounter.put(key, actualCounter);
			}
		}
		finally{
			invalidLoginCounterLock.writeLock().unlock();
		}
	}

	/**
	 * A user with no recorded attempts, including the case where the map does not exist yet,
	 * reports 0.
	 */
	public synchronized int getInvalidLoginCounter(long sysUserID){
		Long key =  sysUserID;
		Integer actualCounter = null;
		try{
			invalidLoginCounterLock.readLock().lock();
			if (invalidLoginCounter != null)   actualCounter = invalidLoginCounter.get(key);
		}
		finally{
			invalidLoginCounterLock.readLock().unlock();
		}
		if (actualCounter == null) actualCounter = 0;
		return actualCounter.intValue();
	}

	/**
	 * An unknown user name is ignored, so no invalid-login bookkeeping happens for names without a
	 * profile.
	 */
	private void invalidLogin(Plant plantForSystemSetting, String userName) throws ServerArchipelException {
		SysUserProfile sysUserProfile = callInServerSession(mgr -> mgr.getSysUserProfile(userName));
		if (sysUserProfile == null)
			return;
		invalidLogin(plantForSystemSetting, sysUserProfile);
	}

	private void invalidLogin(Plant plantForSystemSetting, SysUserProfile sysUserProfile) throws ServerArchipelException {
		runInServerSession(mgr -> {
			mgr.invalidLogin(plantForSystemSetting, sysUserProfile);
		});
	}

	public synchronized  UserSession loginMobileUser(DTOMobileDeviceInfo mobileDeviceInfo) throws RemoteException, InvalidSysUserException,
																									SysUserAlreadyLoggedInException, SysUserLockedOutException, ChangePasswordException,
																									InvalidVersionException, ServerArchipelException, SysAdminException, WebServicesException,
																									Exception {
		doCheck();
		ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
		try {
			startNestedSession(serverSession);
			return applicationAccessMgr.loginMobileUser(mobileDeviceInfo);
		} finally {
			endNestedSession();
		}
	}


	public synchronized  UserSession loginTransparentUser(String userName, String passwordDecrypted, String stationNo, String ipAddress, boolean reconnect)  throws Exception {
		doCheck();
		ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
		try {
			startNestedSession(serverSession);
			return applicationAccessMgr.loginTransparentUser(userName, passwordDecrypted, stationNo, ipAddress, reconnect);
		} finally {
			endNestedSession();
		}
	}


	/**
	 * Unlike the other login paths, this one does not open a nested server session.
	 */
	public synchronized  UserSession loginWebMobileUser(String mobileUser, String password, String stationNo) throws RemoteException, InvalidSysUserException,
																														SysUserAlreadyLoggedInException, SysUserLockedOutException, ChangePasswordException,
																														InvalidVersionException, ServerArchipelException, SysAdminException, WebServicesException,
																														Exception {
		doCheck();
		return Main.getBean(ApplicationAccessMgr.class).loginWebMobileUser(stationNo, mobileUser, password);
	}


	public synchronized  UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress, int portClient,
			String clientVersion, boolean isConversion)
		throws RemoteException, InvalidSysUserException, SysUserAlreadyLoggedInException, SysUserLockedOutException, InvalidVersionException,
					ServerArchipelException, SysAdminException {

		return login(userName, password, onlySysAdmin, stationNumber, ipAddress, portClient, clientVersion, isConversion, false);
	}

	/**
	 * Only the first session with a matching object ID is logged out. The loop breaks right after
	 * the removal, so the iterator is not advanced past the change.
	 */
	public synchronized  void logout(long sessionID) {
		Iterator<Session> it = allSessions.iterator();
		Session sessionNext;
		while (it.hasNext()) {
			sessionNext = (Session) it.next();
			if (sessionNext.getObjectID() == sessionID) {
				removeSessionAndLogout(sessionNext);
				break;
			}
		}// while
	}

	public synchronized  void logout(String sessionUUID) {
		Iterator<Session> it = allSessions.iterator();
		Session sessionNext;
		while (it.hasNext()) {
			sessionNext = it.next();
			if (sessionNext.getSessionUUID().equals(sessionUUID)){
				removeSessionAndLogout(sessionNext);
				break;
			}
		}// while
	}

	/**
	 * The session leaves allSessions before logout runs, so the connection counts stored during
	 * logout no longer include it.
	 */
	private void removeSessionAndLogout(Session sessionNext) {
		log.info("Session logout "+sessionNext.toString());
		allSessions.remove(sessionNext);
		logout(sessionNext, true);
	}

	private void updateSystemUserOnLogOut(long sysUserID) throws ServerArchipelException {
		ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
		try {
			startNestedSession(serverSession);
			applicationAccessMgr.updateSystemUserOnLogOut(sysUserID);
		} finally {
			endNestedSession();
		}
	}

	/**
	 * Errors are only logged, never rethrown, and the nested session opened here is always closed
	 * in finally.
	 */
	public void logout(Session session, boolean writeInLog) {
		try {
			startNestedSession(session);
			updateSystemUserOnLogOut(session.getSysUserProfile().getID());

			// the session with object id 10001 is not shown in the server manager
			if (session.getObjectID() != 10001L){
				serverManager.removeUser(session.getObjectID(), session.getSessionUUID(), writeInLog);
			}
			if (writeInLog){
				if (serverLogLevel == 1) {
					ExceptionHandlerServer.displayTimeAndMemory(false, "USER LOGGED OUT-> ");
				}
			}

			// The session is marked as preparing for logout before its used objects are released
			// and its cache is emptied. The logout flag is set only at the very end.
			session.setPreparingForLogout(true);
			if (ServerMgr.isLicenseCummulative()) {
				storeUsers(getConnectionsSingleCount(), getConnectionsFullCount());
			}
			unblockOtherUsedObjects(session);
			session.releaseUsedObjects();
			session.emptyCache();
			session.setLogout(true);
			session = null;

			ABSUtil._runGC();
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Logout session");
		} finally {
			endNestedSession();
		}
	}

	/**
	 * The cast assumes every entry in allMobileUserSessions is a MobileUserSession. The method
	 * returns straight after removing the entry, so iteration does not go on over the modified
	 * list.
	 */
	public void logoutMobileUser(String sessionUUID) {
		try{
			Iterator<Session> it = allMobileUserSessions.iterator();
			MobileUserSession mbSession;
			while (it.hasNext()) {
				mbSession = (MobileUserSession) it.next();
				if (mbSession.getSessionUUID().equals(sessionUUID)){ // compare by session UUID
					allMobileUserSessions.remove(mbSession);
					updateSystemUserOnLogOut(mbSession.getSysUserProfile().getID());
					serverManager.removeUser(mbSession.getObjectID(), mbSession.getSessionUUID(), true);
					ExceptionHandlerServer.displayTimeAndMemory(false, "USER LOGGED OUT-> ");
					mbSession = null;
					return;
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Logout mobile user session");
		}
	}

	/**
	 * Transparent sessions are not registered with the server manager, so unlike the mobile path,
	 * no removeUser call is made here.
	 */
	public void logoutTransparentUser(String sessionUUID) {
		try{
			Iterator<Session> it = allTransparentSessions.iterator();
			Session session;
			while (it.hasNext()) {
				session = it.next();
				if (session.getSessionUUID().equals(sessionUUID)) { 
					allTransparentSessions.remove(session);
					updateSystemUserOnLogOut(session.getSysUserProfile().getID());
					ExceptionHandlerServer.displayTimeAndMemory(false, "USER LOGGED OUT-> ");
					session = null;
					return;
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Logout user session");
		}
	}

	public void logoutMobileUser(long sessionObjectID) {
		try{
			Iterator<Session> it = allMobileUserSessions.iterator();
			MobileUserSession mbSession;
			while (it.hasNext()) {
				mbSession = (MobileUserSession) it.next();
				if (mbSession.getObjectID() == sessionObjectID) { 
					allMobileUserSessions.remove(mbSession);
					updateSystemUserOnLogOut(mbSession.getSysUserProfile().getID());
					serverManager.removeUser(mbSession.getObjectID(), mbSession.getSessionUUID(), true);
					ExceptionHandlerServer.displayTimeAndMemory(false, "USER LOGGED OUT-> ");
					mbSession = null;
					return;
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Logout mobile user session");
		}
	}

	/**
	 * Objects blocked per workstation are released only when the session has a workstation.
	 * Objects blocked per user are always released.
	 */
	public void unblockOtherUsedObjects(Session session) throws ServerArchipelException{
		if ((session.getWorkstation()!= null)) {
			ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
			try {
				startNestedSession(serverSession);
				applicationAccessMgr.unblockOtherUsedObjects(session.getWorkstation().getID());  //unblock other used objects per workstation
			} finally {
				endNestedSession();
			}
		}	
		unregisterPackingNoteLinePerSession(session); //unblock other used objects per user 
	}


	/**
	 * Returns quietly when the station number matches no workstation. The nested session is still
	 * closed in finally, and other errors go to ExceptionHandlerServer.handle.
	 */
	public void setStationName(long sessionID, String stationNumber) throws ServerArchipelException {
		doCheck();
		try {
			startNestedSession(serverSession);
			//1. find the workstation object
			Workstation ws = callInServerSession(mgr -> {
				return mgr.getWorkstationInfo(stationNumber);
			});

			if (ws == null) {
				return;
			}

			//2. find the session
			Iterator<Session> it = allSessions.iterator();
			Session session = null;
			while (it.hasNext()) {
				session = (Session) it.next();
				if (session.getObjectID() == sessionID) { // the session of the caller
					session.setWorkstation(ws);
					log.info("Session workstation changed. "+session.toString());
					break;
				}
			}// while

			//3. update the system user
			if (session != null) {
				Session sessionForLambda = session;
				runInServerSession(mgr -> {
					mgr.updateSystemUser(sessionForLambda);
				});
			}

			//4. update at server mgr
			serverManager.updateUser(sessionID, stationNumber);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, " ");
		} finally {
			endNestedSession();
		}
	}//setStationName


	/**
	 * The server session is left out, so it never appears in the server manager list.
	 */
	public void showSessionsToUI() {
		Iterator<Session> it = allSessions.iterator();
		Session session;
		while (it.hasNext()) {
			session = (Session) it.next();
			if (session.getObjectID() != serverSession.getObjectID()) {
				SysUserProfile sup = session.getSysUserProfile();
				serverManager.addUser(sup.getName(), session.getObjectID(), session.getSessionUUID(), sup.getSingleTaskSysUser(),
									  session.getWorkstationCode());
			}
		}// while
	}


	/**
	 * A timeout of 0 turns cleanup off for both lists. The two lists are handled in separate try
	 * blocks, so a failure in the regular list does not stop cleanup of the transparent list.
	 */
	public synchronized void cleanUpSessions() {
		if (appConnTimeoutMin == 0) { // 0 value means that there is no cleanup
			return;
		}
		try {
			Iterator<Session> it = allSessions.iterator();
			while (it.hasNext()) {
				Session session = it.next();
				// The server session is never timed out.
				if (session.getObjectID() != serverSession.getObjectID()) {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(session.getLastUseTimeMillis()); 
					cal.add(Calendar.MINUTE, appConnTimeoutMin);
					long inactiveTimeMillis = System.currentTimeMillis() - session.getLastUseTimeMillis();
					// The timeout is converted to milliseconds with int arithmetic; for example, 5
					// minutes gives 5 * 60 * 1000 = 300000 ms.
					long appConnTimeoutMinMilles = appConnTimeoutMin * 60 * 1000; // in millis
					if (inactiveTimeMillis > appConnTimeoutMinMilles) {
						String userName = session.getSysUserProfile().getName(); 
						log.info("Clean up sessions "+session.toString());
						// The session is logged out first and then removed through the iterator,
						// which keeps the iteration valid. The user name is read beforehand so it
						// is still available for the log line.
						logout(session, true);
						it.remove();

						ExceptionHandlerServer.addToLog("Disconnected by server: session " + session.getObjectID() + " user name " + userName);
					}
				}
			}// while
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLog("Exception in cleanup sessions: " + ex.toString());
		}

		try {
			// Transparent sessions have no server-session exclusion and use the same timeout as
			// regular sessions.
			Iterator<Session> it = allTransparentSessions.iterator();
			while (it.hasNext()) {
				Session session = it.next();
				long inactiveTimeMillis = System.currentTimeMillis() - session.getLastUseTimeMillis();
				long appConnTimeoutMinMilles = appConnTimeoutMin * 60 * 1000; // in millis
				if (inactiveTimeMillis > appConnTimeoutMinMilles) {
					String userName = session.getSysUserProfile().getName();
					log.info("Clean up sessions "+session.toString());
					logoutTransparentUser(session.getSessionUUID());
					it.remove();
					ExceptionHandlerServer.addToLog("Disconnected by server: session " + session.getObjectID() + " user name " + userName);
				}
			}// while
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLog("Exception in cleanup sessions: " + ex.toString());
		}

	}//cleanUpSessions

}

package obvatia.bl.session;
import obvatia.bl.IABSServer;
import obvatia.bl.Main;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.VersionDto;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.SystemSettingDebugProcessing;
import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.applicationaccess.TransactionDebugParameters;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.bl.garment.DTOWearerForUI;
import obvatia.bl.garment.MUAWearerProfile;
import obvatia.bl.garment.Wearer;
import obvatia.bl.ldap.LDAPSettings;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.diagnostics.ServerDiagnostics;
import obvatia.dto.DTOCode;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.InactiveSysUserException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.InvalidWorkstationException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.license.LicInfo;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
import obvatia.util.InternalImage;
import obvatia.util.SelectionCriteria;

import com.healthmarketscience.rmiio.GZIPRemoteInputStream;
import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.RemoteInputStreamServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class AppServer extends ABSUnicastRemoteObject implements IAppServer, IAppServerCommon, IRemoteBridge, IAppServerMgr {

    private static final Logger log = Logger.getLogger(AppServer.class);
	private transient List<Session> allSessions = Collections.synchronizedList(new ArrayList<Session>());//List of sessions(logged users) that have their own cache data stored on the server.
	private transient List<Session> allMobileUserSessions = Collections.synchronizedList(new ArrayList<Session>());//WEB_MOBILE_USER list. They do not store any cache on instance.
	private transient List<Session> allTransparentSessions = Collections.synchronizedList(new ArrayList<Session>());//No WEB_MOBILE_USER list. They store cache on instance.
	private static transient Session serverSession = null;
	private IABSServer serverManager;	
	private VersionDto oracleVersion = null;
	private static Hashtable<Plant, Hashtable<String, SystemSettingMin>> systemSettingsHT = null;
	private final transient Object flagSynchronizedSystemSettingsHT = new Object();

	//database related settings
	private String databaseSettingsTablespaceName = null;
	private String databaseSettingsDataTblspaceName = null;
	
	private boolean scansLoggingEnabled = false;
	
	private Locale customerLocale = null;
	
	private transient HashMap<Long, Long> packingNoteLineProcessedBySession = new HashMap<Long, Long>();
	
	public String getTablespaceName(){
		return this.databaseSettingsTablespaceName;
	}
	public void setTablespaceName(String indxTS){
		this.databaseSettingsTablespaceName = indxTS;
	}
	public String getDataTblspaceName(){
		return this.databaseSettingsDataTblspaceName;
	}
	public void setDataTblspaceName(String dataTS){
		this.databaseSettingsDataTblspaceName = dataTS;
	}
	
	@Override
	public ArrayList<Integer> getCounterPendingContacts() throws ServerArchipelException {
		return callInServerSession(mgr -> mgr.getCounterPendingContacts());
	}
	
	@Override
	public void updateDatabaseEnvironmentSetting(String environment) {
	    try {
            runInServerSession(mgr -> mgr.updateDatabaseEnvironmentSetting(environment));
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error updating DatabaseSettings!");
        }
	}
	
	public void enableScansExtralogging(boolean enable) {
		this.scansLoggingEnabled = enable;
	}
	public boolean isScansExtraloggingEnabled() {
		return this.scansLoggingEnabled;
	}

    @Override
	public void checkDatabaseSettingsNlsTerritory() throws ServerArchipelException {
	    runInServerSession(mgr -> mgr.checkDatabaseSettingsNlsTerritory());
	}

	public String getMessageAtLogin() throws ServerArchipelException {
		return callInServerSession(mgr -> mgr.getMessageAtLogin());
	}
	
	public Workstation getExistingWorkstation(String description) throws ServerArchipelException {
		return callInServerSession(mgr -> mgr.getExistingWorkstation(description));
	}
	
	public ArrayList<DTOBusinessUnit> getAllBusinessUnitsForLogin() throws ServerArchipelException {
        return callInServerSession(mgr -> mgr.getAllBusinessUnitsForLogin());
	}
	
	public ArrayList<DTOCode> getAllWorkstationsForLogin() throws ServerArchipelException {
         return callInServerSession(mgr -> mgr.getAllWorkstationsForLogin());
	}
	
	@Override
	public long verifyIfUserExists(String username, String password, boolean touchScreen, boolean weightOvveride) throws Exception {
    	ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
        try {
            startNestedSession(serverSession);
            return applicationAccessMgr.verifyIfUserExists(username, password, touchScreen, weightOvveride);
        } finally {
            endNestedSession();
        }
	}

    public Workstation getWorkstationByNumber(String stationNumber) throws ServerArchipelException {        
        return callInServerSession(mgr -> mgr.getWorkstationByNumber(stationNumber));
    }
	
	/**
	 * @return true if the no-commit parameter is set
	 */
	public boolean isNoCommitParameterSet() {
		return ServerMgr.getInstance().isNoCommitParameterSet();
	}
	
	/**
	 * @return true if the system settings are imported for debugging
	 */
	public boolean isImportedSSForDebug() {
		return ServerMgr.getInstance().isImportSystemSettingsForDebug();
	}
	
	/**
	 * @return true if the current oracle version is equal or greater 
	 * than the version specified in the parameters.
	 */
	public boolean isOracleVersionGreaterOrEqualWith(int major, int minor) {
		if (this.oracleVersion == null) {
			return false;
		} else {
			int oracleMajor = Integer.parseInt(this.oracleVersion.getMajor());
			int oracleMinor = Integer.parseInt(this.oracleVersion.getMinor());
			if (oracleMajor > major) {
				return true;
			} else if (oracleMajor == major) {
				if (oracleMinor >= minor) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
			
		}
	}
	
	/**
	 * start all ServerDiagnostics' monitorings.
	 */
	@Override
	public void startDiagnostics(String id, String user, long duration, 
			boolean threadStart, boolean serverHeapStart, boolean transactionLogStart,
			boolean scansLoggingStart, boolean exportSystemSettings, TransactionDebugParameters tdp) {
		ServerDiagnostics.getInstance().start(id, user, duration, threadStart,
				serverHeapStart, transactionLogStart, scansLoggingStart,
				exportSystemSettings, tdp);
	}
	
	/**
	 * stop diagnostic
	 */
	public void stopDiagnostics() {
		ServerDiagnostics.getInstance().stop();
	}

	/**
	 * @param fileName
	 * @return RemoteInputStream
	 * @throws Exception
	 */
	public RemoteInputStream getFile(String fileName) throws Exception {
	    RemoteInputStreamServer istream = null;
	    RemoteInputStream result = null;
	    try {
	        istream = new GZIPRemoteInputStream(new BufferedInputStream(new FileInputStream(fileName)));
	        result = istream.export();
	        istream = null;
	        return result;
        } catch (Exception e) {
            throw e;
	    } finally {
//          Frees the stream's resources if exporting it failed.
            if (istream != null) {
                istream.close();
            }
        }
	}
	
	/**
	 * @param fileName
	 * @return true == the file was deleted successfully
	 */
	public boolean removeFile(String fileName) {
		File file = new File(fileName);
		if (file.exists()) {
			return file.delete();
		} 
		return false;
	}

	public String getLogFolder() {
		return ABSFolders.getInstance().getLogFolder();
	}
	
	public DTOCode getBatchLockedInfo(Session excludeSession) throws ServerArchipelException {		
		for (Session crtSession : allSessions) {
			if (crtSession.getObjectID() != excludeSession.getObjectID()) {//NOT the current session 
				if (crtSession.isLockedAddBatch()) {
					return new DTOCode
					(
						-1L,
						crtSession.getSysUserProfile().getName(),
						crtSession.getWorkstationCode()
					);
				}
			}
		}
		return new DTOCode("");
	}
										
	public boolean isNewSchedulingMechanism(){
		return ABSUtil.newSchedulingMechanism;
	}
	
	public synchronized void registerPackingNoteLinePerSession(Session session, long packingNoteLineId){		
		packingNoteLineProcessedBySession.put(session.getObjectID(), packingNoteLineId);
	}
	
	public synchronized void unregisterPackingNoteLinePerSession(Session session){
		
		try{
			packingNoteLineProcessedBySession.remove(session.getObjectID());
		}catch(Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}				
	}
	
	public synchronized boolean isPackingNoteLineProcessedByOtherSession(Session excludedSession, long packingNoteLined){		
		
		if(allSessions != null){
		for(Session s : allSessions){
			if(excludedSession != null && s.getObjectID() == excludedSession.getObjectID())
				continue;
			Long value = packingNoteLineProcessedBySession.get(s.getObjectID());
			if(value != null && value == packingNoteLined)
				return true;
		}
		return false;
		}else
			return false;
	}

	public UserSession getUserSession() {
		return null;
	}
	
	public static boolean getBooleanSettingValue(String settingName) throws ServerArchipelException {
		return getInstance().getBooleanSettingValue(getCurrentSession().getCurrentBusinessUnit().getPlant(), settingName);
	}

	public static int getIntSettingValue(String settingName) throws ServerArchipelException {
		return getInstance().getIntSettingValue(getCurrentSession().getCurrentBusinessUnit().getPlant(), settingName);
	}

	public static String getStringSettingValue(String settingName) throws ServerArchipelException {
		return getInstance().getStringSettingValue(getCurrentSession().getCurrentBusinessUnit().getPlant(), settingName);
	}

	public static Float getFloatSettingValue(String settingName) throws ServerArchipelException {
		return getInstance().getFloatSettingValue(getCurrentSession().getCurrentBusinessUnit().getPlant(), settingName);
	}

	public static char getCharSettingValue(String settingName) throws ServerArchipelException {
		return getInstance().getCharSettingValue(getCurrentSession().getCurrentBusinessUnit().getPlant(), settingName);
	}
	
	public Locale getCustomerLocale() {	    
        doCheck();
        
	    if(this.customerLocale != null) {
	        return customerLocale;
	    }
	    
	    customerLocale = Locale.getDefault();	    
	    return customerLocale;
	}
	
	/**
	 * This method checks if this user and pass combination match a legal user
	 * @param user
	 * @param pass
	 * @return the SysUserProfile object if the combination username/password succeeded else an exception is thrown
	 * @throws ServerArchipelException
	 */
	@Override
    public SysUserProfile checkUserPassCombination(String user, String pass) throws ServerArchipelException {
        return callInServerSession(mgr -> mgr.checkUserPassCombination(user, pass));
	}
	
	@Override
    public SysUserProfile checkUserPassSecured(String user, String pass, int maxRetries, boolean solvedCaptcha) throws ServerArchipelException {
        return callInServerSession(mgr -> mgr.checkUserPassSecured(user, pass, maxRetries, solvedCaptcha));
	}
	
	@Override
    public List<Wearer> getWebWearersByEmail(String email, long customerId) throws ServerArchipelException {
        return callInServerSession(mgr -> mgr.getWebWearersByEmail(email, customerId));
	}
	
	@Override
    public MUAWearerProfile getMUAWearerProfile(long wearerProfileId) throws ServerArchipelException {
        return callInServerSession(mgr -> mgr.getMUAWearerProfile(wearerProfileId));
	}
	
	@Override
    public void updateWearerProfile(MUAWearerProfile wearerProfile) throws ServerArchipelException {
        runInServerSession(mgr -> mgr.updateWearerProfile(wearerProfile));
	}
	
	@Override
    public SysUserProfile checkSysUser(long userid) throws ServerArchipelException {
        return callInServerSession(mgr -> mgr.checkSysUser(userid));
	}

	@Override
    public SysUserProfile checkSysUser(String user) throws ServerArchipelException {
        return callInServerSession(mgr -> mgr.checkSysUser(user));
	}	
	
	@Override
	public Map<String, SystemUserPreference> getSystemUserPreferences(long sysUserID) throws ServerArchipelException {
	    return callInServerSession(mgr -> mgr.getSystemUserPreferences(sysUserID));
	}	
		
	@Override
	public boolean checkIfCanLoginToAppServer(String systemuser, String password, String workstation) throws ServerArchipelException, WebServicesException {
		
		final String userName = systemuser;
		final String passwordDecrypted = password;
		SysUserProfile sysUser;
		boolean valid = true;
		
		this.doCheck();
	
		try {
            callInServerSession(mgr -> mgr.getSysUserProfileForValidation(userName));			
			try {
			    sysUser = callInServerSession(mgr -> mgr.getSysUserProfileForValidationCheckingPassword(userName, passwordDecrypted));
			} catch (InvalidSysUserException iue) {
				invalidLogin(null, userName);
				valid = false;
				throw iue;
			}
						
			Workstation ws;
			try {
			    ws = callInServerSession(mgr -> mgr.getWorkstationByNumber(workstation));
			} catch (ExhaustedResultSetException ers) {
				//workstation does not exist
				valid = false;
				throw new InvalidWorkstationException();
			}
			runInServerSession(mgr -> mgr.checkWorkstationPublished(ws));
				
		} catch (Exception ex) {
			valid = false;
			ExceptionHandlerServer.handle(ex, "Invalid login. Please check system user, password and workstation in configuration.");
			throw ex;
		}
		
		if (!sysUser.isActive()) {
			throw new InactiveSysUserException();
		}
		return valid;
	}
	
	/**
	 * @return an ArrayList of LDAPSettings objects        
	 */
	@Override
    public ArrayList<LDAPSettings> getLDAPSettings(SelectionCriteria sc) throws ServerArchipelException {
        return callInServerSession(mgr -> mgr.getLDAPSettings(sc));
	}
	
	@Override
    public SysUserProfile getUserCredentialsForDomainLoginOrSSO(String domainUserName) throws ServerArchipelException {
        return callInServerSession(mgr -> mgr.getUserCredentialsForDomainLoginOrSSO(domainUserName));
	}
	
	/**
	 * @param userSession
	 * @return true if userSession doesn't exist in allMobileUserSessions list
	 * @throws ServerArchipelException 
	 */
	@Override
	public synchronized boolean isLogoutWebMobileUser(UserSession userSession) throws ServerArchipelException {			
		if(userSession == null){
			return true;
		}else {			
			for(Session s : allMobileUserSessions){
				if(userSession.getSessionUUID().equals(s.getSessionUUID())){
					return false;
				}
			}
			return true;
		}
	}

	@Override
    public InternalImage getImage(long plantID) throws ServerArchipelException {
        return callInServerSession(mgr -> mgr.getImage(plantID));
	}
		
	@Override
    public InternalImage getMyUniformAssistantImage(long id, Class poClass) throws ServerArchipelException {
        return callInServerSession(mgr -> mgr.getMyUniformAssistantImage(id, poClass));
	}
	
	@Override
	public void buildDebugSystemSettingsList() throws ServerArchipelException {
	    if(isImportedSSForDebug()){
	        try {
	            File directoryForScans = new File(ServerMgr.getInstance().getPathForDebugSystemSettings());
	            File[] listOfScanFiles = directoryForScans.listFiles();
	            String fileToImportFrom = "";
	            if(listOfScanFiles != null && listOfScanFiles.length != 0 ) {
	                for(File scanFile : listOfScanFiles){
	                    if(scanFile.isFile()){
	                        String scanFileName = scanFile.getName();
	                        if(scanFileName.startsWith("DebugSystemSettings") && scanFileName.endsWith(".csv")){
	                            fileToImportFrom = scanFileName;
	                            break;
	                        }
	                    }
	                }
	            } 
	            if(!"".equals(fileToImportFrom)) {
	                SystemSettingDebugProcessing systemSettingDebugProcessing = Main.getBean(SystemSettingDebugProcessing.class);
	                Map<String, SystemSettingMin> debugSystemSettingHT = systemSettingDebugProcessing.importSystemSettingsPerPlantForDebug(fileToImportFrom);
	                if(systemSettingsHT != null) {
	                    synchronized (flagSynchronizedSystemSettingsHT) {
	                        Hashtable<Plant, Hashtable<String, SystemSettingMin>> tempSysSettingHT = new Hashtable<Plant, Hashtable<String, SystemSettingMin>>();
	                        for(Map.Entry<Plant, Hashtable<String, SystemSettingMin>> entryHT : systemSettingsHT.entrySet()) {
	                            Hashtable<String, SystemSettingMin> tempHT = new Hashtable<String, SystemSettingMin>();
	                            for (Map.Entry<String, SystemSettingMin> entry : debugSystemSettingHT.entrySet()) {
	                                tempHT.put(entry.getKey(), entry.getValue());
	                            }
	                            tempSysSettingHT.put(entryHT.getKey(), tempHT);
	                        }
	                        systemSettingsHT = tempSysSettingHT;
	                    }
	                }
	            }
	        } catch (IOException e) {
	            ExceptionHandlerServer.handle(e);
	        }
	    }
	}

    @Override
    public List<String> exportSystemSettings(String fileName) throws ServerArchipelException {
        return callInServerSession(mgr -> mgr.exportSystemSettings(fileName));
    }

    private void runInServerSession(ArchipelConsumer<ApplicationAccessMgr> method) throws ServerArchipelException {
        ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
        try {
            startNestedSession(serverSession);
            method.accept(applicationAccessMgr);
        } finally {
            endNestedSession();
        }
    }

    private <R> R callInServerSession(ArchipelFunction<ApplicationAccessMgr, R> method) throws ServerArchipelException {
        ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
        try {
            startNestedSession(serverSession);
            return method.accept(applicationAccessMgr);
        } finally {
            endNestedSession();
        }
    }

    @Override
	public String getFileName(String pathOnServer) {
		return pathOnServer.substring(pathOnServer.lastIndexOf(File.separator) + 1);
	}
	
	public List<Session> getAllMobileUserSessions() {
		return allMobileUserSessions;
	}
	
	public Session addSessionAndUserForWebMobile(String userName, SysUserProfile sysUserProfile, Workstation ws) throws SessionLockedException { 		
		long sessionID = AppServer.getInstance().generateSessionID();
		Session session = new MobileUserSession(sessionID, sysUserProfile);
        session.setBusinessUnit(ws.getBusinessUnit());		
		session.setWorkstation(ws);
		AppServer.getInstance().getAllMobileUserSessions().add(session);		
		log.info(new StringBuilder().append("Session loginWebMobileUser. ").append(session.toString()).toString());		
		if (AppServer.getInstance().getServerLogLevel() == 1) {
			ExceptionHandlerServer.displayTimeAndMemory(false, "USER LOGGED IN--> ");		
		}				
        ServerMgr.getInstance().addUser(userName, sessionID, session.getSessionUUID(), sysUserProfile.getSingleTaskSysUser(), ws.getDescription());
        return session;
	}
	
	public Session addSessionAndUserForRestApi(String userName, SysUserProfile sysUserProfile, Workstation workstation, BusinessUnit bu, String ipAddress) throws SessionLockedException { 		
        long sessionID = AppServer.getInstance().generateSessionID();
        Session session = createSessionForLogin(sessionID, sysUserProfile, false, workstation, ipAddress, 0);
        session.setBusinessUnit(bu);
        session.setWorkstation(workstation);
        session.setCurrentLanguage(sysUserProfile.getLanguage());
        allTransparentSessions.add(session);
        log.info(new StringBuilder().append("Session loginWebMobileUser. ").append(session.toString()).toString());      
        if (AppServer.getInstance().getServerLogLevel() == 1) {
            ExceptionHandlerServer.displayTimeAndMemory(false, "USER LOGGED IN--> ");      
        }               
        return session;
	}
	
	public void handleExceptionForWebMobileUser(Session session) {
		if(session != null) {			
			log.info(new StringBuilder().append("Session logoutWebMobileUser. ").append(session.toString()).toString());
			AppServer.getInstance().getAllMobileUserSessions().remove(session);		
			AppServer.getInstance().logoutMobileUser(session.getSessionUUID());
		}
	}
    public void removeTransparentSession(Session session) {
        allTransparentSessions.remove(session);
    }
    public Session getExistingTransparentSession(long sysUserProfileId, long workstationId, String ipAddress) {
        for(Session session : allTransparentSessions) {
            if(session.getSysUserProfile() != null && session.getSysUserProfile().getID() == sysUserProfileId
                    && session.getWorkstation() != null && session.getWorkstation().getID() == workstationId
                    && ABSUtil.compareStrings(ipAddress, session.getIPAddress()) == 0) {
                return session;
            }
        }
        return null;
    }
	
	public List<Session> getAllSessions() {
		return allSessions;
	}

	public IABSServer getServerManager() {
		return serverManager;
	}
	

	/**
	 * @return true if the license mechanism is file based
	 */
	public boolean isFileLicenseMechanism() throws ServerArchipelException {
        return ServerMgr.getInstance().isFileLicenseMechanism();
	}
	
	
	/**
	 * @return a list with Ids of plants included in the license file of the current event
	 */
	public List<Long> getAllPlantIDsInLicense() {
		List<Long> plantIDsInLicense = new ArrayList<Long>();
		LicInfo crtLicInfo = (LicInfo) ServerMgr.getInstance().getLicInfo().get(AppServer.getCurrentSession().getDtoLicenseInfoEvent());
		for (PlantInfo plantInLicense : crtLicInfo.getPlants()) {		
			plantIDsInLicense.add(plantInLicense.getID());
		}
		return plantIDsInLicense;
	}

	@Override
	public HashMap<String, String> getSettingsForCustomer(long custId) throws ServerArchipelException {
        return callInServerSession(mgr -> mgr.getSettingsForCustomer(custId));
	}

	@Override
    public List<DTOWearerForUI> getWearerForUniqueItem(boolean useSecondary, String idCode, long customerId) throws ServerArchipelException {
        return callInServerSession(mgr -> mgr.getWearerForUniqueItem(useSecondary, idCode, customerId));
	}

	@Override
    public byte[] getCustomerImage(long customerId) throws ServerArchipelException {
         return callInServerSession(mgr -> mgr.getCustomerImage(customerId));
	}
	
	@Override
	public long getCustomerPlantID(long custID) throws ServerArchipelException {
	    return callInServerSession(mgr -> mgr.getCustomerPlantID(custID));
	 }

}

package obvatia.bl.session;
import obvatia.bl.IABSServer;
import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.SoundConfiguration;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.Batch;
import obvatia.bl.scan.BatchJob;
import obvatia.callback.CallbackManager;
import obvatia.callback.ICallbackManager;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.DatabaseLogging;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ImportShuttleProcessException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.loadbalancer.IHeartBeat;
import obvatia.loadbalancer.ILoadBalancerSlave;
import obvatia.loadbalancer.IPlantProcess;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.util.ABSResourceBundle;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.naming.Context;
import javax.xml.ws.Holder;

public class AppServer extends ABSUnicastRemoteObject implements IAppServer, IAppServerCommon, IRemoteBridge, IAppServerMgr {

    private int serverLogLevel;
    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");

    private transient Context context = null;

    private transient List<Session> allSessions = Collections.synchronizedList(new ArrayList<Session>());

    private static transient Session serverSession = null;

    private String hostName;
    private int serverPort;
    private ApplicationServer registeredDBObject;
    private IABSServer serverManager;

    private transient Transaction transactionForDBLogging;
    private transient ILoadBalancerSlave loadBalancer;

    private Timestamp serverShutDownTime = null;

    private String databaseSettingsCode = null;
    private String databaseSettingsServerLanCode = null;
    private String databaseSettingsMenuLanCode = null;
    private int databaseSettingsReferenceYear = 0;
    private int databaseSettingsReferenceWeek = 0;
    private String databaseSettingsABSHomePage = "www.homepage.example";
    private boolean databaseSettingsOverAllUniqueGarmentID = false;
    private String databaseSettingsLocale = null;
    private String databaseSettingsTimeZone = null;
    private String databaseSettingsEnvironmentName = null;
    private String databaseSettingsTablespaceName = null;
    private String databaseSettingsDataTblspaceName = null;
    private String databaseSettingsEnvironmentStage = null;
    private boolean scansLoggingEnabled = false;

    private Locale customerLocale = null;

    private static final ThreadLocal<LinkedList<Holder<Session>>> CURRENT_SESSION = new ThreadLocal<LinkedList<Holder<Session>>>() {
        @Override
        protected LinkedList<Holder<Session>> initialValue() {
            return new LinkedList<Holder<Session>>();
        }
    };

    /**
     * Retrieve ABS module lists.
     * @return map of available plants and their modules, where module's key is
     * module name, and value is module value.
     */
    public Map<String, Map<String, String>> retrieveModuleLists() throws ServerArchipelException {
        return serverManager.cacheModuleLists();
    }

    /**
     * Check if the current plant has a given module enabled.
     * @param moduleCode module code being checked.
     * @return true if current plant has the module enabled and valid.
     */
    public boolean hasModule(String moduleCode) throws ServerArchipelException {
        Session session = getCurrentSession();

        BusinessUnit businessUnit = session.getCurrentBusinessUnit();
        if (businessUnit == null) {
            return false;
        }

        Plant plant = businessUnit.getPlant();
        return hasModule(plant.getCode(), moduleCode);
    }

    /**
     * Check if passed plant has passed module enabled.
     * @param plantCode plant code.
     * @param moduleCode module code being checked.
     * @return true if given plant has the module enabled and valid.
     */
    public boolean hasModule(String plantCode, String moduleCode) {
        switch (serverManager.hasModule(plantCode, moduleCode)) {
            case 0:
                return true;
            case 1:
                ExceptionHandlerServer.addToLogOnly(new StringBuilder("Module ").append(moduleCode).append(" for plant ").append(plantCode).append(" is expired!").toString());
        }

        return false;
    }

    /**
     * Check if the current plant has one of passed module enabled.
     * @param modules list of module names to check.
     * @return true if the current plant has at least one of the given module enabled.
     */
    public boolean hasOneOfModules(String... modules) {
        String plantCode = getCurrentSession().getCurrentBusinessUnit().getPlant().getCode();
        switch (serverManager.hasOneOfModules(plantCode, modules)) {
            case 0:
                return true;
            case 1:
                ExceptionHandlerServer.addToLogOnly(new StringBuilder("Modules ").append(Arrays.toString(modules)).append(" for plant ").append(plantCode).append(" is expired!").toString());
        }
        return false;
    }

    /**
     * @return 0: valid, 1: expired, -1 otherwise.
     */
    public int isExpiredModule(String plantCode, String moduleCode) throws ServerArchipelException {
        int result = serverManager.hasModule(plantCode, moduleCode);
        if (result >= 0) {
            return result;
        }
        return -1;
    }

    /**
     * Get ABS module value for the current plant.
     * @param moduleCode module for which value is requested for current plant.
     * @return module value.
     */
    public String getModuleValue(String moduleCode) throws ServerArchipelException {
        return serverManager.getModuleValue(getCurrentSession().getCurrentBusinessUnit().getPlant().getCode(), moduleCode);
    }

    /**
     * Get ABS module value for the given plant.
     * @param plantCode plant to which the given module and value belong.
     * @param moduleCode module for which value is requested for given plant.
     * @return module value.
     */
    public String getModuleValue(String plantCode, String moduleCode) throws ServerArchipelException {
        return serverManager.getModuleValue(plantCode, moduleCode);
    }

    public SoundConfiguration getSoundConfiguration(final long id) throws ServerArchipelException {
        doCheck();
        return callInServerSession(mgr -> _lambda$24(id, mgr));
    }

    public void storeFixedInfoPredefinedReport() throws ServerArchipelException {
        runInServerSession(mgr -> _lambda$25(mgr));
    }

    public long getResultSqlCount(final String sqlCountStatement) throws ServerArchipelException {
        doCheck();
        return callInServerSession(mgr -> _lambda$26(sqlCountStatement, mgr));
    }

    public ArrayList<String> getDatabaseSettingsLocaleAndTimezone() {
        ArrayList<String> result = new ArrayList<String>(2);
        result.add(databaseSettingsLocale);
        result.add(databaseSettingsTimeZone);
        return result;
    }

    public void fillTimezoneInPlantTable(final String timezone) throws ServerArchipelException {
        runInServerSession(mgr -> _lambda$27(timezone, mgr));
    }

    public void loadDatabaseSettings() throws ServerArchipelException {
        try {
            DatabaseSettings databaseSettings = callInServerSession(mgr -> _lambda$28(mgr));
            databaseSettingsCode = databaseSettings.getDatabaseSettingsCode();
            databaseSettingsServerLanCode = databaseSettings.getDatabaseSettingsServerLanCode();
            databaseSettingsMenuLanCode = databaseSettings.getDatabaseSettingsMenuLanCode();
            databaseSettingsReferenceYear = databaseSettings.getDatabaseSettingsReferenceYear();
            databaseSettingsReferenceWeek = databaseSettings.getDatabaseSettingsReferenceWeek();
            databaseSettingsABSHomePage = databaseSettings.getDatabaseSettingsABSHomePage();
            databaseSettingsOverAllUniqueGarmentID = databaseSettings.isDatabaseSettingsOverAllUniqueGarmentID();
            databaseSettingsLocale = databaseSettings.getDatabaseSettingsLocale();
            databaseSettingsTimeZone = databaseSettings.getDatabaseSettingsTimeZone();
            databaseSettingsEnvironmentName = databaseSettings.getDatabaseSettingsEnvironmentName();
            databaseSettingsTablespaceName = databaseSettings.getDatabaseSettingsTablespaceName();
            databaseSettingsDataTblspaceName = databaseSettings.getDatabaseSettingsDataTblspaceName();
            databaseSettingsEnvironmentStage = databaseSettings.getDatabaseSettingsEnvironmentStage();
            scansLoggingEnabled = databaseSettings.isScansLoggingEnabled();
            customerLocale = databaseSettings.getCustomerLocale();
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex, " ");
        }
    }

    public void updateDBLoggingSettings() {
        DatabaseSettingsLoggingInfo dsli = retrieveDatabaseLoggingSettings();
        DatabaseLogging dli = Main.getBean(DatabaseLogging.class);
        dli.setDatabaseSettingsLoggingInfo(dsli);
    }

    public DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings() {
        DatabaseSettingsLoggingInfo dli = null;
        try {
            dli = callInServerSession(mgr -> _lambda$29(mgr));
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading Database(Logging)Settings!");
        }
        return dli;
    }

    public void updateDatabaseLoggingSettings(final DatabaseSettingsLoggingInfo dsli) {
        try {
            runInServerSession(mgr -> _lambda$30(dsli, mgr));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error updating Database(Logging)Settings!");
        }

        DatabaseLogging databaseLogging = Main.getBean(DatabaseLogging.class);
        databaseLogging.setDatabaseSettingsLoggingInfo(dsli);
    }

    public int getServerSelfTestStatus() {
        return ServerMgr.getInstance().getSelfTestStatus();
    }

    public void testDatabaseConnection() throws Exception {
        ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);

        try {
            startNestedSession(serverSession);
            applicationAccessMgr.testDatabaseConnection();
        } finally {
            endNestedSession();
        }
    }

    public String getCompanyShortName() {
        return databaseSettingsCode;
    }

    public String getCompanyCodeAndLanguage() throws ServerArchipelException {
        return new StringBuilder(String.valueOf(databaseSettingsCode)).append(databaseSettingsMenuLanCode).toString();
    }

    private Session createServerSession() throws ServerArchipelException {
        SysUserProfile serverSysUserProfile = new SysUserProfile();
        serverSysUserProfile.fillDefaultValues();
        serverSysUserProfile.setSingleTaskSysUser(false);
        serverSysUserProfile.setID(0L);
        serverSysUserProfile.setName("Server");
        serverSysUserProfile.setServerSession(true);
        Session session = new Session(10001L, serverSysUserProfile, false, new Workstation(), "127.0.0.1", 0);

        // Start the session here when no session is active yet on this thread,
        // so the following lookups run within it.
        if (CURRENT_SESSION.get().size() == 0) {
            startSession(session);
        }

        ApplicationAccessMgr mgr = Main.getBean(ApplicationAccessMgr.class);
        serverSysUserProfile.setID(mgr.getFirstSysUserID().getID());
        session.setCurrentLanguage(mgr.getLanguageFromHiddenTable(databaseSettingsServerLanCode));

        return session;
    }

    public Session createSessionForLogin(long sessionID,SysUserProfile userProfile,boolean conversion, Workstation workstation, String ipAddress, int portClient) {
        return new Session(sessionID, userProfile, conversion, workstation, ipAddress, portClient);
    }

    private void doCheck() {
        if (context == null) {
            throw new AppServerStoppedException();
        }
    }

    public void setTransactionForDBLogging(Transaction transactionForDBLogging) {
        this.transactionForDBLogging = transactionForDBLogging;
    }

    public Transaction getTransactionForDBLogging() {
        return transactionForDBLogging;
    }

    @Override
    public IHeartBeat startProcess(Timestamp startedTime, IPlantProcess pp, boolean startedFromClient) throws ServerArchipelException {
        if (!isNewSchedulingMechanism()) { return null; }
        return (loadBalancer != null) ? loadBalancer.startProcess(startedTime, pp, startedFromClient) : null;
    }

    @Override
    public IHeartBeat killProcess(final long plantProcessId) {
        if (!isNewSchedulingMechanism()) { return null; }
        IHeartBeat hb = (loadBalancer != null) ? loadBalancer.killProcess(plantProcessId) : null;
        try {
            startNestedSession(serverSession);
            PlantProcess plantProcess = callInServerSession(mgr -> _lambda$31(plantProcessId, mgr));
            refreshServerProcess(plantProcess, 'U');
        } catch(ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        } finally {
            endNestedSession();
        }
        
        return hb;
    }

    public IHeartBeat retrieveSlaveHeartBeat(IHeartBeat masterHeartBeat) {
        if (!isNewSchedulingMechanism()) { return null; }
        return (loadBalancer != null) ? loadBalancer.getSlaveHeartBeat(masterHeartBeat) : null;
    }
    
    /**
     * Refresh the registered application server information with current values.
     */
    private void refreshAppicationServerInfo() {
        try {
            ApplicationServer as = callInServerSession(mgr -> _lambda$32(mgr));
            as.setServerName(hostName.toUpperCase());
            as.setServerPort(serverPort);
            as.setServerKey(registeredDBObject.getServerKey());
            registeredDBObject = as;
        } catch(ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
    }

    /**
     * Try to become the master application server for the given cluster.
     * @param clusterId cluster to which process belongs.
     * @return true if this application server became a master for passed cluster.
     */
    public boolean tryToBecomeMaster(final long clusterId) {
        try {
            return callInServerSession(mgr -> _lambda$33(clusterId, mgr));
        } catch(ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return false;
        }
    }

    public ILoadBalancerSlave getLoadBalancer() {
        return loadBalancer;
    }

    public Timestamp getServerShutDownTime() {
        try {
            serverShutDownTime = callInServerSession(mgr -> _lambda$34(mgr));
        } catch(ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        
        return serverShutDownTime;
    }

     /*
      * Check if passed batch job is locked by some currently active session.
      * Throws exception if locking session is found (other than one represented by
      * excludeSession object.)
      * @param bj batch job being checked.
      * @param excludeSession session to be excluded from checking.
      */
    public void checkIfBatchJobIsLockedByAnotherSession(BatchJob bj, Session excludeSession) throws ServerArchipelException {
        Iterator<Session> it = allSessions.iterator();
        Session session;
        while(it.hasNext()) {
            session = it.next();
            if (session.getObjectID() != excludeSession.getObjectID() && session.getCurrentBatchJob() != null) {
                if (session.getCurrentBatchJob().getID() == bj.getID()) {
                    if (!session.getWorkstationCode().equals(bj.getUseAtWorkstation())) {
                        throw new ServerArchipelException(new StringBuilder(String.valueOf(res.getString("msgBatchJobLocked"))).append(" ").append(session.getObjectID()).append(" ").append(res.getString("msgErrUser")).append(session.getSysUserProfile().getName()).toString());
                    }
                }
            }
        }
    }

    /*
    * Check if passed batch job is locked by some currently active session.
    * @param bj batch job being checked.
    * @param excludeSession session to be excluded from checking.
    * @return true if locking session is found (other than one represented by
    * excludeSession object.)
    */
    public boolean isBatchJobLockedByAnotherSession(BatchJob bj, Session excludeSession) throws ServerArchipelException {
        Iterator<Session> it = allSessions.iterator();
        Session session;
        while(it.hasNext()) {
            session = it.next();
            if (session.getObjectID() != excludeSession.getObjectID() && session.getCurrentBatchJob() != null) {
                if (session.getCurrentBatchJob().getID() == bj.getID()) {
                    return true;
                }
            }
        }
        return false;
    }

    /*
    * Get the BatchJobs that are locked by sessions other than given excludeSession.
    * @param excludeSession session to be excluded from checking.
    * @return list of BatchJobs locked by other sessions, empty if there are none.
    */
    public ArrayList<BatchJob> getBatchJobLockedByAnotherSession(Session excludeSession) throws ServerArchipelException {
        Iterator<Session> it = allSessions.iterator();
        ArrayList<BatchJob> batches = new ArrayList<BatchJob>();
        Session session;
        while(it.hasNext()) {
            session = it.next();
            if (session.getObjectID() != excludeSession.getObjectID() && session.getCurrentBatchJob() != null) {
                batches.add(session.getCurrentBatchJob());
            }
        }
        return batches;
    }

    public boolean isDatabaseSettingsOverAllUniqueGarmentID() {
        return databaseSettingsOverAllUniqueGarmentID;
    }
    
    public boolean checkForInternalProcessingBU(String currentPlant) throws ServerArchipelException {
        boolean checkForInternalProcessing = false;
        if(isDatabaseSettingsOverAllUniqueGarmentID() && !getInstance().hasModule(currentPlant, "BATCHJOB") && getInstance().hasModule(currentPlant, "INTERNALCALC")) {
            checkForInternalProcessing = true;
        }
        return checkForInternalProcessing;
    }

    private void logDialogUse(final long currentSysUserID, final boolean register, final String formName, final long plantID, final long workstationID) {
        try {
            startNestedSession(serverSession);
            callInServerSession(mgr -> _lambda$35(currentSysUserID, register, formName, plantID, workstationID, mgr));
        } catch(ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly("An exception has occurred: " + ex);
        } finally {
            endNestedSession();
        }
    }

    public void setServerLogLevel(int serverLogLevelx) {
        this.serverLogLevel = serverLogLevelx;
    }

    public int getServerLogLevel() {
        return serverLogLevel;
    }

    /*  Check if add batch screen is locked (In use by another session) be another user.
     */
    public boolean isBatchAddLocked(Batch masterBatch, Session excludeSession) throws ServerArchipelException {
        Iterator<Session> it = allSessions.iterator();
        Session session;
        while (it.hasNext()) {
            session = it.next();

            if (session.getObjectID() != excludeSession.getObjectID()) {
                if (session.isLockedAddBatch()) {
                    // The master batch is not considered for locking.
                    if (session.getCurrentBusinessUnit().getID() == excludeSession.getCurrentBusinessUnit().getID()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    // This method sets the lock in the session on the batch.
    public void setBatchAddLocked(Session session, Batch masterBatch, boolean lock) throws ServerArchipelException {
        session.setLockedAddBatch(masterBatch, lock);
    }

    public void setAddedBatch(Session session, Batch b, Batch mb) throws ServerArchipelException {
        session.setAddedBatch(b, mb);
    }

    /**
     * Use this to check whether someone else added a sub batch to the batch
     * you just added to show this information to the user or not. */
    public Batch getAddedBatchByAnotherSession(Session excludeSession) throws ServerArchipelException {
        return getAddedBatchByAnotherSession(excludeSession, null);
    }

    public Batch getAddedBatchByAnotherSession(Session excludeSession, Batch forBulkMaster) throws ServerArchipelException {
        Iterator<Session> it = allSessions.iterator();
        Session session;
        while (it.hasNext()) {
            session = it.next();

            // we are checking if someone else who is not the current session
            // added a batch, together with the batch he added we also check
            // whether the caller requested info based on some master batch.
            if (session.getObjectID() != excludeSession.getObjectID()) {
                // this session added a batch
                if (session.getAddedBatch() != null) {
                    if (forBulkMaster != null) {
                        // this session added a batch and it is using
                        // subbulk mechanism
                        if (session.getAddedBatch().getBulkMasterBatch() != null) {
                            // this session added a batch and it is using
                            // subbulk mechanism based on the same master
                            // batch as the criteria for this search.
                            if (session.getAddedBatch().getBulkMasterBatch().getID() == forBulkMaster.getID()) {
                                return session.getAddedBatch();
                            }
                        }
                    } else {
                        // we don't ask for some master batch, so we found a session
                        // who added a batch and that is it, we are done on
                        // this one!
                        return session.getAddedBatch();
                    }
                }
            }
        }

        return null;
    }

    public void setRptSoilLocked(Session session, boolean lockRpt) throws ServerArchipelException {
        session.setLockedRptSoil(lockRpt);
    }

    public boolean isRptSoilLocked(Session excludeSession) throws ServerArchipelException {
        Iterator<Session> it = allSessions.iterator();
        Session session;
        while (it.hasNext()) {
            session = it.next();

            if (session.getObjectID() != excludeSession.getObjectID()) {
                if (session.isLockedRptSoil()) {
                    return true;
                }
            }
        }

        return false;
    }

    public ICallbackManager getCallbackManager() {
        return CallbackManager.getInstance();
    }
    
    public boolean hasInvoiceSubscriptions(String plantCode) throws ServerArchipelException {
        if(hasModule(plantCode, "BDE") || hasModule(plantCode, "CORRECTIONSINVOICESINADVANCE")) {
            return true;
        }
        
        return false;
    }

    public Session getSessionByWorkStation(String code){
        Iterator iterator = allSessions.iterator();
        Session session;
        while(iterator.hasNext()){
            session = (Session)iterator.next();
            if(session.getWorkstation() != null){
                if(session.getWorkstation().getCode().equals(code)){
                    return session;
                }
            }
        }   
        return null;
    }
    
    public boolean isUseWebServices() {
        if (databaseSettingsCode != null) {
            if (databaseSettingsCode.equals("BNL") || databaseSettingsCode.equals("BDE")) {
                return true;
            }
        }
        return false;
    }    
    
    public void registerImportProcessForBusinessUnit(Session userSession, long businessUnitID) throws ServerArchipelException {
        if (allSessions == null) {
            return;
        }

        Iterator<Session> it = allSessions.iterator();
        Session session;
        while (it.hasNext()) {
            session = it.next();
            if (session.getLockedImportBusinessUnitID() == businessUnitID) {
                throw new ImportShuttleProcessException("");
            }
        }
        
        userSession.setLockedImportBusinessUnitID(businessUnitID);        
    }

    public boolean isBUCodeFromLST(String buCode) {

        if (buCode.equals("2430") || buCode.equals("2440") || buCode.equals("3210")
                || buCode.equals("3610") || buCode.equals("3910") || buCode.equals("8600")
                || buCode.equals("8700") || buCode.equals("8900") || buCode.equals("8400")
                || buCode.equals("8300") || buCode.equals("7410")) {
            return true;
        }
        return false;
    }
    
    public HashMap<Long, ReportServerCluster> buildListOfReportServers() throws ServerArchipelException {
        return callInServerSession(mgr -> _lambda$36(mgr));
    }
    
    public long testOverhead() {
        long startTime = System.currentTimeMillis();
        long endTime = System.currentTimeMillis();
        return (endTime - startTime);
    }

    public boolean isSnmpAgentEnabled() {
        boolean bool = false;
        try {
            bool = ServerMgr.getInstance().isSnmpAgentEnabled();
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
            bool = false;
        }
        return bool;
    }

    public boolean isEnterpriseModeEnabled() {
        boolean bool = false;
        try {
            bool = ServerMgr.getInstance().isEnterpriseModuleEnabled();
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
            bool = false;
        }
        return bool;
    }

    public boolean isLDAPModule() {
        boolean bool = false;
        try {
            bool = ServerMgr.getInstance().isLdapModule();
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
            bool = false;
        }
        return bool;
    }
    
    public boolean isUserGroupDialogAccessModuleEnabled() {
        boolean bool = false;
        try {
            bool = ServerMgr.getInstance().isUserGroupDialogAccessModuleEnabled();
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
            bool = false;
        }
        return bool;
    }

    public String getEnvironmentName () {
        return databaseSettingsEnvironmentName;
    }

    public String getEnvironmentStage () {
        return databaseSettingsEnvironmentStage;
    }
    
}

package obvatia.bl.session;
import obvatia.bl.IABSServer;
import obvatia.bl.IServerMgr;
import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.VersionDto;
import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.DialogUseLogKey;
import obvatia.bl.applicationaccess.DialogUseLogValue;
import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.garment.Flag;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.uhf.IUhfMgr;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionHelper;
import obvatia.dal.applicationaccess.IPDAbsLog;
import obvatia.dal.applicationaccess.IPDSystemSetting;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.scan.IPDAutomaticFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.loadbalancer.IApplicationServer;
import obvatia.loadbalancer.ILoadBalancerSlave;
import obvatia.loadbalancer.IPlantProcess;
import obvatia.loadbalancer.LoadBalancerMaster;
import obvatia.loadbalancer.LoadBalancerSlave;
import obvatia.loadbalancer.UpdateFailoverProcesses;
import obvatia.proxy.IAppServerMgr;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.RemoteInvocation;
import obvatia.proxy.RemoteInvocationResult;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.spring.DependencyInjector;
import obvatia.util.ABSResourceBundle;
import obvatia.util.AbsThreadFactory;
import obvatia.util.SingletonException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.xml.ws.Holder;

import org.apache.log4j.Logger;

/**
 * Interface between the service and presentation logic level. <br>
 * Dispatches every remote request from the client to its target instance.
 */
public class AppServer extends ABSUnicastRemoteObject implements IAppServer, IAppServerCommon, IRemoteBridge,IAppServerMgr {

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
     * Timer task that invokes the cleanup routine for old Report Parameters.
     **/
    private class TaskCleanUpReportParam extends TimerTask {
        @Override
        public void run() {
            try {
                runInServerSession(mgr -> mgr.cleanUpReportParam());
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, null);
            }
        }
    }


    /**
     * Timer task that refreshes the database logging settings
     * within the server session.
     */
    @SuppressWarnings({"unused"})
    private class TaskUpdateDatabaseLoggingInfo extends TimerTask {
        @Override
        public void run() {
            try {
                startSession(serverSession);
                updateDBLoggingSettings();
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, null);
            }finally {
                endSession();
            }
        }
    }


    /**
     * Timer task that reads the server shutdown time;
     * once it is set, the load balancer is stopped.
     */
    @SuppressWarnings({"unused"})
    private class TaskUpdateServerShutDownTime extends TimerTask {
        @Override
        public void run() {
            try {

                serverShutDownTime = callInServerSession( mgr -> mgr.getServerShutDownTime(registeredDBObject.getID()));

                if(serverShutDownTime != null && loadBalancer != null) {
                    loadBalancer.stopService();
                    loadBalancer = null;
                }

            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }
    }

    private static final Logger log = Logger.getLogger(AppServer.class);
    /**
     * LogLevel des Servers.
     */
    @SuppressWarnings({"unused"})
    private int serverLogLevel;



    private static final String SPACE = " ";


    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
    /**
     * Application Singleton server instance
     */
    private static AppServer appServer = null;

    private static final long MAX_SESSION_NUMBER = 10000L;
    /**
     * JNDI related context (RMI server)
     */
    private transient Context context = null;
    /**
     * all open Sessions
     */
    private transient List<Session> allSessions = Collections.synchronizedList(new ArrayList<Session>());
    /**
     * all open mobile user Sessionen
     */
    private transient List<Session> allMobileUserSessions = Collections.synchronizedList(new ArrayList<Session>());
    /**
     * all open Transparent Gates Sessions
     */
    private transient List<Session> allTransparentSessions = Collections.synchronizedList(new ArrayList<Session>());
    /**
     * Active server session object. Session represents some kind of
     * generic session for server threads.
     */
    private static transient Session serverSession = null;
    /**
     * Host name of the server identifies the server.
     */
    private String hostName;
    /**
     * Listen port number.
     */
    private int serverPort;
    /**
     * Application Connection Time out in minutes.
     */
    private int appConnTimeoutMin;
    
    /**
     * Database Business information on the server instance.
     */ 
    private ApplicationServer registeredDBObject;
    
    /**
	Timer Task to update the server cache
    */
	private transient Timer timerServer = null;
	private transient TaskUpdateServerCache timerUpdateServerCache = null;
	private transient TaskUpdateServerShutDownTime timerUpdateServerShutDownTime = null;
	private transient TaskCleanUpReportParam timerCleanUpReportParam = null;
    private transient TaskUpdateDatabaseLoggingInfo timerUpdateDatabaseLoggingInfo = null;

	private transient HashMap<Long,ScheduledProcess> scheduledProcesses = null;

	private IABSServer serverManager;
    /**
     * DB Logging des Servers
     */
    private transient Transaction transactionForDBLogging;


	/**
	 * load balancer functionality
	 */
	private transient ILoadBalancerSlave loadBalancer;
	private long previousMasterApplicationServerId;
    private transient UpdateFailoverProcesses updateFailoverProcesses;
    private transient Thread updateFailoverProcessesThread;


	private Timestamp serverShutDownTime = null;

	/**
	 * Revisions code
	 */
	private VersionDto dbVersion = null;
	private VersionDto serverApiVersion = null;
	private VersionDto patchServerApiVersion = null;
	private VersionDto serverCommonVersion = null;
	private VersionDto patchServerCommonVersion = null;
	private VersionDto serverImplVersion = null;
	private VersionDto patchServerImplVersion = null;
	private VersionDto resourcesVersion = null;
	private ArrayList<VersionDto> snmpVersion;
	private ArrayList<VersionDto> faxApiVersion;
	private ArrayList<VersionDto> mailApiVersion;
	private ArrayList<VersionDto> toolsVersion;
	private VersionDto oracleVersion = null;

	/**
	 * Referenz-Kalenderwoche und -Jahr für Tour-Nr. bei remote Scans
	 */
    private int referenceYear = -1;
    private int referenceWeek = -1;
    
    
    private Hashtable<Long,String> sysUsersInfo = null;



	/**
	 * alle Systemeinstellungen
	 */
    private static Hashtable<Plant, Hashtable<String, SystemSettingMin>> systemSettingsHT = null;
    
    // automatische Rueckmeldung (Konfekt)
	private Hashtable<String, Hashtable<String, Long>> statusesHT = null;
	private Hashtable<Integer, Hashtable<Integer, Long>> staysHT = null;
	
	// automatische Flags
	private Flag[] automticFlags = null;
	
	// synchronizers
	transient private final Object flagSynchronizedSysUsersInfo = new Object();
	transient private final Object flagSynchronizedSystemSettingsHT = new Object();
	transient private final Object flagSynchronizedAutomticFlags = new Object();
	transient private final Object flagSynchronizedScheduledProcesses = new Object();

	/**
	 * Database Settings Properties
	 **/ 
	private String databaseSettingsCode = null;
	private String databaseSettingsServerLanCode = null;
	private String databaseSettingsMenuLanCode = null;
	private int databaseSettingsReferenceYear = 0;
	private int databaseSettingsReferenceWeek = 0;
	private String databaseSettingsABSHomePage = "www.company-home.example";
	private boolean databaseSettingsOverAllUniqueGarmentID = false;
	private String databaseSettingsLocale = null;
	private String databaseSettingsTimeZone = null;
	private String databaseSettingsEnvironmentName = null;
	private String databaseSettingsTablespaceName = null;
	private String databaseSettingsDataTblspaceName = null;
	private String databaseSettingsEnvironmentStage = null;
	
	/**
	 * Flag for Scan Logging
	 */
	
	private boolean scansLoggingEnabled = false;

    private Locale customerLocale = null;
    
    transient private IPDAutomaticFlag pdAutomaticFlag;
    transient private IPDLanguage pdLanguage;
    transient private IPDAbsLog pdAbsLog;
    transient private IPDSystemSetting pdSystemSetting;
    transient private HashMap<Long, Long> packingNoteLineProcessedBySession = new HashMap<>(); 

    /** Log Counter For InvalidLogin By User*/
    private HashMap<Long, Integer> invalidLoginCounter;
    private final ReentrantReadWriteLock invalidLoginCounterLock = new ReentrantReadWriteLock();
	
    /**
	 * Daylight Saving Time
	 */
	private Boolean isDaylightSavingTimePeriod = null;
	private int daylightSavingTimeHourOffset = 0;


    private static final ThreadLocal<LinkedList<Holder<Session>>> CURRENT_SESSION;
    private static final ThreadLocal<LinkedList<Holder<Transaction>>> TRANS_MGR;

    static {
        CURRENT_SESSION = new ThreadLocal<LinkedList<Holder<Session>>>() {
          
            protected LinkedList<Holder<Session>> initialValue() {
                return new LinkedList<Holder<Session>>();
            }
        };
        CURRENT_SESSION.set(new LinkedList<Holder<Session>>());
        
        
        TRANS_MGR = new ThreadLocal<LinkedList<Holder<Transaction>>>() {
          
            protected LinkedList<Holder<Transaction>> initialValue() {
                return new LinkedList<Holder<Transaction>>();
            }
        };
        TRANS_MGR.set(new LinkedList<Holder<Transaction>>());
       
    }
    
    public static Session getCurrentSession() {

        return CURRENT_SESSION.get().getFirst().value;
    }
    
    public static long getCurrentSysUserID() {
        return CURRENT_SESSION.get().getFirst().value.getSysUserProfile().getID();
    }

    public static void startSession(Session session) {
        if (CURRENT_SESSION.get().size() > 0)
            throw new IllegalStateException("Session already bound to current thread");
        CURRENT_SESSION.get().push(new Holder<>(session));
    }
    
    public static void endSession() {
        
        if (CURRENT_SESSION.get().size() != 1)
            throw new IllegalStateException("No unique session bound to current thread");
        CURRENT_SESSION.get().pop();
    }

    
    public static void startNestedSession(Session session) {
        
        CURRENT_SESSION.get().push(new Holder<>(session));
    }
    
    public static void endNestedSession() {
       
        CURRENT_SESSION.get().pop();
    }
    
    public static void startNestedTransaction() {
        
        TRANS_MGR.get().push(new Holder<>());
    }
    
    public static void startNestedTransaction(Transaction trans) {
        
        TRANS_MGR.get().push(new Holder<>(trans));
    }
    
    public static void endNestedTransaction() {
        
        TRANS_MGR.get().pop();
    }
    
    public static Transaction getCurrentTransaction() {

        return TRANS_MGR.get().getFirst().value;
    }

    public static long getTransactionsNumber() {

        return TRANS_MGR.get().size();
    }
       

    private transient Map<DialogUseLogKey, LinkedList<DialogUseLogValue>> dialogUse = Collections
            .synchronizedMap(new HashMap<DialogUseLogKey, LinkedList<DialogUseLogValue>>());

    /**
     * Create an instance of AppServer.
     *
     * @param hostName              -
     * @param serverport            -
     * @param appConnTimeoutMin     -
     * @param serverManager         -
     * @param dataSourceCreated     -
     * @throws RemoteException      -
     * @throws SingletonException   -
     * @throws ServerArchipelException -
     */
    public AppServer(String hostName, int serverport, int appConnTimeoutMin, IABSServer serverManager,boolean dataSourceCreated)
            throws RemoteException, SingletonException, ServerArchipelException {
        super();
        try {
            appServer = this;
            this.hostName = hostName;
            this.serverPort = serverport;
            this.appConnTimeoutMin = appConnTimeoutMin;
            this.serverManager = serverManager;

            if (!dataSourceCreated) {
            	return;
			}

            // spring bean dependency injection
            DependencyInjector.injectDependencies(this);

            synchronized(AppServer.class) {
                serverSession = createServerSession();
            }
            allSessions.add(serverSession); // lock server Session



            
            // Datenbankeinstellungen auslesen (z.B. Hauptsprache,...)
            try {
                loadDatabaseSettings();
                updateDBLoggingSettings();
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }

            // start DB logging
            try {
            	if (ServerMgr.databaseLogging) {
                    transactionForDBLogging = Main.getBean(TransactionHelper.class).getTransMgrInstance().getTransactionForDBLogging(serverSession.getSysUserProfile().getID(), getClass().getSimpleName(), "init");
                }
			} catch (Exception ex) {
            	ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}

        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, "", SPACE, false, true);
        }
    }

    public Session createDummySession(Plant plant) {
        try {
            Session dummy = new Session(-1L,
                    serverSession.getSysUserProfile(),
                    false,
                    serverSession.getWorkstation(),
                    serverSession.getIPAddress(),
                    serverSession.getPortClient());
            dummy.setBusinessUnit(new BusinessUnit());
            dummy.setCurrentLanguage(serverSession.getCurrentLanguage());
            dummy.getCurrentBusinessUnit().setPlant(plant);
            return dummy;
        } catch (SessionLockedException e) {
            throw new RuntimeException(e);
        }
    }

    public Session createNewDummySessionFromSession(Session session) throws SessionLockedException {
        Session dummy = new Session(-1L,
                session.getSysUserProfile(),
                false,
                session.getWorkstation(),
                session.getIPAddress(),
                session.getPortClient());
        dummy.setBusinessUnit(session.getCurrentBusinessUnit());
        dummy.setCurrentLanguage(session.getCurrentLanguage());
        return dummy;
    }

    public static Session createTestSession() {
        return new Session();
    }

    /**
     * Die aktuelle Servername | HostName
     *
     * @return Servername
     */
    public String getHostName() {
        return hostName.toUpperCase();
    }

    /**
     * Gets the actual port number
     *
     * @return portnumber
     */
    public int getPortNumber() {
        return serverPort;
    }

    public String getApplicationServerName() {
        return hostName;
    }

    public int getApplicationServerPort() {
        return serverPort;
    }

    public ApplicationServer getRegisteredDBObject() {
        return registeredDBObject;
    }

    /**
     * Gets the singleton instance of AppServer
     *
     * @return AppServer
     */
    public static AppServer getInstance() {
        if (appServer == null) {
            throw new NullPointerException("AppServer not created");
        }
        return appServer;
    }

    
    @Override
    public RemoteInvocationResult invoke(RemoteInvocation remoteInvocation) throws Exception {

        Session session = null;
        if (remoteInvocation.getSessionUUID()!=null)
            session = getSessionByUUID(remoteInvocation.getSessionUUID());
        else 
            session = serverSession;

        if (log.isDebugEnabled()) {
            log.debug(String.format(Thread.currentThread().getName() + " - invoking %s.%s [client sessionId: %s, matched sessionId: %s] with arguments: %s",
                    remoteInvocation.getLocalMethod().getDeclaringClass().getSimpleName(),
                    remoteInvocation.getLocalMethod().getName(),
                    remoteInvocation.getSessionUUID(),
                    (session == null) ? -123L : session.getObjectID(),
                    getArguementsAsString(remoteInvocation.getArguments())));
        }
        
        Object target;
        if (remoteInvocation.getSessionUUID()!=null)
            target = getTarget(remoteInvocation.getTargetInterface(), session);
        else 
            target = getTarget(remoteInvocation.getTargetInterface());

        CURRENT_SESSION.set( new LinkedList<Holder<Session>>());
        CURRENT_SESSION.get().push(new Holder<>(session));
        try {
            return tryInvokeTargetMethod(target, remoteInvocation.getLocalMethod(), remoteInvocation.getArguments());
        } finally{
            CURRENT_SESSION.remove();
        }
    }
    
    
    public static String getArguementsAsString(List<Object> args) {
        if (args == null)
            return "!NULL!";
        if (args.size() == 0)
            return "!EMPTY LIST!";
        
        StringBuilder sb = new StringBuilder();
        sb.append(args);
        return sb.toString();
    }

    public static RemoteInvocationResult tryInvokeTargetMethod(Object beanInstance, Method localMethod, List<Object> arguments) throws Exception {
        try {
            
            
             Object returnValue = localMethod.invoke(beanInstance, arguments.toArray());
             return new RemoteInvocationResult(returnValue);
            
        }
        
        catch (java.lang.reflect.InvocationTargetException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                if(log.isDebugEnabled())
                    log.debug("Call ended with exception: " + cause);
                return new RemoteInvocationResult(cause);
            }
            throw new RuntimeException("Could not invoke target backend method: " + localMethod, e);
            
        } catch (java.lang.IllegalArgumentException e) {
            throw new RuntimeException("Could not invoke target backend method: " + localMethod, e);
        } catch (java.lang.IllegalAccessException e) {
            throw new RuntimeException("Could not invoke target backend method: " + localMethod, e);
        } 
        
    }

    @SuppressWarnings("unchecked")
    public <T> T getTarget(Class<T> targetClass) {
        if (IAppServerMgr.class.equals(targetClass)) {
            return (T)this;
        } else if (IAppServer.class.equals(targetClass)) {
            return (T)this;
        } else if (IServerMgr.class.equals(targetClass)) {
            return (T)ServerMgr.getInstance();
        } else if (IUhfMgr.class.equals(targetClass)) {
            return Main.getBean(targetClass);
        } else {
            throw new UserDisconnectedException("Could not locate target instance! " + targetClass );
        }
    }

    public <T> T getTarget(Class<T> targetClass, Session session) {
        try {
            if(log.isDebugEnabled()){
                log.debug("Get target4session; " + targetClass);
            }
            session.checkLogin();
            return Main.getBean(targetClass);
        } catch (org.springframework.beans.factory.NoSuchBeanDefinitionException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Start or stop this object as server.<br>
     * Register/UnRegister object in RMI registry.
     *
     * @param context RMI Context
     * @throws NamingException -
     * @throws RemoteException -
     */
	public void setContext(Context context) throws NamingException, RemoteException {
   		if (context != null) {
   			this.context = context;
    		context.rebind("RemoteBridge", this);
   		} else if (this.context != null) {
    		this.context.unbind("RemoteBridge");
    		this.context = null;
   		}
	}

    private Session getSessionByUUID(String uuid) throws UserDisconnectedException {
        if (uuid == null)
            return null;

        for (Session session: allSessions)
            if(uuid.equals(session.getSessionUUID()))
                return session;

        for (Session session: allMobileUserSessions)
            if(uuid.equals(session.getSessionUUID()))
                return session;

        for (Session session: allTransparentSessions)
            if(uuid.equals(session.getSessionUUID()))
                return session;

        throw new UserDisconnectedException("No Session found for UUID: " + uuid);
    }



    //load balancer

    private void stopLoadBalancer() {
        if(isNewSchedulingMechanism()){
            if(loadBalancer != null) {
                loadBalancer.killAllRunningProcesses();
                loadBalancer.stopService();
                loadBalancer = null;
            }
            if(updateFailoverProcesses != null) {
                updateFailoverProcesses.setLoadBalancer(null);
            }
            previousMasterApplicationServerId = -1;
        }
    }

    private void refreshLoadBalancerService(){
        if(isNewSchedulingMechanism()){
            long clusterId = getAppServerClusterID();
            if(clusterId > 0){
                if (loadBalancer != null){
                    if(loadBalancer.getAppServerClusterId() != clusterId){
                        // Cluster has changed
                        stopLoadBalancer();
                        reStartLoadBalancerService(true);
                    }
                }
                else {
                    // load balancer is down
                    reStartLoadBalancerService(true);
                }
            }
            else {
                // kill the load balancer
                stopLoadBalancer();
            }
        }
    }

    public void reStartLoadBalancerService(boolean asSlave){
        if(isNewSchedulingMechanism()){
            getServerShutDownTime();
            if(serverShutDownTime != null) {
                return;
            }
            refreshAppicationServerInfo();
            long clusterId = getAppServerClusterID();
            if (loadBalancer != null) {
                loadBalancer.stopService();
                loadBalancer = null;
            } else if (clusterId > 0) {
                startUpdateFailoverProcesses();
            }

            if (clusterId > 0) {
                if (!asSlave && tryToBecomeMaster(clusterId)) {
                    loadBalancer = (ILoadBalancerSlave) Main.getBean(LoadBalancerMaster.class);
                    loadBalancer.initialize(clusterId);
                    if(log.isDebugEnabled()) {
                        log.debug("\n\t Application server ID " + loadBalancer.getActualApplicationServerId() + "  restart as master");
                    }
                    loadBalancer.startService();
                    previousMasterApplicationServerId = -1;
                } else {
                    loadBalancer = (ILoadBalancerSlave) Main.getBean(LoadBalancerSlave.class);
                    loadBalancer.initialize(clusterId);
                    if(log.isDebugEnabled()) {
                        log.debug("\n\t Application server ID " + loadBalancer.getActualApplicationServerId() + "  restart as slave");
                    }
                    loadBalancer.startService();
                    final IApplicationServer applicationServer = loadBalancer.getMasterInMyCluster();
                    previousMasterApplicationServerId = (applicationServer == null) ? -1 : applicationServer.getID();
                }
            } else {
                stopLoadBalancer();
            }

            if (updateFailoverProcesses != null) {
                updateFailoverProcesses.setLoadBalancer(loadBalancer);
            }
        }
    }

    private void startUpdateFailoverProcesses(){
        updateFailoverProcesses = Main.getBean(UpdateFailoverProcesses.class);
        updateFailoverProcessesThread = AbsThreadFactory.getInstance().newThread(updateFailoverProcesses, "LoadBalancer-UpdateFailoverProcesses");
        updateFailoverProcessesThread.start();
    }

    private void stopUpdateFailoverProcesses(){
        if(updateFailoverProcesses != null){
            updateFailoverProcesses.stopUpdate();
            try {
                updateFailoverProcessesThread.join();
            } catch (InterruptedException e) {
                return;
            } finally {
                updateFailoverProcessesThread = null;
            }
        }
    }

    public void addProcessForUpdateFailover(IPlantProcess pp){
        updateFailoverProcesses.addService(pp);
    }

    public void removeProcessForUpdateFailover(IPlantProcess pp){
        updateFailoverProcesses.removeService(pp);
    }


}

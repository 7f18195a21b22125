/*
 * Serves as the server-side entry point for remote clients. invoke finds the caller's session by
 * UUID, binds it to the thread, picks the target bean and calls the requested method by
 * reflection, returning either the method's value or the checked exception it threw. Each thread
 * keeps ThreadLocal stacks of bound sessions and transactions; most internal work pushes the
 * shared server session around an ApplicationAccessMgr call through runInServerSession or
 * callInServerSession and pops it in finally. The instance caches system settings, user names,
 * statuses, stays and automatic flags, built in startUp and refreshed by a five-minute timer task,
 * and it also tracks client, mobile and transparent sessions, version checks, scheduled plant
 * processes and the cluster load balancer. The expected order is construction, setContext to bind
 * into the naming context, startUp, and finally shutDown, which disconnects sessions, stops timers
 * and the balancer and clears the singleton.
 */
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
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.SystemSetting;
import obvatia.bl.customer.Language;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.exceptions.ChangePasswordException;
import obvatia.loadbalancer.IMasterAppServer;
import obvatia.util.ABSUtil;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.InvalidVersionException;
import obvatia.exceptions.ServerShutDownException;
import obvatia.exceptions.SysAdminException;
import obvatia.exceptions.SysUserAlreadyLoggedInException;
import obvatia.exceptions.SysUserLockedOutException;
import obvatia.exceptions.WebServicesException;
import obvatia.api.ManifestApiDummy;
import obvatia.bl.Version;
import obvatia.bl.VersionEnum;
import obvatia.common.ManifestCommonDummy;
import obvatia.exceptions.JarNotFoundException;
import obvatia.util.ABSVersions;
import obvatia.bl.HelperMgr;
import obvatia.bl.applicationaccess.AppServerClusterContent;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.exceptions.NoDataFoundException;
import obvatia.license.LicInfo;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.bl.garment.SoundConfiguration;
import obvatia.bl.pwb.Batch;
import obvatia.bl.scan.BatchJob;
import obvatia.callback.CallbackManager;
import obvatia.callback.ICallbackManager;
import obvatia.dal.applicationaccess.DatabaseLogging;
import obvatia.exceptions.ImportShuttleProcessException;
import obvatia.loadbalancer.IHeartBeat;
import java.util.Arrays;
import obvatia.bl.PlantInfo;
import obvatia.bl.applicationaccess.SystemSettingDebugProcessing;
import obvatia.bl.applicationaccess.TransactionDebugParameters;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.bl.garment.DTOWearerForUI;
import obvatia.bl.garment.MUAWearerProfile;
import obvatia.bl.garment.Wearer;
import obvatia.bl.ldap.LDAPSettings;
import obvatia.diagnostics.ServerDiagnostics;
import obvatia.dto.DTOCode;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.InactiveSysUserException;
import obvatia.exceptions.InvalidWorkstationException;
import obvatia.util.ABSFolders;
import obvatia.util.InternalImage;
import obvatia.util.SelectionCriteria;
import com.healthmarketscience.rmiio.GZIPRemoteInputStream;
import com.healthmarketscience.rmiio.RemoteInputStream;
import com.healthmarketscience.rmiio.RemoteInputStreamServer;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Interface between the service and presentation logic level. <br>
 * Dispatches every remote request from the client to its target instance.
 */
public class AppServer extends ABSUnicastRemoteObject implements IAppServer, IAppServerCommon, IRemoteBridge,IAppServerMgr {

    /**
     * Pairs a scheduled plant-process task with the single-thread executor that runs it. Both can
     * then be looked up by plant process ID in scheduledProcesses, and the executor can be shut
     * down when that process is changed, deleted or all processes are stopped.
     */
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
            // Scheduled once a day by startTimers. A java.util.Timer thread dies on an uncaught
            // exception and takes every other task on the same timer with it, so failures are only
            // logged here.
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
            // The timer thread has no session bound between runs, so startSession's empty-stack
            // precondition holds. The finally pops it again so the next run starts clean.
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

                // Reads this server's shutdown time from the database under the server session and
                // also stores it in the field. From then on reStartLoadBalancerService returns
                // early, so a balancer stopped here is not restarted.
                serverShutDownTime = callInServerSession( mgr -> mgr.getServerShutDownTime(registeredDBObject.getID()));

                // Only a running balancer is stopped. Setting the field to null lets startTimers,
                // refreshServerProcess and the process methods see that no balancer is active.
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


    /**
     * Message bundle in the default locale. Methods that report to a specific caller, such as
     * getStatusID and getSSNextVal, load their own bundle for the caller's locale instead.
     */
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
	/**
	 * Tasks created in startTimers and kept so that stopTimers can cancel them individually before
	 * the shared timer itself is cancelled.
	 */
	private transient TaskUpdateServerCache timerUpdateServerCache = null;
	private transient TaskUpdateServerShutDownTime timerUpdateServerShutDownTime = null;
	private transient TaskCleanUpReportParam timerCleanUpReportParam = null;
    private transient TaskUpdateDatabaseLoggingInfo timerUpdateDatabaseLoggingInfo = null;

	/**
	 * Scheduled plant processes keyed by plant process ID. The map is null until processes are
	 * first scheduled and again after stopScheduledProcesses. Each access in this class happens
	 * inside a block synchronized on flagSynchronizedScheduledProcesses.
	 */
	private transient HashMap<Long,ScheduledProcess> scheduledProcesses = null;

	/**
	 * Manager that keeps the visible user list (addUser, updateUser, removeUser, disconnect) and
	 * answers module questions for plants.
	 */
	private IABSServer serverManager;
    /**
     * DB Logging des Servers
     */
    private transient Transaction transactionForDBLogging;


	/**
	 * load balancer functionality
	 */
	private transient ILoadBalancerSlave loadBalancer;
	/**
	 * Master server ID seen when this server last started as a slave. It is -1 when this server
	 * became master, when no master was found or after the balancer was stopped.
	 */
	private long previousMasterApplicationServerId;
    /**
     * Runner for failover updates, started on its own named thread the first time a balancer
     * starts inside a cluster. It receives each new balancer through setLoadBalancer and is
     * stopped and joined in shutDown.
     */
    private transient UpdateFailoverProcesses updateFailoverProcesses;
    private transient Thread updateFailoverProcessesThread;


	/**
	 * Shutdown time read from the database. Once it is non-null, reStartLoadBalancerService
	 * returns without starting a balancer.
	 */
	private Timestamp serverShutDownTime = null;

	/**
	 * Revisions code
	 */
	private VersionDto dbVersion = null;
	/**
	 * Base and patch versions of the server API, common and implementation jars and the resources.
	 * They are filled by retrieveVersions and compared in checkVersion; a patch entry stays null
	 * when no patch jar is loaded.
	 */
	private VersionDto serverApiVersion = null;
	private VersionDto patchServerApiVersion = null;
	private VersionDto serverCommonVersion = null;
	private VersionDto patchServerCommonVersion = null;
	private VersionDto serverImplVersion = null;
	private VersionDto patchServerImplVersion = null;
	private VersionDto resourcesVersion = null;
	/**
	 * Version lists where index 0 holds the base version and index 1, when present, the patch. The
	 * fax and mail lists are filled lazily on their first check or read.
	 */
	private ArrayList<VersionDto> snmpVersion;
	private ArrayList<VersionDto> faxApiVersion;
	private ArrayList<VersionDto> mailApiVersion;
	private ArrayList<VersionDto> toolsVersion;
	private VersionDto oracleVersion = null;

	/**
	 * Referenz-Kalenderwoche und -Jahr für Tour-Nr. bei remote Scans
	 */
    private int referenceYear = -1;
    /**
     * Reference year and week. Values of zero or below make getReferenceYear and getReferenceWeek
     * fall back to the values read from the database settings.
     */
    private int referenceWeek = -1;
    
    
    /**
     * System user ID to user name. buildSysUsersInfoList replaces the whole map and
     * updateSysUsersInfo edits single entries, both under flagSynchronizedSysUsersInfo.
     */
    private Hashtable<Long,String> sysUsersInfo = null;



	/**
	 * alle Systemeinstellungen
	 */
    private static Hashtable<Plant, Hashtable<String, SystemSettingMin>> systemSettingsHT = null;
    
    // automatische Rueckmeldung (Konfekt)
	private Hashtable<String, Hashtable<String, Long>> statusesHT = null;
	/**
	 * Stay cache: stay type, then stay number, mapped to the database ID. statusesHT above has the
	 * same two-level shape keyed by status type and status code.
	 */
	private Hashtable<Integer, Hashtable<Integer, Long>> staysHT = null;
	
	// automatische Flags
	private Flag[] automticFlags = null;
	
	// synchronizers
	transient private final Object flagSynchronizedSysUsersInfo = new Object();
	/**
	 * These monitors, with flagSynchronizedSysUsersInfo above, each guard the cache their name
	 * points to. The settings monitor is an instance field while systemSettingsHT is static, so it
	 * only orders access through this instance.
	 */
	transient private final Object flagSynchronizedSystemSettingsHT = new Object();
	transient private final Object flagSynchronizedAutomticFlags = new Object();
	transient private final Object flagSynchronizedScheduledProcesses = new Object();

	/**
	 * Database Settings Properties
	 **/ 
	private String databaseSettingsCode = null;
	/**
	 * Copied from the database settings by loadDatabaseSettings. If that load fails before the
	 * assignments, the literal defaults here stay in place.
	 */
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

    /**
     * Customer locale from the database settings. getCustomerLocale replaces a null value with the
     * JVM default locale and keeps that value.
     */
    private Locale customerLocale = null;
    
    /**
     * Data access objects filled by DependencyInjector in the constructor. They stay null when the
     * constructor returned early because no data source was created.
     */
    transient private IPDAutomaticFlag pdAutomaticFlag;
    transient private IPDLanguage pdLanguage;
    transient private IPDAbsLog pdAbsLog;
    transient private IPDSystemSetting pdSystemSetting;
    /**
     * Session object ID mapped to the packing note line that session is working on. It is only
     * read and written inside synchronized methods of this class.
     */
    transient private HashMap<Long, Long> packingNoteLineProcessedBySession = new HashMap<>(); 

    /** Log Counter For InvalidLogin By User*/
    private HashMap<Long, Integer> invalidLoginCounter;
    /**
     * Guards invalidLoginCounter, which maps a system user ID to its count of failed logins and is
     * created on the first increment.
     */
    private final ReentrantReadWriteLock invalidLoginCounterLock = new ReentrantReadWriteLock();
	
    /**
	 * Daylight Saving Time
	 */
	private Boolean isDaylightSavingTimePeriod = null;
	/**
	 * DST state as seen by the previous scheduled-process refresh, and the hour shift found by the
	 * current refresh: +1 when entering daylight time, -1 when leaving it, 0 otherwise.
	 */
	private int daylightSavingTimeHourOffset = 0;


    /**
     * Per-thread stacks. LinkedList.push adds at the head, so getFirst returns the session or
     * transaction bound most recently.
     */
    private static final ThreadLocal<LinkedList<Holder<Session>>> CURRENT_SESSION;
    private static final ThreadLocal<LinkedList<Holder<Transaction>>> TRANS_MGR;

    static {
        CURRENT_SESSION = new ThreadLocal<LinkedList<Holder<Session>>>() {
          
            protected LinkedList<Holder<Session>> initialValue() {
                return new LinkedList<Holder<Session>>();
            }
        };
        // initialValue already gives every thread an empty list. This set only affects the thread
        // that runs the class initialiser.
        CURRENT_SESSION.set(new LinkedList<Holder<Session>>());
        
        
        TRANS_MGR = new ThreadLocal<LinkedList<Holder<Transaction>>>() {
          
            protected LinkedList<Holder<Transaction>> initialValue() {
                return new LinkedList<Holder<Transaction>>();
            }
        };
        TRANS_MGR.set(new LinkedList<Holder<Transaction>>());
       
    }
    
    public static Session getCurrentSession() {

        // With nothing bound on this thread, getFirst throws NoSuchElementException instead of
        // returning null.
        return CURRENT_SESSION.get().getFirst().value;
    }
    
    public static long getCurrentSysUserID() {
        // User ID of the profile in the innermost bound session. It needs a bound session, just
        // like getCurrentSession.
        return CURRENT_SESSION.get().getFirst().value.getSysUserProfile().getID();
    }

    public static void startSession(Session session) {
        // Binds the outermost session of a thread. Refusing when anything is already bound keeps
        // exactly one top-level session per thread, which endSession then expects to find.
        if (CURRENT_SESSION.get().size() > 0)
            throw new IllegalStateException("Session already bound to current thread");
        CURRENT_SESSION.get().push(new Holder<>(session));
    }
    
    public static void endSession() {
        
        // Exactly one entry must remain, so every nested session must already be ended before the
        // outer one is released.
        if (CURRENT_SESSION.get().size() != 1)
            throw new IllegalStateException("No unique session bound to current thread");
        CURRENT_SESSION.get().pop();
    }

    
    public static void startNestedSession(Session session) {
        
        // Pushes without any check. Every call must be paired with endNestedSession in a finally,
        // so that the caller's own session is back on top afterwards, even when the nested work
        // throws.
        CURRENT_SESSION.get().push(new Holder<>(session));
    }
    
    public static void endNestedSession() {
       
        // LinkedList.pop throws NoSuchElementException when nothing is bound, so an unpaired call
        // fails loudly.
        CURRENT_SESSION.get().pop();
    }
    
    public static void startNestedTransaction() {
        
        // Pushes an empty holder, so getCurrentTransaction returns null while this entry is the
        // innermost one.
        TRANS_MGR.get().push(new Holder<>());
    }
    
    public static void startNestedTransaction(Transaction trans) {
        
        TRANS_MGR.get().push(new Holder<>(trans));
    }
    
    public static void endNestedTransaction() {
        
        // Removes the innermost transaction entry. Calls must pair with startNestedTransaction,
        // and with an empty stack pop throws.
        TRANS_MGR.get().pop();
    }
    
    public static Transaction getCurrentTransaction() {

        return TRANS_MGR.get().getFirst().value;
    }

    public static long getTransactionsNumber() {

        // Nesting depth of transaction entries on this thread, 0 when none are bound.
        return TRANS_MGR.get().size();
    }
       

    /**
     * Dialog use log. The map is wrapped as synchronized, and setDialogUse replaces the whole map
     * object.
     */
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
            // The singleton is published first, so getInstance works for any code reached during
            // bean injection and server session creation below.
            appServer = this;
            this.hostName = hostName;
            this.serverPort = serverport;
            this.appConnTimeoutMin = appConnTimeoutMin;
            this.serverManager = serverManager;

            // Without a data source only host, port, timeout and manager are kept. No beans are
            // injected, no server session is created and no settings are loaded.
            if (!dataSourceCreated) {
            	return;
			}

            // spring bean dependency injection
            DependencyInjector.injectDependencies(this);

            // serverSession is static, so it is assigned under the class lock that all instances
            // share.
            synchronized(AppServer.class) {
                serverSession = createServerSession();
            }
            // Listing the server session in allSessions lets UUID lookups and the lock scans see
            // it. shutDown, cleanUpSessions and showSessionsToUI skip it by comparing object IDs.
            allSessions.add(serverSession); // lock server Session



            
            // Datenbankeinstellungen auslesen (z.B. Hauptsprache,...)
            try {
                // Failures while reading settings are only logged, so construction goes on with
                // the field defaults in place.
                loadDatabaseSettings();
                updateDBLoggingSettings();
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }

            // start DB logging
            try {
            	// A dedicated transaction for database logging is taken only when the logging flag
            	// of ServerMgr is set; shutDown releases it.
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
            // Builds a throwaway session with object ID -1 from the server session's user,
            // workstation and address. Its business unit is new and carries only the given plant,
            // so server code can run plant-scoped work. SessionLockedException is turned into an
            // unchecked exception.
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
        // Same idea as createDummySession, but copied from the given session. The dummy shares
        // that session's business unit object rather than a new one.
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
        // Upper-cased host name. registerApplicationServer stores this form, and
        // refreshServerProcess compares process server names against it.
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
        // Unlike getHostName, this returns the host name exactly as passed to the constructor.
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
        // The singleton is null before construction and again after shutDown, so callers then get
        // NullPointerException.
        if (appServer == null) {
            throw new NullPointerException("AppServer not created");
        }
        return appServer;
    }

    
    @Override
    public RemoteInvocationResult invoke(RemoteInvocation remoteInvocation) throws Exception {

        // Calls carrying a session UUID run as that client session, and calls without one run as
        // the server session. getSessionByUUID throws UserDisconnectedException for an unknown
        // UUID rather than returning null.
        Session session = null;
        if (remoteInvocation.getSessionUUID()!=null)
            session = getSessionByUUID(remoteInvocation.getSessionUUID());
        else 
            session = serverSession;

        // When no session was resolved, -123 is logged in place of its object ID.
        if (log.isDebugEnabled()) {
            log.debug(String.format(Thread.currentThread().getName() + " - invoking %s.%s [client sessionId: %s, matched sessionId: %s] with arguments: %s",
                    remoteInvocation.getLocalMethod().getDeclaringClass().getSimpleName(),
                    remoteInvocation.getLocalMethod().getName(),
                    remoteInvocation.getSessionUUID(),
                    (session == null) ? -123L : session.getObjectID(),
                    getArguementsAsString(remoteInvocation.getArguments())));
        }
        
        Object target;
        // Session-bound calls check the login and take any bean of the requested type. Calls
        // without a session can only reach the fixed interfaces mapped in getTarget(Class).
        if (remoteInvocation.getSessionUUID()!=null)
            target = getTarget(remoteInvocation.getTargetInterface(), session);
        else 
            target = getTarget(remoteInvocation.getTargetInterface());

        // A fresh stack replaces whatever this thread held before, so only the resolved session is
        // visible to the target method. remove in finally leaves the thread with no bound session
        // afterwards.
        CURRENT_SESSION.set( new LinkedList<Holder<Session>>());
        CURRENT_SESSION.get().push(new Holder<>(session));
        try {
            return tryInvokeTargetMethod(target, remoteInvocation.getLocalMethod(), remoteInvocation.getArguments());
        } finally{
            CURRENT_SESSION.remove();
        }
    }
    
    
    public static String getArguementsAsString(List<Object> args) {
        // Formats arguments for the debug log, with markers for a null or empty list; otherwise
        // List.toString is used, for example "[5, abc]".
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
            
            
             // Arguments are passed to the reflective call in list order, so the list must match
             // the method's parameter order and count.
             Object returnValue = localMethod.invoke(beanInstance, arguments.toArray());
             return new RemoteInvocationResult(returnValue);
            
        }
        
        catch (java.lang.reflect.InvocationTargetException e) {
            // An exception thrown by the target becomes the result value, so it travels back to
            // the client as a result. An Error is wrapped and thrown here instead. For example, a
            // NoDataFoundException from the target is returned inside the RemoteInvocationResult.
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
        // Both app-server interfaces resolve to this object, IServerMgr to the ServerMgr singleton
        // and IUhfMgr to its bean. Any other interface raises UserDisconnectedException.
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
            // checkLogin runs before the bean lookup, so an invalid session fails before any
            // target is resolved. A missing bean definition is printed and rethrown.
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
   		// A non-null context binds this object as "RemoteBridge", and rebind replaces an existing
   		// binding. Passing null unbinds and clears the context, after which doCheck makes guarded
   		// methods throw AppServerStoppedException.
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

        // Searched in this order: client sessions, mobile sessions, transparent sessions. The
        // first UUID match wins, and no match at all raises UserDisconnectedException.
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
        // Acts only under the new scheduling mechanism. It kills running processes, stops the
        // balancer, detaches it from the failover updater and forgets the master ID. The failover
        // thread itself keeps running.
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
            // Called from updateServerCache. In a cluster (ID above 0) a missing balancer is
            // started as slave, and one bound to another cluster is restarted. Outside any cluster
            // the balancer is stopped.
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
            // Refreshes serverShutDownTime from the database; once a shutdown time is set, no
            // balancer is started.
            getServerShutDownTime();
            if(serverShutDownTime != null) {
                return;
            }
            // The registered record is refreshed first so that getAppServerClusterID reflects the
            // current cluster assignment.
            refreshAppicationServerInfo();
            long clusterId = getAppServerClusterID();
            // A running balancer is stopped before being replaced. The failover thread is only
            // started when no balancer existed and a cluster is set, so a plain restart does not
            // start a second thread.
            if (loadBalancer != null) {
                loadBalancer.stopService();
                loadBalancer = null;
            } else if (clusterId > 0) {
                startUpdateFailoverProcesses();
            }

            if (clusterId > 0) {
                // Becoming master needs asSlave to be false and tryToBecomeMaster to succeed in
                // the database. Otherwise this server starts as slave and remembers the current
                // master's ID, or -1 when there is none.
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

            // The failover updater always receives the balancer now in use, or null when no
            // cluster is set.
            if (updateFailoverProcesses != null) {
                updateFailoverProcesses.setLoadBalancer(loadBalancer);
            }
        }
    }

    private void startUpdateFailoverProcesses(){
        // The updater runs on its own named thread until stopUpdate is called.
        updateFailoverProcesses = Main.getBean(UpdateFailoverProcesses.class);
        updateFailoverProcessesThread = AbsThreadFactory.getInstance().newThread(updateFailoverProcesses, "LoadBalancer-UpdateFailoverProcesses");
        updateFailoverProcessesThread.start();
    }

    private void stopUpdateFailoverProcesses(){
        if(updateFailoverProcesses != null){
            // Asks the updater to stop and waits for its thread. An interrupt ends the wait early,
            // and the thread field is cleared in either case.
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
        // Needs the updater created by reStartLoadBalancerService; until a balancer has started in
        // a cluster the field is null.
        updateFailoverProcesses.addService(pp);
    }

    public void removeProcessForUpdateFailover(IPlantProcess pp){
        updateFailoverProcesses.removeService(pp);
    }

	public synchronized void startUp() throws ServerArchipelException {

		// Processes left marked as running from an earlier run are set to failed before anything
		// is scheduled again.
		setToFailedProcessesInProgress();
		buildAppServerLists();

		// start load balancer
		reStartLoadBalancerService(true);

		storeFixedInfoPredefinedReport();
		// startTimers only launches scheduled processes when the balancer is a master (under the
		// new mechanism), so the balancer has to be started before the timers.
		startTimers();
		setPlantsTimezoneHrsDiff();

	}// startUp

	public synchronized void shutDown() throws NamingException, RemoteException, ServerArchipelException {
		Session session = null;
		// Unbinding first makes doCheck reject new guarded calls while sessions are being torn
		// down. With a cumulative licence, zero users are stored.
		setContext(null);
		if (ServerMgr.isLicenseCummulative()) {
			storeUsers(0L, 0L);
		} // if
		// The loop ends only if each disconnect removes its session from allSessions. Example with
		// [server, A, B]: index 0 is the server, so shouldRemain becomes 1 and the index moves to
		// B; B is disconnected and the index resets; the server is met again, A is disconnected,
		// and the loop stops with one session left.
		int shouldRemain = 0, sessionNoFromList = 0;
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
		// Drops the server session too, which was the one entry the loop left in place.
		allSessions.clear();

		while (allMobileUserSessions.size() > 0) {
			// Each logout removes the session at index 0, so the loop keeps taking the head until
			// the list is empty.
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

		// Timers and scheduled processes stop before the balancer and the failover thread. Then
		// the caches are dropped and the logging transaction is released. The singleton is cleared
		// last, so getInstance throws from then on.
		stopTimers();
		stopLoadBalancer();
		stopUpdateFailoverProcesses();
		resetAppServerLists();
		try {
			if (transactionForDBLogging != null) {
				Main.getBean(TransactionHelper.class).getTransMgrInstance().releaseTransaction(transactionForDBLogging);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		appServer = null;
		ABSUtil.tryToRunGc();
	}// shutDown

	public void updateServerCache() throws ServerArchipelException {
		// Run by the cache timer. Statuses and stays are only loaded in startUp and are not
		// refreshed here. Debug settings are built after the regular settings because they replace
		// that map.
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
		// Only a registered server (ID above 0) updates its timestamp, and doCheck throws if the
		// server is not bound.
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
			// -1L is passed to the manager in place of a plant ID.
			return applicationAccessMgr.getFirstWorkstationCode(-1L);
		} finally {
			endNestedSession();
		}
	}// getFirstWorkstationCode

	public void startTimers() throws ServerArchipelException {
		// A daemon timer does not keep the JVM alive on its own.
		timerServer = new Timer(true); // daemon thread
		// With the new scheduling mechanism only the master app server starts the
		// scheduled processes.
		boolean startProcesses = true;
		if (isNewSchedulingMechanism()) {
			// Under the new mechanism only a master balancer launches scheduled processes; under
			// the old one every server does.
			startProcesses = loadBalancer != null && loadBalancer instanceof IMasterAppServer;
		}
		if (startProcesses) {
			startScheduledProcesses();
		}
		timerUpdateServerCache = new TaskUpdateServerCache();
		// 300000 ms is five minutes, used both as the first delay and as the period.
		timerServer.scheduleAtFixedRate(timerUpdateServerCache, 300000L, 300000L);

		timerUpdateServerShutDownTime = new TaskUpdateServerShutDownTime();
		timerServer.scheduleAtFixedRate(timerUpdateServerShutDownTime, 300000L, 300000L);
		// report param clean up runs daily at 01:00
		timerCleanUpReportParam = new TaskCleanUpReportParam();
		// Finds the next 01:00. Example: at 14:30, 01:00 today has passed, so the first run is
		// tomorrow at 01:00; at 00:30 it is today at 01:00.
		Calendar cal = Calendar.getInstance();
		Date now = cal.getTime();
		cal.clear(Calendar.HOUR_OF_DAY); // clear would not reset the hour of day!
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);
		cal.set(Calendar.HOUR_OF_DAY, 1);
		Date runDate = cal.getTime();

		if (runDate.before(now)) { // today's run time has passed, start tomorrow
			cal.add(Calendar.DATE, 1);
			runDate = cal.getTime();
		} // if
		// 86400000 ms is one day.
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
		// Existing executors are shut down first, so a restart does not leave a second executor
		// running the same process. The map is recreated only when the database returns processes.
		stopScheduledProcesses();
		synchronized (flagSynchronizedScheduledProcesses) {
			try {
				List<PlantProcess> processes = getAllServerProcesses();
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
		// The shutdown-time task is not cancelled on its own, but Timer.cancel below discards
		// every task scheduled on that timer.
		timerUpdateServerCache.cancel();
		timerCleanUpReportParam.cancel();
		timerUpdateDatabaseLoggingInfo.cancel();
		timerServer.cancel();
		stopScheduledProcesses();
	}// stopTimers

	public void stopScheduledProcesses() {
		synchronized (flagSynchronizedScheduledProcesses) {
			if (scheduledProcesses != null) {
				// On a master, running processes are killed before their executors are shut down.
				// Each shutdown waits up to 30 seconds for termination.
				if (loadBalancer != null && loadBalancer instanceof IMasterAppServer) {
					loadBalancer.killAllRunningProcesses();
				}
				scheduledProcesses.forEach((k, v) -> {
					ScheduledExecutorService oldExecutor = v != null ? v.getScheduledExecutorService() : null;
					if (oldExecutor != null) {
						ABSUtil.shutdownAndAwaitTerminationExecutorService(oldExecutor, 30 * 1000L); // 30 seconds
					}
				});
				scheduledProcesses.clear();
				scheduledProcesses = null;
			}
		}
	}// stopScheduledProcesses

	private void buildAppServerLists() throws ServerArchipelException {
		// Debug settings come last because buildDebugSystemSettingsList replaces the system
		// settings map built just before.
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
			// The returned list is not kept here; the call is made for what the manager does with
			// it.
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
		// Fetched outside the lock and swapped in under it, so readers see either the old map or
		// the complete new one.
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
			// A null profile removes the user's entry; otherwise the stored name is replaced by
			// the profile's current name.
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
		// The database read happens while the lock is held, so settings readers wait for the whole
		// reload.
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
		// Returns the shared cached map itself, so changes made by the caller affect every reader.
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
		// Callers must hold flagSynchronizedSystemSettingsHT. A missing cache, plant or setting is
		// written to the log and gives null, and any other failure is handled and also gives null.
		// Plant lookups rely on Plant's equals and hashCode.
		try {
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
		// Null when the setting is missing; otherwise the stored value object, whose type depends
		// on the setting.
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
			// Unlike getSystemSetting, a plant that is missing from the cache is an error here.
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
		// Mirrors a changed setting into the cache. The plant's inner map is created when missing,
		// and the entry is replaced by a new SystemSettingMin built from the setting.
		doCheck();
		synchronized (flagSynchronizedSystemSettingsHT) {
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
			// Two-level lookup. An unknown type leaves innerHT null, and an unknown code leaves id
			// null so that unboxing it fails. Both failures land in the catch, are reported in the
			// caller's locale and give -1.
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
			// On failure an empty map is stored, so getStayID then reaches its -1 path instead of
			// failing on a null map.
			staysHT = applicationAccessMgr.buildStaysList();
		} catch (ServerArchipelException e) {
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
			// Same lookup as getStatusID, keyed by stay type and then stay number; unknown entries
			// give -1 after reporting.
			Hashtable<Integer, Long> innerHT = staysHT.get(stayType);
			Long id = innerHT.get(stayNr);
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
			// The list is fetched under the server session before the flag lock is taken, so the
			// database is not queried while holding it.
			result = applicationAccessMgr.getAutomaticFlagsList();
		} finally {
			endNestedSession();
		}

		synchronized (flagSynchronizedAutomticFlags) {
			// 32 slots, all reset to null, so flags that are missing from the new list are
			// cleared.
			automticFlags = new Flag[32];
			for (int i = 0; i < 32; i++) {
				automticFlags[i] = null;
			}
			if (result == null || result.size() == 0) {
				return;
			}
			Iterator<AutomaticFlag> it = result.iterator();
			AutomaticFlag autoFlag;
			while (it.hasNext()) {
				autoFlag = it.next();
				// A flag with ID n goes to slot n-1, for example ID 5 to index 4. IDs above 32 are
				// skipped.
				if (autoFlag.getID() - 1 < 32) {
					automticFlags[(int) autoFlag.getID() - 1] = autoFlag.getFlag();
				} // if
			} // while
		} // synchronized

	}// buildAutoFlagsList

	public Plant getPlantInfoForLogin(long plantID) throws ServerArchipelException {
		return callInServerSession(mgr -> {
			return mgr.getPlantInfo(plantID);
		});
	}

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

	public Flag getAutoFlag(int autoFlagType, long plantID) throws ServerArchipelException {
		doCheck();
		String eventStr  = AutomaticFlag.getEvent(autoFlagType);
		Flag flag =  null;
		// A plant-specific flag is looked up first unless plantID is -1. Lookup failures are only
		// logged, and a missing plant flag falls back to the general slot.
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
		synchronized (flagSynchronizedAutomticFlags) {
			if (automticFlags == null) {
				return null;
			}
			// Types are 1 to 32, matching the slot filled by buildAutoFlagsList with the same
			// offset of one. A null cache returns null before this check.
			if (autoFlagType < 1 || autoFlagType > 32) {
				throw new IllegalArgumentException("Auto flag of type " + autoFlagType + " unknown !");
			}
			return automticFlags[autoFlagType-1];//general flag
		}
	}//getAutoFlag


	public void updateAutoFlag(int autoFlagType, Flag flag) {
		synchronized (flagSynchronizedAutomticFlags) {
			// Does nothing before the cache is built or after shutDown; otherwise replaces the
			// general flag in slot type-1.
			if (automticFlags == null) {
				return;
			}
			if (autoFlagType < 1 || autoFlagType > 32) {
				throw new IllegalArgumentException("Auto flag of type " + autoFlagType + " unknown !");
			}
			automticFlags[autoFlagType-1] = flag;
		}
	}//updateAutoFlag

	private void resetAppServerLists() {
		// The user info map becomes empty rather than null, so getSysUserName keeps answering
		// after shutdown. The other caches become null.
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

	public synchronized  UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress, int portClient,
			String clientVersion, boolean isConversion, boolean searchSettingsByComputerName) throws RemoteException,
										InvalidSysUserException, SysUserAlreadyLoggedInException, SysUserLockedOutException, ChangePasswordException,
										InvalidVersionException, ServerArchipelException, SysAdminException {
		// Each shorter login overload fills the remaining flags with false, and the plant with
		// -1L, then delegates to the next longer one.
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

	public synchronized  UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress, int portClient,
			String clientVersion, boolean isConversion, boolean searchSettingsByComputerName, boolean isAutoLogin, boolean checkChangePassword,
			boolean touchScreen, long loginPlantId, boolean isReconnect) throws RemoteException,
										InvalidSysUserException, SysUserAlreadyLoggedInException, SysUserLockedOutException, ChangePasswordException,
										InvalidVersionException, ServerArchipelException, SysAdminException, ServerShutDownException {
		// Synchronized on this, so logins through any overload run one at a time. The actual check
		// runs in ApplicationAccessMgr under the server session.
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


	public void clearInvalidLoginCounter(long sysUserID){
		Long key =  sysUserID;
		try{
			// Removes the user's counter, so the next failure starts again at 1.
			invalidLoginCounterLock.writeLock().lock();
			if (invalidLoginCounter != null)
				invalidLoginCounter.remove(key);
		}
		finally{
			invalidLoginCounterLock.writeLock().unlock();
		}
	}

	public synchronized void incrementInvalidLoginCounter(long sysUserID){
		Long key =  sysUserID;
		try{
			invalidLoginCounterLock.writeLock().lock();
			// Example: three failed logins in a row leave 3 for that user, until
			// clearInvalidLoginCounter removes the entry.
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
		// A user with no recorded failures reads as 0.
		if (actualCounter == null) actualCounter = 0;
		return actualCounter.intValue();
	}

	private void invalidLogin(Plant plantForSystemSetting, String userName) throws ServerArchipelException {
		SysUserProfile sysUserProfile = callInServerSession(mgr -> mgr.getSysUserProfile(userName));
		// Unknown user names are ignored, because there is no profile to record the failure
		// against.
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
		// Runs the mobile login in ApplicationAccessMgr under the server session, after doCheck.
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


	public synchronized  UserSession loginWebMobileUser(String mobileUser, String password, String stationNo) throws RemoteException, InvalidSysUserException,
																														SysUserAlreadyLoggedInException, SysUserLockedOutException, ChangePasswordException,
																														InvalidVersionException, ServerArchipelException, SysAdminException, WebServicesException,
																														Exception {
		doCheck();
		// Unlike the other logins, this one calls the manager directly without pushing the server
		// session.
		return Main.getBean(ApplicationAccessMgr.class).loginWebMobileUser(stationNo, mobileUser, password);
	}


	public synchronized  UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress, int portClient,
			String clientVersion, boolean isConversion)
		throws RemoteException, InvalidSysUserException, SysUserAlreadyLoggedInException, SysUserLockedOutException, InvalidVersionException,
					ServerArchipelException, SysAdminException {

		return login(userName, password, onlySysAdmin, stationNumber, ipAddress, portClient, clientVersion, isConversion, false);
	}

	public synchronized  void logout(long sessionID) {
		// Only the first session with the given object ID is logged out.
		Iterator<Session> it = allSessions.iterator();
		Session sessionNext;
		while (it.hasNext()) {
			sessionNext = it.next();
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
			// Compares with the session's own UUID, so each listed session needs a non-null UUID.
			if (sessionNext.getSessionUUID().equals(sessionUUID)){
				removeSessionAndLogout(sessionNext);
				break;
			}
		}// while
	}

	private void removeSessionAndLogout(Session sessionNext) {
		log.info("Session logout "+sessionNext.toString());
		// Removed from the list before logout runs, so counts taken during logout no longer
		// include it.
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

	public void logout(Session session, boolean writeInLog) {
		try {
			// Runs with the departing session bound on top. updateSystemUserOnLogOut then nests
			// the server session above it for its own call.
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

			// Marked as preparing for logout before user counts are stored, because
			// getConnectionsSingleCount and getConnectionsFullCount skip sessions with this flag.
			session.setPreparingForLogout(true);
			if (ServerMgr.isLicenseCummulative()) {
				storeUsers(getConnectionsSingleCount(), getConnectionsFullCount());
			}
			// Frees workstation blocks and the packing note line registration before the session's
			// own objects and cache are released.
			unblockOtherUsedObjects(session);
			session.releaseUsedObjects();
			session.emptyCache();
			session.setLogout(true);
			session = null;

			ABSUtil._runGC();
		} catch (Exception ex) {
			// Failures are only logged, and the finally still pops the session pushed at the
			// start.
			ExceptionHandlerServer.handleWithLogOnly(ex, "Logout session");
		} finally {
			endNestedSession();
		}
	}

	public void logoutMobileUser(String sessionUUID) {
		try{
			Iterator<Session> it = allMobileUserSessions.iterator();
			MobileUserSession mbSession;
			while (it.hasNext()) {
				mbSession = (MobileUserSession) it.next();
				// The list is changed during iteration, but the method returns right away, so the
				// iterator is never advanced afterwards.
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

	public void logoutTransparentUser(String sessionUUID) {
		try{
			Iterator<Session> it = allTransparentSessions.iterator();
			Session session;
			while (it.hasNext()) {
				session = it.next();
				// Unlike mobile sessions, transparent ones are never added to the server manager
				// list in addSessionAndUserForRestApi, so none is removed from it here.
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
				// Same as the UUID variant, but the session is matched by its object ID.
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

	public void unblockOtherUsedObjects(Session session) throws ServerArchipelException{
		// Workstation-level blocks are freed only when the session has a workstation. The per-user
		// packing note line registration is always removed.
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


	public void setStationName(long sessionID, String stationNumber) throws ServerArchipelException {
		doCheck();
		try {
			startNestedSession(serverSession);
			//1. find the workstation object
			Workstation ws = callInServerSession(mgr -> {
				return mgr.getWorkstationInfo(stationNumber);
			});

			// An unknown workstation leaves the session, the user record and the manager list
			// unchanged.
			if (ws == null) {
				return;
			}

			//2. find the session
			Iterator<Session> it = allSessions.iterator();
			Session session = null;
			while (it.hasNext()) {
				session = it.next();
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
	 * Re-adds every client session except the server session to the server manager's user list.
	 */
	public void showSessionsToUI() {
		Iterator<Session> it = allSessions.iterator();
		Session session;
		while (it.hasNext()) {
			session = it.next();
			if (session.getObjectID() != serverSession.getObjectID()) {
				SysUserProfile sup = session.getSysUserProfile();
				serverManager.addUser(sup.getName(), session.getObjectID(), session.getSessionUUID(), sup.getSingleTaskSysUser(),
									  session.getWorkstationCode());
			}
		}// while
	}


	public synchronized void cleanUpSessions() {
		// Example: a 30 minute timeout is 1,800,000 ms, so a session last used 31 minutes ago is
		// logged out.
		if (appConnTimeoutMin == 0) { // 0 value means that there is no cleanup
			return;
		}
		try {
			Iterator<Session> it = allSessions.iterator();
			while (it.hasNext()) {
				Session session = it.next();
				if (session.getObjectID() != serverSession.getObjectID()) {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(session.getLastUseTimeMillis()); 
					cal.add(Calendar.MINUTE, appConnTimeoutMin);
					long inactiveTimeMillis = System.currentTimeMillis() - session.getLastUseTimeMillis();
					long appConnTimeoutMinMilles = appConnTimeoutMin * 60 * 1000; // in millis
					if (inactiveTimeMillis > appConnTimeoutMinMilles) {
						String userName = session.getSysUserProfile().getName(); 
						log.info("Clean up sessions "+session.toString());
						logout(session, true);
						// logout(Session, boolean) does not touch allSessions, so the entry is
						// removed through the iterator here.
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
			// A copy is walked, because logoutTransparentUser removes the session from the list.
			for (Session session : new ArrayList<Session>(allTransparentSessions)) {
				long inactiveTimeMillis = System.currentTimeMillis() - session.getLastUseTimeMillis();
				long appConnTimeoutMinMilles = appConnTimeoutMin * 60 * 1000; // in millis
				if (inactiveTimeMillis > appConnTimeoutMinMilles) {
					String userName = session.getSysUserProfile().getName();
					log.info("Clean up sessions "+session.toString());
					logoutTransparentUser(session.getSessionUUID());
					ExceptionHandlerServer.addToLog("Disconnected by server: session " + session.getObjectID() + " user name " + userName);
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLog("Exception in cleanup sessions: " + ex.toString());
		}

	}//cleanUpSessions

    public long getActiveConnectionsCount() {
        // doCheck runs before the refresh. Refresh failures are only logged, and the counts are
        // taken afterwards in any case.
        doCheck();
        try {
            startNestedSession(serverSession);
            // refresh before counting the connections
            serverManager.refresh();
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        } finally {
            endNestedSession();
        }
        long activeConnections = getConnectionsSingleCount() + getConnectionsFullCount();

        return activeConnections;
    }

    public long getConnectionsSingleCount() {
        long nSingleConnections = 0;
        // Iterating a Collections.synchronizedList requires holding the list's own monitor, as
        // done here.
        synchronized (allSessions) {
            for (int i = 0; i < allSessions.size(); i++) {
                Session session = allSessions.get(i);
                if (session.isSingleTaskSysUser() && !session.isLogout() &&
                        !session.isPreparingForLogout()) {
                    nSingleConnections++;
                }
            }
            return nSingleConnections;
        }
    }

    public long getConnectionsFullCount() {
        // Starting at -1 leaves one matching session out, such as the server session, which is
        // held in allSessions with single-task set to false. Example: three matching sessions give
        // 2, and the clamp keeps an empty list at 0.
        long fullTaskConnection = -1;
        synchronized (allSessions) {
            for (int i = 0; i < allSessions.size(); i++) {
                Session session = allSessions.get(i);
                if (!session.isSingleTaskSysUser() && !session.isLogout() &&
                        !session.isPreparingForLogout()) {
                    fullTaskConnection++;
                }
            }
            if (fullTaskConnection < 0) {
                fullTaskConnection = 0;
            }
            return fullTaskConnection;
        }
    }

    public String getABSHomePage() {
        return databaseSettingsABSHomePage;
    }

    public java.util.Hashtable<Long,String> getAllSysUsersInfo()throws ServerArchipelException{
        doCheck();
        synchronized (flagSynchronizedSysUsersInfo){
           return this.sysUsersInfo;
        }
    }

    public String getSysUserName(long sysUserID){
       // Reads the map without flagSynchronizedSysUsersInfo; Hashtable's own locking covers the
       // single get.
       if (sysUsersInfo==null){
          return null;
       }
       return sysUsersInfo.get(sysUserID);
    }

    public SysUserProfile getServerSysUserInfo(){
      return this.getServerSession().getSysUserProfile();
    }



  public Session getServerSession(){
     return this.serverSession;
  }

  public long generateSessionID(){
    // Returns the smallest positive ID not used by any client, mobile or transparent session.
    // Example: IDs 1, 2 and 4 in use give 3. The server session's 10001 is among the checked IDs.
    java.util.List<Session> clientAndMobileSessions = new ArrayList(this.allSessions);
    clientAndMobileSessions.addAll(this.allMobileUserSessions);
    clientAndMobileSessions.addAll(this.allTransparentSessions);

    long candidateSessionID = 0;
    boolean found;
    do{
      candidateSessionID++;
      java.util.Iterator<Session> sessionIt = clientAndMobileSessions.iterator();
      found = false;
      while (!found && sessionIt.hasNext()) {
        Session session = sessionIt.next();
        if (session.getObjectID()==candidateSessionID){
          found = true;
          log.info("GenerateSessionID - Sesion found=true. " + session.toString());
        }
      }
    } while (found);
    return candidateSessionID;
  }

  public String getCandidateWorkstationIdentifier(){
    doCheck();
    ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
    try{
        startNestedSession(serverSession);
        return applicationAccessMgr.getCandidateWorkstationIdentifier();
    }finally{
        endNestedSession();
    }
  }

    public void setServerVersion(VersionDto serverVers) {
        this.serverImplVersion = serverVers;
    }

    public void retrieveDBVersions() throws ServerArchipelException {
        this.dbVersion = fillDatabaseVersion();
        this.oracleVersion = fillOracleVersion();
    }

    /**
     * A manual version argument replaces scanning the jars. Otherwise each jar list holds the base
     * at index 0 and an optional patch at index 1.
     */
    public void retrieveVersions() throws ServerArchipelException {
        // REGISTERING SERVER IMPL VERSION INFO
        if (Version.getInstance().getVersionManualArgument() == null) {
            ArrayList<VersionDto> verImpl = Version.getInstance().fillServerVersion(ExceptionHandlerServer.getErrorLog(), VersionEnum.SERVER_IMPL);
            // loads the manifest dummy classes of the api and common jars
            new ManifestApiDummy();
            new  ManifestCommonDummy();
            this.setServerVersion(verImpl.get(0));
            if (verImpl.size() > 1) {
                this.patchServerImplVersion = verImpl.get(1);
            }

            // REGISTERING SERVER API VERSION INFO
            ArrayList<VersionDto> verAPI = Version.getInstance().fillServerVersion(ExceptionHandlerServer.getErrorLog(), VersionEnum.SERVER_API);
            serverApiVersion = verAPI.get(0);
            if (verAPI.size() > 1) {
                patchServerApiVersion = verAPI.get(1);
            }

            // REGISTERING COMMON INFO
            ArrayList<VersionDto> verCommon = Version.getInstance().fillServerVersion(ExceptionHandlerServer.getErrorLog(), VersionEnum.SERVER_COMMON);
            serverCommonVersion = verCommon.get(0);
            if (verCommon.size() > 1) {
                patchServerCommonVersion = verCommon.get(1);
            }
        } else {
            this.setServerVersion(Version.getInstance().getVersionManualArgument());
        }
        // REGISTERING RESOURCE VERSION INFO
        resourcesVersion = Version.getInstance().fillResourcesVersion(ExceptionHandlerServer.getErrorLog());

        // REGISTERING SNMP VERSION INFO
        snmpVersion = Version.getInstance().fillVersion(ExceptionHandlerServer.getErrorLog(), 13);

        // REGISTERING TOOLS VERSION INFO
        toolsVersion = Version.getInstance().fillVersion(ExceptionHandlerServer.getErrorLog(), 16);
    }

    /**
     * Checks the JBCL jar version and the compatibility of the loaded component versions.
     */
    public void checkVersion(boolean noRevision) throws InvalidVersionException, JarNotFoundException {
        // forcing a class from JBCL to be loaded before checking the version
        try {
            // Loading a class forces the package and its version information to be available. A
            // failure is ignored here and shows up as a missing version below.
            Class.forName("com.borland.jbcl.layout.VerticalFlowLayout");
        } catch (Exception e) {
        }
        String jarJbclVersion = getJbclVersion();

        // A missing or different version stops startup with a message that shows the existing and
        // the required values.
        if (jarJbclVersion == null ||
                !jarJbclVersion.equals(ABSVersions.getJbclVersion())) {
            throw new InvalidVersionException(res.getString("msgInvalid_Jbcl_version_") +
                    "\n" + res.getString("msgExisting_") + " " +
                            (jarJbclVersion != null ? jarJbclVersion :
                    res.getString("msgJbcl_version_not")) +
                    "\n" + res.getString("msgRequired_") + " " +
                    ABSVersions.getJbclVersion());
        }
        // Comparing demanded database version to current server version
        if (!serverImplVersion.isVersionCompatibleTo(dbVersion)) {
            throw new InvalidVersionException(res.getString("msgDatabase_version") + " " +
                    dbVersion.toString() + "\n " +
                    res.getString("msgServer_version") + " " +
                    serverImplVersion.toString());
        }
        // Comparing demanded resource version to current server version
        if (!(resourcesVersion.isVersionCompatibleTo(serverImplVersion) &&
                (noRevision || resourcesVersion.getHash() == null ||
                        resourcesVersion.getHash().equals(serverImplVersion.getHash())))) {
            throw new InvalidVersionException(res.getString("msgInvalid_Resources_version_") +
                "\n" + res.getString("msgCheckVersion_3") + " " +
                    resourcesVersion.toString() +
                "\n" + res.getString("msgCheckVersion_1") + " " +
                    serverImplVersion.toString());
        }
        // Comparing demanded api version to current server version
        if (!serverImplVersion.isVersionCompatibleTo(serverApiVersion)) {
            throw new InvalidVersionException(res.getString("msgInvalid_Resources_version_") +
                "\n" + res.getString("msgCheckVersion_3") + " " +
                    serverImplVersion.toString() +
                "\n" + res.getString("msgCheckVersion_1") + " " +
                    serverApiVersion.toString());
        }

        //Comparing demanded common version to current server version
        if (!(serverImplVersion.isVersionCompatibleTo(serverCommonVersion))) {
            throw new InvalidVersionException(res.getString("msgInvalid_Resources_version_") +
                "\n" + res.getString("msgCheckVersion_3") + " " +
                    serverImplVersion.toString() +
                "\n" + res.getString("msgCheckVersion_1") + " " + serverCommonVersion.toString());
        }

        //Check patches
        if (patchServerApiVersion != null) {
            //Comparing demanded api patch version to current server version
            if (!(patchServerApiVersion.isVersionCompatibleTo(serverApiVersion))) {
                throw new InvalidVersionException(res.getString("msgInvalid_Patch_version_") +
                    "\n" + res.getString("msgCheckVersion_1") + " " +
                        serverImplVersion.toString() +
                    "\n" + res.getString("msgCheckVersion_2") + " " +
                        patchServerApiVersion.toString());
            }
            // checkBetweenPatchVersions throws when the other patch is absent, so once one patch
            // is present, all three must be.
            checkBetweenPatchVersions(noRevision, patchServerApiVersion, patchServerCommonVersion);
            checkBetweenPatchVersions(noRevision, patchServerApiVersion, patchServerImplVersion);
        }

        if (patchServerCommonVersion != null) {
            if (!(patchServerCommonVersion.isVersionCompatibleTo(serverCommonVersion))) {
                throw new InvalidVersionException(res.getString("msgInvalid_Patch_version_") +
                "\n" + res.getString("msgCheckVersion_1") + " " + serverImplVersion.toString() +
                "\n" + res.getString("msgCheckVersion_2") + " " +
                    patchServerCommonVersion.toString());
            }
            checkBetweenPatchVersions(noRevision, patchServerCommonVersion, patchServerApiVersion);
            checkBetweenPatchVersions(noRevision, patchServerCommonVersion, patchServerImplVersion);
        }
        if (patchServerImplVersion != null) {
            if (!(patchServerImplVersion.isVersionCompatibleTo(serverImplVersion))) {
                throw new InvalidVersionException(res.getString("msgInvalid_Patch_version_") +
                "\n" + res.getString("msgCheckVersion_1") + " " +
                        serverImplVersion.toString() +
                "\n" + res.getString("msgCheckVersion_2") + " " +
                        patchServerImplVersion.toString());
            }
            checkBetweenPatchVersions(noRevision, patchServerImplVersion, patchServerApiVersion);
            checkBetweenPatchVersions(noRevision, patchServerImplVersion, patchServerCommonVersion);
           }

        ArrayList<VersionDto> verArray;

        // Server base plus optional patch, compared below against the SNMP agent's base and patch.
        verArray = new ArrayList<VersionDto>(2);
        verArray.add(serverImplVersion);
        if (patchServerImplVersion != null) {
            verArray.add(patchServerImplVersion);
        }

        boolean displayPatchInfo = false;

        //Comparing demanded snmp version to current server version
        if (snmpVersion != null) {
            // The SNMP agent's own base and patch must agree first; then they must agree with the
            // server. Patch lines are shown only when both lists have two entries.
            if (!Version.compareBaseAndPatchVersions(snmpVersion)) {
                throw new InvalidVersionException(res.getString("msgInvalid_ABSSnmpAgent_version_") +
                "\n" + res.getString("msgCheckVersion_4") + " " +
                    snmpVersion.get(0).toString() +
                "\n" + res.getString("msgCheckVersion_13") + " " +
                    snmpVersion.get(1).toString());
            }

            if (!Version.compareVersions(verArray, snmpVersion, noRevision)) {
                displayPatchInfo = verArray.size() == 2 && snmpVersion.size() == 2;

                throw new InvalidVersionException(res.getString("msgInvalid_ABSSnmpAgent_version_") +
                "\n" + res.getString("msgCheckVersion_4") + " " +
                    snmpVersion.get(0).toString() +
                    (displayPatchInfo ?
                            "\n" + res.getString("msgCheckVersion_13") + " " + snmpVersion.get(1).toString() : "") +
                "\n" + res.getString("msgCheckVersion_1") + " " +
                    serverImplVersion.toString() +
                    (displayPatchInfo ?
                            "\n" + res.getString("msgCheckVersion_2") + " " + patchServerImplVersion.toString() : ""));
            }
        }
    }

    private void checkBetweenPatchVersions(boolean noRevision, VersionDto version1, VersionDto version2) throws InvalidVersionException {
        // A null second version means a patch set is incomplete. Otherwise the versions must be
        // compatible and the hashes equal, unless noRevision is set or the second version has no
        // hash.
        if (version2 != null) {
            if (!(version1.isVersionCompatibleTo(version2) &&
                    (noRevision || version2.getHash() == null ||
                            version2.getHash().equals(version1.getHash())))) {
                throw new InvalidVersionException(res.getString("msgInvalid_Patch_version_") +
                "\n" + res.getString("msgCheckVersion_1") + " " + version1.toString() +
                "\n" + res.getString("msgCheckVersion_2") + " " + version2.toString());
            }
        } else {
            throw new InvalidVersionException(res.getString("msgAllPatchesNeedsToBeAdded"));
        }
    }

    public void checkFaxApiVersion(boolean noRevision) throws InvalidVersionException, JarNotFoundException,
        ServerArchipelException {
        // Loaded on first use and kept for later calls.
        if (faxApiVersion == null) {
            faxApiVersion = Version.getInstance().fillVersion(ExceptionHandlerServer.getErrorLog(), 14);
        }

        ArrayList<VersionDto> verArray = new ArrayList<VersionDto>(2);
        verArray.add(serverImplVersion);
        if (patchServerImplVersion != null) {
            verArray.add(patchServerImplVersion);
        }

        boolean displayPatchInfo = false;

        //Comparing demanded fax api version to current server version
        if (!Version.compareBaseAndPatchVersions(faxApiVersion)) {
            throw new InvalidVersionException(res.getString("msgInvalid_ABSFaxAPI_version_") +
                "\n" + res.getString("msgCheckVersion_7") + " " +
                    faxApiVersion.get(0).toString() +
                "\n" + res.getString("msgCheckVersion_8") + " " +
                    faxApiVersion.get(1).toString());
        }

        if (!Version.compareVersions(verArray, faxApiVersion, noRevision)) {
            displayPatchInfo = verArray.size() == 2 && faxApiVersion.size() == 2;

            throw new InvalidVersionException(res.getString("msgInvalid_ABSFaxAPI_version_") +
                "\n" + res.getString("msgCheckVersion_7") + " " +
                    faxApiVersion.get(0).toString() +
                    (displayPatchInfo ?
                            "\n" + res.getString("msgCheckVersion_8") + " " + faxApiVersion.get(1).toString() : "") +
                "\n" + res.getString("msgCheckVersion_1") + " " +
                    serverImplVersion.toString() +
                    (displayPatchInfo ?
                            "\n" + res.getString("msgCheckVersion_2") + " " + patchServerImplVersion.toString() : ""));
        }
    }

    public String getFaxApiVersion() throws ServerArchipelException {
        if (faxApiVersion == null) {
            faxApiVersion = Version.getInstance().fillVersion(ExceptionHandlerServer.getErrorLog(), 14);
        }
        // Index 0 is the base version.
        return faxApiVersion.get(0).toString();
    }

    public void checkMailApiVersion(boolean noRevision) throws InvalidVersionException, JarNotFoundException,
        ServerArchipelException {
        // Same lazy loading and comparison scheme as the fax API check.
        if (mailApiVersion == null) {
            mailApiVersion = Version.getInstance().fillVersion(ExceptionHandlerServer.getErrorLog(), 15);
        }

        ArrayList<VersionDto> verArray = new ArrayList<VersionDto>(2);
        verArray.add(serverImplVersion);
        if (patchServerImplVersion != null) {
            verArray.add(patchServerImplVersion);
        }

        boolean displayPatchInfo = false;

        //Comparing demanded mail api version to current server version
        if (!Version.compareBaseAndPatchVersions(mailApiVersion)) {
            throw new InvalidVersionException(res.getString("msgInvalid_ABSMailAPI_version_") +
                "\n" + res.getString("msgCheckVersion_9") + " " +
                    mailApiVersion.get(0).toString() +
                "\n" + res.getString("msgCheckVersion_10") + " " +
                    mailApiVersion.get(1).toString());
        }

        if (!Version.compareVersions(verArray, mailApiVersion, noRevision)) {
            displayPatchInfo = verArray.size() == 2 && mailApiVersion.size() == 2;

            throw new InvalidVersionException(res.getString("msgInvalid_ABSMailAPI_version_") +
                "\n" + res.getString("msgCheckVersion_9") + " " +
                    mailApiVersion.get(0).toString() +
                    (displayPatchInfo ?
                            "\n" + res.getString("msgCheckVersion_10") + " " + mailApiVersion.get(1).toString() : "") +
                "\n" + res.getString("msgCheckVersion_1") + " " +
                    serverImplVersion.toString() +
                    (displayPatchInfo ?
                            "\n" + res.getString("msgCheckVersion_2") + " " + patchServerImplVersion.toString() : ""));
        }
    }

    public String getMailApiVersion() throws ServerArchipelException {
        if (mailApiVersion == null) {
            mailApiVersion = Version.getInstance().fillVersion(ExceptionHandlerServer.getErrorLog(), 15);
        }
        return mailApiVersion.get(0).toString();
    }

    public String getDatabaseVersion() {
        return dbVersion.toString();
    }

    /**
     * Returns the server version, the patch version when present and requested.
     */
    public String getServerVersion(boolean checkPatch, boolean addHash) {
        return getServerVersion(checkPatch, addHash, false);
    }

    public String getServerVersion(boolean checkPatch, boolean addHash, boolean shortHash) {
        // The patch version is reported when it exists and checkPatch is set; otherwise the base
        // implementation version is reported.
        if (patchServerImplVersion != null && checkPatch) {
            return patchServerImplVersion.toString(true, addHash, shortHash);
        } else {
            return serverImplVersion.toString(true, addHash, shortHash);
        }
    }

    public String getServerVersion() {
        // Default: patch version preferred, with hash included.
        return getServerVersion(true, true);
    }

    public String getResourcesVersion() {
        return resourcesVersion.toString();
    }

    public VersionDto getDatabaseVer() {
        return dbVersion;
    }

    public VersionDto getServerVer() {
        return serverImplVersion;
    }


    public VersionDto getPatchServerVer() {
        return patchServerImplVersion;
    }

    public VersionDto getResourcesVer() {
        return resourcesVersion;
    }

    public VersionDto getOracleVer() throws RemoteException {
        return (oracleVersion);
    }

    public String getOracleVersion() throws RemoteException {
        return (oracleVersion.toString());
    }

    private VersionDto fillDatabaseVersion() throws ServerArchipelException {
        ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
        try{
            startNestedSession(serverSession);
            return applicationAccessMgr.fillDatabaseVersion();
        }finally{
            endNestedSession();
        }
    }

    private VersionDto fillOracleVersion() throws ServerArchipelException {
        ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
        try{
            startNestedSession(serverSession);
            return applicationAccessMgr.fillOracleVersion();
        }finally{
            endNestedSession();
        }
    }

    private String getJbclVersion() throws JarNotFoundException {
        try {
            // Any failure while reading the package version is reported as a missing jar.
            return ABSUtil.getVersionPackage("com.borland.jbcl.layout", false);
        } catch (Exception ex) {
            throw new JarNotFoundException("Jbcl.jar");
        }
    }

	public synchronized long getSSNextVal(Plant plant, String settingName, Locale locale) throws ServerArchipelException {
		// Increments a numeric setting in the database and commits. Example: value "41" with
		// maximum 99 stores 42 and returns it; value "99" would reach 100 and raise the maximum
		// error. That error falls into the general catch, goes to the handler and -1 is returned
		// if the handler returns.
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
			// A missing setting is thrown again with a message in the caller's locale.
			ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", locale);
			throw new NoDataFoundException(settingName + " " + res.getString("msgNotFound"),
					settingName + " " + res.getString("msgNotFound"));
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, "SSNextVAL " + settingName);
			return -1;
		}
	}

	public boolean isSettingUsedAsDefault(long plantID, String settingName)
			throws ServerArchipelException {

		doCheck();
		// Builds a plant key from the ID only and looks it up under the settings lock.
		Plant plant = new Plant(plantID);
		SystemSettingMin ss = null;

		synchronized (flagSynchronizedSystemSettingsHT) {
			ss = getSystemSetting(plant, settingName);
		}
		if (ss != null)
			return ss.isUsedAsDefault();

		return false;
	}

	public boolean getBooleanSettingValue(Plant plant, String settingName) throws ServerArchipelException {
		Object obj = getSettingValue(plant, settingName);
		if (obj == null) {
			return false;
		}
		boolean b = false;
		try {
			// The cast unboxes a Boolean. Any other value type fails the cast, is reported and
			// gives false.
			b = (boolean) obj;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, settingName + " is not boolean");
		}
		return b;
	}

	public char getCharSettingValue(Plant plant, String settingName) throws ServerArchipelException {
		Object obj = getSettingValue(plant, settingName);
		if (obj == null) {
			// A missing setting gives a blank character; a value of another type is reported and
			// also gives a blank.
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
			// A missing setting gives -1, and so does a value of another type after it is
			// reported.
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
			// String.valueOf accepts any object, so every non-null value gives its string form.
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
			// A missing setting gives null, and so does a value that is not a Float after it is
			// reported.
			f = (Float) obj;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, settingName + " is not float");
		}
		return f;
	}

	public boolean isSettlementActive(Session session) throws ServerArchipelException {

		// Conversion sessions never count as settling, without any settings lookup.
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

		// Sessions without a business unit or plant count as not US and are never looked up.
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

	public boolean isSettingUsedAsDefault(Plant plant, String settingName) throws ServerArchipelException {
		synchronized (flagSynchronizedSystemSettingsHT) {
			try {
				// A missing setting makes ssMin null, and the call on it lands in the catch, which
				// reports it and gives false.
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
		// Taken from the server session's current language, set when that session was created.
		return serverSession.getCurrentLanguage().getCode();
	}
	
	public Language getServerLanguage() {
		return serverSession.getCurrentLanguage();
	}


	public int getReferenceYear() {
		doCheck();
		// A positive reference year overrides the one from the database settings.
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
		// A new record with ID 0, upper-cased host and port, registered under the server session.
		ApplicationServer as = new ApplicationServer(0L);
		as.setServerName(hostName.toUpperCase());
		as.setServerPort(serverPort);
		try {
			registeredDBObject = callInServerSession(mgr -> mgr.registerApplicationServer(as, hardwareKey));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e, res.getString("msgCannot_register_application_server"));
		}
	}
	
	public void registerApplicationServerNew(String hardwareKey) throws ServerArchipelException {
		
		try {
			startNestedSession(serverSession);
			// Reuses the existing record with this host and port, if any, so the registration
			// updates it instead of creating a new record.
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
		// -1 when not registered, when the record is not cluster content or when it has no
		// cluster.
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

	public void refreshServerProcess(PlantProcess plantprocess, char op) throws ServerArchipelException {
		// A slave under the new mechanism does not schedule anything itself; it asks the master to
		// refresh and returns.
		if (isNewSchedulingMechanism() && loadBalancer != null && !(loadBalancer instanceof IMasterAppServer)) {
			loadBalancer.informMasterForRefresh(true, false);
			return;
		}
		synchronized (flagSynchronizedScheduledProcesses) {
			if (scheduledProcesses == null) {
				scheduledProcesses = new HashMap<>();
			}
			// 'U' and 'D' shut down the old executor (waiting up to 30 seconds) and drop its
			// entry. 'I' and 'U' then schedule the process again.
			if ((op == 'U' || op == 'D') && scheduledProcesses != null && scheduledProcesses.size() > 0) {
				ScheduledProcess v = scheduledProcesses.get(plantprocess.getID());
				ScheduledExecutorService oldExecutor = v != null ? v.getScheduledExecutorService() : null;
				if (oldExecutor != null) {
					ABSUtil.shutdownAndAwaitTerminationExecutorService(oldExecutor, 30000L);
					scheduledProcesses.remove(Long.valueOf(plantprocess.getID()));
				}
			}
			if (op == 'I' || op == 'U') {
				// Old mechanism: schedule only active processes whose server name and port are
				// this server's. New mechanism: schedule active processes of this server's
				// cluster.
				if (!isNewSchedulingMechanism()) {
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

	private void createAndScheduleProcess(PlantProcess plantprocess) throws ServerArchipelException {
		TaskScheduledProcess process = new TaskScheduledProcess(plantprocess, this.loadBalancer, null, null);
		ScheduledExecutorService scheduledProcessExecutorService = Executors.newScheduledThreadPool(1);
		// Callers must create the map first; they also hold flagSynchronizedScheduledProcesses.
		if (scheduledProcesses == null) {
			throw new RuntimeException("Internal error. createTimerScheduledProcess(scheduledProcesses==null,...).");
		}
		ScheduledProcess v = scheduledProcesses.get(plantprocess.getID());
		ScheduledExecutorService oldExecutor = v != null ? v.getScheduledExecutorService() : null;
		// Any executor already running this process is shut down first, so one process never has
		// two executors.
		if (oldExecutor != null) {
			ABSUtil.shutdownAndAwaitTerminationExecutorService(oldExecutor, 30000L);
			scheduledProcesses.remove(Long.valueOf(plantprocess.getID()));
		}

		Timestamp firstRun = null;
		// A future scheduled time is used as the first run; a past one is replaced by the next run
		// time the manager computes.
		if (plantprocess.getScheduledDateTime().after(new Timestamp(System.currentTimeMillis()))) {
			firstRun = plantprocess.getScheduledDateTime();
			ExceptionHandlerServer.addToLogOnly("\t" + new Timestamp(System.currentTimeMillis()) + "\t" + "Process" + " "
					+ plantprocess.getProcess().getDescription() + " " + plantprocess.toString() + " " + " "
					+ "is scheduled on" + " " + firstRun + ".", 5);
		} else {
			Timestamp firstRunLambda = firstRun;
			firstRun = callInServerSession(mgr -> mgr.getFirstRunDateTime(plantprocess, firstRunLambda));
		}
		
		// Example: first run at 10:00 with now 09:58 gives an initial delay of 120000 ms. Later
		// runs follow the process frequency in milliseconds.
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
	
	public void updateServerScheduledProcessesList() {
		try {
			// Matches the cached schedules to the database list. Each row is marked once matched,
			// and unmatched rows are inserted at the end.
			List<PlantProcess> dbServerProcessesList = getAllServerProcesses();
			if (dbServerProcessesList == null) {
				stopScheduledProcesses();
				return;
			}
			boolean[] dbServerProcessesListProcessed = new boolean[dbServerProcessesList.size()];
			for (int i = 0; i < dbServerProcessesList.size(); i++) {
				dbServerProcessesListProcessed[i] = false;
			}
			
			try {
				// The first call only records the current DST state, so the offset stays 0.
				if (isDaylightSavingTimePeriod == null) {
					isDaylightSavingTimePeriod = TimeZone.getDefault().inDaylightTime(new Date());
				}
				daylightSavingTimeHourOffset = 0;
				boolean currDaylightSavingTime = TimeZone.getDefault().inDaylightTime(new Date());
				// Example: DST was off and is now on, so the offset becomes +1 and this refresh
				// may reschedule processes.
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
					// A clone is walked because refreshServerProcess removes and puts entries in
					// scheduledProcesses during the loop.
					HashMap<Long, ScheduledProcess> copyOfScheduledProcesses = (HashMap<Long, ScheduledProcess>)scheduledProcesses.clone();
					copyOfScheduledProcesses.forEach((k, v) -> {
						try {
							TaskScheduledProcess oldTimerScheduledProcess = v.getTaskScheduledProcess();
							PlantProcess oldPlantProcess = oldTimerScheduledProcess.getPlantProcess();

							boolean isDeletedProcess = true;
							PlantProcess newPlantProcess = null;
							boolean inProgress = (oldPlantProcess.getStatus() == 1);
							int j = 0;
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
							// A running process that still exists is left alone and its row is
							// marked as handled.
							if (inProgress && newPlantProcess != null) {
								dbServerProcessesListProcessed[j] = true;
								return;
							} else {
								if (hasToRescheduleForDaylightSavingTime(newPlantProcess)) {
									ExceptionHandlerServer.addToLogOnly("\tDST will try to reschedule the Process [ " + newPlantProcess.getID() + " / " +
											newPlantProcess.getProcess().getDescription() + " ] / [ " +
											newPlantProcess.toString() + " ].", 5);
								}
							}

							// A process no longer in the database is unscheduled.
							if (isDeletedProcess) {
								refreshServerProcess(oldPlantProcess, 'D');
							} else {
								dbServerProcessesListProcessed[j] = true;

								// Same frequency and scheduled time, plus the same start time when
								// both have one, means the schedule is unchanged. It is then
								// rescheduled only for a DST shift.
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

				PlantProcess newPlantProcess;
				if (scheduledProcesses == null) {
					scheduledProcesses = new HashMap<>();
				}
				// Rows no one matched are new for this server and are scheduled as inserts.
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

	private boolean hasToRescheduleForDaylightSavingTime(PlantProcess rescheduledPlantProcess) {
		// Only processes whose frequency value is 20 or more are rescheduled after a DST shift.
		if (daylightSavingTimeHourOffset != 0 && rescheduledPlantProcess != null
				&& rescheduledPlantProcess.getFrequency() >= 20) {
			return true;
		}
		return false;
	}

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
        // A session without a business unit has no plant and so no modules.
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
        // 0 means valid and 1 means expired, which is also logged. Any other result counts as not
        // present.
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
        // Needs a bound session with a business unit and a plant.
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
        // Any negative result from the manager is reported as -1.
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
        return callInServerSession(mgr -> mgr.getSoundConfiguration(id));
    }

    public void storeFixedInfoPredefinedReport() throws ServerArchipelException {
        runInServerSession(mgr -> mgr.storeFixedInfoPredefinedReport());
    }

    public long getResultSqlCount(final String sqlCountStatement) throws ServerArchipelException {
        doCheck();
        return callInServerSession(mgr -> mgr.getResultSqlCount(sqlCountStatement));
    }

    public ArrayList<String> getDatabaseSettingsLocaleAndTimezone() {
        ArrayList<String> result = new ArrayList<String>(2);
        result.add(databaseSettingsLocale);
        result.add(databaseSettingsTimeZone);
        return result;
    }

    public void fillTimezoneInPlantTable(final String timezone) throws ServerArchipelException {
        runInServerSession(mgr -> mgr.fillTimezoneInPlantTable(timezone));
    }

    public void loadDatabaseSettings() throws ServerArchipelException {
        try {
            // Copies every field from one settings object. A failure is handled and leaves the
            // previous values in place.
            DatabaseSettings databaseSettings = callInServerSession(mgr -> mgr.getDatabaseSettings());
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
        // Passes the values read from the database to the logging bean, or null when the read
        // failed.
        DatabaseSettingsLoggingInfo dsli = retrieveDatabaseLoggingSettings();
        DatabaseLogging dli = Main.getBean(DatabaseLogging.class);
        dli.setDatabaseSettingsLoggingInfo(dsli);
    }

    public DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings() {
        DatabaseSettingsLoggingInfo dli = null;
        try {
            dli = callInServerSession(mgr -> mgr.retrieveDatabaseLoggingSettings());
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading Database(Logging)Settings!");
        }
        return dli;
    }

    public void updateDatabaseLoggingSettings(final DatabaseSettingsLoggingInfo dsli) {
        try {
            runInServerSession(mgr -> mgr.updateDatabaseLoggingSettings(dsli));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error updating Database(Logging)Settings!");
        }

        // The logging bean receives the new values even when storing them in the database failed.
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
        // Example: code "AB" and menu language "en" give "ABen"; a null code becomes the text
        // "null".
        return new StringBuilder(String.valueOf(databaseSettingsCode)).append(databaseSettingsMenuLanCode).toString();
    }

    private Session createServerSession() throws ServerArchipelException {
        // The server session uses object ID 10001, user name "Server" and the loopback address.
        // Its profile ID is replaced below by the first system user's ID.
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
            // The session started here is not ended in this method, so it stays bound on this
            // thread.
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
        // The context is null until setContext binds the server and again after it unbinds, and
        // guarded methods are refused in both cases.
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
        // Without the new scheduling mechanism, or without a balancer, no heartbeat is returned.
        if (!isNewSchedulingMechanism()) { return null; }
        return (loadBalancer != null) ? loadBalancer.startProcess(startedTime, pp, startedFromClient) : null;
    }

    @Override
    public IHeartBeat killProcess(final long plantProcessId) {
        if (!isNewSchedulingMechanism()) { return null; }
        // After the kill, the process is reloaded and refreshed as an update, so its schedule
        // matches the database.
        IHeartBeat hb = (loadBalancer != null) ? loadBalancer.killProcess(plantProcessId) : null;
        try {
            startNestedSession(serverSession);
            PlantProcess plantProcess = callInServerSession(mgr -> mgr.loadPlantProcess(plantProcessId));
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
            // The refreshed record gets the upper-cased host, the port and the server key of the
            // previous record, so later refreshes can find it again.
            ApplicationServer as = callInServerSession(mgr -> mgr.refreshAppicationServerInfo(hostName, serverPort, registeredDBObject.getServerKey()));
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
            // A database failure is logged and counts as not becoming master.
            return callInServerSession(mgr -> mgr.tryToBecomeMaster(clusterId, registeredDBObject.getID()));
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
            // On failure the last known shutdown time is returned.
            serverShutDownTime = callInServerSession(mgr -> mgr.getServerShutDownTime(registeredDBObject.getID()));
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
        // Throws only when another session holds the same batch job and that session's workstation
        // differs from the job's use-at workstation.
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
        // Like checkIfBatchJobIsLockedByAnotherSession, but ignores the workstation and answers
        // with a boolean.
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
        // Collects the current batch job of every other session that holds one.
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
        // Internal processing applies only with globally unique garment IDs, no BATCHJOB module
        // and the INTERNALCALC module, for the given plant.
        if(isDatabaseSettingsOverAllUniqueGarmentID() && !getInstance().hasModule(currentPlant, "BATCHJOB") && getInstance().hasModule(currentPlant, "INTERNALCALC")) {
            checkForInternalProcessing = true;
        }
        return checkForInternalProcessing;
    }

    private void logDialogUse(final long currentSysUserID, final boolean register, final String formName, final long plantID, final long workstationID) {
        try {
            // The server session is nested twice here, once here and once inside
            // callInServerSession; failures are only logged.
            startNestedSession(serverSession);
            callInServerSession(mgr -> mgr.logDialogUse(currentSysUserID, register, formName, plantID, workstationID));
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

            // Another session's add-batch lock counts only in the same business unit as the
            // caller. masterBatch is not examined.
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

    /**
     * Returns the first batch added by another session. With forBulkMaster given, only a batch
     * whose bulk master has that ID qualifies.
     */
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
        // True when any other session holds the soil report lock.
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
        // Either module on the plant counts as having invoice subscriptions.
        if(hasModule(plantCode, "BDE") || hasModule(plantCode, "CORRECTIONSINVOICESINADVANCE")) {
            return true;
        }
        
        return false;
    }

    public Session getSessionByWorkStation(String code){
        // Returns the first client session whose workstation code matches, or null.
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
        // True only for the two listed database settings codes.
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

        // Any session holding the lock for this business unit blocks registration, including the
        // caller's own session.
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

        // Fixed list of business unit codes.
        if (buCode.equals("2430") || buCode.equals("2440") || buCode.equals("3210")
                || buCode.equals("3610") || buCode.equals("3910") || buCode.equals("8600")
                || buCode.equals("8700") || buCode.equals("8900") || buCode.equals("8400")
                || buCode.equals("8300") || buCode.equals("7410")) {
            return true;
        }
        return false;
    }
    
    public HashMap<Long, ReportServerCluster> buildListOfReportServers() throws ServerArchipelException {
        return callInServerSession(mgr -> mgr.buildListOfReportServers());
    }
    
    public long testOverhead() {
        // Time between two back-to-back clock reads, in milliseconds.
        long startTime = System.currentTimeMillis();
        long endTime = System.currentTimeMillis();
        return (endTime - startTime);
    }

    public boolean isSnmpAgentEnabled() {
        boolean bool = false;
        try {
            // Any failure is logged and counts as disabled; the module checks below follow the
            // same pattern.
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
		// Example: version 12.1 checked against (11, 2) gives true, and against (12, 2) gives
		// false. A version not loaded gives false.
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
		// Starts the selected ServerDiagnostics monitors with the given duration and debug
		// parameters.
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
	        // The exported stream is gzip-compressed and read remotely.
	        istream = new GZIPRemoteInputStream(new BufferedInputStream(new FileInputStream(fileName)));
	        result = istream.export();
	        // Clearing the reference after export keeps finally from closing a stream that the
	        // client still reads; only a failed export closes it.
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
		// False when the file does not exist or cannot be deleted.
		if (file.exists()) {
			return file.delete();
		} 
		return false;
	}

	public String getLogFolder() {
		return ABSFolders.getInstance().getLogFolder();
	}
	
	public DTOCode getBatchLockedInfo(Session excludeSession) throws ServerArchipelException {		
		// Reports the user and workstation of the first other session holding the add-batch lock,
		// or an empty code when none does.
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
		// One line per session; registering again replaces the earlier line.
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
		
		// Only client sessions are checked, each against its registered line, with the excluded
		// session skipped.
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
		// Uses the plant of the current thread's session; the other static getters below do the
		// same.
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
        
	    // Falls back to the JVM default locale and keeps it for later calls.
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
		
		// Checks user, password, workstation and publication in turn under the server session. A
		// wrong password is also counted as a failed login before the exception goes on.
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
				// A missing workstation is reported as an invalid workstation.
				throw new InvalidWorkstationException();
			}
			runInServerSession(mgr -> mgr.checkWorkstationPublished(ws));
				
		} catch (Exception ex) {
			valid = false;
			ExceptionHandlerServer.handle(ex, "Invalid login. Please check system user, password and workstation in configuration.");
			throw ex;
		}
		
		// Reached only when every check above succeeded. An inactive user still fails after the
		// password check.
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
		// A null session counts as logged out; otherwise the result is true only when no mobile
		// session has that UUID.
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
	    // Uses the first file named DebugSystemSettings*.csv found in the debug folder. The order
	    // of listFiles is not specified.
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
	                        // Every cached plant gets a new map holding only the imported debug
	                        // settings, the same set for each plant.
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
        // Pushes the server session around the call and pops it in finally, so the caller's own
        // session is on top again afterwards, even when the call throws.
        ApplicationAccessMgr applicationAccessMgr = Main.getBean(ApplicationAccessMgr.class);
        try {
            startNestedSession(serverSession);
            method.accept(applicationAccessMgr);
        } finally {
            endNestedSession();
        }
    }

    private <R> R callInServerSession(ArchipelFunction<ApplicationAccessMgr, R> method) throws ServerArchipelException {
        // Same as runInServerSession, but returns the manager's result.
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
		// Example with "/" as separator: "/a/b/c.txt" gives "c.txt". A path without a separator is
		// returned whole.
		return pathOnServer.substring(pathOnServer.lastIndexOf(File.separator) + 1);
	}
	
	public List<Session> getAllMobileUserSessions() {
		return allMobileUserSessions;
	}
	
	public Session addSessionAndUserForWebMobile(String userName, SysUserProfile sysUserProfile, Workstation ws) throws SessionLockedException { 		
		// The new mobile session takes the workstation's business unit and is listed both here and
		// in the server manager's user list.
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
        // Transparent sessions use the user's language and are listed only here, not in the server
        // manager.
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
			// logoutMobileUser removes a session found by UUID. The extra remove also drops one
			// that was not found that way.
			AppServer.getInstance().logoutMobileUser(session.getSessionUUID());
			AppServer.getInstance().getAllMobileUserSessions().remove(session);		
		}
	}
    public void removeTransparentSession(Session session) {
        allTransparentSessions.remove(session);
    }
    public Session getExistingTransparentSession(long sysUserProfileId, long workstationId, String ipAddress) {
        for(Session session : allTransparentSessions) {
            // Matches user ID, workstation ID and IP address, using compareStrings for the
            // address.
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
		// Uses the licence event of the current thread's session.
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

	// GetFirstWorkstationCode
	
	public String getFirstWorkstationCode(long plantID) throws ServerArchipelException
	{
		return callInServerSession(mgr -> mgr.getFirstWorkstationCode(plantID));
	}
	
	public Map<DialogUseLogKey, LinkedList<DialogUseLogValue>> getDialogUse()
	{
		return dialogUse;
	}

	public void setDialogUse(Map<DialogUseLogKey, LinkedList<DialogUseLogValue>> dialogUse)
	{
		this.dialogUse = dialogUse;
	}
	
	
	
	
	private class TaskUpdateServerCache extends TimerTask
	{
		/**
		 * At most one full refresh per five minutes, which matches the timer period set in
		 * startTimers.
		 */
		private static final long TIMEOUT = 5*60*1000L;
		
		/**
		 * Starting at 0 makes the first run's difference large, so the first run always refreshes.
		 */
		private long lastUseTimeMillis = 0;
		
		public void run()
		{
			try
			{
				// The timer thread has no session bound between runs, so startSession can bind the
				// server session here.
				startSession(serverSession);		// एक अपवाद आहे, ही सर्व्हर बाजू आहे
				ABSUtil.tryToRunGc();
				
				try
				{
					// A failed timestamp update is reported without skipping the cache refresh
					// below.
					updateServerTimestamp();
				}
				catch (Exception ex)
				{
					try
					{
						ExceptionHandlerServer.handle(ex, "", "Exception in Server Maintenance Task That Update Server Timestamp " + ex.toString(), false, true);
					}
					catch (Exception e) { }
				}

				long currentTimeMillis = System.currentTimeMillis();
				long deltaTime = currentTimeMillis - lastUseTimeMillis;
				
				// refresh UI, caches and license at most once per TIMEOUT
				if (deltaTime >= TIMEOUT)
				{
					try
					{
						ServerMgr.getInstance().updateUI();
						
						updateServerCache();
						
						ServerMgr.getInstance().checkLicense();

						// Adding the difference sets the field to the current time. It is only
						// moved after a successful refresh, so a failed refresh is tried again on
						// the next run.
						lastUseTimeMillis += deltaTime;
					}
					catch (Exception ex)
					{
						try
						{
							ExceptionHandlerServer.handle(ex, "", "Exception in Server Maintenance Task That Update Cached Lists thread " + ex.toString(), false, true);
						}
						catch (Exception e) { }
					}
				}
			}
			finally
			{
				// Pops the server session so the next run can bind it again.
				endSession();
			}
		}
	}
}

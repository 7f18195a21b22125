/*
 * Runs the application server inside this process and acts as the manager that the server windows
 * talk to. mainFunction sets up folders and logging, creates the single instance, reads the
 * settings, creates or joins the RMI registry with the manager's own bridge, and then calls
 * startServer. startServer prepares the database once, builds the Spring context once, then
 * creates, registers and starts an AppServer. Every state change, user event and process event is
 * sent to both the CallbackManager and the optional local window. All licence questions go through
 * getLatestLicInfo, which is the greatest entry of the licenses map; while that map is empty,
 * every module check answers -1 and every dialog list is empty.
 */
package obvatia.bl;

import obvatia.bl.applicationaccess.DTOLicenseInfoEvent;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.loadbalancer.LoadBalancerMgr;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.bl.session.TaskScheduledProcess;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObjectUpdate;
import obvatia.callback.ICallbackManager;
import obvatia.callback.server.ICallbackObjectServerElements;
import obvatia.dal.H2TransactionManager;
import obvatia.dal.OracleOCIImplicitCacheTransactionManager;
import obvatia.dal.OracleOCITransactionManager;
import obvatia.dal.OracleThinTransactionManager;
import obvatia.dal.OracleUCPTransactionManager;
import obvatia.dal.TransactionManagerType;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvalidLicenseException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.license.LicInfo;
import obvatia.proxy.IRemoteBridge;
import obvatia.proxy.IServerUI;
import obvatia.proxy.RemoteInvocation;
import obvatia.proxy.RemoteInvocationResult;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.spring.ServerSpringConfig;
import obvatia.util.ABSFolders;
import obvatia.util.PropertiesChecked;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The server manager: starts and stops the application server of this process (settings,
 * database, Spring context, RMI registry), keeps the licence state the server runs under, and
 * reports users, processes and log lines to the server windows.
 * <p>
 * Settings come from absserver.properties in the config folder of the installation, or from the
 * class path when the folder has none. Licences are kept as they were read; this build contains
 * no licence reader, so without a licence the server runs unlicensed: no module is licensed and
 * no dialogs are licensed.
 */
public class ServerMgr implements IServerMgr, IABSServer {

    private static final Logger log = Logger.getLogger(ServerMgr.class);

    /**
     * readPropertiesFile looks for this name first in the configuration folder, then at the root
     * of the class path.
     */
    public static final String PROPERTY_FILE_NAME = "absserver.properties";

    /** name under which the server manager's own bridge is bound (for the server windows) */
    public static final String SERVER_MANAGER_BINDING_NAME = IRemoteBridge.SERVER_MANAGER_BINDING_NAME;

    /**
     * setServerState sends these values to the CallbackManager and to the window, and only
     * STATE_STARTED enables the window's buttons.
     */
    public static final int STATE_STARTED = 0;
    public static final int STATE_CLOSING = 1;
    public static final int STATE_STOPPED = 2;
    public static final int STATE_INITIALIZING = 3;

    /** module results of hasModule */
    private static final int MODULE_VALID = 0;
    /**
     * hasOneOfModules ranks the results: valid beats expired, and expired beats not licensed.
     */
    private static final int MODULE_EXPIRED = 1;
    private static final int MODULE_NOT_LICENSED = -1;

    /** started as a stand-alone server process (bl.Main) */
    public static boolean standalone = false;
    /** transactions are rolled back instead of committed (test runs) */
    public static boolean noCommit = false;
    /** database sessions are logged (DATABASESETTINGS logging flags) */
    public static boolean databaseLogging = false;

    /**
     * Set only by initUI; nothing shown here reads it except isUIConsole.
     */
    private static boolean uiConsole = false;
    /**
     * noRevision comes only from the command line, while howLogging can also be switched on by the
     * HowLogging setting in loadProperties.
     */
    private static boolean noRevision = false;
    private static boolean howLogging = false;
    /**
     * Read by mainFunction before the log file is named, so setValuesFromArguments must run before
     * mainFunction for -I to take effect.
     */
    private static String installFolder = null;

    /**
     * Created by the first mainFunction call and reused by later calls, so the serverUI passed to
     * a later call is ignored.
     */
    private static ServerMgr instance = null;

    /**
     * Null when the server has no window in this process; every call on it below is guarded by a
     * null check.
     */
    private final IServerUI serverUI;
    /**
     * Never changed in place: loadProperties builds a new set and swaps it in, so a reader sees
     * either the old settings or the new ones, never a mix.
     */
    private PropertiesChecked properties = new PropertiesChecked();
    /**
     * Volatile so that getServerState and getSelfTestStatus can read it without the monitor that
     * startServer and stopServer hold.
     */
    private volatile int serverState = STATE_STOPPED;
    /**
     * Null while the server is stopped or after a failed start; methods that read it more than
     * once copy it to a local first, or check it before each use.
     */
    private AppServer appServer;
    /**
     * Never reset, not even by stopServer, so the database settings are applied once per process
     * and a restart of the application server reuses the first transaction managers.
     */
    private boolean dataSourceCreated = false;
    /**
     * registry and context are created together on the first createRegistry call and kept for the
     * life of the process.
     */
    private Registry registry;
    private Context context;
    /**
     * Bound once and never unbound here, so a window can still reach the manager and start the
     * server again after stopServer.
     */
    private ServerManagerBridge serverManagerBridge;
    /**
     * The highest number of server users seen, raised in addUser and never lowered; it is guarded
     * by this object's monitor.
     */
    private long maxActiveConnections = 0;
    /**
     * A TreeMap with no comparator orders the keys by their natural ordering, so the greatest key
     * is taken as the latest licence. Every access locks the map itself, not the manager.
     */
    private final TreeMap<DTOLicenseInfoEvent, LicInfo> licenses = new TreeMap<DTOLicenseInfoEvent, LicInfo>();

    /**
     * The remote bridge of the server manager itself: it stays bound while the application
     * server is stopped, so that a server window can start it again.
     */
    private static class ServerManagerBridge extends ABSUnicastRemoteObject implements IRemoteBridge {

        private static final long serialVersionUID = 1L;

        ServerManagerBridge() throws RemoteException {
            super();
        }

        /**
         * Looks up the target on each call, so it always serves the current singleton; a null
         * instance fails the isInstance test below and the call ends in a ServerArchipelException.
         */
        public RemoteInvocationResult invoke(RemoteInvocation invocation) throws Exception {
            Object target = ServerMgr.getInstance();
            if (!invocation.getTargetInterface().isInstance(target)) {
                throw new ServerArchipelException("The server manager does not serve " + invocation.getTargetInterface().getName());
            }
            // The reflective call and its result wrapping are left to AppServer, the same helper
            // used for calls to the application server.
            return AppServer.tryInvokeTargetMethod(target, invocation.getLocalMethod(), invocation.getArguments());
        }
    }

    /**
     * Protected: within the code shown, only mainFunction creates an instance, once per process.
     */
    protected ServerMgr(IServerUI serverUI) {
        this.serverUI = serverUI;
    }

    /**
     * The server manager of this process, null before mainFunction ran (and in a server window
     * process, which reaches the manager of the server through the remote bridge).
     */
    public static ServerMgr getInstance() {
        return instance;
    }

    // ================================================================== start of the process

    /**
     * Reads the command line: -I/-Install &lt;folder&gt; (installation folder), -NoCommit,
     * -NoRevision (no revision check of the mail/fax libraries), -HowLogging (log the run of the
     * plant processes), -DBLogging, -Debug.
     */
    public static void setValuesFromArguments(String[] args) {
        // A null array changes nothing, so the defaults of the static flags stay as they are.
        if (args == null) {
            return;
        }
        for (int i = 0; i < args.length; i++) {
            // A leading slash is turned into a dash and the match ignores case, so "/nocommit",
            // "-NoCommit" and "-NOCOMMIT" are the same option.
            String arg = args[i].startsWith("/") ? "-" + args[i].substring(1) : args[i];
            if (arg.equalsIgnoreCase("-I") || arg.equalsIgnoreCase("-Install")) {
                // A trailing -I with no folder after it only logs a warning and leaves
                // installFolder unchanged.
                if (i + 1 < args.length) {
                    // ++i consumes the folder, so it is never checked as an option; for example
                    // ["-I", "/opt/abs"] keeps "/opt/abs" as the folder instead of reading it as
                    // an option "-opt/abs".
                    installFolder = args[++i];
                } else {
                    log.warn("Missing folder after " + args[i]);
                }
            } else if (arg.equalsIgnoreCase("-NoCommit")) {
                noCommit = true;
            } else if (arg.equalsIgnoreCase("-NoRevision")) {
                noRevision = true;
            } else if (arg.equalsIgnoreCase("-HowLogging")) {
                howLogging = true;
            } else if (arg.equalsIgnoreCase("-DBLogging")) {
                databaseLogging = true;
            } else if (arg.equalsIgnoreCase("-Debug")) {
                ExceptionHandlerBase.setWorkingMode(ExceptionHandlerBase.WORKING_MODE_DEBUG);
            } else {
                // The warning names the argument as typed, before the slash is turned into a dash.
                log.warn("Unknown argument ignored: " + args[i]);
            }
        }
    }

    /**
     * Marks this process as a server window (console) process.
     */
    public static void initUI(boolean console) {
        uiConsole = console;
    }

    public static boolean isUIConsole() {
        return uiConsole;
    }

    /**
     * Starts the server of this process: settings, RMI registry, database, Spring context and
     * application server, which is then bound in the registry.
     *
     * @param serverUI the window of the server when it runs in this process, null without one
     */
    public static synchronized void mainFunction(IServerUI serverUI) throws Exception {
        ABSFolders folders = ABSFolders.getInstance();
        // The installation folder has to be set before the log folder is read on the next line,
        // because the log folder is taken from the folder settings.
        if (installFolder != null) {
            folders.initFolderSettings(installFolder);
        }
        ExceptionHandlerServer.setLogFileName(folders.getLogFolder(), "ServerErrorLog");
        new File(folders.getLogFolder(), "processes").mkdirs();
        // A repeated call keeps the existing instance and its window and only runs the steps below
        // again.
        if (instance == null) {
            instance = new ServerMgr(serverUI);
        }
        // The settings must be read before createRegistry, which takes its port from NSPort;
        // startServer reads them once more.
        instance.loadProperties();
        instance.createRegistry();
        // If the start fails, the exception leaves mainFunction here and the "started" line is
        // never logged.
        instance.startServer();
        String message = "Application server started on " + instance.getHostName() + ":" + instance.getPort() + " at "
                + new Date();
        log.info(message);
        ExceptionHandlerServer.addToLog(message);
    }

    /**
     * Re-reads the settings file and answers the settings.
     *
     * @throws IOException when the settings file cannot be read
     */
    public static Properties getRefreshedPropertiesFile() throws IOException {
        // The file is first read into a separate set so that an IOException reaches the caller;
        // loadProperties on the running manager only logs such errors.
        PropertiesChecked props = new PropertiesChecked();
        readPropertiesFile(props);
        ServerMgr mgr = getInstance();
        // Without a manager in this process, only the freshly read settings are returned.
        if (mgr == null) {
            return props;
        }
        // The running manager takes over the new settings too, so later getters such as isKeyCheck
        // see them; flags that were already switched on stay on.
        mgr.loadProperties();
        return mgr.properties;
    }

    /**
     * Read errors are only logged; the set stays empty or partly filled, and every getter then
     * falls back to its default.
     */
    private static void readPropertiesInto(Properties props) {
        try {
            readPropertiesFile(props);
        } catch (IOException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Cannot read " + PROPERTY_FILE_NAME);
        }
    }

    /**
     * Reads the settings file of the configuration folder, else the one on the class path, into
     * the given properties.
     */
    private static void readPropertiesFile(Properties props) throws IOException {
        // The folder string and the file name are joined without a separator, so the configuration
        // folder is expected to end with one.
        File file = new File(ABSFolders.getInstance().getConfigFolder() + PROPERTY_FILE_NAME);
        // A settings file in the configuration folder wins over the one on the class path; the two
        // are never merged.
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        } else {
            try (InputStream in = ServerMgr.class.getResourceAsStream("/" + PROPERTY_FILE_NAME)) {
                // With neither file present only a warning is written and no exception is thrown,
                // so the server runs on defaults, for example NSPort 1099 and DBUser "sa".
                if (in == null) {
                    log.warn(PROPERTY_FILE_NAME + " found neither in " + file.getParent() + " nor on the class path");
                    return;
                }
                props.load(in);
            }
        }
    }

    private synchronized void loadProperties() {
        PropertiesChecked props = new PropertiesChecked();
        readPropertiesInto(props);
        // Swapped in whole so that readers of properties never see a half-loaded set.
        properties = props;
        // These settings can only switch the flags on; removing a setting later does not switch a
        // flag off that was already set from the command line or an earlier read.
        if (props.getBooleanProperty("NoCommit", false)) {
            noCommit = true;
        }
        if (props.getBooleanProperty("DatabaseLogging", false)) {
            databaseLogging = true;
        }
        if (props.getBooleanProperty("HowLogging", false)) {
            howLogging = true;
        }
    }

    private String getHostName() {
        // A non-empty AppServerHost setting overrides the name of the local machine.
        String host = properties.getProperty("AppServerHost", "");
        if (host.length() > 0) {
            return host;
        }
        try {
            // UnknownHostException is an IOException, so a machine whose name cannot be resolved
            // reports itself as "localhost".
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }

    private int getPort() {
        // 1099 is the standard port of the RMI registry.
        return properties.getIntProperty("NSPort", 1099);
    }

    /**
     * Creates the RMI registry on the port of the settings (or uses the one already running
     * there) and binds the server manager's bridge.
     */
    private void createRegistry() throws RemoteException, NamingException {
        int port = getPort();
        // Only the first call creates the registry and the naming context; later calls keep both,
        // even if NSPort has changed since.
        if (registry == null) {
            try {
                // Creating the registry fails when one is already exported on that port; the
                // manager then joins that registry instead of ending the start.
                registry = LocateRegistry.createRegistry(port);
                log.info("RMI registry created on port " + port);
            } catch (RemoteException e) {
                registry = LocateRegistry.getRegistry(port);
                log.info("Using the RMI registry running on port " + port);
            }
            // The naming context is a JNDI view of the same registry on the same port; startServer
            // hands it to the AppServer through setContext.
            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.rmi.registry.RegistryContextFactory");
            env.put(Context.PROVIDER_URL, "rmi://localhost:" + port);
            context = new InitialContext(env);
        }
        if (serverManagerBridge == null) {
            serverManagerBridge = new ServerManagerBridge();
            // rebind replaces any object bound under this name, for example one left behind in a
            // shared registry.
            registry.rebind(SERVER_MANAGER_BINDING_NAME, serverManagerBridge);
        }
    }

    /**
     * Creates the transaction managers once per process: the H2 stand-in when DBDriverType=h2,
     * else the Oracle manager chosen by DBConnectionPool (UCP, IMPLICIT or NONE) and DBDriverType
     * (thin or oci).
     */
    private void setUpDatabase() throws Exception {
        // Runs once per process: later starts return here, so changes to the database settings
        // need a new process.
        if (dataSourceCreated) {
            return;
        }
        PropertiesChecked prop = properties;
        String driverType = prop.getProperty("DBDriverType", "thin");
        // When the driver type is recognised as H2, none of the Oracle settings below are read.
        if (H2TransactionManager.isH2DriverType(driverType)) {
            H2TransactionManager.setUpTransactionManagers(prop);
        } else {
            String serverName = prop.getProperty("DBServerName", "localhost");
            String thinUrl = prop.getProperty("DBThinUrl", "");
            String protocol = prop.getProperty("DBNetworkProtocol", "tcp");
            int port = prop.getIntProperty("DBPortNumber", 1521);
            String sid = getDBSid();
            String sidBatch = prop.getProperty("DBSID_BATCH", "");
            String user = getDBUser();
            String password = getDBPassword();
            // The branches go by DBConnectionPool first and only then by DBDriverType; for example
            // DBConnectionPool=NONE with DBDriverType=thin leads to the thin manager with
            // DBMaxConnections, 50 by default.
            String pool = prop.getProperty("DBConnectionPool", "UCP");
            if ("UCP".equalsIgnoreCase(pool)) {
                new OracleUCPTransactionManager(TransactionManagerType.NORMAL, serverName, driverType, thinUrl, protocol, port, sid,
                        user, password, prop);
                // A second pool is created for batch work only when DBSID_BATCH is set, and only
                // in the UCP branch; the other branches do not read DBSID_BATCH.
                if (sidBatch.length() > 0) {
                    new OracleUCPTransactionManager(TransactionManagerType.BATCH, serverName, driverType, thinUrl, protocol, port,
                            sidBatch, user, password, prop);
                }
            } else if ("IMPLICIT".equalsIgnoreCase(pool)) {
                new OracleOCIImplicitCacheTransactionManager(TransactionManagerType.NORMAL, serverName, driverType, protocol, port,
                        sid, user, password, prop);
            } else if ("oci".equalsIgnoreCase(driverType)) {
                // Besides the maximum of 50 connections by default, the OCI manager also gets a
                // cache timeout, 600 by default.
                new OracleOCITransactionManager(serverName, driverType, protocol, port, sid, user, password,
                        prop.getIntProperty("DBMaxConnections", 50), prop.getIntProperty("DBConnectionCacheTimeout", 600));
            } else {
                new OracleThinTransactionManager(serverName, driverType, protocol, port, sid, user, password,
                        prop.getIntProperty("DBMaxConnections", 50));
            }
        }
        // Set only after the managers were created without an exception, so a failed attempt is
        // retried on the next startServer.
        dataSourceCreated = true;
    }

    /**
     * Builds the Spring context of the server once per process: the components of all project
     * packages with the transaction aspects.
     */
    private void createSpringContext() {
        // The context is built once per process and kept in Main.applicationContext, so a restart
        // of the server reuses it.
        if (Main.applicationContext == null) {
            Main.applicationContext = new AnnotationConfigApplicationContext(ServerSpringConfig.class);
            // Registered only together with the new context; since the instance never changes,
            // there is no need to register it again later.
            registerBean("serverMgr", this);
        }
    }

    /**
     * Makes the object available as a bean of the context (replacing an earlier one of that
     * name), so that calls of a session reach it through Main.getBean like the managers.
     */
    private static void registerBean(String name, Object bean) {
        // When the context cannot be configured, the call does nothing and the bean is never
        // registered or removed.
        if (!(Main.applicationContext instanceof ConfigurableApplicationContext)) {
            return;
        }
        ConfigurableListableBeanFactory factory = ((ConfigurableApplicationContext) Main.applicationContext).getBeanFactory();
        // Spring's registerSingleton refuses a name that is already registered, so the old
        // singleton has to be destroyed first; this is possible only when the factory is a
        // DefaultListableBeanFactory.
        if (factory.containsSingleton(name) && factory instanceof DefaultListableBeanFactory) {
            ((DefaultListableBeanFactory) factory).destroySingleton(name);
        }
        // A null bean only removes the old one; stopServer and a failed start use this to drop
        // "appServer".
        if (bean != null) {
            factory.registerSingleton(name, bean);
        }
    }

    // ================================================================== life cycle

    public int getServerState() {
        return serverState;
    }

    private void setServerState(int state) {
        // The field is set before the listeners are told, so a window that calls getServerState
        // while being told already reads the new value.
        serverState = state;
        CallbackManager.getInstance().setServerState(state);
        if (serverUI != null) {
            serverUI.showState(state);
            serverUI.enableButtons(state == STATE_STARTED);
        }
    }

    public synchronized void startServer() throws ServerArchipelException {
        // Only a started server is skipped; because this method and stopServer share the monitor,
        // another thread never sees them half done here.
        if (serverState == STATE_STARTED) {
            return;
        }
        // The windows see the initializing state before the slow steps below begin.
        setServerState(STATE_INITIALIZING);
        addMessage("Starting application server...");
        try {
            // Re-read on every start, so host and timeout settings changed while the server was
            // stopped take effect; the database and registry settings do not, because those steps
            // run only once.
            loadProperties();
            setUpDatabase();
            createSpringContext();
            // dataSourceCreated is always true at this point, since setUpDatabase either sets it
            // or throws.
            appServer = new AppServer(getHostName(), getPort(), properties.getIntProperty("AppConnTimeoutMin", 0), this,
                    dataSourceCreated);
            registerBean("appServer", appServer);
            // Failing to read the versions is not fatal; it is only logged and the start goes on.
            try {
                appServer.retrieveVersions();
                appServer.retrieveDBVersions();
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Cannot read the versions");
            }
            // Collects the failures that do not stop the start, for example " registration failed
            // (message);", which are appended to the final window message.
            StringBuilder problems = new StringBuilder();
            try {
                appServer.registerApplicationServerNew(getHostName().toUpperCase());
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Cannot register the application server");
                problems.append(" registration failed (").append(e.getMessage()).append(");");
            }
            // The naming context is handed over before startUp, so the application server has it
            // during its start-up.
            appServer.setContext(context);
            try {
                appServer.startUp();
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Start-up of the application server incomplete");
                problems.append(" start-up incomplete (").append(e.getMessage()).append(");");
            }
            // Runs after startUp; with no licences stored it only writes the unlicensed message.
            checkLicense();
            // The state becomes STARTED even when registration or start-up reported problems; only
            // the exceptions caught below stop the start.
            setServerState(STATE_STARTED);
            updateUI();
            addMessage("Application server started on " + getHostName() + ":" + getPort()
                    + (problems.length() > 0 ? " with errors:" + problems : ""));
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Cannot start the application server");
            // After a failed start, the partly started AppServer is released and its bean removed,
            // so that a later start begins clean.
            if (appServer != null) {
                try {
                    appServer.setContext(null);
                } catch (Exception unbind) {
                    log.debug("Unbinding after the failed start: " + unbind);
                }
                appServer.unexport();
                appServer = null;
                registerBean("appServer", null);
            }
            setServerState(STATE_STOPPED);
            addMessage("Application server could not be started: " + e.getMessage());
            // The error is rethrown only after the windows show the stopped state and the message.
            throw ExceptionHandlerServer.toServerArchipelException(e, "Cannot start the application server");
        }
    }

    public synchronized void stopServer() {
        // With no application server, the stopped state is still sent again, so the windows always
        // end up showing it.
        if (appServer == null) {
            setServerState(STATE_STOPPED);
            return;
        }
        setServerState(STATE_CLOSING);
        addMessage("Stopping application server...");
        try {
            appServer.shutDown();
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error while stopping the application server");
        } finally {
            appServer.unexport();
            appServer = null;
            registerBean("appServer", null);
            setServerState(STATE_STOPPED);
            addMessage("Application server stopped");
        }
    }

    public boolean hasConnectedUsers() {
        // Copied to a local so that a concurrent stopServer, which sets the field to null, cannot
        // cause a NullPointerException between the checks.
        AppServer server = appServer;
        if (server == null) {
            return false;
        }
        Session serverSession = server.getServerSession();
        for (Session session : new ArrayList<Session>(server.getAllSessions())) {
            // The server's own session is compared by identity and not counted, so only sessions
            // of real clients make this true.
            if (session != serverSession) {
                return true;
            }
        }
        return false;
    }

    public boolean hasInProgressProcesses() throws ServerArchipelException {
        // Short-circuit: with the server stopped, the application server is not asked.
        return appServer != null && appServer.isAnyProcessInProgress();
    }

    /**
     * Whether closing the server window asks for confirmation (setting KeyCheck, default yes).
     */
    public boolean isKeyCheck() {
        // Any value other than true switches the confirmation off; a missing setting counts as
        // true.
        return properties.getBooleanProperty("KeyCheck", true);
    }

    public Date getDateOfServer() {
        return new Date();
    }

    public void refresh() {
        // First removes every user that the callback manager knows from the manager and the
        // window, then asks the application server to show its live sessions again, so stale
        // entries disappear.
        for (obvatia.forms.UserUI user : CallbackManager.getInstance().getServerUsers()) {
            CallbackManager.getInstance().serverUserRemoved(user.getSessionID());
            if (serverUI != null) {
                serverUI.removeUser(user.getSessionID());
            }
        }
        if (appServer != null) {
            appServer.showSessionsToUI();
        }
        updateUI();
    }

    public void disconnect(long sessionKey) {
        if (appServer != null) {
            appServer.logout(sessionKey);
        }
    }

    /**
     * Kills a run shown in the processes tab: a scheduled run of this server directly, otherwise
     * through the application server (load balancer).
     */
    public void killProcessExecution(long executionId) {
        // A scheduled run of this server is killed first; only when that does not apply is the
        // application server asked.
        if (TaskScheduledProcess.killExecution(executionId)) {
            addMessage("Process execution " + executionId + " killed");
        } else if (appServer != null) {
            appServer.killProcess(executionId);
            addMessage("Process execution " + executionId + " killed");
        }
    }

    /**
     * Sends the connection counts, the licensed maxima and the server info to the windows.
     */
    public void updateUI() {
        // Stays at zero while the server is stopped; the maxima stay at zero without a licence.
        long single = 0;
        long full = 0;
        String version = "";
        if (appServer != null) {
            single = appServer.getConnectionsSingleCount();
            full = appServer.getConnectionsFullCount();
            try {
                version = appServer.getServerVersion();
            } catch (RuntimeException e) {
                version = "(version unknown)";
            }
        }
        LicInfo lic = getLatestLicInfo();
        long maxSingle = lic == null ? 0 : lic.getSingleTask();
        long maxFull = lic == null ? 0 : lic.getFullTask();
        CallbackManager manager = CallbackManager.getInstance();
        manager.setConnections(single, full, maxSingle, maxFull);
        // Without a licence isEnterpriseModuleEnabled answers false, because no plant can have the
        // module.
        manager.setServerInfo(version, getHostName(), getPort(), getDBSid(), getDBUser(), isEnterpriseModuleEnabled());
        if (serverUI != null) {
            serverUI.setConnectionsSingleOpened(single);
            serverUI.setConnectionsFullOpened(full);
            serverUI.setMaxConnectionsSingle(maxSingle);
            serverUI.setMaxConnectionsFull(maxFull);
            serverUI.setTitle(getHostName(), getPort(), getDBSid(), getDBUser());
            serverUI.updateUI();
        }
    }

    /**
     * 0 when the server is started and its database answers, 1 when the server is not started,
     * 2 when the database test fails.
     */
    public int getSelfTestStatus() {
        // For example, a server in the closing state answers 1 even while appServer is still set.
        if (appServer == null || serverState != STATE_STARTED) {
            return 1;
        }
        try {
            // Any exception from the database test is logged and answered as 2 instead of being
            // thrown.
            appServer.testDatabaseConnection();
            return 0;
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Self test of the database failed");
            return 2;
        }
    }

    // ================================================================== window messages

    /**
     * Writes the message to the log and to the server windows.
     */
    public void addMessage(String message) {
        // Goes to the log4j log, while addToLog goes to the log of ExceptionHandlerServer; both
        // reach the callback manager and the window.
        log.info(message);
        CallbackManager.getInstance().addServerLog(message);
        if (serverUI != null) {
            serverUI.addMessage(message);
        }
    }

    public void addToLog(String message) {
        ExceptionHandlerServer.addToLog(message);
        CallbackManager.getInstance().addServerLog(message);
        if (serverUI != null) {
            serverUI.addMessage(message);
        }
    }

    public void handleWithLogOnly(Exception e, String message) {
        ExceptionHandlerServer.handleWithLogOnly(e, message);
    }

    public void handle(Exception e) throws ServerArchipelException {
        ExceptionHandlerServer.handle(e);
    }

    // ================================================================== users and processes

    public void addUser(String userName, long sessionID, String sessionUUID, boolean singleTask, String workstation) {
        CallbackManager.getInstance().serverUserAdded(userName, sessionID, singleTask, workstation);
        if (serverUI != null) {
            serverUI.addUser(userName, sessionID, singleTask, workstation);
        }
        // Counted after the user was added to the callback manager, so the new user is included.
        long active = CallbackManager.getInstance().getServerUsers().size();
        // Uses the manager's own monitor, the one startServer and stopServer hold, so a user added
        // during a start waits until the start is done.
        synchronized (this) {
            // Keeps the highest count seen; for example, 3 users now and a maximum of 5 earlier
            // leave 5.
            maxActiveConnections = Math.max(maxActiveConnections, active);
        }
        addMessage("User " + userName + " connected (session " + sessionID + ", " + workstation + ")");
        updateUI();
    }

    public void addUserMsgReused(String userName, long sessionID) {
        addMessage("User " + userName + " reconnected to session " + sessionID);
    }

    public void updateUser(long sessionID, String workstation) {
        CallbackManager.getInstance().serverUserUpdated(sessionID, workstation);
        if (serverUI != null) {
            serverUI.updateUser(sessionID, workstation);
        }
    }

    public void removeUser(long sessionID, String sessionUUID, boolean writeInLog) {
        CallbackManager.getInstance().serverUserRemoved(sessionID);
        if (serverUI != null) {
            serverUI.removeUser(sessionID);
        }
        // With writeInLog false, the user still disappears from the windows and only the log line
        // is skipped.
        if (writeInLog) {
            addMessage("Session " + sessionID + " disconnected");
        }
        // Pushes the lower connection counts to the windows.
        updateUI();
    }

    public void addPlantProcess(long executionId, String plant, String description, Timestamp start, Timestamp end, int status) {
        // Like the user events, each process event goes to the callback manager for remote windows
        // and to the local window when there is one.
        CallbackManager.getInstance().serverProcessAdded(executionId, plant, description, start, end, status);
        if (serverUI != null) {
            serverUI.addPlantProcess(executionId, plant, description, start, end, status);
        }
    }

    public void updatePlantProcess(long executionId, Timestamp end, int status) {
        CallbackManager.getInstance().serverProcessUpdated(executionId, end, status);
        if (serverUI != null) {
            serverUI.updatePlantProcess(executionId, end, status);
        }
    }

    public void removePlantProcess(long executionId) {
        CallbackManager.getInstance().serverProcessRemoved(executionId);
        if (serverUI != null) {
            serverUI.removePlantProcess(executionId);
        }
    }

    public long getMaxConnectionsFull() {
        LicInfo lic = getLatestLicInfo();
        // Zero without a licence, the same value updateUI sends as maxFull.
        return lic == null ? 0 : lic.getFullTask();
    }

    public synchronized long getMaxActiveConnectionsCount() {
        return maxActiveConnections;
    }

    // ================================================================== callback manager

    public ICallbackManager getCallbackManager() {
        // Always the process-wide callback manager, which the server-side methods below delegate
        // to.
        return CallbackManager.getInstance();
    }

    public CallbackObjectUpdate getCallbackObjectUpdate(String identifier, int previousIdxMessages, boolean reconnected) {
        return CallbackManager.getInstance().getCallbackObjectUpdate(identifier, previousIdxMessages, reconnected);
    }

    public void cancelCallbackObject(String identifier) {
        CallbackManager.getInstance().cancelCallbackObject(identifier);
    }

    public void endCallbackObject(String identifier) {
        CallbackManager.getInstance().endCallbackObject(identifier);
    }

    public void removeCallbackObject(String identifier) {
        CallbackManager.getInstance().removeCallbackObject(identifier);
    }

    public void addCallbackObjectServer(String identifier) {
        // The counts and server info are pushed to the callback manager before the new server
        // callback object is added.
        updateUI();
        CallbackManager.getInstance().addCallbackObjectServer(identifier);
    }

    public ICallbackObjectServerElements getCallbackObjectServerUpdate(String identifier) {
        return CallbackManager.getInstance().getCallbackObjectServerUpdate(identifier);
    }

    // ================================================================== settings

    public PropertiesChecked getProperties() {
        return properties;
    }

    public String getDBSid() {
        // The defaults apply when the setting is missing, including when no settings file was
        // found.
        return properties.getProperty("DBSID", "obvatia");
    }

    public String getDBUser() {
        return properties.getProperty("DBUser", "sa");
    }

    public String getDBPassword() {
        return properties.getProperty("DBPassword", "");
    }

    /**
     * Connect string for sqlplus: DBConnectionURL, else //server:port/sid.
     */
    public String getDBConnectionURL() {
        // For example, with no URL, DBServerName "db1", no DBPortNumber and the default SID, the
        // answer is "//db1:1521/obvatia".
        String url = properties.getProperty("DBConnectionURL", "");
        if (url.length() > 0) {
            return url;
        }
        return "//" + properties.getProperty("DBServerName", "localhost") + ":" + properties.getProperty("DBPortNumber", "1521") + "/"
                + getDBSid();
    }

    /**
     * Folder of the Oracle client (with bin/sqlplus): DatabaseHomeDir, else ORACLE_HOME.
     */
    public String getDatabaseHomeDir() {
        String dir = properties.getProperty("DatabaseHomeDir", "");
        // The ORACLE_HOME environment variable is used only when the setting is empty; when
        // neither is set the answer is null, not an empty string.
        if (dir.length() == 0 && System.getenv("ORACLE_HOME") != null) {
            dir = System.getenv("ORACLE_HOME");
        }
        return dir.length() == 0 ? null : dir;
    }

    public String getDBUpdateType() {
        return properties.getProperty("DBUpdateType", "script");
    }

    /**
     * The last update script of each version, from lastscripts.properties in the SQL scripts
     * folder (version=script name).
     */
    public TreeMap<String, String> getLastScriptList() {
        TreeMap<String, String> list = new TreeMap<String, String>();
        // The scripts folder is joined without a separator, just like the configuration folder
        // above.
        File file = new File(ABSFolders.getInstance().getSQLScriptsFolder() + "lastscripts.properties");
        // A missing file gives an empty map and only a warning.
        if (!file.isFile()) {
            log.warn("No list of last scripts: " + file);
            return list;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            // A read error is only logged; whatever was loaded before it is still copied into the
            // map.
            ExceptionHandlerServer.handleWithLogOnly(e, "Cannot read " + file);
        }
        for (String version : props.stringPropertyNames()) {
            // Keys and values are trimmed; the TreeMap sorts versions as strings, so "10.1" comes
            // before "9.2".
            list.put(version.trim(), props.getProperty(version).trim());
        }
        return list;
    }

    public void retrieveVersions() throws ServerArchipelException {
        // Unlike the getters below, which answer null while stopped, this method needs a running
        // server and throws otherwise.
        if (appServer == null) {
            throw new ServerArchipelException("The application server is not started");
        }
        appServer.retrieveVersions();
        appServer.retrieveDBVersions();
    }

    public VersionDto getDBVersion() {
        return appServer == null ? null : appServer.getDatabaseVer();
    }

    public VersionDto getServerVer() {
        return appServer == null ? null : appServer.getServerVer();
    }

    /**
     * Copies the script that ran into the folder of completed scripts.
     *
     * @return 0 when copied, 1 otherwise
     */
    public int afterScriptExecutionAction(File script) {
        try {
            File completed = new File(ABSFolders.getInstance().getSQLScriptsCompletedFolder());
            // The folder is created when missing; only a failure to create it ends the method,
            // through the IOException handling below.
            if (!completed.isDirectory() && !completed.mkdirs()) {
                throw new IOException("Cannot create " + completed);
            }
            // REPLACE_EXISTING lets a script that runs again overwrite its earlier copy; a script
            // file that does not exist raises an IOException and gives 1.
            Files.copy(script.toPath(), new File(completed, script.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return 0;
        } catch (IOException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Cannot store completed script " + script);
            return 1;
        }
    }

    public String getReportServerHost() {
        // Falls back to the NSHost setting first and then to "localhost".
        return properties.getProperty("ReportServerHost", properties.getProperty("NSHost", "localhost"));
    }

    public int getReportServerRMIPort() {
        return properties.getIntProperty("ReportServerRMIPort", 1100);
    }

    public int getReportServerHttpPort() {
        return properties.getIntProperty("ReportServerHttpPort", 8080);
    }

    /**
     * Seconds a report may take (setting TimeoutForReporting).
     */
    public int getTimeoutForReporting() {
        return properties.getIntProperty("TimeoutForReporting", 300);
    }

    public String getDatabaseCode() {
        return appServer == null ? null : appServer.getCompanyShortName();
    }

    public boolean isSnmpAgentEnabled() {
        return properties.getBooleanProperty("SNMPAgent", false);
    }

    public boolean isNoCommitParameterSet() {
        return noCommit;
    }

    public boolean isImportSystemSettingsForDebug() {
        return properties.getBooleanProperty("ImportSystemSettingsForDebug", false);
    }

    public String getPathForDebugSystemSettings() {
        return properties.getProperty("PathForDebugSystemSettings", ABSFolders.getInstance().getLogFolder());
    }

    public static boolean isNoRevision() {
        return noRevision;
    }

    public static boolean isHowLogging() {
        return howLogging;
    }

    /**
     * Whether user counts are stored cumulatively (setting LicenseCummulative).
     */
    public static boolean isLicenseCummulative() {
        ServerMgr mgr = getInstance();
        // Without a manager in this process the answer is false.
        return mgr != null && mgr.properties.getBooleanProperty("LicenseCummulative", false);
    }

    public boolean isEnvironmentCheck() {
        return properties.getBooleanProperty("EnvironmentCheck", false);
    }

    /**
     * Licences are taken from files (setting LicenseMechanism=FILE) instead of the database.
     */
    public boolean isFileLicenseMechanism() {
        // Only "FILE", in any case, selects files; a missing setting or any other value means the
        // database.
        return "FILE".equalsIgnoreCase(properties.getProperty("LicenseMechanism", "DATABASE"));
    }

    /**
     * The application servers registered in the database.
     */
    public ArrayList getAllApplicationServers() throws ServerArchipelException {
        // Needs the Spring context, which startServer builds, because the bean is looked up
        // through Main.getBean.
        return Main.getBean(LoadBalancerMgr.class).getAllApplicationServers();
    }

    // ================================================================== licence

    /**
     * Reads licence data. This build has no licence reader: any licence data is refused, so the
     * server keeps running unlicensed.
     */
    public static LicInfo parseLicenseData(String licenseFileName, String license, String dialogs, int mode,
            StringBuilder licenseToRemake) throws ServerArchipelException {
        // Throws InvalidLicenseException for every input, so licences can only reach the server
        // through addLicense.
        throw new InvalidLicenseException("The licence " + licenseFileName + " cannot be read by this server");
    }

    public static LicInfo parseLicenseData(String licenseFileName, String license, String dialogs, int mode)
            throws ServerArchipelException {
        // The licenseToRemake buffer of this overload is created here and thrown away afterwards.
        return parseLicenseData(licenseFileName, license, dialogs, mode, new StringBuilder());
    }

    /**
     * Licences the server holds. This build reads none, so the list stays as it is (empty unless
     * a licence was added) and the server runs unlicensed.
     */
    public void storeLicenses() throws Exception {
        // Only reports an empty licence map and never loads or changes a licence.
        synchronized (licenses) {
            if (licenses.isEmpty()) {
                addMessage("No licence loaded: the server runs unlicensed");
            }
        }
    }

    /**
     * Checks the licence the server runs under and reports its state to the log and the windows.
     */
    public void checkLicense() {
        LicInfo lic = getLatestLicInfo();
        if (lic == null) {
            addMessage("No valid licence: the server runs unlicensed (no modules, no licensed dialogs)");
            return;
        }
        // An expired licence is only reported and is still used afterwards; hasModule checks the
        // expiry of each module on its own.
        if (lic.getExpireDate() != null && lic.getExpireDate().before(new Date())) {
            addMessage("The licence " + lic.getLicenseFileName() + " expired on " + lic.getExpireDate());
        }
    }

    /**
     * The licence must be made for the environment of the database (name and stage).
     */
    public void checkEnvironment(LicInfo licInfo) throws ServerArchipelException {
        // Without a licence or a running server, nothing is checked and no exception is thrown.
        if (licInfo == null || appServer == null) {
            return;
        }
        // An empty value on either side counts as a match, and the case is ignored; for example,
        // stage "PROD" on the licence and "prod" in the database pass.
        if (!equalsIgnoreCaseOrEmpty(licInfo.getEnvironmentName(), appServer.getEnvironmentName())
                || !equalsIgnoreCaseOrEmpty(licInfo.getEnvironmentStage(), appServer.getEnvironmentStage())) {
            throw new InvalidLicenseException("The licence is made for environment " + licInfo.getEnvironmentStage() + " "
                    + licInfo.getEnvironmentName() + ", the database is " + appServer.getEnvironmentStage() + " "
                    + appServer.getEnvironmentName());
        }
    }

    /**
     * The licence file name (License_&lt;stage&gt;_&lt;name&gt;_...) must name the environment of the
     * licence.
     */
    public void checkLicenseEnvironment(String licenseFileName, LicInfo licInfo) throws ServerArchipelException {
        if (licInfo == null || licenseFileName == null) {
            return;
        }
        // For example, "License_TEST_MAIN_x" splits into License, TEST, MAIN and x, so TEST is
        // compared with the stage and MAIN with the name.
        String[] parts = licenseFileName.split("_");
        // Names with fewer than three parts are not checked at all.
        if (parts.length >= 3 && (!equalsIgnoreCaseOrEmpty(parts[1], licInfo.getEnvironmentStage())
                || !equalsIgnoreCaseOrEmpty(parts[2], licInfo.getEnvironmentName()))) {
            throw new InvalidLicenseException("The licence file name " + licenseFileName + " does not match its environment");
        }
    }

    private static boolean equalsIgnoreCaseOrEmpty(String a, String b) {
        // Null or empty on either side counts as equal, so a missing value never makes a check
        // fail.
        if (a == null || a.length() == 0 || b == null || b.length() == 0) {
            return true;
        }
        return a.equalsIgnoreCase(b);
    }

    public void addLicense(DTOLicenseInfoEvent key, LicInfo licInfo) {
        synchronized (licenses) {
            // A second licence with an equal key replaces the first.
            licenses.put(key, licInfo);
        }
        // The message and the window update run outside the lock, so the licence map is not held
        // while the windows are called.
        addMessage("Licence " + licInfo + " activated");
        updateUI();
    }

    /**
     * The licences by activation event, oldest first.
     */
    public Map<DTOLicenseInfoEvent, LicInfo> getLicInfo() {
        synchronized (licenses) {
            // A copy in the map's key order, so callers can go through it without holding the
            // lock.
            return new LinkedHashMap<DTOLicenseInfoEvent, LicInfo>(licenses);
        }
    }

    public DTOLicenseInfoEvent getLatestLicInfoKey() {
        synchronized (licenses) {
            // The greatest key of the TreeMap, the same entry that getLatestLicInfo returns.
            return licenses.isEmpty() ? null : licenses.lastKey();
        }
    }

    public LicInfo getLatestLicInfo() {
        synchronized (licenses) {
            return licenses.isEmpty() ? null : licenses.lastEntry().getValue();
        }
    }

    /**
     * 0 the plant has the module, 1 the module expired, -1 not licensed.
     */
    public int hasModule(String plantCode, String moduleCode) {
        LicInfo lic = getLatestLicInfo();
        Module module = lic == null ? null : lic.getModule(plantCode, moduleCode);
        if (module == null) {
            return MODULE_NOT_LICENSED;
        }
        // The expiry date is compared with midnight of today, so a module that expires today is
        // still valid today and counts as expired from tomorrow.
        if (module.getExpireDate() != null && module.getExpireDate().before(startOfToday())) {
            return MODULE_EXPIRED;
        }
        return MODULE_VALID;
    }

    public int hasOneOfModules(String plantCode, String... moduleCodes) {
        // For example, codes A (expired) and B (not licensed) give 1; an empty list of codes gives
        // -1.
        int result = MODULE_NOT_LICENSED;
        for (String moduleCode : moduleCodes) {
            int r = hasModule(plantCode, moduleCode);
            if (r == MODULE_VALID) {
                return MODULE_VALID;
            }
            if (r == MODULE_EXPIRED) {
                result = MODULE_EXPIRED;
            }
        }
        return result;
    }

    private static Date startOfToday() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Module value of a licensed plant; empty when the module is not licensed (callers such as
     * UhfMgr test the value with isEmpty()).
     */
    public String getModuleValue(String plantCode, String moduleCode) {
        LicInfo lic = getLatestLicInfo();
        Module module = lic == null ? null : lic.getModule(plantCode, moduleCode);
        // The value is returned even when the module has expired, since only presence is checked
        // here; a missing module or value gives "".
        return module == null || module.getValue() == null ? "" : module.getValue();
    }

    /**
     * Plant code to (module code to value) of the licence.
     */
    public Map<String, Map<String, String>> cacheModuleLists() {
        // Includes expired modules; when a plant lists the same module code twice, the later value
        // wins, and a repeated plant code replaces the earlier plant.
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        LicInfo lic = getLatestLicInfo();
        if (lic != null) {
            for (PlantInfo plant : lic.getPlants()) {
                Map<String, String> modules = new LinkedHashMap<String, String>();
                if (plant.getModuleList() != null) {
                    for (Module module : plant.getModuleList()) {
                        modules.put(module.getCode(), module.getValue());
                    }
                }
                result.put(plant.getCode(), modules);
            }
        }
        return result;
    }

    private boolean hasModuleInAnyPlant(String moduleCode) {
        LicInfo lic = getLatestLicInfo();
        if (lic == null) {
            return false;
        }
        for (PlantInfo plant : lic.getPlants()) {
            // True as soon as one plant has the module valid; modules that are only expired do not
            // count.
            if (hasModule(plant.getCode(), moduleCode) == MODULE_VALID) {
                return true;
            }
        }
        return false;
    }

    public boolean isEnterpriseModuleEnabled() {
        return hasModuleInAnyPlant("ENTERPRISE");
    }

    public boolean isLdapModule() {
        return hasModuleInAnyPlant("LDAP");
    }

    public boolean isUserGroupDialogAccessModuleEnabled() {
        return hasModuleInAnyPlant("USERGROUPDIALOGACCESS");
    }

    /**
     * Codes of the licensed plants having the module.
     */
    public ArrayList<String> getPlantCodesFromLicenceHavingModule(String moduleCode) {
        ArrayList<String> codes = new ArrayList<String>();
        LicInfo lic = getLatestLicInfo();
        if (lic != null) {
            for (PlantInfo plant : lic.getPlants()) {
                if (hasModule(plant.getCode(), moduleCode) == MODULE_VALID) {
                    codes.add(plant.getCode());
                }
            }
        }
        return codes;
    }

    private PlantInfo getLicensedPlant(long plantID) {
        LicInfo lic = getLatestLicInfo();
        if (lic != null) {
            for (PlantInfo plant : lic.getPlants()) {
                // Compares the plant ID from the licence, which stays -1 until it is looked up, so
                // a plant that has not been looked up never matches a stored plant ID.
                if (plant.getID() == plantID) {
                    return plant;
                }
            }
        }
        return null;
    }

    /**
     * The licensed modules of the plant.
     */
    public List<Module> getModulesPerPlant(long plantID) {
        PlantInfo plant = getLicensedPlant(plantID);
        // A copy, so callers cannot change the licence's own module list.
        return plant == null || plant.getModuleList() == null ? new ArrayList<Module>() : new ArrayList<Module>(plant.getModuleList());
    }

    /**
     * Number of garment dispensers licensed for the plant (value of module GARMENTDISPENSER).
     */
    public long getGarmentDispenserLicenses(String plantCode) {
        // An expired or missing module gives 0 before its value is read.
        if (hasModule(plantCode, "GARMENTDISPENSER") != MODULE_VALID) {
            return 0;
        }
        try {
            // For example " 12 " gives 12, while a value such as "Y" throws NumberFormatException
            // and gives 0.
            return Long.parseLong(getModuleValue(plantCode, "GARMENTDISPENSER").trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Dialogs of the valid modules of the plant.
     */
    public List<Dialogs> getDialogsPerPlant(long plantID) {
        ArrayList<Dialogs> dialogs = new ArrayList<Dialogs>();
        PlantInfo plant = getLicensedPlant(plantID);
        if (plant != null && plant.getModuleList() != null) {
            for (Module module : plant.getModuleList()) {
                // Only modules that are valid today add their dialogs; getAllDialogsPerPlant below
                // also takes the expired ones.
                if (hasModule(plant.getCode(), module.getCode()) == MODULE_VALID) {
                    addDialogs(dialogs, module.getDialogList());
                }
            }
        }
        return dialogs;
    }

    /**
     * Dialogs of all modules of the plant, expired ones included.
     */
    public ArrayList<Dialogs> getAllDialogsPerPlant(long plantID) {
        ArrayList<Dialogs> dialogs = new ArrayList<Dialogs>();
        PlantInfo plant = getLicensedPlant(plantID);
        if (plant != null && plant.getModuleList() != null) {
            for (Module module : plant.getModuleList()) {
                addDialogs(dialogs, module.getDialogList());
            }
        }
        return dialogs;
    }

    /**
     * Dialogs licensed in any plant.
     */
    public ArrayList<Dialogs> getDialogsForAllPlants() {
        ArrayList<Dialogs> dialogs = new ArrayList<Dialogs>();
        LicInfo lic = getLatestLicInfo();
        if (lic != null) {
            for (PlantInfo plant : lic.getPlants()) {
                // Goes through getDialogsPerPlant, so here too only valid modules count, and a
                // dialog licensed in several plants is listed once.
                addDialogs(dialogs, getDialogsPerPlant(plant.getID()));
            }
        }
        return dialogs;
    }

    private static void addDialogs(List<Dialogs> target, List<Dialogs> source) {
        if (source == null) {
            return;
        }
        // Removes duplicates by dialog ID, keeping the first one found; each source dialog is
        // checked against the whole target list.
        for (Dialogs dialog : source) {
            boolean present = false;
            for (Dialogs d : target) {
                if (d.getID() == dialog.getID()) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                target.add(dialog);
            }
        }
    }

    /**
     * IDs of the licensed dialogs, comma separated.
     */
    public String getDialogs() {
        StringBuilder sb = new StringBuilder();
        // For example, dialogs 3, 7 and 12 give "3,7,12"; with no licence the answer is an empty
        // string.
        for (Dialogs dialog : getDialogsForAllPlants()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(dialog.getID());
        }
        return sb.toString();
    }

    /**
     * Copies the licence data of the dialog with the same ID from the list into the dialog.
     */
    public void fillDialogInfo(Dialogs dialog, ArrayList dialogs) {
        if (dialogs == null) {
            return;
        }
        for (Object o : dialogs) {
            // Each element of the untyped list is cast to Dialogs, so any other element type
            // raises ClassCastException.
            Dialogs licensed = (Dialogs) o;
            if (licensed.getID() == dialog.getID()) {
                try {
                    // PropertyUtils copies every readable property of the licensed dialog into the
                    // matching writable property of the given dialog; a failure is only logged.
                    PropertyUtils.copyProperties(dialog, licensed);
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "Cannot copy dialog " + dialog.getID());
                }
                // Stops at the first dialog with the same ID; later duplicates are not used.
                return;
            }
        }
    }
}

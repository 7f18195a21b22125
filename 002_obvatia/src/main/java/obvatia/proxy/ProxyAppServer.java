package obvatia.proxy;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.IApplicationAccessMgr;
import obvatia.bl.applicationaccess.IConfigurationMgr;
import obvatia.bl.applicationaccess.SystemSettingMin;
import obvatia.bl.billing.IBillingMgr;
import obvatia.bl.garment.IGarmentMgr;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.IProductMgr;
import obvatia.bl.scan.IScanMgr;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.IAppServer;
import obvatia.bl.session.Session;
import obvatia.bl.session.UserSession;
import obvatia.callback.CallbackManager;
import obvatia.callback.ICallbackManager;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Access of a client to the application server. After connect and login, every manager interface
 * of the server is returned as a dynamic proxy that sends its calls through the remote bridge
 * with the session of the logged-in user.
 * <p>
 * Server code calls it too; in the server's own JVM (no bridge connected) the managers are the
 * server's beans and the calls run in the session of the calling thread.
 */
public class ProxyAppServer implements IRemoteBridgeClientInvoker {

    private static final Logger log = Logger.getLogger(ProxyAppServer.class);

    /**
     * Created lazily in getInstance, under the class lock.
     */
    private static ProxyAppServer instance;

    private IRemoteBridge remoteBridge;
    private String host;
    private int port;
    private UserSession userSession;
    /**
     * Each proxy keeps the session UUID it was built with. The cache must therefore be cleared
     * whenever the bridge or the session changes, as connect, login and logout do.
     */
    private final Map<Class<?>, Object> sessionProxies = new HashMap<Class<?>, Object>();
    /**
     * Module lists per plant code, fetched at most once per connection; only connect resets them.
     */
    private Map<String, Map<String, String>> moduleLists;

    private ProxyAppServer() {
    }

    public static synchronized ProxyAppServer getInstance() {
        if (instance == null) {
            instance = new ProxyAppServer();
        }
        return instance;
    }

    /**
     * Looks up the remote bridge of the application server on host:port. Proxies of an earlier
     * connection are dropped.
     */
    public synchronized void connect(String host, int port) throws RemoteException, NamingException {
        // The lookup runs before any field changes, so a failed connect leaves the previous
        // connection intact.
        this.remoteBridge = ProxyAppServerCommon.retreiveRemoteBridgeServerMgr(false, host, port);
        this.host = host;
        this.port = port;
        this.sessionProxies.clear();
        this.moduleLists = null;
    }

    /**
     * Logs the user in on the connected server; the returned session is used by every later call.
     */
    public UserSession login(String userName, String password, String stationNumber, String ipAddress, int portClient,
            String clientVersion) throws Exception {
        // Runs outside the lock, so a slow remote login does not block the synchronized methods.
        // The login proxy carries no session.
        UserSession session = getAppServerMgr().login(userName, password, false, stationNumber, ipAddress, portClient,
                clientVersion, false);
        synchronized (this) {
            this.userSession = session;
            // Proxies built before login hold a null session UUID; clearing the cache makes
            // getService rebuild them with the new session.
            this.sessionProxies.clear();
        }
        return session;
    }

    /**
     * Ends the session of the logged-in user on the server; later calls need a new login.
     */
    public void logout() {
        UserSession session;
        synchronized (this) {
            session = userSession;
            userSession = null;
            sessionProxies.clear();
        }
        // Inside the server's JVM (no bridge) nothing is sent; only the local state is cleared.
        if (session != null && remoteBridge != null) {
            getAppServerMgr().logout(session.getSessionUUID());
        }
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * True when the calls go to a remote application server, false inside the server's JVM.
     */
    public boolean isRemote() {
        return remoteBridge != null;
    }

    @Override
    public RemoteInvocationResult invoke(RemoteInvocation invocation) throws Exception {
        // Read once, so a concurrent connect cannot swap the bridge between the check and the
        // call.
        IRemoteBridge bridge = remoteBridge;
        if (bridge == null) {
            throw new RemoteException("Not connected to an application server");
        }
        if (log.isDebugEnabled()) {
            log.debug("Remote call " + invocation);
        }
        return bridge.invoke(invocation);
    }

    /**
     * A server interface bound to the session of the logged-in user (remote), or the server's own
     * bean of that interface (in the server's JVM).
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getService(Class<T> serviceInterface) {
        // In the server's JVM nothing is cached; every call asks Main for the bean.
        if (remoteBridge == null) {
            return Main.getBean(serviceInterface);
        }
        Object proxy = sessionProxies.get(serviceInterface);
        if (proxy == null) {
            // Before login the UUID is null. Proxies built then are dropped at login.
            String sessionUUID = (userSession == null) ? null : userSession.getSessionUUID();
            proxy = Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class[]{serviceInterface},
                    new RemoteBridgeProxy(serviceInterface, this, sessionUUID));
            sessionProxies.put(serviceInterface, proxy);
        }
        return (T) proxy;
    }

    /**
     * Login, server address and versions; these calls need no session.
     */
    public IAppServerMgr getAppServerMgr() {
        if (remoteBridge == null) {
            return AppServer.getInstance();
        }
        // Not cached: each call builds a new proxy, and it carries no session UUID.
        return (IAppServerMgr) Proxy.newProxyInstance(IAppServerMgr.class.getClassLoader(), new Class[]{IAppServerMgr.class},
                new RemoteBridgeProxy(IAppServerMgr.class, this));
    }

    /**
     * System settings and modules of the application server.
     */
    public IAppServer getAppServer() {
        if (remoteBridge == null) {
            return AppServer.getInstance();
        }
        return getService(IAppServer.class);
    }

    /**
     * Progress of the jobs started by this client: the server's callback manager (remote), or the
     * callback manager of this process inside the server.
     */
    public ICallbackManager getCallbackManager() {
        if (remoteBridge == null) {
            return CallbackManager.getInstance();
        }
        return getService(ICallbackManager.class);
    }

    public IScanMgr getScanMgr() {
        return getService(IScanMgr.class);
    }

    public IGarmentMgr getGarmentMgr() {
        return getService(IGarmentMgr.class);
    }

    public IProductMgr getProductMgr() {
        return getService(IProductMgr.class);
    }

    public IConfigurationMgr getConfigurationMgr() {
        return getService(IConfigurationMgr.class);
    }

    public IApplicationAccessMgr getApplicationAccessMgr() {
        return getService(IApplicationAccessMgr.class);
    }

    public IBillingMgr getBillingMgr() {
        return getService(IBillingMgr.class);
    }

    /**
     * The plant of the current business unit: of the logged-in user, or of the calling thread's
     * session inside the server.
     */
    public Plant getCurrentPlant() {
        BusinessUnit businessUnit;
        if (remoteBridge == null) {
            Session session = AppServer.getCurrentSession();
            businessUnit = (session == null) ? null : session.getCurrentBusinessUnit();
        } else {
            businessUnit = (userSession == null) ? null : userSession.getBusinessUnit();
        }
        return (businessUnit == null) ? null : businessUnit.getPlant();
    }

    public long getCurrentSysUserID() {
        if (remoteBridge == null) {
            return AppServer.getCurrentSysUserID();
        }
        if (userSession == null || userSession.getSysUserProfile() == null) {
            // -1 means no user is logged in, or the session has no user profile.
            return -1;
        }
        return userSession.getSysUserProfile().getID();
    }

    public long getWorkstationID() {
        if (remoteBridge == null) {
            Session session = AppServer.getCurrentSession();
            return (session == null || session.getWorkstation() == null) ? -1 : session.getWorkstation().getID();
        }
        return (userSession == null) ? -1 : userSession.getWorkstationID();
    }

    /**
     * True when the plant has the module licensed and not expired. For the plant of the current
     * session the server checks it; for another plant the server's module list is consulted.
     */
    public boolean hasModule(String plantCode, String moduleCode) throws Exception {
        if (remoteBridge == null) {
            return AppServer.getInstance().hasModule(plantCode, moduleCode);
        }
        Plant currentPlant = getCurrentPlant();
        // For the current plant the server decides. Other plants go through the cached module
        // lists.
        if (currentPlant != null && currentPlant.getCode() != null && currentPlant.getCode().equals(plantCode)) {
            return getAppServer().hasModule(moduleCode);
        }
        Map<String, Map<String, String>> lists;
        synchronized (this) {
            if (moduleLists == null) {
                // Fetched under the lock, so concurrent callers fetch it only once. Other
                // synchronized calls wait until the remote call returns.
                moduleLists = getAppServer().retrieveModuleLists();
            }
            lists = moduleLists;
        }
        Map<String, String> modules = (lists == null) ? null : lists.get(plantCode);
        // Only the presence of the module code counts; the map's values are not read here.
        return modules != null && modules.containsKey(moduleCode);
    }

    public Object getSettingValue(Plant plant, String settingName) throws Exception {
        return getAppServer().getSettingValue(plant, settingName);
    }

    /**
     * Boolean setting of the current plant; a missing setting gives false.
     */
    public boolean getBooleanSettingValue(String settingName) throws Exception {
        // With no current plant, null is passed to the server.
        return getAppServer().getBooleanSettingValue(getCurrentPlant(), settingName);
    }

    public boolean getBooleanSettingValue(Plant plant, String settingName) throws Exception {
        return getAppServer().getBooleanSettingValue(plant, settingName);
    }

    public int getIntSettingValue(Plant plant, String settingName) throws Exception {
        return getAppServer().getIntSettingValue(plant, settingName);
    }

    public String getStringSettingValue(Plant plant, String settingName) throws Exception {
        return getAppServer().getStringSettingValue(plant, settingName);
    }

    /**
     * True when the setting of the current plant still holds its default value; a missing
     * setting gives false.
     */
    public boolean isSettingUsedAsDefault(String settingName) throws Exception {
        // The settings of the current plant; with no current plant, null is passed.
        Hashtable<String, SystemSettingMin> settings = getAppServer().getSystemSettingsList(getCurrentPlant());
        SystemSettingMin setting = (settings == null) ? null : settings.get(settingName);
        return setting != null && setting.isUsedAsDefault();
    }

    public String getCompanyShortName() {
        return getAppServerMgr().getCompanyShortName();
    }

    public String getApplicationServerName() {
        return getAppServerMgr().getApplicationServerName();
    }

    public int getApplicationServerPort() {
        return getAppServerMgr().getApplicationServerPort();
    }
}

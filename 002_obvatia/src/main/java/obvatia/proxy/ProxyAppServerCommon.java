package obvatia.proxy;

import obvatia.bl.IServerMgr;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;

import org.apache.log4j.Logger;

/**
 * Lookup of the remote bridge of an application server in the RMI registry of its host.
 */
public class ProxyAppServerCommon {

    private static final Logger log = Logger.getLogger(ProxyAppServerCommon.class);

    /**
     * Finds the remote bridge bound on host:port: the bridge of the application server, or the
     * one of the server manager.
     *
     * @param serverManagerBridge true for the server manager's bridge (server window): calls on
     *                            the interfaces the server manager implements (the callback
     *                            manager) are then addressed to the server manager
     * @param host      registry host, localhost when null
     * @param port      registry port
     * @throws ServiceUnavailableException when no registry answers on host:port
     * @throws NameNotFoundException       when the registry answers but no server is bound (stopped)
     */
    public static IRemoteBridge retreiveRemoteBridgeServerMgr(boolean serverManagerBridge, String host, int port)
            throws RemoteException, NamingException {
        // A null or blank host means localhost. Surrounding spaces are trimmed.
        String registryHost = (host == null || host.trim().length() == 0) ? "localhost" : host.trim();
        String name = serverManagerBridge ? IRemoteBridge.SERVER_MANAGER_BINDING_NAME : IRemoteBridge.BINDING_NAME;
        log.info("Looking up rmi://" + registryHost + ":" + port + "/" + name);
        // This makes no network contact. An absent registry shows up only at lookup, as the
        // ConnectException handled below.
        Registry registry = LocateRegistry.getRegistry(registryHost, port);
        try {
            final IRemoteBridge bridge = (IRemoteBridge) registry.lookup(name);
            if (!serverManagerBridge) {
                return bridge;
            }
            return new IRemoteBridge() {
                public RemoteInvocationResult invoke(RemoteInvocation invocation) throws Exception {
                    Class<?> target = invocation.getTargetInterface();
                    // Only calls on interfaces IServerMgr implements, other than IServerMgr
                    // itself, are readdressed to IServerMgr. Every other interface passes
                    // unchanged.
                    if (target != IServerMgr.class && target.isAssignableFrom(IServerMgr.class)) {
                        return bridge.invoke(invocation.retarget(IServerMgr.class));
                    }
                    return bridge.invoke(invocation);
                }
            };
        } catch (NotBoundException nbe) {
            // The registry answered but nothing is bound under the name, as when the server is
            // stopped.
            NameNotFoundException ne = new NameNotFoundException(name + " is not bound on "
                    + registryHost + ":" + port);
            ne.setRootCause(nbe);
            throw ne;
        } catch (java.rmi.ConnectException ce) {
            ServiceUnavailableException se = new ServiceUnavailableException("No RMI registry on " + registryHost + ":" + port);
            se.setRootCause(ce);
            throw se;
        }
    }
}

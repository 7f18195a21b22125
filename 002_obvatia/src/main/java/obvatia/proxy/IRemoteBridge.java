package obvatia.proxy;

import java.rmi.Remote;

/**
 * The single remote entry of the application server: every call of a client or of the server
 * GUI on a server interface arrives here as a RemoteInvocation.
 */
public interface IRemoteBridge extends Remote {

    /**
     * Name under which the bridge is bound in the RMI registry.
     */
    String BINDING_NAME = "RemoteBridge";

    /**
     * Name under which the server manager's bridge is bound; it stays bound while the
     * application server is stopped.
     */
    String SERVER_MANAGER_BINDING_NAME = "ServerManager";

    /**
     * Declared as Exception, so a failure of the invoked server method, checked or not, can pass
     * back to the caller.
     */
    RemoteInvocationResult invoke(RemoteInvocation invocation) throws Exception;
}

package obvatia.proxy;

/**
 * Calling side of the remote bridge: sends an invocation to the server and returns its result.
 */
public interface IRemoteBridgeClientInvoker {

    /**
     * Same signature as IRemoteBridge.invoke, so an implementation can forward to a bridge
     * directly.
     */
    RemoteInvocationResult invoke(RemoteInvocation invocation) throws Exception;
}

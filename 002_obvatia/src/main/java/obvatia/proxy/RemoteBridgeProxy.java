package obvatia.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Invocation handler of the dynamic proxies of server interfaces: each call is packed into a
 * RemoteInvocation, sent through the invoker, and its result returned or its exception thrown.
 * Object methods (toString, equals, hashCode) are answered locally.
 */
public class RemoteBridgeProxy implements InvocationHandler {

    private final Class<?> targetInterface;
    private final IRemoteBridgeClientInvoker invoker;
    private final String sessionUUID;

    public RemoteBridgeProxy(Class<?> targetInterface, IRemoteBridgeClientInvoker invoker) {
        this(targetInterface, invoker, null);
    }

    public RemoteBridgeProxy(Class<?> targetInterface, IRemoteBridgeClientInvoker invoker, String sessionUUID) {
        this.targetInterface = targetInterface;
        this.invoker = invoker;
        this.sessionUUID = sessionUUID;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Only equals, hashCode and toString of Object reach the handler, and they are answered
        // here, never sent to the server. equals compares identity, so two proxies of one
        // interface are unequal.
        if (method.getDeclaringClass() == Object.class) {
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return "Proxy of " + targetInterface.getName();
            }
        }
        RemoteInvocation invocation = new RemoteInvocation(targetInterface, method, args, sessionUUID);
        RemoteInvocationResult result = invoker.invoke(invocation);
        if (result == null) {
            return null;
        }
        // recreate throws the remote exception as is. A checked exception that the interface
        // method does not declare reaches the caller wrapped in UndeclaredThrowableException by
        // the proxy.
        return result.recreate();
    }

    public Class<?> getTargetInterface() {
        return targetInterface;
    }

    public String getSessionUUID() {
        return sessionUUID;
    }
}

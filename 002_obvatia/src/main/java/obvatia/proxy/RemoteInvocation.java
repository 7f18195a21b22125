package obvatia.proxy;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One call sent over the remote bridge: the interface and method called on the server, the
 * arguments and the session of the caller (null for calls of the server GUI, which run in the
 * server session). A Method is not serializable, so the method travels as name and parameter types.
 */
public class RemoteInvocation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Class<?> targetInterface;
    private final String methodName;
    private final Class<?>[] parameterTypes;
    private final ArrayList<Object> arguments;
    private final String sessionUUID;
    /**
     * A Method is not serializable. After crossing the wire this is null until getLocalMethod
     * looks it up again.
     */
    private transient Method localMethod;

    public RemoteInvocation(Class<?> targetInterface, Method method, Object[] args, String sessionUUID) {
        this.targetInterface = targetInterface;
        this.methodName = method.getName();
        this.parameterTypes = method.getParameterTypes();
        // The proxy passes null args for a method without parameters. That gives an empty list, so
        // arguments is never null.
        this.arguments = (args == null) ? new ArrayList<Object>() : new ArrayList<Object>(Arrays.asList(args));
        this.sessionUUID = sessionUUID;
        this.localMethod = method;
    }

    /**
     * Used only by retarget. localMethod stays null so the method is looked up on the new
     * interface.
     */
    private RemoteInvocation(Class<?> targetInterface, String methodName, Class<?>[] parameterTypes, ArrayList<Object> arguments,
            String sessionUUID) {
        this.targetInterface = targetInterface;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
        this.arguments = arguments;
        this.sessionUUID = sessionUUID;
    }

    /**
     * The same call addressed to another interface of the server (one that declares the method
     * too, e.g. a sub-interface).
     */
    public RemoteInvocation retarget(Class<?> newTargetInterface) {
        // The new invocation shares the argument list and parameter types with this one, so a
        // change through getArguments shows in both.
        return new RemoteInvocation(newTargetInterface, methodName, parameterTypes, arguments, sessionUUID);
    }

    public Class<?> getTargetInterface() {
        return targetInterface;
    }

    public String getMethodName() {
        return methodName;
    }

    public Class<?>[] getParameterTypes() {
        return parameterTypes;
    }

    public List<Object> getArguments() {
        // This is the list of the invocation itself, not a copy.
        return arguments;
    }

    public String getSessionUUID() {
        return sessionUUID;
    }

    /**
     * The called method, looked up again on the target interface after the invocation crossed
     * the wire.
     */
    public Method getLocalMethod() throws NoSuchMethodException {
        if (localMethod == null) {
            // getMethod also finds public methods inherited from super-interfaces. It throws
            // NoSuchMethodException when the target interface has no public method with this name
            // and these parameter types, for example after retarget to an interface that does not
            // declare it.
            localMethod = targetInterface.getMethod(methodName, parameterTypes);
        }
        return localMethod;
    }

    @Override
    public String toString() {
        return targetInterface.getSimpleName() + "." + methodName + arguments;
    }
}

package obvatia.proxy;

import java.io.Serializable;

/**
 * Outcome of a remote invocation: the value the target method returned, or the exception it
 * threw, which the calling side throws again.
 */
public class RemoteInvocationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each constructor sets only one of the two fields. A null value without an exception stands
     * for a method that returned null or is void.
     */
    private Object value;
    private Throwable exception;

    public RemoteInvocationResult(Object value) {
        this.value = value;
    }

    public RemoteInvocationResult(Throwable exception) {
        this.exception = exception;
    }

    public Object getValue() {
        return value;
    }

    public Throwable getException() {
        return exception;
    }

    public boolean hasException() {
        return exception != null;
    }

    /**
     * Returns the value, or throws the exception of the remote call.
     */
    public Object recreate() throws Throwable {
        if (exception != null) {
            // Thrown as is, not wrapped, so callers can catch the type the method declares.
            throw exception;
        }
        return value;
    }
}

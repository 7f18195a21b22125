package obvatia.bl.session;

import obvatia.exceptions.ServerArchipelException;

/**
 * A function that may throw the server exception, for code run inside the server session.
 */
@FunctionalInterface
public interface ArchipelFunction<T, R> {

    /**
     * This is named accept, as in ArchipelConsumer, yet it returns the function's result.
     */
    R accept(T t) throws ServerArchipelException;
}

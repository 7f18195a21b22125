package obvatia.bl.session;

import obvatia.exceptions.ServerArchipelException;

/**
 * A consumer that may throw the server exception, for code run inside the server session.
 */
@FunctionalInterface
public interface ArchipelConsumer<T> {

    /**
     * Like Consumer.accept, but it may throw ServerArchipelException, which a plain Consumer
     * cannot.
     */
    void accept(T t) throws ServerArchipelException;
}

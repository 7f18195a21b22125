package obvatia.dal;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Register of the transactions a pooling transaction manager has handed out and not yet closed,
 * keyed by the transaction's unique ID.
 */
public final class ConnectionPoolUtils {

    /**
     * A ConcurrentHashMap, so registering and removing may happen on different threads; it holds
     * only transactions not yet closed.
     */
    private static final ConcurrentHashMap<String, Transaction> transPool = new ConcurrentHashMap<String, Transaction>();

    private ConnectionPoolUtils() {
    }

    public static void addInTransPool(String uniqueID, Transaction trans) {
        // A null ID or transaction throws NullPointerException; registering an ID again replaces
        // the earlier transaction.
        transPool.put(uniqueID, trans);
    }

    public static void removeFromTransPool(String uniqueID) {
        // An unknown ID is ignored.
        transPool.remove(uniqueID);
    }

    /**
     * Forgets all registered transactions (when the pool is shut down).
     */
    public static void clearTransPool() {
        transPool.clear();
    }
}

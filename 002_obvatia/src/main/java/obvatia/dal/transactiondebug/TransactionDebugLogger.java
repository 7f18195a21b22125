package obvatia.dal.transactiondebug;

import org.apache.log4j.Logger;

/**
 * Switch and sink of the transaction debugging: while enabled, every new transaction wraps its
 * connection in an ABSConnection, which writes the SQL run and the commits / rollbacks of the
 * transaction to the log "obvatia.dal.transactiondebug".
 */
public final class TransactionDebugLogger {

    private static final TransactionDebugLogger instance = new TransactionDebugLogger();

    private final Logger logger = Logger.getLogger(TransactionDebugLogger.class.getPackage().getName());

    /**
     * Volatile so that a change made on one thread is seen by threads creating transactions later,
     * without locking.
     */
    private volatile boolean enabled = false;

    private TransactionDebugLogger() {
    }

    public static TransactionDebugLogger getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Applies to the transactions created afterwards.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Writes one line for the transaction, for example "[TRANS12 - ...] commit".
     */
    public void log(String transactionID, String message) {
        // Checked again at write time, so lines stop as soon as the switch is turned off, even for
        // connections wrapped while it was on.
        if (enabled) {
            logger.info("[" + transactionID + "] " + message);
        }
    }
}

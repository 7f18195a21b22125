package obvatia.util;

/**
 * Listener told when a process shown in a progress dialog starts and finishes.
 */
public interface ABSProcessListener {

    void processStarted();

    /**
     * The counterpart of processStarted for the same process.
     */
    void processFinished();
}

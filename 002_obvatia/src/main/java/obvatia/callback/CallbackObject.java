package obvatia.callback;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Handle through which a long job reports its progress: messages, two progress bars, the
 * processed objects and its end, and through which it learns that the user cancelled it. The
 * client creates it with a unique identifier and passes it to the server call; on the server the
 * reports are kept by the callback manager under that identifier, where the client polls them.
 */
public class CallbackObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All messages share one list; these prefixes are what set warnings and errors apart from
     * plain messages.
     */
    private static final String WARNING_PREFIX = "WARNING: ";
    private static final String ERROR_PREFIX = "ERROR: ";

    private final String identifier;
    /**
     * This flag lives only in this object and is not part of the job state kept by the manager.
     */
    private boolean reconnected = false;

    public CallbackObject(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * True after the client reconnected to another server; the polling thread then resends the
     * messages and clears the flag.
     */
    public boolean isReconnected() {
        return reconnected;
    }

    public void setReconnected(boolean reconnected) {
        this.reconnected = reconnected;
    }

    /**
     * Goes through the singleton of the process this object is in. Every call, including the
     * read-only ones, creates the job entry if it does not exist yet.
     */
    private CallbackObjectUpdate job() {
        return CallbackManager.getInstance().getOrCreateJob(identifier);
    }

    /**
     * Wakes a relay thread waiting on this object.
     */
    private void changed() {
        // notifyAll requires holding this object's monitor. It wakes only threads waiting on this
        // object, not on the manager.
        synchronized (this) {
            notifyAll();
        }
    }

    public void startProcess() {
        job().setProcessStarted(true);
        changed();
    }

    public void setMessage(String message) {
        job().addMessage(message);
        changed();
    }

    public void setWarningMessage(String message) {
        job().addMessage(WARNING_PREFIX + message);
        changed();
    }

    public void setErrorMessage(String message) {
        job().addMessage(ERROR_PREFIX + message);
        changed();
    }

    public void setNoOfUnitsBar(int noOfUnits) {
        job().setNoOfUnitsBar(noOfUnits);
        changed();
    }

    public void setNoOfSubunitsBar(int noOfSubunits) {
        job().setNoOfSubunitsBar(noOfSubunits);
        changed();
    }

    public void incrementBar() {
        job().incrementBar();
        changed();
    }

    public void incrementSubUnitsBar() {
        job().incrementSubUnitsBar();
        changed();
    }

    /**
     * Changing the processed objects does not call changed, so waiting relay threads are not woken
     * by it.
     */
    public void addProcessedObject(Object processedObject) {
        job().addProcessedObject(processedObject);
    }

    public ArrayList getProcessedObjects() {
        return job().getProcessedObjects();
    }

    public void resetProcessedObjects() {
        job().resetProcessedObjects();
    }

    public boolean isProcessCancelled() {
        return job().isProcessCancelled();
    }

    public boolean isProcessEnded() {
        return job().isProcessEnded();
    }

    public void endProcess() {
        job().setProcessEnded(true);
        changed();
    }

    @Override
    public String toString() {
        return "CallbackObject " + identifier;
    }
}

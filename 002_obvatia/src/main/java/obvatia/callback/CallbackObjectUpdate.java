package obvatia.callback;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Progress of a long job as the server keeps it, and the copy of it a polling client receives:
 * started/cancelled/ended flags, the two progress bars, the messages and the processed objects.
 * A copy of type TYPE_RECONNECTED tells the client that it reconnected and must resend its view.
 */
public class CallbackObjectUpdate implements Serializable {

    /**
     * The fixed id keeps Java serialization between server and client from rejecting the class
     * when fields change; incompatible field changes still need both sides updated.
     */
    private static final long serialVersionUID = 1L;

    public static final int TYPE_UPDATE = 0;
    /**
     * Only a copy made by copy() carries a type other than TYPE_UPDATE.
     */
    public static final int TYPE_RECONNECTED = 99;

    private int type = TYPE_UPDATE;
    private boolean processStarted;
    private boolean processCancelled;
    private boolean processEnded;
    private int noOfUnitsBar;
    private int noOfSubunitsBar;
    private int currentNoOfUnitsBar;
    private int currentNoOfSubunitsBar;
    /** index (in the whole message list) of the first message held here */
    private int firstMessageIndex;
    private ArrayList<String> messages = new ArrayList<String>();
    private ArrayList<Object> processedObjects = new ArrayList<Object>();

    public CallbackObjectUpdate() {
    }

    /**
     * A copy holding the messages from index fromMessage on.
     */
    public synchronized CallbackObjectUpdate copy(int fromMessage, int copyType) {
        CallbackObjectUpdate copy = new CallbackObjectUpdate();
        copy.type = copyType;
        copy.processStarted = processStarted;
        copy.processCancelled = processCancelled;
        copy.processEnded = processEnded;
        copy.noOfUnitsBar = noOfUnitsBar;
        copy.noOfSubunitsBar = noOfSubunitsBar;
        copy.currentNoOfUnitsBar = currentNoOfUnitsBar;
        copy.currentNoOfSubunitsBar = currentNoOfSubunitsBar;
        // Clamps the start to the end of the held messages. Example: firstMessageIndex 10 with 5
        // messages and fromMessage 20 gives from 15, an empty copy.
        int from = Math.max(0, Math.min(fromMessage, firstMessageIndex + messages.size()));
        copy.firstMessageIndex = from;
        // A new list, because subList is a view of the live list that keeps growing while the copy
        // is sent. Example: firstMessageIndex 10, fromMessage 12 copies messages 12 to 14
        // (subList(2, 5)).
        copy.messages = new ArrayList<String>(messages.subList(Math.max(0, from - firstMessageIndex), messages.size()));
        // Processed objects are always copied whole, whatever fromMessage is; the list is new, the
        // objects in it are shared.
        copy.processedObjects = new ArrayList<Object>(processedObjects);
        return copy;
    }

    public int getType() {
        return type;
    }

    public synchronized boolean isProcessStarted() {
        return processStarted;
    }

    public synchronized void setProcessStarted(boolean processStarted) {
        this.processStarted = processStarted;
    }

    public synchronized boolean isProcessCancelled() {
        return processCancelled;
    }

    public synchronized void setProcessCancelled(boolean processCancelled) {
        this.processCancelled = processCancelled;
    }

    public synchronized boolean isProcessEnded() {
        return processEnded;
    }

    public synchronized void setProcessEnded(boolean processEnded) {
        this.processEnded = processEnded;
    }

    public synchronized int getNoOfUnitsBar() {
        return noOfUnitsBar;
    }

    /**
     * Sets the size of the main bar and restarts it.
     */
    public synchronized void setNoOfUnitsBar(int noOfUnitsBar) {
        this.noOfUnitsBar = noOfUnitsBar;
        this.currentNoOfUnitsBar = 0;
    }

    public synchronized int getNoOfSubunitsBar() {
        return noOfSubunitsBar;
    }

    /**
     * Sets the size of the sub bar and restarts it.
     */
    public synchronized void setNoOfSubunitsBar(int noOfSubunitsBar) {
        this.noOfSubunitsBar = noOfSubunitsBar;
        this.currentNoOfSubunitsBar = 0;
    }

    public synchronized int getCurrentNoOfUnitsBar() {
        return currentNoOfUnitsBar;
    }

    public synchronized int getCurrentNoOfSubunitsBar() {
        return currentNoOfSubunitsBar;
    }

    public synchronized void incrementBar() {
        currentNoOfUnitsBar++;
        // Each step of the main bar starts the sub bar over.
        currentNoOfSubunitsBar = 0;
    }

    public synchronized void incrementSubUnitsBar() {
        currentNoOfSubunitsBar++;
    }

    public synchronized void addMessage(String message) {
        messages.add(message);
    }

    /**
     * The messages from index fromIndex (counted over all messages of the job) on.
     */
    public synchronized ArrayList<String> getMessages(int fromIndex) {
        // Indexes count over the whole job, so this subtracts the first held index; a fromIndex
        // below it returns every held message.
        int start = Math.max(0, fromIndex - firstMessageIndex);
        if (start >= messages.size()) {
            return new ArrayList<String>();
        }
        return new ArrayList<String>(messages.subList(start, messages.size()));
    }

    public synchronized void addProcessedObject(Object processedObject) {
        processedObjects.add(processedObject);
    }

    /**
     * Returns a copy, so callers can't change the held list.
     */
    public synchronized ArrayList getProcessedObjects() {
        return new ArrayList<Object>(processedObjects);
    }

    public synchronized void resetProcessedObjects() {
        processedObjects.clear();
    }
}

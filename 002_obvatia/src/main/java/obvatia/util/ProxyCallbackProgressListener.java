package obvatia.util;

import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * Progress listener handed to long-running server jobs. It forwards the progress (start, end,
 * the two bars, messages, processed objects) to the callback object that the client polls, and
 * turns a cancel of the client into a ProcessCancelledException thrown from the next
 * setMessage or increment call. Without a callback object (job started by the scheduler) it only
 * keeps the state and writes the messages to the optional log writer.
 */
public class ProxyCallbackProgressListener {

    /**
     * The logger is created per runtime class, so subclasses log under their own name.
     */
    protected final Logger logger = Logger.getLogger(getClass());

    protected CallbackObject callbackObject;
    private boolean processStarted = false;
    private boolean processEnded = false;
    private int noOfUnitsBar = 0;
    private int noOfSubunitsBar = 0;
    private int currentNoOfUnitsBar = 0;
    private int currentNoOfSubunitsBar = 0;
    private Writer fileWriter = null;

    /** A listener without client: progress is only kept and logged. */
    public ProxyCallbackProgressListener() {
        this(null);
    }

    public ProxyCallbackProgressListener(CallbackObject callbackObject) {
        this.callbackObject = callbackObject;
    }

    public CallbackObject getCallbackObject() {
        return callbackObject;
    }

    /** Marks the process as started and tells the client. */
    public void startProcess() {
        processStarted = true;
        // Clears a previous end so the listener can run a further process.
        processEnded = false;
        if (callbackObject != null) {
            callbackObject.startProcess();
        }
    }

    /**
     * Marks the process as started without telling the client again, for a job that continues a
     * process already started by its caller.
     */
    public void setProcessAlreadyStarted() {
        // Leaves processEnded and the client untouched.
        processStarted = true;
    }

    public boolean isProcessStarted() {
        return processStarted;
    }

    public boolean isProcessEnded() {
        return processEnded;
    }

    /** True when the client asked to cancel the process. */
    public boolean isProcessCancelled() {
        // Without a callback object a process can never be cancelled through this listener.
        return callbackObject != null && callbackObject.isProcessCancelled();
    }

    /**
     * Throws ProcessCancelledException when the client cancelled the process.
     */
    public void checkProcessCancelled() {
        if (isProcessCancelled()) {
            throw new ProcessCancelledException();
        }
    }

    /** Sends an information message; throws ProcessCancelledException after a cancel. */
    public void setMessage(String message) {
        // The check comes first, so after a cancel the message is neither written nor sent.
        checkProcessCancelled();
        writeToFile(message);
        if (callbackObject != null) {
            callbackObject.setMessage(message);
        }
    }

    /** Sends a warning message (no cancel check). */
    public void setWarningMessage(String message) {
        writeToFile(message);
        if (callbackObject != null) {
            callbackObject.setWarningMessage(message);
        }
    }

    /** Sends an error message (no cancel check, it is used while handling failures). */
    public void setErrorMessage(String message) {
        writeToFile(message);
        if (callbackObject != null) {
            callbackObject.setErrorMessage(message);
        }
    }

    /** Sends the message that tells the user what was done before the cancel. */
    public void setCancelledMessage(String message) {
        // No cancel check, unlike setMessage, so this message still gets through after the cancel.
        // The client receives it as an ordinary message.
        writeToFile(message);
        if (callbackObject != null) {
            callbackObject.setMessage(message);
        }
    }

    public void setNoOfUnitsBar(int noOfUnits) {
        noOfUnitsBar = noOfUnits;
        // A new total restarts the current count at 0. The counts are not bounded by the totals.
        currentNoOfUnitsBar = 0;
        if (callbackObject != null) {
            callbackObject.setNoOfUnitsBar(noOfUnits);
        }
    }

    public int getNoOfUnitsBar() {
        return noOfUnitsBar;
    }

    public void setNoOfSubunitsBar(int noOfSubunits) {
        noOfSubunitsBar = noOfSubunits;
        currentNoOfSubunitsBar = 0;
        if (callbackObject != null) {
            callbackObject.setNoOfSubunitsBar(noOfSubunits);
        }
    }

    public int getNoOfSubunitsBar() {
        return noOfSubunitsBar;
    }

    public int getCurrentNoOfUnitsBar() {
        return currentNoOfUnitsBar;
    }

    public int getCurrentNoOfSubunitsBar() {
        return currentNoOfSubunitsBar;
    }

    /** Moves the main bar one unit on; throws ProcessCancelledException after a cancel. */
    public void incrementBar() {
        checkProcessCancelled();
        // The count rises only when no cancel is pending.
        currentNoOfUnitsBar++;
        if (callbackObject != null) {
            callbackObject.incrementBar();
        }
    }

    /** Moves the sub bar one unit on; throws ProcessCancelledException after a cancel. */
    public void incrementSubUnitsBar() {
        checkProcessCancelled();
        currentNoOfSubunitsBar++;
        if (callbackObject != null) {
            callbackObject.incrementSubUnitsBar();
        }
    }

    /** Adds an object (or its number) to the list of processed objects the client gets back. */
    public void addProcessedObject(Object processedObject) {
        // Processed objects are not written to the log writer.
        if (callbackObject != null) {
            callbackObject.addProcessedObject(processedObject);
        }
    }

    /**
     * Every message is also written to this writer (one line each) until it is set back to null.
     * The caller opens and closes the writer.
     */
    public void setFileWriter(Writer fileWriter) {
        this.fileWriter = fileWriter;
    }

    /** Marks the process as ended and tells the client. */
    public void endProcess() {
        processEnded = true;
        if (callbackObject != null) {
            callbackObject.endProcess();
        }
    }

    /** Ends the process started for the user of the session. */
    public void endProcess(Session session) {
        endProcess();
        // The guard avoids building the text and reading the profile when debug is off.
        if (logger.isDebugEnabled() && session != null && session.getSysUserProfile() != null) {
            logger.debug("Process ended for user " + session.getSysUserProfile().getName());
        }
    }

    private void writeToFile(String message) {
        if (fileWriter == null || message == null) {
            return;
        }
        try {
            // Each message ends in \r\n on every platform. The flush keeps the file complete if
            // the job dies.
            fileWriter.write(message + "\r\n");
            fileWriter.flush();
        } catch (IOException ex) {
            logger.warn("Cannot write progress message to log file: " + ex.getMessage());
            // The writer is dropped, not closed (the caller owns it), so a broken file gives one
            // warning instead of one per message.
            fileWriter = null;
        }
    }
}

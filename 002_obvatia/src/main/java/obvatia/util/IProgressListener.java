package obvatia.util;

import obvatia.callback.CallbackObject;

import java.util.ArrayList;

/**
 * Receiver of the progress of a (remote) process, fed by a callback thread: start and end of the
 * process, the two progress bars, the messages and the objects processed.
 */
public interface IProgressListener {

    void startProcess();

    /**
     * The windows in this package ignore a second call.
     */
    void endProcess();

    /**
     * The windows in this package treat negative counts as 0.
     */
    void setNoOfUnitsBar(int numberOfUnits);

    void setNoOfSubunitsBar(int numberOfSubunits);

    void setCurrentNoOfUnitsBar(int amountDone);

    void setCurrentNoOfSubunitsBar(int amountDone);

    /**
     * The job polls this to stop after the user cancelled.
     */
    boolean isProcessCancelled();

    boolean isProcessStarted();

    boolean isProcessEnded();

    /** Appends the messages to the progress window, if the listener has one. */
    void appendMessagesToWindow(ArrayList messages);

    /**
     * The windows in this package store an empty list when given null.
     */
    void setProcessedObjects(ArrayList processedObjects);

    void setCallbackObject(CallbackObject callbackObject);

    CallbackObject getCallbackObject();
}

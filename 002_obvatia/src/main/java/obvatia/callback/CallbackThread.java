/*
 * Forwards a job's progress from the callback manager to a progress listener. The constructor
 * registers the callback object with the local CallbackManagerLocal. run then asks the manager
 * from ProxyAppServer for updates about once a second, passes on any cancellation and hands each
 * update to relay. previousIdxMessages is shared between the poll and relay, so each poll asks
 * only for messages not yet shown. The loop ends when the job ends, on stopRelay or on an error,
 * and the finally block then removes the job from both managers.
 */
package obvatia.callback;

import obvatia.proxy.ProxyAppServer;
import obvatia.util.IProgressListener;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Relays the progress a job reports through a callback object to a progress listener (a progress
 * window or a logger), every second, until the job ends. The progress is polled from the callback
 * manager of ProxyAppServer: the server's (through the remote bridge) in a client, the process's
 * own inside the server.
 */
public class CallbackThread extends Thread {

    private static final Logger log = Logger.getLogger(CallbackThread.class);

    private static final long POLL_MILLIS = 1000L;

    private final IProgressListener progressListener;
    private final CallbackObject callbackObject;
    /**
     * Index of the first message not yet appended. relay raises it by the number of messages it
     * passed on, so after 3 messages it is 3 and the next poll starts there.
     */
    private int previousIdxMessages = 0;
    /**
     * Volatile because stopRelay sets it on another thread while run reads it.
     */
    private volatile boolean keepAlive = true;

    public CallbackThread(IProgressListener progressListener, CallbackObject callbackObject) {
        super("CallbackThread-" + callbackObject.getIdentifier());
        // Daemon, so a thread that is still polling does not keep the JVM from exiting.
        setDaemon(true);
        this.progressListener = progressListener;
        this.callbackObject = callbackObject;
        // Registered before run starts; the finally block of run removes it again.
        CallbackManagerLocal.getInstance().addCallbackObject(callbackObject);
    }

    @Override
    public void run() {
        ICallbackManager manager = ProxyAppServer.getInstance().getCallbackManager();
        try {
            while (keepAlive) {
                if (progressListener.isProcessCancelled()) {
                    // The cancellation is sent again every round while the listener reports it.
                    // The loop keeps polling until the job itself reports its end.
                    manager.cancelCallbackObject(callbackObject.getIdentifier());
                }
                CallbackObjectUpdate update = manager.getCallbackObjectUpdate(callbackObject.getIdentifier(), previousIdxMessages, false);
                if (update != null) {
                    relay(update);
                    if (update.isProcessEnded()) {
                        // Leaves only after relay, so the listener has already received the final
                        // counts and endProcess.
                        break;
                    }
                }
                // Waiting on the callback object's monitor lets stopRelay's notifyAll end the
                // pause early. Object.wait needs the monitor held, or it throws
                // IllegalMonitorStateException.
                synchronized (callbackObject) {
                    callbackObject.wait(POLL_MILLIS);
                }
            }
        } catch (InterruptedException ie) {
            // Restores the interrupt flag; the finally block still unregisters the job.
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            log.error("Progress relay failed for " + callbackObject.getIdentifier(), ex);
            // Ends the listener after a failure so it is not left in a running state.
            if (!progressListener.isProcessEnded()) {
                progressListener.endProcess();
            }
        } finally {
            try {
                // A failure here is only logged, so the local removal below still runs.
                manager.removeCallbackObject(callbackObject.getIdentifier());
            } catch (Exception ex) {
                log.warn("Progress of " + callbackObject.getIdentifier() + " not removed: " + ex);
            }
            CallbackManagerLocal.getInstance().removeCallbackObject(callbackObject.getIdentifier());
        }
    }

    private void relay(CallbackObjectUpdate update) {
        // Starts the listener only once, on the first update that reports the job started.
        if (update.isProcessStarted() && !progressListener.isProcessStarted()) {
            progressListener.startProcess();
        }
        progressListener.setNoOfUnitsBar(update.getNoOfUnitsBar());
        progressListener.setNoOfSubunitsBar(update.getNoOfSubunitsBar());
        progressListener.setCurrentNoOfUnitsBar(update.getCurrentNoOfUnitsBar());
        progressListener.setCurrentNoOfSubunitsBar(update.getCurrentNoOfSubunitsBar());
        ArrayList<String> messages = update.getMessages(previousIdxMessages);
        if (!messages.isEmpty()) {
            progressListener.appendMessagesToWindow(messages);
            previousIdxMessages += messages.size();
        }
        // The processed objects are set before endProcess, so they are in place when the listener
        // ends.
        if (update.isProcessEnded() && !progressListener.isProcessEnded()) {
            progressListener.setProcessedObjects(update.getProcessedObjects());
            progressListener.endProcess();
        }
    }

    /**
     * Stops relaying after the current round.
     */
    public void stopRelay() {
        // The loop checks this flag only after its current wait returns. notifyAll cuts that wait
        // short.
        keepAlive = false;
        synchronized (callbackObject) {
            callbackObject.notifyAll();
        }
    }
}

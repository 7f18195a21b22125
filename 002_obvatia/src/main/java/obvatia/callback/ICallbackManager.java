package obvatia.callback;

import obvatia.callback.server.ICallbackObjectServerElements;

import java.rmi.RemoteException;

/**
 * Progress relay between the server and its clients: jobs report through CallbackObjects
 * (identified by a string), clients poll the progress; server windows poll the server state.
 */
public interface ICallbackManager {

    /**
     * The progress of the job from message index previousIdxMessages on; null when the job is
     * unknown. When the client says it reconnected the answer is of type RECONNECTED.
     */
    CallbackObjectUpdate getCallbackObjectUpdate(String identifier, int previousIdxMessages, boolean reconnected)
            throws RemoteException;

    /**
     * The user cancelled the job; the job sees it through CallbackObject.isProcessCancelled.
     */
    void cancelCallbackObject(String identifier) throws RemoteException;

    /**
     * The client has ended the job.
     */
    void endCallbackObject(String identifier) throws RemoteException;

    /**
     * The client no longer follows the job; its progress is dropped.
     */
    void removeCallbackObject(String identifier) throws RemoteException;

    /**
     * Registers a server window; its first update then lists all users and processes.
     */
    void addCallbackObjectServer(String identifier) throws RemoteException;

    /**
     * Server state and the changes since the previous call of this window; null for a window
     * that is not registered (anymore).
     */
    ICallbackObjectServerElements getCallbackObjectServerUpdate(String identifier) throws RemoteException;
}

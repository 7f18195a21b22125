/*
 * Holds the process-wide state that long jobs and server windows poll. Jobs are kept by identifier
 * as CallbackObjectUpdate entries, created on first report and read back as copies from a given
 * message index. Each registered window has its own pending CallbackObjectServerElements. User,
 * process and log events are appended to every window's pending lists, and a poll hands those
 * lists over, replaces them with empty ones and adds a snapshot of the current server state.
 * Windows that stop polling are pruned at the next poll of any window, and every map is touched
 * only inside synchronized methods.
 */
package obvatia.callback;

import obvatia.callback.server.CallbackObjectServerElements;
import obvatia.callback.server.ICallbackObjectServerElements;
import obvatia.callback.server.PlantProcessSrv;
import obvatia.callback.server.User;
import obvatia.forms.PlantProcessUI;
import obvatia.forms.UserUI;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The server's callback manager (one per process). It keeps the progress of the running jobs by
 * identifier, and the state of the server for the server windows: the current users, processes
 * and settings, and per window the changes it has not fetched yet.
 */
public class CallbackManager implements ICallbackManager {

    private static final Logger log = Logger.getLogger(CallbackManager.class);

    /** a window that has not polled for this long is dropped (it polls every 5 seconds) */
    private static final long WINDOW_TIMEOUT_MILLIS = 10 * 60 * 1000L;

    private static CallbackManager instance;

    /**
     * Job progress by identifier. Entries stay until removeCallbackObject, and a later report
     * under the same identifier creates a fresh one.
     */
    private final Map<String, CallbackObjectUpdate> jobs = new HashMap<String, CallbackObjectUpdate>();

    /**
     * Only its server fields are used; each poll copies them into the update, so a window sees
     * current values rather than queued changes.
     */
    private final CallbackObjectServerElements serverState = new CallbackObjectServerElements();
    /**
     * Insertion-ordered by session ID, so new windows and getServerUsers list users in the order
     * they joined; re-adding an existing ID keeps its original position.
     */
    private final LinkedHashMap<Long, UserUI> users = new LinkedHashMap<Long, UserUI>();
    private final LinkedHashMap<Long, PlantProcessUI> processes = new LinkedHashMap<Long, PlantProcessUI>();
    /**
     * Changes not yet fetched, per window identifier; windowLastPoll holds the matching last-poll
     * times, and both maps gain and lose keys together.
     */
    private final Map<String, CallbackObjectServerElements> windows = new HashMap<String, CallbackObjectServerElements>();
    private final Map<String, Long> windowLastPoll = new HashMap<String, Long>();

    protected CallbackManager() {
    }

    public static synchronized CallbackManager getInstance() {
        if (instance == null) {
            instance = new CallbackManager();
        }
        return instance;
    }

    // ------------------------------------------------------------------ jobs

    /**
     * The progress of the job, created when the job reports for the first time.
     */
    synchronized CallbackObjectUpdate getOrCreateJob(String identifier) {
        // Lazy creation lets a job report, or be cancelled or ended, before anyone polls it.
        CallbackObjectUpdate job = jobs.get(identifier);
        if (job == null) {
            job = new CallbackObjectUpdate();
            jobs.put(identifier, job);
        }
        return job;
    }

    public synchronized CallbackObjectUpdate getCallbackObjectUpdate(String identifier, int previousIdxMessages, boolean reconnected) {
        CallbackObjectUpdate job = jobs.get(identifier);
        if (job == null) {
            return null;
        }
        // previousIdxMessages is how many messages the caller already has, and the copy clamps it.
        // With five messages and index 3 the copy carries messages 3 and 4, and an index past the
        // end gives none. A reconnected caller gets type TYPE_RECONNECTED.
        return job.copy(previousIdxMessages, reconnected ? CallbackObjectUpdate.TYPE_RECONNECTED : CallbackObjectUpdate.TYPE_UPDATE);
    }

    /**
     * Not synchronized itself, but getOrCreateJob and the setter both lock, so a cancel for a job
     * that has not reported yet creates its entry already marked cancelled.
     */
    public void cancelCallbackObject(String identifier) {
        getOrCreateJob(identifier).setProcessCancelled(true);
    }

    public void endCallbackObject(String identifier) {
        getOrCreateJob(identifier).setProcessEnded(true);
    }

    public synchronized void removeCallbackObject(String identifier) {
        jobs.remove(identifier);
    }

    // ------------------------------------------------------------------ server windows

    public synchronized void addCallbackObjectServer(String identifier) {
        // A new window is seeded with an ADDED entry for each current user and process so its
        // first poll shows the full lists; earlier logs are not replayed.
        CallbackObjectServerElements pending = new CallbackObjectServerElements();
        for (UserUI user : users.values()) {
            pending.getUsers().add(new User(user, User.ADDED));
        }
        for (PlantProcessUI process : processes.values()) {
            pending.getProcesses().add(new PlantProcessSrv(process, PlantProcessSrv.ADDED));
        }
        windows.put(identifier, pending);
        windowLastPoll.put(identifier, System.currentTimeMillis());
        log.info("Server window registered: " + identifier);
    }

    public synchronized ICallbackObjectServerElements getCallbackObjectServerUpdate(String identifier) {
        // Pruning runs only here, before the lookup, so a window that was idle too long gets null
        // on this very poll and must register again.
        dropIdleWindows();
        CallbackObjectServerElements pending = windows.get(identifier);
        if (pending == null) {
            return null;
        }
        windowLastPoll.put(identifier, System.currentTimeMillis());
        CallbackObjectServerElements update = new CallbackObjectServerElements();
        // Server fields are copied fresh on every poll, unlike users, logs and processes, which
        // are the changes queued since the last poll.
        update.setServerVersion(serverState.getServerVersion());
        update.setConnectionsSingleOpened(serverState.getConnectionsSingleOpened());
        update.setConnectionsFullOpened(serverState.getConnectionsFullOpened());
        update.setMaxConnectionsSingle(serverState.getMaxConnectionsSingle());
        update.setMaxConnectionsFull(serverState.getMaxConnectionsFull());
        update.setEnterpriseMode(serverState.isEnterpriseMode());
        update.setGuiState(serverState.getGuiState());
        update.setHostName(serverState.getHostName());
        update.setPortNumber(serverState.getPortNumber());
        update.setDbSID(serverState.getDbSID());
        update.setUser(serverState.getUser());
        update.setEnableButtons(serverState.getEnableButtons());
        update.setUsers(pending.getUsers());
        update.setLogs(pending.getLogs());
        update.setProcesses(pending.getProcesses());
        // The pending object is replaced rather than its lists cleared, because the update just
        // built holds those same list objects. Later events must go to new lists so nothing is
        // delivered twice or altered after hand-over.
        windows.put(identifier, new CallbackObjectServerElements());
        return update;
    }

    private void dropIdleWindows() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Long>> it = windowLastPoll.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> entry = it.next();
            // The comparison is strictly greater: with a last poll at 0 ms, a window is still kept
            // at 600000 ms and dropped at 600001 ms.
            if (now - entry.getValue() > WINDOW_TIMEOUT_MILLIS) {
                windows.remove(entry.getKey());
                it.remove();
            }
        }
    }

    /**
     * Server started (0) or stopped (2); the buttons of the windows follow.
     */
    public synchronized void setServerState(int guiState) {
        serverState.setGuiState(guiState);
        // Only state 0 enables the buttons. Any other value also empties users and processes
        // without queuing REMOVED entries, so later removal calls for those IDs return early.
        serverState.setEnableButtons(guiState == 0);
        if (guiState != 0) {
            users.clear();
            processes.clear();
        }
    }

    public synchronized void setServerInfo(String serverVersion, String hostName, int portNumber, String dbSID, String dbUser,
            boolean enterpriseMode) {
        serverState.setServerVersion(serverVersion);
        serverState.setHostName(hostName);
        serverState.setPortNumber(portNumber);
        serverState.setDbSID(dbSID);
        serverState.setUser(dbUser);
        serverState.setEnterpriseMode(enterpriseMode);
    }

    public synchronized void setConnections(long singleOpened, long fullOpened, long maxSingle, long maxFull) {
        serverState.setConnectionsSingleOpened(singleOpened);
        serverState.setConnectionsFullOpened(fullOpened);
        serverState.setMaxConnectionsSingle(maxSingle);
        serverState.setMaxConnectionsFull(maxFull);
    }

    public synchronized void addServerLog(String message) {
        // Logs go only to windows registered now; the manager keeps no log history.
        for (CallbackObjectServerElements pending : windows.values()) {
            pending.getLogs().add(message);
        }
    }

    public synchronized void serverUserAdded(String userName, long sessionID, boolean isSingleTask, String stationName) {
        UserUI user = new UserUI(userName, sessionID, isSingleTask, stationName);
        // A repeated session ID replaces the stored user and queues a second ADDED entry.
        users.put(sessionID, user);
        for (CallbackObjectServerElements pending : windows.values()) {
            pending.getUsers().add(new User(user, User.ADDED));
        }
    }

    public synchronized void serverUserUpdated(long sessionID, String stationName) {
        UserUI user = users.get(sessionID);
        if (user == null) {
            return;
        }
        // The stored user is changed in place while each window gets a new UserUI, so queued
        // entries keep the values of this call.
        user.setWorkstation(stationName);
        for (CallbackObjectServerElements pending : windows.values()) {
            pending.getUsers().add(new User(new UserUI(user.getName(), sessionID, user.isSingleTaskUser(), stationName), User.UPDATED));
        }
    }

    public synchronized void serverUserRemoved(long sessionID) {
        UserUI user = users.remove(sessionID);
        if (user == null) {
            return;
        }
        for (CallbackObjectServerElements pending : windows.values()) {
            pending.getUsers().add(new User(user, User.REMOVED));
        }
    }

    public synchronized void serverProcessAdded(long executionId, String plant, String description, Timestamp start,
            Timestamp end, int status) {
        PlantProcessUI process = new PlantProcessUI(executionId, plant, description, start, end, status);
        processes.put(executionId, process);
        for (CallbackObjectServerElements pending : windows.values()) {
            pending.getProcesses().add(new PlantProcessSrv(process, PlantProcessSrv.ADDED));
        }
    }

    public synchronized void serverProcessUpdated(long executionId, Timestamp end, int status) {
        PlantProcessUI process = processes.get(executionId);
        if (process == null) {
            return;
        }
        // As with users, the stored process is changed in place and each window receives a
        // separate snapshot carrying the new end and status.
        process.setEndTimestamp(end);
        process.setStatus(status);
        for (CallbackObjectServerElements pending : windows.values()) {
            pending.getProcesses().add(new PlantProcessSrv(new PlantProcessUI(executionId, process.getPlant(),
                    process.getPlantProcessDescription(), process.getStartTimestamp(), end, status), PlantProcessSrv.UPDATED));
        }
    }

    public synchronized void serverProcessRemoved(long executionId) {
        PlantProcessUI process = processes.remove(executionId);
        if (process == null) {
            return;
        }
        for (CallbackObjectServerElements pending : windows.values()) {
            pending.getProcesses().add(new PlantProcessSrv(process, PlantProcessSrv.REMOVED));
        }
    }

    /**
     * The connected users as the windows show them.
     */
    public synchronized ArrayList<UserUI> getServerUsers() {
        // Returns a copy so callers can iterate without holding the manager's lock.
        return new ArrayList<UserUI>(users.values());
    }

    /**
     * The plant process executions as the windows show them.
     */
    public synchronized ArrayList<PlantProcessUI> getServerProcesses() {
        return new ArrayList<PlantProcessUI>(processes.values());
    }
}

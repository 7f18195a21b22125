/*
 * Each display method wraps its call to the wrapped window in a lambda and passes it to
 * onEventThread. A call made off the event thread returns before the window changes, and the
 * queued calls run later in the order they were posted. A call made on the event thread runs at
 * once, so it can act ahead of calls still waiting in the queue.
 */
package obvatia.proxy;

import java.sql.Timestamp;

import javax.swing.SwingUtilities;

/**
 * Passes the server's display calls to the server window on the Swing event thread, so that
 * worker threads (connection retries, callbacks, processes) can call it directly.
 */
public class ProxyServerUI implements IServerUI {

    /**
     * Every call is forwarded to this window without a null check. If it is null, the failure
     * happens later inside the queued task on the event thread, not in the caller.
     */
    private final IServerUI serverUI;

    public ProxyServerUI(IServerUI serverUI) {
        this.serverUI = serverUI;
    }

    /**
     * Running inline on the event thread avoids a needless delay. On any other thread, invokeLater
     * returns at once and only queues the work.
     */
    private void onEventThread(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    public void showState(final int state) {
        onEventThread(() -> serverUI.showState(state));
    }

    public void addMessage(final String msg) {
        onEventThread(() -> serverUI.addMessage(msg));
    }

    public void setTitle(final String hostName, final int portNumber, final String dbSID, final String dbUser) {
        onEventThread(() -> serverUI.setTitle(hostName, portNumber, dbSID, dbUser));
    }

    public void addUser(final String userName, final long sessionID, final boolean isSingleTask, final String stationName) {
        onEventThread(() -> serverUI.addUser(userName, sessionID, isSingleTask, stationName));
    }

    public void updateUser(final long sessionID, final String stationName) {
        onEventThread(() -> serverUI.updateUser(sessionID, stationName));
    }

    public void removeUser(final long sessionID) {
        onEventThread(() -> serverUI.removeUser(sessionID));
    }

    /**
     * The lambda captures the Timestamp references, not copies of them. If the caller changes a
     * Timestamp after this call but before the task runs, the window shows the changed time.
     */
    public void addPlantProcess(final long executionId, final String plant, final String plantProcessDescription,
            final Timestamp startTimestamp, final Timestamp endTimestamp, final int status) {
        onEventThread(() -> serverUI.addPlantProcess(executionId, plant, plantProcessDescription, startTimestamp,
                endTimestamp, status));
    }

    public void updatePlantProcess(final long executionId, final Timestamp endTimestamp, final int status) {
        onEventThread(() -> serverUI.updatePlantProcess(executionId, endTimestamp, status));
    }

    public void removePlantProcess(final long executionId) {
        onEventThread(() -> serverUI.removePlantProcess(executionId));
    }

    public void setConnectionsSingleOpened(final long openedConnections) {
        onEventThread(() -> serverUI.setConnectionsSingleOpened(openedConnections));
    }

    public void setConnectionsFullOpened(final long openedConnections) {
        onEventThread(() -> serverUI.setConnectionsFullOpened(openedConnections));
    }

    public void setMaxConnectionsSingle(final long maxConnections) {
        onEventThread(() -> serverUI.setMaxConnectionsSingle(maxConnections));
    }

    public void setMaxConnectionsFull(final long maxConnections) {
        onEventThread(() -> serverUI.setMaxConnectionsFull(maxConnections));
    }

    public void enableButtons(final boolean enable) {
        onEventThread(() -> serverUI.enableButtons(enable));
    }

    /**
     * The refresh is queued like any other call, so it runs after updates that other threads
     * posted earlier.
     */
    public void updateUI() {
        onEventThread(() -> serverUI.updateUI());
    }
}

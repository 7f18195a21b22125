package obvatia.callback.server;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Server state sent to a server window by the callback manager (see ICallbackObjectServerElements).
 */
public class CallbackObjectServerElements implements ICallbackObjectServerElements, Serializable {

    /**
     * Fixed id: a serialized instance only reads back if server and window use compatible versions
     * of the class.
     */
    private static final long serialVersionUID = 1L;

    /** version shown in the title */
    private String serverVersion;
    /** open sessions of single-task users */
    private long connectionsSingleOpened;
    /** open sessions of full-task users */
    private long connectionsFullOpened;
    /** licensed single-task sessions */
    private long maxConnectionsSingle;
    /** licensed full-task sessions */
    private long maxConnectionsFull;
    /** enterprise module licensed */
    private boolean enterpriseMode;
    /** server state: 0 started, 2 stopped, 5 not connected; -1 unknown */
    private int guiState = -1;
    /** host of the application server */
    private String hostName;
    /** RMI port of the application server */
    private int portNumber;
    /** database name */
    private String dbSID;
    /** database user */
    private String user;
    /** buttons of the pages enabled (server started) */
    private boolean enableButtons;
    /** user changes since the previous update */
    private ArrayList<User> users = new ArrayList<User>();
    /** log lines since the previous update */
    private ArrayList<String> logs = new ArrayList<String>();
    /** plant process changes since the previous update */
    private ArrayList<PlantProcessSrv> processes = new ArrayList<PlantProcessSrv>();

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    /**
     * Counts of open sessions; the max values below hold the licensed limits.
     */
    public long getConnectionsSingleOpened() {
        return connectionsSingleOpened;
    }

    public void setConnectionsSingleOpened(long connectionsSingleOpened) {
        this.connectionsSingleOpened = connectionsSingleOpened;
    }

    public long getConnectionsFullOpened() {
        return connectionsFullOpened;
    }

    public void setConnectionsFullOpened(long connectionsFullOpened) {
        this.connectionsFullOpened = connectionsFullOpened;
    }

    public long getMaxConnectionsSingle() {
        return maxConnectionsSingle;
    }

    public void setMaxConnectionsSingle(long maxConnectionsSingle) {
        this.maxConnectionsSingle = maxConnectionsSingle;
    }

    public long getMaxConnectionsFull() {
        return maxConnectionsFull;
    }

    public void setMaxConnectionsFull(long maxConnectionsFull) {
        this.maxConnectionsFull = maxConnectionsFull;
    }

    public boolean isEnterpriseMode() {
        return enterpriseMode;
    }

    public void setEnterpriseMode(boolean enterpriseMode) {
        this.enterpriseMode = enterpriseMode;
    }

    /**
     * Returns -1 until the state is set: 0 started, 2 stopped, 5 not connected.
     */
    public int getGuiState() {
        return guiState;
    }

    public void setGuiState(int guiState) {
        this.guiState = guiState;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public String getDbSID() {
        return dbSID;
    }

    public void setDbSID(String dbSID) {
        this.dbSID = dbSID;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public boolean getEnableButtons() {
        return enableButtons;
    }

    public void setEnableButtons(boolean enableButtons) {
        this.enableButtons = enableButtons;
    }

    /**
     * Returns the held list itself, not a copy; changes made through it show in this object. It
     * holds only changes since the previous update.
     */
    public ArrayList<User> getUsers() {
        return users;
    }

    /**
     * Replaces the list; a null set here is returned as is by getUsers.
     */
    public void setUsers(ArrayList<User> users) {
        this.users = users;
    }

    /**
     * The held list of log lines, not a copy; only lines since the previous update.
     */
    public ArrayList<String> getLogs() {
        return logs;
    }

    public void setLogs(ArrayList<String> logs) {
        this.logs = logs;
    }

    /**
     * The held list itself; each entry says whether the process was added, updated or removed.
     */
    public ArrayList<PlantProcessSrv> getProcesses() {
        return processes;
    }

    public void setProcesses(ArrayList<PlantProcessSrv> processes) {
        this.processes = processes;
    }
}

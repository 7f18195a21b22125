/*
 * Getters and setters for the application-server state that a server window shows, as returned by
 * ICallbackManager.getCallbackObjectServerUpdate. The users, logs and processes lists hold only
 * the changes since that window's previous update. Each User and PlantProcessSrv entry says
 * whether it was added, updated or removed, so the window applies them to what it already shows.
 */
package obvatia.callback.server;

import java.util.ArrayList;

/**
 * State of the application server as the server window shows it, with the changes of users,
 * log lines and plant processes since the window's previous update.
 */
public interface ICallbackObjectServerElements {

    String getServerVersion();

    void setServerVersion(String serverVersion);

    long getConnectionsSingleOpened();

    void setConnectionsSingleOpened(long connectionsSingleOpened);

    long getConnectionsFullOpened();

    void setConnectionsFullOpened(long connectionsFullOpened);

    /**
     * Licensed limit matching the open count of the same task type above.
     */
    long getMaxConnectionsSingle();

    void setMaxConnectionsSingle(long maxConnectionsSingle);

    long getMaxConnectionsFull();

    void setMaxConnectionsFull(long maxConnectionsFull);

    boolean isEnterpriseMode();

    void setEnterpriseMode(boolean enterpriseMode);

    /**
     * In CallbackObjectServerElements: 0 started, 2 stopped, 5 not connected, -1 unknown.
     */
    int getGuiState();

    void setGuiState(int guiState);

    String getHostName();

    void setHostName(String hostName);

    int getPortNumber();

    void setPortNumber(int portNumber);

    String getDbSID();

    void setDbSID(String dbSID);

    String getUser();

    void setUser(String user);

    boolean getEnableButtons();

    void setEnableButtons(boolean enableButtons);

    ArrayList<User> getUsers();

    void setUsers(ArrayList<User> users);

    ArrayList<String> getLogs();

    void setLogs(ArrayList<String> logs);

    ArrayList<PlantProcessSrv> getProcesses();

    void setProcesses(ArrayList<PlantProcessSrv> processes);
}

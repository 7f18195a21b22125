package obvatia.proxy;

import java.sql.Timestamp;

/**
 * What the server shows in its window: state, log lines, connected users and running plant
 * processes. State codes: 0 started, 2 stopped, 4 connecting, 5 not connected, 6 connected.
 */
public interface IServerUI {

    /**
     * Worker threads call this; ProxyServerUI moves each call onto the Swing event thread. state
     * takes the codes listed above.
     */
    void showState(int state);

    void addMessage(String msg);

    void setTitle(String hostName, int portNumber, String dbSID, String dbUser);

    void addUser(String userName, long sessionID, boolean isSingleTask, String stationName);

    void updateUser(long sessionID, String stationName);

    void removeUser(long sessionID);

    void addPlantProcess(long executionId, String plant, String plantProcessDescription, Timestamp startTimestamp,
            Timestamp endTimestamp, int status);

    void updatePlantProcess(long executionId, Timestamp endTimestamp, int status);

    void removePlantProcess(long executionId);

    /**
     * Single and full connections are counted separately; each opened count pairs with the maximum
     * of the same kind.
     */
    void setConnectionsSingleOpened(long openedConnections);

    void setConnectionsFullOpened(long openedConnections);

    void setMaxConnectionsSingle(long maxConnections);

    void setMaxConnectionsFull(long maxConnections);

    void enableButtons(boolean enable);

    void updateUI();
}

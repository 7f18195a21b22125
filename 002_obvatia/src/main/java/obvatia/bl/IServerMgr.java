package obvatia.bl;

import obvatia.callback.ICallbackManager;
import obvatia.exceptions.ServerArchipelException;

import java.io.File;
import java.util.Date;
import java.util.TreeMap;

/**
 * The server manager as the server window and the database tools use it, locally or through the
 * remote bridge: life cycle of the application server (state 0 started, 1 closing, 2 stopped,
 * 3 initializing), its users and processes, database settings and script runs. It is also the
 * callback manager of the server windows.
 */
public interface IServerMgr extends ICallbackManager {

    /**
     * Answers 0 started, 1 closing, 2 stopped or 3 initializing, as in the ServerMgr constants.
     */
    int getServerState();

    void startServer() throws ServerArchipelException;

    void stopServer();

    boolean hasConnectedUsers();

    /**
     * Declared to throw because the answer comes from the application server.
     */
    boolean hasInProgressProcesses() throws ServerArchipelException;

    boolean isKeyCheck();

    Date getDateOfServer();

    /**
     * Re-sends the connected users and the settings to the server windows.
     */
    void refresh();

    /**
     * Logs the session out.
     */
    void disconnect(long sessionKey);

    /**
     * The ID is the one of the run as shown in the processes list of the server windows.
     */
    void killProcessExecution(long executionId);

    boolean isEnterpriseModuleEnabled();

    String getDBSid();

    String getDBUser();

    String getDBConnectionURL();

    String getDatabaseHomeDir();

    /**
     * How database updates are run: "script" (sqlplus per script) or "procedure".
     */
    String getDBUpdateType();

    /**
     * For each version, the name of its last update script.
     */
    TreeMap<String, String> getLastScriptList();

    void retrieveVersions() throws ServerArchipelException;

    /**
     * Can be null while the application server is not started.
     */
    VersionDto getDBVersion();

    VersionDto getServerVer();

    /**
     * Work done after each update script ran; answers an error code (0 for success).
     */
    int afterScriptExecutionAction(File script);

    void addToLog(String message);

    /**
     * Only logs. Unlike handle, it never throws back to the caller.
     */
    void handleWithLogOnly(Exception e, String message);

    /**
     * May end by throwing a ServerArchipelException, so callers must not count on returning
     * normally.
     */
    void handle(Exception e) throws ServerArchipelException;
}

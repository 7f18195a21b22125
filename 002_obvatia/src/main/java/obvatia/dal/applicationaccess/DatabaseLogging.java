/*
 * Tags an Oracle connection with the current user, workstation, business unit, caller and
 * application server by running anonymous PL/SQL blocks that call DBMS_SESSION and
 * DBMS_APPLICATION_INFO. updateConnectionInfoForServer and updateConnectionInfoForSession gather
 * the raw values, the eight-argument updateConnectionInfo formats them, and the six-argument
 * overload truncates and executes them; cleanConnectionInfo clears them again. The stack-trace
 * setting and the logAppServerNotCreated flag are state shared across calls. Statement failures
 * are logged, not rethrown.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.session.AppServer;
import obvatia.bl.session.DatabaseSettingsLoggingInfo;
import obvatia.bl.session.Session;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ExceptionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.springframework.stereotype.Repository;

@Repository
public class DatabaseLogging {

    /**
     * Both entry points read isLogStackTraceAppServer from this without a null check, so the
     * setter must not be given null.
     */
    private DatabaseSettingsLoggingInfo databaseSettingsLoggingInfo = new DatabaseSettingsLoggingInfo();

    /**
     * Defaults to false. It only decides whether a failed AppServer lookup is logged on the server
     * path, since the session path logs that failure regardless.
     */
    private boolean logAppServerNotCreated;

    public DatabaseSettingsLoggingInfo getDatabaseSettingsLoggingInfo() {
        return databaseSettingsLoggingInfo;
    }

    public void setDatabaseSettingsLoggingInfo(DatabaseSettingsLoggingInfo databaseSettingsLoggingInfo) {
        this.databaseSettingsLoggingInfo = databaseSettingsLoggingInfo;
    }

    /**
     * String.valueOf and append both render null as "null". So ("PlantDao", "load") gives
     * "PlantDao.load" and (null, "load") gives "null.load".
     */
    private String getFormattedStackTracePart(String callerClass, String callerMethodName) {
        String partOfStackTrace = new StringBuilder(String.valueOf(callerClass)).append(".").append(callerMethodName).toString();
        return partOfStackTrace;
    }

    /**
     * Passes user ID -1 with no user, workstation or unit, so identifier and action both become
     * "SERVER". If AppServer fails before host is read, both stay null and the module reads
     * "ABSSoluteApp@null:null".
     */
    public void updateConnectionInfoForServer(Connection conn, String classFrom, String methodFrom) {
        String partOfStackTrace = null;
        if (databaseSettingsLoggingInfo.isLogStackTraceAppServer()) {
            partOfStackTrace = getFormattedStackTracePart(classFrom, methodFrom);
        }

        String appServerHostName = null;
        String appServerPortNumber = null;

        // A lookup failure is swallowed so tagging still goes ahead with whatever values were
        // read.
        try {
            appServerHostName = AppServer.getInstance().getHostName();
            appServerPortNumber = String.valueOf(AppServer.getInstance().getPortNumber());
        } catch (Exception ex) {
            if (logAppServerNotCreated) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }

        updateConnectionInfo(conn, -1, null, null, null, partOfStackTrace, appServerHostName, appServerPortNumber);
    }

    /**
     * A null session, or one without a user profile, leaves the ID at -1, which is treated like
     * the server path. For example, profile ID 7 named "ADMIN" at workstation "WS1" in unit "B01"
     * yields identifier "USER: ADMIN STATION: WS1 BU: B01" and action "ADMIN".
     */
    public void updateConnectionInfoForSession(Connection conn, Session session, String classFrom, String methodFrom) {
        long systemUserID = -1;
        String systemUserName = null;
        String workstationCode = null;
        String businessUnitCode = null;
        if (session != null) {
            if (session.getSysUserProfile() != null) {
                systemUserID = session.getSysUserProfile().getID();
                systemUserName = session.getSysUserProfile().getName();
            }
            workstationCode = session.getWorkstationCode();

            if (session.getCurrentBusinessUnit() != null) {
                businessUnitCode = session.getCurrentBusinessUnit().getCode();
            }
        }

        String partOfStackTrace = null;
        if (databaseSettingsLoggingInfo.isLogStackTraceAppServer()) {
            partOfStackTrace = getFormattedStackTracePart(classFrom, methodFrom);
        }

        String appServerHostName = null;
        String appServerPortNumber = null;
        try {
            appServerHostName = AppServer.getInstance().getHostName();
            appServerPortNumber = String.valueOf(AppServer.getInstance().getPortNumber());
        } catch (Exception ex) {
            // Logged whatever logAppServerNotCreated holds, unlike the server path.
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        updateConnectionInfo(conn, systemUserID, systemUserName, workstationCode, businessUnitCode, partOfStackTrace, appServerHostName, appServerPortNumber);
    }

    /**
     * Any ID of zero or below counts as no user and gives "SERVER" for identifier and action. A
     * null name, workstation or unit code appears as the text "null" in the identifier. The
     * stack-trace part passes through unchanged as client info.
     */
    public void updateConnectionInfo(Connection conn, long systemUserID, String systemUserName, String workstationCode, String businessUnitCode,
                                     String partOfStackTrace, String appServerHostName, String appServerPortNumber) {

        String clientIdentifier = "SERVER";
        if (systemUserID > 0) {
            clientIdentifier = new StringBuilder().
                    append("USER: ").append(systemUserName).
                    append(" STATION: ").append(workstationCode).
                    append(" BU: ").append(businessUnitCode).toString();
        }

        String clientInfo = partOfStackTrace;

        String actionName = "SERVER";
        if (systemUserID > 0) {
            actionName = systemUserName;
        }

        // Host "app01" with port "8080" gives "ABSSoluteApp@app01:8080", which is 23 characters,
        // within the 48-character module limit applied later.
        String moduleName = new StringBuilder().append("ABSSoluteApp@").append(appServerHostName).append(":").append(appServerPortNumber).toString();

        updateConnectionInfo(conn, clientIdentifier, moduleName, actionName, clientInfo);
    }

    /**
     * Resets identifier, action and client info to null but never calls SET_MODULE, so the module
     * name set earlier stays on the session.
     */
    public void cleanConnectionInfo(Connection conn) {
        String updateDBSessionInfo = new StringBuilder().
                append(" BEGIN ").
                append("      DBMS_SESSION.SET_IDENTIFIER(null); ").
                append("      DBMS_APPLICATION_INFO.SET_ACTION(null); ").
                append("      DBMS_APPLICATION_INFO.SET_CLIENT_INFO(null); ").
                append(" END; ").toString();
        // The statement is closed here; the connection stays open and belongs to the caller.
        try (PreparedStatement ps = conn.prepareCall(updateDBSessionInfo)) {
            ps.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error Cleanning DB Connection Info!");
        }
    }

    /**
     * Fixes isReportServer to false, so failures are logged through ExceptionHandlerServer.
     */
    public void updateConnectionInfo(Connection conn, String clientIdentifier, String moduleName, String actionName, String clientInfo) {
        updateConnectionInfo(conn, false, clientIdentifier, moduleName, actionName, clientInfo);
    }

    /**
     * The action is the second argument of SET_MODULE, so module and action are set in one call.
     * Each value longer than its limit keeps only its leading characters (a 70-character
     * identifier keeps the first 64), and nulls are bound as null. isReportServer only chooses the
     * logging handler.
     */
    public void updateConnectionInfo(Connection conn, boolean isReportServer, String clientIdentifier, String moduleName, String actionName, String clientInfo) {
        // values are truncated to the maximum lengths accepted by the session info procedures
        final int MAX_LEN_CLIENT_IDENTIFIER = 64;
        final int MAX_LEN_MODULE = 48;
        final int MAX_LEN_ACTION = 32;
        final int MAX_LEN_CLIENT_INFO = 64;

        // idx advances once per bind, so the setString calls must stay in placeholder order:
        // identifier, module, action, client info.
        int idx = 1;

        String updateDBSessionInfo = new StringBuilder().
                append(" BEGIN ").
                append("      DBMS_SESSION.SET_IDENTIFIER(?); ").
                append("      DBMS_APPLICATION_INFO.SET_MODULE(?, ?); ").
                append("      DBMS_APPLICATION_INFO.SET_CLIENT_INFO(?); ").
                append(" END; ").toString();

        try (PreparedStatement ps = conn.prepareCall(updateDBSessionInfo)) {
            ps.setString(idx++, clientIdentifier != null && clientIdentifier.length() > MAX_LEN_CLIENT_IDENTIFIER
                    ? clientIdentifier.substring(0, MAX_LEN_CLIENT_IDENTIFIER) : clientIdentifier);
            ps.setString(idx++, moduleName != null && moduleName.length() > MAX_LEN_MODULE
                    ? moduleName.substring(0, MAX_LEN_MODULE) : moduleName);
            ps.setString(idx++, actionName != null && actionName.length() > MAX_LEN_ACTION
                    ? actionName.substring(0, MAX_LEN_ACTION) : actionName);
            ps.setString(idx++, clientInfo != null && clientInfo.length() > MAX_LEN_CLIENT_INFO
                    ? clientInfo.substring(0, MAX_LEN_CLIENT_INFO) : clientInfo);

            ps.execute();
        } catch (Exception ex) {
            if (isReportServer) {
                ExceptionHandler.handleWithLogOnly(ex, "Error Updating DB Connection Info!");
            } else {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error Updating DB Connection Info!");
            }
        }
    }

    /**
     * Sets only client info and binds it without the 64-character truncation used by the
     * six-argument overload. Identifier, module and action on the session are left unchanged.
     */
    public void updateClientInfo(Connection conn, String clientInfo) {
        int idx = 1;

        String updateDBSessionInfo = new StringBuilder().
                append(" BEGIN ").
                append("      DBMS_APPLICATION_INFO.SET_CLIENT_INFO(?); ").
                append(" END; ").toString();

        try (PreparedStatement ps = conn.prepareCall(updateDBSessionInfo)) {
            ps.setString(idx++, clientInfo);

            ps.execute();
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error Updating DB Connection Info!");
        }
    }

    public boolean isLogAppServerNotCreated() {
        return logAppServerNotCreated;
    }

    public void setLogAppServerNotCreated(boolean logAppServerNotCreated) {
        this.logAppServerNotCreated = logAppServerNotCreated;
    }
}

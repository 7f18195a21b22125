/*
 * Four independent logging switches read from the settings table, one pair each for the
 * application server and the report server. One switch of each pair covers database sessions and
 * the other covers caller stack traces. Each flag starts false until its setter is called, and no
 * flag depends on another.
 */
package obvatia.bl.session;

import java.io.Serializable;

/**
 * Logging flags of the DATABASESETTINGS table: whether the application and report servers log
 * their database sessions and the stack traces of the callers.
 */
public class DatabaseSettingsLoggingInfo implements Serializable {

    /**
     * Fixed serialization version so copies sent between servers deserialize across builds.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Only the application server's session logging; the report server has its own flag.
     */
    private boolean logDBSessionAppServer;
    private boolean logDBSessionRepServer;
    private boolean logStackTraceAppServer;
    private boolean logStackTraceRepServer;

    public boolean isLogDBSessionAppServer() {
        return logDBSessionAppServer;
    }

    public void setLogDBSessionAppServer(boolean logDBSessionAppServer) {
        this.logDBSessionAppServer = logDBSessionAppServer;
    }

    public boolean isLogDBSessionRepServer() {
        return logDBSessionRepServer;
    }

    public void setLogDBSessionRepServer(boolean logDBSessionRepServer) {
        this.logDBSessionRepServer = logDBSessionRepServer;
    }

    public boolean isLogStackTraceAppServer() {
        return logStackTraceAppServer;
    }

    public void setLogStackTraceAppServer(boolean logStackTraceAppServer) {
        this.logStackTraceAppServer = logStackTraceAppServer;
    }

    public boolean isLogStackTraceRepServer() {
        return logStackTraceRepServer;
    }

    public void setLogStackTraceRepServer(boolean logStackTraceRepServer) {
        this.logStackTraceRepServer = logStackTraceRepServer;
    }
}

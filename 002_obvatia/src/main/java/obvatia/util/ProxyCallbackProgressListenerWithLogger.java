package obvatia.util;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ExceptionHandlerServer;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Progress listener that also writes the messages of the job into a process log
 * (a ScheduledProcessLogFile: a file in the processes log folder and/or lines of a database log
 * job, as the LOGDESTINATION setting of the plant says).
 * <p>
 * Priorities written: 1 information, 2 warning, 3 error, 0 debug.
 */
public class ProxyCallbackProgressListenerWithLogger extends ProxyCallbackProgressListener {

    /**
     * These values are passed to the process log as the priority of each line.
     */
    private static final int PRIORITY_DEBUG = 0;
    private static final int PRIORITY_INFO = 1;
    private static final int PRIORITY_WARNING = 2;
    private static final int PRIORITY_ERROR = 3;

    private ScheduledProcessLogFile logFile = null;
    /**
     * This flag affects only information messages; warnings, errors, cancel and debug messages are
     * always logged.
     */
    private final boolean logAllMessages;
    /**
     * -1 means there is no database log job. It is handed to the log file as is.
     */
    private long absLogProcessJobID = -1L;

    /**
     * Creates a database log job for the dialog and a log file named fileName; all messages are
     * logged.
     */
    public ProxyCallbackProgressListenerWithLogger(CallbackObject callbackObject, String dialogCode, String fileName,
            Session session) {
        this(callbackObject, dialogCode, fileName, session, true);
    }

    /**
     * @param logAllMessages true: every message is logged; false: only warnings and errors
     */
    public ProxyCallbackProgressListenerWithLogger(CallbackObject callbackObject, String dialogCode, String fileName,
            Session session, boolean logAllMessages) {
        super(callbackObject);
        this.logAllMessages = logAllMessages;
        // The job is created before the file because openLogFile passes the job ID on.
        int destination = getLogDestination(session);
        // A database job exists only for destinations 0 (database) and 2 (database and file).
        if (destination == 0 || destination == 2) {
            try {
                LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
                AbsLogProcessJob job = logProcessJob
                        .createAbsLogProcessJobObject(new ContextAbsLogProcessJobCreation(dialogCode));
                if (job != null) {
                    absLogProcessJobID = job.getID();
                }
            } catch (Exception ex) {
                // A failed job leaves the ID at -1, and the log file is still opened.
                ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot create log job for " + dialogCode);
            }
        }
        openLogFile(fileName, destination);
    }

    /**
     * For scheduled processes: the messages go to the log job the plant process already has.
     */
    public ProxyCallbackProgressListenerWithLogger(CallbackObject callbackObject, AbsLogProcessJob absLogProcessJob,
            String fileName, boolean logAllMessages) {
        super(callbackObject);
        this.logAllMessages = logAllMessages;
        if (absLogProcessJob != null) {
            absLogProcessJobID = absLogProcessJob.getID();
        }
        // The destination comes from the plant of the current session. Without one, the default of
        // 1 applies.
        openLogFile(fileName, getLogDestination(AppServer.getCurrentSession()));
    }

    public ScheduledProcessLogFile getLogFile() {
        return logFile;
    }

    public long getAbsLogProcessJobID() {
        return absLogProcessJobID;
    }

    @Override
    public void setMessage(String message) {
        // super goes first, so a cancel throws before anything is logged.
        super.setMessage(message);
        if (logAllMessages) {
            log(message, PRIORITY_INFO);
        }
    }

    @Override
    public void setWarningMessage(String message) {
        super.setWarningMessage(message);
        log(message, PRIORITY_WARNING);
    }

    @Override
    public void setErrorMessage(String message) {
        super.setErrorMessage(message);
        log(message, PRIORITY_ERROR);
    }

    @Override
    public void setCancelledMessage(String message) {
        super.setCancelledMessage(message);
        log(message, PRIORITY_WARNING);
    }

    /** Writes the message into the log only; the client does not see it. */
    public void setDebugMessage(String message) {
        log(message, PRIORITY_DEBUG);
    }

    /** Ends the process and closes the log. */
    @Override
    public void endProcess(Session session) {
        super.endProcess(session);
        // Only this overload closes the log; endProcess() without a session leaves it open.
        closeLog();
    }

    /** Closes the log file (and ends the log job part); later messages are not logged. */
    public void closeLog() {
        if (logFile == null) {
            return;
        }
        try {
            logFile.end();
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot close process log");
        }
        // The log is cleared even when end fails, so there is no second close and later messages
        // are dropped.
        logFile = null;
    }

    private void log(String message, int priority) {
        if (logFile == null || message == null) {
            return;
        }
        try {
            // Log failures are only reported and never stop the job.
            logFile.addMessageLinePlusNewLine(message, priority);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot write process log");
        }
    }

    private void openLogFile(String fileName, int destination) {
        // A negative destination means there is no process log at all; log() then does nothing.
        if (destination < 0) {
            return;
        }
        try {
            // The time is taken when the log is opened, to the second.
            String systemDate = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            logFile = new ScheduledProcessLogFile(fileName, systemDate, absLogProcessJobID, destination);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot create process log " + fileName);
            logFile = null;
        }
    }

    private static int getLogDestination(Session session) {
        try {
            // With no session or business unit, or on failure, the destination falls back to 1
            // (file only).
            if (session != null && session.getCurrentBusinessUnit() != null) {
                return ScheduledProcessLogFile.getSettingLogDestination(session.getCurrentBusinessUnit().getPlant());
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot read LOGDESTINATION");
        }
        // file only
        return 1;
    }
}

package obvatia.exceptions;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.util.ProcessCancelledException;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.sql.SQLException;

import javax.swing.JOptionPane;

/**
 * Exception handling of the application server (and of the server GUI).
 * <p>
 * {@code handle} logs the failure and throws it on as a ServerArchipelException, so that it
 * reaches the client: a ServerArchipelException is thrown again unchanged, an SQLException is
 * turned into the subclass that matches its Oracle error code (NoDataFoundException,
 * UniqueConstrainedException, ...; message = error code, original message = database text),
 * anything else is wrapped. {@code handleWithLogOnly} only logs. The {@code addToLog...} methods
 * write message lines.
 */
public class ExceptionHandlerServer extends ExceptionHandlerBase {

    /** ORA-00001 unique constraint violated. */
    public static final int DUP_VAL_ON_INDEX = 1;
    /** Duplicate primary key as reported by drivers that use the SQL state code (23505). */
    public static final int PRIMARY_KEY_VIOLATED = 23505;
    /** ORA-01403 no data found; also thrown by the DAL when a row is missing. */
    public static final int NO_DATA_FOUND = 1403;
    /** ORA-01422 exact fetch returns more than requested number of rows. */
    public static final int TOO_MANY_ROWS = 1422;
    /** ORA-02291 integrity constraint violated - parent key not found. */
    public static final int INTEGRITY_CONSTRAINT_PARENT = 2291;
    /** ORA-02292 integrity constraint violated - child record found. */
    public static final int INTEGRITY_CONSTRAINT_CHILD = 2292;
    /** ORA-00060 deadlock detected while waiting for resource. */
    public static final int DEADLOCK_DETECTED = 60;
    /** ORA-00054 resource busy and acquire with NOWAIT specified. */
    public static final int RESOURCE_BUSY = 54;
    /** ORA-02289 sequence does not exist. */
    public static final int SEQUENCE_DOES_NOT_EXIST = 2289;
    /** ORA-01722 invalid number. */
    public static final int INVALID_NUMBER = 1722;
    /** ORA-00942 table or view does not exist. */
    public static final int TABLE_DOES_NOT_EXISTS = 942;
    /** ORA-17004 (JDBC driver) invalid column type. */
    public static final int INVALID_COLUMN_TYPE = 17004;

    /**
     * Static and shared by all threads. While it is null, JOptionPane centres dialogs on the
     * screen.
     */
    private static Component mainFrameServer = null;

    /**
     * Protected because every member is static, so no instance is needed here.
     */
    protected ExceptionHandlerServer() {
    }

    /**
     * The window dialogs are shown over (the splash screen, later the server frame).
     */
    public static void setMainFrameServer(Component frame) {
        mainFrameServer = frame;
    }

    public static Component getMainFrameServer() {
        return mainFrameServer;
    }

    /* ------------------------------------------------------------------ handle */

    /** Logs e and throws it on as a ServerArchipelException. */
    public static void handle(Exception e) throws ServerArchipelException {
        handle(e, null, null, true, true);
    }

    /**
     * Logs e with the message and throws it on; a wrapped exception gets the message as its text.
     */
    public static void handle(Exception e, String message) throws ServerArchipelException {
        handle(e, null, message, true, true);
    }

    /**
     * Throws e on; it is logged only when log is true (business errors meant for the user are
     * passed with false).
     */
    public static void handle(Exception e, boolean log) throws ServerArchipelException {
        handle(e, null, null, true, log);
    }

    /**
     * @param e              the failure
     * @param userName       user the failure happened for, written into the log (may be empty)
     * @param message        context text, written into the log and used as text of a wrapped
     *                       exception (may be null)
     * @param throwException true: throw the failure on to the caller (and the client); false:
     *                       the caller reports it itself (for example through its progress
     *                       listener), nothing is thrown
     * @param log            true: write the failure into the error log
     */
    public static void handle(Exception e, String userName, String message, boolean throwException, boolean log)
            throws ServerArchipelException {
        if (log) {
            // Logging comes before the throw decision, so the failure is logged even when
            // throwException is false. Business exceptions are logged without a stack trace (see
            // logStackTrace).
            writeLog(buildLogText(e, userName, message), LEVEL_ERROR, logStackTrace(e) ? e : null);
        }
        // A null e never throws. If log is true, the log line still holds the user name and
        // message.
        if (!throwException || e == null) {
            return;
        }
        // A cancel leaves as its own type rather than being wrapped, so callers can still catch it
        // by that type.
        if (e instanceof ProcessCancelledException) {
            throw (ProcessCancelledException) e;
        }
        throw toServerArchipelException(e, message);
    }

    /**
     * The ServerArchipelException that stands for e: e itself when it is one, the subclass for
     * the Oracle error code of an SQLException, a plain wrapper otherwise.
     */
    public static ServerArchipelException toServerArchipelException(Exception e, String message) {
        // Returned as it is, so a subclass thrown deeper down keeps its type and fields on the way
        // to the client. Handling the same failure again up the stack does not wrap it twice.
        if (e instanceof ServerArchipelException) {
            return (ServerArchipelException) e;
        }
        if (e instanceof SQLException) {
            return fromSQLException((SQLException) e, message);
        }
        // e must not be null here. The text is the caller's message, else the exception message,
        // else the class name. For example, new NullPointerException() gives
        // "java.lang.NullPointerException".
        String text = isEmpty(message) ? e.getMessage() : message.trim();
        if (isEmpty(text)) {
            text = e.getClass().getName();
        }
        return new ServerArchipelException(text, e.toString());
    }

    private static ServerArchipelException fromSQLException(SQLException sqle, String message) {
        // getErrorCode is the vendor code, so Oracle numbers match the constants. The resulting
        // message is that code as text, e.g. "1403".
        int code = sqle.getErrorCode();
        String errorCode = String.valueOf(code);
        String original = sqle.getMessage() == null ? "" : sqle.getMessage();
        if (!isEmpty(message)) {
            // The caller's message goes in front of the database text. Message "Saving order" and
            // text "ORA-00001: ..." give "Saving order ORA-00001: ...".
            original = message.trim() + (original.length() > 0 ? " " + original : "");
        }
        switch (code) {
            case NO_DATA_FOUND:
            // Treated as no-data like 1403, so callers catching NoDataFoundException see both
            // codes.
            case 100:
                return new NoDataFoundException(errorCode, original);
            case DUP_VAL_ON_INDEX:
            case PRIMARY_KEY_VIOLATED:
                return new UniqueConstrainedException(errorCode, original);
            case INTEGRITY_CONSTRAINT_PARENT:
            case INTEGRITY_CONSTRAINT_CHILD:
                return new IntegrityConstraintException(errorCode, original);
            case DEADLOCK_DETECTED:
                return new DeadlockException(errorCode, original);
            case RESOURCE_BUSY:
                return new ResourceBusyException(errorCode, original);
            case SEQUENCE_DOES_NOT_EXIST:
                return new SequenceNotFound(errorCode, original);
            // Codes without a case become the plain base class, with the code text as message.
            // This includes TOO_MANY_ROWS, INVALID_NUMBER, TABLE_DOES_NOT_EXISTS and
            // INVALID_COLUMN_TYPE.
            default:
                return new ServerArchipelException(errorCode, original);
        }
    }

    /* ------------------------------------------------------------------ log only */

    /**
     * Writes the failure and the message into the error log; nothing is thrown. e may be null,
     * then only the message is written.
     */
    public static void handleWithLogOnly(Exception e, String message) {
        if (e == null) {
            // Without an exception, the message alone is logged at error level. A null message
            // gives an empty line.
            writeLog(message == null ? "" : message, LEVEL_ERROR, null);
            return;
        }
        // A cancelled process is expected, so it is logged at info level, not error.
        int level = (e instanceof ProcessCancelledException) ? LEVEL_INFO : LEVEL_ERROR;
        writeLog(buildLogText(e, null, message), level, logStackTrace(e) ? e : null);
    }

    /**
     * Logs the failure and, when a screen is available, shows it in an error dialog over parent
     * (or over the main frame when parent is null).
     */
    public static void handleWithDialog(Component parent, Exception e, String title) {
        // Unlike handle, the stack trace is passed here for every exception, business errors
        // included.
        writeLog(buildLogText(e, null, title), LEVEL_ERROR, e);
        // Logged first so a headless server still records the failure. A dialog there would throw
        // HeadlessException.
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        Component owner = parent != null ? parent : mainFrameServer;
        String text = e == null ? "" : (isEmpty(e.getMessage()) ? e.toString() : e.getMessage());
        // The original message goes on a second line only when it adds something, e.g. "2291"
        // followed by the database text.
        if (e instanceof ServerArchipelException && !isEmpty(((ServerArchipelException) e).getOriginalMessage())
                && !((ServerArchipelException) e).getOriginalMessage().equals(text)) {
            text += "\n" + ((ServerArchipelException) e).getOriginalMessage();
        }
        // Modal: blocks the calling thread until the user closes the dialog.
        JOptionPane.showMessageDialog(owner, text, title == null ? "" : title, JOptionPane.ERROR_MESSAGE);
    }

    /* ------------------------------------------------------------------ messages */

    /** Writes an information line into the log and onto the console. */
    public static void addToLog(String message) {
        addToLog(message, LEVEL_INFO);
    }

    /** Writes an information line into the log; onto the console too when toConsole is true. */
    public static void addToLog(String message, boolean toConsole) {
        writeLog(message, LEVEL_INFO, null);
        // With toConsole false this behaves like addToLogOnly(message).
        if (toConsole) {
            System.out.println(message);
        }
    }

    /** Writes a line with the given level into the log and onto the console. */
    public static void addToLog(String message, int level) {
        writeLog(message, level, null);
        // Error level and above go to standard error, lower levels to standard output. The log
        // gets the line either way.
        if (level >= LEVEL_ERROR) {
            System.err.println(message);
        } else {
            System.out.println(message);
        }
    }

    /** Writes an information line into the log only. */
    public static void addToLogOnly(String message) {
        writeLog(message, LEVEL_INFO, null);
    }

    /** Writes a line with the given level into the log only. */
    public static void addToLogOnly(String message, int level) {
        writeLog(message, level, null);
    }

    /**
     * Writes the time and the memory use of the server into the log, after the prefix; with
     * runGarbageCollector true a garbage collection runs first.
     */
    public static void displayTimeAndMemory(boolean runGarbageCollector, String prefix) {
        Runtime rt = Runtime.getRuntime();
        if (runGarbageCollector) {
            // gc() is only a request and can pause the server. The figures after it need not show
            // memory freed.
            rt.gc();
        }
        long total = rt.totalMemory();
        long free = rt.freeMemory();
        // Used is total minus free, in KB by integer division. For example, total 536870912 and
        // free 134217728 bytes give used 393216 KB.
        String msg = (prefix == null ? "" : prefix) + new java.util.Date() + " memory used "
                + ((total - free) / 1024L) + " KB, free " + (free / 1024L) + " KB, total " + (total / 1024L)
                + " KB, max " + (rt.maxMemory() / 1024L) + " KB";
        writeLog(msg, LEVEL_INFO, null);
    }

    /**
     * Writes a message into the general log table of the database (ABSLOG) in its own
     * transaction. Failures are only written into the error log.
     *
     * @param priority        log priority (1 information, 2 warning, 3 error)
     * @param userName        user the message is about, put in front of the message when given
     * @param message         the message
     * @param originalMessage technical detail appended to the message (may be null)
     * @param thr             failure whose stack trace is stored with the message (may be null)
     * @param source          name of the process writing the message, put in front (may be null)
     */
    public static void writeMessageToDatabase(int priority, String userName, String message, String originalMessage,
            Throwable thr, String source) {
        // Format "source: user: message original"; empty parts drop out with their separators. For
        // example, source "Import", user "ADMIN" and message "done" give "Import: ADMIN: done".
        StringBuilder line = new StringBuilder();
        if (!isEmpty(source)) {
            line.append(source).append(": ");
        }
        if (!isEmpty(userName)) {
            line.append(userName).append(": ");
        }
        line.append(message == null ? "" : message);
        if (!isEmpty(originalMessage)) {
            line.append(" ").append(originalMessage);
        }
        // Written to the error log first, so the text survives when the database write fails.
        writeLog(line.toString(), priority, thr);
        try {
            Main.getBean(LogProcessJob.class).writeGeneralLogMessage(priority, line.toString(), thr);
        } catch (Exception ex) {
            writeLog("Unable to write message into database log: " + ex, LEVEL_ERROR, null);
        }
    }

    /* ------------------------------------------------------------------ helpers */

    private static String buildLogText(Exception e, String userName, String message) {
        StringBuilder sb = new StringBuilder();
        // Format "[user] message Class: text", plus "(error code n)" for an SQLException. For
        // example: "[ADMIN] Save failed java.sql.SQLException: ... (error code 942)".
        if (!isEmpty(userName)) {
            sb.append("[").append(userName.trim()).append("] ");
        }
        if (!isEmpty(message)) {
            sb.append(message.trim()).append(" ");
        }
        if (e != null) {
            sb.append(e.getClass().getName()).append(": ").append(e.getMessage());
            if (e instanceof SQLException) {
                sb.append(" (error code ").append(((SQLException) e).getErrorCode()).append(")");
            } else if (e instanceof ServerArchipelException) {
                String orig = ((ServerArchipelException) e).getOriginalMessage();
                // Added only when it differs, so exceptions passing the same text twice log it
                // once.
                if (!isEmpty(orig) && !orig.equals(e.getMessage())) {
                    sb.append(" - ").append(orig);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Business exceptions (a ServerArchipelException without cause) and cancelled processes are
     * logged without stack trace, unless the debug working mode is on.
     */
    private static boolean logStackTrace(Exception e) {
        if (e == null) {
            return false;
        }
        // In debug mode every stack trace is logged, business errors included.
        if (isDebugWorkingMode()) {
            return true;
        }
        if (e instanceof ProcessCancelledException) {
            return false;
        }
        // A cause means a technical failure is wrapped, so its trace is kept. Exceptions mapped
        // from SQL codes carry no cause, so they log without a trace.
        return !(e instanceof ServerArchipelException) || e.getCause() != null;
    }

    private static boolean isEmpty(String s) {
        // Whitespace-only counts as empty, so "  " is treated like null throughout this class.
        return s == null || s.trim().length() == 0;
    }
}

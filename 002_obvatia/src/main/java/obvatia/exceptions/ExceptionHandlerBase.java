package obvatia.exceptions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Common part of the exception handlers: the working mode of the process, the error log and the
 * writing of log lines with a level.
 * <p>
 * Levels used by callers: 0 debug, 1 information, 2 warning, 3 and 4 error, 5 and above fatal.
 */
public class ExceptionHandlerBase {

    /** Application server without GUI (default). */
    public static final int WORKING_MODE_SERVER = 0;
    /** A GUI (server console) is shown. */
    public static final int WORKING_MODE_GUI = 1;
    /** Debug mode: more details are written and shown. */
    public static final int WORKING_MODE_DEBUG = 2;

    public static final int LEVEL_DEBUG = 0;
    public static final int LEVEL_INFO = 1;
    public static final int LEVEL_WARNING = 2;
    public static final int LEVEL_ERROR = 3;
    /**
     * Level 4 has no constant but still maps to ERROR in toLevel.
     */
    public static final int LEVEL_FATAL = 5;

    private static final String LOG_PATTERN = "%d{yyyy-MM-dd HH:mm:ss,SSS} %-5p [%t] %m%n";

    /**
     * Volatile, so a mode set by one thread is seen by the others without locking.
     */
    private static volatile int workingMode = WORKING_MODE_SERVER;

    /** The error log of the process; it gets a file appender once setLogFileName is called. */
    protected static final Logger errorLog = Logger.getLogger("obvatia.errorlog");

    /**
     * Written only under the setLogFileName lock, and only after the appender is added.
     */
    private static String logFileName = null;

    protected ExceptionHandlerBase() {
    }

    public static void setWorkingMode(int mode) {
        workingMode = mode;
    }

    public static int getWorkingMode() {
        return workingMode;
    }

    public static boolean isDebugWorkingMode() {
        return workingMode == WORKING_MODE_DEBUG;
    }

    public static boolean isGUIWorkingMode() {
        // Debug mode counts as GUI mode too.
        return workingMode == WORKING_MODE_GUI || workingMode == WORKING_MODE_DEBUG;
    }

    /**
     * The error log. Helpers that run outside a handler (version checks, printing batch files)
     * write their problems into it.
     */
    public static Logger getErrorLog() {
        return errorLog;
    }

    /** Full path of the current log file, or null while only the console is used. */
    public static String getLogFileName() {
        return logFileName;
    }

    /**
     * Sends the error log to the file folder/baseName.log (appending). The folder is created
     * when missing. On failure the log keeps writing to the existing appenders only.
     */
    public static synchronized void setLogFileName(String folder, String baseName) {
        // A null or empty folder puts the file in the working directory. For example, folder
        // "logs" and base name "server" give "logs" + separator + "server.log".
        String dir = folder == null ? "" : folder;
        // Also checks "/" so that a path written with forward slashes does not get a second
        // separator.
        if (dir.length() > 0 && !dir.endsWith(File.separator) && !dir.endsWith("/")) {
            dir += File.separator;
        }
        if (dir.length() > 0) {
            // The result of mkdirs is ignored. If the folder is still missing, opening the
            // appender fails and the catch below handles it.
            new File(dir).mkdirs();
        }
        String name = dir + baseName + ".log";
        try {
            FileAppender appender = new FileAppender(new PatternLayout(LOG_PATTERN), name, true);
            appender.setName("errorLogFile");
            // The old file appender is removed by name first, so a second call switches files
            // instead of writing to both.
            errorLog.removeAppender("errorLogFile");
            errorLog.addAppender(appender);
            // Set only after the appender is in place, so on failure the previous name and
            // appender stay.
            logFileName = name;
        } catch (IOException ex) {
            // This error goes only to the appenders that were already attached.
            errorLog.error("Cannot open log file " + name + ": " + ex.getMessage());
        }
    }

    /**
     * Writes one line into the error log with the log4j level for the given level number.
     */
    protected static void writeLog(String message, int level, Throwable thr) {
        Level l = toLevel(level);
        if (thr != null) {
            errorLog.log(l, message, thr);
        } else {
            errorLog.log(l, message);
        }
    }

    protected static Level toLevel(int level) {
        // Negative levels map to DEBUG. 3 and 4 map to ERROR, and 5 or above maps to FATAL.
        if (level <= LEVEL_DEBUG) {
            return Level.DEBUG;
        } else if (level == LEVEL_INFO) {
            return Level.INFO;
        } else if (level == LEVEL_WARNING) {
            return Level.WARN;
        } else if (level < LEVEL_FATAL) {
            return Level.ERROR;
        }
        return Level.FATAL;
    }

    /** The stack trace of thr as text. */
    public static String getStackTrace(Throwable thr) {
        // A null throwable gives an empty string, not an exception.
        if (thr == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        thr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}

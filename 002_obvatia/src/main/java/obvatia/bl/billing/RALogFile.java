/*
 * Writes Route Assistant diagnostics to files under the application log folder. The constructors
 * build a directory tree per calling application, plant and device, with an optional user level,
 * and open a ScheduledProcessLogFile there. write and close then forward to that log and do
 * nothing if the setup failed. saveXMLIntoFiles separately stores route, stop and delivery XML in
 * a timestamped folder per plant. The plant, device, user and file path pieces are each passed
 * through checkInside, so values containing ".." or separators cannot lead outside their parent
 * folder.
 */
package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ContextScheduleProcessLog;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.Session;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RALogFile {
	
	String fileName = "";
    private static final String NEWLINE = "\r\n";
    
    /**
     * Shared by every instance and thread, and SimpleDateFormat keeps mutable state, so its use in
     * saveXMLIntoFiles is wrapped in a synchronized block on this object.
     */
    protected static final SimpleDateFormat sdftLog = new SimpleDateFormat("yyyyMMdd_hhmmss");
    /**
     * Stays null when start fails; write and close test for null and silently do nothing in that
     * case.
     */
    private ScheduledProcessLogFile logProcessing = null;
    /**
     * Per-instance stamp handed to the log context, with the hour in 24-hour form, giving a suffix
     * such as "_14h05".
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
    
    
    /**
     * Passes a null username, so start creates no user subfolder and the log sits directly in the
     * device folder.
     */
    public RALogFile(Plant plant, String mobileDeviceCode, Session session, String calledFromApplication, String processName) {
        this(plant, mobileDeviceCode, null, session, calledFromApplication, processName);
    }

    public RALogFile(Plant plant, String mobileDeviceCode, String username, Session session, String calledFromApplication, String processName) {
        start(plant, mobileDeviceCode, username, session, calledFromApplication, processName);
    }

    /**
     * Builds <log>/RouteAssistant/<plantCode>/<timestamp>/ and writes one file per non-empty XML
     * string. Each file is named after its type and the device code, for example Route_D7.xml for
     * device code "D7".
     */
    public void saveXMLIntoFiles(String plantCode, String mobileDeviceCode, String routeXML, String stopXML, String deliveryXML) {
        try {
            String path = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "RouteAssistant";
            File dir = new File(path);
            // mkdir creates only the last level, so each folder is created in turn before its
            // child is added.
            if (!dir.isDirectory()) {
                dir.mkdir();
            }
            path += File.separatorChar + plantCode;
            // Rejects a plantCode such as "../x" that would resolve outside RouteAssistant; the
            // IOException lands in the catch below.
            checkInside(dir, new File(path));
            dir = new File(path);
            if (!dir.isDirectory()) {
                dir.mkdir();
            }
            path = dir.getPath();
            Timestamp currentTime = new Timestamp(System.currentTimeMillis());
            // Guards the shared static formatter against concurrent use from other instances.
            synchronized (sdftLog) {
                path += File.separatorChar + sdftLog.format(currentTime);
            }
            dir = new File(path);
            if (!dir.isDirectory()) {
                dir.mkdir();
            }
            path = dir.getPath();
            // An empty string skips that file, so callers may pass "" for any XML they do not
            // have.
            if (!routeXML.equals("")) {
                String routeFile = path + File.separatorChar + "Route_" + mobileDeviceCode + ".xml";
                // The device code is part of the file name, so it is checked too; a code with
                // separators would place the file outside the timestamp folder.
                checkInside(dir, new File(routeFile));
                writeXML(routeFile, routeXML);
            }
            if (!stopXML.equals("")) {
                String stopFile = path + File.separatorChar + "Stop_" + mobileDeviceCode + ".xml";
                checkInside(dir, new File(stopFile));
                writeXML(stopFile, stopXML);
            }
            if (!deliveryXML.equals("")) {
                String deliveryFile = path + File.separatorChar + "Delivery_" + mobileDeviceCode + ".xml";
                checkInside(dir, new File(deliveryFile));
                writeXML(deliveryFile, deliveryXML);
            }

        } catch (Exception ex) {
            // Any failure, including a rejected path, is only logged, and the remaining files of
            // this call are not written.
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error when create log RA file");
        }
    }

    /**
     * Compares canonical paths so that "..", "." and symbolic links are resolved first. Example:
     * base /logs/RouteAssistant with target /logs/RouteAssistant/../x resolves to /logs/x, which
     * lacks the prefix /logs/RouteAssistant/ and throws.
     */
    private static void checkInside(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Appending the separator keeps a sibling such as /logs/RouteAssistantX from passing the
        // startsWith test.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Path " + target.getPath() + " is outside of " + baseDir.getPath());
        }
    }

    /**
     * Creates or overwrites the file, writes the XML as UTF-8 followed by CRLF, and only logs I/O
     * errors, so one failed file does not stop the others.
     */
    private void writeXML(String fileName, String xmlString) {
        OutputStreamWriter fileOutputXML = null;
        try {
            fileOutputXML = new OutputStreamWriter(new 
                    FileOutputStream(fileName), StandardCharsets.UTF_8);
            fileOutputXML.write(xmlString);
            fileOutputXML.write(NEWLINE);
            fileOutputXML.flush();
        } catch (IOException e) {
            ExceptionHandlerServer.addToLogOnly("I/O exception when write in xml file " + fileName);
        } 
        finally {
            // The writer is closed in finally so the file handle is released even when write or
            // flush fails.
            if(fileOutputXML != null){
                try {
                    fileOutputXML.close();
                } catch (IOException ioe) {
                    ExceptionHandlerServer.addToLogOnly("I/O exception when write in xml file " + fileName);
                }
            }
        }
    }

    /**
     * Builds <log><app>/<plant>/<device>[/<user>] one level at a time, then creates the scheduled
     * process log in the deepest folder. Any exception is logged and leaves logProcessing null.
     */
    private void start(Plant plant, String mobileDeviceCode, String username, Session session, String calledFromApplication, String processName) {
        try {
            // The log folder and the application name are concatenated with no separator between
            // them.
            String path = ABSFolders.getInstance().getLogFolder() + calledFromApplication;
            File dir = new File(path);
            if (!dir.isDirectory()) {
                dir.mkdir();
            }
            path += File.separatorChar + plant.getCode();
            checkInside(dir, new File(path));
            dir = new File(path);
            if (!dir.isDirectory()) {
                dir.mkdir();
            }
            path += File.separatorChar + mobileDeviceCode;
            checkInside(dir, new File(path));

            // The trailing separator is dropped by File, so dir.getPath() later yields the plain
            // folder path.
            dir = new File(path + File.separatorChar);
            if (!dir.isDirectory()) {
                dir.mkdir();
            }

            if (username != null) {
                path += File.separatorChar + username;
                checkInside(dir, new File(path));
                
                dir = new File(path + File.separatorChar);
                if (!dir.isDirectory()) {
                    dir.mkdir();
                }                
            }

            // At this point dir is the user folder when a username was given and the device folder
            // otherwise.
            path = dir.getPath();
            
            // An empty application name has already served as a path segment; only the log context
            // receives null instead of "".
            if(calledFromApplication != null && calledFromApplication.equals("")) {
                calledFromApplication = null;
            }

            // The folder is passed with a trailing separator, and the current time is formatted
            // with the per-instance formatter sdf.
            ContextScheduleProcessLog context = new ContextScheduleProcessLog(processName,
                    sdf.format(Calendar.getInstance().getTime()), "", -1, (path + File.separatorChar), session, plant, calledFromApplication, true, mobileDeviceCode);

            logProcessing = new ScheduledProcessLogFile(context);

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error when create log RA file");
        }
    }

    public void write(String s) {
    	write(s, -1);
	}
    
    /**
     * A priority of -1 is what the one-argument write uses; a logging failure is reported and then
     * swallowed.
     */
    public void write(String s, int priority) {
    	if(logProcessing == null) {
    		return;
    	}
    	try {
            logProcessing.addMessageLinePlusNewLine(s, priority);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");            
        }        
	}

    /**
     * Ends the underlying log; it is a no-op when start did not create one.
     */
    public void close() throws ServerArchipelException {
    	if(logProcessing != null) {
    		logProcessing.end();
    	}
	}
    
}

/*
 * Runs every database script linked to an invoice's customer, exports each script's output to a
 * file and records one execution per script. runInvoiceScript resolves the customer and debtor
 * numbers, may create a log process job depending on the plant's log destination setting, and
 * opens a log file through createLogFile. For each script it executes the script, picks the export
 * folder (the caller's path, or getExportFolderForDatabaseScript), copies the output, writes
 * progress through addToLog, and stores a record built by createDatabaseScriptExecution. One
 * commit follows the loop.
 */
package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.database.DatabaseScript;
import obvatia.bl.database.DatabaseScriptExecution;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.database.IPDDatabaseScript;
import obvatia.dal.database.IPDDatabaseScriptCustomer;
import obvatia.dal.database.IPDDatabaseScriptExecution;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.sql.Clob;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Business Procedure Class for Running Database Scripts linked to the Customer
 * of a specific Invoice
 *
 */
@Service
@Scope("prototype")
public class RunInvoiceDatabaseScripts implements MethodObject {

    /**
     * Shared static formatter for the log mask.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
    private static final String SPACE = " ";
    /**
     * The bundle is resolved once, when the instance is created, using the locale of the session
     * current at that moment.
     */
    private ABSResourceBundle res = ABSResourceBundle.getBundle("DatabaseScripts_Res", AppServer.getCurrentSession().getLocale());
    /**
     * Set on each call to runInvoiceScript and read by addToLog; it may be null.
     */
    private ProxyCallbackProgressListener proxyPL;

    private IPDDatabaseScriptCustomer pdDatabaseScriptCustomer;
    private IPDDatabaseScript pdDatabaseScript;
    private IPDDatabaseScriptExecution pdDatabaseScriptExecution;

    /**
     * Runs the database scripts linked to the invoice's customer, exports their
     * output and records each execution.
     *
     * @return true if no export or execution error message was produced
     * @throws ServerArchipelException If an AA exception occurs
     */
    public boolean runInvoiceScript(ProxyCallbackProgressListener proxyPL, InvoiceHeader invoiceHeader, String languageCode, String reference, String comment
            , String userSelectedFilePath) throws ServerArchipelException {
        try {
            this.proxyPL = proxyPL;
            //INITIALIZATION
            long customerID = (invoiceHeader.getCustomer() != null) ? invoiceHeader.getCustomer().getID()
                    : ((invoiceHeader.getDTOCustomer() != null) ? invoiceHeader.getDTOCustomer().getID() : -1);
            // Get linked scripts collection for Customer             
            List<DatabaseScript> dsList = pdDatabaseScriptCustomer.getDatabaseScriptsForInvoice(customerID);
            // Falls back from the loaded debtor to the DTO debtor, and then to -1. The number
            // becomes the last folder level of the default export path.
            long debtorNumber = (invoiceHeader.getDebtor() != null) ? invoiceHeader.getDebtor().getNumber()
                    : ((invoiceHeader.getDTODebtor() != null) ? invoiceHeader.getDTODebtor().getNumber() : -1);

            // Holds only the most recent error text and is never cleared, so a single error
            // anywhere makes the method return false. A non-zero script result logs its status but
            // leaves msg unchanged.
            String msg = "";
            int scriptResult = -1;
            String statusMessage = "";
            long absLogProcessJobID = -1;
            int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(AppServer.getCurrentSession().getCurrentBusinessUnit().getPlant());

            // A log process job is created only for a setting of 0 or of 2 and above; for -1 or 1,
            // absLogProcessJobID stays -1.
            if (settingLogDestination > -1 && settingLogDestination != 1) {
                LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
                ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("DatabaseScripts");
                AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
                if (absLogProcessJob != null) {
                    absLogProcessJobID = absLogProcessJob.getID();
                    // The workstation and plant process are cleared on the new job object.
                    absLogProcessJob.setWorkstation(null);
                    absLogProcessJob.setPlantProcess(null);
                }
            }
            ScheduledProcessLogFile logProcessing = null;
            // The log is named "InvoiceScript" plus the session object ID and is placed in the
            // "processes" folder.
            logProcessing = createLogFile("processes", "InvoiceScript", absLogProcessJobID, settingLogDestination);

            for (DatabaseScript ds : dsList) { //for each linked script
                try {
                    addToLog(logProcessing, res.getString("msgExecutingInvoiceScript") + ":" + SPACE + ds.getCode() + SPACE + ds.getDescription(), 1);
                    // The returned list holds the output Clob at index 0, the integer result at
                    // index 1 and the status text at index 2.
                    ArrayList result = pdDatabaseScript.executeInvoiceScript(ds, invoiceHeader.getID(), languageCode);
                    scriptResult = (int) result.get(1);                    
                    // if script produced output
                    
                    if (scriptResult == 0) {
                        // store output to folder
                        Clob fileContent = (Clob) result.get(0);                         
                        BufferedReader reader = null;
                        BufferedWriter writer = null;
                        String exportFolder = "";                       
                        String completeFileNameAndPath  = "";
                        // A non-empty caller path takes precedence over the plant or script
                        // settings.
                        if (userSelectedFilePath != null && !userSelectedFilePath.equals("")) {
                            exportFolder = userSelectedFilePath;
                        } else {
                            exportFolder = getExportFolderForDatabaseScript(ds, debtorNumber);
                        }
                        if (exportFolder != null && !"".equals(exportFolder.trim())) { // if destination folder exists                        
                            // Example: prefix "INV", invoice number 1234 and extension "csv" give
                            // "INV_1234.csv"; folder "/exp" becomes "/exp/INV_1234.csv", and
                            // "/exp/" is not given a second separator.
                            String exportFileName = ds.getFileNamePrefix() + "_" + invoiceHeader.getInvoiceNumber() + "." + ds.getFileNameExtension();
                            try {
                                completeFileNameAndPath = exportFolder + ((!exportFolder.endsWith(File.separatorChar + "")) ? File.separatorChar : "")
                                                          + exportFileName;
                          
                                File file = new File(completeFileNameAndPath);
                                try { // testing if can / need to create file
                                    // Failures here are only logged; the copy below still runs and
                                    // reports its own exception if the file cannot be opened.
                                    file.createNewFile();
                                } catch (SecurityException se) {
                                    msg = res.getString("msgError")
                                            + ":"
                                            + SPACE
                                            + res.getString("msgFile")
                                            + SPACE
                                            + completeFileNameAndPath
                                            + SPACE + res.getString("msgFileCantBeAccessed");
                                    addToLog(logProcessing, msg, 3);
                                } catch (IOException ioe) {
                                    msg = res.getString("msgError")
                                            + ":"
                                            + SPACE
                                            + res.getString("msgFile")
                                            + SPACE
                                            + completeFileNameAndPath
                                            + SPACE + res.getString("msgFileCantBeCreated");
                                    addToLog(logProcessing, msg, 3);
                                }
                                reader = new BufferedReader(fileContent.getCharacterStream());
                                String line;
                                writer = new BufferedWriter(new FileEncodingWriter(file));
                                // Copies the output line by line, replacing the original line
                                // endings with the platform line separator.
                                while ((line = reader.readLine()) != null) {
                                    writer.write(line);
                                    writer.newLine();
                                }

                            } catch(Exception e) {
                                // A copy failure goes to the general handler and does not mark the
                                // script as failed, so the execution is still recorded with the
                                // script's own result.
                                ExceptionHandlerServer.handle(e);
                            } 
                            finally {
                                // The writer is closed before the reader; one close failure skips
                                // the other close.
                                try {
                                    if(writer != null) {
                                        writer.close();
                                    }
                                    if(reader != null) {
                                        reader.close();
                                    }
                                } catch (IOException ioe) {
                                    ExceptionHandlerServer.handleWithLogOnly(ioe, "Error closing streams");
                                }
                            }
                        } else { // Export folder was not found
                            // Reached when neither the caller nor the settings yield a non-blank
                            // folder.
                            msg = res.getString("msgError")
                                + ":"
                                + SPACE
                                + res.getString("msgNoExportPathDefined")
                                + SPACE + "PDFEXPORTPATH" + ".";
                            addToLog(logProcessing, msg, 3);
                        }
                    }                    
                    // The status text is stored whatever the result, so it is also recorded for
                    // successful runs.
                    statusMessage = (String) result.get(2);
                    if (scriptResult != 0) { // if error occured write error in log file
                        addToLog(logProcessing, res.getString("msgError") + ":" + SPACE + (String) result.get(2), 
                             3);
                    } else {
                        addToLog(logProcessing, res.getString("msgScriptSuccess"), 1);
                    }                    
                } catch (IOException | ServerArchipelException se) { // execution of script failed
                    // A thrown exception counts as result 1 with an empty status, and the
                    // execution record is still written below.
                    scriptResult = 1;
                    statusMessage = "";
                    msg = res.getString("msgError")
                            + ":"
                            + SPACE + res.getString("msgScriptExecutionFailed");
                    addToLog(logProcessing, msg, 3);
                    ExceptionHandlerServer.handleWithLogOnly(se, se.getMessage());                   
                }
                DatabaseScriptExecution dse = createDatabaseScriptExecution(invoiceHeader, customerID, ds, reference, comment, scriptResult, statusMessage);
                // One execution row is created for each script, whether it succeeded or failed.
                pdDatabaseScriptExecution.create(dse);
            } //end for each script
            // Committed once after all scripts; an exception that escapes the loop skips the
            // commit and returns false.
            Transaction.commit();
            return (!"".equals(msg)) ? false : true;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        }
    }

    /**
     * Defaults to <PDFEXPORTPATH>/<debtorNumber>, for example /pdf/5001 for debtor 5001 and
     * setting /pdf. A store location of 1 replaces this with the script's specific location, which
     * may be null or blank.
     */
    private String getExportFolderForDatabaseScript(DatabaseScript ds, long debtorNumber) throws ServerArchipelException {
        String exportFolder = "";        
        exportFolder = AppServer.getInstance().getStringSettingValue(AppServer.getCurrentSession().getCurrentBusinessUnit().getPlant(),
                "PDFEXPORTPATH")
                + File.separatorChar + debtorNumber;
        
        // store location 1 means the script's own specific location is used
        if (ds.getStoreLocation() == 1) {
            exportFolder = ds.getSpecificLocation();
        }
        return exportFolder;
    }

    private DatabaseScriptExecution createDatabaseScriptExecution(InvoiceHeader invoiceHeader, long customerID, DatabaseScript ds, String reference, String comment, int scriptResult, String statusMessage) {
        DatabaseScriptExecution databaseScriptExecution = new DatabaseScriptExecution();
        databaseScriptExecution.setResult(scriptResult);
        databaseScriptExecution.setStatusMessage(statusMessage);
        databaseScriptExecution.setDatabaseScript(ds);
        // An empty or null reference falls back to the invoice number as text, so every record has
        // a reference.
        databaseScriptExecution.setReference((reference != null && !reference.equals(""))
                ? reference : invoiceHeader.getInvoiceNumber() + "");
        databaseScriptExecution.setComment((comment != null && !comment.equals("")) ? comment : null);
        databaseScriptExecution.setScript(ds.getScript());
        // Customer and invoice are attached as new objects that carry only their IDs.
        databaseScriptExecution.setCustomer(new Customer(customerID));
        databaseScriptExecution.setInvoiceHeader(new InvoiceHeader(invoiceHeader.getID()));
        return databaseScriptExecution;
    }

    /**
     * Builds a ScheduledProcessLogFile in <log folder><directory>, or in the bare directory when
     * no log folder is set. The file name gets the session object ID appended, and the unmodified
     * name is passed on as subFileName. It returns null when creation fails.
     */
    private synchronized ScheduledProcessLogFile createLogFile(String directory, String fileName
            , long absLogProcessJobID, int settingLogDestination) {
        Calendar cal = Calendar.getInstance();
        String logMask = sdf.format(cal.getTime());
        // Strips characters such as backslash, slash, colon, double quote, angle brackets and
        // those in the bracket class, so a value such as "InvoiceScript" passes unchanged.
        fileName = fileName.replaceAll("\\\\|/|:|/(?)/|\"|<|>|/|[(.*?/|)]|", "");
        String folder = null;
        if (ABSFolders.getInstance().getLogFolder().length() > 0) { //there is a log folder
            folder = ABSFolders.getInstance().getLogFolder() + directory;
        } else {
            //no log folder defined
            folder = directory;
        }
        String subFileName = null;

        subFileName = fileName;
        fileName = fileName + AppServer.getCurrentSession().getObjectID();
        try {
              return new ScheduledProcessLogFile(fileName, logMask, null, 0, absLogProcessJobID, settingLogDestination ,folder, subFileName);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");            
            return null;
        }
    }

    /**
     * Writes the message to the log file and, when present, echoes it to the progress listener. A
     * logging failure is reported and then swallowed, so the script loop continues.
     */
    private void addToLog(ScheduledProcessLogFile fw, String message, int priority) throws IOException {
        try {
            fw.addMessageLinePlusNewLine(message, priority);
            if (proxyPL != null) {
                this.proxyPL.setMessage(message);
            }
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");            
        }
        
    }
}

/*
 * Exchanges credit card transactions with the gateway through files in two directories set per
 * plant. The export loads the candidate transactions of the session's business unit, writes one
 * line each and then marks them as exported. The import reads each response file, updates each
 * named transaction to authorized or rejected through importLine, and moves the file away. Both
 * runs write to a ScheduledProcessLogFile that is always ended, and both set the plant process
 * status to 3 when a directory is unusable or file I/O fails. Data access, the session, the
 * formats and updateCreditCardTransaction come from ProcessCreditCardTransactionCommon.
 */
package obvatia.bl.billing;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Credit card authorization through batch files exchanged with the Orbital gateway.
 * <p>
 * The export writes the new and the rejected transactions (status 0 and 3) of the current business unit to a file in the directory of the plant
 * setting EXPORTDIRORBITAL, one line per transaction: transaction ID; profile number; amount with
 * '.' as decimal separator; creation date (yyyyMMdd). The exported transactions get status 1
 * (exported for authorization).
 * <p>
 * The import reads every response file (*.txt, *.csv) of the directory of the plant setting
 * IMPORTDIRORBITAL, one line per transaction: transaction ID; proc status; response code;
 * authorization code; transaction reference number; message. Proc status 0 with response code
 * 00 authorizes the transaction (status 2), anything else rejects it (status 3). Read files are
 * moved to the sub directory "processed".
 */
@Service
@Scope("prototype")
public class ProcessCreditCardTransactionOrbital extends ProcessCreditCardTransactionCommon {

    /**
     * Used only by existingDirectory to warn about a directory that does not exist.
     */
    private static final Logger logger = Logger.getLogger(ProcessCreditCardTransactionOrbital.class);

    /**
     * Stored transaction statuses. The export picks 0 and 3 and sets 1; the import sets 2 or 3. A
     * rejected transaction is therefore sent again by the next export.
     */
    static final int STATUS_NEW = 0;
    static final int STATUS_EXPORTED = 1;
    static final int STATUS_AUTHORIZED = 2;
    static final int STATUS_REJECTED = 3;

    static final String SETTING_EXPORT_DIR = "EXPORTDIRORBITAL";
    static final String SETTING_IMPORT_DIR = "IMPORTDIRORBITAL";
    static final String PROCESSED_DIR = "processed";

    public ProcessCreditCardTransactionOrbital() {
        super();
    }

    /**
     * Exports the new credit card transactions of the plant for authorization.
     */
    public void exportTransactions(PlantProcess plantProcess) throws ServerArchipelException {
        // Created before the try, so the finally block ends the log on every path, including the
        // early returns.
        ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess, "Export credit card transactions");
        try {
            String dirName = AppServer.getInstance().getStringSettingValue(plantProcess.getPlant(), SETTING_EXPORT_DIR);
            File dir = existingDirectory(dirName);
            if (dir == null) {
                log.addMessageLinePlusNewLine("Export directory (" + SETTING_EXPORT_DIR + ") not found: " + dirName, 3);
                plantProcess.setStatus(3);
                return;
            }
            ArrayList<CreditCardTransaction> transactions = new ArrayList<CreditCardTransaction>();
            // The business unit comes from the session, not from plantProcess.getPlant().
            ArrayList newTransactions = pdCreditCardTransaction.getCollectionOfNewCCTForBU(session.getCurrentBusinessUnit().getID());
            if (newTransactions != null) {
                // the query gives the ids of the new and the rejected transactions (sent again); the line
                // and the stored status need the whole transaction
                for (Object o : newTransactions) {
                    CreditCardTransaction cct = (CreditCardTransaction) o;
                    // loadInfo fills the whole transaction. The status test then keeps only those
                    // loaded with status 0 or 3 and drops any other.
                    pdCreditCardTransaction.loadInfo(cct);
                    if (cct.getStatus() == STATUS_NEW || cct.getStatus() == STATUS_REJECTED) {
                        transactions.add(cct);
                    }
                }
            }
            // Nothing to send: an information line is logged, no file is written and the process
            // status stays unchanged.
            if (transactions == null || transactions.isEmpty()) {
                log.addMessageLinePlusNewLine("No credit card transactions to export.");
                return;
            }
            // The name comes from the current time formatted by sdfCompact.
            // Files.newBufferedWriter truncates an existing file, so two runs that produce the
            // same name overwrite each other.
            File file = new File(dir, "ORBITAL_" + sdfCompact.format(new java.util.Date()) + ".txt");
            try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                // A local instance, so no SimpleDateFormat is shared between threads.
                SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
                for (CreditCardTransaction cct : transactions) {
                    // Locale.ROOT keeps '.' as the decimal separator whatever the server locale
                    // is. For example, ID 42 with no profile number, amount 12.5 and no creation
                    // date gives 42, an empty field, 12.50 and an empty field, joined by COMMA.
                    writer.write(cct.getID() + COMMA + nvl(cct.getProfileNumber()) + COMMA
                            + String.format(Locale.ROOT, "%.2f", cct.getAmount()) + COMMA
                            + (cct.getCreationDate() != null ? day.format(cct.getCreationDate()) : ""));
                    // CRLF ends every line, the last line included.
                    writer.write(CRLF);
                }
            }
            // Runs only after the writer has closed without error, so a failed write leaves the
            // transactions at 0 or 3 for the next run. An exception from an update propagates once
            // the file is already written.
            for (CreditCardTransaction cct : transactions) {
                updateCreditCardTransaction(cct, STATUS_EXPORTED);
            }
            log.addMessageLinePlusNewLine(transactions.size() + " credit card transactions exported to " + file.getPath());
        } catch (IOException ex) {
            log.addMessageLinePlusNewLine("Error writing the export file: " + ex.getMessage(), 3);
            plantProcess.setStatus(3);
            ExceptionHandlerServer.handle(ex);
        } finally {
            log.end();
        }
    }

    /**
     * Imports the authorization responses of the gateway and updates the transactions.
     */
    public void importTransactions(PlantProcess plantProcess) throws ServerArchipelException {
        ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess, "Import credit card transactions");
        try {
            String dirName = AppServer.getInstance().getStringSettingValue(plantProcess.getPlant(), SETTING_IMPORT_DIR);
            File dir = existingDirectory(dirName);
            if (dir == null) {
                log.addMessageLinePlusNewLine("Import directory (" + SETTING_IMPORT_DIR + ") not found: " + dirName, 3);
                plantProcess.setStatus(3);
                return;
            }
            // Case-insensitive match, so RESP.TXT and a.csv are both taken. listFiles returns null
            // when the directory cannot be read, which the next check handles.
            File[] files = dir.listFiles((d, name) -> {
                String lower = name.toLowerCase(Locale.ROOT);
                return lower.endsWith(".txt") || lower.endsWith(".csv");
            });
            if (files == null || files.length == 0) {
                log.addMessageLinePlusNewLine("No response files to import.");
                return;
            }
            File processedDir = new File(dir, PROCESSED_DIR);
            // A failure here is logged but the import goes on. The check at the move then leaves
            // the files in place, and they are read again on the next run.
            if (!processedDir.exists() && !processedDir.mkdirs()) {
                log.addMessageLinePlusNewLine("Cannot create directory " + processedDir.getPath(), 3);
            }
            // An IOException on one file ends the whole loop. Later files are not read, and files
            // already moved stay in the processed directory.
            for (File file : files) {
                int authorized = 0;
                int rejected = 0;
                try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Blank lines are neither applied nor counted.
                        if (line.trim().length() == 0) {
                            continue;
                        }
                        // A result of -1 counts as neither authorized nor rejected.
                        int result = importLine(line, log);
                        if (result == STATUS_AUTHORIZED) {
                            authorized++;
                        } else if (result == STATUS_REJECTED) {
                            rejected++;
                        }
                    }
                }
                log.addMessageLinePlusNewLine(file.getName() + ": " + authorized + " authorized, " + rejected + " rejected");
                if (processedDir.isDirectory()) {
                    // REPLACE_EXISTING overwrites a file of the same name already in the processed
                    // directory.
                    Files.move(file.toPath(), new File(processedDir, file.getName()).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException ex) {
            log.addMessageLinePlusNewLine("Error reading the response files: " + ex.getMessage(), 3);
            plantProcess.setStatus(3);
            ExceptionHandlerServer.handle(ex);
        } finally {
            log.end();
        }
    }

    /**
     * Applies one response line to its transaction; returns the new status, or -1 when the line
     * could not be used.
     */
    int importLine(String line, ScheduledProcessLogFile log) throws ServerArchipelException {
        // The limit -1 keeps trailing empty fields, so 42,0,00,,, gives six parts. part() returns
        // an empty string for any missing index, so shorter lines are read too.
        String[] parts = line.split(COMMA, -1);
        long id;
        try {
            // split always gives at least one element, so parts[0] exists. A blank or non-numeric
            // first field ends in the skip below.
            id = Long.parseLong(parts[0].trim());
        } catch (NumberFormatException ex) {
            log.addMessageLinePlusNewLine("Line skipped, no transaction ID: " + line, 2);
            return -1;
        }
        CreditCardTransaction cct = new CreditCardTransaction(id);
        try {
            // Only NoDataFoundException is caught; any other failure propagates and stops the file
            // loop.
            pdCreditCardTransaction.loadInfo(cct);
        } catch (NoDataFoundException ex) {
            log.addMessageLinePlusNewLine("Transaction " + id + " not found.", 2);
            return -1;
        }
        String procStatus = part(parts, 1);
        String respCode = part(parts, 2);
        cct.setProcStatus(procStatus);
        cct.setRespCode(respCode);
        cct.setAuthorizationCode(part(parts, 3));
        cct.setTxRefNum(part(parts, 4));
        cct.setProcStatusMessage(part(parts, 5));
        // The response time recorded is the time of import, not a time taken from the file.
        cct.setRespDateTime(new Timestamp(System.currentTimeMillis()));
        // Exact match after trimming. Proc status 0 with response code 00 gives 2; 0 with 05, or
        // 00 with 00, gives 3.
        int status = "0".equals(procStatus) && "00".equals(respCode) ? STATUS_AUTHORIZED : STATUS_REJECTED;
        // The current status is not checked, so a later line overwrites a transaction in any
        // status, including one already authorized.
        updateCreditCardTransaction(cct, status);
        if (status == STATUS_REJECTED) {
            // Only rejections are logged line by line; authorizations are just counted by the
            // caller.
            log.addMessageLinePlusNewLine("Transaction " + id + " " + getCCTStatusDescription(status) + ": " + respCode
                    + " " + nvl(cct.getProcStatusMessage()), 2);
        }
        return status;
    }

    /**
     * Returns null for a null, blank or non-directory name. Only the last case is warned in the
     * server log, and callers add the setting name to the process log.
     */
    private static File existingDirectory(String dirName) {
        if (dirName == null || dirName.trim().length() == 0) {
            return null;
        }
        File dir = new File(dirName.trim());
        if (!dir.isDirectory()) {
            logger.warn("Directory not found: " + dir.getPath());
            return null;
        }
        return dir;
    }

    private static String part(String[] parts, int index) {
        // Trimmed field, or an empty string when the line has fewer fields than index + 1.
        return index < parts.length ? parts[index].trim() : "";
    }

    private static String nvl(String text) {
        // Turns null into an empty string, so file lines and log text never contain the text null.
        return text != null ? text : "";
    }
}

/*
 * Moves customers from one sales person to another through pdCustomer, and reports the run both to
 * a progress listener and to a scheduled-process log file. initialize must run after construction
 * to load the localized resource bundle, because every label in the report comes from res.
 * updateSalesPerson may first create a log-job record. It then writes a header block with date,
 * user, mode, ZIP selection and the two persons, followed by column titles. After that it writes
 * every line returned by the customer update and the line count, then commits for a definitive run
 * or rolls back for a test run. A finally block always closes the log file, and it stamps the
 * job's end time when a job was created.
 */
package obvatia.bl.customer;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class UpdateSalesPerson implements MethodObject {

    /**
     * Set in initialize; every text written by this class is looked up here.
     */
    ABSResourceBundle res;
    private static final String SP = " ";
    private static final String TAB = "\t";
    private static final String COLUMN = ":";
    /**
     * Produces year, month and day, an underscore, the hour, a literal h and the minutes. It is
     * used to give each log file its timestamp.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
    private static final SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    private ScheduledProcessLogFile logProcessing = null;
    /**
     * Reused for each header line before it is sent to showMessage.
     */
    private String msg = null;
    /**
     * Taken at construction. initialize reads its language, and updateSalesPerson reads its plant,
     * user and business unit.
     */
    private Session session = AppServer.getCurrentSession();
    IPDCustomer pdCustomer;

    public UpdateSalesPerson() {
    }

    @PostConstruct
    private void initialize() {
        // The session language code, in lower case, is combined with the JVM's default country to
        // pick the bundle's locale.
        String languageCode = session.getCurrentLanguage().getCode();
        Locale defaultLocale = Locale.getDefault();
        String country = defaultLocale.getCountry();
        languageCode = languageCode.toLowerCase();
        res = ABSResourceBundle.getBundle("ChangeSalesPerson_Res", new Locale(languageCode, country));
    }

    public void updateSalesPerson(ProxyCallbackProgressListener proxyPL, int selectZIPCode, String zipCode,
            int selectReplace, long currentSalesPersonID, String currentPerson, long newSalesPersonID,
            String newPerson, boolean canCommit, String calledFromDialog) throws Exception {

        // -1 means no log job exists. The finally block only updates the job when the ID is above
        // 0.
        long absLogProcessJobID = -1;
        int settingLogDestination = ScheduledProcessLogFile
                .getSettingLogDestination(session.getCurrentBusinessUnit().getPlant());
        // A job record is created only when the plant's log destination setting is 0 or 2 and
        // above. The values -1 and 1 skip it.
        if (settingLogDestination > -1 && settingLogDestination != 1) {
            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(
                    calledFromDialog);
            AbsLogProcessJob absLogProcessJob = logProcessJob
                    .createAbsLogProcessJobObject(contextAbsLogprocess);
            if (absLogProcessJob != null) {
                absLogProcessJobID = absLogProcessJob.getID();
            }
        }

        String name = "UpdateSalesPerson";
        String updateMode = (canCommit) ? res.getString("Definitive_Run") : res.getString("Test_Run");
        // A selectZIPCode of 1 is labelled as an exact ZIP match, and any other value as a
        // starts-with match.
        String selection = (selectZIPCode == 1) ? res.getString("Exact") : res.getString("Starts");
        // The log file is named from "UpdateSalesPerson" and the sdf timestamp, and it is tied to
        // the job ID and the destination setting.
        logProcessing = new ScheduledProcessLogFile(name, sdf.format(Calendar.getInstance().getTime()),
                absLogProcessJobID, settingLogDestination);
        try {
            try {
                // Header lines follow the form label, tab, colon, space, value.
                msg = res.getString("Date/Time") + TAB + COLUMN + SP + sdf2.format(Calendar.getInstance().getTime());
                showMessage(proxyPL, logProcessing, msg, false);
                msg = res.getString("User") + TAB + COLUMN + SP + session.getSysUserProfile().getFullName();
                showMessage(proxyPL, logProcessing, msg, false);
                msg = res.getString("Update_mode") + TAB + COLUMN + SP + updateMode;
                showMessage(proxyPL, logProcessing, msg, false);
                msg = res.getString("Target_ZIP_Code") + TAB + COLUMN + SP + zipCode;
                showMessage(proxyPL, logProcessing, msg, false);
                msg = res.getString("Selection") + TAB + COLUMN + SP + selection;
                showMessage(proxyPL, logProcessing, msg, false);
                msg = res.getString("lblCurrentSalesPerson_Text") + TAB + COLUMN + currentPerson;
                showMessage(proxyPL, logProcessing, msg, false);
                msg = res.getString("lblNewSalesPerson_Text") + TAB + COLUMN + SP + newPerson;
                showMessage(proxyPL, logProcessing, msg, false);
                // Column titles are right-padded to widths 29, 15, 15, 8, 10, 15, 4 and 4, so that
                // the result lines from pdCustomer line up under them.
                String line = ABSUtil.rightPad(res.getString("Customer_Name"), 29, ' ')
                        + ABSUtil.rightPad(res.getString("Zip"), 15, ' ')
                        + ABSUtil.rightPad(res.getString("Old_Sales_Person"), 15, ' ')
                        + ABSUtil.rightPad(res.getString("Activity"), 8, ' ')
                        + ABSUtil.rightPad(res.getString("Product_Gr"), 10, ' ')
                        + ABSUtil.rightPad(res.getString("Product"), 15, ' ')
                        + ABSUtil.rightPad(res.getString("Size"), 4, ' ')
                        + ABSUtil.rightPad(res.getString("FM"), 4, ' ');
                showMessage(proxyPL, logProcessing, line, false);
                // The customer update gets every selection argument. It returns the report lines,
                // which are written out as they are.
                ArrayList fileLines = pdCustomer.updateSalesPerson(selectZIPCode, zipCode, selectReplace,
                        currentSalesPersonID, currentPerson, newSalesPersonID, newPerson);
                if (fileLines.size() > 0) {
                    String fLine = (String) fileLines.get(0);
                    int j = 0;
                    // After the loop, j equals fileLines.size(). For example, 3 returned lines
                    // give j = 3 and a count message of msgLines followed by 3.
                    for (int i = 0; i < fileLines.size(); i++) {
                        fLine = (String) fileLines.get(i);
                        showMessage(proxyPL, logProcessing, fLine, false);
                        j = i + 1;
                    }
                    showMessage(proxyPL, logProcessing, res.getString("msgLines") + j, false);
                } else {
                    showMessage(proxyPL, logProcessing, res.getString("msgNoLines"), false);
                }
                if (canCommit) {
                    // Only a definitive run keeps the changes. A test run produces the same report
                    // and then rolls back.
                    Transaction.commit();
                } else {
                    Transaction.rollback();
                }
            } catch (ProcessCancelledException pce) {
                if (proxyPL != null) {
                    proxyPL.setCancelledMessage(pce.getMessage());
                }
                return;
            } catch (Exception ex) {
                // Any other failure is passed to the server exception handler instead of being
                // thrown, and the caller gets a normal return.
                ExceptionHandlerServer.handle(ex);
                return;
            }
            proxyPL = null;
        } finally {
            // Runs on success, on cancel and on error alike, so the log file is ended and any job
            // gets its end timestamp.
            if (logProcessing != null) {
                logProcessing.end();
            }
            if (absLogProcessJobID > 0) {
                Main.getBean(LogProcessJob.class).updateAbsLogProcessJobForEndTimestamp(absLogProcessJobID);
            }
        }
    }

    /**
     * With error set, the text goes to the listener's error output and is logged at priority 3;
     * otherwise it goes as a normal message at priority 1. A write failure is only logged, using
     * the localized Cannot_write_into_log text, so reporting never stops the update.
     */
    private void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message,
            boolean error) {
        try {
            if (error) {
                proxyPL.setErrorMessage(message);
                addToLog(fw, message, 3);
            } else {
                proxyPL.setMessage(message);

                addToLog(fw, message, 1);
            }
        } catch (IOException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_into_log"));
        }
    }

    /**
     * A ServerArchipelException from the log file is logged with empty text and swallowed, while
     * an IOException goes up to showMessage.
     */
    private void addToLog(ScheduledProcessLogFile fw, String message, int priority) throws IOException {
        try {
            fw.addMessageLine(message, priority);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }
}

package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.SettleWebCatalogRoutesProcessing;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.callback.server.CallbackThreadServer;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = "prototype")
public class EmailInvoicesProcess implements MethodObject {

    IPDInvoiceHeader pdInvoiceHeader;
    Session session = AppServer.getCurrentSession();
    boolean sendEmail = true;

    private void exportStatementsToPDF(PlantProcess plantp, int processType, Plant plant, ABSResourceBundle res,
            int printRemittance, String reportName)
            throws ServerArchipelException, Exception {

        ArrayList<Long> statements = pdInvoiceHeader.getStatementsForExportToPDF(plant.getID(), printRemittance,
                isDirectInvoice(processType), sendEmail, 3);

        // The sort order is read per plant. The other settings are read globally.
        int sortOn = AppServer.getInstance().getIntSettingValue(plant, "STATEMENTSORTING");
        boolean exportToASCII = AppServer.getBooleanSettingValue("ASCIIPRINTSTATEMENT");
        int statementEmailAndPrint = AppServer.getIntSettingValue("STATEMENTEMAILANDPRINT");
        int arAggingMethod = AppServer.getIntSettingValue("ARAGINGMETHOD");
        String reportPath = AppServer.getStringSettingValue("REPORT_PATH");

        StatementGeneratorProcess sgp = Main.getBean(StatementGeneratorProcess.class);
        sgp.initialize(plantp);
        // The cut-off date must be computed after initialize(plantp), because the generator needs
        // the plant context first.
        java.sql.Date cutOffDate = sgp.computeCutOffDate();

        // create a callback object
        CallbackObject callbackObj = new CallbackObject("StatementGenerator" + hashCode());
        // Starts a server-side callback thread with a dummy listener. Progress is then reported
        // through proxyPL instead of a client UI.
        CallbackThreadServer callbackThreadServer = new CallbackThreadServer(
                new SettleWebCatalogRoutesProcessing.MyDummyProgressListener(),
                callbackObj, false,
                ServerMgr.getInstance().getCallbackManager());
        callbackThreadServer.start();

        // create connection to callback object and start it
        ProxyCallbackProgressListenerWithLogger proxyPL = null;
        try {
            // If this constructor throws, proxyPL stays null. The catch and finally blocks then
            // fail with a NullPointerException, which hides the first error.
            proxyPL = new ProxyCallbackProgressListenerWithLogger(callbackObj, plantp.getAbsLogProcessJob(),
                    "GenerateFinanceCharges", true);
            proxyPL.startProcess();
            // use the first day of the cut-off month for further calculations
            sgp.printAndExportStatements(proxyPL, statementEmailAndPrint, reportName, arAggingMethod, reportPath,
                    statements, exportToASCII, ABSUtil.getDateFirstDayOfMonth(cutOffDate), sortOn, true);
        } catch (ServerArchipelException e) {
            // Records the localized error on the progress listener before rethrowing, so the job
            // log shows why the statements failed.
            proxyPL.setErrorMessage(res.getString("msgGenStatementsError") + " " + e.getMessage());
            throw e;
        } finally {
            // Runs on success and on failure, so the process is always closed against the session
            // taken when this object was built.
            proxyPL.endProcess(session);
        }
    }

    private static class MyFileNameInvoiceComparator
            implements java.util.Comparator {
        public MyFileNameInvoiceComparator() {
        }

        public int compare(Object o1, Object o2) {

            String invoiceDate1 = (String) o1;
            String invoiceDate2 = (String) o2;

            // the date part lies between the last '_' and ".pdf"
            int start1 = invoiceDate1.lastIndexOf("_") + 1;
            int start2 = invoiceDate2.lastIndexOf("_") + 1;

            int end1 = invoiceDate1.indexOf(".pdf");
            int end2 = invoiceDate2.indexOf(".pdf");


            // Takes the text between the last '_' and the first ".pdf". For
            // "INV_0042_20240115.pdf" that is "20240115". A name without ".pdf", or with ".pdf"
            // before its last '_', makes substring throw.
            invoiceDate1 = invoiceDate1.substring(start1, end1);
            invoiceDate2 = invoiceDate2.substring(start2, end2);
            // The dates compare as plain text. That only orders them by date when every name uses
            // the same fixed-width, most-significant-first format.
            return compareStrings(invoiceDate1, invoiceDate2);
        }

        /**
         * Orders nulls before non-null values, and two nulls are equal.
         */
        private int compareStrings(String s1, String s2) {
            if ((s1 == null) && (s2 == null)) {
                return 0;
            }
            if (s1 == null) {
                return -1;
            }
            if (s2 == null) {
                return 1;
            }
            return s1.compareTo(s2);
        }
    }


    private static boolean isPeriodicalInvoice(int processType) {

        // Only process type 21 counts as periodical.
        if (processType == 21) {
            return true;
        } else {
            return false;
        }
    }

}

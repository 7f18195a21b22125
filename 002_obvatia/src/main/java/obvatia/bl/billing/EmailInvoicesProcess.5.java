package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDLanguage;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.util.ABSFolders;
import obvatia.util.ABSProperties;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SendReportsFromServer;

import java.io.File;
import java.io.FileFilter;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class EmailInvoicesProcess implements MethodObject {
    private ApplicationAccessService applicationAccessService;
    IPDInvoiceHeader pdInvoiceHeader;
    IPDCustomer pdCustomer;
    IPDLanguage pdLanguage;
    Session session = AppServer.getCurrentSession();
    MailSender mailSender = null;
    private static boolean hasInvoiceScript = false;

    /**
     * Errors go to the RA log at level 3 when one is given, or otherwise to the writer and
     * listener.
     */
    private static void writeInLogFileAsError(RALogFile raLogFile, String msg, OutputStreamWriter log, ProxyCallbackProgressListener proxyPL) throws Exception {
        if (raLogFile != null) {
            raLogFile.write(msg, 3);
        } else {
            writeMsg(log, proxyPL, msg, true);
        }
    }

    private static File[] attachInvoicesToStatements(
            IPDInvoiceHeader pdInvoiceHeader,
            RALogFile raLogFile,
            IPDStatementLine pdStatementLine,
            boolean debug,
            final InvoiceHeader ih,
            String folderExport,
            /* files already found for the statement itself */
            File[] filesToSend
    ) throws Exception {
        // A statement with no files of its own gets nothing, not even its related invoices.
        if (filesToSend.length == 0) {
            return new File[0];
        }
        // get the invoices related to the statement
        File[] attachInvoicesToSend = attachInvoicesToStatements(
                raLogFile,
                debug,
                folderExport,
                ih.getInvoiceNumber(),
                pdInvoiceHeader,
                pdStatementLine
        );

        // When no related invoice files are found, this returns an empty array instead of the
        // statement's own files, so the statement files are dropped too.
        if (attachInvoicesToSend.length == 0) {
            return new File[0];
        }

        // The result lists the statement's own files first, followed by the related invoice files
        // in lookup order.
        List<File> mergeFilesToSend = new ArrayList<File>();

        // existing
        for (int i = 0; i < filesToSend.length; i++) {
            mergeFilesToSend.add(filesToSend[i]);
        }
        // new
        for (int i = 0; attachInvoicesToSend != null && i < attachInvoicesToSend.length; i++) {
            mergeFilesToSend.add(attachInvoicesToSend[i]);
        }

        File[] newFilesToSend = new File[mergeFilesToSend.size()];
        mergeFilesToSend.toArray(newFilesToSend);
        return newFilesToSend;
    }

    private static File[] searchForFilesToSend(String dlgName, RALogFile raLogFile, OutputStreamWriter log, ProxyCallbackProgressListener proxyPL, boolean debug, final long invoiceNumber, String folderExport) throws Exception, InterruptedException {
        File folderWithExports = new File(folderExport);
        final long invoiceNumberToSend = invoiceNumber;
        File[] filesToSend = null;
        writeDebug(raLogFile,
                "\t Checking for files into " + folderExport,
                log,
                proxyPL,
                debug);
        int WAIT_SECONDS = 30;
        // Polls the export folder about once a second until at least one matching file appears or
        // the counter passes WAIT_SECONDS, so the result can still be null or empty. The file is
        // never checked for completeness, only for presence.
        for (int waitCounter = 1; (filesToSend == null || filesToSend.length == 0) && waitCounter <= WAIT_SECONDS; waitCounter++) {
            filesToSend = folderWithExports.listFiles(
                    new FileFilter() {
                        public boolean accept(File pathName) {
                            String s = pathName.getAbsolutePath().toLowerCase();
                            // Without the invoice script a file must end in "_<number>.pdf". With
                            // it, "_<number>" may appear anywhere after the first character, so
                            // invoice 12 also matches a file for 123. Any file ending in
                            // "paybylist.pdf" is always accepted, whatever the invoice number.
                            boolean b = (!hasInvoiceScript ? s.endsWith("_" + invoiceNumberToSend + ".pdf") : (s.indexOf("_" + invoiceNumberToSend) > 0)) || s.endsWith("paybylist.pdf");
                            return b;
                        }
                    }
            );
            // outside MaintainInvoices the wait starts at counter 3
            if (dlgName == null || !dlgName.equals("MaintainInvoices")) {
                // Any caller other than MaintainInvoices, including the per-invoice lookups made
                // for statements, gets the counter reset to 3 on every pass, so the loop condition
                // never ends it on the counter. It stops only once files are found.
                waitCounter = 3;
            }
            if (filesToSend == null || filesToSend.length == 0) {
                // only if needed
                if (waitCounter < WAIT_SECONDS) {
                    writeDebug(raLogFile,
                            "\t No files could be read from " + folderExport + " ... waiting 1 second... " + waitCounter,
                            log,
                            proxyPL,
                            debug);
                    Thread.sleep(1000);
                }
            }
        }
        return filesToSend;
    }

    private static void writeDebug(RALogFile raLogFile, String msg, OutputStreamWriter log, ProxyCallbackProgressListener proxyPL, boolean debug) throws Exception {
        if (debug) {
            if (raLogFile != null) {
                // Debug lines are written only when debug is on, at level 5.
                raLogFile.write(msg, 5);
            } else {
                writeMsg(log, proxyPL, msg, false);
            }
        }
    }

    private static File[] attachInvoicesToStatements(
            RALogFile raLogFile,
            boolean debug,
            String folderExport,
            long invoiceNumber,
            IPDInvoiceHeader pdInvoiceHeader,
            IPDStatementLine pdStatementLine
    ) throws Exception {
        // get the invoices related to the statement
        ArrayList statement = new ArrayList(1);
        // The list holds the statement's own invoice number as its single entry. This is the key
        // used to look up the invoices that belong to it.
        statement.add(invoiceNumber);  // statement invoice
        ArrayList<Long> relatedInvoices;
        relatedInvoices = pdStatementLine.getInvoicesToPrintForStatement(statement);
        if (relatedInvoices == null) {
            return new File[0];
        }
        // get files
        ArrayList<File> filesToSend = new ArrayList<File>();
        for (Long invoiceNo : relatedInvoices) {
            // The folder is searched once per related invoice with no dialog name, and each search
            // waits under the same polling rule.
            File[] fileFoundPerInvoice = searchForFilesToSend(
                    null,
                    raLogFile,
                    null,
                    null,
                    debug,
                    invoiceNo,
                    folderExport
            );
            for (int i = 0; fileFoundPerInvoice != null && i < fileFoundPerInvoice.length; i++) {
                filesToSend.add(fileFoundPerInvoice[i]);
            }
        }
        File[] filesToSendArray = new File[filesToSend.size()];
        filesToSend.toArray(filesToSendArray);
        return filesToSendArray;
    }

    private static boolean isDirectInvoice(int processType) {
        // Process types 25 and 28 are direct invoices.
        if (processType == 25 || processType == 28) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isClientInvoice(int processType) {
        if (processType == 138) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Process type 138 maps to document type 3; types 21, 25, 26 and 28 map to 1; every other type
     * maps to 2.
     */
    private static int getDocumentType(int processType) {
        if (processType == 138) {
            return 3;
        } else if (
                processType == 21 ||
                        processType == 25 ||
                        processType == 26 ||
                        processType == 28
        ) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Read errors are only logged, so callers get an empty property set and fall back to their
     * defaults.
     */
    private static Properties readFile() {
        ABSProperties prop = new ABSProperties();
        try {
            prop.load(ABSFolders.getInstance().getConfigFolder() + "faxsettings.properties");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
        }
        return prop;
    }

    public static int getComport() {
        Properties prop = readFile();
        // parseInt throws NumberFormatException when the stored value is not an integer.
        return Integer.parseInt(prop.getProperty("comport", "1"));
    }

    public static int getFlowControl() {
        Properties prop = readFile();
        return Integer.parseInt(prop.getProperty("flowcontrol", "1"));
    }

    public static String getModemInitString() {
        Properties prop = readFile();
        return prop.getProperty("modeminitstring", "");
    }

    public void exportInvoicesToPDF(long plantID, int documentType, boolean directInvoices) throws Exception {
        String pdfExportPath = null;
        String sysSettingWeighingUnit = "";
        boolean isSettlementActive = false;

        try {
            pdfExportPath = AppServer.getInstance().getStringSettingValue(new Plant(plantID), "PDFEXPORTPATH");
            sysSettingWeighingUnit = AppServer.getInstance().getStringSettingValue(new Plant(plantID), "WEIGHTUNIT");

        } catch (Exception e) {
            // A failure here is only logged. pdfExportPath may then be null, and the weighing unit
            // stays "" when the first lookup succeeded but the second failed.
            ExceptionHandlerServer.handleWithLogOnly(e, "PDFEXPORTPATH = " + pdfExportPath);
        }

        try {
            isSettlementActive = AppServer.getInstance().getBooleanSettingValue(new Plant(plantID), "SETTLEMENTACTIVE");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "SETTLEMENTACTIVE = " + isSettlementActive);
        }

        try {
            ArrayList<InvoiceHeader> returnData = null;
            // Document type 3 exports client invoices. Every other type exports invoices filtered
            // by directInvoices.
            if (documentType == 3) {
                returnData = pdInvoiceHeader.getClientInvoicesToExportToPDF();
            } else {
                returnData = pdInvoiceHeader.getInvoicesToExportToPDF(-1L, directInvoices);
            }

            if (returnData == null || returnData.isEmpty()) {
                return;
            }
            String pdfInvoiceFileName = null;
            SendReportsFromServer sendReportsFromServer = Main.getBean(SendReportsFromServer.class);
            sendReportsFromServer.initialize(pdfExportPath, 0);
            for (InvoiceHeader invoiceHeader : returnData) {
                int type = SendReportsFromServer.getInvoiceType(invoiceHeader.getID(),
                        invoiceHeader.getParentInvoiceHeaderID(),
                        invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber(),
                        isSettlementActive);

                // load the invoice header so that payThisAmount is up to date
                pdInvoiceHeader.loadInfo(invoiceHeader);
                // Invoices with nothing to pay are skipped. The check runs after loadInfo so it
                // uses the reloaded amount.
                if (invoiceHeader.getPayThisAmount() == 0) {
                    continue;
                }

                // AMM specific: only export when the debtor gets statements by e-mail or fax
                boolean isAMM = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "AMMCUSTOM");
                if (isAMM && !debtorHasExportToPDF(invoiceHeader)) {
                    continue;
                }
                Language language = pdLanguage.getLanguageForCustomer(invoiceHeader.getCustomer().getID());
                try {
                    long reportRunID = sendReportsFromServer.createReportParamForPeriodicalInvoice(invoiceHeader.getID(), 0);
                    if (documentType == 3) {
                        pdfInvoiceFileName = sendReportsFromServer.exportPeriodicalInvoice(session.getCurrentBusinessUnit().getPlant(), invoiceHeader, reportRunID, language.getCode(), false, null);
                    } else {
                        switch (type) {
                            case 1:
                                pdfInvoiceFileName = sendReportsFromServer.exportConsolidatedInvoice(session.getCurrentBusinessUnit().getPlant(), invoiceHeader, reportRunID, language.getCode());
                                break;
                            case 2:
                                pdfInvoiceFileName = sendReportsFromServer.exportDirectInvoiceEU(session.getCurrentBusinessUnit().getPlant(), invoiceHeader, reportRunID, language.getCode(), false);
                                break;
                            case 3:
                                // Type 3 builds its report parameters from the invoice number and
                                // not the header ID, so the run ID created above is overwritten.
                                reportRunID = sendReportsFromServer.createReportParamForPeriodicalInvoice(invoiceHeader.getInvoiceNumber(), 0);
                                pdfInvoiceFileName = sendReportsFromServer.exportDirectInvoiceUS(session.getCurrentBusinessUnit().getPlant(), invoiceHeader, reportRunID, language.getCode(), false);
                                break;
                            default:
                                pdfInvoiceFileName = sendReportsFromServer.exportPeriodicalInvoice(session.getCurrentBusinessUnit().getPlant(), invoiceHeader, reportRunID, language.getCode(), false, null);
                        }
                        applicationAccessService.exportInvoiceAppendixes(session.getCurrentBusinessUnit().getPlant(), sendReportsFromServer, invoiceHeader, language, false, 0, sysSettingWeighingUnit);
                    }

                    if (pdfInvoiceFileName != null) {
                        // The e-mail status is set to 1 only when an export returned a file name.
                        pdCustomer.updateColumn("INVOICEHEADER", "EMAILSTATUS", invoiceHeader.getID(), Integer.valueOf(1), 4);
                    }
                } catch (Exception e) {
                    // check if http service is available
                    if (!sendReportsFromServer.testConnection()) {
                        throw e; // service is down
                    } else {
                        ExceptionHandlerServer.handleWithLogOnly(e, "error in creating pdf invoicenum = " + invoiceHeader.getID());
                    }
                }
            }

        } catch (Exception e) {
            throw e;
        }
    }

    private boolean debtorHasExportToPDF(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        try {
            // Customer billing info is loaded on demand when the debtor or its billing info is
            // missing. Any failure counts as "do not export".
            if (invoiceHeader.getDebtor() == null || invoiceHeader.getDebtor().getCustomerBillingInfo() == null) {
                pdInvoiceHeader.getCustomerInfoForPrint(invoiceHeader);
            }

            boolean sendPDFByEmail = invoiceHeader.getDebtor().getCustomerBillingInfo().isSendStatementByEMail();
            boolean sendPDFByFax = invoiceHeader.getDebtor().getCustomerBillingInfo().isSendStatementByFax();
            if (sendPDFByEmail || sendPDFByFax) {
                return true;
            } else {
                return false;
            }

        } catch (Exception e) {
            ExceptionHandler.handle(e);
            return false;
        }
    }


    private void prepareAndSendMail(String toEmail, EmailSetting emailSetting, String[] fileVector) throws Exception {
        // To, CC and BCC are each split from their source string, and the remaining message fields
        // all come from the setting.
        String to[] = getEmailAddresses(toEmail);
        String cc[] = getEmailAddresses(emailSetting.getToCC());
        String bcc[] = getEmailAddresses(emailSetting.getToBCC());
        mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), emailSetting.getSubject(), emailSetting.getBody(), fileVector);
    }

    public static String replaceCustomerInEmailSubjectTemplate(String subject, Long customerNumber, boolean multiple, boolean replaceDelTo, boolean replaceBillTo) {
        String newSubject = subject == null ? "" : subject;

        int posDelTo = newSubject.indexOf("#D");
        int posBillTo = newSubject.indexOf("#B");

        // we check if we have either DelTo or BillTo or both
        int pos = posDelTo > 0 ? posDelTo < posBillTo ? posDelTo : posBillTo > 0 ? posBillTo : posDelTo : posBillTo > 0 ? posBillTo : 0;

        // A subject with no placeholder past index 0 comes back unchanged, apart from null
        // becoming "".
        if (posDelTo > 0 || posBillTo > 0) {
            if (multiple) {
                // The two characters at pos are replaced with "<Multiple>". For "Inv #D" this
                // gives "Inv <Multiple>". Any second placeholder is kept as it is.
                newSubject = (pos > 0 ? newSubject.substring(0, pos) : "") +
                        "<Multiple>" +
                        (pos + 2 < newSubject.length() ? newSubject.substring(pos + 2, newSubject.length()) : "");
            } else if (replaceDelTo && !replaceBillTo && posDelTo > 0) {
                newSubject = newSubject.substring(0, posDelTo) +
                        (customerNumber != null ? customerNumber : "") +
                        (posDelTo + 2 < newSubject.length() ? newSubject.substring(posDelTo + 2, newSubject.length()) : "");
            } else if (!replaceDelTo && replaceBillTo && posBillTo > 0) {
                newSubject = newSubject.substring(0, posBillTo) +
                        (customerNumber != null ? customerNumber : "") +
                        (posBillTo + 2 < newSubject.length() ? newSubject.substring(posBillTo + 2, newSubject.length()) : "");
            } else {
                newSubject = (pos > 0 ? newSubject.substring(0, pos) : "") +
                        (customerNumber != null ? customerNumber : "") +
                        (pos + 2 < newSubject.length() ? newSubject.substring(pos + 2, newSubject.length()) : "");
            }
        }

        return newSubject;
    }

    public static String replaceInvoiceNumberInEmailSubjectTemplate(String subject, ArrayList<Long> invoiceNumbers) {
        String newSubject = subject == null ? "" : subject;

        int posInvoiceNrs = newSubject.indexOf("#N");
        // no placeholder to replace
        if (posInvoiceNrs < 0) {
            return newSubject;
        }

        boolean bConsecutive = false;
        // One, two or three numbers are joined as "a", "a & b" or "a, b & c". An empty list or
        // more than three numbers drops the "#N" placeholder. Only the first "#N" is handled, and
        // invoiceNumbers must not be null.
        if (invoiceNumbers.size() == 1) {
            newSubject = newSubject.substring(0, posInvoiceNrs) + invoiceNumbers.get(0) + newSubject.substring(posInvoiceNrs + 2, newSubject.length());
        } else if (invoiceNumbers.size() == 2) {
            newSubject = newSubject.substring(0, posInvoiceNrs) + invoiceNumbers.get(0) + " & " + invoiceNumbers.get(1) + newSubject.substring(posInvoiceNrs + 2, newSubject.length());
        } else if (invoiceNumbers.size() == 3) {
            newSubject = newSubject.substring(0, posInvoiceNrs) + invoiceNumbers.get(0) + ", " + invoiceNumbers.get(1) + " & " + invoiceNumbers.get(2) + newSubject.substring(posInvoiceNrs + 2, newSubject.length());
        } else if (invoiceNumbers.size() <= 3 || !bConsecutive) {
            newSubject = newSubject.substring(0, posInvoiceNrs) + newSubject.substring(posInvoiceNrs + 2, newSubject.length());
        }

        return newSubject;
    }

    private static class FaxLock {
        private boolean sendFaxInProgress;

        public FaxLock() {
            sendFaxInProgress = false;
        }

        public void setLocked(boolean locked) {
            sendFaxInProgress = locked;
        }

        public boolean isLocked() {
            return sendFaxInProgress;
        }
    }

    public static class EmailInvoiceInfo {
        private ArrayList<String> listFilesToSend;
        private ArrayList<Long> listDelToCustomers;
        private ArrayList<Long> listBillToCustomers;
        private long invoiceNumber;
        private long invoiceHeaderID;
        private String emailAddress;
        private List<Long> childConsolidatedInvoiceIDList = new ArrayList<Long>();
        private boolean consolidated;

        public void setConsolidated(boolean consolidated) {
            this.consolidated = consolidated;
        }

        public boolean isConsolidated() {
            return consolidated;
        }

        public void setListFilesToSend(ArrayList<String> listFilesToSend) {
            this.listFilesToSend = listFilesToSend;
        }

        public ArrayList<String> getListFilesToSend() {
            return listFilesToSend;
        }

        public void setListDelToCustomers(ArrayList<Long> listDelToCustomers) {
            this.listDelToCustomers = listDelToCustomers;
        }

        public ArrayList<Long> getListDelToCustomers() {
            return listDelToCustomers;
        }

        public void setListBillToCustomers(ArrayList<Long> listBillToCustomers) {
            this.listBillToCustomers = listBillToCustomers;
        }

        public ArrayList<Long> getListBillToCustomers() {
            return listBillToCustomers;
        }

        public long getInvoiceNumber() {
            return invoiceNumber;
        }

        public void setInvoiceNumber(long invoiceNumber) {
            this.invoiceNumber = invoiceNumber;
        }

        public long getInvoiceHeaderID() {
            return invoiceHeaderID;
        }

        public void setInvoiceHeaderID(long invoiceHeaderID) {
            this.invoiceHeaderID = invoiceHeaderID;
        }

        public String getEmailAddress() {
            return emailAddress;
        }

        public void setEmailAddress(String emailAddress) {
            this.emailAddress = emailAddress;
        }

        public List<Long> getChildConsolidatedInvoiceIDList() {
            return childConsolidatedInvoiceIDList;
        }

        public void setChildConsolidatedInvoiceIDList(List<Long> childConsolidatedInvoiceIDList) {
            this.childConsolidatedInvoiceIDList = childConsolidatedInvoiceIDList;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality compares only the consolidated flag, the file list and the two customer
            // lists. Invoice number, header ID, e-mail address and child IDs are ignored. Those
            // lists must be non-null on both objects.
            if (obj == null || !(obj instanceof EmailInvoiceInfo)) {
                return false;
            } else {
                EmailInvoiceInfo eii = (EmailInvoiceInfo) obj;
                if (eii.isConsolidated() != isConsolidated() ||
                        !eii.getListFilesToSend().equals(getListFilesToSend()) ||
                        !eii.getListDelToCustomers().equals(getListDelToCustomers()) ||
                        !eii.getListBillToCustomers().equals(getListBillToCustomers())
                ) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int hashCode() {
            // hashCode returns one constant for every instance, which is still consistent with
            // equals, but all instances share a single bucket in hash-based collections.
            assert false : "hashCode not designed";
            return 42; // any arbitrary constant will do
        }
    }
}

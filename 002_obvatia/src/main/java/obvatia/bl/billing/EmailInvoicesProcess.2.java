package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.fax.ABSFaxSender;
import obvatia.mail.MailSender;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Sends invoices and statements to customers by email or fax.
 */
@Service
@Scope("prototype")
public class EmailInvoicesProcess implements MethodObject {

    public static int[] colSizes = {10, 40, 60, 255};
    IPDInvoiceHeader pdInvoiceHeader;

    MailSender mailSender = null;
    ABSFaxSender faxSender = null;
    boolean sendEmail = true;

    private ScheduledProcessLogFile prepareLog(AbsLogProcessJob absLogProcessJob, String docType, long absLogProcessJobID, int systemSettingLogDestination) throws ServerArchipelException {
        if (absLogProcessJob != null) {
            absLogProcessJobID = absLogProcessJob.getID();
            // A job overrides the given ID and destination: 2 when the job also writes to a file,
            // 0 otherwise.
            systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0;
        }
        // The log name is prefixed by the send mode, e.g. "BatchEmail" or "BatchFax" followed by
        // the document type text.
        ScheduledProcessLogFile log = new ScheduledProcessLogFile((sendEmail ? "BatchEmail" : "BatchFax") + docType,
                ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())),
                absLogProcessJobID, systemSettingLogDestination);
        return log;
    }

    /**
     * Orders a list that contains document file names: the first element (the statement) stays
     * in place and the remaining ones are sorted in invoice number growing order
     */
    private void orderInvoicesForMerge(ArrayList<String> listFilesToSend) {
        if (listFilesToSend == null || listFilesToSend.size() == 0) {
            return;
        }

        //First element is the statement, which must not be moved in the list
        String statementName = listFilesToSend.get(0);
        // The statement is taken out before sorting so the comparator never sees it; it is put
        // back at index 0 afterwards.
        listFilesToSend.remove(0);
        //Sort remaining elements so that they are in invoice number order
        Collections.sort(listFilesToSend, new MyFileNameInvoiceComparator());
        //Put statement back in the list
        listFilesToSend.add(0, statementName);
    }

    private void setMailFaxDebugLevel(boolean debug) {
        // Only the sender for the current mode is created; the other stays null, so the mail
        // setting methods require sendEmail to be true.
        if (sendEmail) {
            mailSender = new MailSender();
            mailSender.setDebug(debug);
        } else {
            faxSender = new ABSFaxSender();
            faxSender.setDebug(debug);
        }
    }

    /**
     * Loads the mail settings of the BU's plant into the mail sender. If a setting is missing,
     * the message is written to the log (or to the progress listener) and the exception is rethrown.
     */
    private void setMailSettingsPerBU(Plant plant, ABSResourceBundle res, ScheduledProcessLogFile log, BusinessUnit bu,
                                      ProxyCallbackProgressListener proxyPL, OutputStreamWriter outPutLog) throws Exception {
        String msg = "";
        try {
            // msg is rebuilt before each setter so that, if one throws, the catch reports the name
            // of the setting that failed.
            msg = res.getString("System_Setting") + " " + "SMTPSERVERNAME" + " " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
            setSMTPServerName(msg, bu);

            msg = res.getString("System_Setting") + " " + "MAILUSERNAME" + " " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
            setMailUserName(msg, bu);


            msg = res.getString("System_Setting") + " " + "MAILUSERPASSWORD" + " " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
            setMailUserPass(msg, bu);

            msg = res.getString("System_Setting") + " " + "MAILPORT" + " " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
            setMailPort(msg, bu);

            // This setting has no null check and raises no message of its own; a failure here is
            // reported with the MAILPORT text still held in msg.
            setEmailViaSecureSMTPs(bu);

        } catch (Exception e) {
            // Without a progress listener the message goes to the scheduled log; otherwise it goes
            // to the listener and the stream. The exception is rethrown either way, so the caller
            // stops.
            if (proxyPL == null) writeError(log, msg);
            else writeMsg(outPutLog, proxyPL, msg, true);
            throw e;
        }
    }

    /**
     * Sets whether the mail sender uses STARTTLS, from the EMAILVIASECURESMTPS setting of the BU's plant.
     *
     * @param bu BU object to get setting from
     * @throws Exception
     */
    private void setEmailViaSecureSMTPs(BusinessUnit bu) throws Exception {
        boolean emailViaSecureSMTPs = AppServer.getInstance().getBooleanSettingValue(bu.getPlant(), "EMAILVIASECURESMTPS");
        mailSender.setUseSTARTTLS(emailViaSecureSMTPs);
    }


    private void setMailPort(String msg, BusinessUnit bu) throws Exception {
        int mailPort = 0;
        mailPort = AppServer.getInstance().getIntSettingValue(bu.getPlant(), "MAILPORT");
        mailSender.setMailPort(mailPort);
        // The port is passed to the sender before the check, so a zero port is still set when the
        // exception is raised.
        if (mailPort == 0) throw new Exception(msg);
    }


    private void setMailUserPass(String msg, BusinessUnit bu) throws Exception {
        String mailUserPass = null;

        mailUserPass = AppServer.getInstance().getStringSettingValue(bu.getPlant(), "MAILUSERPASSWORD");
        mailSender.setPassword(mailUserPass);
        // A null password is set on the sender before the exception; an empty string passes this
        // check.
        if (mailUserPass == null) throw new Exception(msg);
    }


    private void setMailUserName(String msg, BusinessUnit bu) throws Exception {
        String mailUserName = null;

        mailUserName = AppServer.getInstance().getStringSettingValue(bu.getPlant(), "MAILUSERNAME");
        mailSender.setUserName(mailUserName);
        if (mailUserName == null) throw new Exception(msg);
    }


    private String setSMTPServerName(String msg, BusinessUnit bu) throws Exception {
        String smtpServerName = null;

        smtpServerName = AppServer.getInstance().getStringSettingValue(bu.getPlant(), "SMTPSERVERNAME");
        mailSender.setSmtpServer(smtpServerName);
        if (smtpServerName == null) throw new Exception(msg);
        return smtpServerName;
    }


    /**
     * Defines which is the subject for the following email based upon parameters
     */
    private static String calculateEmailSubject(boolean hasBillToTemplate, boolean hasDelToTemplate,
                                                boolean hasInvoiceNumberTemplate, ArrayList<Long> listDelToCustomers,
                                                ArrayList<Long> listBillToCustomers, ArrayList<Long> listInvoiceNumbers,
                                                boolean isConsolidated, String subject) {
        String newSubject = subject;
        // Customer placeholders are replaced only when the subject has such a template; invoice
        // numbers are handled afterwards on the result.
        if (hasDelToTemplate || hasBillToTemplate) {
            // A consolidated send uses only the bill-to list; with several bill-tos the subject
            // gets the multiple-customer form.
            if (isConsolidated) {
                if (listBillToCustomers.size() > 1)
                    newSubject = EmailInvoicesProcess.replaceCustomerInEmailSubjectTemplate(subject, null, true, true, true);
                else if (listBillToCustomers.size() == 1)
                    newSubject = EmailInvoicesProcess.replaceCustomerInEmailSubjectTemplate(subject, listBillToCustomers.get(0), false, true, true);
            } else if (hasDelToTemplate && listDelToCustomers.size() > 1 || hasBillToTemplate && listBillToCustomers.size() > 1) { //multiple delTo or more than one billTo's
                newSubject = EmailInvoicesProcess.replaceCustomerInEmailSubjectTemplate(subject, null, true, true, true);
            } else { //has one delTo and/or one billTo
                // The delivery-to replacement runs first and the bill-to replacement then works on
                // its output, so both placeholders can be filled.
                if (hasDelToTemplate && listDelToCustomers.size() == 1) {
                    newSubject = EmailInvoicesProcess.replaceCustomerInEmailSubjectTemplate(subject, listDelToCustomers.get(0), false, true, false);
                }
                if (hasBillToTemplate && listBillToCustomers.size() == 1) {
                    newSubject = EmailInvoicesProcess.replaceCustomerInEmailSubjectTemplate(newSubject, listBillToCustomers.get(0), false, false, true);
                }
            }
        }
        if (hasInvoiceNumberTemplate) {
            newSubject = EmailInvoicesProcess.replaceInvoiceNumberInEmailSubjectTemplate(newSubject, listInvoiceNumbers);
        }
        return newSubject;
    }

    /**
     * Marks the sent invoices (or the given invoice header) as emailed and stores the address
     * they were sent to when they had none.
     */
    private void updateInvoiceHeaderEmailStatusAndAdress(InvoiceHeader ih, String toEmail,
                                                         ArrayList<InvoiceHeader> invoicesSent,
                                                         int documentType) throws ServerArchipelException {
        // A type-2 document sent as a type-2 run only gets its status set; its address is left as
        // is and invoicesSent is ignored.
        if (documentType == 2 && ih.getDocumentType() == 2)
            pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILSTATUS", ih.getID(), Integer.valueOf(2), Types.INTEGER);
        else if (invoicesSent != null && invoicesSent.size() > 0) {
            for (InvoiceHeader ihSent : invoicesSent) {
                pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILSTATUS", ihSent.getID(), Integer.valueOf(2), Types.INTEGER);
                // An address already stored on the invoice is never overwritten; the sent-to
                // address is only filled in where none was set.
                if (ihSent.getEmaiAddress() == null && toEmail != null) {
                    pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILADDRESS", ihSent.getID(), toEmail, Types.VARCHAR);
                }
            }
        } else {
            pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILSTATUS", ih.getID(), Integer.valueOf(2), Types.INTEGER);
            if (ih.getEmaiAddress() == null && toEmail != null) {
                pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILADDRESS", ih.getID(), toEmail, Types.VARCHAR);
            }
        }
    }

    private SelectionCriteria getSelectionCriteriaForEmailSettings(int documentType, BusinessUnit bu) {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("PLANT_ID", 1, Long.valueOf(bu.getPlant().getID()), 9);
        // Document type 3 is looked up in the settings as type 24; every other type is used as
        // given.
        if (documentType == 3)
            sc.addCondition("documentType", 1, Long.valueOf(24L), 9);
        else
            sc.addCondition("documentType", 1, Long.valueOf(documentType), 9);
        return sc;
    }

    private String getDocumentTypeText(ABSResourceBundle res, int documentType) {
        // Any type other than 1 or 3 is shown as statements.
        String docType;
        if (documentType == 1)
            docType = res.getString("Invoices");
        else if (documentType == 3)
            docType = res.getString("clientInvoices");
        else
            docType = res.getString("Statements");
        return docType;
    }


    public static String[] getEmailAddresses(String theEmails) {
        // A null list yields null rather than an empty array, so callers must check for null.
        if (theEmails == null) return null;

        //Admit both ";" and comma as email list separators
        String emails = theEmails.replaceAll(";", ",");

        int index = 0;
        ArrayList<String> al = new ArrayList<String>();
        String[] addresses = null;
        emails = emails + ",";
        // Appending a trailing comma makes the loop take the last address too; "a;b" becomes
        // "a,b," and yields {"a","b"}. Empty entries are kept as empty strings, so "a,,b" gives
        // three elements and "" gives one empty element.
        while ((index = emails.indexOf(",")) >= 0) {
            al.add(emails.substring(0, index));
            // index is never negative inside the loop, so this test always holds and the rest
            // after the separator is always kept.
            if (index + 1 > 0)
                emails = emails.substring(index + 1, emails.length());
        }
        Object[] obj = al.toArray();
        addresses = new String[obj.length];
        for (index = 0; index < obj.length; index++) {
            addresses[index] = (String) obj[index];
        }
        return addresses;
    }

    private void write(ScheduledProcessLogFile log, String msg) throws Exception {
        try {
            log.addMessageLine(msg, -1, true);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }


    private void writeError(ScheduledProcessLogFile log, String msg) throws Exception {
        try {
            log.addMessageLine(msg, 3);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }


    private static String getHeader(ABSResourceBundle res) throws Exception {
        String[] colNames = {res.getString("Customer") + "#", res.getString("Name"),
                res.getString("Send_to"), res.getString("Filename")};
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < colNames.length; i++) {
            ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{
                    fill(colNames[i], colSizes[i], 2) + " "
            });
        }
        return builder.toString();
    }


    private void writeHeader(ScheduledProcessLogFile log, ABSResourceBundle res) throws Exception {
        String s = getHeader(res);
        write(log, s);
    }


    private static String getMsgEmailSent(long customerNumber, String customerName, String sendTo, String[] fileVector) throws Exception {
        String filename = null;
        String s = "";
        // Column widths come from colSizes, {10, 40, 60, 255}; the customer number is left-padded
        // to 10 and not truncated.
        s += fill("" + customerNumber, colSizes[0], 1, false) + " ";
        s += fill(customerName, colSizes[1], 2) + " ";
        // The address is padded to 60 and then trimmed, so long addresses are kept whole and short
        // ones lose the padding.
        s += fill(sendTo, colSizes[2], 2, false).trim() + " " + " ";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < fileVector.length; i++) {
            filename = ABSUtil.getFileName(fileVector[i]);
            ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{
                    " " + (fill(filename, colSizes[3], 2, false).trim()) + " "
            });
        }
        s += builder.toString();
        return s;
    }


    public static String getMsgEmailSent(long customerNumber, String customerName, String sendTo, ArrayList<String> listFilesToSend) throws Exception {
        String[] fileVector = new String[listFilesToSend.size()];
        for (int j = 0; j < listFilesToSend.size(); j++) {
            fileVector[j] = listFilesToSend.get(j);
        }
        return getMsgEmailSent(customerNumber, customerName, sendTo, fileVector);
    }


    private void writeEmailSent(ScheduledProcessLogFile log, long customerNumber, String customerName, String sendTo, String[] fileVector) throws Exception {
        String s = getMsgEmailSent(customerNumber, customerName, sendTo, fileVector);
        write(log, s);
    }

    private void writeEmailSent(ScheduledProcessLogFile log, long customerNumber, String customerName, String sendTo, ArrayList<String> listFilesToSend) throws Exception {
        String[] fileVector = new String[listFilesToSend.size()];
        for (int j = 0; j < listFilesToSend.size(); j++) {
            fileVector[j] = listFilesToSend.get(j);
        }
        writeEmailSent(log, customerNumber, customerName, sendTo, fileVector);
    }


    public static String fill(int no) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < no; i++) {
            ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{
                    " "
            });
        }
        return builder.toString();
    }


    public static String fill(String value, int columns) {
        return fill(value, columns, 1);
    }

    public static String fill(String value, int columns, int padding) {
        return fill(value, columns, padding, true);
    }


    /**
     * Padding 1 pads on the left, 2 on the right, 3 centres; any other value returns the trimmed
     * text without padding. Null gives a blank string of the column width.
     */
    public static String fill(String value, int columns, int padding, boolean truncate) {
        if (value == null) return fill(columns);
        String s = "";
        s = value.trim();
        // Without truncation a longer value is returned at full length; spaces is then clamped to
        // 0 for centring.
        if (truncate && s.length() > columns)
            s = s.substring(0, columns);
        int spaces = columns - s.length();
        if (spaces < 0) spaces = 0;
        switch (padding) {
            case 1:
                s = ABSUtil.LeftPad(s, columns, ' ');
                break;
            case 2:
                s = ABSUtil.rightPad(s, columns, ' ');
                break;
            case 3:
                // For centring, the extra odd space goes on the left: 5 spare columns give 3
                // spaces before and 2 after.
                s = fill(spaces - (spaces / 2)) + s + fill(spaces / 2);
                break;
        }
        return s;
    }


    private static void writeMsg(OutputStreamWriter log, ProxyCallbackProgressListener proxyPL, String msg, boolean error) throws Exception {
        try {
            if (error) proxyPL.setErrorMessage(ABSUtil.rightTrim(msg));
            else proxyPL.setMessage(ABSUtil.rightTrim(msg));
            log.write(msg + "\r\n");
            log.flush();
        } catch (ProcessCancelledException pce) {
        } catch (Exception ex) {
            proxyPL.setErrorMessage(ex.getMessage());
            ExceptionHandlerServer.handle(ex, " ");
        }
    }

    /**
     * This method writes a log generated in the process of sending invoices/statements by email or fax.
     * If no log exists yet, it is created with its title and header rows; otherwise the message (msg)
     * that corresponds to a concrete invoice sending is appended.
     *
     * @param pl           CallbackObject where to send the partial log
     * @param logName      Name of the partial log where to append new message. If null, a new log is created
     * @param msg          Message to be appended to log
     * @param sendEmail    true if sending is via mail, false if faxing
     * @param session      The initiator FWK session
     * @param documentType Type of the documents being sent
     * @return The partial log's name
     * @throws ServerArchipelException
     */

    public static String writeSendInvoicesLog(CallbackObject pl, String logName, String msg, boolean sendEmail, Session session, int documentType) throws ServerArchipelException {
        return writeSendInvoicesLog(pl, logName, msg, sendEmail, session, documentType, false);
    }


    /**
     * Same as above; if addCallbackMessage is true, the written line is also sent to the callback object.
     *
     * @param pl
     * @param logName
     * @param msg
     * @param sendEmail
     * @param session
     * @return The partial log's name
     * @throws ServerArchipelException
     */
    public static String writeSendInvoicesLog(CallbackObject pl, String logName, String msg, boolean sendEmail, Session session, int documentType, boolean addCallbackMessage) throws ServerArchipelException {
        OutputStreamWriter log = null;
        FileOutputStream file = null;
        ABSResourceBundle res = null;
        try {
            res = ABSResourceBundle.getBundle("SendInvoice_Res", session.getLocale());
            // A null logName means a new log: the file is created and gets a title and column
            // header but not msg.
            boolean firstTime = logName == null;
            if (firstTime) {
                String path2 = ABSFolders.getInstance().getLogFolder() + File.separator + "processes";
                File dir2 = new File(path2);
                // If the folder cannot be created this is only logged; opening the file below then
                // fails and is handled by the catch.
                if (!dir2.exists() || !dir2.isDirectory()) { //No processes log folder
                    boolean folderCreated = dir2.mkdir();
                    if (!folderCreated)
                        ExceptionHandlerServer.addToLogOnly(res.getString("Cannot_send_invoices"));
                }
                path2 = dir2.getPath();
                String fileName = null;
                // Any document type other than 1 is named as statements in the file name.
                if (sendEmail) fileName = "Email" + ((documentType == 1) ? "Invoices" : "Statements") + "_";
                else fileName = "Fax" + ((documentType == 1) ? "Invoices" : "Statements") + "_";
                if (logName == null) {
                    logName = path2 + File.separator + fileName + ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())) + ".log";
                }
            }
            // A new log truncates the file; later calls append to it.
            file = new FileOutputStream(logName, !firstTime);
            log = new OutputStreamWriter(file, StandardCharsets.UTF_8);
            if (firstTime) {
                String msg2 = null;
                if (sendEmail) msg2 = res.getString("Batch_Email_Reports");
                else msg2 = res.getString("Batch_Fax_Reports");
                log.write(msg2 + " " + res.getString("started_on") + " " + (new Date()));
                log.write("\r\n");
                log.flush();
                //Write log title
                String s = EmailInvoicesProcess.getHeader(res);
                log.write(s + "\r\n");
                log.flush();
                // In the first call pl is used without a null check, unlike in the append branch.
                if (addCallbackMessage)
                    pl.setMessage(s);
            } else {
                String s = ABSUtil.rightTrim(msg) + "\r\n";
                log.write(s);
                log.flush();
                if (addCallbackMessage && pl != null)
                    pl.setMessage(s);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, " ");
            // On failure the name is still returned, so the caller can keep appending to the same
            // log.
            return logName;
        } finally {
            try {
                if (file != null) file.close();
                if (log != null) log.close();
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, " ");
            }
            file = null;
            log = null;
        }
        return logName;
    }


    /**
     * Writes the sending row to the log and builds the message sent to the progress listener
     * when the sending of an invoice has been successful
     *
     * @param log     Log where to write the sending row, may be null
     * @param proxyPL Progress listener that receives the message, may be null
     * @return The built message
     * @throws Exception
     */
    public static String writeMsgSent(OutputStreamWriter log, ProxyCallbackProgressListener proxyPL, long invoiceNumber,
                                      long customerNumber, String customerName, String sendTo, ArrayList<String> fileVector,
                                      boolean sendEmail, ABSResourceBundle res) throws Exception {
        String msg = "";
        try {
            String s = EmailInvoicesProcess.getMsgEmailSent(customerNumber, customerName, sendTo, fileVector);
            if (log != null) {
                log.write(s + "\r\n");
                log.flush();
            }
            // The listener message is in words and uses the full paths as given, while the log row
            // uses only file names.
            s = res.getString("Invoice") + " " + invoiceNumber + " " + res.getString("sent_successfully_to") + " " + ((sendEmail) ? res.getString("email") : res.getString("fax")) + " " + sendTo + "." + res.getString("Files_sent") + " ";
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < fileVector.size(); i++) {
                ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{
                        fill(fileVector.get(i), colSizes[3], 2, false).trim() + " "
                });
            }
            s += builder.toString();
            msg = ABSUtil.rightTrim(s);
            if (proxyPL != null)
                proxyPL.setMessage(msg);
        } catch (ProcessCancelledException e) {
        } catch (Exception ex) {
            if (proxyPL != null)
                proxyPL.setErrorMessage(ex.getMessage());
            ExceptionHandlerServer.handle(ex, " ");
        }
        return msg;
    }
}

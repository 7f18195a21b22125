package obvatia.mail;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

/**
 * Mail client of the server. The SMTP server, port, account and STARTTLS flag are set by the
 * caller (from the plant's system settings) before sendEmail is called; each call opens its own
 * connection, sends one message to all recipients and closes the connection again.
 */
public class MailSender {

    private static final Logger logger = Logger.getLogger(MailSender.class);

    /** Port used when no MAILPORT setting was given. */
    public static final int DEFAULT_SMTP_PORT = 25;

    /** Connect and read timeout towards the SMTP server, in milliseconds. */
    private static final int TIMEOUT_MILLIS = 60000;

    /**
     * Used for the subject, the text and the MIME default charset.
     */
    private static final String CHARSET = "UTF-8";

    private String smtpServer;
    private int mailPort = DEFAULT_SMTP_PORT;
    private String userName;
    private String password;
    private boolean useSTARTTLS;
    private boolean debug;

    public MailSender() {
    }

    public String getSmtpServer() {
        return smtpServer;
    }

    public void setSmtpServer(String smtpServer) {
        // Trimmed so spaces from the setting do not reach the host name. Null stays null and
        // sendEmail rejects it.
        this.smtpServer = smtpServer == null ? null : smtpServer.trim();
    }

    public int getMailPort() {
        return mailPort;
    }

    /**
     * A port of 0 or less means the setting is missing, and the standard SMTP port is used.
     */
    public void setMailPort(int mailPort) {
        this.mailPort = mailPort > 0 ? mailPort : DEFAULT_SMTP_PORT;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isUseSTARTTLS() {
        return useSTARTTLS;
    }

    public void setUseSTARTTLS(boolean useSTARTTLS) {
        this.useSTARTTLS = useSTARTTLS;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * With debug on, the SMTP dialogue of JavaMail is written to standard out and every send is
     * logged.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Sends a plain text mail to one address.
     */
    public void sendEmail(String to, String from, String subject, String body) throws SendEmailException {
        // A null address gives no To list, so without CC or BCC the send fails with "No
        // recipient".
        sendEmail(to == null ? null : new String[] { to }, null, null, from, subject, body, (String[]) null);
    }

    /**
     * Sends a plain text mail without attachments.
     */
    public void sendEmail(String[] to, String[] cc, String[] bcc, String from, String subject, String body)
            throws SendEmailException {
        sendEmail(to, cc, bcc, from, subject, body, (String[]) null);
    }

    /**
     * Sends a mail with one attachment, given as a full file name. A null name sends no
     * attachment.
     */
    public void sendEmail(String[] to, String[] cc, String[] bcc, String from, String subject, String body,
            String attachment) throws SendEmailException {
        sendEmail(to, cc, bcc, from, subject, body, attachment == null ? null : new String[] { attachment });
    }

    /**
     * Sends a mail with the given attachments (full file names; null entries are skipped). Empty or
     * null entries in the address lists are skipped; at least one To, CC or BCC address is needed.
     *
     * @throws SendEmailException when the settings or addresses are invalid, an attachment cannot
     *         be read, or the SMTP server refuses the message
     */
    public void sendEmail(String[] to, String[] cc, String[] bcc, String from, String subject, String body,
            String[] attachments) throws SendEmailException {
        // Checked before anything is parsed or opened.
        if (smtpServer == null || smtpServer.isEmpty()) {
            throw new SendEmailException("No SMTP server defined");
        }
        // All addresses are parsed before the attachments are checked, so an invalid address fails
        // first.
        Address[] toAddresses = toAddresses(to);
        Address[] ccAddresses = toAddresses(cc);
        Address[] bccAddresses = toAddresses(bcc);
        // To = { "", null } with no CC or BCC leaves zero recipients and fails here.
        if (toAddresses.length + ccAddresses.length + bccAddresses.length == 0) {
            throw new SendEmailException("No recipient for mail '" + subject + "'");
        }
        List<File> files = new ArrayList<File>();
        if (attachments != null) {
            for (String name : attachments) {
                if (name == null || name.trim().isEmpty()) {
                    continue;
                }
                File file = new File(name);
                // Attachments are checked before any connection is opened. A file that becomes
                // unreadable later still fails in the IOException branch.
                if (!file.isFile() || !file.canRead()) {
                    throw new SendEmailException("Attachment " + name + " cannot be read");
                }
                files.add(file);
            }
        }

        try {
            Session mailSession = createSession();
            MimeMessage message = new MimeMessage(mailSession);
            if (from != null && !from.trim().isEmpty()) {
                // Parsed strictly. A blank sender falls back to the default address JavaMail
                // derives from the session.
                message.setFrom(new InternetAddress(from.trim(), true));
            } else {
                message.setFrom();
            }
            // Empty arrays are accepted; only their combined count was checked above.
            message.setRecipients(Message.RecipientType.TO, toAddresses);
            message.setRecipients(Message.RecipientType.CC, ccAddresses);
            message.setRecipients(Message.RecipientType.BCC, bccAddresses);
            message.setSubject(subject == null ? "" : subject, CHARSET);
            message.setSentDate(new Date());
            String text = body == null ? "" : body;
            // Without attachments the message is single-part text. Otherwise the text is the first
            // part and each file follows as its own part.
            if (files.isEmpty()) {
                message.setText(text, CHARSET);
            } else {
                Multipart multipart = new MimeMultipart();
                MimeBodyPart textPart = new MimeBodyPart();
                textPart.setText(text, CHARSET);
                multipart.addBodyPart(textPart);
                for (File file : files) {
                    MimeBodyPart filePart = new MimeBodyPart();
                    filePart.attachFile(file);
                    filePart.setFileName(file.getName());
                    multipart.addBodyPart(filePart);
                }
                message.setContent(multipart);
            }
            message.saveChanges();
            if (isAuthenticated()) {
                // A blank password is sent as an empty string, as in the authenticator.
                Transport.send(message, userName, password == null ? "" : password);
            } else {
                Transport.send(message);
            }
            if (debug) {
                // Logs counts only, not the addresses.
                logger.info("Mail '" + subject + "' sent through " + smtpServer + ":" + mailPort + " to "
                        + (toAddresses.length + ccAddresses.length + bccAddresses.length) + " recipient(s) with "
                        + files.size() + " attachment(s)");
            }
        } catch (MessagingException e) {
            throw new SendEmailException("Mail '" + subject + "' could not be sent through " + smtpServer + ":"
                    + mailPort + ": " + e.getMessage(), e);
        } catch (IOException e) {
            throw new SendEmailException("Attachment of mail '" + subject + "' could not be read: " + e.getMessage(), e);
        }
    }

    private boolean isAuthenticated() {
        // A blank user name means the server is used without authentication.
        return userName != null && !userName.trim().isEmpty();
    }

    private Session createSession() {
        Properties props = new Properties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.host", smtpServer);
        props.put("mail.smtp.port", String.valueOf(mailPort));
        // 60 s caps the connect, read and write waits, so an unresponsive server cannot block the
        // caller indefinitely.
        props.put("mail.smtp.connectiontimeout", String.valueOf(TIMEOUT_MILLIS));
        props.put("mail.smtp.timeout", String.valueOf(TIMEOUT_MILLIS));
        props.put("mail.smtp.writetimeout", String.valueOf(TIMEOUT_MILLIS));
        props.put("mail.mime.charset", CHARSET);
        if (useSTARTTLS) {
            props.put("mail.smtp.starttls.enable", "true");
            // With STARTTLS on, sending fails rather than going on unencrypted when the server
            // does not offer it.
            props.put("mail.smtp.starttls.required", "true");
            props.put("mail.smtp.ssl.trust", smtpServer);
        }
        Session mailSession;
        if (isAuthenticated()) {
            props.put("mail.smtp.auth", "true");
            final String user = userName;
            final String pass = password == null ? "" : password;
            // getInstance, not the shared default session, so each send uses the current settings.
            mailSession = Session.getInstance(props, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user, pass);
                }
            });
        } else {
            mailSession = Session.getInstance(props);
        }
        // With debug on, JavaMail writes the SMTP dialogue to standard out.
        mailSession.setDebug(debug);
        return mailSession;
    }

    private static Address[] toAddresses(String[] addresses) throws SendEmailException {
        List<Address> result = new ArrayList<Address>();
        if (addresses != null) {
            for (String address : addresses) {
                if (address == null || address.trim().isEmpty()) {
                    continue;
                }
                try {
                    // Parsed strictly. One invalid address aborts the whole send.
                    result.add(new InternetAddress(address.trim(), true));
                } catch (AddressException e) {
                    throw new SendEmailException("Invalid e-mail address " + address + ": " + e.getMessage(), e);
                }
            }
        }
        return result.toArray(new Address[result.size()]);
    }
}

/*
 * Sends every e-mail document the DAO returns for a plant, writing one run log per call and
 * committing each document's new status before moving to the next. sendEmail reads the document
 * list and returns early when it is empty. Otherwise it builds one mail sender from the plant's
 * SMTP settings and passes each document to send. send loads the full document, writes its
 * attachment to a temporary file, mails it, deletes the file and stores STATUS_SENT or
 * STATUS_ERROR. A failure in one document is logged and counted, but a failure while storing or
 * committing a status ends the whole run.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.EmailInvoicesProcess;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDEmailDocument;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.util.ABSUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Timestamp;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Plant process "send documents by e-mail": sends every e-mail document of the plant that is ready
 * to send (EMAILDOCUMENT with status {@link EmailDocument#STATUS_READYTOSEND}) through the SMTP server
 * of the plant's system settings. A sent document gets status {@link EmailDocument#STATUS_SENT}, a
 * document that cannot be sent {@link EmailDocument#STATUS_ERROR}; each status is committed at once
 * so that a later failure does not send a document twice.
 */
@Service
@Scope("prototype")
public class SendDocumentsByEmail implements MethodObject {

	/**
	 * Takes the stack traces of failed sends; the per-run messages go to the
	 * ScheduledProcessLogFile instead.
	 */
	private static final Logger logger = Logger.getLogger(SendDocumentsByEmail.class);

	private final IPDEmailDocument pdEmailDocument;
	private final IPDEmailSetting pdEmailSetting;

	/**
	 * Spring injects both DAOs; with prototype scope each lookup of the bean gets a new instance.
	 */
	@Autowired
	public SendDocumentsByEmail(IPDEmailDocument pdEmailDocument, IPDEmailSetting pdEmailSetting) {
		this.pdEmailDocument = pdEmailDocument;
		this.pdEmailSetting = pdEmailSetting;
	}

	/**
	 * The plant process must carry a plant, because its ID and its log destination are read
	 * unguarded.
	 */
	public void sendEmail(PlantProcess plantProcess) throws ServerArchipelException {
		Plant plant = plantProcess.getPlant();
		// -1 marks a run with no process job to attach the log to.
		long absLogProcessJobID = plantProcess.getAbsLogProcessJob() != null ? plantProcess.getAbsLogProcessJob().getID() : -1L;
		// Uses the process's own log file name when there is one, otherwise the fixed name
		// "SendDocumentsByEmail".
		String logName = plantProcess.getProcess() != null && plantProcess.getProcess().getLogFileName() != null
				? plantProcess.getProcess().getLogFileName() : "SendDocumentsByEmail";
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(logName,
				ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())), absLogProcessJobID,
				ScheduledProcessLogFile.getSettingLogDestination(plant));
		// The finally block ends the log on every path: the early return, a normal finish and an
		// exception out of send.
		try {
			List<EmailDocument> documents = pdEmailDocument.getProcessDataCollection(plant.getID());
			// A null or empty list returns before createMailSender runs, so no SMTP settings are
			// read when there is nothing to send.
			if (documents == null || documents.isEmpty()) {
				log.addMessageLinePlusNewLine("No e-mail documents to send.");
				return;
			}
			// One sender, with one set of settings, is reused for every document of this run.
			MailSender mailSender = createMailSender(plant);
			int sent = 0;
			int failed = 0;
			// Each document is counted as sent or failed. For example, 3 successes and 1 failure
			// log "3 e-mail document(s) sent, 1 failed."
			for (EmailDocument document : documents) {
				if (send(mailSender, document, log)) {
					sent++;
				} else {
					failed++;
				}
			}
			log.addMessageLinePlusNewLine(sent + " e-mail document(s) sent, " + failed + " failed.");
		} finally {
			log.end();
		}
	}

	/**
	 * Mail sender set up from the SMTP settings of the plant; a setting that cannot be read is
	 * logged and left empty.
	 */
	private MailSender createMailSender(Plant plant) throws ServerArchipelException {
		// Each setting is read in its own try, so one unreadable setting is logged and skipped,
		// and the sender keeps whatever value it already had for that property.
		AppServer appServer = AppServer.getInstance();
		MailSender mailSender = new MailSender();
		try {
			mailSender.setDebug(appServer.getIntSettingValue(plant, "DEBUG_LEVEL") != 0);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting DEBUG_LEVEL");
		}
		try {
			mailSender.setSmtpServer(appServer.getStringSettingValue(plant, "SMTPSERVERNAME"));
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting SMTPSERVERNAME");
		}
		try {
			mailSender.setMailPort(appServer.getIntSettingValue(plant, "MAILPORT"));
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILPORT");
		}
		try {
			mailSender.setUserName(appServer.getStringSettingValue(plant, "MAILUSERNAME"));
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILUSERNAME");
		}
		try {
			mailSender.setPassword(appServer.getStringSettingValue(plant, "MAILUSERPASSWORD"));
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting SystemSetting MAILUSERPASSWORD");
		}
		// This setting is read outside any try, so an exception from it leaves sendEmail before
		// any document is sent.
		mailSender.setUseSTARTTLS(appServer.getBooleanSettingValue(plant, "EMAILVIASECURESMTPS"));
		return mailSender;
	}

	/**
	 * Loads the document (the list holds only some of its columns) and its e-mail setting, sends it
	 * and stores its new status; returns whether it was sent.
	 */
	private boolean send(MailSender mailSender, EmailDocument document, ScheduledProcessLogFile log)
			throws ServerArchipelException {
		// Starts as null so the finally block can tell whether a temporary file was written.
		File attachment = null;
		int status;
		try {
			// The list holds only some columns, so the document and its e-mail setting are loaded
			// in full before their fields are read.
			pdEmailDocument.load(document);
			if (document.getEmailSetting() != null) {
				pdEmailSetting.load(document.getEmailSetting());
			}
			// The document's own sender address comes first. If it is null or empty and the
			// document has an e-mail setting, that setting's from account is used instead.
			String from = document.getFromAddress();
			if ((from == null || from.isEmpty()) && document.getEmailSetting() != null) {
				from = document.getEmailSetting().getFromAccount();
			}
			attachment = writeAttachment(document);
			// A document without an attachment passes null, not an empty array.
			String[] files = attachment != null ? new String[] { attachment.getPath() } : null;
			mailSender.sendEmail(EmailInvoicesProcess.getEmailAddresses(document.getToAddress()),
					EmailInvoicesProcess.getEmailAddresses(document.getCcAddress()),
					EmailInvoicesProcess.getEmailAddresses(document.getBccAddress()), from, document.getSubject(),
					document.getBody(), files);
			// The status becomes STATUS_SENT only after sendEmail has returned without an
			// exception.
			status = EmailDocument.STATUS_SENT;
			log.addMessageLinePlusNewLine("E-mail document " + document.getID() + " sent to " + document.getToAddress());
		} catch (Exception ex) {
			// Any exception from loading, writing the attachment or sending lands here. Its stack
			// trace goes to the class logger and its message goes to the run log.
			status = EmailDocument.STATUS_ERROR;
			logger.error("Unable to send e-mail document " + document.getID(), ex);
			log.addMessageLinePlusNewLine("E-mail document " + document.getID() + " not sent to "
					+ document.getToAddress() + ": " + ex.getMessage());
		} finally {
			// The temporary file is removed after each document, whether or not the send
			// succeeded. If the delete fails, removal is put off until the JVM exits.
			if (attachment != null && !attachment.delete()) {
				attachment.deleteOnExit();
			}
		}
		// These two steps are outside the try, so a failure here propagates out of sendEmail.
		// Statuses already committed for earlier documents stay stored.
		pdEmailDocument.updateColumn("EMAILDOCUMENT", "STATUS", document.getID(), Integer.valueOf(status));
		Transaction.commit();
		return status == EmailDocument.STATUS_SENT;
	}

	/**
	 * Writes the attachment of the document to a temporary file named after the document source,
	 * or returns null without attachment.
	 */
	private File writeAttachment(EmailDocument document) throws Exception {
		// A null blob or one of length 0 gives null, and the document is then mailed without a
		// file.
		Blob blob = document.getAttachment();
		if (blob == null || blob.length() == 0) {
			return null;
		}
		// A blank source gives a name such as "Document_42.pdf" for ID 42. Otherwise only the last
		// path part is kept, for example "/out/inv.pdf" becomes "inv.pdf", so the file stays
		// inside the folder.
		String name = document.getSource();
		if (name == null || name.trim().isEmpty()) {
			name = "Document_" + document.getID() + ".pdf";
		} else {
			name = new File(name.trim()).getName();
		}
		// Each document gets its own folder, such as "emaildocument_42", so two documents with the
		// same source name do not overwrite each other.
		File dir = new File(System.getProperty("java.io.tmpdir"), "emaildocument_" + document.getID());
		// An existing folder is reused. If the folder can neither be found nor created, the
		// exception makes send store STATUS_ERROR.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new ServerArchipelException("Unable to create folder " + dir.getPath());
		}
		File file = new File(dir, name);
		// try-with-resources closes both streams, also when the copy fails halfway.
		try (InputStream in = blob.getBinaryStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}
		// Registers the file and its folder for deletion when the JVM exits, as a fallback to the
		// delete in send.
		file.deleteOnExit();
		dir.deleteOnExit();
		return file;
	}
}

/*
 * Sends proof-of-delivery documents for packing notes by e-mail for one plant, either as a
 * scheduled job for the plant held by plantProcess or on user request for the session's current
 * plant and a given set of packing note ids. Both entry points require exactly one matching e-mail
 * setting and then hand over to sendEmails. sendEmails reads the SMTP settings and configures a
 * MailSender. For each retrieved note it writes the document to a temporary file, sends it,
 * records an e-mail status and logs one padded table row. The proxyPL field is shared by all
 * helpers for the length of one run and cleared afterwards; it can be null on user request, so
 * every log call checks it. setPlantProcess must be called before runScheduledProcess, which reads
 * plantProcess without a null check.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.billing.EmailInvoicesProcess;
import obvatia.bl.customer.SettleWebCatalogRoutesProcessing;
import obvatia.bl.delivery.PackingNotePod;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.callback.server.CallbackThreadServer;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.delivery.IPDPackingNotePod;
import obvatia.dto.delivery.DTOPackingNotePOD;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ProcessEmailPOD implements MethodObject {

	/**
	 * Used as the logger name and, with hashCode appended, as the id of the callback object in
	 * scheduled runs.
	 */
	public static final String LOG_NAME = "EmailPODDocuments";

	private static final String SPACE = " ";
	private static final String CR = "\r";
	private static final String LF = "\n";
	private static final String CRLF = CR + LF;

	/**
	 * Widths of the note number, customer and e-mail address columns, shared by the header and
	 * every row so the columns line up.
	 */
	private static final int[] COLS = new int[] { 14, 35, 35 };
	/**
	 * Separator row printed under the header and above the totals.
	 */
	private static final String ROW_SEPARATOR = ABSUtil.LeftPad("-", 120, '-');

	private ABSResourceBundle res;
	/**
	 * Temporary attachments are written here and deleted again after each note in
	 * emailOnePackingNote.
	 */
	private final String tempFolder = System.getProperty("java.io.tmpdir");
	/**
	 * Captured once when the instance is built; prototype scope gives each lookup a fresh
	 * instance. It supplies the plant on user request and is passed to endProcess.
	 */
	private Session session = AppServer.getCurrentSession();
	/**
	 * Set only through setPlantProcess. Being non-null selects the plant in sendEmails and is a
	 * condition for archiving a note in emailOnePackingNote.
	 */
	private PlantProcess plantProcess;

	private IPDEmailSetting pdEmailSetting;
	private IPDPackingNotePod pdPackingNotePod;

	/**
	 * Progress and log output for the current run; null means nothing is reported.
	 */
	private ProxyCallbackProgressListenerWithLogger proxyPL;

	public ProcessEmailPOD() {
		res = ABSResourceBundle.getBundle("ProcessEmailPOD_Res");
	}

	/**
	 * Starts a callback thread with a dummy listener so that the logging proxy has a callback
	 * object to report to. Errors are logged, the transaction is rolled back and the exception is
	 * rethrown to the scheduler.
	 */
	public void runScheduledProcess() throws Exception {
		CallbackObject callbackObj = new CallbackObject(LOG_NAME + hashCode());
		CallbackThreadServer callbackThreadServer = new CallbackThreadServer(new SettleWebCatalogRoutesProcessing.MyDummyProgressListener(),
				callbackObj, false, ServerMgr.getInstance().getCallbackManager());
		callbackThreadServer.start();

		proxyPL = null;
		try {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(callbackObj, plantProcess.getAbsLogProcessJob(),
					LOG_NAME, true);
			proxyPL.startProcess();

			proxyPL.setMessage(res.getString("titleProcess"));
			proxyPL.setMessage(res.getString("msgProcessStartedForPlant") + SPACE
					+ plantProcess.getPlant().getCode());
			long plantId = plantProcess.getPlant().getID();

			EmailSetting emailSetting = checkEmailSettings(plantId);
			if (emailSetting == null) {
				throw new ProcessException(res.getString("msgNoEmailSettings"));
			}

			sendEmails(emailSetting, plantId, null);
		} catch (Exception e) {
			if (e instanceof ProcessException) {
				proxyPL.setErrorMessage(e.getMessage());
			} else {
				proxyPL.setErrorMessage(res.getString("msgErrorWhileProcessing") + SPACE + e.getMessage());
			}

			Transaction.rollback();
			throw e;
		} finally {
			// The listener is closed in every case, and the field is reset so that a later run
			// starts without it.
			if (proxyPL != null) {
				proxyPL.endProcess(session);
			}
			proxyPL = null;
		}		
	}

	/**
	 * Without a callbackObj nothing is reported. Exceptions go to ExceptionHandlerServer.handle
	 * instead of being rethrown, after the transaction has been rolled back.
	 */
	public void runOnUserRequest(CallbackObject callbackObj, long[] packingNoteIds, String dialogCode) throws ServerArchipelException {
		proxyPL  = null;
		try {
			if (callbackObj != null) {
				proxyPL = new ProxyCallbackProgressListenerWithLogger(callbackObj, dialogCode, LOG_NAME, session, true);
			}

			if (proxyPL != null) {
				proxyPL.startProcess();
			}

			if (proxyPL != null) {
				proxyPL.setMessage(res.getString("titleProcess"));
			}
			long plantId = session.getCurrentBusinessUnit().getPlant().getID();

			EmailSetting emailSetting = checkEmailSettings(plantId);
			if (emailSetting == null) {
				throw new ProcessException(res.getString("msgNoEmailSettings"));
			}

			sendEmails(emailSetting, plantId, packingNoteIds);

		} catch (Exception e) {
			if (e instanceof ProcessException) {
				if (proxyPL != null) {
					proxyPL.setErrorMessage(e.getMessage());
				}
			} else {
				if (proxyPL != null) {
					proxyPL.setErrorMessage(res.getString("msgErrorWhileProcessing") + SPACE + e.getMessage());
				}
			}

			Transaction.rollback();
			ExceptionHandlerServer.handle(e);
		} finally {
			if (proxyPL != null) {
				proxyPL.endProcess(session);
			}
			proxyPL = null;
		}						
	}

	// exactly one e-mail setting of the proof of delivery document type must exist for the plant
	private EmailSetting checkEmailSettings(long plantId) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("PLANT_ID", 1, Long.valueOf(plantId), 9);
		sc.addCondition("documentType", 1, Long.valueOf(12L), 9);		
		ArrayList alEmailSettings = pdEmailSetting.getCollection(sc);
		// No match and more than one match both return null, which both callers turn into the
		// msgNoEmailSettings error.
		if (alEmailSettings == null || alEmailSettings.size() != 1) {
			return null;
		}
		
		return (EmailSetting)alEmailSettings.get(0);
	}

	/**
	 * packingNoteIds is null in scheduled runs and is passed unchanged to the DAO query. A missing
	 * mandatory setting aborts the whole run with a ProcessException before any mail is sent.
	 */
	private void sendEmails(EmailSetting emailSetting, long plantId, long[] packingNoteIds ) throws ServerArchipelException, ProcessException {
		try {
			AppServer.getInstance().checkMailApiVersion(ServerMgr.isNoRevision());
		} catch (Exception e) {
			throw new ProcessException(res.getString("Invalid_module") + SPACE + "ABSMailAPI.jar"+ SPACE + res.getString("have_been_found") + SPACE
					+ res.getString("have_been_found1") + SPACE + AppServer.getInstance().getServerVersion()
					+ ".");
		}

		// The scheduled plant wins when plantProcess is set; otherwise the current session's plant
		// is used.
		Plant plant = plantProcess == null ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant();

		// A failed lookup is only logged and leaves the default. For DEBUG_LEVEL that means no
		// debug; for the later settings the default (null or 0) triggers the "not defined" error.
		int debugLevel = 0;
		try		{
			debugLevel = AppServer.getInstance().getIntSettingValue(plant, "DEBUG_LEVEL");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "DEBUG_LEVEL");
		}
		
		// Debug output starts above 5: DEBUG_LEVEL 6 enables it, 5 does not.
		boolean debug = debugLevel > 5;

		String smtpServerName = null;  
		try {
			smtpServerName = AppServer.getInstance().getStringSettingValue(plant, "SMTPSERVERNAME");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "SMTPSERVERNAME");
		}
		
		if (smtpServerName == null) {
			throw new ProcessException(res.getString("System_Setting") + SPACE + "SMTPSERVERNAME"
					+ SPACE + res.getString("for_plant") + SPACE + plant.getCode() + SPACE + res.getString("not_defined"));
		}

		int mailPort = 0;		
		try {
			mailPort = AppServer.getInstance().getIntSettingValue(plant, "MAILPORT");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "MAILPORT");
		}
		
		// A port of 0, whether configured or left after a failed lookup, counts as undefined.
		if (mailPort == 0) {
			throw new ProcessException(res.getString("System_Setting") + SPACE + "MAILPORT"
					+ SPACE + res.getString("for_plant") + SPACE + plant.getCode() + SPACE + res.getString("not_defined"));
		}

		String mailUserName = null;
		try {
			mailUserName = AppServer.getInstance().getStringSettingValue(plant, "MAILUSERNAME");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "MAILUSERNAME");
		}
		
		if (mailUserName == null) {
			throw new ProcessException(res.getString("System_Setting") + SPACE + "MAILUSERNAME"
					+ SPACE + res.getString("for_plant") + SPACE + plant.getCode() + SPACE + res.getString("not_defined"));
		}

		String mailUserPass = null;
		try {
			mailUserPass = AppServer.getInstance().getStringSettingValue(plant, "MAILUSERPASSWORD");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "MAILUSERPASSWORD");
		}
		
		if (mailUserPass == null) {
			throw new ProcessException(res.getString("System_Setting") + SPACE + "MAILUSERPASSWORD"
					+ SPACE + res.getString("for_plant") + SPACE + plant.getCode() + SPACE + res.getString("not_defined"));
		}
				
		// Not wrapped in a try block, so a failure here propagates and aborts the run.
		boolean emailViaSecureSMTPs = AppServer.getInstance().getBooleanSettingValue(plant, "EMAILVIASECURESMTPS");

		MailSender mailSender = new MailSender();
		mailSender.setDebug(debug);
		mailSender.setSmtpServer(smtpServerName);
		mailSender.setMailPort(mailPort);
		mailSender.setUserName(mailUserName);
		mailSender.setPassword(mailUserPass);
		mailSender.setUseSTARTTLS(emailViaSecureSMTPs);

		if (debug && (proxyPL != null)) {
			proxyPL.setWarningMessage("DEBUG mode enabled (DEBUG_LEVEL = " + debugLevel + ")");
		}

		ArrayList<DTOPackingNotePOD> data = pdPackingNotePod.retrieveCollectionProofOfDeliveryProcess(plantId, packingNoteIds);
		if (data == null || data.size() == 0) {
			if (proxyPL != null) {
				proxyPL.setMessage(res.getString("msgNoPackingNotesFound"));
			}
			return;
		}		

		// The header is written only once data exists, so an empty run logs just the "no packing
		// notes" message.
		writeHeaders();

		boolean ok;
		int totalOk = 0;
		int total = data.size();
		DTOPackingNotePOD dto = null;

		if (proxyPL != null) {
			proxyPL.setNoOfUnitsBar(data.size());
		}

		// Per-note failures don't stop the loop because emailOnePackingNote catches its own
		// exceptions. Each DTO is removed from the list once it has been handled.
		for (Iterator<DTOPackingNotePOD> it=data.iterator(); it.hasNext();) {
			dto = it.next();
			ok = emailOnePackingNote(mailSender, emailSetting, dto, debug);
			if (ok) {
				totalOk++;
			}

			if (proxyPL != null) {
				proxyPL.incrementBar();
			}

			it.remove();
		}

		// total - totalOk counts errors and archived notes together, since both return false.
		// Example: 10 notes with 7 sent, 2 archived and 1 failed give totals of 7 and 3.
		writeFooters (totalOk, total - totalOk);
	}

	private void writeHeaders() {
		if (proxyPL == null) {
			return;
		}

		String line = "";

		// Uses the same column widths and padding calls as the rows in emailOnePackingNote; the
		// status column comes last and has no fixed width.
		line = ABSUtil.LeftPad(res.getString("colPackingNote"), COLS[0], ' ', true) + SPACE
				+ ABSUtil.RightPad(res.getString("colCustomer"), COLS[1], ' ', true) + SPACE
				+ ABSUtil.RightPad(res.getString("colEmailAddress"), COLS[2], ' ', true) + SPACE
				+ res.getString("colStatus");
		proxyPL.setMessage(line);

		proxyPL.setMessage(ROW_SEPARATOR);
	}

	private void writeFooters (int totalOk, int totalError) {
		if (proxyPL == null) {
			return;
		}

		proxyPL.setMessage(ROW_SEPARATOR);

		String line = "";
		String totalStr1 = res.getString("msgTotalSend");
		String totalStr2 = res.getString("msgTotalErrors");
		// Both labels are padded to the longer one's length and both counts to 9 characters, so
		// the numbers line up under each other.
		int maxLen = Math.max(totalStr1.length(), totalStr2.length());

		line = ABSUtil.RightPad(totalStr1 , maxLen, ' ', true) + SPACE
				+ ABSUtil.LeftPad(totalOk + "", 9, ' ');
		proxyPL.setMessage(line);

		line = ABSUtil.RightPad(totalStr2 , maxLen, ' ', true) + SPACE
				+ ABSUtil.LeftPad(totalError + "", 9, ' ');
		proxyPL.setMessage(line);
	}

	/**
	 * Returns true only when the mail was sent and the note was not archived. Any exception is
	 * caught, status 3 is written and the error is shown in the row instead.
	 */
	private boolean emailOnePackingNote(MailSender mailSender, EmailSetting emailSetting, DTOPackingNotePOD dto, boolean debug) 
	throws ServerArchipelException {
		String errorMessage = null;
		boolean archived = false;
		// Kept as raw text for the log row, even when parsing the addresses fails later.
		String emails = dto.getEmailAddresses();
		File f = null; 
		String[] to;
		String[] cc;
		String[] bcc;
		String fileName = null;

		try {
			if (debug && proxyPL != null) {
				proxyPL.setDebugMessage("\tprocess packing note with id: " + dto.getID());
			}

			if (!dto.isPodInfoExists()) {
				throw new ProcessException(res.getString("msgNoPODInformation"));
			}

			to = EmailInvoicesProcess.getEmailAddresses(dto.getEmailAddresses());
			if (to == null || to.length == 0) {
				throw new ProcessException(res.getString("msgNoEmail"));
			}

			// A null file means the note has neither stored content nor a document path.
			f = createTempFile(dto.getID(), dto.getNoteNumber(), debug);
			if (f == null) {
				throw new ProcessException(res.getString("msgNoData"));
			} else {
				// The full path of the file is what MailSender receives as the attachment.
				fileName = new StringBuilder(String.valueOf(f.getParent())).append(File.separator).append(f.getName()).toString();
				if (debug && proxyPL != null) {
					proxyPL.setDebugMessage("\tsending e-mail using attachement: " + fileName);
				}
			}

			cc = EmailInvoicesProcess.getEmailAddresses(emailSetting.getToCC());
			bcc = EmailInvoicesProcess.getEmailAddresses(emailSetting.getToBCC());

			// The configured delay is slept before every single mail, in milliseconds as
			// Thread.sleep takes them.
			if (emailSetting.getDelay() != 0) {
				Thread.sleep(emailSetting.getDelay());
			}

			mailSender.sendEmail(to, cc,bcc,emailSetting.getFromAccount(), emailSetting.getSubject(), emailSetting.getBody(), fileName);
			
			// The mail is sent in both cases. Status 2 is set only in scheduled runs for notes
			// without a contact person; user requests always set status 1.
			archived = !dto.isContanctPersonExists() && (plantProcess != null);
			if (archived) {
				if (debug && (proxyPL != null)) {
					proxyPL.setDebugMessage("\tupdate emailstatus of packing note id " + dto.getID() 
							+ " to " + 2);
				}
				pdPackingNotePod.updateEmailStatus(dto.getID(), 2);
			} else {
				if (debug && (proxyPL != null)) {
					proxyPL.setDebugMessage("\tupdate emailstatus of packing note id " + dto.getID() 
							+ " to " + 1);
				}
				pdPackingNotePod.updateEmailStatus(dto.getID(), 1);
			}
		} catch (Exception e) {
			// ProcessException marks an expected failure, so only other exceptions are logged with
			// their details.
			if (!(e instanceof ProcessException)) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
			// Line breaks are stripped so the error stays on the note's single log row.
			errorMessage = res.getString("msgStatusError") + SPACE + removeCRLF(e.getMessage());
			pdPackingNotePod.updateEmailStatus(dto.getID(), 3);
		} finally {
			// Runs on success and on failure, so no attachment stays in the temporary folder.
			if (f != null && f.exists()) {
				boolean fileDeleted = f.delete();
				if (debug && (proxyPL != null)) {
					proxyPL.setDebugMessage("\ttemporary file was " + (fileDeleted ? "" : "not ") + "deleted");
				}
			}
		}

		String line = "";

		line = ABSUtil.LeftPad(dto.getNoteNumber() + "", COLS[0], ' ', true) + SPACE
				+ ABSUtil.RightPad(dto.getCustomerNumber() + " " + dto.getCustomerName(), COLS[1], ' ', true) + SPACE
				+ ABSUtil.RightPad(emails == null ? "" : emails, COLS[2], ' ', true);

		boolean mailSent = true;
		if (errorMessage != null) {
			line += (SPACE + errorMessage);
			mailSent = false;
		} else if (archived) {
			line += (SPACE + res.getString("msgStatusArchived"));
			mailSent = false;
		} else {
			line += (SPACE + res.getString("msgStatusSend"));
		}

		if (proxyPL != null) {
			proxyPL.setMessage(line);
		}

		return mailSent;
	}

	private String removeCRLF(String in) {
		if (in == null) {
			return in;
		}

		return in.replaceAll(CR, "").replaceAll(LF, "");
	}

	/**
	 * Loads the note's stored content and picks an unused file name in the temporary folder. The
	 * stored bytes are written when present; otherwise the file is downloaded from the note's
	 * document path.
	 */
	private File createTempFile(long packingNotePodId, long noteNumber, boolean debug) throws ServerArchipelException, ProcessException, MalformedURLException, IOException {
		File temp = null;

		if (debug && proxyPL != null) {
			proxyPL.setDebugMessage("\t\tload PNPOD.BinaryContentData from DB...");	
		}
		
		PackingNotePod pn = new PackingNotePod(packingNotePodId);		
		pdPackingNotePod.loadDetails(pn);

		String tempFileName = noteNumber + ".pdf";
		File f = new File(tempFolder, tempFileName);
		// The first check is on noteNumber.pdf, and each clash moves on to the next suffix.
		// Example: if 123.pdf and 123_0.pdf both exist, 123_1.pdf is chosen.
		for (int counter = 0; f.exists() && counter < Integer.MAX_VALUE; f = new File(tempFolder, tempFileName), counter++) {
			if (debug && proxyPL != null) {
				proxyPL.setDebugMessage("\t\tfile " + tempFileName + " already exists!");	
			}
			tempFileName = noteNumber + "_" + counter + ".pdf";
		}

		if (debug && proxyPL != null) {
			proxyPL.setDebugMessage("\t\tuse temporary file " + tempFolder + File.separator + tempFileName);
		}
		
		byte[] data = pn.getBinaryContentData();

		// Stored binary content takes precedence over the document path.
		if (data != null && data.length != 0) {
			FileOutputStream outStream = null;

			try {
				if (debug && proxyPL != null) {
					proxyPL.setDebugMessage("\t\tWriting PNPOD.BinaryContentData to temporary file...");	
				}

				temp = new File(tempFolder + File.separator + tempFileName);
				outStream = new FileOutputStream(temp);
				outStream.write(data);
				outStream.flush();
			} finally {
				try {
					if (outStream != null) {
						outStream.close();
					}
				} catch (IOException e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}	
		} else {
			if (debug && proxyPL != null) {
				proxyPL.setDebugMessage("\t\tload PNPOD info from DB...");	
			}
			// Document path and size come from a separate load, done only when there is no stored
			// content.
			pdPackingNotePod.loadInfo(pn);
			if (debug && proxyPL != null) {
				proxyPL.setDebugMessage("\t\tPNPOD.BinaryContentData not filled. Try to use PNPOD.DocumentPath: " 
						+ pn.getDocumentPath());	
			}

			// A null or blank path returns null, which the caller reports as msgNoData.
			if (pn.getDocumentPath() == null || "".equalsIgnoreCase(pn.getDocumentPath().trim())) {
				return null;
			} else {
				if (debug && proxyPL != null) {
					proxyPL.setDebugMessage("\t\tReading from mentioned URL and writing data to temporary file...");	
				}
				temp = retrieveDataFromUrl (tempFolder, tempFileName, pn.getDocumentPath(), pn.getDocumentSize());
			}
		}

		return temp;
	}

	/**
	 * Copies the response of the URL connection into a new file in 1 KB chunks and returns the
	 * file. Close failures are only logged, so a file is still returned.
	 */
	private File retrieveDataFromUrl(String folder, String fileName, String urlStr, long docSize) throws MalformedURLException, IOException { 
		OutputStream outStream = null;
		FileOutputStream fis = null;
		URLConnection urlConn = null;
		int size = 1024;
		InputStream inStream = null;
		File file = null;

		try {
			file = new File(folder + File.separator + fileName);
			URL url = new URL(urlStr);
			fis = new FileOutputStream(file);
			outStream = new BufferedOutputStream(fis);
			urlConn = url.openConnection();
			inStream = urlConn.getInputStream();

			int byteRead = -1;
			byte[] buf = new byte[size];

			while ((byteRead = inStream.read(buf)) != -1) {
				outStream.write(buf, 0, byteRead);
			}

			//flush all the data off
			outStream.flush();
		} finally {
			//clean up the streams
			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (IOException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
			// The buffered stream is closed before the underlying file stream it wraps.
			try {
				if (outStream != null) {
					outStream.close();
				}
				if (fis != null) {
					fis.close();
				}

			} catch (IOException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}

		return file;
	}

	/**
	 * Marks expected, already localized failures: their messages are shown without the generic
	 * prefix and without logging the exception.
	 */
	private static class ProcessException extends Exception {
		public ProcessException(String msg) {
			super(msg);
		}

	}

	/**
	 * Required for runScheduledProcess, and it also selects the scheduled behaviour in sendEmails
	 * and emailOnePackingNote.
	 */
	public void setPlantProcess(PlantProcess plantProcess) {
		this.plantProcess = plantProcess;
	}	
}

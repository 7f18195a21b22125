/*
 * Sends invoices, statements and client invoices to customers by e-mail or fax, using PDFs
 * exported into one folder per debtor number under the PDFEXPORTPATH setting. In the batch path,
 * sendInvoicesByEmail or sendInvoicesByFax calls sendInvoices, which exports PDFs, walks the
 * invoices ready to send and groups consolidated and split-up invoices. It then collects their
 * files, optionally overlays and merges them, sends one mail or fax per group, records the status
 * and commits per group, and does the same for pay-by lists. sendInvoice sends one document, and
 * sendAllInvoices sends a given list grouped per recipient address, reporting through MailMessage
 * entries. A static FaxLock lets only one fax go out at a time across instances, a static
 * hasInvoiceScript flag set per run widens the file filters, and instance methods need sendEmail
 * set and setMailFaxDebugLevel called before any mail setting is applied.
 */
package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.fax.ABSFaxSender;
import obvatia.mail.MailSender;
import obvatia.pdf.PdfUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.Date;
import obvatia.bl.ServerMgr;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.exceptions.JarNotFoundException;
import obvatia.bl.customer.CustomerCode;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;
import obvatia.bl.Main;
import obvatia.bl.customer.Language;
import obvatia.util.ABSProperties;
import obvatia.util.ExceptionHandler;
import obvatia.util.SendReportsFromServer;
import java.util.Properties;
import obvatia.bl.customer.SettleWebCatalogRoutesProcessing;
import obvatia.callback.server.CallbackThreadServer;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.util.Comparator;

/*
 * This class exports invoices to PDF and sends them by fax or email
 * depending on the customer settings.
 *
 */

@Service
@Scope("prototype")
public class EmailInvoicesProcess implements MethodObject {

	/**
	 * Flag marking a fax transmission in progress. Every shown read or write of it happens inside
	 * a synchronized block on the single static faxLock instance, and waiters use wait and
	 * notifyAll on that same object, so the plain boolean needs no further guarding.
	 */
	private static class FaxLock {
		// true while a fax is being sent
		private boolean sendFaxInProgress = false;

		public FaxLock() {
		}

		public void setLocked(boolean locked) {
			sendFaxInProgress = locked;
		}

		public boolean isLocked() {
			return sendFaxInProgress;
		}
	}

	/**
	 * Used only by exportInvoicesToPDF, to export the appendixes of each periodical invoice after
	 * its main PDF has been produced.
	 */
	private ApplicationAccessService applicationAccessService;

	private static final String SPACE = " ";
	public static String NEWLINE = "\r\n";
	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	public static final int CENTER = 3;

	public static final int COMPORT_DEFAULT = 1;
	public static final int FLOWCONTROL_DEFAULT = 1;

	/**
	 * Column widths of the sent-documents log table: customer number 10, name 40, send-to 60 and
	 * file name 255. getHeader, getMsgEmailSent and writeMsgSent index it by column position 0 to
	 * 3, so the array order must match the column order of the header.
	 */
	public static int[] colSizes = new int[] { 10, 40, 60, 255 };

	/**
	 * Data-access objects for invoice headers, email settings, business units, customers, contact
	 * persons, languages and statement lines. The instance methods call these fields directly,
	 * while the static sendAllInvoices takes its own copies as parameters and never reads these
	 * fields.
	 */
	IPDInvoiceHeader pdInvoiceHeader;
	IPDEmailSetting pdEmailSetting;
	IPDBusinessUnit pdBusinessUnit;
	IPDCustomer pdCustomer;
	IPDContactPerson pdContactPerson;
	IPDLanguage pdLanguage;
	IPDStatementLine pdStatementLine;

	/**
	 * Captured when the instance is created; with prototype scope each bean instance keeps the
	 * session that was current at its creation. Its locale selects the SendInvoice_Res bundle and
	 * its current business unit supplies the plant for module checks, settings and PDF exports.
	 */
	Session session = AppServer.getCurrentSession();
	/**
	 * Only one of the two senders is created per run, by setMailFaxDebugLevel according to
	 * sendEmail. setMailSettingsPerBU and prepareAndSendMail use mailSender and the fax branches
	 * use faxSender, so they rely on that call having happened first.
	 */
	MailSender mailSender = null;
	ABSFaxSender faxSender = null;
	/**
	 * Chooses e-mail (true) or fax (false) for the whole run. The entry points set it before
	 * setMailFaxDebugLevel, prepareLog and the sending loops read it.
	 */
	boolean sendEmail = true;

	// static = this way we are locking for all EmailInvoicesProcess's so that only one can send
	static FaxLock faxLock = new FaxLock();

	/**
	 * Static, so one value is shared by every instance and by the static sending methods.
	 * sendInvoices and sendAllInvoices set it from the plant's INVOICESCRIPT module before any
	 * file filter runs; when true, the filters accept names that contain the invoice number
	 * without requiring a .pdf ending.
	 */
	private static boolean hasInvoiceScript = false;

	private static final String settingsFile = "faxsettings.properties";

	/**
	 * Sends the invoices selected as ready to email.
	 */
	public void sendInvoicesByEmail(PlantProcess plantprocess, int processType) throws Exception {
		// Set before sendInvoices runs, because prepareLog names the log BatchEmail or BatchFax
		// from it and setMailFaxDebugLevel creates the matching sender from it.
		sendEmail = true;
		sendInvoices(plantprocess, processType);
	}

	/**
	 * Sends the invoices selected as ready to fax.
	 */
	public void sendInvoicesByFax(PlantProcess plantprocess, int processType) throws Exception {
		sendEmail = false;
		sendInvoices(plantprocess, processType);
	}

	/**
	 * Runs one batch for a plant process. Each invoice group and each pay-by list is committed on
	 * its own, and an exception rolls back only the current one, so earlier sends stay recorded.
	 * Errors are counted rather than thrown, except for failures loading the lists, a missing
	 * export path or missing email settings, which end the run. Any counted failure sets the plant
	 * process status to 6.
	 */
	private void sendInvoices(PlantProcess plantprocess, int processType) throws Exception {

		Plant plant = plantprocess.getPlant();
		AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();

		ABSResourceBundle res = null;
		ScheduledProcessLogFile log = null;
		// Maps the process type to document type 1, 2 or 3 through getDocumentType. For example,
		// process type 22 gives 2, and 22 is also the type that takes the statement export branch
		// below.
		int documentType = getDocumentType(processType);
		String docType = null;
		ArrayList<Long> checkedInvoices = null;
		ArrayList<InvoiceHeader> invoices = null;
		ArrayList<Customer> payByCustomers = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");

		// Defaults passed to prepareLog when the process has no log job. Java passes them by
		// value, so prepareLog's reassignments do not change these locals; they stay -1 and 1
		// here.
		long absLogProcessJobID = -1;
		int systemSettingLogDestination = 1;

		boolean debug = AppServer.getInstance().getIntSettingValue(plant, "DEBUG_LEVEL") != 0;

		// Creates the mail or fax sender for the mode chosen by sendEmail. It must run before
		// setMailSettingsPerBU or any send, which all use the sender created here.
		setMailFaxDebugLevel(debug);

		boolean needsToCreateInvoicePDF = false;

		// creating the invoice PDFs for periodical invoices depends on an installation setting
		needsToCreateInvoicePDF = 1 == AppServer.getInstance().getIntSettingValue(plant, "CREATEINVOICEPDFEMAIL");

		try {
			// A failure here leaves res null, and the finally block then only closes the log,
			// which is still null at this point.
			res = ABSResourceBundle.getBundle("SendInvoice_Res", session.getLocale());
			docType = this.getDocumentTypeText(res, documentType);

			// Read through the static AppServer getter without a plant argument. A null value
			// passes unnoticed into exportStatementsToPDF, but later fails at the separator check,
			// where the PDFEXPORTPATH message is logged and the exception rethrown.
			String pdfExportPath = AppServer.getStringSettingValue("PDFEXPORTPATH");

			// The log is created before any export or query, so every later error message has a
			// destination, and the outer finally always ends it.
			log = this.prepareLog(absLogProcessJob, docType, absLogProcessJobID, systemSettingLogDestination);

			// statements are exported per statement, everything else per invoice header
			if (processType == 22) {
				// For process type 22, statements are printed and exported through the statement
				// generator. Here documentType arrives as the printRemittance parameter and the
				// export path as the reportName parameter.
				exportStatementsToPDF(plantprocess, processType, plant, res, documentType, pdfExportPath);
			} else {
				// Invoices are exported first, except periodical invoices (process type 21) when
				// CREATEINVOICEPDFEMAIL is not 1. An export failure is only logged, so sending
				// still goes ahead with whatever PDFs already exist in the debtor folders.
				if ((!isPeriodicalInvoice(processType)) || (isPeriodicalInvoice(processType) && needsToCreateInvoicePDF)) {
					try {
						exportInvoicesToPDF(plant.getID(), documentType, isDirectInvoice(processType));
					} catch (Exception ex) {
						writeError(log, res.getString("Error_while1") + SPACE + res.getString("msgExporting_pdf") + SPACE
								+ res.getString("Reason_") + SPACE + ex.getMessage());
					}
				}
			}

			// Getting invoices that are ready to mail or export
			try {
				// Both lists are queried with the same plant, document type, direct flag and
				// sending mode. A failure here is logged and rethrown, ending the run through the
				// outer finally, which ends the log.
				invoices = pdInvoiceHeader.getInvoicesReadyToSend(plant.getID(), documentType, isDirectInvoice(processType),
						sendEmail);
				payByCustomers = pdCustomer.getAllPayByCustomers(plant.getID(), documentType, isDirectInvoice(processType),
						sendEmail);
			} catch (Exception ex) {
				writeError(log, res.getString("Error_while") + SPACE + docType + SPACE + res.getString("to_be_emailed_")
						+ res.getString("Reason_") + ex.getMessage());
				throw ex;
			}

			// The run stops early only when both queries return null. If just one is null it is
			// replaced by an empty list below, so both loops can run without null checks. The
			// pay-by message is not written for client invoices (document type 3).
			if (invoices == null && payByCustomers == null) {
				writeError(log,
						res.getString("No") + SPACE + docType + SPACE + res.getString("to") + SPACE
								+ (sendEmail ? res.getString("email") : res.getString("fax")) + SPACE
								+ res.getString("have_been_found_"));
				if (documentType != 3) {
					writeError(log,
							res.getString("No") + SPACE + res.getString("payByListsForCustomersWithNoInvoices") + SPACE
									+ res.getString("to") + SPACE
									+ (sendEmail ? res.getString("email") : res.getString("fax")) + SPACE
									+ res.getString("have_been_found_"));
				}
				return;
			}
			if (invoices == null) {
				invoices = new ArrayList<InvoiceHeader>();
			}
			if (payByCustomers == null) {
				payByCustomers = new ArrayList<Customer>();
			}

			String msg = res.getString("System_Setting") + SPACE + "PDFEXPORTPATH" + SPACE + res.getString("for_plant")
					+ SPACE + plant.getCode() + SPACE + res.getString("not_defined_process");

			// Ensures the path ends in a separator so debtor-number folders can be appended
			// directly; a path already ending in / or \ is left alone. A null path throws inside
			// this try, and the PDFEXPORTPATH message is written before the exception is rethrown.
			try {
				// to make sure "\" or "/" will be always at the end of the path
				if (!pdfExportPath.endsWith("\\") && !pdfExportPath.endsWith("/")) {
					pdfExportPath += File.separator;
				}
			} catch (Exception e) {
				write(log, msg);
				throw e;
			}

			// optionally merge the files of one mail into a single PDF
			boolean isPDFMerge = false;
			msg = res.getString("System_Setting") + SPACE + "EMAILMERGEPDF" + SPACE + res.getString("for_plant") + SPACE
					+ plant.getCode() + SPACE + res.getString("not_defined_process");
			// A missing or unreadable EMAILMERGEPDF setting is tolerated: the message is logged
			// and merging stays off.
			try {
				isPDFMerge = AppServer.getInstance().getIntSettingValue(plant, "EMAILMERGEPDF") == 1;
			} catch (Exception e) {
				/* forgive when not found or defined */
				write(log, msg);
			}

			// Re-evaluated at the start of every run from the session's plant, and forced to false
			// when the module lookup fails. Because the field is static, the value also reaches
			// the static sendAllInvoices and searchForFilesToSend.
			try {
				hasInvoiceScript = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
						"INVOICESCRIPT");
			} catch (Exception ex) {
				hasInvoiceScript = false;
			}

			// Status ID for code 2 of the IN status group. It is used only as the status filter
			// when the invoices consolidated under a parent are fetched below.
			long statusSettled = AppServer.getInstance().getStatusID("IN", "2", session.getLocale());

			EmailSetting emailSetting = null;
			String subject = null;
			int comportNumber = COMPORT_DEFAULT;
			int flowcontrol = FLOWCONTROL_DEFAULT;
			String modemInitString = null;

			// Fax mode only: COM port, flow control and modem init string come from
			// faxsettings.properties in the config folder, with defaults 1, 1 and an empty string
			// when a key is absent.
			if (!sendEmail) {
				// prepare the fax modem settings
				comportNumber = getComport();
				flowcontrol = getFlowControl();
				modemInitString = getModemInitString();
			}

			// The last business unit and plant seen. Mail and email settings are reloaded only
			// when these change, so a run of invoices from one plant loads them once. lastPlantID
			// is also reused by the pay-by loop, which therefore skips the reload when its first
			// customer's plant matches the last invoice's plant.
			long lastInvoiceBusinessUnitID = -1;
			long lastPlantID = -1;
			// Ensures the column header is written once per run, just before the first send in
			// either loop.
			boolean hasHeader = false;
			boolean hasBillToTemplate = false;
			boolean hasDelToTemplate = false;
			boolean hasInvoiceNumberTemplate = false;
			// allSentSuccessfull drives the final process status; sendErrors and sendSuccess feed
			// the totals message for invoices only, while the pay-by loop keeps its own counters.
			boolean allSentSuccessfull = true;
			int sendErrors = 0;
			int sendSuccess = 0;
			// Invoice numbers already handled in this run. The split-up check below uses it to
			// send each split-up group only once, under its minimum invoice number.
			checkedInvoices = new ArrayList<Long>();

			// Start looping through the invoices sending
			l1: for (int i = 0; i < invoices.size(); i++) {
				// Holds the invoice being processed; the split-up branch may replace it with the
				// group's minimum invoice, and everything after that uses the replacement.
				InvoiceHeader ih = invoices.get(i);

				// if plant changed we need get the settings of the plant
				if (sendEmail && ih.getInvoiceBusinessUnit().getID() != lastInvoiceBusinessUnitID) {
					// Settings are reloaded only in e-mail mode. A new business unit is loaded to
					// find its plant, and only a new plant triggers new SMTP settings and a new
					// email setting. Exactly one email setting must match the plant and document
					// type; otherwise the exception is thrown outside the per-invoice try and ends
					// the whole run.
					lastInvoiceBusinessUnitID = ih.getInvoiceBusinessUnit().getID();
					BusinessUnit bu = new BusinessUnit(ih.getInvoiceBusinessUnit().getID());
					pdBusinessUnit.load(bu);
					if (bu.getPlant().getID() != lastPlantID) {
						lastPlantID = bu.getPlant().getID();
						setMailSettingsPerBU(plant, res, log, bu, null, null);

						SelectionCriteria sc = getSelectionCriteriaForEmailSettings(documentType, bu);

						ArrayList<EmailSetting> alEmailSettings = pdEmailSetting.getCollection(sc);
						if (alEmailSettings == null || alEmailSettings.size() != 1) {
							msg = res.getString("Email_Settings_for") + SPACE + plant.getCode() + SPACE
									+ res.getString("for_document_type") + SPACE + docType + SPACE
									+ res.getString("not_defined_process");
							writeError(log, msg);
							throw new Exception(msg);
						}
						emailSetting = alEmailSettings.get(0); // there should be only one
						subject = emailSetting.getSubject();
						// The subject template is scanned for the #B, #D and #N placeholders. The
						// flags decide which customer and invoice-number lists are collected for
						// the subject further down.
						if (subject.contains("#B")) {
							hasBillToTemplate = true;
						}
						if (subject.contains("#D")) {
							hasDelToTemplate = true;
						}
						if (subject.contains("#N")) {
							hasInvoiceNumberTemplate = true;
						}
					}
				}

				if (debug) {
					write(log, "Start process of invoice header=" + ih.getInvoiceNumber());
				}
				// Per-invoice scope: any exception inside is caught at the end of the loop body,
				// rolled back, counted as one error and logged, and the loop moves on to the next
				// invoice.
				try {
					/*
					 * find the other invoices that should be put together when there are invoices that were generated
					 * from local billing and they have been consolidated
					 */
					ArrayList<InvoiceHeader> invoicesFound = new ArrayList<InvoiceHeader>();

					// A consolidated parent is one whose parent ID is not -999 and equals its own
					// ID. When its debtor's emailConsolidatedInvoice value is 0, every invoice
					// consolidated under its number and date is fetched so they go out in one
					// mail. Only periodical, non-direct invoices (document type 1) take this path.
					if (!isDirectInvoice(processType) && getDocumentType(processType) == 1
							&& ih.getParentInvoiceHeaderID() != -999 && ih.getID() == ih.getParentInvoiceHeaderID()
							&& (ih.getDebtor().getCustomerBillingInfo().getEmailConsolidatedInvoice() == 0)) {
						invoicesFound = pdInvoiceHeader.getConsolidatedInvoicesToPrint(null, -1, -1, -1, -1,
								ih.getInvoiceNumber(), ih.getInvoiceNumber(), ih.getInvoiceDate(), ih.getInvoiceDate(),
								statusSettled, false, true, true, false, true, -1);
						if (debug) {
							write(log, "	found " + invoicesFound.size() + " consolidated invoices for " + ih.getInvoiceNumber());
						}
					} else {
						// Children of a consolidated invoice (parent ID set and different from
						// their own ID) are skipped without counting a success or an error, so
						// only the parent row starts a send. A parent whose debtor's
						// emailConsolidatedInvoice is not 0 falls through to the split-up or
						// single-invoice path below.
						if (!isDirectInvoice(processType) && getDocumentType(processType) == 1
								&& ih.getParentInvoiceHeaderID() != -999 && ih.getID() != ih.getParentInvoiceHeaderID()) {
							if (debug) {
								write(log, "	Child invoice: " + ih.getInvoiceNumber());
							}
							continue;
						} else {
							// invoices split up by cost center are sent together under the minimum invoice number
							if (getDocumentType(processType) == 1 && ih.getSplitUpCode() != null) {

								// For an invoice with a split-up code, the other invoices of the
								// same customer, date, frequency and business unit are fetched so
								// the whole group goes out in one mail.
								invoicesFound = pdInvoiceHeader.getAddSplitUpInvoices(ih.getID(), ih.getCustomer().getID(),
										ih.getInvoiceDate(), ih.getInvoiceFrequency().getID(), ih.getInvoiceBusinessUnit().getID());
								if (debug) {
									write(log, "	found splitup invoices for " + ih.getInvoiceNumber());
								}

								// search the minimum invoice number of this entire bunch and set it as the invoice Header
								InvoiceHeader minInvoice = ih;
								// Finds the lowest invoice number in the group. For example,
								// processing 105 with siblings 103 and 107 gives minInvoice 103,
								// so the group is mailed once under 103 whichever member the loop
								// reaches first.
								for (InvoiceHeader ihSplitup : invoicesFound) {
									minInvoice = ihSplitup.getInvoiceNumber() < minInvoice.getInvoiceNumber() ? ihSplitup
											: minInvoice;
								}

								if (debug) {
									write(log, "	search if minInvoice " + minInvoice.getInvoiceNumber()
											+ " was already sent");
								}
								// ensure that this mass of invoices is not going to be sent twice:
								boolean sendNow = true;
								// Linear search of the numbers already handled. When the minimum
								// is found, the group was sent earlier in this run.
								for (int j = 0; j < checkedInvoices.size(); j++) {
									if (minInvoice.getInvoiceNumber() == checkedInvoices.get(j)) {
										sendNow = false;
										break;
									}
								}

								if (!sendNow) {
									write(log, res.getString("Splitup_Invoice_per") + ih.getInvoiceNumber()
											+ res.getString("already_tried_to_send"));
									// An already-sent group member still gets e-mail status 2 and
									// its own commit, is counted as a success, and is recorded, so
									// it neither shows as an error nor starts a second send.
									pdInvoiceHeader.updateEmailStatus(ih.getID(), 2);
									Transaction.commit();
									sendSuccess++; // to make visible that it is not a problem
									checkedInvoices.add(ih.getInvoiceNumber());
									continue; // skip to next invoice in case it was sent
								} else {
									if (debug) {
										write(log, "	send this Minimum Invoice Number from those invoices Splitted"
												+ " by Cost Center ");
									}
								}

								// the minimum invoice is sent together with the current invoice
								if (!minInvoice.equals(ih)) {
									// The minimum invoice came from the split-up query, so its
									// full export data (contact person, debtor and so on) is
									// loaded before it replaces ih as the invoice that drives the
									// mail.
									minInvoice = (InvoiceHeader) pdInvoiceHeader.getInvoiceInfoForExport(minInvoice);
								}

								// add the current invoice to the ones found and continue with the minimum invoice
								invoicesFound.add(ih);
								// From here on ih is the minimum invoice, so its contact person,
								// debtor folder and number are used for the mail, while
								// invoicesFound holds every member of the group.
								ih = minInvoice;
							} else {
								invoicesFound.add(ih);
							}
						}
					}

					// Records the numbers of every invoice in the group, so later split-up members
					// recognise the group as already sent.
					invoicesFound.stream().map(invoice -> invoice.getInvoiceNumber()).forEach(checkedInvoices::add);

					String toEmail = null;
					String toFax = null;
					// The recipient comes from ih's contact person. A missing address or fax
					// number counts as an error and skips the group; nothing has been written yet,
					// so no rollback is needed.
					if (sendEmail) {
						toEmail = ih.getContactPerson().getEMail();
						if (toEmail == null) {
							allSentSuccessfull = false;
							sendErrors++;
							writeError(log, res.getString("Error_while_sending") + SPACE + docType + SPACE
									+ ih.getInvoiceNumber() + "." + SPACE + res.getString("To_Email_not_found_"));
							continue; // skip to next invoice
						}
					} else {
						toFax = ih.getContactPerson().getFax();
						if (toFax == null) {
							allSentSuccessfull = false;
							sendErrors++;
							writeError(log, res.getString("Error_while_sending1") + SPACE + docType + SPACE
									+ ih.getInvoiceNumber() + "." + SPACE + res.getString("Fax_number_not_found_"));
							continue; // skip to next invoice
						}
					}

					if (debug) {
						write(log, "	search file(s) to export:");
					}
					// Exported files live in a folder named after the debtor number. For example,
					// a path ending in a separator plus debtor 5001 gives that path, then 5001,
					// then a separator.
					String folderExport = pdfExportPath + ih.getDebtor().getNumber() + File.separator;

					try {
						ABSUtil.checkFolderExists(folderExport);
					} catch (FileNotFoundException fnfe) {
						allSentSuccessfull = false;
						sendErrors++;
						writeError(log,
								res.getString("Error_while_sending2") + SPACE
										+ (sendEmail ? res.getString("email") : res.getString("fax")) + SPACE + docType + SPACE
										+ ih.getInvoiceNumber() + "." + SPACE + res.getString("Folder") + SPACE + folderExport
										+ SPACE + res.getString("not_found_"));
						continue; // skip to next invoice
					}

					File folderWithExports = new File(folderExport);

					// This is the same list object as invoicesFound, so invoice copies added for a
					// statement below also end up in invoicesFound. Its first element, used for
					// merged file names, stays unchanged.
					final ArrayList<InvoiceHeader> listInvoicesToSend = invoicesFound;
					ArrayList<String> listFilesToSend = new ArrayList<String>();
					ArrayList<String> mergedFilesToSend = new ArrayList<String>();
					ArrayList<InvoiceHeader> invoicesSent = new ArrayList<InvoiceHeader>();

					ArrayList<Long> listDelToCustomers = null;
					ArrayList<Long> listBillToCustomers = null;
					ArrayList<Long> listInvoiceNumbers = new ArrayList<Long>();
					boolean isConsolidated = false;

					// attach copies of the invoices to the statement
					if (sendEmail && documentType == 2
							&& ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies()) {
						// For an e-mailed statement whose debtor wants invoice copies, the
						// invoices printed on the statement are looked up by statement number and
						// appended, so the file search below also collects their PDFs.
						ArrayList statementNumber = new ArrayList(1);
						statementNumber.add(ih.getInvoiceNumber());
						// Returns the invoices linked to the statements (for getting the correct file to add to the email)
						ArrayList<Long> relatedInvoices = pdStatementLine.getInvoicesToPrintForStatement(statementNumber);

						for (int k = 0; k < relatedInvoices.size(); k++) {
							listInvoicesToSend.add(pdInvoiceHeader.getDocumentHeaderByNumber(relatedInvoices.get(k),
									1));
						}
					}

					// One folder listing per invoice of the group. Files from all of them
					// accumulate in listFilesToSend, and invoicesSent records which invoices
					// contributed at least one file.
					for (int inv = 0; inv < listInvoicesToSend.size(); inv++) {
						// for each invoice, get the pdf to send by email:
						InvoiceHeader invoiceToSend = listInvoicesToSend.get(inv);
						final long invoiceNumberToSend = invoiceToSend.getInvoiceNumber();
						if (debug) {
							write(log, "	Email invoice=" + invoiceNumberToSend);
						}
						// Direct invoices match directinvoice_N.pdf, directinvoiceeu_N.pdf or any
						// name containing _N, never names containing purchaseorder. Other
						// documents match names containing _N or ending in paybylist.pdf. A name
						// containing _N without a .pdf ending is accepted only when
						// hasInvoiceScript is set, and all tests use the lowercased absolute path.
						File[] filesToSend = folderWithExports.listFiles(new FileFilter() {
							public boolean accept(File pathname) {
								String fileName = pathname.getAbsolutePath().toLowerCase();
								if (isDirectInvoice(processType)) {
									if (fileName.indexOf("purchaseorder") != -1) {
										return false;
									}

									// Select files that were directly generated
									if (fileName.endsWith("directinvoice_" + invoiceNumberToSend + ".pdf")
											|| fileName.endsWith("directinvoiceeu_" + invoiceNumberToSend + ".pdf")
											|| (fileName.indexOf("_" + invoiceNumberToSend) > 0
													&& (hasInvoiceScript || fileName.endsWith(".pdf")))) {
										return true;
									}
									return false;
								} else {
									// Paybylist must also be sent
									if (fileName.endsWith("paybylist.pdf")) {
										return true;
									}

									if (fileName.indexOf("_" + invoiceNumberToSend) > 0
											&& (hasInvoiceScript || fileName.endsWith(".pdf"))) {
										return true;
									}
									return false;
								}
							}
						});

						// whatever we find --> we want to send them
						String debugfileNames = "";
						int j = 0;
						// sizeBefore marks where this invoice's files start, so an unreadable file
						// can remove exactly the files this invoice added while the files of
						// earlier invoices in the group stay in the list.
						int sizeBefore = listFilesToSend.size();
						while (filesToSend != null && j < filesToSend.length) {
							String fileNameToSend = filesToSend[j].getAbsolutePath();
							if (debug) {
								debugfileNames += filesToSend[j].getPath() + ";";
							}

							File file = new File(fileNameToSend);
							// Re-checks each listed file, since it may be removed or locked
							// between the folder listing and the send. A failure counts one error,
							// drops this invoice's files and moves on to the next invoice of the
							// group.
							if (!(file.exists() && file.canRead())) {
								allSentSuccessfull = false;
								sendErrors++;
								writeError(log, res.getString("Error_while1")
										+ (sendEmail ? res.getString("emailing") : res.getString("sending_fax")) + SPACE
										+ docType + SPACE + invoiceToSend.getInvoiceNumber() + "." + SPACE
										+ res.getString("File") + SPACE + fileNameToSend + SPACE + res.getString("not_found_"));
								// remove all added
								while (listFilesToSend.size() > sizeBefore) {
									listFilesToSend.remove(listFilesToSend.size() - 1);
								}
								break; // skip to next invoice
							} else {
								// When the invoice business unit has a PDF template, it is
								// overlaid onto the file in place, with the same path as source
								// and target. Files whose name contains acceptgiro are left
								// unchanged, and an overlay IOException is logged without stopping
								// the send.
								String pdfTemplatePath = invoiceToSend.getInvoiceBusinessUnit().getInvoicePdfTemplate();
								if (!(pdfTemplatePath == null || pdfTemplatePath.isEmpty())) {
									if (!fileNameToSend.toLowerCase().contains("acceptgiro")) {
										try {
											PdfUtils.overlayPdfWholeDocument(fileNameToSend, pdfTemplatePath, fileNameToSend);
										} catch (IOException e) {
											writeError(log,
													"Problem with adding the overlay to the document. Message: " + e.getMessage());
										}
									}
								}
								// A pay-by list matches the filter for every invoice of the
								// debtor, so these contains checks keep each file and each invoice
								// only once.
								if (!listFilesToSend.contains(fileNameToSend)) {
									listFilesToSend.add(fileNameToSend);
								}
								if (!invoicesSent.contains(invoiceToSend)) {
									invoicesSent.add(invoiceToSend);
								}
							}
							j++;
						}
						// The emptiness check covers the files gathered for all invoices of the
						// group so far, so an error is counted here only when none of them
						// produced a file.
						if (listFilesToSend.isEmpty()) {
							allSentSuccessfull = false;
							sendErrors++;
							writeError(log, res.getString("Error_while_sending3") + SPACE
									+ (sendEmail ? res.getString("email") : res.getString("fax")) + SPACE + docType + SPACE
									+ invoiceToSend.getInvoiceNumber() + "." + SPACE + res.getString("File_s_not_found_"));
							// skip (progress) invoice
						} else {
							// keep track:
							if (hasDelToTemplate) {
								// Each list is created anew for every invoice, so it holds only
								// ih's customer or debtor number. calculateEmailSubject therefore
								// sees at most one number and takes a single-customer branch,
								// except for the consolidated multiple case.
								listDelToCustomers = new ArrayList<Long>();
								if (!listDelToCustomers.contains(ih.getCustomer().getNumber())) {
									listDelToCustomers.add(ih.getCustomer().getNumber());
								}
							}
							// The bill-to list is also built for a #D-only template on a
							// consolidated invoice. This guarantees that whenever isConsolidated
							// becomes true, listBillToCustomers is non-null for the consolidated
							// branch of calculateEmailSubject.
							if ((hasBillToTemplate || (hasDelToTemplate && ih.getParentInvoiceHeaderID() != -999))) {
								listBillToCustomers = new ArrayList<Long>();
								if (!listBillToCustomers.contains(ih.getDebtor().getNumber())) {
									listBillToCustomers.add(ih.getDebtor().getNumber());
								}
							}
							if (hasDelToTemplate || hasBillToTemplate) {
								if (ih.getParentInvoiceHeaderID() != -999) {
									isConsolidated = true;
								}
							}
							if (hasInvoiceNumberTemplate) {
								if (ih.getParentInvoiceHeaderID() == -999 || ih.getParentInvoiceHeaderID() == ih.getID()) { // not to include the parent invoices!
									// For a consolidated group only the parent's number goes into
									// the subject; a standalone invoice (parent -999) adds its own
									// number.
									listInvoiceNumbers.add(ih.getInvoiceNumber());
								}
							}

							if (debug && !debugfileNames.equals("")) {
								write(log, "	" + debugfileNames);
							}
						}
					}

					// write for both
					if (sendEmail) {
						if (debug) {
							write(log, "	Start sending to email: " + toEmail);
						}

						// hasHeader is shared by both loops, so the header row appears once, just
						// before the first logged send.
						if (!hasHeader) {
							writeHeader(log, res);
							hasHeader = true;
						}

						/* optionally merge all files into one PDF */
						if (isPDFMerge && !listFilesToSend.isEmpty()) {
							// files in order of creation time
							List<String> listFilesToMerge = ABSUtil.getFilesInCreationTimestampOrder(listFilesToSend);
							// files that are not PDFs are sent without merging
							List<String> otherFiles = new ArrayList<String>();
							// With the invoice-script module, files whose upper-cased name lacks
							// .PDF are kept out of the merge and attached next to the merged PDF,
							// in creation-time order.
							if (hasInvoiceScript) {
								List<String> listFilesToMergeOnlyPDF = new ArrayList<String>();
								for (String checkFile : listFilesToMerge) {
									if (checkFile.toUpperCase().contains(".PDF")) {
										listFilesToMergeOnlyPDF.add(checkFile);
									} else {
										otherFiles.add(checkFile);
									}
								}
								listFilesToMerge = listFilesToMergeOnlyPDF;
							}
							// Do the merge into a file
							PdfUtils.mergePdfFiles(
									folderExport + invoicesFound.get(0).getInvoiceNumber() + "_invoicedocuments.pdf",
									listFilesToMerge);

							// The merged file is named after the first invoice of the group. For
							// example, first invoice 103 gives 103_invoicedocuments.pdf in the
							// debtor folder, and that name plus any non-PDF files replace the
							// individual files in the list.
							mergedFilesToSend.add(folderExport + invoicesFound.get(0).getInvoiceNumber()
									+ "_invoicedocuments.pdf");
							// replace the file with the merged one and continue
							listFilesToSend = new ArrayList<String>(mergedFilesToSend);
							listFilesToSend.addAll(otherFiles);
						}

						// merging statements for a customer if the option is activated in customer billing tab.
						if (sendEmail && documentType == 2
								&& ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies()
								&& ih.getDebtor().getCustomerBillingInfo().isMergePDF()) {

							// Statement merging also runs when the group was already merged above;
							// it clears the earlier merged name, then orderInvoicesForMerge keeps
							// the first file in place while sorting the rest, and the single
							// Statement_<number>_InvoiceCopies.PDF becomes the only attachment.
							mergedFilesToSend.clear();
							// order the invoices so that you get a logic order in the new pdf
							orderInvoicesForMerge(listFilesToSend);

							// Do the merge into a file
							PdfUtils.mergePdfFiles(folderExport + "Statement_" + invoicesFound.get(0).getInvoiceNumber()
									+ "_InvoiceCopies.PDF", listFilesToSend);
							mergedFilesToSend.add(folderExport + "Statement_" + invoicesFound.get(0).getInvoiceNumber()
									+ "_InvoiceCopies.PDF");
							// replace the filetosend with the merged one
							listFilesToSend = mergedFilesToSend;
						}

						// The mail API takes an array of paths, so the list is copied into one of
						// the same size.
						String[] fileVector = new String[listFilesToSend.size()];

						if (listFilesToSend.size() > 0) {
							for (int j = 0; j < listFilesToSend.size(); j++) {
								fileVector[j] = listFilesToSend.get(j);
							}
							// The subject field can be null on this path when the plant block
							// above did not run, for example in fax mode, so it is taken from the
							// email setting.
							if (subject == null) {
								subject = new String(emailSetting.getSubject());
							}

							/* update subject at the last moment */
							String tmpSubject = calculateEmailSubject(hasBillToTemplate, hasDelToTemplate, hasInvoiceNumberTemplate,
									listDelToCustomers, listBillToCustomers, listInvoiceNumbers, isConsolidated, subject);
							// The computed subject is placed on the shared emailSetting only for
							// this send, because prepareAndSendMail reads the subject from there.
							// It is restored to the template right afterwards, so the next group's
							// placeholders are still present.
							emailSetting.setSubject(tmpSubject);
							// An optional pause in milliseconds before every mail, taken from the
							// email setting, to space out consecutive sends.
							if (emailSetting.getDelay() > 0) {
								Thread.sleep(emailSetting.getDelay());
							}

							prepareAndSendMail(toEmail, emailSetting, fileVector);
							emailSetting.setSubject(subject);
							// Log
							writeEmailSent(log, ih.getDebtor().getNumber(), ih.getDebtor().getName(), toEmail, fileVector);
							if (debug) {
								write(log, "	End sending email ");
							}
							// Marks every invoice that contributed a file as e-mailed, and stores
							// the address on those without one; a statement with document type 2
							// marks only its own header.
							updateInvoiceHeaderEmailStatusAndAdress(ih, toEmail, invoicesSent, documentType);

							// Rename PayByList file
							File payByListFile = new File(folderExport, "PayByList.pdf");
							// Renaming to PayByList_<timestamp>.pdf keeps the sent list, and
							// because the new name no longer ends in paybylist.pdf, later pay-by
							// filters do not pick it up again. A failed rename is only logged.
							boolean fileRenamed = payByListFile.renameTo(new File(folderExport,
									"PayByList_" + sdf.format(Calendar.getInstance().getTime()) + ".pdf"));
							if (!fileRenamed) {
								ExceptionHandlerServer.addToLogOnly(res.getString("Cannot_send_invoices"));
							}
							if (debug) {
								write(log, "	update email status of " + ih.getInvoiceNumber());
							}
						} else {
							// No attachment: the invoice gets e-mail status 1 and its own commit,
							// and it counts as neither a success nor an error.
							writeError(log, res.getString("msgNoFileFound"));
							pdInvoiceHeader.updateEmailStatus(ih.getID(), 1);
							Transaction.commit();
							continue;
						}
					} else {
						// Fax mode: the sender is configured with server "0", the recipient
						// number, the modem settings read at the start of the run and the plant
						// name.
						faxSender.initialize("0", toFax, comportNumber, modemInitString, flowcontrol, plant.getName());
						if (!hasHeader) {
							writeHeader(log, res);
							hasHeader = true;
						}
						boolean faxSended = false;
						// Allows up to 1800 one-second waits for another sender to release the
						// lock. An interrupted wait returns without counting down, so interrupts
						// lengthen the wait instead of shortening it.
						int timeCounter = 180 * 10; // 30min

						// wait releases the monitor so the current holder can enter its own
						// synchronized finally and clear the flag. If the counter reaches zero the
						// flag is left as it is, no fax is attempted and faxSended stays false,
						// which is then reported as a failed fax.
						synchronized (faxLock) {
							while (faxLock.isLocked() && timeCounter > 0) {
								try {
									faxLock.wait(1000);
									timeCounter--;
								} catch (InterruptedException ie) {
								}
							}
							// if timeCounter is zero we not get the lock
							if (timeCounter > 0) {
								faxLock.setLocked(true);
							}
							faxLock.notifyAll();
						}
						// The finally clears the flag and wakes every waiting sender, including
						// those in other instances, because the lock object is static.
						try {
							if (timeCounter > 0) {
								write(log, res.getString("Calling") + SPACE + toFax + "...");
								faxSended = faxSender.sendFax(listFilesToSend);
							}
						} finally {
							synchronized (faxLock) {
								faxLock.setLocked(false);
								faxLock.notifyAll();
							}
						}
						// A failed fax counts one error and moves on without committing; no rows
						// were changed, so the transaction holds nothing to keep.
						if (!faxSended) {
							writeError(log, res.getString("Error_while_sending2") + SPACE + docType + SPACE
									+ ih.getInvoiceNumber() + SPACE + res.getString("to_fax_number") + SPACE + toFax + SPACE
									+ res.getString("_Check_fax_number_and"));
							sendErrors++;
							allSentSuccessfull = false;
							continue;
						} else {
							writeEmailSent(log, ih.getDebtor().getNumber(), ih.getDebtor().getName(), toFax, listFilesToSend);
							// Fax status 2 is written with SQL type code 4, which is
							// java.sql.Types.INTEGER, in the same transaction that is committed
							// just below.
							pdInvoiceHeader.updateColumn("INVOICEHEADER", "FAXSTATUS", ih.getID(),
									Integer.valueOf(2), 4);
						}
					}
					// One commit per successfully sent group, so a later failure's rollback cannot
					// undo status updates already made for this group.
					Transaction.commit();
					sendSuccess++;
				} catch (Exception ex) { // this try/catch is for process of each invoice header of 'invoices'
					// Rolls back whatever this group wrote before the failure, for example an
					// e-mail status update. The message uses a settings hint when the exception
					// carries no message text.
					Transaction.rollback();
					allSentSuccessfull = false;
					sendErrors++;
					msg = res.getString("Error_while_sending2") + SPACE
							+ (sendEmail ? res.getString("email") : res.getString("fax")) + SPACE + docType + SPACE
							+ ih.getInvoiceNumber() + SPACE;
					if (ex.getMessage() == null) {
						msg += res.getString("Check_your") + SPACE
								+ (sendEmail ? res.getString("email") : res.getString("fax")) + SPACE
								+ res.getString("settings") + "!";
					} else {
						msg += res.getString("Reason_") + ex.getMessage();
					}
					writeError(log, msg);
					ExceptionHandlerServer.handleWithLogOnly(ex, msg);
				}
			}

			// now send paybylist of all customers who has no invoices
			int sendErrorsCust = 0;
			// Pay-by lists for customers without invoices have their own success and error
			// counters, reported separately in the totals.
			int sendSuccessCust = 0;
			long lastBuID = -1;
			for (int i = 0; i < payByCustomers.size(); i++) {
				Customer customer = payByCustomers.get(i);

				// Same reload rule as the invoice loop, keyed on the customer's default business
				// unit. lastPlantID carries over from the invoice loop, so the first customer
				// reloads only if its plant differs from the last invoice's plant.
				if (sendEmail && customer.getDefaultBU().getID() != lastBuID) {
					lastBuID = customer.getDefaultBU().getID();
					BusinessUnit bu = customer.getDefaultBU();
					if (bu.getPlant().getID() != lastPlantID) {
						lastPlantID = bu.getPlant().getID();
						setMailSettingsPerBU(plant, res, log, bu, null, null);

						// Built inline instead of through getSelectionCriteriaForEmailSettings, so
						// document type 3 is not mapped to 24 here.
						SelectionCriteria sc = new SelectionCriteria();
						sc.addCondition("PLANT_ID", 1, Long.valueOf(bu.getPlant().getID()), 9);
						sc.addCondition("documentType", 1, Long.valueOf(documentType), 9);

						ArrayList<EmailSetting> alEmailSettings = pdEmailSetting.getCollection(sc);

						if (alEmailSettings == null || alEmailSettings.size() != 1) {
							msg = res.getString("Email_Settings_for") + SPACE + bu.getPlant().getCode() + SPACE
									+ res.getString("for_document_type") + SPACE + docType + SPACE
									+ res.getString("not_defined_process");
							writeError(log, msg);
							throw new Exception(msg);
						}
						emailSetting = alEmailSettings.get(0); // there should be only one
					}
				}

				try {
					if (debug) {
						write(log, "	Email payByList=" + customer.getNumber());
					}

					long customerID = customer.getID();
					// A customer without an invoice contact person is skipped silently, with no
					// error counted.
					ContactPerson contactPerson = pdContactPerson.getInvoiceContactPerson(customerID);

					if (contactPerson != null) {
						String toEmail = null;
						String toFax = null;

						if (sendEmail) {
							toEmail = contactPerson.getEMail();
							if (toEmail == null) {
								allSentSuccessfull = false;
								sendErrorsCust++;
								writeError(log, res.getString("Error_while_sending") + SPACE
										+ res.getString("paybylistForCustomer") + SPACE + customer.getNumber() + "." + SPACE
										+ res.getString("To_Email_not_found_"));
								continue; // skip to next customer
							}
						} else {
							toFax = contactPerson.getFax();
							if (toFax == null) {
								allSentSuccessfull = false;
								sendErrorsCust++;
								writeError(log, res.getString("Error_while_sending1") + SPACE
										+ res.getString("paybylistForCustomer") + SPACE + customer.getNumber() + "." + SPACE
										+ res.getString("Fax_number_not_found_"));
								continue; // skip to next payByList
							}
						}

						if (debug) {
							write(log, "	search paybylist.pdf to export:");
						}

						// A missing debtor folder just means there is nothing to send, so the
						// customer is skipped without an error.
						String folderExport = pdfExportPath + customer.getNumber() + File.separator;

						try {
							ABSUtil.checkFolderExists(folderExport);
						} catch (FileNotFoundException fnfe) {
							continue; // Just forgive, nothing to send
						}

						File folderWithExports = new File(folderExport);
						ArrayList<String> listFilesToSend = new ArrayList<String>();
						// Only files ending in paybylist.pdf are sent here; timestamped copies
						// renamed after an earlier send do not match.
						File[] filesToSend = folderWithExports.listFiles(new FileFilter() {
							public boolean accept(File pathname) {
								String fileName = pathname.getAbsolutePath().toLowerCase();
								return fileName.endsWith("paybylist.pdf");
							}
						});

						String debugfileNames = "";
						for (int j = 0; filesToSend != null && j < filesToSend.length; j++) {
							String fileNameToSend = filesToSend[j].getAbsolutePath();
							if (debug) {
								debugfileNames += filesToSend[j].getPath() + ";";
							}
							File file = new File(fileNameToSend);
							if (!file.exists() || !file.canRead()) {
								allSentSuccessfull = false;
								sendErrorsCust++;
								writeError(log,
										res.getString("Error_while1")
												+ (sendEmail ? res.getString("emailing") : res.getString("sending_fax")) + SPACE
												+ customer.getNumber() + "." + SPACE + res.getString("File") + SPACE
												+ fileNameToSend + SPACE + res.getString("not_found_"));
								// The first unreadable file stops the collection, but files
								// already collected for this customer are kept and still sent.
								break; // don't add other files
							} else {
								listFilesToSend.add(fileNameToSend);
							}
						}
						if (listFilesToSend.size() == 0) {
							allSentSuccessfull = false;
							sendErrorsCust++;
							writeError(log,
									res.getString("Error_while_sending3") + SPACE
											+ (sendEmail ? res.getString("email") : res.getString("fax")) + SPACE
											+ customer.getNumber() + "." + SPACE + res.getString("File_s_not_found_"));
							// no stats for this customer
						} else {
							if (sendEmail) {
								if (debug) {
									write(log, "	Start sending to email: " + toEmail);
								}

								if (!hasHeader) {
									writeHeader(log, res);
									hasHeader = true;
								}

								String fileVector[] = new String[listFilesToSend.size()];
								for (int j = 0; j < listFilesToSend.size(); j++) {
									fileVector[j] = listFilesToSend.get(j);
								}
								// The mail goes out with the email setting's subject as stored,
								// since no placeholders are substituted for pay-by lists.
								if (emailSetting.getDelay() > 0) {
									Thread.sleep(emailSetting.getDelay());
								}

								prepareAndSendMail(toEmail, emailSetting, fileVector);
								writeEmailSent(log, customer.getNumber(), customer.getName(), toEmail, fileVector);
								if (debug) {
									write(log, "	End sending email ");
								}

								// Rename PayByList file
								File payByListFile = new File(folderExport, "PayByList.pdf");
								boolean fileRenamed = payByListFile.renameTo(new File(folderExport,
										"PayByList_" + sdf.format(Calendar.getInstance().getTime()) + ".pdf"));
								if (!fileRenamed) {
									ExceptionHandlerServer.addToLogOnly(res.getString("Cannot_send_invoices"));
								}
							} else {
								// The fax branch repeats the invoice loop's lock protocol: up to
								// 1800 one-second waits, the flag cleared in finally, and a
								// timeout reported as a failed fax.
								faxSender.initialize("0", toFax, comportNumber, modemInitString, flowcontrol,
										plant.getName());

								if (!hasHeader) {
									writeHeader(log, res);
									hasHeader = true;
								}

								boolean faxSended = false;
								int timeCounter = 180 * 10; // 30min

								synchronized (faxLock) {
									while (faxLock.isLocked() && timeCounter > 0) {
										try {
											faxLock.wait(1000);
											timeCounter--;
										} catch (InterruptedException ie) {
										}
									}
									if (timeCounter > 0) {
										faxLock.setLocked(true);
									}
									faxLock.notifyAll();
								}
								try {
									if (timeCounter > 0) {
										write(log, res.getString("Calling") + SPACE + toFax + "...");
										faxSended = faxSender.sendFax(listFilesToSend);
									}
								} finally {
									synchronized (faxLock) {
										faxLock.setLocked(false);
										faxLock.notifyAll();
									}
								}
								if (!faxSended) {
									writeError(log,
											res.getString("Error_while_sending2") + SPACE + docType + SPACE
													+ customer.getNumber() + SPACE + res.getString("to_fax_number") + SPACE
													+ toFax + SPACE + res.getString("_Check_fax_number_and"));
									sendErrorsCust++;
									allSentSuccessfull = false;
									continue;
								} else {
									writeEmailSent(log, customer.getNumber(), customer.getName(), toFax, listFilesToSend);
								}
							}

							// Nothing is written to the database on this path, but the commit and
							// success count keep the per-customer pattern of the invoice loop.
							Transaction.commit();
							sendSuccessCust++;
						}
					}
				} catch (Exception ex) {
					Transaction.rollback();
					allSentSuccessfull = false;
					sendErrorsCust++;
					msg = res.getString("Error_while_sending2") + SPACE
							+ (sendEmail ? res.getString("email") : res.getString("fax")) + SPACE
							+ res.getString("paybylistForCustomer") + SPACE + customer.getNumber() + SPACE;
					if (ex.getMessage() == null) {
						msg += res.getString("Check_your") + SPACE
								+ (sendEmail ? res.getString("email") : res.getString("fax")) + SPACE
								+ res.getString("settings") + "!";
					} else {
						msg += res.getString("Reason_") + ex.getMessage();
					}
					writeError(log, msg);
					ExceptionHandlerServer.handleWithLogOnly(ex, msg);
				}
			} // for paybylists
			// Example: 5 sent and 2 failed invoices in e-mail mode log the total of 5 followed by
			// the message that 2 could not be sent, joined without a space.
			msg = res.getString("Total_of") + SPACE + sendSuccess + SPACE + docType + SPACE + res.getString("sent_by")
					+ (sendEmail ? res.getString("email") : res.getString("fax")) + ".";
			if (sendErrors > 0) {
				msg += sendErrors + SPACE + docType + SPACE + res.getString("could_not_be_sent") + "!";
			}
			write(log, msg);

			if (documentType != 3) {
				msg = res.getString("Total_of") + SPACE + sendSuccessCust + SPACE + res.getString("payByListsForCustomersWithNoInvoices")
						+ SPACE + res.getString("sent_by") + (sendEmail ? res.getString("email") : res.getString("fax")) + ".";
				if (sendErrorsCust > 0) {
					msg += sendErrorsCust + SPACE + res.getString("payByListsForCustomersWithNoInvoices") + SPACE
							+ res.getString("could_not_be_sent") + "!";
				}
				write(log, msg);
			}

			// Status 6 is set when any invoice or pay-by list failed; otherwise the process status
			// is left as it was.
			if (!allSentSuccessfull) {
				plantprocess.setStatus(6);
			}
		} finally {
			// Runs on every exit path, including early returns and rethrown exceptions. Ending the
			// log is guarded separately, so its failure is only logged and does not replace the
			// original exception.
			if (checkedInvoices != null) {
				checkedInvoices.clear();
				checkedInvoices = null;
			}
			if (invoices != null) {
				invoices.clear();
				invoices = null;
			}
			try {
				if (log != null) {
					log.end();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
	}

    /**
     * Builds the scheduled-process log. With a log job, its ID is used and the destination becomes
     * 2 when the job also writes to a file, otherwise 0. The log name is BatchEmail or BatchFax
     * followed by the document type text, for example BatchEmail followed by the Invoices text.
     */
    private ScheduledProcessLogFile prepareLog(AbsLogProcessJob absLogProcessJob, String docType, long absLogProcessJobID, int systemSettingLogDestination) throws ServerArchipelException {
        if (absLogProcessJob != null) {
            absLogProcessJobID = absLogProcessJob.getID();
            systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0;
        }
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
        // Removing and re-inserting the first element keeps the statement at index 0 whatever the
        // sort does. The comparator orders the rest by the text between the last underscore and
        // .pdf, for example inv_1001.pdf before inv_1002.pdf.
        listFilesToSend.remove(0);
        //Sort remaining elements so that they are in invoice number order
        Collections.sort(listFilesToSend, new MyFileNameInvoiceComparator());
        //Put statement back in the list
        listFilesToSend.add(0, statementName);
    }

    /**
     * Creates a fresh sender on every call and drops any earlier one, so settings applied to a
     * previous sender are lost. It must therefore run before setMailSettingsPerBU.
     */
    private void setMailFaxDebugLevel(boolean debug) {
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
        // Each message is built before its setting is read, so when a step throws, the catch block
        // reports the setting that actually failed. The order is server, user name, password,
        // port, then STARTTLS.
        String msg = "";
        try {
            msg = res.getString("System_Setting") + " " + "SMTPSERVERNAME" + " " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
            setSMTPServerName(msg, bu);

            msg = res.getString("System_Setting") + " " + "MAILUSERNAME" + " " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
            setMailUserName(msg, bu);


            msg = res.getString("System_Setting") + " " + "MAILUSERPASSWORD" + " " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
            setMailUserPass(msg, bu);

            msg = res.getString("System_Setting") + " " + "MAILPORT" + " " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
            setMailPort(msg, bu);

            setEmailViaSecureSMTPs(bu);

        } catch (Exception e) {
            // Batch callers pass no progress listener and get the message in the scheduled log;
            // sendInvoice passes one, and the message goes to the listener and the writer instead.
            // The original exception is rethrown in both cases.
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
        // Applies the plant's EMAILVIASECURESMTPS boolean setting to the mail sender's STARTTLS
        // option.
        boolean emailViaSecureSMTPs = AppServer.getInstance().getBooleanSettingValue(bu.getPlant(), "EMAILVIASECURESMTPS");
        mailSender.setUseSTARTTLS(emailViaSecureSMTPs);
    }


    /**
     * The value is stored on the sender before it is checked, so a port of 0 is set and then
     * rejected with the given message.
     */
    private void setMailPort(String msg, BusinessUnit bu) throws Exception {
        int mailPort = 0;
        mailPort = AppServer.getInstance().getIntSettingValue(bu.getPlant(), "MAILPORT");
        mailSender.setMailPort(mailPort);
        if (mailPort == 0) throw new Exception(msg);
    }


    /**
     * The password is stored before the null check; a null value ends setMailSettingsPerBU with
     * the MAILUSERPASSWORD message.
     */
    private void setMailUserPass(String msg, BusinessUnit bu) throws Exception {
        String mailUserPass = null;

        mailUserPass = AppServer.getInstance().getStringSettingValue(bu.getPlant(), "MAILUSERPASSWORD");
        mailSender.setPassword(mailUserPass);
        if (mailUserPass == null) throw new Exception(msg);
    }


    /**
     * As with the password, the user name is set first and a null value then throws with the
     * MAILUSERNAME message.
     */
    private void setMailUserName(String msg, BusinessUnit bu) throws Exception {
        String mailUserName = null;

        mailUserName = AppServer.getInstance().getStringSettingValue(bu.getPlant(), "MAILUSERNAME");
        mailSender.setUserName(mailUserName);
        if (mailUserName == null) throw new Exception(msg);
    }


    /**
     * Returns the server name it set; setMailSettingsPerBU does not use the returned value.
     */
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
        // Example: subject "Invoice #N for #B", not consolidated, bill-to list [5001] and numbers
        // [101]. The single bill-to branch gives "Invoice #N for 5001", then #N becomes 101. When
        // isConsolidated is true, listBillToCustomers is non-null, because callers build that list
        // under the same conditions.
        String newSubject = subject;
        if (hasDelToTemplate || hasBillToTemplate) {
            if (isConsolidated) {
                if (listBillToCustomers.size() > 1)
                    newSubject = EmailInvoicesProcess.replaceCustomerInEmailSubjectTemplate(subject, null, true, true, true);
                else if (listBillToCustomers.size() == 1)
                    newSubject = EmailInvoicesProcess.replaceCustomerInEmailSubjectTemplate(subject, listBillToCustomers.get(0), false, true, true);
            } else if (hasDelToTemplate && listDelToCustomers.size() > 1 || hasBillToTemplate && listBillToCustomers.size() > 1) { //multiple delTo or more than one billTo's
                newSubject = EmailInvoicesProcess.replaceCustomerInEmailSubjectTemplate(subject, null, true, true, true);
            } else { //has one delTo and/or one billTo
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
        // A statement sent as a statement updates only its own header. Otherwise every invoice
        // that contributed a file gets status 2, plus the address where none was stored, with ih
        // as fallback when no file owner was recorded. The literal type codes used elsewhere (4,
        // 12) match java.sql.Types.INTEGER and VARCHAR.
        if (documentType == 2 && ih.getDocumentType() == 2)
            pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILSTATUS", ih.getID(), Integer.valueOf(2), Types.INTEGER);
        else if (invoicesSent != null && invoicesSent.size() > 0) {
            for (InvoiceHeader ihSent : invoicesSent) {
                pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILSTATUS", ihSent.getID(), Integer.valueOf(2), Types.INTEGER);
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

    /**
     * Client invoices (document type 3) are looked up under email-setting document type 24; every
     * other type is looked up under its own number.
     */
    private SelectionCriteria getSelectionCriteriaForEmailSettings(int documentType, BusinessUnit bu) {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("PLANT_ID", 1, Long.valueOf(bu.getPlant().getID()), 9);
        if (documentType == 3)
            sc.addCondition("documentType", 1, Long.valueOf(24L), 9);
        else
            sc.addCondition("documentType", 1, Long.valueOf(documentType), 9);
        return sc;
    }

    /**
     * Document type 1 gives the Invoices text and 3 the clientInvoices text; any other value,
     * normally 2, gives Statements.
     */
    private String getDocumentTypeText(ABSResourceBundle res, int documentType) {
        String docType;
        if (documentType == 1)
            docType = res.getString("Invoices");
        else if (documentType == 3)
            docType = res.getString("clientInvoices");
        else
            docType = res.getString("Statements");
        return docType;
    }


    /**
     * Accepts ; and , as separators by turning every ; into a comma and adding a trailing comma
     * before splitting. For example "a@x;b@y" becomes "a@x,b@y," and gives two entries; an empty
     * segment between separators yields an empty entry. A null input returns null.
     */
    public static String[] getEmailAddresses(String theEmails) {
        if (theEmails == null) return null;

        //Admit both ";" and comma as email list separators
        String emails = theEmails.replaceAll(";", ",");

        int index = 0;
        ArrayList<String> al = new ArrayList<String>();
        String[] addresses = null;
        emails = emails + ",";
        while ((index = emails.indexOf(",")) >= 0) {
            al.add(emails.substring(0, index));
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

    /**
     * Writes a plain message line through the scheduled log; a failure is passed to
     * ExceptionHandlerServer.handle rather than thrown directly to the sending loop.
     */
    private void write(ScheduledProcessLogFile log, String msg) throws Exception {
        try {
            log.addMessageLine(msg, -1, true);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }


    /**
     * Same as write, but the line is written with level 3, the level every error message in the
     * batch uses.
     */
    private void writeError(ScheduledProcessLogFile log, String msg) throws Exception {
        try {
            log.addMessageLine(msg, 3);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }


    /**
     * Builds the header row: each column name is padded on the right to its colSizes width and
     * followed by one space.
     */
    private static String getHeader(ABSResourceBundle res) throws Exception {
        String[] colNames = {res.getString("Customer") + "#", res.getString("Name"),
                res.getString("Send_to"), res.getString("Filename")};
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < colNames.length; i++) {
            ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{
                    fill(colNames[i], colSizes[i], RIGHT) + " "
            });
        }
        return builder.toString();
    }


    private void writeHeader(ScheduledProcessLogFile log, ABSResourceBundle res) throws Exception {
        String s = getHeader(res);
        write(log, s);
    }


    /**
     * Builds one log row: the customer number padded to 10 with LEFT padding and no truncation,
     * the name cut to 40, and the trimmed send-to value. Each file is reduced to its file name by
     * ABSUtil.getFileName, and trim removes the padding added by fill, so file names appear
     * separated by spaces.
     */
    private static String getMsgEmailSent(long customerNumber, String customerName, String sendTo, String[] fileVector) throws Exception {
        String filename = null;
        String s = "";
        s += fill("" + customerNumber, colSizes[0], LEFT, false) + " ";
        s += fill(customerName, colSizes[1], RIGHT) + " ";
        s += fill(sendTo, colSizes[2], RIGHT, false).trim() + " " + " ";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < fileVector.length; i++) {
            filename = ABSUtil.getFileName(fileVector[i]);
            ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{
                    " " + (fill(filename, colSizes[3], RIGHT, false).trim()) + " "
            });
        }
        s += builder.toString();
        return s;
    }


    /**
     * List-taking form used by writeMsgSent; it copies the list into an array and builds the same
     * row.
     */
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

    /**
     * Lets the fax branches pass their file list directly; it copies the list into an array and
     * writes the same row.
     */
    private void writeEmailSent(ScheduledProcessLogFile log, long customerNumber, String customerName, String sendTo, ArrayList<String> listFilesToSend) throws Exception {
        String[] fileVector = new String[listFilesToSend.size()];
        for (int j = 0; j < listFilesToSend.size(); j++) {
            fileVector[j] = listFilesToSend.get(j);
        }
        writeEmailSent(log, customerNumber, customerName, sendTo, fileVector);
    }


    /**
     * Returns no spaces; a value of zero or less gives an empty string.
     */
    public static String fill(int no) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < no; i++) {
            ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{
                    " "
            });
        }
        return builder.toString();
    }


    /**
     * Without a padding argument, LEFT is used with truncation on.
     */
    public static String fill(String value, int columns) {
        return fill(value, columns, LEFT);
    }

    public static String fill(String value, int columns, int padding) {
        return fill(value, columns, padding, true);
    }


    /**
     * Trims the value first, then cuts it to the width when truncate is true. LEFT and RIGHT are
     * handed to ABSUtil.LeftPad and rightPad with a space, and CENTER puts the larger half of the
     * spaces first; for example "ab" in 7 columns gets 3 spaces before and 2 after. A null value
     * gives blanks of the full width, and an unknown padding value returns the trimmed text.
     */
    public static String fill(String value, int columns, int padding, boolean truncate) {
        if (value == null) return fill(columns);
        String s = "";
        s = value.trim();
        if (truncate && s.length() > columns)
            s = s.substring(0, columns);
        int spaces = columns - s.length();
        if (spaces < 0) spaces = 0;
        switch (padding) {
            case LEFT:
                s = ABSUtil.LeftPad(s, columns, ' ');
                break;
            case RIGHT:
                s = ABSUtil.rightPad(s, columns, ' ');
                break;
            case CENTER:
                s = fill(spaces - (spaces / 2)) + s + fill(spaces / 2);
                break;
        }
        return s;
    }


    /**
     * The listener receives the right-trimmed text while the writer receives it unchanged plus
     * CRLF, and the writer is flushed after every line. A ProcessCancelledException is ignored;
     * any other failure is reported to the listener as an error and handled.
     */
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
        // Delegates with addCallbackMessage false, so nothing is pushed to the callback object.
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
            // A null logName means a new log. Callers keep the returned name and pass it back, so
            // later calls append to the same file.
            boolean firstTime = logName == null;
            if (firstTime) {
                // New logs go to a processes subfolder of the log folder, which is created when
                // missing; a failed mkdir is only logged, and opening the file below then fails.
                String path2 = ABSFolders.getInstance().getLogFolder() + File.separator + "processes";
                File dir2 = new File(path2);
                if (!dir2.exists() || !dir2.isDirectory()) { //No processes log folder
                    boolean folderCreated = dir2.mkdir();
                    if (!folderCreated)
                        ExceptionHandlerServer.addToLogOnly(res.getString("Cannot_send_invoices"));
                }
                path2 = dir2.getPath();
                String fileName = null;
                // Document type 1 gives Invoices in the file name; any other type, client invoices
                // included, gives Statements.
                if (sendEmail) fileName = "Email" + ((documentType == 1) ? "Invoices" : "Statements") + "_";
                else fileName = "Fax" + ((documentType == 1) ? "Invoices" : "Statements") + "_";
                if (logName == null) {
                    logName = path2 + File.separator + fileName + ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())) + ".log";
                }
            }
            // Opens in append mode for every call after the first, so earlier lines of the same
            // log are kept.
            file = new FileOutputStream(logName, !firstTime);
            log = new OutputStreamWriter(file, StandardCharsets.UTF_8);
            // On the first call, msg is not written; the file gets a start line with the current
            // time and the column header instead.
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
                if (addCallbackMessage)
                    pl.setMessage(s);
            } else {
                // Later calls append the right-trimmed message, and forward it to the callback
                // object only when asked to and pl is not null.
                String s = ABSUtil.rightTrim(msg) + "\r\n";
                log.write(s);
                log.flush();
                if (addCallbackMessage && pl != null)
                    pl.setMessage(s);
            }
        } catch (Exception ex) {
            // Any failure is handled and the name is still returned, so the caller keeps using the
            // same log.
            ExceptionHandlerServer.handle(ex, " ");
            return logName;
        } finally {
            try {
                // Both streams are closed on every path, and close errors are only handled; the
                // lines were already flushed after each write.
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
        // Writes the plain row to the log when one is given, then builds the listener message from
        // the invoice number, mode, recipient and each file path. The message is right-trimmed,
        // sent to the listener if present and returned; on failure an empty string is returned.
        String msg = "";
        try {
            String s = EmailInvoicesProcess.getMsgEmailSent(customerNumber, customerName, sendTo, fileVector);
            if (log != null) {
                log.write(s + "\r\n");
                log.flush();
            }
            s = res.getString("Invoice") + " " + invoiceNumber + " " + res.getString("sent_successfully_to") + " " + ((sendEmail) ? res.getString("email") : res.getString("fax")) + " " + sendTo + "." + res.getString("Files_sent") + " ";
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < fileVector.size(); i++) {
                ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{
                        fill(fileVector.get(i), colSizes[3], RIGHT, false).trim() + " "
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

	/**
	 * Sends one invoice or statement by e-mail or fax, writing progress to the
	 * given log file.
	 * 
	 * @param pl
	 *            CallbackObject
	 * @param logName
	 *            String
	 * @param invoiceHeaderID
	 *            long
	 * @param documentType
	 *            int
	 * @param sendEmail
	 *            boolean
	 * @throws ServerArchipelException
	 */
	public void sendInvoice(CallbackObject pl, String logName,
			long invoiceHeaderID, int documentType, boolean sendEmail)
			throws ServerArchipelException
	{
		// Passed as the first argument of faxSender.initialize, matching the "0" used by the batch
		// fax branches.
		final String faxServer = "0";
		String toEmail = null;
		String toFax = null;
		String subject = null;
		String msg = null;
		InvoiceHeader ih = null;
		OutputStreamWriter log = null;
		ProxyCallbackProgressListener proxyPL = null;
		ABSResourceBundle res = null;
		// The angle brackets are not pattern letters, so SimpleDateFormat copies them literally
		// into the renamed PayByList file name around the date and time parts.
		SimpleDateFormat sdf = new SimpleDateFormat("<yyyyMMdd>_<HHmm>");
		try
		{
			res = ABSResourceBundle.getBundle("SendInvoice_Res", session.getLocale());
			ih = new InvoiceHeader(invoiceHeaderID);
			// The invoice is reloaded with its export data, so the contact person, debtor and
			// billing info used below are present.
			ih = (InvoiceHeader) pdInvoiceHeader.getInvoiceInfoForExport(ih);
			try
			{
				final String docType = (documentType == 1) ? res.getString("Invoice") : res.getString("Statement");
				Plant plant = session.getCurrentBusinessUnit().getPlant();
				boolean debug = (AppServer.getInstance().getIntSettingValue(plant, "DEBUG_LEVEL") != 0);
				// The field is overwritten with the call's mode before setMailFaxDebugLevel reads
				// it to create the matching sender.
				this.sendEmail = sendEmail;
				setMailFaxDebugLevel(debug);
				// The log file named by the caller is opened in append mode, so this send's lines
				// follow those already written to the same log.
				log = new OutputStreamWriter(new FileOutputStream(logName,true), StandardCharsets.UTF_8); 
				proxyPL = new ProxyCallbackProgressListener(pl);
				proxyPL.startProcess();
				proxyPL.setProcessAlreadyStarted();
				boolean faxSended = false;
				boolean faxLocked = false;
				// Unlike the batch, this path does not wait: if another fax holds the lock it
				// reports msgFaxLocked and returns, otherwise it takes the lock at once.
				if (!sendEmail)
				{
					synchronized (faxLock)
					{
						if (faxLock.isLocked())
						{
							faxLocked = true;
							faxLock.notifyAll();
						}
						else
						{
							faxLock.setLocked(true);
							faxLock.notifyAll();
						}
					}
					// The return comes before the inner try, so the finally that clears the flag
					// does not run, and the other sender's lock stays in place.
					if (faxLocked)
					{
						msg = res.getString("msgFaxLocked");
						writeMsg(log, proxyPL, msg, false);
						return;
					}
				}
				try
				{
					if (sendEmail)
					{
						try
						{
							// In mail mode, a failed mail API version check reports the
							// invalid-module message and ends the send before any setting is read.
							AppServer.getInstance().checkMailApiVersion(ServerMgr.isNoRevision());
						}
						catch (Exception ex)
						{
							msg = res.getString("Invalid_module") + " " + "ABSMailAPI.jar" + " "
									+ res.getString("have_been_found") + " " + AppServer.getInstance().getServerVersion() + ".";
							writeMsg(log, proxyPL, msg, true);
							return;
						}
					}
					else
					{
						try
						{
							// A missing fax module jar is only logged and sending continues; any
							// other version failure reports the invalid-module message and
							// returns.
							AppServer.getInstance().checkFaxApiVersion(ServerMgr.isNoRevision());
						}
						catch (JarNotFoundException ex)
						{
							ExceptionHandlerServer.handleWithLogOnly(ex, "Cannot read fax module version !");
						}
						catch (Exception ex)
						{
							msg = res.getString("Invalid_module") + " " + "ABSFaxAPI.jar" + " "
									+ res.getString("have_been_found") + " " + AppServer.getInstance().getServerVersion() + ".";
							writeMsg(log, proxyPL, msg, true);
							return;
						}
					}
					msg = res.getString("System_Setting") + " " + "PDFEXPORTPATH" + " " + res.getString("for_plant") + " " + plant.getCode() + " "
							+ res.getString("not_defined_process");
					String pdfExportPath = null;
					try
					{
						// A null path throws at endsWith, and the PDFEXPORTPATH message is
						// reported before the exception is rethrown to the catch below.
						pdfExportPath = AppServer.getInstance().getStringSettingValue(plant, "PDFEXPORTPATH");
						if (!pdfExportPath.endsWith("\\") && !pdfExportPath.endsWith("/"))
							pdfExportPath += File.separator;
					}
					catch (Exception e)
					{
						writeMsg(log, proxyPL, msg, true);
						throw e;
					}
					EmailSetting emailSetting = null;
					boolean hasBillToTemplate = false;
					boolean hasDelToTemplate = false;
					boolean hasInvoiceNumberTemplate = false;
					int comportNumber = COMPORT_DEFAULT;
					int flowcontrol = FLOWCONTROL_DEFAULT;
					String modemInitString = null;
					if (!sendEmail)
					{
						comportNumber = EmailInvoicesProcess.getComport();
						flowcontrol = EmailInvoicesProcess.getFlowControl();
						modemInitString = EmailInvoicesProcess.getModemInitString();
					}
					if (sendEmail)
					{
						// Mail settings come from the session's current business unit, and exactly
						// one email setting must match its plant and the document type.
						setMailSettingsPerBU(plant, res, null, session.getCurrentBusinessUnit(), proxyPL, log);
						SelectionCriteria sc = getSelectionCriteriaForEmailSettings(documentType, session.getCurrentBusinessUnit());
						ArrayList<EmailSetting> alEmailSettings = pdEmailSetting.getCollection(sc);
						if (alEmailSettings == null || alEmailSettings.size() != 1)
						{
							msg = res.getString("Email_Settings_for") + " " + session.getCurrentBusinessUnit().getPlant().getCode() + " "
									+ res.getString("for_document_type") + " " + docType + " " + res.getString("not_defined_process");
							writeMsg(log, proxyPL, msg, true);
							throw new Exception(msg);
						}
						emailSetting = alEmailSettings.get(0);
						// The placeholders are detected on the stored subject; the substitution
						// itself happens after the files are collected.
						if (emailSetting.getSubject().contains("#B"))
							hasBillToTemplate = true;
						if (emailSetting.getSubject().contains("#D"))
							hasDelToTemplate = true;
						if (emailSetting.getSubject().contains("#N"))
							hasInvoiceNumberTemplate = true;
					}
					if (sendEmail)
					{
						// The recipient comes from the invoice's contact person; a missing address
						// or fax number ends the send with an error message.
						toEmail = ih.getContactPerson().getEMail();
						if (toEmail == null)
						{
							msg = res.getString("Error_while_sending") + " " + docType + " " + ih.getInvoiceNumber() + "." + " "
									+ res.getString("To_Email_not_found_");
							writeMsg(log, proxyPL, msg, true);
							return;
						}
					}
					else
					{
						toFax = ih.getContactPerson().getFax();
						if (toFax == null)
						{
							msg = res.getString("Error_while_sending1") + " " + docType + " " + ih.getInvoiceNumber() + "." + " "
									+ res.getString("Fax_number_not_found_");
							writeMsg(log, proxyPL, msg, true);
							return;
						}
					}
					// Files are searched in the debtor's folder, the same layout the batch path
					// uses.
					String folderExport = pdfExportPath + ih.getDebtor().getNumber() + File.separator;
					try
					{
						ABSUtil.checkFolderExists(folderExport);
					}
					catch (FileNotFoundException fnfe)
					{
						msg = res.getString("Error_while_sending2") + " " + (sendEmail ? res.getString("email") : res.getString("fax")) + " " + docType
								+ " " + ih.getInvoiceNumber() + "." + " " + res.getString("Folder") + " " + folderExport + " "
								+ res.getString("not_found_");
						writeMsg(log, proxyPL, msg, true);
						return;
					}
					File folderWithExports = new File(folderExport);
					ArrayList<String> listFilesToSend = new ArrayList<String>();
					ArrayList<InvoiceHeader> listInvoicesToSend = new ArrayList<InvoiceHeader>();
					// The statement or invoice itself comes first, so when copies are merged it
					// stays at index 0 for orderInvoicesForMerge.
					listInvoicesToSend.add(ih);
					ArrayList<Long> listDelToCustomers = null;
					ArrayList<Long> listBillToCustomers = null;
					ArrayList<Long> listInvoiceNumbers = null;
					boolean isConsolidated = false;
					// Invoice copies are added only for e-mailed statements whose debtor wants
					// them; their numbers come from the statement lines.
					if (sendEmail && documentType == 2 && ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies())
					{
						ArrayList<Long> statementNumber = new ArrayList<Long>(1);
						statementNumber.add(Long.valueOf(ih.getInvoiceNumber()));
						ArrayList<Long> alInvoiceNumbers = pdStatementLine.getInvoicesToPrintForStatement(statementNumber);
						for (int k = 0; k < alInvoiceNumbers.size(); k++)
						{
							listInvoicesToSend.add(pdInvoiceHeader.getDocumentHeaderByNumber(alInvoiceNumbers.get(k).longValue(), 1));
						}
					}
					for (int invoiceIndex = 0; invoiceIndex < listInvoicesToSend.size(); invoiceIndex++)
					{
						final InvoiceHeader ihToSend = listInvoicesToSend.get(invoiceIndex);
						final long invoiceNo = ihToSend.getInvoiceNumber();
						// exported PDFs of this invoice, plus the pay-by list
						File[] files = folderWithExports.listFiles((pathname) -> {
							String pathName = pathname.getAbsolutePath().toLowerCase();
							if (pathName.indexOf("_" + invoiceNo) > 0 && pathName.endsWith(".pdf"))
							{
								return true;
							}
							else if (pathName.endsWith("paybylist.pdf"))
							{
								return true;
							}
							return false;
						});
						String file;
						for (int fileIndex = 0; files != null && fileIndex < files.length; fileIndex++)
						{
							file = files[fileIndex].getAbsolutePath();
							// Files containing InvoiceCopies are skipped, so a merged file from an
							// earlier send is not merged into the new one or sent twice.
							if (!file.contains("InvoiceCopies"))
							{
								File f = new File(file);
								if (!f.exists() || !f.canRead())
								{
									msg = res.getString("Error_while_sending3") + (sendEmail ? res.getString("email") : res.getString("fax")) + " "
											+ docType + " " + ih.getInvoiceNumber() + "." + " " + res.getString("File_s_") + " " + file + " "
											+ res.getString("not_found_");
									writeMsg(log, proxyPL, msg, true);
									// One unreadable file aborts the whole send; the catch below
									// logs the invoice as not sent.
									throw new Exception(msg);
								}
								listFilesToSend.add(file);
							}
						}
						// The lists are rebuilt from ih, the main document, on every pass, so each
						// holds at most one number when the subject is calculated.
						if (hasDelToTemplate)
						{
							listDelToCustomers = new ArrayList<Long>();
							if (!listDelToCustomers.contains(ih.getCustomer().getNumber()))
								listDelToCustomers.add(ih.getCustomer().getNumber());
						}
						if (hasBillToTemplate || (hasDelToTemplate && ih.getParentInvoiceHeaderID() != -999L))
						{
							listBillToCustomers = new ArrayList<Long>();
							if (!listBillToCustomers.contains(ih.getDebtor().getNumber()))
								listBillToCustomers.add(ih.getDebtor().getNumber());
						}
						if (hasDelToTemplate || hasBillToTemplate)
						{
							if (ih.getParentInvoiceHeaderID() != -999L)
								isConsolidated = true;
						}
						if (hasInvoiceNumberTemplate)
						{
							listInvoiceNumbers = new ArrayList<Long>();
							if (ih.getParentInvoiceHeaderID() == -999L || ih.getParentInvoiceHeaderID() == ih.getID())
								listInvoiceNumbers.add(ih.getInvoiceNumber());
						}
					}
					String[] to;
					String[] cc;
					String[] bcc;
					String[] fileVector;
					int i;
					if (sendEmail)
					{
						// With invoice copies and merging both enabled for the debtor, all files
						// are merged into Statement_<number>_InvoiceCopies.PDF and that file
						// becomes the only attachment.
						if (documentType == 2 && ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies()
								&& ih.getDebtor().getCustomerBillingInfo().isMergePDF())
						{
							orderInvoicesForMerge(listFilesToSend);
							final ArrayList<String> alFiles = new ArrayList<String>();
							PdfUtils.mergePdfFiles(folderExport + "Statement_" + ih.getInvoiceNumber() + "_InvoiceCopies.PDF", listFilesToSend);
							alFiles.add(folderExport + "Statement_" + ih.getInvoiceNumber() + "_InvoiceCopies.PDF");
							listFilesToSend = alFiles;
						}
						// The contact address and the setting's CC and BCC lists are split on
						// commas and semicolons; a null CC or BCC stays null.
						to = getEmailAddresses(toEmail);
						cc = getEmailAddresses(emailSetting.getToCC());
						bcc = getEmailAddresses(emailSetting.getToBCC());
						fileVector = null;
						if (listFilesToSend.size() > 0)
						{
							fileVector = new String[listFilesToSend.size()];
							for (i = 0; i < listFilesToSend.size(); i++)
							{
								fileVector[i] = listFilesToSend.get(i);
							}
						}
						else
						{
							// No attachment means no mail; the missing-document message is
							// reported and the method returns.
							msg = res.getString("Invoice") + " " + ih.getInvoiceNumber() + " " + res.getString("cannot_be_sent_No");
							writeMsg(log, proxyPL, msg, true);
							return;
						}
						subject = emailSetting.getSubject();
						// replace calculated parameters
						subject = calculateEmailSubject(hasBillToTemplate, hasDelToTemplate, hasInvoiceNumberTemplate, listDelToCustomers,
								listBillToCustomers, listInvoiceNumbers, isConsolidated, subject);
						if (emailSetting.getDelay() > 0)
							Thread.sleep(emailSetting.getDelay());
						// Sends directly with the computed subject, so the stored email setting is
						// not modified.
						mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), subject, emailSetting.getBody(), fileVector);
						writeMsgSent(log, proxyPL, ih.getInvoiceNumber(), ih.getDebtor().getNumber(), ih.getDebtor().getName(), toEmail, listFilesToSend,
								true, res);
						// set E-mail status to sent
						pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILSTATUS", ih.getID(), Integer.valueOf(2), 4);
						// Renames the sent pay-by list with a timestamp so later filters looking
						// for paybylist.pdf skip it; a failed rename is only logged.
						File payByListFile = new File(folderExport, "PayByList.pdf");
						File newName = new File(folderExport, "PayByList_" + sdf.format(Calendar.getInstance().getTime()) + ".pdf");
						final boolean renamePayByList = payByListFile.renameTo(newName);
						if (!renamePayByList)
							ExceptionHandlerServer.addToLogOnly(res.getString("Cannot_send_invoices"));
					}
					else
					{
						// Fax mode sends every collected file in one transmission and marks the
						// fax status on success; a false result or an exception is reported
						// without being rethrown.
						if (listFilesToSend != null && listFilesToSend.size() > 0)
						{
							faxSender.initialize(faxServer, toFax, comportNumber, modemInitString, flowcontrol, plant.getName());
							msg = res.getString("Calling") + " " + toFax + "...";
							writeMsg(log, proxyPL, msg, false);
							try
							{
								faxSended = faxSender.sendFax(listFilesToSend);
								if (faxSended)
								{
									writeMsgSent(log, proxyPL, ih.getInvoiceNumber(), ih.getDebtor().getNumber(), ih.getDebtor().getName(), toFax,
											listFilesToSend, false, res);
									// set Fax status to sent
									pdInvoiceHeader.updateColumn("INVOICEHEADER", "FAXSTATUS", ih.getID(), Integer.valueOf(2), 4);
								}
								else
								{
									msg = res.getString("Error_while_sending4") + " " + ih.getInvoiceNumber() + " " + res.getString("to_fax_number") + " "
											+ toFax + " " + res.getString("_Check_fax_number_and");
									writeMsg(log, proxyPL, msg, true);
								}
							}
							catch (Exception ex)
							{
								msg = res.getString("Error_while_sending4") + " " + ih.getInvoiceNumber() + " " + res.getString("to_fax_number") + " "
										+ toFax + " " + ex.getMessage();
								writeMsg(log, proxyPL, msg, true);
							}
						}
						else
						{
							msg = res.getString("Invoice") + " " + ih.getInvoiceNumber() + " " + res.getString("cannot_be_sent_No");
							writeMsg(log, proxyPL, msg, true);
						}
					}
				}
				finally
				{
					// Only a sender that took the lock reaches this finally, so clearing the flag
					// here never releases another sender's lock.
					if (!sendEmail)
					{
						synchronized (faxLock)
						{
							faxLock.setLocked(false);
							faxLock.notifyAll();
						}
					}
				}
			}
			catch (Exception ex)
			{
				// Failures inside the send are logged with the invoice number rather than
				// rethrown, so the caller only sees them in the log.
				msg = res.getString("Invoice") + " " + ih.getInvoiceNumber() + " " + res.getString("cannot_be_sent_") + " " + ex.getMessage();
				ExceptionHandlerServer.handleWithLogOnly(ex, msg);
			}
		}
		catch (Exception e)
		{
			// Reached when the resource bundle or the invoice cannot be loaded; ih may still be
			// null here, so only the exception's own message is logged.
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		finally
		{
			// The log writer is closed on every path; a close error is only logged.
			if (log != null)
				try
				{
					log.close();
				}
				catch (IOException ioe)
				{
					ExceptionHandlerServer.handleWithLogOnly(ioe, ioe.getMessage());
				}
		}
	}

	/**
	 * Sends the given documents, delegating to the full overload without a
	 * progress listener.
	 * 
	 * @param raLogFile
	 *            RALogFile
	 * @param invoices
	 *            ArrayList
	 * @param documentType
	 *            int
	 * @param sendEmail
	 *            boolean
	 * @param session
	 *            Session
	 * @throws ServerArchipelException
	 */
	public static ArrayList<MailMessage> sendAllInvoices(RALogFile raLogFile, ArrayList<InvoiceHeader> invoices,
			int documentType, boolean sendEmail, Session session, IPDInvoiceHeader pdInvoiceHeader,
			IPDEmailSetting pdEmailSetting, IPDBusinessUnit pdBusinessUnit, IPDRouteTransaction pdRouteTransaction,
			IPDStatementLine pdStatementLine, IPDCustomer pdCustomer) throws ServerArchipelException 
	{
		// Batch variant writing to the given RALogFile, with no callback object, log file name or
		// dialog name.
		return sendAllInvoices(null, null, invoices, documentType, sendEmail,
				session, pdInvoiceHeader, pdEmailSetting, pdBusinessUnit, null, raLogFile, pdRouteTransaction,
				pdStatementLine, pdCustomer);
	}

	/**
	 * Sends a chosen list of invoices, using the first one for messages, the fax number and the
	 * pay-by list folder. In mail mode, files are grouped per recipient address and one mail goes
	 * to each address. Every outcome is also appended to the returned MailMessage list; the mail
	 * and fax API checks return null instead.
	 */
	public static ArrayList<MailMessage> sendAllInvoices(CallbackObject pl, String logName,
			ArrayList<InvoiceHeader> invoices, int documentType,
			boolean sendEmail, Session ownerSession,
			IPDInvoiceHeader pdInvoiceHeader, IPDEmailSetting pdEmailSetting,
			IPDBusinessUnit pdBusinessUnit, String dlgName,
			RALogFile raLogFile, IPDRouteTransaction pdRouteTransaction,
			IPDStatementLine pdStatementLine, IPDCustomer pdCustomer) throws ServerArchipelException {
		String toEmail = null;
		String toFax = null;
		InvoiceHeader ih = null;
		ArrayList<String> listFilesToSend = null;
		String msg = null;
		InvoiceHeader firstInvoiceHeader = null;
		OutputStreamWriter log = null;
		ProxyCallbackProgressListener proxyPL = null;
		ABSResourceBundle res = null;

		ArrayList<MailMessage> messages = new ArrayList<MailMessage>();
		boolean debug = false;
		boolean error = false;

		try {
			res = ABSResourceBundle
					.getBundle("SendInvoice_Res",
							ownerSession.getLocale());

			// An empty or null list returns a single error message without touching the fax lock
			// or any setting.
			if (invoices == null || invoices.isEmpty()) {
				String message = res.getString("Cannot_send_invoices");
				messages.add(new MailMessage(message, true));
				writeInLogFileAsError(raLogFile,message,log,proxyPL);
				return messages;
			}
			
			// Both flags compare the company short name with the codes, ignoring case; either one
			// set changes how the first invoice's export data is loaded.
			boolean isSMG = CustomerCode.SMG.getCode().equalsIgnoreCase(AppServer.getInstance().
					getCompanyShortName());
			boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(AppServer.getInstance().
					getCompanyShortName());
			 
			 // Client invoices load their export data through their own query; the first header
			 // then supplies the fax number and the texts of the summary messages.
			 if (documentType == 3) {
				 firstInvoiceHeader = (InvoiceHeader) pdInvoiceHeader.getClientInvoiceInfoForExport(invoices.get(0));
			 } else {
				firstInvoiceHeader = (InvoiceHeader) pdInvoiceHeader.getInvoiceInfoForExport(
						invoices.get(0),
						isSMG || isAMM);
			 }
			
			try {
				String docType = null;
				if (documentType == 1) {
					docType = res.getString("Invoice");
				} else if (documentType == 3) {
					docType = res.getString("clientInvoices");
				} else {
					docType = res.getString("Statement");
				}

				Plant plant = ownerSession.getCurrentBusinessUnit().getPlant();

				debug = AppServer.getInstance().getIntSettingValue(plant, "DEBUG_LEVEL") != 0;

				try {
					// Set on the static field, so the file filters in searchForFilesToSend, which
					// run later in this call, see it.
					hasInvoiceScript = AppServer.getInstance().hasModule(ownerSession.getCurrentBusinessUnit().getPlant().getCode(), "INVOICESCRIPT");
				} catch (Exception ex) {
					hasInvoiceScript = false;
				}
				// Without an RALogFile, messages go to the named log file and the callback
				// listener; with one, they go to the RALogFile and log and proxyPL stay null.
				if (raLogFile == null) {
					log = new OutputStreamWriter(new FileOutputStream(logName, true), StandardCharsets.UTF_8);
					proxyPL = new ProxyCallbackProgressListener(pl);
					proxyPL.setProcessAlreadyStarted();
				}
				boolean faxSended = false; 
				boolean faxLocked = false; 
				// The same non-waiting lock check as sendInvoice: a busy fax line returns a
				// non-error message at once.
				if (!sendEmail){
					synchronized (faxLock) {
						if (faxLock.isLocked()) {
							faxLocked = true;
							faxLock.notifyAll();
						} else {
							faxLock.setLocked(true);
							faxLock.notifyAll();
						}
					}
					if (faxLocked) {
						String message = res.getString("msgFaxLocked");
						messages.add(new MailMessage(message, false));
						if (raLogFile != null){
							raLogFile.write(message, 1);
						}else{
							writeMsg(log,proxyPL,message,false);
						}
						// This return comes before the try whose finally clears the flag, so
						// another sender's lock is not released.
						return messages;
					}
					
				}
						try {

							if (sendEmail) {
								try {
									AppServer.getInstance().checkMailApiVersion(ServerMgr.isNoRevision());
								}
								catch (Exception ex) {
									String message = res.getString("Invalid_module")
											+ " " + "ABSMailAPI.jar" + " "
											+ res.getString("have_been_found") + " "
											+ AppServer.getInstance().getServerVersion() + ".";
									messages.add(new MailMessage(message, true));
									writeInLogFileAsError(raLogFile,message,log,proxyPL);
									// The version check failures return null, so the message added
									// just before is not returned to the caller.
									return null;
								}
							} else {
								try {
									AppServer.getInstance().checkFaxApiVersion(ServerMgr.isNoRevision());
								}
								catch (JarNotFoundException ex){
									ExceptionHandlerServer.handleWithLogOnly(ex,"Cannot read fax module version !");
								}
								catch (Exception ex) {
									String message = res.getString("Invalid_module")
											+ " " + "ABSFaxAPI.jar" + " "
											+ res.getString("have_been_found") + " "
											+ AppServer.getInstance().getServerVersion() + ".";
									messages.add(new MailMessage(message, true));
									writeInLogFileAsError(raLogFile,message,log,proxyPL);
									return null;
								}
							}

							msg = res.getString("System_Setting") + " "
									+ "PDFEXPORTPATH" + " "
									+ res.getString("for_plant") + " "
									+ plant.getCode() + " "
									+ res.getString("not_defined_process");
							
							// Here a failure, including a null path, is fatal: it adds a message,
							// writes it to the log and rethrows.
							String pdfExportPath = null;
							try {
								pdfExportPath = AppServer.getInstance().getStringSettingValue(
										plant,
										"PDFEXPORTPATH");
								if (!pdfExportPath.endsWith("\\")
										&& !pdfExportPath.endsWith("/")) {
									pdfExportPath += File.separator;
								}
							} catch (Exception e) {
								messages.add(new MailMessage(msg,true));
								writeInLogFileAsError(raLogFile,msg,log,proxyPL);
								throw e;
							}
							
							boolean isPDFMerge = false;
							msg = res.getString("System_Setting") + " "
									+ "EMAILMERGEPDF" + " "
									+ res.getString("for_plant") + " "
									+ plant.getCode() + " "
									+ res.getString("not_defined_process");
							try {
								// Unlike the batch path, a missing EMAILMERGEPDF setting aborts
								// this send.
								isPDFMerge = AppServer.getInstance().getIntSettingValue(plant, "EMAILMERGEPDF") == 1;
							} catch (Exception e) {
								messages.add(new MailMessage(msg,true));
								writeInLogFileAsError(raLogFile,msg,log,proxyPL);
								throw e;
							}
							
							String smtpServerName = null;
							int mailPort = 0;
							String mailUserName = null;
							String mailUserPass = null;
							boolean emailViaSecureSMTPs = false;
							EmailSetting es = null;
							boolean hasBillToTemplate = false;
							boolean hasDelToTemplate = false;
							boolean hasInvoiceNumberTemplate = false;
							int comportNumber = 1;
							int flowcontrol = 1;
							String modemInitString = null;
							if (!sendEmail) {
								comportNumber = getComport();
								flowcontrol = getFlowControl();
								modemInitString = getModemInitString();
							}
							
							// Each mail setting is read from the session's plant, and a read
							// failure or a null or zero value aborts with a message naming that
							// setting. The values are applied to the sender only after the files
							// have been grouped.
							if (sendEmail) {
								msg = res.getString("System_Setting")
										+ " "
										+ "SMTPSERVERNAME"
										+ " "
										+ res.getString("for_plant")
										+ " "
										+ plant.getCode()
										+ " "
										+ res.getString("not_defined_process");
								
								try {
									smtpServerName = AppServer.getInstance().getStringSettingValue(
											plant,
											"SMTPSERVERNAME");
								} catch (Exception e) {
									messages.add(new MailMessage(msg,true));
									writeInLogFileAsError(raLogFile,msg,log,proxyPL);
									throw e;
								}
								if (smtpServerName == null) {
									messages.add(new MailMessage(msg,true));
									writeInLogFileAsError(raLogFile,msg,log,proxyPL);
									throw new Exception(msg);
								}
								
								msg = res.getString("System_Setting") + " "
										+ "MAILUSERNAME" + " "
										+ res.getString("for_plant") + " "
										+ plant.getCode() + " "
										+ res.getString("not_defined_process");
								
								try {
									mailUserName = AppServer.getInstance().getStringSettingValue(
											plant,
											"MAILUSERNAME");
								} catch (Exception e) {
									messages.add(new MailMessage(msg,true));
									writeInLogFileAsError(raLogFile,msg,log,proxyPL);
									throw e;
								}
								if (mailUserName == null) {
									messages.add(new MailMessage(msg,true));
									writeInLogFileAsError(raLogFile,msg,log,proxyPL);
									throw new Exception(msg);
								}
								
								msg = res.getString("System_Setting") + " "
										+ "MAILUSERPASSWORD" + " "
										+ res.getString("for_plant") + " "
										+ plant.getCode() + " "
										+ res.getString("not_defined_process");
								
								try {
									mailUserPass = AppServer.getInstance().getStringSettingValue(
											plant,
											"MAILUSERPASSWORD");
								} catch (Exception e) {
									messages.add(new MailMessage(msg,true));
									writeInLogFileAsError(raLogFile,msg,log,proxyPL);
									throw e;
								}
								if (mailUserPass == null) {
									messages.add(new MailMessage(msg,true));
									writeInLogFileAsError(raLogFile,msg,log,proxyPL);
									throw new Exception(msg);
								}
								
								msg = res.getString("System_Setting") + " "
										+ "MAILPORT" + " "
										+ res.getString("for_plant") + " "
										+ plant.getCode() + " "
										+ res.getString("not_defined_process");
								
								try {
									mailPort = AppServer.getInstance().getIntSettingValue(
											plant,
											"MAILPORT");
								} catch (Exception e) {
									messages.add(new MailMessage(msg,true));
									writeInLogFileAsError(raLogFile,msg,log,proxyPL);
									throw e;
								}
								if (mailPort == 0) {
									messages.add(new MailMessage(msg,true));
									writeInLogFileAsError(raLogFile,msg,log,proxyPL);
									throw new Exception(msg);
								}

								emailViaSecureSMTPs = AppServer.getInstance().getBooleanSettingValue(
										plant,
										"EMAILVIASECURESMTPS");

								// Same criteria as getSelectionCriteriaForEmailSettings, but built
								// from the session's plant; exactly one email setting must match.
								SelectionCriteria sc = new SelectionCriteria();
								sc.addCondition("PLANT_ID", 1,
										Long.valueOf(plant.getID()),
										9);
								if (documentType == 3) {
									sc.addCondition("documentType", 1,
										Long.valueOf(24L),
										9);
								} else {
									sc.addCondition("documentType", 1,
										Long.valueOf(documentType),
										9);
								}
								
								ArrayList<EmailSetting> alEmailSettings = pdEmailSetting
										.getCollection(sc);
								if (alEmailSettings == null
										|| alEmailSettings.size() != 1) {
									msg = res.getString("Email_Settings_for") + " "
											+ ownerSession
											.getCurrentBusinessUnit().getPlant()
											.getCode() + " "
											+ res.getString("for_document_type") + " "
											+ docType + " "
											+ res.getString("not_defined_process");
									messages.add(new MailMessage(msg,true));
									writeInLogFileAsError(raLogFile,msg,log,proxyPL);
									throw new Exception(msg);
								}
								es = alEmailSettings.get(0);
								
								// Placeholder flags are taken from the stored subject and decide
								// which customer lists each EmailInvoiceInfo collects.
								if (es.getSubject().contains("#B"))
									hasBillToTemplate = true;
								if (es.getSubject().contains("#D"))
									hasDelToTemplate = true;
								if (es.getSubject().contains("#N"))
									hasInvoiceNumberTemplate = true;
							}

							// Local senders shadow the instance fields because this method is
							// static; only the one for the chosen mode is created.
							MailSender mailSender = null;
							ABSFaxSender faxSender = null;
							if (sendEmail) {
								mailSender = new MailSender();
								mailSender.setDebug(debug);
							} else {
								faxSender = new ABSFaxSender();
								faxSender.setDebug(debug);
							}
							
							if (sendEmail) {
								// The first invoice's contact must have an address, or a fax
								// number in fax mode, before any file is searched.
								toEmail = firstInvoiceHeader.getContactPerson()
										.getEMail();
								if (toEmail == null) {
									msg = res.getString("Error_while_sending") + " "
											+ docType + " "
											+ firstInvoiceHeader.getInvoiceNumber()
											+ "." + " "
											+ res.getString("To_Email_not_found_");
									messages.add(new MailMessage(msg,true));
									writeInLogFileAsError(raLogFile,msg,log,proxyPL);
									return messages;
								}
							} else {
								toFax = firstInvoiceHeader.getContactPerson().getFax();
								if (toFax == null) {
									msg = res.getString("Error_while_sending1") + " "
											+ docType + " "
											+ firstInvoiceHeader.getInvoiceNumber()
											+ "." + " "
											+ res.getString("Fax_number_not_found_");
									messages.add(new MailMessage(msg,true));
									writeInLogFileAsError(raLogFile,msg,log,proxyPL);
									return messages;
								}
							}

							// Per-address grouping: each address maps to its EmailInvoiceInfo
							// entries and to the invoice numbers used for its #N substitution, so
							// recipients get only their own documents and numbers.
							listFilesToSend = new ArrayList<String>();
							HashMap<String, List<EmailInvoiceInfo>> listFilesToSendPerEmail = new HashMap<>();
							ArrayList<Long> listCustomers = new ArrayList<>();
							ArrayList<Long> listInvoiceNumbers = new ArrayList<>();
							HashMap<String, ArrayList<Long>> invoiceNumbersPerEmail = new HashMap<>();
							Iterator<InvoiceHeader> iterInvoiceHdrs = invoices
									.iterator();
							String fileNameToSend = "";
							EmailInvoiceInfo ii = null;
							while (iterInvoiceHdrs.hasNext()) {
								ih = iterInvoiceHdrs.next();
								// Each invoice is reloaded before use. For other invoices, the
								// customer's send-invoice-to value is stored first, and whether it
								// is 0 decides the flag passed to the export query; with no
								// customer, the isSMG flag is passed.
								if (documentType == 3) {
									ih = (InvoiceHeader) pdInvoiceHeader
											.getClientInvoiceInfoForExport(ih);
								} else {
									if (ih.getCustomer() != null) {
										ih.getCustomer().setSendInvoiceTo(pdCustomer.getSendInvoiceTo(ih.getCustomer()));
									}
									ih = (InvoiceHeader) pdInvoiceHeader.getInvoiceInfoForExport(
											ih, 
											ih.getCustomer() != null ? ih.getCustomer().getSendInvoiceTo() == 0 : isSMG);
								}
								
								// Every invoice in the list must have an e-mail address, even in
								// fax mode; the first one without it ends the whole call.
								toEmail = ih.getContactPerson().getEMail();
								if (toEmail == null) {
									msg = res.getString("Error_while_sending") + " "
											+ docType + " "
											+ ih.getInvoiceNumber()
											+ "." + " "
											+ res.getString("To_Email_not_found_");
									messages.add(new MailMessage(msg,true));
									writeInLogFileAsError(raLogFile,msg,log,proxyPL);
									return messages;
								}
								
								// A missing debtor folder ends the whole call, not just this
								// invoice.
								String folderExport = pdfExportPath
										+ ih.getDebtor().getNumber()
										+ File.separator;
								
								try {
									ABSUtil.checkFolderExists(folderExport);
								} catch (FileNotFoundException fnfe) {
									String messagei = res.getString("Error_while_sending2")
											+ " "
											+ (sendEmail ? res
											.getString("email") : res
											.getString("fax"))
											+ " "
											+ docType
											+ " "
											+ ih.getInvoiceNumber()
											+ "."
											+ " "
											+ res.getString("Folder")
											+ " "
											+ folderExport
											+ " "
											+ res.getString("not_found_");
									messages.add(new MailMessage(messagei, true));
									writeInLogFileAsError(raLogFile, messagei, log, proxyPL);
									return messages;
								}
								
								// May poll the folder for up to about 27 seconds, or 29 for
								// MaintainInvoices, while the PDF export finishes.
								File filesToSend[] = searchForFilesToSend(dlgName, raLogFile, log, proxyPL,
										debug, ih.getInvoiceNumber(), folderExport);
								writeDebug(raLogFile, "\t Files found " + (filesToSend == null ? "-none-" : "" + filesToSend.length), log, proxyPL, debug);
								// For a statement with invoice copies, the copies' files are
								// appended; an empty result keeps the files already found.
								if (sendEmail && pdStatementLine != null && ih.getDocumentType() == 2
										&& ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies()) {
									File newFilesToSend[] = attachInvoicesToStatements(pdInvoiceHeader, raLogFile, pdStatementLine, debug,
										ih, folderExport, filesToSend);
								if (newFilesToSend.length > 0)
									filesToSend = newFilesToSend;
								}
								
								error = false;
								fileNameToSend = "";
								// Any unreadable file sets error and throws, which skips every
								// later send in this call and the commit after the try.
								for (int i = 0; filesToSend != null
										&& i < filesToSend.length; i++) {
									fileNameToSend = filesToSend[i]
											.getAbsolutePath();
									File file = new File(fileNameToSend);
									writeDebug(raLogFile, "\t\t checking file " + fileNameToSend, log, proxyPL, debug);
									if (!file.exists() || !file.canRead()) {
										writeDebug(raLogFile, "\t\t checking file " + fileNameToSend
												+ " failed file.exists()="
												+ file.exists() + ", file.canRead()="
												+ file.canRead(), log, proxyPL, debug);
										msg = res.getString("Error_while_sending3")
												+ (sendEmail ? res
														.getString("email") : res
														.getString("fax")) + " "
												+ docType + " "
												+ ih.getInvoiceNumber() + "." + " "
												+ res.getString("File_s_") + " "
												+ fileNameToSend + " "
												+ res.getString("not_found_");
										messages.add(new MailMessage(msg, true));
										writeInLogFileAsError(raLogFile, msg, log, proxyPL);
										error = true;
									}
									if (error) {
										if (debug) {
											msg = ABSUtil
													.getCurrentDateTimeToString()
													+ " "
													+ fileNameToSend
													+ " "
													+ "in "
													+ folderExport
													+ " "
													+ "cannot be read or not exist";
											messages.add(new MailMessage(msg, true));
											writeInLogFileAsError(raLogFile, msg, log, proxyPL);
										}
										throw new Exception();
									}
									if (sendEmail) {
										// The first file for an address opens a group: a new entry
										// with its own file list and the template customer lists,
										// flagged consolidated when the invoice belongs to a
										// consolidated set.
										if (!listFilesToSendPerEmail.containsKey(toEmail)) {
											ii = new EmailInvoiceInfo();
											ii.setInvoiceNumber(ih.getInvoiceNumber());
											ii.setInvoiceHeaderID(ih.getID());
											ii.setEmailAddress(ih.getEmaiAddress());
											listFilesToSend = new ArrayList<>();
											listFilesToSend.add(fileNameToSend);
											ii.setListFilesToSend(listFilesToSend);
											if (hasDelToTemplate) {
												listCustomers = new ArrayList<>();
												listCustomers.add(ih.getCustomer().getNumber());
												ii.setListDelToCustomers(listCustomers);
											}
											if (hasBillToTemplate
													|| (hasDelToTemplate
														&& ih.getParentInvoiceHeaderID() != -999L)) {
												listCustomers = new ArrayList<>();
												listCustomers.add(ih.getDebtor().getNumber());
												ii.setListBillToCustomers(listCustomers);
											}
											if ((hasDelToTemplate || hasBillToTemplate)
													&& ih.getParentInvoiceHeaderID() != -999L) {
												ii.setConsolidated(true);
											}
											List<EmailInvoiceInfo> invoicesPerEmailAddress = new ArrayList<>();
											invoicesPerEmailAddress.add(ii);
											listFilesToSendPerEmail.put(toEmail, invoicesPerEmailAddress);
										} else {
											List<EmailInvoiceInfo> invoicesPerEmailAddress = listFilesToSendPerEmail.get(toEmail);
											// A standalone invoice for an address already seen
											// gets its own entry, but it reuses the list held in
											// listFilesToSend as its file list; duplicate paths
											// are dropped by the distinct step before sending.
											if (ih.getParentInvoiceHeaderID() == -999L) {
												ii = new EmailInvoiceInfo();
												invoicesPerEmailAddress.add(ii);
												if (!listFilesToSend.contains(fileNameToSend)) {
													listFilesToSend.add(fileNameToSend);
												}
												ii.setInvoiceNumber(ih.getInvoiceNumber());
												ii.setInvoiceHeaderID(ih.getID());
												ii.setEmailAddress(ih.getEmaiAddress());
												ii.setListFilesToSend(listFilesToSend);
												if (hasDelToTemplate) {
													listCustomers = new ArrayList<>();
													listCustomers.add(ih.getCustomer().getNumber());
													ii.setListDelToCustomers(listCustomers);
												}
												if (hasBillToTemplate) {
													listCustomers = new ArrayList<>();
													listCustomers.add(ih.getDebtor().getNumber());
													ii.setListBillToCustomers(listCustomers);
												}
											} else {
												// An invoice of a consolidated set is folded into
												// the address's first entry; children record their
												// IDs there so their e-mail status is set together
												// with the parent's.
												ii = invoicesPerEmailAddress.get(0);
												if (ih.getParentInvoiceHeaderID() != ih.getID()) {
													ii.getChildConsolidatedInvoiceIDList().add(ih.getID());
												}
												listFilesToSend = ii.getListFilesToSend();
												if (!listFilesToSend.contains(fileNameToSend)) {
													listFilesToSend.add(fileNameToSend);
												}
												ii.setListFilesToSend(listFilesToSend);
											}
											// Adds the current customer or debtor to the entry's
											// lists when not yet present, and marks the entry
											// consolidated for consolidated invoices.
											if (hasDelToTemplate && !ii.getListDelToCustomers().contains(ih.getCustomer().getNumber())) {
												ii.getListDelToCustomers().add(ih.getCustomer().getNumber());
											}
											if ((hasBillToTemplate || (hasDelToTemplate
													&& ih.getParentInvoiceHeaderID() != -999L))
													&& ii.getListBillToCustomers() != null
													&& !ii.getListBillToCustomers().contains(ih.getDebtor().getNumber())) {
												ii.getListBillToCustomers().add(ih.getDebtor().getNumber());
											}
											if ((hasDelToTemplate || hasBillToTemplate)
													&& ih.getParentInvoiceHeaderID() != -999L) {
												ii.setConsolidated(true);
											}
											listFilesToSendPerEmail.put(toEmail, invoicesPerEmailAddress);
										}
										// Only standalone invoices and consolidated parents
										// contribute numbers, collected both overall and per
										// address.
										if (ih.getParentInvoiceHeaderID() == -999L ||
												ih.getParentInvoiceHeaderID() == ih.getID()) {
											if (!listInvoiceNumbers.contains(ih.getInvoiceNumber())) {
												listInvoiceNumbers.add(ih.getInvoiceNumber());
											}
											ArrayList<Long> numbersForEmail = invoiceNumbersPerEmail.computeIfAbsent(toEmail, k -> new ArrayList<>());
											if (!numbersForEmail.contains(ih.getInvoiceNumber())) {
												numbersForEmail.add(ih.getInvoiceNumber());
											}
										}
									} else {
										// Fax mode collects every file of every invoice in one
										// list for a single transmission to the first invoice's
										// fax number.
										listFilesToSend.add(fileNameToSend);
									}
									if (debug && listFilesToSend.size() == 0) {
										msg = ABSUtil.getCurrentDateTimeToString() + " "
												+ " listFilesToSend.size() == 0 because "
												+ fileNameToSend + " "
												+ res.getString("not_found_") + " in "
												+ folderExport;
										messages.add(new MailMessage(msg, true));
										writeInLogFileAsError(raLogFile, msg, log, proxyPL);
									}
								}
							}

							error = false;
							if (sendEmail) {
								// All recipients share the sender configuration and the setting's
								// CC and BCC lists.
								mailSender.setSmtpServer(smtpServerName);
								mailSender.setMailPort(mailPort);
								mailSender.setUserName(mailUserName);
								mailSender.setPassword(mailUserPass);
								mailSender.setUseSTARTTLS(emailViaSecureSMTPs);
								String[] cc = getEmailAddresses(es
										.getToCC());
								String[] bcc = getEmailAddresses(es
										.getToBCC());
								Set<String> emailKeySet = listFilesToSendPerEmail.keySet();
								for (Iterator<String> emailKeySetIter = emailKeySet.iterator();emailKeySetIter.hasNext();) {
									String emailAddress = emailKeySetIter.next();
									String[] to = getEmailAddresses(emailAddress);
									// With merging on, each entry's files are merged in
									// creation-time order into <invoice
									// number>_invoicedocuments.pdf in that entry's folder; without
									// merging, all entries' files for the address are flattened
									// into one list.
									if (isPDFMerge) {
										listFilesToSend = new ArrayList<>();
										for (EmailInvoiceInfo eii : listFilesToSendPerEmail.get(emailAddress)) {
											if (eii.getListFilesToSend() != null && !eii.getListFilesToSend().isEmpty()) {
												String folderExport = new File(eii.getListFilesToSend().get(0)).getParent();
												List<String> listFilesToMerge = ABSUtil.getFilesInCreationTimestampOrder(
														eii.getListFilesToSend());
												if (hasInvoiceScript) {
													 List<String> listFilesToMergeOnlyPDF = new ArrayList<>();
													 List<String> otherFiles = new ArrayList<>();
													 for (String checkFile : listFilesToMerge){
														 if (checkFile.toUpperCase().contains(".PDF")) {
															 listFilesToMergeOnlyPDF.add(checkFile);
														 }else {
															 otherFiles.add(checkFile);
														 }
													 }
													 listFilesToMerge = listFilesToMergeOnlyPDF;
													 listFilesToSend.addAll(otherFiles);
												}
												PdfUtils.mergePdfFiles(folderExport + File.separator + eii.getInvoiceNumber() + "_invoicedocuments.pdf",
														listFilesToMerge);
												listFilesToSend.add(folderExport + File.separator
														+ eii.getInvoiceNumber() + "_invoicedocuments.pdf");
											}
										}
									} else {
										listFilesToSend = listFilesToSendPerEmail.get(emailAddress).stream().flatMap(x -> x.getListFilesToSend().stream()).
														collect(Collectors.toCollection(ArrayList::new));
									}
									String fileVector[] = null;
									if (!listFilesToSend.isEmpty()) {
										// The PDF template is taken from the first invoice's
										// business unit and applied to every file of every
										// address.
										pdBusinessUnit.loadInfo(invoices.get(0).getInvoiceBusinessUnit());
										String pdfTemplatePath = invoices.get(0).getInvoiceBusinessUnit().getInvoicePdfTemplate();
										// Removes duplicate paths before overlaying, so a shared
										// file, such as a pay-by list, gets the template only once
										// and is attached once.
										listFilesToSend = listFilesToSend.stream().
												distinct().
												collect(Collectors.toCollection(ArrayList::new));
										if (pdfTemplatePath != null && !pdfTemplatePath.isEmpty()) {
											if (!listFilesToSend.isEmpty()) {
												for (String fileToSend : listFilesToSend) {
													if (!fileToSend.toLowerCase().contains("acceptgiro")){
														try {
															PdfUtils.overlayPdfWholeDocument(fileToSend, pdfTemplatePath, fileToSend);
														} catch (IOException e) {
															msg = "Problem with adding the overlay to the document. Continue without templating the document. Message: " + e.getMessage();
															writeInLogFileAsError(raLogFile, msg, log, proxyPL);
														}
													}
												}
												
											}
										}
										fileVector = new String[listFilesToSend.size()];
										for (int i = 0; i < listFilesToSend.size(); i++) {
											fileVector[i] = listFilesToSend.get(i);
										}

										try {
											String subject = es.getSubject();
											List<EmailInvoiceInfo> invoicesOfAddress = listFilesToSendPerEmail.get(emailAddress);
											// The subject uses the address's last entry, as
											// explained below, and only that address's invoice
											// numbers replace #N.
											ii = invoicesOfAddress.get(invoicesOfAddress.size() - 1);
											// The subject uses the last grouped entry of the
											// current address. A
											// consolidated entry with several bill-to customers,
											// or any entry with several customers, takes the
											// multi-customer form of the placeholder.
											if (hasDelToTemplate && ii.getListBillToCustomers() != null || hasBillToTemplate) { 
												if (ii.isConsolidated()) {
													if (ii.getListBillToCustomers().size() > 1) {
														subject = replaceCustomerInEmailSubjectTemplate(subject, null, true, true, true);
													} else if (ii.getListBillToCustomers().size() == 1) {
														subject = replaceCustomerInEmailSubjectTemplate(subject, ii.getListBillToCustomers().get(0), false, true, true);
													}
												} else if (hasDelToTemplate && ii.getListDelToCustomers().size() > 1
														|| hasBillToTemplate && ii.getListBillToCustomers().size() > 1) {
													subject = replaceCustomerInEmailSubjectTemplate(subject, null, true, true, true);
												} else {
													if (hasDelToTemplate && ii.getListDelToCustomers().size() == 1) {
														subject = replaceCustomerInEmailSubjectTemplate(subject, ii.getListDelToCustomers().get(0), false, true, false);
													}
													if (hasBillToTemplate && ii.getListBillToCustomers().size() == 1) {
														subject = replaceCustomerInEmailSubjectTemplate(subject, ii.getListBillToCustomers().get(0), false, false, true);
													}
												}
											}
											if (hasInvoiceNumberTemplate) {
												// Only the numbers of the current recipient are
												// substituted.
												subject = replaceInvoiceNumberInEmailSubjectTemplate(subject,
														invoiceNumbersPerEmail.getOrDefault(emailAddress, new ArrayList<Long>()));
											}
											
											// Optional pause in milliseconds before each address's
											// mail.
											if (es.getDelay() > 0) {
												Thread.sleep((long)es.getDelay());
											}
											mailSender.sendEmail(to, cc, bcc, es
													.getFromAccount(), subject, 
													es.getBody(), fileVector);
										} catch (Exception eSend){
											// A failed send is reported and the loop moves to the
											// next address without updating any status for this
											// one.
											msg = ABSUtil.getCurrentDateTimeToString() + " " +
													res.getString("Invoice") + " " +
													firstInvoiceHeader.getInvoiceNumber() + 
													" cannot be sent by Email to: " +
													emailAddress + "!" + "\nError: " + eSend.getMessage();
											messages.add(new MailMessage(msg, true));
											writeInLogFileAsError(raLogFile, msg, log, proxyPL);
											continue;
										}
										// After a successful send, each entry and its consolidated
										// children get e-mail status 2 (type code 4,
										// java.sql.Types.INTEGER). The address is stored where
										// none existed (type code 12, VARCHAR), and the route
										// transaction is marked processed when one was given.
										for (Iterator iterator = listFilesToSendPerEmail.get(emailAddress).iterator(); iterator.hasNext();) {
											EmailInvoiceInfo emailInvoiceInfo = (EmailInvoiceInfo) iterator.next();
											pdInvoiceHeader.updateColumn("INVOICEHEADER",
													"EMAILSTATUS",
													emailInvoiceInfo.getInvoiceHeaderID(),
													Integer.valueOf(2),
													4);
											for (Iterator iterator2 = emailInvoiceInfo.getChildConsolidatedInvoiceIDList().iterator(); iterator2.hasNext();) {
												long childConsolidatedInvoiceID = (long) iterator2.next();
												pdInvoiceHeader.updateColumn("INVOICEHEADER",
														"EMAILSTATUS",
														childConsolidatedInvoiceID,
														Integer.valueOf(2),
														4);
											}
											if (emailInvoiceInfo.getEmailAddress() == null && emailAddress != null) {
												pdInvoiceHeader.updateColumn("INVOICEHEADER",
														"EMAILADDRESS",
														emailInvoiceInfo.getInvoiceHeaderID(),
														emailAddress,
														12);
											}
											if (pdRouteTransaction != null) {
												pdRouteTransaction.updateTransactionToProcessed(emailInvoiceInfo.getInvoiceHeaderID(), 2, null);
											}
											if (raLogFile != null) {
												raLogFile.write(((es.getDocumentType() == 1 ? "Invoice" : "Statement")+ " " + emailInvoiceInfo.getInvoiceNumber() + " " + 
															"sent by email to" + " " + emailInvoiceInfo.getEmailAddress()), 1);
											}
										}
										// The success message names the first invoice and its
										// debtor whatever the address, listing the files actually
										// sent.
										String message = writeMsgSent(log,proxyPL,firstInvoiceHeader.getInvoiceNumber(),firstInvoiceHeader.getDebtor().getNumber(),firstInvoiceHeader.getDebtor().getName(),emailAddress,listFilesToSend,true,res);
										messages.add(new MailMessage(message,false));
										// keep a sent PayByList document by renaming it with a timestamp
										SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
										// Only the first invoice's debtor folder is checked; an
										// existing PayByList.pdf is renamed with a timestamp so it
										// is not sent again.
										File payByListFile = new File(pdfExportPath + firstInvoiceHeader.getDebtor().getNumber() + File.separator,
												"PayByList.pdf");
										if (payByListFile.exists()) {
											boolean fileRenamed = payByListFile.renameTo(new File(pdfExportPath + firstInvoiceHeader.getDebtor().getNumber() + File.separator,
													"PayByList_" + sdf.format(Calendar.getInstance().getTime()) + ".pdf"));
											if (!fileRenamed) {
												ExceptionHandlerServer.addToLogOnly(res.getString("Cannot_send_invoices"));
											}
										}
									} else {
										msg = res.getString("Invoice") + " "
												+ firstInvoiceHeader.getInvoiceNumber() + " "
												+ res.getString("cannot_be_sent_No");
										if (debug)
											msg += " " + ABSUtil.getCurrentDateTimeToString() + " "
													+ "listFilesToSend is empty";
										messages.add(new MailMessage(msg,true));
										writeInLogFileAsError(raLogFile,msg,log,proxyPL);
									}
								}
							} else {
								// On success, every invoice in the list gets fax status 2, since
								// all their files went out in one fax.
								if (listFilesToSend != null && !listFilesToSend.isEmpty()) {
									faxSender
											.initialize("0", toFax, comportNumber,
											modemInitString, flowcontrol, plant.getName());
									String message = res.getString("Calling") + " " + toFax + "...";
									messages.add(new MailMessage(message,false));
									if (raLogFile != null){
										raLogFile.write(message, 1);
									}else{
										writeMsg(log,proxyPL,message,false);
									}
									try {
										faxSended = faxSender.sendFax(listFilesToSend);
										if (faxSended) {
											iterInvoiceHdrs = invoices.iterator();
											while (iterInvoiceHdrs.hasNext()) {
												ih = iterInvoiceHdrs.next();
												pdInvoiceHeader.updateColumn(
														"INVOICEHEADER",
														"FAXSTATUS",
														ih.getID(),
														Integer.valueOf(2),
														4);
											}
											message = writeMsgSent(log,proxyPL,firstInvoiceHeader.getInvoiceNumber(),firstInvoiceHeader.getDebtor().getNumber(),firstInvoiceHeader.getDebtor().getName(),toFax,listFilesToSend,false,res);
											messages.add(new MailMessage(message,false));
										} else {
											msg = res.getString("Error_while_sending4") + " "
													+ firstInvoiceHeader.getInvoiceNumber() + " "
													+ res.getString("to_fax_number") + " " + toFax + " "
													+ res.getString("_Check_fax_number_and");
											messages.add(new MailMessage(msg,true));
											writeInLogFileAsError(raLogFile,msg,log,proxyPL);
										}

									} catch (Exception ex) {
										msg = res.getString("Error_while_sending4") + " "
												+ firstInvoiceHeader.getInvoiceNumber() + " "
												+ res.getString("to_fax_number") + " " + toFax + " "
												+ ex.getMessage();
										messages.add(new MailMessage(msg,true));
										writeInLogFileAsError(raLogFile,msg,log,proxyPL);
									}
								} else {
									msg = res.getString("Invoice") + " "
											+ firstInvoiceHeader.getInvoiceNumber() + " "
											+ res.getString("cannot_be_sent_No");
									messages.add(new MailMessage(msg,true));
									writeInLogFileAsError(raLogFile,msg,log,proxyPL);
								}
							}
						} catch (Exception e) {
							// Also reached through the bare exception thrown for an unreadable
							// file; its message is then null and appears as such in the logged
							// text.
							msg = (debug ? ABSUtil.getCurrentDateTimeToString()
									+ " " : "")
									+ res.getString("Invoice")
									+ " "
									+ firstInvoiceHeader.getInvoiceNumber()
									+ " "
									+ res.getString("cannot_be_sent_")
									+ " "
									+ e.getMessage();
							ExceptionHandlerServer.handleWithLogOnly(e, msg);
							messages.add(new MailMessage(msg,true));
							writeInLogFileAsError(raLogFile,msg,log,proxyPL);
						} finally {
							// Releases the fax lock taken above on every path through the try,
							// including the early returns.
							if (!sendEmail){
								synchronized (faxLock) {
									faxLock.setLocked(false);
									faxLock.notifyAll();
								}
							}
						}

						// no commit when a file to send was missing or unreadable
						if (!error) {
							// Commits status updates only when no file was missing; after an
							// unreadable file, error stays true and nothing is committed here.
							Transaction.commit();
						}
			} catch (Exception ex) {
				// Reached by failures before the inner try, such as reading the debug setting or
				// opening the log file.
				msg = (debug ? ABSUtil.getCurrentDateTimeToString() + " " : "")
						+ res.getString("Invoice") + " " + firstInvoiceHeader.getInvoiceNumber()
						+ " "
						+ res.getString("cannot_be_sent_") + " " + ex.getMessage();
				ExceptionHandlerServer.handleWithLogOnly(ex, msg);
			}
		} catch (Exception e) {
			// Reached when the bundle or first invoice cannot be loaded; the messages collected so
			// far are still returned.
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		} finally {
			if (log != null) {
				try {
					log.close();
				} catch (IOException ioe) {
					ExceptionHandlerServer.handleWithLogOnly(ioe,
							ioe.getMessage());
				}
			}
		}
		return messages;
	}

    /**
     * Errors go to the RALogFile at level 3 when one exists, otherwise to the log writer and
     * progress listener.
     */
    private static void writeInLogFileAsError(RALogFile raLogFile, String msg, OutputStreamWriter log, ProxyCallbackProgressListener proxyPL) throws Exception {
        if (raLogFile != null) {
            raLogFile.write(msg, 3);
        } else {
            writeMsg(log, proxyPL, msg, true);
        }
    }

    /**
     * Returns an empty array when the statement itself has no files or no copies are found, so the
     * caller keeps its original array; otherwise it returns the statement's files followed by the
     * copies' files.
     */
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

        if (attachInvoicesToSend.length == 0) {
            return new File[0];
        }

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

    /**
     * Polls the folder until it has files for the invoice, sleeping one second between attempts.
     * MaintainInvoices gets up to 30 listings and 29 seconds of sleep; any other caller jumps from
     * 1 to 3 and gets 28 listings and 27 seconds. The result may still be null or empty.
     */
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
        for (int waitCounter = 1; (filesToSend == null || filesToSend.length == 0) && waitCounter <= WAIT_SECONDS; waitCounter++) {
            filesToSend = folderWithExports.listFiles(
                    new FileFilter() {
                        public boolean accept(File pathName) {
                            String s = pathName.getAbsolutePath().toLowerCase();
                            // Without the invoice-script module a file must end in _N.pdf; with
                            // it, any name containing _N matches. Names ending in paybylist.pdf
                            // always match.
                            boolean b = (!hasInvoiceScript ? s.endsWith("_" + invoiceNumberToSend + ".pdf") : (s.indexOf("_" + invoiceNumberToSend) > 0)) || s.endsWith("paybylist.pdf");
                            return b;
                        }
                    }
            );
            // outside MaintainInvoices the wait starts at counter 3
            if (waitCounter == 1 && (dlgName == null || !dlgName.equals("MaintainInvoices"))) {
                // Any caller other than MaintainInvoices, including the per-invoice lookups made
                // for statements, gets the counter moved to 3 on the first pass, so it waits
                // fewer seconds before the loop condition ends it.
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

    /**
     * Debug lines go to the RALogFile at level 5 or through writeMsg, and only when debug is on.
     */
    private static void writeDebug(RALogFile raLogFile, String msg, OutputStreamWriter log, ProxyCallbackProgressListener proxyPL, boolean debug) throws Exception {
        if (debug) {
            if (raLogFile != null) {
                raLogFile.write(msg, 5);
            } else {
                writeMsg(log, proxyPL, msg, false);
            }
        }
    }

    /**
     * Looks up the invoices printed on the statement and collects each one's files from the same
     * folder. Each lookup may wait for the files like any other search, so a long statement can
     * add many seconds.
     */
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
        // The list holds the statement's own number, which is the key
        // getInvoicesToPrintForStatement expects.
        statement.add(invoiceNumber);  // statement invoice
        ArrayList<Long> relatedInvoices;
        relatedInvoices = pdStatementLine.getInvoicesToPrintForStatement(statement);
        // A null result means no copies, and an empty array is returned.
        if (relatedInvoices == null) {
            return new File[0];
        }
        // get files
        ArrayList<File> filesToSend = new ArrayList<File>();
        for (Long invoiceNo : relatedInvoices) {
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

    /**
     * Process types 25 and 28 are the direct-invoice processes; they change the file filter and
     * the export query.
     */
    private static boolean isDirectInvoice(int processType) {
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
     * 138 gives client invoices (3), 21, 25, 26 and 28 give invoices (1), and every other type, 22
     * included, gives statements (2).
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
     * Re-reads faxsettings.properties from the config folder on each call; a read failure is
     * logged and an empty set is returned, so the defaults apply.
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
        // The value must be an integer; a non-numeric entry throws NumberFormatException to the
        // caller.
        return Integer.parseInt(prop.getProperty("comport", "1"));
    }

    public static int getFlowControl() {
        Properties prop = readFile();
        return Integer.parseInt(prop.getProperty("flowcontrol", "1"));
    }

    /**
     * An absent key gives an empty string as the modem init string.
     */
    public static String getModemInitString() {
        Properties prop = readFile();
        return prop.getProperty("modeminitstring", "");
    }

    /**
     * Exports one PDF per invoice returned by the export query, client invoices (type 3) or
     * periodical and direct ones otherwise. Invoices with a zero payThisAmount are skipped. A
     * successful export sets e-mail status 1 for sendInvoices to pick up. An export error ends the
     * run only when the report service connection test fails; otherwise it is logged and the next
     * invoice follows.
     */
    public void exportInvoicesToPDF(long plantID, int documentType, boolean directInvoices) throws Exception {
        String pdfExportPath = null;
        String sysSettingWeighingUnit = "";
        boolean isSettlementActive = false;

        try {
            // Missing PDFEXPORTPATH or WEIGHTUNIT settings are only logged; the export then runs
            // with whatever values were read.
            pdfExportPath = AppServer.getInstance().getStringSettingValue(new Plant(plantID), "PDFEXPORTPATH");
            sysSettingWeighingUnit = AppServer.getInstance().getStringSettingValue(new Plant(plantID), "WEIGHTUNIT");

        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "PDFEXPORTPATH = " + pdfExportPath);
        }

        // SETTLEMENTACTIVE feeds getInvoiceType; when it cannot be read it stays false.
        try {
            isSettlementActive = AppServer.getInstance().getBooleanSettingValue(new Plant(plantID), "SETTLEMENTACTIVE");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "SETTLEMENTACTIVE = " + isSettlementActive);
        }

        try {
            ArrayList<InvoiceHeader> returnData = null;
            if (documentType == 3) {
                returnData = pdInvoiceHeader.getClientInvoicesToExportToPDF();
            } else {
                returnData = pdInvoiceHeader.getInvoicesToExportToPDF(-1L, directInvoices);
            }

            // Nothing to export: the method returns before creating the report sender.
            if (returnData == null || returnData.isEmpty()) {
                return;
            }
            String pdfInvoiceFileName = null;
            // One report sender is initialised with the export path and reused for every invoice.
            SendReportsFromServer sendReportsFromServer = Main.getBean(SendReportsFromServer.class);
            sendReportsFromServer.initialize(pdfExportPath, 0);
            for (InvoiceHeader invoiceHeader : returnData) {
                // The invoice type is derived from the ID, the parent ID, the frequency number and
                // the settlement flag, and selects the export call below.
                int type = SendReportsFromServer.getInvoiceType(invoiceHeader.getID(),
                        invoiceHeader.getParentInvoiceHeaderID(),
                        invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber(),
                        isSettlementActive);

                // load the invoice header so that payThisAmount is up to date
                pdInvoiceHeader.loadInfo(invoiceHeader);
                // Loaded first so payThisAmount is current before the zero check.
                if (invoiceHeader.getPayThisAmount() == 0) {
                    continue;
                }

                // AMM specific: only export when the debtor gets statements by e-mail or fax
                boolean isAMM = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "AMMCUSTOM");
                // The module check repeats for every invoice, and debtorHasExportToPDF returns
                // false on any error, so such invoices are skipped rather than failing the export.
                if (isAMM && !debtorHasExportToPDF(invoiceHeader)) {
                    continue;
                }
                // The customer's language code selects the report language for the PDF.
                Language language = pdLanguage.getLanguageForCustomer(invoiceHeader.getCustomer().getID());
                try {
                    // A new report parameter set is created per invoice, keyed by the header ID.
                    long reportRunID = sendReportsFromServer.createReportParamForPeriodicalInvoice(invoiceHeader.getID(), 0);
                    if (documentType == 3) {
                        pdfInvoiceFileName = sendReportsFromServer.exportPeriodicalInvoice(session.getCurrentBusinessUnit().getPlant(), invoiceHeader, reportRunID, language.getCode(), false, null);
                    } else {
                        switch (type) {
                            case SendReportsFromServer.TYPE_CONSOLIDATE:
                                pdfInvoiceFileName = sendReportsFromServer.exportConsolidatedInvoice(session.getCurrentBusinessUnit().getPlant(), invoiceHeader, reportRunID, language.getCode());
                                break;
                            case SendReportsFromServer.TYPE_DIRECT_EU:
                                pdfInvoiceFileName = sendReportsFromServer.exportDirectInvoiceEU(session.getCurrentBusinessUnit().getPlant(), invoiceHeader, reportRunID, language.getCode(), false);
                                break;
                            case SendReportsFromServer.TYPE_DIRECT_US:
                                // Direct US invoices replace the report run with one keyed by the
                                // invoice number instead of the header ID.
                                reportRunID = sendReportsFromServer.createReportParamForPeriodicalInvoice(invoiceHeader.getInvoiceNumber(), 0);
                                pdfInvoiceFileName = sendReportsFromServer.exportDirectInvoiceUS(session.getCurrentBusinessUnit().getPlant(), invoiceHeader, reportRunID, language.getCode(), false);
                                break;
                            default:
                                pdfInvoiceFileName = sendReportsFromServer.exportPeriodicalInvoice(session.getCurrentBusinessUnit().getPlant(), invoiceHeader, reportRunID, language.getCode(), false, null);
                        }
                        // Appendixes are exported for every non-client invoice, whatever its type.
                        applicationAccessService.exportInvoiceAppendixes(session.getCurrentBusinessUnit().getPlant(), sendReportsFromServer, invoiceHeader, language, false, 0, sysSettingWeighingUnit);
                    }

                    // A null file name means nothing was produced, and the status is then left
                    // unchanged.
                    if (pdfInvoiceFileName != null) {
                        pdCustomer.updateColumn("INVOICEHEADER", "EMAILSTATUS", invoiceHeader.getID(), Integer.valueOf(1), 4);
                    }
                } catch (Exception e) {
                    // check if http service is available
                    if (!sendReportsFromServer.testConnection()) {
                        // A failed connection test means the report service is down, so the
                        // exception ends the export instead of being repeated for every remaining
                        // invoice.
                        throw e; // service is down
                    } else {
                        ExceptionHandlerServer.handleWithLogOnly(e, "error in creating pdf invoicenum = " + invoiceHeader.getID());
                    }
                }
            }

        } catch (Exception e) {
            // Rethrows unchanged, so callers see the original exception.
            throw e;
        }
    }

    /**
     * Loads the customer info when the debtor or its billing info is missing, then returns true
     * when the debtor gets statements by e-mail or by fax. Any error is handled and counts as
     * false.
     */
    private boolean debtorHasExportToPDF(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        try {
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


    /**
     * Splits the recipient and the setting's CC and BCC lists, then sends with the setting's
     * current subject; sendInvoices places the computed subject there before calling this.
     */
    private void prepareAndSendMail(String toEmail, EmailSetting emailSetting, String[] fileVector) throws Exception {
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

        // Only positions above zero count, so a placeholder at the very start of the subject is
        // treated as absent and the subject is returned unchanged. pos is the first placeholder
        // present: for "Inv #B for #D" it is 4, the #B.
        if (posDelTo > 0 || posBillTo > 0) {
            // Replaces only the first placeholder with <Multiple>: "Inv #B for #D" becomes "Inv
            // <Multiple> for #D", and the later placeholder stays.
            if (multiple) {
                newSubject = (pos > 0 ? newSubject.substring(0, pos) : "") +
                        "<Multiple>" +
                        (pos + 2 < newSubject.length() ? newSubject.substring(pos + 2, newSubject.length()) : "");
            } else if (replaceDelTo && !replaceBillTo && posDelTo > 0) {
                // Replaces #D only; for example "Goods for #D" with 5001 becomes "Goods for 5001".
                // A null customer number removes the placeholder.
                newSubject = newSubject.substring(0, posDelTo) +
                        (customerNumber != null ? customerNumber : "") +
                        (posDelTo + 2 < newSubject.length() ? newSubject.substring(posDelTo + 2, newSubject.length()) : "");
            } else if (!replaceDelTo && replaceBillTo && posBillTo > 0) {
                newSubject = newSubject.substring(0, posBillTo) +
                        (customerNumber != null ? customerNumber : "") +
                        (posBillTo + 2 < newSubject.length() ? newSubject.substring(posBillTo + 2, newSubject.length()) : "");
            } else {
                // Remaining cases, such as both flags true, replace whichever placeholder comes
                // first.
                newSubject = (pos > 0 ? newSubject.substring(0, pos) : "") +
                        (customerNumber != null ? customerNumber : "") +
                        (pos + 2 < newSubject.length() ? newSubject.substring(pos + 2, newSubject.length()) : "");
            }
        }

        return newSubject;
    }

    /**
     * Replaces only the first #N. A null subject is treated as empty, and a subject without #N is
     * returned unchanged.
     */
    public static String replaceInvoiceNumberInEmailSubjectTemplate(String subject, ArrayList<Long> invoiceNumbers) {
        String newSubject = subject == null ? "" : subject;

        int posInvoiceNrs = newSubject.indexOf("#N");
        // no placeholder to replace
        if (posInvoiceNrs < 0) {
            return newSubject;
        }

        // Always false, so the last branch below runs for any count other than 1, 2 or 3.
        boolean bConsecutive = false;
        // One number replaces #N directly; two give "101 & 102" and three give "101, 102 & 103".
        if (invoiceNumbers.size() == 1) {
            newSubject = newSubject.substring(0, posInvoiceNrs) + invoiceNumbers.get(0) + newSubject.substring(posInvoiceNrs + 2, newSubject.length());
        } else if (invoiceNumbers.size() == 2) {
            newSubject = newSubject.substring(0, posInvoiceNrs) + invoiceNumbers.get(0) + " & " + invoiceNumbers.get(1) + newSubject.substring(posInvoiceNrs + 2, newSubject.length());
        } else if (invoiceNumbers.size() == 3) {
            newSubject = newSubject.substring(0, posInvoiceNrs) + invoiceNumbers.get(0) + ", " + invoiceNumbers.get(1) + " & " + invoiceNumbers.get(2) + newSubject.substring(posInvoiceNrs + 2, newSubject.length());
        } else if (invoiceNumbers.size() <= 3 || !bConsecutive) {
            // An empty list or more than three numbers removes the placeholder, leaving the text
            // around it.
            newSubject = newSubject.substring(0, posInvoiceNrs) + newSubject.substring(posInvoiceNrs + 2, newSubject.length());
        }

        return newSubject;
    }


    /**
     * One group of documents for a recipient address in sendAllInvoices: the files to attach, the
     * customers for the subject placeholders and the headers to update after sending. A
     * consolidated group keeps its children's IDs so they are updated too.
     */
    public static class EmailInvoiceInfo {
        private ArrayList<String> listFilesToSend;
        private ArrayList<Long> listDelToCustomers;
        private ArrayList<Long> listBillToCustomers;
        private long invoiceNumber;
        private long invoiceHeaderID;
        private String emailAddress;
        /**
         * Starts as an empty list, so callers can add children without a null check.
         */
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
            // Compares the consolidated flag and the three lists only; the invoice number, header
            // ID and address are ignored.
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
            // Every instance returns the same constant, so hash-based collections would place them
            // all in one bucket.
            assert false : "hashCode not designed";
            return 42; // any arbitrary constant will do
        }
    }

    /**
     * Prints and exports the plant's statements through StatementGeneratorProcess, with the
     * cut-off date set to the first day of its month. A callback thread and a logging progress
     * listener tied to the process's log job report progress. The listener's process is ended in
     * the finally block whatever the outcome.
     */
    private void exportStatementsToPDF(PlantProcess plantp, int processType, Plant plant, ABSResourceBundle res,
            int printRemittance, String reportName)
            throws ServerArchipelException, Exception {

        // The statement IDs are selected by plant, the printRemittance value, the direct flag, the
        // sending mode and the value 3.
        ArrayList<Long> statements = pdInvoiceHeader.getStatementsForExportToPDF(plant.getID(), printRemittance,
                isDirectInvoice(processType), sendEmail, 3);

        // Sorting, ASCII export, e-mail-and-print, aging method and report path come from
        // settings; only sorting is read per plant.
        int sortOn = AppServer.getInstance().getIntSettingValue(plant, "STATEMENTSORTING");
        boolean exportToASCII = AppServer.getBooleanSettingValue("ASCIIPRINTSTATEMENT");
        int statementEmailAndPrint = AppServer.getIntSettingValue("STATEMENTEMAILANDPRINT");
        int arAggingMethod = AppServer.getIntSettingValue("ARAGINGMETHOD");
        String reportPath = AppServer.getStringSettingValue("REPORT_PATH");

        // A new generator bean is initialised with the plant process, and its cut-off date drives
        // the export.
        StatementGeneratorProcess sgp = Main.getBean(StatementGeneratorProcess.class);
        sgp.initialize(plantp);
        java.sql.Date cutOffDate = sgp.computeCutOffDate();

        // create a callback object
        CallbackObject callbackObj = new CallbackObject("StatementGenerator" + hashCode());
        // The callback thread is started before the listener connects to the callback object.
        CallbackThreadServer callbackThreadServer = new CallbackThreadServer(
                new SettleWebCatalogRoutesProcessing.MyDummyProgressListener(),
                callbackObj, false,
                ServerMgr.getInstance().getCallbackManager());
        callbackThreadServer.start();

        // create connection to callback object and start it
        ProxyCallbackProgressListenerWithLogger proxyPL = null;
        try {
            proxyPL = new ProxyCallbackProgressListenerWithLogger(callbackObj, plantp.getAbsLogProcessJob(),
                    "GenerateFinanceCharges", true);
            proxyPL.startProcess();
            // use the first day of the cut-off month for further calculations
            sgp.printAndExportStatements(proxyPL, statementEmailAndPrint, reportName, arAggingMethod, reportPath,
                    statements, exportToASCII, ABSUtil.getDateFirstDayOfMonth(cutOffDate), sortOn, true);
        } catch (ServerArchipelException e) {
            // A generator failure is reported on the listener with the msgGenStatementsError text
            // and rethrown to sendInvoices.
            proxyPL.setErrorMessage(res.getString("msgGenStatementsError") + " " + e.getMessage());
            throw e;
        } finally {
            proxyPL.endProcess(session);
        }
    }

    private static class MyFileNameInvoiceComparator
            implements java.util.Comparator {
        public MyFileNameInvoiceComparator() {
        }

        /**
         * Assumes every name contains .pdf in lower case and an underscore before it, and compares
         * the text in between as strings. For example, inv_1001.pdf sorts before inv_1002.pdf.
         */
        public int compare(Object o1, Object o2) {

            String invoiceDate1 = (String) o1;
            String invoiceDate2 = (String) o2;

            // the date part lies between the last '_' and ".pdf"
            int start1 = invoiceDate1.lastIndexOf("_") + 1;
            int start2 = invoiceDate2.lastIndexOf("_") + 1;

            int end1 = invoiceDate1.indexOf(".pdf");
            int end2 = invoiceDate2.indexOf(".pdf");


            invoiceDate1 = invoiceDate1.substring(start1, end1);
            invoiceDate2 = invoiceDate2.substring(start2, end2);
            return compareStrings(invoiceDate1, invoiceDate2);
        }

        /**
         * Null handling puts null first; the substring call above never yields null, so only the
         * plain string comparison applies.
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

        // Only process type 21 counts as periodical; with CREATEINVOICEPDFEMAIL not 1,
        // sendInvoices skips the PDF export for it.
        if (processType == 21) {
            return true;
        } else {
            return false;
        }
    }
}

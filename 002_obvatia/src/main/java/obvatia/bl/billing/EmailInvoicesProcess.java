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

/*
 * This class exports invoices to PDF and sends them by fax or email
 * depending on the customer settings.
 *
 */

@Service
@Scope("prototype")
public class EmailInvoicesProcess implements MethodObject {

	/**
	 * Shared flag telling whether a fax is being sent. It is guarded by synchronizing on the
	 * instance, and callers wait and notify on that same monitor.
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

	private ApplicationAccessService applicationAccessService;

	private static final String SPACE = " ";
	public static String NEWLINE = "\r\n";
	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	public static final int CENTER = 3;

	public static final int COMPORT_DEFAULT = 1;
	public static final int FLOWCONTROL_DEFAULT = 1;

	public static int[] colSizes = new int[] { 10, 40, 60, 255 };

	IPDInvoiceHeader pdInvoiceHeader;
	IPDEmailSetting pdEmailSetting;
	IPDBusinessUnit pdBusinessUnit;
	IPDCustomer pdCustomer;
	IPDContactPerson pdContactPerson;
	IPDLanguage pdLanguage;
	IPDStatementLine pdStatementLine;

	Session session = AppServer.getCurrentSession();
	MailSender mailSender = null;
	ABSFaxSender faxSender = null;
	boolean sendEmail = true;

	// static = this way we are locking for all EmailInvoicesProcess's so that only one can send
	static FaxLock faxLock = new FaxLock();

	private static boolean hasInvoiceScript = false;

	private static final String settingsFile = "faxsettings.properties";

	/**
	 * Sends the invoices selected as ready to email.
	 */
	public void sendInvoicesByEmail(PlantProcess plantprocess, int processType) throws Exception {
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
	 * Sends every invoice ready for sending, and then the pay-by lists of customers who have no
	 * invoices, by email or fax according to sendEmail. Each item is committed or rolled back on
	 * its own. A missing or ambiguous email setting aborts the whole run.
	 */
	private void sendInvoices(PlantProcess plantprocess, int processType) throws Exception {

		Plant plant = plantprocess.getPlant();
		AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();

		ABSResourceBundle res = null;
		ScheduledProcessLogFile log = null;
		int documentType = getDocumentType(processType);
		String docType = null;
		ArrayList<Long> checkedInvoices = null;
		ArrayList<InvoiceHeader> invoices = null;
		ArrayList<Customer> payByCustomers = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");

		long absLogProcessJobID = -1;
		int systemSettingLogDestination = 1;

		boolean debug = AppServer.getInstance().getIntSettingValue(plant, "DEBUG_LEVEL") != 0;

		setMailFaxDebugLevel(debug);

		boolean needsToCreateInvoicePDF = false;

		// creating the invoice PDFs for periodical invoices depends on an installation setting
		needsToCreateInvoicePDF = 1 == AppServer.getInstance().getIntSettingValue(plant, "CREATEINVOICEPDFEMAIL");

		try {
			res = ABSResourceBundle.getBundle("SendInvoice_Res", session.getLocale());
			docType = this.getDocumentTypeText(res, documentType);

			String pdfExportPath = AppServer.getStringSettingValue("PDFEXPORTPATH");

			log = this.prepareLog(absLogProcessJob, docType, absLogProcessJobID, systemSettingLogDestination);

			// statements are exported per statement, everything else per invoice header
			if (processType == 22) {
				exportStatementsToPDF(plantprocess, processType, plant, res, documentType, pdfExportPath);
			} else {
				// Periodical invoices get new PDFs only when CREATEINVOICEPDFEMAIL is 1. A failed
				// export is logged and the already exported files are still sent.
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
				invoices = pdInvoiceHeader.getInvoicesReadyToSend(plant.getID(), documentType, isDirectInvoice(processType),
						sendEmail);
				payByCustomers = pdCustomer.getAllPayByCustomers(plant.getID(), documentType, isDirectInvoice(processType),
						sendEmail);
			} catch (Exception ex) {
				writeError(log, res.getString("Error_while") + SPACE + docType + SPACE + res.getString("to_be_emailed_")
						+ res.getString("Reason_") + ex.getMessage());
				// Without the lists nothing can be sent, so the failure ends the whole run.
				throw ex;
			}

			// Ends early only when both lists are null. An empty but non-null list still runs
			// through to the totals.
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
			try {
				// A missing EMAILMERGEPDF setting is only logged and leaves merging off.
				isPDFMerge = AppServer.getInstance().getIntSettingValue(plant, "EMAILMERGEPDF") == 1;
			} catch (Exception e) {
				/* forgive when not found or defined */
				write(log, msg);
			}

			try {
				// Static field, so the value is shared by all instances until the next run sets
				// it.
				hasInvoiceScript = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),
						"INVOICESCRIPT");
			} catch (Exception ex) {
				hasInvoiceScript = false;
			}

			long statusSettled = AppServer.getInstance().getStatusID("IN", "2", session.getLocale());

			EmailSetting emailSetting = null;
			String subject = null;
			int comportNumber = COMPORT_DEFAULT;
			int flowcontrol = FLOWCONTROL_DEFAULT;
			String modemInitString = null;

			if (!sendEmail) {
				// prepare the fax modem settings
				comportNumber = getComport();
				flowcontrol = getFlowControl();
				modemInitString = getModemInitString();
			}

			long lastInvoiceBusinessUnitID = -1;
			long lastPlantID = -1;
			boolean hasHeader = false;
			boolean hasBillToTemplate = false;
			boolean hasDelToTemplate = false;
			boolean hasInvoiceNumberTemplate = false;
			boolean allSentSuccessfull = true;
			int sendErrors = 0;
			int sendSuccess = 0;
			checkedInvoices = new ArrayList<Long>();

			// Start looping through the invoices sending
			l1: for (int i = 0; i < invoices.size(); i++) {
				InvoiceHeader ih = invoices.get(i);

				// if plant changed we need get the settings of the plant
				if (sendEmail && ih.getInvoiceBusinessUnit().getID() != lastInvoiceBusinessUnitID) {
					lastInvoiceBusinessUnitID = ih.getInvoiceBusinessUnit().getID();
					BusinessUnit bu = new BusinessUnit(ih.getInvoiceBusinessUnit().getID());
					pdBusinessUnit.load(bu);
					if (bu.getPlant().getID() != lastPlantID) {
						lastPlantID = bu.getPlant().getID();
						setMailSettingsPerBU(plant, res, log, bu, null, null);

						SelectionCriteria sc = getSelectionCriteriaForEmailSettings(documentType, bu);

						ArrayList<EmailSetting> alEmailSettings = pdEmailSetting.getCollection(sc);
						// Exactly one email setting is required. If there is none or more than
						// one, the whole run aborts.
						if (alEmailSettings == null || alEmailSettings.size() != 1) {
							msg = res.getString("Email_Settings_for") + SPACE + plant.getCode() + SPACE
									+ res.getString("for_document_type") + SPACE + docType + SPACE
									+ res.getString("not_defined_process");
							writeError(log, msg);
							throw new Exception(msg);
						}
						emailSetting = alEmailSettings.get(0); // there should be only one
						subject = emailSetting.getSubject();
						// #B, #D and #N in the subject are placeholders for bill-to, deliver-to
						// and invoice number. Once set, a flag stays set for the rest of the run.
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
				try {
					/*
					 * find the other invoices that should be put together when there are invoices that were generated
					 * from local billing and they have been consolidated
					 */
					ArrayList<InvoiceHeader> invoicesFound = new ArrayList<InvoiceHeader>();

					// A consolidated parent (its own ID equals the parent ID, -999 meaning no
					// parent) collects its children here, unless the debtor emails consolidated
					// invoices individually.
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
						// Children of a consolidated invoice are skipped because their parent
						// sends them.
						if (!isDirectInvoice(processType) && getDocumentType(processType) == 1
								&& ih.getParentInvoiceHeaderID() != -999 && ih.getID() != ih.getParentInvoiceHeaderID()) {
							if (debug) {
								write(log, "	Child invoice: " + ih.getInvoiceNumber());
							}
							continue;
						} else {
							// invoices split up by cost center are sent together under the minimum invoice number
							if (getDocumentType(processType) == 1 && ih.getSplitUpCode() != null) {

								invoicesFound = pdInvoiceHeader.getAddSplitUpInvoices(ih.getID(), ih.getCustomer().getID(),
										ih.getInvoiceDate(), ih.getInvoiceFrequency().getID(), ih.getInvoiceBusinessUnit().getID());
								if (debug) {
									write(log, "	found splitup invoices for " + ih.getInvoiceNumber());
								}

								// search the minimum invoice number of this entire bunch and set it as the invoice Header
								InvoiceHeader minInvoice = ih;
								// Picks the lowest invoice number of the split-up group, so the
								// group is always sent under one number whichever member comes
								// first.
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
								// A group whose minimum number was already handled in this run is
								// not sent again. Example: invoices 105 and 103 split from one
								// another send once as 103, and 105 is only marked status 2.
								for (int j = 0; j < checkedInvoices.size(); j++) {
									if (minInvoice.getInvoiceNumber() == checkedInvoices.get(j)) {
										sendNow = false;
										break;
									}
								}

								if (!sendNow) {
									write(log, res.getString("Splitup_Invoice_per") + ih.getInvoiceNumber()
											+ res.getString("already_tried_to_send"));
									pdInvoiceHeader.updateEmailStatus(ih.getID(), 2);
									Transaction.commit();
									// Counted as a success so a member skipped because its group
									// was already sent does not look like a failure.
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
									minInvoice = (InvoiceHeader) pdInvoiceHeader.getInvoiceInfoForExport(minInvoice);
								}

								// add the current invoice to the ones found and continue with the minimum invoice
								invoicesFound.add(ih);
								// From here on ih is the minimum invoice, so the recipient, folder
								// and status update refer to it.
								ih = minInvoice;
							} else {
								invoicesFound.add(ih);
							}
						}
					}

					// Recorded before sending, so a group that fails is still not retried later in
					// the same run.
					invoicesFound.stream().map(invoice -> invoice.getInvoiceNumber()).forEach(checkedInvoices::add);

					String toEmail = null;
					String toFax = null;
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

					// This aliases invoicesFound, so the statement's invoice copies added below
					// also land in invoicesFound.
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
						ArrayList statementNumber = new ArrayList(1);
						statementNumber.add(ih.getInvoiceNumber());
						// Returns the invoices linked to the statements (for getting the correct file to add to the email)
						ArrayList<Long> relatedInvoices = pdStatementLine.getInvoicesToPrintForStatement(statementNumber);

						for (int k = 0; k < relatedInvoices.size(); k++) {
							listInvoicesToSend.add(pdInvoiceHeader.getDocumentHeaderByNumber(relatedInvoices.get(k),
									1));
						}
					}

					for (int inv = 0; inv < listInvoicesToSend.size(); inv++) {
						// for each invoice, get the pdf to send by email:
						InvoiceHeader invoiceToSend = listInvoicesToSend.get(inv);
						final long invoiceNumberToSend = invoiceToSend.getInvoiceNumber();
						if (debug) {
							write(log, "	Email invoice=" + invoiceNumberToSend);
						}
						File[] filesToSend = folderWithExports.listFiles(new FileFilter() {
							public boolean accept(File pathname) {
								String fileName = pathname.getAbsolutePath().toLowerCase();
								// Direct invoices take their own direct invoice PDFs and any file
								// containing "_<number>", but never purchase orders.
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
						int sizeBefore = listFilesToSend.size();
						// A null array, meaning the folder could not be listed, is treated as no
						// files.
						while (filesToSend != null && j < filesToSend.length) {
							String fileNameToSend = filesToSend[j].getAbsolutePath();
							if (debug) {
								debugfileNames += filesToSend[j].getPath() + ";";
							}

							File file = new File(fileNameToSend);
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
								String pdfTemplatePath = invoiceToSend.getInvoiceBusinessUnit().getInvoicePdfTemplate();
								if (!(pdfTemplatePath == null || pdfTemplatePath.isEmpty())) {
									// Acceptgiro files are left without the template overlay. A
									// failed overlay is logged and the plain file is still sent.
									if (!fileNameToSend.toLowerCase().contains("acceptgiro")) {
										try {
											PdfUtils.overlayPdfWholeDocument(fileNameToSend, pdfTemplatePath, fileNameToSend);
										} catch (IOException e) {
											writeError(log,
													"Problem with adding the overlay to the document. Message: " + e.getMessage());
										}
									}
								}
								if (!listFilesToSend.contains(fileNameToSend)) {
									listFilesToSend.add(fileNameToSend);
								}
								if (!invoicesSent.contains(invoiceToSend)) {
									invoicesSent.add(invoiceToSend);
								}
							}
							j++;
						}
						// The list is shared over all invoices of the mail, so this error only
						// appears while nothing at all has been found so far.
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
								// The lists are recreated on each pass, so only the current ih's
								// customer and debtor go into the subject.
								listDelToCustomers = new ArrayList<Long>();
								if (!listDelToCustomers.contains(ih.getCustomer().getNumber())) {
									listDelToCustomers.add(ih.getCustomer().getNumber());
								}
							}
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
								// Parent invoices of a consolidation are not put into the
								// subject's invoice numbers.
								if (ih.getParentInvoiceHeaderID() == -999 || ih.getParentInvoiceHeaderID() == ih.getID()) { // not to include the parent invoices!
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

							mergedFilesToSend.add(folderExport + invoicesFound.get(0).getInvoiceNumber()
									+ "_invoicedocuments.pdf");
							// replace the file with the merged one and continue
							listFilesToSend = mergedFilesToSend;
							listFilesToSend.addAll(otherFiles);
						}

						// merging statements for a customer if the option is activated in customer billing tab.
						if (sendEmail && documentType == 2
								&& ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies()
								&& ih.getDebtor().getCustomerBillingInfo().isMergePDF()) {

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

						String[] fileVector = new String[listFilesToSend.size()];

						if (listFilesToSend.size() > 0) {
							for (int j = 0; j < listFilesToSend.size(); j++) {
								fileVector[j] = listFilesToSend.get(j);
							}
							// Falls back to the setting's subject when no business unit load has
							// set one yet.
							if (subject == null) {
								subject = new String(emailSetting.getSubject());
							}

							/* update subject at the last moment */
							String tmpSubject = calculateEmailSubject(hasBillToTemplate, hasDelToTemplate, hasInvoiceNumberTemplate,
									listDelToCustomers, listBillToCustomers, listInvoiceNumbers, isConsolidated, subject);
							emailSetting.setSubject(tmpSubject);
							// The configured delay, in milliseconds, is applied before every mail.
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
							updateInvoiceHeaderEmailStatusAndAdress(ih, toEmail, invoicesSent, documentType);

							// Rename PayByList file
							File payByListFile = new File(folderExport, "PayByList.pdf");
							boolean fileRenamed = payByListFile.renameTo(new File(folderExport,
									"PayByList_" + sdf.format(Calendar.getInstance().getTime()) + ".pdf"));
							if (!fileRenamed) {
								ExceptionHandlerServer.addToLogOnly(res.getString("Cannot_send_invoices"));
							}
							if (debug) {
								write(log, "	update email status of " + ih.getInvoiceNumber());
							}
						} else {
							writeError(log, res.getString("msgNoFileFound"));
							// Status 1 marks an invoice that had nothing to send, and it is
							// committed before moving on.
							pdInvoiceHeader.updateEmailStatus(ih.getID(), 1);
							Transaction.commit();
							continue;
						}
					} else {
						faxSender.initialize("0", toFax, comportNumber, modemInitString, flowcontrol, plant.getName());
						if (!hasHeader) {
							writeHeader(log, res);
							hasHeader = true;
						}
						boolean faxSended = false;
						int timeCounter = 180 * 10; // 30min

						// The lock is static, so the wait covers every EmailInvoicesProcess in the
						// JVM, not only this prototype instance, and only one fax is sent at a
						// time.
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
							writeError(log, res.getString("Error_while_sending2") + SPACE + docType + SPACE
									+ ih.getInvoiceNumber() + SPACE + res.getString("to_fax_number") + SPACE + toFax + SPACE
									+ res.getString("_Check_fax_number_and"));
							sendErrors++;
							allSentSuccessfull = false;
							continue;
						} else {
							writeEmailSent(log, ih.getDebtor().getNumber(), ih.getDebtor().getName(), toFax, listFilesToSend);
							pdInvoiceHeader.updateColumn("INVOICEHEADER", "FAXSTATUS", ih.getID(),
									Integer.valueOf(2), 4);
						}
					}
					// Each invoice header, or group, is committed separately so one failure rolls
					// back only its own updates.
					Transaction.commit();
					sendSuccess++;
				} catch (Exception ex) { // this try/catch is for process of each invoice header of 'invoices'
					// Any failure rolls back this invoice, counts it as an error and goes on with
					// the next one.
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
			int sendSuccessCust = 0;
			long lastBuID = -1;
			for (int i = 0; i < payByCustomers.size(); i++) {
				Customer customer = payByCustomers.get(i);

				// Email settings are reloaded here as in the invoice loop. lastPlantID carries
				// over from that loop, so the same plant is not reloaded.
				if (sendEmail && customer.getDefaultBU().getID() != lastBuID) {
					lastBuID = customer.getDefaultBU().getID();
					BusinessUnit bu = customer.getDefaultBU();
					if (bu.getPlant().getID() != lastPlantID) {
						lastPlantID = bu.getPlant().getID();
						setMailSettingsPerBU(plant, res, log, bu, null, null);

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

						String folderExport = pdfExportPath + customer.getNumber() + File.separator;

						try {
							ABSUtil.checkFolderExists(folderExport);
						} catch (FileNotFoundException fnfe) {
							// A customer without an export folder has nothing to send and is not
							// counted as an error.
							continue; // Just forgive, nothing to send
						}

						File folderWithExports = new File(folderExport);
						ArrayList<String> listFilesToSend = new ArrayList<String>();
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
								// A pay-by list file that cannot be read stops collecting for this
								// customer.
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
									fileVector[j] = (String) (listFilesToSend.get(j));
								}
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
								faxSender.initialize("0", toFax, comportNumber, modemInitString, flowcontrol,
										plant.getName());

								if (!hasHeader) {
									writeHeader(log, res);
									hasHeader = true;
								}

								boolean faxSended = false;
								// Same 1800-second limit and lock handling as for invoice faxes.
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

			// Status 6 marks a run where at least one invoice or pay-by list failed.
			if (!allSentSuccessfull) {
				plantprocess.setStatus(6);
			}
		} finally {
			// Runs even on early return or exception so the log file is always ended.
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

}

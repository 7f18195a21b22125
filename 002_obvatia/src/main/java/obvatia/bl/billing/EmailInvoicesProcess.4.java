package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDEmailSetting;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDStatementLine;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.JarNotFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.fax.ABSFaxSender;
import obvatia.mail.MailSender;
import obvatia.pdf.PdfUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Spring service in prototype scope. The work happens in the static sendAllInvoices, so instance
 * fields play no part in it; the fax lock and the invoice-script flag are static and shared by
 * every caller.
 */
@Service
@Scope("prototype")
public class EmailInvoicesProcess implements MethodObject {
	
	MailSender mailSender = null;
	
	ABSFaxSender faxSender = null;
	
	/**
	 * Shared across all instances and threads so that only one fax run uses the modem at a time.
	 * It is guarded by synchronizing on the lock object itself.
	 */
	static FaxLock faxLock = new FaxLock();
	
	/**
	 * Static, so concurrent runs for different plants overwrite each other's value. It is set
	 * afresh at the start of each run.
	 */
	private static boolean hasInvoiceScript;

	/**
	 * Sends the given invoices or statements by email when sendEmail is true, otherwise by fax.
	 * Every outcome, error or success, is added to the returned list, which is never null except
	 * for the module-version failures that return null directly. Progress goes to raLogFile when
	 * one is given; otherwise it goes to a UTF-8 log opened in append mode at logName. The
	 * transaction is committed only when the inner processing did not flag a missing file.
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

			// An empty or null invoice list gives a single error message and no log file is
			// opened, so log and proxyPL are still null here.
			if (invoices == null || invoices.isEmpty()) {
				String message = res.getString("Cannot_send_invoices");
				messages.add(new MailMessage(message, true));
				writeInLogFileAsError(raLogFile,message,log,proxyPL);
				return messages;
			}
			
			// Customer-specific flags taken from the company short name. They choose which variant
			// of the export info is loaded when an invoice has no customer.
			boolean isSMG = CustomerCode.SMG.getCode().equalsIgnoreCase(AppServer.getInstance().
					getCompanyShortName());
			boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(AppServer.getInstance().
					getCompanyShortName());
			 
			 // Document type 3 is handled as client invoices throughout. It uses a different
			 // export loader here, and the email setting lookup uses 24 instead of 3.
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

				// Any non-zero DEBUG_LEVEL enables the extra diagnostic messages and the sender
				// debug output.
				debug = AppServer.getInstance().getIntSettingValue(plant, "DEBUG_LEVEL") != 0;

				try {
					hasInvoiceScript = AppServer.getInstance().hasModule(ownerSession.getCurrentBusinessUnit().getPlant().getCode(), "INVOICESCRIPT");
				} catch (Exception ex) {
					hasInvoiceScript = false;
				}
				if (raLogFile == null) {
					log = new OutputStreamWriter(new FileOutputStream(logName, true), StandardCharsets.UTF_8);
					proxyPL = new ProxyCallbackProgressListener(pl);
					proxyPL.setProcessAlreadyStarted();
				}
				boolean faxSended = false; 
				boolean faxLocked = false; 
				// Fax runs claim the shared lock. A second concurrent fax run reports msgFaxLocked
				// and returns without touching the lock, so it cannot release the first run's
				// claim.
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
						return messages;
					}
					
				}
						// Every return or exception from here on passes through the finally block
						// below, which releases the fax lock. That includes the return null for a
						// bad module version.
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
							
							String pdfExportPath = null;
							try {
								pdfExportPath = AppServer.getInstance().getStringSettingValue(
										plant,
										"PDFEXPORTPATH");
								// Both separators are accepted because the setting may be written
								// in either style. Only when neither is present is the platform
								// separator appended.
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
								// Only the value 1 turns on merging attachments into one PDF per
								// invoice.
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
							// Modem parameters are read only for fax. For email, the defaults of 1
							// and null stay unused.
							if (!sendEmail) {
								comportNumber = getComport();
								flowcontrol = getFlowControl();
								modemInitString = getModemInitString();
							}
							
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
								// A setting that returns null is reported the same way as one that
								// throws. A mail port of 0 is also treated as not defined.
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

								SelectionCriteria sc = new SelectionCriteria();
								sc.addCondition("PLANT_ID", 1,
										Long.valueOf(plant.getID()),
										9);
								// Exactly one email setting must match the plant and document
								// type. Zero matches or several matches both abort the email run.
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
								
								// The subject placeholders #B (bill-to), #D (deliver-to) and #N
								// (invoice number) decide which customer and invoice numbers are
								// collected below.
								if (es.getSubject().contains("#B"))
									hasBillToTemplate = true;
								if (es.getSubject().contains("#D"))
									hasDelToTemplate = true;
								if (es.getSubject().contains("#N"))
									hasInvoiceNumberTemplate = true;
							}

							MailSender mailSender = null;
							ABSFaxSender faxSender = null;
							if (sendEmail) {
								mailSender = new MailSender();
								mailSender.setDebug(debug);
							} else {
								faxSender = new ABSFaxSender();
								faxSender.setDebug(debug);
							}
							
							// Only the first invoice's contact is checked here. Each invoice is
							// checked again inside the loop, and for fax this number is the only
							// destination used.
							if (sendEmail) {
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

							listFilesToSend = new ArrayList<String>();
							// Invoices are grouped by recipient address, so each address receives
							// one email carrying all of its files.
							HashMap<String, List<EmailInvoiceInfo>> listFilesToSendPerEmail = new HashMap<>();
							ArrayList<Long> listCustomers = new ArrayList<>();
							ArrayList<Long> listInvoiceNumbers = new ArrayList<>();
							Iterator<InvoiceHeader> iterInvoiceHdrs = invoices
									.iterator();
							String fileNameToSend = "";
							EmailInvoiceInfo ii = null;
							while (iterInvoiceHdrs.hasNext()) {
								ih = iterInvoiceHdrs.next();
								if (documentType == 3) {
									ih = (InvoiceHeader) pdInvoiceHeader
											.getClientInvoiceInfoForExport(ih);
								} else {
									// The customer's send-invoice-to setting is loaded first
									// because it decides the export variant. Value 0 selects the
									// flagged variant; without a customer, the SMG flag decides.
									if (ih.getCustomer() != null) {
										ih.getCustomer().setSendInvoiceTo(pdCustomer.getSendInvoiceTo(ih.getCustomer()));
									}
									ih = (InvoiceHeader) pdInvoiceHeader.getInvoiceInfoForExport(
											ih, 
											ih.getCustomer() != null ? ih.getCustomer().getSendInvoiceTo() == 0 : isSMG);
								}
								
								// Any invoice without an email address stops the whole run. That
								// happens before anything is sent, even in fax mode.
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
								
								// Files are expected in a subfolder named after the debtor number,
								// under the export path.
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
								
								File filesToSend[] = searchForFilesToSend(dlgName, raLogFile, log, proxyPL,
										debug, ih.getInvoiceNumber(), folderExport);
								writeDebug(raLogFile, "\t Files found " + (filesToSend == null ? "-none-" : "" + filesToSend.length), log, proxyPL, debug);
								// Statements (document type 2) whose debtor asks for invoice
								// copies get those invoices attached. The list is replaced only
								// when copies were actually found.
								if (sendEmail && pdStatementLine != null && ih.getDocumentType() == 2
										&& ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies()) {
									File newFilesToSend[] = attachInvoicesToStatements(pdInvoiceHeader, raLogFile, pdStatementLine, debug,
										ih, folderExport, filesToSend);
								if (newFilesToSend.length > 0)
									filesToSend = newFilesToSend;
								}
								
								// Reset for each invoice. Once set, the exception below leaves it
								// true, so the commit further down is skipped.
								error = false;
								fileNameToSend = "";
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
										// Thrown without a message after the specific error was
										// already recorded. The outer catch then adds a generic
										// "cannot be sent" message.
										throw new Exception();
									}
									if (sendEmail) {
										// The first invoice for an address starts a new group
										// entry with its own file list.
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
											// A further unconsolidated invoice for the same
											// address gets its own entry. It shares and extends
											// the current file list instead of getting a fresh
											// one.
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
												// Consolidated invoices attach to the address's
												// first entry. Their IDs go to the child list unless
												// the invoice is the parent itself, so the parent is
												// not recorded twice.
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
											if (hasDelToTemplate && !ii.getListDelToCustomers().contains(ih.getCustomer().getNumber())) {
												ii.getListDelToCustomers().add(ih.getCustomer().getNumber());
											}
											// The null check matters because the first entry may
											// have been created without a bill-to list.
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
										// Only unconsolidated invoices and consolidation parents
										// contribute numbers to the #N placeholder. Children would
										// duplicate their parent.
										if (ih.getParentInvoiceHeaderID() == -999L ||
												ih.getParentInvoiceHeaderID() == ih.getID()) {
											if (!listInvoiceNumbers.contains(ih.getInvoiceNumber())) {
												listInvoiceNumbers.add(ih.getInvoiceNumber());
											}
										}
									} else {
										// In fax mode all files of all invoices go into one list
										// and are sent in a single call.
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
									// With merging, each entry's files are combined in
									// creation-time order into
									// <invoiceNumber>_invoicedocuments.pdf, placed in the folder
									// of its first file. The merged file replaces the separate
									// ones in the attachment list.
									if (isPDFMerge) {
										listFilesToSend = new ArrayList<>();
										for (EmailInvoiceInfo eii : listFilesToSendPerEmail.get(emailAddress)) {
											if (eii.getListFilesToSend() != null && !eii.getListFilesToSend().isEmpty()) {
												String folderExport = new File(eii.getListFilesToSend().get(0)).getParent();
												List<String> listFilesToMerge = ABSUtil.getFilesInCreationTimestampOrder(
														eii.getListFilesToSend());
												// With the invoice-script module, only names
												// containing ".PDF" (in any case) are merged. Other
												// files are attached unchanged alongside the merged
												// PDF.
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
										pdBusinessUnit.loadInfo(invoices.get(0).getInvoiceBusinessUnit());
										String pdfTemplatePath = invoices.get(0).getInvoiceBusinessUnit().getInvoicePdfTemplate();
										// Duplicates are removed before the overlay because the
										// overlay rewrites each file in place. A repeated path
										// would be stamped twice.
										listFilesToSend = listFilesToSend.stream().
												distinct().
												collect(Collectors.toCollection(ArrayList::new));
										if (pdfTemplatePath != null && !pdfTemplatePath.isEmpty()) {
											if (!listFilesToSend.isEmpty()) {
												for (String fileToSend : listFilesToSend) {
													// Files whose names contain "acceptgiro" are never
													// overlaid. A failed overlay is logged and the
													// original file is sent.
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
											// The subject uses the ii left over from the grouping
											// loop, not an entry of the current address. A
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
												// Numbers from every address in this run are
												// substituted, not only those of the current
												// recipient.
												subject = replaceInvoiceNumberInEmailSubjectTemplate(subject, listInvoiceNumbers);
											}
											
											// Optional pause in milliseconds before each email,
											// taken from the email setting.
											if (es.getDelay() > 0) {
												Thread.sleep((long)es.getDelay());
											}
											mailSender.sendEmail(to, cc, bcc, es
													.getFromAccount(), subject, 
													es.getBody(), fileVector);
										} catch (Exception eSend){
											msg = ABSUtil.getCurrentDateTimeToString() + " " +
													res.getString("Invoice") + " " +
													firstInvoiceHeader.getInvoiceNumber() + 
													" cannot be sent by Email to: " +
													emailAddress + "!" + "\nError: " + eSend.getMessage();
											messages.add(new MailMessage(msg, true));
											writeInLogFileAsError(raLogFile, msg, log, proxyPL);
											// A failed send skips the status updates for this
											// address only. The remaining addresses are still
											// attempted and the run can still commit.
											continue;
										}
										for (Iterator iterator = listFilesToSendPerEmail.get(emailAddress).iterator(); iterator.hasNext();) {
											EmailInvoiceInfo emailInvoiceInfo = (EmailInvoiceInfo) iterator.next();
											// Marks every invoice in the group with email status
											// 2, including consolidated children. The recipient
											// address is stored only when the header had none.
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
										String message = writeMsgSent(log,proxyPL,firstInvoiceHeader.getInvoiceNumber(),firstInvoiceHeader.getDebtor().getNumber(),firstInvoiceHeader.getDebtor().getName(),emailAddress,listFilesToSend,true,res);
										messages.add(new MailMessage(message,false));
										// keep a sent PayByList document by renaming it with a timestamp
										SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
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
								// The fax goes to the first invoice's number. On success, every
								// invoice in the run gets fax status 2, not only those whose files
								// were found.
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
							// Only fax runs took the lock, so only they release it. notifyAll
							// wakes any thread that waits on it.
							if (!sendEmail){
								synchronized (faxLock) {
									faxLock.setLocked(false);
									faxLock.notifyAll();
								}
							}
						}

						// no commit when a file to send was missing or unreadable
						if (!error) {
							Transaction.commit();
						}
			} catch (Exception ex) {
				msg = (debug ? ABSUtil.getCurrentDateTimeToString() + " " : "")
						+ res.getString("Invoice") + " " + firstInvoiceHeader.getInvoiceNumber()
						+ " "
						+ res.getString("cannot_be_sent_") + " " + ex.getMessage();
				ExceptionHandlerServer.handleWithLogOnly(ex, msg);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		} finally {
			// The log writer exists only when no raLogFile was passed, and it is always closed
			// here.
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
	

}

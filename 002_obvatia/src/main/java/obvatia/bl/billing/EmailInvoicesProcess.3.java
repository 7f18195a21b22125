package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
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

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class EmailInvoicesProcess implements MethodObject
{

	IPDInvoiceHeader pdInvoiceHeader;

	IPDEmailSetting pdEmailSetting;

	IPDStatementLine pdStatementLine;
	Session session = AppServer.getCurrentSession();
	MailSender mailSender = null;
	ABSFaxSender faxSender = null;

	static FaxLock faxLock = new FaxLock();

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
		final String faxServer = "0";
		String toEmail = null;
		String toFax = null;
		String subject = null;
		String msg = null;
		InvoiceHeader ih = null;
		OutputStreamWriter log = null;
		ProxyCallbackProgressListener proxyPL = null;
		ABSResourceBundle res = null;
		SimpleDateFormat sdf = new SimpleDateFormat("<yyyyMMdd>_<HHmm>");
		try
		{
			res = ABSResourceBundle.getBundle("SendInvoice_Res", session.getLocale());
			ih = new InvoiceHeader(invoiceHeaderID);
			ih = (InvoiceHeader) pdInvoiceHeader.getInvoiceInfoForExport(ih);
			try
			{
				final String docType = (documentType == 1) ? res.getString("Invoice") : res.getString("Statement");
				Plant plant = session.getCurrentBusinessUnit().getPlant();
				boolean debug = (AppServer.getInstance().getIntSettingValue(plant, "DEBUG_LEVEL") != 0);
				setMailFaxDebugLevel(debug);
				// The log is opened in append mode in UTF-8, so several sends can share one log
				// file. The outermost finally closes it.
				log = new OutputStreamWriter(new FileOutputStream(logName,true), StandardCharsets.UTF_8); 
				proxyPL = new ProxyCallbackProgressListener(pl);
				proxyPL.startProcess();
				proxyPL.setProcessAlreadyStarted();
				boolean faxSended = false;
				boolean faxLocked = false;
				if (!sendEmail)
				{
					// The fax path is serialized across all instances through the static faxLock:
					// a second caller that finds it locked logs msgFaxLocked and returns at once
					// instead of waiting. Only the caller that set the lock reaches the finally
					// block that clears it.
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
						pdfExportPath = AppServer.getInstance().getStringSettingValue(plant, "PDFEXPORTPATH");
						// Makes sure the export path ends with a separator, so "C:\pdf" and
						// "C:\pdf\" both give the folder C:\pdf\<debtor number>\.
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
					int comportNumber = 1;
					int flowcontrol = 1;
					String modemInitString = null;
					if (!sendEmail)
					{
						// The COM port, flow control and modem init string are read only for fax;
						// the defaults of 1 are never used by the e-mail path.
						comportNumber = EmailInvoicesProcess.getComport();
						flowcontrol = EmailInvoicesProcess.getFlowControl();
						modemInitString = EmailInvoicesProcess.getModemInitString();
					}
					if (sendEmail)
					{
						setMailSettingsPerBU(plant, res, null, session.getCurrentBusinessUnit(), proxyPL, log);
						SelectionCriteria sc = getSelectionCriteriaForEmailSettings(documentType, session.getCurrentBusinessUnit());
						ArrayList<EmailSetting> alEmailSettings = pdEmailSetting.getCollection(sc);
						// Exactly one e-mail setting must match the document type and business
						// unit; none or several stops the run with an exception that the outer
						// catch logs.
						if (alEmailSettings == null || alEmailSettings.size() != 1)
						{
							msg = res.getString("Email_Settings_for") + " " + session.getCurrentBusinessUnit().getPlant().getCode() + " "
									+ res.getString("for_document_type") + " " + docType + " " + res.getString("not_defined_process");
							writeMsg(log, proxyPL, msg, true);
							throw new Exception(msg);
						}
						emailSetting = alEmailSettings.get(0);
						// The subject placeholders #B, #D and #N are detected here, and
						// calculateEmailSubject later replaces them with bill-to numbers,
						// deliver-to numbers and invoice numbers.
						if (emailSetting.getSubject().contains("#B"))
							hasBillToTemplate = true;
						if (emailSetting.getSubject().contains("#D"))
							hasDelToTemplate = true;
						if (emailSetting.getSubject().contains("#N"))
							hasInvoiceNumberTemplate = true;
					}
					if (sendEmail)
					{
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
					listInvoicesToSend.add(ih);
					ArrayList<Long> listDelToCustomers = null;
					ArrayList<Long> listBillToCustomers = null;
					ArrayList<Long> listInvoiceNumbers = null;
					boolean isConsolidated = false;
					// A statement (type 2) whose debtor wants invoice copies also sends the PDFs
					// of each invoice listed on it, looked up by statement number and fetched as
					// type 1 documents.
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
							// Skips earlier merged "..._InvoiceCopies" output so a resend does not
							// attach or re-merge the previous merge result.
							if (!file.contains("InvoiceCopies"))
							{
								File f = new File(file);
								if (!f.exists() || !f.canRead())
								{
									msg = res.getString("Error_while_sending3") + (sendEmail ? res.getString("email") : res.getString("fax")) + " "
											+ docType + " " + ih.getInvoiceNumber() + "." + " " + res.getString("File_s_") + " " + file + " "
											+ res.getString("not_found_");
									writeMsg(log, proxyPL, msg, true);
									throw new Exception(msg);
								}
								listFilesToSend.add(file);
							}
						}
						// These lists are rebuilt on every pass and filled from ih, the main
						// document, not ihToSend, so after the loop each holds at most one number.
						if (hasDelToTemplate)
						{
							listDelToCustomers = new ArrayList<Long>();
							if (!listDelToCustomers.contains(ih.getCustomer().getNumber()))
								listDelToCustomers.add(ih.getCustomer().getNumber());
						}
						// A parent header ID of -999 marks a document that is not part of a
						// consolidation. Consolidated documents also carry the bill-to number when
						// only the deliver-to placeholder is used.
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
							// The invoice number is put in the subject only for a standalone
							// document or for the parent of a consolidation, which is its own
							// parent.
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
						// When merging is also requested, all collected files become one
						// Statement_<number>_InvoiceCopies.PDF in the debtor folder, and that
						// single file replaces the attachment list.
						if (documentType == 2 && ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies()
								&& ih.getDebtor().getCustomerBillingInfo().isMergePDF())
						{
							orderInvoicesForMerge(listFilesToSend);
							final ArrayList<String> alFiles = new ArrayList<String>();
							PdfUtils.mergePdfFiles(folderExport + "Statement_" + ih.getInvoiceNumber() + "_InvoiceCopies.PDF", listFilesToSend);
							alFiles.add(folderExport + "Statement_" + ih.getInvoiceNumber() + "_InvoiceCopies.PDF");
							listFilesToSend = alFiles;
						}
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
							msg = res.getString("Invoice") + " " + ih.getInvoiceNumber() + " " + res.getString("cannot_be_sent_No");
							writeMsg(log, proxyPL, msg, true);
							return;
						}
						subject = emailSetting.getSubject();
						// replace calculated parameters
						subject = calculateEmailSubject(hasBillToTemplate, hasDelToTemplate, hasInvoiceNumberTemplate, listDelToCustomers,
								listBillToCustomers, listInvoiceNumbers, isConsolidated, subject);
						// The optional per-setting delay, in milliseconds, is applied before every
						// message.
						if (emailSetting.getDelay() > 0)
							Thread.sleep(emailSetting.getDelay());
						mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), subject, emailSetting.getBody(), fileVector);
						writeMsgSent(log, proxyPL, ih.getInvoiceNumber(), ih.getDebtor().getNumber(), ih.getDebtor().getName(), toEmail, listFilesToSend,
								true, res);
						// set E-mail status to sent
						pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILSTATUS", ih.getID(), Integer.valueOf(2), 4);
						// After an e-mail, PayByList.pdf is renamed with a timestamp, for example
						// PayByList_<20240131>_<1405>.pdf, so the next send to this debtor does
						// not attach it again. A failed rename is only logged.
						File payByListFile = new File(folderExport, "PayByList.pdf");
						File newName = new File(folderExport, "PayByList_" + sdf.format(Calendar.getInstance().getTime()) + ".pdf");
						final boolean renamePayByList = payByListFile.renameTo(newName);
						if (!renamePayByList)
							ExceptionHandlerServer.addToLogOnly(res.getString("Cannot_send_invoices"));
					}
					else
					{
						if (listFilesToSend != null && listFilesToSend.size() > 0)
						{
							faxSender.initialize(faxServer, toFax, comportNumber, modemInitString, flowcontrol, plant.getName());
							msg = res.getString("Calling") + " " + toFax + "...";
							writeMsg(log, proxyPL, msg, false);
							try
							{
								// A fax that returns false or throws is logged, but the method
								// still returns normally and the status is not changed.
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
					// Clears the fax lock on every exit from the inner try, including early
					// returns and exceptions, so a failed fax run cannot leave later fax sends
					// refused. The faxLocked early return happens before this try, so a refused
					// caller never clears a lock held by another.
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
				// Errors after the log is opened are logged on the server with the invoice number
				// and are not passed to the caller, even though the method declares
				// ServerArchipelException.
				msg = res.getString("Invoice") + " " + ih.getInvoiceNumber() + " " + res.getString("cannot_be_sent_") + " " + ex.getMessage();
				ExceptionHandlerServer.handleWithLogOnly(ex, msg);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		finally
		{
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
		return sendAllInvoices(null, null, invoices, documentType, sendEmail,
				session, pdInvoiceHeader, pdEmailSetting, pdBusinessUnit, null, raLogFile, pdRouteTransaction,
				pdStatementLine, pdCustomer);
	}
}

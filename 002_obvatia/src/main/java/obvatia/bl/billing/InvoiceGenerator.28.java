package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.delivery.Status;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@SuppressWarnings("rawtypes")
@Service
@Scope("prototype")
@Deprecated
public class InvoiceGenerator extends InvoiceGenerator_Rent
{
	public void generateClientExcessAmountInvoices(ProxyCallbackProgressListener proxyPL, ArrayList customers, Date invoiceDate) throws ServerArchipelException
	{
		ScheduledProcessLogFile logProcessing = null;
		try
		{
			NumberFormat nf0 = NumberFormat.getInstance();
			NumberFormat nf1 = NumberFormat.getInstance();
			// create a new applicationaccess_log_record
			int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(session.getCurrentBusinessUnit().getPlant());
			long absLogProcessJobID = -1;
			if (settingLogDestination > -1 && settingLogDestination != 1)
			{
				LogProcessJob logProcessJob =Main.getBean(LogProcessJob.class);
				ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("ClientExcessAmount");
				AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
				if (absLogProcessJob != null) absLogProcessJobID = absLogProcessJob.getID();
			}
			String prefix = "ClientExcessAmountInvoices";
			logProcessing = new ScheduledProcessLogFile(prefix, sdf.format(Calendar.getInstance().getTime()), absLogProcessJobID, settingLogDestination);
			if (customers == null)
				return;
			// retrieve invoice line types
			if (retrievePlantInvoiceLineTypes(proxyPL))
			{
				if (statusInvoice == null)
				{
					statusInvoice = new Status();
					statusInvoice.setStatusType("IN");
					statusInvoice.setCode("1");
					pdStatus.loadByUniqueIndex(statusInvoice);
				}
				showMessage(proxyPL, logProcessing, res.getString("logClientExcessAmountInvoices"));
				SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy");
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				String hlp = sdf.format(Calendar.getInstance().getTime());
				showMessage(proxyPL, logProcessing, res.getString("logDateTime") + hlp);
				showMessage(proxyPL, logProcessing, res.getString("logUser")+session.getSysUserProfile().getName());
				showMessage(proxyPL, logProcessing, ABSUtil.RightPad("",60, ' '));
				showMessage(proxyPL, logProcessing, ABSUtil.RightPad(res.getString("logCustomer"),10, ' ') +
						ABSUtil.RightPad("",5, ' ') +
						ABSUtil.RightPad("",16, ' ') +
						ABSUtil.RightPad("",5, ' ') +
						ABSUtil.RightPad(res.getString("logInvoiceDate"),12, ' ') +
						ABSUtil.RightPad("",5, ' ') +
						ABSUtil.RightPad(res.getString("logAmount"),8, ' ')
					);
				showMessage(proxyPL, logProcessing, ABSUtil.RightPad("-",60, '-'));
		        nf0.setMinimumFractionDigits(0);
		        nf0.setMaximumFractionDigits(0);
		        nf0.setParseIntegerOnly(true);
		        nf0.setGroupingUsed(false);
		        nf1.setMinimumFractionDigits(2);
		        nf1.setMaximumFractionDigits(2);
		        nf1.setParseIntegerOnly(true);
		        nf1.setGroupingUsed(false);
				
				// select the excess amount invoice headers of the customers
				ArrayList customersList = pdCustomer.getCustomersForClientExcessAmountInvoice(customers);
				if (customersList != null && customersList.size() > 0)
				{
					// start the progress bar
					proxyPL.setNoOfUnitsBar(customersList.size());
					Iterator it = customersList.iterator();
					InvoiceHeader ih = null;
					long delToCustomerID = -1;
					long prevDelToCustomerID = -1;
					boolean delToCustomerChanged = false;
					long clientNumber = -1;
					long prevClientNumber = -1;
					boolean clientNumberChanged = false;
					InvoiceHeader invoiceHeader = null;
					int invoiceLineSubType = -1;
					int prevInvoiceLineSubType = -1;
					InvoiceLineVarious invoiceLine = null;
					InvoiceLineType ilt = new InvoiceLineType(29L);
					ArrayList invoiceLines = new ArrayList();
					ArrayList invoiceLinesExcessAmountToBeUpdated = new ArrayList();

					String taxGroupCode = "";
					String prevTaxGroupCode = "";
					boolean taxGroupCodeChanged = false;
					double amount = 0;
					TaxGroup taxGroup = null;
					boolean firstTime = true;
					InvoiceHeader prevIh = null;
					java.sql.Date startDate = null;
					java.sql.Date endDate = null;
					try
					{
						while(it.hasNext())
						{
							ih = (InvoiceHeader)it.next();
							delToCustomerID = ih.getCustomer().getID();
							if (delToCustomerID == prevDelToCustomerID) 
							{
								startDate =(startDate == null)? ih.getStartDate(): ABSUtil.getMinDate(startDate, ih.getStartDate());
								endDate = (endDate == null)? ih.getEndDate(): ABSUtil.getMaxDate(endDate, ih.getEndDate());
							}
							clientNumber = ih.getInvoiceHeaderClient().getClient().getClientNumber();
							invoiceLineSubType = ih.getEDIMethod();
							taxGroupCode = ih.getAccountingString();
							delToCustomerChanged = delToCustomerID != prevDelToCustomerID;
							clientNumberChanged = clientNumber != prevClientNumber;
							boolean invoiceLineSubTypeChanged = invoiceLineSubType != prevInvoiceLineSubType;
							if (taxGroupCode != null)
								taxGroupCodeChanged = !taxGroupCode.equals(prevTaxGroupCode);
							if ((! firstTime) && (clientNumberChanged || invoiceLineSubTypeChanged || taxGroupCodeChanged || delToCustomerChanged))
							{
								invoiceLine = createVariousInvoiceLine( null, null, ilt, invoiceHeader, 
										String.valueOf(prevIh.getInvoiceHeaderClient().getClient().getClientNumber()), 
										prevIh.getInvoiceHeaderClient().getClient().getName(), 
										0, 0, 0, (-1) * amount, 0, 
										session.getCurrentBusinessUnit().getID(), "");
								if (prevIh.getEDIMethod() == 0)
									invoiceLine.setInvoiceLineSubType(2L);
								else
									invoiceLine.setInvoiceLineSubType(3L);
								taxGroup = pdTaxGroup.getTaxGroupForCode(prevTaxGroupCode, prevIh.getCustomer().getCountry().getID());
								taxGroup.setCode(prevTaxGroupCode);
								invoiceLine.setTaxGroup(taxGroup);
								invoiceLine.setAllAdjustments(invoiceLinesExcessAmountToBeUpdated);
								invoiceLines.add(invoiceLine);
								amount = 0;
								invoiceLinesExcessAmountToBeUpdated = new ArrayList();
							}
							if (delToCustomerChanged)
							{
								// write the invoice of the previous customer
								if (invoiceHeader != null)
								{
									invoiceHeader.setInvoiceLines(invoiceLines);
									createTAXInvoiceLines( null, null, invoiceHeader);
									invoiceHeader.setStartDate(startDate);
									invoiceHeader.setEndDate(endDate);
									invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
									invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));
									invoiceHeader.setStartYear(ABSUtil.getYearNumberOfWeek(startDate));
									invoiceHeader.setEndYear(ABSUtil.getYearNumberOfWeek(endDate));
									saveInvoiceHeader( null, null, null, invoiceHeader, "", false, false, false, false, true, false);
									showMessage(proxyPL, logProcessing, ABSUtil.RightPad(nf0.format(invoiceHeader.getCustomer().getNumber()),10, ' ') +
											ABSUtil.RightPad("",5, ' ') +
											ABSUtil.RightPad(invoiceHeader.getCustomer().getName(),16, ' ', true) +
											ABSUtil.RightPad(nf1.format(invoiceHeader.getPreBilledAmount()),8, ' ')
										);
									invoiceLines = new ArrayList();
								}

								invoiceHeader = createInvoiceHeader(ih.getCustomer(), ih.getCustomer().getDebtor().getInvoiceAddress(), 
										new InvoiceFrequency(200L), null, null, null,
										session.getCurrentBusinessUnit(), 7, 
										ih.getStartDate(), ih.getEndDate(), invoiceDate, null, null, null, false);
								startDate = null;
								endDate = null;
								if (startDate == null) startDate = ih.getStartDate();
								if (endDate == null) endDate = ih.getEndDate();
							}
							prevDelToCustomerID = delToCustomerID;
							prevClientNumber = ih.getInvoiceHeaderClient().getClient().getClientNumber();
							prevInvoiceLineSubType = ih.getEDIMethod();
							prevTaxGroupCode = taxGroupCode;
							prevIh = ih;
							
							invoiceLinesExcessAmountToBeUpdated.add(Long.valueOf(ih.getSystemUserID()));
							amount += ih.getSumInvoiceLineAmounts();
							proxyPL.incrementBar();
							firstTime = false;
						}
						if (invoiceHeader != null)
						{
							// write last invoice
							invoiceLine = createVariousInvoiceLine( null, null, ilt, invoiceHeader, 
									String.valueOf(prevIh.getInvoiceHeaderClient().getClient().getClientNumber()), 
									prevIh.getInvoiceHeaderClient().getClient().getName(), 
									0, 0, 0, (-1) * amount, 0, 
									session.getCurrentBusinessUnit().getID(), "");
							if (prevIh.getEDIMethod() == 0)
								invoiceLine.setInvoiceLineSubType(2L);
							else
								invoiceLine.setInvoiceLineSubType(3L);
							taxGroup = pdTaxGroup.getTaxGroupForCode(prevTaxGroupCode, prevIh.getCustomer().getCountry().getID());
							if(taxGroup != null)
							{
								taxGroup.setCode(prevTaxGroupCode);
							}
							invoiceLine.setTaxGroup(taxGroup);
							invoiceLine.setAllAdjustments(invoiceLinesExcessAmountToBeUpdated);
							invoiceLines.add(invoiceLine);
							invoiceHeader.setInvoiceLines(invoiceLines);
							createTAXInvoiceLines( null, null, invoiceHeader);
							invoiceHeader.setStartDate(startDate);
							invoiceHeader.setEndDate(endDate);
							invoiceHeader.setStartWeek(ABSUtil.getWeekNumber(startDate));
							invoiceHeader.setEndWeek(ABSUtil.getWeekNumber(endDate));
							invoiceHeader.setStartYear(ABSUtil.getYearNumberOfWeek(startDate));
							invoiceHeader.setEndYear(ABSUtil.getYearNumberOfWeek(endDate));
							saveInvoiceHeader( null, null, null, invoiceHeader, "", false, false, false, false, true, false);
							showMessage(proxyPL, logProcessing, ABSUtil.RightPad(nf0.format(invoiceHeader.getCustomer().getNumber()),10, ' ') +
									ABSUtil.RightPad("",5, ' ') +
									ABSUtil.RightPad(invoiceHeader.getCustomer().getName(),16, ' ', true) +
									ABSUtil.RightPad("",5, ' ') +
									sdf2.format(invoiceHeader.getInvoiceDate()) +
									ABSUtil.RightPad("",5, ' ') +
									ABSUtil.RightPad(nf1.format(invoiceHeader.getPreBilledAmount()),8, ' ')
								);
						}
						Transaction.commit();
					}
					catch (Exception ex)
					{
						ExceptionHandlerServer.handle(ex);
						Transaction.rollback();
					}
				}
			}
		}
		finally
		{
			try
			{
				if (proxyPL != null) proxyPL.endProcess(session);
				if (logProcessing != null) logProcessing.end();
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}
		}
	}
}

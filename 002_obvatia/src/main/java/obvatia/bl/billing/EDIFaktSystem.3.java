package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.PDGenericInvoiceHeaderForExport;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class EDIFaktSystem implements MethodObject
{
	private ABSResourceBundle res1;
	protected Session session = AppServer.getCurrentSession();
	protected BusinessUnit businessUnit;

	// Persistent data objects
	protected IPDBusinessUnit pdBusinessUnit;
	protected IPDPlant pdPlant;
	protected IPDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;
	protected IPDInvoiceLineType pdInvoiceLineType;
	protected SimpleDateFormat dateTimeFormat1 = new SimpleDateFormat("dd.MM.yyyy HH':'mm':'ss");
	private NumberFormat nf0;
	private boolean hasEdiFaktOIO;

	private HashMap invoiceLineTypesDesc = null;
	
	public void exportInvoicesToEDIFaktOIO(ProxyCallbackProgressListener pl, PlantProcess plantprocess, 
			int ediMethod, Date fromDate, Date toDate, 
			long minDebtorNr, long maxDebtorNr,
			long minPayByNr, long maxPayByNr,
			long minInvoiceFrequency, long maxInvoiceFrequency,
			String minCluster, String maxCluster,
			long invoiceJobSchedulerID) throws ServerArchipelException 
	{
		Plant plant = null;
		if (plantprocess == null)
		{
			this.businessUnit = new BusinessUnit(this.session.getCurrentBusinessUnit().getID());
			this.pdBusinessUnit.loadInfo(businessUnit);
			this.pdPlant.loadInfo(businessUnit.getPlant());
			plant = this.businessUnit.getPlant();			
		}
		else
		{
			plant = plantprocess.getPlant();
			this.pdPlant.loadInfo(plant);			
		}
		
		ArrayList types = this.pdInvoiceLineType.getCollection(null);  //todo consider to create a persistent object for this class so InvoiceLineType or remove the getDescription()
		Iterator tit = types.iterator();
		this.invoiceLineTypesDesc = new HashMap();
		while (tit.hasNext()) {
			InvoiceLineType ilt = (InvoiceLineType)tit.next();
			this.invoiceLineTypesDesc.put(String.valueOf(ilt.getType()), ilt.getDescription(plant.getLanguage())!=null&&plant.getLanguage()!=null&&ilt.getDescription(plant.getLanguage()).getDescription()!=null?ilt.getDescription(plant.getLanguage()).getDescription():"");
		}
		
		try
		{
			// If the module lookup throws, the error is only logged and hasEdiFaktOIO keeps its
			// previous value (false on a fresh prototype instance), so the export silently does
			// nothing.
			this.hasEdiFaktOIO = AppServer.getInstance().hasModule(plant.getCode(), "EDIFAKTOIO");
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "EDIFAKTOIO");
		}  
		if (!this.hasEdiFaktOIO) return;
		
		boolean exportedFromScheduledProcess = plantprocess != null;
		ScheduledProcessLogFile logEDI = null;
		ScheduledProcessLogFile logOIO = null;
		ScheduledProcessLogFile logERR = null;
		try 
		{						
			// Log files are created when called from a scheduled process or with a positive
			// invoiceJobSchedulerID; in the second case plantprocess may still be null, and these
			// lines dereference it.
			if (exportedFromScheduledProcess || invoiceJobSchedulerID > 0)
			{
				logEDI = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName() + "_EDI", ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Ok", 3, ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));    
				logOIO = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName() + "_OIO", ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Ok", 3, ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));    
				logERR = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantprocess.getLastRun()), "_Failed", 3, ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant()));    
			}

			String sExportDirName = AppServer.getInstance().getStringSettingValue(plant, "EDIFAKTDIRECTORY");
			if (sExportDirName == null) 
			{
				// Every later "scheduled or job" branch writes to logEDI, logOIO or logERR without
				// a null check, so it relies on the log files created above.
				if (exportedFromScheduledProcess || invoiceJobSchedulerID > 0)
					logERR.addMessageLine(this.res1.getString("sysSettingNotDefined"));
				else
				{
					if (pl != null)
						pl.setErrorMessage(this.res1.getString("sysSettingNotDefined"));
				}
				
				return;
			}
			
			File exportDirName = new File(sExportDirName);
			if (!exportDirName.exists())
			{
				//______ then we create the directory
				boolean created = exportDirName.mkdirs();
				if (!created) 
				{
					throw new ServerArchipelException("File " + exportDirName.getName()  +  " cannot be created!");
				}
			}
			
			ArrayList invoices = new ArrayList();
			// Interactive calls filter by all the range arguments; a scheduled run selects only by
			// invoiceJobSchedulerID and ignores the date, debtor, pay-by, frequency and cluster
			// ranges.
			if (!exportedFromScheduledProcess)
				invoices = this.pdGenericInvoiceHeaderForExport.getInvoicesForEDIFaktOIO(ediMethod, fromDate, toDate, minDebtorNr, maxDebtorNr, minPayByNr, maxPayByNr, minInvoiceFrequency, maxInvoiceFrequency, minCluster, maxCluster, invoiceJobSchedulerID);
			else
				invoices = this.pdGenericInvoiceHeaderForExport.getInvoicesForEDIFaktOIO(null, invoiceJobSchedulerID); 
			
			String line1 = this.res1.getString("exportEDIOIO");
			String line2 = this.res1.getString("export") + ' ' + this.res1.getString("date-time") + ' ' + ABSUtil.getFixLengthString(dateTimeFormat1.format(new Date(System.currentTimeMillis())), 24);
			String line3 = this.res1.getString("user") + ' ' + session.getSysUserProfile().getName();
			// line5 repeats the "Customer" label in two columns, padded to 33 and 10 characters.
			String line5 = formatString(this.res1.getString("Customer"), 33, true) + ' ' + formatString(this.res1.getString("Customer"), 10);
			String lineSeparator = formatString("", 80, '-');
			
			// --------10--------20--------30--------40--------50--------60--------70--------80
			//Invoice #      Date       BillTo  PayBy   Name                  Amt.   Cur.
			//999987654321 00.00.00  99988888     2   -----------------------------------------
			StringBuffer headers = new StringBuffer("");						
			// Column widths here (12, 10, 9, 9, 20, 8, 8, each followed by one space) must match
			// the widths used for each invoice row below, or the report columns drift apart.
			headers.append(formatString(this.res1.getString("Invoice") + ' ' + "#", 12) + ' ');
			headers.append(formatString(this.res1.getString("invDate"), 10) + ' ');
			headers.append(formatString(this.res1.getString("billTo"), 9, true) + ' ');
			headers.append(formatString(this.res1.getString("payBy"), 9) + ' ');
			headers.append(formatString(this.res1.getString("name"), 20) + ' ');
			headers.append(formatString(this.res1.getString("invAmt"), 8, true) + ' ');
			headers.append(formatString(this.res1.getString("currency"), 8, true) + ' ');			

			if (!exportedFromScheduledProcess && invoiceJobSchedulerID <= 0)
			{
				//____ Display
				if (pl != null)
				{
					pl.setMessage(line1);
					pl.setMessage(line2);
					pl.setMessage(line3);
					pl.setMessage(""); //empty row
					pl.setMessage(headers.toString());
					pl.setMessage(line5);
					pl.setMessage(lineSeparator);
				}
			}
			else
			{
				logEDI.addMessageLine(line1);
				logEDI.addMessageLine(line2);
				logEDI.addMessageLine(line3);
				logEDI.addMessageLine(""); //empty row
				logEDI.addMessageLine(headers.toString());
				logEDI.addMessageLine(line5);
				logEDI.addMessageLine(lineSeparator);

				logOIO.addMessageLine(line1);
				logOIO.addMessageLine(line2);
				logOIO.addMessageLine(line3);
				logOIO.addMessageLine(""); //empty row
				logOIO.addMessageLine(headers.toString());
				logOIO.addMessageLine(line5);
				logOIO.addMessageLine(lineSeparator);
			}
		
			int c_oio = 0;
			int c_edi = 0;
			int invoiceEDIMethod = 0;
			
			try
			{
				if (invoices.size() > 0)
				{              
					Iterator it = invoices.iterator();
					if (pl != null)
						pl.setNoOfUnitsBar(invoices.size());

					while (it.hasNext()) 
					{
						InvoiceHeader ih = (InvoiceHeader) it.next();
						StringBuffer ln = new StringBuffer("");
						if (ih != null)
						{
							//______ write report & create files
							invoiceEDIMethod = writeInvoiceToFile(ih, exportDirName, logEDI, logOIO, logERR, exportedFromScheduledProcess);
                            try
                            {
                            	// An invoice whose ID differs from its parent ID gets its EDIDate
                            	// stamped directly; an invoice that is its own parent is the
                            	// consolidated one and is updated through the consolidated path.
                            	if (ih.getID() != ih.getParentInvoiceHeaderID())
                            		((PDGenericInvoiceHeaderForExport) this.pdGenericInvoiceHeaderForExport).updateColumn("invoiceheaderediinfo", "InvoiceHeader_ID", Long.valueOf(ih.getID()), "EDIDate", new Date(System.currentTimeMillis()), 1);
                            	else
                            		// consolidated invoice
                            		this.pdGenericInvoiceHeaderForExport.updateEDIForConsolidatedInvoices(ih.getID());

                            	// Each invoice is committed on its own, so a failure rolls back
                            	// only that invoice's EDI stamp and the loop goes on with the next
                            	// one.
                            	Transaction.commit();
                            }
                            catch(Exception e)
                            {
                            	ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            					Transaction.rollback();
                            }
							
							// The row is built after the file is written and the EDI date
							// committed, so a row is printed even if the stamp was rolled back.
							ln.append(formatString(this.nf0.format(ih.getInvoiceNumber()), 12) + ' ');
							ln.append(formatString(ih.getInvoiceDate().toString(), 10) + ' ');
							ln.append(formatString(this.nf0.format(ih.getDebtor().getNumber()), 9, true) + ' ');
							
							// The name column shows the pay-by customer when there is one,
							// otherwise the debtor; the pay-by number column is left blank in that
							// case.
							if (ih.getPayByCustomer() != null)
							{
								ln.append(formatString(this.nf0.format(ih.getPayByCustomer().getNumber()), 9) + ' ');
								ln.append(formatString(ih.getPayByCustomer().getName(), 20)+ ' ');
							}
							else
							{
								ln.append(formatString("", 9) + ' ');
								ln.append(formatString(ih.getDebtor().getName(), 20)+ ' ');
							}
							
							// The amount is padded to 8 characters; the formatting is not shown
							// here, so it is unknown whether longer values are cut or widen the
							// row.
							ln.append(formatString(String.valueOf(ih.getPayThisAmount()), 8, true) + ' ');
							ln.append(formatString(ih.getCurrency().getCode(), 8, true) + ' ');

							if (!exportedFromScheduledProcess && invoiceJobSchedulerID <= 0)
							{
								if (pl != null)
								{
									pl.setMessage(ln.toString());
									pl.incrementBar();
								}
							}
							else
							{
								// 3 = EDIFACT, 4 = OIO
								if (invoiceEDIMethod == 3)
								{
									logEDI.addMessageLine(ln.toString());
									c_edi++;
								}
								if (invoiceEDIMethod == 4)
								{
									logOIO.addMessageLine(ln.toString());
									c_oio++;
								}
							}
						}
					}
				}
			}
			catch(ProcessCancelledException ex2)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex2, ex2.getMessage());
				try
				{
					// This branch checks only exportedFromScheduledProcess, so a job-scheduler
					// call without a plant process goes to pl, which may be null here.
					if (exportedFromScheduledProcess)
						logERR.addMessageLine(ex2.getMessage());
					else
						pl.setErrorMessage(ex2.getMessage());
				}
				catch(ServerArchipelException e)
				{
					ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				}
				catch(ProcessCancelledException e)
				{
					ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				}
			}

			if (!exportedFromScheduledProcess && invoiceJobSchedulerID <= 0)
			{
				if (pl != null)
					pl.setMessage(lineSeparator);
			}
			else
			{
				logEDI.addMessageLine(lineSeparator);
				logOIO.addMessageLine(lineSeparator);
			}

			if (!exportedFromScheduledProcess && invoiceJobSchedulerID <= 0)
			{
				if (pl != null)
					pl.setMessage(this.res1.getString("totalNumberOfInvoices") + ' ' + invoices.size());
			}
			else
			{
				logEDI.addMessageLine(this.res1.getString("totalNumberOfInvoices") + ' ' + String.valueOf(c_edi));
				logOIO.addMessageLine(this.res1.getString("totalNumberOfInvoices") + ' ' + String.valueOf(c_oio));
			}
		}
		catch(RuntimeException e) {
			throw e;
		}
		catch(Exception e) 
		{
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			try
			{
				// Without a progress listener the error is only logged, even when logERR exists.
				if (pl != null)
					showMessage(pl, logERR, true, e.getMessage(), exportedFromScheduledProcess);
			} 
			catch(IOException e2) {ExceptionHandlerServer.handleWithLogOnly(e2, e2.getMessage());}
		}
		finally
		{
			// The log files are ended in the finally block so they are closed on success, early
			// return and error alike; an exception from one end() skips the remaining ones.
			try
			{
				if (logEDI != null)
					logEDI.end();
				if (logOIO != null)
					logOIO.end();
				if (logERR != null)
					logERR.end();

			}
			catch(Exception ex){ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());}
		}
	}



}

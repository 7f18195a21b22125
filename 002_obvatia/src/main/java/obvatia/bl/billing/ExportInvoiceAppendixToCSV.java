package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDCSVExport;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * This class adds invoice appendix lines as {@link CSVExport} objects to the database through the
 * {@link IPDCSVExport} class and writes the stored {@link CSVExport} records per bill-to customer into CSV files.
 * 
 */
@Service
@Scope(value = "prototype")
public class ExportInvoiceAppendixToCSV
  implements MethodObject
{
	/** Contains the {@link ABSResourceBundle} of this class. */
	protected ABSResourceBundle	res;

	/** String used as a separator for the customer invoice CSV-file*/
	public String SEPARATOR = ",";

	/** Constant for CRLF */
	public static final String	CRLF	= "\r\n";
	/** Constant for CR */
	public static final String	CR		= "\r";
	/** Constant for LF */
	public static final String	LF		= "\n";
	/** Constant for Space  */
	public static final String	SPACE	= " ";
	/** Constant for Pipe */
	public static final String	PIPE	= "|";
	/** Constant for Tab */
	public static final String	TAB		= "    ";
	/** Constant for extension. */
	public static final String	EXTENSION= ".CSV";
	/** Constant for EMPTY  */
	public static final String	EMPTY	= "\"\"";
	/** Constant for QUOTE. */
	private static final String	QUOTE	= "\"";
	/** Constant for number of decimals */
	public static final int			NO_OF_DECIMALS	= 2;

	/** Contains the export directory. */
	private String							exportDirectory;
	/** Contains the file name prefix . */
	private String							csvFileNamePrefix;
	/** The charset used to write the export. */
	private Charset							asciiCharset;
	/** Contains the name of the charset for the export. */
	protected String						charsetName	= "";
	/** The {@link FileOutputStream} to write the export.*/
	private FileOutputStream		fos;
	/** The {@link OutputStreamWriter} used by the exporttask. */
	private OutputStreamWriter	osw;
	/** Reference to the current {@link Session}. */
	private Session							session	= AppServer.getCurrentSession();
	/** The {@link DateFormat}. */
	private SimpleDateFormat		sdf;
	/** Contains the logging reference for this class. */
	private ScheduledProcessLogFile	logProcessing	= null;
	/** Contains the logging job ID. */
	long								absLogProcessJobID	= -1L;
	/** Remote reference to the CSVExport PD class */
	private IPDCSVExport						pdCSVExport;
	/** Remote reference to the Customer PD class */
	private IPDCustomer							pdCustomer;
	/** Contains the file name prefix for the client CSV files. */
	private String									csvClientFileNamePrefix;
	/** Contains the plant of the last entity that was processed.*/
	Plant												lastPlant;
	/** Contains the logfile name */
	private String									logFileName = "ExportInvoiceAppendixToCSV";
	// Needed for exportToCostsPerWearerCSV method
	/** The previous billToCustomer  */
	private String 									previousBillToCustomer = "";
	/** The previous invoiceNo */
	private String									previousInvoiceNo = "";
	private long 										previousExportNo = -1L;
	
	boolean									hasWearerInvoiceCategory = false;

	public ExportInvoiceAppendixToCSV()
	{
		sdf = new SimpleDateFormat("ddMMyyyy");
		
		try
		{
			// If the module lookup fails, the flag stays false, and costs per wearer export is
			// disabled for this instance.
			hasWearerInvoiceCategory = AppServer.getInstance().hasModule(session
    			.getCurrentBusinessUnit().getPlant().getCode(),"WEARERINVOICECATEGORY"); 
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

	}

	
	
	
	/* ****************************************************************************************************************/	
	/* **************************************** COMMON STUFF ************************************************************/
	/* ****************************************************************************************************************/

	/**
	 * Initializes the objects for a customer invoice CSV-file
	 * 
	 * @throws ServerArchipelException
	 */
	public void initializeExport() throws ServerArchipelException
	{
		res = ABSResourceBundle.getBundle("ExportInvoiceAppendixToCSV_Res");
		int chset = 0;
		Plant plant = session.getCurrentBusinessUnit().getPlant();
		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plant);
    
    // A process log job is created only for log destinations of 0 or higher other than 1.
    // Otherwise absLogProcessJobID stays -1 and closeLog skips the end timestamp update.
    if ((settingLogDestination > -1) && (settingLogDestination != 1))
    {
      LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
      ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("PrintAppendixes");
      AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
      if (absLogProcessJob != null)
      {
        this.absLogProcessJobID = absLogProcessJob.getID();
      }
    }
    
		// The log file name must already be set by the caller, because each export kind switches
		// logFileName before calling this method.
		this.logProcessing = new ScheduledProcessLogFile(this.logFileName, this.sdf.format(Calendar.getInstance().getTime()), this.absLogProcessJobID, settingLogDestination);

		try
		{
			chset = AppServer.getInstance().getIntSettingValue(plant, "EXPORTCHARSET");
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, this.res.getString("msgErrSystemSetting")
					+ " " + "EXPORTCHARSET");
			// When the setting cannot be read, charset setting 0 is used.
			chset = 0;
		}
		charsetName = ABSUtil.getCharsetForSystemSetting(chset);
		asciiCharset = Charset.forName(charsetName);

		try
		{
			// SEPARATOR belongs to this instance, so the semicolon chosen here applies only to this
			// export. It is only the fallback when a customer has no separator of its own.
			if (AppServer.getInstance().getIntSettingValue(plant, "CSVGRIDEXPORTSEPARATOR") == 2)
				SEPARATOR = ";";
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, this.res.getString("msgErrSystemSetting")
					+ " " + "CSVGRIDEXPORTSEPARATOR");
		}
		exportDirectory = "";
		try
		{
			exportDirectory = AppServer.getInstance().getStringSettingValue(plant, "CSVEXPORTDIR");
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, this.res.getString("msgErrSystemSetting")
					+ " " + "CSVEXPORTDIR");
			// When the directory setting cannot be read, exportDirectory is null, whereas a normal
			// read starts from the empty string above.
			exportDirectory = null;
		}
		try
		{
			this.csvFileNamePrefix = AppServer.getInstance().getStringSettingValue(plant,
					"CSVEXPFILENAMEPREFIX");
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, this.res.getString("msgErrSystemSetting")
					+ " " + "CSVEXPFILENAMEPREFIX");
		}
    
		try
		{
			this.csvClientFileNamePrefix = AppServer.getInstance().getStringSettingValue(plant,
					"CSVCLIENTEXPFILEPREFIX");
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, this.res.getString("msgErrSystemSetting")
					+ " " + "CSVCLIENTEXPFILEPREFIX");
		}

		// Remembering the plant lets the export methods skip reinitialising until the session's
		// plant changes.
		lastPlant = plant;
	}

		
	/**
	 * Prepares the export of the given invoice for the given appendix CSV type by inserting the
	 * {@link CSVExport} records into the database.
	 * 
	 * @param InvoiceHeader invoiceHeader
	 * @throws ServerArchipelException
	 */
	public void prepareExport(InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimalsToUse, int appendixCsvType)
			throws ServerArchipelException
	{
		// The appendix types map to export types as follows: 30 maps to 0 (invoice), 36 maps to 1
		// (client) and 37 maps to 2 (costs per wearer). Type 37 is skipped unless the
		// WEARERINVOICECATEGORY module is present. Any other type inserts nothing.
		if (appendixCsvType == 30)
			prepareInvoiceExportWithinTrans(invoiceHeader, csvExportSessionNo, decimalsToUse);
		
		else if (appendixCsvType == 36)
			prepareClientCSVExportWithinTrans(invoiceHeader, csvExportSessionNo, decimalsToUse);
		
		else if (appendixCsvType == 37 && hasWearerInvoiceCategory)
			prepareCostsPerWearerCSVExportWithinTrans(invoiceHeader, csvExportSessionNo, decimalsToUse);

	}

	
	
	
		
	
	/* ****************************************************************************************************************/	
	/* ****************************************** CUSTOMER INVOICE FILE *************************************************/
	/* ****************************************************************************************************************/
	
	
	

	/**
	 * Inserts the invoice appendix lines of the given invoice as {@link CSVExport} records for the given export
	 * session.
	 * 
	 * @param invoiceHeader
	 * @throws ServerArchipelException
	 */
	public void prepareInvoiceExportWithinTrans(InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimalsToUse)
			throws ServerArchipelException
	{
		// Initialises on the first use, and again whenever the current business unit's plant
		// differs from the plant used for the last initialisation. The settings are read per
		// plant.
		if (this.lastPlant == null
				|| !this.lastPlant.equals(session.getCurrentBusinessUnit().getPlant()))
    {
  		this.logFileName = "ExportInvoiceAppendixToCSV";
  		initializeExport();
    }
    
		ArrayList<CSVExport> vInvoiceAppendixCSV = pdCSVExport.getInvoiceAppendixCSV(
				invoiceHeader.getID(), decimalsToUse);

		if (vInvoiceAppendixCSV != null && vInvoiceAppendixCSV.size() > 0)
		{
			Iterator<CSVExport> it = vInvoiceAppendixCSV.iterator();
			CSVExport csvExport;
			while (it.hasNext())
			{
				csvExport = it.next();
				csvExport.setCsvExportSessionNo(csvExportSessionNo);
				csvExport.setCsvExportType(0);

				try
				{
					// A failed insert is logged with priority 1 and the loop continues. The
					// remaining lines of the invoice are still inserted.
					this.pdCSVExport.create(csvExport);
				}
				catch (ServerArchipelException ex)
				{
					try
					{
						addToLog(this.logProcessing,res.getString("msgCouldNotInsert1") + " "
								+ invoiceHeader.getInvoiceNumber() + res.getString("msgCouldNotInsert2")
								+ " " + csvExport.getLineNumber() + " " + res.getString("msgCouldNotInsert3")
								+ " " + csvExport.getCostcenterCode() + " " + res.getString("msgCouldNotInsert4"),
								1);
					}
					catch (Exception e)
					{
						ExceptionHandlerServer.handle(e);
					}
				}
			}
		}
	}

	
	/**
	 * Writes all CSVExport records of the given export session into the invoice, client and, if the module is
	 * available, costs per wearer CSV files.
	 * 
	 */
	public void exportToCSV(long csvExportSessionNo) throws ServerArchipelException
	{
		// The three exports run in order, and each one ends the log in its own finally block.
		// Costs per wearer runs only when the module is present.
		exportToInvoiceCSV(csvExportSessionNo);
		exportToClientCSV(csvExportSessionNo);
		if (hasWearerInvoiceCategory)
			prepareExportToCostsPerWearerCSV(csvExportSessionNo);
	}
	
	
	
	/**
	 * Groups all invoice CSVExport records of the given export session per bill-to customer and writes them into a
	 * file for each customer. The exported records are removed afterwards.
	 * 
	 */
	public void exportToInvoiceCSV(long csvExportSessionNo) throws ServerArchipelException
	{
		try
		{
			if (this.lastPlant == null
					|| !this.lastPlant.equals(session.getCurrentBusinessUnit().getPlant()))
      {  
  			this.logFileName = "ExportInvoiceAppendixToCSV";
  			initializeExport();
      }
			// When the directory does not exist, a message is logged and nothing is written or
			// deleted. The finally block still closes the log.
			File dir = new File(exportDirectory);
			if (!dir.exists())
			{
				addToLog(this.logProcessing,this.res.getString("InvalidCSVEXPORTDIRvalue1")
						+ " " + exportDirectory + " "
						+ this.res.getString("InvalidCSVEXPORTDIRvalue2"),
						1);
				return;
			}

			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("CSVEXPORTSESSIONNO", 1,
					Long.valueOf(csvExportSessionNo), 9);
			sc.addCondition("EXPORTED", 1, "N", 9);
			sc.addCondition("CSVEXPORTTYPE", 1, Byte.valueOf((byte) 0),9);

			// Create a hashtable. The bill-to customer number is key linking to an (ArrayList) of all the related CSV
			// billing details. These lines will be written into the appropriate file.
			ArrayList<CSVExport> listCSVExport = pdCSVExport.getCollection(sc);

			if (listCSVExport == null || listCSVExport.size() == 0)
				return;

			// Records are grouped by bill-to customer. Within one customer, lines keep the order
			// returned by getCollection. Hashtable enumeration order is unspecified, so customers
			// may be processed in any order.
			Hashtable<String, ArrayList<CSVExport>> allInvoicesPerBillToCustomer = new Hashtable<String, ArrayList<CSVExport>>();
			ArrayList<CSVExport> listInvoices = null;

			Iterator<CSVExport> it = listCSVExport.iterator();
			while (it.hasNext())
			{
				CSVExport csvExport = it.next();
				if (allInvoicesPerBillToCustomer.containsKey(csvExport.getBillToCustomerNo()))
					listInvoices = allInvoicesPerBillToCustomer.get(csvExport.getBillToCustomerNo());
				else
					listInvoices = new ArrayList<CSVExport>();
				listInvoices.add(csvExport);
				allInvoicesPerBillToCustomer.put(csvExport.getBillToCustomerNo(), listInvoices);
			}

			// Now generate all the files per customer
			Enumeration<String> allBillToCustomer = allInvoicesPerBillToCustomer.keys();
			while (allBillToCustomer.hasMoreElements()) // While there are unprocessed customers...
			{
				String billToCustomerNo = allBillToCustomer.nextElement();
				// The customer number key must parse as a long. A NumberFormatException is not
				// caught by this method's catch clause, but the finally block still runs.
				String csvFileSeparator = pdCustomer.getCsvFileSeparatorByCustomerNo(Long.parseLong(billToCustomerNo));
				if (csvFileSeparator == null)
					csvFileSeparator = SEPARATOR;
				
				listInvoices = allInvoicesPerBillToCustomer.get(billToCustomerNo); //Retrieve all invoices for a certain customer
				// Create directory with customerNumber if not already available
				HelperTools.makeFolder(exportDirectory + File.separatorChar + billToCustomerNo);

				// Create filename
				DateFormat format = new SimpleDateFormat("yyMMdd_HHmmss");
				// The name is the prefix followed by a timestamp of pattern yyMMdd_HHmmss and
				// .CSV. Each customer has its own folder, and each customer gets one file per
				// call.
				String filename = csvFileNamePrefix + "_" + format.format(new Date());
				filename = filename.concat(EXTENSION);
				File file = new File(exportDirectory + File.separatorChar + billToCustomerNo, filename);
				file.createNewFile();

				// After createNewFile the file always exists, so the stream opens in append mode.
				// A file that already has the same name gains the new lines at its end.
				fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
				osw = new OutputStreamWriter(fos, asciiCharset);

				StringBuffer sbuffHeader;
				Iterator iter = listInvoices.iterator();
				
				// First write all the lines
				boolean taxLine = false;
				boolean prevTaxLine = false;
				String prevTaxLineCode = null;
				while (iter.hasNext()) 
				{
					CSVExport csvExport = (CSVExport) iter.next();
					
					if (csvExport.getInvoiceLineTypeCode().equals(String.valueOf(18)))
						taxLine = true;
					else
						taxLine = false;
					
					// Consecutive tax lines with the same code are written only once
					if (taxLine && prevTaxLine && csvExport.getCode().equals(prevTaxLineCode))
						continue;
					
					sbuffHeader = new StringBuffer();
					sbuffHeader.append(csvExport.getInvoiceNo()+ csvFileSeparator);
					sbuffHeader.append(csvExport.getBillToCustomerNo()+ csvFileSeparator);
					sbuffHeader.append(csvExport.getDelToCustomerNo()+ csvFileSeparator);
					sbuffHeader.append(QUOTE + csvExport.getDelToCustomerName() + QUOTE + csvFileSeparator);
					sbuffHeader.append(csvExport.getYear()+ csvFileSeparator);
					sbuffHeader.append(csvExport.getWeek()+ csvFileSeparator);
					if (csvExport.getCostcenterCode() != null)
						sbuffHeader.append(QUOTE + csvExport.getCostcenterCode() + QUOTE + csvFileSeparator);
					else
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
					if (csvExport.getCostcenterName() != null)
						sbuffHeader.append(QUOTE + csvExport.getCostcenterName() + QUOTE + csvFileSeparator);
					else
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);					
					sbuffHeader.append(csvExport.getInvoiceLineTypeCode()+ csvFileSeparator);
					sbuffHeader.append(QUOTE + csvExport.getInvoiceLineTypeDesc() + QUOTE + csvFileSeparator);
					if (csvExport.getActivityCode() != null)
						sbuffHeader.append(QUOTE + csvExport.getActivityCode() + QUOTE + csvFileSeparator);
					else
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
					if (csvExport.getActivityDesc() != null)
						sbuffHeader.append(QUOTE + csvExport.getActivityDesc() + QUOTE + csvFileSeparator);
					else
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
					
					sbuffHeader.append(QUOTE + csvExport.getCode() + QUOTE + csvFileSeparator);
					sbuffHeader.append(QUOTE + csvExport.getDescription() + QUOTE + csvFileSeparator);
					if (csvExport.getSizeDescription() != null)
						sbuffHeader.append(QUOTE + csvExport.getSizeDescription() + QUOTE + csvFileSeparator);
					else 
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
					if (csvExport.getFinishingmethodDescription() != null)
						sbuffHeader.append(QUOTE + csvExport.getFinishingmethodDescription() + QUOTE + csvFileSeparator);
					else 
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);					
 					sbuffHeader.append(formatDecimal(csvExport.getQuantity(), csvFileSeparator)+ csvFileSeparator);
					if (csvExport.getRegistrationunitCode() != null)
						sbuffHeader.append(QUOTE + csvExport.getRegistrationunitCode() + QUOTE + csvFileSeparator);
					else
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
					if (csvExport.getPrice() != null)
						sbuffHeader.append(formatDecimal(csvExport.getPrice(), csvFileSeparator)+ csvFileSeparator);
					else
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
					sbuffHeader.append(formatDecimal(csvExport.getAmount(), csvFileSeparator)+ csvFileSeparator);
					if (csvExport.getTaxpercentage() != null)
						sbuffHeader.append(formatDecimal(csvExport.getTaxpercentage(), csvFileSeparator)+ csvFileSeparator);
					else 
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
					sbuffHeader.append(formatDecimal(csvExport.getDiscountpercentage(), csvFileSeparator)+ csvFileSeparator);
					if (csvExport.getCostspecificationCode() != null)
						sbuffHeader.append(QUOTE + csvExport.getCostspecificationCode() + QUOTE + csvFileSeparator);
					else
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
					// A cost specification description of "**" is written as an empty field, the
					// same as null.
					if (csvExport.getCostspecificationDescription()!= null && !csvExport.getCostspecificationDescription().equals("**"))
						sbuffHeader.append(QUOTE + csvExport.getCostspecificationDescription() + QUOTE);
					else 
						sbuffHeader.append(getEmptyFields(1));
					
					sbuffHeader.append(CRLF);
					
					prevTaxLineCode = csvExport.getCode();
					prevTaxLine = taxLine;  
					
					try
					{
						// A failed line write is handled, and the loop moves on to the next line.
						osw.write(sbuffHeader.toString());
					}
					catch (IOException iox)
					{
						ExceptionHandlerServer.handle(iox);
					} 
				} 
				osw.flush();
				osw.close();
			
			
				// Now remove all exported records
				this.pdCSVExport.deleteExportedCSV(billToCustomerNo, csvExportSessionNo, (byte) 0);
			}
		}
		catch (ServerArchipelException | IOException ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			// On the normal path the writer is already closed here. This block covers exits after
			// an exception, while fos still points at the last customer's stream.
			try
			{
				if (osw != null)
					osw.close();
				if (fos != null)
					fos.close();
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}
			closeLog();
		}

	}


	/**
	 * Adds a message with the given priority to the given log.
	 * 
	 * @param fw the log to write to
	 * @param message the message to add
	 * @param priority the priority of the message
	 */
	private void addToLog(ScheduledProcessLogFile fw, String message, int priority)
			throws IOException
	{
		try
		{
			// Log write failures are only logged, so a broken log never stops the export.
			fw.addMessageLine(message, priority, true);
		}
		catch (ServerArchipelException ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}

	/**
	 * Close this log and also flags the actual logging job (all the logging that were done in this thread for this
	 * job...) as finished
	 */
	private void closeLog()
	{
		try
		{
			if (this.logProcessing != null)
				this.logProcessing.end();

			// The end timestamp is only written for a job that was actually created. The ID stays
			// -1 otherwise.
			if (this.absLogProcessJobID > 0L)
			{
				Main.getBean(LogProcessJob.class).updateAbsLogProcessJobForEndTimestamp(
						this.absLogProcessJobID);
			}
		}
		catch (ServerArchipelException ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
	}

	/**
	 * Generates a String with empty field columns. Empty fields normally should not be given, but in case of incorrect
	 * constructed entities it will help in generating the file.
	 * 
	 * @param nFields
	 *            integer The number of empty fields to generate.
	 */
	private String getEmptyFields(int nFields)
	{
		// Each empty field is written as two quote characters. The int argument only sets the
		// initial buffer capacity.
		StringBuffer sbuf = new StringBuffer(nFields);
		for (int i = 0; i < nFields; i++)
			sbuf.append(EMPTY);
		return sbuf.toString();
	}

	/**
	 * This method adapts the decimal separator of a numeric value to the CSV field separator.
	 * 
	 * @param hlp
	 *            String The numeric value as a string.
	 * @param csvFileSeparator 
	 * 			If the separator is ";" then "." is replaced with ","
	 * 			and if it is "," then "," is replaced with "."
	 * @return String The numeric value with the adapted decimal separator.
	 * 		
	 */
	private String formatDecimal(String hlp, String csvFileSeparator)
	{
		// For example, with ";" the value "12.50" becomes "12,50", and with "," the value "3,5"
		// becomes "3.5". For any other separator the value is returned unchanged.
		if (csvFileSeparator.equals(";") && hlp.indexOf(".") > -1)
			hlp=hlp.replace(".", ",");
		if (csvFileSeparator.equals(",") && hlp.indexOf(",") > -1)
			hlp = hlp.replace(",", ".");
		return hlp;
	}

	/* ****************************************************************************************************************/	
	/* ***************************************** CLIENT CSV FILE ********************************************************/
	/* ****************************************************************************************************************/
		
		
	public void prepareClientCSVExportWithinTrans(InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimalsToUse) 
			throws ServerArchipelException
	{
		// This uses its own log name, so client insert messages go to the client export log.
		if (this.lastPlant == null
				|| !this.lastPlant.equals(session.getCurrentBusinessUnit().getPlant()))
    {
		  this.logFileName = "ExportClientAppendixToCSV";
		  initializeExport();
    }
    
    ArrayList<CSVExport> clientDeliveryNotesAppendixCSVList = pdCSVExport.getClientDeliveryNotesAppendixCSV(invoiceHeader, decimalsToUse);
		
		if (clientDeliveryNotesAppendixCSVList != null && clientDeliveryNotesAppendixCSVList.size() > 0)
		{
			Iterator<CSVExport> it = clientDeliveryNotesAppendixCSVList.iterator();
			CSVExport csvExport = null;
			while (it.hasNext())
			{
				csvExport = it.next();
				csvExport.setCsvExportSessionNo(csvExportSessionNo);
				// Export type 1 marks client records. exportToClientCSV selects only this type.
				csvExport.setCsvExportType(1);

				try
				{
					this.pdCSVExport.create(csvExport);					
				}
				catch (ServerArchipelException ex)
				{
					try
					{
						addToLog(this.logProcessing,res.getString("msgCouldNotInsert1") + " "
								+ invoiceHeader.getInvoiceNumber() + res.getString("msgCouldNotInsert2")
								+ " " + csvExport.getLineNumber() + " " + res.getString("msgCouldNotInsert3")
								+ " " + csvExport.getCostcenterCode() + " " + res.getString("msgCouldNotInsert4"),
								1);
					}
					catch (Exception e)
					{
						ExceptionHandlerServer.handle(e);
					}
				}
			}
		}
	}
	
	
	/**
	 * Writes one costs per wearer record into the CSV file of its invoice. A new file is started whenever the
	 * invoice number changes.
	 * 
	 * @param csvExport
	 * @throws ServerArchipelException
	 */
	public void exportToCostsPerWearerCSV(CSVExport csvExport) 
			throws ServerArchipelException
	{
		if (csvExport == null)
			return;
		
		if (this.lastPlant == null || !this.lastPlant.equals(session.getCurrentBusinessUnit().getPlant())) 
    {
		  this.logFileName = "ExportCostsPerWearerAppendixToCSV";
		  initializeExport();
    }			
		
		try
		{
			// The pattern is built per record and includes the session locale.
			DateFormat format = new SimpleDateFormat("yyyyMMdd", session.getLocale());

			String billToCustomerNo = csvExport.getBillToCustomerNo();
			previousExportNo = csvExport.getCsvExportSessionNo();
 			String csvFileSeparator = csvExport.getCsvFileSeparator();
			
			if (csvFileSeparator == null)
				csvFileSeparator = SEPARATOR;			

 			// The costs per wearer records arrive one at a time through a callback, so this method
 			// behaves like a small state machine. When the bill-to customer changes, the type 2
 			// records of the previous customer are deleted and the new customer's folder is
 			// created. The input must therefore be ordered by customer. If a customer appears
 			// again later, its folder is reused and its earlier records have already been deleted.
 			if (!this.previousBillToCustomer.equals(csvExport.getBillToCustomerNo()))
			{
				pdCSVExport.deleteExportedCSV(previousBillToCustomer, csvExport.getCsvExportSessionNo(), (byte) 2);
				// Create directory with customerNumber if not already available
				HelperTools.makeFolder(exportDirectory + File.separatorChar + billToCustomerNo);
				previousBillToCustomer = csvExport.getBillToCustomerNo();
			}

			// A new file is opened only when the invoice number changes. If an invoice number
			// returns after another invoice, its file is deleted and rewritten from that record
			// on.
			if (!this.previousInvoiceNo.equals(csvExport.getInvoiceNo()))
			{
					// Close the file of the previous invoice
					if (osw != null)
						osw.close();
					if (fos != null)
						fos.close();
										 
				// Create filename
				String filename = "WearerInvoice" + "_" + csvExport.getInvoiceNo();
				filename = filename.concat(".CSV");
				File file = new File(exportDirectory + File.separatorChar + billToCustomerNo, filename);
				// Deleting first makes each invoice file start empty. Because of that, the append
				// flag below, which is true once createNewFile has run, never adds to older
				// content.
				if (file.exists())
					file.delete();
				file.createNewFile();

				fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
				previousInvoiceNo = csvExport.getInvoiceNo();			
			}
			
			// A new writer is wrapped around the same stream for every record and is never closed
			// here, so the flush below is what pushes each line to the file. Closing this writer
			// would also close the shared stream that later records of the same invoice need.
			osw = new OutputStreamWriter(fos, asciiCharset);
 
			StringBuffer sbuffHeader = new StringBuffer();
			sbuffHeader.append(csvExport.getWearerNumber() + csvFileSeparator);
			sbuffHeader.append(formatDecimal(csvExport.getAmount(), csvFileSeparator) + csvFileSeparator);
			sbuffHeader.append(csvExport.getInvoiceNo() + csvFileSeparator);
			// The end date is written before the start date. Both use yyyyMMdd in the session
			// locale.
			sbuffHeader.append(format.format(csvExport.getEndDate()) + csvFileSeparator);
			sbuffHeader.append(format.format(csvExport.getStartDate()) + csvFileSeparator);	
			sbuffHeader.append(csvExport.getWearerName() + csvFileSeparator);
 
			sbuffHeader.append(CRLF);
			try
			{
				osw.write(sbuffHeader.toString());
			}
			catch (IOException iox)
			{
				ExceptionHandlerServer.handle(iox);
			}

			osw.flush();
			
		}
		catch (IOException ex)
		{
			ExceptionHandlerServer.handle(ex);
			try
			{
				if (osw != null)
					osw.close();
				if (fos != null)
					fos.close();
			}
			catch (Exception ex2)
			{
				ExceptionHandlerServer.handle(ex2);
			}
		}
		finally
		{
			// This runs once per record, so the log is ended and the log job is stamped as
			// finished after every single record.
			closeLog();
		}
	}
	
	
	/**
	 * Groups all client CSVExport records of the given export session per bill-to customer and writes them into a
	 * file for each customer. The exported records are removed afterwards.
	 * 
	 */
	public void exportToClientCSV(long csvExportSessionNo) throws ServerArchipelException
	{

		try
		{
			// This mirrors exportToInvoiceCSV, but it selects export type 1, uses the client file
			// prefix and deletes type 1 records.
			if (this.lastPlant == null
					|| !this.lastPlant.equals(session.getCurrentBusinessUnit().getPlant()))
      {
  			this.logFileName = "ExportClientAppendixToCSV";
  			initializeExport();
      }
			File dir = new File(exportDirectory);
			if (!dir.exists())
			{
				addToLog(this.logProcessing,this.res.getString("InvalidCSVEXPORTDIRvalue1")
						+ " " + exportDirectory + " "
						+ this.res.getString("InvalidCSVEXPORTDIRvalue2"),
						1);
				return;
			}

			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("CSVEXPORTSESSIONNO", 1,
					Long.valueOf(csvExportSessionNo), 9);
			sc.addCondition("EXPORTED", 1, "N", 9);
			sc.addCondition("CSVEXPORTTYPE", 1, Byte.valueOf((byte) 1),9);

			// Create a hashtable. The bill-to customer number is key linking to an (ArrayList) of all the related CSV
			// billing details. These lines will be written into the appropriate file.
			ArrayList<CSVExport> listCSVExport = pdCSVExport.getCollection(sc);

			if (listCSVExport == null || listCSVExport.size() == 0)
				return;

			Hashtable<String, ArrayList<CSVExport>> allInvoicesPerBillToCustomer = new Hashtable<String, ArrayList<CSVExport>>();
			ArrayList<CSVExport> listInvoices = null;

			Iterator<CSVExport> it = listCSVExport.iterator();
			while (it.hasNext())
			{
				CSVExport csvExport = it.next();
				if (allInvoicesPerBillToCustomer.containsKey(csvExport.getBillToCustomerNo()))
					listInvoices = allInvoicesPerBillToCustomer.get(csvExport.getBillToCustomerNo());
				else
					listInvoices = new ArrayList<CSVExport>();
				listInvoices.add(csvExport);
				allInvoicesPerBillToCustomer.put(csvExport.getBillToCustomerNo(), listInvoices);
			}

			// Now generate all the files per customer
			Enumeration<String> allBillToCustomer = allInvoicesPerBillToCustomer.keys();
			String csvFileSeparator;
			while (allBillToCustomer.hasMoreElements()) // While there are unprocessed customers...
			{
				String billToCustomerNo = allBillToCustomer.nextElement();
				csvFileSeparator = pdCustomer.getCsvFileSeparatorByCustomerNo(Long.parseLong(billToCustomerNo));
				
				if (csvFileSeparator == null)
					csvFileSeparator = SEPARATOR;
				
				listInvoices = allInvoicesPerBillToCustomer.get(billToCustomerNo); //Retrieve all invoices for a certain customer
				// Create directory with customerNumber if not already available
				HelperTools.makeFolder(exportDirectory + File.separatorChar + billToCustomerNo);

				// Create filename
				DateFormat format = new SimpleDateFormat("yyMMdd_HHmmss");
				String filename = csvClientFileNamePrefix + "_" + format.format(new Date());
				filename = filename.concat(EXTENSION);
				File file = new File(exportDirectory + File.separatorChar + billToCustomerNo, filename);
				file.createNewFile();

				fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
				osw = new OutputStreamWriter(fos, asciiCharset);

				
				StringBuffer sbuffHeader;
				
				Iterator iter = listInvoices.iterator();
				
				boolean taxLine = false;
				boolean prevTaxLine = false;
				String prevTaxLineCode = null;
				while (iter.hasNext()) 
				{
					CSVExport csvExport = (CSVExport) iter.next();
					
					if (csvExport.getInvoiceLineTypeCode().equals(String.valueOf(18)))
						taxLine = true;
					else
						taxLine = false;
					
					// Consecutive tax lines with the same code are written only once
					if (taxLine && prevTaxLine && csvExport.getCode().equals(prevTaxLineCode))
						continue;
					sbuffHeader = new StringBuffer();
					sbuffHeader.append(csvExport.getInvoiceNo()+ csvFileSeparator);
					sbuffHeader.append(csvExport.getBillToCustomerNo()+ csvFileSeparator);
					sbuffHeader.append(csvExport.getDelToCustomerNo()+ csvFileSeparator);
					sbuffHeader.append(QUOTE + csvExport.getDelToCustomerName() + QUOTE + csvFileSeparator);
					sbuffHeader.append(csvExport.getYear()+ csvFileSeparator);
					sbuffHeader.append(csvExport.getWeek()+ csvFileSeparator);
					if (csvExport.getCostcenterCode() != null)
						sbuffHeader.append(QUOTE + csvExport.getCostcenterCode() + QUOTE + csvFileSeparator);
					else
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
					if (csvExport.getCostcenterName() != null)
						sbuffHeader.append(QUOTE + csvExport.getCostcenterName() + QUOTE + csvFileSeparator);
					else
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);		
					if (csvExport.getCostspecificationCode() != null)
						sbuffHeader.append(QUOTE + csvExport.getCostspecificationCode() + QUOTE + csvFileSeparator);
					else
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
					if (csvExport.getCostspecificationDescription()!= null && !csvExport.getCostspecificationDescription().equals("**"))
						sbuffHeader.append(QUOTE + csvExport.getCostspecificationDescription() + QUOTE+ csvFileSeparator);
					else 
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);	
					sbuffHeader.append(csvExport.getInvoiceLineTypeCode()+ csvFileSeparator);
					sbuffHeader.append(QUOTE + csvExport.getInvoiceLineTypeDesc() + QUOTE + csvFileSeparator);
					if (csvExport.getActivityCode() != null)
						sbuffHeader.append(QUOTE + csvExport.getActivityCode() + QUOTE + csvFileSeparator);
					else
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
					if (csvExport.getActivityDesc() != null)
						sbuffHeader.append(QUOTE + csvExport.getActivityDesc() + QUOTE + csvFileSeparator);
					else
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
					sbuffHeader.append(QUOTE + csvExport.getCode() + QUOTE + csvFileSeparator);
					if (csvExport.getSizeDescription() != null)
						sbuffHeader.append(QUOTE + csvExport.getSizeDescription() + QUOTE + csvFileSeparator);
					else 
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
					if (csvExport.getFinishingmethodDescription() != null)
						sbuffHeader.append(QUOTE + csvExport.getFinishingmethodDescription() + QUOTE + csvFileSeparator);
					else 
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);					
 					sbuffHeader.append(formatDecimal(csvExport.getQuantity(), csvFileSeparator)+ csvFileSeparator);
					if (csvExport.getRegistrationunitCode() != null)
						sbuffHeader.append(QUOTE + csvExport.getRegistrationunitCode() + QUOTE + csvFileSeparator);
					else
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
					if (csvExport.getPrice() != null)
						sbuffHeader.append(formatDecimal(csvExport.getPrice(), csvFileSeparator)+ csvFileSeparator);
					else
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
					sbuffHeader.append(formatDecimal(csvExport.getAmount(), csvFileSeparator)+ csvFileSeparator);					
					sbuffHeader.append(QUOTE + csvExport.getDescription() + QUOTE + csvFileSeparator);
					
					if (csvExport.getTaxpercentage() != null)
						sbuffHeader.append(formatDecimal(csvExport.getTaxpercentage(), csvFileSeparator)+ csvFileSeparator);
					else 
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
					sbuffHeader.append(formatDecimal(csvExport.getDiscountpercentage(), csvFileSeparator)+ csvFileSeparator);					
					if (csvExport.getAdminNumber() != null)
						sbuffHeader.append(QUOTE + csvExport.getAdminNumber() + QUOTE + csvFileSeparator);
					else 
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
					sbuffHeader.append(csvExport.getClientNumber() + csvFileSeparator);
					if (csvExport.getClientName() != null)
						sbuffHeader.append(QUOTE + csvExport.getClientName() + QUOTE + csvFileSeparator);
					else 
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);					
					
					if (csvExport.getClientInvoiceCategoryCode() != null)
						sbuffHeader.append(QUOTE + csvExport.getClientInvoiceCategoryCode() + QUOTE + csvFileSeparator);
					else 
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
					if (csvExport.getClientInvoiceCategoryCode() != null)
						sbuffHeader.append(QUOTE + csvExport.getClientInvoiceCategoryCode() + QUOTE + csvFileSeparator);
					else 
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
					
					if (csvExport.getClientRemark() != null)
						sbuffHeader.append(QUOTE + csvExport.getClientRemark() + QUOTE + csvFileSeparator);
					else 
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
					if (csvExport.getClientSignal() != null)
						sbuffHeader.append(QUOTE + csvExport.getClientSignal() + QUOTE + csvFileSeparator);
					else 
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
					
					sbuffHeader.append(csvExport.getClientDeliveryNoteNumber() + csvFileSeparator);
					sbuffHeader.append(csvExport.getPriceInBetweenTable() + csvFileSeparator);					
					
					if (csvExport.getPublicServiceNumber() != null)
						sbuffHeader.append(QUOTE + csvExport.getPublicServiceNumber() + QUOTE + csvFileSeparator);
					else 
						sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);					
					sbuffHeader.append(CRLF);
					prevTaxLineCode = csvExport.getCode();
					prevTaxLine = taxLine;  
					try
					{
						osw.write(sbuffHeader.toString());
					}
					catch (IOException iox)
					{
						ExceptionHandlerServer.handle(iox);
					} 
				} 
				osw.flush();
				osw.close();
						
				
				// Now remove all exported records
				this.pdCSVExport.deleteExportedCSV(billToCustomerNo, csvExportSessionNo, (byte) 1);
			}
		}
		catch (IOException ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			try
			{
				if (osw != null)
					osw.close();
				if (fos != null)
					fos.close();
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}
			closeLog();
		}

	}
	
	
	/**
	 * Inserts the costs per wearer appendix lines of the given invoice as {@link CSVExport} records for the given
	 * export session.
	 * 
	 * @param invoiceHeader
	 * @throws ServerArchipelException
	 */
	public void prepareCostsPerWearerCSVExportWithinTrans(InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimalsToUse)
			throws ServerArchipelException
	{
		if (this.lastPlant == null
				|| !this.lastPlant.equals(session.getCurrentBusinessUnit().getPlant()))
    {
			this.logFileName = "ExportCostsPerWearerAppendixToCSV";
			initializeExport();
    }
    
		ArrayList<CSVExport> costsPerWearerAppendixCSVList = pdCSVExport.getCostsPerWearerAppendixCSV(invoiceHeader, decimalsToUse);

		
		if (costsPerWearerAppendixCSVList != null && costsPerWearerAppendixCSVList.size() > 0)
		{
			Iterator<CSVExport> it = costsPerWearerAppendixCSVList.iterator();
			CSVExport csvExport = null;
			while (it.hasNext())
			{
				csvExport = it.next();
				csvExport.setCsvExportSessionNo(csvExportSessionNo);
				// Export type 2 marks costs per wearer records. These are written only by
				// prepareExportToCostsPerWearerCSV.
				csvExport.setCsvExportType(2);

				try
				{
					this.pdCSVExport.create(csvExport);					
				}
				catch (ServerArchipelException ex)
				{
					try
					{
						addToLog(this.logProcessing,res.getString("msgCouldNotInsert1") + " "
								+ invoiceHeader.getInvoiceNumber() + res.getString("msgCouldNotInsert2")
								+ " " + csvExport.getLineNumber() + " " + res.getString("msgCouldNotInsert3")
								+ " " + csvExport.getCostcenterCode() + " " + res.getString("msgCouldNotInsert4"),
								1);
					}
					catch (Exception e)
					{
						ExceptionHandlerServer.handle(e);
					}
				}
			}
		}
	}
	
	/**
	 * Exports all costs per wearer CSVExport records of the given export session through the CSVExport PD class,
	 * which passes each record to {@link #exportToCostsPerWearerCSV(CSVExport)}. Afterwards the records of the last
	 * bill-to customer are removed and the last file is closed.
	 * 
	 */
	public void prepareExportToCostsPerWearerCSV(long csvExportSessionNo) throws ServerArchipelException
	{

		try
		{
			if (this.lastPlant == null
					|| !this.lastPlant.equals(session.getCurrentBusinessUnit().getPlant()))
      {  
  			this.logFileName = "ExportCostsPerWearerAppendixToCSV";
  			initializeExport();
      }
			File dir = new File(exportDirectory);
			if (!dir.exists())
			{
				addToLog(this.logProcessing,this.res.getString("InvalidCSVEXPORTDIRvalue1")
						+ " " + exportDirectory + " "
						+ this.res.getString("InvalidCSVEXPORTDIRvalue2"),
						1);
				return;
			}

			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("CSVEXPORTSESSIONNO", 1,
					Long.valueOf(csvExportSessionNo), 9);
			sc.addCondition("EXPORTED", 1, "N", 9);
			sc.addCondition("CSVEXPORTTYPE", 1, Byte.valueOf((byte) 2),9);

			// The data layer walks the selection and calls exportToCostsPerWearerCSV(CSVExport) on
			// this instance for each record. All file and delete handling happens inside that
			// callback.
			pdCSVExport.exportCollectionForCostsPerWearerAppendixCSV(sc, this);
			try
			{
				// The callback deletes a customer's records only when the next customer starts, so
				// the last customer's records are deleted here. previousExportNo stays -1 when no
				// record was passed.
				if (previousBillToCustomer != null && !this.previousBillToCustomer.equals("") && previousExportNo!=-1)
				{
					pdCSVExport.deleteExportedCSV(previousBillToCustomer, previousExportNo, (byte) 2);
				}				
				// Close the last file
				if (osw != null)
					osw.close();
				if (fos != null)
					fos.close();
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}
 		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			closeLog();
		}

	}
	
	
	/**
	 * Clears the streaming state that exportToCostsPerWearerCSV keeps between calls. The instance
	 * is prototype scoped, but the fields survive for as long as the instance lives. Calling this
	 * before a new costs per wearer run stops the first record from being compared with the last
	 * customer, invoice and open stream of a previous run.
	 */
	public void resetValuesForExportToCostsPerWearerCSV()
	{
		this.fos = null;
		this.osw = null;
		this.previousBillToCustomer = "";
		this.previousInvoiceNo = "";
		this.previousExportNo = -1;
	}

}

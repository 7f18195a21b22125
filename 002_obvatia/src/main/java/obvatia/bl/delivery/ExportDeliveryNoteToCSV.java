/*
 * Writes packing notes as CSV files, one file per note, into a directory taken from the current
 * plant's settings. initialize must run first: it stores the note IDs and progress listener, reads
 * directory, filename pattern, separator and charset settings, and loads messages and the number
 * format. startExport checks the directory, drives the progress bar and hands the ID list together
 * with this exporter to pdPackingNote. exportPackingNote turns one note into rows, each repeating
 * the note's header fields before one line's fields. Progress and error texts go to the listener
 * and, when enabled, into a text buffer read by getStrExportResult.
 */
package obvatia.bl.delivery;

import obvatia.bl.DescriptionObject;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.MasterAccount;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection its own instance, which matters because IDs, settings, the
 * separator and the result buffer are per-run state held in fields.
 */
@Service
@Scope(value="prototype")
public class ExportDeliveryNoteToCSV implements MethodObject 
{
	
	
	private List<Long> packingNoteIDs; //the IDs of the packing notes to be exported
	private StringBuffer strExportResult; //String that contains the exported messages...
	private boolean useStrExportResult;//indicates to use or not the strExportResult
	/**
	 * Loader that startExport calls with the ID list and this exporter.
	 */
	private IPDPackingNote pdPackingNote;
	
	/**
	 * Target directory from setting EXPDIRDELNOTEINFO; startExport refuses to run when it does not
	 * exist.
	 */
	private String exportDirectory;
	/**
	 * Setting EXPFILENAMEDELNOTEINFO; 1 and 0 select the two filename layouts built in
	 * exportPackingNote.
	 */
	private int exportFilenamePattern;
	/**
	 * Encoding used by the OutputStreamWriter for every file.
	 */
	private Charset exportCharset;
	
	public static final String EXTENSION = ".CSV";
	public static final String CRLF = "\r\n";
	/**
	 * Not static, so initialize can switch it for one instance without affecting others.
	 */
	public String SEPARATOR = ",";
	public static final String SPACE = " ";
	/**
	 * A quoted empty field, written for null values and by getEmptyFields.
	 */
	public static final String EMPTY = "\"\"";
	public static final String FIELDWRAPERCHARACTER = "\"";
	
	/**
	 * Formats SQL dates as four-digit year, two-digit month and two-digit day with no separators.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	private NumberFormat numFormat2Decimals;
	/**
	 * Captured when the instance is created; supplies the plant, the description language and the
	 * argument to endProcess.
	 */
	private Session session = AppServer.getCurrentSession();
	private ProxyCallbackProgressListener proxyPL;	
		
	//variable to indicate if the process was started with a client callback
	private boolean standAloneProcess;
	        
	//get the translatable messages
	private ABSResourceBundle res;


	  /**
	   * Wraps the callback in a new listener; standAloneProcess is set only after delegating,
	   * because the other overloads never touch it, so only this path makes the class start,
	   * advance and end the progress bar itself.
	   */
	  public void initialize(List<Long> packingNoteIDs,CallbackObject co) throws ServerArchipelException  
	  {
		  initialize(packingNoteIDs, new ProxyCallbackProgressListener(co));
		  standAloneProcess=true;
	  }	
	
	
	  /**
	   * Delegates with useStrExportResult false, so no result buffer is created.
	   */
	  public void initialize(List<Long> packingNoteIDs, ProxyCallbackProgressListener proxyPL) throws ServerArchipelException 
	  {	  
		  initialize(packingNoteIDs, proxyPL,false);
		  
	  }
	  
	  /**
	   * Sets all per-run state; startExport and exportPackingNote rely on exportDirectory, res and
	   * numFormat2Decimals set here, so this must be called before them.
	   */
	  public void initialize(List<Long> packingNoteIDs, ProxyCallbackProgressListener proxyPL, boolean useStrExportResult) throws ServerArchipelException
	  {
		  this.packingNoteIDs = packingNoteIDs;
	      this.proxyPL=proxyPL;
	      this.useStrExportResult = useStrExportResult;
	      if (useStrExportResult)
	    	  this.strExportResult = new StringBuffer();
			
			// If any setting lookup below throws, chset falls back to 0, while settings already
			// read before the failure keep their values.
			int chset=0;// default charset setting
			try 
			{
				Plant plant=session.getCurrentBusinessUnit().getPlant();
			    //Get Export Settings from the business rules
				exportDirectory = AppServer.getInstance().getStringSettingValue(plant,"EXPDIRDELNOTEINFO");
				exportFilenamePattern = AppServer.getInstance().getIntSettingValue(plant,"EXPFILENAMEDELNOTEINFO");
				// SEPARATOR belongs to this instance, so a setting of 2 switches only this export to ";".
				if  (AppServer.getInstance().getIntSettingValue(plant,"CSVGRIDEXPORTSEPARATOR") == 2)
					SEPARATOR = ";";
				chset=AppServer.getInstance().getIntSettingValue(plant,"EXPORTCHARSET");
			}
			catch (Exception ex)
			{
				//Do nothing, use default value
				chset=0;
			}
			// Maps the numeric setting to a charset name and resolves it once for all files of
			// this run.
			this.exportCharset = Charset.forName(ABSUtil.getCharsetForSystemSetting(chset));

	        res = ABSResourceBundle.getBundle("DeliveryNote_Res");

	        // At least two fraction digits, e.g. 12.5 is formatted as 12.50; the default maximum
	        // of three fraction digits still rounds longer values.
	        numFormat2Decimals = NumberFormat.getInstance();
	        numFormat2Decimals.setMinimumFractionDigits(2);
	  }
	  

	
	/**
	 * Reports an error and stops early when the directory is missing; otherwise the bar is sized
	 * to the number of IDs and each exported or skipped note advances it by one.
	 */
	public void startExport() throws ServerArchipelException 
	{				
				
		File dir = new File(exportDirectory);
		if (!dir.exists())
		{
			setErrorMessage(res.getString("InvalidEXPDIRDELNOTEINFOvalue1") + SPACE + exportDirectory + SPACE + res.getString("InvalidEXPDIRDELNOTEINFOvalue2"));
			if (standAloneProcess)
				proxyPL.endProcess(session);
			return;
		}	
		
		
        // Only the callback-created listener is started here; a listener passed in by the caller
        // is left to that caller.
        if (standAloneProcess)
        {
            proxyPL.startProcess();
	        proxyPL.setNoOfUnitsBar(packingNoteIDs.size());
        }
        
        // A null or empty list exports nothing, but a standalone run still ends its process below.
        if(packingNoteIDs != null && packingNoteIDs.size() > 0)        
        	 pdPackingNote.loadAndExportPackingNotesToCSV(packingNoteIDs,this);

        if (standAloneProcess)
            proxyPL.endProcess(session);
	}
	
	
	/**
	 * Builds the filename, skips customers not flagged for export, then writes one CSV row per
	 * packing note line; a null note is ignored.
	 */
	public void exportPackingNote(PackingNote packingNote) throws ServerArchipelException 
	{
	
		if(packingNote == null)
			return;
		
    	String filename = null;
    	DateFormat formatter = null;
    	// Read before the pattern check because pattern 1 puts the master account number into the
    	// filename.
    	MasterAccount masterAccount = packingNote.getDeliveryPoint().getCustomer().getMasterAccount();
    	int maRelation = packingNote.getDeliveryPoint().getCustomer().getMasterAccountRelation();
	
		// Pattern 1 gives timestamp_note_BU_masteraccount_customer, with the timestamp to
		// milliseconds; pattern 0 gives note_BU_timestamp to seconds, e.g. note 123 and BU code X1
		// yield 123_X1_ followed by the six-digit date, an underscore and six-digit time.
		if(exportFilenamePattern==1)
        {
			formatter = new SimpleDateFormat("yyMMdd_HHmmssSSS"); 
			filename = formatter.format(new Date()) + "_";
		
			filename = filename.concat(packingNote.getNoteNumber() + "_"); //packing note number
		
			//content
			filename = filename.concat(packingNote.getProcessBU().getCode() + "_"); //BU code

			// The master account number is used only when one exists and the relation value is 3;
			// otherwise twelve zeros keep the field present.
			filename = filename.concat(masterAccount != null && maRelation == 3 ? String.valueOf(masterAccount.getNumber()) : "000000000000"); //Master account number or zero  
			filename = filename.concat("_" + packingNote.getDeliveryPoint().getCustomer().getNumber()); //Customer number         
        }
		else if(exportFilenamePattern == 0)
        {
			filename = packingNote.getNoteNumber() + "_";  //packing note number
			filename = filename.concat(packingNote.getProcessBU().getCode() + "_"); //BU code
			formatter = new SimpleDateFormat("yyMMdd_HHmmss"); 
			filename = filename.concat(formatter.format(new Date()));
		}
		filename = filename.concat(EXTENSION);
		
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
    
    	try
    	{
			// Checked before any file is opened, so a skipped note creates no file, yet the bar
			// still advances so its count matches the ID list.
			if(!packingNote.getDeliveryPoint().getCustomer().isExportDelNoteInfo()) //CheckBox:Include export of delivery note info in...
			{
	        	setMessage(res.getString("SkippedDelNoteNo1") + SPACE +packingNote.getNoteNumber()+ res.getString("SkippedDelNoteNo2"));
				if (standAloneProcess)
	        		proxyPL.incrementBar();
				return;
			}
			
	        File file = new File(exportDirectory,filename);
			// Opens in append mode when a file of that name already exists, so rows are added to
			// it instead of replacing it; opening creates the file even when the note has no
			// lines.
			fos = new FileOutputStream(file.getAbsolutePath(), file.exists()); //boolean append (if exists)
			osw = new OutputStreamWriter(fos,exportCharset);
			
			// Passing false shows the message on the listener but keeps it out of the result
			// buffer.
			setMessage(res.getString("ExportingDelNoteNo") + SPACE + packingNote.getNoteNumber() + ".", false);

        	// Header fields are built once per note and each ends with a separator so line fields
        	// can be appended directly.
        	StringBuffer sbuffHeader = new StringBuffer();
			
					
			sbuffHeader.append(getTextToPrint(packingNote.getNoteNumber()));//packing note number
			sbuffHeader.append(SEPARATOR);

			sbuffHeader.append(getTextToPrint(packingNote.getSequenceNumber()));//packing note sequence number
			sbuffHeader.append(SEPARATOR);

			sbuffHeader.append(getTextToPrint(packingNote.getReferenceNumber()));//packing note reference number
			sbuffHeader.append(SEPARATOR);
			
			sbuffHeader.append(getTextToPrint(packingNote.getCorrectedNoteNumber())); //corrected packing note number
			sbuffHeader.append(SEPARATOR);
			
			
			// Only positive consignment numbers are written; zero or negative gives an empty
			// field, keeping the column count fixed.
			if (packingNote.getConsignmentNoteNr()>0)
			{
				sbuffHeader.append(getTextToPrint(packingNote.getConsignmentNoteNr()));//consignment note number
				sbuffHeader.append(SEPARATOR);
			}
			else
				sbuffHeader.append(getEmptyFields(1));
			
			sbuffHeader.append(getTextToPrint(packingNote.getBulkPackingNoteNumber()));//Bulk Number
			sbuffHeader.append(SEPARATOR);
			
			sbuffHeader.append(getTextToPrint(packingNote.getDeliveryPoint().getCustomer().getNumber()));//customer number
			sbuffHeader.append(SEPARATOR);
        			
        	sbuffHeader.append(getTextToPrint(packingNote.getDepartment().getNumber())); //DepNum
			sbuffHeader.append(SEPARATOR);        	

        	sbuffHeader.append(getTextToPrint(packingNote.getDistributionPoint().getDistributionPointNumber())); //DPNum
			sbuffHeader.append(SEPARATOR);

        	sbuffHeader.append(getTextToPrint(packingNote.getDeliveryPoint().getCode()));//Del Point Number
 			sbuffHeader.append(SEPARATOR);

        	sbuffHeader.append(getTextToPrint(packingNote.getDistributionPoint().getCostCenter().getCode())); //CCCode
			sbuffHeader.append(SEPARATOR);


			// Each optional value writes either its fields or the same number of empty fields, so
			// every row has the same columns.
			if(packingNote.getFreeOfChargeReason() != null)
			{
			sbuffHeader.append(getTextToPrint(packingNote.getFreeOfChargeReason().getCode()));//FOC Code
			sbuffHeader.append(SEPARATOR);
			}
			else
				sbuffHeader.append(getEmptyFields(1));
			
        	sbuffHeader.append(getTextToPrint(packingNote.getProductionDate()));//production date
			sbuffHeader.append(SEPARATOR);

			sbuffHeader.append(getTextToPrint(packingNote.getDeliveryDate()));//delivery date
			sbuffHeader.append(SEPARATOR);

			sbuffHeader.append(getTextToPrint(packingNote.getOriginalDate()));//original date for packing note ... e.g. corrected packing note
			sbuffHeader.append(SEPARATOR);

			sbuffHeader.append(getTextToPrint(packingNote.getYear()));//year
			sbuffHeader.append(SEPARATOR);

			sbuffHeader.append(getTextToPrint(packingNote.getWeek()));//week
			sbuffHeader.append(SEPARATOR);

			sbuffHeader.append(getTextToPrint(packingNote.getDayNumber()));//daynr
			sbuffHeader.append(SEPARATOR);

			sbuffHeader.append(getTextToPrint(packingNote.getReturnDateLoan()));//ret. date
			sbuffHeader.append(SEPARATOR);
		
			sbuffHeader.append(getTextToPrint(packingNote.getPlantDepartment().getDescription())); //Plant Department !!!
			sbuffHeader.append(SEPARATOR);

			sbuffHeader.append(getTextToPrint(packingNote.getTransportArticle().getDescription(session.getCurrentLanguage()))); //Trans Article
			sbuffHeader.append(SEPARATOR);

			sbuffHeader.append(getTextToPrint(packingNote.getProcessBU().getCode()));//process BU
			sbuffHeader.append(SEPARATOR);

			
			sbuffHeader.append(getTextToPrint(packingNote.getInvoiceBU().getCode())); //InvoiceBU
			sbuffHeader.append(SEPARATOR);
			

			if (packingNote.getRoute() != null)
			{
				sbuffHeader.append(getTextToPrint(packingNote.getRoute().getRouteNumber())); //RouteNum
				sbuffHeader.append(SEPARATOR);

				sbuffHeader.append(getTextToPrint(packingNote.getRoute().getDescription())); //RouteDesc
				sbuffHeader.append(SEPARATOR);
			}
			else
				sbuffHeader.append(getEmptyFields(2));


			// Zero is a valid stop number here; only negative values produce an empty field.
			if (packingNote.getStopNumber() >=0)
			{
				sbuffHeader.append(getTextToPrint(packingNote.getStopNumber())); //StopNum
				sbuffHeader.append(SEPARATOR);
			}
			else
				sbuffHeader.append(getEmptyFields(1));


			sbuffHeader.append(getTextToPrint(packingNote.getOccupancy())); //Occupancy
			sbuffHeader.append(SEPARATOR);

			// Boolean flags are written as quoted Y or N.
			sbuffHeader.append(getTextToPrint(packingNote.isStraightEvenReturn() ? "Y" : "N")); //Straight/even return flag
			sbuffHeader.append(SEPARATOR);

			sbuffHeader.append(getTextToPrint(packingNote.isShowOnInvoiceAppendix() ? "Y" : "N")); //'move' invoices to appendix, shown on appendix
			sbuffHeader.append(SEPARATOR);

			sbuffHeader.append(getTextToPrint(packingNote.isPickListPrinted() ? "Y" : "N")); //Picklist Printed
			sbuffHeader.append(SEPARATOR);
			
			sbuffHeader.append(getTextToPrint(packingNote.getInvoiceStatus())); //Invoice status
			sbuffHeader.append(SEPARATOR);


			sbuffHeader.append(getTextToPrint(packingNote.getNumberOfColli())); //number of colli
			sbuffHeader.append(SEPARATOR);
			
			
			sbuffHeader.append(getTextToPrint(packingNote.isPricesCalculated() ? "Y" : "N")); //Prices Calculated
			sbuffHeader.append(SEPARATOR);


			// The formatted amount passes through getTextToPrint, which turns grouping commas into
			// spaces, e.g. 1234.5 becomes 1 234.50 under an English default locale.
			sbuffHeader.append(getTextToPrint(numFormat2Decimals.format(packingNote.getTotalAmountExcludingVat()))); //Computed TotalAmount Excl Vat
			sbuffHeader.append(SEPARATOR);

			sbuffHeader.append(getTextToPrint(numFormat2Decimals.format(packingNote.getTotalAmount()))); //Computed TotalAmount Incl Vat
			sbuffHeader.append(SEPARATOR);

			
	           
		    // write packing note lines, each prefixed with the header fields
	        Iterator it = packingNote.getAllPackingNoteLines().iterator();
        	// Iterator is raw, so each element is cast to PackingNoteLine.
        	PackingNoteLine packingNoteLine;
        	
            // One buffer is reused for every line and cleared at the start of each pass.
            StringBuffer sbuff = new StringBuffer();
	        while(it.hasNext())
            {
            	packingNoteLine = (PackingNoteLine)it.next();
            	
            	sbuff.delete(0, sbuff.length());
            	
				sbuff.append(getTextToPrint(packingNoteLine.getProduct().getCode())); //ProdCode
				sbuff.append(SEPARATOR);

				sbuff.append(getTextToPrint(packingNoteLine.getProduct().getDescription(session.getCurrentLanguage()))); //ProdDesc
				sbuff.append(SEPARATOR);

				sbuff.append(getTextToPrint(packingNoteLine.getCustomCode())); //Custom Code
				sbuff.append(SEPARATOR);

				sbuff.append(getTextToPrint(packingNoteLine.getCustomDesc())); //Custom Description
				sbuff.append(SEPARATOR);

				sbuff.append(getTextToPrint(packingNoteLine.getSizeDefinition().getDescription(session.getCurrentLanguage()))); //SizeDesc
				sbuff.append(SEPARATOR);

				sbuff.append(getTextToPrint(packingNoteLine.getFinishingMethod().getDescription(session.getCurrentLanguage()))); //FinDesc
				sbuff.append(SEPARATOR);

				sbuff.append(getTextToPrint(packingNoteLine.getPackingSequence())); //Packing Sequence
				sbuff.append(SEPARATOR);

				sbuff.append(getTextToPrint(packingNoteLine.getLocation())); //Location
				sbuff.append(SEPARATOR);
				
				sbuff.append(getTextToPrint(packingNoteLine.getOrigin())); //Origin
				sbuff.append(SEPARATOR);
				
				sbuff.append(getTextToPrint(packingNoteLine.getPutUpType())); //PutUp Type
				sbuff.append(SEPARATOR);
				
				sbuff.append(getTextToPrint(packingNoteLine.getStandardAmount())); //Standard Amount
				sbuff.append(SEPARATOR);
				
				sbuff.append(getTextToPrint(packingNoteLine.getVariationAmount())); //Variation Amount
				sbuff.append(SEPARATOR);


				sbuff.append(getTextToPrint(packingNoteLine.getToBeDeliveredAmount())); //Shipped Amount
				sbuff.append(SEPARATOR);

				sbuff.append(getTextToPrint(packingNoteLine.getDeliveredAmount())); //Delivered Amount
				sbuff.append(SEPARATOR);

				// Delivered quantity minus the cog quantity, e.g. 10 delivered with 3 cog gives 7.
				sbuff.append(getTextToPrint(packingNoteLine.getDeliveredAmount() - packingNoteLine.getDeliveredCogQty())); //Delivered Amount without Cog
				sbuff.append(SEPARATOR);

				sbuff.append(getTextToPrint(packingNoteLine.getDeliveredCogQty())); //Cog Amount
				sbuff.append(SEPARATOR);

				sbuff.append(getTextToPrint(packingNoteLine.getReplacementQty())); //Replace Amount
				sbuff.append(SEPARATOR);
				
				sbuff.append(getTextToPrint(packingNoteLine.getAutoReplacementQty())); //Auto/Fix. Replace Amount
				sbuff.append(SEPARATOR);

				sbuff.append(getTextToPrint(packingNoteLine.getUpdateRentQty())); //Update Rent Amount
				sbuff.append(SEPARATOR);

				sbuff.append(getTextToPrint(packingNoteLine.getNoChargeFirstIssue())); //First Issue No Charge Amount
				sbuff.append(SEPARATOR);

				sbuff.append(getTextToPrint(packingNoteLine.getNoChargeFirstIssueCog())); //Cog First Issue No Charge Amount
				sbuff.append(SEPARATOR);
				
				sbuff.append(getTextToPrint(packingNoteLine.getNoChargeActiveSeason())); //Active Season No Charge Amount 
				sbuff.append(SEPARATOR);
				
				sbuff.append(getTextToPrint(packingNoteLine.getBundleQty())); //Bundle Amount 
				sbuff.append(SEPARATOR);

				sbuff.append(getTextToPrint(packingNoteLine.getScannedBundles())); //Scanned Bundle Amount
				sbuff.append(SEPARATOR);
				
				sbuff.append(getTextToPrint(packingNoteLine.getNoDeliveryAmount())); //No Delivery Amount
				sbuff.append(SEPARATOR);

				sbuff.append(getTextToPrint(packingNoteLine.getNoChargePrevRejected())); //Previous Rejected No Charge
				sbuff.append(SEPARATOR);

				sbuff.append(getTextToPrint(packingNoteLine.getNoChargePrevShortage())); //Previous Shortage No Charge
				sbuff.append(SEPARATOR);

        		// Reason code and description are written together, or two empty fields when there
        		// is no reason.
        		if (packingNoteLine.getAdjustmentReason() != null)
        		{
					sbuff.append(getTextToPrint(packingNoteLine.getAdjustmentReason().getCode())); //Adjust Code
					sbuff.append(SEPARATOR);

					sbuff.append(getTextToPrint(packingNoteLine.getAdjustmentReason().getDescription(session.getCurrentLanguage()))); //AdjustDesc
					sbuff.append(SEPARATOR);
        		}
        		else
        			sbuff.append(getEmptyFields(2));

        		if (packingNoteLine.getFreeOfChargeReason() != null)
        		{
					sbuff.append(getTextToPrint(packingNoteLine.getFreeOfChargeReason().getCode())); //FOC Code
					sbuff.append(SEPARATOR);

					sbuff.append(getTextToPrint(packingNoteLine.getFreeOfChargeReason().getDescription(session.getCurrentLanguage()))); //FOC Desc
					sbuff.append(SEPARATOR);
        		}
        		else
        			sbuff.append(getEmptyFields(2));


				sbuff.append(getTextToPrint(packingNoteLine.getTaxGroupCode())); //TaxCode
				sbuff.append(SEPARATOR);

				sbuff.append(getTextToPrint(packingNoteLine.getTaxPercentage())); //VATPerc
				sbuff.append(SEPARATOR);

				// Price and cog price are Double objects; checking for null here keeps
				// getTextToPrint(Double) from unboxing a null.
				if (packingNoteLine.getPrice() != null)
				{
					sbuff.append(getTextToPrint(packingNoteLine.getPrice())); //Price
					sbuff.append(SEPARATOR);
				}
				else
					sbuff.append(getEmptyFields(1));


				sbuff.append(getTextToPrint(packingNoteLine.getDiscount())); //Discount
				sbuff.append(SEPARATOR);

				if (packingNoteLine.getPriceCOG() != null)
				{
					sbuff.append(getTextToPrint(packingNoteLine.getPriceCOG())); //Cog Price
					sbuff.append(SEPARATOR);
				}
				else
					sbuff.append(getEmptyFields(1));

				sbuff.append(getTextToPrint(packingNoteLine.getAmount())); //LineValue
				sbuff.append(SEPARATOR);

				// Invoice number is the last column and has no separator after it, so each row
				// ends right before CRLF.
				if (packingNoteLine.getInvoiceHeader() != null)
					sbuff.append(getTextToPrint(packingNoteLine.getInvoiceHeader().getInvoiceNumber())); //Invoice Number
				else 
					sbuff.append("\"\"");

			
			    sbuff.append("\r\n"); //next	

			    try
			    {   			  
			    	// Each row is the note header followed by the line fields, so a note with
			    	// three lines writes three rows repeating the same header.
			    	osw.write(sbuffHeader.toString().concat(sbuff.toString()));            	      	
			    }
			    catch(IOException iox){
			    	String msg = res.getString("ErrorExportingLine1")  + SPACE + packingNote.getNoteNumber() + SPACE  + res.getString("ErrorExportingLine2") + packingNoteLine.getProduct().getCode() + ", " + packingNoteLine.getProduct().getDescription(session.getCurrentLanguage()).getDescription() + res.getString("ErrorExportingLine3") + packingNoteLine.getSizeDefinition().getDescription(session.getCurrentLanguage()).getDescription() +SPACE + res.getString("ErrorExportingLine4") + packingNoteLine.getFinishingMethod().getDescription(session.getCurrentLanguage()).getDescription() + res.getString("ErrorExportingLine5") + packingNote.getDistributionPoint().getCostCenter().getCode() + "!";
			    	setErrorMessage(msg);
			    }
        	}//end of while loop
        
	        // Success messages and the bar increment are reached only when every step above ran
	        // without a file error.
	        osw.flush();
	        osw.close();
        	setMessage(res.getString("FinishedDelNote") +  SPACE +  packingNote.getNoteNumber() + ".");        
        	setMessage(res.getString("CreatedFile1") + SPACE + filename + SPACE +  res.getString("CreatedFile2")+ SPACE + exportDirectory);

            if (standAloneProcess)
                proxyPL.incrementBar();        
			
    	}
	    catch(FileNotFoundException fnfe)
	    {
	    	setErrorMessage(res.getString("ErrorCreatingFile1") + SPACE + filename + SPACE + res.getString("ErrorCreatingFile2") + SPACE + exportDirectory);
			if (standAloneProcess)	
				proxyPL.endProcess(session);
			ExceptionHandlerServer.handle(fnfe);
	    }
	    catch(IOException iox){
	    	setErrorMessage(res.getString("ErrorCreatingFile1") + SPACE + filename + SPACE + res.getString("ErrorCreatingFile2") + SPACE + exportDirectory);
			if (standAloneProcess)
				proxyPL.endProcess(session);
			ExceptionHandlerServer.handle(iox);
	    }        	        	        		    
        finally
        {
        	// Close failures are only logged, so they do not replace an exception already being
        	// handled.
        	try
        	{
	        	if(fos != null)
	        		fos.close();
	        	if(osw != null)
	            	osw.close();
        	}
        	catch(IOException iox1){
	            ExceptionHandlerServer.handleWithLogOnly(iox1,"");
        	}
        }		
	}
	
	
	/**
	 * Null description objects give an empty field; otherwise their description string is quoted
	 * like any other text.
	 */
	private String getTextToPrint(DescriptionObject dObj)
	{
		if (dObj==null)
			return EMPTY; //send back "" ...of DescriptionObject
		else
		   return getTextToPrint(dObj.getDescription());
	}
	
	/**
	 * Null dates give an empty field; others are formatted with sdf and quoted.
	 */
	private String getTextToPrint(java.sql.Date date)
	{
		if (date==null)
			return EMPTY; //send back ""
		else
		   return getTextToPrint(sdf.format(date));
	}
	
	/**
	 * Wraps text in double quotes and turns every comma into a space, e.g. A,B becomes "A B";
	 * other characters, including a semicolon separator or a double quote, pass through unchanged.
	 */
	private String getTextToPrint(String text)
	{
		if (text==null)
			return EMPTY; //send back ""
		else
			return (FIELDWRAPERCHARACTER + text.replace(',',' ') + FIELDWRAPERCHARACTER); // delete ",'s inside"
	}
	/**
	 * Whole numbers are written in Java's default decimal form inside quotes, e.g. 42 gives "42".
	 */
	private String getTextToPrint(long number)
	{
		return (FIELDWRAPERCHARACTER + number + FIELDWRAPERCHARACTER);
	}

	/**
	 * Uses Java's default double text, so 2.5 gives "2.5" and 10000000.0 gives "1.0E7".
	 */
	private String getTextToPrint(double number)
	{
		return (FIELDWRAPERCHARACTER + number + FIELDWRAPERCHARACTER);
	}

	/**
	 * Unboxes the value, so callers check for null first.
	 */
	private String getTextToPrint(Double number)
	{
		return (FIELDWRAPERCHARACTER + number.doubleValue() + FIELDWRAPERCHARACTER);
	}
	
	/**
	 * Each empty field is followed by a separator, e.g. 2 gives "","", matching the layout of
	 * filled fields.
	 */
	private String getEmptyFields(int noOfFields)
	{
		StringBuffer sbuf = new StringBuffer(noOfFields);
		for (int i=0;i<noOfFields;i++)
		{
		  sbuf.append(EMPTY);
		  sbuf.append(SEPARATOR);
		}
		return sbuf.toString();
	}
	
	
	  /**
	   * Sends the message to the listener when one exists and appends it with a newline to the
	   * result buffer when enabled.
	   */
	  private void setMessage(String msg)
	  {
	      if(proxyPL!=null)
	    	  proxyPL.setMessage(msg);
		  if (useStrExportResult)
			  strExportResult.append(msg + "\n");
	  }

	  /**
	   * Same as setMessage, but the buffer append also requires appendMsg.
	   */
	  private void setMessage(String msg, boolean appendMsg)
	  {
	      if(proxyPL!=null)
	    	  proxyPL.setMessage(msg);
		  if (appendMsg)
			  if (useStrExportResult)
				  strExportResult.append(msg + "\n");
	  }

	  /**
	   * Sends the message as an error on the listener and appends it to the result buffer when
	   * enabled.
	   */
	  private void setErrorMessage(String msg)
	  {
	      if(proxyPL!=null)
	    	  proxyPL.setErrorMessage(msg);
		  if (useStrExportResult)
			  strExportResult.append(msg + "\n");
	  }

	/**
	 * Replaces the list that startExport exports.
	 */
	public void setPackingNoteIDs(List<Long> packingNoteIDs) {
		this.packingNoteIDs = packingNoteIDs;
	}


	public List<Long> getPackingNoteIDs() {
		return packingNoteIDs;
	}


	/**
	 * The buffer is created only by initialize with useStrExportResult set to true.
	 */
	public String getStrExportResult() {
		return strExportResult.toString();
	}

}

package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.garment.VGarmentSalesHistory;
import obvatia.bl.scan.VEmblemHistory;
import obvatia.bl.scan.VIssueHistory;
import obvatia.bl.scan.VRepairHistory;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dto.billing.DTOInvoiceHeaderForExportStralfors;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Scope(value="prototype")
@Service
public class ExportInvoicesToStralfors implements MethodObject
{
  // INITIALISATION SECTION
  
	protected ABSResourceBundle res;
	
	private 	IPDInvoiceHeader pdInvoiceHeader; // Persistent implementation

	private IPDCustomerBillingComment pdCustomerBillingComment; // Persistent implementation
	
	private NumberFormat numberFormatAmount;
	private NumberFormat nf0;

	private SimpleDateFormat dateFormat;
	
	private long numberOfRecordsPerPlant = 0; // number of records for customer in current plant
	private long numberOfRecordsPerPayBy = 0; // number of records for pay by customer in current plant
  
	private int acceptGiroFormat = 0;
	private int plantSeqNr = 0;
	  

  private boolean isConsolidateLayout2(InvoiceHeader ih)
  {
    if (ih != null && ih.getParentInvoiceHeaderID() == ih.getID() && ih.getFormLayoutCode() != null && "2".equalsIgnoreCase(ih.getFormLayoutCode()))
    {
     return true;
    }
    return false;
  }
  
  private boolean isManualInvoice(InvoiceHeader ih)
  {
    if (ih.getInvoiceFrequency().getInvoiceFrequencyNumber() == 200)
    {
     return true; 
    }
    return false;
  }
  
  private static boolean isDirectInvoice(InvoiceHeader ih)
  {
    if (ih.getInvoiceFrequency().getInvoiceFrequencyNumber() == 0)
    {
     return true; 
    }
    return false;
  }
  
  private boolean isChildInvoiceInAdvance(InvoiceHeader ih)
  {
    try 
    {
      if (pdInvoiceHeader.hasChildInvoiceInAdvance(ih.getParentInvoiceHeaderID()) <= 0)
      {
        return false;
      }
      else
      {
        return true;
      }
    } 
    catch (Exception e) 
    {
    	ExceptionHandlerServer.handleWithLogOnly(e,"");
    	return false;
    } 
  }
  
  private static boolean isInvoiceInAdvance(InvoiceHeader ih)
  {
    if (ih.getNextPeriodStartDate() != null)
    {
     return true; 
    }
    return false;
  }
  
  private boolean isLineInAdvance(InvoiceLine il)
  {
    if (isInvoiceInAdvance(il.getInvoiceHeader()))
    {
      if (il.getInvoiceLineType().getType() == 1 && il.getInvoiceLineSubType() == 7L)
      {
        return true;
      }
    }
    return false;
  }
  
  private String formatDate(Date inDate)
  {
    if (inDate == null)
    {
      return (formatString("",8)); // put blancs
    }
    else
    {  
        return (dateFormat.format(inDate));
    }
  } 
  
  private String formatString(String text, int strLen, boolean rightAlign)
  {
  	return formatString(text, strLen, rightAlign, '\u0000');
  }
  
  private String formatString(String text, int strLen, boolean rightAlign, char filler)
  {
    String hlp = text;
    if (hlp == null)
    {
      hlp = "";
    }
    if (filler != '\u0000')
    {
      if (rightAlign)
      {
        hlp = ABSUtil.LeftPad(hlp.trim(), strLen, filler); // right aligned, fillup with filler characters to left
      }
      else
      {
        hlp = ABSUtil.rightPad(hlp.trim(), strLen, filler); // left aligned, fillup with filler characters to right
      }
    }
    return hlp;
  } 
  
  private String formatString(String text, int strLen)
  {
  	return formatString(text, strLen, false, '\u0000');
  }  
  
  private String formatString(String text, int strLen, char filler)
  {
  	return formatString(text, strLen, false, filler);
  } 
  
  public static String formatNumber(long nr, int strLen, boolean leadZero, boolean truncLeft)
  {
    String hlp = String.valueOf(nr);
    if (nr < 0)
    {
    	hlp="";
    }
    hlp = hlp.trim();
    return hlp;
  }
  private String formatAmount(double amount, int noOfChars, boolean ifZeroReturnSpaces)
  {
    String hlp;
    if (amount == 0 && ifZeroReturnSpaces)
    {
      hlp = "";
    }
    else
    {
      hlp = numberFormatAmount.format(amount);
    }
    if (hlp.indexOf(",") > 0)
    {
      hlp = hlp.replaceAll(",", ".");
    } 
    return hlp;
  }
  
  private String formatQuantity(double qty, int noOfChars, boolean ifZeroReturnSpaces)
  {
    String hlp;
    if (qty == 0 && ifZeroReturnSpaces)
    {
      hlp = "";
    }
    else
    {
      hlp = nf0.format(qty);
    }
    // Geen leading zeros gewenst
    return hlp;
  }
  
  private String removeCrLF(String input)
  {
    String sbuf = "";
    if (input == null)
    { return "";}
    sbuf = input.replaceAll("\n","");
    sbuf = sbuf.replaceAll("\r","");
    sbuf = sbuf.replaceAll("\r\n","");
    
    return sbuf;
  }

  private String removeSpaces(String input)
  {
    String sbuf = "";
    if (input == null)
    { return "";}
    sbuf = input.replaceAll(" ","");
    
    return sbuf;
  }
  
  protected void showMessage(FileWriter fw, String message)
  {
    if (fw != null)
    {
      try
      {
        addToLog(fw, message);
      }
      catch (IOException ex)
      {
        ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
      }
    }
  }
  
  protected void addToLog(FileWriter fw, String message)
    throws IOException
  {
    
    fw.write(message + "\r\n");
  }
  
  protected File createLogFile(String fileName)
  {
    return createLogFile("Log", fileName);
  }
  
  protected File createLogFile(String directory, String fileName)
  {
    Calendar cal = Calendar.getInstance();
    SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy'_'HH'h'mm");
    String logMask = sdf.format(cal.getTime());
    fileName = fileName + "_" + logMask + ".txt";
    
    String folder = null;
    
    if (ABSFolders.getInstance().getLogFolder().length() > 0)
    {
    	folder = ABSFolders.getInstance().getLogFolder();
    }
    else
    {
    	folder = "STRALFORS";
    }
    HelperTools.makeFolder(folder);

    return new File(folder, fileName);
  }
  
  private void closeLog(FileWriter fw)
  {
    try
    {
    	if (fw != null)
    	{
    		fw.close();
    	}
    }
    catch (Exception ex)
    {
    	ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("expInvToStralfors"));
    }
  }
  
  private ArrayList groupSalesLines(ArrayList salesLines)
  {
    if (salesLines == null)
    {
      return null;
    }
    ArrayList sorted = new ArrayList();
    Iterator it = salesLines.iterator();
    VGarmentSalesHistory salesHist = null;
    VGarmentSalesHistory prev = null;
    int qty = 0;
    double amount = 0;
    while (it.hasNext())
    {
      salesHist = (VGarmentSalesHistory) it.next();
      if (!salesHist.equalsProductDepartmentWearer(prev) && prev != null)
      {
        prev.setQuantity(qty);
        prev.setAmount(amount);
        sorted.add(prev);
        qty = 0;
        amount = 0;
      }
      qty += salesHist.getQuantity();

      amount += salesHist.getAmount();

      prev = salesHist;
    }
    if (prev != null)
    {
      prev.setQuantity(qty);
      prev.setAmount(amount);
      sorted.add(prev);
    }
    return sorted;
  }

  private ArrayList groupPrepChargeLines(ArrayList prepChargeLines)
  {
    if (prepChargeLines == null)
    {
      return null;
    }
    ArrayList sorted = new ArrayList();
    Iterator it = prepChargeLines.iterator();
    VIssueHistory salesHist = null;
    VIssueHistory prev = null;
    int qty = 0;
    double amount = 0;
    while (it.hasNext())
    {
      salesHist = (VIssueHistory) it.next();
      if (prev != null && !salesHist.equalsProductDepartmentWearer(prev))
      {
        prev.setQuantity(qty);
        prev.setPrepCharge(amount);
        sorted.add(prev);
        qty = 0;
        amount = 0;
      }
      qty += salesHist.getQuantity();

      amount += salesHist.getPrepCharge();

      prev = salesHist;
    }
    if (prev != null)
    {
      prev.setQuantity(qty);
      prev.setPrepCharge(amount);
      sorted.add(prev);
    }
    return sorted;
  }

  private ArrayList groupEmblemLines(ArrayList emblemLines)
  {
     if (emblemLines == null)
     {
       return null;
     }
     ArrayList sorted = new ArrayList();
     Iterator it = emblemLines.iterator();
     VEmblemHistory salesHist = null;
     VEmblemHistory prev = null;
     int qty = 0;
     double amount = 0;
     while (it.hasNext())
     {
       salesHist = (VEmblemHistory) it.next();
       if (prev != null && !salesHist.equalsProductDepartmentWearer(prev))
       {
         prev.setQuantity(qty);
         prev.setAmount(amount);
         sorted.add(prev);
         qty = 0;
         amount = 0;
       }
       qty += salesHist.getQuantity();

       amount += salesHist.getAmount();

       prev = salesHist;
     }
     if (prev != null)
     {
       prev.setQuantity(qty);
       prev.setAmount(amount);
       sorted.add(prev);
     }
     return sorted;

  }

  private ArrayList groupRepairLines(ArrayList repairLines)
  {
     if (repairLines == null)
     {
       return null;
     }
     ArrayList sorted = new ArrayList();
     Iterator it = repairLines.iterator();
     VRepairHistory salesHist = null;
     VRepairHistory prev = null;
     double minutes = 0;
     double amount = 0;
     int quantity = 0;
     while (it.hasNext())
     {
       salesHist = (VRepairHistory) it.next();
       if (prev != null && !salesHist.equalsRepairDepartmentWearer(prev))
       {
         prev.setMinutes(minutes);
         prev.setAmount(amount);
         prev.setQuantity(quantity);
         sorted.add(prev);
         minutes = 0;
         amount = 0;
         quantity = 0;
       }
       quantity += salesHist.getQuantity();
       minutes += salesHist.getMinutes();
       amount += salesHist.getAmount();

       prev = salesHist;
     }
     if (prev != null)
     {
       prev.setQuantity(quantity)     ;    
       prev.setMinutes(minutes)     ;       
       prev.setAmount(amount);
       sorted.add(prev);
     }
     return sorted;

  }
 
 
  // Begin DTO STUFF
  // pay by customer record for DTO
  private String getPayByCustomerRecordDTO(AcceptGiroReferenceProcedures acceptGiroReferenceProcedures, InvoiceHeader ih, BankInstitution laundryBank, ArrayList allInvoices, int envelopeNr)
  {
  
    // Bedrijfsgegevens Pay-by-klant
    // Betalingsgegevens
    numberOfRecordsPerPlant++;    
    numberOfRecordsPerPayBy = 1; // Er is niet samengevat, dus 1 plus 1
    Date maxDueDate = ih.getPaymentTermsDueDate(); // initialize the date
    Date maxInvoiceDate =  ih.getInvoiceDate();
    Date minStartDate = ih.getStartDate();
    Date maxEndDate = ih.getEndDate();
    
    Date nullDate = ABSUtil.getABSMaxDate(); // set in MySQL / data as a null date
   
    double sumTotalAmountExclVat = 0;
    double sumTaxAmount = 0;
    double sumPayThisAmount = 0;
    if (allInvoices != null && allInvoices.size() > 0 && ih.getPayByCustomer() != null)
    {
      DTOInvoiceHeaderForExportStralfors oih = null;
      Iterator it = allInvoices.iterator();
      while(it.hasNext())
      {    
        oih = (DTOInvoiceHeaderForExportStralfors)it.next();
        if (oih != null && oih.getPaybycustomer_link_id() > 0 && oih.getPaybycustomer_link_id() == ih.getPayByCustomer().getID())
        {
          sumTotalAmountExclVat += ABSUtil.round(oih.getTotalamountexclvat(),2);
          sumTaxAmount += ABSUtil.round(ABSUtil.round(oih.getPaythisamount(), 2) - ABSUtil.round(oih.getTotalamountexclvat(), 2), 2);
          sumPayThisAmount += ABSUtil.round(oih.getPaythisamount(), 2);             
          if (oih.getPaymenttermsduedate() != null && ABSUtil.compareSQLDates(oih.getPaymenttermsduedate(),nullDate) != 0)
          { 
            if (ABSUtil.compareSQLDates(oih.getPaymenttermsduedate(),maxDueDate) > 0)
            {
              maxDueDate = oih.getPaymenttermsduedate();
            }
          }
          if (oih.getInvoiceDate() != null && ABSUtil.compareSQLDates(oih.getInvoiceDate(),nullDate) != 0)
          {
            if (ABSUtil.compareSQLDates(oih.getInvoiceDate(),maxInvoiceDate) > 0)
            {
              maxInvoiceDate = oih.getInvoiceDate();
            }
          }
          if (oih.getEndDate() != null && ABSUtil.compareSQLDates(oih.getEndDate(),nullDate) != 0)
          {
            if (ABSUtil.compareSQLDates(oih.getEndDate(),maxEndDate) > 0)
            {
              maxEndDate = oih.getEndDate();
            } 
          }
          if (oih.getStartDate() != null && ABSUtil.compareSQLDates(oih.getStartDate(),nullDate) != 0)
          {
            if (ABSUtil.compareSQLDates(oih.getStartDate(),minStartDate) < 0)
            {
              minStartDate = oih.getStartDate();
            } 
          }
        }
      }
    }
    
    //****** Add the specific record for the pay by customer information ******************************************
        
    String sbuff = ""; // the complete record
        
    // Instellingsrecord
    sbuff = "PB|"; // 	0	
    sbuff += formatNumber(plantSeqNr, 2, false, true) + "|"; // 1	
       
		// Bedrijfsgegevens Pay-by-klant
    // Algemene gegevens
    sbuff += formatNumber(envelopeNr, 4, false, true) + "|"; // 2 int
    sbuff += formatString(ih.getPayByCustomer().getName(),40) + "|";// 3 char
    sbuff += formatString(ih.getPayByCustomer().getExtraname1(),40) + "|";// 4 char
    sbuff += formatString(ih.getPayByCustomer().getExtraname2(),40) + "|";// 5 char
          	
    // 10 + 2 Adres
    sbuff += formatString(ih.getPayByCustomer().getContactPersonName(),40) + "|";// 6 char
    sbuff += formatString(ih.getPayByCustomer().getInvoiceAddress().getStreet(),30) + "|";// 7 char
    sbuff += formatString(ih.getPayByCustomer().getInvoiceAddress().getStreet2(),30) + "|";// 8 char
   	    	   	    		    	    	    	    	 	    	    	 	    	
    sbuff += formatString(ih.getPayByCustomer().getCountry().getCode(),3) + "|"; // 9 char 
    sbuff += formatString(ih.getPayByCustomer().getInvoiceAddress().getZipCode(),15) + "|";// 10 char
    sbuff += formatString(ih.getPayByCustomer().getInvoiceAddress().getCity(),30) + "|";// 11 char
       
   	// 13 + 2
		// Betalingsgegevens
    String hlp = "";
    if (ih.getPayByCustomer().getCustomerBillingInfo() != null)
    {
      hlp = getDescription(ih.getPayByCustomer().getCustomerBillingInfo().getPaymentTerms(), ih.getDebtor().getLanguage());
      hlp = removeCrLF(hlp);
    }
   	 	
   	// 18 + 2
   	sbuff += formatString(hlp, 40) + "|";// 12 char
   	
   	// Rekeningnummer
   	sbuff += formatNumber(ih.getPayByCustomer().getNumber(), 12, false, true) + "|";// 13 int
   	
   	// Meest verlopen vervaldatum
   	sbuff += formatDate(maxDueDate) + "|";// 14 char(8)
   	
   	// Hoogste factuurdatum
   	sbuff += formatDate(maxInvoiceDate) + "|";// 15 char(8)
   	
   	sbuff += formatString(ih.getPayByCustomer().getCurrency().getCode(), 3) + "|";// 16	
    
   	
    sbuff += formatAmount(sumTotalAmountExclVat, 12, false) + "|";// 17 excl. BTW
    sbuff += formatAmount(sumTaxAmount, 12, false) + "|";// 18 BTW bedrag
    sbuff += formatAmount(sumPayThisAmount, 12, false) + "|";// 19 Incl. BTW
      
  	// 32 + 2
  	
  	// begin datum
  	sbuff += formatDate(minStartDate) + "|";// 20 char(8)
  	
  	// eind datum
  	sbuff += formatDate(maxEndDate) + "|";//21 char(8)
  	
		hlp = "N"; // indien 5, Acceptgiro en aanwezig in debiteurenbijlage, dan Y
    String hlp2 = "";  

    //factuur in medium 5 en er is acceptgiro van toepassing
    if (ih.getPayByCustomer().getPaymentType() == 5 && existsAcceptGiroAppendixDefined(ih.getPayByCustomer().getID())) // Aanvullende gegevens Acceptgiro
    {
      hlp = "Y";
              
      // 22 + 2
      // rekeningnummer oorspronkelijke pay by klant (voor overschrijving)
      if(ih.getPayByCustomer().getCustomerBillingInfo() != null)
      {
      	hlp2 = ih.getPayByCustomer().getCustomerBillingInfo().getBankAccount();
      }
    }
   	
    sbuff += formatString(hlp, 1) + "|";// 22 Y/N char 1 required!
    sbuff += formatString(hlp2, 10) + "|";// 23 char 10
   	
    hlp = "";
    
    // OCR TEKST 36 + 2
    if (ih.getPayByCustomer().getPaymentType() == 5 && acceptGiroFormat == 4)
    {
    	hlp = computeOCRLineForPayByCustomer(acceptGiroReferenceProcedures, ih, ih.getPayByCustomer().getNumber());
    } // end if    
         	
    sbuff += formatString(hlp, 30) + "|";//24 char 30		        	     	       
    
    // REKENINGNUMMER ONTVANGER
    hlp = "";
    if(ih.getPayByCustomer().getCustomerBillingInfo() != null && ih.getPayByCustomer().getCustomerBillingInfo().getBankInstitution() != null)
    {
      hlp = ih.getPayByCustomer().getCustomerBillingInfo().getBankInstitution().getLaundryBankAccount(); // Input validatie moet nog
    }
       	
    sbuff += formatString(hlp, 30) + "|";// 25 char 30
    
    // Erkenningsnummer. 40 + 2
    hlp = "";
  	if (laundryBank != null)
    {
      hlp = getFormattedCreditorNumber(laundryBank.getInternalIdCode());
    }
    sbuff += formatString(hlp, 8) + "|"; // 26 char 8   	    	  

    // Billing comment of the pay by customer
    hlp = "";
    try
    {
      if (ih.getPayByCustomer() != null)
      {
        hlp = pdCustomerBillingComment.getDescriptionForStralfors(ih.getPayByCustomer().getID());
      }
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handleWithLogOnly(ex, "");
    }
    hlp = removeCrLF(hlp);
    sbuff += formatString(hlp, 300) + "|"; // 27 char 300

    // Number of invoice copies
    hlp = "";
    if (ih.getPayByCustomer() != null)
    {
      hlp = formatNumber(ih.getPayByCustomer().getInvoiceCopies(), 1, false, false);
    }
    sbuff += hlp; // 28

    return sbuff + "\r\n";
  }

  private String getPayByListDetailsDTO(InvoiceHeader ih, ArrayList allInvoices, int envelopeNr) throws ServerArchipelException
  {
    ArrayList payByInvoices = new ArrayList();
    Iterator itp = null; // original invoices
    DTOInvoiceHeaderForExportStralfors oih = null; // used for handling concerning DTO domain specific 
    String sbuff = "";
    try
    {
      if (allInvoices != null && ih.getPayByCustomer() != null)
      {        
        itp = allInvoices.iterator();
        while (itp.hasNext())
        {
          oih = (DTOInvoiceHeaderForExportStralfors)itp.next(); //cast to DTO object
          if (oih.getPayBycbicustomer_id() > 0 && oih.getPayBycbicustomer_id() == ih.getPayByCustomer().getID())
          {
            payByInvoices.add(oih);
          }
        }        
      }
      if (payByInvoices == null || payByInvoices.size() == 0)
      {
        return "";
      }

      //the payByInvoices Collection contains DTO elements, they are converted back to Invoice Header Objects
      InvoiceHeader child = null;
      Iterator itc = null; //child invoices
      ArrayList childs = null;
      itp = payByInvoices.iterator();
      StringBuilder sbuffSB = new StringBuilder();
      InvoiceHeader oihIH = null;
      while (itp.hasNext())
      {
        oih = (DTOInvoiceHeaderForExportStralfors)itp.next();
        oihIH = pdInvoiceHeader.fromDTOToInvoiceHeader(oih);        
        sbuffSB.append(this.getPayByDetailRecord(null, oihIH, envelopeNr));
        
      } 
      sbuff += sbuffSB.toString();
    }
    catch (Exception e)
    {
    	ExceptionHandlerServer.handle(e);
    }
    return sbuff;
  }
}

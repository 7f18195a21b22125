package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class EDIFaktSystem implements MethodObject 
{
	private NumberFormat nf0;
	private NumberFormat nf1;
	
	protected String charsetName = "";
	
	
	/*********************************************************************************
	 * Skriv en faktura til en fil i EDI-biblioteket og returner debitorens EDI-metode<p>
	 * 
	 * 
	 ***********************************************************************************/							
	private int writeInvoiceToFile (InvoiceHeader invoice, File EDIDir, ScheduledProcessLogFile logFirst, ScheduledProcessLogFile logSecond, ScheduledProcessLogFile logThird, boolean exportedFromScheduleProcess)
	{
		
		int linenumber = 1;
		String s = "";
		File file = null;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		int EDIMethod = invoice.getDebtor().getEdiMethod();

		// The file name carries the invoice number and an extension chosen by the debtor's EDI
		// method: 3 gives .EDI, 4 gives .OIO, any other value gives .err; the file is written in
		// every case.
		String namecode = "BTS" + invoice.getInvoiceNumber() +".err";
		if(EDIMethod == 3) // EDI
		{
			namecode = "BTS" + invoice.getInvoiceNumber() +".EDI";
		}
		if(EDIMethod == 4) // OIO
		{
			namecode = "BTS" + invoice.getInvoiceNumber() +".OIO";
		}
		
		try
		{
			file = new File(EDIDir, namecode);
			// An existing file with the same name is overwritten, so re-exporting an invoice
			// replaces its earlier file.
			fos = new FileOutputStream(file, false);
			osw = new OutputStreamWriter(fos,charsetName);
			osw.write(formatString("HEAD",15));
			osw.write(formatString("1.5",5));
			osw.write("\r\n");
			osw.write(formatString("INV",15));
			String s1 = nf0.format(invoice.getInvoiceNumber());
			// The invoice number is written with a dash after its first three characters, e.g.
			// 1234567 becomes "123-4567"; numbers of three or fewer digits get a trailing dash.
			s1 =  formatString((s1.length() < 3 ? s1 : s1.substring(0,3)) + "-" + (s1.length() > 3 ? s1.substring(3) : "")   ,35);
			osw.write(s1);
			osw.write(formatString(invoice.getInvoiceDate().toString(),10));
			// A negative amount to pay marks the document as a credit note, and all amounts below
			// are written as absolute values.
			if(invoice.getPayThisAmount() < 0)						
				osw.write(formatString("PCM",35));
			else
				osw.write(formatString("PIE",35));
			
			osw.write(formatString(invoice.getCurrency().getCode(),3));
			
			if(invoice.getBillToEANNumber() != null && invoice.getBillToEANNumber().length() > 0 )
				osw.write(  formatString(invoice.getBillToEANNumber() ,35));
			else
				osw.write(  formatString("DK" ,35));
				
		
			osw.write(formatString(nf0.format( (invoice.getPayByCustomer() != null ? invoice.getPayByCustomer().getNumber() : invoice.getDebtor().getNumber())) ,35));			
			osw.write(formatString("Liniespecificeret" ,35));
			osw.write(formatString(invoice.getInvoiceDate().toString(),10));
			osw.write("\r\n");
			
		
			// A set EDI date means the invoice was sent before, so a note line cancelling the
			// earlier transmission is added.
			if (invoice.getEDIDate() != null)
			{
			 	
			 	osw.write(formatString("INV_NOTE",15));
			 	s = "Bemaerk: Annulere tidligere fremsendte";
				osw.write(formatString(s,70));
				osw.write("\r\n");
			 
			}
		
			s = invoice.getInvoiceComments();
			// Comments are split into 70-character INV_NOTE lines; a 150-character comment yields
			// three lines of 70, 70 and 10.
			while(s != null && s.length() > 0)
			{
			 	osw.write(formatString("INV_NOTE",15));
				osw.write(formatString(s,70));
				osw.write("\r\n");
			 	s = (s.length() > 70 ? s.substring(70) : "");
			}
			osw.write(formatString("INV_BY",15));
			if(invoice.getBillToEANNumber() != null && invoice.getBillToEANNumber().length() > 0 )
				osw.write(  formatString(invoice.getBillToEANNumber() ,35));
			else
				osw.write(  formatString("DK" ,35));
			osw.write(formatString("EAN",15));
			osw.write(formatString(invoice.getAccountingStringFromBillTo(),35));				
			osw.write(formatString(invoice.getBillToCustomer().getName() ,35));
			osw.write( formatString("Fakturering",35));
			osw.write( formatString(invoice.getStreet1(),35));
			osw.write( formatString("",35));
			osw.write( formatString("",35));
			osw.write( formatString("",35));
			
			osw.write(   formatString(invoice.getCity(),35));				
			osw.write( formatString(invoice.getZipCode(),9));
			osw.write( formatString(invoice.getBillToCustomer().getCountry().getCode(),2));
			osw.write("\r\n");
			osw.write(formatString("INV_BY_CTA",15));
			
			osw.write(   formatString("000" + nf0.format(invoice.getDebtor().getNumber()),35));				
			osw.write(   formatString(  invoice.getDebtor().getName()     ,35));
			osw.write(    formatString(invoice.getDebtor().getPhoneNo(),35));
			osw.write(    formatString(invoice.getDebtor().getFaxNo(),35));
			osw.write(    formatString(invoice.getDebtor().getEMail(),35));		
			osw.write(    formatString("INDKOBSANSVARLIG",35));		
			osw.write("\r\n");
				
			osw.write(formatString("INV_SU",15));
			
			// Method 4 identifies the supplier by CVR number, any other method by EAN number.
			osw.write(formatString( (EDIMethod == 4 ? "27339506" : "5790000428410"),35));
			osw.write(	  formatString(  (EDIMethod == 4 ? "CVR" : "EAN")     ,15));
			
			osw.write(formatString("",35));
			osw.write(formatString("Example Laundry Company",35));
			osw.write(formatString("Betaling",35));
			osw.write(formatString("Example Street 1",35));
			osw.write(formatString("",35));
			osw.write(formatString("",35));
			osw.write(formatString("",35));
			osw.write(formatString("Exampletown",35));
			osw.write(formatString(  "0000",9));
			osw.write(formatString(  "DK",2));
			osw.write(     formatString( invoice.getInvoiceBusinessUnit().getVatNumber() ,15));
			osw.write(formatString("CVR",15));		

			osw.write(     formatString( "" ,35));
			osw.write(     formatString( invoice.getInvoiceBusinessUnit().getDescription(),35));
			osw.write(     formatString( invoice.getInvoiceBusinessUnit().getPlant().getPhoneNo() ,35));
			osw.write(     formatString( invoice.getInvoiceBusinessUnit().getPlant().getFaxNo() ,35));
			osw.write(     formatString( invoice.getInvoiceBusinessUnit().getPlant().getEMail(),35));
			osw.write("\r\n");
			
			osw.write(formatString("INV_PAT_01",15));
			
			osw.write(formatString("71",15));
			osw.write(formatString(invoice.getPaymentTermsDueDate().toString(),10));
			osw.write(formatString("INDBETALINGSKORT",20));
			
			
			s = formatString(String.valueOf(invoice.getInvoiceNumber()),15,true,'0');
			
			// The FIK payment reference is the invoice number zero-padded to 15 characters plus
			// one check digit computed over the number left-padded to 14 digits, so the two
			// paddings differ by design of the reference length.
			osw.write(  s    +    ABSUtil.getCheckDigitDK2(ABSUtil.LeftPad(String.valueOf(invoice.getInvoiceNumber()), 14, '0')) );
			osw.write(formatString("88949099",8));
			osw.write(formatString("",1));
			osw.write(formatString("88949099",34));
			osw.write(formatString("FIK",10));
			osw.write(formatString("",35));
			osw.write(formatString("3100",35));
			
			osw.write(formatString("Danske Bank",35));
			osw.write(formatString("",20));
			osw.write(formatString("",20));
			osw.write("\r\n");
			
			// The array holds summed base amount, summed tax amount and summed rate of the first
			// two tax lines.
			double amountTax[] = new double[3];//gem de 2 første momslinier (som oftest gældende)
			byte taxCount = 0;
			ArrayList<InvoiceLine> invoiceLines = invoice.getInvoiceLines();
			
			if(invoiceLines.size() > 0 )
			{
				// momslinier i starten af listen opsamles og fjernes; første andre linie stopper opsamlingen
				Iterator<InvoiceLine> itr = invoiceLines.iterator();
				while(itr.hasNext())
				{
						
					InvoiceLine il = itr.next();
					if(il.getInvoiceLineType().getType() == 18) // momslinie
					{
						// Only the first two tax lines add to the totals, but every leading tax
						// line is counted and removed. A zero percentage is taken as 25, so two
						// lines with 0 and 25 give a rate sum of 50.
						if(taxCount < 2)
						{
							amountTax[0] += ((InvoiceLineVarious)il).getOverAmount();
							amountTax[1] += il.getAmount();
							amountTax[2] +=(((InvoiceLineVarious)il).getPercentage() == 0 ? 25 : ((InvoiceLineVarious)il).getPercentage());
						}
						taxCount++;
						itr.remove();
					}
					else
						break;
					
				}
				
				if(taxCount > 0 )
				{
					osw.write(formatString("INV_TAX",15));
					osw.write(formatString("VAT",10));
					osw.write(formatString(s = removeDot(String.valueOf( nf1.format(Math.abs(amountTax[0])))),18,true,'0'));
					
					osw.write(formatString(invoice.getCurrency().getCode(),3)); //VALUTA
					
					osw.write(formatString(s = removeDot(String.valueOf( nf1.format(Math.abs(amountTax[1])))),18,true,'0'));
					osw.write(formatString(invoice.getCurrency().getCode(),3)); //VALUTA
					osw.write(formatString("VAT",10));
					
					// The rate is written into a two-character field, so the double text of
					// amountTax[2] is cut to its first two characters; 25.0 becomes "25".
					osw.write(formatString(String.valueOf(amountTax[2]),2)); 
					osw.write(formatString(s = removeDot(String.valueOf( nf1.format(Math.abs(amountTax[0])))),18,true,'0'));
					osw.write(formatString(invoice.getCurrency().getCode(),3)); //VALUTA
					osw.write(formatString(s = removeDot(String.valueOf( nf1.format(Math.abs(amountTax[1])))),18,true,'0'));
					osw.write(formatString(invoice.getCurrency().getCode(),3)); //VALUTA
					osw.write("\r\n");
				}
			}		
	
			
			
			osw.write(formatString("INV_LEG",15));
			s = removeDot( String.valueOf( nf1.format( Math.abs(invoice.getTotalAmountExclVAT()))));
			osw.write(formatString(s,18,true,'0'));
			osw.write(formatString(invoice.getCurrency().getCode(),3));
			s = removeDot( String.valueOf( nf1.format( Math.abs(invoice.getPayThisAmount()))));
			osw.write(formatString(s,18,true,'0'));
			osw.write(formatString(invoice.getCurrency().getCode(),3));
			osw.write("\r\n");
			
			
			Iterator<InvoiceLine> itr = invoiceLines.iterator();
			
			while(itr.hasNext())
			{
				InvoiceLine il = itr.next();
			
				StringBuffer sb = new StringBuffer("");
				sb.append(formatString("INV_LIN",15));
				sb.append(formatString(String.valueOf(linenumber++),5,true,'0') + " " + formatString(String.valueOf(invoice.getInvoiceNumber())  ,29));								

				if(il.getInvoiceLineType().getType()  == 2 || il.getInvoiceLineType().getType()  == 1 || il.getInvoiceLineType().getType()  == 5)
				{
					// Billed quantity is overwritten on the line itself: divided by the service
					// count when above one, otherwise replaced by the adjustment quantity. Lines
					// are therefore not reusable after export with the same values.
					if(il.getService() > 1 )										
						il.setBilledQty(il.getBilledQty() /il.getService()  );							
					else
						il.setBilledQty(il.getAdjustmentBilledQty());
				}
				// Types 16 and 6 are exported as a single unit whose amount is the line amount,
				// not quantity times price.
				if(il.getInvoiceLineType().getType()  == 16 || il.getInvoiceLineType().getType()  == 6)
				{
					il.setBilledQty(1);
				}
			
				// Quantity is sent as an integer scaled by 10000, so 2.5 units is written as
				// 25000, zero-padded to 18 characters.
				s =   String.valueOf(  Math.round(Math.abs(il.getBilledQty() * 10000)));
			
				sb.append( formatString(s,18,true,'0')); //	double: faktisk leveret mængde
				sb.append( formatString("STK",3));
				sb.append( formatString("N/A",6));
				
				double a =  il.getAmount();
				// For all other types the line value is recomputed from the adjusted quantity and
				// price, not taken from the stored amount.
				if(!(il.getInvoiceLineType().getType()  == 16 || il.getInvoiceLineType().getType()  == 6))
				{
					a = il.getBilledQty() * (il.getPrice());
				}
				
				s = removeDot( String.valueOf(  nf1.format( Math.abs(a)) ));			
				sb.append( formatString(s,18,true,'0'));
				
				sb.append( formatString(invoice.getCurrency().getCode(),3));

				sb.append("\r\n");
				osw.write(sb.toString());
				
				// When the cost centre's export flag is 1, requisition number, EAN and accounting
				// string come from the cost centre; otherwise they come from the invoice header.
				int reportPriceOnEAN = il.getCostCenter().getExportEdi();
				
				osw.write(   formatString("INV_LIN_REF",15));
				    //REKVIRENTNUMMER
				
				if(reportPriceOnEAN == 1)
					osw.write(   formatString(   il.getCostCenter().getRequisitionNumber(),35));	    	
				else
					osw.write(   formatString(   invoice.getRequisitionNumber(),35));
				osw.write(formatString("N/A",35));
				osw.write("\r\n");
				osw.write(   formatString("INV_LIN_REF_DP",15));
				
				
				
				
				if(reportPriceOnEAN == 1) //omkostningsstedets ean nummer og bogføringskonto
				{
					osw.write(   formatString(   il.getCostCenter().getEanNumber() ,35));
				    osw.write(   formatString(   "EAN",15));
				    osw.write(   formatString(   il.getCostCenter().getAccountingString()   ,35));//bogføringskonto
				}	    
				else
				{
					osw.write(   formatString(   il.getInvoiceHeader().getDelToEANNumber()  ,35));
				    osw.write(   formatString(   "EAN",15));
				    osw.write(   formatString(   invoice.getAccountingString()   ,35));//bogføringskonto
				}
				
				
				osw.write( formatString(   il.getInvoiceHeader().getCustomer().getName()   ,35));
				osw.write(  formatString(   String.valueOf( il.getInvoiceHeader().getCustomer().getNumber() + " " + il.getCostCenter().getCode()   )   ,35));
				osw.write(    formatString(   il.getInvoiceHeader().getEDIContactPerson().getName()   ,35));
				osw.write(    formatString(   il.getInvoiceHeader().getEDIContactPerson().getPhone()   ,35));
				osw.write(     formatString(  il.getInvoiceHeader().getEDIContactPerson().getFax()  ,35));
				osw.write(    formatString(   il.getInvoiceHeader().getEDIContactPerson().getEMail()   ,35));
				osw.write(  formatString(   ""    ,3));
				osw.write(  formatString(   "Leveringsadresse"    ,35));
				osw.write(  formatString(   il.getInvoiceHeader().getDeliveryAddress().getStreet()    ,35));
				osw.write(  formatString(   il.getInvoiceHeader().getDeliveryAddress().getStreet2()   ,35));
				osw.write(      formatString(  ""   ,35));
				osw.write(    formatString(   ""   ,35));
				osw.write(     formatString(  il.getInvoiceHeader().getDeliveryAddress().getCity()  ,35));
				osw.write(      formatString(  il.getInvoiceHeader().getDeliveryAddress().getZipCode()     ,9));	
				osw.write(      formatString(  il.getInvoiceHeader().getCustomer().getCountry().getCode()   ,2));	
				osw.write("\r\n");
				osw.write(  formatString(   "INV_LIN_DR",15)) ;
				
				if(invoice.getNextPeriodStartDate() != null)
					osw.write(  formatString(   "PERIOD",35))  ;
				else
					osw.write(  formatString(   "DELIVERYDATE",35))  ;	
				osw.write(  formatString(   "2",35))  ;
				if(invoice.getNextPeriodEndDate() != null)
					osw.write(  formatString(   il.getInvoiceHeader().getNextPeriodEndDate().toString()   ,10))  ;
				else
					osw.write(  formatString(   il.getInvoiceHeader().getInvoiceDate().toString()    ,10))  ;		
				osw.write(  formatString(   ""   ,35))  ; 
				if(invoice.getNextPeriodStartDate() != null)
					osw.write(  formatString(   il.getInvoiceHeader().getNextPeriodStartDate().toString()   ,10))  ;
				else
					 	osw.write(  formatString(   "" ,10))  ;
				osw.write(  formatString(   ""   ,35))  ; 
				osw.write(  formatString(   ""   ,10))  ;
				osw.write(  formatString(   ""   ,35))  ; 			
				osw.write(  formatString(   ""   ,10))  ;
			
				osw.write("\r\n");
				osw.write(  formatString(   "INV_LIN_ITEM",15)) ;

				if(il.getCode() == null)
					osw.write(  formatString(   "N/A"   ,35))  ;
				else
					osw.write(  formatString(   il.getCode(),35))  ;

				osw.write(  formatString(   "N/A"   ,15))  ;
				osw.write(  formatString(   il.getDescription()  ,70))  ;		
				osw.write(  formatString(   ""   ,35))  ; 
				osw.write(  formatString(   ""  ,15))  ;
				osw.write(  formatString(   ""   ,70))  ; 
				osw.write(  formatString(   ""   ,35))  ; 
				osw.write(  formatString(   ""  ,15))  ;
				osw.write(  formatString(   ""   ,70))  ; 
				osw.write(  formatString(   ""   ,35))  ; 	
				osw.write(  formatString(   ""  ,15))  ;	
				osw.write(  formatString(   ""   ,70))  ;	
				osw.write(  formatString(   ""   ,35))  ; 			
				osw.write(  formatString(   ""  ,15))  ;
				osw.write(  formatString(   ""   ,70))  ; 
				osw.write(  formatString(   ""   ,35))  ; 			
				osw.write(  formatString(   ""  ,15))  ;
				osw.write(  formatString(   ""   ,70))  ; 
				osw.write(  formatString(   ""   ,70))  ; 
				osw.write(  formatString(   ""   ,35))  ; 
				osw.write(  formatString(   ""   ,70))  ;
				osw.write(  formatString(   ""   ,6))  ;		
				osw.write("\r\n");
				osw.write(  formatString(   "INV_LIN_PRI_BP",15))  ;			
				if(il.getInvoiceLineType().getType()  == 16 || il.getInvoiceLineType().getType()  == 6)
					s = removeDot( String.valueOf( nf1.format( Math.abs(il.getAmount()))));
				else					
					s = removeDot(String.valueOf( nf1.format(Math.abs(il.getPrice()))));
				osw.write(formatString( s,18,true,'0'));
				osw.write(formatString(invoice.getCurrency().getCode(),3));
				
				// The adjustment quantity is divided again here for service counts above one,
				// after the billed quantity was derived from it earlier in this loop.
				if( (il.getInvoiceLineType().getType() == 2 || il.getInvoiceLineType().getType() == 1 || il.getInvoiceLineType().getType() == 5)	)
					if(il.getService() > 1)
						il.setAdjustmentBilledQty(il.getAdjustmentBilledQty() /il.getService()  );
				
				if(il.getInvoiceLineType().getType()  == 16 || il.getInvoiceLineType().getType()  == 6)
					il.setAdjustmentBilledQty(1);
				
				// Both branches end rounded to a whole number through the round trip on line 400,
				// so the type 2 branch differs only in skipping the first rounding.
				if(il.getInvoiceLineType().getType() == 2)
					s = String.valueOf(   Math.abs(il.getAdjustmentBilledQty()   ) ); 
				else					
					s = String.valueOf(   Math.abs(Math.round(il.getAdjustmentBilledQty())));								
				s = String.valueOf(Math.round(Double.valueOf(s)));
				s = removeDot(s);		
				
				
				osw.write( formatString(s,35,false,' '));
				osw.write(  formatString(   (il.getInvoiceLineType().getType() == 1 ? "LEJ" : "STK"),3))  ;
				osw.write(  formatString(  "N/A"    ,6))  ;
				osw.write("\r\n");
				osw.write(  formatString(   "INV_LIN_PRI",15))  ;
				
				
				if(il.getInvoiceLineType().getType()  == 16 || il.getInvoiceLineType().getType()  == 6)
					s = removeDot( String.valueOf( nf1.format( Math.abs(il.getAmount()))));
				else					
					s = removeDot(String.valueOf( nf1.format(Math.abs(il.getPrice()))));
				
				osw.write(formatString( s,18,true,'0'));
				osw.write(formatString(invoice.getCurrency().getCode(),3));
				// This row rounds the adjustment quantity once more and does not repeat the type 2
				// handling above.
				s = String.valueOf(   Math.abs(Math.round(il.getAdjustmentBilledQty())));
				s = removeDot(s);		
				osw.write( formatString(s,35,false,' '));
				osw.write(  formatString(   (il.getInvoiceLineType().getType() == 1 ? "LEJ" : "STK"),3))  ;
				osw.write(  formatString(  "N/A"    ,6))  ;
				osw.write("\r\n");
				
			}

		} catch (IOException ioe) {

			// Write failures are only logged; the method still returns the EDI method, and a
			// partly written file may remain in the directory.
			ExceptionHandlerServer.handleWithLogOnly(ioe, ioe.getMessage());
			
		}
		finally
		{
			// Closing the writer also closes the stream, so the second close is a repeat on an
			// already closed stream.
			try {
				if (osw != null)
					osw.close();							
				if (fos != null)
					fos.close();
				} catch (IOException ioe) 
				{
					ExceptionHandlerServer.handleWithLogOnly(ioe, ioe.getMessage());
				}
		}
		// The returned value is the debtor's EDI method, not a success flag.
		return EDIMethod;
	}
	
	
	public void exportInvoicesToEDIFaktOIO(PlantProcess plantProcess, long scheduledProcessesID)	throws ServerArchipelException
	{
		exportInvoicesToEDIFaktOIO(null,plantProcess,0,null,null,-1L,-1L,-1L,-1L,-1L,-1L,null,null, scheduledProcessesID);
	}
	
}

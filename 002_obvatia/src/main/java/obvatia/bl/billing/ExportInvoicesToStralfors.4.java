package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.dal.billing.IPDCustomerBillingComment;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ExceptionHandlerServer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Builds the text records (invoice header, invoice footer and processing business-unit)
 * for the Stralfors invoice export.
 */
@Service
@Scope("prototype")
public class ExportInvoicesToStralfors implements MethodObject{

    private IPDInvoiceHeader pdInvoiceHeader;
    
    private IPDCustomerBillingComment pdCustomerBillingComment;

    private long numberOfRecordsPerPlant = 0;
    private long numberOfInvoicesPerPlant = 0;    
    private long numberOfRecordsPerPayBy = 0;
    private long numberOfInvoicesPerPayBy = 0;	
    private long numberOfRecordsPerInvoice = 0;
    private int acceptGiroFormat = 0;
    private int plantSeqNr = 0;
    private int year1 = 0;
    private int week1 = 0;
    private int week2 = 0;
    private int week3 = 0;
    private int week4 = 0;
    private int week5 = 0;
    private int week6 = 0;
    private double totalGarmentCharge = 0.0;
    
    /**
    * Creates invoice header record for Stralfors
    * 	Output (fields separated by "|")
    * 		CHAR(2) Prefix (Record Identifier) IH
    * 		CHAR(2) Plant Sequence Number
    * 		CHAR(4) Envelope Sequence Number
    *		CHAR(4) Record Sequence Number Per Envelope
    *		CHAR(1) Delivery distance (= "P" for delivery by post, otherwise "A")
    *		CHAR(3) Invoice Type
    *		CHAR(1) Invoice Layout ("0", or "1" / "2" for a parent invoice)
    *		CHAR(1) Split policy ("D" = direct, "A" or "S")
    *		CHAR(40) Customer name 1
    *		CHAR(40) Customer name 2
    *		CHAR(40) Contact person
    *		CHAR(30) Street address
    *		CHAR(3) Country code
    *		CHAR(15) Zip code
    *		CHAR(30) City
    *		CHAR(8) Invoice period start date
    *		CHAR(8) Invoice period end date
    *		CHAR(40) Terms of payment description
    *		CHAR(12) Pay-by (or debtor) number
    *		CHAR(40) Pay-by (or debtor) name
    *		CHAR(8)  Payment terms due date
    *		CHAR(12) Debtor number
    *		CHAR(16) Invoice number
    *		CHAR(8) Invoice date
    *		CHAR(3) Currency code
    *		CHAR(12) Total invoice amount excluding VAT (in appropriate currency)
    *		CHAR(12) Total amount payable (in appropriate currency)
    *		CHAR(1) Accept Giro indicator (payment form print flag, "Y" or "N")
    *		CHAR(10) Accept Giro bank account
    *		CHAR(30) Accept Giro code line
    *		CHAR(4)	Year for Time Frame
    *		CHAR(2)	Week 1 for Time Frame
    *		CHAR(2)	Week 2 for Time Frame
    *		CHAR(2)	Week 3 for Time Frame
    *		CHAR(2)	Week 4 for Time Frame
    *		CHAR(2)	Week 5 for Time Frame
    *		CHAR(2)	Week 6 for Time Frame
    *		CHAR(30) Creditor's account number (bank account no.)
    *		CHAR(8) Creditor's number
    *		CHAR(300) Billing comment text
    *		CHAR(13) Debtor GLN (ILN)
    *		CHAR(1) EDI output method
    *		CHAR(430) EDI contact person
    *		CHAR(30) EDI requisition number/Project order
    *		CHAR(30) EDI accounting string
    *		CHAR(1) EDI invoice copies
    * 		CHAR(40) Debtor extra name 2
    *		CHAR(30) Debtor mail address street 2
    *		<CR><LF>
    **/
    private String getInvoiceHeaderRecord(InvoiceHeader ih,BankInstitution laundryBank, int envelopeNr, long invoiceSeqNr) {
        // The header starts a new invoice, so the per-invoice record counter restarts at 1 and the
        // garment charge is cleared. Footer and BU records must follow this call for their counts
        // to be right.
        numberOfRecordsPerInvoice = 1;
        totalGarmentCharge = 0;
        
        // The plant and pay-by totals count both records and invoices. Only the header adds to the
        // invoice counters.
        numberOfRecordsPerPlant++;
        numberOfInvoicesPerPlant++;	
        numberOfRecordsPerPayBy++;               
        numberOfInvoicesPerPayBy++;            
        
        // Record Identifier
        String sbuff = "IH|";

        // Plant Sequence Number
        sbuff += formatNumber(plantSeqNr, 2, false, true) +    "|";

        // Envelope Sequence Number
        sbuff += formatNumber(envelopeNr, 4, false, true) + "|";

        // Record Sequence Number Per Envelope
        sbuff += formatNumber(invoiceSeqNr, 4, false, true) + "|";

        // Delivery distance
        String hlp = "A";
        // The debtor's print setting applies by default. A pay-by customer of type 1 overrides it.
        int printInvoice = ih.getDebtor().getCustomerBillingInfo().getPrintInvoice();
        if(ih.getPayByCustomer() != null && ih.getPayByCustomer().getCustomerBillingInfo()!= null && ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType()==1){
            printInvoice = ih.getPayByCustomer().getCustomerBillingInfo().getPrintInvoice();
        }
        // "P" is written only for print setting 2 when neither a print date nor an external print
        // date has been recorded. An invoice that was printed before is never sent by post again.
        if(ih.getExternalPrintDate() == null && printInvoice == 2 && ih.getPrintDate() == null){
            hlp = "P";
        }else{
            hlp = "A";
        }        
        sbuff += hlp +  "|";

        boolean hasChildInvoiceInAdvance = isChildInvoiceInAdvance(ih);
        // Invoice Type
        String invoiceType = getInvoiceTypeStr(ih, hasChildInvoiceInAdvance);
        hlp = formatString(invoiceType,3);
        sbuff +=hlp + "|";

        // Invoice Layout
        hlp = "0";
        // A parent invoice is one whose parent ID equals its own ID. Only parents get layout "1"
        // or "2", and non-parents always get "0".
        if(ih.getParentInvoiceHeaderID()== ih.getID()){ //invoice is "Parent" invoice
            if(ih.getFormLayoutCode() != null && ih.getFormLayoutCode().equalsIgnoreCase("2")){
                hlp = "2";
            }else{
                hlp = "1";
            }
        }
        sbuff +=hlp + "|";

        // Invoice split policy
        hlp ="";
        // Direct takes priority. An advance invoice, or a parent with a child invoice in advance,
        // gets "S".
        if(isDirectInvoice(ih)){
        	hlp = "D";
        }else if(!isInvoiceInAdvance(ih) && !hasChildInvoiceInAdvance) {
        	hlp = "A";
        }else{
        	hlp = "S";
        }       
        sbuff +=hlp + "|";
        
        // Customer name
        sbuff += formatString(ih.getDebtor().getName(),40) + "|";

        // Customer name 2
        sbuff += formatString(ih.getDebtor().getExtraname1(),40) + "|";

        // Contact Person
        sbuff += formatString(ih.getContactPerson().getName(),40) + "|";

        // Street address
        sbuff += formatString(ih.getAddress().getStreet(), 30) + "|";

        // Country
        sbuff += formatString(ih.getDebtor().getCountry().getCode(),3) + "|";

        // Zip Code
        sbuff += formatString(ih.getAddress().getZipCode(),15) +   "|";

        // City
        sbuff += formatString(ih.getAddress().getCity(),30) +         "|";

        // Invoice period start date
        hlp = "";
        // Direct invoices use the invoice date as the period start. Otherwise the next period
        // takes precedence over the invoice's own start date.
        if(isDirectInvoice(ih)){
        	hlp = formatString(formatDate(ih.getInvoiceDate()),8);
        }else if(ih.getNextPeriodStartDate() != null){
        	hlp = formatString(formatDate(ih.getNextPeriodStartDate()),8);
        }else{
        	hlp = formatString(formatDate(ih.getStartDate()),8);
        }    
        sbuff += hlp + "|";

        // Invoice period end date
        if (ih.getNextPeriodEndDate() != null) {
        	hlp = formatString(formatDate(ih.getNextPeriodEndDate()),8);
        }else{
        	hlp = formatString(formatDate(ih.getEndDate()),8);
        }	
        sbuff += hlp +    "|";

        // Payment terms description
        hlp = "";
        hlp = formatString(removeCrLF(ih.getPaymentTermsDescription()),40);
        sbuff += hlp + "|";

        // Pay-by (or debtor) number
        hlp = "";
        // The pay-by customer, when present, replaces the debtor in this field and the next. The
        // separate debtor number field still carries the debtor.
        if(ih. getPayByCustomer() != null){
        	hlp = formatNumber(ih.getPayByCustomer().getNumber(),12, false, true);
        }else{
        	hlp =formatNumber(ih.getDebtor().getNumber(),12, false, true);
        }
        sbuff += formatString(hlp,12) + "|";

        // Pay-by (or debtor) name
        hlp = "";
        if(ih. getPayByCustomer() != null){
        	hlp = ih.getPayByCustomer().getName();
        }else{
        	hlp = ih.getDebtor().getName();
        }
        sbuff += formatString(hlp,40) +	 "|";

        // Payment terms due date
        hlp=  formatString(formatDate(ih.getPaymentTermsDueDate()),8);
        sbuff +=hlp +  "|";            

        // Debtor number
        hlp= formatNumber(ih.getDebtor().getNumber(),12, false, true);
        sbuff += formatString(hlp,12) + "|";               

        // Invoice number
        hlp = getFormattedInvoiceNumber(ih, invoiceType);
        sbuff += formatString(hlp,16) + "|";

        // Invoice date
        sbuff += formatString(formatDate(ih.getInvoiceDate()),8) + "|";

        // Currency code
        sbuff += formatString(ih.getCurrency().getCode(),3) +  "|";

        // Total invoice amount excluding VAT (in appropriate currency)
        sbuff += formatAmount(ih.getTotalAmountExclVAT(),12, false) + "|";

        // Total amount payable (in appropriate currency)
        sbuff += formatAmount(ih.getPayThisAmount(),12, false) + "|";          

        //Accept Giro indicator (payment form print flag, "Y" or "N")
        hlp = "N";
        boolean b = false;
        // Accept Giro is not printed when the pay-by customer's billing info has type 1 or 2.
        b = ih. getPayByCustomer() != null && ih.getPayByCustomer().getCustomerBillingInfo()!= null && 
            (ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType()==1 || 
         ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType()==2);
        boolean hasAppendix = false;
        // Because && binds tighter than ||, the appendix is checked when the pay-by customer has
        // type 3 or when there is no pay-by customer. A pay-by customer without billing info skips
        // the check.
        if(ih. getPayByCustomer() != null && ih.getPayByCustomer().getCustomerBillingInfo()!= null && 
            ih.getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType()==3 || 
            ih. getPayByCustomer() == null){
        	// check appendix
        	hasAppendix = existsAcceptGiroAppendixDefined(ih.getDebtor().getID());
        }
        
        // The flag is "Y" only for payment terms type 5 or a defined appendix, a positive amount
        // payable, and no pay-by customer of type 1 or 2. A zero or credit amount always gives
        // "N".
        if((ih.getPaymentTermsType() == 5 || hasAppendix) && ih.getPayThisAmount() > 0 && !b){
        	hlp = "Y";			
        }
        sbuff +=formatString(hlp,1) +  "|";                                      

        //Accept Giro bank account
        hlp = "";
        if (ih.getPaymentTermsType() == 5) hlp = ih.getBankAccount();            
        sbuff += formatString(hlp,10) +  "|";

        //Acceptgiro code line 
        hlp = "";
        // The code line is filled only when acceptGiroFormat is 4. Otherwise the field stays empty
        // even when the indicator is "Y".
        if ((ih.getPaymentTermsType() == 5 || hasAppendix) && acceptGiroFormat==4) hlp = ih.getAcceptGiroCodeLine();            
        sbuff += formatString(hlp,30) + "|";               

        // Year for Time Frame
        hlp = "";
        // Zero means the time frame is unset, and it is written as an empty field instead of
        // "0000".
        if(year1 > 0) hlp = formatNumber(year1,4,false, false);
        sbuff += hlp +		"|";                                               

        // Advance, child-in-advance and manual invoices get six empty week fields. The fixed field
        // count stays the same for every layout, so later fields keep their positions.
        if(isInvoiceInAdvance(ih) || hasChildInvoiceInAdvance || this.isManualInvoice(ih)){
            sbuff += "|";                                                                       
            sbuff += "|";                                                                           
            sbuff += "|";                                                                           
            sbuff += "|";                                                                           
            sbuff += "|";                                                                           
            sbuff += "|";                   
        }else{
            // Week1 for Time Frame
            hlp = "";
            if(week1 > 0) hlp = formatNumber(week1,2,false, false);
            sbuff += hlp +		"|";                                               

            // Week2 for Time Frame
            hlp = "";
            if(week2 > 0) hlp = formatNumber(week2,2,false, false);
            sbuff += hlp +		"|";                                               

            // Week3 for Time Frame
            hlp = "";
            if(week3 > 0) hlp = formatNumber(week3,2,false, false);
            sbuff += hlp +		"|"; 

            // Week4 for Time Frame
            hlp = "";
            if(week4 > 0) hlp = formatNumber(week4,2,false, false);
            sbuff += hlp +		"|"; 

            // Week5 for Time Frame
            hlp = "";
            if(week5 > 0) hlp = formatNumber(week5,2,false, false);
            sbuff += hlp +		"|";   

            // Week6 for Time Frame
            hlp = "";
            if(week6 > 0) hlp = formatNumber(week6,2,false, false);
            sbuff += hlp +		"|";   
        }	                                                                            

        // Creditor's account number 
        hlp = "";
        if(ih.getLaundryBankInstitution() != null) hlp = ih.getLaundryBankInstitution().getLaundryBankAccount();
        sbuff += formatString(hlp,30) +	 "|";                                               

        // Creditor's number
        hlp = "";
        if(laundryBank != null) hlp = getFormattedCreditorNumber(laundryBank.getInternalIdCode());
        sbuff += formatString(hlp,8) +   "|";                                              

        hlp = "";
        // The comment is only looked up when the debtor differs from the customer. A lookup
        // failure is logged and leaves the field empty, so the record is still produced.
        try{
            if(ih.getDebtor() != null && ih.getCustomer() != null && ih.getDebtor().getNumber() != ih.getCustomer().getNumber()) {            
            	hlp = pdCustomerBillingComment.getDescriptionForStralfors(ih.getDebtor().getID());
            }
        }catch(Exception ex){
        	ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        // Billing comment text
        sbuff += formatString(removeCrLF(hlp),300) +	 "|";

        // Debtor GLN (ILN)
        hlp = "";
        if(ih.getDebtor() != null) hlp = formatNumber(ih.getDebtor().getIlnNumber(),13,false, false);
        sbuff += hlp +   "|";	

        // EDI output method
        hlp = "";
        if(ih.getDebtor() != null) hlp = formatNumber(ih.getDebtor().getEdiMethod(),1, false, false);
        sbuff += hlp +   "|";	

        // EDI contact person
        hlp = "";
        if(ih.getDebtor() != null && ih.getDebtor().getCustomerEDIInfo() != null && ih.getDebtor().getCustomerEDIInfo().getContactPerson() != null) hlp = formatString(ih.getDebtor().getCustomerEDIInfo().getContactPerson().getName(),430);
        sbuff += hlp +   "|";

        // EDI requisition number/Project order
        hlp = "";
        if(ih.getDebtor() != null && ih.getDebtor().getCustomerEDIInfo() != null) hlp = formatString(ih.getDebtor().getCustomerEDIInfo().getRequisitionNumber(),30);
        sbuff += hlp +   "|";

        // EDI accounting string
        hlp = "";
        if(ih.getDebtor() != null && ih.getDebtor().getCustomerEDIInfo() != null) hlp = formatString(ih.getDebtor().getCustomerEDIInfo().getAccountingString(),30);
        sbuff += hlp +   "|";	  

        // EDI Invoice copies
        hlp = "";
        if(ih.getDebtor() != null) hlp = formatNumber(ih.getDebtor().getInvoiceCopies(),1, false, false);
        sbuff += hlp +   "|";	  
        
        // Debtor extra name 2
        hlp = "";
		if(ih.getDebtor() != null) hlp = formatString(ih.getDebtor().getExtraname2(),40);
		sbuff += hlp +   "|";
		
		// Debtor mail address street 2
		hlp = "";
		// Unlike the neighbouring fields, this one dereferences the debtor without a null check.
		if(ih.getDebtor().getMailAddress() != null) hlp = formatString(ih.getDebtor().getMailAddress().getStreet2(),30);
		// This is the last field, so no separator follows it.
		sbuff += hlp;

        // Every record ends with CR LF, as the format requires.
        sbuff += "\r\n";   

        return sbuff;
    }
    
    /**
     * Returns false when the lookup throws, after logging. An error therefore suppresses the
     * Accept Giro flag and does not abort the export.
     */
    private boolean existsAcceptGiroAppendixDefined(long debtorId){
    	boolean b = false;    	
		try {
			b = pdInvoiceHeader.isInvoiceAppendixDefinedForCustomer(debtorId, 18);
		} catch (Exception e) {			
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}   	
    	return b;    	
    }
    
    /**
     * Writes the invoice trailer. It must come after the header and any BU records, because its
     * per-invoice sequence is the count of records so far. For example, a header plus two BU
     * records gives 4 here.
     */
    private String getInvoiceFooterRecord(InvoiceHeader ih,int envelopeNr, long invoiceSeqNr) {    
        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;  
        numberOfRecordsPerPayBy++;               
        
        // Record Identifier
        String sbuff = "IT|";

        // Plant Sequence Number
        sbuff += formatNumber(this.plantSeqNr,2, false, true) +"|";   

        // Envelope Sequence Number
        sbuff += formatNumber(envelopeNr, 4, false, true) + "|";

        // Record Sequence Number Per Envelope
        sbuff += formatNumber(invoiceSeqNr,4, false, true) + "|";

        // Record Sequence Number Per Invoice
        sbuff += formatNumber(numberOfRecordsPerInvoice,4, false, true) +  "|";
        
        // The garment charge field is omitted entirely when zero, not written as an empty field.
        // The record then ends straight after the sequence number.
        if(this.totalGarmentCharge != 0){
        	//Total Garment Charge 
        	sbuff +=formatAmount(this.totalGarmentCharge, 12, false);
        }

        sbuff += "\r\n";   

        return(sbuff);
    }
    
    /**
     * Writes a processing business-unit record and counts it towards the invoice, plant and pay-by
     * totals.
     */
    private String getProcessingBURecord(InvoiceHeader ih ,int envelopeNr, long invoiceSeqNr, int businessUnitSeqNr, int invoicePart) {    
    	numberOfRecordsPerInvoice++;  
        numberOfRecordsPerPlant++;  
        numberOfRecordsPerPayBy++;               
        
        // Record Identifier
        String sbuff = "BU|";

        // Plant Sequence Number
        sbuff += formatNumber(this.plantSeqNr,2, false, true) +"|";   

        // Envelope Sequence Number
        sbuff += formatNumber(envelopeNr, 4, false, true) + "|";

        // Record Sequence Number Per Envelope
        sbuff += formatNumber(invoiceSeqNr,4, false, true) + "|";

        // Invoice Part
        sbuff += formatNumber(invoicePart, 3, false, true) +  "|";

        // Business unit sequence number
        sbuff += formatNumber(businessUnitSeqNr,2, true, true) + "|";
        
        // With no customer or no default BU, four separators keep the same five-field layout with
        // all fields empty.
        if(ih.getCustomer() != null){
        	if(ih.getCustomer().getDefaultBU() != null){
        		sbuff += formatString(ih.getCustomer().getDefaultBU().getDescription(),30) +"|";
        		sbuff += formatString(ih.getCustomer().getDefaultBU().getPlant().getPhoneNo(),15) +"|";
        		sbuff += formatString(ih.getCustomer().getDefaultBU().getPlant().getFaxNo(),15) +"|";
        		sbuff += formatString(ih.getCustomer().getDefaultBU().getPlant().getName(),30) +"|";
        		// The division description is chosen in the debtor's language.
        		sbuff += formatString(getDescription(ih.getCustomer().getDefaultBU().getDivision(), ih.getDebtor().getLanguage()),30);
        	}else{
        		sbuff += "|";
        		sbuff += "|";
        		sbuff += "|";
        		sbuff += "|";
        		sbuff += "";	
        	}
        }else{
        	sbuff += "|";
    		sbuff += "|";
    		sbuff += "|";
    		sbuff += "|";
    		sbuff += "";	
        }

        sbuff += "\r\n";   

        return(sbuff);
       
    }
}

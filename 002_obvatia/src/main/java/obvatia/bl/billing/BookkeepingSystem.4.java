package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.SalesArea;
import obvatia.bl.session.AppServer;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDMarketSegment;
import obvatia.dal.customer.IPDSalesArea;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.text.DecimalFormat;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * can be used to implement a book keeping system, e.g. Debitor.<br>
 * export codes are used instead of the account number if they are set
  */
@Service
@Scope("prototype")
public class BookkeepingSystem implements MethodObject 
{
	protected static char SEPARATOR = ';';
	
	protected IPDARTransaction pdARTransaction;
	
	/** datahelper for taxgroups to get the taxrate */
	protected IPDTaxGroup pdTaxGroup;
	
	protected IPDBusinessUnit pdBusinessUnit;
	protected IPDMarketSegment pdMarketSegment;
	protected IPDSalesArea pdSalesArea;
		
	protected DecimalFormat floatFormat;
	
	/** set if a phs customer will be exported */
	private boolean isPHS;

	protected int internalBusinessUnit;
	protected boolean hasWeekStatistics;

    /**
     * returns the ledger account as a separated line,
     * using the export codes instead of the account number and tax group code if they are set
     *
     * @param atLedgerAccount  ledger account number + amount + vat tax rate
     * @param invoiceDecimals  amount of invoice decimals
     * @param billToCustomer   the billToCustomer
     * @param billToCountryID  country of the billToCustomer, -1 if unknown
     * @param date             date used to choose the old or the new tax rate
     * @param delToCustomer    the delToCustomer, may be null
     * @param exportLegacyCode bool if legacy code has to be exported for debitor number!
     * @param bookKeepingSystem which book keeping system should be used
     * @param acceptGiroCodeLine accept giro code line, appended for book keeping system 6
     * @return generated line
     */
    protected String getLineAsStringFIBU(ARTransLedgerAccounts atLedgerAccount, int invoiceDecimals, Debtor billToCustomer, long billToCountryID, Date date, Customer delToCustomer, boolean exportLegacyCode, int bookKeepingSystem,String acceptGiroCodeLine) throws ServerArchipelException
    {
        String line;
        String delToCustomerNR = "";
        
        boolean isSKR=false;
        try{
        	
        	// Any failure reading the company short name is only logged, so the line is then built
        	// in the non-SKR layout with every empty field kept.
        	isSKR = CustomerCode.SKR.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());
        }catch(Exception e){
        	ExceptionHandlerServer.addToLog(e.getMessage());
        }
        
        //we need to load the tax group info
        if(atLedgerAccount.getLedgerAccount().getTaxGroup()!=null)
        {
        	// Loads the tax group in place so code, export code and rates below are filled; the
        	// bill-to country variant may then replace it on the ledger account itself.
        	pdTaxGroup.loadInfo(atLedgerAccount.getLedgerAccount().getTaxGroup());

        	//use the tax group of the bill-to country if there is one
            if(billToCountryID!=-1 && billToCustomer.isTaxable())
            {
	            // Falls back to the loaded group when no country-specific group exists for this
	            // code.
	            TaxGroup fTaxGroup = pdTaxGroup.getTaxGroupForCode(atLedgerAccount.getLedgerAccount().getTaxGroup().getCode(),billToCountryID);
	            if(fTaxGroup!=null)
	            	atLedgerAccount.getLedgerAccount().setTaxGroup(fTaxGroup);
	        }
        }
                
        
        // Decided from the ledger account ID before any field is written, so it reflects the
        // account and not the tax group swap above.
        boolean isVatLine = pdARTransaction.isVATLineFIBU(atLedgerAccount.getLedgerAccount().getID());
        
        line = "ID";
        // Export code wins over the account number only if it is non-blank after separators are
        // turned into commas, so the value can never split the line.
        if ((atLedgerAccount.getLedgerAccount().getExportCode()!= null) && (atLedgerAccount.getLedgerAccount().getExportCode().replace(SEPARATOR, ',') != null) && (!atLedgerAccount.getLedgerAccount().getExportCode().replace(SEPARATOR, ',').trim().equals("")))
        	line += SEPARATOR + atLedgerAccount.getLedgerAccount().getExportCode().replace(SEPARATOR, ',');
        else
        	line += String.valueOf(SEPARATOR) + atLedgerAccount.getLedgerAccount().getAccountNumber();
                        
        // The shared formatter is reconfigured per field; amount uses invoice decimals, e.g. 3
        // decimals gives 12.500, while the tax rate below is reset to two.
        floatFormat.setMinimumFractionDigits(invoiceDecimals);
        floatFormat.setMaximumFractionDigits(invoiceDecimals);

		    // now amount
		    line += SEPARATOR + floatFormat.format(atLedgerAccount.getAmount());
        // now tax Group, if a taxgroup identifier
        
        
        if ((atLedgerAccount.getLedgerAccount().getTaxGroup() != null) && (billToCustomer.isTaxable()))
        {
        	// A tax group export code that is present but empty is still used and not replaced by
        	// the group code.
        	if ( atLedgerAccount.getLedgerAccount().getTaxGroup().getExportCode() != null)
        		line += SEPARATOR + atLedgerAccount.getLedgerAccount().getTaxGroup().getExportCode().replace(SEPARATOR, ',');
        	else
        		line += SEPARATOR + atLedgerAccount.getLedgerAccount().getTaxGroup().getCode().replace(SEPARATOR, ',');
        }
        else
            line += SEPARATOR;
        
        
        // now vat, rounded to two decimals
        floatFormat.setMinimumFractionDigits(2);
        floatFormat.setMaximumFractionDigits(2);
                
        // Non-taxable customers or accounts without a tax group get rate 0.00, matching the empty
        // tax group field above.
        if((atLedgerAccount.getLedgerAccount().getTaxGroup()!=null) && (billToCustomer.isTaxable()))
        {
	        //need to check, if we need to send the new or the old tax rate
	        if(ABSUtil.compareSQLDates(date,atLedgerAccount.getLedgerAccount().getTaxGroup().getStartDateTaxRate())<0)
	        	line+= SEPARATOR + floatFormat.format(atLedgerAccount.getLedgerAccount().getTaxGroup().getOldTaxRate());                	
	        else
	        	line+= SEPARATOR + floatFormat.format(atLedgerAccount.getLedgerAccount().getTaxGroup().getTaxRate());
        }
        else
        	line+= SEPARATOR + floatFormat.format(0.0);
            
        
        //check if it is a vat line
        line+= SEPARATOR + (isVatLine ? "Y" : "N");
        
        // Delivery-to number field is written only for non-PHS exports in systems 3 and 6;
        // otherwise an empty field keeps the column positions, except for SKR where it is dropped.
        if ((!this.isPHS) && (bookKeepingSystem==3 || bookKeepingSystem==6))
        {
            // the del to customer number, falling back to the bill to customer
            if (delToCustomer != null)
            {
                // Legacy number is used only when requested and present; otherwise the numeric
                // customer number is written.
                if (!exportLegacyCode)
                    delToCustomerNR = String.valueOf(delToCustomer.getNumber());
                else if ((delToCustomer.getLegacyCustomerNumber()) != null)
                    delToCustomerNR = delToCustomer.getLegacyCustomerNumber();
                else
                	delToCustomerNR = String.valueOf(delToCustomer.getNumber());
            }
            else
            {
                // Without a delivery-to customer the bill-to customer fills the same field.
                if (!exportLegacyCode)
                    delToCustomerNR = String.valueOf(billToCustomer.getNumber());
                else if ((billToCustomer.getLegacyCustomerNumber()) != null)
                    delToCustomerNR = billToCustomer.getLegacyCustomerNumber();
                else
                	delToCustomerNR = String.valueOf(billToCustomer.getNumber());
            }
            line += SEPARATOR + delToCustomerNR ;
            
        }else
        	if(!isSKR)
        		line += SEPARATOR;
        
        
        // System 6 ends the line with market segment, turnover group and giro code instead of the
        // description, business unit and sales area fields.
        if(bookKeepingSystem!=6)
        {
	        if(this.isPHS)
	        	line += SEPARATOR+atLedgerAccount.getLedgerAccount().getDescription();
	        else
	        	if(!isSKR)
	        		line += SEPARATOR;
	        
	        
	        // Business unit field is filled for internal business units or week statistics; an
	        // absent unit still yields an empty field.
	        if(this.internalBusinessUnit == 1 || this.hasWeekStatistics )
	        {
	        	if(atLedgerAccount.getBusinessUnit()!=null)
	        	{
	        		//load the shortname if it is not available
	        		if(atLedgerAccount.getBusinessUnit().getCode()==null || atLedgerAccount.getBusinessUnit().getCode().equals(""))
	        	    	this.pdBusinessUnit.loadInfo(atLedgerAccount.getBusinessUnit());
	        	    	        
	        		// Code is read after the optional load, so an empty code is refreshed from
	        		// storage first.
	        		line += SEPARATOR+atLedgerAccount.getBusinessUnit().getCode();
	        	}	
	        	else
	        		line += SEPARATOR;
	        }
	        else
	        	if(!isSKR)
	        		line += SEPARATOR;
	        
	        
	        // sales area code of the del to customer
	        if(this.internalBusinessUnit == 1)
	        {
	        
	        	// delToCustomer is dereferenced here, so with internal business unit 1 a null
	        	// delivery-to customer is not handled, unlike the number fallback above.
	        	SalesArea sa = this.pdSalesArea.getSalesAreaCodeForCustomer(delToCustomer.getID());
	        	
	        	line += String.valueOf(SEPARATOR)+sa.getCode();
	        }	  
	        else
	        	if(!isSKR)
	        		line += SEPARATOR;
        }
        else
        {
        	// Reloads the bill-to market segment so its code is available for the field written
        	// next.
        	this.pdMarketSegment.loadInfo(billToCustomer.getMarketSegment());
        	line += String.valueOf(SEPARATOR)+billToCustomer.getMarketSegment().getCode();
        	line += String.valueOf(SEPARATOR) + atLedgerAccount.getTurnoverGroupCode();
        	//accept giro code line
        	line += SEPARATOR+acceptGiroCodeLine;
        }
        
        
        // Field order is fixed: ID, account, amount, tax group, rate, VAT flag, then the
        // system-specific tail.
        return line;
    }

}

package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.pwb.Client;
import obvatia.dal.billing.IPDARTransLedgerAccounts;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class BookkeepingSystem implements MethodObject
{
  protected static char SEPARATOR = ';';

  /**
   * The data access objects are injected; the prototype scope gives each export its own formats
   * and flags.
   */
  protected IPDARTransaction pdARTransaction;
  protected IPDARTransLedgerAccounts pdARTransLedgerAccounts;
  protected IPDInvoiceHeader pdInvoiceHeader;
  protected IPDBusinessUnit pdBusinessUnit;
  
  protected SimpleDateFormat dateFormat;//VARIABLE USED WHEN EXPORTING DATE
  protected DecimalFormat floatFormat;//VARIABLE USED WHEN EXPORTING FLOAT
  protected int creditSqueezeType;

  /**
   * These flags add or drop columns in the header line, so the export receiver must expect the
   * matching layout.
   */
  private boolean isPHS;
  private boolean isRUS;
  protected int internalBusinessUnit;
  
  /**
   * Export header and lines FIBUMATIC
   * @param exportHeaderFibu exports header
   * @param exportFile exports file
   * @param billToCustomer exports bill to customer
   * @param delToCustomer exports delivery to customer
   * @param at exports at
   * @param period exports period
   * @param exportLegacyCode exports legacy code
   * @param strVAT exports str VAT
   * @param billToCountryID exports Bill to country identifier
   * @throws ServerArchipelException 
   */
  protected void exportHeaderAndLineFibu(boolean exportHeaderFibu, ProcessLogFile exportFile, Customer billToCustomer, Customer delToCustomer, ARTransaction at, int period, boolean exportLegacyCode, String strVAT, long billToCountryID, Client arTransClient, int bookKeepingSystem, ContactPerson phsContactPerson, InvoiceHeader invoiceHeader) throws ServerArchipelException
  {
        String line;
        ArrayList ledgerAcccounts;
        Iterator itLines;
        ARTransLedgerAccounts atLedgerAccount;
        String acceptGiroCodeLine = "";
        
        //export header
        if( exportHeaderFibu )
        {
          line = getHeaderAsStringFIBU(billToCustomer, delToCustomer, at, period, exportLegacyCode, strVAT, arTransClient, phsContactPerson, invoiceHeader);

          // Aspect 4 (bookkeeping system 6): load the extra invoice info passed on to every line
          if(bookKeepingSystem == 6 && invoiceHeader != null)
            acceptGiroCodeLine = pdInvoiceHeader.loadInvoiceInfoForExportAspect4(invoiceHeader.getID());
          
          exportFile.addMessageLine(line);
        }
        
        //mark ARtrans as exported
        at.setExportStatus(2); 
        // The export status is stored before any line is written, so a failure while writing lines
        // still leaves the transaction marked as exported with status 2.
        pdARTransaction.storeInfo(at);
        
        //export line
        // Aspect 4 uses its own ledger account query
        ledgerAcccounts = bookKeepingSystem == 6 ? pdARTransLedgerAccounts.loadAllForExportAspect4(at.getID()) : pdARTransLedgerAccounts.loadAll(at.getID());
        itLines = ledgerAcccounts.iterator();
        while(itLines.hasNext())
        {
          atLedgerAccount = (ARTransLedgerAccounts)itLines.next();
          line = getLineAsStringFIBU(atLedgerAccount, at.getCurrency().getInvoiceAmountDecimals(), (Debtor)billToCustomer, billToCountryID, at.getArtransactionDate(), delToCustomer, exportLegacyCode, bookKeepingSystem, acceptGiroCodeLine);
          exportFile.addMessageLine(line);
        }
  }
  
  /**
   * Export header fibumatic
   * @param billToCustomer exports bill to customer
   * @param delToCustomer exports delivery to customer
   * @param at exports at
   * @param period exports period
   * @param exportLegacyCode exports legacy code
   * @param strVAT exports str VAT
   * @return the header line
   */
  protected String getHeaderAsStringFIBU(Customer billToCustomer, Customer delToCustomer, ARTransaction at, int period, boolean exportLegacyCode, String strVAT, Client arTransClient, ContactPerson phsContactPerson, InvoiceHeader invoiceHeader) throws ServerArchipelException
  {   
      String line;
      Date arTransactionDate;
      
      line = "IH";//MESSAGE TYPE
      // The separator inside codes is replaced by a comma so the field count of the line stays
      // fixed.
      line += SEPARATOR + at.getBusinessUnit().getCode().replace(SEPARATOR, ',');//BUSINESSUNIT CODE
      line += SEPARATOR + "" + period;//PERIOD
      line += SEPARATOR;//empty field
      
      // A debtor number of -999 or 0 on the contact counts as unset, so the customer's number is
      // used.
      if((arTransClient != null) && (arTransClient.getBillingInfo() != null) && (arTransClient.getBillingInfo().getDebtorNr() != -999) && (arTransClient.getBillingInfo().getDebtorNr() != 0))
        line += arTransClient.getBillingInfo().getDebtorNr();//DEBTOR NUMBER
      else
      {
        // With legacy codes on, a missing legacy number falls back to the regular customer number.
        if (exportLegacyCode)
          line += (billToCustomer.getLegacyCustomerNumber() == null ? "" + billToCustomer.getNumber() : billToCustomer.getLegacyCustomerNumber());//DEBTOR NUMBER
        else 
          line += "" + billToCustomer.getNumber();//DEBTOR NUMBER
      }
      
      arTransactionDate = at.getArtransactionDate();
      // The invoice date takes precedence over the transaction date when an invoice header is
      // attached.
      if (at.getInvoiceHeader() != null)
          arTransactionDate = at.getInvoiceHeader().getInvoiceDate();
      line += SEPARATOR +  dateFormat.format(arTransactionDate);//DATE
      // A negative amount marks a reversal and is flagged C; zero and positive amounts are flagged
      // D.
      if(at.getAmount() < 0.00)
        line += SEPARATOR + "C";//C-redit FOR REVERSALS
      else
        line += SEPARATOR + "D";//D-ebit
      line += SEPARATOR + at.getCurrency().getCode();//ISO CURRENCY USED
      // The amount is formatted with the currency's own decimals; floatFormat is shared state, so
      // its digits are set again before every later use.
      floatFormat.setMinimumFractionDigits(at.getCurrency().getInvoiceAmountDecimals());
      floatFormat.setMaximumFractionDigits(at.getCurrency().getInvoiceAmountDecimals());
      line += SEPARATOR + floatFormat.format(at.getAmount());//AMOUNT
      
      
      String invoiceNumber = "" + at.getInvoiceNumber();
      
      if((at.getParentARTransaction() != null) && (at.getParentARTransaction().getID() != at.getID()))
        line += SEPARATOR + invoiceNumber.substring(0,invoiceNumber.length() - 3);//TRANSACTION ID WITHOUT SEQNR
      else
        line += SEPARATOR + invoiceNumber;//TRANSACTION ID
      
      if(billToCustomer.getCustomerBillingInfo().getPaymentTerms() != null)
        line += SEPARATOR + billToCustomer.getCustomerBillingInfo().getPaymentTerms().getCode().replace(SEPARATOR, ',');//PAYMENT TERMS CODE
      else
        line += SEPARATOR;
      
      
      // All percentage fields after this point use exactly two decimals, e.g. 2.5 becomes 2.50.
      floatFormat.setMinimumFractionDigits(2);
      floatFormat.setMaximumFractionDigits(2);
      // Only with credit squeeze type 2 is a real percentage exported; the contact's invoice
      // category wins when above zero, then the customer's, then the discount from the customer's
      // payment terms.
      if (creditSqueezeType == 2)
      {
          if((arTransClient != null) && (arTransClient.getBillingInfo() != null) && (arTransClient.getBillingInfo().getInvoiceCategory() != null) && (arTransClient.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc() > 0))
            line += SEPARATOR + floatFormat.format(arTransClient.getBillingInfo().getInvoiceCategory().getCreditSqueezePerc());
          else if(billToCustomer.getCustomerBillingInfo().getCreditSqueezePerc() > 0)
            line += SEPARATOR + floatFormat.format(billToCustomer.getCustomerBillingInfo().getCreditSqueezePerc());
          else
            line += SEPARATOR + floatFormat.format(billToCustomer.getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount());        
      } else
          line += SEPARATOR + floatFormat.format(0.0);   
      
      
      if((arTransClient != null) && (arTransClient.getBillingInfo() != null) && (arTransClient.getBillingInfo().getInvoiceCategory() != null) && (arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null))
        line += SEPARATOR + "" + arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays();
      else if(billToCustomer.getCustomerBillingInfo().getPaymentTerms() != null)
        line += SEPARATOR + "" + billToCustomer.getCustomerBillingInfo().getPaymentTerms().getDiscountDays();
      else
        line += SEPARATOR;
      
      
      // Under credit squeeze type 2 the second discount is read from the contact's payment terms
      // first, then the customer's; otherwise 0.00 is written.
      if(creditSqueezeType == 2) // terms of the contact first
      {
          if((arTransClient != null) && (arTransClient.getBillingInfo() != null) && (arTransClient.getBillingInfo().getInvoiceCategory() != null) && (arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null))
            line += SEPARATOR + floatFormat.format(arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms().getPaymentDiscount2());
          else
            line += SEPARATOR + floatFormat.format(billToCustomer.getCustomerBillingInfo().getPaymentTerms().getPaymentDiscount2());
      } else 
          line += SEPARATOR + floatFormat.format(0.0);
      
      if((arTransClient != null) && (arTransClient.getBillingInfo() != null) && (arTransClient.getBillingInfo().getInvoiceCategory() != null) && (arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null))
        line += SEPARATOR + "" + arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms().getDiscountDays2();
      else
        line += SEPARATOR + "" + billToCustomer.getCustomerBillingInfo().getPaymentTerms().getDiscountDays2();


      if((arTransClient != null) && (arTransClient.getBillingInfo() != null) && (arTransClient.getBillingInfo().getInvoiceCategory() != null) && (arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms() != null))
        line += SEPARATOR + "" + arTransClient.getBillingInfo().getInvoiceCategory().getPaymentTerms().getNetPaymentDays();
      else if (billToCustomer.getCustomerBillingInfo().getPaymentTerms() != null)
        line += SEPARATOR + "" + billToCustomer.getCustomerBillingInfo().getPaymentTerms().getNetPaymentDays();
      else
        line += SEPARATOR;
      
      
      // payment type of the contact when its invoice category sends invoices elsewhere, else of the customer
      if((arTransClient != null) && (arTransClient.getBillingInfo() != null) && (arTransClient.getBillingInfo().getInvoiceCategory() != null) && (arTransClient.getBillingInfo().getInvoiceCategory().getInvoiceTo() != 0))
            line += SEPARATOR + "" + arTransClient.getBillingInfo().getPaymentType();
      else
            line += SEPARATOR + "" + billToCustomer.getPaymentType();
      

      // strVAT is appended as is, so it has to carry its own leading separators.
      line += strVAT;
                
      // Split-up code and description
      if(delToCustomer.getSplitInvoices() == 2)
      {
        if(at.getInvoiceHeader()!=null)
        {
          line += SEPARATOR + getTextToExport(at.getInvoiceHeader().getSplitUpCode());

           if(!isPHS)
           {
                line += SEPARATOR + getTextToExport(at.getInvoiceHeader().getSplitUpDesc());//CUSTOM 1 (LONG TEXT)
           }

        }
        else
             line += SEPARATOR + (isPHS ? "" : String.valueOf(SEPARATOR));
      }
      else
      {
        // empty split-up columns
           line += SEPARATOR + (isPHS ? "" : String.valueOf(SEPARATOR));
      }
      
      // Without an invoice header the five date and type columns are still written as empty
      // fields.
      if(at.getInvoiceHeader()!=null)
      {
              if(at.getInvoiceHeader().getNextPeriodStartDate() != null)
                  line += SEPARATOR + dateFormat.format(at.getInvoiceHeader().getNextPeriodStartDate());//CUSTOM VAR L EXPORT DATE NEXT PERIOD STARTDATE
              else
                  line += SEPARATOR;
              if(at.getInvoiceHeader().getNextPeriodEndDate() != null)
                  line += SEPARATOR + dateFormat.format(at.getInvoiceHeader().getNextPeriodEndDate());//CUSTOM VAR M EXPORT DATE NEXT PERIOD ENDDATE
              else
                  line += SEPARATOR;

              // Invoice types 1 and 4 are exported as service invoices (1), all others as
              // transport invoices (2).
              if((at.getInvoiceHeader().getInvoiceType() == 1) || (at.getInvoiceHeader().getInvoiceType() == 4))
                  line += SEPARATOR + "1";//CUSTOM VAR N EXPORT SERVICE INVOICE = 1
              else
                  line += SEPARATOR + "2";//CUSTOM VAR N EXPORT TRANSPORT INVOICE = 2

              if(at.getInvoiceHeader().getStartDate() != null)
                line += SEPARATOR + dateFormat.format(at.getInvoiceHeader().getStartDate());//CUSTOM VAR O EXPORT DATE STARTDATE
              else
                line += SEPARATOR;
              if(at.getInvoiceHeader().getEndDate() != null)
                line += SEPARATOR + dateFormat.format(at.getInvoiceHeader().getEndDate());//CUSTOM VAR P EXPORT DATE ENDDATE
              else
                line += SEPARATOR;
      }else
      {
          line += "" + SEPARATOR + SEPARATOR + SEPARATOR + SEPARATOR + SEPARATOR;
      }

        // PHS adds five contact columns; without a contact person they stay empty so the column
        // count is unchanged.
        if(isPHS)
        {
              if (phsContactPerson != null) {
                  line += SEPARATOR + (phsContactPerson.getPhone() != null ? phsContactPerson.getPhone() : "");
                  line += SEPARATOR + (phsContactPerson.getMobilePhone() != null ? phsContactPerson.getMobilePhone() : "");
                  line += SEPARATOR + (delToCustomer.getMailAddress().getZipCode() != null ? delToCustomer.getMailAddress().getZipCode() : "");
                  line += SEPARATOR + (phsContactPerson.getFax() != null ? phsContactPerson.getFax() : "");
                  // The e-mail address is shortened to 40 characters by ABSUtil.substr.
                  line += SEPARATOR + (phsContactPerson.getEMail() != null ? ABSUtil.substr(phsContactPerson.getEMail(), 40) : "");
              } else
                  line += "" + SEPARATOR + SEPARATOR + SEPARATOR + SEPARATOR + SEPARATOR;
        }

        // RUS adds one reference column, left empty when there is no invoice header or reference.
        if(isRUS)
        {
			if(invoiceHeader != null)
				line += SEPARATOR + (invoiceHeader.getReference() != null ? invoiceHeader.getReference().toString() : "");
			else
				line += SEPARATOR;
  		}

      if(internalBusinessUnit == 1)
      {
        if(delToCustomer.getInternalBU() != null)
        {
          // load the business unit when only its reference is known
          if (delToCustomer.getInternalBU().getCode()==null||delToCustomer.getInternalBU().getCode().equals(""))
          {
                  pdBusinessUnit.loadInfo(delToCustomer.getInternalBU());
          }
          line += SEPARATOR + delToCustomer.getInternalBU().getCode();
        } else
                   line += SEPARATOR;
        
        // Document type 3 adds the delivery customer number and the client number of the invoice
        // header.
        if (invoiceHeader!=null&&invoiceHeader.getDocumentType()==3)
        {
	        	line += SEPARATOR + "" + delToCustomer.getNumber();  		
        	line += SEPARATOR + "" + invoiceHeader.getInvoiceHeaderClient().getClient().getClientNumber();  
        }
        }
    
      return line;
  }

}

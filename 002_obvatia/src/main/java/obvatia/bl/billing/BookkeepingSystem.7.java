package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientPrivatePerson;
import obvatia.bl.pwb.ClientResident;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDBankInstitution;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDMarketSegment;
import obvatia.dal.pwb.IPDClientContactPerson;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * This is a prototype-scoped bean, so each lookup gets a new instance. The pd* helpers are shared
 * mutable state used by every formatting call on that instance.
 */
@Service
@Scope("prototype")
public class BookkeepingSystem implements MethodObject 
{
	/**
	 * The column separator for exports that go through getTextToExport. Occurrences of it inside
	 * values are replaced there.
	 */
	protected static char SEPARATOR=';';
	
	protected IPDAddress pdAddress; 
	protected IPDARTransaction pdARTransaction;
	protected IPDBankInstitution pdBankInstitution;
	protected IPDContactPerson pdContactPerson;
	protected IPDCurrency pdCurrency;
	protected IPDCountry pdCountry;
	protected IPDMarketSegment pdMarketSegment;
	
	protected IPDClientContactPerson pdClientContactPerson;
	
	//EXACT pwbdebtor set fields.
	protected String  getEXACTPwbDebtorAsString(Client client, boolean exportLegacyCode) throws ServerArchipelException
	{
		Customer debtor = client.getCustomer();
		ClientContactPerson invoiceClientContactPerson = pdClientContactPerson.getInvoiceContactPerson(client.getID());
		Address invoiceAddress=null;
		// sendInvoiceTo picks the invoice address. 0 uses the customer's invoice address, 1 uses
		// the invoice contact person's address, and 2 uses the customer's or the delivery address
		// depending on the client subtype. Any other value, or 1 with no contact address, leaves
		// it null.
		if(client.getBillingInfo().getSendInvoiceTo()==0)
			invoiceAddress = client.getCustomer().getInvoiceAddress();
		if(client.getBillingInfo().getSendInvoiceTo()==1 && invoiceClientContactPerson!=null && invoiceClientContactPerson.getAddress()!=null)
			invoiceAddress=invoiceClientContactPerson.getAddress();
		if(client.getBillingInfo().getSendInvoiceTo()==2)
		{
			if(client instanceof ClientResident)
				invoiceAddress = client.getCustomer().getInvoiceAddress();
			if(client instanceof ClientPrivatePerson)
				invoiceAddress = ((ClientPrivatePerson)client).getDeliveryPoint().getDeliveryAddress();
		}
		
		// Address details are loaded before the fields are read below. With no address, an empty
		// Address is used, so fields 3 to 6 still go through formatString and the column count
		// stays the same.
		if(invoiceAddress!=null)
			pdAddress.loadInfo(invoiceAddress);
		else
			invoiceAddress = new Address();
		BankInstitution bank=null;
		// The bank follows the same split as the address. For sendInvoiceTo 0 it comes from the
		// customer's billing info, otherwise from the client's own billing info. It may stay null,
		// and fields 18 and 19 handle that case.
		if(client.getBillingInfo().getSendInvoiceTo()==0)
		{
			if(debtor.getCustomerBillingInfo()!=null)
				bank = debtor.getCustomerBillingInfo().getBankInstitution();
		}
		else
			bank=client.getBillingInfo().getBankInstitution();
			
		if(bank!=null)
			pdBankInstitution.loadInfo(bank);
	
		// Market segment, country and currency must be loaded before fields 7, 9 and 26 read their
		// codes. The code assumes the debtor has all three.
		pdMarketSegment.loadInfo(debtor.getMarketSegment());
		pdCountry.loadInfo(debtor.getCountry());
		pdCurrency.loadInfo(debtor.getCurrency());
		
		
		
		// Fields are joined by commas in a fixed order of 53 columns. The order and count must not
		// change, and every field is padded or cut to its width by the format helpers.
		String line = "";
	
		// 1.	Debtornumber
		
		line+=formatLong(client.getBillingInfo().getDebtorNr(),6);

		// 2.	Company name
		
		line+=(","+formatString(client.getName(),30));
		
		// 3.	Address
		
		line+=(","+formatString(
				invoiceAddress.getStreet()
				,30));
		
		// 4.	Continuation address
		
		line+=(","+formatString(
				invoiceAddress.getStreet2()
				,30));
				
		// 5.	Postal code
						
		line+=(","+formatString(
				(invoiceAddress.getZipCode()!=null?invoiceAddress.getZipCode():""),8));
						
		// 6.	City
						
		line+=(","+formatString(
				invoiceAddress.getCity()
				,30));
		
		// 7.	Country code
		
		line+=(","+formatString(
				debtor.getCountry().getCode()
				,3));
		
		// 8.	Search name
		
		line+=(","+formatString(client.getSearchName(),6));
				
		// 9.	Currencycode

		line+=(","+formatString(
				debtor.getCurrency().getCode()
				,3));

		// 10.	Telephone number
		
		line+=(","+formatString(
				client.getPhoneNumber()
				,15));
				
		// 11.	Fax number
		
		if(invoiceClientContactPerson!=null)
			line+=(","+formatString(invoiceClientContactPerson.getFax(),15));
		else
			line+=(","+formatString(debtor.getFaxNo(),15));
				
		// 12.	Contact person
		
		if(invoiceClientContactPerson!=null)
			line+=(","+formatString(invoiceClientContactPerson.getName(),30));
		else
			line+=(","+formatString("",30));
				
		// 13.	Sex
		
		if(client.getGender()==1)
			line+=(","+formatString("M",1));
		else
			if(client.getGender()==2)
				line+=(","+formatString("V",1));
			else
				line+=(","+formatString("O",1));
				
		// 14.	Title of address
		
		line+=(","+formatString("",4));
		
		// 15.	Debtor salutation

		line+=(","+formatString("",10));
				
		// 16.	Function contact person

		line+=(","+formatString("",15));
				
		// 17.	Direct number invoice KVK

		if(invoiceClientContactPerson!=null)
			line+=(","+formatString(invoiceClientContactPerson.getPhone(),15));
		else
			line+=(","+formatString("",15));
				
		
		// 18.	Bank account number
		
		if(client.getBillingInfo().getSendInvoiceTo()==0)
		{
			// For sendInvoiceTo 0 the customer's account is used and a missing one becomes an
			// empty field. In the other branch, the client's account is passed as is.
			if(debtor.getCustomerBillingInfo()!=null && debtor.getCustomerBillingInfo().getBankAccount()!=null)
				line+=(","+formatStringAsNumber(debtor.getCustomerBillingInfo().getBankAccount(),10));
			else
				line+=(","+formatStringAsNumber("",10));
		}
		else
			line+=(","+formatStringAsNumber(client.getBillingInfo().getBankAccount(),10));
				
		// 19.	Bank account holder
		if(bank!=null)
			line+=(","+formatString(bank.getDescription(),20));
		else
			line+=(","+formatString("",20));
				
		// 20.	Bank number
		line+=(","+formatStringAsNumber("",10));
				
		// 21.	Bank branch
		line+=(","+formatStringAsNumber("",10));
				
		// 22.	SWIFT bank account number

		line+=(","+formatString("",1));

		// 23.	IBAN
		line+=(","+formatStringAsNumber("",9));
				
		// 24.	Allow direct debit
		line+=(","+formatStringAsNumber("",2));
				
		// 25.	Language code
		line+=(","+formatString("N",1));
				
		// 26.	Market group / segment code
		line+=(","+formatString(debtor.getMarketSegment().getCode(),2));
				
		// 27.	Rounding difference
		line+=(","+formatStringAsNumber("",6));
				
		// 28.	Maximum credit limit
		line+=(","+"99999999.99");

		// 29.   Created in month
		line+=(","+formatString("",1));
		
		// 30.   Created in year
		line+=(","+formatString("",2));
		
		// 31.   Payment terms
		line+=(","+formatString("N",1));
		
		// 32.   Invoice composition code
		line+=(","+formatString("",3));
		
		//33. Debtor status translation
		line+=(","+formatString("",3));
		//34. Invoice text code
		line+=(","+formatString("",2));
		//35. Debtor export export code
		line+=(","+formatString("",3));
		//36. Bulk invoice code
		line+=(","+formatStringAsNumber("",6));
		//37. Debtor layout (packing) code
		line+=(","+formatString("",6));
		//38. Copy promotional campaigns code
		line+=(","+formatString("",1));
		//39. Blocking username
		line+=(","+formatString("",3));
		//40. Credit limit composition
		line+=(","+formatStringAsNumber("",11));
		//41. Credit limit material works
		line+=(","+formatStringAsNumber("",11));
		//42. Credit limit labor, contractor
		line+=(","+formatStringAsNumber("",11));
		//43. Credit limit delivery
		line+=(","+formatStringAsNumber("",11));
		//44. Credit limit travel costs
		line+=(","+formatStringAsNumber("",11));
		//45. Credit limit commission sales transactions
		line+=(","+formatStringAsNumber("",11));
		//46. Credit limit financial transactions
		line+=(","+formatStringAsNumber("",11));
		//47. Credit limit subscriptions
		line+=(","+formatStringAsNumber("",11));
		//48. Credit limit assembly
		line+=(","+formatStringAsNumber("",11));
		//49. Credit limit delivery goods
		line+=(","+formatStringAsNumber("",11));
		//50. Credit limit merchandise
		line+=(","+formatStringAsNumber("",11));
		//51. Credit limit copyright
		line+=(","+formatStringAsNumber("",11));
		//52. Visible alcohol
		line+=(","+formatString("N",1));
		//53. VAT number
		line+=(","+formatString(debtor.getVatNumber(),20));
		
		return line;		
	}
	
	// EXACT debtor set fields.
	protected String  getEXACTDebtorAsString(Debtor debtor, boolean exportLegacyCode) throws ServerArchipelException
	{
		// This method expects the billing info and its invoice address to be set. Both are read
		// without null checks for fields 3 to 6 and 18 to 19.
		pdAddress.loadInfo(debtor.getCustomerBillingInfo().getInvoiceAddress());
		pdMarketSegment.loadInfo(debtor.getMarketSegment());
		pdCountry.loadInfo(debtor.getCountry());
		pdCurrency.loadInfo(debtor.getCurrency());
		if(debtor.getCustomerBillingInfo().getBankInstitution()!=null)
			pdBankInstitution.loadInfo(debtor.getCustomerBillingInfo().getBankInstitution());

		String line = "";
	
		// 1.	Debtornumber
		if(exportLegacyCode){
			// When legacy export is on and a legacy number exists, that number is used, formatted
			// as a number. Otherwise the internal debtor number is used.
			line+=(debtor.getLegacyCustomerNumber()==null?formatLong(debtor.getNumber(),6):formatStringAsNumber(debtor.getLegacyCustomerNumber(),6));
		}else{
			line+=formatLong(debtor.getNumber(),6);
		}
		
		// 2.	Company name
		
		line+=(","+formatString(debtor.getName(),30));
		// 3.	Address
		
		line+=(","+formatString(
				debtor.getCustomerBillingInfo().getInvoiceAddress().getStreet()
				,30));
		
		// 4.	Continuation address
		
		line+=(","+formatString(
				debtor.getCustomerBillingInfo().getInvoiceAddress().getStreet2()
				,30));
				
		// 5.	Postal code
						
		line+=(","+formatString(
				(debtor.getCustomerBillingInfo().getInvoiceAddress().getZipCode()!=null?debtor.getCustomerBillingInfo().getInvoiceAddress().getZipCode():""),8));
						
		// 6.	City
						
		line+=(","+formatString(
				debtor.getCustomerBillingInfo().getInvoiceAddress().getCity()
				,30));
		
		// 7.	Country code
		
		line+=(","+formatString(
				debtor.getCountry().getCode()
				,3));
		
		// 8.	Search name
		line+=(","+formatString(debtor.getSearchName()
				,6));
				
		// 9.	Currencycode
		line+=(","+formatString(
				debtor.getCurrency().getCode()
				,3));

		// 10.	Telephone number
		
		line+=(","+formatString(debtor.getPhoneNo()
				,15));
				
		// 11.	Fax number
		
		line+=(","+formatString(debtor.getFaxNo()
				,15));
				
		// 12.	Contact person
		ContactPerson invoiceContactPerson = pdContactPerson.getInvoiceContactPerson(debtor.getID());
		// Fields 12, 16 and 17 fall back to blanks of their widths when there is no invoice
		// contact person. When there is one, field 16 also needs its contact person function to be
		// set.
		if(invoiceContactPerson!=null)
			line+=(","+formatString(invoiceContactPerson.getName(),30));
		else
			line+=(","+formatString("",30));
				
		// 13.	Sex
		
		line+=(","+formatString("O",1));
				
		// 14.	Title of address
		
		line+=(","+formatString("",4));
		
		// 15.	Debtor salutation

		line+=(","+formatString("",10));
				
		// 16.	Function contact person

		if(invoiceContactPerson!=null)
			line+=(","+formatString(invoiceContactPerson.getContactPersonFunction().getCode(),15));
		else
			line+=(","+formatString("",15));
				
		// 17.	Direct number invoice KVK

		if(invoiceContactPerson!=null)
			line+=(","+formatString(invoiceContactPerson.getPhone(),15));
		else
			line+=(","+formatString("",15));
				
		
		// 18.	Bank account number
		
		if(debtor.getCustomerBillingInfo().getBankAccount()!=null)
			line+=(","+formatStringAsNumber(debtor.getCustomerBillingInfo().getBankAccount(),10));
		else
			line+=(","+formatStringAsNumber("",10));
				
		// 19.	Bank account holder
		if(debtor.getCustomerBillingInfo().getBankInstitution()!=null)
			line+=(","+formatString(debtor.getCustomerBillingInfo().getBankInstitution().getDescription(),20));
		else
			line+=(","+formatString("",20));
				
		// 20.	Bank number
		line+=(","+formatStringAsNumber("",10));
				
		// 21.	Bank branch
		line+=(","+formatStringAsNumber("",10));
				
		// 22.	SWIFT bank account number

		line+=(","+formatString("",1));

		// 23.	IBAN
		line+=(","+formatStringAsNumber("",9));
				
		// 24.	Allow direct debit
		line+=(","+formatStringAsNumber("",2));
				
		// 25.	Language code
		line+=(","+formatString("N",1));
				
		// 26.	Market group / segment code
		line+=(","+formatString(debtor.getMarketSegment().getCode(),2));
				
		// 27.	Rounding difference
		line+=(","+formatStringAsNumber("",6));
				
		// 28.	Maximum credit limit
		line+=(","+"99999999.99");

		// 29.   Created in month
		line+=(","+formatString("",1));
		
		// 30.   Created in year
		line+=(","+formatString("",2));
		
		// 31.   Payment terms
		line+=(","+formatString("N",1));
		
		// 32.   Invoice composition code
		line+=(","+formatString("",3));
		
		//33. Debtor status translation
		line+=(","+formatString("",3));
		//34. Invoice text code
		line+=(","+formatString("",2));
		//35. Debtor export export code
		line+=(","+formatString("",3));
		//36. Bulk invoice code
		line+=(","+formatStringAsNumber("",6));
		//37. Debtor layout (packing) code
		line+=(","+formatString("",6));
		//38. Copy promotional campaigns code
		line+=(","+formatString("",1));
		//39. Blocking username
		line+=(","+formatString("",3));
		//40. Credit limit composition
		line+=(","+formatStringAsNumber("",11));
		//41. Credit limit material works
		line+=(","+formatStringAsNumber("",11));
		//42. Credit limit labor, contractor
		line+=(","+formatStringAsNumber("",11));
		//43. Credit limit delivery
		line+=(","+formatStringAsNumber("",11));
		//44. Credit limit travel costs
		line+=(","+formatStringAsNumber("",11));
		//45. Credit limit commission sales transactions
		line+=(","+formatStringAsNumber("",11));
		//46. Credit limit financial transactions
		line+=(","+formatStringAsNumber("",11));
		//47. Credit limit subscriptions
		line+=(","+formatStringAsNumber("",11));
		//48. Credit limit assembly
		line+=(","+formatStringAsNumber("",11));
		//49. Credit limit delivery goods
		line+=(","+formatStringAsNumber("",11));
		//50. Credit limit merchandise
		line+=(","+formatStringAsNumber("",11));
		//51. Credit limit copyright
		line+=(","+formatStringAsNumber("",11));
		//52. Visible alcohol
		line+=(","+formatString("N",1));
		//53. VAT number
		line+=(","+formatString(debtor.getVatNumber(),20));
		
		return line;		
	}
	
	private  String getTextToExport(String originalText)
	{
		// A null value becomes an empty string. The separator character is replaced by a comma so
		// the text cannot break a separator-delimited row.
		if(originalText==null)return "";
		String text = originalText.replace(SEPARATOR,',');
		return text;
	}

	/**
	 * Sends the message as a normal message, not a warning.
	 */
	protected  void showMessage(ProxyCallbackProgressListener proxyPL,
			ProcessLogFile logFile, String message) throws ServerArchipelException 
	{
		showMessage(proxyPL,logFile,message,false);	
	}
	
	protected  void showMessage(ProxyCallbackProgressListener proxyPL, ProcessLogFile logFile, String message,boolean isWarning) throws ServerArchipelException 
	{
		// The listener and the log file are each optional. When both are null the message is
		// dropped.
		if(proxyPL!=null)
		{
			if(isWarning)
				proxyPL.setWarningMessage(message);
			else
				proxyPL.setMessage(message);
		}
		if(logFile!=null)
			logFile.addMessageLine(message);
	
	}

	// Sums the gross amounts (net plus tax, each rounded to 2 decimals) of the lines that are not tax lines.
	private double getHeaderAmountFromLines(ArrayList lines,boolean isConsolidated) 
	{
		// The list is raw, so every element must be an ARTransLedgerAccounts or the cast below
		// throws a ClassCastException. An empty list returns 0.0.
		Iterator iterator = lines.iterator();	
		ARTransLedgerAccounts transLine;
		double headerAmount=0.0;
		while(iterator.hasNext())
		{
			transLine=(ARTransLedgerAccounts)iterator.next();
			ArrayList taxInfo;
			boolean taxCode=false;
			try {
				taxInfo = pdARTransaction.getTaxInfo(transLine.getArtransaction().getID(),transLine.getLedgerAccount().getID(),isConsolidated);
			} catch (Exception e) {
				taxInfo=null;
			}
			
			// A line counts as a tax line when the tax info is non-empty and its third element,
			// read as an Integer, is above zero. The whole condition is skipped when the list is
			// empty, so an empty list is treated as an ordinary line.
			if(taxInfo!=null && taxInfo.size()>0 && ((Integer)taxInfo.get(2)).intValue()>0)
				taxCode=true;
			// A line is summed only when tax info was found. If getTaxInfo threw, taxInfo is null
			// and the line adds nothing to the header amount, not even its net amount.
			if(taxInfo!=null && !taxCode)
			{
				double amount = transLine.getAmount();				
				double taxPerc=0.0;
				double taxAmount=0.0;
				double sum=0.0;
				try
				{
					// If the second element is missing or not a Double, the catch below leaves the
					// tax at zero and the line counts with its net amount only.
					taxPerc = (Double)taxInfo.get(1);
					taxAmount+=amount*taxPerc/100.0;
				}
				catch (Exception e) {
					taxAmount=0.0;
				}
				// Net and tax are rounded separately before adding. For example, a net of 10.004
				// at 21% gives 10.00 + 2.10 = 12.10, not round(12.10484) on the total.
				sum = ABSUtil.round(amount,2)+ABSUtil.round(taxAmount,2);
				headerAmount+=sum;
			}
		}
		return headerAmount;
	}
}

package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.contract.ContractsPerCustomer;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class EDIFaktSystem implements MethodObject {

	protected IPDProductListPerCustomer pdProductListPerCustomer;
	/**
	 * SimpleDateFormat keeps mutable state, so each prototype-scoped instance holds its own
	 * formatter. yyyyMMdd matches the 102 format qualifier written in the DTM segment.
	 */
	protected SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyyMMdd");
	private NumberFormat nf0;
	private NumberFormat nf2;
	
	// Remember the number of rows to be put in the UNT.
	// A row is a line that ends with a ' or +
	// We need this in order to put the correct nr of rows in the invoice trailer
	private int volvoNumberOfRows = 0;
	
	/**
	 * Header segments: UNH, BGM, DTM, the parties, the bank and the currency
	 */
	private String getVolvoInvocieHeader(BusinessUnit bu, InvoiceHeader ih, long ediGeneralInvNo, int seqNr, ContactPerson invoiceContact, ContractsPerCustomer cc, BankInstitution defaultLaundryBank, String module){
		String sbuf = "";
		
		volvoNumberOfRows++;
		// The message reference is ediGeneralInvNo * 1000 + seqNr, for example 57 * 1000 + 3 =
		// 57003. The trailer builds the same value, so UNH and UNT always carry matching
		// references.
		sbuf += "UNH+" + trimString(nf0.format((ediGeneralInvNo * 1000) + seqNr)) + "+INVOIC:D:03A:UN:GMI012'";sbuf+= "\r\n";
		
		volvoNumberOfRows++;
		sbuf += "BGM+380+" + trimString(nf0.format(ih.getInvoiceNumber())) + "'";
		sbuf+= "\r\n";
		volvoNumberOfRows++;
		sbuf += "DTM+137:" + trimString(dateFormat2.format((ih.getInvoiceDate()))) + ":102'"; sbuf+= "\r\n";
		// The GEI segment is written, and counted, only for the EDIFAKTVOLVO module.
		if ( module.equals("EDIFAKTVOLVO")) { 		 		
			volvoNumberOfRows++;
			sbuf += "GEI+OM+::272'";
			sbuf+= "\r\n";
		}
		
		String billToCustomer = ""; // field 03 - code
		String BY_QF = "::91++"; // field 04 - qualifier
		// For EDIFAKTSTD, the buyer is identified by the customer's ILN with qualifier 9 when the
		// ILN is positive. Otherwise the debtor number is used with qualifier 91. Other modules
		// send an empty code with qualifier 91.
		if ( module.equals("EDIFAKTSTD")) {
			//by custmer code or iln
			billToCustomer = 
					(ih.getCustomer().getIlnNumber() > 0 ? 
							ih.getCustomer().getIlnNumber() : ih.getDebtor().getNumber()) + "";
			
			BY_QF = "::" + (ih.getCustomer().getIlnNumber() > 0 ? "9" : "91") + "++";
		}
		/**
		 * 03 is the bill to party
		 */
		sbuf += "NAD+BY+" + 
					billToCustomer + 
						BY_QF + 
						trimString((ih.getDebtor().getName())) + "++" +
							trimString((ih.getAddress().getCity())) + "++" +
								trimString((ih.getAddress().getZipCode())) + "+" +
									trimString((ih.getDebtor().getCountry().getCode())) + "'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**    		
		 * 03 is the VAT number of the debtor
		 */
		sbuf += "RFF+VA:" + trimString((ih.getDebtor().getVatNumber())) + "'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * 03 is the person on the invoice
		 */
		sbuf += "CTA+PD+:" + trimString((invoiceContact != null ? invoiceContact.getName() : "")) + "'";		
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * 03 is the phone code of the contactperson
		 */
		sbuf += "COM+" + trimString((invoiceContact != null ? invoiceContact.getPhone() : "")) + ":TE'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * 03 is the other code of the customer
		 */
		sbuf += "NAD+ST+" + trimString((ih.getDebtor().getLegacyCustomerNumber())) + "::92'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * 03 is the bill from party
		 */
		
		String supplier = trimString((cc != null ? cc.getCode() : ""));
		String SE_QF = "";				
				
		// For EDIFAKTSTD, the seller is identified by the business unit's ILN with qualifier 9
		// when the ILN is positive. Otherwise the contract code is used with qualifier 92. Other
		// modules send the contract code with no qualifier.
		if ( module.equals("EDIFAKTSTD")) {
			supplier = 
					(bu.getILNNumber() > 0 ? 
							bu.getILNNumber() : trimString((cc != null ? cc.getCode() : ""))) + "";
			SE_QF = "::" + (bu.getILNNumber() > 0 ? "9" : "92") + "++";
		}
		sbuf += "NAD+SE+" + supplier + SE_QF + 
					trimString((bu.getPlant().getName())) + "++" + 
						trimString((bu.getPlant().getAddress().getCity())) + "++" + 
							trimString((bu.getPlant().getAddress().getZipCode())) + "+" +
								trimString((bu.getPlant().getCountry().getCode())) + "'";	
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**    		
		 * 03 is the VAT number of the business unit
		 */
		sbuf += "RFF+VA:" + trimString((bu.getVatNumber())) + "'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * 03 is the name of the salesman
		 */
		sbuf += "CTA+AD+:" + trimString((cc != null && cc.getSalesPerson() != null ? cc.getSalesPerson().getName() : "")) +  "'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";

		/**    		
		 * 03 is the phone number of the plant
		 */
		sbuf += "COM+" + trimString((bu.getPlant().getPhoneNo())) + ":TE'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * 03 is the name of the salesman
		 */
		sbuf += "CTA+SR+:" + trimString((cc != null && cc.getSalesPerson() != null ? cc.getSalesPerson().getName() : "")) +  "'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";

		/**    		
		 * 03 is the phone number of the plant
		 */
		sbuf += "COM+" + trimString((bu.getPlant().getPhoneNo())) + ":TE'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * Payee: code, qualifier, name, city, postal code and country code
		 */    		
		
		String parmaNumber = trimString((cc != null ? cc.getCode() : ""));
		String PE_QF = "";				
				
		// The payee is identified by the same rule as the seller.
		if ( module.equals("EDIFAKTSTD")) {
			parmaNumber = 
					(bu.getILNNumber() > 0 ? 
							bu.getILNNumber() : trimString((cc != null ? cc.getCode() : ""))) + "";
			PE_QF = "::" + (bu.getILNNumber() > 0 ? "9" : "92") + "++";
		}
		sbuf += "NAD+PE+" + parmaNumber + PE_QF + 
						trimString((cc != null ? cc.getCode() : "")) + 
						trimString((bu.getPlant().getName())) + "++" +
							trimString((bu.getPlant().getAddress().getCity())) + "++" +
								trimString((bu.getPlant().getAddress().getZipCode())) + "+" +
									trimString((bu.getPlant().getCountry().getCode())) + "'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * 03 is the laundry bank account + plant name
		 */
		sbuf += "FII+BF+" + 
				trimString((defaultLaundryBank != null ? defaultLaundryBank.getLaundryBankAccount() : "")) + 
						":" + trimString((bu.getPlant().getName())) + "+" + "::::::" + 
							trimString((defaultLaundryBank != null ? defaultLaundryBank.getDescription() : "")) + "'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * 03 is the code of the currency
		 */ 
		sbuf += "CUX+2:" + trimString((ih.getCurrency().getCode())) + ":4'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		return sbuf;
	}

	/**
	 * Get the invoice total.  
	 * The values to be entered are:
	 *  - Invoice total
	 *  - Net total
	 *  - Invoice total - Net total
	 *  - Net total
	 *  - Rounding amount, when not zero
	 */
	private String getVolvoInvoiceTotal(InvoiceHeader ih, NumberFormat numberFormatAmount){
		String sbuf = "";

		// Amount decimals are capped at 2. A currency configured with 3 decimals is still rounded
		// and written with 2.
		int decimals = ih.getCurrency().getInvoiceAmountDecimals() > 2 ? 2 : ih.getCurrency().getInvoiceAmountDecimals();
	
		// All totals are rounded to the same capped number of decimals before they are subtracted
		// or formatted.
		double payThisAmt = ABSUtil.round(ih.getPayThisAmount(), decimals);
		double totalAmtExclVat = ABSUtil.round(ih.getTotalAmountExclVAT(), decimals);
		// Tax is derived rather than summed from the lines. For example, 121.00 to pay minus
		// 100.00 excluding VAT gives 21.00.
		double taxAmt = payThisAmt - totalAmtExclVat;
		double roundAmt = ABSUtil.round(ih.getRoundingAmount(), decimals);
		
		/**
		 * 03 is always 'S'
		 */
		sbuf += "UNS+S'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * 04 is the amount invoice total
		 */
		sbuf += "MOA+77:" + trimString(( numberFormatAmount.format(payThisAmt))) + "::4'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * 04 is the total amount exclusive VAT
		 */
		sbuf += "MOA+125:" + trimString(( numberFormatAmount.format(totalAmtExclVat))) + "::4'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * 04 is the total tax amount.  Taxamount = Total to pay - total exclusive VAT
		 */		
		sbuf += "MOA+176:" + trimString(( numberFormatAmount.format(taxAmt))) + "::4'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		/**
		 * 04 is the total amount exclusive VAT (again)
		 */		
		sbuf += "MOA+79:" + trimString(( numberFormatAmount.format(totalAmtExclVat))) + "::4'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		
		/**
		 * 04 is the rounding amount
		 */
		if (roundAmt != 0.0) {
			sbuf += "MOA+165:" + trimString((numberFormatAmount.format(roundAmt))) + "::4'";
			volvoNumberOfRows++;
			sbuf+= "\r\n";
		}
		
		return sbuf;
	}

	private String getVolvoInvoiceTrailer(InvoiceHeader ih, long ediGeneralInvNo, int seqNr){
		String sbuf = "";
		// Increment before formatting so the UNT count includes the UNT segment itself. Together
		// with the UNH counted in the header, the count covers the whole message from UNH to UNT.
		volvoNumberOfRows++;
		
		/**
		 * 02 is the Number of rows
		 */
		sbuf += "UNT+" + trimString((nf0.format(volvoNumberOfRows))) +
			"+" + trimString((nf0.format((ediGeneralInvNo * 1000) + seqNr))) + "'";
		sbuf+= "\r\n";
		
		return sbuf;
	}

	/**
	 * Get the tax rate for the invoiceline in the various list
	 * @param il
	 * @param taxLines
	 * @return
	 */
	private double getVolvoTaxRateForInvoiceLine(InvoiceLine il, ArrayList taxLines){
		double perc = 0.0;
		
		// Returns 0.0 when the line has no tax group code, the list is null or empty, or no entry
		// matches. The first entry whose code matches wins.
		if ( il != null && il.getTaxGroup() != null && il.getTaxGroup().getCode() != null ) { 

			if (taxLines != null && taxLines.size() > 0) {
				InvoiceLineVarious ilv = null;
				Iterator it = taxLines.iterator();
				boolean found = false;
				
				while(!found && it.hasNext()) {
					ilv = (InvoiceLineVarious) it.next();
					if (ilv != null && ilv.getCode() != null) {
						if (ilv.getCode().equals(il.getTaxGroup().getCode())) {
							perc = ilv.getPercentage();
							found = true;
						}
					}
				}
				
			}
			
		}
		
		return perc;
	}
	
	/**
	 * 
	 * @param il
	 * @return
	 * @throws ServerArchipelException 
	 */
	private String getVolvoInvoiceLine(InvoiceLine il, int ilSeqNr, ContractsPerCustomer cc, NumberFormat numberFormatAmount, NumberFormat numberFormatPrice, ArrayList taxLines) throws ServerArchipelException{
		String sbuf = "";
		// Amounts are limited to at most 2 decimals. Prices use the currency's own decimals, also
		// capped at 2.
		int decimals = il.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals() > 2 ? 2 : il.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals();
		
		int priceDecimals = il.getInvoiceHeader().getCurrency().getDecimals() > 2 ? 2 : il.getInvoiceHeader().getCurrency().getDecimals();
		
		double amt = ABSUtil.round(il.getAmount(), decimals);
		// The billed quantity is rounded to whole units before it is formatted with nf0.
		double billedQty = ABSUtil.round(il.getBilledQty(), 0);
		double discPerc = ABSUtil.round(il.getDiscountPercentage(), 2);
		double price = ABSUtil.round(il.getPrice(), priceDecimals);
		// Net unit price after discount. For example, a price of 10.00 with a 15% discount gives
		// 10.00 * 85 / 100 = 8.50.
		double unitPrice = ABSUtil.round(price * (100.0 - discPerc) / 100.0, priceDecimals);
		double taxRate = ABSUtil.round(getVolvoTaxRateForInvoiceLine(il, taxLines), 2);
		// Line tax is recalculated from the rounded line amount. For example, 100.00 at 21% gives
		// 21.00.
		double taxAmt = ABSUtil.round((amt * taxRate / 100.0), decimals);
		
		/**
		 * 01 is the sequence number of the invoice line.  
		 */    		
		sbuf += "LIN+" + trimString((nf0.format(ilSeqNr))) + "++" ;
		volvoNumberOfRows++;
		
		/**
		 * 04 is number for scanning: the EAN number of the product
		 * 06 is "IN"
		 */
		String eanNumber = "00000";
		
		ProductListPerCustomer plpc = null;
		if ( il instanceof InvoiceLineProduct ) {
			
			InvoiceLineProduct invoiceLineProduct = (InvoiceLineProduct) il;
		
			//Handle productlispercustomer
			if (invoiceLineProduct.getID() > -1) {
				// Only product lines with an ID above -1 look up a product list entry. The lookup
				// uses the invoice date, customer, product, size definition and finishing method.
				plpc = pdProductListPerCustomer.getProductListPerCustomer(il.getInvoiceHeader().getInvoiceDate(), 
							il.getInvoiceHeader().getCustomer().getID(),  
								invoiceLineProduct.getProduct().getID(), 
											invoiceLineProduct.getSizeDefinition().getID(), 
											invoiceLineProduct.getFinishingMethod().getID());
			}		
		}
		// Without a product list entry, or with an EAN of 0, the placeholder "00000" is sent.
		if (plpc != null && plpc.getEANNumber() > 0) {
			eanNumber = String.valueOf(plpc.getEANNumber());
			int eanLength = eanNumber.length();
			// Short EANs are left-padded to 5 digits, so 123 becomes 00123. Values with 5 or more
			// digits are sent unchanged.
			if (eanLength > 0 && eanLength < 5){
				for (int i = 0; i < 5 - eanLength; i++) { 
					eanNumber = "" + 0+ eanNumber;
				}
			}
		}
		
		sbuf += eanNumber + ":IN'";		
		volvoNumberOfRows++;
		sbuf+= "\r\n";
	
		/**
		 * 02 is the NAN number padded to 13 digits, or the code when there is no product list entry
		 */    	
		String NANNr = "";
		// The NAN is left-padded to 13 digits, so 4711 becomes 0000000004711.
		if (plpc != null && plpc.getNANNumber() > 0) {
			NANNr = String.valueOf(plpc.getNANNumber());
			int NanNrLength = NANNr.length();
			if (NanNrLength > 0 && NanNrLength < 13){
				for (int i = 0; i < 13 - NanNrLength; i++) { 
					NANNr = "0" + NANNr;
				}
			}
		}
		// When a product list entry exists, its NAN is used even if the NAN is 0, which leaves
		// NANNr empty. The line code is used only when there is no entry at all.
		sbuf += "PIA+1+" + (plpc != null ? NANNr : trimString(il.getCode())) + "'";
		volvoNumberOfRows++;sbuf+= "\r\n";
		
		/**
		 * 03 is the description of the product		 
		 */    	
		sbuf += "IMD+++:::" + trimString((il.getDescription())) + "'";
		volvoNumberOfRows++;sbuf+= "\r\n";
		
		/**
		 * 4 is the qualifier, placed before the quantity for database STK and after it otherwise
		 */
		boolean isSTK = false;
		// If the database code cannot be read, the error is only logged and the non-STK quantity
		// layout is used.
		try {
			isSTK = AppServer.getInstance().getDatabaseCode().equals("STK");
		} catch (Exception e) {
			isSTK = false;
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		// The STK layout writes the qualifier before the quantity (QTY+4:n); every other database
		// writes it after (QTY+n:4).
		if(isSTK)
		{
			sbuf += "QTY+4:" + trimString((nf0.format(billedQty))) + "'";			
		}
		else
		{
			sbuf += "QTY+" + trimString((nf0.format(billedQty))) + ":4'";
		}
		volvoNumberOfRows++;sbuf+= "\r\n";
		
		/**
		 * hard coded amount type: "38"
		 */    	
		sbuf += "MOA+38:" + trimString(( numberFormatAmount.format(amt))) + "'";
		volvoNumberOfRows++;sbuf+= "\r\n";
		
		/**
		 * 03 is always 'AAB'
		 * 04 is the price after discount
		 */
		sbuf += "PRI+AAB:" + trimString((numberFormatPrice.format(unitPrice))) + "'";
		volvoNumberOfRows++;sbuf+= "\r\n";

		/**
		 * 03 is the ordernumber of the customer		 
		 */
		sbuf += "RFF+ON:" + trimString((cc != null ? cc.getPurchaseOrder() : "")) + "'";
		volvoNumberOfRows++;sbuf+= "\r\n";
		
		/**
		 * 06 is tax rate
		 */
		sbuf += "TAX+7+VAT+++:::" + trimString(nf2.format(taxRate)) + "+S'";
		volvoNumberOfRows++;sbuf+= "\r\n";
		
		/**
		 * 04 is the tax amount
		 */
		sbuf += "MOA+124:" + trimString(( numberFormatAmount.format(taxAmt))) + "'";
		volvoNumberOfRows++;sbuf+= "\r\n";

		return sbuf;
	}


	/**
	 * Writes one TAX segment and two MOA segments (124 for the tax amount, 125 for the taxable
	 * amount), adding 3 to the row count.
	 */
	private String getVolvoTaxLine(InvoiceLineVarious il, NumberFormat numberFormatAmount){
		String sbuf = "";
		int decimals = il.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals() > 2 ? 2 : il.getInvoiceHeader().getCurrency().getInvoiceAmountDecimals();
		
		double taxRate = ABSUtil.round(il.getPercentage(), 2);
		double amt = ABSUtil.round(il.getAmount(), decimals);
		double overAmt = ABSUtil.round(il.getOverAmount(), decimals);
		
		/**
		 * 01 is a fixed segment: TAX
		 * the last element is the tax rate
		 */    	
		sbuf += "TAX+7+VAT+++:::" + trimString((nf2.format(taxRate))) + "'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";

		/**
		 * 01 is a fixed segment: 124
		 * 02 is the tax amount
		 * 03 is always '4'
		 */    	
		sbuf += "MOA+124:" + trimString((numberFormatAmount.format(amt))) + "::4'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";

		/**
		 * 01 is a fixed segment: 125
		 * 02 is the taxable amount
		 * 03 is always '4'
		 */    	
		sbuf += "MOA+125:" + trimString(( numberFormatAmount.format(overAmt))) + "::4'";
		volvoNumberOfRows++;
		sbuf+= "\r\n";
		
		return sbuf;
	}
}

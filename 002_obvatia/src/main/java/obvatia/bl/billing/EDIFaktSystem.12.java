package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.SelectionCriteria;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class EDIFaktSystem implements MethodObject {

	// Business helpers
	protected IPDInvoiceLine pdInvoiceLine;

	protected IPDTaxGroup pdTaxGroup;

	// Fields
	protected SimpleDateFormat dateFormatS = new SimpleDateFormat("dd/MM/yy");
	
	/**
	 * Builds the EDI export line for an InvoiceHeader record of
	 * debtor 253 (BRC) or debtor 248 (BWG).
	 */
	private String getEDI_ExportLine_IH_253_248(InvoiceHeader invoiceHeader) {
		
		// initialisation of the variabeles
		String exportLine = "";
		String strHelp = "";
		// The 7-digit invoice number is used both for the 10-place file number (7 digits plus 3
		// spaces) and for the 8-digit invoice number field, e.g. "123" gives "0000123   " and
		// "00000123".
		String invNrStr = getLast7Digits(invoiceHeader.getInvoiceNumber()).trim();
		
		// Error file number (left padding of 7 digits)
		strHelp = ABSUtil.LeftPad(invNrStr, 7, '0');
		// add spaces to arrive to 10 places
		strHelp = ABSUtil.rightPad(strHelp, 10, ' ');
		exportLine = exportLine.concat(strHelp + "|");

		// Invoice date
		exportLine = exportLine.concat(dateFormatS.format(invoiceHeader.getInvoiceDate()) + "|");

		// Invoice number (left padding of 8 digits)
		exportLine = exportLine.concat(ABSUtil.LeftPad(invNrStr, 8, '0') + "|");

		// Type of invoice 
		// (C=Credit note, D=Purchase invoice,I=Sales invoice,S=Salary and worker list)
		if (invoiceHeader.getPayThisAmount() < 0) {
			// A negative amount to pay marks a credit note before the invoice type is looked at,
			// so a credit of type 1 or 4 is still exported as "C".
			strHelp = "C";
		} else if (invoiceHeader.getInvoiceType() == 4
				|| invoiceHeader.getInvoiceType() == 1) {
			strHelp = "I";
		} else {
			strHelp = "D";
		}

		exportLine = exportLine.concat(strHelp + "|");

		// Estimated payment date
		exportLine = exportLine.concat(dateFormatS.format(invoiceHeader.getInvoiceDate()) + "|");

		// Empty field
		exportLine = exportLine.concat(" " + "|");
		// Empty field
		exportLine = exportLine.concat(" " + "|");

		// Debtor code
		exportLine = exportLine.concat((invoiceHeader.getDebtor().getNumber() == 253 ? "BRC" : "BWG") + "|");

		// Contract code (5 or 6 places)
		strHelp = HelperTools.trim2(invoiceHeader.getContractCode());
		// Debtor 253 gets a 6-place contract code padded with spaces on the right; every other
		// debtor gets 5 places padded with zeros on the left.
		if (invoiceHeader.getDebtor().getNumber() == 253){
			strHelp = ABSUtil.rightPad(strHelp, 6, ' ');
		} else {
			strHelp = ABSUtil.LeftPad(strHelp, 5, '0');
		}
		exportLine = exportLine.concat(strHelp + "|");

		// Code currency ISO
		exportLine = exportLine.concat(invoiceHeader.getCurrency().getCode() + "|");

		// 4 empty fields
		for (int i = 0; i < 4; i++) {
			exportLine = exportLine.concat(" " + "|");
		}
		
		// Name of customer ARE
		strHelp = invoiceHeader.getCustomer().getLegalName();
		// An empty or null value is replaced by a single space so that the field between the
		// separators is never empty.
		if (strHelp == null || strHelp.length() == 0) {
			strHelp = " ";
		}
		exportLine = exportLine.concat(ABSUtil.getFirstNDigits(strHelp, 21) + "|");

		// Address customer ARE
		strHelp = invoiceHeader.getCustomer().getVisitAddress().getStreet();
		if (strHelp == null || strHelp.length() == 0) {
			strHelp = " ";
		}
		exportLine = exportLine.concat(ABSUtil.getFirstNDigits(strHelp, 21) + "|");

		// City customer ARE
		strHelp = invoiceHeader.getCustomer().getVisitAddress().getCity();
		if (strHelp == null || strHelp.length() == 0) {
			strHelp = " ";
		}
		exportLine = exportLine.concat(ABSUtil.getFirstNDigits(strHelp, 21) + "|");

		// 18 empty fields
		for (int i = 0; i < 18; i++) {
			exportLine = exportLine.concat(" " + "|");
		}

		// Invoice total excl. sales tax 
		double amt = invoiceHeader.getTotalAmountExclVAT();
		// Amounts of a credit note are written without a sign, because the "C" type already
		// carries the direction; a negative amount on a non-credit invoice keeps its minus sign.
		if (invoiceHeader.getPayThisAmount() < 0 && amt < 0)
			amt = amt * -1;
		exportLine = exportLine.concat(ABSUtil.getDouble(amt, '.', 2) + "|");

		// Invoice amount
		amt = invoiceHeader.getPayThisAmount();
		if (invoiceHeader.getPayThisAmount() < 0 && amt < 0)
			amt = amt * -1;
		exportLine = exportLine.concat(ABSUtil.getDouble(amt, '.', 2) + "|");

		// 4 empty fields
		for (int i = 0; i < 4; i++) {
			exportLine = exportLine.concat(" " + "|");
		}
		
		// return export line
		return exportLine;
	}

	/**
	 * Builds the EDI export line for an InvoiceHeader record of
	 * debtor 264 or debtor 218.
	 */
	private String getEDI_ExportLine_IH_264_218(InvoiceHeader invoiceHeader) {

		// initialisation of the variabeles
		String exportLine = "";
		String strHelp = "";
		String invNrStr = getLast7Digits(invoiceHeader.getInvoiceNumber()).trim();
		
		// Error file number (left padding of 7 digits)
		strHelp = ABSUtil.LeftPad(invNrStr, 7, '0');
		// add spaces to arrive to 10 places
		strHelp = ABSUtil.rightPad(strHelp, 10, ' ');
		exportLine = exportLine.concat(strHelp + "|");
		
		// Type of invoice 
		// (C=Credit note, D=Purchase invoice, I=Sales invoice)
		if (invoiceHeader.getPayThisAmount() < 0) {
			// A negative amount to pay marks a credit note before the invoice type is looked at,
			// so a credit of type 1 or 4 is still exported as "C".
			strHelp = "C";
		} else if (invoiceHeader.getInvoiceType() == 4
				|| invoiceHeader.getInvoiceType() == 1) {
			strHelp = "I";
		} else {
			strHelp = "D";
		}
		exportLine = exportLine.concat(strHelp + "|");

		// Invoice date
		exportLine = exportLine.concat(dateFormatS.format(invoiceHeader.getInvoiceDate()) + "|");
		
		//Invoice number (left padding of 8 digits)
		exportLine = exportLine.concat(ABSUtil.LeftPad(invNrStr, 8, '0') + "|");

		// Estimated payment date
		exportLine = exportLine.concat(dateFormatS.format(invoiceHeader.getInvoiceDate()) + "|");

		// Code orginal deel (LICU)
		exportLine = exportLine.concat("LICU" + "|");

		// Code orginal aptijd (MUMU or MUCD)
		exportLine = exportLine.concat((invoiceHeader.getDebtor().getNumber() == 218 ? "MUMU" : "MUCD") + "|");
		
		// Contract number
		exportLine = exportLine.concat(ABSUtil.LeftPad(HelperTools.trim2(invoiceHeader.getContractCode()), 13, '0') + "|");
		
		// Customer + Street + City
		strHelp = "";
		
		// Each part is null-checked here, unlike the 253/248 line, which reads the customer and
		// visit address directly.
		if (invoiceHeader.getCustomer() != null && invoiceHeader.getCustomer().getLegalName() != null) {
			strHelp += invoiceHeader.getCustomer().getLegalName();
		}
		strHelp += ",";
		
		if (invoiceHeader.getCustomer() != null && 
				invoiceHeader.getCustomer().getVisitAddress() != null && 
				invoiceHeader.getCustomer().getVisitAddress().getStreet() != null) {
			strHelp += invoiceHeader.getCustomer().getVisitAddress().getStreet();
		}
		strHelp += ",";
		
		if (invoiceHeader.getCustomer() != null && 
				invoiceHeader.getCustomer().getVisitAddress() != null && 
				invoiceHeader.getCustomer().getVisitAddress().getCity() != null) {
			strHelp += invoiceHeader.getCustomer().getVisitAddress().getCity();
		}
		// Padding to 35 and then cutting to 35 gives a fixed-width field; the two commas stay even
		// when a part is missing, e.g. "ACME,,Gent" padded with spaces.
		strHelp = ABSUtil.rightPad(strHelp, 35, ' ');
		exportLine = exportLine.concat(ABSUtil.getFirstNDigits(strHelp, 35) + "|");
		
		// Code currency ISO
		exportLine = exportLine.concat(invoiceHeader.getCurrency().getCode() + "|");

		//4 vakken leeg
		for (int i = 0; i < 4; i++) {
			exportLine = exportLine.concat(" |");
		}
		
		// Invoice total excl. sales tax
		double amt = invoiceHeader.getTotalAmountExclVAT();
		// Amounts of a credit note are written without a sign, because the "C" type already
		// carries the direction; a negative amount on a non-credit invoice keeps its minus sign.
		if (invoiceHeader.getPayThisAmount() < 0 && amt < 0)
			amt = amt * -1;
		
		exportLine = exportLine.concat(ABSUtil.getDouble(amt, '.', 2) + "|");
		
		// Turn over tax
		amt = invoiceHeader.getPayThisAmount() - invoiceHeader.getTotalAmountExclVAT();
		if (invoiceHeader.getPayThisAmount() < 0 && amt < 0)
			amt = amt * -1;
		exportLine = exportLine.concat(ABSUtil.getDouble(amt, '.', 2) + "|");
		
		// Invoice amount
		amt = invoiceHeader.getPayThisAmount();
		if (invoiceHeader.getPayThisAmount() < 0 && amt < 0)
			amt = amt * -1;
		exportLine = exportLine.concat(ABSUtil.getDouble(amt, '.', 2) + "|");
	
		return exportLine;
	}
	
	/**
	 * Builds the EDI export line for an InvoiceLine record of
	 * debtor 253 (BRC) or debtor 248 (BWG).
	 */
	private String getEDI_ExportLine_IL_253_248(InvoiceHeader invoiceHeader, InvoiceLine invoiceLine) {

		// initialisation of the variabeles
		String exportLine = "";
		String strHelp = "";
		String invNrStr = getLast7Digits(invoiceHeader.getInvoiceNumber()).trim();
		
		// Error file number (left padding of 7 digits)
		strHelp = ABSUtil.LeftPad(invNrStr, 7, '0');
		// add spaces to arrive to 10 places
		strHelp = ABSUtil.rightPad(strHelp, 10, ' ');
		exportLine = exportLine.concat(strHelp + "|");

		// Line number (0 till 6 digits)
		exportLine = exportLine.concat(ABSUtil.getFixLengthLong(invoiceLine.getLineNumber(), 6, true) + "|");

		// 3 empty fields
		for (int i = 0; i < 3; i++) {
			exportLine = exportLine.concat(" " + "|");
		}

		// Description (32 digits)
		exportLine = exportLine.concat(ABSUtil.getFirstNDigits(invoiceLine.getDescription(), 32) + "|");

		// Line quantity
		String strQty = "";
		// A whole quantity is written without decimals, e.g. 3.0 becomes "3"; any fraction keeps
		// Java's default double text, e.g. 2.5 stays "2.5".
		if (Math.round(invoiceLine.getBilledQty()) == (long) invoiceLine.getBilledQty()) {
			strQty = String.valueOf((long) invoiceLine.getBilledQty());
		} else {
			strQty = String.valueOf(invoiceLine.getBilledQty()).replace(',', '.');
		}
		exportLine = exportLine.concat(strQty + "|");

		// Line price
		double amt = invoiceLine.getAmount();
		if (amt < 0) {
			amt = amt * -1;
		}
		
		double price;
		// -999 marks a missing price
		price = (invoiceLine.getPrice() == -999.0 ? 0.0 : invoiceLine.getPrice());
		
		//if the price do not exist --> calculate the price with the amount and the quantity
		if (price == 0 && invoiceLine.getBilledQty() != 0) {
			// The derived price is always positive for a positive quantity because amt was made
			// absolute; e.g. amount -100 with quantity 4 gives price 25.00.
			price = amt / invoiceLine.getBilledQty();
		}
		
		exportLine = exportLine.concat(ABSUtil.getDouble(price, '.', 2) + "|");

		// Unit of measure
		exportLine = exportLine.concat("1" + "|");

		// Currency ISO
		exportLine = exportLine.concat("NAR" + "|");

		// 1 empty field
		exportLine = exportLine.concat(" |");

		// Exchange rate
		exportLine = exportLine.concat("1" + "|");

		// Amount invoice line
		exportLine = exportLine.concat(ABSUtil.getDouble(amt, '.', 2) + "|");
		
		// checking the taxgroup
		if (invoiceLine.getTaxGroup() == null) {
			//no tax group --> add an empty field and set percentage and taxamount to '0.00'
			exportLine = exportLine.concat(" |");
			exportLine = exportLine.concat("0.00|");
			exportLine = exportLine.concat("0.00|");			
		} else {
			//export code of the tax group (first character)
			String exportVATCode = getVatCode(invoiceLine.getTaxGroup().getCode(), 
					invoiceHeader.getCustomer().getCountry().getID());
			// The VAT code must be non-empty after trimming, or substring(0, 1) throws; getVatCode
			// falls back to the raw tax group code, so an empty export code is never used.
			exportLine = exportLine.concat(exportVATCode.trim().substring(0, 1) + "|");
			
			// sales tax percentage
			double percentage = getVATRate(invoiceHeader.getID(), invoiceLine.getTaxGroup().getCode());
			exportLine = exportLine.concat(ABSUtil.getDouble(percentage, '.', 2) + "|");
			
			// sales tax amount
			double vatAmount = percentage * invoiceLine.getAmount() / 100;
			vatAmount = ABSUtil.round(vatAmount, 2);
			if (vatAmount < 0) {
				vatAmount = vatAmount * -1;
			}
			exportLine = exportLine.concat(ABSUtil.getDouble(vatAmount, '.', 2) + "|");
		}

		// 3 empty fields
		for (int i = 0; i < 3; i++) {
			exportLine = exportLine.concat(" |");
		}

		// Line quantity (repeated)
		exportLine = exportLine.concat(strQty + "|");

		// 15 empty fields
		for (int i = 0; i < 15; i++) {
			exportLine = exportLine.concat(" |");
		}
		
		return exportLine;
	}
	
	/**
	 * Builds the EDI export line for an InvoiceLine record of
	 * debtor 264 or debtor 218.
	 */
	private String getEDI_ExportLine_IL_264_218(InvoiceHeader invoiceHeader, InvoiceLine invoiceLine) {

		// initialisation of the variabeles
		String exportLine = "";
		String strHelp = "";
		String invNrStr = getLast7Digits(invoiceHeader.getInvoiceNumber()).trim();

		// Error file number (left padding of 7 digits)
		strHelp = ABSUtil.LeftPad(invNrStr, 7, '0');
		// add spaces to arrive to 10 places
		strHelp = ABSUtil.rightPad(strHelp, 10, ' ');
		exportLine = exportLine.concat(strHelp + "|");

		// Line number (0 till 6 digits)
		exportLine = exportLine.concat(ABSUtil.getFixLengthLong(invoiceLine.getLineNumber(), 6, true) + "|");
		
		// Code ARE expert communicated to Legder group
		exportLine = exportLine.concat("0000000217916" + "|");

		// ledger group code
		exportLine = exportLine.concat("LICU" + "|");

		// Description (35 digits)
		exportLine = exportLine.concat(ABSUtil.getFirstNDigits(invoiceLine.getDescription().trim(), 35) + "|");
		
		// Line quantity
		String strQty = "";
		// A whole quantity is written without decimals, e.g. 3.0 becomes "3"; any fraction keeps
		// Java's default double text, e.g. 2.5 stays "2.5".
		if (Math.round(invoiceLine.getBilledQty()) == (long) invoiceLine.getBilledQty()) {
			strQty = String.valueOf((long) invoiceLine.getBilledQty());
		} else {
			strQty = String.valueOf(invoiceLine.getBilledQty()).replace(',', '.');
		}
		exportLine = exportLine.concat(strQty + "|");
		
		// Line price
		double amt = invoiceLine.getAmount();
		if (amt < 0) {
			amt = amt * -1;
		}
		
		double price;
		// -999 marks a missing price
		price = (invoiceLine.getPrice() == -999.0 ? 0.0 : invoiceLine.getPrice());

		//if the price do not exist --> calculate the price with the amount and the quantity
		if (price == 0 && invoiceLine.getBilledQty() != 0) {
			// The derived price is always positive for a positive quantity because amt was made
			// absolute; e.g. amount -100 with quantity 4 gives price 25.00.
			price = amt / invoiceLine.getBilledQty();
		}
		exportLine = exportLine.concat(ABSUtil.getDouble(price, '.', 2) + "|");
		
		// Unit of measure
		exportLine = exportLine.concat("1" + "|");

		// Currency ISO
		exportLine = exportLine.concat("NAR" + "|");		

		// Amount invoice line
		exportLine = exportLine.concat(ABSUtil.getDouble(amt, '.', 2) + "|");

		// checking the taxgroup
		if (invoiceLine.getTaxGroup() == null || 
				invoiceLine.getTaxGroup().getCode() == null || 
				invoiceLine.getTaxGroup().getCode().trim().equals("")) {
			//no tax group --> add an empty field and set percentage and taxamount to '0.00'
			exportLine = exportLine.concat(" |");
			exportLine = exportLine.concat("0.00|");
			exportLine = exportLine.concat("0.00|");			
		} else {
			//export code of the tax group (first character)
			String exportVATCode = getVatCode(invoiceLine.getTaxGroup().getCode(), invoiceHeader.getCustomer().getCountry().getID());
			exportLine = exportLine.concat(exportVATCode.trim().substring(0, 1) + "|");
			
			// sales tax percentage
			double percentage = getVATRate(invoiceHeader.getID(), invoiceLine.getTaxGroup().getCode());
			exportLine = exportLine.concat(ABSUtil.getDouble(percentage, '.', 2) + "|");
			
			// sales tax amount
			double vatAmount = percentage * invoiceLine.getAmount() / 100;
			vatAmount = ABSUtil.round(vatAmount, 2);
			if (vatAmount < 0) {
				vatAmount = vatAmount * -1;
			}
			exportLine = exportLine.concat(ABSUtil.getDouble(vatAmount, '.', 2) + "|");
		}
		
		return exportLine;
	}
	
	/**
	 * Looks up the VAT percentage of the given tax group code among the
	 * various-type lines of the invoice.
	 * 
	 * @param invoiceHeaderID id of the invoice header
	 * @param taxGroupCode of the invoice line
	 * @return the percentage, or 0 if none is found
	 */
	protected double getVATRate(long invoiceHeaderID, String taxGroupCode) {
		
		// selectie
		SelectionCriteria sc = new SelectionCriteria();
		// Only lines of type 18 of this invoice with the same code are searched; the first match
		// gives the percentage.
		sc.addCondition("invoiceHeader", 1, invoiceHeaderID, 9);
		sc.addCondition("invoiceLineType", 1, 18L, 9);
		sc.addCondition("code", 1, taxGroupCode, 9);
		
		try {
			ArrayList lines = pdInvoiceLine.getCollection(sc, false);

			if (lines != null && lines.size() > 0) {
				// A match that is not an InvoiceLineVarious has no percentage and counts as 0.
				if (lines.get(0) instanceof InvoiceLineVarious) {
					return ((InvoiceLineVarious)lines.get(0)).getPercentage();
				} else {
					return 0;
				}
			} else {
				return 0;
			}
		} catch (Exception e) {
			// Errors are only logged; a rate of 0 is then written, so the export goes on with a
			// zero tax amount.
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			return 0;
		}
	}
	
	/**
	 * Gets the export code of the taxgroup.
	 * If there is no export code for this taxgroup return the assigned tax group.
	 * @param taxGroupCode code of the tax group
	 * @param countryID id of the customer's country
	 * @return String
	 */
	protected String getVatCode(String taxGroupCode, long countryID) {
		try {
			TaxGroup tg = pdTaxGroup.getTaxGroupForCode(taxGroupCode, countryID);

			// A missing tax group or a blank export code falls back to the tax group code itself.
			if (tg == null || tg.getExportCode() == null || tg.getExportCode().trim().equals("")) {
				return taxGroupCode;
			} else {
				return tg.getExportCode();
			}
		} catch (Exception e) {
			// On a lookup failure the raw tax group code is returned so the line can still be
			// exported.
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			return taxGroupCode;
		}
	}
	
}

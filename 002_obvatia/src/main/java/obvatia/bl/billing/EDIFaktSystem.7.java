package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Builds a fixed-width EDI invoice file. Every record is a run of padded fields ended by CRLF, so
 * the record order and each field width must stay exactly as written or the receiver will misparse
 * the file.
 */
@Service()
@Scope("prototype")
public class EDIFaktSystem implements MethodObject {
	
	/**
	 * SimpleDateFormat is not thread-safe. Prototype scope gives each injection its own instance,
	 * so one object must not be shared across threads.
	 */
	protected SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyyMMdd");
	
	protected BusinessUnit businessUnit;
	protected String laundryGroupVATNo;
	protected long ediGeneralInvNo;
	
	
	
	/**
	 * Record order: a header (100), four date/reference records (105), a remark (110),
	 * currency/tax (115), four parties SU/BY/DP/SE (120), then a 200 record and a 280 record per
	 * line, and a closing summary (400). businessUnit, laundryGroupVATNo and ediGeneralInvNo must
	 * be set before this is called.
	 */
	private String getConsolidatedInvoiceSeebergerAsString(InvoiceHeader invoiceHeader, 
			Date fromDate, Date toDate, long firstInvNo, long lastInvNo, 
			Date lastMondayDate, double taxPerc, String debtorRemark) throws ServerArchipelException {
		final String HB_SYS_ID = "100";
		final String HB_MSG_TYPE = "01";
		final String HB_DOC_TYPE = "380";
        final String HB_LG_CODE = "9";
        final String HB_SL_CODE = "42";

		final String NAD_BY = "BY ";
		final String NAD_DP = "DP ";
		final String NAD_SU = "SU ";
		final String NAD_SE = "SE ";

        final String RFF_DQ = "DQ";
        final String RFF_ABO = "ABO";
	
        final String QTY_PCE = "PCE";
        
		final String PCD_ZZZ = "ZZZ";
		
		final String PRI_AAA = "AAA";
		
		final String QTY_V = "V";

		final String TAX_INV_00 = "4";
		
		// This is only an initial capacity; the buffer grows as lines are added.
		StringBuffer sbuf = new StringBuffer(5000);
		sbuf.append(HB_SYS_ID); // 3 ServiceSegmentId (M)
		sbuf.append(HB_MSG_TYPE); // 2 HBaseVersionId (M)
		sbuf.append(HB_DOC_TYPE);  // 3 InvoiceTypeCoded (M)
		
		sbuf.append(ABSUtil.getFixLengthString(HB_LG_CODE, 3)); //3 LanguageCoded (M) "9" = english
		sbuf.append(ABSUtil.getFixLengthString(HB_SL_CODE, 3)); // 3 ServiceLevelCoded (M) "42" = invoice
		sbuf.append(ABSUtil.getFixLengthString("" + invoiceHeader.getInvoiceNumber(), 35)); //35 DocumentNo (HB) (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 RootDocumentTypeCoded (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 RootDocumentNo (M)
		sbuf.append(ABSUtil.getFixLengthString(RFF_ABO, 3)); //3 EANAllBuyingID (M) RFFLevelCoded
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));//35 AdditionalRefId (M) (HB)
		
		// The filler pads the header record to its fixed total length. If any field width above
		// changes, this filler must change by the same amount.
		sbuf.append(ABSUtil.getFixLengthString(" ", 931)); //931 Filler (M)
		sbuf.append("\r\n");




		sbuf.append("105"); //3 LineItemTypeCoded (DO) "105" = DOP
		sbuf.append("01"); //2 UserTypeCoded (DO)
		sbuf.append("137"); //3 Qualifier (DO)
		// The first two 105 records differ only in the reference they carry, firstInvNo and then
		// lastInvNo, both dated with toDate. fromDate and lastMondayDate are not written anywhere.
		sbuf.append(dateFormat2.format(toDate)); //8 DOPContentA (DO)
		sbuf.append("0000"); //4 DateTimePeriodFormatQ (DO)
		sbuf.append(ABSUtil.getFixLengthString(RFF_DQ, 3)); //3 RFFContentA (DO)
		
		sbuf.append(ABSUtil.getFixLengthString(firstInvNo + "", 35)); //35 DOCContentA (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 DOCContentB (DO)
		sbuf.append(ABSUtil.getFixLengthString("102", 3)); //3 DateTimePeriodFormatQ (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 16)); //16 SourceID (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 24)); //24 DOCContentC (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //8 DOPContentB (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //6 DOPContentC (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //6 DOPTransportCondCoded (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 868)); //868 Filler (DO)
		
		sbuf.append("\r\n");




		// 2nd DOQ
		sbuf.append("105"); //3 LineItemTypeCoded (DO) "105" = DOP
		sbuf.append("01"); //2 UserTypeCoded (DO)
		sbuf.append("137"); //3 Qualifier (DO)
		sbuf.append(dateFormat2.format(toDate)); //8 DOPContentA (DO)
		sbuf.append("0000"); //4 DateTimePeriodFormatQ (DO)
		sbuf.append(ABSUtil.getFixLengthString(RFF_DQ, 3)); //3 RFFContentA (DO)
		
		sbuf.append(ABSUtil.getFixLengthString(lastInvNo+"", 35)); //35 DOCContentA (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 DOCContentB (DO)
		sbuf.append(ABSUtil.getFixLengthString("102", 3)); //3 DateTimePeriodFormatQ (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 16)); //16 SourceID (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 24)); //24 DOCContentC (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //8 DOPContentB (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //6 DOPContentC (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //6 DOPTransportCondCoded (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 868)); //868 Filler (DO)
		
		sbuf.append("\r\n");




		// 3rd DOQ
		sbuf.append("105"); //3 LineItemTypeCoded (DO) "105" = DOP
		sbuf.append("01"); //2 UserTypeCoded (DO)
		sbuf.append("183"); //3 Qualifier (DO)
		sbuf.append(dateFormat2.format(toDate)); //8 DOPContentA (DO)
		sbuf.append("0000"); //4 DateTimePeriodFormatQ (DO)
		sbuf.append(ABSUtil.getFixLengthString(RFF_ABO, 3)); //3 RFFContentA (DO)
		
		sbuf.append(ABSUtil.getFixLengthString(ediGeneralInvNo+"", 35)); //35 DOCContentA (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 DOCContentB (DO)
		sbuf.append(ABSUtil.getFixLengthString("102", 3)); //3 DateTimePeriodFormatQ (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 16)); //16 SourceID (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 24)); //24 DOCContentC (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //8 DOPContentB (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //6 DOPContentC (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //6 DOPTransportCondCoded (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 868)); //868 Filler (DO)
		
		sbuf.append("\r\n");



		
		// 4th DOQ
		sbuf.append("105"); //3 LineItemTypeCoded (DO) "105" = DOP
		sbuf.append("01"); //2 UserTypeCoded (DO)
		sbuf.append("263"); //3 Qualifier (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //8 DOPContentA (DO)
		sbuf.append("0000"); //4 DateTimePeriodFormatQ (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 RFFContentA (DO)
		
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 DOCContentA (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 DOCContentB (DO)
		sbuf.append(ABSUtil.getFixLengthString("718", 3)); //3 DateTimePeriodFormatQ (DO)
		String hlpStr = "";
		// A missing start or end date becomes 8 blanks, so the combined period field always stays
		// 16 characters wide: yyyyMMdd for the start followed by yyyyMMdd for the end.
		hlpStr += (invoiceHeader.getStartDate() == null ? ABSUtil.getFixLengthString(" ", 8) : dateFormat2.format(invoiceHeader.getStartDate())); //8 invoice period start
		hlpStr += (invoiceHeader.getEndDate() == null ? ABSUtil.getFixLengthString(" ", 8) : dateFormat2.format(invoiceHeader.getEndDate())); //8 invoice period end
		sbuf.append(ABSUtil.getFixLengthString(hlpStr, 16)); //16 SourceID (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 24)); //24 DOCContentC (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //8 DOPContentB (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //6 DOPContentC (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 6)); //6 DOPTransportCondCoded (DO)
		sbuf.append(ABSUtil.getFixLengthString(" ", 868)); //868 Filler (DO)
		
		sbuf.append("\r\n");
		


		sbuf.append("110"); // 3 LineItemTypeCoded (R) "110" = FTX, required at least once
		sbuf.append("01"); // 2 UserTypeCoded (R)
		sbuf.append(PCD_ZZZ); // 3 FTXTypeCoded (R) "ZZZ" = FTX platform independent / supplier service / generally known
		// Longer remarks are cut or padded to the 70-character field by the helper.
		sbuf.append(ABSUtil.getFixLengthString(debtorRemark, 70)); //70 FTXContentA (R) Remarks
		sbuf.append(ABSUtil.getFixLengthString(" ", 70)); //70 FTXContentB (R)
		sbuf.append(ABSUtil.getFixLengthString(" ", 70)); //70 FTXContentC (R)
		sbuf.append(ABSUtil.getFixLengthString(" ", 70)); //70 FTXContentD (R)
		sbuf.append(ABSUtil.getFixLengthString(" ", 70)); //70 FTXContentE (R)
		
		sbuf.append(ABSUtil.getFixLengthString(" ", 666)); //666 Filler (R)
		sbuf.append("\r\n");



		sbuf.append("115"); // 3 LineItemTypeCoded (R) "115" = CUX
		sbuf.append("01"); // 2 UserTypeCoded (R)
		sbuf.append("EUR"); // 3 CurrencyCoded (R) 
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // 3 RFFLevelCodedA (R)
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // 3 RFFLevelCodedB (R)
		// Percentages go out scaled by 100 and truncated toward zero, not rounded, e.g. 19.0 ->
		// 1900 and 7.5 -> 750. The field holds 4 digits, so a rate of 100% or more (10000) does
		// not fit.
		sbuf.append(ABSUtil.getFixLengthLong((long) (taxPerc*100), 4, true)); // 4 ServiceTaxCharge (R)
		sbuf.append(ABSUtil.getFixLengthString(" ", 1)); //1  ServiceTaxPosition (R)
		sbuf.append(ABSUtil.getFixLengthLong(0, 12, true)); //12  NetSettlementCharge (R)
		sbuf.append(ABSUtil.getFixLengthString(TAX_INV_00, 3)); //3  NetSettlementPercentage (R)
		
		sbuf.append(ABSUtil.getFixLengthString(" ", 990)); //990 Filler (R)
		sbuf.append("\r\n");




		sbuf.append("120");	 // 3 LineItemTypeCoded (M)
		sbuf.append("01"); //2 UserTypeCoded (M)
		sbuf.append(NAD_SU); //3 NADLevelCoded (M) - 3 char
		sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true)); //13 GLNDataNo (M)
		
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 BuyingID (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 CreditorID (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 TransportedBy (M)
		sbuf.append(ABSUtil.getFixLengthString(businessUnit.getInternalVatNumber(), 35)); //35 VATCode (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); //9 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 9)); //9 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 9)); //9 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //17 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //17 (M)

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 Filler76L1 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 LocalCode (M)

		sbuf.append(ABSUtil.getFixLengthString(" ", 204)); //204 Filler (M)

		sbuf.append("\r\n");




		sbuf.append("120");	 // 3 LineItemTypeCoded (M)
		sbuf.append("01"); //2 UserTypeCoded (M)
		sbuf.append(NAD_BY); //3 NADLevelCoded (M) - 3 char
		sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(), 13, true)); //13 GLNDataNo (M)
		
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 BuyingID (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 CreditorID (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 TransportedBy (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 VATCode (M)

		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getName(), 35)); //35 debtor name (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getStreet(), 35)); //35 street (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getCity(), 35)); //35 city (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); //9 (M)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getZipCode(), 9)); //9 zip code (M)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getCountry().getCode(), 9)); //9 country code (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //17 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //17 (M)

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString("" + invoiceHeader.getDebtor().getNumber(), 35)); //35 debtor number (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));

		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 Filler76L1 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 LocalCode (M)

		sbuf.append(ABSUtil.getFixLengthString(" ", 204)); //204 Filler (M)

		sbuf.append("\r\n");




		sbuf.append("120");	 // 3 LineItemTypeCoded (M)
		sbuf.append("01"); //2 UserTypeCoded (M)
		sbuf.append(NAD_DP); //3 NADLevelCoded (M) - 3 char
		sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(), 13, true)); //13 GLNDataNo (M)
		
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 BuyingID (M)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getNumber() + "", 35)); //35 debtor number (M)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getNumber() + "", 35)); //35 debtor number (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));

		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getName(), 35)); //35 debtor name (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		// This party record checks for a missing invoice address and pads with blanks. The BY
		// record above dereferences the address without a check, so a debtor with no invoice
		// address throws there before this record is reached.
		if (invoiceHeader.getDebtor().getInvoiceAddress() != null)
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getStreet(), 35)); //35 street (M)
		else 
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); 
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		if (invoiceHeader.getDebtor().getInvoiceAddress() != null)
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getCity(), 35)); //35 city (M)
		else
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));

		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); //9 (M)
		if (invoiceHeader.getDebtor().getInvoiceAddress() != null)
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getZipCode(), 9)); //9 zip code (M)
		else
			sbuf.append(ABSUtil.getFixLengthString(" ", 9));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getCountry().getCode(), 9)); //9 country code (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //17 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //17 (M)

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString("" + invoiceHeader.getDebtor().getNumber(), 35)); //35 debtor number (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));

		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 Filler76L1 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 LocalCode (M)

		sbuf.append(ABSUtil.getFixLengthString(" ", 204)); //204 Filler (M)

		sbuf.append("\r\n");




		sbuf.append("120");	 // 3 LineItemTypeCoded (M)
		sbuf.append("01"); //2 UserTypeCoded (M)
		sbuf.append(NAD_SE); //3 NADLevelCoded (M) - 3 char
		sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true)); //13 GLNDataNo (M)
		
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 BuyingID (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 CreditorID (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 TransportedBy (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 VATCode (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); //9 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 9)); //9 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 9)); //9 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //17 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17)); //17 (M)

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 Filler76L1 (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
	  	// The group VAT number fills the last 169 characters. These replace the 204-character
	  	// filler the other 120 records end with, since 35+35+169 equals 35+204.
	  	sbuf.append(ABSUtil.getFixLengthString(laundryGroupVATNo, 169)); //169 laundry group VAT number (M)
		
		sbuf.append("\r\n");




		// Invoice lines

		double totalAmountExclVAT = 0.0;
		double totalTaxableAmount = 0.0;
		double vatAmount;
		double bruttoAmount;
	
		// Each line is cast to InvoiceLine and then to InvoiceLineProduct below. Any other line
		// type in the collection throws ClassCastException partway through the build.
		Iterator itLines = invoiceHeader.getInvoiceLines().iterator();

        int seqNo = 0;
					
		while (itLines.hasNext()) {
			InvoiceLine ilp = (InvoiceLine)itLines.next();

			// The line counter is 1-based and zero-padded to 6 digits, e.g. the first line ->
			// 000001.
			seqNo++;

			sbuf.append("200");			 // 3 LineItemTypeCoded (M)
			sbuf.append("01"); //2 UserTypeCoded (M)
			sbuf.append(ABSUtil.getFixLengthLong(seqNo, 6, true)); //6 IMDLineNo (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 IMDSequenceNo (M)

			sbuf.append(ABSUtil.getFixLengthLong(0, 6, true)); //6 IMDStructureLevelCoded (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 IMDRemarksCoded (M)
			
			// Product Id - EAN & NAN (GTN)
			sbuf.append(ABSUtil.getFixLengthString(
					ABSUtil.getFixLengthLong(((InvoiceLineProduct)ilp).getProduct().getEANNumber(), 13, true), 35)); //35 IMDDescriptionA (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 IMDDescriptionB (M)
			sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(((InvoiceLineProduct)ilp).getDummyNANNumber(), 13, true), 13)); //13 IMDDescriptionC (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 22)); //22 Filler (M)


			sbuf.append(ABSUtil.getFixLengthString(ilp.getCode(), 35)); //35 IMDDescriptionD (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 IMDDescriptionE (M)
			sbuf.append(ABSUtil.getFixLengthString(ilp.getDescription(), 35)); //35 IMDDescriptionF (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 IMDDescriptionG (M)
			sbuf.append(ABSUtil.getFixLengthLong(0, 15, true)); //15 IMDDescriptionH (M)
			sbuf.append(ABSUtil.getFixLengthLong(0, 15, true)); //15 IMDDescriptionI (M)

			sbuf.append(ABSUtil.getFixLengthString(QTY_PCE, 3)); //3 IMDMeasuredUnitCoded (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 IMDMeasuredUnitQ (M)

			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 IMDFormatQ (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 IMDMeasuredUnitQ1 (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 IMDMeasuredUnitQ2 (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 IMDMeasuredUnitQ3 (M)

			sbuf.append(ABSUtil.getFixLengthLong(0, 6, true)); //6 QTYFGPackagingLevel (M)
			sbuf.append(ABSUtil.getFixLengthString(QTY_V, 3)); //3 QTYLevelCodedA (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 1)); //1 QTYFormatCoded (M)
			// Quantity carries three implied decimals and is truncated toward zero, not rounded.
			// For example, 2.5 pieces -> 2500, but 0.0009 -> 0. Float error such as 1.001*1000 =
			// 1000.9999 can therefore lose a unit.
			sbuf.append(ABSUtil.getFixLengthLong((long) (ilp.getBilledQty() * 1000), 15, true)); //15 QTYPackagingMaterial (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 1)); //1 QTYFGCode (M)

			sbuf.append(ABSUtil.getFixLengthLong(
					Math.round(ABSUtil.round(ilp.getAmount(), 2)*100)*10, 18, true)); //18 MOAAmount (M)

			sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)

			sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 QTYTransportationUnitQ (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 596)); //596 Filler (M)

			sbuf.append("\r\n");



			sbuf.append("280");	 // 3 LineItemTypeCoded (M)
			sbuf.append("01"); //2 UserTypeCoded (M)
			sbuf.append(PRI_AAA); //3 IMDPriceCoded (M)

	  		// Price is sent with four implied decimals and truncated, e.g. 1.2345 -> 12345. A
	  		// price whose scaled value needs more than 15 digits does not fit the field.
	  		sbuf.append(ABSUtil.getFixLengthLong((long) (ilp.getPrice()*10000), 15, true)); //15 PRIPriceA (M)
			sbuf.append(ABSUtil.getFixLengthString(QTY_PCE, 3)); //3 PRICodedA (M) 
			// This divisor is written as a fixed 1000 and is independent of the 10000 scaling of
			// the price above, so a receiver that divides by this value gets a different result
			// than the scaling suggests.
			sbuf.append(ABSUtil.getFixLengthLong(1000, 9, true)); //9 PRIPriceDivisor (M) 
			sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //8 PRIFormatCodedA (M)

			sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //8 PRIFormatCodedB (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //35 IMDDescription (M)
			
			if (ilp.getTaxGroup() != null) {
				sbuf.append(ABSUtil.getFixLengthLong((long) (taxPerc*100), 4, true)); //4 TAXTotalTaxAmount (M)
			} else {
				sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); //4 TAXTotalTaxAmount (M)
			}
				
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 TAXPercentageCodedA (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 TAXPercentageCodedB (M)
			sbuf.append(ABSUtil.getFixLengthString(" ", 928)); // 928 Filler (M)

			sbuf.append("\r\n");
			
			// Totals add the per-line values already rounded to cents, the same values written in
			// each 200 record, so the summary matches the sum of the printed lines. Adding
			// unrounded amounts could differ by a cent.
			totalAmountExclVAT += ABSUtil.round(ilp.getAmount(), 2);
			// Only lines with a tax group count toward the taxable base, matching the 280 record,
			// which writes the rate only for those lines and 0 otherwise.
			if (ilp.getTaxGroup() != null) {
				totalTaxableAmount += ABSUtil.round(ilp.getAmount(), 2);
			}
		} // while

		totalAmountExclVAT = ABSUtil.round(totalAmountExclVAT, 2);
		totalTaxableAmount = ABSUtil.round(totalTaxableAmount, 2);
		// VAT is computed once on the summed taxable base, not per line, e.g. 100.00 taxable at
		// 19.0 -> 19.00. Rounding per line could give a different cent total.
		vatAmount = ABSUtil.round(totalTaxableAmount * taxPerc / 100, 2);
		// Gross equals net plus VAT, where net includes untaxed lines. Example: 100.00 taxed plus
		// 20.00 untaxed at 19% -> 120.00 + 19.00 = 139.00.
		bruttoAmount = ABSUtil.round(totalAmountExclVAT + vatAmount, 2);


		sbuf.append("400");	 // 3 LineItemTypeCoded (M)
		sbuf.append("01"); //2 UserTypeCoded (M)
		// seqNo equals the number of lines written, so this count matches the line records above.
		// An invoice with no lines writes 0 here and all-zero totals.
		sbuf.append(ABSUtil.getFixLengthLong(seqNo, 5, true)); //5 AMTLineItemCount (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); //4 MOAAmountFormatQ (M)

		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); //4 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); //4 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)

		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		// The net total appears twice in this record, and the gross total appears twice after it.
		// Each uses the same cents-times-10 encoding as the line amounts.
		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(vatAmount, 2)*100)*10, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)

		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(bruttoAmount, 2)*100)*10, 18, true)); //18 MOAAmountFormatQ (M)

		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(bruttoAmount, 2)*100)*10, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); //3 Filler (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)

		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true)); //18 MOAAmountFormatQ (M)
		sbuf.append(ABSUtil.getFixLengthString(" ", 459)); //459 Filler (M)

		sbuf.append("\r\n");

		// The computed totals are written back to the header as a side effect. The VAT amount is
		// stored through setTotalMinusAdjustment, so callers reading the header after this call
		// see these values.
		invoiceHeader.setTotalAmountExclVAT(totalAmountExclVAT);
        invoiceHeader.setTotalMinusAdjustment(vatAmount);
        
		return sbuf.toString();
		
	}

	
}

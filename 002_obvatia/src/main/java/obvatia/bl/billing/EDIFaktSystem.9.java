package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each injection its own instance, so the SimpleDateFormat field and the
 * per-run fields below are not shared between callers of one instance.
 */
@Service 
@Scope("prototype")
public class EDIFaktSystem implements MethodObject {
	
	protected String laundryGroupVATNo;
	protected BusinessUnit businessUnit;
	private ABSResourceBundle res1;

	/**
	 * Dates are written as eight digits, e.g. 5 March 2024 becomes 20240305; the date records
	 * follow each date with "0000".
	 */
	protected SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Builds one fixed-width flat-file invoice: header, date, currency and party records, then a
	 * 200/280 record pair per exported line of weekInvoiceHeader, then a 400 totals record. Each
	 * record ends with CRLF. Returns null when no line was exported, so the caller can tell that
	 * no file content was produced. As side effects, it writes the EAN and NAN numbers back onto
	 * each exported line, updates consInvoiceHeader for each exported line and stores the total on
	 * weekInvoiceHeader.
	 */
	private String getInvoiceSeebergerAsString(ProxyCallbackProgressListener pl,
			OutputStreamWriter logFile, InvoiceHeader consInvoiceHeader,
			InvoiceHeader invoiceHeader, InvoiceHeader weekInvoiceHeader, double taxPerc) throws ServerArchipelException, IOException {
		// The capacity is only an initial size; StringBuffer grows as records are appended.
		StringBuffer sbuf=new StringBuffer(5000);

		// Exchange Head
		sbuf.append("100"); // Const
		sbuf.append("01"); //Const
		sbuf.append("325"); //Const
		sbuf.append(ABSUtil.getFixLengthString("9", 3));
		sbuf.append(ABSUtil.getFixLengthString("42", 3));
		// This record carries the invoice number of invoiceHeader. The 171 date record below
		// carries the number of consInvoiceHeader instead.
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getInvoiceNumber() + "", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		sbuf.append(ABSUtil.getFixLengthString("ABO",3));
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		sbuf.append(ABSUtil.getFixLengthString(" ",931));
		sbuf.append("\r\n");

		// Fixed Date for Invoice and value date
		sbuf.append("105");
		sbuf.append("01"); //Const
		sbuf.append("137");
		// The 137 and 171 records take their date from invoiceHeader, but the alternative 35
		// record takes it from weekInvoiceHeader.
		sbuf.append(dateFormat2.format(invoiceHeader.getInvoiceDate()));
		sbuf.append("0000");
		sbuf.append(ABSUtil.getFixLengthString("DQ",3));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getInvoiceNumber() + "", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString("102",3));
		sbuf.append(ABSUtil.getFixLengthString(" ",16));
		sbuf.append(ABSUtil.getFixLengthString(" ",24));
		sbuf.append(ABSUtil.getFixLengthString(" ",8));
		sbuf.append(ABSUtil.getFixLengthString(" ",6));
		sbuf.append(ABSUtil.getFixLengthString(" ",6));
		sbuf.append(ABSUtil.getFixLengthString(" ",868));
		sbuf.append("\r\n");

		// Alternativ Fixed Date for Invoice and value date  
		sbuf.append("105");
		sbuf.append("01"); //Const
		sbuf.append("35 ");
		sbuf.append(dateFormat2.format(weekInvoiceHeader.getInvoiceDate()));
		sbuf.append("0000");
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		sbuf.append(ABSUtil.getFixLengthString("102",3));
		sbuf.append(ABSUtil.getFixLengthString(" ",16));
		sbuf.append(ABSUtil.getFixLengthString(" ",24));
		sbuf.append(ABSUtil.getFixLengthString(" ",8));
		sbuf.append(ABSUtil.getFixLengthString(" ",6));
		sbuf.append(ABSUtil.getFixLengthString(" ",6));
		sbuf.append(ABSUtil.getFixLengthString(" ",868));
		sbuf.append("\r\n");

		// Invoice Date
		sbuf.append("105");
		sbuf.append("01");  //Const
		sbuf.append("171");
		sbuf.append(dateFormat2.format(invoiceHeader.getInvoiceDate()));
		sbuf.append("0000");
		sbuf.append(ABSUtil.getFixLengthString("IV",3));
		// This is the consolidated invoice number, not the number of invoiceHeader.
		sbuf.append(ABSUtil.getFixLengthString(consInvoiceHeader.getInvoiceNumber() + "", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ",35));
		sbuf.append(ABSUtil.getFixLengthString("102",3));
		sbuf.append(ABSUtil.getFixLengthString(" ",16));
		sbuf.append(ABSUtil.getFixLengthString(" ",24));
		sbuf.append(ABSUtil.getFixLengthString(" ", 8));
		sbuf.append(ABSUtil.getFixLengthString(" ", 6));
		sbuf.append(ABSUtil.getFixLengthString(" ", 6));
		sbuf.append(ABSUtil.getFixLengthString(" ",868));

		sbuf.append("\r\n");

		// Invoice Currency
		sbuf.append("115");
		sbuf.append("01");  //Const
		sbuf.append("EUR"); //Const
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		// The tax rate is sent as percent times 100, truncated by the cast, in 4 digits. For
		// example, 19.0 becomes 1900 and 7.5 becomes 750.
		sbuf.append(ABSUtil.getFixLengthLong((long)(taxPerc*100), 4, true));
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));
		sbuf.append(ABSUtil.getFixLengthLong(0, 12, true));
		sbuf.append(ABSUtil.getFixLengthString("4", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 990));
		sbuf.append("\r\n");


		// Invoice Sender

		sbuf.append("120");
		sbuf.append("01");  //Const
		sbuf.append("SU "); //Const
		// The sender ILN comes from this.businessUnit, so businessUnit must be set before this
		// method runs.
		sbuf.append(ABSUtil.getFixLengthLong(this.businessUnit.getILNNumber(), 13, true));

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));

		sbuf.append(ABSUtil.getFixLengthString(this.businessUnit.getInternalVatNumber(), 35));
		
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		sbuf.append(ABSUtil.getFixLengthString(" ", 9));
		sbuf.append(ABSUtil.getFixLengthString(" ", 9));
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 204));

		sbuf.append("\r\n");

		//	Buyer
		sbuf.append("120");
		sbuf.append("01");  //Const
		sbuf.append("BY "); //Const
		sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(), 13, true));

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getName(), 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		// Unlike the delivery-address record, the debtor's invoice address is read without a null
		// check.
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getStreet(), 35));

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getCity(), 35));
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getZipCode(), 9));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getCountry().getCode(), 9));
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));

		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getNumber() + "", 35));

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 204));

		sbuf.append("\r\n");

		//	Delivery Address
		sbuf.append("120");
		sbuf.append("01");  //Const
		sbuf.append("DP "); //Const
		sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getCustomer().getIlnNumber(), 13, true));

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getNumber() + "", 35));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getInvoiceNumber() + "", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getName(), 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));

		// The customer's invoice address may be null. Each address field is then written as blanks
		// of the same width, so the record length does not change.
		if (invoiceHeader.getCustomer().getInvoiceAddress() != null) {
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getInvoiceAddress().getStreet(), 35));	    				
		} else {
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));	    				
		}

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		if (invoiceHeader.getCustomer().getInvoiceAddress() != null) {
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getInvoiceAddress().getCity(), 35));
		} else {
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		}

		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		if (invoiceHeader.getCustomer().getInvoiceAddress() != null) {
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getInvoiceAddress().getZipCode(), 9));
		} else {
			sbuf.append(ABSUtil.getFixLengthString(" ", 9));
		}

		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getCountry().getCode(), 9));
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));

		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getNumber() + "", 35));

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 204));

		sbuf.append("\r\n");			

		//	VAT Reg Nr and Domicile

		sbuf.append("120");
		sbuf.append("01");  //Const
		sbuf.append("SE "); //Const
		// This record repeats the business unit ILN. It also carries laundryGroupVATNo in its last
		// 169-character field, so that field must be set before this method runs.
		sbuf.append(ABSUtil.getFixLengthLong(this.businessUnit.getILNNumber(), 13, true));

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		sbuf.append(ABSUtil.getFixLengthString(" ", 9));
		sbuf.append(ABSUtil.getFixLengthString(" ", 9));
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(laundryGroupVATNo, 169));

		sbuf.append("\r\n");					

		// Only the lines of weekInvoiceHeader are exported. invoiceHeader and consInvoiceHeader
		// supply header data only.
		Iterator itLines = weekInvoiceHeader.getInvoiceLines().iterator();
		int seqNo=0;
		double totalAmountExclVAT=0;
		boolean lineExported=false;
		while (itLines.hasNext()) {
			InvoiceLine ilp=(InvoiceLine) itLines.next();

			// The lookup yields "EAN|NAN"; either part may be empty
			String ean="";
			String nan="";
			String lineEANNUmberAndNANNumber = getEANNumberAndNANNumber(weekInvoiceHeader, ilp);
			if (!lineEANNUmberAndNANNumber.isEmpty() && lineEANNUmberAndNANNumber.length() > 1) {
				ean = lineEANNUmberAndNANNumber.substring(0, lineEANNUmberAndNANNumber.indexOf("|"));
				if (lineEANNUmberAndNANNumber.indexOf("|") + 1 < lineEANNUmberAndNANNumber.length()) {
					nan = lineEANNUmberAndNANNumber.substring(lineEANNUmberAndNANNumber.indexOf("|")+1, lineEANNUmberAndNANNumber.length());
				}
			}

			// A line without a usable EAN (empty or "0") is logged and skipped. It does not take a
			// sequence number, add to the total or update the consolidated invoice.
			if (ean == null || ean.isEmpty() || ean.equals("0")) {
				showErrorMessage(pl, logFile, res1.getString("Invoice")+" "+weekInvoiceHeader.getInvoiceNumber()+" "+res1.getString("_line")+" "+ilp.getLineNumber()+" "+res1.getString("not_exported_")+" "+res1.getString("EAN_number_not")+" "+ilp.getCode());
				continue;
			}

			// seqNo counts exported lines only, so the numbering of 200 records has no gaps. The
			// same count is written in the 400 record.
			seqNo++;

			// 	LineItem
			sbuf.append("200"); // Const
			sbuf.append("01"); //Const
			sbuf.append(ABSUtil.getFixLengthLong(seqNo, 6, true)); 
			sbuf.append(ABSUtil.getFixLengthString(" ",3));
			sbuf.append(ABSUtil.getFixLengthLong(0, 6, true));
			sbuf.append(ABSUtil.getFixLengthString(" ",3));

			// The EAN is parsed as a number and written as 13 zero-padded digits inside a
			// 35-character field. A non-numeric EAN makes Long.parseLong throw
			// NumberFormatException.
			sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(ean.isEmpty() ? 0 : Long.parseLong(ean),13, true),35));

					sbuf.append(ABSUtil.getFixLengthString(" ",35));
					// The NAN is written as 13 zero-padded digits, or as zeros when it is empty.
					sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(nan.isEmpty() ? 0 : Long.parseLong(nan),13, true),13));
					sbuf.append(ABSUtil.getFixLengthString(" ",22));

			sbuf.append(ABSUtil.getFixLengthString(ilp.getCode(),35));
			sbuf.append(ABSUtil.getFixLengthString(" ",35));
			sbuf.append(ABSUtil.getFixLengthString(ilp.getDescription(),35));

			sbuf.append(ABSUtil.getFixLengthString(" ",35));
			sbuf.append(ABSUtil.getFixLengthLong(0, 15, true));
			sbuf.append(ABSUtil.getFixLengthLong(0, 15, true));
			sbuf.append(ABSUtil.getFixLengthString("PCE",3));
			sbuf.append(ABSUtil.getFixLengthString(" ",35));
			sbuf.append(ABSUtil.getFixLengthString(" ",3));
			sbuf.append(ABSUtil.getFixLengthString(" ",3));
			sbuf.append(ABSUtil.getFixLengthString(" ",3));
			sbuf.append(ABSUtil.getFixLengthString(" ",3));
			sbuf.append(ABSUtil.getFixLengthLong(0, 6, true));
			sbuf.append(ABSUtil.getFixLengthString("V",3));
			sbuf.append(ABSUtil.getFixLengthString(" ",1));

			// Quantity has three implied decimals, truncated by the cast. For example, 2.5 pieces
			// becomes 2500.
			sbuf.append(ABSUtil.getFixLengthLong((long)(ilp.getBilledQty()*1000), 15, true));
			sbuf.append(ABSUtil.getFixLengthString(" ",1));
			// The amount is rounded to cents and then scaled to three implied decimals. For
			// example, 12.345 becomes 12.35, then 1235, then 12350.
			sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(ilp.getAmount(),2)*100)*10, 18, true));


			sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
			sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
			sbuf.append(ABSUtil.getFixLengthString(" ",596));

			sbuf.append("\r\n");			

			// This 280 record follows its 200 record directly and holds the unit price of the same
			// line.
			sbuf.append("280");
			sbuf.append("01");			
			sbuf.append("AAA");	

			// The price has four implied decimals, truncated by the cast. For example, 1.2345
			// becomes 12345. The price basis after the unit is 1000 in 9 digits.
			sbuf.append(ABSUtil.getFixLengthLong((long)(ilp.getPrice()*10000),15, true));
			sbuf.append(ABSUtil.getFixLengthString("PCE",3));
			sbuf.append(ABSUtil.getFixLengthLong((long)(1000),9, true));

			sbuf.append(ABSUtil.getFixLengthString(" ",8));
			sbuf.append(ABSUtil.getFixLengthString(" ",8));

			sbuf.append(ABSUtil.getFixLengthString(" ",35));

			// A line with a tax group gets the invoice-wide taxPerc, not a rate of its own. A line
			// without a tax group gets 0.
			if (ilp.getTaxGroup() != null) { 
				sbuf.append(ABSUtil.getFixLengthLong((long)(taxPerc * 100), 4, true));
			} else { 
				sbuf.append(ABSUtil.getFixLengthLong((long)0, 4, true));
			}

			sbuf.append(ABSUtil.getFixLengthString(" ",3));
			sbuf.append(ABSUtil.getFixLengthString(" ",3));
			sbuf.append(ABSUtil.getFixLengthString(" ",928));

			sbuf.append("\r\n");

			// The total adds each line amount already rounded to cents, so it matches the sum of
			// the amounts written in the 200 records.
			totalAmountExclVAT+=ABSUtil.round(ilp.getAmount(),2);
			lineExported=true;

			((InvoiceLineProduct)ilp).getProduct().setEANNumber(ean.isEmpty() ? 0 : Long.parseLong(ean));
			((InvoiceLineProduct)ilp).setDummyNANNumber(nan.isEmpty() ? 0 : Long.parseLong(nan));
			// The consolidated invoice is updated only after the line's records have been
			// appended.
			updateConsolidatedInvoice(consInvoiceHeader, ilp);

		}

		// Rounding again removes binary floating-point drift from the summing. For example, 0.1 +
		// 0.2 gives 0.30000000000000004, which rounds to 0.3.
		totalAmountExclVAT = ABSUtil.round(totalAmountExclVAT, 2) ;


		sbuf.append("400");
		sbuf.append("01");    //Const
		// The line count here is 5 digits, while the sequence number in each 200 record is 6
		// digits.
		sbuf.append(ABSUtil.getFixLengthLong(seqNo, 5, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); //Const
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// The same excluded-VAT total, in three implied decimals, fills four amount fields of the
		// 400 record. All VAT amount fields are zero.
		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthString(" ",3));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		sbuf.append(ABSUtil.getFixLengthString(" ",459));
		sbuf.append("\r\n");

		// The week header's total is overwritten even when no line was exported; in that case it
		// becomes 0.
		weekInvoiceHeader.setTotalAmountExclVAT(totalAmountExclVAT);

		// When every line was skipped, the whole buffer, including the header records, is
		// discarded.
		return (lineExported ?sbuf.toString() : null);
	}

	
}

package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.scan.OutOfCirculationHistory;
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

@Service
@Scope(value = "prototype")
public class EDIFaktSystem implements MethodObject {

	private ABSResourceBundle res1;

	/**
	 * SimpleDateFormat is not thread-safe. The prototype scope gives each injection its own
	 * instance of this class, so no other instance shares this formatter.
	 */
	protected SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyyMMdd");
	protected BusinessUnit businessUnit;

	protected String laundryGroupVATNo;

	/*
	 * Builds the fixed-length EDI records of a residual value invoice. Returns null
	 * when no invoice line could be exported.
	 */
	private String getResidualInvoiceSeebergerAsString(ProxyCallbackProgressListener pl, OutputStreamWriter logFile,
			InvoiceHeader consInvoiceHeader, InvoiceHeader invoiceHeader, InvoiceHeader weekInvoiceHeader,
			double taxPerc) throws ServerArchipelException, IOException {
		// Every record is 1024 characters plus CRLF, so the initial capacity covers only a few
		// records before the buffer grows.
		StringBuffer sbuf = new StringBuffer(5000);
		// general section
		sbuf.append("100"); //0 3
		sbuf.append("01"); //3 5
		sbuf.append("325"); //5 8 Assignment Type 325: =Invoice for a delivery Period
		sbuf.append(ABSUtil.getFixLengthString("9", 3));// 8 11 Seach function
		sbuf.append(ABSUtil.getFixLengthString("42", 3));// 11 14 Document Type Code (invoice)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getInvoiceNumber() + "", 35));// 14 49
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 49 52 Original Invoice Document Type Code
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 52 55
		sbuf.append(ABSUtil.getFixLengthString("ABO", 3));// 55 58 Billing Period Qualifier ABO=Annual Billing Period
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 58 93
		sbuf.append(ABSUtil.getFixLengthString(" ", 931));// 93 1024
		sbuf.append("\r\n");// 1024 1026

		//invoice header segment
		sbuf.append("105"); //0 3
		sbuf.append("01"); //3 5
		sbuf.append("137"); // 5 8 Date/ Time Qualifier 137= Document/message date/time
		sbuf.append(dateFormat2.format(invoiceHeader.getInvoiceDate())); // 8 16
		// Time of day is always written as 0000. Only the date part carries information.
		sbuf.append("0000"); // 16 20  HHMM
		sbuf.append(ABSUtil.getFixLengthString("DQ", 3));// 20 23  Reference Qualifier (also additional reference number/ other reference number)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getInvoiceNumber() + "", 35));// 23 58 Reference Number 
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 58 93 Cross Reference Qualifier
		sbuf.append(ABSUtil.getFixLengthString("102", 3));// 93 96 Date Text Format 102= CCYYMMDD
		sbuf.append(ABSUtil.getFixLengthString(" ", 16));// 96 112
		sbuf.append(ABSUtil.getFixLengthString(" ", 24));// 112 136
		sbuf.append(ABSUtil.getFixLengthString(" ", 8));// 136 144
		sbuf.append(ABSUtil.getFixLengthString(" ", 6));// 144 150
		sbuf.append(ABSUtil.getFixLengthString(" ", 6)); // 150 156 Date Text Format 102=CCYYMMDD  HHMM 
		sbuf.append(ABSUtil.getFixLengthString(" ", 868));// 156 1024  Blank
		sbuf.append("\r\n");// 1024 1026
		//document details
		sbuf.append("105"); //0 3
		sbuf.append("01"); // 3 5
		sbuf.append("35 ");// 5 8 Date/time qualifier (Document delivery date)
		// The delivery date comes from the week invoice, while the document and agreement dates
		// come from invoiceHeader.
		sbuf.append(dateFormat2.format(weekInvoiceHeader.getInvoiceDate()));// 8 16
		sbuf.append("0000"); // 16 20  HHMM
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 20 23 Reference Qualifier (also additional reference number/ other reference number)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 23 58 Reference Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 58 93  Cross Reference Qualifier
		sbuf.append(ABSUtil.getFixLengthString("102", 3));// 93 96 Date Text Format 102= CCYYMMDD
		sbuf.append(ABSUtil.getFixLengthString(" ", 16));//96 112
		sbuf.append(ABSUtil.getFixLengthString(" ", 24));// 112 136 Cross Reference date
		sbuf.append(ABSUtil.getFixLengthString(" ", 8));// 136 144 Date Text Format 102=CCYYMMDD
		sbuf.append(ABSUtil.getFixLengthString(" ", 6));// 144 150 Cross Reference time
		sbuf.append(ABSUtil.getFixLengthString(" ", 6)); // 150 156 Date Text Format 102=CCYYMMDD  HHMM 
		sbuf.append(ABSUtil.getFixLengthString(" ", 868));// 156 1024 Blank
		sbuf.append("\r\n");// 1024 1026
		//invoice header segment
		sbuf.append("105"); //0 3
		sbuf.append("01"); //3 5
		sbuf.append("171"); // 5 8 Date Time/ Time Qualifier 171=Agreement Date
		sbuf.append(dateFormat2.format(invoiceHeader.getInvoiceDate())); // 8 16
		sbuf.append("0000"); // 16 20  HHMM
		sbuf.append(ABSUtil.getFixLengthString("IV", 3));// 20 23  Reference
		// Qualifier (Contract
		// number)
		sbuf.append(ABSUtil.getFixLengthString(consInvoiceHeader.getInvoiceNumber() + "", 35));// 23 58 Reference Number (Contract number)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 58 93 Cross Reference Qualifier
		sbuf.append(ABSUtil.getFixLengthString("102", 3));// 93 96 Date Text Format 102=CCYYMMDD
		sbuf.append(ABSUtil.getFixLengthString(" ", 16));// 96 112 
		sbuf.append(ABSUtil.getFixLengthString(" ", 24));// 112 136 Cross Reference date
		sbuf.append(ABSUtil.getFixLengthString(" ", 8));// 136 144 Date Text Format 102=CCYYMMDD
		sbuf.append(ABSUtil.getFixLengthString(" ", 6));// 144 150 Cross Reference time
		sbuf.append(ABSUtil.getFixLengthString(" ", 6));// 150 156 Date Text Format 102=CCYYMMDD  HHMM
		sbuf.append(ABSUtil.getFixLengthString(" ", 868)); // 156 1024 Blanks
		sbuf.append("\r\n");//1024 1026
		//invoicing currency tax
		sbuf.append("115");//0 3
		sbuf.append("01"); // 3 5
		sbuf.append("EUR");// 5 8 Currency used for calculation and presentation of invoice amounts 
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 8 11
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 11 14 Tax Type Code
		// The cast truncates the percentage scaled by 100, for example 19.0 becomes 1900 in the
		// 4-digit field.
		sbuf.append(ABSUtil.getFixLengthLong((long) (taxPerc * 100), 4, true));// 14 18  TAX PERCENT NUMBER
		sbuf.append(ABSUtil.getFixLengthString(" ", 1));// 18 19 Accuracy(not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 12, true));// 19 31  TAX AMOUNT(not implemented)
		sbuf.append(ABSUtil.getFixLengthString("4", 3));// 31 34 Tax function qualifier (4=tax) 
		sbuf.append(ABSUtil.getFixLengthString(" ", 990));// 34 1024
		sbuf.append("\r\n");// 1024 1026
		// supplier data
		sbuf.append("120"); //0 3
		sbuf.append("01"); // 3 5
		sbuf.append("SU ");  // 5 8 Name and address/party qualifier
		// The supplier and the seller (SE) both use the business unit's ILN in this 13-character
		// field.
		sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true));// 8 21 ILN Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 21 56  DUNS Number(not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 56 91 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 91 126 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(businessUnit.getInternalVatNumber(), 35));  // 126 161 VAT Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 161 196 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 196 231 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 231 266 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 266 301 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 301 336 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 336 371 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 371 406 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true)); // 406 415 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 9));// 415 424 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 9));// 424 433 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));// 433 450 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));// 450 467 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 467 502 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 502 537 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 537 572 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 572 607 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 607 642 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 642 677 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 677 712 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 712 747 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 747 782 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 782 785 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 785 820 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 204));// 820 1024 (not implemented)
		sbuf.append("\r\n");// 1024 1026

		// customer data for end costumer
		sbuf.append("120"); //0 3
		sbuf.append("01"); // 3 5
		sbuf.append("BY ");// 5 8 Name and address/party qualifier (BY=Buyer)
		sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(), 13, true));// 8 21 ILN Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 21 56  DUNS Number(not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 56 91 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 91 126 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 126 161 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getName(), 35));// 161 196 Name
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 196 231 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 231 266 (not implemented)

		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getStreet(), 35));// 266 301 Street
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 301 336 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 336 371 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getCity(), 35));// 371 406 City Name
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));// 406 415 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getZipCode(), 9));// 415 424 Zip Code
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getCountry().getCode(), 9));// 424 433 Country Code
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));// 433 450 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));// 450 467 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 467 502 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 502 537 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 537 572 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 572 607 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getNumber() + "", 35));// 607 642 Customer number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 642 677 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 677 712 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 712 747 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 747 782 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 782 785 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 785 820 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 204));// 820 1024 NOT USED
		sbuf.append("\r\n");// 1024 1026




		// customer data for laundry (payer)
		sbuf.append("120"); //0 3
		sbuf.append("01"); // 3 5
		sbuf.append("DP ");// 5 8 Name and address/party qualifier
		sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getCustomer().getIlnNumber(), 13, true));// 8 21 ILN Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 21 56  DUNS Number(not implemented)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getNumber() + "", 35));// 56 91 Debtor number
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getInvoiceNumber() + "", 35));// 91 126 Invoice Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 126 161 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getName(), 35));// 161 196 Name
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 196 231 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 231 266 (not implemented)

		// A customer without an invoice address gets blank street, city and zip fields instead of
		// failing.
		if (invoiceHeader.getCustomer().getInvoiceAddress() != null)
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getInvoiceAddress().getStreet(), 35));// 266 301 Street
		else
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 266 301 Street
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 301 336 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 336 371 (not implemented)
		if (invoiceHeader.getCustomer().getInvoiceAddress() != null)
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getInvoiceAddress().getCity(), 35));// 371 406 City Name
		else
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 371 406 City Name
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));// 406 415 (not implemented)
		if (invoiceHeader.getCustomer().getInvoiceAddress() != null)
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getInvoiceAddress().getZipCode(), 9));// 415 424 Zip Code
		else
			sbuf.append(ABSUtil.getFixLengthString(" ", 9));// 415 424 Zip Code
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getCountry().getCode(), 9));// 424 433 Country Code
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));// 433 450 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));// 450 467 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 467 502 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 502 537 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 537 572 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 572 607 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getCustomer().getNumber()+ "", 35));// 607 642 Customer number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 642 677 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 677 712 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 712 747 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 747 782 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 782 785 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 785 820 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 204));// 820 1024 NOT USED
		sbuf.append("\r\n");// 1024 1026


		// seller data
		sbuf.append("120"); //0 3
		sbuf.append("01"); //3 5
		sbuf.append("SE ");// 5 8 Name and address/party qualifier (SE=Seller)
		sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true));// 8 21 ILN Number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 21 56  DUNS Number(not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 56 91 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 91 126 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 126 161 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 161 196 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 196 231 (not implemented)

		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 231 266 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 266 301 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 301 336 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 336 371 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 371 406 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));// 406 415 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 9));// 415 424 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 9));// 424 433 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));// 433 450 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));// 450 467 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 467 502 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 502 537 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 537 572 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 572 607 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 607 642 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 642 677 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 677 712 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 712 747 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 747 782 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 782 785 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 785 820 (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 820 855 (not implemented)
		// The laundry group VAT number fills the rest of the record up to column 1024.
		sbuf.append(ABSUtil.getFixLengthString(laundryGroupVATNo, 169));// 855 1024 VAT number of the laundry group
		sbuf.append("\r\n");// 1024 1026

		// invoice items
		final int MILLI = 1000;
		// Every element must be an OutOfCirculationHistory. Any other type throws a
		// ClassCastException.
		Iterator itLines = weekInvoiceHeader.getInvoiceLines().iterator();
		int seqNo = 0;
		double totalAmountExclVAT = 0;
		boolean lineExported = false;
		while (itLines.hasNext()) {
			OutOfCirculationHistory ilp = (OutOfCirculationHistory) itLines.next();

			InvoiceLineProduct lineForEan = new InvoiceLineProduct();
			lineForEan.setProduct(ilp.getProduct());
			lineForEan.setSizeDefinition(ilp.getSizeDefinition());
			// Line type 7 and finishing method -1 only build the lookup key for the EAN/NAN query.
			// This object is never written out.
			lineForEan.setInvoiceLineType(new InvoiceLineType(7));
			lineForEan.getInvoiceLineType().setType(7);
			lineForEan.setFinishingMethod(new FinishingMethod(-1));

			String lineEANNUmberAndNANNumber = getEANNumberAndNANNumber(weekInvoiceHeader, lineForEan, true);
			String ean = "";
			String nan = "";
			// the result has the form "ean|nan"
			if ((!lineEANNUmberAndNANNumber.isEmpty()) && lineEANNUmberAndNANNumber.length() > 1) {
				// If the result has no "|", indexOf returns -1 and substring throws.
				ean = lineEANNUmberAndNANNumber.substring(0, lineEANNUmberAndNANNumber.indexOf("|"));
				if ((lineEANNUmberAndNANNumber.indexOf("|") + 1) < lineEANNUmberAndNANNumber.length())
					nan = lineEANNUmberAndNANNumber.substring((lineEANNUmberAndNANNumber.indexOf("|") + 1),
							lineEANNUmberAndNANNumber.length());
			}
			// Lines without an EAN, or with EAN "0", are only logged. They get no sequence number
			// and add nothing to the total.
			if (ean == null || ean.isEmpty() || ean.equals("0")) {
				showErrorMessage(pl, logFile, "\t" + res1.getString("Invoice") + " "
						+ weekInvoiceHeader.getInvoiceNumber() + " " + res1.getString("_product") + " "
						+ ilp.getProduct().getCode() + " " + res1.getString("not_exported_") + " "
						+ res1.getString("EAN_number_not_defined"));
			}
			// --- Product detail ---
			else {
				// Counts exported lines only, so the first 200 record is numbered 000001 and the
				// 400 record carries the exported count.
				seqNo++;
				sbuf.append("200"); //0 3
				sbuf.append("01"); //3 5
				sbuf.append(ABSUtil.getFixLengthLong(seqNo, 6, true)); //5 11
				sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 11 14 Copy Indicator
				sbuf.append(ABSUtil.getFixLengthLong(0, 6, true));// 14 20 Positioning extension (not checked)
				sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 20 23 Return Reason (not implemented)
				sbuf.append(ABSUtil.getFixLengthString(
						ABSUtil.getFixLengthLong(ean.isEmpty() ? 0 : Long.parseLong(ean), 13, true), 35));// 23 58 Product Number
				sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 58 93
				sbuf.append(ABSUtil.getFixLengthString(
						ABSUtil.getFixLengthLong(nan.isEmpty() ? 0 : Long.parseLong(nan), 13, true), 13));// 93 106 NAN code
				sbuf.append(ABSUtil.getFixLengthString(" ", 22));//106 128 Blank
				sbuf.append(ABSUtil.getFixLengthString(ilp.getProduct().getCode(), 35));// 128 163 Product code
				sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 163 198 Vendors Product Number (Not implemented)
				sbuf.append(ABSUtil.getFixLengthString(ilp.getProduct().getDescription(businessUnit.getPlant().getLanguage()).getDescription(), 35));// 198 233 Product description
				sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 233 268 Not used
				sbuf.append(ABSUtil.getFixLengthLong(0, 15, true));// 268 283 Invoiced Quantity 
				sbuf.append(ABSUtil.getFixLengthLong(0, 15, true));// 283 298 Numeric Field (not implemented)
				sbuf.append(ABSUtil.getFixLengthString("PCE", 3));// 298 301 Unit of Measurement 
				sbuf.append(ABSUtil.getFixLengthString(" ", 35));// 301 336 Product Number(not implemented)
				sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 336 339 None(not implemented)
				sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 339 342 None(not implemented)
				sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 342 345 None(not implemented)
				sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 345 348 None(not implemented)
				sbuf.append(ABSUtil.getFixLengthLong(0, 6, true));// 348 354 None(not implemented)
				sbuf.append(ABSUtil.getFixLengthString("V", 3));// 354 357 Tax Type Code (V=VAT code) 
				sbuf.append(ABSUtil.getFixLengthString(" ", 1)); // 357 358 None(not implemented)
				// Quantity in thousandths, for example 3 pieces becomes 3000.
				sbuf.append(ABSUtil.getFixLengthLong((ilp.getQuantity()*MILLI), 15, true)); // 358 373 Quantity in thousandths
				sbuf.append(ABSUtil.getFixLengthString(" ", 1));// 373 374 none (not implemented)
				// Rounds to cents first, then scales to thousandths, so the last digit is always
				// 0. For example, 12.345 becomes 12.35, then 1235, then 12350.
				sbuf.append(ABSUtil.getFixLengthLong((Math.round(ABSUtil.round(ilp.getAmount(),2) * 100) * 10), 18, true)); // 374 392 Amount in thousandths
				sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));// 392 410 Numeric Field (not implemented)
				sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));// 410 428
				sbuf.append(ABSUtil.getFixLengthString(" ", 596));// 428 1024
				sbuf.append("\r\n"); // 1024 1026

				//----- wearer name in free text segment 210 ----                                                             
				String wearerName = ilp.getWearerEmployment() != null ? ilp.getWearerEmployment().getWearer().getFullName()
						: "";

				sbuf.append("210");//0 3. segment id
				sbuf.append("01"); //3 5. position number
				sbuf.append("ZZZ"); //5  8. 'Free text' information text
				sbuf.append(ABSUtil.getFixLengthString(wearerName, 70)); //8 78 
				sbuf.append(ABSUtil.getFixLengthString(" ", 70)); //78 148 Text
				sbuf.append(ABSUtil.getFixLengthString(" ", 70));  //148 218 Text(not implemented)
				sbuf.append(ABSUtil.getFixLengthString(" ", 70));  //218 288 Text(not implemented)
				sbuf.append(ABSUtil.getFixLengthString(" ", 70));  //288 358 Text(not implemented)
				sbuf.append(ABSUtil.getFixLengthString(" ", 70));  //358 428 Text(not implemented)
				sbuf.append(ABSUtil.getFixLengthString(" ", 666));  //428 1094
				sbuf.append("\r\n");// 1094  1096

				sbuf.append("280");//0 3
				sbuf.append("01"); //3 5
				sbuf.append("AAA");// 5 8 
				// residual value in ten-thousandths
				double ddd = ABSUtil.round(ilp.getResidualValue(), ilp.getCurrency().getInvoiceAmountDecimals());
				// Rounds to the currency's invoice decimals, then scales to ten-thousandths. For
				// example, 4.5 with 2 decimals gives 45000.
				long dddl = (long) ABSUtil.round(ddd * 10000,0);				
				sbuf.append(ABSUtil.getFixLengthLong(dddl,15, true)); // 8 23 numeric value
				sbuf.append(ABSUtil.getFixLengthString("PCE", 3));// 23 26 Unit of Measurement
				sbuf.append(ABSUtil.getFixLengthLong(1000, 9, true)); //26 35
				sbuf.append(ABSUtil.getFixLengthString(" ", 8));  //35 43 Front Price
				sbuf.append(ABSUtil.getFixLengthString(" ", 8)); //43 51 Price per unit
				sbuf.append(ABSUtil.getFixLengthString(" ", 35)); //51 86
				// Tests the week header, while the workstation code further down tests
				// invoiceHeader. The two flags can differ.
				if (weekInvoiceHeader.isSpecial())
					sbuf.append(ABSUtil.getFixLengthLong((long) (taxPerc * 100), 4, true)); //86 90
				else
					sbuf.append(ABSUtil.getFixLengthLong(0, 4, true)); //86 90
				sbuf.append(ABSUtil.getFixLengthString(" ", 3));
				sbuf.append(ABSUtil.getFixLengthString(" ", 3));//not identified 
				sbuf.append(ABSUtil.getFixLengthString(" ", 928));
				sbuf.append("\r\n");//1024 1026

				// Sums amounts already rounded to cents, so the summary matches the sum of the 200
				// records. The total is rounded again after the loop to cancel the double drift.
				totalAmountExclVAT += ABSUtil.round(ilp.getAmount(),2);// update totals
				lineExported = true;

				// These writes change the passed-in history line, product and consolidated
				// invoice. They happen only for exported lines, so nothing is changed when the
				// method returns null.
				if (invoiceHeader.isSpecial())
					ilp.setWorkstationCode("A");
				else
					ilp.setWorkstationCode("");
				// current EAN Number are used to obtain statistics
				ilp.getProduct().setEANNumber(ean.isEmpty() ? 0 : Long.parseLong(ean));
				ilp.setDummyNANNumber(nan.isEmpty() ? 0 : Long.parseLong(nan));
				updateConsolidatedInvoice(consInvoiceHeader, ilp);
			}
		}
		//=============Summary Section====================
		totalAmountExclVAT = ABSUtil.round(totalAmountExclVAT,2);
		sbuf.append("400"); //0 3
		sbuf.append("01"); //3 5
		// Same exported-line count as the 200 records, but here in 5 digits, not 6.
		sbuf.append(ABSUtil.getFixLengthLong(seqNo, 5, true)); //5 10
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));//10 14 Indicator Code(not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//14 32 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//32 50 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//50 68 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//68 86 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//86 104 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//104 122 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));//122 126 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//126 144 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//144 162 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//162 180 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//180 198 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//198 216 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//216 234 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));//234 238 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//238 256 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//256 274 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//274 292 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//292 310 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//310 328 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//328 346 (not implemented)
		// The net total uses the same cents-to-thousandths scaling as each line amount. It is
		// repeated in several total fields of the summary record.
		sbuf.append(ABSUtil.getFixLengthLong((Math.round(ABSUtil.round(totalAmountExclVAT,2) * 100) * 10), 18,
				true));//346 364 Numeric Field (net total value)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//364 382 Numeric value (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//382 400 Numeric value (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong((Math.round(ABSUtil.round(totalAmountExclVAT,2) * 100) * 10), 18, true));//400 418 Invoice first total (not checked)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//418 436 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//436 454 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong((Math.round(ABSUtil.round(totalAmountExclVAT,2) * 100) * 10), 18, true));//454 472
		sbuf.append(ABSUtil.getFixLengthLong((Math.round(ABSUtil.round(totalAmountExclVAT,2) * 100) * 10), 18,true));//472 490
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));// 490 508 Amount  (not implemented)
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));// 508 511 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//511 529 (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));//529 547 Amount  (not implemented)
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));// 547 565 Amount (not implemented)

		sbuf.append(ABSUtil.getFixLengthString(" ", 459));// 565 1024

		sbuf.append("\r\n");
		// Stores the exported net total on the week header, even when no line was exported and the
		// total is 0.
		weekInvoiceHeader.setTotalAmountExclVAT(totalAmountExclVAT);
		// Null tells the caller that no invoice line had an EAN. In that case the header segments
		// are discarded.
		return lineExported ? sbuf.toString() : null;
	}

}

package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every injection its own instance, because businessUnit, laundryGroupVATNo,
 * ediGeneralInvNo and the date formatter hold per-run state that must not be shared between
 * concurrent exports.
 */
@Service
@Scope("prototype")
public class EDIFaktSystem implements MethodObject
{
	/**
	 * SimpleDateFormat is not thread-safe, so it stays an instance field instead of a shared
	 * static. The yyyyMMdd pattern always yields exactly eight characters, which the 8-character
	 * date fields rely on.
	 */
	protected SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyyMMdd");

	protected BusinessUnit businessUnit;
	
	protected String laundryGroupVATNo;

	protected long ediGeneralInvNo;

	/**
	 * Builds the complete fixed-length EDI invoice text for one consolidated residual-value
	 * invoice: header, references, remark, currency, four party records, two records per invoice
	 * line, and one summary record. Every record ends with CR LF. Positions depend on each field
	 * keeping the width passed to the padding helpers, so changing any width shifts every later
	 * field in that record. Before calling, businessUnit, laundryGroupVATNo and ediGeneralInvNo
	 * must be set. The debtor and its country must be non-null, and every element of
	 * getInvoiceLines() must be an OutOfCirculationHistory, or the cast in the loop throws
	 * ClassCastException. Side effect: the computed totals are written back into invoiceHeader.
	 */
	private String getResidualConsolidatedInvoiceSeebergerAsString(InvoiceHeader invoiceHeader, Date fromDate, Date toDate, long firstInvNo, long lastInvNo, Date lastMondayDate, double taxPerc, String debtorRemark) throws ServerArchipelException
	{
		// 5000 is only the starting capacity. A single record here is already over a thousand
		// characters, so the buffer grows as needed.
		StringBuffer sbuf = new StringBuffer(5000);

		/*
		 * HEADER N001
		 * 
		 * 0 Byte-Länge 1 Satzart 2 Version 3 Nachrichtenart 4 Verarbeitungs-Code 5 Sende-Ident 6 Empf änger-Ident 7 Partnercode 8 Dateiart 9 Nachfolgende-
		 */
		sbuf.append("100"); // 0-3
		sbuf.append("01"); // 3-5
		sbuf.append("380"); // 5-8
		// Processing code 9 marks every file built here as a simulation.
		sbuf.append(ABSUtil.getFixLengthString("9", 3)); // 8-11 Processing code: 9, 1 Original, 2 Case information, 3 Substitution, 4 Cancellation, 5 Additional transaction, 9 Simulation
		sbuf.append(ABSUtil.getFixLengthString("42", 3)); // 11-14 Sender Identifier, always "42"
		// The invoice number goes into the receiver identifier field, padded to 35.
		sbuf.append(ABSUtil.getFixLengthString(""+invoiceHeader.getInvoiceNumber(), 35)); // 14-49 Receiver Identifier
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // 49-52 Partner code
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // 52-55 Data type
		sbuf.append(ABSUtil.getFixLengthString("ABO", 3)); // 55-58 Following version
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // 58-93 Following number
		sbuf.append(ABSUtil.getFixLengthString(" ", 931));
		sbuf.append("\r\n"); // End marker (CR LF)

		/*
		 * REFERENCE N003
		 * 
		 * 0 Byte-Länge 1 Satzart 2 Version 3 Referenz-Code 4 Referenzwertlänge 5 Datum 6 Länge Uhrzeit 7 Uhrzeit 8 Qualifikator 9 Referenz-Wert
		 */
		sbuf.append("105"); // 0-3
		sbuf.append("01"); // 3-5
		sbuf.append("137"); // 5-8
		// This reference and the next one carry the first and last invoice numbers of the
		// consolidated range, both dated with toDate.
		sbuf.append(dateFormat2.format(toDate)); // 8-16 Date
		sbuf.append("0000"); // 16-20 Time format
		sbuf.append(ABSUtil.getFixLengthString("DQ", 3)); // 20-23 Reference qualifier:ABO, DQ, IL, VA
		sbuf.append(ABSUtil.getFixLengthString(firstInvNo+"", 35)); // 23-58
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // 58-93
		sbuf.append(ABSUtil.getFixLengthString("102", 3)); // 93-96 ID Scheme = ODETTE
		sbuf.append(ABSUtil.getFixLengthString(" ", 16)+ABSUtil.getFixLengthString(" ", 24)+ABSUtil.getFixLengthString(" ", 8)+ABSUtil.getFixLengthString(" ", 6)+ABSUtil.getFixLengthString(" ", 6)+ABSUtil.getFixLengthString(" ", 868));
		sbuf.append("\r\n");

		/*
		 * REFERENCE N003
		 * 
		 * 0 Byte-Länge 1 Satzart 2 Version 3 Referenz-Code 4 Referenzwertlänge 5 Datum 6 Länge Uhrzeit 7 Uhrzeit 8 Qualifikator 9 Referenz-Wert
		 */
		sbuf.append("105"); // 0-3
		sbuf.append("01"); // 3-5
		sbuf.append("137"); // 5-8
		sbuf.append(dateFormat2.format(toDate)); // 8-16 Date
		sbuf.append("0000"); // 16-20 Time format
		sbuf.append(ABSUtil.getFixLengthString("DQ", 3)); // 20-23 Reference qualifier:ABO, DQ, IL, VA
		sbuf.append(ABSUtil.getFixLengthString(lastInvNo+"", 35)); // 23-58
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // 58-93
		sbuf.append(ABSUtil.getFixLengthString("102", 3)); // 93-96 ID Scheme = ODETTE
		sbuf.append(ABSUtil.getFixLengthString(" ", 16)+ABSUtil.getFixLengthString(" ", 24)+ABSUtil.getFixLengthString(" ", 8)+ABSUtil.getFixLengthString(" ", 6)+ABSUtil.getFixLengthString(" ", 6)+ABSUtil.getFixLengthString(" ", 868));
		sbuf.append("\r\n");

		/*
		 * REFERENCE N003 (Auftragsnummer)
		 * 
		 * 0 Byte-Länge 1 Satzart 2 Version 3 Referenz-Code 4 Referenzwertlänge 5 Datum 6 Länge Uhrzeit 7 Uhrzeit 8 Qualifikator 9 Referenz-Wert
		 */
		sbuf.append("105"); // 0-3
		sbuf.append("01"); // 3-5
		// Reference code 183 with qualifier ABO carries ediGeneralInvNo, which must be assigned
		// before this method runs.
		sbuf.append("183"); // 5-8
		sbuf.append(dateFormat2.format(toDate)); // 8-16 Date
		sbuf.append("0000"); // 16-20 Time format
		sbuf.append(ABSUtil.getFixLengthString("ABO", 3)); // 20-23 Reference qualifier:ABO, DQ, IL, VA
		sbuf.append(ABSUtil.getFixLengthString(""+this.ediGeneralInvNo, 35)); // 23-58
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // 58-93
		sbuf.append(ABSUtil.getFixLengthString("102", 3)); // 93-96 ID Scheme = ODETTE
		sbuf.append(ABSUtil.getFixLengthString(" ", 16)+ABSUtil.getFixLengthString(" ", 24)+ABSUtil.getFixLengthString(" ", 8)+ABSUtil.getFixLengthString(" ", 6)+ABSUtil.getFixLengthString(" ", 6)+ABSUtil.getFixLengthString(" ", 868));
		sbuf.append("\r\n");

		/*
		 * REFERENCE N003 (invoice period)
		 * 
		 * 0 Byte-Länge 1 Satzart 2 Version 3 Referenz-Code 4 Referenzwertlänge 5 Datum 6 Länge Uhrzeit 7 Uhrzeit 8 Qualifikator 9 Referenz-Wert
		 */
		sbuf.append("105"); // 0-3
		sbuf.append("01"); // 3-5
		sbuf.append("263"); // 5-8 Reference code
		// The date is left blank in this record. The invoice period goes into the 16-character
		// field at 96-112 instead.
		sbuf.append(ABSUtil.getFixLengthString(" ", 8)); // 8-16 Date
		sbuf.append("0000"); // 16-20 Time format
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // 20-23 Reference qualifier:ABO, DQ, IL, VA
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // 23-58
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // 58-93
		sbuf.append(ABSUtil.getFixLengthString("718", 3)); // 93-96
		// 96-112 start date followed by end date, blank when missing
		String hlpStr = invoiceHeader.getStartDate()==null ? ABSUtil.getFixLengthString(" ", 8) : dateFormat2.format(invoiceHeader.getStartDate());
		hlpStr += invoiceHeader.getEndDate()==null ? ABSUtil.getFixLengthString(" ", 8) : dateFormat2.format(invoiceHeader.getEndDate());
		sbuf.append(ABSUtil.getFixLengthString(hlpStr, 16));
		sbuf.append(ABSUtil.getFixLengthString(" ", 24)+ABSUtil.getFixLengthString(" ", 8)+ABSUtil.getFixLengthString(" ", 6)+ABSUtil.getFixLengthString(" ", 6)+ABSUtil.getFixLengthString(" ", 868));
		sbuf.append("\r\n");

		/*
		 * REMARK N005
		 * 
		 * 0 Byte-Länge 1 Satzart 2 Version 3 Freiverwendbare- 4 Bemerkungslänge 5 Mitteilungsart 6 Mitteilung
		 */
		sbuf.append("110"); // 0-3
		sbuf.append("01"); // 3-5
		sbuf.append("ZZZ"); // 5-8 Remark code: BOS, Z71, ZZZ
		// Only the first of the five 70-character remark slots is used. debtorRemark is padded or
		// cut to that width.
		sbuf.append(ABSUtil.getFixLengthString(debtorRemark, 70));
		sbuf.append(ABSUtil.getFixLengthString(" ", 70));
		sbuf.append(ABSUtil.getFixLengthString(" ", 70));
		sbuf.append(ABSUtil.getFixLengthString(" ", 70));
		sbuf.append(ABSUtil.getFixLengthString(" ", 70));
		sbuf.append(ABSUtil.getFixLengthString(" ", 666));
		sbuf.append("\r\n");

		/*
		 * CURRENCY N011
		 * 
		 * 0 Byte-Länge 1 Satzart 2 Version 3 Funktionscode 4 Währungs-Qualifikator 5 Fremdsprachencode Heimatbetrag 6 Heimatbetrag Vorzeichen (+/-) 7 Kurs-Faktor 8 Kurs-Faktor Vorzeichen (+/-) 9 Währungskurs 10 Kurs-Betrag 11 Weitere codierte Informationen
		 */
		sbuf.append("115"); // 0-3
		sbuf.append("01"); // 3-5
		sbuf.append("EUR"); // 5-8 Currency identifier
		sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // 8-11
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		// The tax percentage is sent with two implied decimals, e.g. 19.0 becomes 1900 and 7.5
		// becomes 750. The (long) cast truncates, so a double that lands just below the whole
		// number loses one unit in the last digit.
		sbuf.append(ABSUtil.getFixLengthLong((long)((taxPerc)*100), 4, true)); // 14-18 tax percentage with two decimals
		sbuf.append(ABSUtil.getFixLengthString(" ", 1)); // sign
		sbuf.append(ABSUtil.getFixLengthLong(0, 12, true));
		sbuf.append(ABSUtil.getFixLengthString("4", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 990));
		sbuf.append("\r\n");

		/*
		 * NAME AND ADDRESS N013
		 * 
		 * 0 Byte-Länge 1 Satzart 2 Version 3 Funktionsqualifikator 4 Identifikations Code Qualifikator 5 Identifizierungs-Code 6 Industrie Code 7 1. Bemerkungs Qualifikator 8 1. Bemerkung 9 2. Bemerkungs Qualifikator 10 2. Bemerkung 11 Name 12 Zweiter Name 13 Strasse
		 */
		sbuf.append("120"); // 0-3
		sbuf.append("01"); // 3-5
		sbuf.append("SU "); // 5-8 seller
		// The seller (SU) and SE records both use the business unit's ILN, padded to 13 digits.
		sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true)); // ILN
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(businessUnit.getInternalVatNumber(), 35)); // VAT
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
		sbuf.append(ABSUtil.getFixLengthString(" ", 204));
		sbuf.append("\r\n");

		/*
		 * NAME AND ADDRESS N013
		 * 
		 * 0 Byte-Länge 1 Satzart 2 Version 3 Funktionsqualifikator 4 Identifikations Code Qualifikator 5 Identifizierungs-Code 6 Industrie Code 7 1. Bemerkungs Qualifikator 8 1. Bemerkung 9 2. Bemerkungs Qualifikator 10 2. Bemerkung 11 Name 12 Zweiter Name 13 Strasse
		 */
		sbuf.append("120"); // 0-3
		sbuf.append("01"); // 3-5
		sbuf.append("BY "); // 5-8 Buyer
		// The buyer (BY) and ship-to (DP) records are filled from the same debtor.
		sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(), 13, true)); // 8-21
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getName(), 35)); // Name
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		// The invoice address is optional. Blanks of the same width keep street, city and zip code
		// in their columns when it is absent.
		if(invoiceHeader.getDebtor().getInvoiceAddress()!=null)
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getStreet(), 35)); // Strasse
		else
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Strasse
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		if(invoiceHeader.getDebtor().getInvoiceAddress()!=null)
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getCity(), 35)); // Ort
		else
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Ort
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		if(invoiceHeader.getDebtor().getInvoiceAddress()!=null)
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getZipCode(), 9)); // Postleitzahl
		else
			sbuf.append(ABSUtil.getFixLengthString(" ", 9)); // Postleitzahl
		// Country is read without a null check, so a debtor without a country throws here.
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getCountry().getCode(), 9)); // Country Code
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getNumber()+"", 35)); // internal debtor number
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 204));
		sbuf.append("\r\n");
		
		/*
		 * NAME AND ADDRESS N013
		 * 
		 * 0 Byte-Länge 1 Satzart 2 Version 3 Funktionsqualifikator 4 Identifikations Code Qualifikator 5 Identifizierungs-Code 6 Industrie Code 7 1. Bemerkungs Qualifikator 8 1. Bemerkung 9 2. Bemerkungs Qualifikator 10 2. Bemerkung 11 Name 12 Zweiter Name 13 Strasse
		 */
		sbuf.append("120"); // 0-3
		sbuf.append("01"); // 3-5
		// Ship-to repeats the buyer's ILN and address, and puts the internal debtor number into
		// three reference fields.
		sbuf.append("DP "); // 5-8 Ship to, using the buyer's ILN
		sbuf.append(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(), 13, true)); // 8-21
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getNumber()+"", 35)); // internal debtor number
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getNumber()+"", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getName(), 35)); // Name
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		if(invoiceHeader.getDebtor().getInvoiceAddress()!=null)
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getStreet(), 35)); // Strasse
		else
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Strasse
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		if(invoiceHeader.getDebtor().getInvoiceAddress()!=null)
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getCity(), 35)); // Ort
		else
			sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Ort
		sbuf.append(ABSUtil.getFixLengthLong(0, 9, true));
		if(invoiceHeader.getDebtor().getInvoiceAddress()!=null)
			sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getInvoiceAddress().getZipCode(), 9));
		else
			sbuf.append(ABSUtil.getFixLengthString(" ", 9));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getCountry().getCode(), 9)); // Country Code
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 17));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getNumber()+"", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 204));
		sbuf.append("\r\n");

		sbuf.append("120"); // 0-3
		sbuf.append("01"); // 3-5
		sbuf.append("SE "); // 5-8
		sbuf.append(ABSUtil.getFixLengthLong(businessUnit.getILNNumber(), 13, true)); // 8-21
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Name
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Ort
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
		// The laundry group VAT number fills the 169-character tail of the SE record.
		sbuf.append(ABSUtil.getFixLengthString(laundryGroupVATNo, 169));
		sbuf.append("\r\n");

		// With an empty line list the loop is skipped. The summary then reports 0 lines and zero
		// totals.
		Iterator itLines = invoiceHeader.getInvoiceLines().iterator();
		int seqNo = 0;
		double totalAmountExclVAT = 0.0;
		double totalTaxableAmount = 0.0;
		
		
		while(itLines.hasNext())
		{
			OutOfCirculationHistory ilp = (OutOfCirculationHistory)itLines.next();
			
			// seqNo starts at 1 for the first line. After the loop it equals the line count
			// written to the summary.
			seqNo++;
			/*
			 * 2LIN N014
			 * 
			 * 0 Byte-Länge 1 Satzart 2 Version 3 Linien-Code 4 Linien-Nr 5 Untergeordnete Linien-Nr 6 Länge Linien-Code 7 Linien-Code 8 Qualifikator 9 Linien-Code 10 Qualifikator 11 Linien-Code 12 Qualifikator 13 Linien-Code 14 Qualifikator 15 Linien-Code 16 Qualifikator 17 Linien-Code 18 Qualifikator
			 */
			sbuf.append("200"); // 0-3
			sbuf.append("01"); // 3-5
			// Line number as six zero-padded digits, e.g. the 3rd line becomes 000003.
			sbuf.append(ABSUtil.getFixLengthLong(seqNo, 6, true)); // 5-11 item identifier
			sbuf.append(ABSUtil.getFixLengthString(" ", 3));
			sbuf.append(ABSUtil.getFixLengthLong(0, 6, true));
			sbuf.append(ABSUtil.getFixLengthString(" ", 3));

			long lineEAN = ilp.getProduct().getEANNumber();
			
			// The EAN is first zero-padded to 13 digits, then padded to the 35-character field.
			sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(lineEAN, 13, true), 35));
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));
			sbuf.append(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(ilp.getDummyNANNumber(), 13, true), 13)); // buyer article no
			sbuf.append(ABSUtil.getFixLengthString(" ", 22));
			sbuf.append(ABSUtil.getFixLengthString(ilp.getProduct().getCode(), 35));
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));
			// The product description is taken in the language of the business unit's plant.
			sbuf.append(ABSUtil.getFixLengthString(ilp.getProduct().getDescription(this.businessUnit.getPlant().getLanguage()).getDescription(), 35));
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));
			sbuf.append(ABSUtil.getFixLengthLong(0, 15, true)); // quantity per packaging unit
			sbuf.append(ABSUtil.getFixLengthLong(0, 15, true)); // quantity of units
			sbuf.append(ABSUtil.getFixLengthString("PCE", 3)); // quantity unit
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));
			sbuf.append(ABSUtil.getFixLengthString(" ", 3)); // price type code
			sbuf.append(ABSUtil.getFixLengthString(" ", 3));
			sbuf.append(ABSUtil.getFixLengthString(" ", 3));
			sbuf.append(ABSUtil.getFixLengthString(" ", 3));
			sbuf.append(ABSUtil.getFixLengthLong(0, 6, true)); // discount
			sbuf.append(ABSUtil.getFixLengthString("V", 3)); // type
			sbuf.append(ABSUtil.getFixLengthString(" ", 1));
			// Quantity with three implied decimals, e.g. 2.5 becomes 2500. The cast truncates
			// instead of rounding.
			sbuf.append(ABSUtil.getFixLengthLong((long)(ilp.getQuantity()*1000), 15, true));
			sbuf.append(ABSUtil.getFixLengthString(" ", 1)); 
			// The amount is rounded to cents, then scaled to three implied decimals, e.g. 12.35
			// becomes 1235 × 10 = 12350. Math.round before the ×10 keeps double error out of the
			// last digit.
			sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(ilp.getAmount(),2)*100)*10, 18, true));
			sbuf.append(ABSUtil.getFixLengthLong((long)(0)*10, 18, true));
			sbuf.append(ABSUtil.getFixLengthLong((long)(0)*10, 18, true));
			sbuf.append(ABSUtil.getFixLengthString(" ", 596));
			sbuf.append("\r\n");
			
			// A line without a wearer employment gets a blank name in the 210 remark record.
			String wearerName = "";
			if(ilp.getWearerEmployment()!=null)
				wearerName = ilp.getWearerEmployment().getWearer().getFullName();
			sbuf.append("210");
			sbuf.append("01"); // version
			sbuf.append("ZZZ"); // remark code
			sbuf.append(ABSUtil.getFixLengthString(wearerName, 70));
			sbuf.append(ABSUtil.getFixLengthString(" ", 70));
			sbuf.append(ABSUtil.getFixLengthString(" ", 70));
			sbuf.append(ABSUtil.getFixLengthString(" ", 70));
			sbuf.append(ABSUtil.getFixLengthString(" ", 70));
			sbuf.append(ABSUtil.getFixLengthString(" ", 70));
			sbuf.append(ABSUtil.getFixLengthString(" ", 666));
			sbuf.append("\r\n");

			/*
			 * TOTAL MOA N028
			 * 
			 * 0 Byte-Länge 1 Satzart 2 Version 3 Zusammenfassungsqualifikator 4 Amount-Qualifikator 5 Fremdsprachencode Heimatbetrag 6 Heimatbetrag Vorzeichen (+/-) 7 Kurs-Faktor 8 Kurs-Faktor Vorzeichen (+/-) 9 Währungskurs Vorzeichen (+/-) 10 Einheiten 11 Einheiten Vorzeichen (+/-) 12 Währungsqualificator 13 Referenz 14 Kontenqualificator 15 Nett-Qualifiktaor
			 */
			sbuf.append("280"); // 0-3
			sbuf.append("01"); // 3-5
			sbuf.append("AAA");
			// The residual value is first rounded to the currency's invoice decimals, then sent
			// with four implied decimals, e.g. 3.5 becomes 35000.
			double ddd =  ABSUtil.round(ilp.getResidualValue(), ilp.getCurrency().getInvoiceAmountDecimals());
			// residual value with four implied decimals
			long dddl = (long)ABSUtil.round(ddd*10000, 0);
			sbuf.append(ABSUtil.getFixLengthLong(dddl, 15, true));
			sbuf.append(ABSUtil.getFixLengthString("PCE", 3));
			sbuf.append(ABSUtil.getFixLengthLong(1000, 9, true));
			sbuf.append(ABSUtil.getFixLengthString(" ", 8));
			sbuf.append(ABSUtil.getFixLengthString(" ", 8));
			sbuf.append(ABSUtil.getFixLengthString(" ", 35));
		
			// A non-empty workstation code marks the line as taxable. Only then is the tax
			// percentage written; otherwise it is 0000. getWorkstationCode() must not return null
			// here or in the sum below.
			if (!ilp.getWorkstationCode().equals("")) {
				sbuf.append(ABSUtil.getFixLengthLong((long)(taxPerc*100), 4, true));
			}
			else {
				sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));
			}
			sbuf.append(ABSUtil.getFixLengthString(" ", 3));
			sbuf.append(ABSUtil.getFixLengthString(" ", 3));
			sbuf.append(ABSUtil.getFixLengthString(" ", 928));
			sbuf.append("\r\n");
			
			// Every line counts toward the net total, but only taxable lines count toward the VAT
			// base. Each amount is rounded to cents before it is added, matching the per-line
			// value written in the 200 record.
			totalAmountExclVAT += ABSUtil.round(ilp.getAmount(), 2); 
			if (!ilp.getWorkstationCode().equals("")) {
				totalTaxableAmount += ABSUtil.round(ilp.getAmount(), 2);
			}
		}

		// The sums are rounded again to cancel double drift accumulated over many lines.
		totalAmountExclVAT = ABSUtil.round(totalAmountExclVAT, 2);
		totalTaxableAmount = ABSUtil.round(totalTaxableAmount, 2);
		
		// VAT applies to the taxable part only, e.g. net 150.00, of which 100.00 is taxable at 19
		// %: VAT 19.00, gross 169.00.
		double vatAmount = ABSUtil.round((totalTaxableAmount*taxPerc)/100, 2);
		double bruttoAmount = ABSUtil.round(totalAmountExclVAT+vatAmount, 2);
						
		/*
		 * SUMMARY N036
		 * 
		 * 0 Byte-Länge 1 Satzart 2 Version 3 Rechnungszeilenanzahl 4 Anzahl Seiten 5 Gesamtsumme Warenrechnungsposten) 6 Gesamt Warenvolumen 7 Gesamtsumme 8 Gesamtsumme mit allen Steuern 9 Gesamtsumme ohne Steuern 10 Geschuldeter Betrag 11 Fixe Steuer 12 Fixe Steuer Vorzeichen (+/-) 13 Steuerlich relevant vor allen Steuern 14 Total Steuer 15 Total Steuer Vorzeichen (+/-) 16 Steuerlich relevant 17 Total Betrag Vorzeichen (+/-) 18 Gesamtsumme vor allen Steuern 19 Gesamtsummen- Vorzeichen (+/-) 20 Summe Gesamtsumme 21 Summe Gesamtsumme Vorzeichen (+/-) 22 Bruttogesamtsumme 23 Überversendbare 24 Zahlbetrag (Gesamtsumme) 25 Rundbetrag 26 Totalbeträge für Dienstleistungen 27 Jahr
		 */
		sbuf.append("400"); // 0-3
		sbuf.append("01"); // 3-5
		// invoice lines count
		sbuf.append(ABSUtil.getFixLengthLong(seqNo, 5, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 4, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// total amount excluding VAT
		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true));
		// VAT amount
		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(vatAmount, 2)*100)*10, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// total amount excluding VAT
		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// amount payable
		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(bruttoAmount, 2)*100)*10, 18, true));
		// rounded amount
		sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(bruttoAmount, 2)*100)*10, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL calendar year
		sbuf.append(ABSUtil.getFixLengthString(" ", 3));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// CL
		sbuf.append(ABSUtil.getFixLengthLong(0, 18, true));
		// Trailing blanks bring the summary record to its fixed length.
		sbuf.append(ABSUtil.getFixLengthString(" ", 459));
		sbuf.append("\r\n");

		// The totals are written back to the header. The VAT amount is stored through
		// setTotalMinusAdjustment, so callers reading that field after this call get the VAT.
		invoiceHeader.setTotalAmountExclVAT(totalAmountExclVAT);
		invoiceHeader.setTotalMinusAdjustment(vatAmount);
		
		return sbuf.toString(); 
	}

}

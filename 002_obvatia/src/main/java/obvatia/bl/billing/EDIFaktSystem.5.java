package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The SimpleDateFormat and DecimalFormat fields are not thread-safe. Prototype scope gives each
 * use its own instance.
 */
@Service
@Scope(value = "prototype")
public class EDIFaktSystem implements MethodObject{

    private ABSResourceBundle res1;
	/**
	 * The session is taken when the bean is created. The class is prototype-scoped, so each
	 * instance keeps its own session and its own format objects.
	 */
	protected Session session = AppServer.getCurrentSession();
	protected IPDContactPerson pdContactPerson;
	protected IPDInvoiceHeader pdInvoiceHeader;
	protected IPDInvoiceLine pdInvoiceLine;
	
	/**
	 * This format has no initial value and must be set before exporting, since it names the
	 * protocol files.
	 */
	protected SimpleDateFormat dateFormat;
    protected DecimalFormat floatFormat1 = new DecimalFormat("#,##0.00");
    protected SimpleDateFormat dateFormat1 = new SimpleDateFormat("dd.MM.yyyy");
    protected SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyyMMdd");
    protected SimpleDateFormat dateTimeFormat1 = new SimpleDateFormat("dd.MM.yyyy HH':'mm':'ss");
	
	protected BusinessUnit businessUnit;
	protected long ediGeneralInvNo;
	
    protected String charsetName = "";

	
	/**
	 * Writes the EDI records for all invoices of masterAccount between fromDate and toDate to
	 * exportFile. Invoices are grouped into one consolidated invoice per debtor, followed by one
	 * closing record with the grand totals. Two protocol files are also written to directory, and
	 * progress and messages go to pl and logFile.
	 */
	public void exportToEDIFaktSeeberger(String directory, ProxyCallbackProgressListener pl, OutputStreamWriter exportFile, OutputStreamWriter logFile, Customer masterAccount, Date fromDate, Date toDate) throws ServerArchipelException, IOException {
	    FileOutputStream fileStream1 = null;
	    OutputStreamWriter writer1 = null;
        FileOutputStream fileStream2 = null;
        OutputStreamWriter writer2 = null;
	    boolean invoiceExported;
	    
		try {
			// One general invoice number is drawn per run. It is drawn before any invoices are
			// read, so a run that finds no invoices still uses up a number.
			ediGeneralInvNo = AppServer.getInstance().getSSNextVal(businessUnit.getPlant(), "EDIGENERALINVNO", session.getLocale());
			Date today = new Date(System.currentTimeMillis());
			
            // Both protocol files are opened in overwrite mode and named by search name and
            // today's date. A second run on the same day replaces them. They are created even when
            // no invoices are found.
            File file = new File(directory, masterAccount.getSearchName()+"1_"+dateFormat.format(today)+".txt");
            fileStream1 = new FileOutputStream(file.getAbsolutePath(), false);
            writer1 = new OutputStreamWriter(fileStream1, charsetName);  
            
            file = new File(directory, masterAccount.getSearchName()+"2_"+dateFormat.format(today)+".txt");
            fileStream2 = new FileOutputStream(file.getAbsolutePath(), false);
            writer2 = new OutputStreamWriter(fileStream2, charsetName);
			
			// get invoices
            ArrayList invoices = this.pdInvoiceHeader.getInvoicesForEDIFaktSeeburger(masterAccount.getID(), fromDate, toDate);
            // With no invoices, only an error is logged. The two files stay empty and exportFile
            // gets no closing record.
            if (invoices != null && invoices.size() != 0) {
            	// write header
                writer2.write(ABSUtil.getFixLengthString(dateTimeFormat1.format(today), 24));
        		writer2.write(ABSUtil.getFixLengthString("Protokoll EDI-Rechnungen von " + this.businessUnit.getDescription(), 57));
        		writer2.write(ABSUtil.getFixLengthString("SEITE 1", 9)+"\r\n");
        		writer2.write(ABSUtil.getFixLengthString("", 24));
        		writer2.write(ABSUtil.getFixLengthString("", 66)+"\r\n");
        		
        		writer2.write(ABSUtil.getFixLengthString("ILN-RE-EMPFÄNGER", 20));
        		writer2.write(ABSUtil.getFixLengthString("MARKT", 12));
        		writer2.write(ABSUtil.getFixLengthString("RECHNUNGSNUMMER", 17));
        	    writer2.write(ABSUtil.getFixLengthString("RECHNUNGSDATUM", 16));
        	    writer2.write(ABSUtil.getFixLengthString("WÄHRUNG", 15));
        	    writer2.write(ABSUtil.getFixLengthString("NTO.BETRAG", 10)+"\r\n");                	
            	
            	ContactPerson contactPerson = this.pdContactPerson.getInvoiceContactPerson(masterAccount.getID());

            	// get tax %; one tax % is used for all invoices of one business unit and one customer
            	double taxPerc = this.pdInvoiceLine.getTaxPercForEDIFaktSeeburger(masterAccount.getID(), fromDate, toDate);
            	
            	double totalAmountExclVAT = 0;
                double totalVATAmount = 0;
                long minInvoiceNumber = -1;
                long maxInvoiceNumber = -1;
                Date lastMonday = null;
                
                // loop through invoices
                Iterator itInvoices = invoices.iterator();
                long lastDebtorID = -1;
                InvoiceHeader consolidatedHeader = null;
                invoiceExported = false;
                pl.setNoOfUnitsBar(invoices.size());  

                // alle Rechnungen mit Resttageswertlinie, umsatzsteuersatz egal
                ArrayList resValueInvoices = new ArrayList();
                String firstDebtorRemarkLine = "";
                String secondDebtorRemarkLine = "";
                
				while (itInvoices.hasNext()) {
					InvoiceHeader currentInvoice = (InvoiceHeader) itInvoices.next();
					pl.incrementBar();
					long debtorID = currentInvoice.getDebtor().getID();
					
					// Debtor muss eine gültige ILN haben
					if (currentInvoice.getDebtor().getIlnNumber() == 0) {
						this.showErrorMessage(pl, logFile, "\t" +res1.getString("Invoice") + " " + currentInvoice.getInvoiceNumber() + " " + res1.getString("not_exported_ILN") + " " + currentInvoice.getDebtor().getNumber());
						continue;
					}
					// Customer muss eine gültige ILN haben
					if (currentInvoice.getCustomer().getIlnNumber() == 0) {
						this.showErrorMessage(pl, logFile, "\t" +res1.getString("Invoice") + " " + currentInvoice.getInvoiceNumber() + " " + res1.getString("not_exported_ILN1") + " " + currentInvoice.getCustomer().getNumber());
						continue;
					}							

					// Debtor has changed			
					if (debtorID != lastDebtorID) {
						// first debtor
						if (lastDebtorID == -1) {
							// Remarkzeilen müssen existieren, sonst Warnung
							firstDebtorRemarkLine = this.getRemarkLine(currentInvoice.getDebtor().getRemark(), 1).trim();
							if (firstDebtorRemarkLine.equals("")) {
								this.showMessage(pl, logFile, this.res1.getString("Customer") + " " + currentInvoice.getDebtor().getNumber() + " " + currentInvoice.getDebtor().getName().trim() + " " + this.res1.getString("msgNoRemark"));
							}
							secondDebtorRemarkLine = this.getRemarkLine(currentInvoice.getDebtor().getRemark(), 2).trim();
							if (secondDebtorRemarkLine.equals("")) {
								this.showMessage(pl, logFile, this.res1.getString("Customer") + " " + currentInvoice.getDebtor().getNumber() + " " + currentInvoice.getDebtor().getName().trim() + " " + this.res1.getString("msgNoRemark2"));
							}
						}
						
						// write consolidated invoice
						if (consolidatedHeader != null && consolidatedHeader.getInvoiceLines() != null && consolidatedHeader.getInvoiceLines().size() != 0) {
							String invoiceText = this.getConsolidatedInvoiceSeebergerAsString(consolidatedHeader, fromDate, toDate, minInvoiceNumber, maxInvoiceNumber, lastMonday, taxPerc, firstDebtorRemarkLine);
							totalAmountExclVAT+=ABSUtil.round(consolidatedHeader.getTotalAmountExclVAT(), 2);
							totalVATAmount+=ABSUtil.round(consolidatedHeader.getTotalMinusAdjustment(), 2);
							exportFile.write(invoiceText);
							this.exportConsolidatedInvoiceSeeberger(writer2, consolidatedHeader, toDate);
						}
						
						// process residual value invoices of former Debtor
						if (resValueInvoices != null && resValueInvoices.size() > 0) {
							ArrayList amounts = this.processResidualValueInvoiceLinesSeeberger(pl, resValueInvoices, fromDate, toDate, exportFile, logFile, writer2, taxPerc, secondDebtorRemarkLine, true);
							if (amounts != null && amounts.size() == 2) {
								totalAmountExclVAT += ABSUtil.round(((Double) amounts.get(0)).doubleValue(), 2);
								totalVATAmount += ABSUtil.round(((Double) amounts.get(1)).doubleValue(), 2);
							}	
							resValueInvoices.clear();
						}
						
						this.showMessage(pl, logFile, this.res1.getString("msgProcessingInvoices") + " " + currentInvoice.getDebtor().getNumber());
						
						// Later debtors get their remark lines only after the previous debtor has
						// been written out.
						if (lastDebtorID != -1) {
							// Remarkzeilen müssen existieren, sonst Warnung
							firstDebtorRemarkLine = this.getRemarkLine(currentInvoice.getDebtor().getRemark(), 1).trim();
							if (firstDebtorRemarkLine.equals("")) {
								this.showMessage(pl, logFile, this.res1.getString("Customer") + " " + currentInvoice.getDebtor().getNumber() + " " + currentInvoice.getDebtor().getName().trim() + " " + this.res1.getString("msgNoRemark"));
							}
							secondDebtorRemarkLine = this.getRemarkLine(currentInvoice.getDebtor().getRemark(), 2).trim();
							if (secondDebtorRemarkLine.equals("")) {
								this.showMessage(pl, logFile, this.res1.getString("Customer") + " " + currentInvoice.getDebtor().getNumber() + " " + currentInvoice.getDebtor().getName().trim() + " " + this.res1.getString("msgNoRemark2"));
							}
						}
						
						lastDebtorID = debtorID;
						
						// invoice header
		    		    consolidatedHeader = new InvoiceHeader();
		    		    // Each debtor change draws a new number from the "EDIINVNUMBER" sequence,
		    		    // even if the header later gets no lines and is never written.
		    		    consolidatedHeader.setInvoiceNumber(AppServer.getInstance().getSSNextVal(this.businessUnit.getPlant(), "EDIINVNUMBER", session.getLocale()));
		    		    consolidatedHeader.setDebtor(currentInvoice.getDebtor());
		    		    // The debtor is used as the customer of the consolidated invoice as well.
		    		    consolidatedHeader.setCustomer(currentInvoice.getDebtor());
		    		    consolidatedHeader.setInvoiceDate(toDate);
		    		    consolidatedHeader.setStartDate(currentInvoice.getStartDate());
		    		    consolidatedHeader.setEndDate(currentInvoice.getEndDate());
		    		    consolidatedHeader.setInvoiceLines(new ArrayList());
		    		    // The invoice number range, the latest week date and the export flag are
		    		    // kept per debtor, so they are reset with each new consolidated header.
		    		    minInvoiceNumber = -1;
		    		    maxInvoiceNumber = -1;
		    		    lastMonday = null;
		    		    invoiceExported = false;						
					}
					else {
						if (consolidatedHeader != null) {
							if (currentInvoice.getStartDate() != null) {
								// When the debtor stays the same, the consolidated period widens
								// to the earliest start date and the latest end date seen. Null
								// dates on the invoice leave the period unchanged.
								if (consolidatedHeader.getStartDate() == null || (consolidatedHeader.getStartDate() != null && ABSUtil.compareSQLDates(consolidatedHeader.getStartDate(), currentInvoice.getStartDate()) > 0)) {
									consolidatedHeader.setStartDate(currentInvoice.getStartDate());
								}
							}
							if (currentInvoice.getEndDate() != null) {
								if (consolidatedHeader.getEndDate() == null || (consolidatedHeader.getEndDate() != null && ABSUtil.compareSQLDates(consolidatedHeader.getEndDate(), currentInvoice.getEndDate()) < 0)) {
									consolidatedHeader.setEndDate(currentInvoice.getEndDate());
								}
							}
						}
					}
					
					if (minInvoiceNumber == -1 || minInvoiceNumber > currentInvoice.getInvoiceNumber()) {
						minInvoiceNumber = currentInvoice.getInvoiceNumber();
					}
					if (maxInvoiceNumber == -1 || maxInvoiceNumber < currentInvoice.getInvoiceNumber()) {
						maxInvoiceNumber = currentInvoice.getInvoiceNumber();
					}
					ArrayList weekInvoices = this.pdInvoiceLine.getLinesForEDIFaktSeeburger(currentInvoice);
					
					// alle Rechnungen mit Resttageswertlinie, umsatzsteuersatz egal
					InvoiceLineProduct resValueInvoiceLines = this.pdInvoiceLine.getResidualLineForEDIFaktSeeburger(currentInvoice);
					boolean hasResValueLines = true;
					if (resValueInvoiceLines == null) {
						hasResValueLines = false;
					}

					// An invoice with a residual value line is collected for the residual pass and
					// still has its week lines exported below. The special flag marks whether that
					// line has a tax group.
					if (hasResValueLines) {
						// Resttageswertrechnung
						if (resValueInvoiceLines.getTaxGroup() != null) {
							currentInvoice.setSpecial(true);
						} else {
							currentInvoice.setSpecial(false);
						}
						resValueInvoices.add((InvoiceHeader)currentInvoice);
					}
					
					
					if (weekInvoices != null && weekInvoices.size() != 0) {
						Iterator itWInvoices = weekInvoices.iterator();
						while (itWInvoices.hasNext()) {
							InvoiceHeader weekInvoice = (InvoiceHeader) itWInvoices.next();
							// lastMonday ends up as the latest invoice date among the week
							// invoices of the current debtor.
							if (lastMonday == null || ABSUtil.compareSQLDates(lastMonday, weekInvoice.getInvoiceDate()) < 0) {
								lastMonday = weekInvoice.getInvoiceDate();
							}
							String invoiceText = this.getInvoiceSeebergerAsString(pl, logFile, consolidatedHeader, currentInvoice, weekInvoice, taxPerc);
	                        if (invoiceText != null) {
	                            exportFile.write(invoiceText);
	                            invoiceExported = true;
	                        }
						}
						if (invoiceExported) {
						    this.showMessage(pl, logFile, "\t" + res1.getString("Invoice") + " " + currentInvoice.getInvoiceNumber() + " " + res1.getString("successfully_exported"));
						}
						else {
							this.showMessage(pl, logFile, "\t" +res1.getString("Invoice") + " " + currentInvoice.getInvoiceNumber() + " " + res1.getString("not_exported_No_Line"));
						}
					}
					else {
						this.showMessage(pl, logFile, "\t" +res1.getString("Invoice") + " " + currentInvoice.getInvoiceNumber() + " " + res1.getString("not_exported_No_Lines"));
					}
				}
				
				
				// write last consolidated invoice
				if (consolidatedHeader != null && consolidatedHeader.getInvoiceLines() != null && consolidatedHeader.getInvoiceLines().size() != 0) {
					String invoiceText = this.getConsolidatedInvoiceSeebergerAsString(consolidatedHeader, fromDate, toDate, minInvoiceNumber, maxInvoiceNumber, lastMonday, taxPerc, firstDebtorRemarkLine);
					totalAmountExclVAT+=ABSUtil.round(consolidatedHeader.getTotalAmountExclVAT(), 2);
					totalVATAmount+=ABSUtil.round(consolidatedHeader.getTotalMinusAdjustment(), 2);
					exportFile.write(invoiceText);
					this.exportConsolidatedInvoiceSeeberger(writer2, consolidatedHeader, toDate);
				}
				// write last set of Residual-Value-Invoices
				if (resValueInvoices != null && resValueInvoices.size() > 0) {
					ArrayList amounts = this.processResidualValueInvoiceLinesSeeberger(pl, resValueInvoices, fromDate, toDate, exportFile, logFile, writer2, taxPerc, secondDebtorRemarkLine, false);
					if (amounts != null && amounts.size() == 2) {
						totalAmountExclVAT += ABSUtil.round(((Double) amounts.get(0)).doubleValue(), 2);
						totalVATAmount += ABSUtil.round(((Double) amounts.get(1)).doubleValue(), 2);
					}
					resValueInvoices.clear();
				}				
				
				// condensed invoice header
				double totalBrutto = ABSUtil.round(totalAmountExclVAT + totalVATAmount, 2);
				StringBuffer sbuf = new StringBuffer(1000);
				sbuf.append("500");
				sbuf.append("01");
				sbuf.append("393");
				// The closing record's fields must keep these exact widths. The filler completes
				// the fixed record length before the CRLF.
				sbuf.append(ABSUtil.getFixLengthString(""+ediGeneralInvNo, 17));
				sbuf.append(dateFormat2.format(toDate));
				sbuf.append("0"); //process control
				sbuf.append(ABSUtil.getFixLengthLong(this.businessUnit.getILNNumber(), 13, true)); // ILN vendor
				sbuf.append(ABSUtil.getFixLengthLong(masterAccount.getIlnNumber(), 13, true)); // ILN customer
				sbuf.append(ABSUtil.getFixLengthLong(this.businessUnit.getILNNumber(), 13, true)); // ILN invoicer
				sbuf.append(ABSUtil.getFixLengthLong(masterAccount.getIlnNumber(), 13, true)); // ILN payer
				// The tax rate goes out as hundredths of a percent, and the cast truncates. For
				// example, 19.0 becomes 1900 and 7.5 becomes 750, padded to 4 digits.
				sbuf.append(ABSUtil.getFixLengthLong(((long)(taxPerc*100)), 4, true));
				sbuf.append(ABSUtil.getFixLengthLong(0L, 18, true)); // tax-free gross amount
				sbuf.append(ABSUtil.getFixLengthLong(0L, 18, true)); // freight charge
				sbuf.append(ABSUtil.getFixLengthLong(0L, 18, true)); // other charges
				sbuf.append(ABSUtil.getFixLengthLong(0L, 4, true)); // charges tax rate
				sbuf.append(ABSUtil.getFixLengthLong(0L, 18, true)); // freight discount
				sbuf.append(ABSUtil.getFixLengthLong(0L, 18, true)); // other discounts
				sbuf.append(ABSUtil.getFixLengthLong(0L, 18, true)); // total amount discount tax rate
				sbuf.append(ABSUtil.getFixLengthLong(0L, 4, true)); // discount tax rate
				sbuf.append(ABSUtil.getFixLengthLong(0L, 18, true)); // freight allowance
				sbuf.append(ABSUtil.getFixLengthLong(0L, 18, true)); // other allowance
				sbuf.append(ABSUtil.getFixLengthLong(0L, 18, true)); // total amount allowance - tax rate
				// Amounts go out in tenths of a cent: rounded to cents, times 100, then times 10.
				// For example, 1234.56 becomes 123456, then 1234560, zero-padded to 18 digits.
				sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalBrutto, 2)*100)*10, 18, true));  // gross amount
				sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalVATAmount, 2)*100)*10, 18, true));  // VAT-amount
				sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalAmountExclVAT, 2)*100)*10, 18, true));  // net amount
				sbuf.append(ABSUtil.getFixLengthLong(Math.round(ABSUtil.round(totalBrutto, 2)*100)*10, 18, true));  // amount payable - incl. VAT
				sbuf.append("EUR"); //currency code
				sbuf.append(ABSUtil.getFixLengthLong(0L, 12, true)); // invoice data agreement
				sbuf.append(ABSUtil.getFixLengthString(" ", 35)); // Bestellnummer
				sbuf.append(ABSUtil.getFixLengthString(" ", 8)); // Auftragsdatum
				sbuf.append(ABSUtil.getFixLengthString(" ", 8)); // Gültig von
				sbuf.append(ABSUtil.getFixLengthString(" ", 8)); // Gültig bis
				sbuf.append(ABSUtil.getFixLengthString(" ", 618)); // Filler
				
				sbuf.append("\r\n");
				
				// write this data to the export file, followed by an end-of-file character
				exportFile.write(sbuf.toString());
				// Character 26 is written after the closing record, so it must stay the last thing
				// written to exportFile.
				exportFile.write(26);

				this.exportCondensedInvoiceSeeberger(writer1, this.businessUnit, masterAccount, toDate, ediGeneralInvNo, totalAmountExclVAT, taxPerc, totalVATAmount, totalBrutto, contactPerson);
				
				
		        // 68+10+12 keeps the totals aligned with the 90-character protocol layout.
		        writer2.write(ABSUtil.getFixLengthString("", 68));
		        writer2.write(ABSUtil.getFixLengthString("SUMME", 10));
		        writer2.write(ABSUtil.LeftPad(floatFormat1.format(ABSUtil.round(totalAmountExclVAT, 2)), 12)+"\r\n");
		        
		        writer2.write(ABSUtil.getFixLengthString("", 68));
		        writer2.write(ABSUtil.getFixLengthString("ENDSUMMEN", 10)+"\r\n");
		        
		        writer2.write(ABSUtil.getFixLengthString("", 68));
		        writer2.write(ABSUtil.getFixLengthString("SUMME", 10));
		        writer2.write(ABSUtil.LeftPad(floatFormat1.format(ABSUtil.round(totalAmountExclVAT, 2)), 12)+"\r\n");
		        
        		writer2.write("* * * * * ENDE DES BERICHTS * * * * *\r\n");
        		
            }
            else {
            	this.showErrorMessage(pl, logFile, res1.getString("No_Invoice_found_"));
            }
		} finally {
		    try {
		        if (writer1 != null) writer1.close();
	            if (fileStream1 != null) fileStream1.close();
	            if (writer2 != null) writer2.close();
	            if (fileStream2 != null) fileStream2.close();
		    } catch (Exception ex) {
		        try {
		            ExceptionHandlerServer.handle(ex, "", "", false, true);
		        } catch (Exception e) {		
		        }
		    }
		}
		
	}

	
	/**
	 * This writes one protocol line per consolidated invoice, in the same column widths as the
	 * header written in exportToEDIFaktSeeberger.
	 */
	private void exportConsolidatedInvoiceSeeberger(OutputStreamWriter osw, InvoiceHeader invoiceHeader, Date toDate) throws java.io.IOException {
        // The ILN is zero-padded to 13 digits and then padded to the 20-character protocol column.
        osw.write(ABSUtil.getFixLengthString(ABSUtil.getFixLengthLong(invoiceHeader.getDebtor().getIlnNumber(), 13, true), 20));
        osw.write(ABSUtil.getFixLengthString(invoiceHeader.getDebtor().getSearchName(), 12));
        osw.write(ABSUtil.getFixLengthString(""+invoiceHeader.getInvoiceNumber(), 17));
        osw.write(ABSUtil.getFixLengthString(dateFormat1.format(toDate), 16));
        osw.write(ABSUtil.getFixLengthString("  EUR  ", 15));
        // The net amount column is 10 characters, so amounts with more formatted characters than
        // that may not fit the width.
        osw.write(ABSUtil.LeftPad(floatFormat1.format(ABSUtil.round(invoiceHeader.getTotalAmountExclVAT(), 2)), 10)+"\r\n");	   
	}
	
}

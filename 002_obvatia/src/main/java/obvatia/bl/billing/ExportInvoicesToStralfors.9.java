package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.scan.IGarmentChargesAppxRptStralfors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ExportInvoicesToStralfors implements MethodObject {
	
	private long numberOfRecordsPerPlant = 0;
	private long numberOfRecordsPerPayBy = 0;
	private long numberOfInvoicesPerPayBy = 0;
	private long numberOfRecordsPerInvoice = 0;
	
	private int plantSeqNr = 0;
	
	private int year1 = 0;
	private int year2 = 0;
	private int year3 = 0;
	private int year4 = 0;
	private int year5 = 0;
	private int year6 = 0;
	private int week1 = 0;
	private int week2 = 0;
	private int week3 = 0;
	private int week4 = 0;
	private int week5 = 0;
	private int week6 = 0;
	
	private String getTaxInvoiceLineRecord(InvoiceLine il, int envelopeNr, long invoiceSeqNr) {
		
		// Every line record raises three counters: per invoice, per plant and per pay-by. Pay-by
		// records (PD/PT) raise only the plant and pay-by counters.
		numberOfRecordsPerInvoice++;
		numberOfRecordsPerPlant++;
		numberOfRecordsPerPayBy++;
		
		String sbuff = "TX|";			
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
		sbuff += formatNumber(invoiceSeqNr, 4, false, true) + "|";
		
		// Only InvoiceLineVarious carries a percentage and an amount. Any other line writes one
		// separator and an empty last field, so the record has one field fewer than in the various
		// case.
		if(il instanceof InvoiceLineVarious) {
			InvoiceLineVarious ilv = (InvoiceLineVarious)il;
			sbuff += formatAmount(ilv.getPercentage(), 6, false) + "|";
			sbuff += formatAmount(ilv.getAmount(), 10, false);
		} else {
			sbuff += "|";
			sbuff += "";			
		}	
		
		// Each record is one CRLF-terminated line with fields separated by '|', and the record
		// type code comes first.
		return sbuff += "\r\n";
	}
	
	private String getCostCentreRecord(CostCenterReport cri, int envelopeNr,
			long invoiceSeqNr, int invoicePart, int businessUnitSeqNr,
			int delToCustSeqNr, int appendixPart, int costCentreSeqNr) {
		
		numberOfRecordsPerInvoice++;
		numberOfRecordsPerPlant++;
		numberOfRecordsPerPayBy++;
		
		String sbuff = "CC|";
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
		sbuff += formatNumber(invoiceSeqNr, 4, false, true) + "|";
		sbuff += formatNumber(invoicePart, 3, false, true) + "|";
		// The first four key fields (plant, envelope, invoice, part) pass false as the third flag
		// to formatNumber, while the nested sequence numbers pass true.
		sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(delToCustSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(costCentreSeqNr, 2, true, true) + "|";
		
		sbuff += formatString(cri.getCostCenter().getCode(), 6) + "|";		
		sbuff += formatString(cri.getCostCenter().getDescription(), 30) + "|";	
		
		sbuff += formatAmount(cri.getAmount(), 12, false);
		
		return sbuff += "\r\n";
	}
	
	private String getGarmentChargeRecord(int envelopeNr, long invoiceSeqNr, int invoicePart,
			int businessUnitSeqNr, int delToCustSeqNr, int garmChargeSeqNr, int reportType, Object obj) {
		
		numberOfRecordsPerInvoice++;
		numberOfRecordsPerPlant++;
		numberOfRecordsPerPayBy++;
		
		String sbuff = "GC|";
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
		sbuff += formatNumber(invoiceSeqNr, 4, false, true) + "|";
		sbuff += formatNumber(invoicePart, 3, false, true) + "|";
		sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(delToCustSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(garmChargeSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(reportType , 1, true, true) + "|";
		
		// The caller must pass an object that implements IGarmentChargesAppxRptStralfors; anything
		// else fails the cast with a ClassCastException.
		sbuff += formatNumber(( (IGarmentChargesAppxRptStralfors)obj).getYear(), 4, true, true) + "|";
		sbuff += formatNumber((((IGarmentChargesAppxRptStralfors)obj).getWeek()), 2, true, true) + "|";
		sbuff += formatNumber((((IGarmentChargesAppxRptStralfors)obj).getDepartmentNumber()), 12, true, true) + "|";
		sbuff += formatString((((IGarmentChargesAppxRptStralfors)obj).getDepartmentDesc()), 40) + "|";
		 		
		return sbuff += "\r\n";
	}
	
	private String getGarmentChargeTrailerRecord(int envelopeNr, long invoiceSeqNr, int invoicePart,
			int businessUnitSeqNr, int delToCustSeqNr, int garmChargeSeqNr, int reportType, double total) {
		
		numberOfRecordsPerInvoice++;
		numberOfRecordsPerPlant++;
		numberOfRecordsPerPayBy++;
		
		String sbuff = "GT|";
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
		sbuff += formatNumber(invoiceSeqNr, 4, false, true) + "|";
		sbuff += formatNumber(invoicePart, 3, false, true) + "|";
		sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(delToCustSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(garmChargeSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(reportType , 1, true, true) + "|";
		sbuff += formatAmount(total , 12, false) + "|";
		
		return sbuff += "\r\n";
	}
	
	private String getCostCentreGroupRecord(CostCenterReport cri, int envelopeNr,
			long invoiceSeqNr, int invoicePart, int businessUnitSeqNr, int delToCustSeqNr, int appendixPart, int costCentreSeqNr) {
		
		numberOfRecordsPerInvoice++;
		numberOfRecordsPerPlant++;
		numberOfRecordsPerPayBy++;
		
		String sbuff = "CG|";
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
		sbuff += formatNumber(invoiceSeqNr, 4, false, true) + "|";
		sbuff += formatNumber(invoicePart, 3, false, true) + "|";
		sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(delToCustSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(costCentreSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(cri.getInvoiceLine().getInvoiceLineType().getType(), 2, false, true) + "|";
		sbuff += formatString(getDescription(cri.getInvoiceLine().getInvoiceLineType(), cri.getInvoiceLine().getInvoiceHeader().getDebtor().getLanguage()), 40) + "|";
		
		sbuff += formatAmount(cri.getAmount(), 12, false);		
		
		return sbuff += "\r\n";
	}
	
	private String getCostCentreDetailRecord(CostCenterReport cri, int envelopeNr,
			long invoiceSeqNr, int invoicePart, int businessUnitSeqNr, int delToCustSeqNr, int appendixPart, int costCentreSeqNr, double sumQty, double sumAmt, double[] qtyPerWeek) {
		
		numberOfRecordsPerInvoice++;
		numberOfRecordsPerPlant++;
		// Unlike the other record builders, this one also clears the pay-by invoice count, so
		// every CD record written before the pay-by trailer sets that count back to zero.
		numberOfInvoicesPerPayBy = 0;
		numberOfRecordsPerPayBy++;
		
		String sbuff = "CD|";
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
		sbuff += formatNumber(invoiceSeqNr, 4, false, true) + "|";
		sbuff += formatNumber(invoicePart, 3, false, true) + "|";
		sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(delToCustSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(costCentreSeqNr, 2, true, true) + "|";
		sbuff += formatNumber(cri.getInvoiceLine().getInvoiceLineType().getType(), 2, false, true) + "|";
	
		String hlp = "";
		String sizeCode = "";
		String finishingMethodCode = "";
		
		InvoiceLine il = cri.getInvoiceLine();
		if(il instanceof InvoiceLineProduct) { 
			// Lines of type 10 leave the code field empty, while the other product lines print
			// their own code.
			if(il.getInvoiceLineType().getType() == 10)
				hlp = "";
			else
				hlp = il.getCode();
			
			sizeCode = ((InvoiceLineProduct)il).getSizeDefinition() != null ? ((InvoiceLineProduct)il).getSizeDefinition().getCode() : "";
			finishingMethodCode = ((InvoiceLineProduct)il).getFinishingMethod() != null ? ((InvoiceLineProduct)il).getFinishingMethod().getCode() : "";
		}	
		sbuff += formatString(hlp, 12) + "|" ;
		sbuff += formatString(sizeCode, 12) + "|" ;
		sbuff += formatString(finishingMethodCode, 6) + "|" ;
		
		// Line types 6 and 12 take their text from the subtype description, and product lines use
		// the line description. Every other line uses its plain description.
		if((il.getInvoiceLineType().getType() == 12) || (il.getInvoiceLineType().getType() == 6))
			hlp = il.getInvoicelineSubTypeDescription();
		else
			if(il instanceof InvoiceLineProduct)
				hlp = getLineDescription(il, null);
			else
				hlp = il.getDescription();
		sbuff += formatString(hlp, 100) + "|";
		
		hlp = "";
		// The delivery scheme code is printed only for product lines of type 1 whose subtype is 0.
		// All other lines get an empty field.
		if((il instanceof InvoiceLineProduct) && (il.getInvoiceLineType().getType() == 1) && (il.getInvoiceLineSubType() == 0L))
			hlp = ((InvoiceLineProduct)il).getDeliverySchemeCode();
		sbuff += formatString(hlp, 6) + "|";
		
		double qty1 = 0.;
		double qty2 = 0.;
		double qty3 = 0.;
		double qty4 = 0.;
		double qty5 = 0.;
		double qty6 = 0.;
		// Direct invoices, and lines with no per-week quantities, still write six empty fields, so
		// the field positions after them stay the same as in the filled case.
		if(isDirectInvoice(il.getInvoiceHeader()) || (qtyPerWeek == null)) {
			sbuff += "|";
			sbuff += "|";
			sbuff += "|";
			sbuff += "|";
			sbuff += "|";
			sbuff += "|";
		} else {
			
			// For a manual invoice the whole summed quantity goes into the sixth week column, and
			// the five columns before it stay 0.
			if(isManualInvoice(il.getInvoiceHeader()))
				qty6 = sumQty;
			else {			
				// Week column n is filled only when both year n and week n are positive and the
				// array holds at least n entries. Otherwise the column stays 0, and a short array
				// leaves the later columns at 0 without an index error.
				if((year1 > 0) && (week1 > 0) && (qtyPerWeek.length >= 1))
					qty1 = qtyPerWeek[0];
				if((year2 > 0) && (week2 > 0) && (qtyPerWeek.length >= 2))
					qty2 = qtyPerWeek[1];
				if((year3 > 0) && (week3 > 0) && (qtyPerWeek.length >= 3))
					qty3 = qtyPerWeek[2];
				if((year4 > 0) && (week4 > 0) && (qtyPerWeek.length >= 4))
					qty4 = qtyPerWeek[3];
				if((year5 > 0) && (week5 > 0) && (qtyPerWeek.length >= 5))
					qty5 = qtyPerWeek[4];
				if((year6 > 0) && (week6 > 0) && (qtyPerWeek.length >= 6))
					qty6 = qtyPerWeek[5];
			}			
			sbuff += formatQuantity(qty1, 4, false) + "|";
			sbuff += formatQuantity(qty2, 4, false) + "|";
			sbuff += formatQuantity(qty3, 4, false) + "|";
			sbuff += formatQuantity(qty4, 4, false) + "|";
			sbuff += formatQuantity(qty5, 4, false) + "|";
			sbuff += formatQuantity(qty6, 4, false) + "|";
		}
		sbuff += formatQuantity(sumQty, 5, false) + "|";		
		
		sbuff += "|";
		
		// A zero price on a line of type 6, 12 or 16 is written as eight blank characters rather
		// than a formatted zero amount. A zero price on any other type is still formatted as an
		// amount.
		if(((il.getInvoiceLineType().getType() == 12) || (il.getInvoiceLineType().getType() == 6) || (il.getInvoiceLineType().getType() == 16)) && (cri.getInvoiceLine().getPrice() == 0.))		
			sbuff += formatString("", 8) + "|";
		else
			sbuff += formatAmount(cri.getInvoiceLine().getPrice(), 8, false)+ "|";
		sbuff += "|";
		
		sbuff += formatAmount(sumAmt, 10, false);		
		
		return sbuff += "\r\n";
	}
	
	private String getPayByTrailerRecord(int envelopeNr) {
		
		numberOfRecordsPerPlant++;
		numberOfRecordsPerPayBy++;
		
		String sbuff = "PT|";
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
		// The invoice count printed here is whatever value is left at this point; any CD record
		// written earlier under this pay-by has already set it back to zero.
		sbuff += formatNumber(numberOfInvoicesPerPayBy, 4, false, true) + "|";
		// The count includes this PT record itself, because the counter is raised above before the
		// value is formatted.
		sbuff += formatNumber(numberOfRecordsPerPayBy, 4, false, true);		
		
		return sbuff += "\r\n";
	}
	
	private String getPayByDetailRecord(InvoiceHeader parent, InvoiceHeader child, int envelopeNr) {
		
		numberOfRecordsPerPlant++;
		numberOfRecordsPerPayBy++;
		
		String sbuff = "PD|";
		sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
		sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
		String hlp = "";
		// The service employee name stays empty when either the customer or its service employee
		// is null. The other child fields read below have no such null check.
		if((child.getCustomer() != null) && (child.getCustomer().getServiceEmployee() != null))
				hlp = child.getCustomer().getServiceEmployee().getName(); 
		sbuff += formatString(hlp, 40) + "|";
		sbuff += formatString(child.getSplitUpDesc(), 30) + "|";
		sbuff += formatNumber(child.getDebtor().getNumber(), 12, false, true) + "|";
		hlp = "";
		// The invoice number comes from the parent when one is given, so a split child is shown
		// under its parent's number. Otherwise the child's own number is used.
		if(parent != null)
			hlp = getFormattedInvoiceNumber(parent);
		else
			hlp = getFormattedInvoiceNumber(child);
		sbuff += formatString(hlp, 16) + "|";
		sbuff += formatString(child.getInvoiceBusinessUnit().getDivision().getCode(), 6) + "|";
		sbuff += formatString(child.getInvoiceBusinessUnit().getDescription(), 30) + "|";
		sbuff += formatString(child.getInvoiceBusinessUnit().getPlant().getPhoneNo(), 15) + "|";
		sbuff += formatAmount(child.getTotalAmountExclVAT(), 12, false) + "|";
		sbuff += formatAmount(child.getPayThisAmount(), 12, false);		
		
		return sbuff += "\r\n";
	}

}

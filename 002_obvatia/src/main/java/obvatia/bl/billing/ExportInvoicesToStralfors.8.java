package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNoteLine;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each export its own instance, which matters because the record counters,
 * week/year columns and running totals are mutable fields shared by all the record methods.
 */
@Service
@Scope("prototype")
public class ExportInvoicesToStralfors implements MethodObject {

    private long numberOfRecordsPerPlant = 0;
    private long numberOfRecordsPerPayBy = 0;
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
    private double totalResidualValue = 0;
    private double totalRepairs = 0;
    private double totalRestockingFee = 0;
    private double totalEmblems = 0;
    private double totalSales = 0;
    private double totalPrepCharge = 0;
    private double totalGarmentCharge = 0;

    private String getDeloNoteGroupRecord(
    		PackingNoteLine pnl,
            int envelopeNr,
            long invoiceSeqNr,
            int invoicePart,
            int businessUnitSeqNr,
            int delToCustSeqNr,
            int noteSeqNr,
            int appendixtype,
            String connectedNotes,
    		double totalAmount) {

        // Every record writer bumps the invoice, plant and pay-by counters by one, so the counts
        // equal the number of lines written at each level; a new record type must do the same or
        // the counts drift.
        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "DN|";

        sbuff += formatNumber(plantSeqNr, 2, false, true) + '|';

        sbuff += formatNumber(envelopeNr, 4, false, true) + '|';

        sbuff += formatNumber(invoiceSeqNr, 4, false, true) + '|';

        sbuff += formatNumber(invoicePart, 3, false, true) + '|';

        sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + '|';

        sbuff += formatNumber(delToCustSeqNr, 2, true, true) + '|';

        sbuff += formatNumber(noteSeqNr, 3, true, true) + '|';

        String hlp = "";

        // A consignment note ID of -1 means the packing note has no consignment note; this check
        // is made three times in this method and must agree each time.
        if (pnl.getPackingNote().getConsignmentNoteID() != -1L) {

            hlp = "Consignment Note";

        } else if (pnl.getPackingNote().getOrigin() == 3){

            hlp = "Correction ticket";

        } else {

            hlp = "Delivery note";

        }

        sbuff += formatString(hlp, 25) + '|';

        sbuff += formatDate(pnl.getPackingNote().getDeliveryDate()) + '|';

        sbuff += formatNumber(pnl.getPackingNote().getNoteNumber(), 12, false, true) + '|';

        // For consignment notes the caller-supplied total is written instead of the note's own
        // amount excluding VAT.
        if (pnl.getPackingNote().getConsignmentNoteID() != -1L) {

            sbuff += formatAmount(totalAmount, 12, false) + '|';

        }else {

            sbuff += formatAmount(pnl.getPackingNote().getTotalAmountExcludingVat(), 12, false) + '|';
        }
        // Appendix types 1, 2 and 4 get one blank 1000-character field and types 12 and 23 get the
        // remark; any other type gets neither, so the field count of a DN record depends on the
        // appendix type.
        if ((appendixtype == 1) 
            || (appendixtype == 2)
            || (appendixtype == 4)) {
           sbuff +=  formatString("", 1000);
        }
        
        if ((appendixtype == 12)
            || (appendixtype == 23)) {
            sbuff +=  formatString(pnl.getPackingNote().getRemark(), 1000);
        }

        // The connected-notes field is always written, blank unless there is a consignment note,
        // after any appendix-type field above and with no separator before it.
        if (pnl.getPackingNote().getConsignmentNoteID() != -1L) {
               sbuff +=  formatString(connectedNotes, 1000);
        }
        else {
    		sbuff +=  formatString("", 1000);
    	}
        // Records end with CRLF regardless of platform.
        sbuff += "\r\n";

        
        return sbuff;
    }

    private String getDeloNoteDetailRecord(PackingNoteLine pnl,
                                          Language lang,
					                      int envelopeNr,
                                          long invoiceSeqNr,
                                          int invoicePart,
                                          int businessUnitSeqNr,
                                          int delToCustSeqNr,
    					 				  int noteSeqNr) {


        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "DD|";
        sbuff += formatNumber(plantSeqNr, 2, false, true) + '|';
        sbuff += formatNumber(envelopeNr, 4, false, true)  + '|';
        sbuff += formatNumber(invoiceSeqNr, 4, false, true) + '|';
        sbuff += formatNumber(invoicePart, 3, false, true)  + '|';
        sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + '|';
        sbuff += formatNumber(delToCustSeqNr, 2, true, true) + '|';
        sbuff += formatNumber(noteSeqNr, 3, true, true) + '|';

        String hlp = "";
        // A custom code that is null, empty or only whitespace falls back to the product code; a
        // non-blank custom code is written untrimmed.
        if (pnl.getCustomCode() != null && !"".equals(pnl.getCustomCode().trim())) {
            //use custom code
            hlp = pnl.getCustomCode();
        }
        else {
            hlp = pnl.getProduct().getCode();
        }

        sbuff += formatString(hlp, 12) + '|';
        hlp = getPackingNoteLineDescription(pnl, lang);
        sbuff += formatString(hlp, 100) + '|';

        // A null price is written as 0 rather than left blank.
        double thePrice = 0;
        if (pnl.getPrice() != null) {
            thePrice = pnl.getPrice();
        }
        sbuff += formatAmount(thePrice, 10, false) + '|';
        sbuff += formatNumber(pnl.getDeliveredAmount(), 6, false, false) + '|';
        sbuff += formatAmount(pnl.getAmount(), 12, false) + '|';

        // The discount is the last DD field, so no separator follows it.
        sbuff += formatAmount(pnl.getDiscount(), 6, false);
        sbuff += "\r\n";
        return sbuff;
    }

    private String getInvoiceAppendixRecord(int envelopeNr,
                                            long invoiceSeqNr,
                                            int appendixPart,
                                            int appendixType) {

        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "AX|";
        sbuff += formatNumber(plantSeqNr, 2, false, true)  + '|';
        sbuff += formatNumber(envelopeNr, 4, false, true)  + '|';
        sbuff += formatNumber(invoiceSeqNr, 4, false, true) + '|';
        sbuff += formatNumber(appendixPart, 3, false, true)  + '|';
        sbuff += formatNumber(appendixType, 2, true, true);
        sbuff += "\r\n";
        return sbuff;
    }

    private String getInvoiceAppendixTrialRecord(int envelopeNr,
                                                long invoiceSeqNr,
                                                int appendixPart,
                                                int appendixType) {


        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        // totalGarmentCharge is never reset here and grows by the six running totals on every AT
        // record, while those six are zeroed below; so it accumulates across all appendix trial
        // records written by this instance.
        totalGarmentCharge += totalResidualValue + totalRestockingFee + totalSales + totalPrepCharge + totalRepairs + totalEmblems;
        String sbuff = "AT|";
        sbuff += formatNumber(plantSeqNr, 2, false, true)  + '|';
        sbuff += formatNumber(envelopeNr, 4, false, true)  + '|';
        sbuff += formatNumber(invoiceSeqNr, 4, false, true) + '|';
        sbuff += formatNumber(appendixPart, 3, false, true)  + '|';
        sbuff += formatNumber(appendixType, 2, true, true) + '|';
        sbuff += formatAmount(totalResidualValue, 12, false) + '|';
        sbuff += formatAmount(totalRestockingFee, 12, false) + '|';
        sbuff += formatAmount(totalSales, 12, false) + '|';
        sbuff += formatAmount(totalPrepCharge, 12, false) + '|';
        sbuff += formatAmount(totalRepairs, 12, false) + '|';
        sbuff += formatAmount(totalEmblems, 12, false)+ '|';
        // This total is recomputed from the six fields before they are zeroed, so it matches the
        // sum added to totalGarmentCharge above.
        sbuff += formatAmount(totalResidualValue + totalRestockingFee + totalSales + totalPrepCharge + totalRepairs + totalEmblems, 12, false)+ '|';
        
        // The per-category totals are cleared only after being written, so each AT record reports
        // what was accumulated since the previous AT record.
        totalResidualValue = 0;
        totalRestockingFee = 0;
        totalSales = 0;
        totalPrepCharge = 0;
        totalRepairs = 0;
        totalEmblems = 0;
        
        sbuff += "\r\n";
        return sbuff;
    }

    private String getInvoiceLineTypeRecord(InvoiceLine il,
                                            int envelopeNr,
                                            long invoiceSeqNr,
                                            int invoicePart,
                                            int businessUnitSeqNr,
                                            int delToCustSeqNr) {

        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "IG|";
        sbuff += formatNumber(plantSeqNr, 2, false, true)  + '|';
        sbuff += formatNumber(envelopeNr, 4, false, true)  + '|';
        sbuff += formatNumber(invoiceSeqNr, 4, false, true) + '|';
        sbuff += formatNumber(invoicePart, 3, false, true)  + '|';
        sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + '|';
        sbuff += formatNumber(delToCustSeqNr, 2, true, true) + '|';
        sbuff += formatNumber(il.getInvoiceLineType().getType(), 2, false, true) + '|';

        // For types 12 and 6 the group heading takes the subtype description; the IL record below
        // does the reverse and uses the type description for these types.
        if ((il.getInvoiceLineType().getType() == 12  ||
             il.getInvoiceLineType().getType() == 6)) {
            sbuff += formatString(il.getInvoicelineSubTypeDescription(), 40);
        } else {
            sbuff += formatString(getDescription(il.getInvoiceLineType(), il.getInvoiceHeader().getDebtor().getLanguage()), 40);
        }

        sbuff += "\r\n";

        return sbuff;
    }

    private String getInvoiceLineRecord(InvoiceLine il,
                                        int envelopeNr,
                                        long invoiceSeqNr,
                                        int invoicePart,
                                        int businessUnitSeqNr,
                                        int delToCustSeqNr,
                                        int invoiceLineSeqNr,
                                        DeliveryScheme deliveryScheme) {


        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;

        String sbuff = "IL|";
        sbuff += formatNumber(plantSeqNr, 2, false, true)  + '|';
        sbuff += formatNumber(envelopeNr, 4, false, true)  + '|';
        sbuff += formatNumber(invoiceSeqNr, 4, false, true) + '|';
        sbuff += formatNumber(invoicePart, 3, false, true) + '|';
        sbuff += formatNumber(businessUnitSeqNr, 2, true, true) + '|';
        sbuff += formatNumber(delToCustSeqNr, 2, true, true) + '|';
        sbuff += formatNumber(il.getInvoiceLineType().getType(), 2, false, true) + '|';
        sbuff += formatNumber(invoiceLineSeqNr, 3, false, true) + '|';

        String hlp = "";
        // Only product lines carry a code, and type 10 product lines leave it blank; every other
        // line gets an empty 12-character field.
        if (il instanceof InvoiceLineProduct) {
            if (il.getInvoiceLineType().getType() == 10) {
                hlp = "";
            } else {
                hlp = il.getCode();
            }
        }
        sbuff += formatString(hlp, 12) + '|';

        if ((il.getInvoiceLineType().getType() == 12  ||
             il.getInvoiceLineType().getType() == 6)) {
            hlp = getDescription(il.getInvoiceLineType(), il.getInvoiceHeader().getDebtor().getLanguage());
        } else {
            if (il instanceof InvoiceLineProduct) {
                // if this is a product invoice line then use
                // the generated description
                hlp = getLineDescription(il, deliveryScheme);
            } else { 
                hlp = il.getDescription();
            }
        }

        sbuff += formatString(hlp, 100) + '|';

        // Without a delivery scheme the frequency field is left empty but its separator is kept,
        // so later fields stay in position.
        if (deliveryScheme != null) {
            sbuff += formatNumber(deliveryScheme.getFrequency(), 1, false, true) + '|';
        } else {
        	sbuff += "|";
        }

        // A type 16 line counts as a percentage-based special charge only when it is an
        // InvoiceLineVarious with a non-zero percentage.
        boolean isSpecialChargeBasedOnPercentage = il.getInvoiceLineType().getType() == 16 &&
                                                   il instanceof InvoiceLineVarious && ((InvoiceLineVarious)il).getPercentage() != 0;

        boolean shouldNOTPrintQtys = isInvoiceInAdvance(il.getInvoiceHeader()) ||
                                     isDirectInvoice(il.getInvoiceHeader()) ||
                                     isSpecialChargeBasedOnPercentage;
        double qty = 0;

        // Six empty fields stand in for the six weekly quantity columns so the record keeps the
        // same field count either way.
        if (shouldNOTPrintQtys) {
            sbuff += "|";
            sbuff += "|";
            sbuff += "|";
            sbuff += "|";
            sbuff += "|";
            sbuff += "|";
        } else {
            // Each column uses the matching year/week field pair; pairs left at 0 are passed to
            // getCostCenterReportQuantity as they stand.
            qty = getCostCenterReportQuantity(year1, week1, il.getAllCostCenterReportLines());
            sbuff += formatQuantity(qty, 4, false) + '|';
            qty = getCostCenterReportQuantity(year2, week2, il.getAllCostCenterReportLines());
            sbuff += formatQuantity(qty, 4, false) + '|';
            qty = getCostCenterReportQuantity(year3, week3, il.getAllCostCenterReportLines());
            sbuff += formatQuantity(qty, 4, false) + '|';
            qty = getCostCenterReportQuantity(year4, week4, il.getAllCostCenterReportLines());
            sbuff += formatQuantity(qty, 4, false) + '|';
            qty = getCostCenterReportQuantity(year5, week5, il.getAllCostCenterReportLines());
            sbuff += formatQuantity(qty, 4, false) + '|';
            qty = getCostCenterReportQuantity(year6, week6, il.getAllCostCenterReportLines());
            sbuff += formatQuantity(qty, 4, false) + '|';
        }

        //for a special charge based on a percentage there is no quantity to print
        if (isSpecialChargeBasedOnPercentage) {
            sbuff += "|";
            sbuff += "|";
        } else {

            // Types 3 and 4 put the billed quantity, formatted as an amount, in the second of two
            // columns and leave the first empty; other types fill the first as a quantity and
            // leave the second empty.
            if (il.getInvoiceLineType().getType() == 3 ||
                    il.getInvoiceLineType().getType() == 4) {
                sbuff += "|";
                sbuff += formatAmount(il.getBilledQty(), 8, false) + '|';
            } else {
                sbuff += formatQuantity(il.getBilledQty(), 5, false) + '|';
                sbuff += "|";
            }
        }

        // Percentage-based special charges and type 6 lines print no unit price, only the
        // separator.
        if (isSpecialChargeBasedOnPercentage ||
            il.getInvoiceLineType().getType() == 6) {
            sbuff += "|";
        } else {
            sbuff += formatAmount(il.getPrice(), 8, false) + '|';
        }

        sbuff += formatAmount(il.getDiscountPercentage(), 6, false) + '|';
        sbuff += formatAmount(il.getAmount(), 10, false) + '|';
        sbuff += formatAmount(il.getAdjustmentBilledQty(), 6, false) + '|';

        //use cost center report lines from invoiceline to get the minimum and maximum week

        if (isInvoiceInAdvance(il.getInvoiceHeader())) {
            int week = getMinWeek(il.getAllCostCenterReportLines());
            // A week of 0 or less is treated as having no week and leaves the field empty.
            if (week > 0) {
                sbuff += formatNumber(week, 2, false, true) + '|';
            } else {
                sbuff += "|";
            }

            week = getMaxWeek(il.getAllCostCenterReportLines());
            if (week > 0) {
                sbuff += formatNumber(week, 2, false, true) + '|';
            } else {
                sbuff += "|";
            }

            // Only type 1 lines get the per-week quantity, and it has no trailing separator; other
            // in-advance lines end after the max-week field.
            if (il.getInvoiceLineType().getType() == 1) {
                //calculate qty per week
                int noOfWeeks = getNumberOfWeeks(il.getAllCostCenterReportLines());
                double qtyPerWeek = 0;

                // With zero weeks the whole billed quantity is used instead of dividing; e.g. 12
                // billed over 4 weeks gives 3, over 0 weeks gives 12.
                if (noOfWeeks != 0) {
                    qtyPerWeek = il.getBilledQty()/noOfWeeks;
                } else {
                    qtyPerWeek = il.getBilledQty();
                }

                sbuff += formatQuantity(qtyPerWeek, 4, false);

            }

        } else {
            // Non-in-advance invoices get two empty fields for min and max week and no per-week
            // quantity field.
            sbuff += "|";
            sbuff += "|";
        }
        sbuff += "\r\n";

        return sbuff;
    }
}

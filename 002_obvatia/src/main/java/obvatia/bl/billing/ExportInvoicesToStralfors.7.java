package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")

public class ExportInvoicesToStralfors implements MethodObject {

    protected ABSResourceBundle res;
    private IPDPackingNoteLine pdPackingNoteLine;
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

    /**
     * Builds the cost centre appendix as one string of records: a del-to customer record on each
     * customer change, a cost centre record on each cost centre change, a group record on each
     * line type change and, unless compressed, a detail record on each change of product details.
     * Group changes are found by comparing each entry with the one before, so data must arrive
     * sorted by customer, cost centre, line type and details, or the same group is printed more
     * than once.
     */
    private String getCostReport(ArrayList data, InvoiceHeader ih, int envelopeNr, long invoiceSeqNr, int invoicePart, int businessUnitSeqNr, int appendixPart, boolean compressed) {
        String sbuff = "";
        String ilCode = null;
        String prevIlCode = null;
        // group change recognition
        long prevDelToCustID = -1L;
        long prevCostCentreID = -1L;
        long prevLineTypeNr = -1L;
        long prevProductID = -1L;
        long prevSizeID = -1L;
        long prevFinMethID = -1L;
        long prevWeighingCatID = -1L;
        long delToCustID = -1L;
        long costCentreID = -1L;
        long lineTypeNr = -1L;
        long productID = -1L;
        long sizeID = -1L;
        long finMethID = -1L;
        long weighingCatID = -1L;
        double price = 0.0d;
        // -999 as the start price makes the first entry always count as a detail change, even when
        // its price is 0.
        double prevPrice = -999.0d;
        boolean custChanged = false;
        boolean costCentreChanged = false;
        boolean lineTypeChanged = false;
        boolean detailChanged = false;

        Iterator<CostCenterReport> it = data.iterator();
        CostCenterReport cri = null;
        CostCenterReport copyCri = null;
        InvoiceLine il = null;
        InvoiceLineProduct ilp = null;
        InvoiceLineVarious ilv = null;
        InvoiceHeader cih = null;
        int costCentreSeqNr = 1;
        int delToCustSeqNr = 0;

        // For every cost centre print a header line, shown as the 
        // appendix group with cost centre name and total amount. Next (only 
        // if not compressed report), every single invoice item is shown 
        while (it.hasNext()) {
            cri = (CostCenterReport) it.next();
            il = cri.getInvoiceLine();
            ilp = null;
            ilv = null;
            if (il instanceof InvoiceLineProduct) {
                ilp = (InvoiceLineProduct) il;
            }
            if (il instanceof InvoiceLineVarious) {
                ilv = (InvoiceLineVarious) il;
            }

            cih = il.getInvoiceHeader();

            delToCustID = cih.getCustomer().getID();
            costCentreID = cri.getCostCenter().getID();
            lineTypeNr = il.getInvoiceLineType().getType();
            productID = -1L;
            if (ilp != null && ilp.getProduct() != null) {
                productID = ilp.getProduct().getID();
            }
            sizeID = -1L;
            if (ilp != null && ilp.getSizeDefinition() != null) {
                sizeID = ilp.getSizeDefinition().getID();
            }
            finMethID = -1L;
            if (ilp != null && ilp.getFinishingMethod() != null) {
                finMethID = ilp.getFinishingMethod().getID();
            }
            weighingCatID = -1L;
            if (ilp != null && ilp.getWeighingCategory() != null) {
                weighingCatID = ilp.getWeighingCategory().getID();
            }
            price = il.getPrice();
            ilCode = il.getCode();


            // Price is compared with exact double equality; two prices that differ only by
            // rounding start separate detail groups.
            custChanged = (delToCustID != prevDelToCustID);
            costCentreChanged = (costCentreID != prevCostCentreID);
            lineTypeChanged = (lineTypeNr != prevLineTypeNr);
            detailChanged = (productID != prevProductID
                    || sizeID != prevSizeID
                    || finMethID != prevFinMethID
                    || price != prevPrice
                    || weighingCatID != prevWeighingCatID
                    || !ilCode.equals(prevIlCode));

            if (custChanged) {
                prevDelToCustID = delToCustID;
                delToCustSeqNr++;
                sbuff += getDelToCustomerRecord(cih, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr);
                // A new customer restarts cost centre numbering, so the increment below gives the
                // first cost centre of each customer the number 1.
                costCentreSeqNr = 0;
                // A higher level change forces every lower level header, so each customer starts
                // with a fresh cost centre, line type and detail header.
                costCentreChanged = true;
            }

            // 5f) Cost Centre Record [2nd Sub-Header]* 
            if (costCentreChanged) {
                prevCostCentreID = costCentreID;
                costCentreSeqNr++;
                
                // The header record takes a copy so that setting the summed amount leaves the
                // entry in data unchanged, since data is summed again for later records.
                copyCri = (CostCenterReport) cri.makeCopy();

                // retrieve the cumulative amount per cost centre
                copyCri.setAmount(getAmountPerCostCentre(data, delToCustID, costCentreID, lineTypeNr, false));

                sbuff += getCostCentreRecord(copyCri, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, appendixPart, costCentreSeqNr);
                copyCri = null;
                // The remembered line type is not reset on a cost centre change; this flag alone
                // forces the group header, because the same line type can repeat under the next
                // cost centre.
                lineTypeChanged = true;
            }

            // 5g) Cost Centre Group Record [3rd Sub-Header]*
            if (lineTypeChanged) {
                prevLineTypeNr = lineTypeNr;

                copyCri = (CostCenterReport) cri.makeCopy();

                // retrieve the cumulative amount per cost centre/line type
                copyCri.setAmount(getAmountPerCostCentre(data, delToCustID, costCentreID, lineTypeNr, true));

                sbuff += getCostCentreGroupRecord(copyCri, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, appendixPart, costCentreSeqNr);
                // Forces a detail record for the first entry of each group, even when its details
                // match the last entry of the group before.
                detailChanged = true;
            }


            // 5h) Financial Detail Record (1-m) where only for non compressed reports
            if (!compressed) {
                // The remembered details are only updated when not compressed; in compressed mode
                // no detail record is written, so they are never read.
                if (detailChanged) {
                    prevProductID = productID;
                    prevSizeID = sizeID;
                    prevFinMethID = finMethID;
                    prevPrice = price;
                    prevWeighingCatID = weighingCatID;
                    prevIlCode = ilCode;

                    // Quantity is summed over all matching entries in the list, each rounded to 0
                    // decimals, so entries of the same details are folded into one detail line.
                    double sumQty = getQtyOrAmountPerCostCentreDetail(data, delToCustID, costCentreID, lineTypeNr, productID, sizeID, finMethID, price, weighingCatID, ilCode, true);
                    double sumAmt = getQtyOrAmountPerCostCentreDetail(data, delToCustID, costCentreID, lineTypeNr, productID, sizeID, finMethID, price, weighingCatID, ilCode, false);

                    // get quantity per week
                    double[] qty = new double[6];

                    // Each of the six week columns is filled only when its year and week are both
                    // positive; otherwise the column stays 0.
                    if (year1 > 0 && week1 > 0) {
                        // Matches on the details of the current entry, so the first entry of the
                        // group stands for the whole group.
                        qty[0] = getQtyPerWeek(data, cri, year1, week1);
                    }
                    if (year2 > 0 && week2 > 0) {
                        qty[1] = getQtyPerWeek(data, cri, year2, week2);
                    }
                    if (year3 > 0 && week3 > 0) {
                        qty[2] = getQtyPerWeek(data, cri, year3, week3);
                    }
                    if (year4 > 0 && week4 > 0) {
                        qty[3] = getQtyPerWeek(data, cri, year4, week4);
                    }
                    if (year5 > 0 && week5 > 0) {
                        qty[4] = getQtyPerWeek(data, cri, year5, week5);
                    }
                    if (year6 > 0 && week6 > 0) {
                        qty[5] = getQtyPerWeek(data, cri, year6, week6);
                    }

                    sbuff += getCostCentreDetailRecord(cri, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, appendixPart, costCentreSeqNr, sumQty, sumAmt, qty);
                }
            }
        } // end while loop                           

        return sbuff;
    }

    /**
     * Returns the cumulative quantity of the entries of the CostCenterReport
     * list that match the details of the given CCR and the given year/week.
     *
     * @param data = CostCenterReport list
     * @param ccr = current CostCenterReport data
     */
    private double getQtyPerWeek(ArrayList data, CostCenterReport ccr, int year, int week) {
        return getQtyOrAmtPerWeek(data, ccr, year, week, true);
    }

    /**
     * Returns the cumulative quantity|amount of the entries of the
     * CostCenterReport list that match the details of the given CCR and the
     * given year/week values.
     *
     * Criterion : Customer == CCR Customer AND Cost Centre == CCR Cost Centre
     * AND Invoice Line Type == CCR Invoice Line Type AND Product, Size,
     * Finishing Method, Weighing Category, Price and Code == CCR values AND
     * year = given year AND week = given week.
     *
     * @param data = CostCenterReport list
     * @param ccr = current CostCenterReport data
     */
    private double getQtyOrAmtPerWeek(ArrayList data, CostCenterReport ccr, int year, int week, boolean qtyNeeded) {

        // Non-positive year or week never matches and gives 0, the same as an empty list.
        if (data == null || data.size() == 0 || ccr == null || year <= 0 || week <= 0) {
            return 0.0d;
        }
        Iterator<CostCenterReport> it = data.iterator();
        double sumAmt = 0.0d;
        long pdID = -1L;
        long szID = -1L;
        long fmID = -1L;
        long wID = -1L;
        // -999 only marks an unread price; it is set for every entry before being compared.
        double prc = -999.0d;
        String ilCd = null;

        InvoiceLineProduct ilp = null;
        if (ccr.getInvoiceLine() instanceof InvoiceLineProduct) {
            ilp = (InvoiceLineProduct) ccr.getInvoiceLine();
        }

        long productID = -1L;
        if (ilp != null && ilp.getProduct() != null) {
            productID = ilp.getProduct().getID();
        }
        long sizeID = -1L;
        if (ilp != null && ilp.getSizeDefinition() != null) {
            sizeID = ilp.getSizeDefinition().getID();
        }
        long finMethID = -1L;
        if (ilp != null && ilp.getFinishingMethod() != null) {
            finMethID = ilp.getFinishingMethod().getID();
        }
        long weighingCatID = -1L;
        if (ilp != null && ilp.getWeighingCategory() != null) {
            weighingCatID = ilp.getWeighingCategory().getID();
        }
        double price = ccr.getInvoiceLine().getPrice();
        String ilCode = ccr.getInvoiceLine().getCode();

        // search for the target to read quantity
        ilp = null;
        CostCenterReport c = null;
        while (it.hasNext()) {
            c = (CostCenterReport) it.next();
            // Non-product lines keep -1 for every product detail, so they match only a reference
            // line that has none of them set.
            ilp = null;
            if (c.getInvoiceLine() instanceof InvoiceLineProduct) {
                ilp = (InvoiceLineProduct) c.getInvoiceLine();
            }
            pdID = -1L;
            if (ilp != null && ilp.getProduct() != null) {
                pdID = ilp.getProduct().getID();
            }
            szID = -1L;
            if (ilp != null && ilp.getSizeDefinition() != null) {
                szID = ilp.getSizeDefinition().getID();
            }
            fmID = -1L;
            if (ilp != null && ilp.getFinishingMethod() != null) {
                fmID = ilp.getFinishingMethod().getID();
            }
            wID = -1L;
            if (ilp != null && ilp.getWeighingCategory() != null) {
                wID = ilp.getWeighingCategory().getID();
            }
            prc = c.getInvoiceLine().getPrice();
            ilCd = c.getInvoiceLine().getCode();

            if (c.getInvoiceLine().getInvoiceHeader().getCustomer().getID() == ccr.getInvoiceLine().getInvoiceHeader().getCustomer().getID()
                    && c.getCostCenter().getID() == ccr.getCostCenter().getID()
                    && c.getInvoiceLine().getInvoiceLineType().getType() == ccr.getInvoiceLine().getInvoiceLineType().getType()
                    && productID == pdID && sizeID == szID && finMethID == fmID
                    && prc == price
                    && wID == weighingCatID
                    && ilCd.equals(ilCode)
                    && c.getYear() == year && c.getWeek() == week) {
                // Each entry is rounded before being added, quantity to whole units and amount to
                // 2 decimals, so the sum is the sum of the printed values; 1.4 + 1.4 gives 2, not
                // 3.
                sumAmt += (qtyNeeded ? ABSUtil.round(c.getQuantity(), 0) : ABSUtil.round(c.getAmount(), 2));
            }
        }

        return sumAmt;
    }

    /**
     * Returns the cumulative amount of the entries of the CostCenterReport
     * list for the given customer and cost centre.
     *
     * Criterion: Invoice Header-Customer == given customer AND Cost Centre ==
     * given cost centre AND, for centre groups only, Invoice Line Type ==
     * given line type.
     *
     * @param data = CostCenterReport list
     */
    private double getAmountPerCostCentre(ArrayList data, long delToCustID, long ccID, long invLineType, boolean isCentreGroup) {
        // Negative ids give 0, so the -1 defaults never add up a total.
        if (data == null || data.size() == 0 || delToCustID < 0 || ccID < 0) {
            return 0.0d;
        }
        Iterator<CostCenterReport> it = data.iterator();
        CostCenterReport cri = null;
        double sumAmt = 0.0d;

        // search for the target to read amount
        while (it.hasNext()) {
            cri = (CostCenterReport) it.next();

            if (cri.getInvoiceLine().getInvoiceHeader().getCustomer().getID() == delToCustID
                    && cri.getCostCenter().getID() == ccID
                    && (!isCentreGroup || cri.getInvoiceLine().getInvoiceLineType().getType() == invLineType)) {
                // Rounded per entry to 2 decimals; 0.004 + 0.004 sums to 0, not 0.01.
                sumAmt += ABSUtil.round(cri.getAmount(), 2);
            }
        }

        return sumAmt;
    }

    /**
     * Returns the cumulative quantity|amount of the entries of the
     * CostCenterReport list that match the given details.
     *
     * Criterion mainly finds the product details for the given invoice line
     * type.
     *
     * @param data = CostCenterReport list
     */
    private double getQtyOrAmountPerCostCentreDetail(ArrayList data, long delToCustID, long ccID, long lineTypeNr, long productID, long sizeID, long finMethID, double price, long weighingCatID, String ilCode, boolean qtyNeeded) {
        // Unlike the week sum there is no check on the ids; -1 details match entries that also
        // lack them.
        if (data == null || data.size() == 0) {
            return 0.0d;
        }
        Iterator<CostCenterReport> it = data.iterator();
        CostCenterReport cri = null;
        double sumAmt = 0.0d;
        long pdID = -1L;
        long szID = -1L;
        long fmID = -1L;
        long wID = -1L;
        double prc = -999.0d;
        String ilCd = null;
        InvoiceLineProduct ilp = null;

        // search for the target to read quantity
        while (it.hasNext()) {
            cri = (CostCenterReport) it.next();
            ilp = null;
            if (cri.getInvoiceLine() instanceof InvoiceLineProduct) {
                ilp = (InvoiceLineProduct) cri.getInvoiceLine();
            }

            pdID = -1L;
            if (ilp != null && ilp.getProduct() != null) {
                pdID = ilp.getProduct().getID();
            }
            szID = -1L;
            if (ilp != null && ilp.getSizeDefinition() != null) {
                szID = ilp.getSizeDefinition().getID();
            }
            fmID = -1L;
            if (ilp != null && ilp.getFinishingMethod() != null) {
                fmID = ilp.getFinishingMethod().getID();
            }
            wID = -1L;
            if (ilp != null && ilp.getWeighingCategory() != null) {
                wID = ilp.getWeighingCategory().getID();
            }
            prc = cri.getInvoiceLine().getPrice();
            ilCd = cri.getInvoiceLine().getCode();

            if (cri.getInvoiceLine().getInvoiceHeader().getCustomer().getID() == delToCustID
                    && cri.getCostCenter().getID() == ccID
                    && cri.getInvoiceLine().getInvoiceLineType().getType() == lineTypeNr
                    && productID == pdID && sizeID == szID && finMethID == fmID
                    && prc == price
                    && wID == weighingCatID
                    && ilCd.equals(ilCode)) {
                sumAmt += (qtyNeeded ? ABSUtil.round(cri.getQuantity(), 0) : ABSUtil.round(cri.getAmount(), 2));
            }
        }

        return sumAmt;
    }

    /**
     * Builds the delivery note appendix: a business unit record, a del-to customer record and a
     * note group record on each change, and detail records unless compressed. A failed read is
     * logged and gives an empty appendix rather than failing the export.
     */
    private String exportAppendixDelNoteWithPrices(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr, int invoicePart, int appendixPart, boolean compressed, int appendixType) {
        ArrayList lines = null;
        String connectedNotes = "";
        try {
            lines = pdPackingNoteLine.getAllLinesForStralforsDelNoteAppendix(ih.getID(), -1L, ih.getDebtor().getLanguage());

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrDeliveryNoteAppendix") + " " + "(" + res.getString("msgInvID") + " " + ih.getID() + ")");
            lines = null;
        }

        if (lines == null || lines.size() == 0) {
            return "";
        }

        String sbuff = "";
        PackingNoteLine pnl = null;
        InvoiceHeader cih = null;

        int businessUnitSeqNr = 0;
        int delToCustSeqNr = 0;
        int noteSeqNr = 0;
        double totalAmount = 0.0d;

        long prevBUID = -999L;
        long buID = -1L;
        // These start values are overwritten before the first check; the change flags are reset
        // for each line.
        boolean buChanged = true;
        long prevCustID = -999L;
        long custID = -1L;
        boolean custChanged = true;
        long prevNoteID = -999L;
        long noteID = -1L;
        boolean noteChanged = true;
        double subTotalPerDelToCust = -999.0d;
        boolean isConsignmentNote = false;

        Iterator<PackingNoteLine> it = lines.iterator();
        while (it.hasNext()) {
            pnl = (PackingNoteLine) it.next();
            cih = pnl.getInvoiceHeader();

            // the line's invoice header takes the debtor of the exported invoice
            cih.setDebtor(ih.getDebtor());

            buChanged = false;
            custChanged = false;
            noteChanged = false;

            buID = cih.getCustomer().getDefaultBU().getID();
            custID = cih.getCustomer().getID();
            // group by the consignment note if the packing note belongs to one
            if (pnl.getPackingNote().getConsignmentNoteID() != -1L) {
                noteID = pnl.getPackingNote().getConsignmentNoteID();
                isConsignmentNote = true;
            } else {
                noteID = pnl.getPackingNote().getID();
                isConsignmentNote = false;
            }
            // A change of business unit forces new customer and note headers, and a customer
            // change forces a new note header, even if the ids happen to repeat.
            if (buID != prevBUID) {
                buChanged = true;
                custChanged = true;
                noteChanged = true;
            }
            if (custID != prevCustID) {
                custChanged = true;
                noteChanged = true;
            }
            if (noteID != prevNoteID) {
                noteChanged = true;
                /* Consignment PackingNotes must have the following information, too:

                 - Connected Packing notes (The notes that correspond to this specific Consignment Note)
                 - Total Note Amount */
                if (isConsignmentNote) {
                    try {
                        connectedNotes = pdPackingNoteLine.getConsignmentNoteConnectedNotes(ih.getID(), -1l, noteID, ih.getDebtor().getLanguage());
                        totalAmount = pdPackingNoteLine.getConsignmentNoteTotalAmount(noteID, ih.getID(), -1L);
                    } catch (Exception ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrDeliveryNoteAppendix"));
                    }
                }
            }

            // 1) Business Unit Record [Header]*
            if (buChanged) {
                prevBUID = buID;
                businessUnitSeqNr++;
                // Customer numbering restarts per business unit, and note numbering per customer
                // below.
                delToCustSeqNr = 0;

                sbuff += getProcessingBURecord(cih, envelopeNr, invoiceSeqNr, businessUnitSeqNr, invoicePart);
            }

            // 2) Del-To Customer Record [1st Sub-Header]*
            if (custChanged) {
                prevCustID = custID;
                delToCustSeqNr++;
                noteSeqNr = 0;

                sbuff += getDelToCustomerRecord(cih, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr);
            }

            // 3) Delivery Note Group Record [2nd Sub-Header]*
            if (noteChanged) {
                prevNoteID = noteID;
                noteSeqNr++;

                sbuff += getDeloNoteGroupRecord(pnl, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, noteSeqNr, appendixType, connectedNotes, totalAmount);
            }

            // 4) Delivery Note Detail Record [Contents]*
            if (!compressed) {
                sbuff += getDeloNoteDetailRecord(pnl, ih.getDebtor().getLanguage(), envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, noteSeqNr);
            }
        }

        lines = null;
        return sbuff;
    }

    /**
     * Sums the total amount of each packing note once for the given business unit and customer.
     * Only a repeat right after the same note is skipped, so lines of one note must be together or
     * the note is counted again.
     */
    private double getDelToCustSubTotal(ArrayList lines, long businessUnitID, long customerID) {
        if (lines == null || lines.size() == 0) {
            return 0.0d;
        }

        double subTotalPerDelToCust = 0.0d;
        long buID = -1L;
        long custID = -1L;
        long prevNoteID = -1L;
        // The -999 is overwritten before the first compare; the -1 in prevNoteID means a note with
        // id -1 is never counted as new.
        long noteID = -999L;
        PackingNoteLine pnl = null;

        // compute Sub-Total only per business unit and delto customer
        Iterator<PackingNoteLine> it = lines.iterator();
        while (it.hasNext()) {
            pnl = (PackingNoteLine) it.next();
            buID = pnl.getInvoiceHeader().getCustomer().getDefaultBU().getID();
            custID = pnl.getInvoiceHeader().getCustomer().getID();
            noteID = pnl.getPackingNote().getID();
            if (buID == businessUnitID && custID == customerID && noteID != prevNoteID) {
                subTotalPerDelToCust += ABSUtil.round(pnl.getPackingNote().getTotalAmount(), 2);
                prevNoteID = noteID;
            }
        }
        return subTotalPerDelToCust;
    }
}

package obvatia.bl.billing;
import obvatia.bl.MethodObject;
import obvatia.bl.garment.VGarmentSalesHistory;
import obvatia.bl.scan.IGarmentChargesAppxRptStralfors;
import obvatia.bl.scan.VEmblemHistory;
import obvatia.bl.scan.VIssueHistory;
import obvatia.bl.scan.VOutOfCirculationHistory;
import obvatia.bl.scan.VRepairHistory;
import obvatia.dal.billing.IPDCustomerInvoiceAppendix;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.garment.IPDGarmentSalesHistory;
import obvatia.dal.scan.IPDEmblemHistory;
import obvatia.dal.scan.IPDIssueHistory;
import obvatia.dal.scan.IPDOutOfCirculationHistory;
import obvatia.dal.scan.IPDRepairHistory;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSResourceBundle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ExportInvoicesToStralfors implements MethodObject {

    protected ABSResourceBundle res;
    
    private IPDInvoiceLine pdInvoiceLine;
    private IPDCustomerInvoiceAppendix pdCustomerInvoiceAppendix;
    private IPDOutOfCirculationHistory pdOutOfCirculationHistory;
    private IPDGarmentSalesHistory pdGarmentSalesHistory;
    private IPDIssueHistory pdIssueHistory;
    private IPDRepairHistory pdRepairHistory;
    private IPDEmblemHistory pdEmblemHistory;
    
    private long numberOfRecordsPerPlant = 0L;
    private long numberOfRecordsPerPayBy = 0L;
    private long numberOfRecordsPerInvoice = 0L;
    

    private int plantSeqNr = 0;

    
    /**
     * Builds one pipe-delimited "CU" record ending in CRLF. Each call counts one record toward the
     * invoice, plant and pay-by totals, so these counters must stay in step with the records
     * actually written.
     */
    private String getDelToCustomerRecord(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr, int invoicePart, 
                                          int businessUnitSeqNr, int delToCustSeqNr){     
        numberOfRecordsPerInvoice++;
        numberOfRecordsPerPlant++;
        numberOfRecordsPerPayBy++;
        String sbuff = "CU|";
        sbuff += formatNumber(plantSeqNr, 2, false, true) + "|";
        sbuff += formatNumber(envelopeNr, 4, false, true) + "|";
        sbuff += formatNumber(invoiceSeqNr, 4, false, true) + "|";
        sbuff += formatNumber(invoicePart, 3, false, true) + "|";

        sbuff += formatNumber(businessUnitSeqNr, 2, true, true) +"|";
        sbuff += formatNumber(delToCustSeqNr, 2, true, true)+"|";        

        // Without a customer, the number and name fields are kept as empty fields so the column
        // count of the record stays fixed.
        if(ih.getCustomer() != null){
            sbuff += formatNumber(ih.getCustomer().getNumber(), 12, false, true)+"|";
            sbuff += formatString(ih.getCustomer().getName(), 40) + "|";        
        } else {
            sbuff += "|";
            sbuff += "|";        
        }
        
        // The delivery address is dereferenced without a null check, so every invoice header
        // reaching here must have one.
        sbuff += formatString(ih.getDeliveryAddress().getCity(), 30)+"|";
        // Line breaks are stripped from the comments because a CRLF inside a field would split the
        // record.
        sbuff += formatString(removeCrLF(ih.getInvoiceComments()), 300)+"|";
        sbuff += formatString(ih.getSplitUpCode(), 12)+"|";
        sbuff += formatString(ih.getSplitUpDesc(), 30)+"|";
        
        sbuff += formatAmount(ih.getTotalAmountExclVAT(), 12, false) + "|";        
        
        sbuff += formatString(ih.getDeliveryAddress().getStreet(),30) + "|";
        sbuff += formatString(ih.getDeliveryAddress().getStreet2(),30) + "|";
        sbuff += formatString(ih.getDeliveryAddress().getZipCode(),15);
        sbuff += "\r\n";
    return sbuff;}
    
    
    private String exportTaxInvoiceLines(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr){
        ArrayList lines = null;
        try {
            lines = pdInvoiceLine.getAllInvoiceLinesForStralforsExport(ih.getID(), ih.getParentInvoiceHeaderID(), false, 18, ih.getDebtor().getLanguage(), false);
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrTaxLines") + " " + ih.getInvoiceNumber());              
        }
        // When no tax lines exist or the lookup failed, one zero-percent, zero-amount line is
        // still written so every invoice carries at least one tax record.
        if (lines == null || lines.size() == 0) {
            InvoiceLineVarious dummyTaxLine = new InvoiceLineVarious();
            dummyTaxLine.setPercentage(0);
            dummyTaxLine.setAmount(0);
            return getTaxInvoiceLineRecord(dummyTaxLine, envelopeNr, invoiceSeqNr);
        } else {
            Iterator it = lines.iterator();
            InvoiceLine il = null;                
            StringBuilder sbuffSB = new StringBuilder();
            while(it.hasNext()){
                il = (InvoiceLine) it.next();
                // Each line is linked back to its header before formatting, as the record builder
                // may read invoice data through the line.
                il.setInvoiceHeader(ih);
                sbuffSB.append(getTaxInvoiceLineRecord(il, envelopeNr, invoiceSeqNr));
            }
            return sbuffSB.toString();
        }
    }     
    
    
    private String exportInvoiceApendixes(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr, int invoicePart, int businessUnitSeqNr, int delToCustSeqNr){
        String sbuff = "";
        ArrayList appendixes = null;
        try {
            appendixes = pdCustomerInvoiceAppendix.getAllAppendixesForStralforsExport(ih.getCustomer().getID());
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrCustomerAppendixes") + " " + ih.getCustomer().getNumber());              
        }
        // An empty or failed appendix lookup yields an empty string; the failure is only logged,
        // so the export continues without appendixes.
        if(appendixes == null || appendixes.size() == 0 ) return "";
        else {
            CustomerInvoiceAppendix cia = null;
            // Appendix parts are numbered from 900 and advance only when an appendix produced
            // output, so skipped or empty appendixes leave no gap in the numbering.
            int appendixPart = 900;           
            boolean compressed = false;
            String hlp = "";
            Iterator it = appendixes.iterator();
            while(it.hasNext()){
                cia = (CustomerInvoiceAppendix) it.next();
                hlp = "";
                switch(cia.getInvoiceAppendixType()){
                    case 1:
                    case 2:
                        compressed = (cia.getInvoiceAppendixType() == 2);
                        // The same appendixPart value is passed both as invoicePart and as
                        // appendixPart, so detail records of this appendix carry its own part
                        // number rather than the invoice's.
                        hlp = exportAppendixCostReport(ih, envelopeNr, invoiceSeqNr, appendixPart, businessUnitSeqNr, delToCustSeqNr, appendixPart, compressed);
                        // The appendix header record is written only when the report has content,
                        // so no header appears without body records.
                        if(hlp != null && !hlp.trim().equals("")){
                            sbuff += getInvoiceAppendixRecord(envelopeNr, invoiceSeqNr, appendixPart, cia.getInvoiceAppendixType());
                            sbuff += hlp;
                            appendixPart++;
                        }
                        break;
                    case 4:
                        hlp = this.exportAppendixGarmentCharges(ih, envelopeNr, invoiceSeqNr, appendixPart);
                        
                        if(hlp != null && !hlp.trim().equals("")){
                            sbuff += getInvoiceAppendixRecord(envelopeNr, invoiceSeqNr, appendixPart, cia.getInvoiceAppendixType());
                            sbuff += hlp;
                            // Garment-charge appendixes alone are closed with an extra trial
                            // record after their body.
                            sbuff += getInvoiceAppendixTrialRecord(envelopeNr, invoiceSeqNr, appendixPart, cia.getInvoiceAppendixType());
                            appendixPart++;
                        }                        
                        break;
                    case 12:
                    case 23:
                        compressed = (cia.getInvoiceAppendixType() == 23);
                        hlp = this.exportAppendixDelNoteWithPrices(ih, envelopeNr, invoiceSeqNr, appendixPart, appendixPart, compressed, cia.getInvoiceAppendixType());
                        if(hlp != null && !hlp.trim().equals("")){
                            sbuff += getInvoiceAppendixRecord(envelopeNr, invoiceSeqNr, appendixPart, cia.getInvoiceAppendixType());
                            sbuff += hlp;
                            appendixPart++;
                        }
                        break;
                    
                }
            }///while
        }
    return sbuff;}
    /**
     * Returns an empty string if the cost-report lines fail to load or are empty, so the caller
     * writes no appendix header for it.
     */
    private String exportAppendixCostReport(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr, int invoicePart, int businessUnitSeqNr, int delToCustSeqNr, int appendixPart, boolean compressed){
        String sbuff = "";
        ArrayList data = null;
        try {
            data = pdInvoiceLine.getAllInvoiceLinesForStralforsExportCostReport(ih.getID(), -1L, ih.getDebtor().getLanguage());
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, 
                                                     res.getString("msgErrCostCentreAppendix") + " " + "("+res.getString("msgInvID")+" " + ih.getID()+")");                           
            data = null;
        }
        if(data == null || data.size() == 0) return "";
        else {
            sbuff += this.getCostReport(data, ih, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, appendixPart, compressed);
        }
    return sbuff;}
    /**
     * Builds up to six sub-reports in the fixed order residual value, residual fee, sales, prep
     * charges, repairs, emblems. A failed lookup is logged and its list set to null, which
     * exportGarmCharges turns into no output, so one failing source does not stop the others.
     */
    private String exportAppendixGarmentCharges(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr, int invoicePart){ 
        String sbuff = "";
        ArrayList ochResValue = new ArrayList();
        ArrayList ochResFee = new ArrayList();
        ArrayList ochSales = new ArrayList();
        ArrayList ochPrepCharge = new ArrayList();
        ArrayList ochRepair = new ArrayList();
        ArrayList ochEmblems = new ArrayList();
        
        MyComparator myComparator = new MyComparator();
        
        try {
            ochResValue = pdOutOfCirculationHistory.getLinesStralforsExport_ResidValue(ih.getID(), -1L, ih.getDebtor().getLanguage(), 1);
             // Sorting before grouping keeps equal keys adjacent, which the grouping helpers and
             // the BU and customer break logic in exportGarmCharges rely on.
             if(ochResValue != null) Collections.sort(ochResValue, myComparator);
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, 
                                                    res.getString("msgErrResValue") + " " + "("+res.getString("msgInvID")+" " + ih.getID()+")");                           
            ochResValue = null;
        }
        
        try {
            ochResFee = pdOutOfCirculationHistory.getLinesStralforsExport_ResidValue(ih.getID(), -1L, ih.getDebtor().getLanguage(), 2);
            if(ochResFee != null) Collections.sort(ochResFee, myComparator);
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, 
                                                    res.getString("msgErrResValue") + " " + "("+res.getString("msgInvID")+" " + ih.getID()+")");                           
            ochResFee = null;
        }
        try {ochSales = pdGarmentSalesHistory.getLinesStralforsExport_Sales(ih.getID(), -1L, ih.getDebtor().getLanguage());
            if(ochSales != null){
                Collections.sort(ochSales, myComparator);
                ochSales = this.groupSalesLines(ochSales);
            }
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, 
                                                    res.getString("msgErrSales") + " " + "("+res.getString("msgInvID")+" " + ih.getID()+")");                           
            ochSales = null;
        }
        try {
            ochPrepCharge = pdIssueHistory.getLinesStralforsExport_IssueHistory(ih.getID(), -1L, ih.getDebtor().getLanguage());
            if(ochPrepCharge != null){
                Collections.sort(ochPrepCharge, myComparator);
                ochPrepCharge = this.groupPrepChargeLines(ochPrepCharge);
            }
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, 
                                                    res.getString("msgErrPrepCharge") + " " + "("+res.getString("msgInvID")+" " + ih.getID()+")");                           
            ochPrepCharge = null;
        }
        try {
            ochRepair = pdRepairHistory.getLinesStralforsExport_Repairs(ih.getID(), -1L, ih.getDebtor().getLanguage());
            if(ochRepair != null){
                Collections.sort(ochRepair, myComparator);
                ochRepair = this.groupRepairLines(ochRepair);
            }            
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, 
                                                    res.getString("msgErrRepairs") + " " + "("+res.getString("msgInvID")+" " + ih.getID()+")");                           
            ochRepair = null;
        }
        try {
            ochEmblems = pdEmblemHistory.getLinesStralforsExport_EmblemHistory(ih.getID(), -1L, ih.getDebtor().getLanguage());
            if(ochEmblems != null){
                Collections.sort(ochEmblems, myComparator);
                ochEmblems = this.groupEmblemLines(ochEmblems);
            }
        } catch(Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, 
                                                    res.getString("msgErrEmblem") + " " + "("+res.getString("msgInvID")+" " + ih.getID()+")");                           
            ochEmblems = null;
        }
        // report types: 1 residual value, 2 residual fee, 3 sales, 4 prep charges, 5 repairs, 6 emblems
        String result = "";
        result = this.exportGarmCharges(ih, envelopeNr, invoiceSeqNr, invoicePart, ochResValue, 1);
        if(!result.isEmpty()) sbuff += result;
        result = this.exportGarmCharges(ih, envelopeNr, invoiceSeqNr, invoicePart, ochResFee, 2);
        if(!result.isEmpty()) sbuff += result;
        result = this.exportGarmCharges(ih, envelopeNr, invoiceSeqNr, invoicePart, ochSales, 3);
        if(!result.isEmpty()) sbuff += result;
        result = this.exportGarmCharges(ih, envelopeNr, invoiceSeqNr, invoicePart, ochPrepCharge, 4);
        if(!result.isEmpty()) sbuff += result;
        result = this.exportGarmCharges(ih, envelopeNr, invoiceSeqNr, invoicePart, ochRepair, 5);
        if(!result.isEmpty()) sbuff += result;
        result = this.exportGarmCharges(ih, envelopeNr, invoiceSeqNr, invoicePart, ochEmblems, 6);
        if(!result.isEmpty()) sbuff += result;
    return sbuff;}
    /**
     * Writes one sub-report: a BU record per business-unit change, and for each customer block a
     * customer record, a garment-charge header and detail lines, followed by a trailer with the
     * block subtotal. It returns an empty string for null or empty data.
     */
    private String exportGarmCharges(InvoiceHeader ih, int envelopeNr, long invoiceSeqNr, int invoicePart, ArrayList data, int reportType){
        if(data == null || data.size() == 0) return "";
        String sbuff = "";
        Iterator it = data.iterator();
        // Grouping keys start at -1 so the first row always counts as a change; year, week,
        // department and wearer keys are declared but never updated in this method.
        long prevWearerNr = -1L; //zmienne przechowuj¹ce poprzednie wartoœci grupowania danych
        long prevDepartmentNr = -1L; //zmienne przechowuj¹ce poprzednie wartoœci grupowania danych
        long prevDelToCustID = -1L;  //zmienne przechowuj¹ce poprzednie wartoœci grupowania danych
        long prevBUID = -1L; //zmienne przechowuj¹ce poprzednie wartoœci grupowania danych
        int prevYear = -1; //zmienne przechowuj¹ce poprzednie wartoœci grupowania danych
        int prevWeek = -1; //zmienne przechowuj¹ce poprzednie wartoœci grupowania danych
        Object obj = null;// wiersz z listy do wyœwietlenia      
        
        int garmChargeSeqNr = 0;
        int garmChargeTrailerSeqNr = 0;

        boolean custChanged = false;
        boolean yearWeekDepWearerChanged = false;
        boolean buChanged = false;
        boolean changeReportType = false;
        
        long delToCustID = -1L;
        long buID = -1L;
        
        int delToCustSeqNr = 0;
        int businessUnitSeqNr = 0;
       
        double totalSubReport = 0;
        
        while(it.hasNext()){
            obj = it.next();
            // Rows must arrive sorted so equal BU and customer IDs are adjacent; otherwise the
            // same customer would produce several header and trailer blocks.
            buID = ((IGarmentChargesAppxRptStralfors) obj).getInvoiceHeader().getCustomer().getDefaultBU().getID(); 
            buChanged = (prevBUID != buID);
            if(buChanged){
                prevBUID = buID;             
                businessUnitSeqNr++;
                // Customer numbering is per business unit: it resets here and is incremented just
                // below, so the first customer under each BU gets 1.
                delToCustSeqNr = 0;
                sbuff += getProcessingBURecord(((IGarmentChargesAppxRptStralfors) obj).getInvoiceHeader(), envelopeNr, invoiceSeqNr, businessUnitSeqNr, invoicePart);
            }
            delToCustID = ((IGarmentChargesAppxRptStralfors) obj).getInvoiceHeader().getCustomer().getID();
            // A business-unit change forces a new customer block even when the customer ID
            // repeats, so every BU starts with its own customer header and delToCustSeqNr restarts
            // at 1.
            custChanged = (buChanged || prevDelToCustID != delToCustID);
            if(custChanged){
                prevDelToCustID = delToCustID;             
                delToCustSeqNr++;
                sbuff += getDelToCustomerRecord(((IGarmentChargesAppxRptStralfors) obj).getInvoiceHeader(), envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr); 

                // A trailer closes the previous delivery customer's subtotal, so it is written
                // only after a customer block already exists; changeReportType is false for the
                // first customer of the list.
                if(changeReportType) {
                    garmChargeTrailerSeqNr++;
                    sbuff += getGarmentChargeTrailerRecord(envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeTrailerSeqNr, reportType, totalSubReport);                     
                }
                garmChargeSeqNr++;
                sbuff += getGarmentChargeRecord(envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, reportType, obj);
                // The subtotal is reset after the previous trailer has consumed it and before this
                // row's amount is added.
                totalSubReport = 0;
                changeReportType = true;
            }
            
            
            // Each report type casts the row to its own view class, so a list must hold only rows
            // of the type matching reportType.
            switch(reportType){
                case 1:
                    totalSubReport += ((VOutOfCirculationHistory) obj).getResidualvalue();
                    sbuff += getResValueDetailRecord(ih, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, 1, obj);
                    break;
                case 2:
                    // The residual fee uses the same residual value field as type 1; only the
                    // detail type code passed on differs.
                    totalSubReport += ((VOutOfCirculationHistory) obj).getResidualvalue();
                    sbuff += getResValueDetailRecord(ih, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, 2, obj);
                    break;
                case 3:
                    totalSubReport += ((VGarmentSalesHistory) obj).getAmount();
                    sbuff += getSalesDetailRecord(ih, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, obj);
                    break;
                case 4:
                    totalSubReport += ((VIssueHistory) obj).getPrepCharge();
                    sbuff += getPrepChargeDetailRecord(ih, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, obj);
                    break;
                case 5:
                    totalSubReport += ((VRepairHistory) obj).getAmount();
                    sbuff += getRepairDetailRecord(ih, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, obj);
                    break;                 
                case 6:
                    totalSubReport += ((VEmblemHistory) obj).getAmount();
                    sbuff += getEmblemDetailRecord(ih, envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeSeqNr, obj);
                    break;             
            }
   
        }//while 
        // The final trailer closes the last customer block; because the list is non-empty here, at
        // least one header was written. Example: rows for customers A, A, B give header A, two
        // details, trailer A (seq 1), header B, detail, trailer B (seq 2).
        garmChargeTrailerSeqNr++;
        sbuff += getGarmentChargeTrailerRecord(envelopeNr, invoiceSeqNr, invoicePart, businessUnitSeqNr, delToCustSeqNr, garmChargeTrailerSeqNr, reportType, totalSubReport);
    return sbuff;}
    
}

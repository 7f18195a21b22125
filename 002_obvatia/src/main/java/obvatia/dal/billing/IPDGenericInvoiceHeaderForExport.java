/*
 * Declares the persistence contract for reading, marking and exporting invoice headers for outside
 * targets. Read methods mostly return raw ArrayList or Map<Integer, Object>, so element and value
 * types are not checked at compile time and callers must cast. The POS export methods pair a
 * parameterless header query with line and update calls that each take a long invoice id. Most
 * methods throw ServerArchipelException, but six export methods near the end declare
 * java.sql.SQLException instead, so callers must handle both.
 */
package obvatia.dal.billing;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ProcessExportInvoicesToPDF;
import obvatia.bl.applicationaccess.ProcessExportToItella;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SendReportsFromServer;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Extends IPersistenceDelegate without a type argument, unlike the appendix, definition, frequency
 * and job schedule delegates, which bind it to their entity type.
 */
public interface IPDGenericInvoiceHeaderForExport extends IPersistenceDelegate {

    public ArrayList getInvoicesForPosExport() throws ServerArchipelException;

    public ArrayList getInvoiceLinesForPosExport(long invoiceId) throws ServerArchipelException;

    public void updateInvoiceForPosExport(long invoiceId) throws ServerArchipelException;

    /**
     * Takes a Plant plus two caller-supplied writers, an OutputStreamWriter and a FileWriter, and
     * still returns a list.
     */
    public ArrayList getDailyInvoicesForPosExport(Plant plant, OutputStreamWriter outputStream, FileWriter fileStream) throws ServerArchipelException;

    /**
     * Overloaded with the next method: this form takes its settings from a PlantProcess and a
     * plant id, while the other takes each filter, including the java.sql.Date range and SI prefix
     * and number, as a separate argument.
     */
    public ArrayList getInvoicesForEDIFaktOIO(PlantProcess process, long plantId) throws ServerArchipelException;

    public ArrayList getInvoicesForEDIFaktOIO(int invType, Date fromDate, Date toDate, long ediType,
                                              long fakturaType, long exportisHUB, long paymentTerms, long ediInfoParam,
                                              long subFaktParam, String siPrefix, String siNumber, long formatType) throws
            ServerArchipelException;

    public ArrayList getInvoiceHeadersForUnitexPrinting(ArrayList customerIds, boolean inclAuthorisation) throws ServerArchipelException;

    public ArrayList getInvoiceLinesForUnitexPrinting(long invoiceHeaderId, int invoiceLineType, long customFieldId)
            throws ServerArchipelException;

    public ArrayList getSpecialChargeInvoiceLinesForUnitexPrinting(long invoiceHeaderId) throws ServerArchipelException;

    public ArrayList getChildInvoicesForPrintInvoiceJob(long parentInvoiceHeaderId) throws ServerArchipelException;

    /**
     * Customer references, invoice types and sales types arrive as Strings, the schedule as a long
     * id and the period as two java.sql.Date bounds.
     */
    public ArrayList getInvoicesForPrintInvoiceJob(String fromCustomerRef, String toCustomerRef,
                                                   String invoiceTypes, String salesTypes,
                                                   long scheduleId, Date fromDate,
                                                   Date toDate) throws ServerArchipelException;

    /**
     * groupName is declared as java.sql.Date, and the invoice number bounds are int while most ids
     * in this interface are long.
     */
    public ArrayList getInvoicesForProteus(long invoiceTypes, long subscriptionTypes,
                                           long scheduleIds, int fromInvoiceNr,
                                           int toInvoiceNr, Date groupName,
                                           boolean freightIncl) throws ServerArchipelException;

    public void updateEDIForConsolidatedInvoices(long consolidatedInvoiceHdrId) throws
            ServerArchipelException;

    /**
     * Returns a long rather than a list, and takes the caller's SendReportsFromServer session and
     * process object as arguments.
     */
    public long getInvoicesForItella(SendReportsFromServer session, long plantId, ProcessExportToItella process) throws
            ServerArchipelException;

    public long getInvoicesForExportToPDF(SendReportsFromServer session, long plantId, ProcessExportInvoicesToPDF process) throws
            ServerArchipelException;

    public void updateInvoiceForSmgExport(long invoiceId, long exportId) throws  ServerArchipelException;
    
    /**
     * Unlike most queries here, this returns a typed InvoiceHeader list, selected by a config id
     * and a plant id.
     */
    public ArrayList<InvoiceHeader> getCollectionForProcessExportInvoicesSmg(long configId, long plantId) throws ServerArchipelException;

    /*
     * update email-fax status - success/fail
     */
    public void updateInvoiceHeaderEmailFaxStatus(ArrayList alInvoices, boolean succ) throws  ServerArchipelException;

    /**
     * Takes a whole Plant object rather than a plant id, and returns typed InvoiceHeader entries.
     */
    public ArrayList<InvoiceHeader> exportToSaperionPDFArchiving(SendReportsFromServer session, Plant plant) throws ServerArchipelException;
    
    public void updateInvoiceHeaderEdiInfoForResendOIOUBL(ArrayList<InvoiceHeader> al) throws ServerArchipelException;
    
    /*
     * Export for Pocwin4
     */
      public void exportToPocWin4(long process, String period, String plantNameList) throws java.sql.SQLException;
      
      public void exportInvoicesOIOUBL(long plant) throws SQLException;
      
      /**
       * The Map<Integer, Object> results of exportToFinanceSun, exportARExchecker and exportToBGG
       * leave key meaning and value type to the implementation, so callers cast each value.
       */
      public Map<Integer, Object> exportToFinanceSun(long plant, int process) throws java.sql.SQLException;
      
      public Map<Integer, Object> exportARExchecker(long plant, String period, long process) throws java.sql.SQLException;
      
      public void exportInvoicesToEDIFakt(Customer cust, Date dateFrom, Date dateTo) throws java.sql.SQLException;
      
      /**
       * Carries both a date range and a single invoiceId in one call, with isOIOUBL as a boolean
       * switch, and reports failures as ServerArchipelException unlike its neighbours.
       */
      public void exportInvoiceData(boolean isOIOUBL, String siPrefix, String siNo, long plant, long invoiceType, Date dateFrom, Date dateTo, long invoiceId) throws ServerArchipelException;
      
      public Map<Integer, Object> exportToBGG(long plant, int process) throws java.sql.SQLException;
      
}

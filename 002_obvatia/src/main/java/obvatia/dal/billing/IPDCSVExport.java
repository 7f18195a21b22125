/*
 * Declares the persistence contract for CSVExport records. It builds invoice-appendix rows for an
 * invoice header at a given number of decimals, and handles export session numbers. Deletion takes
 * the session number as a String, while getCsvExportSessionNo returns a long, so callers convert
 * between the two.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.CSVExport;
import obvatia.bl.billing.ExportInvoiceAppendixToCSV;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

public interface IPDCSVExport extends IPersistenceDelegate<CSVExport> {

    ArrayList getInvoiceAppendixCSV(long invoiceHeaderID, int amountOfDecimals) throws ServerArchipelException;

    /**
     * folderJob is a byte, so only values from -128 to 127 fit.
     */
    void deleteExportedCSV(String currentSessionNumber, long owningOrgID, byte folderJob) throws ServerArchipelException;

    long getCsvExportSessionNo() throws ServerArchipelException;

    ArrayList getClientDeliveryNotesAppendixCSV(InvoiceHeader selectedInvoiceHeader, int amountOfDecimals) throws ServerArchipelException;

    ArrayList getCostsPerWearerAppendixCSV(InvoiceHeader selectedInvoiceHeader, int amountOfDecimals) throws ServerArchipelException;

    void exportCollectionForCostsPerWearerAppendixCSV(SelectionCriteria selectionCriteria, ExportInvoiceAppendixToCSV exportInvoiceAppendixToCSV) throws ServerArchipelException;

}

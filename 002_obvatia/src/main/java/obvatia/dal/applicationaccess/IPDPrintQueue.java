/*
 * Persistence delegate for PrintQueue. It covers pending jobs per workstation, marking one job as
 * processed, and a check for labels not yet printed. For invoicing, lines are fetched for a
 * business unit, customer and java.sql.Date range, then marked using an InvoiceHeader.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTOPrintQueue2;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDPrintQueue extends IPersistenceDelegate<PrintQueue> {
    ArrayList getNotProcessedJobs(long workStationId) throws ServerArchipelException;

    void setPrintQueueToProcessed(long printQueueId) throws ServerArchipelException;

    boolean existNotPrintedLabels(long plantId, long workStationId) throws ServerArchipelException;

    ArrayList getLinesToInvoice(BusinessUnit businessUnit, Customer customer, Date fromDate, Date toDate) throws ServerArchipelException;

    void setLinesToInvoiced(ArrayList lines, InvoiceHeader invoiceHeader) throws ServerArchipelException;

    ArrayList<DTOPrintQueue2> getDTOCollection(SelectionCriteria selectionCriteria) throws ServerArchipelException;

    /**
     * Overrides the inherited dynamicGetCollection but keeps its untyped ArrayList result;
     * getDTOCollection above takes the same SelectionCriteria and returns typed DTOPrintQueue2
     * rows.
     */
    @Override
    ArrayList dynamicGetCollection(SelectionCriteria selectionCriteria) throws ServerArchipelException;
}

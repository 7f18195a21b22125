/*
 * Persistence delegate for PrintQueueResidentialItem. It reads unprocessed jobs per workstation
 * and marks items processed one at a time or in bulk. It links items to client delivery notes and
 * invoice headers, and sums an amount per delivery note. It fetches lines to invoice for a
 * business unit and a list of clients, and returns DTO rows for SelectionCriteria.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dto.DTOPrintQueueResidentialItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

public interface IPDPrintQueueResidentialItem extends IPersistenceDelegate<PrintQueueResidentialItem> {
    ArrayList getNotProcessedJobs(long workStationId) throws ServerArchipelException;

    void setPrintQueueToProcessed(long printQueueResidentialItemId) throws ServerArchipelException;

    void updateClientDeliveryNote(long printQueueResidentialItemId, long clientDeliveryNoteId) throws ServerArchipelException;

    /**
     * Two overloads share this name: this one takes a delivery note id, an invoice header id and
     * two double amounts; the later one takes an item list and a processed flag.
     */
    void updateAllPrintQueueResidentialItem(long clientDeliveryNoteId, long invoiceHeaderId, double amount, double vatAmount) throws ServerArchipelException;

    double getAmountForClientDeliveryNote(long clientDeliveryNoteId) throws ServerArchipelException;

    /**
     * The clients argument is an untyped list, and alsoNotChargeable is a separate flag passed
     * alongside it.
     */
    ArrayList getLinesToInvoice(BusinessUnit businessUnit, ArrayList clients, boolean alsoNotChargeable) throws ServerArchipelException;

    /**
     * Unlike IPDPrintQueue.setLinesToInvoiced, this takes no InvoiceHeader, only the untyped list
     * of lines.
     */
    void setLinesToInvoiced(ArrayList lines) throws ServerArchipelException;

    void loadAdditionalPrintInformation(PrintQueueResidentialItem printQueueResidentialItem) throws ServerArchipelException;

    /**
     * Filters by client id and a java.sql.Date, which carries a day with no time of day.
     */
    ArrayList getPrintQueueResidentialItemsPerClient(long clientId, Date date) throws ServerArchipelException;

    void updateAllPrintQueueResidentialItem(ArrayList items, boolean processed) throws ServerArchipelException;

    ArrayList<DTOPrintQueueResidentialItem> getDTOCollection(SelectionCriteria selectionCriteria) throws ServerArchipelException;
}

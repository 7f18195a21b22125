package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Persistence contract for the invoices of clients (invoices with a client invoice header).
 */
public interface IPDClientInvoiceHeader extends IPersistenceDelegate<InvoiceHeader> {

    /** Client invoices matching the criteria, sorted on the column of the property orderBy. */
    public ArrayList getCollection(SelectionCriteria sc, String orderBy, boolean onlyWithRouteControl) throws ServerArchipelException;

    /** Gives the invoice the next client invoice number of the business unit and returns it. */
    public long getInvoiceNumber(InvoiceHeader invoiceHeader, BusinessUnit businessUnit) throws ServerArchipelException;

}

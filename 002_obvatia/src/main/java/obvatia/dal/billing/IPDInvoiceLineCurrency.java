/*
 * Declares persistence for invoice line currencies, adding one typed load by invoice line ID whose
 * name ties the rows to the invoice header currency.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineCurrency;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

/**
 * Persistence contract for InvoiceLineCurrency
 */
public interface IPDInvoiceLineCurrency extends IPersistenceDelegate<InvoiceLineCurrency> {

    public ArrayList<InvoiceLineCurrency> getCollectionWithInvoiceHeaderCurrency(long invoiceLineID) throws ServerArchipelException;

}

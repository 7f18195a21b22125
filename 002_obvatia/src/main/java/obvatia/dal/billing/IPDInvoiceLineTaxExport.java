package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineTaxExport;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence contract for invoice lines exported to the tax authority.
 */
public interface IPDInvoiceLineTaxExport extends IPersistenceDelegate<InvoiceLineTaxExport> {

    /** True when the invoice line was exported to the tax authority already. */
    public boolean existsInvoiceLineTaxExport(long invoiceLineID) throws ServerArchipelException;

}

/*
 * Declares the persistence delegate for InvoiceAppendixDefinition, adding one lookup of a
 * definition by its long report id.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceAppendixDefinition;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDInvoiceAppendixDefinition extends IPersistenceDelegate<InvoiceAppendixDefinition> {

  public InvoiceAppendixDefinition getInvoiceAppendixDefinitionByReport(long lReportId) throws ServerArchipelException;
}

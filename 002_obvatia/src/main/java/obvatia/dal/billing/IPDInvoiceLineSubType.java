/*
 * Persistence contract for invoice line sub types, adding one description lookup by line type,
 * plant and sub type id.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineSubType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDInvoiceLineSubType extends IPersistenceDelegate<InvoiceLineSubType> 
{
	public String getDescription(int invoiceLineTypeID, long plantID, long invoiceLineSubTypeID) throws ServerArchipelException;
}

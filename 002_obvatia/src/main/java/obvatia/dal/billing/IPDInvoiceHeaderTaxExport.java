/*
 * Declares the child-delegate contract for invoice header tax exports: the parent-ID and
 * error-message hooks, plus two lookups by ID, an int export status and an existence check.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeaderTaxExport;
import obvatia.dal.IPDPOChild;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence contract for InvoiceHeaderTaxExport
 */
public interface IPDInvoiceHeaderTaxExport extends IPDPOChild<InvoiceHeaderTaxExport> {

    public long getParentID(PersistentObject po);

    public String getErrorMessage(PersistentObject po);

    public int getExportStatus(long id) throws ServerArchipelException;

    public boolean existsRecord(long id) throws ServerArchipelException;

}

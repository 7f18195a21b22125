package obvatia.bl.billing;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.exceptions.ServerArchipelException;

/**
 * Export of the periodical invoices for external printing (index file and PDF files in a ZIP
 * file), run as a plant process.
 */
public interface IProcessExportInvoicesSMG {

    /**
     * Prepares the export for the plant process; must be called before exportInvoices.
     */
    void initialize(PlantProcess plantProcess);

    /**
     * Exports the invoices selected by the plant process.
     */
    void exportInvoices() throws ServerArchipelException;
}

/*
 * Maps a manageInvoice reply onto an InvoiceHeaderTaxExport whose export status tells the caller
 * whether the invoices were taken. A reply that is null or has no transaction id is handed,
 * together with the export, to BasicResponseAdapter and then set to status 2. Otherwise the
 * transaction id, error code and message are copied, and the status is chosen from the result
 * block.
 */
package obvatia.ws.taxhu.clientrestws;

import obvatia.bl.billing.InvoiceHeaderTaxExport;
import obvatia.ws.taxhu.types.ManageInvoiceResponse;

/**
 * Turns a manageInvoice response into an InvoiceHeaderTaxExport with the transaction id. Export
 * status 0 means accepted, 1 accepted with a warning (the message is kept) and 2 refused.
 */
public class ManageInvoiceResponseAdapter implements ITaxHuAdapter {

    public static final int EXPORT_STATUS_OK = 0;

    public static final int EXPORT_STATUS_WARNING = 1;

    public static final int EXPORT_STATUS_ERROR = 2;

    private final ManageInvoiceResponse response;

    public ManageInvoiceResponseAdapter(ManageInvoiceResponse response) {
        this.response = response;
    }

    @Override
    public Object convert() throws Exception {
        InvoiceHeaderTaxExport export = new InvoiceHeaderTaxExport();
        if (response == null || response.getTransactionId() == null || response.getTransactionId().isEmpty()) {
            new BasicResponseAdapter(response, export).convert();
            export.setExportStatus(EXPORT_STATUS_ERROR);
            return export;
        }
        export.setTransactionID(response.getTransactionId());
        String funcCode = response.getResult() != null ? response.getResult().getFuncCode() : null;
        if (response.getResult() != null) {
            export.setErrorCode(response.getResult().getErrorCode());
            export.setMessage(response.getResult().getMessage());
        }
        // The constant-first equalsIgnoreCase also accepts a null funcCode. An ERROR code wins
        // over any message, so an error that carries a message gives 2, not 1.
        if ("ERROR".equalsIgnoreCase(funcCode)) {
            export.setExportStatus(EXPORT_STATUS_ERROR);
        } else if (response.getResult() != null && response.getResult().getMessage() != null && !response.getResult().getMessage().isEmpty()) {
            export.setExportStatus(EXPORT_STATUS_WARNING);
        } else {
            export.setExportStatus(EXPORT_STATUS_OK);
        }
        return export;
    }
}

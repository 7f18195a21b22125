package obvatia.ws.taxhu.clientrestws;

import obvatia.bl.billing.HuTaxToken;
import obvatia.bl.billing.InvoiceHeaderTaxExport;
import obvatia.ws.taxhu.types.BasicResponseType;

/**
 * Copies the error code and message of an error response onto the result object, a HuTaxToken or
 * an InvoiceHeaderTaxExport, and returns it. Schema validation messages of a general error
 * response are appended to the message.
 */
public class BasicResponseAdapter implements ITaxHuAdapter {

    /** Error code used when the service sent no readable response. */
    public static final String ERROR_NO_RESPONSE = "NO_RESPONSE";

    private final BasicResponseType response;

    private final Object dto;

    public BasicResponseAdapter(BasicResponseType response, Object dto) {
        this.response = response;
        this.dto = dto;
    }

    @Override
    public Object convert() throws Exception {
        // These defaults remain when the response is null or the error handler finds no result, so
        // a missing response still yields an error code.
        String errorCode = ERROR_NO_RESPONSE;
        String message = "No response from the tax authority service";
        if (response != null) {
            BasicResponseType checked = new RestClientTaxHUErrorHandler().getErrorMessage(response);
            if (checked.getResult() != null) {
                errorCode = checked.getResult().getErrorCode();
                message = checked.getResult().getMessage();
            }
        }
        // Any other dto type is returned unchanged and the error is dropped; a new result type
        // needs its own branch here.
        if (dto instanceof HuTaxToken) {
            ((HuTaxToken) dto).setErrorCode(errorCode);
            ((HuTaxToken) dto).setMessage(message);
        } else if (dto instanceof InvoiceHeaderTaxExport) {
            ((InvoiceHeaderTaxExport) dto).setErrorCode(errorCode);
            ((InvoiceHeaderTaxExport) dto).setMessage(message);
        }
        return dto;
    }
}

/*
 * Lets RestTemplate return error replies instead of throwing. It decides error statuses through
 * RestClientTaxHUUtil.isError and does nothing in handleError. Separately, getErrorMessage folds
 * the schema validation messages of a general error response into that response's result message.
 */
package obvatia.ws.taxhu.clientrestws;

import obvatia.ws.taxhu.types.BasicResponseType;
import obvatia.ws.taxhu.types.GeneralErrorResponse;
import obvatia.ws.taxhu.types.TechnicalValidationResultType;

import java.io.IOException;

import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.ResponseErrorHandler;

public class RestClientTaxHUErrorHandler extends DefaultResponseErrorHandler implements ResponseErrorHandler {

    // Error responses are passed through to the caller, which inspects the status code.
    @Override
    public void handleError(ClientHttpResponse response) throws IOException {
    }

    @Override
    public boolean hasError(ClientHttpResponse response) throws IOException {
        // Decides which statuses count as errors; only those reach handleError, which then returns
        // without throwing.
        return RestClientTaxHUUtil.isError(response.getStatusCode());
    }

    /**
     * Mutates and returns the same object. Each schema validation message becomes "code: text "
     * and these are appended, after one space, to the existing result message. For example, result
     * message "Bad request" with one entry of code C and text T becomes "Bad request C: T ". Other
     * response types, or an empty or null list, come back unchanged, and a null result leaves the
     * message untouched.
     */
    public BasicResponseType getErrorMessage(BasicResponseType responseEntity) throws IOException {
        StringBuffer schemaValidationErrorMessage = new StringBuffer();
        if ((responseEntity instanceof GeneralErrorResponse)
                && ((GeneralErrorResponse) responseEntity).getSchemaValidationMessages() != null
                && !((GeneralErrorResponse) responseEntity).getSchemaValidationMessages().isEmpty()) {

            for (TechnicalValidationResultType message : ((GeneralErrorResponse) responseEntity).getSchemaValidationMessages()) {
                schemaValidationErrorMessage.append(getTechnicalValidationResult(message));
            }
            if (responseEntity.getResult() != null) {
                String message = responseEntity.getResult().getMessage();
                responseEntity.getResult().setMessage(message + " " + schemaValidationErrorMessage.toString());
            }
            return responseEntity;
        } else {
            return responseEntity;
        }
    }

    protected String getTechnicalValidationResult(TechnicalValidationResultType message) {
        StringBuilder resultBuilder = new StringBuilder();
        resultBuilder.append(message.getValidationResultCode()).append(": ").append(message.getMessage()).append(" ");
        return resultBuilder.toString();
    }

}
